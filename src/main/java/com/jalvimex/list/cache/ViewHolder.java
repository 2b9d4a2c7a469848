/*
 * Groups public references to Android widgets in one object: text views, image views, check boxes,
 * radio buttons, a radio group, frame, linear and relative layouts, and one plain View. Code that
 * already has these widgets can keep them together and reach each one later by field. It has no
 * logic of its own, and every field stays null until other code assigns it, so any widget that is
 * never assigned must be null-checked before use.
 */
package com.jalvimex.list.cache;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Fields are bare public members with no getters, and several share a widget type (cb and
 * checkbox, rb1 to rb4 and rbl1 to rbl4), so assigning the wrong one still compiles.
 */
public class ViewHolder {
    public RelativeLayout RelativeLayout1;
    public TextView address;
    public TextView anno;
    public ImageView attach;
    public CheckBox cb;
    public CheckBox checkbox;
    public TextView checklist;
    public FrameLayout colore;
    public TextView date;
    public TextView distance;
    public FrameLayout fl_item_status;
    public TextView giorno;
    public ImageView ico_cronometro;
    public ImageView image;
    public LinearLayout imageContainer;
    public ImageView iv_arrow;
    public LinearLayout ll_cb;
    public LinearLayout ll_delega;
    public LinearLayout ll_note;
    public LinearLayout ll_score;
    public LinearLayout ll_testo;
    public LinearLayout ll_tuttina;
    public LinearLayout ll_tuttinv;
    public TextView mese;
    public TextView name;
    public TextView place;
    public TextView position;
    public TextView puntovendita;
    public RadioGroup radioGroup;
    public RadioButton rb1;
    public RadioButton rb2;
    public RadioButton rb3;
    public RadioButton rb4;
    public RadioButton rbl1;
    public RadioButton rbl2;
    public RadioButton rbl3;
    public RadioButton rbl4;
    public View sep;
    public ImageView status;
    public TextView tv_allegati_required;
    public TextView tv_delega;
    public TextView tv_difetti_required;
    public TextView tv_lego_displayed;
    public TextView tv_na;
    public TextView tv_no;
    public TextView tv_note;
    public TextView tv_nv;
    public TextView tv_required;
    public TextView tv_si;
    public TextView tv_video_required;
    public TextView user;
}
