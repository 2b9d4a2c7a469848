/*
 * Response type that adds a contact list and a version string to the command and error fields
 * inherited from SimplyBaseResponse.
 */
package com.jalvimex.http.response;

import com.jalvimex.model.Contact;

import java.util.List;

public class SimplyResponseContactList extends SimplyBaseResponse {
	
	private List<Contact> CONTACTS;
	private String VERSION;

	public String getVERSION() {
		return VERSION;
	}

	public void setVERSION(String vERSION) {
		VERSION = vERSION;
	}

	public List<Contact> getCONTACTS() {
		return CONTACTS;
	}

	public void setCONTACTS(List<Contact> list) {
		this.CONTACTS = list;
	}
	
	
	

}
