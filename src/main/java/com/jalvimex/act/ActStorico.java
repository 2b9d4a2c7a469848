/*
 * Shows the stored active surveys as a searchable, sortable list, either all of them or only those
 * for one contact when the launching intent carries extras. onCreate picks the source through
 * UtilStoredFiles, and initialize keeps it in checkslist and puts an adapter on the list view.
 * Searching swaps in an adapter over a matching subset, while the three sorts reorder checkslist
 * in place and refresh the current adapter. A tap serializes the chosen checklist into shared
 * preferences under "CURRENT-SURVEY" and opens ActStartSurvey. A long press on an unfinished
 * survey offers a delete that stamps it deleted, unlinks the selected calendar entry and reloads
 * the list.
 */
package com.jalvimex.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBaseList;
import com.jalvimex.list.adapter.AdapterStorico;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Contact;
import com.jalvimex.model.SurveyList;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.Localizza;
import com.jalvimex.util.file.UtilStoredFiles;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 *
 * Controller storico survey
 *
 */

public class ActStorico extends ActBaseList implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

    /**
     * The adapter now on the list view; filtering and reloading replace it, and both click
     * handlers read rows from it by position.
     */
    private AdapterStorico adapter;

    private SurveyList surveyList;
    /**
     * Full list from surveyList; sorting reorders it in place, and filtering builds separate lists
     * and leaves it whole.
     */
    private List<CheckList> checkslist;

    private EditText et_query;

    /**
     * Built non-cancelable with a "0%" message; onItemClick moves the message through 1%, 50% and
     * 100% and then hides it.
     */
    private AlertDialog loadingAlert;
    /**
     * True when the intent had extras; after a delete it decides which getSurveyListActive
     * overload reloads the list.
     */
    private boolean checkListMode;
    /**
     * Contact parsed from the "CONTACT-LIST-SELECTED" extra, reused to reload the same filtered
     * list after a delete.
     */
    private Contact contact;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.hideKeyboard(this);

        setContentView(R.layout.layout_act_storico);
        BindaMenu(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.loading_text)).setMessage("0%").setCancelable(false);
        loadingAlert = builder.create();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contact = gson.fromJson(extras.getString("CONTACT-LIST-SELECTED"), Contact.class);
            checkListMode = true;
            surveyList = UtilStoredFiles.getSurveyListActive(this,contact);
        }
        else {
            surveyList = UtilStoredFiles.getSurveyListActive(this);
        }

        // initialize must run first because it fills checkslist; when the list is empty the search
        // and sort controls below are never wired and et_query stays null.
        initialize();
        if(checkslist != null && checkslist.size() > 0) {
            Spinner sp_order = (Spinner) findViewById(R.id.sp_order);
            // The label order must match the switch cases: 0 name, 1 status, 2 start date.
            sp_order.setAdapter(new ArrayAdapter(this, R.layout.item_spinner, new String[]{getString(R.string.Nome), getString(R.string.Stato), getString(R.string.Data_inizio)}));
            sp_order.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                public void onItemSelected(android.widget.AdapterView<?> av, View v, int pos, long id) {
                    switch (pos) {
                        case 0:
                            orderByName();
                            break;
                        case 1:
                            orderByStatus();
                            break;
                        case 2:
                            orderByDataInizio();
                            break;

                    }
                }

                public void onNothingSelected(android.widget.AdapterView<?> arg0) {
                }
            });

            findViewById(R.id.b_cerca).setOnClickListener(this);

            et_query = (EditText) findViewById(R.id.et_query);
            et_query.setHint(Localizza.getString("hint_cerca_punto_vendita", R.string.hint_cerca_punto_vendita, this));
            // Returning false leaves the keyboard's own Done handling in place after filtering.
            et_query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        filterCheckList();
                    }
                    return false;
                }
            });

            // Filtering runs after every edit, so clearing the box restores the full list without
            // pressing search.
            et_query.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    filterCheckList();
                }
            });
        }
    }



    /**
     * On a non-empty list it stores the list, attaches a fresh adapter and the long-press handler;
     * otherwise it shows the no-survey error alert and leaves checkslist and adapter null.
     */
    public void initialize(){
        if(surveyList != null && surveyList.getCHECKLISTS() != null && surveyList.getCHECKLISTS().size() > 0){
            checkslist = surveyList.getCHECKLISTS();
            adapter = new AdapterStorico(this, checkslist, dbMan);
            listview.setAdapter(adapter);
            listview.setOnItemLongClickListener(this);
        }
        else{
            AppUtil.showErrorAlert(this, Localizza.getString("dialog_label_no_survey" , R.string.dialog_label_no_survey, this), true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // super.onClick runs first so the shared menu buttons keep working; only the search button
        // is handled here.
        if(view.getId() == R.id.b_cerca) {
            filterCheckList();
        }
    }

    /**
     * Rebuilds the adapter from the query: an empty query, or a null checkslist, shows checkslist
     * as is.
     */
    private void filterCheckList(){
        String querySearch = et_query.getText().toString();

        // Both sides are lower-cased with the default locale, so the match ignores case; for
        // example, the query "Rom" keeps a row whose town is "ROMA".
        if(!AppUtil.isEmpty(querySearch) && checkslist != null){
            ArrayList<CheckList> filterCheckList = new ArrayList<>();
            for (int i = 0;i<checkslist.size();i++) {
                CheckList current = checkslist.get(i);
                // A row matches on the first of title, company, user name or town that holds the
                // query. A field that is null is skipped.
                if(current.getTITLE() != null && current.getTITLE().toLowerCase(Locale.getDefault()).contains(querySearch.toLowerCase())){
                    filterCheckList.add(current);
                }
                else if(current.getS_CONTACT_COMPANY() != null && current.getS_CONTACT_COMPANY().toLowerCase(Locale.getDefault()).contains(querySearch.toLowerCase())){
                    filterCheckList.add(current);
                }
                else if(current.getS_USER_NAME() != null && (current.getS_USER_NAME().toLowerCase(Locale.getDefault()).contains(querySearch.toLowerCase()))){
                    filterCheckList.add(current);
                }
                else if(current.getS_CONTACT_TOWN() != null && current.getS_CONTACT_TOWN().toLowerCase(Locale.getDefault()).contains(querySearch.toLowerCase())){
                    filterCheckList.add(current);
                }
            }
            // The filtered list goes to a new adapter, which clicks read their rows from.
            adapter = new AdapterStorico(this, filterCheckList, dbMan);
            listview.setAdapter(adapter);
        }
        else{
            // Empty query: back to an adapter over the full list.
            adapter = new AdapterStorico(this, checkslist, dbMan);
            listview.setAdapter(adapter);
        }
    }

    /**
     * Sorts by title ignoring case; when two titles tie and the statuses differ, status 1 goes
     * after the other, so "bar" with status 0 comes before "Bar" with status 1.
     */
    public void orderByName(){
        java.util.Collections.sort(checkslist, new Comparator<CheckList>() {


            public int compare(CheckList lhs, CheckList rhs) {
                //se hanno stesso nome e stato diverso
                if(lhs.getTITLE().compareToIgnoreCase(rhs.getTITLE()) == 0 && lhs.getS_CHECKLIST_STATUS() != rhs.getS_CHECKLIST_STATUS()){

                    if(lhs.getS_CHECKLIST_STATUS() == 1){
                        return 1;
                    }
                    else{
                        return -1;
                    }
                }
                else{
                    return lhs.getTITLE().compareToIgnoreCase(rhs.getTITLE());
                }
            }
        });
        // Redraws the list view from the current adapter after the sort.
        adapter.notifyDataSetChanged();
    }

    public void orderByDistance(){

    }

    /**
     * Moves status 1 after every other status; any two other statuses compare equal, and
     * Collections.sort is stable, so statuses [1, 0, 2] become [0, 2, 1].
     */
    public void orderByStatus(){
        java.util.Collections.sort(checkslist, new Comparator<CheckList>() {


            public int compare(CheckList lhs, CheckList rhs) {
                int statoLhs = lhs.getS_CHECKLIST_STATUS();
                int statoRhs = rhs.getS_CHECKLIST_STATUS();

                if(statoLhs == statoRhs){
                    return 0;
                }
                if(statoLhs == 1){
                    return 1;
                }
                return statoRhs == 1 ? -1 : 0;
            }
        });

        adapter.notifyDataSetChanged();
    }


    // not orderByDate: that name is ActBase's sort of the menu list, which BindaMenu runs before this list exists
    public void orderByDataInizio(){

        // Newest first: a later start date returns -1 and goes earlier, so starts "2000" and
        // "1000" sort as 2000 then 1000.
        java.util.Collections.sort(checkslist, new Comparator<CheckList>() {


            public int compare(CheckList lhs, CheckList rhs) {

                // The start date is stored as a string of epoch milliseconds; Long.parseLong
                // throws NumberFormatException for a null or non-numeric value.
                long lhsL = Long.parseLong(lhs.getS_DATAINIZIO());
                long rhsL = Long.parseLong(rhs.getS_DATAINIZIO());

                Date dataLhs = new Date(lhsL);
                Date dataRhs = new Date(rhsL);


                if(dataLhs.before(dataRhs)){
                    return 1;
                }
                else if(dataLhs.after(dataRhs)) {
                    return -1;
                }

                return 0;
            }
        });

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, final int position, long id) {
        // The position is final so the runnable can read it; serializing and storing run on a new
        // thread, separate from the tap handler.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                loadingAlert.setMessage("1%");
                // The position is looked up in the adapter, the filtered list when a search is on.
                CheckList checkListToSend = adapter.getItem(position);
                //prima di procedere devo recuperare subitems gacchè è in json.
                checkListToSend.loadSubItemsOnDemand(dbMan);
                // The JSON carries the subitems loaded just above, so the whole survey travels
                // through preferences.
                String parsedJson = gson.toJson(checkListToSend);

                loadingAlert.setMessage("50%");
                // apply updates the in-memory preferences at once, so the key holds the new survey
                // before ActStartSurvey is started.
                sp.edit().putString("CURRENT-SURVEY", parsedJson).apply();
                loadingAlert.setMessage("100%");
                loadingAlert.hide();

                Intent i = new Intent(ActStorico.this, ActStartSurvey.class);
                startActivity(i);
            }
        });
        t.start();
    }

    @Override
    public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        // The pressed row is kept in survey so the delete dialog's callback can reach it later.
        survey = adapter.getItem(position);
        if(survey.getS_CHECKLIST_STATUS() == 1){
            //survey conclusa,non è possibile eliminarla
            Toast.makeText(this, R.string.impossibile_eliminare_survey, Toast.LENGTH_LONG).show();
        }
        else{
            showAlertDelete();
        }
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }

    /**
     * Confirm dialog; on yes the survey is stamped deleted with the current time in milliseconds
     * as a string and saved through saveSurvey with false.
     */
    private void showAlertDelete(){
        AppUtil.showNormalDialog(this, getString(R.string.vuoi_eliminare_survey), getString(R.string.Attenzione),
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        survey.setS_DATE_DELETED(""+ Calendar.getInstance().getTimeInMillis());
                        UtilStoredFiles.saveSurvey(ActStorico.this , survey, false);

                        // The calendar entry selected in preferences loses its checklist link only
                        // when it points at this survey's GUID, and the change is written back to
                        // both preferences and the database.
                        String obj = sp.getString("CALENDAR-LIST-SELECTED", null);
                        Calendario calendario = gson.fromJson(obj, Calendario.class);

                        //svuoto dettaglio calendario
                        if(calendario != null && calendario.getS_CHECKLIST_GUID().equals(survey.getS_CHECKLIST_GUID())) {
                            calendario.setS_CHECKLIST_GUID("");
                            obj = gson.toJson(calendario);
                            sp.edit().putString("CALENDAR-LIST-SELECTED", obj).apply();

                            UpdateCalendarioDB(calendario);
                        }

                        // The list is reloaded from storage with the same source as onCreate
                        // instead of removing the row in memory; when nothing comes back the
                        // activity finishes.
                        SurveyList activeList;
                        if (!checkListMode)
                            activeList = UtilStoredFiles.getSurveyListActive(ActStorico.this);
                        else
                            activeList = UtilStoredFiles.getSurveyListActive(ActStorico.this,contact);
                        if (activeList != null && activeList.getCHECKLISTS() != null && activeList.getCHECKLISTS().size() > 0) {
                            checkslist = activeList.getCHECKLISTS();
                            adapter = new AdapterStorico(ActStorico.this, checkslist, dbMan);
                            listview.setAdapter(adapter);
                        }
                        else
                            finish();
                    }
                },
                null);

    }
}
