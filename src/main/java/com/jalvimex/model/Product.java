/*
 * Holds one product row: ten integer slots, with a name, a string value and a from-app flag beside
 * each slot, GUID links to a checklist and an item, a barcode, three date strings and three
 * quantities. The two cursor constructors read the stored columns, setProductValues adds the
 * VAL1..VAL10 strings from a second query, and valueForQueries turns the stored columns back into
 * ContentValues. Names, values, from-app flags and isSelected never reach valueForQueries, so they
 * live only in memory. The position accessors map 1..10 onto the numbered members so callers can
 * loop over them. The GUID setters and the created/deleted date setters stamp DATE_MODIFIED with
 * the current time before assigning; the other setters do not.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;
import com.jalvimex.util.AppUtil;

import java.util.Calendar;
import java.util.UUID;

public class Product {
	
	//ATTRIBUTES
	
	public int FIELDS_COUNT = 10;
	
	/**
	 * Read from the cursor by both constructors and again by setProductValues, so the later call
	 * replaces the id with the one in its own cursor row.
	 */
	private int PRODUCT_ID;
	//GUID
	private String S_PRODUCT_GUID;
	//GUID CHECKLIST
	private String S_CHECKLIST_GUID;
	//GUID ITEM
	private String S_ITEM_GUID;
	/**
	 * Integer slots stored in columns FIELD1..FIELD10; getFIELD and setFIELD reach them by
	 * position, so slot n is FIELDn.
	 */
	private int FIELD1;
	private int FIELD2;
	private int FIELD3;
	private int FIELD4;
	private int FIELD5;
	private int FIELD6;
	private int FIELD7;
	private int FIELD8;
	private int FIELD9;
	private int FIELD10;
	//BARCODE
	private String BARCODE;
	
	/**
	 * Dates are kept as strings: read through dbManager.getDateTime, written back through
	 * AppUtil.dbDateTime, and passed through AppUtil.formatStringDateForService by their setters.
	 */
	private String DATE_CREATED;
	private String DATE_MODIFIED;
	private String DATE_DELETED;
	
	/**
	 * Slot names are never read from a cursor or written by valueForQueries; they stay null until
	 * a setter or setFIELD_NAME fills them.
	 */
	private String FIELD1_NAME;
	private String FIELD2_NAME;
	private String FIELD3_NAME;
	private String FIELD4_NAME;
	private String FIELD5_NAME;
	private String FIELD6_NAME;
	private String FIELD7_NAME;
	private String FIELD8_NAME;
	private String FIELD9_NAME;
	private String FIELD10_NAME;
	
	/**
	 * Filled only by setProductValues from columns VAL1..VAL10 or by the setters; valueForQueries
	 * does not write them.
	 */
	private String FIELD1_VALUE;
	private String FIELD2_VALUE;
	private String FIELD3_VALUE;
	private String FIELD4_VALUE;
	private String FIELD5_VALUE;
	private String FIELD6_VALUE;
	private String FIELD7_VALUE;
	private String FIELD8_VALUE;
	private String FIELD9_VALUE;
	private String FIELD10_VALUE;
	
	/**
	 * Default to false and are not stored in the database by this class.
	 */
	private boolean FIELD1_FROMAPP;
	private boolean FIELD2_FROMAPP;
	private boolean FIELD3_FROMAPP;
	private boolean FIELD4_FROMAPP;
	private boolean FIELD5_FROMAPP;
	private boolean FIELD6_FROMAPP;
	private boolean FIELD7_FROMAPP;
	private boolean FIELD8_FROMAPP;
	private boolean FIELD9_FROMAPP;
	private boolean FIELD10_FROMAPP;
	
	/**
	 * A Boolean object, null until setSelected is called; unboxing getSelected() into a boolean
	 * before that throws NullPointerException.
	 */
	public Boolean isSelected;
	
	/**
	 * Quantities are read from and written to the QTA_INSPECTED, QTA_BATCH and QTA_NC columns.
	 */
	private int QTA_INSPECTED;
	private int QTA_BATCH;
	private int QTA_NC;
	
	//CONSTRUCTOR
	
	public Product() {
	}
	
	/**
	 * Copies the stored columns of the cursor's current row, so the caller must have moved the
	 * cursor onto a row first. Names, values and flags keep their defaults (null or false).
	 */
	public Product(Cursor cursor, DBManager dbManager) 
	{
		this.PRODUCT_ID= dbManager.getInt(cursor, "PRODUCT_ID");
		this.S_PRODUCT_GUID= dbManager.getString(cursor, "S_PRODUCT_GUID");
		this.S_CHECKLIST_GUID= dbManager.getString(cursor, "S_CHECKLIST_GUID");
		this.S_ITEM_GUID= dbManager.getString(cursor, "S_ITEM_GUID");
		this.FIELD1= dbManager.getInt(cursor, "FIELD1");
		this.FIELD2= dbManager.getInt(cursor, "FIELD2");
		this.FIELD3= dbManager.getInt(cursor, "FIELD3");
		this.FIELD4= dbManager.getInt(cursor, "FIELD4");
		this.FIELD5= dbManager.getInt(cursor, "FIELD5");
		this.FIELD6= dbManager.getInt(cursor, "FIELD6");
		this.FIELD7= dbManager.getInt(cursor, "FIELD7");
		this.FIELD8= dbManager.getInt(cursor, "FIELD8");
		this.FIELD9= dbManager.getInt(cursor, "FIELD9");
		this.FIELD10= dbManager.getInt(cursor, "FIELD10");
		this.BARCODE= dbManager.getString(cursor, "BARCODE");
		this.DATE_CREATED= dbManager.getDateTime(cursor, "DATE_CREATED");
		this.DATE_MODIFIED= dbManager.getDateTime(cursor, "DATE_MODIFIED");
		this.DATE_DELETED= dbManager.getDateTime(cursor, "DATE_DELETED");
		this.QTA_INSPECTED= dbManager.getInt(cursor, "QTA_INSPECTED");
		this.QTA_BATCH= dbManager.getInt(cursor, "QTA_BATCH");
		this.QTA_NC= dbManager.getInt(cursor, "QTA_NC");
	}
	
	/**
	 * Same column-by-column read as the DBManager constructor, but through the follow-up manager's
	 * getters.
	 */
	public Product(Cursor cursor, DBManagerFollowUp dbManager) 
	{
		this.PRODUCT_ID= dbManager.getInt(cursor, "PRODUCT_ID");
		this.S_PRODUCT_GUID= dbManager.getString(cursor, "S_PRODUCT_GUID");
		this.S_CHECKLIST_GUID= dbManager.getString(cursor, "S_CHECKLIST_GUID");
		this.S_ITEM_GUID= dbManager.getString(cursor, "S_ITEM_GUID");
		this.FIELD1= dbManager.getInt(cursor, "FIELD1");
		this.FIELD2= dbManager.getInt(cursor, "FIELD2");
		this.FIELD3= dbManager.getInt(cursor, "FIELD3");
		this.FIELD4= dbManager.getInt(cursor, "FIELD4");
		this.FIELD5= dbManager.getInt(cursor, "FIELD5");
		this.FIELD6= dbManager.getInt(cursor, "FIELD6");
		this.FIELD7= dbManager.getInt(cursor, "FIELD7");
		this.FIELD8= dbManager.getInt(cursor, "FIELD8");
		this.FIELD9= dbManager.getInt(cursor, "FIELD9");
		this.FIELD10= dbManager.getInt(cursor, "FIELD10");
		this.BARCODE= dbManager.getString(cursor, "BARCODE");
		this.DATE_CREATED= dbManager.getDateTime(cursor, "DATE_CREATED");
		this.DATE_MODIFIED= dbManager.getDateTime(cursor, "DATE_MODIFIED");
		this.DATE_DELETED= dbManager.getDateTime(cursor, "DATE_DELETED");
		this.QTA_INSPECTED= dbManager.getInt(cursor, "QTA_INSPECTED");
		this.QTA_BATCH= dbManager.getInt(cursor, "QTA_BATCH");
		this.QTA_NC= dbManager.getInt(cursor, "QTA_NC");
	}
	
	/**
	 * Reads the VALn text columns of the current row into the matching FIELDn_VALUE members; it
	 * also overwrites PRODUCT_ID and does not stamp DATE_MODIFIED.
	 */
	public void setProductValues(Cursor cursor, DBManager dbManager) 
	{
		this.PRODUCT_ID= dbManager.getInt(cursor, "PRODUCT_ID");
		this.FIELD1_VALUE= dbManager.getString(cursor, "VAL1");
		this.FIELD2_VALUE= dbManager.getString(cursor, "VAL2");
		this.FIELD3_VALUE= dbManager.getString(cursor, "VAL3");
		this.FIELD4_VALUE= dbManager.getString(cursor, "VAL4");
		this.FIELD5_VALUE= dbManager.getString(cursor, "VAL5");
		this.FIELD6_VALUE= dbManager.getString(cursor, "VAL6");
		this.FIELD7_VALUE= dbManager.getString(cursor, "VAL7");
		this.FIELD8_VALUE= dbManager.getString(cursor, "VAL8");
		this.FIELD9_VALUE= dbManager.getString(cursor, "VAL9");
		this.FIELD10_VALUE= dbManager.getString(cursor, "VAL10");
	}	
	
	/**
	 * Keys mirror the columns the constructors read, so a row read in can be written back
	 * unchanged; PRODUCT_ID is included, so an insert carries the current id.
	 */
	public ContentValues valueForQueries() 
	{
		ContentValues values = new ContentValues();
		
		values.put("PRODUCT_ID", PRODUCT_ID);
		values.put("S_PRODUCT_GUID", S_PRODUCT_GUID);
		values.put("S_CHECKLIST_GUID", S_CHECKLIST_GUID);
		values.put("S_ITEM_GUID", S_ITEM_GUID);
		values.put("FIELD1", FIELD1);
		values.put("FIELD2", FIELD2);
		values.put("FIELD3", FIELD3);
		values.put("FIELD4", FIELD4);
		values.put("FIELD5", FIELD5);
		values.put("FIELD6", FIELD6);
		values.put("FIELD7", FIELD7);
		values.put("FIELD8", FIELD8);
		values.put("FIELD9", FIELD9);
		values.put("FIELD10", FIELD10);
		values.put("BARCODE", BARCODE);
		values.put("DATE_CREATED", AppUtil.dbDateTime(DATE_CREATED));
		values.put("DATE_MODIFIED", AppUtil.dbDateTime(DATE_MODIFIED));
		values.put("DATE_DELETED", AppUtil.dbDateTime(DATE_DELETED));
		values.put("QTA_INSPECTED", QTA_INSPECTED);
		values.put("QTA_BATCH", QTA_BATCH);
		values.put("QTA_NC", QTA_NC);
	
		return values;
	}	

	//GETS AND SETS
	
	public int getPRODUCT_ID() {
		return PRODUCT_ID;
	}
	/**
	 * Unlike the GUID setters, this does not stamp DATE_MODIFIED.
	 */
	public void setPRODUCT_ID(int pRODUCT_ID) {
		PRODUCT_ID = pRODUCT_ID;

	}
	public String getS_PRODUCT_GUID() {
		return S_PRODUCT_GUID;
	}
	/**
	 * The modification stamp is taken before the assignment, so it is updated even if the new GUID
	 * equals the old one.
	 */
	public void setS_PRODUCT_GUID(String s_PRODUCT_GUID) {
		updateDATE_MODIFIED();
		S_PRODUCT_GUID = s_PRODUCT_GUID;
	}
	public String getS_CHECKLIST_GUID() {
		return S_CHECKLIST_GUID;
	}
	public void setS_CHECKLIST_GUID(String s_CHECKLIST_GUID) {
		updateDATE_MODIFIED();
		S_CHECKLIST_GUID = s_CHECKLIST_GUID;
	}
	public String getS_ITEM_GUID() {
		return S_ITEM_GUID;
	}
	public void setS_ITEM_GUID(String s_ITEM_GUID) {
		updateDATE_MODIFIED();
		S_ITEM_GUID = s_ITEM_GUID;
	}
	public int getFIELD1() {
		return FIELD1;
	}
	/**
	 * The integer setters store the value as given and do not stamp DATE_MODIFIED.
	 */
	public void setFIELD1(int fIELD1) {
		FIELD1 = fIELD1;

	}
	public int getFIELD2() {
		return FIELD2;
	}
	public void setFIELD2(int fIELD2) {
		FIELD2 = fIELD2;

	}
	public int getFIELD3() {
		return FIELD3;
	}
	public void setFIELD3(int fIELD3) {
		FIELD3 = fIELD3;

	}
	public int getFIELD4() {
		return FIELD4;
	}
	public void setFIELD4(int fIELD4) {
		FIELD4 = fIELD4;

	}
	public int getFIELD5() {
		return FIELD5;
	}
	public void setFIELD5(int fIELD5) {
		FIELD5 = fIELD5;

	}
	public int getFIELD6() {
		return FIELD6;
	}
	public void setFIELD6(int fIELD6) {
		FIELD6 = fIELD6;

	}
	public int getFIELD7() {
		return FIELD7;
	}
	public void setFIELD7(int fIELD7) {
		FIELD7 = fIELD7;

	}
	public int getFIELD8() {
		return FIELD8;
	}
	public void setFIELD8(int fIELD8) {
		FIELD8 = fIELD8;

	}
	public int getFIELD9() {
		return FIELD9;
	}
	public void setFIELD9(int fIELD9) {
		FIELD9 = fIELD9;

	}
	public int getFIELD10() {
		return FIELD10;
	}
	public void setFIELD10(int fIELD10) {
		FIELD10 = fIELD10;

	}
	public String getBARCODE() {
		return BARCODE;
	}
	/**
	 * No DATE_MODIFIED stamp here, unlike the GUID setters.
	 */
	public void setBARCODE(String bARCODE) {
		BARCODE = bARCODE;
	}
	/**
	 * Unlike getDATE_DELETED there is no null check, so DATE_CREATED must be set before this is
	 * called or contains throws NullPointerException.
	 */
	public String getDATE_CREATED() {
		
		// Strip the "/Date(...)/" wrapper and return the inner value
		if(DATE_CREATED.contains("Date(")){
			// The cut assumes the text starts with the six characters "/Date(" and ends with ")/";
			// text without "Date(" skips this block and is returned as stored.
			String longToFormat = DATE_CREATED.substring(6, DATE_CREATED.length()-2);
			
			// When AppUtil.dateIsNull judges the inner text to be no date, the getter returns null
			// rather than the text.
			if (AppUtil.dateIsNull(longToFormat))
				return null;
			else
				return longToFormat;
		}
		
		return DATE_CREATED;
	}
	/**
	 * The modification time is stamped first and the created date is then converted through
	 * AppUtil.formatStringDateForService.
	 */
	public void setDATE_CREATED(String dATE_CREATED) {
		updateDATE_MODIFIED();
		DATE_CREATED = AppUtil.formatStringDateForService(dATE_CREATED);
	}
	public String getDATE_DELETED() {
		
		// Strip the "/Date(...)/" wrapper and return the inner value
		if(DATE_DELETED != null && DATE_DELETED.contains("Date(")){
			// Works like getDATE_CREATED: it drops the first 6 and last 2 characters, so
			// "/Date(1400000000000)/" gives "1400000000000". Here DATE_DELETED is not null.
			String longToFormat = DATE_DELETED.substring(6, DATE_DELETED.length()-2);
			
			if (AppUtil.dateIsNull(longToFormat))
				return null;
			else
				return longToFormat;
		}
		
		return DATE_DELETED;
	}
	/**
	 * Stamps DATE_MODIFIED like setDATE_CREATED; initFromOldProduct calls it with null, so its
	 * final DATE_MODIFIED comes from this stamp.
	 */
	public void setDATE_DELETED(String dATE_DELETED) {
		updateDATE_MODIFIED();
		DATE_DELETED = AppUtil.formatStringDateForService(dATE_DELETED);
	}
	
	/**
	 * Public and without a stamp of its own, so updateDATE_MODIFIED can call it without recursing.
	 */
	public void setDATE_MODIFIED(String string) {
		DATE_MODIFIED = AppUtil.formatStringDateForService(string);
	}
	
	/**
	 * Uses the current epoch time in milliseconds as a decimal string, the same form
	 * initFromOldProduct passes to the date setters.
	 */
	private void updateDATE_MODIFIED() {
		setDATE_MODIFIED(Calendar.getInstance().getTimeInMillis()+"");
	}

	public String getFIELD1_NAME() {
		return FIELD1_NAME;
	}

	public void setFIELD1_NAME(String fIELD1_NAME) {
		FIELD1_NAME = fIELD1_NAME;
	}

	public String getFIELD2_NAME() {
		return FIELD2_NAME;
	}

	public void setFIELD2_NAME(String fIELD2_NAME) {
		FIELD2_NAME = fIELD2_NAME;
	}

	public String getFIELD3_NAME() {
		return FIELD3_NAME;
	}

	public void setFIELD3_NAME(String fIELD3_NAME) {
		FIELD3_NAME = fIELD3_NAME;
	}

	public String getFIELD4_NAME() {
		return FIELD4_NAME;
	}

	public void setFIELD4_NAME(String fIELD4_NAME) {
		FIELD4_NAME = fIELD4_NAME;
	}

	public String getFIELD5_NAME() {
		return FIELD5_NAME;
	}

	public void setFIELD5_NAME(String fIELD5_NAME) {
		FIELD5_NAME = fIELD5_NAME;
	}

	public String getFIELD6_NAME() {
		return FIELD6_NAME;
	}

	public void setFIELD6_NAME(String fIELD6_NAME) {
		FIELD6_NAME = fIELD6_NAME;
	}

	public String getFIELD7_NAME() {
		return FIELD7_NAME;
	}

	public void setFIELD7_NAME(String fIELD7_NAME) {
		FIELD7_NAME = fIELD7_NAME;
	}

	public String getFIELD8_NAME() {
		return FIELD8_NAME;
	}

	public void setFIELD8_NAME(String fIELD8_NAME) {
		FIELD8_NAME = fIELD8_NAME;
	}

	public String getFIELD9_NAME() {
		return FIELD9_NAME;
	}

	public void setFIELD9_NAME(String fIELD9_NAME) {
		FIELD9_NAME = fIELD9_NAME;
	}

	public String getFIELD10_NAME() {
		return FIELD10_NAME;
	}

	public void setFIELD10_NAME(String fIELD10_NAME) {
		FIELD10_NAME = fIELD10_NAME;
	}

	public String getFIELD1_VALUE() {
		return FIELD1_VALUE;
	}

	public void setFIELD1_VALUE(String fIELD1_VALUE) {
		FIELD1_VALUE = fIELD1_VALUE;
	}

	public String getFIELD2_VALUE() {
		return FIELD2_VALUE;
	}

	public void setFIELD2_VALUE(String fIELD2_VALUE) {
		FIELD2_VALUE = fIELD2_VALUE;
	}

	public String getFIELD3_VALUE() {
		return FIELD3_VALUE;
	}

	public void setFIELD3_VALUE(String fIELD3_VALUE) {
		FIELD3_VALUE = fIELD3_VALUE;
	}

	public String getFIELD4_VALUE() {
		return FIELD4_VALUE;
	}

	public void setFIELD4_VALUE(String fIELD4_VALUE) {
		FIELD4_VALUE = fIELD4_VALUE;
	}

	public String getFIELD5_VALUE() {
		return FIELD5_VALUE;
	}

	public void setFIELD5_VALUE(String fIELD5_VALUE) {
		FIELD5_VALUE = fIELD5_VALUE;
	}

	public String getFIELD6_VALUE() {
		return FIELD6_VALUE;
	}

	public void setFIELD6_VALUE(String fIELD6_VALUE) {
		FIELD6_VALUE = fIELD6_VALUE;
	}

	public String getFIELD7_VALUE() {
		return FIELD7_VALUE;
	}

	public void setFIELD7_VALUE(String fIELD7_VALUE) {
		FIELD7_VALUE = fIELD7_VALUE;
	}

	public String getFIELD8_VALUE() {
		return FIELD8_VALUE;
	}

	public void setFIELD8_VALUE(String fIELD8_VALUE) {
		FIELD8_VALUE = fIELD8_VALUE;
	}

	public String getFIELD9_VALUE() {
		return FIELD9_VALUE;
	}

	public void setFIELD9_VALUE(String fIELD9_VALUE) {
		FIELD9_VALUE = fIELD9_VALUE;
	}

	public String getFIELD10_VALUE() {
		return FIELD10_VALUE;
	}

	public void setFIELD10_VALUE(String fIELD10_VALUE) {
		FIELD10_VALUE = fIELD10_VALUE;
	}

	public boolean getFIELD1_FROMAPP() {
		return FIELD1_FROMAPP;
	}

	public void setFIELD1_FROMAPP(boolean fIELD1_FROMAPP) {
		FIELD1_FROMAPP = fIELD1_FROMAPP;
	}

	public boolean getFIELD2_FROMAPP() {
		return FIELD2_FROMAPP;
	}

	public void setFIELD2_FROMAPP(boolean fIELD2_FROMAPP) {
		FIELD2_FROMAPP = fIELD2_FROMAPP;
	}

	public boolean getFIELD3_FROMAPP() {
		return FIELD3_FROMAPP;
	}

	public void setFIELD3_FROMAPP(boolean fIELD3_FROMAPP) {
		FIELD3_FROMAPP = fIELD3_FROMAPP;
	}

	public boolean getFIELD4_FROMAPP() {
		return FIELD4_FROMAPP;
	}

	public void setFIELD4_FROMAPP(boolean fIELD4_FROMAPP) {
		FIELD4_FROMAPP = fIELD4_FROMAPP;
	}

	public boolean getFIELD5_FROMAPP() {
		return FIELD5_FROMAPP;
	}

	public void setFIELD5_FROMAPP(boolean fIELD5_FROMAPP) {
		FIELD5_FROMAPP = fIELD5_FROMAPP;
	}

	public boolean getFIELD6_FROMAPP() {
		return FIELD6_FROMAPP;
	}

	public void setFIELD6_FROMAPP(boolean fIELD6_FROMAPP) {
		FIELD6_FROMAPP = fIELD6_FROMAPP;
	}

	public boolean getFIELD7_FROMAPP() {
		return FIELD7_FROMAPP;
	}

	public void setFIELD7_FROMAPP(boolean fIELD7_FROMAPP) {
		FIELD7_FROMAPP = fIELD7_FROMAPP;
	}

	public boolean getFIELD8_FROMAPP() {
		return FIELD8_FROMAPP;
	}

	public void setFIELD8_FROMAPP(boolean fIELD8_FROMAPP) {
		FIELD8_FROMAPP = fIELD8_FROMAPP;
	}

	public boolean getFIELD9_FROMAPP() {
		return FIELD9_FROMAPP;
	}

	public void setFIELD9_FROMAPP(boolean fIELD9_FROMAPP) {
		FIELD9_FROMAPP = fIELD9_FROMAPP;
	}

	public boolean getFIELD10_FROMAPP() {
		return FIELD10_FROMAPP;
	}

	public void setFIELD10_FROMAPP(boolean fIELD10_FROMAPP) {
		FIELD10_FROMAPP = fIELD10_FROMAPP;
	}

	public Boolean getSelected() {
		return isSelected;
	}

	public void setSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Positions outside 1..10 return "" from the initial value, while a slot in range that was
	 * never loaded returns null, so getFIELD_VALUE(0) gives "" and getFIELD_VALUE(3) on a fresh
	 * object gives null.
	 */
	public String getFIELD_VALUE(int position) {
		
		String value = "";
		switch (position) {
		case 1:
			value = getFIELD1_VALUE();
			break;
		case 2:
			value = getFIELD2_VALUE();
			break;
		case 3:
			value = getFIELD3_VALUE();
			break;
		case 4:
			value = getFIELD4_VALUE();
			break;
		case 5:
			value = getFIELD5_VALUE();
			break;
		case 6:
			value = getFIELD6_VALUE();
			break;
		case 7:
			value = getFIELD7_VALUE();
			break;
		case 8:
			value = getFIELD8_VALUE();
			break;
		case 9:
			value = getFIELD9_VALUE();
			break;
		case 10:
			value = getFIELD10_VALUE();
			break;
		}
		
		return value;
	}
	
	/**
	 * A position outside 1..10 matches no case and the value is dropped without error.
	 */
	public void setFIELD_VALUE(int position, String value) {
		
		switch (position) {
		case 1:
			setFIELD1_VALUE(value);
			break;
		case 2:
			setFIELD2_VALUE(value);
			break;
		case 3:
			setFIELD3_VALUE(value);
			break;
		case 4:
			setFIELD4_VALUE(value);
			break;
		case 5:
			setFIELD5_VALUE(value);
			break;
		case 6:
			setFIELD6_VALUE(value);
			break;
		case 7:
			setFIELD7_VALUE(value);
			break;
		case 8:
			setFIELD8_VALUE(value);
			break;
		case 9:
			setFIELD9_VALUE(value);
			break;
		case 10:
			setFIELD10_VALUE(value);
			break;
		}
	}
	
	/**
	 * Out-of-range positions are ignored, and, as with setFIELD1..10, DATE_MODIFIED is not
	 * stamped.
	 */
	public void setFIELD(int position, int value) {
		
		switch (position) {
		case 1:
			setFIELD1(value);
			break;
		case 2:
			setFIELD2(value);
			break;
		case 3:
			setFIELD3(value);
			break;
		case 4:
			setFIELD4(value);
			break;
		case 5:
			setFIELD5(value);
			break;
		case 6:
			setFIELD6(value);
			break;
		case 7:
			setFIELD7(value);
			break;
		case 8:
			setFIELD8(value);
			break;
		case 9:
			setFIELD9(value);
			break;
		case 10:
			setFIELD10(value);
			break;
		}
	}
	
	/**
	 * Returns -1 for a position outside 1..10; a slot in range that holds -1 gives the same
	 * result.
	 */
	public int getFIELD(int position) {
		
		switch (position) {
		case 1:
			return getFIELD1();
		case 2:
			return getFIELD2();
		case 3:
			return getFIELD3();
		case 4:
			return getFIELD4();
		case 5:
			return getFIELD5();
		case 6:
			return getFIELD6();
		case 7:
			return getFIELD7();
		case 8:
			return getFIELD8();
		case 9:
			return getFIELD9();
		case 10:
			return getFIELD10();
		}
		
		return -1;
	}
	
	/**
	 * Same dispatch as getFIELD_VALUE: "" for an out-of-range position, null for an unset slot in
	 * range.
	 */
	public String getFIELD_NAME(int position) {
		
		String value = "";
		switch (position) {
		case 1:
			value = getFIELD1_NAME();
			break;
		case 2:
			value = getFIELD2_NAME();
			break;
		case 3:
			value = getFIELD3_NAME();
			break;
		case 4:
			value = getFIELD4_NAME();
			break;
		case 5:
			value = getFIELD5_NAME();
			break;
		case 6:
			value = getFIELD6_NAME();
			break;
		case 7:
			value = getFIELD7_NAME();
			break;
		case 8:
			value = getFIELD8_NAME();
			break;
		case 9:
			value = getFIELD9_NAME();
			break;
		case 10:
			value = getFIELD10_NAME();
			break;
		}
		
		return value;
	}
	
	/**
	 * Out-of-range positions are ignored.
	 */
	public void setFIELD_NAME(int position, String value) {
		
		switch (position) {
		case 1:
			setFIELD1_NAME(value);
			break;
		case 2:
			setFIELD2_NAME(value);
			break;
		case 3:
			setFIELD3_NAME(value);
			break;
		case 4:
			setFIELD4_NAME(value);
			break;
		case 5:
			setFIELD5_NAME(value);
			break;
		case 6:
			setFIELD6_NAME(value);
			break;
		case 7:
			setFIELD7_NAME(value);
			break;
		case 8:
			setFIELD8_NAME(value);
			break;
		case 9:
			setFIELD9_NAME(value);
			break;
		case 10:
			setFIELD10_NAME(value);
			break;
		}
	}
	
	/**
	 * Returns false for an out-of-range position, which matches the default of an unset slot.
	 */
	public boolean getFIELD_FROMAPP(int position) {
		
		switch (position) {
		case 1:
			return getFIELD1_FROMAPP();
		case 2:
			return getFIELD2_FROMAPP();
		case 3:
			return getFIELD3_FROMAPP();
		case 4:
			return getFIELD4_FROMAPP();
		case 5:
			return getFIELD5_FROMAPP();
		case 6:
			return getFIELD6_FROMAPP();
		case 7:
			return getFIELD7_FROMAPP();
		case 8:
			return getFIELD8_FROMAPP();
		case 9:
			return getFIELD9_FROMAPP();
		case 10:
			return getFIELD10_FROMAPP();
		}
		
		return false;
	}
	
	/**
	 * Out-of-range positions are ignored.
	 */
	public void setFIELD_FROMAPP(int position, boolean value) {
		
		switch (position) {
		case 1:
			setFIELD1_FROMAPP(value);
			break;
		case 2:
			setFIELD2_FROMAPP(value);
			break;
		case 3:
			setFIELD3_FROMAPP(value);
			break;
		case 4:
			setFIELD4_FROMAPP(value);
			break;
		case 5:
			setFIELD5_FROMAPP(value);
			break;
		case 6:
			setFIELD6_FROMAPP(value);
			break;
		case 7:
			setFIELD7_FROMAPP(value);
			break;
		case 8:
			setFIELD8_FROMAPP(value);
			break;
		case 9:
			setFIELD9_FROMAPP(value);
			break;
		case 10:
			setFIELD10_FROMAPP(value);
			break;
		}
	}
	
	/**
	 * Builds a fresh product linked to the given checklist and item. With a null oldProduct it
	 * returns an empty Product and ignores both GUID arguments. Names, values, flags and
	 * quantities are not copied, so quantities start at 0.
	 */
	public static Product initFromOldProduct(Product oldProduct, String checklistGuid, String itemGuid)
	{
		Product p = new Product();
		
		if(oldProduct!=null)
		{
			p.PRODUCT_ID = oldProduct.PRODUCT_ID;
			p.FIELD1 = oldProduct.FIELD1;
			p.FIELD2 = oldProduct.FIELD2;
			p.FIELD3 = oldProduct.FIELD3;
			p.FIELD4 = oldProduct.FIELD4;
			p.FIELD5 = oldProduct.FIELD5;
			p.FIELD6 = oldProduct.FIELD6;
			p.FIELD7 = oldProduct.FIELD7;
			p.FIELD8 = oldProduct.FIELD8;
			p.FIELD9 = oldProduct.FIELD9;
			p.FIELD10 = oldProduct.FIELD10;
			p.BARCODE = oldProduct.BARCODE;
			// Each date setter stamps DATE_MODIFIED again, so after these three calls it holds the
			// time taken inside setDATE_DELETED.
			p.setDATE_CREATED(Calendar.getInstance().getTimeInMillis()+"");
			p.setDATE_MODIFIED(Calendar.getInstance().getTimeInMillis()+"");
			p.setDATE_DELETED(null);
			// A new random UUID gives the copy its own identity apart from oldProduct. Assigning
			// the fields directly, rather than through the setters, avoids further DATE_MODIFIED
			// stamps.
			p.S_PRODUCT_GUID = UUID.randomUUID().toString();
			p.S_CHECKLIST_GUID = checklistGuid;
			p.S_ITEM_GUID = itemGuid;
		}
		
		return p;
	}

	public int getQTA_INSPECTED() {
		return QTA_INSPECTED;
	}

	/**
	 * The quantity setters store the int with no range check and no DATE_MODIFIED stamp;
	 * valueForQueries writes them to the QTA_* columns.
	 */
	public void setQTA_INSPECTED(int qTA_INSPECTED) {
		QTA_INSPECTED = qTA_INSPECTED;

	}

	public int getQTA_BATCH() {
		return QTA_BATCH;
	}

	public void setQTA_BATCH(int qTA_BATCH) {
		QTA_BATCH = qTA_BATCH;

	}

	public int getQTA_NC() {
		return QTA_NC;
	}

	public void setQTA_NC(int qTA_NC) {
		QTA_NC = qTA_NC;

	}
	
	
}
