/*
 * Cleans model output before it is shown, and pulls candidate profile items out of a reply.
 * stripGw runs four passes in a fixed order: it cuts the first gateway marker, removes [PROFILE]
 * blocks and stray tags, cuts JSON objects that look like tool calls outside ``` fences, and then
 * squeezes runs of blank lines before trimming. Regexes passed as strings are compiled once and
 * kept in a shared concurrent cache. extractProfileItems uses its own precompiled pattern and must
 * be given the raw reply, because stripGw deletes the tags it reads.
 */
package net.ai.mt.agent.inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 输出过滤工具：正则缓存 + 网关标记 / [PROFILE] 块 / JSON 工具调用剥离 + [PROFILE] 项提取。
 */
public final class InjectFilters {
    private InjectFilters() {}

    /**
     * Maps regex source text to its compiled Pattern and is shared by all threads. Nothing here
     * removes entries, so it holds one entry for each distinct regex passed to srep.
     */
    private static final ConcurrentHashMap<String, Pattern> PCACHE = new ConcurrentHashMap<>();

    private static Pattern spat(String regex) {
        Pattern p = PCACHE.get(regex);
        // putIfAbsent settles a race: when two threads compile the same regex at once, both end up
        // using whichever Pattern was stored first.
        if (p == null) { Pattern n = Pattern.compile(regex); Pattern e = PCACHE.putIfAbsent(regex, n); p = e != null ? e : n; }
        return p;
    }
    private static String srep(String s, String regex, String repl) { return spat(regex).matcher(s).replaceAll(repl); }

    // ---- 出口剥离：网关标记 + [PROFILE] 块 + 裸 JSON 工具调用 ----

    private static final Pattern PROFILE_TAG_RE = Pattern.compile(
            "\\[PROFILE\\]\\s*([^\\[\\]]{2,300})\\s*\\[/PROFILE\\]");

    public static String stripGw(String s) {
        if (s == null) return "";
        // Profile tags go before the JSON scan, so braces inside a profile block never reach it.
        // Blank lines are collapsed last because each earlier removal can leave empty lines
        // behind. A null input gives an empty string.
        return collapseBlankLines(stripJsonToolCalls(stripProfileTags(stripGatewayMark(s)))).trim();
    }

    /** 删除首个以 (char)1 + "GW" 表示的网关标记。 */
    private static String stripGatewayMark(String s) {
        // The marker is the control character U+0001 followed by GW. Only its first occurrence is
        // cut; later ones stay.
        String gw = new String(new char[]{(char) 1}) + "GW";
        int gi = s.indexOf(gw);
        return gi >= 0 ? s.substring(0, gi) + s.substring(gi + gw.length()) : s;
    }

    /** 剥掉残留的 [PROFILE]...[/PROFILE] 块、悬空开标签与孤立闭标签。 */
    private static String stripProfileTags(String out) {
        // The lazy match with [\s\S] removes each complete block, across newlines, from its
        // opening tag to the nearest closing tag.
        out = srep(out, "\\[PROFILE\\][\\s\\S]*?\\[/PROFILE\\]", "");
        out = srep(out, "\\[PROFILE\\][^\\n]*", "");   // 开标签悬空到行末/EOF
        out = srep(out, "\\[/PROFILE\\]", "");          // 闭合被切掉时单独清残留
        return out;
    }

    /** 删除 {"tool":..,"args":..} 形式的工具调用；放代码块 ``` 内的示例 JSON 保留。 */
    private static String stripJsonToolCalls(String out) {
        if (out == null || out.isEmpty()) return out;
        // 算代码围栏范围（``` 成对），围栏内成员视为示例、不剥。
        List<int[]> fences = fenceRanges(out);
        int from = 0; StringBuilder sb = new StringBuilder();
        // from is the first character not yet copied to sb. A brace inside a fence, or one that
        // starts non-tool JSON, is copied alone and the scan resumes one character later, so
        // objects nested inside it are still examined. For a {"tool":"t","args":{}} b, the text "a
        // " is kept, the object is dropped and " b" follows.
        while (true) {
            int start = out.indexOf('{', from);
            if (start < 0) { sb.append(out, from, out.length()); break; }
            if (inFence(fences, start)) { sb.append(out, from, start + 1); from = start + 1; continue; }
            // The substring starts at the brace, so the length of the returned JSON maps straight
            // back onto positions in out.
            String json = extractBalancedJson(out.substring(start));
            // Once a brace has no matching close, the rest of the text is kept verbatim and later
            // braces are not checked.
            if (json == null) { sb.append(out, from, out.length()); break; }
            if (looksLikeToolCall(json)) { sb.append(out, from, start); from = start + json.length(); continue; }
            sb.append(out, from, start + 1); from = start + 1;
        }
        return sb.toString();
    }

    /** 算各 ``` 围栏的 [起,止) 范围。 */
    private static List<int[]> fenceRanges(String s) {
        List<int[]> out = new java.util.ArrayList<>();
        int n = s.length(), fenceStart = -1, lineStart = 0;
        // Letting i reach n treats the end of text as a final line end, so a fence on the last
        // line still counts. A line whose first non-space, non-tab characters are ``` toggles the
        // state. For x\n```\n{}\n```\n the range is [2,13), which covers the brace at 6.
        for (int i = 0; i <= n; i++) {
            if (i == n || s.charAt(i) == '\n') {
                int firstCol = lineStart;
                while (firstCol < i && (s.charAt(firstCol) == ' ' || s.charAt(firstCol) == '\t')) firstCol++;
                // Requiring at least three characters before the line end ensures the ``` fits on
                // this line.
                if (i - firstCol >= 3 && s.startsWith("```", firstCol)) {
                    if (fenceStart < 0) fenceStart = lineStart;
                    else { out.add(new int[]{fenceStart, i < n ? i + 1 : n}); fenceStart = -1; }
                }
                lineStart = i + 1;
            }
        }
        // An unclosed fence protects everything up to the end of the text.
        if (fenceStart >= 0) out.add(new int[]{fenceStart, n});
        return out;
    }

    private static boolean inFence(List<int[]> fences, int pos) {
        for (int k = 0; k < fences.size(); k++) {
            int[] r = fences.get(k);
            // Ranges are half-open: the start is inside and the end is not.
            if (pos >= r[0] && pos < r[1]) return true;
        }
        return false;
    }

    /** 粗判该 JSON 是工具调用指令 {"tool":..,"args":..}。 */
    private static boolean looksLikeToolCall(String json) {
        if (json == null || json.isEmpty()) return false;
        // The tool or name key is matched after all whitespace is dropped. The args-style keys are
        // matched on the raw text, so an object holding name and parameters also counts.
        boolean hasTool = srep(json, "\\s", "").contains("\"tool\"") || srep(json, "\\s", "").contains("\"name\"");
        boolean hasArgs = json.contains("\"args\"") || json.contains("\"arguments\"") || json.contains("\"parameters\"");
        return hasTool && hasArgs;
    }

    /** 从首个 { 起按括号配平提取完整 JSON，忽略字符串内的括号；失败返回 null。 */
    private static String extractBalancedJson(String raw) {
        if (raw == null) return null;
        int start = raw.indexOf('{');
        if (start < 0) return null;
        // Brace depth is counted only outside strings. Inside a string, a backslash makes the next
        // character inert, so an escaped quote does not end the string. For {"a":"}"} the inner
        // brace is ignored and all 9 characters are returned.
        int depth = 0; boolean inStr = false, esc = false;
        for (int i = start; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (inStr) {
                if (esc) esc = false;
                else if (ch == '\\') esc = true;
                else if (ch == '"') inStr = false;
                continue;
            }
            if (ch == '"') inStr = true;
            else if (ch == '{') depth++;
            else if (ch == '}') { if (--depth == 0) return raw.substring(start, i + 1); }
        }
        return null;
    }

    /** 把三个及以上连续换行压缩为两个（保留正常段落分隔）。 */
    private static String collapseBlankLines(String out) {
        // Only consecutive \n characters are matched, so a line holding spaces breaks a run. Four
        // newlines in a row become two.
        return srep(out, "\\n{3,}", "\n\n");
    }

    // ==== 偏好提议提取 ====

    /** 从回复里提取全部 [PROFILE]x[/PROFILE] 候选偏好项。 */
    public static List<String> extractProfileItems(String reply) {
        List<String> found = new ArrayList<>();
        if (reply == null) return found;
        // The pattern accepts 2 to 300 characters with no square brackets. A longer block, or one
        // containing [ or ], is not collected, although stripProfileTags still removes it.
        Matcher m = PROFILE_TAG_RE.matcher(reply);
        // The length is checked again after trim because the captured group may include whitespace
        // that counted toward the 2-character minimum. Items keep reply order and duplicates are
        // kept.
        while (m.find()) { String g = m.group(1).trim(); if (g.length() >= 2) found.add(g); }
        return found;
    }

}
