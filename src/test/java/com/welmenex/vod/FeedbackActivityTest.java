/*
 * Follows the feedback screen's two buttons. The mail button opens a chooser around a mailto
 * intent whose body starts with the footer, the user id and the app version. The comments button
 * opens the rate screen and closes feedback, and the rate screen then opens the store page, shows
 * a wait toast and closes itself.
 */
package com.welmenex.vod;

import android.content.Intent;
import android.widget.TextView;

import com.welmenex.amoozaa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackActivityTest extends ServerTest {

    @Test
    public void mailCarriesTheFooterAndCommentsOpenTheStorePage() {
        // User 7 is logged in so that the mail body carries that id on its uid line.
        loginAs(7, "token-of-sara");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.feedback_email_btn).performClick();
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent in its EXTRA_INTENT extra, so the mail is read
        // from there.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@support.example", mail.getDataString());
        assertEquals("Amoozaa", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith(feedback.getString(R.string.feedback_email_footer) + "\nuid: 7\nAppVer: 1.3.5.g"));

        feedback.findViewById(R.id.feedback_comments_btn).performClick();
        Intent rate = shadowOf(feedback).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertTrue(feedback.isFinishing());

        // The rate screen is built from the very intent feedback started, and it acts as soon as
        // it is set up, with no click.
        RateActivity rateActivity = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        Intent store = shadowOf(rateActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.welmenex.amoozaa", store.getDataString());
        assertEquals(rateActivity.getString(R.string.toast_please_wait),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        assertTrue(rateActivity.isFinishing());
    }
}
