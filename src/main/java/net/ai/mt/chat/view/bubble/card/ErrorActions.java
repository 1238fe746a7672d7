/*
 * Builds a right-aligned row of two tappable text buttons, one to retry and one to auto-retry, for
 * an error message. create() builds the row on demand, and each tap hands the message given to the
 * constructor to the matching Callbacks method, so the callback owner decides what retrying does.
 */
package net.ai.mt.chat.view.bubble.card;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ai.mt.chat.view.bubble.BubbleStyle;
import net.ai.mt.model.AgentMsg;

/**
 * 错误行动卡: "重试" + "自动重试" 两个按钮, 点击时把当前 msg 交给 Callbacks.
 */
public class ErrorActions {
    private final Context ctx; private final BubbleStyle s; private final Callbacks cb;
    private final AgentMsg msg;

    /** 重试 / 自动重试回调. */
    public interface Callbacks {
        void onRetry(AgentMsg msg);
        void onAutoRetry(AgentMsg msg);
    }

    /**
     * callbacks may be null; the buttons are still drawn, but taps then do nothing.
     */
    public ErrorActions(Context c, AgentMsg m, BubbleStyle st,
                        Callbacks callbacks) {
        ctx = c; msg = m; s = st; cb = callbacks;
    }

    /** 构造并返回错误行动卡 View. */
    public View create() {
        // Each call builds fresh views, so the row can be recreated whenever the bubble is
        // rebuilt; both listeners capture this same message.
        final AgentMsg target = msg;
        LinearLayout btnRow = new LinearLayout(ctx);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        TextView retryBtn = new TextView(ctx);
        retryBtn.setText("重试"); retryBtn.setTextSize(13);
        retryBtn.setTextColor(s.primary); retryBtn.setTypeface(Typeface.DEFAULT_BOLD);
        retryBtn.setGravity(Gravity.CENTER); retryBtn.setPadding(s.dp(20), s.dp(7), s.dp(20), s.dp(7));
        retryBtn.setBackground(s.cornerBg(s.cardBg, 8, 1, s.primary));
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (cb != null) cb.onRetry(target);
            } });
        btnRow.addView(retryBtn);
        TextView autoBtn = new TextView(ctx);
        autoBtn.setText("自动重试"); autoBtn.setTextSize(13);
        autoBtn.setTextColor(s.sub); autoBtn.setTypeface(Typeface.DEFAULT_BOLD);
        autoBtn.setGravity(Gravity.CENTER); autoBtn.setPadding(s.dp(16), s.dp(7), s.dp(16), s.dp(7));
        autoBtn.setBackground(s.cornerBg(s.cardBg, 8, 1, s.sub));
        // Only the second button gets explicit params, so its 8dp left margin is the only gap
        // between the buttons; the retry button gets the row's default wrap-content params.
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ap.leftMargin = s.dp(8);
        autoBtn.setLayoutParams(ap);
        autoBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (cb != null) cb.onAutoRetry(target);
            } });
        btnRow.addView(autoBtn);
        return btnRow;
    }
}
