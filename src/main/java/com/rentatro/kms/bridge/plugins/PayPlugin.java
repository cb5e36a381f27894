/*
 * Takes a payment request as a JSON string, turns it into a map and hands it to
 * ComponentService.doPay together with the stored Activity and a single IAPActionCallback. Success
 * and failure both come back as OnPayCallback messages sent through nativeCallback. The
 * order-replacement, subscription and SKU handlers are empty, so those events send nothing.
 * initPlugin must run before doPay, or doPay receives null for both.
 */
package com.rentatro.kms.bridge.plugins;

import android.app.Activity;

import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.IAPActionCallback;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPlugin extends PluginBase {
    public static final String PluginName = "pay";

    private Activity mActivity = null;
    private IAPActionCallback mCallback = null;

    @Override
    public void initPlugin(Activity activity) {
        this.mActivity = activity;

        this.init();
    }

    private void init() {
        this.registerListener();
    }

    private void registerListener() {
        this.mCallback = new IAPActionCallback() {
            @Override
            public void onPaySuccess() {
                // Success carries only isSuccess; failure adds the SDK's code and msg.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("isSuccess", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallback("OnPayCallback", jsonObject.toString());
            }

            @Override
            public void onPayFailed(int code, String msg) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("isSuccess", false);
                    jsonObject.put("code", code);
                    jsonObject.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nativeCallback("OnPayCallback", jsonObject.toString());
            }

            @Override
            public void onReplaceOrderSuccess() {

            }

            @Override
            public void onReplaceOrderFailed(int code, String msg) {

            }

            @Override
            public void onGetSubscriptioResult(boolean success, List list) {

            }

            @Override
            public void onGetSKUSuccessed(boolean success, String result) {

            }
        };
    }

    public void doPay(final String payInfo) {
        // doPayInternal, including the JSON parsing, runs on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(() -> doPayInternal(payInfo));
    }

    private void doPayInternal(final String info) {
        try {
            // Only top-level keys are copied; nested values stay org.json objects. For example,
            // {"price":6,"extra":{"a":1}} maps price to Integer 6 and extra to a JSONObject.
            HashMap<String, Object> payInfo = new HashMap<String, Object>();
            JSONObject jsonObject = new JSONObject(info);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (jsonObject.has(key)) {
                    payInfo.put(key, jsonObject.get(key));
                }
            }

            ComponentService.getInstance().doPay(this.mActivity, this.mCallback, payInfo);
        } catch (JSONException e) {
            // If info is not valid JSON, doPay is never called and no OnPayCallback is sent.
            e.printStackTrace();
        }
    }
}
