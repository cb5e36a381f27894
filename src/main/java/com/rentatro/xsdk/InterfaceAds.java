/*
 * Contract for ad network plug-ins. They report their identity and supported functions, preload
 * and show ads by type with string params, and hide them by instance id.
 */
package com.rentatro.xsdk;

import java.util.Hashtable;

/**
 * Ad network plug-in. Ad types: 1 splash, 2 banner, 3 interstitial, 7 reward video. Results after
 * init (0/1) are in AdService's ranges: 10-19 banner, 20-29 interstitial, 30-39 reward video,
 * 50-59 splash.
 */
public interface InterfaceAds {
    String getPluginName();

    String getPluginVersion();

    boolean isSupportFunction(String functionName);

    void setDebugMode(boolean debug);

    void preloadAds(int adType, Hashtable<String, String> params);

    void showAds(int adType, Hashtable<String, String> params);

    void hideAds(String instanceId);
}
