/*
 * Mirrors the ExoPlayer DownloadManager's downloads in memory and turns a prepared DownloadHelper
 * into a download request. The constructor registers a manager listener and loads every stored
 * download from the index; the listener then keeps the map current and passes each change on to
 * DownloadListener objects. DownloadStarter is created by DownloadController with a helper: its
 * constructor starts preparation, and onPrepared either sends a request at once or shows a
 * TrackSelectionDialog whose confirm button builds track selections per period and sends the
 * request. The controller keeps the live starter in the helper field so a new start can release
 * the old one.
 */
package app.download;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Log;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.download.DownloadService;

import app.util.AppUtils;
import app.home.model.FileItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps an in-memory map of downloads keyed by request.id. DownloadController looks entries
 * up by originalLink, the same string buildRequest passes as the request id.
 */
public class DownloadTracker {

    public final Context context;
    public final DataSource.Factory dataSourceFactory;
    /**
     * Copy-on-write, so listeners can be added or removed while a change is being delivered
     * without a ConcurrentModificationException.
     */
    public final CopyOnWriteArraySet<DownloadListener> listeners;
    public final HashMap<String, Download> downloads;
    public final DefaultTrackSelector.Parameters trackSelectorParameters;
    public final DownloadIndex downloadIndex;
    /**
     * The most recent starter, set by DownloadController so that a later start can release its
     * helper and close its dialog.
     */
    public DownloadStarter helper;

    public DownloadTracker(Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
        // The application context is kept, so the tracker does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.dataSourceFactory = dataSourceFactory;
        listeners = new CopyOnWriteArraySet<>();
        downloads = new HashMap<>();
        downloadIndex = downloadManager.getDownloadIndex();
        trackSelectorParameters =
                DownloadHelper.getDefaultTrackSelectorParameters(context);

        downloadManager
                .addListener(new DownloadManagerListener());

        // An empty state array asks the index for downloads in every state. A query failure is
        // only logged, leaving the map empty.
        try {
            DownloadCursor loadedDownloads =
                    downloadIndex.getDownloads(new int[0]);

            try {
                while (loadedDownloads.moveToNext()) {
                    Download downloadState = loadedDownloads.getDownload();
                    downloads.put(downloadState.request.id, downloadState);
                }
            } finally {
                // Closed in finally so the database cursor is released even if reading a row
                // throws.
                loadedDownloads.close();
            }
        } catch (IOException e) {
            Log.e("DownloadTracker", "Failed to query downloads", e);
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate while the map keeps changing.
     */
    public List<Download> getDownloads() {
        return new ArrayList<>(downloads.values());
    }

    public interface DownloadListener {
        void onDownloadAdded(Download downloadState);

        void onDownloadRemoved(Download downloadState);
    }

    public class DownloadManagerListener implements DownloadManager.Listener {

        /**
         * Every state change, not only a new download, replaces the entry for that id and is
         * reported to listeners as onDownloadAdded.
         */
        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download downloadState, Exception finalException) {
            downloads.put(downloadState.request.id, downloadState);
            for (DownloadListener listener : listeners)
                listener.onDownloadAdded(downloadState);
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download downloadState) {
            // Removal drops the id from the map, so a later startDownload for that item prepares a
            // new helper instead of resuming.
            downloads.remove(downloadState.request.id);
            for (DownloadListener listener : listeners)
                listener.onDownloadRemoved(downloadState);
        }
    }

    /**
     * One starter per start request: it prepares the helper, shows the track dialog when there is
     * something to choose, and releases the helper either when no dialog is needed or when the
     * dialog is dismissed.
     */
    public final class DownloadStarter implements
            DownloadHelper.Callback,
            DialogInterface.OnClickListener,
            DialogInterface.OnDismissListener {

        public final FragmentManager fragmentManager;
        public final DownloadHelper downloadHelper;
        public final FileItem downloadItem;

        public TrackSelectionDialog trackSelectionDialog;
        public MappingTrackSelector.MappedTrackInfo mappedTrackInfo;

        public DownloadStarter(FragmentManager fm,
                               DownloadHelper downloadHelper,
                               FileItem downloadItem) {
            this.fragmentManager = fm;
            this.downloadHelper = downloadHelper;
            this.downloadItem = downloadItem;
            // prepare runs last, so the fields its callbacks read are already set.
            downloadHelper.prepare(this);
        }

        @Override
        public void onPrepareError(DownloadHelper helper, IOException e) {
            // On failure the user sees a toast and no request is sent; live content gets its own
            // log message.
            Toast.makeText(context, R.string.download_start_error, Toast.LENGTH_LONG).show();
            Log.e("DownloadTracker",
                    e instanceof DownloadHelper.LiveContentUnsupportedException
                            ? "Downloading live content unsupported"
                            : "Failed to start download", e);
        }

        @Override
        public void onPrepared(DownloadHelper helper) {
            // With no periods, as with a progressive helper, there is nothing to choose, so a
            // request for the whole item is sent at once and the helper released.
            int periodCount = helper.getPeriodCount();
            if (periodCount == 0) {
                sendAddDownload(buildRequest(downloadItem.originalLink));
                this.downloadHelper.release();
                return;
            }

            // Only period 0's track info decides whether a dialog is shown; it is kept in
            // mappedTrackInfo for onClick. Without any supported track the request is sent with
            // the helper's default selections.
            if (!TrackSelectionDialog.hasAnySupportedTrack(mappedTrackInfo = downloadHelper.getMappedTrackInfo(0))) {
                sendAddDownload(buildRequest(downloadItem.originalLink));
                this.downloadHelper.release();
                return;
            }

            MappingTrackSelector.MappedTrackInfo trackInfo = this.mappedTrackInfo;
            DefaultTrackSelector.Parameters parameters = trackSelectorParameters;
            TrackSelectionDialog dialog = new TrackSelectionDialog();
            dialog.titleId = R.string.exo_download_description;
            dialog.onClickListener = this;
            dialog.onDismissListener = this;
            // One page per supported renderer, keyed by renderer index so onClick can look pages
            // up by the same index; unsupported renderers get no page.
            for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                if (TrackSelectionDialog.isSupportedRenderer(trackInfo, i)) {
                    int trackType = trackInfo.getRendererType(i);
                    TrackGroupArray trackGroupArray = trackInfo.getTrackGroups(i);
                    TrackSelectionDialog.TrackSelectionFragment page =
                            new TrackSelectionDialog.TrackSelectionFragment();
                    // Each page starts from the default parameters: the renderer's disabled flag
                    // and at most one existing override for its track groups.
                    boolean isDisabled = parameters.getRendererDisabled(i);
                    DefaultTrackSelector.SelectionOverride override = parameters.getSelectionOverride(i, trackGroupArray);
                    page.mappedTrackInfo = trackInfo;
                    page.rendererIndex = i;
                    page.disabled = isDisabled;
                    page.overrides = override == null
                            ? Collections.emptyList()
                            : Collections.singletonList(override);
                    // Adaptive selection is off and multiple overrides are allowed, so the user
                    // can tick several fixed tracks, each becoming its own selection in onClick.
                    page.allowAdaptiveSelections = false;
                    page.allowMultipleOverrides = true;
                    dialog.pages.put(i, page);
                    dialog.trackTypes.add(trackType);
                }
            }
            trackSelectionDialog = dialog;
            dialog.show(fragmentManager, null);
        }

        /**
         * Added with STOP_REASON_NONE, so the download may start right away.
         */
        public final void sendAddDownload(DownloadRequest request) {
            DownloadService.sendAddDownload(context, DownloadService.class,
                    request, Download.STOP_REASON_NONE, false);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Applies the dialog's choices to every period in turn, replacing whatever selections
            // the helper made during preparation.
            int periodIndex = 0;
            while (true) {
                int periodCount = downloadHelper.getPeriodCount();
                if (periodIndex >= periodCount) {
                    break;
                }

                // Drop the current selections of this period.
                downloadHelper.clearTrackSelections(periodIndex);

                // For each renderer whose page is not disabled, a selection is added that enables
                // only that renderer. Example: with 2 renderers and i = 1, renderer 0 is disabled
                // and 1 enabled; a page with two overrides adds two selections, while a missing
                // page or no overrides adds one selection under default parameters.
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    TrackSelectionDialog.TrackSelectionFragment trackSelectionFragment =
                            trackSelectionDialog.pages.get(i);
                    boolean isRendererDisabled = trackSelectionFragment != null
                            && trackSelectionFragment.disabled;
                    if (!isRendererDisabled) {
                        List<DefaultTrackSelector.SelectionOverride> overrides = trackSelectionFragment == null
                                ? Collections.emptyList()
                                : trackSelectionFragment.overrides;

                        // buildUpon starts from the shared defaults on each renderer pass, so one
                        // renderer's settings do not carry over to the next.
                        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelectorParameters
                                .buildUpon();
                        for (int j = 0; j < downloadHelper.getMappedTrackInfo(periodIndex).getRendererCount(); j++) {
                            parametersBuilder.setRendererDisabled(j, j != i);
                        }
                        if (overrides.isEmpty()) {
                            DefaultTrackSelector.Parameters parameters = parametersBuilder.build();
                            downloadHelper.addTrackSelection(periodIndex, parameters);
                        } else {
                            TrackGroupArray trackGroupArray = downloadHelper.getMappedTrackInfo(periodIndex).getTrackGroups(i);
                            for (int j = 0; j < overrides.size(); j++) {
                                // Setting an override for the same renderer and track groups
                                // replaces the previous one, so each built Parameters carries only
                                // override j.
                                parametersBuilder.setSelectionOverride(i, trackGroupArray, overrides.get(j));
                                DefaultTrackSelector.Parameters parameters = parametersBuilder.build();
                                downloadHelper.addTrackSelection(periodIndex, parameters);
                            }
                        }
                    }
                }
                periodIndex++;
            }
            DownloadRequest downloadRequest = buildRequest(downloadItem.originalLink);
            // The request is sent only when downloadRequest.streamKeys is not empty.
            if (!downloadRequest.streamKeys.isEmpty()) {
                sendAddDownload(downloadRequest);
            }
        }

        /**
         * The request id is the item's originalLink and the serialized FileItem is stored as the
         * request data, so the item can be read back from a stored Download. A serialization
         * IOException is printed and null is returned.
         */
        public final DownloadRequest buildRequest(String id) {
            try {
                return downloadHelper.getDownloadRequest(id, AppUtils.serializeObject(downloadItem));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clears the dialog reference so DownloadController will not dismiss it again, and
            // releases the helper, ending this starter's work.
            trackSelectionDialog = null;
            downloadHelper.release();
        }
    }
}
