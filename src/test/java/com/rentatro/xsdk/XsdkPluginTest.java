/*
 * Checks the XSDK plug-in layer end to end. PluginWrapper reads the plug-in config.
 * TestSupport.startAndAgree gives consent, so ComponentService starts and AgentManager builds each
 * configured plug-in. XsdkActionCallback records every init result, and the last one triggers the
 * finish callback. The receiver's URL is written into the live thinkingdata and sentry config in
 * setUp before consent, because plug-ins read that config when they are built. The private helpers
 * read the recorded xsdk_detail array from ComponentService by reflection and parse receiver
 * bodies into the first record of their data array.
 */
package com.rentatro.xsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.ixmefen.lsmj.TestSupport;
import com.ixmefen.lsmj.TestSupport.Receiver;
import com.rentatro.kms.bridge.PluginManager;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.analytic.AnalyticsController;
import com.rentatro.kms.component.module.XsdkActionCallback;
import com.rentatro.xsdk.thinkingdata.AnalyticsAdapter;
import com.rentatro.xsdk.thinkingdata.DefaultProperties;

import io.sentry.Sentry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XsdkPluginTest {
    private Receiver receiver;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The ThinkingData stand-in keeps its instances in statics; a fresh process has none.
        Class<?> td = Class.forName("cn.thinkingdata.analytics.TDInstance");
        ((Map<?, ?>) field(td, null, "sInstances")).clear();
        // sDefault is nulled apart from the map so the next init makes a new default instance
        // bound to this test's receiver.
        Field def = td.getDeclaredField("sDefault");
        def.setAccessible(true);
        def.set(null, null);
        // Each test gets a fresh receiver with its own URL, which is why the config is rewritten
        // after initAllPlugins has loaded it.
        receiver = new Receiver();
        // Read the XSDK config as the app will, and keep every server on the receiver; tests change
        // the live config further before consent builds the plug-ins.
        PluginWrapper.initAllPlugins(RuntimeEnvironment.getApplication());
        config("thinkingdata").put("url", receiver.url());
        config("sentry").put("dsn", receiver.url().replace("http://", "http://key@") + "/1");
    }

    @After
    public void tearDown() {
        // Closing the global Sentry client lets the next test's init start from a new DSN.
        Sentry.close();
        receiver.close();
    }

    // Job 1: consent starts the component, which loads every configured plug-in; each init result
    // is recorded.
    @Test
    public void startLoadsEveryPlugin() throws Exception {
        TestSupport.startAndAgree();
        JSONArray detail = xsdkDetail();
        AgentManager agents = AgentManager.getInstance();
        // Ten plug-ins are configured and valid, and the detail array holds one entry per init
        // result, so the two counts agree.
        assertEquals(10, agents.checkValidPlugins());
        assertEquals(10, detail.length());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < detail.length(); i++) {
            assertTrue(detail.getJSONObject(i).getBoolean("xsdk_detail.xsdk_is_success"));
            // Each recorded name is the plug-in name and its type joined by a slash, e.g.
            // thinkingdata/Analytics.
            names.add(detail.getJSONObject(i).getString("xsdk_detail.xsdk_name"));
        }
        assertTrue(names.contains("thinkingdata/Analytics") && names.contains("sentry/Crash")
                && names.contains("standin_iap/IAP") && names.contains("standin_service/Custom"));
        // Getters that take a name serve kinds where several plug-ins can exist, such as the two
        // analytics plug-ins; the crash, verification and risk-control getters take none.
        Object[] loaded = {agents.getAnalyticsPlugin("thinkingdata"), agents.getCrashPlugin(),
                agents.getAdsPlugin("standin_ads"), agents.getUserPlugin("standin_user"),
                agents.getIAPPlugin("standin_iap"), agents.getVerificationPlugin(), agents.getRiskControlPlugin(),
                agents.getRemoteConfigPlugin("standin_remote_config"), agents.getServicePlugin("standin_service"),
                agents.getAnalyticsPlugin("adjust")};
        for (Object plugin : loaded) {
            assertNotNull(plugin);
        }
    }

    // Job 2: the ThinkingData adapter sends events, timings, logins, super/dynamic/user properties,
    // a named second instance, ad revenue and updatable events to the configured receiver.
    @Test
    public void thinkingDataReachesReceiver() throws Exception {
        // Configures a second named instance B with its own app id and the same receiver before
        // consent, so the adapter creates it at init.
        config("thinkingdata").putAll(Map.of("instanceName", "B", "idB", "kms-second-id", "urlB", receiver.url()));
        TestSupport.startAndAgree();
        AnalyticsAdapter td = (AnalyticsAdapter) AgentManager.getInstance().getAnalyticsPlugin("thinkingdata");
        // The start event is sent by init itself and carries default properties from the config,
        // such as kms_start_source.
        assertEquals("launcher", record("ta_app_start").getJSONObject("properties").get("kms_start_source"));

        PluginManager game = PluginManager.getInstance();
        AnalyticsController.instance().loginAnalytics("acc-7");
        td.setDynamicSuperProperties(new Hashtable<>(Map.of("vip", 2)));
        // Bridge calls take a JSON string whose eventParam is itself JSON text, hence the doubled
        // escaping; xsdkName selects the adapter.
        game.setSharedProperties("{\"xsdkName\":\"thinkingdata\",\"eventParam\":\"{\\\"guild\\\":\\\"red\\\"}\"}");
        game.logEvent("{\"xsdkName\":\"thinkingdata\",\"eventType\":\"level_start\",\"eventParam\":\"{\\\"level\\\":3}\"}");
        // This one event merges its own params, the dynamic super properties, the shared
        // properties and the config defaults, and carries the account id from the earlier login.
        JSONObject level = record("level_start");
        JSONObject props = level.getJSONObject("properties");
        assertEquals("acc-7", level.getString("#account_id"));
        assertEquals(3, props.getInt("level"));
        assertEquals(2, props.getInt("vip"));
        assertEquals("red", props.getString("guild"));
        assertEquals("xsdk", props.getString("kms_sdk"));
        assertEquals("kms.backend.main", props.getString("spm"));

        game.logTimedEventBegin("{\"xsdkName\":\"thinkingdata\",\"eventType\":\"stage_clear\"}");
        game.logTimedEventEnd("{\"xsdkName\":\"thinkingdata\",\"eventType\":\"stage_clear\"}");
        // A begin and end pair for the same event name makes the end record carry #duration.
        assertTrue(record("stage_clear").getJSONObject("properties").has("#duration"));

        game.setUserProperties("{\"xsdkName\":\"thinkingdata\",\"eventType\":\"user_set\",\"eventParam\":\"{\\\"nick\\\":\\\"neo\\\"}\"}");
        // The user-property record is found by a quoted value it contains, and #type shows which
        // operation was sent.
        assertEquals("user_set", record("\"neo\"").getString("#type"));
        td.setUserProperties("user_add", new Hashtable<>(Map.of("gold", 5)));
        assertEquals("user_add", record("\"gold\"").getString("#type"));
        td.setUserProperties("user_unset", new Hashtable<>(Map.of("old_title", 1)));
        assertEquals("user_unset", record("\"old_title\"").getString("#type"));

        td.logEvent("B", "second_evt");
        // The event sent to instance B carries B's app id and still carries the login's account
        // id, so the login applies to the named instance too.
        assertTrue(receiver.await("second_evt").contains("\"#app_id\":\"kms-second-id\""));
        assertEquals("acc-7", record("second_evt").getString("#account_id"));

        // A value of 1500000 arrives as kms_ad_value 1.5, which is the value divided by one
        // million.
        td.sendAdRevenue(new Hashtable<>(Map.of("channel", "admob", "value", 1500000L, "adType", "reward")));
        JSONObject ad = record("kms_get_ad_value").getJSONObject("properties");
        assertEquals(1.5, ad.getDouble("kms_ad_value"), 1e-9);
        assertEquals("reward", ad.getString("kms_ad_type"));

        // A track_update key turns the event into an updatable one: its value becomes #event_id
        // and the key is removed from the properties.
        td.logEventWithJsonString("quest_state", "{\"track_update\":\"q-1\",\"step\":4}");
        JSONObject upd = record("quest_state");
        assertEquals("track_update", upd.getString("#type"));
        assertEquals("q-1", upd.getString("#event_id"));
        assertFalse(upd.getJSONObject("properties").has("track_update"));

        td.logout();
        td.logEvent("after_logout");
        // After logout, events no longer carry an account id.
        assertFalse(record("after_logout").has("#account_id"));
    }

    // Job 3: with a DSN on the receiver, Sentry init reports 0 and exceptions, custom keys and the
    // user identifier arrive there.
    @Test
    public void sentryReachesReceiver() throws Exception {
        TestSupport.startAndAgree();
        assertTrue(detailEntry("sentry/Crash").getBoolean("xsdk_detail.xsdk_is_success"));
        InterfaceCrash crash = AgentManager.getInstance().getCrashPlugin();
        // The login comes before both reports, so the exception and the custom-key event each
        // carry player-42.
        AnalyticsController.instance().loginAnalytics("player-42");
        crash.reportException(new IllegalStateException("boom-xsdk-3"));
        crash.setCustomKey(new Hashtable<>(Map.of("note", "custom-note-3")));
        // Each payload is matched by its own unique text, so the two sends may reach the receiver
        // in either order.
        assertTrue(receiver.await("boom-xsdk-3").contains("player-42"));
        assertTrue(receiver.await("custom-note-3").contains("player-42"));
    }

    // Job 4: a successful analytics init makes XsdkActionCallback set the KMS super properties.
    @Test
    public void analyticsInitSetsKmsSuperProperties() throws Exception {
        // SUPPORTED_ABIS is swapped only around the start, because the super properties are
        // computed during analytics init; finally puts the real array back for other tests.
        String[] abis = Build.SUPPORTED_ABIS;
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"x86_64", "arm64-v8a"});
        try {
            TestSupport.startAndAgree();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
        // Even with an empty xsdkName the event produces a record, which is where the super
        // properties set at init can be read.
        PluginManager.getInstance().logEvent("{\"xsdkName\":\"\",\"eventType\":\"kms_probe\",\"eventParam\":\"{}\"}");
        JSONObject props = record("kms_probe").getJSONObject("properties");
        assertEquals("10001", props.getString("app_id"));
        assertEquals("dev", props.getString("app_environment"));
        assertEquals("kms.backend.main", props.getString("spm"));
        assertEquals("release", props.getString("channel_name"));
        // A 64-bit ABI in the list gives system_digits 64, and abi is the list joined with commas
        // in its original order.
        assertEquals("64", props.getString("system_digits"));
        assertEquals("x86_64,arm64-v8a", props.getString("abi"));
    }

    // Init failures: no ThinkingData url and an empty Sentry DSN each record code 1 with a reason,
    // and still count towards the plug-ins that reported.
    @Test
    public void failedInitsAreRecorded() throws Exception {
        // An empty DSN and a missing url each make init fail, yet both plug-ins still report, so
        // the detail array keeps all 10 entries.
        config("sentry").put("dsn", "");
        config("thinkingdata").remove("url");
        TestSupport.startAndAgree();
        assertEquals(10, xsdkDetail().length());
        JSONObject td = detailEntry("thinkingdata/Analytics");
        assertFalse(td.getBoolean("xsdk_detail.xsdk_is_success"));
        // The reason is the exact text the adapter passes with its failure code.
        assertEquals("thinkingData id or url is empty", td.getString("xsdk_detail.xsdk_error_reason"));
        JSONObject sentry = detailEntry("sentry/Crash");
        assertFalse(sentry.getBoolean("xsdk_detail.xsdk_is_success"));
        assertEquals("Sentry dsn is empty", sentry.getString("xsdk_detail.xsdk_error_reason"));
    }

    // Loading rules: a configured class that does not exist is not valid and is skipped, a class
    // without a (Context) constructor or failing in it is not registered, and every valid one is counted.
    @Test
    public void badPluginsAreSkipped() throws Exception {
        // A class name that does not exist is added to the support list; the count below stays 10,
        // so it was skipped.
        PluginWrapper.getSupportPlugins().add("nowhere/MissingAdapter");
        // Neither direct initPlugin call may leave an analytics plug-in registered, as the null
        // check right after shows.
        PluginWrapper.initPlugin("com/rentatro/xsdk/AgentManager");
        PluginWrapper.initPlugin("com/rentatro/xsdk/thinkingdata/AnalyticsAdapter");
        assertNull(AgentManager.getInstance().getAnalyticsPlugin());
        TestSupport.startAndAgree();
        AgentManager agents = AgentManager.getInstance();
        assertEquals(10, agents.checkValidPlugins());
        assertEquals(10, xsdkDetail().length());
        // No custom plug-in is configured, so its getter stays null after start.
        assertNull(agents.getCustomPlugin());
    }

    // Counting rule: initXSDKFinish comes only with the last valid plug-in's init result, and once.
    @Test
    public void finishWaitsForEveryPlugin() throws Exception {
        TestSupport.startAndAgree();
        AgentManager agents = AgentManager.getInstance();
        Object[] plugins = {agents.getAnalyticsPlugin("thinkingdata"), agents.getAnalyticsPlugin("adjust"), agents.getCrashPlugin(), agents.getAdsPlugin(),
                agents.getUserPlugin(), agents.getIAPPlugin(), agents.getVerificationPlugin(),
                agents.getRiskControlPlugin(), agents.getRemoteConfigPlugin(), agents.getServicePlugin()};
        // A new callback starts counting from zero, so feeding it results by hand shows exactly
        // when finish fires.
        XsdkActionCallback fresh = new XsdkActionCallback();
        int[] finished = {0};
        // Replaces the finish hook; the count lives in an array so the lambda can change it.
        PluginWrapper.setInitCallback(() -> finished[0]++);
        for (Object plugin : plugins) {
            assertEquals(0, finished[0]);
            // The IAP plug-in reports with a different code, yet its result still counts towards
            // the ten.
            fresh.onActionResult(plugin, plugin instanceof InterfaceIAP ? 5 : 0, "init");
        }
        // An eleventh result after finish, here a later login, neither fires finish again nor adds
        // a detail entry.
        fresh.onActionResult(agents.getUserPlugin(), 2, "a later login");
        assertEquals(1, finished[0]);
        assertEquals(10, fresh.getXSDKInfos().getJSONArray("xsdk_detail").length());
    }

    // DefaultProperties: nested values come back as JSON text; malformed or missing keys give an
    // empty table, and the adapter still initialises.
    @Test
    public void defaultPropertiesFromConfig() throws Exception {
        // Read straight from the live config, so no start is needed; the nested app_install value
        // comes back as JSON text that parses.
        assertEquals("xsdk", DefaultProperties.getDefaultProperties().get("kms_sdk"));
        assertEquals("store", new JSONObject(DefaultProperties.getDefaultEvents().get("app_install"))
                .getString("kms_install_source"));
        // Malformed JSON and a missing key each give an empty table instead of an exception.
        config("thinkingdata").put("defaultProperties", "{not json");
        config("thinkingdata").remove("defaultEvents");
        assertTrue(DefaultProperties.getDefaultProperties().isEmpty());
        assertTrue(DefaultProperties.getDefaultEvents().isEmpty());
        TestSupport.startAndAgree();
        assertTrue(detailEntry("thinkingdata/Analytics").getBoolean("xsdk_detail.xsdk_is_success"));
        // With no default properties, the start event carries an empty properties object.
        assertEquals(0, record("ta_app_start").getJSONObject("properties").length());
    }

    // Named-instance paths drop unknown, empty and null names; ad revenue only goes for AdMob with
    // a whole-number value.
    @Test
    public void adapterDropsWhatItMustNot() throws Exception {
        TestSupport.startAndAgree();
        AnalyticsAdapter td = (AnalyticsAdapter) AgentManager.getInstance().getAnalyticsPlugin("thinkingdata");
        // Instance C is created after start, so the final unset call has a valid named target
        // among the dropped ones.
        td.setNewInstance("C", "kms-third-id", receiver.url());
        td.logEvent("nobody", "dropped_1");
        td.logEvent("", "dropped_2", new Hashtable<>());
        td.logEventWithJsonString(null, "dropped_3", "{}");
        td.logTimedEventEnd("nobody", "dropped_4");
        td.setUserProperties("nobody", "user_set", new Hashtable<>(Map.of("dropped_5", 1)));
        // Both ad calls differ from the one accepted earlier, by channel spelling and by value
        // type, and neither may reach the receiver.
        td.sendAdRevenue(new Hashtable<>(Map.of("channel", "AdMob", "value", 1, "adId", "dropped_6")));
        td.sendAdRevenue(new Hashtable<>(Map.of("channel", "admob", "value", "1.5", "adId", "dropped_7")));
        td.setUserProperties("C", "user_unset", new Hashtable<>(Map.of("rank", 1)));
        // Waiting for the last valid send gives the earlier calls time to reach the receiver
        // before the scan below, where any body containing dropped_ fails and is named in the
        // message.
        JSONObject unset = new JSONObject(receiver.await("\"rank\""));
        assertEquals("kms-third-id", unset.getString("#app_id"));
        assertEquals("user_unset", unset.getJSONArray("data").getJSONObject(0).getString("#type"));
        // The scan holds the bodies lock, so the list cannot change while it is iterated.
        synchronized (receiver.bodies) {
            for (String body : receiver.bodies) {
                assertFalse(body, body.contains("dropped_"));
            }
        }
    }

    /**
     * Returns the live config table, so changes made through it are seen by plug-ins built
     * afterwards.
     */
    private static Hashtable<String, String> config(String plugin) {
        return PluginWrapper.getPluginConfig(plugin);
    }

    private JSONObject record(String text) throws Exception {
        // Waits for the first body containing the text and returns the first element of its data
        // array, which is the record the assertions inspect.
        return new JSONObject(receiver.await(text)).getJSONArray("data").getJSONObject(0);
    }

    private static JSONArray xsdkDetail() throws Exception {
        // mCallback is private in ComponentService, so the XsdkActionCallback that collected the
        // init results is read by reflection.
        XsdkActionCallback xsdk = (XsdkActionCallback) field(ComponentService.class, ComponentService.getInstance(), "mCallback");
        return xsdk.getXSDKInfos().getJSONArray("xsdk_detail");
    }

    private static JSONObject detailEntry(String name) throws Exception {
        JSONArray detail = xsdkDetail();
        for (int i = 0; i < detail.length(); i++) {
            if (name.equals(detail.getJSONObject(i).getString("xsdk_detail.xsdk_name"))) {
                return detail.getJSONObject(i);
            }
        }
        // The message includes the whole array, so a missing name can be compared with the names
        // that were recorded.
        throw new AssertionError("no entry " + name + " in " + detail);
    }

    /**
     * Passing null as target reads a static field, as setUp does for sInstances.
     */
    private static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
