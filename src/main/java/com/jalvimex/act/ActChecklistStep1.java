/*
 * Drives the first checklist step: a sheet list fragment plus a bottom button that setButton wires
 * to open ActDelegateSurvey, to close the checklist, or to offer both through a chooser. Closing
 * may first pass through DialogProdotti. That method loads the checklist's products on a worker
 * thread and fills in their extra field names and values in getListaProdotti, posting progress to
 * the loading dialog. It then lets the user pick products whose QTA_NC values are written back.
 * Every close path marks the checklist closed, saves it through saveCurrentStateSurvey, starts the
 * target activity and finishes this one. Sheet clicks lead to step two, resetting the stored topic
 * and item positions on one path.
 */
package com.jalvimex.act;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.jalvimex.MultiSelection.MultiSelectDialogNC;
import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.fragments.SheetListFragment;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Product;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;

import java.util.ArrayList;

public class ActChecklistStep1 extends ActBase {

	/**
	 * Last product picker built by DialogProdotti; each call replaces it with a new instance.
	 */
	public MultiSelectDialogNC multiSelectDialog;
	private int topicSelected;
	private int itemSelected;
	private int sheetSelected;
	/**
	 * Non-cancelable dialog created in onCreate, so DialogProdotti must not run before onCreate.
	 * DialogProdotti shows it, and the UI callback of its worker dismisses it.
	 */
	private android.app.AlertDialog loadingAlert;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_act_checklist_step1);

		android.app.AlertDialog.Builder builder_loading = new android.app.AlertDialog.Builder(this);
		builder_loading.setMessage(getResources().getString(R.string.caricamento_prodotti)).setCancelable(false);
		loadingAlert = builder_loading.create();
		SheetListFragment logFragment;

		BindaMenu(this);
		// The cast fails if the fragment in R.id.item_list is not a SheetListFragment, and a
		// missing fragment gives a null dereference on the next line.
		logFragment = ((SheetListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list));
		logFragment.setActivateOnItemClick(true);

	}

	/**
	 * Shows and configures the step button. TITLE is the close label, cls the activity opened
	 * after closing, and lastsurvey the checklist saved by each click path. Exactly one of three
	 * click behaviours is installed, chosen by the permission flags and DELEGATED.
	 */
	public void setButton(final String TITLE, final Class cls, boolean DELEGATED, final CheckList lastsurvey) {

		Button mButton = (Button) findViewById(R.id.button_step1);
		float scale = getResources().getDisplayMetrics().density;
		// Converts 68dp to pixels for the wrapper's bottom margin, truncating the result: density
		// 2.0 gives 136 px and density 1.5 gives 102 px.
		int dpAsPixels = (int) (68 * scale); // 68dp in pixels
		RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.wrapper);
		setMargins(wrapper, 0, 0, 0, dpAsPixels);
		Typeface tf_light = Typeface.createFromAsset(getAssets(), "font/helveticaneueltstd_hv.ttf");
		mButton.setTypeface(tf_light);
		mButton.setVisibility(View.VISIBLE);
		mButton.setText(TITLE);

		// Chooser branch, taken only when CANDELEGATE and CANEDITPDA both hold and DELEGATED is
		// false. The TITLE text set above is overwritten, but TITLE still labels the close option
		// inside the chooser.
		if (AppConstants.CANDELEGATE() && AppConstants.CANEDITPDA() && !DELEGATED) {

			mButton.setText(R.string.prosegui);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Item order matters. The switch below maps index 0 to delegation and 1 to the
					// close path. Index 2 (cancel) falls to the default case, which does nothing.
					final CharSequence[] items = { getString(R.string.DELEGA), TITLE, getString(R.string.label_annulla) };
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(new ContextThemeWrapper(ActChecklistStep1.this, R.style.Theme_AppCompat_Light));
					builder.setTitle(R.string.PDAORDELEGATION);
					builder.setItems(items, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {

							switch (item) {
							case 0:
								// delega
								saveCurrentStateSurvey(lastsurvey, true);
								// Delegation saves the checklist but does not finish this
								// activity, so back returns here.
								Intent onio = new Intent(ActChecklistStep1.this, ActDelegateSurvey.class);
								startActivity(onio);
								break;

							case 1:


                                // With both product module flags on, closing goes through product
                                // selection first; otherwise it goes straight to the confirmation
                                // dialog.
                                if(AppConstants.MODULO_PRODOTTI()&&AppConstants.MODULO_PRODOTTI_QT_NC())
                                {

                                    //dialog recupero la lista prodotti
                                    DialogProdotti(lastsurvey, cls);

                                }
                                else
                                {
                                    // The checklist is only marked closed and saved inside the
                                    // confirm listener, so nothing changes unless the user
                                    // confirms.
                                    AppUtil.showNormalDialog(ActChecklistStep1.this,getString(R.string.dialog_label_confirm_close), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // setto la CheckList come chiusa
                                            lastsurvey.setS_VERBALE_CHIUSO(true);
                                            saveCurrentStateSurvey(lastsurvey, true);
                                            // apro la prossima attivita'
                                            Intent onio = new Intent(ActChecklistStep1.this, cls);
                                            startActivity(onio);
                                            // Finishing after starting cls removes this step from
                                            // the back stack, unlike the delegation path.
                                            finish();
                                        }
                                    }, null);

                                }


								break;
							default:
								break;
							}

						}
					});
					builder.show();
				}
			});
		}
		else if(DELEGATED) {

			// Delegated branch: the button keeps TITLE as its text, but a click only saves and
			// opens ActDelegateSurvey and never closes the checklist.
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {


					saveCurrentStateSurvey(lastsurvey, true);

					Intent onio = new Intent(ActChecklistStep1.this, ActDelegateSurvey.class);
					startActivity(onio);



				}
			});

		}
		else {
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {


					// Default branch: the same close flow as chooser option 1, without the
					// delegation choice.
					if(AppConstants.MODULO_PRODOTTI()&&AppConstants.MODULO_PRODOTTI_QT_NC())
					{

						//dialog recupero la lista prodotti
						DialogProdotti(lastsurvey, cls);

					}
					else
					{
					AppUtil.showNormalDialog(ActChecklistStep1.this,getString(R.string.dialog_label_confirm_close), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// setto la CheckList come chiusa
								lastsurvey.setS_VERBALE_CHIUSO(true);
								saveCurrentStateSurvey(lastsurvey, true);
								// apro la prossima attivita'
								Intent onio = new Intent(ActChecklistStep1.this, cls);
								startActivity(onio);
								finish();
							}
						}, null);

					}



				}
			});
		}
	}

    /**
     * Shows the loading dialog while products are read and enriched. Back on the UI thread, it
     * either shows the product picker or, with no products, goes straight to the close
     * confirmation.
     */
    public void DialogProdotti(final CheckList lastSurvey,final Class cls)
    {

        loadingAlert.show();
        // The database query and getListaProdotti run on this new thread; every view change is
        // posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<Product> listaprod = dbMan.S_PRODUCTS_getAllForChecklist(lastSurvey.getS_CHECKLIST_GUID());
                final ArrayList<Product> prodotti = getListaProdotti(listaprod);

                // show the product selection on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Dismissed before either dialog appears, whether or not products were
                        // found.
                        loadingAlert.dismiss();

                        // An empty list skips the picker, so with zero products the user only sees
                        // the close confirmation.
                        if(prodotti.size()>0) {
                            multiSelectDialog = new MultiSelectDialogNC()
                                    .title(getResources().getString(R.string.b_prodotti)) //setting title
                                    .titleSize(25)
                                    .positiveText(getResources().getString(R.string.dialog_done_text))
                                    .negativeText(getResources().getString(R.string.dialog_cancel_text))
                                    .multiSelectList(prodotti) // the multi select model list with ids and name
                                    .onSubmit(new MultiSelectDialogNC.SubmitCallbackListener() {
                                        @Override
                                        public void onSelected(ArrayList<Integer> selectedIds, ArrayList<Product> mprodotti, String dataString) {

                                            // Writing and closing only happen when at least one
                                            // product comes back. A null or empty selection writes
                                            // nothing and leaves the checklist open.
                                            if (mprodotti != null && mprodotti.size()>0) {


                                                for (Product pr : mprodotti) {

                                                    // Each returned product's QTA_NC is written for this
                                                    // checklist GUID and product GUID before the
                                                    // confirmation shows, so the quantities stay written
                                                    // even if the user then declines to close.
                                                    int qtant = pr.getQTA_NC();
                                                    //update DB tabella S_PRODUCTS
                                                    dbMan.S_PRODUCTS_updateQTA_NC(lastSurvey.getS_CHECKLIST_GUID(), pr.getS_PRODUCT_GUID(), qtant);


                                                }

                                                //  contesto di proseguo della chiusura del verbale...
                                                AppUtil.showNormalDialog(ActChecklistStep1.this,getString(R.string.dialog_label_confirm_close), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // setto la CheckList come chiusa
                                                        lastSurvey.setS_VERBALE_CHIUSO(true);

                                                        // The closed checklist is stored as JSON under
                                                        // CURRENT-SURVEY before saveCurrentStateSurvey runs,
                                                        // so the stored copy already carries the closed
                                                        // flag.
                                                        String json = gson.toJson(lastSurvey);
                                                        sp.edit().putString("CURRENT-SURVEY", json).apply();

                                                        saveCurrentStateSurvey(lastSurvey, true);
                                                        // apro la prossima attivita'
                                                        Intent onio = new Intent(ActChecklistStep1.this, cls);
                                                        startActivity(onio);
                                                        finish();
                                                    }
                                                }, null);


                                            }


                                        }



                                        // Cancelling the picker writes nothing and leaves the
                                        // checklist open.
                                        @Override
                                        public void onCancel() {

                                        }
                                    });

                            multiSelectDialog.show(getSupportFragmentManager(), "multiSelectDialog");
                        }
                        else
                        {
                            AppUtil.showNormalDialog(ActChecklistStep1.this,getString(R.string.dialog_label_confirm_close), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // setto la CheckList come chiusa
                                    lastSurvey.setS_VERBALE_CHIUSO(true);

                                    String json = gson.toJson(lastSurvey);
                                    sp.edit().putString("CURRENT-SURVEY", json).apply();


                                    saveCurrentStateSurvey(lastSurvey, true);
                                    // apro la prossima attivita'
                                    Intent onio = new Intent(ActChecklistStep1.this, cls);
                                    startActivity(onio);
                                    finish();
                                }
                            }, null);

                        }

                    }
                });
            }
        }).start();


    }

	/**
	 * Fills the name, value and source flag of up to ten extra fields on each product and returns
	 * the same product objects in input order. It posts an "X of N" progress message as it goes.
	 * It runs on the worker thread of DialogProdotti.
	 */
	public ArrayList<Product> getListaProdotti(ArrayList<Product> listaprod) {

		// Slot names come from FIELD_NAME alone, while the FROMAPP flags depend on the
		// CHECKLIST_ID of survey. All twenty lookups happen once before the loop, not per product.
		String FIELD1 = dbMan.FIELD_NAME(1);
		String FIELD2 = dbMan.FIELD_NAME(2);
		String FIELD3 = dbMan.FIELD_NAME(3);
		String FIELD4 = dbMan.FIELD_NAME(4);
		String FIELD5 = dbMan.FIELD_NAME(5);
		String FIELD6 = dbMan.FIELD_NAME(6);
		String FIELD7 = dbMan.FIELD_NAME(7);
		String FIELD8 = dbMan.FIELD_NAME(8);
		String FIELD9 = dbMan.FIELD_NAME(9);
		String FIELD10 = dbMan.FIELD_NAME(10);

		boolean FIELD1_FROMAPP = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID() ,1);
		boolean FIELD2_FROMAPP = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID() ,2);
		boolean FIELD3_FROMAPP = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID() ,3);
		boolean FIELD4_FROMAPP = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID() ,4);
		boolean FIELD5_FROMAPP = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID() ,5);
		boolean FIELD6_FROMAPP = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID() ,6);
		boolean FIELD7_FROMAPP = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID() ,7);
		boolean FIELD8_FROMAPP = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID() ,8);
		boolean FIELD9_FROMAPP = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID() ,9);
		boolean FIELD10_FROMAPP = dbMan.FIELD_FROMAPP(survey.getCHECKLIST_ID() ,10);

		Product pr = new Product();
		int progress=0;
		ArrayList<Product> listaRet = new ArrayList<Product>();

		// Progress starts at 0 and rises by one per product, so 3 products post 0, 1, 2 and 3 of
		// 3. An empty list posts only 0 of 0 and returns an empty list.
		updateLoadingAlertMessage(getResources().getString(R.string.caricamento_prodotti_di)+" "+progress+" "+getResources().getString(R.string.prodotti_di)+" "+listaprod.size());

		for(Product prod : listaprod) {

			// Every slot n follows one rule. If the product's index is above -1 and the slot is
			// not FROMAPP, the value is looked up by that index, and name, value and FROMAPP=false
			// are set only when both name and value are non-empty. Otherwise, if the slot is
			// FROMAPP with a non-empty name, only the name and FROMAPP=true are set. Example:
			// index 7 with name "A" and lookup "B" gives A, B, false; index -1 on a non-FROMAPP
			// slot sets nothing.
			if (prod.getFIELD1() > -1 && !FIELD1_FROMAPP) {

				String valueF1 =  dbMan.FIELD_VALUE(prod.getFIELD1());

				if (!AppUtil.isEmptyString(FIELD1)&& !AppUtil.isEmptyString(valueF1)) {
					prod.setFIELD1_NAME(FIELD1);
					prod.setFIELD1_VALUE(valueF1);
					prod.setFIELD1_FROMAPP(false);
				}

			}
			else if(FIELD1_FROMAPP && !AppUtil.isEmptyString(FIELD1))
			{
				prod.setFIELD1_NAME(FIELD1);
				prod.setFIELD1_FROMAPP(true);
			}
			//f2
			if (prod.getFIELD2() > -1 && !FIELD2_FROMAPP) {

				String valueF2 =  dbMan.FIELD_VALUE(prod.getFIELD2());

				if (!AppUtil.isEmptyString(FIELD2)&& !AppUtil.isEmptyString(valueF2)) {
					prod.setFIELD2_NAME(FIELD2);
					prod.setFIELD2_VALUE(valueF2);
					prod.setFIELD2_FROMAPP(false);
				}

			}
			else if(FIELD2_FROMAPP && !AppUtil.isEmptyString(FIELD2))
			{
				prod.setFIELD2_NAME(FIELD2);
				prod.setFIELD2_FROMAPP(true);
			}
			//f3
			if (prod.getFIELD3() > -1 && !FIELD3_FROMAPP) {

				String valueF3 =  dbMan.FIELD_VALUE(prod.getFIELD3());

				if (!AppUtil.isEmptyString(FIELD3)&& !AppUtil.isEmptyString(valueF3)) {
					prod.setFIELD3_NAME(FIELD3);
					prod.setFIELD3_VALUE(valueF3);
					prod.setFIELD3_FROMAPP(false);
				}

			}
			else if(FIELD3_FROMAPP && !AppUtil.isEmptyString(FIELD3))
			{
				prod.setFIELD3_NAME(FIELD3);
				prod.setFIELD3_FROMAPP(true);
			}
			//f4
			if (prod.getFIELD4() > -1 && !FIELD4_FROMAPP) {

				String valueF4 =  dbMan.FIELD_VALUE(prod.getFIELD4());

				if (!AppUtil.isEmptyString(FIELD4)&& !AppUtil.isEmptyString(valueF4)) {
					prod.setFIELD4_NAME(FIELD4);
					prod.setFIELD4_VALUE(valueF4);
					prod.setFIELD4_FROMAPP(false);
				}

			}
			else if(FIELD4_FROMAPP && !AppUtil.isEmptyString(FIELD4))
			{
				prod.setFIELD4_NAME(FIELD4);
				prod.setFIELD4_FROMAPP(true);
			}
			//f5
			if (prod.getFIELD5() > -1 && !FIELD5_FROMAPP) {

				String valueF5 =  dbMan.FIELD_VALUE(prod.getFIELD5());

				if (!AppUtil.isEmptyString(FIELD5)&& !AppUtil.isEmptyString(valueF5)) {
					prod.setFIELD5_NAME(FIELD5);
					prod.setFIELD5_VALUE(valueF5);
					prod.setFIELD5_FROMAPP(false);
				}

			}
			else if(FIELD5_FROMAPP && !AppUtil.isEmptyString(FIELD5))
			{
				prod.setFIELD5_NAME(FIELD5);
				prod.setFIELD5_FROMAPP(true);
			}
			//f6
			if (prod.getFIELD6() > -1 && !FIELD6_FROMAPP) {

				String valueF6 =  dbMan.FIELD_VALUE(prod.getFIELD6());

				if (!AppUtil.isEmptyString(FIELD6)&& !AppUtil.isEmptyString(valueF6)) {
					prod.setFIELD6_NAME(FIELD6);
					prod.setFIELD6_VALUE(valueF6);
					prod.setFIELD6_FROMAPP(false);
				}

			}
			else if(FIELD6_FROMAPP && !AppUtil.isEmptyString(FIELD6))
			{
				prod.setFIELD6_NAME(FIELD6);
				prod.setFIELD6_FROMAPP(true);
			}
			//f7
			if (prod.getFIELD7() > -1 && !FIELD7_FROMAPP) {

				String valueF7 =  dbMan.FIELD_VALUE(prod.getFIELD7());

				if (!AppUtil.isEmptyString(FIELD7)&& !AppUtil.isEmptyString(valueF7)) {
					prod.setFIELD7_NAME(FIELD7);
					prod.setFIELD7_VALUE(valueF7);
					prod.setFIELD7_FROMAPP(false);
				}

			}
			else if(FIELD7_FROMAPP && !AppUtil.isEmptyString(FIELD7))
			{
				prod.setFIELD7_NAME(FIELD7);
				prod.setFIELD7_FROMAPP(true);
			}
			//f8
			if (prod.getFIELD8() > -1 && !FIELD8_FROMAPP) {

				String valueF8 =  dbMan.FIELD_VALUE(prod.getFIELD8());

				if (!AppUtil.isEmptyString(FIELD8)&& !AppUtil.isEmptyString(valueF8)) {
					prod.setFIELD8_NAME(FIELD8);
					prod.setFIELD8_VALUE(valueF8);
					prod.setFIELD8_FROMAPP(false);
				}

			}
			else if(FIELD8_FROMAPP && !AppUtil.isEmptyString(FIELD8))
			{
				prod.setFIELD8_NAME(FIELD8);
				prod.setFIELD8_FROMAPP(true);
			}
			//f9
			if (prod.getFIELD9() > -1 && !FIELD9_FROMAPP) {

				String valueF9 =  dbMan.FIELD_VALUE(prod.getFIELD9());

				if (!AppUtil.isEmptyString(FIELD9)&& !AppUtil.isEmptyString(valueF9)) {
					prod.setFIELD9_NAME(FIELD9);
					prod.setFIELD9_VALUE(valueF9);
					prod.setFIELD9_FROMAPP(false);
				}

			}
			else if(FIELD9_FROMAPP && !AppUtil.isEmptyString(FIELD9))
			{
				prod.setFIELD9_NAME(FIELD9);
				prod.setFIELD9_FROMAPP(true);
			}
			//f10
			if (prod.getFIELD10() > -1 && !FIELD10_FROMAPP) {

				String valueF10 =  dbMan.FIELD_VALUE(prod.getFIELD10());

				if (!AppUtil.isEmptyString(FIELD10)&& !AppUtil.isEmptyString(valueF10)) {
					prod.setFIELD10_NAME(FIELD10);
					prod.setFIELD10_VALUE(valueF10);
					prod.setFIELD10_FROMAPP(false);
				}

			}
			else if(FIELD10_FROMAPP && !AppUtil.isEmptyString(FIELD10))
			{
				prod.setFIELD10_NAME(FIELD10);
				prod.setFIELD10_FROMAPP(true);
			}



			// Every product is added, even one with no field set, so the result has the same size
			// as the input.
			listaRet.add(prod);
			progress++;
			// Called from the worker thread, so the progress message is posted to the UI thread.
			updateLoadingAlertMessage(getResources().getString(R.string.caricamento_prodotti_di)+" "+progress+" "+getResources().getString(R.string.prodotti_di)+" "+listaprod.size());
		}

		return listaRet;
	}

	/**
	 * Posts the text to the UI thread because getListaProdotti calls this from the worker thread;
	 * messages are applied in the order posted.
	 */
	private void updateLoadingAlertMessage(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingAlert.setMessage(msg);
			}
		});
	}

	public void HideButton() {

		Button mButton = (Button) findViewById(R.id.button_step1);
		// GONE removes the button from the layout, but the 68dp margin that setButton put on
		// wrapper is not reset here.
		mButton.setVisibility(View.GONE);

	}

	public void performOnItemClick() {

		// The sheet position is read from preferences, and topic, item and index are reset to 0
		// before step two starts, so step two finds zero positions.
		sheetSelected = sp.getInt("CURRENT-SHEET-POSITION", 0);
		sp.edit().putInt("CURRENT-TOPIC-POSITION", 0).apply();
		sp.edit().putInt("CURRENT-ITEM-POSITION", 0).apply();
		sp.edit().putInt("CURRENT-ITEM-INDEX", 0).apply();
		Intent onio = new Intent(ActChecklistStep1.this, ActChecklistStep2.class);
		startActivity(onio);
	}

	/**
	 * Unlike performOnItemClick, the stored positions are not reset, so step two sees whatever
	 * positions are already saved.
	 */
	public void performChildClick() {
		Intent onio = new Intent(ActChecklistStep1.this, ActChecklistStep2.class);
		startActivity(onio);

	}

	public void saveSurvey(CheckList lastsurvey) {

		// Calls the single-argument saveCurrentStateSurvey, while every click path in setButton
		// passes true as a second argument.
		saveCurrentStateSurvey(lastsurvey);
	}

	public void settitle(String A, String B) {

		showTitleAndSubtitle(A, B);
	}

	private void setMargins(View view, int left, int top, int right, int bottom) {
		// Only views whose layout params support margins are changed; others are left as they are,
		// and requestLayout makes the new margins take effect.
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			p.setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}
}
