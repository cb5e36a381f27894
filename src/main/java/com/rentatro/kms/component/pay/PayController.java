/*
 * Bridges in-app payments between the native plugins from AgentManager, the React Native layer and
 * the Java client's IAPActionCallback, through one lazily created shared instance. A purchase
 * enters through pay, which may show the component view, logs the start and forwards the order to
 * React Native as an IAP_NATIVE_PAY_IN_KMS event. React then calls payInSDK with the chosen
 * payment type, which hands a string table to the plugin's payForProduct. Replacement orders go
 * through replaceOrder, which fetches stored order info and passes it to the plugin's replaceOrder
 * method found by reflection. Failures are reported through replaceOrderFailed, and fields keep
 * the last pay request and analytics snapshots for later readers.
 */
package com.rentatro.kms.component.pay;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.IAPActionCallback;
import com.rentatro.kms.component.analytic.AnalyticsController;
import com.rentatro.kms.component.module.ComponentReactEventModule;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceIAP;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class PayController {
    /**
     * Created by instance() on its first call and reused afterwards; the public constructor can
     * still make separate objects, which would not see this instance's fields.
     */
    private static PayController mInstance = null;

    /**
     * Set at the start of each replaceOrder call, before any plugin call, so getReplaceOrderId can
     * read the id back while the plugin works; starts as an empty string.
     */
    private String replaceOrderId = "";
    /**
     * Built by payInSDK for the last order sent to a plugin; null until then.
     */
    private JSONObject mAnalyticsInfo;
    /**
     * Built only by the four-argument replaceOrder; null until it runs.
     */
    private JSONObject mAnalyticsReplaceOrderInfo;
    /**
     * The last map passed to pay, kept by reference, so isNewBie reads the same object, including
     * any voucherAmount key that payInKms added.
     */
    private HashMap<String, Object> mPayInfo = new HashMap<>();

    public PayController() {}

    public static PayController instance() {
        if(mInstance == null) {
            mInstance = new PayController();
        }
        return mInstance;
    }

    public JSONObject getAnalyticsReplaceOrderInfo() {
        return mAnalyticsReplaceOrderInfo;
    }

    public JSONObject getAnalyticsInfo() {
        return mAnalyticsInfo;
    }

    public String getReplaceOrderId() {
        return replaceOrderId;
    }

    public void setReplaceOrderId(String orderId) {
        replaceOrderId = orderId;
    }

    /**
     * Asks the current IAP plugin for the order's info. It returns a new empty map when there is
     * no plugin, when the plugin's lower-cased name is one of the two excluded names, or when the
     * plugin does not report getOrderInfoByOrderNo as supported. A plugin that answers null also
     * yields an empty map rather than null.
     */
    public HashMap<String, String> getOrderInfoByOrderId(String orderId) {
        InterfaceIAP agentIAP = AgentManager.getInstance().getIAPPlugin();
        String paymentType = "";
        if(agentIAP != null) {
            // Lower-casing makes the name checks below ignore case, so a name that differs only in
            // letter case is excluded too.
            paymentType = agentIAP.getPluginName().toLowerCase();
        }

        if (agentIAP == null || paymentType.equals("alipay") || paymentType.equals("wechat") || !agentIAP.isSupportFunction("getOrderInfoByOrderNo")) {
            return new HashMap<>();
        }

        return agentIAP.getOrderInfoByOrderNo(orderId) == null ? new HashMap<>() : agentIAP.getOrderInfoByOrderNo(orderId);
    }

    /**
     * Replays an order to the current plugin. It records the id, looks up the stored info, logs
     * the replacement and its start to analytics, stores an orderId/paymentType snapshot, then
     * invokes the plugin's replaceOrder(HashMap). A missing plugin or any exception reports
     * failure both to analytics and through replaceOrderFailed.
     */
    public void replaceOrder(String orderId, String productId, String price, String totalFeeInCNY) {
        /*
          补单: 根据 orderId 查询订单信息后重新传回给 sdk
         */
        Boolean result = false;
        InterfaceIAP agentIAP = AgentManager.getInstance().getIAPPlugin();
        if(agentIAP != null) {
            // Returns silently here, so neither analytics nor replaceOrderFailed fires and a
            // caller waiting for a callback gets none.
            if(!agentIAP.isSupportFunction("replaceOrder")) {
                return;
            }
            try {
                setReplaceOrderId(orderId);

                //根据 orderId 去查询 orderInfo
                HashMap<String, String> orderInfo = getOrderInfoByOrderId(orderId);

                AnalyticsController.instance().analyticsReplaceOrder(orderId, agentIAP.getPluginName(),
                        productId, price, orderInfo, totalFeeInCNY);
                AnalyticsController.instance().analyticsXsdkStartReplaceOrder(orderId, agentIAP.getPluginName());

                mAnalyticsReplaceOrderInfo = new JSONObject();
                try {
                    mAnalyticsReplaceOrderInfo.put("orderId", orderId);
                    mAnalyticsReplaceOrderInfo.put("paymentType", agentIAP.getPluginName());

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Looked up on the plugin's runtime class, so it must be a public replaceOrder
                // taking exactly HashMap. A missing method throws NoSuchMethodException, and an
                // exception inside the plugin arrives wrapped in InvocationTargetException; both
                // land in the catch below.
                Method method = agentIAP.getClass().getMethod("replaceOrder", HashMap.class);
                method.invoke(agentIAP, orderInfo);

            } catch(Exception ex) {

                // result is still false on this path, so the callback is logged as a failure with
                // status "1".
                AnalyticsController.instance().analyticsReplaceOrderCallback(result, "KMS ReplaceOrder Fail", orderId, String.valueOf(1));

                PayController.instance().replaceOrderFailed(10403001, "");
            }
        }else {
            AnalyticsController.instance().analyticsReplaceOrderCallback(result, "KMS ReplaceOrder Fail", orderId, String.valueOf(1));

            PayController.instance().replaceOrderFailed(10403001, "");
        }
    }

    /**
     * Same replay as the other overload, but for a plugin picked by name, with no support check
     * and no analytics; a missing plugin returns without any failure callback.
     * getOrderInfoByOrderId still queries the current plugin, not the named one.
     */
    public void replaceOrder(String pluginName, String orderId) {
        /*
          补单: 根据 orderId 查询订单信息后重新传回给 sdk
         */
        InterfaceIAP agentIAP = AgentManager.getInstance().getIAPPlugin(pluginName);
        if(agentIAP == null) {
            return;
        }

        try {
            setReplaceOrderId(orderId);
             //根据 orderId 去查询 orderInfo
            HashMap<String, String> orderInfo = getOrderInfoByOrderId(orderId);

            Method method = agentIAP.getClass().getMethod("replaceOrder", HashMap.class);
            method.invoke(agentIAP, orderInfo);

        } catch(Exception ex) {
            PayController.instance().replaceOrderFailed(10403001, "");
        }
    }

    /**
     * Notifies both listeners of a failed replacement. React Native gets the event with an empty
     * map, so ret and msg reach only the Java callback, which is skipped when none is registered.
     */
    public void replaceOrderFailed(int ret, String msg) {
        //send msg to react-native
        WritableMap emptyMap = Arguments.createMap();
        ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "USER_NATIVE_REPLACE_ORDER_FAILED", emptyMap);

        //send msg to  client (java client)
        IAPActionCallback iapCallback = ComponentService.getInstance().getIapCallback();
        if(iapCallback != null) {
            iapCallback.onReplaceOrderFailed(ret, msg);
        }
    }

    /**
     * Success counterpart of replaceOrderFailed: same two listeners, same order, no payload.
     */
    public void replaceOrderSuccess() {
        //send msg to react-native
        WritableMap emptyMap = Arguments.createMap();
        ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "USER_NATIVE_REPLACE_ORDER_SUCCESS", emptyMap);

        //send msg to cp(java client)
        IAPActionCallback iapCallback = ComponentService.getInstance().getIapCallback();
        if(iapCallback != null) {
            iapCallback.onReplaceOrderSuccess();
        }
    }

    public void pay(HashMap<String, Object> payInfo) {
        // A missing key shows the view, and Boolean true shows it. Boolean false or the string
        // "true" does not, because equals(true) compares against a Boolean.
        if(payInfo.get("isNeedPayView") == null || payInfo.get("isNeedPayView").equals(true)) {
            ComponentService.getInstance().tryShowComponentView();
        }
        AnalyticsController.instance().kmsNativeStartRecharge(payInfo);
        payInKms(payInfo);
    }

    private void payInKms(HashMap<String, Object> payInfo) {
        mPayInfo = payInfo;

        if(payInfo.containsKey("amount") && !payInfo.containsKey("voucherAmount")) {
            // Converts amount into an integer count of hundredths using BigDecimal built from its
            // text, so 6.5 becomes 650 without float rounding. intValue drops any remainder, so
            // 0.015 becomes 1. An existing voucherAmount is left alone, and the new key is written
            // into the caller's map.
            payInfo.put("voucherAmount", (new BigDecimal(payInfo.get("amount").toString())).multiply(new BigDecimal(100)).intValue());
        }

        WritableMap wm = Arguments.createMap();
        // Only String, Integer, Boolean and Double values keep their type; any other type, such as
        // Long, Float or a nested map, is sent as null.
        for (Map.Entry<String, Object> entry : payInfo.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if(value.getClass().equals(String.class)) {
                wm.putString(key, (String)value);
            } else if (value.getClass().equals(Integer.class)) {
                wm.putInt(key, (Integer)value);
            } else if (value.getClass().equals(Boolean.class)) {
                wm.putBoolean(key, (Boolean)value);
            } else if (value.getClass().equals(Double.class)) {
                wm.putDouble(key, (Double)value);
            } else {
                wm.putNull(key);
            }
        }
        ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "IAP_NATIVE_PAY_IN_KMS", wm);
    }

    /**
     * Reads the newbie flag from the last pay request; false when no pay has happened or the key
     * is absent.
     */
    public boolean isNewBie() {
        if (mPayInfo.containsKey("newbie")) {
            return (boolean) mPayInfo.get("newbie");
       } else {
            return false;
        }
    }

    public void payInKmsSuccessful() {
        //send msg to cp(java client)
        IAPActionCallback iapCallback = ComponentService.getInstance().getIapCallback();
        if(iapCallback == null) {
            return;
        }
        iapCallback.onPaySuccess();
    }

    public void payInKmsFailed(HashMap result) {
        // Ret may be a number or numeric text; going through Double accepts both, so Integer
        // 10401001 becomes "10401001" and then 10401001, and "3.0" becomes 3. Message is null when
        // the key is absent.
        int ret = Double.valueOf(result.get("Ret").toString()).intValue();
        String message = (String)result.get("Message");
        //send msg to cp(java client)
        IAPActionCallback iapCallback = ComponentService.getInstance().getIapCallback();
        if(iapCallback == null) {
            return;
        }
        iapCallback.onPayFailed(ret, message);
    }

    /**
     * Sends one order to the plugin named by payment_type_name. The two local types skip the
     * plugin and answer React Native at once with Ret 0. An unknown plugin goes to payInKmsFailed
     * instead.
     */
    public void payInSDK(String payment_type_name, HashMap<String, Object> payInfo) {
        if(payment_type_name.equals("cash_coin") || payment_type_name.equals("privilege")) {
            WritableMap wm = Arguments.createMap();
            wm.putInt("Ret", 0);
            wm.putString("Message", "");
            ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "XSDK_HANDLE_IAP_CALLBACK", wm);
            return;
        }

        InterfaceIAP agentIAP = AgentManager.getInstance().getIAPPlugin(payment_type_name);
        if(agentIAP == null) {
            HashMap pluginError = new HashMap();
            pluginError.put("Ret", 10401001);
            pluginError.put("Message", "config pay plugin error");
            payInKmsFailed(pluginError);
            return;
        }
        // A non-empty payUrl stops here, before the analytics snapshot, so mAnalyticsInfo keeps
        // the previous order's data.
        if(payInfo.containsKey("payUrl") && !((String) payInfo.get("payUrl")).isEmpty()) {
            return;
        }
        Hashtable<String , String> hashtable = new Hashtable<String , String>();
        for (Map.Entry<String, Object> entry : payInfo.entrySet()) {
            // Plugins take only strings, so nested maps become JSON text and other values their
            // toString; for example, Boolean true becomes "true".
            String value = entry.getValue() instanceof Map ? new JSONObject((Map) entry.getValue()).toString() : entry.getValue().toString();
            hashtable.put(entry.getKey(), value);
        }
        // Overrides any newbie key that came in payInfo with ComponentService's own value.
        hashtable.put("newbie",  String.valueOf(ComponentService.getInstance().isNewBie()));

        mAnalyticsInfo = new JSONObject();
        try {
            if(payInfo.containsKey("order_no")) {
                mAnalyticsInfo.put("payment_order_id", payInfo.get("order_no"));
            }

            if(payInfo.containsKey("recharge_id")) {
                // A non-numeric recharge_id throws here, and the catch then skips the remaining
                // puts, so kms_payment_type_name and start_time are missing; the partial snapshot
                // is still logged and the payment still goes ahead.
                mAnalyticsInfo.put("recharge_id", Integer.parseInt(payInfo.get("recharge_id").toString()));
            }

            if(payInfo.containsKey("product_id")) {
                mAnalyticsInfo.put("product_id", payInfo.get("product_id"));
            }

            if(payInfo.containsKey("recharge_name")) {
                mAnalyticsInfo.put("recharge_name", payInfo.get("recharge_name"));
            }

            if(payInfo.containsKey("kms_recharge_num")) {
                mAnalyticsInfo.put("kms_recharge_num", payInfo.get("kms_recharge_num"));
            }

            if(payInfo.containsKey("kms_recharge_amount_type")) {
                mAnalyticsInfo.put("kms_recharge_amount_type", payInfo.get("kms_recharge_amount_type"));
            }

            mAnalyticsInfo.put("kms_payment_type_name", payment_type_name);
            mAnalyticsInfo.put("start_time", System.currentTimeMillis());
        } catch (Exception e){
            e.printStackTrace();
        }
        AnalyticsController.instance().analyticsXsdkStartRecharge("xsdk_start_recharge",mAnalyticsInfo.toString());
        agentIAP.payForProduct(hashtable);
    }
}
