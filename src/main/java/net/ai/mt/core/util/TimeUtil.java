package net.ai.mt.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 时间格式化。 */
public final class TimeUtil {
    private TimeUtil() {}

    /** 相对时间：刚刚 / N 分钟前 / N 小时前 / N 天前 / yyyy-MM-dd；ts<=0 → ""。 */
    public static String fmtRelTime(long t) {
        if (t <= 0) return "";
        long d = System.currentTimeMillis() - t;
        if (d < 60000) return "刚刚";
        if (d < 3600000) return (d / 60000) + " 分钟前";
        if (d < 86400000) return (d / 3600000) + " 小时前";
        if (d < 86400000L * 30) return (d / 86400000) + " 天前";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(t));
    }

    /** 绝对时间：MM-dd HH:mm:ss。 */
    public static String fmtTime(long t) {
        return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(t));
    }
}
