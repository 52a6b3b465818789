/*
 * Bridges Unity scripts to in-app billing through IabHelper. Create builds the single instance on
 * the UI thread, and setRecieverClass names the Unity object that receives every result.
 * getItemDetails queries product details and owned purchases and reports them as URL-encoded JSON;
 * its success is what enables canMakePayments. StartPurchase launches the purchase flow, which
 * completes only after the Activity forwards onActivityResult to handleActivityResult. Unconsumed
 * purchases are kept in a map keyed by developer payload, and that payload serves as the
 * transaction id for getPurchaseID, getTransactionString and the consume methods. Each finished
 * consume removes its entry from the map.
 */
package jp.co.calvotor.sgn.jack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.calvotor.sgn.jack.billing.util.IabHelper;
import jp.co.calvotor.sgn.jack.billing.util.IabResult;
import jp.co.calvotor.sgn.jack.billing.util.Inventory;
import jp.co.calvotor.sgn.jack.billing.util.Purchase;
import jp.co.calvotor.sgn.jack.billing.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppPurchase 
{
	// Debug tag, for logging
	private static String TAG = "Unity:IAP";
	private static InAppPurchase m_instance = null;
	
	private Activity mActivity;
	private Context mContext;
	
	private List<String> mPid_list = new ArrayList<String>();
	
	private String mSku;
	private String mPayloadContents;
	private String mUnityObserver;
	
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	private IabHelper mHelper;
	// get instance
	public static void Create()
	{
		// The instance is assigned inside a runnable posted to the UI thread, so Instance() can
		// still return null right after Create returns.
		if (m_instance == null)
		{
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable()
			{ public void run() { m_instance = new InAppPurchase(); } });
		}
	}
	public static void Destroy()
	{
		// Disposes the billing helper before dropping the instance; calling Destroy when there is
		// no instance only clears the field.
		if (m_instance != null) m_instance.dispose();
		m_instance = null;
	}
	public static InAppPurchase Instance()
	{
		return m_instance;
	}
	private InAppPurchase() 
	{
		mActivity = UnityPlayer.currentActivity;
		mContext = mActivity.getApplicationContext();

		// Stays false until an inventory query succeeds in mGotInventoryListener.
		canPayment = false;
		// The public key comes from AppPreference.IAPDef, so SetIAPDef must run before Create.
		mHelper = new IabHelper(mContext, AppPreference.IAPDef.base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);
		// Setup runs asynchronously; a failure is only logged, and canPayment stays false.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) 
				{
					complain("Problem setting up in-app billing: " + result);
				}
			}
		});
		// LinkedHashMap keeps insertion order, so indexes 0 to getPurchaseNum()-1 in getPurchaseID
		// list receipts in the order they were added.
		mPurchase = new LinkedHashMap<String, Purchase>();
	}   
	private void dispose()
	{
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}	

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) 
			{
				complain("Failed to query inventory: " + result);
				return;
			}
			Log.d(TAG, "Query inventory was successful.");
			List<Purchase> purchase_list = inventory.getAllPurchases();
			if (purchase_list != null)
			{
				for (Purchase p : purchase_list)
				{
					Log.d(TAG, p.getSku() + " owned. tid:" + p.getDeveloperPayload());
					// Each owned purchase is stored under its developer payload, and a purchase
					// with the same payload replaces the earlier entry.
					mPurchase.put(p.getDeveloperPayload(), p);
				}
			}
			// 取得できた商品情報をリスト(JSON形式)として返す。
			JSONObject json_root = new JSONObject();
			JSONArray jarray = new JSONArray();
			try 
			{
				json_root.put("detail", jarray);
				// Details are emitted in the order of the requested ids; ids the store does not
				// know are logged and left out of the array.
				for (String sku : mPid_list)
				{
					SkuDetails detail = inventory.getSkuDetails(sku);
					if (detail != null)
					{
						Log.d(TAG, detail.getSku() + ":" + detail.getTitle() + ":" + detail.getPrice());
						JSONObject jo = new JSONObject();
						jo.put("product_id", detail.getSku());
						jo.put("name", detail.getTitle());
						jo.put("price", detail.getPrice());
						jo.put("priceMicros", detail.getPriceMicros());
						jo.put("currency", detail.getCurrencyCode());
						jarray.put(jo);
					}
					else
					{
						Log.d(TAG, sku + " not found.");
					}
				}			
				// The JSON is URL-encoded as a whole before it is sent, so the Unity side must
				// decode it; for example {"detail":[]} is sent as %7B%22detail%22%3A%5B%5D%7D.
				String json_enc_str = URLEncoder.encode(json_root.toString(), "UTF-8");
				Log.d(TAG, "itemlist: " + json_enc_str);				
				UnityPlayer.UnitySendMessage(mUnityObserver, "UpdateProductListMessage", json_enc_str);
				// Set only when the whole build-and-send step finishes without an exception; a
				// caught exception leaves canPayment unchanged and sends no message.
				canPayment = true;
			}
			catch (Exception e)
			{
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{ 
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) 
			{
				// Both outcomes report mPayloadContents, which is the payload stored by the most
				// recent StartPurchase call.
				UnityPlayer.UnitySendMessage(mUnityObserver, "FailedMessage", mPayloadContents);
			}
			else
			{
				Log.d(TAG, "Purchase successful.");
				Log.d(TAG, "Json: " + purchase.getOriginalJson());

				try 
				{
					UnityPlayer.UnitySendMessage(mUnityObserver, "PurchasedMessage", mPayloadContents);
					// The purchase is recorded after Unity is notified, under the same payload, so
					// the observer can use that payload with getTransactionString and
					// consumePurchase.
					mPurchase.put(mPayloadContents, purchase);
				}
				catch (Exception e)
				{
				}
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{

		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			// あまり消費出来たかは気にしない。
			String payload = purchase.getDeveloperPayload();
			// The entry is removed whatever the result, so a failed consume also drops it until a
			// later inventory query adds it back.
			mPurchase.remove(payload);
		}
	};
	
	private Map<String, Purchase> mPurchase;

	private boolean canPayment;
	// 現在課金が行える状態か
	public boolean canMakePayments()
	{
		return canPayment;
	}
	/**
	 * 課金時に購入されるアイテムの商品情報を取得します。
	 * getItemDetailsが非同期で実行された後に、正しく処理の完了が呼ばれないと課金を行うことが出来ません。
	 * 取得されたデータはJSON形式です。
	 * ここでの処理結果は Observer で定義した以下のメッセージで返されます。
	 * 処理に成功した場合: UpdateProductListMessage
	 */
	public void getItemDetails(String pid_lists)
	{
		Log.d(TAG, "pid_lists: " + pid_lists);
		mPid_list.clear();
		// For example "a,b" gives ["a","b"], and "a, b" gives ["a"," b"] because spaces are kept;
		// a trailing comma adds no empty id.
		String[] pid_array = pid_lists.split(",");
		for (String pid : pid_array)
		{
			mPid_list.add(pid);
		}
		try
		{
			// The true flag asks for product details as well as purchases, and the results arrive
			// in mGotInventoryListener; if this call throws, the exception is swallowed and Unity
			// gets no message.
			mHelper.queryInventoryAsync(true, mPid_list, mGotInventoryListener);
		} 
		catch (Exception e) 
		{
		}
	}
	/**
	 * 課金処理を行います。
	 * @param sku  購入する product id を設定
	 * @param payloadContents トランザクションIDとして使う developer payload を格納
	 */
	public boolean StartPurchase(final String sku, final String payloadContents)
	{
		mSku = sku;
		// Kept for mPurchaseFinishedListener, which reports it back to Unity and uses it as the
		// map key.
		mPayloadContents = payloadContents;
		Log.d(TAG, "StartPurchase: " + sku + " " + payloadContents);
		try 
		{
			// A true result means only that the flow was launched; the outcome arrives later
			// through mPurchaseFinishedListener once handleActivityResult forwards the result.
			mHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST, mPurchaseFinishedListener, payloadContents);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	// 消費処理を行っていないレシートの個数を取得します。
	public int getPurchaseNum()
	{
		return mPurchase.size();
	}

	// 消費処理を行っていないレシートのトランザクションIDを取得します。
	public String getPurchaseID(int index)
	{
		// The keys are copied on each call, in insertion order; an index out of range returns an
		// empty string rather than throwing.
		List<String> purchaseKeys = new ArrayList<String>( mPurchase.keySet() );
		if (index >= 0 && index < purchaseKeys.size())
		{
			return purchaseKeys.get(index);
		}
		return "";
	}

	// 指定したトランザクションIDの購入情報を取得します。
	public String getTransactionString(String tid)
	{
		// Stays null when tid has no entry or when encoding throws.
		String res_str = null;
		Purchase purchase = mPurchase.get(tid);
		if (purchase != null)
		{
			JSONObject json_root = new JSONObject();
			try
			{
				// The receipt JSON and the signature are each Base64-encoded from their bytes in
				// the default charset, and the wrapping JSON is then URL-encoded.
				String enc_data = jp.co.calvotor.sgn.jack.billing.util.Base64.encode(purchase.getOriginalJson().getBytes());
				String enc_sign = jp.co.calvotor.sgn.jack.billing.util.Base64.encode(purchase.getSignature().getBytes());
				json_root.put("data", enc_data);
				json_root.put("signature", enc_sign);
				json_root.put("product_id", purchase.getSku());

				res_str = URLEncoder.encode(json_root.toString(), "UTF-8");
			}
			catch (Exception e)
			{
			}
		}
		return res_str;
	}

	// 消費状態にします。アイテムの消費に成功した場合は、purchase の情報もしくは、状態が変化します。
	public boolean consumePurchase(String tid)
	{
		Purchase purchase = mPurchase.get(tid);
		if (purchase != null)
		{
			try
			{
				// Returns true once the asynchronous consume has started; the entry leaves
				// mPurchase only when mOnConsumeFinishedListener runs.
				mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
				return true;
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	// アイテムをすべて消費状態にします。アイテムの消費に成功した場合は、購入状態が変化します。
	public void consumePurchaseAll()
	{
		for (Map.Entry<String, Purchase> entry : mPurchase.entrySet())
		{
			Purchase purchase = entry.getValue();
			try
			{
				mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
			}
			catch (Exception e)
			{
				// The first exception ends the loop, and the remaining purchases are not consumed
				// in this call.
				break;
			}
		}
	}

	private void alert(String message) 
	{
		Log.w(TAG, message);
	}

	private void complain(String message) 
	{
		alert("Error: " + message);
	}
	/*
	 * OnActivityResultで呼び出しましょう
	 */
	public boolean handleActivityResult(int a_request_code, int a_result_code, Intent a_data) 
	{
		try
		{
			// Returns false when the helper does not handle the request code, or when any
			// exception is thrown, including after Destroy has cleared mHelper.
			return mHelper.handleActivityResult(a_request_code, a_result_code, a_data);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public void setRecieverClass(String observer_class)
	{
		// Every UnitySendMessage in this class targets this name, so it must be set before
		// getItemDetails or StartPurchase.
		mUnityObserver = observer_class;
		Log.d(TAG, "Observer name = " + mUnityObserver);
		return;
	}
}
