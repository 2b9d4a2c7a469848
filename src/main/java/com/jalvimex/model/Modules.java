/*
 * Models one configuration row as a CONFIGURATION_ID with a CHIAVE and VALORE string pair, built
 * either by hand or from a cursor row through DBManager.
 */
package com.jalvimex.model;

import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;

public class Modules {
	/*
	 * Voce di configurazione chiave/valore
	 */

	private int CONFIGURATION_ID;
	private String CHIAVE;
	private String VALORE;

	public Modules() {

	}

	public Modules(int CONFIGURATION_ID, String CHIAVE, String VALORE) {
		this.CONFIGURATION_ID = CONFIGURATION_ID;
		this.CHIAVE = CHIAVE;
		this.VALORE = VALORE;
	}

	/**
	 * Reads the three columns by name, so the cursor must already point at a row from a query that
	 * selects CONFIGURATION_ID, CHIAVE and VALORE.
	 */
	public Modules(Cursor c, DBManager db) {

		// cursore, dove vado a prendere i dati e la classe da dove li prendo
		CONFIGURATION_ID = db.getInt(c, "CONFIGURATION_ID");
		CHIAVE = db.getString(c, "CHIAVE");
		VALORE = db.getString(c, "VALORE");

	}

	public int getCONFIGURATION_ID() {
		return CONFIGURATION_ID;
	}

	public void setCONFIGURATION_ID(int CONFIGURATION_ID) {
		this.CONFIGURATION_ID = CONFIGURATION_ID;
	}

	public String getCHIAVE() {
		return CHIAVE;
	}

	public void setCHIAVE(String CHIAVE) {
		this.CHIAVE = CHIAVE;
	}

	public String getVALORE() {
		return VALORE;
	}

	public void setVALORE(String VALORE) {
		this.VALORE = VALORE;
	}
}
