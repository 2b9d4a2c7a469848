/*
 * Wraps a list of CheckList objects with a command string that both constructors set to
 * "CHECKLISTS"; the no-argument constructor starts an empty ArrayList, while the other keeps the
 * caller's list reference.
 */
package com.jalvimex.model;

import java.util.ArrayList;
import java.util.List;

public class SurveyList {
    private String CMD;
    private List<CheckList> CHECKLISTS;

    public SurveyList() {
        this.CHECKLISTS = new ArrayList<CheckList>();
        this.CMD = "CHECKLISTS";
    }

    public SurveyList(List<CheckList> CHECKLISTS) {
        this.CHECKLISTS = CHECKLISTS;
        this.CMD = "CHECKLISTS";
    }

    public List<CheckList> getCHECKLISTS() {
        return CHECKLISTS;
    }

    public void setCHECKLISTS(List<CheckList> CHECKLISTS) {
        this.CHECKLISTS = CHECKLISTS;
    }

    public String getCMD() {
        return CMD;
    }

    public void setCMD(String CMD) {
        this.CMD = CMD;
    }
}
