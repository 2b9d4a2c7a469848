/*
 * Holds one topic row together with the items under it, converting between a database cursor and
 * ContentValues. Both constructors read the same columns and then load the items, by topic GUID
 * when one is stored and by numeric TOPIC_ID when the GUID is empty. valueForQueries writes the
 * scalar columns back but omits HIDDEN and ITEMS. setS_TOPIC_GUID pushes the topic's checklist,
 * sheet and topic GUIDs down to every item and gives each item a fresh random GUID, so the
 * checklist and sheet GUIDs should be set before it. Only setITEMS, setS_TOPIC_GUID and
 * setS_TOPIC_STATUS update the modification stamp.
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

public class Topic
{
    private int TOPIC_ID;
    private int SHEET_ID;
    private int CHECKLIST_ID;
    private String TITLE;
    private String DESCRIPTION;
    private boolean HIDDEN;
    private int SORTNUMBER;
    private String CODE;
    /**
     * Public, so it can be replaced directly without going through setITEMS and therefore without
     * updating S_DATE_MODIFIED.
     */
    public List<Item> ITEMS;

    private String S_DATE_MODIFIED;
    private int S_TOPIC_STATUS;
    private String S_TOPIC_GUID;
    private String S_SHEET_GUID;
    private String S_CHECKLIST_GUID;
    private boolean NOSTAT;

    public Topic(Cursor cursor, DBManager database){
        this.TOPIC_ID = database.getInt(cursor,"TOPIC_ID");
        this.SHEET_ID = database.getInt(cursor,"SHEET_ID");
        this.CHECKLIST_ID = database.getInt(cursor,"CHECKLIST_ID");
        this.TITLE = database.getString(cursor,"TITLE");
        this.DESCRIPTION = database.getString(cursor,"DESCRIPTION");
        this.HIDDEN = database.getBool(cursor,"HIDDEN");
        this.SORTNUMBER = database.getInt(cursor,"SORTNUMBER");
        this.CODE = database.getString(cursor,"CODE");
        // Read from the DATE_MODIFIED column, the same name valueForQueries writes to.
        this.S_DATE_MODIFIED = database.getDateTime(cursor,"DATE_MODIFIED");
        this.S_TOPIC_STATUS = database.getInt(cursor,"S_TOPIC_STATUS");
        this.S_TOPIC_GUID = database.getString(cursor,"S_TOPIC_GUID");
        this.S_SHEET_GUID = database.getString(cursor,"S_SHEET_GUID");
        this.S_CHECKLIST_GUID = database.getString(cursor,"S_CHECKLIST_GUID");
        this.NOSTAT = database.getBool(cursor,"NOSTAT");

        // An empty GUID selects the numeric lookup, e.g. GUID "" with TOPIC_ID 7 loads
        // ITEMS_getAllForTopicId(7); any non-empty GUID loads by GUID and ignores TOPIC_ID.
        if (this.S_TOPIC_GUID.isEmpty()){
            this.ITEMS = database.ITEMS_getAllForTopicId(this.TOPIC_ID);
        }
        else {
            this.ITEMS = database.ITEMS_getAllForTopicGuid(this.S_TOPIC_GUID);
        }
    }

    /**
     * Mirrors the DBManager constructor, including the item loading, but reads both the row and
     * the items through DBManagerFollowUp.
     */
    public Topic(Cursor cursor, DBManagerFollowUp database){
        this.TOPIC_ID = database.getInt(cursor,"TOPIC_ID");
        this.SHEET_ID = database.getInt(cursor,"SHEET_ID");
        this.CHECKLIST_ID = database.getInt(cursor,"CHECKLIST_ID");
        this.TITLE = database.getString(cursor,"TITLE");
        this.DESCRIPTION = database.getString(cursor,"DESCRIPTION");
        this.HIDDEN = database.getBool(cursor,"HIDDEN");
        this.SORTNUMBER = database.getInt(cursor,"SORTNUMBER");
        this.CODE = database.getString(cursor,"CODE");
        this.S_DATE_MODIFIED = database.getDateTime(cursor,"DATE_MODIFIED");
        this.S_TOPIC_STATUS = database.getInt(cursor,"S_TOPIC_STATUS");
        this.S_TOPIC_GUID = database.getString(cursor,"S_TOPIC_GUID");
        this.S_SHEET_GUID = database.getString(cursor,"S_SHEET_GUID");
        this.S_CHECKLIST_GUID = database.getString(cursor,"S_CHECKLIST_GUID");
        this.NOSTAT = database.getBool(cursor,"NOSTAT");

        if (this.S_TOPIC_GUID.isEmpty()){
            this.ITEMS = database.ITEMS_getAllForTopicId(this.TOPIC_ID);
        }
        else {
            this.ITEMS = database.ITEMS_getAllForTopicGuid(this.S_TOPIC_GUID);
        }
    }

    //region VALUE FOR QUERIES

    public ContentValues valueForQueries(){
        // Because HIDDEN and ITEMS are not put in the map, an update built from it leaves the
        // HIDDEN column unchanged and writes no items.
        ContentValues cv = new ContentValues();
        cv.put("TOPIC_ID",this.TOPIC_ID);
        cv.put("SHEET_ID",this.SHEET_ID);
        cv.put("CHECKLIST_ID",this.CHECKLIST_ID);
        cv.put("TITLE",this.TITLE);
        cv.put("DESCRIPTION",this.DESCRIPTION);
        cv.put("SORTNUMBER",this.SORTNUMBER);
        cv.put("CODE",this.CODE);
        cv.put("DATE_MODIFIED",AppUtil.dbDateTime(this.S_DATE_MODIFIED));
        cv.put("S_TOPIC_STATUS",this.S_TOPIC_STATUS);
        cv.put("S_TOPIC_GUID",this.S_TOPIC_GUID);
        cv.put("S_SHEET_GUID",this.S_SHEET_GUID);
        cv.put("S_CHECKLIST_GUID",this.S_CHECKLIST_GUID);
        cv.put("NOSTAT",this.NOSTAT);

        return cv;
    }

    //endregion

    //region GETTERS AND SETTERS

    public int getTOPIC_ID() {
        return TOPIC_ID;
    }

    public void setTOPIC_ID(int TOPIC_ID) {
        this.TOPIC_ID = TOPIC_ID;
    }

    public int getSHEET_ID() {
        return SHEET_ID;
    }

    public void setSHEET_ID(int SHEET_ID) {
        this.SHEET_ID = SHEET_ID;
    }

    public int getCHECKLIST_ID() {
        return CHECKLIST_ID;
    }

    public void setCHECKLIST_ID(int CHECKLIST_ID) {
        this.CHECKLIST_ID = CHECKLIST_ID;
    }

    public String getTITLE() {
        return TITLE;
    }

    public void setTITLE(String TITLE) {
        this.TITLE = TITLE;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public void setDESCRIPTION(String DESCRIPTION) {
        this.DESCRIPTION = DESCRIPTION;
    }

    public boolean isHIDDEN() {
        return HIDDEN;
    }

    public void setHIDDEN(boolean HIDDEN) {
        this.HIDDEN = HIDDEN;
    }

    public int getSORTNUMBER() {
        return SORTNUMBER;
    }

    public void setSORTNUMBER(int SORTNUMBER) {
        this.SORTNUMBER = SORTNUMBER;
    }

    public String getCODE() {
        return CODE;
    }

    public void setCODE(String CODE) {
        this.CODE = CODE;
    }

    public List<Item> getITEMS() {
        return ITEMS;
    }

    public void setITEMS(List<Item> ITEMS) {
        // Updates the stamp but does not copy the topic's GUIDs into the new items;
        // setS_TOPIC_GUID is what does that.
        this.updateDATE_MODIFIED();
        this.ITEMS = ITEMS;
    }

    public String getS_DATE_MODIFIED() {
        return S_DATE_MODIFIED;
    }

    public void setS_DATE_MODIFIED(String s_DATE_MODIFIED) {
        // Does not stamp the modification time, since updateDATE_MODIFIED calls this setter
        // itself.
        S_DATE_MODIFIED = AppUtil.formatStringDateForService(s_DATE_MODIFIED);
    }

    public String getS_TOPIC_GUID() {
        return S_TOPIC_GUID;
    }

    public void setS_TOPIC_GUID(String s_TOPIC_GUID) {
        this.updateDATE_MODIFIED();
        // The loop uses the checklist and sheet GUIDs as they stand at this moment, so changing
        // them later leaves the items holding the old values.
        this.S_TOPIC_GUID = s_TOPIC_GUID;

        for (int i = 0; i < this.ITEMS.size(); i++) {
            Item item = this.ITEMS.get(i);
            item.setS_CHECKLIST_GUID(this.S_CHECKLIST_GUID);
            item.setS_SHEET_GUID(this.S_SHEET_GUID);
            item.setS_TOPIC_GUID(this.S_TOPIC_GUID);
            // Every call replaces every item's GUID, so item GUIDs saved before the call no longer
            // match in getItem.
            item.setS_ITEM_GUID(UUID.randomUUID().toString());
        }
    }

    public String getS_SHEET_GUID() {
        return S_SHEET_GUID;
    }

    public void setS_SHEET_GUID(String s_SHEET_GUID) {
        // Changes only the topic's own field; items keep whatever sheet GUID they had.
        S_SHEET_GUID = s_SHEET_GUID;
    }

    public String getS_CHECKLIST_GUID() {
        return S_CHECKLIST_GUID;
    }

    public void setS_CHECKLIST_GUID(String s_CHECKLIST_GUID) {
        // Changes only the topic's own field; items keep whatever checklist GUID they had.
        S_CHECKLIST_GUID = s_CHECKLIST_GUID;
    }

    public int getS_TOPIC_STATUS() {
        return S_TOPIC_STATUS;
    }

    public void setS_TOPIC_STATUS(int s_TOPIC_STATUS) {
        this.updateDATE_MODIFIED();
        S_TOPIC_STATUS = s_TOPIC_STATUS;
    }

    private void updateDATE_MODIFIED(){
        this.setS_DATE_MODIFIED(Calendar.getInstance().getTimeInMillis() + "");
    }

    /**
     * Returns the first item whose GUID matches itemId regardless of case and surrounding spaces,
     * or null when none matches, e.g. " ABC " finds an item with GUID "abc".
     */
    public Item getItem(String itemId) {
        for (Item i : this.getITEMS()) {
            // Both sides are trimmed and lower-cased on each iteration, so neither the stored
            // GUIDs nor the argument need to be normalised beforehand.
            if (i.getS_ITEM_GUID().trim().toLowerCase().equals(itemId.trim().toLowerCase())) {
                return i;
            }
        }
        return null;
    }

    //endregion
}
