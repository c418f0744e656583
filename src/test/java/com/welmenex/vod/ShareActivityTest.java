/*
 * Checks the two ways the share screen shares the app: as a text message with the store link, or
 * as its own installed package copied into the cache and handed out through the file provider.
 * Each share is also logged to analytics with an item name, which lastShared reads back after each
 * click.
 */
package com.welmenex.vod;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.amoozaa.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import support.ServerTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ShareActivityTest extends ServerTest {

    /**
     * Reads the item name of the newest logged event; with no event logged, the index is -1 and
     * the call throws.
     */
    private static String lastShared(List<FirebaseAnalytics.LoggedEvent> events) {
        return events.get(events.size() - 1).params.getString(FirebaseAnalytics.Param.ITEM_NAME);
    }

    @Test
    public void sharesTheAppsLinkOrItsOwnApkThroughTheFileProvider() throws Exception {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        share.findViewById(R.id.share_link_btn).performClick();
        Intent text = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals(share.getString(R.string.share_message,
                "https://play.google.com/store/apps/details?id=com.welmenex.amoozaa"), text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("APP_LINK", lastShared(share.firebaseAnalytics.events));

        byte[] apk = "the installed package".getBytes();
        File installed = File.createTempFile("base", ".apk");
        Files.write(installed.toPath(), apk);
        // Points the app's package path at a temp file with known bytes, so the copy made in the
        // cache can be compared byte for byte.
        share.getApplicationInfo().sourceDir = installed.getPath();
        share.findViewById(R.id.share_apk_btn).performClick();
        Intent file = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", file.getType());
        Uri stream = file.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.welmenex.amoozaa.provider/extracted_apk/amoozaa.apk", stream.toString());
        // The copy lands in the cache's ExtractedApk folder under a fixed name, the file that the
        // provider's extracted_apk path turns into the content URI checked above.
        assertArrayEquals(apk, Files.readAllBytes(new File(share.getCacheDir(), "ExtractedApk/amoozaa.apk").toPath()));
        assertEquals("APP_FILE", lastShared(share.firebaseAnalytics.events));
    }
}
