/*
 * Static helpers that push named events with their params to JS through the RCTDeviceEventEmitter
 * of a given React context. A null context drops the event with a warning.
 */
package com.rentatro.kms.compliance.module;

import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;

/**
 * Sends native events to the consent screen's JS through the device event emitter.
 */
public class ComplianceReactEventModule {
    private static final String TAG = "ComplianceReactEvent";

    public static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        if (reactContext == null) {
            Log.w(TAG, "no React context, event not sent: " + eventName);
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Sends one event per map entry, in the HashMap's iteration order, which need not match
     * insertion order; with a null context, each event logs its own warning.
     */
    public static void sendEvents(ReactContext reactContext, HashMap<String, WritableMap> events) {
        for (String eventName : events.keySet()) {
            sendEvent(reactContext, eventName, events.get(eventName));
        }
    }
}
