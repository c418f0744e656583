package app.download;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.download.DownloadService;

import f.v.y;

import app.util.AppUtils;
import app.home.model.FileItem;

import g.e.a.b.i1.c0;
import g.e.a.b.i1.k_2;
import g.e.a.b.i1.o_2;
import g.e.a.b.i1.q;
import g.e.a.b.i1.r;
import g.e.a.b.i1.u;
import g.e.a.b.k1.w;
import g.e.a.b.o1.m_2;
import g.e.a.b.p1.p_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps an in-memory map of downloads keyed by downloadState.a.b. DownloadController looks entries
 * up by originalLink, the same string buildRequest passes as the request id.
 */
public class DownloadTracker {

    public final Context context;
    public final m_2.a dataSourceFactory;
    public final CopyOnWriteArraySet<DownloadListener> listeners;
    public final HashMap<String, g.e.a.b.i1.m_2> downloads;
    public final DefaultTrackSelector.Parameters trackSelectorParameters;
    public final c0 downloadIndex;
    public DownloadStarter helper;

    public DownloadTracker(Context context, m_2.a dataSourceFactory, r downloadManager) {
        // The application context is kept so the tracker holds no activity.
        this.context = context.getApplicationContext();
        this.dataSourceFactory = dataSourceFactory;
        listeners = new CopyOnWriteArraySet<>();
        downloads = new HashMap<>();
        downloadIndex = downloadManager.b;
        trackSelectorParameters =
                q.d(context);

        // The listener is registered before the stored downloads are loaded. Entries arriving
        // either way overwrite each other by key.
        downloadManager.e
                .add(new DownloadManagerListener());

        try {
            o_2 loadedDownloads =
                    ((k_2) downloadIndex).e(new int[0]);

            // The cursor is closed even when reading a row fails. A failed query is only logged
            // and leaves the map with whatever was read.
            try {
                while (loadedDownloads.moveToNext()) {
                    g.e.a.b.i1.m_2 downloadState = ((k_2.b) loadedDownloads).m();
                    downloads.put(downloadState.a.b, downloadState);
                }
            } finally {
                ((k_2.b) loadedDownloads).b.close();
            }
        } catch (IOException e) {
            p_2.a("Failed to query downloads", e);
        }
    }

    public List<g.e.a.b.i1.m_2> getDownloads() {
        // Returns a copy, so callers cannot change the map.
        return new ArrayList<>(downloads.values());
    }

    public interface DownloadListener {
        void onDownloadAdded(g.e.a.b.i1.m_2 downloadState);

        void onDownloadRemoved(g.e.a.b.i1.m_2 downloadState);
    }

    /**
     * Added or updated states replace the entry with the same key, and removals delete it before
     * listeners hear of them.
     */
    public class DownloadManagerListener implements r.d {

        @Override
        public void b(r downloadManager, g.e.a.b.i1.m_2 downloadState) {
            downloads.put(downloadState.a.b, downloadState);
            // The copy-on-write set lets a listener unregister during this loop.
            for (DownloadListener listener : listeners)
                listener.onDownloadAdded(downloadState);
        }

        @Override
        public void d(r downloadManager, g.e.a.b.i1.m_2 downloadState) {
            downloads.remove(downloadState.a.b);
            for (DownloadListener listener : listeners)
                listener.onDownloadRemoved(downloadState);
        }
    }

    /**
     * Prepares one item for download through downloadHelper. It then adds it directly or lets the
     * user pick tracks first.
     */
    public final class DownloadStarter implements
            q.b,
            DialogInterface.OnClickListener,
            DialogInterface.OnDismissListener {

        public final f.m.a.h_2 fragmentManager;
        public final q downloadHelper;
        public final FileItem downloadItem;

        public TrackSelectionDialog trackSelectionDialog;
        public g.e.a.b.m1.d.a mappedTrackInfo;

        public DownloadStarter(f.m.a.h_2 fm,
                               q downloadHelper,
                               FileItem downloadItem) {
            this.fragmentManager = fm;
            this.downloadHelper = downloadHelper;
            this.downloadItem = downloadItem;
            y.w(downloadHelper.j == null);
            downloadHelper.j = this;
            w mediaSource = downloadHelper.d;
            if (mediaSource != null) {
                downloadHelper.k = new q.f_2(mediaSource, downloadHelper);
            } else {
                // Nothing to prepare: report back on the helper's handler.
                downloadHelper.h.post(() -> downloadHelper.i(this));
            }
        }

        @Override
        public void a(q helper, IOException e) {
            // On a preparation failure only a toast and a log entry appear. No request is sent and
            // the helper is not released here.
            Toast.makeText(context, R.string.download_start_error, Toast.LENGTH_LONG).show();
            p_2.a(
                    e instanceof q.e_2
                            ? "Downloading live content unsupported"
                            : "Failed to start download", e);
        }

        @Override
        public void b(q helper) {
            int periodCount;
            if (helper.d == null) {
                periodCount = 0;
            } else {
                y.w(helper.i);
                periodCount = helper.l.length;
            }
            // With no periods, the whole item is added with default selections and the helper is
            // released at once.
            if (periodCount == 0) {
                sendAddDownload(buildRequest(downloadItem.originalLink));
                this.downloadHelper.j();
                return;
            }

            y.w(downloadHelper.i);

            // Only the first period decides whether a dialog is needed. It also fills
            // mappedTrackInfo, which onClick then applies to every period.
            if (!TrackSelectionDialog.hasAnySupportedTrack(mappedTrackInfo = downloadHelper.m[0])) {
                sendAddDownload(buildRequest(downloadItem.originalLink));
                this.downloadHelper.j();
                return;
            }

            g.e.a.b.m1.d.a trackInfo = this.mappedTrackInfo;
            DefaultTrackSelector.Parameters parameters = trackSelectorParameters;
            TrackSelectionDialog dialog = new TrackSelectionDialog();
            dialog.titleId = R.string.exo_download_description;
            dialog.onClickListener = this;
            dialog.onDismissListener = this;
            // Only supported renderers get a page. In onClick, renderers without a page count as
            // enabled with no overrides.
            for (int i = 0; i < trackInfo.a; i++) {
                if (TrackSelectionDialog.isSupportedRenderer(trackInfo, i)) {
                    int trackType = trackInfo.b[i];
                    TrackGroupArray trackGroupArray = trackInfo.c[i];
                    TrackSelectionDialog.TrackSelectionFragment page =
                            new TrackSelectionDialog.TrackSelectionFragment();
                    boolean isDisabled = parameters.c(i);
                    DefaultTrackSelector.SelectionOverride override = parameters.d(i, trackGroupArray);
                    page.mappedTrackInfo = trackInfo;
                    page.rendererIndex = i;
                    page.disabled = isDisabled;
                    // Each page starts with at most one override, taken from the current
                    // parameters for that renderer.
                    page.overrides = override == null
                            ? Collections.emptyList()
                            : Collections.singletonList(override);
                    page.allowAdaptiveSelections = false;
                    page.allowMultipleOverrides = true;
                    dialog.pages.put(i, page);
                    dialog.trackTypes.add(trackType);
                }
            }
            trackSelectionDialog = dialog;
            dialog.f1(fragmentManager, null);
        }

        public final void sendAddDownload(DownloadRequest request) {
            u.k(context,
                    u.f(context, DownloadService.class,
                            "com.google.android.exoplayer.downloadService.action.ADD_DOWNLOAD", false)
                            .putExtra("download_request",
                                    request)
                            .putExtra("stop_reason", 0),
                    false);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // For each period, all current selections are cleared and then rebuilt renderer by
            // renderer from the dialog pages.
            int periodIndex = 0;
            while (true) {
                int periodCount;
                if (downloadHelper.d == null) {
                    periodCount = 0;
                } else {
                    y.w(downloadHelper.i);
                    periodCount = downloadHelper.l.length;
                }
                if (periodIndex >= periodCount) {
                    break;
                }

                // Drop the current selections of this period.
                y.w(downloadHelper.i);
                for (int i = 0; i < downloadHelper.f_3.length; i++) {
                    downloadHelper.n[periodIndex][i].clear();
                }

                for (int i = 0; i < mappedTrackInfo.a; i++) {
                    TrackSelectionDialog.TrackSelectionFragment trackSelectionFragment =
                            trackSelectionDialog.pages.get(i);
                    boolean isRendererDisabled = trackSelectionFragment != null
                            && trackSelectionFragment.disabled;
                    if (!isRendererDisabled) {
                        List<DefaultTrackSelector.SelectionOverride> overrides = trackSelectionFragment == null
                                ? Collections.emptyList()
                                : trackSelectionFragment.overrides;

                        y.w(downloadHelper.i);
                        DefaultTrackSelector.d parametersBuilder = trackSelectorParameters
                                .a();
                        // Every renderer of this period is flagged by whether it differs from i,
                        // so each pass is built for renderer i alone.
                        for (int j = 0; j < downloadHelper.m[periodIndex].a; j++) {
                            parametersBuilder.d(j, j != i);
                        }
                        // A renderer with no overrides gets one pass with plain parameters.
                        // Otherwise it gets one pass per override. For example, two overrides on
                        // renderer 0 and none on renderer 1 make three passes.
                        if (overrides.isEmpty()) {
                            DefaultTrackSelector.Parameters parameters = parametersBuilder.b();
                            y.w(downloadHelper.i);
                            downloadHelper.e.j(parameters);
                            downloadHelper.k(periodIndex);
                        } else {
                            TrackGroupArray trackGroupArray = downloadHelper.m[periodIndex].c[i];
                            for (int j = 0; j < overrides.size(); j++) {
                                parametersBuilder.e(i, trackGroupArray, overrides.get(j));
                                DefaultTrackSelector.Parameters parameters = parametersBuilder.b();
                                y.w(downloadHelper.i);
                                downloadHelper.e.j(parameters);
                                downloadHelper.k(periodIndex);
                            }
                        }
                    }
                }
                periodIndex++;
            }
            DownloadRequest downloadRequest = buildRequest(downloadItem.originalLink);
            // The request is sent only when downloadRequest.e is not empty.
            if (!downloadRequest.e.isEmpty()) {
                sendAddDownload(downloadRequest);
            }
        }

        /**
         * The item is serialized into the request so it travels with the download. The method
         * returns null when serialization fails.
         */
        public final DownloadRequest buildRequest(String id) {
            try {
                return downloadHelper.e(id, AppUtils.serializeObject(downloadItem));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Any dismissal drops the dialog reference and releases the helper.
            trackSelectionDialog = null;
            downloadHelper.j();
        }
    }
}
