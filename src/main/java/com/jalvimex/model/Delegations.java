/*
 * Holds who delegated a checklist, identified by S_CHECKLIST_GUID, and when: the sender's name,
 * surname and email, and a delegation date kept as a string. The date passes through AppUtil on
 * each route. The setter stores AppUtil.formatStringDateForService of its input, the cursor
 * constructor reads it with getDateTime, and valueForQueries converts it with AppUtil.dbDateTime
 * before writing.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppUtil;

public class Delegations {
    private String S_CHECKLIST_GUID;
    private String USER_NAME_FROM;
    private String USER_SURNAME_FROM;
    private String USER_EMAIL_FROM;
    private String DATE_DELEGATED;

    public Delegations() {
    }

    /**
     * Stores DATE_DELEGATED exactly as given, without the formatting that the setter applies.
     */
    public Delegations(String S_CHECKLIST_GUID, String USER_NAME_FROM, String USER_SURNAME_FROM, String USER_EMAIL_FROM, String DATE_DELEGATED) {
        this.S_CHECKLIST_GUID = S_CHECKLIST_GUID;
        this.USER_NAME_FROM = USER_NAME_FROM;
        this.USER_SURNAME_FROM = USER_SURNAME_FROM;
        this.USER_EMAIL_FROM = USER_EMAIL_FROM;
        this.DATE_DELEGATED = DATE_DELEGATED;
    }

    public Delegations(Cursor cursor, DBManager dbManager) {
        this.S_CHECKLIST_GUID = dbManager.getString(cursor, "S_CHECKLIST_GUID");
        this.USER_NAME_FROM = dbManager.getString(cursor, "USER_NAME_FROM");
        this.USER_SURNAME_FROM = dbManager.getString(cursor, "USER_SURNAME_FROM");
        this.USER_EMAIL_FROM = dbManager.getString(cursor, "USER_EMAIL_FROM");
        this.DATE_DELEGATED = dbManager.getDateTime(cursor, "DATE_DELEGATED");
    }

    public ContentValues valueForQueries() {
        ContentValues value = new ContentValues();

        value.put("S_CHECKLIST_GUID", this.S_CHECKLIST_GUID);
        value.put("USER_NAME_FROM", this.USER_NAME_FROM);
        value.put("USER_SURNAME_FROM", this.USER_SURNAME_FROM);
        value.put("USER_EMAIL_FROM", this.USER_EMAIL_FROM);
        // Only the date is converted on the way out; the other four fields go in as stored.
        value.put("DATE_DELEGATED", AppUtil.dbDateTime(this.DATE_DELEGATED));

        return value;
    }

    public String getS_CHECKLIST_GUID() {
        return S_CHECKLIST_GUID;
    }

    public void setS_CHECKLIST_GUID(String s_CHECKLIST_GUID) {
        S_CHECKLIST_GUID = s_CHECKLIST_GUID;
    }

    public String getUSER_NAME_FROM() {
        return USER_NAME_FROM;
    }

    public void setUSER_NAME_FROM(String USER_NAME_FROM) {
        this.USER_NAME_FROM = USER_NAME_FROM;
    }

    public String getUSER_SURNAME_FROM() {
        return USER_SURNAME_FROM;
    }

    public void setUSER_SURNAME_FROM(String USER_SURNAME_FROM) {
        this.USER_SURNAME_FROM = USER_SURNAME_FROM;
    }

    public String getUSER_EMAIL_FROM() {
        return USER_EMAIL_FROM;
    }

    public void setUSER_EMAIL_FROM(String USER_EMAIL_FROM) {
        this.USER_EMAIL_FROM = USER_EMAIL_FROM;
    }

    /**
     * Expects a non-null stored date. When the value contains Date(, the first six and last two
     * characters are cut off, so a stored "/Date(1500)/" yields "1500". If AppUtil.dateIsNull
     * reports that inner part as null, null is returned instead. Any other text is returned
     * unchanged.
     */
    public String getDATE_DELEGATED() {
        if (DATE_DELEGATED.contains("Date(")) {
            String date = DATE_DELEGATED.substring(6, DATE_DELEGATED.length() - 2);
            if (AppUtil.dateIsNull(date))
                return null;
            else
                return date;
        } else {
            return DATE_DELEGATED;
        }
    }

    /**
     * Because the input is reformatted, the value stored here may differ from the string passed
     * in.
     */
    public void setDATE_DELEGATED(String DATE_DELEGATED) {
        this.DATE_DELEGATED = AppUtil.formatStringDateForService(DATE_DELEGATED);
    }
}
