/*
 * Maps fixed subfolder names under the app's private files directory to File objects. Every lookup
 * creates the folder again if it is missing, so callers can write straight to the returned path.
 */
package net.ai.mt.store.base;

import android.content.Context;

import java.io.File;

/** 应用私有数据目录：files/chat、files/aiconfig、files/model。取文件时建好父目录。 */
public final class DataDirs {
    private DataDirs() {}

    private static File dir(Context ctx, String name) {
        File d = new File(ctx.getFilesDir(), name);
        // The result of mkdirs is not checked, so the path is returned even when the folder could
        // not be created.
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    public static File chat(Context ctx) { return dir(ctx, "chat"); }

    public static File chatFile(Context ctx, String name) { return new File(chat(ctx), name); }

    public static File aiconfigFile(Context ctx, String name) { return new File(dir(ctx, "aiconfig"), name); }

    public static File modelFile(Context ctx, String name) { return new File(dir(ctx, "model"), name); }
}
