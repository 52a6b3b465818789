/*
 * Copies a string to the system clipboard from any thread by posting the write to the UI thread of
 * Unity's current Activity. The singleton accessor and the constructor ignore the Activity they
 * receive, and each call looks up UnityPlayer.currentActivity instead.
 */
package jp.co.calvotor.sgn.jack;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

import com.unity3d.player.UnityPlayer;

/**
* クリップボード操作を行います。
*
*/
public class ClipboardInterface 
{
	// Singleton
	private static ClipboardInterface m_instance = null;

	// get instance
	public static ClipboardInterface instance(Activity currentActivity) {
		if (m_instance == null) {
			m_instance = new ClipboardInterface(currentActivity);
		}
		return m_instance;
	}
	
	/**
	 * The text of the last call. Each runnable copies its own call's text.
	 */
	protected String mClipborad_msg;
	
	public ClipboardInterface(Activity currentActivity) {
	
	}
	
	/**
	 * クリップボードに文字列を格納します。
	 * @param msg クリップボードに格納する文字列
	 */
	public void setTextToClipBoard(final String msg) {

		mClipborad_msg = msg;
		// The Activity is read at call time, so the write goes to whichever Activity Unity reports
		// as current at that moment, not to one stored in the instance.
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Uses the older android.text.ClipboardManager, whose setText stores plain text.
				ClipboardManager mgr = 
					(ClipboardManager)activity.getApplicationContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
				mgr.setText(msg);
			}
		});
	}
	
	public static class ConstantValue
	{
		static final String CLIPBOARD_TAG = "GCInviteCode";
	}

}
