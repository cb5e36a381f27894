/*
 * Static entry points that forward app-level requests to the PluginManager and ComponentService
 * singletons, and that exit the process or vibrate the device through the current Unity activity.
 * Every method is static, so callers never need getInstance.
 */
package com.rentatro.kms.bridge.helpers;

import android.content.Context;
import android.os.Vibrator;

import com.rentatro.kms.bridge.PluginManager;
import com.rentatro.kms.component.ComponentService;
import com.unity3d.player.UnityPlayer;

public class AppManagerBridgeHelper {

    private static AppManagerBridgeHelper mInstance = null;

    /**
     * Creates the instance lazily on first call and returns the same one afterwards; no method in
     * this class reads instance state.
     */
    public static AppManagerBridgeHelper getInstance() {
        if (mInstance == null) {
            mInstance = new AppManagerBridgeHelper();
        }
        return mInstance;
    }

    public static String getAppVersion()
    {
        return PluginManager.getInstance().getAppVersion();
    }

    public static void exitApp()
    {
        // Terminates the process with status 0 immediately rather than finishing the activity.
        System.exit(0);
    }

    public static void doExitChannel()
    {
        PluginManager.getInstance().doExitChannel();
    }

    public static String getChannelName()
    {
        return PluginManager.getInstance().getChannelName();
    }

    public static void checkUpdate()
    {
        PluginManager.getInstance().checkUpdate();
    }

    public static void checkNoticeInfo()
    {
        PluginManager.getInstance().checkNoticeInfo();
    }

    public static void showNoticeInfo()
    {
        PluginManager.getInstance().showNoticeInfo();
    }

    public static void startWatchNetSpeed()
    {
        PluginManager.getInstance().startWatchNetSpeed();
    }

    public static void stopWatchNetSpeed()
    {
        PluginManager.getInstance().stopWatchNetSpeed();
    }

    public static void vibrator(long milliseconds)
    {
        ((Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    /**
     * timings alternates off and on durations in milliseconds, starting with an off delay; repeat
     * is the index in timings to loop from, or -1 to play the pattern once.
     */
    public static void vibratorByTimings(long[] timings, int repeat)
    {
        ((Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(timings, repeat);
    }

    public static String getDeviceName()
    {
        return PluginManager.getInstance().getDeviceName();
    }

    public static void gotoReview()
    {
        ComponentService.getInstance().openMarket();
    }
}
