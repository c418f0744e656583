/*
 * Draws a two-piece filled shape that morphs with progress. At 0 the pieces are two upright bars
 * with a gap between them; at 1 they close into one triangle turned 90 degrees. onBoundsChange
 * derives every size from the bounds, and draw rebuilds both paths from progress on each frame. An
 * animator drives progress through PROGRESS, and reversed picks which way the shape turns.
 */
package app.ui.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

public class ProgressDrawable extends Drawable {

    /**
     * set invalidates the drawable, so an ObjectAnimator on this property redraws on every frame.
     */
    public static final Property<ProgressDrawable, Float> PROGRESS =
            new Property<ProgressDrawable, Float>(Float.class, "progress") {

                @Override public Float get(ProgressDrawable drawable) {
                    return drawable.progress;
                }

                @Override public void set(ProgressDrawable drawable, Float value) {
                    drawable.progress = value;
                    drawable.invalidateSelf();
                }
            };

    public static float lerp(float start, float end, float amount) {
        return start + (end - start) * amount;
    }

    public final Path topPath = new Path();
    public final Path bottomPath = new Path();
    public final Paint paint = new Paint();

    public final RectF bounds = new RectF();
    public float progress = 1;
    public float width;
    public float height;
    public float arrowWidth;
    public float arrowHeight;
    public float spacing;


    public boolean reversed = true;

    public ProgressDrawable(int color) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        topPath.rewind();
        bottomPath.rewind();
        // At progress 0 the bars are arrowWidth wide and spacing − 1 apart. At 1, middleLineLength
        // is arrowHeight/2 and the bottom piece starts 1 px left of the top piece's right edge, so
        // the two triangles overlap by a pixel.
        final float arrowStartX = lerp(spacing, 0, progress) - 1;
        final float middleLineLength = lerp(arrowWidth, arrowHeight / 2, progress);
        final float topStartY = lerp(0, middleLineLength, progress);
        final float arrowEndX = arrowStartX + (middleLineLength * 2);
        final float arrowMiddleX = arrowStartX + middleLineLength;
        final float bottomStartY = lerp(arrowEndX, arrowMiddleX, progress);

        topPath.moveTo(0, 0);
        topPath.lineTo(topStartY, -arrowHeight);
        topPath.lineTo(middleLineLength, -arrowHeight);
        topPath.lineTo(middleLineLength, 0);
        topPath.close();

        bottomPath.moveTo(arrowMiddleX, 0);
        bottomPath.lineTo(arrowMiddleX, -arrowHeight);
        bottomPath.lineTo(bottomStartY, -arrowHeight);
        bottomPath.lineTo(arrowEndX, 0);
        bottomPath.close();

        canvas.save();
        // Adds up to arrowHeight/8 of shift, applied before the rotation so it moves along the
        // screen's x axis.
        final float middleLineStartX = lerp(0, arrowHeight / 8, progress);
        canvas.translate(middleLineStartX, 0);

        // reversed turns through 90..180 degrees, otherwise through 0..90
        float rotationStart = reversed ? 90 : 0;
        // Progress 1 always lands at 90 degrees. Progress 0 gives 0 or 180, and both leave the
        // bars upright, so reversed only changes the direction of the turn.
        float rotation = lerp(rotationStart, rotationStart + 90, reversed ? 1.f - progress : progress);
        canvas.rotate(rotation, width / 2, height / 2);
        // The paths run upward from y = 0 across 0..arrowEndX, so this centres them on the bounds,
        // around which the rotation pivots.
        canvas.translate(width / 2 - arrowEndX / 2, height / 2 + arrowHeight / 2);
        canvas.drawPath(topPath, paint);
        canvas.drawPath(bottomPath, paint);
        canvas.restore();
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds.set(bounds);
        width = this.bounds.width();
        height = this.bounds.height();
        // Bounds 100 px tall give arrowHeight 40, arrowWidth 16 and spacing of about 10.7, so the
        // bars are 16 by 40 with a gap near 9.7.
        arrowHeight = height / 2.5f;
        arrowWidth = arrowHeight / 2.5f;
        spacing = arrowWidth / 1.5f;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
