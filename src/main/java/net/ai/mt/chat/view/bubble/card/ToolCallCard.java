/*
 * Builds an Android card view for an AgentMsg's list of host tool calls. The header row holds a
 * colour dot, a title, a success/failure tally and an arrow. A collapsed list column shows one
 * status row per call plus pictures for any [IMG] paths found in results, and an expanded detail
 * column shows each call's arguments and result as markdown code blocks. Tapping the header or the
 * list swaps the columns and stores the choice in msg.toolOpen, so a rebuilt card opens the same
 * way. While calls are running, a main-looper handler rewrites their elapsed seconds every second;
 * static helpers format status text, reshape argument JSON and build copy text.
 */
package net.ai.mt.chat.view.bubble.card;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ai.mt.chat.view.MsgMarkdownView;
import net.ai.mt.chat.view.bubble.BubbleStyle;
import net.ai.mt.model.AgentMsg;

import org.json.JSONObject;

/**
 * 宿主工具调用卡片。折叠为状态行（圆点 + 工具名 · 描述 + 状态耗时 + 展开箭头），
 * 展开后显示每次执行的详情: 参数(嵌套JSON) + 结果。执行中的耗时每 1s 由 handler 刷新。
 * 同时包含 statusText / nestedArgsJson / copyText。
 */
public class ToolCallCard {
    private final Context ctx; private final AgentMsg msg; private final BubbleStyle style;
    /**
     * The lazy group takes the text between an [IMG] and the next [/IMG], and create() uses only
     * the first match per result; "x[IMG] /a.png [/IMG]" yields "/a.png" after trim.
     */
    private static final Pattern IMG = Pattern.compile("\\[IMG\\](.+?)\\[/IMG\\]");

    public ToolCallCard(Context ctx, AgentMsg msg, BubbleStyle style) {
        this.ctx = ctx; this.msg = msg; this.style = style;
    }

    /**
     * Builds a new view tree on every call from msg.cardItems, msg.toolOpen, msg.text and
     * msg.cardBody as they are now; apart from the ticker's time updates, later changes to the
     * message show only after another create().
     */
    public View create() {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(style.cornerBg(style.cardBg, 14, 0, 0));
        card.setPadding(style.dp(12), style.dp(12), style.dp(12), style.dp(12));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); clp.bottomMargin = style.dp(8);
        card.setLayoutParams(clp);

        List<AgentMsg.ToolCall> items = msg.cardItems;
        boolean has = items != null && !items.isEmpty();
        LinearLayout head = new LinearLayout(ctx); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL); card.addView(head);
        // done counts every call whose state is not "running" (null or unknown states count as
        // finished), while ok counts only "success"; with running, success and error this gives
        // done=2 and ok=1.
        int done = 0, ok = 0;
        if (has) for (AgentMsg.ToolCall it : items) { if (!"running".equals(it.state)) done++; if ("success".equals(it.state)) ok++; }
        View dot = new View(ctx); GradientDrawable dg = new GradientDrawable(); dg.setShape(GradientDrawable.OVAL);
        // The dot uses primary when there are no items, warning while any call is unfinished, and
        // success once all have finished, even if some failed.
        dg.setColor(!has ? style.primary : (done < items.size() ? style.td.ext.warning : style.td.ext.success)); dot.setBackground(dg);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(style.dp(9), style.dp(9)); dlp.rightMargin = style.dp(8); head.addView(dot, dlp);
        TextView title = new TextView(ctx); title.setTextSize(13); title.setTypeface(null, Typeface.BOLD); title.setTextColor(style.textDark);
        title.setText(has ? "已执行宿主工具（" + items.size() + " 次）" : "宿主工具 " + msg.text);
        head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The tally appears only when every call has finished; 3 finished with 2 ok gives "2 成功 ·
        // 1 失败", and all ok drops the failure part.
        if (has && done == items.size()) {
            TextView stat = new TextView(ctx); stat.setTextSize(10); stat.setTextColor(style.sub);
            stat.setText(ok + " 成功" + (ok < items.size() ? " · " + (items.size() - ok) + " 失败" : ""));
            head.addView(stat);
        }
        TextView arrow = new TextView(ctx); arrow.setTextSize(11); arrow.setTextColor(style.sub);
        arrow.setPadding(style.dp(8), 0, 0, 0); arrow.setText(msg.toolOpen ? "▲" : "▼"); head.addView(arrow);

        LinearLayout listCol = new LinearLayout(ctx); listCol.setOrientation(LinearLayout.VERTICAL); card.addView(listCol);
        LinearLayout detailCol = new LinearLayout(ctx); detailCol.setOrientation(LinearLayout.VERTICAL);
        detailCol.setVisibility(msg.toolOpen ? View.VISIBLE : View.GONE); card.addView(detailCol);
        // Exactly one of listCol and detailCol is visible, chosen by msg.toolOpen; the toggle
        // flips both together.
        listCol.setVisibility(msg.toolOpen ? View.GONE : View.VISIBLE);

        // Parallel lists: index i in runViews is the status view of the call at index i in
        // runCalls, and the ticker relies on this pairing.
        List<TextView> runViews = new ArrayList<TextView>(); List<AgentMsg.ToolCall> runCalls = new ArrayList<AgentMsg.ToolCall>();
        if (has) {
            for (AgentMsg.ToolCall it : items) {
                LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); rlp.topMargin = style.dp(6); row.setLayoutParams(rlp);
                View idot = new View(ctx); GradientDrawable ig = new GradientDrawable(); ig.setShape(GradientDrawable.OVAL);
                // Only "success" and "error" get their own colours; running or any other state
                // shows the warning colour.
                ig.setColor("success".equals(it.state) ? style.td.ext.success : ("error".equals(it.state) ? style.error : style.td.ext.warning));
                idot.setBackground(ig);
                LinearLayout.LayoutParams idlp = new LinearLayout.LayoutParams(style.dp(8), style.dp(8)); idlp.rightMargin = style.dp(8); row.addView(idot, idlp);
                TextView nm = new TextView(ctx); nm.setText(it.desc != null && it.desc.length() > 0 ? it.name + " · " + it.desc : it.name);
                nm.setTextSize(12); nm.setTypeface(Typeface.MONOSPACE); nm.setTextColor(style.textDark);
                row.addView(nm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                TextView st = new TextView(ctx); st.setTextSize(11); st.setTextColor(style.sub); st.setText(statusText(it));
                row.addView(st);
                // Only running calls are tracked, so rows of calls finished at build time keep
                // their fixed text.
                if ("running".equals(it.state)) { runViews.add(st); runCalls.add(it); }
                listCol.addView(row);
            }
            // A second pass, so every picture follows all status rows rather than sitting beside
            // its own row.
            for (AgentMsg.ToolCall it : items) {
                if (it.result == null) continue;
                Matcher im = IMG.matcher(it.result);
                if (!im.find()) continue;
                String imgPath = im.group(1).trim();
                android.graphics.Bitmap bmp = null;
                // decodeFile returns null for a missing or undecodable file, and anything thrown
                // is caught; both cases skip this call.
                try { bmp = android.graphics.BitmapFactory.decodeFile(imgPath); } catch (Throwable t) { bmp = null; }
                if (bmp == null) continue;
                ImageView iv = new ImageView(ctx); iv.setImageBitmap(bmp);
                iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // With adjustViewBounds, this keeps the aspect ratio and caps tall pictures at
                // 320dp.
                iv.setMaxHeight(style.dp(320));
                LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ilp.topMargin = style.dp(8); listCol.addView(iv, ilp);
                TextView inm = new TextView(ctx); inm.setTextSize(10); inm.setTextColor(style.sub);
                inm.setMaxLines(1); inm.setEllipsize(android.text.TextUtils.TruncateAt.END);
                inm.setText(it.desc != null && it.desc.length() > 0 ? it.name + " · " + it.desc : it.name);
                inm.setPadding(style.dp(2), style.dp(4), 0, 0);
                listCol.addView(inm);
            }
            // 展开态: 全部执行记录堆在一个卡片里，每条前加一条分割线
            for (AgentMsg.ToolCall it : items) {
                // A divider goes before every entry, the first included, so the detail column
                // opens with a rule under the header.
                View divider = new View(ctx); divider.setBackgroundColor(style.outline);
                LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, style.dp(1));
                vlp.topMargin = style.dp(10); vlp.bottomMargin = style.dp(10); divider.setLayoutParams(vlp);
                detailCol.addView(divider);

                LinearLayout h = new LinearLayout(ctx); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL); detailCol.addView(h);
                TextView tn = new TextView(ctx); tn.setText(it.desc != null && it.desc.length() > 0 ? it.name + " · " + it.desc : it.name);
                tn.setTextSize(12); tn.setTypeface(Typeface.MONOSPACE); tn.setTextColor(style.textDark);
                h.addView(tn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                TextView ds = new TextView(ctx); ds.setTextSize(10); ds.setTextColor(style.sub); ds.setText(detailStatusText(it)); h.addView(ds);
                TextView pl = new TextView(ctx); pl.setTextSize(10); pl.setTextColor(style.sub); pl.setText("参数");
                pl.setPadding(0, style.dp(8), 0, style.dp(3)); detailCol.addView(pl);
                String args = nestedArgsJson(it.name, it.argsJson);
                detailCol.addView(new MsgMarkdownView(ctx, "```json\n" + args + "\n```"));
                // Running calls get no result block, and the ticker does not touch this column, so
                // a result appears only after the card is rebuilt.
                if (!"running".equals(it.state)) {
                    TextView rl = new TextView(ctx); rl.setTextSize(10); rl.setTextColor(style.sub); rl.setText("结果");
                    rl.setPadding(0, style.dp(8), 0, style.dp(3)); detailCol.addView(rl);
                    // terminal_exec output is fenced as bash, everything else as text; a null or
                    // empty result shows the placeholder instead.
                    boolean isTerm = "terminal_exec".equals(it.name);
                    String res = (it.result != null && !it.result.isEmpty()) ? it.result : "（无输出）";
                    detailCol.addView(new MsgMarkdownView(ctx, "```" + (isTerm ? "bash" : "text") + "\n" + res + "\n```"));
                }
            }
        } else {
            // Without items the raw msg.cardBody goes in the list column and detailCol stays
            // empty, so expanding shows only the header.
            TextView body = new TextView(ctx); body.setTextSize(11);
            body.setTypeface(Typeface.MONOSPACE); body.setTextColor(style.cardBody);
            body.setText(msg.cardBody); body.setPadding(0, style.dp(6), 0, 0); listCol.addView(body);
        }

        // Flips the stored msg.toolOpen and updates the existing views in place without rebuilding
        // the card.
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override public void onClick(View v) {
                msg.toolOpen = !msg.toolOpen;
                detailCol.setVisibility(msg.toolOpen ? View.VISIBLE : View.GONE);
                listCol.setVisibility(msg.toolOpen ? View.GONE : View.VISIBLE);
                arrow.setText(msg.toolOpen ? "▲" : "▼");
            }
        };
        // Attached to every descendant as well, so taps on the inner text views and pictures also
        // toggle; detailCol gets no listener, so collapsing is done from the header.
        attachClickRecursive(head, toggle);
        attachClickRecursive(listCol, toggle);

        // The ticker starts only if some call was running when the card was built.
        if (!runCalls.isEmpty()) startTicker(card, runViews, runCalls);
        return card;
    }

    /** 单条调用的状态文字: 执行中 = 运行秒数，完成/失败 = 耗时。卡片级静态辅助 */
    public static String statusText(AgentMsg.ToolCall it) {
        // Elapsed time is whole seconds, truncated, counted from startMs; a start 2500 ms ago
        // reads "执行中 · 2s", and startMs <= 0 reads 0s.
        if ("running".equals(it.state)) {
            long sec = it.startMs > 0 ? (System.currentTimeMillis() - it.startMs) / 1000 : 0L;
            return "执行中 · " + sec + "s";
        }
        // Any state other than "success" reads as failure; a negative costMs leaves out the
        // duration, and costMs 1234 gives "完成 · 1.2s".
        String s = "success".equals(it.state) ? "完成" : "失败";
        return it.costMs >= 0L ? s + " · " + fmtSec(it.costMs) : s;
    }

    /** 单次执行记录在展开详情里的状态文案。 */
    public static String detailStatusText(AgentMsg.ToolCall it) {
        // No elapsed time here, since detail rows are not refreshed by the ticker.
        if ("running".equals(it.state)) return "执行中";
        String s = "success".equals(it.state) ? "已完成" : "失败";
        return it.costMs >= 0L ? s + " · " + fmtSec(it.costMs) : s;
    }

    /** 整理调用 JSON 为嵌套格式。从传入的扁平 JSON 中提取 tool 字段，其余字段（除 name/args/desc）作为 args。卡片级静态辅助 */
    public static String nestedArgsJson(String name, String argsJson) {
        try {
            // A null or blank input becomes an empty object, giving {"tool": name, "args": {}}.
            JSONObject flat = argsJson != null && !argsJson.trim().isEmpty() ? new JSONObject(argsJson) : new JSONObject();
            String tool = flat.optString("tool", "");
            // A "tool" key in the JSON takes priority over the name parameter.
            if (tool.isEmpty()) tool = name == null ? "" : name;
            JSONObject argsObj = new JSONObject();
            Iterator<String> keys = flat.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // The tool, name, args and desc keys are dropped, so a nested "args" value is
                // discarded rather than merged; {"tool":"t","path":"/x","desc":"d"} becomes
                // {"tool":"t","args":{"path":"/x"}}.
                if (!"tool".equals(k) && !"name".equals(k) && !"args".equals(k) && !"desc".equals(k)) {
                    argsObj.put(k, flat.opt(k));
                }
            }
            JSONObject out = new JSONObject();
            out.put("tool", tool);
            out.put("args", argsObj);
            return out.toString(2);
        } catch (Throwable e) {
            return argsJson != null ? argsJson : "";
        }
    }

    /** 宿主工具卡片的复制文本: 工具名（描述）+ 参数 + 输出。卡片级静态辅助 */
    public static String copyText(AgentMsg m) {
        StringBuilder sb = new StringBuilder();
        if (m.cardItems != null) {
            for (AgentMsg.ToolCall it : m.cardItems) {
                // Calls are separated by a blank line; the first call gets no leading separator.
                if (sb.length() > 0) sb.append("\n\n");
                sb.append(it.name == null ? "" : it.name);
                if (it.desc != null && it.desc.length() > 0) sb.append(" ［").append(it.desc).append("］");
                sb.append("\n").append(nestedArgsJson(it.name, it.argsJson));
                if (it.result != null && it.result.length() > 0) sb.append("\n").append(it.result);
            }
        }
        // With no cardItems the result is ""; trim also strips whitespace from the start of the
        // first name and the end of the last result.
        return sb.toString().trim();
    }

    private static String fmtSec(long ms) {
        // Negative values clamp to 0; Locale.US keeps "." as the decimal separator whatever the
        // device locale, so 1234 gives "1.2s".
        if (ms < 0) ms = 0;
        return String.format(Locale.US, "%.1fs", ms / 1000d);
    }

    /**
     * Per-instance state: a card instance has at most one pending tick runnable.
     */
    private Handler tickHandler; private Runnable tickRunnable;
    private void startTicker(final View card, final List<TextView> views, final List<AgentMsg.ToolCall> calls) {
        if (tickHandler == null) tickHandler = new Handler(Looper.getMainLooper());
        // A repeated start on the same instance cancels the earlier pending runnable before making
        // a new one.
        if (tickRunnable != null) { try { tickHandler.removeCallbacks(tickRunnable); } catch (Throwable ignore) {} }
        tickRunnable = new Runnable() { @Override public void run() {
            boolean anyRun = false;
            for (int i = 0; i < calls.size(); i++) {
                AgentMsg.ToolCall it = calls.get(i);
                // Reads each call's live state, so the pass after a call finishes rewrites its row
                // with the final status and duration.
                if (i < views.size() && views.get(i) != null) views.get(i).setText(statusText(it));
                if ("running".equals(it.state)) anyRun = true;
            }
            // Reschedules only while some call is running and the card is attached; otherwise this
            // run is the last.
            if (anyRun && card.isAttachedToWindow()) tickHandler.postDelayed(this, 1000L);
        }};
        // The first tick comes after one second; until then rows show the text set at build time.
        tickHandler.postDelayed(tickRunnable, 1000L);
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            // Detaching removes any pending tick; reattaching does nothing, so the ticker does not
            // resume until create() runs again.
            @Override public void onViewDetachedFromWindow(View v) { if (tickHandler != null && tickRunnable != null) { try { tickHandler.removeCallbacks(tickRunnable); } catch (Throwable ig) {} } }
        });
    }

    /**
     * Sets the listener on this view and then recurses into every child of each nested ViewGroup.
     */
    private static void attachClickRecursive(View v, View.OnClickListener l) {
        v.setOnClickListener(l);
        if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) attachClickRecursive(g.getChildAt(i), l); }
    }
}
