/*
 * Callback set for the app-manager calls. Downloader calls it from its download thread and
 * NetSpeed from its timer thread, so implementations must not touch views directly.
 */
package com.rentatro.kms.component;

import java.util.HashMap;
import java.util.Map;

/**
 * Results of the app-manager calls: update check, notices, package download and net speed.
 */
public interface AppManagerCallback {
    // stateCode is one of the Downloader.STATE_* constants.
    void onDownloaderCallback(int stateCode, Map<String, Object> infoMap);

    /**
     * NetSpeed reports code 0 with a text such as "12.3KB/s".
     */
    void onNetSpeedCallback(int code, String speed);

    void onCheckUpdate(HashMap<String, String> info);

    void onNoticeConfirmCallback();

    // An empty map means there is no notice or maintenance entry valid now.
    void onNoticeInfoCallBack(HashMap<String, Object> map);
}
