/*
 * Holds one attachment row, which links a file's name, extension and type to a checklist and an
 * item, and moves it between a database cursor and ContentValues. Both cursor constructors read
 * the same ten columns, one through DBManager and one through DBManagerFollowUp. valueForQueries
 * writes them back under the same column names, with dates passed through AppUtil.dbDateTime.
 * Setting the created or deleted date also stamps DATE_MODIFIED with the current time. The date
 * getters strip a "/Date(...)/" wrapper and return null when AppUtil.dateIsNull accepts the inner
 * value.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;
import com.jalvimex.util.AppUtil;

import java.util.Calendar;

public class S_Attachments {

    private String S_ATTACHMENT_GUID;
    private String S_CHECKLIST_GUID;
    private String S_ITEM_GUID;
    private String S_FILENAME;
    private String S_FILE_EXT;
    private String S_FILE_TYPE;
    /**
     * The three dates are kept as strings in the form the cursor helper or
     * AppUtil.formatStringDateForService produced; only the two date getters unwrap them.
     */
    private String DATE_CREATED;
    private String DATE_MODIFIED;
    private String DATE_DELETED;
    private boolean SYNCHRONIZED;

    /**
     * Leaves every String null and SYNCHRONIZED false, so setDATE_CREATED has to be called before
     * getDATE_CREATED, which reads DATE_CREATED without a null check.
     */
    public S_Attachments() {

    }

    /**
     * Reads each column by name through DBManager's typed helpers, using getDateTime rather than
     * getString for the three date columns.
     */
    public S_Attachments(Cursor c, DBManager db) {
        this.S_ATTACHMENT_GUID = db.getString(c, "S_ATTACHMENT_GUID");
        this.S_CHECKLIST_GUID = db.getString(c, "S_CHECKLIST_GUID");
        this.S_ITEM_GUID = db.getString(c, "S_ITEM_GUID");
        this.S_FILENAME = db.getString(c, "S_FILENAME");
        this.S_FILE_EXT = db.getString(c, "S_FILE_EXT");
        this.S_FILE_TYPE = db.getString(c, "S_FILE_TYPE");

        this.DATE_CREATED = db.getDateTime(c, "DATE_CREATED");
        this.DATE_MODIFIED = db.getDateTime(c, "DATE_MODIFIED");
        this.DATE_DELETED = db.getDateTime(c, "DATE_DELETED");

        this.SYNCHRONIZED = db.getBool(c, "SYNCHRONIZED");
    }

    /**
     * Same mapping through DBManagerFollowUp, so an attachment can be built from either helper; a
     * column change has to be made in both constructors and in valueForQueries.
     */
    public S_Attachments(Cursor c, DBManagerFollowUp db) {
        this.S_ATTACHMENT_GUID = db.getString(c, "S_ATTACHMENT_GUID");
        this.S_CHECKLIST_GUID = db.getString(c, "S_CHECKLIST_GUID");
        this.S_ITEM_GUID = db.getString(c, "S_ITEM_GUID");
        this.S_FILENAME = db.getString(c, "S_FILENAME");
        this.S_FILE_EXT = db.getString(c, "S_FILE_EXT");
        this.S_FILE_TYPE = db.getString(c, "S_FILE_TYPE");

        this.DATE_CREATED = db.getDateTime(c, "DATE_CREATED");
        this.DATE_MODIFIED = db.getDateTime(c, "DATE_MODIFIED");
        this.DATE_DELETED = db.getDateTime(c, "DATE_DELETED");

        this.SYNCHRONIZED = db.getBool(c, "SYNCHRONIZED");
    }

    /**
     * Builds the values for an insert or update, keyed by the same column names the constructors
     * read, so a record read and written back keeps its columns.
     */
    public ContentValues valueForQueries() {
        ContentValues values = new ContentValues();
        values.put("S_ATTACHMENT_GUID", this.S_ATTACHMENT_GUID);
        values.put("S_CHECKLIST_GUID", this.S_CHECKLIST_GUID);
        values.put("S_ITEM_GUID", this.S_ITEM_GUID);
        values.put("S_FILENAME", this.S_FILENAME);
        values.put("S_FILE_EXT", this.S_FILE_EXT);
        values.put("S_FILE_TYPE", this.S_FILE_TYPE);

        // Dates are stored through AppUtil.dbDateTime, while the constructors read them through
        // getDateTime.
        values.put("DATE_CREATED", AppUtil.dbDateTime(this.DATE_CREATED));
        values.put("DATE_MODIFIED",  AppUtil.dbDateTime(this.DATE_MODIFIED));
        values.put("DATE_DELETED", AppUtil.dbDateTime(this.DATE_DELETED));
        values.put("SYNCHRONIZED", this.SYNCHRONIZED);

        return values;
    }


    public String getS_ATTACHMENT_GUID() {
        return S_ATTACHMENT_GUID;
    }

    public void setS_ATTACHMENT_GUID(String s_ATTACHMENT_GUID) {
        this.S_ATTACHMENT_GUID = s_ATTACHMENT_GUID;
    }

    public String getS_CHECKLIST_GUID() {
        return S_CHECKLIST_GUID;
    }

    public void setS_CHECKLIST_GUID(String s_CHECKLIST_GUID) {
        this.S_CHECKLIST_GUID = s_CHECKLIST_GUID;
    }

    public String getS_ITEM_GUID() {
        return S_ITEM_GUID;
    }

    public void setS_ITEM_GUID(String s_ITEM_GUID) {
        this.S_ITEM_GUID = s_ITEM_GUID;
    }

    public String getS_FILENAME() {
        return S_FILENAME;
    }

    public void setS_FILENAME(String s_FILENAME) {
        this.S_FILENAME = s_FILENAME;
    }

    public String getS_FILE_EXT() {
        return S_FILE_EXT;
    }

    public void setS_FILE_EXT(String s_FILE_EXT) {
        this.S_FILE_EXT = s_FILE_EXT;
    }

    public String getS_FILE_TYPE() {
        return S_FILE_TYPE;
    }

    public void setS_FILE_TYPE(String s_FILE_TYPE) {
        this.S_FILE_TYPE = s_FILE_TYPE;
    }

    public String getDATE_CREATED() {
        // unwrap values of the form "/Date(...)/"
        if (DATE_CREATED.contains("Date(")) {
            // Skips the six characters "/Date(" and the two characters ")/", so "/Date(1500)/"
            // yields "1500".
            String r = DATE_CREATED.substring(6, DATE_CREATED.length() - 2);
            if (AppUtil.dateIsNull(r))
                return null;
            else
                return r;
        } else {
            return DATE_CREATED;
        }
    }

    /**
     * DATE_MODIFIED is stamped before the new value is stored, so setting the creation date also
     * counts as a modification.
     */
    public void setDATE_CREATED(String dATE_CREATED) {
        updateDATE_MODIFIED();
        this.DATE_CREATED = AppUtil.formatStringDateForService(dATE_CREATED);//for service
    }

    public String getDATE_DELETED() {
        // unwrap values of the form "/Date(...)/"
        if (DATE_DELETED != null && DATE_DELETED.contains("Date(")) {
            String r = DATE_DELETED.substring(6, DATE_DELETED.length() - 2);
            if (AppUtil.dateIsNull(r))
                return null;
            else
                return r;
        } else {
            return DATE_DELETED;
        }
    }

    /**
     * Also stamps DATE_MODIFIED, the same way setDATE_CREATED does.
     */
    public void setDATE_DELETED(String dATE_DELETED) {
        updateDATE_MODIFIED();
        this.DATE_DELETED = AppUtil.formatStringDateForService(dATE_DELETED);//for service
    }


    /**
     * Does not stamp anything itself; updateDATE_MODIFIED calls it, so the current time goes
     * through the same formatting as a caller's value.
     */
    public void setDATE_MODIFIED(String dATE_MODIFIED) {
        this.DATE_MODIFIED = AppUtil.formatStringDateForService(dATE_MODIFIED);//for service
    }

    /**
     * Turns the current epoch milliseconds into a decimal string, so a reading of 1234 becomes
     * "1234", and stores it through setDATE_MODIFIED.
     */
    private void updateDATE_MODIFIED() {
        long millis = Calendar.getInstance().getTimeInMillis();
        this.setDATE_MODIFIED(millis + "");
    }

    public boolean getSYNCHRONIZED() {
        return SYNCHRONIZED;
    }

    /**
     * A plain assignment: changing the flag does not stamp DATE_MODIFIED.
     */
    public void setSYNCHRONIZED(boolean sYNCHRONIZED) {
        this.SYNCHRONIZED = sYNCHRONIZED;
    }
}
