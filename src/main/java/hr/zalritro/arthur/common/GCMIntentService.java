/*
 * Connects the app to push messaging and hands results to native code through
 * Natives.setMessagingDeviceToken: status 0 carries a registration id, and negative codes carry
 * either a reason text or the id the callback received. register checks the device and the
 * manifest, then reads the project id into the static projectId, which getSenderIds also returns.
 * With that id, register either starts registration or reports the id already held. a(Intent)
 * decodes a hex-encoded JSON payload. When the payload names an action, it either opens App at
 * once or posts a notification that opens App later.
 */
package hr.zalritro.arthur.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import hr.zalritro.arthur.common.encoding.DecodeException;
import hr.zalritro.arthur.common.encoding.HexEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    public static void register(Context context) {
        // Both unsupported cases are thrown inside this try so they share the one catch, which
        // reports status -1 and returns before any registrar call.
        try {
            if (Build.VERSION.SDK_INT < 8)
                throw new UnsupportedOperationException(
                        "Device must be at least API Level 8 (instead of "
                                + Build.VERSION.SDK_INT + ")");

            PackageManager pm = context.getPackageManager();
            try {
                // Only whether this package exists matters; the returned info is discarded, and a
                // missing package arrives as NameNotFoundException.
                pm.getPackageInfo("com.google.android.gsf", 0);
            } catch (NameNotFoundException e) {
                throw new UnsupportedOperationException(
                        "Device does not have package com.google.android.gsf");
            }
        } catch (UnsupportedOperationException e) {
            // GCM is not supported on this device
            Natives.setMessagingDeviceToken(-1, "GCM not supported on this device");
            return;
        }

        // An IllegalStateException here is reported as status -2 with a manifest message, and
        // registration stops.
        try {
            GCMRegistrar.a(context);
        } catch (IllegalStateException e) {
            Natives.setMessagingDeviceToken(-2, "manifest not properly configured");
            return;
        }
        loadProjectId(context);
        final String regId = GCMRegistrar.d(context);
        // Registration starts only when the id is empty and a project id is known. Every other
        // case reports status 0 with the current id, including an empty id when no project id
        // could be read.
        if (regId.length() == 0 && projectId != null) {
            GCMRegistrar.a(context, projectId);
        } else {
            Natives.setMessagingDeviceToken(0, regId);
        }
    }

    /**
     * Reads GCM_PROJECT_ID from this service's meta-data only while projectId is null. A missing
     * key or NameNotFoundException leaves it null, so a later call tries again.
     */
    private static void loadProjectId(Context context) {

        if (projectId == null) {
            ComponentName comp = new ComponentName(context, GCMIntentService.class);
            try {
                ServiceInfo service = context.getPackageManager().getServiceInfo(comp, PackageManager.GET_META_DATA);
                String id = service.metaData.getString("GCM_PROJECT_ID");
                if (id != null) {
                    projectId = id;
                }
            } catch (NameNotFoundException e) {
            }
        }
    }
    @Override
    protected final void a(Intent intent) {
        String data = intent.getStringExtra("message_data");
        if (data != null) {
            try {
                byte[] inb = HexEncoder.decode(data);
                String json = new String(inb);
                JSONObject udata = new JSONObject(json);
                JSONObject aps = udata.optJSONObject("aps");
                if (aps != null) {
                    String alert = aps.optString("alert", "Updates available!");
                    int badge = aps.optInt("badge", 1);
                    String action;
                    JSONObject obj = udata.optJSONObject("action");
                    boolean jsonDataAvailable = (obj != null);
                    if (jsonDataAvailable) {
                        action = obj.toString();
                    } else {
                        action = udata.optString("action");
                    }
                    if (action != null && action.length() != 0) {
                        Intent appIntent = new Intent(this, App.class);
                        // SINGLE_TOP with CLEAR_TOP reuses an existing App activity instead of
                        // stacking a new one.
                        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (jsonDataAvailable) {
                            appIntent.setData(Uri.parse("json://"));
                            appIntent.putExtra("json", action);
                        } else {
                            appIntent.setData(Uri.parse(action));
                        }
                        appIntent.setComponent(new ComponentName(this, App.class));
                        AppClass app = AppClass.getInstance();
                        // When isResumed() is true the activity starts directly; NEW_TASK is added
                        // because this start comes from a service context, not an activity.
                        if (app.isResumed()) {
                            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.startActivity(appIntent);
                        } else {

                            // Uses the same value as the notification id below. Posting under a
                            // fixed id replaces an earlier notification rather than adding
                            // another, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
                            // pending intent.
                            appIntent.putExtra("GCM_NOTIFICATION_ID", 819891);
                            PendingIntent pi = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder =
                                    new NotificationCompat.Builder(this)
                                            .setContentTitle(getText(StringIds.notificationTitle))
                                            .setContentText(alert)
                                            .setSmallIcon(IconResIds.icon)
                                            .setContentIntent(pi)
                                            .setNumber(badge)
                                            .setAutoCancel(false);
                            String sound = aps.optString("sound");
                            // Only the exact value default adds default sound and vibration; any
                            // other value, or an absent key, adds no defaults.
                            if (sound != null && sound.equals("default")) {
                                builder.setDefaults(Notification.DEFAULT_SOUND
                                            | Notification.DEFAULT_VIBRATE);
                            }
                            Notification notif = builder.build();
                            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(819891, notif);
                        }
                    }

                }
            } catch (final JSONException ex) {
            } catch (final DecodeException ex) {
            }
        }
    }

    /**
     * Reports status -4 with the message id it receives.
     */
    @Override
    protected final void a(String msgId) {
        Natives.setMessagingDeviceToken(-4, msgId);
    }

    /**
     * Static, so one successful manifest read serves register and every later getSenderIds call in
     * the process.
     */
    private static String projectId = null;

    /**
     * Returns a one-element array holding whatever projectId holds after the lookup.
     */
    @Override
    protected final String[] getSenderIds(Context context) {
        loadProjectId(context);
        return new String[] { projectId };
    }

    /**
     * Reports the received id with status 0, the same status register uses for an id it already
     * holds.
     */
    @Override
    protected final void b(String registrationId) {
        Natives.setMessagingDeviceToken(0, registrationId);
    }

    /**
     * Reports the received id with status -3.
     */
    @Override
    protected final void c(String registrationId) {
        Natives.setMessagingDeviceToken(-3, registrationId);
    }
}
