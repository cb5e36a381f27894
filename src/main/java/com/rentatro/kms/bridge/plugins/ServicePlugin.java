/*
 * Opens customer service through ComponentService on the UI thread. Private helpers pass user info
 * to, and start, AgentManager's service plugin, each doing nothing when no plugin is registered.
 * initPlugin only stores the Activity; no callback is involved.
 */
package com.rentatro.kms.bridge.plugins;

import android.app.Activity;

import com.rentatro.kms.component.ComponentService;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceService;
import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicePlugin extends PluginBase {
    public static final String PluginName = "service";

    private Activity mActivity = null;
    @Override
    public void initPlugin(Activity activity) {
        this.mActivity = activity;
    }

    public void customerService(final String info) {
        UnityPlayer.currentActivity.runOnUiThread(() -> ComponentService.getInstance().tryOpenService(info));
    }

    private void setUserInfo(String userInfo) {
        // An empty string is skipped. getString throws when any of the six keys is missing, so
        // either all six values are passed on or none are; "userAccount" and "userAccounts" are
        // both required.
        if (!userInfo.isEmpty())
            try {
                JSONObject jsonObject = new JSONObject(userInfo);
                Hashtable<String,String> hashtable = new Hashtable<String,String>();
                hashtable.put("userId", jsonObject.getString("userId"));
                hashtable.put("userAccount", jsonObject.getString("userAccount"));
                hashtable.put("gameName", jsonObject.getString("gameName"));
                hashtable.put("gameVersion", jsonObject.getString("gameVersion"));
                hashtable.put("userAccounts", jsonObject.getString("userAccounts"));
                hashtable.put("channel", jsonObject.getString("channel"));
                // With no service plugin registered, the parsed table is discarded.
                if (AgentManager.getInstance().getServicePlugin() != null)
                    AgentManager.getInstance().getServicePlugin().setUserInfo(hashtable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    private void start() {
        InterfaceService service = AgentManager.getInstance().getServicePlugin();
        if (service != null)
            service.start();
    }
}
