/*
 * Maps tool names to HostTool instances and dispatches a JSON call whose "tool" field picks the
 * target, with an optional fallback for unknown names. The LinkedHashMap keeps registration order,
 * so all() lists tools in the order they were registered. dispatch turns every outcome into a
 * HostToolResult, including exceptions thrown by tools, so callers never need to catch.
 */
package net.ai.mt.agent.toolhost.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 宿主工具注册表：按 name 注册 {@link HostTool}；支持精确命中 + 兜底 fallback。 */
public final class HostToolRegistry {

    private final Map<String, HostTool> tools = new LinkedHashMap<>();
    private HostTool fallback;   // 精确名不存在时的兜底

    public HostToolRegistry register(HostTool t) {
        // Null tools and null names are silently ignored. A repeated name replaces the earlier
        // tool but keeps that tool's original position in the order.
        if (t != null && t.name() != null) tools.put(t.name(), t);
        return this;
    }

    /** 兜底：精确名查不到时用它执行。 */
    public HostToolRegistry fallback(HostTool t) { this.fallback = t; return this; }

    public HostTool find(String name) {
        return name == null ? null : tools.get(name);
    }

    public int size() { return tools.size(); }

    public List<HostTool> all() {
        return new ArrayList<>(tools.values());
    }

    /**
     * 按 name 分发并执行；处理 PLAN 模式写操作守卫。
     * name 查不到：有兜底则执行兜底，否则「未知工具」。
     */
    public HostToolResult dispatch(HostToolContext ctx, JSONObject call) {
        if (call == null) return HostToolResult.fail("空宿主工具调用");
        String name = call.optString("tool", "");
        if (name.isEmpty()) return HostToolResult.fail("未知宿主工具「」");
        HostTool t = tools.get(name);
        // PLAN 模式写操作守卫：查到的（精确）走 modifiesState；查不到的按兜底的 modifiesState
        HostTool target = t != null ? t : fallback;
        // The guard runs before the found/not-found split, so a fallback whose modifiesState is
        // true is refused in PLAN mode just like a registered writer.
        if (target != null && ctx.isPlanMode() && target.modifiesState()) {
            return HostToolResult.fail("PLAN 模式禁止执行修改类宿主工具「" + name
                    + "」。请先用 plan_mode 产出完整计划，等用户批准（批准后自动切回 AUTO）再执行。");
        }
        if (t == null) {
            if (fallback != null) {
                try { return fallback.execute(ctx, call); }
                catch (Throwable e) { return HostToolResult.fail("宿主工具「" + name + "」执行失败: " + msg(e)); }
            }
            return HostToolResult.fail("未知宿主工具「" + name + "」");
        }
        try { return t.execute(ctx, call); }
        catch (Throwable e) { return HostToolResult.fail(msg(e)); }
    }

    /**
     * Uses the message when there is one, otherwise the throwable's toString, so the failure text
     * is never the word null.
     */
    private static String msg(Throwable e) {
        String m = e.getMessage();
        return m != null ? m : String.valueOf(e);
    }
}
