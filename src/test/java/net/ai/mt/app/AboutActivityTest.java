/*
 * Checks that AboutActivity shows its cards, copies the group number and closes on its back
 * button. It also checks that the page takes its background colour and font scale from the
 * settings saved through AgentStore. setCfg must run before an activity is built, so that the
 * activity's creation reads the new values. bg reads the colour from the first view under the
 * content frame. find is reused by the workspace and permission tests.
 */
package net.ai.mt.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.ai.mt.core.AgentTheme;
import net.ai.mt.store.AgentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Searches depth-first: it returns the view itself on an exact text match, otherwise scans the
     * children from last to first, and returns null when nothing matches.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        // the last match: the button comes after the card title of the same text
        if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    static void setCfg(String theme, float scale) {
        Context c = RuntimeEnvironment.getApplication();
        AgentStore.Cfg cfg = AgentStore.loadCfg(c);
        cfg.theme = theme;
        cfg.fontScale = scale;
        AgentStore.saveCfg(c, cfg);
    }

    /**
     * Throws ClassCastException if the root's background is not a ColorDrawable, so the assertions
     * also require a plain colour background.
     */
    static int bg(AboutActivity a) {
        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    @Test public void aboutShowsIntroAndCopiesGroupNumber() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        assertNotNull(find(root, "关于"));
        assertNotNull(find(root, "简介"));
        find(root, "加入 QQ 群").performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // After the tap, the first clipboard item must hold exactly this number.
        assertEquals("123456789", cm.getPrimaryClip().getItemAt(0).getText().toString());
        find(root, "‹ 返回").performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void themeAndFontScaleApplied() {
        // legacy_blue is expected to fall back to MIDNIGHT, so the five keys give four distinct
        // backgrounds, which the set size below confirms.
        String[] keys = {"midnight", "oled", "sunset", "forest", "legacy_blue"};
        AgentTheme.ThemeData[] want = {AgentTheme.MIDNIGHT, AgentTheme.schemeOf("oled"),
                AgentTheme.schemeOf("sunset"), AgentTheme.schemeOf("forest"), AgentTheme.MIDNIGHT};
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < keys.length; i++) {
            setCfg(keys[i], 1.0f);
            AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
            assertEquals(keys[i], want[i].background, bg(a));
            seen.add(bg(a));
        }
        assertEquals(4, seen.size());

        // font scale from the settings, and a change while paused recreates the page on resume
        setCfg("forest", 1.3f);
        ActivityController<AboutActivity> ctl = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity a = ctl.get();
        assertEquals(1.3f, a.getResources().getConfiguration().fontScale, 0.001f);
        ctl.pause();
        ctl.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming with unchanged settings must keep the same activity instance.
        assertSame("no recreate without a change", a, ctl.get());
        ctl.pause();
        setCfg("forest", 0.85f);
        ctl.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After the scale changes from 1.3 to 0.85 while paused, resume must put in a new instance
        // that carries the new scale.
        assertNotSame(a, ctl.get());
        assertEquals(0.85f, ctl.get().getResources().getConfiguration().fontScale, 0.001f);
    }
}
