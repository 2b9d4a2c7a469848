/*
 * Robolectric test of the archive screen ActStorico, run after login and sync against a stub
 * server that is stopped before the test. Opened for one inspection point, the screen lists only
 * that point's survey. Opened without a point, it lists all surveys, and the test checks the order
 * spinner, the text search, tapping and long-pressing against AppFlow's completed and open survey
 * GUIDs.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.model.CheckList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActStoricoTest {

    /** The data set as shipped, whatever earlier tests sent to the server. */
    @Before
    public void freshServer() throws Exception {
        StubServer.stop();
    }

    private static final String DONE = AppFlow.DONE_SURVEY;

    /**
     * Each adapter item is a CheckList, and its GUID tells which survey the row holds.
     */
    private static String guid(ListView list, int i) {
        return ((CheckList) list.getAdapter().getItem(i)).getS_CHECKLIST_GUID();
    }

    private static void longPress(ListView list, int i) {
        // Calls the list's long-click listener directly, with a freshly built row view and the
        // position passed as the id as well.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
    }

    /** The older archive screen: all surveys, or those of one inspection point, sorted, searched, opened, deleted. */
    @Test
    public void listsSortsSearchesOpensAndDeletesSurveys() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        // The point is passed as the JSON of contact 12, whose only survey is the open one.
        Intent forPoint = new Intent(home, ActStorico.class)
                .putExtra("CONTACT-LIST-SELECTED", new Gson().toJson(home.dbMan.CONTACTS_get(12)));
        ListView one = (ListView) Robolectric.buildActivity(ActStorico.class, forPoint).setup().get().findViewById(R.id.listview);
        assertEquals(1, one.getAdapter().getCount());
        assertEquals(AppFlow.OPEN_SURVEY, guid(one, 0));

        ActStorico archive = Robolectric.buildActivity(ActStorico.class, new Intent(home, ActStorico.class)).setup().get();
        ListView list = (ListView) archive.findViewById(R.id.listview);
        Spinner order = (Spinner) archive.findViewById(R.id.sp_order);
        // Orders 0, 1, 0 and 2 alternate which survey comes first, and each change is polled until
        // row 0 matches.
        AppFlow.until(() -> DONE.equals(guid(list, 0)));
        order.setSelection(1);
        AppFlow.until(() -> AppFlow.OPEN_SURVEY.equals(guid(list, 0)));
        order.setSelection(0);
        AppFlow.until(() -> DONE.equals(guid(list, 0)));
        order.setSelection(2);
        AppFlow.until(() -> AppFlow.OPEN_SURVEY.equals(guid(list, 0)));
        EditText query = (EditText) archive.findViewById(R.id.et_query);
        // The search is checked with no wait, so filtering has finished by the time setText
        // returns.
        query.setText("bergamo");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(AppFlow.OPEN_SURVEY, guid(list, 0));
        // a searched row, tapped or long-pressed, is the one shown, not the list's first
        query.setText("milano");
        assertEquals(DONE, guid(list, 0));
        // Tapping the filtered row stores that survey as CURRENT-SURVEY and opens its cover.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppFlow.next(archive, ActStartSurvey.class);
        String current = PreferenceManager.getDefaultSharedPreferences(archive).getString("CURRENT-SURVEY", "");
        assertEquals(DONE, new Gson().fromJson(current, CheckList.class).getS_CHECKLIST_GUID());
        longPress(list, 0);
        // Long-pressing the completed survey refuses the deletion with a toast.
        assertEquals(archive.getString(R.string.impossibile_eliminare_survey), ShadowToast.getTextOfLatestToast());
        query.setText("");

        // With the search cleared and order 2 selected, row 0 is the open survey. Confirming the
        // dialog deletes it and leaves only the completed one.
        longPress(list, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.until(() -> list.getAdapter().getCount() == 1);
        assertEquals(DONE, guid(list, 0));
    }
}
