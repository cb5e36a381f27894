/*
 * Thin static wrapper that passes the object name, method name and message unchanged to
 * UnityPlayer.UnitySendMessage.
 */
package com.rentatro.kms.bridge.helpers;

import com.unity3d.player.UnityPlayer;

/**
 * The one way the bridge sends a message to a Unity object.
 */
public class JavaCallUnity {
    public static void UnitySendMessage(String gameObject, String method, String msg) {
        UnityPlayer.UnitySendMessage(gameObject, method, msg);
    }
}
