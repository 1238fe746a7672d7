/*
 * Drives AgentWorkspaceActivity over the real workspace directory, where files made with write
 * show up in the listing. tap walks from a text to its nearest clickable ancestor. upload plays
 * the system picker by answering the activity's chooser with a content Uri whose stream the shadow
 * resolver serves. An upload appears only after later main-looper work, so waitFor polls the shown
 * texts. Share and open go through the row's dialog and a chooser whose inner intent points at
 * MFileProvider.
 */
package net.ai.mt.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.ai.mt.agent.terminal.RootfsInstaller;
import net.ai.mt.capability.MFileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgentWorkspaceActivityTest {

    /**
     * Collects texts depth-first in pre-order, so list positions follow on-screen order, which the
     * dirs-first check relies on.
     */
    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> shown(Activity a) {
        List<String> out = new ArrayList<>();
        texts(a.findViewById(android.R.id.content), out);
        return out;
    }

    /** Taps a row the way a finger does: the nearest clickable view around the text. */
    static void tap(Activity a, String text) {
        View v = AboutActivityTest.find(a.findViewById(android.R.id.content), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(s.getBytes(StandardCharsets.UTF_8)); }
    }

    /** The picker's answer: a content Uri the resolver serves. */
    static void upload(AgentWorkspaceActivity a, String uri, String content) throws Exception {
        tap(a, "上传");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The started intent is a chooser, and its wrapped EXTRA_INTENT is the actual GET_CONTENT
        // request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri u = Uri.parse(uri);
        // With null content nothing is registered, so opening the Uri fails and the upload-error
        // path runs.
        if (content != null) shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(u));
    }

    static void waitFor(AgentWorkspaceActivity a, String text) throws Exception {
        // Allows up to 300 rounds of idling plus a 10 ms sleep, about three seconds, before the
        // assertion reports the texts it saw.
        for (int i = 0; i < 300 && !shown(a).contains(text); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertTrue(text + " in " + shown(a), shown(a).contains(text));
    }

    @Test public void listsEntersUploadsAndShares() throws Exception {
        File ws = RootfsInstaller.workspaceDir(RuntimeEnvironment.getApplication());
        write(new File(ws, "b.txt"), "terminal output");
        write(new File(ws, "src/main.py"), "print(1)");
        AgentWorkspaceActivity a = Robolectric.buildActivity(AgentWorkspaceActivity.class).setup().get();
        List<String> s = shown(a);
        assertTrue(s.contains("/workspace"));
        // The index above zero also checks that the /workspace header comes before the first row.
        assertTrue("dirs first", s.indexOf("📁 src") < s.indexOf("📄 b.txt") && s.indexOf("📁 src") > 0);
        // 15 B is the byte length of "terminal output", followed by the file's modification time
        // formatted to the minute.
        assertTrue(s.contains("15 B · " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA)
                .format(new java.util.Date(new File(ws, "b.txt").lastModified()))));

        tap(a, "📁 src");
        assertTrue(shown(a).contains("/workspace/src"));
        assertTrue(shown(a).contains("📄 main.py"));

        upload(a, "content://picker.docs/doc/photo.txt", "from the phone");
        // Uploads land in an uploads folder, and the listing moves into it.
        waitFor(a, "📄 photo.txt");
        assertTrue(shown(a).contains("/workspace/uploads"));
        assertEquals("from the phone", new String(java.nio.file.Files.readAllBytes(new File(ws, "uploads/photo.txt").toPath()), StandardCharsets.UTF_8));

        // share: the chooser carries an ACTION_SEND whose stream the app's provider serves
        tap(a, "📄 photo.txt");
        // Item 0 of the row's dialog is share; the second test uses item 1 for open.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Registers the provider under the net.ai.mt.mfile authority, so the shared Uri can be
        // read back through its openFile.
        MFileProvider p = Robolectric.setupContentProvider(MFileProvider.class, "net.ai.mt.mfile");
        // read the descriptor directly: closing a ParcelFileDescriptor needs java.io opened to Robolectric
        try (InputStream in = new java.io.FileInputStream(p.openFile((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), "r").getFileDescriptor())) {
            assertEquals("from the phone", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test public void uploadNamesBackAndOpen() throws Exception {
        File ws = RootfsInstaller.workspaceDir(RuntimeEnvironment.getApplication());
        write(new File(ws, "uploads/a.md"), "old");
        AgentWorkspaceActivity a = Robolectric.buildActivity(AgentWorkspaceActivity.class).setup().get();
        // same name twice keeps both; an unreadable pick is reported and writes nothing
        upload(a, "content://picker.docs/doc/a.md", "new");
        // The existing a.md is left unchanged, and the new copy is saved as a_1.md.
        waitFor(a, "📄 a_1.md");
        assertEquals("old", new String(java.nio.file.Files.readAllBytes(new File(ws, "uploads/a.md").toPath()), StandardCharsets.UTF_8));
        // a name with folders in it (a document id) is saved under its last part
        upload(a, "content://com.android.externalstorage.documents/document/primary%3ADownload%2Fnotes.txt", "n");
        waitFor(a, "📄 notes.txt");
        upload(a, "content://picker.docs/doc/gone.bin", null);
        // Polls the latest toast for up to about three seconds, as waitFor does, until it starts
        // with the upload-failed prefix.
        for (int i = 0; i < 300 && !String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("上传失败"); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertFalse(new File(ws, "uploads/gone.bin").exists());
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("上传失败"));

        // open goes through ACTION_VIEW on the provider Uri
        tap(a, "📄 a.md");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewed data must be the provider Uri that MFileProvider.shareUri builds for the
        // file.
        assertEquals(MFileProvider.shareUri(new File(ws, "uploads/a.md")), view.getData());

        // back climbs to the root, then leaves
        a.onBackPressed();
        // The first back goes from uploads to the root listing without finishing.
        assertTrue(shown(a).contains("/workspace"));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
