/*
 * Tests DownloadController against the test server and ExoPlayer's download manager, handing each
 * service intent the app starts to DownloadService through DownloadTestSupport. The first test
 * follows one file through queued, stopped, resumed and completed, then checks the stop reason,
 * the cached bytes and the file item kept in the request. The second starts an HLS master playlist
 * of several variants, picks the last track in the track selection dialog, and checks that only
 * that variant's segments were fetched. The static helpers file, addDecoder, state and download
 * are shared with the other download tests.
 */
package app.download;

import android.app.Application;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.App;
import com.welmenex.vod.download.DownloadsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import app.home.model.FileItem;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DownloadControllerTest extends ServerTest {

    /**
     * link is the URL that is fetched, while originalLink is the key the download is stored under
     * in downloadTracker.downloads, which state() looks up.
     */
    public static FileItem file(String link, String key) {
        FileItem item = new FileItem(3, "Course", "1");
        item.id = 31;
        item.title = "Lesson 1";
        item.type = 2;
        item.link = link;
        item.originalLink = key;
        return item;
    }

    /** Robolectric's codec list is empty: a decoder makes the tracks of its format playable. */
    public static void addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.decoder")
                .setCapabilities(capabilities.build()).build());
        // The decoder info cache is cleared so the codec just added is seen on the next query
        // instead of an earlier cached answer.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * Returns -1 when the tracker holds no download for the key, a value that none of Download's
     * STATE_ constants takes.
     */
    static int state(String key) {
        Download download = App.getDownloadController().downloadTracker.downloads.get(key);
        return download == null ? -1 : download.state;
    }

    /** Starts the download of a file and runs it to the end in the download service. */
    static void download(FragmentActivity activity, FileItem item) {
        Application app = (Application) context();
        App.getDownloadController().startDownload(activity.getSupportFragmentManager(), item, null);
        // The network is validated only after the start, so the download first waits in the queue.
        // Each poll passes any newly started service intents to the service before checking for
        // STATE_COMPLETED.
        DownloadTestSupport.validateNetwork(app);
        waitFor("the download", () -> {
            DownloadTestSupport.runService(app);
            return state(item.originalLink) == Download.STATE_COMPLETED;
        });
    }

    @Test
    public void startDownloadQueuesInTheServicePausesResumesAndCompletes() {
        Application app = (Application) context();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DownloadController controller = App.getDownloadController();
        controller.initDownloadManager();
        FileItem item = file(server.baseUrl() + "main/media/lesson.mp3", "lesson-1");

        // without a validated network the download waits in the queue
        controller.startDownload(activity.getSupportFragmentManager(), item, null);
        // Each poll hands the intents that startDownload sent to the service. The download stops
        // at STATE_QUEUED because the network is still unvalidated.
        waitFor("queued", () -> {
            DownloadTestSupport.runService(app);
            return state("lesson-1") == Download.STATE_QUEUED;
        });
        // Removing a download that is still queued stops it rather than deleting it: the tracker
        // keeps the download in STATE_STOPPED with stop reason 1.
        controller.removeDownload(item);
        waitFor("paused", () -> {
            DownloadTestSupport.runService(app);
            return state("lesson-1") == Download.STATE_STOPPED;
        });
        assertEquals(1, controller.downloadTracker.downloads.get("lesson-1").stopReason);
        // a second start of a known download resumes it
        controller.startDownload(activity.getSupportFragmentManager(), item, null);
        waitFor("resumed", () -> {
            DownloadTestSupport.runService(app);
            return state("lesson-1") == Download.STATE_QUEUED;
        });

        // From here the wait does not run the service again; the service created earlier carries
        // the download to completion.
        DownloadTestSupport.validateNetwork(app);
        waitFor("completed", () -> state("lesson-1") == Download.STATE_COMPLETED);
        // 278 * 144 = 40032 bytes are expected in the cache under the link, counted from offset 0,
        // where -1 as the length means up to the end.
        assertEquals(278 * 144, controller.getDownloadCache().getCachedBytes(item.link, 0, -1));
        // the request carries the file, for the list of downloads
        assertEquals("Lesson 1", DownloadsActivity.getFileItem(controller.downloadTracker.downloads.get("lesson-1")).title);
    }

    @Test
    public void hlsOfSeveralVariantsAsksForTheTracksAndDownloadsTheChosenOne() {
        // A 32 kHz mono audio/mpeg decoder makes the variants' audio tracks selectable in the
        // dialog.
        addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 32000, 1)));
        Application app = (Application) context();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DownloadTestSupport.validateNetwork(app);
        App.getDownloadController().initDownloadManager();
        App.getDownloadController().startDownload(activity.getSupportFragmentManager(),
                file(server.baseUrl() + "main/media/hls/master.m3u8", "lesson-2"), null);

        // A one-element array lets the polling lambda store the dialog it finds.
        Fragment[] dialog = new Fragment[1];
        waitFor("the track dialog", () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (fragment instanceof TrackSelectionDialog)
                    dialog[0] = fragment;
            // The wait also requires the dialog's view, because the pages and the OK button are
            // looked up in it.
            return dialog[0] != null && dialog[0].getView() != null;
        });
        ViewGroup pages = dialog[0].getView().findViewById(R.id.track_selection_dialog_pages);
        // The dialog shows a single page, whose second child is its TrackSelectionView.
        assertEquals(1, pages.getChildCount());
        TrackSelectionView tracks = (TrackSelectionView) ((ViewGroup) pages.getChildAt(0)).getChildAt(1);
        // The last row is a track row; a click checks it, and OK confirms the choice of that one
        // variant.
        View lastTrack = tracks.getChildAt(tracks.getChildCount() - 1);
        assertTrue(lastTrack instanceof CheckedTextView);
        lastTrack.performClick();
        dialog[0].getView().findViewById(R.id.track_selection_dialog_ok).performClick();

        waitFor("the download", () -> {
            DownloadTestSupport.runService(app);
            return state("lesson-2") == Download.STATE_COMPLETED;
        });
        // The completed request carries stream keys, which record the chosen track.
        assertNotNull(App.getDownloadController().downloadTracker.downloads.get("lesson-2").request.streamKeys);
        // The server log shows the high variant's first segment fetched and none of the low
        // variant's.
        assertTrue(server.log.toString().contains("/main/media/hls/high/seg1.mp3"));
        assertFalse(server.log.toString().contains("/main/media/hls/low/seg1.mp3"));
    }
}
