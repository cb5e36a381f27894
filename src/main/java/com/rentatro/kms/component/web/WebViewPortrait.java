/*
 * Full-screen portrait activity that shows one web page below a button bar holding reload and
 * close buttons. The page is the fixed portal address unless the Intent carries a url extra.
 * onCreate hides the system bars, sends an open-webview event to each analytics plugin, wires the
 * buttons and WebView settings, and loads the page. At the first page start after window insets
 * exist, redrawView grows the bar by the top cutout inset and lifts the page frame above the
 * bottom inset. Lifecycle callbacks forward pause and resume to the WebView and destroy it at the
 * end.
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
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

import com.rentatro.kms.component.R;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceAnalytics;

import java.util.Hashtable;
import java.util.Set;

import org.json.JSONObject;

public class WebViewPortrait extends ComponentActivity {

    /**
     * Bar above the page; redrawView grows its height by the top inset.
     */
    private LinearLayout mBtnFrame = null;
    /**
     * Holds the WebView as a LinearLayout child; redrawView sets its bottom margin.
     */
    private FrameLayout  mWebViewFrame = null;
    private WebView      mWebView = null;
    private ImageView    mReloadImg = null;
    private ImageView    mCloseImg = null;
    private String       TAG = "WebViewPortrait";
    private String       WEB_URL = "http://m.portal.example";
    /**
     * Becomes true once insets exist, so the cutout adjustment runs at most once per activity
     * instance.
     */
    private boolean      isRedraw = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // 隐藏虚拟按键, 全屏
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;


        // The layout flags let the page draw under the status and navigation bars, so a top cutout
        // can cover it unless redrawView makes room.
        getWindow().getDecorView().setSystemUiVisibility(flag);

        Intent intent = getIntent();
        // Replaces the default only when the url extra is given.
        if (intent.getStringExtra("url") != null)
            WEB_URL = intent.getStringExtra("url");

        Hashtable<String, InterfaceAnalytics> analyticsPluginMap = AgentManager.getInstance().getAnalyticsPlugins();
        Set<String> analyticsPluginKeySet = analyticsPluginMap.keySet();
        // Each plugin logs the event twice with the same JSON, once plain and once under the KMS
        // category; a JSON error only loses that plugin's events.
        for (String key: analyticsPluginKeySet) {
            InterfaceAnalytics agentAnalytics = analyticsPluginMap.get(key);
            JSONObject kmsAnalyticsInfo = new JSONObject();
            try {
                kmsAnalyticsInfo.put("kms_module_name", "原生模块");
                kmsAnalyticsInfo.put("kms_web_script_language", "java");
                kmsAnalyticsInfo.put("kms_web_orientation", "portrait");
                kmsAnalyticsInfo.put("kms_web_url", WEB_URL);

                if(agentAnalytics != null) {
                    agentAnalytics.logEventWithJsonString("kms_open_webview", kmsAnalyticsInfo.toString());
                    agentAnalytics.logEventWithJsonString("KMS", "kms_open_webview", kmsAnalyticsInfo.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setContentView(R.layout.webview_portrait);

        mBtnFrame = findViewById(R.id.btn_frame);
        mWebViewFrame = findViewById(R.id.webview_frame);
        mWebView = findViewById(R.id.webview_portrait);
        mReloadImg = findViewById(R.id.img_reload_portrait);
        mReloadImg.setOnClickListener((v) -> {
            if( mWebView != null) {
                mWebView.reload();
            }
        });

        mCloseImg = findViewById(R.id.img_close_portrait);
        mCloseImg.setOnClickListener((v) -> {
            finish();
        });
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true);
        // Every load, including a reload, bypasses the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if(request != null) {
                    Log.d(TAG, request.getUrl().toString());
                }
                // Returning false keeps navigation inside this WebView; the URL is only logged.
                return false;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Called at each page start; isRedraw turns every call after the first successful
                // one into a no-op.
                redrawView();
            }
        });

        mWebView.loadUrl(WEB_URL);
    }

    /**
     * The flag is set once the insets are there, so a page start before that tries again. Only the
     * top and bottom insets are used. The shift is kept in layout params and translations, so it
     * lasts through later layout passes.
     */
    private void redrawView()  {
       if(this.isRedraw) {
           return;
       }
        WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets != null) {
            this.isRedraw = true;
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            if(cutout == null) {
                // The flag is already true here, so with no cutout later page starts do not check
                // again.
                return;
            }
            int safeInsetTop = cutout.getSafeInsetTop();
            int safeInsetBottom = cutout.getSafeInsetBottom();

            // Builds on the bar's current laid-out height, so the bar must already be laid out.
            // For example, a 120-pixel bar with a 90-pixel top inset becomes 210 pixels tall.
            mBtnFrame.getLayoutParams().height = mBtnFrame.getHeight() + safeInsetTop;
            mBtnFrame.requestLayout();

            if(mWebView != null) {

                // Starts below the top inset, as the grown button frame pushes it down, and ends
                // above the bottom inset. For example, 0..2000 with a top inset of 90 and a bottom
                // inset of 0 becomes 90..2000. The check is on mWebView, but the frame is what moves.
                ((LinearLayout.LayoutParams) mWebViewFrame.getLayoutParams()).bottomMargin = safeInsetBottom;
            }

            if(mReloadImg != null) {
                // Both buttons move down by the same top inset the bar grew by, so they clear the
                // cutout.
                mReloadImg.setTranslationY(safeInsetTop);
            }

            if (mCloseImg != null) {
                mCloseImg.setTranslationY(safeInsetTop);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
