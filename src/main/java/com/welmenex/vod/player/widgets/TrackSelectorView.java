/*
 * Builds one checked row per choice: an "auto" row with a null tag, and one row per handled track
 * tagged with its group and track index. updateViews reads the selector's current mapped track
 * info and the override for rendererIndex. onClick turns a row's tag back into an override, or
 * clears it, then sets the parameters and rebuilds the rows so the checks follow. trackSelector
 * and rendererIndex must be set before either method is called.
 */
package com.welmenex.vod.player.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import com.welmenex.amoozaa.R;

import app.player.media.TrackLabelProvider;

/**
 * The player's quality list: "auto" plus each playable track of renderer {@link #rendererIndex};
 * a tap applies the choice to {@link #trackSelector} at once.
 */
public class TrackSelectorView extends LinearLayout implements View.OnClickListener {

    public DefaultTrackSelector trackSelector;
    public int rendererIndex;
    /**
     * The override for this renderer at the last rebuild; null means auto is active.
     */
    public DefaultTrackSelector.SelectionOverride override;

    public CheckedTextView autoView;
    public TrackLabelProvider labelProvider;

    public TrackSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        labelProvider = new TrackLabelProvider(getResources());
    }

    public void updateViews() {
        // Rows are cleared first, so with no track info the list stays empty.
        removeAllViews();
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info == null)
            return;
        TrackGroupArray trackGroups = info.getTrackGroups(rendererIndex);
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        override = parameters.getSelectionOverride(rendererIndex, trackGroups);

        autoView = addItem(getContext().getString(R.string.exo_track_selection_auto),
                null, override == null);
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            for (int t = 0; t < group.length; t++) {
                // Tracks the device cannot play are skipped, but the other rows keep their
                // original group and track indices in their tags.
                if (info.getTrackSupport(rendererIndex, g, t) != C.FORMAT_HANDLED)
                    continue;
                addItem(labelProvider.getTrackName(group.getFormat(t)), new int[]{g, t},
                        override != null && override.groupIndex == g && override.containsTrack(t));
            }
        }
    }

    public final CheckedTextView addItem(String label, int[] tag, boolean checked) {
        CheckedTextView view = new CheckedTextView(getContext());
        view.setText(label);
        view.setTag(tag);
        view.setChecked(checked);
        // The padding is in raw pixels.
        view.setPadding(32, 24, 32, 24);
        view.setOnClickListener(this);
        addView(view);
        return view;
    }

    @Override
    public void onClick(View view) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        // Without mapped track info no override can be built, so the tap is ignored.
        if (info == null)
            return;
        TrackGroupArray trackGroups = info.getTrackGroups(rendererIndex);
        int[] tag = (int[]) view.getTag();
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
        if (tag == null)
            builder.clearSelectionOverrides(rendererIndex);
        else
            builder.setSelectionOverride(rendererIndex, trackGroups,
                    new DefaultTrackSelector.SelectionOverride(tag[0], tag[1]));
        trackSelector.setParameters(builder);
        // Rebuilt from the new parameters, so the checkmarks match what was applied.
        updateViews();
    }
}
