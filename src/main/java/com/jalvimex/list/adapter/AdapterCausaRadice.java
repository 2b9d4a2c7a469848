/*
 * Shows CausaRadice entries by title in black text, both in the closed view and in the dropdown,
 * reusing ArrayAdapter's own row views from the given layout resource.
 */
package com.jalvimex.list.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvimex.model.CausaRadice;

import java.util.ArrayList;

public class AdapterCausaRadice extends ArrayAdapter<CausaRadice> {
	private Context context;
	private ArrayList<CausaRadice> values;

	public AdapterCausaRadice(Context context, int textViewResourceId, ArrayList<CausaRadice> values) {
		super(context, textViewResourceId, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public CausaRadice getItem(int position) {
		return values.get(position);

	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id does not follow an entry when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// ArrayAdapter casts the inflated row to TextView, so the layout given to the constructor
		// must have a TextView root. The toString text it sets is then replaced with the title.
		TextView label = (TextView) super.getView(position, convertView, parent);
		label.setTextColor(Color.BLACK);
		label.setText(values.get(position).getTITLE());

		return label;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView label = (TextView) super.getDropDownView(position, convertView, parent);
		label.setTextColor(Color.BLACK);
		label.setText(values.get(position).getTITLE());
		
		return label;
	}
}
