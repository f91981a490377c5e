// Stand-in for React Native's bridge: a JS array handed to Java.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class ReadableArray {
    private final List<Object> values;

    ReadableArray(List<?> values) {
        this.values = new ArrayList<Object>(values);
    }

    public int size() {
        return values.size();
    }

    public String getString(int index) {
        return (String) values.get(index);
    }

    public ReadableMap getMap(int index) {
        return (ReadableMap) Arguments.fromJava(values.get(index));
    }
}
