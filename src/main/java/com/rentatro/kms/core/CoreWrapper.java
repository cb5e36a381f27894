/*
 * Static hub called by the host activity. initAllModules loads the bundled config and starts
 * logging and compliance. The compliance result later arrives in prelaunchFinish, which starts the
 * remaining services. Other modules read config text, module params, manifest meta-data and the
 * bundle path from here. The lifecycle methods forward only foreground changes to
 * ComponentService, and only after it was started.
 */
package com.rentatro.kms.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belsalix.module.util.deviceinfo;
import com.rentatro.kms.bridge.ads.AdService;
import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.logdog.LogdogService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Entry point of the KMS modules: reads the KMS config asset, starts Logdog and the compliance
 * module, and after consent (prelaunchFinish) the rest. All state is static; the public no-arg
 * constructor exists because ComplianceService calls prelaunchFinish by reflection on a new
 * instance.
 */
public class CoreWrapper {
    private static final String TAG = "CoreWrapper";
    private static final String CONFIG_ASSET = "kms_config.json";

    /**
     * Set by initAllModules. A later call with another activity replaces it.
     */
    private static Activity sActivity;
    /**
     * Cleared and refilled by readConfig, so a reference taken from getKmsConfig sees each reload.
     */
    private static final HashMap<String, String> sKmsConfig = new HashMap<>();
    private static final HashMap<String, JSONObject> sModuleParams = new HashMap<>();
    /**
     * Null until set, and then ComponentView keeps the default bundle.
     */
    private static String sModulesDynamicBundlePath;
    // The activity the component module was started for, null while it is not started.
    private static Activity sComponentStartedFor;

    public CoreWrapper() {
    }

    public static void initAllModules(Activity activity) {
        sActivity = activity;
        // The config must be loaded before any init that calls getModuleParams.
        readConfig(activity);
        LogdogService.getInstance().initLogdogService(activity);
        ComplianceService.getInstance().initComplianceService(activity);
    }

    /**
     * Called with the compliance result: true starts the component module, the ads service and
     * the device info; false starts nothing. Starts them once per activity.
     */
    public void prelaunchFinish(boolean isSuccess) {
        // Example: a second true result for the same activity returns here. After initAllModules
        // with a new activity, a true result starts the services again for that activity.
        if (!isSuccess || sActivity == null || sComponentStartedFor == sActivity) {
            return;
        }
        // Marked before the inits, so a call made while they run also returns early.
        sComponentStartedFor = sActivity;
        ComponentService.getInstance().initComponentService(sActivity);
        AdService.getInstance().initAdService(sActivity);
        deviceinfo.getInstance().initDeviceInfo(sActivity);
    }

    /**
     * Top-level string, number and boolean entries become text entries; objects become module
     * params by name.
     */
    private static void readConfig(Activity activity) {
        // Cleared first, so a failed read leaves no entries from an earlier config.
        sKmsConfig.clear();
        sModuleParams.clear();
        try (InputStream in = activity.getAssets().open(CONFIG_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Arrays are neither objects nor NULL, so they are kept as JSON text. Example:
                // {"a":1,"notice":{"url":"u"}} gives the text entry a="1" and the notice params
                // {"url":"u"}.
                Object value = json.get(key);
                if (value instanceof JSONObject) {
                    sModuleParams.put(key, (JSONObject) value);
                } else if (value != JSONObject.NULL) {
                    sKmsConfig.put(key, String.valueOf(value));
                }
            }
        } catch (Exception e) {
            // A missing asset or invalid JSON is only logged and leaves both maps empty.
            Log.e(TAG, "cannot read " + CONFIG_ASSET, e);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public static HashMap<String, String> getKmsConfig() {
        return sKmsConfig;
    }

    /**
     * The module's params from the config asset, or null when it has none.
     */
    public static JSONObject getModuleParams(String moduleName) {
        return sModuleParams.get(moduleName);
    }

    public static String getSPM() {
        return getMetaData("APP_SPM");
    }

    public static String getChannel() {
        return getMetaData("APP_CHANNEL");
    }

    /**
     * Taken from the default locale, not from the config, for example "en-US".
     */
    public static String getLanguageTag() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * A manifest meta-data text, "" when absent or before initAllModules.
     */
    private static String getMetaData(String key) {
        if (sActivity == null) {
            return "";
        }
        try {
            ApplicationInfo info = sActivity.getPackageManager()
                    .getApplicationInfo(sActivity.getPackageName(), PackageManager.GET_META_DATA);
            // Values of any type are turned into text, so an integer value 5 gives "5".
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void setModulesDynamicBundlePath(String path) {
        sModulesDynamicBundlePath = path;
    }

    public static String getModulesDynamicBundlePath() {
        return sModulesDynamicBundlePath;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Back in the foreground: an anti-addiction check that came due meanwhile is reported now.
     */
    public static void onResume() {
        // Nothing is forwarded before prelaunchFinish has started the component module.
        if (sComponentStartedFor == null) {
            return;
        }
        ComponentService component = ComponentService.getInstance();
        component.setForeground(true);
        if (component.isNeedAntiAddiction()) {
            // Cleared before the callback, so one due check is reported only once.
            component.setNeedAntiAddiction(false);
            component.onAntiAddictionCallback();
        }
    }

    /**
     * Pause and stop both mark background, and only onResume marks foreground again.
     */
    public static void onPause() {
        if (sComponentStartedFor != null) {
            ComponentService.getInstance().setForeground(false);
        }
    }

    public static void onStop() {
        if (sComponentStartedFor != null) {
            ComponentService.getInstance().setForeground(false);
        }
    }

    // The modules started here need nothing from the events below.
    public static void onDestroy() {
    }

    public static void onRestart() {
    }

    public static void onNewIntent(Intent intent) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
