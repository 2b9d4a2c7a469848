/*
 * Feeds an expandable list in which each Topic is a group row and its items are the child rows.
 * Child rows show the item title, a status icon chosen from SR_STATUS and the display flags, and a
 * background colour taken from the selected answer of radio-button items. Group rows show the
 * trimmed topic title. Rows are recycled through the ViewHolder stored in each inflated view's
 * tag.
 */
package com.jalvimex.list.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.ActActionPlan;
import com.jalvimex.model.Item;
import com.jalvimex.model.Itemanswers;
import com.jalvimex.model.Topic;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterActionPlan extends BaseExpandableListAdapter {
	 
    private ActActionPlan _context;
    /**
     * The caller's list is held rather than copied, so updateList also changes the caller's list.
     */
    private List<Topic> topics; // header titles
    
    public AdapterActionPlan(ActActionPlan context, List<Topic> topics) {
        this._context = context;
        this.topics = topics;
    }
 
    @Override
    public Item getChild(int groupPosition, int childPosititon) {
    	// Positions index the topic list and then that topic's ITEMS list directly, so
    	// out-of-range positions throw.
    	return topics.get(groupPosition).getITEMS().get(childPosititon); // ITEM
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are bare positions, which is why hasStableIds reports false.
        return childPosition;
    }
 
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
 
    	Item p =getChild(groupPosition, childPosition);
    	
		Typeface tah = Typeface.createFromAsset(_context.getAssets(), "font/helveticaneueltstd_hv.ttf"); 
		Typeface tal = Typeface.createFromAsset(_context.getAssets(), "font/helveticaneueltstd_roman.ttf"); 
    	
    	ViewHolder holder;
		
		// A fresh row is inflated and its views are looked up once; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.action_plan_item_row, parent, false);
			
			holder = new ViewHolder();
			holder.tv_item_name=(TextView)convertView.findViewById(R.id.tv_item_name);
			holder.image_item_status=(ImageView) convertView.findViewById(R.id.image_item_status);
			holder.fl_item_status=(FrameLayout) convertView.findViewById(R.id.fl_item_status);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();

		}
    	holder.tv_item_name.setText(p.getTITLE());
    	holder.tv_item_name.setTypeface(tal);
        
        holder.image_item_status.setBackground(getStatus(p));
        holder.fl_item_status.setBackgroundColor(getStatusColor(p));
        
        return convertView;
    }
    /**
     * Picks the icon: SR_STATUS 2 gives the resolved icon, 1 gives the alternative icon, and any
     * other value gives the red one. For 1 and 2, items with S_IS_LEGO set and SR_IS_DISPLAYED
     * clear get the muted variant; for example, status 2 with both flags true gives the gray
     * resolved icon.
     */
    private Drawable getStatus(Item i ){
    	Drawable status=_context.getResources().getDrawable(R.drawable.response_ko);
    	if(i.getSR_STATUS()==2){
			if(i.S_IS_LEGO && !i.SR_IS_DISPLAYED){
				status = _context.getResources().getDrawable(R.drawable.ico_risolto_gray);
			}else{
				status = _context.getResources().getDrawable(R.drawable.ico_risolto_green);	
			}
		}else if(i.getSR_STATUS()==1){
			if(i.S_IS_LEGO && !i.SR_IS_DISPLAYED){
				status = _context.getResources().getDrawable(R.drawable.response_ko_ld);
			}else{
				status = _context.getResources().getDrawable(R.drawable.ico_risolto);
			}						
		}else{
			status = _context.getResources().getDrawable(R.drawable.ico_risolto_red);//RED	
		}	
    	
    	return status;
    }
    
    /**
     * Computes the row colour. Items whose ITEM_TYPE is not 12 keep the no colour. For type 12,
     * answers are scanned in order: when MODELLOGRAFICO is neither 3 nor 4, the first selected
     * answer supplies the colour, while for 3 and 4 that answer must also be marked ISRED. Each
     * non-matching answer sets bgtopic, so a list with no match ends on bgtopic and an empty list
     * keeps no.
     */
    private int getStatusColor(Item i ){
    	List<Itemanswers> itemdone = new ArrayList<Itemanswers>();
    	int colore_risposta = _context.getResources().getColor(R.color.no);
    	
    	if (i.getITEM_TYPE()!= 12)
		{
		} else {
			// radio buttons
			itemdone = i.getITEMANSWERS();
			for (int k = 0; k < itemdone.size(); k++) {
				if (i.getMODELLOGRAFICO() != 3 && i.getMODELLOGRAFICO() != 4) {	
					if (itemdone.get(k).getS_SELECTED()) {
						String colore = itemdone.get(k).getCOLORE();
						// Adds a missing leading hash so Color.parseColor accepts the text, so
						// FF0000 becomes #FF0000; text that parseColor still rejects makes it
						// throw IllegalArgumentException.
						if (!colore.contains("#")) {
							colore = "#" + colore;
						}
						colore_risposta = Color.parseColor(colore);
						break;
					} else {
						colore_risposta = _context.getResources().getColor(R.color.bgtopic);
					}
				} else {
					if (itemdone.get(k).getS_SELECTED()
							&& itemdone.get(k).getISRED()) {
						String colore = itemdone.get(k).getCOLORE();
						if (!colore.contains("#")) {
							colore = "#" + colore;
						}
						colore_risposta = Color.parseColor(colore);
						break;
					} else {
						colore_risposta = _context.getResources().getColor(R.color.bgtopic);
					}
				}

			}
		}
    	
    	return colore_risposta;
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
        return this.topics.get(groupPosition).getITEMS().size();
    }
 
    @Override
    public Topic getGroup(int groupPosition) {
        return this.topics.get(groupPosition);
    }
 
    @Override
    public int getGroupCount() {
        return this.topics.size();
    }
 
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	
    	Topic p =getGroup(groupPosition);
    	 
    	ViewHolder holder = new ViewHolder();  
    	
    	Typeface tah = Typeface.createFromAsset(_context.getAssets(), "font/helveticaneueltstd_hv.ttf"); 
		Typeface tal = Typeface.createFromAsset(_context.getAssets(), "font/helveticaneueltstd_roman.ttf"); 
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.action_plan_topic_row, parent, false);
			holder.tv_topicpos=(TextView)convertView.findViewById(R.id.tv_topicpos);
			holder.tv_topicname=(TextView)convertView.findViewById(R.id.tv_topicname);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();

		}
        
        // Pads the one-based position to two digits, so group 0 shows 01 and group 11 shows 12;
        // the view is then hidden.
        DecimalFormat formatter = new DecimalFormat("00");
        String position_topic=formatter.format(groupPosition+1);
        String topicname=p.getTITLE().trim();
        holder.tv_topicname.setText(topicname);
        holder.tv_topicname.setTypeface(tal);
        holder.tv_topicpos.setText(position_topic);
        holder.tv_topicpos.setTypeface(tah);
        holder.tv_topicpos.setVisibility(View.GONE);
        
        return convertView;
    }

	public ActActionPlan get_context() {
		return _context;
	}

	public void set_context(ActActionPlan _context) {
		this._context = _context;
	}

	public List<Topic> getTopics() {
		return topics;
	}

	public void setTopics(List<Topic> topics) {
		this.topics = topics;
	}
	
	/**
	 * Empties the held list and then copies the argument in. Passing the adapter's own list object
	 * would leave it empty, because clear runs first.
	 */
	public void updateList(List<Topic> topics){
		this.topics.clear();
		this.topics.addAll(topics);
	}
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    /**
     * One holder type serves both row kinds: child rows fill the item name, status image and
     * frame, while group rows fill the two topic text views.
     */
    static class ViewHolder { 
		TextView tv_item_name;
		TextView tv_topicpos; 
		TextView tv_topicname; 
		ImageView image_item_status;
		FrameLayout fl_item_status;
	}
}
