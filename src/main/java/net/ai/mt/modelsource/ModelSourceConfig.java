package net.ai.mt.modelsource;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 模型源配置（纯数据）：供应商类型 + 直连 API / 反代网关各自的地址、密钥、模型。
 * 存于 prefs {@code model_source}，键名与字段名相同；由 {@link ModelSourceActivity} 写入，
 * ChatProviderFactory / DirectProvider / GatewayProvider 每次请求时读取。
 */
public final class ModelSourceConfig {
    private static final String PREFS = "model_source";

    /** "web"（网页版）/ "api"（直连 API）/ "gateway"（反代网关）。 */
    public String providerType = "web";
    public String apiBaseUrl = "";
    public String apiKey = "";
    public String apiModel = "";
    public String gwBaseUrl = "";
    public String gwKey = "";
    public String gwUserId = "";
    public String gwModel = "";

    /** 读配置；从不返回 null，读取失败时返回默认值。 */
    public static ModelSourceConfig load(Context ctx) {
        ModelSourceConfig c = new ModelSourceConfig();
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            c.providerType = sp.getString("providerType", c.providerType);
            c.apiBaseUrl = sp.getString("apiBaseUrl", c.apiBaseUrl);
            c.apiKey = sp.getString("apiKey", c.apiKey);
            c.apiModel = sp.getString("apiModel", c.apiModel);
            c.gwBaseUrl = sp.getString("gwBaseUrl", c.gwBaseUrl);
            c.gwKey = sp.getString("gwKey", c.gwKey);
            c.gwUserId = sp.getString("gwUserId", c.gwUserId);
            c.gwModel = sp.getString("gwModel", c.gwModel);
        } catch (Throwable ignored) {}
        return c;
    }

    /** 写回全部字段。 */
    public void save(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("providerType", providerType)
                .putString("apiBaseUrl", apiBaseUrl)
                .putString("apiKey", apiKey)
                .putString("apiModel", apiModel)
                .putString("gwBaseUrl", gwBaseUrl)
                .putString("gwKey", gwKey)
                .putString("gwUserId", gwUserId)
                .putString("gwModel", gwModel)
                .apply();
    }
}
