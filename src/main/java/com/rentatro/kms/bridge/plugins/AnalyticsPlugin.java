/*
 * Routes analytics requests from the game, given as JSON strings, to the analytics plugins
 * registered with AgentManager. Each method reads eventType and an xsdkName: a non-empty xsdkName
 * targets that one plugin, while an empty one targets all plugins for events and none for
 * properties. Events and timed events are dispatched on the UI thread over a copy of the selected
 * plugins. User and shared properties are applied on the calling thread through reflection, and
 * only to a plugin that reports support for the call. Parse and reflection failures are printed
 * and the request is dropped.
 */
package com.rentatro.kms.bridge.plugins;

import android.app.Activity;

import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceAnalytics;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsPlugin extends PluginBase {

    public static final String PluginName = "analytics";
    @Override
    public void initPlugin(Activity activity) {
        mActivity = activity;
        init();
    }

    private Activity mActivity = null;

    private void init () {

    }

    /**
     * Requires eventType, xsdkName and eventParam keys. A missing eventType returns quietly, while
     * a missing xsdkName or eventParam throws, is caught below, and nothing is logged.
     */
    public void logEvent(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            {
                if (!jsonObject.has("eventType")) {
                    return;
                }
                String eventType = jsonObject.getString("eventType");
                String xsdkName = jsonObject.getString("xsdkName");

                Hashtable<String, String> eventParam = new Hashtable<String, String>();
                String eventParamsString = jsonObject.getString("eventParam");

                Hashtable<String, InterfaceAnalytics> pluginList = new Hashtable<String, InterfaceAnalytics>();
                // A name that AgentManager does not know ends the call silently rather than
                // falling back to all plugins.
                if (!xsdkName.isEmpty()) {
                    InterfaceAnalytics plugin = AgentManager.getInstance().getAnalyticsPlugin(xsdkName);
                    if (plugin == null) {
                        return;
                    } else {
                        pluginList.put(xsdkName, plugin);
                    }
                } else {
                    pluginList = AgentManager.getInstance().getAnalyticsPlugins();
                }

                // An empty table here means no analytics plugin is registered, so the request is
                // dropped before any switch to the UI thread.
                if (pluginList.isEmpty()){
                    return;
                }

                // Shallow copies are taken so that the UI-thread loop iterates its own table,
                // unaffected by later changes to the map AgentManager returned.
                final Hashtable<String, InterfaceAnalytics> fplugins = (Hashtable<String, InterfaceAnalytics>)pluginList.clone();
                final Hashtable<String, String> feventParam = (Hashtable<String, String>)eventParam.clone();
                // eventType and eventParamsString are captured by the lambda; parsing and plugin
                // selection have already run on the caller's thread.
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    for (String sdkName : fplugins.keySet()) {
                        InterfaceAnalytics plugin = fplugins.get(sdkName);
                        // Plugins keyed "Adjust" or "adjust" always get the Hashtable form. Other
                        // plugins get it only when eventParamsString is empty; otherwise the raw
                        // JSON string goes through logEventWithJson.
                        if (sdkName.equals("Adjust") || sdkName.equals("adjust")) {
                            plugin.logEvent(eventType, feventParam);
                            continue;
                        }
                        if (eventParamsString.isEmpty()) {
                            plugin.logEvent(eventType, feventParam);
                        }
                        else {
                            logEventWithJson(plugin, eventType, eventParamsString);
                        }
                    }
                });

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls logEventWithJsonString(String, String) by reflection only when the plugin reports that
     * it supports it. getDeclaredMethod searches only the plugin's own class, not its
     * superclasses, so an inherited method raises NoSuchMethodException and that plugin skips the
     * event.
     */
    private void logEventWithJson(InterfaceAnalytics plugin, String event, String eventParams) {
        try{
            if (plugin.isSupportFunction("logEventWithJsonString")) {
                Method method = plugin.getClass().getDeclaredMethod("logEventWithJsonString", String.class, String.class);
                method.invoke(plugin, event, eventParams);
            }
        }
        catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * xsdkName is required and eventParam is optional; when present, eventParam must be a JSON
     * object encoded as a string, or the JSONException drops the whole request.
     */
    public void logTimedEventBegin(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            {
                if (!jsonObject.has("eventType")) {
                    return;
                }
                String eventType = jsonObject.getString("eventType");
                String xsdkName = jsonObject.getString("xsdkName");

                Hashtable<String, String> eventParam = new Hashtable<String, String>();
                if (jsonObject.has("eventParam")) {
                    JSONObject eventJson = new JSONObject(jsonObject.getString("eventParam"));
                    Iterator<String> iterator = eventJson.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        eventParam.put(key, eventJson.getString(key));
                    }
                }

                Hashtable<String, InterfaceAnalytics> pluginList = new Hashtable<String, InterfaceAnalytics>();
                if (!xsdkName.isEmpty()) {
                    InterfaceAnalytics plugin = AgentManager.getInstance().getAnalyticsPlugin(xsdkName);
                    if (plugin == null) {
                        return;
                    } else {
                        pluginList.put(xsdkName, plugin);
                    }
                } else {
                    pluginList = AgentManager.getInstance().getAnalyticsPlugins();
                }

                if (pluginList.isEmpty()){
                    return;
                }

                // Dispatch mirrors logEvent: a snapshot of the selected plugins is iterated on the
                // UI thread.
                final Hashtable<String, InterfaceAnalytics> fplugins = (Hashtable<String, InterfaceAnalytics>)pluginList.clone();
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    for (String sdkName : fplugins.keySet()) {
                        InterfaceAnalytics plugin = fplugins.get(sdkName);
                        plugin.logTimedEventBegin(eventType);
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the request and selects plugins as logTimedEventBegin does, then ends the timer named
     * by eventType on each selected plugin.
     */
    public void logTimedEventEnd(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            {
                if (!jsonObject.has("eventType")) {
                    return;
                }
                String eventType = jsonObject.getString("eventType");
                String xsdkName = jsonObject.getString("xsdkName");

                Hashtable<String, String> eventParam = new Hashtable<String, String>();
                if (jsonObject.has("eventParam")) {
                    JSONObject eventJson = new JSONObject(jsonObject.getString("eventParam"));
                    Iterator<String> iterator = eventJson.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        eventParam.put(key, eventJson.getString(key));
                    }
                }

                Hashtable<String, InterfaceAnalytics> pluginList = new Hashtable<String, InterfaceAnalytics>();
                if (!xsdkName.isEmpty()) {
                    InterfaceAnalytics plugin = AgentManager.getInstance().getAnalyticsPlugin(xsdkName);
                    if (plugin == null) {
                        return;
                    } else {
                        pluginList.put(xsdkName, plugin);
                    }
                } else {
                    pluginList = AgentManager.getInstance().getAnalyticsPlugins();
                }

                if (pluginList.isEmpty()){
                    return;
                }

                final Hashtable<String, InterfaceAnalytics> fplugins = (Hashtable<String, InterfaceAnalytics>)pluginList.clone();
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    for (String sdkName : fplugins.keySet()) {
                        InterfaceAnalytics plugin = fplugins.get(sdkName);
                        plugin.logTimedEventEnd(eventType);
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets user properties on the one plugin named by xsdkName; an empty or absent xsdkName, or
     * having no registered plugins, does nothing.
     */
    public void setUserProperties(String jsonString) {
        try {
            Hashtable<String, InterfaceAnalytics> pluginList = AgentManager.getInstance().getAnalyticsPlugins();
            JSONObject jsonObject = new JSONObject(jsonString);
            {
                if (!jsonObject.has("eventType")) {
                    return;
                }
                String eventType = jsonObject.getString("eventType");
                String xsdkName = "";
                if (jsonObject.has("xsdkName")) {
                    xsdkName = jsonObject.getString("xsdkName");
                }
                String eventParam = "";
                if (jsonObject.has("eventParam")) {
                    eventParam = jsonObject.getString("eventParam");
                }

                if (pluginList.isEmpty() || xsdkName.isEmpty()){
                    return;
                }

                // Keys are compared with equals, so the name must match exactly; "Adjust" does not
                // match "adjust".
                for (Object key : pluginList.keySet()) {
                    if (xsdkName.equals(key)){
                        InterfaceAnalytics plugin = pluginList.get(key);
                        // The do/while(false) lets break skip the rest of the block when the
                        // plugin does not report support for the call.
                        do {
                            if (!plugin.isSupportFunction("setUserProperties")) {
                                break;
                            }
                            Hashtable<String, String> userProperties = new Hashtable<String, String>();
                            JSONObject eventParamsJson;
                            // With no eventParam, the whole request object is the property source,
                            // so its eventType and xsdkName keys become properties too.
                            if (eventParam.isEmpty()) {
                                eventParamsJson = new JSONObject(jsonString);
                            } else {
                                eventParamsJson = new JSONObject(eventParam);
                            }

                            Iterator<String> iterator = eventParamsJson.keys();
                            while (iterator.hasNext()) {
                                String key1 = iterator.next();
                                // Entries whose string value is empty are dropped; for example
                                // {"level":"5","vip":""} yields only level=5.
                                if (eventParamsJson.has(key1) && !eventParamsJson.getString(key1).isEmpty()) {
                                    userProperties.put(key1, eventParamsJson.getString(key1));
                                }
                            }
                            // setUserProperties(String, Hashtable) is looked up by reflection on
                            // the plugin's own class and receives eventType as its first argument.
                            Method method = plugin.getClass().getDeclaredMethod("setUserProperties", String.class, Hashtable.class);
                            method.invoke(plugin, eventType, userProperties);
                        }while (false);


                    }
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | JSONException e) {
            // Any of these, including a failure inside the plugin wrapped as
            // InvocationTargetException, is printed, and the remaining keys in the loop are not
            // visited.
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as setUserProperties, except that eventType is not required and the
     * plugin's setSharedProperties receives an empty string as its first argument.
     */
    public void setSharedProperties(String jsonString) {
        try {
            Hashtable<String, InterfaceAnalytics> pluginList = AgentManager.getInstance().getAnalyticsPlugins();
            JSONObject jsonObject = new JSONObject(jsonString);
            {
                String xsdkName = "";
                if (jsonObject.has("xsdkName")) {
                    xsdkName = jsonObject.getString("xsdkName");
                }
                String eventParam = "";
                if (jsonObject.has("eventParam")) {
                    eventParam = jsonObject.getString("eventParam");
                }

                if (pluginList.isEmpty() || xsdkName.isEmpty()){
                    return;
                }

                // Matching is by exact key, so at most one plugin is touched, because table keys
                // are unique.
                for (Object key : pluginList.keySet()) {
                    if (xsdkName.equals(key)){
                        InterfaceAnalytics plugin = pluginList.get(key);
                        do {
                            if (!plugin.isSupportFunction("setSharedProperties")) {
                                break;
                            }
                            Hashtable<String, String> sharedProperties = new Hashtable<String, String>();
                            JSONObject eventParamsJson;
                            if (eventParam.isEmpty()) {
                                eventParamsJson = new JSONObject(jsonString);
                            } else {
                                eventParamsJson = new JSONObject(eventParam);
                            }

                            Iterator<String> iterator = eventParamsJson.keys();
                            while (iterator.hasNext()) {
                                String key1 = iterator.next();
                                // As in setUserProperties, only non-empty values are kept; with no
                                // eventParam, the request's own xsdkName key is included among
                                // them.
                                if (eventParamsJson.has(key1) && !eventParamsJson.getString(key1).isEmpty()) {
                                    sharedProperties.put(key1, eventParamsJson.getString(key1));
                                }
                            }
                            Method method = plugin.getClass().getDeclaredMethod("setSharedProperties", String.class, Hashtable.class);
                            method.invoke(plugin, "", sharedProperties);
                        }while (false);


                    }
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | JSONException e) {
            e.printStackTrace();
        }
    }
}
