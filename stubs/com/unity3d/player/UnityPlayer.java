// Stand-in for Unity's player (not rebuilt): holds the current activity and writes each message
// for the game's scripts as one log line (tag "Unity"), which is what the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
