// Stand-in for the ThinkingData SDK's TDAnalytics: the TDAnalyticsAPI calls on the default instance
// (the first one initialised). See TDInstance for what is kept and sent.
package cn.thinkingdata.analytics;

import android.content.Context;

import cn.thinkingdata.analytics.model.TDUpdatableEventModel;

import org.json.JSONObject;

public class TDAnalytics {
    public interface TDDynamicSuperPropertiesHandler {
        JSONObject getDynamicSuperProperties();
    }

    public interface TDAutoTrackEventHandler {
        JSONObject getAutoTrackEventProperties(int eventType, Object properties);
    }

    private TDAnalytics() {
    }

    public static void enableLog(boolean enable) {
        TDInstance.sLogEnabled = enable;
    }

    public static void init(TDConfig config) {
        TDInstance.init(config);
    }

    public static void init(Context context, String appId, String serverUrl) {
        TDInstance.init(TDConfig.getInstance(context, appId, serverUrl));
    }

    /** The default instance's distinct id, or "" before any init. */
    public static String getDistinctId() {
        TDInstance instance = TDInstance.get(TDInstance.defaultAppId());
        return instance != null ? instance.getDistinctId() : "";
    }

    /** Only app start (bit 1) is tracked: once, now, as "ta_app_start" with the handler's properties. */
    public static void enableAutoTrack(int autoTrackEventType, TDAutoTrackEventHandler handler) {
        // Other bits, such as app end, clicks, screen views, crashes and installs, are ignored
        // here, and app start is not tracked again later; the ThinkingData SDK keeps recording
        // each enabled event type as it happens.
        if ((autoTrackEventType & 1) != 0) {
            track("ta_app_start", handler != null ? handler.getAutoTrackEventProperties(1, null) : null);
        }
    }

    /** Fragment screens are not tracked here. */
    public static void trackFragmentAppViewScreen() {
    }

    public static void setDynamicSuperProperties(TDDynamicSuperPropertiesHandler handler) {
        TDInstance instance = TDInstance.get(TDInstance.defaultAppId());
        if (instance != null) {
            instance.setDynamicSuperProperties(handler);
        }
    }

    /** Merged into the super properties already set. */
    public static void setSuperProperties(JSONObject superProperties) {
        TDInstance instance = TDInstance.get(TDInstance.defaultAppId());
        if (instance != null) {
            instance.setSuperProperties(superProperties);
        }
    }

    public static void login(String accountId) {
        TDAnalyticsAPI.login(accountId, TDInstance.defaultAppId());
    }

    public static void logout() {
        TDAnalyticsAPI.logout(TDInstance.defaultAppId());
    }

    public static void track(String eventName) {
        TDAnalyticsAPI.track(eventName, TDInstance.defaultAppId());
    }

    public static void track(String eventName, JSONObject properties) {
        TDAnalyticsAPI.track(eventName, properties, TDInstance.defaultAppId());
    }

    public static void track(TDUpdatableEventModel model) {
        TDAnalyticsAPI.track(model, TDInstance.defaultAppId());
    }

    public static void timeEvent(String eventName) {
        TDAnalyticsAPI.timeEvent(eventName, TDInstance.defaultAppId());
    }

    public static void userSetOnce(JSONObject properties) {
        TDAnalyticsAPI.userSetOnce(properties, TDInstance.defaultAppId());
    }

    public static void userSet(JSONObject properties) {
        TDAnalyticsAPI.userSet(properties, TDInstance.defaultAppId());
    }

    public static void userAdd(JSONObject properties) {
        TDAnalyticsAPI.userAdd(properties, TDInstance.defaultAppId());
    }

    public static void userAppend(JSONObject properties) {
        TDAnalyticsAPI.userAppend(properties, TDInstance.defaultAppId());
    }

    public static void userUniqAppend(JSONObject properties) {
        TDAnalyticsAPI.userUniqAppend(properties, TDInstance.defaultAppId());
    }

    public static void userUnset(String... keys) {
        String[] keysThenAppId = java.util.Arrays.copyOf(keys, keys.length + 1);
        keysThenAppId[keys.length] = TDInstance.defaultAppId();
        TDAnalyticsAPI.userUnset(keysThenAppId);
    }

    public static void userDelete() {
        TDAnalyticsAPI.userDelete(TDInstance.defaultAppId());
    }
}
