// Stand-in for a channel's login SDK (the XSDK user adapter): there is no channel account server
// here, so login() signs the device's channel user in at once (a user id made once and kept in the
// app's SharedPreferences, a fresh random access token each login) and reports through
// PluginWrapper.onActionResult like a real adapter: 0/1 init, 2 logged in, 7 logged out.
// getPlatform() is the channel's login platform, the "platform" entry of its plug-in config ("" if none).
package com.rentatro.xsdk.standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.rentatro.xsdk.InterfaceUser;
import com.rentatro.xsdk.PluginWrapper;

import java.util.Arrays;
import java.util.UUID;

public class UserStandIn implements InterfaceUser {
    private static final String PLUGIN_NAME = "standin_user";
    private final SharedPreferences prefs;
    private String accessToken = "";
    private boolean loggedIn = false;
    private boolean exited = false;

    public UserStandIn(Context context) {
        prefs = context.getSharedPreferences("xsdk_standin_user", Context.MODE_PRIVATE);
        String appId = PluginWrapper.getPluginConfig(PLUGIN_NAME).get("appId");
        boolean ok = appId != null && !appId.isEmpty();
        PluginWrapper.onActionResult(this, ok ? 0 : 1, ok ? "init success" : "user appId is empty");
    }

    @Override
    public void login() {
        if (!prefs.contains("userId")) {
            prefs.edit().putString("userId", UUID.randomUUID().toString().replace("-", "")).apply();
        }
        accessToken = UUID.randomUUID().toString();
        loggedIn = true;
        PluginWrapper.onActionResult(this, 2, "login success");
    }

    @Override
    public void logout() {
        accessToken = "";
        loggedIn = false;
        PluginWrapper.onActionResult(this, 7, "logout success");
    }

    @Override
    public boolean isLoggedIn() { return loggedIn; }

    @Override
    public String getUserId() { return loggedIn ? prefs.getString("userId", "") : ""; }

    @Override
    public String getAccessToken() { return accessToken; }

    public String getPlatform() { return PluginWrapper.getPluginConfig(PLUGIN_NAME).getOrDefault("platform", ""); }

    // The channel's exit dialog: only logged and marked (code 12 would close the game).
    @Override
    public void exit() {
        exited = true;
        Log.i("XSDK.UserStandIn", "channel exit requested");
    }

    public boolean isExited() { return exited; }

    @Override
    public boolean isSupportFunction(String functionName) {
        return Arrays.stream(getClass().getMethods()).anyMatch(m -> m.getName().equals(functionName));
    }

    @Override
    public String getPluginName() { return PLUGIN_NAME; }

    @Override
    public String getPluginVersion() { return "1.0.0"; }
}
