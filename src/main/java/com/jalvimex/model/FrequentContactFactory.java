/*
 * Parses a JSON array of contact objects into FrequentContact instances, one per element and in
 * array order. Each of the six fields is read in its own try block, so a failure on one field
 * leaves it at its default while the other fields of that element are still set.
 */
package com.jalvimex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequentContactFactory {

    /**
     * Trasforma il JSON in una lista di FrequentContact; i campi mancanti vengono saltati
     */
    public static List<FrequentContact> createFromJson(String json) throws FrequentContactFactory.Exception {

        // The list is returned even when parsing fails part way: a top-level string that is not an
        // array gives an empty list, and an element that is not an object ends the loop, keeping
        // the contacts already added.
        List<FrequentContact> l = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(json);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject object = jArray.getJSONObject(i);
                // Creo un modello per ogni contatto

                FrequentContact o = new FrequentContact();
                try {
                    o.setNAME(object.getString("NAME"));
                } catch (JSONException ignored) {
                }

                try {
                    o.setSURNAME(object.getString("SURNAME"));
                } catch (JSONException ignored) {
                }

                try {
                    o.setEMAIL(object.getString("EMAIL"));
                } catch (JSONException ignored) {
                }

                // For an element such as {"RATE":3}, NAME, SURNAME and EMAIL stay null, CONTACT_ID
                // and CHECKLIST_ID stay 0, and RATE becomes 3.
                try {
                    o.setCONTACT_ID(object.getInt("CONTACT_ID"));
                } catch (JSONException ignored) {
                }

                try {
                    o.setCHECKLIST_ID(object.getInt("CHECKLIST_ID"));
                } catch (JSONException ignored) {
                }

                try {
                    o.setRATE(object.getInt("RATE"));
                } catch (JSONException ignored) {
                }


                l.add(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return l;
    }


    public static class Exception extends java.lang.Exception {

        public Exception(Throwable e) {
            super(e);
        }

    }


}
