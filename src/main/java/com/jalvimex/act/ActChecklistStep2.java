/*
 * Runs the second checklist step: a list fragment, a detail fragment tagged "Detail", and a bottom
 * button bar whose action depends on permission flags. setButton chooses what the button does (go
 * back, pick between delegating and closing, delegate only, or close) and reserves 68dp of bottom
 * margin for the bar. Closing can pass through DialogProdotti, which loads products on a
 * background thread, fills in their field labels in getListaProdotti, and lets the user record
 * non-conformity quantities. Each closing path sets S_VERBALE_CHIUSO, stores the survey as JSON
 * under "CURRENT-SURVEY", saves it, opens the target activity and finishes. Topic saves write to
 * the sheet at sheetSelected, which saveCurrentResponseState reads from preferences.
 */
package com.jalvimex.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.jalvimex.MultiSelection.MultiSelectDialogNC;
import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.fragments.ItemDetailFragment;
import com.jalvimex.fragments.ItemListFragment;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Product;
import com.jalvimex.model.Topic;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class ActChecklistStep2 extends ActBase {

    /**
     * Set to true by setButton and to false by HideButton. The back handlers read it to decide
     * whether to restore the 68dp bottom margin after hiding the detail fragment.
     */
    private boolean button_is_visible;
    /**
     * sheetSelected is the index of the sheet that receives topics in
     * saveCurrentStateSurvey(CheckList, List). It starts at 0 and is overwritten from the
     * "CURRENT-SHEET-POSITION" preference in saveCurrentResponseState.
     */
    private int sheetSelected, itemSelected, topicSelected;
    /**
     * A progress dialog built once in onCreate. DialogProdotti shows it, updateLoadingAlertMessage
     * changes its text during loading, and the UI-thread runnable dismisses it.
     */
    private AlertDialog loadingAlert;
    /**
     * Assigned only when DialogProdotti finds at least one product. Until then it stays null.
     */
    public MultiSelectDialogNC multiSelectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_checklist_step2);
        // ALERT LOADING
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user cannot dismiss it while the background
        // product load is running. It is dismissed only from code, once loading ends.
        builder.setMessage(getResources().getString(R.string.caricamento_prodotti))
                .setCancelable(false);
        loadingAlert = builder.create();
        // The cast assumes the layout holds an ItemListFragment with id item_list. Turning on
        // activate-on-click makes the clicked row stay highlighted.
        BindaMenu(ActChecklistStep2.this);

        ((ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list))
                .setActivateOnItemClick(true);


    }

    /**
     * Swaps in a new detail fragment on each call. The "Detail" tag is how setButton, the back
     * handlers and onDestroy find it later.
     */
    public void performOnItemClick() {

        ItemDetailFragment detailFragment = ItemDetailFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.realContent, detailFragment, "Detail");
        ft.commit();

        Button button = (Button) findViewById(R.id.button_step2);
        Button back = (Button) findViewById(R.id.button_back);

        RelativeLayout wrap = (RelativeLayout) findViewById(R.id.wrapper);
        // With the detail shown, the bottom margin that setButton reserved for the button bar is
        // removed.
        setMargins(wrap, 0, 0, 0, 0);
    }

    /**
     * These four save methods pass straight through to the base class's saveCurrentState* methods
     * at the survey, sheet, topic and item level, so fragments can call them on this activity.
     */
    public void saveSurvey(CheckList savedsurvey) {
        saveCurrentStateSurvey(savedsurvey);
    }

    public void saveSheet(CheckList savedsurvey, String sheetguid) {
        saveCurrentStateSurveySheet(savedsurvey, sheetguid);
    }

    public void saveTopic(CheckList savedsurvey, String sheetguid, String topicguid) {
        saveCurrentStateSurveyTopic(savedsurvey, sheetguid, topicguid);
    }

    public void saveItem(CheckList savedsurvey, String sheetguid, String topicguid, String itemguid) {
        saveCurrentStateSurveyItem(savedsurvey, sheetguid, topicguid, itemguid);
    }

    public void settitle(String h, String s) {
        showTitleAndSubtitle(h, s);
    }

    /**
     * TITLE labels the closing action and cls is the activity opened after closing. When hid is
     * true, only the back button is wired. Otherwise the flags pick one of three cases for the
     * main button: a chooser when CANDELEGATE and CANEDITPDA are both true and delegate is false,
     * a delegate-only action when delegate is true, and a plain close in every other case.
     */
    public void setButton(final CheckList survey, String TITLE, final Class cls, boolean hid, final boolean delegate) {

        Button button = (Button) findViewById(R.id.button_step2);
        Button back = (Button) findViewById(R.id.button_back);

        final Typeface tt = Typeface.createFromAsset(getAssets(), "font/helveticaneueltstd_hv.ttf");

        // Converts 68dp into pixels. The int cast truncates: at density 2.0 this gives 136, and at
        // density 1.33 it gives 90.44, which becomes 90.
        int pxheight = (int) (68 * getResources().getDisplayMetrics().density);
        RelativeLayout wrap = (RelativeLayout) findViewById(R.id.wrapper);
        setMargins(wrap, 0, 0, 0, pxheight);

        button.setTypeface(tt);
        back.setTypeface(tt);
        // This is set before the branch, so it becomes true even in the hid case, where the main
        // button's visibility is not touched here.
        button_is_visible = true;

        if (hid) {

            back.setVisibility(View.VISIBLE);
            back.setText(R.string.torna);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back button only finishes the activity. Unlike the close paths, it does
                    // not mark or save the survey.
                    finish();
                }
            });
        } else {

            if (AppConstants.CANDELEGATE() && AppConstants.CANEDITPDA() && !delegate) {

                // SE E' DELEGABILE E POSSO MODIFICARE IL PDA
                button.setText(R.string.prosegui);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The chosen index maps to these entries: 0 delegates and 1 closes under
                        // TITLE. Index 2 (cancel) has no case in the switch, so the dialog closes
                        // and nothing else happens.
                        final CharSequence[] items = {getString(R.string.DELEGA), TITLE, getString(R.string.label_annulla)};
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(new ContextThemeWrapper(ActChecklistStep2.this, R.style.Theme_AppCompat_Light));

                        builder.setTitle(R.string.PDAORDELEGATION);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int item) {

                                switch (item) {
                                    case 0:

                                        ItemDetailFragment detailFragment0 = (ItemDetailFragment) getSupportFragmentManager()
                                                .findFragmentByTag("Detail");
                                        if (detailFragment0 != null) {
                                            // Submitting the detail fragment first lets its
                                            // pending answers reach the survey before the survey
                                            // is serialized.
                                            detailFragment0.submit(survey);
                                        }

                                        String json = gson.toJson(survey);
                                        sp.edit().putString("CURRENT-SURVEY", json).apply();
                                        // The JSON copy goes in preferences and the survey is
                                        // saved with the flag true before ActDelegateSurvey
                                        // starts. In this case the activity is not finished, so
                                        // back returns here.
                                        saveCurrentStateSurvey(survey, true);
                                        startActivity(new Intent(ActChecklistStep2.this, ActDelegateSurvey.class));
                                        break;

                                    case 1:

                                        ItemDetailFragment detailFragment1 = (ItemDetailFragment) getSupportFragmentManager()
                                                .findFragmentByTag("Detail");
                                        if (detailFragment1 != null) {
                                            detailFragment1.submit(survey);
                                        }

                                        // Products are offered only when both MODULO_PRODOTTI and
                                        // MODULO_PRODOTTI_QT_NC are on. Otherwise the user goes
                                        // straight to the close confirmation.
                                        if (AppConstants.MODULO_PRODOTTI() && AppConstants.MODULO_PRODOTTI_QT_NC()) { //SE IL MODULO PRODOTTI E' ATTIVO

                                            DialogProdotti(survey, cls);

                                        } else {

                                            AppUtil.showNormalDialog(ActChecklistStep2.this,
                                                    getString(R.string.dialog_label_confirm_close),
                                                    getString(R.string.dialog_error_title),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            // The flag is set before gson serializes the survey,
                                                            // so both the JSON in preferences and the saved
                                                            // state include it.
                                                            survey.setS_VERBALE_CHIUSO(true);
                                                            String json = gson.toJson(survey);
                                                            sp.edit().putString("CURRENT-SURVEY", json).apply();
                                                            saveCurrentStateSurvey(survey, true);

                                                            startActivity(new Intent(ActChecklistStep2.this, cls));
                                                            // finish() runs after startActivity, so the closed
                                                            // checklist cannot be reached again through back.
                                                            finish();
                                                        }
                                                    }, null);

                                        }

                                        break;
                                }
                            }
                        });
                        builder.show();

                    }
                });
            } else if (delegate) {

                button.setVisibility(View.VISIBLE);
                button.setText(R.string.DELEGA);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ItemDetailFragment detailFragment = (ItemDetailFragment) getSupportFragmentManager()
                                .findFragmentByTag("Detail");
                        if (detailFragment != null) {
                            detailFragment.submit(survey);
                        }

                        String json = gson.toJson(survey);
                        sp.edit().putString("CURRENT-SURVEY", json).apply();
                        saveCurrentStateSurvey(survey, true);
                        // Same as the delegate choice in the chooser: the state is saved and the
                        // activity stays open underneath ActDelegateSurvey.
                        startActivity(new Intent(ActChecklistStep2.this, ActDelegateSurvey.class));
                    }
                });

            } else {

                button.setVisibility(View.VISIBLE);
                button.setText(TITLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ItemDetailFragment detailFragment = (ItemDetailFragment) getSupportFragmentManager()
                                .findFragmentByTag("Detail");
                        if (detailFragment != null) {
                            detailFragment.submit(survey);
                        }

                        // Same split as the chooser's second entry: the product dialog when both
                        // product modules are on, otherwise a direct confirmation.
                        if (AppConstants.MODULO_PRODOTTI() && AppConstants.MODULO_PRODOTTI_QT_NC()) {//SE IL MODULO PRODOTTI E' ATTIVO

                            DialogProdotti(survey, cls);

                        } else {

                            AppUtil.showNormalDialog(ActChecklistStep2.this,
                                    getString(R.string.dialog_label_confirm_close),
                                    getString(R.string.dialog_error_title),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            survey.setS_VERBALE_CHIUSO(true);
                                            String json = gson.toJson(survey);
                                            sp.edit().putString("CURRENT-SURVEY", json).apply();
                                            saveCurrentStateSurvey(survey, true);

                                            startActivity(new Intent(ActChecklistStep2.this, cls));
                                            finish();
                                        }
                                    }, null);

                        }
                    }
                });
            }
        }

        // The margin set at the start of the method is corrected here: if the detail fragment is
        // already visible, the bar's space is released, as in performOnItemClick.
        Fragment fragY = getSupportFragmentManager().findFragmentByTag("Detail");
        if (fragY != null && fragY.isVisible()) {

            setMargins(wrap, 0, 0, 0, 0);

        } else {

            setMargins(wrap, 0, 0, 0, pxheight);
        }
    }

    //DIALOG NON CONFORMITA'
    public void DialogProdotti(final CheckList survey, final Class cls) {

        // The alert is shown on the UI thread before the worker starts, so its messages from
        // updateLoadingAlertMessage have a dialog to update.
        loadingAlert.show();
        //RUNNABLE PER CARICARE I PRODOTTI
        final Runnable task = new Runnable() {

            @Override
            public void run() {

                // Database reads and field lookups run on this worker thread. Only the dialog work
                // below is posted back with runOnUiThread.
                ArrayList<Product> products = dbMan.S_PRODUCTS_getAllForChecklist(survey.getS_CHECKLIST_GUID());
                final ArrayList<Product> fullproducts = getListaProdotti(products);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadingAlert.dismiss();

                        // With no products, the user skips the multi-select dialog and goes
                        // straight to the close confirmation.
                        if (fullproducts.size() > 0) {

                            multiSelectDialog = new MultiSelectDialogNC()
                                    .title(getResources().getString(R.string.b_prodotti))
                                    .titleSize(25).positiveText(getResources().getString(R.string.dialog_done_text))
                                    .negativeText(getResources().getString(R.string.dialog_cancel_text))
                                    .multiSelectList(fullproducts)
                                    .onSubmit(new MultiSelectDialogNC.SubmitCallbackListener() {

                                        @Override
                                        public void onSelected(ArrayList<Integer> selectedIds, ArrayList<Product> selectedNames, String dataString) {

                                            // An empty or null selection does nothing, and the
                                            // user stays on this screen without closing. onCancel
                                            // is also empty, so cancelling has the same effect.
                                            if (selectedNames != null && selectedNames.size() > 0) {

                                                // Each product's non-conformity quantity is
                                                // written through S_PRODUCTS_updateQTA_NC.
                                                for (Product product : selectedNames) {
                                                    // Each product's QTA_NC at submit time is the value
                                                    // written for it, keyed by checklist GUID and
                                                    // product GUID. Unselected products are not written.
                                                    int qtd_nc = product.getQTA_NC();

                                                    dbMan.S_PRODUCTS_updateQTA_NC(survey.getS_CHECKLIST_GUID(), product.getS_PRODUCT_GUID(), qtd_nc);
                                                }

                                                // Quantities are written before the confirmation
                                                // appears, so they stay stored even if the user then
                                                // declines to close.
                                                AppUtil.showNormalDialog(ActChecklistStep2.this,
                                                        getString(R.string.dialog_label_confirm_close),
                                                        getString(R.string.dialog_error_title),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                survey.setS_VERBALE_CHIUSO(true);
                                                                String json = gson.toJson(survey);
                                                                sp.edit().putString("CURRENT-SURVEY", json).apply();
                                                                saveCurrentStateSurvey(survey, true);

                                                                startActivity(new Intent(ActChecklistStep2.this, cls));
                                                                finish();
                                                            }
                                                        }, null);

                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                            // The dialog is shown through the support fragment manager under the
                            // tag "multiSelectDialog".
                            multiSelectDialog.show(getSupportFragmentManager(), "multiSelectDialog");


                        } else {

                            AppUtil.showNormalDialog(ActChecklistStep2.this,
                                    getString(R.string.dialog_label_confirm_close),
                                    getString(R.string.dialog_error_title),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            survey.setS_VERBALE_CHIUSO(true);
                                            String json = gson.toJson(survey);
                                            sp.edit().putString("CURRENT-SURVEY", json).apply();
                                            saveCurrentStateSurvey(survey, true);

                                            startActivity(new Intent(ActChecklistStep2.this, cls));
                                            finish();
                                        }
                                    }, null);

                        }

                    }
                });
            }

        };
        Thread thread = new Thread(task);
        thread.start();

    }

    /**
     * Fills in display labels for up to ten extra fields on each product and returns the products
     * in input order. The returned list holds the same Product objects, changed in place, so its
     * size always equals the input size. This runs on the worker thread from DialogProdotti and
     * reports progress through updateLoadingAlertMessage.
     */
    public ArrayList<Product> getListaProdotti(ArrayList<Product> products) {

        // Field names are global and looked up by slot number 1 to 10. The FROMAPP flags depend on
        // the checklist ID, so one pair of lookups per slot serves every product.
        String F1_NAME = dbMan.FIELD_NAME(1);
        String F2_NAME = dbMan.FIELD_NAME(2);
        String F3_NAME = dbMan.FIELD_NAME(3);
        String F4_NAME = dbMan.FIELD_NAME(4);
        String F5_NAME = dbMan.FIELD_NAME(5);
        String F6_NAME = dbMan.FIELD_NAME(6);
        String F7_NAME = dbMan.FIELD_NAME(7);
        String F8_NAME = dbMan.FIELD_NAME(8);
        String F9_NAME = dbMan.FIELD_NAME(9);
        String F10_NAME = dbMan.FIELD_NAME(10);

        boolean f1_FromApp = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID(), 1);
        boolean f2_FromApp = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID(), 2);
        boolean f3_FromApp = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID(), 3);
        boolean f4_FromApp = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID(), 4);
        boolean f5_FromApp = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID(), 5);
        boolean f6_FromApp = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID(), 6);
        boolean f7_FromApp = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID(), 7);
        boolean f8_FromApp = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID(), 8);
        boolean f9_FromApp = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID(), 9);
        boolean f10_FromApp = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID(), 10);

        new Product();
        ArrayList<Product> fullproducts = new ArrayList<>();

        // The progress text starts at 0 of N, then moves forward by one after each product. For 3
        // products the counter goes 0, 1, 2, 3.
        updateLoadingAlertMessage(getResources().getString(R.string.caricamento_prodotti_di) + " " + 0 + " " + getResources().
                getString(R.string.prodotti_di) + " " + products.size());
        int i = 0;

        //AGGIORNO I PRODOTTI PRENDO I FIELD TITOLI E VALORI DAL DB
        for (Product product : products) {

            // Each slot follows the same rule. If the product has a field index above -1 and the
            // slot is not FROMAPP, the stored value is looked up, and name, value and
            // FROMAPP=false are set only when both name and value are non-empty. A FROMAPP slot
            // gets only its name and FROMAPP=true, with no value. An index of -1 or below on a
            // non-FROMAPP slot leaves the product unchanged.
            if (product.getFIELD1() > -1 && !f1_FromApp) {

                String f1 = dbMan.FIELD_VALUE(product.getFIELD1());

                if (!AppUtil.isEmptyString(F1_NAME) && !AppUtil.isEmptyString(f1)) {
                    product.setFIELD1_NAME(F1_NAME);
                    product.setFIELD1_VALUE(f1);
                    product.setFIELD1_FROMAPP(false);
                }
            } else if (f1_FromApp) {
                if (!AppUtil.isEmptyString(F1_NAME)) {
                    product.setFIELD1_NAME(F1_NAME);
                    product.setFIELD1_FROMAPP(true);
                }
            }

            if (product.getFIELD2() > -1 && !f2_FromApp) {

                String f2 = dbMan.FIELD_VALUE(product.getFIELD2());

                if (!AppUtil.isEmptyString(F2_NAME) && !AppUtil.isEmptyString(f2)) {
                    product.setFIELD2_NAME(F2_NAME);
                    product.setFIELD2_VALUE(f2);
                    product.setFIELD2_FROMAPP(false);
                }
            } else if (f2_FromApp) {
                if (!AppUtil.isEmptyString(F2_NAME)) {
                    product.setFIELD2_NAME(F2_NAME);
                    product.setFIELD2_FROMAPP(true);
                }
            }

            if (product.getFIELD3() > -1 && !f3_FromApp) {

                String f3 = dbMan.FIELD_VALUE(product.getFIELD3());

                if (!AppUtil.isEmptyString(F3_NAME) && !AppUtil.isEmptyString(f3)) {
                    product.setFIELD3_NAME(F3_NAME);
                    product.setFIELD3_VALUE(f3);
                    product.setFIELD3_FROMAPP(false);
                }
            } else if (f3_FromApp) {
                if (!AppUtil.isEmptyString(F3_NAME)) {
                    product.setFIELD3_NAME(F3_NAME);
                    product.setFIELD3_FROMAPP(true);
                }
            }

            if (product.getFIELD4() > -1 && !f4_FromApp) {

                String f4 = dbMan.FIELD_VALUE(product.getFIELD4());

                if (!AppUtil.isEmptyString(F4_NAME) && !AppUtil.isEmptyString(f4)) {
                    product.setFIELD4_NAME(F4_NAME);
                    product.setFIELD4_VALUE(f4);
                    product.setFIELD4_FROMAPP(false);
                }
            } else if (f4_FromApp) {
                if (!AppUtil.isEmptyString(F4_NAME)) {
                    product.setFIELD4_NAME(F4_NAME);
                    product.setFIELD4_FROMAPP(true);
                }
            }

            if (product.getFIELD5() > -1 && !f5_FromApp) {

                String f5 = dbMan.FIELD_VALUE(product.getFIELD5());

                if (!AppUtil.isEmptyString(F5_NAME) && !AppUtil.isEmptyString(f5)) {
                    product.setFIELD5_NAME(F5_NAME);
                    product.setFIELD5_VALUE(f5);
                    product.setFIELD5_FROMAPP(false);
                }
            } else if (f5_FromApp) {
                if (!AppUtil.isEmptyString(F5_NAME)) {
                    product.setFIELD5_NAME(F5_NAME);
                    product.setFIELD5_FROMAPP(true);
                }
            }

            if (product.getFIELD6() > -1 && !f6_FromApp) {

                String f6 = dbMan.FIELD_VALUE(product.getFIELD6());

                if (!AppUtil.isEmptyString(F6_NAME) && !AppUtil.isEmptyString(f6)) {
                    product.setFIELD6_NAME(F6_NAME);
                    product.setFIELD6_VALUE(f6);
                    product.setFIELD6_FROMAPP(false);
                }
            } else if (f6_FromApp) {
                if (!AppUtil.isEmptyString(F6_NAME)) {
                    product.setFIELD6_NAME(F6_NAME);
                    product.setFIELD6_FROMAPP(true);
                }
            }

            if (product.getFIELD7() > -1 && !f7_FromApp) {

                String f7 = dbMan.FIELD_VALUE(product.getFIELD7());

                if (!AppUtil.isEmptyString(F7_NAME) && !AppUtil.isEmptyString(f7)) {
                    product.setFIELD7_NAME(F7_NAME);
                    product.setFIELD7_VALUE(f7);
                    product.setFIELD7_FROMAPP(false);
                }
            } else if (f7_FromApp) {
                if (!AppUtil.isEmptyString(F7_NAME)) {
                    product.setFIELD7_NAME(F7_NAME);
                    product.setFIELD7_FROMAPP(true);
                }
            }

            if (product.getFIELD8() > -1 && !f8_FromApp) {

                String f8 = dbMan.FIELD_VALUE(product.getFIELD8());

                if (!AppUtil.isEmptyString(F8_NAME) && !AppUtil.isEmptyString(f8)) {
                    product.setFIELD8_NAME(F8_NAME);
                    product.setFIELD8_VALUE(f8);
                    product.setFIELD8_FROMAPP(false);
                }
            } else if (f8_FromApp) {
                if (!AppUtil.isEmptyString(F8_NAME)) {
                    product.setFIELD8_NAME(F8_NAME);
                    product.setFIELD8_FROMAPP(true);
                }
            }

            if (product.getFIELD9() > -1 && !f9_FromApp) {

                String f9 = dbMan.FIELD_VALUE(product.getFIELD9());

                if (!AppUtil.isEmptyString(F9_NAME) && !AppUtil.isEmptyString(f9)) {
                    product.setFIELD9_NAME(F9_NAME);
                    product.setFIELD9_VALUE(f9);
                    product.setFIELD9_FROMAPP(false);
                }
            } else if (f9_FromApp) {
                if (!AppUtil.isEmptyString(F9_NAME)) {
                    product.setFIELD9_NAME(F9_NAME);
                    product.setFIELD9_FROMAPP(true);
                }
            }

            if (product.getFIELD10() > -1 && !f10_FromApp) {

                String f10 = dbMan.FIELD_VALUE(product.getFIELD10());

                if (!AppUtil.isEmptyString(F10_NAME) && !AppUtil.isEmptyString(f10)) {
                    product.setFIELD10_NAME(F10_NAME);
                    product.setFIELD10_VALUE(f10);
                    product.setFIELD10_FROMAPP(false);
                }
            } else if (f10_FromApp) {
                if (!AppUtil.isEmptyString(F10_NAME)) {
                    product.setFIELD10_NAME(F10_NAME);
                    product.setFIELD10_FROMAPP(true);
                }
            }

            //AGGIUNGO IL RECORD MODIFICATO
            fullproducts.add(product);
            // Every product is added whether or not any slot was filled, so products with no
            // usable fields still appear in the dialog.
            i++;
            updateLoadingAlertMessage(getResources().getString(R.string.caricamento_prodotti_di) + " " + i + " " +
                    getResources().getString(R.string.prodotti_di) + " " + products.size());

        }
        return fullproducts;
    }

    /**
     * Safe to call from the worker thread: the message change is posted to the UI thread, because
     * the dialog must be updated there.
     */
    private void updateLoadingAlertMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingAlert.setMessage(msg);
            }
        });
    }

    /**
     * Releases the bottom margin and clears button_is_visible, so the back handlers will not
     * restore the 68dp margin later.
     */
    public void HideButton() {

        Button button = (Button) findViewById(R.id.button_step2);
        Button back = (Button) findViewById(R.id.button_back);

        RelativeLayout wrap = (RelativeLayout) findViewById(R.id.wrapper);
        setMargins(wrap, 0, 0, 0, 0);
        button_is_visible = false;
    }

    @Override
    public void onDestroy() {

        // Each fragment is removed only if it is still resumed, before super.onDestroy() runs.
        ItemDetailFragment detailFragment = (ItemDetailFragment) getSupportFragmentManager()
                .findFragmentByTag("Detail");
        if (detailFragment != null && detailFragment.isResumed()) {

            getSupportFragmentManager().beginTransaction().remove(detailFragment).commit();

        }

        ItemListFragment itemListFragment = (ItemListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.item_list);

        if (itemListFragment != null && itemListFragment.isResumed()) {

            getSupportFragmentManager().beginTransaction().remove(itemListFragment)
                    .commit();

        }
        super.onDestroy();
    }

    // Topics without items are marked with status 1
    public void allItemsInGroupIsChecked(CheckList survey, List<Topic> topics) {

        // A topic with an empty ITEMS list gets status 1. Topics that have items keep their
        // current status.
        for (int i = 0; i < topics.size(); i++) {

            if (topics.get(i).getITEMS().size() < 1) {

                topics.get(i).setS_TOPIC_STATUS(1);

            }

            topics.get(i).getS_TOPIC_STATUS();

        }
    }

    public void closekeyboard(View v) {

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard with no extra conditions. It uses the window token of the
        // given view, so v must be attached to a window.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    public void saveCurrentResponseState(List<Topic> topics) {

        // The stored position must be a valid index in SHEETS. Storing it in sheetSelected also
        // points later saveCurrentStateSurvey(CheckList, List) calls at the same sheet.
        sheetSelected = sp.getInt("CURRENT-SHEET-POSITION", -1);
        survey.getSHEETS().get(sheetSelected).setTOPICS(topics);
        saveCurrentStateSurvey(survey);

    }

    private void setMargins(View view, int left, int top, int right, int bottom) {

        // Only views whose layout params support margins are changed; any other view is left
        // alone. requestLayout is needed so the new margins are applied on the next layout pass.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    @Override
    public void saveCurrentStateSurvey(CheckList checklist, List<Topic> topics) {

        // The topics are placed on the sheet at sheetSelected first, and only then is the
        // checklist saved, so the save includes the new topics.
        survey.getSHEETS().get(sheetSelected).setTOPICS(topics);
        // The topics go on the sheet of the survey field, while the checklist passed in is the one
        // saved.
        super.saveCurrentStateSurvey(checklist);
    }

    /**
     * Hides the detail fragment instead of leaving when it is visible, and restores the button
     * bar's margin if the button is showing. The survey argument is not used in the body.
     */
    public void onBackPressed(CheckList survey) {

        Fragment fragX = getSupportFragmentManager().findFragmentByTag("Detail");
        if (fragX != null && fragX.isVisible()) {

            getSupportFragmentManager().beginTransaction().hide(fragX).commit();
            if (button_is_visible) {
                int px = (int) (68 * getResources().getDisplayMetrics().density);
                RelativeLayout wrap = (RelativeLayout) findViewById(R.id.wrapper);
                setMargins(wrap, 0, 0, 0, px);
            }

        } else {

            super.onBackPressed();

        }

    }

    @Override
    public void onBackPressed() {

        // Unlike the overload, this first calls submit() on the detail fragment whenever it
        // exists, even if it is hidden, and only then decides between hiding it and leaving.
        ItemDetailFragment detailFragment = (ItemDetailFragment) getSupportFragmentManager()
                .findFragmentByTag("Detail");

        if (detailFragment != null) {

            detailFragment.submit();

        }

        Fragment fragX = getSupportFragmentManager().findFragmentByTag("Detail");
        if (fragX != null && fragX.isVisible()) {

            // Hiding keeps the fragment attached, so the "Detail" tag still finds it later. The
            // next back press, with the fragment no longer visible, falls through to
            // super.onBackPressed().
            getSupportFragmentManager().beginTransaction().hide(fragX).commit();
            if (button_is_visible) {
                int px = (int) (68 * getResources().getDisplayMetrics().density);
                RelativeLayout wrap = (RelativeLayout) findViewById(R.id.wrapper);
                setMargins(wrap, 0, 0, 0, px);
            }

        } else {

            super.onBackPressed();

        }

    }

}
