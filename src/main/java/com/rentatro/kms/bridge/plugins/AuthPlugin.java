/*
 * Forwards login, token refresh, device id and spm requests to ComponentService. Login,
 * token-refresh and real-name results go back through nativeCallback as JSON strings. initPlugin
 * stores the Activity and creates one AuthActionCallback, and doLogin passes both, so initPlugin
 * must run first. The binding, unbinding, user-data and logout handlers are empty, so those events
 * produce no message. Login and refresh requests are posted to the UI thread of
 * UnityPlayer.currentActivity.
 */
package com.rentatro.kms.bridge.plugins;

import android.app.Activity;

import com.rentatro.kms.component.AuthActionCallback;
import com.rentatro.kms.component.ComponentService;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthPlugin extends PluginBase {

    public static final String PluginName = "auth";

    private Activity mActivity = null;
    /**
     * Given to ComponentService by doLogin; null until initPlugin runs.
     */
    private AuthActionCallback mCallback = null;

    @Override
    public void initPlugin(Activity activity) {
        this.mActivity = activity;
        this.init();
    }

    private void init() {
        this.registerListener();
    }

    private void registerListener() {
        this.mCallback = new AuthActionCallback() {

            @Override
            public void onDeleteUserDataSuccessed(HashMap map) {

            }

            public void onDeleteUserDataFailed(HashMap map) {

            }

            @Override
            public void onGetUserDataSuccessed(HashMap map) {

            }

            public void onGetUserDataFailed(HashMap map) {

            }

            @Override
            public void onUnbindingSuccessed(HashMap map) {

            }

            public void onUnbindingFailed(HashMap map) {

            }

            @Override
            public void onUploadUserDataSuccessed(HashMap map) {

            }

            public void onUploadUserDataFailed(HashMap map) {

            }

            @Override
            public void onLoginSuccessed(HashMap map) {
                // The SDK map is wrapped and stored under "info" as a nested object, not as a
                // string like AppManagerPlugin's "data". Success always reports code 2, while
                // onLoginFailed forwards the SDK's own code, e.g. (5,"x") gives
                // {"isSuccess":false,"code":5,"msg":"x"}. Both use the same event name, so the
                // receiver must branch on isSuccess.
                final JSONObject paramObject = new JSONObject(map);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("isSuccess", true);
                    jsonObject.put("code", 2);
                    jsonObject.put("info", paramObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallback("OnLoginCallback", jsonObject.toString());
            }

            @Override
            public void onLoginFailed(int code, String msg) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("isSuccess", false);
                    jsonObject.put("code", code);
                    jsonObject.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallback("OnLoginCallback", jsonObject.toString());
            }

            @Override
            public void onLogoutSuccessed() {

            }

            public void onLogoutFailed(String msg) {

            }

            @Override
            public void onBindingSuccessed(HashMap map) {

            }

            public void onBindingFailed(HashMap map) {

            }

            @Override
            public void onRefreshTokenSuccess(HashMap map) {
                // Fixed code 26 pairs with 27 in onRefreshTokenFailed; both share
                // OnRefreshTokenCallback.
                final JSONObject paramObject = new JSONObject(map);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("isSuccess", true);
                    jsonObject.put("code", 26);
                    jsonObject.put("info", paramObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallback("OnRefreshTokenCallback", jsonObject.toString());
            }

            @Override
            public void onRefreshTokenFailed(int code, String msg) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("isSuccess", false);
                    // The SDK code is not forwarded, only its message.
                    jsonObject.put("code", 27);
                    jsonObject.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallback("OnRefreshTokenCallback", jsonObject.toString());
            }

            @Override
            public void onRealNameChecked(boolean success, HashMap map) {

                // There is no code field here: isSuccess carries the SDK flag directly, and info
                // holds the map even when the check failed.
                final JSONObject paramObject = new JSONObject(map);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("isSuccess", success);
                    jsonObject.put("info", paramObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallback("OnRealNameCheckCallback", jsonObject.toString());
            }
        };
    }

    public void doLogin(final boolean canExitWithoutLogin) {
        // canExitWithoutLogin passes through unchanged; results reach the caller only through the
        // login handlers, never as a return value.
        UnityPlayer.currentActivity.runOnUiThread(() -> ComponentService.getInstance().doLogin(AuthPlugin.this.mActivity, mCallback, canExitWithoutLogin));
    }

    public void refreshToken(final String refreshToken) {
        // Returns immediately; the refresh request runs later on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(() -> ComponentService.getInstance().refreshOAuthToken(refreshToken));
    }

    public String getDeviceId() {
        // Runs synchronously on the caller's thread, unlike the login and refresh requests.
        return ComponentService.getInstance().getDeviceId();
    }

    public void setSpm(final String spm) {
        ComponentService.getInstance().setSpm(spm);
    }
}
