/*
 * Runs a multi-step login screen that first asks for a company name, checks it against the server,
 * and then offers password login, a SAML web login, or a chooser between the two, depending on the
 * company's SAMLLOGIN and TAB4LOGIN flags. Four LinearLayout panes (company, buttons, login, web)
 * stand for the steps, and each handler switches their visibility to show the step it leads to.
 * The server's company JSON is cached in the inherited preferences under COMPANY_STRUCT; the SAML
 * button, loginsaml with type true and onBackPressed all read it back, so checkcompany must
 * succeed before any of them. Password login goes through dologin to the inherited HTTP callbacks
 * onSuccess and onFailure, while SAML and token login use loginsaml's own async handler; both
 * store the session in preferences before ActHome is opened. The same activity also hosts a demo
 * registration dialog and a password reset dialog, each of which posts a command to the server
 * URL.
 */
package com.jalvimex.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.http.components.AppService;
import com.jalvimex.http.response.SimplyBaseResponse;
import com.jalvimex.http.response.SimplyResponseLogin;
import com.jalvimex.http.util.HttpServiceConstats;
import com.jalvimex.http.util.HttpUtil;
import com.jalvimex.model.Company;
import com.jalvimex.util.AppConfiguration;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppLog;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.Localizza;
import com.jalvimex.util.TextChangedRemoveSpace;
import com.jalvimex.util.file.UtilStoredFiles;
import com.kishan.askpermission.AskPermission;
import com.kishan.askpermission.PermissionCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanrozo.notifications.PushNotificationManager;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PermissionCallback so that AskPermission reports its result to onPermissionsGranted
 * or onPermissionsDenied with the request code it was given. The sp, gson, user, submit and HTTP
 * callback members it uses come from ActBase.
 */
public class ActLogin extends ActBase implements PermissionCallback {

    /**
     * Request code used when the company check starts; when the permission result arrives under
     * this code, checkcompany runs with the typed company name.
     */
    private static final int REQUEST_PERMISSIONS = 20;
    /**
     * Request code used after a SAML or token login has stored its session; when the permission
     * result arrives under this code, ActHome is opened.
     */
    private static final int REQUEST_PERMISSIONS_SAML = 200;
    private EditText et_username;
    private EditText et_azienda;
    private EditText et_password;
    private TextView tv_forgotpassword;
    private TextView tv_account1;
    private TextView tv_account2;
    private TextView tv_version1;
    private TextView tv_version2;
    private Button CheckCompany;
    private Button buttonT4LOGIN;
    private Button buttonSAMLLOGIN;
    private WebView  webview;

    private Button btn_login;
    private LinearLayout LayoutCompany;
    private LinearLayout LayoutButtons;
    private LinearLayout LayoutLogin;
    private LinearLayout LayoutWeb;

    /**
     * Service handle for the xs_devicelogin call, built anew on each dologin; the reply comes back
     * through this activity's onSuccess and onFailure overrides.
     */
    private AppService loginService;
    /**
     * Parameters for dologin, replaced on each call; checkcompany, loginsaml, registration and
     * RecuperaPassword each declare a local params that shadows this field.
     */
    private RequestParams params;




    /**
     * Requested together in one AskPermission call whatever the request code is, so both the
     * company check and the post-SAML step ask for the same set.
     */
    String[] permissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.VIBRATE
    };
    /**
     * One progress dialog per kind of request. Each is created when its request starts and
     * dismissed in that request's handlers, so a second request of the same kind replaces the
     * reference to the first.
     */
    ProgressDialog pDialogcompany;
    ProgressDialog pDialogsaml;
    ProgressDialog pDialogRegistrazioen;
    ProgressDialog pDialogPassword;
    ProgressDialog pDialogweb;
    /**
     * Language picked in the registration dialog. It is reset from Localizza each time the dialog
     * opens and decides which privacy page tv_leggiterms opens: "it" gives the Italian page, any
     * other value the default one.
     */
    String cur_lang = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_login);

        et_username = (EditText) findViewById(R.id.et_username);
        // Attaches TextChangedRemoveSpace to the username field, with the field itself passed in
        // so the watcher can act on it.
        et_username.addTextChangedListener(new TextChangedRemoveSpace(et_username));
        et_password = (EditText) findViewById(R.id.et_password);
        et_azienda = (EditText) findViewById(R.id.et_azienda);
        tv_forgotpassword = (TextView) findViewById(R.id.tv_forgotpassword);
        tv_account1 = (TextView) findViewById(R.id.tv_account1);
        tv_account2 = (TextView) findViewById(R.id.tv_account2);
        tv_version1 = (TextView) findViewById(R.id.tv_version1);
        tv_version2 = (TextView) findViewById(R.id.tv_version2);
        CheckCompany = (Button) findViewById(R.id.CheckCompany);
        buttonT4LOGIN = (Button) findViewById(R.id.buttonT4LOGIN);
        buttonSAMLLOGIN = (Button) findViewById(R.id.buttonSAMLLOGIN);

        btn_login = (Button) findViewById(R.id.btn_login);
        webview = (WebView) findViewById(R.id.webview);

        // Clears every cookie held by the WebView cookie store and flushes the change to storage,
        // so the SAML page loads with no cookies from an earlier session; the null argument means
        // no completion callback is wanted.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();


        // Lifts every StrictMode thread check for the main thread, so disk or network work done on
        // it is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        LayoutCompany = (LinearLayout)findViewById(R.id.LayoutCompany);
        LayoutButtons = (LinearLayout)findViewById(R.id.LayoutButtons);
        LayoutLogin = (LinearLayout)findViewById(R.id.LayoutLogin);
        LayoutWeb = (LinearLayout)findViewById(R.id.LayoutWeb);


        // The screen starts on the company step, with the buttons and web panes hidden.
        LayoutCompany.setVisibility(View.VISIBLE);
        LayoutButtons.setVisibility(View.GONE);
        LayoutButtons.setVisibility(View.GONE);
        LayoutWeb.setVisibility(View.GONE);

        // Prefills the username from the USER-EMAIL intent extra when there is one; onResume runs
        // afterwards and replaces it with the saved USER-EMAIL preference if that exists.
        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            if (b.containsKey("USER-EMAIL")) {
                et_username.setText(b.getString("USER-EMAIL"));
            }
        }

        // Focus starts on the company field because the company has to be checked before any login
        // pane appears.
        et_azienda.requestFocus();


        // Pressing Search or Done on the keyboard, or a hardware Enter key-down, on the company
        // field runs the same path as the CheckCompany button. The keyEvent null check is needed
        // because IME actions arrive without a KeyEvent, and since && binds tighter than ||, the
        // three Enter conditions form one group.
        et_azienda.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent){

                if(     actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE   ||
                        keyEvent != null &&
                        keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER){

                    // performClick reuses the button's own handler, so the empty-field check and
                    // the permission request are not duplicated here.
                    CheckCompany.performClick();

                    return true;
                }

                return false;
            }
        });


        // Same keyboard rule as the company field, but here Search, Done or Enter submits the
        // credentials.
        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent){

                if(     actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE   ||
                        keyEvent != null &&
                        keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER){

                    submit();

                    return true;
                }

                return false;
            }
        });


        // Loads the typeface once from the app assets and applies it to every field and label on
        // the main screen.
        Typeface font = Typeface.createFromAsset(getAssets(), "font/helveticaneueltstd_lt.ttf");


        et_username.setTypeface(font);
        et_password.setTypeface(font);
        tv_forgotpassword.setTypeface(font);
        et_azienda.setTypeface(font);
        tv_account1.setTypeface(font);
        tv_account2.setTypeface(font);
        tv_version1.setTypeface(font);
        tv_version2.setTypeface(font);

        // The company field and both registration links are shown only when MODULO_STORE_APP or
        // MODULO_V4 is set; otherwise they are hidden, and dologin sends a fixed company name
        // instead of the typed one.
        if(AppConstants.MODULO_STORE_APP || AppConstants.MODULO_V4) {
            et_azienda.setVisibility(View.VISIBLE);
            tv_account1.setVisibility(View.VISIBLE);
            tv_account1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registrazione();
                }
            });

            tv_account2.setVisibility(View.VISIBLE);
            tv_account2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registrazione();
                }
            });
        } else {
            et_azienda.setVisibility(View.GONE);
            tv_account1.setVisibility(View.GONE);
            tv_account2.setVisibility(View.GONE);
        }

        TextView tvVer = (TextView) findViewById(R.id.tv_version);
        // Builds the version text through AppUtil.getNameVersion and shows the same string in both
        // version labels.
        String ver = AppUtil.getNameVersion(getPackageManager(), getPackageName(), true, true);
        tv_version1.setText(ver);
        tv_version2.setText(ver);

        // Password recovery needs a connection: when online it opens an email dialog, and when
        // offline it shows an alert whose Ok button only closes it.
        tv_forgotpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (AppUtil.isOnLine(getApplicationContext())) {
                    final Dialog dialog = new Dialog(ActLogin.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_recupera_password);
                    final EditText et_email = (EditText) dialog.findViewById(R.id.et_email);
                    TextView tvTitolo = (TextView) dialog.findViewById(R.id.tvTitolo);
                    Button btnOk = (Button) dialog.findViewById(R.id.btnOk1);
                    Button btnCancel = (Button) dialog.findViewById(R.id.btnAnnulla1);
                    tvTitolo.setTextColor(Color.WHITE);
                    btnOk.setTextColor(Color.WHITE);
                    btnCancel.setTextColor(Color.WHITE);

                    et_email.requestFocus();
                    // 1 is InputMethodManager.SHOW_IMPLICIT, which asks for the soft keyboard on
                    // the email field that has just taken focus.
                    android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(et_email, 1);

                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean validEmail = false;
                            // The email must be non-empty and pass AppUtil.isValidEmail. If it
                            // fails, an error is set on the field and the dialog stays open for
                            // another try.
                            if (!et_email.getText().toString().equals("") && AppUtil.isValidEmail(et_email.getText())) {
                                validEmail = true;
                            } else {
                                et_email.setError(getResources().getString(R.string.dialog_label_error_send_survay));
                            }
                            if (validEmail) {
                                // The company comes from the main screen's company field, trimmed,
                                // not from the dialog. RecuperaPassword dismisses this dialog
                                // itself.
                                RecuperaPassword(dialog, et_azienda.getText().toString().trim(), et_email.getText().toString().trim());
                            }
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(ActLogin.this);
                    adb.setTitle(getResources().getString(R.string.Nessuna_connessione_attiva));
                    adb.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    adb.show();
                }
            }
        });

        // A non-empty company name starts a permission request rather than the check itself;
        // checkcompany runs later from onPermissionsGranted or onPermissionsDenied under
        // REQUEST_PERMISSIONS. The keyboard is hidden so the next pane is not covered.
        CheckCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtil.isEmptyString(et_azienda.getText())) {
                    reqPermission(REQUEST_PERMISSIONS);
                    InputMethodManager imm = (InputMethodManager) ActLogin.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_azienda.getWindowToken(), 0);
                } else {
                    Toast.makeText(ActLogin.this, getString(R.string.dialog_label_empty_params), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // From the chooser pane, switches to the credential pane.
        buttonT4LOGIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutCompany.setVisibility(View.GONE);
                LayoutLogin.setVisibility(View.VISIBLE);
                LayoutWeb.setVisibility(View.GONE);
                LayoutButtons.setVisibility(View.GONE);
            }
        });

        // Reads the company JSON that checkcompany cached. With nothing cached the default ""
        // makes Gson return null, and the click does nothing. Otherwise it shows the web pane and
        // loads the company's SAML endpoint with the Invoker query parameter added.
        buttonSAMLLOGIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String COMPANY_STRUCT = sp.getString("COMPANY_STRUCT", "");
                Company company = gson.fromJson(COMPANY_STRUCT, Company.class);
                if(company != null) {
                    LayoutCompany.setVisibility(View.GONE);
                    LayoutLogin.setVisibility(View.GONE);
                    LayoutWeb.setVisibility(View.VISIBLE);
                    LayoutButtons.setVisibility(View.GONE);
                    String samlUrl = company.getSAMLLOGINENDPOINT() + "?Invoker=2";
                    initWEBPAGE(samlUrl);
                    // listener must come after initWEBPAGE, because initWEBPAGE installs MyBrowser
                    // and listener replaces it with the client that reads the token. loadUrl does
                    // its work asynchronously, so the replacement is in place before the page
                    // reports start or finish.
                    listener();
                }
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

    }

    /**
     * Opens the demo registration dialog when online, or an alert saying there is no connection.
     * Once every field passes, the dialog closes and the values go to registration.
     */
    public void registrazione() {
        if (AppUtil.isOnLine(getApplicationContext())) {
            // The dialog uses the device default dialog theme, is stretched to full screen over a
            // transparent background, and pans instead of resizing when the keyboard opens.
            final Dialog dialog = new Dialog(ActLogin.this,android.R.style.Theme_DeviceDefault_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.layout_act_registrazione);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);

            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));

            Typeface tfBold = Typeface.createFromAsset(getAssets(),"font/helveticaneueltstd_bd.otf");
            Typeface tfRoman = Typeface.createFromAsset(getAssets(), "font/helveticaneueltstd_roman.ttf");

            TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
            TextView tv_nome = (TextView) dialog.findViewById(R.id.tv_nome);
            // The et_azienda and et_password declared in this method are the dialog's own fields
            // and shadow the activity fields of the same names, so every reference inside the
            // listeners below means the dialog field.
            final EditText et_nome = (EditText)dialog.findViewById(R.id.et_nome);
            TextView tv_cognome = (TextView) dialog.findViewById(R.id.tv_cognome);
            final EditText et_cognome = (EditText)dialog.findViewById(R.id.et_cognome);
            TextView tv_azienda = (TextView) dialog.findViewById(R.id.tv_azienda);
            final EditText et_azienda = (EditText)dialog.findViewById(R.id.et_azienda);
            TextView tv_email = (TextView) dialog.findViewById(R.id.tv_email);
            final EditText et_email = (EditText)dialog.findViewById(R.id.et_email);
            TextView tv_password = (TextView) dialog.findViewById(R.id.tv_password);
            final EditText et_password = (EditText)dialog.findViewById(R.id.et_password);
            TextView tv_conferma_password = (TextView) dialog.findViewById(R.id.tv_conferma_password);
            final EditText et_conferma_password = (EditText)dialog.findViewById(R.id.et_conferma_password);
            TextView tv_lingua = (TextView) dialog.findViewById(R.id.tv_lingua);
            final Switch sw_terms = (Switch)dialog.findViewById(R.id.sw_terms);
            final TextView tv_inglese = (TextView)dialog.findViewById(R.id.tv_inglese);
            final TextView tv_italiano = (TextView)dialog.findViewById(R.id.tv_italiano);
            final TextView tv_terms = (TextView)dialog.findViewById(R.id.tv_terms);
            TextView tv_leggiterms = (TextView)dialog.findViewById(R.id.tv_leggiterms);
            Button btnRegistra = (Button) dialog.findViewById(R.id.btnRegistra);
            ImageView btnAnnulla = (ImageView) dialog.findViewById(R.id.btnAnnulla);


            tvTitle.setTypeface(tfBold);
            tv_nome.setTypeface(tfBold);
            tv_cognome.setTypeface(tfBold);
            tv_azienda.setTypeface(tfBold);
            tv_email.setTypeface(tfBold);
            tv_password.setTypeface(tfBold);
            tv_conferma_password.setTypeface(tfBold);
            tv_lingua.setTypeface(tfBold);
            tv_terms.setTypeface(tfRoman);
            tv_leggiterms.setTypeface(tfRoman);
            tv_italiano.setTypeface(tfRoman);
            tv_inglese.setTypeface(tfRoman);

            // Highlights the current language with the globalbuttons colour and dims the other one
            // with bg_foto; tapping either label below switches cur_lang and swaps the colours.
            cur_lang = Localizza.getCurrentLanguage();

            if (cur_lang.equals("it")) {
                tv_italiano.setTextColor(getResources().getColor(R.color.globalbuttons));
                tv_inglese.setTextColor(getResources().getColor(R.color.bg_foto));
            } else {
                tv_italiano.setTextColor(getResources().getColor(R.color.bg_foto));
                tv_inglese.setTextColor(getResources().getColor(R.color.globalbuttons));
            }

            tv_italiano.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cur_lang = "it";
                    tv_italiano.setTextColor(getResources().getColor(R.color.globalbuttons));
                    tv_inglese.setTextColor(getResources().getColor(R.color.bg_foto));
                }
            });

            tv_inglese.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cur_lang = "en";
                    tv_italiano.setTextColor(getResources().getColor(R.color.bg_foto));
                    tv_inglese.setTextColor(getResources().getColor(R.color.globalbuttons));
                }
            });


            TextWatcher passwordTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //none
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //none
                }

                @Override
                public void afterTextChanged(Editable et) {
                }
            };
            et_password.addTextChangedListener(passwordTextWatcher);



            // Opens ActPrivacy with a url extra chosen by cur_lang, using a fade transition.
            tv_leggiterms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ActLogin.this, ActPrivacy.class);

                    if (cur_lang.equals("it")) {
                        i.putExtra("url", "https://app.vendor.example/Privacy_it.html");
                    } else {
                        i.putExtra("url", "https://app.vendor.example/Privacy.html");
                    }

                    startActivity(i);
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }
            });



            btnRegistra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Every check below runs, with no early return, so all invalid fields show
                    // their errors at once instead of one per tap.
                    boolean validation = true;


                    // Despite its name, this flag records whether et_nome is filled; nomeValid
                    // below records et_cognome. Both must be true, so the swap has no effect on
                    // the result.
                    boolean cognomeValid = false;
                    if (!et_nome.getText().toString().equals("")) {
                        cognomeValid = true;
                    } else {
                        et_nome.setError(getResources().getString(R.string.error_field_required));
                    }

                    boolean nomeValid = false;
                    if (!et_cognome.getText().toString().equals("")) {
                        nomeValid = true;
                    } else {
                        et_cognome.setError(getResources().getString(R.string.error_field_required));
                    }

                    boolean aziendaValid = false;
                    if (!et_azienda.getText().toString().equals("")) {
                        aziendaValid = true;
                    } else {
                        et_azienda.setError(getResources().getString(R.string.error_field_required));
                    }

                    boolean validEmail = false;
                    if (!et_email.getText().toString().equals("") && AppUtil.isValidEmail(et_email.getText())) {
                        validEmail = true;
                    } else {
                        et_email.setError(getResources().getString(R.string.dialog_label_error_send_survay));
                    }

                    boolean passwordValid = false;
                    // The password needs at least 8 characters plus isValidPassword's digit,
                    // uppercase and lowercase rule. For example "Abcdefg1" passes, while
                    // "abcdefgh" fails because it has no digit and no uppercase letter.
                    if (!et_password.getText().toString().equals("") && et_password.getText().length() >= 8 && isValidPassword(et_password.getText().toString())) {
                        passwordValid = true;
                    } else {
                        et_password.setError(getResources().getString(R.string.PasswordError));
                    }

                    boolean confermapasswordValid = false;
                    // The confirmation must equal the password exactly as typed; neither value is
                    // trimmed.
                    if (!et_conferma_password.getText().toString().equals("") && et_password.getText().toString().equals(et_conferma_password.getText().toString())) {
                        confermapasswordValid = true;
                    } else {
                        et_conferma_password.setError(getResources().getString(R.string.req_confermapassword));
                    }

                    // Unchecked terms give no field error; the terms label turns to the "no"
                    // colour instead, and turns back to black once checked.
                    boolean termsValid = false;
                    if (sw_terms.isChecked()) {
                        termsValid = true;
                        tv_terms.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        tv_terms.setTextColor(getResources().getColor(R.color.no));
                    }

                    if(     cognomeValid &&
                            nomeValid &&
                            aziendaValid &&
                            validEmail &&
                            passwordValid &&
                            confermapasswordValid &&
                            termsValid) {
                        dialog.dismiss();
                        // The values are sent as typed, without trimming, unlike the login and
                        // recovery paths, which trim theirs.
                        registration(et_azienda.getText().toString(), et_nome.getText().toString(), et_cognome.getText().toString(), et_email.getText().toString(), et_password.getText().toString());
                    }
                }
            });

            // Checking the switch restores the black label right away; unchecking does not change
            // the colour back.
            sw_terms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        tv_terms.setTextColor(getResources().getColor(R.color.black));
                    }
                }
            });

            btnAnnulla.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(ActLogin.this);
            adb.setTitle(getResources().getString(R.string.Nessuna_connessione_attiva));
            adb.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            adb.show();
        }
    }

    /**
     * Scans the password until it has seen a digit, an uppercase letter and a lowercase letter,
     * and returns true as soon as all three are found. Each character counts toward at most one
     * class, and characters such as symbols or spaces count toward none. For example "aB3" returns
     * true at the third character, while "" and "abc!" return false. Case is judged by
     * Character.isUpperCase and isLowerCase, so accented letters count too.
     */
    private static boolean isValidPassword(String password) {
        boolean hasDigit = false;
        boolean hasUpper = false;
        boolean hasLower = false;
        char charPass;

        for (int i=0; i<password.length(); i++) {
            charPass = password.charAt(i);

            if (Character.isDigit(charPass)) {
                hasDigit = true;
            } else if (Character.isUpperCase(charPass)) {
                hasUpper = true;
            } else if (Character.isLowerCase(charPass)) {
                hasLower = true;
            }

            if (hasDigit && hasUpper && hasLower) {
                return true;
            }
        }

        return false;
    }


    /**
     * Only logs the change, and any state handling is left to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.i("onConfigurationChanged");
    }

    /**
     * On each resume, a USER-EMAIL saved in preferences overrides the username field, and focus
     * moves to the password because the username is already known. The null check on et_username
     * guards the lookup before touching the views.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String saveStrEmail = sp.getString("USER-EMAIL", null);
        if (et_username != null && saveStrEmail != null) {
            et_username.setText(saveStrEmail);
            et_password.requestFocus();
        }
    }

    /**
     * Calls the superclass first, then checks the required fields for the active module: the
     * company is required only under MODULO_STORE_APP or MODULO_V4. If any required field is
     * empty, a toast is shown and no request is sent.
     */
    @Override
    protected void submit() {
        super.submit();

        if(AppConstants.MODULO_STORE_APP || AppConstants.MODULO_V4) {
            // All required fields must be filled in.
            if (AppUtil.isEmptyString(et_username.getText()) || AppUtil.isEmptyString(et_password.getText()) || AppUtil.isEmptyString(et_azienda.getText())) {
                Toast.makeText(this, getString(R.string.dialog_label_empty_params), Toast.LENGTH_SHORT).show();
            } else {
                dologin();
            }
        } else {
            // All required fields must be filled in.
            if (AppUtil.isEmptyString(et_username.getText()) || AppUtil.isEmptyString(et_password.getText())) {
                Toast.makeText(this, getString(R.string.dialog_label_empty_params), Toast.LENGTH_SHORT).show();
            } else {
                dologin();
            }
        }
    }

    /**
     * Asks AskPermission for the whole permissions array and gives this activity as the callback;
     * the result comes back with the same req_code, which decides what runs next.
     */
    private void reqPermission(int req_code){
        // Calling library
        new AskPermission.Builder(this).setPermissions(permissions)
                .setCallback(this)
                .request(req_code);
    }

    /**
     * Routes on the request code: a company check for REQUEST_PERMISSIONS, or opening ActHome with
     * CLEAR_TOP for REQUEST_PERMISSIONS_SAML. Other codes do nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {
        if(requestCode == REQUEST_PERMISSIONS) {
            checkcompany(et_azienda.getText().toString());
        } else if(requestCode == REQUEST_PERMISSIONS_SAML) {
            Intent i = new Intent(ActLogin.this, ActHome.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * A denial is handled exactly like a grant, so the company check or the move to ActHome goes
     * ahead whatever the user chose.
     */
    @Override
    public void onPermissionsDenied(int requestCode) {
        onPermissionsGranted(requestCode);
    }


    /**
     * Builds the xs_devicelogin request from the trimmed company, user and password plus a device
     * description, then hands it to HttpUtil with this activity as the receiver of the reply.
     */
    private void dologin(){
        params = new RequestParams();

        // Under MODULO_STORE_APP or MODULO_V4 the typed company is sent; otherwise the fixed name
        // "checker" is sent, matching the hidden company field.
        if(AppConstants.MODULO_STORE_APP || AppConstants.MODULO_V4){
            params.add("company_name", et_azienda.getText().toString().trim());
        } else {
            params.add("company_name", "checker");
        }

        params.add("user", et_username.getText().toString().trim());
        params.add("pwd", et_password.getText().toString().trim());

        // device_os is sent as a JSON string, for example
        // {"DEVICE_TYPE":"smartphone","DEVICE_MODEL":"<manufacturer> <model>","DEVICE_OS":"Android
        // <release>","APP_VERSION":"<versionName>"}. If building it throws JSONException, an empty
        // device_os is sent instead.
        JSONObject device_os = new JSONObject();
        try {
            String osVersion = Build.VERSION.RELEASE;
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String version = "";
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            device_os.put("DEVICE_TYPE", "smartphone");
            device_os.put("DEVICE_MODEL", manufacturer + " " + model);
            device_os.put("DEVICE_OS", "Android " + osVersion);
            device_os.put("APP_VERSION", version);

            params.add("device_os", device_os.toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
            params.add("device_os", "");
        }

        SharedPreferences sharedPreferences = getSharedPreferences(PushNotificationManager.class.getSimpleName(), MODE_PRIVATE);
        String device = "";
        if (device != null) {
            params.add("device", "");
        }

        loginService = new AppService(HttpServiceConstats.xs_devicelogin);
        // The false argument and this activity are passed to HttpUtil; the reply is delivered to
        // the onSuccess and onFailure overrides below.
        HttpUtil.startHttpService(loginService, params, false, this);
    }

    /**
     * A null ERROR_ID means the login succeeded; the response is then stored as the session and
     * the app moves on or warns that it is out of date. A non-null ERROR_ID picks a toast message
     * instead.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        super.onSuccess(statusCode, headers, responseString);
        SimplyResponseLogin resp = gson.fromJson(responseString, SimplyResponseLogin.class);

        if (resp.getERROR_ID() == null) {
            int getUserId = resp.getUSER_ID();
            // -1 is the default when no user has been stored. If the user id changes, for example
            // from -1 to 42 or from 42 to 57, every preference is cleared, including
            // COMPANY_STRUCT, before the new session is written.
            int getOldUserId = sp.getInt("USER-ID", -1);
            String base_url = AppConfiguration.base_url(ActLogin.this);
            if (getOldUserId != getUserId) {
                // The clear is applied before the puts below; moved after them, it would wipe the
                // new session it is meant to make room for.
                sp.edit().clear().apply();
            }

            String getPassword = et_password.getText().toString().trim();

            // The company key is written only when the company field is in use.
            if(AppConstants.MODULO_STORE_APP || AppConstants.MODULO_V4){
                String getCompany = et_azienda.getText().toString().trim();
                sp.edit().putString("COMPANY", getCompany).apply();
            }

            // Only the result of AppUtil.hashPassword on the trimmed password is saved, not the
            // text as typed.
            sp.edit().putString("PASSWORD", AppUtil.hashPassword(getPassword)).apply();
            sp.edit().putString("base_url_key", base_url).apply();
            sp.edit().putInt("USER-ID", getUserId).apply();
            // The token, the raw response JSON under both USER-DATA and user_key, the email and
            // the company id are what later screens read; last_tab -1 resets the saved tab choice.
            sp.edit().putString("_token", resp.getTOKEN()).apply();
            sp.edit().putString("USER-DATA",responseString).apply();
            sp.edit().putString("USER-EMAIL", et_username.getText().toString()).apply();
            sp.edit().putString("COMPANY_ID", resp.getCOMPANY_ID()).apply();

            sp.edit().putInt("last_tab", -1).apply();

            // Sets the inherited user from a second parse of the same JSON and also writes it to a
            // file through UtilStoredFiles.
            user = gson.fromJson(responseString, SimplyResponseLogin.class);
            sp.edit().putString("user_key", responseString).apply();

            //Store in file system
            UtilStoredFiles.saveUserData(ActLogin.this, user);

            // If the installed version code is known (non-zero) and lower than the server's
            // CLIENT_VERSION, for example 41 against 42, the user stays here with a new-version
            // toast. A result of 0 skips the check and goes straight to ActHome.
            int versioneApp = AppUtil.getAppVersion(getPackageManager(), getPackageName());


            if (versioneApp != 0 && versioneApp < resp.getCLIENT_VERSION()) {
                AppUtil.CloseKeyboard(ActLogin.this);
                Toast.makeText(this, getApplicationContext().getString(R.string.label_new_version), Toast.LENGTH_LONG).show();
            } else {
                Intent i = new Intent(ActLogin.this, ActHome.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if(resp.getERROR_ID().equals("16")){
            AppUtil.CloseKeyboard(ActLogin.this);
            Toast.makeText(this, getApplicationContext().getString(R.string.ServerError_Id_16), Toast.LENGTH_LONG).show();
        } else if(resp.getERROR_ID().equals("17")){
            AppUtil.CloseKeyboard(ActLogin.this);
            Toast.makeText(this, getApplicationContext().getString(R.string.ServerError_Id_17), Toast.LENGTH_LONG).show();
        } else {
            AppUtil.CloseKeyboard(ActLogin.this);
            Toast.makeText(this, getApplicationContext().getString(R.string.label_login_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any transport or HTTP failure shows the generic login error after the superclass has handled
     * it.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        Toast.makeText(this, getApplicationContext().getString(R.string.label_login_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the validatecompany command with the given name and shows a progress dialog that
     * blocks the screen until the reply. On success it caches the raw JSON under COMPANY_STRUCT
     * and picks the next pane from the company flags. Every branch, including failure and a bad
     * encoding, dismisses the dialog.
     */
    public void checkcompany(final String COMPANY_NAME) {
        pDialogcompany = new ProgressDialog(ActLogin.this);
        pDialogcompany.setMessage(getString(R.string.loading_title));
        pDialogcompany.setIndeterminate(false);
        pDialogcompany.setCancelable(false);
        pDialogcompany.show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("company_name", COMPANY_NAME);
        params.put("command", "validatecompany");
        client.post(AppConfiguration.server_url(getApplicationContext()), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String json = new String(responseBody, "UTF-8");
                    SimplyBaseResponse response = gson.fromJson(json, SimplyBaseResponse.class);

                    // If response is null it falls through to the generic error. In the else-if, a
                    // non-null response implies a non-null ERROR_ID, so the equals call has a
                    // value to compare.
                    if (response != null && response.getERROR_ID() == null) {
                        Company company = gson.fromJson(json, Company.class);
                        // The raw reply is cached, not a re-serialised Company, so readers see
                        // every field the server sent.
                        sp.edit().putString("COMPANY_STRUCT", json).apply();

                        if(company != null) {
                            // Both flags true shows the chooser; SAML alone loads the web login
                            // straight away; TAB4 alone shows the credential pane. With both
                            // false, no pane changes and the company step stays visible.
                            if(company.getSAMLLOGIN() && company.getTAB4LOGIN()) {
                                LayoutCompany.setVisibility(View.GONE);
                                LayoutLogin.setVisibility(View.GONE);
                                LayoutWeb.setVisibility(View.GONE);
                                LayoutButtons.setVisibility(View.VISIBLE);
                            } else if(company.getSAMLLOGIN() && !company.getTAB4LOGIN()) {
                                LayoutCompany.setVisibility(View.GONE);
                                LayoutLogin.setVisibility(View.GONE);
                                LayoutWeb.setVisibility(View.VISIBLE);
                                LayoutButtons.setVisibility(View.GONE);
                                String samlUrl = company.getSAMLLOGINENDPOINT() + "?Invoker=2";
                                initWEBPAGE(samlUrl);
                                listener();
                            } else if(!company.getSAMLLOGIN() && company.getTAB4LOGIN()) {
                                LayoutCompany.setVisibility(View.GONE);
                                LayoutLogin.setVisibility(View.VISIBLE);
                                LayoutWeb.setVisibility(View.GONE);
                                LayoutButtons.setVisibility(View.GONE);
                            }

                            pDialogcompany.dismiss();
                        } else {
                            Toast.makeText(ActLogin.this, getApplicationContext().getString(R.string.ServerError_Id_1), Toast.LENGTH_SHORT).show();
                            pDialogcompany.dismiss();
                        }
                    } else if(response != null && response.getERROR_ID().equals("1")) {
                        Toast.makeText(ActLogin.this, getApplicationContext().getString(R.string.ServerError_Id_1), Toast.LENGTH_SHORT).show();
                        pDialogcompany.dismiss();
                    } else {
                        Toast.makeText(ActLogin.this, getApplicationContext().getString(R.string.ServerError_GenericError), Toast.LENGTH_SHORT).show();
                        pDialogcompany.dismiss();
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(ActLogin.this, getApplicationContext().getString(R.string.ServerError_GenericError), Toast.LENGTH_SHORT).show();
                    pDialogcompany.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ActLogin.this, getApplicationContext().getString(R.string.ServerError_GenericError), Toast.LENGTH_SHORT).show();
                pDialogcompany.dismiss();
            }
        });
    }



    /**
     * type true finishes a SAML login: the token from the web page is sent with the loginsaml
     * command and the company name from COMPANY_STRUCT, so the company must have been checked
     * first. type false sends loginbytoken with the given company id, as after demo registration.
     * Both store the session the same way as onSuccess.
     */
    public void loginsaml(String user, final boolean type,String COMPANY_ID) {
        pDialogsaml = new ProgressDialog(ActLogin.this);
        pDialogsaml.setMessage(getString(R.string.loading_title));
        pDialogsaml.setIndeterminate(false);
        pDialogsaml.setCancelable(false);
        pDialogsaml.show();

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("user", user);

        if(type) {
            String COMPANY_STRUCT = sp.getString("COMPANY_STRUCT", "");

            Company company = gson.fromJson(COMPANY_STRUCT, Company.class);

            params.put("command", "loginsaml");
            params.put("company_name", company.getCOMPANY_NAME());
        } else {
            params.put("command", "loginbytoken");
            params.put("company_id", COMPANY_ID);
        }

        JSONObject device_os = new JSONObject();
        try {
            String osVersion = Build.VERSION.RELEASE;
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String version = "";
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The device description has the same shape as in dologin, but DEVICE_TYPE is "tablet"
            // here.
            device_os.put("DEVICE_TYPE", "tablet");
            device_os.put("DEVICE_MODEL", manufacturer + " " + model);
            device_os.put("DEVICE_OS", "Android " + osVersion);
            device_os.put("APP_VERSION", version);

            params.add("device_os", device_os.toString().trim());

        } catch (JSONException e) {
            e.printStackTrace();
            params.add("device_os", "");
        }

        client.post(AppConfiguration.server_url(getApplicationContext()), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String json = new String(responseBody, "UTF-8");
                    SimplyResponseLogin resp = gson.fromJson(json, SimplyResponseLogin.class);

                    // On success the session is written as in onSuccess, including the clear on a
                    // user id change. The password stored is the hash of whatever the password
                    // field holds, which on this path may be empty.
                    if (resp.getERROR_ID() == null) {
                        int getUserId = resp.getUSER_ID();
                        int getOldUserId = sp.getInt("USER-ID", -1);
                        String base_url = AppConfiguration.base_url(ActLogin.this);
                        if (getOldUserId != getUserId) {
                            sp.edit().clear().apply();
                        }

                        String getPassword = et_password.getText().toString().trim();

                        if(AppConstants.MODULO_STORE_APP || AppConstants.MODULO_V4){
                            String getCompany = et_azienda.getText().toString().trim();
                            sp.edit().putString("COMPANY", getCompany).apply();
                        }

                        sp.edit().putString("PASSWORD", AppUtil.hashPassword(getPassword)).apply();
                        sp.edit().putString("base_url_key", base_url).apply();
                        sp.edit().putInt("USER-ID", getUserId).apply();
                        sp.edit().putString("_token", resp.getTOKEN()).apply();
                        sp.edit().putString("USER-DATA",json).apply();
                        sp.edit().putString("USER-EMAIL", et_username.getText().toString()).apply();
                        sp.edit().putString("COMPANY_ID", resp.getCOMPANY_ID()).apply();
                        // Written after the typed company, so the company name from the response
                        // replaces it.
                        sp.edit().putString("COMPANY", resp.getCOMPANY_NAME()).apply();

                        sp.edit().putInt("last_tab", -1).apply();

                        ActLogin.this.user = gson.fromJson(json, SimplyResponseLogin.class);
                        sp.edit().putString("user_key", json).apply();

                        //Store in file system
                        UtilStoredFiles.saveUserData(ActLogin.this, ActLogin.this.user);

                        int versioneApp = AppUtil.getAppVersion(getPackageManager(), getPackageName());
                        // An outdated app shows the toast and stays here. Otherwise the permission
                        // request under REQUEST_PERMISSIONS_SAML leads on to ActHome through
                        // onPermissionsGranted or onPermissionsDenied.
                        if (versioneApp != 0 && versioneApp < resp.getCLIENT_VERSION()) {
                            AppUtil.CloseKeyboard(ActLogin.this);
                            String errore = getApplicationContext().getString(R.string.label_new_version);
                            Toast.makeText(ActLogin.this, errore, Toast.LENGTH_LONG).show();
                        } else {
                            pDialogsaml.dismiss();
                            reqPermission(REQUEST_PERMISSIONS_SAML);
                        }
                        pDialogsaml.dismiss();
                    } else if (resp.getERROR_ID().equals("16")) {
                        AppUtil.CloseKeyboard(ActLogin.this);
                        Toast.makeText(ActLogin.this, getApplicationContext().getString(R.string.ServerError_Id_16), Toast.LENGTH_SHORT).show();
                        pDialogsaml.dismiss();
                    } else {
                        AppUtil.CloseKeyboard(ActLogin.this);
                        Toast.makeText(ActLogin.this, getApplicationContext().getString(R.string.label_login_error), Toast.LENGTH_SHORT).show();
                        pDialogsaml.dismiss();
                    }

                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(ActLogin.this, getApplicationContext().getString(R.string.label_login_error), Toast.LENGTH_SHORT).show();
                    pDialogsaml.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ActLogin.this, getApplicationContext().getString(R.string.label_login_error), Toast.LENGTH_SHORT).show();
                pDialogsaml.dismiss();
            }
        });
    }



    /**
     * Posts the registerdemo command with the registration fields. A reply whose CMD is NEW_TOKEN
     * shows a success alert that cannot be cancelled, and its button logs in by token. ERROR, any
     * other CMD, a bad encoding or a failed request each show the same connection error alert.
     */
    public void registration(String COMPANY_NAME, String NOME, String COGNOME, String EMAIL, String PASSWORD) {
        pDialogRegistrazioen = new ProgressDialog(ActLogin.this);
        pDialogRegistrazioen.setMessage(getString(R.string.loading_title));
        pDialogRegistrazioen.setIndeterminate(false);
        pDialogRegistrazioen.setCancelable(false);
        pDialogRegistrazioen.show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("company_name", COMPANY_NAME);
        params.put("nome", NOME);
        params.put("cognome", COGNOME);
        params.put("email", EMAIL);
        params.put("password", PASSWORD);
        params.put("command", "registerdemo");
        client.post(AppConfiguration.server_url(getApplicationContext()), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String json = new String(responseBody, "UTF-8");
                    SimplyResponseLogin resp = gson.fromJson(json, SimplyResponseLogin.class);

                    if(resp.getCMD().equals("NEW_TOKEN")) {
                        // The token and company id are copied into final locals so the button's
                        // listener can pass them to loginsaml after the request handler has
                        // returned.
                        final String token = resp.getTOKEN();
                        final String company_id = resp.getCOMPANY_ID();

                        pDialogRegistrazioen.dismiss();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                        builder.setMessage(getResources().getString(R.string.DEMO_REG_OK));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getResources().getString(R.string.DEMO_REG_BTN), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // false selects the loginbytoken command, so the new demo account
                                // logs in without going through the company check or the web page.
                                loginsaml(token,false,company_id);
                            }
                        });
                        builder.show();

                    } else if (resp.getCMD().equals("ERROR")) {
                        pDialogRegistrazioen.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                        builder.setMessage(getResources().getString(R.string.DEMO_REG_ERR_CONN));
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder.show();
                    } else {
                        pDialogRegistrazioen.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                        builder.setMessage(getResources().getString(R.string.DEMO_REG_ERR_CONN));
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder.show();

                    }

                } catch (UnsupportedEncodingException e) {
                    pDialogRegistrazioen.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                    builder.setMessage(getResources().getString(R.string.DEMO_REG_ERR_CONN));
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pDialogRegistrazioen.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                builder.setMessage(getResources().getString(R.string.DEMO_REG_ERR_CONN));
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        });
    }


    /**
     * Closes the email dialog first, then posts the resetpassword command behind a progress dialog
     * that cannot be cancelled. A null ERROR_ID shows the recovery-done message; ERROR_ID "2"
     * shows the unknown-account title; a null response, a bad encoding or a failed request shows
     * the failure title.
     */
    public void RecuperaPassword(final Dialog dialog, String COMPANY_NAME, String EMAIL) {
        dialog.dismiss();
        pDialogPassword = new ProgressDialog(this);
        pDialogPassword.setMessage(getString(R.string.loading_title));
        pDialogPassword.setIndeterminate(false);
        pDialogPassword.setCancelable(false);
        pDialogPassword.show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("company_name", COMPANY_NAME);
        params.put("email", EMAIL);
        params.put("command", "resetpassword");
        client.post(AppConfiguration.server_url(getApplicationContext()), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("TAG", "Success");
                try {
                    String json = new String(responseBody, "UTF-8");
                    SimplyBaseResponse response = gson.fromJson(json, SimplyBaseResponse.class);

                    if(response != null) {
                        if(response.getERROR_ID() == null) {
                            pDialogPassword.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                            builder.setMessage(getResources().getString(R.string.PASS_RECOVER_DONE));
                            builder.setPositiveButton(getResources().getString(R.string.label_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            builder.show();
                        } else if(response.getERROR_ID().equals("2")) {
                            pDialogPassword.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                            builder.setTitle(getResources().getString(R.string.PASS_RECOVER_UNKNOWN));
                            builder.setPositiveButton(getResources().getString(R.string.label_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            builder.show();
                        }
                    } else {
                        pDialogPassword.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                        builder.setTitle(getResources().getString(R.string.OperazioneFallita));
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder.show();
                    }

                } catch (UnsupportedEncodingException e) {
                    pDialogPassword.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                    builder.setTitle(getResources().getString(R.string.OperazioneFallita));
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pDialogPassword.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                builder.setTitle(getResources().getString(R.string.OperazioneFallita));
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        });
    }


    /**
     * Turns on JavaScript, DOM storage and file access, fits wide pages to the screen with pinch
     * zoom but no on-screen zoom buttons, installs MyBrowser and a plain WebChromeClient, and
     * creates the web progress dialog before loading the URL. The dialog is only shown later, by
     * listener's onPageStarted, so it must exist before any page starts.
     */
    private void initWEBPAGE(String url) {
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true) ;
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webview.setWebViewClient(new MyBrowser());
        webSettings.setDomStorageEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        pDialogweb = new ProgressDialog(ActLogin.this);
        pDialogweb.setMessage(getString(R.string.loading_title));
        pDialogweb.setIndeterminate(false);
        pDialogweb.setCancelable(false);

        webview.loadUrl(url);
    }

    /**
     * Replaces the WebViewClient so that every navigation stays inside the WebView, each page
     * start shows the progress dialog and each page finish dismisses it. When a finished URL
     * contains /Home/AppConnect, the page's tab4token input is read and passed to loginsaml as a
     * SAML login.
     */
    private void listener() {
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pDialogweb.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(url.contains("/Home/AppConnect")) {
                    // evaluateJavascript passes back the result as JSON, so a string value arrives
                    // with surrounding quotes.
                    view.evaluateJavascript("document.getElementById('tab4token').value",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    // Strips the JSON quotes, turning "\"abc123\"" into abc123;
                                    // any quote characters inside the token are removed as well.
                                    String token = s.replace("\"","");
                                    loginsaml(token,true,"");
                                }
                            });
                }

                pDialogweb.dismiss();
            }
        });
    }

    /**
     * Steps back through the panes. From the company pane the default back runs. From the login or
     * web pane it returns to the chooser when the cached company allows both login types, and
     * otherwise to the company pane. From the chooser it returns to the company pane. With no
     * cached company, Gson returns null for the default "", so the company pane is used.
     */
    @Override
    public void onBackPressed() {
        String COMPANY_STRUCT = sp.getString("COMPANY_STRUCT", "");
        Company company = gson.fromJson(COMPANY_STRUCT, Company.class);

        if(LayoutCompany.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else if(LayoutLogin.getVisibility() == View.VISIBLE) {
            if(company != null && company.getTAB4LOGIN() && company.getSAMLLOGIN()) {
                LayoutCompany.setVisibility(View.GONE);
                LayoutLogin.setVisibility(View.GONE);
                LayoutWeb.setVisibility(View.GONE);
                LayoutButtons.setVisibility(View.VISIBLE);
            } else {
                LayoutCompany.setVisibility(View.VISIBLE);
                LayoutLogin.setVisibility(View.GONE);
                LayoutWeb.setVisibility(View.GONE);
                LayoutButtons.setVisibility(View.GONE);
            }
        } else if(LayoutWeb.getVisibility() == View.VISIBLE) {
            if(company != null && company.getTAB4LOGIN() && company.getSAMLLOGIN()) {
                LayoutCompany.setVisibility(View.GONE);
                LayoutLogin.setVisibility(View.GONE);
                LayoutWeb.setVisibility(View.GONE);
                LayoutButtons.setVisibility(View.VISIBLE);
            } else {
                LayoutCompany.setVisibility(View.VISIBLE);
                LayoutLogin.setVisibility(View.GONE);
                LayoutWeb.setVisibility(View.GONE);
                LayoutButtons.setVisibility(View.GONE);
            }
        } else if(LayoutButtons.getVisibility() == View.VISIBLE) {
            LayoutCompany.setVisibility(View.VISIBLE);
            LayoutLogin.setVisibility(View.GONE);
            LayoutWeb.setVisibility(View.GONE);
            LayoutButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps each clicked link loading inside the WebView by loading it there and returning true;
     * listener() replaces this client once the SAML page is set up.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
