/*
 * Listens to its own scrubbing and turns the three scrub callbacks into preview events for every
 * registered listener. A scrub start shows the preview image, each move passes the position and
 * the stored duration to the loader, and a scrub stop hides the image. duration is kept from
 * setDuration because loadPreview needs it.
 */
package com.welmenex.vod.player.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.rubensousa.previewseekbar.PreviewLoader;
import com.github.rubensousa.previewseekbar.PreviewView;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.TimeBar;
import com.welmenex.amoozaa.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player's time bar (R.id.exo_progress): ExoPlayer's DefaultTimeBar that reports scrubbing to
 * its preview listeners and, while preview is enabled, asks its loader for the preview of the scrub
 * position, shown in the screen's R.id.imageView.
 */
public class PreviewTimeBar extends DefaultTimeBar implements PreviewView, TimeBar.OnScrubListener {

    /**
     * A copy-on-write list, so listeners can be added or removed while an event loop runs over it.
     */
    public final List<OnPreviewChangeListener> previewListeners = new CopyOnWriteArrayList<>();
    public PreviewLoader previewLoader;
    public boolean previewEnabled;
    public long duration;

    public PreviewTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar is its own scrub listener.
        addListener(this);
    }

    @Override
    public void setPreviewLoader(PreviewLoader previewLoader) {
        this.previewLoader = previewLoader;
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    @Override
    public void setDuration(long duration) {
        super.setDuration(duration);
        this.duration = duration;
    }

    public final void showPreview(boolean show) {
        // The image is looked up from the root on every call; if it is absent, nothing happens.
        View frame = getRootView().findViewById(R.id.imageView);
        if (frame != null)
            frame.setVisibility(show && previewEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onScrubStart(TimeBar timeBar, long position) {
        showPreview(true);
        for (OnPreviewChangeListener listener : previewListeners)
            listener.onStartPreview(this, (int) position);
    }

    @Override
    public void onScrubMove(TimeBar timeBar, long position) {
        for (OnPreviewChangeListener listener : previewListeners)
            listener.onPreview(this, (int) position, true);
        // Loading needs both an enabled preview and a loader; listeners hear every move either
        // way.
        if (previewEnabled && previewLoader != null)
            previewLoader.loadPreview(position, duration);
    }

    @Override
    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
        // The preview hides whether the scrub finished or was canceled.
        showPreview(false);
        for (OnPreviewChangeListener listener : previewListeners)
            listener.onStopPreview(this, (int) position);
    }
}
