// Stand-in for Google's GCM client library (not served here): dispatches GCM's REGISTRATION and
// RECEIVE intents to the app's callbacks, keeping the registration ID for the unregistration.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public abstract class GCMBaseIntentService extends IntentService
{
    protected GCMBaseIntentService(String... senderIds)
    {
        super("GCMIntentService-" + TextUtils.join(",", senderIds));
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                prefs.edit().putString("regId", registrationId).commit();
                onRegistered(context, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String old = prefs.getString("regId", "");
                prefs.edit().remove("regId").commit();
                onUnregistered(context, old);
            } else if (error != null) {
                // Every error goes to onError here. The GCM library instead passes
                // SERVICE_NOT_AVAILABLE to onRecoverableError and retries with backoff.
                onError(context, error);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                // A missing or non-numeric total_deleted throws here, whereas the library checks
                // for null and catches NumberFormatException.
                onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
            } else {
                onMessage(context, intent);
            }
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);
    protected abstract void onUnregistered(Context context, String registrationId);
    protected abstract void onMessage(Context context, Intent intent);
    protected abstract void onError(Context context, String errorId);
    protected void onDeletedMessages(Context context, int total) { }
    protected boolean onRecoverableError(Context context, String errorId) { return true; }
}
