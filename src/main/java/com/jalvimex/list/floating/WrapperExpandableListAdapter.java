package com.jalvimex.list.floating;

import android.widget.BaseExpandableListAdapter;

/**
 * The app's name for the served com.diegocarloslima.fgelv adapter wrapper, which hands every call
 * on to the wrapped adapter.
 */
public class WrapperExpandableListAdapter extends com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter {

	/**
	 * Takes the app's own adapter; this class adds nothing on top of the library wrapper.
	 */
	public WrapperExpandableListAdapter(BaseExpandableListAdapter adapter) {
		super(adapter);
	}
}
