package com.quaverio.utils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Carries one share spec (a map from JS) in an intent's extras.
 */
public class MyMap implements Serializable {

    private HashMap<String, Object> map;

    /**
     * Keeps the given map itself; serializing the extra only works when every value in it is
     * serializable too.
     */
    public MyMap(HashMap<String, Object> map) {
        this.map = map;
    }

    public HashMap<String, Object> getMap() {
        return map;
    }
}
