/*
 * Holds one purchase's JSON and signature exactly as received, and reads the product ID, developer
 * payload and purchase token from them. A missing field reads as "" through optString, while
 * malformed JSON throws JSONException from the constructor. mToken is package-visible so that
 * IabHelper can consume the purchase.
 */
package jp.co.calvotor.sgn.jack.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as Google Play reports it: its JSON data and that data's signature.
public class Purchase
{
    /**
     * The JSON is kept unparsed, because the signature covers these exact bytes.
     */
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;
    final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
