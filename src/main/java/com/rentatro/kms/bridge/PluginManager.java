/*
 * A process-wide singleton through which engine-side calls reach seven platform feature plugins.
 * setActivity builds a map of plugins keyed by short names, initializes each one with the activity
 * once, then gathers app and CPU details and hands a CPU bit-width field to the analytics plugin
 * as shared event properties. Each feature method looks up its plugin by key, casts it and
 * forwards the call, doing nothing (or returning "") when the key is absent. Lifecycle callbacks
 * fan out to CoreWrapper, PluginWrapper, every plugin and AdService in fixed orders. setActivity
 * must run before any other instance method, because the plugin map starts out null.
 */
package com.rentatro.kms.bridge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rentatro.kms.bridge.ads.AdService;
import com.rentatro.kms.bridge.common.abs.PluginAbstract;
import com.rentatro.kms.bridge.plugins.AdsPlugin;
import com.rentatro.kms.bridge.plugins.AnalyticsPlugin;
import com.rentatro.kms.bridge.plugins.AppManagerPlugin;
import com.rentatro.kms.bridge.plugins.AuthPlugin;
import com.rentatro.kms.bridge.plugins.PayPlugin;
import com.rentatro.kms.bridge.plugins.ServicePlugin;
import com.rentatro.kms.bridge.plugins.UserCenterPlugin;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.xsdk.PluginWrapper;
import com.belsalix.module.util.deviceinfo;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 *
 * 引擎调用
 *
 */
public class PluginManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PluginManager instance;

    /**
     * Stays null until the first setActivity call; the forwarding and lifecycle methods all
     * dereference it, so calling them earlier throws NullPointerException.
     */
    private HashMap<String, PluginAbstract> mPlugins = null; // 平台功能插件列表

    private Activity mActivity;
    /**
     * Becomes true only after every plugin is registered and initialized and device info has been
     * gathered.
     */
    private Boolean mIsInited = false;
    /**
     * Filled by initDeviceInfo and read by getAppVersion. A Hashtable rejects null values, so a
     * null versionName makes put throw; initDeviceInfo catches that and the later keys stay unset.
     */
    private Hashtable<String, String> mAppInfo = new Hashtable<>();    // 应用基本信息

    public static PluginManager getInstance() {
        if (instance == null)
            instance = new PluginManager();
        return instance;
    }

    /**
     * Repeat calls replace the stored activity but keep the same map and plugins, which were
     * initialized with the first activity; the CoreWrapper bundle path is reset on every call.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
        if (!mIsInited)
            mPlugins = new HashMap<>();
        initManager();
        CoreWrapper.setModulesDynamicBundlePath(activity.getFilesDir().getPath());
    }

    // 初始化模块
    private void initManager() {

        // Plugins are registered and initialized only on the first pass. Later calls keep the
        // registered plugins and add nothing.
        if (!mIsInited) {
            mPlugins.put("ads", new AdsPlugin());
            mPlugins.put("analytics", new AnalyticsPlugin());
            mPlugins.put("appManager", new AppManagerPlugin());
            mPlugins.put("service", new ServicePlugin());
            mPlugins.put("auth", new AuthPlugin());
            mPlugins.put("pay", new PayPlugin());
            mPlugins.put("userCenter", new UserCenterPlugin());

            // Each plugin is initialized only after all seven are in the map. HashMap iteration
            // order is unspecified, so plugins may not be initialized in the order they were put.
            for (PluginAbstract pa : mPlugins.values()) {
                pa.initPlugin(mActivity);
            }
            // 采集硬件信息
            initDeviceInfo();

            // If any initPlugin throws, the exception leaves setActivity before this line, so the
            // flag stays false and the next setActivity builds a fresh map and registers the
            // plugins again.
            mIsInited = true;
        }
    }

    // 初始化硬件信息
    private void initDeviceInfo() {
        // Every step shares one try block, so the first failure prints a stack trace and skips the
        // rest; the analytics plugin then receives no shared properties. App details come from
        // UnityPlayer.currentActivity, not from mActivity.
        try {
            // 获取应用名称和版本信息
            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            PackageInfo info = pm.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            // If the app label is a literal string rather than a resource, labelRes is 0 and
            // getString throws Resources.NotFoundException, leaving versionName, versionCode and
            // packageName unset.
            mAppInfo.put("appName", UnityPlayer.currentActivity.getResources().getString(info.applicationInfo.labelRes));
            mAppInfo.put("versionName", info.versionName);
            // Concatenating with "" turns the int versionCode into its decimal string, e.g. 15
            // becomes "15".
            mAppInfo.put("versionCode", "" + info.versionCode);
            mAppInfo.put("packageName", info.packageName);

            String cpuABI = deviceinfo.getCPUAbi();

            Hashtable abiTable = new Hashtable();
            abiTable.put("arm64-v8a", 64);
            abiTable.put("x86_64", 64);
            abiTable.put("armeabi-v7a", 32);
            abiTable.put("armeabi", 32);
            abiTable.put("x86", 32);


            // The ABI value is treated as a comma-separated list, and each entry is looked up in
            // abiTable.
            String cpuAbis[] = cpuABI.split(",");

            // Keeps the largest known width. For "arm64-v8a,armeabi-v7a,armeabi" the entries map
            // to 64, 32 and 32, so the result is 64; for "mips" nothing matches and it stays 0.
            int maxSystemDigits = 0;
            for (String abi : cpuAbis) {
                if (abiTable.containsKey(abi)) {
                    Integer digits = (Integer) abiTable.get(abi);
                    if (maxSystemDigits < digits) {
                        maxSystemDigits = digits;
                    }
                }

            }

            JSONObject sharedParam = new JSONObject();
            // A known width is stored as "64" or "32"; with no matching entry the raw ABI string
            // is stored instead.
            if (maxSystemDigits > 0) {
                sharedParam.put("system_digits", String.valueOf(maxSystemDigits));
            } else {
                sharedParam.put("system_digits", cpuABI);
            }

            // eventParam carries the inner object as a string, giving e.g.
            // {"xsdkName":"","eventParam":"{\"system_digits\":\"64\"}"}.
            JSONObject deviceProperty = new JSONObject();
            deviceProperty.put("xsdkName", "");
            deviceProperty.put("eventParam", sharedParam.toString());

            // 写入到通用事件参数信息中
            AnalyticsPlugin analyticsPlugin = (AnalyticsPlugin) mPlugins.get("analytics");
            // The analytics plugin is already initialized at this point, because initDeviceInfo
            // runs after the init loop.
            if (analyticsPlugin != null) {
                analyticsPlugin.setSharedProperties(deviceProperty.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取应用版本号
    public String getAppVersion() {
        // Gives "" before device info is gathered. Example: versionName "1.2.0" and versionCode
        // "15" give "1.2.0(15)"; a versionCode with no versionName still gives "".
        String appVersion = "";

        if (mAppInfo.containsKey("versionName")) {
            appVersion = appVersion + mAppInfo.get("versionName");
            if (mAppInfo.containsKey("versionCode")) {
                appVersion = appVersion + "(" + mAppInfo.get("versionCode") + ")";
            }
        }
        return appVersion;
    }

    // 展示广告页面
    public void showAd(String adType) {
        // Every forwarding method follows this pattern: the null check covers only a missing key,
        // and the cast assumes the key was registered with the matching plugin class in
        // initManager.
        AdsPlugin adsPlugin = (AdsPlugin) mPlugins.get("ads");

        if (adsPlugin != null) {
            adsPlugin.showAd(adType);
        }
    }

    public void doLogin(boolean isJumpLoginUI) {
        AuthPlugin authPlugin = (AuthPlugin) mPlugins.get("auth");

        if (authPlugin != null) {
            authPlugin.doLogin(isJumpLoginUI);
        }
    }

    public void refreshOAuthToken(String jsonParam) {
        AuthPlugin authPlugin = (AuthPlugin) mPlugins.get("auth");

        if (authPlugin != null) {
            authPlugin.refreshToken(jsonParam);
        }
    }

    public void doExitChannel() {
        AppManagerPlugin instance = (AppManagerPlugin) mPlugins.get("appManager");

        if (instance != null) {
            instance.doExitChannel();
        }
    }

    public String getDeviceName() {
        AppManagerPlugin instance = (AppManagerPlugin) mPlugins.get("appManager");
        // Falls back to "" when no appManager plugin is registered; getChannelName and getDeviceId
        // do the same.
        if (instance != null) {
            return instance.getDeviceName();
        }
        return "";
    }

    public String getChannelName() {
        AppManagerPlugin instance = (AppManagerPlugin) mPlugins.get("appManager");
        if (instance != null) {
            return instance.getChannelName();
        }
        return "";
    }

    public String getDeviceId() {
        AuthPlugin authPlugin = (AuthPlugin) mPlugins.get("auth");

        if (authPlugin != null) {
            return authPlugin.getDeviceId();
        }

        return "";
    }

    public void setSpm(String spmJson) {
        AuthPlugin authPlugin = (AuthPlugin) mPlugins.get("auth");

        if (authPlugin != null) {
            authPlugin.setSpm(spmJson);
        }
    }

    public void logEvent(String eventProperty) {
        AnalyticsPlugin instance = (AnalyticsPlugin) mPlugins.get("analytics");

        if (instance != null) {
            instance.logEvent(eventProperty);
        }
    }

    public void logTimedEventBegin(String eventName) {
        AnalyticsPlugin instance = (AnalyticsPlugin) mPlugins.get("analytics");

        if (instance != null) {
            instance.logTimedEventBegin(eventName);
        }
    }

    public void logTimedEventEnd(String eventProperty) {
        AnalyticsPlugin instance = (AnalyticsPlugin) mPlugins.get("analytics");

        if (instance != null) {
            instance.logTimedEventEnd(eventProperty);
        }
    }

    public void setUserProperties(String eventProperty) {
        AnalyticsPlugin instance = (AnalyticsPlugin) mPlugins.get("analytics");

        if (instance != null) {
            instance.setUserProperties(eventProperty);
        }
    }

    public void setSharedProperties(String eventProperty) {
        AnalyticsPlugin instance = (AnalyticsPlugin) mPlugins.get("analytics");

        if (instance != null) {
            instance.setSharedProperties(eventProperty);
        }
    }

    public void checkUpdate() {
        AppManagerPlugin instance = (AppManagerPlugin) mPlugins.get("appManager");

        if (instance != null) {
            instance.checkUpdate();
        }
    }

    public void checkNoticeInfo() {
        AppManagerPlugin instance = (AppManagerPlugin) mPlugins.get("appManager");

        if (instance != null) {
            instance.checkNoticeInfo();
        }
    }

    public void showNoticeInfo() {
        AppManagerPlugin instance = (AppManagerPlugin) mPlugins.get("appManager");

        if (instance != null) {
            instance.showNoticeInfo();
        }
    }

    public void startWatchNetSpeed() {
        AppManagerPlugin instance = (AppManagerPlugin) mPlugins.get("appManager");

        if (instance != null) {
            instance.startWatchNetSpeed();
        }
    }

    public void stopWatchNetSpeed() {
        AppManagerPlugin instance = (AppManagerPlugin) mPlugins.get("appManager");

        if (instance != null) {
            instance.stopWatchNetSpeed();
        }
    }

    public void customerService(String param) {
        ServicePlugin instance = (ServicePlugin) mPlugins.get("service");
        if (instance != null) {
            instance.customerService(param);
        }

    }

    public void doPay(String strOrderInfo) {
        PayPlugin instance = (PayPlugin) mPlugins.get("pay");
        if (instance != null) {
            instance.doPay(strOrderInfo);
        }
    }

    public void showWebScene(String param) {
        AppManagerPlugin instance = (AppManagerPlugin) mPlugins.get("appManager");
        if (instance != null) {
            instance.showWebScene(param);
        }

    }

    public void openWebLink(String url) {
        AppManagerPlugin instance = (AppManagerPlugin) mPlugins.get("appManager");
        if (instance != null) {
            instance.openWebLink(url);
        }

    }
    // 添加平台生命周期回调方法，使得有需要的功能模块可进行特定的处理，
    // 如果需要处理，请在模块的Plugin中进行实现

    public void onResume() {
        // Lifecycle order is CoreWrapper, then PluginWrapper, then each plugin in map order, then
        // AdService; onRestart, onPause, onDestroy and onStop keep the same order.
        CoreWrapper.onResume();
        PluginWrapper.onResume();
        for (PluginAbstract pa : mPlugins.values()) {
            pa.onResume();
        }
        AdService.getInstance().onResume();
    }

    public void onRestart() {
        CoreWrapper.onRestart();
        PluginWrapper.onRestart();
        for (PluginAbstract pa : mPlugins.values()) {
            pa.onRestart();
        }
        AdService.getInstance().onRestart();
    }

    public void onPause() {
        CoreWrapper.onPause();
        PluginWrapper.onPause();
        for (PluginAbstract pa : mPlugins.values()) {
            pa.onPause();
        }
        AdService.getInstance().onPause();
    }

    public void onDestroy() {
        CoreWrapper.onDestroy();
        PluginWrapper.onDestroy();
        for (PluginAbstract pa : mPlugins.values()) {
            pa.onDestroy();
        }
        AdService.getInstance().onDestroy();
    }

    public void onStop() {
        CoreWrapper.onStop();
        PluginWrapper.onStop();

        for (PluginAbstract pa : mPlugins.values()) {
            pa.onStop();
        }

        AdService.getInstance().onStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike the lifecycle callbacks above, the plugins run before PluginWrapper here and in
        // onNewIntent, and AdService is not notified.
        CoreWrapper.onActivityResult(requestCode, resultCode, data);
        for (PluginAbstract pa : mPlugins.values()) {
            pa.onActivityResult(requestCode, resultCode, data);
        }
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        CoreWrapper.onNewIntent(intent);
        for (PluginAbstract pa : mPlugins.values()) {
            pa.onNewIntent(intent);
        }
        PluginWrapper.onNewIntent(intent);
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results go only to the plugins and PluginWrapper; CoreWrapper and AdService
        // are not notified.
        for (PluginAbstract pa : mPlugins.values()) {
            pa.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void showUserCenter() {
        UserCenterPlugin instance = (UserCenterPlugin) mPlugins.get("userCenter");
        if (instance != null) {
            instance.showUserCenter();
        }
    }
}
