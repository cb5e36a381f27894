/*
 * Full-screen landscape activity that shows one web page with reload and close buttons. The page
 * is the fixed portal address unless the Intent carries a url extra. onCreate hides the system
 * bars, logs an open-webview event to each analytics plugin, wires the buttons and WebView
 * settings, then loads the page. On the first page start after window insets exist, redrawView
 * moves the WebView and the reload button clear of a side display cutout. Lifecycle callbacks
 * pause, resume and finally tear down the WebView.
 */
package com.rentatro.kms.component.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;

import com.rentatro.kms.component.R;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceAnalytics;

import java.util.Hashtable;
import java.util.Set;

import org.json.JSONObject;

public class WebViewLandscape extends ComponentActivity {

    private WebView mWebView = null;
    private ImageView mReloadImg = null;
    private ImageView mCloseImg = null;
    private String TAG = "WebViewPortrait";
    private String WEB_URL = "http://m.portal.example";
    /**
     * Set by redrawView once insets are available, so the cutout adjustment runs at most once per
     * activity instance.
     */
    private boolean isRedraw = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout flags let content extend under the system bars, which is why a cutout can
        // cover the page. Immersive sticky lets a swipe show the bars briefly before they hide
        // again.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flag);

        Intent intent = getIntent();
        // Replaces the default only when the url extra is given.
        if (intent.getStringExtra("url") != null)
            WEB_URL = intent.getStringExtra("url");

        Hashtable<String, InterfaceAnalytics> analyticsPluginMap = AgentManager.getInstance().getAnalyticsPlugins();
        Set<String> analyticsPluginKeySet = analyticsPluginMap.keySet();
        // Each plugin gets the event twice with the same JSON, once plain and once under the KMS
        // category; a JSON error loses only that plugin's events.
        for (String key: analyticsPluginKeySet) {
            InterfaceAnalytics agentAnalytics = analyticsPluginMap.get(key);
            JSONObject kmsAnalyticsInfo = new JSONObject();
            try {
                kmsAnalyticsInfo.put("kms_module_name", "原生模块");
                kmsAnalyticsInfo.put("kms_web_script_language", "java");
                kmsAnalyticsInfo.put("kms_web_orientation", "landscape");
                kmsAnalyticsInfo.put("kms_web_url", WEB_URL);
                if(agentAnalytics != null) {
                    agentAnalytics.logEventWithJsonString("kms_open_webview", kmsAnalyticsInfo.toString());
                    agentAnalytics.logEventWithJsonString("KMS", "kms_open_webview", kmsAnalyticsInfo.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setContentView(R.layout.webview_landscape);

        mWebView = findViewById(R.id.webview_landscape);
        mReloadImg = findViewById(R.id.img_reload);
        mReloadImg.setOnClickListener((v) -> {
            if( mWebView != null) {
                mWebView.reload();
            }
        });

        mCloseImg = findViewById(R.id.img_close);
        mCloseImg.setOnClickListener((v) -> {
            finish();
        });

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true);
        // Every load, including a reload, bypasses the HTTP cache and fetches from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if(request != null) {
                    Log.d(TAG, request.getUrl().toString());
                }
                // Returning false lets the WebView follow every link itself; the URL is only
                // logged.
                return false;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs at each page start, but the isRedraw flag turns every call after the first
                // successful one into a no-op.
                redrawView();
            }
        });

        mWebView.loadUrl(WEB_URL);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * The flag is set once the insets are there, so a page start before that tries again. The
     * shift is kept in layout params and a translation, so it lasts through later layout passes.
     */
    private void redrawView()  {
       if(this.isRedraw) {
           return;
       }

        WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets != null) {
            this.isRedraw = true;
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            // The flag is already true here, so with no cutout later page starts do not check
            // again.
            if(cutout == null) {
                return;
            }
            int safeInsetLeft = cutout.getSafeInsetLeft();
            int safeInsetRight = cutout.getSafeInsetRight();

            if(mWebView != null) {
                ((FrameLayout.LayoutParams) mWebView.getLayoutParams()).setMargins(safeInsetLeft, 0, safeInsetRight, 0);
                mWebView.requestLayout();
            }

            if(mReloadImg != null) {
                // Only the reload icon is shifted right by the left inset; the close icon keeps
                // its place.
                mReloadImg.setTranslationX(safeInsetLeft);
            }
        }
    }

    @Override
    protected void onResume()  {
        super.onResume();
        if( mWebView != null ) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if( mWebView != null ) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( mWebView != null ) {
            // Clears the cache and stops loading before destroy, then nulls the field so the
            // reload handler skips the destroyed view.
            mWebView.clearCache(true);
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }

}
