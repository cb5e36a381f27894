// Stand-in for React Native's BaseJavaModule: base of the Java native modules.
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
}
