/*
 * Chooses between a PLAN-mode and an AUTO-mode reminder from the context's chatMode, with
 * ONCE_PER_MODE scope tying reinjection to mode changes.
 */
package net.ai.mt.agent.inject.text;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;

/** 横切：mode 提醒，按 chatMode 变化重注入 */
public final class ModeReminderBlock implements InjectBlock {

    private static final String AUTO_MODE_REMINDER =
            "【AUTO 模式】用户已预先授权执行所有操作，可正常修改文件、运行命令、发网络请求。\n" +
                    "仍必须「先看再说、做完自验、如实汇报」；破坏性操作前先说明。";

    private static final String PLAN_MODE_REMINDER =
            "【PLAN 模式】只做分析与规划，禁止任何修改类宿主工具。\n" +
                    "允许：只读类宿主工具和命令。\n" +
                    "禁止：修改性宿主工具和命令和写入性操作等\n" +
                    "必须用 plan_mode 产出计划，用户批准后自动切回 AUTO。";

    @Override
    public String id() {
        return "mode_reminder";
    }

    @Override
    public InjectScope scope() {
        return InjectScope.ONCE_PER_MODE;
    }

    @Override
    public String render(InjectContext env) {
        // Only the exact string PLAN selects the plan reminder; any other value, including null or
        // lowercase plan, falls back to AUTO, and putting the literal first keeps a null chatMode
        // from throwing.
        return "PLAN".equals(env.chatMode) ? PLAN_MODE_REMINDER : AUTO_MODE_REMINDER;
    }
}
