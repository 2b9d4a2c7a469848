/*
 * Shows the home screen's history tab: a list of stored checklists that can be sorted, searched,
 * opened or deleted. When the host activity was started with extras, only the checklists of the
 * selected contact are loaded; otherwise the full active list is loaded. The sort order picked in
 * the spinner is saved in preferences and restored the next time the view is created, while a
 * search builds a new adapter over the matching subset. A tap sends the checklist to a report, the
 * action plan, the send screen or the survey screen according to its status, and first writes it
 * as JSON under CURRENT-SURVEY. A long press soft-deletes an open checklist and then restarts the
 * activity so the list reloads.
 */
package com.jalvimex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.ActActionPlan;
import com.jalvimex.act.ActHome;
import com.jalvimex.act.ActPdf;
import com.jalvimex.act.ActSendSurvey;
import com.jalvimex.act.ActStartSurvey;
import com.jalvimex.act.ActWebview;
import com.jalvimex.http.response.SimplyResponseLogin;
import com.jalvimex.list.adapter.AdapterStorico;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Contact;
import com.jalvimex.model.Item;
import com.jalvimex.model.Product;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.SurveyList;
import com.jalvimex.model.Topic;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppConfiguration;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.Localizza;
import com.jalvimex.util.file.UtilStoredFiles;
import com.google.gson.Gson;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ActHomeTabStorico extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Full, unfiltered list shared by the three sort methods, which reorder it in place; stays
     * null when nothing was loaded.
     */
    private List<CheckList> checkslist;
    /**
     * Source of checkslist; left null when loading throws outside contact mode.
     */
    private SurveyList list;
    private ListView listview;
    /**
     * Current adapter, replaced by each search; clicks and long presses read rows from it, so
     * positions refer to what is on screen, filtered or not.
     */
    private AdapterStorico adapter;
    public DBManager dbMan;
    public Gson gson;
    /**
     * Index of the last chosen sort order, or -1 when none has been saved yet.
     */
    public int position;
    public SharedPreferences sp;
    /**
     * True when the activity was opened with extras; after a delete it decides whether the list is
     * reloaded for the contact or for everyone.
     */
    private boolean checkListMode;
    private Contact contact;

    /**
     * Filled from CURRENT-SURVEY at creation and overwritten by every long press; the delete
     * confirmation acts on whatever it holds.
     */
    private CheckList survey;
    private List<Sheet> sheets;
    /**
     * Indexes of sheets whose topics are all completed, rebuilt by findSheetCompleted.
     */
    private ArrayList<Integer> sheet_completed;

    private EditText et_query;


    /**
     * Holds the most recent delete or denial dialog.
     */
    public static Dialog dialog;

    /**
     * Progress dialog shown at the start of each tap and dismissed on every navigation path.
     */
    private AlertDialog loadingAlert;

    public ActHomeTabStorico() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_tab_storico, container, false);
        final ActHome act = (ActHome) getActivity();

        gson = new Gson();
        listview = (ListView) view.findViewById(R.id.listview);
        dbMan = new DBManager(((ActHome) getActivity()));
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // -1 means no sort order has been stored.
        position = sp.getInt("CURRENT-STORICO-POSITION", -1);

        // Built once and not cancelable, so the user cannot dismiss it while a tap is still being
        // processed.
        AlertDialog.Builder builderQT = new AlertDialog.Builder(act);
        builderQT.setTitle(getResources().getString(R.string.loading_text))
                .setMessage("0%")
                .setCancelable(false);
        loadingAlert  = builderQT.create();

        // Malformed JSON leaves survey null because the exception is swallowed.
        String json = sp.getString("CURRENT-SURVEY", null);
        if (json!=null){
            try {
                survey = gson.fromJson(json, CheckList.class);
            } catch (Exception e) {

            }
        }

        // Extras mean contact mode: the contact comes from CONTACT-LIST-SELECTED, and if loading
        // its checklists throws, the full active list is used instead.
        Bundle param = act.getIntent().getExtras();
        if(param != null) {
            //pdv mode
            contact = gson.fromJson(param.getString("CONTACT-LIST-SELECTED"), Contact.class);
            checkListMode = true;
            try {
                list = UtilStoredFiles.getSurveyListActive(act, contact);
            } catch (Exception e) {
                list = UtilStoredFiles.getSurveyListActive(act);
            }
        }
        else{
            // Without extras a failure leaves list null, so initialize sets nothing up.
            try {
                list = UtilStoredFiles.getSurveyListActive(act);
            } catch (Exception e) {
            }
        }
        // Must run before the spinner is wired, since the sort methods call notifyDataSetChanged
        // on the adapter that initialize creates; with no checklists, sorting and search are never
        // set up.
        initialize(act);
        if(checkslist != null && checkslist.size() > 0) {

            Spinner sp_order = (Spinner) view.findViewById(R.id.sp_order);
            // The entry order must match the switch below: 0 sorts by date, 1 by status, 2 by
            // name.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(act,
                    R.layout.item_spinner_cover, new String[]{getString(R.string.Data_inizio),
                    getString(R.string.Stato),getString(R.string.Nome)});
            adapter.setDropDownViewResource(R.layout.item_spinner);
            sp_order.setAdapter(adapter);

            // Index 0 is already the spinner's default, and -1 (nothing saved) also leaves the
            // default, so only 1 or 2 need setting.
            if(position > 0) {
                sp_order.setSelection(position);
            }

            sp_order.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    // Each choice sorts checkslist in place and saves its index so the next
                    // onCreateView restores it.
                    switch (pos) {

                        case 0:

                            orderByDate();
                            sp.edit().putInt("CURRENT-STORICO-POSITION", 0).apply();
                            break;
                        case 1:

                            orderByStatus();
                            sp.edit().putInt("CURRENT-STORICO-POSITION", 1).apply();
                            break;
                        case 2:

                            orderByName();
                            sp.edit().putInt("CURRENT-STORICO-POSITION", 2).apply();
                            break;
                        default:
                            break;
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });



            et_query = (EditText) view.findViewById(R.id.et_query);
            et_query.setHint(Localizza.getString("hint_cerca_punto_vendita",R.string.hint_cerca_punto_vendita, act));

            et_query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done reruns the filter; returning false leaves the event unconsumed so the
                    // editor's default action still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        filterCheckList(act);
                    }
                    return false;
                }
            });

            et_query.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit refilters, so the list follows typing even without pressing Done.
                    filterCheckList(act);
                }
            });
        }


        return view;
    }

    public void initialize(ActHome act) {

        // The adapter and the click listeners are set only when at least one checklist exists;
        // otherwise adapter stays null.
        if(list != null && list.getCHECKLISTS() != null && list.getCHECKLISTS().size() > 0) {

            checkslist = list.getCHECKLISTS();

            adapter = new AdapterStorico(act, checkslist, dbMan);


            listview.setAdapter(adapter);
            listview.setOnItemLongClickListener(this);
            listview.setOnItemClickListener(this);

        }
    }

    private void filterCheckList(ActHome act) {
        // Matching is a case-insensitive substring test on title, company, user name and town; for
        // example "rom" matches a town stored as "Roma".
        String query = et_query.getText().toString();

        // An empty query, or no loaded list, restores an adapter over the full list.
        if(!AppUtil.isEmpty(query) && checkslist != null) {

            List<CheckList> checklistsQuery = new ArrayList<CheckList>();

            // Each checklist is added at most once, because the else-if chain stops at the first
            // field that matches. A field that is null is skipped.
            for(int i = 0; i < checkslist.size(); i++) {

                CheckList cl = checkslist.get(i);
                if(cl.getTITLE() != null && cl.getTITLE().toLowerCase(Locale.getDefault()).contains(query.toLowerCase())) {
                    checklistsQuery.add(cl);
                }
                else if(cl.getS_CONTACT_COMPANY() != null && cl.getS_CONTACT_COMPANY().toLowerCase(Locale.getDefault())
                        .contains(query.toLowerCase())) {
                    checklistsQuery.add(cl);
                }
                else if(cl.getS_USER_NAME() != null &&
                        cl.getS_USER_NAME().toLowerCase(Locale.getDefault()).contains(query.toLowerCase())) {
                    checklistsQuery.add(cl);
                }
                else if(cl.getS_CONTACT_TOWN() != null && cl.getS_CONTACT_TOWN().toLowerCase(Locale.getDefault()).contains(query.toLowerCase())) {
                    checklistsQuery.add(cl);
                }
            }
            // The filtered adapter wraps a new list that holds the same CheckList objects.
            adapter = new AdapterStorico(act, checklistsQuery, dbMan);
            listview.setAdapter(adapter);

        }
        else {
            adapter = new AdapterStorico(act, checkslist, dbMan);
            listview.setAdapter(adapter);
        }
    }

    public void orderByName(){

        // Ascending by title, ignoring case; when two titles are equal and their statuses differ,
        // the one with status 1 goes last. For example, two "Audit" rows with statuses 1 and 0 end
        // up as 0, then 1.
        Collections.sort(checkslist, new Comparator<CheckList>(){
            public int compare(CheckList obj1, CheckList obj2) {

                if(obj1.getTITLE().compareToIgnoreCase(obj2.getTITLE()) == 0 && obj1.getS_CHECKLIST_STATUS()!=obj2.getS_CHECKLIST_STATUS()){

                    if(obj1.getS_CHECKLIST_STATUS()==1)
                        return 1;
                    else
                        return -1;
                }
                else
                    return obj1.getTITLE().compareToIgnoreCase(obj2.getTITLE());

            }
        });


        adapter.notifyDataSetChanged();
    }

    public void orderByStatus(){

        // Only status 1 is told apart: it sorts after any other value, while two different non-1
        // statuses compare as equal. Collections.sort is stable, so [1, 0, 2] becomes [0, 2, 1].
        Collections.sort(checkslist, new Comparator<CheckList>(){
            public int compare(CheckList obj1, CheckList obj2) {

                int ob1 = obj1.getS_CHECKLIST_STATUS();
                int ob2 = obj2.getS_CHECKLIST_STATUS();
                if(ob1==ob2){
                    return 0;
                }
                else{
                    if(ob1==1)
                        return 1;
                    else
                        return ob2 == 1 ? -1 : 0;
                }
            }
        });
        adapter.notifyDataSetChanged();
    }

    public void orderByDate(){

        // Newest first: S_DATAINIZIO is parsed as epoch milliseconds, and an earlier date returns
        // 1 so it moves later. For "1000" against "2000", 1000 is before 2000, so the first row
        // goes after the second. Any value that cannot be parsed compares as equal.
        Collections.sort(checkslist, new Comparator<CheckList>() {

            public int compare(CheckList chk1, CheckList chk2) {

                try {
                    Long long1 = Long.parseLong(chk1.getS_DATAINIZIO());
                    Long long2 = Long.parseLong(chk2.getS_DATAINIZIO());

                    Date date1 = new Date(long1);
                    Date date2 = new Date(long2);
                    if(date1.before(date2)){
                        return 1;
                    }else if(date1.after(date2)){

                        return -1;

                    }else{
                        return 0;
                    }
                } catch (Exception e) {
                    return 0;
                }

            }

        });



        adapter.notifyDataSetChanged();
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View container, final int pos, long id) {
        // Shown right away; each branch below dismisses it before leaving or showing an alert.
        loadingAlert.show();
        final ActHome act = (ActHome) getActivity();
        // This local shadows the sp field with the activity's own preferences, which every write
        // in this method uses.
        final SharedPreferences sp = act.getSharedPreferences();
        // Only the GUID is taken from the row; the full checklist is reloaded from the database
        // and its sub-items are filled in, so its sheets and topics are available for
        // serialization and for findSheetCompleted.
        final CheckList checklistSelected = ((dbMan.SURVEYLISTS_getByGuid(adapter.getItem(pos).getS_CHECKLIST_GUID())));
        checklistSelected.loadSubItemsOnDemand(dbMan);


        // Completed and synced: a report should exist on the server or as a local PDF.
        if(checklistSelected.getS_CHECKLIST_STATUS() == 1
                && checklistSelected.isS_CHECKLIST_STATUS_SINCRO()){

            // Local report path: the app files directory, then verbali, then the checklist GUID
            // plus .pdf.
            File verbale = new File(act.getApplicationContext().getFilesDir().getPath() + File.separator + "verbali" + File.separator + checklistSelected.getS_CHECKLIST_GUID() + ".pdf");

            // Online, the server page is opened with the company id (empty if not stored) and the
            // checklist GUID; offline, the local PDF is opened, or an alert appears when the file
            // is missing.
            if(AppUtil.isOnLine(act.getApplicationContext())){
                loadingAlert.dismiss();
                String loadUrl = AppConfiguration.base_url(act.getApplicationContext()) + "creacl.aspx?cid=" + sp.getString("COMPANY_ID", "") + "&clg=" + checklistSelected.getS_CHECKLIST_GUID() + "&save=1";

                Intent intent = new Intent(act, ActWebview.class);

                intent.putExtra("loadurl", loadUrl);
                startActivity(intent);
            }else{
                if(verbale.exists()){
                    loadingAlert.dismiss();
                    String loadUrl = act.getApplicationContext().getFilesDir().getPath() + File.separator + "verbali" + File.separator + checklistSelected.getS_CHECKLIST_GUID() + ".pdf";

                    Intent intent = new Intent(act, ActPdf.class);

                    intent.putExtra("loadurl", loadUrl);
                    act.startActivity(intent);
                }else{
                    loadingAlert.dismiss();
                    new AlertDialog.Builder(act)
                            .setTitle(R.string.label_bozza_alert_title)
                            .setMessage(R.string.verbale_non_disponibile)
                            .setIcon(R.drawable.ico_alert)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
        }else if ((checklistSelected.getS_CHECKLIST_STATUS() == 1
                && !checklistSelected.isS_CHECKLIST_STATUS_SINCRO())){

            loadingAlert.dismiss();
            new AlertDialog.Builder(act)
                    .setTitle(R.string.label_bozza_alert_title)
                    .setMessage(R.string.verbale_non_disponibile)
                    .setIcon(R.drawable.ico_alert)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
        else if ((checklistSelected.getS_CHECKLIST_STATUS() == 0
                && checklistSelected.getS_VERBALE_CHIUSO())){

            new Thread(new Runnable() {

                @Override
                public void run() {

                    String json = gson.toJson(checklistSelected);
                    // apply updates the in-memory preferences at once, so the next screen reading
                    // CURRENT-SURVEY from the same preferences gets this checklist.
                    sp.edit().putString("CURRENT-SURVEY", json).apply();

                    sp.edit().putInt("last_tab", 1).apply();

                    // loadingAlert is dismissed inside findSheetCompleted, not here.
                    findSheetCompleted(checklistSelected);

                }
            }).start();

        }
        else{

            new Thread(new Runnable() {

                @Override
                public void run() {

                    String json = gson.toJson(checklistSelected);
                    sp.edit().putString("CURRENT-SURVEY", json).apply();

                    sp.edit().putInt("last_tab", 1).apply();

                    // Navigation must happen on the UI thread, so it is posted back after the
                    // background write.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loadingAlert.dismiss();
                            Intent intent = new Intent(getActivity(), ActStartSurvey.class);
                            intent.putExtra("is_from_storico", true);
                            startActivity(intent);

                        }
                    });
                }
            }).start();

        }

    }





    /**
     * Verifica quali sheet sono state completate e apre il verbale o il piano d'azione
     *
     * @param survey checklist selezionata
     */
    private void findSheetCompleted(final CheckList survey) {

        // A sheet index is added once, when its last topic is reached with every topic at status
        // 1; for example, topic statuses 1, 1, 1 add the sheet at j = 2, while 1, 0, 1 never add
        // it.
        sheet_completed = new ArrayList<Integer>();

        sheets = survey.getSHEETS();

        // Becomes true as soon as any item is neither conforming nor NOPA, after which the item
        // scan is skipped; hasProductsKO carries this value.
        boolean isAllOk = false;

        for (int i = 0; i < sheets.size(); i++) {

            int topics_completed = 0;
            List<Topic> topics_temp = sheets.get(i).getTOPICS();

            for (int j = 0; j < topics_temp.size(); j++) {
                Topic topic_temp = topics_temp.get(j);
                if (topic_temp.getS_TOPIC_STATUS() == 1)
                    topics_completed++;

                if (topics_completed == topics_temp.size())
                    sheet_completed.add(i);

                if(!isAllOk) {
                    for (int k = 0; k < topic_temp.getITEMS().size(); k++) {
                        Item item = topic_temp.ITEMS.get(k);
                        if (!item.is_conforme() && !item.getNOPA()) {
                            isAllOk = true;
                        }
                    }
                }
            }


        }

        final boolean hasProductsKO = isAllOk;

        // Routing: NOPA on the checklist, or no flagged item, opens the send screen. Otherwise the
        // send screen opens only when AUTOPA is set and the logged-in user is not the action-plan
        // manager; in every other case the action plan opens.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {


                loadingAlert.dismiss();

                if (survey.getNOPA()) {
                    Intent intent = new Intent(getActivity(), ActSendSurvey.class);
                    startActivity(intent);
                } else {

                    if(!hasProductsKO){
                        //Se non sono presenti elementi non conformi, viene aperto il verbale
                        Intent intent = new Intent(getActivity(), ActSendSurvey.class);
                        startActivity(intent);
                    }else {
                        boolean isOtherUser = false;

                        // With no stored USER-DATA, isOtherUser stays false, so a checklist with
                        // flagged items goes to the action plan.
                        if (sp.contains("USER-DATA")) {
                            String json = sp.getString("USER-DATA", null);
                            if (json != null) {
                                SimplyResponseLogin login = gson.fromJson(json, SimplyResponseLogin.class);
                                if (login.getUSER_ID() != survey.getS_USER_ID_AP_MANAGER()) {
                                    isOtherUser = true;
                                }
                            }
                        }

                        if (survey.getAUTOPA() && isOtherUser) {
                            Intent intent = new Intent(getActivity(), ActSendSurvey.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), ActActionPlan.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

    }

    /**
     * Completed checklists, and those whose report is closed, cannot be deleted. The row is read
     * from the adapter, which is the filtered list when a search is active.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View container, int pos, long id) {

        // Kept in the survey field because the confirmation handler acts on it later.
        survey = adapter.getItem(pos);

        if(survey.getS_CHECKLIST_STATUS() == 1 || survey.getS_VERBALE_CHIUSO())
            showAlertDenied();
        else
            showAlertDelete();

        // Returning true consumes the long press, so onItemClick does not also run.
        return true;
    }

    private void showAlertDelete() {

        final ActHome act = (ActHome) getActivity();
        final SharedPreferences sp = act.getSharedPreferences();
        // The activity's database manager and preferences are used here, not this fragment's
        // fields.
        final DBManager dbMan = act.getdbMan();
        dialog = new AlertDialog.Builder(act)
                .setMessage(Html.fromHtml(getString(R.string.vuoi_eliminare_survey_selezionato)))
                .setCancelable(false)
                .setTitle(R.string.Attenzione)
                .setPositiveButton(R.string.Si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dial, int which) {

                        // ELIMINO L' ELENCO DEI PRODOTTI ASSOCIATI ALLA CL
                        if(AppConstants.MODULO_PRODOTTI() && survey != null && survey.getPRODUCTS_ENABLED()) {

                            sp.edit().remove("PROD_SEL_" + survey.getS_CHECKLIST_GUID()).apply();
                            sp.edit().remove("PROD_SEL_FROMAPP_" + survey.getS_CHECKLIST_GUID()).apply();

                            ArrayList<Product> items = dbMan.PROD_SAVED_COMP(survey.getS_CHECKLIST_GUID());
                            if(items.size() > 0) {
                                for(int i = 0; i < items.size(); i++) {
                                    items.get(i).setDATE_MODIFIED(""+Calendar.getInstance().getTimeInMillis());
                                    items.get(i).setDATE_DELETED(""+Calendar.getInstance().getTimeInMillis());
                                }
                                dbMan.PROD_save(items, survey.getS_CHECKLIST_GUID());
                            }
                        }

                        // The delete is soft: S_DATE_DELETED gets the current time in milliseconds
                        // and the checklist is saved again.
                        survey.setS_DATE_DELETED(""+ Calendar.getInstance().getTimeInMillis());
                        UtilStoredFiles.saveSurveyNow(act, survey, false);
                        // Every calendar entry linked to this GUID is unlinked and updated; the
                        // last one changed is also stored as CALENDAR-LIST-SELECTED.
                        List<Calendario> day = dbMan.CALENDARIO_getAll();
                        if (day.size() > 0) {
                            for (Calendario calendario : day) {
                                if (calendario.getS_CHECKLIST_GUID().equals(survey.getS_CHECKLIST_GUID())) {
                                    calendario.setS_CHECKLIST_GUID("");
                                    String json = gson.toJson(calendario);
                                    sp.edit().putString("CALENDAR-LIST-SELECTED", json).apply();
                                    dbMan.CALENDARIO_update(calendario);
                                    sp.edit().putInt("last_tab", 1).apply();
                                }
                            }
                        }

                        // Reloads with the same mode the fragment was created in, contact-specific
                        // or full.
                        SurveyList list1;
                        if(!checkListMode)
                            list1 = UtilStoredFiles.getSurveyListActive(act);
                        else
                            list1 = UtilStoredFiles.getSurveyListActive(act, contact);

                        if (list1 != null && list1.getCHECKLISTS() != null && list1.getCHECKLISTS().size() > 0) {
                            checkslist = list1.getCHECKLISTS();
                            adapter = new AdapterStorico(act, checkslist, dbMan);
                            listview.setAdapter(adapter);
                        }
                        // Restarts the host activity with its own intent and no transition
                        // animation; last_tab set to 1 lets it reopen on this tab.
                        sp.edit().putInt("last_tab", 1).apply();
                        ((ActHome)getActivity()).finish();
                        ((ActHome)getActivity()).overridePendingTransition(0, 0);
                        startActivity(((ActHome)getActivity()).getIntent());
                        ((ActHome)getActivity()).overridePendingTransition(0, 0);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dial, int which) {
                        dial.dismiss();
                    }
                }).show();
    }

    /**
     * @category ALERT WARNING
     */
    private void showAlertDenied() {
        final ActHome act = (ActHome) getActivity();
        // Not cancelable; only the Ok button closes it, and nothing is changed.
        dialog = new AlertDialog.Builder(act)
                .setMessage(Html.fromHtml(getString(R.string.impossibile_eliminare_cl_perche_completa)))
                .setCancelable(false)
                .setTitle(R.string.Attenzione)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
