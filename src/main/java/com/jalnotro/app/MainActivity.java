/*
 * Single-screen shell that shows one fixed site in a WebView behind a loading splash and swaps to
 * an offline panel on failure or timeout. loadSchoolSite starts every attempt and arms a 25-second
 * timeout; the WebViewClient callbacks update the shared state flags; revealWebsite or showOffline
 * then decide which of the three views is visible. A network callback and the retry button feed
 * back into loadSchoolSite. All flags are read and written on the main thread, and onDestroy sets
 * destroyed so that late callbacks stop.
 */
package com.jalnotro.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    private static final String HOME_URL = "https://school.example/";
    private static final int FILE_CHOOSER_REQUEST = 4102;
    private static final long LOAD_TIMEOUT_MS = 25000L;

    private WebView webView;
    private View splashView;
    private View offlineView;
    private ProgressBar pageProgress;
    private TextView progressLabel;
    private TextView loadingMessage;
    private ValueCallback<Uri[]> filePathCallback;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Bound to the main looper, so the timeout and the reconnect work posted from network threads
     * run on the UI thread, where the views and flags may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * pageLoaded is set only by revealWebsite. pageStarted marks that an attempt is under way and
     * arms the timeout check. loadFailed records a main-frame error for the current page.
     */
    private boolean pageLoaded = false;
    private boolean pageStarted = false;
    private boolean showingOffline = false;
    private boolean loadFailed = false;
    private boolean destroyed = false;

    /**
     * True once a load was actually issued. It is false when loadSchoolSite found no usable
     * network, which lets attemptReconnectIfNeeded retry a startup that never sent a request.
     */
    private boolean requestAttempted = false;

    /**
     * Fires LOAD_TIMEOUT_MS (25000 ms, so 25 s) after the last arm. If the page has started but
     * has not been revealed, including a page held back by loadFailed, the offline panel replaces
     * the splash.
     */
    private final Runnable timeoutRunnable = () -> {
        if (!pageLoaded && pageStarted && !destroyed) {
            showOffline();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The light status bar flag asks for dark status icons against the sky_bg color.
        getWindow().setStatusBarColor(getColor(R.color.sky_bg));
        getWindow().setNavigationBarColor(getColor(R.color.sky_deep));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        splashView = findViewById(R.id.splashView);
        offlineView = findViewById(R.id.offlineView);
        pageProgress = findViewById(R.id.pageProgress);
        progressLabel = findViewById(R.id.progressLabel);
        loadingMessage = findViewById(R.id.loadingMessage);

        TextView retryButton = findViewById(R.id.retryButton);
        applyBengaliFonts();
        configureWebView();
        retryButton.setOnClickListener(view -> loadSchoolSite());
        // Registered before the first load, so a network that appears after a failed offline start
        // can trigger the reload.
        registerNetworkCallback();

        // With no usable network this only shows the splash and arms the timeout, and the offline
        // panel appears 25 s later.
        loadSchoolSite();
    }

    /**
     * Each font is loaded from assets on every onCreate. The title face is used only for appTitle,
     * and the bold face for the offline title and the retry button.
     */
    private void applyBengaliFonts() {
        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/solaimanlipi.ttf");
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/solaimanlipi_bold.ttf");
        Typeface title = Typeface.createFromAsset(getAssets(), "fonts/galada.ttf");

        TextView appTitle = findViewById(R.id.appTitle);
        TextView appTagline = findViewById(R.id.appTagline);
        TextView offlineTitle = findViewById(R.id.offlineTitle);
        TextView offlineBody = findViewById(R.id.offlineBody);
        TextView offlineHint = findViewById(R.id.offlineHint);
        TextView retryButton = findViewById(R.id.retryButton);

        appTitle.setTypeface(title);
        appTagline.setTypeface(regular);
        loadingMessage.setTypeface(regular);
        progressLabel.setTypeface(regular);
        offlineTitle.setTypeface(bold);
        offlineBody.setTypeface(regular);
        offlineHint.setTypeface(regular);
        retryButton.setTypeface(bold);
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        // Scripts cannot open new windows or pop-ups, so every navigation stays in this single
        // WebView and passes through handleUrl.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // The page cannot load http subresources when it is served over https.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // setSafeBrowsingEnabled exists only from API 26 (O), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress goes to the splash only while it is still showing a load. After a
                // reveal or the offline switch, later progress events are ignored.
                if (!pageLoaded && !showingOffline) {
                    pageProgress.setProgress(progress);
                    progressLabel.setText(progress + "%");
                    // At 90% or more the label switches to the second fixed message; below that it
                    // keeps the first.
                    if (progress >= 90) {
                        loadingMessage.setText("\u0993\u09df\u09c7\u09ac\u09b8\u09be\u0987\u099f \u09aa\u09cd\u09b0\u09b8\u09cd\u09a4\u09c1\u09a4 \u09b9\u099a\u09cd\u099b\u09c7...");
                    } else {
                        loadingMessage.setText("\u0993\u09df\u09c7\u09ac\u09b8\u09be\u0987\u099f \u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7...");
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> valueCallback,
                    FileChooserParams fileChooserParams
            ) {
                // Any still-pending request from an earlier chooser is answered with null before
                // it is replaced, so the page is not left waiting on it.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = valueCallback;

                try {
                    Intent intent = fileChooserParams.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception exception) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                    filePathCallback = null;
                    Toast.makeText(MainActivity.this, "\u09ab\u09be\u0987\u09b2 \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09a8 \u0995\u09b0\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs for every navigation, including links loaded through handleUrl. The flags
                // reset and the splash returns, so each page gets its own progress display and a
                // fresh 25-second timeout.
                pageStarted = true;
                requestAttempted = true;
                pageLoaded = false;
                loadFailed = false;
                showingOffline = false;
                offlineView.setVisibility(View.GONE);
                splashView.setVisibility(View.VISIBLE);
                pageProgress.setProgress(0);
                progressLabel.setText("0%");
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A failed load still reaches onPageFinished. Skipping the reveal leaves the
                // splash up until the timeout switches to the offline panel.
                if (!loadFailed && !showingOffline) {
                    revealWebsite();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest request
            ) {
                return handleUrl(view, request.getUrl(), request.isForMainFrame());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The legacy string overload has no frame information, so every URL it receives is
                // treated as a main-frame navigation.
                return handleUrl(view, Uri.parse(url), true);
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                super.onReceivedError(view, request, error);
                // Errors on subresources such as images or scripts are ignored. Only the document
                // itself marks the load as failed.
                if (request.isForMainFrame()) {
                    markLoadFailed();
                }
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    int errorCode,
                    String description,
                    String failingUrl
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only server errors mark a failure. For example, a 503 hides the page through the
                // timeout, while a 404 page is still revealed.
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500) {
                    markLoadFailed();
                }
            }

            @Override
            public void onReceivedSslError(
                    WebView view,
                    SslErrorHandler handler,
                    SslError error
            ) {
                // Cancelling refuses the bad certificate, so the page is not shown. Marking the
                // failure lets the timeout bring up the offline panel.
                handler.cancel();
                markLoadFailed();
            }
        });
    }

    /**
     * Only sets the flag. The visible switch happens later through onPageFinished skipping the
     * reveal and timeoutRunnable calling showOffline.
     */
    private void markLoadFailed() {
        loadFailed = true;
    }

    /**
     * Returns true, so the WebView never navigates the page on its own, except for an http or
     * https link inside an embedded frame, which stays in that frame. Other http and https links
     * are loaded here, and tel, mailto and sms go to other apps. Every other scheme, including a
     * missing one, is dropped.
     */
    private boolean handleUrl(WebView view, Uri uri, boolean mainFrame) {
        // Lower-casing lets "HTTPS" or "Tel" match. A missing scheme becomes an empty string,
        // which matches no branch and ends at return true.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (!mainFrame) {
                return false;
            }
            view.loadUrl(uri.toString());
            return true;
        }

        if ("tel".equals(scheme) || "mailto".equals(scheme) || "sms".equals(scheme)) {
            try {
                // ACTION_VIEW hands the URI to whichever app handles that scheme.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) {
                // Keep the user on the site when no app can handle the request.
            }
        }
        return true;
    }

    private void loadSchoolSite() {
        // Any earlier timeout is removed before a new one is armed, so repeated retries never
        // leave two timeouts pending.
        handler.removeCallbacks(timeoutRunnable);
        pageLoaded = false;
        // Set true even when no request will be sent, so that timeoutRunnable's check passes and
        // the offline panel still appears after 25 s.
        pageStarted = true;
        loadFailed = false;
        showingOffline = false;
        offlineView.setVisibility(View.GONE);
        splashView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the WebView laid out while the splash covers it.
        webView.setVisibility(View.INVISIBLE);
        pageProgress.setProgress(0);
        progressLabel.setText("0%");
        loadingMessage.setText("\u0993\u09df\u09c7\u09ac\u09b8\u09be\u0987\u099f \u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7...");
        handler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
        if (hasUsableInternet()) {
            requestAttempted = true;
            webView.loadUrl(HOME_URL);
        } else {
            requestAttempted = false;
        }
    }

    private void revealWebsite() {
        // Stops a late onPageFinished from revealing a page after a failure or after the offline
        // panel is already showing.
        if (showingOffline || loadFailed) {
            return;
        }

        pageLoaded = true;
        // The timeout is cancelled, so a page that loaded in time never flips to offline
        // afterwards.
        handler.removeCallbacks(timeoutRunnable);
        pageProgress.setProgress(100);
        splashView.setVisibility(View.GONE);
        offlineView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    private void showOffline() {
        if (destroyed) {
            return;
        }
        handler.removeCallbacks(timeoutRunnable);
        showingOffline = true;
        pageLoaded = false;
        splashView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        offlineView.setVisibility(View.VISIBLE);
    }

    private boolean hasUsableInternet() {
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        Network network = manager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        // Both capabilities are required. A network that advertises internet but has not passed
        // system validation counts as unusable.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void registerNetworkCallback() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                attemptReconnectIfNeeded();
            }

            @Override
            public void onCapabilitiesChanged(
                    Network network,
                    NetworkCapabilities networkCapabilities
            ) {
                // Reacts only once the network is validated, matching hasUsableInternet, which
                // attemptReconnectIfNeeded checks again anyway.
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    attemptReconnectIfNeeded();
                }
            }
        };

        // If registration throws, the screen works without automatic reconnection and relies on
        // the retry button and the back key.
        try {
            connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build(),
                    networkCallback
            );
        } catch (Exception ignored) {
            // If the callback cannot be registered, manual retry remains available.
        }
    }

    private void attemptReconnectIfNeeded() {
        // Network callbacks arrive off the main thread, so the check and reload are posted to the
        // main-thread handler.
        handler.post(() -> {
            if (destroyed || !hasUsableInternet()) {
                return;
            }
            // Reloads only from the offline panel, or from a startup splash where no request was
            // ever sent. An ongoing or finished page load is left untouched.
            if (showingOffline || (!requestAttempted && splashView.getVisibility() == View.VISIBLE)) {
                loadSchoolSite();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseResult turns the result code and returned intent into the URI array for the page.
        // The callback is cleared so a later chooser cannot answer it twice.
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // On the offline panel, back retries when a usable network exists and otherwise leaves the
        // activity.
        if (offlineView.getVisibility() == View.VISIBLE) {
            if (hasUsableInternet()) {
                loadSchoolSite();
            } else {
                super.onBackPressed();
            }
        } else if (splashView.getVisibility() == View.VISIBLE) {
            // During loading, back stops the load and shows the offline panel instead of leaving
            // the activity.
            if (webView != null) {
                webView.stopLoading();
            }
            showOffline();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Set first, so any runnable or callback that still runs sees it and returns.
        destroyed = true;
        // A null token removes every pending callback and message, including the timeout and any
        // posted reconnect.
        handler.removeCallbacksAndMessages(null);

        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }

        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
                // No callback left to remove.
            }
        }

        if (webView != null) {
            webView.stopLoading();
            // The clients are detached before destroy, so no late callback touches views or flags
            // of this destroyed activity.
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }
}
