/*
 * Collects the colours, flags and density that the bubble cards share, reading the saved
 * configuration and theme once in the constructor and exposing the chosen colours as final fields.
 * dp converts dp to pixels with the stored density, and cornerBg and bubbleRadius build on it to
 * make rounded backgrounds.
 */
package net.ai.mt.chat.view.bubble;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import net.ai.mt.core.AgentTheme;
import net.ai.mt.store.AgentStore;

/**
 * 气泡样式：各卡片共用的主题色、dp 换算与圆角背景。
 * 构造时读一次配置（主题 / 气泡形状 / 紧凑），读取失败回退 MIDNIGHT + 圆角。
 */
public class BubbleStyle {
    public final AgentTheme.ThemeData td;
    public final int textDark, primary, cardBg, cardBody, error, sub, outline, userBg, assistBg;
    /** 气泡形状 "rounded"（默认）/ "corner"（直角紧凑）。 */
    private final boolean corner;
    /** 紧凑排版。 */
    public final boolean compact;
    private final float density;

    public BubbleStyle(Context ctx) {
        AgentTheme.ThemeData t;
        boolean cor = false, cmp = false;
        try {
            AgentStore.Cfg cfg = AgentStore.loadCfg(ctx);
            t = AgentTheme.schemeOf(AgentTheme.keyOf(cfg.theme));
            cor = "corner".equals(cfg.bubbleStyle);
            cmp = cfg.compact;
        } catch (Throwable ig) { t = AgentTheme.MIDNIGHT; }
        // When any read fails, t is MIDNIGHT and the shape flags stay at rounded and non-compact.
        td = t; corner = cor; compact = cmp;
        textDark = td.onSurface;
        primary  = td.primary;
        cardBg   = td.ext.codeBg;
        cardBody = td.onSurfaceVariant;
        error    = td.error;
        sub      = td.onSurfaceVariant;
        outline  = td.outlineVariant;
        userBg   = td.ext.userBubble;
        assistBg = td.surface;
        density = ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel for non-negative values: density 2.75 and 16dp give 44 + 0.5,
     * truncated to 44.
     */
    public int dp(float v) { return (int) (density * v + .5f); }

    /** 圆角填充背景；strokeDp 为 0 时无描边。 */
    public Drawable cornerBg(int fill, int radiusDp, int strokeDp, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        // radiusDp and strokeDp are in dp; a stroke width of zero or less adds no border.
        if (strokeDp > 0) g.setStroke(dp(strokeDp), strokeColor);
        return g;
    }

    /** 正文气泡圆角：圆角风格 16dp（紧凑 12dp），直角风格 4dp。 */
    public int bubbleRadius() { return corner ? 4 : (compact ? 12 : 16); }
}
