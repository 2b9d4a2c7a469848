/*
 * A RecyclerView adapter that lists Difetti rows, each with a "[code] name" label, a category
 * header and a quantity counter whose add and remove buttons write the new count back into the
 * row's item. The dialog passes a new list and search query through setData, which redraws every
 * row. Binding then chooses between a grouped display with category headers and a search display
 * with the matched text highlighted. Each bind also reads MultiSelectDialogDifetti's static
 * selectedIdsForCallback list and rewrites its static dialogSelected label, so both must be set
 * before any row is bound.
 */
package com.jalvimex.MultiSelection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.model.Difetti;
import com.jalvimex.sqlite.DBManager;

import java.util.ArrayList;

class MutliSelectAdapterDifetti extends RecyclerView.Adapter<MutliSelectAdapterDifetti.MultiSelectDialogViewHolder> {

    /**
     * The adapter keeps the caller's list itself, not a copy. The header logic compares each row
     * with the one before it, so the list order decides how rows group.
     */
    private ArrayList<Difetti> mDataSet = new ArrayList<>();

    /**
     * The empty default means the grouped display is used until setData passes a query longer than
     * one character.
     */
    private String mSearchQuery = "";

    private Context mContext;

    public SharedPreferences sp;

    public DBManager dbMan;


    MutliSelectAdapterDifetti(ArrayList<Difetti> dataSet, Context context) {
        mDataSet = dataSet;
        mContext = context;
    }

    @Override
    public MultiSelectDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_select_item_difetti, parent, false);

        return new MultiSelectDialogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MultiSelectDialogViewHolder holder, int position) {
        final Difetti item = mDataSet.get(position);



        // The context is cast to ActBase here, so binding throws ClassCastException if the adapter
        // was built with any other kind of Context.
        dbMan = new DBManager((ActBase) mContext);

        sp = PreferenceManager.getDefaultSharedPreferences(mContext);

            // The counter is reseeded from the item's QTA on every bind, so a recycled view shows
            // the count of its new row and not the previous one.
            holder.counter.setText(String.valueOf(item.getQTA()));


            holder.btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int increment = 1;

                    // The new value is the shown text plus one, and QTA is then parsed from that
                    // same text, so the label and the item stay equal: "3" becomes "4" and QTA
                    // becomes 4.
                    holder.counter.setText(String.valueOf(Integer.parseInt( holder.counter.getText().toString()) + increment));
                    item.setQTA(Integer.parseInt(holder.counter.getText().toString()));


                }
            });

            holder.btn_rem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int increment = 1;

                    // The count stops at zero. At "0" a tap does nothing, and at "1" both the
                    // label and QTA drop to 0.
                    if(Integer.parseInt(holder.counter.getText().toString()) > 0){

                        holder.counter.setText(String.valueOf(Integer.parseInt( holder.counter.getText().toString()) - increment));
                        item.setQTA(Integer.parseInt(holder.counter.getText().toString()));

                    }

                }
            });

        // Queries of one character or fewer count as no search. The counter and the buttons are
        // bound above on every row; only this branch binds the category, the search branch
        // just the highlighted name.
        if (mSearchQuery.equals("") || mSearchQuery.length() <= 1) {




            final String name  = "[" + item.getCODE() + "] " + item.getNAME();

            holder.dialog_name_item.setText(Html.fromHtml(name));

            String category = "[" + item.getDEFECTCATEGORY_CODE() + "] " + item.getDEFECTCATEGORY_NAME();
            holder.dialog_categoria.setText(category);


            // The category header is hidden when it matches the category of the previous row, so
            // the first row of a category shows the header and the following rows of that
            // category hide it.
            String prevCategory = "";
            if (position > 0) {
                Difetti prev = mDataSet.get(position - 1);
                prevCategory = "[" + prev.getDEFECTCATEGORY_CODE() + "] " + prev.getDEFECTCATEGORY_NAME();
            }
            if(position > 0 && category.equals(prevCategory)){

                holder.dialog_categoria.setVisibility(View.GONE);

            }else{

                holder.dialog_categoria.setVisibility(View.VISIBLE);
            }

        } else {
            // With a query, every row hides its header, so filtered results show no category
            // grouping.
            holder.dialog_categoria.setVisibility(View.GONE);
            setHighlightedText(holder.dialog_name_item, item);
        }




        checkForSelection(item.getDEFECT_ID());


        // The label is rewritten on each bind from the list size: 0 clears it, 1 uses the singular
        // string, and 3 gives "3 " followed by the plural string.
        if (MultiSelectDialogDifetti.selectedIdsForCallback.size() == 0) {
            MultiSelectDialogDifetti.dialogSelected.setText("");
        }

        else if (MultiSelectDialogDifetti.selectedIdsForCallback.size() == 1)  {
            MultiSelectDialogDifetti.dialogSelected.setText(String.valueOf(MultiSelectDialogDifetti.selectedIdsForCallback.size()) + " " + mContext.getResources().getString(R.string.prodotto_selezionato));
        }
        else {
            MultiSelectDialogDifetti.dialogSelected.setText(String.valueOf(MultiSelectDialogDifetti.selectedIdsForCallback.size()) + " " + mContext.getResources().getString(R.string.prodotti_selezionati));
        }


    }

    /**
     * Builds the same "[code] name" label as the grouped branch, with the first match of the query
     * coloured.
     */
    private void setHighlightedText(TextView tv, Difetti item) {

        String name  = "[" + item.getCODE() + "] " + item.getNAME();
        SpannableString wordToSpan = new SpannableString(name);

        // Matching is done on the lowercased name, so the query must already be lowercase to
        // match. For "[A1] Crack" and query "cr" the span covers indexes 5 to 7. A query the
        // filter matched on "code name" but not in the name, such as "a1 cr", leaves it plain.
        int mSearchStart = name.toLowerCase().indexOf(mSearchQuery);
        // When indexOf returns -1, this end value is never used, because the span is only set when
        // the start is 0 or more.
        int mSearchEnd = mSearchStart + mSearchQuery.length();

        // A single empty state set makes this one colour apply in every view state.
        ColorStateList myColorStateList = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{
                        ContextCompat.getColor(mContext, R.color.globalbuttons)
                }
        );

        // A null family, NORMAL style and size -1 leave the font as it is, so only the text colour
        // changes.
        TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.NORMAL, -1, myColorStateList, null);

        if (mSearchStart >= 0)
            wordToSpan.setSpan(highlightSpan, mSearchStart, mSearchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        tv.setText(wordToSpan);
    }

    /**
     * Ids are compared with equals, so Integer values match by value and not by reference.
     */
    private void removeFromSelection(Integer id) {
        for (int i = 0; i < MultiSelectDialogDifetti.selectedIdsForCallback.size(); i++) {
            if (id.equals(MultiSelectDialogDifetti.selectedIdsForCallback.get(i))) {
                MultiSelectDialogDifetti.selectedIdsForCallback.remove(MultiSelectDialogDifetti.selectedIdsForCallback.get(i));
            }
        }
    }

    /**
     * A linear scan of the shared selection list that returns true on the first equal id, and
     * false when the list is empty.
     */
    private boolean checkForSelection(Integer id) {
        boolean check = false;


        for (int i = 0; i < MultiSelectDialogDifetti.selectedIdsForCallback.size(); i++) {
            if (id.equals(MultiSelectDialogDifetti.selectedIdsForCallback.get(i))) {
                check = true;
                break;
            }
        }


        return check;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * The list and the query are both replaced before the refresh, so rows redraw with the
     * matching data and display mode. notifyDataSetChanged is called on the adapter passed in, not
     * on this.
     */
    void setData(ArrayList<Difetti> mList, String searchQuery, MutliSelectAdapterDifetti adapter) {
        mDataSet = mList;
        mSearchQuery = searchQuery;
        adapter.notifyDataSetChanged();
    }


    /**
     * Looks up each row's views once per inflated view, and binding reuses those references.
     */
    class MultiSelectDialogViewHolder extends RecyclerView.ViewHolder {
        private TextView dialog_name_item, counter, btn_add, btn_rem, dialog_categoria;
        private LinearLayout main_container;

        MultiSelectDialogViewHolder(View itemView) {
            super(itemView);
            dialog_name_item = itemView.findViewById(R.id.dialog_item_name);
            dialog_categoria = itemView.findViewById(R.id.dialog_categoria);
            btn_add = itemView.findViewById(R.id.btn_add);
            counter = itemView.findViewById(R.id.counter);
            btn_rem = itemView.findViewById(R.id.btn_rem);
            main_container = itemView.findViewById(R.id.main_container);
        }
    }


}
