/*
 * Reports this process's memory use and the device's available memory through ActivityManager,
 * reusing the pid array and the MemoryInfo object across calls. The singleton keeps the Activity
 * passed on the first call.
 */
package jp.co.calvotor.sgn.jack;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Debug;

public class MemoryChecker
{
	// Singleton
	private static MemoryChecker	m_instance = null;
	public static MemoryChecker		instance( Activity currentActivity ){
		if(		m_instance	==	null ){
			m_instance = new MemoryChecker( currentActivity );
		}
		return m_instance;
	}
	private Activity			mActivity;
	private ActivityManager		mAm;
	private int[]		pids = new int[1];
	private Debug.MemoryInfo[]	dmi = new Debug.MemoryInfo[1];
	private ActivityManager.MemoryInfo			mi = new ActivityManager.MemoryInfo();
	
	public MemoryChecker( Activity currentActivity ) {
		mActivity = currentActivity;
		mAm = (ActivityManager)mActivity.getSystemService(Activity.ACTIVITY_SERVICE);
		pids[0] = android.os.Process.myPid();
	} 
	
	// プロセスの使用メモリ量を取得
	public int _getProcessMemory(){
		dmi = mAm.getProcessMemoryInfo( pids );
		// pids holds only this process, so the returned array has one element; getTotalPss reports
		// kilobytes.
		return dmi[0].getTotalPss();
	}
	
	// 空きメモリ量を取得
	public int	_getFreeMemory(){
		// Fills the shared mi object in place instead of allocating a new one per call.
		mAm.getMemoryInfo( mi );
		// availMem is a long in bytes. Values above Integer.MAX_VALUE give Integer.MAX_VALUE.
		return (int)Math.min(mi.availMem, Integer.MAX_VALUE);
	}
}
