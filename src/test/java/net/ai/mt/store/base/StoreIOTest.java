/*
 * Tests the low-level storage helpers. DataDirs puts files into the model, aiconfig and chat
 * folders under the app files folder. StoreIO.writeText replaces a file's whole content, and
 * take/takeLast cut a string to its first or last n characters. AtomicJsonWriter.submitTask runs
 * submitted tasks one at a time in the order they were given, and keeps going after a task throws.
 */
package net.ai.mt.store.base;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreIOTest {

    @Test public void filesLandInTheirDirsAndWritesReplaceWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File tok = DataDirs.modelFile(app, "companion_token.txt");
        // Asking for a model file creates its parent folder.
        assertTrue(tok.getParentFile().isDirectory());
        assertEquals(new File(app.getFilesDir(), "model"), tok.getParentFile());
        assertEquals(new File(app.getFilesDir(), "aiconfig"), DataDirs.aiconfigFile(app, "a.json").getParentFile());
        assertEquals(DataDirs.chat(app), DataDirs.chatFile(app, "c.json").getParentFile());

        File f = DataDirs.chatFile(app, "x.json");
        StoreIO.writeText(f, "长长的第一版内容");
        // The shorter second write leaves no tail of the longer first one.
        StoreIO.writeText(f, "短");
        assertEquals("短", StoreIO.readText(f));
        // The count of one also shows that chatFile("c.json") above only built a path and created
        // no file.
        assertEquals(1, DataDirs.chat(app).list().length);   // no temp file left behind

        assertEquals("ab", StoreIO.take("abc", 2));
        // A null input gives an empty string, not an exception.
        assertEquals("", StoreIO.take(null, 2));
        assertEquals("abc", StoreIO.takeLast("abc", 5));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 100000; i++) sb.append((char) ('a' + i % 26));
        // There are 100000 characters and the last 60000 are kept, which is the substring from
        // index 100000 - 60000 = 40000.
        assertEquals(sb.substring(40000), StoreIO.takeLast(sb.toString(), 60000));
    }

    @Test public void submittedTasksRunInOrderAndSurviveFailures() throws Exception {
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch done = new CountDownLatch(1);
        // 50 tasks are queued; task 10 throws, so 49 numbers are expected.
        for (int i = 0; i < 50; i++) {
            final int n = i;
            AtomicJsonWriter.submitTask(new Runnable() { public void run() {
                if (n == 10) throw new RuntimeException("task fails");
                order.add(n);
            } });
        }
        // Because tasks run in order, this final task counting down proves that every earlier task
        // has finished.
        AtomicJsonWriter.submitTask(new Runnable() { public void run() { done.countDown(); } });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(49, order.size());
        // Strictly increasing values prove both the submission order and that no task ran twice.
        for (int i = 1; i < order.size(); i++) assertTrue(order.get(i - 1) < order.get(i));
    }
}
