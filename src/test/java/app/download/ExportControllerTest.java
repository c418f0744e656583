/*
 * Tests ExportController.runExport. A PDF is copied under the cache's exported folder and opened
 * in PdfViewerActivity. Another kind of file is offered to other apps by ACTION_VIEW on a
 * FileProvider content URI. A link that cannot be fetched ends in the failure toast.
 */
package app.download;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.PdfViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.MediaApi;
import support.ServerTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ExportControllerTest extends ServerTest {

    /**
     * Runs one export titled "Notes" and returns the first activity intent started after it. The
     * intent is captured into a one-element array inside the polling lambda.
     */
    public static Intent export(FragmentActivity activity, String folder, Uri uri, Uri encryptedUri, String ext) {
        new ExportController(activity).runExport(folder, uri, encryptedUri, "Notes", ext);
        Intent[] started = new Intent[1];
        waitFor("the exported file opened", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void exportsThroughTheDownloadCacheAndOpensTheCopy() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Intent pdf = export(activity, "report42", Uri.parse(server.baseUrl() + "main/media/notes.pdf"), null, ".pdf");
        assertEquals(PdfViewerActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("Notes", pdf.getStringExtra("caption"));
        File file = new File(activity.getCacheDir(), "exported/report42/notes.pdf");
        assertEquals(file.getPath(), pdf.getStringExtra("file"));
        assertArrayEquals(MediaApi.FILES.get("media/notes.pdf"), Files.readAllBytes(file.toPath()));

        // other files go to another app through the FileProvider, the extension added when missing
        Intent text = export(activity, "file5", Uri.parse(server.baseUrl() + "main/media/lesson.srt"), null, ".txt");
        assertEquals(Intent.ACTION_VIEW, text.getAction());
        // The name lesson.srt from the link already has an extension, so the ".txt" passed in is
        // not appended.
        assertEquals("content://com.welmenex.amoozaa.provider/exported/file5/lesson.srt", text.getDataString());

        // This link is not served, so no activity starts, and the test waits for the toast
        // instead.
        new ExportController(activity).runExport("file6", Uri.parse(server.baseUrl() + "main/media/missing"), null, "Gone", ".pdf");
        waitFor("the failure toast", () -> ShadowToast.getLatestToast() != null);
        // The message is read from the toast_text view of the app's toast layout, the view
        // BetterActivity.showToast fills.
        assertEquals(activity.getString(R.string.download_export_failed),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }
}
