/*
 * Checks the consent flow that gates the rest of the app: on a first start ComplianceService shows
 * its React view and holds everything back until the JS side answers through
 * ComplianceReactModule. Agreeing hands the game code 1, builds the plug-ins, starts
 * ComponentService and stores the answer in shared preferences, so later starts skip the view.
 * Refusing hands the game code 2 and starts nothing. Other tests cover ComplianceActivity, button
 * and dialog callbacks, queued events, lifecycle forwarding, module params, the back key and
 * CoreWrapper's prelaunch rules. Private state is read by reflection, and the main looper is idled
 * after each answer so posted work runs before the asserts.
 */
package com.rentatro.kms.compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixmefen.lsmj.TestSupport;
import com.rentatro.kms.bridge.PluginManager;
import com.rentatro.kms.bridge.helpers.SDKWrapper;
import com.rentatro.kms.compliance.module.ComplianceReactModule;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.kms.logdog.LogdogService;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.PluginListener;
import com.rentatro.xsdk.PluginWrapper;
import com.unity3d.player.UnityMainPlayerActivity;


import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ComplianceFlowTest {
    /**
     * The event emitted to the JS side whenever the consent view opens.
     */
    private static final String OPEN_VIEW = "COMPLIANCE_NATIVE_OPEN_COMPLIANCE_VIEW";
    /**
     * Built fresh before each test and closed after it.
     */
    private TestSupport.Receiver receiver;

    @Before
    public void setUp() throws IOException {
        TestSupport.reset();
        // The plug-ins built after consent report to this machine, not to the config's placeholder hosts.
        receiver = new TestSupport.Receiver();
        // Set up before any start, so plug-ins created at consent send their analytics here.
        receiver.takeAnalytics(RuntimeEnvironment.getApplication());
        PluginWrapper.getPluginConfig("sentry").put("dsn", receiver.url().replace("//", "//key@") + "/1");
    }

    @After
    public void tearDown() {
        receiver.close();
    }

    // Job 1: a first start shows the consent view, tells the JS side, and starts nothing else.
    @Test
    public void firstStartShowsConsentView() {
        UnityMainPlayerActivity activity = TestSupport.startApp();
        assertNotNull(TestSupport.lastEvent(OPEN_VIEW));
        assertEquals("Compliance", rootView(activity).getJSModuleName());
        // The plug-in map does not exist before consent.
        assertNull(plugins());
        assertNull(ComponentService.getInstance().getActivity());
        assertNull(AgentManager.getInstance().getCrashPlugin());
    }

    // Job 2: the JS side agrees; the game gets code 1 and its plug-ins, the rest starts, a next start skips the view.
    @Test
    public void agreeStartsTheRestAndIsRemembered() {
        UnityMainPlayerActivity activity = TestSupport.startApp();
        // Installed before answering, so the code the game would get is recorded as well.
        List<Integer> codes = recordCodes();
        module().onSuccessed(true);
        // Runs the work the answer posted to the main thread before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1), codes);
        // Seven plug-ins are built from the config.
        assertEquals(7, plugins().size());
        assertSame(activity, ComponentService.getInstance().getActivity());
        assertNotNull(AgentManager.getInstance().getCrashPlugin());
        assertTrue(agreed(activity));

        // The second start reuses the stored preferences, so it must skip the view and build the
        // plug-ins at once.
        TestSupport.reset();
        UnityMainPlayerActivity second = TestSupport.startApp();
        assertNull(TestSupport.lastEvent(OPEN_VIEW));
        assertEquals(7, plugins().size());
        assertSame(second, ComponentService.getInstance().getActivity());
    }

    // Job 3: the JS side refuses: code 2, nothing starts, the next start asks again; auto false succeeds at once.
    @Test
    public void refuseStartsNothingAndAsksAgain() throws Exception {
        UnityMainPlayerActivity activity = TestSupport.startApp();
        List<Integer> codes = recordCodes();
        module().onSuccessed(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2), codes);
        assertNull(plugins());
        assertNull(ComponentService.getInstance().getActivity());
        assertFalse(agreed(activity));

        TestSupport.reset();
        UnityMainPlayerActivity second = TestSupport.startApp();
        assertNotNull(TestSupport.lastEvent(OPEN_VIEW));

        // The module starts again with auto off: success at once, no view, and CoreWrapper is not told.
        CoreWrapper.getModuleParams("compliance").put("auto", false);
        // Cleared so that lastEvent cannot find the view event from the earlier start.
        DeviceEventManagerModule.getEmittedEvents().clear();
        // Dropping the singleton makes getInstance build a new service that reads the changed
        // params.
        ComplianceService.mComplianceService = null;
        List<Integer> codes2 = new ArrayList<>();
        ComplianceService.getInstance().setCallback((code, msg) -> codes2.add(code));
        ComplianceService.getInstance().initComplianceService(second);
        assertEquals(Arrays.asList(1), codes2);
        assertNull(TestSupport.lastEvent(OPEN_VIEW));
        // Because CoreWrapper is not told, the component stays unstarted.
        assertNull(ComponentService.getInstance().getActivity());
    }

    // Job 4: with useComplianceActivity the consent view opens in ComplianceActivity, which tryCloseView closes.
    @Test
    public void complianceActivityOpensAndCloses() throws Exception {
        UnityMainPlayerActivity activity = TestSupport.startApp();
        // Clears the intents left by the start, so the next one read is the ComplianceActivity
        // launch.
        shadowOf(activity).clearNextStartedActivities();
        CoreWrapper.getModuleParams("compliance").put("useComplianceActivity", true);
        DeviceEventManagerModule.getEmittedEvents().clear();
        ComplianceService.mComplianceService = null;
        ComplianceService.getInstance().initComplianceService(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComplianceActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the launched activity from that intent; the service must then hold it as
        // mComplianceActivity.
        ComplianceActivity screen = Robolectric.buildActivity(ComplianceActivity.class, intent).setup().get();
        assertSame(screen, ComplianceService.getInstance().mComplianceActivity);
        assertNotNull(rootView(screen));
        assertNotNull(TestSupport.lastEvent(OPEN_VIEW));

        module().tryCloseView();
        // The close is posted, so the test waits for finishing before checking that the root view
        // is gone.
        TestSupport.waitUntil(screen::isFinishing);
        assertNull(rootView(screen));
    }

    // Job 5: agreement and policy views get their Buttons, clicks and dialog presses come back, queued events go out.
    @Test
    public void viewsClicksDialogAndQueuedEvents() {
        UnityMainPlayerActivity activity = TestSupport.startApp();
        ComplianceService service = ComplianceService.getInstance();
        List<String> clicks = new ArrayList<>();
        HashMap<String, HashMap<String, String>> buttons = new HashMap<>();
        // Map.of is immutable, so it is copied into the HashMap type that the service takes.
        buttons.put("agree", new HashMap<>(Map.of("title", "OK")));
        ComplianceClickCallback onClick = (title, msg) -> clicks.add(title + ":" + msg);
        service.tryOpenUserAgreement(buttons, onClick);
        TestSupport.waitUntil(() -> TestSupport.lastEvent("COMPLIANCE_NATIVE_OPEN_USERAGREEMENT_VIEW") != null);
        // The button map reaches the JS side under Buttons, with its titles as given.
        assertEquals("OK", buttonTitle("COMPLIANCE_NATIVE_OPEN_USERAGREEMENT_VIEW"));
        service.tryOpenPrivacyPolicy(buttons, onClick);
        TestSupport.waitUntil(() -> TestSupport.lastEvent("COMPLIANCE_NATIVE_OPEN_PRIVACYPOLICY_VIEW") != null);
        assertEquals("OK", buttonTitle("COMPLIANCE_NATIVE_OPEN_PRIVACYPOLICY_VIEW"));
        // A JS click is routed back to the callback given with the view, and is recorded as
        // title:msg.
        module().onViewButtonClicked("agree", "yes");
        assertEquals(Arrays.asList("agree:yes"), clicks);

        service.showPayAgreementView(activity);
        assertNotNull(TestSupport.lastEvent("COMPLIANCE_NATIVE_OPEN_PAYAGREEMENT_VIEW"));

        List<Object> answer = new ArrayList<>();
        WritableMap data = Arguments.createMap();
        data.putString("title", "Notice");
        data.putString("buttonPositive", "OK");
        // The callback gets its arguments as an array: the text buttonClicked and the id of the
        // pressed button.
        module().showAlertDialog(data, args -> answer.addAll(Arrays.asList(args)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's answer is posted, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("buttonClicked", DialogInterface.BUTTON_POSITIVE), answer);

        // Queued on the service until the JS side reports it is ready; initSuccessed(true) then
        // sends it.
        service.setEvent("QUEUED", Arguments.createMap());
        module().initSuccessed(true);
        assertNotNull(TestSupport.lastEvent("QUEUED"));
    }

    // Job 6: the activity's lifecycle reaches the XSDK listeners; Sentry's adapter ends its session on destroy.
    @Test
    public void lifecycleReachesPluginListeners() {
        // A full activity setup without TestSupport, so consent is given by hand right after.
        ActivityController<UnityMainPlayerActivity> controller =
                Robolectric.buildActivity(UnityMainPlayerActivity.class).setup();
        module().onSuccessed(true);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<>();
        // A dynamic proxy records the name of each listener method called, in order, and returns
        // null for all of them.
        PluginWrapper.addListener((PluginListener) Proxy.newProxyInstance(PluginListener.class.getClassLoader(),
                new Class<?>[] {PluginListener.class}, (proxy, method, args) -> {
                    seen.add(method.getName());
                    return null;
                }));
        // No session end has been sent before the lifecycle runs.
        assertFalse(receiver.bodies.toString().contains("\"exited\""));

        // Both entry points forward onActivityResult, so it is seen twice.
        PluginManager.getInstance().onActivityResult(7, -1, null);
        SDKWrapper.getInstance().onActivityResult(7, -1, null);
        // Two pauses around one resume, then stop and destroy, give the listener order checked
        // below.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("onActivityResult", "onActivityResult", "onPause", "onResume", "onPause", "onStop",
                "onDestroy"), seen);
        // On destroy the crash plug-in closes its session, and the receiver gets a body with
        // status exited.
        assertNotNull(receiver.await("\"status\":\"exited\""));
    }

    // What the consent screen's JS reads: params copied as text, KMS config, screen info; the boolean rule's branches.
    @Test
    public void paramsConfigAndBooleanRule() throws Exception {
        UnityMainPlayerActivity activity = TestSupport.startApp();
        ComplianceService service = ComplianceService.getInstance();
        // Params reach JS as text: the boolean auto arrives as "true", and permissionList as a
        // JSON array string with two entries.
        WritableMap params = module().getParams();
        assertEquals("true", params.getString("auto"));
        assertEquals(2, new JSONArray(params.getString("permissionList")).length());
        assertEquals("10001", module().getKmsConfig().getString("AppId"));
        // The adaptive info is a JSON string; on the default test screen both angle and top are 0,
        // and sp must be positive.
        JSONObject screen = new JSONObject(module().getAdaptiveInfo());
        assertEquals(0, screen.getInt("angle"));
        assertEquals(0.0, screen.getDouble("top"), 0.0);
        assertTrue(Float.parseFloat(screen.getString("sp")) > 0);

        JSONObject json = CoreWrapper.getModuleParams("compliance");
        // getBooleanParam gives true only for a real boolean true; a missing key or the text
        // "maybe" gives false.
        assertFalse(service.getBooleanParam("useComplianceActivity"));
        assertFalse(service.getBooleanParam("noSuchKey"));
        json.put("useComplianceActivity", "maybe");
        assertFalse(service.getBooleanParam("useComplianceActivity"));
        json.put("useComplianceActivity", true);
        assertTrue(service.getBooleanParam("useComplianceActivity"));

        assertNull(CoreWrapper.getModuleParams("noSuchModule"));
        // Removing the compliance entry from the static params map makes every param missing, so
        // auto reads false and getParams has no key.
        moduleParams().remove("compliance");
        assertFalse(service.getBooleanParam("auto"));
        assertFalse(module().getParams().hasKey("auto"));
        DeviceEventManagerModule.getEmittedEvents().clear();
        service.initComplianceService(activity); // with no params the view still opens
        TestSupport.waitUntil(() -> TestSupport.lastEvent(OPEN_VIEW) != null);
    }

    // While the consent view is up the back key does not reach the game; removeListener and tryCloseView end that.
    @Test
    public void backKeyBlockedUntilListenerRemoved() {
        UnityMainPlayerActivity activity = TestSupport.startApp();
        // Kept so that the view's own key handling can be tried after its listener is removed.
        ReactRootView view = rootView(activity);
        // While the view listens, back is consumed and the activity keeps running.
        pressBack(activity);
        assertFalse(activity.isFinishing());

        ComplianceService.getInstance().mMainView.removeListener();
        // After removeListener the view no longer consumes back, so a second press finishes the
        // activity.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        pressBack(activity);
        assertTrue(activity.isFinishing());

        module().tryCloseView();
        TestSupport.waitUntil(() -> rootView(activity) == null);
    }

    // CoreWrapper: false starts nothing, true starts the rest once per activity; lifecycle reaches only what started.
    @Test
    public void prelaunchAndLifecycleRules() {
        TestSupport.startApp();
        // SPM and channel come from the app config read at start.
        assertEquals("kms.backend.main", CoreWrapper.getSPM());
        assertEquals("release", CoreWrapper.getChannel());
        ComponentService component = ComponentService.getInstance();
        // false keeps the component unstarted, so the onResume below leaves the anti-addiction
        // flag set.
        new CoreWrapper().prelaunchFinish(false);
        assertNull(component.getActivity());
        component.setNeedAntiAddiction(true);
        CoreWrapper.onResume();
        assertTrue(component.isNeedAntiAddiction());

        new CoreWrapper().prelaunchFinish(true);
        ReactContext context = component.getCurrentReactContext();
        assertNotNull(context);
        // A second true on the same activity keeps the existing context instead of starting again.
        new CoreWrapper().prelaunchFinish(true);
        assertSame(context, component.getCurrentReactContext());
        CoreWrapper.onResume();
        // onResume after the start clears the flag.
        assertFalse(component.isNeedAntiAddiction());
    }

    // Queued events wait for initSuccessed(true); the JS side's log reaches Logdog as a Compliance record.
    @Test
    public void queuedEventsWaitAndLogReachesLogdog() {
        TestSupport.startApp();
        ComplianceService.getInstance().setEvent("QUEUED", Arguments.createMap());
        // false keeps the queue, so the queued event is not sent.
        module().initSuccessed(false);
        assertNull(TestSupport.lastEvent("QUEUED"));

        WritableMap info = Arguments.createMap();
        info.putString("step", "shown");
        WritableMap log = Arguments.createMap();
        log.putString("level", "WARN");
        log.putString("operation", "jsShown");
        log.putMap("info", info);
        // Written to Logdog as indented JSON with the module set to Compliance; the checks match
        // its key, colon, space form.
        module().log(log);
        String logged = LogdogService.getInstance().getCrashLogInfo();
        assertTrue(logged.contains("\"operation\": \"jsShown\""));
        assertTrue(logged.contains("\"step\": \"shown\""));
        assertTrue(logged.contains("\"module\": \"Compliance\""));
    }

    /**
     * Valid only once the consent service has a React context, which every start here gives it.
     */
    private static ComplianceReactModule module() {
        return ComplianceService.getInstance().getCurrentReactContext().getNativeModule(ComplianceReactModule.class);
    }

    /** Wraps the activity's compliance callback so the codes it is handed are kept. */
    private static List<Integer> recordCodes() {
        ComplianceService service = ComplianceService.getInstance();
        // Reads the private callback the activity installed, so the wrapper can pass codes on to
        // it.
        ComplianceActionCallback game = (ComplianceActionCallback) field(service, ComplianceService.class, "mCallback");
        List<Integer> codes = new ArrayList<>();
        service.setCallback((code, msg) -> {
            // Records each code before forwarding it, so the game still reacts as it would without
            // the wrapper.
            codes.add(code);
            game.onComplianceResult(code, msg);
        });
        return codes;
    }

    private static Map<?, ?> plugins() {
        // Null until consent builds the plug-ins.
        return (Map<?, ?>) field(PluginManager.getInstance(), PluginManager.class, "mPlugins");
    }

    private static Map<?, ?> moduleParams() {
        // A static field, hence the null owner.
        return (Map<?, ?>) field(null, CoreWrapper.class, "sModuleParams");
    }

    /**
     * Turns reflection failures into test failures rather than checked exceptions.
     */
    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The stored consent answer, which reads as false when it was never saved.
     */
    private static boolean agreed(Activity activity) {
        return activity.getSharedPreferences("KMS_SHARED_PROPERTIES", Context.MODE_PRIVATE)
                .getBoolean("ComplianceSuccessed", false);
    }

    /**
     * Returns the first React root in the content view, or null when none is attached.
     */
    private static ReactRootView rootView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ReactRootView) {
                return (ReactRootView) content.getChildAt(i);
            }
        }
        return null;
    }

    private static String buttonTitle(String event) {
        return ((ReadableMap) TestSupport.lastEvent(event)).getMap("Buttons").getMap("agree").getString("title");
    }

    private static void pressBack(Activity activity) {
        // Sends both down and up, as a real press does, then runs the posted work.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
