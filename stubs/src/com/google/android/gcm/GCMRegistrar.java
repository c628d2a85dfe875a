package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Stand-in for the push client's registrar: the manifest check, the stored registration id and
 * the registration request to the push service. There is no push server here: a request is only
 * sent to the push service's package.
 */
public final class GCMRegistrar {

    static final String PERMISSION = "com.google.android.c2dm.permission.RECEIVE";
    static final String PREFERENCES = "com.google.android.gcm";

    /**
     * Throws IllegalStateException when the manifest does not ask for the push permission.
     */
    public static void a(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(PERMISSION)) {
                throw new IllegalStateException("Application does not request permission " + PERMISSION);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not read the package " + context.getPackageName());
        }
    }

    /**
     * The stored registration id, "" when there is none.
     */
    public static String d(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
    }

    /**
     * Asks the push service to register this app for the sender.
     */
    public static void a(Context context, String senderId) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    static void store(Context context, String registrationId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("regId", registrationId).commit();
    }
}
