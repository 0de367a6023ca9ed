/*
 * Displays a web page in an in-app WebView whose URL comes from the launching intent's data. Zoom
 * and JavaScript are on, while mixed content and file access are off. Loading starts 200 ms after
 * onCreate through a Handler on the main thread, and links tapped in the page load in the same
 * WebView.
 */
package com.altarel.rpplayer.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.altarel.RealPlayerMobile.R;

public class WebBrowserActivity extends AppCompatActivity {

    private static final String TAG = WebBrowserActivity.class.getSimpleName();

    private WebView mWebView;
    private String mTitle;
    private String mURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setDisplayZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);  //显示放大缩小
        // enable Javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // new Handler() binds to the looper of the calling thread, here the main thread, so the
        // delayed block can touch the WebView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });

                mTitle = getIntent().getStringExtra("title");
                // getDataString returns the intent's data URI as text; this is the address that is
                // loaded.
                mURL = getIntent().getDataString();
                mWebView.loadUrl(mURL);
                Log.i(TAG, "URL: " + mURL);

            }
        }, 200);
    }
}
