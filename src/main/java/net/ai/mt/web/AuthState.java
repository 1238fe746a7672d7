/*
 * Keeps the companion login token as a file, reports whether it is present, and on logout deletes
 * it and wipes WebView storage, cookies, cache, form data and history so the next web sign-in
 * starts fresh. Each cleanup step has its own try, so one failing step does not skip the rest.
 */
package net.ai.mt.web;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.io.File;

import net.ai.mt.store.base.DataDirs;

public final class AuthState {

    private AuthState() {}

    public static final String TOKEN_FILE = "companion_token.txt";

    public static boolean clearLogin(Context ctx) {
        boolean deleted = false;
        try {
            File f = DataDirs.modelFile(ctx, TOKEN_FILE);
            if (f.isFile()) {
                deleted = f.delete();
                // True when the delete worked or the file is gone anyway. False when there was no
                // regular file to begin with, or when it still exists.
                if (!deleted && f.exists()) deleted = false;
                else deleted = true;
            }
        } catch (Throwable ignored) {}
        try {
            WebStorage.getInstance().deleteAllData();
        } catch (Throwable ignored) {}
        try {
            CookieManager cm =
                    CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.removeAllCookies(null);
            cm.flush();
        } catch (Throwable ignored) {}
        try {
            WebView wv = new WebView(ctx);
            wv.clearCache(true);
            wv.clearFormData();
            wv.clearHistory();
            wv.destroy();
        } catch (Throwable ignored) {}
        return deleted;
    }

    public static boolean isLoggedIn(Context ctx) {
        try {
            File f = DataDirs.modelFile(ctx, TOKEN_FILE);
            // An empty file counts as logged out, and any exception gives false.
            return f.isFile() && f.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }
}
