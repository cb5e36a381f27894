/*
 * Robolectric tests of deviceinfo and the JS-facing ids built on it: the native id functions'
 * stability and sensitivity to input, the ABI and telephony id rules, and the fall-back to the
 * UTDID when no advertising id can be had. Each test starts from TestSupport.reset(), and the test
 * that needs the React module starts the app and agrees to consent first.
 */
package com.belsalix.module.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.ReadableMap;
import com.ixmefen.lsmj.TestSupport;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.module.ComponentReactModule;
import com.ta.utdid2.device.UTDevice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Application app;
    private deviceinfo info;

    @Before
    public void setUp() {
        // Reset runs first so that no instance or state left by an earlier test is picked up.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        info = deviceinfo.getInstance();
    }

    // Job 2: the JS side's id calls and device map go through the native library on the UTDID.
    @Test
    public void idsForTheJsSide() {
        // The React context and its native module are reached only after the app has started and
        // consent was given.
        TestSupport.startAndAgree();
        ComponentReactModule module = ComponentService.getInstance().getCurrentReactContext()
                .getNativeModule(ComponentReactModule.class);
        String utdid = UTDevice.getUtdid(app);

        String v3 = module.getDeviceIDv3();
        assertEquals(info.getV3DeviceIDFromJNI(deviceinfo.type_utdid, utdid, false), v3);
        // A second call has to give the same id.
        assertEquals(v3, module.getDeviceIDv3());
        assertEquals(info.getV2DeviceIDFromJNI("", utdid, false), module.getDeviceIDv2());
        assertEquals(utdid, module.getOriginalDeviceID());
        ReadableMap map = module.getDeviceInfo();
        assertEquals(utdid, map.getString("utdid"));
        // device_sign is checked against the native sign function on type_utdid and the UTDID, the
        // same inputs as the v3 id.
        assertEquals(info.getDeviceSignFromJNI(deviceinfo.type_utdid, utdid, false), map.getString("device_sign"));
        assertEquals("Android", map.getString("os_name"));
        assertEquals("3", map.getString("os_type"));
        // Matches getCPUAbi's trailing comma; this holds only while the device reports at least
        // one ABI, since none gives "".
        assertTrue(map.getString("cpu_abi").endsWith(","));
    }

    // Rules: getCPUAbi keeps a trailing comma; the telephony id is "" when refused, else it
    // feeds getDeviceIDv2, while getOriginalDeviceID keeps preferring the UTDID.
    @Test
    public void deviceRules() {
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "arm64-v8a"});
        assertEquals("x86_64,arm64-v8a,", deviceinfo.getCPUAbi());
        // With no ABIs the result is "", not a lone comma.
        ShadowBuild.setSupportedAbis(new String[0]);
        assertEquals("", deviceinfo.getCPUAbi());

        String utdid = UTDevice.getUtdid(app);
        // The shadow lets the test set the device id and grant or refuse the phone state
        // permission.
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setDeviceId("imei-1");
        phone.setReadPhoneStatePermission(false);
        assertEquals("", info.getUUId(app));
        phone.setReadPhoneStatePermission(true);
        assertEquals("imei-1", info.getUUId(app));
        // With permission, the v2 id is the native v2 of the telephony id "imei-1" and the UTDID.
        assertEquals(info.getV2DeviceIDFromJNI("imei-1", utdid, false), info.getDeviceIDv2(app));
        assertEquals(utdid, info.getOriginalDeviceID(app));
        assertEquals("", info.getUUId(null));
    }

    // Rules: native ids are stable, differ by function, type and text, and print inputs in debug.
    @Test
    public void nativeIds() {
        String id = info.getV3DeviceIDFromJNI(0, "abc", false);
        assertTrue(id.matches("[0-9a-f]{16}"));
        assertEquals(id, info.getV3DeviceIDFromJNI(0, "abc", false));
        assertNotEquals(id, info.getV3DeviceIDFromJNI(0, "abd", false));
        // Changing only the type from 0 to 1 changes the id, and the sign function gives something
        // other than v3 on the same input.
        assertNotEquals(id, info.getV3DeviceIDFromJNI(1, "abc", false));
        assertNotEquals(id, info.getDeviceSignFromJNI(0, "abc", false));
        // Splitting "abc" as a+bc or as ab+c must give different v2 ids, so the two inputs are not
        // simply run together.
        assertNotEquals(info.getV2DeviceIDFromJNI("a", "bc", false), info.getV2DeviceIDFromJNI("ab", "c", false));
        // The debug flag changes only printing, not the id.
        assertEquals(info.getV2DeviceIDFromJNI("a", "b", false), info.getV2DeviceIDFromJNI("a", "b", true));

        // System.out is swapped for a buffer to catch the debug print and put back in finally, so
        // later tests print normally even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            deviceinfo.setDebugModel(true);
            info.getDeviceIDv3(app);
        } finally {
            System.setOut(out);
        }
        // Shows that getDeviceIDv3 asked the native side with type 0 and the UTDID.
        assertTrue(printed.toString().contains("type=0 id=" + UTDevice.getUtdid(app)));
    }

    // Rules: without Play services getGoogleAdId throws (on the main thread and off it), and
    // getDeviceIDv3 then falls back to the UTDID.
    @Test
    public void noGoogleAdIdFallsBackToUtdid() throws Exception {
        info.initDeviceInfo(app);
        // Carries either the id or the exception from the worker thread back to the test thread.
        AtomicReference<Object> offMain = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                offMain.set(AdvertisingIdClient.getGoogleAdId(app));
            } catch (Exception e) {
                offMain.set(e);
            }
        });
        worker.start();
        // join waits at most 10 s; if the worker has not finished, the reference is still null and
        // the assertion below fails.
        worker.join(10000);
        // Off the main thread the call has to fail, but not with IllegalStateException, which the
        // next block expects on the main thread.
        assertTrue(offMain.get() instanceof Exception && !(offMain.get() instanceof IllegalStateException));
        try {
            AdvertisingIdClient.getGoogleAdId(app);
            fail();
        } catch (IllegalStateException expected) {
            // the test thread is the main thread
        }
        // With no advertising id, v3 is computed from type_utdid and the UTDID.
        assertEquals(info.getV3DeviceIDFromJNI(deviceinfo.type_utdid, UTDevice.getUtdid(app), false),
                info.getDeviceIDv3(app));
    }
}
