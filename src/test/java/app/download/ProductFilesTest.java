/*
 * Tests the files of a product. The first test goes through ProductActivity: it plays a video
 * file, runs its download button through waiting, paused, downloaded and removed, and opens a
 * document file. The second binds a ProductFilesAdapter row by hand, sets each download state in
 * the tracker, and checks the row's state label and button state.
 */
package app.download;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.abdularis.buttonprogress.DownloadButtonProgress;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadProgress;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.App;
import com.welmenex.vod.PdfViewerActivity;
import com.welmenex.vod.market.product.ProductActivity;
import com.welmenex.vod.market.product.ProductActivityTest;
import com.welmenex.vod.player.PlayerActivity;

import app.home.model.FileItem;
import app.market.productlist.ProductFilesAdapter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Collections;

import support.ServerTest;

import static com.welmenex.vod.market.product.ProductActivityTest.open;
import static com.welmenex.vod.market.product.ProductActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w400dp-h1600dp")
public class ProductFilesTest extends ServerTest {

    @After
    public void closeScreens() {
        // Closes the screens the tests opened through ProductActivityTest.open, after each test.
        ProductActivityTest.closeAll();
    }

    @Test
    public void filesPlayDownloadPauseRemoveAndOpen() {
        Application app = (Application) context();
        // Product 1 shows one item, and clicking it lists two files: a video and a document.
        ProductActivity product = open(1);
        ListView items = product.findViewById(R.id.product_items);
        waitFor("the item", () -> items.getChildCount() == 1);
        items.performItemClick(items.getChildAt(0), 0, 0);
        RecyclerView files = product.findViewById(R.id.product_files);
        waitFor("its files", () -> files.getChildCount() == 2);
        View video = files.getChildAt(0), notes = files.getChildAt(1);
        assertEquals("Video 1", text(video, R.id.file_title));
        assertEquals("Not downloaded", text(video, R.id.file_download_progress_state));

        // The video's view button starts PlayerActivity with a streamLink pointing at the file's
        // media URL.
        video.findViewById(R.id.file_view_btn).performClick();
        Intent play = shadowOf(product).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("streamLink").endsWith("/main/media/lesson.mp3"));

        // Without a validated network the download waits; a tap pauses it, the next resumes it.
        DownloadButtonProgress button = video.findViewById(R.id.file_download_btn);
        // The first tap puts the button into the indeterminate state at once, before the service
        // has run.
        button.performClick();
        assertEquals(DownloadButtonProgress.STATE_INDETERMINATE, button.getCurrState());
        // Each poll of state() runs the service and then reads the label. Here the text ends in an
        // ellipsis character, unlike "Waiting" in the downloads list.
        waitFor("waiting", () -> state(app, video, "Waiting…"));
        button.performClick();
        waitFor("paused", () -> state(app, video, "Paused"));
        // The network is validated only before the third tap, so the resumed download can finish;
        // a tap on the finished download then removes it.
        DownloadTestSupport.validateNetwork(app);
        button.performClick();
        waitFor("done", () -> state(app, video, "Downloaded"));
        assertEquals(DownloadButtonProgress.STATE_FINISHED, button.getCurrState());
        button.performClick();
        waitFor("removed", () -> state(app, video, "Not downloaded"));

        notes.findViewById(R.id.file_view_btn).performClick();
        // The loop drains started activities until one targets PdfViewerActivity, so any other
        // intent started earlier does not fail the check.
        waitFor("the document", () -> {
            Intent next = shadowOf(product).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(PdfViewerActivity.class.getName());
        });
    }

    /**
     * Passes pending service intents to the service, then reports whether the row's state label
     * equals the given text.
     */
    static boolean state(Application app, View row, String label) {
        DownloadTestSupport.runService(app);
        return text(row, R.id.file_download_progress_state).equals(label);
    }

    @Test
    public void rowsShowTheStateOfTheirDownload() {
        FileItem file = new FileItem(1, "P", "S");
        // With an empty title, a type 4 file is labelled "Audio 1" in the row.
        file.title = "";
        file.type = 4;
        file.link = file.originalLink = "http://x/a.mp3";
        file.downloadable = true;
        ProductFilesAdapter adapter = new ProductFilesAdapter(Collections.singletonList(file), null);
        ProductFilesAdapter.FileViewHolder row = (ProductFilesAdapter.FileViewHolder)
                adapter.onCreateViewHolder(new FrameLayout(context()), 0);
        adapter.onBindViewHolder(row, 0);
        // Binding starts refreshTimer. The test cancels it and calls refreshState itself, so each
        // state is checked exactly when it is set.
        adapter.refreshTimer.cancel();
        assertEquals("Audio 1", row.titleView.getText().toString());
        assertEquals(View.VISIBLE, row.downloadButton.getVisibility());
        assertEquals("Not downloaded", row.stateView.getText().toString());

        int[] states = {Download.STATE_QUEUED, Download.STATE_STOPPED, Download.STATE_FAILED,
                Download.STATE_RESTARTING, Download.STATE_COMPLETED, Download.STATE_DOWNLOADING};
        // FAILED reads "Paused" like STOPPED, with an idle button, and RESTARTING reads like
        // QUEUED. For DOWNLOADING, 2048 of 4096 bytes are shown in decimal units as "2.05 kB of
        // 4.1 kB".
        String[] labels = {"Waiting…", "Paused", "Paused", "Waiting…", "Downloaded", "2.05 kB of 4.1 kB"};
        int[] buttons = {DownloadButtonProgress.STATE_INDETERMINATE, DownloadButtonProgress.STATE_IDLE,
                DownloadButtonProgress.STATE_IDLE, DownloadButtonProgress.STATE_INDETERMINATE,
                DownloadButtonProgress.STATE_FINISHED, DownloadButtonProgress.STATE_DETERMINATE};
        DownloadProgress progress = new DownloadProgress();
        progress.bytesDownloaded = 2048;
        progress.percentDownloaded = 50;
        DownloadRequest request = new DownloadRequest.Builder(file.originalLink, Uri.parse(file.link)).build();
        for (int i = 0; i < states.length; i++) {
            // Each pass replaces the tracker's entry under originalLink, the key that the row
            // looks up.
            App.getDownloadController().downloadTracker.downloads.put(file.originalLink,
                    new Download(request, states[i], 0, 0, 4096, 0, states[i] == Download.STATE_FAILED ? 1 : 0, progress));
            row.refreshState();
            assertEquals(labels[i], row.stateView.getText().toString());
            assertEquals(buttons[i], row.downloadButton.getCurrState());
        }
        // The button's progress of 50 comes from percentDownloaded, left over from the last pass,
        // DOWNLOADING.
        assertEquals(50, row.downloadButton.getCurrentProgress());

        // A non-downloadable file of type 6 hides both the download button and the state line.
        file.type = 6;
        file.downloadable = false;
        row.refreshState();
        assertEquals(View.GONE, row.downloadButton.getVisibility());
        assertEquals(View.GONE, row.stateView.getVisibility());
    }
}
