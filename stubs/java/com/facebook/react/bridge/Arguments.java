// Stand-in for React Native's bridge: makes maps for JS, and turns what JS passes (lists and
// maps) into ReadableArray and ReadableMap as the bridge does.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }

    @SuppressWarnings("unchecked")
    public static Object fromJava(Object value) {
        if (value instanceof List) {
            return new ReadableArray((List<?>) value);
        }
        if (value instanceof Map) {
            WritableMap map = new WritableMap();
            map.values.putAll((Map<String, Object>) value);
            return map;
        }
        return value;
    }
}
