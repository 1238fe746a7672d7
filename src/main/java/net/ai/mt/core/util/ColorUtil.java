package net.ai.mt.core.util;

/** 颜色工具。 */
public final class ColorUtil {
    private ColorUtil() {}

    /** 换掉颜色的 alpha（0..255）。 */
    public static int withAlpha(int color, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return (color & 0x00FFFFFF) | (a << 24);
    }
}
