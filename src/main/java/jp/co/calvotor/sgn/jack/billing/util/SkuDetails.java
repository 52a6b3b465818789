/*
 * Parses one getSkuDetails entry into the product ID, title, display price, price in micros and
 * currency code. Missing fields read as "" or 0, and malformed JSON throws JSONException.
 */
package jp.co.calvotor.sgn.jack.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details as Google Play's getSkuDetails reports them in JSON.
public class SkuDetails
{
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final long mPriceMicros;
    private final String mCurrencyCode;

    public SkuDetails(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        // Millionths of the currency unit: 120000000 means 120.
        mPriceMicros = o.optLong("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getPrice() { return mPrice; }
    public long getPriceMicros() { return mPriceMicros; }
    public String getCurrencyCode() { return mCurrencyCode; }
}
