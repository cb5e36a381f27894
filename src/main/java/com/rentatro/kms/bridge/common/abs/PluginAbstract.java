/*
 * Abstract plug-in type whose only required member is initPlugin. Every other hook mirrors the
 * Activity callback of the same name and arguments, so a subclass overrides only the ones it
 * needs.
 */
package com.rentatro.kms.bridge.common.abs;

import android.app.Activity;
import android.content.Intent;

/**
 * A bridge plug-in kept by PluginManager: initialised with the game's activity and told of its
 * lifecycle. The lifecycle methods do nothing unless a plug-in overrides them.
 */
public abstract class PluginAbstract {
    public abstract void initPlugin(Activity activity);

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onStop() {
    }

    /**
     * Override to receive results of activities the plug-in started; the request code tells a
     * plug-in's own results from others'.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
