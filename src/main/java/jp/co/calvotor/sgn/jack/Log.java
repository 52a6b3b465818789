package jp.co.calvotor.sgn.jack;

/**
 * The plug-in's own log: writes through android.util.Log; debug lines only while
 * AppPreference.isDebug (AppPreference.SetDebugLog).
 */
public class Log
{
    public static void d(String tag, String msg)
    {
        if (AppPreference.isDebug) android.util.Log.d(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        android.util.Log.w(tag, msg);
    }
}
