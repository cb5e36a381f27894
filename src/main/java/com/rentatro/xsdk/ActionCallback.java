/*
 * Single hook that receives each result as the plug-in object, a numeric code and a message.
 */
package com.rentatro.xsdk;

/**
 * Receives every plug-in result that reaches PluginWrapper.onActionResult.
 */
public interface ActionCallback {
    void onActionResult(Object plugin, int code, String msg);
}
