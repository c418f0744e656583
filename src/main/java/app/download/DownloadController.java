package app.download;

import android.content.Context;
import android.net.Uri;

import com.welmenex.vod.download.DownloadService;

import app.home.model.FileItem;

import g.e.a.b.a0;
import g.e.a.b.c1.b;
import g.e.a.b.c1.c_2;
import g.e.a.b.i1.k_2;
import g.e.a.b.i1.l_2;
import g.e.a.b.i1.m_2;
import g.e.a.b.i1.q;
import g.e.a.b.i1.r;
import g.e.a.b.i1.w;
import g.e.a.b.o1.i0.s;
import g.e.a.b.o1.i0.u;
import g.e.a.b.o1.t;
import g.e.a.b.o1.v;
import g.e.a.b.o1.y;
import g.e.a.b.p1.h0;

import java.io.File;

/**
 * Lazily builds and shares one download cache, one download manager and one tracker per
 * controller, and starts DownloadService.
 */
public class DownloadController {
    public Context appContext;
    public File downloadDir;
    public DownloadTracker downloadTracker;
    public String userAgent;
    public b databaseProvider;
    public g.e.a.b.n1.f_2 notificationHelper;

    public DownloadController(Context c) {
        this.appContext = c;

        userAgent =
                h0.O(appContext, "LearnApp");
    }

    public r downloadManager;
    public g.e.a.b.o1.i0.b downloadCache;

    /**
     * Synchronized so that callers on any thread get the same cache instance. ExportController
     * reads through it too.
     */
    public synchronized g.e.a.b.o1.i0.b getDownloadCache() {
        if (downloadCache == null) {
            // Falls back to internal storage when getExternalFilesDir returns null, for example
            // when external storage is unavailable.
            if (downloadDir == null)
                if ((downloadDir = appContext.getExternalFilesDir(null)) == null)
                    downloadDir = appContext.getFilesDir();
            File dir = downloadDir;
            File cacheDir = new File(dir, "downloads");

            s evictor = new
                    s();

            // One databaseProvider serves both the cache and the download index. Whichever method
            // runs first creates it.
            if (databaseProvider == null)
                databaseProvider = new c_2(appContext);

            downloadCache = new
                    u(cacheDir, evictor, databaseProvider);
        }
        return downloadCache;
    }

    /**
     * Repeated calls do nothing. It must run before startDownload or removeDownload, which use
     * downloadTracker without a null check.
     */
    public final synchronized void initDownloadManager() {
        if (downloadManager == null) {
            if (databaseProvider == null)
                databaseProvider = new c_2(appContext);
            k_2 downloadIndex = new k_2(databaseProvider);
            g.e.a.b.o1.i0.b downloadCache = getDownloadCache();

            String userAgent = this.userAgent;
            v dataSourceFactory = new v(userAgent, null, 8000, 8000, false);
            // The manager writes through the shared cache, so downloaded data lands where
            // getDownloadCache and the export task read it.
            w wrappedDataSourceFactory = new w(downloadCache, dataSourceFactory);

            downloadManager =
                    new r(appContext, downloadIndex,
                            new l_2((wrappedDataSourceFactory)));

            downloadTracker =
                    new DownloadTracker
                            (appContext,
                                    new g.e.a.b.o1.i0.f_2(
                                            downloadCache,
                                            new t(appContext,
                                                    new v(userAgent, null, 8000, 8000, false)),
                                            new y.a(), null, 2, null, null),
                            downloadManager);
        }
    }

    public void startDownloadService(Context c) {
        try {
            c.startService(g.e.a.b.i1.u.e(c, DownloadService.class,
                    "com.google.android.exoplayer.downloadService.action.INIT"));
        } catch (IllegalStateException e) {
            // A background start can be refused; start it in the foreground instead.
            h0.r0(c,
                    g.e.a.b.i1.u.f(c, DownloadService.class,
                            "com.google.android.exoplayer.downloadService.action.INIT", true));
        }
    }

    /**
     * Looks the entry up by originalLink. Items with no tracked download are ignored.
     */
    public void removeDownload(FileItem di) {
        DownloadTracker downloadTracker = this.downloadTracker;
        m_2 downloadState =
                downloadTracker.downloads.get(di.originalLink);

        if (downloadState != null)
            g.e.a.b.i1.u.j(
                    downloadTracker.context, DownloadService.class,
                    downloadState.a.b, 1, false);
    }

    /**
     * A download that is already tracked under originalLink is only sent an update, and no new
     * preparation starts.
     */
    public void startDownload(f.m.a.h_2 fm, FileItem fi, String id) {
        DownloadTracker downloadTracker = this.downloadTracker;

        a0 renderersFactory =
                new a0(appContext);
        renderersFactory.b = 0;

        m_2 state =
                downloadTracker.downloads.get(fi.originalLink);

        if (state != null) {
            g.e.a.b.i1.u.j(
                    downloadTracker.context,
                    DownloadService.class,
                    state.a.b, 0, false);
            return;
        }

        // Any earlier preparation is released and its dialog closed, so at most one
        // DownloadStarter is active.
        DownloadTracker.DownloadStarter helper = downloadTracker.helper;
        if (helper != null) {
            helper.downloadHelper.j();
            if (helper.trackSelectionDialog != null)
                helper.trackSelectionDialog.b1(false, false);
        }

        Context context = downloadTracker.context;
        g.e.a.b.o1.m_2.a dataSourceFactory = downloadTracker.dataSourceFactory;

        Uri uri = Uri.parse(fi.link);
        // Only types 0 to 3 are handled, and any other value throws IllegalStateException. The
        // progressive case gets no media source and an empty renderer array.
        int type = h0.Q(uri, null);
        q downloadHelper;
        switch (type) {
            case 0:
                downloadHelper =
                        new q("dash", uri,
                                null, q.b(q.q, uri,
                                dataSourceFactory, null, null), q.d(context),
                                h0.I(renderersFactory));
                break;
            case 1:
                downloadHelper =
                        new q("ss", uri,
                                null,
                                q.b(q.r, uri,
                                        dataSourceFactory, null, null), q.d(context),
                                h0.I(renderersFactory));
                break;
            case 2:
                downloadHelper =
                        new q("hls", uri,
                                null, q.b(q.s, uri,
                                dataSourceFactory, null, null), q.d(context),
                                h0.I(renderersFactory));
                break;
            case 3:
                downloadHelper = new q("progressive", uri,
                        null, null, q.d(context), new g.e.a.b.u[0]);
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
        // Preparation continues asynchronously. Results arrive through the DownloadStarter
        // callbacks.
        downloadTracker.helper =
                downloadTracker.new DownloadStarter(fm, downloadHelper, fi);
    }
}
