/*
 * Risk control plug-in: name, version, and a result text per scene.
 */
package com.rentatro.xsdk;

public interface InterfaceRiskControl {
    String getPluginName();

    String getPluginVersion();

    String getRiskControlResult(String scene);
}
