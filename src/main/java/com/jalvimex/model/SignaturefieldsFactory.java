/*
 * Turns a JSON array string into a list of Signaturefields, one for each element, copying each
 * known key through the matching setter. Each key is read in its own try block, so a missing or
 * mistyped key leaves that field at its default and the element is still added. A failure at array
 * level is printed and ends the loop, such as text that does not parse or an element that is not
 * an object. The objects built up to that point are still returned.
 */
package com.jalvimex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignaturefieldsFactory {
    /**
     * This nested class hides java.lang.Exception inside SignaturefieldsFactory, so the throws
     * clause of createFromJson names this wrapper, which only carries a cause.
     */
    public static class Exception extends java.lang.Exception
    {
        public Exception(Throwable cause) {
            super(cause);
        }
    }

    public static List<Signaturefields> createFromJson(String jsonStr) throws Exception
    {
        List<Signaturefields> c = new ArrayList<Signaturefields>();

        try {
            // If jsonStr is not a JSON array, this line throws and an empty list is returned.
            JSONArray jsonMainNode = new JSONArray(jsonStr);
            for (int i = 0; i < jsonMainNode.length(); i++) {
                // Throws for an element that is not an object; the outer catch then ends the loop,
                // so earlier elements are kept and later ones are dropped.
                JSONObject r =  jsonMainNode.getJSONObject(i);
                Signaturefields s = new Signaturefields();

                // missing or mistyped fields are skipped
                try {
                    s.setCHECKLIST_ID(r.getInt("CHECKLIST_ID"));
                } catch (JSONException exCHECKLIST_ID) {
                }

                try {
                    s.setSIGNATUREFIELD_GUID(r.getString("SIGNATUREFIELD_GUID"));
                } catch (JSONException eSIGNATUREFIELD_GUID) {
                }

                try {
                    s.setHIDDEN(r.getBoolean("HIDDEN"));
                } catch (JSONException exHIDDEN) {
                }

                try {
                    s.setTYPE(r.getInt("TYPE"));
                } catch (JSONException eTYPE) {
                }

                try {
                    s.setTITLE(r.getString("TITLE"));
                } catch (JSONException eTITLE) {
                }

                try {
                    s.setVALUES(r.getString("VALUES"));
                } catch (JSONException eVALUES) {
                }

                try {
                    s.setDEFAULT_VALUE(r.getString("DEFAULT_VALUE"));
                } catch (JSONException eDEFAULT_VALUE) {
                }

                try {
                    s.setSORTNUMBER(r.getInt("SORTNUMBER"));
                } catch (JSONException eSORTNUMBER) {
                }

                try {
                    s.setCUSTOMFIELD1(r.getString("CUSTOMFIELD1"));
                } catch (JSONException eCUSTOMFIELD1) {
                }

                try {
                    s.setCUSTOMFIELD2(r.getString("CUSTOMFIELD2"));
                } catch (JSONException eCUSTOMFIELD2) {
                }

                try {
                    s.setS_VALUE(r.getString("S_VALUE"));
                } catch (JSONException eS_VALUE) {
                }

                // Added even when every read failed, so an element {} gives a Signaturefields with
                // CHECKLIST_ID 0 and a null TITLE.
                c.add(s);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Never null: the result is an empty or partly filled list, even after a parse failure.
        return c;
    }

}
