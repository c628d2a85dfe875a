package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the push client's clean-up when the app's activity ends. The stand-in keeps no
 * receivers or timers, so there is nothing to release.
 */
public final class a {

    public static void b(Context context) {
    }
}
