/*
 * Replacement for GCM's client library (served by no registry): the service that GCMBroadcastReceiver
 * hands GCM's intents to. It stores the registration id and dispatches registrations, errors and
 * messages to the subclass.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    protected abstract String[] getSenderIds(Context context);

    /** Returns whether registration is to be tried again. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (GCMRegistrar.REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String old = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, old);
            } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                // This stub calls register again at once after SERVICE_NOT_AVAILABLE. GCM's
                // library instead schedules the retry with a growing backoff delay.
                if (onRecoverableError(this, error)) {
                    GCMRegistrar.register(this, getSenderIds(this));
                }
            } else {
                onError(this, error);
            }
        } else if (GCMRegistrar.RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
            } else {
                onMessage(this, intent);
            }
        }
    }
}
