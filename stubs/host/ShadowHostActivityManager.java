// Robolectric shadow (the device is this host): answers ActivityManager.getProcessMemoryInfo, which
// Robolectric leaves unanswered, with this JVM's heap in use as each process's Dalvik PSS in kB.
package host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowHostActivityManager extends ShadowActivityManager
{
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
    {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        Runtime rt = Runtime.getRuntime();
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].dalvikPss = (int) ((rt.totalMemory() - rt.freeMemory()) / 1024);
        }
        return infos;
    }
}
