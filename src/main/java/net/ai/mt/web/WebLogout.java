/*
 * Asks before logging out. With no saved token it only shows a toast. On confirm it clears the
 * login state, reopens the web login screen and finishes the calling activity, while cancel does
 * nothing.
 */
package net.ai.mt.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

public final class WebLogout {

    private WebLogout() {}

    public static void confirm(final Activity activity) {
        if (!AuthState.isLoggedIn(activity)) {
            Toast.makeText(activity, "当前未登录", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("登出")
                .setMessage("将清除本地登录态（不影响会话/技能等数据）。登出后需重新在网页版登录。")
                .setPositiveButton("登出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The boolean result is not used; the toast shows either way.
                        AuthState.clearLogin(activity);
                        Toast.makeText(activity, "已登出", Toast.LENGTH_SHORT).show();
                        try {
                            // With CLEAR_TOP, if a WebActivity is already in the task, the
                            // activities above it are closed.
                            activity.startActivity(
                                    new Intent(activity, WebActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        } catch (Throwable ignored) {}
                        activity.finish();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
