/*
 * Tests WebActivity and the link routing of AppUtils.openLink. Some URLs stay inside the WebView
 * and the rest go out as ACTION_VIEW intents; a main-frame error shows an error page with a retry
 * button; back moves through the page history and then closes the activity. open sets the activity
 * and webView fields that client, clickLink and pressBack read, so it must run first in each test.
 */
package com.welmenex.vod.web;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmenex.amoozaa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import app.util.AppUtils;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebActivityTest extends ServerTest {

    private static final String PAGE = "http://learnapp.example/web/help.html";

    private WebActivity activity;
    private WebView webView;

    /**
     * setup() runs the full create, start and resume cycle before the WebView is looked up.
     */
    private ShadowWebView open(Intent intent) {
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * The returned intent is null when the link stays inside the WebView, and an ACTION_VIEW
     * intent for the URL when it is sent out.
     */
    private Intent clickLink(String url) {
        client().shouldOverrideUrlLoading(webView, url);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Presses back on the page: the shadow WebView does not hand keys to its key listener. */
    private void pressBack() {
        // Reads the key listener from View's private ListenerInfo through reflection, then sends
        // it a back key-up event.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Only isForMainFrame varies; the URL is always PAGE.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PAGE); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
        };
    }

    @Test
    public void appLinkOpensThePageAndBrowsesItsSitesWithRetryAndBack() {
        // an app link with /web opens WebActivity through AppUtils.openLink
        AppUtils.openLink(context(), PAGE, "Help");
        // openLink starts WebActivity, and the recorded intent is then used to build it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        ShadowWebView shadow = open(started);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        // The caption given to openLink becomes the activity title.
        assertEquals("Help", activity.getTitle().toString());

        // a link to an allowed site stays inside, another one opens outside
        assertNull(clickLink("https://pay.shaparak.ir/pay?id=3"));
        // An allowed site loads inside the WebView and starts no activity.
        assertEquals("https://pay.shaparak.ir/pay?id=3", shadow.getLastLoadedUrl());
        Intent outside = clickLink("https://elsewhere.example/page");
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/page", outside.getDataString());

        // a failed page shows the error page with retry; retry loads the page again
        client().onReceivedError(webView, request(true), error(WebViewClient.ERROR_HOST_LOOKUP));
        // A main-frame error loads the bundled asset error page, shows the retry button, and picks
        // a message from the error code.
        assertEquals("file:///android_asset/errorpage.html", shadow.getLastLoadedUrl());
        View retry = activity.findViewById(R.id.web_retry_btn);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(activity.getString(R.string.web_connection_error),
                ((android.widget.TextView) activity.findViewById(R.id.web_error_message)).getText().toString());
        retry.performClick();
        // Retry reloads PAGE and hides the button again.
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, retry.getVisibility());

        // back goes back in the page's history, then closes
        shadow.setCanGoBack(true);
        // When the page can go back, back calls goBack once and leaves the activity open; when it
        // cannot, back finishes the activity.
        pressBack();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheAllowedHostsStayInsideAndOnlyTheMainFrameFails() {
        ShadowWebView shadow = open(new Intent(context(), WebActivity.class).putExtra("url", PAGE));
        // Pages stay inside for the exact allowed hosts, their www forms and the /web pages of the
        // app's own host, over both http and https.
        for (String inside : new String[]{"http://main-site.example/a", "https://www.main-site.example/b",
                "http://learnapp.example/web/c", "https://shaparak.ir/d"})
            assertNull(inside, clickLink(inside));
        // Hosts that only contain an allowed name, such as a prefixed name or an allowed name
        // followed by another domain, go out, and so does the ftp scheme on an allowed host.
        for (String outside : new String[]{"https://xshaparak.ir/e", "ftp://main-site.example/f",
                "https://learnapp.example.evil.example/g"})
            assertEquals(outside, clickLink(outside).getDataString());

        // a failed image or script leaves the page; a timeout of the page has its own message
        client().onReceivedError(webView, request(false), error(WebViewClient.ERROR_CONNECT));
        // An error on a subresource leaves the page in place, so the retry button stays GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.web_retry_btn).getVisibility());
        client().onReceivedError(webView, request(true), error(WebViewClient.ERROR_TIMEOUT));
        assertEquals("file:///android_asset/errorpage.html", shadow.getLastLoadedUrl());
        // A main-frame timeout shows the timeout message instead of the connection message.
        assertEquals(activity.getString(R.string.web_timeout_error),
                ((android.widget.TextView) activity.findViewById(R.id.web_error_message)).getText().toString());
    }

    @Test
    public void openLinkRoutesAppWebLinksInsideAndPinsOtherAppLinks() {
        AppUtils.openLink(context(), "http://learnapp.example/course/12", null);
        Intent appLink = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, appLink.getAction());
        // An app link outside /web is opened as ACTION_VIEW restricted to this app's own package.
        assertEquals(context().getPackageName(), appLink.getPackage());

        AppUtils.openLink(context(), "https://elsewhere.example/web/x", "Caption");
        Intent external = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        // A /web path on any other host is not routed inside: the intent has no package, so any
        // app can handle it.
        assertNull(external.getPackage());
        assertEquals("https://elsewhere.example/web/x", external.getDataString());
    }
}
