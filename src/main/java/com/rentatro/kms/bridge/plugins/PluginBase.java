/*
 * Adds nativeCallback helpers that deliver a method name and message either to the default Unity
 * object named by SDKWrapper or to one the caller names.
 */
package com.rentatro.kms.bridge.plugins;

import com.rentatro.kms.bridge.common.abs.PluginAbstract;
import com.rentatro.kms.bridge.helpers.JavaCallUnity;
import com.rentatro.kms.bridge.helpers.SDKWrapper;

/**
 * Base of the bridge plug-ins: sends results to the game's Unity objects.
 */
public abstract class PluginBase extends PluginAbstract {

    // To the Unity object named in SDKWrapper.
    protected void nativeCallback(String method, String msg) {
        JavaCallUnity.UnitySendMessage(SDKWrapper.getInstance().getObjectMsg(), method, msg);
    }

    /**
     * For results meant for a Unity object other than the default one.
     */
    protected void nativeCallback(String object, String method, String msg) {
        JavaCallUnity.UnitySendMessage(object, method, msg);
    }
}
