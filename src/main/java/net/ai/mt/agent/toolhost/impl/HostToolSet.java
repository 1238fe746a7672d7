/*
 * Registers mcp_call, which forwards a call to a named remote MCP tool through the host's mcpCall.
 * It needs a host in the context and, because it counts as modifying state, is refused in PLAN
 * mode.
 */
package net.ai.mt.agent.toolhost.impl;

import net.ai.mt.agent.toolhost.api.HostTool;
import net.ai.mt.agent.toolhost.api.HostToolContext;
import net.ai.mt.agent.toolhost.api.HostToolRegistry;
import net.ai.mt.agent.toolhost.api.HostToolResult;

import org.json.JSONObject;

/**
 * 可直调的**通用**宿主工具子集。
 *
 * 注册表名精确命中（mcp_call 直达），实际调用由宿主 Host 转发。
 */
public final class HostToolSet {

    private HostToolSet() {}

    public static void register(HostToolRegistry r) {
        r.register(new McpCall());
    }

    /** mcp_call：由宿主 Host 实际转发到 MCP Server Tool。 */
    static final class McpCall implements HostTool {
        public String name() { return "mcp_call"; }
        public String description() { return "调用 MCP Server Tool（MCP 服务器远程工具）"; }
        public String params() { return "name(必填,string), args(可选,object), server(可选,string)"; }
        public boolean modifiesState() { return true; }   // 远程调用视作状态修改，PLAN 禁

        public HostToolResult execute(HostToolContext ctx, JSONObject a) throws Exception {
            if (!ctx.hasHost()) return HostToolResult.fail("宿主不支持 mcp_call");
            // 调用里的 tool 是分发名 mcp_call；远程工具名在 name 里，转给宿主时放进 tool。
            return HostToolResult.fromHost(ctx.host().mcpCall(new JSONObject(a.toString()).put("tool", a.optString("name", ""))));
        }
    }
}
