// Stand-in for Google Play's in-app billing service (not rebuilt): serves the product catalogue
// that a run or test gives it and the purchases that a test's own call puts there. It answers
// unpaid: getBuyIntent hands back Play's purchase screen, which is not rebuilt either.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub
{
    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public PlayBillingService(Context context) { this.context = context; }

    public synchronized void addProduct(String sku, String title, String price, long priceMicros, String currency) throws JSONException
    {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title).put("price", price)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
    }

    // Puts an owned purchase (Play's purchase JSON and its signature) in the store.
    public synchronized void own(String purchaseData, String signature) throws JSONException
    {
        JSONObject o = new JSONObject(purchaseData);
        owned.put(o.getString("purchaseToken"), new String[] {purchaseData, signature, o.getString("productId")});
    }

    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        // Only API version 3 with type "inapp" gets 0, and "subs" gets 3, whereas Play's own
        // service also supports subscriptions.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle b = new Bundle();
        boolean known = catalogue.containsKey(sku);
        b.putInt("RESPONSE_CODE", known ? 0 : 4);
        if (known) b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku).putExtra("developerPayload", developerPayload), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    /**
     * type and continuationToken are ignored here, so every owned purchase comes back in one page
     * with no INAPP_CONTINUATION_TOKEN. Play filters the list by type and may split it into pages.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] p : owned.values()) {
            data.add(p[0]);
            signatures.add(p[1]);
            skus.add(p[2]);
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    // 8 is Play's "item not owned".
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
