/*
 * Checks the app's push handling under Robolectric against a local PnoteServer. GCM broadcasts for
 * registration, unregistration and messages are delivered, and then the test checks the server's
 * device set, its open counts, the posted notifications or the log. Each test gets its own server,
 * and the app is pointed at it through the static AppPreference.GCMDef.SERVER_URL before the test
 * body runs.
 */
package jp.co.calvotor.sgn.jack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;


import pnote.PnoteServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends HostTestBase
{
    private final Application app = RuntimeEnvironment.getApplication();
    private PnoteServer server;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, and url() reports the port it picked, so
        // SERVER_URL is set from that and never from a fixed number.
        server = new PnoteServer(0);
        AppPreference.GCMDef.SERVER_URL = server.url();
        // The tests look up devices under "app1", the first argument here, so the two must stay
        // the same.
        AppPreference.SetPnoteDef("app1", "sender1", "secret1", "noah1");
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private Notification[] posted()
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().toArray(new Notification[0]);
    }

    @Test
    public void registrationReachesThePnoteServerAndUnregistrationRemovesIt() throws Exception
    {
        deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg1");
        // Registration reaches the server over HTTP, so the test polls until "reg1" shows up
        // instead of checking once.
        waitFor(() -> server.devices("app1").contains("reg1"));
        deliver("com.google.android.c2dm.intent.REGISTRATION", "unregistered", app.getPackageName());
        waitFor(() -> server.devices("app1").isEmpty());
    }

    @Test
    public void aMessagePostsANotificationThatOpensTheActivity() throws Exception
    {
        deliver("com.google.android.c2dm.intent.RECEIVE", "alert", "Treasure found", "launch", "map", "mid", "m1");
        // This is read without waiting, so the notification must already be posted when deliver
        // returns.
        Notification n = posted()[0];
        assertEquals("Jack", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Treasure found", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getResources().getIdentifier("mark_icon", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(JackUnityActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("map", open.getStringExtra("launch"));
        assertEquals("m1", open.getStringExtra("mid"));
    }

    @Test
    public void deletedMessagesPostNoNotification() throws Exception
    {
        deliver("com.google.android.c2dm.intent.RECEIVE", "message_type", "deleted_messages", "total_deleted", "3");
        assertEquals(0, posted().length);
    }

    @Test
    public void openingTheActivityWithAMessageIdCountsTheOpen() throws Exception
    {
        launch(new Intent(app, JackUnityActivity.class).putExtra("launch", "map").putExtra("mid", "m1"));
        waitFor(() -> server.opens("m1") == 1);
    }

    @Test
    public void anUnreachableServerThrowsNothingToTheCaller() throws Exception
    {
        // Stopping the server first makes the POST fail. The test passes only if registDevice
        // returns normally and logs the failure under the tag "Pnote".
        server.stop();
        PnoteUtil.registDevice(app, "reg1");
        waitFor(() -> !ShadowLog.getLogsForTag("Pnote").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Pnote").get(0).msg.startsWith("regist failed"));
    }
}
