/*
 * Receives result callbacks from plugins and dispatches on which plugin interface the acting
 * object implements. User, verification and IAP results are turned into React events and analytics
 * events. For every plugin type, a code that the branch marks as an init success or failure adds
 * an entry to the shared mXSDKInfos detail array and bumps initCount. When that count equals
 * AgentManager's valid plugin count, PluginWrapper.initXSDKFinish is called. getXSDKInfos hands
 * out the same JSON object that onActionResult keeps filling.
 */
package com.rentatro.kms.component.module;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.analytic.AnalyticsController;
import com.rentatro.kms.component.analytic.AnalyticsService;
import com.rentatro.kms.component.pay.PayController;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.xsdk.ActionCallback;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceAds;
import com.rentatro.xsdk.InterfaceAnalytics;
import com.rentatro.xsdk.InterfaceCrash;
import com.rentatro.xsdk.InterfaceCustom;
import com.rentatro.xsdk.InterfaceIAP;
import com.rentatro.xsdk.InterfacePush;
import com.rentatro.xsdk.InterfaceRiskControl;
import com.rentatro.xsdk.InterfaceShare;
import com.rentatro.xsdk.InterfaceUser;
import com.rentatro.xsdk.InterfaceVerification;
import com.rentatro.xsdk.PluginWrapper;
import com.belsalix.module.util.deviceinfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XsdkActionCallback implements ActionCallback {
    /**
     * Holds one key, "xsdk_detail", whose array gains one entry per counted plugin init result;
     * callers of getXSDKInfos receive this live object, not a snapshot.
     */
    private JSONObject mXSDKInfos = new JSONObject();
    private Hashtable<String, String> mMappingTable = new Hashtable<>();
    /**
     * Number of entries appended to the detail array so far; compared with the valid plugin count
     * after each append.
     */
    private int initCount = 0;

    public XsdkActionCallback() {
        try {
            // Seeds the array so that getJSONArray in onActionResult finds the key on the first
            // callback instead of throwing.
            mXSDKInfos.put("xsdk_detail", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getXSDKInfos() {
        return mXSDKInfos;
    }

    /**
     * Each branch sets class_name and version from the plugin and decides, from nCode, whether the
     * code is an init result (isRelatedToXSDK) and whether it succeeded. The shared tail then
     * records the entry. Any exception thrown anywhere in a branch reaches the outer catch, which
     * ends the call after printing the trace.
     */
    @Override
    public void onActionResult(Object act, int nCode, String msg) {
        try {
            // Starts as the plugin's message; branches replace it with a default text when msg is
            // empty, or clear it on success.
            String errorReason = msg;
            JSONArray xsdkDetail = mXSDKInfos.getJSONArray("xsdk_detail");
            JSONObject item = new JSONObject();
            Boolean isXSDKSuccess = false;
            Boolean isRelatedToXSDK = false;
            String class_name = "";
            String version = "";
            // For user plugins, codes 0 and 1 are init success and failure, codes 2 to 6 are login
            // outcomes, 7 is logout and 12 closes the game.
            if (act instanceof InterfaceUser) {
                class_name = ((InterfaceUser) act).getPluginName() + "/User";
                version = ((InterfaceUser) act).getPluginVersion();
                if (nCode == 0) {
                    isXSDKSuccess = true;
                    isRelatedToXSDK = true;
                    errorReason = "";
                } else if (nCode == 1) {
                    isRelatedToXSDK = true;
                }

                // Built for every user code except 7, including the init codes 0 and 1, and sent
                // to JavaScript after the switch.
                WritableMap data_obj = Arguments.createMap();
                data_obj.putInt("Ret", nCode);
                data_obj.putString("Message", msg);
                data_obj.putString("PluginName", ((InterfaceUser) act).getPluginName());
                boolean isNeedRecord = false;
                boolean is_success = false;
                switch (nCode) {
                    case 2://login success
                        InterfaceUser act_user = (InterfaceUser) act;
                        if (act_user.getPluginName().equals("HuaWei")) {
                            // Keeps digits and dots, then takes the part before the first dot.
                            // Example: "v5.2.1" becomes "5.2.1", the main part is "5", 5 >= 5, so
                            // SDKVersion is "5". If nothing parseable precedes the first dot,
                            // parseInt throws and the outer catch ends the callback before any
                            // event is sent.
                            String version_code = version.replaceAll("[^0-9.]", "");
                            String main_version_code = version_code.split("[.]")[0];
                            if (Integer.parseInt(main_version_code) >= 5) {
                                data_obj.putString("SDKVersion", "5");
                            } else {
                                data_obj.putString("SDKVersion", "2");
                            }
                        }

                        data_obj.putString("PluginName", act_user.getPluginName());
                        data_obj.putString("UserId", act_user.getUserId());
                        data_obj.putString("AccessToken", act_user.getAccessToken());
                        errorReason = "";
                        is_success = true;
                        isNeedRecord = true;
                        break;
                    case 3://login timeout
                        // Codes 3 to 6 keep the plugin's message when it has one and fall back to
                        // a fixed default reason only when msg is empty.
                        if (msg.isEmpty()) {
                            errorReason = "登录超时";
                        }
                        isNeedRecord = true;
                        break;
                    case 4://already logged in
                        if (msg.isEmpty()) {
                            errorReason = "无需重复登录";
                        }
                        isNeedRecord = true;
                        break;
                    case 5://login failed
                        if (msg.isEmpty()) {
                            errorReason = "登录失败";
                        }
                        isNeedRecord = true;
                        break;
                    case 6://login cancel
                        if (msg.isEmpty()) {
                            errorReason = "取消登录";
                        }
                        isNeedRecord = true;
                        break;
                    case 7: //logout
                        // Returns right away, so logout sends no React event and records no login
                        // analytics.
                        ComponentService.getInstance().callToLogoutCallback();
                        return;
                }

                // Set only for codes 2 to 6, so login analytics cover success and the four failure
                // outcomes.
                if (isNeedRecord) {
                    long startTime = ComponentService.getInstance().getStartThirdLoginTime();
                    long endTime = System.currentTimeMillis();
                    String xsdkName = ((InterfaceUser) act).getPluginName();
                    String channelName = "";
                    // Matching is case-insensitive against fixed plugin names; any name not listed
                    // is reported under its lower-cased plugin name instead.
                    if (xsdkName.toLowerCase().equals("txysdk") || xsdkName.toLowerCase().equals("yingyongbao")) {
                        channelName = "应用宝";
                    } else if (xsdkName.toLowerCase().equals("honor")) {
                        channelName = "荣耀";
                    } else if (xsdkName.toLowerCase().equals("vivo") || xsdkName.toLowerCase().equals("vivonet")) {
                        channelName = "Vivo";
                    } else if (xsdkName.toLowerCase().equals("oppo")) {
                        channelName = "Oppo";
                    } else if (xsdkName.toLowerCase().equals("wechat") || xsdkName.toLowerCase().equals("weixin")) {
                        channelName = "微信";
                    } else if (xsdkName.toLowerCase().equals("huawei")) {
                        channelName = "华为";
                    }
                    if (channelName.isEmpty()) {
                        channelName = xsdkName.toLowerCase();
                    }
                    // Elapsed milliseconds since the stored third-party login start. Example:
                    // start 1000, end 3456 gives 2456 ms, formatted with Locale.US as "2.456" and
                    // parsed back to 2.456 seconds. The US locale keeps the decimal point a dot so
                    // that parseDouble accepts it.
                    double consumingTime = endTime - startTime;
                    String formatConsumingTime = String.format(Locale.US, "%.3f", consumingTime / 1000);
                    double time_consuming = Double.parseDouble(formatConsumingTime);

                    JSONObject data_json = new JSONObject();
                    data_json.put("xsdk_name", xsdkName);
                    data_json.put("xsdk_is_success", is_success);
                    data_json.put("kms_third_platform_name", channelName);
                    data_json.put("xsdk_fail_reason", errorReason);
                    data_json.put("xsdk_time_consuming", time_consuming);
                    AnalyticsService.getInstance().logEventWithJson("xsdk_complete_login", data_json.toString());
                }

                //close game
                if (nCode == 12) {
                    // Code 12 still falls through to the React event below after the exit request.
                    ComponentService.getInstance().tryExitApp();
                }

                // The event is skipped when no React context is current, so JavaScript gets no
                // user callback in that case.
                if (ComponentService.getInstance().getCurrentReactContext() != null) {
                    ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "XSDK_HANDLE_USER_CALLBACK", data_obj);
                }
            } else if (act instanceof InterfaceVerification) {
                // Verification uses 0 and 1 as init success and failure and 2 as the token result.
                class_name = ((InterfaceVerification) act).getPluginName() + "/Verification";
                version = ((InterfaceVerification) act).getPluginVersion();
                if (nCode == 0) {
                    isXSDKSuccess = true;
                    isRelatedToXSDK = true;
                } else if (nCode == 1) {
                    isRelatedToXSDK = true;
                    errorReason = msg;
                }

                // Code 9 logs a successful prelogin; any other code, including the init codes 0
                // and 1 and code 2, logs a failed prelogin with msg as the reason.
                if (nCode == 9) {
                    JSONObject data_json = new JSONObject();
                    data_json.put("kms_prelogin_is_success", true);
                    AnalyticsService.getInstance().logEventWithJson("kms_jverification_prelogin_result", data_json.toString());
                } else {
                    JSONObject data_json = new JSONObject();
                    data_json.put("kms_prelogin_is_success", false);
                    data_json.put("kms_prelogin_fail_reason", msg);
                    AnalyticsService.getInstance().logEventWithJson("kms_jverification_prelogin_result", data_json.toString());
                }

                WritableMap data_obj = Arguments.createMap();
                data_obj.putInt("Ret", nCode);
                data_obj.putString("Message", msg);
                // Plugin name and verification token are attached only for code 2; other codes
                // send just Ret and Message.
                if (nCode == 2) {
                    InterfaceVerification act_vrf = (InterfaceVerification) act;
                    data_obj.putString("PluginName", act_vrf.getPluginName());
                    data_obj.putString("Token", act_vrf.getVerificationToken());
                }

                if (ComponentService.getInstance().getCurrentReactContext() != null) {
                    ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "XSDK_HANDLE_VERIFICATION_CALLBACK", data_obj);
                }
            } else if (act instanceof InterfaceIAP) {
                // IAP uses 5 and 6 as init success and failure; 0, 1 and 2 are payment success,
                // failure and cancel.
                class_name = ((InterfaceIAP) act).getPluginName() + "/IAP";
                version = ((InterfaceIAP) act).getPluginVersion();
                if (nCode == 5) {
                    isRelatedToXSDK = true;
                    isXSDKSuccess = true;
                } else if (nCode == 6) {
                    isRelatedToXSDK = true;
                } else {
                    // Payment codes get a default reason only when msg is empty; code 0 thus
                    // carries a success text in errorReason, which later becomes the event
                    // Message.
                    if (nCode == 0) {
                        if (msg.isEmpty()) {
                            errorReason = "支付成功";
                        }
                    } else if (nCode == 1) {
                        if (msg.isEmpty()) {
                            errorReason = "支付失败";
                        }
                    } else if (nCode == 2) {
                        if (msg.isEmpty()) {
                            errorReason = "支付取消";
                        }
                    }
                }

                // While the user center is shown, every IAP code is treated as a replace-order
                // result: 0 succeeds, any other code fails. The return at the end also skips the
                // detail record and init count, even for codes 5 and 6.
                if (ComponentService.getInstance().getIsShowUser()) {
                    //user center replace order
                    if (nCode == 0) {
                        // A missing orderId or paymentType throws JSONException, which is caught
                        // here, so the callback analytics and the success or failure notice to
                        // PayController still run.
                        JSONObject replaceOrderInfo = PayController.instance().getAnalyticsReplaceOrderInfo();
                        try {
                            AnalyticsController.instance().analyticsXsdkCompleteReplaceOrder(replaceOrderInfo.getString("orderId"), replaceOrderInfo.getString("paymentType"), true, "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AnalyticsController.instance().analyticsReplaceOrderCallback(true, "", ((InterfaceIAP) act).getPluginName(), String.valueOf(nCode));
                        PayController.instance().replaceOrderSuccess();
                    } else {
                        // Falls back to a replace-order failure text only when no earlier reason
                        // was set; with an empty msg, codes 1 and 2 already have their payment
                        // defaults.
                        if (errorReason.isEmpty()) {
                            errorReason = "补单失败";
                        }
                        JSONObject replaceOrderInfo = PayController.instance().getAnalyticsReplaceOrderInfo();
                        try {
                            AnalyticsController.instance().analyticsXsdkCompleteReplaceOrder(replaceOrderInfo.getString("orderId"), replaceOrderInfo.getString("paymentType"), false, errorReason);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AnalyticsController.instance().analyticsReplaceOrderCallback(false, errorReason, ((InterfaceIAP) act).getPluginName(), String.valueOf(nCode));
                        PayController.instance().replaceOrderFailed(10403002, errorReason);
                    }
                    return;
                }
                // Code 9 ends the IAP branch with no analytics, no event and no detail record.
                if (nCode == 9) {
                    return;
                }

                //record IAP complete time consuming
                WritableMap data_obj = Arguments.createMap();
                // Init results (5 and 6) take the no-payment path: no recharge is logged for them.
                JSONObject analytics_info = isRelatedToXSDK ? null : PayController.instance().getAnalyticsInfo();
                try {
                    // With analytics_info null for codes 5 and 6, this line throws and the catch
                    // skips the rest of the block.
                    long start_time = analytics_info.getLong("start_time");
                    long end_time = System.currentTimeMillis();
                    long distance = end_time - start_time;
                    double consuming_time = (double) distance / 1000;
                    // Rounds seconds to at most three decimals and drops trailing zeros: 1500 ms
                    // gives 1.5, 1234 ms gives "1.234" and then 1.234.
                    DecimalFormat decimalFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
                    String temp_time = decimalFormat.format(consuming_time);

                    if (analytics_info.has("recharge_id")) {
                        // Turns a stored recharge_id such as "12" into the number 12. A
                        // non-numeric id throws, and the catch skips the remaining puts. The
                        // partially filled object is still logged below because analytics_info is
                        // not null.
                        analytics_info.put("recharge_id", Integer.parseInt(analytics_info.get("recharge_id").toString()));
                    }
                    analytics_info.put("xsdk_time_consuming", Double.parseDouble(temp_time));
                    // Only code 0 is a successful recharge.
                    analytics_info.put("xsdk_is_success", nCode == 0);
                    if (nCode != 0) {
                        analytics_info.put("xsdk_fail_reason", errorReason);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null from getAnalyticsInfo, or from the init path, suppresses the recharge
                // event; the React event below is still sent.
                if (analytics_info != null) {
                    AnalyticsController.instance().analyticsXsdkCompleteRecharge("xsdk_complete_recharge", analytics_info.toString());
                }

                data_obj.putInt("Ret", nCode);
                // Message here is errorReason rather than msg, so empty messages reach JavaScript
                // as the default texts set above.
                data_obj.putString("Message", errorReason);
                ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "XSDK_HANDLE_IAP_CALLBACK", data_obj);
            } else if (act instanceof InterfaceAnalytics) {
                // Analytics plugins have no React event; their init success also pushes default
                // properties into the plugin.
                class_name = ((InterfaceAnalytics) act).getPluginName() + "/Analytics";
                version = ((InterfaceAnalytics) act).getPluginVersion();
                if (nCode == 0) {
                    isXSDKSuccess = true;
                    isRelatedToXSDK = true;

                    // Built from the core config and environment. AppId, Stage and Host are added
                    // only when present in the config.
                    Hashtable<String, Object> kms_default_data = new Hashtable<>();
                    HashMap<String, String> config = CoreWrapper.getKmsConfig();
                    if (config.containsKey("AppId")) {
                        kms_default_data.put("app_id", config.get("AppId"));
                    }
                    if (config.containsKey("Stage")) {
                        kms_default_data.put("app_environment", config.get("Stage"));
                    }
                    if (config.containsKey("Host")) {
                        kms_default_data.put("app_host", config.get("Host"));
                    }
                    kms_default_data.put("spm", CoreWrapper.getSPM());
                    kms_default_data.put("channel_name", CoreWrapper.getChannel());
                    kms_default_data.put("app_language", CoreWrapper.getLanguageTag());
                    String capability = deviceinfo.getCPUAbi();
                    // Reports 64 when the ABI list contains a 64-bit ABI. Example:
                    // "arm64-v8a,armeabi-v7a," gives "64", and the trailing comma is removed,
                    // giving "arm64-v8a,armeabi-v7a" for "abi".
                    if (capability.indexOf("arm64-v8a") != -1 || capability.indexOf("x86_64") != -1) {
                        kms_default_data.put("system_digits", "64");
                    } else {
                        kms_default_data.put("system_digits", "32");
                    }
                    capability = capability.replaceAll(",$", "");
                    kms_default_data.put("abi", capability);
                    ((InterfaceAnalytics) act).setSuperProperties(kms_default_data);
                } else if (nCode == 1) {
                    isRelatedToXSDK = true;
                    errorReason = msg;
                }
            } else if (act instanceof InterfaceAds) {
                // Ads, risk control, push, crash and custom plugins share the 0 success and 1
                // failure init rule and only feed the detail record.
                class_name = ((InterfaceAds) act).getPluginName() + "/Ads";
                version = ((InterfaceAds) act).getPluginVersion();
                if (nCode == 0) {
                    isXSDKSuccess = true;
                    isRelatedToXSDK = true;
                } else if (nCode == 1) {
                    isRelatedToXSDK = true;
                    errorReason = msg;
                }
            } else if (act instanceof InterfaceShare) {
                // Share plugins use 4 and 5 as their init success and failure codes instead of 0
                // and 1.
                class_name = ((InterfaceShare) act).getPluginName() + "/Share";
                version = ((InterfaceShare) act).getPluginVersion();
                if (nCode == 4) {
                    isXSDKSuccess = true;
                    isRelatedToXSDK = true;
                } else if (nCode == 5) {
                    isRelatedToXSDK = true;
                    errorReason = msg;
                }
            } else if (act instanceof InterfaceRiskControl) {
                class_name = ((InterfaceRiskControl) act).getPluginName() + "/RiskControl";
                version = ((InterfaceRiskControl) act).getPluginVersion();
                if (nCode == 0) {
                    isXSDKSuccess = true;
                    isRelatedToXSDK = true;
                } else if (nCode == 1) {
                    isRelatedToXSDK = true;
                    errorReason = msg;
                }
            } else if (act instanceof InterfacePush) {
                class_name = ((InterfacePush) act).getPluginName() + "/Push";
                version = ((InterfacePush) act).getPluginVersion();
                if (nCode == 0) {
                    isXSDKSuccess = true;
                    isRelatedToXSDK = true;
                } else if (nCode == 1) {
                    isRelatedToXSDK = true;
                    errorReason = msg;
                }
            } else if (act instanceof InterfaceCrash) {
                class_name = ((InterfaceCrash) act).getPluginName() + "/Crash";
                version = ((InterfaceCrash) act).getPluginVersion();
                if (nCode == 0) {
                    isXSDKSuccess = true;
                    isRelatedToXSDK = true;
                } else if (nCode == 1) {
                    isRelatedToXSDK = true;
                    errorReason = msg;
                }
            } else if (act instanceof InterfaceCustom) {
                class_name = ((InterfaceCustom) act).getPluginName() + "/Custom";
                version = ((InterfaceCustom) act).getPluginVersion();
                if (nCode == 0) {
                    isXSDKSuccess = true;
                    isRelatedToXSDK = true;
                } else if (nCode == 1) {
                    isRelatedToXSDK = true;
                    errorReason = msg;
                }
            }

            // A plugin reporting an empty name or version is neither recorded nor counted, so it
            // cannot advance initCount toward the plugin total.
            if (isRelatedToXSDK && !class_name.isEmpty() && !version.isEmpty()) {
                item.put("xsdk_detail.xsdk_name", class_name);
                item.put("xsdk_detail.xsdk_version", version);
                item.put("xsdk_detail.xsdk_is_success", isXSDKSuccess);
                if (!isXSDKSuccess) {
                    // Keys keep the dotted "xsdk_detail." prefix inside each entry; the error
                    // reason is written only for failed entries.
                    item.put("xsdk_detail.xsdk_error_reason", errorReason);
                }
                xsdkDetail.put(item);

                // Re-puts the same array under the same key, so mXSDKInfos still exposes the
                // updated array.
                mXSDKInfos.put("xsdk_detail", xsdkDetail);
                initCount += 1;

                // Checked only when an entry is counted, so initXSDKFinish runs once, when the
                // count reaches the plugin count. A duplicate counted entry moves initCount past
                // the target, and it never matches after that.
                if (AgentManager.getInstance().checkValidPlugins() == initCount)
                {
                    PluginWrapper.initXSDKFinish();
                }
            }
        } catch (Exception e) {
            // Exceptions from any branch are printed and swallowed, so the plugin that called back
            // never sees a failure from this method.
            e.printStackTrace();
        }
    }
}
