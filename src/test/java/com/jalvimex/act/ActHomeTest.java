/*
 * Robolectric tests of the home screen: its drawer entries, the calendar of planned and done
 * surveys, the sortable and searchable archive list, and how a done survey's report opens online
 * and offline. Each test logs in and syncs against the stub server, which is reset before each
 * test, and then drives lists through small helpers. row looks up a position by testing adapter
 * items, tap and longPress go through the adapter's views, and current reads the GUID of the
 * survey stored as JSON under CURRENT-SURVEY. dialog waits for the latest alert, loaded reads a
 * WebView's last loaded URL, and opens checks which activity a click started.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.Gson;
import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CheckList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.Predicate;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActHomeTest {

    /** The data set as shipped, whatever earlier tests sent to the server. */
    @Before
    public void freshServer() throws Exception {
        StubServer.stop();
    }

    /** The survey mario completed a week ago (report on the server) and the open one laura delegated to him. */
    private static final String DONE = AppFlow.DONE_SURVEY;
    /**
     * DONE and OPEN are the GUIDs of the two surveys in the shipped data set, looked up in lists
     * by value rather than by position.
     */
    private static final String OPEN = AppFlow.OPEN_SURVEY;

    @SuppressWarnings("unchecked")
    private static <T> int row(ListView list, Predicate<T> which) {
        AppFlow.until(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (which.test((T) list.getAdapter().getItem(i))) return i;
        throw new AssertionError("no row");
    }

    private static void tap(ListView list, int i) {
        // The id handed to the click is the adapter's own item id for that position.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    private static void longPress(ListView list, int i) {
        // The long click listener is called directly, passing the position as the id. A list with
        // no long click listener set would throw here.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
    }

    private static String guid(ListView list, int i) {
        // Only for lists whose adapter holds CheckList items, such as the incomplete list and the
        // archive.
        return ((CheckList) list.getAdapter().getItem(i)).getS_CHECKLIST_GUID();
    }

    private static String current(Activity act) {
        String json = PreferenceManager.getDefaultSharedPreferences(act).getString("CURRENT-SURVEY", "");
        // The preference holds the whole current survey as JSON, so Gson rebuilds it and only the
        // GUID is kept.
        return new Gson().fromJson(json, CheckList.class).getS_CHECKLIST_GUID();
    }

    private static AlertDialog dialog() {
        // Waits until the latest alert is actually showing, not merely created.
        AppFlow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String loaded(Activity act, int webView) {
        return shadowOf((WebView) act.findViewById(webView)).getLastLoadedUrl();
    }

    private static void opens(Activity from, View entry, Class<?> screen) {
        entry.performClick();
        // Robolectric's getNextStartedActivity takes the intent off the queue, so consecutive
        // calls check consecutive clicks, and a click that starts nothing leaves null.
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerOpensItsEntriesTheIncompleteSurveysAndTheOnlineArchive() throws Exception {
        ActHome first = AppFlow.loginAndSync();
        // The online archive entry stays hidden until its module is enabled, which happens below.
        assertEquals(View.GONE, AppFlow.drawer(first).findViewById(R.id.b_archivio_online).getVisibility());
        ActStartSurvey cover = AppFlow.startSurvey(first, "Negozio Stazione", "Audit igiene");
        cover.findViewById(R.id.button_start).performClick();
        // Starting a survey and reaching step 1 leaves it incomplete, so the drawer lists it next
        // to OPEN.
        AppFlow.next(cover, ActChecklistStep1.class);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(first);
        String site = AppFlow.server();
        sp.edit().putBoolean("MODULO_ARCHIVIO_ONLINE", true).putString("MODULO_ARCHIVIO_ONLINE_URL", site).apply();

        // A new Home is built so that its drawer reads the module preferences just written.
        ActHome home = Robolectric.buildActivity(ActHome.class).setup().get();
        View menu = AppFlow.drawer(home);
        ListView incomplete = (ListView) menu.findViewById(R.id.lv_cl_attive);
        assertEquals(2, incomplete.getAdapter().getCount());
        // The survey just started comes first and OPEN second, which is tapped below.
        assertEquals(current(cover), guid(incomplete, 0));
        tap(incomplete, 1);
        assertEquals(OPEN, current(AppFlow.next(home, ActStartSurvey.class)));

        menu.findViewById(R.id.b_home).performClick();
        // The Home entry on Home starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
        opens(home, menu.findViewById(R.id.b_nuova), ActContactList.class);
        opens(home, menu.findViewById(R.id.b_sincronizza), ActSincronizza.class);
        opens(home, menu.findViewById(R.id.b_settings), ActSettings.class);
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how the app sees being offline: the archive entry then shows a
        // toast and opens nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        menu.findViewById(R.id.b_archivio_online).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.Nessuna_connessione_attiva), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        menu.findViewById(R.id.b_archivio_online).performClick();
        ActArchivioOnline archive = AppFlow.next(home, ActArchivioOnline.class);
        // The archive page URL is the server address, the path and the stored session token.
        assertEquals(site + "OnlineArchive/viewarchive/EatToken?token=" + sp.getString("_token", ""),
                loaded(archive, R.id.webview_archivio));

        menu.findViewById(R.id.b_logout).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.next(home, ActLogin.class);
        // Confirming logout leads to the login screen and removes both the token and the user id.
        assertFalse(sp.contains("_token") || sp.contains("USER-ID"));
    }

    @Test
    public void calendarStartsAPlannedSurveyAndShowsTheReportOfADoneOne() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        ListView calendar = (ListView) home.findViewById(R.id.lv_calendario);
        tap(calendar, row(calendar, (Calendario c) -> DONE.equals(c.getS_CHECKLIST_GUID())));
        // A done survey's calendar row opens its report page with save=1 rather than a survey
        // screen.
        assertEquals(AppFlow.server() + "creacl.aspx?cid=1&clg=" + DONE + "&save=1",
                loaded(AppFlow.next(home, ActWebview.class), R.id.webview_augmented));

        tap(calendar, row(calendar, (Calendario c) -> c.getCONTACT_ID() == 11));
        ActStartSurvey start = AppFlow.next(home, ActStartSurvey.class);
        // A planned row opens the cover with is_from_cal set and a new survey built from the
        // planned checklist and store, under a GUID of its own.
        assertTrue(start.getIntent().getBooleanExtra("is_from_cal", false));
        CheckList survey = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(start).getString("CURRENT-SURVEY", ""), CheckList.class);
        assertEquals("Audit igiene", survey.getTITLE());
        assertEquals("Negozio Stazione", survey.getS_CONTACT_COMPANY());
        // The new GUID must be neither empty nor the GUID of the done survey.
        assertFalse(survey.getS_CHECKLIST_GUID().isEmpty() || survey.getS_CHECKLIST_GUID().equals(DONE));

        // closed with a "no" but unsent, while another survey is the current one: its calendar row,
        // as loaded before (no GUID) and as loaded after (linked), opens its own action plan
        ActActionPlanTest.closed(start, "Pavimenti puliti");
        ListView archive = (ListView) home.findViewById(R.id.listview);
        tap(archive, row(archive, (CheckList c) -> OPEN.equals(c.getS_CHECKLIST_GUID())));
        // Tapping OPEN in the archive makes it the current survey, so the calendar below has to
        // find the closed one by itself.
        AppFlow.next(home, ActStartSurvey.class);
        tap(calendar, row(calendar, (Calendario c) -> c.getCONTACT_ID() == 11));
        // The calendar row as loaded before the survey existed still leads to that survey's action
        // plan.
        assertEquals(survey.getS_CHECKLIST_GUID(), current(AppFlow.next(home, ActActionPlan.class)));
        tap(archive, row(archive, (CheckList c) -> OPEN.equals(c.getS_CHECKLIST_GUID())));
        AppFlow.next(home, ActStartSurvey.class);
        // A new Home reloads the calendar, whose row is now linked to the survey by GUID.
        ActHome again = Robolectric.buildActivity(ActHome.class).setup().get();
        ListView linked = (ListView) again.findViewById(R.id.lv_calendario);
        tap(linked, row(linked, (Calendario c) -> survey.getS_CHECKLIST_GUID().equals(c.getS_CHECKLIST_GUID())));
        assertEquals(survey.getS_CHECKLIST_GUID(), current(AppFlow.next(again, ActActionPlan.class)));

        // the last sync older than MODULO_LOGOUT_TIMEOUT days: Home asks once to log in or sync again
        PreferenceManager.getDefaultSharedPreferences(home).edit().putInt("MODULO_LOGOUT_TIMEOUT", 5)
                .putLong("last_sincro", System.currentTimeMillis() - 6 * 24 * 3600000L).apply();
        // Building a Home with these preferences raises the expiry alert.
        Robolectric.buildActivity(ActHome.class).setup();
        String expired = home.getString(R.string.sync_token_error);
        AppFlow.alert(expired);
        // Exactly one showing dialog has this title, so the alert is not stacked more than once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && expired.equals(String.valueOf(shadowOf(d).getTitle()))).count());
    }

    @Test
    public void archiveSortsSearchesOpensAndDeletesOnlyOpenSurveys() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        ListView list = (ListView) home.findViewById(R.id.listview);
        Spinner order = (Spinner) home.findViewById(R.id.sp_order);
        // Sort option 2 puts DONE first and option 1 puts OPEN first. The list may reorder after
        // the selection, so each check waits for it.
        order.setSelection(2);
        AppFlow.until(() -> DONE.equals(guid(list, 0)));
        order.setSelection(1);
        AppFlow.until(() -> OPEN.equals(guid(list, 0)));
        EditText query = (EditText) home.findViewById(R.id.et_query);
        // The search matches only OPEN, and clearing it brings back both surveys.
        query.setText("bergamo");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(OPEN, guid(list, 0));
        query.setText("");
        assertEquals(2, list.getAdapter().getCount());

        tap(list, row(list, (CheckList c) -> OPEN.equals(c.getS_CHECKLIST_GUID())));
        ActStartSurvey start = AppFlow.next(home, ActStartSurvey.class);
        // Opening from the archive marks the cover with is_from_storico and makes OPEN the current
        // survey.
        assertTrue(start.getIntent().getBooleanExtra("is_from_storico", false));
        assertEquals(OPEN, current(start));

        longPress(list, row(list, (CheckList c) -> DONE.equals(c.getS_CHECKLIST_GUID())));
        // A completed survey cannot be deleted: its long press only shows this message.
        assertEquals(home.getString(R.string.impossibile_eliminare_cl_perche_completa),
                shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // a long press on a searched row deletes that row, whatever stands there in the whole list
        order.setSelection(2);
        AppFlow.until(() -> DONE.equals(guid(list, 0)));
        query.setText("bergamo");
        longPress(list, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed deletion restarts Home, and only DONE is left, so it was the searched row
        // that was removed.
        ActHome again = AppFlow.next(home, ActHome.class);
        ListView left = (ListView) again.findViewById(R.id.listview);
        assertEquals(1, left.getAdapter().getCount());
        assertEquals(DONE, guid(left, 0));
    }

    @Test
    public void reportOfADoneSurveyIsThePageOnlineAndTheDownloadedPdfOffline() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        File pdf = new File(home.getFilesDir(), "verbali/" + DONE + ".pdf");
        // The sync downloads the report PDF into verbali, and the test waits until it has content.
        AppFlow.until(() -> pdf.length() > 0);
        ListView list = (ListView) home.findViewById(R.id.listview);
        tap(list, row(list, (CheckList c) -> DONE.equals(c.getS_CHECKLIST_GUID())));
        ActWebview page = AppFlow.next(home, ActWebview.class);
        // Online, the done survey opens its report page in a WebView titled with the latest-report
        // label.
        assertEquals(AppFlow.server() + "creacl.aspx?cid=1&clg=" + DONE + "&save=1", loaded(page, R.id.webview_augmented));
        assertEquals(page.getString(R.string.Ultimo_verbale), page.getSupportActionBar().getTitle());

        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, the same tap opens the downloaded PDF instead, with its file path passed as
        // loadurl.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(list, row(list, (CheckList c) -> DONE.equals(c.getS_CHECKLIST_GUID())));
        ActPdf viewer = AppFlow.next(home, ActPdf.class);
        assertEquals(pdf.getPath(), viewer.getIntent().getStringExtra("loadurl"));
        PDFView pages = (PDFView) viewer.findViewById(R.id.pdfView);
        // The viewer's content description starts with the file name, which shows that this PDF
        // was loaded.
        assertTrue(String.valueOf(pages.getContentDescription()).startsWith(DONE + ".pdf - "));
    }
}
