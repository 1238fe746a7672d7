/*
 * Runs a local HTTP server bound to the loopback address that answers chat-completion requests by
 * passing a flattened prompt to an injected ChatFn and turning its callbacks into HTTP responses.
 * serve strips the query string, checks the optional Bearer token, then dispatches on the path
 * suffix to the model list or the chat handler, and wraps every result with cors. A non-streaming
 * chat blocks on a latch under a shared lock until onResult arrives. A streaming chat returns a
 * piped chunked response at once, which a single-thread executor fills as onDelta and onResult
 * fire. JSON bodies are built with org.json and sent through json and status.
 */
package net.ai.mt.gateway;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenAI兼容本地网关(NanoHTTPD, 只监听 127.0.0.1): 暴露 /v1/models 与 /v1/chat/completions, 把请求经注入的 ChatFn 转发出去.
 *
 * <p>路由:
 *  - /v1/models → {"object":"list","data":[{"id":"deepseek-web","object":"model",...}]}
 *  - /v1/chat/completions → OpenAI 协议:
 *      * messages[] 摊平成 prompt
 *      * stream:true 时以 SSE chat.completion.chunk 按增量推送
 *      * 否则返回 chat.completion JSON, 用 choices[0].message.content
 *
 * <p>线程安全: ChatFn 内部可在任意线程调用回调 ResultCb.onResult(answer, reason, err).
 * 非流式请求用 CountDownLatch 等回调(最长 5 分钟), 串行业务靠 [lock] 互斥.
 */
public class OpenAiGateway extends NanoHTTPD {

    /** 默认端口. */
    public static final int DEFAULT_PORT = 8888;

    /** 稳定模型 id, 给 /v1/models 与响应里的 model 字段用. */
    private static final String MODEL_ID = "deepseek-web";

    private static final String NL2 = "\n\n";

    /**
     * 非流式请求同一时刻只服务一个, 其他并发的非流式 POST 会阻塞在 lock 上.
     * GET /v1/models 等读接口不占锁.
     */
    private final Object lock = new Object();

    /** 注入的转发回调. */
    private final ChatFn chatFn;

    /** Bearer 鉴权; 空字符串=关闭(开箱即用). */
    private final String authToken;

    /**
     * Binds to DEFAULT_PORT with Bearer checks turned off.
     */
    public OpenAiGateway(Context ctx, ChatFn chatFn) {
        this(ctx, chatFn, DEFAULT_PORT, null);
    }

    /**
     * Keeps Bearer checks off and passes the port on to the four-argument constructor.
     */
    public OpenAiGateway(Context ctx, ChatFn chatFn, int port) {
        this(ctx, chatFn, port, null);
    }

    public OpenAiGateway(Context ctx, ChatFn chatFn, int port, String authToken) {
        // A port of zero or below, such as -1, is replaced by 8888, and the server accepts
        // connections on the loopback address only.
        super("127.0.0.1", port > 0 ? port : DEFAULT_PORT);
        // Because the token is trimmed, a value made only of spaces also ends up empty and leaves
        // authentication off.
        this.chatFn = chatFn;
        // authToken: null 或空 → 关闭鉴权; 否则请求需带 Authorization: Bearer <token>
        this.authToken = authToken == null ? "" : authToken.trim();
    }

    /**
     * Any Throwable raised while routing, including one from the handlers, becomes a 500 JSON
     * error, so NanoHTTPD always gets a response.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri;
        try {
            uri = session.getUri();
            if (uri == null) uri = "";
            // 只看 path(去掉查询串)
            int q = uri.indexOf('?');
            // For example, /v1/models?x=1 becomes /v1/models before the suffix checks.
            if (q >= 0) uri = uri.substring(0, q);

            // 鉴权: 非空 token 时必须匹配
            if (!checkAuth(session)) {
                Response r = json(401, errJson("invalid api key"));
                r.addHeader("WWW-Authenticate", "Bearer");
                // 请求体未读: 关连接, 免得残留的 body 被当成同连接的下一个请求
                r.closeConnection(true);
                return cors(r);
            }

            // /v1/models
            if (uri.endsWith("/v1/models")) {
                // Routes match by suffix, so /api/v1/models is served too, and the HTTP method is
                // not checked for either route.
                return cors(serveModels());
            }

            // /v1/chat/completions
            if (uri.endsWith("/v1/chat/completions")) {
                return cors(serveChat(session));
            }

            // esc doubles backslashes and escapes quotes so that the path can sit inside the
            // hand-written JSON string literal.
            return cors(json(404, "{\"error\":{\"message\":\"not found: " + esc(uri) + "\",\"type\":\"invalid_request_error\"}}"));
        } catch (Throwable t) {
            // String.valueOf turns a null exception message into the text null instead of
            // throwing.
            return cors(json(500, "{\"error\":{\"message\":\"" + esc(String.valueOf(t.getMessage())) + "\",\"type\":\"server_error\"}}"));
        }
    }

    /** SSE 不走 gzip: GZIPOutputStream 会把流式片攒到结束才发出. */
    @Override protected boolean useGzipWhenAccepted(Response r) {
        // Every other MIME type is left to NanoHTTPD's usual gzip decision, and a null MIME type
        // becomes the string null, so it is not treated as SSE.
        return !String.valueOf(r.getMimeType()).startsWith("text/event-stream") && super.useGzipWhenAccepted(r);
    }

    /** 跨域头只在开启 Bearer 鉴权时下发, 未鉴权时不让浏览器网页跨域读取响应. */
    private Response cors(Response r) {
        // serve checks the key first, so on a gateway that requires one the header also lands on
        // its 401 replies.
        if (authToken != null && !authToken.isEmpty()) {
            r.addHeader("Access-Control-Allow-Origin", "*");
        }
        return r;
    }

    // ------------------------------------------------------------------ /v1/models

    private Response serveModels() {
        // created is the current Unix time in seconds, so it changes on every call. The list
        // always holds the single MODEL_ID entry.
        try {
            JSONObject model = new JSONObject();
            model.put("id", MODEL_ID);
            model.put("object", "model");
            model.put("created", System.currentTimeMillis() / 1000);
            model.put("owned_by", "local");
            JSONArray data = new JSONArray();
            data.put(model);
            JSONObject r = new JSONObject();
            r.put("object", "list");
            r.put("data", data);
            return json(200, r.toString());
        } catch (Throwable t) {
            return json(500, errJson("models error: " + t.getMessage()));
        }
    }

    // ------------------------------------------------------------------ /v1/chat/completions

    private Response serveChat(IHTTPSession session) {
        // The whole body is read by Content-Length, parsed as JSON and flattened. Any parse
        // failure gives a 400, and an empty prompt also gives a 400 before chatFn is ever called.
        byte[] body;
        boolean stream;
        String prompt;
        try {
            body = readBody(session);
            JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            stream = req.optBoolean("stream", false);
            JSONArray messages = req.optJSONArray("messages");
            // A missing or non-array messages field gives null. flattenMessages turns that into an
            // empty string, which leads to the empty-messages error below.
            prompt = flattenMessages(messages);
        } catch (Throwable t) {
            return json(400, errJson("invalid request: " + t.getMessage()));
        }
        if (prompt == null || prompt.trim().isEmpty()) {
            return json(400, errJson("empty messages"));
        }

        // Streaming requests return before taking lock, so they are not serialized with each other
        // or with non-streaming requests.
        if (stream) {
            // stream=true: 第一片 role, 然后按增量推内容片, 最后 [DONE].
            return sseStream(prompt);
        }
        // 非流式: 等到答案齐再回整包.
        final AtomicReference<String> ans = new AtomicReference<>();
        final AtomicReference<String> rea = new AtomicReference<>();
        final AtomicReference<String> err = new AtomicReference<>();
        // A latch of one lets this request thread wait for a callback that may arrive on any
        // thread. The atomic references publish the callback's three values to this thread.
        final CountDownLatch done = new CountDownLatch(1);
        // lock is held across both ask and the wait, so a second non-streaming request waits here
        // until the first gets its callback or times out.
        synchronized (lock) {
            chatFn.ask(prompt, new ResultCb() {
                @Override public void onResult(String answer, String reason, String error) {
                    ans.set(answer);
                    rea.set(reason);
                    err.set(error);
                    done.countDown();
                }
            });
            // An interrupt is swallowed too, and it gives the same empty reply as a timeout.
            try {
                // 最长 5 分钟; 超时仍未回调时按空答复返回
                done.await(300, TimeUnit.SECONDS);
            } catch (Throwable ignored) { }
        }
        // A non-null error from the callback takes priority over any answer and becomes a 502.
        if (err.get() != null) {
            return json(502, errJson(err.get()));
        }
        String text = ans.get() == null ? "" : ans.get();
        return stream ? sseResponse(text) : json(200, chatCompletionJson(text));
    }

    /** 真·流式: 调 chatFn.ask, 把每次 onDelta 新增的字符推成 SSE 片, onResult 时补推终答余下的字符, 发终片(失败时发 error 片)并关流. */
    private Response sseStream(final String prompt) {
        // NanoHTTPD reads pis as the chunked body while the worker writes into pos. The 64 KiB
        // buffer bounds how much text can wait unread before pos.write blocks the worker.
        final PipedOutputStream pos;
        final PipedInputStream pis;
        try {
            pos = new PipedOutputStream();
            pis = new PipedInputStream(pos, 64 * 1024);
        } catch (Throwable t) {
            return json(500, errJson("sse init: " + t.getMessage()));
        }
        // id and created are fixed once, so every chunk of this stream carries the same values.
        final String id = "chatcmpl-" + System.currentTimeMillis();
        final long created = System.currentTimeMillis() / 1000;
        final AtomicInteger sent = new AtomicInteger(0);  // 已发出去的字符数, 用于切片
        // A single-thread executor runs every write in the order it was submitted. The role chunk
        // therefore goes first, chunks cannot interleave, and sent is never updated from two
        // threads at once.
        final ExecutorService w = Executors.newSingleThreadExecutor();
        w.execute(new Runnable() {
            @Override public void run() {
                try {
                    // 首片: 宣告 role, 无内容
                    pos.write(("data: " + sseChunk(id, created, "assistant", null, null) + "\n\n").getBytes(StandardCharsets.UTF_8));
                    pos.flush();
                } catch (Throwable ignored) { }
            }
        });
        // ask is called only after the role chunk has been queued, so the tasks its callbacks
        // queue always come after that chunk.
        chatFn.ask(prompt, new ResultCb() {
            @Override public void onDelta(final String partial) {
                // partial 是累计文本, 只推比上次多出来的那段
                w.execute(new Runnable() {
                    @Override public void run() {
                        try {
                            // If sent is 5 and partial is "Hello world" (11 chars), the chunk is "
                            // world" and sent becomes 11. A partial no longer than sent pushes
                            // nothing.
                            int origin = sent.get();
                            if (partial != null && partial.length() > origin) {
                                String chunk = partial.substring(origin);
                                sent.set(partial.length());
                                pos.write(("data: " + sseChunk(id, created, null, chunk, null) + "\n\n").getBytes(StandardCharsets.UTF_8));
                                pos.flush();
                            }
                        } catch (Throwable ignored) { }
                    }
                });
            }
            @Override public void onResult(String answer, String reason, String error) {
                // 终答里尚未推出的部分 + 终片(失败时为 error 片) + [DONE], 然后关流
                w.execute(new Runnable() {
                    @Override public void run() {
                        try {
                            // Only the text past sent is added, so a 12-char answer after 10 sent
                            // chars sends the last 2. On error this tail is dropped, and an error
                            // object replaces the stop chunk.
                            if (error == null && answer != null && answer.length() > sent.get()) {
                                pos.write(("data: " + sseChunk(id, created, null, answer.substring(sent.get()), null) + "\n\n").getBytes(StandardCharsets.UTF_8));
                            }
                            pos.write(("data: " + (error != null ? errJson(error) : sseChunk(id, created, null, null, "stop")) + "\n\n").getBytes(StandardCharsets.UTF_8));
                            pos.write("data: [DONE]\n\n\n\n".getBytes(StandardCharsets.UTF_8));
                            pos.flush();
                            // Closing pos gives the reader end-of-stream, which ends the chunked
                            // response.
                            pos.close();
                        } catch (Throwable ignored) { }
                        // The executor is shut down even when a write failed, so this stream's
                        // worker thread ends once its queue drains.
                        w.shutdown();
                    }
                });
            }
        });
        // This returns before any text arrives. NanoHTTPD then reads pis and forwards each piece
        // as soon as it is written.
        Response r = newChunkedResponse(status(200), "text/event-stream; charset=utf-8", pis);
        r.addHeader("Cache-Control", "no-cache");
        return r;
    }

    /** 非真流式: 终答一次性以 SSE chunk 包装回去. */
    private Response sseResponse(String text) {
        final String id = "chatcmpl-" + System.currentTimeMillis();
        final long created = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder();
        // 首片 - role
        sb.append("data: ").append(sseChunk(id, created, "assistant", null, null)).append("\n\n");
        // 内容片: 按每片 24 字符切分
        if (text != null && !text.isEmpty()) {
            int step = 24;
            // Splits by UTF-16 char count, so a 50-char text gives the ranges 0-24, 24-48 and
            // 48-50, which makes three content chunks.
            for (int i = 0; i < text.length(); i += step) {
                String part = text.substring(i, Math.min(text.length(), i + step));
                sb.append("data: ").append(sseChunk(id, created, null, part, null)).append("\n\n");
            }
        }
        // 终片
        sb.append("data: ").append(sseChunk(id, created, null, null, "stop")).append("\n\n");
        sb.append("data: [DONE]").append("\n\n").append("\n\n");
        byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
        // Unlike sseStream, the whole body is built first and sent with a known length.
        Response r = newFixedLengthResponse(status(200), "text/event-stream; charset=utf-8", new ByteArrayInputStream(data), data.length);
        r.addHeader("Cache-Control", "no-cache");
        return r;
    }

    /** SSE chat.completion.chunk 单片: role 非空 = 首片; content 非空 = 内容增量; finish 为空时写 null. */
    private static String sseChunk(String id, long created, String role, String content, String finish) {
        // The role chunk's delta holds only role, a content chunk's delta holds only content, and
        // the stop chunk has an empty delta. If building fails, the chunk becomes {}.
        try {
            JSONObject delta = new JSONObject();
            if (role != null) delta.put("role", role);
            if (content != null) delta.put("content", content);
            JSONObject choice = new JSONObject();
            choice.put("index", 0);
            choice.put("delta", delta);
            // JSONObject.NULL keeps finish_reason present as a JSON null instead of leaving the
            // key out.
            choice.put("finish_reason", finish == null ? JSONObject.NULL : finish);
            JSONArray choices = new JSONArray();
            choices.put(choice);
            JSONObject r = new JSONObject();
            r.put("id", id);
            r.put("object", "chat.completion.chunk");
            r.put("created", created);
            r.put("model", MODEL_ID);
            r.put("choices", choices);
            return r.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    // ------------------------------------------------------------------ helpers

    /** 把 OpenAI messages 拼成一段纯文本 prompt. */
    private static String flattenMessages(JSONArray messages) {
        // Each kept message becomes one line, so system "Be brief" followed by user "Hi" gives
        // "[system] Be brief\nHi". Entries that are not objects or have empty content are skipped,
        // and a missing role counts as user.
        if (messages == null || messages.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            String role = m.optString("role", "user");
            String content = m.optString("content", "");
            if (content == null || content.isEmpty()) continue;
            if ("system".equals(role)) {
                sb.append("[system] ").append(content).append("\n");
            } else if ("assistant".equals(role)) {
                sb.append("[assistant] ").append(content).append("\n");
            } else {
                sb.append(content).append("\n");
            }
        }
        // trim removes the last newline and any whitespace at the edges, so a prompt with only
        // blank content ends up empty and serveChat rejects it.
        return sb.toString().trim();
    }

    /**
     * Builds the non-streaming reply with finish_reason stop, and reports all three usage counts
     * as zero.
     */
    private String chatCompletionJson(String text) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("role", "assistant");
            msg.put("content", text);
            JSONObject choice = new JSONObject();
            choice.put("index", 0);
            choice.put("message", msg);
            choice.put("finish_reason", "stop");
            JSONArray choices = new JSONArray();
            choices.put(choice);
            JSONObject r = new JSONObject();
            r.put("id", "chatcmpl-" + System.currentTimeMillis());
            r.put("object", "chat.completion");
            r.put("created", System.currentTimeMillis() / 1000);
            r.put("model", MODEL_ID);
            r.put("choices", choices);
            JSONObject u = new JSONObject();
            u.put("prompt_tokens", 0);
            u.put("completion_tokens", 0);
            u.put("total_tokens", 0);
            r.put("usage", u);
            return r.toString();
        } catch (Throwable t) {
            return errJson("build response error: " + t.getMessage());
        }
    }

    /** 鉴权: token 为空 → 放行; 非空 → 校验 Authorization: Bearer <token>. */
    private boolean checkAuth(IHTTPSession session) {
        // Header names are matched without regard to case. The "Bearer " prefix is optional, so a
        // bare token also passes, and the trimmed value must equal the token exactly.
        if (authToken == null || authToken.isEmpty()) return true;
        try {
            Map<String, String> h = session.getHeaders();
            if (h == null) return false;
            String auth = null;
            for (Map.Entry<String, String> e : h.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase("authorization")) {
                    auth = e.getValue();
                    break;
                }
            }
            if (auth == null) return false;
            auth = auth.trim();
            // Locale.ROOT keeps the lowercase check independent of the device locale, and
            // substring(7) drops the seven characters of "bearer ".
            if (auth.toLowerCase(Locale.ROOT).startsWith("bearer ")) {
                auth = auth.substring(7).trim();
            }
            return auth.equals(authToken);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads exactly Content-Length bytes. A missing, non-numeric or non-positive length, or any
     * I/O failure, gives an empty array.
     */
    private static byte[] readBody(IHTTPSession session) {
        try {
            Map<String, String> h = session.getHeaders();
            String cl = null;
            if (h != null) {
                Iterator<Map.Entry<String, String>> it = h.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> e = it.next();
                    if (e.getKey() != null && e.getKey().equalsIgnoreCase("content-length")) {
                        cl = e.getValue();
                        break;
                    }
                }
            }
            if (cl == null) return new byte[0];
            int len;
            try {
                len = Integer.parseInt(cl.trim());
            } catch (Throwable t) {
                return new byte[0];
            }
            if (len <= 0) return new byte[0];
            InputStream in = session.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
            byte[] buf = new byte[8192];
            int remain = len;
            int n;
            // Each read is capped at the remaining count so that it never reads past the body. An
            // early end of stream stops the loop with a shorter body.
            while (remain > 0 && (n = in.read(buf, 0, Math.min(buf.length, remain))) >= 0) {
                bos.write(buf, 0, n);
                remain -= n;
            }
            return bos.toByteArray();
        } catch (Throwable t) {
            return new byte[0];
        }
    }

    /**
     * The fixed length is the UTF-8 byte count rather than the char count, so multi-byte text is
     * sized correctly.
     */
    private static Response json(int code, String body) {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        return newFixedLengthResponse(status(code), "application/json; charset=utf-8",
                new ByteArrayInputStream(data), data.length);
    }

    /**
     * Builds a status for any numeric code, and its description pairs the code with reason, so 502
     * becomes "502 Bad Gateway".
     */
    private static Response.IStatus status(final int code) {
        return new Response.IStatus() {
            @Override public String getDescription() { return code + " " + reason(code); }
            @Override public int getRequestStatus() { return code; }
        };
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            default: return "OK";
        }
    }

    /**
     * Building the message through JSONObject escapes it, and every error built here is typed
     * server_error, including 400 and 401 replies.
     */
    private static String errJson(String msg) {
        try {
            JSONObject e = new JSONObject();
            e.put("message", msg == null ? "" : msg);
            e.put("type", "server_error");
            JSONObject r = new JSONObject();
            r.put("error", e);
            return r.toString();
        } catch (Throwable t) {
            return "{\"error\":{\"message\":\"error\"}}";
        }
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ------------------------------------------------------------------ 对外接口

    /**
     * 结果回调协议: 异步吐字(onDelta), 终答落稿(onResult).
     * <ul>
     *   <li>onDelta(partial): 到目前为止的累计文本, 可多次回调; 流式模式据此推 SSE 增量.</li>
     *   <li>onResult(answer, reason, error): 终答; error!=null 表示失败. 流式模式收到后结束响应.</li>
     * </ul>
     */
    public interface ResultCb {
        /**
         * The default lets implementations that never stream ignore onDelta, and the non-streaming
         * path does not override it.
         */
        default void onDelta(String partial) { /* 默认忽略 */ }
        /**
         * Must be called for every ask to finish a request. Without it, the non-streaming path
         * waits out its timeout and the stream is never closed.
         */
        void onResult(String answer, String reason, String error);
    }

    /**
     * 转发一段 prompt, 通过 cb 回填答复.
     * <p>回调可在任意线程.
     */
    public interface ChatFn {
        /**
         * Implementations may return before answering and call cb later from any thread. The
         * prompt they receive is already flattened and non-empty.
         */
        void ask(String prompt, ResultCb cb);
    }
}
