/*
 * Maps a free-form theme setting to one of four fixed dark color schemes, each held as an
 * immutable bundle of ARGB ints. keyOf trims and lowercases the value and folds null or
 * unrecognized input to "midnight". schemeOf passes its argument through keyOf first, so it
 * accepts raw config strings as well as keys and never returns null. All fields are final and the
 * constructors are package-private, so only this package can build schemes.
 */
package net.ai.mt.core;

/**
 * 主题：四套深色配色（midnight / oled / sunset / forest）。
 * keyOf 把配置值归一为已知主题键；schemeOf 永不返回 null（未知键 → MIDNIGHT）。
 */
public final class AgentTheme {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AgentTheme() {}

    /** 一套配色（ARGB）。 */
    public static final class ThemeData {
        /**
         * The constructor takes these eleven ints by position, and each scheme below passes them
         * in exactly this order; reordering the parameters would silently swap colors between
         * roles.
         */
        public final int background, onBackground;
        public final int surface, surfaceContainer, surfaceContainerHigh;
        public final int onSurface, onSurfaceVariant;
        public final int primary, onPrimary;
        public final int error, outlineVariant;
        public final Ext ext;

        /** 扩展色。 */
        public static final class Ext {
            /**
             * These extra roles sit outside the base set and reach each scheme through its ext
             * field.
             */
            public final int userBubble, codeBg, info, success, warning;

            Ext(int userBubble, int codeBg, int info, int success, int warning) {
                this.userBubble = userBubble; this.codeBg = codeBg; this.info = info;
                this.success = success; this.warning = warning;
            }
        }

        ThemeData(int background, int onBackground, int surface, int surfaceContainer,
                  int surfaceContainerHigh, int onSurface, int onSurfaceVariant, int primary,
                  int onPrimary, int error, int outlineVariant, Ext ext) {
            this.background = background; this.onBackground = onBackground;
            this.surface = surface; this.surfaceContainer = surfaceContainer;
            this.surfaceContainerHigh = surfaceContainerHigh;
            this.onSurface = onSurface; this.onSurfaceVariant = onSurfaceVariant;
            this.primary = primary; this.onPrimary = onPrimary;
            this.error = error; this.outlineVariant = outlineVariant;
            this.ext = ext;
        }
    }

    /** 静谧夜 · 蓝紫（默认）。 */
    public static final ThemeData MIDNIGHT = new ThemeData(
            0xFF0B0E14, 0xFFE6E8F0, 0xFF151A24, 0xFF1A2030, 0xFF242B3D,
            0xFFE6E8F0, 0xFF9AA3B8, 0xFF91A0FF, 0xFF0B0E14, 0xFFFF6B6B, 0xFF2E3548,
            new ThemeData.Ext(0xFF2A3260, 0xFF10141C, 0xFF7CC4FF, 0xFF5CD08A, 0xFFFFC15C));

    /** 纯黑 · OLED 省电。 */
    public static final ThemeData OLED = new ThemeData(
            0xFF000000, 0xFFECECEC, 0xFF0A0A0A, 0xFF111111, 0xFF1C1C1C,
            0xFFECECEC, 0xFF9A9A9A, 0xFF9DB0FF, 0xFF000000, 0xFFFF6B6B, 0xFF2A2A2A,
            new ThemeData.Ext(0xFF1E2540, 0xFF0A0A0A, 0xFF7CC4FF, 0xFF5CD08A, 0xFFFFC15C));

    /** 暮色 · 暖橙。 */
    public static final ThemeData SUNSET = new ThemeData(
            0xFF15100D, 0xFFF2E6DC, 0xFF201813, 0xFF281E18, 0xFF332720,
            0xFFF2E6DC, 0xFFB8A294, 0xFFFFB36B, 0xFF15100D, 0xFFFF6B6B, 0xFF3D3029,
            new ThemeData.Ext(0xFF4A3020, 0xFF120D0A, 0xFFFFD08A, 0xFF8CD07A, 0xFFFFC15C));

    /** 苔原 · 薄荷绿。 */
    public static final ThemeData FOREST = new ThemeData(
            0xFF0C1412, 0xFFDDEDE8, 0xFF131E1B, 0xFF182521, 0xFF21302B,
            0xFFDDEDE8, 0xFF93ABA4, 0xFF7FD9C4, 0xFF0C1412, 0xFFFF7070, 0xFF2A3B36,
            new ThemeData.Ext(0xFF1D3E36, 0xFF09100E, 0xFF8CD3FF, 0xFF7FD98C, 0xFFFFC15C));

    /** 配置值 → 主题键；null / 未知 → "midnight"。 */
    public static String keyOf(String cfgTheme) {
        if (cfgTheme == null) return "midnight";
        // Locale.ROOT keeps lowercasing independent of the device locale; for example " OLED "
        // becomes "oled".
        String k = cfgTheme.trim().toLowerCase(java.util.Locale.ROOT);
        // Only the three non-default keys are matched here; "midnight" itself falls through to the
        // final return, which gives the same result.
        if (k.equals("oled") || k.equals("sunset") || k.equals("forest")) return k;
        return "midnight";
    }

    /** 主题键 → 配色；未知 → MIDNIGHT。 */
    public static ThemeData schemeOf(String key) {
        // Normalizing first means "Sunset " resolves to SUNSET and null to MIDNIGHT, so no null
        // check is needed here.
        String k = keyOf(key);
        if (k.equals("oled")) return OLED;
        if (k.equals("sunset")) return SUNSET;
        if (k.equals("forest")) return FOREST;
        return MIDNIGHT;
    }
}
