/*
 * Robolectric test of the send screen for a closed survey. It adds a checked recipient, signs a
 * signature field through ActFirma, fills the name field and the mail text, and sends. Then it
 * follows Home and a sync, and queries the stub server for the completed survey, its recipients
 * and the uploaded signature image. Lastly it checks that a QR scan on the checklist picker still
 * opens a survey cover. The stub server is reset before and after the test because the sync
 * changes it.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.model.CheckList;
import com.jalvimex.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActSendSurveyTest {

    /** The data set afresh around each test: the synchronisations change the server. */
    @Before
    @After
    public void freshServer() throws Exception {
        StubServer.stop();
    }

    /**
     * Returns the first direct child of the given type, or null when none is found. Nested views
     * are not searched.
     */
    private static <T extends View> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        return null;
    }

    /**
     * Draws one stroke through four points: DOWN at the first, MOVE at the two middle ones, UP at
     * the last, at times t, t+20, t+40 and t+60 ms.
     */
    private static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        float[][] stroke = {{20, 20}, {80, 60}, {140, 30}, {200, 70}};
        for (int i = 0; i < stroke.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, stroke[i][0], stroke[i][1], 0));
        }
    }

    @Test
    public void sendCompletesTheSurveyWithRecipientsSignaturesAndMailTextAndTheSyncUploadsIt() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        // This module makes the send screen offer the mail text field that is filled below.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("MODULO_EDITING_MAIL_INVIO_VERBALE", true).apply();
        ActChecklistStep1 step1 = ActActionPlanTest.closed(home);
        // as a checklist asking for the signature and the name of the store's contact carries them
        CheckList survey = ActActionPlanTest.current(step1);
        // Two signature fields are added to the current survey: one with a TYPE signed on the pad
        // and one with a TYPE that takes a typed name.
        survey.setSIGNATUREFIELDS("[{\"SIGNATUREFIELD_GUID\":\"c1000000-0000-4000-8000-000000000001\",\"TYPE\":6,\"TITLE\":\"Firma referente\"},"
                + "{\"SIGNATUREFIELD_GUID\":\"c1000000-0000-4000-8000-000000000002\",\"TYPE\":1,\"TITLE\":\"Nome referente\"}]");
        // The changed survey is saved before the send screen opens, so that screen builds the
        // signature rows from it.
        step1.saveCurrentStateSurvey(survey, true);
        String guid = survey.getS_CHECKLIST_GUID();
        ActSendSurvey send = ActActionPlanTest.open(step1, ActSendSurvey.class);

        // the store's director is a fixed recipient; another is added once it is a valid address
        assertEquals(1, ((ViewGroup) send.findViewById(R.id.ll_destinatari_fissi)).getChildCount());
        send.findViewById(R.id.b_aggiungi_destinatario).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        EditText email = (EditText) add.findViewById(R.id.et_name);
        // A text without "@" is refused, and the dialog stays open.
        email.setText("qualita.acme.example");
        add.findViewById(R.id.b_add).performClick();
        assertTrue(add.isShowing());
        // A leading space and capitals are accepted, and the server stores the address trimmed and
        // lower-cased.
        email.setText(" Qualita@acme.example");
        add.findViewById(R.id.b_add).performClick();
        assertEquals(1, ((ViewGroup) send.findViewById(R.id.ll_destinatari)).getChildCount());

        ViewGroup signatures = (ViewGroup) send.findViewById(R.id.ll_firme);
        child(signatures, Button.class).performClick();
        // The request intent is kept: it starts ActFirma below and carries the GUID that names the
        // signature.
        ShadowActivity.IntentForResult request = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(ActFirma.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        // The pad is built from the request intent so it signs for the field that asked.
        ActFirma pad = Robolectric.buildActivity(ActFirma.class, request.intent).setup().get();
        sign(pad.findViewById(R.id.signature_pad));
        pad.findViewById(R.id.save_button).performClick();
        assertTrue(pad.isFinishing());
        // The pad's result is delivered back by hand, as Robolectric does not route it between the
        // two activities.
        shadowOf(send).receiveResult(request.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        // A signed field shows the signature as an image.
        assertNotNull(child(signatures, ImageView.class));
        child(signatures, EditText.class).setText("Sara Conti");
        ((EditText) send.findViewById(R.id.et_testo_mail)).setText("Ispezione senza non conformità");

        send.findViewById(R.id.b_invia).performClick();
        // Sending asks for confirmation, and its positive button completes the survey.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActHome back = AppFlow.next(send, ActHome.class);
        assertTrue(back.getIntent().getBooleanExtra("FORCE_SYNC", false));
        ActHome synced = AppFlow.next(AppFlow.next(back, ActSincronizza.class), ActHome.class);

        Map<String, Object> server = StubServer.query("SELECT * FROM dt_s_checklists WHERE S_CHECKLIST_GUID = ?", guid).get(0);
        assertEquals(1, ((Number) server.get("S_CHECKLIST_STATUS")).intValue());
        assertEquals(1, ((Number) server.get("S_CHECKLIST_STATUS_SINCRO")).intValue());
        assertNotNull(server.get("S_DATAFINE"));
        assertEquals("Ispezione senza non conformità", server.get("S_TESTOMAILVERBALE"));
        // The field's GUID must appear in the uploaded SIGNATUREFIELDS, as must the typed name.
        String signed = request.intent.getStringExtra("GUID");
        assertTrue(((String) server.get("SIGNATUREFIELDS")).contains(signed));
        assertTrue(((String) server.get("SIGNATUREFIELDS")).contains("Sara Conti"));
        List<Object> to = new ArrayList<Object>();
        for (Map<String, Object> r : StubServer.query("SELECT EMAIL FROM dt_s_destinatari WHERE S_CHECKLIST_GUID = ? ORDER BY EMAIL", guid))
            to.add(r.get("EMAIL"));
        // Sorted by email, the recipients are the added address and the store's fixed one.
        assertEquals(java.util.Arrays.asList("qualita@acme.example", "s.conti@acme.example"), to);
        // The photo URL template takes the GUID's first character, its second and the rest. For
        // "ab12" that gives "a", "b" and "12". Reading one byte shows the image was uploaded.
        try (InputStream photo = new URL(String.format(AppUtil.getPhotoUrl(synced), signed.charAt(0), signed.charAt(1), signed.substring(2))).openStream()) {
            assertTrue(photo.read() >= 0);
        }
        // the next download carries it, completed and synchronised
        CheckList downloaded = synced.dbMan.SURVEYLISTS_getByGuid(guid);
        assertEquals(1, downloaded.getS_CHECKLIST_STATUS());
        assertTrue(downloaded.isS_CHECKLIST_STATUS_SINCRO());

        // after the send the checklist picker still takes a QR scan: CODE=VM opens its cover
        ActCheckList lists = AppFlow.checklists(AppFlow.next(synced, ActHome.class), "Negozio Stazione");
        lists.findViewById(R.id.fab_qrcode).performClick();
        Intent scan = shadowOf(lists).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scanner returns its text Base64-encoded, and "CODE=VM" opens a cover.
        shadowOf(lists).receiveResult(scan, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", android.util.Base64.encodeToString("CODE=VM".getBytes("UTF-8"), android.util.Base64.DEFAULT)));
        AppFlow.next(lists, ActStartSurvey.class);
    }
}
