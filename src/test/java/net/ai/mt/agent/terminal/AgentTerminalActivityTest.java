/*
 * Runs AgentTerminalActivity under Robolectric against a real shell. Screen finds the prompt, the
 * WebView output page and the input field, and submits commands by clicking the ⏎ view. until
 * pumps the main looper while the shell works on other threads. The tests cover installation and
 * the first prompt, a syntax error followed by a working command, a shell outliving its background
 * job, and a second tab with its own shell process.
 */
package net.ai.mt.agent.terminal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AgentTerminalActivityTest {

    /**
     * Depth-first search that returns the first match in child order. A non-null text filter casts
     * to TextView, so it is only meaningful with TextView types.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Each round advances the main looper by 100 ms of scheduler time, checks the condition, then
     * sleeps 50 ms of real time so the shell threads can progress. It returns false once the
     * deadline passes.
     */
    static boolean until(Callable<Boolean> c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (c.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The terminal screen: prompt view, output page, input field. */
    static final class Screen {
        final View root; final TextView prompt; final WebView web; final EditText input;
        Screen(AgentTerminalActivity a) {
            root = a.findViewById(android.R.id.content);
            web = find(root, WebView.class, null);
            input = find(root, EditText.class, null);
            // The prompt is taken as the first child of the input field's parent.
            prompt = (TextView) ((ViewGroup) input.getParent()).getChildAt(0);
        }
        String page() {
            WebView w = web;
            // The page is the last HTML loaded with loadDataWithBaseURL, or "" before anything has
            // been loaded.
            return shadowOf(w).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(w).getLastLoadDataWithBaseURL().data;
        }
        String prompt() { return prompt.getText().toString(); }
        void run(String cmd) {
            input.setText(cmd);
            find(root, TextView.class, "⏎").performClick();
        }
    }

    @Test public void screenInstallsRootfsAndRunsCommand() throws Exception {
        ActivityController<AgentTerminalActivity> c = Robolectric.buildActivity(AgentTerminalActivity.class).setup();
        try {
            final Screen s = new Screen(c.get());
            // The first start may install the rootfs, so this waits up to 60 s for the "root@"
            // prompt. The current prompt is used as the failure message.
            assertTrue(s.prompt(), until(() -> s.prompt().startsWith("root@"), 60_000));
            assertTrue(new File(RootfsInstaller.rootfsDir(c.get()), "bin/busybox").isFile());
            // The syntax error must be reported, and the shell must still run the next command.
            s.run("echo )");   // a syntax error is reported and the shell goes on
            s.run("echo hi; pwd");
            // Each output line shows up inside a span, so matching ">hi</span>" confirms a whole
            // rendered line.
            assertTrue(s.page(), until(() -> s.page().contains(">hi</span>") && s.page().contains(">/workspace</span>"), 20_000));
            assertTrue(s.prompt(), s.prompt().endsWith(":/workspace # "));
            // The "@@PS@@" marker must never appear on the page.
            assertFalse(s.page(), s.page().contains("@@PS@@"));
            assertTrue(s.page(), s.page().contains("syntax error"));
        } finally { c.destroy(); }
    }

    @Test public void shellOutlivesItsBackgroundJob() throws Exception {
        ActivityController<AgentTerminalActivity> c = Robolectric.buildActivity(AgentTerminalActivity.class).setup();
        try {
            final Screen s = new Screen(c.get());
            assertTrue(s.prompt(), until(() -> s.prompt().startsWith("root@"), 60_000));
            s.run("sleep 1 &");
            // Waits past the background job's one-second run, so the job has ended before the next
            // command is sent.
            Thread.sleep(2000);
            s.run("echo still-here");
            assertTrue(s.page(), until(() -> s.page().contains(">still-here</span>"), 20_000));
        } finally { c.destroy(); }
    }

    @Test public void secondSessionRunsOnItsOwn() throws Exception {
        ActivityController<AgentTerminalActivity> c = Robolectric.buildActivity(AgentTerminalActivity.class).setup();
        try {
            final Screen s = new Screen(c.get());
            assertTrue(until(() -> s.prompt().startsWith("root@"), 60_000));
            find(s.root, android.widget.Button.class, "+").performClick();
            // Pressing "+" adds a second tab labelled "终端 1 ×".
            assertNotNull(find(s.root, android.widget.Button.class, "终端 1 ×"));
            // the new tab's page leaves its empty-buffer text once its own shell has answered
            assertTrue(until(() -> !s.page().contains("安装完成") && !s.page().contains("终端就绪"), 20_000));
            s.run("cd /tmp; echo two-$$");
            assertTrue(s.page(), until(() -> s.page().contains(">two-") && s.prompt().endsWith(":/tmp # "), 60_000));
            String page2 = s.page();
            // Takes the text between ">two-" and the next "<". For example, ">two-4321</span>"
            // gives "4321", which is that shell's $$.
            String pid2 = page2.substring(page2.indexOf(">two-") + 5, page2.indexOf("<", page2.indexOf(">two-")));

            find(s.root, android.widget.Button.class, "AI 终端").performClick();
            // Switching back to the first tab must replace the page, so the second tab's output is
            // no longer shown.
            assertTrue(until(() -> !s.page().contains(">two-"), 5_000));
            s.run("echo one-$$; pwd");
            assertTrue(s.page(), until(() -> s.page().contains(">one-") && s.prompt().endsWith(":/workspace # "), 20_000));
            // The first tab reports a different $$ from the second, so the two tabs run separate
            // shell processes.
            assertFalse(s.page(), s.page().contains(">one-" + pid2 + "<"));
        } finally { c.destroy(); }
    }
}
