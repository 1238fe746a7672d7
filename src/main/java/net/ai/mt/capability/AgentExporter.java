/*
 * Turns stored chat history into a Markdown document and hands it to the system share sheet.
 * exportAndShare calls buildMarkdown, writes the body to a fixed chat file, wraps that file in an
 * MFileProvider share Uri and launches a chooser. buildMarkdown reads every session through
 * SessionFiles and renders one of them. listSessions reads the session index instead and returns
 * lightweight SessionInfo rows, newest first. Every public method catches its own failures and
 * reports them as a returned message, an appended note or a shorter list rather than throwing.
 */
package net.ai.mt.capability;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.ai.mt.store.base.DataDirs;
import net.ai.mt.store.session.SessionFiles;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent 对话 Markdown 导出。
 * 把当前会话连同下钻明细（思考过程 + 工具调用）导出为 export_chat.md，
 * 再经 MFileProvider 调起系统分享面板，用户可存成本地 .md 文档。
 */
public final class AgentExporter {
    private static final String NL = System.lineSeparator();

    private AgentExporter() {}

    /** 导出并弹出分享；返回 null 表示成功，否则返回错误文案 */
    public static String exportAndShare(Context ctx, String sessionId) {
        try {
            // Index 0 is the title, used as the share subject. Index 1 is the Markdown body
            // written to disk.
            String[] parts = buildMarkdown(ctx, sessionId);   // [title, content]
            File f = DataDirs.chatFile(ctx, "export_chat.md");
            // Append is false, so each export overwrites the previous export_chat.md instead of
            // growing it.
            FileOutputStream fos = new FileOutputStream(f, false);
            try { fos.write(parts[1].getBytes(StandardCharsets.UTF_8)); }
            finally { fos.close(); }

            // The receiving app reads the file through this content Uri. The read-grant flag added
            // below is what lets it open a file in app-private storage.
            Uri uri = MFileProvider.shareUri(f);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/markdown");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_SUBJECT, parts[0]);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(i, "导出对话");
            // Needed when ctx is not an Activity context, because starting an activity from an
            // application or service context requires a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(chooser);
            return null;
        } catch (Throwable e) {
            // Any failure, from writing the file to launching the chooser, becomes a message built
            // from the exception text. Null is returned only on success.
            return "导出失败: " + e.getMessage();
        }
    }

    /**
     * 拼装会话的 Markdown 文档，同时返回会话标题。
     * @return [title, markdown]；找不到 sessionId 对应会话时取最近更新的一条
     */
    public static String[] buildMarkdown(Context ctx, String sessionId) {
        StringBuilder sb = new StringBuilder();
        sb.append("# DeepSeek Agent 对话记录").append(NL).append(NL);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        sb.append("> 导出时间：").append(df.format(new java.util.Date())).append(NL).append(NL);

        String title = "对话";
        try {
            JSONArray arr = SessionFiles.readAll(ctx);
            if (arr.length() == 0) return new String[] { title, sb.toString() + "（无会话记录）" };

            JSONObject target = null;
            long bestTs = -1;
            // A session whose id equals sessionId wins at once and stops the scan. Until then the
            // entry with the largest updatedAt is kept. Example: updatedAt 5, 9, 3 with no id
            // match leaves the 9 entry.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (sessionId != null && sessionId.equals(o.optString("id"))) { target = o; break; }
                long ts = o.optLong("updatedAt");
                if (target == null || ts > bestTs) { target = o; bestTs = ts; }
            }
            // A chosen session without a msgs array is reported the same way as having no
            // sessions.
            if (target == null || target.optJSONArray("msgs") == null) {
                return new String[] { title, sb.toString() + "（无会话记录）" };
            }
            title = target.optString("title");
            if (title.isEmpty()) title = "对话";
            sb.append("**会话**：").append(title).append(NL).append(NL).append("---").append(NL).append(NL);

            JSONArray msgs = target.optJSONArray("msgs");
            if (msgs == null) msgs = new JSONArray();
            // round counts user turns only, so headings read 1., 2., 3. per question, and
            // assistant and system messages follow under the latest one.
            int round = 0;
            for (int k = 0; k < msgs.length(); k++) {
                JSONObject m = msgs.optJSONObject(k);
                if (m == null) continue;
                String role = m.optString("role");
                String text = m.optString("text");
                String reasoning = m.optString("reasoning");

                if ("user".equals(role)) {
                    round++;
                    sb.append("## ").append(round).append(". 用户").append(NL).append(NL).append(text).append(NL).append(NL);
                } else if ("assistant".equals(role)) {
                    // Blank reasoning is skipped. Otherwise it goes into a collapsible details
                    // block placed before the assistant heading.
                    if (!reasoning.trim().isEmpty()) {
                        sb.append("<details><summary>思考过程</summary>").append(NL).append(NL)
                          .append(reasoning).append(NL).append(NL)
                          .append("</details>").append(NL).append(NL);
                    }
                    sb.append("### 助手").append(NL).append(NL).append(text).append(NL).append(NL);
                } else if ("system".equals(role)) {
                    JSONArray items = m.optJSONArray("items");
                    // Tool cards list each item name with a status tag. Other system messages are
                    // written as quotes only when their text is not blank.
                    if (m.optBoolean("isToolCard") && items != null) {
                        sb.append("### ").append(m.optString("cardTitle")).append(NL).append(NL);
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject it = items.optJSONObject(j);
                            if (it == null) continue;
                            String st = it.optString("state");
                            // Only success and error get their own tags. Any other or missing
                            // state is shown as still running.
                            String tag = "success".equals(st) ? "[成功]" : "error".equals(st) ? "[失败]" : "[执行中]";
                            sb.append("- `").append(it.optString("name")).append("` ").append(tag).append(NL);
                        }
                        sb.append(NL);
                    } else if (!text.trim().isEmpty()) {
                        sb.append("> ").append(text).append(NL).append(NL);
                    }
                }
            }
        } catch (Throwable e) {
            // Whatever was appended before the error is kept, so a partial document with this note
            // is still returned, along with any title already read.
            sb.append(NL).append("（解析会话失败：").append(e.getMessage()).append("）");
        }
        return new String[] { title, sb.toString() };
    }

    /** 历史会话摘要（标题 + 时间），按更新时间倒序 */
    public static List<SessionInfo> listSessions(Context ctx) {
        List<SessionInfo> out = new ArrayList<>();
        try {
            JSONArray arr = SessionFiles.readIndex(ctx);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String t = o.optString("title");
                out.add(new SessionInfo(o.optString("id"), t.isEmpty() ? "对话" : t, o.optLong("updatedAt")));
            }
        } catch (Throwable ignored) { }
        // Sorts by updatedAt descending, so 100, 300, 200 becomes 300, 200, 100. Rows collected
        // before a read failure are still sorted and returned.
        Collections.sort(out, new Comparator<SessionInfo>() {
            @Override public int compare(SessionInfo a, SessionInfo b) {
                return Long.compare(b.updatedAt, a.updatedAt);
            }
        });
        return out;
    }

    /**
     * Immutable summary row. listSessions has already replaced an empty stored title with the
     * default.
     */
    public static final class SessionInfo {
        public final String id; public final String title; public final long updatedAt;
        public SessionInfo(String id, String title, long updatedAt) {
            this.id = id; this.title = title; this.updatedAt = updatedAt;
        }
    }

    /**
     * Reads the whole file as UTF-8, sizing the buffer from f.length(). It loops because a single
     * read may return fewer bytes, and stops early if the stream ends first.
     */
    private static String readText(File f) throws Exception {
        byte[] buf = new byte[(int) f.length()];
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        try { int off = 0, n; while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n; }
        finally { in.close(); }
        return new String(buf, StandardCharsets.UTF_8);
    }
}
