/*
 * Exposed to JS under the name ComplianceReactModule, and every method forwards to the
 * ComplianceService singleton. The three getters are blocking synchronous methods, so the JS
 * thread waits for their value. showAlertDialog and onSuccessed are routed through
 * runOnMainThread, while the other async methods call the service on whatever thread the bridge
 * invokes them on. log converts the JS map into a ComplianceAttribute stamped with
 * ComplianceService.VERSION.
 */
package com.rentatro.kms.compliance.module;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.compliance.logdog.ComplianceAttribute;
import com.rentatro.kms.logdog.LogdogLevel;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Native module through which the consent screen's JS calls ComplianceService. Calls that touch
 * views run on the main thread: at once when already there, else posted to it.
 */
public class ComplianceReactModule extends ReactContextBaseJavaModule {

    public ComplianceReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS looks the module up by this name, so changing it breaks every JS call.
        return "ComplianceReactModule";
    }

    /**
     * The JS thread blocks until the service returns the params map.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getParams() {
        return ComplianceService.getInstance().getParams();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getKmsConfig() {
        return ComplianceService.getInstance().getKmsConfig();
    }

    /**
     * Measured on the activity the consent view is shown in, else the one the service started on.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAdaptiveInfo() {
        // getCurrentActivity is null when no activity is attached to the React context; the
        // activity the service holds is the fallback.
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) {
            activity = ComplianceService.getInstance().getActivity();
        }
        return ComplianceService.getInstance().getAdaptiveInfo(activity);
    }

    @ReactMethod
    public void showAlertDialog(ReadableMap data, Callback callback) {
        // Copied into a HashMap on the calling thread before posting, so the posted task never
        // reads the ReadableMap itself.
        final HashMap<String, Object> map = data.toHashMap();
        runOnMainThread(() -> ComplianceService.getInstance().showAlertDialog(map, callback));
    }

    @ReactMethod
    public void initSuccessed(boolean isSuccess) {
        // Unlike onSuccessed, this is not moved to the main thread.
        ComplianceService.getInstance().initSuccessed(isSuccess);
    }

    @ReactMethod
    public void onSuccessed(boolean isSuccess) {
        runOnMainThread(() -> ComplianceService.getInstance().onSuccessed(isSuccess));
    }

    @ReactMethod
    public void onViewButtonClicked(String title, String msg) {
        ComplianceService.getInstance().onViewButtonClicked(title, msg);
    }

    @ReactMethod
    public void tryCloseView() {
        ComplianceService.getInstance().tryCloseView();
    }

    @ReactMethod
    public void tryExitApp() {
        ComplianceService.getInstance().tryExitApp();
    }

    /**
     * Keys: level ("DEBUG", "WARN", "ERROR", anything else is INFO), operation, info (an object).
     */
    @ReactMethod
    public void log(ReadableMap params) {
        HashMap<String, Object> map = params.toHashMap();
        // A missing key gives an empty string, while a key present with a null value becomes the
        // text "null" through String.valueOf.
        String level = map.containsKey("level") ? String.valueOf(map.get("level")) : "";
        String operation = map.containsKey("operation") ? String.valueOf(map.get("operation")) : "";
        JSONObject info = null;
        Object values = map.get("info");
        // Only a nested map becomes info; any other type, or no info key, leaves info null, and
        // LogdogProxy then omits the key.
        if (values instanceof HashMap) {
            info = new JSONObject();
            for (Object key : ((HashMap<?, ?>) values).keySet()) {
                try {
                    // JSONObject.wrap converts nested maps, lists and primitives; a key whose put
                    // fails is skipped and the rest are kept.
                    info.put(key.toString(), JSONObject.wrap(((HashMap<?, ?>) values).get(key)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        LogdogLevel l;
        // Matching is exact and case-sensitive, so "warn" or an empty level falls through to INFO.
        switch (level) {
            case "WARN":
                l = LogdogLevel.WARN;
                break;
            case "ERROR":
                l = LogdogLevel.ERROR;
                break;
            case "DEBUG":
                l = LogdogLevel.DEBUG;
                break;
            default:
                l = LogdogLevel.INFO;
                break;
        }

        // operation is an empty string rather than null when absent, so the logged JSON always
        // carries an operation key.
        ComplianceService.getInstance().log(ComplianceAttribute.Builder
                .newBuilder(l, ComplianceService.VERSION)
                .setOperation(operation)
                .setInfo(info)
                .build());
    }

    private static void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, so the effect is done before the method
        // returns; otherwise the task is queued on the main looper through a new Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
