/*
 * Exposes app-management features as public methods: update checks, notice checks and display,
 * network-speed watching, web pages, exiting channel users, and device and channel names. Most of
 * these delegate to ComponentService or AgentManager. initPlugin stores the Activity and builds
 * one AppManagerCallback, which checkUpdate, checkNoticeInfo and startWatchNetSpeed hand to
 * ComponentService. Results come back through that callback and go to nativeCallback as JSON
 * strings under fixed event names. Call initPlugin before those methods or getChannelName, since
 * until then both the callback and the Activity are null.
 */
package com.rentatro.kms.bridge.plugins;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.rentatro.kms.component.AppManagerCallback;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceUser;
import com.belsalix.module.util.deviceinfo;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManagerPlugin extends PluginBase {
    public static final String PluginName = "appManager";

    /**
     * Set by initPlugin; getChannelName reads package metadata through it.
     */
    private Activity mActivity;
    /**
     * Built once in registerListener and shared by every ComponentService call here that takes a
     * callback.
     */
    private AppManagerCallback mCallback = null;

    @Override
    public void initPlugin(Activity activity) {
        mActivity = activity;

        init();
    }

    private void init() {
        this.registerListener();
    }

    private void registerListener() {
        mCallback = new AppManagerCallback() {
            @Override
            public void onDownloaderCallback(int stateCode, Map<String, Object> infoMap) {

            }

            @Override
            public void onNetSpeedCallback(int code, String speed) {
                // Envelope pattern used by each handler: a fixed "code" plus "data" holding an
                // inner object serialized to a string, e.g. speed "1.2MB/s" gives
                // {"code":101010,"data":"{\"speed\":\"1.2MB/s\"}"}. The incoming code argument is
                // not included, and if a put throws, the partly built object is still sent.
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject objData = new JSONObject();
                    objData.put("speed", speed);
                    jsonObject.put("code", 101010);
                    jsonObject.put("data", objData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallback("OnNetSpeedCallback", jsonObject.toString());
            }

            @Override
            public void onCheckUpdate(HashMap<String, String> info) {
                // An update counts as available only when both "version" and "url" are present,
                // and the version value itself is not sent; a map with only "url" yields
                // hasNewVersion false and url "".
                boolean hasNewVersion;
                String url = "";
                if (info.containsKey("version") && info.containsKey("url")) {
                    hasNewVersion = true;
                    url = info.get("url");
                } else {
                    hasNewVersion = false;
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject objData = new JSONObject();
                    objData.put("hasNewVersion", hasNewVersion);
                    objData.put("url", url);
                    jsonObject.put("code", 800600);
                    jsonObject.put("data", objData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallback("OnCheckUpdateCallback", jsonObject.toString());
            }

            @Override
            public void onNoticeConfirmCallback() {
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject objData = new JSONObject();
                    objData.put("confirm", true);
                    jsonObject.put("code", 800500);
                    jsonObject.put("data", objData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallback("OnNoticeConfirmCallback", jsonObject.toString());
            }

            @Override
            public void onNoticeInfoCallBack(HashMap<String, Object> map) {
                // Only whether the map is empty is reported, never its contents.
                boolean hasNoticeMsg = !map.isEmpty();

                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject objData = new JSONObject();
                    objData.put("hasNoticeMsg", hasNoticeMsg);
                    jsonObject.put("code", 800400);
                    jsonObject.put("data", objData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallback("OnNoticeInfoCallBack", jsonObject.toString());
            }
        };
    }

    public void doExitChannel() {
        // Calls exit on every registered user plugin in the map's iteration order; an empty map
        // does nothing.
        Map<String, InterfaceUser> userMap = AgentManager.getInstance().getUserPlugins();
        for (Map.Entry<String, InterfaceUser> entry : userMap.entrySet()) {
            InterfaceUser device = entry.getValue();
            device.exit();
        }
    }

    public String getDeviceName() {
        String name = deviceinfo.getDeviceDisplayModel();
        // Prefers the display model and falls back to the raw model when it is null or empty; the
        // fallback is returned unchecked.
        if (name == null || name.isEmpty()) {
            name = deviceinfo.getDeviceModel();
        }
        return name;
    }

    public String getChannelName() {
        // Cases: metaData null keeps "release"; key absent makes getString return null, which the
        // return line turns back into "release"; "txysdk" becomes "YingYongBao"; any other value
        // passes through.
        String channel = "release";
        try {
            ApplicationInfo appInfo = this.mActivity.getPackageManager().getApplicationInfo(this.mActivity.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                channel = appInfo.metaData.getString("APP_CHANNEL");
            }

            if (channel != null && channel.equals("txysdk")) {
                channel = "YingYongBao";
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup leaves channel at its "release" default.
            e.printStackTrace();
        }
        return channel != null ? channel : "release";
    }

    public void checkUpdate() {
        ComponentService.getInstance().checkUpdate(this.mCallback);
    }

    public void checkNoticeInfo() {
        ComponentService.getInstance().doCheckVersionManifest(this.mCallback);
    }

    public void startWatchNetSpeed() {
        ComponentService.getInstance().startWatchNetSpeed(this.mCallback);
    }

    public void stopWatchNetSpeed() {
        ComponentService.getInstance().stopWatchNetSpeed();
    }

    public void showWebScene(final String url) {
        // Posted to UnityPlayer.currentActivity's UI thread rather than mActivity's, so this
        // returns before the view opens.
        UnityPlayer.currentActivity.runOnUiThread(() -> ComponentService.getInstance().openWebView(url));
    }

    public void openWebLink(final String url) {
        UnityPlayer.currentActivity.runOnUiThread(() -> ComponentService.getInstance().openWebLink(url));
    }

    public void showNoticeInfo() {
        ComponentService.getInstance().doShowNoticeView();
    }
}
