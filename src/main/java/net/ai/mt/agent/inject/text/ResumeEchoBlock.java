/*
 * On an app reload with history, scans the conversation backwards for the newest user messages
 * that look like confirmations and turns them into a system-prompt section saying those choices
 * still hold. isConfirmation decides what counts. describe then tries to map a bare number back to
 * the matching numbered line of a recent assistant message through extractOrdinal, findCandidate
 * and matchLine. Otherwise it echoes the user's words, adding a summary of the previous assistant
 * message when no object word is present. All helpers are static and only read the passed history
 * list.
 */
package net.ai.mt.agent.inject.text;

import java.util.ArrayList;
import java.util.List;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;
import net.ai.mt.model.AgentMsg;

/**
 * 【block.resume_echo】重启续接：关闭重新打开 App 时（{@link InjectContext#resumed}），
 * 解析历史对话里用户的选择与确认，注入系统提示，告知模型“已选定，禁止重新询问”。
 *
 * <p>场景：选项目 / 选计划 / 选方案 等是用户在多轮对话里逐步确认的。App 重启后
 * 若不回放“用户此前的确认”，模型可能重新列出清单或重新提问。
 *
 * <p>判定“用户确认”：用户消息（role=user）≤8 字且为序号格式（1 / 2. / 第3个 / (2)），
 * 或含“选这个/就这个/选择/确认/同意/可以/好的/就用/改成/切换”等关键字、≤40 字且非问句。
 *
 * <p>仅在 {@code resumed=true} 时输出；否则 null（不拼接，不占预算）。
 */
public final class ResumeEchoBlock implements InjectBlock {

    /** 最多回放多少条确认（从最新往回取）。 */
    private static final int MAX_ECHO = 6;
    /** 每条用户消息的展示上限。 */
    private static final int MAX_ONE = 100;
    /** 找序号对应候选条目时，从该条之前最多回看的消息条数。 */
    private static final int MAX_LOOKBACK = 20;

    @Override
    public String id() {
        return "resume_echo";
    }

    @Override
    public InjectScope scope() {
        return InjectScope.APP_RELOAD;
    }

    @Override
    public String render(InjectContext env) {
        // Only a resumed context produces output; null means the slot is left out entirely.
        if (env == null || !env.resumed) return null;
        List<AgentMsg> hist = env.history;
        if (hist == null || hist.isEmpty()) return null;

        int total = hist.size();
        List<String> echoes = new ArrayList<>();
        // 从最新往回扫，取最近 MAX_ECHO 条“用户确认”
        for (int i = hist.size() - 1; i >= 0 && echoes.size() < MAX_ECHO; i--) {
            AgentMsg m = hist.get(i);
            if (m == null || !"user".equals(m.role)) continue;
            String t = m.text == null ? "" : m.text.trim();
            if (t.isEmpty() || !isConfirmation(t)) continue;
            // The scan runs newest to oldest and stops at MAX_ECHO (6); inserting at index 0
            // restores chronological order, so the oldest kept confirmation prints first.
            echoes.add(0, describe(hist, i, t));
        }
        if (echoes.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        // total counts every history message, not only the confirmations.
        sb.append("## 重启续接（本会话为重新打开 App 后恢复，共 ").append(total).append(" 条历史）\n");
        sb.append("用户此前的确认记录（视为已生效，禁止重新询问）：\n");
        for (String e : echoes) sb.append("- ").append(e).append("\n");
        sb.append("\n规则：\n");
        sb.append("1. 上面已确认的内容（项目、模式、计划、方案、参数等）直接沿用，不要再说「请选择」或重新列出清单/重复提问。\n");
        sb.append("2. 仅当用户明确说「换 / 重选 / 切换 / 重新来」时，才重新走选择流程。\n");
        sb.append("3. 若注入词中另有「必须先请用户选择」的规则，以本段为准。");
        return sb.toString();
    }

    /**
     * 描述一次已确认的选择：优先给出“序号→对应清单条目”的精确映射；
     * 无法精确映射时回退为原话（必要时附上一条助手提议摘要）。
     */
    private static String describe(List<AgentMsg> hist, int userIdx, String userText) {
        // Newlines are flattened and the text clipped to MAX_ONE characters plus "…" for the
        // fallback wordings.
        String one = clip(userText.replace('\n', ' ').trim(), MAX_ONE);
        // A message accepted only by keyword gives null here and falls through to the keyword
        // wordings.
        String ordinal = extractOrdinal(userText);
        if (ordinal != null) {
            String picked = findCandidate(hist, userIdx, ordinal);
            if (picked != null) {
                return "用户选择：" + ordinal + " = " + clip(picked, MAX_ONE);
            }
            // Example: the user sent "2" but no earlier assistant line starts with 2, so the
            // output is "用户选择序号 2（原话：2；未在历史中找到对应候选条目）".
            return "用户选择序号 " + ordinal + "（原话：" + one + "；未在历史中找到对应候选条目）";
        }
        // 含对象词时原话已可理解；否则附上一条助手提议摘要帮定位
        if (hasObjectWord(userText)) {
            return "用户确认：" + one;
        }
        String prev = prevAssistant(hist, userIdx);
        if (prev != null) {
            return "用户确认了上一条提议（用户原话：" + one + "；提议摘要：" + clip(prev, MAX_ONE) + "）";
        }
        return "用户确认：" + one;
    }

    /** 从纯序号消息里提取序号串：如 1 / (1) / 第2个 / 3号 / 2.。无则 null。 */
    private static String extractOrdinal(String t) {
        String s = t.trim();
        // Examples: "第3个" → "3", "(2)" → "2", "3号。" → "3", "2a" → null; unlike ProjectPicker, no
        // word prefixes are accepted.
        if (s.isEmpty() || s.length() > 8) return null;
        int i = 0, n = s.length();
        // 容忍开头的括号与“第”
        if (i < n && (s.charAt(i) == '(' || s.charAt(i) == '（')) i++;
        if (i < n && s.charAt(i) == '第') i++;
        int start = i;
        while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
        if (i == start) return null;
        String num = s.substring(start, i);
        // 数字后只允许句点、右括号、“个”“号”
        while (i < n) {
            char c = s.charAt(i);
            if (c == '.' || c == '。' || c == ')' || c == '）' || c == '个' || c == '号') {
                i++;
                continue;
            }
            return null; // 出现其它字符：视为对话，非纯序号
        }
        return num;
    }

    /**
     * 从 userIdx 向前最多回看 MAX_LOOKBACK 条消息，在助手消息中找行首序号 == ordinal 的条目内容。
     * 识别行格式：可带列表前缀（- * + 空格），然后 序号 + 分隔符(. ) ） 、 : ： 个 号 或 空格)。
     */
    private static String findCandidate(List<AgentMsg> hist, int userIdx, String ordinal) {
        int looked = 0;
        // looked counts every message stepped over, user messages included, so at most 20 earlier
        // messages are examined, and the newest matching assistant line wins.
        for (int i = userIdx - 1; i >= 0 && looked < MAX_LOOKBACK; i--, looked++) {
            AgentMsg m = hist.get(i);
            if (m == null || !"assistant".equals(m.role)) continue;
            String body = m.text == null ? "" : m.text;
            if (!body.isEmpty()) {
                for (String line : body.split("\n")) {
                    String cand = matchLine(line, ordinal);
                    if (cand != null) return cand;
                }
            }
        }
        return null;
    }

    private static String matchLine(String line, String ordinal) {
        String s = line.trim();
        if (s.isEmpty()) return null;
        int i = 0, n = s.length();
        // 列表前缀 -、*、+、空格(多个)
        while (i < n && (s.charAt(i) == '-' || s.charAt(i) == '*' || s.charAt(i) == '+')) i++;
        while (i < n && s.charAt(i) == ' ') i++;
        if (i < n && (s.charAt(i) == '(' || s.charAt(i) == '（')) i++;
        if (i < n && s.charAt(i) == '第') i++;
        int start = i;
        while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
        if (i == start) return null;
        String num = s.substring(start, i);
        // The comparison is textual, so a line numbered "02" does not match ordinal "2".
        if (!num.equals(ordinal)) return null;
        // 数字后需为分隔符或空白，之后才是条目内容
        if (i < n) {
            // Examples for ordinal 2: "2、方案B" consumes '、' and yields "方案B"; "2 方案B" keeps the
            // space, which trim removes; a bare "2" leaves nothing and gives null.
            char c = s.charAt(i);
            if (c == '.' || c == ')' || c == '）' || c == '、' || c == ':' || c == '：' || c == '个' || c == '号') {
                i++;
            } else if (c != ' ' && c != '\t') {
                return null; // “22条...”等含数字但非候选
            }
        }
        String rest = s.substring(i).trim();
        return rest.isEmpty() ? null : rest;
    }

    /** 是否含对象词（带此类词的确认无需提议摘要也能理解）。 */
    private static boolean hasObjectWord(String t) {
        String low = t.toLowerCase();
        for (String o : new String[]{"项目", "模式", "计划", "方案"}) {
            if (low.contains(o)) return true;
        }
        return false;
    }

    /** 取用户消息之前最近一条非空助手消息文本；无则 null。 */
    private static String prevAssistant(List<AgentMsg> hist, int userIdx) {
        // Unlike findCandidate, this scan has no lookback limit; empty assistant messages are
        // skipped.
        for (int i = userIdx - 1; i >= 0; i--) {
            AgentMsg m = hist.get(i);
            if (m != null && "assistant".equals(m.role)) {
                String t = m.text == null ? "" : m.text.trim();
                if (!t.isEmpty()) return t.replace('\n', ' ');
            }
        }
        return null;
    }

    /** 启发式：用户消息是否为“确认/选定”。 */
    private static boolean isConfirmation(String t) {
        // 纯序号（含括号、“第”、量词变体）
        if (t.length() <= 8 && extractOrdinal(t) != null) return true;
        // 问句式则非确认（“这个项目怎么样？”）
        if (isQuestion(t)) return false;
        // Checks run in a fixed order: ordinal form, then question ending, then keywords, so "可以吗"
        // is rejected as a question before the keyword "可以" is tried. Keywords are tried in list
        // order and the first hit decides: "好的就用这个" hits "好的" at 0, has no negating character
        // before it, and is 6 ≤ 40 characters long, so it counts.
        String low = t.toLowerCase();
        for (String k : new String[]{"选这个", "就这个", "选择", "确认", "同意", "可以", "好的",
                "就用", "改成", "切换"}) {
            int at = low.indexOf(k);
            if (at >= 0) {
                // 否定（不同意 / 不可以 / 别切换 / 没确认）不是确认
                if (at > 0 && "不别没".indexOf(low.charAt(at - 1)) >= 0) return false;
                // 短句才当确认（避免把长段落误判）
                return t.length() <= 40;
            }
        }
        return false;
    }

    /** 是否问句（句尾为 ? ？ 吗 者视为问句，不当确认）。 */
    private static boolean isQuestion(String t) {
        String s = t.trim();
        if (s.isEmpty()) return false;
        char last = s.charAt(s.length() - 1);
        // Only the last character is checked, so a question mark in the middle of the text does
        // not count.
        return last == '?' || last == '？' || last == '吗';
    }

    private static String clip(String s, int max) {
        if (s == null) return "";
        // The added "…" makes clipped output one character longer than max.
        if (s.length() <= max) return s;
        return s.substring(0, max) + "…";
    }
}
