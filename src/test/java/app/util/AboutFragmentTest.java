/*
 * Opens the main screen's navigation drawer at its about entry under Robolectric and checks the
 * about fragment it shows: the version label, how the footer text begins, and that tapping the
 * logo starts a view intent for the studio's web address.
 */
package app.util;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutFragmentTest extends ServerTest {

    @Test
    public void drawerOpensAboutWithVersionAndTextAndTheLogoOpensTheStudiosSite() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu()
                .performIdentifierAction(R.id.drawer_about, 0);
        // The drawer action commits the about fragment through the main looper, so the looper is
        // idled before the fragment is looked up by its tag; otherwise it may not be added yet.
        shadowOf(Looper.getMainLooper()).idle();

        View about = main.getSupportFragmentManager().findFragmentByTag("about").getView();
        assertEquals("Version 1.3.5.g", ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_footer)).getText().toString()
                .startsWith("Amoozaa brings video courses"));
        about.findViewById(R.id.about_logo_image).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.studio.example", site.getDataString());
    }
}
