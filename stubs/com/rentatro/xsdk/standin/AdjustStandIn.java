// Stand-in for the Adjust attribution SDK (the XSDK "adjust" analytics adapter): there is no
// attribution server here, so each call that carries an event (the logEvent forms, login,
// registerLogEvent, purchaseLogEvent) is only logged and kept in a list, as the Unity stand-in keeps
// its messages. The rest of the analytics interface does nothing. Its init result goes through
// PluginWrapper.onActionResult like a real adapter (0/1).
package com.rentatro.xsdk.standin;

import android.content.Context;
import android.util.Log;

import com.rentatro.xsdk.AnalyticsEventId;
import com.rentatro.xsdk.InterfaceAnalytics;
import com.rentatro.xsdk.PluginWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdjustStandIn implements InterfaceAnalytics {
    private static final String PLUGIN_NAME = "adjust";
    private final List<String> events = new CopyOnWriteArrayList<>();

    public AdjustStandIn(Context context) {
        String appToken = PluginWrapper.getPluginConfig(PLUGIN_NAME).get("appToken");
        boolean ok = appToken != null && !appToken.isEmpty();
        PluginWrapper.onActionResult(this, ok ? 0 : 1, ok ? "init success" : "adjust appToken is empty");
    }

    // Each call as "method arg arg", maps with their keys in order.
    private void keep(String method, Object... args) {
        StringBuilder call = new StringBuilder(method);
        for (Object arg : args) {
            call.append(' ').append(arg instanceof Map ? new TreeMap<>((Map<?, ?>) arg) : arg);
        }
        Log.i("XSDK.AdjustStandIn", call.toString());
        events.add(call.toString());
    }

    /** The event calls that reached the plug-in, each "method arg arg". */
    public List<String> getEvents() { return events; }

    @Override
    public void logEvent(String eventName) { keep("logEvent", eventName); }

    @Override
    public void logEvent(String eventName, Hashtable<String, String> eventParams) { keep("logEvent", eventName, eventParams); }

    @Override
    public void logEvent(String eventName, Hashtable<String, String> eventParams, int eventType) {
        keep("logEvent", eventName, eventParams, eventType);
    }

    @Override
    public void login(String accountId) { keep("login", accountId); }

    public void registerLogEvent(HashMap<String, Object> params) { keep("registerLogEvent", params); }

    public void purchaseLogEvent(HashMap<String, Object> params) { keep("purchaseLogEvent", params); }

    @Override
    public void purchaseLogEvent(String price, Hashtable<String, String> productInfo) { keep("purchaseLogEvent", price, productInfo); }

    @Override
    public void purchaseLogEvent(Hashtable<String, String> paymentInfo) { keep("purchaseLogEvent", paymentInfo); }

    // The rest of the interface does nothing.
    @Override
    public void configDeveloperInfo(Hashtable<String, String> config) { }

    @Override
    public void setDebugMode(boolean debug) { }

    @Override
    public void setDefaultProperties(Hashtable<String, String> defaultProperties) { }

    @Override
    public void logout() { }

    @Override
    public void reportLogEvent(String eventName, Hashtable<String, Object> eventParams) { }

    @Override
    public void reportLogEvent(String eventName, Hashtable<String, Object> eventParams, int eventType) { }

    @Override
    public void reportPurchaseEvent(String name, Hashtable<String, Object> attr) { }

    @Override
    public void reportPurchaseEvent(Hashtable<String, Object> attr) { }

    @Override
    public AnalyticsEventId getEventIdList() { return null; }

    @Override
    public void sendAdRevenue(Hashtable<String, Object> extraData) { }

    @Override
    public void sendAdRevenue(String adName, Hashtable<String, Object> extraData) { }

    @Override
    public void setNewInstance(String name, String appId, String baseURL) { }

    @Override
    public void logTimedEventBegin(String eventName) { }

    @Override
    public void logTimedEventEnd(String eventName) { }

    @Override
    public void setSharedPropertiesWithJsonString(String data) { }

    @Override
    public void logEventWithJsonString(String eventName, String eventParams) { }

    @Override
    public void logEventWithJsonString(String name, String eventName, String eventParams) { }

    @Override
    public void setSharedProperties(String distinctId, Hashtable<String, String> properties) { }

    @Override
    public void setSuperProperties(Hashtable<String, Object> superProperties) { }

    @Override
    public void setDynamicSuperProperties(Hashtable<String, Object> superProperties) { }

    @Override
    public void setUserProperties(String command, Hashtable<String, Object> userAttr) { }

    @Override
    public boolean isSupportFunction(String functionName) {
        return Arrays.stream(getClass().getMethods()).anyMatch(m -> m.getName().equals(functionName));
    }

    @Override
    public String getPluginName() { return PLUGIN_NAME; }

    @Override
    public String getPluginVersion() { return "1.0.0"; }
}
