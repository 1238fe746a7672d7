/*
 * Drives the chat screen in Robolectric through its real views, with the saved model source
 * pointed at a local ModelServer stub that each test starts fresh. Tests find buttons and bubbles
 * by their visible text, click them, and then poll the shared ChatCore until a turn ends. The main
 * looper only advances when idle() is called. until() therefore alternates sleeping, so background
 * threads can run, with idling, so their posted UI updates reach the views. Dialogs are reached as
 * the most recently shown one, so the order of clicks decides which dialog a lookup reads.
 */
package net.ai.mt.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.ai.mt.agent.terminal.AgentTerminalActivity;
import net.ai.mt.agent.terminal.RootfsInstaller;
import net.ai.mt.capability.MFileProvider;
import net.ai.mt.chat.engine.ChatCore;
import net.ai.mt.chat.view.MsgBubbleView;
import net.ai.mt.model.AgentMsg;
import net.ai.mt.modelsource.ModelSourceConfig;
import net.ai.mt.settings.SettingsActivity;
import net.ai.mt.store.PlanStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.ModelServer;

/** The chat screen's jobs, driven from its views with the direct API source pointed at stubs.ModelServer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w420dp-h1400dp")
public class AgentChatActivityTest {
    /**
     * A new stub on a free port each test, stopped in tearDown, so prompts recorded in one test
     * never show up in another.
     */
    private ModelServer server;
    /**
     * Kept so tearDown can destroy the screen; start() overwrites it, so a test that rebuilds the
     * screen must destroy the old controller itself first.
     */
    private ActivityController<AgentChatActivity> c;
    /**
     * Only set by slowPage(); closed in tearDown so the port is released even if the page thread
     * never finishes.
     */
    private ServerSocket slow;

    /**
     * The config must be saved before any activity is built, because the screen and ChatCore pick
     * up the model source when they start; "api" plus the stub's base URL sends every turn to the
     * local server.
     */
    @Before public void setUp() throws Exception {
        server = new ModelServer(0).startServer();
        ModelSourceConfig m = ModelSourceConfig.load(RuntimeEnvironment.getApplication());
        m.providerType = "api"; m.apiBaseUrl = server.baseUrl(); m.apiKey = "k";
        m.save(RuntimeEnvironment.getApplication());
    }

    @After public void tearDown() {
        // Null when a test fails before start(), hence the guard.
        if (c != null) c.destroy();
        server.stop();
        // Close failures are swallowed so teardown still finishes.
        try { if (slow != null) slow.close(); } catch (Exception ignored) {}
    }

    private AgentChatActivity start(Intent it) {
        // setup() runs the create, start and resume steps, and visible() attaches the window so
        // views can be clicked; the Intent overload is only used when a test passes extras such as
        // rerun_call.
        c = (it == null ? Robolectric.buildActivity(AgentChatActivity.class) : Robolectric.buildActivity(AgentChatActivity.class, it)).setup().visible();
        // Runs work posted during startup so the views exist before the test looks them up.
        idle();
        return c.get();
    }

    /**
     * Moves the paused main looper's clock ahead 100 ms and runs everything due in that window,
     * including delayed posts.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    /**
     * Polls for up to 30 s of wall time; the condition is checked first, so one that is already
     * true returns without idling.
     */
    private static void until(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.call()) {
            // Checked before sleeping, so the failure message names the condition that never
            // became true.
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            // Gives background turn threads time to post results before the looper is idled again.
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * The activity's content root; every screen lookup starts here, so bubbles and the input bar
     * are all searched together.
     */
    private View root() { return c.get().findViewById(android.R.id.content); }
    /** The message list (below the title bar, which shows the session title). */
    private View list() { return ((ViewGroup) ((ViewGroup) root()).getChildAt(0)).getChildAt(1); }
    /**
     * The decor view of the newest dialog; once a confirm opens on top of the session panel, this
     * returns the confirm, not the panel.
     */
    private static View dlgRoot() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * Depth-first walk that drops whole subtrees that are not VISIBLE, so hidden buttons and
     * folded content never match.
     */
    static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons extend TextView, so button labels such as "发送" are collected along with bubble
        // text.
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Texts come in tree order with duplicates kept, which lets tests count how many bubbles show
     * the same string.
     */
    static List<String> texts(View v) {
        List<TextView> tv = new ArrayList<>(); collect(v, tv);
        List<String> out = new ArrayList<>();
        for (TextView t : tv) out.add(t.getText().toString());
        return out;
    }

    /**
     * Returns the first match in depth-first order, or null; tests use null to mean "not on
     * screen".
     */
    static TextView find(View v, String text) {
        List<TextView> tv = new ArrayList<>(); collect(v, tv);
        for (TextView t : tv) if (t.getText().toString().equals(text)) return t;
        return null;
    }

    /**
     * The same shared instance the activity uses, so the test reads the screen's live chat state.
     */
    private ChatCore core() { return ChatCore.get(); }

    /**
     * The input is found by position: child 3 of the send button's parent, so this depends on the
     * order of the input bar's children.
     */
    private EditText input() { return (EditText) ((ViewGroup) find(root(), "发送").getParent()).getChildAt(3); }

    /**
     * Relies on the click setting busy at once, as the first test asserts; otherwise until would
     * return before the turn began.
     */
    private void send(String text) throws Exception {
        input().setText(text);
        find(root(), "发送").performClick();
        until("turn end", () -> !core().isBusy());
    }

    /**
     * The stub echoes the user's text back as the reply along with a reasoning part, so the reply
     * and the think card can be checked against the input.
     */
    @Test public void sendShowsStreamedReplyWithThinkCard() throws Exception {
        start(null);
        EditText in = input();
        in.setText("你好，请回答");
        find(root(), "发送").performClick();
        // Busy is already true before the looper is idled, so the click starts the turn on the
        // spot.
        assertTrue(core().isBusy());
        // While busy, the send button is swapped for a stop button.
        assertNotNull("stop button while busy", find(root(), "停止"));
        // Waits for both the end of the turn and the folded think card's label, since the card can
        // appear after busy clears.
        until("reply", () -> !core().isBusy() && texts(list()).contains("已深度思考"));
        List<String> t = texts(list());
        assertEquals(2, t.stream().filter("你好，请回答"::equals).count()); // user bubble + echoed reply
        assertTrue(t.toString(), t.stream().anyMatch(s -> s.contains("原样回显")));
        // 6 is the character length of "你好，请回答", which the stub echoes back.
        assertTrue(t.contains("6 字"));
        // The input is cleared once the message is sent.
        assertEquals("", in.getText().toString());
        // The send button returns when the turn ends.
        assertNotNull(find(root(), "发送"));
    }

    /** A page on 127.0.0.1 that answers "slow-ok" after 1.5 s, so a tool card calling it is first seen running. */
    private String slowPage() throws Exception {
        // Backlog 1 on loopback, with port 0 letting the system choose the port.
        slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Serves exactly one connection and holds it 1500 ms, long enough for the polling loop to
        // see the card in its running state.
        new Thread(() -> { try (Socket s = slow.accept()) { Thread.sleep(1500);
            // Content-Length 7 matches the 7 bytes of "slow-ok".
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 7\r\nConnection: close\r\n\r\nslow-ok".getBytes("UTF-8"));
        } catch (Exception ignored) {} }).start();
        // A fetch_http tool call aimed at the slow page; sent as the user text, it comes back in
        // the echoed reply and is run as a tool.
        return "{\"tool\":\"fetch_http\",\"desc\":\"取网页\",\"args\":{\"url\":\"http://127.0.0.1:" + slow.getLocalPort() + "/\"}}";
    }

    @Test public void toolCallShowsToolCardStateAndResult() throws Exception {
        start(null);
        input().setText(slowPage());
        find(root(), "发送").performClick();
        // Caught while the page thread is still sleeping.
        until("running", () -> texts(list()).stream().anyMatch(s -> s.startsWith("执行中 · ")));
        assertTrue(texts(list()).contains("fetch_http · 取网页"));
        until("turn end", () -> !core().isBusy());
        List<String> t = texts(list());
        // The finished card's summary counts one call and one success, and its status switches
        // from the running prefix to the done prefix.
        assertTrue(t.toString(), t.contains("已执行宿主工具（1 次）") && t.contains("1 成功") && t.stream().anyMatch(s -> s.startsWith("完成 · ")));
        assertTrue(t.toString(), t.stream().anyMatch(s -> s.startsWith("【fetch_http】成功")));
        // Tapping the summary expands the card, revealing the result section with the page body.
        find(list(), "已执行宿主工具（1 次）").performClick();
        idle();
        assertTrue(texts(list()).contains("结果"));
        assertTrue(texts(list()).stream().anyMatch(s -> s.contains("slow-ok")));
    }

    @Test public void errorBubbleRetry() throws Exception {
        start(null);
        // A rate limit of 0 makes the stub refuse the request, so the turn ends in an error
        // bubble.
        server.setRateLimit(0);
        send("重试我");
        until("error", () -> find(root(), "重试") != null);
        assertTrue(texts(root()).contains("请求失败"));
        // -1 lifts the limit, so the retry can succeed.
        server.setRateLimit(-1);
        find(root(), "重试").performClick();
        until("retried", () -> !core().isBusy() && find(root(), "重试") == null);
        // Two copies, the user bubble and the echoed reply, show that the retry did not add a
        // second user message.
        assertEquals(2, texts(list()).stream().filter("重试我"::equals).count());
        // Two messages: the error bubble was replaced by the reply, not kept beside it.
        assertEquals(2, core().msgs().size());
    }

    @Test public void messageMenuDeletesAndRegenerates() throws Exception {
        start(null);
        send("菜单测试");
        until("reply", () -> core().msgs().size() == 2);
        AgentMsg reply = core().msgs().get(1);
        List<TextView> tv = new ArrayList<>(); collect(list(), tv);
        // The last match is the reply bubble, since the user bubble comes first in the list.
        tv.stream().filter(t -> t.getText().toString().equals("菜单测试")).reduce((a, b) -> b).get().performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) items.add((String) menu.getListView().getAdapter().getItem(i));
        // The assistant bubble's menu, in order; index 1 below is "重新生成".
        assertEquals("[复制文本, 重新生成, 删除这条]", items.toString());
        shadowOf(menu).clickOnItem(1);
        // The reply object itself must change, proving it was regenerated rather than left in
        // place.
        until("regenerated", () -> !core().isBusy() && core().msgs().size() == 2 && core().msgs().get(1) != reply);
        // A second prompt shows that regenerating asked the model again.
        assertEquals(2, server.prompts.size());
        // the user message's menu: delete it
        tv.clear(); collect(list(), tv);
        // The first match is now the user bubble.
        tv.stream().filter(t -> t.getText().toString().equals("菜单测试")).findFirst().get().performLongClick();
        idle();
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The user bubble's menu differs from the reply's: index 1 opens injection details.
        assertEquals("查看注入详情", menu.getListView().getAdapter().getItem(1));
        // Index 3 deletes the user message; the echoed reply stays, which leaves one bubble with
        // that text.
        shadowOf(menu).clickOnItem(3);
        idle();
        assertEquals(1, core().msgs().size());
        assertEquals(1, texts(list()).stream().filter("菜单测试"::equals).count());
    }

    @Test public void messageMenuOpensAgainOnScreenRecreatedWithMenuOpen() throws Exception {
        start(null);
        send("菜单测试");
        find(list(), "菜单测试").performLongClick(); idle();
        Dialog first = ShadowDialog.getLatestDialog();
        c.pause().stop().destroy();   // e.g. a rotation: the menu goes without a dismiss
        start(null);
        find(list(), "菜单测试").performLongClick(); idle();
        // The long press on the rebuilt screen opens a new menu rather than being blocked by the
        // old one.
        assertNotSame(first, ShadowDialog.getLatestDialog());
    }

    @Test public void thinkCardOpenedAgainStaysOpen() throws Exception {
        Activity a = start(null);
        AgentMsg m = new AgentMsg(); m.role = "assistant"; m.reasoning = "想一想"; m.text = "";
        // Built straight on the live activity, with no turn, so updateLive can be driven by hand.
        MsgBubbleView bv = new MsgBubbleView(a, m, true, true);
        assertTrue(bv.updateLive(false));   // the turn ends with thinking only: the card folds in place
        assertFalse(m.thinkOpen);
        // Tapping the header reopens the card, and that state is stored on the message.
        find(bv, "已深度思考").performClick();
        assertTrue(m.thinkOpen);
        // A later update keeps the card open, honouring the user's choice instead of folding it
        // again.
        assertTrue(bv.updateLive(false));
        assertTrue(m.thinkOpen);
    }

    @Test public void sessionPanelNewSwitchPinDelete() throws Exception {
        start(null);
        send("第一个会话");
        String first = core().getSessionId();
        // Opens the session panel; the row for a new chat is tapped through its parent view.
        find(root(), "会话").performClick(); idle();
        ((View) find(dlgRoot(), "新建对话").getParent()).performClick(); idle();
        assertNotEquals(first, core().getSessionId());
        // The new session shows none of the first session's bubbles.
        assertNull(find(root(), "第一个会话"));
        send("第二个会话");
        find(root(), "会话").performClick(); idle();
        // A session row is the grandparent of its title text.
        View row = (View) find(dlgRoot(), "第一个会话").getParent().getParent();
        ((ViewGroup) row).getChildAt(2).performClick(); idle(); // pin
        // Child 2 of the row is the pin control; after tapping it, the panel shows the pinned
        // label.
        assertTrue(texts(dlgRoot()).contains("置顶"));
        // sessionList entries carry the pin flag as the string at index 3, and pinned sessions
        // sort first.
        assertEquals("true", core().sessionList().get(0)[3]);
        row = (View) find(dlgRoot(), "第一个会话").getParent().getParent();
        // Tapping the row itself switches to that session.
        row.performClick(); idle();
        assertEquals(first, core().getSessionId());
        assertNotNull(find(list(), "第一个会话"));
        find(root(), "会话").performClick(); idle();
        View other = (View) find(dlgRoot(), "第二个会话").getParent().getParent();
        ((ViewGroup) other).getChildAt(3).performClick(); idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertEquals(1, core().sessionList().size());
        // The confirm dialog is now the latest, so the panel is second from the end of the shown
        // dialogs.
        Dialog panel = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        // The refreshed panel no longer lists the deleted session.
        assertNull(find(panel.getWindow().getDecorView(), "第二个会话"));
    }

    @Test public void toolboxTabsAndShortcuts() throws Exception {
        Activity a = start(null);
        find(root(), "工具箱").performClick(); idle();
        // Each tab is tapped once to check that it renders without throwing.
        for (String tab : new String[]{"🔌MCP", "🧰宿主工具", "📘技能", "🎭角色卡", "🧠记忆", "📋Plan", "🕘历史"}) {
            find(dlgRoot(), tab).performClick(); idle();
        }
        find(dlgRoot(), "📋Plan").performClick(); idle();
        assertTrue(texts(dlgRoot()).contains("批准执行"));
        find(dlgRoot(), "💻终端").performClick(); idle();
        find(dlgRoot(), "打开终端").performClick();
        // The terminal shortcut starts the terminal activity.
        assertEquals(AgentTerminalActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        find(dlgRoot(), "⚙设置").performClick(); idle();
        ((View) find(dlgRoot(), "MCP 服务器").getParent()).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), it.getComponent().getClassName());
        // The settings shortcut passes the page title and the current session id as extras.
        assertEquals("MCP 服务器", it.getStringExtra("page"));
        assertEquals(core().getSessionId(), it.getStringExtra("sessionId"));
    }

    @Test public void attachmentGoesToWorkspaceAndBubble() throws Exception {
        Activity a = start(null);
        find(root(), "📎").performClick();
        // The clip button starts a GET_CONTENT picker.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File f = new File(a.getCacheDir(), "note.txt");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write("hello attach".getBytes("UTF-8")); }
        // The picker's result is delivered by hand with a file URI, standing in for a user's
        // choice.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // A removable chip shows the pending attachment until it is sent.
        until("chip", () -> find(root(), "📎 note.txt  ✕") != null);
        send("看附件");
        // Sending copies the file into the workspace's uploads folder.
        assertTrue(new File(RootfsInstaller.workspaceDir(a), "uploads/note.txt").isFile());
        // 12 B is the UTF-8 size of "hello attach".
        assertTrue(texts(root()).contains("📄 note.txt · 12 B"));
        assertNull(find(root(), "📎 note.txt  ✕"));
        // Either form is accepted because JSON encoders may escape "/" as "\/".
        assertTrue(server.prompts.get(0), server.prompts.get(0).contains("\"path\":\"\\/workspace\\/uploads\\/note.txt\"")
                || server.prompts.get(0).contains("\"path\":\"/workspace/uploads/note.txt\""));
    }

    @Test public void replyFileCardOpensThroughProvider() throws Exception {
        Activity a = start(null);
        // The file is written where a reply's workspace path resolves.
        File f = new File(RootfsInstaller.workspaceDir(a), "uploads/books.csv");
        f.getParentFile().mkdirs();
        // 26 bytes, matching the size field in the marker below.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write("title,author\nDune,Herbert\n".getBytes("UTF-8")); }
        // The stub echoes this text, so the reply carries a file marker that points at the
        // workspace file.
        send("[FILE]{\"name\":\"books.csv\",\"size\":26,\"path\":\"/workspace/uploads/books.csv\"}[/FILE]");
        List<TextView> tv = new ArrayList<>(); collect(list(), tv);
        // Only the card action labels are kept; the last one belongs to the reply.
        tv.removeIf(t -> !t.getText().toString().equals("打开 / 下载"));
        ((View) tv.get(tv.size() - 1).getParent()).performClick();   // the reply's card
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        // The provider is set up under the same authority its URIs use, so the VIEW intent's data
        // can be opened and read back.
        MFileProvider p = Robolectric.setupContentProvider(MFileProvider.class, "net.ai.mt.mfile");
        try (java.io.InputStream in = new java.io.FileInputStream(p.openFile(it.getData(), "r").getFileDescriptor())) {
            assertEquals("title,author\nDune,Herbert\n", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test public void planApprovalFromCapsule() throws Exception {
        start(null);
        // The approve button is absent until a plan is submitted.
        assertNull(find(root(), "批准执行"));
        // Tapping the mode capsule switches AUTO to PLAN.
        find(root(), "AUTO").performClick();
        assertEquals("PLAN", core().chatMode());
        // The echoed plan_mode call submits the plan, which brings up the approve button.
        send("{\"tool\":\"plan_mode\",\"desc\":\"提交计划\",\"args\":{\"plan\":\"第一步：列出文件\"}}");
        until("approve shown", () -> find(root(), "批准执行") != null);
        assertNotNull(find(root(), "PLAN"));
        // Approving switches back to AUTO at once and starts a turn carrying the approval message.
        find(root(), "批准执行").performClick();
        assertEquals("AUTO", core().chatMode());
        until("plan turn", () -> !core().isBusy());
        assertNull(find(root(), "批准执行"));
        assertNotNull(find(root(), "计划已批准，请按已批准计划开始执行。"));
        // The plan is stored per session with its status and draft text.
        PlanStore.Plan p = PlanStore.loadPlan(c.get(), core().getSessionId());
        assertEquals("approved", p.status);
        assertEquals("第一步：列出文件", p.draft);

        // approved in the toolbox: closing it starts the AUTO run
        find(root(), "AUTO").performClick();
        // The second route: approve inside the toolbox's Plan tab.
        find(root(), "工具箱").performClick(); idle();
        find(dlgRoot(), "📋Plan").performClick(); idle();
        find(dlgRoot(), "批准执行").performClick(); idle();
        // The run only starts when the toolbox is dismissed.
        ShadowDialog.getLatestDialog().dismiss(); idle();
        assertEquals("AUTO", core().chatMode());
        until("toolbox plan turn", () -> !core().isBusy());
        // Both routes posted the same approval message, so two exist.
        assertEquals(2, core().msgs().stream().filter(m -> "user".equals(m.role) && "计划已批准，请按已批准计划开始执行。".equals(m.text)).count());
    }

    @Test public void rerunCallExtraShowsToolCard() throws Exception {
        // The rerun extra is a flat object: the call's url plus tool and desc keys.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AgentChatActivity.class)
                .putExtra("rerun_call", new org.json.JSONObject(slowPage()).getJSONObject("args").put("tool", "fetch_http").put("desc", "重跑").toString());
        start(it);
        until("running", () -> texts(list()).stream().anyMatch(s -> s.startsWith("执行中 · ")));
        until("card done", () -> find(list(), "1 成功") != null);
        assertTrue(texts(list()).contains("fetch_http · 重跑"));
        // A new intent on the live screen runs a second call without rebuilding it.
        c.newIntent(new Intent(it).putExtra("rerun_call", "{\"tool\":\"get_time\",\"desc\":\"再跑\",\"args\":{}}"));
        until("second card", () -> find(root(), "get_time · 再跑") != null && !core().isBusy());
        // Two messages, one card per rerun.
        assertEquals(2, core().msgs().size());
        // Reruns execute tools directly and never ask the model.
        assertTrue(server.prompts.isEmpty());
    }

    @Test public void emptySendDoesNothing() throws Exception {
        start(null);
        EditText in = input();
        // Input made only of spaces counts as empty.
        in.setText("   ");
        find(root(), "发送").performClick();
        idle();
        // No message is added, no turn starts, and the stub receives no request.
        assertEquals(0, core().msgs().size());
        assertFalse(core().isBusy());
        assertTrue(server.prompts.isEmpty());
    }
}
