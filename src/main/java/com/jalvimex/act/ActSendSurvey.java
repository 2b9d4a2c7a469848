/*
 * onCreate reads the two intent flags, then initDestinatari builds the fixed and removable
 * recipient lists and initFirme parses the checklist's signature fields into views; the send
 * button only asks for confirmation and then calls next(). The survey object comes from ActBase
 * and is changed in place by every step until next() saves it. testiFirme links each typed-field
 * EditText to its Signaturefields through the view tag, and firmaInCorso/guidFirmaInCorso carry
 * the field being signed across the ActFirma round trip to onActivityResult. Only next() and
 * onBackPressed leave the screen towards home, both with CLEAR_TOP.
 */
package com.jalvimex.act;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.list.adapter.AdapterRecipient;
import com.jalvimex.list.adapter.AdapterRecipientFixed;
import com.jalvimex.model.Contact;
import com.jalvimex.model.Destinatario;
import com.jalvimex.model.Signaturefields;
import com.jalvimex.model.SignaturefieldsFactory;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.file.UtilStoredFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Close-and-send step of a survey (reached from the close routing and from the action plan, which
 * passes is_parziale / is_from_actionplan). The user checks the recipients, signs and, with
 * MODULO_EDITING_MAIL_INVIO_VERBALE, edits the report mail text; INVIA completes the survey (status
 * 1, end date and position) or, for a partial send, only marks it as sent partially, saves it and
 * goes home with FORCE_SYNC so the synchronisation uploads it.
 */
public class ActSendSurvey extends ActBase {

    /**
     * Partial send: changes the button label, and in next() skips the end date, end position and
     * completed status.
     */
    private boolean is_parziale;
    /**
     * When set, back returns to the previous screen (the action plan) instead of jumping home.
     */
    private boolean is_from_actionplan;

    /**
     * Mandatory addresses, deduplicated without regard to case and each flagged SENT; they cannot
     * be removed and are always part of the list next() stores.
     */
    private ArrayList<Destinatario> destFissi = new ArrayList<Destinatario>();
    /**
     * The survey's stored recipients that are not already mandatory, plus those added in the
     * dialog; this is the list given to adapterDestinatari and merged by next().
     */
    private ArrayList<Destinatario> destAggiunti = new ArrayList<Destinatario>();
    private AdapterRecipient adapterDestinatari;

    /**
     * firme holds only the non-hidden fields, which are the ones drawn; tutteFirme holds every
     * parsed field, so hidden ones are written back unchanged by next().
     */
    private List<Signaturefields> firme = new ArrayList<Signaturefields>();
    private List<Signaturefields> tutteFirme = new ArrayList<Signaturefields>();
    /**
     * Rebuilt by bindFirme: one EditText per non-signature field, each tagged with the
     * Signaturefields it writes to in leggiTestiFirme.
     */
    private ArrayList<EditText> testiFirme = new ArrayList<EditText>();
    /**
     * Set when a sign button is pressed; onActivityResult only acts while this is non-null.
     */
    private Signaturefields firmaInCorso;
    /**
     * GUID handed to ActFirma for the new signature image; it becomes the field's S_VALUE only if
     * ActFirma returns RESULT_OK.
     */
    private String guidFirmaInCorso;

    private EditText et_testo_mail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_send_survey);
        BindaMenu(this);

        // Everything below reads the survey from ActBase, so without one the screen closes at
        // once.
        if (survey == null) {
            finish();
            return;
        }
        is_parziale = getIntent().getBooleanExtra("is_parziale", false);
        is_from_actionplan = getIntent().getBooleanExtra("is_from_actionplan", false);

        ((TextView) findViewById(R.id.tv_nome_checklist)).setText(survey.getTITLE());
        ((TextView) findViewById(R.id.tv_pdi)).setText(survey.getS_CONTACT_COMPANY());

        // Recipients and signatures are built before the send button is wired, so next() always
        // finds both lists filled.
        initDestinatari();
        initFirme();

        et_testo_mail = (EditText) findViewById(R.id.et_testo_mail);
        // With the module off the box is hidden and next() leaves S_TESTOMAILVERBALE as it was.
        if (AppConstants.MODULO_EDITING_MAIL_INVIO_VERBALE()) {
            et_testo_mail.setText(survey.getS_TESTOMAILVERBALE());
        } else {
            findViewById(R.id.layout_testo_mail).setVisibility(View.GONE);
        }

        Button b_invia = (Button) findViewById(R.id.b_invia);
        if (is_parziale)
            b_invia.setText(R.string.invia_cl_parziale);
        b_invia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // next() runs only from the confirm button of the dialog; the second listener is
                // null, so cancelling just closes it.
                AppUtil.showNormalDialog(ActSendSurvey.this, getString(R.string.dialog_label_confirm_send), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        next();
                    }
                }, null);
            }
        });
    }

    /**
     * Mandatory recipients (PDI director, PDI additional recipients, checklist NC recipients) are
     * fixed; those already stored for the survey and those added here can be unchecked.
     */
    private void initDestinatari() {
        String guid = survey.getS_CHECKLIST_GUID();
        // A null NC_RECIPIENTS counts as no addresses.
        String emails = survey.getNC_RECIPIENTS() == null ? "" : survey.getNC_RECIPIENTS();
        String directorEmail = "";
        Contact contact = dbMan.CONTACTS_get(survey.getS_CONTACT_ID());
        if (contact != null) {
            directorEmail = contact.getDIRECTOR_EMAIL();
            emails = directorEmail + ";" + contact.getADDITIONALRECIPIENTS() + ";" + emails;
        }
        // Splits on any run of semicolons, commas or whitespace; tokens that isValidEmail rejects,
        // such as an empty leading one, are dropped.
        for (String email : emails.split("[;,\\s]+")) {
            if (AppUtil.isValidEmail(email) && findDest(destFissi, email) == null) {
                Destinatario d = new Destinatario(email, guid, "");
                d.setSENT(true);
                destFissi.add(d);
            }
        }

        // A stored recipient equal (ignoring case) to a mandatory one is not listed again; the
        // rest become removable rows.
        if (survey.getSR_DESTINATARI() != null) {
            for (Destinatario d : survey.getSR_DESTINATARI()) {
                if (findDest(destFissi, d.getEMAIL()) == null)
                    destAggiunti.add(d);
            }
        }

        // Showing the fixed block is only display: even when it is hidden the mandatory addresses
        // are still merged into the list next() stores.
        if (AppConstants.MOSTRA_DESTINATARI_OBBLIGATORI() && destFissi.size() > 0) {
            // The adapter's views are inflated one by one into the LinearLayout instead of being
            // attached to a list view.
            AdapterRecipientFixed adapterFissi = new AdapterRecipientFixed(this, destFissi, true);
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll_destinatari_fissi);
            for (int i = 0; i < adapterFissi.getCount(); i++)
                ll.addView(adapterFissi.getView(i, null, ll));
        } else {
            findViewById(R.id.layout_destinatari_fissi).setVisibility(View.GONE);
        }

        // Passes the director address and the logged user's USER-EMAIL along with the removable
        // list.
        adapterDestinatari = new AdapterRecipient(this, destAggiunti, directorEmail, sp.getString("USER-EMAIL", ""), false);
        bindDestinatari();

        View b_aggiungi = findViewById(R.id.b_aggiungi_destinatario);
        // With this module the user cannot add addresses, only work on those already listed.
        if (AppConstants.MODULO_NASCONDI_TASTO_AGGIUNGI_DESTINATARIO()) {
            b_aggiungi.setVisibility(View.GONE);
        } else {
            b_aggiungi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aggiungiDestinatario();
                }
            });
        }
    }

    /**
     * Rebuilds every removable row from scratch; called once at start and after each addition.
     */
    private void bindDestinatari() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_destinatari);
        ll.removeAllViews();
        for (int i = 0; i < adapterDestinatari.getCount(); i++)
            ll.addView(adapterDestinatari.getView(i, null, ll));
    }

    /**
     * Case-insensitive match returning the first hit, or null; entries with a null email never
     * match.
     */
    private Destinatario findDest(List<Destinatario> list, String email) {
        for (Destinatario d : list) {
            if (d.getEMAIL() != null && d.getEMAIL().equalsIgnoreCase(email))
                return d;
        }
        return null;
    }

    private void aggiungiDestinatario() {
        final Dialog dialog = AppUtil.showCustomDialog(this, R.layout.dialog_layout_add_recipient, R.string.label_dialog_title_recipient);
        final EditText et_name = (EditText) dialog.findViewById(R.id.et_name);
        dialog.findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.b_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = et_name.getText().toString().toLowerCase().trim().replace(" ", "");
                // An invalid address shows a toast and keeps the dialog open for correction.
                if (!AppUtil.isValidEmail(email)) {
                    Toast.makeText(ActSendSurvey.this, R.string.dialog_label_error_send_survay, Toast.LENGTH_LONG).show();
                    return;
                }
                // An address already fixed or already added is not added again, but the dialog
                // still closes without a message.
                if (findDest(destFissi, email) == null && findDest(destAggiunti, email) == null) {
                    Destinatario d = new Destinatario(email, survey.getS_CHECKLIST_GUID(), "");
                    d.setSENT(true);
                    adapterDestinatari.add(d);
                    bindDestinatari();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * SIGNATUREFIELDS of the checklist: a signature field (type 6, as in the cover) is signed in
     * ActFirma and keeps the photo GUID in S_VALUE; the other fields are typed in.
     */
    private void initFirme() {
        // Parsing happens only with MODULO_FIRME and a non-empty SIGNATUREFIELDS string; a parse
        // error is thrown before any field is added, so both lists stay empty and the section is
        // hidden.
        if (AppConstants.MODULO_FIRME() && !AppUtil.isEmptyString(survey.getSIGNATUREFIELDS())) {
            try {
                for (Signaturefields f : SignaturefieldsFactory.createFromJson(survey.getSIGNATUREFIELDS())) {
                    tutteFirme.add(f);
                    if (!f.getHIDDEN())
                        firme.add(f);
                }
            } catch (SignaturefieldsFactory.Exception e) {
                e.printStackTrace();
            }
        }
        if (firme.size() == 0)
            findViewById(R.id.layout_firme).setVisibility(View.GONE);
        else
            bindFirme();
    }

    /**
     * Clears testiFirme as well as the views, so any text typed but not yet read by
     * leggiTestiFirme is lost unless that runs first.
     */
    private void bindFirme() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_firme);
        ll.removeAllViews();
        testiFirme.clear();
        for (final Signaturefields f : firme) {
            TextView title = new TextView(this);
            title.setText(f.getTITLE());
            ll.addView(title);

            // Signature-type fields get a preview of the stored image and a button; all other
            // types get a text box.
            if (f.getTYPE() == AppConstants.ITEM_COVER_FIRMA) {
                // The preview appears only when the field already has an image GUID whose file can
                // be loaded, at full width and 85dp high.
                if (!AppUtil.isEmpty(f.getS_VALUE())) {
                    Bitmap bmp = UtilStoredFiles.getPhotoFromGUID(this, f.getS_VALUE());
                    if (bmp != null) {
                        ImageView img = new ImageView(this);
                        img.setAdjustViewBounds(true);
                        img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dpToPx(85, this)));
                        img.setImageBitmap(bmp);
                        ll.addView(img);
                    }
                }
                Button b_firma = new Button(this);
                b_firma.setText(R.string.label_firma);
                b_firma.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        firmaInCorso = f;
                        // A new GUID on every press, so cancelling ActFirma leaves the field's
                        // current image untouched.
                        guidFirmaInCorso = UUID.randomUUID().toString();
                        Intent intent = new Intent(ActSendSurvey.this, ActFirma.class);
                        intent.putExtra("GUID", guidFirmaInCorso);
                        intent.putExtra("FIRMA", f.getSIGNATUREFIELD_GUID());
                        intent.putExtra("ENABLED", true);
                        startActivityForResult(intent, AppConstants.REQUEST_FIRMA_CAPTURE);
                    }
                });
                ll.addView(b_firma);
            } else {
                // The EditText starts with the stored S_VALUE and is tagged with its field for
                // leggiTestiFirme.
                EditText et = new EditText(this);
                et.setText(f.getS_VALUE());
                et.setTag(f);
                testiFirme.add(et);
                ll.addView(et);
            }
        }
    }

    private void leggiTestiFirme() {
        for (EditText et : testiFirme)
            ((Signaturefields) et.getTag()).setS_VALUE(et.getText().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture for a field still in progress changes anything; a cancelled
        // ActFirma keeps the old value.
        if (requestCode == AppConstants.REQUEST_FIRMA_CAPTURE && resultCode == RESULT_OK && firmaInCorso != null) {
            // la firma precedente non va più caricata
            if (!AppUtil.isEmpty(firmaInCorso.getS_VALUE()))
                UtilStoredFiles.deletePhoto(this, firmaInCorso.getS_VALUE());
            // The field now points at the image ActFirma stored under the GUID it was given.
            firmaInCorso.setS_VALUE(guidFirmaInCorso);
            // Typed texts are copied into their fields before bindFirme rebuilds the EditTexts,
            // otherwise they would revert to the stored values.
            leggiTestiFirme();
            bindFirme();
        }
    }

    /**
     * The one place a survey becomes completed; the synchronisation started from home sends it.
     */
    public void next() {
        // Fixed addresses come first, then the removable ones; the merged list replaces
        // SR_DESTINATARI.
        ArrayList<Destinatario> destinatari = new ArrayList<Destinatario>(destFissi);
        destinatari.addAll(destAggiunti);
        survey.setSR_DESTINATARI(destinatari);

        // Typed texts are read into their fields and the complete tutteFirme list is serialised,
        // so hidden fields are kept in the JSON.
        if (firme.size() > 0) {
            leggiTestiFirme();
            survey.setSIGNATUREFIELDS(gson.toJson(tutteFirme));
        }
        if (AppConstants.MODULO_EDITING_MAIL_INVIO_VERBALE())
            survey.setS_TESTOMAILVERBALE(et_testo_mail.getText().toString());

        // The report is marked closed in both branches; only the full send also sets the end date,
        // position and completed status.
        survey.setS_VERBALE_CHIUSO(true);
        if (is_parziale) {
            // invio parziale: il piano d'azione resta da completare
            survey.setS_INVIA_PARZIALE(true);
            survey.setS_INVIATO_PARZIALE(true);
        } else {
            survey.setS_INVIA_PARZIALE(false);
            // End of inspection as epoch milliseconds in a string.
            survey.setS_DATAFINE("" + Calendar.getInstance().getTimeInMillis());
            // The stop position is attempted only with the GPS module, and posizioneFine may leave
            // it unset.
            if (AppConstants.MODULO_GPS())
                posizioneFine();
            survey.setS_CHECKLIST_STATUS(AppConstants.SURVEY_STATUS_COMPLETED);
        }
        // The survey is saved before leaving so the home synchronisation finds it.
        saveCurrentStateSurvey(survey, true);

        Intent i = new Intent(ActSendSurvey.this, ActHome.class);
        // CLEAR_TOP brings back the home already in the stack, and FORCE_SYNC asks it to
        // synchronise at once.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("FORCE_SYNC", true);
        startActivity(i);
        finish();
    }

    // posizione di fine ispezione, come quella di inizio in ActStartSurvey
    private void posizioneFine() {
        // Without fine-location permission no position is stored and none is requested here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The last fix known to GPS is preferred, then the network one; with neither the stop
        // fields stay unset.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null)
            return;
        survey.setS_STOP_LAT(location.getLatitude());
        survey.setS_STOP_LON(location.getLongitude());
        try {
            // Reverse geocoding asks for one result and keeps its first address line; an
            // IOException leaves only the coordinates set.
            List<Address> address = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (address != null && address.size() > 0)
                survey.setS_STOP_INDIRIZZO(address.get(0).getAddressLine(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // dal piano d'azione si torna indietro; altrimenti la checklist è chiusa e si va alla home
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // With the drawer open the base back handling runs; from the action plan the user simply
        // returns there.
        if (is_from_actionplan || drawer.isDrawerOpen(GravityCompat.START)) {
            super.onBackPressed();
        } else {
            // Otherwise the user goes home without FORCE_SYNC and the survey is not completed or
            // saved here.
            Intent i = new Intent(ActSendSurvey.this, ActHome.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }
}
