/*
 * Contract for analytics plug-ins. Many calls come as overloads that differ only by an extra name,
 * event type or price argument. Params are passed as Hashtables of text or of objects, and some
 * overloads take JSON text instead of a table. Besides events, it covers identity through login,
 * logout and instance setup, purchase and ad revenue reports, timed events, and shared, super and
 * user properties.
 */
package com.rentatro.xsdk;

import java.util.Hashtable;

public interface InterfaceAnalytics {
    String getPluginName();

    String getPluginVersion();

    boolean isSupportFunction(String functionName);

    void configDeveloperInfo(Hashtable<String, String> config);

    void setDebugMode(boolean debug);

    void setDefaultProperties(Hashtable<String, String> defaultProperties);

    void purchaseLogEvent(String price, Hashtable<String, String> productInfo);

    void purchaseLogEvent(Hashtable<String, String> paymentInfo);

    void login(String accountId);

    void logout();

    void reportLogEvent(String eventName, Hashtable<String, Object> eventParams);

    void reportLogEvent(String eventName, Hashtable<String, Object> eventParams, int eventType);

    void reportPurchaseEvent(String name, Hashtable<String, Object> attr);

    void reportPurchaseEvent(Hashtable<String, Object> attr);

    /**
     * AnalyticsEventId has no members, so an implementation can return only a bare instance or
     * null.
     */
    AnalyticsEventId getEventIdList();

    void sendAdRevenue(Hashtable<String, Object> extraData);

    void sendAdRevenue(String adName, Hashtable<String, Object> extraData);

    void logEvent(String eventName);

    void logEvent(String eventName, Hashtable<String, String> eventParams);

    void logEvent(String eventName, Hashtable<String, String> eventParams, int eventType);

    void setNewInstance(String name, String appId, String baseURL);

    void logTimedEventBegin(String eventName);

    void logTimedEventEnd(String eventName);

    void setSharedPropertiesWithJsonString(String data);

    void logEventWithJsonString(String eventName, String eventParams);

    void logEventWithJsonString(String name, String eventName, String eventParams);

    void setSharedProperties(String distinctId, Hashtable<String, String> properties);

    void setSuperProperties(Hashtable<String, Object> superProperties);

    void setDynamicSuperProperties(Hashtable<String, Object> superProperties);

    void setUserProperties(String command, Hashtable<String, Object> userAttr);
}
