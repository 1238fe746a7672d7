/*
 * Builds the content of several settings sub-pages into the owning activity's contentHost:
 * segmented choices for thinking mode and injection mode, and a shared switch page for boolean
 * config flags. Each pick handler writes to the shared activity.cfg, then calls save() and
 * render(), so the page is rebuilt with the new value. Previews read cfg only while views are
 * built, so they change only through that re-render. Figures in the history text come from
 * HistoryRenderer constants, so the page tracks those budgets.
 */
package net.ai.mt.settings;

import android.widget.TextView;

import net.ai.mt.agent.inject.HistoryRenderer;
import net.ai.mt.core.util.ColorUtil;

public class SettingsPageInject {

  /**
   * The activity owns contentHost, cfg and the view builders; this class only appends views and
   * keeps no state of its own.
   */
  private final SettingsActivity activity;

  public SettingsPageInject(SettingsActivity activity) {
    this.activity = activity;
  }

  // ─── 深度思考 ───────────────────────────────────────────────
  void subThinkMode() {
    activity.contentHost.addView(activity.para("深度思考：关闭=直接输出；开启=先输出思考过程再答。对网页自身深度思考生效。"));
    activity.contentHost.addView(activity.divider());
    // Any thinkMode other than exactly "off", including null, is shown as "on", so the selection
    // is always one of the two options.
    activity.contentHost.addView(activity.segRow("深度思考",
        new String[]{"关闭", "开启"}, new String[]{"off", "on"},
        "off".equals(activity.cfg.thinkMode) ? "off" : "on",
        new SettingsActivity.SegPick() { @Override public void pick(String v) { activity.cfg.thinkMode = v; activity.save(); activity.render(); }}));
  }

  // ─── 注入力度控制 ─────────────────────────────────────────────
  void subInjectMode() {
    activity.contentHost.addView(activity.para("注入力度控制功能块（宿主工具协议/计划/角色设定/记忆/技能/画像）写入提示词的频率。"));
    activity.contentHost.addView(activity.divider());
    // cfg.mode is passed unchanged, so a value that is neither "normal" nor "standard" reaches
    // segRow as it is.
    activity.contentHost.addView(activity.segRow("注入力度",
        new String[]{"正常模式", "标准模式"}, new String[]{"normal", "standard"},
        activity.cfg.mode,
        new SettingsActivity.SegPick() { @Override public void pick(String v) { activity.cfg.mode = v; activity.save(); activity.render(); }}));

    activity.contentHost.addView(activity.para("正常模式（normal）：每次请求都注入——最稳，角色/记忆/技能每轮都在，AI 行为一致；代价是每轮多消耗 token。"));
    activity.contentHost.addView(activity.para("标准模式（standard）：本会话首次注入后不再重复——省 token，首轮注入后靠对话历史保持；适合长会话。"));
    activity.contentHost.addView(activity.divider());

    // 注入块预览
    StringBuilder sb = new StringBuilder();
    sb.append("## Tools（宿主工具协议）\n");
    if (activity.cfg.evolve) sb.append("## 用户画像（进化）\n");
    if (activity.cfg.devMode) sb.append("## 协作模式\n");
    sb.append("## Role Settings / ## Memory / ## Skills / ## Approved Plan（有内容时才注入）");
    activity.contentHost.addView(activity.para("当前注入块预览：\n" + sb.toString()));
  }

  /**
   * field picks both the cfg flag the switch writes and the description shown; an unknown field
   * changes no flag but still saves and re-renders, and gets the generic summary text.
   */
  void subToggle(String title, boolean on, final String field) {
    activity.contentHost.addView(activity.switchRow(title, on,
        new SettingsActivity.BoolPick() {
          @Override
          public void pick(boolean v) {
            if (      "devMode".equals(field)) activity.cfg.devMode = v;
            else if ("antiBlock".equals(field)) activity.cfg.antiBlock = v;
            else if ("retryOnRateLimit".equals(field)) activity.cfg.retryOnRateLimit = v;
            else if ("evolve".equals(field)) activity.cfg.evolve = v;
            else if ("compress".equals(field)) activity.cfg.compress = v;
            // render() runs after cfg is updated, so the rebuilt page shows the new state; for
            // example, turning compress off redraws the preview with HIST_BUDGET_FULL.
            activity.save(); activity.render();
          }}));
    activity.contentHost.addView(activity.divider());
    String desc;
    if ("devMode".equals(field)) {
      desc = "AI 身份对调为战略参谋，通过反问梳理你的思路。";
    } else if ("antiBlock".equals(field)) {
      desc = "检测到回复含「我无法协助 / 内容已被撤回」等拦截特征时，自动重发上一条用户消息一次。";
    } else if ("retryOnRateLimit".equals(field)) {
      desc = "遇到限流（429 / too frequent）、网络繁忙等可重试错误时，不再自动重试，而是把错误文案显示在聊天气泡里，并在气泡下方给出「重试」按钮，由你点击手动重试。关闭后错误气泡不再显示重试按钮。独立于「防拦截」开关。";
    } else if ("evolve".equals(field)) {
      desc = "AI 跨会话积累对你的了解（身份/偏好/风格/习惯）。回复中带 [PROFILE]…[/PROFILE] 标记时自动入库。";
    } else if ("compress".equals(field)) {
      // The budgets are concatenated from the constants each time the page is built, so the
      // description never carries a hard-coded figure.
      desc = "开启（默认）：发给模型的历史记录最多 " + HistoryRenderer.HIST_BUDGET_COMPRESS + " 字，超出部分从最早的对话整轮丢弃，开头会标注「更早历史已截断」；接近上限时还会自动生成结构化摘要，下一轮携带。"
          + "\n关闭：历史上限放宽到 " + HistoryRenderer.HIST_BUDGET_FULL + " 字，且不再自动生成摘要（长会话可能更快撞上模型自身的上下文上限）。"
          + "\n单条宿主工具结果另有 " + HistoryRenderer.TOOL_RESULT_MAX + " 字上限，超出只保留头尾并注明省略了多少字。";
    } else {
      desc = "接近上下文上限时自动生成结构化摘要，下轮对话携带。";
    }
    activity.contentHost.addView(activity.para(desc));
    activity.contentHost.addView(activity.para("开关立即生效并持久化：下次进入软件保持一致。"));

    // 压缩开关的当前效果预览
    if ("compress".equals(field)) {
      activity.contentHost.addView(activity.subH("当前效果预览"));
      StringBuilder preview = new StringBuilder();
      // Each line takes the compress or non-compress figure from the current cfg. With compress
      // on, the tool result limit shown is TOOL_RESULT_MAX, otherwise TOOL_RESULT_MAX_NO_COMPRESS,
      // and the latter is also always shown in parentheses.
      preview.append("历史上限：").append(activity.cfg.compress ? HistoryRenderer.HIST_BUDGET_COMPRESS : HistoryRenderer.HIST_BUDGET_FULL).append(" 字\n");
      preview.append("自动摘要：").append(activity.cfg.compress ? "开" : "关").append("\n");
      preview.append("单条宿主工具结果上限：").append(activity.cfg.compress ? HistoryRenderer.TOOL_RESULT_MAX : HistoryRenderer.TOOL_RESULT_MAX_NO_COMPRESS)
          .append(" 字（关闭压缩时 ").append(HistoryRenderer.TOOL_RESULT_MAX_NO_COMPRESS).append("）");
      activity.contentHost.addView(activity.para(preview.toString()));
    }

    // 「实际注入全文」预览
    if ("devMode".equals(field)) {
      // Display copy of the devMode prompt for the preview box; nothing in this method sends it.
      String prompt = "你是用户的战略参谋，而非执行者。"
          + "\n必须主动提问，帮助用户厘清目标、约束与优先级；理顺逻辑后再给行动方案。必要时可以用白话说明你的提问。";
      activity.contentHost.addView(activity.subH("实际注入全文（每轮对话携带）"));
      // Styled with the activity's theme colors and dp sizes, and made selectable so the prompt
      // text can be copied.
      TextView box = new TextView(activity);
      box.setText(prompt);
      box.setTextSize(12);
      box.setTextColor(activity.td.onSurfaceVariant);
      box.setLineSpacing(activity.dp(3), 1f);
      box.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
      box.setBackground(activity.ripple(10, activity.td.surfaceContainerHigh,
          ColorUtil.withAlpha(activity.td.primary, 40)));
      box.setTextIsSelectable(true);
      activity.contentHost.addView(box);
    }
  }
}
