/*
 * Shows a full-screen, searchable list of Difetti items that is configured through chained setters
 * before the fragment is shown and built in onCreateDialog. Each change to the search text filters
 * the whole list by code and name and hands the result, with the lowercased query, to the adapter.
 * The static selectedIdsForCallback list is shared by every instance: onQueryTextChange points it
 * at the preselected id list, and Cancel copies the snapshot taken in preSelectIDsList back into
 * it. Done gives the listener the snapshot of the item list, with null ids and a null data string,
 * and closes the dialog.
 */
package com.jalvimex.MultiSelection;

import android.app.Dialog;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.model.Difetti;

import java.util.ArrayList;

public class MultiSelectDialogDifetti extends AppCompatDialogFragment implements SearchView.OnQueryTextListener, View.OnClickListener {

    /**
     * Static, so every instance shares it and it holds the view from the most recently created
     * dialog; each onCreateDialog reassigns it.
     */
    public static TextView dialogSelected;
    public SearchView searchView;
    /**
     * Static, so it outlives a dismissed dialog. After the first onQueryTextChange it is the same
     * object as previouslySelectedIdsList, so clearing or refilling it also changes the list the
     * caller passed in.
     */
    static public ArrayList<Integer> selectedIdsForCallback = new ArrayList<Integer>();
    public ArrayList<Difetti> mainListOfAdapter = new ArrayList<Difetti>();
    public boolean is_first_time = true;
    private TextView dialogCancel;
    private TextView dialogSubmit;
    private TextView dialogTitle;
    private MutliSelectAdapterDifetti mutliSelectAdapter;
    private SubmitCallbackListener submitCallbackListener;
    private String title;
    private float titleSize = 25f;
    private String positiveText = "DONE";
    private String negativeText = "CANCEL";
    private ArrayList<Integer> previouslySelectedIdsList = new ArrayList<Integer>();
    private ArrayList<Integer> tempPreviouslySelectedIdsList = new ArrayList<>();
    /**
     * Shallow copy of the list given to multiSelectList: later adds or removes on the caller's
     * list do not show here, but the Difetti objects are shared.
     */
    private ArrayList<Difetti> tempMainListOfAdapter = new ArrayList<Difetti>();
    private int minSelectionLimit = 1;
    private String minSelectionMessage = null;
    /**
     * 0 means unset; multiSelectList then replaces it with the list size.
     */
    private int maxSelectionLimit = 0;
    private String maxSelectionMessage = null;
    private LinearLayout search_ll;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView, which follows it; the reverse order
        // throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.custom_multi_select_difetti);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        RecyclerViewEmptySupport recyclerView = (RecyclerViewEmptySupport) dialog.findViewById(R.id.recycler_view);
        searchView = (SearchView) dialog.findViewById(R.id.search_view);
        dialogTitle = (TextView) dialog.findViewById(R.id.title);
        dialogSubmit = (TextView) dialog.findViewById(R.id.done);
        dialogCancel = (TextView) dialog.findViewById(R.id.cancel);
        dialogSelected = (TextView) dialog.findViewById(R.id.selected);
        search_ll = (LinearLayout) dialog.findViewById(R.id.search_ll);

        recyclerView.setEmptyView(dialog.findViewById(R.id.list_empty1));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),RecyclerView.VERTICAL,false));

        dialogSubmit.setOnClickListener(this);
        // Whenever the Done button gains focus, for example through keyboard or D-pad navigation,
        // it clicks itself, so moving focus onto it submits without a separate press.
        dialogSubmit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.performClick();
                }
            }
        });
        dialogCancel.setOnClickListener(this);

        // Runs only after the findViewById calls above, because it writes into those views;
        // calling it earlier would hit null fields.
        settingValues();
        mainListOfAdapter = setCheckedIDS(mainListOfAdapter, previouslySelectedIdsList);
        // The adapter is built here from the list given to multiSelectList, so every builder
        // setter must run before the dialog is shown.
        mutliSelectAdapter = new MutliSelectAdapterDifetti(mainListOfAdapter, getContext());
        recyclerView.setAdapter(mutliSelectAdapter);

        searchView.setOnQueryTextListener(this);
        // Expands the search field in place; clearFocus then makes it start without input focus.
        searchView.onActionViewExpanded();
        searchView.clearFocus();

        return dialog;

    }

    public MultiSelectDialogDifetti title(String title) {
        this.title = title;
        return this;
    }

    public MultiSelectDialogDifetti titleSize(float titleSize) {
        this.titleSize = titleSize;
        return this;
    }

    public MultiSelectDialogDifetti positiveText(@NonNull String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public MultiSelectDialogDifetti negativeText(@NonNull String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    /**
     * Keeps the caller's list itself plus a separate copy; only the copy is protected from later
     * edits, which is why Cancel restores from it.
     */
    public MultiSelectDialogDifetti preSelectIDsList(ArrayList<Integer> previouslySelectedIdsList) {
        this.previouslySelectedIdsList = previouslySelectedIdsList;
        this.tempPreviouslySelectedIdsList = new ArrayList<>(this.previouslySelectedIdsList);
        return this;
    }

    /**
     * Order matters: a nonzero limit set earlier through setMaxSelectionLimit is kept, otherwise
     * the limit becomes the list size (8 items and no limit give 8); calling setMaxSelectionLimit
     * afterwards overrides it either way.
     */
    public MultiSelectDialogDifetti multiSelectList(ArrayList<Difetti> mainListOfAdapter) {
        this.mainListOfAdapter = mainListOfAdapter;
        this.tempMainListOfAdapter = new ArrayList<>(this.mainListOfAdapter);
        if (maxSelectionLimit == 0)
            this.maxSelectionLimit = mainListOfAdapter.size();
        return this;
    }

    public MultiSelectDialogDifetti setMaxSelectionLimit(int maxSelectionLimit) {
        this.maxSelectionLimit = maxSelectionLimit;
        return this;
    }

    public MultiSelectDialogDifetti setMaxSelectionMessage(String maxSelectionMessage) {
        this.maxSelectionMessage = maxSelectionMessage;
        return this;
    }

    public MultiSelectDialogDifetti setMinSelectionLimit(int minSelectionLimit) {
        this.minSelectionLimit = minSelectionLimit;
        return this;
    }

    public MultiSelectDialogDifetti setMinSelectionMessage(String minSelectionMessage) {
        this.minSelectionMessage = minSelectionMessage;
        return this;
    }

    public MultiSelectDialogDifetti onSubmit(@NonNull SubmitCallbackListener submitCallbackListener) {
        this.submitCallbackListener = submitCallbackListener;
        return this;
    }

    private void settingValues() {

        dialogTitle.setText(title);
        // Size is in scaled pixels, so the default of 25 follows the user's font-size setting.
        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        // Labels are upper-cased with the default locale, so "Done" shows as DONE.
        dialogSubmit.setText(positiveText.toUpperCase());
        dialogCancel.setText(negativeText.toUpperCase());

    }

    // The list is returned unchanged
    private ArrayList<Difetti> setCheckedIDS(ArrayList<Difetti> mainList, ArrayList<Integer> list) {
        return mainList;
    }
    /**
     * Returns a new list, never the input. An empty query copies every item. Otherwise the
     * lowercased code and name are joined with a space and searched for the query: code D12 and
     * name Crack give "d12 crack", which the query "2 Cr" matches across the space.
     */
    private ArrayList<Difetti> filter(ArrayList<Difetti> strings, String searchq) {

        searchq = searchq.toLowerCase();
        ArrayList<Difetti> tempFilterList = new ArrayList<Difetti>();

        if (searchq.equals("") | searchq.isEmpty()) {
            tempFilterList.addAll(strings);
        }else {

            for (Difetti string : strings) {
                String searchString = string.getCODE().toLowerCase() + " " + string.getNAME().toLowerCase();

                if (searchString.contains(searchq.toLowerCase())) {
                    tempFilterList.add(string);
                }
            }
        }

        return tempFilterList;

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering is driven
        // by onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Assigns the reference, not the contents, so from here on the static list and
        // previouslySelectedIdsList are one object.
        selectedIdsForCallback = previouslySelectedIdsList;
        mainListOfAdapter = setCheckedIDS(mainListOfAdapter, selectedIdsForCallback);
        // Always filters the full list rather than the previous result, so deleting characters
        // widens the match again.
        final ArrayList<Difetti> filteredList = filter(mainListOfAdapter, newText);
        mutliSelectAdapter.setData(filteredList, newText.toLowerCase(),mutliSelectAdapter);
        return false;
    }

    public void SetQuery(String barcode) {
        // Setting the text fires onQueryTextChange, so a code set here filters the list just like
        // typed text; true also submits.
        searchView.setQuery(barcode, true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.done) {
            if (submitCallbackListener != null) {
                // Sends the full snapshot from multiSelectList no matter what the current filter
                // shows.
                submitCallbackListener.onSelected(null, tempMainListOfAdapter, null);
            }
            dismiss();
        }
        if (view.getId() == R.id.cancel) {
            if (submitCallbackListener != null) {
                // Puts back the ids that were preselected, undoing edits made while the dialog was
                // open; this happens only when a listener is set.
                selectedIdsForCallback.clear();
                selectedIdsForCallback.addAll(tempPreviouslySelectedIdsList);
                submitCallbackListener.onCancel();
            }
            dismiss();
        }
    }

    /**
     * Joins the ids of selected items in list order. With 3 and 7 selected it builds ", 3, 7", and
     * substring(1) drops the first character to give " 3, 7". If nothing is selected the result is
     * an empty string.
     */
    private String getSelectedDataString() {
        String selectedNIds = "";
        for (int i = 0; i < tempMainListOfAdapter.size(); i++) {
            if (checkForSelection(tempMainListOfAdapter.get(i).getDEFECT_ID()))
                selectedNIds = selectedNIds + ", " + tempMainListOfAdapter.get(i).getDEFECT_ID();
        }
        return selectedNIds.length() > 0 ? selectedNIds.substring(1) : "";
    }

    private ArrayList<Difetti> getSelectNameList() {
        ArrayList<Difetti> selectNList = new ArrayList<>();
        for (int i = 0; i < tempMainListOfAdapter.size(); i++) {
            if (checkForSelection(tempMainListOfAdapter.get(i).getDEFECT_ID()))
                selectNList.add(tempMainListOfAdapter.get(i));
        }
        return selectNList;
    }

    /**
     * Linear search with equals, so boxed ids compare by value. It reads whichever list
     * selectedIdsForCallback points at when called.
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
         * onClick passes null for selectedIds and dataString; only selectedNames carries data.
         */
        void onSelected(ArrayList<Integer> selectedIds, ArrayList<Difetti> selectedNames, String dataString);

        void onCancel();
    }
}
