/*
 * Builds the settings screen, which shows the last synchronization time, the app version and the
 * chosen language, and offers a password change and a terms-and-conditions page. onCreate reads
 * stored values from sp, fills the views and wires every button. The language dialog writes the
 * choice back under a key built from the company id and the user id. The password flow runs in two
 * dialog steps and hands the new password to SalvaNuovaPassword, which posts it to the server and,
 * on success, stores its hash under "PASSWORD", the key onCreate reads for the current-password
 * check. onCreate also probes two terms pages with blocking HEAD requests through doesURLExist to
 * choose which page the button opens, and hides the row when neither answers 200.
 */
package com.jalvimex.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBaseList;
import com.jalvimex.http.response.SimplyBaseResponse;
import com.jalvimex.model.LanguageFactory;
import com.jalvimex.model.Lingua;
import com.jalvimex.util.AppConfiguration;
import com.jalvimex.util.AppUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * Settings activity built on ActBaseList, from which it takes sp, user, gson, BindaMenu, showTitle
 * and logout; all of its work is set up in onCreate or reached from listeners created there.
 */
public class ActSettings extends ActBaseList {

    /**
     * Network state read once in onCreate and read again each time the change-password button is
     * pressed; the terms-and-conditions listeners only read it, so they see the value from the
     * latest of those two points.
     */
    boolean isConnected;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_settings);
        // Both ids are captured as finals because the language listeners below rebuild the same
        // preference keys from them; an absent user id defaults to -1, so that user's key ends in
        // "_-1".
        final String companyId = sp.getString("COMPANY_ID", "");
        final int userId = sp.getInt("USER-ID", -1);
        BindaMenu(this);
        showTitle(getString(R.string.settings));
        // Allowing everything on this thread lets the blocking HEAD requests made through
        // doesURLExist further down run inside onCreate without a StrictMode violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // First connectivity snapshot, used by the terms button if the user taps it before ever
        // opening the password dialog.
        isConnected = AppUtil.isOnLine(getApplicationContext());
        final TextView tvDataUltimaSincronizzazione = (TextView) findViewById(R.id.DataUltimaSincronizzazione);
        final TextView tvUltimaSincronizzazione = (TextView) findViewById(R.id.tvUltimaSincronizzazione);
        final TextView tvOraUltimaSincronizzazione = (TextView) findViewById(R.id.OraUltimaSincronizzazione);
        final TextView tvVersione = (TextView) findViewById(R.id.tvVersione);
        final TextView tvVersioneTitle = (TextView) findViewById(R.id.tvVersioneTitle);
        final Button buttonCambiaPassword = (Button) findViewById(R.id.ButtonCambiaPassword);
        final TextView tvCambiaPassword = ((TextView) findViewById(R.id.tvCambiaPassword));
        final Button buttonLingua = (Button) findViewById(R.id.ButtonLingua);
        final TextView tvLingua = (TextView) findViewById(R.id.tvLingua);
        // Stored value captured once; step one of the password dialog checks what the user types
        // against it through AppUtil.matchesPassword.
        final String oldPassword = sp.getString("PASSWORD", "");
        final TextView tvTermsAndConditions = (TextView) findViewById(R.id.tvTermsAndConditions);
        final Button buttonTermsAndConditions = (Button) findViewById(R.id.ButtonTermsAndConditions);
        // Token read once and passed unchanged to SalvaNuovaPassword, which sends it as the
        // "token" request parameter.
        final String tokenValue = sp.getString("_token", "");
        final RelativeLayout rlTermsAndConditions = (RelativeLayout) findViewById(R.id.rlTermsAndConditions);
        // Loading Font Face
        Typeface tfBold = Typeface.createFromAsset(getAssets(),
                "font/helveticaneueltstd_hv.ttf");
        // Two faces are loaded from assets: the bold one goes on values and buttons, the lighter
        // one on the descriptive labels.
        Typeface tfLight = Typeface.createFromAsset(getAssets(),
                "font/helveticaneueltstd_roman.ttf");
        // Applying font

        tvDataUltimaSincronizzazione.setTypeface(tfBold);
        tvOraUltimaSincronizzazione.setTypeface(tfBold);
        tvUltimaSincronizzazione.setTypeface(tfLight);
        tvVersione.setTypeface(tfBold);
        tvVersioneTitle.setTypeface(tfLight);
        buttonCambiaPassword.setTypeface(tfBold);
        tvCambiaPassword.setTypeface(tfLight);
        buttonLingua.setTypeface(tfBold);
        tvLingua.setTypeface(tfLight);
        tvTermsAndConditions.setTypeface(tfLight);
        buttonTermsAndConditions.setTypeface(tfBold);

        // Version text comes entirely from AppUtil.getNameVersion, which gets the package manager
        // and this package's name.
        tvVersione.setText(AppUtil.getNameVersion(getPackageManager(),
                getPackageName(), true, true));


        // The stored sync time defaults to 0 when nothing was saved, and 0 is treated below as no
        // stored time.
        Long ultima_sincronizzazione = sp.getLong("last_sincro", 0);

        // Picks which timestamp to show. When the user record has one and it is larger than the
        // stored value, the record wins; otherwise a positive stored value is shown. For example,
        // stored 0 with record "5000" shows 5000, while stored 9000 with record "5000" shows 9000.
        // When neither gives a value, the two views keep their layout text.
        if (user != null && user.getLASTSYNCHRO() != null) {
            if (Long.parseLong(user.getLASTSYNCHRO()) > ultima_sincronizzazione)
            {
                // The locale passed here does not choose the time zone; the calendar uses the
                // device's default zone, so the shown time is local time.
                Calendar calendar = Calendar.getInstance(Locale.ITALIAN);
                calendar.setTimeInMillis(Long.parseLong(user.getLASTSYNCHRO()));
                String dayOfTheMonth = DateFormat.format("dd", calendar)
                        .toString();
                String monthNumber = DateFormat.format("MM", calendar)
                        .toString();
                String year = DateFormat.format("yyyy", calendar).toString();
                String hourOfTheDay = DateFormat.format("kk", calendar)
                        .toString();
                String minute = DateFormat.format("mm", calendar)
                        .toString();
                // The date is assembled by hand as day/month/year with two-digit day and month,
                // and the time below as hour:minute, so the layout does not depend on the device's
                // date format settings.
                tvDataUltimaSincronizzazione
                        .setText(dayOfTheMonth
                                + "/"
                                + monthNumber
                                + "/"
                                + year);
                tvOraUltimaSincronizzazione
                        .setText(hourOfTheDay
                                + ":"
                                + minute);
            }
            else if (ultima_sincronizzazione != null && ultima_sincronizzazione > 0) {
                    // Reached when the record's time is not newer than the stored one; the same
                    // formatting is applied to the stored milliseconds instead.
                    Calendar calendar = Calendar.getInstance(Locale.ITALIAN);
                    calendar.setTimeInMillis(ultima_sincronizzazione);
                    String dayOfTheMonth = DateFormat.format("dd", calendar)
                            .toString();
                    String monthNumber = DateFormat.format("MM", calendar)
                            .toString();
                    String year = DateFormat.format("yyyy", calendar).toString();
                    String hourOfTheDay = DateFormat.format("kk", calendar)
                            .toString();
                    String minute = DateFormat.format("mm", calendar)
                            .toString();
                    tvDataUltimaSincronizzazione
                            .setText(dayOfTheMonth
                                    + "/"
                                    + monthNumber
                                    + "/"
                                    + year);
                    tvOraUltimaSincronizzazione
                            .setText(hourOfTheDay
                                    + ":"
                                    + minute);
                }
        }
        else {
            // No user record or no server timestamp, so only the stored value can be shown, and
            // only when it is positive.
            if (ultima_sincronizzazione != null && ultima_sincronizzazione > 0) {
                Calendar calendar = Calendar.getInstance(Locale.ITALIAN);
                calendar.setTimeInMillis(ultima_sincronizzazione);
                String dayOfTheMonth = DateFormat.format("dd", calendar)
                        .toString();
                String monthNumber = DateFormat.format("MM", calendar)
                        .toString();
                String year = DateFormat.format("yyyy", calendar).toString();
                String hourOfTheDay = DateFormat.format("kk", calendar)
                        .toString();
                String minute = DateFormat.format("mm", calendar)
                        .toString();
                tvDataUltimaSincronizzazione
                        .setText(dayOfTheMonth
                                + "/"
                                + monthNumber
                                + "/"
                                + year);
                tvOraUltimaSincronizzazione
                        .setText(hourOfTheDay
                                + ":"
                                + minute);
            }
        }
        // The language list is stored per company as JSON under "LNGS_" plus the company id, for
        // example "LNGS_7" for company id "7".
        String languagesStr = sp.getString("LNGS_" + companyId, "");

        // Any parse or lookup error is swallowed, so the language label keeps its layout text when
        // the stored JSON is missing or malformed.
        try {
            List<Lingua> languages = LanguageFactory.createFromJson(languagesStr);
            if (languages.size() > 0) {
                // The selected language id is stored per company and user, for example "LNG_7_42"
                // for company "7" and user 42; -1 means nothing was chosen and matches no
                // language.
                int languageId = sp.getInt("LNG_" + companyId + "_" + String.valueOf(userId), -1);
                for (Lingua lingua: languages) {
                    // The first language whose id equals the stored one sets the label as the base
                    // "lingua" text followed by the name in brackets; if none matches, the label
                    // is left as it is.
                    if (lingua.getLANGUAGE_ID() == languageId) {
                        tvLingua.setText(getResources().getString(R.string.lingua) + " [" + lingua.getLANGUAGE_NAME() + "]");
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        // Opens a custom dialog that holds one button per stored language plus a cancel button,
        // all added to the dialog's wrapper layout.
        buttonLingua.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog title copies the current label, so it shows the language chosen at
                // the time of opening.
                final Dialog dialog = new Dialog(ActSettings.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_cambia_lingua);
                LinearLayout wrapper = (LinearLayout) dialog.findViewById(R.id.wrapper);
                TextView tvTitolo = (TextView) dialog.findViewById(R.id.tvTitolo);
                tvTitolo.setText(tvLingua.getText());

                try {

                    // The list is parsed again on each open rather than reused from onCreate, so
                    // it reflects whatever is stored under the key at that moment.
                    String languagesStr = sp.getString("LNGS_" + companyId, "");
                    final AlertDialog alertDialog = new AlertDialog.Builder(ActSettings.this).create();
                    alertDialog.setTitle(tvLingua.getText());
                    final List<Lingua> languages = LanguageFactory.createFromJson(languagesStr);

                    // An empty list skips this loop, and the dialog then offers only the cancel
                    // button.
                    if (languages.size() > 0) {
                        for (Lingua lingua: languages) {
                            Button btn = new Button(ActSettings.this);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            // A 10 dp bottom margin, converted through dpToPx, separates the
                            // stacked buttons.
                            lp.setMargins(0,0,0, dpToPx(10));
                            btn.setLayoutParams(lp);
                            btn.setBackground(getResources().getDrawable(R.drawable.shape_global));
                            btn.setTextColor(getResources().getColor(R.color.white));
                            // The language id travels in the view tag so the shared click handler
                            // knows which language was picked; it is read back as text and parsed
                            // to an int.
                            btn.setTag(lingua.getLANGUAGE_ID());
                            btn.setText(lingua.getLANGUAGE_NAME());
                            btn.setGravity(Gravity.CENTER);
                            btn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Button clickedButton = (Button) v;
                                    String bTag = clickedButton.getTag().toString();
                                    String bText = clickedButton.getText().toString();
                                    // The choice is saved under the same per-company, per-user key
                                    // that onCreate reads, so the label is restored the next time
                                    // the screen opens.
                                    sp.edit().putInt("LNG_" + companyId + "_" + String.valueOf(userId), Integer.valueOf(bTag)).apply();
                                    tvLingua.setText(getResources().getString(R.string.lingua) + " [" + bText + "]");
                                    alertDialog.setTitle(tvLingua.getText());
                                    // The picker closes first, and the notice about the language
                                    // change appears 500 ms later, after the dismissal has taken
                                    // effect.
                                    dialog.dismiss();

                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ActSettings.this);
                                            builder.setMessage(getResources().getString(R.string.lingua_alert));
                                            // The notice cannot be cancelled with the back button;
                                            // it closes only through its OK button.
                                            builder.setCancelable(false);
                                            builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.show();
                                        }
                                    }, 500);

                                }
                            });

                            wrapper.addView(btn);
                        }
                    }

                    // Cancel is appended after the language buttons so it always sits at the
                    // bottom, and it only closes the picker.
                    Button btn = new Button(ActSettings.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 0, dpToPx(10));
                    btn.setLayoutParams(lp);
                    btn.setBackground(getResources().getDrawable(R.drawable.shape_global));
                    btn.setTextColor(getResources().getColor(R.color.white));
                    btn.setText(getResources().getString(R.string.label_annulla));
                    btn.setGravity(Gravity.CENTER);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    wrapper.addView(btn);
                    // The dialog is shown only when every step above succeeds; an exception while
                    // building it lands in the empty catch and nothing appears.
                    dialog.show();
                }
                catch (Exception ex) {}


            }
        });

        buttonCambiaPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Connectivity is checked again on each tap; when offline, an alert is shown
                // instead of the dialog and the field is updated for the terms button as well.
                isConnected = AppUtil.isOnLine(getApplicationContext());
                if (isConnected) {
                    final Dialog dialog = new Dialog(ActSettings.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_cambia_password);
                    // One layout serves both steps: step one shows the current-password field with
                    // the first OK and cancel pair, step two shows the two new-password fields
                    // with the second pair, and visibility switches between them.
                    final EditText et_password_attuale = (EditText) dialog.findViewById(R.id.et_password_attuale);
                    final EditText et_password = (EditText) dialog.findViewById(R.id.et_password);
                    final EditText et_conferma_password = (EditText) dialog.findViewById(R.id.et_conferma_password);
                    final TextView tvTitolo = (TextView) dialog.findViewById(R.id.tvTitolo);
                    final TextView tvTop = (TextView) dialog.findViewById(R.id.tvTop);
                    final Button btnOk1 = (Button) dialog.findViewById(R.id.btnOk1);
                    final Button btnOk2 = (Button) dialog.findViewById(R.id.btnOk2);
                    final Button btnAnnulla1 = (Button) dialog.findViewById(R.id.btnAnnulla1);
                    final Button btnAnnulla2 = (Button) dialog.findViewById(R.id.btnAnnulla2);

                    tvTitolo.setTextColor(Color.WHITE);
                    btnOk1.setTextColor(Color.WHITE);
                    btnOk2.setTextColor(Color.WHITE);
                    btnAnnulla1.setTextColor(Color.WHITE);
                    btnAnnulla2.setTextColor(Color.WHITE);

                    // Focus and an implicit keyboard request go to the current-password field so
                    // the user can type straight away.
                    et_password_attuale.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(et_password_attuale, InputMethodManager.SHOW_IMPLICIT);

                    btnOk1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a match against the stored value moves the dialog to step two;
                            // otherwise an error is set on the field and the dialog stays on step
                            // one.
                            if (AppUtil.matchesPassword(et_password_attuale.getText().toString(), oldPassword)) {
                                et_password_attuale.setVisibility(View.GONE);
                                et_password.setVisibility(View.VISIBLE);
                                et_conferma_password.setVisibility(View.VISIBLE);
                                et_password.requestFocus();
                                btnOk1.setVisibility(View.GONE);
                                btnOk2.setVisibility(View.VISIBLE);
                                btnAnnulla1.setVisibility(View.GONE);
                                btnAnnulla2.setVisibility(View.VISIBLE);
                                tvTitolo.setText(getResources().getString(R.string.NuovaPassword));
                                tvTop.setText(getResources().getString(R.string.CHANGE_PASSWORD_INSERT_NEW_TWICE_1));
                            }
                            else {
                                et_password_attuale.setError(getResources().getString(R.string.WrongPassword));
                            }
                        }
                    });

                    btnOk2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new password and its confirmation must be equal strings; an
                            // empty pair is equal and is also sent.
                            if (et_password.getText().toString().equals(et_conferma_password.getText().toString())) {
                                // The request runs asynchronously, so this dialog closes at once,
                                // before any answer arrives; the result is reported later by the
                                // alerts in SalvaNuovaPassword.
                                SalvaNuovaPassword(dialog, tokenValue, et_password.getText().toString());
                                dialog.dismiss();
                            }
                            else {
                                et_conferma_password.setError(getResources().getString(R.string.req_confermapassword));
                            }
                        }
                    });

                    btnAnnulla1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    btnAnnulla2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                else {
                    // Offline alert whose OK button does nothing beyond the default dismissal.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ActSettings.this);
                    builder.setTitle(getResources().getString(R.string.Nessuna_connessione_attiva));
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    builder.show();
                }
            }
        });

        // Language-specific terms page built from the device language, for example "TM_it.html"
        // under the "TM" folder of the base URL when the language is Italian.
        final String u1 = AppConfiguration.base_url(this) + File.separator + "TM" + File.separator + "TM"+"_"+Locale.getDefault().getLanguage()+".html";
        // Fallback page without a language suffix, used when the language-specific one does not
        // answer 200.
        final String u2 = AppConfiguration.base_url(this) + File.separator + "TM" + File.separator + "TM"+".html";

        URL url1;
        URL url2;
        try {
            url1 = new URL(u1);
            url2 = new URL(u2);

                // Each check blocks onCreate for up to the timeouts set in doesURLExist; the
                // second request is sent only when the first page is absent.
                if (doesURLExist(url1)) {
                    buttonTermsAndConditions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener reads the field at click time, so an offline state seen
                            // by the password button is honoured here too.
                            if (isConnected) {

                                // The page opens in ActWebview, which receives the chosen address
                                // as the "loadurl" extra.
                                Intent i = new Intent(ActSettings.this, ActWebview.class);
                                i.putExtra("loadurl", u1);
                                startActivity(i);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        ActSettings.this);
                                builder.setTitle(getResources().getString(R.string.Nessuna_connessione_attiva));
                                builder.setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        });
                                builder.show();
                            }
                        }
                    });
                }

                else if (doesURLExist(url2)) {
                    // Same behaviour as the listener above, but it opens the fallback page.
                    buttonTermsAndConditions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isConnected) {
                                Intent i = new Intent(ActSettings.this, ActWebview.class);
                                i.putExtra("loadurl", u2);
                                startActivity(i);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        ActSettings.this);
                                builder.setTitle(getResources().getString(R.string.Nessuna_connessione_attiva));
                                builder.setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        });
                                builder.show();
                            }
                        }
                    });
                }
                else
                {
                    // Neither page answered 200, so the whole terms row is hidden.
                    rlTermsAndConditions.setVisibility(View.GONE);
                }

        } catch (MalformedURLException e) {
            // When a check throws, for example on a timeout, the row stays visible and its button
            // gets no click listener.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a HEAD request and returns true only for status 200; any other status, such as 301 or
     * 404, gives false, and connection or timeout failures are thrown to the caller.
     */
    public static boolean doesURLExist(URL url) throws IOException {

        // This switch is static and applies to every HttpURLConnection in the process, so a
        // redirecting address yields its 3xx status here instead of being followed.
        HttpURLConnection.setFollowRedirects(false);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // HEAD asks only for headers, so the page body is not downloaded just to learn whether it
        // exists.
        con.setRequestMethod("HEAD");
        // onCreate waits for this check, so a slow or unreachable server gives up after a few
        // seconds.
        con.setConnectTimeout(3000);
        con.setReadTimeout(3000);
        con.setRequestProperty("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");

        if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
            return true;
        }
        else{
            return false;
        }
    }


    /**
     * Returns true when the password has at least eight characters and contains at least one
     * lowercase letter, one uppercase letter and one digit; for example "Abcdefg1" passes and
     * "abcdefg1" fails for lack of an uppercase letter.
     */
    public boolean isValidPassword(String newPassword)
    {
        Pattern pattern;
        Matcher matcher;
        // Each lookahead checks one rule from the same position and the surrounding ".*" lets
        // matches() consume the whole string, so the order of the characters does not matter.
        String PASSWORD_PATTERN = "^.*(?=.{8,})(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).*$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(newPassword);

        return matcher.matches();
    }

    /**
     * Posts a change-password command with the token and the new password, then reports the result
     * in a dialog; parentDialog is dismissed in every outcome.
     */
    public void SalvaNuovaPassword(final Dialog parentDialog, String token,
                                   final String password) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("password", password);
        params.put("command", "changepassword");

        // The request goes to the server address from AppConfiguration; the handler methods below
        // run when the asynchronous call completes.
        client.post(AppConfiguration.server_url(getApplicationContext()),
                params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                Log.d("TAG", "Success");
                try {
                    // The body is decoded as UTF-8 and mapped with gson; a null result, for
                    // example from an empty body, leads to the generic failure alert.
                    String responseString = new String(responseBody,
                            "UTF-8");
                    SimplyBaseResponse resp = gson.fromJson(responseString,
                            SimplyBaseResponse.class);
                    if (resp != null) {
                        // A missing ERROR_ID means success: the alert confirms the change, and the
                        // new password is stored hashed through AppUtil.hashPassword, never in
                        // plain text.
                        if (resp != null && resp.getERROR_ID() == null) {
                            parentDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ActSettings.this);
                            builder.setTitle(getResources().getString(R.string.PasswordModificata));
                            builder.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {

                                        @Override
										public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    });
                            sp.edit().putString("PASSWORD", AppUtil.hashPassword(password))
                                    .apply();
                            builder.show();
                        }
                        else if (resp.getERROR_ID().equals("3")) {
                            // Error id "3" gets its own dialog whose positive button calls logout
                            // and whose negative button only closes it.
                            parentDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ActSettings.this);
                            builder.setTitle(getResources().getString(R.string.sync_token_error));
                            builder.setPositiveButton(R.string.sync_token_button,
                                    new DialogInterface.OnClickListener() {

                                        @Override
										public void onClick(DialogInterface dialog,
                                                            int which) {
                                            logout();
                                        }
                                    });
                            builder.setNegativeButton(R.string.label_annulla,
                                    new DialogInterface.OnClickListener() {

                                        @Override
										public void onClick(DialogInterface dialog,
                                                            int which) {

                                        }
                                    });
                            builder.show();
                        }
                        else {
                            // Any other error shows the server's ERROR_MESSAGE, and OK reopens the
                            // password dialog so the user can try again.
                            parentDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ActSettings.this);
                            builder.setMessage(resp.getERROR_MESSAGE());
                            builder.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {

                                        @Override
										public void onClick(final DialogInterface dialog, int which) {
                                            // The new dialog starts directly on step two, with the
                                            // current-password field and the first button pair
                                            // hidden, so the current password is not asked for
                                            // again.
                                            final Dialog dialog1 = new Dialog(
                                                    ActSettings.this);
                                            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog1.setContentView(R.layout.dialog_cambia_password);
                                            final EditText et_password_attuale = (EditText) dialog1.findViewById(R.id.et_password_attuale);
                                            final EditText et_password = (EditText) dialog1.findViewById(R.id.et_password);
                                            final EditText et_conferma_password = (EditText) dialog1.findViewById(R.id.et_conferma_password);
                                            final TextView tvTitolo = (TextView) dialog1.findViewById(R.id.tvTitolo);
                                            final TextView tvTop = (TextView) dialog1.findViewById(R.id.tvTop);
                                            final Button btnOk1 = (Button) dialog1.findViewById(R.id.btnOk1);
                                            final Button btnOk2 = (Button) dialog1.findViewById(R.id.btnOk2);
                                            final Button btnAnnulla1 = (Button) dialog1.findViewById(R.id.btnAnnulla1);
                                            final Button btnAnnulla2 = (Button) dialog1.findViewById(R.id.btnAnnulla2);
                                            tvTitolo.setTextColor(Color.WHITE);
                                            btnOk1.setTextColor(Color.WHITE);
                                            btnOk2.setTextColor(Color.WHITE);
                                            btnAnnulla1.setTextColor(Color.WHITE);
                                            btnAnnulla2.setTextColor(Color.WHITE);
                                            et_password_attuale.requestFocus();
                                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                                            Context.INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(
                                                    et_password_attuale,
                                                    InputMethodManager.SHOW_IMPLICIT);
                                            et_password_attuale.setVisibility(View.GONE);
                                            et_password.setVisibility(View.VISIBLE);
                                            et_conferma_password.setVisibility(View.VISIBLE);
                                            et_password.requestFocus();
                                            btnOk1.setVisibility(View.GONE);
                                            btnOk2.setVisibility(View.VISIBLE);
                                            btnAnnulla1.setVisibility(View.GONE);
                                            btnAnnulla2.setVisibility(View.VISIBLE);
                                            tvTitolo.setText(getResources().getString(R.string.NuovaPassword));
                                            tvTop.setText(getResources().getString(R.string.CHANGE_PASSWORD_INSERT_NEW_TWICE_1));
                                            // A matching pair calls this method again with the
                                            // same token, and the new dialog becomes the parent
                                            // that the next result closes.
                                            btnOk2.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (et_password.getText().toString().equals(et_conferma_password.getText().toString())
                                                            ) {
                                                        SalvaNuovaPassword(
                                                                dialog1, token, et_password.getText().toString());
                                                        dialog.dismiss();
                                                    }
                                                    else {
                                                        et_conferma_password
                                                                .setError(getResources().getString(R.string.req_confermapassword));
                                                    }
                                                }
                                            });
                                            // Only the step-two cancel button gets a listener,
                                            // because the step-one pair stays hidden in this
                                            // dialog.
                                            btnAnnulla2.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog1.dismiss();
                                                }
                                            });
                                            dialog1.show();
                                        }
                                    });
                            builder.show();
                        }
                    }
                    else {
                        // Reached when gson returned null; it shows the same generic failure alert
                        // as a transport error.
                        parentDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                ActSettings.this);
                        builder.setTitle(getResources().getString(R.string.OperazioneFallita));
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {

                                    @Override
									public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                });
                        builder.show();
                    }
                }
                catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported on the platform, so this branch is there only
                    // because the String constructor declares the checked exception.
                    parentDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ActSettings.this);
                    builder.setTitle(getResources().getString(R.string.OperazioneFallita));
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {

                                @Override
								public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    builder.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // A network error or a non-2xx status lands here and shows the generic failure
                // alert without any detail from the server.
                parentDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ActSettings.this);
                builder.setTitle(getResources().getString(R.string.OperazioneFallita));
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {

                            @Override
							public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                builder.show();
            }
        });
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Multiplies by the screen density and rounds to the nearest pixel, for example 10 dp at
        // density 2.0 gives 20 px and 3 dp at density 1.5 gives 4.5, which rounds to 5.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }
}
