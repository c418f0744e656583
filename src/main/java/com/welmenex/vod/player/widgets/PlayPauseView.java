/*
 * Draws a filled circle in the current colour, with a white ProgressDrawable over the whole view
 * on top of it. COLOR lets an animation change the circle's colour, and every change redraws the
 * view. The drawable's callback is this view and verifyDrawable accepts it, so the drawable's own
 * invalidations redraw the view too.
 */
package com.welmenex.vod.player.widgets;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welmenex.amoozaa.R;

import app.ui.progress.ProgressDrawable;

/**
 * The player's play/pause button: a coloured circle with ProgressDrawable's play/pause morph on it.
 * PlayerActivity animates {@link #COLOR} and the drawable's progress between the two states.
 */
public class PlayPauseView extends View {

    /**
     * The setter invalidates the view, so each animated value repaints the circle.
     */
    public static final Property<PlayPauseView, Integer> COLOR =
            new Property<PlayPauseView, Integer>(Integer.class, "color") {
                @Override
                public Integer get(PlayPauseView view) {
                    return view.color;
                }

                @Override
                public void set(PlayPauseView view, Integer value) {
                    view.color = value;
                    view.invalidate();
                }
            };

    public final ProgressDrawable drawable;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public AnimatorSet animatorSet;
    /** The circle's colour while playing (the pause bars show). */
    public int pauseColor;
    /** The circle's colour while paused (the play triangle shows). */
    public int playColor;
    public int color;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes sure onDraw runs for this view.
        setWillNotDraw(false);
        pauseColor = ContextCompat.getColor(context, R.color.player_pause);
        playColor = ContextCompat.getColor(context, R.color.player_play);
        // The view starts with the play colour.
        color = playColor;
        drawable = new ProgressDrawable(Color.WHITE);
        drawable.setCallback(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawable covers the whole view and is resized with it.
        drawable.setBounds(0, 0, w, h);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without accepting drawable here, its invalidations would not redraw this view.
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(color);
        // The radius is half the shorter side, so the circle fits a view that is not square; e.g.
        // 120×80 gives radius 40, centred at (60, 40).
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        drawable.draw(canvas);
    }
}
