/*
 * Drives ComponentReactModule under Robolectric with the arguments the component screens' script
 * side sends. It then checks what reaches the plug-ins held by AgentManager, the events read back
 * through event(), the messages sent to the game and the views under the activity's content frame.
 * Each test calls TestSupport.startAndAgree before js(), because js() looks the module up in
 * ComponentService's current React context. The recording analytics plug-in from recAnalytics sees
 * only calls made after it is installed, so it goes in before the calls whose analytics are
 * checked. The static helpers here are imported by ComponentServicesTest.
 */
package com.rentatro.kms.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.ixmefen.lsmj.TestSupport;
import com.rentatro.kms.bridge.PluginManager;
import com.rentatro.kms.component.module.ComponentReactModule;
import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.compliance.module.ComplianceReactModule;
import com.rentatro.kms.logdog.LogdogService;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.AnalyticsEventId;
import com.rentatro.xsdk.InterfaceAnalytics;
import com.rentatro.xsdk.standin.AdsStandIn;
import com.rentatro.xsdk.standin.IAPStandIn;
import com.rentatro.xsdk.standin.ServiceStandIn;
import com.unity3d.player.UnityMainPlayerActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * ComponentReactModule called as the component screens' JS calls it (jobs 1-5); the test-only
 * analytics plug-in and helpers are shared with ComponentServicesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentModuleTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    // Job 1: the info getters answer from the config, the manifest, the plug-ins and the device;
    // the personal-ads setting reaches the ads plug-in.
    @Test
    public void infoGetters() {
        UnityMainPlayerActivity activity = TestSupport.startAndAgree();
        // commit writes synchronously, so the value is stored before the module is asked, and
        // getOAID is expected to return exactly this text.
        activity.getSharedPreferences("oaid", 0).edit().putString("OAID", "oaid-1").commit();
        ComponentReactModule js = js();
        // One assertion covers all three ids: the || chain fails it as soon as any of them is
        // empty.
        assertFalse(js.getDeviceIDv3().isEmpty() || js.getDeviceIDv2().isEmpty() || js.getOriginalDeviceID().isEmpty());
        assertEquals("35", js.getDeviceInfo().getString("os_api"));
        // Ten getters are compared in one list, paired position by position with the expected
        // values: the second entry is the notice module's url and the third the AppId from
        // getKmsConfig.
        assertEquals(Arrays.asList("kms.backend.main", "https://notice.example/version_manifest.json", "10001", "release",
                "standin_user", "1.0.0", "standin", "", "oaid-1", "1"), Arrays.asList(js.getSpm(),
                js.getModuleParams("notice").getString("url"), js.getKmsConfig().getString("AppId"), js.getChannelPlatform(),
                js.getPluginName(), js.getAppVersion(), js.getPlatformType(), js.getStorageDirectoryPath(), js.getOAID(),
                js.getPersonalRecommendationType()));
        // The setter must pass straight through to the ads plug-in, so the AdsStandIn's ad config
        // holds "0" under personal_ads_type right after the call, with no looper idle in between.
        js.setPersonalRecommendationType("0");
        assertEquals("0", ((AdsStandIn) AgentManager.getInstance().getAdsPlugin()).getAdConfig().get("personal_ads_type"));
        assertFalse(js.isChannelPlatform());
        // Both plug-in lists come back as arrays of one name each, and toArrayList turns them into
        // lists for comparison.
        assertEquals(Arrays.asList("standin_user"), js.getUserPlugins().toArrayList());
        assertEquals(Arrays.asList("standin_iap"), js.getPaymentInfo().toArrayList());
        // Orientation 1 goes with a screen taller than wide, which the next line checks on the
        // reported sizes.
        assertEquals(1, js.getOrientation());
        assertTrue(js.getScreenWidth() > 0 && js.getScreenHeight() > js.getScreenWidth());
        // Only the presence of the statusBarHeight key in the JSON text is checked, not its value.
        assertTrue(js.getAdapterInfo().contains("\"statusBarHeight\""));
        assertFalse(js.getDistinctId().isEmpty());
        // Two reads must agree, so an id made afresh on each call would fail here.
        assertEquals(js.getDistinctId(), js.getDistinctId());
    }

    // Job 2: log reaches Logdog at its level; every analytics call reaches the plug-in.
    @Test
    public void logAndAnalytics() {
        // A debuggable build: Logdog also writes to logcat, at the record's level.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        TestSupport.startAndAgree();
        // Installed after startup and before any call under test, so analytics sent during startup
        // do not land in rec.calls.
        RecAnalytics rec = recAnalytics();
        ComponentReactModule js = js();
        // Clears the captured logcat lines so the WARN check below can only match the line written
        // by this log call.
        ShadowLog.clear();
        // The level is given in upper case, whereas serviceRules shows that "warn" in lower case
        // is logged at INFO. The info entry is a nested map and must come out as JSON inside the
        // crash log text.
        js.log(map("level", "WARN", "operation", "jsOp", "submodule", "auth", "info", map("step", "s1")));
        String logged = LogdogService.getInstance().getCrashLogInfo();
        assertTrue(logged, logged.contains("\"jsOp\"") && logged.contains("\"auth\"") && logged.contains("\"s1\""));
        assertTrue(ShadowLog.getLogsForTag("Rentatro_LOG").stream()
                .anyMatch(l -> l.type == Log.WARN && l.msg.contains("jsOp")));

        // Eight calls go out, but the expected rec.calls has six entries because the register and
        // purchase events go to adjustEvents instead of this plug-in.
        js.analyticsLogEvent("e1");
        js.analyticsLogEventWithJson("e2", "{\"a\":1}");
        js.analyticsWithJson("KMS", "e3", "{\"b\":2}");
        js.analyticsWithRegisterLogEvent(map("method", "phone"));
        // Numbers arrive as doubles, as map() builds them; the expected "amount=6, count=2" shows
        // that 6.99 and 2.0 are cut to whole numbers, not rounded.
        js.analyticsWithPurchaseLogEvent(map("count", 2.0, "amount", 6.99, "product", "gem"));
        js.setAnalyticsDefaultProperties(map("d", "1"));
        // The null value is dropped, so the recorded super properties hold only s=2.
        js.setAnalyticsSuperProperties(map("s", "2", "unset", null));
        // The JSON text of the user properties reaches the plug-in as a map, recorded as {u=4}.
        js.setUserProperties("user_set", "{\"u\":\"4\"}");
        // Compared as an exact list, so order matters and each call must reach the plug-in exactly
        // once.
        assertEquals(Arrays.asList("logEvent e1", "e2 {\"a\":1}", "KMS/e3 {\"b\":2}", "default {d=1}",
                "super {s=2}", "user user_set {u=4}"), rec.calls);
        // containsAll is used, so other events recorded through adjustEvents do not fail the
        // check.
        assertTrue(TestSupport.adjustEvents().containsAll(Arrays.asList("registerLogEvent {method=phone}",
                "purchaseLogEvent {amount=6, count=2, product=gem}")));
    }

    // Job 3: channel login, one-tap verification and the risk control answer reach JS.
    @Test
    public void loginVerifyRisk() {
        Locale.setDefault(Locale.GERMANY); // a decimal comma must not lose the login result
        TestSupport.startAndAgree();
        RecAnalytics rec = recAnalytics();
        ComponentReactModule js = js();
        js.doThirdplatformLogin();
        // event returns the latest emitted event of that name, so this reads the callback of the
        // login just made.
        ReadableMap user = event("XSDK_HANDLE_USER_CALLBACK");
        assertEquals(2, user.getInt("Ret"));
        // The UserId sent to JS must be the one the user plug-in now holds.
        assertEquals(AgentManager.getInstance().getUserPlugin().getUserId(), user.getString("UserId"));
        assertFalse(user.getString("UserId").isEmpty() || user.getString("AccessToken").isEmpty());
        assertTrue(rec.has("xsdk_start_login {\"xsdk_name\":\"standin_user\"}"));
        // has() searches every record, so these two checks can match different records. The pair
        // only shows that a completed-login record and a success flag were both logged.
        assertTrue(rec.has("xsdk_complete_login") && rec.has("\"xsdk_is_success\":true"));
        // Kept to prove that a second login by name issues a new access token rather than
        // resending this one.
        String firstToken = user.getString("AccessToken");
        js.doThirdplatformLoginWithName("standin_user");
        assertNotEquals(firstToken, event("XSDK_HANDLE_USER_CALLBACK").getString("AccessToken"));

        assertTrue(js.isSupportVerify());
        js.verify();
        ReadableMap verification = event("XSDK_HANDLE_VERIFICATION_CALLBACK");
        assertEquals(2, verification.getInt("Ret"));
        assertFalse(js.getVerificationToken().isEmpty());
        // The getter and the callback event must carry the same verification token.
        assertEquals(js.getVerificationToken(), verification.getString("Token"));
        // Only the presence of the riskLevel key in the result text is checked.
        assertTrue(js.getRiskControlResult().contains("\"riskLevel\""));
    }

    // Job 4: payInSDK through the billing stand-in, cash coin, an unknown plug-in and order status.
    @Test
    public void payInSdk() {
        TestSupport.startAndAgree();
        RecAnalytics rec = recAnalytics();
        ComponentReactModule js = js();
        // recharge_id goes in as the text "7" but must show in the analytics record as the number
        // 7. The paid flag of IAPStandIn is not set here, so the order stays unpaid.
        js.payInSDK("standin_iap", map("order_no", "o1", "product_id", "p1", "recharge_id", "7"));
        assertEquals(1, event("XSDK_HANDLE_IAP_CALLBACK").getInt("Ret"));
        assertEquals("unpaid", event("XSDK_HANDLE_IAP_CALLBACK").getString("Message"));
        assertTrue(rec.has("xsdk_start_recharge") && rec.has("\"recharge_id\":7"));
        assertTrue(rec.has("xsdk_complete_recharge") && rec.has("\"xsdk_is_success\":false"));
        // A known unpaid order reports "0", while payRules covers "-1" for an unknown order and
        // "1" for a paid one.
        assertEquals("0", js.getOrderstatus("o1"));

        // cash_coin answers at once with Ret 0 and needs no order fields.
        js.payInSDK("cash_coin", map());
        assertEquals(0, event("XSDK_HANDLE_IAP_CALLBACK").getInt("Ret"));
        // A pay request from the game side with isNeedPayView false is handed to JS as
        // IAP_NATIVE_PAY_IN_KMS, carrying the order_no.
        PluginManager.getInstance().doPay("{\"order_no\":\"o2\",\"amount\":\"6\",\"isNeedPayView\":false}");
        assertEquals("o2", event("IAP_NATIVE_PAY_IN_KMS").getString("order_no"));
        // An unknown plug-in name emits no JS event; the failure goes to the game as an
        // OnPayCallback message, checked for its success flag and error code.
        js.payInSDK("no_such_pay", map());
        String game = TestSupport.lastUnityMessage("OnPayCallback");
        assertTrue(game, game.contains("\"isSuccess\":false") && game.contains("10401001"));
    }

    // Job 4: replaceOrder from the user center answers success for a paid order, failure for an unpaid one.
    @Test
    public void replaceOrder() {
        TestSupport.startAndAgree();
        RecAnalytics rec = recAnalytics();
        // The paid flag is read at payment time: co1 is paid while the flag is on, and co2 stays
        // unpaid once it is off.
        IAPStandIn.setPaidForTest(true);
        js().payInSDK("standin_iap", map("order_no", "co1"));
        IAPStandIn.setPaidForTest(false);
        js().payInSDK("standin_iap", map("order_no", "co2"));
        // The user center is opened and its event awaited first, so replaceOrder runs with that
        // view open.
        PluginManager.getInstance().showUserCenter();
        TestSupport.waitUntil(() -> event("USER_NATIVE_OPEN_USER_CENTER_VIEW") != null);
        js().replaceOrder("co1", "p1", "6", "6");
        assertNotNull(event("USER_NATIVE_REPLACE_ORDER_SUCCESS"));
        assertNull(event("USER_NATIVE_REPLACE_ORDER_FAILED"));
        assertTrue(rec.has("xsdk_complete_replace_order") && rec.has("\"xsdk_is_success\":true"));
        js().replaceOrder("co2", "p1", "6", "6");
        assertNotNull(event("USER_NATIVE_REPLACE_ORDER_FAILED"));
        // rec still holds the success record from co1, so this check passes only on a new failure
        // record from co2.
        assertTrue(rec.has("\"xsdk_is_success\":false"));
    }

    // Job 5: the container view, web scene, customer service, dialog, real-name and logout calls.
    @Test
    public void viewsAndUserCalls() {
        UnityMainPlayerActivity activity = TestSupport.startAndAgree();
        ComponentReactModule js = js();
        // The activity's content frame, whose direct children rootView scans for the Component
        // root view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        PluginManager.getInstance().doLogin(false);
        // Showing the view is asynchronous and so is awaited. Closing has taken effect by the time
        // tryCloseView returns, since the next assertion reads it straight away.
        TestSupport.waitUntil(() -> rootView(content) != null);
        js.tryCloseView();
        assertNull(rootView(content));
        js.tryShowView();
        TestSupport.waitUntil(() -> rootView(content) != null);
        js.tryCloseView();
        assertNull(rootView(content));
        // The web scene event is posted to the main looper, so idle() runs it before the event is
        // read; the Component view stays up for the scene.
        js.openWebView(map("url", "https://web.example/a"));
        idle();
        assertEquals("https://web.example/a", event("AUTH_NATIVE_WEB_SCENE").getString("Url"));
        assertNotNull(rootView(content));
        js.tryOpenRealNameView();
        TestSupport.waitUntil(() -> event("AUTH_NATIVE_OPEN_REAL_NAME_VIEW") != null);
        // A successful real-name check closes the Component view and reports to the game with the
        // info map nested under info.
        js.onCheckRealNameSuccess(true, map("id_card_no", "110"));
        assertNull(rootView(content));
        assertEquals("{\"isSuccess\":true,\"info\":{\"id_card_no\":\"110\"}}", TestSupport.lastUnityMessage("OnRealNameCheckCallback"));
        assertTrue(js.hasService());
        js.openService(map("userId", "u1"));
        js.doOpenUserService();
        List<Hashtable<String, String>> openings = ((ServiceStandIn) AgentManager.getInstance().getServicePlugin()).getOpenings();
        // The first opening is the openService call with userId u1. TreeMap sorts the keys,
        // because a Hashtable's string form has no fixed order.
        assertEquals("{clickView=KMSUserView, userId=u1}", new TreeMap<>(openings.get(0)).toString());
        assertEquals(2, openings.size());
        List<Object> clicks = new ArrayList<>();
        // The JS callback must get "buttonClicked" and the button constant; the main looper is
        // drained after the click, before clicks is read.
        js.showAlertDialog(map("title", "T", "msg", "M", "buttonPositive", "OK"), args -> clicks.addAll(Arrays.asList(args)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("buttonClicked", DialogInterface.BUTTON_POSITIVE), clicks);
        PluginManager.getInstance().showUserCenter();
        TestSupport.waitUntil(() -> rootView(content) != null);
        // Logs in first so LogoutCallback has a logged-in user to log out.
        js.doThirdplatformLogin();
        js.LogoutCallback();
        assertFalse(AgentManager.getInstance().getUserPlugin().isLoggedIn());
        assertEquals("{\"isSuccess\":true}", TestSupport.lastUnityMessage("OnLogoutCallback"));
        // Closing the user view is awaited, unlike tryCloseView above.
        js.tryCloseUserView();
        TestSupport.waitUntil(() -> rootView(content) == null);
    }

    // ---- helpers ----

    static ComponentReactModule js() {
        // The module lives in the component React context, so callers first bring the app up and
        // pass consent before asking for it.
        return ComponentService.getInstance().getCurrentReactContext().getNativeModule(ComponentReactModule.class);
    }

    static void agree() {
        // Answers the consent screen with success as its JS side would, then drains the main
        // looper so work posted by that answer runs before the caller continues.
        ComplianceService.getInstance().getCurrentReactContext().getNativeModule(ComplianceReactModule.class).onSuccessed(true);
        idle();
    }

    static void idle() {
        // Runs the tasks queued on the main looper now, so work posted there by the calls under
        // test is done before the test reads its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A map as the JS side hands it over: numbers as doubles, objects as nested maps. */
    static WritableMap map(Object... keyValues) {
        WritableMap map = Arguments.createMap();
        // Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException when the
        // missing last value is read. Example: map("count", 2.0, "on", true) puts one double and
        // one boolean.
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof ReadableMap) {
                map.putMap(key, (ReadableMap) value);
            } else {
                // Any other type, such as an Integer, fails this String cast with
                // ClassCastException. null passes the cast, so map("unset", null) stores a null
                // string.
                map.putString(key, (String) value);
            }
        }
        return map;
    }

    static ReadableMap event(String name) {
        // Returns the latest event of that name from TestSupport, or null when none was emitted.
        return (ReadableMap) TestSupport.lastEvent(name);
    }

    static ReactRootView rootView(ViewGroup content) {
        // Only direct children are checked; the first ReactRootView running the "Component" module
        // is returned, or null when there is none.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ReactRootView && "Component".equals(((ReactRootView) child).getJSModuleName())) {
                return (ReactRootView) child;
            }
        }
        return null;
    }

    /** A game-side callback that records each call as "method arg arg". */
    static <T> T recorder(Class<T> type, List<String> calls) {
        // Any interface call is recorded as its method name followed by each argument's string
        // form, separated by spaces, e.g. "onDownloaderCallback 1 {progress=100}". args is null
        // for calls with no arguments, hence the empty array. The proxy returns null, so a method
        // with a primitive return type would fail on unboxing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(arg);
            }
            calls.add(call.toString());
            return null;
        }));
    }

    static RecAnalytics recAnalytics() {
        RecAnalytics rec = new RecAnalytics();
        // setPlugin puts rec in the analytics slot chosen by its plug-in name, so later analytics
        // calls land in rec.
        AgentManager.getInstance().setPlugin(rec);
        return rec;
    }

    /** Test-only analytics plug-in in the ThinkingData slot: records the calls that reach it. */
    public static class RecAnalytics implements InterfaceAnalytics {
        /**
         * A copy-on-write list, since calls can be added from other threads while a test reads or
         * waits on it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        boolean has(String text) {
            // Substring match over every record: true if any single record contains the text.
            return calls.stream().anyMatch(c -> c.contains(text));
        }

        public String getPluginName() { return "thinkingdata"; }
        public String getPluginVersion() { return "1.0.0"; }
        public boolean isSupportFunction(String name) {
            // Reflects over the methods declared in this class, so every method here counts as
            // supported, including the ones that do nothing and the helper has.
            return Arrays.stream(getClass().getDeclaredMethods()).anyMatch(m -> m.getName().equals(name));
        }
        public void logEvent(String name) { calls.add("logEvent " + name); }
        public void logEventWithJsonString(String name, String params) { calls.add(name + " " + params); }
        public void logEventWithJsonString(String sdk, String name, String params) { calls.add(sdk + "/" + name + " " + params); }
        public void setDefaultProperties(Hashtable<String, String> p) { calls.add("default " + p); }
        public void setSuperProperties(Hashtable<String, Object> p) { calls.add("super " + p); }
        public void setUserProperties(String command, Hashtable<String, Object> p) { calls.add("user " + command + " " + p); }
        // The rest do nothing.
        public void configDeveloperInfo(Hashtable<String, String> c) { }
        public void setDebugMode(boolean debug) { }
        public void purchaseLogEvent(String price, Hashtable<String, String> info) { }
        public void purchaseLogEvent(Hashtable<String, String> info) { }
        public void login(String accountId) { }
        public void logout() { }
        public void reportLogEvent(String name, Hashtable<String, Object> params) { }
        public void reportLogEvent(String name, Hashtable<String, Object> params, int type) { }
        public void reportPurchaseEvent(String name, Hashtable<String, Object> attr) { }
        public void reportPurchaseEvent(Hashtable<String, Object> attr) { }
        public AnalyticsEventId getEventIdList() { return null; }
        public void sendAdRevenue(Hashtable<String, Object> data) { }
        public void sendAdRevenue(String adName, Hashtable<String, Object> data) { }
        public void logEvent(String name, Hashtable<String, String> params) { }
        public void logEvent(String name, Hashtable<String, String> params, int type) { }
        public void setNewInstance(String name, String appId, String baseURL) { }
        public void logTimedEventBegin(String name) { }
        public void logTimedEventEnd(String name) { }
        public void setSharedPropertiesWithJsonString(String data) { }
        public void setSharedProperties(String distinctId, Hashtable<String, String> p) { }
        public void setDynamicSuperProperties(Hashtable<String, Object> p) { }
    }
}
