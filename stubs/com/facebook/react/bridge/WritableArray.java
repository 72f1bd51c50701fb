// Stand-in for React Native (not the real library): its bridge needs native libraries built only
// for Android devices, so this plain Java class lets the app's native side build and run on the JVM.
package com.facebook.react.bridge;

/**
 * Unlike React Native's, not a ReadableArray.
 */
public interface WritableArray {
    void pushMap(WritableMap map);
}
