/*
 * Builds the body bubble of one chat message and later updates it in place while a reply streams.
 * create lays out an optional attachment column, then a bubble holding either a plain TextView
 * (user text, or assistant text still streaming with a trailing cursor) or a Markdown view,
 * optional error actions, and a meta line below, keeping those views in fields. updateText edits
 * those same views and swaps plain text for Markdown once the cursor disappears. It changes live
 * and shown but never touches the meta line, so updateMeta must be called after it.
 */
package net.ai.mt.chat.view.bubble.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ai.mt.agent.inject.InjectFilters;
import net.ai.mt.chat.view.MsgMarkdownView;
import net.ai.mt.chat.view.bubble.BubbleStyle;
import net.ai.mt.model.AgentMsg;
import net.ai.mt.store.AgentStore;

/**
 * 正文气泡: 用户消息右对齐纯文本(上方附件卡); 助手/系统消息流式时纯文本 + 光标, 结束后渲染 Markdown.
 * 错误消息附「重试 / 自动重试」(开关 retryOnRateLimit 关闭时不显示). 气泡下方一行 meta.
 * 长按气泡把显示文本交给 Callbacks.onLongPress (消息菜单).
 */
public class BodyBubbleCard {
    /**
     * Cursor marker appended while streaming; updateText uses a trailing one to tell streaming
     * text from finished text.
     */
    private static final String CURSOR = "▍";

    /** 长按 / 重试 / 自动重试回调. */
    public interface Callbacks {
        void onLongPress(String text);
        void onRetry(AgentMsg msg);
        void onAutoRetry(AgentMsg msg);
    }

    private final Context ctx;
    private final AgentMsg msg;
    private final BubbleStyle s;
    private final boolean busy, isLast, isUser;
    private final Callbacks cb;

    private LinearLayout bubble;
    private TextView plain;
    private MsgMarkdownView md;
    private TextView meta;
    /** 当前显示的正文（不含光标）. */
    private String shown = "";
    /** 正在流式输出（正文带光标）. */
    private boolean live;

    public BodyBubbleCard(Context c, AgentMsg m, BubbleStyle st, boolean busy, boolean isLast, Callbacks cb) {
        ctx = c; msg = m; s = st; this.busy = busy; this.isLast = isLast; this.cb = cb;
        isUser = "user".equals(m.role);
    }

    /** 构造并返回正文气泡 View（可重复调用, 每次重建）. */
    public View create() {
        // Reset so a rebuilt view never keeps references to the views of an earlier create call.
        plain = null; md = null;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(isUser ? Gravity.END : Gravity.START);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // 工具卡的 text 是卡片标题（工具名），由 ToolCallCard 显示，这里不再画正文
        if (msg.isToolCard) { root.setVisibility(View.GONE); bubble = null; return root; }

        if (isUser && !TextUtils.isEmpty(msg.attachments)) root.addView(new AttachCard(ctx, msg, s).create());

        // Reached only for non-tool messages; for tool cards bubble stays null, which makes
        // updateText return false.
        bubble = new LinearLayout(ctx);
        bubble.setOrientation(LinearLayout.VERTICAL);
        int r = s.bubbleRadius();
        int ph = s.dp(s.compact ? 10 : 14), pv = s.dp(s.compact ? 7 : 10);
        bubble.setPadding(ph, pv, ph, pv);
        LinearLayout.LayoutParams blp;
        if (isUser) {
            bubble.setBackground(s.cornerBg(s.userBg, r, 0, 0));
            blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            bubble.setBackground(s.cornerBg(msg.isError ? s.cardBg : s.assistBg, r, msg.isError ? 1 : 0, s.error));
            blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        root.addView(bubble, blp);

        // The null check below also covers a null result from stripGw.
        String body = isUser ? (msg.text == null ? "" : msg.text) : InjectFilters.stripGw(msg.text);
        if (body == null) body = "";
        // Only the last assistant message, not an error, while busy is treated as streaming; every
        // other non-user message is rendered as Markdown right away.
        live = !isUser && !msg.isError && busy && isLast;
        shown = body;
        if (isUser) {
            plain = textView(body, s.textDark);
            // User text is capped at 78% of the screen width, e.g. 842 px on a 1080 px screen.
            plain.setMaxWidth((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.78f));
            bubble.addView(plain);
        } else if (live) {
            // The cursor is added only to non-empty text, so an empty reply shows nothing yet.
            plain = textView(body.length() > 0 ? body + CURSOR : body, s.textDark);
            bubble.addView(plain);
        } else {
            md = new MsgMarkdownView(ctx, body);
            bubble.addView(md, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Retry actions appear on error messages unless retryOnRateLimit is off; a failed config
        // read shows them.
        if (msg.isError && showRetry()) {
            View acts = new ErrorActions(ctx, msg, s, new ErrorActions.Callbacks() {
                @Override public void onRetry(AgentMsg m) { if (cb != null) cb.onRetry(m); }
                @Override public void onAutoRetry(AgentMsg m) { if (cb != null) cb.onAutoRetry(m); }
            }).create();
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            alp.topMargin = s.dp(8);
            bubble.addView(acts, alp);
        }

        meta = new TextView(ctx);
        meta.setTextSize(10); meta.setTextColor(s.sub);
        meta.setPadding(s.dp(4), s.dp(3), s.dp(4), 0);
        root.addView(meta);
        updateMeta();

        // Attached last so the listener reaches every child added above, including the error
        // actions.
        attachLongPress(bubble);
        return root;
    }

    /** 正文已按 Markdown 渲染. */
    public boolean hasMarkdown() { return md != null; }

    /**
     * 流式就地更新. body 为已 stripGw 的文本, 流式时以光标结尾.
     * 流式中换文字; 流式结束（无光标）把纯文本换成 Markdown. 无法就地处理时返回 false.
     */
    public boolean updateText(String body) {
        // 工具卡（bubble 为 null）的状态变化由 ToolCallCard 重建来显示
        if (bubble == null || body == null) return false;
        if (isUser) {
            if (plain == null) return false;
            if (!body.equals(shown)) { plain.setText(body); shown = body; }
            return true;
        }
        // Example: "Hi▍" counts as streaming, so text is "Hi", plain shows "Hi▍" and shown stores
        // "Hi" without the cursor.
        boolean streaming = body.endsWith(CURSOR);
        String text = streaming ? body.substring(0, body.length() - CURSOR.length()) : body;
        if (streaming) {
            // A bubble first built as Markdown has no plain view, so streaming into it cannot be
            // handled in place.
            if (plain == null) return false;
            live = true;
            if (!text.equals(shown)) { plain.setText(body); shown = text; }
            return true;
        }
        live = false;
        if (md != null) {
            // Long press is attached again so the Markdown view's children present after
            // setMarkdown also get the listener.
            if (!text.equals(shown)) { md.setMarkdown(text); shown = text; attachLongPress(md); }
            return true;
        }
        // 流式结束: 纯文本换成 Markdown
        int idx = bubble.indexOfChild(plain);
        // Fails when plain is no longer a child of the bubble; otherwise Markdown takes its exact
        // index, keeping it above any error actions.
        if (idx < 0) return false;
        bubble.removeViewAt(idx);
        plain = null;
        md = new MsgMarkdownView(ctx, text);
        bubble.addView(md, idx, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        shown = text;
        attachLongPress(md);
        return true;
    }

    /** 刷新气泡下方 meta 行: 生成中 / 字数 / 请求失败. */
    public void updateMeta() {
        if (meta == null) return;
        String t;
        // Error wins over streaming; otherwise the count is the UTF-16 length of shown, so "你好"
        // gives "2 字" and the cursor is never counted.
        if (msg.isError) t = "请求失败";
        else if (live) t = "生成中…";
        else t = shown.length() + " 字";
        meta.setText(t);
    }

    private boolean showRetry() {
        try { return AgentStore.loadCfg(ctx).retryOnRateLimit; } catch (Throwable e) { return true; }
    }

    private TextView textView(String text, int color) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(s.compact ? 13 : 14);
        tv.setTextColor(color);
        tv.setLineSpacing(s.dp(s.compact ? 3 : 5), 1f);
        return tv;
    }

    /** 长按挂到气泡及其全部子 view（子 TextView 可能拦截触摸）. */
    private void attachLongPress(View v) {
        if (v == null) return;
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View x) {
                // Reads shown when pressed, not when attached, so the menu gets the latest text
                // without reattaching.
                if (cb != null) cb.onLongPress(shown);
                return true;
            }
        });
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) attachLongPress(g.getChildAt(i));
        }
    }
}
