/*
 * Lets the user edit the action plan's free comment: onCreate loads it from shared preferences
 * into the text field, and submit writes the text back to preferences and the survey, saves the
 * survey state and returns RESULT_OK.
 */
package com.jalvimex.act;

import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.util.file.UtilStoredFiles;

/**
 * Edits a free comment for the action plan, kept in shared preferences under
 * CURRENT-COMMENT-ACTION-PLAN and in the survey (SR_ALTRICOMMENTI).
 */
public class ActActionPlanOtherComments extends ActBase {
	
	private String comment;
	private EditText et_commento;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_act_action_plan_other_comments);
		showSubTitle();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		BindaMenu(this);
		
		comment = sp.getString("CURRENT-COMMENT-ACTION-PLAN", null);
		
		et_commento = (EditText) findViewById(R.id.et_commento);
		// A Done action paired with a plain text input type makes the keyboard offer Done instead
		// of a newline key.
		et_commento.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et_commento.setRawInputType(InputType.TYPE_CLASS_TEXT);
		et_commento.setText(comment);
		// Completed surveys get a different hint for an empty comment.
		if(surveyIsCompleted) et_commento.setHint(R.string.label_inserisci_commento_empty);
		UtilStoredFiles.saveSurvey(this, survey, false);
	}
	
	@Override
	protected void submit() {
		super.submit();
		String commentoFinale = et_commento.getText().toString();
		// apply writes the preference asynchronously, and the caller then receives RESULT_OK.
		sp.edit().putString("CURRENT-COMMENT-ACTION-PLAN", commentoFinale).apply();
		survey.setSR_ALTRICOMMENTI(commentoFinale);
		saveCurrentStateSurvey(survey);
		setResult(RESULT_OK);
		finish();
	}
}
