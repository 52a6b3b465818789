/*
 * Reads the app's own version code, version name and package name once, at construction, and
 * serves them through getters. It also has two UUID helpers that delegate to UUIDGen, one of them
 * given the application context.
 */
package jp.co.calvotor.sgn.jack;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class BundleVersion
{
    // Singleton
    private static BundleVersion  m_instance = null;
    /**
     * The Activity argument is used only on the first call; later calls return the first instance
     * even if a different Activity is passed.
     */
    public static BundleVersion   instance(Activity currentActivity)
    {
        if(m_instance == null){
            m_instance = new BundleVersion(currentActivity);
        }
        return m_instance;
    }

    // バージョンコード
    private int             m_VersionCode;
    // バージョン名称（X.Y,X.Y.Zのような表記）
    private String          m_VersionName;
    // パッケージ名称
    private String          m_PackageName;
    // current Activity
    private Activity        m_Activity;
    
    public BundleVersion(Activity currentActivity)
    {
        m_Activity  = currentActivity;
            
        PackageManager pm = m_Activity.getPackageManager();
        PackageInfo info;
        try
        {
            info = pm.getPackageInfo(m_Activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            m_VersionCode = info.versionCode;
            m_VersionName = info.versionName;
            m_PackageName = info.packageName;
            
        } 
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public int VersionCode()
    {
        return m_VersionCode;
    }

    public String VersionName()
    {
        return m_VersionName;
    }
    
    public String PackageName()
    {
        return m_PackageName;
    }
    
    public String getUUID()
    {
        // Passes the application context rather than the Activity itself to UUIDGen.
        return UUIDGen.getUUIDbyContext(m_Activity.getApplicationContext());
    }
    
    public String getRandomUUID()
    {
        return UUIDGen.getUUID();
    }
}
