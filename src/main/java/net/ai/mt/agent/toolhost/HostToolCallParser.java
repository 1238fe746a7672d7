/*
 * Finds tool calls in free model text and turns each into one flat JSONObject. parse removes
 * fenced blocks, appends a DsmlTranslator translation when hasDsml finds any, then walks the text
 * with extractBalancedJson to cut out brace-balanced objects. Only objects with a non-empty "tool"
 * and an object "args" are kept. addNorm flattens each kept object through normalize and drops
 * exact repeats. Unbalanced or unparsable fragments are skipped, so one bad object does not stop
 * the scan.
 */
package net.ai.mt.agent.toolhost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 宿主工具调用 JSON 解析：跳过 ``` 代码块、支持多对象、单对象、DSML 降级翻译。
 * 返回 JSONObject 形如 {"tool": "name", "desc": "...", ...args 字段平铺}。
 */
public final class HostToolCallParser {

    private HostToolCallParser() {
    }

    /**
     * Gives "" for a missing key, so callers can test isEmpty() without a null check.
     */
    private static String optStr(JSONObject o, String key) {
        String v = o.optString(key, "");
        return v != null ? v : "";
    }

    /** target 缺失但 alternatives 有值时补别名（取第一个存在的） */
    private static void alias(JSONObject args, String target, String... alternatives) {
        // A target that already exists wins. Only the first alternative present is copied, and it
        // stays in args as well; e.g. {"cmd":"ls","shell":"sh"} gains "command":"ls".
        if (args.has(target)) return;
        for (String alt : alternatives) {
            if (args.has(alt)) {
                try { args.put(target, args.opt(alt)); } catch (Throwable ignored) {}
                break;
            }
        }
    }

    /** 标准化：把 args 字段与 tool/desc 合并为平铺的 {"tool":...,"desc":...,...} */
    private static JSONObject normalize(JSONObject obj) {
        String name = optStr(obj, "tool");
        // A null result makes addNorm drop the object.
        if (name.isEmpty()) return null;
        JSONObject args = obj.optJSONObject("args");
        if (args == null) args = new JSONObject();
        // 顶层直接写 flat 字段（如 {"tool":"terminal","command":"..."}），自动收进 args
        if (args.length() == 0) {
            java.util.Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (k.equals("name") || k.equals("tool") || k.equals("arguments") || k.equals("args")
                        || k.equals("parameters") || k.equals("call") || k.equals("id") || k.equals("desc")) continue;
                try { args.put(k, obj.opt(k)); } catch (Throwable ignored) {}
            }
        }
        // 别名映射兜底：容错模型把字段名写错（如 {"cmd":...} vs {"command":...}）
        alias(args, "command", "cmd", "shell", "script");
        // "text" is also an alternative for "tex" below, so {"text":"x"} yields both content and
        // tex set to "x".
        alias(args, "content", "text", "data", "body");
        alias(args, "path", "file", "filepath", "file_path", "filename");
        alias(args, "tex", "text", "pixel", "art");
        alias(args, "prompt", "query", "question", "input");
        alias(args, "url", "link", "endpoint");
        alias(args, "name", "skill", "tool_name");
        // tool and desc are written first and args keys after them, so an args key with either
        // name replaces that value. A failure partway leaves a partial row.
        JSONObject row = new JSONObject();
        try {
            row.put("tool", name);
            row.put("desc", obj.optString("desc", ""));
            java.util.Iterator<String> ak = args.keys();
            while (ak.hasNext()) {
                String k = ak.next();
                row.put(k, args.opt(k));
            }
        } catch (Throwable ignored) {}
        return row;
    }

    /** 需有非空 tool 字段且 args 为对象才认为是工具调用 */
    private static boolean looksLikeToolCall(JSONObject obj) {
        String name = optStr(obj, "tool");
        if (name.isEmpty()) return false;
        JSONObject args = obj.optJSONObject("args");
        // An args that is absent or not an object fails the check, even when flat fields are
        // present.
        return args != null;
    }

    /** 去掉 ``` 代码块：围栏行与围栏内的内容都替换为空行，只保留围栏外的文本 */
    private static String stripFences(String text) {
        // Each fence line toggles inFence and emits one empty line. Lines inside a fence emit
        // nothing, and an unclosed fence drops the rest of the text. For example
        // "a\n```\n{x}\n```\nb" becomes "a\n\n\nb\n".
        StringBuilder out = new StringBuilder(text.length());
        boolean inFence = false;
        int len = text.length();
        int i = 0;
        while (i < len) {
            int nl = text.indexOf('\n', i);
            int end = nl < 0 ? len : nl;
            String line = text.substring(i, end);
            String trimmed = line.trim();
            if (trimmed.startsWith("```")) {
                inFence = !inFence;
                out.append('\n');
            } else if (!inFence) {
                out.append(line).append('\n');
            }
            // Steps past the newline. On the last line i becomes len, which ends the loop, so a
            // trailing newline adds no extra empty line.
            i = end < len ? end + 1 : end;
        }
        return out.toString();
    }

    public static List<JSONObject> parse(String text) {
        List<JSONObject> out = new ArrayList<>();
        if (text == null) return out;
        Set<String> seen = new HashSet<>();
        // JSON written inside ``` blocks is therefore never seen as a tool call.
        String source = stripFences(text);
        // DSML 工具调用降级翻译，翻译结果追加到文本末尾参与扫描
        if (DsmlTranslator.hasDsml(source)) {
            String dsmlJson = DsmlTranslator.translate(source);
            if (dsmlJson != null && !dsmlJson.isEmpty()) {
                // The translation is appended, so calls derived from DSML come after any plain
                // JSON calls in the result.
                source = source + "\n" + dsmlJson;
            }
        }
        // 逐个扫描顶层 JSON 对象（跳过嵌套 args 内的子对象），容忍畸形 JSON 局部失败
        int from = 0;
        while (from < source.length()) {
            int start = source.indexOf('{', from);
            if (start < 0) break;
            // The substring starts at '{', so extractBalancedJson measures from index 0 and
            // raw.length() is the span to skip.
            String raw = extractBalancedJson(source.substring(start));
            if (raw == null) {
                // 不平衡 → 尝试从下一个 '{' 继续扫
                from = start + 1;
                continue;
            }
            // Skips the whole block, so objects nested inside a matched one are not scanned again.
            from = start + raw.length();
            JSONObject obj;
            // from has already advanced, so a malformed block is skipped and not retried.
            try { obj = new JSONObject(raw); } catch (Throwable t) { continue; }
            if (!looksLikeToolCall(obj)) continue;
            addNorm(out, seen, obj);
        }
        return out;
    }

    private static void addNorm(List<JSONObject> out, Set<String> seen, JSONObject obj) {
        JSONObject row = normalize(obj);
        if (row == null) return;
        String name = row.optString("tool", "");
        if (!name.isEmpty()) {
            // The key includes the full serialized row, so the same tool with different arguments
            // is kept twice, while an identical repeat is dropped.
            String key = name + "|" + row.toString();
            if (seen.add(key)) out.add(row);
        }
    }

    /** 提取首个花括号平衡的 JSON 块（忽略字符串内的括号与转义字符） */
    public static String extractBalancedJson(String raw) {
        if (raw == null) return null;
        int start = raw.indexOf('{');
        if (start < 0) return null;
        int depth = 0;
        boolean inStr = false;
        boolean esc = false;
        for (int i = start; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (inStr) {
                if (esc) {
                    esc = false;
                } else if (ch == '\\') {
                    esc = true;
                } else if (ch == '"') {
                    inStr = false;
                }
            } else if (ch == '"') {
                inStr = true;
            } else if (ch == '{') {
                depth++;
            } else if (ch == '}' && --depth == 0) {
                return raw.substring(start, i + 1);
            }
        }
        return null;
    }

    /**
     * Non-string values come back as their text form, e.g. 5 gives "5". A missing key gives "".
     */
    public static String optAsString(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null ? "" : String.valueOf(v);
    }
}
