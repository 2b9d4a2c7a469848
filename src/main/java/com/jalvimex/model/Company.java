/*
 * Holds one company's settings as parsed from a JSON list: an integer id, a name, a command
 * string, two login flags and two endpoint strings. Each value is reached through a plain getter
 * and setter, and no validation or defaults are applied beyond Java's own 0, false and null.
 */
package com.jalvimex.model;

public class Company {
    private String CMD;
    private int COMPANY_ID;
    private String COMPANY_NAME;
    private boolean TAB4LOGIN;
    private boolean SAMLLOGIN;
    private String SAMLLOGINENDPOINT;
    private String SAMLLOGOUTENDPOINT;

    /**
     * CompanyFactory uses this constructor and then fills the fields one by one through setters,
     * so any key absent from the JSON leaves its field at the default.
     */
    public Company() {
    }

    /**
     * Takes no logout endpoint argument, so SAMLLOGOUTENDPOINT stays null until
     * setSAMLLOGOUTENDPOINT is called.
     */
    public Company(String CMD, int COMPANY_ID, String COMPANY_NAME, boolean TAB4LOGIN, boolean SAMLLOGIN, String SAMLLOGINENDPOINT) {
        this.CMD = CMD;
        this.COMPANY_ID = COMPANY_ID;
        this.COMPANY_NAME = COMPANY_NAME;
        this.TAB4LOGIN = TAB4LOGIN;
        this.SAMLLOGIN = SAMLLOGIN;
        this.SAMLLOGINENDPOINT = SAMLLOGINENDPOINT;
        this.SAMLLOGOUTENDPOINT = SAMLLOGOUTENDPOINT;
    }

    public String getCMD() {
        return CMD;
    }

    public void setCMD(String CMD) {
        this.CMD = CMD;
    }

    public int getCOMPANY_ID() {
        return COMPANY_ID;
    }

    public void setCOMPANY_ID(int COMPANY_ID) {
        this.COMPANY_ID = COMPANY_ID;
    }

    public String getCOMPANY_NAME() {
        return COMPANY_NAME;
    }

    public void setCOMPANY_NAME(String COMPANY_NAME) {
        this.COMPANY_NAME = COMPANY_NAME;
    }

    /**
     * The boolean getters here use the get prefix, not is.
     */
    public boolean getTAB4LOGIN() {
        return TAB4LOGIN;
    }

    public void setTAB4LOGIN(boolean TAB4LOGIN) {
        this.TAB4LOGIN = TAB4LOGIN;
    }

    public boolean getSAMLLOGIN() {
        return SAMLLOGIN;
    }

    public void setSAMLLOGIN(boolean SAMLLOGIN) {
        this.SAMLLOGIN = SAMLLOGIN;
    }

    public String getSAMLLOGINENDPOINT() {
        return SAMLLOGINENDPOINT;
    }

    public void setSAMLLOGINENDPOINT(String SAMLLOGINENDPOINT) {
        this.SAMLLOGINENDPOINT = SAMLLOGINENDPOINT;
    }

    public String getSAMLLOGOUTENDPOINT() {
        return SAMLLOGOUTENDPOINT;
    }

    public void setSAMLLOGOUTENDPOINT(String SAMLLOGOUTENDPOINT) {
        this.SAMLLOGOUTENDPOINT = SAMLLOGOUTENDPOINT;
    }
}
