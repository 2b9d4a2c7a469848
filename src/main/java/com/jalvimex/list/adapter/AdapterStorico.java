/*
 * Fills the rows of a history list of CheckList records, one row per record, and reuses inflated
 * rows through a ViewHolder kept in each row's tag. For each row, getView reads the contact and
 * delegation through the DBManager and fills in the company, the address, the title, the parts of
 * the start date and two status labels. A delegation line appears only for pending records created
 * by a different user. Its arrow and its tap, which opens DelegaClick's full-text dialog, are
 * turned on only after layout shows that the text's last line is ellipsized. updateList changes
 * the very list the ArrayAdapter was built on.
 */
package com.jalvimex.list.adapter;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.list.cache.ViewHolder;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Contact;
import com.jalvimex.model.Delegations;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The deprecation warning is suppressed for Resources.getColor and removeGlobalOnLayoutListener,
 * which this class uses.
 */
@SuppressWarnings({"unused", "deprecation"})
public class AdapterStorico extends ArrayAdapter<CheckList> {
    protected ActBase context;

    // This is the same reference passed to super, so updateList's changes are what getCount and
    // getItem see.
    private List<CheckList> list;
    private List<Sheet> sheets;
    private ArrayList<Topic> negative_topics;
    private ArrayList<Integer> sheet_completed;
    public DBManager dbMan;

    // The list must be mutable, because updateList clears it and refills it in place.
    public AdapterStorico(ActBase context, List<CheckList> list, DBManager dbMan) {
        super(context, R.layout.list_item_layout_storico, list);
        this.context = context;
        this.dbMan = dbMan;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String dataInizio, anno, giorno, mese;

        // A row is inflated and its views are looked up only the first time. Recycled rows carry
        // their holder in the tag, which is read back below.
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.list_item_layout_storico, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.mese = (TextView) convertView.findViewById(R.id.tvMese);
            holder.giorno = (TextView) convertView.findViewById(R.id.tvGiorno);
            holder.anno = (TextView) convertView.findViewById(R.id.tvAnno);
            holder.date = (TextView) convertView.findViewById(R.id.tvOra);
            holder.puntovendita = (TextView) convertView.findViewById(R.id.tvPuntovendita);
            holder.checklist = (TextView) convertView.findViewById(R.id.tvChecklist);
            holder.ll_testo = (LinearLayout) convertView.findViewById(R.id.ll_testo);
            holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.imageContainer);
            holder.colore = (FrameLayout) convertView.findViewById(R.id.ll_colore);
            holder.position = (TextView) convertView.findViewById(R.id.tvIndirizzoPdv);
            holder.place = (TextView) convertView.findViewById(R.id.status);
            holder.address = (TextView) convertView.findViewById(R.id.status_sincro);
            holder.ll_delega = (LinearLayout) convertView.findViewById(R.id.ll_delega);
            holder.tv_delega = (TextView) convertView.findViewById(R.id.tv_delega);
            holder.sep = (View) convertView.findViewById(R.id.sep);
            holder.iv_arrow = (ImageView) convertView.findViewById(R.id.iv_arrow);

            convertView.setTag(holder);
        }

        final CheckList item = this.getItem(position);
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // Both typefaces are loaded from assets again on every bind, and in DelegaClick as well.
        Typeface bold = Typeface.createFromAsset(this.getContext().getAssets(), "font/helveticaneueltstd_hv.ttf");
        Typeface normal = Typeface.createFromAsset(this.getContext().getAssets(), "font/helveticaneueltstd_roman.ttf");

        holder.giorno.setTypeface(bold);
        holder.mese.setTypeface(bold);
        holder.anno.setTypeface(bold);
        holder.checklist.setTypeface(bold);
        holder.puntovendita.setTypeface(bold);
        holder.position.setTypeface(normal);
        holder.tv_delega.setTypeface(normal);

        if (item != null) {
            // A delegation line needs status 0 (shown as not completed below), a positive creator
            // id and a creator other than the user. For example, creator 5 with user 7 shows it,
            // while creator 0 or creator 7 hides it.
            if (item.getS_CHECKLIST_STATUS() == 0 && item.getCREATOR_USER_ID() > 0 && (item.getCREATOR_USER_ID() != item.getS_USER_ID())) {
                try {
                    // Any exception in this block hides the delegation line and separator. This
                    // includes a null delegation, which throws on d.getDATE_DELEGATED.
                    Delegations d = dbMan.DELEGATIONS_getByGuid(item.getS_CHECKLIST_GUID());
                    String date_delegated = d.getDATE_DELEGATED();
                    String delega = context.getResources().getString(R.string.delegata);

                    // The value "/Date()/" means no delegation date, so date formatting is skipped
                    // for it.
                    if (!date_delegated.equals("/Date()/")) {
                        try {
                            // The date is stored as epoch milliseconds in a string. If it can't be
                            // parsed, the catch substitutes dashed placeholders.
                            long timestamp = Long.parseLong(d.getDATE_DELEGATED());
                            Calendar calendar = Calendar.getInstance(Locale.ITALIAN);
                            calendar.setTimeInMillis(timestamp);
                            String day = DateFormat.format("d", calendar).toString();
                            String month = DateFormat.format("MM", calendar).toString();
                            String year = DateFormat.format("yyyy", calendar).toString();
                            // The "kk" pattern gives a two-digit hour in the 1–24 range.
                            String hours = DateFormat.format("kk", calendar).toString();
                            String minute = DateFormat.format("mm", calendar).toString();
                            String second = DateFormat.format("ss", calendar).toString();

                            // %* becomes the date as d/MM/yyyy, with the day not zero-padded, and
                            // %# becomes kk:mm:ss.
                            delega = delega.replace("%*", day + "/" + month + "/" + year);
                            delega = delega.replace("%#", hours + ":" + minute + ":" + second);
                        } catch (Exception e) {
                            delega = delega.replace("%*", "--/--/--");
                            delega = delega.replace("%#", "--:--:--");
                        }
                    }

                    // The name and email placeholders are replaced in every branch, including when
                    // the date was skipped.
                    final String finalText = delega.replace("%@", d.getUSER_NAME_FROM() + " " + d.getUSER_SURNAME_FROM()).replace("%$", d.getUSER_EMAIL_FROM());

                    holder.tv_delega.setText(finalText);
                    // Reset the arrow and the click first, since a recycled row may still show
                    // them from another record.
                    holder.iv_arrow.setVisibility(View.GONE);
                    holder.ll_delega.setOnClickListener(null);

                    // Show the arrow and the full-text dialog only when the text is ellipsized
                    holder.tv_delega.post(new Runnable() {
                        @Override
                        public void run() {
                            // posting delays this check until after the view is laid out. If there
                            // is still no Layout, a global layout listener runs the same check
                            // once a layout exists and then removes itself.
                            Layout l = holder.tv_delega.getLayout();
                            if (l != null) {
                                int lines = l.getLineCount();
                                // An ellipsis count above zero on the last line means the text was
                                // cut, so the full text is offered through the dialog.
                                if (l.getEllipsisCount(lines - 1) > 0) {
                                    holder.iv_arrow.setVisibility(View.VISIBLE);
                                    holder.ll_delega.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View view) {
                                            DelegaClick(finalText);
                                        }
                                    });
                                }
                            } else {
                                holder.tv_delega.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    public void onGlobalLayout() {
                                        Layout l = holder.tv_delega.getLayout();
                                        // The listener returns without removing itself, so it
                                        // stays registered until a layout exists.
                                        if (l == null) {
                                            return;
                                        }
                                        int lines = l.getLineCount();
                                        if (l.getEllipsisCount(lines - 1) > 0) {
                                            holder.iv_arrow.setVisibility(View.VISIBLE);
                                            holder.ll_delega.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View view) {
                                                    DelegaClick(finalText);
                                                }
                                            });
                                        }
                                        holder.tv_delega.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                });
                            }
                        }
                    });
                    // The line is made visible at once so that it takes part in the layout that
                    // the posted check inspects.
                    holder.ll_delega.setVisibility(View.VISIBLE);
                    holder.sep.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    holder.ll_delega.setVisibility(View.GONE);
                    holder.sep.setVisibility(View.GONE);
                }
            } else {
                holder.ll_delega.setVisibility(View.GONE);
                holder.sep.setVisibility(View.GONE);
            }
        }

        // The contact is looked up by id. If none exists, the company name stored on the checklist
        // is used and the address line is cleared.
        Contact c = dbMan.CONTACTS_get(item.getS_CONTACT_ID());
        if (c != null) {
            String address = c.getSTREET();
            String city = c.getTOWN();
            String zipCode = c.getCAP();
            String province = c.getPROVINCEORSTATE();

            holder.puntovendita.setText(c.getCOMPANY());
            // The zip and province parts are added only when they are non-empty. For example, zip
            // "00100", city "Town" and province "XX" give "street\n00100 - Town (XX)", and with no
            // zip they give "street\nTown (XX)".
            if (!AppUtil.isEmpty(zipCode)) {
                if (!AppUtil.isEmpty(province)) {
                    holder.position.setText(address + "\n" + zipCode + " - " + city + " " + "(" + province + ")");
                } else {
                    holder.position.setText(address + "\n" + zipCode + " - " + city);
                }
            } else {
                if (!AppUtil.isEmpty(province)) {
                    holder.position.setText(address + "\n" + city + " " + "(" + province + ")");
                } else {
                    holder.position.setText(address + "\n" + city);
                }
            }
        } else {
            holder.puntovendita.setText(item.getS_CONTACT_COMPANY());
            holder.position.setText("");
        }

        holder.checklist.setText(item.getTITLE());

        // An exception thrown outside the inner try, such as from a null start date, leaves the
        // four date views as they were.
        try {
            dataInizio = item.getS_DATAINIZIO();
            if (!dataInizio.equals("/Date()/")) {
                try {
                    long timestamp = Long.parseLong(dataInizio);
                    Calendar calendar = Calendar.getInstance(Locale.ITALIAN);
                    calendar.setTimeInMillis(timestamp);
                    giorno = DateFormat.format("d", calendar).toString();
                    // "MMM" gives an abbreviated month name, while the day is shown without
                    // padding.
                    mese = DateFormat.format("MMM", calendar).toString();
                    anno = DateFormat.format("yyyy", calendar).toString();
                    String ora = DateFormat.format("kk", calendar).toString();
                    String min = DateFormat.format("mm", calendar).toString();
                    holder.mese.setText(mese);
                    holder.giorno.setText(giorno);
                    holder.anno.setText(anno);
                    holder.date.setText(ora + ":" + min);
                } catch (Exception e) {
                    holder.mese.setText("");
                    holder.giorno.setText("");
                    holder.anno.setText("");
                    holder.date.setText("");
                }
            } else {
                holder.mese.setText("");
                holder.giorno.setText("");
                holder.anno.setText("");
                holder.date.setText("");
            }
        } catch (Exception e) {
        }


        // Only statuses 1 and 0 set the label. Any other value leaves the text and colour the row
        // already had.
        if (item.getS_CHECKLIST_STATUS() == 1) {
            holder.place.setText(R.string.completato);
            holder.place.setTextColor(context.getResources().getColor(R.color.si));
        } else if (item.getS_CHECKLIST_STATUS() == 0) {
            holder.place.setText(R.string.non_completato);
            holder.place.setTextColor(context.getResources().getColor(R.color.md_orange_A400));
        }

        // The sync label is always set, in green or in orange.
        if (item.isS_CHECKLIST_STATUS_SINCRO()) {
            holder.address.setText(R.string.sincronizzato);
            holder.address.setTextColor(context.getResources().getColor(R.color.si));
        }else{
            holder.address.setText(R.string.non_sincronizzato);
            holder.address.setTextColor(context.getResources().getColor(R.color.md_orange_A400));
        }

        return convertView;
    }

    // Because the adapter shares this list, clearing and adding here changes its items. If
    // updated_list is this same list, clear empties it and nothing is added back.
    public void updateList(List<CheckList> updated_list) {
        this.list.clear();
        this.list.addAll(updated_list);
    }

    // Opens the recipient dialog with the title "Info" and the full delegation text, for
    // ellipsized lines.
    private void DelegaClick(String text) {
        Dialog dialog = AppUtil.showCustomDialog(context, R.layout.layout_act_show_description, R.string.label_dialog_title_recipient);

        Typeface bold = Typeface.createFromAsset(context.getAssets(), "font/helveticaneueltstd_hv.ttf");
        Typeface normal = Typeface.createFromAsset(context.getAssets(), "font/helveticaneueltstd_roman.ttf");

        final TextView name = (TextView) dialog.findViewById(R.id.tv_title);
        final TextView description = (TextView) dialog.findViewById(R.id.tv_description);

        name.setTypeface(normal);
        description.setTypeface(normal);

        name.setText("Info");
        description.setText(text);


        ((ImageView) dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtil.dialog.dismiss();
            }
        });
    }
}
