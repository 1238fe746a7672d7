/*
 * Keeps plan-mode state for each session as a JSON file in the aiconfig directory, named from the
 * cleaned session id, with an empty id mapping to the legacy shared file. loadPlan and savePlan do
 * the JSON round trip. approvePlan reads the current approvedSeq, builds an approved Plan with the
 * next number and saves it, so each approval in a session raises the sequence by one. The
 * single-argument overloads do the same work on the legacy file only. All file errors are
 * swallowed: reads fall back to a default Plan and writes fail silently.
 */
package net.ai.mt.store;

import android.content.Context;

import java.io.File;

import net.ai.mt.store.base.DataDirs;
import net.ai.mt.store.base.StoreIO;

import org.json.JSONObject;

/**
 * 计划模式状态门面（纯数据，不碰 UI）。
 * <p>
 * <b>按会话隔离</b>（agent_plan_&lt;sessionId&gt;.json）：每个会话各有 status/draft/enabled/
 * approvedSeq/pendingAuto。sessionId 为空时落旧全局文件 agent_plan.json；
 * 另保留只读写旧全局文件的单参重载。
 */
public final class PlanStore {
    private PlanStore() {}

    /* ============ 计划模式：按会话 agent_plan_<safeId>.json（旧全局 agent_plan.json） ============ */
    /** 按会话计划文件前缀/旧全局名：aiconfig 目录（经 DataDirs）。 */
    private static final String PREFIX = "agent_plan_";
    private static final String LEGACY_FILE = "agent_plan.json";

    /** sessionId 清洗成安全文件名（字母数字 - _，其余换成 _）；null 返回空串。 */
    private static String safe(String sessionId) {
        if (sessionId == null) return "";
        StringBuilder sb = new StringBuilder(sessionId.length());
        for (int i = 0; i < sessionId.length(); i++) {
            char ch = sessionId.charAt(i);
            // Only ASCII letters, digits, '-' and '_' pass, and anything else becomes '_'; for
            // example "a/b c" becomes "a_b_c". Different ids can therefore map to the same file,
            // since "a/b" and "a.b" both give agent_plan_a_b.json.
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_';
            sb.append(ok ? ch : '_');
        }
        return sb.toString();
    }

    /** 会话 X 的计划文件；sessionId 为空落旧全局文件。 */
    private static File planFile(Context ctx, String sessionId) {
        String s = safe(sessionId);
        // Both null and "" clean to an empty string, so they share the legacy file with the
        // single-argument overloads.
        return s.isEmpty() ? DataDirs.aiconfigFile(ctx, LEGACY_FILE) : DataDirs.aiconfigFile(ctx, PREFIX + s + ".json");
    }

    public static final class Plan {
        public String status = "empty";  // empty / approved 等状态
        public String draft = "";        // 方案文本
        public boolean enabled = false;  // 审批已生效
        public int approvedSeq = 0;      // 最近一次批准时的序号
        /** 待自动执行标记。 */
        public boolean pendingAuto = false;
        public Plan() {}
        public Plan(String status, String draft, boolean enabled, int approvedSeq, boolean pendingAuto) {
            this.status = status; this.draft = draft; this.enabled = enabled; this.approvedSeq = approvedSeq; this.pendingAuto = pendingAuto;
        }
        /** 4 参重载（pendingAuto=false）。 */
        public Plan(String status, String draft, boolean enabled, int approvedSeq) { this(status, draft, enabled, approvedSeq, false); }
    }

    /** 读会话 X 的计划；无文件或损坏时返回空 Plan。 */
    public static Plan loadPlan(Context ctx, String sessionId) {
        try {
            File f = planFile(ctx, sessionId);
            if (f.isFile()) {
                JSONObject o = new JSONObject(StoreIO.readText(f));
                // Missing keys fall back to the Plan defaults, so a file without pendingAuto loads
                // with it false and a file without approvedSeq loads with 0.
                return new Plan(o.optString("status", "empty"), o.optString("draft"), o.optBoolean("enabled"),
                        o.optInt("approvedSeq", 0), o.optBoolean("pendingAuto", false));
            }
        } catch (Throwable ignored) {}
        return new Plan();
    }

    /** 存会话 X 的计划；sessionId 空写旧全局文件。 */
    public static void savePlan(Context ctx, String sessionId, Plan p) {
        // A null plan is ignored instead of overwriting the file.
        if (p == null) return;
        try {
            StoreIO.writeText(planFile(ctx, sessionId), new JSONObject().put("status", p.status).put("draft", p.draft)
                    .put("enabled", p.enabled).put("approvedSeq", p.approvedSeq).put("pendingAuto", p.pendingAuto).toString());
        } catch (Throwable ignored) {}
    }

    /** 会话 X 最近一次批准的序号（0=无批准）。 */
    public static int approvedSeq(Context ctx, String sessionId) { return loadPlan(ctx, sessionId).approvedSeq; }

    /** 写入批准的计划（enabled、pendingAuto 置真，approvedSeq 取原值+1）。 */
    public static Plan approvePlan(Context ctx, String sessionId, String draft) {
        // The sequence is read from disk, not from any Plan object held by the caller. With
        // approvedSeq 3 on file the new plan gets 4, and a missing file gives 0, so the first
        // approval gets 1.
        Plan p = new Plan("approved", draft, true, approvedSeq(ctx, sessionId) + 1, true);
        savePlan(ctx, sessionId, p);
        return p;
    }

    /** 删会话 X 的计划文件。 */
    public static void clearPlan(Context ctx, String sessionId) {
        // After deletion approvedSeq reads 0 again, so the next approval in that session restarts
        // at 1.
        try { File f = planFile(ctx, sessionId); if (f.isFile()) f.delete(); } catch (Throwable ignored) {}
    }

    /* ---- 以下为旧全局单文件语义 ---- */
    private static File legacyFile(Context ctx) { return DataDirs.aiconfigFile(ctx, LEGACY_FILE); }
    /**
     * Reads the legacy file directly, whatever the per-session files contain.
     */
    public static int approvedSeq(Context ctx) { return loadPlan(ctx).approvedSeq; }
    public static Plan loadPlan(Context ctx) {
        try {
            File f = legacyFile(ctx);
            if (f.isFile()) {
                JSONObject o = new JSONObject(StoreIO.readText(f));
                // Same defaults as the per-session parser: an absent status reads as "empty" and
                // absent flags read as false.
                return new Plan(o.optString("status", "empty"), o.optString("draft"), o.optBoolean("enabled"), o.optInt("approvedSeq", 0), o.optBoolean("pendingAuto", false));
            }
        } catch (Throwable ignored) {}
        return new Plan();
    }
    public static void savePlan(Context ctx, Plan p) {
        if (p == null) return;
        try {
            StoreIO.writeText(legacyFile(ctx), new JSONObject().put("status", p.status).put("draft", p.draft)
                    .put("enabled", p.enabled).put("approvedSeq", p.approvedSeq).put("pendingAuto", p.pendingAuto).toString());
        } catch (Throwable ignored) {}
    }
    public static Plan approvePlan(Context ctx, String draft) {
        // Same sequence rule as the per-session approvePlan, applied to the legacy file that an
        // empty sessionId also uses, so the two paths share one counter.
        Plan p = new Plan("approved", draft, true, approvedSeq(ctx) + 1, true);
        savePlan(ctx, p);
        return p;
    }
}
