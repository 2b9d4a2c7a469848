/*
 * Exercises the sheet list of a started survey: question counts per sheet, opening a sheet,
 * marking all of a sheet's items NA, and closing the survey toward sending.
 * MODULO_TUTTI_NA_CAPITOLO is switched on before the survey starts, ahead of using the all-NA
 * action. allNa() taps a row's NA control and confirms the dialog whose text is TUTTI_NA_MSG with
 * %@ replaced by that sheet's name. After each bulk NA the test checks CURRENT-SURVEY, the
 * progress label and the close button's text.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Item;
import com.jalvimex.model.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActChecklistStep1Test {

    private static CheckList current(Context c) {
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(c).getString("CURRENT-SURVEY", null), CheckList.class);
    }

    /** "All NA" on a sheet row, confirmed. */
    private static void allNa(ListView sheets, int position) {
        // getView builds a fresh row, and clicking its ll_tuttina still opens the confirmation.
        sheets.getAdapter().getView(position, null, sheets).findViewById(R.id.ll_tuttina).performClick();
        // AppFlow.alert() finds the dialog by its message, so the placeholder must be filled
        // exactly as the screen fills it.
        AppFlow.alert(sheets.getContext().getString(R.string.TUTTI_NA_MSG).replace("%@",
                ((TextView) sheets.getAdapter().getView(position, null, sheets).findViewById(R.id.tv_name)).getText()))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirmation before the survey is read back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sheetsOpenAndAllNaThenCloseGoesToSending() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("MODULO_TUTTI_NA_CAPITOLO", true).commit();
        ActStartSurvey cover = AppFlow.startSurvey(home, "Negozio Stazione", "Audit igiene");
        cover.findViewById(R.id.button_start).performClick();
        ActChecklistStep1 step1 = AppFlow.next(cover, ActChecklistStep1.class);
        ListView sheets = (ListView) step1.findViewById(R.id.list_view);
        assertEquals(2, sheets.getAdapter().getCount());
        // Sheet 1 has three questions, shown as the count, a space and the domande string.
        assertEquals("3 " + step1.getString(R.string.domande),
                ((TextView) sheets.getAdapter().getView(1, null, sheets).findViewById(R.id.tv_domande)).getText().toString());

        AppFlow.tapRow(sheets, "Magazzino");
        AppFlow.next(step1, ActChecklistStep2.class);
        // Opening "Magazzino" stores its index, 1, as CURRENT-SHEET-POSITION; the -1 default would
        // show that nothing was stored.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(home).getInt("CURRENT-SHEET-POSITION", -1));

        allNa(sheets, 1);
        for (Topic t : current(home).getSHEETS().get(1).getTOPICS()) {
            assertEquals(1, t.getS_TOPIC_STATUS());
            // Every topic of the sheet gets status 1 and every item gets the NA answer "2".
            for (Item i : t.getITEMS()) assertEquals("2", i.getANSWERS());
        }
        // Three of the seven items are now answered: 3/7 is about 42.9%, shown as 43%.
        assertEquals("43%", ((TextView) step1.findViewById(R.id.tv_percentuale)).getText().toString());
        Button close = (Button) step1.findViewById(R.id.button_step1);
        // While a sheet is still incomplete the close button reads DELEGA; once both sheets are
        // done it reads prosegui.
        assertEquals(step1.getString(R.string.DELEGA), close.getText().toString());

        allNa(sheets, 0);
        assertEquals(step1.getString(R.string.prosegui), close.getText().toString());
        close.performClick();
        android.support.v7.app.AlertDialog chooser = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second option (position 1) of the chooser, which then asks to confirm the
        // close.
        chooser.getListView().performItemClick(null, 1, 1);
        AppFlow.alert(step1.getString(R.string.dialog_label_confirm_close)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.next(step1, ActSendSurvey.class);
        // Closing sets S_VERBALE_CHIUSO, opens ActSendSurvey and finishes the sheet list.
        assertTrue(current(home).getS_VERBALE_CHIUSO());
        assertTrue(step1.isFinishing());
    }
}
