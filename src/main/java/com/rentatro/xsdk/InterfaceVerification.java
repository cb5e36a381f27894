/*
 * Checks support and pre-login state, starts verification, and gives out the token that
 * verification produced.
 */
package com.rentatro.xsdk;

/**
 * One-tap phone number verification plug-in. verify reports code 2 when a token is ready.
 */
public interface InterfaceVerification {
    String getPluginName();

    String getPluginVersion();

    boolean isSupportVerify();

    boolean isPreLogin();

    void verify();

    String getVerificationToken();
}
