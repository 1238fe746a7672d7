/*
 * Owns a 1x1 transparent window added through WindowManager that serves as the parent for the
 * engine's hidden WebView. attach adds the window and returns its container, reusing it when
 * already attached; detach removes children and window and resets state so attach can run again.
 */
package net.ai.mt.web.engine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Web 引擎 overlay 宿主：持有 WebView 所依附的隐藏 {@link WindowManager} 悬浮 {@link FrameLayout}。
 *
 * <p>{@link #attach()} 建立 host，{@link #detach()} 拆除 host。
 */
public final class WebOverlayHost {

    private final Context ctx;
    private FrameLayout view;
    private WindowManager wm;
    private boolean attached;

    public WebOverlayHost(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * 创建 1x1 像素透明、不可触摸、不可聚焦的悬浮 host，返回容器供 WebView 挂入。
     * <p>失败/无权限时返回 null。
     */
    public FrameLayout attach() {
        // A second attach returns the same container instead of adding another window.
        if (attached && view != null) return view;
        try {
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return null;

            view = new FrameLayout(ctx);
            // API 26 and later require the application-overlay type.
            final int type = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // Not touchable or focusable, so the window never takes input from other apps.
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    1, 1, type,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = 0;
            lp.y = 0;
            wm.addView(view, lp);
            attached = true;
            return view;
        } catch (Throwable t) {
            // Any failure, such as a refused addView, resets all state and returns null.
            view = null;
            wm = null;
            attached = false;
            return null;
        }
    }

    /** 当前是否已 attach 到窗口。 */
    public boolean isAttached() { return attached; }

    /**
     * 拆除悬浮 host（幂等）。
     */
    public void detach() {
        // Each step swallows errors and state is reset, so repeated calls change nothing.
        try { if (view != null) view.removeAllViews(); } catch (Throwable ignored) {}
        try { if (wm != null && view != null) wm.removeView(view); } catch (Throwable ignored) {}
        view = null;
        wm = null;
        attached = false;
    }
}
