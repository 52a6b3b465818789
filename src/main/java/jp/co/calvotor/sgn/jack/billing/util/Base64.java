package jp.co.calvotor.sgn.jack.billing.util;

// Base64 for purchase data, signatures and the public key, on android.util.Base64.
public class Base64
{
    public static String encode(byte[] data)
    {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s)
    {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
