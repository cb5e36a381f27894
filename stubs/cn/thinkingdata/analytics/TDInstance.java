// Part of the ThinkingData SDK stand-in: the state of one app id and the sender that POSTs each
// record as JSON to serverUrl + "/sync" on one background thread.
package cn.thinkingdata.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TDInstance {
    static final String TAG = "ThinkingAnalytics";
    static volatile boolean sLogEnabled;

    private static final Map<String, TDInstance> sInstances = new LinkedHashMap<>();
    private static TDInstance sDefault;
    private static final ExecutorService sSender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "td-sender");
        thread.setDaemon(true);
        return thread;
    });

    private final String mAppId;
    private final String mDistinctId;
    private volatile String mServerUrl;
    private volatile TDConfig.ModeEnum mMode;
    private String mAccountId;
    private final JSONObject mSuperProperties = new JSONObject();
    private TDAnalytics.TDDynamicSuperPropertiesHandler mDynamicHandler;
    private final Map<String, Long> mTimedEventStarts = new HashMap<>();

    private TDInstance(TDConfig config) {
        mAppId = config.appId;
        SharedPreferences prefs = config.context
                .getSharedPreferences("thinkingdata_stand_in", Context.MODE_PRIVATE);
        String key = "distinct_id_" + mAppId;
        String distinctId = prefs.getString(key, null);
        if (distinctId == null) {
            distinctId = UUID.randomUUID().toString();
            prefs.edit().putString(key, distinctId).apply();
        }
        mDistinctId = distinctId;
        configure(config);
    }

    /** A known app id keeps its state and takes the new URL and mode; the first one is the default. */
    static synchronized TDInstance init(TDConfig config) {
        if (config == null || TextUtils.isEmpty(config.appId) || TextUtils.isEmpty(config.serverUrl)) {
            Log.w(TAG, "init ignored: app id or server url is empty");
            return null;
        }
        TDInstance instance = sInstances.get(config.appId);
        if (instance == null) {
            instance = new TDInstance(config);
            sInstances.put(config.appId, instance);
        } else {
            instance.configure(config);
        }
        if (sDefault == null) {
            sDefault = instance;
        }
        return instance;
    }

    static synchronized String defaultAppId() {
        return sDefault != null ? sDefault.mAppId : null;
    }

    static synchronized TDInstance get(String appId) {
        TDInstance instance = appId != null ? sInstances.get(appId) : null;
        if (instance == null) {
            Log.w(TAG, appId == null ? "not initialised; call ignored" : "unknown app id " + appId + "; call ignored");
        }
        return instance;
    }

    private void configure(TDConfig config) {
        String url = config.serverUrl;
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        mServerUrl = url;
        mMode = config.mode;
    }

    String getDistinctId() {
        return mDistinctId;
    }

    synchronized void login(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            Log.w(TAG, "login ignored: empty account id");
            return;
        }
        mAccountId = accountId;
    }

    synchronized void logout() {
        mAccountId = null;
    }

    synchronized void setSuperProperties(JSONObject properties) {
        merge(mSuperProperties, properties);
    }

    synchronized void setDynamicSuperProperties(TDAnalytics.TDDynamicSuperPropertiesHandler handler) {
        mDynamicHandler = handler;
    }

    synchronized void timeEvent(String eventName) {
        mTimedEventStarts.put(eventName, SystemClock.elapsedRealtime());
    }

    /**
     * Builds the record now, on the caller's thread, and queues it. Events ("track...") carry the
     * super and dynamic super properties; user records (eventName null) only the given ones.
     */
    void record(String type, String eventName, String eventId, JSONObject properties) {
        if (type.startsWith("track") && TextUtils.isEmpty(eventName)) {
            Log.w(TAG, type + " ignored: empty event name");
            return;
        }
        try {
            JSONObject record = new JSONObject();
            synchronized (this) {
                JSONObject props = new JSONObject();
                if (eventName != null) {
                    merge(props, mSuperProperties);
                    if (mDynamicHandler != null) {
                        merge(props, mDynamicHandler.getDynamicSuperProperties());
                    }
                }
                merge(props, properties);
                Long start = eventName != null ? mTimedEventStarts.remove(eventName) : null;
                if (start != null) {
                    props.put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
                }
                record.put("#type", type);
                if (eventName != null) {
                    record.put("#event_name", eventName);
                }
                if (eventId != null) {
                    record.put("#event_id", eventId);
                }
                // No preset properties such as #os or #app_version and no #zone_offset are added
                // here, though the ThinkingData SDK puts them on its events.
                record.put("#distinct_id", mDistinctId);
                if (mAccountId != null) {
                    record.put("#account_id", mAccountId);
                }
                record.put("#time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
                record.put("properties", props);
            }
            send(record);
        } catch (JSONException e) {
            Log.w(TAG, type + " dropped: " + e);
        }
    }

    private void send(JSONObject record) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("#app_id", mAppId);
        body.put("data", new JSONArray().put(record));
        final String text = body.toString();
        final String url = mServerUrl + "/sync";
        if (sLogEnabled || mMode != TDConfig.ModeEnum.NORMAL) {
            Log.d(TAG, "send " + text);
        }
        // Each record is POSTed alone and at once, and a failed POST is only logged; the
        // ThinkingData SDK keeps records in a local database and uploads them in batches.
        sSender.execute(() -> post(url, text));
    }

    private static void post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "POST " + url + " answered " + code);
            } else if (sLogEnabled) {
                Log.d(TAG, "POST " + url + " answered " + code);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "POST " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) {
            return;
        }
        try {
            Iterator<String> keys = from.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                into.put(key, from.opt(key));
            }
        } catch (JSONException e) {
            Log.w(TAG, "property skipped: " + e);
        }
    }
}
