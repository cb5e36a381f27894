/*
 * Declares the billing plug-in's calls: starting a payment from product info, looking up an order
 * by its number, and naming its supported functions.
 */
package com.rentatro.xsdk;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Billing plug-in. Results: 5/6 init, 0 paid, 1 failed, 2 cancelled.
 */
public interface InterfaceIAP {
    String getPluginName();

    String getPluginVersion();

    boolean isSupportFunction(String functionName);

    HashMap<String, String> getOrderInfoByOrderNo(String orderNo);

    void payForProduct(Hashtable<String, String> productInfo);
}
