/*
 * Stores long-term memory items with an on/off switch in the aiconfig directory as {on, items,
 * ts}. loadMemory falls back to an empty, enabled Memory on any problem. memorySave loads the
 * memory, puts the new entry first, trims the list and rewrites the whole file through saveMemory.
 * The ts value is written but never read back here.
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
 * 长期记忆（跨会话）门面（纯数据，不碰 UI）。
 */
public final class MemoryStore {
    private MemoryStore() {}

    /** 长期记忆文件：{on,items[],ts}，放 aiconfig 目录（经 DataDirs）。 */
    public static File memoryFile(Context ctx) { return DataDirs.aiconfigFile(ctx, "agent_memory.json"); }

    public static final class Memory {
        public boolean on = true;
        public List<String> items = new ArrayList<>();
    }

    public static Memory loadMemory(Context ctx) {
        try {
            File f = memoryFile(ctx);
            if (f.isFile()) {
                JSONObject o = new JSONObject(StoreIO.readText(f));
                Memory m = new Memory();
                // A file without the on key keeps memory enabled, which matches the Memory
                // default.
                m.on = o.optBoolean("on", true);
                JSONArray arr = o.optJSONArray("items");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    String s = arr.optString(i);
                    // Blank items are skipped on load, so they vanish from the file at the next
                    // save.
                    if (s != null && !s.trim().isEmpty()) m.items.add(s);
                }
                return m;
            }
        } catch (Throwable ignored) {}
        return new Memory();
    }

    /** 返回是否写入成功。 */
    public static boolean saveMemory(Context ctx, Memory m) {
        try {
            JSONArray arr = new JSONArray();
            for (String s : m.items) arr.put(s);
            StoreIO.writeText(memoryFile(ctx), new JSONObject()
                    .put("on", m.on).put("items", arr).put("ts", System.currentTimeMillis()).toString());
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /** 长期记忆沉淀：开关开时置顶存入、封顶 20 条、单条 200 字；返回是否入库。 */
    public static boolean memorySave(Context ctx, String content, String name) {
        String c = content == null ? "" : content.trim();
        if (c.isEmpty()) return false;
        Memory m = loadMemory(ctx);
        // When memory is switched off nothing is written, and the caller gets false, the same as
        // for empty content.
        if (!m.on) return false;
        // A non-blank name is wrapped in 【】 brackets as given, without trimming; for example name
        // "pref" and content "likes tea" give 【pref】likes tea.
        String entry = (name == null || name.trim().isEmpty() ? "" : "【" + name + "】") + c;
        // The 200 limit passed to StoreIO.take covers the whole entry, name prefix included. The
        // entry goes in at index 0, so the newest item is first, and the loop after this drops the
        // 21st and later items from the end.
        m.items.add(0, StoreIO.take(entry, 200));
        while (m.items.size() > 20) m.items.remove(m.items.size() - 1);
        // A failed write returns false.
        return saveMemory(ctx, m);
    }
}
