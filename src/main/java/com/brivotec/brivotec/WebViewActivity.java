/*
 * Shows a web page in a WebView, on a screen built on the video player activity, with fade
 * transitions when going back. Each resume looks up the WebView again, configures it and loads
 * url, falling back to a fixed address when none was set, so the page reloads on every resume.
 */
package com.brivotec.brivotec;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends VideoPlayerBaseActivity
{
    private WebView webView;
    protected String url;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Applied after super.onBackPressed so the fade replaces the default animation for this
        // closing activity.
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    private class UrlLoadingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the link itself, in the same view.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
    }

    /**
     * The tracker is stopped here, and VideoPlayerBaseActivity's onPause then saves the session
     * as well.
     */
    @Override
    public void onPause() {
        ActivityTracker.getInstance(this).stopTracking();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView = (WebView) findViewById(R.id.webview);
        webView.setVisibility(View.INVISIBLE);
        webView.setClickable(false);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.58 Mobile Safari/537.31");
        // A wide viewport with overview mode lays the page out at its own viewport width and zooms
        // out so it fits the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // url is filled in here only when it is still null, so a value set beforehand is kept.
        if (url == null) {
            url = "http://www.drills.example/realtime/android";
        }

        webView.setWebViewClient(new UrlLoadingWebViewClient());
        webView.loadUrl(url);
    }
}
