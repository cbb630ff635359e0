/*
 * Robolectric tests that drive MainActivity from outside by calling its WebViewClient and
 * WebChromeClient directly, firing its registered network callback, pressing back, delivering
 * activity results and drawing its splash views frame by frame. Every test follows the same order:
 * setNetwork shapes the active network's capabilities, start builds a fresh activity and re-reads
 * activity and webView, then the main looper is idled so that posted and delayed work runs. The
 * network must be set before start, because whether the home page is requested at all depends on
 * the state seen at creation.
 */
package com.jalnotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Compared exactly, trailing slash included, with the WebView's last loaded URL.
     */
    private static final String HOME = "https://school.example/";
    /**
     * Expected while progress is low; the tests see it at 0 and 40, and PREPARING takes its place
     * by 90.
     */
    private static final String LOADING = "\u0993\u09df\u09c7\u09ac\u09b8\u09be\u0987\u099f \u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7...";
    private static final String PREPARING = "\u0993\u09df\u09c7\u09ac\u09b8\u09be\u0987\u099f \u09aa\u09cd\u09b0\u09b8\u09cd\u09a4\u09c1\u09a4 \u09b9\u099a\u09cd\u099b\u09c7...";
    /**
     * Long enough to pass the activity's load timeout: after idling this long, a page that never
     * finished shows the offline panel.
     */
    private static final long TIMEOUT_MS = 25000L;

    /**
     * The application's service, whose shadow the tests rewrite; it is fetched before any activity
     * exists.
     */
    private ConnectivityManager connectivity;
    /**
     * Controller, activity and webView always refer to the latest start; start replaces all three
     * together.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Validated by default, so tests that don't touch the network get a normal home page load.
        setNetwork(true);
    }

    /** The active network has internet; it passed the connectivity checks only when validated. */
    private void setNetwork(boolean validated) {
        // A new capabilities object replaces the old one, so calling with false after true really
        // drops VALIDATED.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Starts MainActivity as the system would, destroying the one a test started before. */
    private void start() {
        // Destroying the previous activity unregisters its network callback, so networkAvailable,
        // which takes the first registered callback, reaches the current activity.
        if (controller != null) {
            controller.destroy();
        }
        // setup() runs create, start, resume and makes the activity visible, so its views have
        // sizes for drawFrame.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    /** Starts without a validated network and waits out the load timeout. */
    private void startOffline() {
        setNetwork(false);
        start();
        // After the full timeout the offline panel is up, which is the state retry and back tests
        // begin from.
        idle(TIMEOUT_MS);
    }

    private void assertLoadingHome() {
        assertEquals(View.VISIBLE, visibility(R.id.splashView));
        assertEquals(View.GONE, visibility(R.id.offlineView));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    private static void idle(long millis) {
        // idleFor moves the looper clock forward and runs every task that falls due, delayed ones
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** With the choreographer paused, each idle runs one animation frame: one every 100 ms. */
    private static void stepFrames(long millis) {
        // For example, 500 gives five 100 ms steps and 2600 gives twenty-six; an animation only
        // sees the frames these steps produce.
        for (long elapsed = 0; elapsed < millis; elapsed += 100) {
            idle(100);
        }
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int progress() {
        return ((ProgressBar) activity.findViewById(R.id.pageProgress)).getProgress();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    private void networkAvailable() {
        // Only one callback is registered at a time, because start destroys the older activity.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(connectivity.getActiveNetwork());
        // idle() runs what the callback posted without moving the clock, so no timeout fires here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and isForMainFrame vary between tests; the other answers are fixed.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError hostLookupError() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private static WebResourceResponse response(int status) {
        // Headers and body are null; the tests vary only the status, where 503 fails the main
        // frame and 404 does not.
        return new WebResourceResponse("text/html", "utf-8", status, "Status " + status, null, null);
    }

    /** The site's file input, as the WebView hands it in; a null intent cannot be made. */
    private static WebChromeClient.FileChooserParams chooser(Intent intent) {
        // The same params object is reused across several choosers, so createIntent hands out a
        // copy each time; the tests check the copy the activity starts for its added category.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                if (intent == null) {
                    throw new IllegalStateException("no chooser");
                }
                return new Intent(intent);
            }
        };
    }

    @Test
    public void startShowsSplashAndLoadsHomePage() {
        start();

        assertEquals(View.VISIBLE, visibility(R.id.splashView));
        assertEquals(View.GONE, visibility(R.id.offlineView));
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        // "0%" is shown before any progress callback arrives.
        assertEquals("0%", text(R.id.progressLabel));
        assertEquals(LOADING, text(R.id.loadingMessage));
        assertTrue(activity.findViewById(R.id.splashAnimation) instanceof SplashLoadingView);
    }

    @Test
    public void progressUpdatesSplashUntilPageIsShown() {
        start();

        // The bar and the label follow the reported percentage while the splash is up.
        chrome().onProgressChanged(webView, 40);
        assertEquals(40, progress());
        assertEquals("40%", text(R.id.progressLabel));
        assertEquals(LOADING, text(R.id.loadingMessage));

        chrome().onProgressChanged(webView, 90);
        assertEquals(PREPARING, text(R.id.loadingMessage));

        // Once the page has finished, a later lower value changes nothing: the bar is set to 100
        // but the label keeps the 90% it last showed.
        client().onPageFinished(webView, HOME);
        chrome().onProgressChanged(webView, 30);
        assertEquals(100, progress());
        assertEquals("90%", text(R.id.progressLabel));
    }

    @Test
    public void finishedPageReplacesSplash() {
        start();

        client().onPageFinished(webView, HOME);
        // Idling the full timeout also checks that a finished page never falls back to the offline
        // panel.
        idle(TIMEOUT_MS);

        assertEquals(View.GONE, visibility(R.id.splashView));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(100, progress());
        assertEquals(View.GONE, visibility(R.id.offlineView));
    }

    @Test
    public void mainFrameFailuresKeepPageHiddenUntilOfflinePanel() {
        // An array holder lets the anonymous handler record the call from inside its method.
        boolean[] cancelled = {false};
        SslErrorHandler sslHandler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        // DNS failure, a 503 and an SSL error are each run on a fresh activity; all three must
        // behave alike.
        List<Consumer<WebViewClient>> failures = Arrays.asList(
                c -> c.onReceivedError(webView, request(HOME, true), hostLookupError()),
                c -> c.onReceivedHttpError(webView, request(HOME, true), response(503)),
                c -> c.onReceivedSslError(webView, sslHandler, null));

        for (Consumer<WebViewClient> failure : failures) {
            start();
            client().onPageStarted(webView, HOME, null);
            failure.accept(client());
            // Even after a finish callback, a failed main frame keeps the WebView invisible behind
            // the splash until the timeout.
            client().onPageFinished(webView, HOME);
            assertEquals(View.INVISIBLE, webView.getVisibility());
            assertEquals(View.VISIBLE, visibility(R.id.splashView));

            idle(TIMEOUT_MS);
            assertEquals(View.VISIBLE, visibility(R.id.offlineView));
            assertEquals(View.GONE, visibility(R.id.splashView));
        }
        // Only the SSL case sets the flag, and it stays set, so one check after the loop is
        // enough.
        assertTrue(cancelled[0]);
    }

    @Test
    public void subresourceErrorAndNotFoundStillShowPage() {
        start();

        client().onPageStarted(webView, HOME, null);
        // This error comes from a subresource (mainFrame false), and the 404 is not a failure
        // either, so the page is revealed.
        client().onReceivedError(webView, request(HOME + "logo.png", false), hostLookupError());
        client().onReceivedHttpError(webView, request(HOME, true), response(404));
        client().onPageFinished(webView, HOME);

        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, visibility(R.id.splashView));
    }

    @Test
    public void unvalidatedNetworkLoadsNothingAndGoesOfflineAtTimeout() {
        setNetwork(false);
        start();

        // Without a validated network no URL is requested at all, not even one that would fail.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.splashView));

        idle(TIMEOUT_MS);
        assertEquals(View.VISIBLE, visibility(R.id.offlineView));
    }

    @Test
    public void retryButtonReloadsHomePage() {
        startOffline();

        setNetwork(true);
        // The network is validated again before the click, so the retry actually loads.
        activity.findViewById(R.id.retryButton).performClick();

        assertLoadingHome();
    }

    @Test
    public void networkReturnReloadsOnlyWhenOfflineOrNothingWasSent() {
        // A load in flight is not restarted.
        start();
        // At 40% the load is in flight; the label staying at 40% shows that the network callback
        // did not reset it.
        chrome().onProgressChanged(webView, 40);
        networkAvailable();
        assertEquals("40%", text(R.id.progressLabel));

        // No request was sent: the network's return sends it.
        setNetwork(false);
        // This start requests nothing, so the callback that arrives later is what sends the first
        // request.
        start();
        setNetwork(true);
        networkAvailable();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());

        // Offline panel: an unvalidated network changes nothing, a validated one reloads.
        startOffline();
        // The network is still unvalidated from startOffline, so this callback leaves the panel
        // up.
        networkAvailable();
        assertEquals(View.VISIBLE, visibility(R.id.offlineView));
        setNetwork(true);
        networkAvailable();
        assertLoadingHome();
    }

    @Test
    public void linksAreRoutedBySchemeAndFrameLinksStayInFrame() {
        start();
        ShadowActivity shadowActivity = shadowOf(activity);

        // http and https main-frame links are consumed (true) and loaded by the activity itself.
        // The scheme match ignores case, as the uppercase HTTP shows.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://school.example/notice", true)));
        assertEquals("https://school.example/notice", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(webView, "HTTP://school.example/result"));
        assertEquals("HTTP://school.example/result", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowActivity.getNextStartedActivity());
        // An embedded frame's own navigation stays in the frame.
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://maps.example/embed", false)));
        assertEquals("HTTP://school.example/result", shadowOf(webView).getLastLoadedUrl());

        // Each of these schemes is handed to another app as ACTION_VIEW carrying the unchanged
        // URI.
        for (String link : new String[] {"tel:+8801700000000", "mailto:office@school.example", "sms:+8801700000000"}) {
            assertTrue(client().shouldOverrideUrlLoading(webView, link));
            Intent started = shadowActivity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(link), started.getData());
        }

        // An intent link, an ftp link and a scheme-less link are all consumed and dropped: nothing
        // starts and nothing loads.
        for (String link : new String[] {"intent://scan#Intent;end", "ftp://school.example/a", "notice.html"}) {
            assertTrue(client().shouldOverrideUrlLoading(webView, request(link, true)));
            assertNull(shadowActivity.getNextStartedActivity());
        }
        assertEquals("HTTP://school.example/result", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void fileChooserAnswersEachCallbackOnce() {
        start();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        List<Uri[]> third = new ArrayList<>();
        List<Uri[]> failed = new ArrayList<>();
        WebChromeClient.FileChooserParams params = chooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));

        // Returning true tells the WebView that the activity now owns the callback and must answer
        // it.
        assertTrue(chrome().onShowFileChooser(webView, first::add, params));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Results must come back under this request code; onActivityResult below uses the same
        // code.
        assertEquals(4102, started.requestCode);
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));

        // A second chooser answers the first with null.
        chrome().onShowFileChooser(webView, second::add, params);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Uri photo = Uri.parse("content://media/external/images/7");
        // A RESULT_OK intent with a data URI becomes a one-element array through the registered
        // parseResult shadow.
        activity.onActivityResult(4102, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(1, second.size());
        assertEquals(photo, second.get(0)[0]);

        chrome().onShowFileChooser(webView, third::add, params);
        // A cancel with no intent answers the pending callback with null.
        activity.onActivityResult(4102, Activity.RESULT_CANCELED, null);
        assertEquals(1, third.size());
        assertNull(third.get(0));

        // createIntent throws here, yet the activity still returns true, answers null at once and
        // shows a toast.
        assertTrue(chrome().onShowFileChooser(webView, failed::add, chooser(null)));
        assertEquals(1, failed.size());
        assertNull(failed.get(0));
        assertEquals("\u09ab\u09be\u0987\u09b2 \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09a8 \u0995\u09b0\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStepsFromSplashToOfflineToHistoryToExit() {
        start();
        // Back while the splash is up shows the offline panel instead of leaving.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.offlineView));
        assertEquals(View.GONE, visibility(R.id.splashView));

        // Offline with a network: back retries.
        activity.onBackPressed();
        // The network is validated, so back acts as a retry and the activity stays open.
        assertLoadingHome();
        assertFalse(activity.isFinishing());

        client().onPageFinished(webView, HOME);
        // WebView history is simulated through the shadow; back goes back a page rather than
        // finishing.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(activity.isFinishing());

        // Offline without a network: back leaves.
        startOffline();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyAnswersPendingUploadAndStopsCallbacks() {
        start();
        List<Uri[]> pending = new ArrayList<>();
        chrome().onShowFileChooser(webView, pending::add, chooser(new Intent(Intent.ACTION_GET_CONTENT)));

        controller.destroy();
        // Cleared so that any later start does not destroy this controller a second time.
        controller = null;
        // A load timeout still pending at destroy must not bring up the offline panel afterwards.
        idle(TIMEOUT_MS);

        assertEquals(1, pending.size());
        assertNull(pending.get(0));
        // The network callback is unregistered, so a later network change cannot reach a destroyed
        // activity.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertEquals(View.GONE, visibility(R.id.offlineView));
    }

    private static ShadowCanvas drawFrame(View view) {
        // The bitmap takes the view's current size, so the view must already have been laid out; a
        // detached view keeps its last size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The shadow canvas records draw calls as text and history, which the assertions read.
        return shadowOf(canvas);
    }

    @Test
    public void splashViewsAnimateWhileAttachedAndStopWhenDetached() {
        start();
        SplashLoadingView loading = activity.findViewById(R.id.splashAnimation);
        ViewGroup card = (ViewGroup) loading.getParent();
        View book = null;
        // The last BookAnimationView child is kept; with none, book stays null and drawing it
        // later fails.
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof BookAnimationView) {
                book = card.getChildAt(i);
            }
        }
        // Frames are stepped one by one from here; attaching again starts each cycle afresh.
        ShadowChoreographer.setPaused(true);
        // Removing a view and re-adding it at the same index restarts its animation at a known
        // frame without changing the layout order.
        for (View view : new View[] {loading, book}) {
            int index = card.indexOfChild(view);
            card.removeView(view);
            card.addView(view, index);
        }
        // Dot positions are compared with this midpoint of the loading view's height.
        float centre = loading.getHeight() / 2f;

        // The first frame starts both cycles. 400 ms in, the book's cover, with the logo on it,
        // is opening; the first dot is below the centre of the rings.
        stepFrames(500);
        ShadowCanvas bookFrame = drawFrame(book);
        ShadowCanvas loadingFrame = drawFrame(loading);
        assertTrue(bookFrame.getDescription().contains("drawable/app_logo"));
        // At this point the book draws no paths with a paint.
        assertEquals(0, bookFrame.getPathPaintHistoryCount());
        assertTrue(loadingFrame.getDescription().contains("drawable/app_logo"));
        assertTrue(loadingFrame.getDrawnCircle(4).centerY > centre);

        // 3 s in, the book's cover is open and a page turns; the dot has moved above the centre.
        stepFrames(2600);
        bookFrame = drawFrame(book);
        loadingFrame = drawFrame(loading);
        assertFalse(bookFrame.getDescription().contains("drawable/app_logo"));
        // At about 3.1 s the book draws two paths with a paint, and the logo is gone from its
        // drawing.
        assertEquals(2, bookFrame.getPathPaintHistoryCount());
        float dotY = loadingFrame.getDrawnCircle(4).centerY;
        assertTrue(dotY < centre);

        // Detached, neither moves on.
        card.removeView(book);
        card.removeView(loading);
        // 1.7 s more of frames pass while detached; the same counts and dot position show that
        // both animations stopped on detach.
        stepFrames(1700);
        assertEquals(2, drawFrame(book).getPathPaintHistoryCount());
        assertEquals(dotY, drawFrame(loading).getDrawnCircle(4).centerY, 0.001f);
    }
}
