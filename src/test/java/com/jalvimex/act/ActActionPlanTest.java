/*
 * Tests the action-plan screens end to end against the stub server: each test logs in and syncs
 * through AppFlow, starts a survey from the calendar or the cover, closes it with chosen items
 * answered "no" by editing the survey kept as JSON under "CURRENT-SURVEY", then opens
 * ActActionPlan, ActActionPlanInfo or ActActionPlanOtherComments on it. Results are checked in the
 * preference copy through current() and in the database through dbMan, and AppFlow.until idles the
 * main looper until asynchronous work lands.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CausaRadice;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Destinatario;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActActionPlanTest {

    /** The data set afresh around each test: the synchronisations change the server. */
    @Before
    @After
    public void freshServer() throws Exception {
        // Stopping on both sides means the AppFlow.server() call inside loginAndSync starts a new
        // server, so what an earlier test's synchronisation sent cannot carry over.
        StubServer.stop();
    }

    /**
     * Deserialises a new CheckList on every call, so each read shows the last save rather than a
     * live object; Gson returns null when the key is absent.
     */
    static CheckList current(Context c) {
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(c).getString("CURRENT-SURVEY", null), CheckList.class);
    }

    /**
     * Walks every sheet, topic and item in order and returns the first exact title match; the
     * AssertionError makes a missing item a plain test failure, and callers also use it just to
     * assert an item is still there.
     */
    static Item item(CheckList survey, String title) {
        for (Sheet sh : survey.getSHEETS()) for (Topic t : sh.getTOPICS()) for (Item it : t.getITEMS())
            if (it.getTITLE().equals(title)) return it;
        throw new AssertionError("no item " + title);
    }

    /** Taps the calendar row of the home that matches; returns the row's cover screen once it opens (after any alert). */
    static ActStartSurvey calendar(ActHome home, int contact, int checklist, boolean followUp) {
        ListView list = (ListView) home.findViewById(R.id.lv_calendario);
        // The calendar adapter is set only once the home screen has loaded its data, so reading it
        // earlier would fail.
        AppFlow.until(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Calendario c = (Calendario) list.getAdapter().getItem(i);
            // An empty S_CHECKLIST_GUID picks the planned row with no survey yet; a row carrying a
            // survey GUID is skipped even with the same contact and checklist.
            if (c.getCONTACT_ID() == contact && c.getCHECKLIST_ID() == checklist && c.getS_CHECKLIST_GUID().isEmpty()) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // With followUp the click shows an alert before the cover starts; its positive
                // button goes on, and AppFlow.next then waits for the cover.
                if (followUp) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return AppFlow.next(home, ActStartSurvey.class);
            }
        }
        throw new AssertionError("no calendar row");
    }

    /**
     * "Inizia" on the cover; then, as answering the items and "chiudi verbale" leave it, the
     * named items answered "no" and the survey closed. Returns the checklist screen.
     */
    static ActChecklistStep1 closed(ActStartSurvey cover, String... no) {
        // Edits the deserialised copy and stores it back through saveCurrentStateSurvey, so later
        // reads through current() or dbMan see the "no" answers and the closed flag; items not
        // named keep whatever answers the cover left.
        cover.findViewById(R.id.button_start).performClick();
        ActChecklistStep1 step1 = AppFlow.next(cover, ActChecklistStep1.class);
        CheckList survey = current(step1);
        for (Sheet sh : survey.getSHEETS()) for (Topic t : sh.getTOPICS()) for (Item it : t.getITEMS())
            if (Arrays.asList(no).contains(it.getTITLE())) it.setANSWERS("1");
        survey.setS_VERBALE_CHIUSO(true);
        step1.saveCurrentStateSurvey(survey, true);
        return step1;
    }

    /** The planned "Audit igiene" at Negozio Stazione started from the calendar and closed with the given "no" answers. */
    static ActChecklistStep1 closed(ActHome home, String... no) {
        return closed(calendar(home, 11, 1, false), no);
    }

    static <T extends android.app.Activity> T open(android.app.Activity from, Class<T> screen) {
        // Unlike AppFlow.next this needs nothing started by from; setup() runs create, start and
        // resume directly, so a test can reopen a screen on whatever CURRENT-SURVEY holds.
        return Robolectric.buildActivity(screen, new Intent(from, screen)).setup().get();
    }

    private static View detail(ActActionPlan plan, int child) {
        // Runs pending main-looper posts first so the list is filled and laid out before positions
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = (ExpandableListView) plan.findViewById(R.id.item_list);
        // Child indices count within group 0, so with that group expanded child 0 sits at flat
        // position 1, after the header; getChildAt matches that index only while the list is
        // scrolled to its top.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        list.performItemClick(list.getChildAt(flat), flat, 0);
        // Waiting until the "Detail" fragment is visible, not just added, means its view exists
        // when the test reads fields from it.
        AppFlow.until(() -> plan.getSupportFragmentManager().findFragmentByTag("Detail") != null
                && plan.getSupportFragmentManager().findFragmentByTag("Detail").isVisible());
        return plan.getSupportFragmentManager().findFragmentByTag("Detail").getView();
    }

    private static void choose(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void nonConformitiesGetWhatWhoWhenOrAreSolvedAtOnceThenTheChecklistCloses() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        ActChecklistStep1 step1 = closed(home, "Pavimenti puliti", "Cestini svuotati");
        org.robolectric.android.controller.ActivityController<ActActionPlan> screen =
                Robolectric.buildActivity(ActActionPlan.class, new Intent(step1, ActActionPlan.class)).setup();
        ActActionPlan plan = screen.get();
        ExpandableListView list = (ExpandableListView) plan.findViewById(R.id.item_list);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        Button close = (Button) plan.findViewById(R.id.button_action_plan);
        // The close button stays hidden while any listed non-conformity still needs handling.
        assertEquals(View.GONE, close.getVisibility());

        // who is required: saved without it the action stays to do
        View detail = detail(plan, 0);
        assertEquals("Pavimenti puliti", ((TextView) detail.findViewById(R.id.ItemTitle)).getText().toString());
        ((EditText) detail.findViewById(R.id.et_cosa)).setText("Lavare i pavimenti");
        detail.findViewById(R.id.b_salva).performClick();
        // Without a recipient the save leaves SR_STATUS at 0; with one, below, it becomes 1, and
        // solved at once it becomes 2.
        assertEquals(0, item(current(plan), "Pavimenti puliti").getSR_STATUS());

        // "+ Aggiungi destinatario" chooses who; the recipient block then lists it
        detail = detail(plan, 0);
        detail.findViewById(R.id.b_aggiungi_partecipanti).performClick();
        choose(0);
        Dialog who = ShadowDialog.getLatestDialog();
        ((EditText) who.findViewById(R.id.et_name)).setText(" G.Galli@acme.example");
        who.findViewById(R.id.b_add).performClick();
        ListView recipients = (ListView) detail.findViewById(R.id.listview);
        assertEquals(1, recipients.getAdapter().getCount());
        assertEquals("g.galli@acme.example", ((Destinatario) recipients.getAdapter().getItem(0)).getEMAIL());
        detail.findViewById(R.id.et_quando).performClick();
        // The first option of the "when" chooser opens the date picker taken on the next lines.
        choose(0);
        Calendar when = Calendar.getInstance();
        // A date a week ahead, compared below only as dd/MM/yyyy because SR_QUANDO holds epoch
        // milliseconds as text and its time of day need not match.
        when.add(Calendar.DAY_OF_MONTH, 7);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.until(() -> !picker.isShowing());
        detail.findViewById(R.id.b_salva).performClick();
        Item done = item(current(plan), "Pavimenti puliti");
        assertEquals(1, done.getSR_STATUS());
        assertEquals("Lavare i pavimenti", done.getSR_COSA());
        assertEquals("g.galli@acme.example", done.getSR_CHI());
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        assertEquals(day.format(when.getTime()), day.format(new Date(Long.parseLong(done.getSR_QUANDO()))));
        assertEquals(View.GONE, close.getVisibility());

        // solved at once, with its root cause
        detail = detail(plan, 1);
        detail.findViewById(R.id.b_risolto_subito).performClick();
        ((ViewGroup) detail.findViewById(R.id.ll_causa_radice)).getChildAt(0).performClick();
        ListView causes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_frequent_contacts);
        // The root-cause dialog offers three causes; the second is picked and its id kept to
        // compare with what the database stores.
        assertEquals(3, causes.getAdapter().getCount());
        causes.performItemClick(null, 1, 1);
        long cause = ((CausaRadice) causes.getAdapter().getItem(1)).getROOT_CAUSE_ID();
        detail.findViewById(R.id.b_salva).performClick();
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(plan.getString(R.string.chiudi_checklist), close.getText().toString());

        // Reads the database copy, not preferences; loadSubItemsOnDemand runs before item() walks
        // the sheets so the stored items are filled in.
        CheckList stored = plan.dbMan.SURVEYLISTS_getByGuid(current(plan).getS_CHECKLIST_GUID());
        stored.loadSubItemsOnDemand(plan.dbMan);
        assertEquals("g.galli@acme.example", item(stored, "Pavimenti puliti").getSR_CHI());
        assertEquals(2, item(stored, "Cestini svuotati").getSR_STATUS());
        assertEquals(cause, item(stored, "Cestini svuotati").getROOT_CAUSE_ID());

        // left and back again: the buttons and Delega go by the survey as stored now
        screen.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(plan.getString(R.string.chiudi_checklist), close.getText().toString());
        close.performClick();
        ActSendSurvey send = AppFlow.next(plan, ActSendSurvey.class);
        assertTrue(send.getIntent().getBooleanExtra("is_from_actionplan", false));
        // The default true makes this fail unless the extra is present and false, so a plain close
        // is marked as not partial.
        assertFalse(send.getIntent().getBooleanExtra("is_parziale", true));
        plan.findViewById(R.id.button_delega).performClick();
        assertEquals(2, item(current(plan), "Cestini svuotati").getSR_STATUS());
        assertEquals(cause, item(current(plan), "Cestini svuotati").getROOT_CAUSE_ID());
    }

    @Test
    public void partialSendIsOfferedOnlyOnce() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        // Turns on the partial-send module; apply updates the in-memory preferences at once, so
        // the screen opened next sees it.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("MODULO_INVIO_PARZIALE", true).apply();
        ActActionPlan plan = open(closed(home, "Pavimenti puliti"), ActActionPlan.class);
        Button partial = (Button) plan.findViewById(R.id.button_action_plan);
        assertEquals(plan.getString(R.string.invia_cl_parziale), partial.getText().toString());
        // Delega stores the survey whole, its conforming item too, from the list and from the detail
        plan.findViewById(R.id.button_delega).performClick();
        item(current(plan), "Cestini svuotati");
        detail(plan, 0).findViewById(R.id.b_salva).performClick();
        plan.findViewById(R.id.button_delega).performClick();
        item(current(plan), "Cestini svuotati");
        // Clears what earlier taps started so AppFlow.next, which takes the next started intent,
        // finds the send screen.
        shadowOf(plan).clearNextStartedActivities();
        partial.performClick();
        confirm();
        ActSendSurvey send = AppFlow.next(plan, ActSendSurvey.class);
        assertTrue(send.getIntent().getBooleanExtra("is_parziale", false));
        send.findViewById(R.id.b_invia).performClick();
        confirm();
        assertTrue(AppFlow.next(send, ActHome.class).getIntent().getBooleanExtra("FORCE_SYNC", false));
        CheckList sent = current(send);
        assertTrue(sent.getS_INVIATO_PARZIALE());
        // Sent partially but still at status 0, the survey stays open; the reopened plan then
        // hides the button, so the partial send is offered only once.
        assertEquals(0, sent.getS_CHECKLIST_STATUS());
        assertEquals(View.GONE, open(send, ActActionPlan.class).findViewById(R.id.button_action_plan).getVisibility());
    }

    @Test
    public void followUpFromTheCalendarBringsBackThePreviousNonConformity() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        // Contact 10 with followUp set is the row that raises the follow-up alert; the survey
        // closes with no "no" answers, yet the plan lists one item carried over from the survey it
        // follows.
        ActActionPlan plan = open(closed(calendar(home, 10, 1, true)), ActActionPlan.class);
        assertNotEquals(AppFlow.DONE_SURVEY, current(plan).getS_CHECKLIST_GUID());
        ExpandableListView list = (ExpandableListView) plan.findViewById(R.id.item_list);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        // solved at once last time, but not yet looked at again: the checklist cannot close
        Button close = (Button) plan.findViewById(R.id.button_action_plan);
        assertEquals(View.GONE, close.getVisibility());
        View detail = detail(plan, 0);
        // The detail opens filled with the action and owner recorded last time; saving it
        // unchanged is enough to show the close button.
        assertEquals("Svuotare i cestini a ogni cambio turno", ((TextView) detail.findViewById(R.id.et_cosa)).getText().toString());
        assertEquals("Addetto pulizie", ((TextView) detail.findViewById(R.id.et_chi)).getText().toString());
        detail.findViewById(R.id.b_salva).performClick();
        assertEquals(View.VISIBLE, close.getVisibility());

        // the survey it follows, completed, read only: the item lists the two recipients stored for it
        CheckList done = plan.dbMan.SURVEYLISTS_getByGuid(AppFlow.DONE_SURVEY);
        done.loadSubItemsOnDemand(plan.dbMan);
        PreferenceManager.getDefaultSharedPreferences(plan).edit().putString("CURRENT-SURVEY", new Gson().toJson(done)).commit();
        ListView recipients = (ListView) detail(open(plan, ActActionPlan.class), 0).findViewById(R.id.listview);
        assertEquals(2, recipients.getAdapter().getCount());
        assertEquals("s.conti@acme.example", ((TextView) recipients.getAdapter().getView(1, null, recipients).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void infoAndOtherCommentsScreensSaveWhatTheyEditIntoTheSurvey() throws Exception {
        ActChecklistStep1 step1 = closed(AppFlow.loginAndSync(), "Cestini svuotati");
        CheckList survey = current(step1);
        String guid = survey.getS_CHECKLIST_GUID();
        Gson gson = new Gson();
        // Seeds topic, item and an empty comment from the survey just closed, before the info
        // screen is opened on them.
        PreferenceManager.getDefaultSharedPreferences(step1).edit()
                .putString("CURRENT-TOPIC-ACTION-PLAN", gson.toJson(survey.getSHEETS().get(0).getTOPICS().get(0)))
                .putString("CURRENT-ITEM-ACTION-PLAN", gson.toJson(item(survey, "Cestini svuotati")))
                .putString("CURRENT-COMMENT-ACTION-PLAN", "").apply();

        ActActionPlanInfo info = open(step1, ActActionPlanInfo.class);
        View submit = info.findViewById(android.R.id.content).findViewWithTag("submit");
        submit.performClick();
        // Submitting with no recipient keeps the screen open.
        assertFalse(info.isFinishing());
        info.findViewById(R.id.b_aggiungi_partecipanti).performClick();
        Dialog who = ShadowDialog.getLatestDialog();
        ((EditText) who.findViewById(R.id.et_name)).setText("s.conti@acme.example");
        who.findViewById(R.id.b_add).performClick();
        ((EditText) info.findViewById(R.id.et_cosa)).setText("Svuotare i cestini");
        // The high-priority choice is stored as SR_PRIORITA 2, checked below.
        info.findViewById(R.id.rb_alta).performClick();
        submit.performClick();
        assertTrue(info.isFinishing());
        CheckList stored = info.dbMan.SURVEYLISTS_getByGuid(guid);
        stored.loadSubItemsOnDemand(info.dbMan);
        // Both the preference copy and the database copy must carry status 1, the action text and
        // the priority; the recipient is checked only in the preference copy.
        for (CheckList s : new CheckList[]{current(info), stored}) {
            Item it = item(s, "Cestini svuotati");
            assertEquals(1, it.getSR_STATUS());
            assertEquals("Svuotare i cestini", it.getSR_COSA());
            assertEquals(2, it.getSR_PRIORITA());
        }
        assertEquals("s.conti@acme.example", item(current(info), "Cestini svuotati").getSR_DESTINATARI().get(0).getEMAIL());

        ActActionPlanOtherComments comments = open(info, ActActionPlanOtherComments.class);
        ((EditText) comments.findViewById(R.id.et_commento)).setText("Personale collaborativo");
        comments.findViewById(android.R.id.content).findViewWithTag("submit").performClick();
        assertTrue(comments.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(comments).getResultCode());
        assertEquals("Personale collaborativo", current(comments).getSR_ALTRICOMMENTI());
        assertEquals("Personale collaborativo", comments.dbMan.SURVEYLISTS_getByGuid(guid).getSR_ALTRICOMMENTI());
    }
}
