/*
 * Channel account calls: login, logout, a logged-in check, user id and access token, exit, and the
 * functions it supports.
 */
package com.rentatro.xsdk;

/**
 * Channel login plug-in. Results: 0/1 init, 2 login success, 3 timeout, 4 already logged in,
 * 5 failed, 6 cancelled, 7 logout, 12 the channel asks to close the game.
 */
public interface InterfaceUser {
    String getPluginName();

    String getPluginVersion();

    boolean isSupportFunction(String functionName);

    String getUserId();

    String getAccessToken();

    void login();

    void logout();

    boolean isLoggedIn();

    void exit();
}
