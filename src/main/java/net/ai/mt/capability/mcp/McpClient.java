/*
 * Speaks JSON-RPC to MCP servers over HTTP and reads replies that come back as plain JSON or as an
 * SSE event stream. Each endpoint is first normalized into a key, and that key indexes the cached
 * session id, the handshake flag and the token lookup. mcpCall performs the handshake on first use
 * of an endpoint, and the handshake stores the server's session id before sending the initialized
 * notification. A 400 or 404 reply clears both cached entries, so the next call handshakes again.
 * mcpListTools and mcpTest are built on mcpCall. A token is only attached once setAppContext has
 * supplied a Context.
 */
package net.ai.mt.capability.mcp;

import net.ai.mt.store.McpServerStore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class McpClient {
    private McpClient() {}

    /**
     * Cuts to at most n chars; null gives "", so callers can append error bodies without checks.
     */
    private static String take(String s, int n) {
        if (s == null) return "";
        return s.length() <= n ? s : s.substring(0, n);
    }

    /**
     * Buffers the whole body in memory and decodes it as UTF-8; any read error discards what was
     * read and yields "". The stream is closed by the caller's Response.close().
     */
    private static String readStream(java.io.InputStream in) {
        if (in == null) return "";
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Throwable e) { return ""; }
    }

    public static String shortHostPublic(String url) { return shortHost(url); }
    /**
     * Builds a short label: the first label of the host, plus the port when one is given, e.g.
     * host a.b with port 9000 gives "a:9000". A URL that fails to parse, or a null or empty host
     * part, gives "srv".
     */
    private static String shortHost(String url) {
        if (url == null) return "srv";
        try {
            if (url.startsWith("http")) {
                java.net.URL u = new java.net.URL(url);
                String h = u.getHost();
                int dot = h.indexOf('.');
                String s = dot > 0 ? h.substring(0, dot) : h;
                // An explicit port is kept, so servers on one host but different ports get their own key.
                return s.isEmpty() ? "srv" : u.getPort() < 0 ? s : s + ":" + u.getPort();
            }
            // Scheme-less input is cut at the first ':' and then the first '/', so "box:8080/mcp"
            // gives "box".
            String s = url; int c = s.indexOf(':'); if (c >= 0) s = s.substring(0, c);
            int sl = s.indexOf('/'); if (sl >= 0) s = s.substring(0, sl);
            return s.isEmpty() ? "srv" : s;
        } catch (Throwable ignored) { return "srv"; }
    }
    /**
     * Maps a normalized endpoint to the latest non-blank Mcp-Session-Id the server returned; it is
     * echoed on later calls and notifications.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, String> mcpSessions = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Only TRUE skips the handshake in mcpCall, so both a missing entry and false (all attempts
     * failed) trigger a new handshake on the next call.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, Boolean> mcpInitialized = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * One id sequence shared by all endpoints, starting at 1.
     */
    private static final java.util.concurrent.atomic.AtomicInteger mcpIdSeq = new java.util.concurrent.atomic.AtomicInteger(1);
    private static int nextMcpId() { return mcpIdSeq.getAndIncrement(); }
    private static String normalizeMcpUrl(String raw) {
        String u = raw == null ? "" : raw.trim();
        if (u.isEmpty()) return u;
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://" + u;
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }
    /**
     * Volatile so a Context set by setAppContext on one thread is seen by threads that make calls
     * later; while null, no Authorization header is sent.
     */
    public static volatile android.content.Context appContext = null;

    /** 从已保存的 MCP 服务器表中按端点取 Token。 */
    private static String mcpTokenFor(android.content.Context ctx, String endpoint) {
        // Saved URLs are normalized before comparing, so a stored "box:8080/" matches the
        // endpoint; the first match wins, and any store error means no token.
        if (ctx == null) return "";
        try {
            JSONArray arr = McpServerStore.loadMcpServers(ctx);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && normalizeMcpUrl(o.optString("url")).equals(endpoint)) {
                    return o.optString("token");
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }
    public static void setAppContext(android.content.Context ctx) { appContext = ctx; }

    /**
     * A body starting with '{' is returned as is; anything else is parsed as SSE, keeping only
     * "data:" lines whose payload starts with '{'. Each data line is judged on its own.
     */
    private static String extractJson(String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return "";
        if (t.startsWith("{")) return t;
        String[] lines = t.split("\\r?\\n");
        java.util.List<String> datas = new java.util.ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("data:")) {
                String d = line.substring(5).trim();
                if (d.startsWith("{")) datas.add(d);
            }
        }
        // 逆序优先取含 result/error 的事件
        String last = null;
        // Forward scan, so the last event containing "result" or "error" (a plain substring test)
        // wins; if none does, the last data event is used.
        for (String d : datas) {
            if (d.contains("\"result\"") || d.contains("\"error\"")) last = d;
        }
        if (last == null && !datas.isEmpty()) last = datas.get(datas.size() - 1);
        return last != null ? last : "";
    }

    /**
     * Immutable holder; in this class first is the success flag and second the payload or an error
     * message.
     */
    public static final class Pair<A, B> {
        public final A first; public final B second;
        public Pair(A f, B s) { first = f; second = s; }
    }

    /**
     * Returns (true, result object as JSON text, or "{}") or (false, message); every exception is
     * turned into a failure rather than thrown.
     */
    public static Pair<Boolean, String> mcpCall(String endpointRaw, String method, JSONObject params) {
        String endpoint = normalizeMcpUrl(endpointRaw);
        if (endpoint.isEmpty()) return new Pair<>(false, "url 为空");
        // "initialize" itself skips the lazy handshake, so mcpTest can send it directly without
        // recursing into mcpInitialize.
        if (!"initialize".equals(method) && !Boolean.TRUE.equals(mcpInitialized.get(endpoint))) {
            Pair<Boolean, String> hand = mcpInitialize(endpoint);
            if (!hand.first) return new Pair<>(false, "握手失败：" + hand.second);
        }
        try {
            okhttp3.Request.Builder rb = new okhttp3.Request.Builder().url(endpoint)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json, text/event-stream");
            String sess = mcpSessions.get(endpoint);
            if (sess != null) rb.header("Mcp-Session-Id", sess);
            String tok = mcpTokenFor(appContext, endpoint);
            if (tok != null && !tok.trim().isEmpty()) rb.header("Authorization", "Bearer " + tok);
            // Each call takes a fresh id from the shared sequence.
            JSONObject body = new JSONObject().put("jsonrpc", "2.0").put("id", nextMcpId()).put("method", method).put("params", params);
            rb.post(okhttp3.RequestBody.create(
                    okhttp3.MediaType.parse("application/json; charset=utf-8"),
                    body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            okhttp3.Response conn = net.ai.mt.core.util.Http.of(15, 45).newCall(rb.build()).execute();
            try {
                int code = conn.code();
                String hsess = conn.header("Mcp-Session-Id");
                // Any non-blank session header is saved before the status check, so even error
                // replies can refresh the session.
                if (hsess != null && !hsess.trim().isEmpty()) mcpSessions.put(endpoint, hsess);
                // 202 has no JSON-RPC body to read and counts as success with "{}".
                if (code == 202) return new Pair<>(true, "{}");
                String ctype = conn.header("Content-Type");
                String ctypeLower = ctype == null ? "" : ctype.toLowerCase();
                String text = readStream(conn.body().byteStream());
                // An event-stream reply with an empty body is a failure whatever the status code.
                if (ctypeLower.contains("event-stream") && text.trim().isEmpty())
                    return new Pair<>(false, "SSE 响应无数据");
                if (code >= 200 && code <= 299) {
                    String jsonStr = extractJson(text);
                    if (jsonStr.trim().isEmpty()) return new Pair<>(false, "空响应");
                    // Malformed JSON throws here and surfaces through the outer catch as "调用失败".
                    JSONObject root = new JSONObject(jsonStr);
                    JSONObject err = root.optJSONObject("error");
                    if (err != null) return new Pair<>(false, "MCP 错误 " + err.optInt("code") + ": " + err.optString("message"));
                    JSONObject result = root.optJSONObject("result");
                    return new Pair<>(true, result != null ? result.toString() : "{}");
                }
                // The server no longer knows the session, so both entries are dropped to force a
                // fresh handshake on the next call; this reply is still reported as failed.
                if (code == 404 || code == 400) { mcpSessions.remove(endpoint); mcpInitialized.remove(endpoint); }
                return new Pair<>(false, "HTTP " + code + ": " + take(text, 200));
            } finally {
                try { conn.close(); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) { return new Pair<>(false, "调用失败: " + t.getMessage()); }
    }

    /**
     * Tries the newer protocol version twice and then the older one twice, pausing 250 ms between
     * attempts of one version, so at most four requests are sent. The session is dropped before
     * switching versions. Success sets the flag true; total failure sets it false and returns the
     * last error.
     */
    public static Pair<Boolean, String> mcpInitialize(String endpointRaw) {
        String endpoint = normalizeMcpUrl(endpointRaw);
        String lastErr = "未知错误";
        for (String ver : new String[]{ "2025-06-18", "2024-11-05" }) {
            for (int attempt = 1; attempt <= 2; attempt++) {
                Pair<Boolean, String> r = mcpInitializeOnce(endpoint, ver);
                if (r.first) { mcpInitialized.put(endpoint, true); return new Pair<>(true, "ok(" + ver + ")"); }
                lastErr = r.second;
                if (attempt < 2) { try { Thread.sleep(250); } catch (InterruptedException ignored) {} }
            }
            mcpSessions.remove(endpoint);
        }
        mcpInitialized.put(endpoint, false);
        return new Pair<>(false, lastErr);
    }

    /**
     * Sends no session header, since the server issues the session in its reply. Success requires
     * a 2xx status and no JSON-RPC error; an empty body also counts as success.
     */
    private static Pair<Boolean, String> mcpInitializeOnce(String endpoint, String protocolVersion) {
        try {
            okhttp3.Request.Builder rb = new okhttp3.Request.Builder().url(endpoint)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json, text/event-stream");
            String tok = mcpTokenFor(appContext, endpoint);
            if (tok != null && !tok.trim().isEmpty()) rb.header("Authorization", "Bearer " + tok);
            JSONObject params = new JSONObject().put("protocolVersion", protocolVersion)
                    .put("capabilities", new JSONObject())
                    .put("clientInfo", new JSONObject().put("name", "DeepSeekAgent").put("version", "1.0"));
            JSONObject body = new JSONObject().put("jsonrpc", "2.0").put("id", nextMcpId()).put("method", "initialize").put("params", params);
            rb.post(okhttp3.RequestBody.create(
                    okhttp3.MediaType.parse("application/json; charset=utf-8"),
                    body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            okhttp3.Response conn = net.ai.mt.core.util.Http.of(15, 30).newCall(rb.build()).execute();
            try {
                int code = conn.code();
                String headerSess = conn.header("Mcp-Session-Id");
                String text = readStream(conn.body().byteStream());
                if (code < 200 || code > 299) return new Pair<>(false, "HTTP " + code + ": " + take(text, 200));
                // The session is stored only on a 2xx reply, so a rejected attempt leaves the
                // cache unchanged.
                if (headerSess != null && !headerSess.trim().isEmpty()) mcpSessions.put(endpoint, headerSess);
                String jsonStr = extractJson(text);
                if (!jsonStr.trim().isEmpty()) {
                    JSONObject root = new JSONObject(jsonStr);
                    JSONObject err = root.optJSONObject("error");
                    if (err != null) return new Pair<>(false, "握手错误: " + err.optString("message"));
                }
            } finally {
                try { conn.close(); } catch (Throwable ignored) {}   // 确保连接与 InputStream 都被释放
            }
            // The initialized notification is sent after the response is closed and already
            // carries the new session id. Its failure does not undo the handshake.
            try { mcpNotify(endpoint, "notifications/initialized", new JSONObject()); } catch (Throwable ignored) {}
            return new Pair<>(true, "ok");
        } catch (Throwable t) { return new Pair<>(false, t.getMessage() == null ? "未知错误" : t.getMessage()); }
    }

    /**
     * Sends a JSON-RPC notification, which has no id, and never reads the reply. Errors while
     * executing or closing are swallowed; only errors while building the request reach the caller.
     */
    private static void mcpNotify(String endpoint, String method, JSONObject params) throws Exception {
        okhttp3.Request.Builder rb = new okhttp3.Request.Builder().url(endpoint)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream");
        String sess = mcpSessions.get(endpoint);
        if (sess != null) rb.header("Mcp-Session-Id", sess);
        String tok = mcpTokenFor(appContext, endpoint);
        if (tok != null && !tok.trim().isEmpty()) rb.header("Authorization", "Bearer " + tok);
        JSONObject body = new JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params);
        rb.post(okhttp3.RequestBody.create(
                okhttp3.MediaType.parse("application/json; charset=utf-8"),
                body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        okhttp3.Response c = null;
        try { c = net.ai.mt.core.util.Http.of(8, 8).newCall(rb.build()).execute(); } catch (Throwable ignored) {
        } finally { if (c != null) try { c.close(); } catch (Throwable ignored) {} }
    }

    /**
     * Retries once after 300 ms, and each mcpCall may handshake again. A reply that fails to parse
     * still returns true with the tools collected so far, and a missing name or description
     * becomes "".
     */
    public static Pair<Boolean, java.util.List<Pair<String, String>>> mcpListTools(String endpointRaw) {
        Pair<Boolean, String> r = mcpCall(endpointRaw, "tools/list", new JSONObject());
        if (!r.first) {
            try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            r = mcpCall(endpointRaw, "tools/list", new JSONObject());
        }
        java.util.List<Pair<String, String>> tools = new java.util.ArrayList<>();
        if (!r.first) return new Pair<>(false, tools);
        try {
            JSONObject root = new JSONObject(r.second);
            JSONArray arr = root.optJSONArray("tools");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject t = arr.optJSONObject(i);
                    if (t != null) tools.add(new Pair<>(t.optString("name"), t.optString("description")));
                }
            }
        } catch (Throwable ignored) {}
        return new Pair<>(true, tools);
    }

    /**
     * On success returns the tool count as text. Otherwise it collects a diagnosis: a direct
     * initialize using the older protocol version, then a plain GET that reports whatever status
     * comes back.
     */
    public static Pair<Boolean, String> mcpTest(String url) {
        String normalized = normalizeMcpUrl(url);
        Pair<Boolean, java.util.List<Pair<String, String>>> lr = mcpListTools(url);
        if (lr.first) return new Pair<>(true, String.valueOf(lr.second.size()));
        String init;
        String probe;
        try {
            // Sent through mcpCall, this initialize neither sets the handshake flag nor sends the
            // initialized notification; only its message text is used.
            init = mcpCall(normalized, "initialize",
                    new JSONObject().put("protocolVersion", "2024-11-05").put("capabilities", new JSONObject())
                            .put("clientInfo", new JSONObject().put("name", "diag").put("version", "1"))).second;
        } catch (Throwable t) { init = String.valueOf(t.getMessage()); }
        try {
            // Any status counts as a probe result, since the point is only to show whether
            // something answers at the endpoint.
            okhttp3.Response c = net.ai.mt.core.util.Http.of(8, 8).newCall(
                    new okhttp3.Request.Builder().url(normalized).build()).execute();
            try { probe = "GET 探测 → HTTP " + c.code(); } finally { try { c.close(); } catch (Throwable ignored) {} }
        } catch (Throwable t) { probe = "GET 探测失败 → " + t.getMessage(); }
        return new Pair<>(false,
                "无法连接。诊断：\n" +
                "· 端点：" + normalized + "\n" +
                "· 握手：" + take(init, 200) + "\n" +
                "· " + probe + "\n" +
                "常见原因：①地址/端口错 ②服务未启动 ③需要 Token（已支持）"
                + "④服务非 streamable-http（如仅 SSE 需 /sse 路径）"
                + "⑤明文 HTTP 被系统拦截（已放行）");
    }

}
