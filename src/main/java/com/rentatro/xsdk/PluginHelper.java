/*
 * Thin static wrappers around Android's Log at error, debug and info level, so plug-ins log
 * through one place.
 */
package com.rentatro.xsdk;

import android.util.Log;

public class PluginHelper {
    public static void logE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logI(String tag, String msg) {
        Log.i(tag, msg);
    }
}
