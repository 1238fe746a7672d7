/*
 * Adds a collaboration-mode section built from DEVMODE_PROMPT, but only when the agent config
 * loaded for the context has devMode set; otherwise it renders nothing.
 */
package net.ai.mt.agent.inject.text;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;
import net.ai.mt.store.AgentStore;

/** 仅 devMode 开启时注入 */
public final class ExtraBlock implements InjectBlock {

    public static final String DEVMODE_PROMPT =
            "你是用户的战略参谋，而非执行者。\n" +
                    "必须主动提问，帮助用户厘清目标、约束与优先级；理顺逻辑后再给行动方案。" +
                    "必要时可以用白话说明你的提问。";

    @Override
    public String id() {
        return "extra";
    }

    @Override
    public InjectScope scope() {
        return InjectScope.ONCE_IN_STANDARD;
    }

    @Override
    public String render(InjectContext env) {
        AgentStore.Cfg cfg = AgentStore.loadCfg(env.ctx);
        // The config is loaded on each call rather than held in this block, so the devMode check
        // always sees the stored value at render time.
        if (!cfg.devMode) return null;
        return "## 协作模式\n" + DEVMODE_PROMPT;
    }
}
