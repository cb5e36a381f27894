// Stand-in for a channel's risk control SDK (the XSDK risk control adapter): no risk server is
// asked; getRiskControlResult judges from the checks it can make on the device itself (emulator
// build, su binary, debuggable app) and answers a small JSON text. Its init result goes through
// PluginWrapper.onActionResult like a real adapter (0/1).
package com.rentatro.xsdk.standin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.rentatro.xsdk.InterfaceRiskControl;
import com.rentatro.xsdk.PluginHelper;
import com.rentatro.xsdk.PluginWrapper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RiskControlStandIn implements InterfaceRiskControl {
    private static final String PLUGIN_NAME = "standin_risk";
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
    private final Context context;

    public RiskControlStandIn(Context context) {
        this.context = context;
        String appId = PluginWrapper.getPluginConfig(PLUGIN_NAME).get("appId");
        boolean ok = appId != null && !appId.isEmpty();
        PluginWrapper.onActionResult(this, ok ? 0 : 1, ok ? "init success" : "risk appId is empty");
    }

    @Override
    public String getRiskControlResult(String scene) {
        boolean emulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("robolectric")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
        boolean rooted = false;
        for (String path : SU_PATHS) {
            rooted |= new File(path).exists();
        }
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        JSONObject result = new JSONObject();
        try {
            result.put("scene", scene == null ? "" : scene);
            result.put("emulator", emulator);
            result.put("rooted", rooted);
            result.put("debuggable", debuggable);
            result.put("riskLevel", emulator || rooted ? "high" : debuggable ? "medium" : "low");
        } catch (JSONException e) {
            PluginHelper.logE("XSDK.RiskControlStandIn", "cannot build result", e);
        }
        return result.toString();
    }

    @Override
    public String getPluginName() { return PLUGIN_NAME; }

    @Override
    public String getPluginVersion() { return "1.0.0"; }
}
