/*
 * Drives InAppPurchase end to end under Robolectric. Each test launches the activity, registers a
 * PlayBillingService as the service bound for the Play Store component, and sets the public half
 * of keys as the IAP key. Only then is InAppPurchase created the way Unity does it. Purchases are
 * signed here with SHA1withRSA, so tests can feed data signed by the right key, the wrong key, or
 * with no key set. Outcomes are read from the messages sent to Unity and from InAppPurchase's
 * getters.
 */
package jp.co.calvotor.sgn.jack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import jp.co.calvotor.sgn.jack.billing.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest extends HostTestBase
{
    /**
     * Generated once for the class. otherKeys signs data that must fail verification against the
     * public half of keys.
     */
    private static KeyPair keys, otherKeys;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<JackUnityActivity> host;
    private PlayBillingService play;

    @BeforeClass
    public static void keyPairs() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        keys = g.generateKeyPair();
        otherKeys = g.generateKeyPair();
    }

    // Launches the activity, registers Play's stand-in with one product, and creates InAppPurchase as Unity does.
    private InAppPurchase create(boolean withPlay) throws Exception
    {
        host = launch(null);
        play = new PlayBillingService(app);
        play.addProduct("sku1", "Gold", "JPY 120", 120000000L, "JPY");
        // create(false) skips this, so setup never gets a billing service and payments stay
        // disabled.
        if (withPlay) shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Play"), play);
        // Set before creation, so the helper that InAppPurchase creates checks signatures against
        // keys' public key.
        AppPreference.SetIAPDef(Base64.encode(keys.getPublic().getEncoded()));
        return createInAppPurchase();
    }

    // Unity's calls: Create, then, once Instance() is there, setRecieverClass.
    private static InAppPurchase createInAppPurchase() throws Exception
    {
        InAppPurchase.Create();
        // The instance appears only after the main looper runs, so the test drains it until
        // Instance() is non-null.
        waitFor(() -> InAppPurchase.Instance() != null);
        InAppPurchase.Instance().setRecieverClass("IAP");
        return InAppPurchase.Instance();
    }

    private static String purchase(String sku, String token, String payload) throws Exception
    {
        // The tests pass the transaction ID given to StartPurchase as developerPayload. productId
        // and purchaseToken become the purchase's SKU and token.
        return new JSONObject().put("orderId", "GPA." + token).put("productId", sku).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).toString();
    }

    private static String sign(String data, PrivateKey key) throws Exception
    {
        // Same algorithm over the same getBytes() bytes that IabHelper.verify checks, so a
        // signature made with keys verifies.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data.getBytes());
        return Base64.encode(s.sign());
    }

    // Answers Play's purchase screen, which is not rebuilt, as the player would.
    private void answer(int resultCode, String data, String signature)
    {
        // Null data stands for Play returning no intent, as on a cancel. Otherwise the answer
        // carries response code 0 and the signed data.
        Intent result = data == null ? null : new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        // 10001 has to match the request code the purchase was launched with, or
        // handleActivityResult leaves the answer unclaimed.
        shadowOf(host.get()).callOnActivityResult(10001, resultCode, result);
    }

    @Test
    public void productsTheStoreKnowsAreSentAndPaymentsEnabled() throws Exception
    {
        InAppPurchase iap = create(true);
        iap.getItemDetails("sku1,unknown");
        waitFor(iap::canMakePayments);
        String msg = unityMessages().get(0);
        assertTrue(msg.startsWith("IAP.UpdateProductListMessage("));
        // 29 is the length of "IAP.UpdateProductListMessage(". Cutting that prefix and the final
        // ")" leaves the URL-encoded JSON argument.
        JSONArray detail = new JSONObject(URLDecoder.decode(msg.substring(29, msg.length() - 1), "UTF-8")).getJSONArray("detail");
        // Only sku1 comes back: "unknown" isn't a product the billing service holds.
        assertEquals(1, detail.length());
        assertEquals("{\"product_id\":\"sku1\",\"name\":\"Gold\",\"price\":\"JPY 120\",\"priceMicros\":120000000,\"currency\":\"JPY\"}",
                detail.getJSONObject(0).toString());
    }

    @Test
    public void aFailedQuerySendsNothing() throws Exception
    {
        InAppPurchase iap = create(false);
        iap.getItemDetails("sku1");
        // A condition that is always true drains the main looper once, giving any queued callback
        // its chance to run.
        waitFor(() -> true);
        assertTrue(unityMessages().isEmpty());
        assertFalse(iap.canMakePayments());
    }

    @Test
    public void aPaidPurchaseIsReportedAndListed() throws Exception
    {
        InAppPurchase iap = create(true);
        assertTrue(iap.StartPurchase("sku1", "tid1"));
        assertNotNull(shadowOf(host.get()).getLastIntentSenderRequest());
        String data = purchase("sku1", "tok1", "tid1"), sig = sign(data, keys.getPrivate());
        answer(Activity.RESULT_OK, data, sig);
        assertEquals(Arrays.asList("IAP.PurchasedMessage(tid1)"), unityMessages());
        assertEquals(1, iap.getPurchaseNum());
        assertEquals("tid1", iap.getPurchaseID(0));
        // An index past the list gives "", while an unknown transaction ID gives null.
        assertEquals("", iap.getPurchaseID(1));
        assertNull(iap.getTransactionString("tid2"));
        JSONObject t = new JSONObject(URLDecoder.decode(iap.getTransactionString("tid1"), "UTF-8"));
        // The transaction record holds data and signature Base64-encoded, so decoding gives back
        // exactly what was answered.
        assertEquals(data, new String(Base64.decode(t.getString("data"))));
        assertEquals(sig, new String(Base64.decode(t.getString("signature"))));
        assertEquals("sku1", t.getString("product_id"));
    }

    @Test
    public void cancelledBadlySignedOrUnkeyedPurchasesFail() throws Exception
    {
        InAppPurchase iap = create(true);
        iap.StartPurchase("sku1", "tid1");
        // A cancel with no data reports FailedMessage(tid1).
        answer(Activity.RESULT_CANCELED, null, null);
        iap.StartPurchase("sku1", "tid2");
        String data = purchase("sku1", "tok2", "tid2");
        // Signed by otherKeys, so verification fails: FailedMessage(tid2).
        answer(Activity.RESULT_OK, data, sign(data, otherKeys.getPrivate()));
        // Recreated with no key, verify returns false on the empty key, so even data signed by
        // keys fails: FailedMessage(tid3).
        InAppPurchase.Destroy();
        AppPreference.SetIAPDef(null);
        iap = createInAppPurchase();
        iap.StartPurchase("sku1", "tid3");
        data = purchase("sku1", "tok3", "tid3");
        answer(Activity.RESULT_OK, data, sign(data, keys.getPrivate()));
        assertEquals(Arrays.asList("IAP.FailedMessage(tid1)", "IAP.FailedMessage(tid2)", "IAP.FailedMessage(tid3)"), unityMessages());
        assertEquals(0, iap.getPurchaseNum());
    }

    @Test
    public void ownedPurchasesAreListedAndConsumedAtTheStore() throws Exception
    {
        InAppPurchase iap = create(true);
        // sku1 and sku2 are signed with keys and sku3 with otherKeys, so only two purchases verify
        // and are listed.
        for (int i = 1; i <= 3; i++) {
            String data = purchase("sku" + i, "tok" + i, "tid" + i);
            play.own(data, sign(data, (i < 3 ? keys : otherKeys).getPrivate()));
        }
        iap.getItemDetails("sku1");
        waitFor(iap::canMakePayments);
        assertEquals(2, iap.getPurchaseNum());
        // consumePurchase takes a transaction ID, here tid2, sku2's payload.
        assertTrue(iap.consumePurchase("tid2"));
        waitFor(() -> iap.getPurchaseNum() == 1);
        iap.consumePurchaseAll();
        waitFor(() -> iap.getPurchaseNum() == 0);
        // sku3 never passed verification, so it was never listed or consumed and is the only one
        // still owned at the store.
        assertEquals(Arrays.asList("sku3"), play.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
    }

    @Test
    public void destroyingTheActivityDisposesTheHelper() throws Exception
    {
        create(true);
        // Destroying the activity clears the instance and unbinds the billing connection once.
        host.destroy();
        assertNull(InAppPurchase.Instance());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
