/*
 * Android screen for answering one checklist item: it resolves the item from the survey using
 * saved sheet, topic and item positions, shows the one input panel that matches the integer "type"
 * extra, and fills it and the comment, barcode and photo sections from the item in initialize.
 * Camera and barcode-scanner results come back through onActivityResult, which writes the barcode
 * text or a new photo GUID into the item and saves it. submit checks and copies the entered value
 * into the item according to the item's own ITEM_TYPE, saves it and finishes. The item, its parsed
 * photo slots (fotos) and one shared calendar for the three date pickers are the state that links
 * these callbacks. initialize must run only after topic and item are resolved, and onResume
 * re-resolves them with the same indices.
 */
package com.jalvimex.act;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.model.Fotos;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.file.UtilStoredFiles;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Long clicks on the barcode area and the two photo previews come back here for confirm-and-delete
 * dialogs; onClick overrides the base class's handler, which is called first.
 */
public class ActAddInfoResponse extends ActBase implements View.OnLongClickListener {

    private LinearLayout layout_foto;
    private LinearLayout layout_comment;
    private LinearLayout layout_barcode;

    /**
     * Positions into the survey's sheets, topics and items, read at start-up and reset to 0 when
     * they are past the end of their list.
     */
    private int sheetSelected;
    private int topicSelected;
    private int itemSelected;
    private Sheet sheet;
    private Topic topic;
    private Item item;

    private TextView tv_name;

    /**
     * Request codes for the two photo slots; the barcode scan uses 0, and onActivityResult treats
     * any code of 1 or more as a photo result.
     */
    private static final int CAMERA_REQUEST_1 = 1;
    private static final int CAMERA_REQUEST_2 = 2;

    private ImageView ico_status;
    private TextView textView1;

    /**
     * Despite the name this is a file name: each capture goes to this single path in the public
     * Pictures directory, and onActivityResult reads the photo back from the same path.
     */
    private final String IMAGE_DIRECTORY_NAME = "TMP-PHOTO-CHECKER.jpg";
    private final String VIDEO_DIRECTORY_NAME = "TMP-VIDEO-CHECKER.jpg";

    private Button f1, f2; // bottoni richiamo camera
    private ImageView img_f1, img_f2; // anteprime foto

    private TextView tv_barcode;

    private EditText et_commento;
    private Intent intent;

    /**
     * Photo slots parsed from the item's S_FOTO; null when the item has none, so every use outside
     * the camera callback checks for null first.
     */
    private Fotos fotos;
    /**
     * GUID of the photo slot handled by the most recent camera result.
     */
    private String guid;
    /**
     * Selects which input panel onCreate shows; the default 0 hides them all.
     */
    public int type;

    private LinearLayout ll_rating;
    private RatingBar rb;
    private TextView tv;

    /**
     * One panel per answer kind; onCreate makes at most one of them visible.
     */
    private LinearLayout ll_tempo;
    private LinearLayout ll_numero;
    private LinearLayout ll_testo_monoriga;
    private LinearLayout ll_testo_multiriga;
    private LinearLayout ll_data;
    private LinearLayout ll_data_da_a;
    private LinearLayout ll_percentuale;
    private LinearLayout ll_giorni_da_a;
    private LinearLayout layout_button;
    private EditText tbMinuti;
    private EditText tbSecondi;
    private EditText tbNumero;
    private EditText tb_testo_monoriga;
    private EditText tb_testo_multiriga;
    private EditText tb_data;
    private EditText tb_data_da;
    private EditText tb_data_a;
    private EditText tb_percentuale;
    private Spinner tb_giorno_da;
    private Spinner tb_giorno_a;
    private ImageButton ibMeno;
    private ImageButton ibPiu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_add_info_response);

        showSubTitle();
        BindaMenu(this);

        // Only the panel choice depends on this extra; submit decides what to store from
        // item.getITEM_TYPE().
        type = getIntent().getIntExtra("type", 0);

        rb = (RatingBar) findViewById(R.id.ratingBar);
        tv = (TextView) findViewById(R.id.tv_rating);
        // This label is the rating's text form, and submit reads it back with Integer.valueOf, so
        // it starts at "0".
        tv.setText("0");

        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // String.valueOf(3.0f) gives "3.0", which becomes "3", so whole-star ratings stay
                // readable as integers.
                tv.setText(String.valueOf(rating).replace(".0", ""));
            }
        });

        ico_status = (ImageView) findViewById(R.id.ico_status);
        textView1 = (TextView) findViewById(R.id.textView1);
        // A tap on this label takes a photo into the first empty slot (see onClick).
        textView1.setOnClickListener(this);

        tv_name = (TextView) this.findViewById(R.id.tv_name);
        et_commento = (EditText) this.findViewById(R.id.et_commento);

        layout_comment = (LinearLayout) findViewById(R.id.layout_comment);
        layout_foto = (LinearLayout) findViewById(R.id.layout_foto);
        layout_barcode = (LinearLayout) findViewById(R.id.layout_barcode);

        tbMinuti = (EditText) findViewById(R.id.tbMinuti);
        tbSecondi = (EditText) findViewById(R.id.tbSecondi);

        // Seconds accept 0 to 60: with "6" already typed, a "1" would give 61 and is dropped,
        // while "59" is kept.
        InputFilterMinMax filterTempoSecondi = new InputFilterMinMax("0", "60") {
        };
        tbSecondi.setFilters(new InputFilter[]{filterTempoSecondi});

        tbNumero = (EditText) findViewById(R.id.tbNumero);
        tb_testo_monoriga = (EditText) findViewById(R.id.tb_testo_monoriga);
        tb_testo_multiriga = (EditText) findViewById(R.id.tb_testo_multiriga);
        tb_data = (EditText) findViewById(R.id.tb_data);
        tb_data_da = (EditText) findViewById(R.id.tb_data_da);
        tb_data_a = (EditText) findViewById(R.id.tb_data_a);
        tb_percentuale = (EditText) findViewById(R.id.tb_percentuale);
        // Same filter for the percentage, bounded 0 to 100, so typing a third digit after "10"
        // gives at least 100 and only "100" is accepted.
        InputFilterMinMax filterPercentuale = new InputFilterMinMax("0", "100") {
        };
        tb_percentuale.setFilters(new InputFilter[]{filterPercentuale});

        tb_giorno_da = (Spinner) findViewById(R.id.tb_giorno_da);
        tb_giorno_a = (Spinner) findViewById(R.id.tb_giorno_a);

        ll_rating = (LinearLayout) findViewById(R.id.ll_rating);
        ll_tempo = (LinearLayout) findViewById(R.id.ll_tempo);
        ll_numero = (LinearLayout) findViewById(R.id.ll_numero);
        ll_testo_monoriga = (LinearLayout) findViewById(R.id.ll_testo_monoriga);
        ll_testo_multiriga = (LinearLayout) findViewById(R.id.ll_testo_multiriga);
        ll_data = (LinearLayout) findViewById(R.id.ll_data);
        ll_data_da_a = (LinearLayout) findViewById(R.id.ll_data_da_a);
        ll_giorni_da_a = (LinearLayout) findViewById(R.id.ll_giorni_da_a);
        ll_percentuale = (LinearLayout) findViewById(R.id.ll_percentuale);
        layout_button = (LinearLayout) findViewById(R.id.layout_button);

        ibMeno = (ImageButton) findViewById(R.id.ibMeno);
        ibPiu = (ImageButton) findViewById(R.id.ibPiu);

        // First lookup, needed before the panel setup; it sets sheet and topic but not item, which
        // is resolved in the second block below.
        if (survey != null) {
            sheetSelected = sp.getInt("CURRENT-SHEET-POSITION", 0);
            topicSelected = sp.getInt("CURRENT-TOPIC-POSITION", 0);
            itemSelected = sp.getInt("CURRENT-ITEM-POSITION", 0);

            // prevengo IndexOutOfBoundsException
            if (sheetSelected >= survey.getSHEETS().size()) {
                sheetSelected = 0;
            }

            sheet = survey.getSHEETS().get(sheetSelected);

            // prevengo IndexOutOfBoundsException
            if (topicSelected >= sheet.getTOPICS().size()) {
                topicSelected = 0;
            }
            topic = sheet.getTOPICS().get(topicSelected);
        }

        // Exactly one panel is shown for types 2 to 10; types 0, 1 and any other value fall to the
        // last branch with every panel hidden.
        if (this.type == 2) { // rating
            ll_rating.setVisibility(View.VISIBLE);
            ll_tempo.setVisibility(View.GONE);
            ll_numero.setVisibility(View.GONE);
            ll_testo_monoriga.setVisibility(View.GONE);
            ll_testo_multiriga.setVisibility(View.GONE);
            ll_data.setVisibility(View.GONE);
            ll_percentuale.setVisibility(View.GONE);
            ll_data_da_a.setVisibility(View.GONE);
            ll_giorni_da_a.setVisibility(View.GONE);

        } else if (this.type == 3) { // tempo
            ll_rating.setVisibility(View.GONE);
            ll_tempo.setVisibility(View.VISIBLE);
            ll_numero.setVisibility(View.GONE);
            ll_testo_monoriga.setVisibility(View.GONE);
            ll_testo_multiriga.setVisibility(View.GONE);
            ll_data.setVisibility(View.GONE);
            ll_percentuale.setVisibility(View.GONE);
            ll_data_da_a.setVisibility(View.GONE);
            ll_giorni_da_a.setVisibility(View.GONE);

        } else if (this.type == 4) { // numeri
            ll_rating.setVisibility(View.GONE);
            ll_tempo.setVisibility(View.GONE);
            ll_numero.setVisibility(View.VISIBLE);
            ll_testo_monoriga.setVisibility(View.GONE);
            ll_testo_multiriga.setVisibility(View.GONE);
            ll_data.setVisibility(View.GONE);
            ll_percentuale.setVisibility(View.GONE);
            ll_data_da_a.setVisibility(View.GONE);
            ll_giorni_da_a.setVisibility(View.GONE);

        } else if (this.type == 5) { // testo monoriga
            ll_rating.setVisibility(View.GONE);
            ll_tempo.setVisibility(View.GONE);
            ll_numero.setVisibility(View.GONE);
            ll_testo_monoriga.setVisibility(View.VISIBLE);
            ll_testo_multiriga.setVisibility(View.GONE);
            ll_data.setVisibility(View.GONE);
            ll_percentuale.setVisibility(View.GONE);
            ll_data_da_a.setVisibility(View.GONE);
            ll_giorni_da_a.setVisibility(View.GONE);

            // The single-line text field takes focus and opens the keyboard only when it has no
            // text yet.
            if (AppUtil.isEmpty(tb_testo_monoriga.getText().toString())) {
                tb_testo_monoriga.requestFocus();
                AppUtil.showKeyboard(this);
            }

        } else if (this.type == 6) { // testo multiriga
            ll_rating.setVisibility(View.GONE);
            ll_tempo.setVisibility(View.GONE);
            ll_numero.setVisibility(View.GONE);
            ll_testo_monoriga.setVisibility(View.GONE);
            ll_testo_multiriga.setVisibility(View.VISIBLE);
            ll_data.setVisibility(View.GONE);
            ll_percentuale.setVisibility(View.GONE);
            ll_data_da_a.setVisibility(View.GONE);
            ll_giorni_da_a.setVisibility(View.GONE);

            if (AppUtil.isEmpty(tb_testo_multiriga.getText().toString())) {
                tb_testo_multiriga.requestFocus();
            }

        } else if (this.type == 7) { // data
            ll_rating.setVisibility(View.GONE);
            ll_tempo.setVisibility(View.GONE);
            ll_numero.setVisibility(View.GONE);
            ll_testo_monoriga.setVisibility(View.GONE);
            ll_testo_multiriga.setVisibility(View.GONE);
            ll_data.setVisibility(View.VISIBLE);
            ll_percentuale.setVisibility(View.GONE);
            ll_data_da_a.setVisibility(View.GONE);
            ll_giorni_da_a.setVisibility(View.GONE);

        } else if (this.type == 8) { // percentuale
            ll_rating.setVisibility(View.GONE);
            ll_tempo.setVisibility(View.GONE);
            ll_numero.setVisibility(View.GONE);
            ll_testo_monoriga.setVisibility(View.GONE);
            ll_testo_multiriga.setVisibility(View.GONE);
            ll_data.setVisibility(View.GONE);
            ll_percentuale.setVisibility(View.VISIBLE);
            ll_data_da_a.setVisibility(View.GONE);
            ll_giorni_da_a.setVisibility(View.GONE);

            if (AppUtil.isEmpty(tb_percentuale.getText().toString())) {
                tb_percentuale.requestFocus();
            }

        } else if (this.type == 9) { // giorni da a
            ll_rating.setVisibility(View.GONE);
            ll_tempo.setVisibility(View.GONE);
            ll_numero.setVisibility(View.GONE);
            ll_testo_monoriga.setVisibility(View.GONE);
            ll_testo_multiriga.setVisibility(View.GONE);
            ll_data.setVisibility(View.GONE);
            ll_percentuale.setVisibility(View.GONE);
            ll_data_da_a.setVisibility(View.GONE);
            ll_giorni_da_a.setVisibility(View.VISIBLE);

        } else if (this.type == 10) { // data da a
            ll_rating.setVisibility(View.GONE);
            ll_tempo.setVisibility(View.GONE);
            ll_numero.setVisibility(View.GONE);
            ll_testo_monoriga.setVisibility(View.GONE);
            ll_testo_multiriga.setVisibility(View.GONE);
            ll_data.setVisibility(View.GONE);
            ll_percentuale.setVisibility(View.GONE);
            ll_data_da_a.setVisibility(View.VISIBLE);
            ll_giorni_da_a.setVisibility(View.GONE);

        } else { // caso default anomalo, item_type non gestito
            ll_rating.setVisibility(View.GONE);
            ll_tempo.setVisibility(View.GONE);
            ll_numero.setVisibility(View.GONE);
            ll_testo_monoriga.setVisibility(View.GONE);
            ll_testo_multiriga.setVisibility(View.GONE);
            ll_data.setVisibility(View.GONE);
            ll_percentuale.setVisibility(View.GONE);
            ll_data_da_a.setVisibility(View.GONE);
            ll_giorni_da_a.setVisibility(View.GONE);
        }

        layout_foto.setOnClickListener(this);
        layout_barcode.setOnClickListener(this);
        // A long click on the barcode area offers to clear the scanned barcode.
        layout_barcode.setOnLongClickListener(this);

        f1 = (Button) this.findViewById(R.id.b_add1_foto);
        f1.setOnClickListener(this);

        f2 = (Button) this.findViewById(R.id.b_add2_foto);
        f2.setOnClickListener(this);

        img_f1 = (ImageView) this.findViewById(R.id.img_f1);
        img_f1.setOnClickListener(this);
        // A long click on a preview offers to delete that photo; the plain click opens it full
        // screen.
        img_f1.setOnLongClickListener(this);

        img_f2 = (ImageView) this.findViewById(R.id.img_f2);
        img_f2.setOnClickListener(this);
        img_f2.setOnLongClickListener(this);

        View b_add_barcode = findViewById(R.id.b_add_barcode);
        b_add_barcode.setOnClickListener(this);

        View ico_foto = findViewById(R.id.ico_foto);
        ico_foto.setOnClickListener(this);

        tv_barcode = (TextView) findViewById(R.id.tv_barcode);

        // Second lookup, which also clamps and resolves the item and then fills the screen;
        // without a survey, initialize is skipped and the fields stay empty.
        if (survey != null) {
            sheetSelected = sp.getInt("CURRENT-SHEET-POSITION", 0);
            topicSelected = sp.getInt("CURRENT-TOPIC-POSITION", 0);
            itemSelected = sp.getInt("CURRENT-ITEM-POSITION", 0);

            // prevengo IndexOutOfBoundsException
            if (sheetSelected >= survey.getSHEETS().size()) {
                sheetSelected = 0;
            }
            sheet = survey.getSHEETS().get(sheetSelected);

            // prevengo IndexOutOfBoundsException
            if (topicSelected >= sheet.getTOPICS().size()) {
                topicSelected = 0;
            }
            topic = sheet.getTOPICS().get(topicSelected);

            // prevengo IndexOutOfBoundsException
            if (itemSelected >= topic.getITEMS().size()) {
                itemSelected = 0;
            }
            item = topic.getITEMS().get(itemSelected);

            // initialize reads topic and item, so it must stay after they are resolved and after
            // every view above has been found.
            initialize();
        }

        // All three date listeners write into the same myCalendar, so a picker opens on whatever
        // date was last chosen in any of the three fields.
        final DatePickerDialog.OnDateSetListener dt = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
        };

        final DatePickerDialog.OnDateSetListener dt_da = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel_da();
            }
        };

        final DatePickerDialog.OnDateSetListener dt_a = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel_a();
            }
        };

        // Each date field opens its picker on myCalendar's current day, which is the day the
        // screen was created until a date is picked.
        tb_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new DatePickerDialog(ActAddInfoResponse.this, dt, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        tb_data_da.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new DatePickerDialog(ActAddInfoResponse.this, dt_da, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        tb_data_a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new DatePickerDialog(ActAddInfoResponse.this, dt_a, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        ibMeno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field counts as 0 and a stored double such as "3.0" is read as 3.
                int qta = parseNumero();
                // The minus button stops at 0: with "3.0" in the field it writes "2", and with "0"
                // it does nothing.
                if (qta > 0) {
                    tbNumero.setText(String.valueOf(qta - 1));
                }
            }
        });

        ibPiu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int qta = parseNumero();
                // Increments only non-negative values; a typed negative number is left unchanged.
                if (qta >= 0) {
                    tbNumero.setText(String.valueOf(qta + 1));
                }
            }
        });

        // Saves the survey once setup has finished, whether or not a survey was present.
        UtilStoredFiles.saveSurvey(ActAddInfoResponse.this, survey, false);
        AppUtil.hideKeyboard(this);
    }

    /**
     * Shared by the three date pickers and the three label updaters; created with the current date
     * when the activity object is built, before onCreate.
     */
    final Calendar myCalendar = Calendar.getInstance();

    /**
     * Writes the picked day as two-digit day and month and four-digit year separated by "/", the
     * same pattern submit parses for date ranges.
     */
    private void updateLabel() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALY);

        tb_data.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Same format for the range start; because the pattern has no "-", the "start-end" string
     * stored by submit splits back into two parts in initialize.
     */
    private void updateLabel_da() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALY);

        tb_data_da.setText(sdf.format(myCalendar.getTime()));
    }

    private void updateLabel_a() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALY);

        tb_data_a.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Parses as a double and truncates, because initialize writes numbers with
     * String.valueOf(double), such as "3.0"; "3.7" gives 3, and an empty or non-numeric field
     * gives 0 through the caught NumberFormatException.
     */
    private int parseNumero() {
        try {
            return (int) Double.parseDouble(tbNumero.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onResume() {
        // Reloads the session state, then re-resolves sheet, topic and item with the indices
        // already clamped in onCreate, so a survey changed on another screen is picked up.
        super.onResume();

        loadSessionParams();

        sheet = survey.getSHEETS().get(sheetSelected);
        topic = sheet.getTOPICS().get(topicSelected);
        item = topic.getITEMS().get(itemSelected);

        // Previews that were visible are redrawn from the stored GUIDs when returning from another
        // screen; hidden slots keep showing their add button.
        fotos = Fotos.fromS_FOTO(item.getS_FOTO());
        if (fotos != null) {
            String fotoGUID1 = fotos.getFoto1();
            // mostro l'immagine solo se l'anteprima è visibile
            if (img_f1 != null && img_f1.getVisibility() == View.VISIBLE) {
                displayImageFromGUID(f1, img_f1, fotoGUID1);
            }

            String fotoGUID2 = fotos.getFoto2();
            // mostro l'immagine solo se l'anteprima è visibile
            if (img_f2 != null && img_f2.getVisibility() == View.VISIBLE) {
                displayImageFromGUID(f2, img_f2, fotoGUID2);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // While the survey is open, clicks can scan barcodes, take photos or open photos; once it
        // is completed, only the two previews react, and they open in show-only mode.
        if (!surveyIsCompleted) {
            switch (v.getId()) {
                // barcode
                case R.id.b_add_barcode:
                    // Starts an external scanner by its intent action; request code 0 marks the
                    // result as a barcode in onActivityResult.
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                    try {
                        startActivityForResult(intent, 0);
                    } catch (ActivityNotFoundException e) {
                        // No scanner app installed; nothing to launch.
                    }
                    break;
                // show foto
                case R.id.img_f1:
                    this.intent = new Intent(ActAddInfoResponse.this, ActShowImage.class);
                    // The whole item goes to ActShowImage as JSON, with the slot number
                    // identifying which of its photos to show.
                    this.intent.putExtra("guid-image", gson.toJson(item));
                    this.intent.putExtra("guid-image-id", 1);
                    startActivity(this.intent);
                    break;
                case R.id.img_f2:
                    this.intent = new Intent(ActAddInfoResponse.this, ActShowImage.class);
                    this.intent.putExtra("guid-image", gson.toJson(item));
                    this.intent.putExtra("guid-image-id", 2);
                    startActivity(this.intent);
                    break;
                case R.id.ico_foto:
                case R.id.textView1:
                    // The add button of a slot is visible only while that slot has no GUID, so
                    // this fills slot 1 first, then slot 2, and does nothing when both hold
                    // photos.
                    if (f1.getVisibility() == View.VISIBLE) {
                        dispatchTakePictureIntent(CAMERA_REQUEST_1);
                    } else if (f2.getVisibility() == View.VISIBLE) {
                        dispatchTakePictureIntent(CAMERA_REQUEST_2);
                    }
                    break;
                case R.id.b_add1_foto:
                    dispatchTakePictureIntent(CAMERA_REQUEST_1);
                    break;
                case R.id.b_add2_foto:
                    dispatchTakePictureIntent(CAMERA_REQUEST_2);
                    break;
            }
        } else {
            switch (v.getId()) {
                case R.id.img_f1:
                    this.intent = new Intent(ActAddInfoResponse.this, ActShowImage.class);
                    this.intent.putExtra("guid-image", gson.toJson(item));
                    this.intent.putExtra("ONLY-SHOW", true);
                    this.intent.putExtra("guid-image-id", 1);
                    startActivity(this.intent);
                    break;
                case R.id.img_f2:
                    this.intent = new Intent(ActAddInfoResponse.this, ActShowImage.class);
                    this.intent.putExtra("guid-image", gson.toJson(item));
                    this.intent.putExtra("guid-image-id", 2);
                    this.intent.putExtra("ONLY-SHOW", true);
                    startActivity(this.intent);
                    break;
            }
        }

        // Handled regardless of completion: topic and item are stored as JSON under the
        // action-plan keys before the read-only action-plan screen opens; this button is wired
        // only by initialize.
        if (v.getId() == R.id.b_action_plan) {
            sp.edit().putString("CURRENT-TOPIC-ACTION-PLAN", gson.toJson(topic)).apply();
            sp.edit().putString("CURRENT-ITEM-ACTION-PLAN", gson.toJson(item)).apply();
            Intent intAP = new Intent(this, ActActionPlanInfo.class);
            intAP.putExtra("MODE_READ_ONLY", true);
            startActivity(intAP);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Nothing returned from the camera or scanner is applied to a completed survey.
        if (!surveyIsCompleted) {
            // barcode
            if (requestCode == 0) {

                if (resultCode == RESULT_OK) {
                    // Read only for RESULT_OK; the scanned text is stored in the item and shown at
                    // once.
                    String contents = data.getStringExtra("SCAN_RESULT");
                    item.setS_BARCODE(contents);
                    tv_barcode.setVisibility(View.VISIBLE);
                    tv_barcode.setText(contents);
                }
            }

            // foto
            if (requestCode >= CAMERA_REQUEST_1) {

                if (resultCode == RESULT_OK) {

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // Must match the path passed as EXTRA_OUTPUT in dispatchTakePictureIntent,
                    // since the camera writes the full image there rather than returning it in the
                    // Intent.
                    File pic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + IMAGE_DIRECTORY_NAME);

                    Bitmap photo = BitmapFactory.decodeFile(pic.getPath(), options);
                    // Width and height are passed as (300, 400), so the photo becomes 400 wide by
                    // 300 high whatever its shape.
                    photo = getResizedBitmap(photo, 300, 400);

                    try {
                        // Orientation is read from the file's EXIF data, because the decoded
                        // bitmap carries no rotation; only 90 and 180 degrees are corrected, so a
                        // 400×300 result turned by 90 becomes 300×400.
                        ExifInterface exif = new ExifInterface(pic.getPath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                photo = rotateImage(photo, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                photo = rotateImage(photo, 180);
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Re-parsed from the item so a slot filled or cleared earlier is respected; a
                    // new empty Fotos is used when the item has no photos yet.
                    fotos = Fotos.fromS_FOTO(item.getS_FOTO());
                    if (fotos == null) {
                        fotos = new Fotos();
                    }

                    switch (requestCode) {
                        case CAMERA_REQUEST_1:
                            // An existing GUID is reused, so retaking the photo for a slot saves
                            // the new bitmap under the same GUID and S_FOTO keeps the same entry.
                            guid = fotos.getFoto1();
                            if (guid == null) {
                                guid = UUID.randomUUID().toString(); // genero GUID per la foto
                                fotos.setFoto1(guid);

                            }
                            managePhotoCallback(f1, img_f1, guid, photo);
                            break;

                        case CAMERA_REQUEST_2:
                            guid = fotos.getFoto2();
                            if (guid == null) {
                                guid = UUID.randomUUID().toString(); // genero GUID per la foto
                                fotos.setFoto2(guid);
                            }
                            managePhotoCallback(f2, img_f2, guid, photo);
                            break;
                    }

                    // The photo GUIDs are stored inside the item as a ";"-separated list.
                    item.setS_FOTO(fotos.toS_FOTO());
                }
            }

            // The item is saved after every result while the survey is open, including cancelled
            // captures and barcode scans.
            saveItem(item);
        }
    }

    /**
     * riduco dimensioni della foto
     *
     * @param bitmap
     * @param newHeight
     * @param newWidth
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, int newWidth) {

        // Each axis is scaled on its own, so aspect ratio is not kept: a 1000×2000 source gets
        // factors 0.4 and 0.15 and comes out 400×300.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    // ruoto foto
    private Bitmap rotateImage(Bitmap photo, int i) {
        // Rotates by i degrees with filtering; createBitmap returns a new bitmap sized to the
        // rotated bounds.
        Matrix mat = new Matrix();
        mat.postRotate(i);
        return Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mat, true);
    }

    // callback della foto
    private void managePhotoCallback(Button f, ImageView img_f, String guid, Bitmap photo) {
        // Swaps the slot's add button for the preview and saves the bitmap under the GUID; the
        // caller then writes the GUID list into the item.
        f.setVisibility(View.GONE);
        img_f.setVisibility(View.VISIBLE);
        img_f.setImageBitmap(photo);

        // salvo la foto
        UtilStoredFiles.savePhoto(this, photo, guid);
    }

    // call camera to take photo
    private void dispatchTakePictureIntent(int actionCode) {
        // The target file is created empty if missing, and its file Uri is passed as EXTRA_OUTPUT
        // so the capture is written there for onActivityResult to read.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + IMAGE_DIRECTORY_NAME);

        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Without an app that handles ACTION_IMAGE_CAPTURE nothing is started and no result ever
        // arrives.
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));

            startActivityForResult(takePictureIntent, actionCode);
        }
    }

    public void initialize() {

        // Requires topic and item to be resolved; fills only the panel matching type, plus
        // comment, barcode, photos, section visibility and the status icon.
        super.showTitle(topic.getTITLE());
        tv_name.setText(item.getTITLE());

        String commento = null;
        String empty = null;
        String barcode = null;

        if (this.type == 2) {
            double valore = item.getS_VALORE();

            // Stored numeric values of 0 or less leave their field at its default, so a stored 0
            // shows as empty (or as rating 0).
            if (valore > 0) {
                rb.setRating((float) valore);
            }

        } else if (this.type == 3) {

            double valore = item.getS_VALORE();
            if (valore > 0) {
                // Time is stored as total seconds: 125 shows as 2 minutes and 5 seconds, the
                // inverse of the sum submit computes.
                tbMinuti.setText(String.valueOf((int) (valore / 60)));
                tbSecondi.setText(String.valueOf((int) (valore % 60)));
            }

        } else if (this.type == 4) {

            double valore = item.getS_VALORE();
            if (valore > 0) {
                // String.valueOf(double) writes "3.0" rather than "3", which parseNumero and
                // submit both accept.
                tbNumero.setText(String.valueOf(valore));
            }

        } else if (this.type == 5) {

            String valore = item.getS_VALORESTRING();

            if (!AppUtil.isEmpty(valore)) {
                tb_testo_monoriga.setText(valore);
            }

        } else if (this.type == 6) {

            String valore = item.getS_VALORESTRING();
            if (!AppUtil.isEmpty(valore)) {
                tb_testo_multiriga.setText(valore);
            }

        } else if (this.type == 7) {

            String valore = item.getS_VALORESTRING();
            if (!AppUtil.isEmpty(valore)) {
                tb_data.setText(valore);
            }

        } else if (this.type == 8) {

            double valore = item.getS_VALORE();
            if (valore > 0) {
                tb_percentuale.setText(String.valueOf(valore));
            }

        } else if (this.type == 9) {

            String valore = item.getS_VALORESTRING();

            if (!AppUtil.isEmpty(valore)) {
                // A stored "X-Y" splits into "X" and "Y", and each spinner is set to the entry
                // whose text equals its part.
                String[] s = valore.split("-");
                SetSpinnerSelection(tb_giorno_da, s[0]);
                SetSpinnerSelection(tb_giorno_a, s[1]);
            }

        } else if (this.type == 10) {

            String valore = item.getS_VALORESTRING();

            if (!AppUtil.isEmpty(valore)) {
                // The stored value is the start and end strings joined by "-" in submit, so the
                // split puts each date back in its own field.
                String[] s = valore.split("-");
                tb_data_da.setText(s[0]);
                tb_data_a.setText(s[1]);
            }
        }

        commento = item.getS_COMMENT();
        empty = item.getEMPTYMESSAGE();

        // commento che deve contenere una nota dell'utente
        if (commento != null && commento.trim().length() > 0) {
            et_commento.setText(commento);
        } else {
            // non devo inizializzare se vuoto, ma mostrare l'hint
            if (empty != null && empty.trim().length() > 0) {
                et_commento.setHint(empty);
            }
        }

        // barcode
        barcode = item.getS_BARCODE();
        if (barcode != null && barcode.trim().length() > 0) {
            tv_barcode.setText(barcode);
            tv_barcode.setVisibility(View.VISIBLE);
        }

        // inizializzo foto se ce ne sono
        fotos = Fotos.fromS_FOTO(item.getS_FOTO());

        // For each slot a GUID shows its preview; a missing GUID shows the add button instead.
        if (fotos != null) {
            String fotoGUID1 = fotos.getFoto1();
            displayImageFromGUID(f1, img_f1, fotoGUID1);

            String fotoGUID2 = fotos.getFoto2();
            displayImageFromGUID(f2, img_f2, fotoGUID2);
        }

        if (!item.isBARCODE_NEEDED()) {
            layout_barcode.setVisibility(View.GONE);
        }

        // These flags hide single sections; the NODETTAGLI check below hides all three at once for
        // items of type 2 or above.
        if (item.NOFOTO()) {
            layout_foto.setVisibility(View.GONE);
        }

        if (item.NOCOMMENTI()) {
            layout_comment.setVisibility(View.GONE);
        }

        // se NODETTAGLI non disponibile gli altri dettagli inserimento
        if (item.getNODETTAGLI() && item.getITEM_TYPE() >= 2) {
            layout_comment.setVisibility(View.GONE);
            layout_foto.setVisibility(View.GONE);
            layout_barcode.setVisibility(View.GONE);
        }

        // A completed survey switches the labels to their show-only text and hides the add
        // buttons; since f1 and f2 become hidden, the photo shortcut in onClick finds no empty
        // slot.
        if (surveyIsCompleted) {
            TextView textView1 = (TextView) this.findViewById(R.id.textView1);
            TextView textView2 = (TextView) this.findViewById(R.id.textView2);

            textView1.setText(R.string.label_inserisci_foto_show);
            textView2.setText(R.string.label_inserisci_barcode_show);

            et_commento.setHint(R.string.label_inserisci_commento_empty);

            this.findViewById(R.id.b_add_barcode).setVisibility(View.GONE);
            this.findViewById(R.id.b_add1_foto).setVisibility(View.GONE);
            this.findViewById(R.id.b_add2_foto).setVisibility(View.GONE);
        }

        // The action-plan section appears only for S_IS_LEGO items when the survey's NOPA flag is
        // false, and only then is its button wired to onClick.
        if (item.isS_IS_LEGO() && !survey.getNOPA()) {
            this.findViewById(R.id.lego_action_plan).setVisibility(View.VISIBLE);
            this.findViewById(R.id.b_action_plan).setOnClickListener(this);
        } else {
            this.findViewById(R.id.lego_action_plan).setVisibility(View.GONE);
        }

        // gestisce l'icona di stato per distinguere che si tratta di uno strumento Lego
        if (item.S_IS_LEGO && !item.S_IS_DISPLAYED) {

            // The solved icon is used only when SR_STATUS equals 2 and ANSWERS equals "1" ignoring
            // case; gray variants are used for Lego items not yet displayed.
            if (item.getSR_STATUS() == 2 && item.getANSWERS() != null && item.getANSWERS().equalsIgnoreCase("1")) {
                ico_status.setImageResource(R.drawable.ico_risolto_gray);
            } else {
                ico_status.setImageResource(R.drawable.response_ko_ld);
            }
        } else {

            if (item.getSR_STATUS() == 2 && item.getANSWERS() != null && item.getANSWERS().equalsIgnoreCase("1")) {
                ico_status.setImageResource(R.drawable.ico_risolto_red);
            } else {
                ico_status.setImageResource(R.drawable.response_ko);
            }
        }
    }

    // faccio download foto e cache + mostro immagine
    private void displayImageFromGUID(Button b, ImageView img, String GUID_PHOTO) {

        // A GUID shows the preview in place of the button; the bitmap comes from local storage
        // first and otherwise from the remote photo URL.
        if (GUID_PHOTO != null) {
            b.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);

            Bitmap photo = UtilStoredFiles.getPhotoFromGUID(this, GUID_PHOTO);

            if (photo != null) {
                img.setImageBitmap(photo);
            } else {
                // creo il link al path ove si dovrebbe trovare la foto
                String s1 = "" + GUID_PHOTO.charAt(0);
                String s2 = "" + GUID_PHOTO.charAt(1);
                String s3 = GUID_PHOTO.substring(2);

                String URL_PHOTO = String.format(AppUtil.getPhotoUrl(this), s1, s2, s3);
                // Universal Image Loader fetches the URL and sets the image on the view when it
                // arrives.
                ImageLoader.getInstance().displayImage(URL_PHOTO, img);
            }
        } else {
            b.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);
        }
    }

    @Override
    protected void submit() {
        // While the survey is open, the item is marked as displayed and the value is checked and
        // copied according to the item's ITEM_TYPE; each accepted branch also stores the comment
        // and keeps the barcode, then sets RESULT_OK.
        super.submit();

        if (!surveyIsCompleted) {
            item.setS_IS_DISPLAYED(true);

            String comment = et_commento.getText().toString();
            String barcode = item.getS_BARCODE();

            // Types 0 and 1 have no value field, so only the comment and barcode are stored.
            if (item.getITEM_TYPE() <= 1) {

                item.setS_COMMENT(comment);
                item.setS_BARCODE(barcode);

                setResult(RESULT_OK);

            } else if (item.getITEM_TYPE() == 2 && Integer.valueOf(tv.getText().toString()) >= 1) {

                item.setS_VALORE(Double.valueOf(tv.getText().toString()));

                item.setS_COMMENT(comment);
                item.setS_BARCODE(barcode);
                setResult(RESULT_OK);

            } else if (item.getITEM_TYPE() == 3 && !AppUtil.isEmpty(tbMinuti.getText().toString()) && !AppUtil.isEmpty(tbSecondi.getText().toString())) {

                // Minutes and seconds become one total: 2 and 5 give 60*2+5 = 125.
                int valore_secondi = 60 * Integer.valueOf(tbMinuti.getText().toString()) + Integer.valueOf(tbSecondi.getText().toString());
                item.setS_VALORE(valore_secondi);

                item.setS_COMMENT(comment);
                item.setS_BARCODE(barcode);
                setResult(RESULT_OK);

            } else if (item.getITEM_TYPE() == 4 && !AppUtil.isEmpty(tbNumero.getText().toString())) {

                item.setS_VALORE(Double.valueOf(tbNumero.getText().toString()));

                item.setS_COMMENT(comment);
                item.setS_BARCODE(barcode);
                setResult(RESULT_OK);

            } else if (item.getITEM_TYPE() == 5 && !AppUtil.isEmpty(tb_testo_monoriga.getText().toString())) {

                item.setS_VALORESTRING(tb_testo_monoriga.getText().toString());

                item.setS_COMMENT(comment);
                item.setS_BARCODE(barcode);
                setResult(RESULT_OK);

            } else if (item.getITEM_TYPE() == 6 && !AppUtil.isEmpty(tb_testo_multiriga.getText().toString())) {

                item.setS_VALORESTRING(tb_testo_multiriga.getText().toString());

                item.setS_COMMENT(comment);
                item.setS_BARCODE(barcode);
                setResult(RESULT_OK);

            } else if (item.getITEM_TYPE() == 7 && !AppUtil.isEmpty(tb_data.getText().toString())) {

                String valore = tb_data.getText().toString();
                item.setS_VALORESTRING(valore);

                item.setS_COMMENT(comment);
                item.setS_BARCODE(barcode);
                setResult(RESULT_OK);

            } else if (item.getITEM_TYPE() == 8 && !AppUtil.isEmpty(tb_percentuale.getText().toString())) {

                item.setS_VALORE(Double.valueOf(tb_percentuale.getText().toString()));

                item.setS_COMMENT(comment);
                item.setS_BARCODE(barcode);
                setResult(RESULT_OK);

            } else if (item.getITEM_TYPE() == 9 && !AppUtil.isEmpty(tb_giorno_da.getSelectedItem().toString()) && !AppUtil.isEmpty(tb_giorno_a.getSelectedItem().toString())) {

                // Spinner texts are joined with "-" in the form initialize splits apart.
                item.setS_VALORESTRING(tb_giorno_da.getSelectedItem().toString() + "-" + tb_giorno_a.getSelectedItem().toString());

                item.setS_COMMENT(comment);
                item.setS_BARCODE(barcode);
                setResult(RESULT_OK);

            } else if (item.getITEM_TYPE() == 10 && !AppUtil.isEmpty(tb_data_da.getText().toString()) && !AppUtil.isEmpty(tb_data_a.getText().toString())) {

                String data_da = tb_data_da.getText().toString();
                String data_a = tb_data_a.getText().toString();
                // Both range ends must parse as dd/MM/yyyy, and the end date must be strictly
                // later than the start.
                SimpleDateFormat dates = new SimpleDateFormat("dd/MM/yyyy");

                Date date_da = new Date();
                Date date_a = new Date();

                try {
                    // Parsing the String
                    date_da = dates.parse(data_da);
                    date_a = dates.parse(data_a);

                    // Compare the 2 dates
                    if (!date_a.after(date_da)) {
                        // Equal or reversed dates show a message and return before saveItem and
                        // finish, so the user stays on the screen to correct them.
                        Toast.makeText(this, getString(R.string.dialog_label_date_compare), Toast.LENGTH_SHORT).show();
                        return;
                    } else {

                        item.setS_VALORESTRING(tb_data_da.getText().toString() + "-" + tb_data_a.getText().toString());

                        item.setS_COMMENT(comment);
                        item.setS_BARCODE(barcode);
                        setResult(RESULT_OK);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else { // valori mancanti o item_type non gestito
                // A missing value, or an unhandled type, clears ANSWERS and S_ANSWER and reports
                // RESULT_CANCELED; the item is still saved below.
                item.setANSWERS(null);
                item.setS_ANSWER(null);

                setResult(RESULT_CANCELED);
                Toast.makeText(this, getString(R.string.dialog_label_empty_params), Toast.LENGTH_SHORT).show();
            }

            // Reached by every branch except the rejected date range.
            saveItem(item);
        }

        // Finishes in every case except a date range to be corrected, including a completed survey
        // where nothing was saved.
        finish();
    }

    /**
     * Linear scan selecting the first entry whose item equals spValue; when none matches, the
     * spinner keeps its current selection.
     */
    public void SetSpinnerSelection(Spinner sp, String spValue) {

        for (int i = 0; i < sp.getCount(); i++) {
            if (sp.getItemAtPosition(i).equals(spValue)) {
                sp.setSelection(i);
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Each case asks for confirmation and changes the item only when the positive button is
        // pressed.
        switch (v.getId()) {
            case R.id.layout_barcode:
                AppUtil.showNormalDialog(ActAddInfoResponse.this, getString(R.string.dialog_label_delete_barcode), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        // Clearing the barcode only changes the item in memory; it is written out
                        // by the next saveItem, for example in submit.
                        item.setS_BARCODE(null);
                        tv_barcode.setVisibility(View.GONE);
                        tv_barcode.setText("");
                    }
                }, null);
                break;
            case R.id.img_f1:
                AppUtil.showNormalDialog(ActAddInfoResponse.this, getString(R.string.dialog_label_delete1), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        // Deleting a photo removes the stored file, empties the slot, rewrites
                        // S_FOTO and saves the item at once, then brings back the add button.
                        deletePhoto(fotos.getFoto1());
                        fotos.setFoto1(null);
                        item.setS_FOTO(fotos.toS_FOTO());
                        saveItem(item);
                        img_f1.setVisibility(View.GONE);
                        f1.setVisibility(View.VISIBLE);
                    }
                }, null);
                break;
            case R.id.img_f2:
                AppUtil.showNormalDialog(ActAddInfoResponse.this, getString(R.string.dialog_label_delete1), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        deletePhoto(fotos.getFoto2());
                        fotos.setFoto2(null);
                        item.setS_FOTO(fotos.toS_FOTO());
                        saveItem(item);
                        img_f2.setVisibility(View.GONE);
                        f2.setVisibility(View.VISIBLE);
                    }
                }, null);
                break;
        }
        // Returning false reports the long click as not consumed.
        return false;
    }

    /**
     * The parameter is a single photo GUID, which is passed to the storage helper for removal.
     */
    protected void deletePhoto(String fotos) {
        UtilStoredFiles.deletePhoto(ActAddInfoResponse.this, fotos);
    }

    /**
     * Keeps typed numbers within [min, max]: filter returns null to accept the edit, or "" to drop
     * the inserted text.
     */
    public class InputFilterMinMax implements InputFilter {

        private int min, max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public InputFilterMinMax(String min, String max) {
            // Bounds given as strings must be integers, or Integer.parseInt throws
            // NumberFormatException.
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate is the current text with the new characters appended: "5" then "9"
                // gives 59, accepted for 0–60, while "6" then "1" gives 61 and is dropped; text
                // that does not parse as a number is dropped too.
                double input = Double.valueOf(dest.toString() + source.toString());
                if (isInRange(min, max, input))
                    return null;

            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        private boolean isInRange(int a, int b, double c) {
            // Bounds may come in either order and both ends are inclusive, so (0, 60) and (60, 0)
            // both accept 0 through 60.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
}
