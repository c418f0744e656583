/*
 * Builds and holds the ExoPlayer download stack: a lazily created SimpleCache on app storage, a
 * DownloadManager that fetches over HTTP into that cache, and a DownloadTracker that mirrors
 * download state. initDownloadManager must run before removeDownload or startDownload, since both
 * read downloadTracker, which stays null until then. startDownload either resumes a known download
 * by clearing its stop reason or picks a DownloadHelper by content type and hands it to a new
 * DownloadStarter, which drives preparation and track choice. The cache and the database provider
 * are shared with other callers through getDownloadCache.
 */
package app.download;

import android.content.Context;
import android.net.Uri;

import com.welmenex.vod.download.DownloadService;

import app.home.model.FileItem;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class DownloadController {
    public Context appContext;
    public File downloadDir;
    public DownloadTracker downloadTracker;
    public String userAgent;
    public DatabaseProvider databaseProvider;
    public DownloadNotificationHelper notificationHelper;

    /**
     * Only keeps the context and computes the user agent; nothing else is created until
     * getDownloadCache or initDownloadManager is called.
     */
    public DownloadController(Context c) {
        this.appContext = c;

        userAgent =
                Util.getUserAgent(appContext, "LearnApp");
    }

    public DownloadManager downloadManager;
    public Cache downloadCache;

    /**
     * Creates the cache once and returns the same instance afterwards; synchronized so concurrent
     * first calls cannot build two SimpleCache objects over one folder, which SimpleCache refuses.
     * The base folder is external app storage when available, else internal files, and the cache
     * lives in its downloads subfolder.
     */
    public synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            if (downloadDir == null)
                if ((downloadDir = appContext.getExternalFilesDir(null)) == null)
                    downloadDir = appContext.getFilesDir();
            File cacheDir = new File(downloadDir, "downloads");

            // NoOpCacheEvictor never evicts, so cached content stays until it is removed
            // explicitly.
            NoOpCacheEvictor evictor = new
                    NoOpCacheEvictor();

            // The provider is shared with initDownloadManager, so whichever method runs first
            // creates it and the other reuses it.
            if (databaseProvider == null)
                databaseProvider = new ExoDatabaseProvider(appContext);

            downloadCache = new
                    SimpleCache(cacheDir, evictor, databaseProvider);
        }
        return downloadCache;
    }

    /**
     * Runs once: later calls see a non-null downloadManager and do nothing. The manager writes
     * through a CacheDataSource into the same cache the tracker reads from, and its index uses the
     * same database provider as the cache.
     */
    public final synchronized void initDownloadManager() {
        if (downloadManager == null) {
            if (databaseProvider == null)
                databaseProvider = new ExoDatabaseProvider(appContext);
            DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(databaseProvider);
            Cache downloadCache = getDownloadCache();

            String userAgent = this.userAgent;
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false);
            CacheDataSource.Factory wrappedDataSourceFactory = new CacheDataSource.Factory()
                    .setCache(downloadCache).setUpstreamDataSourceFactory(dataSourceFactory);

            downloadManager =
                    new DownloadManager(appContext, downloadIndex,
                            new DefaultDownloaderFactory(wrappedDataSourceFactory));

            // The tracker gets its own reading factory: cache first, then a default source that
            // falls back to HTTP with the same user agent. FLAG_IGNORE_CACHE_ON_ERROR makes a
            // cache read error switch to upstream instead of failing, and the null sink factory
            // means this path does not write new data into the cache.
            downloadTracker =
                    new DownloadTracker
                            (appContext,
                                    new CacheDataSourceFactory(
                                            downloadCache,
                                            new DefaultDataSourceFactory(appContext,
                                                    new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false)),
                                            new FileDataSource.Factory(), null, CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null, null),
                            downloadManager);
        }
    }

    public void startDownloadService(Context c) {
        try {
            DownloadService.start(c, DownloadService.class);
        } catch (IllegalStateException e) {
            // A background start can be refused; start it in the foreground instead.
            DownloadService.startForeground(c, DownloadService.class);
        }
    }

    /**
     * Looks the item up by originalLink, the id buildRequest gives each request, and sets stop
     * reason 1 on it; DownloadManager keeps any download whose reason is not STOP_REASON_NONE
     * stopped without deleting it. An item with no known download is ignored.
     */
    public void removeDownload(FileItem item) {
        DownloadTracker downloadTracker = this.downloadTracker;
        Download downloadState =
                downloadTracker.downloads.get(item.originalLink);

        if (downloadState != null)
            DownloadService.sendSetStopReason(
                    downloadTracker.context, DownloadService.class,
                    downloadState.request.id, 1, false);
    }

    /**
     * A download already known under originalLink is resumed by clearing its stop reason, and
     * nothing else happens; otherwise a new helper is prepared for the item.
     */
    public void startDownload(FragmentManager fm, FileItem item, String id) {
        DownloadTracker downloadTracker = this.downloadTracker;

        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(appContext);
        // With extension renderers off, track mapping reflects only the built-in renderers.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

        Download state =
                downloadTracker.downloads.get(item.originalLink);

        if (state != null) {
            DownloadService.sendSetStopReason(
                    downloadTracker.context,
                    DownloadService.class,
                    state.request.id, Download.STOP_REASON_NONE, false);
            return;
        }

        // Only one starter is live at a time: the previous one's helper is released and its dialog
        // closed before the new starter replaces it.
        DownloadTracker.DownloadStarter helper = downloadTracker.helper;
        if (helper != null) {
            helper.downloadHelper.release();
            if (helper.trackSelectionDialog != null)
                helper.trackSelectionDialog.dismiss();
        }

        Context context = downloadTracker.context;
        DataSource.Factory dataSourceFactory = downloadTracker.dataSourceFactory;

        // The type comes from item.link, while the request id later comes from originalLink; for
        // example a link ending in .m3u8 infers C.TYPE_HLS and one ending in .mpd infers
        // C.TYPE_DASH.
        Uri uri = Uri.parse(item.link);
        // Only DASH, SmoothStreaming, HLS and other types are handled, and any other value throws
        // IllegalStateException. The progressive case gets no media source and an empty renderer
        // array.
        int type = Util.inferContentType(uri, null);
        DownloadHelper downloadHelper;
        switch (type) {
            case C.TYPE_DASH:
                downloadHelper =
                        DownloadHelper.forDash(uri,
                                dataSourceFactory, renderersFactory, null,
                                DownloadHelper.getDefaultTrackSelectorParameters(context));
                break;
            case C.TYPE_SS:
                downloadHelper =
                        DownloadHelper.forSmoothStreaming(uri,
                                dataSourceFactory, renderersFactory, null,
                                DownloadHelper.getDefaultTrackSelectorParameters(context));
                break;
            case C.TYPE_HLS:
                downloadHelper =
                        DownloadHelper.forHls(uri,
                                dataSourceFactory, renderersFactory, null,
                                DownloadHelper.getDefaultTrackSelectorParameters(context));
                break;
            case C.TYPE_OTHER:
                downloadHelper = DownloadHelper.forProgressive(context, uri);
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
        // Constructing the starter calls prepare on the helper, so preparation begins here and its
        // callbacks continue the flow in DownloadTracker.
        downloadTracker.helper =
                downloadTracker.new DownloadStarter(fm, downloadHelper, item);
    }
}
