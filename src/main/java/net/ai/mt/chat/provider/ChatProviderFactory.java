/*
 * Picks the ChatProvider implementation from the providerType saved in ModelSourceConfig, compared
 * case-insensitively. "api" gives DirectProvider and "gateway" gives GatewayProvider. Anything
 * else, including a missing config, an empty type or a failed load, gives a WebAgentEngine.
 */
package net.ai.mt.chat.provider;

import android.content.Context;

import net.ai.mt.chat.api.ChatProvider;
import net.ai.mt.chat.provider.direct.DirectProvider;
import net.ai.mt.chat.provider.gateway.GatewayProvider;
import net.ai.mt.modelsource.ModelSourceConfig;
import net.ai.mt.web.engine.WebAgentEngine;

/**
 * 供应商工厂：按设置“供应商类型”实例化对应引擎，未配置时默认网页版。
 */
public final class ChatProviderFactory {
    public static final String TYPE_WEB = "web";
    public static final String TYPE_API = "api";
    public static final String TYPE_GATEWAY = "gateway";
    private ChatProviderFactory() {}

    public static ChatProvider create(Context ctx, ChatProvider.Host host) {
        // Every provider receives the application context, never the caller's context.
        Context app = ctx.getApplicationContext();
        String type = TYPE_WEB;
        try {
            ModelSourceConfig c = ModelSourceConfig.load(app);
            if (c != null && c.providerType != null && c.providerType.length() > 0) type = c.providerType;
        } catch (Throwable _e) {}
        if (TYPE_API.equalsIgnoreCase(type)) return new DirectProvider(app, host);
        if (TYPE_GATEWAY.equalsIgnoreCase(type)) return new GatewayProvider(app, host);
        WebAgentEngine w = new WebAgentEngine(app, host);
        // Only the web engine needs initAgent before it is returned; the other two are returned as
        // constructed.
        w.initAgent();
        return w;
    }
}
