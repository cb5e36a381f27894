/*
 * Forwards analytics calls from the plugin's analytics interface to the ThinkingData SDK. The
 * constructor needs an Activity, reads the "thinkingdata" plugin config and runs
 * configDeveloperInfo. That method sets up the default SDK instance, an optional named extra
 * instance, auto-tracking and static super properties, then reports success or failure to
 * AnalyticsWrapper. mThinkingDataTable maps an instance name to its app id: the name-taking
 * overloads send to TDAnalyticsAPI with that app id, and the other overloads use the default
 * TDAnalytics instance. jDynamic is the JSON object handed to the SDK as dynamic super properties,
 * so each setter that writes into it changes what later tracked events carry.
 */
package com.rentatro.xsdk.thinkingdata;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.analytics.TDAnalyticsAPI;
import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.model.TDUpdatableEventModel;

import com.rentatro.xsdk.AnalyticsEventId;
import com.rentatro.xsdk.AnalyticsWrapper;
import com.rentatro.xsdk.InterfaceAnalytics;
import com.rentatro.xsdk.PluginHelper;
import com.rentatro.xsdk.PluginWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsAdapter implements InterfaceAnalytics {
    /**
     * Static and overwritten by every constructor call, so it refers to the most recently built
     * adapter.
     */
    static AnalyticsAdapter mInstance;
    static String LOG_TAG = "ThinkingData.AnalyticsAdapter";

    /**
     * Keys are instance names, from the config's instanceName or from setNewInstance; values are
     * the app ids used to address those instances in TDAnalyticsAPI calls.
     */
    Hashtable<String, String> mThinkingDataTable = new Hashtable<>();
    /**
     * Cached after init; empty until then, which getDistinctId uses as its signal to ask the SDK
     * again.
     */
    String distinct_id = "";
    String plugin_version = "1.2.0";
    String plugin_name = "thinkingdata";
    boolean isInited = false;

    /**
     * The dynamic super properties handler returns this very object, so keys merged in later by
     * setSharedPropertiesWithJsonString, setSharedProperties or setDynamicSuperProperties appear
     * on later events without re-registering.
     */
    JSONObject jDynamic = new JSONObject();
    Activity mActivity;

    public AnalyticsAdapter(Context context) {
        // The cast makes an Activity a precondition; any other Context type throws
        // ClassCastException here, before any config is read.
        mActivity = (Activity) context;
        mInstance = this;
        Hashtable<String, String> config = PluginWrapper.getPluginConfig(getPluginName());
        configDeveloperInfo(config);
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> config) {
        // Set only at the end of a fully successful setup, so a failed attempt can be retried with
        // a new config.
        if (isInited)
            return;

        // Only presence is checked, not emptiness; an empty id or url goes on to
        // TDConfig.getInstance and any exception lands in the catch below.
        if (!config.containsKey("id") || !config.containsKey("url")) {
            AnalyticsWrapper.onAdsResult(this, 1, "thinkingData id or url is empty");
            return;
        }

        try {
            String id = config.get("id");
            String url = config.get("url");
            TDConfig tdConfig = TDConfig.getInstance(mActivity, id, url);
            // Debug mode is turned on only by the exact string "true"; "TRUE" or "1" leave the
            // release mode in place.
            if (config.containsKey("debug") && config.get("debug").equals("true")) {
                tdConfig.setMode(TDConfig.ModeEnum.DEBUG);
                TDAnalytics.enableLog(true);
            }

            TDAnalytics.init(tdConfig);
            // The distinct id is read right after the default instance is initialized so
            // getDistinctId can return it without another SDK call.
            distinct_id = TDAnalytics.getDistinctId();

            // The extra instance's settings are the base key names with the instance name
            // appended; instanceName "B" reads "idB" and "urlB".
            String instanceName = config.get("instanceName");
            if (instanceName != null && !instanceName.isEmpty()) {
                String newId = config.get("id"+instanceName);
                String newUrl = config.get("url"+instanceName);
                TDConfig tdInstanceConfig = TDConfig.getInstance(mActivity, newId, newUrl);
                if (config.containsKey("debug") && config.get("debug").equals("true")) {
                    tdInstanceConfig.setMode(TDConfig.ModeEnum.DEBUG);
                }
                TDAnalytics.init(tdInstanceConfig);
                // Registering the name is what lets the name-taking overloads below address this
                // instance; until then they do nothing for that name.
                mThinkingDataTable.put(instanceName, newId);
            }


            // 63 = 1 | 2 | 4 | 8 | 16 | 32: start, end, click, view screen, crash, install
            TDAnalytics.enableAutoTrack(63, (eventType, view) -> {
                try {
                    // Each auto-track type value picks its own entry from DefaultProperties,
                    // parsed as a JSON string; types without an entry get an empty object, so
                    // events still fire with no extra properties.
                    JSONObject autoTrackProperties = new JSONObject();
                    Hashtable<String, String> autoTrackEvents = DefaultProperties.getDefaultEvents();
                    if (eventType == 32 && autoTrackEvents.containsKey("app_install")) {
                        autoTrackProperties = new JSONObject(autoTrackEvents.get("app_install"));
                    }
                    if (eventType == 1 && autoTrackEvents.containsKey("app_start")) {
                        autoTrackProperties = new JSONObject(autoTrackEvents.get("app_start"));
                    }
                    if (eventType == 4 && autoTrackEvents.containsKey("app_click")) {
                        autoTrackProperties = new JSONObject(autoTrackEvents.get("app_click"));
                    }
                    if (eventType == 16 && autoTrackEvents.containsKey("app_crash")) {
                        autoTrackProperties = new JSONObject(autoTrackEvents.get("app_crash"));
                    }
                    if (eventType == 2 && autoTrackEvents.containsKey("app_end")) {
                        autoTrackProperties = new JSONObject(autoTrackEvents.get("app_end"));
                    }
                    if (eventType == 8 && autoTrackEvents.containsKey("app_view_screen")) {
                        autoTrackProperties = new JSONObject(autoTrackEvents.get("app_view_screen"));
                    }
                    return autoTrackProperties;
                } catch (JSONException e) {
                    // A default-event entry that is not valid JSON does not block the event; it is
                    // sent with no extra properties.
                    return new JSONObject();
                }
            });

            TDAnalytics.trackFragmentAppViewScreen();

            TDAnalytics.setDynamicSuperProperties(new TDAnalytics.TDDynamicSuperPropertiesHandler() {
                @Override
                public JSONObject getDynamicSuperProperties() {
                    // The same jDynamic instance is returned on every call, so it must hold only
                    // JSON-compatible values.
                    return jDynamic;
                }
            });

            // Static super properties are built from optional config keys, each added only when
            // present and non-empty, and renamed: appId to app_id, appType to app_type, appName to
            // app_name.
            Hashtable<String, Object> properties = new Hashtable<>();
            if (config.containsKey("appId") && !config.get("appId").isEmpty()) {
                properties.put("app_id", config.get("appId"));
            }
            if (config.containsKey("area") && !config.get("area").isEmpty()) {
                properties.put("area", config.get("area"));
            }
            if (config.containsKey("appType") && !config.get("appType").isEmpty()) {
                properties.put("app_type", config.get("appType"));
            }
            if (config.containsKey("appName") && !config.get("appName").isEmpty()) {
                properties.put("app_name", config.get("appName"));
            }
            // Manifest meta-data wins over config: appSpm from config is used only when APP_SPM is
            // missing or empty.
            String appSpm = getSpm();
            if (appSpm.equals("")) {
                if (config.containsKey("appSpm") && !config.get("appSpm").isEmpty()) {
                    appSpm = config.get("appSpm");
                }
            }
            // spm is always added, even as an empty string, so the table is never empty past this
            // point.
            properties.put("spm", appSpm);

            // DefaultProperties are added last, so a key that repeats one from the config, such as
            // "area", replaces the config value.
            if (DefaultProperties.getDefaultProperties() != null
                    && !DefaultProperties.getDefaultProperties().isEmpty()) {

                Hashtable<String, String> defaultProperties = DefaultProperties.getDefaultProperties();

                for (String key: defaultProperties.keySet()) {
                    properties.put(key, defaultProperties.get(key));
                }
            }

            if (!properties.isEmpty()) {
                setSuperProperties(properties);
            }
            // Reached only when no step above threw; any exception skips both the flag and the
            // success callback.
            isInited = true;
            AnalyticsWrapper.onAdsResult(this, 0, "thinkingdata init success");
        } catch (Exception e) {
            // Failure reports code 1 with the exception text and leaves isInited false.
            AnalyticsWrapper.onAdsResult(this, 1, e.toString());
        }
    }

    /**
     * Reads the APP_SPM meta-data string from the application's manifest entry; returns an empty
     * string when there is no meta-data bundle, the key is absent, or the lookup throws.
     */
    private String getSpm() {
        String app_spm = "";
        try {
            ApplicationInfo appInfo = mActivity.getPackageManager()
                    .getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            String spm = appInfo.metaData != null? appInfo.metaData.getString("APP_SPM"):"";
            if (spm != null) {
                app_spm = spm;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return app_spm;
    }

    public String getDistinctId() {
        // An empty cache, as before a successful init, triggers a fresh read from the SDK; a
        // non-empty value is never refreshed here.
        if (distinct_id.isEmpty()) {
            distinct_id = TDAnalytics.getDistinctId();
        }
        return distinct_id;
    }

    @Override
    @Deprecated
    public void setDefaultProperties(Hashtable<String, String> defaultProperties) {
        // Every value in the table is a string, so all these super properties are sent as strings.
        JSONObject jsonProp = new JSONObject(defaultProperties);
        TDAnalytics.setSuperProperties(jsonProp);
    }

    @Override
    public void setDebugMode(boolean isDebug) {
    }

    @Override
    @Deprecated
    public void purchaseLogEvent(String price, Hashtable<String, String> productInfo) {
    }

    @Override
    @Deprecated
    public void purchaseLogEvent(Hashtable<String, String> paymentInfo) {
    }

    @Override
    public void login(String accountId) {
        TDAnalytics.login(accountId);
        // The account id is applied to the default instance first, then to every registered extra
        // instance by its app id.
        if (!mThinkingDataTable.isEmpty() && mThinkingDataTable.size() > 0) {
            for(String key: mThinkingDataTable.keySet()) {
                TDAnalyticsAPI.login(accountId, mThinkingDataTable.get(key));
            }
        }
    }

    @Override
    public void logout() {
        TDAnalytics.logout();
        if (!mThinkingDataTable.isEmpty() && mThinkingDataTable.size() > 0) {
            // Logs out the default instance and then each registered extra instance.
            for(String key: mThinkingDataTable.keySet()) {
                TDAnalyticsAPI.logout(mThinkingDataTable.get(key));
            }
        }
    }

    @Override
    public void reportLogEvent(String eventName, Hashtable<String, Object> eventParams) {
        // A "track_update" entry turns the event into an updatable one:
        // {"track_update":"e1","lvl":3} is sent as event eventName with properties {"lvl":3} and
        // third argument "e1".
        JSONObject jsonProp = new JSONObject(eventParams);
        if (jsonProp.has("track_update")) {
            ///如果json字符串里有 track_update ，需要传入第三个参数，可为 null ，也可自行填入值
            String trackOnly = null;
            try {
                trackOnly = jsonProp.get("track_update").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The key is removed before the model is built so it is not sent as an ordinary event
            // property.
            jsonProp.remove("track_update");
            TDUpdatableEventModel updatableEventModel = new TDUpdatableEventModel(eventName, jsonProp, trackOnly);
            TDAnalytics.track(updatableEventModel);
        } else {
            TDAnalytics.track(eventName, jsonProp);
        }
    }

    @Override
    public void reportLogEvent(String eventName, Hashtable<String, Object> eventParams, int eventType) {
    }

    @Override
    public void reportPurchaseEvent(String name, Hashtable<String, Object> attr) {
    }

    @Override
    public void reportPurchaseEvent(Hashtable<String, Object> attr) {
    }

    @Override
    public AnalyticsEventId getEventIdList() {
        // Always null, so callers of getEventIdList must handle a missing list.
        return null;
    }

    /**
     * WARNING: Currently we do not support Start/End Session
     */
    public void startSession(String channel) {}

    public void stopSession() {}

    public void setSessionContinueMillis(int millis) {}

    public void setCaptureUncaughtException(boolean isCaught) {}

    public void setUserInfo(Hashtable<String, String> userInfo) {}

    public void logError(String errorId, String errorLabel) {}

    @SuppressLint("LongLogTag")
    @Override
    public void sendAdRevenue(Hashtable<String, Object> extraData) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Only the channel values "Admob" and "admob" are handled; other channels, or a
            // missing channel, send nothing.
            if (extraData.containsKey("channel") && (String.valueOf(extraData.get("channel")).equals("Admob")
            || String.valueOf(extraData.get("channel")).equals("admob"))) {
                //value 为 Long 类型的微单位，上报的是 value / 1000000
                if (extraData.containsKey("value")) {
                    // value is parsed as a long and scaled to whole units, so 1500000 is sent as
                    // 1.5; a non-numeric value throws and the whole event is dropped by the catch
                    // below.
                    jsonObject.put("kms_ad_value", Long.valueOf(extraData.get("value").toString()) * 1e-06);
                }
                if (extraData.containsKey("adType")) {
                    jsonObject.put("kms_ad_type", extraData.get("adType").toString());
                }
                if (extraData.containsKey("adInstanceId")) {
                    jsonObject.put("kms_ad_instance_id", extraData.get("adInstanceId").toString());
                }
                if (extraData.containsKey("adId")) {
                    jsonObject.put("kms_ad_id", extraData.get("adId").toString());
                }
                if (extraData.containsKey("precisionType")) {
                    jsonObject.put("kms_ad_value_precision_type", extraData.get("precisionType"));
                }
                if (extraData.containsKey("currencyCode")) {
                    jsonObject.put("kms_ad_value_currency_code", extraData.get("currencyCode"));
                }

                // Sent through the JSON-string path, so a "track_update" key in the built object
                // would follow the updatable-event branch there.
                logEventWithJsonString("kms_get_ad_value",jsonObject.toString());
            }

        } catch (Exception e) {
            // Any error while building or sending is only logged at debug level; the revenue event
            // is lost.
            Log.d("Thinkingdata", e.toString());
        }
    }

    @Override
    public void sendAdRevenue(String adName, Hashtable<String, Object> extraData) {
    }

    @Override
    public void logEvent(String eventName) {
        TDAnalytics.track(eventName);
    }

    @Override
    @Deprecated
    public void logEvent(String eventName, Hashtable<String, String> eventParams) {
        try {
            // Same track_update handling as reportLogEvent, but for string-only values; errors are
            // logged and the event is dropped.
            JSONObject jsonProp = new JSONObject(eventParams);
            if (jsonProp.has("track_update")) {
                ///如果json字符串里有 track_update ，需要传入第三个参数，可为 null ，也可自行填入值
                String trackOnly = jsonProp.get("track_update").toString();
                jsonProp.remove("track_update");
                TDUpdatableEventModel updatableEventModel = new TDUpdatableEventModel(eventName, jsonProp, trackOnly);
                TDAnalytics.track(updatableEventModel);
            } else {
                TDAnalytics.track(eventName, jsonProp);
            }
        } catch (Exception e) {
            Log.e("", e.toString());
        }
    }

    @Override
    @Deprecated
    public void logEvent(String eventName, Hashtable<String, String> eventParams, int eventType) {
    }

    public void logEventWithLabel(JSONObject jobj) {}
    public void logEventWithDuration(JSONObject jobj) {}
    public void logEventWithDurationParams(JSONObject jobj) {}
    public void logEventWithDurationLabel(JSONObject jobj) {}
    public void logTimedEventWithLabelBegin(JSONObject jobj) {}
    public void logTimedEventWithLabelEnd(JSONObject jobj) {}
    public void logTimedKVEventBegin(JSONObject jobj) {}
    public void logTimedKVEventEnd(JSONObject jobj) {}

    @Override
    public void setNewInstance(String eventName, String appId, String baseURL) {
        // The eventName parameter serves as the instance name key; the new instance is initialized
        // with appId and baseURL, and later name-taking calls reach it through appId.
        TDAnalytics.init(mActivity, appId, baseURL);
        mThinkingDataTable.put(eventName, appId);
    }

    public void logEvent(String name, String eventName) {
        // An unknown, null or empty name does nothing, with no error or callback.
        if (name != null && !name.isEmpty() && mThinkingDataTable.containsKey(name)) {
            TDAnalyticsAPI.track(eventName, mThinkingDataTable.get(name));
        }
    }

    public void logEvent(String name, String eventName, Hashtable<String, String> prop) {
        if (name != null && !name.isEmpty() && mThinkingDataTable.containsKey(name)) {
            try {
                JSONObject json = new JSONObject(prop);
                if (json.has("track_update")) {
                    ///如果json字符串里有 track_update ，需要传入第三个参数，可为 null ，也可自行填入值
                    String trackOnly = json.get("track_update").toString();
                    json.remove("track_update");
                    TDUpdatableEventModel updatableEventModel = new TDUpdatableEventModel(eventName, json, trackOnly);
                    TDAnalyticsAPI.track(updatableEventModel, mThinkingDataTable.get(name));
                } else {
                    TDAnalyticsAPI.track(eventName, json, mThinkingDataTable.get(name));
                }
            } catch (Exception e) {
                Log.e("", e.toString());
            }
        }
    }


    @Override
    public void logTimedEventBegin(String eventName) {
        // Starts the SDK's timer for this event name; the duration is attached when the same name
        // is tracked in logTimedEventEnd.
        TDAnalytics.timeEvent(eventName);
    }

    @Override
    public void logTimedEventEnd(String eventName) {
        // A plain track of the same name; the timing comes only from an earlier logTimedEventBegin
        // for that name.
        TDAnalytics.track(eventName);
    }

    public void logTimedEventBegin(String name, String eventName) {
        if (name != null && !name.isEmpty() && mThinkingDataTable.containsKey(name)) {
            // Timed events on a named instance need the same registered name for both begin and
            // end, because each looks up its own app id.
            TDAnalyticsAPI.timeEvent(eventName, mThinkingDataTable.get(name));
        }
    }

    public void logTimedEventEnd(String name, String eventName) {
        if (name != null && !name.isEmpty() && mThinkingDataTable.containsKey(name)) {
            TDAnalyticsAPI.track(eventName, mThinkingDataTable.get(name));
        }
    }

    @Override
    public void setSharedPropertiesWithJsonString(String data) {
        try {
            // Malformed JSON throws here and is logged, leaving jDynamic unchanged.
            JSONObject jobj = new JSONObject(data);

            Iterator<String> iter = jobj.keys();
            String key;
            Object value;
            while (iter.hasNext()) {
                key = iter.next();
                value = jobj.get(key);
                // Keys merge into the shared object and overwrite earlier values with the same
                // key; existing keys not in data are kept.
                jDynamic.put(key, value);
            }
        }catch (Exception e) {
            logE("Exception in setSharedPropertiesWithJsonString", e);
        }
    }

    @Override
    public void logEventWithJsonString(String eventName, String eventParams) {
        try {
            // Same track_update branch as reportLogEvent, except the value is read with getString
            // and parse failures are caught and logged.
            JSONObject jsonProp = new JSONObject(eventParams);
            if (jsonProp.has("track_update")) {
                ///如果json字符串里有 track_update ，需要传入第三个参数，可为 null ，也可自行填入值
                String trackOnly = jsonProp.getString("track_update");
                jsonProp.remove("track_update");
                TDUpdatableEventModel updatableEventModel = new TDUpdatableEventModel(eventName, jsonProp, trackOnly);
                TDAnalytics.track(updatableEventModel);
            } else {
                TDAnalytics.track(eventName, jsonProp);
            }
        }catch (Exception e) {
            logE("Exception in logEventWithJsonString", e);
        }
    }

    @Override
    public void logEventWithJsonString(String name, String eventName, String eventParams) {
        // Events for an unregistered name are skipped silently, before the JSON is parsed.
        if (name != null && !name.isEmpty() && mThinkingDataTable.containsKey(name)) {
            try {
                JSONObject jsonProp = new JSONObject(eventParams);
                if (jsonProp.has("track_update")) {
                    ///如果json字符串里有 track_update ，需要传入第三个参数，可为 null ，也可自行填入值
                    String trackOnly = jsonProp.getString("track_update");
                    jsonProp.remove("track_update");
                    TDUpdatableEventModel updatableEventModel = new TDUpdatableEventModel(eventName, jsonProp, trackOnly);
                    TDAnalyticsAPI.track(updatableEventModel, mThinkingDataTable.get(name));
                } else {
                    TDAnalyticsAPI.track(eventName, jsonProp, mThinkingDataTable.get(name));
                }
            }catch (Exception e) {
                logE("Exception in logEventWithJsonString", e);
            }
        }
    }

    /**
     *  @param args
     *      <ul>
     *      <li>String eventId 事件ID</li>
     *      <li>String eventParam 事件参数，json字符串</li>
     *      </ul>
     */
    public void logEventWithJsonString(Hashtable<String, Object> args) {
        try {
            // Both keys are required; a call missing either returns without logging anything.
            if (!args.containsKey("eventId") || !args.containsKey("eventParam")) {
                return;
            }
            // String.valueOf turns non-string values into text, and a null value becomes "null",
            // which then fails to parse as a JSON object and is logged.
            String eventName = String.valueOf(args.get("eventId"));
            String eventParams = String.valueOf(args.get("eventParam"));

            JSONObject jsonProp = new JSONObject(eventParams);
            if (jsonProp.has("track_update")) {
                ///如果json字符串里有 track_update ，需要传入第三个参数，可为 null ，也可自行填入值
                String trackOnly = jsonProp.getString("track_update");
                jsonProp.remove("track_update");
                TDUpdatableEventModel updatableEventModel = new TDUpdatableEventModel(eventName, jsonProp, trackOnly);
                TDAnalytics.track(updatableEventModel);
            } else {
                TDAnalytics.track(eventName, jsonProp);
            }
        }catch (Exception e) {
            logE("Exception in logEventWithJsonString", e);
        }
    }

    @Override
    @Deprecated
    public void setSharedProperties(String distinctId, Hashtable<String, String> uniqueProp) {
        // Entries merge into jDynamic, so they are added to later events through the dynamic
        // handler rather than set at once.
        for (Map.Entry<String, String> entry : uniqueProp.entrySet()) {
            try {
                jDynamic.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setSuperProperties(Hashtable<String, Object> superProperty) {
        // Values go to the SDK's static super properties, separate from the dynamic jDynamic set.
        JSONObject jsonProp = new JSONObject(superProperty);
        TDAnalytics.setSuperProperties(jsonProp);
    }

    @Override
    public void setDynamicSuperProperties(Hashtable<String, Object> superProperty) {
        // Like setSharedProperties, but accepts any value type; an entry that JSONObject rejects
        // is skipped and the rest are still merged.
        for (Map.Entry<String, Object> entry : superProperty.entrySet()) {
            try {
                jDynamic.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setUserProperties(String command, Hashtable<String, Object> userAttr) {
        // Both forms are built from the same entries: a JSON object for the set-style commands and
        // a list of keys for user_unset.
        JSONObject jsonProp = new JSONObject();
        List<String> unsetList = new ArrayList<>();
        if (userAttr != null) {
            for (Map.Entry<String, Object> entry : userAttr.entrySet()) {
                try {
                    jsonProp.put(entry.getKey(), entry.getValue());
                    unsetList.add(entry.getKey());
                } catch (JSONException e) {
                    logE("Exception in setUserProperties", e);
                }
            }
        }

        // A null command throws NullPointerException in the string switch; an unknown command does
        // nothing.
        switch (command) {
            ///初始化用户属性(只初始化一次)
            case "user_setOnce":
                TDAnalytics.userSetOnce(jsonProp);
                break;
            ///设置用户标签
            case "user_set":
                TDAnalytics.userSet(jsonProp);
                break;
            ///追加用户属性
            case "user_add":
                TDAnalytics.userAdd(jsonProp);
                break;
            ///追加用户标签，该标签以列表(集合)样式存在
            case "user_append":
                TDAnalytics.userAppend(jsonProp);
                break;
            ///重置用户标签
            case "user_unset":
                // Only the keys of userAttr are used here; their values are ignored.
                TDAnalytics.userUnset(unsetList.toArray(new String[0]));
                break;
            ///删除用户，请慎用，删除了不能回滚
            case "user_delete":
                // Deletes the user without using userAttr.
                TDAnalytics.userDelete();
                break;
            ///追加唯一的用户标签，已存在就忽略。该标签以列表(集合)样式存在
            case "user_uniqAppend":
                TDAnalytics.userUniqAppend(jsonProp);
                break;
        }
    }

    public void setUserProperties(String name, String command, Hashtable<String, Object> userAttr) {
        JSONObject jsonProp = new JSONObject();
        List<String> unsetList = new ArrayList<>();
        if (userAttr != null) {
            for (Map.Entry<String, Object> entry : userAttr.entrySet()) {
                try {
                    jsonProp.put(entry.getKey(), entry.getValue());
                    unsetList.add(entry.getKey());
                } catch (JSONException e) {
                    logE("Exception in setUserProperties", e);
                }
            }
        }

        // The JSON is built before this check, but nothing is sent when the name is null, empty or
        // unregistered.
        if (name == null || name.isEmpty() || !mThinkingDataTable.containsKey(name)) {
            return;
        }
        switch (command) {
            ///初始化用户属性(只初始化一次)
            case "user_setOnce":
                TDAnalyticsAPI.userSetOnce(jsonProp, mThinkingDataTable.get(name));
                break;
            ///设置用户标签
            case "user_set":
                TDAnalyticsAPI.userSet(jsonProp, mThinkingDataTable.get(name));
                break;
            ///追加用户属性
            case "user_add":
                TDAnalyticsAPI.userAdd(jsonProp, mThinkingDataTable.get(name));
                break;
            ///追加用户标签，该标签以列表(集合)样式存在
            case "user_append":
                TDAnalyticsAPI.userAppend(jsonProp, mThinkingDataTable.get(name));
                break;
            ///重置用户标签
            case "user_unset":
                // The instance's app id goes in as the last array element; keys ["level"] for an
                // instance registered with app id "a1" become ["level", "a1"].
                unsetList.add(mThinkingDataTable.get(name));
                String[] dataArr = unsetList.toArray(new String[unsetList.size()]);
                logD(Arrays.toString(dataArr));
                TDAnalyticsAPI.userUnset(dataArr);
                break;
            ///删除用户，请慎用，删除了不能回滚
            case "user_delete":
                TDAnalyticsAPI.userDelete(mThinkingDataTable.get(name));
                break;
            ///追加唯一的用户标签，已存在就忽略。该标签以列表(集合)样式存在
            case "user_uniqAppend":
                TDAnalyticsAPI.userUniqAppend(jsonProp, mThinkingDataTable.get(name));
                break;
        }
    }

    @Override
    public boolean isSupportFunction(String func) {
        // Matches by name against all public methods, inherited ones included, so names such as
        // toString also return true.
        Method[] methods = AnalyticsAdapter.class.getMethods();
        for (Method method : methods) {
            if (method.getName().equals(func))
                return true;
        }
        return false;
    }

    public boolean isValid() {
        // Always false regardless of init state.
        return false;
    }

    public String getPluginVersion() {
        return plugin_version;
    }

    public String getSDKVersion() {
        // A fixed string; it is not read from the linked SDK.
        return "3.0.2";
    };

    public String getPluginName() {
        return plugin_name;
    }

    /**
     * Error, debug and info logs go through PluginHelper under LOG_TAG, while logW writes straight
     * to Log.
     */
    protected static void logE(String msg, Exception ex) {
        PluginHelper.logE(LOG_TAG, msg, ex);
    }
    protected static void logD(String msg) {
        PluginHelper.logD(LOG_TAG, msg);
    }
    protected static void logI(String msg) {
        PluginHelper.logI(LOG_TAG, msg);
    }
    protected static void logW(String msg) {
        Log.w(LOG_TAG, msg);
    }
}
