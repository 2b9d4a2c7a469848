/*
 * Builds one row per Sheet showing its title, the total item count across its topics, a status
 * colour bar and a stopwatch icon. getStatus walks every topic's items to pick the colour
 * resource. The icon depends on an int saved in the default SharedPreferences under the sheet's
 * GUID. The constructor shares the list with ArrayAdapter, so updateList changes the rows that
 * getView draws.
 */
package com.jalvimex.list.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class AdapterSheets extends ArrayAdapter<Sheet> {
	
	private List<Sheet> sheets ;
	protected Activity context;
	private ArrayList<Integer> sheet_completed;
	
	public AdapterSheets(Activity context, List<Sheet> values) {
		super(context, R.layout.list_item_layout_sheet, values);
		this.context = context;
		this.sheets = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Typeface customFontBold  = Typeface.createFromAsset(getContext().getAssets(), "font/helveticaneueltstd_hv.ttf");
		Typeface customFontRegular = Typeface.createFromAsset(getContext().getAssets(), "font/helveticaneueltstd_roman.ttf");

		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_item_layout_sheet, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView)rowView.findViewById(R.id.tv_name);
			viewHolder.checklist = (TextView)rowView.findViewById(R.id.tv_domande);
			viewHolder.fl_item_status = (FrameLayout) rowView.findViewById(R.id.fl_item_status);
			viewHolder.ico_cronometro = (ImageView) rowView.findViewById(R.id.ico_cronometro);
			rowView.setTag(viewHolder);
		}

		Sheet p = getItem(position);
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		holder.name.setText(p.getTITLE().trim());
		holder.name.setTypeface(customFontBold);
		holder.checklist.setTypeface(customFontRegular);
		// Each topic's item count is summed, so two topics with 3 and 5 items show 8 followed by
		// the domande string resource.
		int conta = 0;
		for (Topic t : p.getTOPICS()) {
			conta += t.getITEMS().size();
		}
		
		holder.name.setText(p.getTITLE());
		holder.checklist.setText(conta+ " " + context.getString(R.string.domande));

		// getStatus returns a colour resource id, which is resolved here into the actual colour
		// value.
		holder.fl_item_status.setBackgroundColor(context.getResources().getColor(getStatus(p)));
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context); 
		
		// A missing key reads as the default 0, so the icon appears only for sheets with a
		// positive stored value.
		if(settings.getInt(p.getS_SHEET_GUID(), 0) > 0){
			holder.ico_cronometro.setImageResource(R.drawable.ico_cronometro);
			holder.ico_cronometro.setVisibility(View.VISIBLE);
		}else{
			holder.ico_cronometro.setVisibility(View.GONE);
		}
		
		return rowView;
	}
	
	/**
	 * Picks the colour in priority order. Any item with an empty answer returns bg_topic_vuoto at
	 * once. Otherwise the result starts as na and becomes no if any item is not conforme. Only
	 * when it is not no does any answer equal to "0", ignoring case, make it si. A sheet with no
	 * topics or no items ends as na.
	 */
	private int getStatus(Sheet p ){
		
		//CONTROLLO SE SONO STATE DATE TUTTE LE RISPOSTE
		for (int i = 0; i < p.getTOPICS().size(); i++) {
			Topic t = p.getTOPICS().get(i);
			for (int j = 0; j < t.getITEMS().size(); j++) {
				Item curr = t.getITEMS().get(j);
				
				if(AppUtil.isEmpty(curr.getS_ANSWER())){
					return R.color.bg_topic_vuoto; 
				}
			}
		}
		
		int result = R.color.na; 
		
		for (int i = 0; i < p.getTOPICS().size(); i++) {
			Topic tt = p.getTOPICS().get(i);
			for (int j = 0; j < tt.getITEMS().size(); j++) {
				Item item = tt.getITEMS().get(j);
				
				
		    	boolean b = item.is_conforme();
			    if(!b)
			    	result = R.color.no;
			  
			}	
		}
		
		if(result != R.color.no){
			
			//CONTROLLO SE HO RISPOSTO SI
			for (int i = 0; i < p.getTOPICS().size(); i++) {
				Topic tt = p.getTOPICS().get(i);
				int siz = tt.getITEMS().size();
				for (int j = 0; j < tt.getITEMS().size(); j++) {
					Item item = tt.getITEMS().get(j);
					// For example, three answered items that are all conforme, with answers "0",
					// "2" and "1", give si; with no "0" answer the result stays na.
					if(item.getS_ANSWER() != null && item.getS_ANSWER().equalsIgnoreCase("0")){
						result = R.color.si;
				    }
				}	
			}
		}
		return result;
	}
	
	/**
	 * Counts the items whose answer is not empty and returns that share of conta as a whole
	 * percentage. For example, 3 of 4 gives 0.75 and then 75.
	 */
	private float getPercentage(Sheet p, int conta){
		int compilate = 0; 
		for (int i = 0; i < p.getTOPICS().size(); i++) {
			Topic tt = p.getTOPICS().get(i);
			for (int j = 0; j < tt.getITEMS().size(); j++) {
				Item item = tt.getITEMS().get(j);
			    if(!AppUtil.isEmpty(item.getS_ANSWER()))
			    	compilate = compilate + 1;
			}	
		}
		
		// When conta is 0, the float division does not throw; 0 of 0 gives NaN, which Math.round
		// turns into 0.
		float result = ((float) compilate / conta);
		
		
		return Math.round(result * 100);
	}

	@Override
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
	 * Refills the shared list in place. Callers still need notifyDataSetChanged, and passing the
	 * adapter's own list empties it.
	 */
	public void updateList(List<Sheet> items){
		this.sheets.clear();
		this.sheets.addAll(items);
	}

}
