/*
 * Keeps a most-recent-first list of delivered file paths as a JSON array in the chat directory.
 * addDelivery reads the list through loadDeliveries, edits it and rewrites the whole file. Every
 * read and write swallows errors, so a missing or unreadable file acts as an empty list.
 */
package net.ai.mt.store;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.ai.mt.store.base.DataDirs;
import net.ai.mt.store.base.StoreIO;

import org.json.JSONArray;

/**
 * Delivery（生成/修改的文件路径）追踪门面，存于 agent_deliveries.json（纯数据，不碰 UI）。
 * <p>
 * 最多保留 100 条，新在前；{@link #clearDeliveries} 清空。
 */
public final class DeliveryStore {
    private DeliveryStore() {}

    /* ============ Delivery：agent_deliveries.json ============ */
    private static File deliveriesFile(Context ctx) { return DataDirs.chatFile(ctx, "agent_deliveries.json"); }

    /** 读取 Delivery 路径列表（新在前），跳过空项。 */
    public static List<String> loadDeliveries(Context ctx) {
        List<String> out = new ArrayList<>();
        try {
            File f = deliveriesFile(ctx);
            if (f.isFile()) {
                JSONArray arr = new JSONArray(StoreIO.readText(f));
                for (int i = 0; i < arr.length(); i++) {
                    String s = arr.optString(i);
                    // Blank entries are dropped on load, so they also disappear from the file on
                    // the next addDelivery.
                    if (s != null && !s.trim().isEmpty()) out.add(s);
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** 把路径记入 Delivery（去重置顶，超过 100 丢最旧）。 */
    public static void addDelivery(Context ctx, String path) {
        try {
            List<String> list = loadDeliveries(ctx);
            // The existing copy is removed first, so a repeated path moves to the front instead of
            // appearing twice; for example [b, a] plus a gives [a, b].
            list.remove(path);
            // With 100 entries already stored, the insert makes 101 and the loop that follows
            // drops the last, oldest one.
            list.add(0, path);
            while (list.size() > 100) list.remove(list.size() - 1);
            JSONArray arr = new JSONArray();
            for (String s : list) arr.put(s);
            StoreIO.writeText(deliveriesFile(ctx), arr.toString());
        } catch (Throwable ignored) {}
    }

    public static void clearDeliveries(Context ctx) {
        // Deleting the file is enough, because loadDeliveries treats a missing file as an empty
        // list.
        try { deliveriesFile(ctx).delete(); } catch (Throwable ignored) {}
    }
}
