/*
 * Turns two JSON texts from the thinkingdata plug-in config into new string tables, parsing them
 * again on every call.
 */
package com.rentatro.xsdk.thinkingdata;

import com.rentatro.xsdk.PluginHelper;
import com.rentatro.xsdk.PluginWrapper;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default auto-track event properties and default super properties of the ThinkingData plug-in,
 * read from its config keys "defaultEvents" and "defaultProperties", each a JSON object text.
 * A value that is itself an object comes back as JSON text; a missing or malformed key gives an
 * empty table.
 */
public class DefaultProperties {
    /**
     * Has to match the plug-in's key under "pluginConfig" in the config asset.
     */
    private static final String PLUGIN_NAME = "thinkingdata";

    public static Hashtable<String, String> getDefaultEvents() {
        return read("defaultEvents");
    }

    public static Hashtable<String, String> getDefaultProperties() {
        return read("defaultProperties");
    }

    private static Hashtable<String, String> read(String configKey) {
        Hashtable<String, String> table = new Hashtable<>();
        // getPluginConfig makes and keeps an empty thinkingdata table when none exists, so an
        // unread config gives an empty result. The value is text whether the asset held a JSON
        // object (putStrings turned it into its JSON text) or a string.
        String text = PluginWrapper.getPluginConfig(PLUGIN_NAME).get(configKey);
        if (text == null || text.isEmpty()) {
            return table;
        }
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Example: the text {"level":1,"on":true} yields level to "1" and on to "true";
                // the table is new on each call, so changing it leaves the config as it was.
                table.put(key, String.valueOf(json.get(key)));
            }
        } catch (JSONException e) {
            PluginHelper.logE("ThinkingData.DefaultProperties", "bad " + configKey, e);
        }
        return table;
    }
}
