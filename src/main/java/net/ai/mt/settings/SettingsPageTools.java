/*
 * Builds three settings sub-pages into the host activity's content container: the MCP server list
 * (master switch, per-server toggle, test, edit, delete and add), a read-only list of host tools
 * from the catalog, and a tool-call history view with a scope switch and tool-name filter chips.
 * Every handler persists its change through the config save, McpServerStore or ToolHistoryStore,
 * then calls render() so the page is rebuilt from stored state instead of being patched in place.
 * The history scope and filter sit in static fields so they survive those rebuilds. The MCP test
 * does its network call on a background thread and returns to the UI thread before writing the
 * store or touching views.
 */
package net.ai.mt.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.ai.mt.agent.toolhost.HostToolCatalog;
import net.ai.mt.capability.mcp.McpClient;
import net.ai.mt.chat.AgentChatActivity;
import net.ai.mt.core.util.TimeUtil;
import net.ai.mt.store.McpServerStore;
import net.ai.mt.store.ToolHistoryStore;
import net.ai.mt.store.base.DataDirs;
import net.ai.mt.store.session.SessionStore;

import org.json.JSONArray;
import org.json.JSONObject;

/** MCP 服务器 / 宿主工具 / 工具调用历史分页。 */
public class SettingsPageTools {
    /**
     * Supplies the container (contentHost), the row and button factories, theme colors through td,
     * the config, and save() and render(); each page method only appends views to contentHost and
     * relies on render() for every refresh.
     */
    private final SettingsActivity settingsActivity;

    public SettingsPageTools(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    // ---------- 子 sub-mcp ----------
    void subMcp() {
        // Loaded once per render. Every toggle, edit and add closure below writes into this same
        // array before saving it; a test result, which comes back later, reloads the list.
        final JSONArray servers = McpServerStore.loadMcpServers(settingsActivity);
        // The master switch writes cfg.mcpOn and saves the config; the server rows below are built
        // the same way whatever its value.
        settingsActivity.contentHost.addView(settingsActivity.switchRow("MCP 总开关", settingsActivity.cfg.mcpOn, new SettingsActivity.BoolPick() {
            public void pick(boolean v) {
                settingsActivity.cfg.mcpOn = v;
                settingsActivity.save();
                settingsActivity.render();
            }
        }));
        settingsActivity.contentHost.addView(settingsActivity.divider());
        settingsActivity.contentHost.addView(settingsActivity.para("共 " + servers.length() + " 个服务器。"));
        for (int i = 0; i < servers.length(); i++) {
            final int idx = i;
            final JSONObject o = servers.optJSONObject(i);
            // A non-object entry is skipped but keeps its position, so idx stays equal to the
            // entry's index in servers, which the delete handler relies on.
            if (o == null) continue;
            // optString gives "" for a missing key, so a server with no remark falls back to its
            // url as the row label, and one with no status shows as untested.
            final String url = o.optString("url"), remark = o.optString("remark"), st = o.optString("status");
            String label = remark == null || remark.length() == 0 ? url : remark;
            // enabled defaults to true when the key is absent. The toggle writes into the shared o
            // and saves the whole array; any failing put or save is swallowed and the page
            // re-renders anyway.
            settingsActivity.contentHost.addView(settingsActivity.switchRow(label, o.optBoolean("enabled", true), new SettingsActivity.BoolPick() {
                public void pick(boolean v) { try { o.put("enabled", v); McpServerStore.saveMcpServers(settingsActivity, servers); } catch (Throwable e) {} settingsActivity.render(); }
            }));
            // 状态 + 操作按钮行
            LinearLayout ops = new LinearLayout(settingsActivity);
            ops.setOrientation(LinearLayout.HORIZONTAL);
            ops.setGravity(Gravity.CENTER_VERTICAL);
            ops.setPadding(settingsActivity.dp(18), 0, settingsActivity.dp(18), settingsActivity.dp(8));
            TextView stTv = new TextView(settingsActivity);
            stTv.setText("状态：" + (st == null || st.length() == 0 ? "未测试" : st) + " · " + url);
            stTv.setTextSize(11); stTv.setTextColor(settingsActivity.td.onSurfaceVariant);
            // Width 0 with weight 1 lets the status text take the leftover row width, keeping the
            // three actions at the right edge.
            stTv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            ops.addView(stTv);
            TextView test = settingsActivity.smallAction("测试", settingsActivity.td.primary);
            test.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Toast.makeText(settingsActivity, "测试中…", Toast.LENGTH_SHORT).show();
                // 网络后台线程，结果回 UI 线程写库/刷新
                new Thread(new Runnable() {
                    public void run() {
                        final McpClient.Pair<Boolean, String> r = McpClient.mcpTest(url);
                        settingsActivity.runOnUiThread(new Runnable() { public void run() {
                            // The result goes into the list as stored now, to the servers
                            // still at this url, so a server deleted or edited meanwhile stays
                            // so. The puts and the save share one try: if parsing the tool count
                            // throws, the save is skipped.
                            try { JSONArray cur = McpServerStore.loadMcpServers(settingsActivity); for (int k = 0; k < cur.length(); k++) { JSONObject c = cur.optJSONObject(k); if (c == null || !url.equals(c.optString("url"))) continue; c.put("status", r.first ? "ok" : "err"); if (r.first) c.put("tools", Integer.parseInt(r.second)); else c.put("lastErr", r.second); } McpServerStore.saveMcpServers(settingsActivity, cur); } catch (Throwable e) {}
                            // On success r.second is the tool count as text, e.g. "5" gives
                            // "连接成功：5 个宿主工具"; on failure it carries the error text shown after
                            // "失败：".
                            Toast.makeText(settingsActivity, r.first ? "连接成功：" + r.second + " 个宿主工具" : "失败：" + r.second, Toast.LENGTH_LONG).show();
                            settingsActivity.render();
                        } });
                    }
                }).start();
            } });
            ops.addView(test);
            TextView edit = settingsActivity.smallAction("编辑", settingsActivity.td.primary);
            edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                LinearLayout box = new LinearLayout(settingsActivity); box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(settingsActivity.dp(16), settingsActivity.dp(8), settingsActivity.dp(16), settingsActivity.dp(8));
                // The url field is filled from the value captured when this row was built, while
                // remark and token are read from o when the dialog opens.
                final EditText eUrl = settingsActivity.field(false); eUrl.setText(url);
                final EditText eRm = settingsActivity.field(false); eRm.setText(o.optString("remark"));
                final EditText eTk = settingsActivity.field(false); eTk.setText(o.optString("token"));
                box.addView(eUrl); box.addView(eRm); box.addView(eTk);
                new AlertDialog.Builder(settingsActivity).setTitle("编辑 MCP 服务器").setView(box)
                    .setPositiveButton("保存", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                        // An empty url after trimming only shows a toast and returns, so nothing
                        // is saved; the standard dialog button still closes the dialog.
                        String uu = eUrl.getText().toString().trim(); if (uu.isEmpty()) { Toast.makeText(settingsActivity, "地址不能为空", Toast.LENGTH_SHORT).show(); return; }
                        // Remark and token are stored trimmed even when empty, and the whole
                        // servers array from this render is saved.
                        try { o.put("url", uu); o.put("remark", eRm.getText().toString().trim()); o.put("token", eTk.getText().toString().trim()); McpServerStore.saveMcpServers(settingsActivity, servers); } catch (Throwable e) {}
                        Toast.makeText(settingsActivity, "已保存，可点「测试」验证", Toast.LENGTH_SHORT).show();
                        settingsActivity.render();
                    } }).setNegativeButton("取消", null).show();
            } });
            ops.addView(edit);
            TextView del = settingsActivity.smallAction("删除", settingsActivity.td.error);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Deletion copies every entry except position idx into a new array, non-object
                // ones included. For example, with three servers and idx 1, ne holds entries 0 and
                // 2; the re-render then rebuilds all indices.
                JSONArray ne = new JSONArray();
                for (int k = 0; k < servers.length(); k++) if (k != idx) ne.put(servers.opt(k));
                McpServerStore.saveMcpServers(settingsActivity, ne);
                settingsActivity.render();
            } });
            ops.addView(del);
            settingsActivity.contentHost.addView(ops);
            settingsActivity.contentHost.addView(settingsActivity.divider());
        }
        LinearLayout add = new LinearLayout(settingsActivity); add.setOrientation(LinearLayout.HORIZONTAL);
        add.setPadding(settingsActivity.dp(18), settingsActivity.dp(8), settingsActivity.dp(18), settingsActivity.dp(8));
        Button btn = new Button(settingsActivity); btn.setText("添加服务器"); btn.setAllCaps(false);
        // The add dialog receives the same array that this render loaded and the row closures
        // write into.
        btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { settingsActivity.addMcpDialog(servers); } });
        add.addView(btn); settingsActivity.contentHost.addView(add);
    }

    // ---------- 子 sub-tools ----------
    void subTools() {
        settingsActivity.contentHost.addView(settingsActivity.para("Agent 宿主工具默认可用：对话中模型可直接调用（无需开启 MCP 按钮）。"));
        // The heading count and the rows both come from HostToolCatalog.entries(); each entry
        // shows its name and then its desc.
        settingsActivity.contentHost.addView(settingsActivity.subH(HostToolCatalog.entries().size() + " 个 Agent 宿主工具"));
        for (HostToolCatalog.Entry t : HostToolCatalog.entries()) {
            settingsActivity.contentHost.addView(settingsActivity.item(t.name, null, null));
            settingsActivity.contentHost.addView(settingsActivity.para(t.desc));
            settingsActivity.contentHost.addView(settingsActivity.divider());
        }
    }

    // ---------- 子 sub-toolhistory ---------- 工具调用历史（支持查看全部会话 + 按工具过滤 + 点一条在聊天页重跑）
    static boolean _thAll = false;          // 查看范围：当前会话 / 全部会话
    static String _thFilter = null;         // 按工具名过滤（null=全部）

    void subToolHistory() {
        // The session comes from the intent's sessionId extra, else from SessionStore.lastId();
        // both lookups swallow errors, and a null or empty result leaves the current-session view
        // with no rows.
        String sessionId = null; try { sessionId = settingsActivity.getIntent().getStringExtra("sessionId"); } catch (Throwable e) {}
        if (sessionId == null || sessionId.isEmpty()) { try { sessionId = new SessionStore(settingsActivity).lastId(); } catch (Throwable e) {} }
        // 查看范围切换：当前会话 / 全部会话
        settingsActivity.contentHost.addView(settingsActivity.segRow("查看范围", new String[]{"当前会话", "全部会话"}, new String[]{"cur", "all"},
            _thAll ? "all" : "cur", new SettingsActivity.SegPick() { public void pick(String v) { _thAll = "all".equals(v); settingsActivity.render(); } }));
        settingsActivity.contentHost.addView(settingsActivity.divider());
        // 收集记录（带会话标签），当前会话 / 全部会话
        final java.util.List<Object[]> rows = new java.util.ArrayList<Object[]>(); // {item, label}
        // Current-session rows keep the store's order and are not sorted; each gets the label
        // "当前会话".
        if (!_thAll) {
            if (sessionId != null && !sessionId.isEmpty()) {
                final java.util.List<net.ai.mt.store.ToolHistoryStore.ToolHistoryItem> l = new java.util.ArrayList<net.ai.mt.store.ToolHistoryStore.ToolHistoryItem>();
                try { l.addAll(ToolHistoryStore.loadToolHistory(settingsActivity, sessionId)); } catch (Throwable e) {}
                for (net.ai.mt.store.ToolHistoryStore.ToolHistoryItem h : l) rows.add(new Object[]{h, "当前会话"});
            }
        } else {
            try {
                // The all-sessions view scans the chat data directory for files named
                // agent_tool_history_<id>.json, cuts the id between the prefix and the
                // five-character ".json" suffix (agent_tool_history_abc.json gives abc) and loads
                // it through the store. A failing load drops only that file; a failure elsewhere
                // in the scan drops the files not yet read.
                java.io.File dir = DataDirs.chat(settingsActivity);
                File[] fs = dir.listFiles(); if (fs == null) fs = new File[0];
                for (java.io.File f : fs) {
                    final String nm = f.getName();
                    if (!nm.startsWith("agent_tool_history_") || !nm.endsWith(".json")) continue;
                    final String ss = nm.substring("agent_tool_history_".length(), nm.length() - 5);
                    final java.util.List<net.ai.mt.store.ToolHistoryStore.ToolHistoryItem> l = new java.util.ArrayList<net.ai.mt.store.ToolHistoryStore.ToolHistoryItem>();
                    try { l.addAll(ToolHistoryStore.loadToolHistory(settingsActivity, ss)); } catch (Throwable e) {}
                    for (net.ai.mt.store.ToolHistoryStore.ToolHistoryItem h : l) rows.add(new Object[]{h, ss});
                }
            } catch (Throwable e) {}
            // Sorts newest first: the comparator returns 1 when x is older, so larger ts values
            // come first, and equal timestamps keep scan order because Collections.sort is stable.
            java.util.Collections.sort(rows, new java.util.Comparator<Object[]>() {
                @Override public int compare(Object[] x, Object[] y) {
                    long tx = ((ToolHistoryStore.ToolHistoryItem) x[0]).ts, ty = ((ToolHistoryStore.ToolHistoryItem) y[0]).ts;
                    return tx == ty ? 0 : (tx < ty ? 1 : -1);
                }
            });
        }
        // 按工具名统计 → 过滤 chip
        final java.util.LinkedHashMap<String, Integer> counts = new java.util.LinkedHashMap<String, Integer>();
        // LinkedHashMap keeps first-appearance order, so the chips follow the list order; the
        // counts cover all rows whatever filter is active.
        for (Object[] r : rows) { final String n = ((ToolHistoryStore.ToolHistoryItem) r[0]).name; Integer c = counts.get(n); counts.put(n, c == null ? 1 : c + 1); }
        settingsActivity.contentHost.addView(settingsActivity.para((_thAll ? "全部会话" : "当前会话") + "共 " + rows.size() + " 次宿主工具调用" + (counts.isEmpty() ? "" : "，涉及 " + counts.size() + " 种宿主工具")));
        if (!counts.isEmpty()) {
            LinearLayout chips = new LinearLayout(settingsActivity); chips.setOrientation(LinearLayout.HORIZONTAL);
            chips.setPadding(settingsActivity.dp(18), 0, settingsActivity.dp(18), settingsActivity.dp(8));
            // The active chip gets a "● " prefix and the primary color; "全部" clears the filter and
            // each tool chip sets it to that name, e.g. "● read_file(3)" when that tool is
            // selected.
            TextView allChip = settingsActivity.smallAction(_thFilter == null ? "● 全部" : "全部",
                _thFilter == null ? settingsActivity.td.primary : settingsActivity.td.onSurfaceVariant);
            allChip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { _thFilter = null; settingsActivity.render(); } });
            chips.addView(allChip);
            for (final String n : counts.keySet()) {
                TextView chip = settingsActivity.smallAction((n.equals(_thFilter) ? "● " : "") + n + "(" + String.valueOf(counts.get(n)) + ")",
                    n.equals(_thFilter) ? settingsActivity.td.primary : settingsActivity.td.onSurfaceVariant);
                chip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { _thFilter = n; settingsActivity.render(); } });
                chips.addView(chip);
            }
            settingsActivity.contentHost.addView(chips);
            settingsActivity.contentHost.addView(settingsActivity.divider());
        }
        // 清空当前会话记录（仅当前会话视图）
        if (!_thAll && !rows.isEmpty() && sessionId != null) {
            final String sid = sessionId;
            settingsActivity.contentHost.addView(settingsActivity.item("清空当前会话记录", null, new View.OnClickListener() { public void onClick(View v) { try { ToolHistoryStore.clearToolHistory(settingsActivity, sid); } catch (Throwable e) {} settingsActivity.render(); } }));
            settingsActivity.contentHost.addView(settingsActivity.divider());
        }
        // No rows returns early with the empty message; otherwise rows whose name differs from
        // _thFilter are skipped and shown counts only the rows drawn.
        if (rows.isEmpty()) { settingsActivity.contentHost.addView(settingsActivity.para("（暂无宿主工具调用记录）")); return; }
        int shown = 0;
        for (Object[] r : rows) {
            final ToolHistoryStore.ToolHistoryItem h = (ToolHistoryStore.ToolHistoryItem) r[0];
            if (_thFilter != null && !_thFilter.equals(h.name)) continue;
            // In the all-sessions view the label is prefixed with the session id, e.g. "[abc] ✓
            // name"; the subtitle holds cost, formatted time and outcome.
            String label = (_thAll ? "[" + r[1] + "] " : "") + (h.ok ? "✓ " : "✗ ") + h.name;
            settingsActivity.contentHost.addView(settingsActivity.item(label, h.costMs + "ms · " + TimeUtil.fmtTime(h.ts) + " · " + (h.ok ? "成功" : "失败"),
                new View.OnClickListener() { public void onClick(View v) {
                    try {
                        // The tap opens the chat activity with this call's args in the rerun_call
                        // extra; if starting it throws, the exception message is shown in a toast
                        // instead.
                        Intent it = new Intent(settingsActivity, AgentChatActivity.class); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.putExtra("rerun_call", h.args); settingsActivity.startActivity(it);
                        Toast.makeText(settingsActivity, "已在聊天页重跑 " + h.name, Toast.LENGTH_SHORT).show();
                    } catch (Throwable e) { Toast.makeText(settingsActivity, "重跑失败：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
                } }));
            settingsActivity.contentHost.addView(settingsActivity.divider());
            shown++;
        }
        // Reached with shown at 0 only when rows exist but none match the active filter.
        if (shown == 0) settingsActivity.contentHost.addView(settingsActivity.para("（该宿主工具无记录）"));
    }

}
