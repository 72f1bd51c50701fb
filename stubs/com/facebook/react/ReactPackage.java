// Stand-in for React Native (not the real library): its bridge needs native libraries built only
// for Android devices, so this plain Java class lets the app's native side build and run on the JVM.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** What an app hands React Native: the native modules JavaScript can call. */
public interface ReactPackage {
    /**
     * React Native's interface also declares createViewManagers.
     */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
