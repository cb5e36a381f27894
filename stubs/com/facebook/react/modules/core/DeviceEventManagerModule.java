// Stand-in for React Native's DeviceEventManagerModule: its emitter is the JS side here; it logs each
// event and keeps it in a list that tests read (and may clear).
package com.facebook.react.modules.core;

import android.util.Log;

import com.facebook.react.bridge.JavaScriptModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceEventManagerModule {
    private static final String TAG = "RCTDeviceEventEmitter";
    private static final List<EmittedEvent> sEmittedEvents =
            Collections.synchronizedList(new ArrayList<EmittedEvent>());
    private static final RCTDeviceEventEmitter sEmitter = (eventName, data) -> {
        String line = "emit " + eventName + " " + data;
        Log.i(TAG, line);
        System.out.println(TAG + ": " + line);
        sEmittedEvents.add(new EmittedEvent(eventName, data));
    };

    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }

    public static final class EmittedEvent {
        public final String name;
        public final Object data;

        private EmittedEvent(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    private DeviceEventManagerModule() {
    }

    /** The live, synchronized list of every event emitted so far, oldest first. */
    public static List<EmittedEvent> getEmittedEvents() {
        return sEmittedEvents;
    }

    /**
     * React Native has no such static getter; there the emitter comes from the React context's
     * getJSModule, and emit reaches JavaScript.
     */
    public static RCTDeviceEventEmitter getEmitter() {
        return sEmitter;
    }
}
