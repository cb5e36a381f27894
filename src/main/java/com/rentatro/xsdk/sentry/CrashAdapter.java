/*
 * Sends crash reports and messages to Sentry on Android through the plugin's crash interface. The
 * constructor reads the "sentry" plugin config and passes it to configDeveloperInfo. That method
 * initializes Sentry once when a non-empty dsn is given and reports the outcome to CrashWrapper
 * with code 0 or 1. It also registers a lifecycle listener whose onDestroy ends the session
 * started right after init. The user, custom-key and exception methods call the static Sentry API
 * that this init configures.
 */
package com.rentatro.xsdk.sentry;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.rentatro.xsdk.CrashWrapper;
import com.rentatro.xsdk.InterfaceCrash;
import com.rentatro.xsdk.PluginListener;
import com.rentatro.xsdk.PluginWrapper;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.User;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class CrashAdapter implements InterfaceCrash {
    protected static String LOG_TAG = "Sentry.CrashAdapter";
    private static final String PLUGIN_VERSION = "0.1.1";
    private static final String SDK_VERSION = "6.5.0";
    private static final String PLUGIN_NAME = "sentry";
    /**
     * Holds this same object and is the source passed to CrashWrapper.onAdsResult, including from
     * inside the init lambda.
     */
    CrashAdapter mInstance;
    private Context mContext;
    private String dsn;
    private String env = "production";

    /**
     * Set only inside the Sentry options callback, so a missing dsn leaves it false and a later
     * configDeveloperInfo call can try again.
     */
    private boolean isInited = false;

    public CrashAdapter(Context context) {
        mContext = context;
        mInstance = this;

        // The dsn and optional env keys are read from the table stored under the "sentry" plugin
        // name.
        Hashtable<String, String> config = PluginWrapper.getPluginConfig(getPluginName());
        configDeveloperInfo(config);
    }

    @Override
    public void setDebugMode(boolean b) {
        // NOP
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> config) {
        if (isInited) {
            return;
        }

        // A dsn key that is absent or maps to an empty string takes the failure branch and leaves
        // Sentry uninitialized.
        if (config.containsKey("dsn") && !config.get("dsn").isEmpty()) {
            dsn = config.get("dsn");
            SentryAndroid.init(mContext, options -> {
                options.setDsn(dsn);
                // Send every error event.
                options.setSampleRate(1.0);
                options.setSessionTrackingIntervalMillis(6000L);
                // Returning null from beforeSend discards the event, so DEBUG-level events never
                // leave the device while every other level is sent unchanged.
                options.setBeforeSend((event, hint) -> {
                    // Skip for Debug Level
                    if (SentryLevel.DEBUG.equals(event.getLevel())) {
                        return null;
                    } else {
                        return event;
                    }
                });

                // Without an env entry the Sentry environment keeps the SDK default; the env field
                // stays "production" but is not applied in that case.
                if (config.get("env") != null) {
                    env = config.get("env");
                    options.setEnvironment(env);
                }

                // A listener is added on each successful init. Its onDestroy ends the session
                // started once init is done.
                setPluginListener();

                CrashWrapper.onAdsResult(mInstance, 0, "init success");
                isInited = true;
            });
            // Runs after init returns; the matching Sentry.endSession comes from the listener's
            // onDestroy.
            Sentry.startSession();
        } else {
            Log.e("XSDK_Sentry", "Sentry dsn is empty!");
            CrashWrapper.onAdsResult(mInstance, 1, "Sentry dsn is empty");
        }
    }

    private void setPluginListener() {
        PluginWrapper.addListener(new PluginListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {}

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

            @Override
            public void onResume() {}

            @Override
            public void onNewIntent(Intent intent) {}

            @Override
            public void onPause() {}

            @Override
            public void onStop() {}

            @Override
            public void onDestroy() {
                Sentry.endSession();
            }

            @Override
            public void onRestart() {}

            @Override
            public void onConfigurationChanged(Configuration newConfig) {}
        });
    }

    /**
     * Associates a particular user identifier with crash reports
     * sent to backend servers.
     *
     * @param identifier The user identifier to associate with crash reports.
     */
    @Override
    public void setUserIdentifier(String identifier) {
        User user = new User();
        user.setId(identifier);
        Sentry.setUser(user);
    }

    /**
     * Sends each value of the given key-value pairs as a Sentry message.
     */
    @Override
    public void setCustomKey(Hashtable<String, String> keyValues) {
        for (String key : keyValues.keySet()) {
            // Only values become messages and keys are dropped, so {"level":"5"} produces one
            // message with the text "5".
            Sentry.captureMessage(keyValues.get(key));
        }
    }

    @Override
    public void setCustomKeys(Hashtable<String, Object> keyValues) {
        for (String key : keyValues.keySet()) {
            // Each value is turned into text with toString, so a null value throws
            // NullPointerException and stops the loop.
            Sentry.captureMessage(keyValues.get(key).toString());
        }
    }

    /**
     * Records a nonfatal exception that you can choose to handle in your code.
     *
     * @param t the nonfatal exception to handle.
     */
    @Override
    public void reportException(Exception t) {
        Sentry.captureException(t);
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public boolean isFunctionSupported(String name) {
        // getMethods includes public inherited methods such as toString, and only names are
        // compared, so any overload or Object method name returns true.
        Method[] methods = CrashAdapter.class.getMethods();
        for (Method method:methods) {
            if (method.getName().equals(name))
                return true;
        }
        return false;
    }

    @Override
    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }
}
