/*
 * Exposes native services to React Native JavaScript as one bridge module: each @ReactMethod
 * either returns a value straight to the JS caller (those marked isBlockingSynchronousMethod run
 * synchronously) or fires an action with no return value. Most calls forward to process-wide
 * singletons: ComponentService for view, config, login and logging, PayController for orders, and
 * RemoteConfigService for variant results. Plugin calls go through AgentManager's registries.
 * Analytics calls mostly fan out to every registered analytics plugin, and optional plugin
 * features are reached by reflection after the plugin's isSupportFunction check for that name.
 * Login, token and real-name results from JS are written to the component log first and then
 * passed on to ComponentService.
 */
package com.rentatro.kms.component.module;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.analytic.AnalyticsService;
import com.rentatro.kms.component.logdog.ComponentAttribute;
import com.rentatro.kms.component.pay.PayController;
import com.rentatro.kms.component.remote.config.RemoteConfigService;
import com.rentatro.kms.logdog.LogdogLevel;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceAds;
import com.rentatro.xsdk.InterfaceAnalytics;
import com.rentatro.xsdk.InterfaceIAP;
import com.rentatro.xsdk.InterfaceRiskControl;
import com.rentatro.xsdk.InterfaceService;
import com.rentatro.xsdk.InterfaceUser;
import com.rentatro.xsdk.InterfaceVerification;
import com.belsalix.module.util.deviceinfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one React context. It keeps no state of its own beyond that context, so
 * every value it returns is read from the singletons at call time.
 */
public class ComponentReactModule extends ReactContextBaseJavaModule {
    /**
     * The same object passed to the constructor, kept as a plain Context for the deviceinfo calls
     * that need one.
     */
    private Context context;
    public ComponentReactModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Nonnull
    @Override
    public String getName() {
        // JS uses this name to find the module among the native modules, so changing it breaks
        // every JS caller.
        return "ComponentReactModule";
    }

    /**
     * Returns a constant true; nothing on the device is queried.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isInstalledWX() {
        return true;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getFilesDir() {
        // The absolute path of the app's private files directory, read from the React application
        // context on each call.
        return getReactApplicationContext().getFilesDir().getAbsolutePath();
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDeviceId() {
        return ComponentService.getInstance().getDeviceId();
    }

    /**
     * This getter and the two below each pass the stored context to the deviceinfo singleton and
     * return its string unchanged.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDeviceIDv3() {
        return deviceinfo.getInstance().getDeviceIDv3(context);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDeviceIDv2() {
        return deviceinfo.getInstance().getDeviceIDv2(context);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getOriginalDeviceID() {
        return deviceinfo.getInstance().getOriginalDeviceID(context);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getSpm() {
        return ComponentService.getInstance().getSpm();
    }

    /**
     * This runs asynchronously, so a synchronous getSpm issued right after it from JS is not
     * ordered behind it.
     */
    @ReactMethod
    public void setSpm(String spm) {
        ComponentService.getInstance().setSpm(spm);
    }

    /**
     * Returns whatever ComponentService holds for the given module name; the lookup rule lives
     * there.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getModuleParams(String moduleName) {
        return ComponentService.getInstance().getParams(moduleName);
    }

    /**
     * Sends user properties to every analytics plugin that reports support for setUserProperties.
     * params must be a JSON object string. Only its top-level keys are copied into a Hashtable, so
     * {"vip":true,"lvl":3} becomes vip=true, lvl=3, while a nested object stays a JSONObject
     * value.
     */
    @ReactMethod
    public void setUserProperties(String userId, String params) {
        Hashtable<String, InterfaceAnalytics> analytics = AgentManager.getInstance().getAnalyticsPlugins();
        if (analytics.size() > 0) {
            for (Object key : analytics.keySet()) {
                InterfaceAnalytics plugin = analytics.get(key);
                if (plugin.isSupportFunction("setUserProperties")) {
                    try {
                        // The JSON is parsed again for each supporting plugin, and each plugin
                        // gets its own Hashtable. A parse failure is caught below and printed;
                        // that plugin is skipped and the loop moves on to the next.
                        JSONObject json = new JSONObject(params);
                        Iterator<String> iter = json.keys();
                        Hashtable<String, Object> value = new Hashtable<>();
                        while (iter.hasNext()) {
                            String key1 = iter.next();
                            // json.get never yields a Java null, because a JSON null comes back as
                            // JSONObject.NULL, so the Hashtable put does not reject it.
                            value.put(key1, json.get(key1));
                        }
                        // getDeclaredMethod only sees methods declared on the plugin's own
                        // concrete class. A method inherited from a superclass is not found, and
                        // the call ends in the catch.
                        Method method = plugin.getClass().getDeclaredMethod("setUserProperties", String.class, Hashtable.class);
                        method.invoke(plugin, userId, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getKmsConfig() {
        return ComponentService.getInstance().getKmsConfig();
    }

    @ReactMethod
    public void doOpenUserService() {
        // Starts the service plugin if one is registered. With none registered the call is
        // dropped; hasService lets JS check first.
        InterfaceService pi = AgentManager.getInstance().getServicePlugin();
        if (pi != null) {
            pi.start();
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isChannelPlatform() {
        return ComponentService.getInstance().isChannelPlatform();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPluginName() {
        // Returns the current user plugin's name, or an empty string when no user plugin is
        // registered.
        InterfaceUser pi = AgentManager.getInstance().getUserPlugin();
        if (pi != null) {
            return pi.getPluginName();
        }
        return "";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getChannelPlatform() {
        return ComponentService.getInstance().getChannelPlatform();
    }

    /**
     * Builds one component log entry from a JS map with the optional keys level, operation,
     * submodule and info. A missing operation becomes an empty string, while a missing submodule
     * and a missing info both stay null.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void log(ReadableMap params) {
        HashMap<String, Object> map = params.toHashMap();
        String level = map.containsKey("level") ? map.get("level").toString() : "";
        String operation = map.containsKey("operation") ? map.get("operation").toString() : "";
        String sub = map.containsKey("submodule") ? map.get("submodule").toString() : null;
        JSONObject info = null;
        if (map.containsKey("info")) {
            info = new JSONObject();
            // A nested JS object arrives from toHashMap as a HashMap, which is why this cast
            // holds. Its entries are copied into the JSON one by one, and a failing entry is
            // printed and skipped without dropping the rest.
            HashMap<String, Object> values = (HashMap<String, Object>) map.get("info");
            for (Object key : values.keySet()) {
                try {
                    info.put(key.toString(), values.get(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        LogdogLevel l;
        // Matching is exact and case-sensitive. "ERROR" gives ERROR, while "error", "INFO", a
        // missing level or any other text all fall to INFO.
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

        // Every entry is stamped with this module's VERSION constant, the same value
        // getModuleVersion returns.
        ComponentAttribute attribute = ComponentAttribute.Builder
                .newBuilder(l, ComponentService.VERSION)
                .setOperation(operation)
                .setInfo(info)
                .setSubmodule(sub)
                .build();
        ComponentService.getInstance().log(attribute);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDistinctId() {
        // The analytics plugin registered under a fixed key is asked through reflection. No
        // plugin, no support, or any Exception leaves an empty string. If the method returns null,
        // String.valueOf turns it into the text "null".
        String distinctId = "";
        try {
            final InterfaceAnalytics plugin = AgentManager.getInstance().getAnalyticsPlugin("thinkingdata");
            if (plugin != null && plugin.isSupportFunction("getDistinctId")) {
                final Method method = plugin.getClass().getDeclaredMethod("getDistinctId");
                distinctId = String.valueOf(method.invoke(plugin));
            }
        } catch (Exception e) {
            distinctId = "";
        }
        return distinctId;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAttributeName() {
        // Same reflective pattern as getDistinctId, for the attribution name. Here Throwable is
        // caught, so any failure yields an empty string.
        String attributeName = "";
        try {
            final InterfaceAnalytics plugin = AgentManager.getInstance().getAnalyticsPlugin("thinkingdata");
            if (plugin != null && plugin.isSupportFunction("getAttributeName")) {
                final Method method = plugin.getClass().getDeclaredMethod("getAttributeName");
                attributeName = String.valueOf(method.invoke(plugin));
            }
        } catch (Throwable e) { }
        return attributeName;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAttributeChannel() {
        // Same pattern as getAttributeName, for the attribution channel.
        String attributeChannel = "";
        try {
            final InterfaceAnalytics plugin = AgentManager.getInstance().getAnalyticsPlugin("thinkingdata");
            if (plugin != null && plugin.isSupportFunction("getAttributeChannel")) {
                final Method method = plugin.getClass().getDeclaredMethod("getAttributeChannel");
                attributeChannel = String.valueOf(method.invoke(plugin));
            }
        } catch (Throwable e) { }
        return attributeChannel;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAttributeDeviceId() {
        // Same pattern as getAttributeName, for the attribution device ID. This value is separate
        // from the deviceinfo and ComponentService IDs above.
        String attributeDeviceId = "";
        try {
            final InterfaceAnalytics plugin = AgentManager.getInstance().getAnalyticsPlugin("thinkingdata");
            if (plugin != null && plugin.isSupportFunction("getAttributeDeviceId")) {
                final Method method = plugin.getClass().getDeclaredMethod("getAttributeDeviceId");
                attributeDeviceId = String.valueOf(method.invoke(plugin));
            }
        } catch (Throwable e) { }
        return attributeDeviceId;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getUserPlugins() {
        // Lists the keys of the registered user plugins, and is empty when there are none.
        // Hashtable iteration order is unspecified, so JS should not rely on the order of the
        // array.
        WritableArray array = Arguments.createArray();
        final Hashtable<String, InterfaceUser> user = AgentManager.getInstance().getUserPlugins();
        for (String key : user.keySet()) {
            array.pushString(key);
        }
        return array;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getRiskControlResult() {
        InterfaceRiskControl riskControl = AgentManager.getInstance().getRiskControlPlugin();
        if (riskControl != null) {
            // Passes an empty string as the argument and returns the plugin's answer directly.
            // With no risk-control plugin the result is an empty string.
            return riskControl.getRiskControlResult("");
        }
        return "";
    }

    /**
     * The four verification calls share one rule: without a verification plugin, the booleans
     * report false, the token is empty and verify does nothing.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupportVerify() {
        InterfaceVerification pi = AgentManager.getInstance().getVerificationPlugin();
        if (pi != null) {
            return pi.isSupportVerify();
        }
        return false;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isPreLogin() {
        InterfaceVerification pi = AgentManager.getInstance().getVerificationPlugin();
        if (pi != null) {
            return pi.isPreLogin();
        }
        return false;
    }

    @ReactMethod
    public void verify() {
        InterfaceVerification pi = AgentManager.getInstance().getVerificationPlugin();
        if (pi != null) {
            pi.verify();
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getVerificationToken() {
        InterfaceVerification pi = AgentManager.getInstance().getVerificationPlugin();
        if (pi != null) {
            return pi.getVerificationToken();
        }
        return "";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getDeviceInfo() {
        // Every value is turned into a string by concatenation, so a null entry arrives in JS as
        // the text "null" rather than a JS null.
        WritableMap map = Arguments.createMap();
        final HashMap<String, String> info = deviceinfo.getDeviceInfo(context);
        for (String key : info.keySet()) {
            map.putString(key, ("" + info.get(key)));
        }
        return map;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getStorageDirectoryPath() {
        return ComponentService.getInstance().getStorageDirectoryPath();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getBackgroundColor() {
        return ComponentService.getInstance().getBackgroundColor();
    }

    @ReactMethod
    public void setDeviceId(String deviceId) {
        ComponentService.getInstance().setDeviceId(deviceId);
    }

    @ReactMethod
    public void tryExitApp() {
        ComponentService.getInstance().tryExitApp();
    }

    /**
     * The callback goes to ComponentService unchanged. A React Native Callback may be invoked only
     * once, so whatever ComponentService does with it must keep to that.
     */
    @ReactMethod
    public void showAlertDialog(ReadableMap map, Callback callback) {
        HashMap<String, Object> params = map.toHashMap();
        ComponentService.getInstance().showAlertDialog(params, callback);
    }

    /**
     * Calls logEvent directly through the interface on every plugin, with no support check, no
     * reflection and no try block.
     */
    @ReactMethod
    public void analyticsLogEvent(String name) {
        Hashtable<String, InterfaceAnalytics> analytics = AgentManager.getInstance().getAnalyticsPlugins();
        if (analytics.size() > 0) {
            for (Object key : analytics.keySet()) {
                InterfaceAnalytics plugin = analytics.get(key);
                plugin.logEvent(name);
            }
        }
    }

    /**
     * Reflects on a two-string logEventWithJsonString(event, params). params is handed over as raw
     * JSON text and is not parsed here.
     */
    @ReactMethod
    public void analyticsLogEventWithJson(String event, String params) {
        Hashtable<String, InterfaceAnalytics> analytics = AgentManager.getInstance().getAnalyticsPlugins();
        if (analytics.size() > 0) {
            for (Object key : analytics.keySet()) {
                InterfaceAnalytics plugin = analytics.get(key);
                if (plugin.isSupportFunction("logEventWithJsonString")) {
                    try {
                        Method method = plugin.getClass().getDeclaredMethod("logEventWithJsonString", String.class, String.class);
                        method.invoke(plugin, event, params);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Uses the same support-check name as analyticsLogEventWithJson but a three-string overload
     * (name, event, params). A plugin that declares only the two-argument form hits
     * NoSuchMethodException, which is printed, and the loop goes on.
     */
    @ReactMethod
    public void analyticsWithJson(String name, String event, String params) {
        Hashtable<String, InterfaceAnalytics> analytics = AgentManager.getInstance().getAnalyticsPlugins();
        if (analytics.size() > 0) {
            for (Object key : analytics.keySet()) {
                InterfaceAnalytics plugin = analytics.get(key);
                if (plugin.isSupportFunction("logEventWithJsonString")) {
                    try {
                        Method method = plugin.getClass().getDeclaredMethod("logEventWithJsonString", String.class, String.class, String.class);
                        method.invoke(plugin, name, event, params);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The whole converted map is passed as one HashMap argument to each plugin's registerLogEvent.
     * Unlike the property setters below, null values are kept, and all plugins receive the same
     * map instance.
     */
    @ReactMethod
    public void analyticsWithRegisterLogEvent(ReadableMap map) {
        HashMap<String, Object> params = map.toHashMap();
        Hashtable<String, InterfaceAnalytics> analytics = AgentManager.getInstance().getAnalyticsPlugins();
        if (analytics.size() > 0) {
            for (Object key : analytics.keySet()) {
                InterfaceAnalytics plugin = analytics.get(key);
                if (plugin.isSupportFunction("registerLogEvent")) {
                    try {
                        Method method = plugin.getClass().getDeclaredMethod("registerLogEvent", HashMap.class);
                        method.invoke(plugin, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @ReactMethod
    public void setAnalyticsDefaultProperties(ReadableMap props) {
        Map<String, Object> map = props.toHashMap();
        // Hashtable rejects null values, so props set to null in JS are left out. The same table
        // instance is handed to every plugin.
        Hashtable<String, Object> params = new Hashtable<>();
        map.values().removeIf(v -> v == null);
        params.putAll(map);
        Hashtable<String, InterfaceAnalytics> analytics = AgentManager.getInstance().getAnalyticsPlugins();
        if (analytics.size() > 0) {
            for (Object key : analytics.keySet()) {
                InterfaceAnalytics plugin = analytics.get(key);
                if (plugin.isSupportFunction("setDefaultProperties")) {
                    try {
                        Method method = plugin.getClass().getDeclaredMethod("setDefaultProperties", Hashtable.class);
                        method.invoke(plugin, params);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @ReactMethod
    public void setAnalyticsSuperProperties(ReadableMap props) {
        Map<String, Object> map = props.toHashMap();
        // Same copy as in setAnalyticsDefaultProperties: null values are left out, and one table
        // instance is shared by all plugins.
        Hashtable<String, Object> params = new Hashtable<>();
        map.values().removeIf(v -> v == null);
        params.putAll(map);
        Hashtable<String, InterfaceAnalytics> analytics = AgentManager.getInstance().getAnalyticsPlugins();
        if (analytics.size() > 0) {
            for (Object key : analytics.keySet()) {
                InterfaceAnalytics plugin = analytics.get(key);
                if (plugin.isSupportFunction("setSuperProperties")) {
                    try {
                        Method method = plugin.getClass().getDeclaredMethod("setSuperProperties", Hashtable.class);
                        method.invoke(plugin, params);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @ReactMethod
    public void setAnalyticsSharedProperties(ReadableMap props) {
        Map<String, Object> map = props.toHashMap();
        // Same copy as in setAnalyticsDefaultProperties: null values are left out, and one table
        // instance is shared by all plugins.
        Hashtable<String, Object> params = new Hashtable<>();
        map.values().removeIf(v -> v == null);
        params.putAll(map);
        Hashtable<String, InterfaceAnalytics> analytics = AgentManager.getInstance().getAnalyticsPlugins();
        if (analytics.size() > 0) {
            for (Object key : analytics.keySet()) {
                InterfaceAnalytics plugin = analytics.get(key);
                if (plugin.isSupportFunction("setSharedProperties")) {
                    try {
                        Method method = plugin.getClass().getDeclaredMethod("setSharedProperties", String.class, Hashtable.class);
                        // The first argument is an empty string and the shared table is the
                        // second. The reflective lookup must match the (String, Hashtable)
                        // signature exactly.
                        method.invoke(plugin, "", params);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAppVersion() {
        return ComponentService.getInstance().getAppVersion();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPlatformType() {
        return ComponentService.getInstance().getPlatformType();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getModuleVersion() {
        // Returned straight from ComponentService's constant rather than read from the app.
        return ComponentService.VERSION;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getModuleName() {
        return ComponentService.MODULE_NAME;
    }

    /**
     * Variant-config results from JS are forwarded to RemoteConfigService, with the success map
     * converted to a HashMap first.
     */
    @ReactMethod
    public void onGetVariantInfoSuccess(ReadableMap map) {
        RemoteConfigService.getInstance().onGetVariantInfoSuccess(map.toHashMap());
    }

    @ReactMethod
    public void onGetVariantInfoFailed(int code, String msg) {
        RemoteConfigService.getInstance().onGetVariantInfoFailed(code, msg);
    }

    /**
     * Logs the login result under submodule "auth" and operation LoginSuccess, then hands the same
     * data to ComponentService. The log call is made before ComponentService is notified.
     */
    @ReactMethod
    public void onLoginSuccess(ReadableMap map) {
        JSONObject data = new JSONObject();
        try {
            // toHashMap is called again for every key, producing a fresh copy each time. If a put
            // into the JSON fails, copying stops at that key, but the data gathered so far is
            // still logged.
            Set<String> keys = map.toHashMap().keySet();
            for (String key : keys) {
                data.put(key, map.toHashMap().get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentService.getInstance().log(ComponentAttribute.Builder.newBuilder(LogdogLevel.INFO, ComponentService.VERSION)
                .setOperation("LoginSuccess")
                .setSubmodule("auth")
                .setInfo(data)
                .build());
        ComponentService.getInstance().onLoginSuccess(map.toHashMap());
    }

    /**
     * Code and message go into the log entry before ComponentService.onLoginFailed is called with
     * the same pair.
     */
    @ReactMethod
    public void onLoginFailed(int code, String msg) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
            data.put("msg", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentService.getInstance().log(ComponentAttribute.Builder.newBuilder(LogdogLevel.INFO, ComponentService.VERSION)
                .setOperation("LoginFailed")
                .setSubmodule("auth")
                .setInfo(data)
                .build());
        ComponentService.getInstance().onLoginFailed(code, msg);
    }

    /**
     * Same log-then-forward sequence as onLoginSuccess, under operation RefreshTokenSuccess.
     */
    @ReactMethod
    public void onRefreshTokenSuccess(ReadableMap map) {
        JSONObject data = new JSONObject();
        try {
            Set<String> keys = map.toHashMap().keySet();
            for (String key : keys) {
                data.put(key, map.toHashMap().get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentService.getInstance().log(ComponentAttribute.Builder.newBuilder(LogdogLevel.INFO, ComponentService.VERSION)
                .setOperation("RefreshTokenSuccess")
                .setSubmodule("auth")
                .setInfo(data)
                .build());
        ComponentService.getInstance().onRefreshTokenSuccess(map.toHashMap());
    }

    /**
     * Same log-then-forward sequence as onLoginFailed, under operation RefreshTokenFailed.
     */
    @ReactMethod
    public void onRefreshTokenFailed(int code, String msg) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
            data.put("msg", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentService.getInstance().log(ComponentAttribute.Builder.newBuilder(LogdogLevel.INFO, ComponentService.VERSION)
                .setOperation("RefreshTokenFailed")
                .setSubmodule("auth")
                .setInfo(data)
                .build());
        ComponentService.getInstance().onRefreshTokenFailed(code, msg);
    }

    /**
     * doThirdplatformLogin also calls this for two specific user plugins.
     */
    @ReactMethod
    public void tryCloseView() {
        ComponentService.getInstance().tryCloseView();
    }

    /**
     * The JS name tryShowView maps to the service's tryShowComponentView.
     */
    @ReactMethod
    public void tryShowView() {
        ComponentService.getInstance().tryShowComponentView();
    }

    /**
     * Orientation and the screen size below are read from ComponentService on each call; nothing
     * is cached here.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getOrientation() {
        return ComponentService.getInstance().getOrientation();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getScreenWidth() {
        return ComponentService.getInstance().getScreenWidth();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getScreenHeight() {
        return ComponentService.getInstance().getScreenHeight();
    }

    @ReactMethod
    public void analyticsWithPurchaseLogEvent(ReadableMap props) {
        HashMap<String, Object> params = props.toHashMap();
        // "count" and "amount" are passed on as integers
        for (Object key : params.keySet()) {
            // The conversion truncates toward zero. A string "2.9" goes through Double.valueOf to
            // 2, a Double 4.99 becomes 4, and an Integer is kept. Replacing the value of an
            // existing key does not change the map's structure, so the put inside this keySet loop
            // is allowed.
            if (key.equals("count") || key.equals("amount")) {
                Object value = params.get(key);
                if (value instanceof String) {
                    params.put((String) key, Double.valueOf((String) value).intValue());
                } else if (value instanceof Integer) {
                    params.put((String) key, value);
                } else {
                    params.put((String) key, ((Double) params.get(key)).intValue());
                }
            }
        }
        Hashtable<String, InterfaceAnalytics> analytics = AgentManager.getInstance().getAnalyticsPlugins();
        if (analytics.size() > 0) {
            for (Object key : analytics.keySet()) {
                InterfaceAnalytics plugin = analytics.get(key);
                if (plugin.isSupportFunction("purchaseLogEvent")) {
                    try {
                        // Each supporting plugin gets the same normalized HashMap instance.
                        Method method = plugin.getClass().getDeclaredMethod("purchaseLogEvent", HashMap.class);
                        method.invoke(plugin, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @ReactMethod
    public void payInSDK(String channel, ReadableMap params) {
        HashMap<String, Object> map = params.toHashMap();
        // The JS map is converted to a HashMap and passed, together with the channel, to
        // PayController.
        PayController.instance().payInSDK(channel, map);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getPaymentInfo() {
        // Returns the keys of the registered IAP plugins, in Hashtable order; the array is empty
        // when none are registered.
        final Hashtable<String, InterfaceIAP> iap = AgentManager.getInstance().getIAPPlugins();
        WritableArray array = Arguments.createArray();
        for (String key : iap.keySet()) {
            array.pushString(key);
        }
        return array;
    }

    /**
     * The URL goes to ComponentService unchanged.
     */
    @ReactMethod
    public void openWebLink(String url) {
        ComponentService.getInstance().openWebLink(url);
    }

    /**
     * The success flag is stored as isSuccess in the logged JSON, next to every entry of the map.
     * Because the map entries are put afterwards, an entry named isSuccess in the map would
     * overwrite the flag in the log only; ComponentService receives success separately.
     */
    @ReactMethod
    public void onCheckRealNameSuccess(boolean success, ReadableMap map) {
        HashMap<String, Object> params = map.toHashMap();
        JSONObject data = new JSONObject();
        try {
            data.put("isSuccess", success);
            Set<String> keys = params.keySet();
            for (String key : keys) {
                data.put(key, params.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentService.getInstance().log(ComponentAttribute.Builder.newBuilder(LogdogLevel.INFO, ComponentService.VERSION)
                .setOperation("onCheckRealNameSuccess")
                .setSubmodule("auth")
                .setInfo(data)
                .build());
        ComponentService.getInstance().onCheckRealNameSuccess(success, params);
    }

    @ReactMethod
    public void tryOpenRealNameView() {
        ComponentService.getInstance().tryOpenRealNameView();
    }

    @ReactMethod
    public void doThirdplatformLogin() {
        // Uses the current user plugin. The order is: a start-login analytics event with the
        // plugin name, then the start time is recorded, then login is called. Without a user
        // plugin nothing happens and no event is logged.
        InterfaceUser pi = AgentManager.getInstance().getUserPlugin();
        if (pi != null) {
            JSONObject data = new JSONObject();
            try {
                data.put("xsdk_name", pi.getPluginName());
                AnalyticsService.getInstance().logEventWithJson("xsdk_start_login", data.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ComponentService.getInstance().setStartThirdLoginTime();
            pi.login();
            // For two specific plugin names, compared in lower case, the component view is closed
            // right after login is called. Every other plugin leaves the view open.
            if (pi.getPluginName().toLowerCase().equals("bdgamesingle") || pi.getPluginName().toLowerCase().equals("txysdk")) {
                tryCloseView();
            }
        }
    }

    @ReactMethod
    public void doThirdplatformLoginWithName(String pluginName) {
        // Same sequence as doThirdplatformLogin, but for the named plugin and without closing the
        // view. An unknown name or an empty registry does nothing and logs no event.
        Hashtable<String, InterfaceUser> plugins = AgentManager.getInstance().getUserPlugins();
        if (plugins != null && plugins.size() > 0) {
            if (plugins.get(pluginName) != null) {
                JSONObject data = new JSONObject();
                try {
                    data.put("xsdk_name", pluginName);
                    AnalyticsService.getInstance().logEventWithJson("xsdk_start_login", data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                InterfaceUser pi = plugins.get(pluginName);
                ComponentService.getInstance().setStartThirdLoginTime();
                pi.login();
            }
        }
    }

    /**
     * Reports the outcome of a payment made through the KMS flow to PayController. On failure, the
     * details arrive as a map.
     */
    @ReactMethod
    public void onKMSPaySuccess() {
        PayController.instance().payInKmsSuccessful();
    }

    @ReactMethod
    public void onKMSPayFailed(ReadableMap map) {
        HashMap<String, Object> params = map.toHashMap();
        PayController.instance().payInKmsFailed(params);
    }

    @ReactMethod
    public void onCheckedUpdate(final ReadableMap map) {
        final HashMap<String, Object> params = map.toHashMap();
        // The raw HashMap cast only drops the generic type; the map itself is passed on unchanged.
        ComponentService.getInstance().onCheckedUpdate((HashMap) params);
    }

    @ReactMethod
    public void noticeConfirm() {
        ComponentService.getInstance().noticeConfirm();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAdapterInfo() {
        return ComponentService.getInstance().getAdaptiveInfo();
    }

    @ReactMethod
    public void LogoutCallback() {
        ComponentService.getInstance().LogoutCallback();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getOrderstatus(String oid) {
        // The status comes from the order info's status entry. An empty info map yields the text
        // "-1", while a map without a status entry returns null to JS.
        HashMap<String, String> info = PayController.instance().getOrderInfoByOrderId(oid);
        String status;
        if (!info.isEmpty()) {
            status = info.get("status");
        }  else {
            status = "-1";
        }
        return status;
    }

    @ReactMethod
    public void replaceOrder(String channelOrderId, String oid, String provider, String channel) {
        PayController.instance().replaceOrder(channelOrderId, oid, provider, channel);
    }

    @ReactMethod
    public void tryCloseUserView() {
        ComponentService.getInstance().tryCloseUserView();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean hasService() {
        // True when a service plugin is registered; JS can check this before calling
        // doOpenUserService.
        return AgentManager.getInstance().getServicePlugin() != null;
    }

    @ReactMethod
    public void openService(ReadableMap map) {
        String params = map.toString();
        // Fallback value: if the string can't be parsed or has no NativeMap object,
        // ComponentService receives "{}" and the clickView marker is missing.
        String newParams = "{}";
        try {
            // the map's string form wraps its entries in a "NativeMap" object
            JSONObject json = new JSONObject(params);
            JSONObject nativeMap = json.getJSONObject("NativeMap");
            // clickView is forced to "KMSUserView", replacing any value sent from JS. Only the
            // inner object is forwarded, so a JS map {a:1} is sent as the JSON text holding a=1
            // and clickView=KMSUserView.
            nativeMap.put("clickView", "KMSUserView");
            newParams = json.getJSONObject("NativeMap").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ComponentService.getInstance().openService(newParams);
    }

    @ReactMethod
    public void openWebView(ReadableMap map) {
        // The JS map is converted and given to ComponentService unchanged.
        HashMap<String, Object> params = map.toHashMap();
        ComponentService.getInstance().openWebView(params);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPersonalRecommendationType() {
        return ComponentService.getInstance().getPersonalRecommendationType();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setPersonalRecommendationType(String value) {
        // Forwards the value to the ads plugin, when it supports updateAdConfig, as a one-entry
        // Hashtable keyed personal_ads_type. With no ads plugin or no support, the value goes
        // nowhere from this method.
        InterfaceAds pi = AgentManager.getInstance().getAdsPlugin();
        if (pi != null) {
            if (pi.isSupportFunction("updateAdConfig")) {
                try {
                    Hashtable<String, String> params = new Hashtable<>();
                    params.put("personal_ads_type", value);
                    Method method = pi.getClass().getDeclaredMethod("updateAdConfig", Hashtable.class);
                    method.invoke(pi, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getOAID() {
        return ComponentService.getInstance().getOAID();
    }

    @ReactMethod
    public void setPlayTimeAndStartTimer(int time) {
        // Hands the time to ComponentService, which starts its timer; stopPlayTimeTimer stops that
        // timer.
        ComponentService.getInstance().setPlayTimeAndStartTimer(time);
    }

    @ReactMethod
    public void stopPlayTimeTimer() {
        ComponentService.getInstance().stopPlayTimeTimer();
    }
}
