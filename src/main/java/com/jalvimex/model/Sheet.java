/*
 * Represents a checklist sheet row together with its list of Topic objects, loaded from either
 * DBManager or DBManagerFollowUp. Each cursor constructor reads the scalar columns and then
 * fetches the topics straight away. Several setters stamp S_DATE_MODIFIED with the current time.
 * setS_SHEET_GUID rewrites the guids of every topic the sheet holds, so when both guids change,
 * the checklist guid has to be set first. valueForQueries produces values for the sheet row alone;
 * topics are not among them.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;
import com.jalvimex.util.AppUtil;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class Sheet {

    private int SHEET_ID;
    private int CHECKLIST_ID;
    private String TITLE;
    private String DESCRIPTION;
    private boolean HIDDEN;
    private int SORTNUMBER;
    private String CODE;

    /**
     * Public, and also returned by getTOPICS; assigning it directly skips the DATE_MODIFIED stamp
     * that setTOPICS applies.
     */
    public List<Topic> TOPICS;

    /**
     * Read from and written to the column DATE_MODIFIED, not a column named S_DATE_MODIFIED.
     */
    private String S_DATE_MODIFIED;
    private int S_SHEET_STATUS;
    private String S_SHEET_GUID;
    private String S_CHECKLIST_GUID;
    private boolean NOSTAT;

    /**
     * Runs a second query for the topics while the caller's cursor is still open, so building a
     * sheet for each row costs one topic lookup per row.
     */
    public Sheet(Cursor c, DBManager db) {
        this.SHEET_ID = db.getInt(c, "SHEET_ID");
        this.CHECKLIST_ID = db.getInt(c, "CHECKLIST_ID");
        this.TITLE = db.getString(c, "TITLE");
        this.DESCRIPTION = db.getString(c, "DESCRIPTION");
        this.HIDDEN = db.getBool(c, "HIDDEN");
        this.SORTNUMBER = db.getInt(c, "SORTNUMBER");
        this.CODE = db.getString(c, "CODE");
        this.S_DATE_MODIFIED = db.getDateTime(c, "DATE_MODIFIED");
        this.S_SHEET_STATUS = db.getInt(c, "S_SHEET_STATUS");
        this.S_SHEET_GUID = db.getString(c, "S_SHEET_GUID");
        this.S_CHECKLIST_GUID = db.getString(c, "S_CHECKLIST_GUID");
        this.NOSTAT = db.getBool(c, "NOSTAT");

        // topics are looked up by id when the sheet has no guid
        if (this.S_SHEET_GUID.isEmpty()) {
            // SHEET_ID is read a few lines above, so the id lookup uses the value from this same
            // row.
            this.TOPICS = db.TOPICS_getAllForSheetId(this.SHEET_ID);
        } else {
            this.TOPICS = db.TOPICS_getAllForSheetGuid(this.S_SHEET_GUID);
        }
    }

    /**
     * Same steps through DBManagerFollowUp; keep both constructors and valueForQueries in step
     * when a column changes.
     */
    public Sheet(Cursor c, DBManagerFollowUp db) {
        this.SHEET_ID = db.getInt(c, "SHEET_ID");
        this.CHECKLIST_ID = db.getInt(c, "CHECKLIST_ID");
        this.TITLE = db.getString(c, "TITLE");
        this.DESCRIPTION = db.getString(c, "DESCRIPTION");
        this.HIDDEN = db.getBool(c, "HIDDEN");
        this.SORTNUMBER = db.getInt(c, "SORTNUMBER");
        this.CODE = db.getString(c, "CODE");
        this.S_DATE_MODIFIED = db.getDateTime(c, "DATE_MODIFIED");
        this.S_SHEET_STATUS = db.getInt(c, "S_SHEET_STATUS");
        this.S_SHEET_GUID = db.getString(c, "S_SHEET_GUID");
        this.S_CHECKLIST_GUID = db.getString(c, "S_CHECKLIST_GUID");
        this.NOSTAT = db.getBool(c, "NOSTAT");

        // topics are looked up by id when the sheet has no guid
        if (this.S_SHEET_GUID.isEmpty()) {
            this.TOPICS = db.TOPICS_getAllForSheetId(this.SHEET_ID);
        } else {
            this.TOPICS = db.TOPICS_getAllForSheetGuid(this.S_SHEET_GUID);
        }
    }

    /**
     * Column names match the constructors, with S_DATE_MODIFIED written as DATE_MODIFIED through
     * AppUtil.dbDateTime; the TOPICS list is not part of these values.
     */
    public ContentValues valueForQueries() {
        ContentValues values = new ContentValues();

        values.put("SHEET_ID", this.SHEET_ID);
        values.put("CHECKLIST_ID", this.CHECKLIST_ID);
        values.put("TITLE", this.TITLE);
        values.put("DESCRIPTION", this.DESCRIPTION);
        values.put("SORTNUMBER", this.SORTNUMBER);
        values.put("CODE", this.CODE);
        values.put("DATE_MODIFIED", AppUtil.dbDateTime(this.S_DATE_MODIFIED));

        values.put("S_SHEET_GUID", this.S_SHEET_GUID);
        values.put("S_CHECKLIST_GUID", this.S_CHECKLIST_GUID);
        values.put("S_SHEET_STATUS", this.S_SHEET_STATUS);
        values.put("NOSTAT", this.NOSTAT);

        return values;
    }

    public void setHIDDEN(boolean hidden) {
        this.HIDDEN = hidden;
    }

    public boolean getHIDDEN() {
        return this.HIDDEN;
    }

    public int getSHEET_ID() {
        return SHEET_ID;
    }

    public void setSHEET_ID(int sHEET_ID) {
        this.SHEET_ID = sHEET_ID;
    }

    public int getCHECKLIST_ID() {
        return CHECKLIST_ID;
    }

    public void setCHECKLIST_ID(int cHECKLIST_ID) {
        this.CHECKLIST_ID = cHECKLIST_ID;
    }

    public String getTITLE() {
        return TITLE;
    }

    public void setTITLE(String tITLE) {
        this.TITLE = tITLE;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public void setDESCRIPTION(String dESCRIPTION) {
        this.DESCRIPTION = dESCRIPTION;
    }

    public int getSORTNUMBER() {
        return SORTNUMBER;
    }

    public void setSORTNUMBER(int sORTNUMBER) {
        this.SORTNUMBER = sORTNUMBER;
    }

    public String getCODE() {
        return CODE;
    }

    public void setCODE(String CODE) {
        this.CODE = CODE;
    }

    public List<Topic> getTOPICS() {
        return TOPICS;
    }

    /**
     * Stamps DATE_MODIFIED, but leaves the guids inside the new topics as they are.
     */
    public void setTOPICS(List<Topic> tOPICS) {
        updateDATE_MODIFIED();
        this.TOPICS = tOPICS;
    }

    public String getS_DATE_MODIFIED() {
        return S_DATE_MODIFIED;
    }

    /**
     * Normalises the input through formatStringDateForService; getS_DATE_MODIFIED returns the
     * stored string unchanged.
     */
    public void setS_DATE_MODIFIED(String s_DATE_MODIFIED) {
        this.S_DATE_MODIFIED = AppUtil.formatStringDateForService(s_DATE_MODIFIED);
    }

    public String getS_SHEET_GUID() {

        return S_SHEET_GUID;
    }

    /**
     * After stamping, every topic ends up with a new random guid, so topic guids saved before this
     * call no longer match anything getTopic can find.
     */
    public void setS_SHEET_GUID(String s_SHEET_GUID) {
        updateDATE_MODIFIED();
        this.S_SHEET_GUID = s_SHEET_GUID;
        // re-parent every topic and give it a fresh guid
        for(int i = 0; i < TOPICS.size(); i++){
            Topic t = TOPICS.get(i);
            // Uses the checklist guid already on the sheet, which is why setS_CHECKLIST_GUID must
            // run first when a sheet moves to another checklist.
            t.setS_CHECKLIST_GUID(this.S_CHECKLIST_GUID);
            t.setS_SHEET_GUID(s_SHEET_GUID);
            t.setS_TOPIC_GUID(UUID.randomUUID().toString());
        }
    }

    public String getS_CHECKLIST_GUID() {
        return S_CHECKLIST_GUID;
    }

    /**
     * Only the sheet's own field changes; the topics keep their old checklist guid until
     * setS_SHEET_GUID runs.
     */
    public void setS_CHECKLIST_GUID(String s_CHECKLIST_GUID) {
        updateDATE_MODIFIED();
        this.S_CHECKLIST_GUID = s_CHECKLIST_GUID;
    }

    public int getS_SHEET_STATUS() {
        return S_SHEET_STATUS;
    }

    /**
     * A status change also counts as a modification and stamps the date.
     */
    public void setS_SHEET_STATUS(int s_SHEET_STATUS) {
        updateDATE_MODIFIED();
        this.S_SHEET_STATUS = s_SHEET_STATUS;
    }

    /**
     * Stores the current epoch milliseconds as a decimal string through setS_DATE_MODIFIED, so it
     * gets the same service formatting as a caller's value.
     */
    private void updateDATE_MODIFIED() {
        long millis = Calendar.getInstance().getTimeInMillis();
        this.setS_DATE_MODIFIED(millis + "");
    }

    /**
     * A linear search that trims and lower-cases both guids, so " AB-1" matches "ab-1". It returns
     * the first match, and null when nothing matches or the list is empty.
     */
    public Topic getTopic(String s_topic_guid) {
        for (Topic t : this.getTOPICS()) {
            if (t.getS_TOPIC_GUID().trim().toLowerCase().equals(s_topic_guid.trim().toLowerCase())) {
                return t;
            }
        }

        return null;
    }
}
