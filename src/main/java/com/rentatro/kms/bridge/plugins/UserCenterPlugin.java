/*
 * Builds one logout callback in initPlugin that sends {"isSuccess": true} to the default Unity
 * object's OnLogoutCallback, and passes that same callback to ComponentService each time the user
 * center is shown.
 */
package com.rentatro.kms.bridge.plugins;

import android.app.Activity;

import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.UserActionCallback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the user center and tells the game, on OnLogoutCallback, when the user logs out there.
 */
public class UserCenterPlugin extends PluginBase {
    public static final String PluginName = "userCenter";

    private UserActionCallback mCallback;

    @Override
    public void initPlugin(Activity activity) {
        // showUserCenter relies on this having run first; before it, mCallback is still null.
        mCallback = () -> {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("isSuccess", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            nativeCallback("OnLogoutCallback", jsonObject.toString());
        };
    }

    public void showUserCenter() {
        // Shown on the UI thread of the current Unity activity, with an empty string as the first
        // argument.
        UnityPlayer.currentActivity.runOnUiThread(() -> ComponentService.getInstance().showUserCenterView("", mCallback));
    }
}
