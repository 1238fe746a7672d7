/*
 * Pulls user-profile statements out of model replies and appends them to a JSON array in the
 * aiconfig directory. applyProfileUpdate checks the evolve switch through AgentStore, collects
 * every tag match, skips case-insensitive duplicates, caps the list by dropping the oldest
 * entries, and saves only when something was added. loadProfile and saveProfile swallow errors, so
 * a corrupt file reads as empty and is replaced on the next save that adds an entry.
 */
package net.ai.mt.store;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ai.mt.store.base.DataDirs;
import net.ai.mt.store.base.StoreIO;

import org.json.JSONArray;

/**
 * 用户画像门面（纯数据，不碰 UI）。
 * <p>
 * 模型在回复中以 [PROFILE]…[/PROFILE] 声明观察到的用户信息，进化(evolve)开时
 * 由 {@link #applyProfileUpdate} 写入画像文件。
 */
public final class ProfileStore {
    private ProfileStore() {}

    /** [PROFILE]…[/PROFILE] 标签，内容 2–300 字且不含方括号。 */
    private static final Pattern PROFILE_TAG_RE = Pattern.compile("\\[PROFILE\\]\\s*([^\\[\\]]{2,300})\\s*\\[/PROFILE\\]");

    /** 用户画像文件：aiconfig 目录（经 DataDirs）。 */
    private static File profileFile(Context ctx) { return DataDirs.aiconfigFile(ctx, "user_profile.json"); }

    /** 载入画像条目（按时间，旧→新）。 */
    public static List<String> loadProfile(Context ctx) {
        try {
            File f = profileFile(ctx);
            if (f.isFile()) {
                JSONArray arr = new JSONArray(StoreIO.readText(f));
                List<String> out = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) { String s = arr.optString(i); if (s != null && !s.trim().isEmpty()) out.add(s); }
                return out;
            }
        } catch (Throwable ignored) {}
        return new ArrayList<>();
    }

    /** 写回画像。 */
    public static void saveProfile(Context ctx, List<String> items) {
        try {
            JSONArray arr = new JSONArray();
            for (String s : items) arr.put(s);
            StoreIO.writeText(profileFile(ctx), arr.toString());
        } catch (Throwable ignored) {}
    }

    /** 解析 [PROFILE]…[/PROFILE] 写入用户档案（evolve 开时，忽略大小写去重，最多 50 条）。返回新增条数。 */
    public static int applyProfileUpdate(Context ctx, String reply) {
        // The switch is read from prefs on each call, so toggling evolve takes effect on the next
        // reply.
        if (!AgentStore.loadCfg(ctx).evolve) return 0;
        if (reply == null) return 0;
        List<String> found = new ArrayList<>();
        try {
            Matcher m = PROFILE_TAG_RE.matcher(reply);
            // find() resumes after each match, so a reply with two tags yields two candidates in
            // order of appearance.
            while (m.find()) {
                String g = m.group(1) == null ? "" : m.group(1).trim();
                // The group can include spaces, so trimming can shrink it below 2 characters; for
                // example "[PROFILE] a [/PROFILE]" captures "a ", which trims to "a" and is
                // dropped.
                if (g.length() >= 2) found.add(g);
            }
        } catch (Throwable ignored) {}
        if (found.isEmpty()) return 0;
        List<String> cur = loadProfile(ctx);
        int added = 0;
        for (String c0 : found) {
            boolean dup = false;
            // Duplicates are checked against the list as it grows, so the same statement twice in
            // one reply is added once.
            for (String e : cur) if (e.equalsIgnoreCase(c0)) { dup = true; break; }
            if (!dup) { cur.add(c0); added++; }
        }
        // The cap removes from index 0, where the oldest entries are; with 50 stored and 2 added,
        // the first 2 are dropped before saving.
        if (added > 0) {
            while (cur.size() > 50) cur.remove(0);
            saveProfile(ctx, cur);
        }
        return added;
    }
}
