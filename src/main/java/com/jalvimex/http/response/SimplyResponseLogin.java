/*
 * Holds the login response: user identity, company, session token, client version, permission
 * flags and the last synchronisation time, on top of the inherited command and error fields. Every
 * member is a plain accessor except getLASTSYNCHRO, which unwraps a wrapped date form.
 */
package com.jalvimex.http.response;

import com.jalvimex.util.AppUtil;

public class SimplyResponseLogin extends SimplyBaseResponse {
	
	private String EMAIL;
	private String FREQUENZA;
	private int LANGUAGE_ID;
	private int USER_ID;
	private String COMPANY_ID;
	private String COMPANY_NAME;
	private String TOKEN;
	private String NAME;
	private String SURNAME;
	private int CLIENT_VERSION;
	private String LASTSYNCHRO;
	private boolean CANCLOSECL;
	private boolean CANDELEGATE;
	private boolean CANEDITPDA;
	private String CAN_DELEGATE_TO;
	
	public String getEMAIL() {
		return EMAIL;
	}
	public void setEMAIL(String text) {
		EMAIL = text;
	}
	public String getFREQUENZA() {
		return FREQUENZA;
	}
	public void setFREQUENZA(String text) {
		FREQUENZA = text;
	}
	public int getLANGUAGE_ID() {
		return LANGUAGE_ID;
	}
	public void setLANGUAGE_ID(int lANGUAGE_ID) {
		LANGUAGE_ID = lANGUAGE_ID;
	}
	public int getUSER_ID() {
		return USER_ID;
	}
	public void setUSER_ID(int uSER_ID) {
		USER_ID = uSER_ID;
	}
	public String getCOMPANY_ID() {
		return COMPANY_ID;
	}
	public void setCOMPANY_ID(String text) {
		COMPANY_ID = text;
	}
	public String getCOMPANY_NAME() {
		return COMPANY_NAME;
	}
	public void setCOMPANY_NAME(String text) {
		COMPANY_NAME = text;
	}
	public String getTOKEN() {
		return TOKEN;
	}
	public void setTOKEN(String text) {
		TOKEN = text;
	}
	public String getNAME() {
		return NAME;
	}
	public void setNAME(String text) {
		NAME = text;
	}
	public String getSURNAME() {
		return SURNAME;
	}
	public void setSURNAME(String text) {
		SURNAME = text;
	}
	public int getCLIENT_VERSION() {
		return CLIENT_VERSION;
	}
	public void setCLIENT_VERSION(int cLIENT_VERSION) {
		CLIENT_VERSION = cLIENT_VERSION;
	}
	/**
	 * When the stored text contains Date(, the first six and last two characters are cut off, so
	 * /Date(1500)/ (12 characters) becomes 1500 via substring(6, 10). A value that
	 * AppUtil.dateIsNull flags yields null, and text without the marker is returned unchanged. The
	 * field must be set before this is called, since contains is invoked on it directly.
	 */
	public String getLASTSYNCHRO() {
		if(LASTSYNCHRO.contains("Date(")){
			String date=LASTSYNCHRO.substring(6, LASTSYNCHRO.length()-2);
			if(AppUtil.dateIsNull(date)){
				return null;
			}else{
				return date;
			}
		}else{
			return LASTSYNCHRO;
		}
		
	}
	public void setLASTSYNCHRO(String lASTSYNCHRO) {
		LASTSYNCHRO = lASTSYNCHRO;
	}
	public boolean getCANCLOSECL() {
		return CANCLOSECL;
	}
	public void setCANCLOSECL(boolean value) {
		this.CANCLOSECL = value;
	}
	public boolean getCANDELEGATE() {
		return CANDELEGATE;
	}
	public void setCANDELEGATE(boolean value) {
		this.CANDELEGATE = value;
	}
	public boolean getCANEDITPDA() {
		return CANEDITPDA;
	}
	public void setCANEDITPDA(boolean value) {
		this.CANEDITPDA = value;
	}
	public String getCAN_DELEGATE_TO() {
		return CAN_DELEGATE_TO;
	}
	public void setCAN_DELEGATE_TO(String value) {
		this.CAN_DELEGATE_TO = value;
	}
	
	
}
