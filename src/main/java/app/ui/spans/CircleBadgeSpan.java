/*
 * Replacement span that paints a filled circle behind its text and then draws the text over it in
 * another colour. The reported width is only the text's width, so the circle may spill past it.
 */
package app.ui.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class CircleBadgeSpan extends ReplacementSpan {

    public int radius = 8;
    public int backgroundColor = 0;
    public int textColor = 0;

    public CircleBadgeSpan(int backgroundColor, int textColor, int radius) {
        this.backgroundColor = backgroundColor;
        this.radius = radius;
        this.textColor = textColor;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

        // The shared paint is recoloured twice and keeps textColor after drawing.
        paint.setColor(backgroundColor);
        // The circle is centred on the start of the text at the baseline, so it spreads left,
        // above and below the glyphs.
        canvas.drawCircle(x, y, radius, paint);

        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // Example: text measuring 20.4 px reports 20. fm is left untouched, so the line height
        // does not change.
        return Math.round(paint.measureText(text, start, end));
    }
}
