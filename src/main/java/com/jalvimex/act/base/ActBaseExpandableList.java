/*
 * Base activity for screens built around an expandable list whose layout uses the id listview.
 * After each setContentView, onContentChanged finds that view and stores it in the field matching
 * its type, either a FloatingGroupExpandableListView or a plain ExpandableListView, and registers
 * this activity for group click, group expand and child click events. Expanding a group then
 * scrolls that group to the top of the list. The click callbacks return false, so the list keeps
 * its default handling and subclasses can override them.
 */
package com.jalvimex.act.base;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.jalvimex.R;
import com.jalvimex.http.util.HttpCallbackInterface;
import com.jalvimex.list.floating.FloatingGroupExpandableListView;

@SuppressLint("CutPasteId")
public class ActBaseExpandableList extends ActBase implements HttpCallbackInterface, View.OnClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener {

    protected ExpandableListView listview;
    protected FloatingGroupExpandableListView listviewFolating;

    protected int lastExpandedPosition = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is forced only when the app carries the debuggable flag; otherwise the
        // orientation set by the manifest or a subclass is kept.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // A subclass's layout must contain the listview id. If the view found is neither type,
        // both fields stay as they were and no listeners are attached.
        View rootView = findViewById(R.id.listview);
        // The floating type is tested first so that it lands in listviewFolating; only the field
        // matching the found type is set.
        if (rootView instanceof FloatingGroupExpandableListView) {

            listviewFolating = (FloatingGroupExpandableListView) findViewById(R.id.listview);
            listviewFolating.setOnGroupClickListener(this);
            listviewFolating.setOnGroupExpandListener(this);
            listviewFolating.setOnChildClickListener(this);

        } else if (rootView instanceof ExpandableListView) {

            listview = (ExpandableListView) findViewById(R.id.listview);
            listview.setOnGroupClickListener(this);
            listview.setOnGroupExpandListener(this);
            listview.setOnChildClickListener(this);
        }
    }

    //  ┌──────────────────────────────────────────────────────────────────────────────────────────┐
    //  │ User Action
    //  └──────────────────────────────────────────────────────────────────────────────────────────┘
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
        // Returning false lets the list expand or collapse the group itself; returning true would
        // consume the click.
        return false; // for default behavior: return false,
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // The view type is checked again so the scroll goes through the same field
        // onContentChanged filled. The group index is packed and converted to its flat row index,
        // then scrolled to with offset 0, which brings the expanded group's header to the top
        // edge.
        View rootView = findViewById(R.id.listview);
        if (rootView instanceof FloatingGroupExpandableListView) {

            listviewFolating.smoothScrollToPositionFromTop(listviewFolating.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)), 0);

        } else if (rootView instanceof ExpandableListView) {

            listview.smoothScrollToPositionFromTop(listview.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)), 0);

        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // False leaves child clicks unconsumed; subclasses override this to act on them.
        return false;
    }




}
