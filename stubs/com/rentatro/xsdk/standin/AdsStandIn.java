// Stand-in for a channel's ad network SDK (the XSDK ads adapter): no ad is fetched or drawn; each
// request is answered at once with the codes a real network reports as its ad loads, shows and
// closes, through PluginWrapper.onActionResult like a real adapter. updateAdConfig keeps and logs the
// ad settings it is given (a later value replaces an earlier one), where a real network would apply
// them to its next ad requests.
package com.rentatro.xsdk.standin;

import android.content.Context;
import android.util.Log;

import com.rentatro.xsdk.InterfaceAds;
import com.rentatro.xsdk.PluginWrapper;

import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONObject;

public class AdsStandIn implements InterfaceAds {
    private static final String PLUGIN_NAME = "standin_ads";
    private boolean debug = false;
    private final Hashtable<String, String> adConfig = new Hashtable<>();

    public AdsStandIn(Context context) {
        String appId = PluginWrapper.getPluginConfig(PLUGIN_NAME).get("appId");
        boolean ok = appId != null && !appId.isEmpty();
        report(ok ? 0 : 1, null, ok ? "init success" : "ads appId is empty");
    }

    @Override
    public void setDebugMode(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void preloadAds(int adType, Hashtable<String, String> params) {
        if (adType == 7) {
            report(36, params.getOrDefault("instanceId", ""), "reward video loaded");
        } else if (adType == 3) {
            report(25, params.getOrDefault("instanceId", ""), "interstitial loaded");
        }
    }

    @Override
    public void showAds(int adType, Hashtable<String, String> params) {
        String id = params.getOrDefault("instanceId", "");
        if (adType == 7) {
            report(30, id, "reward video shown");
            report(35, id, "reward video fully displayed");
            report(32, id, "reward video closed");
        } else if (adType == 3) {
            report(20, id, "interstitial shown");
            report(23, id, "interstitial closed");
        } else if (adType == 2) {
            report(10, id, "banner shown at position " + params.get("bannerposition"));
        } else if (adType == 1) {
            report(50, id, "splash shown");
            report(56, id, "splash closed");
        }
    }

    public void updateAdConfig(Hashtable<String, String> config) {
        adConfig.putAll(config);
        Log.i("XSDK.AdsStandIn", "ad config " + adConfig);
    }

    /** The ad settings given so far, by name. */
    public Hashtable<String, String> getAdConfig() { return adConfig; }

    @Override
    public void hideAds(String instanceId) {
        report(14, instanceId, "banner closed");
    }

    // Every msg is {"instanceId":..., "msg":...}: the ads callback routes results by instance id.
    // The init result belongs to no request, so it has no instanceId.
    private void report(int code, String instanceId, String text) {
        String id = instanceId == null ? "" : "\"instanceId\":" + JSONObject.quote(instanceId) + ",";
        String msg = "{" + id + "\"msg\":" + JSONObject.quote(text) + "}";
        if (debug) {
            Log.d("XSDK.AdsStandIn", code + " " + msg);
        }
        PluginWrapper.onActionResult(this, code, msg);
    }

    @Override
    public boolean isSupportFunction(String functionName) {
        return Arrays.stream(getClass().getMethods()).anyMatch(m -> m.getName().equals(functionName));
    }

    @Override
    public String getPluginName() { return PLUGIN_NAME; }

    @Override
    public String getPluginVersion() { return "1.0.0"; }
}
