/*
 * Holds one row that links a checklist and an item to a defect with a QTA count, along with the
 * defect's NAME and CODE and its category's id, name and code. An instance comes from the full
 * constructor, from the empty constructor plus setters, or from a cursor row read through
 * DBManager or DBManagerFollowUp; both cursor paths fill the same ten columns by name.
 * valueForQueries turns the object back into ContentValues, but only for the five link columns, so
 * the descriptive fields go one way, from cursor to object.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;

public class Difetti {
    private String S_CHECKLIST_GUID;
    private String S_ITEM_GUID;
    private int ITEM_ID;
    private int DEFECT_ID;
    private int QTA;

    /**
     * These five fields are read from the cursor and have getters and setters, but valueForQueries
     * leaves them out, so setting them changes only the object in memory.
     */
    private String NAME;
    private String CODE;
    private int DEFECTCATEGORY_ID;
    private String DEFECTCATEGORY_NAME;
    private String DEFECTCATEGORY_CODE;

    public Difetti() {
    }

    public Difetti(String s_CHECKLIST_GUID, String s_ITEM_GUID, int ITEM_ID, int DEFECT_ID, int QTA, String NAME, String CODE, int DEFECTCATEGORY_ID, String DEFECTCATEGORY_NAME, String DEFECTCATEGORY_CODE) {
        S_CHECKLIST_GUID = s_CHECKLIST_GUID;
        S_ITEM_GUID = s_ITEM_GUID;
        this.ITEM_ID = ITEM_ID;
        this.DEFECT_ID = DEFECT_ID;
        this.QTA = QTA;
        this.NAME = NAME;
        this.CODE = CODE;
        this.DEFECTCATEGORY_ID = DEFECTCATEGORY_ID;
        this.DEFECTCATEGORY_NAME = DEFECTCATEGORY_NAME;
        this.DEFECTCATEGORY_CODE = DEFECTCATEGORY_CODE;
    }

    /**
     * Each column is looked up by name through the manager's helpers, so the cursor must already
     * point at a row that carries all ten column names; both cursor constructors read the same
     * columns in the same order and differ only in the manager type they accept.
     */
    public Difetti(Cursor c, DBManager db) {
        // cursore, dove vado a prendere i dati e la classe da dove li prendo
        S_CHECKLIST_GUID = db.getString(c, "S_CHECKLIST_GUID");
        S_ITEM_GUID = db.getString(c, "S_ITEM_GUID");
        ITEM_ID = db.getInt(c, "ITEM_ID");
        DEFECT_ID = db.getInt(c, "DEFECT_ID");
        QTA = db.getInt(c, "QTA");
        NAME = db.getString(c, "NAME");
        CODE = db.getString(c, "CODE");
        DEFECTCATEGORY_ID = db.getInt(c, "DEFECTCATEGORY_ID");
        DEFECTCATEGORY_NAME = db.getString(c, "DEFECTCATEGORY_NAME");
        DEFECTCATEGORY_CODE = db.getString(c, "DEFECTCATEGORY_CODE");
    }

    /**
     * Kept identical to the DBManager constructor, so a column added to one has to be added to the
     * other and, if it must be written back, to valueForQueries as well.
     */
    public Difetti(Cursor c, DBManagerFollowUp db) {
        // cursore, dove vado a prendere i dati e la classe da dove li prendo
        S_CHECKLIST_GUID = db.getString(c, "S_CHECKLIST_GUID");
        S_ITEM_GUID = db.getString(c, "S_ITEM_GUID");
        ITEM_ID = db.getInt(c, "ITEM_ID");
        DEFECT_ID = db.getInt(c, "DEFECT_ID");
        QTA = db.getInt(c, "QTA");
        NAME = db.getString(c, "NAME");
        CODE = db.getString(c, "CODE");
        DEFECTCATEGORY_ID = db.getInt(c, "DEFECTCATEGORY_ID");
        DEFECTCATEGORY_NAME = db.getString(c, "DEFECTCATEGORY_NAME");
        DEFECTCATEGORY_CODE = db.getString(c, "DEFECTCATEGORY_CODE");
    }

    /**
     * Builds the map for an insert or update keyed by column name; for example, an object with
     * ITEM_ID 7, DEFECT_ID 3 and QTA 2 yields those three entries plus the two GUID strings, and
     * nothing for NAME, CODE or the category fields.
     */
    public ContentValues valueForQueries() {
        ContentValues values = new ContentValues();
        values.put("S_CHECKLIST_GUID", this.S_CHECKLIST_GUID);
        values.put("S_ITEM_GUID", this.S_ITEM_GUID);
        values.put("ITEM_ID", this.ITEM_ID);
        values.put("DEFECT_ID", this.DEFECT_ID);
        values.put("QTA", this.QTA);
        return values;
    }

    public String getS_CHECKLIST_GUID() {
        return S_CHECKLIST_GUID;
    }

    public void setS_CHECKLIST_GUID(String s_CHECKLIST_GUID) {
        S_CHECKLIST_GUID = s_CHECKLIST_GUID;
    }

    public String getS_ITEM_GUID() {
        return S_ITEM_GUID;
    }

    public void setS_ITEM_GUID(String s_ITEM_GUID) {
        S_ITEM_GUID = s_ITEM_GUID;
    }

    public int getITEM_ID() {
        return ITEM_ID;
    }

    public void setITEM_ID(int ITEM_ID) {
        this.ITEM_ID = ITEM_ID;
    }

    public int getDEFECT_ID() {
        return DEFECT_ID;
    }

    public void setDEFECT_ID(int DEFECT_ID) {
        this.DEFECT_ID = DEFECT_ID;
    }

    public int getQTA() {
        return QTA;
    }

    public void setQTA(int QTA) {
        this.QTA = QTA;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public String getCODE() {
        return CODE;
    }

    public void setCODE(String CODE) {
        this.CODE = CODE;
    }

    public int getDEFECTCATEGORY_ID() {
        return DEFECTCATEGORY_ID;
    }

    public void setDEFECTCATEGORY_ID(int DEFECTCATEGORY_ID) {
        this.DEFECTCATEGORY_ID = DEFECTCATEGORY_ID;
    }

    public String getDEFECTCATEGORY_NAME() {
        return DEFECTCATEGORY_NAME;
    }

    public void setDEFECTCATEGORY_NAME(String DEFECTCATEGORY_NAME) {
        this.DEFECTCATEGORY_NAME = DEFECTCATEGORY_NAME;
    }

    public String getDEFECTCATEGORY_CODE() {
        return DEFECTCATEGORY_CODE;
    }

    public void setDEFECTCATEGORY_CODE(String DEFECTCATEGORY_CODE) {
        this.DEFECTCATEGORY_CODE = DEFECTCATEGORY_CODE;
    }
}
