package net.ai.mt.agent.inject;

import net.ai.mt.store.base.StoreIO;

/** 注入块：id + 生效范围 + 渲染；由 {@link InjectAssembler} 按固定顺序调度。 */
public interface InjectBlock {

    /** 块 id（用于一次性键与“查看注入详情”）。 */
    String id();

    /** 生效范围。 */
    InjectScope scope();

    /** 渲染正文；返回 null/空白表示本轮不输出。可抛出，由组装器兜住。 */
    String render(InjectContext env);

    /** 本地补充提示（紧跟正文之后）；默认无。 */
    default String localHint(InjectContext env) { return null; }

    /** 截断工具：null 返回空串，超长取前 max 个字符。 */
    default String take(String s, int max) { return StoreIO.take(s, max); }
}
