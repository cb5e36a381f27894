/*
 * Static relay that passes the plug-in, code and message unchanged to
 * PluginWrapper.onActionResult.
 */
package com.rentatro.xsdk;

/**
 * Result path of analytics plug-ins.
 */
public class AnalyticsWrapper {
    public static void onAdsResult(Object plugin, int code, String msg) {
        PluginWrapper.onActionResult(plugin, code, msg);
    }
}
