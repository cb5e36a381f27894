/*
 * Static wrappers that let callers without a PluginManager reference reach its analytics methods;
 * each passes its JSON string unchanged to the singleton.
 */
package com.rentatro.kms.bridge.helpers;

import com.rentatro.kms.bridge.PluginManager;

/**
 * Static analytics entry points (JSON as AnalyticsPlugin reads it), forwarded to PluginManager.
 */
public class AnalyticsBridgeHelper {
    public static void logEvent(String json) {
        PluginManager.getInstance().logEvent(json);
    }

    public static void setUserProperties(String json) {
        PluginManager.getInstance().setUserProperties(json);
    }

    public static void setSharedProperties(String json) {
        PluginManager.getInstance().setSharedProperties(json);
    }
}
