/*
 * Runs the splash screen through its main cases. A saved user is refreshed from the server before
 * the main screen opens, and a rejected token clears the saved user. A server failure shows a
 * retry button that loads again, and leaving the screen in its first second holds the load until
 * it is shown again. Going offline shows the no-internet text with a downloads button. startSplash
 * and waitForStarted hold the steps the tests share.
 */
package com.welmenex.vod;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.welmenex.amoozaa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.CoreApi;
import stubserver.StubServer;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends ServerTest {

    private SplashActivity startSplash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Moves the main looper's clock on by one second, so work the splash posts with a delay of
        // up to a second gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash;
    }

    private static Intent waitForStarted(SplashActivity splash) {
        // getNextStartedActivity takes the intent off the queue, so the condition keeps what it
        // took in a one-slot array, which the lambda may write to where a plain local could not
        // be.
        Intent[] started = new Intent[1];
        waitFor("the next screen", () -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void savedUserIsRefreshedAndMainOpens() {
        loginAs(7, "token-of-sara");
        SplashActivity splash = startSplash();

        assertEquals(MainActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
        // The saved name comes from the server's answer, which shows the saved user was refreshed
        // before the main screen opened.
        assertEquals("Sara Ahmadi", context().getSharedPreferences("user", 0).getString("name", null));
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void rejectedUserIsForgottenAndMainStillOpens() {
        loginAs(7, "an-old-token");
        SplashActivity splash = startSplash();

        assertEquals(MainActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
        // A cleared id means the saved login was dropped after the server refused the old token,
        // yet the main screen still opened.
        assertNull(context().getSharedPreferences("user", 0).getString("id", null));
    }

    @Test
    public void serverErrorShowsRetryAndRetryLoadsAgain() {
        loginAs(7, "token-of-sara");
        AtomicInteger calls = new AtomicInteger();
        // The first call to the user endpoint throws; every later call returns the logged-in user,
        // so only the first load fails.
        server.route(StubServer.MAIN, "GET", "v1/user", request -> {
            if (calls.incrementAndGet() == 1)
                throw new IllegalStateException("down for a moment");
            return StubServer.Response.ok(StubServer.obj("user", CoreApi.userJson(server.authUser(request))));
        });
        SplashActivity splash = startSplash();
        View retry = splash.findViewById(R.id.splash_retry_btn);
        waitFor("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(context().getString(R.string.network_null_response),
                ((TextView) splash.findViewById(R.id.splash_error)).getText().toString());

        retry.performClick();
        assertEquals(MainActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
        // Exactly two calls: the failed first load and the one retry, with no extra request in
        // between.
        assertEquals(2, calls.get());
    }

    @Test
    public void leavingWithinTheFirstSecondHoldsTheLoadingUntilShownAgain() {
        loginAs(7, "token-of-sara");
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Pausing and stopping before any time passes leaves the screen while it is still within
        // its first second.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds later the progress is still hidden and nothing has started, so the load
        // waited for the screen to come back.
        assertEquals(View.GONE, controller.get().findViewById(R.id.splash_progress).getVisibility());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), waitForStarted(controller.get()).getComponent().getClassName());
    }

    @Test
    public void offlineShowsTheNoInternetTextAndTheStoredDownloads() throws Exception {
        // A completed download in the player's download index gives the offline screen something
        // to offer, which is why the downloads button is expected to show.
        new DefaultDownloadIndex(new ExoDatabaseProvider(context())).putDownload(new Download(
                new DownloadRequest.Builder("http://127.0.0.1/lesson.mp4", Uri.parse("http://127.0.0.1/lesson.mp4")).build(),
                Download.STATE_COMPLETED, 0, 0, 100, 0, 0));
        // With the server stopped and no active network, the app sees no connection at all.
        server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = startSplash();
        TextView error = splash.findViewById(R.id.splash_error);

        waitFor("the error text", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(context().getString(R.string.connection_error_no_internet), error.getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_downloads_btn).getVisibility());
        // Offline, the splash stays open instead of moving on to another screen.
        assertFalse(splash.isFinishing());
    }
}
