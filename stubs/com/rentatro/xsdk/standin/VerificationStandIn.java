// Stand-in for a channel's one-tap phone number verification SDK (the XSDK verification adapter):
// there is no carrier gateway here, so the number is always ready (pre-login done) and verify()
// answers at once with a fresh random token. Results go through PluginWrapper.onActionResult like a
// real adapter: 0/1 init, 2 token ready.
package com.rentatro.xsdk.standin;

import android.content.Context;

import com.rentatro.xsdk.InterfaceVerification;
import com.rentatro.xsdk.PluginWrapper;

import java.util.UUID;

public class VerificationStandIn implements InterfaceVerification {
    private static final String PLUGIN_NAME = "standin_verification";
    private final boolean inited;
    private String token = "";

    public VerificationStandIn(Context context) {
        String appId = PluginWrapper.getPluginConfig(PLUGIN_NAME).get("appId");
        inited = appId != null && !appId.isEmpty();
        PluginWrapper.onActionResult(this, inited ? 0 : 1, inited ? "init success" : "verification appId is empty");
    }

    @Override
    public boolean isSupportVerify() { return true; }

    @Override
    public boolean isPreLogin() { return inited; }

    @Override
    public void verify() {
        token = UUID.randomUUID().toString();
        PluginWrapper.onActionResult(this, 2, "verify success");
    }

    @Override
    public String getVerificationToken() { return token; }

    @Override
    public String getPluginName() { return PLUGIN_NAME; }

    @Override
    public String getPluginVersion() { return "1.0.0"; }
}
