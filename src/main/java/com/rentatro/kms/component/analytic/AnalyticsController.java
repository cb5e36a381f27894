/*
 * Forwards registration, login and payment analytics to the analytics plugins that AgentManager
 * holds, plus the user id to its crash plugin. Most event methods build a JSONObject from their
 * arguments and pass its string to analyticsLogEventWithJson, which reflectively calls
 * logEventWithJsonString on each plugin that reports support for it. setUserProperties and
 * setSharedProperties reach the plugins in the same reflective way. The singleton keeps state
 * between calls: the register event id read from developer info, and the recharge amount recorded
 * by analyticsReplaceOrder and later reported by analyticsReplaceOrderCallback, so the initiate
 * call must come first for the amount to appear.
 */
package com.rentatro.kms.component.analytic;

import com.rentatro.kms.component.pay.PayController;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceAnalytics;
import com.rentatro.xsdk.InterfaceCrash;
import com.rentatro.xsdk.PluginWrapper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsController {
    /**
     * Empty until setRegisterEventId finds a configured id; while it is empty doRegisterEvent logs
     * nothing.
     */
    private String strRegisterEventId = "";
    /**
     * Created on the first call to instance() and reused afterwards, which is what lets the
     * recharge fields carry over from one call to the next.
     */
    private static AnalyticsController mInstance = null;
    /**
     * Sent as kms_recharge_amount_type; nothing in this class reassigns it, so the emptiness check
     * in analyticsReplaceOrderCallback always passes.
     */
    private String mRechargeAmountType = "USD";
    /**
     * Set only by analyticsReplaceOrder and never cleared, so a later completion callback reports
     * the most recently initiated amount.
     */
    private String mRechargeNum = "";

    public static AnalyticsController instance() {
        if (mInstance == null)
            mInstance = new AnalyticsController();
        return mInstance;
    }

    /**
     * If the key is absent the previous value stays, which is initially the empty string.
     */
    private void setRegisterEventId() {
        Hashtable<String,String> dict = PluginWrapper.getDeveloperInfo();
        if (dict.containsKey("AdjustRegistEventId")) {
            this.strRegisterEventId = dict.get("AdjustRegistEventId");
        }
    }

    public String getRegisterEventId () {
        return this.strRegisterEventId;
    }


    /**
     * Re-reads the event id on every call, then acts only when is_register is present;
     * Boolean.valueOf gives true only for "true" in any letter case, so "1" or "yes" logs nothing.
     */
    public void setRegisterAnalytics(HashMap dict) {
        setRegisterEventId();
        if (dict.containsKey("is_register")) {
            // The value must be a String or the cast throws ClassCastException.
            String strIsRegister = (String) dict.get("is_register");
            // Copying into a Hashtable throws NullPointerException if any key or value is null.
            Hashtable<String,Object> tableParam = new Hashtable<String, Object>(dict);
            Hashtable<String,String> tableAffv = new Hashtable<String ,String>();
            // Every entry, is_register included, is sent to the plugin as a string pair.
            for (Object key: tableParam.keySet()) {
                tableAffv.put(key.toString(), tableParam.get(key).toString());
            }
            this.doRegisterEvent(Boolean.valueOf(strIsRegister), tableAffv);
        }
    }

    /**
     * Sends the register event to the Adjust plugin, if a register event id is configured.
     */
    private void doRegisterEvent(boolean isRegister, Hashtable<String,String> diAdjustNativeAffValues) {
        String strThisRegisterEventId = getRegisterEventId();
        if (!isRegister || strThisRegisterEventId.equals("")) {
            return;
        }
        Hashtable<String, InterfaceAnalytics> tableAnalytics = AgentManager.getInstance().getAnalyticsPlugins();
        // Both casings are checked, so a plugin registered under either key gets the event, and
        // one registered under both would log it twice.
        if (tableAnalytics.containsKey("Adjust")) {
            tableAnalytics.get("Adjust").logEvent(getRegisterEventId(), diAdjustNativeAffValues);
        }
        if (tableAnalytics.containsKey("adjust")) {
            tableAnalytics.get("adjust").logEvent(getRegisterEventId(), diAdjustNativeAffValues);
        }
    }

    public void kmsNativeStartRecharge(HashMap params) {
        // Starts from a copy of all params, so original keys such as item_name are sent alongside
        // the renamed ones added below.
        JSONObject json = new JSONObject(params);
        try {
            if (params.containsKey("recharge_id")) {
                // A non-numeric recharge_id throws NumberFormatException, which the JSONException
                // handler does not catch.
                json.put("recharge_id", Integer.parseInt(params.get("recharge_id").toString()));
            }
            // A missing source key yields null, and org.json drops the key on a null put, so
            // absent params do not appear in the output.
            json.put("recharge_name", params.get("item_name"));
            json.put("kms_payment_type_name", params.get("channel"));
            json.put("kms_recharge_num", params.get("amount"));
            json.put("kms_recharge_is_auto_exchange",params.get("mall_auto_exchange"));
            json.put("auto_exchange_item_id",params.get("mall_item_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.analyticsLogEventWithJson("kms_native_start_recharge", json.toString());
    }

    /**
     * Hands the same user id to every analytics plugin's login and, when a crash plugin exists, to
     * its user identifier.
     */
    public void loginAnalytics(String userId) {
        Hashtable<String, InterfaceAnalytics> analyticsPlugins =
                AgentManager.getInstance().getAnalyticsPlugins();
        for (String key: analyticsPlugins.keySet()) {
            analyticsPlugins.get(key).login(userId);
        }
        InterfaceCrash interfaceCrash = AgentManager.getInstance().getCrashPlugin();
        if (interfaceCrash != null)
            interfaceCrash.setUserIdentifier(userId);
    }

    /**
     * Reports the pending replace order, if any, and clears it.
     */
    public void analyticsReplaceOrderCallback(Boolean isSuccess,String reason,String channelid, String result_code){
        // The id is read and then cleared before reporting, so a second callback for the same
        // order finds an empty id and logs nothing.
        String orderId = PayController.instance().getReplaceOrderId();
        PayController.instance().setReplaceOrderId("");
        if(!orderId.isEmpty()){
            this.analyticsReplaceOrderCallback(isSuccess,reason,orderId,channelid, result_code);
        }
    }

    public void analyticsReplaceOrderCallback(Boolean isSuccess,String reason,String orderId,String channelid, String result_code) {
        try {
            JSONObject json = new JSONObject();
            json.put("payment_order_id", orderId);
            json.put("kms_is_success", isSuccess);
            json.put("kms_payment_type_name", channelid);
            json.put("kms_result_code", result_code);
            // isSuccess is unboxed here, so a null value throws NullPointerException.
            if(!isSuccess){
                json.put("kms_error_reason",reason);
            }
            if(!mRechargeNum.isEmpty()){
                // Parses the amount stored by analyticsReplaceOrder; for "9.99" the event carries
                // the number 9.99.
                json.put("kms_recharge_num", Double.parseDouble(mRechargeNum));
            }
            if(!mRechargeAmountType.isEmpty()){
                json.put("kms_recharge_amount_type", mRechargeAmountType);
            }

            this.analyticsLogEventWithJson("kms_complete_replace_order", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void analyticsReplaceOrder(String orderId, String channelid, String productId, String rechargeTime, HashMap<String, String> IAPInfo, String rechargeNum) {
        try {
            JSONObject json = new JSONObject();
            json.put("payment_order_id", orderId);
            // A non-numeric rechargeNum throws NumberFormatException before mRechargeNum is
            // updated, so the stored amount stays unchanged and nothing is logged.
            json.put("kms_recharge_num", Double.parseDouble(rechargeNum));
            json.put("kms_payment_type_name", channelid);
            json.put("kms_recharge_time",rechargeTime);
            json.put("kms_recharge_amount_type", mRechargeAmountType);
            // Kept as the raw string so the completion callback can parse and report it again.
            this.mRechargeNum = rechargeNum;
            this.analyticsLogEventWithJson("kms_initiate_replace_order", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void analyticsXsdkStartReplaceOrder(String orderId,String channelid) {
        try {
            JSONObject json = new JSONObject();
            json.put("payment_order_id", orderId);
            json.put("kms_payment_type_name", channelid);
            this.analyticsLogEventWithJson("xsdk_start_replace_order", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void analyticsXsdkCompleteReplaceOrder(String orderId,String channelid,boolean isSuccess,String reason) {
        try {
            JSONObject json = new JSONObject();
            json.put("payment_order_id", orderId);
            json.put("kms_payment_type_name", channelid);
            // The failure reason is added only when isSuccess is false.
            json.put("xsdk_is_success", isSuccess);
            if (!isSuccess) {
                json.put("xsdk_fail_reason", reason);
            }
            this.analyticsLogEventWithJson("xsdk_complete_replace_order", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's JSON string is forwarded unchanged under the caller's event id.
     */
    public void analyticsXsdkCompleteRecharge(String eventId,String json) {
        analyticsLogEventWithJson(eventId, json);
    }

    /**
     * The caller's JSON string is forwarded unchanged under the caller's event id.
     */
    public void analyticsXsdkStartRecharge(String eventId,String json) {
        analyticsLogEventWithJson(eventId, json);
    }

    /**
     * Calls logEventWithJsonString reflectively on every plugin that supports it.
     * @param eventName
     * @param jsonString
     */
    private void analyticsLogEventWithJson(String eventName,String jsonString) {
        Hashtable<String, InterfaceAnalytics> ht = AgentManager.getInstance().getAnalyticsPlugins();
        if(!ht.isEmpty()){
            InterfaceAnalytics base;
            for (Object key : ht.keySet()){
                base = ht.get(key);
                if (base.isSupportFunction("logEventWithJsonString")){
                    try {
                        // getDeclaredMethod looks only at the plugin's concrete class, so an
                        // inherited implementation is not found; the NoSuchMethodException is
                        // printed and the loop moves on to the next plugin.
                        base.getClass().getDeclaredMethod("logEventWithJsonString",String.class,String.class).invoke( base, eventName,jsonString);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Calls setUserProperties reflectively on every plugin that supports it.
     * @param attribute
     * @param contentMap
     */
    public void setUserProperties(String attribute, Hashtable<String, Object> contentMap) {
        Hashtable<String, InterfaceAnalytics> ht = AgentManager.getInstance().getAnalyticsPlugins();
        if(!ht.isEmpty()){
            InterfaceAnalytics base;
            for (Object key : ht.keySet()){
                base = ht.get(key);
                if (base.isSupportFunction("setUserProperties")){
                    try {
                        // The method is found the same way as in analyticsLogEventWithJson, so it
                        // must be declared on the plugin's own class; contentMap is passed through
                        // as given.
                        base.getClass().getDeclaredMethod("setUserProperties",String.class,Hashtable.class).invoke( base, attribute,contentMap);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void setSharedProperties(String key, Hashtable<String,Object> properties){
        Hashtable<String, InterfaceAnalytics> ht = AgentManager.getInstance().getAnalyticsPlugins();
        for (String propkey:ht.keySet()){
            if (ht.get(propkey) != null &&  ht.get(propkey).isSupportFunction("setSharedProperties")) {
                try {
                    // Exceptions are printed per plugin, so one plugin's failure does not stop the
                    // others from receiving the properties.
                    ht.get(propkey).getClass().getDeclaredMethod("setSharedProperties", String.class, Hashtable.class).invoke(ht.get(propkey), key, properties);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
