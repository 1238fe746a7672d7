/*
 * Runs chat turns through ChatCore when its provider is WebAgentEngine, with the test playing the
 * page through the shadow WebView and the registered JavaScript bridge. Once a token file exists,
 * send makes the engine create a WebView and load the companion page from its local gateway. The
 * engine then evaluates readyCheck and, once that is answered with "function", evaluates a script
 * that sets __cpToken and calls __agentChatStream with the prompt and a request id. The page's
 * replies come back through StageBridge: the session id, stream deltas, and a result carrying that
 * request id. The turn ends when ChatCore is no longer busy. The second test covers a missing
 * token and a page that is not ready.
 */
package net.ai.mt.web.engine;

import android.content.Context;
import android.os.Looper;

import java.io.FileWriter;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ai.mt.chat.api.ChatProvider;
import net.ai.mt.chat.engine.ChatCore;
import net.ai.mt.model.AgentMsg;
import net.ai.mt.store.base.DataDirs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebEngineTurnTest {

    /**
     * Advances the main looper's clock by ms and runs any tasks that come due.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs main-thread work until the condition holds (background threads may be involved). */
    private static void await(String what, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // Uses a real-time limit of 20 s. Each round both idles the main looper and sleeps, so
        // background threads can make progress and their posted work can run.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(10);
            Thread.sleep(10);
        }
    }

    /**
     * Returns the newest message in ChatCore's list.
     */
    private static AgentMsg last(ChatCore core) { return core.msgs().get(core.msgs().size() - 1); }

    @Test public void webTurnStreamsIntoChatCoreAndEndsInItsResult() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The engine reads the login token from companion_token.txt in the model folder.
        FileWriter fw = new FileWriter(DataDirs.modelFile(ctx, "companion_token.txt"));
        fw.write("tok-12345678");
        fw.close();
        final ChatCore core = ChatCore.init(ctx);
        core.send("你好", "", new JSONArray());

        // The engine first asks the page whether its entry point is there.
        await("web engine", () -> core.provider() instanceof WebAgentEngine
                && ((WebAgentEngine) core.provider()).getWebView() != null);
        // The provider and its WebView can appear only after send returns, which is why the code
        // waits for them first.
        WebAgentEngine eng = (WebAgentEngine) core.provider();
        final ShadowWebView page = shadowOf(eng.getWebView());
        // The page it loads is the companion page, served by the engine's local gateway.
        String html = new String(new java.net.URL(page.getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        // The loaded URL is fetched over real HTTP from the engine's gateway. The page must define
        // the entry points, the /__proxy/ path and onReady().
        for (String fn : new String[]{"window.__agentChatStream", "window.__cpUploadFile", "window.__cpDeleteSession",
                "window.__agentNewSession", "window.__cpToken", "'/__proxy/'", "onReady()"}) {
            assertTrue(fn, html.contains(fn));
        }
        await("ready check", () -> WebJsProtocol.readyCheck().equals(page.getLastEvaluatedJavascript()));
        // Answering the quoted string "function" lets the turn go on; the second test answers
        // "undefined" to end it in an error.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"function\"");

        // Then it calls the entry point with the token, the prompt and a request id.
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.__cpToken=\"tok-12345678\";window.__agentChatStream("));
        assertTrue(js.contains("你好"));
        // Captures the last quoted argument just before the closing ");". For a script ending in
        // ,"r1"); it captures r1, which is the request id.
        Matcher m = Pattern.compile(",\"([^\"]*)\"\\);$").matcher(js);
        assertTrue(js, m.find());
        String reqId = m.group(1);

        // The page's part, played through the bridge: a session, two stream steps, the result.
        WebAgentEngine.StageBridge bridge = (WebAgentEngine.StageBridge) page.getJavascriptInterface(WebJsProtocol.BRIDGE_NAME);
        final StringBuilder dones = new StringBuilder();   // the done flag of each step the host gets
        // Replaces the engine's host with one that records each done flag and still forwards every
        // call to core.
        eng.setHost(new ChatProvider.Host() {
            @Override public void onEngineResult(JSONObject d) { core.onEngineResult(d); }
            @Override public void onEngineStreamDelta(String r, String a, boolean done) { dones.append(done).append(' '); core.onEngineStreamDelta(r, a, done); }
        });
        bridge.onWebSession("web-session-1");
        bridge.onStreamDelta("先想一想", "你", false);
        // After 250 ms of main-looper time, exactly one step has reached the host, with done
        // false. The core is still busy, and its last message holds the partial answer and
        // reasoning.
        idle(250);
        assertEquals("false ", dones.toString());
        assertTrue(core.isBusy());
        assertEquals("你", last(core).text);
        assertEquals("先想一想", last(core).reasoning);
        bridge.onStreamDelta("先想一想", "你好！", true);
        // The result must carry the same reqId as the call for the engine to take it as this
        // turn's result.
        bridge.onChatResult(new JSONObject().put("reqId", reqId).put("answer", "你好！").put("reasoning", "先想一想").toString());
        await("end of turn", () -> !core.isBusy());
        // Only the two delta calls reached the host; the final done flag came from the second
        // delta, and the result added no further delta call.
        assertEquals("false true ", dones.toString());
        assertEquals("你好！", last(core).text);
        assertFalse(last(core).isError);
        // The session id reported by the page becomes the engine's server session id.
        assertEquals("web-session-1", eng.serverSessionId());
    }

    @Test public void noTokenOrNoPageEndsTheTurnInAnError() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        final ChatCore core = ChatCore.init(ctx);
        // No login token: refused before the page is asked.
        core.send("在吗", "", new JSONArray());
        // With no token file the turn ends in an error whose text contains 未登录, the not-logged-in
        // message.
        await("end of turn", () -> !core.isBusy());
        assertTrue(last(core).isError);
        assertTrue(last(core).text, last(core).text.contains("未登录"));

        // The page did not load its script: the engine reports it is not ready.
        FileWriter fw = new FileWriter(DataDirs.modelFile(ctx, "companion_token.txt"));
        fw.write("tok-12345678");
        fw.close();
        core.send("在吗", "", new JSONArray());
        // With the token now written, the provider is a WebAgentEngine with a WebView.
        final ShadowWebView page = shadowOf(((WebAgentEngine) core.provider()).getWebView());
        await("ready check", () -> WebJsProtocol.readyCheck().equals(page.getLastEvaluatedJavascript()));
        // An "undefined" answer to the ready check ends the turn with 引擎未就绪, the engine-not-ready
        // message.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"undefined\"");
        await("end of turn", () -> !core.isBusy());
        assertTrue(last(core).isError);
        assertTrue(last(core).text, last(core).text.contains("引擎未就绪"));
    }
}
