/*
 * Drives the item list of one sheet: answering with the row radio buttons, the detail pane that
 * follows an answer, photos, numeric values, defects, and the product quantities asked for on
 * closing. item() reads an item of the sheet stored under CURRENT-SHEET-POSITION from
 * CURRENT-SURVEY, so each assertion sees what the activity persisted. Checks on input typed into
 * the pane come after back() has hidden the pane. In the second test, both the product and defect
 * pickers are DialogFragments tagged "multiSelectDialog". row() waits for the fragment, then for
 * the RecyclerView to bind the requested position.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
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
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Difetti;
import com.jalvimex.model.Item;
import com.jalvimex.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActChecklistStep2Test {

    private static Item item(Context c, int topic, int item) {
        CheckList survey = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(c).getString("CURRENT-SURVEY", null), CheckList.class);
        // Falls back to sheet 0 when no sheet position is stored.
        return survey.getSHEETS().get(PreferenceManager.getDefaultSharedPreferences(c).getInt("CURRENT-SHEET-POSITION", 0))
                .getTOPICS().get(topic).getITEMS().get(item);
    }

    /** Taps a radio button (r_1 OK, r_2 KO/value, r_3 NA) on an item row of the list. */
    private static void answer(ExpandableListView list, int topic, int item, int radio) {
        // Clicks a radio button on a freshly built child view, not on the row on screen; the click
        // still reaches the activity.
        list.getExpandableListAdapter().getChildView(topic, item, false, null, list).findViewById(radio).performClick();
        // Idling runs any dialog or fragment work posted by the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The detail pane once shown. */
    private static View detail(ActChecklistStep2 step2) {
        // Polls because the pane is shown asynchronously; isVisible() waits until it is shown, not
        // just added.
        AppFlow.until(() -> {
            Fragment f = step2.getSupportFragmentManager().findFragmentByTag("Detail");
            return f != null && f.isVisible();
        });
        return step2.getSupportFragmentManager().findFragmentByTag("Detail").getView();
    }

    private static void back(ActChecklistStep2 step2) {
        // Back hides the pane but stays on the list; the fragment is still found by its tag
        // afterwards.
        step2.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersDetailPaneAndCompletion() throws Exception {
        ActStartSurvey cover = AppFlow.startSurvey(AppFlow.loginAndSync(), "Negozio Stazione", "Audit igiene");
        cover.findViewById(R.id.button_start).performClick();
        ActChecklistStep1 step1 = AppFlow.next(cover, ActChecklistStep1.class);
        AppFlow.tapRow((ListView) step1.findViewById(R.id.list_view), "Area vendita");
        ActChecklistStep2 step2 = AppFlow.next(step1, ActChecklistStep2.class);
        ExpandableListView list = (ExpandableListView) step2.findViewById(R.id.list_view_videos);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        // weights shown, Banco frigo (none) then Pulizia (1;0;0) opened, scrolled: each reused row shows its own item's
        PreferenceManager.getDefaultSharedPreferences(step2).edit().putBoolean("MODULO_MOSTRA_PESO", true).commit();
        // Group 1 is expanded before group 0, so its header is still at position 1; expanding
        // group 0 first would push it down.
        for (int group : new int[]{1, 0}) {
            list.performItemClick(list.getChildAt(group), group, group);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Scrolling by a full height makes rows get reused, which checks that each bound row shows
        // its own item's weight.
        list.scrollListBy(list.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_item_name), si = (TextView) list.getChildAt(i).findViewById(R.id.tv_si);
            // Group headers have no tv_item_name and are skipped; "Pavimenti puliti" and "Cestini
            // svuotati" weigh 1.0, and the others weigh 0.0.
            if (name != null) assertEquals(name.getText().toString(), name.getText().toString().matches("Pavimenti puliti|Cestini svuotati") ? "1.0" : "0.0", si.getText().toString());
        }

        // OK opens the detail pane: a comment and, from the gallery, as many photos as MODULO_FOTO_PER_ITEM (3)
        answer(list, 0, 0, R.id.r_1);
        // OK is stored as answer "0".
        assertEquals("0", item(step2, 0, 0).getANSWERS());
        View pane = detail(step2);
        ((EditText) pane.findViewById(R.id.et_commento)).setText("Pavimento lavato alle 8");
        // A real JPEG in the cache dir is returned as the gallery result.
        File jpg = new File(step2.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        for (int i = 0; i < 3; i++) {
            // Each tap opens a chooser; position 1 leads to an ACTION_PICK intent, and the test
            // answers it with the file's URI.
            pane.findViewById(R.id.b_add1_foto).performClick();
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            Intent pick = shadowOf(step2).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(step2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        }
        // Three photos reach the limit, so the add button is hidden.
        assertEquals(3, ((ViewGroup) pane.findViewById(R.id.ll_foto)).getChildCount());
        assertEquals(View.GONE, pane.findViewById(R.id.b_add1_foto).getVisibility());
        back(step2);
        assertFalse(step2.getSupportFragmentManager().findFragmentByTag("Detail").isVisible());
        assertEquals("Pavimento lavato alle 8", item(step2, 0, 0).getS_COMMENT());
        // S_FOTO holds the three photo names separated by semicolons.
        assertEquals(3, item(step2, 0, 0).getS_FOTO().split(";").length);

        // KO on the second item
        answer(list, 0, 1, R.id.r_2);
        detail(step2);
        back(step2);
        // KO is stored as answer "1".
        assertEquals("1", item(step2, 0, 1).getANSWERS());

        // changing an answer asks first: cancelled, then confirmed
        answer(list, 0, 0, R.id.r_3);
        // Cancelling the change prompt keeps the earlier answer "0".
        AppFlow.alert(step2.getString(R.string.dialog_label_check_response_item)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", item(step2, 0, 0).getANSWERS());
        answer(list, 0, 0, R.id.r_3);
        AppFlow.alert(step2.getString(R.string.dialog_label_check_response_item)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        detail(step2);
        back(step2);
        // NA is stored as "2", and the comment typed earlier is kept through the change.
        assertEquals("2", item(step2, 0, 0).getANSWERS());
        assertEquals("Pavimento lavato alle 8", item(step2, 0, 0).getS_COMMENT());

        // a numeric item takes its value in the pane; a wrong value leaves it unanswered
        answer(list, 1, 0, R.id.r_2);
        EditText number = (EditText) detail(step2).findViewById(R.id.tbNumero);
        assertEquals(View.VISIBLE, detail(step2).findViewById(R.id.ll_numero).getVisibility());
        // "tre" is not a number, so after back the item stays unanswered.
        number.setText("tre");
        back(step2);
        assertNull(item(step2, 1, 0).getANSWERS());
        answer(list, 1, 0, R.id.r_2);
        ((EditText) detail(step2).findViewById(R.id.tbNumero)).setText("3,5");
        back(step2);
        assertEquals("1", item(step2, 1, 0).getANSWERS());
        assertEquals(3.5, item(step2, 1, 0).getS_VALORE(), 1e-9);

        // the last item: this sheet is complete, the other is not → "back" to the sheets
        assertEquals(View.GONE, step2.findViewById(R.id.button_back).getVisibility());
        answer(list, 1, 1, R.id.r_1);
        detail(step2);
        back(step2);
        // It appears once this sheet is complete while the other sheet is not.
        AppFlow.until(() -> step2.findViewById(R.id.button_back).getVisibility() == View.VISIBLE);
        assertEquals("0", item(step2, 1, 1).getANSWERS());
    }

    /** The product row at the position of a multi-select dialog shown by the activity under the tag. */
    private static View row(FragmentActivity act, String tag, int position) {
        // Polls until the dialog fragment has been added.
        AppFlow.until(() -> act.getSupportFragmentManager().findFragmentByTag(tag) != null);
        android.app.Dialog dialog = ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        // Polls until the RecyclerView has bound a view holder at that position.
        AppFlow.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void done(FragmentActivity act, String tag) {
        ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.done).performClick();
        // Runs the work posted by the done button before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nonConformingItemWithDefectsClosesToTheActionPlan() throws Exception {
        ActStartSurvey cover = AppFlow.startSurvey(AppFlow.loginAndSync(), "Negozio Stazione", "Verifica merce");
        // Waits until the products button has a click listener before pressing it.
        AppFlow.until(cover.findViewById(R.id.b_prodotti)::hasOnClickListeners);
        cover.findViewById(R.id.b_prodotti).performClick();
        // Selects the first two products before the survey starts.
        row(cover, "multiSelectDialog", 0).findViewById(R.id.main_container).performClick();
        row(cover, "multiSelectDialog", 1).findViewById(R.id.main_container).performClick();
        done(cover, "multiSelectDialog");
        cover.findViewById(R.id.button_start).performClick();
        ActChecklistStep2 step2 = AppFlow.next(cover, ActChecklistStep2.class);
        ExpandableListView list = (ExpandableListView) step2.findViewById(R.id.list_view_videos);

        answer(list, 0, 0, R.id.r_1);
        detail(step2);
        back(step2);
        // NA answers here are not followed by a pane check.
        answer(list, 0, 1, R.id.r_3);
        answer(list, 0, 2, R.id.r_3);
        // KO on an item with defects: one "Scatola schiacciata" counted in the pane
        answer(list, 0, 3, R.id.r_2);
        View pane = detail(step2);
        assertEquals(View.VISIBLE, pane.findViewById(R.id.layout_difetti).getVisibility());
        pane.findViewById(R.id.b_difetti).performClick();
        // btn_add on the first defect row counts one of that defect.
        row(step2, "multiSelectDialog", 0).findViewById(R.id.btn_add).performClick();
        // and one "Etichetta illeggibile", its row found by a two-character search
        ((SearchView) ((DialogFragment) step2.getSupportFragmentManager().findFragmentByTag("multiSelectDialog")).getDialog()
                .findViewById(R.id.search_view)).setQuery("d3", false);
        row(step2, "multiSelectDialog", 0).findViewById(R.id.btn_add).performClick();
        done(step2, "multiSelectDialog");
        // The label shows two defects entered.
        assertEquals(step2.getString(R.string.label_difetti_inseriti, 2), ((TextView) pane.findViewById(R.id.tv_difetti)).getText().toString());
        back(step2);

        Button close = (Button) step2.findViewById(R.id.button_step2);
        // Polls until the close button reads prosegui, meaning every item is answered.
        AppFlow.until(() -> step2.getString(R.string.prosegui).equals(close.getText().toString()));
        close.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // closing asks the non-conforming quantity of each product (the box after "Lotto"); then, the second
        // product's barcode scanned, its one row takes it again; FATTO straight after the last box
        for (int i = 0; i < 3; i++) {
            // On the third pass a scanned barcode filters the picker down to the second product's
            // row.
            if (i == 2) {
                ((DialogFragment) step2.getSupportFragmentManager().findFragmentByTag("multiSelectDialog")).getDialog().findViewById(R.id.scanner).performClick();
                // The scan result comes back as the SCAN_RESULT extra.
                shadowOf(step2).receiveResult(shadowOf(step2).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8009876543210"));
            }
            // i % 2 picks rows 0, 1, then 0 again, because after the scan the only row left is at
            // position 0.
            ViewGroup fromApp = (ViewGroup) row(step2, "multiSelectDialog", i % 2).findViewById(R.id.ll_fromapp);
            // The quantity box is the second child of the second child of ll_fromapp.
            EditText nc = (EditText) ((ViewGroup) fromApp.getChildAt(1)).getChildAt(1);
            nc.requestFocus();
            nc.setText(new String[]{"2", "4", "5"}[i]);
        }
        // Done is pressed straight after the last box is filled.
        done(step2, "multiSelectDialog");
        AppFlow.alert(step2.getString(R.string.dialog_label_confirm_close)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.next(step2, ActActionPlan.class);
        CheckList closed = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(step2).getString("CURRENT-SURVEY", null), CheckList.class);
        assertTrue(closed.getS_VERBALE_CHIUSO());
        List<Product> products = step2.dbMan.S_PRODUCTS_getAllForChecklist(closed.getS_CHECKLIST_GUID());
        // The first product keeps 2; the second product's 4 was replaced by the 5 entered after
        // the scan.
        assertEquals(2, products.get(0).getQTA_NC());
        assertEquals(5, products.get(1).getQTA_NC());
        List<Difetti> defects = step2.dbMan.S_ITEMDEFECTS_getAllForItem(item(step2, 0, 3).getS_ITEM_GUID(), 2114);
        // The first defect has quantity 1.
        assertEquals(1, defects.get(0).getQTA());
        // The third entry in the returned list is D3, with quantity 1.
        assertEquals("D3", defects.get(2).getCODE());
        assertEquals(1, defects.get(2).getQTA());
    }
}
