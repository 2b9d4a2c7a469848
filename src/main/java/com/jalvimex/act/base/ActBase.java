/*
 * Base activity that the app's screens extend, giving them a shared session, storage and
 * navigation drawer. Each lifecycle entry (onCreate, onResume, onRestart) reloads the logged-in
 * user and the current checklist from the CURRENT-SURVEY JSON in default SharedPreferences. Every
 * saveCurrentStateSurvey* method writes that JSON back before updating DBManager, so the next
 * activity to load sees the same checklist. BindaMenu builds the drawer header, lists incomplete
 * checklists newest first and routes a tapped checklist to starting, action-plan or sending
 * screens. HTTP callbacks return the user to login when a response carries ERROR_ID "3".
 */
package com.jalvimex.act.base;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvimex.ApplicationContext;
import com.jalvimex.R;
import com.jalvimex.act.ActActionPlan;
import com.jalvimex.act.ActArchivioOnline;
import com.jalvimex.act.ActContactList;
import com.jalvimex.act.ActHome;
import com.jalvimex.act.ActLogin;
import com.jalvimex.act.ActSendSurvey;
import com.jalvimex.act.ActSettings;
import com.jalvimex.act.ActSincronizza;
import com.jalvimex.act.ActStartSurvey;
import com.jalvimex.http.response.SimplyBaseResponse;
import com.jalvimex.http.response.SimplyResponseLogin;
import com.jalvimex.http.util.HttpCallbackInterface;
import com.jalvimex.http.util.HttpUtil;
import com.jalvimex.list.adapter.AdapterIncomplete;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.SurveyList;
import com.jalvimex.model.Topic;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppLog;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.Localizza;
import com.jalvimex.util.MyExceptionHandler;
import com.jalvimex.util.file.UtilStoredFiles;
import com.google.gson.Gson;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

public class ActBase extends AppCompatActivity implements HttpCallbackInterface, View.OnClickListener {
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.VIBRATE
    };

    /**
     * Request code for a multi-permission request; no request using it appears in this class.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;
    public Gson gson;
    public DBManager dbMan;

    /**
     * Checklist being worked on, rebuilt from the CURRENT-SURVEY preference by loadSessionParams
     * and kept in memory by saveItem and pause.
     */
    protected CheckList survey;
    /**
     * True only when the loaded checklist has S_CHECKLIST_STATUS 1; recomputed on every
     * loadSessionParams call.
     */
    public boolean surveyIsCompleted;
    /**
     * First view in the content tree tagged "submit", found again on each onContentChanged; clicks
     * on it reach submit() through onClick.
     */
    protected View v_submit;

    public SimplyResponseLogin user;
    public SharedPreferences sp;
    /**
     * Static, so it is shared by every ActBase instance; it is assigned the same default
     * preferences file as sp on each onCreate.
     */
    public static SharedPreferences sp_moduli;
    public ImageView imageView1;
    protected ActionBar actionbar;
    protected Bundle extras;
    protected ApplicationContext application;
    LinearLayout ll_lista;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private AccountHeader headerResult = null;
    private Drawer result = null;
    private List<Sheet> sheets;
    private ArrayList<Integer> sheet_completed;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        AppLog.i("Start Activity: " + getClass().getSimpleName());

        // Replaces the process-wide default handler on every activity creation, so the most
        // recently created screen's handler is the one in effect.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, ActBase.class));


        // consente di passare URI file:// ad altre app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // l'orientamento viene bloccato solo nelle build debuggable
        String curr_class = getClass().getSimpleName();
        boolean is_debug = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        if (is_debug) {
            // The screen whose simple class name is ActFirma is locked to landscape; every other
            // screen is locked to portrait.
            if (curr_class.equals("ActFirma")) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getResources().getIdentifier(getClass().getSimpleName(), "string", getPackageName());
        application = (ApplicationContext) getApplication();
        // Registers this screen as the current one; the logout dialog in BindaMenu takes its host
        // from ApplicationContext.getCurrentAct().
        ApplicationContext.setCurrentAct(this);
        // The static log tag follows the most recently created activity.
        AppLog.TAG = getClass().getSimpleName();

        extras = getIntent().getExtras();

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Both fields point to the same default preferences file, so a write through either is
        // visible through the other.
        sp_moduli = PreferenceManager.getDefaultSharedPreferences(this);

        gson = new Gson();
        if (surveyIsCompleted)
            AppUtil.hideKeyboard(this);

        // The image loader is a process-wide singleton and may be initialised only once, so later
        // activities skip this block.
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(defaultOptions)
                    .build();
            ImageLoader.getInstance().init(config);
        }

        // Needs sp and gson from the lines above; dbMan is created only afterwards, so
        // loadSessionParams must not touch the database.
        loadSessionParams();
        this.dbMan = new DBManager(this);

    }

    public void showTitleAndSubtitle(String title, String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    public void showSubTitle() {
        if (survey != null) {
            getSupportActionBar();
        }
    }

    public void showTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    protected void saveData() {
    }

    protected void share() {
    }

    protected void submit() {
    }

    /**
     * Writes the checklist to preferences and the database, then to stored files via
     * UtilStoredFiles. It then returns to ActHome, where CLEAR_TOP finishes the activities above
     * an existing ActHome instance in the task.
     */
    protected void pause() {
        saveCurrentStateSurvey(survey);
        UtilStoredFiles.saveSurvey(this, survey, false);
        Intent intent = new Intent(this, ActHome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Reads USER-DATA into user only when that key exists and holds a value. If CURRENT-SURVEY is
     * missing, or its JSON fails to parse, survey keeps the value it already had, because the
     * exception is swallowed.
     */
    public void loadSessionParams() {
        String json = "";
        if (sp.contains("USER-DATA")) {
            json = sp.getString("USER-DATA", null);
            if (json != null)
                user = gson.fromJson(json, SimplyResponseLogin.class);
        }

        json = sp.getString("CURRENT-SURVEY", null);
        if (json != null)
        {
            try {
                survey = gson.fromJson(json, CheckList.class);
            } catch (Exception e) {
            }
        }

        // For example, a stored checklist with S_CHECKLIST_STATUS 1 gives true; a null survey or
        // any other status gives false.
        surveyIsCompleted = survey != null && survey.getS_CHECKLIST_STATUS() == 1;

    }

    /**
     * Runs after each setContentView, so the submit hook and read-only state are reapplied
     * whenever a subclass sets a layout.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View focusChange = findViewById(android.R.id.content);
        v_submit = focusChange.findViewWithTag("submit");
        if (v_submit != null)
            v_submit.setOnClickListener(this);

        // For a completed checklist (status 1), every view tagged with the
        // tag_disable_view_survey_completed string is disabled rather than hidden, so it stays
        // visible but cannot be edited.
        if (survey != null && survey.getS_CHECKLIST_STATUS() == 1)
        {
            View layoutContent = findViewById(android.R.id.content);
            ArrayList<View> viewsToHide = getViewsByTag((ViewGroup) layoutContent, getString(R.string.tag_disable_view_survey_completed));
            for(int index = 0; index < viewsToHide.size(); index++)
                viewsToHide.get(index).setEnabled(false);

        }
    }

    /**
     * Depth-first search that does not test root itself. Inside a child group, matches among its
     * descendants are added before the group itself, and tags are compared with equals, so the tag
     * must equal the given String. Returns an empty list when nothing matches.
     */
    public static ArrayList<View> getViewsByTag(ViewGroup root, String tag){
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }

        }
        return views;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationContext.setCurrentAct(this);
        // Reloads the session so changes another activity saved to CURRENT-SURVEY or USER-DATA are
        // picked up when this screen comes back.
        loadSessionParams();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLog.i("onRestart");

        loadSessionParams();
    }

    @Override
    public void onClick(View v) {
        AppLog.i("onClick");
        // Only views tagged exactly "submit" trigger submit(); other clicks are only logged.
        if (v.getTag() != null && v.getTag().equals("submit")) submit();
    }


    public boolean storicoIsStored() {
        return UtilStoredFiles.thereAreSurveysActive(this);
    }

    private AdapterIncomplete adapter;
    private List<CheckList> checkslist_attive;
    private SurveyList list_attive;

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
        AppLog.i("onSuccess");

        SimplyBaseResponse response = gson.fromJson(responseBody, SimplyBaseResponse.class);
        if (response != null && response.getERROR_ID() != null && response.getERROR_ID()
                .equalsIgnoreCase("3"))
            logout();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseBody,
                          Throwable error) {
        AppLog.i("onFailure");
        // Only hides the shared progress indicator; the status code and error are not inspected.
        HttpUtil.hideProgress();
    }

    /**
     * The stored email is read into the intent before the keys are removed, so the login screen
     * still receives it. CURRENT-SURVEY is not among the removed keys. apply() writes
     * asynchronously, and CLEAR_TOP finishes the screens above an existing ActLogin in the task.
     */
    public void logout() {
        Intent intent = new Intent(this, ActLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("USER-EMAIL", sp.getString("USER-EMAIL", ""));

        sp.edit().remove("USER-ID").remove("_token").
                remove("USER-EMAIL").remove("COMPANY_ID").remove("USER-DATA").
                remove("sincronizzazione").remove("FORCE-DB-RELOAD").remove("base_url_key").remove(
                "user_key").apply();

        startActivity(intent);
    }


    private class SaveSurveyOnBackground extends AsyncTask<String, Void, String> {
        CheckList survey;
        boolean forceDest = false;

        public SaveSurveyOnBackground(CheckList s, boolean forceDestination) {
            survey = s;
            forceDest = forceDestination;
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread and always passes false as the second argument, ignoring
            // forceDest.
            dbMan.SURVEYLISTS_updateOrInsertSurvey(survey, false);

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Same as the single-argument version, but showCompletedArt is passed through to the database
     * update instead of false.
     */
    public void saveCurrentStateSurvey(CheckList cl, boolean showCompletedArt) {
        String JSONFormat = gson.toJson(cl);
        sp.edit().putString("CURRENT-SURVEY", JSONFormat).apply();

        dbMan.SURVEYLISTS_updateOrInsertSurvey(cl, showCompletedArt);
    }

    public void saveCurrentStateSurvey(CheckList checklist) {
        String JSONFormat = gson.toJson(checklist);
        sp.edit().putString("CURRENT-SURVEY", JSONFormat).apply();

        dbMan.SURVEYLISTS_updateOrInsertSurvey(checklist, false);
    }

    //OVERLOAD
    public void saveCurrentStateSurvey(CheckList cl, List<Topic> topics) {
        String JSONFormat = gson.toJson(cl);
        sp.edit().putString("CURRENT-SURVEY", JSONFormat).apply();

        dbMan.SURVEYLISTS_updateOrInsertSurvey(cl, false);
    }

    /**
     * Preferences get the whole checklist as JSON, while the database update is the sheet-level
     * one stamped with data_modifica.
     */
    public void saveCurrentStateSurveySheet(CheckList cl, String data_modifica) {
        String JSONFormat = gson.toJson(cl);
        sp.edit().putString("CURRENT-SURVEY", JSONFormat).apply();

        dbMan.SURVEYLISTS_updateSheet(cl, data_modifica);
    }

    public void saveCurrentStateSurveyTopic(CheckList cl, String s_DATE_MODIFIED, String s_DATE_MODIFIED_OFF) {
        String JSONFormat = gson.toJson(cl);
        sp.edit().putString("CURRENT-SURVEY", JSONFormat).apply();

        dbMan.SURVEYLISTS_updateTopic(cl, s_DATE_MODIFIED, s_DATE_MODIFIED_OFF);
    }

    /**
     * Item-level variant: the database call also receives the modification timestamps and an image
     * description.
     */
    public void saveCurrentStateSurveyItem(CheckList cl, String s_DATE_MODIFIED, String s_DATE_MODIFIED_OFF, String image_description) {
        String JSONFormat = gson.toJson(cl);
        sp.edit().putString("CURRENT-SURVEY", JSONFormat).apply();

        dbMan.SURVEYLISTS_updateItem(cl, s_DATE_MODIFIED, s_DATE_MODIFIED_OFF, image_description);
    }

    public SharedPreferences getSp() {
        return sp;
    }

    public void setSp(SharedPreferences sp) {
        this.sp = sp;
    }

    public void UpdateCalendarioDB(Calendario cal) {
        this.dbMan.CALENDARIO_update(cal);
    }

    /**
     * Must be called after setContentView with a layout holding toolbar, drawer_layout and
     * navigation_drawer. Each call inflates a new header into the NavigationView. The context
     * argument is compared with instanceof so a button for the screen already shown only closes
     * the drawer.
     */
    public void BindaMenu(Context context) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        // Syncs the toggle's icon with the drawer's current open or closed state.
        mActionBarDrawerToggle.syncState();

        final NavigationView lInflatedView = (NavigationView) findViewById(R.id.navigation_drawer);
        View result = lInflatedView.inflateHeaderView(R.layout.layout_menu);

        final TextView tv_profile_name = (TextView) result.findViewById(R.id.nome_profilo);
        Button btn_home = (Button) result.findViewById(R.id.b_home);
        Button btn_nuova = (Button) result.findViewById(R.id.b_nuova);
        Button b_archivio_online = (Button) result.findViewById(R.id.b_archivio_online);
        Button btn_sincro = (Button) result.findViewById(R.id.b_sincronizza);
        Button btn_settings = (Button) result.findViewById(R.id.b_settings);
        Button btn_logout = (Button) result.findViewById(R.id.b_logout);
        final ListView lv_cl_attive = (ListView) result.findViewById(R.id.lv_cl_attive);
        TextView tv_lista = (TextView) result.findViewById(R.id.tv_lista);
        // This local hides the ll_lista field, so the visibility changes below affect only the
        // list inside this header.
        LinearLayout ll_lista = (LinearLayout) result.findViewById(R.id.ll_lista);
        final TextView tv_version = (TextView) result.findViewById(R.id.tv_version);
        final TextView tv_last_sincro = (TextView) result.findViewById(R.id.tv_ultima_sincro);


        Typeface tfMedim = Typeface.createFromAsset(getAssets(), "font/helveticaneueltstd_hv.ttf");
        Typeface tfNormal = Typeface.createFromAsset(getAssets(), "font/helveticaneueltstd_roman.ttf");

        tv_profile_name.setTypeface(tfMedim);
        btn_home.setTypeface(tfMedim);
        btn_nuova.setTypeface(tfMedim);
        b_archivio_online.setTypeface(tfMedim);
        btn_sincro.setTypeface(tfMedim);
        btn_settings.setTypeface(tfMedim);
        btn_logout.setTypeface(tfMedim);
        tv_lista.setTypeface(tfMedim);
        tv_version.setTypeface(tfNormal);
        tv_last_sincro.setTypeface(tfNormal);
        // Fills the version label from AppUtil.getNameVersion using the package manager and
        // package name.
        tv_version.setText(AppUtil.getNameVersion(getPackageManager(), getPackageName(), true, true));

        // mostra la sincronizzazione più recente tra quella del server e quella locale
        long last_sincro_tmp = sp.getLong("last_sincro", 0);
        // Both values are epoch milliseconds, and Long.parseLong throws NumberFormatException on a
        // non-numeric LASTSYNCHRO. The larger value is shown, and the server value is not written
        // back to last_sincro. For example, local 0 and server "1500000000000" shows the server
        // time; a local value of 0 with no usable server value leaves the label unchanged.
        if (user != null && user.getLASTSYNCHRO() != null) {
            if (Long.parseLong(user.getLASTSYNCHRO()) > last_sincro_tmp) {
                last_sincro_tmp = Long.parseLong(user.getLASTSYNCHRO());
                Calendar calendar = Calendar.getInstance(Locale.ITALIAN);

                calendar.setTimeInMillis(last_sincro_tmp);
                String day = DateFormat.format("dd", calendar).toString();
                String month = DateFormat.format("MM", calendar).toString();
                String year = DateFormat.format("yyyy", calendar).toString();
                // "kk" gives the hour as 1 to 24, and the label reads as hour:minute -
                // day/month/year.
                String hour = DateFormat.format("kk", calendar).toString();
                String minute = DateFormat.format("mm", calendar).toString();
                tv_last_sincro.setText(getString(R.string.ultima_sincro) + " " + hour + ":" + minute + " - " + day + "/" + month + "/" + year);
            } else {
                if (last_sincro_tmp > 0) {
                    Calendar calendar = Calendar.getInstance(Locale.ITALIAN);
                    calendar.setTimeInMillis(last_sincro_tmp);
                    String day = DateFormat.format("dd", calendar).toString();
                    String month = DateFormat.format("MM", calendar).toString();
                    String year = DateFormat.format("yyyy", calendar).toString();
                    String hour = DateFormat.format("kk", calendar).toString();
                    String minute = DateFormat.format("mm", calendar).toString();
                    tv_last_sincro.setText(getString(R.string.ultima_sincro) + " " + hour + ":" + minute + " - " + day + "/" + month + "/" + year);
                }
            }
        } else {
            if (last_sincro_tmp > 0) {
                Calendar calendar = Calendar.getInstance(Locale.ITALIAN);
                calendar.setTimeInMillis(last_sincro_tmp);
                String day = DateFormat.format("dd", calendar).toString();
                String month = DateFormat.format("MM", calendar).toString();
                String year = DateFormat.format("yyyy", calendar).toString();
                String hour = DateFormat.format("kk", calendar).toString();
                String minute = DateFormat.format("mm", calendar).toString();
                tv_last_sincro.setText(getString(R.string.ultima_sincro) + " " + hour + ":" + minute + " - " + day + "/" + month + "/" + year);
            }
        }

        // Without a logged-in user, logout() starts the login screen, but the rest of the menu is
        // still built on this screen.
        if (user != null) {
            tv_profile_name.setText(user.getNAME() + " " + user.getSURNAME());
        } else {
            logout();
        }

        if (storicoIsStored()) {

            // checkslist_attive is kept in a field because the item click listener and orderByDate
            // both read it after this method returns.
            SurveyList slist = UtilStoredFiles.getSurveyListIncomplete(this);
            checkslist_attive = slist != null ? slist.getCHECKLISTS() : null;

            if (slist == null || slist.getCHECKLISTS() == null || slist.getCHECKLISTS().size() <= 0) {
                ll_lista.setVisibility(View.GONE);
            } else {
                adapter = new AdapterIncomplete(ActBase.this, checkslist_attive);
                lv_cl_attive.setAdapter(adapter);

                lv_cl_attive
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int pPosition, long id) {
                                // The click position indexes checkslist_attive directly, so the
                                // list order must match what the adapter shows; orderByDate sorts
                                // that same list before notifying the adapter.
                                CheckList cl = checkslist_attive.get(pPosition);
                                // Sub-items are loaded from the database before serialising, so
                                // CURRENT-SURVEY holds the full checklist that the target screen
                                // reads in loadSessionParams.
                                cl.loadSubItemsOnDemand(dbMan);
                                String JSONFormat = gson.toJson(cl);
                                sp.edit().putString("CURRENT-SURVEY", JSONFormat).apply();

                                // Status 0 with a closed S_VERBALE_CHIUSO goes through
                                // findSheetCompleted, which picks the action-plan or send screen;
                                // every other case goes to ActStartSurvey.
                                if (cl.getS_CHECKLIST_STATUS() == 0 && cl.getS_VERBALE_CHIUSO()) {
                                    findSheetCompleted(cl);
                                } else {
                                    Intent intent = new Intent(context, ActStartSurvey.class);
                                    startActivity(intent);
                                }
                            }
                        });
            }
        } else {
            ll_lista.setVisibility(View.GONE);
        }

        try {
            // The title is looked up by the screen's simple class name. If that lookup throws, the
            // title falls back to an empty string; an empty result leaves the existing title in
            // place.
            String title = Localizza.getString(this.getClass().getSimpleName(), getResources().getIdentifier(this.getClass().getSimpleName(), "string", getPackageName()), this);

            if (title.length() > 0)
                getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            getSupportActionBar().setTitle("");
        }

		// Adjusts the list's height through AppUtil.getListViewSize.
		AppUtil.getListViewSize(lv_cl_attive);

        btn_logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is shown on ApplicationContext.getCurrentAct(), the screen registered
                // in onCreate or onResume, and logout runs only on the positive choice.
                AppUtil.showNormalDialog(ApplicationContext.getCurrentAct(), getString(R.string.vuoi_effettuare_logout), getString(R.string.Attenzione), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                },
                        null);
            }
        });

        btn_home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!(context instanceof ActHome)) {
                    Intent intent = new Intent(context, ActHome.class);
                    startActivity(intent);
                    // The drawer is closed with a delay while the new activity starts.
                    closeDrawer();
                } else
                    mDrawerLayout.closeDrawer(GravityCompat.START);

            }
        });
        btn_nuova.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!(context instanceof ActContactList)) {
                    Intent intent = new Intent(context, ActContactList.class);
                    startActivity(intent);
                    closeDrawer();
                } else
                    mDrawerLayout.closeDrawer(GravityCompat.START);

            }
        });

        // The button is shown only when the module flag is on and its URL is not empty. Opening
        // the online archive also requires a connection; without one, a toast is shown and the
        // drawer stays open.
        if (AppConstants.MODULO_ARCHIVIO_ONLINE() && !AppUtil.isEmptyString(AppConstants.MODULO_ARCHIVIO_ONLINE_URL())) {

            b_archivio_online.setVisibility(View.VISIBLE);
            b_archivio_online.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!(context instanceof ActArchivioOnline)) {
                        if (AppUtil.isOnLine(ActBase.this)) {
                            Intent intent = new Intent(context, ActArchivioOnline.class);
                            startActivity(intent);
                            closeDrawer();
                        } else
                            Toast.makeText(getApplicationContext(), R.string.Nessuna_connessione_attiva, Toast.LENGTH_LONG).show();
                    } else
                        mDrawerLayout.closeDrawer(GravityCompat.START);


                }
            });

        } else {
            b_archivio_online.setVisibility(View.GONE);
        }


        btn_sincro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!(context instanceof ActSincronizza)) {

                    Intent intent = new Intent(context, ActSincronizza.class);
                    startActivity(intent);
                    closeDrawer();
                } else
                    mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        });
        btn_settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!(context instanceof ActSettings)) {
                    Intent intent = new Intent(context, ActSettings.class);
                    startActivity(intent);
                    closeDrawer();
                } else
                    mDrawerLayout.closeDrawer(GravityCompat.START);

            }
        });

        // This final check decides visibility. The list is shown and sorted only when at least one
        // incomplete checklist was loaded.
        if (checkslist_attive != null && checkslist_attive.size() > 0) {
            ll_lista.setVisibility(View.VISIBLE);
            orderByDate();
        } else {
            ll_lista.setVisibility(View.GONE);
        }

    }

    /**
     * Sorts by S_DATAINIZIO, read as epoch milliseconds. For example, start dates 1000 and 2000
     * put 2000 first. A value that fails to parse makes the pair compare as equal instead of
     * throwing. The method relies on adapter having been built in BindaMenu.
     */
    public void orderByDate() {
        // ordine decrescente per data di inizio
        Collections.sort(checkslist_attive, new Comparator<CheckList>() {

            @Override
            public int compare(CheckList obj1, CheckList obj2) {

                try {
                    Long d1 = Long.parseLong(obj1.getS_DATAINIZIO());
                    Long d2 = Long.parseLong(obj2.getS_DATAINIZIO());
                    Date date1 = new Date(d1);
                    Date date2 = new Date(d2);
                    if (date1.before(date2)) {
                        return 1;
                    } else if (date1.after(date2)) {
                        return -1;
                    } else {
                        return 0;
                    }
                } catch (Exception e) {
                    return 0;
                }

            }
        });
        adapter.notifyDataSetChanged();

    }

    /**
     * Closes the drawer one second later. The Handler is bound to the calling thread's looper,
     * which is the main thread when this is called from a click listener. mDrawerLayout must still
     * be set when the delay runs.
     */
    public void closeDrawer() {

        Handler handler = new Handler();
        final Runnable r = new Runnable() {


            @Override
            public void run() {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        };
        handler.postDelayed(r, 1000);
    }

    /**
     * For each sheet, its index is added to sheet_completed when every topic has S_TOPIC_STATUS 1;
     * a sheet with no topics is never added. The scan also checks items until it finds one that is
     * not conforming and has no NOPA flag. Topic and item lists must be non-null.
     */
    private void findSheetCompleted(final CheckList list) {
        boolean sincIsNecessario = false;
        sheet_completed = new ArrayList<Integer>();
        sheets = list.getSHEETS();
        for (int i = 0; i < sheets.size(); i++) {
            int count = 0;
            List<Topic> topics = sheets.get(i).getTOPICS();
            for (int k = 0; k < topics.size(); k++) {
                Topic t = topics.get(k);
                if (t.getS_TOPIC_STATUS() == 1)
                    count = count + 1;
                if (count == topics.size())
                    sheet_completed.add(i);
                if (!sincIsNecessario) {
                    List<Item> items = topics.get(k).getITEMS();
                    for (int j = 0; j < items.size(); j++) {
                        Item item = items.get(j);
                        if (!item.is_conforme()) {
                            if (!item.getNOPA())
                                sincIsNecessario = true;
                        }
                    }

                }
            }
        }
        // Routes by checklist flags. If NOPA is unset on the checklist and such an item exists,
        // AUTOPA together with a user id different from S_USER_ID_AP_MANAGER goes to
        // ActSendSurvey; otherwise it goes to ActActionPlan. All other cases go to ActSendSurvey.
        // user must be non-null here.
        if (!list.getNOPA() && sincIsNecessario) {
            boolean is_AP_manager = (user.getUSER_ID() != list.getS_USER_ID_AP_MANAGER());
            if (list.getAUTOPA() && is_AP_manager) {
                Intent intent = new Intent(this, ActSendSurvey.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ActActionPlan.class);
                startActivity(intent);
            }
        } else {

            Intent intent = new Intent(this, ActSendSurvey.class);

            startActivity(intent);

        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, so Back closes the menu before leaving the screen;
        // screens without a drawer behave normally.
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Finds the stored item with the same sheet, topic and item ids in the in-memory survey. The
     * incoming item replaces it only when its S_DATE_MODIFIED is later: incoming 200 over stored
     * 100 replaces it, while equal values keep the stored item. The result is then persisted
     * through saveCurrentStateSurvey. If nothing matches, nothing is saved.
     */
    public void saveItem(Item item) {

        int t_ID = item.getTOPIC_ID();
        int s_ID = item.getSHEET_ID();
        int i_ID = item.getITEM_ID();
        // The casts require getSHEETS, getTOPICS and getITEMS to return ArrayList instances at
        // runtime; any other List implementation throws ClassCastException.
        ArrayList<Sheet> sheets = (ArrayList<Sheet>) survey.getSHEETS();
        for (int i = 0; i < sheets.size(); i++) {
            Sheet sheet = sheets.get(i);
            ArrayList<Topic> topics = (ArrayList<Topic>) sheet.getTOPICS();
            outerloop:
            for (int j = 0; j < topics.size(); j++) {
                Topic top = topics.get(j);
                ArrayList<Item> items = (ArrayList<Item>) top.getITEMS();
                for (int k = 0; k < items.size(); k++) {
                    Item it = items.get(k);
                    if (sheet.getSHEET_ID() == s_ID && top.getTOPIC_ID() == t_ID && it.getITEM_ID() == i_ID) {
                        // l'item passato sostituisce quello salvato solo se più recente
                        if (item.getS_DATE_MODIFIED_long() > it.getS_DATE_MODIFIED_long()) {
                            it = item;
                        }
                        items.set(k, it);
                        top.setITEMS(items);
                        topics.set(j, top);
                        sheet.setTOPICS(topics);
                        sheets.set(i, sheet);
                        survey.setSHEETS(sheets);
                        saveCurrentStateSurvey(survey);
                        // The label sits on the topic loop, so this break leaves only that loop,
                        // and the sheet loop goes on scanning the remaining sheets.
                        break outerloop;
                    }
                }
            }
        }


    }




}
