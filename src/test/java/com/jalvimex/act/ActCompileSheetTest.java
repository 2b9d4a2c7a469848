/*
 * Drives one checklist sheet from start to finish: log in and sync, start a survey, pick a sheet,
 * answer every item, submit, and check that the sheet list marks it completed. Each screen is
 * reached from the one before it through AppFlow.next, so the steps must run in this order.
 * Answers are checked in the JSON survey kept under the "CURRENT-SURVEY" preference, which Gson
 * reads back into a CheckList.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.list.adapter.AdapterSheets;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActCompileSheetTest {

    @Test
    public void sheetChosenThenItsItemsAnsweredAndSubmitted() throws Exception {
        ActStartSurvey cover = AppFlow.startSurvey(AppFlow.loginAndSync(), "Negozio Stazione", "Audit igiene");
        cover.findViewById(R.id.button_start).performClick();
        AppFlow.next(cover, ActChecklistStep1.class);

        // The controller is kept, not just the activity, so that later this same sheet list can be
        // paused, stopped and resumed and seen to refresh.
        org.robolectric.android.controller.ActivityController<ActSelectSheet> first = Robolectric.buildActivity(ActSelectSheet.class).setup();
        ActSelectSheet select = first.get();
        ListView sheets = (ListView) select.findViewById(R.id.listview);
        assertEquals(2, sheets.getAdapter().getCount());
        // With no sheet finished yet, the end button stays hidden.
        assertEquals(View.GONE, select.findViewById(R.id.b_termina).getVisibility());
        AppFlow.tapRow(sheets, "Magazzino");
        ActCompileSheet compile = AppFlow.next(select, ActCompileSheet.class);

        ExpandableListView list = (ExpandableListView) compile.findViewById(R.id.listview);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // The chosen sheet has one topic group with three items.
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        // weights shown: a row reused for another item shows that item's weights
        PreferenceManager.getDefaultSharedPreferences(compile).edit().putBoolean("MODULO_MOSTRA_PESO", true).commit();
        // The first row is built fresh (null convertView); the second call passes that row back
        // in, so the check proves that a recycled row shows item 1's weight and not item 0's 1.0.
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("1.0", ((TextView) row.findViewById(R.id.tv_si)).getText().toString());
        row = list.getExpandableListAdapter().getChildView(0, 1, false, row, list);
        assertEquals("0.0", ((TextView) row.findViewById(R.id.tv_si)).getText().toString());
        View submit = compile.findViewById(R.id.b_submit);
        // One radio per item, in item order; the asserts below expect r_1 to be stored as "0" and
        // r_3 as "2".
        int[] radios = {R.id.r_1, R.id.r_3, R.id.r_3};
        for (int i = 0; i < radios.length; i++) {
            // Submit must stay hidden until the last item is answered, so this is checked before
            // every click.
            assertEquals(View.GONE, submit.getVisibility());
            list.getExpandableListAdapter().getChildView(0, i, false, null, list).findViewById(radios[i]).performClick();
            // Runs the main-looper work posted by the click, so the saved survey and the submit
            // visibility are current before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, submit.getVisibility());
        CheckList survey = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(compile).getString("CURRENT-SURVEY", null), CheckList.class);
        // Sheet index 1 is the one tapped above; its only topic holds the three answers.
        Topic topic = survey.getSHEETS().get(1).getTOPICS().get(0);
        assertEquals("0", topic.getITEMS().get(0).getANSWERS());
        assertEquals("2", topic.getITEMS().get(2).getANSWERS());
        // The topic status becomes 1 once all of its items are answered.
        assertEquals(1, topic.getS_TOPIC_STATUS());

        submit.performClick();
        AppFlow.next(compile, ActSelectSheet.class);

        // back on the sheet list it came from, the answered sheet counts as done
        first.pause().stop().restart().start().resume();
        assertTrue(((AdapterSheets) sheets.getAdapter()).getSheet_completed().contains(1));
    }
}
