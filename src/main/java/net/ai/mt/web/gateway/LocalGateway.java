/*
 * Runs a loopback HTTP server that serves bundled assets under web/companion/ for any path, except
 * /__proxy/ paths, whose remainder is a base64url-encoded absolute URL. For a proxied call, serve
 * checks the Host header, then proxy decodes and whitelists the target. It rebuilds the request
 * with WebView cookies and, if needed, a bearer token from companion_token.txt, and sends it
 * through OkHttp. Upstream Set-Cookie values go back to the CookieManager, and the body is
 * streamed back chunked. ClosingInputStream ties the upstream response's lifetime to that stream.
 */
package net.ai.mt.web.gateway;

import android.content.Context;
import android.util.Base64;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ai.mt.core.util.Http;
import net.ai.mt.store.base.DataDirs;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 本地网关服务器 — WEB 源的核心。
 * <p>在 {@code 127.0.0.1} 起一个端口：
 * <ul>
 *   <li>{@code /…}：从 assets 服务伴侣页（{@code web/companion/}）</li>
 *   <li>{@code /__proxy/{base64url(url)}}：把请求转发到白名单内的目标主机，
 *       并<strong>复用 WebView 的 CookieManager 登录 cookie</strong></li>
 * </ul>
 * 同源伴侣页 {@code fetch('/__proxy/'+...)} 即复用浏览器登录态。
 */
public class LocalGateway extends NanoHTTPD {

    /** 代理路径前缀。 */
    public static final String PROXY_PREFIX = "/__proxy/";

    /**
     * Asset paths are resolved relative to this directory inside the app's assets.
     */
    private static final String ASSET_DIR = "web/companion/";
    /**
     * The application context is kept so that a passed-in Activity is not retained by the
     * long-lived server.
     */
    private final Context appCtx;

    /** 代理白名单。 */
    private static final Set<String> ALLOWED_HOSTS = new HashSet<>(java.util.Arrays.asList(
            "chat.deepseek.com"));

    /** 找一个本地可用端口；失败时退回 8947。 */
    public static int freePort() {
        try {
            // Binding port 0 lets the OS pick a free port, and the socket is closed right away so
            // the gateway can bind that port.
            ServerSocket s = new ServerSocket(0);
            int p = s.getLocalPort();
            s.close();
            return p;
        } catch (Throwable t) {
            // Any failure falls back to a fixed port.
            return 8947;
        }
    }

    public LocalGateway(Context ctx, int port) {
        // Binding to the loopback address means only local clients can connect.
        super("127.0.0.1", port);
        this.appCtx = ctx.getApplicationContext();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Any exception in either branch becomes a 500 response with the message as plain text, so
        // a request always gets a response.
        try {
            String uri = session.getUri();
            if (uri != null && uri.startsWith(PROXY_PREFIX)) {
                // Only proxy requests get the Host check; asset requests are served for any Host.
                if (!isLocalHostHeader(session)) {
                    return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "forbidden");
                }
                return proxy(session, uri.substring(PROXY_PREFIX.length()));
            }
            return serveAsset(uri);
        } catch (Throwable t) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                    "gateway error: " + t.getMessage());
        }
    }

    // ── 静态资源 ──

    private Response serveAsset(String uri) {
        if (uri == null) uri = "";
        // Example: "/js/app.js?v=2" becomes "js/app.js", and "/" or "/sub/" get "agent.html"
        // appended.
        String rel = uri.startsWith("/") ? uri.substring(1) : uri;
        int q = rel.indexOf('?');
        if (q >= 0) rel = rel.substring(0, q);
        if (rel.isEmpty() || rel.endsWith("/")) rel = rel + "agent.html";
        // This check runs after the query is cut and the default name is added, so no path
        // containing ".." reaches the asset manager.
        if (rel.contains("..")) return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "forbidden");
        try {
            // A missing file throws here and falls to the 404 branch. The whole asset is buffered
            // so a fixed length can be sent.
            InputStream in = appCtx.getAssets().open(ASSET_DIR + rel);
            byte[] data = readAll(in);
            return newFixedLengthResponse(Response.Status.OK, mimeOf(rel),
                    new ByteArrayInputStream(data), data.length);
        } catch (Throwable t) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found: " + rel);
        }
    }

    // ── 反向代理 ──

    private Response proxy(IHTTPSession session, String b64) {
        final String target;
        try {
            // Maps the URL-safe alphabet back to the standard one before decoding; input that
            // fails to decode yields a 400.
            byte[] raw = Base64.decode(b64.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
            target = new String(raw, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "bad target");
        }
        // Rejects anything but http and https URLs, such as relative strings, before the host
        // check.
        if (!target.startsWith("http://") && !target.startsWith("https://")) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "bad target");
        }
        // An unparseable URL gives an empty host, which isAllowedHost refuses.
        final String targetHost = hostOf(target);
        if (!isAllowedHost(targetHost)) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain",
                    "host not allowed: " + targetHost);
        }

        // 请求 body 也可以经 X-DSPP-Body-B64 头以 base64 携带。
        Response okResp;
        okhttp3.Response conn = null;
        try {
            // A missing method defaults to GET.
            String method = session.getMethod() == null ? "GET" : session.getMethod().name();
            byte[] body = readRequestBody(session);
            // body 为空且头里有 base64 编码的真实 body → 解码后用
            if ((body == null || body.length == 0)) {
                String hb = null;
                Map<String, String> hh = session.getHeaders();
                if (hh != null) {
                    for (Map.Entry<String, String> e : hh.entrySet()) {
                        if (e.getKey() != null && e.getKey().equalsIgnoreCase("x-dspp-body-b64")) {
                            hb = e.getValue(); break;
                        }
                    }
                }
                if (hb != null && !hb.isEmpty()) {
                    try { body = Base64.decode(hb, Base64.DEFAULT); } catch (Throwable ignored) {}
                }
            }

            Request.Builder rb = new Request.Builder().url(target);
            Map<String, String> reqHeaders = session.getHeaders();
            // 保留 Authorization/X-* 等，丢弃 host/cookie/accept-encoding/content-length/
            //   connection/origin/referer；Cookie 由 CookieManager 补，Accept-Encoding 下面另设。
            String authAlready = null;
            if (reqHeaders != null) {
                for (Map.Entry<String, String> e : reqHeaders.entrySet()) {
                    String k = e.getKey();
                    if (k == null) continue;
                    String lk = k.toLowerCase(java.util.Locale.ROOT);
                    if (lk.equals("host") || lk.equals("cookie") || lk.equals("accept-encoding")
                            || lk.equals("content-length") || lk.equals("connection")
                            || lk.equals("origin") || lk.equals("referer")) continue;
                    if (lk.equals("x-dspp-body-b64")) continue;            // 已用，不再转发
                    // The client's own Authorization value is remembered, so the token file below
                    // is used only when that value is missing or blank.
                    if (lk.equals("authorization")) authAlready = e.getValue();
                    rb.header(k, e.getValue());
                }
            }
            // 复用 WebView 登录 cookie
            try {
                android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
                // Cookies are looked up for the full target URL, so the CookieManager applies its
                // own domain and path matching.
                String cookie = cm.getCookie(target);
                if (cookie != null && !cookie.isEmpty()) rb.header("Cookie", cookie);
            } catch (Throwable ignored) {}

            // 请求未带 Authorization 时，用 companion_token.txt 里的 token 补上 Bearer 头。
            if (isAllowedHost(targetHost) && (authAlready == null || authAlready.trim().isEmpty())) {
                try {
                    java.io.File tf = DataDirs.modelFile(appCtx, "companion_token.txt");
                    if (tf.isFile()) {
                        // The file content is trimmed and prefixed with "Bearer " unless it
                        // already starts with it. A missing or empty file adds nothing.
                        String tok = new String(readAll(new java.io.FileInputStream(tf)),
                                java.nio.charset.StandardCharsets.UTF_8).trim();
                        if (!tok.isEmpty()) rb.header("Authorization", tok.startsWith("Bearer ") ? tok : ("Bearer " + tok));
                    }
                } catch (Throwable ignored) {}
            }
            rb.header("Accept-Encoding", "identity"); // 要求上游不压缩
            // OkHttp rejects a body on GET and HEAD, so those are built with null. Other methods
            // always get a body, empty if none was read, because OkHttp requires one for methods
            // such as POST. The body has no media type, so the Content-Type header copied from the
            // client is what the upstream sees.
            boolean isBodyless = "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
            if (isBodyless) {
                rb.method(method.toUpperCase(java.util.Locale.ROOT), null);
            } else {
                rb.method(method.toUpperCase(java.util.Locale.ROOT),
                        RequestBody.create(null, body == null ? new byte[0] : body));
            }

            // 长超时：上游首个 token 可能较慢。
            conn = Http.of(15, 300).newCall(rb.build()).execute();
            // The upstream status code and reason are passed through unchanged via status().
            int code = conn.code(); String msg = conn.message();
            String ct = conn.header("Content-Type");
            // A response without a Content-Type is sent as generic binary.
            if (ct == null) ct = "application/octet-stream";
            // 把上游 Set-Cookie 写回 CookieManager，后续请求带上新 cookie。
            try {
                java.util.List<String> sc = conn.headers("Set-Cookie");
                if (sc != null && !sc.isEmpty()) {
                    android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
                    for (String one : sc) {
                        if (one == null || one.isEmpty()) continue;
                        cm.setCookie(target, one);
                    }
                    // flush persists the updated cookies, so both the WebView and later proxy
                    // calls see them.
                    cm.flush();
                }
            } catch (Throwable ignored) {}
            // A null body becomes an empty stream so the chunked response still completes.
            final InputStream src = conn.body() == null
                    ? new java.io.ByteArrayInputStream(new byte[0])
                    : conn.body().byteStream();
            // 包一层：EOF、读取异常或 close 时关闭上游 Response，释放连接。
            InputStream stream = new ClosingInputStream(src, conn);
            // A chunked response relays the upstream body as it arrives instead of buffering it,
            // which streamed replies need.
            okResp = newChunkedResponse(status(code, msg), ct, stream);
            for (String k : conn.headers().names()) {
                if (k == null) continue;
                String lk = k.toLowerCase(java.util.Locale.ROOT);
                // content-type 已作为响应类型传入；长度/传输/连接头与本地 chunked 帧冲突；
                // content-encoding 也不转发。
                if (lk.equals("content-type") || lk.equals("content-length") || lk.equals("content-encoding")
                        || lk.equals("transfer-encoding") || lk.equals("connection")) continue;
                String v = conn.header(k);
                if (v != null) okResp.addHeader(k, v);
            }
            // 正常返回时由 ClosingInputStream 负责关闭响应；只有异常路径在 finally 里关 conn。
            conn = null;
            return okResp;
        } catch (Throwable t) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                    "proxy error: " + t.getMessage());
        } finally {
            // Closes the upstream response only when an exception occurred before
            // ClosingInputStream took ownership of it.
            if (conn != null) try { conn.close(); } catch (Throwable ignored) {}
        }
    }

    /** 请求的 Host 头须指向本网关自身（127.0.0.1 / localhost）。 */
    private boolean isLocalHostHeader(IHTTPSession session) {
        Map<String, String> h = session.getHeaders();
        String host = h == null ? null : h.get("host");
        // A request without a Host header passes the check.
        if (host == null) return true;
        String v = host.trim().toLowerCase(java.util.Locale.ROOT);
        int port = getListeningPort();
        // Accepts the bare loopback names, or those names with this server's own listening port.
        // Any other name or port gets a 403.
        return v.equals("127.0.0.1") || v.equals("localhost")
                || v.equals("127.0.0.1:" + port) || v.equals("localhost:" + port);
    }

    /** 抽 URL 的 host，仅用于白名单校验。 */
    private static String hostOf(String url) {
        try {
            java.net.URI u = new java.net.URI(url);
            String host = u.getHost();
            return host == null ? "" : host.toLowerCase(java.util.Locale.ROOT);
        } catch (Throwable t) {
            return "";
        }
    }

    /** 白名单校验：精确 host 或 .deepseek.com 子域。 */
    private static boolean isAllowedHost(String host) {
        // Apart from exact set entries, any subdomain of the suffix passes. The bare apex domain
        // matches neither test and is refused.
        if (host == null || host.isEmpty()) return false;
        if (ALLOWED_HOSTS.contains(host)) return true;
        // 子域兜底
        if (host.endsWith(".deepseek.com")) return true;
        return false;
    }

    /** 按 Content-Length 读取请求 body；无或出错时返回空数组。 */
    private static byte[] readRequestBody(IHTTPSession session) {
        try {
            Map<String, String> h = session.getHeaders();
            String cl = null;
            if (h != null) {
                for (Map.Entry<String, String> e : h.entrySet()) {
                    if (e.getKey() != null && e.getKey().equalsIgnoreCase("content-length")) {
                        cl = e.getValue(); break;
                    }
                }
            }
            if (cl == null) return new byte[0];
            // A non-numeric length throws and is caught, giving an empty body.
            int len = Integer.parseInt(cl.trim());
            if (len <= 0) return new byte[0];
            InputStream in = session.getInputStream();
            // Reads at most len bytes in 8 KB chunks and returns what was read if the stream ends
            // early. Example: Content-Length 20000 takes reads of 8192, 8192 and 3616.
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(len);
            byte[] buf = new byte[8192];
            int remain = len;
            while (remain > 0) {
                int n = in.read(buf, 0, Math.min(buf.length, remain));
                if (n < 0) break;
                bos.write(buf, 0, n);
                remain -= n;
            }
            return bos.toByteArray();
        } catch (Throwable t) {
            return new byte[0];
        }
    }

    private static Response.IStatus status(final int code, final String desc) {
        return new Response.IStatus() {
            @Override public int getRequestStatus() { return code; }
            // Example: code 200 with message "OK" gives "200 OK", and a null message leaves "200
            // ".
            @Override public String getDescription() { return code + " " + (desc == null ? "" : desc); }
        };
    }

    private static String mimeOf(String rel) {
        String r = rel.toLowerCase(java.util.Locale.ROOT);
        if (r.endsWith(".html")) return "text/html";
        if (r.endsWith(".js")) return "application/javascript";
        if (r.endsWith(".json")) return "application/json";
        if (r.endsWith(".css")) return "text/css";
        if (r.endsWith(".png")) return "image/png";
        if (r.endsWith(".jpg") || r.endsWith(".jpeg")) return "image/jpeg";
        if (r.endsWith(".svg")) return "image/svg+xml";
        // Unknown extensions are served as plain text.
        return "text/plain";
    }

    /** 在 EOF、读取异常或 close 时关闭所给资源（只关一次）。 */
    private static final class ClosingInputStream extends FilterInputStream {
        private final Closeable closeable;
        /**
         * This flag makes sure the wrapped resource is closed at most once, whichever of EOF, read
         * error or close comes first.
         */
        private boolean closed;

        ClosingInputStream(InputStream in, Closeable c) { super(in); closeable = c; }

        private void closeQuietly() {
            if (closed) return;
            closed = true;
            try { closeable.close(); } catch (Throwable ignored) {}
        }

        @Override public int read() throws IOException {
            try {
                int c = super.read();
                if (c < 0) closeQuietly();
                return c;
            }
            catch (IOException e) { closeQuietly(); throw e; }
        }
        /**
         * FilterInputStream's read(byte[]) delegates to this method, so bulk reads also trigger
         * the close at EOF.
         */
        @Override public int read(byte[] b, int off, int len) throws IOException {
            try {
                int n = super.read(b, off, len);
                if (n < 0) closeQuietly();
                return n;
            }
            catch (IOException e) { closeQuietly(); throw e; }
        }
        @Override public void close() throws IOException {
            // The wrapped stream is closed first, and the resource is still released if that close
            // throws.
            try { super.close(); } finally { closeQuietly(); }
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        return bos.toByteArray();
    }
}
