/*
 * Tests the app's file and preference stores: skills, role cards, per-session tool history and
 * usage counters. Each test saves through a store, loads the data back, and then overwrites the
 * backing file directly with StoreIO.writeText to see how the loader handles odd or broken
 * content. Skills and role cards live under the aiconfig folder and tool history lives under the
 * chat folder, both found through DataDirs. The first assertions in each test need that storage to
 * start empty.
 */
package net.ai.mt.store;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.ai.mt.store.base.DataDirs;
import net.ai.mt.store.base.StoreIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreStoresTest {
    /**
     * One application context is shared by every store call; all of the stores take a Context and
     * find their own files through it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void skillsRoundTripAndBadFiles() throws Exception {
        // With no saved file, loadSkills is empty while builtinSkills is not, so built-in skills
        // only show up in loadSkills after they have been saved.
        assertTrue(SkillStore.loadSkills(app).isEmpty());
        assertFalse(SkillStore.builtinSkills(app).isEmpty());
        List<SkillStore.Skill> l = SkillStore.loadSkills(app);
        // Each built-in is copied into a user Skill with enabled set to true, so the saved file
        // holds both kinds of skill.
        for (SkillStore.BuiltinSkill b : SkillStore.builtinSkills(app)) l.add(new SkillStore.Skill(b.name, b.title, b.desc, b.content, true));
        l.add(new SkillStore.Skill("Code_Style", "风格", "d", "# 全文", false));
        SkillStore.saveSkills(app, l);
        List<SkillStore.Skill> back = SkillStore.loadSkills(app);
        assertEquals(l.size(), back.size());
        SkillStore.Skill last = back.get(back.size() - 1);
        assertEquals("Code_Style", last.name);
        assertEquals("# 全文", last.content);
        assertFalse(last.enabled);
        // The padded, lower-case query still finds "Code_Style", so the lookup trims the name and
        // ignores case.
        assertEquals("Code_Style", SkillStore.findSkill(app, "  code_style ").name);
        assertNull(SkillStore.findSkill(app, "nope"));

        File f = DataDirs.aiconfigFile(app, "agent_skills.json");
        // An entry with no "name" key still loads, with an empty name, and is not dropped.
        StoreIO.writeText(f, "[{\"title\":\"无名\"}]");
        assertEquals("", SkillStore.loadSkills(app).get(0).name);
        // A truncated array fails to parse as a whole, and the loader returns an empty list
        // instead of throwing.
        StoreIO.writeText(f, "[{\"name\":\"a\"},");
        assertTrue(SkillStore.loadSkills(app).isEmpty());
    }

    @Test public void roleCardsKeepBuiltinsAndUserCards() throws Exception {
        // On empty storage loadCards still returns the built-in cards, each marked builtin,
        // disabled and with an id.
        List<RoleCardStore.RoleCard> l = RoleCardStore.loadCards(app);
        assertFalse(l.isEmpty());
        int builtins = l.size();
        for (RoleCardStore.RoleCard c : l) { assertTrue(c.builtin); assertFalse(c.enabled); assertFalse(c.id.isEmpty()); }
        // Enabling a built-in card has to survive the save and load.
        l.get(0).enabled = true;
        l.add(new RoleCardStore.RoleCard("u1", "我的卡", "人设", false));
        RoleCardStore.saveCards(app, l);
        List<RoleCardStore.RoleCard> back = RoleCardStore.loadCards(app);
        assertEquals(builtins + 1, back.size());
        assertTrue(back.get(0).enabled && back.get(0).builtin);
        // The user card comes right after the built-ins, at index builtins.
        assertEquals("u1", back.get(builtins).id);
        assertFalse(back.get(builtins).builtin);

        // a file without the built-ins (or a broken one) still offers them
        File f = DataDirs.aiconfigFile(app, "agent_role_cards.json");
        // The file holds only a user card that claims builtin:true. The loader still returns
        // builtins+1 cards, and index 0 is this card, so file entries keep their order ahead of
        // the built-ins added back.
        StoreIO.writeText(f, "[{\"id\":\"u1\",\"name\":\"n\",\"prompt\":\"p\",\"enabled\":true,\"builtin\":true}]");
        back = RoleCardStore.loadCards(app);
        assertEquals(builtins + 1, back.size());
        assertFalse("builtin comes from the id, not the file", back.get(0).builtin);
        StoreIO.writeText(f, "not json");
        // An unparseable file falls back to exactly the built-in cards.
        assertEquals(builtins, RoleCardStore.loadCards(app).size());
    }

    @Test public void toolHistoryPerSessionNewestFirstCapped() {
        for (int i = 0; i < 205; i++)
            ToolHistoryStore.addToolHistory(app, "s_1", new ToolHistoryStore.ToolHistoryItem("t" + i, i % 2 == 0, i, 1000 + i, "{\"tool\":\"t\"}", "r"));
        // A second write with an empty session id. The later file listing shows that it created no
        // file in the chat folder.
        ToolHistoryStore.addToolHistory(app, "", new ToolHistoryStore.ToolHistoryItem("x", true, 1, 1, "", ""));
        List<ToolHistoryStore.ToolHistoryItem> l = ToolHistoryStore.loadToolHistory(app, "s_1");
        // The list is capped at 200 and the newest item comes first: index 0 is t204, with ts
        // 1000+204 = 1204, and ok is true because 204 is even.
        assertEquals(200, l.size());
        assertEquals("t204", l.get(0).name);
        assertEquals(1204, l.get(0).ts);
        assertTrue(l.get(0).ok);
        assertEquals("{\"tool\":\"t\"}", l.get(0).args);
        List<String> names = new ArrayList<>();
        // Tool history is kept as one file per session, named agent_tool_history_<session>.json.
        for (File f : DataDirs.chat(app).listFiles()) names.add(f.getName());
        assertEquals(List.of("agent_tool_history_s_1.json"), names);
        assertTrue(ToolHistoryStore.loadToolHistory(app, "other").isEmpty());
        ToolHistoryStore.clearToolHistory(app, "s_1");
        assertTrue(ToolHistoryStore.loadToolHistory(app, "s_1").isEmpty());
    }

    @Test public void statsReadTheCountersTheResetWrites() {
        // Counters add up across calls: req 3+1 = 4, blocked 1+0 = 1, injectTokens 500+10 = 510,
        // outTokens 70+5 = 75.
        StatsStore.add(app, 3, 1, 500, 70);
        StatsStore.add(app, 1, 0, 10, 5);
        StatsStore.Stat s = StatsStore.loadStat(app);
        assertEquals(4, s.req); assertEquals(1, s.blocked); assertEquals(510, s.injectTokens); assertEquals(75, s.outTokens);
        // Sets the stat_* keys in the agent_cfg preferences to zero by hand. loadStat then reads
        // all zeros, which shows that these are the keys it reads. apply() updates the in-memory
        // values right away.
        app.getSharedPreferences("agent_cfg", Context.MODE_PRIVATE).edit()
                .putInt("stat_req", 0).putInt("stat_blocked", 0).putInt("stat_injectTokens", 0).putInt("stat_outTokens", 0).apply();
        s = StatsStore.loadStat(app);
        assertEquals(0, s.req + s.blocked + s.injectTokens + s.outTokens);
    }
}
