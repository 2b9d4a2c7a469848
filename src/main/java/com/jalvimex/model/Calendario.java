/*
 * Carries one record whose fields mirror the column names it reads and writes, and moves it
 * between a database cursor, ContentValues and setters fed from JSON. The cursor constructor reads
 * each column through DBManager helpers, with the two date columns going through getDateTime.
 * valueForQueries writes the same names back, passing the dates through AppUtil.dbDateTime. Date
 * setters format their input with AppUtil.formatStringDateForService, while the date getters
 * unwrap a "/Date(...)/" form and return null when AppUtil.dateIsNull flags the result.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppUtil;

public class Calendario {

    private int ISPEZIONE_ID;
    private String ISPEZIONE_GUID;
    private String DATA_ISPEZIONE;
    private int USER_ID;
    private String USER_EMAIL;
    private String USER_NOMECOGNOME;
    private String CHECKLIST_TITLE;
    private int CHECKLIST_ID;
    private String S_CHECKLIST_GUID;
    private String DATE_MODIFIED;
    private String CONTACT_COMPANY;
    private int CONTACT_ID;
    private String ISPEZIONE_NOTES;
    private int S_CHECKLIST_STATUS;

    /**
     * Leaves every field at its default of 0 or null for the JSON factory to fill through setters;
     * getDATA_ISPEZIONE and getDATE_MODIFIED throw NullPointerException until their fields are
     * set.
     */
    public Calendario() {

    }

    /**
     * Stores the dates exactly as given, without the formatting the date setters apply; CONTACT_ID
     * and CHECKLIST_ID are not parameters and stay 0.
     */
    public Calendario(int iSPEZIONE_ID, String iSPEZIONE_GUID, String dATA_ISPEZIONE, int uSER_ID, String uSER_EMAIL,
                      String uSER_NOMECOGNOME, String cHECKLIST_TITLE, String s_CHECKLIST_GUID, String dATE_MODIFIED,
                      String cONTACT_COMPANY, String iSPEZIONE_NOTES, int s_CHECKLIST_STATUS) {
        super();
        ISPEZIONE_ID = iSPEZIONE_ID;
        ISPEZIONE_GUID = iSPEZIONE_GUID;
        DATA_ISPEZIONE = dATA_ISPEZIONE;
        USER_ID = uSER_ID;
        USER_EMAIL = uSER_EMAIL;
        USER_NOMECOGNOME = uSER_NOMECOGNOME;
        CHECKLIST_TITLE = cHECKLIST_TITLE;
        S_CHECKLIST_GUID = s_CHECKLIST_GUID;
        DATE_MODIFIED = dATE_MODIFIED;
        CONTACT_COMPANY = cONTACT_COMPANY;
        ISPEZIONE_NOTES = iSPEZIONE_NOTES;
        S_CHECKLIST_STATUS = s_CHECKLIST_STATUS;
    }

    /**
     * Reads all fourteen fields by column name, including CONTACT_ID and CHECKLIST_ID, so it
     * expects the cursor to carry each of these columns; the date columns use getDateTime rather
     * than getString.
     */
    public Calendario(Cursor cursor, DBManager database) {
        ISPEZIONE_ID = database.getInt(cursor, "ISPEZIONE_ID");
        ISPEZIONE_GUID = database.getString(cursor, "ISPEZIONE_GUID");
        DATA_ISPEZIONE = database.getDateTime(cursor, "DATA_ISPEZIONE");
        CONTACT_COMPANY = database.getString(cursor, "CONTACT_COMPANY");
        CONTACT_ID = database.getInt(cursor, "CONTACT_ID");
        USER_ID = database.getInt(cursor, "USER_ID");
        USER_EMAIL = database.getString(cursor, "USER_EMAIL");
        USER_NOMECOGNOME = database.getString(cursor, "USER_NOMECOGNOME");
        CHECKLIST_TITLE = database.getString(cursor, "CHECKLIST_TITLE");
        CHECKLIST_ID = database.getInt(cursor, "CHECKLIST_ID");
        S_CHECKLIST_GUID = database.getString(cursor, "S_CHECKLIST_GUID");
        DATE_MODIFIED = database.getDateTime(cursor, "DATE_MODIFIED");
        ISPEZIONE_NOTES = database.getString(cursor, "ISPEZIONE_NOTES");
        S_CHECKLIST_STATUS = database.getInt(cursor, "S_CHECKLIST_STATUS");
    }

    /**
     * Puts all fourteen fields under the same column names the cursor constructor reads; the two
     * dates pass through AppUtil.dbDateTime before they are stored.
     */
    public ContentValues valueForQueries() {
        ContentValues values = new ContentValues();
        values.put("ISPEZIONE_ID", ISPEZIONE_ID);
        values.put("ISPEZIONE_GUID", ISPEZIONE_GUID);
        values.put("DATA_ISPEZIONE", AppUtil.dbDateTime(DATA_ISPEZIONE));
        values.put("CONTACT_COMPANY", CONTACT_COMPANY);
        values.put("CONTACT_ID", CONTACT_ID);
        values.put("USER_ID", USER_ID);
        values.put("USER_EMAIL", USER_EMAIL);
        values.put("USER_NOMECOGNOME", USER_NOMECOGNOME);
        values.put("CHECKLIST_TITLE", CHECKLIST_TITLE);
        values.put("CHECKLIST_ID", CHECKLIST_ID);
        values.put("S_CHECKLIST_GUID", S_CHECKLIST_GUID);
        values.put("DATE_MODIFIED", AppUtil.dbDateTime(DATE_MODIFIED));
        values.put("ISPEZIONE_NOTES", ISPEZIONE_NOTES);
        values.put("S_CHECKLIST_STATUS", S_CHECKLIST_STATUS);
        return values;
    }

    public int getISPEZIONE_ID() {
        return ISPEZIONE_ID;
    }

    public void setISPEZIONE_ID(int iSPEZIONE_ID) {
        ISPEZIONE_ID = iSPEZIONE_ID;
    }

    public String getISPEZIONE_GUID() {
        return ISPEZIONE_GUID;
    }

    public void setISPEZIONE_GUID(String iSPEZIONE_GUID) {
        ISPEZIONE_GUID = iSPEZIONE_GUID;
    }

    /**
     * Returns the stored text with no unwrapping, unlike getDATA_ISPEZIONE.
     */
    public String getDATA_ISPEZIONE_STRING() {
        return DATA_ISPEZIONE;
    }

    /**
     * Stores the value verbatim, skipping the AppUtil.formatStringDateForService step that
     * setDATA_ISPEZIONE applies.
     */
    public void setDATA_ISPEZIONE_STRING(String dATA_ISPEZIONE) {
        DATA_ISPEZIONE = dATA_ISPEZIONE;
    }

    /**
     * Throws NullPointerException when the field is null; the cut uses fixed offsets, so the
     * result is the inner value only when the text starts with "/Date(" and ends with ")/".
     */
    public String getDATA_ISPEZIONE() {
        // Unwraps a "/Date(...)/" value
        if (DATA_ISPEZIONE.contains("Date(")) {
            // Drops the six characters of "/Date(" and the two of ")/": "/Date(1500)/" has length
            // 12, so substring(6, 10) gives "1500".
            String dateWithoutTZ = DATA_ISPEZIONE.substring(6, DATA_ISPEZIONE.length() - 2);
            // An unwrapped value that AppUtil.dateIsNull flags becomes null rather than the raw
            // text.
            return AppUtil.dateIsNull(dateWithoutTZ) ? null : dateWithoutTZ;
        }
        return DATA_ISPEZIONE;
    }


    /**
     * Normalises the incoming text before storing, so later getters and valueForQueries see the
     * formatted form.
     */
    public void setDATA_ISPEZIONE(String dATA_ISPEZIONE) {
        DATA_ISPEZIONE = AppUtil.formatStringDateForService(dATA_ISPEZIONE);
    }

    public int getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(int uSER_ID) {
        USER_ID = uSER_ID;
    }

    public String getUSER_EMAIL() {
        return USER_EMAIL;
    }

    public void setUSER_EMAIL(String uSER_EMAIL) {
        USER_EMAIL = uSER_EMAIL;
    }

    public String getUSER_NOMECOGNOME() {
        return USER_NOMECOGNOME;
    }

    public void setUSER_NOMECOGNOME(String uSER_NOMECOGNOME) {
        USER_NOMECOGNOME = uSER_NOMECOGNOME;
    }

    public String getCHECKLIST_TITLE() {
        return CHECKLIST_TITLE;
    }

    public void setCHECKLIST_TITLE(String cHECKLIST_TITLE) {
        CHECKLIST_TITLE = cHECKLIST_TITLE;
    }

    public int getCHECKLIST_ID() {
        return CHECKLIST_ID;
    }

    public void setCHECKLIST_ID(int cHECKLIST_ID) {
        CHECKLIST_ID = cHECKLIST_ID;
    }

    public String getS_CHECKLIST_GUID() {
        return S_CHECKLIST_GUID;
    }

    public void setS_CHECKLIST_GUID(String s_CHECKLIST_GUID) {
        S_CHECKLIST_GUID = s_CHECKLIST_GUID;
    }

    /**
     * Unwraps DATE_MODIFIED with the same offsets as getDATA_ISPEZIONE and likewise throws when
     * the field is null.
     */
    public String getDATE_MODIFIED() {
        // Unwraps a "/Date(...)/" value
        if (DATE_MODIFIED.contains("Date(")) {
            String dateWithoutTZ = DATE_MODIFIED.substring(6, DATE_MODIFIED.length() - 2);
            return AppUtil.dateIsNull(dateWithoutTZ) ? null : dateWithoutTZ;
        }
        return DATE_MODIFIED;
    }

    /**
     * Formats through AppUtil.formatStringDateForService, as setDATA_ISPEZIONE does.
     */
    public void setDATE_MODIFIED(String dATE_MODIFIED) {
        DATE_MODIFIED = AppUtil.formatStringDateForService(dATE_MODIFIED);
    }

    public String getCONTACT_COMPANY() {
        return CONTACT_COMPANY;
    }

    public void setCONTACT_COMPANY(String cONTACT_COMPANY) {
        CONTACT_COMPANY = cONTACT_COMPANY;
    }

    public int getCONTACT_ID() {
        return CONTACT_ID;
    }

    public void setCONTACT_ID(int cONTACT_ID) {
        CONTACT_ID = cONTACT_ID;
    }

    public String getISPEZIONE_NOTES() {
        return ISPEZIONE_NOTES;
    }

    public void setISPEZIONE_NOTES(String iSPEZIONE_NOTES) {
        ISPEZIONE_NOTES = iSPEZIONE_NOTES;
    }

    public int getS_CHECKLIST_STATUS() {
        return S_CHECKLIST_STATUS;
    }

    public void setS_CHECKLIST_STATUS(int s_CHECKLIST_STATUS) {
        S_CHECKLIST_STATUS = s_CHECKLIST_STATUS;
    }


}
