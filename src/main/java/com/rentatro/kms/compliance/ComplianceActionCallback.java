/*
 * Single callback through which the compliance flow reports its outcome code and message.
 */
package com.rentatro.kms.compliance;

/**
 * Result of the compliance flow: code 1 when the user agreed (or it was not needed), 2 when not.
 */
public interface ComplianceActionCallback {
    void onComplianceResult(int code, String msg);
}
