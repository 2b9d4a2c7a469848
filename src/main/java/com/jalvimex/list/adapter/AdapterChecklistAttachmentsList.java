/*
 * Lists checklist attachments by their original file name in bold. The second text line of each
 * row is always hidden.
 */
package com.jalvimex.list.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.model.Checklist_Attachments;

import java.util.List;

public class AdapterChecklistAttachmentsList extends
		ArrayAdapter<Checklist_Attachments> {

	protected Activity context;
	
	private double myLat = -1;
	private double myLong = -1;
	

	public AdapterChecklistAttachmentsList(Activity context, List<Checklist_Attachments> values) {
		// The layout passed to super differs from the one getView inflates. It is only used by
		// ArrayAdapter paths that this class does not override, such as the dropdown view.
		super(context, R.layout.list_item_layout_sheet, values);

		this.context = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// font
		final Typeface roboBold = Typeface.createFromAsset(getContext()
				.getAssets(), "font/helveticaneueltstd_hv.ttf");
		final Typeface roboMedium = Typeface.createFromAsset(getContext()
				.getAssets(), "font/helveticaneueltstd_roman.ttf");

		if (convertView == null) {
			
			
			convertView = context.getLayoutInflater().inflate(
					R.layout.list_item_layout_attach, parent, false);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.position = (TextView) convertView.findViewById(R.id.tv_position);
			
			convertView.setTag(viewHolder);
			
		}
		
		Checklist_Attachments a = getItem(position);
		final ViewHolder holder = (ViewHolder) convertView.getTag();

		// set text
		holder.name.setText(a.getORIGINAL_FILENAME());
		holder.name.setTypeface(roboBold);
		// The position text view in recycled rows is hidden again on every bind.
		holder.position.setVisibility(View.GONE);
		
		return convertView;
		
	}
}
