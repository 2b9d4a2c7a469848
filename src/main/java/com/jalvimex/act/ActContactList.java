/*
 * Lists the stored contacts and lets the user pick one by tapping a row, searching or scanning a
 * QR code. The chosen contact is saved as JSON in shared preferences and the checklist screen
 * opens. The search field and button filter by company, town or code, building a new adapter each
 * time. A location client supplies the last known position, and once connected the full list is
 * sorted by distance. The client connects only when contacts were loaded and is disconnected in
 * onStop.
 */
package com.jalvimex.act;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBaseList;
import com.jalvimex.list.adapter.AdapterContactsList;
import com.jalvimex.model.Contact;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.Localizza;
import com.jalvimex.util.file.UtilStoredFiles;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActContactList extends ActBaseList implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * This activity receives both the connection and the failure callbacks of this client.
     */
    private LocationClient mLocationClient;
    /**
     * Full list from stored files; filters build new lists from it, while onConnected sorts it in
     * place.
     */
    private ArrayList<Contact> contacts;
    /**
     * Adapter currently on the list: the full list or the latest filter result.
     */
    private AdapterContactsList adapter;
    private EditText et_query;
    /**
     * Null until onConnected gets a position; myLat and myLong then hold its coordinates.
     */
    private Location mCurrentLocation;
    private double myLat, myLong;
    private FloatingActionButton fab_qrcode;
    private TextView btn_punti_di_ispezione, btn_checklist, btn_copertina;

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_contact_list);
        BindaMenu(this);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        fab_qrcode = (FloatingActionButton) findViewById(R.id.fab_qrcode);
        mLocationClient = new LocationClient(this, this, this);
        // May be null; then no adapter, search handlers, location connection or QR button setup
        // happen.
        contacts = UtilStoredFiles.getContactList(this);
        Typeface tf = Typeface.createFromAsset(this.getAssets(),
                "font/helveticaneueltstd_hv.ttf");
        btn_punti_di_ispezione = (TextView) findViewById(R.id.btn_punti_di_ispezione);
        btn_checklist = (TextView)findViewById(R.id.btn_checklist);
        btn_copertina = (TextView)findViewById(R.id.btn_copertina);
        btn_punti_di_ispezione.setTypeface(tf);
        btn_punti_di_ispezione.setText(Localizza.getString("punti_di_ispezione",R.string.punti_di_ispezione,this));
        btn_checklist.setTypeface(tf);
        btn_copertina.setTypeface(tf);
        if (contacts != null) {
            adapter = new AdapterContactsList(this, contacts);
            listview.setAdapter(adapter);
            // onConnected uses adapter, which exists only in this branch, so connecting here keeps
            // that order.
            mLocationClient.connect();
            findViewById(R.id.b_cerca).setOnClickListener(this);
            et_query = (EditText) findViewById(R.id.et_query);
            et_query.setHint(Localizza.getString("hint_cerca_punto_vendita", R.string.hint_cerca_punto_vendita, this));
            et_query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    // Filters when the keyboard's done key is pressed; returning false leaves the
                    // action to the TextView's default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        filterContact();
                    }
                    return false;
                }
            });
            et_query.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Filters after every edit, so clearing the field restores the full list.
                    filterContact();
                }
            });
            // The scan button appears only when the QR module flag is on.
            if (AppConstants.MODULO_QRCODE_PDI()) {
                fab_qrcode.setVisibility(View.VISIBLE);
                fab_qrcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                "com.google.zxing.client.android.SCAN");
                        // Asks the scanning app for QR codes only; its result returns through
                        // onActivityResult.
                        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                        // INTENT_QRCODE identifies the scan result in onActivityResult.
                        try {
                            startActivityForResult(intent, AppConstants.INTENT_QRCODE);
                        } catch (ActivityNotFoundException e) {
                            // No scanner app installed; nothing to launch.
                        }
                    }
                });
            } else {
                // INVISIBLE hides the button but keeps its space in the layout.
                fab_qrcode.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only scan results are handled; other request codes are ignored.
        if (requestCode == AppConstants.INTENT_QRCODE) {
            if (resultCode == RESULT_OK) {
                // Without loaded contacts there is nothing to match, so the scan is dropped.
                if (contacts != null && contacts.size() > 0) {
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    // The fixed URL prefix is removed, leaving the Base64 payload; content without
                    // it passes unchanged.
                    contents = contents.replace("http://www.scanner.example/#", "");
                    String decoded = "";
                    byte[] valueDecoded;
                    try {
                        // Malformed Base64 ends handling silently.
                        valueDecoded = Base64.decode(contents, Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    try {
                        // UTF-8 is always supported in Java, so the empty-string fallback is not
                        // expected to run.
                        decoded = new String(valueDecoded, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        decoded = "";
                        e.printStackTrace();
                    }
                    for (int i = 0; i < contacts.size(); i++) {
                        Contact contact = contacts.get(i);
                        // The "PDI=" marker is stripped before comparing; repeating this in later
                        // iterations changes nothing.
                        decoded = decoded.replace("PDI=", "");
                        // Exact, case-sensitive match on the code. Example: a payload decoding to
                        // PDI=123 matches a contact with code 123. The loop does not stop, so
                        // several contacts with that code would each be saved and each start the
                        // checklist screen, the last one remaining in preferences.
                        if (contact.getCODE().equals(decoded)) {
                            String json = gson.toJson(contact);
                            sp.edit().putString("CONTACT-LIST-SELECTED", json).apply();
                            startActivity(new Intent(this, ActCheckList.class));
                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.b_cerca:
                filterContact();
                break;
        }
    }

    /**
     * Case-insensitive substring match on company, town or code. Example: query "mil" matches town
     * "Milano" and code "MIL01". An empty query, as AppUtil.isEmpty judges it, brings back the
     * full list.
     */
    private void filterContact() {
        String query = et_query.getText().toString();
        if (!AppUtil.isEmpty(query) && contacts != null) {
            ArrayList<Contact> filteredContact = new ArrayList<Contact>();
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = contacts.get(i);
                if (contact.getCOMPANY().toLowerCase().contains(query.toLowerCase())
                        || contact.getTOWN().toLowerCase().contains(query.toLowerCase())
                        || contact.getCODE().toLowerCase().contains(query.toLowerCase())) {
                    filteredContact.add(contact);
                }
            }
            // A new adapter is built for each filter; the known location is handed on to it
            // below, as onConnected hands it to the first one.
            adapter = new AdapterContactsList(this, filteredContact);
            listview.setAdapter(adapter);
        } else {
            adapter = new AdapterContactsList(this, contacts);
            listview.setAdapter(adapter);
        }
        // The position is applied only once known, so distances appear after onConnected has run.
        if (mCurrentLocation != null)
            adapter.setLocation(myLat, myLong);
    }

    /**
     * The contact comes from the current adapter, so positions match the filtered rows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        AppUtil.hideKeyboard(this);
        String json = gson.toJson(adapter.getItem(position));
        // Same key the QR path writes, so both ways of choosing leave the selection in one place.
        sp.edit().putString("CONTACT-LIST-SELECTED", json).apply();
        startActivity(new Intent(this, ActCheckList.class));
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Failures are ignored; the list stays unsorted and without distances.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // getLastLocation may return null, in which case nothing is sorted or set.
        mCurrentLocation = mLocationClient.getLastLocation();
        if (mCurrentLocation != null) {
            myLat = mCurrentLocation.getLatitude();
            myLong = mCurrentLocation.getLongitude();
            adapter.setLocation(myLat, myLong);
            /*
             * => ORDINA CONTACT! IN FUNZIONE DELLA PROPRIA POSIZIONE *
             */
            Collections.sort(contacts, new Comparator<Contact>() {
                @Override
                public int compare(Contact o1, Contact o2) {
                    // Distance
                    double lat2 = o1.getLATITUDE();
                    double lat3 = o2.getLATITUDE();
                    double lon2 = o1.getLONGITUDE();
                    double lon3 = o2.getLONGITUDE();
                    // Both distances are computed again on every comparison, from the current
                    // position and with the same 'K' argument.
                    double dist = AppUtil.distance(myLat, myLong, lat2, lon2,
                            'K');
                    double dist2 = AppUtil.distance(myLat, myLong, lat3, lon3,
                            'K');
                    // Ascending order, nearer contacts first. Example: 2.5 against 7.0 returns -1,
                    // so the first contact sorts earlier; equal distances return 0, and
                    // Collections.sort keeps their order.
                    if (dist > dist2) {
                        return 1;
                    } else if (dist < dist2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            // Sorting reorders contacts in place; this redraws whichever adapter is currently set.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Nothing is connected here; the client connects only in onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Nothing in onStart reconnects the client, so after a stop no new position reaches this
     * screen until the activity is created again.
     */
    @Override
    protected void onStop() {
        /*
         * { Disconnect the client }
         */
        if (mLocationClient != null)
            mLocationClient.disconnect();
        super.onStop();
    }

    /**
     * Disconnection needs no handling here.
     */
    @Override
    public void onDisconnected() {
    }
}
