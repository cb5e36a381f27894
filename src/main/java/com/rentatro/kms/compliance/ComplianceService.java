/*
 * Runs the app's compliance (consent) step and bridges it to React: a lazily created shared
 * instance holds the host activity, a MainView, two callbacks and events waiting to be sent.
 * initComplianceService reads a stored success flag and the "compliance" module params, then
 * either reports success at once or shows the compliance view, directly or through
 * ComplianceActivity. onSuccessed reports the result to the action callback, stores it, notifies
 * CoreWrapper by reflection and detaches the view's listener. The remaining methods send open-view
 * events, build param, config and screen-inset maps, show native dialogs and relay button clicks.
 * Methods that touch mMainView need initComplianceService to have run first.
 */
package com.rentatro.kms.compliance;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.compliance.logdog.ComplianceAttribute;
import com.rentatro.kms.compliance.logdog.LogdogProxy;
import com.rentatro.kms.compliance.module.ComplianceReactEventModule;
import com.rentatro.kms.compliance.view.MainView;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.kms.logdog.LogdogLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceService {
    public final static String VERSION = "1.0.0";
    /**
     * Shared instance, created by the first getInstance call and returned by every later one.
     */
    static ComplianceService mComplianceService;
    /**
     * A Handler built without a Looper argument binds to the looper of the thread that initialises
     * this class, so every Runnable posted here runs on that thread.
     */
    private final static Handler handler = new Handler();

    /**
     * Host activity, set by initComplianceService; showView sets it only while it is still null,
     * while showPayAgreementView always replaces it.
     */
    Activity mActivity;
    /**
     * Set by ComplianceActivity through setComplianceActivity; when non-null, dialogs are owned by
     * it and tryCloseView finishes it.
     */
    Activity mComplianceActivity;

    /**
     * Set by initSuccessed; once true, the events stored so far are sent to React.
     */
    private boolean isInitSuccess = false;
    MainView mMainView;
    private ComplianceActionCallback mCallback;
    private ComplianceClickCallback mClickCallback;

    private LogdogProxy mLogdogProxy = new LogdogProxy();

    /**
     * Events kept by name until initSuccessed(true) sends them; calling setEvent again with the
     * same name replaces the earlier map.
     */
    private HashMap<String, WritableMap> events = new HashMap<>();

    /**
     * Defaults to true unless the module params give "auto". When false, initComplianceService
     * reports success without showing any UI, and callbackCoreWrapper skips the core notification.
     */
    boolean isAuto = true;

    public ComplianceService() {
    }

    public static ComplianceService getInstance() {
        if (mComplianceService == null) {
            mComplianceService = new ComplianceService();
        }

        return mComplianceService;
    }

    public void setComplianceActivity(Activity activity){
        mComplianceActivity = activity;
    }

    public Activity getActivity(){
        return mActivity;
    }

    public void initComplianceService(Activity activity) {
        try {
            mLogdogProxy.log(
                    ComplianceAttribute.Builder.newBuilder(LogdogLevel.INFO, VERSION)
                            .setOperation("initComplianceService").build());

            mActivity = activity;
            // Reads the flag that onSuccessed writes; a missing key counts as false.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("KMS_SHARED_PROPERTIES", Context.MODE_PRIVATE);
            boolean isSuccessed = sharedPreferences.getBoolean("ComplianceSuccessed", false);
            // The view is built before the early return below, because onSuccessed calls
            // mMainView.removeListener and needs a view.
            mMainView = new MainView(activity);
            mMainView.initCompliance(activity);
            JSONObject json = CoreWrapper.getModuleParams("compliance");
            // getBoolean throws if the value is not a boolean; the catch below logs
            // initComplianceFail and leaves isAuto at its previous value.
            if (json != null && json.has("auto")){
                isAuto = json.getBoolean("auto");
            }

            // Example: stored flag false and auto false gives immediate success with no UI, and
            // onSuccessed then stores true for later launches.
            if (isSuccessed || !isAuto) {
                onSuccessed(true);
                return;
            }

            // useComplianceActivity selects a separate ComplianceActivity; otherwise the view
            // opens over the given activity. Either way, initComplianceSucceed is logged before
            // the user has answered.
            if (getBooleanParam("useComplianceActivity")) {
                activity.startActivity(new Intent(activity, ComplianceActivity.class));
            } else {
                init(activity);
            }

            mLogdogProxy.log(
                    ComplianceAttribute.Builder.newBuilder(LogdogLevel.INFO, VERSION)
                            .setOperation("initComplianceSucceed").build());

        } catch (Exception e) {
            mLogdogProxy.log(
                    ComplianceAttribute.Builder.newBuilder(LogdogLevel.ERROR, VERSION)
                            .setOperation("initComplianceFail").build());
        }

    }

    public void log(ComplianceAttribute attr) {
        mLogdogProxy.log(attr);
    }


    public void init(Activity activity) {
        showView(activity);
    }

    /**
     * The background thread does nothing but post to the handler, so closing the view and
     * finishing ComplianceActivity run on the handler's thread, and the caller returns at once.
     */
    public void tryCloseView() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMainView.tryCloseView();
                        if(mComplianceActivity != null){
                            mComplianceActivity.finish();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Finishes the host activity, then ends the process with status 0; nothing after this call
     * runs.
     */
    public void tryExitApp() {
        mActivity.finish();
        System.exit(0);
    }

    public boolean isInitSuccess() {
        return isInitSuccess;
    }

    /**
     * Stores the flag and, on true, sends every stored event to the current React context; the map
     * is left as it is, so only clearEvents empties it.
     */
    public void initSuccessed(boolean isSuccess) {
        isInitSuccess = isSuccess;
        if (isInitSuccess) {
            ComplianceReactEventModule.sendEvents(getCurrentReactContext(), events);
        }
    }

    public void setCallback(ComplianceActionCallback callback) {
        mCallback = callback;
    }

    /**
     * Result codes are 1 for success and 2 for failure. If no callback is set, only storage, the
     * core notification and logging take place.
     */
    public void onSuccessed(boolean isSuccess) {
        if (mCallback != null) {
            if (isSuccess) {
                mCallback.onComplianceResult(1, "Compliance Successed");
            } else {
                mCallback.onComplianceResult(2, "Compliance Failed");
            }
        }

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("KMS_SHARED_PROPERTIES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("ComplianceSuccessed", isSuccess);
        // commit writes the flag synchronously, so it is saved before CoreWrapper is notified; a
        // false result resets a flag stored earlier.
        editor.commit();

        callbackCoreWrapper(isSuccess);

        mMainView.removeListener();

        JSONObject json = new JSONObject();

        try {

            json.put("isSuccess", isSuccess);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log(ComplianceAttribute.Builder.newBuilder(LogdogLevel.INFO, VERSION)
                .setOperation("onSuccessed")
                .setInfo(json).build()

        );


    }

    /**
     * Looks up prelaunchFinish(boolean) on CoreWrapper by reflection and calls it on a new
     * instance made by newInstance, which needs an accessible no-argument constructor. Reflection
     * failures are printed, not rethrown.
     */
    public void callbackCoreWrapper(boolean isSuccess) {

        try {
            if(!isAuto){
                return;
            }

            Method method = CoreWrapper.class.getDeclaredMethod("prelaunchFinish", boolean.class);
            method.invoke(CoreWrapper.class.newInstance(), isSuccess);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public ReactContext getCurrentReactContext() {
        return mMainView.getCurrentReactContext();
    }

    public void setEvent(String eventName, WritableMap map) {
        events.put(eventName, map);
    }

    public void clearEvents() {
        events.clear();
    }

    /**
     * Returns false when there are no params, the key is absent, or the value is not a boolean.
     * Example: {"x":"true"} gives true, because Android's JSONObject accepts the strings "true"
     * and "false", while {"x":1} throws inside and gives false.
     */
    public boolean getBooleanParam(String key) {
        JSONObject json = CoreWrapper.getModuleParams("compliance");

        if (json == null) {
            return false;
        }

        if (json.has(key)) {
            try {
                return json.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }


    /**
     * Copies every top-level param as a string, so non-string values reach React in text form:
     * {"auto":true} becomes auto = "true", and permissionList becomes its JSON array text.
     */
    public WritableMap getParams() {
        WritableMap map = Arguments.createMap();
        JSONObject json = CoreWrapper.getModuleParams("compliance");

        if (json == null) {
            return map;
        }

        // permissionList is also logged as an array first; any failure there is printed and the
        // copy below still runs.
        if (json.has("permissionList")) {
            try {
                JSONArray permissionList = json.getJSONArray("permissionList");
                JSONObject logjson = new JSONObject();
                logjson.put("permissionList", permissionList);
                log(ComplianceAttribute.Builder.newBuilder(LogdogLevel.INFO, VERSION).setInfo(logjson).build());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Iterator it = json.keys();

        while (it.hasNext()) {
            try {
                String key = (String) it.next();
                String param = json.getString(key);

                map.putString(key, param);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        return map;
    }

    /**
     * Returns an empty map for a null or empty config. The "" + concatenation turns a null value
     * into the text "null".
     */
    public WritableMap getKmsConfig() {
        WritableMap map = Arguments.createMap();

        HashMap<String, String> config = CoreWrapper.getKmsConfig();

        if (config == null || config.size() <= 0) {
            return map;
        }

        for (String key : config.keySet()) {
            String param = "" + config.get(key);
            map.putString(key, param);
        }

        return map;
    }

    /**
     * Builds the safe-area insets in dp, scaledDensity as a string under "sp", and the display
     * rotation as "angle". Example: Surface.ROTATION_270 gives angle 270. Exceptions show a toast
     * instead of being rethrown.
     */
    public String getAdaptiveInfo(Activity activity) {
        String str = getSafeOffsetAsDP(activity);

        float sp = getSP(activity);

        JSONObject json = null;

        try {
            json = new JSONObject(str);

            json.put("sp", String.valueOf(sp));

            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

            if (rotation == Surface.ROTATION_90) {
                json.put("angle", 90);
            } else if (rotation == Surface.ROTATION_180) {
                json.put("angle", 180);
            } else if (rotation == Surface.ROTATION_270) {
                json.put("angle", 270);
            } else if (rotation == Surface.ROTATION_0){
                json.put("angle", 0);
            }
        } catch (Exception e) {
            Toast.makeText(activity, "User:setAdaptiveInfo Failed", Toast.LENGTH_SHORT).show();
        }

        return json.toString();
    }

    /**
     * Converts each pixel inset to dp. Example: a 110 px top inset at density 2.75 becomes 40.0.
     */
    private String getSafeOffsetAsDP(Activity activity) {
        String str = getSafeOffset(activity);

        JSONObject json = null;

        try {
            json = new JSONObject(str);

            json.put("left", pxToDip(activity, json.getDouble("left")));
            json.put("bottom", pxToDip(activity, json.getDouble("bottom")));
            json.put("right", pxToDip(activity, json.getDouble("right")));
            json.put("top", pxToDip(activity, json.getDouble("top")));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The fallback string is returned only when parsing fails and json stays null.
        return json != null ? json.toString() : "{'left':0,'bottom':0,'right':0,'top':0}";
    }

    /**
     * All four insets start at 0, so they stay 0 below API 28 (P), when the decor view has no root
     * insets yet, or when there is no display cutout.
     */
    private String getSafeOffset(Activity activity) {
        JSONObject json = new JSONObject();

        try {
            json.put("left", 0);
            json.put("bottom", 0);
            json.put("right", 0);
            json.put("top", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View content = activity.getWindow().getDecorView();

        // getRootWindowInsets returns null while the view is not attached to a window.
        WindowInsets windowInsets = content.getRootWindowInsets();

        if (windowInsets == null) {
            return json.toString();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {

            DisplayCutout cutout = windowInsets.getDisplayCutout();

            if (cutout != null) {
                try {
                    json.put("left", cutout.getSafeInsetLeft());
                    json.put("bottom", cutout.getSafeInsetBottom());
                    json.put("right", cutout.getSafeInsetRight());
                    json.put("top", cutout.getSafeInsetTop());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return json.toString();
    }

    /**
     * Divides by the display density. Example: 300 px at density 3.0 gives 100.0 dp.
     */
    public double pxToDip(Context context, double px) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return px / dm.density;
    }

    /**
     * scaledDensity is density multiplied by the user's font scale, so it changes with the system
     * text size setting.
     */
    public float getSP(Activity activity) {
        return activity.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Unlike showView, this always replaces mActivity, and the view opens on the new activity.
     */
    public void showPayAgreementView(Activity activity) {
        mActivity = activity;

        WritableMap map = Arguments.createMap();
        ComplianceReactEventModule.sendEvent(getCurrentReactContext(), "COMPLIANCE_NATIVE_OPEN_PAYAGREEMENT_VIEW", map);

        mMainView.showView(mActivity);
    }

    /**
     * The open event is sent first and the view then shown on the given activity, which can differ
     * from mActivity once mActivity is already set.
     */
    public void showView(Activity activity) {
        if(mActivity == null){
            mActivity = activity;
        }


        WritableMap map = Arguments.createMap();
        ComplianceReactEventModule.sendEvent(getCurrentReactContext(), "COMPLIANCE_NATIVE_OPEN_COMPLIANCE_VIEW", map);
        mMainView.showView(activity);

    }

    /**
     * Each data value must be a String, or the cast throws; a missing or empty entry leaves out
     * that title, message or button. All three buttons share one listener, so the callback gets
     * "buttonClicked" with DialogInterface's which value: -1 positive, -2 negative, -3 neutral.
     */
    public void showAlertDialog(HashMap data, Callback callback) {
        AlertDialog.Builder builder;

        if(mComplianceActivity != null){
            builder = new AlertDialog.Builder(mComplianceActivity);
        }else{
            builder = new AlertDialog.Builder(mActivity);
        }

        final String title = (String) data.get("title");
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }

        final String msg = (String) data.get("msg");
        if (msg != null && !msg.isEmpty()) {
            builder.setMessage(msg);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke("buttonClicked", which);
            }
        };

        final String pos = (String) data.get("buttonPositive");
        if (pos != null && !pos.isEmpty()) {
            builder.setPositiveButton(pos, listener);
        }

        final String neg = (String) data.get("buttonNegative");
        if (neg != null && !neg.isEmpty()) {
            builder.setNegativeButton(neg, listener);
        }

        final String neu = (String) data.get("buttonNeutral");
        if (neu != null && !neu.isEmpty()) {
            builder.setNeutralButton(neu, listener);
        }


        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Back finishes the host activity, not ComplianceActivity, and dismisses the dialog. The
        // listener runs for both key-down and key-up, and returning false leaves the event
        // unconsumed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mActivity.finish();
                    dialog.dismiss();

                }
                return false;
            }
        });

        dialog.show();
    }

    /**
     * Stores the click callback for onViewButtonClicked, then on the handler thread nests the
     * button map under "Buttons". Example: {"agree":{"text":"OK"}} becomes Buttons.agree.text =
     * "OK"; a null map sends an empty Buttons.
     */
    public void tryOpenUserAgreement(HashMap<String, HashMap<String, String>> button, ComplianceClickCallback callback) {
        mClickCallback = callback;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WritableMap map = Arguments.createMap();


                        WritableMap buttons = Arguments.createMap();

                        if (button != null) {
                            for (String key : button.keySet()) {
                                HashMap<String, String> hash = button.get(key);

                                WritableMap item = Arguments.createMap();
                                for (String k : hash.keySet()) {
                                    item.putString(k, hash.get(k));
                                }

                                buttons.putMap(key, item);
                            }
                        }

                        map.putMap("Buttons", buttons);

                        ComplianceReactEventModule.sendEvent(getCurrentReactContext(), "COMPLIANCE_NATIVE_OPEN_USERAGREEMENT_VIEW", map);
                        mMainView.showView(mActivity);

                    }
                });

            }
        });
        thread.start();
    }

    /**
     * Builds the same Buttons payload as tryOpenUserAgreement but sends the privacy-policy event.
     * Both share mClickCallback, so the last call's callback receives clicks.
     */
    public void tryOpenPrivacyPolicy(HashMap<String, HashMap<String, String>> button, ComplianceClickCallback callback) {
        mClickCallback = callback;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WritableMap map = Arguments.createMap();


                        WritableMap buttons = Arguments.createMap();

                        if (button != null) {
                            for (String key : button.keySet()) {
                                HashMap<String, String> hash = button.get(key);

                                WritableMap item = Arguments.createMap();
                                for (String k : hash.keySet()) {
                                    item.putString(k, hash.get(k));
                                }

                                buttons.putMap(key, item);
                            }
                        }

                        map.putMap("Buttons", buttons);

                        ComplianceReactEventModule.sendEvent(getCurrentReactContext(), "COMPLIANCE_NATIVE_OPEN_PRIVACYPOLICY_VIEW", map);
                        mMainView.showView(mActivity);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Passes the click to the most recently stored click callback; does nothing when none has been
     * set.
     */
    public void onViewButtonClicked(String title, String msg) {
        if (mClickCallback == null) {
            return;
        }

        mClickCallback.onBtnClicked(title, msg);
    }
}
