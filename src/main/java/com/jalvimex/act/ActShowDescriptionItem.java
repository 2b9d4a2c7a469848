package com.jalvimex.act;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.model.Item;

/**
 * Shows the description of the item passed as JSON under ITEM-DESCRIPTION (info icon of the item
 * rows), with the same content as the description dialog of the calendar and history lists.
 */
public class ActShowDescriptionItem extends ActBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_show_description);

        // When the extra is missing, gson returns null and the screen stays empty.
        Item item = gson.fromJson(getIntent().getStringExtra("ITEM-DESCRIPTION"), Item.class);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView tv_description = (TextView) findViewById(R.id.tv_description);
        if (item != null) {
            tv_title.setText(item.getTITLE());
            if (item.getDESCRIPTION() != null)
                tv_description.setText(Html.fromHtml(item.getDESCRIPTION()));
        }

        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
