/*
 * Drives ModelSourceActivity through its three sources: web login, direct API and reverse gateway.
 * It checks what ends up in ModelSourceConfig and AuthState. Views are found by exact text, or by
 * hint for EditTexts, and every click idles the main looper so handlers, dialogs and toasts finish
 * before assertions run. The direct-API test then sends a real message through ChatCore to a local
 * ModelServer, which shows that the saved config is what the engine uses.
 */
package net.ai.mt.modelsource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.ai.mt.chat.engine.ChatCore;
import net.ai.mt.model.AgentMsg;
import net.ai.mt.store.base.DataDirs;
import net.ai.mt.web.AuthState;
import net.ai.mt.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ModelServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModelSourceActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Collects every TextView depth first; buttons and EditTexts are TextViews too, so one list
     * covers labels, actions and fields.
     */
    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Matches whole text, or the hint of an EditText so empty fields can be found; it throws
     * instead of returning null so a failure names the missing view.
     */
    static TextView find(View root, String text) {
        for (TextView t : texts(root, new ArrayList<TextView>()))
            if (text.equals(t.getText().toString()) || (t instanceof EditText && text.equals(String.valueOf(t.getHint())))) return t;
        throw new AssertionError("no view " + text);
    }

    static void click(View root, String text) {
        find(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View screen() {
        return Robolectric.buildActivity(ModelSourceActivity.class).setup().get().getWindow().getDecorView();
    }

    @Test
    public void webSourceLogsInThroughWebActivityAndOut() throws Exception {
        ActivityController<ModelSourceActivity> ac = Robolectric.buildActivity(ModelSourceActivity.class).setup();
        ModelSourceActivity a = ac.get();
        View s = a.getWindow().getDecorView();
        assertEquals("登录状态：未登录（请先登录网页版）", find(s, "登录状态：未登录（请先登录网页版）").getText().toString());
        // Logging out while not logged in does nothing but show a toast.
        click(s, "登出");
        assertEquals("当前未登录", ShadowToast.getTextOfLatestToast());
        click(s, "登录网页版");
        assertEquals(WebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Writes the token file that AuthState treats as a login; pausing and resuming the
        // controller makes the screen read the state again.
        java.io.FileOutputStream o = new java.io.FileOutputStream(DataDirs.modelFile(app, AuthState.TOKEN_FILE));
        o.write("tok-12345678".getBytes());
        o.close();
        ac.pause().resume();
        find(s, "登录状态：已登录");
        click(s, "登出");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout asks for confirmation; the positive button must clear the login and finish the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AuthState.isLoggedIn(app));
        assertTrue(a.isFinishing());
    }

    @Test
    public void savesDirectApiSourceThatChatCoreUses() throws Exception {
        ModelServer server = new ModelServer(0).startServer();
        server.setRequiredKey("k1");
        try {
            View s = screen();
            // With no saved config the web source is selected.
            assertTrue(find(s, "网页版").isSelected());
            click(s, "直连 API");
            ((EditText) find(s, "https://…/v1")).setText(" " + server.baseUrl() + " ");
            ((EditText) find(s, "sk-…")).setText("k1");
            // The URL was typed with spaces around it; the saved value must equal the bare base
            // URL, so input is trimmed.
            click(s, "保存");
            ModelSourceConfig c = ModelSourceConfig.load(app);
            assertEquals("api", c.providerType);
            assertEquals(server.baseUrl(), c.apiBaseUrl);
            // the screen shows what was saved when opened again
            View again = screen();
            assertTrue(find(again, "直连 API").isSelected());
            assertEquals("k1", ((EditText) find(again, "sk-…")).getText().toString());
            ChatCore core = ChatCore.init(app);
            core.send("你好，模型源", null, null);
            long end = System.currentTimeMillis() + 30000;
            // Polls for up to 30 s while the engine is busy, turning the main looper so its
            // callbacks run.
            while (core.isBusy() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            AgentMsg last = core.msgs().get(core.msgs().size() - 1);
            assertFalse(last.text, last.isError);
            // ModelServer answers with the prompt it received, and exactly one prompt must have
            // reached it, so the saved URL and key "k1" were used.
            assertEquals("你好，模型源", last.text.trim());
            assertEquals(1, server.prompts.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void blankRequiredFieldIsRefused() {
        View s = screen();
        click(s, "直连 API");
        ((EditText) find(s, "https://…/v1")).setText("http://127.0.0.1:9/v1");
        // Saving with a blank key is refused with a toast and nothing is stored; the type stays
        // "web".
        click(s, "保存");
        assertEquals("未配置 API Key", ShadowToast.getTextOfLatestToast());
        assertEquals("web", ModelSourceConfig.load(app).providerType);
        click(s, "反代网关");
        ((EditText) find(s, "X-User-Id")).setText("u1");
        // A gateway without an address is refused too; the X-User-Id typed on the same form must
        // not be saved.
        click(s, "保存");
        assertEquals("未配置网关地址", ShadowToast.getTextOfLatestToast());
        assertEquals("", ModelSourceConfig.load(app).gwUserId);
        ((EditText) find(s, "https://…/v1（网关）")).setText("http://gw/v1");
        // With an address the gateway source saves; its key is optional and stays "".
        click(s, "保存");
        ModelSourceConfig c = ModelSourceConfig.load(app);
        assertEquals("gateway", c.providerType);
        assertEquals("u1", c.gwUserId);
        assertEquals("", c.gwKey);
    }
}
