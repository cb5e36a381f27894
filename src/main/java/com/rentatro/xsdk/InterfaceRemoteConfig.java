/*
 * Typed lookups of remotely configured values by key (boolean, text, double, long) plus a defaults
 * loader, on top of InterfaceCustom.
 */
package com.rentatro.xsdk;

/**
 * Remote config plug-in. setDefaults takes the id of an XML resource holding the default values.
 */
public interface InterfaceRemoteConfig extends InterfaceCustom {
    boolean getBoolean(String key);

    String getString(String key);

    double getDouble(String key);

    long getLong(String key);

    void setDefaults(int xmlResId);
}
