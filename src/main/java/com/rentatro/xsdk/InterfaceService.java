/*
 * Starts the service screen with or without parameters, and passes user info to it.
 */
package com.rentatro.xsdk;

import java.util.Hashtable;

/**
 * Customer service plug-in.
 */
public interface InterfaceService extends InterfaceCustom {
    void start();

    void start(Hashtable<String, String> params);

    void setUserInfo(Hashtable<String, String> userInfo);
}
