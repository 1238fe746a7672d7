/*
 * Injects the session's plan, loaded by context and session id, but only once it is approved,
 * wrapping the draft in approved_plan tags after the heading and rule lines.
 */
package net.ai.mt.agent.inject.text;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;
import net.ai.mt.store.PlanStore;

/** 横切：plan（已批准才注入） */
public final class PlanBlock implements InjectBlock {

    @Override
    public String id() {
        return "plan";
    }

    @Override
    public InjectScope scope() {
        return InjectScope.ONCE_IN_STANDARD;
    }

    @Override
    public String render(InjectContext env) {
        PlanStore.Plan p = PlanStore.loadPlan(env.ctx, env.sessionId);
        // The plan is skipped unless it is enabled, its status equals approved exactly, and the
        // draft has non-whitespace text; the draft then goes through take with 12000.
        if (!p.enabled || !"approved".equals(p.status) || p.draft.trim().isEmpty()) return null;
        return "## 已批准计划\n" +
                "用途：下方为已由用户确认的执行计划。\n" +
                "规则：执行前必须遵循该计划；如发现计划与真实宿主工具结果冲突，必须先说明冲突并请求重新确认。\n" +

                "<approved_plan>\n" + take(p.draft, 12000) + "\n</approved_plan>";
    }
}
