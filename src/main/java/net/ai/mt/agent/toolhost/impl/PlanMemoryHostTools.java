/*
 * Registers two host tools, one that records a plan for the current session as a pending draft and
 * one that saves a long-term memory entry through MemoryStore. The plan tool stores its draft
 * through PlanStore with status pending and enabled false. It copies the session's current
 * approved sequence onto the draft and returns text asking the user to approve. Approval itself is
 * handled outside these classes.
 */
package net.ai.mt.agent.toolhost.impl;

import net.ai.mt.agent.toolhost.api.HostTool;
import net.ai.mt.agent.toolhost.api.HostToolContext;
import net.ai.mt.agent.toolhost.api.HostToolRegistry;
import net.ai.mt.agent.toolhost.api.HostToolResult;
import net.ai.mt.agent.toolhost.util.Args;
import net.ai.mt.store.MemoryStore;
import net.ai.mt.store.PlanStore;

import org.json.JSONObject;

/**
 * 计划与记忆宿主工具（2 个）：
 * <ul>
 *   <li>{@code plan_mode} —— 提交执行前计划，**不**直接切模式，等用户批准</li>
 *   <li>{@code memory_save} —— 沿用 {@link MemoryStore#memorySave}</li>
 * </ul>
 */
public final class PlanMemoryHostTools {

    /**
     * Only the static register method and the nested tool classes are used, so no instance is ever
     * created.
     */
    private PlanMemoryHostTools() { }

    /**
     * Adds plan_mode first and memory_save second in one chained call on the registry.
     */
    public static void register(HostToolRegistry r) {
        r.register(new PlanMode())
         .register(new MemorySave());
    }

    /** 写计划草稿（pending），等用户在气囊处批准；批准后切 AUTO 执行。 */
    static final class PlanMode implements HostTool {
        @Override public String name() { return "plan_mode"; }
        @Override public String description() {
            return "复杂任务先提计划等用户确认";
        }
        @Override public String params() {
            return "plan(必填,string), reason(可选,string)";
        }
        /**
         * Reports false even though a draft is written. The returned text says the engine refuses
         * state-modifying host tools until the plan is approved.
         */
        @Override public boolean modifiesState() { return false; }
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            String plan = Args.str(args, "plan");
            String reason = Args.str(args, "reason");
            // Only plan is required; reason is appended to the reply only when present.
            if (Args.empty(plan)) return HostToolResult.fail("plan 不能为空");
            // 不直接切模式：写 pending 草稿，等用户批准（气囊/设置页）
            String sid = hc.sessionId();
            try {
                PlanStore.Plan p = new PlanStore.Plan();
                p.status = "pending";
                p.draft = plan.trim();
                p.enabled = false;
                // Carries the session's approved sequence from PlanStore over to the new draft
                // instead of setting a fresh value.
                p.approvedSeq = PlanStore.approvedSeq(hc.ctx(), sid);
                PlanStore.savePlan(hc.ctx(), sid, p);
            } catch (Throwable t) {
                // Any Throwable, including Errors, from reading the sequence or saving becomes a
                // failure result with the exception message.
                return HostToolResult.fail("保存计划失败: " + t.getMessage());
            }
            return HostToolResult.ok("计划已生成并等待确认。请告知用户："
                    + "在输入框左侧胶囊（PLAN）旁边或 设置 → Plan 模式 页点击「批准执行」；"
                    + "批准后引擎自动切回 AUTO 并执行计划。在此之前引擎仍会拒绝"
                    + "修改类宿主工具。" + (Args.empty(reason) ? "" : "\n理由：" + reason));
        }
    }

    /**
     * Delegates entirely to MemoryStore.memorySave, passing content and the optional name straight
     * through without checking them here.
     */
    static final class MemorySave implements HostTool {
        @Override public String name() { return "memory_save"; }
        @Override public String description() { return "记住长期有用信息（偏好/背景/项目）"; }
        @Override public String params() { return "content(必填,string), name(可选,string)"; }
        @Override public boolean modifiesState() { return true; }
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            // A false result covers the causes named in the failure text, empty content or auto
            // memory switched off, and also a failed write.
            boolean ok = MemoryStore.memorySave(hc.ctx(),
                    Args.str(args, "content"),
                    Args.str(args, "name"));
            return ok ? HostToolResult.ok("已记住")
                    : HostToolResult.fail("未记住（内容为空，或自动记忆已关闭）");
        }
    }

}
