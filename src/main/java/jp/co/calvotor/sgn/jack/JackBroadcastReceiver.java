package jp.co.calvotor.sgn.jack;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class JackBroadcastReceiver extends GCMBroadcastReceiver 
{
    protected String getGCMIntentServiceClassName(Context context) 
    {
        // Routes GCM intents received here to GCMIntentService in this package.
        return GCMIntentService.class.getName();
    }
}
