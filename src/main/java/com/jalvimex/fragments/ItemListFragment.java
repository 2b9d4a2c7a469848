/*
 * Shows one checklist sheet as expandable topic groups with item rows, and records each item's
 * answer from a row of up to four radio buttons. It also keeps topic completion, scores, the
 * progress percentage and the host activity's action button up to date. onCreateView parses the
 * survey JSON under CURRENT-SURVEY and gives the selected sheet's topic list to AdapterTopics,
 * whose handlers write answers into those shared Item objects. Each recorded answer saves the JSON
 * again and starts a background save whose completion calls UpdateSheets, which recounts completed
 * topics and sheets and chooses the button. Preference keys named after item, topic and sheet
 * GUIDs hold chrono values that several handlers read and lower.
 */
package com.jalvimex.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvimex.CustomTextView;
import com.jalvimex.R;
import com.jalvimex.act.ActActionPlan;
import com.jalvimex.act.ActAttachments;
import com.jalvimex.act.ActChecklistStep1;
import com.jalvimex.act.ActChecklistStep2;
import com.jalvimex.act.ActDelegateSurvey;
import com.jalvimex.act.ActSendSurvey;
import com.jalvimex.act.ActShowDescriptionItem;
import com.jalvimex.http.response.SimplyResponseLogin;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.list.floating.WrapperExpandableListAdapter;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Item;
import com.jalvimex.model.Item_Attachments;
import com.jalvimex.model.Itemanswers;
import com.jalvimex.model.S_Attachments;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Every call into the host casts getActivity() to ActChecklistStep2, so this fragment can only run
 * inside that activity; a different host would throw ClassCastException at the first cast.
 */
public class ItemListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private View mView;
    /**
     * Expandable list of topic groups; it is assigned in onCreateView, so any method that touches
     * it must run after the view exists.
     */
    private ExpandableListView mListViewItems;

    /**
     * Adapter built over the selected sheet's topic list; it stays null when no survey could be
     * parsed, and UpdateList calls updateList on it.
     */
    private AdapterTopics adapter;
    /**
     * Default shared preferences of the host, where the survey JSON, the saved positions and the
     * user data are read and written.
     */
    public SharedPreferences sp;
    public DBManager dbMan;

    /**
     * One Gson instance, shared with the inner adapter, reads and writes the CheckList JSON and
     * the stored user data.
     */
    public Gson gson;

    /**
     * Positions read from CURRENT-SHEET-POSITION, CURRENT-TOPIC-POSITION, CURRENT-ITEM-POSITION
     * and CURRENT-ITEM-INDEX, each -1 when the key is absent; itemIndex is a flat list position
     * that counts group rows and child rows together, not a child index.
     */
    private int sheetSelected, topicSelected, itemSelected, itemIndex;
    /**
     * The survey's own sheet list, so topic statuses written through the adapter on the survey's
     * objects are visible here without copying.
     */
    private List<Sheet> sheets;
    private List<Topic> topics;
    private CustomTextView tv_nome_checklist, tv_avanzamento, tv_percentuale, tv_status, tv_pdi;
    /**
     * False right after the view is created; the first onResume turns it on, and from then on
     * every resume reloads the survey and runs UpdateList.
     */
    boolean shouldExecuteOnResume;
    /**
     * Total item count of the selected sheet, summed once in onCreateView and used there as the
     * percentage divisor.
     */
    private int domande = 0;
    /**
     * Checklist parsed from CURRENT-SURVEY in onCreateView; sheets, topics and the adapter's topic
     * list are all parts of this one object graph.
     */
    protected CheckList survey;
    /**
     * Indexes of sheets whose topics all have status 1; each UpdateSheets, UpdateList and
     * findSheetCompleted call builds it again from scratch.
     */
    private ArrayList<Integer> sheet_completed;
    /**
     * True only when the parsed survey's S_CHECKLIST_STATUS equals 1.
     */
    public boolean surveyIsCompleted;
    public ArrayList<Item_Attachments> allegati = new ArrayList<Item_Attachments>();

    private boolean isSaving = false;

    /**
     * Builds the view, restores the survey and the saved positions from preferences, attaches the
     * adapter and reselects the last opened item. Everything after the view lookups depends on
     * CURRENT-SURVEY holding valid JSON; without it the header labels keep their layout text and
     * no adapter is attached.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Reset on each view creation, so the onResume that follows takes the lighter path that
        // only refreshes a sheet already at "100%".
        shouldExecuteOnResume = false;

        // The DBManager gets the host activity; the adapter and the recount methods use it for
        // defect, quantity and attachment lookups.
        dbMan = new DBManager((ActChecklistStep2) getActivity());

        mView = inflater.inflate(R.layout.item_list_fragment, container, false);
        mListViewItems = mView.findViewById(R.id.list_view_videos);

        tv_nome_checklist = mView.findViewById(R.id.tv_nome_checklist);
        tv_avanzamento = mView.findViewById(R.id.tv_avanzamento);
        tv_percentuale = mView.findViewById(R.id.tv_percentuale);
        tv_status = mView.findViewById(R.id.tv_status);
        tv_pdi = mView.findViewById(R.id.tv_pdi);

        Typeface tfbold = Typeface.createFromAsset(getContext().getAssets(), "font/helveticaneueltstd_hv.ttf");
        Typeface tfroman = Typeface.createFromAsset(getContext().getAssets(), "font/helveticaneueltstd_roman.ttf");
        tv_nome_checklist.setTypeface(tfbold);
        tv_avanzamento.setTypeface(tfroman);
        tv_percentuale.setTypeface(tfbold);
        tv_status.setTypeface(tfbold);
        tv_pdi.setTypeface(tfroman);

        gson = new Gson();

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // sheetSelected is used as a list index below, so a survey can only be shown when a valid
        // sheet position was saved before this fragment opens.
        sheetSelected = sp.getInt("CURRENT-SHEET-POSITION", -1);
        topicSelected = sp.getInt("CURRENT-TOPIC-POSITION", -1);
        itemSelected = sp.getInt("CURRENT-ITEM-POSITION", -1);
        itemIndex = sp.getInt("CURRENT-ITEM-INDEX", -1);

        // A parse error is swallowed and leaves survey null, which skips the whole setup block
        // below.
        String json = sp.getString("CURRENT-SURVEY", null);
        if (json != null) {
            try {
                survey = gson.fromJson(json, CheckList.class);
            } catch (Exception e) {
            }
        }

        if (survey != null) {
            // The completed flag depends only on S_CHECKLIST_STATUS being exactly 1; any other
            // value leaves it false.
            surveyIsCompleted = survey != null && survey.getS_CHECKLIST_STATUS() == 1 ? true : false;
            sheets = survey.getSHEETS();
            topics = survey.getSHEETS().get(sheetSelected).getTOPICS();
            // domande becomes the total item count of the selected sheet; for example, topics with
            // 4, 3 and 2 items give 9.
            for (Topic t : topics) {
                List<Item> in = t.getITEMS();
                domande += in.size();
            }

            tv_nome_checklist.setText(survey.getSHEETS().get(sheetSelected).getTITLE());
            tv_pdi.setText(survey.getS_CONTACT_COMPANY());
            // With 7 of those 9 items answered, getPercentage returns 78.0 and removing ".0" shows
            // "78%". 100.0 likewise becomes "100%", the exact text that onResume and
            // findSheetCompleted compare against.
            tv_percentuale.setText(String.valueOf(getPercentage(survey.getSHEETS().get(sheetSelected), domande)).replace(".0", "") + "%");

            // Both the label text and its color follow isS_CHECKLIST_STATUS_SINCRO, using
            // R.color.si when it is true and md_orange_A400 otherwise.
            if (survey.isS_CHECKLIST_STATUS_SINCRO()) {
                tv_status.setText(R.string.sincronizzato);
                tv_status.setTextColor(getContext().getResources().getColor(R.color.si));
            } else {
                tv_status.setText(R.string.non_sincronizzato);
                tv_status.setTextColor(getContext().getResources().getColor(R.color.md_orange_A400));
            }

            ((ActChecklistStep2) getActivity()).settitle(survey.getTITLE().trim(), survey.getSHEETS().get(sheetSelected).getTITLE().trim());
            // The adapter gets the topic list object held inside survey, not a copy, so answers
            // written through the adapter change survey and sheets as well.
            this.adapter = new AdapterTopics((ActChecklistStep2) getActivity(), topics, survey);
            this.adapter.notifyDataSetChanged();
            // The list is given the wrapper, so parent.getExpandableListAdapter() in the click
            // listener returns the wrapper, while refresh calls in this class go straight to
            // this.adapter.
            WrapperExpandableListAdapter wrapper = new WrapperExpandableListAdapter(this.adapter);
            mListViewItems.setAdapter(wrapper);

            mListViewItems.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Only rows whose item already has a non-blank answer react here; unanswered
                    // rows do nothing on a tap and are answered through their radio buttons.
                    Item it = (Item) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                    if (it != null) {
                        if (it.getANSWERS() != null && it.getANSWERS().trim().length() > 0) {
                            // Converts group and child into a flat index. For example, with group
                            // 0 expanded and holding 3 children, child 1 of group 1 sits at 0
                            // (group 0) + 3 children + 1 (group 1) + 2 = 6.
                            int position = mListViewItems.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                            // The three positions are written before performOnItemClick, so they
                            // are in preferences when the host handles the click; each is a
                            // separate apply().
                            ItemListFragment.this.sp.edit().putInt("CURRENT-TOPIC-POSITION", groupPosition).apply();
                            ItemListFragment.this.sp.edit().putInt("CURRENT-ITEM-POSITION", childPosition).apply();
                            ItemListFragment.this.sp.edit().putInt("CURRENT-ITEM-INDEX", position).apply();
                            ((ActChecklistStep2) Objects.requireNonNull(ItemListFragment.this.getActivity())).performOnItemClick();
                        }
                    }
                    // Returning false leaves the click unconsumed, so the list keeps its default
                    // handling of the row.
                    return false;
                }
            });

            mListViewItems.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                    // Returning false keeps the default expand and collapse when a topic header is
                    // tapped.
                    return false;
                }
            });

            // A sheet with a single topic opens already expanded; any exception from expanding is
            // ignored.
            if (this.adapter.getGroupCount() == 1) {
                try {
                    mListViewItems.expandGroup(0);
                } catch (Exception e) {
                }
            }
        }

        // The last opened item is reselected only when a topic position was saved and the item
        // position is above zero.
        if (topicSelected >= 0 && itemSelected > 0) {
            mListViewItems.setSelectedChild(topicSelected, itemSelected, true);
            mListViewItems.setItemChecked(itemIndex, true);
            // The click is posted instead of run at once, so it happens after onCreateView has
            // returned and the list is attached and can lay out its rows; itemIndex is the flat
            // position saved by the child click listener.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListViewItems.performItemClick(mListViewItems, itemIndex, mListViewItems.getItemIdAtPosition(itemIndex));
                }
            }, 0);
        }

        return mView;
    }

    /**
     * Returns the answered share of a sheet as a whole-number percent held in a float. An item
     * counts as answered when AppUtil.isEmpty is false for its ANSWERS, with no photo, video or
     * defect checks, so the label can reach 100 while some topics are still incomplete. The caller
     * supplies tot.
     */
    private float getPercentage(Sheet sheet, int tot) {
        int risposte = 0;
        Topic t;
        Item i;
        for (int h = 0; h < sheet.getTOPICS().size(); h++) {
            t = sheet.getTOPICS().get(h);
            for (int j = 0; j < t.getITEMS().size(); j++) {
                i = t.getITEMS().get(j);
                if (!AppUtil.isEmpty(i.getANSWERS())) {
                    risposte++;
                }
            }
        }

        // Example: 7 answered out of tot 9 gives 7f / 9 * 100 = 77.78, which Math.round turns into
        // 78, returned as 78.0f.
        float perc = Math.round((float) risposte / tot * 100.0F);

        return perc;
    }

    /**
     * Must be called after onCreateView, because mListViewItems is assigned there.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        mListViewItems.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    /**
     * Recounts completion for the sheet at CURRENT-SHEET-POSITION in checkList and writes
     * S_TOPIC_STATUS on each of its topics. It then refreshes the percentage, stores the JSON back
     * under CURRENT-SURVEY, sets the host's button and queues a background save. It runs when an
     * adapter save finishes and after the bulk NA and NV actions, so this is where the photo,
     * video, attachment and defect rules decide topic status.
     */
    public void UpdateSheets(CheckList checkList) {

        int topicCompleted = 0;
        int itemStimati = 0;
        int pos = 0;
        boolean autopa_ok = false;
        boolean isNonConforme = false;
        SimplyResponseLogin user_logged = null;
        sheet_completed = new ArrayList<Integer>();
        // A missing sheet position reads as 0 here, unlike the -1 default used in onCreateView.
        pos = sp.getInt("CURRENT-SHEET-POSITION", 0);
        if (checkList != null) {
            // Only this sheet's topics get new statuses; the sheet loop further down reads the
            // statuses already stored on the sheets list.
            List<Topic> tt = checkList.getSHEETS().get(pos).getTOPICS();
            ArrayList<S_Attachments> s_attach;
            for (Topic t2 : tt) {
                // answer_respect_photo counts the topic's items that are answered and meet every
                // requirement their answer brings; the topic is complete when it equals the
                // topic's item count.
                int answer_respect_photo = 0;
                for (int h = 0; h < t2.getITEMS().size(); h++) {
                    Item i2 = t2.ITEMS.get(h);
                    boolean defects = false;
                    boolean compiled = false;
                    // An item has a defect requirement only when the defect module is on, the
                    // checklist enables defects and the database has defects defined for the
                    // item's GUID.
                    if (AppConstants.MODULO_DIFETTI() && checkList.geDEFECTS_ENABLED() && dbMan.DEFECTS_itemHasDefectsDefined(i2.getS_ITEM_GUID())) {
                        defects = true;
                        // Any non-blank answer other than "1" removes the defect requirement and
                        // calls dbMan.resetQTA for the item, so this recount also writes to the
                        // database. For "1" or no answer, compiled comes from
                        // DEFECTS_itemCompiledCorrectly.
                        if (i2.getANSWERS() != null && i2.getANSWERS().trim().length() > 0 && !i2.getANSWERS().equals("1")) {
                            defects = false;
                            dbMan.resetQTA(i2.getS_ITEM_GUID());
                        } else {
                            compiled = dbMan.DEFECTS_itemCompiledCorrectly(i2.getS_ITEM_GUID());
                        }
                    }

                    String resp = i2.getANSWERS();
                    // Items with null or blank ANSWERS never count, so one unanswered item keeps
                    // the whole topic at status 0.
                    if (resp != null && resp.trim().length() > 0) {
                        // Media and defect requirements are checked here only for ITEM_TYPE 1;
                        // items of other types with a defect requirement go to the defects-only
                        // branch below.
                        if ((i2.getS_FOTO_REQUIRED() || i2.getS_VIDEO_REQUIRED() || i2.getS_ATTACHMENT_REQUIRED() || defects) && i2.getITEM_TYPE() == 1) {
                            String dett = i2.getV_DETTAGLI_STATI();
                            s_attach = dbMan.Item_s_attachments_getByGuid(i2.getS_ITEM_GUID());
                            int foto_required = 0, video_required = 0, allegati_required = 0;
                            // Each flag is 1 when its requirement is met or absent, and 0 when it
                            // is required but missing. Example: with S_FOTO_REQUIRED true and a
                            // 10-character S_FOTO, 10 < 32 gives foto_required 0. A required
                            // attachment counts as missing when the database returns an empty list
                            // for the item's GUID.
                            foto_required = i2.getS_FOTO_REQUIRED() && i2.getS_FOTO().length() < 32 ? 0 : 1;
                            video_required = i2.getS_VIDEO_REQUIRED() && i2.getS_VIDEO().length() < 32 ? 0 : 1;
                            allegati_required = i2.getS_ATTACHMENT_REQUIRED() && s_attach.size() == 0 ? 0 : 1;
                            int defects_ok = defects && !compiled ? 0 : 1;
                            // For answer "1", the requirements apply only when V_DETTAGLI_STATI is
                            // empty or its upper-case form contains "NO", and only this case also
                            // needs defects_ok. Example: answer "1", details "no", photo required
                            // and present, defects compiled; all four flags are 1 and the item
                            // counts.
                            if (resp.equals("1") && (dett.toUpperCase().contains("NO") || AppUtil.isEmptyString(dett))) {
                                if (foto_required != 0 && video_required != 0 && allegati_required != 0 && defects_ok != 0) {
                                    answer_respect_photo++;
                                }
                            } else if (resp.equals("0") && (dett.toUpperCase().contains("SI") || AppUtil.isEmptyString(dett))) {
                                if (foto_required != 0 && video_required != 0 && allegati_required != 0) {
                                    answer_respect_photo++;
                                }
                            } else if (resp.equals("2") && (dett.toUpperCase().contains("NA") || AppUtil.isEmptyString(dett))) {
                                if (foto_required != 0 && video_required != 0 && allegati_required != 0) {
                                    answer_respect_photo++;
                                }
                            } else if (resp.equals("3") && (dett.toUpperCase().contains("NA") || AppUtil.isEmptyString(dett))) {
                                if (foto_required != 0 && video_required != 0 && allegati_required != 0) {
                                    answer_respect_photo++;
                                }
                            } else {
                                // Any other combination, such as answer "1" with details that are
                                // set but do not contain "NO", counts the item without checking
                                // media.
                                answer_respect_photo++;
                            }
                        } else if (defects) {
                            String dett = i2.getV_DETTAGLI_STATI();
                            if (resp.equals("1") && (dett.toUpperCase().contains("NO") || AppUtil.isEmptyString(dett))) {
                                if (compiled) {
                                    answer_respect_photo++;
                                }
                            }
                        } else {
                            // Answered items with no requirement that applies count directly.
                            answer_respect_photo++;
                        }
                    }
                }
                // isNonConforme turns true once any item is not conforming and lacks NOPA; after
                // that the scans are skipped, since nothing turns the flag back.
                if (!isNonConforme) {
                    for (int h = 0; h < t2.getITEMS().size(); h++) {
                        Item i2 = t2.ITEMS.get(h);
                        if (!i2.is_conforme() && !i2.getNOPA()) {
                            isNonConforme = true;
                        }
                    }
                }
                // itemStimati sums the item counts of this sheet's topics and becomes the divisor
                // for the percentage below.
                itemStimati += t2.getITEMS().size();
                // Status is all or nothing: 1 only when every item counted and 0 otherwise,
                // replacing whatever the adapter had set.
                if (answer_respect_photo == t2.getITEMS().size()) {
                    t2.setS_TOPIC_STATUS(1);
                    topicCompleted++;
                } else {
                    t2.setS_TOPIC_STATUS(0);
                }
            }

            // Walks every sheet in the fragment's sheets list, reading the stored topic statuses
            // without recomputing them; the NOPA scan here also covers the other sheets.
            for (int k = 0; k < this.sheets.size(); k++) {
                List<Topic> listTopics = this.sheets.get(k).getTOPICS();
                int sheet_completed_internal = 0;
                for (int i = 0; i < listTopics.size(); i++) {
                    Topic t = listTopics.get(i);
                    if (t.getS_TOPIC_STATUS() == 1) {
                        sheet_completed_internal++;
                    }
                    // The counter grows by at most one per topic, so it can equal the topic count
                    // only at the last topic. Each complete sheet is therefore added once, and a
                    // sheet with no topics is never added.
                    if (sheet_completed_internal == listTopics.size()) {
                        sheet_completed.add(k);
                    }
                    if (!isNonConforme) {
                        for (int h = 0; h < t.getITEMS().size(); h++) {
                            Item i2 = t.ITEMS.get(h);
                            if (!i2.is_conforme() && !i2.getNOPA()) {
                                isNonConforme = true;
                            }
                        }
                    }
                }
            }

            // Same formatting as onCreateView, now with itemStimati as the divisor; for example, 9
            // of 9 answered gives 100.0 and the label "100%".
            tv_percentuale.setText(String.valueOf(getPercentage(checkList.getSHEETS().get(pos), itemStimati)).replace(".0", "") + "%");

            // The new statuses are stored here, so later reads of CURRENT-SURVEY, including the
            // reload in onResume, see them.
            sp.edit().putString("CURRENT-SURVEY", gson.toJson(checkList)).apply();

            // With delegation enabled the delegate button is set first; the branches below may
            // replace it with a later setButton call.
            if (AppConstants.CANDELEGATE()) {
                ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.DELEGA), ActDelegateSurvey.class, false, true);
            }

            // When every sheet is complete, the button moves on. It leads to sending when the
            // checklist has NOPA or nothing is non-conforming; otherwise AUTOPA and the logged
            // user decide between sending and the action plan.
            if (sheet_completed.size() == this.sheets.size()) {
                if (AppConstants.CANDELEGATE() && AppConstants.CANEDITPDA()) {
                    if (!checkList.getNOPA() && isNonConforme) {
                        // autopa_ok turns true only when stored USER-DATA parses and its USER_ID
                        // differs from the checklist's S_USER_ID_AP_MANAGER; with no stored user
                        // data it stays false and the action plan is chosen.
                        if (sp.contains("USER-DATA")) {
                            String json = sp.getString("USER-DATA", null);
                            if (json != null) {
                                user_logged = gson.fromJson(json, SimplyResponseLogin.class);
                                if (user_logged.getUSER_ID() != checkList.getS_USER_ID_AP_MANAGER()) {
                                    autopa_ok = true;
                                }
                            }
                        }
                        // Sending needs both AUTOPA and autopa_ok; if either is false the button
                        // opens ActActionPlan instead.
                        if (checkList.getAUTOPA() && autopa_ok) {
                            ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                        } else {
                            ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.label_piano_di_azione), ActActionPlan.class, false, false);
                        }
                    } else {
                        ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                    }
                } else if (AppConstants.CANDELEGATE() && !AppConstants.CANEDITPDA()) {
                    ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.DELEGA), ActDelegateSurvey.class, false, true);
                } else {
                    // Without delegation, the same non-conformity rule chooses between sending and
                    // the action plan; delegation without CANEDITPDA keeps the delegate button.
                    if (!checkList.getNOPA() && isNonConforme) {
                        if (sp.contains("USER-DATA")) {
                            String json = sp.getString("USER-DATA", null);
                            if (json != null) {
                                user_logged = gson.fromJson(json, SimplyResponseLogin.class);
                                if (user_logged.getUSER_ID() != checkList.getS_USER_ID_AP_MANAGER()) {
                                    autopa_ok = true;
                                }
                            }
                        }
                        if (checkList.getAUTOPA() && autopa_ok) {
                            ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                        } else {
                            ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.label_piano_di_azione), ActActionPlan.class, false, false);
                        }
                    } else {
                        ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                    }
                }

            } else {
                // While any sheet is incomplete, the button is either the delegate button or
                // hidden.
                if (AppConstants.CANDELEGATE()) {
                    ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.DELEGA), ActDelegateSurvey.class, false, true);
                } else {
                    ((ActChecklistStep2) getActivity()).HideButton();
                }
            }

            // When this sheet shows 100% but other sheets are incomplete, the button offers
            // ActChecklistStep1 if every topic of this sheet completed and the checklist has more
            // than one sheet; otherwise it is hidden. Example: all items answered but one required
            // photo missing leaves topicCompleted below tt.size(), so the button hides.
            if (sheet_completed.size() != this.sheets.size()) {
                if (tv_percentuale.getText().toString().contains("100")) {
                    if (topicCompleted == tt.size() && this.sheets.size() > 1) {
                        ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.continua), ActChecklistStep1.class, true, false);
                    } else {
                        ((ActChecklistStep2) getActivity()).HideButton();
                    }
                }
            }
        }
        // Queued after the null check, so a save starts on every call; AsyncTaskTools runs it on
        // the thread pool.
        AsyncTaskTools.execute(new AsyncTaskSave(checkList, (ActChecklistStep2) getActivity()));
    }


    /**
     * Same recount, storage and button choice as UpdateSheets. It first replaces the adapter's
     * topics with those of the freshly parsed checkList, so the rows redraw from the new objects.
     * onResume calls it with the survey reloaded from preferences.
     */
    public void UpdateList(CheckList checkList) {
        int topicCompleted = 0;
        int itemStimati = 0;
        int pos = 0;
        boolean autopa_ok = false;
        boolean isNonConforme = false;
        SimplyResponseLogin user_logged = null;
        sheet_completed = new ArrayList<Integer>();
        pos = sp.getInt("CURRENT-SHEET-POSITION", 0);
        if (checkList != null) {
            final List<Topic> tt = checkList.getSHEETS().get(pos).getTOPICS();
            // updateList clears and refills the adapter's list in place; that list lives inside
            // the fragment's survey, so the survey's current sheet now holds the topics of
            // checkList.
            this.adapter.updateList(tt);
            this.adapter.notifyDataSetChanged();
            ArrayList<S_Attachments> s_attach;
            // Each topic is recounted under the same rules as UpdateSheets: an answer must be
            // present, and the photo, video, attachment and defect requirements of that answer
            // must be met.
            for (Topic t2 : tt) {
                int answer_respect_photo = 0;
                for (int h = 0; h < t2.getITEMS().size(); h++) {
                    Item i2 = t2.ITEMS.get(h);
                    boolean defects = false;
                    boolean compiled = false;
                    // The defect test and the resetQTA write run here too, so redrawing after a
                    // resume can change stored quantities for items answered with something other
                    // than "1".
                    if (AppConstants.MODULO_DIFETTI() && checkList.geDEFECTS_ENABLED() && dbMan.DEFECTS_itemHasDefectsDefined(i2.getS_ITEM_GUID())) {
                        defects = true;
                        if (i2.getANSWERS() != null && i2.getANSWERS().trim().length() > 0 && !i2.getANSWERS().equals("1")) {
                            defects = false;
                            dbMan.resetQTA(i2.getS_ITEM_GUID());
                        } else {
                            compiled = dbMan.DEFECTS_itemCompiledCorrectly(i2.getS_ITEM_GUID());
                        }
                    }

                    String resp = i2.getANSWERS();
                    if (resp != null && resp.trim().length() > 0) {
                        if ((i2.getS_FOTO_REQUIRED() || i2.getS_VIDEO_REQUIRED() || i2.getS_ATTACHMENT_REQUIRED() || defects) && i2.getITEM_TYPE() == 1) {
                            String dett = i2.getV_DETTAGLI_STATI();
                            s_attach = dbMan.Item_s_attachments_getByGuid(i2.getS_ITEM_GUID());
                            int foto_required = 0, video_required = 0, allegati_required = 0;
                            foto_required = i2.getS_FOTO_REQUIRED() && i2.getS_FOTO().length() < 32 ? 0 : 1;
                            video_required = i2.getS_VIDEO_REQUIRED() && i2.getS_VIDEO().length() < 32 ? 0 : 1;
                            allegati_required = i2.getS_ATTACHMENT_REQUIRED() && s_attach.size() == 0 ? 0 : 1;
                            int defects_ok = defects && !compiled ? 0 : 1;
                            if (resp.equals("1") && (dett.toUpperCase().contains("NO") || AppUtil.isEmptyString(dett))) {
                                if (foto_required != 0 && video_required != 0 && allegati_required != 0 && defects_ok != 0) {
                                    answer_respect_photo++;
                                }
                            } else if (resp.equals("0") && (dett.toUpperCase().contains("SI") || AppUtil.isEmptyString(dett))) {
                                if (foto_required != 0 && video_required != 0 && allegati_required != 0) {
                                    answer_respect_photo++;
                                }
                            } else if (resp.equals("2") && (dett.toUpperCase().contains("NA") || AppUtil.isEmptyString(dett))) {
                                if (foto_required != 0 && video_required != 0 && allegati_required != 0) {
                                    answer_respect_photo++;
                                }
                            } else if (resp.equals("3") && (dett.toUpperCase().contains("NA") || AppUtil.isEmptyString(dett))) {
                                if (foto_required != 0 && video_required != 0 && allegati_required != 0) {
                                    answer_respect_photo++;
                                }
                            } else {
                                answer_respect_photo++;
                            }
                        } else if (defects) {
                            String dett = i2.getV_DETTAGLI_STATI();
                            if (resp.equals("1") && (dett.toUpperCase().contains("NO") || AppUtil.isEmptyString(dett))) {
                                if (compiled) {
                                    answer_respect_photo++;
                                }
                            }
                        } else {
                            answer_respect_photo++;
                        }
                    }
                }
                if (!isNonConforme) {
                    for (int h = 0; h < t2.getITEMS().size(); h++) {
                        Item i2 = t2.ITEMS.get(h);
                        if (!i2.is_conforme() && !i2.getNOPA()) {
                            isNonConforme = true;
                        }
                    }
                }
                itemStimati += t2.getITEMS().size();
                // Status here is again all or nothing and is written onto checkList's topics, the
                // same objects the adapter now shows.
                if (answer_respect_photo == t2.getITEMS().size()) {
                    t2.setS_TOPIC_STATUS(1);
                    topicCompleted++;
                } else {
                    t2.setS_TOPIC_STATUS(0);
                }
            }

            // Statuses of the other sheets come from the fragment's sheets list; when pos equals
            // sheetSelected, the current sheet in that list shares the refilled list, so the
            // values just written are read back here.
            for (int k = 0; k < this.sheets.size(); k++) {
                List<Topic> listTopics = this.sheets.get(k).getTOPICS();
                int sheet_completed_internal = 0;
                for (int i = 0; i < listTopics.size(); i++) {
                    Topic t = listTopics.get(i);
                    if (t.getS_TOPIC_STATUS() == 1) {
                        sheet_completed_internal++;
                    }
                    if (sheet_completed_internal == listTopics.size()) {
                        sheet_completed.add(k);
                    }
                    if (!isNonConforme) {
                        for (int h = 0; h < t.getITEMS().size(); h++) {
                            Item i2 = t.ITEMS.get(h);
                            if (!i2.is_conforme() && !i2.getNOPA()) {
                                isNonConforme = true;
                            }
                        }
                    }
                }
            }

            // The percentage uses itemStimati of the reloaded sheet, formatted as in onCreateView.
            tv_percentuale.setText(String.valueOf(getPercentage(checkList.getSHEETS().get(pos), itemStimati)).replace(".0", "") + "%");

            // The reloaded survey with its new statuses goes back under CURRENT-SURVEY before the
            // button is chosen.
            sp.edit().putString("CURRENT-SURVEY", gson.toJson(checkList)).apply();

            if (AppConstants.CANDELEGATE()) {
                ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.DELEGA), ActDelegateSurvey.class, false, true);
            }

            if (sheet_completed.size() == this.sheets.size()) {
                if (AppConstants.CANDELEGATE() && AppConstants.CANEDITPDA()) {
                    if (!checkList.getNOPA() && isNonConforme) {
                        if (sp.contains("USER-DATA")) {
                            String json = sp.getString("USER-DATA", null);
                            if (json != null) {
                                user_logged = gson.fromJson(json, SimplyResponseLogin.class);
                                if (user_logged.getUSER_ID() != checkList.getS_USER_ID_AP_MANAGER()) {
                                    autopa_ok = true;
                                }
                            }
                        }
                        if (checkList.getAUTOPA() && autopa_ok) {
                            ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                        } else {
                            ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.label_piano_di_azione), ActActionPlan.class, false, false);
                        }
                    } else {
                        ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                    }
                } else if (AppConstants.CANDELEGATE() && !AppConstants.CANEDITPDA()) {
                    ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.DELEGA), ActDelegateSurvey.class, false, true);
                } else {
                    if (!checkList.getNOPA() && isNonConforme) {

                        if (sp.contains("USER-DATA")) {
                            String json = sp.getString("USER-DATA", null);
                            if (json != null) {
                                user_logged = gson.fromJson(json, SimplyResponseLogin.class);
                                if (user_logged.getUSER_ID() != checkList.getS_USER_ID_AP_MANAGER()) {
                                    autopa_ok = true;
                                }
                            }
                        }
                        if (checkList.getAUTOPA() && autopa_ok) {
                            ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                        } else {
                            ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.label_piano_di_azione), ActActionPlan.class, false, false);
                        }
                    } else {
                        ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                    }
                }

            } else {
                if (AppConstants.CANDELEGATE()) {
                    ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.DELEGA), ActDelegateSurvey.class, false, true);
                } else {
                    ((ActChecklistStep2) getActivity()).HideButton();
                }
            }

            if (sheet_completed.size() != this.sheets.size()) {
                if (tv_percentuale.getText().toString().contains("100")) {
                    if (topicCompleted == tt.size() && this.sheets.size() > 1) {
                        ((ActChecklistStep2) getActivity()).setButton(checkList, getString(R.string.continua), ActChecklistStep1.class, true, false);
                    } else {
                        ((ActChecklistStep2) getActivity()).HideButton();
                    }
                }
            }
        }
        // The save is queued on every call, as in UpdateSheets.
        AsyncTaskTools.execute(new AsyncTaskSave(checkList, (ActChecklistStep2) getActivity()));
    }

    /**
     * Runs only when the percentage label reads exactly "100%". It recomputes topic status for
     * every sheet in the sheets list, not just the current one, then sets the button. It uses the
     * per-item rules of UpdateSheets, counting into risposte per topic. Statuses go to the topics
     * of this.sheets, while the JSON stored afterwards is built from checklist.
     */
    public void findSheetCompleted(CheckList checklist) {
        // Any other label text, such as "78%", makes the call do nothing.
        if (tv_percentuale.getText().equals("100%")) {
            sheet_completed = new ArrayList<>();

            if (checklist != null) {
                boolean isNonConforme = false;
                for (int k = 0; k < this.sheets.size(); k++) {
                    List<Topic> listTopics = this.sheets.get(k).getTOPICS();
                    int sheet_completed_internal = 0;
                    for (int i = 0; i < listTopics.size(); i++) {
                        Topic t3 = listTopics.get(i);
                        int risposte = 0;
                        for (int h = 0; h < t3.getITEMS().size(); h++) {
                            Item i2 = t3.ITEMS.get(h);

                            boolean defects = false;
                            boolean compiled = false;
                            // Same defect test as UpdateSheets, including the resetQTA write for
                            // answers other than "1", now applied to items of every sheet.
                            if (AppConstants.MODULO_DIFETTI() && checklist.geDEFECTS_ENABLED() && dbMan.DEFECTS_itemHasDefectsDefined(i2.getS_ITEM_GUID())) {
                                defects = true;
                                if (i2.getANSWERS() != null && i2.getANSWERS().trim().length() > 0 && !i2.getANSWERS().equals("1")) {
                                    defects = false;
                                    dbMan.resetQTA(i2.getS_ITEM_GUID());
                                } else {
                                    compiled = dbMan.DEFECTS_itemCompiledCorrectly(i2.getS_ITEM_GUID());
                                }
                            }

                            String resp = i2.getANSWERS();
                            if (resp != null && resp.trim().length() > 0) {
                                if ((i2.getS_FOTO_REQUIRED() || i2.getS_VIDEO_REQUIRED() || i2.getS_ATTACHMENT_REQUIRED() || defects) && i2.getITEM_TYPE() == 1) {
                                    String dett = i2.getV_DETTAGLI_STATI();
                                    ArrayList<S_Attachments> s_attach = dbMan.Item_s_attachments_getByGuid(i2.getS_ITEM_GUID());
                                    int foto_required, video_required, allegati_required;
                                    foto_required = i2.getS_FOTO_REQUIRED() && i2.getS_FOTO().length() < 32 ? 0 : 1;
                                    video_required = i2.getS_VIDEO_REQUIRED() && i2.getS_VIDEO().length() < 32 ? 0 : 1;
                                    allegati_required = i2.getS_ATTACHMENT_REQUIRED() && s_attach.size() == 0 ? 0 : 1;
                                    int defects_ok = defects && !compiled ? 0 : 1;
                                    if (resp.equals("1") && (dett.toUpperCase().contains("NO") || AppUtil.isEmptyString(dett))) {
                                        if (foto_required != 0 && video_required != 0 && allegati_required != 0 && defects_ok != 0) {
                                            risposte++;
                                        }
                                    } else if (resp.equals("0") && (dett.toUpperCase().contains("SI") || AppUtil.isEmptyString(dett))) {
                                        if (foto_required != 0 && video_required != 0 && allegati_required != 0) {
                                            risposte++;
                                        }
                                    } else if (resp.equals("2") && (dett.toUpperCase().contains("NA") || AppUtil.isEmptyString(dett))) {
                                        if (foto_required != 0 && video_required != 0 && allegati_required != 0) {
                                            risposte++;
                                        }
                                    } else if (resp.equals("3") && (dett.toUpperCase().contains("NA") || AppUtil.isEmptyString(dett))) {
                                        if (foto_required != 0 && video_required != 0 && allegati_required != 0) {
                                            risposte++;
                                        }
                                    } else {
                                        risposte++;
                                    }
                                } else if (defects) {
                                    String dett = i2.getV_DETTAGLI_STATI();
                                    if (resp.equals("1") && (dett.toUpperCase().contains("NO") || AppUtil.isEmptyString(dett))) {
                                        if (compiled) {
                                            risposte++;
                                        }
                                    }
                                } else {
                                    risposte++;
                                }
                            }
                        }
                        if (!isNonConforme) {
                            for (int h = 0; h < t3.getITEMS().size(); h++) {
                                Item i2 = t3.ITEMS.get(h);
                                if (!i2.is_conforme() && !i2.getNOPA()) {
                                    isNonConforme = true;
                                }
                            }
                        }
                        // Status per topic is all or nothing, as in UpdateSheets.
                        if (risposte == t3.getITEMS().size()) {
                            t3.setS_TOPIC_STATUS(1);
                            sheet_completed_internal++;
                        } else {
                            t3.setS_TOPIC_STATUS(0);
                        }
                        // The counter can reach the topic count only at the last topic, so each
                        // complete sheet is added once.
                        if (sheet_completed_internal == listTopics.size()) {
                            sheet_completed.add(k);
                        }
                    }
                }

                // checklist is stored under CURRENT-SURVEY before the button is chosen, as in the
                // other recount methods.
                sp.edit().putString("CURRENT-SURVEY", gson.toJson(checklist)).apply();

                if (AppConstants.CANDELEGATE()) {
                    ((ActChecklistStep2) Objects.requireNonNull(getActivity())).setButton(checklist, getString(R.string.DELEGA), ActDelegateSurvey.class, false, true);
                }

                // Same button rules as UpdateSheets: delegation, NOPA, non-conformity, AUTOPA and
                // the logged user choose between sending, the action plan and the delegate button.
                if (sheet_completed.size() == this.sheets.size()) {
                    if (AppConstants.CANDELEGATE() && AppConstants.CANEDITPDA()) {
                        if (!checklist.getNOPA() && isNonConforme) {
                            boolean autopa_ok = false;
                            if (sp.contains("USER-DATA")) {
                                String json = sp.getString("USER-DATA", null);
                                if (json != null) {
                                    SimplyResponseLogin user_logged = gson.fromJson(json, SimplyResponseLogin.class);
                                    if (user_logged.getUSER_ID() != checklist.getS_USER_ID_AP_MANAGER()) {
                                        autopa_ok = true;
                                    }
                                }
                            }
                            if (checklist.getAUTOPA() && autopa_ok) {
                                ((ActChecklistStep2) getActivity()).setButton(checklist, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                            } else {
                                ((ActChecklistStep2) getActivity()).setButton(checklist, getString(R.string.label_piano_di_azione), ActActionPlan.class, false, false);
                            }
                        } else {
                            ((ActChecklistStep2) getActivity()).setButton(checklist, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                        }
                    } else if (AppConstants.CANDELEGATE() && !AppConstants.CANEDITPDA()) {
                        ((ActChecklistStep2) getActivity()).setButton(checklist, getString(R.string.DELEGA), ActDelegateSurvey.class, false, true);
                    } else {
                        if (!checklist.getNOPA() && isNonConforme) {
                            boolean autopa_ok = false;
                            if (sp.contains("USER-DATA")) {
                                String json = sp.getString("USER-DATA", null);
                                if (json != null) {
                                    SimplyResponseLogin user_logged = gson.fromJson(json, SimplyResponseLogin.class);
                                    if (user_logged.getUSER_ID() != checklist.getS_USER_ID_AP_MANAGER()) {
                                        autopa_ok = true;
                                    }
                                }
                            }
                            if (checklist.getAUTOPA() && autopa_ok) {
                                ((ActChecklistStep2) getActivity()).setButton(checklist, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                            } else {
                                ((ActChecklistStep2) getActivity()).setButton(checklist, getString(R.string.label_piano_di_azione), ActActionPlan.class, false, false);
                            }
                        } else {
                            ((ActChecklistStep2) getActivity()).setButton(checklist, getString(R.string.prosegui), ActSendSurvey.class, false, false);
                        }
                    }

                } else {
                    if (AppConstants.CANDELEGATE()) {
                        ((ActChecklistStep2) getActivity()).setButton(checklist, getString(R.string.DELEGA), ActDelegateSurvey.class, false, true);
                    } else {
                        ((ActChecklistStep2) getActivity()).HideButton();
                    }
                }
            }

            // Topic statuses here are read from checklist at sheetSelected, the position read in
            // onCreateView, not recomputed.
            if (sheet_completed.size() != this.sheets.size()) {
                if (tv_percentuale.getText().toString().contains("100")) {
                    List<Topic> listTopics = checklist.getSHEETS().get(sheetSelected).getTOPICS();
                    int topicCompleted = 0;
                    for (Topic t : listTopics) {
                        if (t.getS_TOPIC_STATUS() == 1) {
                            topicCompleted++;
                        }
                    }

                    if (topicCompleted == listTopics.size() && this.sheets.size() > 1) {
                        // These saves use execute(), which from API 11 on runs on AsyncTask's
                        // serial executor, unlike the pool that AsyncTaskTools uses.
                        new AsyncTaskSave(checklist, (ActChecklistStep2) getActivity()).execute();
                        ((ActChecklistStep2) getActivity()).setButton(checklist, getString(R.string.continua), ActChecklistStep1.class, true, false);
                    } else {
                        new AsyncTaskSave(checklist, (ActChecklistStep2) getActivity()).execute();
                        ((ActChecklistStep2) getActivity()).HideButton();
                    }
                }
            }
        }
    }

    /**
     * The first resume after onCreateView refreshes only when the label already shows "100%", so a
     * finished sheet gets its button. Every later resume, such as returning from an activity
     * started by a row, reloads CURRENT-SURVEY and runs UpdateList, so changes stored there appear
     * in the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (shouldExecuteOnResume) {
            Gson gson = new Gson();
            CheckList checkList = null;
            String json = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("CURRENT-SURVEY", null);
            if (json != null) {
                try {
                    // A parse failure leaves checkList null; UpdateList then skips the recount and
                    // only queues its save.
                    checkList = gson.fromJson(json, CheckList.class);
                } catch (Exception e) {
                }
            }

            UpdateList(checkList);

        } else {
            shouldExecuteOnResume = true;
            // Only on this first pass does the label decide whether anything is reloaded.
            if (tv_percentuale.getText().equals("100%")) {
                CheckList checkList = null;
                Gson gson = new Gson();

                String json = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("CURRENT-SURVEY", null);
                if (json != null) {
                    try {
                        checkList = gson.fromJson(json, CheckList.class);
                    } catch (Exception e) {

                    }
                }

                UpdateList(checkList);
            }
        }
    }

    /**
     * Starts AsyncTasks on AsyncTask.THREAD_POOL_EXECUTOR from API 11 on, so saves can run in
     * parallel instead of one after another on the serial executor that plain execute() uses on
     * those versions.
     */
    public static class AsyncTaskTools {
        @SuppressWarnings("rawtypes")
        public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task) {
            // The one-argument form passes a null parameter array, which the Void tasks in this
            // file accept because their doInBackground ignores params.
            execute(task, (P[]) null);
        }

        @SuppressWarnings("unchecked")
        @SuppressLint("NewApi")
        public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task, P... params) {
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        }
    }

    /**
     * Expandable adapter over the topics of one sheet: groups are Topic objects and children are
     * their Items, read straight from the list, so every edit lands in the shared survey objects.
     * As an inner class it uses the fragment's dbMan, gson, sp, adapter and list view, and calls
     * UpdateSheets after saves and bulk actions.
     */
    public class AdapterTopics extends BaseExpandableListAdapter {
        private ActChecklistStep2 _context;
        private List<Topic> topics;
        private CheckList survey;
        /**
         * For each group position, a map from child position to the answer code last recorded
         * through the radios; finalizeCheckChange stores the current map under its group.
         */
        private HashMap<Integer, HashMap<Integer, String>> checkCounter;
        /**
         * The map currently being filled, shared by all handlers; each handler loads it from
         * checkCounter, or makes a new one, before putting the child's answer.
         */
        private HashMap<Integer, String> radioscheked;

        public AdapterTopics(ActChecklistStep2 mContext, List<Topic> topics, CheckList chk) {
            super();
            this._context = mContext;
            this.topics = topics;
            this.survey = chk;
            checkCounter = new HashMap<Integer, HashMap<Integer, String>>();


        }

        public Topic getGroup(int groupPosition) {

            return topics.get(groupPosition);
        }

        public int getGroupCount() {

            return topics.size();
        }

        /**
         * Group ids are plain positions, which matches hasStableIds returning false.
         */
        public long getGroupId(int groupPosition) {

            return groupPosition;
        }

        /**
         * Binds a topic row: background color for its status, a chrono icon, the all-NA and all-NV
         * shortcuts and the title. The holder is made only when a row is inflated and a recycled
         * row reuses it from the tag, so every field is set again on each call.
         */
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            Topic topicname = getGroup(groupPosition);


            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) LayoutInflater.from(_context);

                convertView = infalInflater
                        .inflate(R.layout.individual_topic_row, null);

                ViewHolder holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.tv_topicname);
                holder.status = (ImageView) convertView.findViewById(R.id.status);
                holder.fl_item_status = (FrameLayout) convertView.findViewById(R.id.fl_item_status);
                holder.ll_tuttina = (LinearLayout) convertView.findViewById(R.id.ll_tuttina);
                holder.ll_tuttinv = (LinearLayout) convertView.findViewById(R.id.ll_tuttinv);

                convertView.setTag(holder);
            }


            ViewHolder holder = (ViewHolder) convertView.getTag();

            // A topic with any null ANSWERS gets bg_topic_vuoto; only topics with every item
            // answered get a color from getStatus.
            if (!thisTopicIsCompleted(topicname)) {
                holder.fl_item_status.setBackgroundColor(_context.getResources().getColor(R.color.bg_topic_vuoto));
            } else {
                holder.fl_item_status.setBackgroundColor(_context.getResources().getColor(getStatus(topicname)));
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
            // The topic GUID key holds an int count; any value above zero shows the chrono icon.
            int currentTopicChronos = sp.getInt(topicname.getS_TOPIC_GUID(), 0);
            if (currentTopicChronos > 0) {
                holder.status.setImageResource(R.drawable.ico_cronometro);
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            final Topic t = topicname;

            // The all-NA shortcut shows only with MODULO_TUTTI_NA_SEZIONE. t is captured so the
            // dialog callback acts on the topic this row showed when the listener was set.
            if (AppConstants.MODULO_TUTTI_NA_SEZIONE()) {
                holder.ll_tuttina.setVisibility(View.VISIBLE);
                holder.ll_tuttina.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // %@ in the message text is replaced by the topic title before the confirm
                        // dialog shows.
                        AppUtil.showNormalDialog(
                                (ActChecklistStep2) getActivity(),
                                getResources().getString(R.string.TUTTI_NA_MSG).replace("%@", t.getTITLE()),
                                getResources().getString(R.string.dialog_error_title),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The cast needs the topic's item list to be an ArrayList,
                                        // which is what Gson produces for List fields by default.
                                        ArrayList<Item> items = (ArrayList<Item>) t.getITEMS();
                                        int completed_items = 0;
                                        boolean itemsNa = false;
                                        for (int j = 0; j < items.size(); j++) {
                                            Item i = items.get(j);
                                            String resp = "";
                                            String resps = "";
                                            if (i.getANSWERS() != null) {
                                                resp = i.getANSWERS();
                                            }
                                            if (i.getS_ANSWER() != null) {
                                                resps = i.getS_ANSWER();
                                            }
                                            // An item is left alone only when both ANSWERS and
                                            // S_ANSWER are non-blank; an item with just one of
                                            // them set is overwritten with NA.
                                            if (!(resp.trim().length() > 0 && resps.trim().length() > 0)) {
                                                // Items with HIDENA cannot take NA, so they keep
                                                // their current answers.
                                                if (!i.getHIDENA()) {
                                                    i.setANSWERS("2");
                                                    i.setS_RED(false);
                                                    double na_punteggio = 0;
                                                    if (!AppUtil.isEmptyString(i.getWEIGHTS())) {
                                                        // The NA score is the third ';'-separated weight,
                                                        // with ',' read as '.'; for example, "3;0;1,5" gives
                                                        // 1.5, and a missing third part or an unparsable
                                                        // number gives 0.0.
                                                        String[] punteggi = i.getWEIGHTS().split(";");
                                                        try {
                                                            na_punteggio = Double.parseDouble(punteggi[2].replace(",", "."));
                                                        } catch (Exception e) {
                                                            na_punteggio = 0.0;
                                                        }
                                                    }
                                                    // With NOSTAT or NOSTATNA set, the item keeps its
                                                    // current S_PUNTI.
                                                    if (!i.getNOSTAT() && !i.getNOSTATNA()) {
                                                        i.setS_PUNTI(na_punteggio);
                                                    }
                                                    i.setS_ANSWER("2");
                                                    completed_items++;

                                                    String guid_item = i.getS_ITEM_GUID();
                                                    String guid_topic = i.getS_TOPIC_GUID();
                                                    String guid_sheet = i.getS_SHEET_GUID();

                                                    // For each item filled, the item's chrono key is
                                                    // removed and the topic and sheet counts drop by one
                                                    // while above zero; for example, a topic count of 2
                                                    // with two items filled reaches 0.
                                                    int currentTopicChronos = sp.getInt(guid_topic, 0);
                                                    int currentSheetChronos = sp.getInt(guid_sheet, 0);

                                                    sp.edit().remove(guid_item).apply();
                                                    if (currentTopicChronos > 0) {
                                                        sp.edit().putInt(guid_topic, currentTopicChronos - 1).apply();
                                                    }
                                                    if (currentSheetChronos > 0) {
                                                        sp.edit().putInt(guid_sheet, currentSheetChronos - 1).apply();
                                                    }

                                                } else {
                                                    // A HIDENA item counts as complete when either
                                                    // answer field is non-blank; otherwise itemsNa is
                                                    // raised for the warning below.
                                                    if ((resp != null && resp.trim().length() > 0) || (resps != null && resps.trim().length() > 0)) {
                                                        completed_items++;
                                                        itemsNa = false;
                                                    } else {
                                                        itemsNa = true;
                                                    }
                                                }
                                            } else {
                                                completed_items++;
                                            }
                                        }

                                        // Topic status here depends only on every item being
                                        // filled, not on photo or attachment rules; UpdateSheets
                                        // at the end recomputes it under those rules.
                                        if (completed_items == items.size()) {
                                            t.setS_TOPIC_STATUS(1);
                                        } else {
                                            t.setS_TOPIC_STATUS(0);
                                        }

                                        if (itemsNa) {
                                            AppUtil.showFatalErrorDialog((ActChecklistStep2) getActivity(),
                                                    getString(R.string.altert_item_na_presente));
                                        }

                                        // The adapter's survey is stored under CURRENT-SURVEY and
                                        // passed to the host to save before the list redraws.
                                        String json = gson.toJson(survey);
                                        sp.edit().putString("CURRENT-SURVEY", json).apply();

                                        ((ActChecklistStep2) getActivity()).saveCurrentStateSurvey(survey);

                                        // The list holds the wrapper around this adapter.
                                        // Collapsing and re-expanding the group forces its rows to
                                        // be redrawn.
                                        adapter.notifyDataSetChanged();
                                        if (mListViewItems.isGroupExpanded(groupPosition)) {
                                            mListViewItems.collapseGroup(groupPosition);
                                            mListViewItems.expandGroup(groupPosition);
                                        } else if (!mListViewItems.isGroupExpanded(groupPosition)) {
                                            mListViewItems.expandGroup(groupPosition);
                                        }
                                        // UpdateSheets gets the adapter's survey, so the statuses
                                        // it writes are on the same objects the rows read.
                                        UpdateSheets(survey);
                                    }

                                }, null
                        );
                    }
                });
            } else {
                holder.ll_tuttina.setVisibility(View.GONE);
            }

            // Same flow as the all-NA shortcut but writing "3" into both answer fields; HIDENA
            // items are skipped here as well, and the warning uses the same message as the NA
            // action.
            if (AppConstants.MODULO_TUTTI_NV_SEZIONE()) {
                holder.ll_tuttinv.setVisibility(View.VISIBLE);
                holder.ll_tuttinv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtil.showNormalDialog(
                                (ActChecklistStep2) getActivity(),
                                getResources().getString(R.string.TUTTI_NV_MSG).replace("%@", t.getTITLE()),
                                getResources().getString(R.string.dialog_error_title),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ArrayList<Item> items = (ArrayList<Item>) t.getITEMS();
                                        int completed_items = 0;
                                        boolean itemsNv = false;
                                        for (int j = 0; j < items.size(); j++) {
                                            Item i = items.get(j);
                                            String resp = "";
                                            String resps = "";
                                            if (i.getANSWERS() != null) {
                                                resp = i.getANSWERS();
                                            }
                                            if (i.getS_ANSWER() != null) {
                                                resps = i.getS_ANSWER();
                                            }
                                            if (!(resp.trim().length() > 0 && resps.trim().length() > 0)) {
                                                if (!i.getHIDENA()) {
                                                    i.setANSWERS("3");
                                                    i.setS_RED(false);
                                                    double na_punteggio = 0;
                                                    if (!AppUtil.isEmptyString(i.getWEIGHTS())) {
                                                        String[] punteggi = i.getWEIGHTS().split(";");
                                                        try {
                                                            na_punteggio = Double.parseDouble(punteggi[2].replace(",", "."));
                                                        } catch (Exception e) {
                                                            na_punteggio = 0.0;
                                                        }
                                                    }
                                                    if (!i.getNOSTAT() && !i.getNOSTATNA()) {
                                                        i.setS_PUNTI(na_punteggio);
                                                    }
                                                    i.setS_ANSWER("3");
                                                    completed_items++;

                                                    String guid_item = i.getS_ITEM_GUID();
                                                    String guid_topic = i.getS_TOPIC_GUID();
                                                    String guid_sheet = i.getS_SHEET_GUID();

                                                    int currentTopicChronos = sp.getInt(guid_topic, 0);
                                                    int currentSheetChronos = sp.getInt(guid_sheet, 0);

                                                    sp.edit().remove(guid_item).apply();
                                                    if (currentTopicChronos > 0) {
                                                        sp.edit().putInt(guid_topic, currentTopicChronos - 1).apply();
                                                    }
                                                    if (currentSheetChronos > 0) {
                                                        sp.edit().putInt(guid_sheet, currentSheetChronos - 1).apply();
                                                    }

                                                } else {
                                                    if ((resp != null && resp.trim().length() > 0) || (resps != null && resps.trim().length() > 0)) {
                                                        completed_items++;
                                                        itemsNv = false;
                                                    } else {
                                                        itemsNv = true;
                                                    }
                                                }
                                            } else {
                                                completed_items++;
                                            }
                                        }

                                        if (completed_items == items.size()) {
                                            t.setS_TOPIC_STATUS(1);
                                        } else {
                                            t.setS_TOPIC_STATUS(0);
                                        }

                                        if (itemsNv) {
                                            AppUtil.showFatalErrorDialog((ActChecklistStep2) getActivity(),
                                                    getString(R.string.altert_item_na_presente));
                                        }

                                        String json = gson.toJson(survey);
                                        sp.edit().putString("CURRENT-SURVEY", json).apply();

                                        ((ActChecklistStep2) getActivity()).saveCurrentStateSurvey(survey);

                                        // Same collapse and re-expand redraw as the NA handler,
                                        // followed by UpdateSheets.
                                        adapter.notifyDataSetChanged();
                                        if (mListViewItems.isGroupExpanded(groupPosition)) {
                                            mListViewItems.collapseGroup(groupPosition);
                                            mListViewItems.expandGroup(groupPosition);
                                        } else if (!mListViewItems.isGroupExpanded(groupPosition)) {
                                            mListViewItems.expandGroup(groupPosition);
                                        }
                                        UpdateSheets(survey);
                                    }

                                }, null
                        );
                    }
                });
            } else {
                holder.ll_tuttinv.setVisibility(View.GONE);
            }

            holder.name.setText(topicname.getTITLE());

            return convertView;
        }

        /**
         * Picks the color of a fully answered topic from S_ANSWER and conformity. Any empty
         * S_ANSWER gives bg_topic_vuoto. Otherwise any non-conforming item gives R.color.no;
         * failing that, any S_ANSWER "0" gives R.color.si, and R.color.na remains. Example:
         * answers "2" and "0", all conforming, give si; "2" and "2" give na.
         */
        private int getStatus(Topic t) {
            List<Item> items = t.getITEMS();
            for (int i = 0; i < items.size(); i++) {
                String status = items.get(i).getS_ANSWER();
                if (AppUtil.isEmpty(status)) {
                    return R.color.bg_topic_vuoto;
                }
            }

            int color = R.color.na;
            for (int j = 0; j < items.size(); j++) {
                boolean isConforme = items.get(j).is_conforme();
                if (!isConforme) {
                    color = R.color.no;
                }
            }

            if (color != R.color.no) {
                for (int k = 0; k < items.size(); k++) {
                    String status = items.get(k).getS_ANSWER();
                    if (status != null && status.equalsIgnoreCase("0")) {
                        color = R.color.si;
                    }
                }
            }

            return color;
        }

        @Override
        public Item getChild(int groupPosition, int childPosition) {

            return topics.get(groupPosition).getITEMS().get(childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return topics.get(groupPosition).getITEMS().size();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // Child ids are positions within their group, so the same id appears in different
            // groups.
            return childPosition;
        }


        /**
         * Binds one item row. Because rows are recycled, every widget state is set on every call,
         * and listeners are removed before the stored answer is checked and attached again
         * afterwards. Binding also calls SetStatus, which recomputes the item's S_RED, S_PUNTI and
         * S_ANSWER, and the defect check may write to the database through resetQTA.
         */
        @SuppressLint("ResourceAsColor")
        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent) {

            // Final so that the click listeners created below act on this row's item.
            final Item it = getChild(groupPosition, childPosition);
            Typeface.createFromAsset(_context.getAssets(), "font/helveticaneueltstd_hv.ttf");
            Typeface tfroman = Typeface.createFromAsset(_context.getAssets(), "font/helveticaneueltstd_roman.ttf");

            if (convertView == null) {

                LayoutInflater infalInflater = (LayoutInflater) LayoutInflater.from(_context);

                convertView = infalInflater
                        .inflate(R.layout.individual_item_row, null);

                ViewHolder holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.tv_item_name);
                holder.tv_required = (TextView) convertView.findViewById(R.id.tv_required);
                holder.tv_video_required = (TextView) convertView.findViewById(R.id.tv_video_required);
                holder.tv_allegati_required = (TextView) convertView.findViewById(R.id.tv_allegati_required);
                holder.tv_difetti_required = (TextView) convertView.findViewById(R.id.tv_difetti_required);
                holder.radioGroup = (RadioGroup) convertView.findViewById(R.id.rg_responses);
                holder.image = (ImageView) convertView.findViewById(R.id.iv_info);
                holder.attach = (ImageView) convertView.findViewById(R.id.iv_attach);
                holder.rb1 = (RadioButton) convertView.findViewById(R.id.r_1);
                holder.rb2 = (RadioButton) convertView.findViewById(R.id.r_2);
                holder.rb3 = (RadioButton) convertView.findViewById(R.id.r_3);
                holder.rb4 = (RadioButton) convertView.findViewById(R.id.r_4);

                holder.rbl1 = (RadioButton) convertView.findViewById(R.id.r_l1);
                holder.rbl2 = (RadioButton) convertView.findViewById(R.id.r_l2);
                holder.rbl3 = (RadioButton) convertView.findViewById(R.id.r_l3);
                holder.rbl4 = (RadioButton) convertView.findViewById(R.id.r_l4);

                holder.ll_score = (LinearLayout) convertView.findViewById(R.id.ll_score);
                holder.tv_si = (TextView) convertView.findViewById(R.id.tv_si);
                holder.tv_no = (TextView) convertView.findViewById(R.id.tv_no);
                holder.tv_na = (TextView) convertView.findViewById(R.id.tv_na);
                holder.tv_nv = (TextView) convertView.findViewById(R.id.tv_nv);
                holder.ico_cronometro = (ImageView) convertView.findViewById(R.id.ico_cronometro);

                convertView.setTag(holder);

            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.name.setText(it.getTITLE());
            holder.name.setTypeface(tfroman);

            // Weights are written each time a row is filled, a reused row included.
            if (AppConstants.MODULO_MOSTRA_PESO()) {
                holder.ll_score.setVisibility(View.VISIBLE);

                String punteggio[];
                double si = 0, no = 0, na = 0;
                // Without WEIGHTS, all four weight labels show 0.0.
                boolean noPunti = AppUtil.isEmptyString(it.getWEIGHTS());
                if (!noPunti) {
                    punteggio = it.getWEIGHTS().split(";");
                    si = parseWeight(punteggio, 0);
                    no = parseWeight(punteggio, 1);
                    na = parseWeight(punteggio, 2);
                }

                holder.tv_si.setText(String.valueOf(si));
                // The NO weight shows only for ITEM_TYPE 1 or lower; other types leave it blank.
                if (it.getITEM_TYPE() <= 1) {
                    holder.tv_no.setText(String.valueOf(no));
                } else {
                    holder.tv_no.setText("");
                }
                holder.tv_na.setText(String.valueOf(na));
                // The NV label shows the NA weight, the third part, since no other part is read
                // for it.
                holder.tv_nv.setText(String.valueOf(na));

            } else
                holder.ll_score.setVisibility(View.GONE);

            // The listener is removed before check() and clearCheck() restore the stored answer,
            // so restoring a recycled row does not fire _onCheckedChanged, record an answer again
            // or open a dialog.
            holder.radioGroup.setOnCheckedChangeListener(null);

            // Answer codes map to radios: "0" to r_1, "1" to r_2, "2" to r_3 and "3" to r_4; any
            // other text clears the group.
            String resp = it.getANSWERS();
            if (resp != null && resp.trim().length() > 0) {
                if (resp.equalsIgnoreCase("0"))
                    holder.radioGroup.check(R.id.r_1);
                else if (resp.equalsIgnoreCase("1"))
                    holder.radioGroup.check(R.id.r_2);
                else if (resp.equalsIgnoreCase("2"))
                    holder.radioGroup.check(R.id.r_3);
                else if (resp.equalsIgnoreCase("3"))
                    holder.radioGroup.check(R.id.r_4);
                else
                    holder.radioGroup.clearCheck();
            } else {
                holder.radioGroup.clearCheck();
            }

            // r_1 and its label show only for ITEM_TYPE 1 or lower, and for type 12 with
            // MODELLOGRAFICO 3 or 4. Other types hide them and give r_2 the radio_response_more
            // background; SetStatus sets both again later.
            if (it.getITEM_TYPE() <= 1 || (it.getITEM_TYPE() == 12 && (it.getMODELLOGRAFICO() == 3 || it.getMODELLOGRAFICO() == 4))) {
                holder.rb1.setVisibility(View.VISIBLE);
                holder.rbl1.setVisibility(View.VISIBLE);
                holder.tv_si.setVisibility(View.VISIBLE);
                holder.rb2.setBackgroundResource(R.drawable.radio_response_ko);
            } else {
                holder.rb1.setVisibility(View.GONE);
                holder.rbl1.setVisibility(View.GONE);
                holder.tv_si.setVisibility(View.GONE);
                holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
            }

            // Tapping a radio that is already checked leaves the checked id unchanged, so the
            // change listener never sees it. A click listener goes only on the radio that matches
            // the current answer to handle that tap, and all four are cleared first so a recycled
            // row keeps no stale listener.
            holder.rb1.setOnClickListener(null);
            holder.rb2.setOnClickListener(null);
            holder.rb3.setOnClickListener(null);
            holder.rb4.setOnClickListener(null);
            String answer = it.getANSWERS();
            it.getNODETTAGLI();
            // A tap on a checked NO, for type 1 or type 12 with model 3 or 4, records "1" again
            // when NODETTAGLI is set or the details are set without "NO". In every other case the
            // detail screen opens through addInfoResponse.
            if (answer != null && answer.equalsIgnoreCase("1")) {
                holder.rb2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (it.getITEM_TYPE() == 1 || (it.getITEM_TYPE() == 12 && (it.getMODELLOGRAFICO() == 3 || it.getMODELLOGRAFICO() == 4))) {
                            if ((!AppUtil.isEmptyString(it.getV_DETTAGLI_STATI()) && !it.getV_DETTAGLI_STATI().toUpperCase().contains("NO")) || it.getNODETTAGLI()) {
                                holder.radioGroup.check(R.id.r_2);
                                holder.rb2.setBackgroundResource(R.drawable.radio_response_ko);

                                // radioscheked is loaded for this group before the child's answer
                                // is put, and finalizeCheckChange stores it back.
                                radioscheked = checkCounter.get(groupPosition);
                                if (radioscheked == null) {
                                    radioscheked = new HashMap<Integer, String>();
                                }
                                it.setS_IS_DISPLAYED(true);
                                it.setANSWERS("1");
                                it.setS_ANSWER("1");
                                radioscheked.put(childPosition, "1");

                                finalizeCheckChange(groupPosition, it);
                            } else {
                                addInfoResponse(it, groupPosition, childPosition);
                            }
                        } else {
                            addInfoResponse(it, groupPosition, childPosition);
                        }
                    }
                });
            } else if (answer != null && answer.equalsIgnoreCase("0")) {
                // A tap on a checked SI follows the same pattern with the SI substring; item types
                // outside the check do nothing here.
                holder.rb1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (it.getITEM_TYPE() == 1 || (it.getITEM_TYPE() == 12 && (it.getMODELLOGRAFICO() == 3 || it.getMODELLOGRAFICO() == 4))) {
                            if ((!AppUtil.isEmptyString(it.getV_DETTAGLI_STATI()) && !it.getV_DETTAGLI_STATI().toUpperCase().contains("SI")) || it.getNODETTAGLI()) {
                                holder.radioGroup.check(R.id.r_1);
                                holder.rb1.setBackgroundResource(R.drawable.radio_response_ok);

                                radioscheked = checkCounter.get(groupPosition);
                                if (radioscheked == null) {
                                    radioscheked = new HashMap<Integer, String>();
                                }
                                it.setS_IS_DISPLAYED(true);
                                it.setANSWERS("0");
                                it.setS_ANSWER("0");
                                radioscheked.put(childPosition, "0");

                                finalizeCheckChange(groupPosition, it);
                            } else {
                                addInfoResponse(it, groupPosition, childPosition);
                            }
                        }
                    }
                });
            } else if (answer != null && answer.equalsIgnoreCase("2")) {
                // Taps on a checked NA or NV compare the details against NA and otherwise open the
                // detail screen.
                holder.rb3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (it.getITEM_TYPE() == 1 || (it.getITEM_TYPE() == 12 && (it.getMODELLOGRAFICO() == 3 || it.getMODELLOGRAFICO() == 4))) {
                            if ((!AppUtil.isEmptyString(it.getV_DETTAGLI_STATI()) && !it.getV_DETTAGLI_STATI().toUpperCase().contains("NA")) || it.getNODETTAGLI()) {
                                holder.radioGroup.check(R.id.r_3);
                                holder.rb3.setBackgroundResource(R.drawable.radio_response_kk);

                                radioscheked = checkCounter.get(groupPosition);
                                if (radioscheked == null) {
                                    radioscheked = new HashMap<Integer, String>();
                                }
                                it.setS_IS_DISPLAYED(true);
                                it.setANSWERS("2");
                                it.setS_ANSWER("2");
                                radioscheked.put(childPosition, "2");

                                finalizeCheckChange(groupPosition, it);
                            } else {
                                addInfoResponse(it, groupPosition, childPosition);
                            }
                        }
                    }
                });
            } else if (answer != null && answer.equalsIgnoreCase("3")) {
                holder.rb4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (it.getITEM_TYPE() == 1 || (it.getITEM_TYPE() == 12 && (it.getMODELLOGRAFICO() == 3 || it.getMODELLOGRAFICO() == 4))) {
                            if ((!AppUtil.isEmptyString(it.getV_DETTAGLI_STATI()) && !it.getV_DETTAGLI_STATI().toUpperCase().contains("NA")) || it.getNODETTAGLI()) {
                                holder.radioGroup.check(R.id.r_4);
                                holder.rb4.setBackgroundResource(R.drawable.radio_response_nv);

                                radioscheked = checkCounter.get(groupPosition);
                                if (radioscheked == null) {
                                    radioscheked = new HashMap<Integer, String>();
                                }
                                it.setS_IS_DISPLAYED(true);
                                it.setANSWERS("3");
                                it.setS_ANSWER("3");
                                radioscheked.put(childPosition, "3");

                                finalizeCheckChange(groupPosition, it);
                            } else {
                                addInfoResponse(it, groupPosition, childPosition);
                            }
                        }
                    }
                });
            } else {
                holder.radioGroup.clearCheck();
            }

            // The change listener goes back only after every check above; addListenerRadioGroup
            // skips it while the host's survey is completed, so radio changes then record nothing.
            holder.rb2.setEnabled(true);
            addListenerRadioGroup(holder.radioGroup, childPosition,
                    groupPosition, isLastChild);

            if (!AppUtil.isEmptyString(it.getDESCRIPTION())) {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent to = new Intent(_context, ActShowDescriptionItem.class);
                        // The item travels as JSON in the ITEM-DESCRIPTION extra, built with the
                        // host's gson.
                        to.putExtra("ITEM-DESCRIPTION", _context.gson.toJson(it));
                        _context.startActivity(to);
                    }
                });
            } else {
                holder.image.setVisibility(View.GONE);
            }
            // SetStatus works from the answer read before the click listeners were set, and
            // adjusts scores, r_1 visibility and r_2's background from it.
            SetStatus(it, holder, answer);

            // Each row bind makes one database query to decide whether the attachment icon shows.
            ArrayList<Item_Attachments> itemAttachments = dbMan.Item_attachments_getById(it.getITEM_ID());
            if (itemAttachments != null && itemAttachments.size() > 0) {
                holder.attach.setVisibility(View.VISIBLE);
            } else {
                holder.attach.setVisibility(View.GONE);
            }

            // The listener is set even when the icon is hidden; it writes CURRENT-ITEM-ID and
            // IS_FROM_ITEM into the host's preferences before ActAttachments starts.
            holder.attach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _context.sp.edit().putInt("CURRENT-ITEM-ID", it.getITEM_ID()).apply();
                    _context.sp.edit().putString("IS_FROM_ITEM", "true").apply();
                    Intent toAtt = new Intent(_context, ActAttachments.class);
                    _context.startActivity(toAtt);
                }
            });

            // HIDENA hides the NA and NV controls, but MODULO_MOSTRA_NV at the end of this method
            // sets r_4 and its label again, so among the NV controls only tv_nv follows HIDENA
            // alone.
            if (it.getHIDENA()) {
                holder.rb3.setVisibility(View.GONE);
                holder.rbl3.setVisibility(View.GONE);
                holder.tv_na.setVisibility(View.GONE);

                holder.rb4.setVisibility(View.GONE);
                holder.rbl4.setVisibility(View.GONE);
                holder.tv_nv.setVisibility(View.GONE);
            } else {
                holder.rb3.setVisibility(View.VISIBLE);
                holder.rbl3.setVisibility(View.VISIBLE);
                holder.tv_na.setVisibility(View.VISIBLE);

                holder.rb4.setVisibility(View.VISIBLE);
                holder.rbl4.setVisibility(View.VISIBLE);
                holder.tv_nv.setVisibility(View.VISIBLE);
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
            // The item GUID key holds a long, unlike the int counts kept for topics and sheets; a
            // positive value swaps r_2's background for the chrono circle and shows the chrono
            // icon.
            long currentChrono = sp.getLong(it.getS_ITEM_GUID(), 0);
            if (currentChrono > 0) {
                holder.rb2.setBackgroundResource(R.drawable.ico_cronometro_circle);
                holder.ico_cronometro.setVisibility(View.VISIBLE);
            } else {
                holder.ico_cronometro.setVisibility(View.GONE);
            }

            if (it.isS_IS_LEGO()) {
                holder.rbl2.setBackgroundColor(_context.getResources().getColor(R.color.no));
            } else {
                holder.rbl2.setBackgroundColor(_context.getResources().getColor(android.R.color.transparent));
            }

            boolean defects = false;
            boolean compiled = false;
            // Same defect test as UpdateSheets; a non-blank answer other than "1" removes the
            // requirement and resets quantities in the database while the row binds.
            if (AppConstants.MODULO_DIFETTI() && survey.geDEFECTS_ENABLED() && dbMan.DEFECTS_itemHasDefectsDefined(it.getS_ITEM_GUID())) {
                defects = true;
                if (it.getANSWERS() != null && it.getANSWERS().trim().length() > 0 && !it.getANSWERS().equals("1")) {
                    defects = false;
                    dbMan.resetQTA(it.getS_ITEM_GUID());
                } else {
                    compiled = dbMan.DEFECTS_itemCompiledCorrectly(it.getS_ITEM_GUID());
                }
            }

            // All four badges start hidden, so a recycled row shows none unless a rule below turns
            // one on.
            holder.tv_required.setVisibility(View.GONE);
            holder.tv_video_required.setVisibility(View.GONE);
            holder.tv_allegati_required.setVisibility(View.GONE);
            holder.tv_difetti_required.setVisibility(View.GONE);
            // Badges show only on answered ITEM_TYPE 1 rows that carry a requirement, under the
            // same answer and detail rules as UpdateSheets, so each visible badge names a reason
            // the topic stays incomplete. Example: answer "0", empty details, an attachment
            // required with none stored and no photo or video required shows only
            // tv_allegati_required.
            if (it.getANSWERS() != null && it.getANSWERS().trim().length() > 0 && it.getITEM_TYPE() == 1) {
                if (it.getS_FOTO_REQUIRED() || it.getS_VIDEO_REQUIRED() || it.getS_ATTACHMENT_REQUIRED() || defects) {
                    String dett = it.getV_DETTAGLI_STATI();
                    ArrayList<S_Attachments> s_attach = dbMan.Item_s_attachments_getByGuid(it.getS_ITEM_GUID());
                    if (it.getANSWERS().equals("1") && (dett.toUpperCase().contains("NO") || AppUtil.isEmptyString(dett))) {
                        if (it.getS_FOTO_REQUIRED() && it.getS_FOTO().length() < 32)
                            holder.tv_required.setVisibility(View.VISIBLE);
                        if (it.getS_VIDEO_REQUIRED() && it.getS_VIDEO().length() < 32)
                            holder.tv_video_required.setVisibility(View.VISIBLE);
                        if (it.getS_ATTACHMENT_REQUIRED() && s_attach.size() == 0)
                            holder.tv_allegati_required.setVisibility(View.VISIBLE);
                        if (defects && !compiled)
                            holder.tv_difetti_required.setVisibility(View.VISIBLE);
                    } else if (it.getANSWERS().equals("0") && (dett.toUpperCase().contains("SI") || AppUtil.isEmptyString(dett))) {
                        if (it.getS_FOTO_REQUIRED() && it.getS_FOTO().length() < 32)
                            holder.tv_required.setVisibility(View.VISIBLE);
                        if (it.getS_VIDEO_REQUIRED() && it.getS_VIDEO().length() < 32)
                            holder.tv_video_required.setVisibility(View.VISIBLE);
                        if (it.getS_ATTACHMENT_REQUIRED() && s_attach.size() == 0)
                            holder.tv_allegati_required.setVisibility(View.VISIBLE);
                    } else if (it.getANSWERS().equals("2") && (dett.toUpperCase().contains("NA") || AppUtil.isEmptyString(dett))) {
                        if (it.getS_FOTO_REQUIRED() && it.getS_FOTO().length() < 32)
                            holder.tv_required.setVisibility(View.VISIBLE);
                        if (it.getS_VIDEO_REQUIRED() && it.getS_VIDEO().length() < 32)
                            holder.tv_video_required.setVisibility(View.VISIBLE);
                        if (it.getS_ATTACHMENT_REQUIRED() && s_attach.size() == 0)
                            holder.tv_allegati_required.setVisibility(View.VISIBLE);
                    } else if (it.getANSWERS().equals("3") && (dett.toUpperCase().contains("NA") || AppUtil.isEmptyString(dett))) {
                        if (it.getS_FOTO_REQUIRED() && it.getS_FOTO().length() < 32)
                            holder.tv_required.setVisibility(View.VISIBLE);
                        if (it.getS_VIDEO_REQUIRED() && it.getS_VIDEO().length() < 32)
                            holder.tv_video_required.setVisibility(View.VISIBLE);
                        if (it.getS_ATTACHMENT_REQUIRED() && s_attach.size() == 0)
                            holder.tv_allegati_required.setVisibility(View.VISIBLE);
                    } else {
                        holder.tv_required.setVisibility(View.GONE);
                        holder.tv_video_required.setVisibility(View.GONE);
                        holder.tv_allegati_required.setVisibility(View.GONE);
                        holder.tv_difetti_required.setVisibility(View.GONE);
                    }
                } else {
                    holder.tv_required.setVisibility(View.GONE);
                    holder.tv_video_required.setVisibility(View.GONE);
                    holder.tv_allegati_required.setVisibility(View.GONE);
                    holder.tv_difetti_required.setVisibility(View.GONE);
                }
            } else if (defects) {
                holder.tv_required.setVisibility(View.GONE);
                holder.tv_video_required.setVisibility(View.GONE);
                holder.tv_allegati_required.setVisibility(View.GONE);
                String dett = it.getV_DETTAGLI_STATI();
                if (it.getANSWERS() != null && it.getANSWERS().equals("1") && (dett.toUpperCase().contains("NO") || AppUtil.isEmptyString(dett))) {
                    if (compiled)
                        holder.tv_difetti_required.setVisibility(View.GONE);
                    else
                        holder.tv_difetti_required.setVisibility(View.VISIBLE);
                }
            } else {
                holder.tv_required.setVisibility(View.GONE);
                holder.tv_video_required.setVisibility(View.GONE);
                holder.tv_allegati_required.setVisibility(View.GONE);
                holder.tv_difetti_required.setVisibility(View.GONE);
            }

            // Runs last, so MODULO_MOSTRA_NV decides r_4 and its label whatever HIDENA set above.
            if (AppConstants.MODULO_MOSTRA_NV()) {
                holder.rb4.setVisibility(View.VISIBLE);
                holder.rbl4.setVisibility(View.VISIBLE);
            } else {
                holder.rb4.setVisibility(View.GONE);
                holder.rbl4.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Reads one ';'-separated weight with ',' as decimal separator; any failure, including an
         * index past the end, gives 0.0. Example: "2,5;0;1" gives 2.5, 0.0 and 1.0 for indexes 0
         * to 2, and index 3 gives 0.0.
         */
        private double parseWeight(String[] weights, int index) {
            try {
                return Double.parseDouble(weights[index].replace(",", "."));
            } catch (Exception e) {
                return 0.0;
            }
        }

        /**
         * Derives the item's scoring fields from its answer and values while styling r_1 and r_2.
         * S_RED marks a failing result, and S_PUNTI takes the matching weight unless NOSTAT is set
         * (or NOSTATNA for NA and NV). S_ANSWER gets "0" for a pass, "1" for a fail, or the NA and
         * NV codes. Later steps overwrite earlier ones, so their order decides the result.
         */
        private void SetStatus(Item it, ViewHolder holder, String risposta) {
            String valorestring = it.getS_VALORESTRING();
            double valore = it.getS_VALORE();
            String min = it.getSOGLIA_MIN();
            String max = it.getSOGLIA_MAX();
            boolean nostat = it.getNOSTAT();
            boolean nostatna = it.getNOSTATNA();
            String punteggi[];
            double punti_si = 0, punti_no = 0, punti_na = 0;
            if (!AppUtil.isEmptyString(it.getWEIGHTS())) {
                punteggi = it.getWEIGHTS().split(";");
                punti_si = parseWeight(punteggi, 0);
                punti_no = parseWeight(punteggi, 1);
                punti_na = parseWeight(punteggi, 2);
            }

            // The red flag starts cleared, so only the branches below can set it.
            it.setS_RED(false);

            // Choice items (type 1 or lower) follow is_conforme: non-conforming gives red, the NO
            // weight and "1", and conforming gives the SI weight and "0".
            if (!it.is_conforme() && it.getITEM_TYPE() <= 1) {
                it.setS_RED(true);

                if (!nostat)
                    it.setS_PUNTI(punti_no);
                it.setS_ANSWER("1");
            } else if (it.is_conforme()) {
                if (it.getITEM_TYPE() <= 1) {
                    it.setS_RED(false);
                    if (!nostat)
                        it.setS_PUNTI(punti_si);
                    it.setS_ANSWER("0");
                } else if (it.getITEM_TYPE() == 12 && (it.getMODELLOGRAFICO() == 3 || it.getMODELLOGRAFICO() == 4)) {
                    // For type 12 with model 3 or 4, every non-red option is marked selected and
                    // every red one unselected; each non-red option writes its PESO, so the last
                    // one in list order sets S_PUNTI.
                    ArrayList<Itemanswers> itemanswers = (ArrayList<Itemanswers>) it.getITEMANSWERS();
                    for (int i = 0; i < itemanswers.size(); i++) {
                        if (!itemanswers.get(i).getISRED()) {
                            it.setS_RED(false);
                            if (!nostat)
                                it.setS_PUNTI(itemanswers.get(i).getPESO());
                            itemanswers.get(i).setS_SELECTED(true);
                            it.setS_ANSWER("0");
                        } else {
                            itemanswers.get(i).setS_SELECTED(false);
                        }
                    }
                }
            }

            // NA and NV override everything above: not red, the NA weight, and S_ANSWER equal to
            // the answer code.
            if (it.getANSWERS() != null && it.getANSWERS().equalsIgnoreCase("2")) {
                it.setS_RED(false);
                if (!nostat && !nostatna)
                    it.setS_PUNTI(punti_na);
                it.setS_ANSWER("2");
            }

            if (it.getANSWERS() != null && it.getANSWERS().equalsIgnoreCase("3")) {
                it.setS_RED(false);
                if (!nostat && !nostatna)
                    it.setS_PUNTI(punti_na);
                it.setS_ANSWER("3");
            }

            // For items above type 1, answer "1" is judged from S_VALORESTRING, S_VALORE and the
            // thresholds below.
            if (risposta != null && risposta.equalsIgnoreCase("1") && it.getITEM_TYPE() > 1) {

                if (it.getITEM_TYPE() == 12 && (it.getMODELLOGRAFICO() == 3 || it.getMODELLOGRAFICO() == 4))
                    holder.rb2.setBackgroundResource(R.drawable.radio_response_ko);
                else
                    holder.rb2.setBackgroundResource(R.drawable.radio_response_more);

                it.setS_RED(true);

                // A non-empty string value marks the item as passing with no threshold check and
                // skips the numeric branches below.
                if (!AppUtil.isEmpty(valorestring)) {
                    it.setS_RED(false);
                    it.setS_ANSWER("0");
                    holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
                }

                // hasSoglia is false when both thresholds are empty or both parse to 0. Example:
                // min "0" with max "0" gives false, while min "" with max "50" gives true.
                boolean hasSoglia = (max.equals("") && min.equals("")) || (!max.equals("") && Double.parseDouble(max) == 0 && !min.equals("") && Double.parseDouble(min) == 0) ? false : true;

                if (AppUtil.isEmpty(valorestring)) {
                    // Types 2, 3 and 11 are judged only when the value is above 0 and a threshold
                    // exists. Example: with max "50", valore 62 gives 62 > 50, so red, the NO
                    // weight and "1", while valore 30 gives green, the SI weight and "0". A value
                    // of 0 stays neutral with "0".
                    if (it.getITEM_TYPE() == 2 || it.getITEM_TYPE() == 3 || it.getITEM_TYPE() == 11) {
                        if (valore > 0 && (!max.equals("") || !min.equals("")) && hasSoglia) {
                            if ((!max.equals("") && valore > Double.parseDouble(max)) || (!min.equals("") && valore < Double.parseDouble(min))) {
                                holder.rb2.setBackgroundResource(R.drawable.radio_response_more_rosso);
                                it.setS_RED(true);
                                if (!nostat)
                                    it.setS_PUNTI(punti_no);
                                it.setS_ANSWER("1");
                            } else {
                                holder.rb2.setBackgroundResource(R.drawable.radio_response_more_verde);
                                it.setS_RED(false);
                                if (!nostat)
                                    it.setS_PUNTI(punti_si);
                                it.setS_ANSWER("0");
                            }
                        } else {
                            it.setS_RED(false);
                            it.setS_ANSWER("0");
                            holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
                        }
                    } else if (it.getITEM_TYPE() == 4 || it.getITEM_TYPE() == 8) {
                        if ((max.equals("") && min.equals("")) || !hasSoglia) {
                            it.setS_RED(false);
                            it.setS_ANSWER("0");
                            holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
                        } else {
                            if ((!max.equals("") && valore > Double.parseDouble(max)) || (!min.equals("") && valore < Double.parseDouble(min))) {
                                holder.rb2.setBackgroundResource(R.drawable.radio_response_more_rosso);
                                it.setS_RED(true);
                                if (!nostat)
                                    it.setS_PUNTI(punti_no);
                                it.setS_ANSWER("1");
                            } else {
                                holder.rb2.setBackgroundResource(R.drawable.radio_response_more_verde);
                                it.setS_RED(false);
                                if (!nostat)
                                    it.setS_PUNTI(punti_si);
                                it.setS_ANSWER("0");
                            }
                        }
                    } else if (it.getITEM_TYPE() == 12) {
                        ArrayList<Itemanswers> itemanswers = (ArrayList<Itemanswers>) it.getITEMANSWERS();
                        boolean found = false;
                        for (int j = 0; j < itemanswers.size(); j++) {
                            if (itemanswers.get(j).getS_SELECTED()) {
                                if (itemanswers.get(j).getISRED()) {
                                    it.setS_RED(true);

                                    if (it.getMODELLOGRAFICO() == 3 || it.getMODELLOGRAFICO() == 4) {
                                        Drawable drawable = _context.getResources().getDrawable(R.drawable.radio_response_ko);

                                        if (holder.rb2.isChecked()) {
                                            String colore = itemanswers.get(j).getCOLORE();
                                            // COLORE tints the drawable only while r_2 is checked;
                                            // a value without '#' gets one added, so "FF0000"
                                            // becomes "#FF0000".
                                            drawable.setColorFilter(Color.parseColor(!colore.contains("#") ? "#" + colore : colore), PorterDuff.Mode.SRC_ATOP);
                                            holder.rb2.setBackground(drawable);
                                        }

                                        it.setS_RED(true);
                                        if (!nostat)
                                            it.setS_PUNTI(itemanswers.get(j).getPESO());
                                        it.setS_ANSWER("1");
                                    } else {
                                        Drawable drawable = _context.getResources().getDrawable(R.drawable.radio_response_more_rosso);

                                        if (holder.rb2.isChecked()) {
                                            String colore = itemanswers.get(j).getCOLORE();
                                            drawable.setColorFilter(Color.parseColor(!colore.contains("#") ? "#" + colore : colore), PorterDuff.Mode.SRC_ATOP);
                                            holder.rb2.setBackground(drawable);
                                        }

                                        it.setS_RED(true);
                                        if (!nostat)
                                            it.setS_PUNTI(itemanswers.get(j).getPESO());
                                        it.setS_ANSWER("1");
                                    }
                                    found = true;
                                    break;
                                } else if (it.getMODELLOGRAFICO() != 3 && it.getMODELLOGRAFICO() != 4) {
                                    Drawable drawable = _context.getResources().getDrawable(R.drawable.radio_response_more_verde);

                                    if (holder.rb2.isChecked()) {
                                        String colore = itemanswers.get(j).getCOLORE();
                                        drawable.setColorFilter(Color.parseColor(!colore.contains("#") ? "#" + colore : colore), PorterDuff.Mode.SRC_ATOP);
                                        holder.rb2.setBackground(drawable);
                                    }

                                    it.setS_RED(false);
                                    if (!nostat)
                                        it.setS_PUNTI(itemanswers.get(j).getPESO());
                                    it.setS_ANSWER("0");
                                    found = true;
                                    break;
                                }
                            }
                        }
                        // When no selected option decided, both answer fields are cleared, so the
                        // row counts as unanswered from here on.
                        if (!found) {
                            it.setANSWERS(null);
                            it.setS_ANSWER(null);
                        }
                    }

                } else if (it.getITEM_TYPE() > 1 && (it.getITEM_TYPE() != 12 || (it.getMODELLOGRAFICO() != 3 && it.getMODELLOGRAFICO() != 4))) {
                    holder.rb1.setVisibility(View.GONE);
                    holder.rbl1.setVisibility(View.GONE);
                    holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
                } else {
                    holder.rb1.setVisibility(View.VISIBLE);
                    holder.rbl1.setVisibility(View.VISIBLE);
                    holder.rb2.setBackgroundResource(R.drawable.radio_response_ko);
                }
            } else {
                // Every other answer only sets r_1's visibility and r_2's background by item type.
                if (it.getITEM_TYPE() > 1 && (it.getITEM_TYPE() != 12 || (it.getMODELLOGRAFICO() != 3 && it.getMODELLOGRAFICO() != 4))) {
                    holder.rb1.setVisibility(View.GONE);
                    holder.rbl1.setVisibility(View.GONE);
                    holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
                } else {
                    holder.rb1.setVisibility(View.VISIBLE);
                    holder.rbl1.setVisibility(View.VISIBLE);
                    holder.rb2.setBackgroundResource(R.drawable.radio_response_ko);
                }
            }
            // An empty ANSWERS clears S_RED and S_ANSWER whatever ran above, so an unanswered item
            // never keeps a result.
            if (AppUtil.isEmpty(it.getANSWERS())) {
                it.setS_RED(false);
                it.setS_ANSWER(null);
            }
        }

        /**
         * The change listener is attached only while the host's surveyIsCompleted is false; rows
         * of a completed survey keep the listener removed in getChildView, so checking a radio
         * records nothing.
         */
        private void addListenerRadioGroup(RadioGroup rg, final int childPosition, final int groupPosition, final boolean isLastChild) {
            if (!_context.surveyIsCompleted) {
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        _onCheckedChanged(group, checkedId, groupPosition, childPosition, isLastChild);
                    }

                });
            }
        }

        /**
         * Only a null ANSWERS makes a topic incomplete here; a blank string counts as answered.
         */
        private boolean thisTopicIsCompleted(Topic tt) {
            ArrayList<Item> items = (ArrayList<Item>) tt.getITEMS();
            for (int k = 0; k < items.size(); k++) {
                if (items.get(k).getANSWERS() == null) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Routes a radio change to one of three flows. checkResponse records the answer, asking
         * first before replacing a different one; checkResponse_Detailsinona records it and opens
         * the detail screen; checkResponse_Detail only opens the detail screen. ITEM_TYPE,
         * NODETTAGLI and whether V_DETTAGLI_STATI mentions the answer decide which flow runs.
         */
        public void _onCheckedChanged(RadioGroup group, int checkedId, int groupPosition, int childPosition, boolean isLastChild) {
            Item it = topics.get(groupPosition).getITEMS().get(childPosition);
            topics.get(groupPosition).getITEMS().set(childPosition, it);
            radioscheked = checkCounter.get(groupPosition);
            if (radioscheked == null) {
                radioscheked = new HashMap<Integer, String>();
            }
            switch (checkedId) {
                // SI goes straight to checkResponse when NODETTAGLI is set or the details are set
                // without "SI" in upper case. Otherwise it goes through the detail flow; for
                // example, details "si" become "SI" after toUpperCase, so the answer goes to
                // checkResponse_Detailsinona.
                case R.id.r_1: /*risposta SI*/
                    if (it.getNODETTAGLI() || (!AppUtil.isEmptyString(it.getV_DETTAGLI_STATI()) && !it.getV_DETTAGLI_STATI().toUpperCase().contains("SI"))) {
                        it.setS_IS_DISPLAYED(true);
                        checkResponse(it, group, childPosition, groupPosition, isLastChild, "0");
                    } else {
                        checkResponse_Detailsinona(it, group, childPosition, groupPosition, isLastChild, 0, "0");
                    }
                    break;

                // NO on type 1, or on type 12 with model 3 or 4, follows the SI pattern with "NO";
                // every other type goes to checkResponse_Detail.
                case R.id.r_2: /*risposta NO*/
                    if (it.getITEM_TYPE() == 1 || (it.getITEM_TYPE() == 12 && (it.getMODELLOGRAFICO() == 3 || it.getMODELLOGRAFICO() == 4))) {
                        if (it.getNODETTAGLI() || (!AppUtil.isEmptyString(it.getV_DETTAGLI_STATI()) && !it.getV_DETTAGLI_STATI().toUpperCase().contains("NO"))) {
                            it.setS_IS_DISPLAYED(true);
                            checkResponse(it, group, childPosition, groupPosition, isLastChild, "1");
                        } else {
                            checkResponse_Detailsinona(it, group, childPosition, groupPosition, isLastChild, 1, "1");
                        }
                    } else {
                        checkResponse_Detail(it, group, childPosition, groupPosition, isLastChild, 1, "1");
                    }
                    break;

                // For value items, NA and NV first clear S_VALORE and S_VALORESTRING, so an
                // entered value does not remain with the NA or NV answer.
                case R.id.r_3: /*risposta NA*/
                    if (it.getITEM_TYPE() == 1 || (it.getITEM_TYPE() == 12 && (it.getMODELLOGRAFICO() == 3 || it.getMODELLOGRAFICO() == 4))) {
                        if (it.getNODETTAGLI() || (!AppUtil.isEmptyString(it.getV_DETTAGLI_STATI()) && !it.getV_DETTAGLI_STATI().toUpperCase().contains("NA"))) {
                            it.setS_IS_DISPLAYED(true);
                            checkResponse(it, group, childPosition, groupPosition, isLastChild, "2");
                        } else {
                            checkResponse_Detailsinona(it, group, childPosition, groupPosition, isLastChild, 2, "2");
                        }
                    } else {
                        it.setS_VALORE(0.0);
                        it.setS_VALORESTRING("");
                        it.setS_IS_DISPLAYED(true);
                        checkResponse(it, group, childPosition, groupPosition, isLastChild, "2");
                    }
                    break;

                // NV tests the same NA substring as the NA case.
                case R.id.r_4: /*risposta NV*/
                    if (it.getITEM_TYPE() == 1 || (it.getITEM_TYPE() == 12 && (it.getMODELLOGRAFICO() == 3 || it.getMODELLOGRAFICO() == 4))) {
                        if (it.getNODETTAGLI() || (!AppUtil.isEmptyString(it.getV_DETTAGLI_STATI()) && !it.getV_DETTAGLI_STATI().toUpperCase().contains("NA"))) {
                            it.setS_IS_DISPLAYED(true);
                            checkResponse(it, group, childPosition, groupPosition, isLastChild, "3");
                        } else {
                            checkResponse_Detailsinona(it, group, childPosition, groupPosition, isLastChild, 3, "3");
                        }
                    } else {
                        it.setS_VALORE(0.0);
                        it.setS_VALORESTRING("");
                        it.setS_IS_DISPLAYED(true);
                        checkResponse(it, group, childPosition, groupPosition, isLastChild, "3");
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Records the value and opens the detail screen. Replacing an existing answer asks first;
         * confirming opens the detail screen, then sets both answer fields and runs
         * finalizeCheckChange, which stores the survey again with the new value.
         */
        private void checkResponse_Detailsinona(Item it, RadioGroup group, int childPosition, int groupPosition, boolean isLastChild, int id, String value) {
            String ANSW = it.getANSWERS();
            if (!AppUtil.isEmpty(ANSW)) {
                AppUtil.showNormalDialog(
                        _context,
                        _context.getString(R.string.dialog_label_check_response_item),
                        _context.getString(R.string.dialog_error_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addInfoResponse(it, groupPosition, childPosition);
                                it.setANSWERS(value);
                                it.setS_ANSWER(value);
                                finalizeCheckChange(groupPosition, it);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener is removed while the previous answer is checked
                                // again, so restoring it does not re-enter _onCheckedChanged and
                                // raise the dialog again; it is attached again afterwards.
                                group.setOnCheckedChangeListener(null);
                                if (ANSW.equals("0")) {
                                    group.check(R.id.r_1);
                                } else if (ANSW.equals("1")) {
                                    group.check(R.id.r_2);
                                } else if (ANSW.equals("2")) {
                                    group.check(R.id.r_3);
                                } else if (ANSW.equals("3")) {
                                    group.check(R.id.r_4);
                                }
                                addListenerRadioGroup(group, childPosition, groupPosition, isLastChild);
                            }
                        }
                );
            } else {
                // With no earlier answer, the value is set before addInfoResponse stores the
                // survey and opens the detail screen.
                it.setANSWERS(value);
                it.setS_ANSWER(value);
                addInfoResponse(it, groupPosition, childPosition);
                finalizeCheckChange(groupPosition, it);
            }
        }

        /**
         * Nothing is recorded here; the detail screen opens through addInfoResponse, after a
         * confirm dialog when an answer already exists, and cancelling restores the earlier radio.
         */
        private void checkResponse_Detail(final Item it, final RadioGroup group, final int childPosition, final int groupPosition, final boolean isLastChild, int id, String value) {
            final String ANSW = it.getANSWERS();

            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
            long currentChrono = sp.getLong(it.getS_ITEM_GUID(), 0);
            final int currentTopicChronos = sp.getInt(it.getS_TOPIC_GUID(), 0);
            final int currentSheetChronos = sp.getInt(it.getS_SHEET_GUID(), 0);

            // A type 11 item with a running chrono asks before an NA or NV answer. Confirming
            // stops the chrono by removing the item key and lowering the topic and sheet counts
            // while above zero; cancelling clears both answer fields and the radio.
            if (it.getITEM_TYPE() == 11 && currentChrono > 0 && (value.equals("2") || value.equals("3"))) {
                AppUtil.showNormalDialog(
                        _context,
                        _context.getString(R.string.CHRONO_IS_RUNNING_MSG),
                        _context.getString(R.string.CHRONO_IS_RUNNING),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sp.edit().remove(it.getS_ITEM_GUID()).apply();
                                if (currentTopicChronos > 0)
                                    sp.edit().putInt(it.getS_TOPIC_GUID(), currentTopicChronos - 1).apply();
                                if (currentSheetChronos > 0)
                                    sp.edit().putInt(it.getS_SHEET_GUID(), currentSheetChronos - 1).apply();
                                addInfoResponse(it, groupPosition, childPosition);
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                it.setANSWERS(null);
                                it.setS_ANSWER(null);
                                group.setOnCheckedChangeListener(null);
                                group.clearCheck();
                                addListenerRadioGroup(group, childPosition, groupPosition, isLastChild);
                            }
                        }
                );
            } else if (!AppUtil.isEmpty(ANSW)) {
                // An existing answer is confirmed before the detail screen opens; the cancel path
                // re-checks the earlier radio with the listener removed.
                AppUtil.showNormalDialog(
                        _context,
                        _context.getString(R.string.dialog_label_check_response_item),
                        _context.getString(R.string.dialog_error_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addInfoResponse(it, groupPosition, childPosition);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                group.setOnCheckedChangeListener(null);
                                if (ANSW.equals("0")) {
                                    group.check(R.id.r_1);
                                } else if (ANSW.equals("1")) {
                                    group.check(R.id.r_2);
                                } else if (ANSW.equals("2")) {
                                    group.check(R.id.r_3);
                                } else if (ANSW.equals("3")) {
                                    group.check(R.id.r_4);
                                }
                                addListenerRadioGroup(group, childPosition, groupPosition, isLastChild);
                            }
                        }
                );

            } else {
                addInfoResponse(it, groupPosition, childPosition);
            }
        }

        /**
         * Records idResponse on the item. A type 11 item with a running chrono asks before NA or
         * NV, and an item with a different earlier answer asks before replacing it unless
         * S_IS_LEGO is set; otherwise the answer is written at once. Each path that records the
         * answer ends in finalizeCheckChange.
         */
        private void checkResponse(final Item it, final RadioGroup group, final int childPosition, final int groupPosition, final boolean isLastChild, final String idResponse) {
            final String ANSW = it.getANSWERS();

            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
            long currentChrono = sp.getLong(it.getS_ITEM_GUID(), 0);
            final int currentTopicChronos = sp.getInt(it.getS_TOPIC_GUID(), 0);
            final int currentSheetChronos = sp.getInt(it.getS_SHEET_GUID(), 0);

            if (it.getITEM_TYPE() == 11 && currentChrono > 0 && (idResponse.equals("2") || idResponse.equals("3"))) {
                AppUtil.showNormalDialog(
                        _context,
                        _context.getString(R.string.CHRONO_IS_RUNNING_MSG),
                        _context.getString(R.string.CHRONO_IS_RUNNING),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sp.edit().remove(it.getS_ITEM_GUID()).apply();
                                if (currentTopicChronos > 0)
                                    sp.edit().putInt(it.getS_TOPIC_GUID(), currentTopicChronos - 1).apply();
                                if (currentSheetChronos > 0)
                                    sp.edit().putInt(it.getS_SHEET_GUID(), currentSheetChronos - 1).apply();
                                it.setANSWERS(idResponse);
                                it.setS_ANSWER(idResponse);
                                radioscheked.put(childPosition, idResponse);
                                finalizeCheckChange(groupPosition, it);
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel clears the answer entirely, and the radio group with it,
                                // instead of restoring an earlier one.
                                it.setANSWERS(null);
                                it.setS_ANSWER(null);
                                group.setOnCheckedChangeListener(null);
                                group.clearCheck();
                                addListenerRadioGroup(group, childPosition, groupPosition, isLastChild);
                            }
                        }
                );
            } else if (!AppUtil.isEmpty(ANSW) && !it.S_IS_LEGO && !ANSW.equals(idResponse)) {
                AppUtil.showNormalDialog(
                        _context,
                        _context.getString(R.string.dialog_label_check_response_item),
                        _context.getString(R.string.dialog_error_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                it.setANSWERS(idResponse);
                                it.setS_ANSWER(idResponse);
                                radioscheked.put(childPosition, idResponse);
                                finalizeCheckChange(groupPosition, it);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The earlier answer is checked again with the listener removed,
                                // so the item keeps ANSW and no new dialog opens.
                                group.setOnCheckedChangeListener(null);
                                if (ANSW.equals("0")) {
                                    group.check(R.id.r_1);
                                } else if (ANSW.equals("1")) {
                                    group.check(R.id.r_2);
                                } else if (ANSW.equals("2")) {
                                    group.check(R.id.r_3);
                                } else if (ANSW.equals("3")) {
                                    group.check(R.id.r_4);
                                }
                                addListenerRadioGroup(group, childPosition, groupPosition, isLastChild);
                            }
                        }
                );
            } else {
                // Choosing the same answer again, a first answer, or any answer on an S_IS_LEGO
                // item lands here and is recorded without a dialog.
                it.setANSWERS(idResponse);
                it.setS_ANSWER(idResponse);
                it.setS_IS_DISPLAYED(true);
                radioscheked.put(childPosition, idResponse);
                finalizeCheckChange(groupPosition, it);
            }
        }

        /**
         * Common end of every recorded answer. It stores radioscheked for the group, marks the
         * topic complete when every item has a non-blank ANSWERS, stores the survey JSON and
         * starts a background save of the item. A status of 1 set here can go back to 0 when the
         * save finishes and UpdateSheets applies the media and defect rules.
         */
        @SuppressWarnings("unchecked")
        private void finalizeCheckChange(int groupPosition, Item it) {
            checkCounter.put(groupPosition, radioscheked);
            int count = 0;
            List<Item> items = topics.get(groupPosition).getITEMS();
            for (Item i2 : items) {
                if (!AppUtil.isEmpty(i2.getANSWERS())) {
                    count++;
                }
            }
            // Example: a topic of 5 items with 5 non-blank answers gets status 1 and the host is
            // told through allItemsInGroupIsChecked; with 4 of 5, nothing changes here and the
            // status stays as it was.
            if (count == topics.get(groupPosition).getITEMS().size()) {
                Topic t = topics.get(groupPosition);
                t.setS_TOPIC_STATUS(1);
                topics.set(groupPosition, t);
                _context.allItemsInGroupIsChecked(survey, topics);
                notifyDataSetChanged();
            }

            // The JSON goes into the fragment's preferences before the background save starts, so
            // a resume that reloads CURRENT-SURVEY sees the new answer.
            String json = gson.toJson(survey);
            sp.edit().putString("CURRENT-SURVEY", json).apply();
            // AsyncTaskTools runs it on the thread pool; its onPostExecute redraws and calls
            // UpdateSheets on the main thread.
            AsyncTaskTools.execute(new AsyncTaskSaveAdapterItem(survey, it, (ActChecklistStep2) getActivity()));
        }


        /**
         * Stores the survey and the topic and child positions in the host's preferences, then asks
         * the host to open the item, as the fragment's child click listener does;
         * CURRENT-ITEM-INDEX is not written here.
         */
        private void addInfoResponse(Item it, int groupPosition, int childPosition) {
            Gson gson = new Gson();
            _context.sp.edit().putString("CURRENT-SURVEY", gson.toJson(survey)).apply();
            _context.sp.edit().putInt("CURRENT-TOPIC-POSITION", groupPosition).apply();
            _context.sp.edit().putInt("CURRENT-ITEM-POSITION", childPosition).apply();
            _context.performOnItemClick();
            return;
        }

        /**
         * Ids are positions, so the list cannot rely on them staying the same across data changes.
         */
        @Override
        public boolean hasStableIds() {

            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            return true;
        }

        public ActChecklistStep2 get_context() {
            return _context;
        }

        public void set_context(ActChecklistStep2 _context) {
            this._context = _context;
        }

        public List<Topic> getTopics() {
            return topics;
        }

        public void setTopics(List<Topic> topics) {
            this.topics = topics;
        }

        public HashMap<Integer, HashMap<Integer, String>> getCheckCounter() {
            return checkCounter;
        }

        public void setCheckCounter(HashMap<Integer, HashMap<Integer, String>> checkCounter) {
            this.checkCounter = checkCounter;
        }

        /**
         * Replaces the contents of the existing list instead of swapping the reference; that list
         * is the one inside the survey the adapter holds, so the survey's sheet now holds these
         * topics too.
         */
        public void updateList(final List<Topic> results) {
            topics.clear();
            topics.addAll(results);
        }

        public class AsyncTaskSaveAdapter extends AsyncTask<Void, Integer, String> {

            private CheckList survey;
            private ActChecklistStep2 activity;

            public AsyncTaskSaveAdapter(CheckList chk, ActChecklistStep2 activity) {
                this.survey = chk;
                this.activity = activity;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                activity.saveSurvey(survey);
                return "You are at PostExecute";
            }

            @Override
            protected void onProgressUpdate(Integer... progress1) {
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    notifyDataSetChanged();
                    UpdateSheets(survey);
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Saves one item of the survey in the background, identified by its sheet, topic and item
         * GUIDs, then redraws the adapter and runs UpdateSheets again on the main thread.
         */
        public class AsyncTaskSaveAdapterItem extends AsyncTask<Void, Integer, String> {

            private CheckList survey;
            private Item item;
            private ActChecklistStep2 activity;

            public AsyncTaskSaveAdapterItem(CheckList chk, Item it, ActChecklistStep2 activity) {
                this.survey = chk;
                this.item = it;
                this.activity = activity;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                // Runs on a worker thread and touches no views, only the host's saveItem with the
                // item's three GUIDs.
                activity.saveItem(survey, item.getS_SHEET_GUID(), item.getS_TOPIC_GUID(), item.getS_ITEM_GUID());
                return "You are at PostExecute";
            }

            @Override
            protected void onProgressUpdate(Integer... progress1) {
            }

            /**
             * onPostExecute runs on the main thread; any exception thrown while redrawing or
             * recounting is ignored.
             */
            @Override
            protected void onPostExecute(String result) {
                try {
                    notifyDataSetChanged();
                    UpdateSheets(survey);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it keeps the activity and the survey until
     * doInBackground finishes.
     */
    public static class AsyncTaskSave extends AsyncTask<Void, Integer, String> {

        private CheckList survey;
        private ActChecklistStep2 activity;

        public AsyncTaskSave(CheckList chk, ActChecklistStep2 activity) {
            this.survey = chk;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * The whole survey is saved on a worker thread and nothing happens on completion, so
         * callers refresh their views themselves.
         */
        @Override
        protected String doInBackground(Void... params) {
            activity.saveSurvey(survey);
            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... progress1) {

        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
