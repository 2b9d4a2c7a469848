/*
 * Stand-in for com.otaliastudios.autocomplete.Autocomplete (an autocomplete popup library no
 * registry serves). As the user types in the EditText, the presenter's view is shown in a
 * PopupWindow under it (presenter.onQuery gets the text); an empty field hides it. The item the
 * presenter dispatches goes to the callback with the field's Editable, then the popup closes.
 */
package com.otaliastudios.autocomplete;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

public final class Autocomplete<T> implements TextWatcher {

    private final EditText source;
    private final AutocompletePresenter<T> presenter;
    private final AutocompleteCallback<T> callback;
    private final PopupWindow popup;
    private boolean clicking;

    public static <T> Builder<T> on(EditText anchor) {
        return new Builder<T>(anchor);
    }

    private Autocomplete(Builder<T> builder) {
        source = builder.source;
        presenter = builder.presenter;
        callback = builder.callback;
        popup = new PopupWindow(source.getContext());
        popup.setContentView(presenter.getView());
        popup.setBackgroundDrawable(builder.background);
        if (Build.VERSION.SDK_INT >= 21) {
            popup.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    builder.elevation, source.getResources().getDisplayMetrics()));
        }
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (callback != null) callback.onPopupVisibilityChanged(false);
            }
        });
        presenter.setClickListener(new AutocompletePresenter.ClickListener<T>() {
            @Override
            public void onClick(T item) {
                clicking = true;
                boolean handled = callback != null && callback.onPopupItemClicked(source.getText(), item);
                clicking = false;
                if (handled) popup.dismiss();
            }
        });
        source.addTextChangedListener(this);
    }

    public void showPopup(CharSequence query) {
        if (source.getWindowToken() == null) return;
        presenter.onQuery(query);
        if (!popup.isShowing()) {
            popup.setWidth(source.getWidth() > 0 ? source.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.showAsDropDown(source);
            if (callback != null) callback.onPopupVisibilityChanged(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (clicking) return;
        // Any non-empty text shows the popup and passes the whole text as the query, and only an
        // empty field hides it, unlike the library, where an AutocompletePolicy decides when the
        // popup shows or hides and which part of the text becomes the query.
        if (s.length() > 0) showPopup(s);
        else popup.dismiss();
    }

    public static final class Builder<T> {
        private final EditText source;
        private float elevation;
        private Drawable background;
        private AutocompletePresenter<T> presenter;
        private AutocompleteCallback<T> callback;

        private Builder(EditText source) {
            this.source = source;
        }

        public Builder<T> with(float elevationDp) {
            elevation = elevationDp;
            return this;
        }

        public Builder<T> with(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder<T> with(AutocompletePresenter<T> presenter) {
            this.presenter = presenter;
            return this;
        }

        public Builder<T> with(AutocompleteCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        public Autocomplete<T> build() {
            return new Autocomplete<T>(this);
        }
    }
}
