/*
 * Parses each plug-in result's JSON msg and passes the instance id, the plug-in's own code and the
 * inner msg to the AdService singleton.
 */
package com.rentatro.kms.bridge.ads;

import com.rentatro.xsdk.ActionCallback;
import com.rentatro.xsdk.InterfaceAds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes an ads plug-in's result to AdService with the instance id of its request. The plug-in's
 * msg is JSON {"instanceId": ..., "msg": ...}; results of other plug-ins, or without an
 * instance id, are ignored.
 */
public class XsdkAdCallback implements ActionCallback {
    @Override
    public void onActionResult(Object plugin, int code, String msg) {
        if (!(plugin instanceof InterfaceAds) || msg == null) {
            return;
        }
        JSONObject result;
        try {
            result = new JSONObject(msg);
        } catch (JSONException e) {
            return;
        }
        // Malformed JSON and a missing instanceId are dropped silently, so AdService gets only
        // results it can match to a request.
        if (!result.has("instanceId")) {
            return;
        }
        // An absent inner msg reaches AdService as an empty string.
        AdService.getInstance().onVideoResult(result.optString("instanceId"), code, result.optString("msg"));
    }
}
