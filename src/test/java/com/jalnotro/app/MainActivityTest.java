package com.jalnotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LOADING = "\u0993\u09df\u09c7\u09ac\u09b8\u09be\u0987\u099f \u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7...";

    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        connectivity = context.getSystemService(ConnectivityManager.class);
    }

    private void setValidatedNetwork() {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @Test
    public void startShowsSplashAndLoadsHomePage() {
        setValidatedNetwork();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.offlineView).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals("https://school.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("0%", ((TextView) activity.findViewById(R.id.progressLabel)).getText().toString());
        assertEquals(LOADING, ((TextView) activity.findViewById(R.id.loadingMessage)).getText().toString());
        assertTrue(activity.findViewById(R.id.splashAnimation) instanceof SplashLoadingView);
    }
}
