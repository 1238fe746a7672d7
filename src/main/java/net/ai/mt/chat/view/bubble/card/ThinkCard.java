/*
 * Renders the reasoning text of one message as a collapsible card whose open state lives in
 * msg.thinkOpen, so a card rebuilt for the same message opens in the same state. The constructor
 * builds the whole view tree at once. The owner then calls updateBody as streamed reasoning grows,
 * and finishThinkingIfNeeded to move a busy card into its finished, collapsed look. While open,
 * the body sits in a height-capped scroll view that keeps following the newest text until the user
 * scrolls away from the bottom. The two follow/touch flags record this and are shared by the
 * listeners, updateBody and the toggle.
 */
package net.ai.mt.chat.view.bubble.card;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.ai.mt.chat.view.bubble.BubbleStyle;
import net.ai.mt.model.AgentMsg;

/**
 * 深度思考卡: 可折叠展示 msg.reasoning (读写 msg.thinkOpen).
 * 思考中显示 accent 边框和 3 个脉冲圆点, 完成后转为灰色折叠态.
 */
public class ThinkCard {
    /**
     * Built in the constructor; build always returns a card, so this is set once construction
     * finishes.
     */
    public View root;
    private final AgentMsg msg;
    private final BubbleStyle s;

    /** 头部标题/箭头、正文与折叠预览等控件引用. */
    private TextView thinkTitle, thinkArrow, thinkBody, thinkPreview;
    private View thinkDots;
    private MaxHeightScrollView thinkScroll;
    /**
     * thinkFollowTail starts true, so a new card is pinned to the bottom of its text; it is
     * cleared when the user leaves the bottom and set again when they return there or reopen the
     * card. thinkUserTouching holds from a finger-down on the scroll area until its up or cancel,
     * and while it is set no automatic scroll to the bottom happens.
     */
    private boolean thinkFollowTail = true, thinkUserTouching = false;
    /**
     * Pulse animators of the busy dots; they repeat indefinitely, so they are kept here for
     * finishThinkingIfNeeded to cancel.
     */
    private final List<ValueAnimator> thinkAnims = new ArrayList<>();

    public ThinkCard(Context c, AgentMsg m, BubbleStyle st, boolean streaming, boolean isLast) {
        msg = m; s = st;
        root = build(c, streaming, isLast);
    }

    public boolean exists() { return root != null; }

    private View build(Context c, boolean streaming, boolean isLast) {
        // The card is "busy" only while streaming, on the last message, and before any answer
        // text arrives. A busy card is always forced open.
        boolean busy = streaming && isLast && (msg.text == null || msg.text.length()==0);
        // This writes into the message itself, so the forced open state also applies to any later
        // card built for it.
        if (busy) msg.thinkOpen = true;

        final LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackground(s.cornerBg(s.cardBg, 14, 1, busy ? s.primary : s.outline)); // 思考中 accent 边框, 完成后 outline
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = s.dp(8); card.setLayoutParams(clp);
        card.setClipToOutline(true);
        // 左 accent 竖线
        View bar = new View(c); bar.setBackgroundColor(s.primary); bar.setAlpha(0.6f);
        card.addView(bar, new LinearLayout.LayoutParams(s.dp(3), LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(s.dp(12), s.dp(12), s.dp(12), s.dp(12));
        card.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // 头: "✦ 深度思考中/已深度思考 [字数 点击]  ▼"
        LinearLayout head = new LinearLayout(c); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        col.addView(head);
        TextView ico = new TextView(c); ico.setText("✦"); ico.setTextSize(12);
        ico.setTextColor(busy ? s.primary : s.sub);
        head.addView(ico);
        View spI = new View(c); head.addView(spI, new LinearLayout.LayoutParams(s.dp(6), 1));
        thinkTitle = new TextView(c); thinkTitle.setText(busy ? "深度思考中" : "已深度思考"); thinkTitle.setTextSize(12); thinkTitle.setTypeface(null, Typeface.BOLD);
        thinkTitle.setTextColor(busy ? s.primary : s.sub);
        head.addView(thinkTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (busy) {
            // 3 圆点 accent 脉冲, 错峰
            thinkDots = new LinearLayout(c);
            LinearLayout dots = (LinearLayout) thinkDots; dots.setOrientation(LinearLayout.HORIZONTAL); dots.setGravity(Gravity.CENTER_VERTICAL);
            for (int i=0;i<3;i++){
                View dot = new View(c);
                GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(s.primary);
                dot.setBackground(g);
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(s.dp(4), s.dp(4));
                if (i>0) dlp.leftMargin = s.dp(3);
                dots.addView(dot, dlp);
                // Each dot fades its alpha from 0.25 to 1 over 600 ms and back (REVERSE), with
                // start delays of 0, 200 and 400 ms, so the three pulse in turn.
                ValueAnimator pulse = ValueAnimator.ofFloat(0.25f, 1f); pulse.setDuration(600);
                pulse.setStartDelay(i*200);
                pulse.setRepeatCount(ValueAnimator.INFINITE); pulse.setRepeatMode(ValueAnimator.REVERSE);
                pulse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){ @Override public void onAnimationUpdate(ValueAnimator a){ dot.setAlpha((float) a.getAnimatedValue()); } });
                pulse.start(); thinkAnims.add(pulse);
            }
            head.addView(dots);
        } else {
            TextView tail = new TextView(c); tail.setTextSize(10); tail.setTextColor(s.sub);
            // The count is msg.reasoning.length(), i.e. UTF-16 code units; for example, a
            // 1200-unit reasoning reads "1200 字 · 点击展开".
            tail.setText(msg.reasoning.length()+" 字 · 点击展开");
            head.addView(tail);
        }
        View sp = new View(c); head.addView(sp, new LinearLayout.LayoutParams(s.dp(8), 1));
        thinkArrow = new TextView(c); thinkArrow.setTextSize(10); thinkArrow.setTextColor(s.sub);
        thinkArrow.setText(msg.thinkOpen? "▲":"▼");
        head.addView(thinkArrow);
        // body: 最高 320dp 的滚动区
        thinkBody = new TextView(c); thinkBody.setTextSize(12); thinkBody.setLineSpacing(s.dp(6), 1f);
        thinkBody.setTextColor(s.sub); thinkBody.setText(msg.reasoning);
        thinkBody.setPadding(0, s.dp(8), 0, 0);
        // Shorter reasoning simply wraps its content; longer reasoning scrolls inside the 320dp
        // cap.
        final MaxHeightScrollView scroll = new MaxHeightScrollView(c, s.dp(320));
        thinkScroll = scroll;
        // Returns false, so the ScrollView still handles every event and this listener only
        // records touch state. On release, the card follows the tail again only if the view cannot
        // scroll further down, that is, the user left it at the bottom.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, android.view.MotionEvent e) {
                int a = e.getActionMasked();
                if (a == android.view.MotionEvent.ACTION_DOWN) thinkUserTouching = true;
                else if (a == android.view.MotionEvent.ACTION_UP
                      || a == android.view.MotionEvent.ACTION_CANCEL) {
                    thinkUserTouching = false;
                    thinkFollowTail = !scroll.canScrollVertically(1);
                }
                return false;
            }
        });
        // The view's own listener goes with the view; one on the window's observer would outlive
        // every rebuilt card.
        scroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                // Scroll changes while a finger is down are left to the release handler. Other
                // scrolls, including the ones this card posts itself, recompute whether the view
                // sits at the bottom.
                if (thinkUserTouching) return;
                thinkFollowTail = !scroll.canScrollVertically(1);
            }
        });
        scroll.addView(thinkBody, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Scroll area and preview are mutually exclusive: open shows the full scrollable body,
        // closed shows only the preview.
        scroll.setVisibility(msg.thinkOpen? View.VISIBLE : View.GONE);
        col.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // 折叠态专用预览 (最后 6 条有效行)
        thinkPreview = new TextView(c); thinkPreview.setTextSize(12); thinkPreview.setLineSpacing(s.dp(6), 1f);
        thinkPreview.setTextColor(s.sub); thinkPreview.setMaxLines(6); thinkPreview.setEllipsize(TextUtils.TruncateAt.END);
        thinkPreview.setText(lastLines(msg.reasoning, 6));
        thinkPreview.setPadding(0, s.dp(8), 0, s.dp(2));
        thinkPreview.setVisibility(msg.thinkOpen? View.GONE : View.VISIBLE);
        col.addView(thinkPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override public void onClick(View v) {
                msg.thinkOpen = !msg.thinkOpen;
                // Reopening resets following, so the body jumps to its newest text. The scroll is
                // posted, so it runs later than the visibility changes just below.
                if (msg.thinkOpen) { thinkFollowTail = true; scrollThinkToBottomIfFollowing(); }
                scroll.setVisibility(msg.thinkOpen ? View.VISIBLE : View.GONE);
                thinkPreview.setVisibility(msg.thinkOpen ? View.GONE : View.VISIBLE);
                thinkArrow.setText(msg.thinkOpen ? "▲" : "▼");
            } };
        // 点击挂到 head 及其所有子 view, 整个头部都是可点击区.
        attachClickRecursive(head, toggle);
        return card;
    }

    /**
     * 思考结束 (不再忙或已出正文) 时切到完成态: 停脉冲, 标题变灰, 折叠并刷新预览.
     * 返回圆点存在、不忙且已有正文.
     */
    public boolean finishThinkingIfNeeded(boolean busy, boolean hasText) {
        // Compares the title text to tell whether the card already shows the finished look; for
        // cards built without dots, the title is the only thing that records this.
        boolean titleNotDone = thinkTitle != null && !"已深度思考".equals(String.valueOf(thinkTitle.getText()));
        // Thinking counts as over when busy is false, or when answer text has appeared even though
        // busy is still true.
        if (!busy || hasText) {
            // Skips the switch when the card is already in the finished state and its dots (if it
            // had any) are hidden, so a card the user opened again is not collapsed on every call.
            if (titleNotDone || (thinkDots != null && thinkDots.getVisibility() != View.GONE)) {
                // Stops and drops the infinite pulses so they do not keep running on hidden dots;
                // a failing cancel is swallowed so the rest of the switch still happens.
                for (ValueAnimator a : thinkAnims) { try { a.cancel(); } catch (Throwable ignore) {} }
                thinkAnims.clear();
                if (thinkDots != null) { thinkDots.setVisibility(View.GONE); }
                if (thinkTitle != null) { thinkTitle.setText("已深度思考"); thinkTitle.setTextColor(s.sub); }
                // Collapses by writing msg.thinkOpen to match the closed views set below; the
                // preview is then refreshed with the final reasoning.
                msg.thinkOpen = false;
                if (thinkScroll != null) thinkScroll.setVisibility(View.GONE);
                if (thinkArrow != null) thinkArrow.setText("▼");
                if (thinkPreview != null) { thinkPreview.setText(lastLines(msg.reasoning, 6)); thinkPreview.setVisibility(View.VISIBLE); }
            }
        }
        // Only a card built busy has dots, so this is true just for such a card once busy is false
        // and text exists, whether or not the switch ran on this call. For example, (busy=false,
        // hasText=true) returns true on a card built busy but false on one built idle.
        return thinkDots != null && !busy && hasText;
    }

    /**
     * 流式回来新 msg.reasoning 时更新 body.
     * 未跟随底部时保留原滚动位置, 否则滚到底.
     */
    public void updateBody() {
        if (thinkBody == null || msg.reasoning == null) return;
        // Reads the flags once before setText. When a scroll view exists, exactly one of the
        // restore-position post and the scroll-to-bottom post runs, because both test the same
        // follow-and-not-touching condition.
        boolean userTouching = thinkUserTouching;
        boolean followTail = thinkFollowTail && !userTouching;
        // Captured before setText, because replacing the text can re-lay out the body; the posted
        // runnable restores this position afterwards.
        int keepY = thinkScroll != null ? thinkScroll.getScrollY() : 0;
        thinkBody.setText(msg.reasoning);
        if (thinkScroll != null && !followTail) {
            thinkScroll.post(new Runnable() {
                @Override public void run() {
                    try { thinkScroll.scrollTo(0, keepY); } catch (Throwable ignore) {}
                }
            });
        }
        scrollThinkToBottomIfFollowing();
    }

    private void scrollThinkToBottomIfFollowing() {
        // Does nothing unless the card follows the tail with no finger down. Posting runs
        // fullScroll on a later turn of the UI thread rather than during the current update.
        if (thinkScroll == null || !thinkFollowTail || thinkUserTouching) return;
        thinkScroll.post(new Runnable() {
            @Override public void run() { thinkScroll.fullScroll(View.FOCUS_DOWN); }
        });
    }

    /** 只看最后 n 条非空字行. 折叠态专用预览. */
    static String lastLines(String text, int n){
        // Splits on newline, drops empty or whitespace-only lines and joins the last n survivors
        // with newline. For example, "a\n\nb\n c\nd" with n=2 keeps a, b, " c" and d, and returns
        // " c\nd". An n of zero or less also yields "".
        if (text == null) return "";
        String[] arr = text.split("\\n");
        List<String> kept = new ArrayList<>();
        for (String L : arr) if (L != null && L.trim().length()>0) kept.add(L);
        int from = Math.max(0, kept.size()-n);
        StringBuilder sb = new StringBuilder();
        for (int i=from;i<kept.size();i++){ if (sb.length()>0) sb.append("\n"); sb.append(kept.get(i)); }
        return sb.toString();
    }

    /** 递归把点击器挂到 v 及其全部子 view. */
    private static void attachClickRecursive(View v, View.OnClickListener l) {
        // Depth-first; only children present at call time get the listener.
        if (v == null) return;
        v.setOnClickListener(l);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) attachClickRecursive(g.getChildAt(i), l);
        }
    }

    /** 限制最大高度的 ScrollView; 自己能滚时阻止父 view 拦截触摸. */
    static class MaxHeightScrollView extends android.widget.ScrollView {
        /**
         * Cap in pixels; the card passes dp(320) already converted.
         */
        private final int maxPx;
        private float lastY;
        MaxHeightScrollView(Context c, int maxPx) { super(c); this.maxPx = maxPx; }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Replaces the parent's height spec with AT_MOST maxPx, so the view is measured at
            // most maxPx tall but shorter when its content is.
            int mh = MeasureSpec.makeMeasureSpec(maxPx, MeasureSpec.AT_MOST);
            super.onMeasure(widthSpec, mh);
        }
        @Override public boolean onTouchEvent(android.view.MotionEvent ev) {
            // 告父拦截策略: 下滑+上可滚 / 上滑+下可滚 才自己吃, 否则递给父
            int a = ev.getActionMasked();
            if (a == android.view.MotionEvent.ACTION_DOWN) {
                // On down, the view claims the gesture whenever it has room to scroll either way;
                // the move branch then refines this per direction.
                lastY = ev.getY();
                boolean canUp = canScrollVertically(-1);
                boolean canDn = canScrollVertically(1);
                if (getParent()!=null) getParent().requestDisallowInterceptTouchEvent(canDn || canUp);
            } else if (a == android.view.MotionEvent.ACTION_MOVE) {
                // dy > 0 means the finger moved down, which scrolls the content toward its top and
                // so needs room upward. For example, at the very top a downward drag gives consume
                // false, and the parent may take the gesture.
                float dy = ev.getY() - lastY; lastY = ev.getY();
                boolean canUp = canScrollVertically(-1);
                boolean canDn = canScrollVertically(1);
                boolean consume = (dy > 0 && canUp) || (dy < 0 && canDn);
                if (getParent()!=null) getParent().requestDisallowInterceptTouchEvent(consume);
            } else if (a == android.view.MotionEvent.ACTION_UP || a == android.view.MotionEvent.ACTION_CANCEL) {
                // Hands interception back to the parent at the end of each gesture.
                if (getParent()!=null) getParent().requestDisallowInterceptTouchEvent(false);
            }
            return super.onTouchEvent(ev);
        }
    }
}
