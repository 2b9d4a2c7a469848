/*
 * Renders each CheckList as a row with a shortened title, an optional owner name, a
 * company-and-town line and a start date-time, reusing recycled rows through a ViewHolder stored
 * as the row's tag. The constructor hands the same list to ArrayAdapter and also keeps it in a
 * field, so updateList changes what getView reads. The activity is kept for its layout inflater
 * and its user.
 */
package com.jalvimex.list.adapter;

import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.model.CheckList;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AdapterIncomplete extends ArrayAdapter<CheckList> {
	
	private List<CheckList> list ;
	protected ActBase context;
	
	public AdapterIncomplete(ActBase context, List<CheckList> values) {
		super(context, R.layout.list_item_layout_incomplete, values);
		this.context = context;
		this.list = values;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Typeface customFontRegular = Typeface.createFromAsset(getContext().getAssets(), "font/helveticaneueltstd_cn.ttf");

		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_item_layout_incomplete, parent, false);
			ViewHolder viewHolder = new ViewHolder();
	        viewHolder.name = (TextView)rowView.findViewById(R.id.tv_name);
	        viewHolder.date = (TextView)rowView.findViewById(R.id.tv_date);
	        viewHolder.user = (TextView)rowView.findViewById(R.id.tv_user);
	        viewHolder.place = (TextView)rowView.findViewById(R.id.tv_simply_name);
			rowView.setTag(viewHolder);
		}

		CheckList p2 = getItem(position);
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		
		// A title longer than 30 characters keeps its first 30 characters plus "...", so a
		// 42-character title shows as 33 characters. The title must not be null.
		if(p2.getTITLE().length() > 30){
			String title = p2.getTITLE().substring(0, 30)+"...";
			holder.name.setText(title);
		}else{
			holder.name.setText(p2.getTITLE());
		}
		
		holder.name.setTypeface(customFontRegular);
		
		// The owner name shows only when it is present and its user id differs, by !=, from the
		// activity's user id. Otherwise the field is hidden, so a recycled row does not keep a
		// stale name.
		if(p2.getS_USER_NAME() != null && p2.getS_USER_ID() != context.user.getUSER_ID()){
			holder.user.setText(p2.getS_USER_NAME());
			holder.user.setVisibility(View.VISIBLE);
		}else{
			holder.user.setVisibility(View.GONE);
		}
		
		String luogo = p2.getS_CONTACT_COMPANY()+" - "+p2.getS_CONTACT_TOWN();
		
			holder.place.setText(luogo);
			holder.place.setTypeface(customFontRegular);
	
		try{
			
			Calendar c = Calendar.getInstance(Locale.ITALIAN);
			// The start date is stored as epoch milliseconds in a string. A null or non-numeric
			// value makes parseLong throw, and the catch then leaves the date blank.
			c.setTimeInMillis(Long.parseLong(p2.getS_DATAINIZIO()));
			
			String day = DateFormat.format("dd", c).toString();
			String month = DateFormat.format("MM", c).toString();
			String year = DateFormat.format("yyyy", c).toString();
			String hh = DateFormat.format("kk", c).toString();
			String mm = DateFormat.format("mm", c).toString();
			
			holder.date.setText(day+"/"+month+"/"+year+" "+hh+":"+mm);
		}catch (Exception e) {
			holder.date.setText("");
		} 
		holder.date.setTypeface(customFontRegular);
		
		return rowView;
	}
	
	/**
	 * Replaces the contents in place on the list shared with ArrayAdapter. Callers still need
	 * notifyDataSetChanged to redraw, and passing the adapter's own list clears it before anything
	 * is copied.
	 */
	public void updateList(List<CheckList> items){
		this.list.clear();
		this.list.addAll(items);
	}
}
