/*
 * Builds four sections of a settings screen (appearance, about, usage stats, protection stats) by
 * appending rows to the host activity's contentHost. Each method only adds views, using the
 * activity's helpers such as subH, segRow, item, para, divider, ripple and dp, and reading its cfg
 * and td fields. The appearance handlers change cfg, call save and then render, so the page is
 * rebuilt from the new values. The stats sections read counters from StatsStore and subtract the
 * per-run baselines kept on App.
 */
package net.ai.mt.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import net.ai.mt.agent.toolhost.HostToolCatalog;
import net.ai.mt.capability.AgentExporter;
import net.ai.mt.chat.AgentChatActivity;
import net.ai.mt.core.AgentTheme;
import net.ai.mt.core.App;
import net.ai.mt.core.crash.AgentCrashLogActivity;
import net.ai.mt.core.util.ColorUtil;
import net.ai.mt.store.CtxSummaryStore;
import net.ai.mt.store.DeliveryStore;
import net.ai.mt.store.StatsStore;

public class SettingsPageMisc {

    /**
     * The activity that owns contentHost, cfg, td and the view helpers; every section writes into
     * its content and reads its state.
     */
    private final SettingsActivity settingsActivity;

    public SettingsPageMisc(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    void subAppearance() {
        settingsActivity.contentHost.addView(settingsActivity.subH("UI 缩放（返回聊天页生效，全部界面字号随缩放）"));
        // Labels and values are matched by position, and the current value is passed as
        // String.valueOf(fontScale), so a scale of 1.0f becomes "1.0" and equals the second value.
        settingsActivity.contentHost.addView(settingsActivity.segRow("缩放", new String[]{"小 85%", "标准 100%", "大 115%", "特大 130%"},
                new String[]{"0.85", "1.0", "1.15", "1.3"}, String.valueOf(settingsActivity.cfg.fontScale),
                new SettingsActivity.SegPick() {
                    public void pick(String v) {
                        // If parsing fails, fontScale keeps its old value, but save and render
                        // still run.
                        try {
                            settingsActivity.cfg.fontScale = Float.parseFloat(v);
                        } catch (Throwable ig) {
                        }
                        settingsActivity.save();
                        settingsActivity.render();
                    }
                }));
        settingsActivity.contentHost.addView(settingsActivity.divider());

        settingsActivity.contentHost.addView(settingsActivity.subH("主题风格（全部深夜模式）"));
        settingsActivity.contentHost.addView(settingsActivity.para("切换后全 App 生效：聊天 / 设置 / 终端 / 工作区。"));
        // These three arrays are read by the same index ti (key, label, dot color), so they must
        // keep the same length and order; the loop is bounded by tKeys alone.
        String[] tKeys = {"midnight", "oled", "sunset", "forest"};
        String[] tLabels = {"静谧夜 · 蓝紫（默认）", "纯黑 · OLED 省电", "暮色 · 暖橙", "苔原 · 薄荷绿"};
        int[] tColors = {0xFF91A0FF, 0xFF9DB0FF, 0xFFFFB36B, 0xFF7FD9C4};
        for (int ti = 0; ti < tKeys.length; ti++) {
            // This final copy lets each row's click listener capture its own theme key.
            final String v = tKeys[ti];
            // The selected row gets the higher surface color and a check mark; the other rows get
            // neither.
            boolean sel = v.equals(settingsActivity.cfg.theme);
            LinearLayout row = new LinearLayout(settingsActivity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(settingsActivity.dp(16), settingsActivity.dp(12), settingsActivity.dp(16), settingsActivity.dp(12));
            row.setBackground(settingsActivity.ripple(12, sel ? settingsActivity.td.surfaceContainerHigh : settingsActivity.td.surfaceContainer,
                    ColorUtil.withAlpha(settingsActivity.td.primary, 40)));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = settingsActivity.dp(6);
            row.setLayoutParams(rlp);
            // 色点
            View dot = new View(settingsActivity);
            GradientDrawable dg = new GradientDrawable();
            dg.setShape(GradientDrawable.OVAL);
            dg.setColor(tColors[ti]);
            dot.setBackground(dg);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(settingsActivity.dp(18), settingsActivity.dp(18));
            dlp.rightMargin = settingsActivity.dp(10);
            dot.setLayoutParams(dlp);
            row.addView(dot);
            TextView tv = new TextView(settingsActivity);
            tv.setText(tLabels[ti]);
            tv.setTextSize(13);
            tv.setTextColor(settingsActivity.td.onSurface);
            // A zero width with weight 1 lets the label fill the leftover width, which pushes the
            // check mark to the right edge.
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(tv);
            if (sel) {
                TextView ck = new TextView(settingsActivity);
                ck.setText("✓");
                ck.setTextSize(14);
                ck.setTextColor(settingsActivity.td.ext.success);
                ck.setTypeface(null, Typeface.BOLD);
                row.addView(ck);
            }
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View x) {
                    settingsActivity.cfg.theme = v;
                    settingsActivity.save();
                    // td is rebuilt from the new key before render; otherwise the redrawn page
                    // would still use the old scheme's colors.
                    settingsActivity.td = AgentTheme.schemeOf(AgentTheme.keyOf(settingsActivity.cfg.theme));
                    settingsActivity.render();
                }
            });
            settingsActivity.contentHost.addView(row);
        }
        settingsActivity.contentHost.addView(settingsActivity.divider());
        settingsActivity.contentHost.addView(settingsActivity.subH("气泡样式"));
        // The chosen value, "rounded" or "corner", is stored directly in cfg.bubbleStyle.
        settingsActivity.contentHost.addView(settingsActivity.segRow("气泡", new String[]{"圆角气泡（默认）", "直角紧凑"},
                new String[]{"rounded", "corner"}, settingsActivity.cfg.bubbleStyle, new SettingsActivity.SegPick() {
                    public void pick(String v) {
                        settingsActivity.cfg.bubbleStyle = v;
                        settingsActivity.save();
                        settingsActivity.render();
                    }
                }));
        settingsActivity.contentHost.addView(settingsActivity.divider());
    }

    void subAbout() {
        // These fallbacks are shown if the package lookup throws or versionName is null.
        String ver = "1.0";
        int code = 1;
        try {
            PackageInfo pi = settingsActivity.getPackageManager().getPackageInfo(settingsActivity.getPackageName(), 0);
            if (pi.versionName != null) ver = pi.versionName;
            code = pi.versionCode;
        } catch (Throwable ig) {
        }
        settingsActivity.contentHost.addView(settingsActivity.subH("DeepSeek Agent"));
        settingsActivity.contentHost.addView(settingsActivity.item("版本", ver + " (" + code + ")", null));
        // The tool count is read from HostToolCatalog each time the page renders, so it follows
        // the catalog's current size.
        settingsActivity.contentHost.addView(settingsActivity.para("包名：net.ai.mt\n引擎：DeepSeek 网页版（PoW 签名）\n宿主工具：" + HostToolCatalog.entries().size() + " 个内置（终端/文件/HTTP/像素画/文生图/mcp_call）\n注入：7 类块（宿主工具/计划/角色卡/记忆/技能/画像/扮演）"));
        settingsActivity.contentHost.addView(settingsActivity.divider());

        settingsActivity.contentHost.addView(settingsActivity.subH("设备与运行环境"));
        String abi = "?";
        try {
            // The first entry of SUPPORTED_ABIS is the device's preferred ABI; "?" stays if the
            // array is empty.
            if (Build.SUPPORTED_ABIS.length > 0) abi = Build.SUPPORTED_ABIS[0];
        } catch (Throwable ig) {
        }
        settingsActivity.contentHost.addView(settingsActivity.item("机型", Build.MANUFACTURER + " " + Build.MODEL, null));
        settingsActivity.contentHost.addView(settingsActivity.item("系统", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")", null));
        settingsActivity.contentHost.addView(settingsActivity.item("架构", abi, null));
        settingsActivity.contentHost.addView(settingsActivity.divider());

        settingsActivity.contentHost.addView(settingsActivity.subH("诊断"));
        // The size uses integer division, so a 1500-byte log shows "1 KB" and anything under 1024
        // bytes shows "0 KB".
        final File crashFile = new File(settingsActivity.getFilesDir(), "crash.log");
        settingsActivity.contentHost.addView(settingsActivity.item(crashFile.isFile() ? "查看崩溃日志（" + (crashFile.length() / 1024) + " KB）" : "崩溃日志（无记录）",
                null, new View.OnClickListener() {
            public void onClick(View v) {
                // The file is checked again on click, because the label was built at render time
                // and may be out of date.
                File cf = new File(settingsActivity.getFilesDir(), "crash.log");
                if (cf.isFile()) {
                    try {
                        settingsActivity.startActivity(new Intent(settingsActivity,
                                AgentCrashLogActivity.class));
                    } catch (Throwable e) {
                        Toast.makeText(settingsActivity, "无法打开崩溃日志：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(settingsActivity, "暂无崩溃记录（这是好事）", Toast.LENGTH_SHORT).show();
                }
            }
        }));
        settingsActivity.contentHost.addView(settingsActivity.para("崩溃会自动落盘并弹出日志界面；也可在此查看。"));
    }

    void subStats() {
        StatsStore.Stat stat = StatsStore.loadStat(settingsActivity);
        settingsActivity.contentHost.addView(settingsActivity.subH("用量统计"));
        // The run counts are totals minus the baselines on App. If the stats were cleared after
        // the baseline was taken, a total of 0 with a baseline of 40 gives -40, which the clamps
        // below turn into 0.
        int runReq = stat.req - App.baseReq;
        int runInj = stat.injectTokens - App.baseInject;
        int runOut = stat.outTokens - App.baseOut;
        if (runReq < 0) runReq = 0;
        if (runOut < 0) runOut = 0;
        settingsActivity.contentHost.addView(settingsActivity.item("请求次数", "累计 " + stat.req + " · 本次运行 " + runReq + " 次", null));
        // The character estimate is tokens × 3.2 / 1000, truncated to an int; for example, 5000
        // tokens gives 16, shown as "约 16k".
        settingsActivity.contentHost.addView(settingsActivity.item("累计注入 tokens", stat.injectTokens + "（约 " + (int) (stat.injectTokens * 3.2 / 1000) + "k 字符）", null));
        settingsActivity.contentHost.addView(settingsActivity.item("输出 tokens", "累计 " + stat.outTokens + " · 本次运行 " + runOut, null));
        int cur = 0;
        // Both context lookups swallow errors, which leaves 0 tokens and no summary.
        try { cur = CtxSummaryStore.currentSessionTokens(settingsActivity); } catch (Throwable ig) {}
        boolean hasSum = false;
        try { CtxSummaryStore.CtxSummary cs = CtxSummaryStore.loadCtxSummary(settingsActivity); hasSum = cs != null && cs.text != null && !cs.text.isEmpty(); } catch (Throwable ig) {}
        settingsActivity.contentHost.addView(settingsActivity.item("当前会话 tokens", cur + " / " + CtxSummaryStore.CTX_LIMIT_TOKENS + (hasSum ? " · 已有摘要" : ""), null));
        settingsActivity.contentHost.addView(settingsActivity.divider());

        // 立即压缩上下文（带 compact_now 跳转聊天页）
        TextView zipBtn = new TextView(settingsActivity);
        zipBtn.setText("立即压缩上下文（当前 ≈ " + cur + " tokens）");
        zipBtn.setTextSize(13);
        zipBtn.setTextColor(settingsActivity.td.onSurface);
        zipBtn.setGravity(Gravity.CENTER);
        zipBtn.setPadding(settingsActivity.dp(16), settingsActivity.dp(12), settingsActivity.dp(16), settingsActivity.dp(12));
        zipBtn.setBackground(settingsActivity.ripple(10, settingsActivity.td.surface, ColorUtil.withAlpha(settingsActivity.td.primary, 40)));
        zipBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // The compaction itself runs in the chat screen when it sees the compact_now
                    // extra; this handler only launches it, and the toast just confirms the
                    // request.
                    Intent it = new Intent(settingsActivity, AgentChatActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.putExtra("compact_now", true);
                    settingsActivity.startActivity(it);
                    Toast.makeText(settingsActivity, "已请求压缩（回到聊天页执行）", Toast.LENGTH_SHORT).show();
                } catch (Throwable e) {
                    Toast.makeText(settingsActivity, "无法打开聊天页：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        settingsActivity.contentHost.addView(zipBtn);

        final Button clrStat = new Button(settingsActivity);
        clrStat.setText("清零用量统计");
        clrStat.setAllCaps(false);
        clrStat.setTextColor(settingsActivity.td.error);
        LinearLayout clrWrap = new LinearLayout(settingsActivity);
        clrWrap.setPadding(settingsActivity.dp(18), settingsActivity.dp(4), settingsActivity.dp(18), settingsActivity.dp(12));
        clrWrap.addView(clrStat);
        settingsActivity.contentHost.addView(clrWrap);
        clrStat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences sp = settingsActivity.getSharedPreferences("agent_cfg", Context.MODE_PRIVATE);
                // The four counter keys in the "agent_cfg" preferences are set to zero, and render
                // then reloads the stats. The App baselines are not reset, so the run counts clamp
                // to 0 until new activity passes the old baselines.
                sp.edit().putInt("stat_req", 0).putInt("stat_blocked", 0).putInt("stat_injectTokens", 0).putInt("stat_outTokens", 0).apply();
                Toast.makeText(settingsActivity, "统计已清零", Toast.LENGTH_SHORT).show();
                settingsActivity.render();
            }
        });
    }

    void subStatsProtect() {
        StatsStore.Stat stat = StatsStore.loadStat(settingsActivity);
        int sessions = 0;
        // If either lookup fails, its count stays at 0.
        try { sessions = AgentExporter.listSessions(settingsActivity).size(); } catch (Throwable ig) {}
        int delivers = 0;
        try { delivers = DeliveryStore.loadDeliveries(settingsActivity).size(); } catch (Throwable ig) {}
        // When there are no requests the rate is 0, which avoids dividing by zero. For example, 3
        // blocked out of 40 requests gives 7.5, shown as "7.5%", which falls in the middle band
        // because 5 ≤ 7.5 < 15.
        double rate = stat.req > 0 ? (stat.blocked * 100.0 / stat.req) : 0;
        // A fixed locale keeps the output format the same whatever the device's language setting
        // is.
        String rateStr = String.format(Locale.CHINA, "%.1f%%", rate);
        // A blocked count of zero always shows the no-record text, whatever the rate is.
        String risk = stat.blocked == 0 ? "无记录" : (rate < 5 ? "低" : (rate < 15 ? "中" : "高（建议开启防拦截并降低请求频率）"));

        settingsActivity.contentHost.addView(settingsActivity.subH("防护统计"));
        settingsActivity.contentHost.addView(settingsActivity.item("疑似拦截次数", stat.blocked + " 次", null));
        settingsActivity.contentHost.addView(settingsActivity.item("拦截率", rateStr, null));
        settingsActivity.contentHost.addView(settingsActivity.item("禁言/封号风险", risk, null));
        settingsActivity.contentHost.addView(settingsActivity.divider());
        settingsActivity.contentHost.addView(settingsActivity.subH("数据概览"));
        settingsActivity.contentHost.addView(settingsActivity.item("本地会话数", sessions + " 个", null));
        settingsActivity.contentHost.addView(settingsActivity.item("交付文件数", delivers + " 个", null));
    }
}
