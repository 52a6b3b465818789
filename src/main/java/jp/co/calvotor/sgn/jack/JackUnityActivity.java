/*
 * Hosts the Unity player and adds platform hooks: it forwards memory warnings to Unity, routes
 * activity results to InAppPurchase, reports push-message ids from incoming intents, and records
 * custom-scheme URIs that opened the app. Each onResume and onNewIntent queues a copy of the
 * intent. analyzeCustomScheme later drains the queue on a worker thread, appends URIs not already
 * stored to a delimiter-joined string in SharedPreferences, and then sets the ready flag, which
 * onPause clears again.
 */
package jp.co.calvotor.sgn.jack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JackUnityActivity extends UnityPlayerNativeActivity
{

	private static final String TAG = JackUnityActivity.class.getSimpleName();
	/**
	 * The application context, used by the worker thread to open SharedPreferences.
	 */
	private Context mContext; 
	/**
	 * Holds intents queued by handleIntent until analyzeCustomScheme drains them.
	 */
	private List<Intent> mIntentList;
	/**
	 * Records URIs already stored by this Activity instance, so a repeat can skip the preference
	 * read.
	 */
	private Set<String> mProcessedSchemeSet;
	/**
	 * False until analyzeCustomScheme finds nothing queued or its worker finishes; onPause resets
	 * it.
	 */
	private boolean mAtomReady;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
 
        // 一番早くインスタンスが確保可能なタイミングをセット。
        mContext = getApplicationContext();
		mIntentList = new ArrayList<Intent>();
		mProcessedSchemeSet = new HashSet<String>();
		mAtomReady = false;
		AtomDefinitionInterface atom = new AtomDefinition();
		// Copies the fixed definitions into AppPreference.AtomDef before any intent is analyzed,
		// because the worker thread reads them from there.
		AppPreference.SetAtomDef(atom.getCustomScheme(), atom.getPrefsKeyCustomScheme(), atom.getCustomSchemeDelimiter());
        
        Log.d(TAG, "onCreate called");
    }

    @Override 
    protected void onDestroy() 
    {
        super.onDestroy();
        InAppPurchase.Destroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(TAG, "onStart called");
    }
 
 
    
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Both memory callbacks send the same message to the Unity object "_static", whatever the
        // trim level.
        UnityPlayer.UnitySendMessage("_static", "OnLowMemoryWarning", "");
    }
    
    /**
     * OnTrimMemory
     * @param level
     */
    @Override
    public void onTrimMemory( int level )
    {
        super.onTrimMemory( level );
        UnityPlayer.UnitySendMessage("_static", "OnLowMemoryWarning", "");
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Results that the billing helper does not claim fall through to the base Unity activity.
        if (!InAppPurchase.Instance().handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
        else Log.d(TAG, "onActivityResult handled by IABUtil.");
    }
    /////////////////////////////////////////////////////////////////////////
    ///                     Push notification
    /////////////////////////////////////////////////////////////////////////
    private void retrieveIntent(Intent intent)
    {
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            // The launch value is only logged here.
            String launchOption = bundle.getString("launch");
            Log.d("Pnote", "Launch Option: " + launchOption);
            
            String mid = bundle.getString("mid");
            Log.d("Pnote", "mid : " + mid);
            
            // The launch intent is processed again on every resume, so mid is removed once it
            // has been reported.
            if (mid != null)
            {
                PnoteUtil.sendMessageCounter(getApplicationContext(), mid);
                intent.removeExtra("mid");
            }
        }

    }
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d("Pnote", "onResume() : " + getIntent().getExtras());
        // getIntent() keeps returning the same launch intent, so it is re-queued on every resume;
        // analyzeCustomScheme drops repeated URIs later.
        retrieveIntent(getIntent());
		handleIntent(getIntent());
       
        // Immersive sticky mode needs API 19, so earlier versions keep their system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final int hideFlags =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY             | // スワイプで一時表示しても、自動で非表示に戻す。
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION              | // Navigationバーを非表示
                    View.SYSTEM_UI_FLAG_FULLSCREEN                   // ステータスバーも合わせて消す。
                    ;
            final View view = findViewById(android.R.id.content);
            view.setSystemUiVisibility(hideFlags);
        }
        
    };
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Log.d("Pnote", "onNewIntent() : " + intent.getExtras());
        // The new intent is handled directly and never passed to setIntent, so later resumes still
        // process the original launch intent.
        retrieveIntent(intent);
        handleIntent(intent);
    };    
    
    public boolean isAtomReady() {
    	return mAtomReady;
    }
    
    @Override
    public void onPause()
    {
    	// Cleared on every pause, so isAtomReady stays false after a resume until
    	// analyzeCustomScheme runs again.
    	mAtomReady = false;
    	super.onPause();
    }
    
    public void handleIntent(Intent intent) 
	{
		// cloneFilter keeps the action, data, type, component and categories but drops the extras,
		// which leaves all that analyzeCustomScheme reads.
		mIntentList.add(intent.cloneFilter());
	}

	public boolean analyzeCustomScheme() {
		if (mIntentList.size() > 0) {
			// The queue is copied into an array so the worker reads a fixed set while the list is
			// cleared on this thread.
			final Intent intentList_f[] = new Intent[mIntentList.size()];
			for (int i = 0; i < mIntentList.size(); i++) {
				intentList_f[i] = mIntentList.get(i);
			}
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					for (Intent intent_f : intentList_f) {
						// Only ACTION_VIEW intents whose scheme equals AtomDef.CustomScheme count,
						// and their full data string is what gets stored.
						if (intent_f.getAction() != null &&
								intent_f.getAction().equals(Intent.ACTION_VIEW) &&
								intent_f.getScheme() != null &&
								intent_f.getScheme().equals(AppPreference.AtomDef.CustomScheme)) {
							
							String customScheme = intent_f.getDataString();
							if (!mProcessedSchemeSet.contains(customScheme)) {
								SharedPreferences pref = mContext.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
								
								// 一応エラーハンドリング。
								String schemeListStr = "";
								try {
									schemeListStr = pref.getString(AppPreference.AtomDef.PrefsKeyCustomScheme, ""); // default で空文字列を渡しているが、
								} catch (ClassCastException e) { }	// 意味ないかも。
								
								boolean add = true;
								// split treats the delimiter as a regular expression. With ";" and
								// a stored value "x;y", a new "z" is saved as "x;y;z". An empty
								// store splits to a single empty item, so the first URI is saved
								// without a leading delimiter.
								String[] schemeList = schemeListStr.split(AppPreference.AtomDef.CustomSchemeDelimiter);
								for (String item : schemeList) {
									if (item.equals(customScheme)) {
										add = false;
										break;
									}
								}
								if (add) {
									if (!schemeListStr.isEmpty()) {
										schemeListStr += AppPreference.AtomDef.CustomSchemeDelimiter;
									}
									schemeListStr += customScheme;
									SharedPreferences.Editor editor = pref.edit();
									editor.putString(AppPreference.AtomDef.PrefsKeyCustomScheme, schemeListStr);
									// commit writes synchronously, which runs here on the worker
									// thread rather than the UI thread.
									editor.commit();
									mProcessedSchemeSet.add(customScheme);
								}
							}
						}
					}
					// Set after every queued intent has been examined, even when none of them
					// matched.
					mAtomReady = true;
				}
			}).start();	// 新しくスレッド作成開始。
			

			// Clearing right after start is possible because the worker reads only its own array
			// copy.
			mIntentList.clear();
		} else {
			mAtomReady = true;	// intent list is empty
		}
		
		// Returns true on both paths, so callers learn that analysis has finished only through
		// isAtomReady.
		return true;
	}
    
}
