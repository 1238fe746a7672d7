package net.ai.mt.gateway;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import net.ai.mt.core.AgentTheme;
import net.ai.mt.core.util.FontScaleUtil;
import net.ai.mt.modelsource.ModelSourceConfig;
import net.ai.mt.store.AgentStore;
import net.ai.mt.web.AuthState;

/**
 * API 网关页：开关网关、端口、鉴权 token、后台常驻；展示运行状态与可复制的接入地址。
 */
public class ApiGatewayActivity extends Activity {

    private AgentTheme.ThemeData td;
    private ApiGatewayConfig cfg;
    private TextView status;
    private TextView info;
    private EditText portEt;
    private EditText tokenEt;

    private int dp(float d) {
        return (int) (getResources().getDisplayMetrics().density * d + 0.5f);
    }

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(FontScaleUtil.wrap(newBase));
    }
    @Override protected void onResume() {
        super.onResume();
        FontScaleUtil.checkRecreate(this);
        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String themeKey = "midnight";
        try {
            themeKey = AgentTheme.keyOf(AgentStore.loadCfg(this).theme);
        } catch (Throwable ignored) {}
        td = AgentTheme.schemeOf(themeKey);
        cfg = ApiGatewayConfig.load(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(td.background);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);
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
        title.setText("API 网关");
        title.setTextSize(24f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(td.onBackground);
        root.addView(title);

        TextView sub = text("OpenAI 兼容接口 · 仅监听本机 127.0.0.1", 12f, td.onSurfaceVariant);
        root.addView(sub);

        // 开关卡片
        LinearLayout sw = card(root, "网关");
        sw.addView(switchRow("启用网关", cfg.enabled, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                cfg.enabled = on;
                cfg.save(ApiGatewayActivity.this);
                if (on) GatewayService.start(ApiGatewayActivity.this); else GatewayService.stop(ApiGatewayActivity.this);
                refreshSoon();
            }
        }));
        sw.addView(switchRow("后台常驻（随应用启动）", cfg.bgResident, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                cfg.bgResident = on;
                cfg.save(ApiGatewayActivity.this);
            }
        }));
        status = text("", 13f, td.onSurface);
        sw.addView(status);

        // 端口 / token
        LinearLayout set = card(root, "端口与鉴权");
        set.addView(text("端口", 13f, td.onSurfaceVariant));
        portEt = field(String.valueOf(cfg.port), "8888");
        portEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        set.addView(portEt);
        set.addView(text("API Key（Bearer token，留空=不鉴权）", 13f, td.onSurfaceVariant));
        tokenEt = field(cfg.authToken, "留空则无需鉴权");
        set.addView(tokenEt);
        TextView save = button("保存");
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveSettings(); }
        });
        set.addView(save);

        // 接入信息
        LinearLayout in = card(root, "接入信息");
        info = text("", 13f, td.onSurfaceVariant);
        info.setTextIsSelectable(true);
        in.addView(info);
        TextView copy = button("复制 Base URL");
        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("Base URL", baseUrl()));
                    Toast.makeText(ApiGatewayActivity.this, "已复制：" + baseUrl(), Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
            }
        });
        in.addView(copy);

        setContentView(scroll);
        refresh();
    }

    private void saveSettings() {
        int port;
        try { port = Integer.parseInt(portEt.getText().toString().trim()); } catch (Throwable e) { port = -1; }
        if (port < 1 || port > 65535) {
            Toast.makeText(this, "端口无效（1-65535）", Toast.LENGTH_SHORT).show();
            return;
        }
        cfg.port = port;
        cfg.authToken = tokenEt.getText().toString().trim();
        cfg.save(this);
        // 运行中则按新端口/token 重启监听
        if (cfg.enabled) GatewayService.start(this);
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
        refreshSoon();
    }

    private String baseUrl() { return "http://127.0.0.1:" + cfg.port + "/v1"; }

    /** 服务启动是异步的，稍后再刷一次状态。 */
    private void refreshSoon() {
        refresh();
        status.postDelayed(new Runnable() { public void run() { refresh(); } }, 800);
    }

    private void refresh() {
        if (status == null) return;
        int rp = GatewayService.runningPort;
        String err = GatewayService.lastError;
        if (rp > 0) { status.setText("● 运行中 · 127.0.0.1:" + rp); status.setTextColor(td.ext.success); }
        else if (cfg.enabled && err != null) { status.setText("启动失败：" + err); status.setTextColor(td.error); }
        else { status.setText(cfg.enabled ? "○ 启动中…" : "○ 未运行"); status.setTextColor(td.onSurfaceVariant); }

        String src = "web";
        try { src = ModelSourceConfig.load(this).providerType; } catch (Throwable ignored) {}
        String srcName = "api".equalsIgnoreCase(src) ? "直连 API" : "gateway".equalsIgnoreCase(src) ? "反代网关" : "网页版";
        boolean web = "网页版".equals(srcName);
        StringBuilder sb = new StringBuilder();
        sb.append("Base URL：").append(baseUrl()).append("\n");
        sb.append("模型：deepseek-web\n");
        sb.append("接口：GET /v1/models\n      POST /v1/chat/completions（stream true/false）\n");
        sb.append("回答来源：模型源「").append(srcName).append("」");
        if (web && !AuthState.isLoggedIn(this)) sb.append("（未登录，请先到网页版登录）");
        sb.append("\n\ncurl ").append(baseUrl()).append("/chat/completions \\\n  -H 'Content-Type: application/json' \\\n");
        if (cfg.authToken != null && !cfg.authToken.isEmpty()) sb.append("  -H 'Authorization: Bearer ").append(cfg.authToken).append("' \\\n");
        sb.append("  -d '{\"model\":\"deepseek-web\",\"messages\":[{\"role\":\"user\",\"content\":\"你好\"}]}'");
        info.setText(sb.toString());
    }

    private LinearLayout card(LinearLayout root, String title) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(td.surfaceContainer);
        int p = dp(16);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(12);
        root.addView(card, clp);
        TextView t = text(title, 16f, td.primary);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(t);
        return card;
    }

    private TextView text(String s, float size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setPadding(0, dp(6), 0, 0);
        return t;
    }

    private Switch switchRow(String label, boolean on, CompoundButton.OnCheckedChangeListener l) {
        Switch s = new Switch(this);
        s.setText(label);
        s.setTextSize(15f);
        s.setTextColor(td.onSurface);
        s.setChecked(on);
        s.setPadding(0, dp(8), 0, dp(8));
        s.setOnCheckedChangeListener(l);
        return s;
    }

    private EditText field(String value, String hint) {
        EditText e = new EditText(this);
        e.setSingleLine(true);
        e.setText(value);
        e.setHint(hint);
        e.setTextColor(td.onSurface);
        e.setHintTextColor(td.onSurfaceVariant);
        e.setBackgroundColor(td.surfaceContainerHigh);
        e.setPadding(dp(10), dp(8), dp(10), dp(8));
        return e;
    }

    private TextView button(String s) {
        TextView b = new TextView(this);
        b.setText(s);
        b.setTextSize(15f);
        b.setTypeface(null, android.graphics.Typeface.BOLD);
        b.setTextColor(td.onPrimary);
        b.setBackgroundColor(td.primary);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        b.setLayoutParams(lp);
        return b;
    }
}
