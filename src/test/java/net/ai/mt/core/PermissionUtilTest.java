/*
 * Checks that PermissionUtil.missing lists the grants the app still lacks, in a fixed kind order,
 * and that each listed item leads somewhere useful. The test first denies everything through
 * Robolectric shadows: the overlay setting, the POST_NOTIFICATIONS permission and the
 * battery-optimization exemption. It then grants them back one at a time. missing reads that
 * shadow state again on every call, so each assertion sees exactly the grants made before it.
 */
package net.ai.mt.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    /**
     * Joins each item's kind into one string so a whole list can be compared at once; kinds 1, 2,
     * 3 give "123" and an empty list gives "".
     */
    static String kinds(List<PermissionUtil.Item> l) {
        StringBuilder sb = new StringBuilder();
        for (PermissionUtil.Item it : l) sb.append(it.kind);
        return sb.toString();
    }

    @Test public void missingListFollowsGrantsAndGuidesToEachGrant() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        List<PermissionUtil.Item> miss = PermissionUtil.missing(app);
        // (Robolectric has no shared storage volume, so all-files access counts as granted there)
        assertEquals("123", kinds(miss));

        // API 35: only notifications are a runtime request (the home flow test covers kinds 1 and 2);
        // battery goes to its settings page for this package
        for (PermissionUtil.Item it : miss) {
            // Only the notification item (kind 2) may need a runtime request; intentFor is still
            // called for every kind, so it must build an intent for each of them without failing.
            assertEquals(it.kind == 2, PermissionUtil.needsRuntimeRequest(app, it));
            Intent i = PermissionUtil.intentFor(app, it);
            if (it.kind != 3) continue;
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
            assertEquals("package:" + app.getPackageName(), i.getDataString());
        }

        // granting one by one shrinks the list; notifications also need the channel switch on
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The permission is granted but app notifications are switched off, so kind 2 must stay
        // listed; with overlays now allowed, kind 1 drops out and "23" remains.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals("23", kinds(PermissionUtil.missing(app)));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        // The battery exemption is the last grant still missing, so after it the list must be
        // empty.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals("", kinds(PermissionUtil.missing(app)));
    }
}
