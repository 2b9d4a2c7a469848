/*
 * Supplies an expandable list in which each topic is a group and its items are the children. Group
 * rows show a two-digit position such as "01" and the topic title, and child rows show the item
 * title. getStatus maps an item's answer, type and min/max thresholds to a colour resource, with
 * later rules overriding earlier ones. checkCounter is only stored and exposed through its getter
 * and setter. setTopics swaps the list reference, while updateList refills the current list in
 * place.
 */
package com.jalvimex.list.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.model.Item;
import com.jalvimex.model.Topic;
import com.jalvimex.util.AppUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class TopicListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<Topic> topics;
    /**
     * Starts empty and is only read or replaced through its accessors.
     */
    private HashMap<Integer, HashMap<Integer, String>> checkCounter;
    private HashMap<Integer, String> radioscheked;

    public TopicListAdapter(Context context, List<Topic> topics) {
        this._context = context;
        this.topics = topics;
        this.checkCounter = new HashMap<>();
    }

    @Override
    public Item getChild(int groupPosition, int childPosititon) {
        // The item comes straight from the topic's ITEMS list, with no bounds check.
        return this.topics.get(groupPosition).getITEMS().get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Item item = getChild(groupPosition, childPosition);

        Typeface bold = Typeface.createFromAsset(this._context.getAssets(), "font/helveticaneueltstd_hv.ttf");
        Typeface normal = Typeface.createFromAsset(this._context.getAssets(), "font/helveticaneueltstd_roman.ttf");

        final ViewHolder holder;

        // A child row is inflated once and reused afterwards through the holder in its tag.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.individual_item_row, parent, false);

            holder = new ViewHolder();
            holder.tv_item_name = (TextView) convertView.findViewById(R.id.tv_item_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        DecimalFormat format = new DecimalFormat("00");
        String progressive = format.format(groupPosition + 1) + "." + String.valueOf(childPosition + 1);

        holder.tv_item_name.setText(item.getTITLE());
        holder.tv_item_name.setTypeface(normal);
        return convertView;
    }

    /**
     * Colour rules: the default is green (si). With answer "1" and a type above 1, the thresholds
     * decide. A type above 1 with any other answer gets bgtopic. Three overrides then follow in
     * order: an empty answer gives bgtopic, a non-conforming item of type 1 or lower gives no, and
     * answer "2" or "3" gives na. The last match wins.
     */
    private int getStatus(Item item) {
        double value = item.getS_VALORE();
        String min = item.getSOGLIA_MIN();
        String max = item.getSOGLIA_MAX();
        int item_nc = this._context.getResources().getColor(R.color.si);
        if (item.getANSWERS() != null && item.getANSWERS().equalsIgnoreCase("1") && item.getITEM_TYPE() > 1) {
            item_nc = this._context.getResources().getColor(R.color.globalcolor);
            // Thresholds apply only when at least one is set and they are not both zero
            boolean item_threshold = max.equals("") && min.equals("") || (!max.equals("") && Double.parseDouble(max) == 0) && (!min.equals("") && Double.parseDouble(min) == 0) ? false : true;

            if (item.getITEM_TYPE() == 2 || item.getITEM_TYPE() == 3 || item.getITEM_TYPE() == 11) {

                // For types 2, 3 and 11, a value of 0 or below is always green. With max "10" and
                // min "2", a value of 12 gives no, while 5 or 0 gives si.
                if (value > 0 && (!max.equals("") || !min.equals(""))) {
                    item_nc = item_threshold ? (!max.equals("") && value > Double.parseDouble(max)) || (!min.equals("") && value < Double.parseDouble(min)) ? this._context.getResources().getColor(R.color.no) : this._context.getResources().getColor(R.color.si) : this._context.getResources().getColor(R.color.si);
                } else {
                    item_nc = this._context.getResources().getColor(R.color.si);
                }
            } else if (item.getITEM_TYPE() == 4 || item.getITEM_TYPE() == 8) {

                // Types 4 and 8 compare even when the value is 0. So with min "2", a value of 0
                // gives no, unlike types 2, 3 and 11.
                if (max.equals("") && min.equals("") || item_threshold == false) {
                    item_nc = this._context.getResources().getColor(R.color.si);
                } else if ((!max.equals("") && value > Double.parseDouble(max)) || (!min.equals("") && value < Double.parseDouble(min))) {
                    item_nc = this._context.getResources().getColor(R.color.no);
                } else {
                    item_nc = this._context.getResources().getColor(R.color.si);
                }
            }
        } else if (item.getITEM_TYPE() > 1) {
            item_nc = this._context.getResources().getColor(R.color.bgtopic);
        }
        
        // These overrides run after the threshold result, so each one can replace it.
        item_nc = AppUtil.isEmpty(item.getANSWERS()) ? this._context.getResources().getColor(R.color.bgtopic) : item_nc;
        item_nc = !item.is_conforme() && item.getITEM_TYPE() <= 1 ? this._context.getResources().getColor(R.color.no) : item_nc;
        item_nc = (item.getANSWERS() != null && (item.getANSWERS().equalsIgnoreCase("2") || item.getANSWERS().equalsIgnoreCase("3"))) ? this._context.getResources().getColor(R.color.na) : item_nc;

        return item_nc;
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
        Topic topic = getGroup(groupPosition);
        // A fresh holder is created on every call, but it is replaced by the tag holder whenever a
        // recycled view is supplied.
        ViewHolder holder = new ViewHolder();

        Typeface bold = Typeface.createFromAsset(this._context.getAssets(), "font/helveticaneueltstd_hv.ttf");
        Typeface normal = Typeface.createFromAsset(this._context.getAssets(), "font/helveticaneueltstd_roman.ttf");

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.individual_topic_row, parent, false);

            holder.tv_topicpos = (TextView) convertView.findViewById(R.id.tv_topicpos);
            holder.tv_topicname = (TextView) convertView.findViewById(R.id.tv_topicname);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DecimalFormat format = new DecimalFormat("00");
        // Zero-padded to two digits: group 0 shows "01" and group 11 shows "12", while a hundredth
        // group would show "100".
        String progressive = format.format(groupPosition + 1);

        holder.tv_topicname.setText(topic.getTITLE());
        holder.tv_topicname.setTypeface(normal);
        holder.tv_topicpos.setText(progressive);
        holder.tv_topicpos.setTypeface(bold);

        return convertView;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    /**
     * Replaces the reference, so the caller's list becomes the one updateList later mutates.
     */
    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    /**
     * Shared by both row kinds: group rows fill the two topic fields, and child rows fill only
     * tv_item_name.
     */
    static class ViewHolder {
        TextView tv_topicname;
        TextView tv_topicpos;
        TextView tv_item_name;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child returns true, so every child row accepts clicks.
        return true;
    }

    public HashMap<Integer, HashMap<Integer, String>> getCheckCounter() {
        return checkCounter;
    }

    public void setCheckCounter(HashMap<Integer, HashMap<Integer, String>> checkCounter) {
        this.checkCounter = checkCounter;
    }
    
    /**
     * Clears and refills the current topics list. If updated_list is that same list, it ends up
     * empty.
     */
    public void updateList(List<Topic> updated_list) {
        this.topics.clear();
        this.topics.addAll(updated_list);
    }
}
