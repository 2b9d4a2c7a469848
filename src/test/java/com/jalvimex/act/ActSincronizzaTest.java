/*
 * Robolectric tests of the synchronisation screen, run end to end through AppFlow helpers. They
 * cover a first sync that fills the calendar and the archive, and the work home does after a sync:
 * module flags, media, attachment and report downloads, and the removal of an old archived video.
 * They also cover the three ways a sync started from the menu stops. Each test logs in and syncs
 * first. Results are read from default SharedPreferences, from the files directory and from
 * widgets. Asynchronous work is awaited with AppFlow.until, and the stub server is stopped before
 * and after every test.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvimex.AppFlow;
import com.jalvimex.ApplicationContext;
import com.jalvimex.R;
import com.jalvimex.util.Localizza;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActSincronizzaTest {

    /**
     * Treats a missing view or an unset adapter as zero rows, so the count can be polled while
     * home is still filling its lists.
     */
    private static int rows(ActHome home, int id) {
        ListView list = (ListView) home.findViewById(id);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void firstSynchronisationFillsCalendarAndArchive() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        // The sync records its database file under _db_path; the test only checks that a regular
        // file exists there.
        String db = PreferenceManager.getDefaultSharedPreferences(home).getString("_db_path", "");
        assertTrue(new File(db).isFile());
        // The calendar needs more than one row and the archive at least one; until keeps polling
        // because home fills both lists after the sync returns.
        AppFlow.until(() -> rows(home, R.id.lv_calendario) > 1 && rows(home, R.id.listview) > 0);
        // the company's texts fetched by a sync take the place of the app's labels from the next one on
        AppFlow.next(org.robolectric.Robolectric.buildActivity(ActSincronizza.class).setup().get(), ActHome.class);
        // Localizza.getString gets both the key and the resource id; the assert expects the synced
        // text rather than the resource's own string.
        assertEquals("Stores", Localizza.getString("punti_di_ispezione", R.string.punti_di_ispezione, home));
    }

    /** After a sync, home copies dt_modules into the module flags and fetches media, attachments and reports. */
    @Test
    public void homeAfterTheSyncStoresModuleFlagsAndDownloadsFiles() throws Exception {
        // This is set up before login and sync, because home begins its downloads right after the
        // first sync.
        AppFlow.mediaOnOpenSurvey();
        ActHome home = AppFlow.loginAndSync();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(home);
        // Both flags default to false here, so the assert fails if either one was not written.
        assertTrue(sp.getBoolean("MODULO_FOLLOW_UP", false) && sp.getBoolean("CANDELEGATE", false));
        assertEquals(3, sp.getInt("MODULO_FOTO_PER_ITEM", 0));
        assertEquals(30, sp.getInt("MODULO_LOGOUT_TIMEOUT", 0));
        assertEquals("2", sp.getString("CAN_DELEGATE_TO", ""));
        String files = home.getFilesDir().getPath();
        // Downloads go under the app's files directory: media into the 1/1 archive folders,
        // attachments by GUID, and reports into verbali named by survey GUID.
        File[] expected = {new File(files, "1/1/images_archive/" + AppFlow.PHOTO + ".jpg"),
                new File(files, "1/1/videos_archive/" + AppFlow.VIDEO + ".mp4"),
                new File(files, "attachments/f0000000-0000-4000-8000-000000000001.pdf"),
                new File(files, "attachments/f0000000-0000-4000-8000-000000000002.png"),
                new File(files, "attachments/f0000000-0000-4000-8000-000000000003.pdf"),
                new File(files, "verbali/" + AppFlow.DONE_SURVEY + ".pdf")};
        // A missing file has length 0, so waiting for a non-empty length also waits for the file
        // to be created.
        AppFlow.until(() -> java.util.Arrays.stream(expected).allMatch(f -> f.length() > 0));
        // Only the completed survey gets a report, so the open survey must have none.
        assertFalse(new File(files, "verbali/" + AppFlow.OPEN_SURVEY + ".pdf").exists());

        // the next sync: two local photos are counted as sent; an unreferenced video older than 30 days is cleaned
        new File(files, "1/1/images").mkdirs();
        // Empty files are enough, since only the number of local photos drives the progress
        // labels.
        for (String photo : new String[] {"p1.jpg", "p2.jpg"}) new File(files, "1/1/images/" + photo).createNewFile();
        File old = new File(files, "1/1/videos_archive/old.mp4"), young = new File(files, "1/1/videos_archive/young.mp4");
        // Moving the timestamp back 31 days puts old past the 30-day cleanup age (31 × 24 ×
        // 3,600,000 = 2,678,400,000 ms). The long literal keeps this product from overflowing int.
        // The young file keeps the current time.
        assertTrue(old.createNewFile() && young.createNewFile() && old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600000));
        // The drawer button starts ActSincronizza. That intent is then built into an activity by
        // hand, so a text watcher can be attached before start runs the sync.
        AppFlow.drawer(home).findViewById(R.id.b_sincronizza).performClick();
        // every label the sync screen shows, from its creation on
        org.robolectric.android.controller.ActivityController<ActSincronizza> sync =
                org.robolectric.Robolectric.buildActivity(ActSincronizza.class, shadowOf(home).getNextStartedActivity()).create();
        // Every status text is collected because each photo label is overwritten by the next one
        // before the test could read it.
        java.util.List<String> labels = new java.util.ArrayList<>();
        ((TextView) sync.get().findViewById(R.id.tv_status)).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { labels.add(s.toString()); }
            public void afterTextChanged(android.text.Editable s) { }
        });
        // The sync screen is taken through start, resume and visible, and then two ActHome starts
        // are followed in turn before the labels are checked.
        AppFlow.next(AppFlow.next(sync.start().resume().visible().get(), ActHome.class), ActHome.class);
        // Two local photos give the labels 1/2 and then 2/2; the collected list becomes the
        // failure message.
        assertTrue(labels.toString(), labels.containsAll(java.util.Arrays.asList("Invio foto 1/2", "Invio foto 2/2")));

        // The cleanup runs asynchronously, so the test waits for the old video to disappear and
        // then checks that the young one survived.
        AppFlow.until(() -> !old.exists());
        assertTrue(young.exists());
    }

    /** The data set as shipped, before and after: the media these tests add stay out of other tests. */
    @Before
    @After
    public void freshServer() throws Exception {
        StubServer.stop();
    }

    /** Offline → toast and home; an outdated app → the upgrade notice stops the sync; a refused token → login again. */
    @Test
    public void syncFromTheMenuStopsOfflineOnAnOldVersionAndOnARefusedToken() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(home);
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The current network is saved so it can be restored once the offline case is done.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppFlow.drawer(home).findViewById(R.id.b_sincronizza).performClick();
        // Offline, the sync screen opens, then returns straight to home and shows the
        // no-connection toast.
        AppFlow.next(AppFlow.next(home, ActSincronizza.class), ActHome.class);
        assertEquals(home.getString(R.string.nessuna_connessione_disponibile_sincronizzazione), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);

        String version = ApplicationContext.version;
        // Setting the static version to "0" makes the app count as outdated. The finally block
        // restores the real value so later tests are unaffected.
        ApplicationContext.version = "0";
        try {
            AppFlow.drawer(home).findViewById(R.id.b_sincronizza).performClick();
            ActSincronizza sync = AppFlow.next(home, ActSincronizza.class);
            AppFlow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.label_new_version), shadowOf(upgrade).getMessage().toString());
            // Accepting the upgrade notice stops the sync: the retry button appears and the status
            // text reports that the sync stopped.
            upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppFlow.until(sync.findViewById(R.id.btnRetry)::isShown);
            assertTrue(((TextView) sync.findViewById(R.id.tv_status)).getText().toString().contains(sync.getString(R.string.sync_stopped)));
        } finally {
            ApplicationContext.version = version;
        }

        // apply updates the in-memory preferences at once, so the next sync reads this token,
        // which the test expects to end in a token error.
        sp.edit().putString("_token", "scaduto").apply();
        AppFlow.drawer(home).findViewById(R.id.b_sincronizza).performClick();
        ActSincronizza sync = AppFlow.next(home, ActSincronizza.class);
        Button retry = (Button) sync.findViewById(R.id.btnRetry);
        AppFlow.until(retry::isShown);
        // On a token error, the retry button is relabelled so that it leads back to login.
        assertEquals(sync.getString(R.string.sync_token_button), retry.getText().toString());
        assertTrue(((TextView) sync.findViewById(R.id.tv_status)).getText().toString().contains(sync.getString(R.string.sync_token_error)));
        retry.performClick();
        ActLogin login = AppFlow.next(sync, ActLogin.class);
        assertEquals(AppFlow.USER, ((TextView) login.findViewById(R.id.et_username)).getText().toString());
        // On the way back to login, both the token and the sync key are removed, while the
        // username stays filled in.
        assertFalse(sp.contains("_token") || sp.contains("sincronizzazione"));
    }
}
