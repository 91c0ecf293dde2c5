/*
 * Starts the web screen with no intent extras and checks the page it loads on creation. It then
 * checks that a tapped link is left for the WebView to load rather than being loaded again by the
 * WebViewClient.
 */
package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void webScreenLoadsItsPageAndLeavesLinksToTheWebView() {
        // With no extras, the loaded page is the screen's default URL.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://www.drills.example/realtime/android", shadow.getLastLoadedUrl());

        // a tapped link is loaded by the WebView itself, not a second time by the client
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/drill"));
        // An unchanged last URL shows that the client did not call loadUrl itself.
        assertEquals("http://www.drills.example/realtime/android", shadow.getLastLoadedUrl());
    }
}
