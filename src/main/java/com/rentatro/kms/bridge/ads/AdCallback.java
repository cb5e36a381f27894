/*
 * Callback through which the ad layer reports each request's result by its instance id.
 */
package com.rentatro.kms.bridge.ads;

/**
 * Result of one ad request, keyed by the request's instance id.
 */
@FunctionalInterface
public interface AdCallback {
    void onVideoResult(String instanceId, int code, String msg);
}
