/*
 * Lists the stored downloads and lets each row open, pause, resume or remove its file. onResume
 * registers the activity with the controller's download tracker and starts a once-a-second refresh
 * loop; onPause undoes both, so updates only run while the screen is visible. Each refresh
 * rebuilds every row from the tracker's downloads, reading the file's details from the FileItem
 * stored in the request data. onCreate must initialize the download manager before onResume uses
 * the tracker.
 */
package com.welmenex.vod.download;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.offline.Download;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.App;

import app.download.DownloadController;
import app.download.DownloadTracker;
import app.download.ExportController;
import app.home.model.FileItem;
import app.util.AppUtils;

import ir.yrajabi.BetterActivity;

import java.util.List;

/**
 * The stored downloads (opened from the splash's downloads button): each row shows its state and
 * plays or opens a finished file offline, pauses or resumes it, or removes it.
 */
public class DownloadsActivity extends BetterActivity implements DownloadTracker.DownloadListener {

    public DownloadController controller;
    public ViewGroup listView;
    /**
     * Bound to the main looper so the refresh loop touches views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Progress is not reported by the manager's listener, so the rows refresh each second. */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Reposts itself, so the loop continues until onPause removes the callback.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        listView = findViewById(R.id.downloads_list);
        controller = App.getDownloadController();
        // Needed before onResume, which reads controller.downloadTracker.
        controller.initDownloadManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.downloadTracker.listeners.add(this);
        // Runs a refresh at once and starts the loop, so the list is current without waiting a
        // second.
        refreshRunnable.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.downloadTracker.listeners.remove(this);
        // Without this the loop would keep rebuilding rows while the screen is not visible.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onDownloadAdded(Download downloadState) {
        refresh();
    }

    @Override
    public void onDownloadRemoved(Download downloadState) {
        refresh();
    }

    public static FileItem getFileItem(Download download) {
        try {
            // Request data holds the serialized FileItem; if it cannot be read the row falls back
            // to the request id and its open and pause buttons are disabled or hidden.
            return (FileItem) AppUtils.deserializeObject(download.request.data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The state line of a row, e.g. "Downloading 40%" or "Paused".
     */
    public static String getStateText(android.content.Context context, Download download) {
        switch (download.state) {
            case Download.STATE_DOWNLOADING:
                // An unknown percentage is reported as a negative value, which Math.max turns into
                // 0; 39.6 rounds to 40.
                return context.getString(R.string.downloads_state_downloading, Math.round(Math.max(0, download.getPercentDownloaded())));
            case Download.STATE_COMPLETED:
                return context.getString(R.string.downloads_state_completed);
            case Download.STATE_STOPPED:
                return context.getString(R.string.downloads_state_paused);
            case Download.STATE_FAILED:
                return context.getString(R.string.downloads_state_failed);
            case Download.STATE_REMOVING:
                return context.getString(R.string.downloads_state_removing);
            // Covers the remaining states, such as queued and restarting.
            default:
                return context.getString(R.string.downloads_state_queued);
        }
    }

    public final void refresh() {
        List<Download> downloads = controller.downloadTracker.getDownloads();
        findViewById(R.id.downloads_empty).setVisibility(downloads.isEmpty() ? View.VISIBLE : View.GONE);
        // Every row is rebuilt on each refresh, so rows keep no state of their own between calls.
        listView.removeAllViews();
        for (Download download : downloads) {
            FileItem item = getFileItem(download);
            View row = LayoutInflater.from(this).inflate(R.layout.downloads_row, listView, false);
            row.setTag(download.request.id);
            ((TextView) row.findViewById(R.id.downloads_row_title)).setText(
                    item != null ? item.title : download.request.id);
            ((TextView) row.findViewById(R.id.downloads_row_state)).setText(getStateText(this, download));

            View open = row.findViewById(R.id.downloads_row_open);
            // Enabled only for a finished download whose FileItem could be read, which keeps
            // openFile from getting a null item.
            open.setEnabled(download.state == Download.STATE_COMPLETED && item != null);
            open.setOnClickListener(v -> openFile(item));

            TextView pause = row.findViewById(R.id.downloads_row_pause);
            // Captured when the row is built; the click acts on the state of that moment, and the
            // next refresh updates the label.
            boolean stopped = download.state == Download.STATE_STOPPED;
            pause.setText(stopped ? R.string.downloads_resume : R.string.downloads_pause);
            // Finished downloads have nothing to pause, and rows without a FileItem cannot be
            // restarted.
            pause.setVisibility(download.state == Download.STATE_COMPLETED || item == null ? View.GONE : View.VISIBLE);
            pause.setOnClickListener(v -> {
                // removeDownload stops the download (stop reason 1); startDownload resumes a known one.
                if (stopped)
                    controller.startDownload(getSupportFragmentManager(), item, null);
                else
                    controller.removeDownload(item);
            });

            // Removal goes through the service by request id; false means the service is not
            // started in the foreground.
            row.findViewById(R.id.downloads_row_remove).setOnClickListener(v ->
                    DownloadService.sendRemoveDownload(this, DownloadService.class, download.request.id, false));
            listView.addView(row);
        }
    }

    /**
     * Video and audio play in the player (from the download cache); other files are exported and
     * opened.
     */
    public final void openFile(FileItem item) {
        if (item.type == 2 || item.type == 4) {
            AppUtils.openVideoPlayer(this, item.title, item, null);
        } else {
            // The export key is built from the item id, e.g. id 7 gives "file7", and the file
            // extension comes from TYPE_NAMES at the item's type.
            new ExportController(this).runExport("file" + item.id, Uri.parse(item.link), null, item.title,
                    "." + FileItem.TYPE_NAMES[item.type]);
        }
    }
}
