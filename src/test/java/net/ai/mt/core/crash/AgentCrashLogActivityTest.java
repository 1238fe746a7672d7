/*
 * Follows a crash from the uncaught-exception handler to the viewer screen. App's default handler
 * writes crash.log in the files dir, starts AgentCrashLogActivity in a new task and kills the
 * process. The viewer then shows the record and its clear action deletes the file. A second test
 * calls App.writeCrashLog directly to check that records are appended in order and that the file
 * stays within 256 KB. The first test requires crash.log to be absent when it starts.
 */
package net.ai.mt.core.crash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import net.ai.mt.core.App;
import net.ai.mt.core.util.TextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AgentCrashLogActivityTest {

    /**
     * Depth-first search that tests a node before its children and returns the first TextView
     * whose text starts with prefix. It returns null when nothing matches, so a missing view shows
     * up as an assertNotNull failure or a NullPointerException on click.
     */
    static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null) return t;
        }
        return null;
    }

    @Test public void crashIsRecordedAndShownInViewer() {
        Application app = RuntimeEnvironment.getApplication();
        // The handler under test is installed by App, so everything below depends on the test
        // application being App.
        assertTrue(app instanceof App);
        File log = new File(app.getFilesDir(), "crash.log");
        assertFalse(log.exists());

        // no record yet: the viewer copes
        AgentCrashLogActivity empty = Robolectric.buildActivity(AgentCrashLogActivity.class).setup().get();
        // With no crash.log the viewer must still open and show its empty-state text instead of
        // failing on the missing file.
        assertNotNull(find(empty.findViewById(android.R.id.content), "暂无崩溃记录"));

        // an uncaught exception: App writes crash.log, opens the viewer and ends the process
        Thread t = new Thread("worker-7");
        // Calls the installed handler directly instead of throwing, so the test thread survives.
        // The thread name "worker-7" and message "boom-42" are what the viewer text is later
        // checked for.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, new IllegalStateException("boom-42"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AgentCrashLogActivity.class.getName(), next.getComponent().getClassName());
        // The viewer is started from the application rather than an activity, which on Android
        // requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        AgentCrashLogActivity a = Robolectric.buildActivity(AgentCrashLogActivity.class, next).setup().get();
        View root = a.findViewById(android.R.id.content);
        // The record body is the TextView whose text begins with the "=====" separator, so a
        // written record must start with that line.
        TextView body = find(root, "=====");
        assertNotNull(body);
        String s = body.getText().toString();
        assertTrue(s.contains("worker-7"));
        assertTrue(s.contains("java.lang.IllegalStateException: boom-42"));

        // clear empties the log
        find(root, "清空").performClick();
        // Clicking the clear label must both delete the file and put the empty-state text back
        // into the same body view, with no reopen needed.
        assertFalse(log.exists());
        assertEquals("暂无崩溃记录", body.getText().toString());
    }

    /**
     * Ten records of 3000 padding lines each are written, about 18 characters per line or roughly
     * 54 KB per record. That is some 540 KB in total, so writeCrashLog has to drop older content
     * to stay under 256 KB while keeping the newest record.
     */
    @Test public void crashLogAppendsAndStaysBounded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File log = new File(app.getFilesDir(), "crash.log");
        App.writeCrashLog(app, Thread.currentThread(), new RuntimeException("first"));
        App.writeCrashLog(app, Thread.currentThread(), new RuntimeException("second"));
        String s = TextUtil.readText(log);
        // Order check: "first" must be present and come before "second", so records are appended
        // and not overwritten.
        assertTrue(s.indexOf("first") >= 0 && s.indexOf("first") < s.indexOf("second"));
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 3000; i++) big.append("padding line ").append(i).append('\n');
        for (int i = 0; i < 10; i++) App.writeCrashLog(app, Thread.currentThread(), new RuntimeException(big.toString()));
        App.writeCrashLog(app, Thread.currentThread(), new RuntimeException("last"));
        assertTrue(log.length() <= 256 * 1024);
        // After trimming, the final short record must survive in full, including the exception
        // class prefix.
        assertTrue(TextUtil.readText(log).contains("RuntimeException: last"));
    }
}
