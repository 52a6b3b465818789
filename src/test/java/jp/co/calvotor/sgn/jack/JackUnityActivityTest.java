/*
 * Checks JackUnityActivity and the plug-in classes it serves to Unity, under Robolectric. The
 * tests cover start-up and hidden system bars, the debug-log switch, storing custom-scheme URIs
 * from view intents, the clipboard, the external browser, bundle version and UUIDs, memory figures
 * and low-memory warnings. Device values are set through Robolectric shadows. Unity's messages are
 * read back through HostTestBase.unityMessages.
 */
package jp.co.calvotor.sgn.jack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class JackUnityActivityTest extends HostTestBase
{
    /**
     * The two URIs differ only in the query, so storing both shows that duplicates are judged by
     * the whole URI.
     */
    private static final String ATOM = "sen-no-kaizoku.atom://open?id=1";
    private static final String ATOM2 = "sen-no-kaizoku.atom://open?id=2";

    private static Intent view(String uri)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    // Android pauses the activity before it hands on a new intent.
    private static void reopen(ActivityController<JackUnityActivity> c, Intent intent)
    {
        // Pausing first follows Android's order. The assert shows that pausing clears the ready
        // flag, so storedAtom has to wait for a fresh analysis.
        c.pause();
        assertFalse(c.get().isAtomReady());
        c.newIntent(intent).resume();
    }

    private static String storedAtom(JackUnityActivity a) throws InterruptedException
    {
        // The analysis completes later on the main looper, so the test waits on isAtomReady before
        // reading the preferences.
        a.analyzeCustomScheme();
        waitFor(a::isAtomReady);
        // The value lives in the preference file named after the package, under AtomScheme; ""
        // means nothing was stored.
        SharedPreferences prefs = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("AtomScheme", "");
    }

    @Test
    public void startBringsUpUnityAndHidesTheSystemBars()
    {
        Context app = RuntimeEnvironment.getApplication();
        // Confirms that the manifest makes this activity the launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(JackUnityActivity.class.getName(), launcher.getComponent().getClassName());
        JackUnityActivity a = launch(launcher).get();
        assertSame(a, UnityPlayer.currentActivity);
        // Only these three bits are compared; other visibility flags may be set as well.
        int hide = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hide, a.findViewById(android.R.id.content).getSystemUiVisibility() & hide);
    }

    @Test
    public void setDebugLogSilencesAndRestoresThePluginsDebugLog()
    {
        // With debug off, the activity's debug line is dropped. Turned back on, the first line
        // logged under that tag is "onCreate called", and it comes from the second launch.
        AppPreference.SetDebugLog(false);
        launch(null);
        assertTrue(ShadowLog.getLogsForTag("JackUnityActivity").isEmpty());
        AppPreference.SetDebugLog(true);
        launch(null);
        assertEquals("onCreate called", ShadowLog.getLogsForTag("JackUnityActivity").get(0).msg);
    }

    @Test
    public void atomSchemeOfTheLaunchIntentIsStored() throws Exception
    {
        assertEquals(ATOM, storedAtom(launch(view(ATOM)).get()));
    }

    @Test
    public void atomStoresOnlyViewIntentsOfItsSchemeOnceEachJoinedByTheDelimiter() throws Exception
    {
        // Neither an https view intent nor a SEND intent carrying an Atom URI is stored.
        ActivityController<JackUnityActivity> c = launch(view("https://example.com/"));
        reopen(c, new Intent(Intent.ACTION_SEND, Uri.parse(ATOM)));
        assertEquals("", storedAtom(c.get()));
        reopen(c, view(ATOM));
        // The repeated URI is stored once, and the distinct URIs are joined with ";".
        reopen(c, view(ATOM));
        reopen(c, view(ATOM2));
        assertEquals(ATOM + ";" + ATOM2, storedAtom(c.get()));
    }

    @Test
    public void clipboardGetsTheText()
    {
        JackUnityActivity a = launch(null).get();
        ClipboardInterface.instance(a).setTextToClipBoard("invite-42");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void externalBrowserStartsAViewIntent()
    {
        JackUnityActivity a = launch(null).get();
        ExternalBrowserInterface.instance(a).openURL("https://example.com/news");
        // The URL has to leave the app as a view intent started from the activity.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
    }

    @Test
    public void bundleVersionComesFromTheManifestAndTheDevice()
    {
        JackUnityActivity a = launch(null).get();
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        BundleVersion v = BundleVersion.instance(a);
        // Version code, version name and package come from the test manifest.
        assertEquals(1, v.VersionCode());
        assertEquals("1.0", v.VersionName());
        assertEquals("jp.co.calvotor.sgn.jack", v.PackageName());
        // getUUID is the name-based UUID of the device ID's bytes.
        assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes()).toString(), v.getUUID());
        // The random UUID has to be version 4.
        assertEquals(4, UUID.fromString(v.getRandomUUID()).version());
    }

    @Test
    public void uuidGenFallsBackFromDeviceIdToMacToRandom()
    {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        // The same device yields the same UUID on every call.
        assertEquals(UUIDGen.getUUIDbyContext(app), UUIDGen.getUUIDbyContext(app));
        // Without a device ID, the Wi-Fi MAC address is hashed instead.
        shadowOf(tm).setDeviceId(null);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:ff");
        assertEquals(UUID.nameUUIDFromBytes("aa:bb:cc:dd:ee:ff".getBytes()).toString(), UUIDGen.getUUIDbyContext(app));
        shadowOf(tm).setDeviceId("356938035643809");
        // Without the phone-state permission, the device ID is skipped even when it is set.
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertEquals(UUID.nameUUIDFromBytes("aa:bb:cc:dd:ee:ff".getBytes()).toString(), UUIDGen.getUUIDbyContext(app));
        // This MAC value isn't hashed, so the result is some other UUID.
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:00:00:00");
        assertNotEquals(UUID.nameUUIDFromBytes("02:00:00:00:00:00".getBytes()).toString(), UUIDGen.getUUIDbyContext(app));
        // A null context, and getUUID, give a fresh UUID on each call.
        assertNotEquals(UUIDGen.getUUIDbyContext(null), UUIDGen.getUUIDbyContext(null));
        assertNotEquals(UUIDGen.getUUID(), UUIDGen.getUUID());
    }

    @Test
    public void memoryCheckerReportsProcessAndFreeMemory()
    {
        JackUnityActivity a = launch(null).get();
        MemoryChecker m = MemoryChecker.instance(a);
        // The app process must report some memory in use.
        assertTrue(m._getProcessMemory() > 0);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 3221225472 is above Integer.MAX_VALUE (2147483647), so the int result is expected to
        // stop at the maximum rather than wrap.
        mi.availMem = 3221225472L;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        assertEquals(Integer.MAX_VALUE, m._getFreeMemory());
    }

    @Test
    public void lowMemoryWarnsUnity()
    {
        JackUnityActivity a = launch(null).get();
        // Each of the two callbacks sends one OnLowMemoryWarning to the _static object.
        a.onLowMemory();
        a.onTrimMemory(80);
        assertEquals(Arrays.asList("_static.OnLowMemoryWarning()", "_static.OnLowMemoryWarning()"), unityMessages());
    }
}
