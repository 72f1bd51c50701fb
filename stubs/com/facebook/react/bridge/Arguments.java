// Stand-in for React Native (not the real library): its bridge needs native libraries built only
// for Android devices, so this plain Java class lets the app's native side build and run on the JVM.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

/** Makes the maps and arrays that cross to JavaScript, here over plain Java collections. */
public class Arguments {

    /**
     * Gives a HashMap-backed map, where React Native's createMap gives a WritableNativeMap.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
        @Override
        public boolean hasKey(String name) {
            return containsKey(name);
        }

        @Override
        public String getString(String name) {
            return (String) get(name);
        }

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }
    }

    public static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
        @Override
        public void pushMap(WritableMap map) {
            add(map);
        }
    }
}
