/*
 * Shows each Destinatario email with a checkbox and keeps a `selected` list of recipients marked
 * as sent. That list starts from the items whose SENT flag is set and grows through add. It also
 * changes as the user toggles checkboxes, and each toggle writes SENT back to the item. Rows whose
 * email matches the director or auditor address get a disabled checkbox, and once the activity's
 * survey is completed every checkbox is hidden.
 */
package com.jalvimex.list.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.ActActionPlan;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.model.Destinatario;
import com.jalvimex.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class AdapterRecipient extends ArrayAdapter<Destinatario> {
	
	protected ActBase context;
	protected String directorEmail;
	protected String AuditorEmail;
	/**
	 * Holds the same Destinatario objects as the adapter, so flags set by the listener show in
	 * both. setSelected swaps the list without syncing any SENT flags.
	 */
	protected ArrayList<Destinatario> selected ;
	protected boolean READ_ONLY;
	
	public AdapterRecipient(ActBase context, List<Destinatario> values, String directorMail, String AuditorMail, boolean READ_ONLY) {
		super(context, R.layout.list_item_layout_recipient, values);
		this.context = context;
		this.directorEmail = directorMail;
		this.AuditorEmail = AuditorMail;
		this.selected = new ArrayList<Destinatario>();
		this.READ_ONLY = READ_ONLY;
		
		for (int i = 0; i < values.size(); i++) {
			if(values.get(i).isSENT()) {
				this.selected.add(values.get(i));
			}
		}
	}

	/**
	 * The body matches the ActBase constructor; Java picks this overload when the caller's static
	 * type is ActActionPlan.
	 */
	public AdapterRecipient(ActActionPlan context, List<Destinatario> values, String directorMail, String AuditorMail, boolean READ_ONLY) {
		super(context, R.layout.list_item_layout_recipient, values);
		this.context = context;
		this.directorEmail = directorMail;
		this.AuditorEmail = AuditorMail;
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
		
		if(this.context.surveyIsCompleted){
			holder.checkbox.setVisibility(View.GONE);
			holder.checkbox.setOnCheckedChangeListener(null);
		}else{
			holder.checkbox.setVisibility(View.VISIBLE);
			// The old listener is removed before setChecked, so rebinding a recycled row does not
			// fire the previous row's listener and flip another recipient's SENT flag.
			holder.checkbox.setOnCheckedChangeListener(null);
			holder.checkbox.setEnabled(true);
			if(p2.isSENT())
				holder.checkbox.setChecked(true);
			else
				holder.checkbox.setChecked(false);
			
			// Director and auditor rows still reflect their stored SENT state but are locked, and
			// with no listener their selection cannot change here. Each getEMAIL must be non-null
			// for equals.
			if(!AppUtil.isEmpty(directorEmail) || !AppUtil.isEmpty(AuditorEmail)){
				if(p2.getEMAIL().equals(directorEmail)){
					holder.checkbox.setOnCheckedChangeListener(null);
					holder.checkbox.setEnabled(false);
				}
				if(p2.getEMAIL().equals(AuditorEmail)) {
					holder.checkbox.setOnCheckedChangeListener(null);
					holder.checkbox.setEnabled(false);
				}
			}

			// Only enabled boxes get a listener. It fires only on an actual change, so checking
			// adds the recipient once and unchecking removes the first equal entry.
			if(holder.checkbox.isEnabled()){
				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
						p2.setSENT(isChecked);
						if(isChecked) {
							selected.add(p2);
						} else {
							selected.remove(p2);
						}
	
					}
				});
			}
		}
		return rowView;
	}
	
	/**
	 * Keeps selected in step with items appended later, using the same SENT rule as the
	 * constructors.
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

	@Override
	public ActBase getContext() {
		return context;
	}

	public void setContext(ActBase context) {
		this.context = context;
	}

}
