/*
 * Builds a vertical panel with a scrolling list of session rows and, below it, a fixed "new
 * conversation" bar. Each session is a String array of id, name, timestamp in milliseconds as
 * text, and an optional "true" pin flag. Rows appear in input order, and a group header is
 * inserted the first time a row of that group appears, so the caller must pass sessions already
 * grouped for the headers to stay contiguous. Taps on a row, its pin button, its delete button
 * (after confirmation) and the bottom bar go to the Callback. refresh rebuilds only the rows and
 * highlights the one whose id equals the current id.
 */
package net.ai.mt.chat.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import net.ai.mt.core.util.TimeUtil;

/**
 * 会话列表面板 — 按「置顶 / 今天 / 昨天 / 更早」分组，含时间戳 + 置顶 + 删除。
 *
 * 行为：
 *   - 接 List&lt;String[]&gt;（{sessionId, name, ts, pinned}），按置顶/今天/昨天/更早分组
 *   - 长按行无菜单；点删除按钮弹确认对话框
 *   - 底部「新建对话」入口（调 {@link Callback#onNewSession()}）
 */
public class SessionListPanel extends LinearLayout {

    /** 调色板 */
    public static class Palette {
        public final int bg, surface, text, sub, primary, border;
        public Palette(int bg, int surface, int text, int sub, int primary, int border) {
            this.bg = bg; this.surface = surface; this.text = text;
            this.sub = sub; this.primary = primary; this.border = border;
        }
    }

    public interface Callback {
        void onSelect(String sessionId);
        void onDelete(String sessionId);
        void onPin(String sessionId);
        void onNewSession();
    }

    private final Activity host;
    private final Palette p;
    private final Callback cb;
    /**
     * Changed only through refresh, and read by buildRow to choose which row is highlighted.
     */
    private String currentId;
    private LinearLayout listBox;

    public SessionListPanel(Activity host, List<String[]> sessions, String currentId, Palette p, Callback cb) {
        super(host);
        this.host = host;
        this.currentId = currentId;
        this.p = p;
        this.cb = cb;

        setOrientation(VERTICAL);
        build(sessions);
    }

    private int dp(float v) { return (int)(host.getResources().getDisplayMetrics().density * v + 0.5f); }

    /** 切换会话后局部刷新列表（不重新构建整个 dialog）。 */
    public void refresh(List<String[]> sessions) {
        // Keeps the current selection and only redraws the rows.
        refresh(sessions, currentId);
    }

    /** 切换会话后局部刷新列表，并替换当前选中 session id。 */
    public void refresh(List<String[]> sessions, String nextCurrent) {
        this.currentId = nextCurrent;
        // The constructor's build normally sets listBox, so this usually just re-renders. build
        // runs here only if listBox was never set.
        if (listBox == null) { build(sessions); return; }
        renderList(sessions);
        requestLayout();
    }

    private void build(List<String[]> sessions) {
        // 滚动 list
        ScrollView sv = new ScrollView(host);
        listBox = new LinearLayout(host);
        listBox.setOrientation(VERTICAL);
        listBox.setPadding(dp(8), dp(4), dp(8), dp(8));
        sv.addView(listBox);
        // Zero height with weight 1 makes the scroll area take the remaining height, which keeps
        // the bottom bar visible under a long list.
        addView(sv, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        renderList(sessions);

        // 底部操作栏 — 新建对话
        buildBottom();
    }

    private void renderList(List<String[]> sessions) {
        if (listBox == null) return;
        // Old rows are cleared before re-adding. A null list leaves the area blank, without the
        // empty-list note.
        listBox.removeAllViews();
        if (sessions == null) return;

        // 按时间分组（置顶/今天/昨天/更早）
        long now = System.currentTimeMillis();
        // Groups by time elapsed since now, not by calendar day: a session 23 hours old counts as
        // today, and one 30 hours old (age 1.25 days) counts as yesterday.
        long dayMs = 86400000L;
        boolean pinnedShown = false, todayShown = false, yesterdayShown = false, olderShown = false;

        for (String[] s : sessions) {
            // A missing or unparsable timestamp leaves ts at 0, so its age is huge and the row
            // falls under the "earlier" group.
            long ts = 0; try { ts = Long.parseLong(s[2]); } catch (Throwable ig) {}
            long age = now - ts;
            // A row is pinned only when its fourth element is exactly "true". Pinning outranks
            // age, so a pinned row is never grouped by time.
            boolean isPinned = (s.length > 3 && "true".equals(s[3]));

            // Each flag lets a header be added once, so if the input is not grouped, a later row
            // of an earlier group sits under whichever header came last.
            if (isPinned) {
                if (!pinnedShown) { listBox.addView(groupTitle("置顶")); pinnedShown = true; }
            } else if (age < dayMs) {
                if (!todayShown) { listBox.addView(groupTitle("今天")); todayShown = true; }
            } else if (age < 2*dayMs) {
                if (!yesterdayShown) { listBox.addView(groupTitle("昨天")); yesterdayShown = true; }
            } else {
                if (!olderShown) { listBox.addView(groupTitle("更早")); olderShown = true; }
            }

            listBox.addView(buildRow(s, ts, isPinned));
        }

        // The empty-list note appears only for a non-null list with no entries.
        if (sessions.isEmpty()) {
            TextView empty = new TextView(host);
            empty.setText("（暂无历史会话）");
            empty.setTextSize(12); empty.setTextColor(p.sub);
            empty.setPadding(dp(20), dp(12), dp(12), dp(12));
            listBox.addView(empty);
        }
    }

    private void buildBottom() {
        LinearLayout bottom = new LinearLayout(host);
        bottom.setOrientation(HORIZONTAL); bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(18), dp(16), dp(18), dp(16));
        // The whole bottom bar is clickable, not just its text.
        bottom.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { cb.onNewSession(); }
        });
        ImageView addIc = new ImageView(host); addIc.setImageDrawable(new AgentVectorDrawable("Add", p.primary));
        addIc.setLayoutParams(new LayoutParams(dp(18), dp(18))); bottom.addView(addIc);
        TextView addTx = new TextView(host); addTx.setText("新建对话"); addTx.setTextSize(14);
        addTx.setTextColor(p.primary); addTx.setTypeface(null, Typeface.BOLD);
        LayoutParams atlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); atlp.leftMargin = dp(10);
        addTx.setLayoutParams(atlp); bottom.addView(addTx);
        addView(bottom);
    }

    private View buildRow(final String[] s, long ts, boolean isPinned) {
        // Compares the row's id against currentId. A null currentId matches no row, but s[0] must
        // not be null.
        final boolean active = s[0].equals(currentId);
        LinearLayout itemRow = new LinearLayout(host); itemRow.setOrientation(HORIZONTAL);
        itemRow.setGravity(Gravity.CENTER_VERTICAL); itemRow.setPadding(dp(12), dp(11), dp(12), dp(11));
        GradientDrawable ibg = new GradientDrawable(); ibg.setCornerRadius(dp(10));
        // The active row is filled with the primary color and its icons and name turn white; other
        // rows have a transparent background.
        ibg.setColor(active ? p.primary : 0x00000000); itemRow.setBackground(ibg);
        // 会话 icon
        ImageView ic = new ImageView(host); ic.setImageDrawable(new AgentVectorDrawable("Chat", active ? 0xFFFFFFFF : p.sub));
        int isz = dp(16); LayoutParams ilp = new LayoutParams(isz, isz); ilp.rightMargin = dp(10);
        ic.setLayoutParams(ilp); itemRow.addView(ic);
        // 名字 + 时间
        LinearLayout nameCol = new LinearLayout(host); nameCol.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the name column whatever space the icon and buttons
        // leave, and long names are cut with an ellipsis.
        nameCol.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView item = new TextView(host); item.setText(s[1]); item.setTextSize(13);
        item.setTextColor(active ? 0xFFFFFFFF : p.text);
        item.setMaxLines(1); item.setEllipsize(TextUtils.TruncateAt.END);
        nameCol.addView(item);
        // 相对时间戳
        String rts = (s.length > 2) ? TimeUtil.fmtRelTime(ts) : "";
        if (rts.length() > 0) {
            TextView tmv = new TextView(host); tmv.setText(rts); tmv.setTextSize(10);
            tmv.setTextColor(active ? 0x99FFFFFF : p.sub); nameCol.addView(tmv);
        }
        itemRow.addView(nameCol);
        // 置顶按钮
        ImageView pinBtn = new ImageView(host); pinBtn.setImageDrawable(new AgentVectorDrawable("Pin", active ? 0xFFFFFFFF : (isPinned ? p.primary : p.sub)));
        // A 32dp button with 8dp padding on each side leaves a 16dp icon inside a larger touch
        // target.
        int psz = dp(32); pinBtn.setLayoutParams(new LayoutParams(psz, psz)); pinBtn.setPadding(dp(8), dp(8), dp(8), dp(8));
        pinBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { cb.onPin(s[0]); }
        });
        itemRow.addView(pinBtn);

        // 删除按钮
        ImageView delBtn = new ImageView(host); delBtn.setImageDrawable(new AgentVectorDrawable("Delete", active ? 0xFFFFFFFF : p.sub));
        int dsz = dp(32); delBtn.setLayoutParams(new LayoutParams(dsz, dsz)); delBtn.setPadding(dp(8), dp(8), dp(8), dp(8));
        delBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // onDelete is called only after the confirm button; cancel does nothing. The pin
                // and delete buttons handle their own taps, so tapping them does not select the
                // row.
                new AlertDialog.Builder(host).setTitle("删除会话").setMessage("确定删除该会话？不可恢复。")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dd, int w) { cb.onDelete(s[0]); }
                        })
                        .setNegativeButton("取消", null).show();
            }
        });
        itemRow.addView(delBtn);
        itemRow.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { cb.onSelect(s[0]); }
        });
        return itemRow;
    }

    /** 分组标题 TextView */
    private TextView groupTitle(String text) {
        // Group headers use the muted color in small bold text, with extra top padding to separate
        // groups.
        TextView title = new TextView(host); title.setText(text);
        title.setTextSize(11); title.setTypeface(null, Typeface.BOLD); title.setTextColor(p.sub);
        title.setPadding(dp(20), dp(14), dp(8), dp(6));
        return title;
    }
}
