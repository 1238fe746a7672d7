/*
 * A thin layer over TextUtil for whole-file UTF-8 reads and over AtomicJsonWriter.writeAtomic for
 * writes, which run on the caller's thread. It also has two plain string clippers.
 */
package net.ai.mt.store.base;

import net.ai.mt.core.util.TextUtil;

import java.io.File;
import java.io.IOException;

/** 存储读写：UTF-8 整文件读；整文件原子替换写（同步）。 */
public final class StoreIO {
    private StoreIO() {}

    public static String readText(File f) throws IOException {
        return TextUtil.readText(f);
    }

    public static void writeText(File f, String text) throws IOException {
        AtomicJsonWriter.writeAtomic(f, text);
    }

    /** 前 n 个字符，无省略号。null → ""。 */
    public static String take(String s, int n) {
        if (s == null) return "";
        // Example: take("hello", 3) gives "hel". A negative n makes substring throw.
        return s.length() <= n ? s : s.substring(0, n);
    }

    /** 末尾 n 个字符，无标记。null → ""。 */
    public static String takeLast(String s, int n) {
        if (s == null) return "";
        // Example: takeLast("hello", 3) gives "llo", taken from index 5 - 3 = 2.
        return s.length() <= n ? s : s.substring(s.length() - n);
    }
}
