/*
 * Lets the user hand the current checklist over to another user, then returns to the home screen.
 * onCreate restores the checklist from the "CURRENT-SURVEY" preference and loads every user from
 * the database. It narrows them to those whose id appears in the delegation list, then picks one
 * of three layouts by how many matched: a locked single choice, a typed or autocompleted choice
 * among the matches, or a typed or autocompleted choice among all users. In each layout the send
 * button asks for confirmation and only then calls next, which rewrites the checklist's owner
 * fields, saves it and updates its calendar entry.
 */
package com.jalvimex.act;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBaseList;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.User;
import com.jalvimex.model.UserPresenter;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.otaliastudios.autocomplete.Autocomplete;
import com.otaliastudios.autocomplete.AutocompleteCallback;
import com.otaliastudios.autocomplete.AutocompletePresenter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("Convert2Diamond")
public class ActDelegateSurvey extends ActBaseList {

    /**
     * Opened in onCreate and reused for the user list, the autocomplete presenter and the calendar
     * status update in next.
     */
    public DBManager dbMan;

    /**
     * Every user in the local database; it is the pool the text watcher matches against when no
     * delegation match exists.
     */
    private List<User> all;

    private Autocomplete userAutocomplete;

    private EditText edit;
    /**
     * Copies of the users allowed as delegates; stays null when either the user list or the
     * delegation list is empty, which routes onCreate to the all-users layout.
     */
    private List<User> selected;

    /**
     * Set to false before super.onCreate and to true on the first onResume.
     */
    boolean shouldExecuteOnResume;

    Typeface tfr,tf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shouldExecuteOnResume = false;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_act_delegate_survey);

        dbMan = new DBManager(this);

        all = dbMan.USERS_getAll();

        BindaMenu(this);

        setTitle(getString(R.string.Delega_Checklist));

        tf = Typeface.createFromAsset(getAssets(), "font/helveticaneueltstd_hv.ttf");
        tfr = Typeface.createFromAsset(getAssets(), "font/helveticaneueltstd_roman.ttf");

        // A missing key or unparsable JSON leaves survey as it was, because the exception is
        // swallowed; next later reads survey without a null check.
        String json = sp.getString("CURRENT-SURVEY", null);
        if (json != null) {
            try {
                survey = gson.fromJson(json, CheckList.class);
            } catch(Exception e) {}
        }
        String DELEGATE_TO = AppConstants.CAN_DELEGATE_TO();
        // Entries are user ids separated by semicolons; for "12;;34" the empty middle entry is
        // skipped by the isEmpty check below, so ids 12 and 34 are tried.
        String[] delegate = DELEGATE_TO.split(";");
        // keep only the users whose id is in the delegation list
        if ((all != null) && (all.size() > 0) && (delegate != null) && (delegate.length > 0)) {
            selected = new ArrayList<User>();
            for (int i = 0; i < all.size(); i++) {
                String Name = ((User)all.get(i)).getName().toString();
                String Surname = ((User)all.get(i)).getSurname().toString();
                String Username = ((User)all.get(i)).getUsername().toString();
                String UserID = String.valueOf(((User)all.get(i)).getUSER_ID());
                // Every delegate entry is compared, so an id listed twice adds the same user
                // twice, and selected then has size 2 and takes the multi-choice layout.
                for (int j = 0; j < delegate.length; j++) {
                    if (!AppUtil.isEmpty(delegate[j]) && UserID.equals(delegate[j])) {
                        // A new User carrying only name, surname, username and id is built instead
                        // of keeping the database object.
                        User user = new User();
                        user.setName(Name);
                        user.setSurname(Surname);
                        user.setUsername(Username);
                        user.setUSER_ID(Integer.valueOf(UserID));
                        selected.add(user);
                    }
                }
            }
        }
        final Button buttonStart1 = (Button) findViewById(R.id.single_button);
        buttonStart1.setOnClickListener(this);
        final Button button_invia_survey = (Button) findViewById(R.id.button_invia_survey);
        button_invia_survey.setTypeface(tf);
        buttonStart1.setTypeface(tf);
        button_invia_survey.setText(R.string.INVIA);
        edit = (EditText) findViewById(R.id.single);
        // Exactly one delegate: its username is filled in, the keyboard is hidden, the field is
        // disabled, the picker button is hidden, and the send button is shown at once.
        if ((selected != null) && (selected.size() == 1)) {
            edit.setText(selected.get(0).getUsername());
            final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            buttonStart1.setVisibility(View.GONE);
            edit.setEnabled(false);
            button_invia_survey.setVisibility(View.VISIBLE);
            button_invia_survey.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtil.showNormalDialog(ActDelegateSurvey.this,getString(R.string.dialog_label_confirm_send), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // selected is not reassigned after onCreate, so at confirmation time
                            // this is still the single delegate.
                            next(selected.get(0).getUSER_ID(),selected.get(0).getUsername());
                        }
                    }, null);
                }
            });
        } else if ((selected != null) && (selected.size() > 1)) {
           // Several delegates: the user types or picks a username, and the send button appears
           // only on an exact match against selected.
           edit.setEnabled(true);
            buttonStart1.setVisibility(View.VISIBLE);
            edit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The loop hides the button for each non-matching user until a match shows it
                    // and breaks, so it ends visible only when the text equals some username; with
                    // users "anna" and "bob", typing "bob" hides on "anna" then shows on "bob".
                    // Matching uses String.equals, so it is exact and case-sensitive.
                    if ((selected != null) && (selected.size() > 0)) {
                        for (int i = 0; i < selected.size(); i++) {
                            final String Username = ((User) selected.get(i)).getUsername().toString();
                            final int UserID = ((User) selected.get(i)).getUSER_ID();
                            if (s.toString().equals(Username)) {
                                button_invia_survey.setVisibility(View.VISIBLE);
                                // The listener is rebound on each match so it captures the id and
                                // username of the user just matched.
                                button_invia_survey.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        AppUtil.showNormalDialog(ActDelegateSurvey.this,getString(R.string.dialog_label_confirm_send), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                next(UserID,Username);
                                            }
                                        }, null);
                                    }
                                });
                                break;
                            } else {
                                button_invia_survey.setVisibility(View.GONE);
                            }
                        }
                    }
                }

            });
            // Only these two layouts build the popup, which matches the picker button being
            // visible only in them.
            setupUserAutocomplete();
        } else {
            // No delegates found: the same exact-username matching runs over every user instead.
            edit.setEnabled(true);
            buttonStart1.setVisibility(View.VISIBLE);
            edit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if ((all != null) && (all.size() > 0)) {
                        for (int i = 0; i < all.size(); i++) {
                            final String Username = ((User) all.get(i)).getUsername().toString();
                            final int UserID = ((User) all.get(i)).getUSER_ID();
                            if (s.toString().equals(Username)) {
                                button_invia_survey.setVisibility(View.VISIBLE);
                                button_invia_survey.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        AppUtil.showNormalDialog(ActDelegateSurvey.this, getString(R.string.dialog_label_confirm_send), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                next(UserID,Username);
                                            }
                                        }, null);
                                    }
                                });
                                break;
                            } else {
                                button_invia_survey.setVisibility(View.GONE);
                            }
                        }
                    }
                }

            });
            setupUserAutocomplete();
        }
    }

    /**
     * Builds the username popup on the shared field with elevation 6 and a transparent background;
     * suggestions come from UserPresenter, which is given the database manager and preferences.
     */
    private void setupUserAutocomplete() {
        EditText et = (EditText)findViewById(R.id.single);
        float elevation = 6f;
        Drawable backgroundDrawable = new ColorDrawable(0);
        AutocompletePresenter presenter = new UserPresenter(this, dbMan, sp);
        AutocompleteCallback callback = new AutocompleteCallback<User>() {
            public boolean onPopupItemClicked(Editable editable, User item)
            {
                // Replaces the whole text with the chosen username, which fires the text watcher
                // and so shows the send button when that username matches.
                editable.clear();
                editable.append(item.getUsername());
                return true;
            }

            public void onPopupVisibilityChanged(boolean shown) {}
        };
        userAutocomplete = Autocomplete.on(et).with(elevation).with(backgroundDrawable).with(presenter).with(callback).build();
    }

    /**
     * Opens the suggestion popup with a single space as query when the picker button is tapped;
     * userAutocomplete is built only in the layouts where this button is visible.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.single_button: {
                userAutocomplete.showPopup(" ");
            }
        }
    }

    protected void onResume() {
        super.onResume();
        if (!shouldExecuteOnResume)
        {
            shouldExecuteOnResume = true;
        }
    }

    /**
     * Reassigns the checklist to the chosen user and returns home. The delegate becomes both the
     * assigned user and the action plan manager, while the creator fields come from the stored
     * "USER-ID" (-1 if absent) and "USER-EMAIL".
     */
    public void next(int USER_ID,String Username) {
        // Both product selection keys for this checklist GUID are removed so the stored selections
        // do not carry over to the reassigned checklist.
        this.sp.edit().remove("PROD_SEL_" + this.survey.getS_CHECKLIST_GUID()).apply();
        this.sp.edit().remove("PROD_SEL_FROMAPP_" + this.survey.getS_CHECKLIST_GUID()).apply();
        String Email = sp.getString("USER-EMAIL", null);
        int UserID = sp.getInt("USER-ID",-1);
        this.survey.setS_USER_ID(USER_ID);
        this.survey.setS_USER_ID_AP_MANAGER(USER_ID);
        this.survey.setS_USER_NAME(Username);
        this.survey.setCREATOR_USER_ID(UserID);
        this.survey.setCREATOR_USER_NAME(Email);
        // The report is reopened and the status reset to 0 before the checklist is persisted with
        // saveCurrentStateSurvey.
        this.survey.setS_VERBALE_CHIUSO(false);
        this.survey.setS_CHECKLIST_STATUS(0);
        saveCurrentStateSurvey(this.survey);
        // The calendar row with the same GUID is set to status 2 in the local database.
        this.dbMan.CALENDARIO_updateStatus(this.survey.getS_CHECKLIST_GUID(), 2);
        Intent i = new Intent(ActDelegateSurvey.this, ActHome.class);
        // CLEAR_TOP removes any screens stacked above an existing ActHome, and the FORCE_SYNC
        // extra is passed as true.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("FORCE_SYNC", true);
        startActivity(i);
    }
    public void onBackPressed()
    {
        super.onBackPressed();
    }

}
