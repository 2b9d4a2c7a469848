/*
 * Runs an action-plan screen made of a list fragment declared in the layout, a detail fragment
 * swapped into the content area on item click, and a bottom bar with up to two buttons. The
 * read-only flag comes from the launching intent's extras and is handed to every new detail
 * fragment. Public methods let other code show or hide the buttons, save the survey and set the
 * title. Back presses first hide a visible detail fragment before leaving the screen.
 */
package com.jalvimex.act;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.fragments.ActionPlanDetailFragment;
import com.jalvimex.fragments.ActionPlanListFragment;
import com.jalvimex.model.CheckList;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;

public class ActActionPlan extends ActBase {

    /**
     * Stays false when the intent has no extras, and getBoolean also returns false when the key is
     * absent.
     */
    private boolean READ_ONLY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_action_plan);
        BindaMenu(this);
        if(getIntent().getExtras() != null){
            READ_ONLY = getIntent().getExtras().getBoolean("MODE_READ_ONLY");
        }

        // The list fragment is looked up by id in the inflated layout, so setContentView must run
        // first; a missing item_list would make the next call fail on null.
        ActionPlanListFragment fragment = (ActionPlanListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.item_list);
        // List items should be given the 'activated' state when touched.
        fragment.setActivateOnItemClick(true);


    }

    public void performOnItemClick() {

        // Each click builds a fresh detail fragment with the current read-only flag; replace drops
        // whatever sat in realContent, and the "Detail" tag is what onBackPressed looks for.
        ActionPlanDetailFragment fragment = ActionPlanDetailFragment
                .newInstance(READ_ONLY);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.realContent, fragment,
                "Detail");
        ft.commit();

    }
    /**
     * Always shows the action button with the given label, but shows the delegate button only when
     * CANDELEGATE allows it. The wrapper gets a 68dp bottom margin so the buttons do not cover
     * content, e.g. 136 pixels at density 2.0.
     */
    public void setButton(final CheckList survey, String label, final Class nextActivity, final boolean is_parziale) {
        final Button buttonActionPlan = (Button) findViewById(R.id.button_action_plan);
        final Button buttonDelega = (Button) findViewById(R.id.button_delega);
        float density = this.getResources().getDisplayMetrics().density;
        int pixel = (int) (68 * density);
        RelativeLayout wrap = (RelativeLayout) findViewById(R.id.wrapper);

        setMargins(wrap, 0, 0, 0, pixel);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(),
                "font/helveticaneueltstd_hv.ttf");
        buttonActionPlan.setTypeface(myTypeface);
        buttonDelega.setTypeface(myTypeface);
        if(AppConstants.CANDELEGATE()) {
            buttonDelega.setVisibility(View.VISIBLE);
            buttonDelega.setText(R.string.DELEGA);
            buttonDelega.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before opening the delegate screen, the survey is stored as JSON under
                    // CURRENT-SURVEY and its state is saved with the flag true.
                    String json = gson.toJson(survey);
                    sp.edit().putString("CURRENT-SURVEY",json).apply();
                    saveCurrentStateSurvey(survey,true);
                    Intent intent = new Intent(ActActionPlan.this,ActDelegateSurvey.class);
                    startActivity(intent);
                }
            });
        }
        buttonActionPlan.setVisibility(View.VISIBLE);
        buttonActionPlan.setText(label);
        buttonActionPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A partial submission must be confirmed in a dialog first; both branches start
                // nextActivity with the same two extras.
                if (is_parziale) {
                    AppUtil.showNormalDialog(ActActionPlan.this, getString(R.string.dialog_label_invia_parziale), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent i = new Intent(ActActionPlan.this, nextActivity);
                            i.putExtra("is_parziale", is_parziale);
                            i.putExtra("is_from_actionplan", true);
                            startActivity(i);
                        }
                    }, null);
                } else {
                    Intent i = new Intent(ActActionPlan.this, nextActivity);
                    i.putExtra("is_parziale", is_parziale);
                    i.putExtra("is_from_actionplan", true);
                    startActivity(i);
                }
            }
        });
    }

    private void setMargins(View v, int l, int t, int r, int b) {
        // Margins change only when the layout params support them; requestLayout makes the new
        // margin take effect.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }
    public void hideButton() {
        Button button = (Button) findViewById(R.id.button_action_plan);
        Button button2 = (Button) findViewById(R.id.button_delega);
        RelativeLayout wrap = (RelativeLayout) findViewById(R.id.wrapper);
        // The wrapper margin is cleared only if the delegate button is already gone, so the space
        // stays while one button is still visible.
        if(button2.getVisibility() == View.GONE) {
            setMargins(wrap,0,0,0,0);
        }
        button.setVisibility(View.GONE);
    }
    public void hideButtonDelega() {
        Button button = (Button) findViewById(R.id.button_delega);
        Button button1 = (Button) findViewById(R.id.button_action_plan);
        RelativeLayout wrap = (RelativeLayout) findViewById(R.id.wrapper);
        // Mirrors hideButton: the margin is reset only once the action button is gone too.
        if(button1.getVisibility() == View.GONE) {
            setMargins(wrap,0,0,0,0);
        }
        button.setVisibility(View.GONE);
    }
    public void saveSurvey(CheckList survey) {
        saveCurrentStateSurvey(survey);
    }
    public void settitle(String localita, String data) {
        showTitleAndSubtitle(localita, data);
    }

    @Override
    public void onBackPressed() {
        // A visible detail fragment is hidden, not removed, and the screen stays; only a later
        // press leaves.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Detail");
        if(fragment != null && fragment.isVisible() ){
            getSupportFragmentManager().beginTransaction().hide(fragment).commit();
        }else {
            // When survey.S_VERBALE_CHIUSO is set, back opens ActHome instead of returning to the
            // previous activity; both paths use fade animations.
            if (survey.S_VERBALE_CHIUSO) {
                startActivity(new Intent(ActActionPlan.this, ActHome.class));
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        }
    }
}
