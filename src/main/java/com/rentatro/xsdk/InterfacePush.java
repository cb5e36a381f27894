/*
 * A push plug-in as declared here: only its name and version.
 */
package com.rentatro.xsdk;

public interface InterfacePush {
    String getPluginName();

    String getPluginVersion();
}
