/*
 * Walks the home screen end to end: every card title must render, and each card must start its own
 * screen. Each started intent is then built into an activity that must show at least one view. The
 * start-up permission dialog is dismissed first because it sits over the home screen. While no
 * token file exists, the native chat card shows a login prompt; writing companion_token.txt and
 * then pausing and resuming the home screen makes it offer the chat instead. A second test follows
 * the splash screen into the web login and checks that destroying the splash restores the earlier
 * default uncaught-exception handler.
 */
package net.ai.mt.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ai.mt.agent.terminal.AgentTerminalActivity;
import net.ai.mt.chat.AgentChatActivity;
import net.ai.mt.core.crash.AgentCrashLogActivity;
import net.ai.mt.gateway.ApiGatewayActivity;
import net.ai.mt.modelsource.ModelSourceActivity;
import net.ai.mt.settings.SettingsActivity;
import net.ai.mt.store.base.DataDirs;
import net.ai.mt.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void texts(View v, List<String> out) {
        // String.valueOf turns a null text into "null" rather than throwing.
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Unlike AboutActivityTest.find, this returns the first match in pre-order, scanning children
     * front to back.
     */
    private static TextView byText(View v, String s) {
        if (v instanceof TextView && s.equals(String.valueOf(((TextView) v).getText()))) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = byText(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps a card (the row around its title) and returns the screen it started, if any. */
    private static Intent tap(Activity home, String card) {
        ((View) byText(home.getWindow().getDecorView(), card).getParent().getParent()).performClick();
        idle();
        // Returns null when the tap started no activity.
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Clicks a button of the most recent dialog, then lets the work it queues run.
     */
    private static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Brings the started screen up as Android would and checks it shows something. */
    private static void opens(Intent i, Class<? extends Activity> cls) {
        // The started intent must name exactly this class as its component.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        // A screen that builds but adds nothing under its content frame fails here.
        assertTrue(cls.getSimpleName() + " shows nothing", ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
    }

    @Test public void homeShowsItsCardsAndEachOpensItsScreen() throws Exception {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = c.get();
        idle();
        List<String> shown = new ArrayList<>();
        texts(home.getWindow().getDecorView(), shown);
        assertTrue(shown.containsAll(Arrays.asList("终端", "DeepSeek Web 对话", "Agent 原生聊天", "工作区", "API 网关",
                "模型源", "设置", "权限检测", "崩溃日志", "关于")));
        // The start-up permission check asks about what Robolectric reports missing.
        AlertDialog perm = ShadowAlertDialog.getLatestAlertDialog();
        // Robolectric reports some permissions missing, so the start-up check must have opened its
        // dialog; the negative button closes it.
        assertEquals("权限检测", String.valueOf(shadowOf(perm).getTitle()));
        button(DialogInterface.BUTTON_NEGATIVE);

        opens(tap(home, "终端"), AgentTerminalActivity.class);
        opens(tap(home, "DeepSeek Web 对话"), WebActivity.class);
        opens(tap(home, "工作区"), AgentWorkspaceActivity.class);
        opens(tap(home, "API 网关"), ApiGatewayActivity.class);
        opens(tap(home, "模型源"), ModelSourceActivity.class);
        opens(tap(home, "设置"), SettingsActivity.class);
        opens(tap(home, "崩溃日志"), AgentCrashLogActivity.class);
        opens(tap(home, "关于"), AboutActivity.class);
        // The permission card opens the dialog again instead of starting a screen.
        tap(home, "权限检测");
        assertEquals("权限检测", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        button(DialogInterface.BUTTON_NEGATIVE);

        // Native chat while logged out: first the web login, and back with a token, the chat.
        tap(home, "Agent 原生聊天");
        assertEquals("需要登录", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // Confirming the login prompt starts WebActivity.
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WebActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Writing a token to the file the home screen checks stands for a finished web login.
        FileWriter fw = new FileWriter(DataDirs.modelFile(home, "companion_token.txt"));
        fw.write("tok-12345678");
        fw.close();
        // Resuming makes the home screen notice the token and offer the chat, and confirming that
        // starts AgentChatActivity.
        c.pause().resume();
        idle();
        assertEquals("已获取登录 Token", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        button(DialogInterface.BUTTON_POSITIVE);
        opens(shadowOf(home).getNextStartedActivity(), AgentChatActivity.class);
        // With the token present, the card opens the chat directly.
        opens(tap(home, "Agent 原生聊天"), AgentChatActivity.class);
    }

    @Test public void splashLeadsToWebLogin() {
        // Kept so the handler left after destroy can be compared with the one in place before the
        // splash started.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        ActivityController<AgentSplashActivity> c = Robolectric.buildActivity(AgentSplashActivity.class).setup();
        Activity s = c.get();
        List<String> shown = new ArrayList<>();
        texts(s.getWindow().getDecorView(), shown);
        assertTrue(shown.contains("DeepSeekPro"));
        // Advancing the clock by 900 ms must be enough for the splash to start WebActivity and
        // finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Intent next = shadowOf(s).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(s.isFinishing());
        // once it is gone, a crash goes to the app's own handler again
        c.destroy();
        assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());
    }
}
