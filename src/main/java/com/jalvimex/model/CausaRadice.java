/*
 * Holds one record of four fields, ROOT_CAUSE_ID, ROOT_CAUSE_CODE, DATE_DELETED and TITLE, and
 * moves it between a database cursor, ContentValues and setters. As in Calendario, DATE_DELETED is
 * read through DBManager.getDateTime, written through AppUtil.dbDateTime, formatted on set and
 * unwrapped from "/Date(...)/" on get.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppUtil;

public class CausaRadice {

    private int ROOT_CAUSE_ID;
    private String ROOT_CAUSE_CODE;
    private String DATE_DELETED;
    private String TITLE;

    public CausaRadice() {

    }

    /**
     * Stores dATE_DELETED verbatim, without the formatting setDATE_DELETED applies.
     */
    public CausaRadice(int rOOT_CAUSE_ID, String rOOT_CAUSE_CODE, String dATE_DELETED, String tITLE) {
        super();
        ROOT_CAUSE_ID = rOOT_CAUSE_ID;
        ROOT_CAUSE_CODE = rOOT_CAUSE_CODE;
        DATE_DELETED = dATE_DELETED;
        TITLE = tITLE;
    }


    public CausaRadice(Cursor cursor, DBManager database) {
        ROOT_CAUSE_ID = database.getInt(cursor, "ROOT_CAUSE_ID");
        ROOT_CAUSE_CODE = database.getString(cursor, "ROOT_CAUSE_CODE");
        DATE_DELETED = database.getDateTime(cursor, "DATE_DELETED");
        TITLE = database.getString(cursor, "TITLE");
    }

    public ContentValues valueForQueries() {
        ContentValues values = new ContentValues();
        values.put("ROOT_CAUSE_ID", ROOT_CAUSE_ID);
        values.put("ROOT_CAUSE_CODE", ROOT_CAUSE_CODE);
        values.put("DATE_DELETED", AppUtil.dbDateTime(DATE_DELETED));
        values.put("TITLE", TITLE);
        return values;
    }

    public int getROOT_CAUSE_ID() {
        return ROOT_CAUSE_ID;
    }

    public void setROOT_CAUSE_ID(int rOOT_CAUSE_ID) {
        ROOT_CAUSE_ID = rOOT_CAUSE_ID;
    }

    public String getROOT_CAUSE_CODE() {
        return ROOT_CAUSE_CODE;
    }

    public void setROOT_CAUSE_CODE(String rOOT_CAUSE_CODE) {
        ROOT_CAUSE_CODE = rOOT_CAUSE_CODE;
    }

    /**
     * Throws NullPointerException when DATE_DELETED is null, for example after the no-argument
     * constructor with no setter call; "/Date(1500)/" yields "1500", or null if AppUtil.dateIsNull
     * flags it.
     */
    public String getDATE_DELETED() {
        // Unwraps a "/Date(...)/" value
        if (DATE_DELETED.contains("Date(")) {
            String dateWithoutTZ = DATE_DELETED.substring(6, DATE_DELETED.length() - 2);
            return AppUtil.dateIsNull(dateWithoutTZ) ? null : dateWithoutTZ;
        }
        return DATE_DELETED;
    }

    public void setDATE_DELETED(String dATE_DELETED) {
        DATE_DELETED = AppUtil.formatStringDateForService(dATE_DELETED);
    }

    public String getTITLE() {
        return TITLE;
    }

    public void setTITLE(String tITLE) {
        TITLE = tITLE;
    }
}
