/*
 * Null-tolerant readers for tool arguments: str returns the default when the JSONObject is null,
 * and empty treats null or whitespace-only text as blank.
 */
package net.ai.mt.agent.toolhost.util;

import org.json.JSONObject;

/** 工具参数取值小助手。 */
public final class Args {
    private Args() {}

    public static String str(JSONObject o, String k, String def) {
        if (o == null) return def;
        String v = o.optString(k, def);
        return v == null ? def : v;
    }

    public static String str(JSONObject o, String k) { return str(o, k, ""); }
    public static boolean empty(String s) { return s == null || s.trim().isEmpty(); }
}
