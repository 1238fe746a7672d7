/*
 * Registers three read-only tools: the local time, a listing of the tool catalog, and an HTTP
 * fetch. All return modifiesState false, so PLAN mode never blocks them, and none of them needs a
 * host.
 */
package net.ai.mt.agent.toolhost.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.ai.mt.agent.toolhost.HostToolCatalog;
import net.ai.mt.agent.toolhost.api.HostTool;
import net.ai.mt.agent.toolhost.api.HostToolContext;
import net.ai.mt.agent.toolhost.api.HostToolRegistry;
import net.ai.mt.agent.toolhost.api.HostToolResult;
import net.ai.mt.agent.toolhost.util.Args;
import net.ai.mt.agent.toolhost.util.HttpFetch;

import org.json.JSONObject;

/** 其它纯工具宿主工具：get_time / list_tools / fetch_http。 */
public final class MiscHostTools {

    private MiscHostTools() {}

    public static void register(HostToolRegistry r) {
        r.register(new GetTime()).register(new ListTools()).register(new FetchHttp());
    }

    /** fetch_http：发 HTTP 请求获取网页/API 内容。 */
    static final class FetchHttp implements HostTool {
        public String name() { return "fetch_http"; }
        public String description() { return "发起 HTTP 请求获取网页/API 内容"; }
        public String params() { return "url(必填,string), method(可选,string,默认GET), body(可选,string)"; }
        public boolean modifiesState() { return false; }

        public HostToolResult execute(HostToolContext ctx, JSONObject a) {
            // HttpFetch returns the older {flag, output} array. fromArray maps flag "1" to success
            // and treats a null or empty array as a failure with no text.
            String[] r = HttpFetch.fetch(Args.str(a, "url"),
                    Args.str(a, "method", "GET"), Args.str(a, "body"));
            return HostToolResult.fromArray(r);
        }
    }

    /** get_time：当前时间。 */
    static final class GetTime implements HostTool {
        public String name() { return "get_time"; }
        public String description() { return "获取当前日期时间"; }
        public String params() { return ""; }
        public boolean modifiesState() { return false; }

        public HostToolResult execute(HostToolContext ctx, JSONObject a) {
            // The EEEE field adds the full weekday name. Both the text and the time zone follow
            // the device defaults.
            return HostToolResult.ok(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss EEEE",
                    Locale.getDefault()).format(new Date()));
        }
    }

    /** list_tools：列出目录中的全部工具。 */
    static final class ListTools implements HostTool {
        public String name() { return "list_tools"; }
        public String description() { return "列出全部可用宿主工具"; }
        public String params() { return ""; }
        public boolean modifiesState() { return false; }

        public HostToolResult execute(HostToolContext ctx, JSONObject a) {
            StringBuilder sb = new StringBuilder();
            // The list comes from HostToolCatalog, not from any HostToolRegistry, so it is built
            // without reading the tools that dispatch can reach.
            for (HostToolCatalog.Entry t : HostToolCatalog.entries()) {
                sb.append("-").append(t.name).append(": ").append(t.desc).append("\n");
            }
            // trim drops the final newline; with no catalog entries the result is a success with
            // empty text.
            return HostToolResult.ok(sb.toString().trim());
        }
    }
}
