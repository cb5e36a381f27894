/*
 * A share plug-in as declared here: only its name and version.
 */
package com.rentatro.xsdk;

public interface InterfaceShare {
    String getPluginName();

    String getPluginVersion();
}
