/*
 * Shows an ad on the UI thread through AdService and reports the outcome to
 * KMSManager.OnShowAdsCallback on the Unity side as JSON, with code, msg and a data object holding
 * adType and instanceid.
 */
package com.rentatro.kms.bridge.plugins;

import android.app.Activity;
import android.util.Log;

import com.rentatro.kms.bridge.ads.AdService;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsPlugin extends PluginBase {
    public static final String PluginName = "ads";
    private Activity mActivity;

    @Override
    public void initPlugin(Activity activity) {
        mActivity = activity;
    }

    public void showAd(String jsonString) {
        // If the JSON is malformed or lacks adType, the error is logged and the ad is still
        // requested, so the reported data has no adType.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            HashMap<String, String> paramMap = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                paramMap.put("adType", jsonObject.getString("adType"));
            } catch (JSONException e) {
                Log.e("showAd", e.toString());
            }
            AdService.getInstance().showAd(UnityPlayer.currentActivity, jsonString, (instanceID,code, msg) -> {
                JSONObject jsonObject = new JSONObject();
                try {
                    // paramMap is shared by every invocation of this callback, so each one
                    // overwrites instanceid in the same map before serialising it.
                    paramMap.put("instanceid", instanceID);
                    jsonObject.put("code", code);
                    jsonObject.put("msg", msg);
                    jsonObject.put("data", new JSONObject(paramMap));
                    nativeCallback("KMSManager", "OnShowAdsCallback", jsonObject.toString());
                } catch (JSONException e) {
                    Log.e("showAdCallback", e.toString());
                }
            });
        });
    }
}
