/*
 * Lists the stored user profile entries as a bulleted background section, with a rule against
 * restating them item by item.
 */
package net.ai.mt.agent.inject.text;

import java.util.List;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;
import net.ai.mt.store.ProfileStore;

/** 横切：用户画像 */
public final class ProfileBlock implements InjectBlock {

    @Override
    public String id() {
        return "profile";
    }

    @Override
    public InjectScope scope() {
        return InjectScope.ONCE_IN_STANDARD;
    }

    @Override
    public String render(InjectContext env) {
        List<String> items = ProfileStore.loadProfile(env.ctx);
        // An empty profile yields null; otherwise each entry becomes one "- entry" line after the
        // heading, purpose and rule lines, so two entries give five lines.
        if (items.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("## 用户画像\n");
        sb.append("用途：用户长期积累的背景与偏好，作为平时理解其需求的背景和影响。\n");
        sb.append("规则：作为背景运用，不得逐条复述或显式引用。\n");
        for (String s : items) sb.append("- ").append(s).append("\n");
        return sb.toString();
    }
}
