/*
 * A dialog that shows one TrackSelectionFragment page per renderer and collects the user's track
 * choices. The caller sets titleId, the listeners and pages before showing it. onViewCreated
 * attaches every page as a child fragment inside the dialog's view. Each page writes its view's
 * current choice into its own disabled and overrides fields. OK calls onClickListener with
 * BUTTON_POSITIVE and then dismisses, Cancel only dismisses, and onDismiss passes the event on to
 * onDismissListener.
 */
package app.download;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.welmenex.amoozaa.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the tracks of a download: one page (a TrackSelectionView) per supported
 * renderer; OK hands the pages' choices to {@link #onClickListener}.
 */
public class TrackSelectionDialog extends DialogFragment {

    /**
     * Read in onCreateDialog, so it must be set before the dialog is created.
     */
    public int titleId;
    public DialogInterface.OnClickListener onClickListener;
    public DialogInterface.OnDismissListener onDismissListener;
    /**
     * Filled by the caller before the view exists; pages are attached in the SparseArray's
     * ascending key order.
     */
    public final SparseArray<TrackSelectionFragment> pages = new SparseArray<>();
    public final ArrayList<Integer> trackTypes = new ArrayList<>();

    /**
     * True as soon as one renderer qualifies; no renderers gives false.
     */
    public static boolean hasAnySupportedTrack(MappedTrackInfo mappedTrackInfo) {
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (isSupportedRenderer(mappedTrackInfo, i))
                return true;
        }
        return false;
    }

    public static boolean isSupportedRenderer(MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        // A renderer with no track groups never qualifies, whatever its type.
        if (mappedTrackInfo.getTrackGroups(rendererIndex).length == 0)
            return false;
        int trackType = mappedTrackInfo.getRendererType(rendererIndex);
        // Only video, audio and text renderers get a page; any other type is rejected.
        return trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_AUDIO
                || trackType == C.TRACK_TYPE_TEXT;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // super builds the dialog, and the title is then set from titleId.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(titleId);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.track_selection_dialog, container, false);
        view.findViewById(R.id.track_selection_dialog_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.track_selection_dialog_ok).setOnClickListener(v -> {
            // The listener runs before dismiss, with the dialog and BUTTON_POSITIVE as its
            // arguments.
            onClickListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            dismiss();
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < pages.size(); i++)
            transaction.add(R.id.track_selection_dialog_pages, pages.valueAt(i));
        // commitNow attaches the pages synchronously, so they exist as soon as this method
        // returns.
        transaction.commitNow();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first; the listener is optional.
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }

    /**
     * One renderer's tracks; the choice made in its view is kept in {@link #disabled} and
     * {@link #overrides}.
     */
    public static final class TrackSelectionFragment extends Fragment
            implements TrackSelectionView.TrackSelectionListener {

        /**
         * The caller sets these before the page's view is created; disabled and overrides give the
         * starting state.
         */
        public MappedTrackInfo mappedTrackInfo;
        public int rendererIndex;
        public boolean disabled;
        public List<DefaultTrackSelector.SelectionOverride> overrides;
        public boolean allowAdaptiveSelections;
        public boolean allowMultipleOverrides;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(requireContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView header = new TextView(requireContext());
            // Video and audio get their own titles; any other type falls to the text title, since
            // only supported renderers get pages.
            int trackType = mappedTrackInfo.getRendererType(rendererIndex);
            header.setText(trackType == C.TRACK_TYPE_VIDEO ? R.string.exo_track_selection_title_video
                    : trackType == C.TRACK_TYPE_AUDIO ? R.string.exo_track_selection_title_audio
                    : R.string.exo_track_selection_title_text);
            layout.addView(header);
            TrackSelectionView trackSelectionView = new TrackSelectionView(requireContext());
            // With the disable option shown, turning the renderer off arrives as isDisabled in
            // onTrackSelectionChanged.
            trackSelectionView.setShowDisableOption(true);
            trackSelectionView.setAllowMultipleOverrides(allowMultipleOverrides);
            trackSelectionView.setAllowAdaptiveSelections(allowAdaptiveSelections);
            // The view starts from disabled and overrides and reports each change to this page.
            trackSelectionView.init(mappedTrackInfo, rendererIndex, disabled, overrides, null, this);
            layout.addView(trackSelectionView);
            return layout;
        }

        @Override
        public void onTrackSelectionChanged(boolean isDisabled, List<DefaultTrackSelector.SelectionOverride> overrides) {
            // Each callback replaces both fields with the view's latest state.
            disabled = isDisabled;
            this.overrides = overrides;
        }
    }
}
