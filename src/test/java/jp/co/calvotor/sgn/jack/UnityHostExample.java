/*
 * Runs one scripted session of the Unity host and prints each result to standard output instead of
 * asserting. A PnoteServer and a PlayBillingService with two products take the place of the remote
 * services. The launched activity then goes through URI handling, clipboard, browser, version and
 * memory calls, a cancelled in-app purchase, and a push message whose notification gets opened.
 * The session ends by destroying the activity and printing the Unity messages that unityMessages()
 * returns.
 */
package jp.co.calvotor.sgn.jack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pnote.PnoteServer;

/**
 * The start (mvn test -Dtest=UnityHostExample): Android launches JackUnityActivity with an Atom URI,
 * the stand-ins take Play's and Pnote's places, and the calls of a Unity scene are made in order.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample extends HostTestBase
{
    private static void print(String what, Object value) { System.out.println(what + ": " + value); }

    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        PnoteServer pnote = new PnoteServer(0);
        AppPreference.GCMDef.SERVER_URL = pnote.url();
        PlayBillingService play = new PlayBillingService(app);
        // Prices are in micros: 120000000 / 1000000 = 120, which matches "JPY 120".
        play.addProduct("gem_pack", "Gem pack", "JPY 120", 120000000L, "JPY");
        play.addProduct("gold_pack", "Gold pack", "JPY 360", 360000000L, "JPY");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Play"), play);

        ActivityController<JackUnityActivity> host = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sen-no-kaizoku.atom://open?campaign=7")));
        JackUnityActivity a = host.get();
        AppPreference.SetPnoteDef("app1", "sender1", "secret1", "noah1");
        AppPreference.SetDebugLog(false);
        print("analyzeCustomScheme", a.analyzeCustomScheme());
        waitFor(a::isAtomReady);
        print("AtomScheme", a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE).getString("AtomScheme", ""));
        ClipboardInterface.instance(a).setTextToClipBoard("INVITE-42");
        print("clipboard", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        ExternalBrowserInterface.instance(a).openURL("https://example.com/news");
        print("browser", shadowOf(a).getNextStartedActivity());
        BundleVersion v = BundleVersion.instance(a);
        print("version", v.VersionCode() + " " + v.VersionName() + " " + v.PackageName() + " " + v.getUUID() + " " + v.getRandomUUID());
        print("memory", MemoryChecker.instance(a)._getProcessMemory() + " kB used, " + MemoryChecker.instance(a)._getFreeMemory() + " B free");
        a.onLowMemory();

        InAppPurchase.Create();
        waitFor(() -> InAppPurchase.Instance() != null);
        InAppPurchase iap = InAppPurchase.Instance();
        iap.setRecieverClass("IAPObserver");
        iap.getItemDetails("gem_pack,unknown_pack");
        waitFor(iap::canMakePayments);
        print("canMakePayments", iap.canMakePayments());
        print("StartPurchase", iap.StartPurchase("gem_pack", "tid-1"));
        // Play's purchase screen is not rebuilt, so the user backing out is acted out by giving
        // the activity RESULT_CANCELED under the request code that InAppPurchase uses.
        shadowOf(a).callOnActivityResult(InAppPurchase.RC_REQUEST, Activity.RESULT_CANCELED, null);
        print("getPurchaseNum", iap.getPurchaseNum());

        deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-1");
        deliver("com.google.android.c2dm.intent.RECEIVE", "alert", "A ship is near", "launch", "harbour", "mid", "m-1");
        Notification n = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0].getNotification();
        print("notification", n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        // Pausing, passing the notification's saved intent in as a new intent, and resuming acts
        // out a tap on the notification while the activity is still alive. The open of m-1 is
        // expected to reach the server from this.
        host.pause().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
        // Both the open count and the registration travel over HTTP, so the run polls until both
        // arrive.
        waitFor(() -> pnote.opens("m-1") == 1 && !pnote.devices("app1").isEmpty());
        print("Pnote server", "devices " + pnote.devices("app1") + ", opens of m-1 " + pnote.opens("m-1"));
        host.pause().stop().destroy();
        print("InAppPurchase.Instance after destroy", InAppPurchase.Instance());
        for (String line : unityMessages()) System.out.println("Unity " + line);
        pnote.stop();
    }
}
