/*
 * Static facade for prompt construction. Each method passes its arguments unchanged to
 * InjectAssembler and returns that class's result, so callers depend only on this signature.
 */
package net.ai.mt.chat.engine;

import android.content.Context;

import java.util.List;

import net.ai.mt.agent.inject.InjectAssembler;
import net.ai.mt.model.AgentMsg;

/**
 * 提示词构造门面 —— 对外稳定签名，委托给 {@link InjectAssembler}。
 */
public final class PromptBuilder {
    /**
     * The private constructor prevents instantiation, so only the static entry points are used.
     */
    private PromptBuilder() {}

    /** 对话提示词——委托 InjectAssembler。 */
    public static String buildConversationPrompt(Context ctx, List<AgentMsg> msgs, int toolRounds, String chatMode, String sessionId, String histMode) {
        return InjectAssembler.buildConversationPrompt(ctx, msgs, toolRounds, chatMode, sessionId, histMode);
    }

    /** 续轮提示词——委托 InjectAssembler。 */
    public static String buildContinuationPrompt(List<AgentMsg> msgs) {
        return InjectAssembler.buildContinuationPrompt(msgs);
    }

    /** 会话复位——委托 InjectAssembler。 */
    public static void resetSession(String sid) {
        InjectAssembler.resetSession(sid);
    }

    /** 工具目录文案——委托 InjectAssembler。 */
    public static String toolsCatalog() {
        return InjectAssembler.toolsCatalog();
    }
}
