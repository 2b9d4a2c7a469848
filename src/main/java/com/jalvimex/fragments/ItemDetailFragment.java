/*
 * onCreateView binds the views, reads CURRENT-SURVEY from the host's preferences and picks the
 * item by the saved sheet, topic and item positions; initialize then shows one value box for the
 * item type and the sections its flags and modules allow. Two save paths share scrivi: media,
 * barcode, defects and the stopwatch call salvaSubito, which copies the item without validating
 * the value, while submit() and submit(CheckList) also validate the value through leggiValore and
 * set the answer from the result. Each save reads the survey fresh from the preferences, copies
 * the fragment's working item onto the matching item there and, through salva, saves it and
 * refreshes ItemListFragment. onResume re-reads only the photo list, which ActShowImage may have
 * changed.
 */
package com.jalvimex.fragments;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvimex.MultiSelection.MultiSelectDialogDifetti;
import com.jalvimex.R;
import com.jalvimex.act.ActActionPlanInfo;
import com.jalvimex.act.ActChecklistStep2;
import com.jalvimex.act.ActShowImage;
import com.jalvimex.act.ActShowVideo;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Difetti;
import com.jalvimex.model.Item;
import com.jalvimex.model.Itemanswers;
import com.jalvimex.model.S_Attachments;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.file.UtilStoredFiles;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Item-detail pane of ActChecklistStep2 (realContent, tag "Detail"): what ActAddInfoResponse does as
 * an activity, for the item at CURRENT-SHEET/TOPIC/ITEM-POSITION of CURRENT-SURVEY. Comment, value
 * by item type, photos (camera or gallery) and videos up to MODULO_FOTO/VIDEO_PER_ITEM, attachments,
 * defects and barcode; media are saved as soon as they are taken, the rest by submit() (back or
 * Salva) and submit(CheckList) (before the host serializes its survey).
 */
public class ItemDetailFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Fixed names in the public Pictures folder: the camera writes there and onActivityResult
     * reads the same file back, so one capture at a time.
     */
    private static final String IMAGE_DIRECTORY_NAME = "TMP-PHOTO-CHECKER.jpg";
    private static final String VIDEO_DIRECTORY_NAME = "TMP-VIDEO-CHECKER.mp4";

    /**
     * The host, whose preferences, gson, database and save methods this pane uses throughout.
     */
    private ActChecklistStep2 act;
    /**
     * The survey as last saved by this pane; submit and salvaSubito read a fresh copy instead of
     * relying on it.
     */
    private CheckList survey;
    /**
     * Working copy of the item, edited by the controls and copied onto the saved survey by scrivi.
     */
    private Item item;
    /**
     * ITEM_TYPE, set in initialize and used to choose the value box, the validation and the save
     * call.
     */
    private int type;

    private View mView;
    private EditText et_commento, tbMinuti, tbSecondi, tbNumero, tb_testo_monoriga, tb_testo_multiriga;
    private EditText tb_data, tb_data_da, tb_data_a, tb_percentuale;
    private Spinner tb_giorno_da, tb_giorno_a;
    private TextView tv_rating, tv_barcode, tv_difetti;
    private RatingBar rb;
    private Chronometer tv_cronometro;
    /**
     * f1 is the add-photo button; bindFoto hides it when the photo limit is reached, and onClick
     * uses its visibility to decide whether the icon may add.
     */
    private Button f1, b_cronometro;

    public static ItemDetailFragment newInstance() {
        return new ItemDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        act = (ActChecklistStep2) getActivity();
        mView = inflater.inflate(R.layout.item_detail_fragment, container, false);

        et_commento = (EditText) mView.findViewById(R.id.et_commento);
        rb = (RatingBar) mView.findViewById(R.id.ratingBar);
        tv_rating = (TextView) mView.findViewById(R.id.tv_rating);
        tbMinuti = (EditText) mView.findViewById(R.id.tbMinuti);
        tbSecondi = (EditText) mView.findViewById(R.id.tbSecondi);
        tbNumero = (EditText) mView.findViewById(R.id.tbNumero);
        tb_testo_monoriga = (EditText) mView.findViewById(R.id.tb_testo_monoriga);
        tb_testo_multiriga = (EditText) mView.findViewById(R.id.tb_testo_multiriga);
        tb_data = (EditText) mView.findViewById(R.id.tb_data);
        tb_data_da = (EditText) mView.findViewById(R.id.tb_data_da);
        tb_data_a = (EditText) mView.findViewById(R.id.tb_data_a);
        tb_percentuale = (EditText) mView.findViewById(R.id.tb_percentuale);
        tb_giorno_da = (Spinner) mView.findViewById(R.id.tb_giorno_da);
        tb_giorno_a = (Spinner) mView.findViewById(R.id.tb_giorno_a);
        tv_cronometro = (Chronometer) mView.findViewById(R.id.tv_cronometro);
        b_cronometro = (Button) mView.findViewById(R.id.b_cronometro);
        tv_barcode = (TextView) mView.findViewById(R.id.tv_barcode);
        tv_difetti = (TextView) mView.findViewById(R.id.tv_difetti);
        f1 = (Button) mView.findViewById(R.id.b_add1_foto);

        // Every listed view goes to onClick, which itself blocks the editing actions on completed
        // surveys.
        int[] clickable = {R.id.b_add1_foto, R.id.ico_foto, R.id.textView1,
                R.id.b_add_video, R.id.b_add_allegato, R.id.b_difetti, R.id.b_add_barcode, R.id.b_cronometro,
                R.id.b_action_plan, R.id.b_salva, R.id.ibMeno, R.id.ibPiu, R.id.tb_data, R.id.tb_data_da, R.id.tb_data_a};
        for (int id : clickable)
            mView.findViewById(id).setOnClickListener(this);
        mView.findViewById(R.id.layout_barcode).setOnLongClickListener(this);

        // The rating is shown as an integer; leggiValore reads this text back for type 2.
        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                tv_rating.setText(String.valueOf((int) rating));
            }
        });

        // Without a saved survey the layout stays empty and item stays null, which makes submit
        // and onActivityResult return early.
        survey = currentSurvey();
        if (survey != null) {
            // Each index is clamped to its list, so a stale position shows the first entry instead
            // of failing.
            Sheet sheet = survey.getSHEETS().get(position("CURRENT-SHEET-POSITION", survey.getSHEETS().size()));
            Topic topic = sheet.getTOPICS().get(position("CURRENT-TOPIC-POSITION", sheet.getTOPICS().size()));
            item = topic.getITEMS().get(position("CURRENT-ITEM-POSITION", topic.getITEMS().size()));
            initialize();
        }
        return mView;
    }

    // prevengo IndexOutOfBoundsException, come ActAddInfoResponse
    private int position(String key, int size) {
        // A saved position outside 0..size-1 becomes 0, e.g. 5 with 3 items gives 0.
        int p = act.sp.getInt(key, 0);
        return p >= 0 && p < size ? p : 0;
    }

    private CheckList currentSurvey() {
        String json = act.sp.getString("CURRENT-SURVEY", null);
        return json != null ? act.gson.fromJson(json, CheckList.class) : null;
    }

    /**
     * Types 0 and 1, and type 12 drawn with MODELLOGRAFICO 3 or 4, are yes/no questions: they show
     * no value box and this screen never sets their answer.
     */
    private boolean isSiNo() {
        return type <= 1 || (type == 12 && (item.getMODELLOGRAFICO() == 3 || item.getMODELLOGRAFICO() == 4));
    }

    private void initialize() {
        type = item.getITEM_TYPE();
        ((TextView) mView.findViewById(R.id.tv_name)).setText(item.getTITLE());

        // un solo riquadro di valore, per tipo 2..12
        int[] valori = {R.id.ll_rating, R.id.ll_tempo, R.id.ll_numero, R.id.ll_testo_monoriga, R.id.ll_testo_multiriga,
                R.id.ll_data, R.id.ll_percentuale, R.id.ll_giorni_da_a, R.id.ll_data_da_a, R.id.ll_cronometro, R.id.ll_risposte};
        // Box i is shown only for type i+2, e.g. type 7 shows index 5, ll_data; yes/no items and
        // unhandled types show none.
        for (int i = 0; i < valori.length; i++)
            mView.findViewById(valori[i]).setVisibility(type == i + 2 && !isSiNo() ? View.VISIBLE : View.GONE);

        double valore = item.getS_VALORE();
        String valoreString = item.getS_VALORESTRING();
        // For the numeric types a stored 0 counts as no value and leaves the box empty.
        if (type == 2 && valore > 0) {
            rb.setRating((float) valore);
        } else if (type == 3 && valore > 0) {
            // Seconds split into minutes and seconds: 125 shows 2 and 5.
            tbMinuti.setText(String.valueOf((int) (valore / 60)));
            tbSecondi.setText(String.valueOf((int) (valore % 60)));
        } else if (type == 4 && valore > 0) {
            // Whole numbers are shown without a decimal part: 3.0 as "3", 3.5 as "3.5".
            tbNumero.setText((int) valore == valore ? String.valueOf((int) valore) : String.valueOf(valore));
        } else if (type == 5 && !AppUtil.isEmpty(valoreString)) {
            tb_testo_monoriga.setText(valoreString);
        } else if (type == 6 && !AppUtil.isEmpty(valoreString)) {
            tb_testo_multiriga.setText(valoreString);
        } else if (type == 7 && !AppUtil.isEmpty(valoreString)) {
            tb_data.setText(valoreString);
        } else if (type == 8 && valore > 0) {
            tb_percentuale.setText(String.valueOf(valore));
        } else if (type == 9 && !AppUtil.isEmpty(valoreString) && valoreString.contains("-")) {
            // The stored "from-to" text is split at the dash and each part selects the spinner
            // entry equal to it.
            String[] s = valoreString.split("-");
            setSpinnerSelection(tb_giorno_da, s[0]);
            setSpinnerSelection(tb_giorno_a, s[1]);
        } else if (type == 10 && !AppUtil.isEmpty(valoreString) && valoreString.contains("-")) {
            String[] s = valoreString.split("-");
            // Dates are written as dd/MM/yyyy, so the only dash in the stored text is the
            // separator.
            tb_data_da.setText(s[0]);
            tb_data_a.setText(s[1]);
        } else if (type == 11) {
            // The stopwatch is drawn even with no stored value, since it may already be running.
            bindCronometro();
        } else if (type == 12 && !isSiNo()) {
            bindRisposte();
        }

        // commento che deve contenere una nota dell'utente, altrimenti l'hint
        if (!AppUtil.isEmptyString(item.getS_COMMENT()))
            et_commento.setText(item.getS_COMMENT());
        else if (!AppUtil.isEmptyString(item.getEMPTYMESSAGE()))
            et_commento.setHint(item.getEMPTYMESSAGE());

        // The barcode line appears only when one is stored; otherwise it stays as laid out.
        if (!AppUtil.isEmptyString(item.getS_BARCODE())) {
            tv_barcode.setText(item.getS_BARCODE());
            tv_barcode.setVisibility(View.VISIBLE);
        }

        // NODETTAGLI hides the detail sections only for value types (2 and above), not for yes/no
        // items.
        boolean noDettagli = item.getNODETTAGLI() && type >= 2;
        show(R.id.layout_comment, !item.NOCOMMENTI() && !noDettagli);
        show(R.id.layout_foto, !item.NOFOTO() && !noDettagli);
        show(R.id.layout_video, AppConstants.MODULO_VIDEO() && !item.NOVIDEO() && !noDettagli);
        show(R.id.layout_allegati, AppConstants.MODULO_ALLEGATI() && !item.getNOATTACHMENT() && !noDettagli);
        // Defects need the module, the survey flag and at least one defect defined for this item
        // in the database.
        show(R.id.layout_difetti, AppConstants.MODULO_DIFETTI() && survey.geDEFECTS_ENABLED() && act.dbMan.DEFECTS_itemHasDefectsDefined(item.getS_ITEM_GUID()) && !noDettagli);
        show(R.id.layout_barcode, item.isBARCODE_NEEDED() && !noDettagli);
        // The action plan link appears for Lego items unless the survey disables action plans.
        show(R.id.lego_action_plan, item.isS_IS_LEGO() && !survey.getNOPA());

        // The bind calls come after the visibility settings, since bindDifetti checks whether its
        // section is shown.
        bindFoto();
        bindVideo();
        bindAllegati();
        bindDifetti(null);

        // A completed survey becomes read-only: comment disabled and every add button hidden.
        if (act.surveyIsCompleted) {
            et_commento.setEnabled(false);
            if (AppUtil.isEmptyString(item.getS_COMMENT()))
                et_commento.setHint(R.string.label_inserisci_commento_empty);
            int[] modifiche = {R.id.b_add_barcode, R.id.b_add1_foto, R.id.b_add_video, R.id.b_add_allegato, R.id.b_difetti, R.id.b_cronometro};
            for (int id : modifiche)
                mView.findViewById(id).setVisibility(View.GONE);
        }

        // icona di stato, distinta per gli strumenti Lego
        boolean risolto = item.getSR_STATUS() == 2 && "1".equalsIgnoreCase(item.getANSWERS());
        // An item counts as resolved when SR_STATUS is 2 and ANSWERS is "1"; Lego items not yet
        // displayed get the grey variants.
        ImageView ico_status = (ImageView) mView.findViewById(R.id.ico_status);
        if (item.S_IS_LEGO && !item.S_IS_DISPLAYED)
            ico_status.setImageResource(risolto ? R.drawable.ico_risolto_gray : R.drawable.response_ko_ld);
        else
            ico_status.setImageResource(risolto ? R.drawable.ico_risolto_red : R.drawable.response_ko);
    }

    private void show(int id, boolean visible) {
        mView.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // ActShowImage può aver cancellato una foto: rileggo le foto dell'item dal survey salvato
        CheckList cl = currentSurvey();
        // Only the photo list is compared and copied; the other fields keep the pane's unsaved
        // edits.
        Item salvato = cl != null && item != null ? cl.getItem(null, null, item.getS_ITEM_GUID()) : null;
        if (salvato != null && salvato.getS_FOTO() != null && !salvato.getS_FOTO().equals(item.getS_FOTO())) {
            item.setS_FOTO(salvato.getS_FOTO());
            bindFoto();
        }
    }

    // ---------------------------------------------------------------- salvataggio

    /**
     * Writes the pending edits into the item of the given survey (the host serializes it next).
     */
    public void submit(CheckList cl) {
        // Nothing is written for a hidden pane, a completed survey or when no item was loaded.
        if (item == null || cl == null || isHidden() || act.surveyIsCompleted)
            return;
        // Writes with validation into the caller's survey without saving it; the host serialises
        // that survey afterwards.
        scrivi(cl, true);
    }

    /**
     * Back or Salva: writes the pending edits into the saved survey, saves it and refreshes the list.
     */
    public void submit() {
        if (item == null || isHidden() || act.surveyIsCompleted)
            return;
        // The survey is read fresh, so the item is copied into the latest saved state rather than
        // the one loaded at start.
        CheckList cl = currentSurvey();
        scrivi(cl, true);
        salva(cl);
    }

    // foto, video, barcode, cronometro: salvati subito come in ActAddInfoResponse
    private void salvaSubito() {
        // Writes without validation: the answer is left as it is and only the media, comment and
        // value fields are copied.
        CheckList cl = currentSurvey();
        scrivi(cl, false);
        salva(cl);
    }

    private void scrivi(CheckList cl, boolean fine) {
        // Opening the pane is enough to mark the item as displayed.
        item.setS_IS_DISPLAYED(true);
        // The comment is taken only while its box is visible, so a hidden box never overwrites the
        // stored comment.
        if (mView.findViewById(R.id.layout_comment).getVisibility() == View.VISIBLE)
            item.setS_COMMENT(et_commento.getText().toString());

        // per le domande a valore la risposta la dà questa schermata (non per N/A e N/V)
        boolean rispostaDaValore = !isSiNo() && !"2".equals(item.getANSWERS()) && !"3".equals(item.getANSWERS());
        // Only at submit, and only for value questions not answered 2 or 3, does this screen set
        // the answer.
        if (fine && rispostaDaValore) {
            int errore = leggiValore();
            // A valid value gives answer "1"; an invalid one clears the answer and shows why, e.g.
            // type 3 with empty seconds clears it and shows the empty-fields message.
            String risposta = errore == 0 ? "1" : null;
            item.setANSWERS(risposta);
            item.setS_ANSWER(risposta);
            if (errore != 0)
                Toast.makeText(getActivity(), getString(errore), Toast.LENGTH_SHORT).show();
        }

        // The item is found in the given survey by GUID; if it is absent, only the pane's copy has
        // changed.
        Item target = cl.getItem(null, null, item.getS_ITEM_GUID());
        if (target == null)
            return;
        target.setS_IS_DISPLAYED(true);
        target.setS_COMMENT(item.getS_COMMENT());
        target.setS_BARCODE(item.getS_BARCODE());
        // Media, barcode, value and multiple answers are copied on every write, validated or not.
        target.setS_FOTO(item.getS_FOTO());
        target.setS_VIDEO(item.getS_VIDEO());
        target.setS_VALORE(item.getS_VALORE());
        target.setS_VALORESTRING(item.getS_VALORESTRING());
        target.setITEMANSWERS(item.getITEMANSWERS());
        if (fine && rispostaDaValore) {
            target.setANSWERS(item.getANSWERS());
            target.setS_ANSWER(item.getS_ANSWER());
            // argomento completo quando tutte le domande hanno risposta
            Topic topic = cl.getTopicForItem(item.getS_ITEM_GUID());
            int risposte = 0;
            for (Item i : topic.getITEMS()) {
                if (!AppUtil.isEmpty(i.getANSWERS()))
                    risposte++;
            }
            topic.setS_TOPIC_STATUS(risposte == topic.getITEMS().size() ? AppConstants.TOPIC_STATUS_COMPLETED : AppConstants.TOPIC_STATUS_NOT_COMPLETED);
        }
    }

    /**
     * Type 12 needs the full save; the other types save only this item of the survey.
     */
    private void salva(CheckList cl) {
        // le risposte multiple (dt_s_itemanswers) le scrive solo il salvataggio completo
        if (type == 12)
            act.saveSurvey(cl);
        else
            act.saveItem(cl, item.getS_SHEET_GUID(), item.getS_TOPIC_GUID(), item.getS_ITEM_GUID());
        // After saving, the written survey becomes the pane's reference copy.
        survey = cl;
        // The list is refreshed from a fresh read of CURRENT-SURVEY, if the list fragment is
        // attached.
        ItemListFragment list = (ItemListFragment) act.getSupportFragmentManager().findFragmentById(R.id.item_list);
        if (list != null)
            list.UpdateList(currentSurvey());
    }

    /**
     * Value of the item type into S_VALORE / S_VALORESTRING; 0 when valid, else the message.
     */
    private int leggiValore() {
        switch (type) {
            case 2:
                // The rating must be at least 1; 0 stars count as empty.
                if (AppUtil.isEmpty(tv_rating.getText().toString()) || Integer.parseInt(tv_rating.getText().toString()) < 1)
                    return R.string.dialog_label_empty_params;
                item.setS_VALORE(Double.valueOf(tv_rating.getText().toString()));
                return 0;
            case 3:
                if (AppUtil.isEmpty(tbMinuti.getText().toString()) || AppUtil.isEmpty(tbSecondi.getText().toString()))
                    return R.string.dialog_label_empty_params;
                // Minutes and seconds become total seconds: 2 and 5 give 125.
                item.setS_VALORE(60 * Integer.parseInt(tbMinuti.getText().toString()) + Integer.parseInt(tbSecondi.getText().toString()));
                return 0;
            case 4:
                return leggiNumero(tbNumero);
            case 8:
                return leggiNumero(tb_percentuale);
            case 5:
                return leggiTesto(tb_testo_monoriga.getText().toString());
            case 6:
                return leggiTesto(tb_testo_multiriga.getText().toString());
            case 7:
                return leggiTesto(tb_data.getText().toString());
            case 9:
                // The selected spinner texts are joined with a dash, the same form initialize
                // splits.
                return leggiTesto(tb_giorno_da.getSelectedItem() + "-" + tb_giorno_a.getSelectedItem());
            case 10:
                try {
                    // Both dates must parse as dd/MM/yyyy, and the end must be strictly after the
                    // start: the same day gives the date-comparison message, empty or bad text the
                    // empty-fields message.
                    SimpleDateFormat dates = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
                    Date da = dates.parse(tb_data_da.getText().toString());
                    Date a = dates.parse(tb_data_a.getText().toString());
                    if (!a.after(da))
                        return R.string.dialog_label_date_compare;
                } catch (Exception e) {
                    return R.string.dialog_label_empty_params;
                }
                // Only after that check is the "from-to" text stored.
                return leggiTesto(tb_data_da.getText().toString() + "-" + tb_data_a.getText().toString());
            case 11:
                // The stopwatch is valid once it has recorded seconds or is running (a start time
                // under the item GUID).
                return item.getS_VALORE() > 0 || act.sp.getLong(item.getS_ITEM_GUID(), 0) > 0 ? 0 : R.string.dialog_label_empty_params;
            case 12:
                // At least one selected answer is required.
                for (Itemanswers answer : item.getITEMANSWERS()) {
                    if (answer.getS_SELECTED())
                        return 0;
                }
                return R.string.dialog_label_empty_params;
            // Any other type is reported as empty, so it never gets answer "1" here.
            default: // item_type non gestito
                return R.string.dialog_label_empty_params;
        }
    }

    private int leggiNumero(EditText et) {
        try {
            // A comma is accepted as decimal separator: "3,5" stores 3.5; text that is not a
            // number is reported as empty.
            item.setS_VALORE(Double.valueOf(et.getText().toString().replace(",", ".")));
            return 0;
        } catch (NumberFormatException e) {
            return R.string.dialog_label_empty_params;
        }
    }

    /**
     * Empty text is rejected and S_VALORESTRING is changed only on success.
     */
    private int leggiTesto(String valore) {
        if (AppUtil.isEmpty(valore))
            return R.string.dialog_label_empty_params;
        item.setS_VALORESTRING(valore);
        return 0;
    }

    // ---------------------------------------------------------------- click

    @Override
    public void onClick(View v) {
        // Save and the action plan also work on completed surveys; everything after the guard
        // edits and is blocked there.
        switch (v.getId()) {
            case R.id.b_salva:
                // submit() e chiusura del pannello, come il tasto indietro
                act.closekeyboard(v);
                act.onBackPressed();
                return;
            case R.id.b_action_plan:
                // The action plan screen reads the item's topic and the item from these preference
                // keys and opens read-only.
                act.sp.edit().putString("CURRENT-TOPIC-ACTION-PLAN", act.gson.toJson(survey.getTopicForItem(item.getS_ITEM_GUID()))).apply();
                act.sp.edit().putString("CURRENT-ITEM-ACTION-PLAN", act.gson.toJson(item)).apply();
                Intent intAP = new Intent(getActivity(), ActActionPlanInfo.class);
                intAP.putExtra("MODE_READ_ONLY", true);
                startActivity(intAP);
                return;
        }
        if (act.surveyIsCompleted)
            return;

        switch (v.getId()) {
            case R.id.ico_foto:
            case R.id.textView1:
                // solo se c'è ancora posto
                if (f1.getVisibility() == View.VISIBLE)
                    aggiungiFoto();
                break;
            case R.id.b_add1_foto:
                aggiungiFoto();
                break;
            case R.id.b_add_video:
                Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // The camera writes the video into the temp file, which salvaVideo reads on
                // return.
                video.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile(VIDEO_DIRECTORY_NAME)));
                startActivityForResult(video, AppConstants.REQUEST_VIDEO_CAPTURE);
                break;
            case R.id.b_add_allegato:
                Intent documenti = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type, limited to content that can be opened as a stream, as
                // salvaAllegato needs.
                documenti.setType("*/*");
                documenti.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(documenti, AppConstants.REQUEST_DOCUMENTS_PICKER);
                break;
            case R.id.b_difetti:
                apriDifetti();
                break;
            case R.id.b_add_barcode:
                Intent barcode = new Intent("com.google.zxing.client.android.SCAN");
                barcode.putExtra("SCAN_MODE", "PRODUCT_MODE");
                try {
                    // The scanner returns its text in SCAN_RESULT, handled in onActivityResult.
                    startActivityForResult(barcode, AppConstants.INTENT_BARCODE);
                } catch (ActivityNotFoundException e) {
                    // No scanner app installed; nothing to launch.
                }
                break;
            case R.id.b_cronometro:
                cronometro();
                break;
            case R.id.ibMeno:
            case R.id.ibPiu:
                int qta = 0;
                try {
                    // The current text is truncated to an integer, with unreadable text counting
                    // as 0: "2.7" and plus give 3; minus never goes below 0.
                    qta = (int) Double.parseDouble(tbNumero.getText().toString());
                } catch (NumberFormatException e) {
                }
                qta = v.getId() == R.id.ibPiu ? qta + 1 : Math.max(0, qta - 1);
                tbNumero.setText(String.valueOf(qta));
                break;
            case R.id.tb_data:
            case R.id.tb_data_da:
            case R.id.tb_data_a:
                scegliData((EditText) v);
                break;
        }
    }

    private void scegliData(final EditText et) {
        final Calendar c = Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The format is the same dd/MM/yyyy that leggiValore parses for type 10.
                c.set(year, month, day);
                et.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(c.getTime()));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public boolean onLongClick(View v) {
        // Long-pressing the barcode offers deletion only on an editable survey with a barcode; on
        // confirm it is cleared and saved at once.
        if (v.getId() == R.id.layout_barcode && !act.surveyIsCompleted && !AppUtil.isEmptyString(item.getS_BARCODE())) {
            AppUtil.showNormalDialog(getActivity(), getString(R.string.dialog_label_delete_barcode), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int id) {
                    item.setS_BARCODE(null);
                    tv_barcode.setVisibility(View.GONE);
                    tv_barcode.setText("");
                    salvaSubito();
                }
            }, null);
        }
        // Returning false leaves the long press to other handlers.
        return false;
    }

    // ---------------------------------------------------------------- foto

    private void aggiungiFoto() {
        // With the gallery disabled the camera opens directly, with no choice dialog.
        if (AppConstants.MODULO_DISABILITA_FOTO_DA_GALLERIA()) {
            scattaFoto();
            return;
        }
        final CharSequence[] items = {getString(R.string.scatta_foto), getString(R.string.seleziona_dalla_gallery)};
        AlertDialog.Builder ab = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light));
        ab.setTitle(R.string.seleziona_opzione);
        ab.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0)
                    scattaFoto();
                else
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), AppConstants.REQUEST_IMAGE_GALLERY);
            }
        });
        ab.show();
    }

    private void scattaFoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a camera app nothing happens and no message is shown.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile(IMAGE_DIRECTORY_NAME)));
            startActivityForResult(takePictureIntent, AppConstants.REQUEST_IMAGE_CAPTURE);
        }
    }

    private File tmpFile(String name) {
        // Creates the folder and the empty file so the capture app has a target.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        try {
            f.getParentFile().mkdirs();
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f;
    }

    private void salvaFoto(Bitmap photo) {
        // A failed decode is ignored; otherwise the photo is scaled to width 800, e.g. 4000x3000
        // becomes 800x600.
        if (photo == null)
            return;
        // larghezza 800, proporzioni mantenute (come ActStartSurvey)
        photo = Bitmap.createScaledBitmap(photo, 800, Math.round(800f * photo.getHeight() / photo.getWidth()), false);
        String guid = UUID.randomUUID().toString();
        UtilStoredFiles.savePhoto(act, photo, guid);
        // The new GUID is appended to the semicolon list of the item's photos.
        ArrayList<String> fotos = guids(item.getS_FOTO());
        fotos.add(guid);
        item.setS_FOTO(TextUtils.join(";", fotos));
        bindFoto();
        salvaSubito();
    }

    // copia locale se c'è, altrimenti dal server; ActShowImage la mostra e la può cancellare
    private void bindFoto() {
        LinearLayout ll_foto = (LinearLayout) mView.findViewById(R.id.ll_foto);
        ll_foto.removeAllViews();
        ArrayList<String> fotos = guids(item.getS_FOTO());
        for (final String guid : fotos) {
            // Without a local file the preview is loaded from the same server URL ActShowImage
            // uses, with the GUID split into first character, second character and rest.
            ImageView img = anteprima();
            Bitmap photo = UtilStoredFiles.getPhotoFromGUID(act, guid);
            if (photo != null)
                img.setImageBitmap(photo);
            else
                ImageLoader.getInstance().displayImage(String.format(AppUtil.getPhotoUrl(act), "" + guid.charAt(0), "" + guid.charAt(1), guid.substring(2)), img);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent show = new Intent(getActivity(), ActShowImage.class);
                    // ActShowImage gets the item and the GUID itself, so it removes the photo by
                    // GUID from S_FOTO.
                    show.putExtra("guid-image", act.gson.toJson(item));
                    show.putExtra("guid-image-id", guid);
                    if (act.surveyIsCompleted)
                        show.putExtra("ONLY-SHOW", true);
                    startActivity(show);
                }
            });
            ll_foto.addView(img);
        }
        // The limit defaults to 2 when the module gives 0 or less; reaching it hides the add
        // button.
        int max = AppConstants.MODULO_FOTO_PER_ITEM() > 0 ? AppConstants.MODULO_FOTO_PER_ITEM() : 2;
        show(R.id.b_add1_foto, fotos.size() < max && !act.surveyIsCompleted);
    }

    // anteprima 85dp di una foto o di un video
    private ImageView anteprima() {
        ImageView img = new ImageView(getActivity());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(AppUtil.dpToPx(85, getActivity()), AppUtil.dpToPx(85, getActivity()));
        p.setMargins(0, 0, 10, 10);
        img.setLayoutParams(p);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackgroundResource(R.color.bg_foto);
        return img;
    }

    // ---------------------------------------------------------------- video

    private ArrayList<String> guids(String lista) {
        // Splits a semicolon list and drops empty parts: "a;;b" gives [a, b], null gives an empty
        // list.
        ArrayList<String> ret = new ArrayList<String>();
        if (lista != null) {
            for (String g : lista.split(";")) {
                if (!AppUtil.isEmpty(g))
                    ret.add(g);
            }
        }
        return ret;
    }

    private void bindVideo() {
        LinearLayout ll_video = (LinearLayout) mView.findViewById(R.id.ll_video);
        ll_video.removeAllViews();
        final ArrayList<String> videos = guids(item.getS_VIDEO());
        for (final String guid : videos) {
            ImageView img = anteprima();
            // A local video gets a thumbnail made from the file; otherwise the server thumbnail is
            // loaded.
            File file = UtilStoredFiles.getVideoFromGUID(act, guid);
            if (file != null)
                img.setImageBitmap(ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND));
            else
                ImageLoader.getInstance().displayImage(String.format(AppUtil.getVideoThumbUrl(act), "" + guid.charAt(0), "" + guid.charAt(1), guid.substring(2)), img);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ActShowVideo.class);
                    intent.putExtra("guid-image", act.gson.toJson(item));
                    intent.putExtra("guid-image-id", guid);
                    startActivity(intent);
                }
            });
            img.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (act.surveyIsCompleted)
                        return false;
                    AppUtil.showNormalDialog(getActivity(), getString(R.string.dialog_label_delete_video), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int id) {
                            // Both the video and its stored thumbnail are deleted before the list
                            // is rebuilt and saved.
                            UtilStoredFiles.deleteVideo(act, guid + ".mp4");
                            UtilStoredFiles.deleteVideo(act, guid + ".jpg");
                            // videos is the list built by this bind, so removing from it and
                            // joining gives the new S_VIDEO.
                            videos.remove(guid);
                            item.setS_VIDEO(TextUtils.join(";", videos));
                            bindVideo();
                            salvaSubito();
                        }
                    }, null);
                    return true;
                }
            });
            ll_video.addView(img);
        }
        // Videos default to a limit of 1 per item.
        int max = AppConstants.MODULO_VIDEO_PER_ITEM() > 0 ? AppConstants.MODULO_VIDEO_PER_ITEM() : 1;
        show(R.id.b_add_video, videos.size() < max && !act.surveyIsCompleted);
    }

    private void salvaVideo() {
        File tmp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), VIDEO_DIRECTORY_NAME);
        // A missing or empty temp file, as after a capture that wrote nothing, adds no video.
        if (!tmp.exists() || tmp.length() == 0)
            return;
        String guid = UUID.randomUUID().toString();
        UtilStoredFiles.saveVideo(act, guid, tmp);
        // The thumbnail is made from the temp file before that file is deleted.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(tmp.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb != null)
            UtilStoredFiles.saveVideoThumb(act, thumb, guid);
        tmp.delete();
        ArrayList<String> videos = guids(item.getS_VIDEO());
        videos.add(guid);
        item.setS_VIDEO(TextUtils.join(";", videos));
        bindVideo();
        salvaSubito();
    }

    // ---------------------------------------------------------------- allegati (dt_s_attachments + documents/)

    private void bindAllegati() {
        LinearLayout ll_allegati = (LinearLayout) mView.findViewById(R.id.ll_allegati);
        ll_allegati.removeAllViews();
        // Attachments come from the database rows for the item, not from the item JSON.
        ArrayList<S_Attachments> allegati = act.dbMan.Item_s_attachments_getByGuid(item.getS_ITEM_GUID());
        for (final S_Attachments a : allegati) {
            TextView tv = new TextView(getActivity());
            tv.setText(a.getS_FILENAME());
            tv.setPadding(0, 8, 0, 8);
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (act.surveyIsCompleted)
                        return false;
                    AppUtil.showNormalDialog(getActivity(), getString(R.string.dialog_label_delete_allegato), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int id) {
                            act.dbMan.S_ATTACHMENT_delete(a.getS_ATTACHMENT_GUID());
                            // The stored file is named GUID.extension, the same name salvaAllegato
                            // gives it.
                            UtilStoredFiles.deleteAttach(act, a.getS_ATTACHMENT_GUID() + "." + a.getS_FILE_EXT());
                            bindAllegati();
                        }
                    }, null);
                    return true;
                }
            });
            ll_allegati.addView(tv);
        }
        int max = AppConstants.MODULO_ALLEGATI_PER_ITEM();
        // A limit of 0 or less means no limit.
        show(R.id.b_add_allegato, (max <= 0 || allegati.size() < max) && !act.surveyIsCompleted);
    }

    private void salvaAllegato(Uri uri) {
        // The last path segment is used as the name unless the provider reports a display name.
        String nome = uri.getLastPathSegment();
        Cursor c = getActivity().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && c.getString(0) != null)
                nome = c.getString(0);
            c.close();
        }
        // The extension is the text after the last dot: "report.v2.pdf" gives "pdf"; no dot gives
        // "".
        String ext = nome.contains(".") ? nome.substring(nome.lastIndexOf('.') + 1) : "";
        String guid = UUID.randomUUID().toString();
        // The content is copied to a cache file named by the new GUID, handed to saveAttach and
        // then deleted; a copy error adds nothing.
        File tmp = new File(getActivity().getCacheDir(), guid);
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        UtilStoredFiles.saveAttach(act, guid, tmp, ext);
        tmp.delete();

        // The row links the attachment to this survey and item; bindAllegati reads these rows.
        S_Attachments a = new S_Attachments();
        a.setS_ATTACHMENT_GUID(guid);
        a.setS_CHECKLIST_GUID(survey.getS_CHECKLIST_GUID());
        a.setS_ITEM_GUID(item.getS_ITEM_GUID());
        a.setS_FILENAME(nome);
        a.setS_FILE_EXT(ext);
        a.setS_FILE_TYPE(getActivity().getContentResolver().getType(uri));
        a.setDATE_CREATED("" + Calendar.getInstance().getTimeInMillis());
        act.dbMan.S_ATTACHMENT_save(a);
        bindAllegati();
        // l'elenco ricalcola gli allegati richiesti
        salvaSubito();
    }

    // ---------------------------------------------------------------- difetti (dt_s_itemdefects)

    private void bindDifetti(ArrayList<Difetti> difetti) {
        // Nothing to count when the defects section is hidden.
        if (mView.findViewById(R.id.layout_difetti).getVisibility() != View.VISIBLE)
            return;
        if (difetti == null)
            difetti = act.dbMan.S_ITEMDEFECTS_getAllForItem(item.getS_ITEM_GUID(), item.getITEM_ID());
        int n = 0;
        for (Difetti d : difetti) {
            // Only defects with a quantity above 0 are counted as entered.
            if (d.getQTA() > 0)
                n++;
        }
        tv_difetti.setText(getString(R.string.label_difetti_inseriti, n));
    }

    private void apriDifetti() {
        // The IDs already stored decide which selected defects are updated and which are inserted.
        final ArrayList<Integer> salvati = act.dbMan.S_ITEMDEFECTS_getAllIDForItem(item.getS_ITEM_GUID());
        new MultiSelectDialogDifetti()
                .title(getString(R.string.label_difetti))
                .positiveText(getString(R.string.dialog_done_text))
                .negativeText(getString(R.string.dialog_cancel_text))
                .preSelectIDsList(new ArrayList<Integer>(salvati))
                .multiSelectList(act.dbMan.S_ITEMDEFECTS_getAllForItem(item.getS_ITEM_GUID(), item.getITEM_ID()))
                .onSubmit(new MultiSelectDialogDifetti.SubmitCallbackListener() {
                    @Override
                    public void onSelected(ArrayList<Integer> selectedIds, ArrayList<Difetti> difetti, String dataString) {
                        ArrayList<Difetti> aggiorna = new ArrayList<Difetti>();
                        ArrayList<Difetti> nuovi = new ArrayList<Difetti>();
                        for (Difetti d : difetti) {
                            d.setS_CHECKLIST_GUID(survey.getS_CHECKLIST_GUID());
                            d.setS_ITEM_GUID(item.getS_ITEM_GUID());
                            d.setITEM_ID(item.getITEM_ID());
                            // Stored defects are updated whatever their quantity; new ones are
                            // inserted only with a quantity above 0, so new ones at 0 are dropped.
                            if (salvati.contains(d.getDEFECT_ID()))
                                aggiorna.add(d);
                            else if (d.getQTA() > 0)
                                nuovi.add(d);
                        }
                        act.dbMan.S_ITEMDEFECTS_updateAllDefects(aggiorna);
                        act.dbMan.S_ITEMDEFECTS_insertAllDefects(nuovi);
                        bindDifetti(difetti);
                        salvaSubito();
                    }

                    @Override
                    public void onCancel() {
                    }
                })
                .show(act.getSupportFragmentManager(), "multiSelectDialog");
    }

    // ---------------------------------------------------------------- cronometro (tipo 11) e risposte multiple (tipo 12)

    /**
     * The start time stays in the preferences under the item GUID (the lists show the running
     * stopwatch from it, with a count per topic and sheet); S_VALORE keeps the seconds measured.
     */
    private void bindCronometro() {
        // Shown time is the stored seconds plus the time since the start, if running: 30 s stored
        // and started 10 s ago give 40000 ms, so the base is set 40 s back.
        long start = act.sp.getLong(item.getS_ITEM_GUID(), 0);
        long ms = (long) (item.getS_VALORE() * 1000) + (start > 0 ? System.currentTimeMillis() - start : 0);
        tv_cronometro.setBase(SystemClock.elapsedRealtime() - ms);
        if (start > 0)
            tv_cronometro.start();
        else
            tv_cronometro.stop();
        b_cronometro.setText(start > 0 ? R.string.label_ferma_cronometro : R.string.label_avvia_cronometro);
    }

    private void cronometro() {
        long start = act.sp.getLong(item.getS_ITEM_GUID(), 0);
        // Stopping adds the whole seconds since start, e.g. 12900 ms adds 12, and removes the
        // start time; starting stores the current time under the item GUID.
        int delta = start > 0 ? -1 : 1;
        if (start > 0) {
            item.setS_VALORE(item.getS_VALORE() + (System.currentTimeMillis() - start) / 1000);
            act.sp.edit().remove(item.getS_ITEM_GUID()).apply();
        } else {
            act.sp.edit().putLong(item.getS_ITEM_GUID(), System.currentTimeMillis()).apply();
        }
        // Running counts are kept per topic and per sheet under their GUIDs, never below 0.
        act.sp.edit().putInt(item.getS_TOPIC_GUID(), Math.max(0, act.sp.getInt(item.getS_TOPIC_GUID(), 0) + delta))
                .putInt(item.getS_SHEET_GUID(), Math.max(0, act.sp.getInt(item.getS_SHEET_GUID(), 0) + delta)).apply();
        bindCronometro();
        salvaSubito();
    }

    private void bindRisposte() {
        LinearLayout ll = (LinearLayout) mView.findViewById(R.id.ll_risposte);
        ll.removeAllViews();
        for (final Itemanswers answer : item.getITEMANSWERS()) {
            CheckBox cb = new CheckBox(getActivity());
            cb.setText(answer.getTESTO());
            cb.setChecked(answer.getS_SELECTED());
            cb.setEnabled(!act.surveyIsCompleted);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A tick changes the item's answer object directly; it is stored by the next
                    // write of the item.
                    answer.setS_SELECTED(isChecked);
                }
            });
            ll.addView(cb);
        }
    }

    // ---------------------------------------------------------------- risultati

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored for completed surveys, cancelled actions or when no item was loaded.
        if (act.surveyIsCompleted || resultCode != android.app.Activity.RESULT_OK || item == null)
            return;

        if (requestCode == AppConstants.INTENT_BARCODE) {
            String contents = data.getStringExtra("SCAN_RESULT");
            item.setS_BARCODE(contents);
            tv_barcode.setVisibility(View.VISIBLE);
            tv_barcode.setText(contents);
            salvaSubito();
        } else if (requestCode == AppConstants.REQUEST_IMAGE_CAPTURE) {
            // The camera wrote the photo into the fixed temp file passed as EXTRA_OUTPUT.
            File pic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);
            Bitmap photo = BitmapFactory.decodeFile(pic.getPath());
            try {
                int orientation = new ExifInterface(pic.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // The EXIF orientation turns into a rotation of 90, 180 or 270 degrees, applied
                // only to a decoded bitmap.
                int gradi = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                if (photo != null && gradi != 0) {
                    Matrix mat = new Matrix();
                    mat.postRotate(gradi);
                    photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mat, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            salvaFoto(photo);
        } else if (requestCode == AppConstants.REQUEST_IMAGE_GALLERY && data != null && data.getData() != null) {
            try {
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                // The gallery image is decoded without rotation; a failed decode saves nothing.
                salvaFoto(BitmapFactory.decodeStream(in));
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == AppConstants.REQUEST_VIDEO_CAPTURE) {
            salvaVideo();
        } else if (requestCode == AppConstants.REQUEST_DOCUMENTS_PICKER && data != null && data.getData() != null) {
            salvaAllegato(data.getData());
        }
    }

    private void setSpinnerSelection(Spinner sp, String spValue) {
        for (int i = 0; i < sp.getCount(); i++) {
            // The first entry equal to the text is selected; with no match the spinner keeps its
            // current choice.
            if (sp.getItemAtPosition(i).equals(spValue)) {
                sp.setSelection(i);
                break;
            }
        }
    }
}
