// Stand-in for a channel's customer service SDK (the XSDK service adapter): there is no service
// chat screen here, so start() only logs and records that the customer service was opened, with
// its parameters and the user info set before. Its init result goes through
// PluginWrapper.onActionResult like a real adapter (0/1).
package com.rentatro.xsdk.standin;

import android.content.Context;
import android.util.Log;

import com.rentatro.xsdk.InterfaceService;
import com.rentatro.xsdk.PluginWrapper;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceStandIn implements InterfaceService {
    private static final String PLUGIN_NAME = "standin_service";
    private final Hashtable<String, String> userInfo = new Hashtable<>();
    private final List<Hashtable<String, String>> openings = new CopyOnWriteArrayList<>();

    public ServiceStandIn(Context context) {
        String appId = PluginWrapper.getPluginConfig(PLUGIN_NAME).get("appId");
        boolean ok = appId != null && !appId.isEmpty();
        PluginWrapper.onActionResult(this, ok ? 0 : 1, ok ? "init success" : "service appId is empty");
    }

    @Override
    public void start() {
        start(new Hashtable<>());
    }

    @Override
    public void start(Hashtable<String, String> params) {
        Hashtable<String, String> opened = new Hashtable<>(userInfo);
        opened.putAll(params);
        openings.add(opened);
        Log.i("XSDK.ServiceStandIn", "customer service opened with " + opened);
    }

    @Override
    public void setUserInfo(Hashtable<String, String> info) {
        userInfo.putAll(info);
    }

    /** What each opening of the customer service was given (user info, then its parameters). */
    public List<Hashtable<String, String>> getOpenings() { return openings; }

    @Override
    public String getPluginName() { return PLUGIN_NAME; }

    @Override
    public String getPluginVersion() { return "1.0.0"; }
}
