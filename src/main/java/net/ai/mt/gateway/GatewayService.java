package net.ai.mt.gateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;

import net.ai.mt.chat.api.ChatProvider;
import net.ai.mt.chat.api.ChatRequest;
import net.ai.mt.chat.provider.ChatProviderFactory;
import net.ai.mt.modelsource.ModelSourceConfig;
import net.ai.mt.store.AgentStore;

import org.json.JSONObject;

/**
 * API 网关前台服务：按 {@link ApiGatewayConfig} 在 127.0.0.1 上跑 {@link OpenAiGateway}，
 * 请求转给 ChatProviderFactory 按「模型源」给出的引擎（默认网页版）。
 */
public class GatewayService extends Service {
    private static final String CH_ID = "gateway_bg"; private static final int NOTIFICATION_ID = 2002;

    /** 正在监听的端口；0=未运行。 */
    static volatile int runningPort = 0;
    /** 最近一次启动失败原因；null=无。 */
    static volatile String lastError = null;

    private OpenAiGateway gw;
    private String gwToken;
    private ChatProvider provider;
    private String providerType;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** 引擎只有一个流式观察者槽位，请求逐个处理。 */
    private final Semaphore busy = new Semaphore(1);

    public static void start(Context ctx) {
        try { Intent it = new Intent(ctx, GatewayService.class);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it); else ctx.startService(it);
        } catch (Throwable ex) { try { Log.e("GatewayService", "启动失败: " + ex.getMessage(), ex); } catch (Throwable ignored) {} }
    }

    public static void stop(Context ctx) { try { ctx.stopService(new Intent(ctx, GatewayService.class)); } catch (Throwable ignored) {} }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** 每次 start 重读配置；端口或 token 变了才重启监听。 */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ApiGatewayConfig c = ApiGatewayConfig.load(this);
        int port = c.port > 0 ? c.port : OpenAiGateway.DEFAULT_PORT;
        String token = c.authToken == null ? "" : c.authToken.trim();
        if (gw == null || port != runningPort || !token.equals(gwToken)) {
            stopGateway();
            OpenAiGateway g = new OpenAiGateway(this, chatFn, port, token);
            try {
                g.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
                gw = g; gwToken = token; runningPort = port; lastError = null;
            } catch (Throwable e) {
                lastError = "端口 " + port + " 启动失败：" + e.getMessage();
            }
        }
        startForegroundNotice(port);
        if (gw == null) stopSelf();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        stopGateway();
        if (provider != null) { try { provider.destroy(); } catch (Throwable ignored) {} provider = null; }
        try { stopForeground(true); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    private void stopGateway() {
        if (gw != null) { try { gw.stop(); } catch (Throwable ignored) {} }
        gw = null; runningPort = 0;
    }

    private final OpenAiGateway.ChatFn chatFn = new OpenAiGateway.ChatFn() {
        @Override public void ask(final String prompt, final OpenAiGateway.ResultCb cb) {
            try {
                if (!busy.tryAcquire(300, TimeUnit.SECONDS)) { cb.onResult(null, null, "网关繁忙，请稍后重试"); return; }
            } catch (InterruptedException e) { cb.onResult(null, null, "interrupted"); return; }
            // 引擎在主线程创建（网页版需 WebView），结果经 ChatProvider.Cb 回来
            main.post(new Runnable() { @Override public void run() {
                try {
                    ChatProvider p = provider();
                    String err = p.preflightError();
                    if (err != null) { busy.release(); cb.onResult(null, null, err); return; }
                    p.setStreamObserver(new ChatProvider.StreamObserver() {
                        @Override public void onDelta(String content) { cb.onDelta(content); }
                    });
                    // OpenAI 客户端每次带全量历史，引擎侧会话不复用
                    p.resetSession();
                    boolean thinking = !"off".equals(AgentStore.loadCfg(GatewayService.this).thinkMode);
                    p.askEngine(new ChatRequest(prompt, thinking, null), new ChatProvider.Cb() {
                        @Override public void onResult(JSONObject r) {
                            busy.release();
                            cb.onResult(r.has("answer") ? r.optString("answer") : null,
                                    r.has("reasoning") ? r.optString("reasoning") : null,
                                    r.has("err") ? r.optString("err") : null);
                        }
                    });
                } catch (Throwable t) {
                    busy.release();
                    cb.onResult(null, null, "网关转发失败：" + t);
                }
            }});
        }
    };

    /** 按当前模型源取引擎；类型变了则换新。 */
    private ChatProvider provider() {
        String type = ModelSourceConfig.load(this).providerType;
        if (provider == null || !String.valueOf(type).equalsIgnoreCase(providerType)) {
            if (provider != null) provider.destroy();
            provider = ChatProviderFactory.create(this, HOST);
            providerType = String.valueOf(type);
        }
        return provider;
    }

    /** 结果与增量走 Cb / StreamObserver，宿主回调无需处理。 */
    private static final ChatProvider.Host HOST = new ChatProvider.Host() {
        @Override public void onEngineResult(JSONObject detail) {}
        @Override public void onEngineStreamDelta(String reasoning, String answer, boolean done) {}
    };

    private void startForegroundNotice(int port) {
        try { NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel(CH_ID, "API 网关", NotificationManager.IMPORTANCE_LOW));
            Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH_ID) : new Notification.Builder(this);
            b.setContentTitle("API 网关运行中").setContentText("http://127.0.0.1:" + port + "/v1").setSmallIcon(android.R.drawable.ic_menu_share).setOngoing(true);
            startForeground(NOTIFICATION_ID, b.build());
        } catch (Throwable ex) { try { Log.e("GatewayService", "前台通知启动失败: " + ex.getMessage(), ex); } catch (Throwable ignored) {} }
    }
}
