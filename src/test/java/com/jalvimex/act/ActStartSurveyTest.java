/*
 * Robolectric tests of the survey cover screen, each starting from a freshly synced home. They
 * cover the cover's date, time and custom fields and the required-field check, and the copying of
 * a previous cover into a new survey but not into a resumed draft. They also cover the product
 * picker, with its minimum and maximum, lot and batch boxes and barcode filter, and the handling
 * of GPS. Results are checked through widgets, through the survey stored as JSON under
 * CURRENT-SURVEY in default preferences, and through the activity's dbMan. The helpers read that
 * JSON and a cover row's text, and drive the picker dialog's RecyclerView rows.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Cover;
import com.jalvimex.model.CoverFactory;
import com.jalvimex.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActStartSurveyTest {

    /**
     * Parses the survey the cover stores when it starts; if the key is missing, the null string
     * makes Gson return null.
     */
    private static CheckList current(Context c) {
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(c).getString("CURRENT-SURVEY", null), CheckList.class);
    }

    /** What the cover's row of the given field shows after its label. */
    private static String shown(ActStartSurvey cover, int field) {
        // The field's parent is its row. Child 0 is the label, so the loop joins the text of every
        // later TextView child.
        LinearLayout row = (LinearLayout) cover.findViewById(field).getParent();
        String s = "";
        for (int i = 1; i < row.getChildCount(); i++) s += ((TextView) row.getChildAt(i)).getText();
        return s;
    }

    private static boolean checked(RecyclerView list, int position) {
        // A row that is not laid out yet has no view holder and counts as unchecked.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row != null && ((CheckBox) row.itemView.findViewById(R.id.dialog_item_checkbox)).isChecked();
    }

    private static void tap(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows off screen, so the list is
        // scrolled first and the holder is awaited before its container is tapped.
        list.scrollToPosition(position);
        AppFlow.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.main_container).performClick();
    }

    @Test
    public void coverFieldsRequiredFieldThenStartToTheSheets() throws Exception {
        ActStartSurvey cover = AppFlow.startSurvey(AppFlow.loginAndSync(), "Negozio Stazione", "Audit igiene");
        LinearLayout form = (LinearLayout) cover.findViewById(R.id.formLayout);
        // The checklist defines three custom cover fields: a text, a drop-down and a number.
        assertEquals(3, form.getChildCount());
        // Date and time are prefilled with the current moment. The time is only matched as HH:mm,
        // because the minute can change while the test runs.
        assertEquals(DateFormat.format("dd/MM/yyyy", new Date()).toString(), shown(cover, R.id.et_giorno));
        assertTrue(shown(cover, R.id.et_ora).matches("\\d\\d:\\d\\d"));
        EditText referente = (EditText) form.findViewById(R.id.et_item_cover_testo);
        Spinner turno = (Spinner) form.findViewById(R.id.et_item_cover_menu_a_tendina);
        EditText addetti = (EditText) form.findViewById(R.id.et_item_cover_numerico);
        assertEquals("Mattina", turno.getSelectedItem());
        assertEquals("2", addetti.getText().toString());
        // The trailing asterisk on the label marks the number as required.
        assertEquals("Addetti presenti*", ((TextView) form.findViewById(R.id.tv_item_cover_numerico)).getText().toString());

        referente.setText("Giorgio Galli");
        // Spinner position 3 is stored as that entry's text, as the check on the saved cover below
        // shows.
        turno.setSelection(3);
        // Emptying the required number must block the start.
        addetti.setText("");
        cover.findViewById(R.id.button_start).performClick();
        // Validation sets an error only on the empty required field, shows a toast and starts no
        // activity.
        AppFlow.until(() -> addetti.getError() != null);
        assertEquals(cover.getString(R.string.dialog_label_empty_params), ShadowToast.getTextOfLatestToast());
        assertNull(referente.getError());
        assertNull(shadowOf(cover).peekNextStartedActivity());

        addetti.setText("3");
        cover.findViewById(R.id.button_start).performClick();
        AppFlow.next(cover, ActChecklistStep1.class);
        // The cover values are stored as JSON inside the survey and parse back in form order.
        CheckList survey = current(cover);
        List<Cover> covers = CoverFactory.createFromJson(survey.getCOVERFIELDS());
        assertEquals("Giorgio Galli", covers.get(0).getS_VALUE());
        assertEquals("Sera", covers.get(1).getS_VALUE());
        assertEquals("3", covers.get(2).getS_VALUE());
        // The start time is stored as a numeric string, so it must parse to a positive long.
        assertTrue(Long.parseLong(survey.getS_DATAINIZIO()) > 0);
    }

    @Test
    public void previousCoverIsCopiedIntoANewSurveyOnlyNotIntoAResumedDraft() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        // The module flag that copies the previous cover must be set before the cover opens.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("MODULO_COPIA_COPERTINA_PRECEDENTE", true).commit();
        ActCheckList lists = AppFlow.checklists(home, "Negozio Centro");
        AppFlow.tapRow((ListView) lists.findViewById(R.id.listview), "Audit igiene");
        // A checklist with an earlier survey first asks about a follow-up; declining still opens a
        // new cover.
        AppFlow.alert(lists.getString(R.string.label_followup_alert_message)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ActStartSurvey cover = AppFlow.next(lists, ActStartSurvey.class);
        EditText referente = (EditText) cover.findViewById(R.id.et_item_cover_testo);
        // The text field is prefilled from this point's previous survey.
        assertEquals("Carla Neri", referente.getText().toString());
        referente.setText("Marco Bassi");
        // Resuming the same checklist keeps the value typed into the draft instead of copying the
        // previous cover again.
        ActStartSurvey resumed = AppFlow.startThenPickAgain(cover, "Audit igiene");
        assertEquals("Marco Bassi", ((EditText) resumed.findViewById(R.id.et_item_cover_testo)).getText().toString());
    }

    @Test
    public void productsPickedInTheDialogThenOneSheetGoesToItsItems() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        // This flag enables the lot and batch-quantity boxes in the product picker.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("MODULO_PRODOTTI_QT_BATCH", true).commit();
        ActStartSurvey cover = AppFlow.startSurvey(home, "Negozio Stazione", "Verifica merce");
        // The products button becomes clickable asynchronously, so the test waits for its
        // listener.
        AppFlow.until(cover.findViewById(R.id.b_prodotti)::hasOnClickListeners);
        // no product yet: the checklist's minimum (1) stops the start
        cover.findViewById(R.id.button_start).performClick();
        // The alert title ends with the minimum count, 1, followed by the singular option word.
        AppFlow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).endsWith("1 " + cover.getString(R.string.option)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        cover.findViewById(R.id.b_prodotti).performClick();
        AppFlow.until(() -> cover.getSupportFragmentManager().findFragmentByTag("multiSelectDialog") != null);
        Dialog dialog = ((DialogFragment) cover.getSupportFragmentManager().findFragmentByTag("multiSelectDialog")).getDialog();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        // The first tap checks row 0 and the second unchecks it; rows 1 and 2 are then picked, two
        // choices in all.
        tap(list, 0);
        AppFlow.until(() -> checked(list, 0));
        tap(list, 0);
        tap(list, 1);
        tap(list, 2);
        AppFlow.until(() -> !checked(list, 0) && checked(list, 1) && checked(list, 2));
        // a third pick goes past the checklist's maximum (2)
        tap(list, 0);
        // Going over the limit shows a toast naming the maximum, 2, and the tap is not applied.
        AppFlow.until(() -> (cover.getString(R.string.please_select_atmost) + " 2 " + cover.getString(R.string.options)).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(checked(list, 0));
        // All three products are still listed, since no barcode filter has been applied yet.
        assertEquals(3, list.getAdapter().getItemCount());
        // the second product's typed-in "Lotto" and batch quantity
        ViewGroup boxes = (ViewGroup) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_fromapp);
        EditText lotto = (EditText) ((ViewGroup) boxes.getChildAt(0)).getChildAt(1), batch = (EditText) ((ViewGroup) boxes.getChildAt(1)).getChildAt(1);
        lotto.requestFocus();
        lotto.setText("L-A1");
        batch.requestFocus();
        batch.setText("40");
        // a scanned barcode filters the picker to its product
        dialog.findViewById(R.id.scanner).performClick();
        // The scanner's result is delivered by hand to the activity, with the barcode in the
        // SCAN_RESULT extra.
        shadowOf(cover).receiveResult(shadowOf(cover).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "8009876543210"));
        AppFlow.until(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        // The single filtered row still shows the lot typed earlier for that product.
        assertEquals("Marca Campo Verde Lotto L-A1 ", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.dialog_item_name)).getText().toString());
        dialog.findViewById(R.id.done).performClick();
        LinearLayout rows = (LinearLayout) cover.findViewById(R.id.lv_prodotti);
        // After done, both picked products appear as rows on the cover.
        assertEquals(2, rows.getChildCount());
        // The first cover row now ends with the batch quantity, 40.
        assertEquals("Marca Campo Verde Lotto L-A1 Qtà lotto: 40", ((TextView) ((ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(0)).getText().toString().trim());

        cover.findViewById(R.id.button_start).performClick();
        // Starting this checklist leads to ActChecklistStep2 rather than step 1.
        AppFlow.next(cover, ActChecklistStep2.class);
        // Saved products are read back by survey GUID. The first is product 2, with batch 40, and
        // its lot text is looked up through its FIELD2 id.
        List<Product> saved = cover.dbMan.PROD_SAVED_NOTDELETED(current(cover).getS_CHECKLIST_GUID());
        assertEquals(2, saved.size());
        assertEquals(2, saved.get(0).getPRODUCT_ID());
        assertEquals(40, saved.get(0).getQTA_BATCH());
        assertEquals("L-A1", cover.dbMan.FIELD_VALUE(saved.get(0).getFIELD2()));
        assertEquals(3, saved.get(1).getPRODUCT_ID());
    }

    @Test
    public void gpsOffAsksToTurnItOnThenTheRefreshedPositionIsStored() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("MODULO_GPS", true).commit();
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is off when the cover opens, so the cover asks for it to be turned on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActStartSurvey cover = AppFlow.startSurvey(home, "Negozio Stazione", "Audit igiene");
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cover.getString(R.string.turn_on_gps), String.valueOf(shadowOf(gpsOff).getMessage()));
        // Declining leaves the no-GPS text in the address field.
        gpsOff.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(cover.getString(R.string.No_GPS_connection), ((TextView) cover.findViewById(R.id.tv_indirizzo_loc)).getText().toString());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.07);
        here.setLongitude(7.68);
        // The refresh icon reads this last known GPS location.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        cover.findViewById(R.id.icon_refresh).performClick();
        // The test waits for the latitude text because the refresh completes asynchronously.
        AppFlow.until(() -> "45.07".equals(((TextView) cover.findViewById(R.id.tv_lat)).getText().toString()));

        cover.findViewById(R.id.button_start).performClick();
        AppFlow.next(cover, ActChecklistStep1.class);
        CheckList survey = current(cover);
        // Doubles are compared with a 1e-9 tolerance.
        assertEquals(45.07, survey.getS_START_LAT(), 1e-9);
        assertEquals(7.68, survey.getS_START_LON(), 1e-9);
        // no geocoder on this host: the position is kept without an address
        assertEquals(cover.getString(R.string.noaddress), survey.getS_START_INDIRIZZO());
        // The negative button has already dismissed the GPS dialog.
        assertFalse(gpsOff.isShowing());
    }
}
