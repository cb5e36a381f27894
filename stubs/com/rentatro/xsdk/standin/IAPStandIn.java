// Stand-in for a channel's billing SDK (the XSDK IAP adapter): no payment is ever taken, so every
// order answers unpaid (code 1) unless a test's own call IAPStandIn.setPaidForTest(true) makes it
// pay (code 0). Orders are kept by "order_no" with status "1" paid or "0" unpaid. Results go through
// PluginWrapper.onActionResult like a real adapter: 5/6 init, 0 paid, 1 unpaid. replaceOrder (the
// user center's order replacement) answers 0 for an order kept as paid, 1 for an unpaid or unknown one.
package com.rentatro.xsdk.standin;

import android.content.Context;

import com.rentatro.xsdk.InterfaceIAP;
import com.rentatro.xsdk.PluginWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IAPStandIn implements InterfaceIAP {
    private static final String PLUGIN_NAME = "standin_iap";
    private static volatile boolean paidForTest = false;
    private final Map<String, HashMap<String, String>> orders = new ConcurrentHashMap<>();

    public IAPStandIn(Context context) {
        String appId = PluginWrapper.getPluginConfig(PLUGIN_NAME).get("appId");
        boolean ok = appId != null && !appId.isEmpty();
        PluginWrapper.onActionResult(this, ok ? 5 : 6, ok ? "init success" : "iap appId is empty");
    }

    /** For tests only: whether later orders are paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    @Override
    public void payForProduct(Hashtable<String, String> productInfo) {
        boolean paid = paidForTest;
        HashMap<String, String> order = new HashMap<>(productInfo);
        order.put("status", paid ? "1" : "0");
        if (productInfo.containsKey("order_no")) {
            orders.put(productInfo.get("order_no"), order);
        }
        PluginWrapper.onActionResult(this, paid ? 0 : 1, paid ? "paid" : "unpaid");
    }

    /** A copy of the order's info, or an empty map for an unknown order. */
    @Override
    public HashMap<String, String> getOrderInfoByOrderNo(String orderNo) {
        HashMap<String, String> order = orderNo == null ? null : orders.get(orderNo);
        return order == null ? new HashMap<>() : new HashMap<>(order);
    }

    public void replaceOrder(HashMap<String, String> orderInfo) {
        boolean paid = "1".equals(getOrderInfoByOrderNo(orderInfo.get("order_no")).get("status"));
        PluginWrapper.onActionResult(this, paid ? 0 : 1, paid ? "order replaced" : "order unpaid");
    }

    @Override
    public boolean isSupportFunction(String functionName) {
        return Arrays.stream(getClass().getMethods()).anyMatch(m -> m.getName().equals(functionName));
    }

    @Override
    public String getPluginName() { return PLUGIN_NAME; }

    @Override
    public String getPluginVersion() { return "1.0.0"; }
}
