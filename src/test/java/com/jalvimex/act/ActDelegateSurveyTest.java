/*
 * Robolectric test of handing a closed survey to another user from its action plan. It first
 * checks the screen with the single delegate the data set allows, then empties CAN_DELEGATE_TO so
 * the screen offers a popup picker of local users that narrows as text is typed. After the send is
 * confirmed, it checks the local copy on Home, runs a synchronisation and queries the stub
 * server's tables for the new owner and the delegation record. Finally it checks that the survey's
 * calendar row on the synced Home answers with the delegated alert.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CheckList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActDelegateSurveyTest {

    /** The data set afresh around each test: the synchronisations change the server. */
    @Before
    @After
    public void freshServer() throws Exception {
        StubServer.stop();
    }

    /**
     * Returns the user list of the most recent popup once it is showing, measured and laid out so
     * its rows exist as children that can be read and clicked.
     */
    private static RecyclerView popup() {
        // The isShowing check keeps a popup from an earlier call that has since been dismissed
        // from being taken as the current one.
        AppFlow.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView users = (RecyclerView) popup.getContentView();
        // RecyclerView creates and binds its child rows only during layout, so without these two
        // calls getChildAt would find no rows.
        users.measure(0, 0);
        users.layout(0, 0, 1000, 1000);
        return users;
    }

    @Test
    public void surveyIsHandedToAUserPickedFromTheLocalOnesAndTheServerRecordsTheDelegation() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        ActActionPlan plan = ActActionPlanTest.open(ActActionPlanTest.closed(home, "Pavimenti puliti"), ActActionPlan.class);
        // The GUID is kept to find this survey's rows in the server tables after the sync.
        String guid = ActActionPlanTest.current(plan).getS_CHECKLIST_GUID();

        // the data set lets mario delegate to laura only: her name is given, and cannot be changed
        plan.findViewById(R.id.button_delega).performClick();
        // With one allowed delegate, the field comes prefilled with that address and is disabled,
        // and the send button is already visible.
        ActDelegateSurvey only = AppFlow.next(plan, ActDelegateSurvey.class);
        EditText user = (EditText) only.findViewById(R.id.single);
        assertEquals("laura.bianchi@acme.example", user.getText().toString());
        assertFalse(user.isEnabled());
        assertEquals(View.VISIBLE, only.findViewById(R.id.button_invia_survey).getVisibility());

        // allowed to delegate to anyone: the list button shows every local user, typing filters them
        PreferenceManager.getDefaultSharedPreferences(plan).edit().putString("CAN_DELEGATE_TO", "").apply();
        // A fresh delegation screen is opened so that it reads the preference just emptied.
        plan.findViewById(R.id.button_delega).performClick();
        ActDelegateSurvey delegate = AppFlow.next(plan, ActDelegateSurvey.class);
        View send = delegate.findViewById(R.id.button_invia_survey);
        delegate.findViewById(R.id.single_button).performClick();
        // The empty field lists every local user, two in this data set.
        assertEquals(2, popup().getAdapter().getItemCount());
        user = (EditText) delegate.findViewById(R.id.single);
        user.setText("bian");
        RecyclerView users = popup();
        // Typing "bian" leaves only the one user whose entry matches.
        assertEquals(1, users.getAdapter().getItemCount());
        // Send stays hidden while the field holds typed text rather than a user picked from the
        // list.
        assertEquals(View.GONE, send.getVisibility());
        assertEquals("Laura Bianchi", ((TextView) users.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // Picking the row replaces the typed text with that user's email and brings the send
        // button back.
        users.getChildAt(0).performClick();
        assertEquals("laura.bianchi@acme.example", user.getText().toString());
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // Sending asks for confirmation, and only the positive button goes on to the delegation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ActHome back = AppFlow.next(delegate, ActHome.class);
        // Home is reached with FORCE_SYNC set, which the next step follows into ActSincronizza.
        assertTrue(back.getIntent().getBooleanExtra("FORCE_SYNC", false));
        CheckList delegated = ActActionPlanTest.current(back);
        // Locally the owner becomes user 2 while the creator stays user 1, and the survey is not
        // marked closed.
        assertEquals(2, delegated.getS_USER_ID());
        assertEquals(1, delegated.getCREATOR_USER_ID());
        assertFalse(delegated.getS_VERBALE_CHIUSO());
        ActHome synced = AppFlow.next(AppFlow.next(back, ActSincronizza.class), ActHome.class);

        Map<String, Object> server = StubServer.query("SELECT * FROM dt_s_checklists WHERE S_CHECKLIST_GUID = ?", guid).get(0);
        assertEquals(2, ((Number) server.get("S_USER_ID")).intValue());
        // The server's status values are checked as the data set and the app produce them.
        assertEquals(0, ((Number) server.get("S_CHECKLIST_STATUS")).intValue());
        List<Map<String, Object>> delegations = StubServer.query("SELECT * FROM dt_delegations WHERE S_CHECKLIST_GUID = ?", guid);
        assertEquals("mario.rossi@acme.example", delegations.get(0).get("USER_EMAIL_FROM"));
        assertEquals(2, ((Number) StubServer.query("SELECT S_CHECKLIST_STATUS FROM dt_calendario WHERE S_CHECKLIST_GUID = ?", guid)
                .get(0).get("S_CHECKLIST_STATUS")).intValue());
        // back on mario's calendar the inspection is shown as delegated
        ListView calendar = (ListView) synced.findViewById(R.id.lv_calendario);
        AppFlow.until(() -> calendar.getAdapter() != null);
        // The loop does not stop at the first match, so every calendar row with this GUID is
        // clicked.
        for (int i = 0; i < calendar.getAdapter().getCount(); i++) {
            if (guid.equals(((Calendario) calendar.getAdapter().getItem(i)).getS_CHECKLIST_GUID()))
                calendar.performItemClick(calendar.getAdapter().getView(i, null, calendar), i, i);
        }
        AppFlow.alert(synced.getString(R.string.checklist_delegata));
    }
}
