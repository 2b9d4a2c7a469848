package com.jalvimex;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

/**
 * The tab bar of ActHome (MyTabs), used in the layout by its own tag.
 */
public class CustomTabLayout extends TabLayout {

    /**
     * All three constructors pass straight to TabLayout, so the layout inflater can build the view
     * with or without a style.
     */
    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
