package com.jalvimex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;

import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.act.ActHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActHomeTabCalendarioTest {

    /**
     * Alarms are told apart by the request code of their PendingIntent; returns null when no alarm
     * has that code.
     */
    private static ScheduledAlarm alarm(ShadowAlarmManager alarms, int id) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == id) return a;
        }
        return null;
    }

    /** Home after the first synchronisation, once the reminders of every calendar loaded are set (AsyncTasks done). */
    private static ActHome home() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        // Reminders are set in AsyncTasks on this pool; no active and no queued task means all of
        // them are scheduled.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        AppFlow.until(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        return home;
    }

    private static Notification notification(ScheduledAlarm a) {
        // The notification to post travels as a parcelable extra of the alarm's intent.
        return shadowOf(a.operation).getSavedIntent().getParcelableExtra("notification");
    }

    /** When the planned inspection (dt_calendario row) takes place. */
    private static Calendar date(int inspection) throws Exception {
        Calendar c = Calendar.getInstance();
        // The stored date carries its zone offset, so the result does not depend on the host's
        // zone.
        c.setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z").parse((String) StubServer.query(
                "SELECT DATA_ISPEZIONE FROM dt_calendario WHERE ISPEZIONE_ID = ?", inspection).get(0).get("DATA_ISPEZIONE")));
        return c;
    }

    /** 9:00 of the day of the planned inspection moved by the given days. */
    private static long nineOClock(int inspection, int days) throws Exception {
        Calendar c = date(inspection);
        // With days -3, this gives 9:00 three days before the inspection day, in the default time
        // zone.
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    @Config(qualifiers = "it")
    public void plannedInspectionGetsRemindersThatPostTheirNotification() throws Exception {
        ActHome home = home();
        // a second after it is filled the calendar selects today's inspection (after the one of a week ago)
        ListView calendar = (ListView) home.findViewById(R.id.lv_calendario);
        AppFlow.until(() -> calendar.getSelectedItemPosition() == 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        // the last inspection of the calendar (in a week): three days before, the day before, on the day
        assertEquals(nineOClock(3, -3), alarm(alarms, 4).triggerAtTime / 1000 * 1000);
        assertEquals(nineOClock(3, -1), alarm(alarms, 5).triggerAtTime / 1000 * 1000);
        assertEquals(nineOClock(3, 0), alarm(alarms, 6).triggerAtTime / 1000 * 1000);

        // Request code 6 is also the id the fired reminder posts its notification under.
        alarms.fireAlarm(alarm(alarms, 6));
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        AppFlow.until(() -> shadowOf(nm).getNotification(6) != null);
        Notification n = shadowOf(nm).getNotification(6);
        assertEquals("Audit igiene", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Oggi è prevista l'ispezione presso Negozio Centro", n.extras.getString(Notification.EXTRA_TEXT));
        n.contentIntent.send();
        // Tapping the notification opens the home screen.
        assertEquals(ActHome.class.getName(), shadowOf(home.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overdueInspectionIsRemindedDailyForAWeekAndACompletedOneNever() throws Exception {
        ActHome home = home();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        // Whether the planned inspection is already past depends on when the test runs, so the
        // expected count follows from it.
        boolean overdue = date(1).getTimeInMillis() < System.currentTimeMillis(); // planned today at 9:00 UTC
        int reminders = 0;
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Codes below 100 belong to reminders of upcoming inspections; only higher codes are
            // overdue ones.
            if (shadowOf(a.operation).getRequestCode() < 100) continue;
            reminders++;
            // only the planned one, not the completed inspection of a week ago (linked to its survey)
            assertTrue(notification(a).extras.getString(Notification.EXTRA_TEXT).contains("Negozio Stazione"));
            // Whole days after 9:00 of the planned day; overdue reminders fall on days 1 to 7.
            long day = (a.triggerAtTime - nineOClock(1, 0)) / (24 * 3600000L);
            assertTrue(day >= 1 && day <= 7);
        }
        // a week of daily reminders for each time the calendar was loaded (new random ids each time)
        assertEquals(0, reminders % 7);
        // While the inspection is still to come, no overdue reminder exists.
        assertEquals(overdue, reminders > 0);
    }
}
