/*
 * Represents one contact row read from a database cursor, with company, phone, email, address and
 * coordinate fields, and keeps one selected contact as JSON text. The cursor constructor pulls
 * each column by name through DBManager. load and save move a whole Contact to and from a single
 * string under a fixed key on the given ActBase, using its gson instance for the conversion.
 */
package com.jalvimex.model;

import android.database.Cursor;

import com.jalvimex.act.base.ActBase;
import com.jalvimex.sqlite.DBManager;

public class Contact {
    /**
     * The fields carry the same names as their database columns, and gson uses these same names as
     * JSON keys when saving and loading.
     */
    private String CODE;
    private String HIDDEN;
    private String NOTE;
    private int CONTACT_ID;
    private String STATUS_ID;
    private String DIRECTOR_NAME;
    private String DIRECTOR_EMAIL;
    private String COMPANY;
    private String MOBILE;
    private String OFFICE;
    private String EMAIL;
    /**
     * LATITUDE and LONGITUDE are the only floating-point fields and travel through the saved JSON
     * as numbers.
     */
    private double LATITUDE;
    private double LONGITUDE;
    private String STREET;
    private String CAP;
    private String TOWN;
    private String PROVINCEORSTATE;
    private String COUNTRY;
    private String ADDITIONALRECIPIENTS;


    /**
     * This is the key for the single stored selection. save overwrites it, so only the most
     * recently saved contact can be loaded.
     */
    private static final String PREF_CONTACT_LIST_SELECTED = "CONTACT-LIST-SELECTED";

    /**
     * Reads each column by its name through dbManager. HIDDEN and STATUS_ID are read as strings,
     * CONTACT_ID as an int and the coordinates as doubles.
     */
    public Contact(Cursor cursor, DBManager dbManager) {
        CODE = dbManager.getString(cursor, "CODE");
        HIDDEN = dbManager.getString(cursor, "HIDDEN");
        NOTE = dbManager.getString(cursor, "NOTE");
        CONTACT_ID = dbManager.getInt(cursor, "CONTACT_ID");
        STATUS_ID = dbManager.getString(cursor, "STATUS_ID");
        DIRECTOR_NAME = dbManager.getString(cursor, "DIRECTOR_NAME");
        DIRECTOR_EMAIL = dbManager.getString(cursor, "DIRECTOR_EMAIL");
        COMPANY = dbManager.getString(cursor, "COMPANY");
        MOBILE = dbManager.getString(cursor, "MOBILE");
        OFFICE = dbManager.getString(cursor, "OFFICE");
        EMAIL = dbManager.getString(cursor, "EMAIL");
        LATITUDE = dbManager.getDouble(cursor, "LATITUDE");
        LONGITUDE = dbManager.getDouble(cursor, "LONGITUDE");
        STREET = dbManager.getString(cursor, "STREET");
        CAP = dbManager.getString(cursor, "CAP");
        TOWN = dbManager.getString(cursor, "TOWN");
        PROVINCEORSTATE = dbManager.getString(cursor, "PROVINCEORSTATE");
        COUNTRY = dbManager.getString(cursor, "COUNTRY");
        ADDITIONALRECIPIENTS = dbManager.getString(cursor, "ADDITIONALRECIPIENTS");
    }

    /**
     * Returns null when nothing has been saved, because null is passed as the lookup default.
     * Otherwise gson rebuilds a Contact from the stored JSON, whose keys are the field names
     * written by save.
     */
    public static Contact load(ActBase base) {
        String json = base.sp.getString(PREF_CONTACT_LIST_SELECTED, null);
        return (json != null) ? base.gson.fromJson(json, Contact.class) : null;
    }

    /**
     * Serialises every field of item with gson and stores the text under the selection key,
     * replacing any earlier value. The text stored here is what load later reads back.
     */
    public static void save(ActBase base, Contact item) {
        base.sp.edit().putString(PREF_CONTACT_LIST_SELECTED, base.gson.toJson(item)).apply();
    }


    public String getCODE() {
        return CODE;
    }

    public void setCODE(String CODE) {
        this.CODE = CODE;
    }

    public String getHIDDEN() {
        return HIDDEN;
    }

    public void setHIDDEN(String HIDDEN) {
        this.HIDDEN = HIDDEN;
    }

    public String getNOTE() {
        return NOTE;
    }

    public void setNOTE(String NOTE) {
        this.NOTE = NOTE;
    }

    public int getCONTACT_ID() {
        return CONTACT_ID;
    }

    public void setCONTACT_ID(int CONTACT_ID) {
        this.CONTACT_ID = CONTACT_ID;
    }

    public String getSTATUS_ID() {
        return STATUS_ID;
    }

    public void setSTATUS_ID(String STATUS_ID) {
        this.STATUS_ID = STATUS_ID;
    }

    public String getDIRECTOR_NAME() {
        return DIRECTOR_NAME;
    }

    public void setDIRECTOR_NAME(String DIRECTOR_NAME) {
        this.DIRECTOR_NAME = DIRECTOR_NAME;
    }

    public String getDIRECTOR_EMAIL() {
        return DIRECTOR_EMAIL;
    }

    public void setDIRECTOR_EMAIL(String DIRECTOR_EMAIL) {
        this.DIRECTOR_EMAIL = DIRECTOR_EMAIL;
    }

    public String getCOMPANY() {
        return COMPANY;
    }

    public void setCOMPANY(String COMPANY) {
        this.COMPANY = COMPANY;
    }

    public String getMOBILE() {
        return MOBILE;
    }

    public void setMOBILE(String MOBILE) {
        this.MOBILE = MOBILE;
    }

    public String getOFFICE() {
        return OFFICE;
    }

    public void setOFFICE(String OFFICE) {
        this.OFFICE = OFFICE;
    }

    public String getEMAIL() {
        return EMAIL;
    }

    public void setEMAIL(String EMAIL) {
        this.EMAIL = EMAIL;
    }

    public double getLATITUDE() {
        return LATITUDE;
    }

    public void setLATITUDE(double LATITUDE) {
        this.LATITUDE = LATITUDE;
    }

    public double getLONGITUDE() {
        return LONGITUDE;
    }

    public void setLONGITUDE(double LONGITUDE) {
        this.LONGITUDE = LONGITUDE;
    }

    public String getSTREET() {
        return STREET;
    }

    public void setSTREET(String STREET) {
        this.STREET = STREET;
    }

    public String getCAP() {
        return CAP;
    }

    public void setCAP(String CAP) {
        this.CAP = CAP;
    }

    public String getTOWN() {
        return TOWN;
    }

    public void setTOWN(String TOWN) {
        this.TOWN = TOWN;
    }

    public String getPROVINCEORSTATE() {
        return PROVINCEORSTATE;
    }

    public void setPROVINCEORSTATE(String PROVINCEORSTATE) {
        this.PROVINCEORSTATE = PROVINCEORSTATE;
    }

    public String getCOUNTRY() {
        return COUNTRY;
    }

    public void setCOUNTRY(String COUNTRY) {
        this.COUNTRY = COUNTRY;
    }

    public String getADDITIONALRECIPIENTS() {
        return ADDITIONALRECIPIENTS;
    }

    public void setADDITIONALRECIPIENTS(String ADDITIONALRECIPIENTS) {
        this.ADDITIONALRECIPIENTS = ADDITIONALRECIPIENTS;
    }
}
