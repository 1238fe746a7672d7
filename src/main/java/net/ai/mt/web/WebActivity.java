/*
 * Shows the chat site in a full-screen WebView with a status strip on top, and presents itself as
 * desktop Chrome through the settings and through navigator overrides run on every page start and
 * finish. After each finished load it reads the site's stored token once and starts a watchdog.
 * The watchdog polls until an editable chat box and a token both exist, then saves the token and
 * offers, once per activity, to switch to the native agent chat. It remembers the choice in the
 * "gateway" preferences if the user asks.
 */
package net.ai.mt.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileWriter;

import net.ai.mt.chat.AgentChatActivity;
import net.ai.mt.core.util.FontScaleUtil;
import net.ai.mt.store.base.DataDirs;

public class WebActivity extends Activity {

    /**
     * Loaded once at creation; the token sync after a finished load runs only for URLs containing
     * this host.
     */
    private static final String START_URL = "https://chat.deepseek.com/";

    /**
     * Used as the view's user agent, set on popup views, and built into UA_HARDEN_JS so headers
     * and page scripts report the same browser.
     */
    private static final String DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/138.0.0.0 Safari/537.36";

    /**
     * Reads localStorage 'userToken'. If it parses to an object, the token, value or accessToken
     * field is taken, in that order; otherwise the raw text is used. Missing data or an error
     * gives ''. Example: '{"token":"abc"}' gives abc.
     */
    private static final String TOKEN_READ_JS =
            "(function(){try{var r=localStorage.getItem('userToken');"
                    + "if(!r)return '';var p=null;try{p=JSON.parse(r);}catch(e){}"
                    + "var t=(p&&typeof p==='object')?(p.token||p.value||p.accessToken||''):r;"
                    + "return String(t||'');}catch(e){return '';}})()";

    /**
     * Single quotes in the agent are escaped so they cannot end the JS literal. The later
     * overrides each have their own try, but a failure on userAgent itself ends the script.
     */
    private static final String UA_HARDEN_JS =
            "(function(){try{var ua='" + DESKTOP_UA.replace("'", "\\'") + "';"
                    + "Object.defineProperty(navigator,'userAgent',{get:function(){return ua}});"
                    + "try{Object.defineProperty(navigator,'userAgentData',"
                    + "{get:function(){return undefined}});}catch(e){}"
                    + "try{Object.defineProperty(navigator,'platform',{get:function(){return 'Win32'}});}catch(e){}"
                    + "try{Object.defineProperty(navigator,'vendor',{get:function(){return 'Google Inc.'}});}catch(e){}"
                    + "try{Object.defineProperty(navigator,'maxTouchPoints',{get:function(){return 0}});}catch(e){}"
                    + "}catch(e){}})();";

    private WebView webView;
    private TextView statusBar;
    /**
     * Set once in maybeGoAgent and never cleared in this instance; it stops every watchdog and
     * keeps the switch prompt to one showing.
     */
    private volatile boolean jumpedToAgent = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(FontScaleUtil.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        statusBar = new TextView(this);
        statusBar.setText("登录页（无注入）· 等待登录");
        statusBar.setTextSize(12.0f);
        statusBar.setTextColor(0xFFFFFFFF);
        statusBar.setBackgroundColor(0xCC1E1E1E);
        statusBar.setPadding(16, 8, 16, 8);
        FrameLayout.LayoutParams topBarLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        topBarLp.gravity = Gravity.TOP;
        statusBar.setLayoutParams(topBarLp);
        // Added after the WebView, so the FrameLayout draws the strip over the page's top edge.
        root.addView(statusBar);
        setContentView(root);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUserAgentString(DESKTOP_UA);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        try {
            CookieManager.getInstance().setAcceptCookie(true);
        } catch (Throwable ignored) {}
        // Third-party cookies are set per WebView and are off by default from Android 5.0, so this
        // turns them on for this view.
        try {
            CookieManager.getInstance()
                    .setAcceptThirdPartyCookies(webView, true);
        } catch (Throwable ignored) {}
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) { return true; }
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUser, Message resultMsg) {
                try {
                    // The popup gets a fresh WebView with the same agent, handed back through the
                    // transport message. It is never added to the layout, and any link it follows
                    // loads in the main view instead.
                    WebView.WebViewTransport transport =
                            (WebView.WebViewTransport) resultMsg.obj;
                    WebView child = new WebView(WebActivity.this);
                    child.getSettings().setUserAgentString(DESKTOP_UA);
                    child.getSettings().setJavaScriptEnabled(true);
                    child.getSettings().setDomStorageEnabled(true);
                    child.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView wv,
                                WebResourceRequest req) {
                            webView.loadUrl(req.getUrl().toString());
                            return true;
                        }
                    });
                    transport.setWebView(child);
                    resultMsg.sendToTarget();
                    return true;
                } catch (Throwable t) {
                    return false;
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                super.onPageStarted(v, url, icon);
                v.evaluateJavascript(UA_HARDEN_JS, null);
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);
                // Run again when loading ends, so the finished document carries the overrides
                // whatever the start-time run left.
                v.evaluateJavascript(UA_HARDEN_JS, null);
                if (url != null && url.contains("chat.deepseek.com")) {
                    syncToken(v);
                }
                // Every finished load posts a new watchdog with its own tick count, so after
                // several loads more than one may poll at once; each stops on its own.
                v.postDelayed(new LoginWatchdog(), 2500);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
            // The dead view can't be used again: it is dropped and the screen rebuilt with a new
            // one.
            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                // Cleared first so watchdogs and onDestroy skip the dead view.
                webView = null;
                ((android.view.ViewGroup) v.getParent()).removeView(v);
                v.destroy();
                recreate();
                // True tells the system the crash is handled, so the app process is not killed.
                return true;
            }
        });

        webView.loadUrl(START_URL);
    }

    /**
     * One read per finished page; the token file changes only when a non-empty value comes back.
     */
    private void syncToken(WebView v) {
        v.evaluateJavascript(TOKEN_READ_JS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String val) {
                String tok = unquoteJs(val);
                writeToken(tok);
            }
        });
    }

    /**
     * evaluateJavascript returns the result as JSON, so a JS string arrives quoted and escaped:
     * "ab\"c" comes out as ab"c. Only \", \\ and \/ are undone, and other escapes such as \n stay
     * as written. A JS null arrives as the text null, which becomes ''.
     */
    private static String unquoteJs(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() >= 2) {
            s = s.substring(1, s.length() - 1)
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
                    .replace("\\/", "/");
        }
        if ("null".equals(s)) return "";
        return s;
    }

    /**
     * Overwrites the file with the trimmed token under the same name as AuthState.TOKEN_FILE, so
     * isLoggedIn sees it. An empty or 'null' value leaves an existing token alone. The status
     * strip changes only after a successful write, and failures are dropped silently.
     */
    private void writeToken(String tok) {
        if (tok == null) return;
        tok = tok.trim();
        if (tok.isEmpty() || "null".equals(tok)) return;
        try {
            FileWriter fw = new FileWriter(
                    DataDirs.modelFile(WebActivity.this, "companion_token.txt"));
            try { fw.write(tok); } finally { fw.close(); }
            if (statusBar != null) statusBar.setText("登录页（无注入）· 已获取 Token");
        } catch (Throwable ignored) {}
    }

    private void maybeGoAgent() {
        if (jumpedToAgent) return;
        jumpedToAgent = true;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    android.content.SharedPreferences prefs =
                            getSharedPreferences("gateway", MODE_PRIVATE);
                    String remembered = prefs.getString("ui_mode_remember", "");
                    // A remembered 'kotlin' goes straight to native chat, 'web' stays without
                    // asking, and anything else shows the prompt.
                    if ("kotlin".equals(remembered)) {
                        enterKotlinAgent();
                        return;
                    }
                    if ("web".equals(remembered)) {
                        return;
                    }
                    final CheckBox remember =
                            new CheckBox(WebActivity.this);
                    remember.setText("记住我的选择，下次不再询问");
                    LinearLayout box =
                            new LinearLayout(WebActivity.this);
                    // Converts 20 dp to pixels, rounded: at density 2.75, 2.75 × 20 + 0.5 = 55.5,
                    // cast to 55.
                    int pad = (int) (getResources().getDisplayMetrics().density * 20 + 0.5f);
                    box.setPadding(pad, pad / 2, pad, 0);
                    box.addView(remember);
                    new AlertDialog.Builder(WebActivity.this)
                            .setTitle("登录成功")
                            .setMessage("是否进入原生 Agent 聊天？")
                            .setView(box)
                            .setCancelable(false)
                            .setPositiveButton("进入原生聊天", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    // The choice is stored only when the box is ticked; otherwise
                                    // a later instance of this screen asks again.
                                    if (remember.isChecked()) {
                                        getSharedPreferences("gateway", MODE_PRIVATE)
                                                .edit().putString("ui_mode_remember", "kotlin")
                                                .apply();
                                    }
                                    enterKotlinAgent();
                                }
                            })
                            .setNegativeButton("留在网页版", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    if (remember.isChecked()) {
                                        getSharedPreferences("gateway", MODE_PRIVATE)
                                                .edit().putString("ui_mode_remember", "web")
                                                .apply();
                                    }
                                }
                            })
                            .show();
                } catch (Throwable t) {
                    Toast.makeText(WebActivity.this,
                            "弹窗失败: " + t.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void enterKotlinAgent() {
        try {
            startActivity(new Intent(WebActivity.this, AgentChatActivity.class));
            // Finished so that Back from the native chat does not return to this login page.
            finish();
        } catch (Throwable t) {
            Toast.makeText(WebActivity.this,
                    "跳转失败: " + t.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs with ticks 0 to 100 go through, and the 102nd returns without rescheduling. With a 2.5
     * s first delay and 3 s after that, the last poll comes at about 2.5 + 100 × 3 = 302.5 s.
     */
    private final class LoginWatchdog implements Runnable {
        private int ticks = 0;

        public void run() {
            if (jumpedToAgent) return;
            if (ticks++ > 100) return;
            WebView _wv = webView;
            if (_wv == null) return;
            // Answers 'no' unless an editable textarea or contenteditable div exists and userToken
            // yields a token, read as in TOKEN_READ_JS. Otherwise it answers 'login:' followed by
            // the token.
            _wv.evaluateJavascript(
                    "(function(){try{  var hasChat = !!(document.querySelector("
                            + "'textarea:not([readonly]),div[contenteditable=true]'));"
                            + "  if(!hasChat) return 'no';  "
                            + "var r=localStorage.getItem('userToken');if(!r)return 'no';  "
                            + "var p=null;try{p=JSON.parse(r);}catch(e){}  "
                            + "var t=(p&&typeof p==='object')?(p.token||p.value||p.accessToken||''):r;"
                            + "  t=String(t||'');if(!t)return 'no';  return 'login:'+t;"
                            + "}catch(e){return 'no';}})()",
                    new ValueCallback<String>() {
                        public void onReceiveValue(String val) {
                            if (val == null) return;
                            String sv = unquoteJs(val);
                            if (!sv.startsWith("login:")) return;
                            // 'login:' is 6 characters, so this keeps just the token.
                            writeToken(sv.substring(6));
                            maybeGoAgent();
                        }
                    });
            // The answer comes back asynchronously, so this can reschedule even after a login is
            // found; the next run checks the flag and stops.
            if (!jumpedToAgent) _wv.postDelayed(this, 3000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try { if (webView != null) webView.onResume(); } catch (Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        try {
            if (webView != null) {
                webView.stopLoading();
                webView.destroy();
            }
        } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
