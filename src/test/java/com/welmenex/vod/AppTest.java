/*
 * Starts the app against the test server and checks what its start does: it reports the device's
 * installation under the installation id, it keeps the server's update info and flags an update,
 * and the splash text is drawn in the default font.
 */
package com.welmenex.vod;

import android.os.Looper;
import android.widget.TextView;

import com.welmenex.amoozaa.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import app.util.AppUtils;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppTest extends ServerTest {

    @Test
    public void startReportsTheInstallationKeepsTheUpdateAndSetsTheFont() throws Exception {
        // Moves the main looper's clock on by one second, so work the app posted with a delay runs
        // before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the installation report and the update check", () ->
                server.data("core").has("installations") && App.getApplication().updateInfo.versionCode > 0);

        JSONArray installations = server.data("core").getJSONArray("installations");
        assertEquals(AppUtils.getInstallationId(context()), installations.getJSONObject(0).getString("pushe_id"));
        assertEquals("18", installations.getJSONObject(0).getString("service_id"));
        // the seed holds 10400, newer than the app's 10305
        assertEquals(10400, App.getApplication().updateInfo.versionCode);
        assertTrue(App.getApplication().updateAvailable);

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        TextView text = splash.findViewById(R.id.splash_error);
        // assertSame asks for the very object the font loader gives for the default font file, so
        // the text view must take its typeface from that loader.
        assertSame(TypefaceUtils.load(context().getAssets(), context().getString(R.string.font_default_file)),
                text.getTypeface());
    }
}
