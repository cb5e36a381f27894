/*
 * Tests the component side beyond the script calls: the play-time timer, remote config, notices,
 * the package download, the net speed watch and the native web view pages. It then tests the rules
 * and error paths those rely on. A local TestSupport.Receiver serves manifests and packages over
 * HTTP and collects analytics bodies, and try-with-resources closes it after each test. Work on
 * other threads is awaited with TestSupport.waitUntil, main-looper work is drained with idle(),
 * and callbacks are recorded through ComponentModuleTest.recorder. Fixed sleeps after a stop show
 * that nothing more arrives.
 */
package com.rentatro.kms.component;

import static com.rentatro.kms.component.ComponentModuleTest.agree;
import static com.rentatro.kms.component.ComponentModuleTest.event;
import static com.rentatro.kms.component.ComponentModuleTest.idle;
import static com.rentatro.kms.component.ComponentModuleTest.js;
import static com.rentatro.kms.component.ComponentModuleTest.map;
import static com.rentatro.kms.component.ComponentModuleTest.recAnalytics;
import static com.rentatro.kms.component.ComponentModuleTest.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixmefen.lsmj.TestSupport;
import com.rentatro.kms.bridge.PluginManager;
import com.rentatro.kms.component.ComponentModuleTest.RecAnalytics;
import com.rentatro.kms.component.module.ComponentReactModule;
import com.rentatro.kms.component.notice.NoticeService;
import com.rentatro.kms.component.web.WebViewLandscape;
import com.rentatro.kms.component.web.WebViewPortrait;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.xsdk.standin.IAPStandIn;
import com.unity3d.player.UnityMainPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The component module's timer, app-manager services and native web views (jobs 6-8), then the
 * rules, branches and error paths the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentServicesTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    // Job 6: the play-time timer calls the anti-addiction callback, or flags it in the background.
    @Test
    public void playTimeTimer() throws Exception {
        UnityMainPlayerActivity activity = TestSupport.startAndAgree();
        List<String> calls = new CopyOnWriteArrayList<>();
        // doLogin registers the recording AuthActionCallback, which is where the anti-addiction
        // callback is delivered.
        ComponentService.getInstance().doLogin(activity, recorder(AuthActionCallback.class, calls), false);
        ComponentReactModule js = js();
        // Started with 1, and the first phase waits until the callback arrives.
        js.setPlayTimeAndStartTimer(1);
        TestSupport.waitUntil(() -> calls.contains("onAntiAddictionCallback"));

        calls.clear();
        js.setPlayTimeAndStartTimer(1);
        // Starting again replaces the running timer, so the single stopPlayTimeTimer call must
        // cancel it: after 1300 ms and a drained main looper, no call may have been recorded.
        js.setPlayTimeAndStartTimer(1); // replaces the first timer
        js.stopPlayTimeTimer();
        Thread.sleep(1300);
        idle();
        assertTrue(calls.isEmpty());

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // While the activity is paused, the expired timer only sets the isNeedAntiAddiction flag
        // and holds the callback back.
        instrumentation.callActivityOnPause(activity);
        js.setPlayTimeAndStartTimer(1);
        TestSupport.waitUntil(() -> ComponentService.getInstance().isNeedAntiAddiction());
        assertTrue(calls.isEmpty());
        // Resuming delivers the held callback exactly once, before callActivityOnResume returns,
        // and clears the flag.
        instrumentation.callActivityOnResume(activity);
        assertEquals(Arrays.asList("onAntiAddictionCallback"), calls);
        assertFalse(ComponentService.getInstance().isNeedAntiAddiction());
    }

    // Job 7: variant info from JS feeds the getters; the notice manifest reaches the game.
    @Test
    public void remoteConfigAndNotice() throws Exception {
        try (TestSupport.Receiver server = new TestSupport.Receiver()) {
            // The first notice ends at 9999999999 and the second ended at 1, so only one counts as
            // valid.
            server.serve("/m.json", ("{\"notices\":[{\"title\":\"N1\",\"start_time\":0,\"end_time\":9999999999},"
                    + "{\"title\":\"old\",\"start_time\":0,\"end_time\":1}],\"maintains\":[]}").getBytes(StandardCharsets.UTF_8));
            TestSupport.startApp();
            // The notice url is read when the component module starts, after the consent.
            CoreWrapper.getModuleParams("notice").put("url", server.url() + "/m.json");
            agree();
            ComponentService service = ComponentService.getInstance();
            // No variant info is held yet, so fetch asks JS for it through this event.
            service.fetch();
            assertNotNull(event("REMOTE_CONFIG_NATIVE_GET_VARIANT_INFO"));
            // Values come in as JS types: level as the double 60.0, ratio as the text "1.5" and
            // cfg as a nested map.
            js().onGetVariantInfoSuccess(map("title", "Hi", "level", 60.0, "on", true, "ratio", "1.5", "cfg", map("k", "v")));
            // Events are cleared so the null check below proves that the second fetch sent
            // nothing, now that variant info is held.
            DeviceEventManagerModule.getEmittedEvents().clear();
            service.fetch();
            assertNull(event("REMOTE_CONFIG_NATIVE_GET_VARIANT_INFO"));
            assertEquals("Hi", service.getString("title"));
            // The double 60.0 reads back as int 60 and long 60, and the text "1.5" parses as the
            // double 1.5.
            assertEquals(60, service.getInt("level"));
            assertEquals(60L, (long) service.getLong("level"));
            assertTrue(service.getBoolean("on"));
            assertEquals(1.5, service.getDouble("ratio"), 0);
            assertEquals("v", service.getJSONObject("cfg").getString("k"));
            // fetch(0) sends the request again even though variant info is held.
            service.fetch(0);
            assertNotNull(event("REMOTE_CONFIG_NATIVE_GET_VARIANT_INFO"));

            PluginManager.getInstance().checkNoticeInfo();
            TestSupport.waitUntil(() -> TestSupport.lastUnityMessage("OnNoticeInfoCallBack") != null);
            // The notice result reaches the game as JSON nested inside a string, hence the escaped
            // quotes in the expected text.
            assertTrue(TestSupport.lastUnityMessage("OnNoticeInfoCallBack").contains("\\\"hasNoticeMsg\\\":true"));
            assertEquals(1, NoticeService.getInstance().getVaildNoticeList().size());
            PluginManager.getInstance().showNoticeInfo();
            TestSupport.waitUntil(() -> event("NOTICE_NATIVE_TIP_SHOW") != null);
            assertEquals("N1", event("NOTICE_NATIVE_TIP_SHOW").getString("title"));
        }
    }

    // Job 7: the package download (md5 right and wrong) and the net speed watch.
    @Test
    public void downloadAndNetSpeed() throws Exception {
        try (TestSupport.Receiver server = new TestSupport.Receiver()) {
            // Any bytes will do, because only their md5 is checked before install.
            byte[] apk = "not really an apk".getBytes(StandardCharsets.UTF_8);
            server.serve("/game.apk", apk);
            UnityMainPlayerActivity activity = TestSupport.startAndAgree();
            List<String> calls = new CopyOnWriteArrayList<>();
            AppManagerCallback callback = recorder(AppManagerCallback.class, calls);
            ComponentService service = ComponentService.getInstance();
            // The md5 of the served bytes matches, so the download goes on to install; the wait is
            // for the install activity.
            service.downloadWithInstall(server.url() + "/game.apk", md5(apk), callback);
            TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            File file = new File(activity.getCacheDir(), "game.apk");
            // Callback codes arrive in order: 0 at start with the url, 1 with progress 100, then 2
            // with the saved path under the cache directory.
            assertEquals(Arrays.asList("onDownloaderCallback 0 {url=" + server.url() + "/game.apk}",
                    "onDownloaderCallback 1 {progress=100}", "onDownloaderCallback 2 {path=" + file + "}"), calls);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The package is offered through a content uri of the app's file provider, not a file
            // path.
            assertEquals(Uri.parse("content://com.ixmefen.lsmj.fileprovider/download/game.apk"), install.getData());

            calls.clear();
            // The md5 of a single zero byte differs from that of the served bytes, so the third
            // callback, code 3, reports the mismatch.
            service.downloadWithInstall(server.url() + "/game.apk", md5(new byte[1]), callback);
            TestSupport.waitUntil(() -> calls.size() == 3);
            assertTrue(calls.get(2), calls.get(2).startsWith("onDownloaderCallback 3 {reason=md5 mismatch"));
            // The mismatched file is deleted, and after the main looper is drained no install
            // activity has been started.
            assertFalse(file.exists());
            idle();
            assertNull(shadowOf(activity).getNextStartedActivity());

            calls.clear();
            // Total received bytes go from 1000 to 3048 after the watch starts, and the rise of
            // 2048 bytes is reported as 2.0KB/s with code 0.
            ShadowTrafficStats.setTotalRxBytes(1000);
            service.startWatchNetSpeed(callback);
            ShadowTrafficStats.setTotalRxBytes(1000 + 2048);
            TestSupport.waitUntil(() -> calls.size() == 1);
            assertEquals("onNetSpeedCallback 0 2.0KB/s", calls.get(0));
            // After stopping, 1200 ms pass with no further report.
            service.stopWatchNetSpeed();
            Thread.sleep(1200);
            assertEquals(1, calls.size());
        }
    }

    // Job 8: the native web views load the url, log kms_open_webview to both analytics instances and close.
    @Test
    public void nativeWebViews() throws Exception {
        try (TestSupport.Receiver server = new TestSupport.Receiver()) {
            UnityMainPlayerActivity activity = TestSupport.startApp();
            // takeAnalytics returns the app's analytics config, whose id and idKMS are the app ids
            // of the two analytics instances awaited below.
            Hashtable<String, String> config = server.takeAnalytics(activity);
            TestSupport.agree();
            ComponentService service = ComponentService.getInstance();
            // Orientation 1 starts WebViewPortrait and 0 starts WebViewLandscape; serviceRules
            // shows that 2 starts nothing.
            service.openNativeWebView("https://web.example/p", 1);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewPortrait.class.getName(), intent.getComponent().getClassName());
            // The page is built from the captured intent, so it gets the url and orientation the
            // service put into it.
            WebViewPortrait portrait = Robolectric.buildActivity(WebViewPortrait.class, intent).setup().get();
            WebView web = portrait.findViewById(R.id.webview_portrait);
            assertEquals("https://web.example/p", shadowOf(web).getLastLoadedUrl());
            View frame = portrait.findViewById(R.id.webview_frame);
            View reload = portrait.findViewById(R.id.img_reload_portrait);
            int[] before = {frame.getTop(), frame.getBottom(), (int) reload.getY()};
            // A cutout of 90 at the top and 30 at the bottom must push the frame's top down by 90,
            // lift its bottom by 30 and move the reload icon down by 90.
            cutoutThenLayout(portrait, web, Insets.of(0, 90, 0, 30));
            assertArrayEquals(new int[] {before[0] + 90, before[1] - 30, before[2] + 90},
                    new int[] {frame.getTop(), frame.getBottom(), (int) reload.getY()});
            // The portrait page logs kms_open_webview to both instances; the landscape page is
            // checked only on idKMS.
            awaitWebViewRecord(server, config.get("id"), "portrait");
            awaitWebViewRecord(server, config.get("idKMS"), "portrait");
            portrait.findViewById(R.id.img_close_portrait).performClick();
            assertTrue(portrait.isFinishing());

            service.openNativeWebView("https://web.example/l", 0);
            intent = shadowOf(activity).getNextStartedActivity();
            WebViewLandscape landscape = Robolectric.buildActivity(WebViewLandscape.class, intent).setup().get();
            web = landscape.findViewById(R.id.webview_landscape);
            assertEquals("https://web.example/l", shadowOf(web).getLastLoadedUrl());
            // A cutout of 80 on the left must put the reload icon at x 80.
            cutoutThenLayout(landscape, web, Insets.of(80, 0, 0, 0));
            assertEquals(80, (int) landscape.findViewById(R.id.img_reload).getX());
            awaitWebViewRecord(server, config.get("idKMS"), "landscape");
            landscape.findViewById(R.id.img_close).performClick();
            assertTrue(landscape.isFinishing());
        }
    }

    // The window gets a display cutout, the first page starts, then a later layout pass runs.
    private static void cutoutThenLayout(Activity page, WebView web, Insets insets) {
        View decor = page.getWindow().getDecorView();
        // The cutout goes into the window's insets state and is dispatched first; the page then
        // starts and a layout pass runs, so the checks read positions from a layout that follows
        // page start.
        decor.getViewRootImpl().getInsetsController().getState().setDisplayCutout(new DisplayCutout(insets, null, null, null, null));
        decor.getViewRootImpl().dispatchApplyInsets(decor);
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        web.requestLayout();
        idle();
    }

    // Waits for a kms_open_webview record of that orientation from the analytics instance of that app id.
    private static void awaitWebViewRecord(TestSupport.Receiver server, String appId, String orientation) {
        // Scans a copy of bodies, so records the receiver adds meanwhile are not met
        // mid-iteration. App id, event name and orientation must all appear in the same body.
        TestSupport.waitUntil(() -> new ArrayList<>(server.bodies).stream().anyMatch(b -> b.contains("\"#app_id\":\"" + appId + "\"")
                && b.contains("kms_open_webview") && b.contains("\"kms_web_orientation\":\"" + orientation + "\"")));
    }

    // Pay: voucherAmount is amount x 100 truncated unless given; order status "-1" when unknown,
    // "1" once paid; purchase count/amount texts are truncated to ints.
    @Test
    public void payRules() {
        TestSupport.startAndAgree();
        RecAnalytics rec = recAnalytics();
        PluginManager game = PluginManager.getInstance();
        // amount 6.99 without a voucherAmount gives 699, and a given voucherAmount of 500 is kept
        // as it is.
        game.doPay("{\"amount\":\"6.99\",\"isNeedPayView\":false}");
        assertEquals(699, event("IAP_NATIVE_PAY_IN_KMS").getInt("voucherAmount"));
        game.doPay("{\"amount\":\"6.99\",\"voucherAmount\":500,\"isNeedPayView\":false}");
        assertEquals(500, event("IAP_NATIVE_PAY_IN_KMS").getInt("voucherAmount"));

        // An order never seen reports "-1".
        assertEquals("-1", js().getOrderstatus("unknown"));
        // With the paid flag on, the IAP callback answers Ret 0 and the order then reports "1".
        IAPStandIn.setPaidForTest(true);
        js().payInSDK("standin_iap", map("order_no", "o9"));
        assertEquals(0, event("XSDK_HANDLE_IAP_CALLBACK").getInt("Ret"));
        assertEquals("1", js().getOrderstatus("o9"));
        assertTrue(rec.has("xsdk_complete_recharge") && rec.has("\"xsdk_is_success\":true"));

        // Texts are truncated too: "12.7" becomes count 12 and "3" stays amount 3.
        js().analyticsWithPurchaseLogEvent(map("count", "12.7", "amount", "3"));
        assertTrue(TestSupport.adjustEvents().contains("purchaseLogEvent {amount=3, count=12}"));
    }

    // Service: the background colour text moves alpha last; a lower-case level logs at INFO;
    // nothing opens for an unknown orientation, store or a store not installed; channel builds.
    @Test
    public void serviceRules() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        UnityMainPlayerActivity activity = TestSupport.startAndAgree();
        ComponentService service = ComponentService.getInstance();
        // 0x80FF0000 read as ARGB is alpha 0x80 and red 0xFF; the text puts alpha last in lower
        // case, giving "#ff000080".
        service.setBackgroundColor(0x80FF0000);
        assertEquals("#ff000080", js().getBackgroundColor());

        ShadowLog.clear();
        // The level match is case-sensitive: "warn" is not taken as WARN and is logged at INFO.
        js().log(map("level", "warn", "operation", "lowOp"));
        assertTrue(ShadowLog.getLogsForTag("Rentatro_LOG").stream()
                .anyMatch(l -> l.type == Log.INFO && l.msg.contains("lowOp")));

        // Orientation 2 and both store names start nothing, and one check after all three calls
        // covers them.
        service.openNativeWebView("https://web.example", 2);
        service.openMarket("nokia");
        service.openMarket("huawei");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The APP_CHANNEL meta-data is changed after startup and is still picked up, so the
        // channel is read at call time; "txysdk" must map to the name checked below.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("APP_CHANNEL", "txysdk");
        assertEquals("YingYongBao", js().getChannelPlatform());
        assertTrue(js().isChannelPlatform());
    }

    // Remote config falls back to the module defaults, then to empty values; a missing package
    // fails the download; the notice shown is the maintenance entry valid now; a bad manifest
    // means no notice.
    @Test
    public void configDownloadNoticeRules() throws Exception {
        try (TestSupport.Receiver server = new TestSupport.Receiver()) {
            // N1 has no time fields. M0 starts at 9999999999, so it is not yet valid; M1 has only
            // an end, 9999999999, so it is valid now.
            server.serve("/m.json", ("{\"notices\":[{\"title\":\"N1\"}],\"maintains\":[{\"title\":\"M0\","
                    + "\"start_time\":9999999999},{\"title\":\"M1\",\"end_time\":9999999999}]}").getBytes(StandardCharsets.UTF_8));
            TestSupport.startApp();
            CoreWrapper.getModuleParams("notice").put("url", server.url() + "/m.json");
            // The defaults go into the remoteConfig module params before agree(), so they are in
            // place when the module starts; level is the text "30".
            CoreWrapper.getModuleParams("remoteConfig").getJSONObject("defaults").put("title", "Default").put("level", "30");
            agree();
            ComponentService service = ComponentService.getInstance();
            // Variant info holds only title, so level comes from the defaults and "none" from
            // neither, giving empty, zero, false and null.
            js().onGetVariantInfoSuccess(map("title", "Hi"));
            assertEquals("Hi", service.getString("title"));
            assertEquals(30, service.getInt("level"));
            assertEquals("", service.getString("none"));
            assertEquals(0, service.getInt("none"));
            assertFalse(service.getBoolean("none"));
            assertNull(service.getJSONObject("none"));

            List<String> calls = new CopyOnWriteArrayList<>();
            // This path is not served: two callbacks are awaited, the start and then a failure
            // with code 3 and the HTTP status.
            service.downloadWithInstall(server.url() + "/missing.apk", "", recorder(AppManagerCallback.class, calls));
            TestSupport.waitUntil(() -> calls.size() == 2);
            assertEquals("onDownloaderCallback 3 {reason=HTTP 404}", calls.get(1));

            PluginManager game = PluginManager.getInstance();
            game.checkNoticeInfo();
            TestSupport.waitUntil(() -> TestSupport.lastUnityMessage("OnNoticeInfoCallBack") != null);
            game.showNoticeInfo();
            TestSupport.waitUntil(() -> event("NOTICE_NATIVE_TIP_SHOW") != null);
            assertEquals("M1", event("NOTICE_NATIVE_TIP_SHOW").getString("title"));
            assertEquals(1, NoticeService.getInstance().getVaildMaintainList().size());

            // The same path now serves text that is not JSON, and the game's sent messages are
            // cleared so the wait below sees only the new answer.
            server.serve("/m.json", "not json".getBytes(StandardCharsets.UTF_8));
            UnityPlayer.getSentMessages().clear();
            game.checkNoticeInfo();
            TestSupport.waitUntil(() -> TestSupport.lastUnityMessage("OnNoticeInfoCallBack") != null);
            assertTrue(TestSupport.lastUnityMessage("OnNoticeInfoCallBack").contains("\\\"hasNoticeMsg\\\":false"));
            // The valid notice list is emptied, not left over from the previous fetch.
            assertTrue(NoticeService.getInstance().getVaildNoticeList().isEmpty());
        }
    }

    static String md5(byte[] bytes) throws Exception {
        // signum 1 reads the digest as a positive number, and %032x pads with leading zeros to 32
        // hex digits, so a digest whose first byte is below 0x10 still gives a full-length md5
        // text.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
