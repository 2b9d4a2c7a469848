/*
 * Stand-in for com.otaliastudios.autocomplete.AutocompletePresenter (an autocomplete popup
 * library no registry serves): gives the view shown in the popup, updates it for each query and
 * reports the item the user picks through dispatchClick().
 */
package com.otaliastudios.autocomplete;

import android.content.Context;
import android.view.View;

public abstract class AutocompletePresenter<T> {

    interface ClickListener<T> {
        void onClick(T item);
    }

    private final Context context;
    private ClickListener<T> clickListener;

    public AutocompletePresenter(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }

    /** The view put in the popup; asked once. */
    protected abstract View getView();

    /** Called with the text of the field each time the popup is shown or the text changes. */
    protected abstract void onQuery(CharSequence query);

    protected final void dispatchClick(T item) {
        if (clickListener != null) clickListener.onClick(item);
    }

    final void setClickListener(ClickListener<T> clickListener) {
        this.clickListener = clickListener;
    }
}
