/*
 * Pins the formatting rules of several small utilities. TimeUtil's relative time steps from just
 * now to minutes, hours and days, and turns into a yyyy-MM-dd date by 31 days. FmtUtil sizes use
 * 1024 units with one decimal. ColorUtil.withAlpha replaces only the alpha byte. Http.of caches
 * one client per timeout pair, and all clients share one connection pool.
 */
package net.ai.mt.core.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class FormatRulesTest {

    @Test public void relativeTimeSizesAndClients() {
        long now = System.currentTimeMillis();
        // A zero timestamp means no time at all and formats as empty text, not as a date in 1970.
        assertEquals("", TimeUtil.fmtRelTime(0));
        assertEquals("刚刚", TimeUtil.fmtRelTime(now - 59_000));
        // 61 s is past the 60 s just-now window; 61_000 / 60_000 rounds down to 1 minute.
        assertEquals("1 分钟前", TimeUtil.fmtRelTime(now - 61_000));
        assertEquals("1 小时前", TimeUtil.fmtRelTime(now - 90 * 60_000L));
        // 29 days plus one second still counts in days; the next check shows that 31 days switches
        // to an absolute date.
        assertEquals("29 天前", TimeUtil.fmtRelTime(now - 29 * 86_400_000L - 1000));
        assertTrue(TimeUtil.fmtRelTime(now - 31 * 86_400_000L).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(TimeUtil.fmtTime(now).matches("\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        assertEquals("512 B", FmtUtil.fmtSize(512));
        // 1536 / 1024 = 1.5, shown with one decimal; 512 stays below 1024 and is printed as plain
        // bytes.
        assertEquals("1.5 KB", FmtUtil.fmtSize(1536));
        assertEquals("3.0 MB", FmtUtil.fmtSize(3L * 1024 * 1024));
        assertEquals(0x28123456, ColorUtil.withAlpha(0xFF123456, 0x28));
        // An alpha above 255 ends up as 0xFF, which means it is clamped; masking 999 to a byte
        // would give 0xE7 instead.
        assertEquals(0xFF123456, ColorUtil.withAlpha(0x00123456, 999));

        assertEquals(180_000, Http.of(15, 180).readTimeoutMillis());
        assertEquals(8_000, Http.of(8, 8).connectTimeoutMillis());
        // The same (connect, read) pair in seconds returns the identical client, and differently
        // timed clients still share Http.get()'s connection pool.
        assertSame(Http.of(15, 180), Http.of(15, 180));
        assertSame(Http.get().connectionPool(), Http.of(8, 8).connectionPool());
    }
}
