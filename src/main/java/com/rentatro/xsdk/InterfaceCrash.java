/*
 * Declares what a crash-reporting plug-in answers: a debug switch, developer config, a user
 * identifier, custom key values, reporting a caught exception, and its SDK version, plug-in
 * version, name and supported functions.
 */
package com.rentatro.xsdk;

import java.util.Hashtable;

public interface InterfaceCrash {
    void setDebugMode(boolean debug);

    void configDeveloperInfo(Hashtable<String, String> config);

    void setUserIdentifier(String identifier);

    void setCustomKey(Hashtable<String, String> keyValues);

    void setCustomKeys(Hashtable<String, Object> keyValues);

    void reportException(Exception e);

    String getSDKVersion();

    boolean isFunctionSupported(String name);

    String getPluginVersion();

    String getPluginName();
}
