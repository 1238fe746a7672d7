/*
 * Bundles per-call state for a host tool: the application context, an optional host, the shared
 * terminal, workspace paths, and the session's chat mode and id. The registry reads isPlanMode
 * before running any tool, so the mode given at construction decides which tools may run for that
 * call.
 */
package net.ai.mt.agent.toolhost.api;

import android.content.Context;

import net.ai.mt.agent.terminal.TerminalCore;
import net.ai.mt.agent.toolhost.HostToolExecutor;
import net.ai.mt.agent.toolhost.util.WorkspacePaths;

/** 宿主工具的运行时上下文：在这里拿 Context / Host / Terminal / 工作区路径。
 *  承载会话级状态：chatMode（PLAN/AUTO）供写操作守卫。 */
public final class HostToolContext {

    private final Context appCtx;
    private final HostToolExecutor.Host host;
    private final TerminalCore terminal;
    private final String chatMode;          // "AUTO" | "PLAN"（当前会话模式）
    private final String sessionId;         // 当前会话id；空串=无
    private final WorkspacePaths paths;

    public HostToolContext(Context ctx, HostToolExecutor.Host host, String chatMode) {
        this(ctx, host, chatMode, null);
    }

    public HostToolContext(Context ctx, HostToolExecutor.Host host, String chatMode, String sessionId) {
        // Keeps the application context rather than the one passed in; ctx must not be null, or
        // this line throws.
        this.appCtx = ctx.getApplicationContext();
        this.host = host;
        this.terminal = TerminalCore.get(appCtx);
        // A null mode becomes AUTO, so a missing mode never triggers the PLAN write guard.
        this.chatMode = chatMode != null ? chatMode : "AUTO";
        this.sessionId = sessionId != null ? sessionId : "";
        this.paths = new WorkspacePaths(appCtx);
    }

    public Context ctx() { return appCtx; }
    /** 当前会话id（空串=无） */
    public String sessionId() { return sessionId; }
    public HostToolExecutor.Host host() { return host; }
    public boolean hasHost() { return host != null; }
    public TerminalCore terminal() { return terminal; }
    public String chatMode() { return chatMode; }
    /**
     * The match ignores case, so "plan" or "Plan" also counts as PLAN.
     */
    public boolean isPlanMode() { return "PLAN".equalsIgnoreCase(chatMode); }
    public WorkspacePaths paths() { return paths; }
}
