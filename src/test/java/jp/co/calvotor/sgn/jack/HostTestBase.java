package jp.co.calvotor.sgn.jack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Shared set-up: each test starts as a fresh process, and plays Unity's part from there.
abstract class HostTestBase
{
    @Before
    public void freshProcess() throws Exception
    {
        for (Class<?> c : new Class<?>[] {BundleVersion.class, ClipboardInterface.class, ExternalBrowserInterface.class,
                MemoryChecker.class, InAppPurchase.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("m_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        AppPreference.SetDebugLog(true);
        AppPreference.SetIAPDef(null);
        AppPreference.SetPnoteDef("", "", "", "");
        AppPreference.GCMDef.SERVER_URL = "";
    }

    // Android launches JackUnityActivity with the given intent (null: from the launcher).
    static ActivityController<JackUnityActivity> launch(Intent intent)
    {
        return Robolectric.buildActivity(JackUnityActivity.class, intent).setup();
    }

    // Lets the UI thread run until the condition holds, for at most ten seconds.
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    // GCM broadcasts the intent; Android starts the service that the receiver names, which handles it.
    static void deliver(String action, String... extras) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent broadcast = new Intent(action).addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) broadcast.putExtra(extras[i], extras[i + 1]);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(broadcast);
        waitFor(() -> true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    // What the game's scripts received through UnitySendMessage, in order.
    static List<String> unityMessages()
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }
}
