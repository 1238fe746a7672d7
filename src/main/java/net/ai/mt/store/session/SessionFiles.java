/*
 * Stores chat sessions as JSON in the chat directory: one index array, plus one file per session
 * whose name is built from the sanitised id. Every method is synchronized on the class, so within
 * the process no two index or session reads or writes overlap. readAll joins the index entries to
 * their session files. All failures are swallowed: reads give an empty array or null, and writes
 * silently do nothing.
 */
package net.ai.mt.store.session;

import android.content.Context;

import java.io.File;

import net.ai.mt.store.base.AtomicJsonWriter;
import net.ai.mt.store.base.DataDirs;
import net.ai.mt.store.base.StoreIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会话文件（chat 目录）：索引 agent_sessions_index.json = [{id,title,updatedAt,pinned,webId}]，
 * 每会话 agent_session_&lt;safeId&gt;.json = {id,title,updatedAt,msgs:[AgentMsg JSON]}。
 */
public final class SessionFiles {
    private static final String INDEX = "agent_sessions_index.json";
    private static final String PREFIX = "agent_session_";
    private SessionFiles() {}

    /** id 清洗成安全文件名（字母数字 - _，其余换成 _）。 */
    private static String safe(String id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < id.length(); i++) {
            char ch = id.charAt(i);
            // Only ASCII letters, digits, '-' and '_' are kept. For example "a/b.c" becomes
            // "a_b_c", so ids that differ only in replaced characters map to the same file.
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_';
            sb.append(ok ? ch : '_');
        }
        return sb.toString();
    }

    private static File sessionFile(Context ctx, String id) { return DataDirs.chatFile(ctx, PREFIX + safe(id) + ".json"); }

    /** 会话索引；从不返回 null。 */
    public static synchronized JSONArray readIndex(Context ctx) {
        try {
            File f = DataDirs.chatFile(ctx, INDEX);
            // Unparsable JSON lands in the catch and yields an empty array, the same result as a
            // missing file.
            if (f.isFile()) return new JSONArray(StoreIO.readText(f));
        } catch (Throwable ignored) {}
        return new JSONArray();
    }

    public static synchronized void writeIndex(Context ctx, JSONArray index) {
        // A null index throws inside the try and is ignored, so nothing is written.
        try { AtomicJsonWriter.writeAtomic(DataDirs.chatFile(ctx, INDEX), index.toString()); } catch (Throwable ignored) {}
    }

    /** 单个会话全文；无则 null。 */
    public static synchronized JSONObject readSession(Context ctx, String id) {
        if (id == null || id.isEmpty()) return null;
        try {
            File f = sessionFile(ctx, id);
            // A file that exists but fails to parse also returns null.
            if (f.isFile()) return new JSONObject(StoreIO.readText(f));
        } catch (Throwable ignored) {}
        return null;
    }

    public static synchronized void writeSession(Context ctx, String id, JSONObject session) {
        if (id == null || id.isEmpty() || session == null) return;
        try { AtomicJsonWriter.writeAtomic(sessionFile(ctx, id), session.toString()); } catch (Throwable ignored) {}
    }

    public static synchronized void deleteSession(Context ctx, String id) {
        if (id == null || id.isEmpty()) return;
        // A missing file is a no-op, and the result of delete is not checked.
        try { File f = sessionFile(ctx, id); if (f.isFile()) f.delete(); } catch (Throwable ignored) {}
    }

    /** 全部会话全文（索引顺序）；从不返回 null。 */
    public static synchronized JSONArray readAll(Context ctx) {
        JSONArray out = new JSONArray();
        JSONArray idx = readIndex(ctx);
        for (int i = 0; i < idx.length(); i++) {
            // Non-object entries are skipped, and so are entries whose session file is missing or
            // unreadable. Such entries simply do not appear in the output.
            JSONObject e = idx.optJSONObject(i);
            if (e == null) continue;
            // An entry without an id gives "", which readSession treats as no session.
            JSONObject s = readSession(ctx, e.optString("id"));
            if (s == null) continue;
            try {
                // 标题/时间以索引为准
                s.put("id", e.optString("id"));
                s.put("title", e.optString("title"));
                s.put("updatedAt", e.optLong("updatedAt"));
                // Guarantees every returned session has a msgs array, so callers can iterate
                // without a null check.
                if (s.optJSONArray("msgs") == null) s.put("msgs", new JSONArray());
            } catch (Throwable ignored) {}
            out.put(s);
        }
        return out;
    }
}
