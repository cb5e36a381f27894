/*
 * Carries no results itself, only the fact that init reporting is finished.
 */
package com.rentatro.xsdk;

/**
 * Told by PluginWrapper.initXSDKFinish that the plug-ins have reported their init results.
 */
public interface InitCallback {
    void onFinish();
}
