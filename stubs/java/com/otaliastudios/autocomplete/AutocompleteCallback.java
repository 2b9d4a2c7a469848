/*
 * Stand-in for com.otaliastudios.autocomplete.AutocompleteCallback (an autocomplete popup library
 * no registry serves): told when an item of the popup is clicked and when the popup shows/hides.
 */
package com.otaliastudios.autocomplete;

import android.text.Editable;

public interface AutocompleteCallback<T> {

    /** Returns true when the click was handled: the popup is then dismissed. */
    boolean onPopupItemClicked(Editable editable, T item);

    void onPopupVisibilityChanged(boolean shown);
}
