/*
 * Shows the current checklist, read as JSON from the default SharedPreferences under
 * "CURRENT-SURVEY", as a list of sheets. A header shows the title, the company, the sync state and
 * the overall answered percentage. The inner adapter draws each sheet row with a question count, a
 * status colour and a stopwatch icon driven by per-sheet counters in the same preferences. Each
 * row can also show buttons that answer every open item of the sheet with "2" or "3". After such a
 * bulk answer, on later resumes or on updateList, the survey is reread from preferences and the
 * adapter's list is refilled in place. findSheetCompleted then recomputes topic statuses, writes
 * the survey back and picks the host activity's action button; the host must be ActChecklistStep1,
 * since getActivity() is cast to it throughout.
 */
package com.jalvimex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvimex.CustomTextView;
import com.jalvimex.R;
import com.jalvimex.act.ActActionPlan;
import com.jalvimex.act.ActChecklistStep1;
import com.jalvimex.act.ActDelegateSurvey;
import com.jalvimex.act.ActSendSurvey;
import com.jalvimex.http.response.SimplyResponseLogin;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Difetti;
import com.jalvimex.model.Item;
import com.jalvimex.model.S_Attachments;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SheetListFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	private ListView mChannelList;
	private CustomTextView tv_percentuale, tv_status, tv_nome_checklist,
			tv_avanzamento, tv_pdi;
	private View mView;
	/**
	 * Same list object the adapter wraps, so AdapterSheets.updateList refills both at once;
	 * findSheetCompleted walks this list.
	 */
	private List<Sheet> sheets;
	/**
	 * Indices into sheets of the sheets whose every topic passed findSheetCompleted; rebuilt on
	 * each call, and a size equal to sheets.size() means the whole checklist is complete.
	 */
	private ArrayList<Integer> sheet_completed;
	private AdapterSheets adapter;
	protected CheckList survey;
	/**
	 * True when the parsed survey's S_CHECKLIST_STATUS is 1; set only in onCreateView.
	 */
	public boolean surveyIsCompleted;
	public Gson gson;
	public SharedPreferences sp;
	public DBManager dbMan;
	/**
	 * Reset to false by each onCreateView, so the first onResume of a new view takes the lighter
	 * path and flips it to true; every later resume reloads from preferences.
	 */
	boolean shouldExecuteOnResume;

	public SheetListFragment() {
		// Empty constructor is required for fragment subclasses
	}

	@SuppressLint("ResourceType")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		
		shouldExecuteOnResume = false;
		mView = inflater.inflate(
				R.layout.sheet_list_fragment, container,
				false);
	 	mChannelList =  (ListView) mView.findViewById(R.id.list_view);
		mChannelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
   		// Built on the host cast to ActChecklistStep1; findSheetCompleted uses it for defect and
   		// attachment lookups.
   		dbMan=new DBManager((ActChecklistStep1) getActivity());
   		Typeface chejan = Typeface.createFromAsset(getContext().getAssets(), "font/helveticaneueltstd_hv.ttf");
		Typeface chejan_reg = Typeface.createFromAsset(getContext().getAssets(), "font/helveticaneueltstd_roman.ttf");
		
		tv_nome_checklist=(CustomTextView)mView.findViewById(R.id.tv_nome_checklist);
		tv_avanzamento=(CustomTextView)mView.findViewById(R.id.tv_avanzamento);
			tv_percentuale=(CustomTextView)mView.findViewById(R.id.tv_percentuale);
		tv_status=(CustomTextView)mView.findViewById(R.id.tv_status);
		tv_pdi=(CustomTextView)mView.findViewById(R.id.tv_pdi);
		
		tv_nome_checklist.setTypeface(chejan);
		tv_avanzamento.setTypeface(chejan_reg);
			tv_percentuale.setTypeface(chejan);
		tv_status.setTypeface(chejan);
		tv_pdi.setTypeface(chejan_reg);
		
         gson=new Gson(); 
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A missing key, or JSON that Gson cannot parse, leaves survey null; the exception is
		// swallowed, the header keeps its inflated text and no adapter or click listener is set.
		String json=sp.getString("CURRENT-SURVEY", null);
		if(json!=null)
			try{
				survey = gson.fromJson(json, CheckList.class);
			}catch(Exception e){}	 
		
		if (survey != null) 
		{ 
			surveyIsCompleted = survey != null && survey.getS_CHECKLIST_STATUS() == 1;
			tv_nome_checklist.setText(survey.getTITLE());
			tv_pdi.setText(survey.getS_CONTACT_COMPANY());
			// getPercentage returns a whole number as a float, e.g. 67.0, and stripping ".0" shows
			// "67%"; 100.0 becomes "100%", the text onResume compares against.
			tv_percentuale.setText((getPercentage()+"").replace(".0", "")+"%");
			
			
			if(survey.isS_CHECKLIST_STATUS_SINCRO())
			{
				tv_status.setText(getString(R.string.sincronizzato));
				tv_status.setTextColor(getContext().getResources().getColor(R.color.si));
			}
			else
			{
				tv_status.setText(getString(R.string.non_sincronizzato));
				tv_status.setTextColor(getContext().getResources().getColor(R.color.md_orange_A400));
			}
			
			sheets=survey.getSHEETS();
			
			// The adapter receives the survey's own sheet list, not a copy, so in-place refills
			// also change the sheets field.
			adapter = new AdapterSheets(getActivity(), sheets);
			adapter.notifyDataSetChanged();
			mChannelList.setAdapter(adapter);
			mChannelList.setOnItemClickListener(this); 
		}
		return mView;
	}
	
	
	
	
	/**
	 * Counts items across all sheets whose ANSWERS is not empty and divides by the total item
	 * count, rounding to a whole number. Example: 8 items with 5 answered gives 62.5, Math.round
	 * gives 63, returned as 63.0. With no items, 0/0 is NaN and Math.round yields 0.
	 */
	private float getPercentage() {
		int compilate = 0;
		int totale = 0;
		for (int x = 0; x < survey.getSHEETS().size(); x++) 
		{
			Sheet s = (Sheet) survey.getSHEETS().get(x);
			for (int y = 0; y < s.getTOPICS().size(); y++) 
			{
				Topic t = (Topic) s.getTOPICS().get(y);
				totale = totale + t.getITEMS().size();
				for (int z = 0; z < t.getITEMS().size(); z++) 
				{
					Item i = (Item) t.getITEMS().get(z);

					if (!AppUtil.isEmpty(i.getANSWERS()))
						compilate = compilate + 1;
				}
			}
		}
		float percentage =compilate / (float)totale * 100;
		
		return Math.round(percentage);
	}
	/**
	 * In CHOICE_MODE_NONE, the setItemChecked call in onItemClick has no visible effect.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		mChannelList
				.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) { 
		// The row is marked first, then its index is stored under "CURRENT-SHEET-POSITION" before
		// the activity is notified; apply() updates the in-memory preferences at once, so the
		// value is readable during performOnItemClick.
		mChannelList.setItemChecked(position, true);
		sp.edit().putInt("CURRENT-SHEET-POSITION", position).apply();
      	((ActChecklistStep1)getActivity()).performOnItemClick(); 
	}
	/**
	 * The list passed in is the one updateList refills, so ArrayAdapter shows new content after
	 * notifyDataSetChanged without being rebuilt.
	 */
	public class AdapterSheets extends ArrayAdapter<Sheet> {

		private ArrayList<Integer> sheet_completed;

		protected Activity context;
		private List<Sheet> sheets;
		public AdapterSheets(Activity context, List<Sheet> list) {
			super(context, R.layout.list_item_layout_sheet, list);
			this.context = context;
			this.sheets = list;
		}
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final Sheet sheet = getItem(position);
			
				Typeface chejan_hv = Typeface.createFromAsset(getContext().getAssets(), "font/helveticaneueltstd_hv.ttf");
				
				Typeface chejan_reg = Typeface.createFromAsset(getContext().getAssets(), "font/helveticaneueltstd_roman.ttf");
			
			
			// Rows are inflated once and their child views cached in a ViewHolder tag. Recycled
			// rows skip inflation, but every field, visibility and listener below is set again, so
			// nothing from a previous sheet remains.
			if (view == null) 
			{
				view = context.getLayoutInflater().inflate(
						R.layout.list_item_layout_sheet, null);
				ViewHolder holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.tv_name);
				holder.checklist = (TextView) view.findViewById(R.id.tv_domande);
				holder.fl_item_status=(FrameLayout)view.findViewById(R.id.fl_item_status);
				holder.ico_cronometro=(ImageView)view.findViewById(R.id.ico_cronometro);
				holder.ll_tuttina=(LinearLayout)view.findViewById(R.id.ll_tuttina);
				holder.ll_tuttinv=(LinearLayout)view.findViewById(R.id.ll_tuttinv);
				view.setTag(holder);
			}
		  
		final ViewHolder holder = (ViewHolder) view.getTag();
			final List<Topic> list_topic=sheet.getTOPICS();
		holder.name.setText(sheet.getTITLE().trim());
				holder.name.setTypeface(chejan_hv);
				holder.checklist.setTypeface(chejan_reg);
				// The question count is the sum of item counts over the sheet's topics; e.g.
				// topics with 4 and 6 items show "10" followed by the domande string.
				int numero_domande=0;
				for(Topic t: list_topic)
				{
					numero_domande = numero_domande + t.getITEMS().size();
				}
				holder.name.setText(sheet.getTITLE());
				holder.checklist.setText(numero_domande+" "+context.getString(R.string.domande));
				holder.fl_item_status.setBackgroundColor(context.getResources().getColor(getStatus(sheet)));
				// Integer stored under the sheet GUID; the bulk handlers lower it, and any value
				// above 0 shows the stopwatch icon.
				SharedPreferences localSp= PreferenceManager.getDefaultSharedPreferences(context);
				
				if(localSp.getInt(sheet.getS_SHEET_GUID(), 0)>0)
				{
					holder.ico_cronometro.setImageResource(R.drawable.ico_cronometro);
					holder.ico_cronometro.setVisibility(View.VISIBLE);
				}
				else
					 holder.ico_cronometro.setVisibility(View.GONE);
				
				// Both bulk buttons depend on AppConstants flags; when a flag is off, the button
				// is hidden so a recycled row never keeps one visible.
				if(AppConstants.MODULO_TUTTI_NA_CAPITOLO())
				{
					holder.ll_tuttina.setVisibility(View.VISIBLE);
					holder.ll_tuttina.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) { 
							// The sheet title replaces "%@" in the confirmation message; the bulk
							// update runs only in the dialog's positive callback.
							AppUtil.showNormalDialog(((ActChecklistStep1)getActivity()),getResources().getString(R.string.TUTTI_NA_MSG).replace("%@", sheet.getTITLE()), getResources().getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									
						
									boolean foundNonMandatory=false;
									for(Topic t:list_topic)
									{
										int conta=0;
										
										ArrayList<Item> list_item=(ArrayList<Item>) t.getITEMS();
										for(int y=0;y<list_item.size();y++)
										{
											
											Item item=list_item.get(y); 
											
											String answer="";
											String s_answer="";
											
											if(item.getANSWERS()!=null)
												answer=item.getANSWERS(); 
											if(item.getS_ANSWER()!=null)
												s_answer=item.getS_ANSWER(); 
											// An item counts as open when either ANSWERS or
											// S_ANSWER is blank; both are rewritten together, so
											// an item with only one field filled is overwritten
											// too.
											if(answer.trim().length()<=0 || s_answer.trim().length()<=0)
											{	
												// Items without HIDENA get "2" in both fields and
												// have their red flag cleared. Their score comes
												// from WEIGHTS unless NOSTAT or NOSTATNA is set.
												if(!item.getHIDENA())
												{
													item.setANSWERS(String.valueOf(2));
												    item.setS_RED(false);
												    double punteggio=0; 
													if(!AppUtil.isEmptyString(item.getWEIGHTS()))
													{
														// WEIGHTS is split on semicolons and the third field
														// is parsed, with a comma decimal accepted:
														// "4;2;1,5" gives 1.5. A shorter or unparsable
														// string leaves the score at 0.
														String[] strSplit=item.getWEIGHTS().split(";");
														 
														try{
														
														punteggio=Double.parseDouble(strSplit[2].replace(",", "."));
														}catch(Exception e) { }
														
													} 
													if(!item.getNOSTAT() && !item.getNOSTATNA())
														item.setS_PUNTI(punteggio);
													 
													item.setS_ANSWER(String.valueOf(2));
													
													// conta counts the items that end up answered; when
													// it equals the topic's item count, the topic status
													// becomes 1, otherwise 0.
													conta=conta+1;
													 
													// Once filled, the item's own preference key is
													// removed and the topic and sheet counters drop by
													// one, never below 0. A sheet counter of 1 becomes
													// 0, and the stopwatch disappears on the next bind.
													String itemGuid=item.getS_ITEM_GUID();
													String topicGuid=item.getS_TOPIC_GUID();
													String sheetGiud=item.getS_SHEET_GUID();
													int topicCount=sp.getInt(topicGuid, 0);
													int sheetCount=sp.getInt(sheetGiud, 0);
													
													sp.edit().remove(itemGuid).apply();
													
													if(topicCount>0)
														sp.edit().putInt(topicGuid, topicCount-1).apply();
													  
													if(sheetCount>0)
														sp.edit().putInt(sheetGiud, sheetCount-1).apply(); 
														 
												}
												else
												{
													// Hidden items are not filled. One with either field
													// set counts as answered and clears
													// foundNonMandatory; one with both blank sets it.
													// The flag therefore holds the result for the last
													// hidden open item seen across all topics.
													if((answer!=null && answer.trim().length()>0) || (s_answer!=null && s_answer.trim().length()>0))
													{
														conta=conta+1;
														foundNonMandatory=false;
													}
													else
														foundNonMandatory=true; 
												}
											}
											else
												conta=conta+1;
										}
									
										if(conta==list_item.size())
											t.setS_TOPIC_STATUS(1);
										else
											t.setS_TOPIC_STATUS(0);
										
									}
									// Even when the alert is shown, the changes below are still
									// saved.
									if(foundNonMandatory)
										AppUtil.showFatalErrorDialog(((ActChecklistStep1)getActivity()), getString(R.string.altert_item_na_presente));
									
								
									// The survey field is stored and handed to the activity before
									// the lists refresh, since this fragment's updateList rereads
									// "CURRENT-SURVEY".
									String json= gson.toJson(survey); 
									sp.edit().putString("CURRENT-SURVEY", json).apply();
									((ActChecklistStep1)getActivity()).saveCurrentStateSurvey(survey); 
									
									
									// This fragment is found by container id and the topic list by
									// tag. Either may be absent, and exceptions from their refresh
									// are ignored.
									SheetListFragment frag = (SheetListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.item_list);
									if (frag != null){ 
										try{
											frag.updateList();
										}catch(Exception e){};
									}
									
							    	Fragment fragment = (Fragment) getActivity().getSupportFragmentManager().findFragmentByTag("TopicListFragment");
						    		if(fragment!=null)
						    		{
						    				TopicListFragment topicFrag=(TopicListFragment) fragment;
						    				try{
						    				topicFrag.updateList();
						    				}catch(Exception e){};
						    		}
									
								}
							}, null);
						}
					});
				}
				else
					holder.ll_tuttina.setVisibility(View.GONE);
				
				// Works step for step like the "2" handler above but writes "3"; scores, counters,
				// topic statuses, the alert, saving and refresh follow the same order.
				if(AppConstants.MODULO_TUTTI_NV_CAPITOLO())
				{
					holder.ll_tuttinv.setVisibility(View.VISIBLE);
					holder.ll_tuttinv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) { 
							
		
							
							
							
							AppUtil.showNormalDialog(((ActChecklistStep1)getActivity()),getResources().getString(R.string.TUTTI_NV_MSG).replace("%@", sheet.getTITLE()), getResources().getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() { 
								@Override 
								public void onClick(DialogInterface dialogInterface, int i) {

									boolean foundNonMandatory=false;
									for(Topic t:list_topic)
									{
										int conta=0;
										ArrayList<Item> list_item=(ArrayList<Item>) t.getITEMS();
										for(int y=0;y<list_item.size();y++)
										{
											Item item=list_item.get(y);
											String answer="";
											String s_answer="";
											
											if(item.getANSWERS()!=null)
												answer=item.getANSWERS(); 
											if(item.getS_ANSWER()!=null)
												s_answer=item.getS_ANSWER(); 
											if(answer.trim().length()<=0 || s_answer.trim().length()<=0)
											{	
												
												 
												
												if(!item.getHIDENA())
												{
													item.setANSWERS(String.valueOf(3));
													item.setS_RED(false);
													double punteggio=0; 
													if(!AppUtil.isEmptyString(item.getWEIGHTS()))
													{
														String[] strSplit=item.getWEIGHTS().split(";");
														 
														try{
														
														punteggio=Double.parseDouble(strSplit[2].replace(",", "."));
														}catch(Exception e) { }
														
													} 
													if(!item.getNOSTAT() && !item.getNOSTATNA())
														item.setS_PUNTI(punteggio);
													 
													item.setS_ANSWER(String.valueOf(3));
													
													conta=conta+1;
													
													String itemGuid=item.getS_ITEM_GUID();
													String topicGuid=item.getS_TOPIC_GUID();
													String sheetGiud=item.getS_SHEET_GUID();
													int topicCount=sp.getInt(topicGuid, 0);
													int sheetCount=sp.getInt(sheetGiud, 0);
													
													sp.edit().remove(itemGuid).apply();
													
													if(topicCount>0)
														sp.edit().putInt(topicGuid, topicCount-1).apply();
													  
													if(sheetCount>0)
														sp.edit().putInt(sheetGiud, sheetCount-1).apply(); 
															 
												}
												else
												{
													if((answer!=null && answer.trim().length()>0) || (s_answer!=null && s_answer.trim().length()>0))
													{
														conta=conta+1;
														foundNonMandatory=false;
													}
													else
														foundNonMandatory=true;
												}
											}
											else
												conta=conta+1;
										}
									
										if(conta==list_item.size())
											t.setS_TOPIC_STATUS(1);
										else
											t.setS_TOPIC_STATUS(0);
										
									}
									
									if(foundNonMandatory)
										AppUtil.showFatalErrorDialog(((ActChecklistStep1)getActivity()), getString(R.string.altert_item_na_presente));
 
									
									String json= gson.toJson(survey); 
									sp.edit().putString("CURRENT-SURVEY", json).apply();
									((ActChecklistStep1)getActivity()).saveCurrentStateSurvey(survey); 
									
									SheetListFragment frag = (SheetListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.item_list);
									if (frag != null){
										try{
										frag.updateList();
										}catch(Exception e){};
									}
									
							    	Fragment fragment = (Fragment) getActivity().getSupportFragmentManager().findFragmentByTag("TopicListFragment");
						    		if(fragment!=null)
						    		{
						    			TopicListFragment topicFrag=(TopicListFragment) fragment;
						    			try{
						    			topicFrag.updateList();
						    			}catch(Exception e){};
						    		}
									
								}
							}, null);
						
						}
					});
				}
				else
					holder.ll_tuttinv.setVisibility(View.GONE);
			
			 
			return view;
		}

		/**
		 * Returns bg_topic_vuoto as soon as any item has a blank S_ANSWER. Otherwise it returns no
		 * if any item is not conforme, si if any S_ANSWER is "0", and na in the remaining case. A
		 * sheet answered entirely "2" whose items are all conforme stays na.
		 */
		private int getStatus(Sheet sheet) 
		{
			for (int x = 0; x < sheet.getTOPICS().size(); x++) 
			{
				Topic t = (Topic) sheet.getTOPICS().get(x);
				for (int y = 0; y < t.getITEMS().size(); y++) 
				{
					Item i = (Item) t.getITEMS().get(y);	
					if (AppUtil.isEmpty(i.getS_ANSWER()))
						return R.color.bg_topic_vuoto;
				}
			}
			
			int color=R.color.na;
			
			for(int x=0; x<sheet.getTOPICS().size();x++)
			{
				Topic t = (Topic) sheet.getTOPICS().get(x); 
				for (int y = 0; y < t.getITEMS().size(); y++) 
				{
					Item i = (Item) t.getITEMS().get(y);
					
					if(!i.is_conforme())
						color=R.color.no;	
				}
			}
			
			if(color!= R.color.no)
			{
				for(int x=0; x<sheet.getTOPICS().size();x++)
				{
					Topic t = (Topic) sheet.getTOPICS().get(x);
					
					for (int y = 0; y < t.getITEMS().size(); y++) 
					{
						Item i = (Item) t.getITEMS().get(y);
						
						if(i.getS_ANSWER()!=null && i.getS_ANSWER().equalsIgnoreCase("0"))
							color=R.color.si;	
					}
				}
			}
			
			return color;
		
		}
		/**
		 * Counts the sheet's items with a non-empty S_ANSWER over the supplied total, rounded to a
		 * whole number; 3 of 4 gives 75.0.
		 */
		private float getPercentage (Sheet sheet,int totale_persentage)
		{
			int compilate = 0;
			for (int x = 0; x < sheet.getTOPICS().size(); x++) 
			{
				Topic t = (Topic) sheet.getTOPICS().get(x);
				for (int y = 0; y < t.getITEMS().size(); y++) 
				{
					Item i = (Item) t.getITEMS().get(y);

					if (!AppUtil.isEmpty(i.getS_ANSWER()))
						compilate = compilate + 1;
				}
			}
			
			float percentage =compilate / (float)totale_persentage * 100;
			
			return Math.round(percentage);
		}

		/**
		 * Narrows ArrayAdapter's getContext to Activity, which getView needs for getLayoutInflater
		 * and the asset fonts.
		 */
		public Activity getContext() {
			return context;
		}

		public void setContext(Activity context) {
			this.context = context;
		}

		public ArrayList<Integer> getSheet_completed() {
			return sheet_completed;
		}

		public void setSheet_completed(ArrayList<Integer> sheet_completed) {
			this.sheet_completed = sheet_completed;
		}
		 
		/**
		 * Refills the same list in place and does not notify; callers follow with
		 * notifyDataSetChanged. sheetsRef must be a different list, since clearing first would
		 * empty it as well.
		 */
		public void updateList(List<Sheet> sheetsRef) {
			sheets.clear();
			sheets.addAll(sheetsRef); 
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Later resumes always reread the survey, refresh rows and header, and rerun
		// findSheetCompleted.
		if(shouldExecuteOnResume)
		{
			Gson gson = new Gson();
			String json = PreferenceManager.getDefaultSharedPreferences(
					getActivity()).getString("CURRENT-SURVEY", null);
	
			CheckList ch = null;
			if (json != null)
				try {
					ch = gson.fromJson(json, CheckList.class);
				} catch (Exception e) {
				}
	
			if (ch != null) {
				List<Sheet> sheets = ch.getSHEETS();
				adapter.updateList(sheets);
				adapter.notifyDataSetChanged();
				tv_percentuale.setText((getPercentage()+"").replace(".0", "")+"%");
				findSheetCompleted(ch);
			}
		}
		else
		{
			// On the first resume after onCreateView this happens only when the header already
			// reads "100%", so findSheetCompleted runs at first display only for a fully answered
			// survey.
			shouldExecuteOnResume=true; 
			
			if(tv_percentuale.getText().equals("100%"))
			{
				Gson gson = new Gson();
				String json = PreferenceManager.getDefaultSharedPreferences(
						getActivity()).getString("CURRENT-SURVEY", null);

				CheckList ch = null;
				if (json != null)
					try {
						ch = gson.fromJson(json, CheckList.class);
					} catch (Exception e) {
					}

				if (ch != null) {
					List<Sheet> sheets = ch.getSHEETS();
					adapter.updateList(sheets);
					adapter.notifyDataSetChanged();
					tv_percentuale.setText((getPercentage()+"").replace(".0", "")+"%");
					findSheetCompleted(ch);
				}
			}
		} 
	}  
	
	/**
	 * An absent or unparsable snapshot leaves the list, header and buttons as they are.
	 */
	public void updateList() {
		
		
		Gson gson = new Gson();
		String json = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString("CURRENT-SURVEY", null);

		CheckList ch = null;
		if (json != null)
			try {
				ch = gson.fromJson(json, CheckList.class);
			} catch (Exception e) {
			}

		if (ch != null) {
			List<Sheet> sheets = ch.getSHEETS(); 
			adapter.updateList(sheets); 
			adapter.notifyDataSetChanged();		
			tv_percentuale.setText((getPercentage()+"").replace(".0", "")+"%");
			findSheetCompleted(ch);
		} 
	}
	/**
	 * For each sheet and topic, counts the items whose answer passes the checks below; a topic
	 * where every item passes gets status 1. It walks the sheets field, which after updateList
	 * holds ch's own Sheet objects, so the statuses set here are inside ch when it is written
	 * back.
	 */
	public void findSheetCompleted(CheckList ch) {
		sheet_completed = new ArrayList<>();
		if (ch != null) 
		{
			// Becomes true once any item in any sheet is not conforme and lacks NOPA, and stays
			// true; it steers the button choice when every sheet is complete.
			boolean notconforme=false;
			for (int i = 0; i < sheets.size(); i++) 
			{
				List<Topic> listaCapitolo = sheets.get(i).getTOPICS();
				int conta_topic = 0;
				for (int j = 0; j < listaCapitolo.size(); j++)
				{
					Topic capitolo = listaCapitolo.get(j);
					int quanti_items_topic = 0;
					for (int k = 0; k < capitolo.getITEMS().size(); k++) 
					{
						Item item = capitolo.ITEMS.get(k); 
						// The defect checks need the module flag, the checklist's setting and
						// defects defined for the item in the database.
						boolean hasDefectsDefined=dbMan.DEFECTS_itemHasDefectsDefined(item.getS_ITEM_GUID());
						boolean compilato_tutto_correttamente_per_i_difetti=false;
						boolean modulo_difetti_abilitati=false;
				 		if(AppConstants.MODULO_DIFETTI() && ch.geDEFECTS_ENABLED() && hasDefectsDefined)
				 		{
				 				// any answer other than "1" clears the defect quantities
				 				if(item.getANSWERS()!=null && item.getANSWERS().trim().length()>0 && !item.getANSWERS().equals("1"))
				 				{
				 				// Each defect row is zeroed and written back one at a time.
				 				ArrayList<Difetti> list_difetti=dbMan.S_ITEMDEFECTS_getAllForItem(item.getS_ITEM_GUID(), item.getITEM_ID());
				 				for(Difetti ds:list_difetti)
				 				{
				 					ds.setQTA(0);
				 					dbMan.S_ITEMDEFECTS_updateItem(ds);
				 				}
				 			
				 			}
				 			else
				 			{
				 				// With an empty answer or "1", defects take part in completion,
				 				// and DEFECTS_itemCompiledCorrectly decides that flag.
				 				modulo_difetti_abilitati=true;
				 				if(item.getANSWERS()==null || item.getANSWERS().trim().length()<=0 || item.getANSWERS().equals("1"))
				 					compilato_tutto_correttamente_per_i_difetti=dbMan.DEFECTS_itemCompiledCorrectly(item.getS_ITEM_GUID());
				 			
				 			}
				 			
				 		} 
				 		
				 		
						String answers = item.getANSWERS(); 
						
						// Items with no answer never count, so their topic stays at status 0.
						if (answers != null && answers.trim().length() > 0) 
						{
							// Only ITEM_TYPE 1 items that need a photo, video, attachment or
							// defects get the detailed check.
							if ((item.getS_FOTO_REQUIRED() || item.getS_VIDEO_REQUIRED() || item.getS_ATTACHMENT_REQUIRED() || modulo_difetti_abilitati) && item.getITEM_TYPE()==1)
							{
								String desc_stati=item.getV_DETTAGLI_STATI();
								ArrayList<S_Attachments> s_attachments=dbMan.Item_s_attachments_getByGuid(item.getS_ITEM_GUID());
							
								// A photo or video value counts as present at 32 or more
								// characters; an attachment needs at least one row.
								boolean photoIsOk=(!item.getS_FOTO_REQUIRED() || item.getS_FOTO().length()>=32);
								boolean videoIsOk=(!item.getS_VIDEO_REQUIRED() || item.getS_VIDEO().length()>=32);
								boolean allegatoIsOk=(!item.getS_ATTACHMENT_REQUIRED() || s_attachments.size()>0);
								boolean difectsIsOk=(modulo_difetti_abilitati) ? compilato_tutto_correttamente_per_i_difetti : true;
							 
								// Extras are enforced only when the answer matches
								// V_DETTAGLI_STATI, compared in upper case, or the details are
								// empty: "1" with "NO", "0" with "SI", "2" or "3" with "NA".
								// Defects count only for "1". Any other pairing counts without
								// checks, e.g. "0" with details "NO" counts even without the
								// photo.
								if(answers.equals("1") && (desc_stati.toUpperCase().contains("NO") || AppUtil.isEmptyString(desc_stati)))
								{
									if(photoIsOk && videoIsOk && allegatoIsOk && difectsIsOk)
									quanti_items_topic = quanti_items_topic + 1;
								}
								else if(answers.equals("0") && (desc_stati.toUpperCase().contains("SI") || AppUtil.isEmptyString(desc_stati)) )
								{
									if(photoIsOk && videoIsOk && allegatoIsOk)
									quanti_items_topic = quanti_items_topic + 1;
								}
								else if(answers.equals("2") && (desc_stati.toUpperCase().contains("NA") || AppUtil.isEmptyString(desc_stati)))
								{
									if(photoIsOk && videoIsOk && allegatoIsOk)
									quanti_items_topic = quanti_items_topic + 1;
								}
								else if(answers.equals("3") && (desc_stati.toUpperCase().contains("NA") || AppUtil.isEmptyString(desc_stati)))
								{
									if(photoIsOk && videoIsOk && allegatoIsOk)
									quanti_items_topic = quanti_items_topic + 1;
								}
								else
									quanti_items_topic = quanti_items_topic + 1;
							}
							else
							{
								// Items outside that group count at once, unless defects are
								// active. Then only a "1" answer with matching or empty details
								// and correctly filled defects counts.
								if(modulo_difetti_abilitati)
								{
									String desc_stati=item.getV_DETTAGLI_STATI();
									
									if(item.getANSWERS().equals("1") && (desc_stati.toUpperCase().contains("NO") || AppUtil.isEmptyString(desc_stati)) && compilato_tutto_correttamente_per_i_difetti)
										quanti_items_topic = quanti_items_topic + 1;
								}
								else
									quanti_items_topic = quanti_items_topic + 1;
							}
							
						}
					}
					if(!notconforme)
					{
						for (int k = 0; k < capitolo.getITEMS().size(); k++) 
						{
							Item itm= capitolo.ITEMS.get(k);
							if(!itm.is_conforme() && !itm.getNOPA())
							{
								notconforme=true;
							}
						}
					}
					// A topic with 5 items, all passing, gets status 1 and adds one to
					// conta_topic.
					if (quanti_items_topic == capitolo.getITEMS().size()) {
						capitolo.setS_TOPIC_STATUS(1);
						conta_topic = conta_topic + 1;
					} else
					{
						capitolo.setS_TOPIC_STATUS(0);
					} 
						

					// conta_topic grows at most once per topic, so it can reach the topic count
					// only on the last topic and each sheet index is added at most once. A sheet
					// with no topics is never added.
					if (conta_topic == listaCapitolo.size()) {
						sheet_completed.add(i);
					}
				}
			}
			// ch, carrying the new topic statuses, replaces the stored snapshot.
			sp.edit().putString("CURRENT-SURVEY",gson.toJson(ch)).apply();
			// When delegation is allowed, the delegate button is set first; the completed branch
			// below may replace it.
			if(AppConstants.CANDELEGATE())
				((ActChecklistStep1)getActivity()).setButton(getString(R.string.DELEGA), ActDelegateSurvey.class,true,ch);

			// With every sheet complete, the survey is saved through the activity and the button
			// is chosen. If delegation is allowed but PDA editing is not, the delegate button is
			// set. Otherwise, an unconforme survey without NOPA gets ActActionPlan, or
			// ActSendSurvey when AUTOPA is on and the user is not the AP manager. All other cases
			// get ActSendSurvey.
			if (sheet_completed.size() == sheets.size()) {
				((ActChecklistStep1)getActivity()).saveCurrentStateSurvey(ch); 
				if(AppConstants.CANDELEGATE() && AppConstants.CANEDITPDA())
				{
					if(!ch.getNOPA() && notconforme)
					{
						boolean i_am_not_the_reviewer=false;
						// Stored USER-DATA whose USER_ID differs from S_USER_ID_AP_MANAGER marks
						// the user as not the reviewer; with no stored data the flag stays false,
						// which leads to the action plan button.
						if(sp.contains("USER-DATA"))
						{
							String json=sp.getString("USER-DATA", null);
							if(json!=null)
							{
								SimplyResponseLogin resp=gson.fromJson(json, SimplyResponseLogin.class);
								if(resp.getUSER_ID()!= ch.getS_USER_ID_AP_MANAGER())
									i_am_not_the_reviewer=true;
							} 
						}
						if( ch.getAUTOPA() && i_am_not_the_reviewer)
						{
							((ActChecklistStep1)getActivity()).setButton(getString(R.string.prosegui), ActSendSurvey.class,false,ch);
						}
						else
							((ActChecklistStep1)getActivity()).setButton(getString(R.string.label_piano_di_azione), ActActionPlan.class,false,ch);
					}
					else
						((ActChecklistStep1)getActivity()).setButton(getString(R.string.prosegui), ActSendSurvey.class,false,ch);
					
					
				}
				else if(AppConstants.CANDELEGATE() && !AppConstants.CANEDITPDA())
					((ActChecklistStep1)getActivity()).setButton(getString(R.string.DELEGA), ActDelegateSurvey.class,true,ch);
				else if(!ch.getNOPA() && notconforme)
				{
					
					boolean i_am_not_the_reviewer=false;
					if(sp.contains("USER-DATA"))
					{
						String json=sp.getString("USER-DATA", null);
						if(json!=null)
						{
							SimplyResponseLogin resp=gson.fromJson(json, SimplyResponseLogin.class);
							if(resp.getUSER_ID()!= ch.getS_USER_ID_AP_MANAGER())
								i_am_not_the_reviewer=true;
						} 
						
					}
					if( ch.getAUTOPA() && i_am_not_the_reviewer)
					{
						((ActChecklistStep1)getActivity()).setButton(getString(R.string.prosegui), ActSendSurvey.class,false,ch);
					}
					else
						((ActChecklistStep1)getActivity()).setButton(getString(R.string.label_piano_di_azione), ActActionPlan.class,false,ch);
				}
				else
					((ActChecklistStep1)getActivity()).setButton(getString(R.string.prosegui), ActSendSurvey.class,false,ch);
				
					
			} else {
				// With some sheet incomplete, the delegate button is shown if allowed; otherwise
				// the activity hides the button.
				if(AppConstants.CANDELEGATE())
					((ActChecklistStep1)getActivity()).setButton(getString(R.string.DELEGA), ActDelegateSurvey.class,true,ch);
				else
					((ActChecklistStep1)getActivity()).HideButton();
				
				 
				
			}
		}
	}
}
