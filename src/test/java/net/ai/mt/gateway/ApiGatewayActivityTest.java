/*
 * Runs the OpenAI-style gateway over real loopback sockets. ApiGatewayActivity saves a port and
 * token into ApiGatewayConfig and starts GatewayService. The service answers /v1/models and
 * /v1/chat/completions by forwarding the flattened prompt to the model source stored in
 * ModelSourceConfig; here that is a local ModelServer that returns the prompt as its answer. HTTP
 * calls run on a worker thread while the test thread keeps turning the main looper, so main-thread
 * work the gateway needs can run. The tests cover token checks, streamed and plain replies, the
 * restart after a token change, stopping, upstream failures reported as 502, and a port that is
 * already taken.
 */
package net.ai.mt.gateway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fi.iki.elonen.NanoHTTPD;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.ai.mt.modelsource.ModelSourceConfig;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.ModelServer;

@RunWith(RobolectricTestRunner.class)
public class ApiGatewayActivityTest {

    /**
     * Chat request template whose %s is filled with true or false to pick a streamed or a plain
     * reply.
     */
    static final String BODY = "{\"model\":\"deepseek-web\",\"stream\":%s,\"messages\":[{\"role\":\"system\",\"content\":\"简短\"},{\"role\":\"user\",\"content\":\"你好 网关\"}]}";
    static final String ECHO = "[system] 简短\n你好 网关";   // the stand-in echoes the flattened prompt

    final Application app = RuntimeEnvironment.getApplication();
    final OkHttpClient http = new OkHttpClient();

    /**
     * Collects every view of class c in depth-first layout order into out and returns it, so tests
     * can index form fields by position.
     */
    static <T extends View> List<T> all(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    /**
     * Returns the first TextView under the content root whose text starts with text, or null when
     * none does.
     */
    static TextView view(ApiGatewayActivity a, String text) {
        for (TextView t : all(a.findViewById(android.R.id.content), TextView.class, new ArrayList<TextView>()))
            if (t.getText().toString().startsWith(text)) return t;
        return null;
    }

    /**
     * Port 0 makes the OS choose a free port; the socket is closed before returning so the gateway
     * can bind that number.
     */
    static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    /**
     * The same base URL goes into both the direct-API and the gateway fields, so changing type
     * alone decides which key, apiKey or gwKey, is sent upstream.
     */
    static void source(String type, String base, String apiKey, String gwKey) {
        ModelSourceConfig c = ModelSourceConfig.load(RuntimeEnvironment.getApplication());
        c.providerType = type; c.apiBaseUrl = base; c.apiKey = apiKey; c.gwBaseUrl = base; c.gwKey = gwKey;
        c.save(RuntimeEnvironment.getApplication());
    }

    /** "code body" of a loopback call, run off the main thread while the main looper turns. */
    String call(int port, String path, String token, String body) throws Exception {
        Request.Builder b = new Request.Builder().url("http://127.0.0.1:" + port + path);
        if (token != null) b.header("Authorization", "Bearer " + token);
        // stream calls accept gzip the way SDKs do; OkHttp then hands the body over as sent
        // (a gzipped SSE would only arrive at its end, and would not parse here)
        if (body != null && body.contains("\"stream\":true")) b.header("Accept-Encoding", "gzip");
        if (body != null) b.post(RequestBody.create(MediaType.parse("application/json"), body));
        final Request r = b.build();
        // Each call gets its own single-thread executor; the Future yields "code body", for
        // example "401 {...}".
        Future<String> f = Executors.newSingleThreadExecutor().submit(() -> {
            try (Response resp = http.newCall(r).execute()) { return resp.code() + " " + resp.body().string(); }
        });
        // Blocking on f.get() alone would stop the main looper; idling it every 5 ms lets anything
        // the server posts to the main thread run until the response arrives.
        while (!f.isDone()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        return f.get();
    }

    /** Joins the delta.content of an SSE reply that ends with [DONE]. */
    static String sse(String reply) throws Exception {
        // A streamed reply must be a 200 that ends with the [DONE] terminator; substring(4) drops
        // the "200 " prefix that call adds.
        assertTrue(reply, reply.startsWith("200 ") && reply.trim().endsWith("data: [DONE]"));
        StringBuilder sb = new StringBuilder();
        for (String line : reply.substring(4).split("\n")) {
            // Only JSON data lines carry deltas, so the [DONE] line and blank separators are
            // skipped; optString lets a delta without content add "".
            if (!line.startsWith("data: {")) continue;
            sb.append(new JSONObject(line.substring(6)).getJSONArray("choices").getJSONObject(0).getJSONObject("delta").optString("content"));
        }
        return sb.toString();
    }

    static String content(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("200 "));
        // A plain reply carries its whole answer in choices[0].message.content.
        return new JSONObject(reply.substring(4)).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
    }

    /**
     * Robolectric records startService without running it, so this takes that intent and drives
     * GatewayService through create and onStartCommand itself with startId 1.
     */
    ServiceController<GatewayService> startedService() {
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(GatewayService.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildService(GatewayService.class, it).create().startCommand(0, 1);
    }

    @Test public void screenRunsGatewayOnTheModelSource() throws Exception {
        ModelServer model = new ModelServer(0).startServer();
        source("api", model.baseUrl(), "k", "");
        int port = freePort();
        ApiGatewayActivity a = Robolectric.buildActivity(ApiGatewayActivity.class).setup().get();
        List<EditText> fields = all(a.findViewById(android.R.id.content), EditText.class, new ArrayList<EditText>());
        fields.get(0).setText(String.valueOf(port));
        fields.get(1).setText("sk-test");
        view(a, "保存").performClick();
        // Saving while the gateway is disabled only stores the config and must not start the
        // service.
        assertNull("not enabled: nothing started", shadowOf(app).getNextStartedService());
        view(a, "启用网关").performClick();
        assertTrue(ApiGatewayConfig.load(app).enabled);
        ServiceController<GatewayService> sc = startedService();
        // Advances the main looper's clock by one second so the screen's timed work, such as
        // updating the status line, runs before the status text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("● 运行中 · 127.0.0.1:" + port, view(a, "●").getText().toString());
        assertTrue(view(a, "Base URL").getText().toString().contains("http://127.0.0.1:" + port + "/v1"));

        // With a token configured, a request without Authorization is refused with 401.
        assertTrue(call(port, "/v1/models", null, null).startsWith("401 "));
        String models = call(port, "/v1/models", "sk-test", null);
        assertEquals("deepseek-web", new JSONObject(models.substring(4)).getJSONArray("data").getJSONObject(0).getString("id"));
        // a refused POST leaves its body unread; the client's next call on that connection must still work
        assertTrue(call(port, "/v1/chat/completions", "nope", String.format(BODY, "true")).startsWith("401 "));
        // A plain and a streamed chat must both return the same echoed prompt; the system message
        // is flattened into a "[system] " line ahead of the user text.
        assertEquals(ECHO, content(call(port, "/v1/chat/completions", "sk-test", String.format(BODY, "false"))));
        assertEquals(ECHO, sse(call(port, "/v1/chat/completions", "sk-test", String.format(BODY, "true"))));

        // clearing the token restarts the running gateway without auth
        fields.get(1).setText("");
        // Saving with an empty token asks the running service to restart; the startCommand with
        // startId 2 below plays that restart, after which a call without any token succeeds.
        view(a, "保存").performClick();
        sc.startCommand(0, 2);
        assertEquals(ECHO, content(call(port, "/v1/chat/completions", null, String.format(BODY, "false"))));

        view(a, "启用网关").performClick();
        assertEquals(GatewayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        // Once the service is destroyed the port refuses connections, so the call's Future fails
        // with ExecutionException.
        try { call(port, "/v1/models", null, null); fail("still listening"); } catch (java.util.concurrent.ExecutionException expected) {}
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("○ 未运行", view(a, "○").getText().toString());
        model.stop();
    }

    @Test public void streamEndsWithTheWholeAnswer() throws Exception {
        // the engine's last partial falls short of its answer: the rest still reaches the client
        int port = freePort();
        // The engine sends only the first 4 characters as a partial and then the full text as its
        // result, for example "[sys" and then the whole ECHO. sse must still join to ECHO, so the
        // gateway has to stream the part the partials missed.
        OpenAiGateway g = new OpenAiGateway(app, (p, cb) -> { cb.onDelta(p.substring(0, 4)); cb.onResult(p, null, null); }, port);
        // Started directly, without GatewayService or a configured token, so no Authorization is
        // needed.
        g.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        assertEquals(ECHO, sse(call(port, "/v1/chat/completions", null, String.format(BODY, "true"))));
        g.stop();
    }

    @Test public void sourceErrorsSourceSwitchAndBusyPort() throws Exception {
        ModelServer model = new ModelServer(0).startServer();
        // ModelServer will only accept the key "gk", which just the gateway source below sends.
        model.setRequiredKey("gk");
        int port = freePort();
        ApiGatewayConfig gc = ApiGatewayConfig.load(app);
        gc.port = port; gc.enabled = true; gc.save(app);
        // Starts the service from the saved, enabled config without going through the screen.
        GatewayService.start(app);
        ServiceController<GatewayService> sc = startedService();

        // a source the gateway can't use answers 502 with its reason, the upstream's refusal too
        source("api", model.baseUrl(), "", "");
        // A direct-API source with an empty key is refused before any upstream call, and the
        // reason appears in the 502 body.
        String r = call(port, "/v1/chat/completions", null, String.format(BODY, "false"));
        assertTrue(r, r.startsWith("502 ") && r.contains("未配置 API Key"));
        // switching the source while running takes effect on the next request
        source("gateway", model.baseUrl(), "k", "gk");
        // The source is changed while the service keeps running; the very next request already
        // uses the gateway source and its key "gk".
        assertEquals(ECHO, content(call(port, "/v1/chat/completions", null, String.format(BODY, "false"))));
        source("api", model.baseUrl(), "k", "");
        r = call(port, "/v1/chat/completions", null, String.format(BODY, "false"));
        // The direct source sends key "k", which ModelServer rejects with 401; the gateway passes
        // that on as 502 with the upstream status in the text.
        assertTrue(r, r.startsWith("502 ") && r.contains("HTTP 401"));
        sc.destroy();

        // a port already taken: the service records why and stops itself, the screen shows it
        try (ServerSocket busy = new ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            ServiceController<GatewayService> sc2 = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
            assertTrue(shadowOf(sc2.get()).isStoppedBySelf());
            ApiGatewayActivity a = Robolectric.buildActivity(ApiGatewayActivity.class).setup().get();
            assertTrue(view(a, "启动失败").getText().toString().contains("端口 " + port));
        }
        model.stop();
    }
}
