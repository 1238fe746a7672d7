/*
 * Persists one compressed conversation summary as JSON in the chat directory, builds the prompt
 * that asks a model to rewrite it, and forwards the session token count to SessionTokens.
 * loadCtxSummary and saveCtxSummary swallow every failure, so a missing or corrupt file reads as
 * an empty summary and a failed write goes unnoticed.
 */
package net.ai.mt.store;

import android.content.Context;

import java.io.File;

import net.ai.mt.store.base.DataDirs;
import net.ai.mt.store.base.StoreIO;
import net.ai.mt.store.session.SessionTokens;

import org.json.JSONObject;

/**
 * 上下文摘要门面：摘要的持久化（agent_ctx_summary.json）、压缩提示词，
 * 以及当前会话累计消耗 tokens 的查询。
 */
public final class CtxSummaryStore {
    /** UI 上下文摘要上限（1M=100万 tokens）。 */
    public static final int CTX_LIMIT_TOKENS = 1000000;

    private CtxSummaryStore() {}

    /** 上下文摘要（持久化，跨重启）：压缩后的摘要文本 + 时间戳 + tokens。 */
    public static final class CtxSummary {
        public String text = "";
        public long ts = 0;
        public int tokens = 0;
    }

    public static CtxSummary loadCtxSummary(Context ctx) {
        try {
            File f = DataDirs.chatFile(ctx, "agent_ctx_summary.json");
            if (f.isFile()) {
                JSONObject o = new JSONObject(StoreIO.readText(f));
                CtxSummary c = new CtxSummary();
                // optString, optLong and optInt give an empty string or 0 for missing keys, which
                // matches the CtxSummary defaults, so a partial file still loads.
                c.text = o.optString("text");
                c.ts = o.optLong("ts");
                c.tokens = o.optInt("tokens");
                return c;
            }
        } catch (Throwable ignored) {}
        return new CtxSummary();
    }

    public static void saveCtxSummary(Context ctx, CtxSummary s) {
        try {
            // A null s throws inside the try and is swallowed, leaving the old file in place.
            StoreIO.writeText(DataDirs.chatFile(ctx, "agent_ctx_summary.json"),
                    new JSONObject().put("text", s.text).put("ts", s.ts).put("tokens", s.tokens).toString());
        } catch (Throwable ignored) {}
    }

    /** 压缩提示词：已有摘要 + 会话文本末尾 60000 字，要求结构化重写。 */
    public static String compactPrompt(String prevText, String sessionText) {
        // The header and previous summary are added only when the previous text has non-whitespace
        // content. A null session text becomes empty before StoreIO.takeLast cuts it to 60000, so
        // a null session and a blank summary give just the instruction.
        String src = (prevText != null && !prevText.trim().isEmpty()
                ? "【已有摘要】\n" + prevText + "\n\n" : "") + StoreIO.takeLast(sessionText != null ? sessionText : "", 60000);
        return "把下面的对话压缩成结构化摘要，保留：用户目标与偏好、关键事实与结论、已做的决定、未完成事项、重要代码与路径；删除寒暄与重复。控制在 800 字内，直接输出摘要正文。\n\n" + src;
    }

    /** 当前会话累计消耗 tokens。 */
    public static int currentSessionTokens(Context ctx) { return SessionTokens.currentSessionTokens(ctx); }
}
