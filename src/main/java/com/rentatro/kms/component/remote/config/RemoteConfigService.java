/*
 * Keeps the config values that JS sends back and answers typed lookups from them. fetch only emits
 * an event; the answer arrives later through onGetVariantInfoSuccess, which swaps in a read-only
 * copy and stamps the time. Failures are only logged through ComponentService. Every getter goes
 * through get(key) and converts loosely, giving an empty or zero value instead of throwing;
 * getJSONObject is the only one that can return null.
 */
package com.rentatro.kms.component.remote.config;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.logdog.ComponentAttribute;
import com.rentatro.kms.component.module.ComponentReactEventModule;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.kms.logdog.LogdogLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote config of the component module. The JS side answers the variant info request with
 * onGetVariantInfoSuccess; the getters read those values, then the defaults from the
 * "remoteConfig" module params ("defaults" object), then a fixed empty value.
 */
public class RemoteConfigService {
    private static final String EVENT_GET_VARIANT_INFO = "REMOTE_CONFIG_NATIVE_GET_VARIANT_INFO";
    // fetch() skips the request while the last answer is younger than this (12 hours).
    private static final long DEFAULT_MIN_FETCH_SECONDS = 12 * 60 * 60;

    private static RemoteConfigService mInstance;

    /**
     * Replaced by initRemoteConfigService. Before that call only fetched values are found.
     */
    private JSONObject mDefaults = new JSONObject();
    /**
     * Swapped whole on each success, so a reader sees one consistent map.
     */
    private volatile Map<String, Object> mValues = Collections.emptyMap();
    /**
     * Zero means no success yet, which always lets fetch send.
     */
    private volatile long mLastFetchMillis = 0;

    public static synchronized RemoteConfigService getInstance() {
        if (mInstance == null) {
            mInstance = new RemoteConfigService();
        }
        return mInstance;
    }

    public void initRemoteConfigService(Activity activity) {
        JSONObject params = CoreWrapper.getModuleParams("remoteConfig");
        JSONObject defaults = params != null ? params.optJSONObject("defaults") : null;
        mDefaults = defaults != null ? defaults : new JSONObject();
    }

    public void fetch() {
        fetch(DEFAULT_MIN_FETCH_SECONDS);
    }

    public void fetch(long seconds) {
        // Example: seconds 43200 and a last success 3 hours ago give 10800000 ms, below 43200000
        // ms, so nothing is sent. Only a success moves the stamp, so failed or unanswered requests
        // never hold back the next fetch.
        if (mLastFetchMillis > 0 && System.currentTimeMillis() - mLastFetchMillis < seconds * 1000) {
            return;
        }
        // The event carries an empty map. With no React context it is dropped inside sendEvent.
        ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(),
                EVENT_GET_VARIANT_INFO, Arguments.createMap());
    }

    public void onGetVariantInfoSuccess(HashMap<String, Object> map) {
        // Copied before wrapping, so later changes to the caller's map do not reach the getters. A
        // null map throws here.
        mValues = Collections.unmodifiableMap(new HashMap<>(map));
        mLastFetchMillis = System.currentTimeMillis();
    }

    /**
     * Logs the code and message at WARN. The stored values and the fetch time stay as they were,
     * so the next fetch sends again.
     */
    public void onGetVariantInfoFailed(int code, String msg) {
        JSONObject info = new JSONObject();
        try {
            info.put("code", code);
            info.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ComponentService.getInstance().log(ComponentAttribute.Builder.newBuilder(LogdogLevel.WARN, ComponentService.VERSION)
                .setOperation("onGetVariantInfoFailed").setSubmodule("remoteConfig").setInfo(info).build());
    }

    /**
     * Maps come out as JSON text and other values through toString, so a default JSONObject or
     * JSONArray also gives JSON text.
     */
    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return "";
        }
        if (value instanceof Map) {
            return new JSONObject((Map) value).toString();
        }
        return value.toString();
    }

    /**
     * Numbers are truncated by intValue, and text goes through parseDouble, so "3.9" gives 3. No
     * value, "true" or other text that is not a number gives 0.
     */
    public int getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value != null ? (int) Double.parseDouble(value.toString().trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True only for a Boolean true or text equal to "true" ignoring case. An absent value gives
     * false, never null.
     */
    public Boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * An absent or unparseable value gives 0.0, never null.
     */
    public Double getDouble(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value != null ? Double.parseDouble(value.toString().trim()) : 0.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * The exact long parse runs first, so "9007199254740993" keeps every digit. Only if it fails
     * does parseDouble run, so "12.7" gives 12.
     */
    public Long getLong(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        String text = value.toString().trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(text);
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    /**
     * A JSONObject value is returned as the same instance that the values or defaults hold. Null
     * comes back when there is no value or its text is not a JSON object.
     */
    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map) value);
        }
        if (value != null) {
            try {
                return new JSONObject(value.toString());
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    // The fetched value when there is one, else the default, else null.
    private Object get(String key) {
        Object value = mValues.get(key);
        if (value == null) {
            value = mDefaults.opt(key);
        }
        // JSONObject.NULL in the defaults counts as absent. A null fetched value falls through to
        // the default, because the map lookup cannot tell it from a missing key.
        return value == JSONObject.NULL ? null : value;
    }
}
