/*
 * Parses a JSON object whose "ISPEZIONI" array holds one object per record into a list of
 * Calendario. Each record is filled through the setters, so the date fields get the service
 * formatting. Every field is read in its own try block, so a missing or mistyped key leaves that
 * field at its default and the remaining fields still load.
 */
package com.jalvimex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarioFactory {

    /**
     * Inside CalendarioFactory the simple name Exception means this nested class, not
     * java.lang.Exception, so catch clauses here must spell out the type they mean.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(Throwable e) {
            super(e);
        }
    }

    /**
     * A failure to parse the outer object, find "ISPEZIONI" or read an element as an object is
     * caught below and only printed, so the method returns the records built so far, possibly
     * none, instead of throwing.
     */
    public static List<Calendario> createFromJson(String objectsString) throws CalendarioFactory.Exception {
        List<Calendario> objectsList = new ArrayList<Calendario>();
        try {
            JSONObject objectJSON = new JSONObject(objectsString);
            JSONArray objectsJSON = objectJSON.getJSONArray("ISPEZIONI");
            for (int i = 0; i < objectsJSON.length(); i++) {
                JSONObject object = objectsJSON.getJSONObject(i);
                Calendario obj = new Calendario();

                // Missing fields are skipped
                try {
                    obj.setISPEZIONE_ID(object.getInt("ISPEZIONE_ID"));
                } catch (JSONException e) {
                }
                try {
                    obj.setISPEZIONE_GUID(object.getString("ISPEZIONE_GUID"));
                } catch (JSONException e) {
                }
                try {
                    obj.setDATA_ISPEZIONE(object.getString("DATA_ISPEZIONE"));
                } catch (JSONException e) {
                }
                try {
                    obj.setUSER_ID(object.getInt("USER_ID"));
                } catch (JSONException e) {
                }
                try {
                    obj.setUSER_EMAIL(object.getString("USER_EMAIL"));
                } catch (JSONException e) {
                }
                try {
                    obj.setUSER_NOMECOGNOME(object.getString("USER_NOMECOGNOME"));
                } catch (JSONException e) {
                }
                try {
                    obj.setCHECKLIST_TITLE(object.getString("CHECKLIST_TITLE"));
                } catch (JSONException e) {
                }
                try {
                    obj.setCHECKLIST_ID(object.getInt("CHECKLIST_ID"));
                } catch (JSONException e) {
                }
                try {
                    obj.setS_CHECKLIST_GUID(object.getString("S_CHECKLIST_GUID"));
                } catch (JSONException e) {
                }
                try {
                    obj.setDATE_MODIFIED(object.getString("DATE_MODIFIED"));
                } catch (JSONException e) {
                }
                try {
                    obj.setCONTACT_COMPANY(object.getString("CONTACT_COMPANY"));
                } catch (JSONException e) {
                }
                try {
                    obj.setCONTACT_ID(object.getInt("CONTACT_ID"));
                } catch (JSONException e) {
                }
                try {
                    obj.setISPEZIONE_NOTES(object.getString("ISPEZIONE_NOTES"));
                } catch (JSONException e) {
                }

                // S_CHECKLIST_STATUS is not read from the JSON, so it stays 0 in every returned
                // object.
                objectsList.add(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objectsList;
    }
}
