/*
 * Renders the stored conversation summary for the context as a prompt section on every round, so
 * compressed earlier dialogue stays available as background.
 */
package net.ai.mt.agent.inject.text;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;
import net.ai.mt.store.CtxSummaryStore;

/** 横切：历史摘要 */
public final class CtxSummaryBlock implements InjectBlock {

    @Override
    public String id() {
        return "ctx_summary";
    }

    @Override
    public InjectScope scope() {
        return InjectScope.EVERY_ROUND;
    }

    @Override
    public String render(InjectContext env) {
        CtxSummaryStore.CtxSummary s = CtxSummaryStore.loadCtxSummary(env.ctx);
        // A missing or whitespace-only summary yields null instead of a section that would hold
        // only the heading and usage line.
        if (s.text == null || s.text.trim().isEmpty()) return null;
        return "## 历史上下文摘要\n" +
                "用途：更早的对话已被压缩为下方摘要，作为背景参考。\n" +
                s.text;
    }
}
