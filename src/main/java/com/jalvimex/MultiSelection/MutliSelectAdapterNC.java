/*
 * Binds a list of Product rows for a selection dialog. Each row shows a name/value label, edit
 * boxes for fields flagged by getFIELD_FROMAPP, optional quantity boxes switched on by
 * AppConstants module flags, an attachment icon for fields that hold links and, in picker mode, a
 * checkbox. Selection lives in the static list MultiSelectDialogNC.selectedIdsForCallback. The
 * adapter reads, fills and trims that list, and writes its size to
 * MultiSelectDialogNC.dialogSelected on every bind. Typed values go straight back into the Product
 * objects when a box loses focus. The caller sets picker and the limit fields, then calls setData
 * to swap the list and the search query.
 */
package com.jalvimex.MultiSelection;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvimex.R;
import com.jalvimex.act.ActWebview;
import com.jalvimex.model.Product;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;

import java.util.ArrayList;

/**
 * Product field indexes are 1-based here: every loop runs i from 1 to FIELDS_COUNT inclusive, and
 * hasLinks returns indexes in the same range.
 */
class MutliSelectAdapterNC extends RecyclerView.Adapter<MutliSelectAdapterNC.MultiSelectDialogViewHolder> {
    private Context mContext;
    private ArrayList<Product> mDataSet;
    /**
     * Current search text. Zero or one character keeps the bold HTML label; two or more switch the
     * row to setHighlightedText.
     */
    private String mSearchQuery;
    private boolean fromapp;
    /**
     * Set by the caller after construction. While false, no row gets a tap listener that toggles
     * selection, and nothing in this adapter makes the checkbox visible again after a bind branch
     * hides it.
     */
    boolean picker;
    /**
     * Zero or below means no limit, because the tap check needs a value above 0. For example, with
     * 3 and three IDs already stored, a tap on an unselected row only shows maxSelectionMessage.
     */
    int maxSelectionLimit;
    /**
     * Toast text shown when a tap would add an ID past maxSelectionLimit.
     */
    String maxSelectionMessage;

    /**
     * Starts with an empty query, so the first bind builds bold labels. picker stays false and
     * maxSelectionLimit stays 0 until the caller sets them. The list passed in is kept by
     * reference, not copied.
     */
    MutliSelectAdapterNC(ArrayList<Product> array_product, Context mContext) {
        this.mDataSet = new ArrayList<>();
        this.mSearchQuery = "";
        this.fromapp = true;
        this.mDataSet = array_product;
        this.mContext = mContext;
    }

    @Override
    public MutliSelectAdapterNC.MultiSelectDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the layout params for the inflated root.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multi_select_item, parent, false);
        MutliSelectAdapterNC.MultiSelectDialogViewHolder holder = new MutliSelectAdapterNC.MultiSelectDialogViewHolder(v);
        return holder;
    }

    /**
     * Every row gets the editable fields of its own product. With a query of up to one character,
     * the label is a bold name/value one; with a longer query, a plain label with the match
     * highlighted. Then the attachment icon, the checkbox and the header counter are set.
     */
    @Override
    public void onBindViewHolder(MultiSelectDialogViewHolder holder, int position) {
        final Product product = mDataSet.get(position);

            // Holders are recycled, so the boxes added for the previous product must be removed
            // first. Without this, a reused row would also show the old product's fields and
            // quantities.
            holder.ll_fromapp.removeAllViews();

            // Collects an HTML string such as "<b>Lotto</b> A12 <b>Colore</b> rosso " from the
            // qualifying fields. It is rendered with Html.fromHtml further down only when no
            // search is active.
            String lblNameValue = "";
            for (int i = 1; i <= product.FIELDS_COUNT; i++) {
                String FIELD_NAME = product.getFIELD_NAME(i);
                String FIELD_VALUE = product.getFIELD_VALUE(i);
                boolean IS_APP=product.getFIELD_FROMAPP(i);

                // A field goes into the label only if its name and value are both non-empty, the
                // value is not a link and the field is not app-entered. Links are left to the
                // attachment icon, and a non-app field that fails the other tests is simply
                // dropped.
                if (!AppUtil.isEmptyString(FIELD_NAME) && !AppUtil.isEmptyString(FIELD_VALUE) && FIELD_NAME != null && FIELD_VALUE != null && !AppUtil.ValidateLink(FIELD_VALUE) && !IS_APP) {
                    lblNameValue = lblNameValue + "<b>" + FIELD_NAME + "</b> " + FIELD_VALUE + " ";
                }else {
                    // An app-entered field gets an editable row even when its value is empty or a
                    // link. Adding one hides the checkbox and removes the row's tap listener; the
                    // picker block further down puts both back.
                    if (IS_APP) {
                        holder.dialog_item_checkbox.setVisibility(View.GONE);
                        holder.main_container.setOnClickListener(null);
                        LinearLayout linearLayout = new LinearLayout(mContext);
                        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        linearLayout.setLayoutParams(par);
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                        TextView tv_namefromapp = new TextView(mContext);
                        LinearLayout.LayoutParams parms_namefromapp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        parms_namefromapp.setMargins(0, AppUtil.dpToPx(10, mContext), AppUtil.dpToPx(10, mContext), 0);//left, top, right, bottom
                        tv_namefromapp.setLayoutParams(parms_namefromapp);
                        tv_namefromapp.setTextColor(mContext.getResources().getColor(R.color.black));
                        tv_namefromapp.setTextSize(14);


                        final EditText et_namefromapp = new EditText(mContext);
                        LinearLayout.LayoutParams et_namefromapp_parms = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                AppUtil.dpToPx(40, mContext)
                        );
                        et_namefromapp_parms.setMargins(0, AppUtil.dpToPx(10, mContext), 0, 0);//left,top,right,bottom
                        et_namefromapp.setLayoutParams(et_namefromapp_parms);
                        et_namefromapp.setTag(i);
                        et_namefromapp.setSingleLine(true);
                        et_namefromapp.setPadding(AppUtil.dpToPx(10, mContext), 0, AppUtil.dpToPx(10, mContext), 0);//LEFT TOP RIGHT BOTTOM
                        et_namefromapp.setTextColor(mContext.getResources().getColor(R.color.black));
                        et_namefromapp.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_edittext));
                        et_namefromapp.setTextSize(14);

                        // The anonymous listener can only capture a final local, so the loop index
                        // is copied. Each box then writes back to its own field index.
                        final int fieldIndex = i;
                        // The product is updated only when the box loses focus, not on each
                        // keystroke. The text is stored as typed, including an empty string.
                        et_namefromapp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (!hasFocus) {
                                    product.setFIELD_VALUE(fieldIndex, et_namefromapp.getText().toString());
                                }

                            }
                        });

                        tv_namefromapp.setText(FIELD_NAME);
                        // Leaves the box blank for an empty or missing value.
                        if (!AppUtil.isEmptyString(FIELD_VALUE) && FIELD_VALUE != null) {
                            et_namefromapp.setText(FIELD_VALUE);
                        }

                        linearLayout.addView(tv_namefromapp);
                        linearLayout.addView(et_namefromapp);

                        holder.ll_fromapp.addView(linearLayout);
                    }
                }

            }

            /*-----DATI DI LAVORAZIONE (QUANTITA')-------------------------------------------------------*/
            if (AppConstants.MODULO_PRODOTTI_QT_BATCH()) {
                // Each of the three quantity sections is enabled by its own AppConstants flag, so
                // any mix of them can follow the field rows. Like the app-entered fields, each
                // hides the checkbox and drops the row tap.
                holder.dialog_item_checkbox.setVisibility(View.GONE);
                holder.main_container.setOnClickListener(null);

                final int qta_BATCH = product.getQTA_BATCH();
                LinearLayout linearLayout = new LinearLayout(mContext);
                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                linearLayout.setLayoutParams(par);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView tv_qta_BATCH = new TextView(mContext);
                LinearLayout.LayoutParams parms_tv_qta_BATCH = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                parms_tv_qta_BATCH.setMargins(0, AppUtil.dpToPx(10, mContext), AppUtil.dpToPx(10, mContext), 0);//left, top, right, bottom
                tv_qta_BATCH.setLayoutParams(parms_tv_qta_BATCH);
                tv_qta_BATCH.setTextColor(mContext.getResources().getColor(R.color.black));
                tv_qta_BATCH.setTextSize(14);


                final EditText et_qta_BATCH = new EditText(mContext);
                LinearLayout.LayoutParams par_et_qta_BATCH = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        AppUtil.dpToPx(40, mContext)
                );
                par_et_qta_BATCH.setMargins(0, AppUtil.dpToPx(10, mContext), 0, 0);//left,top,right,bottom
                et_qta_BATCH.setLayoutParams(par_et_qta_BATCH);

                et_qta_BATCH.setSingleLine(true);
                // The numeric input type limits the keyboard and input filter to plain digits, so
                // parseInt below normally sees a non-negative whole number.
                et_qta_BATCH.setInputType(InputType.TYPE_CLASS_NUMBER);
                et_qta_BATCH.setPadding(AppUtil.dpToPx(10, mContext), 0, AppUtil.dpToPx(10, mContext), 0);//LEFT TOP RIGHT BOTTOM
                et_qta_BATCH.setTextColor(mContext.getResources().getColor(R.color.black));
                et_qta_BATCH.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_edittext));
                et_qta_BATCH.setTextSize(14);

                et_qta_BATCH.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // An empty box leaves the stored quantity unchanged, so clearing it
                            // does not reset it to 0, and so do digits beyond the int range.
                            if (!et_qta_BATCH.getText().toString().equals("")) {
                                try {
                                    product.setQTA_BATCH(Integer.parseInt(et_qta_BATCH.getText().toString().trim()));
                                } catch (NumberFormatException e) {
                                    // Out of int range: the stored quantity stays as it was.
                                }
                            }
                        }

                    }
                });

                tv_qta_BATCH.setText(mContext.getResources().getString(R.string.qta_batch));
                // A stored 0 or negative value leaves the box empty; for example, 0 shows a blank
                // box and 12 shows "12".
                if (qta_BATCH > 0) {
                    et_qta_BATCH.setText(String.valueOf(qta_BATCH));
                }

                linearLayout.addView(tv_qta_BATCH);
                linearLayout.addView(et_qta_BATCH);

                holder.ll_fromapp.addView(linearLayout);
            }

            if (AppConstants.MODULO_PRODOTTI_QT_INSP()) {
                holder.dialog_item_checkbox.setVisibility(View.GONE);
                holder.main_container.setOnClickListener(null);

                // Same layout and save rules as the batch box, but read and written through
                // getQTA_INSPECTED and setQTA_INSPECTED.
                final int qta_INSPECTED = product.getQTA_INSPECTED();
                LinearLayout linearLayout = new LinearLayout(mContext);
                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                linearLayout.setLayoutParams(par);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView tv_qta_INSPECTED = new TextView(mContext);
                LinearLayout.LayoutParams parms_tv_qta_INSPECTED = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                parms_tv_qta_INSPECTED.setMargins(0, AppUtil.dpToPx(10, mContext), AppUtil.dpToPx(10, mContext), 0);//left, top, right, bottom
                tv_qta_INSPECTED.setLayoutParams(parms_tv_qta_INSPECTED);
                tv_qta_INSPECTED.setTextColor(mContext.getResources().getColor(R.color.black));
                tv_qta_INSPECTED.setTextSize(14);


                final EditText et_qta_INSPECTED = new EditText(mContext);
                LinearLayout.LayoutParams par_et_qta_INSPECTED = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        AppUtil.dpToPx(40, mContext)
                );
                par_et_qta_INSPECTED.setMargins(0, AppUtil.dpToPx(10, mContext), 0, 0);//left,top,right,bottom
                et_qta_INSPECTED.setLayoutParams(par_et_qta_INSPECTED);
                et_qta_INSPECTED.setSingleLine(true);
                et_qta_INSPECTED.setInputType(InputType.TYPE_CLASS_NUMBER);
                et_qta_INSPECTED.setPadding(AppUtil.dpToPx(10, mContext), 0, AppUtil.dpToPx(10, mContext), 0);//LEFT TOP RIGHT BOTTOM
                et_qta_INSPECTED.setTextColor(mContext.getResources().getColor(R.color.black));
                et_qta_INSPECTED.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_edittext));
                et_qta_INSPECTED.setTextSize(14);

                et_qta_INSPECTED.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // As with the batch box, empty text keeps the stored inspected
                            // quantity.
                            if (!et_qta_INSPECTED.getText().toString().equals("")) {
                                try {
                                    product.setQTA_INSPECTED(Integer.parseInt(et_qta_INSPECTED.getText().toString().trim()));
                                } catch (NumberFormatException e) {
                                    // Out of int range: the stored quantity stays as it was.
                                }
                            }
                        }

                    }
                });

                tv_qta_INSPECTED.setText(mContext.getResources().getString(R.string.qta_ispezionata));
                if (qta_INSPECTED > 0) {
                    et_qta_INSPECTED.setText(String.valueOf(qta_INSPECTED));
                }

                linearLayout.addView(tv_qta_INSPECTED);
                linearLayout.addView(et_qta_INSPECTED);

                holder.ll_fromapp.addView(linearLayout);
            }


                if (AppConstants.MODULO_PRODOTTI_QT_NC()) {
                    holder.dialog_item_checkbox.setVisibility(View.GONE);
                    holder.main_container.setOnClickListener(null);

                    // Same rules again, applied to the NC quantity through getQTA_NC and
                    // setQTA_NC.
                    final int qta_NC = product.getQTA_NC();
                    LinearLayout linearLayout = new LinearLayout(mContext);
                    LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    linearLayout.setLayoutParams(par);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                    TextView tv_qta_NC = new TextView(mContext);
                    LinearLayout.LayoutParams parms_tv_qta_NC = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    parms_tv_qta_NC.setMargins(0, AppUtil.dpToPx(10, mContext), AppUtil.dpToPx(10, mContext), 0);//left, top, right, bottom
                    tv_qta_NC.setLayoutParams(parms_tv_qta_NC);
                    tv_qta_NC.setTextColor(mContext.getResources().getColor(R.color.black));
                    tv_qta_NC.setTextSize(14);


                    final EditText et_qta_NC = new EditText(mContext);
                    LinearLayout.LayoutParams par_et_qta_NC = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            AppUtil.dpToPx(40, mContext)
                    );
                    par_et_qta_NC.setMargins(0, AppUtil.dpToPx(10, mContext), 0, 0);//left,top,right,bottom
                    et_qta_NC.setLayoutParams(par_et_qta_NC);
                    et_qta_NC.setSingleLine(true);
                    et_qta_NC.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_qta_NC.setPadding(AppUtil.dpToPx(10, mContext), 0, AppUtil.dpToPx(10, mContext), 0);//LEFT TOP RIGHT BOTTOM
                    et_qta_NC.setTextColor(mContext.getResources().getColor(R.color.black));
                    et_qta_NC.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_edittext));
                    et_qta_NC.setTextSize(14);

                    et_qta_NC.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                if (!et_qta_NC.getText().toString().equals("")) {
                                    try {
                                        product.setQTA_NC(Integer.parseInt(et_qta_NC.getText().toString().trim()));
                                    } catch (NumberFormatException e) {
                                        // Out of int range: the stored quantity stays as it was.
                                    }
                                }
                            }

                        }
                    });

                    tv_qta_NC.setText(mContext.getResources().getString(R.string.qta_nc));
                    if (qta_NC > 0) {
                        et_qta_NC.setText(String.valueOf(qta_NC));
                    }

                    linearLayout.addView(tv_qta_NC);
                    linearLayout.addView(et_qta_NC);

                    holder.ll_fromapp.addView(linearLayout);
                }

            /*------------------------------------------------------------------------------------*/

        // A one-character query counts as no search. "a" shows the normal label; "ab" switches to
        // highlighting.
        if (mSearchQuery.equals("") || mSearchQuery.length() <= 1) {
                // Html.fromHtml renders the <b> tags collected above; a row with no qualifying
                // fields gets an empty title.
                holder.dialog_name_item.setText(Html.fromHtml(lblNameValue));
        } else {
            setHighlightedText(holder.dialog_name_item, product);
        }

        // 1-based indexes of the fields whose value is a link. The list is final so the click
        // listeners below can read it.
        final ArrayList<Integer> attach=hasLinks(product);
        if (attach.size()>0) {
            holder.iv_attach.setVisibility(View.VISIBLE);
            // A single link opens directly; two or more open a chooser dialog.
            if (attach.size()==1) {
                holder.iv_attach.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connectivity is checked at tap time, not at bind time. When offline, the
                        // Nessuna_connessione_attiva toast is shown and nothing opens.
                        if (AppUtil.isOnLine(mContext)) {
                            Intent intent = new Intent(mContext, ActWebview.class);
                            // The field value is read when tapped and passed to ActWebview under
                            // the "allegati" extra.
                            intent.putExtra("allegati",  product.getFIELD_VALUE((attach.get(0))));
                            mContext.startActivity(intent);
                        } else {
                            Toast.makeText(mContext, R.string.Nessuna_connessione_attiva, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                holder.iv_attach.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
					   if (AppUtil.isOnLine(mContext)) {
                            // Builds a new dialog on each tap from the dialog_cambia_lingua
                            // layout, hides its tvTitolo and adds one centred label per link to
                            // its wrapper, in the order hasLinks returned them.
                            final Dialog dialog = new Dialog(mContext);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_cambia_lingua);

                            LinearLayout wrapper = (LinearLayout) dialog.findViewById(R.id.wrapper);
                            TextView tvTitolo = (TextView) dialog.findViewById(R.id.tvTitolo);
                            tvTitolo.setVisibility(View.GONE);

                            try {
                                for (Integer pos : attach) {

                                    TextView txtLabel = new TextView(mContext);
                                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                    );
                                    parms.setMargins(0, AppUtil.dpToPx(10, mContext), 0, AppUtil.dpToPx(10, mContext));//left, top, right, bottom
                                    txtLabel.setLayoutParams(parms);
                                    txtLabel.setTextColor(mContext.getResources().getColor(R.color.black));

                                    // The tag carries the link and the text shows the field name,
                                    // so the click handler gets the URL from the tapped view
                                    // alone.
                                    txtLabel.setTag(product.getFIELD_VALUE(pos));
                                    txtLabel.setText(product.getFIELD_NAME(pos));
                                    txtLabel.setTextSize(18);
                                    txtLabel.setGravity(Gravity.CENTER);

                                    txtLabel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            TextView txtLabel = (TextView) v;
                                            String url=txtLabel.getTag().toString();
                                            Intent intent = new Intent(mContext, ActWebview.class);
                                            intent.putExtra("allegati", url);
                                            mContext.startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    });
                                    wrapper.addView(txtLabel);
                                }

                                // Reached only if every label was added without an exception.
                                dialog.show();
                            }catch (Exception e){}
                        } else {
                            Toast.makeText(mContext, R.string.Nessuna_connessione_attiva, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        } else {
            // Hidden for rows without links so that a recycled holder does not keep the previous
            // product's icon.
            holder.iv_attach.setVisibility(View.GONE);
        }

        // in the product picker (MultiSelectDialogNC.picker) tapping a row selects or deselects its
        // product, also where the lines above took the tap away for typed-in fields and quantities
        if (picker) {
            // Visibility is restored here because the branches above may have set it to GONE on
            // this holder.
            holder.dialog_item_checkbox.setVisibility(View.VISIBLE);
            holder.main_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state after the tap: true when the ID is not yet in the shared list.
                    boolean selected = !checkForSelection(product.getPRODUCT_ID());
                    // The limit only blocks adding. For example, with limit 2 and IDs [4, 9]
                    // stored, tapping product 7 shows the message and changes nothing, while
                    // tapping 4 still deselects it.
                    if (selected && maxSelectionLimit > 0 && MultiSelectDialogNC.selectedIdsForCallback.size() >= maxSelectionLimit) {
                        Toast.makeText(mContext, maxSelectionMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The shared list and the product's own flag change together. If the flag
                    // stayed true after a deselect, the sync check below would add the ID back on
                    // the next bind.
                    if (selected) MultiSelectDialogNC.selectedIdsForCallback.add(product.getPRODUCT_ID());
                    else removeFromSelection(product.getPRODUCT_ID());
                    product.setSelected(selected);
                    // Rebinds every row, which refreshes all checkboxes and the selected counter,
                    // because those are only written during bind.
                    notifyDataSetChanged();
                }
            });
        }

        // reset or set checkbox for individual item
        if (product.getSelected() && !MultiSelectDialogNC.selectedIdsForCallback.contains(product.getPRODUCT_ID())) {
            MultiSelectDialogNC.selectedIdsForCallback.add(product.getPRODUCT_ID());
        }
        // The state is set explicitly both ways so that a recycled holder never keeps the previous
        // product's check.
        if (checkForSelection(product.getPRODUCT_ID())) {
            holder.dialog_item_checkbox.setChecked(true);
        } else {
            holder.dialog_item_checkbox.setChecked(false);
        }

        //setta app bar textview if selected
        if (MultiSelectDialogNC.selectedIdsForCallback.size() == 0 ) {
            // 0 IDs clear the counter text, 1 uses the prodotto_selezionato string and more use
            // prodotti_selezionati, for example "3 " followed by the plural string. It counts
            // every stored ID, including IDs whose rows are not in the current list.
            MultiSelectDialogNC.dialogSelected.setText("");
        } else if (MultiSelectDialogNC.selectedIdsForCallback.size() == 1) {
            MultiSelectDialogNC.dialogSelected.setText(MultiSelectDialogNC.selectedIdsForCallback.size() + " " + mContext.getResources().getString(R.string.prodotto_selezionato));
        } else {
            MultiSelectDialogNC.dialogSelected.setText(MultiSelectDialogNC.selectedIdsForCallback.size() + " " + mContext.getResources().getString(R.string.prodotti_selezionati));
        }

    }

    /**
     * Builds a plain label without bold tags and without the app-entered check, then colours the
     * first occurrence of the query, if any (a query matched on the barcode is not in the label).
     * The label is lowercased but the query is not, so only a lowercase query matches mixed-case
     * text. For example, label "Lotto A12 " and query "a1" give
     * start 6 and end 8.
     */
    private void setHighlightedText(TextView textView, Product product) {

        // No HTML is used here, so the offsets from indexOf line up with the characters of the
        // SpannableString.
        String lblNameValue = "";
        for (int i = 1; i <= product.FIELDS_COUNT; i++) {
            String FIELD_NAME = product.getFIELD_NAME(i);
            String FIELD_VALUE = product.getFIELD_VALUE(i);

            if (!AppUtil.isEmptyString(FIELD_NAME) && !AppUtil.isEmptyString(FIELD_VALUE) && FIELD_NAME != null && FIELD_VALUE != null && !AppUtil.ValidateLink(FIELD_VALUE)) {
                lblNameValue = lblNameValue + FIELD_NAME + " " + FIELD_VALUE + " ";
            }

        }

        Spannable spannable = new SpannableString(lblNameValue);

        int start = lblNameValue.toLowerCase().indexOf(mSearchQuery);
        int end = start + mSearchQuery.length();

        // A single empty state set matches every view state, so the globalbuttons colour applies
        // whatever state the view is in.
        ColorStateList myColorful = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ContextCompat.getColor(mContext, R.color.globalbuttons)}
        );

        // A null family and size -1 leave the font and size unchanged; only the text colour
        // changes.
        TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.NORMAL, -1, myColorful, null);
        if (start >= 0)
            spannable.setSpan(highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannable);


    }

    // removing selected dataset in callback arrayList
    private void removeFromSelection(Integer id) {
        // equals compares boxed IDs by value, even outside the small Integer cache. remove
        // receives the Integer element, which selects remove(Object) and drops the first equal
        // element; an int argument would remove by position instead.
        for (int i = 0; i < MultiSelectDialogNC.selectedIdsForCallback.size(); i++) {
            if (id.equals(MultiSelectDialogNC.selectedIdsForCallback.get(i)))
                MultiSelectDialogNC.selectedIdsForCallback.remove(MultiSelectDialogNC.selectedIdsForCallback.get(i));
        }
    }

    // checking id for checkbox selection
    private boolean checkForSelection(Integer id) {
        // A linear scan with equals, giving the same answer as contains on the list; an empty list
        // returns false.
        for (int i = 0; i < MultiSelectDialogNC.selectedIdsForCallback.size(); i++) {
            if (id.equals(MultiSelectDialogNC.selectedIdsForCallback.get(i)))
                return true;
        }
        return false;
    }

    /**
     * Returns, in field order, the 1-based indexes of fields whose non-empty value passes
     * AppUtil.ValidateLink. For example, links in fields 2 and 5 give [2, 5]; no links give an
     * empty list, which hides the icon.
     */
    public ArrayList<Integer> hasLinks(Product product) {
        ArrayList<Integer> array = new ArrayList<Integer>();
        for (int i = 1; i <= product.FIELDS_COUNT; i++) {
            String FIELD_VALUE = product.getFIELD_VALUE(i);

            if (FIELD_VALUE!=null && !AppUtil.isEmptyString(FIELD_VALUE) && AppUtil.ValidateLink(FIELD_VALUE)) {
                array.add(i);
            }
        }
        return array;
    }

    @Override
    public int getItemCount() {
        // The size of the list last given by the constructor or by setData.
        return mDataSet.size();
    }

    /**
     * Replaces the list and the query together, then refreshes the adapter passed as obj.
     * notifyDataSetChanged rebinds every row, so labels and highlights follow the new query. The
     * list is stored as given, not copied.
     */
    void setData(ArrayList<Product> newDataSet, String query, boolean fromapp, MutliSelectAdapterNC obj) {
        mDataSet = newDataSet;
        mSearchQuery = query;
        this.fromapp = fromapp;
        obj.notifyDataSetChanged();
    }

    /**
     * Looks up the row's child views once when the row is inflated, so rebinding does not search
     * the view tree again.
     */
    class MultiSelectDialogViewHolder extends RecyclerView.ViewHolder {
        private TextView dialog_name_item;
        private AppCompatCheckBox dialog_item_checkbox;
        private LinearLayout main_container;
        private ImageView iv_attach;
        private LinearLayout ll_fromapp;

        MultiSelectDialogViewHolder(View itemView) {
            super(itemView);

            dialog_name_item = (TextView) itemView.findViewById(R.id.dialog_item_name);
            dialog_item_checkbox = (AppCompatCheckBox) itemView.findViewById(R.id.dialog_item_checkbox);
            main_container = (LinearLayout) itemView.findViewById(R.id.main_container);
            iv_attach= (ImageView) itemView.findViewById(R.id.iv_attach);
            // ll_fromapp receives the field and quantity rows built in onBindViewHolder.
            ll_fromapp= (LinearLayout) itemView.findViewById(R.id.ll_fromapp);

        }
    }
}
