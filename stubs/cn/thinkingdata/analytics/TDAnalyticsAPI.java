// Stand-in for the ThinkingData SDK's TDAnalyticsAPI: the TDAnalytics calls addressed to the
// instance of one app id (unknown app ids are logged and ignored).
package cn.thinkingdata.analytics;

import android.util.Log;

import cn.thinkingdata.analytics.model.TDUpdatableEventModel;

import org.json.JSONException;
import org.json.JSONObject;

public class TDAnalyticsAPI {
    private TDAnalyticsAPI() {
    }

    public static void login(String accountId, String appId) {
        TDInstance instance = TDInstance.get(appId);
        if (instance != null) {
            instance.login(accountId);
        }
    }

    public static void logout(String appId) {
        TDInstance instance = TDInstance.get(appId);
        if (instance != null) {
            instance.logout();
        }
    }

    public static void track(String eventName, String appId) {
        track(eventName, null, appId);
    }

    public static void track(String eventName, JSONObject properties, String appId) {
        TDInstance instance = TDInstance.get(appId);
        if (instance != null) {
            instance.record("track", eventName, null, properties);
        }
    }

    public static void track(TDUpdatableEventModel model, String appId) {
        TDInstance instance = TDInstance.get(appId);
        if (instance != null) {
            instance.record("track_update", model.getEventName(), model.getEventId(), model.getProperties());
        }
    }

    public static void timeEvent(String eventName, String appId) {
        TDInstance instance = TDInstance.get(appId);
        if (instance != null) {
            instance.timeEvent(eventName);
        }
    }

    public static void userSetOnce(JSONObject properties, String appId) {
        user("user_setOnce", properties, appId);
    }

    public static void userSet(JSONObject properties, String appId) {
        user("user_set", properties, appId);
    }

    public static void userAdd(JSONObject properties, String appId) {
        user("user_add", properties, appId);
    }

    public static void userAppend(JSONObject properties, String appId) {
        user("user_append", properties, appId);
    }

    public static void userUniqAppend(JSONObject properties, String appId) {
        user("user_uniq_append", properties, appId);
    }

    /** The last element is the app id; the ones before it are the keys to unset. */
    public static void userUnset(String... keysThenAppId) {
        if (keysThenAppId.length == 0) {
            Log.w(TDInstance.TAG, "userUnset ignored: no app id");
            return;
        }
        int count = keysThenAppId.length - 1;
        JSONObject properties = new JSONObject();
        for (int i = 0; i < count; i++) {
            try {
                properties.put(keysThenAppId[i], 0);
            } catch (JSONException e) {
                Log.w(TDInstance.TAG, "userUnset key skipped: " + e);
            }
        }
        user("user_unset", properties, keysThenAppId[count]);
    }

    public static void userDelete(String appId) {
        user("user_del", null, appId);
    }

    private static void user(String type, JSONObject properties, String appId) {
        TDInstance instance = TDInstance.get(appId);
        if (instance != null) {
            instance.record(type, null, null, properties);
        }
    }
}
