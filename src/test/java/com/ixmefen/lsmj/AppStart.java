/*
 * Runs the whole start once as a printed walkthrough with no assertions: launch, consent, a few
 * game calls, then a dump of what reached Unity and React Native. Private fields are read by
 * reflection to reach objects the app keeps to itself.
 */
package com.ixmefen.lsmj;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rentatro.kms.bridge.PluginManager;
import com.rentatro.kms.compliance.ComplianceActionCallback;
import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.compliance.module.ComplianceReactModule;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.module.XsdkActionCallback;
import com.unity3d.player.UnityMainPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): Android launches UnityMainPlayerActivity, the consent screen's JS
 * answers through the compliance native module, the game makes a few calls through
 * PluginManager, and what came out is printed. Only the hosts' part is done here.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.reset();
        // setup() drives the activity through create, start and resume, as a launch would.
        UnityMainPlayerActivity activity = Robolectric.buildActivity(UnityMainPlayerActivity.class).setup().get();

        // The activity registered its compliance callback; print the code it is handed.
        ComplianceService compliance = ComplianceService.getInstance();
        // The activity's own callback is read from the private field so that the wrapper below can
        // still forward to it; without forwarding, the app would not act on the consent result.
        ComplianceActionCallback gameCallback = (ComplianceActionCallback) field(compliance, "mCallback");
        compliance.setCallback((code, msg) -> {
            System.out.println("== compliance result code: " + code + " (" + msg + ")");
            gameCallback.onComplianceResult(code, msg);
        });

        // The consent screen's JS: the user agrees.
        compliance.getCurrentReactContext().getNativeModule(ComplianceReactModule.class).onSuccessed(true);
        // Runs what the consent handling posted to the main looper before any state is read.
        shadowOf(Looper.getMainLooper()).idle();

        Map<?, ?> plugins = (Map<?, ?>) field(PluginManager.getInstance(), "mPlugins");
        System.out.println("== PluginManager initialised " + plugins.size() + " plugins: " + plugins.keySet());
        XsdkActionCallback xsdk = (XsdkActionCallback) field(ComponentService.getInstance(), "mCallback");
        // toString(2) prints the info indented by two spaces.
        System.out.println("== XSDK plug-ins and their init results: " + xsdk.getXSDKInfos().toString(2));

        // The game's C# side.
        PluginManager game = PluginManager.getInstance();
        System.out.println("== getAppVersion: " + game.getAppVersion() + ", getChannelName: " + game.getChannelName());
        // eventParam is itself JSON text, escaped inside the outer JSON string.
        game.logEvent("{\"xsdkName\":\"\",\"eventType\":\"level_start\",\"eventParam\":\"{\\\"level\\\":1}\"}");
        game.showAd("{\"adType\":\"rewardVideo\",\"extra\":\"0\",\"instanceid\":\"reward_1\",\"adId\":\"ca-app-pub-0000/1234567890\"}");
        game.doLogin(false);
        // Idle, sleep 300 ms so work on other threads can post back, then idle again to run what
        // they posted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Unity messages:");
        // Each entry is object, method and message, printed as object.method(message).
        for (String[] m : UnityPlayer.getSentMessages()) {
            System.out.println("   " + m[0] + "." + m[1] + "(" + m[2] + ")");
        }
        System.out.println("== React Native events:");
        for (DeviceEventManagerModule.EmittedEvent e : DeviceEventManagerModule.getEmittedEvents()) {
            System.out.println("   " + e.name + " " + e.data);
        }
        activity.finish();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass would throw NoSuchFieldException; setAccessible allows reading it though it
        // is private.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
