/*
 * Models one defect category row with an id, CODE, NAME and three date strings, built either field
 * by field or from a cursor row through DBManager. Only the id, CODE and NAME have accessors, so
 * the three dates are filled by the constructors and cannot be read back from outside.
 */
package com.jalvimex.model;

import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;

public class DifettiCategoria {
    /**
     * DIFFETTO = INCONVENIENTE qui tutti i campi
     */
    private int DEFECTCATEGORY_ID;
    private String CODE;
    private String NAME;
    private String DATE_CREATED;
    private String DATE_MODIFIED;
    private String DATE_DELETED;

    public DifettiCategoria() {
    }

    public DifettiCategoria(int DEFECTCATEGORY_ID, String CODE, String NAME, String DATE_CREATED, String DATE_MODIFIED, String DATE_DELETED) {
        this.DEFECTCATEGORY_ID = DEFECTCATEGORY_ID;
        this.CODE = CODE;
        this.NAME = NAME;
        this.DATE_CREATED = DATE_CREATED;
        this.DATE_MODIFIED = DATE_MODIFIED;
        this.DATE_DELETED = DATE_DELETED;
    }

    /**
     * The three date columns go through getDateTime rather than getString, and the cursor must sit
     * on a row that carries all six column names.
     */
    public DifettiCategoria(Cursor c, DBManager db) {
        // cursore, dove vado a prendere i dati e la classe da dove li prendo
        DEFECTCATEGORY_ID = db.getInt(c, "DEFECTCATEGORY_ID");
        CODE = db.getString(c, "CODE");
        NAME = db.getString(c, "NAME");
        DATE_CREATED = db.getDateTime(c, "DATE_CREATED");
        DATE_MODIFIED = db.getDateTime(c, "DATE_MODIFIED");
        DATE_DELETED = db.getDateTime(c, "DATE_DELETED");
    }

    public int getDEFECTCATEGORY_ID() {
        return DEFECTCATEGORY_ID;
    }

    public void setDEFECTCATEGORY_IDD(int dEFECTCATEGORY_ID) {
        DEFECTCATEGORY_ID = dEFECTCATEGORY_ID;
    }

    public String getCODE() {
        return CODE;
    }

    public void setCODE(String cODE) {
        CODE = cODE;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String nAME) {
        NAME = nAME;
    }


}
