/*
 * Turns the attachment markup stored on a message into a vertical, right-aligned column of chips.
 * create scans the text with one regex, reads a name, path and optional size from each FILE or IMG
 * tag, and adds an image thumbnail when the name's extension counts as an image, otherwise a text
 * chip. An image that cannot be decoded falls back to a text chip, and a column with no chips is
 * hidden.
 */
package net.ai.mt.chat.view.bubble.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ai.mt.agent.toolhost.util.WorkspacePaths;
import net.ai.mt.capability.AttachImporter;
import net.ai.mt.chat.view.bubble.BubbleStyle;
import net.ai.mt.core.util.FmtUtil;
import net.ai.mt.model.AgentMsg;

import org.json.JSONObject;

/**
 * 附件卡: 把 msg.attachments 里的 [FILE]{name,size,path}[/FILE] / [IMG]path[/IMG] 画成
 * 图片缩略图或「📄 文件名 · 大小」小卡. 没有附件时返回 GONE 的空 View.
 */
public class AttachCard {
    /**
     * DOTALL lets a payload span lines, and the lazy groups stop at the first closing tag, so
     * adjacent tags match separately; group 1 holds FILE JSON and group 2 an IMG path.
     */
    private static final Pattern TAG = Pattern.compile("\\[FILE\\](.*?)\\[/FILE\\]|\\[IMG\\](.*?)\\[/IMG\\]", Pattern.DOTALL);
    private final Context ctx;
    private final AgentMsg msg;
    private final BubbleStyle s;

    public AttachCard(Context c, AgentMsg m, BubbleStyle st) {
        ctx = c; msg = m; s = st;
    }

    /** 构造并返回附件卡 View. */
    public View create() {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.END);
        String att = msg.attachments == null ? "" : msg.attachments;
        Matcher m = TAG.matcher(att);
        while (m.find()) {
            String name, path; long size = 0;
            if (m.group(1) != null) {
                try {
                    // A FILE payload that is not valid JSON skips only that tag; the name defaults
                    // to the path when absent.
                    JSONObject o = new JSONObject(m.group(1).trim());
                    path = o.optString("path", ""); name = o.optString("name", path); size = o.optLong("size", 0);
                } catch (Throwable e) { continue; }
            } else {
                path = m.group(2).trim(); name = new File(path).getName();
            }
            // Tags with an empty path, such as [IMG][/IMG] or JSON without "path", add no chip.
            if (path.length() == 0) continue;
            col.addView(AttachImporter.isImage(null, AttachImporter.extOf(name)) ? imageChip(path, name) : fileChip(name, size));
        }
        // An empty column is still returned, but GONE so it takes no space.
        if (col.getChildCount() == 0) col.setVisibility(View.GONE);
        return col;
    }

    private View fileChip(String name, long size) {
        TextView tv = new TextView(ctx);
        // Size is shown only when positive, so the image fallback, which passes 0, shows just the
        // name.
        tv.setText("📄 " + name + (size > 0 ? " · " + FmtUtil.fmtSize(size) : ""));
        tv.setTextSize(12); tv.setTextColor(s.textDark); tv.setSingleLine(true);
        // Middle ellipsis keeps both the start of a long name and its extension visible within the
        // 260dp cap.
        tv.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        tv.setPadding(s.dp(10), s.dp(7), s.dp(10), s.dp(7));
        tv.setBackground(s.cornerBg(s.cardBg, 10, 1, s.outline));
        tv.setMaxWidth(s.dp(260));
        tv.setLayoutParams(chipLp());
        return tv;
    }

    private View imageChip(String path, String name) {
        Bitmap bmp = null;
        try {
            File f = new WorkspacePaths(ctx).resolve(path);
            // inSampleSize 4 decodes a quarter of the width and height, e.g. 4000×3000 becomes
            // 1000×750, keeping thumbnail memory small.
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 4;
            bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        } catch (Throwable e) { bmp = null; }
        // 读不到图就退回成文件小卡
        if (bmp == null) return fileChip(name, 0);
        ImageView iv = new ImageView(ctx);
        iv.setImageBitmap(bmp);
        iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setMaxHeight(s.dp(160)); iv.setMaxWidth(s.dp(200));
        iv.setBackground(s.cornerBg(s.cardBg, 10, 0, 0));
        iv.setLayoutParams(chipLp());
        return iv;
    }

    private LinearLayout.LayoutParams chipLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = s.dp(4); lp.gravity = Gravity.END;
        return lp;
    }
}
