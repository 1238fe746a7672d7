/*
 * Tracks the current session id in SharedPreferences and keeps session messages and the index in
 * step through SessionFiles. The methods that rewrite the index (save, setPinned, delete) lock on
 * the SessionStore class, so their read-modify-write passes do not interleave across instances.
 * SessionFiles by itself locks only each single read or write.
 */
package net.ai.mt.store.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import net.ai.mt.model.AgentMsg;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会话存取：当前会话 id（prefs agent_sessions.lastId）、消息读写、置顶、删除；
 * 落盘经 {@link SessionFiles}。
 */
public class SessionStore {
    private static final String PREFS = "agent_sessions";
    private final Context ctx;

    public SessionStore(Context ctx) {
        // Keeps the application context when one is available, and otherwise falls back to the
        // context it was given.
        Context a = ctx.getApplicationContext();
        this.ctx = a != null ? a : ctx;
    }

    /** 最近/当前会话 id；未记录时取索引中最新的一条，都没有返回 ""。 */
    public String lastId() {
        // Falls back to the index entry with the largest updatedAt. Because the test is a strict
        // '>', ties keep the earlier entry. An entry missing updatedAt reads as 0, which still
        // beats the starting value of -1.
        String id = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("lastId", "");
        if (id != null && !id.isEmpty()) return id;
        JSONArray idx = SessionFiles.readIndex(ctx);
        long best = -1;
        String out = "";
        for (int i = 0; i < idx.length(); i++) {
            JSONObject o = idx.optJSONObject(i);
            if (o == null || o.optString("id").isEmpty()) continue;
            if (o.optLong("updatedAt") > best) { best = o.optLong("updatedAt"); out = o.optString("id"); }
        }
        return out;
    }

    public void setLastId(String id) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("lastId", id == null ? "" : id).apply();
    }

    /** 新会话 id（时间戳，保证与已有不重复）。 */
    public String newId() {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Example: if the clock reads 1000 and lastNewId is already 1000, then t is 1001 and the
        // id is "s1001". Two calls within the same millisecond therefore still get different ids.
        long t = Math.max(System.currentTimeMillis(), sp.getLong("lastNewId", 0) + 1);
        sp.edit().putLong("lastNewId", t).apply();
        return "s" + t;
    }

    /** 索引条目；无则 null。 */
    public JSONObject entry(String id) {
        JSONArray idx = SessionFiles.readIndex(ctx);
        for (int i = 0; i < idx.length(); i++) {
            JSONObject o = idx.optJSONObject(i);
            // A null id never equals an index id, so it returns null.
            if (o != null && o.optString("id").equals(id)) return o;
        }
        return null;
    }

    public List<AgentMsg> loadMsgs(String id) {
        List<AgentMsg> out = new ArrayList<>();
        JSONObject s = SessionFiles.readSession(ctx, id);
        // A missing session file, or one with no msgs array, gives an empty list. Non-object items
        // in the array are skipped.
        JSONArray a = s == null ? null : s.optJSONArray("msgs");
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m != null) out.add(AgentMsg.fromJson(m));
        }
        return out;
    }

    /** 写会话全文并更新索引（保留 pinned；webId 为 null 时保留原值）。空会话不入索引。 */
    public void save(String id, String title, List<AgentMsg> msgs, String webId) {
        if (id == null || id.isEmpty()) return;
        // Locking on the class covers the whole read, change and write of the index, so two
        // concurrent saves cannot drop each other's entries.
        synchronized (SessionStore.class) {
            long now = System.currentTimeMillis();
            JSONArray idx = SessionFiles.readIndex(ctx);
            JSONObject e = null;
            for (int i = 0; i < idx.length(); i++) {
                JSONObject o = idx.optJSONObject(i);
                if (o != null && o.optString("id").equals(id)) { e = o; break; }
            }
            // A session that is not yet indexed and has no messages writes nothing. An indexed
            // session saved with no messages is rewritten with an empty msgs array.
            if ((msgs == null || msgs.isEmpty()) && e == null) return;
            try {
                JSONArray arr = new JSONArray();
                if (msgs != null) for (AgentMsg m : msgs) if (m != null) arr.put(m.toJson());
                String t = title == null ? "" : title;
                // The session file is written first and the index second, and both get the same
                // timestamp now.
                SessionFiles.writeSession(ctx, id, new JSONObject().put("id", id).put("title", t).put("updatedAt", now).put("msgs", arr));
                // New entries start unpinned and are appended at the end of the index.
                if (e == null) { e = new JSONObject().put("id", id).put("pinned", false); idx.put(e); }
                e.put("title", t).put("updatedAt", now);
                // A null or empty webId leaves any stored webId in place.
                if (webId != null && !webId.isEmpty()) e.put("webId", webId);
                SessionFiles.writeIndex(ctx, idx);
            } catch (Throwable ignored) {}
        }
    }

    public void setPinned(String id, boolean pinned) {
        synchronized (SessionStore.class) {
            // An unknown id leaves the index untouched and writes nothing.
            JSONArray idx = SessionFiles.readIndex(ctx);
            for (int i = 0; i < idx.length(); i++) {
                JSONObject o = idx.optJSONObject(i);
                if (o != null && o.optString("id").equals(id)) {
                    try { o.put("pinned", pinned); } catch (Throwable ignored) {}
                    SessionFiles.writeIndex(ctx, idx);
                    return;
                }
            }
        }
    }

    /** 删除会话文件与索引条目；返回其 webId（无则 ""）。 */
    public String delete(String id) {
        String webId = "";
        synchronized (SessionStore.class) {
            JSONArray idx = SessionFiles.readIndex(ctx);
            JSONArray out = new JSONArray();
            for (int i = 0; i < idx.length(); i++) {
                JSONObject o = idx.optJSONObject(i);
                if (o == null) continue;
                // Every entry with this id is dropped, and webId comes from the last such entry. A
                // missing webId gives "".
                if (o.optString("id").equals(id)) webId = o.optString("webId", "");
                else out.put(o);
            }
            // The index is rewritten even when the id was not in it.
            SessionFiles.writeIndex(ctx, out);
            SessionFiles.deleteSession(ctx, id);
        }
        // This runs outside the lock, after the index has been rewritten. lastId() may return the
        // stored id or the newest remaining entry.
        if (id != null && id.equals(lastId())) setLastId("");
        return webId;
    }
}
