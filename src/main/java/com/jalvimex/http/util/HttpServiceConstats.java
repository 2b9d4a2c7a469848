/*
 * Named string identifiers for the server's commands, each value spelled exactly like its field
 * name. The fields are static but not final, so code anywhere can reassign one, and every later
 * reader then sees the new value.
 */
package com.jalvimex.http.util;

public class HttpServiceConstats {
	
	public static String xs_getcontacts="xs_getcontacts";
	public static String xs_login="xs_login";
	public static String xs_deviceadlogin="xs_deviceadlogin";
	public static String xs_devicelogin="xs_devicelogin";
	public static String xs_adlogin="xs_adlogin";
	public static String xs_validatetoken="xs_validatetoken";
	public static String xs_getsurveys="xs_getsurveys";
	public static String xs_getlanguages="xs_getlanguages";
	public static String xs_getchecklists="xs_getchecklists";
	public static String xs_receivesurveys="xs_receivesurveys";
	/**
	 * The three upload identifiers cover photo, video and attachment files separately.
	 */
	public static String xs_upload_photo="xs_upload_photo";
	public static String xs_upload_video="xs_upload_video";
	public static String xs_upload_attach="xs_upload_attach";
	public static String xs_getsqlitedb="xs_getsqlitedb";
	public static String xs_getsqlitefollowupdb="xs_getsqlitefollowupdb";
	public static String xs_receivesqlitedb="xs_receivesqlitedb";
	public static String xs_changepassword="xs_changepassword";
	public static String xs_synchro_confirm="xs_synchro_confirm";
	public static String xs_check_version="xs_check_version";
	
	
}
