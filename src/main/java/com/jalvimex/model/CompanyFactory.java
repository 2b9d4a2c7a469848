/*
 * Turns a JSON array text into a list of Company objects, one per array element and in array
 * order. Each field is read in its own try block, so a missing or wrongly typed key leaves only
 * that field at its default while the rest of the element is still read.
 */
package com.jalvimex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyFactory {

    public static List<Company> createFromJson(String json) throws Exception {

        List<Company> result = new ArrayList<>();

        try {

            // A parse failure here or in getJSONObject jumps to the outer catch, which prints the
            // trace and returns what was built so far. For example, if the third element is not an
            // object, the first two companies come back.
            JSONArray obj = new JSONArray(json);

            for (int i = 0; i < obj.length(); i++) {

                JSONObject jsonObject = obj.getJSONObject(i);

                Company company = new Company();

                try {
                    company.setCMD(jsonObject.getString("CMD"));
                } catch (JSONException e) {
                }
                try {
                    company.setCOMPANY_ID(jsonObject.getInt("COMPANY_ID"));
                } catch (JSONException e) {
                }
                try {
                    company.setCOMPANY_NAME(jsonObject.getString("COMPANY_NAME"));
                } catch (JSONException e) {
                }
                try {
                    company.setTAB4LOGIN(jsonObject.getBoolean("TAB4LOGIN"));
                } catch (JSONException e) {
                }
                try {
                    company.setSAMLLOGIN(jsonObject.getBoolean("SAMLLOGIN"));
                } catch (JSONException e) {
                }
                try {
                    company.setSAMLLOGINENDPOINT(jsonObject.getString("SAMLLOGINENDPOINT"));
                } catch (JSONException e) {
                }
                try {
                    company.setSAMLLOGOUTENDPOINT(jsonObject.getString("SAMLLOGOUTENDPOINT"));
                } catch (JSONException e) {
                }

                result.add(company);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This type is declared inside the class, so the bare name Exception in this class, including
     * the throws clause above, means this type and not java.lang.Exception.
     */
    public static class Exception extends java.lang.Exception {

        public Exception(Throwable throwable) {
            super(throwable);
        }
    }
}
