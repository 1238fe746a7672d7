package net.ai.mt.core.util;

import java.util.Locale;

/** 格式化工具。 */
public final class FmtUtil {
    private FmtUtil() {}

    /** 文件大小：512 B / 1.2 KB / 3.4 MB / 1.0 GB。 */
    public static String fmtSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
