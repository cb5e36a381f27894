/*
 * Collects device identifiers and hardware, OS and telephony details, and passes a chosen
 * identifier to native methods from the library loaded at class init to get a device sign or
 * versioned device ID. One lazily created instance caches the identifiers. initDeviceInfo starts a
 * background fetch of the advertising ID into strGAID, so the ID methods only see that ID after
 * the fetch ends. getDeviceSign and getDeviceIDv3 try the OAID, then the advertising ID, then the
 * UTDID, then the telephony device ID, and pass the matching type code to native code.
 * getDeviceInfo gathers identifiers and device details into one string map.
 */
package com.belsalix.module.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ta.utdid2.device.UTDevice;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class deviceinfo {
    /**
     * Type codes passed as the first argument of the sign and v3 native calls, telling them which
     * identifier the string argument holds.
     */
    public static int type_utdid  = 0;
    public static int type_uuid   = 1;
    public static int type_oaid   = 2;
    public static int type_gaid   = 3;
    
    /**
     * Runs once when the class loads. A load failure is only printed, so later calls to the native
     * methods throw UnsatisfiedLinkError instead.
     */
    static
    {
        try
        {
            System.loadLibrary("native-lib");
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
    }

    private String     strUtdid;
    private String     strOAID;
    /**
     * Volatile because the executor thread from initDeviceInfo writes it and caller threads read
     * it.
     */
    private volatile String strGAID;
    /**
     * Passed as the last argument of every native call.
     */
    private boolean    mDebug = false;
    private static deviceinfo	mInstance;
    public static void setDebugModel(boolean debug)
    {
        getInstance().mDebug=debug;
    }
    /**
     * The instance is created on the first call and then reused, so setDebugModel and the static
     * helpers share the same cached fields.
     */
    public static deviceinfo getInstance() {
        if (mInstance == null) {
            mInstance = new deviceinfo();
        }
        return mInstance;
    }

    /**
     * Returns at once. The advertising ID lookup runs on a new single-thread executor, and until
     * it finishes getGAID returns an empty string. A failed lookup is printed and leaves strGAID
     * unchanged.
     */
    public void initDeviceInfo(final Context context)
    {
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        strGAID = AdvertisingIdClient.getGoogleAdId(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // shutdown does not cancel the submitted task; it lets the task run and then lets the
            // thread end.
            executor.shutdown();
        }catch (Exception e){
        }
    }
    public native String getDeviceSignFromJNI(int type, String strID2,boolean debug);
    public native String getV2DeviceIDFromJNI(String strID1, String strID2,boolean debug);
    public native String getV3DeviceIDFromJNI(int type, String strID2,boolean debug);


    /**
     * Returns the UTDID if it is non-empty, otherwise the telephony device ID, otherwise null.
     */
    public String getOriginalDeviceID(Context context) {
        String strId = getUtdid(context);
        if (!strId.isEmpty()) {
            return strId;
        }
        strId = getUUId(context);
        if (!strId.isEmpty()) {
            return strId;
        }
        return null;
    }
    public String getDeviceIDv3(Context context)
    {
        // These locals hide the fields. getUtdid also refreshes the strUtdid field, and getOAID
        // stores an empty string in strOAID in place of null.
        String strUtdid=getUtdid(context);
        String strOAID=getOAID(context);
        String strGAID=getGAID(context);
        // For example, with an empty OAID and an advertising ID of "abc", the second branch calls
        // native code with type_gaid (3) and "abc".
        if (strOAID!=null&&!strOAID.isEmpty()) {
            return getV3DeviceIDFromJNI(deviceinfo.type_oaid, strOAID,mDebug);
        }
        else if (strGAID!=null&&!strGAID.isEmpty()) {
            return getV3DeviceIDFromJNI(deviceinfo.type_gaid, strGAID,mDebug);
        }
        else {
            if (!strUtdid.isEmpty()) {
                return getV3DeviceIDFromJNI(deviceinfo.type_utdid, strUtdid,mDebug);
            }
            else{
                strUtdid = getUUId(context);
                if (!strUtdid.isEmpty()) {
                    return getV3DeviceIDFromJNI(deviceinfo.type_uuid, strUtdid,mDebug);
                }
            }

        }
        // Reached only when all four identifiers are empty.
        return  null;
    }
    public String getDeviceSign(Context context)
    {
        // Reads the fields directly, so an OAID that getOAID never normalized is still null here
        // and falls through to the advertising ID.
        if (strOAID!=null&&!strOAID.isEmpty()) {
            return getDeviceSignFromJNI(deviceinfo.type_oaid, strOAID,mDebug);
        }
        else if (strGAID!=null&&!strGAID.isEmpty()) {
            return getDeviceSignFromJNI(deviceinfo.type_gaid, strGAID,mDebug);
        }
        else {
            String strID2 = getUtdid(context);
            if (!strID2.isEmpty()) {
                return getDeviceSignFromJNI(deviceinfo.type_utdid, strID2,mDebug);
            }
            else{
                strID2 = getUUId(context);
                if (!strID2.isEmpty()) {
                    return getDeviceSignFromJNI(deviceinfo.type_uuid, strID2,mDebug);
                }
            }

        }
        return  null;
    }
    /**
     * Native code always gets the UTDID as its second argument. The first argument is the OAID or
     * advertising ID only when the telephony device ID is empty and one of those is set. Otherwise
     * it is the telephony device ID, which is empty if nothing else is available.
     */
    public String	getDeviceIDv2(Context context)
    {
        String strUuid = getUUId(context);
        if (strUuid.isEmpty()) {
            if (strOAID!=null&&!strOAID.isEmpty()) {
                return getV2DeviceIDFromJNI(strOAID,getUtdid(context),mDebug);
            }
            else if (strGAID!=null&&!strGAID.isEmpty()) {
                return getV2DeviceIDFromJNI(strGAID,getUtdid(context),mDebug);
            }
        }
        // getUUId and getUtdid are queried again here rather than reused from earlier in the
        // method.
        return getV2DeviceIDFromJNI(getUUId(context),getUtdid(context),mDebug);
    }
    
    /**
     * Caches the result in strUtdid. Returns "" if UTDevice throws.
     */
    public  String getUtdid(Context context) {

        try {
            strUtdid = UTDevice.getUtdid(context);
            return strUtdid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns "" for a null context, a missing telephony service, any exception such as a
     * missing-permission SecurityException, a null ID, or the literal text "null".
     */
    public String getUUId(Context context) {

        String deviceId = "";
        try {
            if (context != null) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                    deviceId = telephonyManager.getDeviceId();
                }
            }
        } catch (Exception e) {
            deviceId = "";
        }
        if (deviceId == null || "null".equals(deviceId)) {
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * Stores "" in place of null, so later null checks on strOAID see an empty value.
     */
    public String getOAID(Context context) {
        if (strOAID == null) {
            strOAID = "";
        }
        return strOAID;
    }

    public String getGAID(Context context) {
        // Only reads: the background fetch in initDeviceInfo is the one writer of strGAID.
        return strGAID == null ? "" : strGAID;
    }

    /**
     * Any exception stops the fill and is printed, so the map keeps only the entries put before
     * the failing call. Some values, such as device_sign, display_info or mac_address, can be
     * null.
     */
    public static HashMap<String,String> getDeviceInfo(Context context) {
        HashMap<String,String> deviceInfo=new HashMap<String,String>();
        try {
            deviceInfo.put("utdid",getInstance().getUtdid(context));
            deviceInfo.put("uuid",getInstance().getUUId(context));
            deviceInfo.put("oaid",getInstance().getOAID(context));
            deviceInfo.put("gaid",getInstance().getGAID(context));
            deviceInfo.put("device_sign",   getInstance().getDeviceSign(context));
            deviceInfo.put("device_name",   deviceinfo.getDeviceName());
            deviceInfo.put("device_brand",   deviceinfo.getDeviceBrand());
            deviceInfo.put("device_model",   deviceinfo.getDeviceModel());
            deviceInfo.put("device_display_model",   deviceinfo.getDeviceDisplayModel());
            deviceInfo.put("cpu_abi",   deviceinfo.getCPUAbi());
            deviceInfo.put("display_info",   deviceinfo.getDisplayInfo(context));
            deviceInfo.put("os_name",   deviceinfo.getOSName());
            deviceInfo.put("os_version",   deviceinfo.getOSVersion());
            deviceInfo.put("os_api",   deviceinfo.getOSAPIVersion());
            deviceInfo.put("mac_address",   deviceinfo.getMacAddress());
            // Numeric and boolean results are stored as their decimal or "true"/"false" text.
            deviceInfo.put("telephony_network",   String.valueOf(deviceinfo.getNetworkType(context)));
            deviceInfo.put("telephony_operator",   deviceinfo.getSimOperator(context));
            deviceInfo.put("connectivity_wifi",   String.valueOf(deviceinfo.getWifiConnectivity()));
            deviceInfo.put("os_type",   String.valueOf(deviceinfo.getOSType()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    public static String getSystemLanguage() { return Locale.getDefault().getLanguage(); }

    public static String getSystemVersion() { return Build.VERSION.RELEASE; }

    public static String getDeviceDisplayModel() { return Build.MODEL; }

    public static String getDeviceName() { return Build.DEVICE; }

    public static String getDeviceBrand() { return Build.BRAND; }

    public static String getDeviceModel() { return Build.BOARD; }

    public static String getDeviceManufacturer() { return Build.MANUFACTURER; }

    /**
     * Each ABI is followed by a comma, including the last one: {"arm64-v8a","armeabi-v7a"} gives
     * "arm64-v8a,armeabi-v7a,".
     */
    public static String getCPUAbi() {
        final String[] abis = Build.SUPPORTED_ABIS;
        final StringBuilder str = new StringBuilder();
        for (final String abi : abis) {
            str.append(abi).append(',');
        }
        return str.toString();
    }

    /**
     * Gives width by height in pixels, for example "1080x2340". Returns null for a null context.
     */
    public static String getDisplayInfo(Context context) {
        String display = null;
        if (context != null) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            display = String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight);
        }
        return display;
    }

    public static String getOSName() { return "Android"; }

    public static String getOSVersion() { return String.valueOf(Build.VERSION.RELEASE); }

    public static String getOSAPIVersion() { return String.valueOf(Build.VERSION.SDK_INT); }

    public static int getOSType() { return 3; }

    /**
     * Returns the default string when no interface is named wlan0 or enumeration throws. Returns
     * null when wlan0 has no hardware address.
     */
    public static String getMacAddress() {
        String macSerial = "02:00:00:00:00:00";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return null;
                final StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two uppercase hex digits and a colon, for example {0x0A,
                    // 0x1B} gives "0A:1B:". The trailing colon is removed below.
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                macSerial = buf.toString();
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macSerial;
    }

    // Maps the telephony network type to this module's own network code.
    public static int getNetworkType(Context context) {
        // Types not listed, and a SecurityException, give 0. Other exceptions, such as one from a
        // null context, propagate. Example: NETWORK_TYPE_LTE gives 17.
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = telephonyManager.getNetworkType();
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return 8;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return 5;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return 6;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return 7;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return 10;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return 11;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return 13;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 14;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return 15;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 17;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return 16;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 12;
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return 1;
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return 9;
                default:
                    return 0;
            }
        } catch (SecurityException e) {
            return 0;
        }
    }

    /**
     * Has no exception handling, so a null context or a missing service throws to the caller.
     */
    public static String getSimOperator(Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimOperatorName();
    }

    public static boolean getWifiConnectivity() { return true; }

}
