/*
 * Produces identifier strings for the app and logs each result under one shared tag. One method
 * returns a fresh random UUID on every call. The other, given an Android Context, tries to build a
 * stable one by hashing a hardware identifier, so the same device yields the same string across
 * calls. Both methods are static and share no state beyond the tag, so they can be called in any
 * order.
 */
package jp.co.calvotor.sgn.jack;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class UUIDGen {
    private static String TAG = "Unity:UUIDGen";

    public static String getUUID(){
        String tmpUUID;
        
        // A version 4 random UUID, so each call returns a different value.
        tmpUUID = UUID.randomUUID().toString();
        
        Log.d(TAG,"UUID:"+tmpUUID);
        
        return tmpUUID;
    }
    
    // Derives a name-based UUID from the device ID, falling back to the Wi-Fi MAC address,
    // and finally to a random UUID when neither is available.
    public static String getUUIDbyContext(Context c) {
        String tmpUUID = "";
        // Set only when an identifier was hashed; while it stays false, the random fallback below
        // replaces tmpUUID.
        boolean deviceAccess = false;

        if (c != null) {
            TelephonyManager telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                String deviceId = null;
                try {
                    deviceId = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    // Thrown without READ_PHONE_STATE, or on Android 10 and later: the MAC is tried instead.
                }
                if (deviceId != null) {
                    Log.d(TAG, "DeviceID:" + deviceId);
                    // nameUUIDFromBytes builds a version 3, MD5-based UUID, so the same device ID
                    // always maps to the same string; getBytes uses the platform default charset.
                    tmpUUID = UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();
                    deviceAccess = true;
                } else {
                    WifiManager wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
                        String macAddress = wifiInfo.getMacAddress ();
                        
                        // Android 6 and later answer the same placeholder on every device.
                        if (macAddress != null && !macAddress.equals("02:00:00:00:00:00")) {
                            Log.d(TAG, "Mac:" + macAddress);
                            tmpUUID = UUID.nameUUIDFromBytes(macAddress.getBytes()).toString();
                            deviceAccess = true;
                        } else {
                            Log.d(TAG, "NO DEVICE INFO");
                        }
                    } else {
                        Log.d(TAG, "NO WIFI_SERVICE");            
                    }
                }
            } else {
                Log.d(TAG, "NO TELEPHONY_SERVICE");
            }
        } else {
            Log.d(TAG, "NO CONTEXT");
        }
        
        // Still false on every failed path: no context, no telephony or Wi-Fi service, or a null
        // or placeholder MAC.
        if (!deviceAccess) {
            tmpUUID = UUID.randomUUID().toString();
        }
        Log.d(TAG,"UUID:"+tmpUUID);

        return tmpUUID;
    }
}
