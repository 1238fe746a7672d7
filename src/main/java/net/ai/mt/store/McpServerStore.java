/*
 * Holds the MCP server list as one JSON array file in the aiconfig directory and lets a single
 * listener hear about each save. A read returns a new empty array when the file is missing or
 * unparsable. saveMcpServers writes the whole array and then calls the listener. enabledMcpServers
 * loads the list and filters it.
 */
package net.ai.mt.store;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.ai.mt.store.base.DataDirs;
import net.ai.mt.store.base.StoreIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP 服务配置门面（aiconfig 目录下的 agent_mcp_servers.json，纯数据，不碰 UI）。
 * <p>
 * 整体以 JSONArray 落盘；本类只管读写，不处理鉴权注入。
 */
public final class McpServerStore {
    /** MCP 服务列表落盘后的回调。 */
    public interface McpConfigListener { void onMcpServersChanged(Context ctx); }
    /** 当前注册的回调（可为空）。 */
    private static volatile McpConfigListener MCP_LISTENER;
    /**
     * Only one listener is kept: a later call replaces the earlier one, and null unregisters it.
     * The field is volatile, so a listener set on one thread is seen by saves on another.
     */
    public static void setMcpConfigListener(McpConfigListener l) { MCP_LISTENER = l; }

    private McpServerStore() {}

    /* ============ MCP 服务：aiconfig 目录 agent_mcp_servers.json ============ */

    /** MCP 服务配置文件（aiconfig 目录，经 DataDirs）。 */
    public static File mcpServersFile(Context ctx) { return DataDirs.aiconfigFile(ctx, "agent_mcp_servers.json"); }

    /** 读全部 MCP 服务；文件缺失或损坏时返回空数组。 */
    public static JSONArray loadMcpServers(Context ctx) {
        try {
            File f = mcpServersFile(ctx);
            if (f.isFile()) return new JSONArray(StoreIO.readText(f));
        } catch (Throwable ignored) {}
        return new JSONArray();
    }

    /** 写回 MCP 服务列表（整体落盘），随后通知 listener（见 {@link #setMcpConfigListener}）。 */
    public static void saveMcpServers(Context ctx, JSONArray arr) {
        try { StoreIO.writeText(mcpServersFile(ctx), arr.toString()); } catch (Throwable ignored) {}
        // The write and the callback have separate try blocks, so the listener still runs when the
        // write failed, and an exception thrown by the listener is swallowed.
        try {
            // Copying the field to a local means a concurrent setMcpConfigListener(null) cannot
            // turn the checked value null before the call.
            McpConfigListener l = MCP_LISTENER;
            if (l != null) l.onMcpServersChanged(ctx);
        } catch (Throwable ignored) {}
    }

    /** 启用中的 MCP 服务列表（缺省 enabled 视为 true）。 */
    public static List<JSONObject> enabledMcpServers(Context ctx) {
        JSONArray arr = loadMcpServers(ctx);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            // optJSONObject returns null for strings or numbers in the array, so those entries are
            // skipped instead of failing the whole list.
            JSONObject o = arr.optJSONObject(i);
            if (o != null && o.optBoolean("enabled", true)) out.add(o);
        }
        return out;
    }
}
