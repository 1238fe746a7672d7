package net.ai.mt.gateway;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * API 网关模块配置：开关、后台常驻、端口、Bearer 鉴权 token。
 * 存于 prefs {@code gateway}（与 WebActivity 的 ui_mode_remember 同文件、不同键）。
 */
public final class ApiGatewayConfig {
    private static final String PREFS = "gateway";

    /** 是否启用网关。 */
    public boolean enabled = false;
    /** 后台常驻：应用启动时（HomeActivity）自动拉起服务。 */
    public boolean bgResident = false;
    /** 监听端口（仅 127.0.0.1）。 */
    public int port = OpenAiGateway.DEFAULT_PORT;
    /** Bearer 鉴权；空串=关闭。 */
    public String authToken = "";

    /** 读配置；从不返回 null。 */
    public static ApiGatewayConfig load(Context ctx) {
        ApiGatewayConfig c = new ApiGatewayConfig();
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            c.enabled = sp.getBoolean("enabled", c.enabled);
            c.bgResident = sp.getBoolean("bgResident", c.bgResident);
            c.port = sp.getInt("port", c.port);
            c.authToken = sp.getString("authToken", c.authToken);
        } catch (Throwable ignored) {}
        return c;
    }

    public void save(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", enabled)
                .putBoolean("bgResident", bgResident)
                .putInt("port", port)
                .putString("authToken", authToken == null ? "" : authToken)
                .apply();
    }
}
