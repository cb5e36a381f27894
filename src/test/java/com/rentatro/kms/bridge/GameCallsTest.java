/*
 * Runs the game's native entry points end to end under Robolectric and checks what comes out:
 * Unity messages, events emitted to the JS side, analytics records, intents, toasts and system
 * services. Each test starts from TestSupport.reset and a fresh GameCalls, whose receiver is
 * closed afterwards. A test starts the app with or without the receiver, then calls PluginManager
 * or a bridge helper as the game would. When the flow needs the JS side, it answers through the
 * React module. It waits for each result before asserting, because results arrive asynchronously.
 */
package com.rentatro.kms.bridge;

import static com.rentatro.kms.bridge.GameCalls.AD_ID;
import static com.rentatro.kms.bridge.GameCalls.ad;
import static com.rentatro.kms.bridge.GameCalls.adCodes;
import static com.rentatro.kms.bridge.GameCalls.data;
import static com.rentatro.kms.bridge.GameCalls.event;
import static com.rentatro.kms.bridge.GameCalls.map;
import static com.rentatro.kms.bridge.GameCalls.req;
import static com.rentatro.kms.bridge.GameCalls.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import com.facebook.react.bridge.ReadableMap;
import com.ixmefen.lsmj.TestSupport;
import com.rentatro.kms.bridge.helpers.AppManagerBridgeHelper;
import com.rentatro.kms.bridge.helpers.RemoteBridgeHelper;
import com.rentatro.kms.bridge.helpers.SDKWrapper;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.PluginWrapper;
import com.rentatro.xsdk.standin.ServiceStandIn;
import com.rentatro.xsdk.standin.UserStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The game's calls through PluginManager and the bridge helpers, made as its C# makes them, with
 * the JS side's answers through ComponentReactModule; asserted on what reaches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    /**
     * Rebuilt before every test, so no receiver or activity carries over.
     */
    private GameCalls app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = new GameCalls();
    }

    @After
    public void tearDown() {
        // Runs even when the test failed, so the receiver's server is always released.
        app.receiver.close();
    }

    @Test // job 1: ads of every type report each result to KMSManager and log the kms_ ad events
    public void showAd() throws Exception {
        // The receiver is needed because the kms_ ad events are read from the analytics records.
        app.startWithReceiver();
        // Extra 0 and then extra 1 on the same instance id; all four codes awaited below belong to
        // r1.
        ad("rewardVideo", "0", "r1");
        ad("rewardVideo", "1", "r1");
        // Waits for the count first and then compares the full order, so a late result shows up as
        // a wrong list and not as a timeout on the comparison.
        TestSupport.waitUntil(() -> adCodes("r1").size() == 4);
        assertEquals(Arrays.asList(36, 30, 35, 32), adCodes("r1"));
        // unity returns the newest OnShowAdsCallback, which is still r1's last result because no
        // other ad has been requested yet.
        assertEquals("rewardVideo", unity("KMSManager", "OnShowAdsCallback").getJSONObject("data").getString("adType"));
        ad("interstitial", "0", "i1");
        ad("interstitial", "1", "i1");
        ad("banner", "1", "b1");
        ad("banner", "2", "b1");
        ad("splash", "", "s1");
        // Only s1's count is awaited; the checks on i1 and b1 rely on their requests having been
        // sent earlier.
        TestSupport.waitUntil(() -> adCodes("s1").size() == 2);
        assertEquals(Arrays.asList(25, 20, 23), adCodes("i1"));
        assertEquals(Arrays.asList(10, 14), adCodes("b1"));
        assertEquals(Arrays.asList(50, 56), adCodes("s1"));
        // record matches on both the event name and the ad type, so each type's log is found on
        // its own in the shared record list.
        JSONObject shown = app.record("#event_name", "kms_show_ad", "kms_ad_type", "rewardVideo");
        assertEquals(AD_ID, shown.getString("kms_ad_id"));
        assertTrue(shown.getBoolean("kms_is_success"));
        JSONObject closed = app.record("#event_name", "kms_close_ad", "kms_ad_type", "rewardVideo");
        assertTrue(closed.getBoolean("kms_is_fully_display"));
        assertNotNull(app.record("#event_name", "kms_preload_ad", "kms_ad_type", "interstitial"));
        // For the other three types, one successful show record each is enough.
        for (String type : new String[] {"banner", "interstitial", "splash"}) {
            assertTrue(app.record("#event_name", "kms_show_ad", "kms_ad_type", type).getBoolean("kms_is_success"));
        }
    }

    @Test // job 2: login opens the view, its results and the real-name check reach the game
    public void doLogin() throws Exception {
        PluginManager game = app.start();
        // The false flag reaches the JS side as AutoLogin, which is checked below.
        game.doLogin(false);
        TestSupport.waitUntil(app::componentShown);
        assertFalse(event("AUTH_NATIVE_AUTO_LOGIN").getBoolean("AutoLogin"));
        // is_register is passed as the text "true", and the logged line further down shows it
        // exactly as given.
        app.js().onLoginSuccess(map("user_id", "u1", "is_register", "true"));
        JSONObject login = unity("GameManager", "OnLoginCallback");
        assertTrue(login.getBoolean("isSuccess"));
        assertEquals(2, login.getInt("code"));
        assertEquals("u1", login.getJSONObject("info").getString("user_id"));
        // The whole logged line is compared, so the key order and formatting of the map text
        // matter.
        assertTrue(TestSupport.adjustEvents().contains("logEvent reg001 {is_register=true, user_id=u1}"));
        assertNotNull(TestSupport.lastEvent("AUTH_NATIVE_SAFETY_CHECK_REAL_NAME"));
        app.js().onCheckRealNameSuccess(true, map("id_card_no", "110101"));
        JSONObject realName = unity("GameManager", "OnRealNameCheckCallback");
        assertTrue(realName.getBoolean("isSuccess"));
        assertEquals("110101", realName.getJSONObject("info").getString("id_card_no"));
        // A failure after a success: unity reads the newest OnLoginCallback, so this sees the
        // failure payload.
        app.js().onLoginFailed(1001, "bad password");
        JSONObject failed = unity("GameManager", "OnLoginCallback");
        assertFalse(failed.getBoolean("isSuccess"));
        assertEquals(1001, failed.getInt("code"));
        assertEquals("bad password", failed.getString("msg"));
    }

    @Test // job 3: a token refresh asks the JS side and its answer comes back as 26 or 27
    public void refreshOAuthToken() throws Exception {
        PluginManager game = app.start();
        // A login with auto login on comes before the token refresh.
        game.doLogin(true);
        game.refreshOAuthToken("refresh-1");
        TestSupport.waitUntil(() -> TestSupport.lastEvent("AUTH_NATIVE_REFRESH_TOKEN") != null);
        // The refreshOAuthToken argument arrives in the event under UserId.
        assertEquals("refresh-1", event("AUTH_NATIVE_REFRESH_TOKEN").getString("UserId"));
        app.js().onRefreshTokenSuccess(map("access_token", "a2"));
        JSONObject ok = unity("GameManager", "OnRefreshTokenCallback");
        assertEquals(26, ok.getInt("code"));
        assertEquals("a2", ok.getJSONObject("info").getString("access_token"));
        app.js().onRefreshTokenFailed(401, "expired");
        JSONObject failed = unity("GameManager", "OnRefreshTokenCallback");
        // The failure keeps the JS side's message but not its 401, since the game receives 27.
        assertEquals(27, failed.getInt("code"));
        assertEquals("expired", failed.getString("msg"));
    }

    @Test // job 4: an order goes to the pay view with voucherAmount; pay success and failure reach the game
    public void doPay() throws Exception {
        PluginManager game = app.start();
        game.doPay("{\"order_no\":\"o1\",\"product_id\":\"p1\",\"amount\":\"6.99\"}");
        TestSupport.waitUntil(() -> TestSupport.lastEvent("IAP_NATIVE_PAY_IN_KMS") != null && app.componentShown());
        ReadableMap order = event("IAP_NATIVE_PAY_IN_KMS");
        assertEquals("o1", order.getString("order_no"));
        // The amount string "6.99" arrives as the integer 699, which is hundredths.
        assertEquals(699, order.getInt("voucherAmount"));
        app.js().onKMSPaySuccess();
        assertTrue(unity("GameManager", "OnPayCallback").getBoolean("isSuccess"));
        // Ret is an Integer and so goes in with putInt, while Message goes in as text; they reach
        // the game as code and msg.
        app.js().onKMSPayFailed(map("Ret", 10401002, "Message", "cancelled"));
        JSONObject failed = unity("GameManager", "OnPayCallback");
        assertFalse(failed.getBoolean("isSuccess"));
        assertEquals(10401002, failed.getInt("code"));
        assertEquals("cancelled", failed.getString("msg"));
    }

    @Test // job 5: events, timed events, user and shared properties reach the analytics server
    public void analytics() throws Exception {
        PluginManager game = app.startWithReceiver();
        // An empty xsdkName still logs the event, unlike the unknown name in analyticsRouting.
        game.logEvent(req("", "level_start", "{\"level\":1}"));
        // Shared properties set here are expected on later events, so level_end below carries
        // server s1.
        game.setSharedProperties(req("thinkingdata", null, "{\"server\":\"s1\"}"));
        game.logTimedEventBegin(req("thinkingdata", "stage", null));
        game.logTimedEventEnd(req("thinkingdata", "stage", null));
        game.setUserProperties(req("thinkingdata", "user_set", "{\"vip\":\"3\"}"));
        // The JS side adds its own shared property, and level_end is logged after it so that
        // record carries both.
        app.js().setAnalyticsSharedProperties(map("weather", "storm"));
        game.logEvent(req("", "level_end", "{}"));
        // Each lookup picks a record by name and one property, so the order of arrival does not
        // matter.
        assertEquals(1, app.record("#event_name", "level_start", "level", 1).getInt("level"));
        assertEquals("s1", app.record("#event_name", "level_end", "weather", "storm").getString("server"));
        // The timed event is recorded under its own name with a #duration property and the shared
        // server value.
        assertTrue(app.record("#event_name", "stage", "server", "s1").has("#duration"));
        // User properties are found by #type rather than #event_name.
        assertEquals("3", app.record("#type", "user_set", "vip", "3").getString("vip"));
    }

    @Test // job 6: version, channel, device name and the channel's exit
    public void appInfo() {
        PluginManager game = app.start();
        assertEquals("1.0.0(1)", game.getAppVersion());
        assertEquals("release", game.getChannelName());
        assertEquals(Build.MODEL, game.getDeviceName());
        game.setActivity(app.activity); // again, as a recreated activity does: the plug-ins stay
        game.doExitChannel();
        // The exit is checked on the user plug-in that AgentManager holds, cast to its test type.
        assertTrue(((UserStandIn) AgentManager.getInstance().getUserPlugin()).isExited());
    }

    @Test // job 6: the game's vibrate calls reach the system vibrator; review opens the channel's store page
    public void vibrateAndReview() {
        app.start();
        // A single 300 ms vibration, read back from the Robolectric vibrator shadow.
        AppManagerBridgeHelper.vibrator(300);
        ShadowVibrator vibrator = shadowOf(app.activity.getSystemService(Vibrator.class));
        assertEquals(300, vibrator.getMilliseconds());
        // A pattern with repeat index 1; both the array and the index must pass through unchanged.
        AppManagerBridgeHelper.vibratorByTimings(new long[] {0, 100, 50, 200}, 1);
        assertArrayEquals(new long[] {0, 100, 50, 200}, vibrator.getPattern());
        assertEquals(1, vibrator.getRepeat());

        // The channel is changed in the application meta-data after start, and gotoReview must
        // still see the new value.
        shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo(app.activity.getPackageName())
                .applicationInfo.metaData.putString("APP_CHANNEL", "vivo");
        // Registering this intent as resolvable lets gotoReview launch it; the started activity
        // must carry exactly this data uri.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("vivomarket://details?id=" + app.activity.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.vivo.market";
        store.activityInfo.name = "com.vivo.market.Details";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(market, store);
        AppManagerBridgeHelper.gotoReview();
        assertEquals(market.getData(), shadowOf(app.activity).getNextStartedActivity().getData());
    }

    @Test // job 6: update check, notices, net speed, web scene and web link reach their ends
    public void appManager() throws Exception {
        // Served before start, since startWithReceiver points the notice module at this path.
        app.receiver.serve("/manifest.json", ("{\"notices\":[{\"title\":\"Maintenance tonight\",\"start_time\":0}],"
                + "\"maintains\":[]}").getBytes(StandardCharsets.UTF_8));
        PluginManager game = app.startWithReceiver();
        game.checkUpdate();
        assertNotNull(TestSupport.lastEvent("APP_MANAGER_NATIVE_CHECK_UPDATE"));
        app.js().onCheckedUpdate(map("version", "1.1.0", "url", "https://store.example/app.apk"));
        // data asserts the code and returns the parsed inner payload.
        JSONObject upd = data(unity("GameManager", "OnCheckUpdateCallback"), 800600);
        assertTrue(upd.getBoolean("hasNewVersion"));
        assertEquals("https://store.example/app.apk", upd.getString("url"));
        game.checkNoticeInfo();
        // The notice check reads the served manifest, which holds one notice, so hasNoticeMsg is
        // true.
        assertTrue(data(unity("GameManager", "OnNoticeInfoCallBack"), 800400).getBoolean("hasNoticeMsg"));
        game.showNoticeInfo();
        TestSupport.waitUntil(() -> TestSupport.lastEvent("NOTICE_NATIVE_TIP_SHOW") != null);
        assertEquals("Maintenance tonight", event("NOTICE_NATIVE_TIP_SHOW").getString("title"));
        app.js().noticeConfirm();
        assertTrue(data(unity("GameManager", "OnNoticeConfirmCallback"), 800500).getBoolean("confirm"));
        game.startWatchNetSpeed();
        // Only the unit suffix is checked, because the measured speed varies.
        assertTrue(data(unity("GameManager", "OnNetSpeedCallback"), 101010).getString("speed").endsWith("B/s"));
        game.stopWatchNetSpeed();
        game.showWebScene("https://web.example/event");
        TestSupport.waitUntil(() -> TestSupport.lastEvent("AUTH_NATIVE_WEB_SCENE") != null);
        assertEquals("https://web.example/event", event("AUTH_NATIVE_WEB_SCENE").getString("Url"));
        game.openWebLink("https://web.example/news");
        // openWebLink starts a plain VIEW intent rather than going through the web scene.
        Intent link = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://web.example/news", link.getDataString());
    }

    @Test // job 7: customer service starts the service plug-in with the game's parameters
    public void customerService() {
        PluginManager game = app.start();
        game.customerService("{\"channel\":\"release\",\"userId\":\"u1\"}");
        ServiceStandIn service = (ServiceStandIn) AgentManager.getInstance().getServicePlugin();
        // The plug-in may open on another thread, so the test waits for its first opening.
        TestSupport.waitUntil(() -> !service.getOpenings().isEmpty());
        assertEquals("u1", service.getOpenings().get(0).get("userId"));
    }

    @Test // job 8: user center and logout, device id / spm, remote config, SDKWrapper, lifecycle
    public void userCenterAndHelpers() throws Exception {
        PluginManager game = app.start();
        game.showUserCenter();
        TestSupport.waitUntil(() -> TestSupport.lastEvent("USER_NATIVE_OPEN_USER_CENTER_VIEW") != null);
        assertTrue(app.componentShown());
        app.js().LogoutCallback();
        assertTrue(unity("GameManager", "OnLogoutCallback").getBoolean("isSuccess"));
        // The device id flows from the JS side to the game, while spm flows the other way.
        app.js().setDeviceId("dev-42");
        assertEquals("dev-42", game.getDeviceId());
        game.setSpm("kms.game.shop");
        assertEquals("kms.game.shop", app.js().getSpm());
        // These values come from the remote config present at start; daily_bonus has no value
        // until setDefaults below.
        assertEquals("Welcome", RemoteBridgeHelper.getString("welcome_text"));
        assertTrue(RemoteBridgeHelper.getBoolean("feature_enabled"));
        assertEquals(1.5, RemoteBridgeHelper.getDouble("reward_ratio"), 0);
        assertEquals(60L, RemoteBridgeHelper.getLong("max_level"));
        assertEquals("", RemoteBridgeHelper.getString("daily_bonus"));
        // setDefaults takes an XML defaults resource id as text, after which daily_bonus reads as
        // 100.
        RemoteBridgeHelper.remoteConfig("{\"method\":\"setDefaults\",\"param\":\""
                + com.rentatro.kms.component.R.xml.remote_config_defaults + "\"}");
        assertEquals(100L, RemoteBridgeHelper.getLong("daily_bonus"));
        // Bad JSON must be absorbed without throwing, or the test fails here.
        RemoteBridgeHelper.remoteConfig("{not json");
        // In the background the play-time callback waits; back in the foreground it is delivered.
        game.onPause();
        // Zero play time while paused sets the anti-addiction flag instead of delivering the
        // callback.
        app.js().setPlayTimeAndStartTimer(0);
        TestSupport.waitUntil(() -> ComponentService.getInstance().isNeedAntiAddiction());
        // Resuming through SDKWrapper delivers the callback and clears the flag.
        SDKWrapper.getInstance().onResume();
        assertFalse(ComponentService.getInstance().isNeedAntiAddiction());
        SDKWrapper.getInstance().initSDK(app.activity);
        assertEquals("1.0.0(1)", SDKWrapper.getInstance().getAppVersion());
    }

    @Test // AdService rules: no adId, show before preload, empty adType; results without a request are dropped
    public void adRules() throws Exception {
        PluginManager game = app.start();
        // With no adId at all, the result comes back at once with code 1 and keeps the instance
        // id.
        game.showAd("{\"adType\":\"interstitial\",\"extra\":\"0\",\"instanceid\":\"x1\"}");
        JSONObject noId = unity("KMSManager", "OnShowAdsCallback");
        assertEquals(1, noId.getInt("code"));
        assertEquals("x1", noId.getJSONObject("data").getString("instanceid"));
        // Shows a rewarded video that was never preloaded; only the toast awaited below appears,
        // and x2 gets no result, as checked at the end.
        ad("rewardVideo", "1", "x2");
        TestSupport.waitUntil(() -> "请先加载视频广告".equals(ShadowToast.getTextOfLatestToast()));
        // An empty adType is reported under the instance id "unknown", with the message checked
        // below.
        game.showAd("{\"adType\":\"\",\"extra\":\"0\",\"instanceid\":\"x3\"}");
        TestSupport.waitUntil(() -> adCodes("unknown").size() == 1);
        assertEquals("adType is null", unity("KMSManager", "OnShowAdsCallback").getString("msg"));
        // A result sent straight to the listener with no pending request leaves x1 with only its
        // earlier code 1.
        PluginWrapper.onActionResult(AgentManager.getInstance().getUserPlugin(), 36, "{\"instanceId\":\"x1\"}");
        assertEquals(Collections.singletonList(1), adCodes("x1"));
        assertTrue(adCodes("x2").isEmpty());
    }

    @Test // AnalyticsPlugin routing by xsdkName: unknown names and unnamed user properties are dropped; "adjust" gets the table form
    public void analyticsRouting() throws Exception {
        PluginManager game = app.startWithReceiver();
        // An unknown xsdkName drops the event; find rather than record is used below, so the
        // absence is checked without waiting.
        game.logEvent(req("nope", "dropped_event", "{}"));
        // With an empty xsdkName, user properties are dropped, unlike events.
        game.setUserProperties(req("", "user_set", "{\"dropped\":\"1\"}"));
        // The empty-valued property a is left out of the record, while b is kept.
        game.setUserProperties(req("thinkingdata", "user_set", "{\"a\":\"\",\"b\":\"2\"}"));
        // An empty eventParam still produces a record.
        game.logEvent(req("thinkingdata", "marker", ""));
        // The level param does not reach the adjustEvents line, which logs the event with an empty
        // map.
        game.logEvent(req("adjust", "level_up", "{\"level\":2}"));
        // The null checks below run only after this wait for the last call sent.
        TestSupport.waitUntil(() -> TestSupport.adjustEvents().contains("logEvent level_up {}"));
        assertNotNull(app.record("#event_name", "marker", null, null));
        assertFalse(app.record("#type", "user_set", "b", "2").has("a"));
        assertNull(app.find("#event_name", "dropped_event", null, null));
        assertNull(app.find("#type", "user_set", "dropped", "1"));
    }

    @Test // channel rules: txysdk shows as YingYongBao, no key as release (no spm key: ""); off release no real-name step
    public void channelRules() throws Exception {
        PluginManager game = app.start();
        Bundle meta = shadowOf(app.activity.getPackageManager())
                .getInternalMutablePackageInfo(app.activity.getPackageName()).applicationInfo.metaData;
        // A channel key is mapped to a display name, and with the key removed the name falls back
        // to release.
        meta.putString("APP_CHANNEL", "txysdk");
        assertEquals("YingYongBao", game.getChannelName());
        meta.remove("APP_CHANNEL");
        assertEquals("release", game.getChannelName());
        meta.remove("APP_SPM"); // no spm in the manifest: empty, asked twice
        // Clears the stored spm so getSpm has to fall back; both calls return empty, so their
        // joined text is empty too.
        ComponentService.getInstance().setSpm("");
        assertEquals("", app.js().getSpm() + app.js().getSpm());
        // Off the release channel, login success skips the JS real-name check and reports the user
        // as authenticated at once.
        meta.putString("APP_CHANNEL", "huawei");
        game.doLogin(false);
        app.js().onLoginSuccess(map("user_id", "u2"));
        assertTrue(unity("GameManager", "OnRealNameCheckCallback").getJSONObject("info").getBoolean("is_had_auth"));
        assertNull(TestSupport.lastEvent("AUTH_NATIVE_SAFETY_CHECK_REAL_NAME"));
    }

    @Test // customer service without a service plug-in: support page in the web scene, or its toast
    public void customerServiceWithoutPlugin() {
        app.activity = TestSupport.startApp();
        // Plug-ins are built before consent here so the service plug-in can be removed from the
        // supported list before agree sets them up.
        PluginWrapper.initAllPlugins(app.activity);
        PluginWrapper.getSupportPlugins().remove("standin/ServiceStandIn");
        TestSupport.agree();
        PluginManager game = PluginManager.getInstance();
        // With no service plug-in, the parameters and the config's AppId form the support page url
        // opened in the web scene; userName becomes nickname.
        game.customerService("{\"channel\":\"release\",\"userId\":\"u1\",\"userName\":\"Ann\"}");
        TestSupport.waitUntil(() -> TestSupport.lastEvent("AUTH_NATIVE_WEB_SCENE") != null);
        assertEquals("https://support.example/support/qiyu.html?&channel=release&userId=u1&nickname=Ann&appId=10001",
                event("AUTH_NATIVE_WEB_SCENE").getString("Url"));
        // A missing channel ends in a toast and opens no web scene.
        game.customerService("{\"userId\":\"u1\"}");
        assertEquals("channel不能为空", ShadowToast.getTextOfLatestToast());
        // Removing AppId from the live config makes the next call fail its appId check instead.
        CoreWrapper.getKmsConfig().remove("AppId");
        game.customerService("{\"channel\":\"release\"}");
        assertEquals("appId不能为空", ShadowToast.getTextOfLatestToast());
    }
}
