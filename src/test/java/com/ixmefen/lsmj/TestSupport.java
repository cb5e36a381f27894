/*
 * Shared test helpers: reset() puts every kept singleton and static back to an unstarted state,
 * startApp and agree drive launch and consent, Receiver records what the app sends over HTTP and
 * serves files, and waitUntil and the last* lookups read results that arrive on other threads.
 * Tests call reset() first and then start the app; Receiver.takeAnalytics has to run before
 * consent, so that the plug-ins built then see its address.
 */
package com.ixmefen.lsmj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belsalix.module.util.deviceinfo;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rentatro.kms.bridge.PluginManager;
import com.rentatro.kms.bridge.ads.AdService;
import com.rentatro.kms.bridge.helpers.SDKWrapper;
import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.Downloader;
import com.rentatro.kms.component.NetSpeed;
import com.rentatro.kms.component.analytic.AnalyticsController;
import com.rentatro.kms.component.analytic.AnalyticsService;
import com.rentatro.kms.component.notice.NoticeService;
import com.rentatro.kms.component.pay.PayController;
import com.rentatro.kms.component.remote.config.RemoteConfigService;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.kms.logdog.LogdogService;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.PluginWrapper;
import com.rentatro.xsdk.XSDKSQLiteOpenHelper;
import com.rentatro.xsdk.standin.AdjustStandIn;
import com.rentatro.xsdk.standin.IAPStandIn;
import com.unity3d.player.UnityPlayer;

import com.rentatro.kms.compliance.module.ComplianceReactModule;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityMainPlayerActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.robolectric.Robolectric;

/**
 * The app keeps its state in singletons and statics, which outlive a test in Robolectric's
 * sandbox: reset() gives every test a freshly started process, as Android would.
 */
public final class TestSupport {
    /**
     * Static helpers only; never instantiated.
     */
    private TestSupport() {
    }

    public static void reset() {
        // Pairs of class and static field name; a renamed field fails every test through the
        // AssertionError below.
        Object[][] singletons = {
                {ComplianceService.class, "mComplianceService"}, {LogdogService.class, "_LogdogService"},
                {ComponentService.class, "mComponentService"}, {AnalyticsService.class, "mAnalyticsService"},
                {AnalyticsController.class, "mInstance"}, {PayController.class, "mInstance"},
                {Downloader.class, "mInstance"}, {NetSpeed.class, "mInstance"}, {NoticeService.class, "mInstance"},
                {RemoteConfigService.class, "mInstance"}, {SDKWrapper.class, "mInstance"},
                {PluginManager.class, "instance"}, {AdService.class, "mAdsService"}, {AgentManager.class, "mInstance"},
                {XSDKSQLiteOpenHelper.class, "instance"}, {deviceinfo.class, "mInstance"},
                {CoreWrapper.class, "sActivity"}, {CoreWrapper.class, "sComponentStartedFor"},
                {CoreWrapper.class, "sModulesDynamicBundlePath"}, {PluginWrapper.class, "sContext"},
                {PluginWrapper.class, "sConfigRead"}, {PluginWrapper.class, "sInitCallback"},
                {PluginWrapper.class, "sSupportPlugins"}, {PluginWrapper.class, "sPluginConfigs"},
                {PluginWrapper.class, "sDeveloperInfo"}, {PluginWrapper.class, "sCallbacks"},
                {PluginWrapper.class, "sListeners"}, {UnityPlayer.class, "currentActivity"}};
        try {
            for (Object[] s : singletons) {
                Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
                f.setAccessible(true);
                // Read first to choose how the field is reset.
                Object value = f.get(null);
                // Collections and maps are emptied in place rather than replaced: PluginWrapper's
                // lists and tables are static final, which reflection cannot set, and code holding
                // a reference keeps the same object. A List is a Collection but a Hashtable is
                // only a Map, so both branches are needed.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (f.getType() == boolean.class) {
                    // A primitive boolean cannot take null, so it is set to false; sConfigRead
                    // back at false makes the next initAllPlugins read the asset again.
                    f.setBoolean(null, false);
                } else {
                    // Every other field is nulled; a field that is already null also lands here,
                    // since null is no instance of anything.
                    f.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // These recordings are static lists that outlive a test, so they are emptied too.
        UnityPlayer.getSentMessages().clear();
        DeviceEventManagerModule.getEmittedEvents().clear();
        // Puts the IAP paid flag back to false for the next test.
        IAPStandIn.setPaidForTest(false);
    }

    /** Launches the app as Android does; on a first start the consent view is up. */
    public static UnityMainPlayerActivity startApp() {
        // setup() runs create, start and resume.
        return Robolectric.buildActivity(UnityMainPlayerActivity.class).setup().get();
    }

    /** Launches the app and answers the consent screen with yes, as its JS does. */
    public static UnityMainPlayerActivity startAndAgree() {
        UnityMainPlayerActivity activity = startApp();
        agree();
        return activity;
    }

    /** The consent screen's JS: the user agrees. */
    public static void agree() {
        ComplianceService.getInstance().getCurrentReactContext()
                .getNativeModule(ComplianceReactModule.class).onSuccessed(true);
        // Runs what the answer posted to the main looper, so its effects have happened when agree
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An HTTP server on this machine: it keeps the body of every request (gunzipped when sent so)
     * and answers GETs of a path with what serve() put there.
     */
    public static final class Receiver implements AutoCloseable {
        /**
         * Handler threads add and the test thread reads, hence the synchronized list; find locks
         * it while iterating, as Collections.synchronizedList requires.
         */
        public final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        /**
         * Path to response bytes; a GET of a path missing here is answered with 404.
         */
        private final Map<String, byte[]> files = new HashMap<>();
        private final HttpServer server;

        public Receiver() throws IOException {
            // Port 0 lets the system pick a free port and a backlog of 0 takes the system default;
            // url() reads the real port back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                InputStream in = exchange.getRequestBody();
                // The whole compressed body is read first and then unzipped.
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(new ByteArrayInputStream(in.readAllBytes()));
                }
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Empty bodies, as a plain GET sends, are not recorded.
                if (!body.isEmpty()) {
                    bodies.add(body);
                }
                byte[] answer = files.getOrDefault(exchange.getRequestURI().getPath(), new byte[0]);
                // Status 200 for a served path or any method other than GET, and 404 for a GET of
                // an unserved path; length -1 tells HttpServer that no body follows. Example: a
                // POST to an unserved path gets 200 with no body.
                exchange.sendResponseHeaders(files.containsKey(exchange.getRequestURI().getPath())
                        || !"GET".equals(exchange.getRequestMethod()) ? 200 : 404, answer.length == 0 ? -1 : answer.length);
                // Closing the response stream ends the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        /** Reads the plug-ins' config and points both analytics instances here; the plug-ins built after consent read it. */
        public Hashtable<String, String> takeAnalytics(Context context) {
            // Reading the config first fills the thinkingdata table and sets sConfigRead, so the
            // app's own initAllPlugins call later returns early instead of reading again and
            // overwriting these urls.
            PluginWrapper.initAllPlugins(context);
            Hashtable<String, String> config = PluginWrapper.getPluginConfig("thinkingdata");
            // Writes into the live table that the plug-ins read when they are built.
            config.put("url", url());
            config.put("urlKMS", url());
            return config;
        }

        public Receiver serve(String path, byte[] content) {
            // Replaces any content already served at that path; returning this lets calls chain.
            files.put(path, content);
            return this;
        }

        /** Waits for a request body holding the text. */
        public String await(String text) {
            // find runs once more after the wait to return the matching body; waitUntil fails
            // after its ten-second limit.
            waitUntil(() -> find(text) != null);
            return find(text);
        }

        private String find(String text) {
            synchronized (bodies) {
                for (String body : bodies) {
                    if (body.contains(text)) {
                        return body;
                    }
                }
            }
            return null;
        }

        @Override
        public void close() {
            // A delay of 0 stops at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    public static void waitUntil(BooleanSupplier condition) {
        // Deadline ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round first runs what other threads posted and then checks the condition, so a
            // result posted at the last moment still counts before the deadline is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // Pauses 10 ms between rounds so the other threads can make progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The data of the last event with that name that reached the JS side, or null. */
    public static Object lastEvent(String name) {
        Object data = null;
        // Locks the shared list while walking it; scanning to the end keeps the last match.
        synchronized (DeviceEventManagerModule.getEmittedEvents()) {
            for (DeviceEventManagerModule.EmittedEvent e : DeviceEventManagerModule.getEmittedEvents()) {
                if (e.name.equals(name)) {
                    // A found event with null data yields "", so null is returned only when no
                    // such event arrived.
                    data = e.data == null ? "" : e.data;
                }
            }
        }
        return data;
    }

    /** The event calls that reached the "adjust" plug-in that the shipped config loads. */
    public static List<String> adjustEvents() {
        // Throws ClassCastException if the plug-in registered as "adjust" is of another class.
        return ((AdjustStandIn) AgentManager.getInstance().getAnalyticsPlugin("adjust")).getEvents();
    }

    /** The message of the last call of that method that reached the game, or null. */
    public static String lastUnityMessage(String method) {
        String message = null;
        synchronized (UnityPlayer.getSentMessages()) {
            for (String[] m : UnityPlayer.getSentMessages()) {
                // m[1] is the method and m[2] the message; later entries overwrite earlier ones,
                // leaving the last.
                if (m[1].equals(method)) {
                    message = m[2];
                }
            }
        }
        return message;
    }
}
