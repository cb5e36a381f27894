/*
 * Reads the JSON config asset once into three static tables, builds plug-in objects by reflection
 * from class paths, and fans plug-in results and activity events out to registered observers.
 * initAllPlugins has to run before initPlugin, because the context it stores is what every plug-in
 * constructor receives. The lists and tables are created once and only filled or handed out, never
 * replaced, so callers that keep a reference see later changes. Callbacks and listeners live in
 * copy-on-write lists, so a dispatch loop walks a snapshot and a registration made during a
 * dispatch takes effect from the next event.
 */
package com.rentatro.xsdk;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static hub of the XSDK layer. It reads the plug-in config from the asset xsdk_config.json:
 * "supportPlugins" (class paths relative to com/rentatro/xsdk/), "pluginConfig" (per plug-in name,
 * string values) and "developerInfo". It builds plug-ins for AgentManager, hands every plug-in
 * result to the ActionCallbacks and the activity lifecycle to the PluginListeners.
 */
public class PluginWrapper {
    private static final String TAG = "XSDK.PluginWrapper";
    private static final String CONFIG_ASSET = "xsdk_config.json";

    /**
     * Replaced on every initAllPlugins call, even after the config was read, so initPlugin uses
     * the most recent context.
     */
    private static Context sContext;
    /**
     * Set only after a complete read; a failed read leaves it false, so the next initAllPlugins
     * tries the asset again.
     */
    private static boolean sConfigRead = false;
    /**
     * Class paths in config order; appended to and never cleared in this class.
     */
    private static final List<String> sSupportPlugins = new CopyOnWriteArrayList<>();
    /**
     * Plug-in name to its string settings; inner tables are made on demand by getPluginConfig and
     * never removed here.
     */
    private static final Hashtable<String, Hashtable<String, String>> sPluginConfigs = new Hashtable<>();
    private static final Hashtable<String, String> sDeveloperInfo = new Hashtable<>();
    private static final List<ActionCallback> sCallbacks = new CopyOnWriteArrayList<>();
    private static final List<PluginListener> sListeners = new CopyOnWriteArrayList<>();
    private static InitCallback sInitCallback;

    /**
     * Keeps the context plug-ins are built with (the ThinkingData adapter needs an Activity) and
     * reads the config asset the first time it succeeds. The plug-ins are loaded by AgentManager.
     */
    public static synchronized void initAllPlugins(Context context) {
        // Set before the early return so that a second call with a new Activity still changes what
        // later plug-ins are built with.
        sContext = context;
        if (sConfigRead) {
            return;
        }
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one token; an empty asset has no token, and next() throws NoSuchElementException,
        // which is caught below. try-with-resources closes the Scanner and with it the asset
        // stream.
        try (Scanner in = new Scanner(context.getAssets().open(CONFIG_ASSET), "UTF-8")) {
            readConfig(new JSONObject(in.useDelimiter("\\A").next()));
            // Reached only when readConfig returned without throwing.
            sConfigRead = true;
        } catch (IOException | JSONException | NoSuchElementException e) {
            // Failures are logged, not thrown; whatever readConfig had already put into the tables
            // stays there.
            PluginHelper.logE(TAG, "cannot read " + CONFIG_ASSET, e);
        }
    }

    // Fills the kept tables in place, so tables handed out before stay live.
    private static void readConfig(JSONObject config) throws JSONException {
        // opt* gives null for an absent or wrongly typed key, so each section is optional, and the
        // loop condition covers the null case.
        JSONArray plugins = config.optJSONArray("supportPlugins");
        for (int i = 0; plugins != null && i < plugins.length(); i++) {
            sSupportPlugins.add(plugins.getString(i));
        }
        JSONObject pluginConfig = config.optJSONObject("pluginConfig");
        if (pluginConfig != null) {
            Iterator<String> names = pluginConfig.keys();
            while (names.hasNext()) {
                String name = names.next();
                // getJSONObject throws when a plug-in's entry is not an object, and that aborts
                // the whole read.
                putStrings(pluginConfig.getJSONObject(name), getPluginConfig(name));
            }
        }
        JSONObject developerInfo = config.optJSONObject("developerInfo");
        if (developerInfo != null) {
            putStrings(developerInfo, sDeveloperInfo);
        }
    }

    private static void putStrings(JSONObject from, Hashtable<String, String> to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // String.valueOf turns every JSON value into text: 3 becomes "3", true becomes "true",
            // a nested object its JSON text, JSON null "null". A key that is already present is
            // overwritten.
            to.put(key, String.valueOf(from.get(key)));
        }
    }

    /**
     * Returns the live list, not a copy; its iterators walk a snapshot, so reading it while
     * initAllPlugins appends does not throw ConcurrentModificationException.
     */
    public static List<String> getSupportPlugins() {
        return sSupportPlugins;
    }

    /**
     * The plug-in's own config table; an unknown name gets an empty table that is kept.
     */
    public static Hashtable<String, String> getPluginConfig(String pluginName) {
        // The lock makes look-up and insert one step, so two threads asking for the same new name
        // get the same table; a Hashtable on its own only locks each call separately.
        synchronized (sPluginConfigs) {
            Hashtable<String, String> config = sPluginConfigs.get(pluginName);
            if (config == null) {
                config = new Hashtable<>();
                sPluginConfigs.put(pluginName, config);
            }
            return config;
        }
    }

    /**
     * Live table filled from "developerInfo"; it stays empty until the config has been read.
     */
    public static Hashtable<String, String> getDeveloperInfo() {
        return sDeveloperInfo;
    }

    /**
     * Builds the class at classPath (slash-separated, e.g. "com/rentatro/xsdk/sentry/CrashAdapter")
     * with the kept context and registers it with AgentManager. Failures are only logged.
     */
    public static void initPlugin(String classPath) {
        // Slashes become dots, e.g. "a/b/C" becomes "a.b.C".
        String className = classPath.replace('/', '.');
        try {
            // getConstructor finds only a public constructor taking exactly a Context; sContext is
            // null until initAllPlugins has run, and that null is then what the constructor
            // receives. An exception from setPlugin is caught by the second handler as well.
            Object plugin = Class.forName(className).getConstructor(Context.class).newInstance(sContext);
            AgentManager.getInstance().setPlugin(plugin);
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever the constructor threw; the cause is logged
            // so the plug-in's own exception shows, and when the cause is not an Exception the
            // wrapper is logged instead.
            Throwable cause = e.getCause();
            PluginHelper.logE(TAG, "plugin " + className + " failed in its constructor",
                    cause instanceof Exception ? (Exception) cause : e);
        } catch (Exception e) {
            PluginHelper.logE(TAG, "cannot load plugin " + className, e);
        }
    }

    public static void addCallback(ActionCallback callback) {
        // Duplicates are allowed: a callback added twice is called twice per result, and nothing
        // in this class removes one.
        sCallbacks.add(callback);
    }

    public static void addListener(PluginListener listener) {
        sListeners.add(listener);
    }

    /**
     * Hands a plug-in result to every ActionCallback, in the order they were added, on the
     * caller's thread.
     */
    public static void onActionResult(Object plugin, int code, String msg) {
        // Only the log uses this name; a null plugin is still passed on to the callbacks.
        String from = plugin == null ? "null" : plugin.getClass().getSimpleName();
        PluginHelper.logD(TAG, "result " + code + " from " + from + ": " + msg);
        // An exception thrown by one callback ends the loop and reaches the caller, so the
        // callbacks after it miss that result.
        for (ActionCallback callback : sCallbacks) {
            callback.onActionResult(plugin, code, msg);
        }
    }

    public static void setInitCallback(InitCallback callback) {
        // Replaces any earlier callback; only the latest one is kept.
        sInitCallback = callback;
    }

    public static void initXSDKFinish() {
        // Without a callback this does nothing; the callback is not cleared, so every call fires
        // it again.
        if (sInitCallback != null) {
            sInitCallback.onFinish();
        }
    }

    public static void onResume() {
        each(PluginListener::onResume);
    }

    public static void onPause() {
        each(PluginListener::onPause);
    }

    public static void onStop() {
        each(PluginListener::onStop);
    }

    public static void onDestroy() {
        each(PluginListener::onDestroy);
    }

    public static void onRestart() {
        each(PluginListener::onRestart);
    }

    public static void onNewIntent(Intent intent) {
        each(l -> l.onNewIntent(intent));
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        each(l -> l.onActivityResult(requestCode, resultCode, data));
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        each(l -> l.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }

    /**
     * Same rules as onActionResult: listeners run in the order added, on the caller's thread, and
     * the first one that throws stops the rest.
     */
    private static void each(Consumer<PluginListener> event) {
        for (PluginListener listener : sListeners) {
            event.accept(listener);
        }
    }
}
