package net.ai.mt.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import net.ai.mt.store.AgentStore;

/** 全局界面字号缩放（AgentStore.Cfg.fontScale）：attachBaseContext 里 wrap，onResume 里 checkRecreate。 */
public final class FontScaleUtil {
    private FontScaleUtil() {}

    static float scaleOf(Context ctx) {
        float s = AgentStore.loadCfg(ctx).fontScale;
        if (!(s >= 0.5f && s <= 2f)) s = 1.0f;
        return s;
    }

    public static Context wrap(Context base) {
        try {
            float s = scaleOf(base);
            Configuration c = new Configuration(base.getResources().getConfiguration());
            if (Math.abs(c.fontScale - s) < 0.001f) return base;
            c.fontScale = s;
            return base.createConfigurationContext(c);
        } catch (Throwable t) {
            return base;
        }
    }

    /** 字号偏好变化则重建。 */
    public static void checkRecreate(Activity a) {
        try {
            float now = a.getResources().getConfiguration().fontScale;
            if (Math.abs(now - scaleOf(a)) > 0.001f) a.recreate();
        } catch (Throwable ignored) {}
    }
}
