/*
 * Exposes the MCP tool listing from McpToolsBlock.build as an injection block with
 * ONCE_IN_STANDARD scope.
 */
package net.ai.mt.agent.inject.text;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;
import net.ai.mt.agent.inject.McpToolsBlock;

/**
 * MCP 工具清单注入：直接委托给 {@link McpToolsBlock#build}；构建出错时不注入。
 */
public final class McpToolsInjectBlock implements InjectBlock {

    @Override
    public String id() {
        return "mcp_tools";
    }

    @Override
    public InjectScope scope() {
        return InjectScope.ONCE_IN_STANDARD;
    }

    @Override
    public String render(InjectContext env) {
        // Catching Throwable, Errors included, turns any failure in build into a null result, so
        // nothing build throws propagates out of render.
        try {
            return McpToolsBlock.build(env.ctx);
        } catch (Throwable t) {
            return null;
        }
    }
}
