/*
 * Shows and edits the action-plan fields (what, who, when, frequency, priority) of one
 * non-conforming checklist item, and the item's optional root cause. The item is found inside a
 * checklist parsed from JSON in shared preferences, using sheet, topic and item ids stored beside
 * it. Every edit goes through saveData, which copies widget values into the item and updates a
 * frequent-contacts JSON file. Then submit sets the item's status from the checklist's
 * required-field flags, asks the host activity to save the whole checklist, refreshes the list
 * fragment and picks the host's bottom buttons. The checklist and the item are shared objects
 * changed in place, so each change must be followed by saveSurvey to persist.
 */
package com.jalvimex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore.Images.Thumbnails;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.jalvimex.CustomTextView;
import com.jalvimex.R;
import com.jalvimex.act.ActActionPlan;
import com.jalvimex.act.ActDelegateSurvey;
import com.jalvimex.act.ActSendSurvey;
import com.jalvimex.act.ActShowImage;
import com.jalvimex.act.ActShowVideo;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.list.adapter.AdapterCausaRadice;
import com.jalvimex.list.adapter.AdapterRecipient;
import com.jalvimex.model.CausaRadice;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Contact;
import com.jalvimex.model.Destinatario;
import com.jalvimex.model.Fotos;
import com.jalvimex.model.FrequentContact;
import com.jalvimex.model.FrequentContactFactory;
import com.jalvimex.model.Item;
import com.jalvimex.model.Itemanswers;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.file.FileManager;
import com.jalvimex.util.file.UtilStoredFiles;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One onClick serves the layout buttons and the buttons of the recipient dialog (b_add, b_cancel),
 * told apart by view id. Every host call casts getActivity() to ActActionPlan, so the fragment
 * only works inside that activity.
 */
public class ActionPlanDetailFragment extends Fragment implements OnItemClickListener, OnClickListener {

	/**
	 * Set from getContext() in onCreateView and used as the base for the photo and video viewer
	 * intents.
	 */
	public Context _context;
	private View mView;
	// Privates
	private RelativeLayout wrapper;
	/**
	 * Holds the last custom dialog opened by doInsertEmail, doLaunchFrequentContacts or
	 * doLaunchCausaRadice. The recipient flows close AppUtil.dialog, while the root-cause pick
	 * closes this one.
	 */
	private Dialog dialog;
	// UI
	private EditText dialog_et_name, dialog_et_cognome;
	/**
	 * Found in onCreateView but not read again in the shown code; the root-cause rows go into
	 * ll_causa_radice.
	 */
	private CustomTextView ct_causa_radice;

	/* DatePicker */
	private int mYear;
	/**
	 * mYear, mMonth and mDay hold the deadline shown in et_quando. The month is zero-based, as
	 * Calendar.MONTH and DatePicker give it: 0 is January, shown as 01.
	 */
	private int mMonth;
	private int mDay;
	/**
	 * Created on first use and then reused, so its minimum date is fixed at creation time and it
	 * reopens on the last date picked in it.
	 */
	private DatePickerDialog dp;
	/**
	 * =======================
	 * 1 - Proprieta privates
	 * =======================
	 */
	private static ActionPlanDetailFragment mItemDetailFragment = null;
	/**
	 * Set equal to surveyIsCompleted in onCreateView. When true, initialize disables every input
	 * and hides the save buttons.
	 */
	private boolean READ_ONLY;
	/**
	 * The Item object inside survey, matched by the three ids. It is edited in place, so saving
	 * survey also saves this item.
	 */
	private Item itemEdited;
	private Topic topic;
	private Sheet sheet;
	/**
	 * The three ids are reloaded from preferences on each onCreateView; a missing key gives -1.
	 */
	private static int sheetId;
	private static int topicId;
	private static int itemId;
	private Fotos fotos;
	/**
	 * Request code for the phone contact picker, checked in onActivityResult.
	 */
	private static final int CONTACT_PICKER_RESULT = 20;
	/**
	 * Keeps the last viewer intent started from a photo or video thumbnail.
	 */
	private Intent intent;
	// partecipants
	private ArrayList<Topic> negative_topics;
	/**
	 * Recipient list adapter, refilled from the item by ResetAfterDestDialog after each who
	 * choice.
	 */
	private AdapterRecipient adapter;
	private ListView listview;
	/**
	 * ====================
	 * 2 - Campi dati utili
	 * ====================
	 */
	private String SR_CHI;
	/**
	 * SR_CHI, SR_COSA and SR_FREQUENZA are scratch copies of the widget text made in saveData;
	 * their trimmed forms go into the item.
	 */
	private String SR_COSA;
	private String SR_FREQUENZA;
	/**
	 * Epoch milliseconds as decimal text for 23:59:59 of the chosen day, or empty when et_quando
	 * doesn't hold a valid dd/MM/yyyy date.
	 */
	private String SR_QUANDO;
	/**
	 * ============
	 * 3 - VIEWS UI
	 * ============
	 */
	private CustomTextView tv_cosa, tv_chi, tv_quando;
	/**
	 * et_chi and et_quando are plain TextViews: a tap opens a choice dialog through onClick
	 * instead of letting the user type.
	 */
	private TextView TopicTitle, ItemTitle, et_chi, et_quando, tv_commento, tv_risposta;
	/**
	 * Receives one 85 dp thumbnail per photo GUID, and ll_video one per video GUID.
	 */
	private FlexboxLayout ll_foto;
	private FlexboxLayout ll_video;
	
	private EditText et_cosa, et_frequenza;
	/**
	 * ll_frequenza and ll_priorita are shown or hidden by the module flags at the end of
	 * initialize.
	 */
	private LinearLayout layout_causa_radice, ll_frequenza, ll_priorita;
	private RadioGroup rg_priorit;
	private LinearLayout layout_commento, layout_foto, layout_video, layout_barcode, layout_risposta;
	private TextView tv_barcode;
	private LinearLayout ll_lista;
	private View sep1, sep2;
	/**
	 * Recipient block. It is hidden in read-only mode when no stored recipient exists, and
	 * ResetAfterDestDialog scrolls to its bottom.
	 */
	private View manage_partecipants;
	private View b_search;
	private View b_aggiungi_partecipanti;
	private TextView label_aggiungi_partecipanti;
	private Button b_risolto_subito, b_salva;
	/**
	 * Holds either the "add root cause" text button or the row of the chosen cause; it is cleared
	 * before either is added.
	 */
	private FlexboxLayout ll_causa_radice;
	private ScrollView scrollView1;

	/**
	 * Loads the checklist and locates the edited item, binds every widget, sets up the recipient
	 * list, then calls initialize to fill the values. The item must be found before the widget
	 * setup, which reads itemEdited directly.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.action_plan_detail_fragment, container, false);
		/* INIZIALIZZAZIONI */
		/* CONTESTO */
		_context = getContext();
		// DBManager gets the host activity, cast to ActActionPlan.
		dbMan = new DBManager((ActActionPlan) getActivity());
		Typeface roboto_regular = Typeface.createFromAsset(_context.getAssets(), "font/helveticaneueltstd_hv.ttf");
		Typeface roboto_light = Typeface.createFromAsset(_context.getAssets(), "font/helveticaneueltstd_roman.ttf");
		gson = new Gson();
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The sheet, topic and item ids together pick the item; each defaults to -1 when its key
		// is missing.
		sheetId = sp.getInt("CURRENT-SHEET-ACTIONPLAN-ID", -1);
		topicId = sp.getInt("CURRENT-TOPIC-ACTIONPLAN-ID", -1);
		itemId = sp.getInt("CURRENT-ITEM-ACTIONPLAN-ID", -1);
		// A JSON text that fails to parse is ignored, leaving survey null.
		final String j_old_data_driver = sp.getString("CURRENT-SURVEY", null);
		if (j_old_data_driver != null) {
			try {
				survey = gson.fromJson(j_old_data_driver, CheckList.class);
			} catch (Exception e) {
			}
		}
		if (survey != null) {
			surveyIsCompleted = false;
			if (survey != null)
				surveyIsCompleted = (survey.getS_CHECKLIST_STATUS() == 1);
			// puntoVendita is the checklist's contact. Later code checks it for null before
			// reading its email or id.
			puntoVendita = dbMan.CONTACTS_get(survey.getS_CONTACT_ID());
			/* SONO IN SOLA LETTURA? */
			READ_ONLY = surveyIsCompleted ? true : false;
			ArrayList<Sheet> sht = (ArrayList<Sheet>) survey.getSHEETS();
			for (int i = 0; i < sht.size(); i++) {
				Sheet sh = sht.get(i);
				ArrayList<Topic> tps = (ArrayList<Topic>) sh.getTOPICS();
				// The labelled break leaves the topic and item loops at the first match. The sheet
				// loop keeps going, so a later sheet with the same three ids would replace the
				// match.
				topicloop: for (int j = 0; j < tps.size(); j++) {
					Topic ts = tps.get(j);
					ArrayList<Item> its = (ArrayList<Item>) ts.getITEMS();
					for (int k = 0; k < its.size(); k++) {
						Item it = its.get(k);
						// All three ids must match, because topic and item ids are compared only
						// together with their sheet.
						if (sh.getSHEET_ID() == sheetId && ts.getTOPIC_ID() == topicId && it.getITEM_ID() == itemId) {
							this.topic = ts;
							this.itemEdited = it;
							break topicloop;
						}
					}
				}
			}
		}
		/* INIZIALIZZAZIONI */
		/* WIDGETS */
		scrollView1 = (ScrollView) mView.findViewById(R.id.scrollView1);
		tv_cosa = (CustomTextView) mView.findViewById(R.id.tv_cosa);
		tv_chi = (CustomTextView) mView.findViewById(R.id.tv_chi);
		tv_quando = (CustomTextView) mView.findViewById(R.id.tv_quando);
		// A field that isn't required loses every asterisk from its label text; for example "Label
		// *" becomes "Label ".
		if (!survey.getWHAT_REQUIRED()) {
			String cosa = tv_cosa.getText().toString();
			cosa = cosa.replace("*", "");
			tv_cosa.setText(cosa);
		}
		if (!survey.getWHO_REQUIRED()) {
			String chi = tv_chi.getText().toString();
			chi = chi.replace("*", "");
			tv_chi.setText(chi);
		}
		if (!survey.getWHEN_REQUIRED()) {
			String quando = tv_quando.getText().toString();
			quando = quando.replace("*", "");
			tv_quando.setText(quando);
		}
		
		TopicTitle = (TextView) mView.findViewById(R.id.TopicTitle);
		ItemTitle = (TextView) mView.findViewById(R.id.ItemTitle);
		label_aggiungi_partecipanti = (TextView) mView.findViewById(R.id.label_aggiungi_partecipanti);
		ll_foto = (FlexboxLayout) mView.findViewById(R.id.ll_foto);
		ll_video = (FlexboxLayout) mView.findViewById(R.id.ll_video);
		tv_commento = (TextView) mView.findViewById(R.id.tv_commento);
		tv_risposta = (TextView) mView.findViewById(R.id.tv_risposta);
		et_cosa = (EditText) mView.findViewById(R.id.et_cosa);
		// Turning off horizontal scrolling lets the text wrap, up to six lines, while the keyboard
		// still shows its Done action.
		et_cosa.setHorizontallyScrolling(false);
		et_cosa.setMaxLines(6);
		et_cosa.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done saves through submit. Returning false leaves the editor's default handling
				// of the action in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submit();
				}
				return false;
			}
		});
		et_chi = (TextView) mView.findViewById(R.id.et_chi);
		// A tap on the who field is handled in onClick together with b_aggiungi_partecipanti.
		et_chi.setOnClickListener(this);
		et_quando = (TextView) mView.findViewById(R.id.et_quando);
		et_quando.setOnClickListener(this);
		et_frequenza = (EditText) mView.findViewById(R.id.et_frequenza);
		et_frequenza.setHorizontallyScrolling(false);
		et_frequenza.setMaxLines(6);
		et_frequenza.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submit();
				}
				return false;
			}
		});

		rg_priorit = (RadioGroup) mView.findViewById(R.id.rg_priorit);
		layout_commento = (LinearLayout) mView.findViewById(R.id.layout_commento);
		layout_foto = (LinearLayout) mView.findViewById(R.id.layout_foto);
		layout_video = (LinearLayout) mView.findViewById(R.id.layout_video);
		layout_barcode = (LinearLayout) mView.findViewById(R.id.layout_barcode);
		layout_risposta = (LinearLayout) mView.findViewById(R.id.layout_risposta);
		ll_lista = (LinearLayout) mView.findViewById(R.id.ll_lista);
		ll_frequenza = (LinearLayout) mView.findViewById(R.id.ll_frequenza);
		ll_priorita = (LinearLayout) mView.findViewById(R.id.ll_priorita);
		sep1 = mView.findViewById(R.id.sep1);
		sep2 = mView.findViewById(R.id.sep2);
		b_risolto_subito = (Button) mView.findViewById(R.id.b_risolto_subito);
		b_salva = (Button) mView.findViewById(R.id.b_salva);
		// For a completed checklist both buttons are hidden and get no listener, so they can't
		// save.
		if (surveyIsCompleted) {
			b_risolto_subito.setVisibility(View.GONE);
			b_salva.setVisibility(View.GONE);
		} else {
			b_risolto_subito.setVisibility(View.VISIBLE);
			b_salva.setVisibility(View.VISIBLE);
			b_risolto_subito.setOnClickListener(this);
			b_salva.setOnClickListener(this);
		}		
		tv_barcode = (TextView) mView.findViewById(R.id.tv_barcode);
		label_aggiungi_partecipanti.setTypeface(roboto_regular);
		b_risolto_subito.setTypeface(roboto_regular);
		b_salva.setTypeface(roboto_regular);

		// SOLVED NOW BUTTON CHANGING TEXT
		if (itemEdited.getSR_STATUS() == 2)
			b_risolto_subito.setText(R.string.label_pda_solved_now_not);
		else
			b_risolto_subito.setText(R.string.label_pda_solved_now);

		// The click listener is set, but onClick has no case for this id.
		layout_causa_radice = (LinearLayout) mView.findViewById(R.id.layout_causa_radice);
		ct_causa_radice = (CustomTextView) mView.findViewById(R.id.ct_causa_radice);
		ll_causa_radice = (FlexboxLayout) mView.findViewById(R.id.ll_causa_radice);
		layout_causa_radice.setOnClickListener(this);
		manage_partecipants = mView.findViewById(R.id.manage_partecipants);
		List<Destinatario> _destinatari_db = new ArrayList<Destinatario>();
		manage_partecipants.setVisibility(View.VISIBLE);
		b_aggiungi_partecipanti = mView.findViewById(R.id.b_aggiungi_partecipanti);
		// Stored recipients are read from the database only in read-only mode. When the checklist
		// is editable, _destinatari_db stays empty, so the list below comes from the item alone.
		if (surveyIsCompleted || READ_ONLY) {
			b_aggiungi_partecipanti.setVisibility(View.GONE);
			_destinatari_db = dbMan.DESTS_getAllForItemGuid(itemEdited.getS_ITEM_GUID(), itemEdited.getS_CHECKLIST_GUID());
			if (_destinatari_db.size() == 0)
				manage_partecipants.setVisibility(View.GONE);
		} else {
			b_aggiungi_partecipanti.setVisibility(View.VISIBLE);
			b_aggiungi_partecipanti.setOnClickListener(this);
		}
		
		// The adapter gets its own list. It takes the item's recipients whenever the item has a
		// list, even an empty one, and the database rows only when that list is null.
		ArrayList<Destinatario> destinatari = new ArrayList<Destinatario>();
		if (itemEdited.getSR_DESTINATARI() != null)
			for (int zz = 0; zz < itemEdited.getSR_DESTINATARI().size(); zz++)
				destinatari.add(itemEdited.getSR_DESTINATARI().get(zz));
		else {
			if (_destinatari_db.size() > 0)
				for (int zz = 0; zz < _destinatari_db.size(); zz++)
					destinatari.add(_destinatari_db.get(zz));
		}
		// The adapter receives the same read-only flag as the rest of the screen.
		adapter = new AdapterRecipient((ActActionPlan) getActivity(), destinatari, "", "", READ_ONLY);
		listview = (ListView) mView.findViewById(R.id.listview);
		listview.setAdapter(adapter);
		// The list is resized here and again after every refill in ResetAfterDestDialog.
		AppUtil.getListViewSize(listview);
		// initialize needs every widget bound and itemEdited set, so it runs last.
		initialize(itemEdited);
		return mView;
	}

	/**
	 * Fills the screen from the item: titles, comment, root-cause section, default recipient,
	 * default deadline, priority, photos, videos, barcode and answer. Then it applies read-only
	 * mode and sets the host's buttons. Default values set here go only into widgets and the
	 * recipient list; they reach the item on the next submit.
	 */
	private void initialize(Item item) {
		// Titolo dell'argomento di appartenenza dell'elemento
		TopicTitle.setText(topic.getTITLE());
		// Titolo dell'item (elemento)
		ItemTitle.setText(item.getTITLE());
		// Titolo della activity
		((ActActionPlan) getActivity()).settitle(getResources().getString(R.string.piano_di_azione), "");

		// Commento (nota)
		if (item.getS_COMMENT().equals("")) {
			// An empty comment hides the whole comment section, and sep2 below depends on that.
			layout_commento.setVisibility(View.GONE);
		} else {
			tv_commento.setText(item.getS_COMMENT());
			layout_commento.setVisibility(View.VISIBLE);
		}
		// PRE-load data
		String CHI = itemEdited.getSR_CHI();
		String COSA = itemEdited.getSR_COSA();
		String FREQ = itemEdited.getSR_FREQUENZA();
		int PRIOR = itemEdited.getSR_PRIORITA();
		String DATE = itemEdited.getSR_QUANDO();
		//Modulo CAUSA RADICE
		if (AppConstants.MODULO_CAUSA_RADICE() && survey.getROOT_CAUSE_ENABLED() && itemEdited.getSR_STATUS() == 2) {
			ArrayList<CausaRadice> all = dbMan.getCausaRadiceList(survey.getCHECKLIST_ID());
			if (all.size() > 0) {
				layout_causa_radice.setVisibility(View.VISIBLE);
				ll_causa_radice.removeAllViews();
				// crs stays a fresh CausaRadice when no entry matches the item's cause id. The id
				// test below then decides: an id of 0 or less shows the add button instead of a
				// cause row.
				CausaRadice crs = new CausaRadice();
				for (CausaRadice cr : all) {
					if (cr.getROOT_CAUSE_ID() == itemEdited.getROOT_CAUSE_ID()) {
						crs = cr;
						break;
					}
				}
				if (crs != null && crs.getROOT_CAUSE_ID() > 0)
					displayCausaFromID(crs);
				else
					addButton_causa_radice();
			} else
				layout_causa_radice.setVisibility(View.GONE);
		} else
			layout_causa_radice.setVisibility(View.GONE);
		// An empty who takes the first default that applies: the item's contact flag, the item's
		// custom value, the checklist's contact flag, then the checklist's custom value. If a
		// contact flag is set but puntoVendita is null, nothing is filled and the later defaults
		// are not tried. Each default replaces the recipient list with one entry marked sent.
		if (AppUtil.isEmptyString(CHI)) {
			if (item.getCHI_DEF_PDI()) {
				if (puntoVendita != null) {
					String contact_CHI = puntoVendita.getEMAIL();
					Destinatario dest = new Destinatario(contact_CHI, "", survey.getS_CHECKLIST_GUID(), item.getS_ITEM_GUID());
					dest.setSENT(true);
					ArrayList<Destinatario> dest_list = new ArrayList<Destinatario>();
					dest_list.add(dest);
					item.setSR_DESTINATARI(dest_list);
					et_chi.setText(contact_CHI);
				}
			} else if (!AppUtil.isEmptyString(item.getCUSTOM_CHI_DEF())) {
				String Custom_CHI = item.getCUSTOM_CHI_DEF();
				Destinatario dest = new Destinatario(Custom_CHI, "", survey.getS_CHECKLIST_GUID(), item.getS_ITEM_GUID());
				dest.setSENT(true);
				ArrayList<Destinatario> dest_list = new ArrayList<Destinatario>();
				dest_list.add(dest);
				item.setSR_DESTINATARI(dest_list);
				et_chi.setText(Custom_CHI);
			} else if (survey.getCHI_DEF_PDI()) {
				if (puntoVendita != null) {
					String contact_CHI = puntoVendita.getEMAIL();
					Destinatario dest = new Destinatario(contact_CHI, "", survey.getS_CHECKLIST_GUID(), item.getS_ITEM_GUID());
					dest.setSENT(true);
					ArrayList<Destinatario> dest_list = new ArrayList<Destinatario>();
					dest_list.add(dest);
					item.setSR_DESTINATARI(dest_list);
					et_chi.setText(contact_CHI);
				}
			} else if (!AppUtil.isEmptyString(survey.getCUSTOM_CHI_DEF())) {
				String Custom_CHI = survey.getCUSTOM_CHI_DEF();
				Destinatario dest = new Destinatario(Custom_CHI, "", survey.getS_CHECKLIST_GUID(), item.getS_ITEM_GUID());
				dest.setSENT(true);
				ArrayList<Destinatario> dest_list = new ArrayList<Destinatario>();
				dest_list.add(dest);
				item.setSR_DESTINATARI(dest_list);
				et_chi.setText(Custom_CHI);
			} else
				et_chi.setText(CHI);
		} else
			et_chi.setText(CHI);

		et_cosa.setText(COSA);
		et_frequenza.setText(FREQ);
		// Calendar starts from now; the locale affects week fields only, not the day arithmetic
		// below.
		Calendar c = Calendar.getInstance(Locale.ITALIAN);
		// An item with S_IS_LEGO set that hasn't been displayed ignores any stored date and takes
		// only the default offset. With QUANDO_DEF 7, today plus 7 days is shown; a negative
		// QUANDO_DEF sets no date.
		if (item.S_IS_LEGO && !item.SR_IS_DISPLAYED) {
			// per le domande LEGO non ancora visualizzate si applica solo la data di default
			if ((DATE == null || DATE.trim().length() <= 0) && survey.getQUANDO_DEF() >= 0) {
				c.add(Calendar.DAY_OF_MONTH, survey.getQUANDO_DEF());
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				updateDisplay();
			}
		} else {
			if (DATE != null && DATE.trim().length() > 0) {

				// The stored date is epoch milliseconds as text, the same form saveData writes;
				// other text makes parseLong throw NumberFormatException.
				c.setTimeInMillis(Long.parseLong(DATE));
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				updateDisplay();
			} else {
				if (DATE == null || DATE.trim().length() <= 0) {
					if (survey.getQUANDO_DEF() >= 0) {
						c.add(Calendar.DAY_OF_MONTH, survey.getQUANDO_DEF());
						mYear = c.get(Calendar.YEAR);
						mMonth = c.get(Calendar.MONTH);
						mDay = c.get(Calendar.DAY_OF_MONTH);
						c.set(Calendar.HOUR_OF_DAY, 23);
						c.set(Calendar.MINUTE, 59);
						c.set(Calendar.SECOND, 59);
						updateDisplay();
					}
				}
			}
		}

		// Stored priority 0, 1 or 2 selects low, medium or high; any other value, such as -1,
		// leaves no choice. This runs before the change listener is attached, so loading doesn't
		// trigger a save.
		switch (PRIOR) {
			case 0:
				rg_priorit.check(R.id.rb_bassa);
				break;
			case 1:
				rg_priorit.check(R.id.rb_media);
				break;
			case 2:
				rg_priorit.check(R.id.rb_alta);
				break;
			default:
				rg_priorit.clearCheck();
				break;
		}

		// Foto semplici
		String[] guidArray = item.getS_FOTO().split(";");
		// The empty-string test is needed because "".split(";") gives one empty element. For
		// "g1;;g2" the split gives "g1", "" and "g2", and the empty GUID is skipped.
		if (!item.getS_FOTO().equals("") && (guidArray != null) && (guidArray.length > 0)) {
			ll_foto.removeAllViews();
			for (String fotoGUID : guidArray) {
				if (!AppUtil.isEmpty(fotoGUID))
					displayImageFromGUID(fotoGUID);
			}
		} else
			layout_foto.setVisibility(View.GONE);

		// Video semplici
		String[] guidArrayVideo = item.getS_VIDEO().split(";");
		if (!item.getS_VIDEO().equals("") && (guidArrayVideo != null) && (guidArrayVideo.length > 0)) {
			ll_video.removeAllViews();
			for (String videoGUID : guidArrayVideo) {
				if (!AppUtil.isEmpty(videoGUID))
					displayVideoFromGUID(videoGUID);
			}
		} else
			layout_video.setVisibility(View.GONE);

		// Barcode
		if (!AppUtil.isEmptyString(item.getS_BARCODE())) {
			tv_barcode.setText(item.getS_BARCODE());
			tv_barcode.setVisibility(View.VISIBLE);
		} else
			layout_barcode.setVisibility(View.GONE);

		// Imposto lo stato della view in READ_ONLY | EDITABLE
		if (READ_ONLY) {
			// Se è in READ_ONLY disabilito tutti i controlli
			et_chi.setEnabled(false);
			et_quando.setOnClickListener(null);
			et_cosa.setEnabled(false);
			et_frequenza.setEnabled(false);
			et_quando.setEnabled(false);
			et_quando.setOnClickListener(null);
			b_risolto_subito.setVisibility(View.GONE);
			b_salva.setVisibility(View.GONE);
			// Disabling a RadioGroup doesn't disable its buttons, so each child is disabled as
			// well.
			rg_priorit.setEnabled(false);
			for (int i = 0; i < rg_priorit.getChildCount(); i++) {
				rg_priorit.getChildAt(i).setEnabled(false);
			}
		}

		// Mostro al risposta
		SetResponse(itemEdited);

		// Controllo se ci sono le sezioni dei commenti e delle foto (off/on)
		if (layout_commento.getVisibility() == View.GONE && layout_foto.getVisibility() == View.GONE
				&& layout_video.getVisibility() == View.GONE && layout_barcode.getVisibility() == View.GONE) {
			// The separator is hidden only when comment, photo, video and barcode sections are all
			// gone.
			sep2.setVisibility(View.GONE);
		}
		// Attached after the initial check, so only the user's later changes save.
		rg_priorit.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				submit();
			}
		});
		if (AppConstants.MODULO_NASCONDI_FREQUENZA())
			ll_frequenza.setVisibility(View.GONE);
		else
			ll_frequenza.setVisibility(View.VISIBLE);

		if (AppConstants.MODULO_NASCONDI_PRIORITA())
			ll_priorita.setVisibility(View.GONE);
		else
			ll_priorita.setVisibility(View.VISIBLE);

		// The same button choice is repeated after "solved now" and in submit. Delegation comes
		// first, then close checklist if the plan is complete. Otherwise it offers a partial send
		// if the checklist wasn't sent partially and the module is on, or close when no field is
		// required. Failing all of these, the button is hidden.
		if (AppConstants.CANDELEGATE()) {
			((ActActionPlan) getActivity()).setButton(survey, getString(R.string.DELEGA), ActDelegateSurvey.class, false);
		} else {
			((ActActionPlan) getActivity()).hideButtonDelega();
		}
		//INVIA CHECKLIST PARZIALE
		if (actionPlanIsCompleted()) {
			// " Chiudi checklist " label
			((ActActionPlan) getActivity()).setButton(survey, getString(R.string.chiudi_checklist), ActSendSurvey.class, false);
		} else {
			if (!survey.getS_INVIATO_PARZIALE() && AppConstants.MODULO_INVIO_PARZIALE()) {
				// " Invia checklist parziale
				((ActActionPlan) getActivity()).setButton(survey, getString(R.string.invia_cl_parziale), ActSendSurvey.class, true);
			} else {
				// se ci sono TDN e OBBLIGATORI NON DISPLAYED (.. vedi actionPlanIsCompleted())
				if (!survey.getWHO_REQUIRED() && !survey.getWHAT_REQUIRED() && !survey.getWHEN_REQUIRED()) {
					((ActActionPlan) getActivity()).setButton(survey, getString(R.string.chiudi_checklist),
							ActSendSurvey.class, false);
				} else {
					((ActActionPlan) getActivity()).hideButton();
				}

			}
		}
	}

	/**
	 * Item types 0 and 1 hide the answer block. Types 2, 4 and 8 show the number, and 5, 6, 7, 9
	 * and 10 show the text value. Type 3 shows minutes:seconds: 125 becomes "2:5", since seconds
	 * aren't padded. Type 11 shows hh:mm:ss, and type 12 shows the text of the first selected
	 * answer. Any other type leaves the text as the layout set it.
	 */
	private void SetResponse(Item it) {
		if (it.getITEM_TYPE() <= 1) {
			layout_risposta.setVisibility(View.GONE);
			sep1.setVisibility(View.GONE);
		} else {
			layout_risposta.setVisibility(View.VISIBLE);
			sep1.setVisibility(View.VISIBLE);
			// Carico la risposta
			String VALORESTRING = it.getS_VALORESTRING();
			double VALORE = it.getS_VALORE();
			int ITEM_TYPE = it.getITEM_TYPE();
			if (ITEM_TYPE == 2) {
				// String.valueOf of a double keeps the decimal part, so a value of 3 shows as
				// "3.0".
				tv_risposta.setText(String.valueOf(VALORE));
			} else if (ITEM_TYPE == 3) {
				if (VALORE > 0) {
					double VALORE_m = ((double) VALORE / 60.0);
					int minutes = ((int) VALORE_m);
					int secondi = ((int) VALORE) % 60;
					tv_risposta.setText(String.valueOf(minutes) + ":" + secondi);
				} else
					tv_risposta.setText(String.valueOf(VALORE));
			} else if (ITEM_TYPE == 4) {
				tv_risposta.setText(String.valueOf(VALORE));
			} else if (ITEM_TYPE == 5) {
				tv_risposta.setText(VALORESTRING);
			} else if (ITEM_TYPE == 6) {
				tv_risposta.setText(VALORESTRING);
			} else if (ITEM_TYPE == 7) {
				tv_risposta.setText(VALORESTRING);
			} else if (ITEM_TYPE == 8) {
				tv_risposta.setText(String.valueOf(VALORE));
			} else if (ITEM_TYPE == 9) {
				tv_risposta.setText(VALORESTRING);
			} else if (ITEM_TYPE == 10) {
				tv_risposta.setText(VALORESTRING);
			}
			// Worked case for 3725 seconds: hours 3725/3600 is 1, minutes (3725 % 3600) / 60 is 2,
			// seconds 125 % 60 is 5, giving "01:02:05". Zero or negative values show as the plain
			// number.
			if (ITEM_TYPE == 11) {
				if (VALORE > 0) {
					// formato hh:mm:ss
					double VALORE_H = (VALORE / 3600.0);
					double VALORE_M = VALORE;

					VALORE_M = (int) (VALORE_M % 3600);
					VALORE_M = (int) (VALORE_M / 60);

					int secondi = (int) (VALORE % 3600) % 60;
					tv_risposta.setText(String.format("%02d", (int) VALORE_H) + ":" + String.format("%02d", (int) VALORE_M)
							+ ":" + String.format("%02d", secondi));
				} else
					tv_risposta.setText(String.valueOf(VALORE));
			}
			if (ITEM_TYPE == 12) {
				ArrayList<Itemanswers> aa = (ArrayList<Itemanswers>) it.getITEMANSWERS();
				for (int i = 0; i < aa.size(); i++) {
					if (aa.get(i).getS_SELECTED()) {
						tv_risposta.setText(aa.get(i).getTESTO());
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds the date from mYear, mMonth and mDay and writes it as dd/MM/yyyy. dateIsCorrect later
	 * parses this same text back, so the two formats must stay identical.
	 */
	protected void updateDisplay() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, mYear);
		c.set(Calendar.MONTH, mMonth);
		c.set(Calendar.DAY_OF_MONTH, mDay);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		et_quando.setText(formatter.format(c.getTime()));

	}

	/**
	 * A picked date is stored, shown, and saved at once through submit.
	 */
	protected DatePickerDialog.OnDateSetListener mDateSetListener =

			new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					mYear = year;
					mMonth = monthOfYear;
					mDay = dayOfMonth;
					updateDisplay();
					submit();
				}
			};

	/**
	 * Tries the photo stored on the device first. Otherwise it builds a remote URL by putting the
	 * first GUID character, the second character and the rest into the format's three
	 * placeholders; "abcdef" gives "a", "b" and "cdef". ImageLoader then loads that URL into the
	 * view asynchronously.
	 */
	private void displayImageFromGUID(String fotoGUID) {
		if (fotoGUID != null && !AppUtil.isEmpty(fotoGUID)) {
			// this is the image view which will display the images
			final ImageView img = new ImageView(((ActActionPlan) this.getActivity()));
			// set the image guid tag, so that it can be identified when
			// clicked on the image
			img.setTag(fotoGUID);
			// setting image size and layout as required
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dpToPx(85), dpToPx(85));
			// The size is converted from dp but the margins are raw pixels.
			p.setMargins(0, 0, 10, 10);
			img.setLayoutParams(p);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap bitmap = UtilStoredFiles.getPhotoFromGUID((ActBase) this.getActivity(), fotoGUID);
			if (bitmap != null) {
				@SuppressWarnings("deprecation")
				BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap);
				img.setBackground(ob);
			} else {
				String directory = "";
				directory += fotoGUID.charAt(0);
				String firstDig = directory;
				directory = "";
				directory += fotoGUID.charAt(1);
				String secondDig = directory;
				String otherDigs = fotoGUID.substring(2);
				String urlImage = String.format(AppUtil.getPhotoUrl(((ActActionPlan) this.getActivity())), firstDig, secondDig, otherDigs);
				ImageLoader.getInstance().displayImage(urlImage, img);
			}
			// adding image to the viewholder
			ll_foto.addView(img);
			img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					intent = new Intent(_context, ActShowImage.class);
					// The viewer gets the whole item as JSON plus the chosen GUID, and ONLY-SHOW
					// stops it from changing the photos.
					intent.putExtra("guid-image", gson.toJson(itemEdited));
					intent.putExtra("guid-image-id", fotoGUID);
					// imposto il ONLY-SHOW a true, così evito di far
					// aggiungere/cancellare le foto
					intent.putExtra("ONLY-SHOW", true);
					startActivity(intent);
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private void displayVideoFromGUID(String videoGUID) {
		if (videoGUID != null && !AppUtil.isEmpty(videoGUID)) {
			// this is the image view which will display the images
			final ImageView img = new ImageView(((ActActionPlan) this.getActivity()));
			// set the image guid tag, so that it can be identified when
			// clicked on the image
			img.setTag(videoGUID);

			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dpToPx(85), dpToPx(85));
			p.setMargins(0, 0, 10, 10);
			img.setLayoutParams(p);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			File videoFile = UtilStoredFiles.getVideoFromGUID((ActBase) this.getActivity(), videoGUID);
			if (videoFile != null) {
				Bitmap b = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), Thumbnails.MINI_KIND);
				BitmapDrawable ob = new BitmapDrawable(getResources(), b);
				img.setBackground(ob);
			} else if (videoGUID != null && !AppUtil.isEmpty(videoGUID)) {
				String directory = "";
				directory += videoGUID.charAt(0);
				String firstDig = directory;
				directory = "";
				directory += videoGUID.charAt(1);
				String secondDig = directory;
				String otherDigs = videoGUID.substring(2);
				String urlImage = String.format(AppUtil.getVideoThumbUrl(((ActActionPlan) this.getActivity())), firstDig, secondDig,
						otherDigs);
				ImageLoader.getInstance().displayImage(urlImage, img);
			}
			// adding image to the viewholder

			img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					intent = new Intent(_context, ActShowVideo.class);
					intent.putExtra("guid-image", gson.toJson(itemEdited));
					intent.putExtra("guid-image-id", videoGUID);
					startActivity(intent);
				}
			});
			ll_video.addView(img);
		}
	}

	/**
	 * Dispatches every click by view id: the recipient dialog's add and cancel buttons, "solved
	 * now", save, the who field with the add-recipient button, and the date field.
	 */
	@Override
	public void onClick(View v) {
		Boolean bSenderFound;
		switch (v.getId()) {
			case R.id.b_add:
				// questa riga accetta la stringa maiuscola e fa il trim
				// (toglie gli spazi))
				String _dialog_et_name = dialog_et_name.getText().toString().toLowerCase().trim().replace(" ", "");
				if (!AppUtil.isEmpty(_dialog_et_name) && AppUtil.isValidEmail(_dialog_et_name)) {
					Destinatario dest = new Destinatario(_dialog_et_name, "", survey.getS_CHECKLIST_GUID(),
							itemEdited.getS_ITEM_GUID());
					dest.setSENT(true);
					ArrayList<Destinatario> dest_list = new ArrayList<Destinatario>();
					dest_list.add(dest);
					itemEdited.setSR_DESTINATARI(dest_list);

					et_chi.setText(_dialog_et_name);

					// The new who text is saved at once; then the dialog is closed and the
					// recipient list refilled.
					submit();
					if (AppUtil.dialog != null) {
						AppUtil.dialog.dismiss();
						ResetAfterDestDialog();
					}
				} else {
					Toast toast = Toast.makeText(((ActActionPlan) this.getActivity()),
							(int) R.string.dialog_label_error_send_survay, Toast.LENGTH_LONG);
					toast.show();
				}
				break;
			case R.id.b_cancel:
				if (AppUtil.dialog != null) {
					AppUtil.dialog.dismiss();
					ResetAfterDestDialog();
				}
				break;
			// saveData runs first so the required-field checks read the current text. With the
			// mandatory-fields module on, any missing required field sends the item to status 0,
			// and otherwise the button toggles between 2 and 1. With the module off, the required
			// checks apply only when leaving status 2; moving to status 2 has no checks. The
			// root-cause section and the host buttons are updated afterwards in both cases.
			case R.id.b_risolto_subito:
				// first close keyboard
				AppUtil.CloseKeyboard(((ActActionPlan) this.getActivity()));
				if (!surveyIsCompleted && !READ_ONLY) {
					saveData();
					//Modulo CAUSA RADICE
					if (AppConstants.MODULO_CAUSA_RADICE() && survey.getROOT_CAUSE_ENABLED() ) {
						ll_causa_radice.setVisibility(View.VISIBLE);
					} else {
						ll_causa_radice.setVisibility(View.GONE);					
					}
					
					if (AppConstants.MODULO_PDA_RISOLTO_SUBITO_CHI_COSA_QUANDO_OBBLIGATORI()) {
						// A missing required field resets the status to 0 even when the item was
						// at status 2, and the checklist is saved with that status.
						if (survey.getWHAT_REQUIRED() && AppUtil.isEmpty(itemEdited.getSR_COSA())) {
							itemEdited.setSR_STATUS(0);
							b_risolto_subito.setText(R.string.label_pda_solved_now);
							((ActActionPlan) this.getActivity()).saveSurvey(survey);
							Toast.makeText(((ActActionPlan) this.getActivity()),
									getString(R.string.dialog_label_empty_params), Toast.LENGTH_SHORT).show();
						} else if (survey.getWHO_REQUIRED() && AppUtil.isEmpty(itemEdited.getSR_CHI())) {
							itemEdited.setSR_STATUS(0);
							b_risolto_subito.setText(R.string.label_pda_solved_now);
							((ActActionPlan) this.getActivity()).saveSurvey(survey);
							Toast.makeText(((ActActionPlan) this.getActivity()),
									getString(R.string.dialog_label_empty_params), Toast.LENGTH_SHORT).show();
						} else if (survey.getWHEN_REQUIRED() && AppUtil.isEmpty(itemEdited.getSR_QUANDO())) {
							itemEdited.setSR_STATUS(0);
							b_risolto_subito.setText(R.string.label_pda_solved_now);
							((ActActionPlan) this.getActivity()).saveSurvey(survey);
							Toast.makeText(((ActActionPlan) this.getActivity()),
									getString(R.string.dialog_label_empty_params), Toast.LENGTH_SHORT).show();
						} else {
							// With every required field filled, status 2 becomes 1 and any other
							// status becomes 2. Both mark the item displayed and save the
							// checklist.
							if (itemEdited.getSR_STATUS() == 2) {
									b_risolto_subito.setText(R.string.label_pda_solved_now);
									itemEdited.setSR_STATUS(1);
									itemEdited.setSR_IS_DISPLAYED(true);
									((ActActionPlan) this.getActivity()).saveSurvey(survey);
	
								// The screen goes back after 500 ms only when both the root-cause
								// module and the checklist's root-cause flag are off; otherwise it
								// stays open.
								if (!AppConstants.MODULO_CAUSA_RADICE() && !survey.getROOT_CAUSE_ENABLED()) {
									Handler h = new Handler();
									h.postDelayed(new Runnable() {
										@Override
										public void run() {
											((ActActionPlan) getActivity()).onBackPressed();
										}
									}, 500);
								}
							} else {
								b_risolto_subito.setText(R.string.label_pda_solved_now_not);
								itemEdited.setSR_STATUS(2);
								itemEdited.setSR_IS_DISPLAYED(true);
								((ActActionPlan) this.getActivity()).saveSurvey(survey);
	
								if (!AppConstants.MODULO_CAUSA_RADICE() && !survey.getROOT_CAUSE_ENABLED()) {
									Handler h = new Handler();
									h.postDelayed(new Runnable() {
										@Override
										public void run() {
											((ActActionPlan) getActivity()).onBackPressed();
										}
									}, 500);
								}
							}
						}
					} else {
					// Without the module, an item leaving status 2 with a missing required field
					// drops to 0 instead of 1.
					if (itemEdited.getSR_STATUS() == 2) {
							b_risolto_subito.setText(R.string.label_pda_solved_now);
							if (survey.getWHAT_REQUIRED() && AppUtil.isEmpty(itemEdited.getSR_COSA())) {
								itemEdited.setSR_STATUS(0);
								b_risolto_subito.setText(R.string.label_pda_solved_now);
								((ActActionPlan) this.getActivity()).saveSurvey(survey);
								Toast.makeText(((ActActionPlan) this.getActivity()),
										getString(R.string.dialog_label_empty_params), Toast.LENGTH_SHORT).show();
							} else if (survey.getWHO_REQUIRED() && AppUtil.isEmpty(itemEdited.getSR_CHI())) {
								itemEdited.setSR_STATUS(0);
								b_risolto_subito.setText(R.string.label_pda_solved_now);
								((ActActionPlan) this.getActivity()).saveSurvey(survey);
								Toast.makeText(((ActActionPlan) this.getActivity()),
										getString(R.string.dialog_label_empty_params), Toast.LENGTH_SHORT).show();
							} else if (survey.getWHEN_REQUIRED() && AppUtil.isEmpty(itemEdited.getSR_QUANDO())) {
								itemEdited.setSR_STATUS(0);
								b_risolto_subito.setText(R.string.label_pda_solved_now);
								((ActActionPlan) this.getActivity()).saveSurvey(survey);
								Toast.makeText(((ActActionPlan) this.getActivity()),
										getString(R.string.dialog_label_empty_params), Toast.LENGTH_SHORT).show();
							} else {
								if (itemEdited.getSR_STATUS() == 2) {
									b_risolto_subito.setText(R.string.label_pda_solved_now);
									itemEdited.setSR_STATUS(1);
									itemEdited.setSR_IS_DISPLAYED(true);
									((ActActionPlan) this.getActivity()).saveSurvey(survey);
	
								if (!AppConstants.MODULO_CAUSA_RADICE() && !survey.getROOT_CAUSE_ENABLED()) {
									Handler h = new Handler();
									h.postDelayed(new Runnable() {
										@Override
										public void run() {
											((ActActionPlan) getActivity()).onBackPressed();
										}
									}, 500);
								}
							} else {
								b_risolto_subito.setText(R.string.label_pda_solved_now_not);
								itemEdited.setSR_STATUS(2);
								itemEdited.setSR_IS_DISPLAYED(true);
								((ActActionPlan) this.getActivity()).saveSurvey(survey);
	
								if (!AppConstants.MODULO_CAUSA_RADICE() && !survey.getROOT_CAUSE_ENABLED()) {
									Handler h = new Handler();
									h.postDelayed(new Runnable() {
										@Override
										public void run() {
											((ActActionPlan) getActivity()).onBackPressed();
										}
									}, 500);
								}
							}
						}
					} else {
						// Example: an item at status 0 with an empty what field goes straight to 2
						// here, as this path checks no field.
						b_risolto_subito.setText(R.string.label_pda_solved_now_not);
						itemEdited.setSR_STATUS(2);
						itemEdited.setSR_IS_DISPLAYED(true);
						((ActActionPlan) this.getActivity()).saveSurvey(survey);
	
						if (!AppConstants.MODULO_CAUSA_RADICE() && !survey.getROOT_CAUSE_ENABLED()) {
							Handler h = new Handler();
							h.postDelayed(new Runnable() {
								@Override
								public void run() {
									((ActActionPlan) getActivity()).onBackPressed();
								}
							}, 500);
						}
					}
				}

				// When root causes are on and the item is at status 2, the section is shown, with
				// the add button if no cause is set. In every other case the cause id is cleared
				// to -1 and saved.
				if (AppConstants.MODULO_CAUSA_RADICE() && survey.getROOT_CAUSE_ENABLED()) {
					//Modulo CAUSA RADICE
					if (itemEdited.getSR_STATUS() == 2) {
						layout_causa_radice.setVisibility(View.VISIBLE);
						if (itemEdited.getROOT_CAUSE_ID() <= 0){
							ll_causa_radice.removeAllViews();
							addButton_causa_radice();
						}
					} else {
						itemEdited.setROOT_CAUSE_ID(-1);
						submit();
						layout_causa_radice.setVisibility(View.GONE);
					}
				} else {
					itemEdited.setROOT_CAUSE_ID(-1);
					submit();
					layout_causa_radice.setVisibility(View.GONE);
				}
				//END Causa radice
				((ActionPlanListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.item_list)).UpdateList();
				// Host buttons are recomputed because the status change can complete or reopen the
				// plan.
				if (AppConstants.CANDELEGATE()) {
					((ActActionPlan) getActivity()).setButton(survey, getString(R.string.DELEGA), ActDelegateSurvey.class, false);
				} else
					((ActActionPlan) getActivity()).hideButtonDelega();
				if (actionPlanIsCompleted()) {
					((ActActionPlan) getActivity()).setButton(survey, getString(R.string.chiudi_checklist), ActSendSurvey.class, false);
				} else {
					if (!survey.getS_INVIATO_PARZIALE() && AppConstants.MODULO_INVIO_PARZIALE()) {
						((ActActionPlan) getActivity()).setButton(survey, getString(R.string.invia_cl_parziale), ActSendSurvey.class, true);
					} else {
						if (!survey.getWHO_REQUIRED() && !survey.getWHAT_REQUIRED() && !survey.getWHEN_REQUIRED()) {
							((ActActionPlan) getActivity()).setButton(survey, getString(R.string.chiudi_checklist), ActSendSurvey.class, false);
						} else {
							((ActActionPlan) getActivity()).hideButton();
						}
					}
				}
				}
				break;
			case R.id.b_salva:
				// Saves, then leaves through the host's back handling.
				submit();
				((ActActionPlan) this.getActivity()).onBackPressed();

				break;
			// "who" is the item's one recipient, so adding a recipient is choosing "who"
			case R.id.b_aggiungi_partecipanti:
			case R.id.et_chi:
				// Missing checklist or contact gives -1, which is also the key used when entries
				// are written in saveData.
				int _checklistid = -1;
				if (survey != null) {
					_checklistid = survey.getCHECKLIST_ID();
				}
				int _contactid = -1;
				if (puntoVendita != null) {
					_contactid = puntoVendita.getCONTACT_ID();
				}
				// 1 - controllo se è presente il JSON per cui se si allogo le
				// view dei contatti
				if (FileManager.isFilePresent(((ActActionPlan) this.getActivity()), "frequentcontact.json")) {
					// cerco un contatto frequente per questa checklist e questo punto vendita
					String retrievedFrequentContact = FileManager.read(((ActActionPlan) this.getActivity()),
							"frequentcontact.json");
					try {
						List<FrequentContact> frequentContacts = null;
						frequentContacts = FrequentContactFactory.createFromJson(retrievedFrequentContact);
						bSenderFound = false;
						// A stored entry for this checklist and contact with a non-empty email
						// adds the frequent-contacts option. The raw JSON text is passed on, so
						// the frequent list parses it again.
						if (frequentContacts != null && frequentContacts.size() > 0) {
							for (FrequentContact fc : frequentContacts) {
								if (fc.getCHECKLIST_ID() == _checklistid && fc.getCONTACT_ID() == _contactid
										&& !fc.getEMAIL().equals("")) {
									fc.setRATE(fc.getRATE() + 1);
									bSenderFound = true;
									break;
								}
							}
							if (bSenderFound)
								chi_scelta_tripla(retrievedFrequentContact);
							else {
								chi_scelta_doppia();
							}
						} else {
							chi_scelta_doppia();
						}
					} catch (FrequentContactFactory.Exception e1) {
						e1.printStackTrace();
						chi_scelta_doppia();
					}
				} else {
					// passo all'utente due possibilità: inserire manualmente o
					// selezionare dai contatti
					chi_scelta_doppia();
				}

				break;
			// With a date shown, a menu offers a new date or a reset; with none, the picker opens
			// directly.
			case R.id.et_quando:
				if (!et_quando.getText().toString().equals("")) {

					CharSequence[] colors = { getString(R.string.inserisci_data), "Reset" };
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(),
							R.style.Theme_AppCompat_Light));
					builder.setTitle(R.string.seleziona_opzione);
					builder.setItems(colors, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									if (dp == null) {
										dp = new DatePickerDialog((ActActionPlan) getActivity(), mDateSetListener, mYear, mMonth,
												mDay);
										// The minimum is one second before creation, so the
										// current day is still selectable but earlier days are
										// not.
										dp.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
									}
									if (!dp.isShowing()) {
										dp.show();
									}
									break;
								case 1:
									// Clearing the text makes dateIsCorrect fail in saveData, so
									// the saved date stays empty after submit.
									et_quando.setText("");
									itemEdited.setSR_QUANDO("");
									submit();
									break;
								default:
									break;
							}
						}
					});
					builder.show();
				} else {
					if (dp == null) {
						dp = new DatePickerDialog((ActActionPlan) this.getActivity(), mDateSetListener, mYear, mMonth, mDay);
						dp.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
					}
					if (!dp.isShowing()) {
						dp.show();

					}
				}
				break;
		}
	}

	/**
	 * The list positions map to actions: 0 manual entry, 1 phone contacts. A third "Reset" entry,
	 * index 2, is offered only when a who value is shown.
	 */
	private void chi_scelta_doppia() {
		if (et_chi.getText().toString().equals("")) {
			CharSequence[] colors = { getString(R.string.inserisci_manualmente), getString(R.string.seleziona_dai_contatti) };
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(),
					R.style.Theme_AppCompat_Light));
			builder.setTitle(R.string.seleziona_opzione);
			builder.setItems(colors, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							doInsertEmail();
							break;
						case 1:
							// qui richiamo la rubrica del telefono
							doLaunchContactPicker();
							break;
						default:
							break;
					}
				}
			});
			builder.show();
		} else {
			CharSequence[] colors = { getString(R.string.inserisci_manualmente), getString(R.string.seleziona_dai_contatti),
					"Reset" };
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(),
					R.style.Theme_AppCompat_Light));
			builder.setTitle(R.string.seleziona_opzione);
			builder.setItems(colors, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							doInsertEmail();
							break;
						case 1:
							// qui richiamo la rubrica del telefono
							doLaunchContactPicker();
							break;
						case 2:
							cancelEmail();
							break;
						default:
							break;
					}
				}
			});
			builder.show();

		}
	}

	/**
	 * Like chi_scelta_doppia, with frequent contacts at index 2, which moves "Reset" to index 3.
	 */
	private void chi_scelta_tripla(final String retrievedFrequentContact) {
		if (et_chi.getText().toString().equals("")) {
			CharSequence[] colors = { getString(R.string.inserisci_manualmente), getString(R.string.seleziona_dai_contatti),
					getString(R.string.seleziona_dai_contatti_frequenti) };
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(),
					R.style.Theme_AppCompat_Light));
			builder.setTitle(R.string.seleziona_opzione);
			builder.setItems(colors, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							doInsertEmail();
							break;
						case 1:
							// qui richiamo la rubrica del telefono
							doLaunchContactPicker();
							break;
						case 2:
							doLaunchFrequentContacts(retrievedFrequentContact);
							break;
						default:
							break;
					}
				}
			});
			builder.show();
		} else {
			CharSequence[] colors = { getString(R.string.inserisci_manualmente), getString(R.string.seleziona_dai_contatti),
					getString(R.string.seleziona_dai_contatti_frequenti), "Reset" };
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(),
					R.style.Theme_AppCompat_Light));
			builder.setTitle(R.string.seleziona_opzione);
			builder.setItems(colors, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							doInsertEmail();
							break;
						case 1:
							// qui richiamo la rubrica del telefono
							doLaunchContactPicker();
							break;
						case 2:
							// lista delle email usate di frequente
							doLaunchFrequentContacts(retrievedFrequentContact);
							break;
						case 3:
							cancelEmail(); // azzera il chi
							break;
						default:
							break;
					}
				}
			});
			builder.show();
		}
	}

	public void cancelEmail() {
		// azzero innanzitutto la sua view
		et_chi.setText("");
		// A null list leaves the recipient list empty after ResetAfterDestDialog. saveData then
		// stores an empty who and skips the frequent-contact update.
		itemEdited.setSR_DESTINATARI(null);
		submit();

		if (AppUtil.dialog != null) {
			AppUtil.dialog.dismiss();
			ResetAfterDestDialog();
		}

	}

	/**
	 * The dialog's buttons use this fragment as their listener, so add and cancel are handled by
	 * the b_add and b_cancel cases of onClick.
	 */
	public void doInsertEmail() {
		dialog = AppUtil.showCustomDialog(((ActActionPlan) this.getActivity()), R.layout.dialog_layout_add_recipient,
				R.string.label_dialog_title_recipient);
		// apro automaticamente la tastiera
		dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog_et_name = (EditText) dialog.findViewById(R.id.et_name);
		dialog_et_cognome = (EditText) dialog.findViewById(R.id.et_cognome);
		b_search = (View) dialog.findViewById(R.id.b_search);
		b_search.setOnClickListener(this);

		Button b_cancel = (Button) dialog.findViewById(R.id.b_cancel);
		b_cancel.setOnClickListener(this);

		Button b_add = (Button) dialog.findViewById(R.id.b_add);
		b_add.setOnClickListener(this);
	}

	public void doLaunchContactPicker() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
		// Called through the fragment, so the picked email row comes back to this fragment's
		// onActivityResult with code 20.
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}

	/**
	 * Shows the stored emails for this checklist and contact, sorted by rate. A tap on a valid
	 * email makes it the single recipient, saves it, and closes the dialog.
	 */
	public void doLaunchFrequentContacts(String retrievedFrequentContact) {
		dialog = AppUtil.showCustomDialog(((ActActionPlan) this.getActivity()), R.layout.layout_act_frequent_contact,
				R.string.label_dialog_title_recipient);

		ListView frequent_contacts_list = (ListView) dialog.findViewById(R.id.lv_frequent_contacts);

		List<FrequentContact> frequentContacts = null;
		try {
			// 1 - leggere e processare il file JSON
			// 2 - tenere solo le email di questo punto vendita e di questa checklist
			String _email = "";
			int _checklistid = -1;
			if (survey != null) {
				_checklistid = survey.getCHECKLIST_ID();
			}
			int _contactid = -1;
			if (puntoVendita != null) {
				_contactid = puntoVendita.getCONTACT_ID();
			}
			frequentContacts = FrequentContactFactory.createFromJson(retrievedFrequentContact);
			// 3 - a questo punto li processo per visualizare solo quei
			// frequentconact giusti per questa checklist
			ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			// Only entries whose checklist and contact ids both match, and whose email isn't
			// empty, are listed.
			for (FrequentContact f : frequentContacts) {
				if (_checklistid == f.getCHECKLIST_ID() && _contactid == f.getCONTACT_ID()
						&& (!f.getEMAIL().equals(""))) {
					_email = f.getEMAIL();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("email", _email);
					map.put("rate", f.getRATE());
					data.add(map);
				}
			}
			if (data != null && data.size() > 0) {
				// ordino per rate in ordine decrescente
				Collections.sort(data, new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> map1, Map<String, Object> map2) {
						// The comparator compares the rates' text forms, m2 against m1, giving
						// descending text order.
						if (map1.get("rate") != null && map1.get("rate") != null) {
							String m1 = map1.get("rate").toString();
							String m2 = map2.get("rate").toString();
							return m2.compareTo(m1);
						} else if (map1.get("rate") != null)
							return 1;
						else
							return -1;
					}
				});
				// SimpleAdapter shows each map's "email" value in the built-in one-line row.
				final SimpleAdapter adap_simple = new SimpleAdapter(((ActActionPlan) this.getActivity()), data,
						android.R.layout.simple_list_item_1, new String[] { "email" }, new int[] { android.R.id.text1 });
				frequent_contacts_list.setAdapter(adap_simple);
				frequent_contacts_list.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// getItem returns the map stored in data, which is a HashMap, so the cast
						// holds.
						String _email = (String) ((HashMap<String, Object>) parent.getAdapter().getItem(position)).get("email");
						// An invalid email is ignored with no message, and the dialog stays open.
						if (!AppUtil.isEmpty(_email) && AppUtil.isValidEmail(_email)) {
							Destinatario dest = new Destinatario(_email, "", survey.getS_CHECKLIST_GUID(),
									itemEdited.getS_ITEM_GUID());
							dest.setSENT(true);
							ArrayList<Destinatario> dest_list = new ArrayList<Destinatario>();
							dest_list.add(dest);
							itemEdited.setSR_DESTINATARI(dest_list);
							et_chi.setText(_email);
							submit();
							if (AppUtil.dialog != null) {
								AppUtil.dialog.dismiss();
								ResetAfterDestDialog();
							}
						}
					}
				});
			}

		} catch (FrequentContactFactory.Exception e) {
		}
	}

	/**
	 * The layout and title of the frequent-contact dialog are reused for the cause list. The
	 * picker lists getCausaRadiceActiveList, while initialize looks the stored id up in
	 * getCausaRadiceList.
	 */
	public void doLaunchCausaRadice() {
		dialog = AppUtil.showCustomDialog(((ActActionPlan) this.getActivity()), R.layout.layout_act_frequent_contact,
				R.string.label_dialog_title_recipient);
		ListView lista_causa_radice = (ListView) dialog.findViewById(R.id.lv_frequent_contacts);

		ArrayList<CausaRadice> causeList = dbMan.getCausaRadiceActiveList(survey.getCHECKLIST_ID());

		AdapterCausaRadice adapter = new AdapterCausaRadice(((ActActionPlan) this.getActivity()), android.R.layout.simple_list_item_1, causeList);
		lista_causa_radice.setAdapter(adapter);
		lista_causa_radice.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog closes first, then the section is cleared, the id stored and saved,
				// and the chosen cause row drawn.
				dialog.dismiss();
				ll_causa_radice.removeAllViews();
				CausaRadice value = ((CausaRadice) parent.getAdapter().getItem(position));
				// The id is cast to int to match setROOT_CAUSE_ID's parameter.
				itemEdited.setROOT_CAUSE_ID((int)value.getROOT_CAUSE_ID());
				submit();
				displayCausaFromID(value);
			}
		});
	}

	public void addButton_causa_radice() {
		final TextView button = new TextView(((ActActionPlan) this.getActivity()));
		// LayoutParams here is WindowManager.LayoutParams, whose MATCH_PARENT and WRAP_CONTENT
		// constants are inherited from ViewGroup.LayoutParams, so they hold the same values.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.setMargins(0, dpToPx(20), 0, 0);
		button.setLayoutParams(p);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(18);
		button.setTextColor(getResources().getColor(R.color.black));
		button.setText(getResources().getString(R.string.label_aggiungi_causa_radice));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doLaunchCausaRadice();
			}
		});
		ll_causa_radice.addView(button);
	}

	/**
	 * Draws the chosen cause as a rounded row with its title and a close icon. Closing asks for
	 * confirmation, then clears the id to -1, puts the add button back and saves.
	 */
	private void displayCausaFromID(CausaRadice cr) {
		if (cr != null) {
			LinearLayout lnlayout = new LinearLayout(((ActActionPlan) this.getActivity()));
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.setMargins(0, 0, 0, dpToPx(10));
			lnlayout.setLayoutParams(p);
			lnlayout.setGravity(Gravity.CENTER_VERTICAL);
			lnlayout.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
			lnlayout.setBackgroundDrawable(getResources().getDrawable((R.drawable.rounded_edittext)));
			lnlayout.setOrientation(LinearLayout.HORIZONTAL);

			ImageView img = new ImageView(((ActActionPlan) this.getActivity()));
			LinearLayout.LayoutParams imgP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imgP.setMargins(dpToPx(10), 0, 0, 0);
			img.setLayoutParams(imgP);
			img.setImageDrawable(getResources().getDrawable(R.drawable.ic_ico_closetext));

			TextView textview = new TextView(((ActActionPlan) this.getActivity()));
			textview.setTag(cr.getROOT_CAUSE_CODE());
			// Zero width with weight 1 lets the title take the space the icon leaves.
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(dpToPx(0), LayoutParams.WRAP_CONTENT, 1.0f);
			textview.setLayoutParams(ll);
			textview.setTextSize(18);
			textview.setTextColor(getResources().getColor(R.color.black));
			textview.setIncludeFontPadding(false);
			textview.setGravity(Gravity.CENTER_VERTICAL);
			textview.setText(cr.getTITLE());

			lnlayout.addView(textview);
			// The text is added before the icon, so the icon sits at the row's right end.
			lnlayout.addView(img);

			ll_causa_radice.addView(lnlayout);

			img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// No listener is given for the negative choice, so dismissing the dialog
					// changes nothing.
					AppUtil.showNormalDialog(getActivity(), getString(R.string.dialog_label_delete_causa_radice),
							getString(R.string.dialog_error_title), new Dialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									ll_causa_radice.removeAllViews();
									itemEdited.setROOT_CAUSE_ID(-1);
									addButton_causa_radice();
									submit();
								}
							}, null);
				}
			});
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent req) {

		// A result other than RESULT_OK is only logged.
		if (resultCode == Activity.RESULT_OK) {
			// RESULTCODE means the code returned from the activity, if I
			// selected the contact successfully
			switch (reqCode) {
				case (CONTACT_PICKER_RESULT):
					Cursor c = null;
					String email = "";
					try {
						Uri contactUri = req.getData();
						Log.v("", "Got a contact result: " + contactUri.toString());
						// get the contacts id from the Uri
						String id = contactUri.getLastPathSegment();
						Uri contactResultData = req.getData();
						// The picked URI points at one email row. A null projection returns all
						// its columns, and Email.DATA holds the address.
						c = ((ActActionPlan) this.getActivity()).getContentResolver().query(contactResultData, null, null,
								null, null);
						int nameIdx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						int valueIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
						if (c.moveToFirst()) {
							String display = c.getString(valueIdx);
							String name = c.getString(nameIdx);
							email = display;
							Log.v("", "Got email: " + email);
						} else {
							Log.w("", "No results");
						}
					} catch (Exception e) {
						Log.e("", "Failed to get email data", e);
					} finally {
						if (c != null) {
							c.close();
							c = null;
						}
						// This runs in finally, so after a query failure the empty email leads to
						// the error toast instead of a change.
						if (!AppUtil.isEmpty(email)) {
							if (AppUtil.isValidEmail(email)) {
								Destinatario dest = new Destinatario(email, "", survey.getS_CHECKLIST_GUID(),
										itemEdited.getS_ITEM_GUID());
								dest.setSENT(true);
								ArrayList<Destinatario> dest_list = new ArrayList<Destinatario>();
								dest_list.add(dest);
								itemEdited.setSR_DESTINATARI(dest_list);
								et_chi.setText(email);
								submit();
								if (AppUtil.dialog != null) {
									AppUtil.dialog.dismiss();
									ResetAfterDestDialog();
								}
							} else {
								Toast toast = Toast.makeText(((ActActionPlan) this.getActivity()),
										(int) R.string.dialog_label_error_send_survay, Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(((ActActionPlan) this.getActivity()),
									(int) R.string.dialog_label_error_send_survay, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					break;
			}
		} else {
			// gracefully handle failure
			Log.w("", "Warning: activity result not ok");
		}
	}

	/**
	 * The recipient list is refilled with the item's recipients, as the choice left them. The
	 * soft-input mode is set to hidden twice: now, and again after 100 ms. The dialog's own
	 * mode can override the first setting while it closes. The delayed step also scrolls the
	 * recipient block into view.
	 */
	protected void ResetAfterDestDialog() {
		// An empty adapter is refilled from the item, so a null list after cancelEmail leaves it
		// empty.
		adapter.clear();
		if (itemEdited.getSR_DESTINATARI() != null)
			adapter.addAll(itemEdited.getSR_DESTINATARI());
		AppUtil.getListViewSize(listview);
		((ActActionPlan) this.getActivity()).getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The runnable keeps the activity captured now, so the delayed step uses that same
		// activity.
		final Activity act = (ActActionPlan) this.getActivity();
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				((ActActionPlan) act).getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				AppUtil.CloseKeyboard(act);
				scrollView1.scrollTo(0, manage_partecipants.getBottom());
			}
		}, 100);

	}

	/**
	 * Funzione usata per salvare le modifiche effettuate sull'item in corso
	 * di modifica. Si hanno due modalità di salvataggio dell'item: la prima
	 * premendo su salva, la seconda premendo sul bottone "risolto subito"
	 */
	protected void submit() {
		// saveData runs first so the required checks see the current text. The keyboard closes
		// even in read-only mode, but there the item, though changed in memory by saveData, isn't
		// saved and the buttons aren't updated.
		saveData();
		AppUtil.CloseKeyboard(((ActActionPlan) this.getActivity()));
		if (!surveyIsCompleted && !READ_ONLY) {

			// Example: with "when" required and empty, an item at status 1 drops to 0 and is
			// marked not displayed; once filled, it goes back to 1.
			if (itemEdited.getSR_STATUS() != 2 || AppConstants.MODULO_PDA_RISOLTO_SUBITO_CHI_COSA_QUANDO_OBBLIGATORI()) { //se è risolvi subito non devo mettere 1 da nessuna parte... poi 2(rosso) c'è già
					if ((survey.getWHAT_REQUIRED() && AppUtil.isEmpty(itemEdited.getSR_COSA())) 
							|| (survey.getWHO_REQUIRED() && AppUtil.isEmpty(itemEdited.getSR_CHI()))
							|| (survey.getWHEN_REQUIRED() && AppUtil.isEmpty(itemEdited.getSR_QUANDO()))) {
						itemEdited.setSR_STATUS(0);
						b_risolto_subito.setText(R.string.label_pda_solved_now);
						itemEdited.setSR_IS_DISPLAYED(false);
						((ActActionPlan) this.getActivity()).saveSurvey(survey);
					} else {
						// With the module on, a status 2 item keeps 2 when the fields are
						// complete.
						if (itemEdited.getSR_STATUS() != 2) //se era 2 non devo modificarlo...
							itemEdited.setSR_STATUS(1);
						itemEdited.setSR_IS_DISPLAYED(true);
						((ActActionPlan) this.getActivity()).saveSurvey(survey);
					}
			} else {
				// Status 2 with the module off skips the required checks and only marks the item
				// displayed.
				itemEdited.setSR_IS_DISPLAYED(true);
				((ActActionPlan) this.getActivity()).saveSurvey(survey);
			}

			((ActionPlanListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.item_list)).UpdateList();
			if (AppConstants.CANDELEGATE()) {
				((ActActionPlan) getActivity()).setButton(survey, getString(R.string.DELEGA), ActDelegateSurvey.class, false);
			} else
				((ActActionPlan) getActivity()).hideButtonDelega();
			if (actionPlanIsCompleted()) {
				((ActActionPlan) getActivity()).setButton(survey, getString(R.string.chiudi_checklist),
						ActSendSurvey.class, false);
			} else {
				if (!survey.getS_INVIATO_PARZIALE() && AppConstants.MODULO_INVIO_PARZIALE()) {
					((ActActionPlan) getActivity()).setButton(survey, getString(R.string.invia_cl_parziale), ActSendSurvey.class,
							true);
				} else {
					if (!survey.getWHO_REQUIRED() && !survey.getWHAT_REQUIRED() && !survey.getWHEN_REQUIRED()) {
						((ActActionPlan) getActivity()).setButton(survey, getString(R.string.chiudi_checklist),
								ActSendSurvey.class, false);
					} else {
						((ActActionPlan) getActivity()).hideButton();
					}
				}
			}
		}

	}

	/**
	 * Copies the widgets into the item: the deadline as end-of-day milliseconds, the trimmed who,
	 * what and frequency, and the priority as 0 to 2, or -1 with none checked. It then records the
	 * who email in the frequent-contacts file.
	 */
	protected void saveData() {
		if (dateIsCorrect()) {
			// Example: mDay 5 and mMonth 0 give the 5th of January of mYear at 23:59:59 local
			// time, stored as decimal text that initialize can parse back.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, mYear);
			c.set(Calendar.MONTH, mMonth);
			c.set(Calendar.DAY_OF_MONTH, mDay);
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			SR_QUANDO = "" + c.getTimeInMillis();
		} else
			SR_QUANDO = "";
		SR_CHI = et_chi.getText().toString();
		SR_COSA = et_cosa.getText().toString();
		SR_FREQUENZA = et_frequenza.getText().toString();

		switch (rg_priorit.getCheckedRadioButtonId()) {
			case (R.id.rb_bassa):
				itemEdited.setSR_PRIORITA(0);
				break;
			case (R.id.rb_media):
				itemEdited.setSR_PRIORITA(1);
				break;
			case (R.id.rb_alta):
				itemEdited.setSR_PRIORITA(2);
				break;
			default:
				itemEdited.setSR_PRIORITA(-1);
				break;
		}

		// Aggiorno l'item corrente
		itemEdited.setSR_CHI(SR_CHI.trim());
		itemEdited.setSR_COSA(SR_COSA.trim());
		itemEdited.setSR_FREQUENZA(SR_FREQUENZA.trim());
		itemEdited.setSR_QUANDO(SR_QUANDO.trim());
		// Entries are keyed by email plus checklist id plus contact id. A new key starts at rate
		// 0, and each later save with the same who adds 1, so the second save of an email gives
		// rate 1. The whole list is written back each time.
		if (FileManager.isFilePresent(((ActActionPlan) this.getActivity()), "frequentcontact.json")) {
			// se chi è uguale a quella dell'email che ho salvato all'interno
			// del JSON allora incremento il rate
			String mittente = SR_CHI;
			int _checklistid = -1;
			if (survey != null) {
				_checklistid = survey.getCHECKLIST_ID();
			}
			int _contactid = -1;
			if (puntoVendita != null) {
				_contactid = puntoVendita.getCONTACT_ID();
			}
			String retrievedFrequentContact = FileManager.read(((ActActionPlan) this.getActivity()),
					"frequentcontact.json");
			try {
				List<FrequentContact> frequentContacts = null;
				frequentContacts = FrequentContactFactory.createFromJson(retrievedFrequentContact);
				boolean bSenderFound = false;
				/**
				 * se trovo l'elemento in frequent contact corrispondente
				 * (chi + checklist_id + contact_id) aggiorno il rate,
				 * altrimenti lo aggiungo; poi salvo il json
				 */
				if (!mittente.equals("")) {
					// A parsed list that is null or empty is replaced by a new list holding just
					// this entry.
					if (frequentContacts != null && frequentContacts.size() > 0) {
						for (FrequentContact fc : frequentContacts) {
							if (fc.getEMAIL().equals(mittente) && fc.getCHECKLIST_ID() == _checklistid
									&& fc.getCONTACT_ID() == _contactid) {
								fc.setRATE(fc.getRATE() + 1);
								bSenderFound = true;
								break;
							}
						}
						if (bSenderFound != true && !mittente.equals("")) {
							FrequentContact frequentContact = new FrequentContact();
							frequentContact.setNAME("");
							frequentContact.setSURNAME("");
							frequentContact.setEMAIL(mittente);
							frequentContact.setCHECKLIST_ID(_checklistid);
							frequentContact.setCONTACT_ID(_contactid);
							frequentContact.setRATE(0);
							// Immetto il contatto appena cercato nella lista
							// dei contatti
							// frequenti
							frequentContacts.add(frequentContact);
						}
						retrievedFrequentContact = gson.toJson(frequentContacts);
						FileManager.create(((ActActionPlan) this.getActivity()), "frequentcontact.json",
								retrievedFrequentContact);
					} else {
						FrequentContact frequentContact = new FrequentContact();
						frequentContact.setNAME("");
						frequentContact.setSURNAME("");
						frequentContact.setEMAIL(mittente);
						frequentContact.setCHECKLIST_ID(_checklistid);
						frequentContact.setCONTACT_ID(_contactid);
						frequentContact.setRATE(0);
						// Immetto il contatto appena cercato nella lista
						// dei contatti
						// frequenti
						List<FrequentContact> frequentContactNew = new ArrayList<FrequentContact>();
						frequentContactNew.add(frequentContact);
						String frequentContactJSON = gson.toJson(frequentContactNew);
						FileManager.create(((ActActionPlan) this.getActivity()), "frequentcontact.json", frequentContactJSON);
					}
				}
			} catch (FrequentContactFactory.Exception e1) {
				e1.printStackTrace();
			}
		} else {
			// A missing file is first created as "{}". With an empty who it stays that way;
			// otherwise it is overwritten with a one-entry list.
			boolean bCreated = FileManager.create(((ActActionPlan) this.getActivity()), "frequentcontact.json",
					"{}");
			if (bCreated) {
				String mittente = SR_CHI;
				int _checklistid = -1;
				if (survey != null) {
					_checklistid = survey.getCHECKLIST_ID();
				}
				int _contactid = -1;
				if (puntoVendita != null) {
					_contactid = puntoVendita.getCONTACT_ID();
				}
				if (mittente.equals("")) {
					// nessun destinatario da memorizzare
				} else {
					FrequentContact frequentContact = new FrequentContact();
					frequentContact.setNAME("");
					frequentContact.setSURNAME("");
					frequentContact.setEMAIL(mittente);
					frequentContact.setCHECKLIST_ID(_checklistid);
					frequentContact.setCONTACT_ID(_contactid);
					frequentContact.setRATE(0);
					// Immetto il contatto appena cercato nella lista dei
					// contatti frequenti
					List<FrequentContact> frequentContactNew = new ArrayList<FrequentContact>();
					frequentContactNew.add(frequentContact);
					String frequentContactJSON = gson.toJson(frequentContactNew);
					FileManager.create(((ActActionPlan) this.getActivity()), "frequentcontact.json", frequentContactJSON);
				}
			}
		}
	}

	/**
	 * Validity depends only on the displayed text, so after a reset, or when no date was ever set,
	 * the saved deadline is empty.
	 */
	public boolean dateIsCorrect() {
		String retrieveDate = et_quando.getText().toString();
		if (!AppUtil.isEmpty(retrieveDate))
			return AppUtil.isThisDateValid(retrieveDate, "dd/MM/yyyy") ? true : false;
		else
			return false;
	}

	/**
	 * Parsed from preferences in onCreateView. It is shared with the host through saveSurvey and
	 * setButton, and changes to it reach storage only through saveSurvey.
	 */
	protected CheckList survey;
	private Contact puntoVendita;
	public DBManager dbMan;
	public Gson gson;
	public SharedPreferences sp;
	/**
	 * True when the checklist status is 1. It hides the save buttons and blocks saving in submit
	 * and in "solved now".
	 */
	public boolean surveyIsCompleted;

	/**
	 * Puts the flag in the argument bundle and keeps the new instance in the static field.
	 */
	public static ActionPlanDetailFragment newInstance(boolean READ_ONLY) {
		mItemDetailFragment = new ActionPlanDetailFragment();
		Bundle args = new Bundle();
		args.putBoolean("READ_ONLY", READ_ONLY);
		mItemDetailFragment.setArguments(args);
		return mItemDetailFragment;
	}

	/**
	 * Returns a new list holding the same objects. The element type is chosen by the first
	 * non-empty kind in the order Sheet, Topic, Item, so a mixed list keeps only its sheets. Any
	 * other input, or a list with none of these kinds, gives an empty list.
	 */
	public ArrayList<?> cloneSheets(Object obj) {
		if (obj instanceof ArrayList<?>) {
			ArrayList<?> values = (ArrayList<?>) obj;
			ArrayList<Sheet> sheets = new ArrayList<Sheet>();
			ArrayList<Topic> topics = new ArrayList<Topic>();
			ArrayList<Item> items = new ArrayList<Item>();
			if (values.size() > 0) {
				for (int i = 0; i < values.size(); i++) {
					Object value = values.get(i);
					if (value instanceof Sheet) {
						sheets.add((Sheet) value);
					} else if (value instanceof Topic) {
						topics.add((Topic) value);
					} else if (value instanceof Item) {
						items.add((Item) value);
					}
				}
			}

			if (sheets.size() > 0)
				return sheets;
			else if (topics.size() > 0)
				return topics;
			else if (items.size() > 0)
				return items;

		}
		return new ArrayList<Object>();
	}

	public ArrayList<Topic> getTopicWithNegativeResponse(CheckList checkList) {
		// Each level is passed through cloneSheets, so the loops work on new lists holding the
		// checklist's own sheets, topics and items.
		ArrayList<Sheet> sheets = (ArrayList<Sheet>) cloneSheets((ArrayList<Sheet>) checkList.getSHEETS());
		ArrayList<Topic> nogoodTopic = new ArrayList<Topic>();
		for (int i = 0; i < sheets.size(); i++) {
			ArrayList<Topic> topics = (ArrayList<Topic>) cloneSheets((ArrayList<Topic>) sheets.get(i).getTOPICS());

			for (int j = 0; j < topics.size(); j++) {
				Topic topic = topics.get(j);
				ArrayList<Item> items = (ArrayList<Item>) cloneSheets((ArrayList<Item>) topic.getITEMS());

				if (items != null && items.size() > 0) {
					ArrayList<Item> nogoods = new ArrayList<Item>();
					for (int k = 0; k < items.size(); k++) {
						Item item = items.get(k);
						// An item counts as negative when it isn't conforming and isn't marked
						// NOPA.
						if (!item.is_conforme() && !item.getNOPA()) {
							nogoods.add(item);
						}
					}
					if (nogoods.size() > 0) {
						// A copy of the topic gets the non-conforming items only. cloneSheets
						// returns the same Topic objects from the checklist, so the copy keeps
						// the survey's topics whole.
						Topic trimmed = gson.fromJson(gson.toJson(topic), Topic.class);
						trimmed.setITEMS(nogoods);
						nogoodTopic.add(trimmed);
					}
				}
			}
		}
		return nogoodTopic;
	}

	/*
	 * Il piano di azione è completo quando in ogni topic negativo tutti gli
	 * item hanno SR_STATUS >= 1 e, se LEGO, sono già stati visualizzati.
	 */
	public boolean actionPlanIsCompleted() {
		// Also refreshes negative_topics. Example: with two negative topics, one fully done and
		// the other with 2 of 3 items done, count is 1 against 2, so the plan is complete only if
		// the checklist is NOPA. With no negative topics, 0 equals 0 and the plan is complete.
		negative_topics = getTopicWithNegativeResponse(survey);
		int count = 0;
		for (int i = 0; i < negative_topics.size(); i++) {
			List<Item> items = negative_topics.get(i).getITEMS();
			int itemCount = 0;
			for (int j = 0; j < items.size(); j++) {
				Item item = items.get(j);
				if (item.getSR_STATUS() >= 1) {
					if (!item.S_IS_LEGO || item.SR_IS_DISPLAYED)
						itemCount++;
				}
			}
			if (itemCount == items.size())
				count++;
		}

		if (count == negative_topics.size()) {
			return true;
		} else {
			// A NOPA checklist counts as complete whatever its items' states.
			if (survey.getNOPA()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Needed by the OnItemClickListener interface; the lists in this fragment set their own
	 * listeners.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Multiplies by the screen density and rounds: with density 1.5, 85 dp gives 127.5, which
	 * rounds to 128 px.
	 */
	public int dpToPx(int dp) {
		Resources r = ((ActActionPlan) getActivity()).getResources();
		int px = Math.round(dp * r.getDisplayMetrics().density);
		return px;
	}
}
