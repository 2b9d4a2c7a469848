/*
 * Opens an inspection checklist that is stored as JSON under the "CURRENT-SURVEY" preference and
 * starts it. The screen shows the checklist's cover form, its product selection, the start date
 * and the start location. onCreate loads the survey and builds one form row per cover field from
 * the COVERFIELDS JSON. It may first copy values from the single earlier completed checklist,
 * binds products on a worker thread and looks up the location. The start button copies the row
 * values back into the JSON through AggiornoJson and checks required fields with IsValidCover. On
 * a worker thread it then fills in GUID, user, contact, answers and product records, saves
 * everything and opens step 1 or step 2. Photos and signatures come back through onActivityResult,
 * using preference keys that name the target cover field, and the onResume that follows rebuilds
 * those rows.
 */
package com.jalvimex.act;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvimex.CustomTextView;
import com.jalvimex.MultiSelection.MultiSelectDialogNC;
import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Checklist_Attachments;
import com.jalvimex.model.Contact;
import com.jalvimex.model.Cover;
import com.jalvimex.model.CoverFactory;
import com.jalvimex.model.Item;
import com.jalvimex.model.Product;
import com.jalvimex.model.SurveyList;
import com.jalvimex.model.Topic;
import com.jalvimex.util.AppConfiguration;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.Localizza;
import com.jalvimex.util.MyExceptionHandler;
import com.jalvimex.util.file.UtilStoredFiles;
import com.google.android.flexbox.FlexboxLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The survey, sp, gson, dbMan, user and surveyIsCompleted members, and saveCurrentStateSurvey and
 * UpdateCalendarioDB, are not declared in this class and are reached through ActBase. sp is used
 * as SharedPreferences, gson maps model objects to and from JSON, and dbMan answers the database
 * queries.
 */
public class ActStartSurvey extends ActBase {

    private LinearLayout formLayout;
    private TextView et_giorno, et_mese, et_anno, et_ora, et_minuti, et_ispettore, btn_punti_di_ispezione, btn_checklist, btn_copertina;
    private Button b_prodotti, b_last_survey, b_attachments;
    private RelativeLayout form_wrapper, ll_prodotti;
    private LinearLayout ll_localization;
    private ProgressBar progress_loc;
    private LinearLayout lv_prodotti;
    private CustomTextView tv_nomechecl, tv_pdi, tv_indirizzo_loc, tv_latlong, tv_lat, tv_long;
    /**
     * A single progress dialog, built in onCreate and reused for every step. Worker threads change
     * it only through showLoadingAlert and updateLoadingAlertMessage, or inside runOnUiThread
     * blocks, never directly.
     */
    private AlertDialog loadingAlert;
    private TextView tv_data_inizio, tv_ora_inizio, tv_ispettore;
    private ImageView icon_refresh;
    /**
     * Both come from the launching intent's "is_from_cal" and "is_from_storico" extras.
     * is_from_cal decides whether the calendar entry is updated in the database after starting.
     * Either flag makes the back button simply finish the screen, without the fade animation.
     */
    private boolean is_from_cal, is_from_storico;
    /**
     * The full product catalogue for this checklist. It is loaded and enriched on the first tap of
     * the products button, then reused on later taps with the current draft values laid over it
     * each time.
     */
    private ArrayList<Product> productsArray;
    /**
     * Created again on each tap of the products button. onActivityResult forwards scan results
     * into it, so it stays null until the dialog has been opened at least once.
     */
    public MultiSelectDialogNC multiSelectDialog;
    /**
     * The current product selection. It is filled from the saved, non-deleted products of this
     * checklist run the first time BindaProdotti runs, and replaced by each non-empty submit of
     * the selection dialog. The start button reads it for the minimum-count check, and
     * inizzializzo reads it to build the product records to save.
     */
    private ArrayList<Product> draftProductsArray;
    /**
     * Request code passed to requestPermissions when getLocation finds no location permission.
     */
    private static final int REQUEST_LOCATION = 1;
    LocationManager locationManager;
    /**
     * The listener currently registered for location updates. It is kept so getLocation can remove
     * the previous listener before registering a new one, and so onDestroy can unregister it.
     */
    private LocationListener locListener;
    /**
     * The last coordinates seen, written by getLocation and its listener and read by the geocoding
     * code. Both start at 0.0, which the display branches treat as no position.
     */
    double lattitude, longitude;
    /**
     * The survey list for the current contact and its checklists. They are used only while
     * onCreate picks out the earlier completed checklists.
     */
    private SurveyList list;
    private List<CheckList> checkslist;
    private final String IMAGE_DIRECTORY_NAME = "TMP-PHOTO-CHECKER.jpg";

    /**
     * The start time in milliseconds, as decimal text. onCreate sets it to now, restoreDateTime
     * replaces it with the stored start when resuming, and inizzializzo writes it into the survey.
     */
    private String dataInizio;
    /**
     * False during onCreate, so the onResume that immediately follows creation only sets it to
     * true. Every later onResume rebuilds the cover rows, products and location.
     */
    boolean shouldExecuteOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shouldExecuteOnResume = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_start_survay);

        // Uncaught exceptions on threads without their own handler go to MyExceptionHandler, which
        // receives this activity class.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, ActStartSurvey.class));

        Typeface face_hv = Typeface.createFromAsset(getAssets(), "font/helveticaneueltstd_hv.ttf");
        Typeface face_roman = Typeface.createFromAsset(getAssets(), "font/helveticaneueltstd_roman.ttf");

        AppUtil.hideKeyboard(this);
        showSubTitle();
        BindaMenu(this);

        // The dialog cannot be dismissed by the user and starts at "0%". Code shows it, dismisses
        // it and rewrites its message as the work moves on.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.loading_text)).setMessage("0%").setCancelable(false);
        loadingAlert = alert.create();

        // A parse failure is swallowed, which leaves survey as it was before this point.
        String json = sp.getString("CURRENT-SURVEY", null);
        if(json != null) {
            try {
                this.survey = gson.fromJson(json, CheckList.class);
            }catch(Exception ex) {};

            // Status 1 marks a completed checklist. When it is set, InitializeCoverfields disables
            // the text, drop-down, numeric and checkbox inputs while still showing their values.
            surveyIsCompleted = (this.survey != null && this.survey.getS_CHECKLIST_STATUS() == 1) ? true : false;
        }

        // If no contact matches the survey's contact id, an alert offers to open the contact list.
        // The rest of onCreate still runs, and the later contact-based steps are skipped.
        Contact contact = dbMan.CONTACTS_get(this.survey.getS_CONTACT_ID());
        if(contact == null)
        {
            AlertDialog alertbozza = new AlertDialog.Builder(ActStartSurvey.this)
                    .setTitle(R.string.label_bozza_alert_title)
                    .setMessage(Localizza.getString("label_alert_message_pdi", R.string.label_alert_message_pdi, ActStartSurvey.this))
                    .setIcon(R.drawable.ico_alert).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent = new Intent(ActStartSurvey.this, ActContactList.class);
                            startActivity(intent);
                        }
                    }).show();
        }

        // Used by localize, RefreshLoc and onDestroy. getLocation fetches its own manager instance
        // instead.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        ll_prodotti = (RelativeLayout) findViewById(R.id.ll_prodotti);
        b_prodotti = (Button) findViewById(R.id.b_prodotti);
        lv_prodotti = (LinearLayout) findViewById(R.id.lv_prodotti);
        b_last_survey = (Button) findViewById(R.id.b_last_survey);
        b_attachments = (Button) findViewById(R.id.b_attachments);

        formLayout = (LinearLayout) findViewById(R.id.formLayout);
        ll_localization = (LinearLayout) findViewById(R.id.ll_localization);
        btn_punti_di_ispezione = (TextView) findViewById(R.id.btn_punti_di_ispezione);
        btn_checklist = (TextView) findViewById(R.id.btn_checklist);
        btn_copertina = (TextView) findViewById(R.id.btn_copertina);

        btn_punti_di_ispezione.setTypeface(face_hv);
        btn_punti_di_ispezione.setText(Localizza.getString("punti_di_ispezione", R.string.punti_di_ispezione, this));
        btn_checklist.setTypeface(face_hv);
        btn_copertina.setTypeface(face_hv);

        form_wrapper = (RelativeLayout) findViewById(R.id.form_wrapper);
        tv_data_inizio = (TextView)findViewById(R.id.tv_data_inizio);
        tv_ora_inizio = (TextView)findViewById(R.id.tv_ora_inizio);
        tv_ispettore = (TextView)findViewById(R.id.tv_ispettore);
        tv_nomechecl = (CustomTextView)findViewById(R.id.tv_nomechecl);
        tv_pdi = (CustomTextView)findViewById(R.id.tv_pdi);
        tv_indirizzo_loc = (CustomTextView)findViewById(R.id.tv_indirizzo_loc);
        tv_latlong = (CustomTextView)findViewById(R.id.tv_latlong);
        tv_latlong = (CustomTextView)findViewById(R.id.tv_latlong);
        tv_lat = (CustomTextView)findViewById(R.id.tv_lat);
        tv_long = (CustomTextView)findViewById(R.id.tv_long);
        progress_loc = (ProgressBar)findViewById(R.id.progress_loc);
        icon_refresh = (ImageView)findViewById(R.id.icon_refresh);
        // Each tap starts a new delayed location lookup. RefreshLoc hides the icon while a lookup
        // is in progress.
        icon_refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RefreshLoc();
            }
        });

        tv_data_inizio.setTypeface(face_roman);
        tv_ora_inizio.setTypeface(face_roman);
        tv_ispettore.setTypeface(face_roman);
        b_last_survey.setTypeface(face_hv);
        b_attachments.setTypeface(face_hv);
        tv_nomechecl.setTypeface(face_hv);
        tv_pdi.setTypeface(face_hv);
        tv_indirizzo_loc.setTypeface(face_hv);
        tv_latlong.setTypeface(face_roman);
        b_prodotti.setTypeface(face_hv);

        // BindaProdotti reads survey and writes into ll_prodotti, b_prodotti and lv_prodotti. It
        // must therefore run after the survey is loaded and those views are bound.
        BindaProdotti();

        // localize writes into the location views bound above and checks the start position
        // already stored in the survey.
        localize();

        this.tv_nomechecl.setText(this.survey.getTITLE());

        if(contact != null) {
            this.tv_pdi.setText(contact.getCOMPANY());
        }

        btn_punti_di_ispezione.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ActStartSurvey.this, ActContactList.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

        btn_checklist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ActStartSurvey.this, ActCheckList.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

        if (contact != null) {
            // Earlier checklists are looked up only when a contact exists. With no contact,
            // checkslist_res stays empty and the last-survey button is hidden below.
            list = UtilStoredFiles.getSurveyListActiveCopertina(this, contact);
            if(list != null && list.getCHECKLISTS() != null && list.getCHECKLISTS().size() > 0) {
                checkslist = list.getCHECKLISTS();
                for (int i = 0; i < checkslist.size(); i++) {
                    // Keeps earlier runs of the same checklist id that are both synchronised and
                    // completed (status 1). Example: three stored runs of id 12, one completed and
                    // synced, one completed but not synced, and one open; only the first is kept.
                    if (this.survey.getCHECKLIST_ID() == checkslist.get(i).getCHECKLIST_ID())
                    {
                        if(checkslist.get(i).isS_CHECKLIST_STATUS_SINCRO() && checkslist.get(i).getS_CHECKLIST_STATUS() == 1)
                            checkslist_res.add(checkslist.get(i));
                    }
                }
            }
        }

        // handle verbale list
        if(checkslist_res != null)
        {
            // Zero matches hide the button. Exactly one match enables value copying and the report
            // viewer. Two or more matches also hide it.
            if(checkslist_res.size() == 0) {
                b_last_survey.setVisibility(View.GONE);
            }

                else if(checkslist_res.size() == 1)
                    {
                       // Cover values are copied from the earlier run only when the module is on
                       // and this survey has no S_DATAINIZIO yet. A resumed survey therefore keeps
                       // what the user already entered. This copy must happen before
                       // InitializeCoverfields runs further down, or the copied values would not
                       // appear in the form.
                       if(AppConstants.MODULO_COPIA_COPERTINA_PRECEDENTE() && this.survey.getS_DATAINIZIO() == null) {
                           try {
                                String prevcovervalue = checkslist_res.get(0).getCOVERFIELDS();
                               String curentcovervalue = this.survey.getCOVERFIELDS();
                               MatchCoverfields(prevcovervalue, curentcovervalue);
                            } catch (CoverFactory.Exception e) {
                              e.printStackTrace();
                            }
                        }

                        b_last_survey.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // The local copy of the earlier report lives under files/verbali
                                // in app storage, named after that run's checklist GUID with a
                                // .pdf extension.
                                File pdf = new File(getApplicationContext().getFilesDir().getPath() + File.separator + "verbali" + File.separator + checkslist_res.get(0).getS_CHECKLIST_GUID() + ".pdf");

                                // Online, the report page opens in ActWebview even when a local
                                // PDF exists. Its URL carries the company id from preferences, the
                                // earlier checklist GUID and save=1. Offline, the local PDF is
                                // shown if it exists; otherwise an alert says the report is not
                                // available.
                                if (AppUtil.isOnLine(getApplicationContext())) {
                                    String url = AppConfiguration.base_url(getApplicationContext()) + "creacl.aspx?cid=" + sp.getString("COMPANY_ID", "") + "&clg=" + checkslist_res.get(0).getS_CHECKLIST_GUID() + "&save=1";
                                    Intent intent = new Intent(ActStartSurvey.this, ActWebview.class);
                                    intent.putExtra("loadurl", url);
                                    startActivity(intent);
                                } else if (pdf.exists()) {
                                    String loadurl = getApplicationContext().getFilesDir().getPath() + File.separator + "verbali" + File.separator + checkslist_res.get(0).getS_CHECKLIST_GUID() + ".pdf";
                                    Intent intent = new Intent(ActStartSurvey.this, ActPdf.class);
                                    intent.putExtra("loadurl", loadurl);
                                    startActivity(intent);
                                } else {
                                    android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(ActStartSurvey.this)
                                            .setTitle(R.string.label_bozza_alert_title)
                                            .setMessage(R.string.verbale_non_disponibile)
                                            .setIcon(R.drawable.ico_alert).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                }
                                            });
                                    alert.show();

                                }


                            }
                        });
                    }

                    else
                    {
                        b_last_survey.setVisibility(View.GONE);
                    }
        }
        else
        {
            b_last_survey.setVisibility(View.GONE);
        }

        // The attachments button is shown only when the database holds at least one attachment for
        // this checklist id.
        ArrayList<Checklist_Attachments> lista = dbMan.Checklist_Attachments_getByChecklistId(this.survey.getCHECKLIST_ID());
        if (lista != null && lista.size() > 0)
            b_attachments.setVisibility(View.VISIBLE);
        else
            b_attachments.setVisibility(View.GONE);

        b_attachments.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The checklist id and an IS_FROM_ITEM value of "false" are handed to
                // ActAttachments through preferences rather than intent extras, so they are
                // written before it starts.
                sp.edit().putInt("CURRENT-CHECKLIST-ID", survey.getCHECKLIST_ID()).apply();
                sp.edit().putString("IS_FROM_ITEM", "false").apply();

                Intent intent = new Intent(ActStartSurvey.this, ActAttachments.class);
                startActivity(intent);

            }
        });

        try {
            // Built once with rebind false, which appends exactly one row per cover field to
            // formLayout, in cover order. Later rebinds replace photo and signature rows by index
            // and depend on that one-to-one order.
            this.InitializeCoverfields(false);
        } catch (CoverFactory.Exception e) {
            e.printStackTrace();
        }

        Intent myIntent = getIntent();
        is_from_cal = myIntent.getBooleanExtra("is_from_cal", false);
        is_from_storico = myIntent.getBooleanExtra("is_from_storico", false);

        // Defaults to the current time. If the survey already has a start, restoreDateTime below
        // replaces both this value and the displayed date.
        this.dataInizio = "" + Calendar.getInstance().getTimeInMillis();

        this.et_giorno = (TextView)findViewById(R.id.et_giorno);
        this.et_mese = (TextView)findViewById(R.id.et_mese);
        this.et_anno = (TextView)findViewById(R.id.et_anno);
        this.et_ora = (TextView)findViewById(R.id.et_ora);
        this.et_minuti = (TextView)findViewById(R.id.et_minuti);
        this.et_ispettore = (TextView)findViewById(R.id.et_ispettore);

        this.et_giorno.setTypeface(face_hv);
        this.et_mese.setTypeface(face_hv);
        this.et_anno.setTypeface(face_hv);
        this.et_ora.setTypeface(face_hv);
        this.et_minuti.setTypeface(face_hv);
        this.et_ispettore.setTypeface(face_hv);

        // Shows the current date and time first. The check that follows overwrites the display
        // with the stored start when the survey is being resumed.
        setDateTimeNow();

        if(this.survey != null && this.survey.getS_DATAINIZIO() != null)
            restoreDateTime(this.survey.getS_DATAINIZIO());

        Button button_start = (Button) findViewById(R.id.button_start);
        button_start.setTypeface(face_hv);
        // The same S_DATAINIZIO test that chooses restoreDateTime also chooses the resume or start
        // label.
        if(this.survey != null && this.survey.getS_DATAINIZIO() != null)
            button_start.setText(R.string.riprendi);
        else
            button_start.setText(R.string.inizia);

        button_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog is shown on the UI thread before the worker starts. It is dismissed
                // by either the too-few-products dialog below or by inizzializzo when it finishes.
                showLoadingAlert(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // With products enabled, starting requires at least the per-checklist
                        // minimum number of selected products. Otherwise inizzializzo runs
                        // straight away.
                        if(AppConstants.MODULO_PRODOTTI() && ActStartSurvey.this.survey != null && ActStartSurvey.this.survey.getPRODUCTS_ENABLED()) {
                            int MIN_SELEZIONATI = dbMan.PROD_MIN(survey.getCHECKLIST_ID());

                            String toastMessage = null;

                            // Chooses the plural wording when the minimum is above 1. Example: a
                            // minimum of 3 gives the "options" text, while a minimum of 1 or 0
                            // gives the "option" text.
                            if (MIN_SELEZIONATI > 1)
                                toastMessage = getResources().getString(R.string.please_select_atleast) + " " + MIN_SELEZIONATI + " " + getResources().getString(R.string.options);
                            else
                                toastMessage = getResources().getString(R.string.please_select_atleast) + " " + MIN_SELEZIONATI + " " + getResources().getString(R.string.option);

                            updateLoadingAlertMessage("1%");

                            // The count comes from a copy of draftProductsArray. A minimum of 0
                            // always passes, because a list size is never below 0.
                            ArrayList<Product> defaultProducts = new ArrayList<>(draftProductsArray);
                            // With too few products, the loading dialog is dismissed and a
                            // non-cancellable dialog shows the message as its title. Nothing is
                            // saved and inizzializzo does not run.
                            if (defaultProducts.size() < MIN_SELEZIONATI) {
                                final String newError = toastMessage;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingAlert.dismiss();

                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ActStartSurvey.this);
                                        builder1.setTitle(newError)
                                                .setCancelable(false)
                                                .setPositiveButton(getResources().getString(R.string.label_ok),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                            }
                                                        });

                                        AlertDialog alert11 = builder1.create();
                                        alert11.show();
                                    }
                                });
                            } else {
                                // inizzializzo starts its own worker thread, so this thread moves
                                // on and sets "10%" without waiting for it.
                                inizzializzo();
                            }

                            updateLoadingAlertMessage("10%");
                        }

                        else {
                            inizzializzo();
                        }
                    }
                }).start();
            }
        });

        // The inspector shown is the logged-in user's first and last name, separated by a space.
        this.et_ispettore.setText(user.getNAME() + " " + user.getSURNAME());
    }

    /**
     * Earlier completed and synchronised runs of this checklist for the current contact, filled in
     * onCreate. Its size decides the last-survey button and whether cover values are copied. It is
     * initialised at its declaration, so it is never null.
     */
    private List<CheckList> checkslist_res = new ArrayList<>();

    /**
     * Copies saved values from the source cover JSON into the destination cover JSON, then stores
     * the result as this survey's COVERFIELDS. A destination field takes the values of any source
     * field with the same TYPE and the same title, ignoring case, and only for TYPE 1 to 5. Photo
     * (7) and signature (6) fields are therefore never carried over. When several source fields
     * match, the last one wins.
     */
    private void MatchCoverfields(String campissrc, String campidest) throws CoverFactory.Exception
    {
        // Both lists are parsed from JSON first. A parse failure throws CoverFactory.Exception to
        // the caller before the survey is touched.
        List<Cover> coversOldSrc = CoverFactory.createFromJson(campissrc);
        List<Cover> coversOldDest = CoverFactory.createFromJson(campidest);


            for(int i = 0; i < coversOldDest.size(); i++)
            {
                int id1 = coversOldDest.get(i).getTYPE();
                String title1 = coversOldDest.get(i).getTITLE().toLowerCase();

                for(int j = 0; j < coversOldSrc.size(); j++)
                {
                    int id2 = coversOldSrc.get(j).getTYPE();
                    String title2 = coversOldSrc.get(j).getTITLE().toLowerCase();

                    // Example: destination {TYPE 3, "Shift"} and source {TYPE 3, "SHIFT", S_VALUE
                    // "Night"} match, so the destination takes "Night" plus the source's
                    // DEFAULT_VALUE and VALUES. A source {TYPE 1, "Shift"} would not match,
                    // because its type differs.
                    if (id1 == id2 && title1.equals(title2) && id1 <= 5) {
                        coversOldDest.get(i).setS_VALUE(coversOldSrc.get(j).getS_VALUE());

                        // drop-down fields also take DEFAULT_VALUE and VALUES
                        if(id1 == 3)
                        {
                            // For drop-downs the option list is copied together with the value, so
                            // the copied value is also one of the spinner's entries when
                            // InitializeCoverfields builds the row.
                            coversOldDest.get(i).setDEFAULT_VALUE(coversOldSrc.get(j).getDEFAULT_VALUE());
                            coversOldDest.get(i).setVALUES(coversOldSrc.get(j).getVALUES());
                        }
                    }
                }

        }

        // Serialised with gson to replace the raw JSON. Only the in-memory survey changes here;
        // preferences are written later by AggiornoJson or inizzializzo.
        String current_campi = gson.toJson(coversOldDest);
        this.survey.setCOVERFIELDS(current_campi);

    }

    /**
     * Saves the checklist it was constructed with through saveCurrentStateSurvey on a background
     * thread. Its pre-execute, post-execute and progress callbacks do nothing.
     */
    public class AsyncTaskSave extends AsyncTask<Void, Integer, String> {
        private CheckList survey;

        public AsyncTaskSave(CheckList survey)
        {
            this.survey = survey;
        }

        @Override
        protected String doInBackground(Void... params) {
            saveCurrentStateSurvey(this.survey);
            return "You are at PostExecute";
        }
        @Override
        protected void onPostExecute(String result) { }
        @Override
        protected void onPreExecute() { }
        @Override
        protected void onProgressUpdate(Integer... values) { }
    }

    /**
     * Callable from worker threads. The message change is posted to the UI thread, so it takes
     * effect after the caller's current step, in the order the calls were made.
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
     * Posts the show or dismiss to the UI thread, the same way updateLoadingAlertMessage posts its
     * change. Every branch of inizzializzo's worker ends by hiding the dialog through this method.
     */
    private void showLoadingAlert(final boolean isShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isShow)
                    loadingAlert.show();
                else
                    loadingAlert.dismiss();
            }
        });
    }

    /**
     * Builds one form row per cover field parsed from the survey's COVERFIELDS and picks the
     * layout by TYPE, 1 to 7. Each row's LinearLayout is tagged with the field's COVERFIELD_GUID,
     * which lets inizzializzo map each input back to its JSON entry. With rebind false every row
     * is appended. With rebind true only photo (7) and signature (6) rows are replaced at their
     * index; the freshly inflated rows for types 1 to 5 are discarded, so the existing rows keep
     * what the user typed.
     */
    private void InitializeCoverfields(boolean rebind) throws CoverFactory.Exception{
        View textEntryView;
        LayoutInflater inflater;

        List<Cover> covers = CoverFactory.createFromJson(this.survey.getCOVERFIELDS());

        inflater = LayoutInflater.from(this);

        // The whole cover area is hidden when the JSON holds no fields.
        if(covers.size() > 0)
            form_wrapper.setVisibility(View.VISIBLE);
        else
            form_wrapper.setVisibility(View.GONE);

        for(int i = 0; i < covers.size(); i++)
        {
            switch(covers.get(i).getTYPE())
            {
                case 1: // text

                    // se i campi "values" sono completati allora la funzionalita dei campi autocomplete
                    if(covers.get(i).getVALUES().equals("") || covers.get(i).getVALUES() == null)
                    {
                        // With no VALUES list the field is a plain text box. Otherwise it becomes
                        // an autocomplete box that suggests those values.
                        textEntryView = inflater.inflate(R.layout.item_cover_testo, null, false);
                        ((LinearLayout) textEntryView.findViewById(R.id.ll)).setTag(covers.get(i).getCOVERFIELD_GUID());

                        TextView tv_item_cover_testo = (TextView) textEntryView.findViewById(R.id.tv_item_cover_testo);
                        EditText et_item_cover_autocomplete = (EditText)textEntryView.findViewById(R.id.et_item_cover_testo);

                        if (covers.get(i).getREQUIRED())
                            tv_item_cover_testo.setText(covers.get(i).getTITLE() + "*");
                        else
                            tv_item_cover_testo.setText(covers.get(i).getTITLE());

                        // DEFAULT_VALUE is set first and a non-empty S_VALUE then overwrites it,
                        // so a stored answer wins over the default.
                        et_item_cover_autocomplete.setText(covers.get(i).getDEFAULT_VALUE());

                        if(!covers.get(i).getS_VALUE().equals("") && covers.get(i).getS_VALUE() != null)
                            et_item_cover_autocomplete.setText(covers.get(i).getS_VALUE());

                        // On rebind the new view is not added, and the row already in formLayout
                        // stays as it is.
                        if(!rebind)
                            this.formLayout.addView(textEntryView);

                        // Completed surveys still show their values but cannot be edited.
                        if(surveyIsCompleted)
                            et_item_cover_autocomplete.setEnabled(false);
                    }
                    else
                    {
                        textEntryView = inflater.inflate(R.layout.item_cover_autocomplete, null, false);
                        LinearLayout ll_item_cover_autocomplete = (LinearLayout) textEntryView.findViewById(R.id.ll);
                        ll_item_cover_autocomplete.setTag(covers.get(i).getCOVERFIELD_GUID());

                        TextView tv_item_cover_autocomplete = (TextView) ll_item_cover_autocomplete.findViewById(R.id.tv_item_cover_autocomplete);
                        final AutoCompleteTextView et_item_cover_autocomplete = (AutoCompleteTextView) ll_item_cover_autocomplete.findViewById(R.id.et_item_cover_autocomplete);

                        // Stays as a single empty suggestion when VALUES contains neither ";" nor
                        // ",".
                        String[] auto = new String[]{""};

                        String valori = covers.get(i).getVALUES();

                        // ";" takes priority over ",", and a blank first option is prepended
                        // before splitting. Example: "Red;Green" becomes " ;Red;Green" and splits
                        // into " ", "Red" and "Green". "Red,Green" is split the same way on the
                        // comma.
                        if(valori.contains(";")) {
                            valori = " ;" + valori;
                            auto = valori.split(";");
                        }
                        else if(valori.contains(",")) {
                            valori = " ," + valori;

                            auto = valori.split(",");
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_autocomplete_cover, auto);

                        et_item_cover_autocomplete.setAdapter(adapter);

                        et_item_cover_autocomplete.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                et_item_cover_autocomplete.showDropDown();   // show the suggestions on every tap
                            }
                        });


                        if (covers.get(i).getREQUIRED())
                            tv_item_cover_autocomplete.setText(covers.get(i).getTITLE() + "*");
                        else
                            tv_item_cover_autocomplete.setText(covers.get(i).getTITLE());

                        et_item_cover_autocomplete.setText(covers.get(i).getDEFAULT_VALUE());

                        if(!covers.get(i).getS_VALUE().equals("") && covers.get(i).getS_VALUE() != null)
                            et_item_cover_autocomplete.setText(covers.get(i).getS_VALUE());

                        if(!rebind)
                            this.formLayout.addView(textEntryView);

                        if(surveyIsCompleted)
                            et_item_cover_autocomplete.setEnabled(false);

                    }

                    break;
                case 2: // multi-line text
                    textEntryView = inflater.inflate(R.layout.item_cover_testo_multiriga, null, false);
                    ((LinearLayout) textEntryView.findViewById(R.id.ll)).setTag(covers.get(i).getCOVERFIELD_GUID());

                    TextView tv_item_cover_testo_multiriga = (TextView) textEntryView.findViewById(R.id.tv_item_cover_testo_multiriga);
                    EditText et_item_cover_testo_multiriga = (EditText) textEntryView.findViewById(R.id.et_item_cover_testo_multiriga);

                    // Together with the plain-text raw input type, the keyboard is asked to show a
                    // Done action.
                    et_item_cover_testo_multiriga.setImeOptions(EditorInfo.IME_ACTION_DONE );
                    et_item_cover_testo_multiriga.setRawInputType(InputType.TYPE_CLASS_TEXT);

                    if (covers.get(i).getREQUIRED())
                        tv_item_cover_testo_multiriga.setText(covers.get(i).getTITLE() + "*");
                    else
                        tv_item_cover_testo_multiriga.setText(covers.get(i).getTITLE());

                    et_item_cover_testo_multiriga.setText(covers.get(i).getDEFAULT_VALUE());

                    if(!covers.get(i).getS_VALUE().equals("") && covers.get(i).getS_VALUE() != null)
                        et_item_cover_testo_multiriga.setText(covers.get(i).getS_VALUE());

                    if(!rebind)
                            this.formLayout.addView(textEntryView);

                    if(surveyIsCompleted)
                        et_item_cover_testo_multiriga.setEnabled(false);

                    break;
                case 3: // drop-down menu
                    textEntryView = inflater.inflate(R.layout.item_cover_menu_a_tendina, null, false);
                    ((LinearLayout) textEntryView.findViewById(R.id.ll)).setTag(covers.get(i).getCOVERFIELD_GUID());

                    TextView tv_item_cover_menu_a_tendina = (TextView) textEntryView.findViewById(R.id.tv_item_cover_menu_a_tendina);
                    Spinner et_item_cover_menu_a_tendina = (Spinner) textEntryView.findViewById(R.id.et_item_cover_menu_a_tendina);

                    if (covers.get(i).getREQUIRED())
                        tv_item_cover_menu_a_tendina.setText(covers.get(i).getTITLE() + "*");
                    else
                        tv_item_cover_menu_a_tendina.setText(covers.get(i).getTITLE());

                    // Unlike the autocomplete box, a list with no separator still produces
                    // options. "Yes" becomes " ;Yes" and splits into " " and "Yes", so in every
                    // case the spinner starts with a blank entry.
                    String[] spinnerArray = new String[]{""};

                    String valori2 = covers.get(i).getVALUES();

                    if(valori2.contains(";")) {
                        valori2 = " ;" + valori2;
                        spinnerArray = valori2.split(";");
                    }
                    else if(valori2.contains(",")) {
                        valori2 = " ," + valori2;

                        spinnerArray = valori2.split(",");
                    }
                    else {
                        valori2 = " ;" + valori2;
                        spinnerArray = valori2.split(";");
                    }


                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner_cover, spinnerArray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    et_item_cover_menu_a_tendina.setAdapter(adapter);

                    // A non-empty S_VALUE selects its matching entry; otherwise a non-empty
                    // DEFAULT_VALUE does. If nothing matches exactly, SetSpinnerSelection leaves
                    // the blank first entry selected.
                    if(!covers.get(i).getS_VALUE().equals("") && covers.get(i).getS_VALUE() != null)
                        SetSpinnerSelection(et_item_cover_menu_a_tendina, covers.get(i).getS_VALUE());
                    else if(!covers.get(i).getDEFAULT_VALUE().equals(""))
                        SetSpinnerSelection(et_item_cover_menu_a_tendina, covers.get(i).getDEFAULT_VALUE());

                    if(!rebind)
                        this.formLayout.addView(textEntryView);
                    if(surveyIsCompleted)
                        et_item_cover_menu_a_tendina.setEnabled(false);
                    break;
                case 4: // numeric
                    textEntryView = inflater.inflate(R.layout.item_cover_numerico, null, false);
                    ((LinearLayout) textEntryView.findViewById(R.id.ll)).setTag(covers.get(i).getCOVERFIELD_GUID());

                    TextView tv_item_cover_numerico = (TextView) textEntryView.findViewById(R.id.tv_item_cover_numerico);
                    EditText et_item_cover_numerico = (EditText) textEntryView.findViewById(R.id.et_item_cover_numerico);
                    if (covers.get(i).getREQUIRED())
                        tv_item_cover_numerico.setText(covers.get(i).getTITLE() + "*");
                    else
                        tv_item_cover_numerico.setText(covers.get(i).getTITLE());

                    et_item_cover_numerico.setText(covers.get(i).getDEFAULT_VALUE());

                    if(!covers.get(i).getS_VALUE().equals("") && covers.get(i).getS_VALUE() != null)
                        et_item_cover_numerico.setText(covers.get(i).getS_VALUE());

                    if(!rebind)
                            this.formLayout.addView(textEntryView);

                    if(surveyIsCompleted)
                        et_item_cover_numerico.setEnabled(false);
                    break;
                case 5: // checkbox
                    textEntryView = inflater.inflate(R.layout.item_cover_checkbox, null, false);
                    ((LinearLayout) textEntryView.findViewById(R.id.ll)).setTag(covers.get(i).getCOVERFIELD_GUID());

                    CheckBox cb_item_cover_checkbox = (CheckBox) textEntryView.findViewById(R.id.cb_item_cover_checkbox);
                    CustomTextView cb_item_cover_checkbox_title = (CustomTextView) textEntryView.findViewById(R.id.cb_item_cover_checkbox_title);

                    if (covers.get(i).getREQUIRED())
                        cb_item_cover_checkbox_title.setText(covers.get(i).getTITLE() + "*");
                    else
                        cb_item_cover_checkbox_title.setText(covers.get(i).getTITLE());

                   // A stored "1" or "true", in any letter case, counts as checked. Any other
                   // value, including an empty one, leaves the box unchecked. inizzializzo stores
                   // the state back as "true" or "false".
                   if(!covers.get(i).getS_VALUE().equals("") && covers.get(i).getS_VALUE() != null)
                   {
                       if(covers.get(i).getS_VALUE().toLowerCase().equals("1") || covers.get(i).getS_VALUE().toLowerCase().equals("true"))
                           cb_item_cover_checkbox.setChecked(true);
                       else
                           cb_item_cover_checkbox.setChecked(false);
                   }
                   else
                   {
                       cb_item_cover_checkbox.setChecked(false);
                   }


                    if(!rebind)
                        this.formLayout.addView(textEntryView);

                    if(surveyIsCompleted)
                        cb_item_cover_checkbox.setEnabled(false);

                    break;
                case 6: // signature
                    // On rebind the existing row at index i is removed and replaced. This is
                    // correct only because the first pass added exactly one row per cover, in the
                    // same order.
                    if(rebind)
                        formLayout.removeViewAt(i);

                    textEntryView = inflater.inflate(R.layout.item_cover_firma, null, false);
                    ((LinearLayout) textEntryView.findViewById(R.id.ll)).setTag(covers.get(i).getCOVERFIELD_GUID());

                    TextView tv_item_cover_firma = (TextView) textEntryView.findViewById(R.id.tv_item_cover_firma);
                    FlexboxLayout fbl_item_cover_firma = (FlexboxLayout) textEntryView.findViewById(R.id.fbl_item_cover_firma);

                    if (covers.get(i).getREQUIRED())
                        tv_item_cover_firma.setText(covers.get(i).getTITLE() + "*");
                    else
                        tv_item_cover_firma.setText(covers.get(i).getTITLE());

                    // Cleared before filling, so the box holds either the saved signature image or
                    // the add button, never both.
                    fbl_item_cover_firma.removeAllViews();

                    // A non-empty S_VALUE is the GUID of a stored signature image. An empty value
                    // shows an add button that opens the signature screen.
                    if(!covers.get(i).getS_VALUE().equals("") && covers.get(i).getS_VALUE() != null && covers.get(i).getS_VALUE().length() > 0)
                        displayFirmaFromGUID(covers.get(i).getS_VALUE(), fbl_item_cover_firma, covers.get(i));
                    else
                        addButton_firma(fbl_item_cover_firma, covers.get(i).getCOVERFIELD_GUID());

                    // The row is put back at the same index, which keeps rows aligned with cover
                    // order.
                    if(rebind)
                        formLayout.addView(textEntryView, i);
                    else
                        formLayout.addView(textEntryView);

                    break;
                // Photo rows follow the same remove-and-reinsert rule as signatures. A photo taken
                // or deleted since the last bind therefore shows up when the screen resumes.
                case 7: // photo
                    if(rebind)
                        formLayout.removeViewAt(i);

                    textEntryView = inflater.inflate(R.layout.item_cover_foto, null, false);
                    ((LinearLayout) textEntryView.findViewById(R.id.ll)).setTag(covers.get(i).getCOVERFIELD_GUID());

                    TextView tv_item_cover_foto = (TextView) textEntryView.findViewById(R.id.tv_item_cover_foto);
                    FlexboxLayout fbl_item_cover_foto = (FlexboxLayout) textEntryView.findViewById(R.id.fbl_item_cover_foto);

                    if (covers.get(i).getREQUIRED())
                        tv_item_cover_foto.setText(covers.get(i).getTITLE() + "*");
                    else
                    tv_item_cover_foto.setText(covers.get(i).getTITLE());

                    fbl_item_cover_foto.removeAllViews();

                    // One photo per field: a saved GUID shows a thumbnail, and an empty value
                    // shows the capture button.
                    if(!covers.get(i).getS_VALUE().equals("") && covers.get(i).getS_VALUE() != null && covers.get(i).getS_VALUE().length() > 0) {
                        displayImageFromGUID(covers.get(i).getS_VALUE(), fbl_item_cover_foto, covers.get(i));
                    }else
                        addButton_foto(fbl_item_cover_foto, covers.get(i).getCOVERFIELD_GUID());

                        if(rebind)
                            formLayout.addView(textEntryView, i);
                        else
                            formLayout.addView(textEntryView);
                    break;
            }
        }
    }




    /**
     * Shows the product area only when the products module is on and the survey enables products;
     * otherwise the area is hidden. A worker thread reads the minimum and maximum limits and, on
     * the first call only, the saved draft. The rows are then drawn and the products button wired
     * on the UI thread. It runs from onCreate and again from every later onResume.
     */
    private void BindaProdotti() {
        if(AppConstants.MODULO_PRODOTTI() && this.survey != null && this.survey.getPRODUCTS_ENABLED())
        {
            this.ll_prodotti.setVisibility(View.VISIBLE);

            // The message is set before the dialog is shown. Both changes are posted in order, so
            // the dialog opens with this text already in place.
            updateLoadingAlertMessage("Binding products");
            this.showLoadingAlert(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // These limits are captured by the button listener set below and stay fixed
                    // until BindaProdotti runs again.
                    final int MIN_SELEZIONATI = dbMan.PROD_MIN(survey.getCHECKLIST_ID());
                    final int MAX_SELEZIONATI = dbMan.PROD_MAX(survey.getCHECKLIST_ID());

                    // The draft is loaded from the database only while draftProductsArray is null.
                    // Later calls keep the in-memory selection, including changes made in the
                    // dialog but not yet saved.
                    if(draftProductsArray == null) {
                        draftProductsArray = new ArrayList<>();

                        ArrayList<Product> si = dbMan.PROD_SAVED_NOTDELETED(survey.getS_CHECKLIST_GUID());

                        draftProductsArray = getListaSProdotti(si);     // <- FIELD1_NAME/FIELD1_VALUE
                    }

                    // The ids preselected in the dialog, captured now. Each call of BindaProdotti
                    // sets a new listener with a fresh list.
                    final ArrayList<Integer> prodotti_selezionati = new ArrayList<>();
                    for(Product p : draftProductsArray){
                        prodotti_selezionati.add(p.getPRODUCT_ID());
                    }

                    // With an empty draft, the rows already in lv_prodotti are left as they are.
                    if(draftProductsArray.size() > 0) {
                        final ArrayList<Product> defaultProducts = new ArrayList<>(draftProductsArray);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // k is the 1-based row number that GenerateRow uses to leave out
                                // the separator after the last row.
                                int k = 1;
                                final int size = defaultProducts.size();
                                lv_prodotti.removeAllViews();
                                for (Product product : defaultProducts)
                                    k = GenerateRow(k, size, product);

                            }
                        });
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each tap shows the loading dialog on the UI thread, then builds the
                            // catalogue on a new worker thread.
                            b_prodotti.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    updateLoadingAlertMessage(getResources().getString(R.string.caricamento_prodotti));
                                    loadingAlert.show();

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The catalogue is read from the database and enriched
                                            // only once per activity instance; later taps reuse
                                            // the cached list.
                                            if (productsArray == null) {
                                                productsArray = getListaProdotti(dbMan.PRODUCTS_getAll(survey.getCHECKLIST_ID()));
                                            }

                                            // Lays the current draft's field values and quantities
                                            // over the matching catalogue entries, so the dialog
                                            // shows what the user already entered.
                                            productsArray = rebindListaProdotti(productsArray, draftProductsArray);

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadingAlert.dismiss();

                                                    multiSelectDialog = new MultiSelectDialogNC()
                                                            .title(getResources().getString(R.string.b_prodotti)) //setting title for dialog
                                                            .titleSize(25)
                                                            .positiveText(getResources().getString(R.string.dialog_done_text))
                                                            .negativeText(getResources().getString(R.string.dialog_cancel_text))
                                                            .setMinSelectionLimit(MIN_SELEZIONATI)
                                                            .setMaxSelectionLimit(MAX_SELEZIONATI)
                                                            .preSelectIDsList(prodotti_selezionati) //List of ids that you need to be selected
                                                            .multiSelectList(productsArray) // the multi select model list with ids and name
                                                            .onSubmit(new MultiSelectDialogNC.SubmitCallbackListener() {
                                                                @Override
                                                                public void onSelected(ArrayList<Integer> selectedIds, ArrayList<Product> selectedProducts, String dataString) {
                                                                    // An empty submit, or a cancel, keeps the previous
                                                                    // selection and the rows already drawn.
                                                                    if (selectedProducts != null && selectedProducts.size() > 0) {
                                                                        ActStartSurvey.this.draftProductsArray = selectedProducts;

                                                                        lv_prodotti.removeAllViews();

                                                                        int k = 1;
                                                                        final int size = selectedProducts.size();
                                                                        for (Product product : selectedProducts)
                                                                            k = GenerateRow(k, size, product);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onCancel() {
                                                                }
                                                            });

                                                    multiSelectDialog.show(getSupportFragmentManager(), "multiSelectDialog");
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            });

                            // Runs after the row-drawing runnable posted earlier from the same
                            // thread. The rows are therefore already drawn when the dialog is
                            // hidden.
                            showLoadingAlert(false);
                        }
                    });
                }
            }).start();
        }

        else
            this.ll_prodotti.setVisibility(View.GONE);
    }

    /**
     * Appends one product row to lv_prodotti. The row holds HTML text built from the enabled,
     * non-empty, non-link fields and the enabled quantities, plus an attachment icon when the
     * product has link fields. A separator line follows every row except the last. It returns k +
     * 1 for the next call. Example with size 3: calls with k = 1 and k = 2 add separators, the
     * call with k = 3 does not, and it returns 4.
     */
    private int GenerateRow(int k, int size, final Product product) {
        View line;

        ImageView imageView_allegati = new ImageView(this);

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params3.setMargins(dpToPx(10), 0, 0, 0);
        imageView_allegati.setLayoutParams(params3);
        params3.gravity = Gravity.CENTER_VERTICAL;

        imageView_allegati.setImageDrawable(getResources().getDrawable(R.drawable.ico_allegati));
        imageView_allegati.setVisibility(View.GONE);

        // The 1-based indices of fields whose values are links. These fields stay out of the row
        // text and are reached through the icon instead.
        final ArrayList<Integer> LINKS;
        LINKS = hasLinks(product);

        if(LINKS.size() > 0) {
            imageView_allegati.setVisibility(View.VISIBLE);

            // A single link opens directly in ActWebview. Several links open a dialog listing each
            // field's name, with the field's URL kept in the view tag. Offline, both cases show a
            // toast instead.
            if(LINKS.size() == 1) {
                imageView_allegati.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(AppUtil.isOnLine(ActStartSurvey.this)) {
                            Intent intent = new Intent(ActStartSurvey.this, ActWebview.class);
                            intent.putExtra("allegati", product.getFIELD_VALUE(LINKS.get(0)));
                            startActivity(intent);
                        }else{
                            Toast.makeText(ActStartSurvey.this, R.string.Nessuna_connessione_attiva, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            else
            {
                imageView_allegati.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(AppUtil.isOnLine(ActStartSurvey.this)) {
                            final Dialog dialog = new Dialog(ActStartSurvey.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            // Reuses the dialog_cambia_lingua layout, with its title hidden, as a
                            // plain container for one entry per link.
                            dialog.setContentView(R.layout.dialog_cambia_lingua);

                            LinearLayout wrapper = (LinearLayout) dialog.findViewById(R.id.wrapper);
                            TextView dialog_top_title = (TextView) dialog.findViewById(R.id.tvTitolo);
                            dialog_top_title.setVisibility(View.GONE);

                            try
                            {
                                TextView langVal;

                                for(Integer i : LINKS)
                                {
                                    langVal = new TextView(ActStartSurvey.this);
                                    LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);

                                    params6.setMargins(0, AppUtil.dpToPx(10, ActStartSurvey.this),
                                            0, AppUtil.dpToPx(10, ActStartSurvey.this));

                                    langVal.setLayoutParams(params6);
                                    langVal.setTextColor(getResources().getColor(R.color.black));
                                    langVal.setTag(product.getFIELD_VALUE(i));
                                    langVal.setText(product.getFIELD_NAME(i));
                                    langVal.setTextSize(14);
                                    langVal.setGravity(Gravity.CENTER);

                                    langVal.setOnClickListener(new View.OnClickListener(){
                                        public void onClick(View view) {

                                            String urlCopia = ((TextView)view).getTag().toString();

                                            Intent intent = new Intent(ActStartSurvey.this, ActWebview.class);
                                            intent.putExtra("allegati", urlCopia);
                                            startActivity(intent);

                                            dialog.dismiss();
                                        }
                                    });
                                    wrapper.addView(langVal);
                                }

                                // Any exception while building the list is swallowed, and then no
                                // dialog appears.
                                dialog.show();
                            }catch(Exception ex){};

                        }else{
                            Toast.makeText(ActStartSurvey.this, R.string.Nessuna_connessione_attiva, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }

        else
        {
            imageView_allegati.setVisibility(View.GONE);
        }

        line = new View(this);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));

        params2.setMargins(0, dpToPx(10), 0, dpToPx(10));
        line.setLayoutParams(params2);
        line.setBackgroundColor(getResources().getColor(R.color.sep));

        LinearLayout linearLayoutParent = new LinearLayout(this);
        LinearLayout.LayoutParams paramsL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutParent.setLayoutParams(paramsL);
        linearLayoutParent.setOrientation(LinearLayout.VERTICAL);

        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(params5);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView langVal = new TextView(this);

        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(
                dpToPx(0),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params6.weight = 1.0f;

        langVal.setLayoutParams(params6);
        langVal.setTextColor(getResources().getColor(R.color.black));
        langVal.setTextSize(14);

        // Example: with fields Size = "42" and a second field holding a link, the text becomes
        // "<b>Size</b> 42 " and the link is reachable only through the icon.
        String currentString = "";

        // Field slots are numbered from 1 to FIELDS_COUNT.
        for (int p1 = 1; p1 <= product.FIELDS_COUNT; p1++) {
            String nome = product.getFIELD_NAME(p1);
            String valore = product.getFIELD_VALUE(p1);

            // Only fields enabled for this checklist are considered. Of those, any field with an
            // empty name or an empty value is skipped.
            if (dbMan.FIELD_ENABLED(this.survey.getCHECKLIST_ID(), p1)) {
                if (AppUtil.isEmptyString(nome) || AppUtil.isEmptyString(valore))
                    continue;

                if (nome != null && valore != null && !AppUtil.ValidateLink(valore))
                    currentString += "<b>" + nome + "</b> " + valore + " ";
            }
        }

        // Quantities are appended only when their module flags are on. The non-conforming quantity
        // additionally has to be above 0.
        String QTA_BATCH = String.valueOf(product.getQTA_BATCH());
        String QTA_INSPECTED = String.valueOf(product.getQTA_INSPECTED());
        String QTA_NC = String.valueOf(product.getQTA_NC());
        if(AppConstants.MODULO_PRODOTTI_QT_BATCH() && !AppUtil.isEmptyString(QTA_BATCH)) {
            currentString += "<b>" + getResources().getString(R.string.qta_batch) + "</b> " + QTA_BATCH + " ";
        }
        if(AppConstants.MODULO_PRODOTTI_QT_INSP() && !AppUtil.isEmptyString(QTA_INSPECTED)) {
            currentString += "<b>" + getResources().getString(R.string.qta_ispezionata) + "</b> " + QTA_INSPECTED + " ";
        }
        if(AppConstants.MODULO_PRODOTTI_QT_NC() && !AppUtil.isEmptyString(QTA_NC)) {
            if(product.getQTA_NC() > 0)
                currentString += "<b>" + getResources().getString(R.string.qta_nc) + "</b> " + QTA_NC + " ";
        }

        // Rendered with Html.fromHtml, so field names and quantity labels appear in bold.
        langVal.setText(Html.fromHtml(currentString));

        linearLayout.addView(langVal);
        linearLayout.addView(imageView_allegati);

        linearLayoutParent.addView(linearLayout);

        // Compares the row number with the list size to leave the separator out of the last row.
        if (k != size)
            linearLayoutParent.addView(line);

        k++;

        this.lv_prodotti.addView(linearLayoutParent);

        return k;
    }

    /**
     * Fills all ten field slots of each saved product with the slot's name, the value looked up
     * from the product's field reference, and whether this checklist expects the value to be
     * entered in the app. Names and flags depend only on the slot, so they are read once before
     * the loop. The same Product objects are returned in a new list.
     */
    public ArrayList<Product> getListaSProdotti(ArrayList<Product> products) {
        String[] FIELD_NAME = new String[10];
        boolean[] FLAG = new boolean[10];
        for(int i = 0; i < 10; i++)
        {
            FIELD_NAME[i] = dbMan.FIELD_NAME(i + 1);
            FLAG[i] = dbMan.FIELD_FROMAPP(this.survey.getCHECKLIST_ID(), i + 1);
        }

        ArrayList<Product> products2 = new ArrayList<>();

        // Progress reads "0 of N" and is not advanced while the loop runs.
        updateLoadingAlertMessage(getResources().getString(R.string.caricamento_prodotti_di) + " " + 0 + " " + getResources().getString(R.string.prodotti_di) + " " + products.size());

        // Every slot is overwritten, even where the name or value comes back empty.
        for (Product p : products) {

            for(int i = 0; i < 10; i++)
            {
                int fp = i + 1;
                p.setFIELD_NAME(fp, FIELD_NAME[i]);
                p.setFIELD_VALUE(fp, dbMan.FIELD_VALUE(p.getFIELD(fp)));
                p.setFIELD_FROMAPP(fp, FLAG[i]);
            }

            products2.add(p);
        }

        return products2;
    }

    /**
     * Prepares the catalogue for the selection dialog, slot by slot for fields 1 to 10. A slot
     * with a field reference of 0 or above, that the app does not fill, gets its name and value
     * only when both are non-empty. A slot the app fills gets its name and the app flag but no
     * value, so the user supplies it. Any other slot is left as loaded. Progress shows "k of N"
     * after each product.
     */
    public ArrayList<Product> getListaProdotti(ArrayList<Product> products) {
        String FIELD1_NAME, FIELD2_NAME, FIELD3_NAME, FIELD4_NAME, FIELD5_NAME, FIELD6_NAME, FIELD7_NAME, FIELD8_NAME, FIELD9_NAME, FIELD10_NAME;
        boolean FLAG1, FLAG2, FLAG3, FLAG4, FLAG5, FLAG6, FLAG7, FLAG8, FLAG9, FLAG10;

        FIELD1_NAME = dbMan.FIELD_NAME(1);
        FIELD2_NAME = dbMan.FIELD_NAME(2);
        FIELD3_NAME = dbMan.FIELD_NAME(3);
        FIELD4_NAME = dbMan.FIELD_NAME(4);
        FIELD5_NAME = dbMan.FIELD_NAME(5);
        FIELD6_NAME = dbMan.FIELD_NAME(6);
        FIELD7_NAME = dbMan.FIELD_NAME(7);
        FIELD8_NAME = dbMan.FIELD_NAME(8);
        FIELD9_NAME = dbMan.FIELD_NAME(9);
        FIELD10_NAME = dbMan.FIELD_NAME(10);

        // These flags depend only on the checklist and the slot, so they are read once and applied
        // to every product.
        FLAG1 = dbMan.FIELD_FROMAPP(this.survey.getCHECKLIST_ID(), 1);
        FLAG2 = dbMan.FIELD_FROMAPP(this.survey.getCHECKLIST_ID(), 2);
        FLAG3 = dbMan.FIELD_FROMAPP(this.survey.getCHECKLIST_ID(), 3);
        FLAG4 = dbMan.FIELD_FROMAPP(this.survey.getCHECKLIST_ID(), 4);
        FLAG5 = dbMan.FIELD_FROMAPP(this.survey.getCHECKLIST_ID(), 5);
        FLAG6 = dbMan.FIELD_FROMAPP(this.survey.getCHECKLIST_ID(), 6);
        FLAG7 = dbMan.FIELD_FROMAPP(this.survey.getCHECKLIST_ID(), 7);
        FLAG8 = dbMan.FIELD_FROMAPP(this.survey.getCHECKLIST_ID(), 8);
        FLAG9 = dbMan.FIELD_FROMAPP(this.survey.getCHECKLIST_ID(), 9);
        FLAG10 = dbMan.FIELD_FROMAPP(this.survey.getCHECKLIST_ID(), 10);

        ArrayList<Product> products2 = new ArrayList<>();
        int count = 0;

        updateLoadingAlertMessage(getResources().getString(R.string.caricamento_prodotti_di) + " " + 0 + " " + getResources().getString(R.string.prodotti_di) + " " + products.size());

        for (Product product : products) {
            // Binda il nome del campo di PRODUCT e bindi il value

            if (product.getFIELD1() > -1 && !FLAG1) {
                // Example: slot 1 is named "Lot" and holds reference 7, whose value is "A12", and
                // it is not app-filled; the product gets Lot = "A12". If the lookup returns an
                // empty value, slot 1 stays as loaded.
                String fv1 = dbMan.FIELD_VALUE(product.getFIELD1());
                if (!AppUtil.isEmptyString(FIELD1_NAME) && !AppUtil.isEmptyString(fv1)) {
                    product.setFIELD1_NAME(FIELD1_NAME);
                    product.setFIELD1_VALUE(fv1);
                    product.setFIELD1_FROMAPP(false);
                }
            } else if (FLAG1 && !AppUtil.isEmptyString(FIELD1_NAME)) {
                // App-filled slot: only the name and flag are set here. The value comes from the
                // user, or from the draft overlay in rebindListaProdotti.
                product.setFIELD1_NAME(FIELD1_NAME);
                product.setFIELD1_FROMAPP(true);
            }

            if (product.getFIELD2() > -1 && !FLAG2) {
                String fv2 = dbMan.FIELD_VALUE(product.getFIELD2());
                if (!AppUtil.isEmptyString(FIELD2_NAME) && !AppUtil.isEmptyString(fv2)) {
                    product.setFIELD2_NAME(FIELD2_NAME);
                    product.setFIELD2_VALUE(fv2);
                    product.setFIELD2_FROMAPP(false);
                }
            } else if (FLAG2 && !AppUtil.isEmptyString(FIELD2_NAME)) {
                product.setFIELD2_NAME(FIELD2_NAME);
                product.setFIELD2_FROMAPP(true);
            }

            if (product.getFIELD3() > -1 && !FLAG3) {
                String fv3 = dbMan.FIELD_VALUE(product.getFIELD3());
                if (!AppUtil.isEmptyString(FIELD3_NAME) && !AppUtil.isEmptyString(fv3)) {
                    product.setFIELD3_NAME(FIELD3_NAME);
                    product.setFIELD3_VALUE(fv3);
                    // FLAG3 is always false on this branch, the same as the literal false used for
                    // the other slots.
                    product.setFIELD3_FROMAPP(FLAG3);
                }
            } else if (FLAG3 && !AppUtil.isEmptyString(FIELD3_NAME)) {
                product.setFIELD3_NAME(FIELD3_NAME);
                product.setFIELD3_FROMAPP(true);
            }

            if (product.getFIELD4() > -1 && !FLAG4) {
                String fv4 = dbMan.FIELD_VALUE(product.getFIELD4());
                if (!AppUtil.isEmptyString(FIELD4_NAME) && !AppUtil.isEmptyString(fv4)) {
                    product.setFIELD4_NAME(FIELD4_NAME);
                    product.setFIELD4_VALUE(fv4);
                    product.setFIELD4_FROMAPP(false);
                }
            } else if (FLAG4 && !AppUtil.isEmptyString(FIELD4_NAME)) {
                product.setFIELD4_NAME(FIELD4_NAME);
                product.setFIELD4_FROMAPP(true);
            }

            if (product.getFIELD5() > -1 && !FLAG5) {
                String fv5 = dbMan.FIELD_VALUE(product.getFIELD5());
                if (!AppUtil.isEmptyString(FIELD5_NAME) && !AppUtil.isEmptyString(fv5)) {
                    product.setFIELD5_NAME(FIELD5_NAME);
                    product.setFIELD5_VALUE(fv5);
                    product.setFIELD5_FROMAPP(false);
                }
            } else if (FLAG5 && !AppUtil.isEmptyString(FIELD5_NAME)) {
                product.setFIELD5_NAME(FIELD5_NAME);
                product.setFIELD5_FROMAPP(true);
            }

            if (product.getFIELD6() > -1 && !FLAG6) {
                String fv6 = dbMan.FIELD_VALUE(product.getFIELD6());
                if (!AppUtil.isEmptyString(FIELD6_NAME) && !AppUtil.isEmptyString(fv6)) {
                    product.setFIELD6_NAME(FIELD6_NAME);
                    product.setFIELD6_VALUE(fv6);
                    product.setFIELD6_FROMAPP(false);
                }
            } else if (FLAG6 && !AppUtil.isEmptyString(FIELD6_NAME)) {
                product.setFIELD6_NAME(FIELD6_NAME);
                product.setFIELD6_FROMAPP(true);
            }

            if (product.getFIELD7() > -1 && !FLAG7) {
                String fv7 = dbMan.FIELD_VALUE(product.getFIELD7());
                if (!AppUtil.isEmptyString(FIELD7_NAME) && !AppUtil.isEmptyString(fv7)) {
                    product.setFIELD7_NAME(FIELD7_NAME);
                    product.setFIELD7_VALUE(fv7);
                    product.setFIELD7_FROMAPP(false);
                }
            } else if (FLAG7 && !AppUtil.isEmptyString(FIELD7_NAME)) {
                product.setFIELD7_NAME(FIELD7_NAME);
                product.setFIELD7_FROMAPP(true);
            }

            if (product.getFIELD8() > -1 && !FLAG8) {
                String fv8 = dbMan.FIELD_VALUE(product.getFIELD8());
                if (!AppUtil.isEmptyString(FIELD8_NAME) && !AppUtil.isEmptyString(fv8)) {
                    product.setFIELD8_NAME(FIELD8_NAME);
                    product.setFIELD8_VALUE(fv8);
                    product.setFIELD8_FROMAPP(false);
                }
            } else if (FLAG8 && !AppUtil.isEmptyString(FIELD8_NAME)) {
                product.setFIELD8_NAME(FIELD8_NAME);
                product.setFIELD8_FROMAPP(true);
            }

            if (product.getFIELD9() > -1 && !FLAG9) {
                String fv9 = dbMan.FIELD_VALUE(product.getFIELD9());
                if (!AppUtil.isEmptyString(FIELD9_NAME) && !AppUtil.isEmptyString(fv9)) {
                    product.setFIELD9_NAME(FIELD9_NAME);
                    product.setFIELD9_VALUE(fv9);
                    product.setFIELD9_FROMAPP(false);
                }
            } else if (FLAG9 && !AppUtil.isEmptyString(FIELD9_NAME)) {
                product.setFIELD9_NAME(FIELD9_NAME);
                product.setFIELD9_FROMAPP(true);
            }

            if (product.getFIELD10() > -1 && !FLAG10) {
                String fv10 = dbMan.FIELD_VALUE(product.getFIELD10());
                if (!AppUtil.isEmptyString(FIELD10_NAME) && !AppUtil.isEmptyString(fv10)) {
                    product.setFIELD10_NAME(FIELD10_NAME);
                    product.setFIELD10_VALUE(fv10);
                    product.setFIELD10_FROMAPP(false);
                }
            } else if (FLAG10 && !AppUtil.isEmptyString(FIELD10_NAME)) {
                product.setFIELD10_NAME(FIELD10_NAME);
                product.setFIELD10_FROMAPP(true);
            }

            products2.add(product);

            count++;
            updateLoadingAlertMessage(getResources().getString(R.string.caricamento_prodotti_di) + " " + count + " " + getResources().getString(R.string.prodotti_di) + " " + products.size());
        }

        return products2;
    }

    /**
     * Returns the catalogue where every product also present in the draft carries the draft's ten
     * field values and its batch, inspected and non-conforming quantities. With an empty draft the
     * input list itself is returned. The new list holds the same Product objects, so the overlay
     * also changes the cached productsArray entries.
     */
    private ArrayList<Product> rebindListaProdotti(ArrayList<Product> infoProducts, ArrayList<Product> draftProducts){
        if(draftProducts.size() == 0)
            return infoProducts;

        ArrayList<Product> infoProducts2 = new ArrayList<>(infoProducts);

        for(Product info : infoProducts2)
        {
            // Draft products are matched by PRODUCT_ID. Catalogue products that are not in the
            // draft keep their own values.
            Product fromDraft = getProductObject(draftProducts, info.getPRODUCT_ID());

            if(fromDraft != null)
            {
                for(int i = 1; i <= 10; i++)
                {
                    String valueField = fromDraft.getFIELD_VALUE(i);
                    info.setFIELD_VALUE(i,valueField);

                    int getQTA_INSPECTED = fromDraft.getQTA_INSPECTED();
                    info.setQTA_INSPECTED(getQTA_INSPECTED);

                    int getQTA_BATCH = fromDraft.getQTA_BATCH();
                    info.setQTA_BATCH(getQTA_BATCH);

                    int getQTA_NC = fromDraft.getQTA_NC();
                    info.setQTA_NC(getQTA_NC);
                }
            }
        }

        return infoProducts2;
    }

    /**
     * Linear search that returns the first product with the given id, or null when none matches.
     */
    private Product getProductObject(ArrayList<Product> productList, int PRODUCT_ID){
        for(Product p : productList)
            if(p.getPRODUCT_ID() == PRODUCT_ID)
                return p;

        return null;
    }

    /**
     * With the GPS module on, either shows the start position already stored in the survey or,
     * when that position is missing, tries to get one now. With the module off the location area
     * is hidden. A stored position counts as missing when the address is empty or either
     * coordinate is empty or exactly 0.0.
     */
    private void localize() {
        if(AppConstants.MODULO_GPS()) {
            // SE GIA PRECEDENTEMENTE NON LOCALIZZ
            if (AppUtil.isEmptyString(this.survey.getS_START_INDIRIZZO()) ||
                    AppUtil.isEmptyString(this.survey.getS_START_LAT()) || this.survey.getS_START_LAT() == 0.0 ||
                    AppUtil.isEmptyString(this.survey.getS_START_LON()) || this.survey.getS_START_LON() == 0.0
                    ){

                ll_localization.setVisibility(View.VISIBLE);
                progress_loc.setVisibility(View.GONE);

                // With GPS off, zeros are shown and a dialog offers to open the location settings.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))// check if your gps is enable or not
                {
                    tv_indirizzo_loc.setText(R.string.No_GPS_connection);
                    tv_latlong.setText(R.string.latlong0);
                    tv_lat.setText("0.0");
                    tv_long.setText("0.0");
                    buildAlertMessageNoGps();
                } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // getLocation either copies the last known GPS fix into lattitude and
                    // longitude or registers a listener that updates them later. In the second
                    // case the geocoder below still sees the earlier values, 0.0 at first, and the
                    // refresh icon lets the user repeat the lookup.
                    getLocation();
                    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                    try {
                        // Asks the geocoder for at most one address for the current coordinates.
                        List<Address> address = geocoder.getFromLocation(lattitude, longitude, 1);

                        if (address != null && address.size() > 0) {
                            android.location.Address address1 = address.get(0);

                            StringBuilder sb = new StringBuilder();
                            // All address lines up to getMaxAddressLineIndex are appended with
                            // nothing between them.
                            for (int i = 0; i <= address1.getMaxAddressLineIndex(); i++) {
                                sb.append(address1.getAddressLine(i)).append("");
                            }
                            tv_indirizzo_loc.setText(sb.toString());
                            tv_latlong.setText(getString(R.string.longitudine) + " " + String.valueOf(longitude) + " " + getString(R.string.latitudine) + " " + String.valueOf(lattitude));
                            tv_lat.setText(String.valueOf(lattitude));
                            tv_long.setText(String.valueOf(longitude));
                            icon_refresh.setVisibility(View.VISIBLE);
                        } else if (lattitude > 0 && longitude > 0) {
                            // With no address but both coordinates above 0, only the coordinates
                            // are shown. A coordinate at or below 0 on either axis falls through
                            // to the zero display.
                            tv_indirizzo_loc.setText(R.string.noaddress);
                            tv_latlong.setText(getString(R.string.longitudine) + " " + String.valueOf(longitude) + " " + getString(R.string.latitudine) + " " + String.valueOf(lattitude));
                            tv_lat.setText(String.valueOf(lattitude));
                            tv_long.setText(String.valueOf(longitude));
                            icon_refresh.setVisibility(View.VISIBLE);
                        } else {
                            tv_indirizzo_loc.setText(R.string.noaddress);
                            tv_latlong.setText(R.string.latlong0);
                            tv_lat.setText("0.0");
                            tv_long.setText("0.0");
                            icon_refresh.setVisibility(View.VISIBLE);
                        }
                    } catch (IOException e) {

                        // When the geocoder fails, coordinates that are both above 0 are still
                        // shown. Otherwise the "cannot get address" text and zeros appear.
                        if (lattitude > 0 && longitude > 0) {
                            tv_indirizzo_loc.setText(R.string.noaddress);
                            tv_latlong.setText(getString(R.string.longitudine) + " " + String.valueOf(longitude) + " " + getString(R.string.latitudine) + " " + String.valueOf(lattitude));
                            tv_lat.setText(String.valueOf(lattitude));
                            tv_long.setText(String.valueOf(longitude));
                            icon_refresh.setVisibility(View.VISIBLE);
                        } else {
                            e.printStackTrace();
                            tv_indirizzo_loc.setText(R.string.cannotgetaddress);
                            tv_latlong.setText(R.string.latlong0);
                            tv_lat.setText("0.0");
                            tv_long.setText("0.0");
                            icon_refresh.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // SE GIA PRECEDENTEMENTE HA LOCALIZZATO CARICO LA LOC PRECEDENTE
            else
            {
                // The stored position and address are shown exactly as saved. The refresh icon
                // lets the user look up a new position, which inizzializzo then saves from the
                // views.
                ll_localization.setVisibility(View.VISIBLE);
                icon_refresh.setVisibility(View.VISIBLE);

                // The values come from the survey and not from lattitude and longitude, which stay
                // at 0.0 in this branch.
                String lat = String.valueOf(this.survey.getS_START_LAT());
                String longitu = String.valueOf(this.survey.getS_START_LON());

                tv_lat.setText(lat);
                tv_long.setText(longitu);
                tv_indirizzo_loc.setText(this.survey.getS_START_INDIRIZZO());
                tv_latlong.setText(getString(R.string.longitudine) + " " + longitu + " " + getString(R.string.latitudine) + " " + lat);

            }
        }
        else
        {
            ll_localization.setVisibility(View.GONE);
        }

    }

    /**
     * Without both fine and coarse location permission, it requests fine permission only and takes
     * no position on this call. With permission, the last known GPS fix is used when there is one.
     * Otherwise a listener is registered for updates from both the GPS and network providers.
     */
    private void getLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        } else {
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                // Each update overwrites lattitude and longitude. The views change only on the
                // next pass of localize or RefreshLoc.
                LocationListener loc = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        double latti = location.getLatitude();
                        double longi = location.getLongitude();
                        lattitude = latti;
                        longitude = longi;
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {

                    }

                    @Override
                    public void onProviderEnabled(String s) {

                    }

                    @Override
                    public void onProviderDisabled(String s) {
                        // When a provider is switched off, a toast appears and the refresh icon is
                        // shown again so the user can retry.
                        Toast.makeText(ActStartSurvey.this, R.string.impossibile_trovare_posizione, Toast.LENGTH_SHORT).show();
                        icon_refresh.setVisibility(View.VISIBLE);
                    }

                };

                // Updates arrive every 1000 ms with no minimum distance, from both GPS and
                // network. The previous listener is removed before a new one is registered.
                if (locListener != null)
                    locationManager.removeUpdates(locListener);
                locListener = loc;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, loc);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, loc);
            } else {
                // A last known fix is available at once, so the geocoding that follows uses these
                // coordinates.
                double latti = location.getLatitude();
                double longi = location.getLongitude();
                lattitude = latti;
                longitude = longi;
            }
        }
    }

    /**
     * Asks the user to turn on GPS. Yes opens the system location settings. No keeps the zero
     * position, hides the progress spinner and shows the refresh icon so the user can try again
     * later.
     */
    protected void buildAlertMessageNoGps() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.turn_on_gps)
                .setCancelable(false)
                .setPositiveButton(R.string.Si,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    @SuppressWarnings("unused") final DialogInterface dialog,
                                    @SuppressWarnings("unused") final int id) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                        // Puts the zero position back, as the no-GPS branches do, so the views
                        // hold parseable numbers.
                        tv_indirizzo_loc.setText(R.string.No_GPS_connection);
                        tv_latlong.setText(R.string.latlong0);
                        tv_lat.setText("0.0");
                        tv_long.setText("0.0");
                        progress_loc.setVisibility(View.GONE);
                        icon_refresh.setVisibility(View.VISIBLE);
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs the start sequence on a worker thread. It copies the form values into the cover JSON
     * and checks the required fields. It then either saves the survey and products and opens the
     * next step, or marks the first field that is missing a value. Form views are read from this
     * thread, and any change to views goes through runOnUiThread.
     */
    protected void inizzializzo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Progress starts at 10% here whether or not the product check ran first.
                updateLoadingAlertMessage("10%");

                // Each child of formLayout is one cover row whose root LinearLayout carries the
                // COVERFIELD_GUID tag. Only that row's direct children are read.
                final int children = formLayout.getChildCount();
                for(int i = 0; i < children; i++) {
                    View formRow = formLayout.getChildAt(i);
                    LinearLayout ll = (LinearLayout) formRow;
                    int formRowItemSize = ll.getChildCount();
                    for(int rowItem = 0; rowItem < formRowItemSize; rowItem++) {
                        View rowItemView = ll.getChildAt(rowItem);
                        // Autocomplete boxes are EditText subclasses, so they are read here too.
                        // Photo and signature rows hold a FlexboxLayout and are skipped, because
                        // AggiornoJson already wrote their values when the image was saved or
                        // deleted.
                        if(rowItemView instanceof EditText) {
                            EditText et = (EditText) rowItemView;
                            AggiornoJson(et.getText().toString(), formRow.getTag().toString());
                        }else if(rowItemView instanceof Spinner) {
                            Spinner spinner = (Spinner) rowItemView;
                            // Spinner values are saved as the selected entry's text, which is the
                            // blank " " when nothing was chosen.
                            AggiornoJson(spinner.getSelectedItem().toString(), formRow.getTag().toString());
                        }else if(rowItemView instanceof CheckBox) {
                            CheckBox checkBox = (CheckBox) rowItemView;
                            // Stored as "true" or "false", which InitializeCoverfields reads back
                            // as checked or unchecked.
                            AggiornoJson(String.valueOf(checkBox.isChecked()), formRow.getTag().toString());
                        }
                    }
                }

                // An empty result means every required field has a value. Otherwise it is the GUID
                // of the first required field that is empty.
                final String invalidFieldId = IsValidCover();
                boolean isAllFieldFilled = AppUtil.isEmptyString(invalidFieldId) ? true : false;

                if(isAllFieldFilled)
                {
                    // The position is read from the displayed text, so whatever localize or
                    // RefreshLoc last showed is saved, including "0.0" when nothing was found.
                    if(AppConstants.MODULO_GPS()) {
                        survey.setS_START_LAT(Double.parseDouble(tv_lat.getText().toString()));
                        survey.setS_START_LON(Double.parseDouble(tv_long.getText().toString()));
                        survey.setS_START_INDIRIZZO(tv_indirizzo_loc.getText().toString());
                    }
                    // The start time is written on every successful start. For resumed surveys it
                    // is the restored original value, not the time of resuming.
                    survey.setS_DATAINIZIO(dataInizio);

                    // A missing checklist GUID marks a first start. A new UUID is generated and
                    // the run is tied to the selected calendar entry, the user and the contact.
                    if(survey.getS_CHECKLIST_GUID() == null) {
                        updateLoadingAlertMessage("20%");

                        String s_checklist_guid = UUID.randomUUID().toString();
                        survey.setS_CHECKLIST_GUID(s_checklist_guid);

                        survey.setS_DATE_DELETED(null);

                        // The selected calendar entry in preferences gets the same GUID, so it
                        // points at this checklist run.
                        Calendario calendario = gson.fromJson(sp.getString("CALENDAR-LIST-SELECTED", null), Calendario.class);
                        calendario.setS_CHECKLIST_GUID(s_checklist_guid);

                        String calendar_str = gson.toJson(calendario);
                        sp.edit().putString("CALENDAR-LIST-SELECTED", calendar_str).apply();

                        updateLoadingAlertMessage("30%");

                        int userID = user.getUSER_ID();
                        String userNAME = user.getNAME() + " " + user.getSURNAME();

                        survey.setS_USER_ID(userID);
                        survey.setS_USER_NAME(userNAME);

                        // Contact fields are copied only when Contact.load returns a contact;
                        // otherwise the survey keeps the contact fields it already had.
                        Contact contact = Contact.load(ActStartSurvey.this);
                        if(contact != null)
                        {
                            int cont_ID = contact.getCONTACT_ID();
                            String cont_COM = contact.getCOMPANY();
                            String clie_town = contact.getTOWN();

                            survey.setS_CONTACT_ID(cont_ID);
                            survey.setS_CONTACT_COMPANY(cont_COM);
                            survey.setS_CONTACT_TOWN(clie_town);
                        }

                    }

                    //COMPRESSO
                    if(AppConstants.MODULO_COMPRESS_COVERFIELDS()) {
                        // When compression is on, COVERFIELDS is replaced by the Base64 text of
                        // the compressed JSON. If compression throws, COVERFIELDS becomes the
                        // empty string.
                        String value_str2 = "";
                        try {
                            value_str2 = Base64.encodeToString(AppUtil.compress(survey.getCOVERFIELDS()), Base64.DEFAULT);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        survey.setCOVERFIELDS(value_str2);
                    }

                    updateLoadingAlertMessage("40%");

                    //STEP. Prima di salvare binda LA ULTIMA RISPOSTA CON ANSWERS
                    for(int j = 0; j < survey.getSHEETS().size(); j++)
                    {
                        List<Topic> topiclist = survey.getSHEETS().get(j).getTOPICS();

                        for(int k = 0; k < topiclist.size(); k++)
                        {
                            Topic top = topiclist.get(k);

                            for(int x = 0; x < top.getITEMS().size(); x++)
                            {
                                Item i = top.ITEMS.get(x);
                                String s_answer = i.getS_ANSWER();

                                // Each item that has an S_ANSWER but no ANSWERS gets one before
                                // saving. Type 1, or an answer of "2" or "3", copies the answer.
                                // Types 2 to 11 get "1". Type 12 copies the answer for
                                // MODELLOGRAFICO 3 or 4 and gets "1" otherwise. Example: type 5
                                // with "2" gets "2", type 5 with "1" gets "1", and type 12 with
                                // model 2 gets "1". Types above 12 with other answers keep an
                                // empty ANSWERS.
                                if(i.getANSWERS().equals("") && !s_answer.equals("")) {

                                    if(i.getITEM_TYPE() == 1 || s_answer.equals("2") || s_answer.equals("3") ) {
                                        i.setANSWERS(s_answer);
                                    }
                                    else if(i.getITEM_TYPE() > 1 && i.getITEM_TYPE() < 12) {
                                        i.setANSWERS("1");
                                    }
                                    else if(i.getITEM_TYPE() == 12) {
                                        if(i.getMODELLOGRAFICO() == 3 || i.getMODELLOGRAFICO() == 4 )
                                            i.setANSWERS(s_answer);
                                        else
                                            i.setANSWERS("1");
                                    }
                                }
                            }
                        }
                    }

                    // The finished survey is written to preferences and saved through
                    // saveCurrentStateSurvey before the product records that carry its checklist
                    // GUID are saved.
                    sp.edit().putString("CURRENT-SURVEY", gson.toJson(survey)).apply();
                    saveCurrentStateSurvey(survey);

                    // PRODOTTI
                    if(AppConstants.MODULO_PRODOTTI()  && survey != null && survey.getPRODUCTS_ENABLED()) {

                        // ***** PRELEVO DA DBMAN LA LISTA DAI PRODOTTI GENERICI
                        ArrayList<Product> globalProducts = dbMan.PRODUCTS_getAllBozza(survey.getCHECKLIST_ID());

                        // ***** PRELEVO I PRODOTTI CHE GIA AVEVA CARICATI PRIMA
                        ArrayList<Product> savedProducts = dbMan.PROD_SAVED_COMP(survey.getS_CHECKLIST_GUID());

                        ArrayList<Integer> selected_ids = new ArrayList<>();
                        for(Product p : draftProductsArray){
                            selected_ids.add(p.getPRODUCT_ID());
                        }

                        // Builds the records to save by comparing the selection with the products
                        // already saved for this run. Example: selected {1, 2} and saved {2, 3}.
                        // Product 1 is new and gets a fresh GUID, the checklist GUID and a
                        // creation time. Product 2 is kept, gets a new modification time and is
                        // undeleted. Product 3 is marked deleted. With nothing selected, toSave
                        // stays empty and the saved products are left untouched.
                        ArrayList<Product> toSave = new ArrayList<>();

                        if(selected_ids.size() > 0) {

                            // Only products present in the checklist's global list can be added or
                            // kept. A selected id missing from that list is dropped, and any saved
                            // product with that id is then marked deleted below.
                            for (Product p : globalProducts) {
                                if (selected_ids.contains(p.getPRODUCT_ID())) {

                                    // caso del prodotto NUOVO
                                    if (!contains(savedProducts, p.getPRODUCT_ID())) {
                                        p.setS_PRODUCT_GUID(UUID.randomUUID().toString());
                                        p.setS_CHECKLIST_GUID(survey.getS_CHECKLIST_GUID());
                                        p.setDATE_CREATED(Calendar.getInstance().getTimeInMillis() + "");
                                        toSave.add(p);
                                    }
                                    // caso del prodotto MODIFICATO
                                    else {
                                        for (Product sp : savedProducts) {
                                            if (sp.getPRODUCT_ID() == p.getPRODUCT_ID()) {
                                                sp.setDATE_MODIFIED(Calendar.getInstance().getTimeInMillis() + "");
                                                sp.setDATE_DELETED(null);
                                                toSave.add(sp);
                                            }
                                        }
                                    }
                                }
                            }

                            // caso del prodotto ELIMINATO
                            for (Product p : savedProducts){
                                // Saved products not kept above get both a modification time and a
                                // deletion time instead of being removed, so the deletion itself
                                // is stored by PROD_save.
                                if(!contains(toSave, p.getPRODUCT_ID())) {
                                    p.setDATE_MODIFIED(Calendar.getInstance().getTimeInMillis() + "");
                                    p.setDATE_DELETED(Calendar.getInstance().getTimeInMillis() + "");       // set to delete
                                    toSave.add(p);
                                }
                            }

                        }

                        // Progress moves to 70% only when products are enabled; without them it
                        // jumps from 40% to 80%.
                        updateLoadingAlertMessage("70%");

                        //binda i TEXT_VALUE
                        if(draftProductsArray != null && draftProductsArray.size() > 0) {

                            // The values of app-filled fields are turned into field references
                            // through dbMan.PRODUCTS_setFieldValue and stored in the draft
                            // products' slots.
                            for(Product p : draftProductsArray)
                            {
                                for(int i = 1; i <= p.FIELDS_COUNT; i++) {
                                    if (p.getFIELD_FROMAPP(i)) {
                                        String valueit = p.getFIELD_VALUE(i);
                                        p.setFIELD(i, dbMan.PRODUCTS_setFieldValue(valueit, i));
                                    }
                                }
                            }

                            // Those references and the three quantities are then copied onto the
                            // records in toSave with the same PRODUCT_ID.
                            for(Product saveProd : toSave) {
                                for(Product draftProd : draftProductsArray)
                                {
                                    if(draftProd.getPRODUCT_ID() == saveProd.getPRODUCT_ID())
                                    {
                                        // Only app-filled slots are copied. Slots filled from the
                                        // catalogue keep the values of the global or saved record.
                                        for(int d = 1; d <= draftProd.FIELDS_COUNT; d++)
                                        {
                                            if(draftProd.getFIELD_FROMAPP(d))
                                                saveProd.setFIELD(d, draftProd.getFIELD(d));
                                        }

                                        saveProd.setQTA_BATCH(draftProd.getQTA_BATCH());
                                        saveProd.setQTA_INSPECTED(draftProd.getQTA_INSPECTED());
                                        saveProd.setQTA_NC(draftProd.getQTA_NC());
                                    }
                                }
                            }
                        }

                        // ***** SALVO I PRODOTTI CARICATI

                        dbMan.PROD_save(toSave, survey.getS_CHECKLIST_GUID());

                    }

                    updateLoadingAlertMessage("80%");

                    updateLoadingAlertMessage("90%");

                    // The contact is read by the survey's contact id, which the first-start block
                    // may have just set from Contact.load.
                    Contact contact = dbMan.CONTACTS_get(survey.getS_CONTACT_ID());

                    // SE CE UN SOLO SHEET:
                    if (survey.getSHEETS().size() == 1 && survey.getS_CHECKLIST_STATUS() != 1) {
                        // A single sheet on an open checklist opens step 2 directly, with sheet,
                        // topic and item positions at 0 and the item index at 1. Several sheets,
                        // or a completed checklist, open step 1 instead.
                        sp.edit().putInt("CURRENT-SHEET-POSITION", 0).apply();
                        sp.edit().putInt("CURRENT-TOPIC-POSITION", 0).apply();
                        sp.edit().putInt("CURRENT-ITEM-POSITION", 0).apply();
                        sp.edit().putInt("CURRENT-ITEM-INDEX", 1).apply();

                        if(contact != null) {

                            // Start activity
                            showLoadingAlert(false);
                            // Dismissing the dialog is posted to the UI thread, while
                            // startActivity is called from this worker thread.
                            Intent intent = new Intent(ActStartSurvey.this, ActChecklistStep2.class);
                            startActivity(intent);

                            // The calendar entry is read back from preferences after the next
                            // screen starts. It is updated in the database only when this screen
                            // was opened from the calendar.
                            Calendario calendario = gson.fromJson(sp.getString("CALENDAR-LIST-SELECTED", null), Calendario.class);
                            if(is_from_cal)
                                UpdateCalendarioDB(calendario);
                        }
                        else
                        {
                            // Without a contact there is no navigation; an alert points the user
                            // to the contact list. The survey and products have already been saved
                            // at this point.
                            showLoadingAlert(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertbozza = new AlertDialog.Builder(ActStartSurvey.this)
                                            .setTitle(R.string.label_bozza_alert_title)
                                            .setMessage(Localizza.getString("label_alert_message_pdi", R.string.label_alert_message_pdi, ActStartSurvey.this))
                                            .setIcon(R.drawable.ico_alert).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    Intent intent = new Intent(ActStartSurvey.this, ActContactList.class);
                                                    startActivity(intent);
                                                }
                                            }).show();
                                }
                            });
                        }
                    }

                    // ALTRIMENTI
                    else {
                        if(contact != null) {
                            // Start activity
                            updateLoadingAlertMessage("100%");
                            showLoadingAlert(false);
                            Intent intent = new Intent(ActStartSurvey.this, ActChecklistStep1.class);
                            startActivity(intent);

                            Calendario calendario = gson.fromJson(sp.getString("CALENDAR-LIST-SELECTED", null), Calendario.class);
                            if(is_from_cal)
                                UpdateCalendarioDB(calendario);
                        }
                        else
                        {
                            showLoadingAlert(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertbozza = new AlertDialog.Builder(ActStartSurvey.this)
                                            .setTitle(R.string.label_bozza_alert_title)
                                            .setMessage(Localizza.getString("label_alert_message_pdi", R.string.label_alert_message_pdi, ActStartSurvey.this))
                                            .setIcon(R.drawable.ico_alert).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    Intent intent = new Intent(ActStartSurvey.this, ActContactList.class);
                                                    startActivity(intent);
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
                }else{
                    // Validation failed. Apart from the per-field updates AggiornoJson already
                    // wrote to the "CURRENT-SURVEY" preference, nothing is saved.
                    showLoadingAlert(false);
                    // views and toasts must be touched on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Walks the same rows counted in children. It marks only the row whose
                            // tag equals the invalid GUID and clears earlier marks on all the
                            // others.
                            for(int i = 0; i < children; i++) {
                                View formRow = formLayout.getChildAt(i);
                                LinearLayout ll = (LinearLayout) formRow;
                                int formRowItemSize = ll.getChildCount();
                                for(int rowItem = 0; rowItem < formRowItemSize; rowItem++) {
                                    View rowItemView = ll.getChildAt(rowItem);
                                    if(rowItemView instanceof EditText) {
                                        EditText et = (EditText) rowItemView;
                                        if(formRow.getTag().toString().equals(invalidFieldId)) {
                                            et.setError(getResources().getString(R.string.error_field_required));
                                            et.requestFocus();
                                        }else{
                                            et.setError(null);
                                        }
                                    }else if(rowItemView instanceof Spinner) {
                                        // For spinners, the error is placed on the view of the
                                        // selected entry.
                                        Spinner spinner = (Spinner) rowItemView;
                                        if(formRow.getTag().toString().equals(invalidFieldId)) {
                                            ((TextView) spinner.getSelectedView()).setError(getResources().getString(R.string.error_field_required));
                                            spinner.requestFocus();
                                        }else{
                                            ((TextView) spinner.getSelectedView()).setError(null);
                                        }
                                    }else if(rowItemView instanceof CheckBox) {
                                        CheckBox checkBox = (CheckBox) rowItemView;
                                        if(formRow.getTag().toString().equals(invalidFieldId)) {
                                            checkBox.setError(getResources().getString(R.string.error_field_required));
                                            checkBox.requestFocus();
                                        }else{
                                            checkBox.setError(null);
                                        }
                                    }else if(rowItemView instanceof FlexboxLayout) {
                                        // Photo and signature rows show the error by turning the
                                        // frame behind their add button red, while other frames
                                        // return to the normal background. Only the add button
                                        // sits inside a FrameLayout, so a field that already shows
                                        // an image is never coloured.
                                        FlexboxLayout fbl = (FlexboxLayout) rowItemView;
                                        final int rowItemViewFormRowSize = fbl.getChildCount();
                                        for(int k = 0; k < rowItemViewFormRowSize; k++) {
                                            View child = fbl.getChildAt(k);
                                            if(child instanceof FrameLayout) {
                                                FrameLayout frame = (FrameLayout) child;
                                                if(formRow.getTag().toString().equals(invalidFieldId)) {
                                                    frame.setBackgroundColor(getResources().getColor(R.color.buttonred));
                                                    frame.requestFocus();
                                                }else{
                                                    frame.setBackgroundColor(getResources().getColor(R.color.bg_foto));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // One toast is shown no matter which field is missing.
                            Toast.makeText(ActStartSurvey.this, getString(R.string.dialog_label_empty_params), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Linear search by PRODUCT_ID. It is used to sort products into new, kept and deleted.
     */
    public boolean contains(ArrayList<Product> newProducts, int productID) {
        for(Product newProduct : newProducts)
        {
            if(newProduct.getPRODUCT_ID() == productID)
                return true;
        }
        return false;
    }

    /**
     * Selects the first entry equal to value. With no exact, case-sensitive match the selection is
     * left unchanged.
     */
    public void SetSpinnerSelection(Spinner spinner, String value){
        for(int i = 0; i < spinner.getCount(); i++){
            if(spinner.getItemAtPosition(i).equals(value)){
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Shows the stored start time and keeps it as dataInizio, so a resumed survey saves its
     * original start rather than the time of resuming. The argument must be a millisecond count in
     * decimal text; anything else makes Long.parseLong throw NumberFormatException.
     */
    private void restoreDateTime(String dataIniziolong)
    {
        Calendar mcurrentTime = Calendar.getInstance(Locale.ITALIAN);
        mcurrentTime.setTimeInMillis(Long.parseLong(dataIniziolong));

        String giorno = DateFormat.format("dd", mcurrentTime).toString();
        String mese = DateFormat.format("MM", mcurrentTime).toString();
        String anno = DateFormat.format("yyyy", mcurrentTime).toString();
        String ora = DateFormat.format("kk", mcurrentTime).toString();
        String minuti = DateFormat.format("mm", mcurrentTime).toString();

        this.dataInizio = dataIniziolong;
        this.setDateTime(giorno, mese, anno, ora, minuti);
    }

    /**
     * Only updates the display. dataInizio is set separately in onCreate.
     */
    private void setDateTimeNow()
    {
        Calendar mcurrentTime = Calendar.getInstance(Locale.ITALIAN);
        String giorno = DateFormat.format("dd", mcurrentTime).toString();
        String mese = DateFormat.format("MM", mcurrentTime).toString();
        String anno = DateFormat.format("yyyy", mcurrentTime).toString();
        String ora = DateFormat.format("kk", mcurrentTime).toString();
        String minuti = DateFormat.format("mm", mcurrentTime).toString();

        this.setDateTime(giorno, mese, anno, ora, minuti);
    }

    /**
     * Day and month get a trailing "/" and the hour a trailing ":", so the five fields together
     * read as day/month/year hour:minute.
     */
    private void setDateTime(String giorno, String mese, String anno, String ora, String minuti)
    {
        this.et_giorno.setText(giorno + "/");
        this.et_mese.setText(mese + "/");
        this.et_anno.setText(anno);
        this.et_ora.setText(ora + ":");
        this.et_minuti.setText(minuti);
    }

    /**
     * Sets S_VALUE on the first cover whose COVERFIELD_GUID matches, then writes the whole survey
     * to the "CURRENT-SURVEY" preference. With no match the JSON is rewritten unchanged and still
     * saved. On a JSON error nothing is changed or saved. It is called from inizzializzo's worker
     * thread and from the UI thread for photos and signatures.
     */
    public void AggiornoJson(String valore, String COVERFIELD_GUID)
    {
        try {

            String json = this.survey.getCOVERFIELDS();

            JSONArray jsonArray = new JSONArray(json);

            JSONObject json_cover;

            for(int i = 0; i < jsonArray.length(); i++)
            {
                json_cover = jsonArray.getJSONObject(i);

                if(COVERFIELD_GUID.equals(json_cover.getString("COVERFIELD_GUID")))
                {
                    json_cover.put("S_VALUE", valore);
                    break;
                }
            }

            this.survey.setCOVERFIELDS(jsonArray.toString());

            // The whole survey is saved after each single-field update, so a value survives even
            // if the start never completes.
            String jsonsurvey = gson.toJson(survey);
            sp.edit().putString("CURRENT-SURVEY", jsonsurvey).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the COVERFIELD_GUID of the first field whose REQUIRED text is "true", in any letter
     * case, and whose S_VALUE is empty. It returns "" when all such fields are filled, when there
     * is no JSON, or when parsing fails. Example: fields [A required "x", B required "", C
     * optional ""] return B's GUID.
     */
    public String IsValidCover()
    {
        try {
            String json = this.survey.getCOVERFIELDS();

            if(json == null || json.length() == 0)
                return "";

            JSONArray jsonArray = new JSONArray(json);

            JSONObject json_cover;

            for(int i = 0; i < jsonArray.length(); i++)
            {
                json_cover = jsonArray.getJSONObject(i);
                String required = json_cover.getString("REQUIRED");
                String svalue = json_cover.getString("S_VALUE");
                String COVERFIELD_GUID = json_cover.getString("COVERFIELD_GUID");

                if(required.toLowerCase().equals("true") && AppUtil.isEmptyString(svalue))
                    return COVERFIELD_GUID;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The first onResume after creation only sets the flag, because onCreate has just built
     * everything. Later ones rebuild the photo and signature rows, the products and the location
     * from the current survey. These include returns from the camera, gallery or signature
     * screens, whose onActivityResult runs just before.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (shouldExecuteOnResume){
            try {
                // Rebinding only swaps photo and signature rows, so values typed into the other
                // rows stay in place.
                InitializeCoverfields(true);
            } catch (CoverFactory.Exception e) {
                e.printStackTrace();
            }

            // Redraws from the in-memory draft, which BindaProdotti does not reload from the
            // database once it is set.
            if(AppConstants.MODULO_PRODOTTI())
                BindaProdotti();

            if(AppConstants.MODULO_GPS()) {
                if (AppUtil.isEmptyString(this.survey.getS_START_INDIRIZZO()) ||
                        AppUtil.isEmptyString(this.survey.getS_START_LAT()) || this.survey.getS_START_LAT() == 0.0 ||
                        AppUtil.isEmptyString(this.survey.getS_START_LON()) || this.survey.getS_START_LON() == 0.0
                        ){

                    // A missing stored position starts a new lookup, and a stored one is shown
                    // again as saved.
                    RefreshLoc();
                }
                else
                {
                    ll_localization.setVisibility(View.VISIBLE);
                    icon_refresh.setVisibility(View.VISIBLE);

                    String lat = String.valueOf(this.survey.getS_START_LAT());
                    String longitu = String.valueOf(this.survey.getS_START_LON());

                    tv_lat.setText(lat);
                    tv_long.setText(longitu);
                    tv_indirizzo_loc.setText(this.survey.getS_START_INDIRIZZO());
                    tv_latlong.setText(getString(R.string.longitudine) + " " + longitu + " " + getString(R.string.latitudine) + " " + lat);

                }
            }
            else
            {
                ll_localization.setVisibility(View.GONE);
            }

        }
        else {
            shouldExecuteOnResume = true;
        }
    }

    /**
     * Puts the location area into a searching state, then after 3 seconds repeats localize's
     * lookup. With GPS off it shows zeros and the settings dialog; otherwise getLocation and
     * reverse geocoding fill in the address and coordinates. During the delay, a listener
     * registered by an earlier getLocation call can already update lattitude and longitude.
     */
    private void RefreshLoc() {
        ll_localization.setVisibility(View.VISIBLE);
        tv_indirizzo_loc.setText(R.string.searchingforlocation);
        tv_latlong.setText(R.string.latlong0);
        tv_lat.setText("0.0");
        tv_long.setText("0.0");
        progress_loc.setVisibility(View.VISIBLE);
        icon_refresh.setVisibility(View.GONE);

        // The Handler is bound to the calling thread. RefreshLoc is called from a click or from
        // onResume, both on the UI thread, so the delayed runnable can update views directly.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))// check if your gps is enable or not
                {
                    tv_indirizzo_loc.setText(R.string.No_GPS_connection);
                    tv_latlong.setText(R.string.latlong0);
                    tv_lat.setText("0.0");
                    tv_long.setText("0.0");
                    buildAlertMessageNoGps();
                } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    getLocation();
                    Geocoder geocoder = new Geocoder(ActStartSurvey.this, Locale.getDefault());

                    // The spinner and refresh icon are hidden before geocoding, and every result
                    // branch shows the icon again.
                    progress_loc.setVisibility(View.GONE);
                    icon_refresh.setVisibility(View.GONE);

                    try {
                        List<Address> address = geocoder.getFromLocation(lattitude, longitude, 1);

                        if (address != null && address.size() > 0) {
                            android.location.Address address1 = address.get(0);

                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i <= address1.getMaxAddressLineIndex(); i++) {
                                sb.append(address1.getAddressLine(i)).append("");
                            }
                            tv_indirizzo_loc.setText(sb.toString());
                            tv_latlong.setText(getString(R.string.longitudine) + " " + String.valueOf(longitude) + " " + getString(R.string.latitudine) + " " + String.valueOf(lattitude));
                            tv_lat.setText(String.valueOf(lattitude));
                            tv_long.setText(String.valueOf(longitude));
                            icon_refresh.setVisibility(View.VISIBLE);
                        } else if (lattitude > 0 && longitude > 0) {
                            tv_indirizzo_loc.setText(R.string.noaddress);
                            tv_latlong.setText(getString(R.string.longitudine) + " " + String.valueOf(longitude) + " " + getString(R.string.latitudine) + " " + String.valueOf(lattitude));
                            tv_lat.setText(String.valueOf(lattitude));
                            tv_long.setText(String.valueOf(longitude));
                            icon_refresh.setVisibility(View.VISIBLE);
                        } else {
                            tv_indirizzo_loc.setText(R.string.noaddress);
                            tv_latlong.setText(R.string.latlong0);
                            tv_lat.setText("0.0");
                            tv_long.setText("0.0");
                            icon_refresh.setVisibility(View.VISIBLE);
                        }
                    } catch (IOException e) {
                        if (lattitude > 0 && longitude > 0) {
                            tv_indirizzo_loc.setText(R.string.noaddress);
                            tv_latlong.setText(getString(R.string.longitudine) + " " + String.valueOf(longitude) + " " + getString(R.string.latitudine) + " " + String.valueOf(lattitude));
                            tv_lat.setText(String.valueOf(lattitude));
                            tv_long.setText(String.valueOf(longitude));
                            icon_refresh.setVisibility(View.VISIBLE);
                        } else {
                            e.printStackTrace();
                            tv_indirizzo_loc.setText(R.string.cannotgetaddress);
                            tv_latlong.setText(R.string.latlong0);
                            tv_lat.setText("0.0");
                            tv_long.setText("0.0");
                            icon_refresh.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }, 3000);
    }

    /**
     * Example: at density 2.0, 85 dp becomes 170 px. At density 1.5, 85 dp is 127.5, which rounds
     * to 128.
     */
    public int dpToPx(int dp) {
        float density = this.getResources().getDisplayMetrics().density;
        int px = Math.round((float)dp * density);
        return px;
    }

    /**
     * Adds an 85 dp square thumbnail for the photo with the given GUID. A locally stored bitmap is
     * used when there is one; otherwise the image is loaded from the server URL built from the
     * GUID. A tap opens the image viewer. A long press asks for confirmation, then deletes the
     * local file, clears the field value and puts the add button back.
     */
    private void displayImageFromGUID(final String GUID, final FlexboxLayout fbl_item_cover_foto, final Cover item) {
        if(GUID == null || AppUtil.isEmpty(GUID))
            return;

        final ImageView imageView = new ImageView(this);
        imageView.setTag(GUID);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(85), dpToPx(85));
        params.setMargins(0, 0, 10, 10);

        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        final Bitmap bmp = UtilStoredFiles.getPhotoFromGUID(this, GUID);

        if(bmp != null)
            imageView.setBackground(new BitmapDrawable(getResources(), bmp));
        else {
            // The first two characters of the GUID become two directory parts and the rest becomes
            // the file name. Example: "ab12cd" gives "a", "b" and "12cd", which are substituted
            // into the pattern from AppUtil.getPhotoUrl. The GUID needs at least two characters.
            String firstguiddir = "" + GUID.charAt(0);
            String secondguiddir = "" + GUID.charAt(1);
            String guid = GUID.substring(2);

            String imageurl = String.format(AppUtil.getPhotoUrl(this), firstguiddir, secondguiddir, guid);
            ImageLoader.getInstance().displayImage(imageurl, imageView);
        }

        fbl_item_cover_foto.addView(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ActStartSurvey.this, ActShowImage.class);
                intent.putExtra("guid-image", gson.toJson(item));
                intent.putExtra("guid-image-id", GUID);
                intent.putExtra("FROM_COVER", true);
                startActivity(intent);
            }
        });

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                AppUtil.showNormalDialog(ActStartSurvey.this, getString(R.string.dialog_label_delete1), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // AggiornoJson clears the field's value and also saves the survey to
                        // preferences. The view removed is the thumbnail that was pressed.
                        deletePhoto(imageView.getTag().toString());
                        fbl_item_cover_foto.removeView(v);
                        AggiornoJson("", item.getCOVERFIELD_GUID());
                        addButton_foto(fbl_item_cover_foto, item.getCOVERFIELD_GUID());
                    }
                }, null);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    /**
     * Works like displayImageFromGUID, but for signatures. The image is full width rather than
     * square, and the viewer opens in show-only mode. If the first remote load has produced
     * nothing after 2 seconds, a second attempt uses the PNG URL.
     */
    private void displayFirmaFromGUID(final String GUID, final FlexboxLayout fbl_item_cover_firma, final Cover item) {
        if(GUID == null || AppUtil.isEmpty(GUID))
            return;

        final ImageView imageView = new ImageView(this);
        imageView.setTag(GUID);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(85));
        params.setMargins(0, 0, 10, 10);

        imageView.setLayoutParams(params);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);

        final Bitmap bmp = UtilStoredFiles.getPhotoFromGUID(this, GUID);

        if(bmp != null)
            imageView.setImageDrawable(new BitmapDrawable(getResources(), bmp));
        else {
            String firstguiddir = "" + GUID.charAt(0);
            String secondguiddir = "" + GUID.charAt(1);
            String guid = GUID.substring(2);

            String imageurl = String.format(AppUtil.getPhotoUrl(this), firstguiddir, secondguiddir, guid);
            ImageLoader.getInstance().displayImage(imageurl, imageView);

            final String firstguiddir2 = firstguiddir;
            final String secondguiddir2 = secondguiddir;
            final String guid2 = guid;

            // fall back to the PNG url when nothing was loaded
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // getDrawable is still null when nothing has been set, so the PNG URL is tried
                    // only when the first load has not finished, or has failed, within the delay.
                    if(imageView.getDrawable() == null) {
                        String imageurl2 = String.format(AppUtil.getPhotoUrlPNG(ActStartSurvey.this), firstguiddir2, secondguiddir2, guid2);
                        ImageLoader.getInstance().displayImage(imageurl2, imageView);
                    }
                }
            }, 2000);

        }

        fbl_item_cover_firma.addView(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ActStartSurvey.this, ActShowImage.class);
                intent.putExtra("ONLY-SHOW", true);
                intent.putExtra("guid-image", gson.toJson(item));
                intent.putExtra("guid-image-id", GUID);
                intent.putExtra("FROM_COVER", true);
                startActivity(intent);
            }
        });

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                AppUtil.showNormalDialog(ActStartSurvey.this, getString(R.string.dialog_label_delete_signature), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        deletePhoto(imageView.getTag().toString());
                        fbl_item_cover_firma.removeView(v);
                        AggiornoJson("", item.getCOVERFIELD_GUID());
                        addButton_firma(fbl_item_cover_firma, item.getCOVERFIELD_GUID());
                    }
                }, null);
                return false;
            }
        });
    }

    /**
     * Adds the 85 dp capture button for a photo field. The field's COVERFIELD_GUID is stored in
     * preferences just before the camera or gallery opens. onActivityResult reads it back to know
     * which field receives the photo.
     */
    public void addButton_foto(FlexboxLayout fbl_item_cover_foto, final String COVERFIELD_GUID) {
        FrameLayout frame = new FrameLayout(this);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(dpToPx(85), dpToPx(85));
        params2.setMargins(0, 0, 10, 10);
        frame.setLayoutParams(params2);
        frame.setBackgroundColor(getResources().getColor(R.color.bg_foto));

        Button button = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(85), dpToPx(85));

        button.setLayoutParams(params);
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_foto));
        button.setTag(getResources().getString(R.string.tag_disable_view_survey_completed));
        button.setGravity(Gravity.CENTER);

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // When the module disables gallery picking, the camera opens directly.
                    // Otherwise a chooser offers the camera (request 1) or the gallery (request
                    // 5).
                    if (AppConstants.MODULO_DISABILITA_FOTO_DA_GALLERIA()) {
                        dispatchTakePictureIntent(1, COVERFIELD_GUID);
                    } else {
                        final CharSequence[] items = {getString(R.string.scatta_foto), getString(R.string.seleziona_dalla_gallery)};
                        android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(new ContextThemeWrapper(ActStartSurvey.this, R.style.Theme_AppCompat_Light));
                        ab.setTitle(R.string.seleziona_opzione);
                        ab.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        dispatchTakePictureIntent(1, COVERFIELD_GUID);
                                        break;
                                    case 1:
                                        doLaunchImagePicker(5, COVERFIELD_GUID);
                                        break;
                                }
                            }
                        });
                        ab.show();
                    }

                }
            });

        frame.addView(button);

        fbl_item_cover_foto.addView(frame);
    }

    /**
     * Adds the button that opens ActFirma for a signature field. Each tap generates a new GUID for
     * the signature and stores it, together with the field GUID, in preferences. The request-4
     * result then writes that GUID into the field.
     */
    public void addButton_firma(FlexboxLayout fbl_item_cover_firma, final String COVERFIELD_GUID) {
        FrameLayout frame = new FrameLayout(this);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(dpToPx(85), dpToPx(85));
        params2.setMargins(0, 0, 10, 10);
        frame.setLayoutParams(params2);
        frame.setBackgroundColor(getResources().getColor(R.color.bg_foto));

        Button button = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(85), dpToPx(85));
        button.setLayoutParams(params);
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_firma));
        button.setTag(getResources().getString(R.string.tag_disable_view_survey_completed));
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ActStartSurvey.this, ActFirma.class);
                String guid = UUID.randomUUID().toString();
                intent.putExtra("GUID", guid);
                intent.putExtra("FIRMA", COVERFIELD_GUID);
                intent.putExtra("ENABLED", true);

                sp.edit().putString("CURRENT-FIRMA-COVER-GUID", COVERFIELD_GUID).apply();
                sp.edit().putString("CURRENT-FIRMA-COVER-VALUE", guid).apply();

                // Request code 4 is handled in onActivityResult, which reads back the two
                // preference keys written just above.
                startActivityForResult(intent, 4);
            }
        });


        frame.addView(button);
        fbl_item_cover_firma.addView(frame);
    }

    protected void deletePhoto(String GUID) {
        UtilStoredFiles.deletePhoto(this, GUID);
    }

    /**
     * Launches the camera to write a full-size image to a fixed temporary file in the public
     * Pictures folder, creating the file first if it is missing. It also records which cover field
     * the picture is for. onActivityResult reads the same path for request 1, so only one capture
     * can be pending at a time.
     */
    private void dispatchTakePictureIntent(int num, String coverfieldguid) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                "TMP-PHOTO-CHECKER.jpg");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The camera starts only when some activity can handle the capture intent. Otherwise
        // nothing happens, and the field preference is not changed.
        if (this != null && takePictureIntent.resolveActivity(getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            sp.edit().putString("CURRENT-FOTO-COVER", coverfieldguid).apply();
            startActivityForResult(takePictureIntent, num);
        }
    }

    /**
     * Opens a picker on the internal images content URI. The result arrives as request 5, carrying
     * the picked item's URI.
     */
    private void doLaunchImagePicker(int num, String coverfieldguid) {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        sp.edit().putString("CURRENT-FOTO-COVER", coverfieldguid).apply();
        startActivityForResult(intent, num);
    }

    /**
     * Routes results by request code: 1 is the camera, 5 the gallery and 4 a signature. Any other
     * successful result is treated as a scan, whose "SCAN_RESULT" text becomes the product
     * dialog's search query. Camera and gallery images are scaled to 800 px wide, rotated
     * according to their EXIF orientation, saved under a new GUID and written into the field named
     * in preferences. The onResume that follows redraws the form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1 && resultCode == RESULT_OK) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Read from the same fixed path the camera was told to write to.
            File foto = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/" + "TMP-PHOTO-CHECKER.jpg");

            Bitmap bitmap = BitmapFactory.decodeFile(foto.getPath(), options);

            // The target field comes from the preference written when the capture began.
            String coverfieldguid = sp.getString("CURRENT-FOTO-COVER", null);

            // The image is scaled before it is rotated, so a portrait photo stored sideways ends
            // up 800 px tall after a 90 degree turn.
            Bitmap scaled = getResizedBitmap(bitmap, 0, 800);
            Bitmap newbmp = scaled;

            ExifInterface ei = null;
            try {
                ei = new ExifInterface(foto.getPath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                // The 90 and 180 degree tags rotate the scaled image, and any other tag leaves it
                // unchanged.
                switch(orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        newbmp = rotateImage(scaled, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        newbmp = rotateImage(scaled, 180);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (requestCode == 1) {
                String photo_guid = UUID.randomUUID().toString();
                UtilStoredFiles.savePhoto(this, newbmp, photo_guid);
                AggiornoJson(photo_guid, coverfieldguid);
            }
        }

        else if (requestCode == 5 && resultCode == RESULT_OK) {

            // The picked URI is turned into a file path through the MediaStore DATA column, so the
            // file can be decoded and its EXIF tags read.
            Uri selectedImage = data.getData();

            String coverfieldguid = sp.getString("CURRENT-FOTO-COVER", null);

            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor imageCursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            imageCursor.moveToFirst();
            String imagePath = imageCursor.getString(imageCursor.getColumnIndex(filePathColumn[0]));
            imageCursor.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

            Bitmap scaled = getResizedBitmap(bitmap, 0, 800);
            Bitmap newbmp = scaled;

            androidx.exifinterface.media.ExifInterface ei = null;

            try {
                ei = new androidx.exifinterface.media.ExifInterface(imagePath);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL);

                // In this branch the 270 degree tag rotates the image as well.
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        newbmp = rotateImage(scaled, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        newbmp = rotateImage(scaled, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        newbmp = rotateImage(scaled, 270);
                        break;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (requestCode == 5) {
                String photo_guid = UUID.randomUUID().toString();
                UtilStoredFiles.savePhoto(this, newbmp, photo_guid);

                AggiornoJson(photo_guid, coverfieldguid);
            }
        }

        else if (requestCode == 4 && resultCode == RESULT_OK) {

            // The signature GUID written by addButton_firma becomes the field's value. Empty
            // strings are used if either key is missing.
            String coverfieldguid = sp.getString("CURRENT-FIRMA-COVER-GUID", "");
            String coverfieldvalue = sp.getString("CURRENT-FIRMA-COVER-VALUE", "");

            if (requestCode == 4) {
                AggiornoJson(coverfieldvalue, coverfieldguid);
            }
        }

        else {
            // Any other successful result is expected to carry a "SCAN_RESULT" extra and to arrive
            // after the product dialog has been opened, since it is passed to multiSelectDialog.
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                multiSelectDialog.SetQuery(contents);
            }
        }
    }

    public Bitmap getResizedBitmap(Bitmap image, int reqWidth, int reqHeight) {
        // reqHeight is the target width, the height keeps the aspect ratio
        float ratio = (float) image.getWidth() / (float) image.getHeight();
        // Example: a 4000 x 3000 image has a ratio of 1.333, so with 800 it becomes 800 x 600. A
        // 3000 x 4000 image becomes 800 x 1067.
        Bitmap resized = Bitmap.createScaledBitmap(image, reqHeight, Math.round(reqHeight / ratio), false);

        return resized;
    }

    /**
     * Rotates about the origin with filtering enabled. Bitmap.createBitmap sizes the result to
     * fit, so a 90 or 270 degree turn swaps width and height.
     */
    private Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Returns the 1-based indices of fields whose values pass AppUtil.ValidateLink, in index
     * order. GenerateRow uses them to decide whether to show the attachment icon and what it
     * opens.
     */
    public ArrayList<Integer> hasLinks(Product p) {
        ArrayList<Integer> links = new ArrayList<>();
        String value;

        for(int i = 1; i <= p.FIELDS_COUNT; i++)
        {
            value = p.getFIELD_VALUE(i);

            if(value != null && !AppUtil.isEmptyString(value) && AppUtil.ValidateLink(value))
                links.add(i);
        }

        return links;
    }

    /**
     * When the screen was opened from the calendar or from history, it simply finishes. Otherwise
     * the default back action runs, followed by a fade.
     */
    @Override
    public void onBackPressed() {
        if(is_from_cal || is_from_storico) {
            finish();
        }
        else
        {
            super.onBackPressed();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
    }

    /**
     * Unregisters the location listener before the screen goes away, so location updates stop when
     * it does.
     */
    @Override
    protected void onDestroy() {
        if (locListener != null && locationManager != null)
            locationManager.removeUpdates(locListener);
        super.onDestroy();
    }
}
