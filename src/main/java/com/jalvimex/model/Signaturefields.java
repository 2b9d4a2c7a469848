/*
 * Holds one signature field of a checklist: a guid, hidden flag, type, title, VALUES string,
 * default value, sort position, two custom fields and an S_VALUE string. It is filled by the
 * all-fields constructor, from a cursor through DBManager, or setter by setter by
 * SignaturefieldsFactory from JSON. valueForQueries writes the eleven columns back under the names
 * the cursor constructor reads. Setters only assign; none of them stamps a date.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;

public class Signaturefields {

    private int CHECKLIST_ID;
    private String SIGNATUREFIELD_GUID;
    private boolean HIDDEN;
    private int TYPE;
    private String TITLE;
    /**
     * Kept as a single string; nothing in this class splits or parses it.
     */
    private String VALUES;
    private String DEFAULT_VALUE;
    private int SORTNUMBER;
    private String CUSTOMFIELD1;
    private String CUSTOMFIELD2;
    /**
     * Read and written under the column name S_VALUE like the other fields, with no date or status
     * handling attached.
     */
    private String S_VALUE;

    /**
     * SignaturefieldsFactory starts from this constructor, so any key missing from the JSON leaves
     * its int at 0, HIDDEN false and the strings null.
     */
    public Signaturefields(){}

    /**
     * Assigns each argument to the field of the same name; the arguments follow the order of the
     * field declarations, ending with sVALUE.
     */
    public Signaturefields(int cHECKLIST_ID, String sIGNATUREFIELD_GUID, boolean hIDDEN, int tYPE,
                           String tITLE, String vALUES, String dEFAULT_VALUE, int sORTNUMBER,
                           String cUSTOMFIELD1, String cUSTOMFIELD2, String sVALUE) {
        super();
        CHECKLIST_ID = cHECKLIST_ID;
        SIGNATUREFIELD_GUID = sIGNATUREFIELD_GUID;
        HIDDEN = hIDDEN;
        TYPE = tYPE;
        TITLE = tITLE;
        VALUES = vALUES;
        DEFAULT_VALUE = dEFAULT_VALUE;
        SORTNUMBER = sORTNUMBER;
        CUSTOMFIELD1 = cUSTOMFIELD1;
        CUSTOMFIELD2 = cUSTOMFIELD2;
        S_VALUE = sVALUE;
    }

    /**
     * Reads the eleven columns by name through DBManager's typed helpers; unlike S_Attachments and
     * Sheet, there is no DBManagerFollowUp constructor.
     */
    public Signaturefields(Cursor c, DBManager db) {
        this.CHECKLIST_ID = db.getInt(c, "CHECKLIST_ID");
        this.SIGNATUREFIELD_GUID = db.getString(c, "SIGNATUREFIELD_GUID");
        this.HIDDEN = db.getBool(c, "HIDDEN");
        this.TYPE = db.getInt(c, "TYPE");
        this.TITLE = db.getString(c, "TITLE");
        this.VALUES = db.getString(c, "VALUES");
        this.DEFAULT_VALUE = db.getString(c, "DEFAULT_VALUE");
        this.SORTNUMBER = db.getInt(c, "SORTNUMBER");
        this.CUSTOMFIELD1 = db.getString(c, "CUSTOMFIELD1");
        this.CUSTOMFIELD2 = db.getString(c, "CUSTOMFIELD2");
        this.S_VALUE = db.getString(c, "S_VALUE");
    }

    /**
     * Mirrors the cursor constructor column for column, so a field read from the database and
     * written back keeps its column.
     */
    public ContentValues valueForQueries() {
        ContentValues values = new ContentValues();
        values.put("CHECKLIST_ID", this.CHECKLIST_ID);
        values.put("SIGNATUREFIELD_GUID", this.SIGNATUREFIELD_GUID);
        // The boolean goes in through the Boolean overload of ContentValues.put, and the ints
        // through the Integer overload.
        values.put("HIDDEN", this.HIDDEN);
        values.put("TYPE", this.TYPE);
        values.put("TITLE", this.TITLE);
        values.put("VALUES", this.VALUES);
        values.put("DEFAULT_VALUE", this.DEFAULT_VALUE);
        values.put("SORTNUMBER", this.SORTNUMBER);
        values.put("CUSTOMFIELD1", this.CUSTOMFIELD1);
        values.put("CUSTOMFIELD2", this.CUSTOMFIELD2);
        values.put("S_VALUE", this.S_VALUE);
        return values;
    }


    public int getCHECKLIST_ID() {
        return CHECKLIST_ID;
    }

    public void setCHECKLIST_ID(int cHECKLIST_ID) {
        CHECKLIST_ID = cHECKLIST_ID;
    }

    public String getSIGNATUREFIELD_GUID() {
        return SIGNATUREFIELD_GUID;
    }

    public void setSIGNATUREFIELD_GUID(String sIGNATUREFIELD_GUID) {
        SIGNATUREFIELD_GUID = sIGNATUREFIELD_GUID;
    }

    /**
     * Named get rather than is, matching the getHIDDEN accessor on Sheet.
     */
    public boolean getHIDDEN() {
        return HIDDEN;
    }

    public void setHIDDEN(boolean hIDDEN) {
        HIDDEN = hIDDEN;
    }

    public int getTYPE() {
        return TYPE;
    }

    public void setTYPE(int tYPE) {
        TYPE = tYPE;
    }

    public String getTITLE() {
        return TITLE;
    }

    public void setTITLE(String tITLE) {
        TITLE = tITLE;
    }

    public String getVALUES() {
        return VALUES;
    }

    public void setVALUES(String vALUES) {
        VALUES = vALUES;
    }

    public String getDEFAULT_VALUE() {
        return DEFAULT_VALUE;
    }

    public void setDEFAULT_VALUE(String dEFAULT_VALUE) {
        DEFAULT_VALUE = dEFAULT_VALUE;
    }

    public int getSORTNUMBER() {
        return SORTNUMBER;
    }

    public void setSORTNUMBER(int sORTNUMBER) {
        SORTNUMBER = sORTNUMBER;
    }

    public String getCUSTOMFIELD1() {
        return CUSTOMFIELD1;
    }

    public void setCUSTOMFIELD1(String cUSTOMFIELD1) {
        CUSTOMFIELD1 = cUSTOMFIELD1;
    }

    public String getCUSTOMFIELD2() {
        return CUSTOMFIELD2;
    }

    public void setCUSTOMFIELD2(String cUSTOMFIELD2) {
        CUSTOMFIELD2 = cUSTOMFIELD2;
    }

    public String getS_VALUE() {
        return S_VALUE;
    }

    /**
     * Plain assignment, like every setter here; SignaturefieldsFactory calls it only when the JSON
     * holds an S_VALUE string.
     */
    public void setS_VALUE(String s_VALUE) {
        S_VALUE = s_VALUE;
    }
}
