/*
 * Covers picking a checklist for a contact: the search filter on the list, the new survey saved as
 * CURRENT-SURVEY, resuming a started draft, and the follow-up offered for a completed survey. Both
 * tests log in and sync first, then open the named contact's checklists through AppFlow. current()
 * parses the stored survey on each call, so it shows what the screens last saved.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.model.CheckList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActCheckListTest {

    private static CheckList current(android.content.Context c) {
        // Gson returns null for a null string, so this yields null before any survey has been
        // stored.
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(c).getString("CURRENT-SURVEY", null), CheckList.class);
    }

    @Test
    public void newSurveyThenDraftIsResumed() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        ActCheckList lists = AppFlow.checklists(home, "Negozio Stazione");
        ListView list = (ListView) lists.findViewById(R.id.listview);
        // The contact has two checklists; text that matches one name narrows the list to one row,
        // and text that matches nothing leaves no rows.
        assertEquals(2, list.getAdapter().getCount());
        EditText query = (EditText) lists.findViewById(R.id.et_query);
        query.setText("MERCE");
        assertEquals(1, list.getAdapter().getCount());
        query.setText("zzz");
        assertEquals(0, list.getAdapter().getCount());
        // The query is cleared before tapping, so tapRow() can find "Audit igiene" among the full
        // list.
        query.setText("");
        AppFlow.tapRow(list, "Audit igiene");
        ActStartSurvey cover = AppFlow.next(lists, ActStartSurvey.class);

        CheckList survey = current(home);
        assertNotNull(survey.getS_CHECKLIST_GUID());
        // Contact id 11 and user id 1 come from the synced data for this contact and the logged-in
        // user.
        assertEquals(11, survey.getS_CONTACT_ID());
        assertEquals(1, survey.getS_USER_ID());
        assertEquals("Negozio Stazione", survey.getS_CONTACT_COMPANY());
        assertEquals(2, survey.getSHEETS().size());

        // started, then chosen again from the checklist breadcrumb: the draft comes back
        ActStartSurvey resumed = AppFlow.startThenPickAgain(cover, "Audit igiene");
        // An unchanged GUID shows the draft was reused, not replaced by a new survey.
        assertEquals(survey.getS_CHECKLIST_GUID(), current(home).getS_CHECKLIST_GUID());
        // On a resumed draft the start button reads the riprendi string.
        assertEquals(resumed.getString(R.string.riprendi), ((Button) resumed.findViewById(R.id.button_start)).getText().toString());
    }

    @Test
    public void completedSurveyOffersFollowUp() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        ActCheckList lists = AppFlow.checklists(home, "Negozio Centro");
        AppFlow.tapRow((ListView) lists.findViewById(R.id.listview), "Audit igiene");
        // Picking a checklist already completed for "Negozio Centro" shows a dialog, and its
        // positive button starts a follow-up.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.next(lists, ActStartSurvey.class);

        CheckList followUp = current(home);
        // The follow-up gets a GUID other than the completed survey's and has isS_IS_LEGO() set.
        assertNotEquals(AppFlow.DONE_SURVEY, followUp.getS_CHECKLIST_GUID());
        assertTrue(followUp.isS_IS_LEGO());
        // the answers of the completed survey come with it
        assertEquals("1", followUp.getSHEETS().get(0).getTOPICS().get(0).getITEMS().get(1).getANSWERS());
    }
}
