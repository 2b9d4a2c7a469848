/*
 * Checks under Robolectric what the application sets up at start: the shared HTTP client holds
 * this same application, the static version reads "1", and a notification channel with id "Checker
 * V3" exists.
 */
package com.jalvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;

import com.jalvimex.http.HttpBaseRestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationContextTest {

    /** The requests, the version check and the reminders' channel rest on what the application sets up. */
    @Test
    public void applicationJoinsHttpClientVersionAndChannel() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // assertSame, not assertEquals: the client must hold the very instance Robolectric
        // created.
        assertSame(app, HttpBaseRestClient.getInstance().getApp());
        assertEquals("1", ApplicationContext.version);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("Checker V3"));
    }
}
