/*
 * Holds one field definition tied to a CHECKLIST_ID: identifier, visibility, type, title, value
 * text, default, sort position, two custom strings, current value and a required flag. A Cover is
 * filled from JSON through setters, built from a database cursor, or constructed directly.
 * valueForQueries writes it back under the same column names the cursor constructor reads, so a
 * stored row and its object mirror each other.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;

public class Cover {
    private int CHECKLIST_ID;
    private String COVERFIELD_GUID;
    private boolean HIDDEN;
    private int TYPE;
    private String TITLE;
    private String VALUES;
    private String DEFAULT_VALUE;
    /**
     * SORTNUMBER is stored with the row; nothing in this class orders covers by it.
     */
    private int SORTNUMBER;
    private String CUSTOMFIELD1;
    private String CUSTOMFIELD2;
    private String S_VALUE;
    private boolean REQUIRED;

    /**
     * CoverFactory uses this constructor and sets the fields one by one afterwards.
     */
    public Cover() {
    }

    /**
     * Takes the arguments in field order. The s_VALUE parameter differs in case from the field, so
     * it is assigned without this.
     */
    public Cover(int CHECKLIST_ID, String COVERFIELD_GUID, boolean HIDDEN, int TYPE, String TITLE, String VALUES, String DEFAULT_VALUE, int SORTNUMBER, String CUSTOMFIELD1, String CUSTOMFIELD2, String s_VALUE, boolean REQUIRED) {
        this.CHECKLIST_ID = CHECKLIST_ID;
        this.COVERFIELD_GUID = COVERFIELD_GUID;
        this.HIDDEN = HIDDEN;
        this.TYPE = TYPE;
        this.TITLE = TITLE;
        this.VALUES = VALUES;
        this.DEFAULT_VALUE = DEFAULT_VALUE;
        this.SORTNUMBER = SORTNUMBER;
        this.CUSTOMFIELD1 = CUSTOMFIELD1;
        this.CUSTOMFIELD2 = CUSTOMFIELD2;
        S_VALUE = s_VALUE;
        this.REQUIRED = REQUIRED;
    }

    /**
     * Reads all twelve columns by name through dbManager. HIDDEN and REQUIRED are read with
     * getBool, which matches the booleans that valueForQueries puts.
     */
    public Cover(Cursor cursor, DBManager dbManager) {
        this.CHECKLIST_ID = dbManager.getInt(cursor, "CHECKLIST_ID");
        this.COVERFIELD_GUID = dbManager.getString(cursor, "COVERFIELD_GUID");
        this.HIDDEN = dbManager.getBool(cursor, "HIDDEN");
        this.TYPE = dbManager.getInt(cursor, "TYPE");
        this.TITLE = dbManager.getString(cursor, "TITLE");
        this.VALUES = dbManager.getString(cursor, "VALUES");
        this.DEFAULT_VALUE = dbManager.getString(cursor, "DEFAULT_VALUE");
        this.SORTNUMBER = dbManager.getInt(cursor, "SORTNUMBER");
        this.CUSTOMFIELD1 = dbManager.getString(cursor, "CUSTOMFIELD1");
        this.CUSTOMFIELD2 = dbManager.getString(cursor, "CUSTOMFIELD2");
        this.S_VALUE = dbManager.getString(cursor, "S_VALUE");
        this.REQUIRED = dbManager.getBool(cursor, "REQUIRED");
    }

    /**
     * Builds the column-to-value map for an insert or update, with one entry per field, keyed
     * exactly as the cursor constructor reads them. Renaming a key on only one side would break
     * that round trip.
     */
    public ContentValues valueForQueries() {
        ContentValues value = new ContentValues();

        value.put("CHECKLIST_ID", this.CHECKLIST_ID);
        value.put("COVERFIELD_GUID", this.COVERFIELD_GUID);
        // Booleans go in as Boolean values, which Android's SQLite layer binds as 1 or 0.
        value.put("HIDDEN", this.HIDDEN);
        value.put("TYPE", this.TYPE);
        value.put("TITLE", this.TITLE);
        value.put("VALUES", this.VALUES);
        value.put("DEFAULT_VALUE", this.DEFAULT_VALUE);
        value.put("SORTNUMBER", this.SORTNUMBER);
        value.put("CUSTOMFIELD1", this.CUSTOMFIELD1);
        value.put("CUSTOMFIELD2", this.CUSTOMFIELD2);
        value.put("S_VALUE", this.S_VALUE);
        value.put("REQUIRED", this.REQUIRED);

        return value;
    }

    public int getCHECKLIST_ID() {
        return CHECKLIST_ID;
    }

    public void setCHECKLIST_ID(int CHECKLIST_ID) {
        this.CHECKLIST_ID = CHECKLIST_ID;
    }

    public String getCOVERFIELD_GUID() {
        return COVERFIELD_GUID;
    }

    public void setCOVERFIELD_GUID(String COVERFIELD_GUID) {
        this.COVERFIELD_GUID = COVERFIELD_GUID;
    }

    public boolean getHIDDEN() {
        return HIDDEN;
    }

    public void setHIDDEN(boolean HIDDEN) {
        this.HIDDEN = HIDDEN;
    }

    public int getTYPE() {
        return TYPE;
    }

    public void setTYPE(int TYPE) {
        this.TYPE = TYPE;
    }

    public String getTITLE() {
        return TITLE;
    }

    public void setTITLE(String TITLE) {
        this.TITLE = TITLE;
    }

    public String getVALUES() {
        return VALUES;
    }

    public void setVALUES(String VALUES) {
        this.VALUES = VALUES;
    }

    public String getDEFAULT_VALUE() {
        return DEFAULT_VALUE;
    }

    public void setDEFAULT_VALUE(String DEFAULT_VALUE) {
        this.DEFAULT_VALUE = DEFAULT_VALUE;
    }

    public int getSORTNUMBER() {
        return SORTNUMBER;
    }

    public void setSORTNUMBER(int SORTNUMBER) {
        this.SORTNUMBER = SORTNUMBER;
    }

    public String getCUSTOMFIELD1() {
        return CUSTOMFIELD1;
    }

    public void setCUSTOMFIELD1(String CUSTOMFIELD1) {
        this.CUSTOMFIELD1 = CUSTOMFIELD1;
    }

    public String getCUSTOMFIELD2() {
        return CUSTOMFIELD2;
    }

    public void setCUSTOMFIELD2(String CUSTOMFIELD2) {
        this.CUSTOMFIELD2 = CUSTOMFIELD2;
    }

    public String getS_VALUE() {
        return S_VALUE;
    }

    public void setS_VALUE(String s_VALUE) {
        S_VALUE = s_VALUE;
    }

    public boolean getREQUIRED() {
        return REQUIRED;
    }

    public void setREQUIRED(boolean REQUIRED) {
        this.REQUIRED = REQUIRED;
    }
}
