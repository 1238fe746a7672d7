/*
 * Checks four app permissions and settings and reports the unsatisfied ones as Items. missing runs
 * each private check in a fixed order and collects the failures. Callers then use
 * needsRuntimeRequest to choose between a runtime permission request and the settings-page Intent
 * from intentFor. Each check returns true when its probe throws, so an unexpected error hides an
 * item instead of reporting it.
 */
package net.ai.mt.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限检测：kind 0 存储、1 悬浮窗、2 通知、3 电池优化。
 * missing 列出未授予项；存储（API&lt;30）与通知（API 33+）可走运行时申请，其余给出系统授权页 Intent。
 */
public final class PermissionUtil {
    private PermissionUtil() {}

    /**
     * Pairs a user-facing label with the kind code that needsRuntimeRequest and intentFor branch
     * on.
     */
    public static final class Item {
        public final String name;
        public final int kind;

        Item(String name, int kind) { this.name = name; this.kind = kind; }
    }

    public static List<Item> missing(Context ctx) {
        // The order of the adds fixes the list order: storage, overlay, notifications, battery.
        List<Item> out = new ArrayList<>();
        if (!storageOk(ctx)) out.add(new Item("存储（文件读写）", 0));
        if (!overlayOk(ctx)) out.add(new Item("悬浮窗", 1));
        if (!notifyOk(ctx)) out.add(new Item("通知", 2));
        if (!batteryOk(ctx)) out.add(new Item("忽略电池优化（后台常驻）", 3));
        return out;
    }

    private static boolean storageOk(Context ctx) {
        try {
            // On API 30 and later, storage counts as granted only with all-files access; below
            // that, the legacy write permission decides.
            if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
            return ctx.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return true; }
    }

    private static boolean overlayOk(Context ctx) {
        try { return Settings.canDrawOverlays(ctx); } catch (Throwable t) { return true; }
    }

    private static boolean notifyOk(Context ctx) {
        try {
            // On API 33 and later a missing POST_NOTIFICATIONS grant is decisive; otherwise the
            // app-level notification toggle decides, and a null manager counts as granted.
            if (Build.VERSION.SDK_INT >= 33
                    && ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) return false;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm == null || nm.areNotificationsEnabled();
        } catch (Throwable t) { return true; }
    }

    private static boolean batteryOk(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A null PowerManager counts as exempt, so the item is not reported.
            return pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable t) { return true; }
    }

    /** 存储（API&lt;30）与通知（API 33+）是运行时权限。 */
    public static boolean needsRuntimeRequest(Context ctx, Item it) {
        if (it == null) return false;
        // Kind 0 on API 30 and later cannot be requested at runtime, so it goes through
        // intentFor's all-files page instead.
        if (it.kind == 0) return Build.VERSION.SDK_INT < 30;
        if (it.kind == 2) return Build.VERSION.SDK_INT >= 33;
        return false;
    }

    /** 对应的系统授权页；兜底为应用详情页。 */
    public static Intent intentFor(Context ctx, Item it) {
        // The overlay, all-files, battery and fallback intents use this package URI; the
        // notification page instead takes the package name as an extra.
        Uri pkg = Uri.parse("package:" + ctx.getPackageName());
        Intent i = null;
        int kind = it == null ? -1 : it.kind;
        if (kind == 0 && Build.VERSION.SDK_INT >= 30) {
            i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, pkg);
        } else if (kind == 1) {
            i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg);
        } else if (kind == 2) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        } else if (kind == 3) {
            i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg);
        }
        // Storage below API 30, a null item (kind −1) and any unknown kind all land on the app
        // details page.
        if (i == null) i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
        return i;
    }
}
