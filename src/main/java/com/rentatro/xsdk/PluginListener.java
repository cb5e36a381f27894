/*
 * Implemented by plug-ins that need activity events; they register through
 * PluginWrapper.addListener, and PluginWrapper calls every registered listener in the order added,
 * on the thread that delivers the event.
 */
package com.rentatro.xsdk;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity lifecycle events that PluginWrapper hands on to plug-ins.
 */
public interface PluginListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onResume();

    void onNewIntent(Intent intent);

    void onPause();

    void onStop();

    void onDestroy();

    void onRestart();

    void onConfigurationChanged(Configuration newConfig);
}
