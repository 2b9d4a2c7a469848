/*
 * Turns a JSON array text into Cover objects, one per element and in array order. It returns an
 * empty list, rather than failing, for null or zero-length text. Each field sits in its own try
 * block, so a missing or wrongly typed key leaves only that field at its default of 0, null or
 * false while the others are still read.
 */
package com.jalvimex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoverFactory {

    public static List<Cover> createFromJson(String json) throws CoverFactory.Exception {

        List<Cover> result = new ArrayList<>();

        // Both guards return before a JSONArray is built, so null and zero-length text give an
        // empty list and print no stack trace.
        if (json == null) return result;
        if (json.length() == 0) return result;
        try {

            // A malformed array, or an element that is not an object, lands in the outer catch,
            // which prints the trace and returns the covers built so far. For example, if element
            // 2 is a number, covers 0 and 1 are returned.
            JSONArray obj = new JSONArray(json);

            for (int i = 0; i < obj.length(); i++) {

                JSONObject jsonObject = obj.getJSONObject(i);

                Cover cover = new Cover();

                try {
                    cover.setCHECKLIST_ID(jsonObject.getInt("CHECKLIST_ID"));
                } catch (JSONException e) {
                }
                try {
                    cover.setCOVERFIELD_GUID(jsonObject.getString("COVERFIELD_GUID"));
                } catch (JSONException e) {
                }
                try {
                    cover.setHIDDEN(jsonObject.getBoolean("HIDDEN"));
                } catch (JSONException e) {
                }
                try {
                    cover.setTYPE(jsonObject.getInt("TYPE"));
                } catch (JSONException e) {
                }
                try {
                    cover.setTITLE(jsonObject.getString("TITLE"));
                } catch (JSONException e) {
                }
                try {
                    cover.setVALUES(jsonObject.getString("VALUES"));
                } catch (JSONException e) {
                }
                try {
                    cover.setDEFAULT_VALUE(jsonObject.getString("DEFAULT_VALUE"));
                } catch (JSONException e) {
                }
                try {
                    cover.setSORTNUMBER(jsonObject.getInt("SORTNUMBER"));
                } catch (JSONException e) {
                }
                try {
                    cover.setCUSTOMFIELD1(jsonObject.getString("CUSTOMFIELD1"));
                } catch (JSONException e) {
                }
                try {
                    cover.setCUSTOMFIELD2(jsonObject.getString("CUSTOMFIELD2"));
                } catch (JSONException e) {
                }
                try {
                    cover.setS_VALUE(jsonObject.getString("S_VALUE"));
                } catch (JSONException e) {
                }
                try {
                    cover.setREQUIRED(jsonObject.getBoolean("REQUIRED"));
                } catch (JSONException e) {
                }

                result.add(cover);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This nested type is the one named in the throws clause of createFromJson.
     */
    public static class Exception extends java.lang.Exception {

        public Exception(Throwable throwable) {
            super(throwable);
        }
    }
}
