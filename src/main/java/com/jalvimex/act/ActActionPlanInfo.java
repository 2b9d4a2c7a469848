/*
 * Shows one action-plan item and lets the user fill in what, who, when, frequency, priority and
 * recipients, with the item and its topic read as JSON from shared preferences. onCreate looks up
 * and wires the views, then calls initialize, which copies the stored values into the form.
 * saveData copies the form back into itemEdited; submit and the quick-resolve button then check
 * the required fields, set the item's status and store it through saveItem. The day, month and
 * year fields are kept in step with mYear, mMonth and mDay by updateDisplay, the date picker and
 * dateIsCorrect. Read-only mode turns editing off, and there or on a completed survey both buttons
 * just close the screen.
 */
package com.jalvimex.act;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.list.adapter.AdapterRecipient;
import com.jalvimex.model.Destinatario;
import com.jalvimex.model.Fotos;
import com.jalvimex.model.Item;
import com.jalvimex.model.Topic;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.file.UtilStoredFiles;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ActActionPlanInfo extends ActBase implements View.OnFocusChangeListener {
	
	/**
	 * Item under edit; the same object onCreate passes to initialize, and the one saveData fills
	 * and saveItem stores.
	 */
	private Item itemEdited;
	private Topic topic;
	private TextView tv_name_topic;
	private TextView tv_name_item;
	private TextView tv_commento;
	private LinearLayout layout_commento;
	private EditText et_cosa;
	private EditText et_chi;
	private EditText et_quando_anno;
	private EditText et_quando_mese;
	private EditText et_quando_giorno;
	private EditText et_frequenza;
	private RadioGroup rg_priorit;
	private View b_date_pick;
	
	private EditText dialog_et_name;
	private EditText dialog_et_cognome;
	private ListView listview;
	
	/**
	 * Form values as last read by saveData; SR_QUANDO holds the chosen date as epoch milliseconds
	 * in a string, or an empty string when the date fields were invalid.
	 */
	private String SR_CHI;
	private String SR_COSA;
	private String SR_QUANDO;
	private String SR_FREQUENZA;
	
	private Button b_risolto_subito;
	
	private ImageView img_f1, img_f2;
	private TextView tv_barcode;
	
	private Fotos fotos;
	private Intent intent;
	
	private View manage_partecipants;
	private View b_aggiungi_partecipanti;
	private View b_search;
	
	private ScrollView scrollView1;
	
	private Dialog dialog;
	
	private DatePickerDialog dp;
	
	/**
	 * Chosen date. The month is 0-based (January = 0) after initialize or the date picker, but
	 * dateIsCorrect stores the 1-based number typed in the field, which is why saveData subtracts
	 * one.
	 */
	private int mYear, mMonth, mDay;
	/**
	 * True only when the launching intent carries MODE_READ_ONLY set to true; with no extras it
	 * stays false.
	 */
	private boolean READ_ONLY;
	
	private AdapterRecipient adapter;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_act_action_plan_info);
		showSubTitle();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		if(getIntent().getExtras() != null) {
	        READ_ONLY = getIntent().getExtras().getBoolean("MODE_READ_ONLY");
		}
		
		// Current Topic
		String json = sp.getString("CURRENT-TOPIC-ACTION-PLAN", null);
		// Topic and item are deserialized with Gson from JSON stored under these keys; the rest of
		// the screen needs both.
		topic = gson.fromJson(json, Topic.class);
				
		// Current Item
		json = sp.getString("CURRENT-ITEM-ACTION-PLAN", null);
		Item item = gson.fromJson(json, Item.class);
		itemEdited = item;
		
		tv_name_topic = (TextView) findViewById(R.id.tv_name_topic);
		tv_name_item = (TextView) findViewById(R.id.tv_name_item);
		tv_commento = (TextView) findViewById(R.id.tv_commento);
		
		et_cosa = (EditText) findViewById(R.id.et_cosa);
		et_chi = (EditText) findViewById(R.id.et_chi);
		
		et_quando_anno = (EditText) findViewById(R.id.et_anno);
		et_quando_mese = (EditText) findViewById(R.id.et_mese);
		et_quando_giorno = (EditText) findViewById(R.id.et_giorno);
		
		// Losing focus on any date field runs dateIsCorrect, which clears all three fields if the
		// typed date is invalid or in the past.
		et_quando_anno.setOnFocusChangeListener(this);
		et_quando_mese.setOnFocusChangeListener(this);
		et_quando_giorno.setOnFocusChangeListener(this);
				
		et_frequenza = (EditText) findViewById(R.id.et_frequenza);
		rg_priorit = (RadioGroup) findViewById(R.id.rg_priorit);
		layout_commento = (LinearLayout) findViewById(R.id.layout_commento);
		b_date_pick = findViewById(R.id.b_date_pick);
		b_date_pick.setOnClickListener(this);
		
		b_risolto_subito = (Button) findViewById(R.id.b_risolto_subito);
		if(surveyIsCompleted) b_risolto_subito.setVisibility(View.GONE);
		else { 
			b_risolto_subito.setVisibility(View.VISIBLE);
			b_risolto_subito.setOnClickListener(this);
		}
		
		img_f1 = (ImageView) findViewById(R.id.img_f1);
		img_f1.setOnClickListener(this);
		img_f2 = (ImageView) findViewById(R.id.img_f2);
		img_f2.setOnClickListener(this);
		tv_barcode = (TextView) findViewById(R.id.tv_barcode);

		// Elenco destinatari
		manage_partecipants = findViewById(R.id.manage_partecipants);
		// Stays empty unless the survey is completed or read-only; only then are recipients loaded
		// from the database, and the participants section is hidden when there are none.
		List<Destinatario> dests = new ArrayList<Destinatario>();
		
		manage_partecipants.setVisibility(View.VISIBLE);
		b_aggiungi_partecipanti = findViewById(R.id.b_aggiungi_partecipanti);
		
		if( surveyIsCompleted || READ_ONLY) {
			b_aggiungi_partecipanti.setVisibility(View.GONE);
			dests = dbMan.DESTS_getAllForItemGuid(itemEdited.getS_ITEM_GUID(), itemEdited.getS_CHECKLIST_GUID());
			if(dests.size() == 0) manage_partecipants.setVisibility(View.GONE); 
		} else { 
			b_aggiungi_partecipanti.setVisibility(View.VISIBLE);
			b_aggiungi_partecipanti.setOnClickListener(this);
		}
		
		// Adapter destinatari
		ArrayList<Destinatario> selectedRecipients = new ArrayList<Destinatario>();
		// Recipients already on the item take precedence; database recipients are used only when
		// the item's list is null.
		if(itemEdited.getSR_DESTINATARI() != null) {
			for(int i=0; i<itemEdited.getSR_DESTINATARI().size(); i++)
				selectedRecipients.add((Destinatario) itemEdited.getSR_DESTINATARI().get(i));
		} else if(dests.size() > 0) {
			for(int i=0; i<dests.size(); i++)
				selectedRecipients.add((Destinatario) dests.get(i));
		}
		boolean doAsCheckbox = false;
		// The adapter gets the checkbox flag only for LEGO items shown read-only.
		if( itemEdited.isS_IS_LEGO() && READ_ONLY ) doAsCheckbox = true;
		adapter = new AdapterRecipient(this, selectedRecipients, "", "", doAsCheckbox);
		
		scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(adapter);
		
		// Read-only passes 180 and editable passes 300; the 300 is reused after a recipient is
		// added.
		if(READ_ONLY) AppUtil.setListViewHeightBasedOnItems(listview, 180); 
		else AppUtil.setListViewHeightBasedOnItems(listview, 300);
		
		initialize(item);
	}
	
	/**
	 * Fills the form from item and itemEdited (the same object) and locks it in read-only mode; it
	 * must run after onCreate has looked up every view.
	 */
	private void initialize(Item item){
		tv_name_topic.setText(topic.getTITLE());
		tv_name_item.setText(item.getTITLE());
		showTitle(item.getTITLE());
		
		// Commento
		if(item.getS_COMMENT().equals("")) {
			layout_commento.setVisibility(View.GONE);
		} else {
			tv_commento.setText(item.getS_COMMENT());
			layout_commento.setVisibility(View.VISIBLE);
		}
		
		String sr_CHI = itemEdited.getSR_CHI();
		String sr_COSA = itemEdited.getSR_COSA();
		String sr_FREQUENZA = itemEdited.getSR_FREQUENZA();
		int sr_PRIORITA = itemEdited.getSR_PRIORITA();
		String sr_QUANDO = itemEdited.getSR_QUANDO();
		
		et_chi.setText(sr_CHI);
		et_cosa.setText(sr_COSA);
		et_frequenza.setText(sr_FREQUENZA);
		
		Calendar cal = Calendar.getInstance(Locale.ITALIAN);
		// A LEGO item not yet displayed ignores any stored date and starts from today; otherwise a
		// non-blank SR_QUANDO is parsed as epoch milliseconds.
		if(!( item.S_IS_LEGO && !item.SR_IS_DISPLAYED)) {
			if(sr_QUANDO != null && sr_QUANDO.trim().length() > 0) {
				cal.setTimeInMillis(Long.parseLong(sr_QUANDO));
				// setta la data solo se il pda/pc non ha già chiuso l'action plan
			}	
		}
		
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH); // Jan = 0, not 1
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		updateDisplay();
		
		// Stored priority 0, 1 and 2 maps to low, medium and high; any other value, such as the -1
		// that saveData writes when nothing is checked, leaves the group unchecked.
		switch (sr_PRIORITA) {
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
		
		// Foto
		fotos = Fotos.fromS_FOTO(item.getS_FOTO());
		// A photo is shown only if its view is visible, a null GUID hides that view, and no Fotos
		// at all hides the whole photo block.
		if(fotos != null) {
			String guid = fotos.getFoto1();
			if(img_f1 != null)
				if(img_f1.getVisibility() == View.VISIBLE) 
					displayImageFromGUID(img_f1, guid);
			
			guid = fotos.getFoto2();
			if(img_f2 != null)
				if(img_f2.getVisibility() == View.VISIBLE) 
					displayImageFromGUID(img_f2, guid);
		} else findViewById(R.id.layout_foto).setVisibility(View.GONE);
		
		// Barcode
		if(!AppUtil.isEmptyString(item.getS_BARCODE())) {
			tv_barcode.setText(item.getS_BARCODE());
			tv_barcode.setVisibility(View.VISIBLE);
		} else findViewById(R.id.layout_barcode).setVisibility(View.GONE);
		
		// Read-only disables every text field and radio button, drops the date-picker listener,
		// hides quick resolve and relabels the submit button as close.
		if (READ_ONLY) {
			et_chi.setEnabled(false);
			et_cosa.setEnabled(false);
			et_frequenza.setEnabled(false);
			et_quando_giorno.setEnabled(false);
			et_quando_mese.setEnabled(false);
			et_quando_anno.setEnabled(false);
			
			b_risolto_subito.setVisibility(View.GONE); 
			b_date_pick.setOnClickListener(null);
			
			rg_priorit.setEnabled(false);
			for (int i = 0; i < rg_priorit.getChildCount(); i++) {
				rg_priorit.getChildAt(i).setEnabled(false);
			}
			((Button) v_submit).setText(R.string.label_chiudi);
		} 
	}
	
     
	/**
	 * Builds a plain-text summary from the survey, the item and the current, possibly unsaved,
	 * form contents, and offers it through the system share chooser.
	 */
	@Override
	protected void share() {
		super.share();
		
		// share action plan
		String area = survey.getS_CONTACT_COMPANY() + " " + survey.getS_CONTACT_TOWN();
		String checklistname = survey.getTITLE();
		
		String groupName = topic.getTITLE();
		String itemName = itemEdited.getTITLE();
		String commento = itemEdited.getDESCRIPTION();
		
		String s_commento = tv_commento.getText().toString();
		String s_cosa = et_cosa.getText().toString();
		String s_chi = et_chi.getText().toString();
		// The date is rebuilt from the three fields as day/month/year text, so it matches what is
		// on screen even before saving.
		String s_quando = et_quando_giorno.getText().toString() + "/" + et_quando_mese.getText().toString() + "/" + et_quando_anno.getText().toString();
		String s_frequenza = et_frequenza.getText().toString();
		// Falls back to "not defined" when no priority is checked.
		String s_priorita = getString(R.string.non_definita);
		switch (rg_priorit.getCheckedRadioButtonId()) {
			case R.id.rb_alta:
				s_priorita = getString(R.string.alta);
				break;
			case R.id.rb_bassa:
				s_priorita = getString(R.string.bassa);
				break;
			case R.id.rb_media:
				s_priorita = getString(R.string.media);
				break;
		}
		
		String guid;
		String folder, subfolder;
		String guid_with_file;
		String fotoLinks = "";
		if(fotos != null) {
			guid = fotos.getFoto1();
			if(img_f1 != null)
			if(img_f1.getVisibility() == View.VISIBLE) {
				// The GUID is split as in displayImageFromGUID: the first character is the folder,
				// the second the subfolder and the rest the file; for example "ab1234" gives a, b
				// and 1234 for the URL format.
				folder = ""+guid.charAt(0);
				subfolder = ""+guid.charAt(1);
				guid_with_file = guid.substring(2);
				
				String format = AppUtil.getPhotoUrl(this);
				String linkbase = String.format(format, folder, subfolder, guid_with_file);
				// Links are added only for visible photos; the first one ends with a newline so
				// the second starts on its own line.
				fotoLinks = linkbase + "\n";
			}
			
			guid = fotos.getFoto2();
			if(img_f2 != null)
			if(img_f2.getVisibility() == View.VISIBLE) {
				folder = ""+guid.charAt(0);
				subfolder = ""+guid.charAt(1);
				guid_with_file = guid.substring(2);
				
				String format = AppUtil.getPhotoUrl(this);
				String linkbase = String.format(format, folder, subfolder, guid_with_file);
				fotoLinks += linkbase;
			}
		}
		
		// Twelve values go into text_share_pda in this order; commento is the item description,
		// while s_commento is the comment shown on screen.
		String text = String.format(getString(R.string.text_share_pda), area, checklistname, groupName, itemName, commento, s_commento, s_cosa, s_chi, s_quando, s_frequenza, s_priorita, fotoLinks);
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(i, getResources().getString(R.string.label_share_using)));
	}
	
	/**
	 * The picker reports a 0-based month, which is stored as is; updateDisplay turns it into the
	 * 1-based MM text.
	 */
	protected DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year; mMonth = monthOfYear; mDay = dayOfMonth;
			updateDisplay();
		}
	};
	
	/**
	 * Writes mYear, mMonth (0-based) and mDay into the fields as two-digit day, two-digit month
	 * and four-digit year; for example mMonth 2 shows as 03.
	 */
	protected void updateDisplay() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, mDay);
		
		String format = "dd";
        String time = DateFormat.format(format, cal).toString();
        et_quando_giorno.setText(time);
        
        format = "MM";
        time = DateFormat.format(format, cal).toString();
        et_quando_mese.setText(time);
        
        format = "yyyy";
        time = DateFormat.format(format, cal).toString();
        et_quando_anno.setText(time);
	}
	
	/**
	 * Prefers the locally stored bitmap and otherwise loads the photo from the URL built with
	 * AppUtil.getPhotoUrl; a null GUID hides the view. Tapping opens ActShowImage in show-only
	 * mode, replacing the listener onCreate set on the view.
	 */
	private void displayImageFromGUID(ImageView iv, final String guid){
		if(guid != null) {
			iv.setVisibility(View.VISIBLE);
			
			Bitmap bitmap = UtilStoredFiles.getPhotoFromGUID(this, guid);
			if(bitmap == null) {
				String folder = ""+guid.charAt(0);
				String subfolder = ""+guid.charAt(1);
				String guid_with_file = guid.substring(2);
				
				String format = AppUtil.getPhotoUrl(this);
				String linkbase = String.format(format, folder, subfolder, guid_with_file);
				ImageLoader.getInstance().displayImage(linkbase, iv);
			} else {
				iv.setImageBitmap(bitmap);
			}
			
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ActActionPlanInfo.this, ActShowImage.class);
					intent.putExtra("ONLY-SHOW", true);
					intent.putExtra("guid-image-id-action-plan", guid);
					startActivity(intent);
				}
			});
		} else {
			iv.setVisibility(View.GONE); 
		}
	}
	
	/**
	 * Runs after the base class has seen the click; img_f1 and img_f2 reach this switch only while
	 * displayImageFromGUID has not replaced their listener.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.b_risolto_subito:
				AppUtil.CloseKeyboard(this);
				// Quick resolve saves the form, then needs a what text and at least one recipient;
				// unlike submit, it checks neither date nor priority.
				if(surveyIsCompleted || READ_ONLY) finish();
				else {
					saveData();
					
					List<Destinatario> dests = itemEdited.getSR_DESTINATARI();
					int num_dest = 0;
					if(dests != null) num_dest = dests.size();
					
					if( !AppUtil.isEmpty(SR_COSA) && num_dest > 0 ) {
						Calendar cal = Calendar.getInstance();
						// The date is set to now, overwriting what saveData took from the fields,
						// and the status becomes 2 rather than the 1 that submit sets.
						SR_QUANDO = ""+cal.getTimeInMillis();
						itemEdited.setSR_QUANDO(SR_QUANDO.trim());
						
						itemEdited.setSR_STATUS(2);
						itemEdited.setSR_IS_DISPLAYED(true);
						
						saveItem(itemEdited);
						finish();
					}
					else {
						// Failure still saves the form with status 0; the "empty chi" message
						// appears only when the what text is filled but recipients are missing.
						itemEdited.setSR_STATUS(0);
						saveItem(itemEdited);
						
						String toastMsg = getString(R.string.dialog_label_empty_params);
						if(AppUtil.isEmpty(SR_COSA)) toastMsg = getString(R.string.dialog_label_empty_params);
						else {
							if(num_dest <= 0) toastMsg = getString(R.string.dialog_label_empty_chi);
							else toastMsg = getString(R.string.dialog_label_empty_params);
						}
						
						// Duration 0 equals Toast.LENGTH_SHORT.
						Toast.makeText(this,toastMsg, 0).show();
					}
				}
				break;
			case R.id.b_date_pick:
			case R.id.et_anno:
			case R.id.et_mese:
			case R.id.et_giorno:
				// The dialog is built once with the date held at that moment and then reused; days
				// before its creation time, less one second, cannot be picked.
				if(dp == null) {
					dp = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
					dp.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - (1000));
				}
				
				if(!dp.isShowing()) {
					dp.show();
				}
				break;
			case R.id.img_f1:
				intent = new Intent(this, ActShowImage.class);
				intent.putExtra("guid-image", gson.toJson(itemEdited));
				intent.putExtra("ONLY-SHOW", true);
				intent.putExtra("guid-image-id", 1);
				startActivity(intent);
				break;
			case R.id.img_f2:
				intent = new Intent(this, ActShowImage.class);
				intent.putExtra("guid-image", gson.toJson(itemEdited));
				intent.putExtra("guid-image-id", 2);
				intent.putExtra("ONLY-SHOW", true);
				startActivity(intent);
				break;
				
			case R.id.b_aggiungi_partecipanti:
				// Opens the add-recipient dialog and routes its search, cancel and add buttons
				// back into this onClick.
				dialog = AppUtil.showCustomDialog(ActActionPlanInfo.this, R.layout.dialog_layout_add_recipient, R.string.label_dialog_title_recipient);
				dialog_et_name = (EditText) dialog.findViewById(R.id.et_name);
				dialog_et_cognome = (EditText) dialog.findViewById(R.id.et_cognome);
				b_search = dialog.findViewById(R.id.b_search);
				b_search.setOnClickListener(this);
				
				Button b_cancel = (Button) dialog.findViewById(R.id.b_cancel);
				b_cancel.setOnClickListener(this);
				Button b_add = (Button) dialog.findViewById(R.id.b_add);
				b_add.setOnClickListener(this);
				break;
			case R.id.b_add:
				// Input is lowercased, trimmed and stripped of every space, then must pass as a
				// valid e-mail, so inner spaces are removed rather than rejected.
				String name = dialog_et_name.getText().toString().toLowerCase().trim().replace(" ", "");
				if(AppUtil.isEmpty(name) || !AppUtil.isValidEmail(name)) {
					Toast.makeText(this, R.string.dialog_label_error_send_survay, Toast.LENGTH_LONG).show();
					break;
				}
				
				// The new recipient is marked sent and added to the list, then the item's
				// recipients are replaced by the adapter's selected entries and saved at once, not
				// on submit.
				Destinatario dest = new Destinatario(name, "", survey.getS_CHECKLIST_GUID(), itemEdited.getS_ITEM_GUID());
				dest.setSENT(true);
				adapter.add(dest);
				adapter.notifyDataSetChanged();
				ArrayList<Destinatario> list = adapter.getSelected();
				itemEdited.setSR_DESTINATARI(list);
				saveItem(itemEdited);
				AppUtil.setListViewHeightBasedOnItems(listview, 300);
				// Dismissal goes through AppUtil.dialog; ResetAfterDestDialog then hides the
				// keyboard and brings the participants into view.
				if(AppUtil.dialog != null) {
					AppUtil.dialog.dismiss();
					ResetAfterDestDialog();
				}
				break;
			case R.id.b_cancel:
				if(AppUtil.dialog != null) {
					AppUtil.dialog.dismiss();
					ResetAfterDestDialog();
				}
				break;
		}
	}
  
	/**
	 * Hides the keyboard now and again after 100 ms, then scrolls so the bottom of the
	 * participants block is visible; the delay lets the dismissal and the list resize take effect
	 * first.
	 */
	protected void ResetAfterDestDialog() {
		final Activity activity = this;
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				AppUtil.CloseKeyboard(activity);
				scrollView1.scrollTo(0, manage_partecipants.getBottom());
			}
		}, 100);
	}
	
	/**
	 * Closes at once when completed or read-only; otherwise it saves the form and needs what, a
	 * valid date, a priority and a recipient before setting status 1 and closing.
	 */
	@Override
	protected void submit() {
		super.submit();
		AppUtil.CloseKeyboard(this);
		
		if(surveyIsCompleted || READ_ONLY) finish();
		else {

			// The recipient count is read before saveData, which does not touch the recipient
			// list.
			List<Destinatario> dests = itemEdited.getSR_DESTINATARI();
			int num_dest = 0;
			if(dests != null) num_dest = dests.size();
			
			saveData();
			if( !AppUtil.isEmpty(SR_COSA) && !AppUtil.isEmpty(SR_QUANDO) && itemEdited.getSR_PRIORITA() != -1 && num_dest > 0) {
				itemEdited.setSR_STATUS(1);
				itemEdited.setSR_IS_DISPLAYED(true);
				saveItem(itemEdited);
				finish();
			}
			else {
				// Incomplete forms are still saved, with status 0 and not displayed, so partial
				// input is kept; "empty chi" shows only when every other field is filled.
				itemEdited.setSR_STATUS(0);
				itemEdited.setSR_IS_DISPLAYED(false);
				saveItem(itemEdited);
				String toastMsg = getString(R.string.dialog_label_empty_params);
				if( AppUtil.isEmpty(SR_COSA) || AppUtil.isEmpty(SR_QUANDO) || itemEdited.getSR_PRIORITA() == -1) 
					toastMsg = getString(R.string.dialog_label_empty_params);
				else {
					if(num_dest <= 0) toastMsg = getString(R.string.dialog_label_empty_chi);
					else toastMsg = getString(R.string.dialog_label_empty_params);
				}
				Toast.makeText(ActActionPlanInfo.this,toastMsg, 0).show();
			}
		}
	}
	
	// Salva i dati inseriti nell'item corrente
	@Override
	protected void saveData() {
		super.saveData();
		// A valid date becomes epoch milliseconds carrying today's time of day. Here mMonth holds
		// the 1-based value set by dateIsCorrect, hence mMonth-1, so field 03 gives month index 2.
		// An invalid date stores an empty string, after dateIsCorrect has already cleared the
		// fields.
		if(dateIsCorrect()) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, mYear);
			cal.set(Calendar.MONTH, mMonth-1);
			cal.set(Calendar.DAY_OF_MONTH, mDay);
			SR_QUANDO = ""+cal.getTimeInMillis();
		} else SR_QUANDO = "";
		
		SR_CHI = et_chi.getText().toString();
		SR_COSA = et_cosa.getText().toString();
		SR_FREQUENZA = et_frequenza.getText().toString();
		// The checked button maps back to 2, 0 or 1; with nothing checked it stores -1, which
		// submit treats as missing.
		switch (rg_priorit.getCheckedRadioButtonId()) {
			case R.id.rb_alta:
				itemEdited.setSR_PRIORITA(2);
				break;
			case R.id.rb_bassa:
				itemEdited.setSR_PRIORITA(0);
				break;
			case R.id.rb_media:
				itemEdited.setSR_PRIORITA(1);
				break;
			default:
				itemEdited.setSR_PRIORITA(-1);
				break;
		}
		
		
		// Stored values are trimmed, while the SR_ fields keep the untrimmed text that submit and
		// quick resolve pass to AppUtil.isEmpty.
		itemEdited.setSR_CHI(SR_CHI.trim());
		itemEdited.setSR_COSA(SR_COSA.trim());
		itemEdited.setSR_FREQUENZA(SR_FREQUENZA.trim());
		itemEdited.setSR_QUANDO(SR_QUANDO.trim());
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Called only for its side effect: when focus leaves a field, an invalid or past date is
		// reported and the fields are cleared.
		if(!hasFocus) dateIsCorrect();
	}
	
	/**
	 * Returns false without a message when any field is empty. Otherwise it checks the text as
	 * dd/MM/yyyy and rejects past dates: on failure it shows a toast and empties all three fields,
	 * and on success it copies the numbers into mYear, mMonth (1-based) and mDay.
	 */
	public boolean dateIsCorrect() {
		String anno = et_quando_anno.getText().toString();
		String mese = et_quando_mese.getText().toString();
		String giorno = et_quando_giorno.getText().toString();
		
		if(AppUtil.isEmpty(anno) || AppUtil.isEmpty(mese) || AppUtil.isEmpty(giorno)) return false;
		else {
			boolean isValidDate = AppUtil.isThisDateValid(giorno+"/"+mese+"/"+anno, "dd/MM/yyyy");
			if(isValidDate) {
				isValidDate = !AppUtil.dateIsPast(anno, mese, giorno);	
			}
			
			if(!isValidDate) {
				Toast.makeText(ActActionPlanInfo.this, R.string.toast_label_error_date, Toast.LENGTH_SHORT).show();
				et_quando_anno.setText("");
				et_quando_mese.setText("");
				et_quando_giorno.setText("");
				return false;
			} else {
				mYear = Integer.parseInt(anno);
				mMonth = Integer.parseInt(mese);
				mDay = Integer.parseInt(giorno);
				return true;
			}
		}
	}
}
