package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the push client's service base: it hands the push service's intents to the
 * subclass. a(Intent) takes a message, b(String) a new registration id, c(String) the id that was
 * unregistered and a(String) a registration error; a retry registers again for getSenderIds.
 */
public abstract class GCMBaseIntentService extends IntentService {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String RETRY = "com.google.android.gcm.intent.RETRY";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.store(this, registrationId);
                b(registrationId);
            } else if (intent.hasExtra("unregistered")) {
                String old = GCMRegistrar.d(this);
                GCMRegistrar.store(this, "");
                c(old);
            } else if (error != null) {
                a(error);
            }
        } else if (RECEIVE.equals(action)) {
            a(intent);
        } else if (RETRY.equals(action)) {
            for (String senderId : getSenderIds(this)) {
                GCMRegistrar.a(this, senderId);
            }
        }
    }

    protected abstract void a(Intent intent);

    protected abstract void a(String errorId);

    protected abstract void b(String registrationId);

    protected abstract void c(String registrationId);

    protected abstract String[] getSenderIds(Context context);
}
