/*
 * A TextWatcher that strips every plain space from the watched EditText as the user types. setText
 * fires onTextChanged again, but that second pass finds no spaces and stops, and the cursor is
 * moved to the end.
 */
package com.jalvimex.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextChangedRemoveSpace implements TextWatcher
{

	private EditText et;

	public TextChangedRemoveSpace(EditText et)
	{
		super();
		this.et = et;
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after)
	{
		
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count)
	{
		String result = text.toString().replaceAll(" ", "");        
    if (!text.toString().equals(result)) {
    	et.setText(result);
    	et.setSelection(result.length());
    }
	}
}
