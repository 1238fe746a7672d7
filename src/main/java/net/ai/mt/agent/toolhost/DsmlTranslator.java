package net.ai.mt.agent.toolhost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * DSML 工具调用兜底转译：把 &lt;｜DSML｜invoke name=".."&gt;&lt;｜DSML｜parameter name=".." string="true|false"&gt;..
 * 标记转成 HostToolCallParser 可读的 {"tool":..,"desc":..,"args":{..}} JSON 行（每个 invoke 一行）。
 */
public final class DsmlTranslator {
    private DsmlTranslator() {}

    private static final String BAR = "\\s*[｜|]\\s*DSML\\s*[｜|]\\s*";
    private static final Pattern HAS = Pattern.compile("<" + BAR + "(invoke|function_calls|tool_calls)\\b");
    private static final Pattern INVOKE = Pattern.compile(
            "<" + BAR + "invoke\\s+name\\s*=\\s*\"([^\"]*)\"\\s*>(.*?)(?:</" + BAR + "invoke\\s*>|(?=<" + BAR + "invoke\\b)|\\z)",
            Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile(
            "<" + BAR + "parameter\\s+name\\s*=\\s*\"([^\"]*)\"((?:\\s+\\w+\\s*=\\s*\"[^\"]*\")*)\\s*>(.*?)</" + BAR + "parameter\\s*>",
            Pattern.DOTALL);
    private static final Pattern STRING_ATTR = Pattern.compile("string\\s*=\\s*\"([^\"]*)\"");

    /** 文本中是否有 DSML 调用/包裹标签。 */
    public static boolean hasDsml(String text) {
        return text != null && HAS.matcher(text).find();
    }

    /** 转译全部 invoke；无可解析内容返回 ""，不抛出。 */
    public static String translate(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        try {
            Matcher im = INVOKE.matcher(text);
            while (im.find()) {
                String name = im.group(1).trim();
                if (name.isEmpty()) continue;
                JSONObject args = new JSONObject();
                String desc = "";
                Matcher pm = PARAM.matcher(im.group(2));
                while (pm.find()) {
                    String key = pm.group(1).trim();
                    if (key.isEmpty()) continue;
                    String raw = trimNl(pm.group(3));
                    Matcher sm = STRING_ATTR.matcher(pm.group(2) == null ? "" : pm.group(2));
                    boolean isStr = !sm.find() || !"false".equalsIgnoreCase(sm.group(1).trim());
                    Object val = isStr ? raw : value(raw);
                    if ("desc".equals(key)) { desc = String.valueOf(val); continue; }
                    args.put(key, val);
                }
                JSONObject call = new JSONObject();
                call.put("tool", name);
                call.put("desc", desc);
                call.put("args", args);
                out.append(call.toString()).append('\n');
            }
        } catch (Throwable ignored) {}
        return out.toString().trim();
    }

    /** string="false"：按 JSON 值解析（数字/布尔/null/对象/数组），失败按原文。 */
    private static Object value(String raw) {
        String s = raw.trim();
        if (s.isEmpty()) return "";
        try {
            JSONTokener t = new JSONTokener(s);
            Object v = t.nextValue();
            if (t.more()) return raw;
            return v;
        } catch (Throwable e) {
            return raw;
        }
    }

    /** 去掉首尾各一个换行（保留内部换行）。 */
    private static String trimNl(String s) {
        if (s == null) return "";
        if (s.startsWith("\r\n")) s = s.substring(2); else if (s.startsWith("\n")) s = s.substring(1);
        if (s.endsWith("\r\n")) s = s.substring(0, s.length() - 2); else if (s.endsWith("\n")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
