package com.rentatro.kms.component;

import java.util.List;

/**
 * Results of the payment component for the game side.
 */
public interface IAPActionCallback {
    void onPaySuccess();

    void onPayFailed(int code, String msg);

    void onReplaceOrderSuccess();

    void onReplaceOrderFailed(int code, String msg);

    void onGetSubscriptioResult(boolean success, List list);

    void onGetSKUSuccessed(boolean success, String result);
}
