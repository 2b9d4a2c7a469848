package com.jalvimex.list.floating;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's name for the served com.diegocarloslima.fgelv list (groups float on top while
 * scrolling).
 */
public class FloatingGroupExpandableListView extends com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView {

	public FloatingGroupExpandableListView(Context context) {
		super(context);
	}

	/**
	 * Layouts inflate this constructor, so XML can name this class and still get the library
	 * behaviour.
	 */
	public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
