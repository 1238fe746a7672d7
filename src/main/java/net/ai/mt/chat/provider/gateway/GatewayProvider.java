/*
 * Sends one prompt as a single user message to the configured gateway's chat-completions endpoint
 * on a fresh background thread, then returns the answer and optional reasoning as a JSON result on
 * the main thread. When the reply is an SSE stream, the reasoning and content text so far are
 * pushed to the host (via the main-thread handler) and to the stream observer (on the worker
 * thread) after each data line that adds text. A non-stream JSON reply is parsed in one go
 * instead. Each request gets its own cancel flag; after destroy() or a newer askEngine() the old
 * worker posts nothing more, and destroy() also cancels the current HTTP call.
 */
package net.ai.mt.chat.provider.gateway;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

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
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 反代网关引擎实现（OpenAI 兼容 stream 模式）。
 *
 * 约定（反代网关 /chat/completions）：
 * - baseUrl 为网关根地址（内部去掉末尾斜杠后拼接 /chat/completions）
 * - Header: Authorization: Bearer {gwKey}（可留空）
 * - Header: X-User-Id: {user_id}（可留空）
 * - Header: Content-Type: application/json; charset=utf-8
 * - Body: { "model": "{gwModel}", "stream": true, "messages": [{"role":"user","content": "{prompt}"}] }
 *
 * 响应（SSE）：choices[0].delta.reasoning_content（思考）、choices[0].delta.content（正文）增量
 */
public class GatewayProvider implements ChatProvider {

    /**
     * Only used to reload ModelSourceConfig on every call, so edited gateway settings take effect
     * on the next request without recreating the provider.
     */
    private final Context appCtx;
    /**
     * Read from the worker thread, so pushDelta and finishDelta copy it into a local first; a
     * later setHost(null) then cannot null it between the check and the post.
     */
    private volatile Host host;

    /**
     * Host and Cb callbacks all go through this main-looper handler, and its FIFO order keeps the
     * final stream notification ahead of the result callback.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    // 引擎流式观察者
    private volatile StreamObserver streamObserver;
    /**
     * Each worker keeps its own reference to the flag, so destroy() only stops the request current
     * at that moment; earlier flags were already set true by askEngine.
     */
    private volatile java.util.concurrent.atomic.AtomicBoolean cancelled = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Written by the worker just before execute(), so destroy() can cancel a request still waiting
     * for headers; askEngine itself only flips the previous flag and does not cancel the previous
     * call.
     */
    private volatile okhttp3.Call call;

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * @param ctx  应用/页面 Context（内部转换为 Application Context）
     * @param host 宿主门面（用于流式状态回调到页面）
     */
    public GatewayProvider(Context ctx, Host host) {
        // Keeping the application context avoids holding on to the page that created the provider.
        this.appCtx = ctx.getApplicationContext();
        this.host = host;
    }

    /** 动态变更宿主。 */
    public void setHost(Host host) {
        this.host = host;
    }

    /** 设置引擎流式观察者；传 null 取消。 */
    @Override
    public void setStreamObserver(StreamObserver obs) { this.streamObserver = obs; }

    /**
     * 预检：网关地址必须已配置。
     */
    @Override
    public String preflightError() {
        try {
            // Any failure while loading or reading config makes preflight pass (null); askEngine
            // repeats the empty-address check and reports it through the callback.
            ModelSourceConfig cfg = ModelSourceConfig.load(appCtx);
            String base = cfg.gwBaseUrl == null ? "" : cfg.gwBaseUrl.trim();
            if (base.length() == 0) return "未配置网关地址（设置 → 模型源 → 反代网关）";
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Config and attachment errors are posted right away without a thread or finishDelta, so the
     * host gets a result but no done-flag stream update.
     */
    @Override
    public void askEngine(ChatRequest req, Cb cb) {
        // Each request gets its own flag and cancels the one before it, so neither an earlier
        // stream still running nor one stopped by destroy() posts anything more.
        cancelled.set(true);
        // The old flag is set before it is replaced, so a still-running earlier worker sees true
        // at its next line check and at its final stop check.
        final AtomicBoolean stop = cancelled = new AtomicBoolean(false);
        String prompt = req == null ? "" : req.prompt;

        // 埋点：网关调用链耗时定位（用 logcat 过滤 tag=GW_TIMING）
        final long tReq = System.currentTimeMillis();
        // One-element array so the anonymous Runnable can clear it; it only decides when the
        // first-chunk timing line is logged.
        final boolean[] firstChunk = new boolean[]{true};
        final String timingTag = "GW_TIMING";

        Log.d(timingTag, "start promptLen=" + prompt.length());

        ModelSourceConfig cfg = ModelSourceConfig.load(appCtx);
        final String baseUrl = trimSlash(cfg.gwBaseUrl);
        final String gwKey = cfg.gwKey == null ? "" : cfg.gwKey.trim();
        final String userId = cfg.gwUserId == null ? "" : cfg.gwUserId.trim();
        final String model = (cfg.gwModel == null || cfg.gwModel.trim().isEmpty())
                ? "gpt-4o-mini" : cfg.gwModel.trim();

        // The null test is needed because trimSlash returns null when gwBaseUrl is null.
        if (baseUrl == null || baseUrl.isEmpty()) {
            postResult(cb, null, null, "未配置网关地址（设置 → 模型源 → 反代网关）");
            return;
        }

        // 附件（图片多模态）暂未支持：网关模式下明确提示
        if (req != null && req.hasAttachments()) {
            postResult(cb, null, null, "反代网关模式暂不支持附件，请移除附件后重试");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                String answer = null;
                String reasoning = null;
                Response resp = null;
                try {
                    // The labelled block lets each early error or non-stream success jump to the
                    // end, still passing through finally and the shared posting below.
                    request: {
                        JSONObject body = new JSONObject();
                        body.put("model", model);
                        // 请求流式输出
                        body.put("stream", true);

                        JSONArray messages = new JSONArray();
                        JSONObject user = new JSONObject();
                        user.put("role", "user");
                        user.put("content", prompt);
                        messages.put(user);
                        body.put("messages", messages);

                        Request.Builder rb = new Request.Builder()
                                .url(baseUrl + "/chat/completions")
                                .header("Content-Type", "application/json; charset=utf-8")
                                // 声明接受 SSE
                                .header("Accept", "text/event-stream")
                                .post(RequestBody.create(JSON_TYPE, body.toString()));
                        // With a blank key the header is left out instead of sending "Bearer "
                        // with nothing after it.
                        if (!gwKey.isEmpty()) {
                            rb.header("Authorization", "Bearer " + gwKey);
                        }
                        if (!userId.isEmpty()) {
                            rb.header("X-User-Id", userId);
                        }

                        OkHttpClient client = Http.of(15, 180);
                        // The call is stored before the blocking execute() so destroy() can cancel
                        // it; the cancel then shows up as an exception caught below.
                        resp = (call = client.newCall(rb.build())).execute();

                        long tHeaders = System.currentTimeMillis();
                        Log.d(timingTag, "headers after " + (tHeaders - tReq) + "ms code=" + resp.code());

                        // On a non-2xx status the body is read as text and put into the error,
                        // e.g. "HTTP 401：…", and answer stays null.
                        if (!resp.isSuccessful()) {
                            String txt = resp.body() == null ? "" : resp.body().string();
                            err = "HTTP " + resp.code() + "：" + shorten(txt);
                            break request;
                        }

                        // 非 SSE（服务端可能忽略 stream 返回普通 JSON），按同步方式解析
                        String ct = resp.header("Content-Type");
                        // A missing Content-Type counts as non-stream; the check ignores case and
                        // allows extra parameters such as a charset.
                        boolean isStream = ct != null && ct.toLowerCase().contains("text/event-stream");
                        if (!isStream) {
                            String raw = resp.body() == null ? "" : resp.body().string();
                            // A body that is not a JSON object throws here and is reported by the
                            // outer catch as "请求失败：JSONException - …".
                            JSONObject json = new JSONObject(raw);
                            JSONArray choices = json.optJSONArray("choices");
                            if (choices == null || choices.length() == 0) {
                                err = "响应无 choices：" + shorten(raw);
                                break request;
                            }
                            JSONObject c0 = choices.optJSONObject(0);
                            JSONObject message = c0 == null ? null : c0.optJSONObject("message");
                            if (message == null) {
                                err = "响应无 message：" + shorten(raw);
                                break request;
                            }
                            // A JSON null field counts as empty, not as the text "null".
                            answer = message.isNull("content") ? "" : message.optString("content", "");
                            String reasonStr = message.isNull("reasoning_content") ? "" : message.optString("reasoning_content", "");
                            // Empty reasoning becomes null so postResult leaves the "reasoning"
                            // key out.
                            reasoning = (reasonStr != null && !reasonStr.isEmpty()) ? reasonStr : null;
                            break request;
                        }

                        // 流式 SSE：宿主可见则推 UI；无论可见与否都累积最终 answer/reasoning
                        StringBuilder ansSb = new StringBuilder();
                        StringBuilder reaSb = new StringBuilder();
                        ResponseBody respBody = resp.body();
                        BufferedSource src = respBody == null ? null : respBody.source();
                        if (src != null) {
                            String line;
                            // Cancellation is checked between lines; a read already blocked in
                            // readUtf8Line fails when destroy() cancels the call.
                            while (!stop.get() && (line = src.readUtf8Line()) != null) {
                                // Only "data:" lines count; for "data: {…}" the payload is what
                                // follows the first five characters, trimmed, and "[DONE]" ends
                                // the loop early.
                                String t = line.trim();
                                if (t.isEmpty()) continue;
                                if (!t.startsWith("data:")) continue;
                                String payload = t.substring(5).trim();
                                if (payload.isEmpty()) continue;
                                if ("[DONE]".equals(payload)) break;
                                // A malformed or unexpected payload is skipped quietly so one bad
                                // event does not end the stream.
                                try {
                                    JSONObject o = new JSONObject(payload);
                                    JSONArray choices = o.optJSONArray("choices");
                                    if (choices == null || choices.length() == 0) continue;
                                    JSONObject c0 = choices.optJSONObject(0);
                                    JSONObject delta = c0 == null ? null : c0.optJSONObject("delta");
                                    if (delta == null) continue;
                                    String piece = delta.isNull("content") ? "" : delta.optString("content", "");
                                    String rpiece = delta.isNull("reasoning_content") ? "" : delta.optString("reasoning_content", "");
                                    boolean any = false;
                                    if (rpiece != null && rpiece.length() > 0) { reaSb.append(rpiece); any = true; }
                                    if (piece != null && piece.length() > 0) { ansSb.append(piece); any = true; }
                                    if (any && firstChunk[0]) {
                                        firstChunk[0] = false;
                                        long tFirst = System.currentTimeMillis();
                                        Log.d(timingTag, "first chunk after " + (tFirst - tReq) + "ms");
                                    }
                                    // The full text so far is pushed, not the new piece: pieces
                                    // "Hel" then "lo" give pushes "Hel" and "Hello".
                                    if (any) pushDelta(reaSb.toString(), ansSb.toString());
                                } catch (Throwable ignored) {
                                    // continue
                                }
                            }
                        }
                        // Also reached when the loop ends because of the stop flag or end of
                        // stream without "[DONE]"; partial text is kept.
                        answer = ansSb.toString();
                        reasoning = reaSb.length() == 0 ? null : reaSb.toString();
                        // It is an error only when both parts are empty; a reply with reasoning
                        // but no content still succeeds with answer "".
                        if (answer.isEmpty() && reasoning == null) {
                            err = "流式响应为空";
                        }
                    }
                } catch (Throwable t) {
                    // Covers network, timeout, JSON and cancel failures alike, adding the message
                    // only when there is one.
                    err = "请求失败：" + t.getClass().getSimpleName() + (t.getMessage() != null ? (" - " + t.getMessage()) : "");
                } finally {
                    // Closing in finally frees the connection on every path, including breaks out
                    // of the labelled block and exceptions.
                    if (resp != null) {
                        try { resp.close(); } catch (Throwable ignored) {}
                    }
                }

                // A stopped request posts nothing: no final stream update, no result, and the
                // callback is never called.
                if (stop.get()) return;
                // Posted before the result on the same handler, so the host gets the done flag
                // first, even on error when both values may be null.
                finishDelta(reasoning, answer);
                postResult(cb, answer, reasoning, err);
            }
        }).start();
    }

    /** 后台线程 → 主线程推增量。 */
    private void pushDelta(final String reasoning, final String answer) {
        final Host h = host;
        if (h != null) {
            uiHandler.post(new Runnable() {
                @Override public void run() {
                    try { h.onEngineStreamDelta(reasoning, answer, false); } catch (Throwable ignored) {}
                }
            });
        }
        StreamObserver o = streamObserver;
        if (o != null) {
            // The observer gets only the answer text, called directly on the worker thread rather
            // than through the handler.
            try { o.onDelta(answer); } catch (Throwable ignored) {}
        }
    }

    /** 后台线程 → 主线程通知流结束。 */
    private void finishDelta(final String reasoning, final String answer) {
        final Host h = host;
        if (h == null) return;
        uiHandler.post(new Runnable() {
            @Override public void run() {
                try { h.onEngineStreamDelta(reasoning, answer, true); } catch (Throwable ignored) {}
            }
        });
    }

    /** 后台线程 → 主线程回调最终结果（组装为 err/answer/reasoning JSON）。 */
    private void postResult(final Cb cb, final String answer, final String reasoning, final String err) {
        // The result has only the keys whose values are non-null, e.g. {"err":"流式响应为空"}; a null cb
        // means the result is built but not delivered.
        uiHandler.post(new Runnable() {
            @Override public void run() {
                JSONObject result = new JSONObject();
                try {
                    if (err != null) result.put("err", err);
                    if (answer != null) result.put("answer", answer);
                    if (reasoning != null) result.put("reasoning", reasoning);
                } catch (Throwable ignored) {}
                if (cb != null) {
                    try { cb.onResult(result); } catch (Throwable ignored) {}
                }
            }
        });
    }

    /** 宿主销毁时调用：停止消费进行中的流并丢弃结果。 */
    @Override
    public void destroy() {
        // The flag is set before the call is cancelled, so a read that fails from the cancel is
        // already marked stopped; the host reference is kept.
        cancelled.set(true);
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
        // Newlines become spaces before counting, then a 450-character body keeps its first 300
        // characters plus "...".
        return t.length() > 300 ? (t.substring(0, 300) + "...") : t;
    }
}
