package net.ai.mt.core.util;

import java.io.File;
import java.io.IOException;

import net.ai.mt.agent.toolhost.util.WorkspacePaths;

/** 文本工具。 */
public final class TextUtil {
    private TextUtil() {}

    /** UTF-8 读整个文件。 */
    public static String readText(File f) throws IOException {
        return WorkspacePaths.readText(f);
    }
}
