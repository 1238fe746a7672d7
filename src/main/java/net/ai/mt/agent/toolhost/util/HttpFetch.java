/*
 * Runs one GET or POST through the shared client from Http.get() and returns a two-element String
 * array. Index 0 is "1" or "0". Index 1 holds either the status line plus body, or an error
 * message. fetch checks the scheme, builds the request, reads the body through readStream and
 * truncates it, and closes the response on every path.
 */
package net.ai.mt.agent.toolhost.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import net.ai.mt.core.util.Http;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** http/https GET/POST（OkHttp 共享实例）。 */
public final class HttpFetch {
    private HttpFetch() {}

    /** 返回 {success, content}。 */
    public static String[] fetch(String url, String method, String body) {
        if (url == null || url.isEmpty()) return new String[]{"0", "缺少 url 参数"};
        if (!url.startsWith("http://") && !url.startsWith("https://")) return new String[]{"0", "仅支持 http/https"};
        Response resp = null;
        try {
            String m = method == null ? "GET" : method.toUpperCase(Locale.ROOT);
            Request.Builder rb = new Request.Builder().url(url);
            // Any other method, or a POST with a null or empty body, goes out as a plain GET; a
            // POST body is sent as UTF-8 JSON.
            if ("POST".equals(m) && body != null && !body.isEmpty()) {
                rb.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.getBytes("UTF-8")));
            }
            resp = Http.get().newCall(rb.build()).execute();
            int code = resp.code();
            String text = readStream(resp.body().byteStream());
            // Keeps at most 30000 chars, then appends the truncation marker.
            if (text.length() > 30000) text = text.substring(0, 30000) + "\n…（截断）";
            // Non-2xx responses still report "1"; the status code only appears in the text.
            return new String[]{"1", "HTTP " + code + "\n" + text};
        } catch (Throwable e) {
            return new String[]{"0", "请求失败: " + e.getMessage()};
        } finally {
            if (resp != null) try { resp.close(); } catch (Throwable ignore) {}
        }
    }

    private static String readStream(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            // Reading by lines turns CRLF into \n and adds \n after the last line even when the
            // body had none.
            String ln;
            while ((ln = br.readLine()) != null) sb.append(ln).append("\n");
        } finally {
            try { br.close(); } catch (Throwable ignore) {}
        }
        return sb.toString();
    }
}
