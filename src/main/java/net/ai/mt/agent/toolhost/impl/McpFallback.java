/*
 * Registry fallback that sends any unregistered tool name to the host's mcpCall as {"tool": name,
 * "args": {...}}. Because it reports modifiesState, the registry refuses unknown names in PLAN
 * mode before this code runs.
 */
package net.ai.mt.agent.toolhost.impl;

import java.util.Iterator;

import net.ai.mt.agent.toolhost.api.HostTool;
import net.ai.mt.agent.toolhost.api.HostToolContext;
import net.ai.mt.agent.toolhost.api.HostToolResult;

import org.json.JSONObject;

/**
 * MCP 裸名转发（作 registry 兜底用）：
 * 注册表里查不到的工具名，把整个调用当工具参数转发给宿主 mcpCall：
 * {"tool":裸名,"args":{...}}。
 */
public final class McpFallback implements HostTool {

    @Override public String name() { return "__mcp_bare_name__"; }
    @Override public String description() { return "MCP Server Tool 裸名转发"; }
    @Override public boolean modifiesState() { return true; }   // 远程调用视作状态修改

    @Override
    public HostToolResult execute(HostToolContext ctx, JSONObject call) throws Exception {
        // JSON 平铺（不嵌套 args）时把顶层除 tool/desc 外的字段收进 args。
        String name = call.optString("tool", "");
        if (!ctx.hasHost()) return HostToolResult.fail("未知工具「" + name + "」");
        // An existing "args" object is used as is, and the other top-level fields are dropped.
        // Only when "args" is absent are the flat fields gathered; for example,
        // {"tool":"x","q":1,"desc":"d"} becomes args {"q":1}.
        JSONObject nested = call.optJSONObject("args");
        if (nested == null) {
            nested = new JSONObject();
            Iterator<String> keys = call.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if ("tool".equals(k) || "desc".equals(k)) continue;
                nested.put(k, call.opt(k));
            }
        }
        String out;
        try {
            out = ctx.host().mcpCall(new JSONObject().put("tool", name).put("args", nested));
        } catch (Throwable e) {
            // Catching here gives the error an MCP-specific prefix instead of the registry's
            // generic execution-failed text.
            return HostToolResult.fail("MCP 转发失败: " + e.getMessage());
        }
        return HostToolResult.fromHost(out);
    }
}
