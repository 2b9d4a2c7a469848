/*
 * Models one possible answer of an item: SORTNUMBER, TESTO, a double PESO, COLORE, the ISRED and
 * S_SELECTED flags, REDTYPE and two GUID strings. Instances are built only from a cursor row,
 * through DBManager or DBManagerFollowUp, and both constructors read the same eleven columns.
 * valueForQueries writes all eleven back under the same names, so a read-then-write round trip
 * keeps every column.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;

public class Itemanswers {
    /*
     * Risposte possibili di una domanda
     */

    private int ITEMANSWER_ID;
    private int ITEM_ID;
    private int SORTNUMBER;
    private String TESTO;
    private double PESO;
    private String COLORE;
    private boolean ISRED;

    /**
     * The S_ prefixed fields sit beside the plain ids and are read and written under their own
     * column names, so the ITEM_ID link and the S_ITEM_GUID link travel together.
     */
    private String S_ITEMANSWER_GUID;
    private String S_ITEM_GUID;
    private boolean S_SELECTED;
    /**
     * Tipo di inconveniente
     */
    private int REDTYPE;

    /**
     * ISRED and S_SELECTED go in as Boolean values and PESO as a Double; for example, an answer
     * with SORTNUMBER 2, PESO 0.5 and S_SELECTED true produces the entries 2, 0.5 and true under
     * those keys, next to the other eight columns.
     */
    public ContentValues valueForQueries() {
        ContentValues values = new ContentValues();
        values.put("ITEMANSWER_ID", this.ITEMANSWER_ID);
        values.put("ITEM_ID", this.ITEM_ID);
        values.put("SORTNUMBER", this.SORTNUMBER);
        values.put("TESTO", this.TESTO);
        values.put("PESO", this.PESO);
        values.put("COLORE", this.COLORE);
        values.put("ISRED", this.ISRED);
        values.put("S_ITEMANSWER_GUID", this.S_ITEMANSWER_GUID);
        values.put("S_ITEM_GUID", this.S_ITEM_GUID);
        values.put("S_SELECTED", this.S_SELECTED);
        values.put("REDTYPE", this.REDTYPE);
        return values;
    }

    /**
     * The cursor must sit on a row that exposes all eleven column names; PESO is read with
     * getDouble and the two flags with getBool, while everything else goes through getInt or
     * getString.
     */
    public Itemanswers(Cursor c, DBManager db) {

        // cursore, dove vado a prendere i dati e la classe da dove li prendo
        ITEMANSWER_ID = db.getInt(c, "ITEMANSWER_ID");
        ITEM_ID = db.getInt(c, "ITEM_ID");
        SORTNUMBER = db.getInt(c, "SORTNUMBER");
        TESTO = db.getString(c, "TESTO");
        PESO = db.getDouble(c, "PESO");
        COLORE = db.getString(c, "COLORE");
        ISRED = db.getBool(c, "ISRED");
        S_ITEMANSWER_GUID = db.getString(c, "S_ITEMANSWER_GUID");
        S_ITEM_GUID = db.getString(c, "S_ITEM_GUID");
        S_SELECTED = db.getBool(c, "S_SELECTED");
        REDTYPE = db.getInt(c, "REDTYPE");
    }

    /**
     * Mirrors the DBManager constructor column for column, so a new field has to be added to both
     * constructors and to valueForQueries to keep the round trip whole.
     */
    public Itemanswers(Cursor c, DBManagerFollowUp db) {

        // cursore, dove vado a prendere i dati e la classe da dove li prendo
        ITEMANSWER_ID = db.getInt(c, "ITEMANSWER_ID");
        ITEM_ID = db.getInt(c, "ITEM_ID");
        SORTNUMBER = db.getInt(c, "SORTNUMBER");
        TESTO = db.getString(c, "TESTO");
        PESO = db.getDouble(c, "PESO");
        COLORE = db.getString(c, "COLORE");
        ISRED = db.getBool(c, "ISRED");
        S_ITEMANSWER_GUID = db.getString(c, "S_ITEMANSWER_GUID");
        S_ITEM_GUID = db.getString(c, "S_ITEM_GUID");
        S_SELECTED = db.getBool(c, "S_SELECTED");
        REDTYPE = db.getInt(c, "REDTYPE");
    }

    public int getITEMANSWER_ID() {
        return ITEMANSWER_ID;
    }

    public void setITEMANSWER_ID(int ITEMANSWER_ID) {
        this.ITEMANSWER_ID = ITEMANSWER_ID;
    }

    public int getITEM_ID() {
        return ITEM_ID;
    }

    public void setITEM_ID(int ITEM_ID) {
        this.ITEM_ID = ITEM_ID;
    }

    public int getSORTNUMBER() {
        return SORTNUMBER;
    }

    public void setSORTNUMBER(int SORTNUMBER) {
        this.SORTNUMBER = SORTNUMBER;
    }

    public String getTESTO() {
        return TESTO;
    }

    public void setTESTOD(String TESTO) {
        this.TESTO = TESTO;
    }

    public double getPESO() {
        return PESO;
    }

    public void setPESO(double PESO) {
        this.PESO = PESO;
    }

    public String getCOLORE() {
        return COLORE;
    }

    public void setCOLORE(String COLORE) {
        this.COLORE = COLORE;
    }

    public boolean getISRED() {
        return ISRED;
    }

    public void setISRED(boolean ISRED) {
        this.ISRED = ISRED;
    }

    public String getS_ITEMANSWER_GUID() {
        return S_ITEMANSWER_GUID;
    }

    public void setS_ITEMANSWER_GUID(String S_ITEMANSWER_GUID) {
        this.S_ITEMANSWER_GUID = S_ITEMANSWER_GUID;
    }

    public String getS_ITEM_GUID() {
        return S_ITEM_GUID;
    }

    public void setS_ITEM_GUID(String S_ITEM_GUID) {
        this.S_ITEM_GUID = S_ITEM_GUID;
    }

    public boolean getS_SELECTED() {
        return S_SELECTED;
    }

    public void setS_SELECTED(boolean S_SELECTED) {
        this.S_SELECTED = S_SELECTED;
    }

    public int getREDTYPE() {
        return REDTYPE;
    }

    public void setREDTYPE(int REDTYPE) {
        this.REDTYPE = REDTYPE;
    }
}
