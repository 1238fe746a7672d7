/*
 * Follows HomeActivity's start-up permission check through each missing grant. The overlay has no
 * runtime prompt, so it opens its settings page. Notifications get one runtime prompt and, after a
 * denial, the app's notification settings page. Each pause and resume re-checks the grants and
 * reports by toast what is still missing. confirmDialog presses the positive button of the latest
 * dialog, so every step depends on the dialog shown just before it.
 */
package net.ai.mt.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomePermissionFlowTest {

    static AlertDialog confirmDialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test public void startupCheckGuidesThroughEachMissingGrant() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        // Battery optimization is already ignored, so only the overlay and notifications should be
        // listed.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);

        ActivityController<HomeActivity> ctl = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity a = ctl.get();
        ShadowActivity sa = shadowOf(a);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(d).getMessage().toString();
        // Each missing grant appears as its own bulleted line, and storage must not appear.
        assertTrue(msg, msg.contains("· 悬浮窗") && msg.contains("· 通知") && !msg.contains("存储"));

        // 去授权: the overlay has no runtime prompt, so its settings page opens
        confirmDialog();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, sa.getNextStartedActivity().getAction());

        // back from settings with the overlay granted: re-check reports what is left
        ShadowSettings.setCanDrawOverlays(true);
        ctl.pause().resume();
        // One item is left, notifications, since the overlay is now granted.
        assertEquals("仍有 1 项权限未授予，可点「权限检测」重试", ShadowToast.getTextOfLatestToast());

        // the home card asks again; notifications get the runtime prompt once, a denial ends the chain
        View card = (View) AboutActivityTest.find(a.findViewById(android.R.id.content), "权限检测").getParent().getParent();
        // backing out of its dialog leaves the card working
        card.performClick();
        // Backing out with the back key must not stop the next card click from opening a dialog.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        card.performClick();
        confirmDialog();
        ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
        // Only the notification permission is requested at runtime.
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, req.requestedPermissions);
        // Answering the request as denied ends the chain with a toast instead of moving on to the
        // settings page.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("权限未授予，可在系统设置中手动开启", ShadowToast.getTextOfLatestToast());

        // asked before: the second pass goes to the notification settings page instead
        card.performClick();
        confirmDialog();
        Intent next = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
        assertEquals(app.getPackageName(), next.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Once notifications are granted, a resume reports everything ready, and the card then
        // shows no dialog.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ctl.pause().resume();
        assertEquals("权限已全部就绪", ShadowToast.getTextOfLatestToast());
        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("nothing missing: no dialog", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
