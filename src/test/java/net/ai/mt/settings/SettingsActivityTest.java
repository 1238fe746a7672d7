/*
 * Drives SettingsActivity as a user would and checks both the rendered page and the stores it
 * writes. open builds the activity with optional "page" and "sessionId" extras. find matches text
 * exactly first and then by prefix, click climbs to the nearest clickable ancestor, flip toggles
 * the Switch in a row, dialog fills an AlertDialog's fields and confirms, and pick answers a file
 * picker with a cache file. Every helper idles the main looper after acting, so the page has
 * redrawn before its text is read. Assertions then compare the page with AgentStore.Cfg and the
 * individual stores.
 */
package net.ai.mt.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.ai.mt.agent.terminal.RootfsInstaller;
import net.ai.mt.agent.terminal.TerminalCore;
import net.ai.mt.agent.toolhost.HostToolCatalog;
import net.ai.mt.chat.engine.ChatCore;
import net.ai.mt.store.AgentStore;
import net.ai.mt.store.DeliveryStore;
import net.ai.mt.store.McpServerStore;
import net.ai.mt.store.MemoryStore;
import net.ai.mt.store.PlanStore;
import net.ai.mt.store.ProfileStore;
import net.ai.mt.store.ProjectStore;
import net.ai.mt.store.RoleCardStore;
import net.ai.mt.store.SkillStore;
import net.ai.mt.store.StatsStore;
import net.ai.mt.store.ToolHistoryStore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    // ---------- helpers: drive the screen like a user ----------
    static SettingsActivity open(String page, String sid) {
        // A null page opens the root menu; extras are only set when given, so the activity sees
        // them as absent rather than null.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        if (page != null) it.putExtra("page", page);
        if (sid != null) it.putExtra("sessionId", sid);
        return Robolectric.buildActivity(SettingsActivity.class, it).setup().get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Joins every text one per line, so tests can look for neighbouring texts such as a theme row
     * followed by "✓", and failure messages show the whole page.
     */
    static String screen(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts(root, new ArrayList<TextView>())) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /**
     * Two passes let an exact match win over a longer label that shares the prefix, for example
     * "全部" over "全部会话" in the tool-history filters.
     */
    static TextView find(View root, String prefix) {
        for (TextView t : texts(root, new ArrayList<TextView>())) if (t.getText().toString().equals(prefix)) return t;
        for (TextView t : texts(root, new ArrayList<TextView>())) if (t.getText().toString().startsWith(prefix)) return t;
        throw new AssertionError("no view '" + prefix + "' in:\n" + screen(root));
    }

    /** Clicks the nearest clickable view around the text (a row or the chip itself). */
    static void click(View root, String prefix) {
        // Labels often sit inside a clickable row, so the loop walks up parents until one has a
        // click listener.
        View v = find(root, prefix);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Flips the switch on the row titled title. */
    static void flip(View root, String title) {
        // Expects the title's TextView and the Switch to be direct children of the same row.
        ViewGroup row = (ViewGroup) find(root, title).getParent();
        for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i) instanceof Switch) { row.getChildAt(i).performClick(); idle(); return; }
        throw new AssertionError("no switch on " + title);
    }

    /** Fills the open dialog's fields in order and presses its positive button. */
    static void dialog(String... values) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> ets = new ArrayList<EditText>();
        // EditTexts are gathered in layout order, and the values fill the first values.length of
        // them; dialog("", "x") therefore leaves the first field empty.
        for (TextView t : texts(d.getWindow().getDecorView(), new ArrayList<TextView>())) if (t instanceof EditText) ets.add((EditText) t);
        for (int i = 0; i < values.length; i++) ets.get(i).setText(values[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Answers the picker the page started with a file holding body. */
    static void pick(Activity a, int code, String name, String body) throws Exception {
        // The page must have started a picker with this request code; the file's Uri is then
        // handed back through onActivityResult with RESULT_OK.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        File f = new File(a.getCacheDir(), name);
        FileOutputStream o = new FileOutputStream(f);
        o.write(body.getBytes(StandardCharsets.UTF_8));
        o.close();
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    /**
     * The container each page is rendered into; its child count shows whether a page was built.
     */
    static View content(SettingsActivity a) { return a.contentHost; }

    // ---------- jobs ----------

    @Test
    public void rootMenuOpensEveryPageAndChatToolboxKeys() {
        SettingsActivity a = open(null, null);
        View root = a.getWindow().getDecorView();
        // Every entry on the root menu that opens an in-activity page, in menu order.
        String[] pages = {"深度思考", "注入力度", "对话记录", "角色卡", "技能", "记忆", "用户画像", "项目模式", "Plan 模式",
            "协作模式", "防拦截", "限流手动重试", "用户画像进化", "上下文压缩", "MCP 服务器", "宿主工具清单", "工具调用历史",
            "终端与工作区", "交付文件", "用量统计", "防护统计", "外观界面", "关于"};
        for (String p : pages) {
            click(content(a), p);
            assertEquals(p, find(root, p).getText().toString());
            // Each page must build some content and must never show the unknown-page fallback
            // text.
            assertTrue(p, a.contentHost.getChildCount() > 0);
            assertFalse(p, screen(content(a)).contains("未知设置页"));
            // Back from a page returns to the root menu titled "设置" without finishing; back at the
            // root (below) finishes the activity.
            a.onBackPressed();
            idle();
            assertNotNull(find(root, "设置"));
            assertFalse(a.isFinishing());
        }
        click(content(a), "模型源");
        // The model source entry launches its own activity instead of a page.
        assertEquals("net.ai.mt.modelsource.ModelSourceActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // the chat toolbox opens pages by these names
        for (String p : new String[]{"MCP 服务器", "对话记录", "宿主工具清单", "交付文件"}) {
            // The chat toolbox opens these pages by name with a session id, skipping the root
            // menu.
            SettingsActivity b = open(p, "s1");
            assertEquals(p, find(b.getWindow().getDecorView(), p).getText().toString());
            assertFalse(screen(content(b)).contains("未知设置页"));
        }
        // The header count comes from HostToolCatalog.entries(), so the page must stay in step
        // with the catalog.
        assertEquals(HostToolCatalog.entries().size() + " 个 Agent 宿主工具",
            find(content(open("宿主工具清单", null)), HostToolCatalog.entries().size() + " 个").getText().toString());
    }

    @Test
    public void appearanceThemeScaleAndBubbleAreKept() {
        SettingsActivity a = open("外观界面", null);
        // Each chip saves as soon as it is clicked, with no save button; 130% is stored as
        // fontScale 1.3.
        click(content(a), "特大 130%");
        click(content(a), "苔原");
        click(content(a), "直角紧凑");
        AgentStore.Cfg c = AgentStore.loadCfg(app);
        assertEquals(1.3f, c.fontScale, 0.001f);
        assertEquals("forest", c.theme);
        assertEquals("corner", c.bubbleStyle);
        SettingsActivity b = open("外观界面", null);
        assertTrue(find(content(b), "特大 130%").isSelected());
        assertFalse(find(content(b), "标准 100%").isSelected());
        assertTrue(find(content(b), "直角紧凑").isSelected());
        // The selected theme's row is followed by a "✓" text, which the joined page text shows as
        // a newline then the check.
        assertTrue(screen(content(b)).contains("苔原 · 薄荷绿\n✓"));
    }

    @Test
    public void thinkModeInjectStrengthAndToggles() {
        SettingsActivity a = open(null, null);
        click(content(a), "深度思考");
        click(content(a), "关闭");
        a.onBackPressed(); idle();
        click(content(a), "注入力度");
        click(content(a), "标准模式");
        assertTrue(find(content(a), "标准模式").isSelected());
        a.onBackPressed(); idle();
        click(content(a), "协作模式");
        // Turning collaboration on shows the full injected text; the final check reads it as
        // devMode true.
        flip(content(a), "协作模式");
        assertTrue(screen(content(a)).contains("实际注入全文"));
        a.onBackPressed(); idle();
        click(content(a), "上下文压缩");
        flip(content(a), "上下文压缩");
        // The history limit text is expected on the page after the compression switch is flipped.
        assertTrue(screen(content(a)).contains("历史上限：20000 字"));
        a.onBackPressed(); idle();
        click(content(a), "防拦截");
        flip(content(a), "防拦截");
        AgentStore.Cfg c = AgentStore.loadCfg(app);
        // Each switch was flipped once from its default: compress and antiBlock read false
        // afterwards, devMode reads true, and retryOnRateLimit, which was never touched, reads
        // true.
        assertEquals("off", c.thinkMode);
        assertEquals("standard", c.mode);
        assertTrue(c.devMode);
        assertFalse(c.compress);
        assertFalse(c.antiBlock);
        assertTrue(c.retryOnRateLimit);
    }

    @Test
    public void roleCardsAndSkillsWithBuiltinsAndImports() throws Exception {
        SettingsActivity a = open("角色卡", null);
        click(content(a), "新增角色卡");
        // The dialog's fields are name then prompt.
        dialog("产品经理", "你是产品经理");
        click(content(a), "导入(JSON/MD)");
        // The import holds three entries; the one with an empty name is expected to be dropped,
        // while 律师 and 医生 with its prompt p2 are kept.
        pick(a, 0x9101, "cards.json", "[{\"name\":\"律师\",\"prompt\":\"p1\"},{\"name\":\"\"},{\"name\":\"医生\",\"prompt\":\"p2\"}]");
        flip(content(a), "律师");
        flip(content(a), "产品经理");
        // After flipping 律师 and then 产品经理, exactly one card is enabled and it is the last one
        // flipped.
        int on = 0;
        for (RoleCardStore.RoleCard c : RoleCardStore.loadCards(app)) {
            if (c.enabled) { on++; assertEquals("产品经理", c.name); }
            if ("医生".equals(c.name)) assertEquals("p2", c.prompt);
        }
        assertEquals(1, on);
        assertTrue(screen(content(a)).contains("医生"));

        SettingsActivity s = open("技能", null);
        List<SkillStore.BuiltinSkill> bs = SkillStore.builtinSkills(app);
        assertFalse(bs.isEmpty());
        click(content(s), "+ 添加");
        // "+ 添加" adds a single built-in skill, and the row then reads "已添加".
        assertEquals(1, SkillStore.loadSkills(app).size());
        assertTrue(screen(content(s)).contains("已添加"));
        click(content(s), "添加内置技能");
        // Adding all built-ins brings the count to exactly bs.size(), so the skill already added
        // is not duplicated.
        assertEquals(bs.size(), SkillStore.loadSkills(app).size());
        click(content(s), "上传 .md");
        pick(s, 0x9102, "review.md", "# Review\nsteps");
        click(content(s), "上传 .md");
        // REVIEW.md replaces the skill from review.md instead of adding a second one:
        // findSkill("review") returns the v2 content and the count grows by one only.
        pick(s, 0x9102, "REVIEW.md", "# Review v2");
        SkillStore.Skill r = SkillStore.findSkill(app, "review");
        assertEquals("# Review v2", r.content);
        assertTrue(r.enabled);
        assertEquals(bs.size() + 1, SkillStore.loadSkills(app).size());
    }

    @Test
    public void memoryProfileProjectsAndPlan() throws Exception {
        SettingsActivity a = open("记忆", null);
        click(content(a), "手动添加");
        dialog("喜欢简洁回答");
        // The manually added memory becomes the first item.
        assertEquals("喜欢简洁回答", MemoryStore.loadMemory(app).items.get(0));
        flip(content(a), "自动记忆总开关");
        assertFalse(MemoryStore.loadMemory(app).on);
        click(content(a), "清空记忆");
        assertTrue(MemoryStore.loadMemory(app).items.isEmpty());

        SettingsActivity p = open("用户画像", null);
        click(content(p), "手动添加");
        dialog("后端工程师");
        assertEquals("[后端工程师]", ProfileStore.loadProfile(app).toString());
        flip(content(p), "用户画像总开关");
        // The profile master switch is stored as AgentStore.Cfg.evolve, not in ProfileStore.
        assertFalse(AgentStore.loadCfg(app).evolve);

        // projects: import merges by path; switching project mode afterwards keeps the list
        SettingsActivity j = open("项目模式", null);
        click(content(j), "导入");
        // The blank rule " " is dropped on import, leaving only the real rule.
        pick(j, 0x9105, "p.json", "[{\"name\":\"A\",\"path\":\"/sdcard/a\",\"rules\":[\"不删文件\",\" \"]},{\"name\":\"B\",\"path\":\"/sdcard/b\"}]");
        click(content(j), "导入");
        // A second import with the same path /sdcard/a keeps the existing entry named "A" instead
        // of adding or renaming one, so the list stays at 2.
        pick(j, 0x9105, "p.json", "[{\"name\":\"A2\",\"path\":\"/sdcard/a\"}]");
        flip(content(j), "项目模式");
        List<ProjectStore.ProjectItem> items = ProjectStore.loadProjects(app);
        assertEquals(2, items.size());
        assertEquals("A", items.get(0).name);
        assertEquals("[不删文件]", items.get(0).rules.toString());
        assertFalse(AgentStore.loadCfg(app).projectMode);
        assertTrue(screen(content(j)).contains("已登记 2 个项目"));

        // The page is opened without a session id, and the plan is read under ChatCore's current
        // session, so that is where the page stores it.
        String sid = ChatCore.init(app).getSessionId();
        SettingsActivity pl = open("Plan 模式", null);
        EditText et = null;
        // Takes the last EditText on the page as the plan draft field.
        for (TextView t : texts(content(pl), new ArrayList<TextView>())) if (t instanceof EditText) et = (EditText) t;
        et.setText("1. 备份\n2. 修改");
        click(content(pl), "保存草稿");
        assertEquals("draft", PlanStore.loadPlan(app, sid).status);
        click(content(pl), "批准执行");
        PlanStore.Plan plan = PlanStore.loadPlan(app, sid);
        assertEquals("approved", plan.status);
        assertEquals("1. 备份\n2. 修改", plan.draft);
        assertTrue(screen(content(pl)).contains("已批准（注入中）"));
    }

    @Test
    public void mcpServersAndToolHistoryFilterClearRerun() throws Exception {
        SettingsActivity a = open("MCP 服务器", null);
        click(content(a), "添加服务器");
        // An empty URL is refused, so no server is stored.
        dialog("", "x");
        assertEquals(0, McpServerStore.loadMcpServers(app).length());
        click(content(a), "添加服务器");
        dialog("http://127.0.0.1:1/mcp", "本地");
        JSONArray s = McpServerStore.loadMcpServers(app);
        assertEquals(1, s.length());
        // A newly added server starts enabled.
        assertTrue(s.optJSONObject(0).optBoolean("enabled"));
        flip(content(a), "本地");
        assertFalse(McpServerStore.loadMcpServers(app).optJSONObject(0).optBoolean("enabled"));
        flip(content(a), "MCP 总开关");
        assertFalse(AgentStore.loadCfg(app).mcpOn);
        assertTrue(screen(content(a)).contains("共 1 个服务器"));
        // a test still running when the server is deleted does not bring it back
        find(content(a), "测试").performClick();
        // The test click runs its work off the main thread; this waits up to 10 s until it posts
        // something to the main looper, then deletes while the result is still pending. The count
        // of 0 that follows shows the late result did not put the server back.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        click(content(a), "删除");
        assertEquals(0, McpServerStore.loadMcpServers(app).length());

        // Three records: two in session s1, a succeeding terminal_exec and a failing read_file,
        // and one in s2.
        ToolHistoryStore.addToolHistory(app, "s1", new ToolHistoryStore.ToolHistoryItem("terminal_exec", true, 12, 1000, "{\"cmd\":\"ls\"}", "ok"));
        ToolHistoryStore.addToolHistory(app, "s1", new ToolHistoryStore.ToolHistoryItem("read_file", false, 3, 2000, "{\"path\":\"a\"}", "err"));
        ToolHistoryStore.addToolHistory(app, "s2", new ToolHistoryStore.ToolHistoryItem("read_file", true, 5, 3000, "{}", "ok"));
        SettingsActivity h = open("工具调用历史", "s1");
        assertTrue(screen(content(h)).contains("当前会话共 2 次宿主工具调用"));
        // Filter chips carry per-tool counts for the current session; s1 has one read_file call.
        click(content(h), "read_file(1)");
        String shown = screen(content(h));
        assertTrue(shown.contains("✗ read_file") && !shown.contains("terminal_exec\n"));
        // Clicking an entry starts a screen whose "rerun_call" extra carries that call's arguments
        // JSON.
        click(content(h), "✗ read_file");
        Intent rerun = shadowOf(h).getNextStartedActivity();
        assertEquals("{\"path\":\"a\"}", rerun.getStringExtra("rerun_call"));
        click(content(h), "全部会话");
        assertTrue(screen(content(h)).contains("全部会话共 3 次"));
        // "全部" clears the tool filter; the exact-match pass of find keeps it from hitting "全部会话".
        click(content(h), "全部");
        click(content(h), "当前会话");
        // Clearing affects only the current session; s2 keeps its record.
        click(content(h), "清空当前会话记录");
        assertTrue(ToolHistoryStore.loadToolHistory(app, "s1").isEmpty());
        assertEquals(1, ToolHistoryStore.loadToolHistory(app, "s2").size());
    }

    @Test
    public void workspaceDeliveriesChatExportStatsAndAbout() throws Exception {
        File ws = RootfsInstaller.workspaceDir(app);
        ws.mkdirs();
        new File(ws, "src").mkdirs();
        FileOutputStream o = new FileOutputStream(new File(ws, "b.txt"));
        o.write("hello".getBytes(StandardCharsets.UTF_8));
        o.close();
        SettingsActivity w = open("终端与工作区", null);
        String list = screen(content(w));
        // Folders are listed before files, and the 5-byte "hello" file shows as "5 B".
        assertTrue(list, list.indexOf("📁 src") < list.indexOf("📄 b.txt") && list.contains("5 B"));
        flip(content(w), "原生快终端");
        assertTrue(TerminalCore.isNativeBackend(app));
        click(content(w), "打开工作区管理器");
        assertEquals("net.ai.mt.app.AgentWorkspaceActivity", shadowOf(w).getNextStartedActivity().getComponent().getClassName());

        // Writes the raw counters into the agent_cfg preferences that the stats pages read: 3
        // blocked out of 40 requests gives 7.5%, shown with risk level 中.
        app.getSharedPreferences("agent_cfg", Context.MODE_PRIVATE).edit()
            .putInt("stat_req", 40).putInt("stat_blocked", 3).commit();
        SettingsActivity p = open("防护统计", null);
        String prot = screen(content(p));
        assertTrue(prot, prot.contains("3 次") && prot.contains("7.5%") && prot.contains("禁言/封号风险\n中"));
        SettingsActivity st = open("用量统计", null);
        assertTrue(screen(content(st)).contains("累计 40"));
        click(content(st), "清零用量统计");
        // Clearing resets both the request and the blocked counters, and the page redraws with the
        // total at 0.
        assertEquals(0, StatsStore.loadStat(app).req);
        assertEquals(0, StatsStore.loadStat(app).blocked);
        assertTrue(screen(content(st)).contains("累计 0"));
        click(content(st), "立即压缩上下文");
        // Compacting hands off to another screen through the boolean extra "compact_now".
        assertTrue(shadowOf(st).getNextStartedActivity().getBooleanExtra("compact_now", false));

        DeliveryStore.addDelivery(app, new File(ws, "b.txt").getAbsolutePath());
        SettingsActivity d = open("交付文件", null);
        click(content(d), "b.txt");
        Intent share = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing opens a chooser whose wrapped intent carries the file as EXTRA_STREAM.
        assertNotNull(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        click(content(d), "清空交付记录");
        assertTrue(DeliveryStore.loadDeliveries(app).isEmpty() && screen(content(d)).contains("（暂无交付文件）"));
        SettingsActivity e = open("对话记录", "s1");
        click(content(e), "导出当前会话");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(e).getNextStartedActivity().getAction());

        SettingsActivity ab = open("关于", null);
        click(content(ab), "崩溃日志（无记录）");
        // Without crash.log the entry says there is no record, and clicking it opens nothing.
        assertNull(shadowOf(ab).getNextStartedActivity());
        FileOutputStream c = new FileOutputStream(new File(app.getFilesDir(), "crash.log"));
        // A 2048-byte crash.log makes the label read "2 KB" and the entry open the crash viewer.
        c.write(new byte[2048]);
        c.close();
        SettingsActivity ab2 = open("关于", null);
        click(content(ab2), "查看崩溃日志（2 KB）");
        assertEquals("net.ai.mt.core.crash.AgentCrashLogActivity", shadowOf(ab2).getNextStartedActivity().getComponent().getClassName());
    }
}
