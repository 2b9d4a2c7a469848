/*
 * Base activity for screens with a single ListView whose layout uses the id listview.
 * onContentChanged looks that view up after each setContentView and registers this activity as its
 * item click listener, and onItemClick does nothing, so subclasses override it to react to taps.
 */
package com.jalvimex.act.base;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvimex.R;
import com.jalvimex.http.util.HttpCallbackInterface;

public class ActBaseList extends ActBase implements HttpCallbackInterface, View.OnClickListener, AdapterView.OnItemClickListener {

    protected ListView listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is locked only for builds that carry the debuggable flag.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        listview = (ListView) findViewById(R.id.listview);

        // Layouts without a listview id leave the field null, and no listener is set.
        if (listview != null) {
            listview.setOnItemClickListener(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //  ┌──────────────────────────────────────────────────────────────────────────────────────────┐
    //  │ User Action
    //  └──────────────────────────────────────────────────────────────────────────────────────────┘
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
