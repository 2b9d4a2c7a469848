/*
 * Plain holder for a contact's NAME, SURNAME, EMAIL and the integer CONTACT_ID, CHECKLIST_ID and
 * RATE, with one getter and one setter per field; FrequentContactFactory fills it through the
 * setters.
 */
package com.jalvimex.model;

public class FrequentContact {
    private String NAME;
    private String SURNAME;
    private String EMAIL;
    private int CONTACT_ID;
    private int CHECKLIST_ID;
    private int RATE;

    /**
     * FrequentContactFactory starts from this constructor, so any field absent from the JSON keeps
     * its Java default: null for the three strings and 0 for the three ints.
     */
    public FrequentContact() {
    }

    public FrequentContact(String NAME, String SURNAME, String EMAIL, int CONTACT_ID, int CHECKLIST_ID, int RATE) {
        this.NAME = NAME;
        this.SURNAME = SURNAME;
        this.EMAIL = EMAIL;
        this.CONTACT_ID = CONTACT_ID;
        this.CHECKLIST_ID = CHECKLIST_ID;
        this.RATE = RATE;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public String getSURNAME() {
        return SURNAME;
    }

    public void setSURNAME(String SURNAME) {
        this.SURNAME = SURNAME;
    }

    public String getEMAIL() {
        return EMAIL;
    }

    public void setEMAIL(String EMAIL) {
        this.EMAIL = EMAIL;
    }

    public int getCONTACT_ID() {
        return CONTACT_ID;
    }

    public void setCONTACT_ID(int CONTACT_ID) {
        this.CONTACT_ID = CONTACT_ID;
    }

    public int getCHECKLIST_ID() {
        return CHECKLIST_ID;
    }

    public void setCHECKLIST_ID(int CHECKLIST_ID) {
        this.CHECKLIST_ID = CHECKLIST_ID;
    }

    public int getRATE() {
        return RATE;
    }

    public void setRATE(int RATE) {
        this.RATE = RATE;
    }
}
