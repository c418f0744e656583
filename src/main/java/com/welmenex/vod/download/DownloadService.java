/*
 * Runs ExoPlayer's downloads in a foreground service using the download manager held by the app's
 * DownloadController. getDownloadManager makes sure the controller has built its manager before
 * handing it over. The progress notification comes from a helper created once and kept on the
 * controller, so later calls reuse it.
 */
package com.welmenex.vod.download;

import android.app.Notification;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.App;

import app.download.DownloadController;

import java.util.List;

/**
 * ExoPlayer's download service over the app's one download manager
 * (App.getDownloadController()); it runs the downloads with a progress notification.
 */
public class DownloadService extends com.google.android.exoplayer2.offline.DownloadService {

    public static final String CHANNEL_ID = "download_channel";

    public DownloadService() {
        // The 1 is the foreground notification id; the notification is refreshed at ExoPlayer's
        // default interval on the channel with this id.
        super(1, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, CHANNEL_ID,
                R.string.exo_download_notification_channel_name, 0);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        // Initializing here covers the service being started before any screen has set up the
        // manager.
        DownloadController controller = App.getDownloadController();
        controller.initDownloadManager();
        return controller.downloadManager;
    }

    @Override
    protected Scheduler getScheduler() {
        // With no scheduler, downloads are not restarted by the system after the service stops.
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        DownloadController controller = App.getDownloadController();
        if (controller.notificationHelper == null)
            controller.notificationHelper = new DownloadNotificationHelper(this, CHANNEL_ID);
        // Builds ExoPlayer's progress notification for the current downloads with no content
        // intent and no message.
        return controller.notificationHelper.buildProgressNotification(this,
                R.drawable.exo_notification_small_icon, null, null, downloads);
    }
}
