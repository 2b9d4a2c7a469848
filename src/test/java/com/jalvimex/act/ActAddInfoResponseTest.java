/*
 * Drives the item answer screen for a numeric item in three passes and checks what each pass
 * writes back into the survey JSON kept under "CURRENT-SURVEY" in default shared preferences.
 * open() writes the sheet, topic and item positions that the screen reads, then launches it with
 * extra type 4. numeric() parses the stored survey again each time to read that item. The passes
 * are an empty value, then a value with a comment, then deleting one of three seeded photos. Each
 * pass builds a new screen from the cover activity, so state carries over only through the
 * preferences.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActAddInfoResponseTest {

    /** The item screen for the numeric item (sheet 0, topic 1, item 0), as AdapterTopics hands it on. */
    private static ActAddInfoResponse open(Activity from) {
        // commit() writes synchronously, so the positions are stored before the activity is built
        // and reads them.
        PreferenceManager.getDefaultSharedPreferences(from).edit().putInt("CURRENT-SHEET-POSITION", 0)
                .putInt("CURRENT-TOPIC-POSITION", 1).putInt("CURRENT-ITEM-POSITION", 0).commit();
        // setup() runs the lifecycle through resume, so the views exist before the test looks them
        // up.
        return Robolectric.buildActivity(ActAddInfoResponse.class, new Intent(from, ActAddInfoResponse.class).putExtra("type", 4)).setup().get();
    }

    private static Item numeric(Activity act) {
        // Parsing on every call shows what the screen last persisted; getANSWERS() stays null
        // until the item has been answered.
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(act).getString("CURRENT-SURVEY", null), CheckList.class)
                .getSHEETS().get(0).getTOPICS().get(1).getITEMS().get(0);
    }

    @Test
    public void valueAndCommentSavedEmptyValueCancels() throws Exception {
        // Starting the survey and pressing start creates CURRENT-SURVEY; numeric() has nothing to
        // parse before that.
        ActStartSurvey cover = AppFlow.startSurvey(AppFlow.loginAndSync(), "Negozio Stazione", "Audit igiene");
        cover.findViewById(R.id.button_start).performClick();
        AppFlow.next(cover, ActChecklistStep1.class);

        ActAddInfoResponse empty = open(cover);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.ll_numero).getVisibility());
        ((EditText) empty.findViewById(R.id.tbNumero)).setText("");
        // The submit button is looked up by its tag inside layout_button, not by an id.
        empty.findViewById(R.id.layout_button).findViewWithTag("submit").performClick();
        // An empty number must end with RESULT_CANCELED, the empty-params toast, no stored answer
        // and the screen finishing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertEquals(empty.getString(R.string.dialog_label_empty_params), ShadowToast.getTextOfLatestToast());
        assertNull(numeric(empty).getANSWERS());
        assertTrue(empty.isFinishing());

        ActAddInfoResponse filled = open(cover);
        ((EditText) filled.findViewById(R.id.tbNumero)).setText("3");
        ((EditText) filled.findViewById(R.id.et_commento)).setText("Termostato regolato");
        filled.findViewById(R.id.layout_button).findViewWithTag("submit").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filled).getResultCode());
        // Compared with a 1e-9 tolerance because S_VALORE is a floating value.
        assertEquals(3, numeric(filled).getS_VALORE(), 1e-9);
        assertEquals("Termostato regolato", numeric(filled).getS_COMMENT());

        // deleting the second of three photos keeps the other two
        CheckList survey = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(cover).getString("CURRENT-SURVEY", null), CheckList.class);
        // Seeds three semicolon-separated photo names and saves the survey before open(), so the
        // new screen loads all three.
        survey.getSHEETS().get(0).getTOPICS().get(1).getITEMS().get(0).setS_FOTO("g1;g2;g3");
        PreferenceManager.getDefaultSharedPreferences(cover).edit().putString("CURRENT-SURVEY", new Gson().toJson(survey)).commit();
        ActAddInfoResponse photos = open(cover);
        // A long press on the second photo asks for confirmation before deleting it.
        photos.findViewById(R.id.img_f2).performLongClick();
        AppFlow.alert(cover.getString(R.string.dialog_label_delete1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the deletion work posted by the dialog button before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        // The deleted photo leaves an empty slot, so "g1;g2;g3" becomes "g1;;g3" and the other two
        // keep their positions.
        assertEquals("g1;;g3", numeric(photos).getS_FOTO());
    }
}
