/*
 * Lists checklists by title, with the number of questions under each. The count is the sum of the
 * item counts over every topic of every sheet. Sub-items are loaded through the activity's dbMan
 * during each bind.
 */
package com.jalvimex.list.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;

import java.util.List;

public class AdapterCheckList extends ArrayAdapter<CheckList> {

	protected ActBase context;

	public AdapterCheckList(ActBase context, List<CheckList> values) {
		super(context, R.layout.list_item_layout_checklist, values);

		this.context = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			
			
			// The row is inflated without a parent, and its holder caches the title, icon and two
			// text views for reuse.
			convertView = context.getLayoutInflater().inflate( R.layout.list_item_layout_checklist, null);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.checklist = (TextView) convertView.findViewById(R.id.tv_questions);
			viewHolder.position = (TextView) convertView.findViewById(R.id.tv_nonconformi);			
			convertView.setTag(viewHolder);
			
		}
		
		CheckList cl = getItem(position);
		
		int task = 0;		
		
		// conta tutte le domande della checklist
		cl.loadSubItemsOnDemand(((ActBase) context).dbMan);
		
		// The lookups above this line load sheets, topics and items from the database each time a
		// row is bound. A null or empty sheet list leaves the count at 0.
		List<Sheet> sheets = cl.getSHEETS();
		
		if(sheets  != null && sheets.size()  > 0) {
		
			for (Sheet sheet : sheets) {
		
				for(Topic to : sheet.getTOPICS()) {
				
					// Example: two sheets with topics of 3, 4 and 2 items give a count of 9.
					task = task + to.getITEMS().size();
				
				}
			}
		}
		
		
		
		final ViewHolder holder = (ViewHolder) convertView.getTag();

		Typeface roboBold = Typeface.createFromAsset(getContext()
				.getAssets(), "font/helveticaneueltstd_hv.ttf");
		Typeface roboMed = Typeface.createFromAsset(getContext()
				.getAssets(), "font/helveticaneueltstd_roman.ttf");

		holder.name.setTypeface(roboBold);
		holder.checklist.setTypeface(roboMed);
		holder.position.setTypeface(roboMed);

		holder.name.setText(cl.getTITLE());

		// A count of zero hides the question line instead of showing "0".
		if(task > 0)
		{				
			String taskString= String.valueOf(task) + " " + context.getString(R.string.domande);
			holder.checklist.setText(taskString);
			holder.checklist.setVisibility(View.VISIBLE);
		}else holder.checklist.setVisibility(View.GONE);
		
		// The non-conforming line is always hidden in this list.
		holder.position.setVisibility(View.GONE);
			
		return convertView;
	}
}
