/*
 * Models one attachment row tied to an item by ITEM_ID, holding its id, ATTACHMENT_GUID,
 * ORIGINAL_FILENAME, FILE_EXTENSION, UPLOAD_DATE and REL_PATH as plain values. Objects are built
 * only from a cursor row, through DBManager or DBManagerFollowUp, and both constructors read the
 * same seven columns by name. valueForQueries writes all seven back under the same names, so
 * reading a row and passing its values to an insert reproduces the same column set.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;

public class Item_Attachments {
	/*
	 * allegati di ogni voce
	 */

	private int ITEM_ATTACHMENT_ID;
	private int ITEM_ID;
	private String ATTACHMENT_GUID;
	private String ORIGINAL_FILENAME;
	private String FILE_EXTENSION;
	private String UPLOAD_DATE;
	private String REL_PATH;

	/**
	 * There is no empty constructor, so a cursor positioned on a row is the only way to create an
	 * instance; UPLOAD_DATE is read with getString, not with the getDateTime helper that the
	 * category classes use for their dates.
	 */
	public Item_Attachments(Cursor c, DBManager db) {

		// cursore, dove vado a prendere i dati e la classe da dove li prendo
		ITEM_ATTACHMENT_ID = db.getInt(c, "ITEM_ATTACHMENT_ID");
		ITEM_ID = db.getInt(c, "ITEM_ID");
		ATTACHMENT_GUID = db.getString(c, "ATTACHMENT_GUID");
		ORIGINAL_FILENAME = db.getString(c, "ORIGINAL_FILENAME");
		FILE_EXTENSION = db.getString(c, "FILE_EXTENSION");
		UPLOAD_DATE = db.getString(c, "UPLOAD_DATE");
		REL_PATH = db.getString(c, "REL_PATH");
	}

	/**
	 * Mirrors the DBManager constructor column for column, so a new field has to be added to both
	 * constructors and to valueForQueries.
	 */
	public Item_Attachments(Cursor c, DBManagerFollowUp db) {

		// cursore, dove vado a prendere i dati e la classe da dove li prendo
		ITEM_ATTACHMENT_ID = db.getInt(c, "ITEM_ATTACHMENT_ID");
		ITEM_ID = db.getInt(c, "ITEM_ID");
		ATTACHMENT_GUID = db.getString(c, "ATTACHMENT_GUID");
		ORIGINAL_FILENAME = db.getString(c, "ORIGINAL_FILENAME");
		FILE_EXTENSION = db.getString(c, "FILE_EXTENSION");
		UPLOAD_DATE = db.getString(c, "UPLOAD_DATE");
		REL_PATH = db.getString(c, "REL_PATH");
	}

	/**
	 * Unlike Difetti, this includes the row's own ITEM_ATTACHMENT_ID next to the ITEM_ID link, so
	 * the values carry the existing id as well as every other field.
	 */
	public ContentValues valueForQueries() {
		ContentValues values = new ContentValues();
		values.put("ITEM_ATTACHMENT_ID", this.ITEM_ATTACHMENT_ID);
		values.put("ITEM_ID", this.ITEM_ID);
		values.put("ATTACHMENT_GUID", this.ATTACHMENT_GUID);
		values.put("ORIGINAL_FILENAME", this.ORIGINAL_FILENAME);
		values.put("FILE_EXTENSION", this.FILE_EXTENSION);
		values.put("UPLOAD_DATE", this.UPLOAD_DATE);
		values.put("REL_PATH", this.REL_PATH);

		return values;
	}

	public int getITEM_ATTACHMENT_ID() {
		return ITEM_ATTACHMENT_ID;
	}

	public void setITEM_ATTACHMENT_ID(int ITEM_ATTACHMENT_ID) {
		this.ITEM_ATTACHMENT_ID = ITEM_ATTACHMENT_ID;
	}

	public int getITEM_ID() {
		return ITEM_ID;
	}

	public void setITEM_ID(int ITEM_ID) {
		this.ITEM_ID = ITEM_ID;
	}

	public String getATTACHMENT_GUID() {
		return ATTACHMENT_GUID;
	}

	public void setATTACHMENT_GUID(String ATTACHMENT_GUID) {
		this.ATTACHMENT_GUID = ATTACHMENT_GUID;
	}

	public String getORIGINAL_FILENAME() {
		return ORIGINAL_FILENAME;
	}

	public void setORIGINAL_FILENAME(String ORIGINAL_FILENAME) {
		this.ORIGINAL_FILENAME = ORIGINAL_FILENAME;
	}

	public String getFILE_EXTENSION() {
		return FILE_EXTENSION;
	}

	public void setFILE_EXTENSION(String FILE_EXTENSION) {
		this.FILE_EXTENSION = FILE_EXTENSION;
	}

	public String getUPLOAD_DATE() {
		return UPLOAD_DATE;
	}

	public void setUPLOAD_DATE(String UPLOAD_DATE) {
		this.UPLOAD_DATE = UPLOAD_DATE;
	}

	public String getREL_PATH() {
		return REL_PATH;
	}

	public void setREL_PATH(String REL_PATH) {
		this.REL_PATH = REL_PATH;
	}

}
