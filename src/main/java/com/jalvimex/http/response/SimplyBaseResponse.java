package com.jalvimex.http.response;

/**
 * Common fields of every server reply; the upper-case names are kept as they are because the field
 * names are the reply's keys.
 */
public class SimplyBaseResponse {

	/**
	 * Command the reply answers; the ERROR_ fields carry the server's error details when a request
	 * fails.
	 */
	protected String CMD;
	protected String ERROR_ID;
	protected String ERROR_DESCRIPTION;
	protected String ERROR_MESSAGE;
	protected String ERROR_STACKTRACE;
	
	/**
	 * Gets the value of the CMD property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCMD() {
		return CMD;
	}

	/**
	 * Sets the value of the CMD property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCMD(String value) {
		this.CMD = value;
	}

	/**
	 * Gets the value of the ERRORID property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getERROR_ID() {
		return ERROR_ID;
	}

	/**
	 * Sets the value of the ERRORID property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setERROR_ID(String value) {
		this.ERROR_ID = value;
	}

	/**
	 * Gets the value of the ERRORDESCRIPTION property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getERROR_DESCRIPTION() {
		return ERROR_DESCRIPTION;
	}

	/**
	 * Sets the value of the ERRORDESCRIPTION property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setERROR_DESCRIPTION(String value) {
		this.ERROR_DESCRIPTION = value;
	}

	/**
	 * Gets the value of the ERRORMESSAGE property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getERROR_MESSAGE() {
		return ERROR_MESSAGE;
	}

	/**
	 * Sets the value of the ERRORMESSAGE property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setERROR_MESSAGE(String value) {
		this.ERROR_MESSAGE = value;
	}

	/**
	 * Gets the value of the ERRORSTACKTRACE property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getERROR_STACKTRACE() {
		return ERROR_STACKTRACE;
	}

	/**
	 * Sets the value of the ERRORSTACKTRACE property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setERROR_STACKTRACE(String value) {
		this.ERROR_STACKTRACE = value;
	}
	
}
