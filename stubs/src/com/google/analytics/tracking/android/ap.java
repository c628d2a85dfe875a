package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics hit builder: b() starts a screen hit, a(String, String) sets a field
 * and a() gives the hit's fields.
 */
public class ap {

    private final Map<String, String> fields = new HashMap<String, String>();

    public static ap b() {
        return new ap();
    }

    public ap a(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public Map<String, String> a() {
        return fields;
    }
}
