// Stand-in for React Native's JavaScriptModule: marker for interfaces implemented on the JS side.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
