/*
 * Base for InterfaceRemoteConfig and InterfaceService: a plug-in's name and version.
 */
package com.rentatro.xsdk;

public interface InterfaceCustom {
    String getPluginName();

    String getPluginVersion();
}
