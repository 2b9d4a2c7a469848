/*
 * Shows the topics of one sheet of the checklist saved as JSON under CURRENT-SURVEY in default
 * shared preferences, as an expandable list of topics and their items inside the ActChecklistStep1
 * activity. onCreateView parses the survey, sets the activity title, builds the adapter and
 * expands every group; onResume and updateList re-read the saved survey and refresh the same
 * adapter. After each load, findTopicsCompleted marks item-less topics of the current sheet as
 * done, and findSheetCompleted uses that result to pick the activity's action button. Item clicks
 * are written to preferences before the activity is told about them.
 */
package com.jalvimex.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.jalvimex.R;
import com.jalvimex.act.ActActionPlan;
import com.jalvimex.act.ActChecklistStep1;
import com.jalvimex.act.ActDelegateSurvey;
import com.jalvimex.act.ActSendSurvey;
import com.jalvimex.http.response.SimplyResponseLogin;
import com.jalvimex.list.adapter.TopicListAdapter;
import com.jalvimex.list.floating.WrapperExpandableListAdapter;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.util.AppConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class TopicListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private View mView;
    private ExpandableListView mLstViewVideos;
    private static TopicListFragment mTopicListFragment = null;
    public SharedPreferences sp;

    /**
     * Static, so every instance shares one sheet index; each onCreateView with arguments
     * overwrites it, and both completion helpers read it.
     */
    private static int position;
    private TopicListAdapter adapter;
    private List<Topic> topics;
    private List<Sheet> sheets;
    protected CheckList survey;
    public boolean surveyIsCompleted;
    /**
     * Indexes of sheets whose topics all have status 1, rebuilt on each findSheetCompleted call.
     */
    private ArrayList<Integer> sheet_completed;
    public Gson gson;



    /**
     * The "position" argument names the sheet index to show; onCreateView copies it into the
     * static position.
     */
    public static TopicListFragment newInstance(int content) {

        mTopicListFragment = new TopicListFragment();

        Bundle args = new Bundle();
        args.putInt("position", content);

        mTopicListFragment.setArguments(args);
        return mTopicListFragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.topic_list_fragment, container, false);

        mLstViewVideos = (ExpandableListView) mView.findViewById(R.id.list_view_videos);

        gson = new Gson();
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Without arguments the static position keeps its previous value, which starts at 0.
        if (getArguments() != null) position = getArguments().getInt("position", 0);

        // A missing or unparseable CURRENT-SURVEY leaves survey null. The list is then never set
        // up, and the later calls are skipped.
        String savedSurvey = sp.getString("CURRENT-SURVEY",null);

        if(savedSurvey != null) {
            try {
                survey = gson.fromJson(savedSurvey, CheckList.class);
            }catch (Exception e) {

            }
        }


        if (survey != null) {

            // Status 1 marks a finished checklist; any other value leaves the flag false.
            surveyIsCompleted = ((survey != null && survey.getS_CHECKLIST_STATUS() == 1) ? true : false);
            String title = survey.getTITLE().trim();
            // Indexes the sheet list with position, so position must lie within the saved survey's
            // sheets.
            String subtitle = survey.getSHEETS().get(position).getTITLE().trim();

            ((ActChecklistStep1) getActivity()).settitle(title, subtitle);

            sheets = survey.getSHEETS();
            topics = survey.getSHEETS().get(position).getTOPICS();


            adapter = new TopicListAdapter(getActivity(), topics);
            adapter.notifyDataSetChanged();
            // The list view gets the wrapper, but later refreshes go through adapter.updateList
            // and notifyDataSetChanged.
            WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(adapter);


            mLstViewVideos.setAdapter(wrapperAdapter);
            mLstViewVideos.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    // Converts the group and child pair into a flat row index that counts group
                    // headers and the children of expanded groups. For example, with all groups
                    // expanded and the first holding two items, the first item of the second group
                    // is flat row 4 (group 0, its two items, group 1, then this item).
                    int index = mLstViewVideos.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                    mLstViewVideos.setItemChecked(index, true);

                    // apply updates the in-memory preferences at once, so all three positions are
                    // in place when performChildClick runs.
                    sp.edit().putInt("CURRENT-TOPIC-POSITION", groupPosition).apply();
                    sp.edit().putInt("CURRENT-ITEM-POSITION", childPosition).apply();
                    sp.edit().putInt("CURRENT-ITEM-INDEX", index).apply();

                    ((ActChecklistStep1) getActivity()).performChildClick();
                    // Returning false leaves the click unhandled, so ExpandableListView's default
                    // child handling still runs.
                    return false;
                }
            });

            // Opens every group so all items show at once; a failing expandGroup is ignored and
            // the loop goes on.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                try {
                    mLstViewVideos.expandGroup(i);
                } catch (Exception e) {
                }
            }

        }


        // findTopicsCompleted must run first: it sets status 1 on item-less topics of this same
        // survey object, which findSheetCompleted then counts.
        if (survey != null) {
            findTopicsCompleted(survey);
            findSheetCompleted(survey);
        }




        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();


        Gson gson = new Gson();
        String savedSurvey = null;

        // The adapter's topics come from CURRENT-SHEET-POSITION, while the completion helpers
        // still use the static position from the arguments.
        int position = sp.getInt("CURRENT-SHEET-POSITION", -1);
        int topicposition = sp.getInt("CURRENT-TOPIC-POSITION", -1);
        int itemposition = sp.getInt("CURRENT-ITEM-POSITION", -1);
        int itemindex = sp.getInt("CURRENT-ITEM-INDEX", -1);

        savedSurvey = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("CURRENT-SURVEY", null);

        CheckList survey12 = null;

        if(savedSurvey != null) {
            try {
                survey12 = gson.fromJson(savedSurvey, CheckList.class);
            }catch (Exception e) {

            }
        }

        // Relies on onCreateView having found a survey, since adapter is only created there.
        if (survey12 != null){

            List<Topic> topics12 = survey12.getSHEETS().get(position).getTOPICS();


            adapter.updateList(topics12);
            adapter.notifyDataSetChanged();

            findTopicsCompleted(survey12);
            findSheetCompleted(survey12);

        }


    }



    /**
     * Repeats the onResume reload on demand: re-parses CURRENT-SURVEY, swaps the adapter's topics
     * for those of sheet CURRENT-SHEET-POSITION and recomputes topic and sheet completion. Nothing
     * changes when no survey parses.
     */
    public void updateList() {
        Gson gson = new Gson();
        String savedSurvey = null;

        int position = sp.getInt("CURRENT-SHEET-POSITION", -1);
        int topicposition = sp.getInt("CURRENT-TOPIC-POSITION", -1);
        int itemposition = sp.getInt("CURRENT-ITEM-POSITION", -1);
        int itemindex = sp.getInt("CURRENT-ITEM-INDEX", -1);

        savedSurvey = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("CURRENT-SURVEY", null);

        CheckList survey12 = null;

        if(savedSurvey != null) {
            try {
                survey12 = gson.fromJson(savedSurvey, CheckList.class);
            }catch (Exception e) {

            }
        }



        if (survey12 != null){

            List<Topic> topics12 = survey12.getSHEETS().get(position).getTOPICS();


            adapter.updateList(topics12);
            adapter.notifyDataSetChanged();

            findTopicsCompleted(survey12);
            findSheetCompleted(survey12);

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {




    }


    /**
     * Changes the given survey object in place and only touches topics of sheet position; the new
     * status stays in memory and is not saved back to preferences here.
     */
    private  void findTopicsCompleted(CheckList Curchecklist) {

        sheets = Curchecklist.getSHEETS();
        topics = Curchecklist.getSHEETS().get(position).getTOPICS();


        for(int i=0; i< topics.size(); i++) {

            // a topic without items counts as completed
            if (topics.get(i).getITEMS().size()<1) {
                topics.get(i).setS_TOPIC_STATUS(1);
            }

                 int topic_status = topics.get(i).getS_TOPIC_STATUS();
        }

    }

    /**
     * Scans every sheet to decide completion and whether any item needs action, then sets the
     * activity's button. For example, sheets with 3 and 2 topics all at status 1 give
     * sheet_completed [0, 1], whose size 2 equals the sheet count, so the completed branch runs.
     */
    private void findSheetCompleted(CheckList CurChecklist) {

        sheets = CurChecklist.getSHEETS();
        topics = CurChecklist.getSHEETS().get(position).getTOPICS();

        sheet_completed = new ArrayList<Integer>();
        // Becomes true once any item in any sheet is neither conforme nor NOPA; after that the
        // remaining item scans are skipped.
        boolean end = false;
        for(int i=0; i< sheets.size(); i++) {

            List<Topic> topics = sheets.get(i).getTOPICS();
            int completed = 0;
            for(int j=0; j< topics.size(); j++) {
                Topic topic = topics.get(j);
                if (topic.getS_TOPIC_STATUS() == 1) {
                    completed++;
                }

                // Can only hold after the last topic of a fully completed sheet, so each sheet is
                // added at most once; a sheet with no topics never reaches this check, is never
                // added, and keeps the completed branch from running.
                if (completed == topics.size()) {
                    sheet_completed.add(i);
                }
                if (!end) {
                    for(int k=0; k< topic.getITEMS().size(); k++) {
                        Item item = topic.ITEMS.get(k);
                        if (!item.is_conforme() && !item.getNOPA()) {
                            end = true;
                        }
                    }
                }

            }

        }

        // Whenever delegation is allowed, the delegate button is set before the completion check;
        // the branches below may call setButton again.
        if (AppConstants.CANDELEGATE()) {
            ((ActChecklistStep1) getActivity()).setButton(getString(R.string.DELEGA), ActDelegateSurvey.class, true, CurChecklist);
        }

        // All sheets complete: the survey is saved through the activity, then the button depends
        // on the CANDELEGATE and CANEDITPDA flags, the checklist's NOPA flag and end.
        if (sheet_completed.size() == sheets.size()) {


            ((ActChecklistStep1) getActivity()).saveCurrentStateSurvey(CurChecklist);

            if (AppConstants.CANDELEGATE() && AppConstants.CANEDITPDA())
            {
                // An action plan applies only when the checklist is not NOPA and some item needs
                // action; otherwise the user goes on to ActSendSurvey.
                if (!CurChecklist.getNOPA() && end) {
                    // true only when a logged user exists and is not the action plan manager
                    boolean isrel = false;

                    if ( sp.contains("USER-DATA") ) {
                        String savedUserData = sp.getString("USER-DATA", null);
                        if(savedUserData != null) {
                            SimplyResponseLogin user = gson.fromJson(savedUserData, SimplyResponseLogin.class);
                            isrel = (user.getUSER_ID() != CurChecklist.getS_USER_ID_AP_MANAGER());
                        }
                    }


                    // With AUTOPA on and a logged user other than the action plan manager, the
                    // plan step is skipped for ActSendSurvey; otherwise ActActionPlan is offered.
                    if (CurChecklist.getAUTOPA() && isrel) {

                        ((ActChecklistStep1) getActivity()).setButton(getString(R.string.prosegui), ActSendSurvey.class, false, CurChecklist);

                    }
                    else {
                        ((ActChecklistStep1) getActivity()).setButton(getString(R.string.label_piano_di_azione), ActActionPlan.class, false, CurChecklist);
                    }
                }
                else {
                    ((ActChecklistStep1) getActivity()).setButton(getString(R.string.prosegui), ActSendSurvey.class, false, CurChecklist);
                }
            }
            else if (AppConstants.CANDELEGATE() && !AppConstants.CANEDITPDA())
            {
                ((ActChecklistStep1) getActivity()).setButton(getString(R.string.DELEGA), ActDelegateSurvey.class, true, CurChecklist);
            }
            else {
                // Reached when delegation is off; makes the same action plan choice as the
                // CANEDITPDA branch above.
                if(!CurChecklist.getNOPA() && end) {

                    boolean isrel = false;

                    if ( sp.contains("USER-DATA") ) {
                        String savedUserData = sp.getString("USER-DATA", null);
                        if(savedUserData != null) {
                            SimplyResponseLogin user = gson.fromJson(savedUserData, SimplyResponseLogin.class);
                            isrel = (user.getUSER_ID() != CurChecklist.getS_USER_ID_AP_MANAGER());
                        }
                    }
                    if (CurChecklist.getAUTOPA() && isrel)
                        ((ActChecklistStep1) getActivity()).setButton(getString(R.string.prosegui), ActSendSurvey.class, false, CurChecklist);
                    else ((ActChecklistStep1) getActivity()).setButton(getString(R.string.label_piano_di_azione), ActActionPlan.class, false, CurChecklist);

                }
                else {
                    ((ActChecklistStep1) getActivity()).setButton(getString(R.string.prosegui), ActSendSurvey.class, false, CurChecklist);
                }
            }

        } else {
            // Incomplete survey: the delegate button is shown when delegation is allowed;
            // otherwise the button is hidden.
            if (AppConstants.CANDELEGATE()) {
                ((ActChecklistStep1) getActivity()).setButton(getString(R.string.DELEGA), ActDelegateSurvey.class, true, CurChecklist);
            } else ((ActChecklistStep1) getActivity()).HideButton();

        }
    }



}
