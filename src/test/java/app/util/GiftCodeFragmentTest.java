/*
 * Checks the gift-code dialog against the test server. A logged-in user opens it from the drawer,
 * and an empty entry is stopped at the field. An unknown code leaves the dialog open and shows the
 * server's refusal as a toast. The help link opens an in-app web page, and a good code closes the
 * dialog. Finally, the last logged request is read to confirm which form fields the check posted.
 */
package app.util;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;
import br.com.simplepass.loadingbutton.presentation.State;

import com.google.android.material.navigation.NavigationView;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.MainActivity;
import com.welmenex.vod.web.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GiftCodeFragmentTest extends ServerTest {

    @Test
    public void codeIsCheckedOnTheServerAndAGoodOneClosesTheDialog() {
        // The user id 7 given here is the one the posted user_id must match at the end.
        loginAs(7, "token-of-sara");
        // the app's start sets up the installation (with the version code sent) after a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu()
                .performIdentifierAction(R.id.drawer_giftcode, 0);
        shadowOf(Looper.getMainLooper()).idle();
        GiftCodeFragment dialog = (GiftCodeFragment) main.getSupportFragmentManager().findFragmentByTag("giftcode");
        View view = dialog.getView();
        EditText code = view.findViewById(R.id.giftcode);
        CircularProgressButton submit = view.findViewById(R.id.giftcode_submit);

        // an empty code is refused before anything is sent
        submit.performClick();
        assertEquals(main.getString(R.string.error_field_must_not_be_empty), code.getError().toString());

        // an unknown code: the server's message shows and the dialog stays
        code.setText("NOPE");
        submit.performClick();
        // The check runs asynchronously, so waitFor polls until the toast text matches instead of
        // asserting at once. The button then being back at IDLE shows its progress state was reset
        // after the refusal.
        waitFor("the refusal", () -> "This gift code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(State.IDLE, submit.getState());
        assertTrue(dialog.isAdded());

        // the help link opens the gift-code page inside the app
        view.findViewById(R.id.giftcode_about_link).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://learnapp.example/web/giftcode.html", page.getStringExtra("url"));

        // a good code is accepted and closes the dialog
        code.setText("WELCOME50");
        submit.performClick();
        waitFor("the dialog to close", () -> !dialog.isAdded());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Gift code accepted"));
        // The server log keeps requests in order, so its last entry is the check made with the
        // good code. The versioncode field is expected because the one-second idle at the start
        // let the installation setup run before the main screen opened.
        String sent = server.log.get(server.log.size() - 1);
        assertTrue(sent, sent.startsWith("POST /service/voucher/check"));
        assertTrue(sent, sent.contains("user_id=7") && sent.contains("service_id=18")
                && sent.contains("versioncode=10305") && sent.contains("code=WELCOME50"));
    }
}
