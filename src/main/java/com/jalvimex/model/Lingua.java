/*
 * Holds one language's id, name and ACTIVE flag, with a getter and a setter for each.
 * LanguageFactory fills it through the empty constructor, so ACTIVE stays false and LANGUAGE_NAME
 * stays null when they are absent from the JSON.
 */
package com.jalvimex.model;

public class Lingua{

	private int LANGUAGE_ID;
	private String LANGUAGE_NAME;
	private boolean ACTIVE;

	public Lingua(){
		
	}

	public Lingua(int LANGUAGE_ID, String LANGUAGE_NAME, boolean ACTIVE){
		this.LANGUAGE_ID = LANGUAGE_ID;
		this.LANGUAGE_NAME = LANGUAGE_NAME;
		this.ACTIVE = ACTIVE;
	}

	public int getLANGUAGE_ID() {
		return LANGUAGE_ID;
	}

	public void setLANGUAGE_ID(int LANGUAGE_ID) {
		this.LANGUAGE_ID = LANGUAGE_ID;
	}

	public String getLANGUAGE_NAME() {
		return LANGUAGE_NAME;
	}

	public void setLANGUAGE_NAME(String LANGUAGE_NAME) {
		this.LANGUAGE_NAME = LANGUAGE_NAME;
	}

	public boolean getACTIVE() {
		return ACTIVE;
	}

	public void setACTIVE(boolean ACTIVE) {
		this.ACTIVE = ACTIVE;
	}
}
