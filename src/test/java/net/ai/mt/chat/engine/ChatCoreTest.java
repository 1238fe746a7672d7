/*
 * Drives chat turns through ChatCore directly, with no screen, against a fresh ModelServer stub
 * set up as the "api" source before ChatCore.init. The listener records each updated message's
 * text, plus toasts, into seen, so tests can check what was streamed. await() idles the main
 * looper before every check, so a turn's posted completion is seen. The MCP tests also launch a
 * node-hosted MCP server on a free port and always destroy it in finally.
 */
package net.ai.mt.chat.engine;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.ai.mt.agent.inject.McpToolsBlock;
import net.ai.mt.capability.AgentExporter;
import net.ai.mt.capability.mcp.McpClient;
import net.ai.mt.chat.api.RetryPolicy;
import net.ai.mt.model.AgentMsg;
import net.ai.mt.modelsource.ModelSourceConfig;
import net.ai.mt.store.AgentStore;
import net.ai.mt.store.CtxSummaryStore;
import net.ai.mt.store.McpServerStore;
import net.ai.mt.store.PlanStore;
import net.ai.mt.store.ProjectStore;
import net.ai.mt.store.session.SessionFiles;
import net.ai.mt.store.session.SessionStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ModelServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat turn jobs, driven through ChatCore with the direct API source pointed at stubs.ModelServer. */
@RunWith(RobolectricTestRunner.class)
public class ChatCoreTest {
    private Context app;
    private ModelServer server;
    private ChatCore core;
    /**
     * Filled by the listener in order; streamed updates show up as a growing series of texts.
     */
    private final List<String> seen = new ArrayList<>();

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ModelServer(0).startServer();
        ModelSourceConfig c = ModelSourceConfig.load(app);
        c.providerType = "api";
        c.apiBaseUrl = server.baseUrl();
        c.apiKey = "k-test";
        c.save(app);
        // Initialised after the config is saved, so the core uses the stub source.
        core = ChatCore.init(app);
        core.setListener(new ChatCore.Listener() {
            public void onChanged() {}
            // Stores each cumulative text, which lets a test spot partial texts shown before the
            // final one.
            public void onMsgUpdated(AgentMsg m) { seen.add(m.text); }
            public void onBusy(boolean b) {}
            public void onSession(String s) {}
            public void onToast(String t) { seen.add("toast:" + t); }
        });
    }

    @After public void tearDown() { server.stop(); }

    private static void await(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling comes first, so results posted by background threads are applied before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.call()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private void turn(String text) throws Exception {
        // The two nulls leave the optional arguments unset, so only the text is sent.
        core.send(text, null, null);
        await("turn end", () -> !core.isBusy());
    }

    private AgentMsg last() { return core.msgs().get(core.msgs().size() - 1); }

    private static int freePort() throws Exception {
        // The socket is closed before returning so the server under test can bind the port.
        try (ServerSocket ss = new ServerSocket(0)) { return ss.getLocalPort(); }
    }

    /** The served MCP server in streamable HTTP mode on the given port, once it takes connections. */
    private Process everything(int port) throws Exception {
        // The script path can be overridden by a system property; otherwise a default install
        // location is used.
        String script = System.getProperty("mcp.everything",
                "/tmp/mcp/node_modules/@modelcontextprotocol/server-everything/dist/index.js");
        // Fails fast with the path when the server is not installed.
        assertTrue("MCP server not installed: " + script, new File(script).isFile());
        // Output goes to a per-port log file in the temp folder, and PORT tells the server where
        // to listen.
        ProcessBuilder pb = new ProcessBuilder("node", script, "streamableHttp").redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "mcp-everything-" + port + ".log"));
        pb.environment().put("PORT", String.valueOf(port));
        Process node = pb.start();
        try {
            // Waits until the port accepts connections; on timeout the process is destroyed so it
            // does not outlive the test.
            await("mcp port", () -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } });
        } catch (Throwable t) { node.destroy(); throw t; }
        return node;
    }

    @Test public void messageGetsStreamedReplyStoredInSession() throws Exception {
        String text = "请把这句话原样告诉我，它比十六个字要长一些。";
        turn(text);
        List<AgentMsg> ms = core.msgs();
        assertEquals(2, ms.size());
        assertEquals("user", ms.get(0).role);
        assertEquals(text, ms.get(1).text);
        // The echo reply's reasoning notes that it echoed the text.
        assertTrue(ms.get(1).reasoning, ms.get(1).reasoning.contains("原样回显"));
        // streamed: a shorter cumulative text was shown before the final one
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s != null && s.length() > 0 && s.length() < text.length()));
        // The reply is saved to the session store, and the session becomes the last-used one.
        List<AgentMsg> stored = new SessionStore(app).loadMsgs(core.getSessionId());
        assertEquals(text, stored.get(1).text);
        assertEquals(core.getSessionId(), new SessionStore(app).lastId());
        String prompt = server.prompts.get(0);
        // The first prompt opens with the injection marker and includes the host tool protocol
        // with get_time listed.
        assertTrue(prompt.startsWith("[[INJECT_V1]]"));
        assertTrue(prompt.contains("## 宿主工具协议") && prompt.contains("- get_time |"));
    }

    @Test public void toolCallRunsAndLoopEndsWithResults() throws Exception {
        turn("{\"tool\":\"get_time\",\"desc\":\"取时间\",\"args\":{}}");
        // Four messages: the user's, the echoed call, the tool card and the reply after the
        // results.
        assertEquals(4, core.msgs().size());
        AgentMsg card = core.msgs().get(2);
        assertTrue(card.isToolCard);
        assertEquals("get_time", card.cardItems.get(0).name);
        assertEquals("success", card.cardItems.get(0).state);
        assertTrue(last().text, last().text.startsWith("【get_time】成功"));
        // The second round's prompt carries the agent loop continuation, and the loop stops after
        // two model rounds.
        assertTrue(server.prompts.get(1).contains("【续跑/Agent Loop"));
        assertEquals(2, server.prompts.size());
    }

    @Test public void failingServerEndsInJudgedErrorAndRetryRecovers() throws Exception {
        // The stub now demands a different key, so the saved key is rejected.
        server.setRequiredKey("another-key");
        turn("你好");
        AgentMsg err = last();
        assertTrue(err.isError);
        // An auth failure is shown as an expired-login error.
        assertTrue(err.text, err.text.startsWith("登录状态失效"));
        RetryPolicy pol = core.provider().retryPolicy();
        assertTrue(pol.isAuthError(err.text));
        assertFalse(pol.isRetryableError(err.text));
        // A context-length 400 error is not treated as an auth error.
        assertFalse(pol.isAuthError("HTTP 400：This model's maximum context length is 8192 tokens"));

        server.setRequiredKey(null);
        server.setRateLimit(0);
        core.retry(err);
        await("429", () -> !core.isBusy());
        err = last();
        assertTrue(err.isError);
        assertTrue(err.text, err.text.contains("429"));
        assertTrue(pol.isRateLimited(err.text) && pol.isRetryableError(err.text));
        assertTrue(server.prompts.isEmpty());   // retryOnRateLimit (default on): no auto retry

        server.setRateLimit(-1);
        core.retry(err);
        await("retry", () -> !core.isBusy());
        // Once the retry succeeds, the error bubble is replaced, leaving just the user's message
        // and the reply.
        assertEquals(2, core.msgs().size());
        assertEquals("你好", last().text);
    }

    @Test public void nullFieldsOfReplyAddNoText() throws Exception {
        // Shared with the anonymous server, so each turn can swap the canned content type and
        // body.
        final String[] reply = new String[2];   // content type, body
        ModelServer canned = new ModelServer(0) {
            @Override public Response serve(IHTTPSession s) {
                // The stub's own handling still runs; its response is discarded in favour of the
                // canned one.
                super.serve(s);
                return newFixedLengthResponse(Response.Status.OK, reply[0], reply[1]);
            }
        }.startServer();
        try {
            // Both provider types must parse the same payloads.
            for (String type : new String[]{"api", "gateway"}) {
                ModelSourceConfig c = ModelSourceConfig.load(app);
                c.providerType = type;
                // Both base URLs point at the canned server, whichever type is active.
                c.apiBaseUrl = c.gwBaseUrl = canned.baseUrl();
                c.save(app);
                // a reasoning model streams its thinking with content null, then its answer with reasoning_content null
                reply[0] = "text/event-stream";
                reply[1] = "data: {\"choices\":[{\"delta\":{\"content\":null,\"reasoning_content\":\"想一想\"}}]}\n\n"
                        + "data: {\"choices\":[{\"delta\":{\"content\":\"答案\",\"reasoning_content\":null}}]}\n\ndata: [DONE]\n\n";
                turn("问");
                assertEquals(type, "答案", last().text);
                assertEquals(type, "想一想", last().reasoning);
                // a server that ignores stream answers with one JSON reply
                reply[0] = "application/json";
                reply[1] = "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"答案二\",\"reasoning_content\":null}}]}";
                turn("再问");
                assertEquals(type, "答案二", last().text);
                // A null reasoning_content leaves the reasoning as an empty string.
                assertEquals(type, "", last().reasoning);
            }
        } finally {
            canned.stop();
        }
    }

    @Test public void sessionsNewSwitchPinDeleteExport() throws Exception {
        turn("第一个会话");
        String s1 = core.getSessionId();
        // A new session starts with an empty message list.
        core.newSession();
        String s2 = core.getSessionId();
        assertNotEquals(s1, s2);
        assertTrue(core.msgs().isEmpty());
        turn("第二个会话");

        // Pinning moves s1 to the head of the list above the newer session.
        core.togglePin(s1);
        List<String[]> list = core.sessionList();
        // Entries hold the id at index 0, the title at 1 and the pin flag at 3.
        assertEquals(s1, list.get(0)[0]);
        assertEquals("true", list.get(0)[3]);
        assertEquals("第二个会话", list.get(1)[1]);

        core.switchSession(s1);
        assertEquals("第一个会话", core.msgs().get(1).text);
        // Switching also records s1 as the last-used session.
        assertEquals(s1, new SessionStore(app).lastId());

        // Index 1 of the result holds the markdown, numbering user turns and putting replies under
        // an assistant heading.
        String md = AgentExporter.buildMarkdown(app, s1)[1];
        assertTrue(md, md.contains("## 1. 用户") && md.contains("### 助手\n\n第一个会话"));
        assertEquals(null, AgentExporter.exportAndShare(app, s1));

        // Deleting the current session moves the core to another one.
        core.deleteSession(s1);
        assertNotEquals(s1, core.getSessionId());
        assertEquals(1, core.sessionList().size());
        // The session file keeps only the remaining entry.
        assertEquals(1, SessionFiles.readAll(app).length());
        assertEquals(s2, SessionFiles.readAll(app).optJSONObject(0).optString("id"));
    }

    @Test public void planApprovalStartsAutoRun() throws Exception {
        core.setChatMode("PLAN");
        // A pending plan in PLAN mode, so a message saying "批准" approves it.
        PlanStore.savePlan(app, core.getSessionId(), new PlanStore.Plan("pending", "1. 查看时间", false, 0));
        core.send("批准", null, null);
        // The switch to AUTO happens inside send, before the run finishes.
        assertEquals("AUTO", core.chatMode());
        await("auto run", () -> !core.isBusy());
        // Index 1 is a tip card placed after the user message.
        assertTrue(core.msgs().get(1).isTipCard);
        assertEquals("计划已批准，请按已批准计划开始执行。", last().text);
        PlanStore.Plan p = PlanStore.loadPlan(app, core.getSessionId());
        assertEquals("approved", p.status);
        // The approved plan no longer waits for an auto run.
        assertFalse(p.pendingAuto);
        String prompt = server.prompts.get(0);
        // The run's prompt wraps the plan in approved_plan tags and adds the AUTO mode block.
        assertTrue(prompt.contains("<approved_plan>\n1. 查看时间") && prompt.contains("【AUTO 模式】"));
    }

    @Test public void compactionSavesSummaryInjectedNextRound() throws Exception {
        turn("要记进摘要的内容");
        // Compaction is itself a model request and uses the second prompt slot.
        core.compactNow();
        await("compaction", () -> !core.isBusy());
        // The stub's echo makes the summary equal to the compacted turn's text.
        assertEquals("要记进摘要的内容", CtxSummaryStore.loadCtxSummary(app).text);
        assertTrue(server.prompts.get(1).startsWith("把下面的对话压缩成结构化摘要"));
        turn("下一轮");
        String next = server.prompts.get(2);
        assertTrue(next, next.contains("## 历史上下文摘要") && next.contains("用户：下一轮"));
        // The summarised turn is left out of the next prompt; only the summary stands in for it.
        assertFalse(next, next.contains("用户：要记进摘要的内容"));
    }

    @Test public void mcpServerAddedTestedListedAndCalledFromReply() throws Exception {
        int port = freePort();
        Process node = everything(port);
        try {
            String url = "http://127.0.0.1:" + port + "/mcp";
            // One enabled server is saved, so its tools are injected into prompts.
            McpServerStore.saveMcpServers(app, new JSONArray().put(new JSONObject().put("url", url).put("remark", "everything").put("enabled", true)));
            assertTrue(McpClient.mcpTest(url).first);
            assertTrue(McpClient.mcpListTools(url).second.stream().anyMatch(t -> "echo".equals(t.first)));
            // The MCP client keeps the app context it was given.
            assertEquals(app, McpClient.appContext);

            turn("{\"tool\":\"echo\",\"desc\":\"回声\",\"args\":{\"message\":\"来自回复\"}}");
            // The prompt lists the server's echo tool, so the echoed call is routed to MCP.
            assertTrue(server.prompts.get(0).contains("### MCP Server Tool: echo"));
            AgentMsg.ToolCall call = core.msgs().get(2).cardItems.get(0);
            assertEquals(call.result, "success", call.state);
            assertTrue(call.result, call.result.contains("Echo: 来自回复"));
        } finally {
            node.destroy();
        }
    }

    @Test public void serversOnOneHostListedApartAndMcpCallReachesTheNamedTool() throws Exception {
        int p1 = freePort();
        Process n1 = everything(p1), n2 = null;
        try {
            int p2 = freePort();
            n2 = everything(p2);
            McpServerStore.saveMcpServers(app, new JSONArray()
                    .put(new JSONObject().put("url", "http://127.0.0.1:" + p1 + "/mcp").put("enabled", true))
                    .put(new JSONObject().put("url", "http://127.0.0.1:" + p2 + "/mcp").put("enabled", true)));
            // Tool lists are fetched from the servers, so this waits until the block can be built.
            await("mcp tools", () -> McpToolsBlock.build(app) != null);
            String block = McpToolsBlock.build(app);
            // Same-named tools from two servers are told apart by an "@127:port" suffix.
            assertTrue(block, block.contains("### MCP Server Tool: echo@127:" + p1 + "\n")
                    && block.contains("### MCP Server Tool: echo@127:" + p2 + "\n"));

            // mcp_call names the tool and the server suffix, so the call reaches the second server
            // only.
            turn("{\"tool\":\"mcp_call\",\"desc\":\"点名调用\",\"args\":{\"name\":\"echo\",\"server\":\"127:" + p2
                    + "\",\"args\":{\"message\":\"经 mcp_call\"}}}");
            AgentMsg.ToolCall call = core.msgs().get(2).cardItems.get(0);
            assertEquals("mcp_call", call.name);
            assertEquals(call.result, "success", call.state);
            assertTrue(call.result, call.result.contains("Echo: 经 mcp_call"));
        } finally {
            n1.destroy();
            if (n2 != null) n2.destroy();
        }
    }

    /**
     * With project mode on and two projects saved, a numeric message selects a project.
     */
    @Test public void projectNumberPickedLocallyAgainWhenPickedProjectIsGone() throws Exception {
        AgentStore.Cfg cfg = AgentStore.loadCfg(app);
        cfg.projectMode = true;
        AgentStore.saveCfg(app, cfg);
        ProjectStore.saveProjects(app, Arrays.asList(new ProjectStore.ProjectItem("A", "/sdcard/a"),
                new ProjectStore.ProjectItem("B", "/sdcard/b")));
        // "1" picks A, the first registered project.
        turn("1");
        assertEquals("已选择项目：A（/sdcard/a）", last().text);
        // A leaves the registry: the prompt lists the projects again, and the reply number is picked here again
        ProjectStore.saveProjects(app, Arrays.asList(new ProjectStore.ProjectItem("B", "/sdcard/b")));
        turn("1");
        assertEquals("已选择项目：B（/sdcard/b）", last().text);
        // Both picks were made locally, without any model request.
        assertTrue(server.prompts.toString(), server.prompts.isEmpty());
    }
}
