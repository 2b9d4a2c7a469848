/*
 * Holds one signature record and converts it between a database cursor row and ContentValues. Two
 * constructors read the same columns through either DBManager or DBManagerFollowUp, and
 * valueForQueries writes them back under the same names, passing the three date fields through
 * AppUtil.dbDateTime. Most setters stamp S_DATE_MODIFIED with the current time before or after
 * storing their value, so editing a field through a setter also changes the modification date
 * written next; setS_CHECKLIST_GUID and setS_DATE_MODIFIED do not. The date getters remove a
 * "Date(...)" wrapper or turn a null-looking date into null when read.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;
import com.jalvimex.util.AppUtil;

import java.util.Calendar;

public class Signatures {
    private int SIGNATURE_ID;
    private String S_RAGIONESOCIALE;
    private String S_COGNOMENOME;
    private String S_INCARICO;
    private String S_FIRMA;
    private boolean S_ATTIVO;
    private String S_SIGNATURE_GUID;
    private String S_CHECKLIST_GUID;
    private int USER_ID_MODIFIER;
    private String S_DATE_MODIFIED;
    private String DATE_CREATED;
    private String S_DATE_DELETED;

    /**
     * Reads each column from the cursor's current row through the DBManager helpers, so the caller
     * must position the cursor on a row first.
     */
    public Signatures(Cursor cursor, DBManager database){
        this.SIGNATURE_ID = database.getInt(cursor,"SIGNATURE_ID");
        this.S_RAGIONESOCIALE = database.getString(cursor,"S_RAGIONESOCIALE");
        this.S_COGNOMENOME = database.getString(cursor,"S_COGNOMENOME");
        this.S_INCARICO = database.getString(cursor,"S_INCARICO");
        this.S_FIRMA = database.getString(cursor,"S_FIRMA");
        this.S_ATTIVO = database.getBool(cursor,"S_ATTIVO");
        this.S_SIGNATURE_GUID = database.getString(cursor,"S_SIGNATURE_GUID");
        this.S_CHECKLIST_GUID = database.getString(cursor,"S_CHECKLIST_GUID");
        this.USER_ID_MODIFIER = database.getInt(cursor,"USER_ID_MODIFIER");
        // The three date fields read columns without the S_ prefix (DATE_MODIFIED, DATE_CREATED,
        // DATE_DELETED), and valueForQueries writes to those same names.
        this.S_DATE_MODIFIED = database.getDateTime(cursor,"DATE_MODIFIED");
        this.DATE_CREATED = database.getDateTime(cursor,"DATE_CREATED");
        this.S_DATE_DELETED = database.getDateTime(cursor,"DATE_DELETED");
    }

    /**
     * Reads the same columns as the DBManager constructor but through DBManagerFollowUp, so a
     * column change has to be made in both constructors.
     */
    public Signatures(Cursor cursor, DBManagerFollowUp database){
        this.SIGNATURE_ID = database.getInt(cursor,"SIGNATURE_ID");
        this.S_RAGIONESOCIALE = database.getString(cursor,"S_RAGIONESOCIALE");
        this.S_COGNOMENOME = database.getString(cursor,"S_COGNOMENOME");
        this.S_INCARICO = database.getString(cursor,"S_INCARICO");
        this.S_FIRMA = database.getString(cursor,"S_FIRMA");
        this.S_ATTIVO = database.getBool(cursor,"S_ATTIVO");
        this.S_SIGNATURE_GUID = database.getString(cursor,"S_SIGNATURE_GUID");
        this.S_CHECKLIST_GUID = database.getString(cursor,"S_CHECKLIST_GUID");
        this.USER_ID_MODIFIER = database.getInt(cursor,"USER_ID_MODIFIER");
        this.S_DATE_MODIFIED = database.getDateTime(cursor,"DATE_MODIFIED");
        this.DATE_CREATED = database.getDateTime(cursor,"DATE_CREATED");
        this.S_DATE_DELETED = database.getDateTime(cursor,"DATE_DELETED");
    }

    public Signatures(){}

    /**
     * Keys match the column names the constructors read, so a row loaded and written back keeps
     * every column in place; only the dates are converted, each through AppUtil.dbDateTime.
     */
    public ContentValues valueForQueries(){
        ContentValues cv = new ContentValues();
        cv.put("SIGNATURE_ID", this.SIGNATURE_ID);
        cv.put("S_RAGIONESOCIALE", this.S_RAGIONESOCIALE);
        cv.put("S_COGNOMENOME", this.S_COGNOMENOME);
        cv.put("S_INCARICO", this.S_INCARICO);
        cv.put("S_FIRMA", this.S_FIRMA);
        cv.put("S_ATTIVO", this.S_ATTIVO);
        cv.put("S_SIGNATURE_GUID", this.S_SIGNATURE_GUID);
        cv.put("S_CHECKLIST_GUID", this.S_CHECKLIST_GUID);
        cv.put("USER_ID_MODIFIER", this.USER_ID_MODIFIER);
        cv.put("DATE_MODIFIED", AppUtil.dbDateTime(this.S_DATE_MODIFIED));
        cv.put("DATE_CREATED",AppUtil.dbDateTime(this.DATE_CREATED));
        cv.put("DATE_DELETED",AppUtil.dbDateTime(this.S_DATE_DELETED));

        return cv;
    }

    public int getSIGNATURE_ID() {
        return SIGNATURE_ID;
    }

    public void setSIGNATURE_ID(int SIGNATURE_ID) {
        // The stamp is taken even when the new value equals the old one, so any setter call marks
        // the record as modified.
        this.updateDATE_MODIFIED();
        this.SIGNATURE_ID = SIGNATURE_ID;
    }

    public String getS_RAGIONESOCIALE() {
        return S_RAGIONESOCIALE;
    }

    public void setS_RAGIONESOCIALE(String s_RAGIONESOCIALE) {
        this.updateDATE_MODIFIED();
        S_RAGIONESOCIALE = s_RAGIONESOCIALE;
    }

    public String getS_COGNOMENOME() {
        return S_COGNOMENOME;
    }

    public void setS_COGNOMENOME(String s_COGNOMENOME) {
        this.updateDATE_MODIFIED();
        S_COGNOMENOME = s_COGNOMENOME;
    }

    public String getS_INCARICO() {
        return S_INCARICO;
    }

    public void setS_INCARICO(String s_INCARICO) {
        this.updateDATE_MODIFIED();
        S_INCARICO = s_INCARICO;
    }

    public String getS_FIRMA() {
        return S_FIRMA;
    }

    public void setS_FIRMA(String s_FIRMA) {
        this.updateDATE_MODIFIED();
        S_FIRMA = s_FIRMA;
    }

    public boolean isS_ATTIVO() {
        return S_ATTIVO;
    }

    public void setS_ATTIVO(boolean s_ATTIVO) {
        this.updateDATE_MODIFIED();
        S_ATTIVO = s_ATTIVO;
    }

    public String getS_SIGNATURE_GUID() {
        return S_SIGNATURE_GUID;
    }

    public void setS_SIGNATURE_GUID(String s_SIGNATURE_GUID) {
        this.updateDATE_MODIFIED();
        S_SIGNATURE_GUID = s_SIGNATURE_GUID;
    }

    public String getS_CHECKLIST_GUID() {
        return S_CHECKLIST_GUID;
    }

    public void setS_CHECKLIST_GUID(String s_CHECKLIST_GUID) {
        // Unlike the neighbouring setters, this one leaves S_DATE_MODIFIED unchanged.
        S_CHECKLIST_GUID = s_CHECKLIST_GUID;
    }

    public int getUSER_ID_MODIFIER() {
        return USER_ID_MODIFIER;
    }

    public void setUSER_ID_MODIFIER(int USER_ID_MODIFIER) {
        this.updateDATE_MODIFIED();
        this.USER_ID_MODIFIER = USER_ID_MODIFIER;
    }

    public void setS_DATE_MODIFIED(String s_DATE_MODIFIED) {
        // Does not call updateDATE_MODIFIED, which matters because updateDATE_MODIFIED itself
        // calls this setter; the stored value is whatever AppUtil.formatStringDateForService
        // returns, not the raw argument.
        this.S_DATE_MODIFIED = AppUtil.formatStringDateForService(s_DATE_MODIFIED);
    }

    public String getS_DATE_MODIFIED() {
        return S_DATE_MODIFIED;
    }

    private void updateDATE_MODIFIED(){
        // Passes the current time in epoch milliseconds as a decimal string, which
        // setS_DATE_MODIFIED then formats.
        this.setS_DATE_MODIFIED(Calendar.getInstance().getTimeInMillis() + "");
    }

    public String getDATE_CREATED() {
        // strips the "/Date(" prefix and ")/" suffix
        if (this.DATE_CREATED.contains("Date(")) {
            // Index 6 skips a six-character "/Date(" prefix and length - 2 drops a two-character
            // ")/" suffix, e.g. "/Date(123)/" has length 11 and substring(6, 9) gives "123".
            String clear = DATE_CREATED.substring(6, this.DATE_CREATED.length() - 2 );
            // An inner value that AppUtil.dateIsNull accepts is reported as null rather than as
            // the stripped text.
            if (AppUtil.dateIsNull(clear)) {
                return null;
            }
            else {
                return clear;
            }
        }
        else {
            return this.DATE_CREATED;
        }
    }

    public void setDATE_CREATED(String DATE_CREATED) {
        this.updateDATE_MODIFIED();
        // The modification stamp is updated first, then the creation date is stored in service
        // format.
        this.DATE_CREATED = AppUtil.formatStringDateForService(DATE_CREATED);
    }

    public void setS_DATE_DELETED(String s_DATE_DELETED) {
        // A null argument is stored as null without going through formatStringDateForService; the
        // modification stamp is updated after either branch.
        if (s_DATE_DELETED == null) {
            this.S_DATE_DELETED = null;
        }
        else {
            this.S_DATE_DELETED = AppUtil.formatStringDateForService(s_DATE_DELETED);
        }
        this.updateDATE_MODIFIED();
    }

    public String getS_DATE_DELETED() {
        // Returns the stored value with any wrapper still in place; getS_DATE_DELETED_FORMATTED is
        // the variant that strips it.
        if (AppUtil.dateIsNull(this.S_DATE_DELETED)) {
            return null;
        } else {
            return S_DATE_DELETED;
        }
    }

    public String getS_DATE_DELETED_FORMATTED() {
        if (AppUtil.dateIsNull(this.S_DATE_DELETED)) {
            return null;
        }
        else {
            // Unlike getDATE_CREATED, the null check runs on the whole stored string before
            // stripping, not on the stripped inner value.
            if (this.S_DATE_DELETED.contains("Date(")) {
                return this.S_DATE_DELETED.substring(6, this.S_DATE_DELETED.length() - 2 );
            }
            else {
                return this.S_DATE_DELETED;
            }
        }
    }

}
