/*
 * Home screen that builds a themed, scrolling list of cards, where each card opens a feature
 * screen or runs an action. On creation it also starts or stops the gateway background service to
 * match its saved config. Once the screen is laid out, it checks for missing permissions and
 * offers a dialog. The dialog then walks the missing items one at a time, using runtime requests
 * for storage and notifications and system settings screens for the rest. Boolean flags carry
 * state across lifecycle callbacks so that onResume can recheck permissions after a settings
 * screen, or offer chat entry after web login.
 */
package net.ai.mt.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ai.mt.agent.terminal.AgentTerminalActivity;
import net.ai.mt.chat.AgentChatActivity;
import net.ai.mt.core.AgentTheme;
import net.ai.mt.core.App;
import net.ai.mt.core.PermissionUtil;
import net.ai.mt.core.crash.AgentCrashLogActivity;
import net.ai.mt.core.util.FontScaleUtil;
import net.ai.mt.gateway.ApiGatewayActivity;
import net.ai.mt.modelsource.ModelSourceActivity;
import net.ai.mt.settings.SettingsActivity;
import net.ai.mt.web.AuthState;
import net.ai.mt.web.WebActivity;

public class HomeActivity extends Activity {
    /**
     * Set only by the login dialog's positive button, so onResume offers chat entry only after a
     * detour the user chose, not on every resume while logged in.
     */
    private boolean pendingAgentChat = false; // 从 Web 登录回来是否要自动进 Agent 聊天
    /**
     * Assigned in onCreate before any card is built; addCard reads its colours and needs it
     * non-null.
     */
    private AgentTheme.ThemeData td;

    // ---- 启动权限检测 ----
    private static final int REQ_PERM_STORAGE = 8001;
    /**
     * Both request codes send results to the same handler, which only uses them to ignore
     * unrelated requests.
     */
    private static final int REQ_PERM_NOTIFICATION = 8002;
    private boolean permDialogShowing = false;
    /**
     * Set just before handing the user to a settings screen or after the guide loop ends, so the
     * next onResume runs one recheck and toast.
     */
    private boolean permWaitingReturn = false;
    /**
     * Permission kinds already sent as runtime requests during this activity instance; add()
     * returns false for a repeat, which pushes that item to its settings intent instead of asking
     * again.
     */
    private final Set<Integer> permAsked = new HashSet<>();

    /**
     * Converts dp to pixels and rounds to nearest for positive input, e.g. 20dp at density 2.75
     * gives 55.0 + 0.5, truncated to 55.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(FontScaleUtil.wrap(newBase));
    }

    @Override protected void onResume() {
        super.onResume();
        FontScaleUtil.checkRecreate(this);
        // 从 Web 登录页返回：已登录且本次是从「Agent 聊天登录墙」过来的，主动提示进入
        if (pendingAgentChat && AuthState.isLoggedIn(this)) {
            // Cleared before showing the dialog, so a later resume does not prompt again.
            pendingAgentChat = false;
            confirmEnterAgentChat();
        }
        // 从系统授权页返回：自动复检遗留缺项
        if (permWaitingReturn) {
            // Cleared first, so repeated resumes without a new guide round don't repeat the toast.
            permWaitingReturn = false;
            try {
                List<PermissionUtil.Item> left = PermissionUtil.missing(this);
                if (left.isEmpty()) {
                    Toast.makeText(this, "权限已全部就绪", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "仍有 " + left.size() + " 项权限未授予，可点「权限检测」重试", Toast.LENGTH_LONG).show();
                }
            } catch (Throwable ignored) {}
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 网关开启且后台常驻时拉起服务，否则停止
        try {
            net.ai.mt.gateway.ApiGatewayConfig gc = net.ai.mt.gateway.ApiGatewayConfig.load(this);
            // The service runs only when both flags are true; turning off either flag stops it the
            // next time this screen is created. Failures are swallowed so the home screen still
            // opens.
            if (gc.enabled && gc.bgResident) net.ai.mt.gateway.GatewayService.start(this);
            else net.ai.mt.gateway.GatewayService.stop(this);
        } catch (Throwable ignored) {}
        // Fallback theme key, kept if the stored config can't be loaded or parsed.
        String theme = "midnight";
        try { theme = AgentTheme.keyOf(net.ai.mt.store.AgentStore.loadCfg(this).theme); } catch (Throwable ignored) {}
        td = AgentTheme.schemeOf(theme);
        // All view building sits in one try, so any failure is logged and swapped for a plain text
        // view with fixed colours that don't depend on the theme.
        try {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(td.background);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);

        TextView title = new TextView(this);
        title.setText("AIMobileTerminal");
        title.setTextSize(22);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(td.onBackground);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("模块首页 · 各功能独立入口");
        sub.setTextSize(12);
        sub.setTextColor(td.onSurfaceVariant);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.topMargin = dp(4);
        root.addView(sub, slp);

        addCard(root, "终端", "Alpine Linux 终端（PRoot）", new Runnable() {
            @Override public void run() { go(AgentTerminalActivity.class); }
        });
        addCard(root, "DeepSeek Web 对话", "DeepSeek 网页登录(必须)", new Runnable() {
            @Override public void run() { go(WebActivity.class); }
        });
        addCard(root, "Agent 原生聊天", "完整版原生聊天界面（思考卡/工具卡，对标 原版KotlinAgent）", new Runnable() {
            @Override public void run() { openAgentChat(); }
        });
        addCard(root, "工作区", "共享文件 / 上传下载", new Runnable() {
            @Override public void run() { go(AgentWorkspaceActivity.class); }
        });
        addCard(root, "API 网关", "OpenAI 兼容接口（独立模块）", new Runnable() {
            @Override public void run() { go(ApiGatewayActivity.class); }
        });
        addCard(root, "模型源", "网页版 / 直连 API / 反代网关（独立模块）", new Runnable() {
            @Override public void run() { go(ModelSourceActivity.class); }
        });
        addCard(root, "设置", "主题·注入·全部设置", new Runnable() {
            @Override public void run() { go(SettingsActivity.class); }
        });
        addCard(root, "权限检测", "检查存储 / 悬浮窗 / 通知 / 电池优化", new Runnable() {
            @Override public void run() { checkPermissions(); }
        });
        addCard(root, "崩溃日志", "查看历史崩溃记录", new Runnable() {
            @Override public void run() { go(AgentCrashLogActivity.class); }
        });
        addCard(root, "关于", "应用介绍 · 加入 QQ 群", new Runnable() {
            @Override public void run() { go(AboutActivity.class); }
        });

        // The scroll view, not the inner column, becomes the content, so a long card list can
        // scroll.
        setContentView(scroll);
        } catch (final Throwable t) {
            // 兜底：记录日志并显示错误
            try { App.writeCrashLog(this, Thread.currentThread(), t); } catch (Throwable ig) {}
            TextView fb = new TextView(this);
            fb.setText("首页加载失败：" + t);
            fb.setTextColor(0xFFFFFFFF);
            fb.setBackgroundColor(0xFF0B0E14);
            setContentView(fb);
        }
        // 布局就绪后检测权限
        try {
            // Posting defers the check until after onCreate returns, so the dialog is built on top
            // of the content that was just set.
            getWindow().getDecorView().post(new Runnable() {
                @Override public void run() { checkPermissions(); }
            });
        } catch (Throwable ignored) {}
    }

    // ===== 启动权限检测 =====
    /** 存在缺失项时弹窗；存储等运行时权限尝试申请，其余引导跳转 */
    private void checkPermissions() {
        try {
            List<PermissionUtil.Item> miss = PermissionUtil.missing(this);
            if (miss.isEmpty()) {
                // When nothing is missing, a toast appears only if a guide round or dialog is in
                // progress, so the silent startup check shows nothing when everything is granted.
                if (permWaitingReturn || permDialogShowing) Toast.makeText(this, "权限已全部就绪", Toast.LENGTH_SHORT).show();
                return;
            }
            // Guards against a second dialog when the startup check and a tap on the permission
            // card overlap. It is cleared by either button, by a cancel (back or an outside tap),
            // or when building the dialog throws.
            if (permDialogShowing) return;
            permDialogShowing = true;
            StringBuilder sb = new StringBuilder("以下权限未授予，部分功能可能无法正常使用：\n\n");
            // Lists each missing item's display name on its own bullet line.
            for (int i = 0; i < miss.size(); i++) sb.append("· ").append(miss.get(i).name).append("\n");
            new AlertDialog.Builder(this)
                .setTitle("权限检测")
                .setMessage(sb.toString())
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        permDialogShowing = false;
                        // Starts guiding from the first item of the list captured when the dialog
                        // was built.
                        guideNext(miss, 0);
                    }
                })
                .setNegativeButton("稍后", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { permDialogShowing = false; }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface d) { permDialogShowing = false; }
                })
                .show();
        } catch (Throwable ignored) { permDialogShowing = false; }
    }

    /** 逐项引导：存储/通知走运行时弹窗，其余跳系统授权页（返回后 onResume 自动复检） */
    private void guideNext(List<PermissionUtil.Item> list, int from) {
        // Handles at most one item per call: it returns as soon as a request or screen is
        // launched, and control comes back through onRequestPermissionsResult or onResume.
        for (int i = from; i < list.size(); i++) {
            PermissionUtil.Item it = list.get(i);
            boolean runtime = PermissionUtil.needsRuntimeRequest(this, it);
            // Only kinds 0 and 2 trigger a runtime request here; any other runtime kind, or a kind
            // already asked, drops through to its settings intent.
            if (runtime && permAsked.add(it.kind)) {
                try {
                    // kind 0：存储
                    if (it.kind == 0) {
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQ_PERM_STORAGE);
                        return;
                    }
                    // kind 2：通知
                    if (it.kind == 2) {
                        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_PERM_NOTIFICATION);
                        return;
                    }
                } catch (Throwable ignored) {}
                // 申请异常则回落跳系统页
            }
            // If there is no intent, or starting it throws, the loop moves on to the next missing
            // item.
            Intent intent = PermissionUtil.intentFor(this, it);
            if (intent != null) {
                try { permWaitingReturn = true; startActivity(intent); return; } catch (Throwable ignored) {}
            }
        }
        // Reached once every item has been tried without launching anything, so the next resume
        // still rechecks.
        permWaitingReturn = true;
        Toast.makeText(this, "已完成引导，返回后会自动复检", Toast.LENGTH_SHORT).show();
    }

    @Override public void onRequestPermissionsResult(int rc, String[] perms, int[] grant) {
        super.onRequestPermissionsResult(rc, perms, grant);
        if (rc == REQ_PERM_STORAGE || rc == REQ_PERM_NOTIFICATION) {
            try {
                // The missing list is fetched again rather than reused, so an item granted just
                // now drops out before guiding resumes.
                List<PermissionUtil.Item> miss = PermissionUtil.missing(this);
                // Only the first result is checked, because each request above asks for a single
                // permission.
                boolean granted = grant != null && grant.length > 0 && grant[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Restarts from index 0; permAsked keeps an already-requested kind from being
                    // asked twice, so that item goes to its settings screen instead.
                    if (!miss.isEmpty()) guideNext(miss, 0);
                } else {
                    // A denial ends the chain and cancels the pending recheck, so the user isn't
                    // walked through the other items.
                    permWaitingReturn = false;
                    Toast.makeText(this, "权限未授予，可在系统设置中手动开启", Toast.LENGTH_LONG).show();
                }
            } catch (Throwable ignored) {}
        }
    }

    // 点「Agent 原生聊天」：未登录则要求先进 Web 登录页；已登录则直接进入
    private void openAgentChat() {
        if (AuthState.isLoggedIn(this)) {
            go(AgentChatActivity.class);
        } else {
            new AlertDialog.Builder(this)
                .setTitle("需要登录")
                .setMessage("未检测到登录 Token，无法进入 Agent 聊天。\n\n请先在「对话」网页版完成登录，登录成功后返回本页即可进入。")
                .setPositiveButton("去网页登录", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Flag set before leaving, so onResume can offer chat entry once a login
                        // has been detected.
                        pendingAgentChat = true;
                        go(WebActivity.class);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { pendingAgentChat = false; }
                })
                .show();
        }
    }

    private void confirmEnterAgentChat() {
        new AlertDialog.Builder(this)
            .setTitle("已获取登录 Token")
            .setMessage("检测到登录 Token，是否进入 Agent 聊天？")
            .setPositiveButton("进入", new DialogInterface.OnClickListener() {
                // Opened without checking login again; the check was done in onResume just before
                // this dialog.
                @Override public void onClick(DialogInterface d, int w) { go(AgentChatActivity.class); }
            })
            .setNegativeButton("稍后", null)
            .show();
    }

    /**
     * Any launch failure, such as an activity missing from the manifest, becomes a long toast with
     * the exception message instead of a crash.
     */
    private void go(Class<?> cls) {
        try {
            startActivity(new Intent(this, cls));
        } catch (Throwable t) {
            android.widget.Toast.makeText(this, "打开失败: " + t.getMessage(), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    // 按卡片名映射专属 emoji 图标
    private String iconFor(String name) {
        // First match wins, so order matters: "DeepSeek Web 对话" hits "Web" and gets 🌐 before the
        // "对话" test, and "Agent 原生聊天" gets 🤖.
        if (name == null) return "📦";
        if (name.contains("终端")) return "💻";
        if (name.contains("Web") || name.contains("网页")) return "🌐";
        if (name.contains("对话")) return "💬";
        if (name.contains("Agent") || name.contains("聊天")) return "🤖";
        if (name.contains("工作区")) return "📁";
        if (name.contains("API") || name.contains("网关")) return "🔌";
        if (name.contains("模型")) return "🧠";
        if (name.contains("设置")) return "⚙";
        if (name.contains("权限")) return "🛡";
        if (name.contains("崩溃") || name.contains("日志")) return "🐞";
        if (name.contains("关于")) return "ℹ";
        return "📦";
    }

    /**
     * Each card is a horizontal row: a fixed-size emoji icon, then a text column with weight 1
     * that takes the remaining width. Tapping anywhere on the row runs the given action.
     */
    private void addCard(LinearLayout parent, String name, String desc, final Runnable action) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundColor(td.surfaceContainer);
        int p = dp(16);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(12);
        card.setLayoutParams(clp);

        // 图标（emoji 文本）
        TextView ico = new TextView(this);
        ico.setText(iconFor(name));
        ico.setTextSize(24);
        ico.setGravity(Gravity.CENTER);
        // Right padding only, to space the icon from the text column.
        ico.setPadding(0, 0, dp(14), 0);
        card.addView(ico);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams colp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        card.addView(col, colp);

        TextView t = new TextView(this);
        t.setText(name);
        t.setTextSize(18);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setTextColor(td.primary);
        col.addView(t);

        TextView d = new TextView(this);
        d.setText(desc);
        d.setTextSize(13);
        d.setTextColor(td.onSurfaceVariant);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = dp(4);
        col.addView(d, dlp);

        card.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { action.run(); }
        });
        parent.addView(card);
    }
}
