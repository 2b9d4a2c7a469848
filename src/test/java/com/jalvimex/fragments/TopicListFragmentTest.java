/*
 * Robolectric test of TopicListFragment. It starts a survey, picks a sheet in step 1, then adds
 * the fragment for sheet 1 to step 1's wrapper. It checks that the sheet's topic shows expanded,
 * and that tapping one of its items opens step 2 with the topic and item positions saved in
 * default preferences.
 */
package com.jalvimex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.act.ActChecklistStep1;
import com.jalvimex.act.ActChecklistStep2;
import com.jalvimex.act.ActStartSurvey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicListFragmentTest {

    @Test
    public void topicsAndItemsOfTheChosenSheetShowAndOpenTheItem() throws Exception {
        ActStartSurvey cover = AppFlow.startSurvey(AppFlow.loginAndSync(), "Negozio Stazione", "Audit igiene");
        cover.findViewById(R.id.button_start).performClick();
        ActChecklistStep1 step1 = AppFlow.next(cover, ActChecklistStep1.class);
        AppFlow.tapRow((ListView) step1.findViewById(R.id.list_view), "Magazzino");
        AppFlow.next(step1, ActChecklistStep2.class);

        step1.getSupportFragmentManager().beginTransaction()
                .add(R.id.wrapper, TopicListFragment.newInstance(1), "TopicListFragment").commitNow();
        ExpandableListView list = (ExpandableListView) step1.getSupportFragmentManager()
                .findFragmentByTag("TopicListFragment").getView().findViewById(R.id.list_view_videos);
        // the topic of the chosen sheet, expanded on its three items
        AppFlow.until(() -> list.getCount() == 4 && list.getChildCount() > 2);
        assertTrue(list.isGroupExpanded(0));

        // Item 1 of topic 0 sits at flat position 2, after the group header and item 0.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        list.performItemClick(list.getChildAt(flat), flat, 0);
        AppFlow.next(step1, ActChecklistStep2.class);
        // Positions are stored zero-based, and the -1 default makes a missing key fail the check.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(step1).getInt("CURRENT-TOPIC-POSITION", -1));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(step1).getInt("CURRENT-ITEM-POSITION", -1));
    }
}
