/*
 * Replacement span that paints a rounded rectangle as tall as the line and as wide as its text,
 * then draws the text on top.
 */
package app.ui.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundRectBadgeSpan extends ReplacementSpan {

    public int radius = 8;
    public int backgroundColor = 0;
    public int textColor = 0;

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

        // Top and bottom come from the line, so the badge fills the full line height rather than
        // just the glyph height.
        RectF rect = new RectF(x, top, x + paint.measureText(text, start, end), bottom);
        paint.setColor(backgroundColor);
        // radius is used for both corner axes, giving round rather than elliptical corners.
        canvas.drawRoundRect(rect, radius, radius, paint);
        // The paint is left set to textColor afterwards.
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }

    public RoundRectBadgeSpan(int backgroundColor, int textColor, int radius) {
        this.backgroundColor = backgroundColor;
        this.radius = radius;
        this.textColor = textColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // The width is the rounded text width; a value like 33.6 reports 34 and matches the
        // rectangle drawn above.
        return Math.round(paint.measureText(text, start, end));
    }
}
