package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the analytics client, with the calls the app makes: a(Context) gives the client,
 * d() its logger, a(ao) sets the log level, a(String, String) gives a tracker and a(Map) sends a
 * hit. The analytics service is not here, so nothing is sent.
 */
public class aj {

    private static aj instance = null;

    public static aj a(Context context) {
        if (instance == null)
            instance = new aj();
        return instance;
    }

    public aj d() {
        return this;
    }

    public void a(ao level) {
    }

    public aj a(String trackingId, String name) {
        return this;
    }

    public void a(Map<String, String> hit) {
    }
}
