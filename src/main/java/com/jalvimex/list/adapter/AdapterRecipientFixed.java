/*
 * Lists Destinatario emails, each with a checkbox that is always shown checked and disabled,
 * whatever the item's SENT flag. The `selected` list is built from SENT items in the constructors
 * and in add. Rows attach no listener, so only those calls and setSelected change it.
 */
package com.jalvimex.list.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.ActActionPlan;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.model.Destinatario;

import java.util.ArrayList;
import java.util.List;

public class AdapterRecipientFixed extends ArrayAdapter<Destinatario> {
	
	protected ActBase context;
	protected ArrayList<Destinatario> selected ;
	protected boolean READ_ONLY;
	
	public AdapterRecipientFixed(ActBase context, List<Destinatario> values, boolean READ_ONLY) {
		super(context, R.layout.list_item_layout_recipient, values);
		this.context = context;
		this.selected = new ArrayList<Destinatario>();
		this.READ_ONLY = READ_ONLY;
		
		for (int i = 0; i < values.size(); i++) {
			if(values.get(i).isSENT()) {
				this.selected.add(values.get(i));
			}
		}
	}

	/**
	 * The body matches the ActBase constructor; Java chooses this overload when the caller's
	 * static type is ActActionPlan.
	 */
	public AdapterRecipientFixed(ActActionPlan context, List<Destinatario> values, String AuditorMail, boolean READ_ONLY) {
		super(context, R.layout.list_item_layout_recipient, values);
		this.context = context;
		this.selected = new ArrayList<Destinatario>();
		this.READ_ONLY = READ_ONLY;
		
		for (int i = 0; i < values.size(); i++) {
			if(values.get(i).isSENT()) {
				this.selected.add(values.get(i));
			}
		}
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_item_layout_recipient, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView)rowView.findViewById(R.id.tv_name);
			viewHolder.checkbox = (CheckBox)rowView.findViewById(R.id.cb);
			rowView.setTag(viewHolder);
		}

		final Destinatario p2 = getItem(position);
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.name.setText(p2.getEMAIL());
		
		holder.checkbox.setVisibility(View.VISIBLE);
			// Clearing the listener before setChecked means rebinding a recycled row fires no
			// stale callback. Disabling the box stops the user from unchecking it.
			holder.checkbox.setOnCheckedChangeListener(null);
			holder.checkbox.setEnabled(false);
			holder.checkbox.setChecked(true);
			
		return rowView;
	}
	
	/**
	 * Appends to the adapter and, when the item is marked SENT, to selected as well, following the
	 * constructors' rule.
	 */
	@Override
	public void add(Destinatario item) {
		super.add(item);
		if(item.isSENT()) {
			selected.add(item);
		}
	}
	
	
	public ArrayList<Destinatario> getSelected() {
		return selected;
	}


	public void setSelected(ArrayList<Destinatario> selected) {
		this.selected = selected;
	}

	/**
	 * Returns the stored activity typed as ActBase, so callers get it without a cast from the
	 * plain Context.
	 */
	@Override
	public ActBase getContext() {
		return context;
	}

	public void setContext(ActBase context) {
		this.context = context;
	}
	
}
