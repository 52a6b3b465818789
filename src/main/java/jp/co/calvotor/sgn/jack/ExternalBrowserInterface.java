/*
 * Opens a URL by starting an ACTION_VIEW intent, which lets the system choose an app that handles
 * the URI. The singleton keeps the Activity from its first construction and uses it for all later
 * calls.
 */
package jp.co.calvotor.sgn.jack;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** 外部ブラウザを使用して、任意のアドレスを開きます。 **/
public class ExternalBrowserInterface
{
	private static ExternalBrowserInterface m_instance = null;

	/**
	 * インスタンスを生成します。
	 * @param currentActivity 現在のアクティビティ。
	 * @return インスタンス
	 */
	public static ExternalBrowserInterface instance( Activity currentActivity ) {
		if(	m_instance == null ) {
			m_instance = new ExternalBrowserInterface( currentActivity );
		}
		return m_instance;
	}
	
	private Activity m_Activity;	

	/**
	 * コンストラクタ。
	 * @param currentActivity 現在のアクティビティ。
	 */
	public ExternalBrowserInterface( Activity currentActivity ) {
		m_Activity = currentActivity;
	}

	/**
	 * 外部ブラウザを開きます。
	 * @param url 開くアドレス
	 */
	public void openURL(String url){
		// Uri.parse does not validate its input; if no installed app handles the resulting URI,
		// startActivity throws ActivityNotFoundException.
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		m_Activity.startActivity(i);
	}
}
