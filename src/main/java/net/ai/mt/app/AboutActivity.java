/*
 * Builds the about screen entirely in code: a back link, a title, a version line, and two cards,
 * one with an introduction and one with a button for joining a QQ group. The theme is loaded in
 * onCreate and stored in td, which card, addCardTitle and addCardBody read, so td must be set
 * before any of them run. Font scaling wraps the base context in attachBaseContext and is checked
 * again on each onResume.
 */
package net.ai.mt.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import net.ai.mt.core.AgentTheme;
import net.ai.mt.core.util.FontScaleUtil;
import net.ai.mt.store.AgentStore;

/**
 * 关于页：应用简介 + QQ 群（复制群号并尝试直接跳转加群）。
 */
public class AboutActivity extends Activity {

    /** QQ 群号（纯数字字符串）。 */
    private static final String QQ_GROUP_NUMBER = "123456789";

    /** QQ 群分享 key（为空时不尝试跳转）。 */
    private static final String QQ_GROUP_KEY = "";

    /**
     * Colour scheme of the current theme; assigned in onCreate before any view is built and read
     * by every view helper.
     */
    private AgentTheme.ThemeData td;

    /**
     * Converts dp to pixels, rounding to nearest: at density 1.5, dp(5) is 7.5 + 0.5 = 8.0, giving
     * 8 where plain truncation would give 7.
     */
    private int dp(float d) {
        return (int) (getResources().getDisplayMetrics().density * d + 0.5f);
    }

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(FontScaleUtil.wrap(newBase));
    }
    @Override protected void onResume() {
        super.onResume();
        // Repeats the font-scale check every time the screen comes back to the front.
        FontScaleUtil.checkRecreate(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If loading the stored config fails, the "midnight" key is kept, so the page still
        // renders.
        String themeKey = "midnight";
        try {
            themeKey = AgentTheme.keyOf(AgentStore.loadCfg(this).theme);
        } catch (Throwable ignored) {}
        td = AgentTheme.schemeOf(themeKey);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(td.background);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);
        // A ScrollView takes one direct child, so every section goes into root.
        scroll.addView(root);

        TextView back = new TextView(this);
        back.setText("‹ 返回");
        back.setTextSize(14f);
        back.setTextColor(td.primary);
        back.setPadding(0, dp(4), dp(12), dp(8));
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        root.addView(back);

        TextView title = new TextView(this);
        title.setText("关于");
        title.setTextSize(24f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(td.onBackground);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("AIMobileTerminal · 版本 " + versionName());
        sub.setTextSize(12f);
        sub.setTextColor(td.onSurfaceVariant);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.topMargin = dp(4);
        root.addView(sub, slp);

        // 简介卡片
        LinearLayout intro = card();
        addCardTitle(intro, "简介");
        addCardBody(intro, "AIMobileTerminal 是一个运行在 Android 上的 AI 终端助手。"
                + "内置 Alpine Linux（PRoot）环境，可直接在手机上执行 shell 命令、读写文件、"
                + "跑构建脚本；同时提供 Agent 原生聊天、工作区共享文件、API 网关、模型源配置等"
                + "独立模块。\n\n"
                + "· 终端：Alpine Linux（PRoot）\n"
                + "· 对话：网页版登录 / 直连 API / 反代网关\n"
                + "· 工作区：与终端共享同一份文件\n"
                + "· 扩展：技能 / 项目模式 / 长期记忆 / MCP\n\n"
                + "开源与反馈：欢迎加入 QQ 群交流使用问题、提交建议。");
        // addView without params keeps the LayoutParams that card() set, so the card is full width
        // with a 12dp top margin.
        root.addView(intro);

        // QQ 群卡片
        LinearLayout qq = card();
        addCardTitle(qq, "加入 QQ 群");
        // The number here is literal text, not QQ_GROUP_NUMBER, so changing the constant does not
        // update this line.
        addCardBody(qq, "群号：123456789\n点击下方按钮复制群号，并尝试直接跳转 QQ 加群。");

        TextView join = new TextView(this);
        join.setText("加入 QQ 群");
        join.setTextSize(15f);
        join.setTypeface(null, android.graphics.Typeface.BOLD);
        join.setTextColor(td.onPrimary);
        join.setBackgroundColor(td.primary);
        join.setGravity(Gravity.CENTER);
        join.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams jlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        jlp.topMargin = dp(12);
        qq.addView(join, jlp);
        join.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                joinQqGroup();
            }
        });
        root.addView(qq);

        setContentView(scroll);
    }

    /**
     * Returns a padded, full-width vertical card whose layout params already carry a 12dp top
     * margin; the caller fills it and adds it to root.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(td.surfaceContainer);
        int p = dp(16);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(12);
        card.setLayoutParams(clp);
        return card;
    }

    private void addCardTitle(LinearLayout parent, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(16f);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setTextColor(td.primary);
        parent.addView(t);
    }

    private void addCardBody(LinearLayout parent, String text) {
        TextView d = new TextView(this);
        d.setText(text);
        d.setTextSize(13f);
        d.setTextColor(td.onSurfaceVariant);
        // Adds 2dp of extra space between lines and keeps the line-height multiplier at 1.
        d.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = dp(6);
        parent.addView(d, dlp);
    }

    /**
     * A failed lookup or a null versionName yields "1.0", so the subtitle never shows null.
     */
    private String versionName() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "1.0";
        } catch (Throwable t) {
            return "1.0";
        }
    }

    /**
     * 加入 QQ 群：复制群号到剪贴板；若有 k 参数则先尝试 mqqopensdkapi，失败再打开网页链接；
     * 否则提示用户搜索群号加入。
     */
    private void joinQqGroup() {
        // Copying runs first and on its own: a clipboard failure is swallowed so the launch
        // attempts still run.
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("QQ群号", QQ_GROUP_NUMBER));
            Toast.makeText(this, "群号已复制：" + QQ_GROUP_NUMBER, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
        // Only with a non-empty key are the app link and then the web link tried; whichever starts
        // first returns before the final toast.
        if (QQ_GROUP_KEY.length() > 0) {
            try {
                String url = "mqqopensdkapi://bizAgent/qm/qr?url="
                        + "http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                        + "";
                // startActivity throws when no app handles the scheme, which falls through to the
                // web link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            } catch (Throwable ignored) {
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://qm.qq.com/cgi-bin/qm/qr?k=")));
                return;
            } catch (Throwable ignored) {
            }
        }
        // Reached when no key is set or both launches failed; the user is told to search for the
        // copied number by hand.
        Toast.makeText(this, "群号已复制，请打开 QQ 搜索该群号加入", Toast.LENGTH_LONG).show();
    }
}
