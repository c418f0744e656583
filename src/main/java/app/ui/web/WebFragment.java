/*
 * Fragment that shows the page at its "url" argument in a WebView with JavaScript and pinch zoom.
 * A custom WebViewClient reloads links to three listed domains in place and hands all other links
 * to an activity chosen by an Intent. Connection and timeout errors show a local error page, a
 * message and a retry button, which reloads the original url. The host activity, when it
 * implements WebFragmentListener, hears URL changes and back requests once the page history is
 * exhausted.
 */
package app.ui.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmenex.amoozaa.R;

import app.base.BaseFragment;

import java.util.Locale;

public class WebFragment extends BaseFragment implements View.OnClickListener {

    public String url;
    public WebView webView;
    public TextView errorMessage;
    public ProgressBar progressBar;
    public Button retryButton;

    public WebFragmentListener listener;

    /**
     * Returns true, after setting the message text, only for host-lookup, connect and timeout
     * errors; any other code leaves the message unchanged and returns false.
     */
    public static boolean showErrorText(WebFragment webFragment, int errorCode) {
        boolean showErrorText = true;
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
                webFragment.errorMessage.setText(R.string.web_connection_error);
                break;

            case WebViewClient.ERROR_TIMEOUT:
                webFragment.errorMessage.setText(R.string.web_timeout_error);
                break;

            default:
                showErrorText = false;
        }
        return showErrorText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // url stays null without arguments, and with a null url no page loads.
        if (getArguments() != null)
            this.url = getArguments().getString("url");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_base_web, container, false);

        webView = (WebView) view.findViewById(R.id.webView);
        progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
        errorMessage = (TextView) view.findViewById(R.id.web_error_message);
        retryButton = (Button) view.findViewById(R.id.web_retry_btn);
        retryButton.setOnClickListener(this);

        // The client must be set before the first loadUrl so that its link handling and error
        // handling cover the first page.
        webView.setWebViewClient(new FragmentWebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // The WebView takes focus so it receives the back key through the listener below.
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        webView.setOnKeyListener((keyView, keyCode, event) -> {
            // Only the key release is handled, so one press acts once. The press itself is still
            // reported as unhandled.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    listener.onBackRequested();
                }
                return true;
            }
            return false;
        });

        // Error views start hidden and are shown only by the client's showError.
        errorMessage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        String url = this.url;
        if (url != null)
            webView.loadUrl(url);

        return view;
    }

    @Override
    public void onClick(View v) {
        errorMessage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        String url = this.url;
        if (url != null)
            webView.loadUrl(url);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // listener stays null when the host context doesn't implement WebFragmentListener; the
        // cast failure is swallowed.
        try {
            listener = (WebFragmentListener) context;
        } catch (ClassCastException e) {
        }
    }

    public class FragmentWebClient extends WebViewClient {

        /**
         * loading is true before any page starts and after a finish with no redirect pending.
         * redirecting marks a listed-domain link followed while a page was still loading.
         */
        public boolean loading = true;
        public boolean redirecting = false;

        /**
         * Does nothing for error codes that showErrorText rejects, so those errors leave the page
         * as the WebView shows it.
         */
        public final void showError(WebView webView, int errorCode) {
            if (WebFragment.showErrorText(WebFragment.this, errorCode)) {
                webView.loadUrl("file:///android_asset/errorpage.html");
                progressBar.setVisibility(View.GONE);
                errorMessage.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.requestFocus();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Marks a page as in progress; handleUrl uses this to tell a redirect from a fresh
            // click.
            loading = false;
            progressBar.setVisibility(View.VISIBLE);
            if (listener != null)
                listener.onUrlChanged(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!redirecting) {
                loading = true;
            }
            if (loading && !redirecting)
                progressBar.setVisibility(View.GONE);
            else redirecting = false;
        }

        /**
         * Takes over every navigation. Any scheme starting with "http" whose host is one of the
         * listed domains or a subdomain loads in this WebView. Anything else becomes an
         * ACTION_VIEW Intent.
         */
        public final boolean handleUrl(WebView view, Uri uri) {
            String host = uri.getHost();
            String scheme = uri.getScheme();
            if (scheme.startsWith("http") &&
                    (isHostOf(host, "main-site.example") || isHostOf(host, "learnapp.example") || isHostOf(host, "shaparak.ir"))) {
                if (!loading)
                    redirecting = true;
                loading = false;
                view.loadUrl(uri.toString());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                // Links with the app's own scheme prefix are limited to this app's package, so no
                // other app can take them.
                if (scheme.startsWith("amoozaa")) {
                    intent.setPackage(view.getContext().getPackageName());
                }
                WebFragment.this.startActivity(intent);
            }
            // Always true, because each URL has either been loaded here or passed to an activity.
            return true;
        }

        private boolean isHostOf(String host, String domain) {
            if (host == null)
                return false;
            String h = host.toLowerCase(Locale.ROOT);
            return h.equals(domain) || h.endsWith("." + domain);
        }

        /**
         * Older callback: it has no request to check, so every reported error goes to showError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showError(view, errorCode);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
            // A failed image or script leaves the page; only the page itself gets the error page.
            if (request.isForMainFrame())
                showError(view, errorResponse.getErrorCode());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient behaviour cancels the load on any certificate error.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            handleUrl(view, request.getUrl());
            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            handleUrl(view, Uri.parse(url));
            return true;
        }
    }
}
