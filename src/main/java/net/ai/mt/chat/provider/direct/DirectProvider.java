/*
 * Sends one prompt to an OpenAI-compatible chat/completions endpoint, using the configured base
 * URL, key and model, on a new worker thread for each ask. For an SSE response it accumulates
 * content and reasoning_content deltas and pushes the running totals after each chunk that adds
 * text. Any other successful response is parsed as a single JSON body. At the end it sends a final
 * stream delta and posts an {err, answer, reasoning} object to the callback on the main thread. A
 * per-ask AtomicBoolean and the current OkHttp call let destroy or a newer ask silence an older
 * one.
 */
package net.ai.mt.chat.provider.direct;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import net.ai.mt.chat.api.ChatProvider;
import net.ai.mt.chat.api.ChatRequest;
import net.ai.mt.core.util.Http;
import net.ai.mt.modelsource.ModelSourceConfig;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 直连供应商：调用 OpenAI 兼容的 chat/completions（stream）。
 * 流式 SSE：边收边把累计 content/reasoning_content 推给 Host；非 SSE 响应按普通 JSON 解析。
 */
public class DirectProvider implements ChatProvider {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final Context appCtx;
    private volatile Host host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The reference is replaced on each ask. The worker keeps its own copy as stop, so a later ask
     * cannot un-cancel an earlier one.
     */
    private volatile AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Holds the most recent call only; destroy can cancel just that one.
     */
    private volatile okhttp3.Call call;
    private volatile ChatProvider.StreamObserver streamObserver;

    public DirectProvider(Context ctx, Host host) {
        this.appCtx = ctx.getApplicationContext();
        this.host = host;
    }

    public void setHost(Host h) { this.host = h; }
    @Override public void setStreamObserver(StreamObserver o) { this.streamObserver = o; }

    /**
     * Returns the first missing-setting message, or null. A config load failure counts as no
     * error. Attachments are checked only in askEngine.
     */
    @Override public String preflightError() {
        try {
            ModelSourceConfig c = ModelSourceConfig.load(appCtx);
            String base = c.apiBaseUrl == null ? "" : c.apiBaseUrl.trim();
            if (base.length() == 0) return "未配置 API 地址（设置 → 模型源）";
            String key = c.apiKey == null ? "" : c.apiKey.trim();
            if (key.length() == 0) return "未配置 API Key（设置 → 模型源）";
        } catch (Throwable _e) {}
        return null;
    }

    @Override public void askEngine(final ChatRequest req, final Cb cb) {
        // Each ask gets its own flag and sets the one before it. destroy() sets the current one,
        // and that ask's worker then stops reading and delivers nothing.
        cancelled.set(true);
        final AtomicBoolean stop = cancelled = new AtomicBoolean(false);
        final String prompt = req == null ? "" : req.prompt;
        ModelSourceConfig c = ModelSourceConfig.load(appCtx);
        final String base = trimSlash(c.apiBaseUrl);
        final String key = c.apiKey == null ? "" : c.apiKey.trim();
        final String model = (c.apiModel == null || c.apiModel.trim().isEmpty()) ? "deepseek-web" : c.apiModel.trim();
        // Config errors are posted straight to the callback before any thread starts, with no
        // finishDelta.
        if (base == null || base.isEmpty()) { postResult(cb, null, null, "未配置 API 地址（设置 → 模型源）"); return; }
        if (key.isEmpty()) { postResult(cb, null, null, "未配置 API Key（设置 → 模型源）"); return; }
        // 直连不支持附件：直接报错，不发送请求。
        if (req != null && req.hasAttachments()) { postResult(cb, null, null, "当前直连模型不支持附件，请切换到网页版模型或移除附件"); return; }

        new Thread(new Runnable() {
            @Override public void run() {
                String err = null;
                String answer = null;
                String reasoning = null;
                Response resp = null;
                try {
                    // The whole prompt goes in a single user message; no system message or earlier
                    // turns are sent.
                    JSONObject msg = new JSONObject();
                    msg.put("role", "user");
                    msg.put("content", prompt);
                    JSONArray msgs = new JSONArray();
                    msgs.put(msg);
                    JSONObject reqJson = new JSONObject();
                    reqJson.put("model", model);
                    reqJson.put("stream", true);
                    reqJson.put("messages", msgs);
                    Request r = new Request.Builder()
                            .url(base + "/chat/completions")
                            .header("Authorization", "Bearer " + key)
                            .header("Content-Type", "application/json; charset=utf-8")
                            .header("Accept", "text/event-stream")
                            .post(RequestBody.create(JSON_TYPE, reqJson.toString())).build();
                    OkHttpClient client = Http.of(15, 180);
                    // The call is stored before execute blocks, so destroy can cancel a request
                    // that is still connecting or waiting.
                    resp = (call = client.newCall(r)).execute();
                    if (!resp.isSuccessful()) {
                        String eb = resp.body() == null ? "" : resp.body().string();
                        // On a non-2xx status, the body is shortened into err and answer stays
                        // null.
                        err = "HTTP " + resp.code() + "：" + shorten(eb);
                    } else {
                        String ct = resp.header("Content-Type");
                        // The server may ignore stream=true and reply with plain JSON, so the
                        // Content-Type header, not the request, chooses the parser. The match is
                        // case-insensitive.
                        boolean isSse = ct != null && ct.toLowerCase().contains("text/event-stream");
                        if (!isSse) {
                            String eb = resp.body() == null ? "" : resp.body().string();
                            // A malformed body throws here and ends up as the "请求失败" error in the
                            // catch below.
                            JSONObject ro = new JSONObject(eb);
                            JSONArray choices = ro.optJSONArray("choices");
                            if (choices == null || choices.length() == 0) err = "响应无 choices：" + shorten(eb);
                            else {
                                JSONObject m0 = choices.optJSONObject(0);
                                JSONObject mm = m0 == null ? null : m0.optJSONObject("message");
                                if (mm == null) err = "响应无 message：" + shorten(eb);
                                else {
                                    // A JSON null field counts as empty, not as the text "null".
                                    answer = mm.isNull("content") ? "" : mm.optString("content", "");
                                    String rc = mm.isNull("reasoning_content") ? "" : mm.optString("reasoning_content", "");
                                    // reasoning stays null unless the field holds non-empty text.
                                    if (rc != null && !rc.isEmpty()) reasoning = rc;
                                }
                            }
                        } else {
                            StringBuilder acc = new StringBuilder();
                            StringBuilder accR = new StringBuilder(); // 累计深度思考（reasoning_content）
                            BufferedSource src = resp.body() == null ? null : resp.body().source();
                            if (src != null) {
                                String line;
                                // Cancellation is checked between lines; a read in progress
                                // fails when destroy() cancels the call.
                                while (!stop.get() && (line = src.readUtf8Line()) != null) {
                                    line = line.trim();
                                    // Lines without the "data:" prefix are skipped. For "data:
                                    // {...}", substring(5) plus trim leaves "{...}".
                                    if (line.isEmpty() || !line.startsWith("data:")) continue;
                                    String data = line.substring(5).trim();
                                    if (data.isEmpty()) continue;
                                    // [DONE] ends reading early. A stream that simply closes
                                    // without it also ends the loop, through a null line.
                                    if ("[DONE]".equals(data)) break;
                                    // A chunk that fails to parse is skipped alone; the stream
                                    // keeps going.
                                    try {
                                        JSONObject obj = new JSONObject(data);
                                        JSONArray choices = obj.optJSONArray("choices");
                                        if (choices == null || choices.length() == 0) continue;
                                        JSONObject ch0 = choices.optJSONObject(0);
                                        JSONObject delta = ch0 == null ? null : ch0.optJSONObject("delta");
                                        if (delta == null) continue;
                                        String piece = delta.isNull("content") ? "" : delta.optString("content", "");
                                        String rpiece = delta.isNull("reasoning_content") ? "" : delta.optString("reasoning_content", "");
                                        boolean dirty = false;
                                        if (rpiece != null && rpiece.length() > 0) { accR.append(rpiece); dirty = true; }
                                        if (piece != null && piece.length() > 0) { acc.append(piece); dirty = true; }
                                        // Totals, not pieces, are pushed. Pieces "He" then "llo"
                                        // push "He" and then "Hello".
                                        if (dirty) pushDelta(accR.toString(), acc.toString()); // 累计内容有变化即推送
                                    } catch (Throwable _e) {}
                                }
                            }
                            answer = acc.toString();
                            reasoning = accR.length() == 0 ? null : accR.toString();
                            // An empty answer with some reasoning still counts as success. Only
                            // both empty gives this error.
                            if (answer.isEmpty() && reasoning == null) err = "流式响应为空";
                        }
                    }
                } catch (Throwable e) {
                    // Exceptions from a cancelled call land here too. The stop check below then
                    // drops them.
                    err = "请求失败：" + e.getClass().getSimpleName()
                            + (e.getMessage() != null ? " - " + e.getMessage() : "");
                } finally {
                    // The response is closed on every path to release the connection.
                    if (resp != null) { try { resp.close(); } catch (Throwable _e) {} }
                }
                // A cancelled ask ends silently: no final delta and no callback.
                if (stop.get()) return;
                // The final delta is sent even on error, with whatever answer and reasoning were
                // gathered, possibly null.
                finishDelta(reasoning, answer);
                postResult(cb, answer, reasoning, err);
            }
        }, "direct-provider").start();
    }

    /** 流式中途推送累计的 reasoning/answer；StreamObserver 仅收 answer。 */
    private void pushDelta(final String reasoning, final String answer) {
        // host is read once, so a concurrent setHost cannot change the target between the check
        // and the post.
        final Host h = host;
        if (h != null) {
            ui.post(new Runnable() { @Override public void run() {
                try { h.onEngineStreamDelta(reasoning, answer, false); } catch (Throwable _e) {}
            }});
        }
        final StreamObserver so = streamObserver;
        if (so != null) {
            // The observer is called on the worker thread, synchronously. Host updates, by
            // contrast, are posted to the main thread.
            try { so.onDelta(answer); } catch (Throwable _e) {}
        }
    }

    /** 流式结束通知（finish=true）。 */
    private void finishDelta(final String reasoning, final String answer) {
        final Host h = host;
        if (h != null) ui.post(new Runnable() { @Override public void run() {
            try { h.onEngineStreamDelta(reasoning, answer, true); } catch (Throwable _e) {}
        }});
    }

    private void postResult(final Cb cb, final String answer, final String reasoning, final String err) {
        // Null values are left out of the object, so the callback tells error from success by
        // checking for "err".
        ui.post(new Runnable() { @Override public void run() {
            JSONObject o = new JSONObject();
            try {
                if (err != null) o.put("err", err);
                if (answer != null) o.put("answer", answer);
                if (reasoning != null) o.put("reasoning", reasoning);
            } catch (Throwable _e) {}
            if (cb != null) { try { cb.onResult(o); } catch (Throwable _e) {} }
        }});
    }

    @Override public void destroy() {
        // destroy does not clear host; only the stream observer is detached.
        cancelled.set(true);
        // Cancelling the call also ends a read that waits for the next line.
        okhttp3.Call c = call;
        if (c != null) c.cancel();
        streamObserver = null;
    }

    private static String trimSlash(String s) {
        if (s == null) return null;
        String t = s.trim();
        while (t.endsWith("/")) t = t.substring(0, t.length() - 1);
        return t;
    }

    private static String shorten(String s) {
        if (s == null) return "";
        String t = s.replace("\n", " ").trim();
        // A 500-character body becomes its first 300 characters plus "...". Newlines become
        // spaces, so the message stays on one line.
        return t.length() > 300 ? t.substring(0, 300) + "..." : t;
    }
}
