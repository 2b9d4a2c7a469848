/*
 * Runs the home screen. On start it can offer an app update, then either opens the sync screen or
 * builds a two-page pager with a calendar page and an archive page, and it registers for push
 * notifications. BindaCalendarioClick handles a chosen calendar entry: it looks the survey up in
 * the local database and opens a report, resumes a stored copy, offers to download a follow-up
 * copy from the server, or prepares a new survey from the checklist template. New and follow-up
 * surveys go through SelectedSurveyIs on a worker thread and are stored as JSON under
 * CURRENT-SURVEY. Then either ActStartSurvey or the routing in findSheetCompleted picks the next
 * screen. One shared loading dialog is shown when a tap begins and must be closed by whichever
 * branch ends the flow. onResume reloads the database when flagged and warns when the last sync is
 * too old.
 */
package com.jalvimex.act;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jalvimex.CustomTabLayout;
import com.jalvimex.NotificationPublisher;
import com.jalvimex.R;
import com.jalvimex.act.base.ActBaseList;
import com.jalvimex.fragments.ActHomeTabCalendario;
import com.jalvimex.fragments.ActHomeTabStorico;
import com.jalvimex.http.components.AppService;
import com.jalvimex.http.util.HttpServiceConstats;
import com.jalvimex.list.adapter.AdapterCalendario;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Contact;
import com.jalvimex.model.Destinatario;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;
import com.jalvimex.util.AppConfiguration;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.SurveyUtil;
import com.jalvimex.util.file.UtilStoredFiles;
import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.apache.http.Header;
import com.lanrozo.PushNotification;

public class ActHome extends ActBaseList {

    /**
     * Log tag, used only when the APK download fails.
     */
    private static String TAG = "ActHome";

    /**
     * Start button. Each tap opens the contact list whatever the sync state.
     */
    private Button button_inizia;
    /**
     * Contact of the calendar entry being opened. It is set only on the new-survey path of
     * BindaCalendarioClick, and a null lookup there leads to the generic alert.
     */
    private Contact contact;

    /**
     * Reassigned on every calendar tap. The follow-up dialog's No button reads it later, so it
     * must still hold that entry's checklist when the button is pressed.
     */
    private CheckList checklistSelected;//lista selezionata da calendario
    /**
     * Survey about to be opened: a stored copy, the fresh template or the downloaded follow-up,
     * set before it is handed to SelectedSurveyIs.
     */
    private CheckList _survey;

    /**
     * Tab strip and pager are looked up and wired only in initialize, so they stay null when
     * onCreate takes either sync branch.
     */
    CustomTabLayout MyTabs;
    ViewPager MyPage;

    /**
     * Indexes of sheets whose topics all have status 1, rebuilt from scratch on each
     * findSheetCompleted call.
     */
    private ArrayList<Integer> sheet_completed;
    /**
     * Sheets of the survey last passed to findSheetCompleted.
     */
    private List<Sheet> sheets;

    /**
     * Wrapper whose URL receives the follow-up database request. It is built once in onCreate, so
     * startDownloadFollowUpSurveysDB must not run before that.
     */
    private AppService serviceGetFollowupSQLiteDB;

    /**
     * Intent that startSincro uses to open the sync screen.
     */
    private Intent intent;
    /**
     * Non-cancelable loading dialog shared by every calendar-tap path. Its message holds a
     * percentage: 0% at creation, then 1% and 100% from SelectedSurveyIs. Every branch has to
     * dismiss or hide it, or it keeps covering the screen.
     */
    private AlertDialog loadingAlert;
    /**
     * Progress dialog of the APK download. It is created in onPreExecute and dismissed in
     * onPostExecute.
     */
    ProgressDialog bar;

    /**
     * Follow-up database manager. A new one is created for each downloaded database file inside
     * the download callback.
     */
    public DBManagerFollowUp dbManFU;

    boolean shouldExecuteOnResume = false;

    /**
     * Sets up the screen, then picks one of three paths from the preferences and the launch
     * intent: first-time sync, forced sync, or building the tabs. Only the third path calls
     * initialize. The other two hand control to the sync screen and leave the pager unset in this
     * instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //super
        super.onCreate(savedInstanceState);
        //layout
        setContentView(R.layout.activity_home);
        //esegue operazioni che non possono essere fatte prima del rilascio controlli
        UtilStoredFiles.moveafterupgade(ActHome.this);
        //carica il service
        serviceGetFollowupSQLiteDB = new AppService(HttpServiceConstats.xs_getsqlitefollowupdb);
        //alert caricamento
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Starts at 0% and cannot be cancelled, so the back key cannot close it.
        // updateLoadingAlertMessage later replaces the text from worker threads.
        builder.setTitle(getResources().getString(R.string.loading_text)).setMessage("0%").setCancelable(false);
        loadingAlert = builder.create();
        //controllo aggiornamento app
        if (AppConstants.MODULO_UPDATE_APP && AppUtil.isOnLine(getApplicationContext())) {
            // Runs only when the update module flag is on and the device is online at creation
            // time. The AppUpdater library reads the version description from an XML file on the
            // update server and shows a non-cancelable dialog.
            AppUpdater updater = new AppUpdater(this);
            updater.setDisplay(Display.DIALOG)
                    .setUpdateFrom(UpdateFrom.XML)
                    .setCancelable(false)
                    .setButtonDoNotShowAgain("")
                    .setUpdateXML("https://updates.example/contents/ad-hoc-distribution/CheckerStore/version_smartphone.xml")
                    .setButtonUpdateClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            // Pressing update starts DownloadNewVersion. It saves the APK in the
                            // public Download folder and then hands the file to the package
                            // installer.
                            String apkUrl = "https://updates.example/contents/ad-hoc-distribution/CheckerStore/CheckerStore_smartphone.apk";
                            new DownloadNewVersion(apkUrl).execute();

                        }
                    }).start();
        }

        //inizia
        button_inizia = (Button) findViewById(R.id.button_inizia);
        button_inizia.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {

                                                 // Opens the contact list on top of home without
                                                 // finishing this activity.
                                                 Intent i = new Intent(ActHome.this, ActContactList.class);
                                                 startActivity(i);
                                             }
                                         }
        );

        //controllo se sono loggato
        if (!sp.getBoolean("sincronizzazione", false)) {
            //lancio automatico sincronizzazione if is the first time for this account
            startSincro();
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("FORCE_SYNC")) {//lanciamo la sincronizzazione
            // Reached only when a sync is already recorded and the launch extras carry FORCE_SYNC
            // set to true. getBoolean returns false when the key is absent, and a null extras
            // bundle skips this test entirely.
            startSincro();
        } else {
            //reinizializziamo i dati
            initialize();
        }

        // Menu binding runs on every path, the sync ones included. Push registration follows and
        // happens only when the inherited user field is not null.
        BindaMenu(this);
        //registrazione del dispositivo per le notifiche push
        if (user != null) new PushNotification(this, false).register();

    }


    /**
     * Compares the age of the last sync, stored in last_sincro, with the logout timeout in days. A
     * timeout of zero or less turns the check off. Example with a timeout of 4: a sync 3.9 days
     * ago gives 3 and no dialog, while 4.0 days gives 4 and the dialog. If last_sincro was never
     * stored, the default 0 measures the age from the epoch, so the dialog always appears.
     */
    private void IsValidUser() {

        if (AppConstants.MODULO_LOGOUT_TIMEOUT()>0) {

            long time = sp.getLong("last_sincro", 0);

            // The locale only affects calendar fields. The millisecond values compared below do
            // not depend on it.
            Calendar caldatetime = Calendar.getInstance(Locale.ITALIAN);
            caldatetime.setTimeInMillis(time);

            Calendar calnow = Calendar.getInstance(Locale.ITALIAN);
            calnow.getTime();
            AlertDialog.Builder builder;
            // Divides the milliseconds by 86,400,000 and casts to int, so partial days are dropped
            // rather than rounded.
            int diff = (int) ((calnow.getTimeInMillis() - caldatetime.getTimeInMillis()) / (1000 * 60 * 60 * 24));

            if ( diff >= AppConstants.MODULO_LOGOUT_TIMEOUT()) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.sync_token_error));
                builder.setCancelable(false);
                // The dialog cannot be dismissed without a choice: the positive button logs out
                // and the negative one opens the sync screen. onResume calls this method, so the
                // dialog returns on each return to home for as long as last_sincro stays old.
                builder.setPositiveButton(R.string.sync_token_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();

                                return;
                            }
                        });
                builder.setNegativeButton(R.string.label_sincronizza_dati,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                               Intent intent = new Intent(ActHome.this, ActSincronizza.class);
                               startActivity(intent);

                            }
                        });

                builder.show();

            }

        }

    }

    /**
     * Schedules one notification for the calendar's wall-clock time. The id serves both as the
     * PendingIntent request code and as the notification id. A second call with the same id
     * therefore overwrites the extras through FLAG_UPDATE_CURRENT, and AlarmManager.set replaces
     * the earlier alarm for that matching PendingIntent. Different ids keep separate alarms, and
     * RTC_WAKEUP wakes the device when the time comes.
     */
    public void scheduleNotifications(Calendar mcalendar, int id, String contentTitle, String contentText) {
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
        // The finished Notification object travels inside the broadcast intent, so its title and
        // text are fixed when it is scheduled, not when it fires.
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, getNotification(id, contentTitle, contentText));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // If no alarm service is returned, nothing is scheduled and no error is raised.
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, mcalendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Builds the notification that a tap turns into a return to ActHome. The content PendingIntent
     * uses the same id as request code, so each id gets its own content intent.
     */
    private Notification getNotification(int id, String contentTitle, String contentText) {
        Notification.Builder builder = new Notification.Builder(this);
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, new Intent(this, ActHome.class), 0);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setPriority(Notification.PRIORITY_MAX).setSmallIcon(R.drawable.ic_launcher).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // On Android 8 and later a notification is shown only through a channel, so the builder
        // gets a fixed channel id there. Older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("Checker V3");
        }
        return builder.build();
    }


    /*
    calendario
    ActHomeTabCalendario
            AdapterCalendario
    */
    public void initialize() {
        // setup Tab

        MyTabs= (CustomTabLayout) findViewById(R.id.MyTabs);
        // The tab strip takes its tabs and titles from the pager's adapter, which SetUpViewPager
        // attaches right after this link is made.
        MyPage= (ViewPager) findViewById(R.id.MyPage);
        MyTabs.setupWithViewPager(MyPage);

        SetUpViewPager(MyPage);

        // Each tab selection is written to last_tab, so the next SetUpViewPager call can reopen
        // that page. Unselect and reselect events are ignored.
        MyTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                sp.edit().putInt("last_tab", tab.getPosition()).apply();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Public accessors for state inherited from the base class: the database manager, the survey
     * and the preferences.
     */
    public DBManager getdbMan() {
        return this.dbMan;
    }

    /**
     * Returns the inherited survey field, not the _survey that the calendar paths prepare.
     */
    public CheckList getSurvey() {
        return this.survey;
    }

    /**
     * A no-argument overload that returns the inherited preferences. It is separate from the
     * Context lookup that takes a file name and mode.
     */
    public SharedPreferences getSharedPreferences() {
        return this.sp;
    }


    /**
     * Opens the sync screen on top of home without finishing it, so home is still there when sync
     * ends.
     */
    private void startSincro() {

        intent = new Intent(ActHome.this, ActSincronizza.class);
        startActivity(intent);


    }

    /**
     * Builds the two pages, calendar first and archive second, then restores the last page. Only a
     * stored value above zero moves the pager: -1 (never saved) and 0 both leave the calendar
     * page, while 1 opens the archive.
     */
    public void SetUpViewPager(ViewPager Page)
    {
        MyViewPageAdapter CustomAdapter= new MyViewPageAdapter(getSupportFragmentManager());
        CustomAdapter.AddFragmentPage(new ActHomeTabCalendario(), getString(R.string.calendario));
        CustomAdapter.AddFragmentPage(new ActHomeTabStorico(), getString(R.string.archivio));
        Page.setAdapter(CustomAdapter);
        int tab = sp.getInt("last_tab", -1);
        if (tab > 0) {
            Page.setCurrentItem(tab);
        }
    }

    /**
     * Reports the menu as handled without adding any item to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The settings id is consumed with no action, and every other id goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
            Gestione onClick del calendario.
            Da AdapterCalendario
                    e MyViewPageAdapter
            */
    public void BindaCalendarioClick(int cont, AdapterCalendario calendario) {

        //mostro il loading alert
        loadingAlert.show();

        // The tapped entry is serialized and stored as CALENDAR-LIST-SELECTED before any branch
        // runs. SelectedSurveyIs later reads it back to attach a newly created guid, so this write
        // must come first.
        String SelectedJson = gson.toJson(calendario.getItem(cont));

        sp.edit().putString("CALENDAR-LIST-SELECTED", SelectedJson).apply();


        // A non-empty checklist guid means the entry already has a survey, which is looked up by
        // guid. An empty guid means a new survey is built from the checklist template by id.
        if (!calendario.getItem(cont).getS_CHECKLIST_GUID().equals("")) {//il calendario appartiene alla cronologia?

            // A null result means this survey is not in the local database. The else branch below
            // then separates delegated entries from those with no history.
            checklistSelected = dbMan.SURVEYLISTS_getByGuid(calendario.getItem(cont).getS_CHECKLIST_GUID());

            // Four cases for a found survey. Status 1 and synced opens the report. Status 1 and
            // unsynced says the report is unavailable. Status 0 with a closed report goes to
            // findSheetCompleted. Anything else reopens the survey at ActStartSurvey.
            if (checklistSelected != null) {
                //e presente in DB
                if (checklistSelected.getS_CHECKLIST_STATUS() == 1 && checklistSelected.isS_CHECKLIST_STATUS_SINCRO()) {//verbale completato e sincronizzato

                    //controllo se il pdf esiste
                    File pdfFile = new File(getApplicationContext().getFilesDir().getPath() + File.separator + "verbali" + File.separator + checklistSelected.getS_CHECKLIST_GUID() + ".pdf");

                    //se siamo online
                    if (AppUtil.isOnLine(getApplicationContext())) {
                        // When online, the synced report is always loaded from the server, even if
                        // a local PDF exists. The local file is used only offline.
                        loadingAlert.dismiss();

                        // The server URL carries the company id from the preferences, the survey
                        // guid and save=1. ActWebview receives it under the loadurl extra.
                        String pdf_url = AppConfiguration.base_url(this) + "creacl.aspx?cid=" + sp.getString("COMPANY_ID", "") + "&clg=" + checklistSelected.getS_CHECKLIST_GUID()+"&save=1";
                        Intent intent = new Intent(this, ActWebview.class);
                        intent.putExtra("loadurl", pdf_url);
                        startActivity(intent);
                    } else {

                        if (pdfFile.exists()) { //esiste
                            loadingAlert.dismiss();
                            // Offline, the path is rebuilt the same way as pdfFile above: files
                            // dir, then verbali, then guid.pdf. ActPdf receives a local path under
                            // the same loadurl key that ActWebview uses for a URL.
                            String pdf_url = getApplicationContext().getFilesDir().getPath() + File.separator + "verbali" + File.separator + checklistSelected.getS_CHECKLIST_GUID() + ".pdf";
                            Intent intent = new Intent(this, ActPdf.class);
                            intent.putExtra("loadurl", pdf_url);
                            startActivity(intent);
                        } else { //non è stato ancora salvato in locale
                            loadingAlert.dismiss();
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.label_bozza_alert_title)
                                    .setMessage(R.string.verbale_non_disponibile)
                                    .setIcon(R.drawable.ico_alert)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    }
                } else if (checklistSelected.getS_CHECKLIST_STATUS() == 1 && !checklistSelected.isS_CHECKLIST_STATUS_SINCRO()) { //verbale completato ma non ancora sincronizzato

                    // A completed but unsynced report shows the same unavailable message as the
                    // offline case without a local PDF.
                    loadingAlert.dismiss();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.label_bozza_alert_title)
                            .setMessage(R.string.verbale_non_disponibile)
                            .setIcon(R.drawable.ico_alert)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();

                } else if (checklistSelected.getS_CHECKLIST_STATUS() == 0 && checklistSelected.getS_VERBALE_CHIUSO()) { //verbale chiuso ma non ancora inviato

                    loadingAlert.dismiss();

                    // Sub-items are loaded before serializing, so the CURRENT-SURVEY JSON contains
                    // them. findSheetCompleted then chooses between the send screen and the action
                    // plan.
                    checklistSelected.loadSubItemsOnDemand(dbMan);

                    String SelectedSurvey = gson.toJson(checklistSelected);
                    sp.edit().putString("CURRENT-SURVEY", SelectedSurvey).apply();

                    findSheetCompleted(checklistSelected);


                } else {//apro la checkList

                    loadingAlert.dismiss();

                    // Same load-then-store step as the closed case. Here ActStartSurvey opens
                    // without the is_from_cal extra that SelectedSurveyIs adds.
                    checklistSelected.loadSubItemsOnDemand(dbMan);

                    String SelectedSurvey = gson.toJson(checklistSelected);

                    sp.edit().putString("CURRENT-SURVEY", SelectedSurvey).apply();

                    //l'utente può fare la prima domanda
                    Intent intent = new Intent(this, ActStartSurvey.class);
                    startActivity(intent);


                }

            } else {
                loadingAlert.dismiss();

                // requireNonNull throws on a null entry. Status 2 gets the delegated-checklist
                // message, and any other status gets the no-history message.
                if (Objects.requireNonNull(calendario.getItem(cont)).getS_CHECKLIST_STATUS() == 2) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.label_bozza_alert_title)
                            .setMessage(R.string.checklist_delegata)
                            .setIcon(R.drawable.ico_alert)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.label_bozza_alert_title)
                            .setMessage(R.string.no_storico)
                            .setIcon(R.drawable.ico_alert)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }

            }

        } else { //se premo un calendario senza Guid significa che è nuovo e deve fare la chiamata per chiedere la lista

            //qua prendo direttamente la checkList dal DB
            try {

                // New survey: the template is read by checklist id and the contact by the entry's
                // contact id. Any exception in this block ends in the generic alert in the catch
                // below. last_tab is reset to 0 so the calendar page opens next time.
                checklistSelected = dbMan.CHECKLISTS_getById(calendario.getItem(cont).getCHECKLIST_ID());

                contact = dbMan.CONTACTS_get(calendario.getItem(cont).getCONTACT_ID());
                sp.edit().putInt("last_tab", 0).apply();
                //se abbiamo trovato la lista e il contatto
                if (checklistSelected != null && contact != null) {

                    // The contact id and an empty recipient list are set on the template before
                    // its sub-items are loaded.
                    checklistSelected.setS_CONTACT_ID(contact.getCONTACT_ID());

                    checklistSelected.setSR_DESTINATARI(new ArrayList<Destinatario>());

                    checklistSelected.loadSubItemsOnDemand(dbMan);

                    // Two stored copies are checked. A saved survey for this checklist wins if
                    // present. A completed earlier survey is used for follow-up or for inheriting
                    // negative answers, and it sits in a final one-element array that the
                    // anonymous callbacks below capture.
                    CheckList _survey_stored = UtilStoredFiles.findSurveyStored(this, checklistSelected);
                    final CheckList[] oldSurveyLego = {UtilStoredFiles.findSurveyCompletedStored(this, checklistSelected)};

                    if (_survey_stored != null) {

                        // The stored copy resumes as it is, with its own sub-items loaded from the
                        // database.
                        _survey_stored.loadSubItemsOnDemand(dbMan);

                        _survey = _survey_stored;
                        SelectedSurveyIs(_survey, false, "");

                    } else if (oldSurveyLego[0] != null && AppConstants.MODULO_FOLLOW_UP()) {

                        // With the follow-up module on, the user chooses. Yes downloads the
                        // server's follow-up database for the earlier survey. No starts fresh from
                        // the template. The loading dialog is closed while the choice is open, and
                        // either button shows it again.
                        loadingAlert.dismiss();
                        new AlertDialog.Builder(ActHome.this).setTitle(R.string.label_bozza_alert_title)
                                .setMessage(R.string.label_followup_alert_message)
                                .setIcon(R.drawable.ico_alert)
                                .setPositiveButton(R.string.label_followup_alert_btnok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Connectivity is checked when the button is pressed, not
                                        // when the dialog opened. The download starts on a new
                                        // thread, and its handling ends either in SelectedSurveyIs
                                        // or in an error dialog.
                                        if (AppUtil.isOnLine(getApplicationContext())) {

                                            loadingAlert.show();
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startDownloadFollowUpSurveysDB(oldSurveyLego[0].getS_CHECKLIST_GUID());
                                                }
                                            }).start();

                                        } else {
                                            loadingAlert.dismiss();

                                            AlertDialog.Builder d = new AlertDialog.Builder(ActHome.this).setTitle(R.string.label_bozza_alert_title)
                                                    .setMessage(getResources().getString(R.string.Nessuna_connessione_attiva)).setIcon(R.drawable.ico_alert)
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }

                                                    });
                                            d.show();

                                        }
                                    }
                                })
                                .setNegativeButton(R.string.label_followup_alert_btnno, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // No: the template becomes the survey. When
                                        // MODULO_LEGO_LEVEL_1 is on, negative answers from the
                                        // earlier survey are copied into it on a worker thread
                                        // before SelectedSurveyIs runs.
                                        _survey = checklistSelected;
                                        loadingAlert.show();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppConstants.MODULO_LEGO_LEVEL_1() && (oldSurveyLego[0] != null)) {
                                                    oldSurveyLego[0].loadSubItemsOnDemand(dbMan);
                                                    SurveyUtil.inheritsNegativeResponse(_survey, oldSurveyLego[0]);
                                                }

                                                SelectedSurveyIs(_survey, false, "");
                                            }
                                        }).start();
                                    }
                                }).show();
                    } else {


                        // No follow-up offered, because there is no earlier survey or the module
                        // is off. The template is used directly, with the same optional
                        // inheritance as the No button, but that step runs on the UI thread.
                        _survey = checklistSelected;

                        if (AppConstants.MODULO_LEGO_LEVEL_1() && (oldSurveyLego[0] != null)) {
                            oldSurveyLego[0].loadSubItemsOnDemand(dbMan);
                            SurveyUtil.inheritsNegativeResponse(_survey, oldSurveyLego[0]);
                        }

                        SelectedSurveyIs(_survey, false, "");
                    }
                } else {
                    // A missing template or contact gets the same alert as an exception.
                    loadingAlert.dismiss();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.label_bozza_alert_title)
                            .setMessage(R.string.label_alert_message)
                            .setIcon(R.drawable.ico_alert)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            } catch (Exception e) {
                loadingAlert.dismiss();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.label_bozza_alert_title)
                        .setMessage(R.string.label_alert_message)
                        .setIcon(R.drawable.ico_alert)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Requests a follow-up database for the given survey guid and, when an attachment arrives,
     * imports it into the main database and opens the result. Follow-up files are deleted before
     * the request and again after the import, so each run starts and ends without leftovers.
     */
    public void startDownloadFollowUpSurveysDB(String s_checklist_guid) {


        UtilStoredFiles.deleteAllFollowUpFiles(this);
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        // The timeout is 1000*60*10 ms, which is 600,000 ms or ten minutes.
        mHttpClient.setTimeout(1000 * 60 * 10);


        RequestParams mRequestParams = new RequestParams();
        final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Posts the token, the survey guid and the dofollowup command. A missing _token is sent as
        // an empty string.
        mRequestParams.put("token", mSharedPreferences.getString("_token", ""));
        mRequestParams.put("s_checklist_guid", s_checklist_guid);
        mRequestParams.put("command", "dofollowup");


        // FileAsyncHttpResponseHandler writes the response body to a temporary file and passes
        // that file to onSuccess.
        mHttpClient.post(serviceGetFollowupSQLiteDB.getUrl(), mRequestParams, new FileAsyncHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                boolean zip_recived_ok = false;

                // Only a Content-Disposition header whose value starts with attachment counts as a
                // received file. Without one, the session is treated as invalid and the user is
                // sent back to login.
                for (Header head : headers) {

                    if (head.getName().equals("Content-Disposition")) {
                        String headerValue = head.getValue();

                        if (headerValue.startsWith("attachment")) {

                            // The file name lies between the first and the last double quote. For
                            // attachment; filename="fu.zip" the two indexes frame fu.zip.
                            int startInd = headerValue.indexOf("\"");
                            int endInd = headerValue.lastIndexOf("\"");
                            String filename = headerValue.substring(startInd + 1, endInd);

                            // Only names containing .zip are imported. Saving the archive yields a
                            // list of paths, and each path ending in .sqlite is treated as a
                            // follow-up database.
                            if (filename.toLowerCase().contains(".zip")) {

                                List<String> db_guid_path = UtilStoredFiles.saveReceivedDbFollowUP(ActHome.this, filename, file);

                                for (String path : db_guid_path) {
                                    if (path.toLowerCase().endsWith(".sqlite")) {

                                        File sqliteDb = new File(path);

                                        if (sqliteDb != null) {


                                            // The file name without .sqlite is the survey guid
                                            // used by the copy and the lookup below: abc.sqlite
                                            // gives abc.
                                            String db_guid = sqliteDb.getName().replace(".sqlite", "");

                                            String newDbPath = UtilStoredFiles.getDbFollowupFileName(ActHome.this, sqliteDb.getName());
                                            File followupDbFile = new File(newDbPath);

                                            //salva
                                            if (!sqliteDb.getPath().equals(followupDbFile.getPath())) { //sposta il file nella directory riservata

                                                // The file is moved to the reserved follow-up path,
                                                // and _db_followup_path is updated only if the move
                                                // succeeds. If the file already sits there, the
                                                // preference is written directly. Either way it is
                                                // written before DBManagerFollowUp is created.
                                                boolean move_ok = UtilStoredFiles.move(sqliteDb, followupDbFile);

                                                if (move_ok) {
                                                    mSharedPreferences.edit().putString("_db_followup_path", newDbPath).apply();
                                                }
                                            } else {
                                                mSharedPreferences.edit().putString("_db_followup_path", newDbPath).apply();
                                            }

                                            dbManFU = new DBManagerFollowUp(ActHome.this);

                                            // Copies the follow-up rows into the main database.
                                            // The survey is then read back by guid through dbMan,
                                            // not from the follow-up file.
                                            dbManFU.CopyFollowUpToMainDB(dbMan, db_guid);

                                            CheckList targetSurvey = dbMan.SURVEYLISTS_getByGuid(db_guid);
                                            targetSurvey.loadSubItemsOnDemand(dbMan);


                                            //scarica foto, video e allegati della checklist
                                            UtilStoredFiles.DownloadFotoVideoFollowUP(ActHome.this, targetSurvey);
                                            UtilStoredFiles.DownloadAttachments(ActHome.this, dbMan);
                                            UtilStoredFiles.DownloadAttachmentsChecklist(ActHome.this, dbMan);

                                            // The temporary follow-up files are removed only after
                                            // the copy and the media and attachment download calls
                                            // have been made.
                                            UtilStoredFiles.deleteAllFollowUpFiles(ActHome.this);

                                            // A survey with at least one sheet opens as a
                                            // follow-up, after SurveyUtil.deletelego runs on it
                                            // when MODULO_LEGO_LEVEL_1 is on. A survey with zero
                                            // sheets shows the follow-up error dialog instead.
                                            if (targetSurvey.getSHEETS().size() > 0) {

                                                _survey = targetSurvey;
                                                String s_checklist_guid = targetSurvey.getS_CHECKLIST_GUID();

                                                if (AppConstants.MODULO_LEGO_LEVEL_1()) {
                                                    SurveyUtil.deletelego(_survey);
                                                }

                                                SelectedSurveyIs(_survey, true, s_checklist_guid);

                                            } else { //lista vuota
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadingAlert.dismiss();
                                                        new AlertDialog.Builder(ActHome.this)
                                                                .setTitle(R.string.label_bozza_alert_title)
                                                                .setMessage(getResources().getString(R.string.label_followup_error_message))
                                                                .setIcon(R.drawable.ico_alert)
                                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {

                                                                    }
                                                                })
                                                                .show();

                                                    }
                                                });

                                            }

                                        }
                                    }
                                }
                            }
                        }

                        // Set for any attachment header, whether or not its name contained .zip.
                        zip_recived_ok = true;
                    }
                }

                // No attachment header at all: a dialog sends the user to login after the stored
                // session data is cleared.
                if (!zip_recived_ok) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingAlert.dismiss();
                            new AlertDialog.Builder(ActHome.this)
                                    .setTitle(R.string.sync_token_error)
                                    .setMessage(getResources().getString(R.string.sync_token_message))
                                    .setIcon(R.drawable.ico_alert)
                                    .setPositiveButton(getResources().getString(R.string.sync_token_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //torna al login azzerando i dati utente
                                            Intent intent = new Intent(ActHome.this, ActLogin.class);
                                            // CLEAR_TOP closes the activities above an existing
                                            // login screen in the task.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            // The email is copied into the extra before the keys
                                            // are removed, so the login screen can prefill it.
                                            // Removing first would lose it. The token, ids,
                                            // company, user data, sync flag, reload flag and base
                                            // URL keys are all cleared.
                                            intent.putExtra("USER-EMAIL", mSharedPreferences.getString("USER-EMAIL", ""));
                                            mSharedPreferences.edit().remove("USER-ID").remove("_token").remove("USER-EMAIL")
                                                    .remove("COMPANY_ID").remove("USER-DATA").remove("sincronizzazione")
                                                    .remove("FORCE-DB-RELOAD")
                                                    .remove("base_url_key").remove("user_key").apply();
                                            startActivity(intent);

                                            return;
                                        }
                                    }).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // handle failure
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network or HTTP failure only reports the error. No data is cleared and
                        // no navigation happens.
                        loadingAlert.dismiss();
                        new AlertDialog.Builder(ActHome.this)
                                .setTitle(R.string.label_bozza_alert_title)
                                .setMessage(getResources().getString(R.string.sync_receive_error))
                                .setIcon(R.drawable.ico_alert)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                });
            }
        });

    }

    /**
     * Finishes preparing a survey on a new thread and opens the next screen through runOnUiThread.
     * The parameter _survey shadows the field of the same name. Database reads stay on the worker
     * thread, while every dialog, intent and loadingAlert change is posted to the UI thread.
     */
    public void SelectedSurveyIs(final CheckList _survey, final boolean isFollowUp, final String s_checklist_guid) {

        new Thread(new Runnable() {
            @Override
            public void run() {


                //recupero UserCompanyAutoPa
                ArrayList<Integer> usercompanyAutopa = dbMan.AUTOPA_USER_ID(_survey.getCHECKLIST_ID(), _survey.getS_CONTACT_ID());

                //solo adesso gli creiamo il guid
                if (_survey.getS_CHECKLIST_GUID() == null || _survey.getS_CHECKLIST_GUID().equals("")) {//potrebbe essere già stato creato in fase di visualizzazione delle checkList da un precendete surveyConfigurate.. quindi non possiamo ricrearlo
                    // A guid is created only when none exists, so a survey reopened with a guid
                    // keeps it. The new guid is also written into the CALENDAR-LIST-SELECTED entry
                    // that BindaCalendarioClick stored, which keeps the calendar entry and the
                    // survey linked. The deleted date is cleared at the same time.
                    String guid = UUID.randomUUID().toString();
                    _survey.setS_CHECKLIST_GUID(guid);
                    _survey.setS_DATE_DELETED(null);
                    String CalSelected = sp.getString("CALENDAR-LIST-SELECTED", null);
                    Calendario calSelected = gson.fromJson(CalSelected, Calendario.class);
                    calSelected.setS_CHECKLIST_GUID(guid);
                    String Json = gson.toJson(calSelected);
                    sp.edit().putString("CALENDAR-LIST-SELECTED", Json).apply();

                    // A new survey is assigned to the inherited current user, with the name stored
                    // as first name, a space, then surname.
                    int s_user_id = user.getUSER_ID();
                    String s_user_name = user.getNAME() + " " + user.getSURNAME();
                    _survey.setS_USER_ID(s_user_id);
                    _survey.setS_USER_NAME(s_user_name);

                    // First progress step shown on the loading dialog.
                    updateLoadingAlertMessage("1%");

                    // The contact is reread from the stored calendar entry. If it is missing, the
                    // contact id set earlier stays unchanged and company and town are not filled.
                    Contact foundContact = dbMan.CONTACTS_get(calSelected.getCONTACT_ID());

                    if (foundContact != null) {
                        int s_contact_id = foundContact.getCONTACT_ID();
                        String s_contact_company = foundContact.getCOMPANY();
                        String s_contact_town = foundContact.getTOWN();

                        _survey.setS_CONTACT_ID(s_contact_id);
                        _survey.setS_CONTACT_COMPANY(s_contact_company);
                        _survey.setS_CONTACT_TOWN(s_contact_town);

                    }
                }

                //se ho questa informazione e sono il responsabile
                if (usercompanyAutopa.size() > 0 && _survey.getAUTOPA()) {
                    // The manager is the first AUTOPA user id when the survey is AUTOPA and ids
                    // exist. Otherwise it is the survey's own user id, so a non-AUTOPA survey
                    // always names its author as manager.
                    _survey.setS_USER_ID_AP_MANAGER(usercompanyAutopa.get(0));

                } else {
                    _survey.setS_USER_ID_AP_MANAGER(_survey.getS_USER_ID());
                }

                // A closed report skips the start screen. It is stored as CURRENT-SURVEY and
                // routed by findSheetCompleted, which posts its own UI work.
                if (_survey.getS_VERBALE_CHIUSO()) {

                    String SelectedSurvey = gson.toJson(_survey);
                    sp.edit().putString("CURRENT-SURVEY", SelectedSurvey).apply();
                    findSheetCompleted(_survey);


                } else {


                    // 100% is shown before the AUTOPA check, so the failure dialog also follows a
                    // full progress text.
                    updateLoadingAlertMessage("100%");

                    if (_survey.getAUTOPA()) {

                        // An AUTOPA survey with no manager id does not start. The loading dialog
                        // is hidden rather than dismissed, and an explanatory alert is shown.
                        if (usercompanyAutopa.size() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingAlert.hide();

                                    AlertDialog.Builder dl = new AlertDialog.Builder(ActHome.this).setTitle(R.string.AUTOPA_FAIL_TITLE)
                                            .setMessage(getString(R.string.AUTOPA_FAIL_TEXT)).setIcon(R.drawable.ico_alert)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }

                                            })
                                            ;
                                    dl.show();

                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingAlert.dismiss();

                                    // The JSON is written right before ActStartSurvey opens, and
                                    // is_from_cal marks a start from the calendar.
                                    String SelectedSurvey = gson.toJson(_survey);
                                    sp.edit().putString("CURRENT-SURVEY", SelectedSurvey).apply();
                                    Intent intent = new Intent(ActHome.this, ActStartSurvey.class);
                                    intent.putExtra("is_from_cal", true);
                                    startActivity(intent);
                                }
                            });
                        }

                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingAlert.dismiss();

                                // Same start as the AUTOPA case, for surveys that are not AUTOPA.
                                String SelectedSurvey = gson.toJson(_survey);
                                sp.edit().putString("CURRENT-SURVEY", SelectedSurvey).apply();
                                Intent intent = new Intent(ActHome.this, ActStartSurvey.class);
                                intent.putExtra("is_from_cal", true);
                                startActivity(intent);
                            }
                        });

                    }
                }
            }
        }).start();
    }

    /**
     * Posts the text change to the UI thread, so worker threads such as the one in
     * SelectedSurveyIs can call it.
     */
    private void updateLoadingAlertMessage(final String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingAlert.setMessage(value);

            }
        });
    }

    /**
     * Scans every topic of every sheet. A sheet index is added to sheet_completed when all its
     * topics have status 1. The count reaches the topic total only at the last topic, so each full
     * sheet is added once and a sheet with no topics never is. Item checks look for any item that
     * is not conforme and not flagged NOPA.
     */
    private void findSheetCompleted(final CheckList survey) {

        sheet_completed = new ArrayList<Integer>();
        sheets = survey.getSHEETS();

        boolean non_conforme = false;

        for (int i = 0; i < sheets.size(); i++) {

            List<Topic> topics = sheets.get(i).getTOPICS();
            int topic_completed_number = 0;

            for (int k = 0; k < topics.size(); k++) {

                Topic topic = topics.get(k);

                if (topic.getS_TOPIC_STATUS() == 1) {
                    topic_completed_number++;
                }

                if (topic_completed_number == topics.size()) {
                    sheet_completed.add(i);
                }

                // Once one such item is found, later topics skip their item loop, because the
                // result is already decided. Items flagged NOPA never count.
                if (!non_conforme) {
                    for (int g = 0; g < topic.getITEMS().size(); g++) {
                        final Item item = topic.ITEMS.get(g);

                        if (!item.is_conforme() && !item.getNOPA()) {
                            non_conforme = true;
                        }
                    }
                }
            }
        }

        final boolean finalnon_conforme = non_conforme;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loading dialog is closed before the next screen is chosen, whichever thread
                // called this method.
                loadingAlert.dismiss();
                //Se la checkList è conforme o PuA va direttamente alla pagina di invio dei dati, invece
                if (survey.getNOPA() || !finalnon_conforme) {
                    Intent intent = new Intent(ActHome.this, ActSendSurvey.class);
                    startActivity(intent);
                } else {
                    //se la checkList è "Non Conforme"
                    boolean not_action_manager = false;
                    //se l'utente non è il responsabile autopa
                    if (user.getUSER_ID() != survey.getS_USER_ID_AP_MANAGER())
                        not_action_manager = true;

                    if (survey.getAUTOPA() && not_action_manager) {

                        //se è AUTOPA e l'utente non è il responsabile vai a inviare i dati
                        Intent intent = new Intent(ActHome.this, ActSendSurvey.class);
                        startActivity(intent);

                    } else {
                        //senno vai a creare il PdA
                        Intent intent = new Intent(ActHome.this, ActActionPlan.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Back does not leave home, because super is not called. A confirmation dialog offers logout
     * instead.
     */
    @Override
    public void onBackPressed() {

        String message = getString(R.string.vuoi_effettuare_logout);
        String title = getString(R.string.Attenzione);

        AppUtil.showNormalDialog(this, message, title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        }, null);
    }

    /**
     * When FORCE-DB-RELOAD is set, the database manager is recreated, modules are saved, media,
     * attachments and reports are requested, and the activity restarts with a fade. The flag is
     * cleared first, so the restarted instance's onResume does not reload again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (sp.getBoolean("FORCE-DB-RELOAD", false)) {

            sp.edit().putBoolean("FORCE-DB-RELOAD", false).apply();

            dbMan = new DBManager(ActHome.this);
            UtilStoredFiles.SaveModules(dbMan);
            new UtilStoredFiles.DownloadFotoVideo(ActHome.this, dbMan).execute();
            UtilStoredFiles.DownloadAttachments(ActHome.this, dbMan);
            UtilStoredFiles.DownloadAttachmentsChecklist(ActHome.this, dbMan);
            UtilStoredFiles.DownloadVerbali(ActHome.this, dbMan);
            Intent intent = getIntent();
            // Restarts home with the same intent after finish, so its extras, FORCE_SYNC included,
            // carry over.
            intent.addFlags(0x00010000);
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        }

        // Runs on every resume, so the sync-age dialog can appear on each return to home.
        IsValidUser();

    }

    /* pager adapter */
    public class MyViewPageAdapter extends FragmentPagerAdapter {

        /**
         * Pages and titles are kept in two parallel lists. AddFragmentPage appends to both, so
         * index i of one always matches index i of the other.
         */
        private List<Fragment> MyFragment = new ArrayList<>();
        private List<String> MyPageTittle= new ArrayList<>();

        public MyViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        public void AddFragmentPage(Fragment fragment, String tittle)
        {
            MyFragment.add(fragment);
            MyPageTittle.add(tittle);
        }

        @Override
        public Fragment getItem(int position) {
            return MyFragment.get(position);
        }

        @Override
        public int getCount() {
            // The count is fixed at 2 rather than read from the list, so exactly two
            // AddFragmentPage calls must come before setAdapter. SetUpViewPager makes those two.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return MyPageTittle.get(position);
        }
    }



    /**
     * Opens the downloaded APK with the package-archive type, which the system installer handles.
     * location must end with a separator: doInBackground passes the public Download path ending in
     * /Download/. NEW_TASK lets the start work from the background task's context.
     */
    void OpenNewVersion(String location) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(location + "CheckerStore_smartphone.apk")), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Downloads the APK on a background thread behind a progress dialog. On success it opens the
     * installer and resets the sincronizzazione flag, so the next onCreate starts a new sync.
     */
    class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {

        String apkUrl;

        public DownloadNewVersion( String apkUrl) {
            this.apkUrl=apkUrl;
        }

        /**
         * Starts as an indeterminate, non-cancelable spinner. The first onProgressUpdate switches
         * it to a bar from 0 to 100.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            bar=new ProgressDialog(ActHome.this);
            bar.setCancelable(false);
            bar.setMessage("Downloading...");
            bar.setIndeterminate(true);
            bar.setCanceledOnTouchOutside(false);
            bar.show();
        }

        /**
         * Runs on the UI thread for each chunk published by doInBackground and shows the latest
         * percentage.
         */
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            bar.setIndeterminate(false);
            bar.setMax(100);
            bar.setProgress(values[0]);
            if(values[0]>99){}
            bar.setMessage("Downloading... ");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            bar.dismiss();
            // result is true only when the copy and the installer launch both finished without an
            // exception. On true, the sincronizzazione flag is reset, so the next onCreate runs
            // startSincro.
            if(result){
                sp.edit().putBoolean("sincronizzazione", false).apply();
                Toast.makeText(getApplicationContext(),"Update Done",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(),"Error: Try Again",Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            Boolean flag = false;
            try {

                URL url = new URL(apkUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(true);
                c.connect();

                // Saved under a fixed name in the public Download folder. An earlier file with
                // that name is deleted first, so only the latest download remains.
                String PATH = Environment.getExternalStorageDirectory() + "/Download/";
                File folder = new File(PATH);
                folder.mkdirs();
                File outputFile = new File(folder, "CheckerStore_smartphone.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);
                // Bytes are read through a stream opened with url.openStream, buffered in 8 KB,
                // and copied 1 KB at a time.
                InputStream is = new BufferedInputStream(url.openStream(), 8192);


                // dimensione fissa usata per calcolare la percentuale di avanzamento
                int  lenghtOfFile = 1431692;

                byte[] buffer = new byte[1024];
                int len1 = 0;
                int total = 0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);

                    total += len1;
                    // Progress is total*100 divided by the fixed size above. For example, after
                    // 715,846 bytes it reads 50.
                    int progress = total * 100 / lenghtOfFile;
                    publishProgress(progress);
                }
                fos.close();
                is.close();
                // The installer is launched from this background thread before flag is set, so an
                // exception at launch also returns false.
                OpenNewVersion(PATH);



                flag = true;
            } catch (Exception e) {
                // Any failure, whether network or file, is logged with its message and reported as
                // false, which shows the retry toast.
                Log.e(TAG, "Update Error: " + e.getMessage());
                flag = false;
            }
            return flag;
        }
    }
}
