// Stand-in for Unity's UnityPlayer: the game's side of UnitySendMessage; each message is logged and
// kept in a list that tests read (and may clear).
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";
    private static final List<String[]> sSentMessages =
            Collections.synchronizedList(new ArrayList<String[]>());

    public static Activity currentActivity;

    private UnityPlayer() {
    }

    /**
     * Unity calls the named method on that GameObject in its scene; this stub delivers the message
     * nowhere.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = "UnitySendMessage " + gameObject + "." + methodName + " " + message;
        Log.i(TAG, line);
        System.out.println(TAG + ": " + line);
        sSentMessages.add(new String[] {gameObject, methodName, message});
    }

    /** The live, synchronized list of sent messages, each {gameObject, methodName, message}. */
    public static List<String[]> getSentMessages() {
        return sSentMessages;
    }
}
