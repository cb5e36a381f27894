/*
 * A Unity player activity that initializes all core modules at creation and forwards lifecycle
 * events and activity results to the plugin and core wrappers, always after the superclass
 * handler. The keep-screen-on flag is set in onCreate and onResume and cleared in onPause, so the
 * screen may sleep only while the activity is paused. When the compliance callback reports code 1,
 * the activity registers itself with the plugin manager.
 */
package com.unity3d.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.rentatro.kms.bridge.PluginManager;
import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.xsdk.PluginWrapper;

public class UnityMainPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before CoreWrapper.initAllModules runs. Codes other than 1 are ignored, and
        // setActivity is posted so it runs on the UI thread whichever thread calls back.
        ComplianceService.getInstance().setCallback((code, msg) -> {
            if(code == 1){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginManager.getInstance().setActivity(UnityMainPlayerActivity.this);
                    }
                });
            }
        });
        CoreWrapper.initAllModules(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // In each forwarded event, PluginWrapper is called before CoreWrapper.
        PluginWrapper.onNewIntent(intent);
        CoreWrapper.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PluginWrapper.onDestroy();
        CoreWrapper.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginWrapper.onStop();
        CoreWrapper.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginWrapper.onPause();
        CoreWrapper.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginWrapper.onResume();
        CoreWrapper.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
        CoreWrapper.onActivityResult(requestCode,resultCode,data);
    }
}
