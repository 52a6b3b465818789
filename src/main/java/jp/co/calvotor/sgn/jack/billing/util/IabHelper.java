/*
 * Wraps Google Play's in-app billing service. startSetup binds it and stores it in mService only
 * when isBillingSupported answers 0; every later call reads it through service(), which throws
 * until then and again after a disconnect or dispose. launchPurchaseFlow opens Play's purchase
 * screen and stores a request code and listener, which handleActivityResult later claims.
 * queryInventoryAsync and consumeAsync run one by one on a single worker thread and post their
 * listeners to the main looper. A purchase reaches any listener only after verify accepts its
 * signature.
 */
package jp.co.calvotor.sgn.jack.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.calvotor.sgn.jack.Log;

/**
 * Talks to Google Play's in-app billing service (API version 3) for "inapp" products. A purchase
 * counts only when its signature verifies (SHA1withRSA) against the Base64 X.509 public key given.
 * The async calls run one at a time off the UI thread and report on it.
 */
public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The negative codes are this helper's own, kept apart from the non-negative response codes
     * that Play returns.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Every call in this class passes this type, so subscriptions are never queried.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Null until setup succeeds, and cleared on disconnect and on dispose. It is volatile so that
     * a read on any thread sees the latest write from the connection callbacks.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mDebugLog;
    /**
     * This field and mPurchaseListener are set together by launchPurchaseFlow and claimed by
     * handleActivityResult. Only one purchase can be pending: a new launch replaces the earlier
     * listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Async results are posted through this handler, so those listeners run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued queries and consumes run one after another in the order they were
     * submitted.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // The helper keeps only the application context, so it holds no Activity between calls.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

    private void logDebug(String msg) { if (mDebugLog) Log.d("IabHelper", msg); }

    // Binds Play's billing service and checks that it supports in-app products.
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // The listener fires from onServiceConnected, or at once below when binding is refused.
        mServiceConn = new ServiceConnection() {
            // If Play's process goes away, service() throws. When Android reconnects,
            // onServiceConnected runs again and calls the listener again.
            public void onServiceDisconnected(ComponentName name) { mService = null; }
            public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService s = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // 3 is the billing API version requested. A null binder counts as billing
                    // unavailable (code 3).
                    response = s == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : s.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // On any other answer mService stays null, so every later call throws
                // IllegalStateException from service().
                if (response == BILLING_RESPONSE_RESULT_OK) mService = s;
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        // setPackage makes the intent explicit to the Play Store app, as Android requires for
        // binding to a service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Nothing was bound, so dispose must not try to unbind this connection.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Works after a failed setup too, because only an accepted binding is unbound. Dropping the
     * pending listener makes a later handleActivityResult return false. shutdown still lets queued
     * worker tasks finish and post their callbacks.
     */
    public void dispose()
    {
        logDebug("Disposing.");
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        mWorker.shutdown();
    }

    /**
     * Throws IllegalStateException when setup never succeeded, the service disconnected, or
     * dispose ran.
     */
    private IInAppBillingService service()
    {
        if (mService == null) throw new IllegalStateException("IAB helper is not set up.");
        return mService;
    }

    /**
     * getBuyIntent is a synchronous binder call on the caller's thread. Only on success are the
     * request code and listener stored, and the method returns without calling the listener. Each
     * failure reports at once with a null purchase. The IllegalStateException from service() is
     * not caught and reaches the caller.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        IabResult result;
        try {
            Bundle buy = service().getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item " + sku);
            } else {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // Play's answer arrives in act's onActivityResult, which has to pass it on to
                // handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (android.content.IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (android.os.RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Parses the purchase screen's answer for the request code of launchPurchaseFlow; returns false
     * for any other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A matching code with no pending listener is not claimed. This happens after dispose or
        // on a second answer for the same launch.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before the callback runs, so each launch is answered at most
        // once.
        mPurchaseListener = null;
        Purchase purchase = null;
        IabResult result;
        // A missing RESPONSE_CODE counts as 0, which leaves the decision to the checks below.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // The checks run in this order, so a cancel wins over everything. Example: RESULT_CANCELED
        // with null data reports IABHELPER_USER_CANCELLED (-1005), not the null-data error.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // When the signature is missing or doesn't verify against mSignatureBase64, no
            // Purchase is built and the listener receives null.
            if (purchaseData == null || !verify(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (org.json.JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // Lists the owned purchases whose signatures verify, and, when asked, the details of moreSkus.
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        // service() is read here, so a helper that isn't set up throws to the caller rather than
        // on the worker. moreSkus is copied so the caller's later changes can't affect the query.
        // A null moreSkus throws NullPointerException here.
        final IInAppBillingService service = service();
        final List<String> skus = new ArrayList<String>(moreSkus);
        mWorker.execute(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(service, inv);
                    // Details are fetched only after purchases succeed, because querySkuDetails
                    // merges the owned SKUs into its request.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) response = querySkuDetails(service, inv, skus);
                } catch (android.os.RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (org.json.JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                // The inventory is passed on even on failure and may hold purchases added before
                // the error.
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
                mMainHandler.post(new Runnable() {
                    public void run() { listener.onQueryInventoryFinished(result, inv); }
                });
            }
        });
    }

    /**
     * Pages through owned purchases: each reply may carry a continuation token, which is passed to
     * the next call until it is null or empty. A non-zero code or a missing list ends the loop
     * with that code and keeps the purchases already added. Purchases that fail verification are
     * logged and left out. A later purchase with the same SKU replaces the earlier one in the map.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inv) throws android.os.RemoteException, org.json.JSONException
    {
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < dataList.size(); i++) {
                if (verify(dataList.get(i), signatureList.get(i))) {
                    Purchase p = new Purchase(dataList.get(i), signatureList.get(i));
                    inv.mPurchaseMap.put(p.getSku(), p);
                } else {
                    Log.w("IabHelper", "Purchase signature verification failed; left out: " + dataList.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Requests the owned SKUs plus moreSkus, without duplicates. Example: owned {sku1} and
     * moreSkus [sku1, x] request [sku1, x]. With no SKUs at all Play isn't called and the result
     * is 0. A reply without DETAILS_LIST returns Play's code, or IABHELPER_BAD_RESPONSE (-1002)
     * when that code is 0.
     */
    private int querySkuDetails(IInAppBillingService service, Inventory inv, List<String> moreSkus) throws android.os.RemoteException, org.json.JSONException
    {
        ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
        for (String sku : moreSkus) if (!skus.contains(sku)) skus.add(sku);
        if (skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null) {
            int response = details.getInt("RESPONSE_CODE");
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : list) {
            SkuDetails d = new SkuDetails(json);
            inv.mSkuMap.put(d.getSku(), d);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * An empty token gives IABHELPER_MISSING_TOKEN (-1007) without calling Play. The purchase
     * stays in any Inventory that holds it; only the listener learns the outcome.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        final IInAppBillingService service = service();
        mWorker.execute(new Runnable() {
            public void run() {
                int response;
                try {
                    response = TextUtils.isEmpty(purchase.mToken) ? IABHELPER_MISSING_TOKEN
                            : service.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
                } catch (android.os.RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                mMainHandler.post(new Runnable() {
                    public void run() { listener.onConsumeFinished(purchase, result); }
                });
            }
        });
    }

    /**
     * Returns false rather than throwing on any problem: an empty key or signature, a key or
     * signature that won't decode, or a mismatch. Each call rebuilds the key from
     * mSignatureBase64.
     */
    private boolean verify(String signedData, String signature)
    {
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) return false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64))));
            // The signature covers the JSON bytes as Play sent them, so the data must be checked
            // exactly as received.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature));
        } catch (Exception e) {
            Log.w("IabHelper", "Signature verification failed: " + e);
            return false;
        }
    }
}
