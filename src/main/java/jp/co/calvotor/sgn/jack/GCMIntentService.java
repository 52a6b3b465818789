/*
 * Handles Google Cloud Messaging callbacks. Registration and unregistration ids are passed on to
 * PnoteUtil. Each incoming message is logged key by key and then shown as a status-bar
 * notification; tapping it reopens JackUnityActivity with the message's "launch" and "mid" values
 * as extras.
 */
package jp.co.calvotor.sgn.jack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
 
    public GCMIntentService() {
        // Passes the base class whatever SENDER_ID holds when the service is constructed, which is
        // empty unless SetPnoteDef has already run in this process.
        super(AppPreference.GCMDef.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        PnoteUtil.registDevice(context, registrationId);
    }
 
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        PnoteUtil.unregistDevice(context, registrationId);
    }
 
    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Logs every extra as a string; getString returns null for any extra that is not a String.
        for (String key : extras.keySet()) {
            android.util.Log.d("GCMBaseIntentService", key + " = " + extras.getString(key));
        }
        // "alert" becomes the ticker and body text, while "launch" and "mid" are carried into the
        // notification's intent.
        String alert = extras.getString("alert");
        String badge = extras.getString("badge");
        String sound = extras.getString("sound");
        String launchOption = extras.getString("launch");
        String mid = extras.getString("mid");

        generateNotification(context, alert, launchOption, mid);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
 
    }
 
    @Override
    public void onError(Context context, String errorId) {
 
    }
 
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }
 
    private static void generateNotification(Context context, String message,String launchOption, String mid) {
        // The icon and the title are looked up by resource name at runtime, so the app must define
        // a drawable "mark_icon" and a string "app_name"; getIdentifier returns 0 for a missing
        // name.
        int icon = context.getResources().getIdentifier("mark_icon", "drawable", context.getPackageName());
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
 
        String title = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
 
        Intent notificationIntent = new Intent(context, JackUnityActivity.class);
        
        if (launchOption != null)
        {
            notificationIntent.putExtra("launch", launchOption);
        }
        if (mid != null)
        {
            notificationIntent.putExtra("mid", mid);
        }
        
        // With SINGLE_TOP, a JackUnityActivity already at the top of the stack receives this
        // intent through onNewIntent instead of a new instance being created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest message's launch and mid.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 
        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message).setWhen(when)
                .setContentTitle(title).setContentText(message).setContentIntent(intent).build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
 
        // The fixed id 0 makes each new message replace the notification already shown rather than
        // add another one.
        notificationManager.notify(0, notification);
    }
 
}
