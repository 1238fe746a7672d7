/*
 * Builds a small rounded info row, an icon followed by the message text, for notice-style
 * messages. create() must run first: it builds the views and stores the body TextView, which
 * setBody and bodyView then use to change or expose the text.
 */
package net.ai.mt.chat.view.bubble.card;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ai.mt.chat.view.bubble.BubbleStyle;
import net.ai.mt.model.AgentMsg;

/**
 * 对话提示卡: ℹ 前缀 + 小字正文.
 * body 持引用, 可经 setBody 更新文字.
 */
public class TipCard {
    private final Context ctx;
    private final AgentMsg msg;
    private final BubbleStyle s;
    private TextView body;

    public TipCard(Context c, AgentMsg m, BubbleStyle st) {
        ctx = c; msg = m; s = st;
    }

    /** 构造并返回提示卡 View. */
    public View create() {
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        wrap.setPadding(s.dp(12), s.dp(8), s.dp(12), s.dp(8));
        wrap.setBackground(s.cornerBg(s.cardBg, 10, 0, 0));
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wlp.topMargin = s.dp(4); wlp.bottomMargin = s.dp(4);
        wrap.setLayoutParams(wlp);
        TextView icon = new TextView(ctx); icon.setText("ℹ"); icon.setTextSize(14); icon.setTextColor(s.primary);
        icon.setPadding(0, 0, s.dp(8), 0); wrap.addView(icon);
        // A null message text shows as empty.
        body = new TextView(ctx); body.setText(msg.text == null ? "" : msg.text);
        body.setTextSize(12); body.setTextColor(s.sub); body.setLineSpacing(s.dp(3), 1f);
        wrap.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return wrap;
    }

    /** 更新 body 文字. 内容不变返 false. */
    public boolean setBody(String text) {
        // Returns false and leaves the text unchanged before create() has run or when text is
        // null.
        if (body == null || text == null) return false;
        // contentEquals compares characters against whatever CharSequence the view holds, so an
        // unchanged update skips setText and reports false.
        if (text.contentEquals(body.getText())) return false;
        body.setText(text);
        return true;
    }

    /** 返回正文 TextView. */
    public TextView bodyView() { return body; }
}
