/*
 * Robolectric tests that drive the settings screen through the AppFlow helpers against a stub
 * server. They check the last synchronisation date and the version shown, the language picker and
 * how the choice reaches the server, the password dialog, and the terms page URL with its
 * connection check. Each test logs in, reaches home, opens settings from the side menu, and then
 * acts on views or on the latest dialog. Server-side effects are read back with SQL queries
 * through StubServer, and local effects through the shared default preferences.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActSettingsTest {

    private static final String LAURA = "laura.bianchi@acme.example";

    /**
     * Default preferences of the Robolectric application, the same store the assertions expect the
     * app to write last_sincro, LNG_1_2 and PASSWORD into.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Home right after the login (the first synchronisation it queues is left aside). */
    private static ActHome home(String user, String password) throws Exception {
        ActHome home = AppFlow.next(AppFlow.login(user, password), ActHome.class);
        // Clearing the queued start means the next started activity the test looks for is one that
        // the test itself triggers.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /** Settings, opened from the side menu. */
    private static ActSettings settings(Activity from) {
        AppFlow.drawer(from).findViewById(R.id.b_settings).performClick();
        return AppFlow.next(from, ActSettings.class);
    }

    private static String text(Object parent, int id) {
        // Finds the view in either a dialog or an activity; any other parent fails the cast to
        // Activity.
        View v = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static Object serverPassword() throws Exception {
        // The server row for USER_ID 2 is the account the password test logs in with; the value is
        // compared as plain text.
        return StubServer.query("SELECT PASSWORD FROM srv_users WHERE USER_ID = 2").get(0).get("PASSWORD");
    }

    @Test
    public void settingsShowTheLastSynchronisationAndTheVersion() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        ActSettings settings = settings(home);
        // Falls back to zero when the key is missing, which would format as the epoch date rather
        // than throw.
        long last = sp.getLong("last_sincro", 0);
        // the synchronisation of this device, later than the one the server reported at login
        assertEquals(DateFormat.format("dd/MM/yyyy", last).toString(), text(settings, R.id.DataUltimaSincronizzazione));
        assertEquals(DateFormat.format("kk:mm", last).toString(), text(settings, R.id.OraUltimaSincronizzazione));
        assertEquals("v1.0 (1)", text(settings, R.id.tvVersione));
    }

    @Test
    public void chosenLanguageReachesTheServerAtTheNextSynchronisation() throws Exception {
        ActHome home = AppFlow.next(AppFlow.login(LAURA, "Password2"), ActHome.class);
        // Goes from home to the synchronisation, back to home, and then to one more home instance;
        // the settings open from that last instance.
        home = AppFlow.next(AppFlow.next(AppFlow.next(home, ActSincronizza.class), ActHome.class), ActHome.class);
        ActSettings settings = settings(home);
        assertTrue(text(settings, R.id.tvLingua).endsWith("[Italiano]"));
        settings.findViewById(R.id.ButtonLingua).performClick();
        LinearLayout choices = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.wrapper);
        assertEquals(4, choices.getChildCount()); // three languages and "annulla"
        for (int i = 0; i < choices.getChildCount(); i++) {
            // Clicks the button labelled English; the loop still visits the remaining children.
            if (((Button) choices.getChildAt(i)).getText().toString().equals("English")) choices.getChildAt(i).performClick();
        }
        // The choice is saved locally right away as id 2, before any synchronisation runs.
        assertEquals(2, sp.getInt("LNG_1_2", -1));
        assertTrue(text(settings, R.id.tvLingua).endsWith("[English]"));
        // Dismisses the alert that follows a language change.
        AppFlow.alert(settings.getString(R.string.lingua_alert)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppFlow.drawer(settings).findViewById(R.id.b_sincronizza).performClick();
        AppFlow.next(AppFlow.next(settings, ActSincronizza.class), ActHome.class);
        // The server row shows the chosen id only after this synchronisation has sent it.
        assertEquals(2, ((Number) StubServer.query("SELECT LANGUAGE_ID FROM srv_users WHERE USER_ID = 2").get(0)
                .get("LANGUAGE_ID")).intValue());
    }

    @Test
    public void passwordChangesAfterTheOldOneAndTwiceTheNewOne() throws Exception {
        // Uses home() so the synchronisation queued by the login is left aside and the server
        // password keeps its seeded value.
        ActHome home = home(LAURA, "Password2");
        ActSettings settings = settings(home);
        settings.findViewById(R.id.ButtonCambiaPassword).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.et_password_attuale, "Password3");
        d.findViewById(R.id.btnOk1).performClick();
        // A wrong current password keeps the dialog on its first step, with an error on that field
        // and the new-password field still hidden.
        assertEquals(settings.getString(R.string.WrongPassword), ((EditText) d.findViewById(R.id.et_password_attuale)).getError());
        assertFalse(d.findViewById(R.id.et_password).isShown());

        type(d, R.id.et_password_attuale, "Password2");
        d.findViewById(R.id.btnOk1).performClick();
        type(d, R.id.et_password, "Nuova2024");
        type(d, R.id.et_conferma_password, "Nuova2042");
        d.findViewById(R.id.btnOk2).performClick();
        // Entries that do not match put an error on the confirmation field.
        assertNotNull(((EditText) d.findViewById(R.id.et_conferma_password)).getError());

        // a password the server refuses: its message, then the new password is asked again
        type(d, R.id.et_password, "debole");
        type(d, R.id.et_conferma_password, "debole");
        d.findViewById(R.id.btnOk2).performClick();
        AppFlow.alert("La password deve avere almeno 8 caratteri, con una maiuscola, una minuscola e un numero")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After a refusal the dialog is reopened asynchronously, so the test polls for a dialog
        // that has the new-password field and then works on that new one.
        AppFlow.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_password) != null);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.findViewById(R.id.et_password).isShown());
        // The refused attempt left the server password unchanged.
        assertEquals("Password2", serverPassword());
        type(d, R.id.et_password, "Nuova2024");
        type(d, R.id.et_conferma_password, "Nuova2024");
        d.findViewById(R.id.btnOk2).performClick();
        AppFlow.alert(settings.getString(R.string.PasswordModificata)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Nuova2024", serverPassword());
        // The local copy is checked with AppUtil.matchesPassword, not equality, because the stored
        // form need not be the plain text.
        assertTrue(AppUtil.matchesPassword("Nuova2024", sp.getString("PASSWORD", "")));

        // back to the data set's password, from the settings opened anew
        settings = settings(home);
        settings.findViewById(R.id.ButtonCambiaPassword).performClick();
        d = ShadowDialog.getLatestDialog();
        type(d, R.id.et_password_attuale, "Nuova2024");
        d.findViewById(R.id.btnOk1).performClick();
        type(d, R.id.et_password, "Password2");
        type(d, R.id.et_conferma_password, "Password2");
        d.findViewById(R.id.btnOk2).performClick();
        // The alert is waited for but not dismissed; by this point the server already holds the
        // seeded password again.
        AppFlow.alert(settings.getString(R.string.PasswordModificata));
        assertEquals("Password2", serverPassword());
    }

    @Test
    public void termsOpenInTheDeviceLanguageOrElseTheGeneralPage() throws Exception {
        ActHome home = home(AppFlow.USER, AppFlow.PASSWORD);
        ActSettings settings = settings(home); // English device: there is no TM_en page
        settings.findViewById(R.id.ButtonTermsAndConditions).performClick();
        // When there is no page for the device language, the general TM.html page is passed to the
        // web view in the loadurl extra.
        assertEquals(StubServer.baseUrl() + "/TM/TM.html", AppFlow.next(settings, ActWebview.class).getIntent().getStringExtra("loadurl"));

        Locale device = Locale.getDefault();
        // The default locale is shared by the whole process, so it is restored in finally even if
        // an assertion fails.
        Locale.setDefault(Locale.ITALIAN);
        try {
            settings = settings(home);
            settings.findViewById(R.id.ButtonTermsAndConditions).performClick();
            assertEquals(StubServer.baseUrl() + "/TM/TM_it.html",
                    AppFlow.next(settings, ActWebview.class).getIntent().getStringExtra("loadurl"));
        } finally {
            Locale.setDefault(device);
        }

        // a server that takes the connection and never answers: the check gives up
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A loopback socket on an ephemeral port with a backlog of one completes connections
            // but never replies. doesURLExist runs on its own thread so the test can bound it with
            // the 30-second wait.
            Future<Boolean> check = Executors.newSingleThreadExecutor().submit(
                    () -> ActSettings.doesURLExist(new URL("http://127.0.0.1:" + silent.getLocalPort() + "/TM/TM.html")));
            check.get(30, TimeUnit.SECONDS);
            // Reached only if the check returned within the wait; a TimeoutException from get is
            // not caught here and also fails the test.
            fail();
        } catch (ExecutionException e) {
            // The check has to end through its own socket timeout, thrown out of doesURLExist,
            // rather than by returning a result.
            assertTrue(e.getCause() instanceof SocketTimeoutException);
        }
    }
}
