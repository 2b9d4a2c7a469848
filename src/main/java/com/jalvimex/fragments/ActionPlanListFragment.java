/*
 * Shows the action plan of the checklist stored as JSON under CURRENT-SURVEY in the default shared
 * preferences. It lists only topics that hold items which are non-conforming and not marked NOPA,
 * each topic carrying just those items, in an expandable list that starts fully expanded.
 * onCreateView parses the checklist and calls initialize, which builds the adapter once. onResume
 * calls UpdateList to reparse and refresh the adapter, then uses actionPlanIsCompleted to pick
 * which buttons the hosting ActActionPlan shows. A child tap writes the chosen sheet, topic and
 * item IDs to preferences before asking the activity to react, so the activity can read them.
 */
package com.jalvimex.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.jalvimex.R;
import com.jalvimex.act.ActActionPlan;
import com.jalvimex.act.ActDelegateSurvey;
import com.jalvimex.act.ActSendSurvey;
import com.jalvimex.list.adapter.AdapterActionPlan;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ActionPlanListFragment extends Fragment implements AdapterView.OnItemClickListener {

    // Views
    private ExpandableListView mLstView;
    private View mView;
    private AdapterActionPlan adapter;
    // Variables
    protected CheckList survey;

    public Gson gson;
    public SharedPreferences sp;
    /**
     * Filtered topics from getTopicWithNegativeResponse; the child click handler indexes it with
     * the same group and child positions the adapter uses.
     */
    private ArrayList<Topic> negative_topics;

    public ActionPlanListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.action_plan_list_fragment, container, false);

        // Recupera la lista espandibile
        mLstView = (ExpandableListView) mView.findViewById(R.id.list_view_action_plan);

        gson = new Gson();
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A missing string or JSON that fails to parse leaves survey null, so initialize builds no
        // adapter and the list stays empty.
        String json = sp.getString("CURRENT-SURVEY", null);
        /*
        * DESERIALIZZAZIONE : CheckList Corrente
        * */
        if (json != null) {
            try {
                survey = gson.fromJson(json, CheckList.class);
            } catch (Exception e) {
            }
        }
        initialize();

        return mView;
    }

    /**
     * Builds the adapter and its listeners only on the first call with a loaded survey; later
     * calls find adapter already set and do nothing, so refreshes go through UpdateList.
     */
    private void initialize() {
        if (survey != null) {
            //genera la lista con gli topic/items con risposta negativa
            negative_topics = getTopicWithNegativeResponse(survey);
            if (adapter == null) {
                adapter = new AdapterActionPlan((ActActionPlan) getActivity(), negative_topics);
                //Imposta la lista dei topics + items
                mLstView.setAdapter(adapter);
                //Expande tutti i gruppi
                for(int i = 0; i < adapter.getGroupCount(); i++) {
                    try {
                        mLstView.expandGroup(i);
                    }
                    catch (Exception e){} //se items =0
                }
                //Setta l'altezza della listview quando si apre un topic item
                mLstView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
                    @Override
                    public boolean onGroupClick(final ExpandableListView parent, View v,
                                                final int groupPosition, long id){
                        AppUtil.setListViewHeight(parent,groupPosition);
                        // Returning false lets the list still expand or collapse the group after
                        // the height is adjusted.
                        return false;
                    }
                });

                mLstView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                                                View v,
                                                int groupPosition,
                                                int childPosition,
                                                long id) {
                        // Three separate edits store the sheet and topic IDs of the tapped group
                        // and the ID of the tapped item, which is taken from negative_topics at
                        // the same group and child positions.
                        sp.edit().putInt("CURRENT-SHEET-ACTIONPLAN-ID", adapter.getGroup(groupPosition).getSHEET_ID()).apply();
                        sp.edit().putInt("CURRENT-TOPIC-ACTIONPLAN-ID", adapter.getGroup(groupPosition).getTOPIC_ID()).apply();
                        sp.edit().putInt("CURRENT-ITEM-ACTIONPLAN-ID", negative_topics.get(groupPosition).getITEMS().get(childPosition).getITEM_ID()).apply();

                        // The packed group/child position is turned into the row index across all
                        // visible groups and children, which setItemChecked needs to highlight the
                        // row under single choice mode.
                        int flatPosition = mLstView.getFlatListPosition(
                                ExpandableListView.getPackedPositionForChild(groupPosition,
                                        childPosition));

                        mLstView.setItemChecked(flatPosition, true);

                        ((ActActionPlan) getActivity()).performOnItemClick();

                        return false;
                    }
                });
            }
        }
    }

    /**
     * Single choice lets setItemChecked in the child click handler keep one row highlighted; none
     * turns that off.
     */
    public void setActivateOnItemClick(boolean value) {
        mLstView.setChoiceMode(value ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

     @Override
     public void onResume() {
     super.onResume();

         // UpdateList runs first so survey and the completeness check below reflect the latest
         // stored checklist; if none is stored, no buttons are set.
         UpdateList();
         if (survey == null) return;

     // The delegate button depends only on whether delegation is enabled, separately from the send
     // or close button chosen below.
     if(AppConstants.CANDELEGATE()) {
         ((ActActionPlan) getActivity()).setButton(survey, getString(R.string.DELEGA), ActDelegateSurvey.class, false);
     }else{ ((ActActionPlan) getActivity()).hideButtonDelega();}

     // The order of checks decides the main button: a completed plan gets the close button;
     // otherwise a checklist not yet partially sent, with the partial-send module on, gets the
     // partial-send button (last argument true); otherwise any required who, what or when field
     // hides the button; otherwise the close button is shown.
     if (actionPlanIsCompleted()) {
        ((ActActionPlan) getActivity()).setButton(survey, getString(R.string.chiudi_checklist), ActSendSurvey.class, false);
     } else if (!survey.getS_INVIATO_PARZIALE() && AppConstants.MODULO_INVIO_PARZIALE()) {
        ((ActActionPlan) getActivity()).setButton(survey, getString(R.string.invia_cl_parziale), ActSendSurvey.class, true);
     }
        else if ((survey.getWHO_REQUIRED() || survey.getWHAT_REQUIRED() || survey.getWHEN_REQUIRED()))
        {
            ((ActActionPlan) getActivity()).hideButton();
        }
     else {
      ((ActActionPlan) getActivity()).setButton(survey, getString(R.string.chiudi_checklist), ActSendSurvey.class, false);
     }


     }



    // <editor-fold desc="FIND_TOPIC_WITH_NEGATIVE_ITEM">
    public ArrayList<?> cloneSheets(Object origin){
        // Copies references, not objects, into a new list of the first element type found among
        // Sheet, Topic and Item, in that order, dropping elements of the other types; a null or
        // non-ArrayList origin gives an empty list. Example: [topicA, itemB] yields [topicA] only.
        if(origin instanceof ArrayList) {
            ArrayList<?> oldSheetList = (ArrayList<?>)origin;

            ArrayList<Sheet> tmpSheets = new ArrayList<>();
            ArrayList<Topic> tmpTopics = new ArrayList<>();
            ArrayList<Item> tmpItems = new ArrayList<>();

            if(oldSheetList.size() > 0){
                for(int i = 0; i < oldSheetList.size(); i++){
                    final Object _item = oldSheetList.get(i);
                    if(_item instanceof Sheet){
                        tmpSheets.add((Sheet)_item);
                    }
                    else if(_item instanceof Topic){
                        tmpTopics.add((Topic)_item);
                    }
                    else if(_item instanceof Item){
                        tmpItems.add((Item)_item);
                    }
                }
            }

            if(tmpSheets.size() > 0) return tmpSheets;
            if(tmpTopics.size() > 0) return tmpTopics;
            if(tmpItems.size() > 0) return tmpItems;
        }
        return new ArrayList<>();
    }


    /**
     * Walks sheets, then their topics, then their items, keeping per topic only items that are not
     * conforming and not NOPA; topics with no such item are left out, so the result can be empty.
     */
    public ArrayList<Topic> getTopicWithNegativeResponse(CheckList survey){
        ArrayList<?> tmpSheets = cloneSheets((ArrayList<?>) survey.getSHEETS());
        ArrayList<Topic> tmpTopic = new ArrayList<>();
        for(int i = 0; i < tmpSheets.size(); i++){
            Sheet sheet = (Sheet)tmpSheets.get(i);
            ArrayList<?> topic_arr = cloneSheets((ArrayList<?>) sheet.getTOPICS());
            for(int j = 0; j < topic_arr.size(); j++){
                Topic __topic = (Topic)topic_arr.get(j);
                ArrayList<?> topic_items = cloneSheets((ArrayList<?>) __topic.getITEMS());
                if(topic_items != null && topic_items.size() > 0){
                    ArrayList<Item> tmpItemsArr = new ArrayList<>();
                    for(int k = 0; k < topic_items.size(); k++){
                        Item __item = (Item)topic_items.get(k);
                        // Questo item è negativo!
                        if(!__item.is_conforme() && !__item.getNOPA()) {
                            //Aggiunge l'item alla lista
                            tmpItemsArr.add(__item);
                        }
                    }//for_k
                    if(tmpItemsArr.size() > 0){
                        // A copy of the topic gets the negative items only, so the passed
                        // checklist keeps its topics whole.
                        Topic trimmed = gson.fromJson(gson.toJson(__topic), Topic.class);
                        trimmed.setITEMS(tmpItemsArr);
                        tmpTopic.add(trimmed);
                    }
                }
            }//for_j
        }//for_i
        return tmpTopic;
    }
    // </editor-fold>


    public void UpdateList() {
        // Reparses CURRENT-SURVEY on every call; a missing or unparsable value returns early and
        // keeps the previous survey and list.
        Gson gson = new Gson();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String json = sp.getString("CURRENT-SURVEY", null);
        CheckList checkList = null;
        if (json != null) {
            try {
                checkList = gson.fromJson(json, CheckList.class);
            } catch (Exception e) {
            }
        }
        if (checkList == null) return;
        survey = checkList;
        // Without an adapter yet, initialize builds it from the new survey; otherwise the filtered
        // topics are recomputed and pushed into the existing adapter.
        if (adapter == null) {
            initialize();
            return;
        }
        negative_topics = getTopicWithNegativeResponse(checkList);
        adapter.updateList(negative_topics);
        adapter.notifyDataSetChanged();
    }



    public boolean actionPlanIsCompleted() {
        // This recomputes from survey, as UpdateList() last loaded it.
        negative_topics = getTopicWithNegativeResponse(survey);

        // A topic counts as complete when every one of its items has SR_STATUS of at least 1 and,
        // if S_IS_LEGO is set, SR_IS_DISPLAYED too. Example: topics with 2 of 2 and 1 of 2 items
        // done give topic_completed 1 of 2, so the result is false unless the checklist itself is
        // NOPA.
        int topic_completed = 0;
        for (int i = 0; i < negative_topics.size(); i++) {

            List<Item> items = negative_topics.get(i).getITEMS();
            int item_completed = 0;
            for (int j = 0; j < items.size(); j++) {

                Item item = items.get(j);
                if (item.getSR_STATUS() >= 1 &&
                        (item.S_IS_LEGO == false || (item.S_IS_LEGO == true && item.SR_IS_DISPLAYED))) {
                    item_completed += 1;
                }
            }

            if (item_completed == items.size()) {
                topic_completed += 1;
            }
        }

        // With no negative topics both counts are 0, so a checklist without non-conforming items
        // counts as complete.
        if (topic_completed == negative_topics.size())
        {
            return true;
        }
        //Con NOPA sulla checklist l'action plan è considerato completato
        else if(survey.getNOPA()) {
            return true;
        }
        else
            return false;
    }

}
