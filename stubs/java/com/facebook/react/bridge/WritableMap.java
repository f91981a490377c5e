// Stand-in for React Native's bridge: a map that Java sends to JS.
package com.facebook.react.bridge;

public class WritableMap extends ReadableMap {
    public void putString(String key, String value) {
        values.put(key, value);
    }
}
