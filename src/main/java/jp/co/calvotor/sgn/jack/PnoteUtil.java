/*
 * Reports push-registration events and message opens to the push server. registDevice,
 * unregistDevice and sendMessageCounter each pass a path and one form field to post. post builds a
 * form body with the three AppPreference.GCMDef credentials and sends it from a new thread, then
 * logs either the status code or the exception. Callers return at once and never learn the
 * outcome.
 */
package jp.co.calvotor.sgn.jack;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the Pnote push server at AppPreference.GCMDef.SERVER_URL: each call sends one form POST
 * with APP_ID, SECRET_KEY and NOAH_ID on its own thread; a failure is logged, never thrown.
 */
public class PnoteUtil
{
    private static final String TAG = "Pnote";

    public static void registDevice(Context context, String registrationId)
    {
        post("regist", "registration_id", registrationId);
    }

    public static void unregistDevice(Context context, String registrationId)
    {
        post("unregist", "registration_id", registrationId);
    }

    // Reports the message as opened.
    public static void sendMessageCounter(Context context, String mid)
    {
        post("counter", "mid", mid);
    }

    /**
     * Each call gets its own thread, so the caller never blocks on the network. Two calls made
     * close together may therefore reach the server in either order.
     */
    private static void post(final String path, final String key, final String value)
    {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Every value goes through enc, so a null credential is sent as an empty
                    // value. The key itself is inserted as is. Example: key "mid" with value "a b"
                    // appends "&mid=a+b".
                    String body = "app_id=" + enc(AppPreference.GCMDef.APP_ID) + "&secret_key=" + enc(AppPreference.GCMDef.SECRET_KEY)
                            + "&noah_id=" + enc(AppPreference.GCMDef.NOAH_ID) + "&" + key + "=" + enc(value);
                    // The path follows a slash, e.g. SERVER_URL + "/counter". With an empty
                    // SERVER_URL the URL has no protocol, so the constructor throws and the catch
                    // below logs it.
                    HttpURLConnection con = (HttpURLConnection) new URL(AppPreference.GCMDef.SERVER_URL + "/" + path).openConnection();
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = con.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // Reading the response code waits for the server's answer. The line itself
                    // appears only when debug logging is on.
                    Log.d(TAG, path + " " + value + ": " + con.getResponseCode());
                    con.disconnect();
                } catch (Exception e) {
                    // Any failure ends here, whether a bad URL, a network error or an encoding
                    // error, and nothing is retried.
                    Log.w(TAG, path + " failed: " + e);
                }
            }
        }).start();
    }

    /**
     * Null becomes "" before UTF-8 form encoding, so enc never throws on null.
     */
    private static String enc(String s) throws java.io.UnsupportedEncodingException
    {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
