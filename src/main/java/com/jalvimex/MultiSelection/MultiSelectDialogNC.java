/*
 * Shows a full-screen product list filtered by a search box, plus a button that starts a barcode
 * scan whose result is fed into the same search. Chained setters configure the dialog before it is
 * shown. onCreateDialog builds the views, marks products whose ids were preselected, and gives the
 * list, the picker flag and the max-selection limit and message to the adapter. Each query change
 * re-marks products from the shared static id list, filters the full list on ten fields and the
 * barcode, and passes the result to the adapter. A preselection switches on picker mode, in which
 * Done returns only the selected products; otherwise Done returns the whole list snapshot.
 */
package com.jalvimex.MultiSelection;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.model.Product;

import java.util.ArrayList;

public class MultiSelectDialogNC extends AppCompatDialogFragment implements SearchView.OnQueryTextListener, View.OnClickListener {

    /**
     * Static, so every instance shares it; each onCreateDialog reassigns it to that dialog's view.
     */
    public static TextView dialogSelected;
    public SearchView searchView;
    public boolean is_first_time = true;
    /**
     * Static and shared across instances. After the first onQueryTextChange it is the same object
     * as previouslySelectedIdsList, so Cancel's clear and refill also rewrite the caller's
     * preselection list.
     */
    static public ArrayList<Integer> selectedIdsForCallback = new ArrayList<>();
    public ArrayList<Product> mainListOfAdapter = new ArrayList<>();
    private TextView dialogCancel;
    private TextView dialogSubmit;
    private TextView dialogTitle;
    private MutliSelectAdapterNC mutliSelectAdapter;
    private SubmitCallbackListener submitCallbackListener;
    private String title;
    private float titleSize = 25f;
    private String positiveText = "DONE";
    private String negativeText = "CANCEL";
    private ArrayList<Integer> previouslySelectedIdsList = new ArrayList<>();
    private ArrayList<Integer> tempPreviouslySelectedIdsList = new ArrayList<>();
    /**
     * Shallow copy of the list given to multiSelectList; it holds the same Product objects, so
     * selection flags set on them show here too.
     */
    private ArrayList<Product> tempMainListOfAdapter = new ArrayList<Product>();
    private int minSelectionLimit = 1;
    private String minSelectionMessage = null;
    /**
     * 0 means unset; multiSelectList then replaces it with the list size, and onCreateDialog
     * passes the final value to the adapter.
     */
    private int maxSelectionLimit = 0;
    private String maxSelectionMessage = null;
    private LinearLayout search_ll;
    /** Picking products (ActStartSurvey, which hands a preselection): rows toggle, Done returns the selected ones. */
    private boolean picker;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.custom_multi_select);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        RecyclerViewEmptySupport recyclerView = (RecyclerViewEmptySupport) dialog.findViewById(R.id.recycler_view);
        searchView = (SearchView) dialog.findViewById(R.id.search_view);
        ImageButton scanner = (ImageButton) dialog.findViewById(R.id.scanner);
        scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Launch the ZXing barcode scanner
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                // Request code 10 identifies this scan result; this fragment's onActivityResult
                // feeds the barcode into the search through SetQuery. ActStartSurvey does not
                // pass results on to its fragments and does the same in its own.
                try {
                    startActivityForResult(intent, 10);
                } catch (ActivityNotFoundException e) {
                    // No scanner app installed; nothing to launch.
                }

            }
        });
        dialogTitle = (TextView) dialog.findViewById(R.id.title);
        dialogSubmit = (TextView) dialog.findViewById(R.id.done);
        dialogCancel = (TextView) dialog.findViewById(R.id.cancel);
        dialogSelected = (TextView) dialog.findViewById(R.id.selected);
        search_ll = (LinearLayout) dialog.findViewById(R.id.search_ll);
        // The search row and title are set GONE; settingValues still writes the title text, but it
        // is not displayed.
        search_ll.setVisibility(View.GONE);
        dialogTitle.setVisibility(View.GONE);

        recyclerView.setEmptyView(dialog.findViewById(R.id.list_empty1));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),RecyclerView.VERTICAL,false));

        dialogSubmit.setOnClickListener(this);
        // Whenever the Done button gains focus it clicks itself, so moving focus onto it submits
        // without a separate press.
        dialogSubmit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.performClick();
                }
            }
        });
        dialogCancel.setOnClickListener(this);

        // Must follow the findViewById calls, since it writes into those views.
        settingValues();
        // Marks preselected products on the shared Product objects before the adapter is created
        // with the list.
        mainListOfAdapter = setCheckedIDS(mainListOfAdapter, previouslySelectedIdsList);
        mutliSelectAdapter = new MutliSelectAdapterNC(mainListOfAdapter, getContext());
        // The adapter gets these values as copies of the fields at creation time, so builder calls
        // made after the dialog is created do not reach it.
        mutliSelectAdapter.picker = picker;
        mutliSelectAdapter.maxSelectionLimit = maxSelectionLimit;
        // Without a custom message the text is built from string resources. A limit of 3 gives
        // please_select_atmost, " 3 ", then the plural options string; a limit of 1 or 0 uses the
        // singular option string.
        mutliSelectAdapter.maxSelectionMessage = maxSelectionMessage != null ? maxSelectionMessage : getString(R.string.please_select_atmost)
                + " " + maxSelectionLimit + " " + getString(maxSelectionLimit > 1 ? R.string.options : R.string.option);
        recyclerView.setAdapter(mutliSelectAdapter);

        searchView.setOnQueryTextListener(this);
        searchView.onActionViewExpanded();
        searchView.clearFocus();

        return dialog;

    }

    public MultiSelectDialogNC title(String title) {
        this.title = title;
        return this;
    }

    public MultiSelectDialogNC titleSize(float titleSize) {
        this.titleSize = titleSize;
        return this;
    }

    public MultiSelectDialogNC positiveText(@NonNull String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public MultiSelectDialogNC negativeText(@NonNull String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    /**
     * Any call turns on picker mode, even with an empty list, and nothing in this class turns it
     * off again.
     */
    public MultiSelectDialogNC preSelectIDsList(ArrayList<Integer> previouslySelectedIdsList) {
        this.previouslySelectedIdsList = previouslySelectedIdsList;
        this.picker = true;
        this.tempPreviouslySelectedIdsList = new ArrayList<>(this.previouslySelectedIdsList);
        return this;
    }

    /**
     * Order matters: a nonzero limit set earlier is kept, otherwise the limit becomes the list
     * size (12 products give 12); a later setMaxSelectionLimit overrides it.
     */
    public MultiSelectDialogNC multiSelectList(ArrayList<Product> mainListOfAdapter) {
        this.mainListOfAdapter = mainListOfAdapter;
        this.tempMainListOfAdapter = new ArrayList<>(this.mainListOfAdapter);
        if (maxSelectionLimit == 0)
            this.maxSelectionLimit = mainListOfAdapter.size();
        return this;
    }

    public MultiSelectDialogNC setMaxSelectionLimit(int maxSelectionLimit) {
        this.maxSelectionLimit = maxSelectionLimit;
        return this;
    }

    public MultiSelectDialogNC setMaxSelectionMessage(String maxSelectionMessage) {
        this.maxSelectionMessage = maxSelectionMessage;
        return this;
    }

    public MultiSelectDialogNC setMinSelectionLimit(int minSelectionLimit) {
        this.minSelectionLimit = minSelectionLimit;
        return this;
    }

    public MultiSelectDialogNC setMinSelectionMessage(String minSelectionMessage) {
        this.minSelectionMessage = minSelectionMessage;
        return this;
    }

    public MultiSelectDialogNC onSubmit(@NonNull SubmitCallbackListener submitCallbackListener) {
        this.submitCallbackListener = submitCallbackListener;
        return this;
    }

    private void settingValues() {

        dialogTitle.setText(title);
        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        dialogSubmit.setText(positiveText.toUpperCase());
        dialogCancel.setText(negativeText.toUpperCase());

    }

    /**
     * Rebuilds every product's selected flag from the id list: each flag starts false and becomes
     * true when the product's PRODUCT_ID is in the list. With ids [4, 9] and products 4, 5 and 9,
     * products 4 and 9 end up selected and 5 does not. Each run costs products times ids
     * comparisons.
     */
    private ArrayList<Product> setCheckedIDS(ArrayList<Product> mainList, ArrayList<Integer> list) {

        for (int j = 0; j < mainList.size(); j++) {
            mainList.get(j).setSelected(false);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).intValue() == mainList.get(j).getPRODUCT_ID()) {
                    mainList.get(j).setSelected(true);
                }
            }
        }
        return mainList;
    }
    /**
     * Returns a new list. FIELD1 to FIELD10 and the barcode are each lowercased, with a null field
     * read as empty, and a product is kept when any of them contains the lowercased query. A null
     * field never matches, because the empty query is handled before this loop. Query "AbC" keeps
     * a product whose FIELD3 is "xabcy".
     */
    private ArrayList<Product> filter(ArrayList<Product> strings, String searchq) {

        searchq = searchq.toLowerCase();
        ArrayList<Product> tempFilterList = new ArrayList<Product>();

        if (searchq.equals("") | searchq.isEmpty()) {
            tempFilterList.addAll(strings);
        }else {
            for (Product string : strings) {
                String string1 = "", string2 = "", string3 = "", string4 = "", string5 = "",
                        string6 = "", string7 = "", string8 = "", string9 = "", string10 = "";
                String BARCODE = "";

                if (string.getFIELD1_VALUE() != null)
                    string1 = string.getFIELD1_VALUE().toLowerCase();
                if (string.getFIELD2_VALUE() != null)
                    string2 = string.getFIELD2_VALUE().toLowerCase();
                if (string.getFIELD3_VALUE() != null)
                    string3 = string.getFIELD3_VALUE().toLowerCase();
                if (string.getFIELD4_VALUE() != null)
                    string4 = string.getFIELD4_VALUE().toLowerCase();
                if (string.getFIELD5_VALUE() != null)
                    string5 = string.getFIELD5_VALUE().toLowerCase();
                if (string.getFIELD6_VALUE() != null)
                    string6 = string.getFIELD6_VALUE().toLowerCase();
                if (string.getFIELD7_VALUE() != null)
                    string7 = string.getFIELD7_VALUE().toLowerCase();
                if (string.getFIELD8_VALUE() != null)
                    string8 = string.getFIELD8_VALUE().toLowerCase();
                if (string.getFIELD9_VALUE() != null)
                    string9 = string.getFIELD9_VALUE().toLowerCase();
                if (string.getFIELD10_VALUE() != null)
                    string10 = string.getFIELD10_VALUE().toLowerCase();
                if (string.getBARCODE() != null)
                    BARCODE = string.getBARCODE().toLowerCase();


                // | binds tighter than ||, so this reads as string1 || (the rest joined by |). It
                // is still true as soon as any field contains the query.
                if ((string1.contains(searchq))||string2.contains(searchq)
                |string3.contains(searchq)|string4.contains(searchq)
                        |string5.contains(searchq)|string6.contains(searchq)
                        |string7.contains(searchq)|string8.contains(searchq)
                        |string9.contains(searchq)|string10.contains(searchq)
                        |BARCODE.contains(searchq)) {
                    tempFilterList.add(string);
                }
            }
        }

        return tempFilterList;

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Assigns the reference, so the static list and previouslySelectedIdsList become one
        // object.
        selectedIdsForCallback = previouslySelectedIdsList;
        // Flags are rebuilt from the id list on every change, so the id list, not earlier flag
        // values, decides what shows as selected after a search.
        mainListOfAdapter = setCheckedIDS(mainListOfAdapter, selectedIdsForCallback);
        final ArrayList<Product> filteredList = filter(mainListOfAdapter, newText);
        mutliSelectAdapter.setData(filteredList, newText.toLowerCase(),false,mutliSelectAdapter);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10 with RESULT_OK is used; a cancelled scan leaves the query
        // unchanged. The scanned text goes through SetQuery, so it filters like a typed query and
        // can match a barcode or any field.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            SetQuery(data.getStringExtra("SCAN_RESULT"));
        }
    }

    public void SetQuery(String barcode) {
        // Setting the text fires onQueryTextChange, which does the filtering; true also submits.
        searchView.setQuery(barcode, true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.done) {
            // the box being typed in hands its quantity on as it loses focus
            View focused = getDialog() != null ? getDialog().getCurrentFocus() : null;
            if (focused != null) focused.clearFocus();
            if (submitCallbackListener != null) {
                // The quantity dialogs get the whole product list, the picker only the selected
                // products. Ids and data string are always null.
                submitCallbackListener.onSelected(null, picker ? getSelectNameList() : tempMainListOfAdapter, null);
            }
            dismiss();
        }
        if (view.getId() == R.id.cancel) {
            if (submitCallbackListener != null) {
                // Restores the shared ids to the copy taken in preSelectIDsList, undoing edits
                // made while the dialog was open; this runs only when a listener is set.
                selectedIdsForCallback.clear();
                selectedIdsForCallback.addAll(tempPreviouslySelectedIdsList);
                submitCallbackListener.onCancel();
            }
            dismiss();
        }
    }

    /**
     * Joins selected product ids in list order: ids 4 and 9 build ", 4, 9", and substring(1) drops
     * the first character to give " 4, 9". With no selection it returns an empty string.
     */
    private String getSelectedDataString() {
        String selectedNIds = "";
        for (int i = 0; i < tempMainListOfAdapter.size(); i++) {
            if (checkForSelection(tempMainListOfAdapter.get(i).getPRODUCT_ID()))
                selectedNIds = selectedNIds + ", " + tempMainListOfAdapter.get(i).getPRODUCT_ID();
        }
        return selectedNIds.length() > 0 ? selectedNIds.substring(1) : "";
    }

    /**
     * Returns selected products in snapshot order, not in the order they were picked. Which ids
     * count depends on the list selectedIdsForCallback points at, and it becomes
     * previouslySelectedIdsList only once onQueryTextChange has run.
     */
    private ArrayList<Product> getSelectNameList() {
        ArrayList<Product> selectNList = new ArrayList<>();
        for (int i = 0; i < tempMainListOfAdapter.size(); i++) {
            if (checkForSelection(tempMainListOfAdapter.get(i).getPRODUCT_ID()))
                selectNList.add(tempMainListOfAdapter.get(i));
        }
        return selectNList;
    }

    /**
     * Linear search with equals, so boxed ids compare by value rather than by reference.
     */
    private boolean checkForSelection(Integer ID) {
        for (int i = 0; i < selectedIdsForCallback.size(); i++) {
            if (ID.equals(selectedIdsForCallback.get(i))) {
                return true;
            }
        }
        return false;
    }

    public interface SubmitCallbackListener {
        /**
         * onClick passes null for selectedIds and dataString, so only selectedNames carries data.
         */
        void onSelected(ArrayList<Integer> selectedIds, ArrayList<Product> selectedNames, String dataString);

        void onCancel();
    }
}
