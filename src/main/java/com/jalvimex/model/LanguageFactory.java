/*
 * Parses a JSON object whose LANGUAGES array lists languages into Lingua objects, reading
 * LANGUAGE_ID, LANGUAGE_NAME and ACTIVE each in its own try block so that a missing key leaves
 * only that field at its default.
 */
package com.jalvimex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageFactory {

	/**
	 * Trasforma l'array "LANGUAGES" del JSON in una lista di Lingua; i campi
	 * mancanti vengono saltati
	 */

	public static List<Lingua> createFromJson(String json)
			throws LanguageFactory.Exception {
		List<Lingua> l = new ArrayList<Lingua>();
		// A string that is not a JSON object, or an object without a LANGUAGES array, is caught
		// below and yields an empty list instead of an error.
		try {
			JSONObject jObject = new JSONObject(json);
			JSONArray jArray = jObject.getJSONArray("LANGUAGES");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject object = jArray.getJSONObject(i);
				// Creo un modello per ogni lingua

				Lingua o = new Lingua();

				try {
					o.setLANGUAGE_ID(object.getInt("LANGUAGE_ID"));
				} catch (JSONException e) {
				}
				try {
					o.setLANGUAGE_NAME((object.getString("LANGUAGE_NAME")));
				} catch (JSONException e) {
				}
				try {
					o.setACTIVE((object.getBoolean("ACTIVE")));
				} catch (JSONException e) {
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
