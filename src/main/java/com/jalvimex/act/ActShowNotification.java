package com.jalvimex.act;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.pushnotification.models.PushNotificationModel;

/**
 * Opened from a push notification (id 1) with the raw payload under INTENT-DATA: shows its title
 * and text. It is also opened when nobody is logged in, so it has no side menu (BindaMenu would
 * log out).
 */
public class ActShowNotification extends ActBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_show_description);

        String json = getIntent().getStringExtra("INTENT-DATA");
        // Without a payload the title and text stay as laid out.
        PushNotificationModel notifica = json != null ? gson.fromJson(json, PushNotificationModel.class) : null;

        if (notifica != null) {
            ((TextView) findViewById(R.id.tv_title)).setText(notifica.getTitle());
            ((TextView) findViewById(R.id.tv_description)).setText(notifica.getDescription());
        }

        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
