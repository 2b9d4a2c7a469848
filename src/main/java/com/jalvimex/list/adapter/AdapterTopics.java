/*
 * Binds a checklist's topics and items to an expandable list, with each topic as a group row and
 * each item as a child row carrying up to three answer buttons, optional weights, a description
 * icon and an attachment icon. Binding a child both draws it and, through SetStatus, recomputes
 * the item's derived fields S_RED, S_PUNTI and S_ANSWER from its stored answer, weights,
 * thresholds and option list. A change of the checked button goes from the radio group listener to
 * onCheckedChanged, which either records the answer (checkResponse) or opens the details flow
 * (checkResponse_Detailsinona, checkResponse_Detail, addInfoResponse). Recording ends in
 * finalizeCheckChange, which stores the group's answer map in checkCounter, marks a fully answered
 * topic, notifies the host activity and saves the survey on an AsyncTaskSave. After the save, the
 * task refreshes the list and, for ActChecklistStep2, picks the next button once every sheet is
 * complete.
 */
package com.jalvimex.list.adapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.ActActionPlan;
import com.jalvimex.act.ActAttachments;
import com.jalvimex.act.ActChecklistStep2;
import com.jalvimex.act.ActCompileSheet;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.act.ActSendSurvey;
import com.jalvimex.act.ActShowDescriptionItem;
import com.jalvimex.http.response.SimplyResponseLogin;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Item;
import com.jalvimex.model.Item_Attachments;
import com.jalvimex.model.Itemanswers;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Group positions index topics and child positions index that topic's ITEMS, so every
 * position-keyed structure here (checkCounter, the preferences positions) depends on the list
 * order staying fixed.
 */
public class AdapterTopics extends BaseExpandableListAdapter {

    /**
     * The host must be ActChecklistStep2 or ActCompileSheet: finalizeCheckChange casts to
     * ActCompileSheet whenever the host is not ActChecklistStep2, so any other ActBase subclass
     * would throw ClassCastException there.
     */
    private ActBase _context; // ActChecklistStep2 or ActCompileSheet
    /**
     * Kept by reference, so the caller's list and this adapter's list are the same object;
     * getChild, getChildrenCount and finalizeCheckChange all read through it.
     */
    private List<Topic> topics;
    /**
     * Replaced with a new DBManager on every child bind and used only for the attachment lookup.
     */
    public DBManager dbMan;
    /**
     * Scratch map of child position to answer code ("0", "1" or "2") for one group. It is loaded
     * from checkCounter before a change is recorded and written back by finalizeCheckChange.
     * Because all rows share it, it must be reloaded for the right group before any put.
     */
    private HashMap<Integer, String> radioscheked;
    /**
     * The whole checklist; it is saved in the background after each recorded change and serialized
     * into preferences by addInfoResponse.
     */
    private CheckList survey;
    /**
     * Maps group position to that group's child-position to answer-code map. It only holds answers
     * recorded through this adapter and is passed whole to ActCompileSheet when a topic becomes
     * complete.
     */
    private HashMap<Integer, HashMap<Integer, String>> checkCounter;



    /**
     * The topics list is stored, not copied, and checkCounter starts empty, so no earlier answers
     * are known to it until rows are answered again.
     */
    public AdapterTopics(ActBase context, List<Topic> topics, CheckList survey) {
        this._context = context;
        this.topics = topics;
        this.survey = survey;

        checkCounter = new HashMap<Integer, HashMap<Integer, String>>();


    }

    @Override
    public Item getChild(int groupPosition, int childPosititon) {

        // Throws IndexOutOfBoundsException for a position outside topics or outside that topic's
        // ITEMS.
        return this.topics.get(groupPosition).getITEMS().get(childPosititon);

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child position is returned, so ids repeat across groups; hasStableIds reports
        // false to match.
        return childPosition;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {

        final Item item = getChild(groupPosition, childPosition);
        View view = convertView;
        ViewHolder holder;
        dbMan = new DBManager(_context);
        // Both fonts are loaded from assets again on each bind rather than cached.
        final Typeface bold = Typeface
                .createFromAsset(
                        _context.getAssets(),
                        "font/helveticaneueltstd_hv.ttf");
        final Typeface roman = Typeface
                .createFromAsset(
                        _context.getAssets(),
                        "font/helveticaneueltstd_roman.ttf");

        // A new row is inflated and its views are looked up once; recycled rows reuse the holder
        // stored in the tag, so every field below must be reset on each bind or it keeps the
        // previous item's state.
        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(_context);
            view = inflater.inflate(R.layout.individual_item_row, null);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.tv_item_name);
            holder.radioGroup = (RadioGroup) view.findViewById(R.id.rg_responses);
            holder.image = (ImageView) view.findViewById(R.id.iv_info);
            holder.attach = (ImageView) view.findViewById(R.id.iv_attach);
            holder.rb1 = (RadioButton) view.findViewById(R.id.r_1);
            holder.rb2 = (RadioButton) view.findViewById(R.id.r_2);
            holder.rb3 = (RadioButton) view.findViewById(R.id.r_3);
            holder.rbl1 = (RadioButton) view.findViewById(R.id.r_l1);
            holder.rbl2 = (RadioButton) view.findViewById(R.id.r_l2);
            holder.rbl3 = (RadioButton) view.findViewById(R.id.r_l3);
            holder.ll_score = (LinearLayout) view.findViewById(R.id.ll_score);
            holder.tv_si = (TextView) view.findViewById(R.id.tv_si);
            holder.tv_no = (TextView) view.findViewById(R.id.tv_no);
            holder.tv_na = (TextView) view.findViewById(R.id.tv_na);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The weight row is filled on every bind, so a recycled view shows its current item's
        // weights.
        if(AppConstants.MODULO_MOSTRA_PESO()){
            holder.ll_score.setVisibility(View.VISIBLE);

            double si = 0,no = 0,na = 0 ;
            if(!AppUtil.isEmptyString(item.getWEIGHTS())){
                // WEIGHTS is read as "si;no;na" and may use comma decimals. For example,
                // "1,5;0;2" gives 1.5, 0.0 and 2.0. A missing or non-numeric part and the
                // ones after it stay 0.
                String[] weights = item.getWEIGHTS().split(";");
                try {
                    si = Double.parseDouble(weights[0].replace(",", "."));
                    no = Double.parseDouble(weights[1].replace(",", "."));
                    na = Double.parseDouble(weights[2].replace(",", "."));
                } catch (Exception e) { }
            }
            holder.tv_si.setText(String.valueOf(si));
            // Item types 0 and 1 show the "no" weight; higher types leave that cell blank.
            if(item.getITEM_TYPE() <= 1){

                holder.tv_no.setText(String.valueOf(no));

            }else {
                holder.tv_no.setText("");
            }

            holder.tv_na.setText(String.valueOf(na));
        }else {
            holder.ll_score.setVisibility(View.GONE);
        }

        holder.name.setText(item.getTITLE());
        holder.name.setTypeface(roman);

        // The listener is removed before the checked state is set, so checking or clearing the
        // group during binding cannot fire onCheckedChanged and record an answer for this item
        // from a recycled row's old state.
        holder.radioGroup.setOnCheckedChangeListener(null);
        final String answer = item.getANSWERS();


        // Answer codes map to buttons as "0" to r_1, "1" to r_2 and "2" to r_3; null, blank or any
        // other value leaves no button checked.
        if ((answer == null || answer.trim().length() <= 0)) {
            holder.radioGroup.clearCheck();
        } else {
            if (answer.equalsIgnoreCase("0")) {
                holder.radioGroup.check(R.id.r_1);
            } else {
                if (answer.equalsIgnoreCase("1")) {
                    holder.radioGroup.check(R.id.r_2);
                } else {
                    if (answer.equalsIgnoreCase("2")) {
                        holder.radioGroup.check(R.id.r_3);
                    } else {
                        holder.radioGroup.clearCheck();
                    }
                }
            }

        }
        // Types above 1 hide the first button, its label and its weight and give rb2 the "more"
        // background. Type 12 with MODELLOGRAFICO 3 or 4 is laid out like types 0 and 1. For
        // example, type 2 hides r_1, while type 12 with model 3 shows it.
        if (item.getITEM_TYPE() > 1 && !(item.getITEM_TYPE() == 12 && (item.getMODELLOGRAFICO() == 3 || item.getMODELLOGRAFICO() == 4))) {

            holder.rb1.setVisibility(View.GONE);
            holder.rbl1.setVisibility(View.GONE);
            holder.tv_si.setVisibility(View.GONE);
            holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
        } else {
            holder.rb1.setVisibility(View.VISIBLE);
            holder.rbl1.setVisibility(View.VISIBLE);
            holder.tv_si.setVisibility(View.VISIBLE);
            holder.rb2.setBackgroundResource(R.drawable.radio_response_ko);

        }



        // Click listeners from a recycled row's previous item are dropped before new ones are
        // attached.
        holder.rb1.setOnClickListener(null);
        holder.rb2.setOnClickListener(null);
        holder.rb3.setOnClickListener(null);


        /*GESTIONE DELLA GRAFICA --***IMPORTANTE***--*/
        if (answer != null && answer.equalsIgnoreCase("1")) {
            holder.rb2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.getITEM_TYPE() == 1) {//radio button
                        // Since && binds tighter than ||, the test is (details text non-empty and
                        // without "NO") or NODETTAGLI. When true the answer is recorded directly;
                        // otherwise the details screen opens.
                        if (!AppUtil.isEmptyString(item.getV_DETTAGLI_STATI()) && !item.getV_DETTAGLI_STATI().toUpperCase().contains("NO") || item.getNODETTAGLI()) {
                            holder.radioGroup.check(R.id.r_2);
                            holder.rb2.setBackgroundResource(R.drawable.radio_response_ko);
                            // The shared map may still hold another group's entries, so this
                            // group's map is fetched, or created if absent, before the put.
                            radioscheked = checkCounter.get(groupPosition);
                            if (radioscheked == null) {
                                radioscheked = new HashMap<Integer, String>();
                            }
                            item.setS_IS_DISPLAYED(true);
                            item.setANSWERS("1");
                            radioscheked.put(childPosition, "1");
                            finalizeCheckChange(groupPosition);
                        } else {
                            addInfoResponse(item, groupPosition, childPosition);
                        }
                    } else {
                        // For types other than 1, tapping the checked rb2 always opens the details
                        // screen.
                        addInfoResponse(item, groupPosition, childPosition);
                    }
                }
            });
        } else if (answer != null && answer.equalsIgnoreCase("0")) {

            holder.rb1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only type 1 reacts here; re-tapping r_1 on any other type does nothing.
                    if (item.getITEM_TYPE() == 1) {
                        if (!AppUtil.isEmptyString(item.getV_DETTAGLI_STATI()) && !item.getV_DETTAGLI_STATI().toUpperCase().contains("SI") || item.getNODETTAGLI()) {
                            holder.radioGroup.check(R.id.r_1);
                            holder.rb1.setBackgroundResource(R.drawable.radio_response_ok);

                            radioscheked = checkCounter.get(groupPosition);
                            if (radioscheked == null) {
                                radioscheked = new HashMap<Integer, String>();
                            }
                            item.setS_IS_DISPLAYED(true);
                            item.setANSWERS("0");
                            radioscheked.put(childPosition, "0");
                            finalizeCheckChange(groupPosition);
                        } else {
                            addInfoResponse(item, groupPosition, childPosition);

                        }

                    }

                }
            });
        } else if (answer != null && answer.equalsIgnoreCase("2")) {

            holder.rb3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same rule as r_1, tested against "NA", and again only for type 1.
                    if (item.getITEM_TYPE() == 1) {
                        if (!AppUtil.isEmptyString(item.getV_DETTAGLI_STATI()) && !item.getV_DETTAGLI_STATI().toUpperCase().contains("NA") || item.getNODETTAGLI()) {
                            holder.radioGroup.check(R.id.r_3);
                            holder.rb3.setBackgroundResource(R.drawable.radio_response_kk);

                            radioscheked = checkCounter.get(groupPosition);
                            if (radioscheked == null) {
                                radioscheked = new HashMap<Integer, String>();
                            }
                            item.setS_IS_DISPLAYED(true);
                            item.setANSWERS("2");
                            radioscheked.put(childPosition, "2");
                            finalizeCheckChange(groupPosition);
                        } else {
                            addInfoResponse(item, groupPosition, childPosition);

                        }
                    }
                }
            });
        } else {
            // With no stored answer, no button gets a re-tap listener.
            holder.radioGroup.clearCheck();
        }

        holder.rb2.setEnabled(true);

        // The checked-change listener is attached only after the checked state is set, so binding
        // never triggers it. On a completed survey no listener is attached and changes are not
        // recorded.
        addListenerRadioGroup(holder.radioGroup, childPosition, groupPosition, isLastChild);
        // The description icon appears only when DESCRIPTION is non-empty; the detail screen
        // receives the whole item as JSON.
        if (!AppUtil.isEmptyString(item.getDESCRIPTION())) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(_context, ActShowDescriptionItem.class);
                    intent.putExtra("ITEM-DESCRIPTION", _context.gson.toJson(item));
                    _context.startActivity(intent);

                }
            });

        } else {
            holder.image.setVisibility(View.GONE);
        }


        // SetStatus runs after the visibility setup above and can replace rb1's visibility and
        // rb2's background, so its choices win.
        SetStatus(item, holder, answer);

        // The attachment list is queried from the database on each bind; the icon shows only when
        // at least one attachment exists.
        ArrayList<Item_Attachments> attItem = dbMan.Item_attachments_getById(item.getITEM_ID());
        if (attItem != null && attItem.size() > 0) {
            holder.attach.setVisibility(View.VISIBLE);
        } else {
            holder.attach.setVisibility(View.GONE);
        }


        holder.attach.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The attachments screen gets the item id and the source flag through the shared
                // preferences, not through the intent.
                _context.sp.edit().putInt("CURRENT-ITEM-ID", item.getITEM_ID()).apply();
                _context.sp.edit().putString("IS_FROM_ITEM", "true").apply();
                final Intent intent = new Intent(_context, ActAttachments.class);


                _context.startActivity(intent);
            }
        });

        // HIDENA hides the third button, its label and the NA weight; otherwise they are shown
        // again for recycled rows.
        if (item.getHIDENA()) {
            holder.rb3.setVisibility(View.GONE);
            holder.rbl3.setVisibility(View.GONE);
            holder.tv_na.setVisibility(View.GONE);
        } else {
            holder.rb3.setVisibility(View.VISIBLE);
            holder.rbl3.setVisibility(View.VISIBLE);
            holder.tv_na.setVisibility(View.VISIBLE);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
        // A positive long under the item GUID marks a running timer, the same value the
        // CHRONO_IS_RUNNING dialogs check and remove. It replaces whatever background SetStatus
        // chose for rb2.
        if (sp.getLong(item.getS_ITEM_GUID(), 0) > 0) {
            holder.rb2.setBackgroundResource(R.drawable.ico_cronometro);
        }
        // LEGO items color rbl2 with R.color.no; other items reset it to transparent for recycled
        // rows.
        if(item.isS_IS_LEGO()){
            holder.rbl2.setBackgroundColor(_context.getResources().getColor(R.color.no));

        }else{
            holder.rbl2.setBackgroundColor(_context.getResources().getColor(android.R.color.transparent));
        }
        return view;
    }

    /**
     * Recomputes S_RED, S_PUNTI and S_ANSWER in stages, each able to override the one before: a
     * base result from is_conforme, an override for the NA answer "2", threshold or option checks
     * for answer "1" on types above 1, and a final reset when there is no answer. It also picks
     * rb2's background and rb1's visibility.
     */
    private void SetStatus(Item item, ViewHolder holder, final String answer) {
        String valorestring = item.getS_VALORESTRING();
        double valore = item.getS_VALORE();
        String max = item.getSOGLIA_MAX();
        String min = item.getSOGLIA_MIN();
        // NOSTAT stops S_PUNTI from being written anywhere in this method; NOSTATNA only blocks
        // the NA weight.
        boolean stat = item.getNOSTAT();
        boolean statNa = item.getNOSTATNA();
        double sii = 0,noo = 0,nano = 0 ;
        // The same "si;no;na" parsing as the weight row in getChildView, with failures leaving the
        // remaining weights at 0.
        if(!AppUtil.isEmptyString(item.getWEIGHTS())){
            String[] weights = item.getWEIGHTS().split(";");
            try {
                sii = Double.parseDouble(weights[0].replace(",", "."));
                noo = Double.parseDouble(weights[1].replace(",", "."));
                nano = Double.parseDouble(weights[2].replace(",", "."));
            } catch (Exception e) { }
        }




        // The item object outlives its row, so S_RED is reset before it is recomputed.
        item.setS_RED(Boolean.valueOf(false));
        // A non-conforming type 0 or 1 item is red, scores the "no" weight and gets S_ANSWER "1".
        if (!item.is_conforme() && item.getITEM_TYPE() <= 1) {
            item.setS_RED(Boolean.valueOf(true));
            if (!stat) {
                item.setS_PUNTI(noo);
            }
            item.setS_ANSWER("1");
        } else {
            if (item.is_conforme()) {
                if (item.getITEM_TYPE() <= 1) {
                    item.setS_RED(Boolean.valueOf(false));
                    if (!stat) {
                        item.setS_PUNTI(sii);
                    }
                    item.setS_ANSWER("0");
                } else {
                    // For type 12 models 3 and 4, every non-red option is marked selected and
                    // every red one unselected. Each non-red option overwrites S_PUNTI, so the
                    // last one's PESO wins. For example, options [red, green PESO 2, green PESO 5]
                    // give S_PUNTI 5 with two options selected.
                    if (item.getITEM_TYPE() == 12 && (item.getMODELLOGRAFICO() == 3 || item.getMODELLOGRAFICO() == 4)) {
                        ArrayList<Itemanswers> itemanswers = (ArrayList<Itemanswers>) item.getITEMANSWERS();
                        for (int g = 0; g < itemanswers.size(); g++) {
                            if (!itemanswers.get(g).getISRED()) {
                                item.setS_RED(Boolean.valueOf(false));
                                if (!stat) {
                                    item.setS_PUNTI(itemanswers.get(g).getPESO());
                                }
                                itemanswers.get(g).setS_SELECTED(true);
                                item.setS_ANSWER("0");
                            } else {
                                itemanswers.get(g).setS_SELECTED(false);

                            }
                        }
                    }
                }
            }

        }

        // A stored NA answer always ends up not red with S_ANSWER "2", and scores the NA weight
        // unless NOSTAT or NOSTATNA is set.
        if (item.getANSWERS() != null && item.getANSWERS().equalsIgnoreCase("2")) {
            item.setS_RED(Boolean.valueOf(false));
            if (!stat && !statNa) {
                item.setS_PUNTI(nano);
            }
            item.setS_ANSWER("2");
        }

        /*GESTIONE DELLA GRAFICA --***IMPORTANTE***--*/
        if (answer != null && answer.equalsIgnoreCase("1") && item.getITEM_TYPE() > 1) {
            boolean condition = false;

            if (item.getITEM_TYPE() == 12 && (item.getMODELLOGRAFICO() == 3 || item.getMODELLOGRAFICO() == 4)) {
                holder.rb2.setBackgroundResource(R.drawable.radio_response_ko);
            } else {
                holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
            }
            // Red by default; a non-empty string value makes the item conforming with the plain
            // "more" background.
            item.setS_RED(Boolean.valueOf(true));
            if (!AppUtil.isEmpty(valorestring)) {
                item.setS_RED(Boolean.valueOf(false));
                item.setS_ANSWER("0");
                holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
            }

            // thresholds count only when at least one is set and they are not both zero
            if (!(max.equals("") && min.equals("")) && (max.equals("") || Double.parseDouble(max) != 0 || min.equals("") || Double.parseDouble(min) != 0)) {
                // For example, max "10" and min "" give true; max "0" and min "0" give false; both
                // empty give false. A non-empty threshold that is not a number throws
                // NumberFormatException here, since this parse is not wrapped in a try.
                condition = true;
            }

            if (AppUtil.isEmpty(valorestring)) {


                // Types 2, 3 and 11 check only positive values. With min "5" and max "10", valore
                // 12 is red and scores the "no" weight with S_ANSWER "1", 7 is green and scores
                // the "si" weight, and 0 skips the check and counts as conforming.
                if (item.getITEM_TYPE() == 2 || item.getITEM_TYPE() == 3 || item.getITEM_TYPE() == 11) {
                    if (valore > 0 && (!(max.equals("") && min.equals("")) && condition)) {

                        if ((!(max.equals("")) && valore > Double.parseDouble(max)) || (!(min.equals("")) && valore < Double.parseDouble(min))) {
                            holder.rb2.setBackgroundResource(R.drawable.radio_response_more_rosso);
                            item.setS_RED(Boolean.valueOf(true));
                            if (!stat) {
                                item.setS_PUNTI(noo);
                            }
                            item.setS_ANSWER("1");
                        } else {
                            holder.rb2.setBackgroundResource(R.drawable.radio_response_more_verde);
                            item.setS_RED(Boolean.valueOf(false));
                            if (!stat) {
                                item.setS_PUNTI(sii);
                            }
                            item.setS_ANSWER("0");
                        }

                    } else {
                        item.setS_RED(Boolean.valueOf(false));
                        item.setS_ANSWER("0");
                        holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
                    }
                } else if (item.getITEM_TYPE() == 4 || item.getITEM_TYPE() == 8) {
                    if ((max.equals("") && min.equals("")) || !condition) {
                        item.setS_RED(Boolean.valueOf(false));
                        item.setS_ANSWER("0");
                        holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
                    } else {
                        if ((!(max.equals("")) && valore > Double.parseDouble(max)) || (!(min.equals("")) && valore < Double.parseDouble(min))) {

                            holder.rb2.setBackgroundResource(R.drawable.radio_response_more_rosso);
                            item.setS_RED(Boolean.valueOf(true));
                            if (!stat) {
                                item.setS_PUNTI(noo);
                            }
                            item.setS_ANSWER("1");

                        } else {
                            holder.rb2.setBackgroundResource(R.drawable.radio_response_more_verde);
                            item.setS_RED(Boolean.valueOf(false));
                            if (!stat) {
                                item.setS_PUNTI(sii);
                            }
                            item.setS_ANSWER("0");
                        }
                    }
                } else if (item.getITEM_TYPE() == 12) {
                    ArrayList<Itemanswers> itemanswers = (ArrayList<Itemanswers>) item.getITEMANSWERS();
                    boolean is_answer = false;
                    for (int g = 0; g < itemanswers.size(); g++) {
                        if (itemanswers.get(g).getS_SELECTED()) {
                            if (itemanswers.get(g).getISRED()) {
                                item.setS_RED(Boolean.valueOf(true));
                                // Red options use the red "more" drawable for models other than 3
                                // and 4 and the "ko" drawable for models 3 and 4; in both cases
                                // the item is red with S_ANSWER "1".
                                if (item.getMODELLOGRAFICO() != 3 && item.getMODELLOGRAFICO() != 4) {
                                    Drawable d = _context.getResources().getDrawable(R.drawable.radio_response_more_rosso);

                                    if (holder.rb2.isChecked()) {
                                        String colore = itemanswers.get(g).getCOLORE();
                                        // COLORE may come with or without a leading "#", so
                                        // "FF0000" becomes "#FF0000". Color.parseColor throws
                                        // IllegalArgumentException for text it cannot parse, and
                                        // the tint is applied only while rb2 is checked.
                                        d.setColorFilter(Color.parseColor(colore.contains("#") ? colore : "#" + colore), PorterDuff.Mode.SRC_ATOP);
                                        holder.rb2.setBackground(d);
                                    }
                                    item.setS_RED(Boolean.valueOf(true));
                                    if (!stat) {
                                        item.setS_PUNTI(itemanswers.get(g).getPESO());
                                    }
                                    item.setS_ANSWER("1");
                                } else {
                                    Drawable d = _context.getResources().getDrawable(R.drawable.radio_response_ko);

                                    if (holder.rb2.isChecked()) {
                                        String colore = itemanswers.get(g).getCOLORE();
                                        d.setColorFilter(Color.parseColor(colore.contains("#") ? colore : "#" + colore), PorterDuff.Mode.SRC_ATOP);
                                        holder.rb2.setBackground(d);
                                    }

                                    item.setS_RED(Boolean.valueOf(true));
                                    if (!stat) {
                                        item.setS_PUNTI(itemanswers.get(g).getPESO());
                                    }
                                    item.setS_ANSWER("1");

                                }
                                is_answer = true;
                                break;

                            } else {
                                if (!(item.getMODELLOGRAFICO() == 3 || item.getMODELLOGRAFICO() == 4)) {
                                    Drawable d = _context.getResources().getDrawable(R.drawable.radio_response_more_verde);

                                    if (holder.rb2.isChecked()) {
                                        String colore = itemanswers.get(g).getCOLORE();
                                        d.setColorFilter(Color.parseColor(colore.contains("#") ? colore : "#" + colore), PorterDuff.Mode.SRC_ATOP);
                                        holder.rb2.setBackground(d);
                                    }
                                    item.setS_RED(Boolean.valueOf(false));
                                    if (!stat) {
                                        item.setS_PUNTI(itemanswers.get(g).getPESO());
                                    }
                                    item.setS_ANSWER("0");
                                    is_answer = true;
                                    break;
                                }
                            }
                        }

                    }
                    // When no option ended the loop, the stored answer and S_ANSWER are cleared,
                    // so the item shows as unanswered.
                    if (!is_answer) {
                        item.setANSWERS(null);
                        item.setS_ANSWER(null);
                    }
                }

            } else {
                // With a non-empty string value, the threshold checks are skipped and the result
                // set above stays. Only rb1's visibility and rb2's background are reapplied, using
                // the same rule as getChildView.
                if (item.getITEM_TYPE() > 1 && !(item.getITEM_TYPE() == 12 && (item.getMODELLOGRAFICO() == 3 || item.getMODELLOGRAFICO() == 4))) {

                    holder.rb1.setVisibility(View.GONE);
                    holder.rbl1.setVisibility(View.GONE);
                    holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
                } else {
                    holder.rb1.setVisibility(View.VISIBLE);
                    holder.rbl1.setVisibility(View.VISIBLE);
                    holder.rb2.setBackgroundResource(R.drawable.radio_response_ko);

                }
            }
        } else {
            // For any answer other than "1" on types above 1, the layout rule from getChildView is
            // reapplied, which undoes any background picked earlier in this method.
            if (item.getITEM_TYPE() > 1 && !(item.getITEM_TYPE() == 12 && (item.getMODELLOGRAFICO() == 3 || item.getMODELLOGRAFICO() == 4))) {
                holder.rb1.setVisibility(View.GONE);
                holder.rbl1.setVisibility(View.GONE);
                holder.rb2.setBackgroundResource(R.drawable.radio_response_more);
            } else {
                holder.rb1.setVisibility(View.VISIBLE);
                holder.rbl1.setVisibility(View.VISIBLE);
                holder.rb2.setBackgroundResource(R.drawable.radio_response_ko);


            }

        }

        // Whatever the stages above set, an item with no answer ends up not red and without
        // S_ANSWER, which getStatus reads as unanswered.
        if (AppUtil.isEmpty(item.getANSWERS())) {
            item.setS_RED(Boolean.valueOf(false));
            item.setS_ANSWER(null);
        }
    }

    /**
     * Callers clear the listener before calling this, so on a completed survey the group is left
     * with no listener and checked changes are ignored.
     */
    private void addListenerRadioGroup(final RadioGroup radioGroup, final int childPosition, final int groupPosition, final boolean isLastChild) {
        if (!_context.surveyIsCompleted)
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    AdapterTopics.this.onCheckedChanged(radioGroup, checkedId, groupPosition, childPosition,
                            isLastChild);
                }
            });

    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // The child count is the size of that topic's ITEMS.
        return this.topics.get(groupPosition).getITEMS().size();

    }

    @Override
    public Topic getGroup(int groupPosition) {
        return this.topics.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.topics.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is the position itself, which is not stable if topics are reordered.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // The topic row's color depends on completion: while any item has a null ANSWERS it uses
        // bgtopic, otherwise the color from getStatus.
        final Topic topic = getGroup(groupPosition);


        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(_context);
            view = inflater.inflate(R.layout.individual_topic_row, null);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.tv_topicname);
            holder.status = (ImageView) view.findViewById(R.id.status);
            holder.fl_item_status = (FrameLayout) view.findViewById(R.id.fl_item_status);
            holder.ll_tuttina = (LinearLayout) view.findViewById(R.id.ll_tuttina);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (!thisTopicIsCompleted(topic)) {
            holder.fl_item_status.setBackgroundColor(_context.getResources().getColor(R.color.bgtopic));

        } else {
            holder.fl_item_status.setBackgroundColor(_context.getResources().getColor(getStatus(topic)));
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
        // The topic GUID holds an int count that checkResponse decrements when a running item
        // timer is stopped; any value above zero shows the timer icon.
        if (sp.getInt(topic.getS_TOPIC_GUID(), 0) > 0) {

            holder.status.setImageResource(R.drawable.ico_cronometro);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
        // The "all NA" strip is shown or hidden only by the module flag; this adapter attaches no
        // action to it.
        if(AppConstants.MODULO_TUTTI_NA_SEZIONE()){
            holder.ll_tuttina.setVisibility(View.VISIBLE);

        }else {
            holder.ll_tuttina.setVisibility(View.GONE);
        }
        holder.name.setText(topic.getTITLE());
        return view;
    }

    /**
     * Picks the topic color by precedence. Any item with an empty S_ANSWER gives bgtopic.
     * Otherwise the start is na; any non-conforming item makes it no; failing that, any S_ANSWER
     * of "0" makes it si. For example, S_ANSWERs "2","2" give na, "2","0" give si, and one
     * non-conforming item gives no. S_ANSWER is written by SetStatus during binding and by the
     * dialog handlers here.
     */
    private int getStatus(Topic topic) {
        int color = R.color.bgtopic;
        boolean is_empty = false;
        for (int i = 0; i < topic.getITEMS().size(); i++) {
            if (AppUtil.isEmpty(topic.getITEMS().get(i).getS_ANSWER())) {
                is_empty = true;
                break;
            }
        }
        if (!is_empty) {

            color = R.color.na;

            for (int k = 0; k < topic.getITEMS().size(); k++) {
                if (topic.getITEMS().get(k).is_conforme() == false) {
                    color = R.color.no;
                }
            }

            if (color != R.color.no) {

                for (int j = 0; j < topic.getITEMS().size(); j++) {

                    if (topic.getITEMS().get(j).getS_ANSWER() != null && topic.getITEMS().get(j).getS_ANSWER().equalsIgnoreCase("0")) {

                        color = R.color.si;
                    }
                }
            }
        }


        return color;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions (see getGroupId and getChildId), so they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Routes a checked-button change to the recording path or the details path, depending on the
     * button, the item type and the item's details settings.
     */
    public void onCheckedChanged(RadioGroup radioGroup, int chkId, final int groupPosition, final int childPosition, final boolean isLastChild) {
        final Item item = this.topics.get(groupPosition).getITEMS().get(childPosition);
        this.topics.get(groupPosition).getITEMS().set(childPosition, item);

        // The group's map must be loaded before dispatching, because checkResponse puts into
        // radioscheked directly.
        radioscheked = checkCounter.get(groupPosition);
        if (radioscheked == null) {
            radioscheked = new HashMap<Integer, String>();

        }
        // A clearCheck with the listener attached reports -1, which matches no case and is
        // ignored.
        switch (chkId) {

            case R.id.r_1:
                // For r_1, NODETTAGLI records "0" directly. Otherwise a non-empty details text
                // without "SI" also records directly, while an empty text or one containing "SI"
                // goes to the details flow. The test is a substring match on the upper-cased text,
                // so "si" anywhere counts.
                if (!item.getNODETTAGLI()) {
                    if (!AppUtil.isEmptyString(item.getV_DETTAGLI_STATI()) && !item.getV_DETTAGLI_STATI().toUpperCase().contains("SI")) {
                        item.setS_IS_DISPLAYED(true);
                        checkResponse(item, radioGroup, childPosition, groupPosition, isLastChild, "0");
                    } else {
                        checkResponse_Detailsinona(item, radioGroup, childPosition, groupPosition, isLastChild, 0, "0");
                    }
                } else {
                    item.setS_IS_DISPLAYED(true);
                    checkResponse(item, radioGroup, childPosition, groupPosition, isLastChild, "0");
                }
                break;

            case R.id.r_2:

                // r_2 follows the same rule with "NO" for type 1 and for type 12 models 3 and 4.
                // All other types treat r_2 as value entry and go to checkResponse_Detail.
                if ((item.getITEM_TYPE() == 1) || (item.getITEM_TYPE() == 12 && (item.getMODELLOGRAFICO() == 3 || item.getMODELLOGRAFICO() == 4))) {
                    if (!item.getNODETTAGLI()) {
                        if (!AppUtil.isEmptyString(item.getV_DETTAGLI_STATI()) && !item.getV_DETTAGLI_STATI().toUpperCase().contains("NO")) {
                            item.setS_IS_DISPLAYED(true);
                            checkResponse(item, radioGroup, childPosition, groupPosition, isLastChild, "1");
                        } else {
                            checkResponse_Detailsinona(item, radioGroup, childPosition, groupPosition, isLastChild, 1, "1");
                        }

                    } else {
                        item.setS_IS_DISPLAYED(true);
                        checkResponse(item, radioGroup, childPosition, groupPosition, isLastChild, "1");
                    }
                } else {
                    checkResponse_Detail(item, radioGroup, childPosition, groupPosition, isLastChild, 1, "1");
                }
                break;

            case R.id.r_3:

                // r_3 uses the "NA" rule for the same types. For value types it clears the entered
                // number and string and records "2" directly.
                if ((item.getITEM_TYPE() == 1) || (item.getITEM_TYPE() == 12 && (item.getMODELLOGRAFICO() == 3 || item.getMODELLOGRAFICO() == 4))) {
                    if (!item.getNODETTAGLI()) {
                        if (!AppUtil.isEmptyString(item.getV_DETTAGLI_STATI()) && !item.getV_DETTAGLI_STATI().toUpperCase().contains("NA")) {
                            item.setS_IS_DISPLAYED(true);
                            checkResponse(item, radioGroup, childPosition, groupPosition, isLastChild, "2");
                        } else {
                            checkResponse_Detailsinona(item, radioGroup, childPosition, groupPosition, isLastChild, 2, "2");
                        }

                    } else {
                        item.setS_IS_DISPLAYED(true);
                        checkResponse(item, radioGroup, childPosition, groupPosition, isLastChild, "2");
                    }
                } else {
                    item.setS_VALORE(0);
                    item.setS_VALORESTRING("");
                    item.setS_IS_DISPLAYED(true);
                    checkResponse(item, radioGroup, childPosition, groupPosition, isLastChild, "2");
                }
                break;
        }

    }

    /**
     * Details path for a required-details answer. If an answer already exists, the user confirms
     * first. Confirming records the new answer and opens the details screen. Cancelling restores
     * the previous button without firing the listener. The p argument is unused.
     */
    private void checkResponse_Detailsinona(final Item item, final RadioGroup radioGroup, final int childPosition, final int groupPosition, final boolean isLastChild, final int p, final String answ) {
        // The previous answer is captured before any change so Cancel can check its button again;
        // an unrecognized previous code leaves the new button checked.
        final String answer = item.getANSWERS();
        if (!AppUtil.isEmpty(answer)) {
            AppUtil.showNormalDialog(_context, _context.getString(R.string.dialog_label_check_response_item), _context.getString(R.string.dialog_error_title),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            item.setANSWERS(answ);
                            addInfoResponse(item, groupPosition, childPosition);
                            finalizeCheckChange(groupPosition);

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            radioGroup.setOnCheckedChangeListener(null);
                            if (answer.equals("0")) {

                                radioGroup.check(R.id.r_1);

                            } else if (answer.equals("1")) {
                                radioGroup.check(R.id.r_2);

                            } else if (answer.equals("2")) {
                                radioGroup.check(R.id.r_3);

                            }

                            addListenerRadioGroup(radioGroup, childPosition, groupPosition, isLastChild);
                        }
                    });
        } else {

            // With no previous answer there is no prompt. The answer is stored, the details screen
            // opens, and finalizeCheckChange stores the group map without a new entry, because
            // radioscheked is not updated on this path.
            item.setANSWERS(answ);
            addInfoResponse(item, groupPosition, childPosition);
            finalizeCheckChange(groupPosition);
        }
    }

    /**
     * Value-entry path for r_2 on types other than 1 and type 12 models 3 and 4. It opens the
     * details screen, asking for confirmation first when an answer already exists. On this path
     * ANSWERS is left unchanged and finalizeCheckChange is not called.
     */
    private void checkResponse_Detail(final Item item, final RadioGroup radioGroup, final int childPosition, final int groupPosition, final boolean isLastChild, final int p, final String answ) {
        final String answer = item.getANSWERS();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
        // Timer state lives in default preferences: a long under the item GUID and int counters
        // under the topic and sheet GUIDs.
        final long time = sp.getLong(item.getS_ITEM_GUID(), 0);
        final int timetopic = sp.getInt(item.getS_TOPIC_GUID(), 0);
        final int timesheet = sp.getInt(item.getS_SHEET_GUID(), 0);

        // This branch covers a type 11 item with a running timer and answer "2". Confirming stops
        // the timer, decrements the topic and sheet counters only while they are positive so they
        // never go below zero, and opens details. Cancelling clears the answer entirely instead of
        // restoring it.
        if (item.getITEM_TYPE() == 11 && time > 0 && answ.equals("2")) {
            AppUtil.showNormalDialog(_context, _context.getString(R.string.CHRONO_IS_RUNNING_MSG), _context.getString(R.string.CHRONO_IS_RUNNING),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            sp.edit().remove(item.getS_ITEM_GUID()).apply();
                            if (timetopic > 0) {
                                sp.edit().putInt(item.getS_TOPIC_GUID(), timetopic - 1).apply();
                            }
                            if (timesheet > 0) {
                                sp.edit().putInt(item.getS_SHEET_GUID(), timesheet - 1).apply();

                            }


                            addInfoResponse(item, groupPosition, childPosition);

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            item.setANSWERS(null);
                            item.setS_ANSWER(null);

                            radioGroup.setOnCheckedChangeListener(null);

                            radioGroup.clearCheck();


                            addListenerRadioGroup(radioGroup, childPosition, groupPosition, isLastChild);
                        }
                    });
        } else {
            // An existing answer is confirmed before the details screen opens; Cancel checks the
            // previous button again with the listener detached.
            if (!AppUtil.isEmpty(answer)) {
                AppUtil.showNormalDialog(_context, _context.getString(R.string.dialog_label_check_response_item), _context.getString(R.string.dialog_error_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                addInfoResponse(item, groupPosition, childPosition);

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                radioGroup.setOnCheckedChangeListener(null);
                                if (answer.equals("0")) {

                                    radioGroup.check(R.id.r_1);

                                } else if (answer.equals("1")) {
                                    radioGroup.check(R.id.r_2);

                                } else if (answer.equals("2")) {
                                    radioGroup.check(R.id.r_3);

                                }

                                addListenerRadioGroup(radioGroup, childPosition, groupPosition, isLastChild);
                            }
                        });
            } else {
                addInfoResponse(item, groupPosition, childPosition);
            }
        }


    }

    /**
     * Recording path: stores the answer, updates the group map and calls finalizeCheckChange,
     * after a confirmation when the timer or an earlier answer requires one.
     */
    private void checkResponse(final Item item, final RadioGroup radioGroup, final int childPosition, final int groupPosition, final boolean isLastChild, final String answ) {
        final String answer = item.getANSWERS();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
        final long time = sp.getLong(item.getS_ITEM_GUID(), 0);
        final int timetopic = sp.getInt(item.getS_TOPIC_GUID(), 0);
        final int timesheet = sp.getInt(item.getS_SHEET_GUID(), 0);

        // A type 11 item with a running timer switched to NA asks first. Confirming removes the
        // item's timer, decrements the positive topic and sheet counters and records "2".
        // Cancelling clears the answer and the check rather than restoring the previous button.
        if (item.getITEM_TYPE() == 11 && time > 0 && answ.equals("2")) {
            AppUtil.showNormalDialog(_context, _context.getString(R.string.CHRONO_IS_RUNNING_MSG), _context.getString(R.string.CHRONO_IS_RUNNING),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            sp.edit().remove(item.getS_ITEM_GUID()).apply();
                            if (timetopic > 0) {
                                sp.edit().putInt(item.getS_TOPIC_GUID(), timetopic - 1).apply();
                            }
                            if (timesheet > 0) {
                                sp.edit().putInt(item.getS_SHEET_GUID(), timesheet - 1).apply();

                            }

                            item.setANSWERS(answ);
                            radioscheked.put(childPosition, answ);
                            finalizeCheckChange(groupPosition);

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            item.setANSWERS(null);
                            item.setS_ANSWER(null);

                            radioGroup.setOnCheckedChangeListener(null);

                            radioGroup.clearCheck();


                            addListenerRadioGroup(radioGroup, childPosition, groupPosition, isLastChild);
                        }
                    });
        } else {
            // Confirmation is asked only when a different answer already exists on a non-LEGO
            // item. For example, previous "0" and new "1" prompt, while previous "1" and new "1",
            // or any change on a LEGO item, record at once.
            if (!AppUtil.isEmpty(answer) && !item.S_IS_LEGO && !answer.equals(answ)) {
                AppUtil.showNormalDialog(_context, _context.getString(R.string.dialog_label_check_response_item), _context.getString(R.string.dialog_error_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // radioscheked was loaded by onCheckedChanged before the dialog
                                // opened; another group's change before this tap would make this
                                // put land in that group's map.
                                item.setANSWERS(answ);
                                radioscheked.put(childPosition, answ);
                                finalizeCheckChange(groupPosition);

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                radioGroup.setOnCheckedChangeListener(null);
                                if (answer.equals("0")) {

                                    radioGroup.check(R.id.r_1);

                                } else if (answer.equals("1")) {
                                    radioGroup.check(R.id.r_2);

                                } else if (answer.equals("2")) {
                                    radioGroup.check(R.id.r_3);

                                }

                                addListenerRadioGroup(radioGroup, childPosition, groupPosition, isLastChild);
                            }
                        });
            } else {
                // The direct path also marks the item as displayed, which the confirmed path does
                // not do here.
                item.setANSWERS(answ);
                item.setS_IS_DISPLAYED(true);
                radioscheked.put(childPosition, answ);
                finalizeCheckChange(groupPosition);
            }
        }


    }

    /**
     * Writes radioscheked back under the group, counts the group's answered items and, when all
     * are answered, marks the topic complete and notifies the host. It always starts a background
     * save, even when the topic is still incomplete.
     */
    private void finalizeCheckChange(int groupPosition) {

        checkCounter.put(groupPosition, radioscheked);

        int counter = 0;

        for (Item item : topics.get(groupPosition).getITEMS()) {
            if (!AppUtil.isEmpty(item.getANSWERS())) {
                counter++;
            }
        }

        // For example, with 4 items and 3 answered the counter is 3, so the topic status stays as
        // it was and only the save runs.
        if (counter == this.topics.get(groupPosition).getITEMS().size()) {
            Topic topic = this.topics.get(groupPosition);
            topic.setS_TOPIC_STATUS(1);
            topics.set(groupPosition, topic);
            // ActChecklistStep2 receives the survey and topics; ActCompileSheet receives the group
            // position, the whole checkCounter and the topics.
            if (_context instanceof ActChecklistStep2) ((ActChecklistStep2) _context).allItemsInGroupIsChecked(this.survey, this.topics);
            else ((ActCompileSheet) _context).allItemsInGroupIsChecked(groupPosition, checkCounter, topics);
            notifyDataSetChanged();

        }

        // Each recorded change starts its own task, and each one saves the whole survey.
        new AsyncTaskSave(survey, _context).execute();

    }

    /**
     * Only a null ANSWERS counts as missing here, while finalizeCheckChange counts answers with
     * AppUtil.isEmpty.
     */
    private boolean thisTopicIsCompleted(Topic topic) {
        ArrayList<Item> items = (ArrayList<Item>) topic.getITEMS();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getANSWERS() == null) {
                return false;
            }
        }
        return true;

    }

    /**
     * An inner, non-static class, so onPostExecute can call the adapter's notifyDataSetChanged and
     * findSheetCompleted. By the AsyncTask contract, doInBackground runs off the main thread and
     * onPostExecute runs on it.
     */
    public class AsyncTaskSave extends AsyncTask<Void, Integer, String> {

        private CheckList survey;
        private ActBase activity;

        public AsyncTaskSave(CheckList checkList, ActBase activity) {
            this.survey = checkList;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {// before the task
        }

        @Override
        protected String doInBackground(Void... arg0) {// some action
            // The save runs on the background thread through the activity passed in, not through
            // the adapter's current _context.
            activity.saveCurrentStateSurvey(survey);

            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {// on progress publish
        }

        @Override
        protected void onPostExecute(String result) {// after the task is done

            // Any exception from the refresh or from findSheetCompleted is swallowed, which leaves
            // the screen's button unchanged.
            try {
                notifyDataSetChanged();
                findSheetCompleted(survey);
            } catch (Exception e) {

            }

        }
    }

    /**
     * Once every sheet's topics all have status 1, this sets the ActChecklistStep2 button to
     * either the send screen or the action plan, saving the checklist first. A sheet with no
     * topics is never counted as complete, while a checklist with no sheets counts as complete.
     */
    private void findSheetCompleted(CheckList checkList) {
        if (!(this._context instanceof ActChecklistStep2)) return; // ActCompileSheet has its own submit button
        ActChecklistStep2 _context = (ActChecklistStep2) this._context;
        ArrayList<Integer> completedsheets = new ArrayList<>();
        List<Sheet> sheets = checkList.getSHEETS();
        int nonconforme_item = 0;
        boolean is_same = false;
        for (int i = 0; i < sheets.size(); i++) {
            List<Topic> topics = sheets.get(i).getTOPICS();
            int y = 0;
            for (int j = 0; j < topics.size(); j++) {

                Topic topic = topics.get(j);
                if (topic.getS_TOPIC_STATUS() == 1) {
                    y++;
                }

                // The check runs after each topic, so a sheet is added only at its last topic,
                // when all of its topics have been counted.
                if (y == topics.size()) {
                    completedsheets.add(i);
                }
                // The non-conformity scan covers every sheet whether or not it is complete,
                // ignores items with NOPA, and stops rescanning once one is found.
                if (nonconforme_item == 0) {
                    for (int k = 0; k < topic.getITEMS().size(); k++) {
                        Item item = topic.ITEMS.get(k);
                        if (item.is_conforme() == false && !item.getNOPA()) {
                            nonconforme_item = 1;
                        }
                    }
                }

            }
        }
        if (completedsheets.size() == sheets.size()) {
            // A NOPA checklist always goes to the send screen. Otherwise a non-conforming item
            // leads to the action plan, unless AUTOPA is set and is_same is true.
            if (checkList.getNOPA()) {

                _context.saveCurrentStateSurvey(checkList);
                _context.setButton(checkList, _context.getString(R.string.prosegui), ActSendSurvey.class, false, false);

            } else {
                if (nonconforme_item != 0) {

                    _context.saveCurrentStateSurvey(checkList);

                    // is_same is true when the logged-in USER_ID differs from
                    // S_USER_ID_AP_MANAGER. For example, user 7 with manager 7 gives the action
                    // plan button, while user 7 with manager 9 and AUTOPA gives the send button.
                    if (_context.sp.contains("USER-DATA")) {
                        String responseLogin_string = _context.sp.getString("USER-DATA", null);
                        if (responseLogin_string != null) {
                            SimplyResponseLogin fromJson = _context.gson.fromJson(
                                    responseLogin_string, SimplyResponseLogin.class);
                            if (fromJson.getUSER_ID() != checkList.getS_USER_ID_AP_MANAGER()) {
                                is_same = true;
                            }
                        }
                    }

                    if (checkList.getAUTOPA() && is_same) {
                        _context.setButton(checkList, _context.getString(R.string.prosegui), ActSendSurvey.class, false, false);
                    } else {
                        _context.setButton(checkList, _context.getString(R.string.piano_di_azione), ActActionPlan.class, false, false);

                    }
                } else {
                    // Checklists with no counted non-conformity go straight to the send screen.
                    _context.saveCurrentStateSurvey(checkList);
                    _context.setButton(checkList, _context.getString(R.string.prosegui), ActSendSurvey.class, false, false);
                }
            }

        }


    }


    /**
     * Hands the current item to the details screen through preferences: the whole survey as JSON,
     * including an answer set just before this call, plus the topic and item positions. Only
     * ActChecklistStep2 is asked to open the screen; for ActCompileSheet only the preferences are
     * written.
     */
    private void addInfoResponse(final Item item, int groupPosition, int childPosition) {
        Gson gson = new Gson();
        _context.sp.edit().putString("CURRENT-SURVEY", gson.toJson(this.survey)).apply();
        _context.sp.edit().putInt("CURRENT-TOPIC-POSITION", groupPosition).apply();
        _context.sp.edit().putInt("CURRENT-ITEM-POSITION", childPosition).apply();
        if (_context instanceof ActChecklistStep2) ((ActChecklistStep2) _context).performOnItemClick();
    }


    public ActBase get_context() {
        return _context;
    }

    /**
     * A replacement host must also be ActChecklistStep2 or ActCompileSheet, for the cast in
     * finalizeCheckChange.
     */
    public void set_context(ActBase context) {
        this._context = context;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    /**
     * Returns the live map, so changes made by the caller affect the adapter.
     */
    public HashMap<Integer, HashMap<Integer, String>> getCheckCounter() {
        return checkCounter;
    }

    public void setCheckCounter(HashMap<Integer, HashMap<Integer, String>> checkCounter) {
        this.checkCounter = checkCounter;
    }


    /**
     * Refills the existing list in place, so whoever shares it sees the new topics. results must
     * not be this same list, or clear would empty it before addAll. The list is not refreshed
     * here, so the caller must notify it.
     */
    public void updateList(List<Topic> results) {
        topics.clear();
        topics.addAll(results);
    }

}
