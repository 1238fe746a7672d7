/*
 * Drives the login page of WebActivity, and the logout in ModelSourceActivity, with no network.
 * The shadow WebView lets the test fire page-finished events and answer each script the activity
 * evaluates. After a page finish on the chat host, the activity evaluates a script that reads
 * userToken and saves the answer to AuthState.TOKEN_FILE in the model folder. About 2.6 seconds
 * later a watchdog evaluates another script, which the test answers with "login:<token>". That
 * answer either shows a dialog or starts AgentChatActivity straight away, depending on
 * ui_mode_remember in the gateway preferences.
 */
package net.ai.mt.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.ai.mt.chat.AgentChatActivity;
import net.ai.mt.modelsource.ModelSourceActivity;
import net.ai.mt.store.base.DataDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {

    /**
     * Depth-first search for the first view of the given class whose text equals text; a null text
     * matches any view of that class. The TextView cast only runs when text is non-null, so text
     * may only be given for TextView classes.
     */
    private static <T extends View> T find(View v, Class<T> cls, String text) {
        if (cls.isInstance(v) && (text == null || text.equals(String.valueOf(((TextView) v).getText())))) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Plays the login page: a page finish on chat.deepseek.com whose storage holds the token. */
    private static ShadowWebView finishLoginPage(Activity a, String tokenResult) {
        // Takes the first WebView in the window and fires the finish event on the WebViewClient
        // the activity installed.
        WebView wv = find(a.getWindow().getDecorView(), WebView.class, null);
        ShadowWebView sw = shadowOf(wv);
        sw.getWebViewClient().onPageFinished(wv, "https://chat.deepseek.com/");
        assertTrue(sw.getLastEvaluatedJavascript().contains("userToken"));
        // The answer is a JSON-encoded value, as evaluateJavascript delivers it, so a string
        // arrives still wrapped in quotes.
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue(tokenResult);
        return sw;
    }

    private static File tokenFile(Activity a) { return DataDirs.modelFile(a, AuthState.TOKEN_FILE); }

    @Test public void loginSavesTokenOffersNativeChatAndLogoutClearsIt() throws Exception {
        Activity a = Robolectric.buildActivity(WebActivity.class).setup().get();
        // The quoted "tok-abc12345" is stored without its quotes.
        ShadowWebView sw = finishLoginPage(a, "\"tok-abc12345\"");
        assertEquals("tok-abc12345", new String(Files.readAllBytes(tokenFile(a).toPath()), "UTF-8"));
        assertTrue(AuthState.isLoggedIn(a));
        assertTrue(find(a.getWindow().getDecorView(), TextView.class, "登录页（无注入）· 已获取 Token") != null);

        // The login watchdog sees the chat input and the token, then offers the native chat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        // Idling 2600 ms of main-looper time lets the watchdog timer run and evaluate its script.
        // That script is then answered with the login prefix and the token.
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"login:tok-abc12345\"");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否进入原生 Agent 聊天？", String.valueOf(shadowOf(d).getMessage()));
        // Confirming starts the native chat and finishes the login activity. The idle call then
        // runs the work this posted.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AgentChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // Logout from the model source screen clears the token and returns to the login page.
        Activity ms = Robolectric.buildActivity(ModelSourceActivity.class).setup().get();
        // Tapping the view labelled 登出 opens a confirm dialog with the same title. Confirming it
        // deletes the token file and starts WebActivity again.
        find(ms.getWindow().getDecorView(), TextView.class, "登出").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登出", String.valueOf(shadowOf(confirm).getTitle()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tokenFile(ms).exists());
        assertFalse(AuthState.isLoggedIn(ms));
        Intent next = shadowOf(ms).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void emptyTokenKeepsEarlierOneAndRememberedChoiceSkipsTheQuestion() throws Exception {
        Activity a = Robolectric.buildActivity(WebActivity.class).setup().get();
        // Writes an earlier token straight into the token file.
        Files.write(tokenFile(a).toPath(), "old-token-1".getBytes("UTF-8"));
        // A page without a stored token answers "" or null: the earlier token survives.
        finishLoginPage(a, "\"\"");
        finishLoginPage(a, "null");
        // Neither an empty string nor null overwrote the saved token.
        assertEquals("old-token-1", new String(Files.readAllBytes(tokenFile(a).toPath()), "UTF-8"));

        // "kotlin" remembered: the login goes straight to the native chat with no dialog.
        a.getSharedPreferences("gateway", Activity.MODE_PRIVATE).edit().putString("ui_mode_remember", "kotlin").commit();
        // A new non-empty token replaces the old one.
        ShadowWebView sw = finishLoginPage(a, "\"tok-new-5678\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"login:tok-new-5678\"");
        // No dialog was shown at all in this test, because the remembered choice skipped the
        // question.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(AgentChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("tok-new-5678", new String(Files.readAllBytes(tokenFile(a).toPath()), "UTF-8"));
    }
}
