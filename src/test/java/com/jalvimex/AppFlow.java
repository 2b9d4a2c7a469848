package com.jalvimex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.jalvimex.act.ActHome;
import com.jalvimex.act.ActLogin;
import com.jalvimex.act.ActSincronizza;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Drives the app as a user would, through its own screens, against the stand-in backend. */
public final class AppFlow {

    public static final String COMPANY = "acme";
    public static final String USER = "mario.rossi@acme.example";
    public static final String PASSWORD = "Password1";

    private AppFlow() {
    }

    /** Starts the stand-in backend (once per test JVM) and points the app at it. */
    public static String server() throws Exception {
        return StubServer.start();
    }

    /** Runs the main looper, its delayed posts included, until the condition holds (30 s at most). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the given one started last, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Fills in company, user and password on the login screen and sends them; returns the screen. */
    public static ActLogin login(String user, String password) throws Exception {
        server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.VIBRATE);
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.et_azienda)).setText(COMPANY);
        login.findViewById(R.id.CheckCompany).performClick();
        until(() -> login.findViewById(R.id.LayoutLogin).isShown());
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in and runs the first synchronisation; returns the home screen that opens after it. */
    public static ActHome loginAndSync() throws Exception {
        ActHome home = next(login(USER, PASSWORD), ActHome.class);
        ActSincronizza sync = next(home, ActSincronizza.class);
        return next(sync, ActHome.class);
    }
}
