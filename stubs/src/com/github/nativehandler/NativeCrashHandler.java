package com.github.nativehandler;

import android.content.Context;

/**
 * Stand-in for the native crash reporter, which hooks the signals of the native engine. The
 * engine is not here, so there is no native code to watch and registering does nothing.
 */
public class NativeCrashHandler {

    public void registerForNativeCrash(Context context) {
    }
}
