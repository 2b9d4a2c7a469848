/*
 * Drives the app's push notifications through Robolectric in three steps: the device's
 * registration with the server after login, a GCM message becoming a system notification whose tap
 * opens a screen, and which screen a tap opens for a given push id before and after login. AppFlow
 * logs in and polls until a condition holds, because registration, login and message handling all
 * finish asynchronously. Registration is checked from the server side by querying the srv_push
 * table of StubServer, while notifications and started activities are read from Robolectric's
 * shadows of the application and the NotificationManager.
 */
package com.jalvimex.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.act.ActHome;
import com.jalvimex.act.ActLogin;
import com.jalvimex.act.ActShowNotification;
import com.jalvimex.act.ActSincronizza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * The application the runner sets up for each test; broadcasts, services, activities and
     * notifications are all sent through it and inspected on its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Checked exceptions from the query are rethrown as AssertionError, so callers need no throws
     * clause and a failing query fails the test instead of being read as "not registered yet".
     */
    private static List<Map<String, Object>> registered(String regId) {
        try {
            return StubServer.query("SELECT * FROM srv_push WHERE REGID = ?", regId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The screen the tap on the notification of a push with this id opens. */
    private String opens(int id) {
        // The payload is built by hand as JSON, e.g. id 2 gives {"id":"2","title":"Avviso"}, and
        // only the class name of the intent's target component is compared.
        return UtilNotification.createNotification(app, "{\"id\":\"" + id + "\",\"title\":\"Avviso\"}").getIntent()
                .getComponent().getClassName();
    }

    @Test
    public void homeRegistersTheDeviceOnceTheUserIsLoggedIn() throws Exception {
        // Registration starts only once ActHome is reached after a successful login, and it
        // finishes later, so the test first waits for the id to appear in the
        // "PushNotificationManager" preferences.
        ActHome home = AppFlow.next(AppFlow.login(AppFlow.USER, AppFlow.PASSWORD), ActHome.class);
        SharedPreferences push = home.getSharedPreferences("PushNotificationManager", Context.MODE_PRIVATE);
        AppFlow.until(() -> !push.getString("registration_id", "").isEmpty());
        String regId = push.getString("registration_id", "");
        // Waiting for exactly one row also fails the test if the same registration id is stored
        // twice.
        AppFlow.until(() -> registered(regId).size() == 1);
        Map<String, Object> device = registered(regId).get(0);
        assertEquals("1", device.get("SO"));
        assertEquals(Build.MODEL, device.get("DEVICE_MODEL"));
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensIt() throws Exception {
        // Mimics GCM delivering a message; the category is the app's package name so that the
        // app's receiver, which filters on it, picks the broadcast up.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("id", "1").putExtra("title", "Nuova checklist").putExtra("description", "Verifica merce è disponibile"));
        // Runs the queued broadcast on the main looper, which is where the receiver starts the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the service start, so the test builds SimplyGCMIntentService
        // itself with the very intent the receiver sent and drives it through create and
        // startCommand.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(SimplyGCMIntentService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildService(SimplyGCMIntentService.class, work).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the push's "id" extra, 1 here, and the message handling
        // is asynchronous, so the test polls for it.
        AppFlow.until(() -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Verifica merce è disponibile", n.extras.getString(Notification.EXTRA_TEXT));
        // Sends the content intent as a tap would; the activity it launches is rebuilt from that
        // intent to check that the push title reaches tv_title.
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        ActShowNotification screen = Robolectric.buildActivity(ActShowNotification.class, tap).setup().get();
        assertEquals("Nuova checklist", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void tapOpensTheScreenOfTheIdForTheLoginState() throws Exception {
        // Before login only id 1 opens ActShowNotification; both other ids tried, 2 and 7, send
        // the user to ActLogin.
        assertEquals(ActShowNotification.class.getName(), opens(1));
        assertEquals(ActLogin.class.getName(), opens(2));
        assertEquals(ActLogin.class.getName(), opens(7));

        AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Login completes asynchronously; the "_token" key in the default preferences marks the
        // logged-in state that the tap routing reads.
        AppFlow.until(() -> sp.contains("_token"));
        assertEquals(ActShowNotification.class.getName(), opens(1));
        // After login the same ids route differently: 2 opens ActSincronizza and 7 opens ActHome,
        // while 1 is unchanged.
        assertEquals(ActSincronizza.class.getName(), opens(2));
        assertEquals(ActHome.class.getName(), opens(7));
    }
}
