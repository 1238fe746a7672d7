/*
 * Checks how InjectAssembler builds conversation prompts. The tool protocol block appears on the
 * first round of a session and comes before the user text. It is left out of later prompts in the
 * same session and returns after resetSession. The test also checks that PlanBlock renders an
 * approved plan cut to 12000 characters.
 */
package net.ai.mt.agent.inject;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.ai.mt.agent.inject.text.PlanBlock;
import net.ai.mt.model.AgentMsg;
import net.ai.mt.store.AgentStore;
import net.ai.mt.store.PlanStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which inject blocks reach the prompt, and in what form. */
@RunWith(RobolectricTestRunner.class)
public class PromptRulesTest {

    /**
     * Builds a one-message conversation with a single user message carrying the given text.
     */
    private static List<AgentMsg> user(String t) {
        AgentMsg m = new AgentMsg();
        m.role = "user";
        m.text = t;
        List<AgentMsg> l = new ArrayList<>();
        l.add(m);
        return l;
    }

    @Test public void toolProtocolOncePerSessionInStandardModeAndPlanTruncated() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The mode is saved through AgentStore, because the assembler reads the stored config
        // rather than a passed value.
        AgentStore.Cfg cfg = AgentStore.loadCfg(ctx);
        cfg.mode = "standard";
        AgentStore.saveCfg(ctx, cfg);
        String p1 = InjectAssembler.buildConversationPrompt(ctx, user("一"), 0, "PLAN", "pr1", "full");
        assertTrue(p1.contains("## 宿主工具协议（Tools）") && p1.contains("修改类宿主工具会被拒绝"));
        assertTrue(p1.contains("### 宿主工具清单") && p1.contains("- get_time | 无参数"));
        // lastEmittedIds reports, for this session key, the blocks that were emitted, starting
        // with pre_inject and then tool_protocol.
        assertTrue(InjectAssembler.lastEmittedIds("pr1").startsWith("pre_inject, tool_protocol"));
        assertTrue(p1.indexOf("## 宿主工具协议") < p1.indexOf("用户：一"));
        String p2 = InjectAssembler.buildConversationPrompt(ctx, user("二"), 0, "PLAN", "pr1", "full");
        // A second first-round prompt in session "pr1" omits the protocol, because it has already
        // been emitted once for that session.
        assertFalse(p2.contains("## 宿主工具协议"));
        // After resetSession, the next prompt for "pr1" carries the protocol again.
        InjectAssembler.resetSession("pr1");
        assertTrue(InjectAssembler.buildConversationPrompt(ctx, user("三"), 0, "AUTO", "pr1", "full").contains("## 宿主工具协议"));
        // continuation rounds carry no blocks, only the round rules
        assertFalse(InjectAssembler.buildConversationPrompt(ctx, user("四"), 1, "AUTO", "pr2", "full").contains("## 宿主工具协议"));

        StringBuilder big = new StringBuilder();
        // Builds a 13000-character plan, which is longer than the rendered limit.
        for (int i = 0; i < 13000; i++) big.append('x');
        PlanStore.approvePlan(ctx, "pr3", big.toString());
        String plan = new PlanBlock().render(new InjectContext(ctx, "pr3", "AUTO", "normal"));
        // The offset 16 is the length of "<approved_plan>\n". The body between the tags must be
        // exactly 12000 characters, so 1000 of the 13000 are cut.
        assertEquals(12000, plan.substring(plan.indexOf("<approved_plan>\n") + 16, plan.indexOf("\n</approved_plan>")).length());
    }
}
