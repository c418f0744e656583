/*
 * Tests DownloadsActivity. The first test covers the empty view, the row of a finished download,
 * offline playback from that row, and removal of the download. Playing offline is shown by the
 * server log keeping the same size from before the open tap until the player is ready. The second
 * test checks the state line text for each ExoPlayer download state.
 */
package app.download;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadProgress;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.App;
import com.welmenex.vod.download.DownloadsActivity;
import com.welmenex.vod.player.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.home.model.FileItem;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DownloadsActivityTest extends ServerTest {

    /**
     * Returns the text of the TextView with the given id inside a list row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheStoredDownloadsPlaysOneOfflineAndRemovesIt() {
        Application app = (Application) context();
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class).setup();
        DownloadsActivity activity = controller.get();
        // Before any download exists, the empty view is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloads_empty).getVisibility());
        FileItem item = DownloadControllerTest.file(server.baseUrl() + "main/media/lesson.mp3", "lesson-1");
        DownloadControllerTest.download(activity, item);

        ViewGroup list = activity.findViewById(R.id.downloads_list);
        // The row can appear first with an earlier state, so the wait also requires the
        // "Downloaded" text.
        waitFor("the row", () -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.downloads_row_state).equals("Downloaded"));
        View row = list.getChildAt(0);
        assertEquals("Lesson 1", text(row, R.id.downloads_row_title));
        // The pause control is hidden once the download is finished.
        assertEquals(View.GONE, row.findViewById(R.id.downloads_row_pause).getVisibility());

        // the finished file plays from the download cache, with no request to the server
        int requests = server.log.size();
        // The open button starts PlayerActivity with the download key as its uid extra. The test
        // builds that activity itself from the captured intent.
        row.findViewById(R.id.downloads_row_open).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("lesson-1", intent.getStringExtra("uid"));
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        waitFor("the player ready", () -> player.get().playbackController.player.getPlaybackState() == Player.STATE_READY);
        assertEquals(requests, server.log.size());
        // The player is paused and destroyed, and controller.resume() brings the list activity
        // back before its remove button is tapped.
        player.pause().destroy();

        controller.resume();
        // The remove intent reaches the service through runService. Afterwards the row is gone,
        // the empty view is back, and both the tracker and the cache hold nothing for the key.
        activity.findViewById(R.id.downloads_list).findViewById(R.id.downloads_row_remove).performClick();
        waitFor("the row removed", () -> {
            DownloadTestSupport.runService(app);
            return list.getChildCount() == 0;
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloads_empty).getVisibility());
        assertFalse(App.getDownloadController().downloadTracker.downloads.containsKey("lesson-1"));
        assertEquals(0, App.getDownloadController().getDownloadCache().getCachedBytes(item.link, 0, -1));
    }

    @Test
    public void stateLineOfEachDownloadState() {
        // One request is reused for every state; only the state, the stop reason (1 for STOPPED)
        // and the failure reason change.
        DownloadRequest request = new DownloadRequest.Builder("k", Uri.parse("http://127.0.0.1/a.mp3")).build();
        int[] states = {Download.STATE_QUEUED, Download.STATE_STOPPED, Download.STATE_DOWNLOADING, Download.STATE_COMPLETED,
                Download.STATE_FAILED, Download.STATE_REMOVING, Download.STATE_RESTARTING};
        // The texts line up with the states by index. RESTARTING reads "Waiting" like QUEUED, and
        // only DOWNLOADING shows the percentage, with 40f written as "40%".
        String[] texts = {"Waiting", "Paused", "Downloading 40%", "Downloaded", "Failed", "Removing", "Waiting"};
        for (int i = 0; i < states.length; i++) {
            DownloadProgress progress = new DownloadProgress();
            progress.percentDownloaded = 40f;
            Download download = new Download(request, states[i], 0, 0, 1000, states[i] == Download.STATE_STOPPED ? 1 : 0,
                    states[i] == Download.STATE_FAILED ? Download.FAILURE_REASON_UNKNOWN : 0, progress);
            assertEquals(texts[i], DownloadsActivity.getStateText(context(), download));
        }
    }
}
