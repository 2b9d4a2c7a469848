/*
 * Array adapter that lists attachments, showing each one's ORIGINAL_FILENAME in the heavy font
 * with the position text hidden. Rows come from list_item_layout_attach and are recycled through a
 * ViewHolder kept in the view tag.
 */
package com.jalvimex.list.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.model.Item_Attachments;

import java.util.List;

public class AdapterAttachmentsList extends ArrayAdapter<Item_Attachments> {

	protected Activity context;
	private double myLat =-1;
	private double myLong =-1;

	public AdapterAttachmentsList(Activity context, List<Item_Attachments> list) {
		// This layout is the ArrayAdapter default, but getView replaces it by inflating its own
		// attachment row layout.
		super(context, R.layout.list_item_layout_sheet, list);
		this.context = context; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		Typeface tah = Typeface.createFromAsset(getContext().getAssets(),
				"font/helveticaneueltstd_hv.ttf");
		Typeface tal = Typeface.createFromAsset(getContext().getAssets(),
				"font/helveticaneueltstd_roman.ttf");

		// The holder is created and tagged only for new rows; the tag read below then serves both
		// new and recycled rows.
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.list_item_layout_attach,
					parent, false);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.position = (TextView) convertView.findViewById(R.id.tv_position);

			convertView.setTag(holder);
		}
		
		Item_Attachments a=getItem(position);
		
		holder = (ViewHolder) convertView.getTag();

		holder.name.setText(a.getORIGINAL_FILENAME());
		holder.name.setTypeface(tah);

        
		holder.position.setVisibility(View.GONE);
		
		return convertView;
	}

	
}
