/*
 * Exercises the login screen and its neighbours under Robolectric against a local StubServer: the
 * company check that chooses between the credentials form and the SSO web page, user/password
 * login, demo registration, the privacy page, password recovery, logout, and the sync-expiry
 * prompt on home. Results are observed through toasts, started intents, dialogs, the application's
 * default preferences and rows queried from the stub server's tables. Server calls complete in the
 * background, so AppFlow.until polls for the awaited effect instead of asserting straight after a
 * click.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;

import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActLoginTest {

    /**
     * The application's default preferences, the same store the activities write, so login results
     * (user id, token, password hash) are read from here.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The login screen, with the permissions it asks for (AskPermission) already granted. */
    private static ActLogin open() throws Exception {
        AppFlow.server();
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        // Granted on the application shadow after setup, so that the company check finds them
        // already given and does not stop to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(login.permissions);
        return login;
    }

    private static void type(Object parent, int id, String text) {
        // A field lives either in a dialog (registration, recovery) or in the activity's content;
        // the parent's type picks the lookup, and any other type fails the Activity cast.
        View v = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        ((EditText) v).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent started(Activity from) {
        // Activities are started from background callbacks, so it waits until one is queued and
        // then removes it; a later call therefore sees the next start, not this one.
        AppFlow.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheLoginScreenWithItsCompanyField() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The manifest's launcher entry must point at ActLogin; the activity is then built from
        // that same class name by reflection, so the check follows the real launch path.
        assertEquals(ActLogin.class.getName(), launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity act = Robolectric.buildActivity(cls, launch).setup().get();
        View company = act.findViewById(R.id.et_azienda);
        assertTrue(company.isShown());
    }

    @Test
    public void companyNameChoosesTheLoginForm() throws Exception {
        ActLogin login = open();
        login.findViewById(R.id.CheckCompany).performClick();
        // With the company field empty, the check stops at the empty-params toast before sending
        // anything.
        assertEquals(login.getString(R.string.dialog_label_empty_params), toast());

        type(login, R.id.et_azienda, "nessuna");
        login.findViewById(R.id.CheckCompany).performClick();
        // An unknown company gets the server's error toast and the company form stays on screen.
        AppFlow.until(() -> login.getString(R.string.ServerError_Id_1).equals(toast()));
        assertTrue(login.findViewById(R.id.LayoutCompany).isShown());

        type(login, R.id.et_azienda, AppFlow.COMPANY);
        ((EditText) login.findViewById(R.id.et_azienda)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppFlow.until(() -> login.findViewById(R.id.LayoutLogin).isShown());
        assertFalse(login.findViewById(R.id.LayoutWeb).isShown());
        // For this company the credentials form appears instead of the web one, and the company
        // structure saved in the preferences carries id 1.
        assertTrue(sp.getString("COMPANY_STRUCT", "").contains("\"COMPANY_ID\":1"));

        // a permission the user denies does not stop the company check
        login.onBackPressed();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login.findViewById(R.id.CheckCompany).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        // A denial is built for every permission asked for and passed to
        // onRequestPermissionsResult as the system would; the login form must still appear.
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        AppFlow.until(() -> login.findViewById(R.id.LayoutLogin).isShown());
    }

    @Test
    public void userAndPasswordLogIn() throws Exception {
        ActLogin login = AppFlow.login(AppFlow.USER, "Password9");
        // A wrong password shows the login-error toast and starts no activity.
        AppFlow.until(() -> login.getString(R.string.label_login_error).equals(toast()));
        assertNull(shadowOf(login).peekNextStartedActivity());

        type(login, R.id.et_password, AppFlow.PASSWORD);
        ((EditText) login.findViewById(R.id.et_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(ActHome.class.getName(), started(login).getComponent().getClassName());
        // The user id is stored as an int and the company id as text.
        assertEquals(1, sp.getInt("USER-ID", -1));
        assertEquals("1", sp.getString("COMPANY_ID", ""));
        // The stored password is salt:hash with a random salt, so it is checked with
        // matchesPassword rather than compared as text.
        assertTrue(AppUtil.matchesPassword(AppFlow.PASSWORD, sp.getString("PASSWORD", "")));
        // A successful login leaves exactly one session row for user 1 in srv_tokens, matching the
        // token saved locally.
        assertEquals(1, StubServer.query("SELECT * FROM srv_tokens WHERE TOKEN = ? AND USER_ID = 1 AND KIND = 'session'",
                sp.getString("_token", "")).size());
    }

    @Test
    public void loginNeedsEveryFieldAndForgetsTheSettingsOfAnotherUser() throws Exception {
        ActLogin login = AppFlow.login(AppFlow.USER, "");
        // An empty password is refused locally with the empty-params toast.
        assertEquals(login.getString(R.string.dialog_label_empty_params), toast());
        type(login, R.id.et_password, AppFlow.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        started(login);
        // Written after the first login to see which later logins keep it.
        sp.edit().putBoolean("MODULO_DELEGA", true).commit();

        login.findViewById(R.id.btn_login).performClick(); // same user again: the settings stay
        started(login);
        assertTrue(sp.getBoolean("MODULO_DELEGA", false));

        type(login, R.id.et_username, "laura.bianchi@acme.example");
        type(login, R.id.et_password, "Password2");
        login.findViewById(R.id.btn_login).performClick();
        // A different user (id 2) logging in removes the previous user's setting.
        AppFlow.until(() -> sp.getInt("USER-ID", -1) == 2);
        assertFalse(sp.contains("MODULO_DELEGA"));
    }

    @Test
    public void ssoCompanyLogsInThroughItsLoginPage() throws Exception {
        ActLogin login = open();
        type(login, R.id.et_azienda, "sso");
        login.findViewById(R.id.CheckCompany).performClick();
        // Company "sso" switches to the web layout and loads that company's SAML login page.
        AppFlow.until(() -> login.findViewById(R.id.LayoutWeb).isShown());
        WebView web = (WebView) login.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(StubServer.baseUrl() + "Saml/Login/2?Invoker=2", page);

        // Robolectric's WebView loads no page: the test plays the browser, the user signing in on it
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Posts the sign-in form as a browser would and reads the page that comes back.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("email=anna.verdi%40sso.example&password=Password4".getBytes("UTF-8"));
        }
        String body;
        try (InputStream in = c.getInputStream()) {
            body = new String(in.readAllBytes(), "UTF-8");
        }
        // Group 1 is the redirect target and group 2 its t token, both taken from the
        // location.href script in the reply.
        Matcher m = Pattern.compile("location.href='([^']+\\?t=(\\w+))'").matcher(body);
        assertTrue(body, m.find());
        // Finishing the redirect page makes the screen run a script that reads "tab4token"; the
        // callback then gets the token as a quoted JSON string, which logs in user 4 under company
        // "sso".
        shadowOf(web).getWebViewClient().onPageFinished(web, m.group(1));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("tab4token"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + m.group(2) + "\"");

        assertEquals(ActHome.class.getName(), started(login).getComponent().getClassName());
        assertEquals(4, sp.getInt("USER-ID", -1));
        assertEquals("sso", sp.getString("COMPANY", ""));
    }

    @Test
    public void demoRegistrationLogsInWithItsToken() throws Exception {
        ActLogin login = open();
        login.findViewById(R.id.tv_account1).performClick();
        // tv_account1 opens the registration form as the latest dialog.
        Dialog form = ShadowDialog.getLatestDialog();
        type(form, R.id.et_nome, "Giulia");
        type(form, R.id.et_cognome, "Verdi");
        type(form, R.id.et_azienda, "prova");
        type(form, R.id.et_email, "giulia.verdi@prova.example");
        type(form, R.id.et_password, "Segreta12");
        type(form, R.id.et_conferma_password, "Segreta21");
        ((Switch) form.findViewById(R.id.sw_terms)).setChecked(true);
        form.findViewById(R.id.btnRegistra).performClick();
        // A confirmation that differs from the password sets an error on the confirmation field
        // and keeps the form open.
        assertNotNull(((EditText) form.findViewById(R.id.et_conferma_password)).getError());
        assertTrue(form.isShowing());

        type(form, R.id.et_conferma_password, "Segreta12");
        form.findViewById(R.id.btnRegistra).performClick();
        // After a successful registration the DEMO_REG_OK alert appears, and its OK button leads
        // to home.
        AppFlow.alert(login.getString(R.string.DEMO_REG_OK)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ActHome.class.getName(), started(login).getComponent().getClassName());
        Map<String, Object> company = StubServer.query("SELECT * FROM srv_companies WHERE COMPANY_NAME = 'prova'").get(0);
        // The server creates the company row, and its id is saved locally as text.
        assertEquals(String.valueOf(company.get("COMPANY_ID")), sp.getString("COMPANY_ID", ""));
        assertEquals("prova", sp.getString("COMPANY", ""));
    }

    @Test
    public void privacyPolicyOpensInTheChosenLanguage() throws Exception {
        ActLogin login = open();
        login.findViewById(R.id.tv_account2).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // The language picked before tv_leggiterms decides which privacy page opens: Italian is
        // checked in the ActPrivacy WebView, English only through the "url" extra of the next
        // intent.
        form.findViewById(R.id.tv_italiano).performClick();
        form.findViewById(R.id.tv_leggiterms).performClick();
        ActPrivacy privacy = AppFlow.next(login, ActPrivacy.class);
        assertEquals("https://app.vendor.example/Privacy_it.html",
                shadowOf((WebView) privacy.findViewById(R.id.webview_augmented)).getLastLoadedUrl());

        form.findViewById(R.id.tv_inglese).performClick();
        form.findViewById(R.id.tv_leggiterms).performClick();
        assertEquals("https://app.vendor.example/Privacy.html", started(login).getStringExtra("url"));
    }

    @Test
    public void passwordRecoveryMailsANewPassword() throws Exception {
        ActLogin login = AppFlow.login("paolo.neri@acme.example", "");
        String email = "paolo.neri@acme.example";
        login.findViewById(R.id.tv_forgotpassword).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        type(ask, R.id.et_email, "paolo.neri");
        ask.findViewById(R.id.btnOk1).performClick();
        // An address without a domain fails the check on the device: the field gets an error.
        assertNotNull(((EditText) ask.findViewById(R.id.et_email)).getError());
        type(ask, R.id.et_email, "nessuno@acme.example");
        ask.findViewById(R.id.btnOk1).performClick();
        // An address the server does not know gets the PASS_RECOVER_UNKNOWN alert.
        AppFlow.alert(login.getString(R.string.PASS_RECOVER_UNKNOWN));

        login.findViewById(R.id.tv_forgotpassword).performClick();
        ask = ShadowDialog.getLatestDialog();
        type(ask, R.id.et_email, email);
        ask.findViewById(R.id.btnOk1).performClick();
        AppFlow.alert(login.getString(R.string.PASS_RECOVER_DONE));

        // the mailed password is the user's now: his account is disabled, which the login tells
        String mail = (String) StubServer.query("SELECT BODY FROM srv_outbox WHERE TO_ADDR = ?", email).get(0).get("BODY");
        // Pulls the new password out of the mailed text.
        Matcher m = Pattern.compile("password è (\\w+)").matcher(mail);
        assertTrue(mail, m.find());
        type(login, R.id.et_password, m.group(1));
        login.findViewById(R.id.btn_login).performClick();
        // Logging in with it shows the server's ServerError_Id_16 toast.
        AppFlow.until(() -> login.getString(R.string.ServerError_Id_16).equals(toast()));
    }

    @Test
    public void logoutFromTheMenuOpensTheLoginWithTheEmail() throws Exception {
        ActHome home = AppFlow.next(AppFlow.login(AppFlow.USER, AppFlow.PASSWORD), ActHome.class);
        shadowOf(home).clearNextStartedActivities(); // the first synchronisation it queued
        home.onBackPressed(); // Annulla keeps the user logged in, on home
        AlertDialog back = AppFlow.alert(home.getString(R.string.vuoi_effettuare_logout));
        // The back prompt's negative button is Annulla; pressing it closes the prompt, leaves home
        // running and keeps the token.
        assertEquals(home.getString(R.string.label_annulla), back.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        back.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppFlow.until(() -> !back.isShowing());
        assertFalse(home.isFinishing());
        assertTrue(sp.contains("_token"));
        AppFlow.drawer(home).findViewById(R.id.b_logout).performClick();
        AppFlow.alert(home.getString(R.string.vuoi_effettuare_logout)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Confirming logout from the drawer opens login with the username filled in; the token and
        // USER-DATA are removed, while the password hash stays.
        ActLogin login = AppFlow.next(home, ActLogin.class);
        assertEquals(AppFlow.USER, ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        assertFalse(sp.contains("_token"));
        assertFalse(sp.contains("USER-DATA"));
        assertTrue(AppUtil.matchesPassword(AppFlow.PASSWORD, sp.getString("PASSWORD", "")));
    }

    @Test
    public void afterTheTimeoutHomeAsksToSynchroniseOrLogOut() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        String expired = home.getString(R.string.sync_token_error);
        // One day in ms; 24L makes the product long, so 31 * day = 2,678,400,000 does not overflow
        // an int.
        long day = 24L * 3600 * 1000;

        sp.edit().putLong("last_sincro", System.currentTimeMillis() - 29 * day).commit();
        Robolectric.buildActivity(ActHome.class).setup();
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // After 29 days home shows no expiry alert; the check tolerates other alerts, or none at
        // all.
        assertTrue(last == null || !expired.equals(String.valueOf(shadowOf(last).getTitle())));

        sp.edit().putLong("last_sincro", System.currentTimeMillis() - 31 * day).commit();
        ActHome stale = Robolectric.buildActivity(ActHome.class).setup().get();
        // After 31 days the expiry alert appears: its negative button opens ActSincronizza.
        AppFlow.alert(expired).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(ActSincronizza.class.getName(), started(stale).getComponent().getClassName());

        stale = Robolectric.buildActivity(ActHome.class).setup().get();
        // On a fresh home, its positive button goes to login and removes the token.
        AppFlow.alert(expired).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ActLogin.class.getName(), started(stale).getComponent().getClassName());
        assertFalse(sp.contains("_token"));
    }
}
