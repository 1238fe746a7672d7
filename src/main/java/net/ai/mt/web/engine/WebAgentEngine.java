/*
 * Runs chat turns through an invisible WebView that loads /agent.html from a LocalGateway on a
 * free loopback port and hangs in the 1x1 window of a WebOverlayHost. askEngine stores a callback
 * under a request id, checks that the page's stream function exists, then evaluates the stream
 * call with the stored token in front of it. The page answers through the StageBridge interface;
 * bridge calls are posted to the main looper, where results are routed by reqId and stream deltas
 * are merged into 200 ms flushes. The token lives in companion_token.txt and is re-injected on
 * page finish, on onReady and after refreshLoginToken; initAgent must run before the WebView-based
 * calls.
 */
package net.ai.mt.web.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import net.ai.mt.chat.api.ChatProvider;
import net.ai.mt.chat.api.ChatRequest;
import net.ai.mt.chat.api.RetryPolicy;
import net.ai.mt.web.api.WebChatProvider;
import net.ai.mt.web.gateway.LocalGateway;

import org.json.JSONObject;

/** WebView 引擎：
 *  <p>WebView 加载本地 gateway 页面 /agent.html（http://127.0.0.1:port）。
 *  每轮 askEngine() 调 __agentChatStream(...) 并带上 reqId，
 *  onChatResult() 靠 reqId 路由回对应 pending 回调。 */
public class WebAgentEngine implements WebChatProvider {
    /** Web 平台重试策略。 */
    private static final RetryPolicy WEB_RETRY_POLICY = WebRetryPolicy.INSTANCE;
    /**
     * onEngineResult receives results that have no pending callback; onEngineStreamDelta receives
     * the merged stream flushes from flushStreamNow.
     */
    public interface Host extends ChatProvider.Host {
        void onEngineResult(JSONObject json);
        void onEngineStreamDelta(String fullReasoning, String fullAccum, boolean done);
    }

    public interface Cb extends ChatProvider.Cb { void onResult(JSONObject result); }

    // WebView 向 Java 投递结果的 JS 桥，注册名 DSPPStage
    public class StageBridge {
        /**
         * Returns the trimmed token file contents, or "" when the file is missing or any read
         * fails, so the page always gets a string.
         */
        @JavascriptInterface
        public String getToken() {
            try {
                java.io.File tf = net.ai.mt.store.base.DataDirs.modelFile(context, "companion_token.txt");
                return tf.isFile() ? readText(tf).trim() : "";
            } catch (Throwable e) { return ""; }
        }
        @JavascriptInterface
        public void onChatResult(final String json) {
            JSONObject parsed;
            // Malformed JSON becomes an empty object so a callback still fires instead of the
            // request hanging.
            try { parsed = new JSONObject(json); } catch (Throwable e) { parsed = new JSONObject(); }
            final JSONObject o = parsed;
            final String rid = parsed.optString("reqId", "");
            main.post(new Runnable() { public void run() {
                // A reqId picks its own callback; without one the most recent request's callback
                // is used. remove means each callback fires at most once. Example: with r1 and r2
                // pending, a result lacking reqId goes to r2 and r1 stays pending. With nothing
                // found, the host gets the result.
                ChatProvider.Cb cb = (rid != null && !rid.isEmpty())
                        ? pendingCbs.remove(rid)
                        : (lastReqId != null ? pendingCbs.remove(lastReqId) : null);
                if (cb != null) cb.onResult(o);
                else if (host != null) host.onEngineResult(o);
            }});
        }
        @JavascriptInterface
        public void onReady() {
            // Posted because the WebView may only be touched on the main thread.
            main.post(new Runnable() { public void run() { injectToken(); } });
        }
        @JavascriptInterface
        public void onDeleteResult(final boolean ok) {
            // The id is taken and cleared on the bridge thread before posting; only one delete is
            // tracked, and a null id drops the result.
            final String wid = pendingDeleteWebId;
            pendingDeleteWebId = null;
            main.post(new Runnable() { public void run() {
                ChatProvider.Host h = host;
                if (h != null && wid != null) h.onDeleteResult(wid, ok);
            }});
        }
        @JavascriptInterface
        public void onWebSession(String id) {
            // Stored directly without posting; an empty id clears it.
            currentWebSessionId = (id != null && !id.isEmpty()) ? id : null;
        }
        @JavascriptInterface
        public void onUploadResult(String id) {
            // The id is stored before countDown so the thread waiting in uploadFile sees it once
            // released.
            pendingUploadId = (id != null && !id.isEmpty()) ? id : null;
            CountDownLatch l = uploadLatch;
            if (l != null) l.countDown();
        }
        @JavascriptInterface
        public void onStreamDelta(String reasoning, String answer, boolean done) {
            // Nulls become "" before the strings cross to the main thread.
            String r = reasoning == null ? "" : reasoning;
            String text = answer == null ? "" : answer;
            main.post(new Runnable() { public void run() { bufferStreamDelta(r, text, done); } });
        }
    }

    private final Context context;
    private volatile ChatProvider.Host host;
    private volatile net.ai.mt.chat.api.ChatProvider.StreamObserver streamObserver;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks keyed by request id; concurrent because askEngine adds from the caller's thread
     * and the main thread removes.
     */
    private final java.util.Map<String, ChatProvider.Cb> pendingCbs =
            new java.util.concurrent.ConcurrentHashMap<String, ChatProvider.Cb>();
    /**
     * Fallback target for results that carry no reqId.
     */
    private volatile String lastReqId = null;
    private final java.util.concurrent.atomic.AtomicLong reqSeq =
            new java.util.concurrent.atomic.AtomicLong(0);
    /**
     * Shared by uploadFile and onUploadResult, so only one upload can be in flight at a time.
     */
    private java.util.concurrent.CountDownLatch uploadLatch = null;
    private String pendingUploadId = null;
    /**
     * Latest buffered stream values, touched only on the main thread.
     */
    private String pendingReasoning = "", pendingAnswer = "";
    private boolean pendingDone = false;
    private boolean flushScheduled = false;

    private WebView webView;
    private boolean thinking = true;
    /**
     * Overwritten by each askEngine that has a request.
     */
    private String attachmentIdsJson = "[]";
    private boolean tokenRefreshing = false;
    private volatile String currentWebSessionId = null;

    // Web 隐藏 overlay 宿主（attach/detach 单点管理）
    private WebOverlayHost overlayHost;
    // 删除结果路由：pending webSessionId
    private volatile String pendingDeleteWebId = null;
    // 本地 gateway，用随机空闲端口启动
    private LocalGateway gateway;
    /**
     * Stays 0 when the gateway failed to start.
     */
    private int gatewayPort;

    public WebAgentEngine(Context context, ChatProvider.Host host) {
        this.context = context;
        this.host = host;
    }

    @Override
    public String preflightError() {
        String tok = "";
        try {
            java.io.File tf = net.ai.mt.store.base.DataDirs.modelFile(context, "companion_token.txt");
            tok = tf.isFile() ? readText(tf).trim() : "";
        } catch (Throwable e) { tok = ""; }
        // A missing, unreadable or under-8-character token returns the not-logged-in message; null
        // means the engine may be used.
        if (tok == null || tok.length() < 8) return "未登录：请先到网页版模式登录，并发送一条消息以获取登录态";
        return null;
    }

    @Override
    public void setStreamObserver(net.ai.mt.chat.api.ChatProvider.StreamObserver observer) {
        this.streamObserver = observer;
    }

    public void setHost(ChatProvider.Host h) { this.host = h; }
    public WebView getWebView() { return webView; }

    public void setThinking(boolean t) { thinking = t; }
    public void setAttachmentIdsJson(String idsJson) { attachmentIdsJson = idsJson == null ? "[]" : idsJson; }
    public String getCurrentWebSessionId() { return currentWebSessionId; }
    public void clearWebSessionId() { currentWebSessionId = null; }

    /**
     * 删除指定 Web 端会话（结果经 StageBridge.onDeleteResult 按 pendingDeleteWebId 路由到 Host.onDeleteResult）。
     */
    public void deleteWebSession(final String webId) {
        // Without a WebView the host is told at once that the delete failed.
        if (webId == null || webId.isEmpty()) return;
        if (webView == null) {
            ChatProvider.Host h = host;
            if (h != null) h.onDeleteResult(webId, false);
            return;
        }
        // Set before the script runs so onDeleteResult can pair the answer with this id.
        pendingDeleteWebId = webId;
        try { evalJs(WebJsProtocol.deleteSessionCall(webId), null); } catch (Throwable ignored) {}
    }

    @Override
    public void resetSession() {
        // The local id is cleared first; the script checks the page function exists, so a missing
        // one is a no-op.
        clearWebSessionId();
        try { evalJs("try{window.__agentNewSession&&window.__agentNewSession();}catch(e){}"); } catch (Throwable ignored) {}
    }

    @Override
    public String serverSessionId() { return currentWebSessionId; }

    @Override
    public void deleteServerSession(String id) { deleteWebSession(id); }

    @Override
    public String uploadAttachment(byte[] data, String filename) {
        if (data == null) return null;
        // NO_WRAP keeps the base64 on one line for the script literal; the call blocks like
        // uploadFile.
        return uploadFile(android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP), filename);
    }

    @Override
    public net.ai.mt.chat.api.RetryPolicy retryPolicy() { return WEB_RETRY_POLICY; }

    /**
     * Blocks for up to 45 seconds. If called on the main thread the posted script cannot run until
     * the wait ends, so it times out and returns null.
     */
    public String uploadFile(final String base64, final String filename) {
        if (webView == null) return null;
        pendingUploadId = null;
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // Result slot cleared and latch installed before posting, so an answer cannot arrive
        // before there is something to release.
        uploadLatch = latch;
        final String js = WebJsProtocol.uploadCall(base64, filename);
        uiHandler.post(new Runnable() { public void run() {
            if (webView != null) webView.evaluateJavascript(js, null);
        }});
        // On timeout or interrupt this falls through and returns whatever id was set, usually
        // null.
        try { latch.await(45, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        uploadLatch = null;
        // The shared slots are cleared so the next upload starts empty.
        String fid = pendingUploadId;
        pendingUploadId = null;
        return fid;
    }

    @Override
    public void initAgent() {
        // Transparent and invisible; LOAD_NO_CACHE makes every load fetch from the gateway.
        webView = new WebView(context);
        webView.setBackgroundColor(0x00000000);
        webView.setVisibility(View.INVISIBLE);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Registered before loadUrl so the page's script can reach the bridge when it starts.
        webView.addJavascriptInterface(new StageBridge(), WebJsProtocol.BRIDGE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) { injectToken(); }
        });
        // WebView 挂到 WebOverlayHost 提供的隐藏悬浮窗口；宿主创建失败时只记日志
        overlayHost = new WebOverlayHost(context);
        android.view.ViewGroup overlay = overlayHost.attach();
        if (overlay != null) {
            // The view is 1x1 like the overlay window. With a null overlay the WebView is never
            // attached to a window, but loading still proceeds.
            overlay.addView(webView, new android.view.ViewGroup.LayoutParams(1, 1));
        } else {
            android.util.Log.w("WebAgentEngine", "WebOverlayHost 创建失败，WebView 可能无法执行 JS");
        }
        // 用随机空闲端口启动本地 gateway，失败时端口置 0
        try {
            gatewayPort = LocalGateway.freePort();
            gateway = new LocalGateway(context, gatewayPort);
            // Any failure in picking the port or starting sets the port to 0; the load below still
            // runs.
            gateway.start(5000, false);
        } catch (Throwable e) { gatewayPort = 0; }
        webView.loadUrl("http://127.0.0.1:" + gatewayPort + "/agent.html");
    }

    // 流式增量 200ms 合并刷新一次，done 时立即刷新
    private void bufferStreamDelta(String reasoning, String answer, boolean done) {
        // Each delta overwrites the previous one, so a flush carries only the newest strings. The
        // first delta schedules a flush 200 ms later; later ones in that window just replace
        // values. Example: deltas at 0, 50 and 120 ms give one flush near 200 ms with the 120 ms
        // strings. done flushes at once.
        pendingReasoning = reasoning;
        pendingAnswer = answer;
        pendingDone = done;
        if (done) { flushStreamNow(); return; }
        if (flushScheduled) return;
        flushScheduled = true;
        main.postDelayed(new Runnable() { public void run() {
            flushScheduled = false;
            flushStreamNow();
        }}, 200);
    }

    private void flushStreamNow() {
        String ans = pendingAnswer;
        // The host gets reasoning, answer and done; the observer gets only the answer, and its
        // exceptions are swallowed.
        if (host != null) host.onEngineStreamDelta(pendingReasoning, ans, pendingDone);
        ChatProvider.StreamObserver ob = streamObserver;
        if (ob != null) {
            try { ob.onDelta(ans); } catch (Throwable ignored) {}
        }
    }

    // —— ChatProvider.askEngine 的 WebView 实现（WebView JS 桥流式）——
    @Override
    public void askEngine(ChatRequest req, ChatProvider.Cb cb) { askEngine(req, cb, null); }

    /** 流式实现：reqId 为空时自动生成 seq-based id，否则沿用传入的 reqId。 */
    public void askEngine(ChatRequest req, ChatProvider.Cb cb, String reqId) {
        // A null request sends an empty prompt and keeps the previous thinking flag and
        // attachments.
        final String prompt = req == null ? "" : req.prompt;
        if (req != null) {
            thinking = req.thinking;
            attachmentIdsJson = req.attachmentIdsJson();
        }
        final String rid;
        if (reqId != null && !reqId.isEmpty()) {
            rid = reqId;
        } else {
            // Generated ids join a counter and the clock, so the third generated id starts with
            // r3-.
            rid = "r" + reqSeq.incrementAndGet() + "-" + System.currentTimeMillis();
        }
        // Registered before anything is posted so even a fast result finds its callback; lastReqId
        // is set even when cb is null.
        if (cb != null) pendingCbs.put(rid, cb);
        lastReqId = rid;

        final String jsCheck = WebJsProtocol.readyCheck();
        uiHandler.post(new Runnable() { public void run() {
            if (webView == null) {
                // Both failure paths answer with an err and the reqId, removing the pending entry
                // first so it does not linger.
                ChatProvider.Cb c = pendingCbs.remove(rid);
                if (c == null) c = cb;
                if (c != null) { JSONObject o = new JSONObject();
                    try { o.put("err", "引擎未就绪，请重进"); o.put("reqId", rid); } catch (Throwable e) {}
                    c.onResult(o); }
                return;
            }
            webView.evaluateJavascript(jsCheck, new ValueCallback<String>() { public void onReceiveValue(String v) {
                // The result is the JSON-quoted type name, so contains is used instead of equals.
                if (v != null && v.contains("function")) {
                    String idsJson = attachmentIdsJson == null ? "[]" : attachmentIdsJson;
                    // "[]" means no attachments; anything longer selects the vision model, e.g.
                    // ["f1"] gives vision.
                    boolean hasIds = !idsJson.equals("[]") && idsJson.length() > 2;
                    String modelType = hasIds ? "vision" : "default";
                    String js = WebJsProtocol.streamCall(prompt, thinking, idsJson, modelType, rid);
                    try {
                        java.io.File tf = net.ai.mt.store.base.DataDirs.modelFile(context, "companion_token.txt");
                        if (tf.isFile()) {
                            String tok = readText(tf).trim();
                            // Prepending the token lets the page have it even if no earlier
                            // injection happened.
                            if (!tok.isEmpty()) js = WebJsProtocol.tokenAssign(tok) + js;
                        }
                    } catch (Throwable e) {}
                    webView.evaluateJavascript(js, null);
                } else {
                    ChatProvider.Cb c = pendingCbs.remove(rid);
                    if (c == null) c = cb;
                    JSONObject o = new JSONObject();
                    try { o.put("err", "引擎未就绪，请重进"); o.put("reqId", rid); } catch (Throwable e) {}
                    if (c != null) c.onResult(o);
                }
            }});
        }});
    }

    /**
     * Re-reads the file each time and does nothing when the token is empty, missing or there is no
     * WebView.
     */
    public void injectToken() {
        try {
            java.io.File tf = net.ai.mt.store.base.DataDirs.modelFile(context, "companion_token.txt");
            if (tf.isFile()) {
                String tok = readText(tf).trim();
                if (!tok.isEmpty() && webView != null)
                    webView.evaluateJavascript(WebJsProtocol.tokenAssign(tok), null);
            }
        } catch (Throwable e) {}
    }

    /** 用隐藏 WebView 打开登录页，从 localStorage 读 userToken 并保存、注入。 */
    public void refreshLoginToken(final ChatProvider.Host cb) {
        // The flag stops overlapping refreshes; it is cleared after the first token read.
        if (tokenRefreshing) return;
        tokenRefreshing = true;
        main.post(new Runnable() { public void run() {
            // done lets only the first page finish act, since a page can report finishing more
            // than once.
            final boolean[] done = {false};
            final WebView wv = new WebView(context);
            wv.setVisibility(View.INVISIBLE);
            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Cookies are accepted so an existing login on the page is kept.
            android.webkit.CookieManager.getInstance().setAcceptCookie(true);
            wv.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView v, String url) {
                    wv.evaluateJavascript(WebJsProtocol.readLoginTokenJs(),
                        new ValueCallback<String>() { public void onReceiveValue(String v2) {
                            if (done[0]) return; done[0] = true;
                            String tok = v2;
                            try {
                                // The script result is JSON-quoted, so the outer quotes are
                                // stripped: "abc12345" with quotes becomes abc12345.
                                if (tok != null && tok.length() >= 2 && tok.startsWith("\"") && tok.endsWith("\""))
                                    tok = tok.substring(1, tok.length() - 1);
                                // Tokens under 8 characters are not saved, the same limit
                                // preflightError uses.
                                if (tok != null && tok.length() >= 8) {
                                    writeText(net.ai.mt.store.base.DataDirs.modelFile(context, "companion_token.txt"), tok);
                                    injectToken();
                                }
                                tokenRefreshing = false;
                            } catch (Throwable ignored) { tokenRefreshing = false; }
                            // The helper WebView is destroyed after its one read.
                            try { wv.destroy(); } catch (Throwable ignored) {}
                        }});
            }});
            wv.loadUrl(WebJsProtocol.LOGIN_URL);
        }});
    }

    /**
     * No-op without a WebView; the call is posted to the main thread and errors are swallowed.
     */
    @Override public void evalJs(final String code) {
        if (webView == null) return;
        uiHandler.post(new Runnable() { public void run() {
            try { if (webView != null) webView.evaluateJavascript(code, null); } catch (Throwable e) {}
        }});
    }

    @Override public void evalJs(final String code, final ValueCallback<String> cb) {
        // Without a WebView the callback is never invoked; otherwise it gets the page's
        // JSON-encoded result.
        if (webView == null) return;
        uiHandler.post(new Runnable() { public void run() {
            try { if (webView != null) webView.evaluateJavascript(code, cb); } catch (Throwable e) {}
        }});
    }

    /**
     * Stops the gateway, then the WebView, then the overlay; each step swallows errors so the
     * later ones still run.
     */
    @Override public void destroy() {
        try { if (gateway != null) gateway.stop(); } catch (Throwable e) {}
        gateway = null;
        try { if (webView != null) webView.destroy(); } catch (Throwable e) {}
        if (overlayHost != null) { overlayHost.detach(); overlayHost = null; }
    }

    public static String jsQuote(String s) {
        return WebJsProtocol.jsQuote(s);
    }

    // 正则缓存，避免重复编译
    private static final java.util.concurrent.ConcurrentHashMap<String, Pattern> PCACHE =
            new java.util.concurrent.ConcurrentHashMap<String, Pattern>();
    /**
     * Compiles each regex once; putIfAbsent makes racing callers share the first stored pattern.
     */
    private static Pattern spat(String regex) {
        Pattern p = PCACHE.get(regex);
        if (p == null) {
            Pattern n = Pattern.compile(regex);
            Pattern e = PCACHE.putIfAbsent(regex, n);
            p = e != null ? e : n;
        }
        return p;
    }
    private static String srep(String s, String regex, String repl) {
        return spat(regex).matcher(s).replaceAll(repl);
    }

    /**
     * Both strip methods delegate to the same filter.
     */
    public static String stripGw(String s) {
        return net.ai.mt.agent.inject.InjectFilters.stripGw(s);
    }
    public static String stripGwQuiet(String s) {
        return net.ai.mt.agent.inject.InjectFilters.stripGw(s);
    }

    /**
     * Reads the whole file and decodes it as UTF-8.
     */
    private static String readText(java.io.File f) throws Exception {
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        return new String(bos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }
    /**
     * Replaces the whole file with the string in UTF-8.
     */
    private static void writeText(java.io.File f, String s) throws Exception {
        java.io.FileOutputStream fo = new java.io.FileOutputStream(f);
        fo.write(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        fo.close();
    }

    /**
     * Second handler on the same main looper as uiHandler; the bridge and token refresh post
     * through it.
     */
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
}
