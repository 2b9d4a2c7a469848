/*
 * Lists the sheets of the current checklist and tracks which of them are complete.
 * findSheetCompleted marks a sheet complete when all its topics have status 1 and hands the
 * indexes to the adapter. It shows the finish button only once every sheet is complete, labelled
 * for an action plan when a non-conforming item needs one. It runs on create and again on each
 * resume, so changes made in the sheet editor show up. Tapping a sheet stores its position and
 * opens the editor, and submitting routes either to sending or to the action plan.
 */
package com.jalvimex.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBaseList;
import com.jalvimex.list.adapter.AdapterSheets;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;

import java.util.ArrayList;
import java.util.List;

public class ActSelectSheet extends ActBaseList {

    private AdapterSheets adapter;
    private List<Sheet> sheets;
    private View ll_ora_fine;
    private Button b_termina;
    private ArrayList<Integer> sheet_completed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_select_sheet);
        showSubTitle();
        BindaMenu(this);

        // Without a survey nothing is bound and sheets stays null, which makes onResume skip its
        // refresh.
        if (survey != null)
        {
            sheets = survey.getSHEETS();
            adapter = new AdapterSheets(this, sheets);
            listview.setAdapter(adapter);

            ll_ora_fine = findViewById(R.id.ll_ora_fine);
            ll_ora_fine.setVisibility(View.GONE);
            b_termina = (Button) findViewById(R.id.b_termina);
            findSheetCompleted();
        }

    }

    private void findSheetCompleted()
    {
        boolean not_pa = false;
        sheet_completed = new ArrayList<>();
        for (int i = 0; i < sheets.size(); i++)
        {
            List<Topic> topics = sheets.get(i).getTOPICS();
            int counter = 0;
            for (int f = 0; f < topics.size();f++)
            {
                Topic t = topics.get(f);
                if (t.getS_TOPIC_STATUS() == 1)
                {
                    counter = counter+1;
                }

                // counter can equal topics.size() only at the last topic, so each sheet index is
                // added at most once; with statuses 1,1,1 counter hits 3 at f=2. A sheet with no
                // topics is never marked complete.
                if (counter == topics.size())
                {
                    sheet_completed.add(i);
                }

                // After one non-conforming item without the NOPA flag is found, the rest are not
                // scanned.
                if (!not_pa)
                {
                    for (int e = 0; e < t.getITEMS().size(); e++) {
                        Item item = t.ITEMS.get(e);
                        if (!item.is_conforme() && !item.getNOPA())
                            not_pa = true;
                    }
                }

            }
        }
        adapter.setSheet_completed(sheet_completed);
        adapter.notifyDataSetChanged();

        if (sheet_completed.size() == sheets.size())
        {
            findViewById(R.id.b_termina).setVisibility(View.VISIBLE);
            // The action plan label appears only if the survey itself lacks NOPA and such an item
            // was found.
            if (!survey.getNOPA() && not_pa)
                b_termina.setText(R.string.label_piano_di_azione);
            else
                b_termina.setText(R.string.Continua);
        }
        else {
            findViewById(R.id.b_termina).setVisibility(View.GONE);
            ll_ora_fine.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        if (sheets != null) {
            adapter.updateList(new ArrayList<>(survey.getSHEETS()));
            findSheetCompleted();
        }
    }

    @Override
    protected void submit()
    {
        super.submit();
        if (!surveyIsCompleted)
            saveCurrentStateSurvey(survey);

        // Delegation is needed when the logged-in user is not the action plan manager; with AUTOPA
        // also set the flow goes to ActSendSurvey, otherwise to ActActionPlan.
        boolean to_delegate = !(user.getUSER_ID() == survey.getS_USER_ID_AP_MANAGER()) ;

        if (survey.getAUTOPA() && to_delegate)
        {
            startActivity(new Intent(ActSelectSheet.this, ActSendSurvey.class));
        }
        else
          startActivity(new Intent(ActSelectSheet.this, ActActionPlan.class));
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // The tapped index is persisted under "CURRENT-SHEET-POSITION"; the intent itself carries
        // no extras.
        sp.edit().putInt("CURRENT-SHEET-POSITION", position).apply();
        startActivity(new Intent(ActSelectSheet.this, ActCompileSheet.class));
    }
}
