/*
 * Stand-in for an OpenAI-compatible model server (no LLM can be had here). It serves
 * POST {base}/chat/completions and GET {base}/models on 127.0.0.1 and answers from its input:
 * the reply is the text after the last "用户：" marker of the prompt (the latest user message as
 * the app's prompt builder writes it) or, when a <tool_results> block comes after it, the text of
 * those results; a prompt without markers is echoed whole. stream=true gives SSE chunks with
 * delta.reasoning_content and delta.content ending in [DONE]; otherwise one JSON reply.
 * Failures are real checks: a key set with setRequiredKey is enforced (401 on mismatch) and a
 * per-minute request limit set with setRateLimit is enforced (429 when exceeded).
 * Run: java -cp <classes>:<nanohttpd.jar>:<android-all.jar (org.json)> stubs.ModelServer [port] [key]
 * then set the direct API source to base http://127.0.0.1:<port>/v1 with any key (or that key).
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelServer extends NanoHTTPD {

    private volatile String requiredKey;
    private volatile int rateLimitPerMinute = -1;
    private final LinkedList<Long> hits = new LinkedList<>();
    /** Prompts received (content of the last user message of each request). */
    public final List<String> prompts = Collections.synchronizedList(new ArrayList<String>());

    public ModelServer(int port) { super("127.0.0.1", port); }

    /** Only "Authorization: Bearer key" is accepted; null accepts any key. */
    public void setRequiredKey(String key) { requiredKey = key; }

    /** Maximum requests per sliding minute; negative = unlimited. */
    public void setRateLimit(int perMinute) { synchronized (hits) { rateLimitPerMinute = perMinute; hits.clear(); } }

    public ModelServer startServer() throws java.io.IOException { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true); return this; }

    public String baseUrl() { return "http://127.0.0.1:" + getListeningPort() + "/v1"; }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        ModelServer s = new ModelServer(port);
        if (args.length > 1) s.setRequiredKey(args[1]);
        s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("model stand-in on " + s.baseUrl());
        Thread.currentThread().join();
    }

    @Override public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Always lists the single model id echo, whatever the key, while the OpenAI API lists the
        // models that the key may use.
        if (Method.GET.equals(session.getMethod()) && uri.endsWith("/models")) {
            return json(Response.Status.OK, "{\"object\":\"list\",\"data\":[{\"id\":\"echo\",\"object\":\"model\"}]}");
        }
        if (!Method.POST.equals(session.getMethod()) || !uri.endsWith("/chat/completions")) {
            return error(Response.Status.NOT_FOUND, "not found: " + uri, "invalid_request_error");
        }
        // the body is read first so a refused request leaves the kept-alive connection clean
        JSONObject req = null;
        try {
            String cl = session.getHeaders().get("content-length");
            byte[] buf = new byte[cl == null ? 0 : Integer.parseInt(cl.trim())];
            new DataInputStream(session.getInputStream()).readFully(buf);
            req = new JSONObject(new String(buf, StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}
        String auth = session.getHeaders().get("authorization");
        String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        // With no required key set, any Authorization header or none is accepted, while the OpenAI
        // API answers 401 when the key is missing.
        if (requiredKey != null && !requiredKey.equals(key)) {
            return error(Response.Status.UNAUTHORIZED, "Incorrect API key provided", "invalid_request_error");
        }
        synchronized (hits) {
            long now = System.currentTimeMillis();
            while (!hits.isEmpty() && now - hits.getFirst() > 60000L) hits.removeFirst();
            if (rateLimitPerMinute >= 0 && hits.size() >= rateLimitPerMinute) {
                return error(Response.Status.TOO_MANY_REQUESTS, "Rate limit exceeded: " + rateLimitPerMinute + " requests per minute", "rate_limit_error");
            }
            hits.addLast(now);
        }
        if (req == null) return error(Response.Status.BAD_REQUEST, "invalid JSON body", "invalid_request_error");
        JSONArray msgs = req.optJSONArray("messages");
        String prompt = "";
        if (msgs != null) for (int i = msgs.length() - 1; i >= 0; i--) {
            JSONObject m = msgs.optJSONObject(i);
            if (m != null && "user".equals(m.optString("role"))) { prompt = m.optString("content", ""); break; }
        }
        prompts.add(prompt);
        String[] r = answer(prompt);
        // Any model name is accepted and only copied into the reply, while the OpenAI API answers
        // 404 for a model it does not know.
        String model = req.optString("model", "echo");
        if (!req.optBoolean("stream", false)) {
            JSONObject o = new JSONObject();
            try {
                // The reply has no created or usage fields, which the OpenAI API sends, so a
                // caller reading token counts finds none here.
                o.put("id", "chatcmpl-" + System.nanoTime()).put("object", "chat.completion").put("model", model)
                        .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("finish_reason", "stop")
                                .put("message", new JSONObject().put("role", "assistant").put("content", r[1]).put("reasoning_content", r[0]))));
            } catch (Throwable ignored) {}
            return json(Response.Status.OK, o.toString());
        }
        StringBuilder sse = new StringBuilder();
        // No chunk carries a finish_reason and none has id or created, while the OpenAI stream
        // ends its chunks with one whose finish_reason is stop before [DONE].
        for (String piece : pieces(r[0])) sse.append(chunk(model, "reasoning_content", piece));
        for (String piece : pieces(r[1])) sse.append(chunk(model, "content", piece));
        sse.append("data: [DONE]\n\n");
        byte[] b = sse.toString().getBytes(StandardCharsets.UTF_8);
        Response resp = newChunkedResponse(Response.Status.OK, "text/event-stream; charset=utf-8", new ByteArrayInputStream(b));
        resp.addHeader("Cache-Control", "no-cache");
        return resp;
    }

    /** [reasoning, answer] derived from the prompt. */
    static String[] answer(String prompt) {
        int u = prompt.lastIndexOf("用户：");
        int t = prompt.lastIndexOf("<tool_results>");
        int te = t >= 0 ? prompt.indexOf("</tool_results>", t) : -1;
        if (t > u && te > t) {
            String res = prompt.substring(t + "<tool_results>".length(), te).trim();
            return new String[]{"收到宿主工具结果（" + res.length() + " 字），原样回显。", res};
        }
        if (u >= 0) {
            String rest = prompt.substring(u + "用户：".length());
            int end = rest.length();
            for (String stop : new String[]{"\n\n助手：", "\n\n<tool_results>", "\n\n## ", "\n\n[["}) {
                int i = rest.indexOf(stop);
                if (i >= 0 && i < end) end = i;
            }
            String msg = rest.substring(0, end).trim();
            return new String[]{"收到用户消息（" + msg.length() + " 字），原样回显。", msg};
        }
        return new String[]{"收到提示（" + prompt.length() + " 字），原样回显。", prompt};
    }

    private static List<String> pieces(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            int j = Math.min(s.length(), i + 16);
            if (j < s.length() && Character.isHighSurrogate(s.charAt(j - 1))) j++;
            out.add(s.substring(i, j));
            i = j;
        }
        return out;
    }

    private static String chunk(String model, String field, String piece) {
        try {
            JSONObject o = new JSONObject().put("object", "chat.completion.chunk").put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("delta", new JSONObject().put(field, piece))));
            return "data: " + o.toString() + "\n\n";
        } catch (Throwable e) {
            return "";
        }
    }

    private static Response json(Response.IStatus st, String body) {
        return newFixedLengthResponse(st, "application/json; charset=utf-8", body);
    }

    private static Response error(Response.IStatus st, String msg, String type) {
        JSONObject o = new JSONObject();
        try { o.put("error", new JSONObject().put("message", msg).put("type", type)); } catch (Throwable ignored) {}
        return json(st, o.toString());
    }
}
