package com.jalvimex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;

import com.jalvimex.act.ActHome;
import com.jalvimex.act.ActLogin;
import com.jalvimex.act.ActSincronizza;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Scanner;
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

    /** Runs the main looper, its delayed posts included, until the condition holds (90 s at most). */
    public static void until(BooleanSupplier condition) {
        // Wall-clock deadline. Each round advances the looper by 200 ms of fake time, so delayed
        // posts run without real waiting.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                // A short real sleep lets the server and background threads move on between
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the given one started last, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        try {
            // On timeout, the screen's visible texts go into the message to show where it stopped.
            until(() -> shadowOf(from).peekNextStartedActivity() != null);
        } catch (AssertionError e) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing; it shows:" + texts(from.getWindow().getDecorView()));
        }
        // getNextStartedActivity consumes the intent, so a second next() on the same screen waits
        // for a newer start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        // The started activity is built by hand from the intent, through create, start and resume.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Fills in company, user and password on the login screen and sends them; returns the screen. */
    public static ActLogin login(String user, String password) throws Exception {
        server();
        // Granted up front so that no screen stops at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.VIBRATE);
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.et_azienda)).setText(COMPANY);
        // The company is checked first; the login fields appear only after that check succeeds.
        login.findViewById(R.id.CheckCompany).performClick();
        until(() -> login.findViewById(R.id.LayoutLogin).isShown());
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Returned right after the tap; callers wait for the screen the login starts.
        return login;
    }

    /** The side menu built by ActBase.BindaMenu on the given screen (its last header). */
    public static View drawer(Activity act) {
        NavigationView nav = (NavigationView) act.findViewById(R.id.navigation_drawer);
        return nav.getHeaderView(nav.getHeaderCount() - 1);
    }

    /** Waits for the alert on screen whose title or message is the given text; returns it. */
    public static android.app.AlertDialog alert(String text) {
        until(() -> {
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null title or message into "null" instead of throwing.
            return d != null && d.isShowing() && (text.equals(String.valueOf(shadowOf(d).getTitle()))
                    || text.equals(String.valueOf(shadowOf(d).getMessage())));
        });
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** GUIDs of the media mediaOnOpenSurvey puts on the open survey: item photo, item video, cover photo. */
    public static final String PHOTO = "d0000000-0000-4000-8000-000000000001", VIDEO = "d0000000-0000-4000-8000-000000000002",
            COVER_PHOTO = "d0000000-0000-4000-8000-000000000003";
    /** The open survey of mario (delegated by laura) and its first item. */
    public static final String OPEN_SURVEY = "b0000000-0000-4000-8000-000000000000", OPEN_ITEM = "b0000000-0000-4000-8003-000000002111";
    /** The survey mario completed a week ago (its report is on the server). */
    public static final String DONE_SURVEY = "a0000000-0000-4000-8000-000000000000";

    /**
     * A fresh stand-in server where, as mario's other device would through the server's own
     * commands, the open survey has a photo and a video on its first item and a cover photo field.
     */
    public static void mediaOnOpenSurvey() throws Exception {
        // Stopped and restarted so the media land on a fresh server, not one left by an earlier
        // test.
        StubServer.stop();
        String url = server() + "Connector.aspx";
        // Logs in as USER through the server's own command; the TOKEN authorises the uploads
        // below.
        String token = new org.json.JSONObject(new String(post(url, null, null, null, "command", "xs_devicelogin", "company_name", COMPANY,
                "user", USER, "pwd", PASSWORD), "UTF-8")).getString("TOKEN");
        java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
        // A real 40×30 JPEG, so the photos can be decoded once downloaded; the video is 64 zero
        // bytes.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        post(url, "photo", PHOTO + ".jpg", jpg.toByteArray(), "command", "xs_upload_photo", "token", token);
        post(url, "photo", COVER_PHOTO + ".jpg", jpg.toByteArray(), "command", "xs_upload_photo", "token", token);
        post(url, "video", VIDEO + ".mp4", new byte[64], "command", "xs_upload_video", "token", token);
        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(
                post(url, null, null, null, "command", "getsqlitedb", "token", token)));
        // Only the first zip entry is read: the database file.
        zip.getNextEntry();
        File db = File.createTempFile("device", ".sqlite");
        java.nio.file.Files.copy(zip, db.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + db)) {
            // One GUID per field, the single-photo form of S_FOTO that Fotos reads.
            java.sql.PreparedStatement ps = c.prepareStatement("UPDATE dt_s_items SET S_FOTO = ?, S_VIDEO = ? WHERE S_ITEM_GUID = ?");
            ps.setString(1, PHOTO);
            ps.setString(2, VIDEO);
            ps.setString(3, OPEN_ITEM);
            ps.executeUpdate();
            ps = c.prepareStatement("UPDATE dt_s_checklists SET COVERFIELDS = ? WHERE S_CHECKLIST_GUID = ?");
            // TYPE 7 with S_VALUE set to the cover photo's GUID is the photo cover field the
            // survey should show.
            ps.setString(1, "[{\"COVERFIELD_GUID\":\"c0000000-0000-4000-8000-000000000009\",\"HIDDEN\":false,\"TYPE\":7,"
                    + "\"TITLE\":\"Foto ingresso\",\"SORTNUMBER\":1,\"S_VALUE\":\"" + COVER_PHOTO + "\",\"REQUIRED\":false}]");
            ps.setString(2, OPEN_SURVEY);
            ps.executeUpdate();
        }
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zipped)) {
            // Named tab4db.sqlite, the same file name the app's database uses in database().
            out.putNextEntry(new java.util.zip.ZipEntry("tab4db.sqlite"));
            java.nio.file.Files.copy(db.toPath(), out);
        }
        db.delete();
        // Sending the database back makes these rows part of what the app receives on its next
        // sync.
        post(url, "surveys", "db.zip", zipped.toByteArray(), "command", "xs_receivesqlitedb", "token", token);
    }

    /** Archive tab → the open survey → its cover, a product picked in its dialog → the items of its one sheet. */
    public static com.jalvimex.act.ActChecklistStep2 openSurveyItems(ActHome home) {
        android.widget.ListView archive = (android.widget.ListView) home.findViewById(R.id.listview);
        until(() -> archive.getAdapter() != null);
        // Index of the open survey in the archive list; the loop has no bound, so the survey must
        // be there.
        int i = 0;
        while (!OPEN_SURVEY.equals(((com.jalvimex.model.CheckList) archive.getAdapter().getItem(i)).getS_CHECKLIST_GUID())) i++;
        // Clicks a row built by getView, so the survey is found even when its row is off screen.
        archive.performItemClick(archive.getAdapter().getView(i, null, archive), i, i);
        com.jalvimex.act.ActStartSurvey cover = next(home, com.jalvimex.act.ActStartSurvey.class);
        View products = cover.findViewById(R.id.b_prodotti);
        // The button gets its listener only once the cover has loaded; clicking before that would
        // do nothing.
        until(products::hasOnClickListeners);
        products.performClick();
        until(() -> cover.getSupportFragmentManager().findFragmentByTag("multiSelectDialog") != null);
        android.app.Dialog dialog = ((android.support.v4.app.DialogFragment) cover.getSupportFragmentManager()
                .findFragmentByTag("multiSelectDialog")).getDialog();
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) dialog.findViewById(R.id.recycler_view);
        // Rows exist only after the RecyclerView has laid out; the first product is then picked.
        until(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_container).performClick();
        dialog.findViewById(R.id.done).performClick();
        cover.findViewById(R.id.button_start).performClick();
        return next(cover, com.jalvimex.act.ActChecklistStep2.class);
    }

    /** A POST to the stand-in server: the fields, and one file part when fileField is set; returns the body. */
    private static byte[] post(String url, String fileField, String fileName, byte[] file, String... fields) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        // A new boundary per call; it must not occur inside any field or file.
        String b = "----thome" + System.nanoTime();
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (java.io.OutputStream out = c.getOutputStream()) {
            for (int i = 0; i < fields.length; i += 2) {
                out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
                        .getBytes("UTF-8"));
            }
            if (fileField != null) {
                out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                out.write(file);
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The closing boundary ends the multipart body.
            out.write(("--" + b + "--\r\n").getBytes("UTF-8"));
        }
        try (java.io.InputStream in = c.getInputStream()) {
            // getInputStream throws on an error status, so a failed command fails the test.
            return in.readAllBytes();
        }
    }

    /**
     * The app's database as the sync leaves it: the tables of the file the server sends (the
     * stand-in's schema), holding only the given rows. Returns the DBManager of a base screen
     * opened on it, which also points ActBase.sp_moduli at the (empty) preferences.
     */
    public static DBManager database(String... rows) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("tab4db.sqlite");
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The \A delimiter reads the whole resource as one token. Line comments are removed before
        // splitting on ";".
        String schema = new Scanner(AppFlow.class.getResourceAsStream("/stubs/server/schema.sql"), "UTF-8")
                .useDelimiter("\\A").next().replaceAll("--[^\n]*", "");
        for (String sql : schema.split(";")) {
            // Only the CREATE TABLE dt_ statements are run; everything else in the schema is
            // skipped.
            if (sql.trim().startsWith("CREATE TABLE dt_")) db.execSQL(sql);
        }
        for (String sql : rows) db.execSQL(sql);
        db.close();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("_db_path", file.getPath()).commit();
        // Only created: that is enough for the base screen to open its DBManager on this file.
        return Robolectric.buildActivity(AppConstants.class).create().get().dbMan;
    }

    /** Logs in and runs the first synchronisation; returns the home screen that opens after it. */
    public static ActHome loginAndSync() throws Exception {
        ActHome home = next(login(USER, PASSWORD), ActHome.class);
        // The first login goes straight from home to the synchronisation screen.
        ActSincronizza sync = next(home, ActSincronizza.class);
        // after a sync (FORCE-DB-RELOAD) the home screen reloads itself: the reloaded one is shown
        return next(next(sync, ActHome.class), ActHome.class);
    }

    /** Taps the first row of the list that shows the given text. */
    public static void tapRow(android.widget.AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, text)) {
                // The row built by getView is clicked, so rows off screen can be tapped too.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String texts(View v) {
        // Collects the text of shown TextViews, recursing through every ViewGroup.
        String s = v.isShown() && v instanceof android.widget.TextView ? " [" + ((android.widget.TextView) v).getText() + "]" : "";
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
            s += texts(((android.view.ViewGroup) v).getChildAt(i));
        return s;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
            if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Home "Inizia" → inspection point: the checklists offered there. */
    public static com.jalvimex.act.ActCheckList checklists(ActHome home, String contact) {
        home.findViewById(R.id.button_inizia).performClick();
        Activity contacts = next(home, com.jalvimex.act.ActContactList.class);
        tapRow((android.widget.ListView) contacts.findViewById(R.id.listview), contact);
        return next(contacts, com.jalvimex.act.ActCheckList.class);
    }

    /** Home "Inizia" → inspection point → checklist: the cover screen of the survey. */
    public static com.jalvimex.act.ActStartSurvey startSurvey(ActHome home, String contact, String checklist) {
        Activity lists = checklists(home, contact);
        tapRow((android.widget.ListView) lists.findViewById(R.id.listview), checklist);
        return next(lists, com.jalvimex.act.ActStartSurvey.class);
    }

    /** Starts the cover's survey, then picks its checklist again from the breadcrumb; returns the cover that opens. */
    public static com.jalvimex.act.ActStartSurvey startThenPickAgain(com.jalvimex.act.ActStartSurvey cover, String checklist) {
        cover.findViewById(R.id.button_start).performClick();
        next(cover, com.jalvimex.act.ActChecklistStep1.class);
        // The cover is still alive under Step1, so its breadcrumb can be clicked.
        cover.findViewById(R.id.btn_checklist).performClick();
        Activity again = next(cover, com.jalvimex.act.ActCheckList.class);
        tapRow((android.widget.ListView) again.findViewById(R.id.listview), checklist);
        return next(again, com.jalvimex.act.ActStartSurvey.class);
    }
}
