/*
 * Stand-in for DownloadButtonProgress (com.github.abdularis:android-buttonprogress), which the
 * registry does not serve: a round button with four states (idle, indeterminate, determinate with
 * a progress arc, finished) that tells its listeners which state was tapped.
 */
package com.github.abdularis.buttonprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DownloadButtonProgress extends View implements View.OnClickListener {

    public interface OnClickListener {
        void onIdleButtonClick(View view);

        void onCancelButtonClick(View view);

        void onFinishButtonClick(View view);
    }

    public static final int STATE_IDLE = 1;
    public static final int STATE_INDETERMINATE = 2;
    public static final int STATE_DETERMINATE = 3;
    public static final int STATE_FINISHED = 4;

    private static final int[] STATE_COLORS = {0, 0xFF1565C0, 0xFF9E9E9E, 0xFFFF6F00, 0xFF2E7D32};
    private static final String[] STATE_WORDS = {"", "Get", "Stop", "Stop", "Done"};

    private final List<OnClickListener> clickListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int currState = STATE_IDLE;
    private int currProgress;
    private boolean hideOnFinish;

    /**
     * The library's own attributes in attrs (starting state, colours, icons) are not read here;
     * only View's standard attributes take effect.
     */
    public DownloadButtonProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(this);
    }

    public int getCurrState() {
        return currState;
    }

    /** Whether the finished button hides itself (never, here). */
    public boolean isHideOnFinish() {
        return hideOnFinish;
    }

    public int getCurrentProgress() {
        return currProgress;
    }

    /** Takes the progress (0 to 100) in the determinate state only. */
    public void setCurrentProgress(int progress) {
        if (currState != STATE_DETERMINATE)
            return;
        currProgress = Math.min(progress, 100);
        invalidate();
    }

    public void setIdle() {
        setState(STATE_IDLE);
    }

    public void setIndeterminate() {
        setState(STATE_INDETERMINATE);
    }

    public void setDeterminate() {
        currProgress = 0;
        setState(STATE_DETERMINATE);
    }

    public void setFinish() {
        currProgress = 0;
        setState(STATE_FINISHED);
    }

    private void setState(int state) {
        currState = state;
        invalidate();
    }

    public void addOnClickListener(OnClickListener listener) {
        if (!clickListeners.contains(listener))
            clickListeners.add(listener);
    }

    @Override
    public void onClick(View v) {
        for (OnClickListener listener : clickListeners) {
            if (currState == STATE_IDLE)
                listener.onIdleButtonClick(v);
            else if (currState == STATE_FINISHED)
                listener.onFinishButtonClick(v);
            else
                listener.onCancelButtonClick(v);
        }
    }

    /**
     * Draws a coloured circle with a word for each state and a progress arc when determinate,
     * where the library draws its state icons and a moving arc for the indeterminate state.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(4, 4, getWidth() - 4, getHeight() - 4);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(STATE_COLORS[currState]);
        canvas.drawOval(bounds, paint);
        if (currState == STATE_DETERMINATE) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            paint.setColor(Color.WHITE);
            canvas.drawArc(bounds, -90, 360f * currProgress / 100, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getHeight() / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(STATE_WORDS[currState], getWidth() / 2f, getHeight() / 2f + getHeight() / 10f, paint);
    }
}
