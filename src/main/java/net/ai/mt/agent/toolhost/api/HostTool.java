/*
 * Contract for a host tool: a dispatch name, text for the model, a write flag the registry checks
 * in PLAN mode, and execute.
 */
package net.ai.mt.agent.toolhost.api;

import org.json.JSONObject;

public interface HostTool {
    String name();                       // 工具名
    String description();                // 一句描述
    default String params() { return null; }   // 参数说明；null = 无参数
    boolean modifiesState();             // true = 修改状态（PLAN 模式下禁止）
    HostToolResult execute(HostToolContext ctx, JSONObject call) throws Exception;
}
