/*
 * Binds one inspection calendar entry per row: its date, the store's company name and address, the
 * checklist title, and a status label with a colour band. The status comes from the entry's
 * checklist GUID and from the checklist loaded through dbMan, and a delegated entry overrides it.
 * A note that does not fit in its text view gets an arrow and opens a dialog with the full text.
 * The public helpers compute negative topics and action-plan completion for a checklist. They
 * leave their results in the fields sheets, sheet_completed and negative_topics.
 */
package com.jalvimex.list.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalvimex.R;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Contact;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AdapterCalendario extends ArrayAdapter<Calendario> {
	
	protected Activity context;
	/**
	 * This is the same List object handed to ArrayAdapter's constructor, so updateList changes
	 * what the adapter shows.
	 */
	private List<Calendario> list;
	public DBManager dbMan;
	
	/**
	 * These three fields hold side results of findSheetCompleted and actionPlanIsCompleted, and
	 * each call overwrites them. getView never reads them.
	 */
	private List<Sheet> sheets;
	private ArrayList<Integer> sheet_completed;
	private ArrayList<Topic> negative_topics;
	 
	

	public AdapterCalendario(Activity context, List<Calendario> values, DBManager dbMan) {
		
		super(context, R.layout.list_item_layout_calendario, values);

		this.dbMan = dbMan;
		this.context = context;
		this.list = values;
		 
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Views are recycled: a new row gets its child views looked up once and cached in a
		// ViewHolder tag, and later binds reuse that holder.
		if (convertView == null) {
			
			convertView = context.getLayoutInflater().inflate(R.layout.list_item_layout_calendario, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mese = (TextView) convertView.findViewById(R.id.tvMese);
			viewHolder.giorno = (TextView) convertView.findViewById(R.id.tvGiorno);
			viewHolder.anno = (TextView) convertView.findViewById(R.id.tvAnno);			
			viewHolder.puntovendita = (TextView) convertView.findViewById(R.id.tvPuntovendita);
			viewHolder.checklist = (TextView) convertView.findViewById(R.id.tvChecklist);
			viewHolder.ll_testo = (LinearLayout) convertView.findViewById(R.id.ll_testo);
			viewHolder.place = (TextView) convertView.findViewById(R.id.status);
			viewHolder.address = (TextView) convertView.findViewById(R.id.status_sincro);
			viewHolder.imageContainer = (LinearLayout) convertView.findViewById(R.id.imageContainer);
			viewHolder.colore = (FrameLayout) convertView.findViewById(R.id.ll_colore);
			viewHolder.position = (TextView) convertView.findViewById(R.id.tvIndirizzoPdv);
			viewHolder.sep = (View) convertView.findViewById(R.id.sep);
			viewHolder.ll_note = (LinearLayout) convertView.findViewById(R.id.ll_note);
			viewHolder.tv_note = (TextView) convertView.findViewById(R.id.tv_note);
			viewHolder.iv_arrow = (ImageView) convertView.findViewById(R.id.iv_arrow);

			convertView.setTag(viewHolder);			
		}

		Calendario cal = getItem(position);

		final ViewHolder holder = (ViewHolder) convertView.getTag();
		
		
		final String dataIspezioneString = cal.getDATA_ISPEZIONE_STRING().toString();
		
		
		
		// font
		final Typeface roboBold = Typeface.createFromAsset(getContext()
				.getAssets(), "font/helveticaneueltstd_hv.ttf");
		final Typeface roboMedium = Typeface.createFromAsset(getContext()
				.getAssets(), "font/helveticaneueltstd_roman.ttf");

		
		
		// Both typefaces are created from the asset files again on every bind.
		holder.giorno.setTypeface(roboBold);
		holder.mese.setTypeface(roboBold);
		holder.anno.setTypeface(roboBold);
		
		
		holder.checklist.setTypeface(roboBold);
		holder.puntovendita.setTypeface(roboBold);
		holder.position.setTypeface(roboMedium);
		
		holder.place.setTypeface(roboBold);
		holder.address.setTypeface(roboBold);
		
		holder.tv_note.setTypeface(roboMedium);
		
		final String nota = cal.getISPEZIONE_NOTES();
		if(!AppUtil.isEmptyString(nota)){
			holder.tv_note.setText(nota);
			// A recycled row may still carry the previous entry's arrow and click listener, so
			// both are reset before the ellipsis check decides again.
			holder.iv_arrow.setVisibility(View.GONE);
			holder.ll_note.setOnClickListener(null);
			
			// the arrow and the click on the note are enabled only when the note text is ellipsized
			holder.tv_note.post(new Runnable() {
				
				@Override
				public void run() {
					// This runs after the pending layout pass, when the TextView normally has a
					// Layout. If it has none yet, the global-layout listener below waits for one.
					Layout layout = holder.tv_note.getLayout();
					if(layout != null){
						// A non-zero ellipsis count on the last visible line means the note was
						// cut off. For example, 12 hidden characters give 12 and enable the arrow
						// and the click.
						int lines = layout.getEllipsisCount(layout.getLineCount() - 1);
						
						if(lines > 0)
						{
							holder.iv_arrow.setVisibility(View.VISIBLE);
							holder.ll_note.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									NoteClick(nota);
								}
							});
						}
					}else{
						ViewTreeObserver vto = holder.tv_note.getViewTreeObserver();
						vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							
							@Override
							public void onGlobalLayout() {
								Layout layout = holder.tv_note.getLayout();
								if(layout == null)
									return;
								
								int lines = layout.getEllipsisCount(layout.getLineCount() - 1);
								
								if(lines > 0)
								{
									holder.iv_arrow.setVisibility(View.VISIBLE);
									holder.ll_note.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											NoteClick(nota);
										}
									});
								}
								// The listener removes itself after its first call with a layout,
								// so the check runs once per bind and listeners do not pile up on
								// recycled views.
								holder.tv_note.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						});
					}
				}
			});
			
			holder.ll_note.setVisibility(View.VISIBLE);
			holder.sep.setVisibility(View.VISIBLE);
		}else{
			holder.ll_note.setVisibility(View.GONE);
			holder.sep.setVisibility(View.GONE);
		}
		
		String checklistGuid = cal.getS_CHECKLIST_GUID().toString();
		// An empty GUID means the inspection has no checklist yet. The row then shows the
		// start-inspection labels on the plain calendar colour.
		if (checklistGuid.equals("")) {						

			holder.place.setText(R.string.inizia);			
			holder.place.setTextColor(Color.WHITE);
			holder.address.setText(R.string.ispezione);
			
			holder.address.setTextColor(Color.WHITE);
			
			holder.imageContainer.setBackgroundResource(R.drawable.shape);
			holder.imageContainer.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
			
				holder.colore.setBackgroundResource(R.color.calendario);		
			
		}else{
			
			holder.imageContainer.setBackgroundResource(R.drawable.shape_white);
			
			holder.colore.setBackgroundResource(R.color.md_orange_A400);
			
		}

	
		
		
		// The database is only queried when the entry has a positive checklist id.
		if(cal.getCHECKLIST_ID() > 0) {
			
			if(cal.getS_CHECKLIST_GUID() != ""){

				CheckList c = dbMan.SURVEYLISTS_getByGuid(cal.getS_CHECKLIST_GUID());
				
				
				// S_CHECKLIST_STATUS 1 means completed, 0 not completed and 2 delegated. Any other
				// value leaves the label as set above.
				if(c != null){
					
					if(c.getS_CHECKLIST_STATUS() == 1){
						
						holder.place.setText(R.string.completato);
						
						holder.place.setTextColor(context.getResources().getColor(R.color.si));
					}else if(c.getS_CHECKLIST_STATUS() == 0){							
						holder.place.setText(R.string.non_completato);
						holder.place.setTextColor(context.getResources().getColor(R.color.md_orange_A400));
					}else if(c.getS_CHECKLIST_STATUS() == 2)
					{
						holder.place.setText(R.string.cal_delegata);
						holder.place.setTextColor(context.getResources().getColor(R.color.globalbuttons));
					}
					
					if(c.isS_CHECKLIST_STATUS_SINCRO() == true){							
						holder.address.setText(R.string.sincronizzato);
						holder.address.setTextColor(context.getResources().getColor(R.color.si));
					}else if(c.isS_CHECKLIST_STATUS_SINCRO() == false){							
						holder.address.setText(R.string.non_sincronizzato);
						holder.address.setTextColor(context.getResources().getColor(R.color.md_orange_A400));
					}
				
					// The band turns to the completed colour only when the checklist is both
					// completed and synced. Otherwise it stays orange.
					if(c.getS_CHECKLIST_STATUS() == 1 && c.isS_CHECKLIST_STATUS_SINCRO() == true)
						holder.colore.setBackgroundResource(R.color.si);					
					
					
				}else{						
					// A GUID that is not found in the local database is shown as completed and
					// synced, with a lighter green band.
					if(!checklistGuid.equals("")){
						holder.place.setText(R.string.completato);
						holder.address.setText(R.string.sincronizzato);
						
						holder.place.setTextColor(context.getResources().getColor(R.color.si));
						holder.address.setTextColor(context.getResources().getColor(R.color.si));
						
						holder.colore.setBackgroundResource(R.color.md_green_200);
					}else{
						holder.colore.setBackgroundResource(R.color.calendario);	
					}						
				}
			}			
			
		} 
		
		// The entry's own delegated status is applied last, so it overrides the text and colours
		// chosen from the checklist lookup.
		if(cal.getS_CHECKLIST_STATUS() == 2){		
			holder.place.setText(R.string.cal_delegata);
			holder.place.setTextColor(context.getResources().getColor(R.color.globalbuttons));		
			holder.imageContainer.setBackgroundResource(R.drawable.shape_white);
			holder.colore.setBackgroundResource(R.color.globalbuttons);
		}
		
		
		// The literal "/Date()/" marks an entry without a date, so the date fields are blanked.
		if(!dataIspezioneString.equals("/Date()/")){
			try{
				String dataIspezione = cal.getDATA_ISPEZIONE();
				
				// DATA_ISPEZIONE holds epoch milliseconds as text. A value that does not parse
				// goes to the catch and blanks all three date fields.
				long genXmlTime = Long.parseLong(dataIspezione); //Milliseconds	
				
				Calendar c = Calendar.getInstance(Locale.ITALIAN);
				
				c.setTimeInMillis(genXmlTime);
				
				String day = DateFormat.format("d", c).toString();
				String month = DateFormat.format("MMM", c).toString();
				String year = DateFormat.format("yyyy", c).toString();	
				
				holder.mese.setText(month);
				holder.giorno.setText(day);		
				holder.anno.setText(year);		
				
			}catch(Exception e){
				holder.mese.setText("");
				holder.giorno.setText("");		
				holder.anno.setText("");
			}
		}else{
			holder.mese.setText("");
			holder.giorno.setText("");		
			holder.anno.setText("");
		}
	
		// Without a stored contact the row still shows the company name from the calendar entry,
		// but no address.
		Contact contact = dbMan.CONTACTS_get(cal.getCONTACT_ID());
		
	if(contact != null) {
		 
		String street = contact.getSTREET().toString();
		String town = contact.getTOWN().toString();
		String cap = contact.getCAP().toString();
		String province = contact.getPROVINCEORSTATE().toString();
			
		
		
		holder.puntovendita.setText(cal.getCONTACT_COMPANY());
		
		
		// With street S, postal code C, town T and province P, the text is "S\nC - T (P)". Without
		// P it is "S\nC - T", and without C it is "S\nT (P)" or "S\nT".
		if (!AppUtil.isEmpty(cap))
		{
			if(!AppUtil.isEmpty(province))
			{
				holder.position.setText(street +"\n"+ cap +" - "+ town +" ("+ province + ")");
			}
			else
			{
				holder.position.setText(street +"\n"+ cap +" - "+ town);
			}
		}
		else{

			if(!AppUtil.isEmpty(province))
			{
				holder.position.setText(street +"\n"+ town +" ("+ province + ")");
			}
			else
			{
				holder.position.setText(street +"\n"+ town);
			}
		}
			
		}else{
			holder.puntovendita.setText(cal.getCONTACT_COMPANY());
			holder.position.setText("");
		}
		
		holder.checklist.setText(cal.getCHECKLIST_TITLE());	
		
		
		return convertView;
	}

	/**
	 * Opens the shared custom dialog with the title "Note" and the full note text, and wires its
	 * close button.
	 */
	private void NoteClick(final String nota){
		
		Dialog dialog = AppUtil.showCustomDialog(context, R.layout.layout_act_show_description,R.string.label_dialog_title_recipient);
		
		final Typeface roboBold = Typeface.createFromAsset(
				context.getAssets(), "font/helveticaneueltstd_hv.ttf");
		final Typeface roboMedium = Typeface.createFromAsset(
				context.getAssets(), "font/helveticaneueltstd_roman.ttf");
		
		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
		TextView tv_description = (TextView) dialog.findViewById(R.id.tv_description);
		
		tv_title.setTypeface(roboMedium);
		tv_description.setTypeface(roboMedium);
		
		tv_title.setText("Note");
		tv_description.setText(nota);
		
		ImageView button1 = (ImageView)dialog.findViewById(R.id.button1);		
	
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The close button dismisses the dialog instance held in AppUtil.dialog, not the
				// local dialog variable.
				AppUtil.dialog.dismiss();

			}

		});
	}

	/**
	 * Refills sheet_completed with the indexes of sheets whose topics all have status 1. The
	 * return value depends only on negative items and the checklist's NOPA flag.
	 */
	private boolean findSheetCompleted(CheckList cl) {
		
		// raccoglie le sezioni complete e ritorna true se esiste almeno un item negativo (e la checklist non è NOPA)
		sheet_completed = new ArrayList<Integer>();
		
		// Sub-items must be loaded before getSHEETS is read, or the sheets may be empty.
		cl.loadSubItemsOnDemand(dbMan);
		sheets = cl.getSHEETS();
		
		boolean is_a_sheet_completed = false;
		boolean is_a_sheet_negative = false;
		
		for (int i = 0; i < sheets.size(); i++) {
			
			List<Topic> topics = sheets.get(i).getTOPICS();
			
			int count_topic_completed = 0;
			
			for(int j = 0; j < topics.size(); j++) {
				
				Topic t = topics.get(j);
				
				if(t.getS_TOPIC_STATUS() == 1)
					count_topic_completed++;
				
					
				// The count can equal the topic total only at the last topic, and only when every
				// topic is complete, so each sheet index is added at most once.
				if(count_topic_completed == topics.size())
					sheet_completed.add(i);				
				
				// Once one non-conforming, non-NOPA item is found, the item scan is skipped for
				// all remaining topics.
				if(!is_a_sheet_negative)
				{
					for(int k = 0; k < t.getITEMS().size(); k++)
					{
						Item item = t.ITEMS.get(k);
						if(!item.is_conforme() && !item.getNOPA())
							is_a_sheet_negative = true;
					}
				}
			}
			
			
		}
		
		if(cl.getNOPA()) is_a_sheet_completed = false;
		else if(is_a_sheet_negative) is_a_sheet_completed = true;
 		
		return is_a_sheet_completed;
	
	}
	
	//Metodo per il calcolo se il piano d'azione è stato completato o meno
	//tutti gli item con risposta negativa devono avere un SR_STATUS >= 1 (per gli item lego devono anche essere visualizzati)
	
	//ritorna true se il piano d'azione è completato oppure se la checklist è NOPA
	public boolean actionPlanIsCompleted(CheckList cl)
	{
		// Example: topic A has items with SR_STATUS 1 and 2, and neither is lego, so A counts as
		// complete. Topic B has one lego item with SR_STATUS 1 that is not displayed, so B does
		// not. One of two topics is complete, and the result falls back to the checklist's NOPA
		// flag. With no negative topics, 0 equals 0 and the result is true.
		negative_topics = getTopicWithNegativeResponse(cl);
		int count_complete_topics = 0;
		
		for(int i = 0; i < negative_topics.size(); i++){
			
			List<Item> items = negative_topics.get(i).getITEMS();
			
			int count_complete_items = 0;
			
			for(int j = 0; j < items.size(); j++) {
				Item item = items.get(j);				
				
				// A lego item also needs SR_IS_DISPLAYED; a non-lego item only needs SR_STATUS of
				// at least 1.
				if(item.getSR_STATUS() >= 1){
					
					if(item.S_IS_LEGO)
					{
						if(item.SR_IS_DISPLAYED)
							count_complete_items++;
					}else
						count_complete_items++;
					
				}
			}
			
			if(count_complete_items == items.size())
				count_complete_topics++;

		}
		
		if(count_complete_topics == negative_topics.size())
			return true;
		else
		{
			if(cl.getNOPA())
				return true;
			else
				return false;
		}
	}

	/**
	 * Returns a list of topics that have at least 1 NOK Item.
	 */

	public ArrayList<Topic> getTopicWithNegativeResponse(CheckList cl) {

		// The sheet, topic and item lists must be ArrayList instances, or these casts throw
		// ClassCastException.
		ArrayList<Sheet> sheets = (ArrayList<Sheet>) cl.getSHEETS();
		sheets = (ArrayList<Sheet>) cloneSheets(sheets);
		ArrayList<Topic> topics = new ArrayList<Topic>();
		Gson gson = new Gson();
		
		// A fresh list is created for each topic that has items, so each trimmed topic keeps its
		// own item list.
		ArrayList<Item> items = null;

		for (int i = 0; i < sheets.size(); i++) {
			ArrayList<Topic> tops = (ArrayList<Topic>) sheets.get(i).getTOPICS();
			tops = (ArrayList<Topic>) cloneSheets(tops);
			for(int j = 0; j < tops.size(); j++){
				Topic t = tops.get(j);

				ArrayList<Item> it = (ArrayList<Item>) t.getITEMS();
				
				it = (ArrayList<Item>) cloneSheets(it);
								
				// cloneSheets never returns null, so only the size check decides here.
				if (it != null && it.size() > 0) {
					items = new ArrayList<Item>();

					for (int k = 0; k < it.size(); k++) {
						
						Item itm = it.get(k);
						if (!itm.is_conforme() && !itm.getNOPA()) {
							items.add(itm);
						}
					}

					if (items.size() > 0) {
						// A copy of the topic gets the negative items only, so the checklist
						// passed in keeps its topics whole.
						Topic trimmed = gson.fromJson(gson.toJson(t), Topic.class);
						trimmed.setITEMS(items);
						topics.add(trimmed);
					}
				}
			}

		}
		return topics;

	}

	/**
	 * Copies the sheets, topics or items of the given list into a new list.
	 */
	public ArrayList<?> cloneSheets(Object original) {
		// The new list holds the same element references, so the Sheet, Topic and Item objects
		// themselves are shared with the source list.
		if(original instanceof ArrayList<?>){
			ArrayList<?> o = (ArrayList<?>) original;
			
			ArrayList<Sheet> clonedSheet = new ArrayList<Sheet>();
			ArrayList<Topic> clonedTopic = new ArrayList<Topic>();
			ArrayList<Item> clonedItem = new ArrayList<Item>();
			if (o.size() > 0) {
				for (int i = 0; i < o.size(); i++) {
					if (o.get(i) instanceof Sheet) {
						Sheet s = (Sheet) o.get(i);
						clonedSheet.add(s);
					}else if (o.get(i) instanceof Topic) {
						Topic s = (Topic) o.get(i);
						clonedTopic.add(s);
					}else if (o.get(i) instanceof Item) {
						Item s = (Item) o.get(i);
						clonedItem.add(s);
					}
				}
			}
			// On mixed input, Sheets win over Topics and Topics win over Items. Elements of the
			// losing types are dropped.
			if(clonedSheet.size() > 0)
				return clonedSheet;
			else if(clonedTopic.size() > 0)
				return clonedTopic;
			else if(clonedItem.size() > 0)
				return clonedItem;
		}
		
		// A non-ArrayList argument, including null, or a list with none of the three types gives
		// an empty list.
		return new ArrayList<>();
	}
	
	 
	/**
	 * Clears and refills the backing list in place. The caller must trigger notifyDataSetChanged
	 * for the list view to redraw. Passing the backing list itself leaves it empty, because it is
	 * cleared before it is copied.
	 */
	public void updateList(List<Calendario> results) {
        //update the adapter's dataset
    	list.clear();
    	list.addAll(results);
	}
}
