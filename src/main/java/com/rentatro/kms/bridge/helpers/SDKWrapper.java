/*
 * Holds bridge-wide settings for the Unity side: the GameObject name and per-feature message names
 * used when sending results to Unity, a debug flag, and package details. initSDK starts all core
 * modules, records the app name and version, and reports the device's CPU bitness as a shared
 * analytics property. The lifecycle methods pass each activity event to CoreWrapper, PluginWrapper
 * and AdService, in that order. getAppVersion has data only after initSDK has run.
 */
package com.rentatro.kms.bridge.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.rentatro.kms.bridge.ads.AdService;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.xsdk.PluginWrapper;
import com.belsalix.module.util.deviceinfo;
import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

import org.json.JSONObject;

public class SDKWrapper {
    /**
     * Target object and method names for Unity messages; callers such as
     * RemoteBridgeHelper.callback read them through the getters, so a setter call changes where
     * later messages go.
     */
    private String MSG_OBJECT = "GameManager";
    private String MSG_KMS_OAUTH = "java_KMSOAuthMessage";
    private String MSG_XSDK_ADS = "java_XSDKADSMessage";
    private String MSG_KMS_IAP = "java_KMSIAPMessage";
    private String MSG_XSDK_REMOTE = "java_XSDKRemoteMessage";
    private String MSG_KMS_APPManager = "java_KMSAPPManagerMessage";

    private boolean isDebug = false;

    /**
     * Filled by initSDK; while it is empty, getAppVersion returns an empty string.
     */
    private Hashtable<String, String> appInfo = new Hashtable<String, String>();  //存储游戏相关信息

    /**
     * Created lazily by getInstance; the field is public, so code outside this class can also
     * replace it directly.
     */
    public static SDKWrapper mInstance = null;

    public static SDKWrapper getInstance() {
        if (null == mInstance) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }

    public void setObjectMsg(String msg) {
        this.MSG_OBJECT = msg;
    }

    public String getObjectMsg() {
        return this.MSG_OBJECT;
    }

    public void setOAuthMsg(String msg) {
        this.MSG_KMS_OAUTH = msg;
    }

    public String getOAuthMsg() {
        return this.MSG_KMS_OAUTH;
    }

    public void setAdsMsg(String msg) {
        this.MSG_XSDK_ADS = msg;
    }

    public String getAdsMsg() {
        return this.MSG_XSDK_ADS;
    }

    public void setIAPMsg(String msg) {
        this.MSG_KMS_IAP = msg;
    }

    public String getIAPMsg() {
        return this.MSG_KMS_IAP;
    }

    public void setAppManagerMsg(String msg) {
        this.MSG_KMS_APPManager = msg;
    }

    public String getAppManagerMsg() {
        return this.MSG_KMS_APPManager;
    }

    public void setRemoteMsg(String msg) {
        this.MSG_XSDK_REMOTE = msg;
    }

    public String getRemoteMsg() {
        return this.MSG_XSDK_REMOTE;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public boolean getDebug() {
        return this.isDebug;
    }

    /** 游戏初始化  */
    public void initSDK(Activity activity) {
        // Modules are initialised first, so they are already running even if reading package info
        // below fails.
        CoreWrapper.initAllModules(activity);
        try {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            // The puts run in order; if any step throws, for example on a missing label resource,
            // the remaining entries and the analytics call are skipped and the exception is only
            // printed.
            appInfo.put("appName", UnityPlayer.currentActivity.getResources().getString(labelRes));
            appInfo.put("versionName", packageInfo.versionName);
            appInfo.put("versionCode", packageInfo.versionCode + "");
            appInfo.put("packageName", packageInfo.packageName);

            String buildCpu = deviceinfo.getCPUAbi();
            Hashtable<String, Integer> allABI = new Hashtable<String, Integer>();
            allABI.put("arm64-v8a", 64);
            allABI.put("x86_64", 64);
            allABI.put("armeabi-v7a", 32);
            allABI.put("armeabi", 32);
            allABI.put("x86", 32);

            // The ABI string is split on commas and the largest known bitness wins:
            // "arm64-v8a,armeabi-v7a,armeabi" gives 64, and "armeabi-v7a" gives 32. If no entry is
            // in allABI, system_digits stays 0 and the raw string is reported instead.
            String[] buildCpu_list = buildCpu.split(",");
            int system_digits = 0;
            for(int i=0; i<buildCpu_list.length; i++) {
                if (allABI.containsKey(buildCpu_list[i]) && system_digits<allABI.get(buildCpu_list[i])) {
                    system_digits = allABI.get(buildCpu_list[i]);
                }
            }
            JSONObject eventParam = new JSONObject();
            if (system_digits>0) {
                eventParam.put("system_digits", String.valueOf(system_digits));
            }
            else  {
                eventParam.put("system_digits", buildCpu);
            }

            // The payload has an empty xsdkName, and eventParam holds a JSON string such as
            // {"system_digits":"64"}.
            JSONObject paramMap = new JSONObject();
            paramMap.put("xsdkName", "");
            paramMap.put("eventParam", eventParam.toString());
            AnalyticsBridgeHelper.setSharedProperties(paramMap.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        CoreWrapper.onResume();
        PluginWrapper.onResume();
        AdService.getInstance().onResume();
    }
    public void onRestart() {
        CoreWrapper.onRestart();
        PluginWrapper.onRestart();
        AdService.getInstance().onRestart();
    }
    public void onPause() {
        CoreWrapper.onPause();
        PluginWrapper.onPause();
        AdService.getInstance().onPause();
    }
    public void onDestroy() {
        CoreWrapper.onDestroy();
        PluginWrapper.onDestroy();
        AdService.getInstance().onDestroy();
    }
    public void onStop() {
        CoreWrapper.onStop();
        PluginWrapper.onStop();
        AdService.getInstance().onStop();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * Activity results and new intents go only to CoreWrapper and PluginWrapper; AdService is not
     * notified of these two events.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CoreWrapper.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
    }
    public void onNewIntent(Intent intent) {
        CoreWrapper.onNewIntent(intent);
        PluginWrapper.onNewIntent(intent);
    }

    /**
     * Builds "versionName(versionCode)", for example "1.4.2(37)". The code part is appended only
     * when a name exists, and the result is empty until initSDK stores both values.
     */
    public String getAppVersion() {
        String version = "";
        if (appInfo.containsKey("versionName")) {
            version = version + appInfo.get("versionName");
            if (appInfo.containsKey("versionCode")) {
                version = version + "(" + appInfo.get("versionCode") + ")";
            }
        }
        return version;
    }
}
