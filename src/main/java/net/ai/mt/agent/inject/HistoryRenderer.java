/*
 * Turns a chat message list into history text for a prompt. render first narrows the messages by
 * history mode (tailRounds) and then renders each message as a labelled block, clipping tool
 * output. It then keeps only the newest run of blocks that fits a character budget, adding a
 * truncation note when older blocks are dropped. The compress flag from AgentStore selects the
 * smaller limits. Every cut goes through safeCut, which never splits a surrogate pair and prefers
 * a newline boundary within CUT_WINDOW characters.
 */
package net.ai.mt.agent.inject;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.ai.mt.model.AgentMsg;
import net.ai.mt.store.AgentStore;

public final class HistoryRenderer {

    /**
     * Budgets are counted in String length, that is, UTF-16 units.
     */
    public static final int HIST_BUDGET_FULL = 20000;
    public static final int HIST_BUDGET_COMPRESS = 6000;
    public static final int TOOL_RESULT_MAX = 3000;
    public static final int TOOL_RESULT_MAX_NO_COMPRESS = 6000;
    private static final int TOOL_RESULT_HEAD = 1200;
    private static final int TOOL_RESULT_TAIL = 800;
    private static final int CUT_WINDOW = 200;
    /**
     * Caps each block at this share of the budget; with the 6000 budget a single block may use at
     * most 3600 characters.
     */
    private static final double BLOCK_BUDGET_RATIO = 0.6;

    private HistoryRenderer() {}

    public static String render(Context ctx, List<AgentMsg> msgs, String histMode) {
        List<AgentMsg> view = tailRounds(msgs, histMode);
        // Defaults to true, so a failed config load falls back to the smaller limits.
        boolean compress = true;
        try {
            compress = AgentStore.loadCfg(ctx).compress;
        } catch (Throwable ignored) {}
        int budget = compress ? HIST_BUDGET_COMPRESS : HIST_BUDGET_FULL;
        int toolMax = compress ? TOOL_RESULT_MAX : TOOL_RESULT_MAX_NO_COMPRESS;
        List<String> blocks = new ArrayList<>();
        for (AgentMsg m : view) {
            String b = renderBlock(m, toolMax);
            if (b != null && b.length() > 0) blocks.add(b);
        }
        return assembleBlocks(blocks, budget);
    }

    public static String renderBlock(AgentMsg m) { return renderBlock(m, TOOL_RESULT_MAX); }

    /**
     * Returns null for error messages, tip cards, unknown roles, assistant text that is empty
     * after filtering, and system messages with no tool content. Each non-null block ends with a
     * blank line that separates it from the next.
     */
    public static String renderBlock(AgentMsg m, int toolMax) {
        if (m.isError) return null;
        if (m.isTipCard) return null;
        if ("user".equals(m.role)) {
            String att = m.attachments == null ? "" : m.attachments;
            return "用户：" + att + (m.text != null ? m.text : "") + "\n\n";
        }
        if ("assistant".equals(m.role)) {
            String t = (m.text != null) ? m.text : "";
            // The text is filtered by InjectFilters.stripGw first, and the message is skipped if
            // only whitespace remains.
            String clean = InjectFilters.stripGw(t);
            if (clean == null || clean.trim().length() == 0) return null;
            return "助手：" + clean + "\n\n";
        }
        if ("system".equals(m.role)) {
            // Each tool call is rendered as its name, a success or failure label, and its clipped
            // result or a no-output marker.
            if (m.isToolCard && m.cardItems != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("<tool_results>\n");
                for (AgentMsg.ToolCall it : m.cardItems) {
                    sb.append("【").append(it.name).append("】")
                            .append("success".equals(it.state) ? "成功" : "失败").append("\n")
                            .append(it.result == null || it.result.isEmpty() ? "（无输出）" : clipResult(it.result, toolMax))
                            .append("\n\n");
                }
                sb.append("</tool_results>\n\n");
                return sb.toString();
            }
            if (m.cardBody != null && m.cardBody.trim().length() > 0) {
                return "<tool_results>\n" + clipResult(m.cardBody, toolMax) + "\n</tool_results>\n\n";
            }
            return null;
        }
        return null;
    }

    /**
     * The limit is raised to at least 100. For example, with max 1000 and a 5000-character string
     * that has no newlines, the head ends at 400 and the tail starts at 4733. The marker then
     * reports 4333 omitted characters. If the cut points cross, headTail is used instead.
     */
    static String clipResult(String s, int max) {
        if (s == null) return "";
        if (max < 100) max = 100;
        if (s.length() <= max) return s;
        int headLen = (int) (max * 0.40);
        int tailLen = (int) (max * 0.267);
        int headEnd = safeCut(s, headLen, true);
        int tailStart = safeCut(s, s.length() - tailLen, false);
        if (tailStart <= headEnd) return headTail(s, max);
        int omitted = tailStart - headEnd;
        return s.substring(0, headEnd)
                + "\n…（已省略 " + omitted + " 字符：结果过长，如需完整内容请重新调用宿主工具并缩小范围）…\n"
                + s.substring(tailStart);
    }

    /**
     * Returns a cut index in the range 0 to length. A position inside a surrogate pair is first
     * moved back or forward. Going backward, it snaps to just after the last newline no more than
     * CUT_WINDOW characters before pos; for example, pos 500 with a newline at 450 gives 451.
     * Going forward, it snaps to just after the first newline within the window, and otherwise pos
     * is kept.
     */
    static int safeCut(String s, int pos, boolean backward) {
        if (s == null) return 0;
        int n = s.length();
        if (pos <= 0) return 0;
        if (pos >= n) return n;
        if (pos < n && Character.isLowSurrogate(s.charAt(pos))
                && Character.isHighSurrogate(s.charAt(pos - 1))) {
            pos = backward ? pos - 1 : pos + 1;
            if (pos <= 0) return 0;
            if (pos >= n) return n;
        }
        if (backward) {
            int floor = Math.max(0, pos - CUT_WINDOW);
            int nl = s.lastIndexOf('\n', pos - 1);
            if (nl >= floor) return nl + 1;
            return pos;
        } else {
            int ceil = Math.min(n, pos + CUT_WINDOW);
            int nl = s.indexOf('\n', pos);
            if (nl >= 0 && nl < ceil) return nl + 1;
            return pos;
        }
    }

    static String assembleBlocks(List<String> blocks, int budget) {
        int n = (blocks == null) ? 0 : blocks.size();
        if (n == 0 || budget <= 0) return "";
        // Oversized blocks are shortened first with headTail, so one huge block cannot crowd out
        // all the others.
        int maxBlock = Math.max(1, (int) (budget * BLOCK_BUDGET_RATIO));
        List<String> view = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String b = blocks.get(i);
            if (b == null) b = "";
            if (b.length() > maxBlock) b = headTail(b, maxBlock);
            view.add(b);
        }
        int start = n;
        int total = 0;
        // Walks from newest to oldest and stops at the first block that does not fit, so the kept
        // blocks are always a contiguous tail. With budget 6000 and the last three blocks at 1500,
        // 3000 and 2000 characters, only the last two are kept (5000 characters).
        for (int i = n - 1; i >= 0; i--) {
            int len = view.get(i).length();
            if (total + len > budget) break;
            total += len;
            start = i;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < n; i++) sb.append(view.get(i));
        String r = sb.toString();
        // When start is above zero, older blocks were dropped, and the note says so.
        if (start > 0) return "（更早历史已截断）\n\n" + r;
        return r;
    }

    /**
     * Splits the budget 60/40 between head and tail. For example, with budget 100 and a
     * 300-character string that has no newlines, the head ends at 60 and the tail starts at 260,
     * so 200 characters are marked as omitted.
     */
    static String headTail(String s, int budget) {
        if (s == null) return "";
        if (budget <= 0) return "";
        if (s.length() <= budget) return s;
        int headLen = (int) (budget * 0.60);
        int tailLen = budget - headLen;
        int headEnd = safeCut(s, headLen, true);
        int tailStart = safeCut(s, s.length() - tailLen, false);
        // The clamps keep omitted from going negative; when it is zero, a plain prefix of at most
        // budget characters is returned.
        if (tailStart < headEnd) tailStart = headEnd;
        if (tailStart > s.length()) tailStart = s.length();
        int omitted = tailStart - headEnd;
        if (omitted <= 0) return s.substring(0, Math.min(s.length(), budget));
        return s.substring(0, headEnd)
                + "\n…（中间省略 " + omitted + " 字符）…\n"
                + s.substring(tailStart);
    }

    /**
     * A null or "full" mode returns the input list itself. "none" keeps everything from the last
     * user message onward, or nothing if there is no user message. "recent10" and "recent100" keep
     * everything from the 10th or 100th user message counted from the end. Any other mode returns
     * the full list.
     */
    static List<AgentMsg> tailRounds(List<AgentMsg> msgs, String histMode) {
        if (msgs == null || msgs.isEmpty()) return new ArrayList<>();
        if (histMode == null || "full".equals(histMode)) return msgs;
        if ("none".equals(histMode)) {
            int last = -1;
            for (int i = msgs.size() - 1; i >= 0; i--) {
                if ("user".equals(msgs.get(i).role)) { last = i; break; }
            }
            if (last < 0) return new ArrayList<>();
            return new ArrayList<>(msgs.subList(last, msgs.size()));
        }
        int n = 0;
        if ("recent10".equals(histMode)) n = 10;
        else if ("recent100".equals(histMode)) n = 100;
        if (n <= 0) return msgs;
        int found = 0;
        int start = msgs.size();
        for (int i = msgs.size() - 1; i >= 0; i--) {
            if ("user".equals(msgs.get(i).role)) {
                found++;
                if (found == n) { start = i; break; }
            }
        }
        // There were fewer than n user messages, so the whole list is kept.
        if (start == msgs.size()) return msgs;
        return new ArrayList<>(msgs.subList(start, msgs.size()));
    }
}
