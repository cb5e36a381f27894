// Stand-in for React Native's WritableNativeMap: a plain LinkedHashMap-backed map, no native code.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            result.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return result;
    }

    @Override
    public boolean hasKey(String name) {
        return mValues.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) require(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) require(name)).intValue();
    }

    @Override
    public double getDouble(String name) {
        return ((Number) require(name)).doubleValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) require(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) require(name);
    }

    @Override
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mValues.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    @Override
    public void putNull(String key) {
        mValues.put(key, null);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        mValues.put(key, value);
    }

    /** JSON text of the form {"NativeMap":{...}}. */
    @Override
    public String toString() {
        try {
            return new JSONObject().put("NativeMap", new JSONObject(toHashMap())).toString();
        } catch (JSONException e) {
            return "{\"NativeMap\":{}}";
        }
    }

    private Object require(String name) {
        if (!mValues.containsKey(name)) {
            // React Native throws NoSuchKeyException for a missing key, where this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("No such key: " + name);
        }
        return mValues.get(name);
    }

    static Object toPlain(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }
}
