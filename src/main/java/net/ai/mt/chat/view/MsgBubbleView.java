/*
 * Builds one message's view as a vertical stack of cards chosen from its role and flags: a
 * reasoning card for non-user messages that have reasoning text, then for system messages either a
 * tip card (which ends the stack) or a tool card, then a body card when there is visible text.
 * Colors come from the configured theme, read once at construction. updateLive refreshes streaming
 * text in place and returns false whenever the existing cards no longer fit the message, so the
 * caller must rebuild. Long-pressing the body opens an action menu, and a static lock keeps it to
 * one open menu; actions go to the optional Host.
 */
package net.ai.mt.chat.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.ai.mt.agent.inject.InjectAssembler;
import net.ai.mt.agent.inject.InjectFilters;
import net.ai.mt.chat.view.bubble.BubbleStyle;
import net.ai.mt.chat.view.bubble.card.AttachCard;
import net.ai.mt.chat.view.bubble.card.BodyBubbleCard;
import net.ai.mt.chat.view.bubble.card.ThinkCard;
import net.ai.mt.chat.view.bubble.card.TipCard;
import net.ai.mt.chat.view.bubble.card.ToolCallCard;
import net.ai.mt.core.AgentTheme;
import net.ai.mt.model.AgentMsg;
import net.ai.mt.store.AgentStore;

/**
 * 单条消息气泡视图 — 思考卡 / 提示卡 / 工具卡 / 正文气泡。
 *
 * 每个实例持有自己的消息、busy 状态和是否为最后一条，均由构造参数传入。
 * 长按正文弹出消息操作菜单；入场动画由 MsgAdapter 处理，不在此处。
 */
public class MsgBubbleView extends LinearLayout {

    /**
     * Static, so the lock covers every bubble: only one message menu can be open at a time. It
     * holds the screen whose menu is open, weakly, and a destroyed screen (say after a rotation,
     * which tears the dialog down without a dismiss) no longer holds the lock.
     */
    private static java.lang.ref.WeakReference<Context> sMenuOwner;   // 只弹一个菜单，关掉前拦截新触发
    /**
     * May be null when the four-argument constructor is used, so every call into it is
     * null-checked.
     */
    private final Host host;
    private final AgentMsg mMsg;
    private boolean mBusy;
    private boolean mIsLast;
    private final BubbleStyle bstyle;
    private ThinkCard thinkCard;
    private BodyBubbleCard bodyCard;
    // 主题色变量
    private final AgentTheme.ThemeData td;
    private final int CLR_USER_BG;
    private final int CLR_ASSIST_BG;
    private final int CLR_TEXT_DARK;
    private final int CLR_PRIMARY;
    private final int CLR_CARD_BG;
    private final int CLR_CARD_BODY;
    private final int CLR_ERR;
    private final int CLR_SUB;
    private final int CLR_OUTLINE;

    // 宿主回调接口，由上层实现并在 new MsgBubbleView 时传入。
    public interface Host {
        void onRetry(AgentMsg msg);
        void onAutoRetry(AgentMsg msg);
        void onDeleteMsg(AgentMsg msg);
        void onRegenerate(AgentMsg msg);
        /** 当前会话 id —— 供「查看注入详情」取最近一次注入的 id。 */
        String sessionId();
    }

    public MsgBubbleView(Context ctx, AgentMsg msg, boolean busy, boolean isLast) {
        this(ctx, msg, busy, isLast, null);
    }

    public MsgBubbleView(Context ctx, AgentMsg msg, boolean busy, boolean isLast, Host host) {
        super(ctx);
        this.host = host;
        mMsg = msg; mBusy = busy; mIsLast = isLast;
        bstyle = new BubbleStyle(ctx);

        // 当前主题色（构造时从配置读取，读取失败回退 MIDNIGHT）
        AgentTheme.ThemeData theme;
        // Any failure loading the config or resolving its theme key, caught as Throwable, falls
        // back to MIDNIGHT, so a bad or unreadable config still yields a theme.
        try { theme = AgentTheme.schemeOf(AgentTheme.keyOf(AgentStore.loadCfg(ctx).theme)); }
        catch (Throwable ig) { theme = AgentTheme.MIDNIGHT; }
        td = theme;
        CLR_USER_BG   = td.ext.userBubble;
        CLR_ASSIST_BG = td.surface;
        CLR_TEXT_DARK = td.onSurface;
        CLR_PRIMARY   = td.primary;
        CLR_CARD_BG   = td.ext.codeBg;
        CLR_CARD_BODY = td.onSurfaceVariant;
        CLR_ERR       = td.error;
        CLR_SUB       = td.onSurfaceVariant;
        CLR_OUTLINE   = td.outlineVariant;

        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // think
        boolean isUser = "user".equals(msg.role);
        boolean isSystem = "system".equals(msg.role);
        // The reasoning card goes first so it sits above every other card, for any role except
        // user.
        if (!isUser && !TextUtils.isEmpty(msg.reasoning)) {
            thinkCard = new ThinkCard(getContext(), msg, bstyle, mBusy, mIsLast);
            addView(thinkCard.root);
        }
        // tip
        if (isSystem && msg.isTipCard) { addView(buildTipCard(msg)); return; }
        // tool
        if (isSystem && msg.isToolCard) addView(buildToolCard(msg));
        // body
        String raw = msg.text;
        // User text is shown as typed; other roles pass through stripGw first. A body card is
        // created only if something remains, except that user messages always get one, even when
        // empty.
        String body = isUser ? raw : stripGw(raw);
        if (isUser || !TextUtils.isEmpty(body)) {
            // The long-press opens the full menu (disabled is false), and both retry callbacks are
            // forwarded to the host only if one was given.
            bodyCard = new BodyBubbleCard(getContext(), msg, bstyle, mBusy, mIsLast, new BodyBubbleCard.Callbacks() {
                @Override public void onLongPress(String t) { showMsgMenu(t, false); }
                @Override public void onRetry(AgentMsg x) { if (host != null) host.onRetry(x); }
                @Override public void onAutoRetry(AgentMsg x) { if (host != null) host.onAutoRetry(x); }
            });
            addView(bodyCard.create());
        }
    }

    /**
     * 按 busy 状态就地刷新思考卡 / 正文卡的内容。
     * mMsg.reasoning / mMsg.text 由外部更新，这里自取最新值渲染。
     *
     * @return true = 已就地刷新子视图；false = 未能就地刷新，需由调用方重建。
     */
    public boolean updateLive(boolean busy) {
        // 错误消息的 markdown 已渲染，不再就地刷新
        if (mMsg.isError && bodyCard != null && bodyCard.hasMarkdown()) {
            return false;
        }
        boolean isUser = "user".equals(mMsg.role);
        // Strips the same way as the constructor, so the body decision matches how the view was
        // first built.
        String body = isUser ? mMsg.text : stripGw(mMsg.text);
        if (busy && !isUser && !mMsg.isError && !TextUtils.isEmpty(body)) {
            // While busy, a block cursor is appended to non-empty, non-error, non-user text: "Hel"
            // becomes "Hel▍". Because empty text gets no cursor, hasBody below is unaffected by
            // it.
            body = body + "▍";
        }
        boolean hasBody = !TextUtils.isEmpty(body);
        // 思考文本到了但构造时还没有思考卡：需重建
        if (!isUser && thinkCard == null && !TextUtils.isEmpty(mMsg.reasoning)) return false;

        if (!isUser && thinkCard != null) {
            if (thinkCard.finishThinkingIfNeeded(busy, hasBody)) {
                return false;  // 状态变了，要重建
            }
        }

        // 还没有正文：只刷新思考卡
        if (!isUser && !hasBody && !mMsg.isError) {
            // 已有正文卡却没有正文，需重建
            if (bodyCard != null) return false;
            // Only reasoning has arrived so far, so just the reasoning card's text is refreshed.
            if (thinkCard != null) thinkCard.updateBody();
            return true;
        }

        // If updateText returns false, the text could not be applied in place and the method falls
        // through to false. On success the reasoning text is also refreshed, then the body card's
        // metadata.
        if (bodyCard != null && bodyCard.updateText(body)) {
            if (thinkCard != null) thinkCard.updateBody();
            bodyCard.updateMeta();
            return true;
        }
        // Also reached when body text now exists but no body card was built at construction, for
        // example when the first text arrives after the view was created.
        return false;
    }

    // ════════════════════════ helpers ════════════════════════


    private int dp(float v){ return (int)(getResources().getDisplayMetrics().density*v+.5f); }

    /**
     * Set only by buildTipCard, so getTipCard returns null for any message that is not a tip.
     */
    private TipCard tipCard;

    public TipCard getTipCard(){ return tipCard; }

    private View buildTipCard(final AgentMsg tipMsg) {
        tipCard = new TipCard(getContext(), tipMsg, bstyle);
        return tipCard.create();
    }

    private View buildToolCard(final AgentMsg toolMsg) {
        return new ToolCallCard(getContext(), toolMsg, bstyle).create();
    }

    // ════════════════════════ 消息菜单 ════════════════════════
    private void showMsgMenu(final String text, final boolean disabled) {
        // A held lock blocks a new menu unless its owner has been garbage collected or is an
        // Activity that is already destroyed. An owner that is not an Activity is never treated as
        // destroyed.
        Context owner = sMenuOwner == null ? null : sMenuOwner.get();
        if (owner != null && !(owner instanceof Activity && ((Activity) owner).isDestroyed())) return;  // 防两次叠开
        // The lock is cleared in onDismiss. Picking an item or pressing cancel dismisses the
        // dialog and clears it.
        sMenuOwner = new java.lang.ref.WeakReference<Context>(getContext());
        // Copy and delete are always offered. When disabled is false, user messages add inject
        // details and copy-as-quote, and other roles add regenerate. A user message therefore
        // lists copy, inject details, quote, delete, and any other role lists copy, regenerate,
        // delete.
        ArrayList<String> opts = new ArrayList<String>();
        opts.add("复制文本");
        if (!disabled && "user".equals(mMsg.role)) opts.add("查看注入详情");
        if (!disabled && !"user".equals(mMsg.role)) opts.add("重新生成");
        if (!disabled && "user".equals(mMsg.role)) opts.add("复制为引用");
        opts.add("删除这条");
        // The click listener maps the tapped index back through arr, so adapter positions and arr
        // indexes must stay the same.
        final String[] arr = opts.toArray(new String[0]);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, arr) {
            @Override public View getView(int pos, View cv, ViewGroup p) {
                View v = super.getView(pos, cv, p);
                TextView tv = v.findViewById(android.R.id.text1);
                if (tv != null) {
                    String itm = getItem(pos);
                    // The delete item is drawn in the theme's error color, and every other item in
                    // the dark text color.
                    boolean danger = "删除这条".equals(itm);
                    tv.setTextColor(danger ? CLR_ERR : CLR_TEXT_DARK);
                    tv.setTextSize(14);
                    tv.setPadding(dp(20), dp(12), dp(20), dp(12));
                }
                return v;
            }
        };
        AlertDialog dlg = new AlertDialog.Builder(getContext())
                .setTitle("消息操作")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Dispatch compares label strings, so renaming a menu label means changing
                        // it both where it is added and here.
                        String label = arr[w];
                        if ("复制文本".equals(label)) {
                            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setPrimaryClip(ClipData.newPlainText("msg", text));
                            Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
                        } else if ("重新生成".equals(label)) {
                            if (host != null) host.onRegenerate(mMsg);
                        } else if ("复制为引用".equals(label)) {
                            // 每行前加 "> " 生成引用格式
                            StringBuilder sbq = new StringBuilder();
                            // Prefixes every line with "> " and adds a blank line after: "a\nb"
                            // becomes "> a\n> b\n\n". split drops trailing empty pieces, so "a\n"
                            // gives "> a\n\n".
                            for (String ln : text.split("\n")) sbq.append("> ").append(ln).append("\n");
                            sbq.append("\n");
                            ClipboardManager cmq = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            cmq.setPrimaryClip(ClipData.newPlainText("quote", sbq.toString()));
                            Toast.makeText(getContext(), "已复制为引用格式", Toast.LENGTH_SHORT).show();
                        } else if ("查看注入详情".equals(label)) {
                            // With no host, an empty session id is passed to lastEmittedIds.
                            String sid = (host != null) ? host.sessionId() : "";
                            String ids = InjectAssembler.lastEmittedIds(sid);
                            // An empty result shows a placeholder; otherwise the comma-separated
                            // ids are shown one per line.
                            String content = (ids.length() == 0)
                                    ? "（本会话尚无注入记录）"
                                    : ids.replace(", ", "\n");
                            new AlertDialog.Builder(getContext())
                                    .setTitle("本次实际注入的 InjectBlock id")
                                    .setMessage(content)
                                    .setPositiveButton("关闭", null)
                                    .show();
                        } else if ("删除这条".equals(label)) {
                            if (host != null) host.onDeleteMsg(mMsg);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        // 防菜单弹两次：dismiss 时复位锁
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Clears the lock whichever screen opened the menu, because at most one menu holds it.
            @Override public void onDismiss(DialogInterface d) { sMenuOwner = null; }
        });
        dlg.show();
    }

    // ════════════════════════ attach card ════════════════════════
    private View buildAttachCards(AgentMsg m) {
        // Builds the attachment card for a message with the shared bubble style.
        return new AttachCard(getContext(), m, bstyle).create();
    }

    // ════════════════════════ body bubble (markdown) ════════════════════════
    private View buildBodyBubble(AgentMsg m) { return bodyCard == null ? null : bodyCard.create(); }

    // ════════════════════════ helpers ════════════════════════
    static String stripGw(String txt) { return InjectFilters.stripGw(txt); }
}
