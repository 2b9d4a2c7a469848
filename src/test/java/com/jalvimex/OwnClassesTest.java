package com.jalvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvimex.act.ActPrivacy;
import com.jalvimex.http.HttpBaseRestClient;
import com.jalvimex.http.components.AppRequest;
import com.jalvimex.http.components.AppService;
import com.jalvimex.http.util.HttpServiceConstats;
import com.jalvimex.http.util.METHOD;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.Fotos;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppConfiguration;
import com.jalvimex.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs the app's own missing classes (issue 4) bring to life.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest {

    @Test
    public void applicationJoinsHttpClientVersionAndChannel() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        assertSame(app, HttpBaseRestClient.getInstance().getApp());
        assertEquals("1", ApplicationContext.version);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("Checker V3"));
    }

    @Test
    public void serviceIsAPostOfTheCommandToTheConnector() {
        AppService service = new AppService(HttpServiceConstats.xs_check_version);
        assertEquals(AppConfiguration.server_url(RuntimeEnvironment.getApplication()), service.getUrl());
        assertEquals(METHOD.POST, service.getMethod());
        assertTrue(new AppRequest(service).getParams().toString().contains("command=xs_check_version"));
    }

    @Test
    public void dateSurvivesTheDatabase() {
        DBManager dbMan = new DBManager(Robolectric.buildActivity(ActPrivacy.class).get());
        Calendario cal = new Calendario();
        cal.setDATA_ISPEZIONE("1700000000000");
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE dt_calendario (ISPEZIONE_ID, ISPEZIONE_GUID, DATA_ISPEZIONE, CONTACT_COMPANY, CONTACT_ID, USER_ID, USER_EMAIL, USER_NOMECOGNOME, CHECKLIST_TITLE, CHECKLIST_ID, S_CHECKLIST_GUID, DATE_MODIFIED, ISPEZIONE_NOTES, S_CHECKLIST_STATUS)");
        db.insert("dt_calendario", null, cal.valueForQueries());
        Cursor c = db.rawQuery("SELECT * FROM dt_calendario WHERE DATE_MODIFIED IS NULL", null);
        assertTrue(c.moveToFirst());
        Calendario back = new Calendario(c, dbMan);
        assertEquals("1700000000000", back.getDATA_ISPEZIONE());
        // a date never set reads back as the "no date" marker the calendar tests for
        assertEquals("/Date()/", dbMan.getDateTime(c, "DATE_MODIFIED"));
        assertNull(back.getDATE_MODIFIED());
        c.close();
        db.close();
    }

    @Test
    public void photosKeepTheGuidList() {
        Fotos fotos = Fotos.fromS_FOTO("");
        assertNull(fotos);
        fotos = new Fotos();
        fotos.setFoto2("guid2");
        assertEquals(";guid2", fotos.toS_FOTO());
        fotos = Fotos.fromS_FOTO(fotos.toS_FOTO());
        assertNull(fotos.getFoto1());
        fotos.setFoto1("guid1");
        assertEquals("guid1;guid2", fotos.toS_FOTO());
    }

    @Test
    public void coverFieldsCompressBothWays() throws Exception {
        String json = "[{\"NOME\":\"Città\",\"VALORE\":\"Perù\"}]";
        assertEquals(json, AppUtil.decompress(AppUtil.compress(json)));
    }

    @Test
    public void alarmPostsTheCalendarNotification() {
        Context ctx = RuntimeEnvironment.getApplication();
        Notification n = new Notification.Builder(ctx, "Checker V3").setContentTitle("Ispezione").build();
        Intent intent = new Intent(ctx, NotificationPublisher.class);
        intent.putExtra(NotificationPublisher.NOTIFICATION_ID, 7);
        intent.putExtra(NotificationPublisher.NOTIFICATION, n);
        new NotificationPublisher().onReceive(ctx, intent);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(7));
    }
}
