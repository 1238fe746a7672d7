/*
 * Estimates the token count of the current session by summing the text lengths of its messages and
 * dividing by 3.2. Any failure, or having no current session, gives 0.
 */
package net.ai.mt.store.session;

import android.content.Context;

import net.ai.mt.model.AgentMsg;

/** 当前会话（SessionStore.lastId）的 tokens 估算：会话全部文字按约 3.2 字符/token 折算。 */
public final class SessionTokens {
    private SessionTokens() {}

    public static int currentSessionTokens(Context ctx) {
        try {
            SessionStore st = new SessionStore(ctx);
            String id = st.lastId();
            if (id == null || id.isEmpty()) return 0;
            long chars = 0;
            for (AgentMsg m : st.loadMsgs(id)) chars += chars(m);
            // Example: 320 characters gives 100 tokens. The cast floors the value, so 10
            // characters gives 3, and the result is capped at Integer.MAX_VALUE.
            return (int) Math.min(Integer.MAX_VALUE, (long) (chars / 3.2));
        } catch (Throwable e) {
            return 0;
        }
    }

    /** 一条消息计入的字符数（正文、思考、附件前缀、工具结果）。 */
    public static int chars(AgentMsg m) {
        if (m == null) return 0;
        int n = len(m.text) + len(m.reasoning) + len(m.attachments) + len(m.cardBody);
        // For each tool call, its argument JSON and its result both count toward the total.
        if (m.cardItems != null) for (AgentMsg.ToolCall c : m.cardItems) n += len(c.argsJson) + len(c.result);
        return n;
    }

    private static int len(String s) { return s == null ? 0 : s.length(); }
}
