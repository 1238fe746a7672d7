/*
 * Draws one of a small set of solid-colour icons from paths laid out in a 24×24 unit space, chosen
 * by the name given at construction. draw builds the path fresh on every call, scales that space
 * uniformly to fit the shorter side of the bounds, centres it and fills it with one shared paint,
 * which the alpha and colour filter setters change before invalidating.
 */
package net.ai.mt.chat.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 代码绘制的纯色图标（24×24 视口缩放到边界）：Logo、Add、Chat、Pin、Delete；未知名称画实心圆。
 */
public class AgentVectorDrawable extends Drawable {
    private final String name;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AgentVectorDrawable(String name, int color) {
        // A null name is mapped to the empty string because switching on a null String throws; the
        // empty string then falls to the default circle.
        this.name = name == null ? "" : name;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Intrinsic size is 24dp rounded to the nearest pixel using system density: at density 2.625,
     * 24 × 2.625 = 63, and adding 0.5 before truncating gives 63.
     */
    @Override public int getIntrinsicWidth() { return (int) (24 * Resources.getSystem().getDisplayMetrics().density + 0.5f); }
    @Override public int getIntrinsicHeight() { return getIntrinsicWidth(); }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Empty bounds draw nothing rather than scaling the icon to zero.
        if (b.width() <= 0 || b.height() <= 0) return;
        canvas.save();
        // Example: bounds 48×36 give s = 36/24 = 1.5, so the icon is 36 px square, shifted (48 −
        // 36)/2 = 6 px right and 0 px down.
        float s = Math.min(b.width(), b.height()) / 24f;
        canvas.translate(b.left + (b.width() - 24 * s) / 2f, b.top + (b.height() - 24 * s) / 2f);
        canvas.scale(s, s);
        Path p = new Path();
        switch (name) {
            case "Logo":
                // 圆角方块里的 ">_" 终端标志
                p.addRoundRect(new RectF(2, 2, 22, 22), 5, 5, Path.Direction.CW);
                p.moveTo(6, 7.5f); p.lineTo(11.5f, 12); p.lineTo(6, 16.5f); p.lineTo(6, 14); p.lineTo(8.5f, 12); p.lineTo(6, 10); p.close();
                p.addRect(12, 15, 18, 17, Path.Direction.CCW);
                // Even-odd fill leaves the chevron and underscore, which lie inside the rounded
                // square, unfilled, so they show as cutouts.
                p.setFillType(Path.FillType.EVEN_ODD);
                break;
            case "Add":
                p.addRect(11, 4, 13, 20, Path.Direction.CW);
                p.addRect(4, 11, 20, 13, Path.Direction.CW);
                break;
            case "Chat":
                p.addRoundRect(new RectF(3, 4, 21, 17), 3, 3, Path.Direction.CW);
                p.moveTo(7, 16); p.lineTo(12, 16); p.lineTo(7, 21); p.close();
                break;
            case "Pin":
                p.addCircle(12, 9, 5, Path.Direction.CW);
                p.moveTo(8, 12); p.lineTo(16, 12); p.lineTo(12, 21); p.close();
                break;
            case "Delete":
                p.addRect(5, 5, 19, 7, Path.Direction.CW);
                p.addRect(10, 3, 14, 5, Path.Direction.CW);
                p.addRect(6.5f, 8, 17.5f, 21, Path.Direction.CW);
                break;
            default:
                p.addCircle(12, 12, 8, Path.Direction.CW);
        }
        canvas.drawPath(p, paint);
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
    /**
     * Reports translucent because only the shape is filled and the area around it stays
     * transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
