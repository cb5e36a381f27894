/*
 * Single callback that the consent views use to pass a pressed button's title and message.
 */
package com.rentatro.kms.compliance;

/**
 * A button pressed in the user agreement or privacy policy view.
 */
public interface ComplianceClickCallback {
    void onBtnClicked(String title, String msg);
}
