/*
 * Shows the topics of the selected sheet of the loaded survey in an expandable list and keeps each
 * topic's completion state in step with the answers given to its items. On start, and each time an
 * answering screen returns, item answers become a per-topic map from item position to answer.
 * Topic statuses are recomputed from that map, and the submit button appears only when every topic
 * is complete. The sheet index and the topic and item being answered are read from shared
 * preferences. Each recomputation saves the survey and writes this activity's topic list back into
 * the selected sheet.
 */
package com.jalvimex.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBaseExpandableList;
import com.jalvimex.list.adapter.AdapterTopics;
import com.jalvimex.list.floating.WrapperExpandableListAdapter;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActCompileSheet extends ActBaseExpandableList {

    /**
     * Topic list of the selected sheet; it is reloaded from the survey after each answer and
     * written back into that sheet whenever the survey is saved here.
     */
    private List<Topic> topics;
    /**
     * For each topic index, a map from item index to the answer string of each answered item;
     * findItemsCompleted rebuilds it from scratch and hands it to the adapter.
     */
    private HashMap<Integer, HashMap<Integer, String>> checkCounter;
    private AdapterTopics adapter;
    /**
     * Index into survey.getSHEETS(), read once in onCreate.
     */
    private int sheetSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_compile_sheet);
        // Falls back to the first sheet when no position has been stored.
        sheetSelected = sp.getInt("CURRENT-SHEET-POSITION", 0);
        BindaMenu(this);
        // With no survey loaded nothing is built and adapter stays null, which is why onResume and
        // onRestart check it.
        if (survey != null) {
            showSubTitle();
            Sheet cl = survey.getSHEETS().get(sheetSelected);
            topics = survey.getSHEETS().get(sheetSelected).getTOPICS();
            adapter = new AdapterTopics(this, topics, survey);
            listviewFolating.setAdapter(new WrapperExpandableListAdapter(adapter));
            initialize(cl, topics);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once the survey is completed the result is ignored and the session is not reloaded.
        if (surveyIsCompleted)
            return;
        else
            loadSessionParams();
        //RILOAD SHEET LIST
        topics = survey.getSHEETS().get(sheetSelected).getTOPICS();
        // Request codes 0, 1 and 2 each pass their own code as the answer string; any other code
        // only reloads the list.
        switch (requestCode) {
            case 0:
                addInfoComeBack(requestCode, resultCode, "0");
                break;
            case 1:
                addInfoComeBack(requestCode, resultCode, "1");
                break;
            case 2:
                addInfoComeBack(requestCode, resultCode, "2");
                break;
        }
        //RILOAD SHEET LIST
        topics = survey.getSHEETS().get(sheetSelected).getTOPICS();
        // The adapter gets the reloaded list so its rows show the answer just stored.
        adapter.setTopics(topics);
    }

    /**
     * Applies the result of an answer screen to the item whose topic and item positions were
     * stored in preferences. Example: request 1 with RESULT_OK on item 3 of topic 0 sets that
     * item's answer to "1", records 3 → "1" in topic 0's map, then recomputes statuses.
     */
    public void addInfoComeBack(int requestCode, int resultCode, String typeData) {
        loadSessionParams();
        //RILOAD SHEET LIST
        topics = survey.getSHEETS().get(sheetSelected).getTOPICS();
        // Both positions default to -1, so they must be stored before this runs.
        int currentTopicPosition = sp.getInt("CURRENT-TOPIC-POSITION", -1);
        int currentItemPosition = sp.getInt("CURRENT-ITEM-POSITION", -1);
        Item currentItem = topics.get(currentTopicPosition).getITEMS().get(currentItemPosition);
        // findItemsCompleted puts a map for every topic index, so after initialize this lookup
        // finds one for any valid topic.
        HashMap<Integer, String> currentCheckHashMap = adapter.getCheckCounter().get(currentTopicPosition);
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == 2)
                    currentItem.setANSWERS("2");
                else if (requestCode == 1)
                    currentItem.setANSWERS("1");
                else if (requestCode == 0)
                    currentItem.setANSWERS("0");
                currentCheckHashMap.put(currentItemPosition, typeData);
                break;
            case RESULT_CANCELED:
                // On cancel only the topic status and the map entry change; the item keeps any
                // answer it already had, and findItemsCompleted below recomputes both from stored
                // answers.
                topics.get(currentTopicPosition).setS_TOPIC_STATUS(0); //Topic non completato
                currentCheckHashMap.remove(currentItemPosition);
                break;
        }
        //Save item
        this.saveItem(currentItem);
        //Update Current Items
        topics.get(currentTopicPosition).getITEMS().set(currentItemPosition, currentItem);
        checkCounter = adapter.getCheckCounter();
        checkCounter.put(currentTopicPosition, currentCheckHashMap);
        //check if All checks are made
        findItemsCompleted();
        // Items are evaluated before topics, so the submit button follows the statuses just
        // recomputed.
        findTopicsCompleted();
    }

    public void initialize(Sheet cl, List<Topic> topics) {
        super.showTitle(cl.getTITLE());
        // In this order the button check reads the statuses as loaded, before findItemsCompleted
        // recomputes them.
        findTopicsCompleted();
        findItemsCompleted();
        // A sheet with a single topic opens it right away.
        if (topics.size() == 1) {
            listviewFolating.expandGroup(0);
        }
    }

    /**
     * Recomputes every topic's status and the whole check map from the answers stored on the
     * items, then refreshes the adapter and saves the survey.
     */
    private void findItemsCompleted() {
        checkCounter = new HashMap<Integer, HashMap<Integer, String>>();
        for (int a = 0; a < topics.size(); a++) {
            List<Item> items = topics.get(a).getITEMS();
            HashMap<Integer, String> checkCounterSingle = new HashMap<Integer, String>();
            //Change topic completed status
            Topic mTopic = topics.get(a);
            //SOLUZIONE BIZZARA ... MODIFICA LO STATO A TOPIC CHE NON HANNO NESSUN ITEM
            if (items.size() == 0) {
                // An empty topic would also pass the check below, since 0 answered minus 0 hidden
                // equals 0 items.
                mTopic.setS_TOPIC_STATUS(1);
                topics.set(a, mTopic);
            }
            int countChecked = 0;
            for (int b = 0; b < items.size(); b++) {
                String checkValue = items.get(b).getANSWERS();
                // Null or whitespace-only answers count as unanswered and get no map entry.
                if (checkValue != null && checkValue.trim().length() > 0) {
                    countChecked++;
                    checkCounterSingle.put(b, checkValue);
                }
            }
            //Count for Lego Items
            int itemsLegoCounter = 0;
            for (Item item : items)
                if (item.S_IS_LEGO && !item.S_IS_DISPLAYED)
                    itemsLegoCounter++;
            // Complete only when answered minus hidden lego items equals the item count. Example:
            // 4 items with 4 answered and none hidden gives 4 == 4, complete; with 3 answered it
            // gives 3, incomplete.
            if ((countChecked - itemsLegoCounter) == items.size()) {
                mTopic.setS_TOPIC_STATUS(1); //Topic completato
            } else
                mTopic.setS_TOPIC_STATUS(0); //Topic NON completato
            checkCounter.put(a, checkCounterSingle);
        }
        //REPACK INTO ADAPTER
        adapter.setCheckCounter(checkCounter);
        // Redraws the rows with the new map before the survey is saved.
        adapter.notifyDataSetChanged();
        //Save state
        saveCurrentStateSurvey(survey);
    }

    /**
     * Sets the submit button's visibility from the stored topic statuses, marking item-less topics
     * complete on the way.
     */
    private void findTopicsCompleted() {
        int countTopicsComplete = 0;
        for (int i = 0; i < topics.size(); i++) {
            if (topics.get(i).getITEMS().size() < 1)
                topics.get(i).setS_TOPIC_STATUS(1); //Topic completato perchè vuoto
            if (topics.get(i).getS_TOPIC_STATUS() == 1)
                countTopicsComplete++;
            // The running count can equal the size only at the last index, and only if every topic
            // is complete; earlier iterations hide the button. For a lego survey the button shows
            // only if the last topic passes allLegoItemsIsDisplayed, and otherwise that branch
            // sets nothing. With no topics the loop never runs and visibility stays as it was.
            if (countTopicsComplete == topics.size()) {
                //Check if questionario è Lego
                if (!survey.isS_IS_LEGO())
                    findViewById(R.id.b_submit).setVisibility(View.VISIBLE);
                else if (survey.isS_IS_LEGO() && allLegoItemsIsDisplayed(topics.get(i).getS_TOPIC_GUID()))
                    findViewById(R.id.b_submit).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.b_submit).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Searches every sheet for topics with the given GUID and returns false if any of their lego
     * items is not displayed.
     */
    private boolean allLegoItemsIsDisplayed(String wsID) {
        boolean isAllLegoItemsIsDisplayed = true;
        ArrayList<Sheet> checkLists = (ArrayList<Sheet>) survey.getSHEETS();
        for (int i = 0; i < checkLists.size(); i++) {
            ArrayList<Topic> topics = (ArrayList<Topic>) checkLists.get(i).getTOPICS();
            for (int j = 0; j < topics.size(); j++) {
                Topic topic = topics.get(j);
                if (topic.getS_TOPIC_GUID().equals(wsID)) {
                    //Trovato il topic
                    ArrayList<Item> items = (ArrayList<Item>) topic.getITEMS();
                    for (int k = 0; k < items.size(); k++) {
                        Item item = items.get(k);
                        if (item.isS_IS_LEGO() && !item.isS_IS_DISPLAYED()) {
                            // No early exit; once false the result stays false.
                            isAllLegoItemsIsDisplayed = false;
                        }
                    }
                }
            }
        }
        return isAllLegoItemsIsDisplayed;
    }

    @Override
    protected void submit() {
        super.submit();
        // After the base submit, the sheet selection screen opens.
        startActivity(new Intent(this, ActSelectSheet.class));
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // A click on the open group collapses it and forgets it.
        if (groupPosition == lastExpandedPosition) {
            listviewFolating.collapseGroup(groupPosition);
            lastExpandedPosition = -1;
        } else {
            for (int a = 0; a < adapter.getGroupCount(); a++) {
                listviewFolating.collapseGroup(a);
            }
            // Other groups are collapsed first so at most one stays open; false skips the expand
            // animation.
            listviewFolating.expandGroup(groupPosition, false);
        }
        // Returning true consumes the click so the list's own expand or collapse does not also
        // run.
        return true;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        super.onGroupExpand(groupPosition);
        // Remembered so a second click on the same group collapses it.
        this.lastExpandedPosition = groupPosition;
    }

    /**
     * Same button logic as findTopicsCompleted, but over the list passed in, which replaces the
     * field before the survey is saved.
     */
    public void allItemsInGroupIsChecked(int groupPosition, HashMap<Integer, HashMap<Integer, String>> checkCounter, List<Topic> topics) {
        this.topics = topics;
        int countTopicsComplete = 0;
        for (int i = 0; i < topics.size(); i++) {
            if (topics.get(i).getITEMS().size() < 1)
                topics.get(i).setS_TOPIC_STATUS(1); //Topic completato perchè vuoto
            if (topics.get(i).getS_TOPIC_STATUS() == 1)
                countTopicsComplete++;
            if (countTopicsComplete == topics.size()) {
                //Check if questionario è Lego
                if (!survey.isS_IS_LEGO())
                    findViewById(R.id.b_submit).setVisibility(View.VISIBLE);
                else if (survey.isS_IS_LEGO() && allLegoItemsIsDisplayed(topics.get(i).getS_TOPIC_GUID()))
                    findViewById(R.id.b_submit).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.b_submit).setVisibility(View.GONE);
            }
        }
        //Save state
        saveCurrentStateSurvey(survey);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is null when onCreate found no survey.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /*
     * Stores the given topics in the selected sheet and saves the survey
     */
    public void saveCurrentResponseState(List<Topic> topics) {
        ((Sheet) survey.getSHEETS().get(sheetSelected)).setTOPICS(topics);
        //Save Session
        saveCurrentStateSurvey(survey);
    }

    @Override
    public void saveCurrentStateSurvey(CheckList survey) {
        super.saveCurrentStateSurvey(survey);
        // This runs after the base save: the selected sheet of this.survey, not the parameter,
        // gets this.topics in memory.
        Sheet cl = this.survey.getSHEETS().get(sheetSelected);
        cl.setTOPICS(topics);
    }
}
