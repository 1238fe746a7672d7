package net.ai.mt.modelsource;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import net.ai.mt.chat.provider.ChatProviderFactory;
import net.ai.mt.core.AgentTheme;
import net.ai.mt.core.util.FontScaleUtil;
import net.ai.mt.store.AgentStore;
import net.ai.mt.web.AuthState;
import net.ai.mt.web.WebActivity;
import net.ai.mt.web.WebLogout;

/**
 * 模型源：选择网页版 / 直连 API / 反代网关并填写对应字段，保存到 {@link ModelSourceConfig}。
 * 新对话创建引擎时（ChatProviderFactory）生效。
 */
public class ModelSourceActivity extends Activity {

    private static final String[] TYPES = {ChatProviderFactory.TYPE_WEB, ChatProviderFactory.TYPE_API, ChatProviderFactory.TYPE_GATEWAY};
    private static final String[] LABELS = {"网页版", "直连 API", "反代网关"};

    private AgentTheme.ThemeData td;
    private ModelSourceConfig cfg;
    private String type;
    private final TextView[] segs = new TextView[3];
    private LinearLayout webBox, apiBox, gwBox;
    private TextView loginState;
    private EditText apiBase, apiKey, apiModel, gwBase, gwKey, gwUser, gwModel;

    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(FontScaleUtil.wrap(newBase));
    }

    @Override protected void onResume() {
        super.onResume();
        FontScaleUtil.checkRecreate(this);
        // 从网页登录页返回后刷新登录状态
        loginState.setText(AuthState.isLoggedIn(this) ? "登录状态：已登录" : "登录状态：未登录（请先登录网页版）");
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String theme = "midnight";
        try { theme = AgentTheme.keyOf(AgentStore.loadCfg(this).theme); } catch (Throwable ignored) {}
        td = AgentTheme.schemeOf(theme);
        cfg = ModelSourceConfig.load(this);
        type = ChatProviderFactory.TYPE_WEB;
        for (String t : TYPES) if (t.equalsIgnoreCase(cfg.providerType)) type = t;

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
        title.setText("模型源");
        title.setTextSize(24f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(td.onBackground);
        root.addView(title);
        root.addView(note("选择对话使用的模型来源，保存后新建对话时生效。"));

        LinearLayout segRow = new LinearLayout(this);
        segRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams srp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        srp.topMargin = dp(14);
        root.addView(segRow, srp);
        for (int i = 0; i < TYPES.length; i++) {
            final String t = TYPES[i];
            TextView s = new TextView(this);
            s.setText(LABELS[i]);
            s.setTextSize(13f);
            s.setGravity(Gravity.CENTER);
            s.setPadding(dp(6), dp(10), dp(6), dp(10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) lp.leftMargin = dp(6);
            s.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { type = t; refresh(); }
            });
            segs[i] = s;
            segRow.addView(s, lp);
        }

        // 网页版：登录 / 登出
        webBox = card();
        webBox.addView(note("使用 DeepSeek 网页版登录态对话（需悬浮窗权限）。支持附件。"));
        loginState = new TextView(this);
        loginState.setTextSize(13f);
        loginState.setTextColor(td.onSurface);
        loginState.setPadding(0, dp(8), 0, dp(4));
        webBox.addView(loginState);
        LinearLayout wb = new LinearLayout(this);
        wb.setOrientation(LinearLayout.HORIZONTAL);
        wb.addView(button("登录网页版", new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(ModelSourceActivity.this, WebActivity.class)); }
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        olp.leftMargin = dp(8);
        wb.addView(button("登出", new View.OnClickListener() {
            public void onClick(View v) { WebLogout.confirm(ModelSourceActivity.this); }
        }), olp);
        webBox.addView(wb);
        root.addView(webBox);

        // 直连 API：OpenAI 兼容 /chat/completions
        apiBox = card();
        apiBox.addView(note("直连 OpenAI 兼容接口（POST {地址}/chat/completions）。不支持附件。"));
        apiBase = input(apiBox, "API 地址", "https://…/v1", cfg.apiBaseUrl);
        apiKey = input(apiBox, "API Key（必填）", "sk-…", cfg.apiKey);
        apiModel = input(apiBox, "模型", "留空 = deepseek-web", cfg.apiModel);
        root.addView(apiBox);

        // 反代网关
        gwBox = card();
        gwBox.addView(note("反代网关（POST {地址}/chat/completions）。Key / 用户 ID 可空。不支持附件。"));
        gwBase = input(gwBox, "网关地址", "https://…/v1（网关）", cfg.gwBaseUrl);
        gwKey = input(gwBox, "Key（可空）", "Bearer Token", cfg.gwKey);
        gwUser = input(gwBox, "用户 ID（可空）", "X-User-Id", cfg.gwUserId);
        gwModel = input(gwBox, "模型", "留空 = gpt-4o-mini", cfg.gwModel);
        root.addView(gwBox);

        TextView save = button("保存", new View.OnClickListener() {
            public void onClick(View v) { save(); }
        });
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.topMargin = dp(16);
        root.addView(save, slp);

        setContentView(scroll);
        refresh();
    }

    /** 按当前选择高亮分段、只显示对应字段。 */
    private void refresh() {
        for (int i = 0; i < TYPES.length; i++) {
            boolean sel = TYPES[i].equals(type);
            segs[i].setSelected(sel);
            segs[i].setTextColor(sel ? td.onPrimary : td.onSurface);
            segs[i].setBackgroundColor(sel ? td.primary : td.surfaceContainerHigh);
        }
        webBox.setVisibility(ChatProviderFactory.TYPE_WEB.equals(type) ? View.VISIBLE : View.GONE);
        apiBox.setVisibility(ChatProviderFactory.TYPE_API.equals(type) ? View.VISIBLE : View.GONE);
        gwBox.setVisibility(ChatProviderFactory.TYPE_GATEWAY.equals(type) ? View.VISIBLE : View.GONE);
    }

    /** 校验所选来源的必填项（与 DirectProvider / GatewayProvider 的预检一致），通过后保存全部字段。 */
    private void save() {
        String ab = apiBase.getText().toString().trim(), ak = apiKey.getText().toString().trim();
        String gb = gwBase.getText().toString().trim();
        String err = null;
        if (ChatProviderFactory.TYPE_API.equals(type)) {
            if (ab.isEmpty()) err = "未配置 API 地址";
            else if (ak.isEmpty()) err = "未配置 API Key";
        } else if (ChatProviderFactory.TYPE_GATEWAY.equals(type)) {
            if (gb.isEmpty()) err = "未配置网关地址";
        }
        if (err != null) { Toast.makeText(this, err, Toast.LENGTH_SHORT).show(); return; }
        cfg.providerType = type;
        cfg.apiBaseUrl = ab;
        cfg.apiKey = ak;
        cfg.apiModel = apiModel.getText().toString().trim();
        cfg.gwBaseUrl = gb;
        cfg.gwKey = gwKey.getText().toString().trim();
        cfg.gwUserId = gwUser.getText().toString().trim();
        cfg.gwModel = gwModel.getText().toString().trim();
        cfg.save(this);
        int i = 0;
        while (!TYPES[i].equals(type)) i++;
        Toast.makeText(this, "已保存：" + LABELS[i] + "（新建对话生效）", Toast.LENGTH_SHORT).show();
    }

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

    private TextView note(String text) {
        TextView d = new TextView(this);
        d.setText(text);
        d.setTextSize(12f);
        d.setTextColor(td.onSurfaceVariant);
        d.setPadding(0, dp(4), 0, dp(4));
        return d;
    }

    private EditText input(LinearLayout parent, String label, String hint, String value) {
        TextView l = new TextView(this);
        l.setText(label);
        l.setTextSize(13f);
        l.setTextColor(td.onSurface);
        l.setPadding(0, dp(10), 0, dp(4));
        parent.addView(l);
        EditText e = new EditText(this);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        e.setTextSize(13f);
        e.setTextColor(td.onSurface);
        e.setHintTextColor(td.onSurfaceVariant);
        e.setHint(hint);
        e.setText(value == null ? "" : value);
        parent.addView(e, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return e;
    }

    private TextView button(String text, View.OnClickListener click) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextSize(15f);
        b.setTypeface(null, android.graphics.Typeface.BOLD);
        b.setTextColor(td.onPrimary);
        b.setBackgroundColor(td.primary);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(16), dp(12), dp(16), dp(12));
        b.setOnClickListener(click);
        return b;
    }
}
