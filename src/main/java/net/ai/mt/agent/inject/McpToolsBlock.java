/*
 * Builds the MCP tool section of the system prompt and caches it with its build time for one
 * minute. build returns the cached text while it is fresh. When it is stale, build starts at most
 * one background rebuild, tracked by prewarming under CACHE_LOCK, and waits up to five seconds for
 * it. rebuild queries the enabled servers one after another and stores the block unless invalidate
 * has changed gen in the meantime. A listener registered when this class is initialised
 * invalidates the cache and prewarms it whenever the server list changes.
 */
package net.ai.mt.agent.inject;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ai.mt.capability.mcp.McpClient;
import net.ai.mt.store.AgentStore;
import net.ai.mt.store.McpServerStore;

import org.json.JSONArray;
import org.json.JSONObject;

// 从 McpServerStore 读已启用的 MCP 服务器，经 tools/list 列出工具，拼成系统提示里的工具说明块并缓存。
public final class McpToolsBlock {
    private McpToolsBlock() {}

    // cache = (生成时间 ms, 工具块)，超过 TTL_MS 视为过期
    private static volatile McpClient.Pair<Long, String> cache = null;
    /**
     * Guards changes to prewarming and is the monitor build waits on. The worker thread calls
     * notifyAll on it when it finishes.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * True while a rebuild thread runs. It is set under the lock before the thread starts and
     * cleared in a finally block, so a rebuild that throws still releases waiters.
     */
    private static volatile boolean prewarming = false;
    // 每次 invalidate 加一；重建期间服务器列表变了，这次重建的结果就不存（下次 build 按新列表重建）
    private static volatile int gen = 0;
    /**
     * A block counts as fresh for 60000 ms after it is built. build blocks its caller for at most
     * 5000 ms.
     */
    private static final long TTL_MS = 60000L;
    private static final long WAIT_MS = 5000L;

    static {
        // 注册 MCP 服务器变更监听：失效缓存并后台预热
        McpServerStore.setMcpConfigListener(new McpServerStore.McpConfigListener() {
            // Invalidating first makes any rebuild already running discard its result. If that
            // rebuild is still marked as running, the prewarm is skipped and the next build
            // rebuilds.
            @Override public void onMcpServersChanged(Context ctx) {
                McpToolsBlock.invalidate();
                try { McpToolsBlock.prewarmAsync(ctx); } catch (Throwable ignore) {}
            }
        });
    }

    // 未开 mcp 或无启用服务器时返回 null；缓存新鲜则直接返回缓存块。
    // 缓存过期时起后台线程重建，并最多等待 WAIT_MS；块为空时返回 null。
    public static String build(Context ctx) {
        // Both checks run on every call, before the cache is read, so disabling MCP or all servers
        // takes effect even while a block is cached.
        if (!AgentStore.loadCfg(ctx).mcpOn) return null;
        if (McpServerStore.enabledMcpServers(ctx).isEmpty()) return null;

        McpClient.Pair<Long, String> c = cache;
        // The volatile cache is read first without the lock and checked again under CACHE_LOCK,
        // because another thread may have refreshed it in between.
        boolean fresh = c != null && (System.currentTimeMillis() - c.first) < TTL_MS;
        if (!fresh) {
            synchronized (CACHE_LOCK) {
                c = cache;
                fresh = c != null && (System.currentTimeMillis() - c.first) < TTL_MS;
                // When a rebuild is already running, this caller neither starts one nor waits. It
                // returns whatever stale or null cache exists.
                if (!fresh && !prewarming) {
                    prewarming = true;
                    final Context appCtx = ctx == null ? null : ctx.getApplicationContext();
                    new Thread(new Runnable() {
                        @Override public void run() {
                            try { rebuild(appCtx); }
                            catch (Throwable e) {}
                            finally {
                                synchronized (CACHE_LOCK) { prewarming = false; CACHE_LOCK.notifyAll(); }
                            }
                        }
                    }).start();
                    long deadline = System.currentTimeMillis() + WAIT_MS;
                    // wait releases the lock so the worker's finally block can take it. The loop
                    // ends at the deadline or on interrupt. If tools/list takes 8 s, the caller
                    // returns after about 5 s with the old value, and the worker stores its block
                    // later.
                    while (prewarming) {
                        long w = deadline - System.currentTimeMillis();
                        if (w <= 0) break;
                        try { CACHE_LOCK.wait(w); } catch (InterruptedException e) { break; }
                    }
                }
            }
            c = cache;
        }
        String blk = c == null ? null : c.second;
        // An empty block also yields null. It is cached like any other, so the servers are not
        // queried again until it expires.
        return (blk == null || blk.isEmpty()) ? null : blk;
    }

    // 后台预热：异步重建缓存。已在预热则跳过（防并发重复重建）。
    public static void prewarmAsync(final Context ctx) {
        // Checking and setting the flag under the lock lets concurrent callers start at most one
        // rebuild.
        synchronized (CACHE_LOCK) {
            if (prewarming) return;
            prewarming = true;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                try { rebuild(ctx.getApplicationContext()); }
                catch (Throwable e) {}
                finally {
                    synchronized (CACHE_LOCK) { prewarming = false; CACHE_LOCK.notifyAll(); }
                }
            }
        }).start();
    }

    // 失效缓存，下次 build() 重建
    public static void invalidate() { gen++; cache = null; }

    // 重建：逐服务器串行 tools/list，聚合为工具说明块；同名工具跨服务器时用 name@server 区分，重复名只列一次。
    private static void rebuild(Context ctx) {
        // gen is read before any network call, and both cache writes below compare against it.
        final int g = gen;
        List<JSONObject> servers = McpServerStore.enabledMcpServers(ctx);
        List<String[]> all = new ArrayList<>();
        for (JSONObject sv: servers) {
            final String url = sv.optString("url"), remark = sv.optString("remark");
            final String host = McpClient.shortHostPublic(remark.isEmpty() ? url : remark);   // 与宿主按 server 找服务器时同一个函数
            // The calls are sequential, so the total time is the sum of every server's reply. A
            // failed call or unparsable JSON skips only that server.
            McpClient.Pair<Boolean, String> r = McpClient.mcpCall(url, "tools/list", new JSONObject());
            if (!r.first) continue;
            try {
                JSONObject rr = new JSONObject(r.second);
                JSONArray tools = rr.optJSONArray("tools"); if (tools == null) continue;
                for (int i = 0; i < tools.length(); i++) {
                    JSONObject t = tools.optJSONObject(i); if (t == null) continue;
                    String n = t.optString("name"); if (n.trim().isEmpty()) continue;
                    JSONObject sch = t.optJSONObject("inputSchema");
                    // Each entry holds the host, the tool name, the description cut to 160
                    // characters, and the input schema as JSON, or {} when there is none.
                    all.add(new String[]{host, n, take(t.optString("description"), 160), sch != null ? sch.toString() : "{}"});
                }
            } catch (Throwable e) {}
        }
        // An empty string is cached rather than null, so the case of no tools is also served from
        // the cache for TTL_MS.
        if (all.isEmpty()) { if (g == gen) cache = new McpClient.Pair<>(System.currentTimeMillis(), ""); return; }

        Map<String, Integer> cnt = new HashMap<>();
        // Counts how many entries share each name. If two hosts a and b both offer search, they
        // are listed as search@a and search@b, while a name that appears once keeps its bare form.
        for (String[] t: all) cnt.put(t[1], (cnt.get(t[1]) == null ? 0 : cnt.get(t[1])) + 1);
        StringBuilder sb = new StringBuilder();
        Set<String> seen = new HashSet<>();
        int listed = 0;
        StringBuilder toolSections = new StringBuilder();
        for (String[] t: all) {
            String base = t[1], srv = t[0];
            String nm = (cnt.get(base) != null && cnt.get(base) > 1) ? (base + "@" + srv) : base; // dedup 名
            // seen drops exact repeats, such as the same name twice from one server. listed counts
            // only the sections actually emitted.
            if (!seen.add(nm)) continue;
            listed++;
            // The call example always uses the bare name plus a server field, even when the
            // heading shows name@server.
            toolSections.append("### MCP Server Tool: ").append(nm).append("\n")
               .append("tool: ").append(base).append("\n")
               .append("server: ").append(srv).append("\n")
               .append("Description: ").append(t[2].isEmpty() ? base : t[2]).append("\n")
               .append("Call format (output ONLY a JSON object, no tag, no code fence):\n")
               .append("{\"tool\":\"").append(base).append("\",\"server\":\"").append(srv).append("\",\"args\":{}}\n")
               .append("Parameters JSON Schema: ").append(t[3]).append("\n\n");
        }
        // The header is assembled after the sections so that it can state the final listed count.
        sb.append("## MCP Server Tool\n")
          .append("用途：通过 MCP 连接的远程真实工具（MCP Server Tool），必须遵守与内置宿主工具相同的调用准则。\n")
          .append("你有 ").append(listed).append(" 个通过 MCP 连接的真实 MCP Server Tool。规则：\n")
          .append("1. 任务需要 MCP Server Tool 时必须调用真实 MCP Server Tool，绝不编造或假设结果。\n")
          .append("2. 调用格式：单个 JSON 对象，形如 {\"tool\":\"MCP Server Tool 名\",\"server\":\"服务器\",\"args\":{...}}；首字符必须是 {，不要用尖括号标签，不要放进代码块或思考内容。\n")
          .append("3. tool 填纯 MCP Server Tool 名；要指定服务器就填 server（值为下面的 server 字段，即 shortHost）。也可用 tool@host 形式，宿主会自己拆。\n")
          .append("4. 收到 MCP Server Tool 结果后，基于真实结果继续完成回答。\n")
          .append("5. 只使用下面列出的 MCP Server Tool，不要发明工具名。\n")
          .append("6. MCP Server Tool 失败时如实说明失败原因，不要假装成功。\n\n");
        sb.append(toolSections);

        // The result is discarded if invalidate ran while this rebuild was in progress.
        if (g == gen) cache = new McpClient.Pair<>(System.currentTimeMillis(), sb.toString());
    }
    /**
     * Cuts s to at most n characters; null becomes an empty string.
     */
    private static String take(String s, int n) { if (s == null) return ""; return s.length() <= n ? s : s.substring(0, n); }
}
