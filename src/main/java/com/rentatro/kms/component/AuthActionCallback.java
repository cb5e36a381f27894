/*
 * Game-side listener with one method per auth outcome: successes carry a HashMap of result data,
 * and failures carry a code and message.
 */
package com.rentatro.kms.component;

import java.util.HashMap;

/**
 * Results of the auth component (login, token refresh, real-name check, account data) for the
 * game side.
 */
public interface AuthActionCallback {
    /**
     * The maps are raw HashMaps, so this interface fixes neither their keys nor their value types.
     */
    void onLoginSuccessed(HashMap map);

    void onLoginFailed(int code, String msg);

    void onLogoutSuccessed();

    void onRefreshTokenSuccess(HashMap map);

    void onRefreshTokenFailed(int code, String msg);

    void onRealNameChecked(boolean success, HashMap map);

    void onBindingSuccessed(HashMap map);

    void onUnbindingSuccessed(HashMap map);

    void onGetUserDataSuccessed(HashMap map);

    void onUploadUserDataSuccessed(HashMap map);

    void onDeleteUserDataSuccessed(HashMap map);

    // The play time set through setPlayTimeAndStartTimer has run out.
    default void onAntiAddictionCallback() {
    }
}
