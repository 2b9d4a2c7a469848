/*
 * Holds one attachment record of seven columns and moves it between a cursor and ContentValues.
 * Two constructors read the same columns, one through DBManager and one through DBManagerFollowUp,
 * so an instance can be built from a cursor handled by either manager. There is no no-argument
 * constructor, so each instance starts from a cursor. Unlike the other models, UPLOAD_DATE is read
 * and written as plain text, with no date conversion or unwrapping.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;

public class Checklist_Attachments {

    private int CHECKLIST_ATTACHMENT_ID;
    private int CHECKLIST_ID;
    private String ATTACHMENT_GUID;
    private String ORIGINAL_FILENAME;
    private String FILE_EXTENSION;
    private String UPLOAD_DATE;
    private String REL_PATH;

    /**
     * Expects the cursor to carry all seven columns under these names; UPLOAD_DATE uses getString,
     * so its text is kept exactly as stored.
     */
    public Checklist_Attachments(Cursor cursor, DBManager database) {
        CHECKLIST_ATTACHMENT_ID = database.getInt(cursor, "CHECKLIST_ATTACHMENT_ID");
        CHECKLIST_ID = database.getInt(cursor, "CHECKLIST_ID");

        ATTACHMENT_GUID = database.getString(cursor, "ATTACHMENT_GUID");
        ORIGINAL_FILENAME = database.getString(cursor, "ORIGINAL_FILENAME");
        FILE_EXTENSION = database.getString(cursor, "FILE_EXTENSION");
        UPLOAD_DATE = database.getString(cursor, "UPLOAD_DATE");
        REL_PATH = database.getString(cursor, "REL_PATH");
    }

    /**
     * Mirrors the DBManager constructor column for column; a column added to one must be added to
     * the other, or objects built from the two sources will differ.
     */
    public Checklist_Attachments(Cursor cursor, DBManagerFollowUp database) {
        CHECKLIST_ATTACHMENT_ID = database.getInt(cursor, "CHECKLIST_ATTACHMENT_ID");
        CHECKLIST_ID = database.getInt(cursor, "CHECKLIST_ID");

        ATTACHMENT_GUID = database.getString(cursor, "ATTACHMENT_GUID");
        ORIGINAL_FILENAME = database.getString(cursor, "ORIGINAL_FILENAME");
        FILE_EXTENSION = database.getString(cursor, "FILE_EXTENSION");
        UPLOAD_DATE = database.getString(cursor, "UPLOAD_DATE");
        REL_PATH = database.getString(cursor, "REL_PATH");
    }


    /**
     * Writes the seven values back under the names both constructors read, so the keys line up
     * with those reads, and UPLOAD_DATE goes out unchanged.
     */
    public ContentValues valueForQueries() {
        ContentValues values = new ContentValues();
        values.put("CHECKLIST_ATTACHMENT_ID", CHECKLIST_ATTACHMENT_ID);
        values.put("CHECKLIST_ID", CHECKLIST_ID);
        values.put("ATTACHMENT_GUID", ATTACHMENT_GUID);
        values.put("ORIGINAL_FILENAME", ORIGINAL_FILENAME);
        values.put("FILE_EXTENSION", FILE_EXTENSION);
        values.put("UPLOAD_DATE", UPLOAD_DATE);
        values.put("REL_PATH", REL_PATH);
        return values;
    }

    public int getCHECKLIST_ATTACHMENT_ID() {
        return CHECKLIST_ATTACHMENT_ID;
    }

    public void setCHECKLIST_ATTACHMENT_ID(int cHECKLIST_ATTACHMENT_ID) {
        CHECKLIST_ATTACHMENT_ID = cHECKLIST_ATTACHMENT_ID;
    }

    public int getCHECKLIST_ID() {
        return CHECKLIST_ID;
    }

    public void setCHECKLIST_ID(int cHECKLIST_ID) {
        CHECKLIST_ID = cHECKLIST_ID;
    }

    public String getATTACHMENT_GUID() {
        return ATTACHMENT_GUID;
    }

    public void setATTACHMENT_GUID(String aTTACHMENT_GUID) {
        ATTACHMENT_GUID = aTTACHMENT_GUID;
    }

    public String getORIGINAL_FILENAME() {
        return ORIGINAL_FILENAME;
    }

    public void setORIGINAL_FILENAME(String oRIGINAL_FILENAME) {
        ORIGINAL_FILENAME = oRIGINAL_FILENAME;
    }

    public String getFILE_EXTENSION() {
        return FILE_EXTENSION;
    }

    public void setFILE_EXTENSION(String fILE_EXTENSION) {
        FILE_EXTENSION = fILE_EXTENSION;
    }

    /**
     * Returns the stored text as is, with no "/Date(...)/" unwrapping here.
     */
    public String getUPLOAD_DATE() {
        return UPLOAD_DATE;
    }

    public void setUPLOAD_DATE(String uPLOAD_DATE) {
        UPLOAD_DATE = uPLOAD_DATE;
    }

    public String getREL_PATH() {
        return REL_PATH;
    }

    public void setREL_PATH(String rEL_PATH) {
        REL_PATH = rEL_PATH;
    }
}
