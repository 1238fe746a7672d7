/*
 * Produces fixed session-level text: an environment note followed by a hint asking the model to
 * mark stable user facts with [PROFILE] tags.
 */
package net.ai.mt.agent.inject.text;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;

/** 每个会话一次的固定提醒：环境 / 用户画像提示 */
public final class PreInjectBlock implements InjectBlock {

    public static final String ENV =
            "### 环境信息\n系统：安卓+Alpine Linux（proot）";

    public static final String PROFILE_HINT =
            "## 用户画像\n当你了解到用户稳定信息（偏好/习惯）时，可在回复末尾附上 [PROFILE]该条信息的通用简述[/PROFILE]（可多条），系统会自动入库并在后续对话注入。仅记录长期稳定信息，不记录一次性任务内容。";

    @Override
    public String id() {
        return "pre_inject";
    }

    @Override
    public InjectScope scope() {
        return InjectScope.ONCE_PER_SESSION;
    }

    @Override
    public String render(InjectContext env) {
        // env is not read, so every call returns the same two constants, each followed by a
        // newline.
        StringBuilder sb = new StringBuilder();
        sb.append(ENV).append("\n");
        sb.append(PROFILE_HINT).append("\n");
        return sb.toString();
    }
}
