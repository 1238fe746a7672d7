/*
 * Shows a themed splash with a logo, a title and a spinner, then opens WebActivity after 900 ms
 * and finishes. While this screen lives, onCreate installs a process-wide uncaught-exception
 * handler that shows a toast and jumps to WebActivity, and onDestroy restores the saved handler.
 * That handler and the catch around initUi both send start-up failures straight to WebActivity.
 */
package net.ai.mt.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.ai.mt.chat.view.AgentVectorDrawable;
import net.ai.mt.core.AgentTheme;
import net.ai.mt.core.util.FontScaleUtil;
import net.ai.mt.store.AgentStore;
import net.ai.mt.web.WebActivity;

public class AgentSplashActivity extends Activity {
    /** The handler this screen replaces while it is up; it is put back at destroy. */
    private Thread.UncaughtExceptionHandler prevHandler;
    /**
     * Main-looper handler that holds the delayed jump, so onDestroy can cancel it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(FontScaleUtil.wrap(newBase));
    }
    @Override protected void onResume() {
        super.onResume();
        FontScaleUtil.checkRecreate(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启动页存续期间的未捕获异常：弹 toast 提示后跳转 WebActivity
        prevHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Runs on the thread that crashed, which may not be the main thread, so the toast and the
        // launch are each wrapped and one failing does not block the other.
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> {
            try {
                // Uses the exception's class name when its message is null, e.g. "启动页崩溃:
                // NullPointerException".
                Toast.makeText(this, "启动页崩溃: " + (ex.getMessage() != null
                        ? ex.getMessage() : ex.getClass().getSimpleName()),
                        Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
            try { startActivity(new Intent(this, WebActivity.class)); finish(); }
            catch (Throwable ignored) {}
        });
        try {
            initUi();
        } catch (Throwable e) {
            // A failure while building the views skips the delay and opens WebActivity at once.
            Toast.makeText(this, "启动页错误: " + e, Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, WebActivity.class));
            finish();
        }
    }

    private void initUi() {
        // Falls back to the "midnight" scheme when the stored config cannot be read.
        String theme = "midnight";
        try { theme = AgentTheme.keyOf(AgentStore.loadCfg(this).theme); }
        catch (Throwable ignored) {}
        AgentTheme.ThemeData sc = AgentTheme.schemeOf(theme);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(sc.background);
        // Sizes here truncate instead of rounding: 24dp at density 1.33 is 31.92, stored as 31.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        // Logo 图形
        ImageView logo = new ImageView(this);
        int sz = (int) (96 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
        logo.setLayoutParams(lp);
        logo.setImageDrawable(new AgentVectorDrawable("Logo", sc.primary));
        root.addView(logo);

        root.addView(space(20));

        TextView title = new TextView(this);
        title.setText("DeepSeekPro");
        title.setTextSize(24);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(sc.onSurface);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        root.addView(space(8));

        TextView sub = new TextView(this);
        sub.setText("Kotlin Agent · 网页版 Agent · 工具链");
        sub.setTextSize(12);
        sub.setTextColor(sc.onSurfaceVariant);
        sub.setGravity(Gravity.CENTER);
        root.addView(sub);

        root.addView(space(48));

        // 加载动画
        ProgressBar pb = new ProgressBar(this);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                (int) (32 * getResources().getDisplayMetrics().density),
                (int) (32 * getResources().getDisplayMetrics().density));
        pb.setLayoutParams(plp);
        root.addView(pb);

        setContentView(root);

        // The jump is posted on ui rather than run at once so the splash stays visible for 900 ms;
        // finish keeps the splash out of the back stack.
        ui.postDelayed(() -> {
            startActivity(new Intent(this, WebActivity.class));
            finish();
        }, 900);
    }

    @Override protected void onDestroy() {
        // Left before the 900 ms are up: the web screen is not opened any more.
        ui.removeCallbacksAndMessages(null);
        // Restores the saved handler, which may be null, so crashes after this screen no longer
        // lead to WebActivity.
        Thread.setDefaultUncaughtExceptionHandler(prevHandler);
        super.onDestroy();
    }

    /**
     * Full-width spacer of fixed height; its dp value is converted with the same truncating rule.
     */
    private View space(int dp) {
        View v = new View(this);
        int px = (int) (dp * getResources().getDisplayMetrics().density);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px));
        return v;
    }
}
