/*
 * Gives one caller its own registry and context. The constructors build a fresh registry with
 * HostToolCatalog.build() and wrap the Android context, Host callbacks, chat mode and optional
 * session id into a HostToolContext. execute and run dispatch through that registry in the same
 * way; execute only flattens the result with toArray.
 */
package net.ai.mt.agent.toolhost;

import android.content.Context;

import net.ai.mt.agent.toolhost.api.HostToolContext;
import net.ai.mt.agent.toolhost.api.HostToolRegistry;
import net.ai.mt.agent.toolhost.api.HostToolResult;

import org.json.JSONObject;

/**
 * 宿主工具直接执行器（薄门面）。
 *
 * <p>{@link #execute(JSONObject)} 返回 {@code [ok("1" 表示成功), output]}；
 * 内部委托 {@link HostToolCatalog} 构建的注册表分发。</p>
 */
public final class HostToolExecutor {

    /** 宿主回调：图像工具与 MCP 调用 */
    public interface Host {
        String imageTool(String tool, JSONObject p);
        String mcpCall(JSONObject p);
    }

    private final HostToolRegistry registry;
    private final HostToolContext ctx;

    public HostToolExecutor(Context ctx, Host host, String chatMode) {
        // The session id is null here.
        this(ctx, host, chatMode, null);
    }

    public HostToolExecutor(Context ctx, Host host, String chatMode, final String sessionId) {
        this.ctx = new HostToolContext(
                ctx
                , host
                , chatMode
                , sessionId
        );
        // Each executor gets its own registry, separate from HostToolCatalog.registry().
        this.registry = HostToolCatalog.build();
    }

    /** 返回 [ok("1" 表示成功), output]。 */
    public String[] execute(JSONObject call) {
        return registry.dispatch(ctx, call).toArray();
    }

    /** 结构化结果入口。 */
    public HostToolResult run(JSONObject call) {
        return registry.dispatch(ctx, call);
    }
}
