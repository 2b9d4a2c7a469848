/*
 * Lists contacts with their company name and formatted address, plus a distance from the device
 * once setLocation has supplied coordinates. The distance is shown in kilometres from 1 upward and
 * in metres below that.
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
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Contact;
import com.jalvimex.util.AppUtil;

import java.util.List;

public class AdapterContactsList extends ArrayAdapter<Contact> {

	protected Activity context;
	private List<CheckList> checkslist;
	
	/**
	 * The value -1 marks "no location yet". Until both coordinates change, the distance view stays
	 * hidden.
	 */
	private double myLat = -1;
	private double myLong = -1;
	

	public AdapterContactsList(Activity context, List<Contact> values) {
		
		super(context, R.layout.list_item_layout_contact, values);

		this.context = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			
			convertView = context.getLayoutInflater().inflate( R.layout.list_item_layout_contact, parent, false);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.place = (TextView) convertView.findViewById(R.id.tv_location);
			viewHolder.address = (TextView) convertView.findViewById(R.id.tv_address);
			viewHolder.distance = (TextView) convertView.findViewById(R.id.tv_distance);
			viewHolder.puntovendita = (TextView) convertView.findViewById(R.id.tvPuntovendita);
			viewHolder.position = (TextView) convertView.findViewById(R.id.tvIndirizzoPdv);

			convertView.setTag(viewHolder);			
		}



		Contact c = getItem(position);

		final ViewHolder holder = (ViewHolder) convertView.getTag();
		
		// set text
		holder.place.setText(c.getTOWN());
		// The location and address views get the town and postal code. The company line and
		// formatted address below use the separate puntovendita and position views.
		holder.address.setText(c.getCAP());
		
		// font
		
		Typeface roboBold = Typeface.createFromAsset(getContext()
				.getAssets(), "font/helveticaneueltstd_hv.ttf");
		Typeface roboMedium = Typeface.createFromAsset(getContext()
				.getAssets(), "font/helveticaneueltstd_roman.ttf");
		
		holder.puntovendita.setTypeface(roboBold);
		holder.position.setTypeface(roboMedium);
		holder.distance.setTypeface(roboBold);
		
		
		
		String street = c.getSTREET().toString();
		String town = c.getTOWN().toString();
		String cap = c.getCAP().toString();
		String province = c.getPROVINCEORSTATE().toString();
		
		
		holder.puntovendita.setText(c.getCOMPANY());
		
		// With street S, postal code C, town T and province P, the text is "S\nC - T (P)". Missing
		// parts drop out, down to "S\nT".
		if (!AppUtil.isEmpty(cap)){
			if(!AppUtil.isEmpty(province))
				
				holder.position.setText(street +"\n"+ cap +" - "+ town +" ("+ province + ")");
			else
				holder.position.setText(street +"\n"+ cap +" - "+ town);
		}
		else{
			
			if(!AppUtil.isEmpty(province))
				holder.position.setText(street +"\n"+ town +" ("+ province + ")");
			else
				holder.position.setText(street +"\n"+ town);
		}
		
		if(myLat != -1 && myLong != -1)
		{
		
			double lat  = c.getLATITUDE();
		
			double lon = c.getLONGITUDE();																
			
			holder.distance.setVisibility(View.VISIBLE);
			
			// The 'K' unit argument is passed to AppUtil.distance, and the result is formatted
			// below as kilometres.
			double distance = AppUtil.distance(myLat, myLong, lat, lon, 'K');
			
			if(distance >= 1){
				
				// For example, 3.14159 becomes "3.14 km". String.format uses the default locale,
				// so the decimal separator may be a comma.
				String s = String.format("%.2f km", distance);	
				
				holder.distance.setText(s);
			}
			else if(distance > 0){
				
				// Under 1 km, the value is shown as whole metres. For example, 0.45 becomes "450
				// m". A distance of 0 or less hides the view.
				String s = String.format("%.0f m", distance * 1000);	
				
				holder.distance.setText(s);
			}
			else 
				holder.distance.setVisibility(View.GONE);			
		}
		else 
			holder.distance.setVisibility(View.GONE);
	
		return convertView;
	}

	/**
	 * The new coordinates take effect only on the next bind. The caller must refresh the list to
	 * update the distances already on screen.
	 */
	public void setLocation(double myLat, double myLong)
	{
		this.myLat = myLat;
		this.myLong = myLong;
	}

}
