/*
 * Models one defect row that points to its category through DEFECTCATEGORY_ID, with CODE, NAME and
 * three date strings. It is filled either by the seven-argument constructor or from a cursor row
 * through DBManager. Accessors exist only for the id, the category id, CODE and NAME, so the dates
 * are set only by the constructors.
 */
package com.jalvimex.model;

import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;

public class DifettiNome {
    /**
     * DIFFETTO = INCONVENIENTE qui tutti i campi
     */

    private int DEFECT_ID;
    private int DEFECTCATEGORY_ID;
    private String CODE;
    private String NAME;
    private String DATE_CREATED;
    private String DATE_MODIFIED;
    private String DATE_DELETED;

    public DifettiNome() {
    }

    public DifettiNome(int DEFECT_ID, int DEFECTCATEGORY_ID, String CODE, String NAME, String DATE_CREATED, String DATE_MODIFIED, String DATE_DELETED) {
        this.DEFECT_ID = DEFECT_ID;
        this.DEFECTCATEGORY_ID = DEFECTCATEGORY_ID;
        this.CODE = CODE;
        this.NAME = NAME;
        this.DATE_CREATED = DATE_CREATED;
        this.DATE_MODIFIED = DATE_MODIFIED;
        this.DATE_DELETED = DATE_DELETED;
    }

    /**
     * Reads the seven columns by name, with the dates going through getDateTime, so a query that
     * feeds this constructor must select DEFECT_ID and DEFECTCATEGORY_ID alongside CODE, NAME and
     * the three date columns.
     */
    public DifettiNome(Cursor c, DBManager db) {
        // cursore, dove vado a prendere i dati e la classe da dove li prendo
        DEFECT_ID = db.getInt(c, "DEFECT_ID");
        DEFECTCATEGORY_ID = db.getInt(c, "DEFECTCATEGORY_ID");
        CODE = db.getString(c, "CODE");
        NAME = db.getString(c, "NAME");
        DATE_CREATED = db.getDateTime(c, "DATE_CREATED");
        DATE_MODIFIED = db.getDateTime(c, "DATE_MODIFIED");
        DATE_DELETED = db.getDateTime(c, "DATE_DELETED");
    }

    public int getDEFECT_ID() {
        return DEFECT_ID;
    }

    public void setDEFECT_ID(int dEFECT_ID) {
        DEFECT_ID = dEFECT_ID;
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
