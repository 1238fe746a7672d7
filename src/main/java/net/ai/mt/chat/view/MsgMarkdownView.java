/*
 * Turns a markdown string into a stack of Android views inside one vertical LinearLayout, built in
 * the constructor and rebuilt by setMarkdown. render walks the text line by line, tracking code
 * fences and a pending paragraph, and hands each block type to an add method that appends child
 * views in document order. Every text view goes through baseTv, which runs inline() to turn
 * emphasis, code spans and links into spans. Paragraphs first pass through splitRich, so tagged
 * images, pixel grids and file cards become their own views. Colors and sizes are read once at
 * construction, and images load on background threads that post results back to their ImageView.
 */
package net.ai.mt.chat.view;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.ai.mt.agent.toolhost.util.WorkspacePaths;
import net.ai.mt.capability.MFileProvider;
import net.ai.mt.core.AgentTheme;
import net.ai.mt.core.util.FmtUtil;
import net.ai.mt.core.util.Http;
import net.ai.mt.store.AgentStore;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders a markdown subset as a vertical LinearLayout of blocks
 * (headings / paragraphs / quotes / lists / tables / horizontal-scroll code blocks,
 * inline images, pixel art and file cards). Every block measures to its natural height.
 *
 * Supported markdown:
 *   headings (# .. ######), **bold**, __bold__, *italic*, _italic_, ~~strike~~, `inline code`,
 *   ```code blocks```, - / * / + lists, numbered lists, lines starting with ">" as quotes,
 *   tables, horizontal rules, links [text](url) and bare http(s) URLs.
 */
public class MsgMarkdownView extends LinearLayout {

    // ---- palette (theme-aware) ----
    private final int CLR_TEXT;      // body text
    private final int CLR_CODE_BG;   // code block bg
    private final int CLR_CODE_TX;   // code text
    private final int CLR_QUOTE;     // quote / muted text
    private final int CLR_INLINE_CODE;
    private final int CLR_LINK;
    private final int CLR_BORDER;
    private final int CLR_TABLE_HEAD;

    private final float BODY_SIZE;   // body text size in sp (13 when compact, else 14)
    private final int   LINE_EXTRA;  // extra line spacing px

    /**
     * Every palette field is final and must be set before render runs, because the views render
     * builds read those fields; that is why render is the last step. The theme lookup and the
     * compact flag each have their own catch-all, so a missing or unreadable config falls back to
     * the MIDNIGHT scheme and the 14 sp body size instead of failing the view.
     */
    public MsgMarkdownView(Context c, String md) {
        super(c);
        AgentTheme.ThemeData td;
        try {
            String themeKey = AgentTheme.keyOf(AgentStore.loadCfg(c).theme);
            td = AgentTheme.schemeOf(themeKey);
        } catch (Throwable e) { td = AgentTheme.MIDNIGHT; }
        CLR_TEXT   = td.onSurface;
        CLR_CODE_BG = td.ext.codeBg;
        CLR_CODE_TX = td.onSurface;
        CLR_QUOTE  = td.onSurfaceVariant;
        CLR_INLINE_CODE = td.ext.info;
        CLR_LINK   = td.ext.info;
        CLR_BORDER = td.outlineVariant;
        CLR_TABLE_HEAD = td.surfaceContainerHigh;
        // card background (from theme, for file block card)
        CLR_CARD = td.surfaceContainerHigh;
        CLR_ACT  = td.ext.info;
        // fixed code highlight colors
        CLR_STR = 0xFF98C379;  // strings
        CLR_KW  = 0xFFC678DD;  // keywords
        CLR_CMT = 0xFF7F848E;  // comments
        CLR_NUM = 0xFFD19A66;  // numbers
        boolean compact = false;
        try { compact = AgentStore.loadCfg(c).compact; } catch (Throwable e) {}
        // Compact mode lowers paragraph text by 1 sp and extra line spacing from 5 dp to 3 dp.
        // Headings, bullets, ordered items, quotes and tables keep their own fixed sizes either
        // way.
        BODY_SIZE = compact ? 13f : 14f;
        LINE_EXTRA = dp(compact ? 3 : 5);
        setOrientation(VERTICAL);
        render(md);
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating. At
     * density 2.75, dp(6) = (int)(16.5 + 0.5) = 17.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * One shared set for every language the highlighter sees. Matching is case-sensitive, so
     * "None" and "none" differ. A word in the set is colored even in a language that has no such
     * keyword.
     */
    private static final HashSet<String> KW = new HashSet<>(Arrays.asList(
        "if","else","for","while","do","switch","case","break","continue","return","new","class","interface","extends","implements","public","private","protected","static","final","void","int","long","float","double","boolean","char","String","try","catch","finally","throw","throws","import","package","this","super","null","true","false","var","let","const","function","def","fun","val","lambda","None","True","False","and","or","not","in","is","elif","from","as"
    ));
    private static boolean isKeyword(String w) { return KW.contains(w); }

    // highlight colors
    private final int CLR_STR;   // strings
    private final int CLR_KW;    // keywords
    private final int CLR_CMT;   // comments (gray)
    private final int CLR_NUM;   // numbers

    // card background color (theme-adapted, for file block)
    private final int CLR_CARD;
    private final int CLR_ACT; // action text color on file card

    /** Replace content. */
    public void setMarkdown(String md) {
        removeAllViews();
        render(md);
        requestLayout();
    }

    // Splits on '\n', keeping empty trailing lines.
    private static String[] splitLines(String s) {
        // String.split would drop trailing empty strings, but this loop keeps them. So "a\n" gives
        // ["a", ""] and "" gives [""], and a blank last line still reaches render, where it
        // becomes a spacer.
        ArrayList<String> out = new ArrayList<>();
        int start = 0, n = s.length();
        for (int i = 0; i < n; i++) {
            if (s.charAt(i) == '\n') {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last newline is added even when it is empty, so the array always
        // holds one more entry than there are newlines.
        out.add(s.substring(start));
        return out.toArray(new String[0]);
    }

    // ---- core render: split fences, then render line-based blocks outside fences ----
    private void render(String md) {
        // A null document adds no views. An empty string is one blank line, so it adds a single
        // spacer.
        if (md == null) return;
        String[] lines = splitLines(md);
        boolean inCode = false;
        String codeLang = "";
        StringBuilder codeBuf = new StringBuilder();
        StringBuilder para = new StringBuilder(); // pending paragraph text
        for (int i = 0; i < lines.length; i++) {
            String ln = lines[i];
            String t = ln.trim();
            // The fence test uses the trimmed line, so indented fences count. It comes before
            // every other check, so nothing inside a fence is parsed as markdown. Text after the
            // backticks of an opening fence becomes the language label, so "```python" gives
            // "python". Text after a closing fence is ignored.
            if (t.startsWith("```")) {
                flushPara(para);
                if (inCode) { // closing fence → emit code block
                    addCodeBlock(codeLang, codeBuf.toString());
                    codeBuf.setLength(0);
                    inCode = false; codeLang = "";
                } else { // open fence
                    inCode = true;
                    codeLang = t.length() > 3 ? t.substring(3).trim() : "";
                }
                continue;
            }
            if (inCode) {
                // Code lines are kept untrimmed so their indentation survives, and each one is
                // ended with a newline. The block text therefore always ends in a newline.
                codeBuf.append(ln).append("\n");
                continue;
            }
            // outside fence
            if (t.length() == 0) {
                flushPara(para);
                addSpacer();
                continue;
            }
            // The rule check runs before the list check, so "- - -" or "* * *" is drawn as a
            // divider rather than as a one-item bullet list.
            if (isDivider(t)) {
                flushPara(para);
                addDivider();
                continue;
            }
            // markdown table: a row followed by a |---| separator line
            if (t.contains("|") && i + 1 < lines.length && isTableSep(lines[i + 1].trim())) {
                flushPara(para);
                List<String> tbl = new ArrayList<>();
                tbl.add(t);
                int j = i + 2;
                while (j < lines.length && lines[j].trim().contains("|") && lines[j].trim().length() > 0) {
                    tbl.add(lines[j].trim()); j++;
                }
                addTable(tbl);
                i = j - 1;
                continue;
            }
            // block-level markers (only if line starts with the marker)
            if (t.startsWith("###### ")) { flushPara(para); addHeading(t.substring(7), 14); continue; }
            if (t.startsWith("##### "))  { flushPara(para); addHeading(t.substring(6), 14); continue; }
            if (t.startsWith("#### "))   { flushPara(para); addHeading(t.substring(5), 15); continue; }
            if (t.startsWith("### "))    { flushPara(para); addHeading(t.substring(4), 16); continue; }
            if (t.startsWith("## "))     { flushPara(para); addHeading(t.substring(3), 18); continue; }
            if (t.startsWith("# "))      { flushPara(para); addHeading(t.substring(2), 21); continue; }
            // Consumes every following line whose trimmed form starts with '>', stripping "> " or
            // a bare '>'; ">> x" therefore becomes "> x". The i-- undoes the final increment,
            // which pointed past the quote, so the outer loop resumes on the first line that is
            // not part of it.
            if (t.startsWith(">")) {
                flushPara(para);
                List<String> qlines = new ArrayList<>();
                while (i < lines.length && lines[i].trim().startsWith(">")) {
                    String ql = lines[i].trim();
                    if (ql.startsWith("> ")) ql = ql.substring(2);
                    else ql = ql.substring(1);
                    qlines.add(ql); i++;
                }
                i--;
                addQuoteBlock(qlines);
                continue;
            }
            // Items are collected until a line lacks all three markers, and each item loses its
            // marker and the space after it. Lines are trimmed first, so indented sub-items end up
            // in the same flat list. The i-- works as in the quote branch.
            if (t.startsWith("- ") || t.startsWith("* ") || t.startsWith("+ ")) {
                flushPara(para);
                List<String> items = new ArrayList<>();
                while (i < lines.length) {
                    String ul = lines[i].trim();
                    if (ul.startsWith("- ") || ul.startsWith("* ") || ul.startsWith("+ ")) {
                        items.add(ul.substring(2)); i++;
                    } else break;
                }
                i--;
                addBullets(items);
                continue;
            }
            // Ordered items keep their full text, number included, because addOrdered splits it
            // itself. The written numbers are shown as given, so a list that starts at "3." shows
            // 3.
            if (isOrdered(t)) {
                flushPara(para);
                List<String> items = new ArrayList<>();
                while (i < lines.length && isOrdered(lines[i].trim())) {
                    String ol = lines[i].trim();
                    items.add(ol); i++;
                }
                i--;
                addOrderedList(items);
                continue;
            }
            // ordinary text → accumulate into paragraph
            para.append(t).append("\n");
        }
        // A fence still open at the end of the text emits what it gathered; an open fence with no
        // lines after it adds nothing. The final flush emits any paragraph text that follows the
        // last block.
        if (inCode && codeBuf.length() > 0) addCodeBlock(codeLang, codeBuf.toString());
        flushPara(para);
    }

    /**
     * The buffer is cleared before the view is added, and a paragraph that trims to nothing is
     * dropped. Callers can therefore flush whenever a block starts without checking first.
     */
    private void flushPara(StringBuilder para) {
        if (para.length() == 0) return;
        String p = para.toString().trim();
        para.setLength(0);
        if (p.length() > 0) addPara(p);
    }

    private void addSpacer() {
        View v = new View(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(6));
        addView(v, lp);
    }

    /** True if line is a markdown horizontal rule: --- / *** / ___ (>=3 of one char). */
    private boolean isDivider(String t) {
        // Spaces between the marks are allowed, but any other character rejects the line. "- - -"
        // passes with three dashes, "--" fails the length test, "-- x" fails on 'x', and "-*-"
        // fails because only the first character's kind is counted.
        if (t.length() < 3) return false;
        char c0 = t.charAt(0);
        if (c0 != '-' && c0 != '*' && c0 != '_') return false;
        int cnt = 0;
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (ch == c0) cnt++;
            else if (ch == ' ') continue;
            else return false;
        }
        return cnt >= 3;
    }

    private void addDivider() {
        View v = new View(getContext());
        v.setBackgroundColor(CLR_BORDER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        lp.topMargin = dp(6); lp.bottomMargin = dp(6);
        addView(v, lp);
    }

    // ---- markdown tables ----
    /** A markdown table separator row: |---|:---:|... only dashes, colons, pipes, spaces. */
    private boolean isTableSep(String t) {
        // The line needs a run of at least two dashes somewhere and nothing but '-', '|', ':' and
        // spaces. "|:--|--:|" passes, "|-|-|" fails because it has no run, and "|--a|" fails on
        // 'a'. Any character that is not a dash resets run to zero.
        if (t == null) return false;
        String s = t.trim();
        if (s.length() < 2) return false;
        // must contain at least one run of two dashes
        boolean hasDashRun = false;
        for (int i = 0, run = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '-') { run++; if (run >= 2) hasDashRun = true; }
            else { run = 0;
                if (ch != '|' && ch != ':' && ch != ' ') return false;
            }
        }
        return hasDashRun;
    }

    /**
     * Strips one leading and one trailing pipe, then splits and trims each cell, so "| a | b |"
     * gives ["a", "b"]. String.split drops trailing empty strings, so "| a ||" gives only ["a"].
     * addTable fills such missing cells with "".
     */
    private String[] splitRow(String t) {
        String s = t.trim();
        if (s.startsWith("|")) s = s.substring(1);
        if (s.endsWith("|")) s = s.substring(0, s.length() - 1);
        String[] cells = s.split("\\|");
        for (int i = 0; i < cells.length; i++) cells[i] = cells[i].trim();
        return cells;
    }

    /** First row = header; skip separator rows. Renders as a HorizontalScrollView table. */
    private void addTable(List<String> rows) {
        if (rows.isEmpty()) return;
        // column count from the header row
        String[] head = splitRow(rows.get(0));
        // The header row fixes the column count. Extra cells in later rows are not drawn, and
        // short rows are padded with empty cells.
        int cols = head.length;
        if (cols == 0) return;
        // collect display widths (CJK=2) per column across all data rows
        int[] colMax = new int[cols];
        for (int r = 0; r < rows.size(); r++) {
            if (isTableSep(rows.get(r))) continue;
            String[] cells = splitRow(rows.get(r));
            for (int ci = 0; ci < cols; ci++) {
                String cell = ci < cells.length ? cells[ci] : "";
                int w = dispWidth(cell);
                if (w > colMax[ci]) colMax[ci] = w;
            }
        }
        // px per character ~ dp(6.8)
        int charPx = dp(6.8f);
        LinearLayout table = new LinearLayout(getContext());
        table.setOrientation(VERTICAL);
        GradientDrawable tg = new GradientDrawable();
        tg.setColor(CLR_CODE_BG);
        tg.setCornerRadius(dp(8));
        tg.setStroke(dp(1), CLR_BORDER);
        table.setBackground(tg);
        for (int r = 0; r < rows.size(); r++) {
            if (isTableSep(rows.get(r))) continue;
            String[] cells = splitRow(rows.get(r));
            LinearLayout tr = new LinearLayout(getContext());
            tr.setOrientation(HORIZONTAL);
            // Index 0 is the header row, so only it gets the header background and bold cells.
            if (r == 0) tr.setBackgroundColor(CLR_TABLE_HEAD);
            for (int ci = 0; ci < cols; ci++) {
                String cell = ci < cells.length ? cells[ci] : "";
                TextView cellTv = baseTv(cell, 12, CLR_TEXT);
                if (r == 0) cellTv.setTypeface(null, Typeface.BOLD);
                cellTv.setPadding(dp(8), dp(6), dp(8), dp(6));
                // Worked at density 2: charPx = dp(6.8) = 14, so a cell five columns wide gets
                // max(80, 5 * 14 + 32) = 102 px. The extra 32 px covers the 8 dp padding on each
                // side, and 40 dp is the minimum width.
                int cw = Math.max(dp(40), colMax[ci] * charPx + dp(16));
                cellTv.setLayoutParams(new LayoutParams(cw, LayoutParams.WRAP_CONTENT));
                tr.addView(cellTv);
                // A 1 dp vertical rule is placed between cells, but not after the last cell.
                if (ci < cols - 1) {
                    View v = new View(getContext());
                    v.setBackgroundColor(CLR_BORDER);
                    tr.addView(v, new LayoutParams(dp(1), LayoutParams.MATCH_PARENT));
                }
            }
            table.addView(tr, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // A 1 dp horizontal rule follows each row except the one at the last index of rows.
            if (r < rows.size() - 1) {
                View h = new View(getContext());
                h.setBackgroundColor(CLR_BORDER);
                table.addView(h, new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
            }
        }
        // The table keeps its natural width inside a horizontal scroller, so a wide table scrolls
        // sideways instead of squeezing its cells. The scroller itself fills the parent's width.
        HorizontalScrollView hsv = new HorizontalScrollView(getContext());
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.addView(table, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4); lp.bottomMargin = dp(4);
        addView(hsv, lp);
    }

    // ---- block renderers ----
    /** Display width in device columns: CJK/fullwidth count as 2, Latin/symbols as 1.
     *  Used for markdown-table column alignment. */
    private int dispWidth(String s) {
        // Counts UTF-16 chars one at a time, so each half of a surrogate pair adds 1. Worked:
        // "ab中" is 1 + 1 + 2 = 4, because '中' falls in the range that starts at 0x2E80.
        if (s == null) return 0;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // CJK / fullwidth ranges
            boolean fw = (c >= 0x1100 && (c <= 0x115F || (c >= 0x2E80 && c <= 0xA4CF) ||
                            (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0xF900 && c <= 0xFAFF) ||
                            (c >= 0xFE30 && c <= 0xFE4F) || (c >= 0xFF00 && c <= 0xFF60) ||
                            (c >= 0xFFE0 && c <= 0xFFE6)));
            w += fw ? 2 : 1;
        }
        return w;
    }

    /**
     * Every text block goes through inline(), so emphasis, code spans and links are parsed in all
     * of them. LinkMovementMethod is what lets taps on a LinkSpan reach its onClick.
     * setLineSpacing adds LINE_EXTRA pixels to each line and leaves the multiplier at 1.
     */
    private TextView baseTv(String text, float size, int color) {
        TextView tv = new TextView(getContext());
        tv.setText(inline(text));
        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setLineSpacing(LINE_EXTRA, 1.0f);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return tv;
    }

    /**
     * Heading text still passes through inline(), so links and code spans work inside headings,
     * and the whole TextView is set bold.
     */
    private void addHeading(String text, int size) {
        TextView tv = baseTv(text, size, CLR_TEXT);
        tv.setTypeface(null, Typeface.BOLD);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8); lp.bottomMargin = dp(2);
        addView(tv, lp);
        // h1 gets a divider under it
        if (size == 21) addDivider();
    }

    /** Paragraph — may contain [IMAGE]url[/IMAGE], [IMG]path[/IMG], [PIXEL_ART]json[/PIXEL_ART], or [FILE]json[/FILE] blocks. */
    private void addPara(String text) {
        // splitRich returns null when the text has no tags, and that common case becomes a single
        // TextView. Otherwise each segment becomes its own view, in order. Text segments that are
        // only whitespace, such as the gap between two tags, are skipped.
        List<Object[]> segs = splitRich(text); // null if plain
        if (segs == null) { addView(baseTv(text, BODY_SIZE, CLR_TEXT)); return; }
        for (Object[] seg : segs) {
            String type = (String) seg[0];
            if ("text".equals(type)) {
                String tx = (String) seg[1];
                if (tx.trim().length() > 0) addView(baseTv(tx, BODY_SIZE, CLR_TEXT));
            } else if ("image".equals(type)) {
                addImage((String) seg[1]);
            } else if ("img".equals(type)) {
                // [IMG]/abs/path[/IMG] — local file
                addImage("file://" + ((String) seg[1]).trim());
            } else if ("pixel".equals(type)) {
                addPixelArt((String) seg[1]);
            } else if ("file".equals(type)) {
                addFile((String) seg[1]);
            }
        }
    }

    private void addQuote(String text) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        View bar = new View(getContext());
        bar.setBackgroundColor(CLR_QUOTE);
        row.addView(bar, new LayoutParams(dp(3), LayoutParams.MATCH_PARENT));
        TextView tv = baseTv(text, 13, CLR_QUOTE);
        tv.setPadding(dp(10), 0, 0, 0);
        row.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(2); lp.bottomMargin = dp(2);
        addView(row, lp);
    }

    /** Multi-line quote with left bar; line breaks preserved + nested bullets. */
    private void addQuoteBlock(List<String> lines) {
        // A 3 dp bar sits beside a column with weight 1. The bar's MATCH_PARENT height follows the
        // row, so it runs the full height of the quote.
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        View bar = new View(getContext());
        bar.setBackgroundColor(CLR_QUOTE);
        row.addView(bar, new LayoutParams(dp(3), LayoutParams.MATCH_PARENT));
        LinearLayout col = new LinearLayout(getContext());
        col.setOrientation(VERTICAL);
        col.setPadding(dp(10), 0, 0, 0);
        row.addView(col, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        for (String raw : lines) {
            String q = raw == null ? "" : raw.trim();
            // A blank quote line, such as a bare '>', becomes a 4 dp gap.
            if (q.length() == 0) {
                // paragraph break inside quote → small spacer
                View sp = new View(getContext());
                col.addView(sp, new LayoutParams(LayoutParams.MATCH_PARENT, dp(4)));
                continue;
            }
            // The same markers as the top-level lists are recognized here, drawn at 13 sp in the
            // muted quote color. Each item is its own row, so wrapped text stays indented past its
            // marker.
            if (q.startsWith("- ") || q.startsWith("* ") || q.startsWith("+ ")) {
                LinearLayout lr = new LinearLayout(getContext());
                lr.setOrientation(HORIZONTAL);
                TextView dot = new TextView(getContext());
                dot.setText("•  "); dot.setTextSize(13); dot.setTextColor(CLR_QUOTE);
                lr.addView(dot);
                TextView tv = baseTv(q.substring(2), 13, CLR_QUOTE);
                lr.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                col.addView(lr);
            } else if (isOrdered(q)) {
                // isOrdered has already confirmed that digits come before ". ", so dot is at least
                // 1 and rest is not empty.
                int dot = q.indexOf(". ");
                String num = q.substring(0, dot + 1);
                String rest = q.substring(dot + 2);
                LinearLayout lr = new LinearLayout(getContext());
                lr.setOrientation(HORIZONTAL);
                TextView n = new TextView(getContext());
                n.setText(num + "  "); n.setTextSize(13); n.setTextColor(CLR_QUOTE);
                lr.addView(n);
                TextView tv = baseTv(rest, 13, CLR_QUOTE);
                lr.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                col.addView(lr);
            } else {
                col.addView(baseTv(q, 13, CLR_QUOTE));
            }
        }
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(2); lp.bottomMargin = dp(2);
        addView(row, lp);
    }

    /**
     * The dot and the text sit in a horizontal row. The text has zero width and weight 1, so it
     * takes the remaining space and wraps under itself rather than under the dot. The size is a
     * fixed 14 sp, unlike paragraph text.
     */
    private void addBullet(String text) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        TextView dot = new TextView(getContext());
        dot.setText("•  ");
        dot.setTextSize(14);
        dot.setTextColor(CLR_TEXT);
        row.addView(dot);
        TextView tv = baseTv(text, 14, CLR_TEXT);
        row.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row);
    }

    /**
     * Accepts one to three digits, then ". ", then at least one more character. "12. item" passes;
     * "1." and "1. " fail; "1234. x" fails on length and "a. x" on the digit test.
     * Character.isDigit also accepts non-ASCII digits.
     */
    private boolean isOrdered(String t) {
        int dot = t.indexOf(". ");
        if (dot <= 0) return false;
        for (int i = 0; i < dot; i++) if (!Character.isDigit(t.charAt(i))) return false;
        return dot <= 3 && (dot + 2) < t.length();
    }

    /**
     * Splits at the first ". ", so "2. Use x. Then y" gives the number "2." and the text "Use x.
     * Then y". Only the text part goes through inline parsing.
     */
    private void addOrdered(String t) {
        int dot = t.indexOf(". ");
        String num = t.substring(0, dot + 1);
        String rest = t.substring(dot + 2);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        TextView n = new TextView(getContext());
        n.setText(num + "  "); n.setTextSize(14); n.setTextColor(CLR_TEXT);
        row.addView(n);
        TextView tv = baseTv(rest, 14, CLR_TEXT);
        row.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row);
    }

    /** Contiguous bullet lines → one row per item. */
    private void addBullets(List<String> items) {
        for (String it : items) addBullet(it);
    }

    /** Contiguous ordered lines → one row per item. */
    private void addOrderedList(List<String> items) {
        for (String it : items) addOrdered(it);
    }

    // ---- code block with header + horizontal scroll ----
    private void addCodeBlock(String lang, String code) {
        // Builds a rounded card with a header row, holding the language label and a copy button,
        // above a horizontal scroller with the highlighted code. Code lines never wrap, so long
        // lines scroll sideways.
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setOrientation(VERTICAL);
        GradientDrawable g = new GradientDrawable();
        g.setColor(CLR_CODE_BG);
        g.setCornerRadius(dp(8));
        wrap.setBackground(g);
        // header bar: lang label + copy button
        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(10), dp(4), dp(6), dp(4));
        TextView langTv = new TextView(getContext());
        // A fence with no language shows the label "code".
        langTv.setText(lang != null && !lang.isEmpty() ? lang : "code");
        langTv.setTextSize(10);
        langTv.setTextColor(CLR_QUOTE);
        bar.addView(langTv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView copy = new TextView(getContext());
        copy.setText("复制");
        copy.setTextSize(11);
        copy.setTextColor(CLR_LINK);
        copy.setPadding(dp(8), dp(2), dp(8), dp(2));
        // The listener copies the raw code string, not the colored text, so the clipboard receives
        // plain text; any failure is swallowed.
        copy.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    ClipboardManager cm = (ClipboardManager)
                        getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("code", code));
                    Toast.makeText(getContext(), "已复制代码", Toast.LENGTH_SHORT).show();
                } catch (Throwable e) {}
            }
        });
        bar.addView(copy);
        wrap.addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // scrollable code text
        HorizontalScrollView hsv = new HorizontalScrollView(getContext());
        TextView tv = new TextView(getContext());
        tv.setText(highlight(code, lang));
        tv.setTextSize(12);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setTextColor(CLR_CODE_TX);
        tv.setPadding(dp(10), dp(6), dp(10), dp(10));
        hsv.addView(tv);
        wrap.addView(hsv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4); lp.bottomMargin = dp(4);
        addView(wrap, lp);
    }

    /** Lightweight lang-agnostic syntax highlighting (common keywords, strings, comments, numbers). */
    private CharSequence highlight(String code, String lang) {
        // Scans once from left to right, trying at each position a comment, then a string, then a
        // number, then a keyword. A match colors its range and jumps past it, so a '#' or "//"
        // inside a string is never taken as a comment. Spans are set on a copy, so the characters
        // of the code are unchanged.
        SpannableStringBuilder sb = new SpannableStringBuilder(code);
        int n = code.length();
        int i = 0;
        while (i < n) {
            char c = code.charAt(i);
            // comments: // ... to eol, or # ... to eol
            if ((c == '/' && i + 1 < n && code.charAt(i + 1) == '/') || c == '#') {
                int end = code.indexOf('\n', i);
                if (end < 0) end = n;
                sb.setSpan(new ForegroundColorSpan(CLR_CMT), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end;
                continue;
            }
            // strings: "..." or '...'
            if (c == '"' || c == '\'') {
                // Scans to the matching quote, skipping the character after each backslash, and
                // stops at a newline; in "a\"b" the escaped quote does not end the string. An
                // unclosed string is colored to the end of its line. Math.min covers a backslash
                // in the last position, which pushes j past n.
                int j = i + 1;
                while (j < n && code.charAt(j) != c && code.charAt(j) != '\n') {
                    if (code.charAt(j) == '\\') j++;
                    j++;
                }
                if (j < n && code.charAt(j) == c) j++;
                sb.setSpan(new ForegroundColorSpan(CLR_STR), i, Math.min(j, n), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = j;
                continue;
            }
            // numbers: digit not preceded by a letter or digit
            if (Character.isDigit(c) && (i == 0 || !Character.isLetterOrDigit(code.charAt(i - 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(code.charAt(j)) || code.charAt(j) == '.')) j++;
                sb.setSpan(new ForegroundColorSpan(CLR_NUM), i, j, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = j; continue;
            }
            // keywords: word boundary, in set
            if (Character.isLetter(c) && (i == 0 || !Character.isLetterOrDigit(code.charAt(i - 1)) &&
                    code.charAt(i - 1) != '_')) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(code.charAt(j)) || code.charAt(j) == '_')) j++;
                String w = code.substring(i, j);
                if (isKeyword(w)) {
                    sb.setSpan(new ForegroundColorSpan(CLR_KW), i, j, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i = j; continue;
            }
            // Any other character is left uncolored.
            i++;
        }
        return sb;
    }

    // ---- inline parser: returns Spanned for one block of text ----
    // Italic must not fire on list markers / math / snake_case:
    //  - opening must not be followed by whitespace, AND
    //  - the preceding char must not be a word char (so `2 * 3` and `a_b_c` stay plain).
    private static boolean isItalicBoundary(String s, int open, int close) {
        // Worked: in "2 * 3 * 4" the character after the opening '*' is a space, so the pair is
        // rejected. In "a_b_c" the character before the first '_' is 'a'. "_word_" alone passes,
        // because neighbors outside the string count as spaces.
        if (open + 1 >= close) return false;                       // empty *
        if (Character.isWhitespace(s.charAt(open + 1))) return false; // `* song *`
        if (Character.isWhitespace(s.charAt(close - 1))) return false;
        char before = open > 0 ? s.charAt(open - 1) : ' ';
        if (Character.isLetterOrDigit(before)) return false;         // part of snake_case / 3*4
        char after = close + 1 < s.length() ? s.charAt(close + 1) : ' ';
        if (Character.isLetterOrDigit(after)) return false;
        return true;
    }
    /**
     * Draws link text in the palette's link color with an underline, overriding the TextView's own
     * link color. A tap tries an ACTION_VIEW intent, and NEW_TASK lets it start from a context
     * that is not an Activity. If no app takes the intent or the launch throws, the URL is copied
     * to the clipboard and a toast is shown instead.
     */
    private class LinkSpan extends ClickableSpan {
        private final String url;
        LinkSpan(String url) { this.url = url; }
        @Override public void updateDrawState(TextPaint ds) {
            ds.setColor(CLR_LINK); ds.setUnderlineText(true);
        }
        @Override public void onClick(View widget) {
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(it);
            } catch (Throwable e) {
                // fallback: copy link to clipboard
                try {
                    ClipboardManager cm = (ClipboardManager)
                        getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("url", url));
                    Toast.makeText(getContext(), "已复制链接", Toast.LENGTH_SHORT).show();
                } catch (Throwable e2) {}
            }
        }
    }

    /** Trailing punctuation that usually isn't part of a URL. */
    private static boolean isTrailPunct(char c) {
        // Covers ASCII and fullwidth sentence punctuation and closing brackets and quotes. Only
        // trailing ones are cut, so a ')' inside a URL survives as long as more characters follow
        // it.
        return c == '.' || c == ',' || c == ';' || c == ':' || c == '!' || c == '?'
            || c == ')' || c == ']' || c == '}' || c == '。' || c == '，' || c == '、'
            || c == '；' || c == '：' || c == '！' || c == '？' || c == '”' || c == '’'
            || c == '》' || c == '」';
    }

    /**
     * Walks the string once, appending either a styled piece or the plain character. A branch that
     * finds its closer jumps past it; one that does not falls through to the next check, and
     * finally the single character is appended. Styled pieces are appended raw, so markers do not
     * nest: "**a *b* c**" is all bold, with the inner asterisks shown as typed.
     */
    private CharSequence inline(String s) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // `inline code`
            if (c == '`') {
                // Checked first, so markup inside backticks stays literal. A lone '`' with no
                // partner gives end -1 and is kept as an ordinary character.
                int end = s.indexOf('`', i + 1);
                if (end > i) {
                    int st = sb.length();
                    sb.append(s, i + 1, end);
                    sb.setSpan(new TypefaceSpan("monospace"), st, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(CLR_INLINE_CODE), st, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = end + 1; continue;
                }
            }
            // [text](url)
            if (c == '[') {
                // The label is appended raw, so markup inside a link label is not styled. Without
                // a ')' after "](", or with a ']' before it, the '[' is literal.
                int close = s.indexOf("](", i + 1);
                if (close > i && s.indexOf(']', i + 1) == close) {
                    int paren = s.indexOf(')', close + 2);
                    if (paren > close) {
                        String url = s.substring(close + 2, paren).trim();
                        String label = s.substring(i + 1, close);
                        int st = sb.length();
                        sb.append(label);
                        sb.setSpan(new LinkSpan(url), st, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        i = paren + 1; continue;
                    }
                }
            }
            // **bold**  (before single-* italic so ** isn't swallowed)
            if (c == '*' && i + 1 < s.length() && s.charAt(i + 1) == '*') {
                int end = s.indexOf("**", i + 2);
                if (end > i) {
                    int st = sb.length();
                    sb.append(s, i + 2, end);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), st, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = end + 2; continue;
                }
            }
            // __bold__
            if (c == '_' && i + 1 < s.length() && s.charAt(i + 1) == '_') {
                // Follows the same rules as **, so "__init__" becomes a bold "init".
                int end = s.indexOf("__", i + 2);
                if (end > i) {
                    int st = sb.length();
                    sb.append(s, i + 2, end);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), st, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = end + 2; continue;
                }
            }
            // ~~strikethrough~~
            if (c == '~' && i + 1 < s.length() && s.charAt(i + 1) == '~') {
                // A closing marker anywhere later in the block ends the span, even across a line
                // break, because a paragraph arrives here as one string.
                int end = s.indexOf("~~", i + 2);
                if (end > i) {
                    int st = sb.length();
                    sb.append(s, i + 2, end);
                    sb.setSpan(new StrikethroughSpan(), st, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = end + 2; continue;
                }
            }
            // *italic* (single) / _italic_ — with boundary guard against math & snake_case
            if (c == '*') {
                int end = s.indexOf('*', i + 1);
                if (end > i && isItalicBoundary(s, i, end)) {
                    int st = sb.length();
                    sb.append(s, i + 1, end);
                    sb.setSpan(new StyleSpan(Typeface.ITALIC), st, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = end + 1; continue;
                }
            }
            if (c == '_') {
                int end = s.indexOf('_', i + 1);
                if (end > i && isItalicBoundary(s, i, end)) {
                    int st = sb.length();
                    sb.append(s, i + 1, end);
                    sb.setSpan(new StyleSpan(Typeface.ITALIC), st, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = end + 1; continue;
                }
            }
            // bare http(s) URL → clickable link
            if (c == 'h' && (s.startsWith("http://", i) || s.startsWith("https://", i))) {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j))) j++;
                // trim trailing punctuation that's almost never part of a URL
                int e = j;
                while (e > i && isTrailPunct(s.charAt(e - 1))) e--;
                String url = s.substring(i, e);
                int st = sb.length();
                sb.append(url);
                sb.setSpan(new LinkSpan(url), st, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = e; continue;
            }
            sb.append(c);
            i++;
        }
        return sb;
    }

    /**
     * Split text into segments on [IMAGE], [IMG], [PIXEL_ART] and [FILE] blocks.
     * Returns list of [type,payload] pairs, or null if no such tags found.
     */
    private List<Object[]> splitRich(String src) {
        // Each pass looks for all four opening tags from idx and handles whichever comes first,
        // storing the text before it as a text segment. Worked: "See [IMAGE]u[/IMAGE] ok" gives
        // text "See ", image "u" and text " ok". An opening tag without its closing tag ends the
        // scan, and everything from that tag on is kept as literal text.
        if (src == null) return null;
        List<Object[]> out = new ArrayList<>();
        int idx = 0;
        boolean found = false;
        while (idx < src.length()) {
            int iImg = src.indexOf("[IMAGE]", idx);
            int iPix = src.indexOf("[PIXEL_ART]", idx);
            int iFil = src.indexOf("[FILE]", idx);
            int iImgPath = src.indexOf("[IMG]", idx);
            // find earliest tag
            int best = minPos(iImg, iPix, iFil, iImgPath);
            if (best < 0) {
                out.add(new Object[]{"text", src.substring(idx)});
                break;
            }
            if (best > idx) out.add(new Object[]{"text", src.substring(idx, best)});
            // found is set as soon as any opening tag is seen, even an unclosed one, so a lone
            // "[IMAGE]" still sends the caller down the segment path.
            found = true;
            if (best == iImg) {
                int end = src.indexOf("[/IMAGE]", best);
                if (end < 0) { out.add(new Object[]{"text", src.substring(best)}); break; }
                // The added offsets are the tag lengths: 7 for "[IMAGE]" and 8 for "[/IMAGE]". The
                // other branches use the lengths of their own tags in the same way.
                out.add(new Object[]{"image", src.substring(best + 7, end)});
                idx = end + 8;
            } else if (best == iPix) {
                int end = src.indexOf("[/PIXEL_ART]", best);
                if (end < 0) { out.add(new Object[]{"text", src.substring(best)}); break; }
                out.add(new Object[]{"pixel", src.substring(best + 11, end)});
                idx = end + 12;
            } else if (best == iFil) {
                int end = src.indexOf("[/FILE]", best);
                if (end < 0) { out.add(new Object[]{"text", src.substring(best)}); break; }
                // The [FILE] payload starts at the first '{' after the tag, so any text between
                // "[FILE]" and the JSON is dropped. A block with no '{' before its closing tag
                // adds no segment at all.
                int open = src.indexOf("{", best);
                if (open >= 0 && open < end) {
                    out.add(new Object[]{"file", src.substring(open, end)});
                }
                idx = end + 7;
            } else {
                int end = src.indexOf("[/IMG]", best);
                if (end < 0) { out.add(new Object[]{"text", src.substring(best)}); break; }
                out.add(new Object[]{"img", src.substring(best + 5, end)});
                idx = end + 6;
            }
        }
        // Returning null rather than one text segment lets addPara keep its single-TextView path.
        return found ? out : null;
    }
    /**
     * Returns the smallest non-negative argument, or -1 when every argument is -1, the value
     * indexOf gives for an absent tag. None of the four tags is a prefix of another, so no two can
     * start at the same index, and the caller's equality tests pick exactly one.
     */
    private int minPos(int a, int b, int c, int d) {
        int m = -1;
        if (a >= 0) m = a;
        if (b >= 0 && (m < 0 || b < m)) m = b;
        if (c >= 0 && (m < 0 || c < m)) m = c;
        if (d >= 0 && (m < 0 || d < m)) m = d;
        return m;
    }

    /** Render a pixel-art grid (JSON: {cols,rows,pixels[]}). pixels are color strings; invalid or empty ones are black. */
    private void addPixelArt(String json) {
        try {
            JSONObject px = new JSONObject(json.trim());
            int cols = px.optInt("cols", 0);
            int rows = px.optInt("rows", 0);
            JSONArray pixels = px.optJSONArray("pixels");
            if (cols <= 0 || rows <= 0 || pixels == null) return;
            // Needs positive cols and rows and at least cols * rows color entries. The product is
            // computed as a long so that huge sizes cannot overflow into a small number. Entries
            // beyond cols * rows are ignored, and any JSON error drops the block without adding a
            // view.
            if ((long) cols * rows > pixels.length()) return;
            PixelArtView cv = new PixelArtView(getContext(), cols, rows, pixels);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(4); lp.bottomMargin = dp(4);
            addView(cv, lp);
        } catch (Throwable e) { /* malformed json → skip */ }
    }

    /**
     * Draws the grid as filled squares whose side length depends only on the column count.
     */
    static class PixelArtView extends View {
        private final int cols, rows, cell;
        private final int[] colors;
        PixelArtView(Context c, int cols, int rows, JSONArray pixels) {
            super(c);
            this.cols = cols; this.rows = rows;
            // cell is 320 / cols clamped to 4..16. So 32 columns give 10 px, 10 columns give 16
            // (from 32), and 100 columns give 4 (from 3). The view is then cols * cell by rows *
            // cell pixels.
            cell = Math.max(4, Math.min(16, 320 / cols));
            colors = new int[cols * rows];
            // Colors are resolved once here rather than in onDraw. Each entry goes through
            // Color.parseColor, and an empty or unparsable entry becomes opaque black.
            for (int i = 0; i < colors.length; i++) {
                String s = pixels.optString(i, "");
                int col = 0xFF000000;
                try { if (s.length() > 0) col = Color.parseColor(s); } catch (Throwable e) {}
                colors[i] = col;
            }
        }
        /**
         * The size ignores the parent's measure specs, so the grid is always drawn at its fixed
         * cell size and never scaled to fit.
         */
        @Override protected void onMeasure(int w, int h) {
            setMeasuredDimension(cols * cell, rows * cell);
        }
        @Override protected void onDraw(Canvas cv) {
            Paint p = new Paint();
            // Pixels are stored row by row: index i is in column i % cols and row i / cols, so
            // with 32 columns index 35 is column 3, row 1.
            for (int i = 0; i < colors.length; i++) { p.setColor(colors[i]);
                cv.drawRect((i % cols) * cell, (i / cols) * cell, (i % cols) * cell + cell, (i / cols) * cell + cell, p);
            }
        }
    }

    /** Render a file attachment card (JSON: {name,size,path}). Tap opens the file. */
    private void addFile(String json) {
        // Needs a non-empty "path". The displayed name falls back to the path, and the size is
        // appended only when it is positive, formatted by FmtUtil.fmtSize. The whole card is the
        // tap target and passes path and name to openFile. Malformed JSON adds nothing.
        try {
            JSONObject f = new JSONObject(json.trim());
            String path = f.optString("path", "");
            if (path.length() == 0) return;
            String name = f.optString("name", path);
            long size = f.optLong("size", 0);
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(10), dp(10), dp(10));
            GradientDrawable g = new GradientDrawable(); g.setColor(CLR_CARD); g.setCornerRadius(dp(8));
            row.setBackground(g);
            LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); rlp.topMargin = dp(4); rlp.bottomMargin = dp(4);
            TextView ico = new TextView(getContext()); ico.setText("📄 "); ico.setTextSize(14);
            row.addView(ico);
            TextView nm = new TextView(getContext());
            nm.setText(name + (size > 0 ? " · " + FmtUtil.fmtSize(size) : ""));
            nm.setTextSize(13); nm.setTextColor(CLR_TEXT);
            nm.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            row.addView(nm);
            TextView act = new TextView(getContext()); act.setText("打开 / 下载"); act.setTextSize(12); act.setTextColor(CLR_ACT);
            row.addView(act);
            row.setOnClickListener(new OnClickListener() { @Override
                public void onClick(View v) { openFile(path, name); } });
            addView(row, rlp);
        } catch (Throwable e) { /* malformed → skip */ }
    }
    private void openFile(String path, String name) {
        try {
            // The path is resolved as the tools resolve it (/workspace/… and relative paths lie in
            // the workspace) and handed on through the app's provider.
            File f = new WorkspacePaths(getContext()).resolve(path);
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri = MFileProvider.shareUri(f);
            // A null URI is turned into an exception so that it takes the same toast path as any
            // other failure.
            if (uri == null) throw new java.io.FileNotFoundException(path);
            i.setDataAndType(uri, "*/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // startActivity throws when no app handles the intent; the catch turns that into a
            // toast that names the file.
            getContext().startActivity(i);
        } catch (Throwable e) {
            Toast.makeText(getContext(), "无法打开: " + name, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Load + render an inline image. Async-loads the bitmap in a background
     * thread and sets it on an ImageView.
     * Tapping the image opens a full-screen preview dialog.
     */
    private void addImage(final String url) {
        if (url == null) return;
        final boolean remote = url.startsWith("http://") || url.startsWith("https://");
        final String localPath;
        if (remote) {
            localPath = null;
        } else {
            String p = url;
            if (p.startsWith("file://")) p = p.substring(7);
            else if (p.startsWith("file:")) p = p.substring(5);
            if (p.length() == 0) return;
            localPath = p;
        }
        // The ImageView is added right away, before loading starts, so the image keeps its place
        // among the blocks even though it arrives later. adjustViewBounds lets its height follow
        // the bitmap's aspect ratio at full width.
        final ImageView iv = new ImageView(getContext());
        iv.setAdjustViewBounds(true);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4); lp.bottomMargin = dp(4);
        addView(iv, lp);
        // background load
        new Thread(new Runnable() {
            @Override public void run() {
                Bitmap bitmap = null;
                if (remote) {
                    Response resp = null;
                    try {
                        Request req = new Request.Builder().url(url).build();
                        resp = Http.image().newCall(req).execute();
                        bitmap = BitmapFactory.decodeStream(resp.body().byteStream());
                    } catch (Throwable e) {
                    } finally { if (resp != null) { try { resp.close(); } catch (Throwable e3) {} } }
                } else {
                    try { bitmap = BitmapFactory.decodeFile(localPath); } catch (Throwable e) {}
                }
                if (bitmap != null) {
                    final Bitmap bmp = bitmap;
                    // View methods must run on the UI thread, so the bitmap and its tap listener
                    // are set through iv.post. The listener is added only once a bitmap exists, so
                    // tapping an empty view opens nothing.
                    iv.post(new Runnable() {
                        @Override public void run() {
                            iv.setImageBitmap(bmp);
                            // tap → show full-size preview
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    showImagePreview(bmp);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows the bitmap fitted to the screen in a full-screen dialog on a dark backdrop. The
     * ImageView has no click handling, so taps reach the frame's listener and dismiss the dialog.
     * Errors while building or showing the dialog are swallowed.
     */
    private void showImagePreview(Bitmap bmp) {
        try {
            final Dialog d = new Dialog(getContext(),
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            FrameLayout box = new FrameLayout(getContext());
            box.setBackgroundColor(0xF0000000);
            ImageView big = new ImageView(getContext());
            big.setAdjustViewBounds(true);
            big.setScaleType(ImageView.ScaleType.FIT_CENTER);
            big.setImageBitmap(bmp);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            box.addView(big, flp);
            box.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { d.dismiss(); }
            });
            d.setContentView(box);
            d.show();
        } catch (Throwable e) {}
    }
}
