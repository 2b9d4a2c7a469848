/*
 * Represents one recipient tied to S_CHECKLIST_GUID and S_ITEM_GUID, with an id, a display name,
 * an email and a sent flag. It can be read from a cursor of either DBManager or DBManagerFollowUp
 * using the same six column names, or built from strings with SENT set to false. valueForQueries
 * writes all six fields back under those names.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;

public class Destinatario {
    private int S_DESTINATARIO_ID;
    private String NOME;
    private String EMAIL;
    private boolean SENT;
    private String S_CHECKLIST_GUID;
    private String S_ITEM_GUID;

    public Destinatario(Cursor cursor, DBManager dbManager) {
        this.S_DESTINATARIO_ID = dbManager.getInt(cursor, "S_DESTINATARIO_ID");
        this.NOME = dbManager.getString(cursor, "NOME");
        this.EMAIL = dbManager.getString(cursor, "EMAIL");
        this.SENT = dbManager.getBool(cursor, "SENT");
        this.S_CHECKLIST_GUID = dbManager.getString(cursor, "S_CHECKLIST_GUID");
        this.S_ITEM_GUID = dbManager.getString(cursor, "S_ITEM_GUID");
    }

    /**
     * Makes the same column reads as the DBManager constructor, but through the follow-up manager.
     */
    public Destinatario(Cursor cursor, DBManagerFollowUp dbManagerFollowUp) {
        this.S_DESTINATARIO_ID = dbManagerFollowUp.getInt(cursor, "S_DESTINATARIO_ID");
        this.NOME = dbManagerFollowUp.getString(cursor, "NOME");
        this.EMAIL = dbManagerFollowUp.getString(cursor, "EMAIL");
        this.SENT = dbManagerFollowUp.getBool(cursor, "SENT");
        this.S_CHECKLIST_GUID = dbManagerFollowUp.getString(cursor, "S_CHECKLIST_GUID");
        this.S_ITEM_GUID = dbManagerFollowUp.getString(cursor, "S_ITEM_GUID");
    }

    public ContentValues valueForQueries() {
        ContentValues value = new ContentValues();

        // Neither string constructor sets S_DESTINATARIO_ID, so objects built from them write 0
        // here unless setS_DESTINATARIO_ID is called first.
        value.put("S_DESTINATARIO_ID", this.S_DESTINATARIO_ID);
        value.put("NOME", this.NOME);
        value.put("EMAIL", this.EMAIL);
        value.put("SENT", this.SENT);
        value.put("S_CHECKLIST_GUID", this.S_CHECKLIST_GUID);
        value.put("S_ITEM_GUID", this.S_ITEM_GUID);
        return value;
    }

    /**
     * Uses first as the email and joins both parts with a space for the name. For example, first
     * "ann" and second "lee" give EMAIL "ann" and NOME "ann lee". A null part appears in the name
     * as the text null.
     */
    public Destinatario(String first, String second, String S_CHECKLIST_GUID, String S_ITEM_GUID) {
        this.NOME = first + " " + second;
        this.EMAIL = first;
        this.SENT = false;
        this.S_CHECKLIST_GUID = S_CHECKLIST_GUID;
        this.S_ITEM_GUID = S_ITEM_GUID;
    }

    /**
     * Here NOME is set to an empty string, not left null.
     */
    public Destinatario(String email, String S_CHECKLIST_GUID, String S_ITEM_GUID) {
        this.NOME = "";
        this.EMAIL = email;
        this.SENT = false;
        this.S_CHECKLIST_GUID = S_CHECKLIST_GUID;
        this.S_ITEM_GUID = S_ITEM_GUID;
    }

    public int getS_DESTINATARIO_ID() {
        return S_DESTINATARIO_ID;
    }

    public void setS_DESTINATARIO_ID(int s_DESTINATARIO_ID) {
        S_DESTINATARIO_ID = s_DESTINATARIO_ID;
    }

    public String getNOME() {
        return NOME;
    }

    public void setNOME(String NOME) {
        this.NOME = NOME;
    }

    public boolean isSENT() {
        return SENT;
    }

    public void setSENT(boolean SENT) {
        this.SENT = SENT;
    }

    public String getEMAIL() {
        return EMAIL;
    }

    public void setEMAIL(String EMAIL) {
        this.EMAIL = EMAIL;
    }

    public String getS_CHECKLIST_GUID() {
        return S_CHECKLIST_GUID;
    }

    public void setS_CHECKLIST_GUID(String s_CHECKLIST_GUID) {
        S_CHECKLIST_GUID = s_CHECKLIST_GUID;
    }

    public String getS_ITEM_GUID() {
        return S_ITEM_GUID;
    }

    public void setS_ITEM_GUID(String s_ITEM_GUID) {
        S_ITEM_GUID = s_ITEM_GUID;
    }
}
