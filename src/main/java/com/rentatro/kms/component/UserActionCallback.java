package com.rentatro.kms.component;

/**
 * Results of the user center for the game side.
 */
public interface UserActionCallback {
    // The user logged out in the user center.
    void LogoutCallback();
}
