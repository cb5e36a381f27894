/*
 * Static helper that emits a named event with its params map to the JS side of the given React
 * context. RemoteConfigService uses it with ComponentService's current context.
 */
package com.rentatro.kms.component.module;

import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends native events to the component screens' JS through the device event emitter.
 */
public class ComponentReactEventModule {
    private static final String TAG = "ComponentReactEvent";

    public static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        // A null context drops the event with only a warning, and nothing is queued for later.
        if (reactContext == null) {
            Log.w(TAG, "no React context, event not sent: " + eventName);
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
