/*
 * Holds process-wide settings in public static fields grouped into nested holder classes. The
 * setters copy caller strings into those holders and other classes read the fields directly, so
 * each setter must run before any reader that depends on it.
 */
package jp.co.calvotor.sgn.jack;

public class AppPreference
{
    public static void SetPnoteDef(String app_id, String sender_id, String secret_key, String noah_id)
    {
        GCMDef.APP_ID     = app_id;
        GCMDef.SENDER_ID  = sender_id;
        GCMDef.SECRET_KEY = secret_key;
        GCMDef.NOAH_ID    = noah_id;
    }

    public static void SetIAPDef(String public_key)
    {
        IAPDef.base64EncodedPublicKey = public_key;
    }

    public static void SetDebugLog(boolean debug)
    {
        isDebug = debug;
    }
    
    public static void SetAtomDef(String custom_scheme, String prefs_key, String delimiter)
    {
        AtomDef.CustomScheme = custom_scheme;
        AtomDef.PrefsKeyCustomScheme = prefs_key;
        AtomDef.CustomSchemeDelimiter = delimiter;
    }
    
    /**
     * Starts true and keeps that value until SetDebugLog is called.
     */
    public static boolean isDebug = true;

    public static class GCMDef {
        public static String APP_ID = "";           // Jack APP ID
        public static String SENDER_ID = "";        // Push Sender ID
        public static String SECRET_KEY = "";       // Push secret Key

        public static String NOAH_ID = "";          // Pnote Noah ID
        /**
         * None of the setters here assigns SERVER_URL, so it keeps its empty default unless code
         * writes the field directly.
         */
        public static String SERVER_URL = "";       // Pnote server base URL
    };

    public static class IAPDef {
        /**
         * Has no initializer, so it is null until SetIAPDef runs; InAppPurchase reads it when its
         * instance is constructed.
         */
        public static String base64EncodedPublicKey;
    };
    
    public static class AtomDef {
        public static String CustomScheme = "";
        public static String PrefsKeyCustomScheme = "";
        public static String CustomSchemeDelimiter = "";
    };
}
