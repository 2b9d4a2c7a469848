/*
 * Reads a separate follow-up SQLite database, whose path comes from the "_db_followup_path"
 * preference, and turns its rows into model objects. Typed getters read a column by name and fall
 * back to a default when the column is missing or unreadable. Model constructors receive both the
 * cursor and this manager. Each table reader runs one query through transSelect or simpleSelect
 * and builds one object per row. CopyFollowUpToMainDB chains the dt_s_* readers and hands each
 * non-empty list to a DBManager to save.
 */
package com.jalvimex.sqlite;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.jalvimex.act.base.ActBase;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Checklist_Attachments;
import com.jalvimex.model.Destinatario;
import com.jalvimex.model.Difetti;
import com.jalvimex.model.Item;
import com.jalvimex.model.Item_Attachments;
import com.jalvimex.model.Itemanswers;
import com.jalvimex.model.Product;
import com.jalvimex.model.S_Attachments;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Signatures;
import com.jalvimex.model.Topic;
import com.jalvimex.util.AppLog;
import com.jalvimex.util.AppUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBManagerFollowUp {
	/**
	 * All readers call getReadableDatabase on this helper, which keeps returning the same open
	 * database until closeDB closes it.
	 */
	private DBHelper dbhelper;

	/**
	 * Only the helper is built here. No database is opened until a reader method or closeDB calls
	 * getReadableDatabase.
	 */
	public DBManagerFollowUp(ActBase act) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		String DBPATH = prefs.getString("_db_followup_path", "");
		this.dbhelper = new DBHelper(act, DBPATH);
	}

	public void closeDB(){
		// Checking the file first keeps getReadableDatabase from creating an empty database just
		// so it can be closed.
		if (this.dbhelper.fileExists()) {
			SQLiteDatabase db = this.dbhelper.getReadableDatabase();
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Both outcomes go through AppUtil.formatStringDateForService. A missing column or an
	 * unparsable value gives the AppUtil.nullDateVal() default. A parsed value gives its epoch
	 * milliseconds as a decimal string.
	 */
	public String getDateTime(Cursor cursor, String field) {
		String s = "";
		int idx = cursor.getColumnIndex(field);
		s = AppUtil.nullDateVal();
		if(idx < 0) return AppUtil.formatStringDateForService(s);
		// A NULL column makes parse throw; the empty catch absorbs it, so the null-date default is
		// returned.
		try {
			String value = cursor.getString(idx);
			ParsePosition pp = new ParsePosition(0);
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss ZZZZZ");
			Date parsed = formatter.parse(value, pp);
			// A failed parse leaves pp's index at 0, so the second pattern, without a zone, starts
			// again from the beginning of the same text.
			if (parsed == null) {
				formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				parsed = formatter.parse(value, pp);
			}
			if (parsed != null) {
				s = Long.toString(parsed.getTime());
			}
		} catch (Exception e) {
		}
		return AppUtil.formatStringDateForService(s);
	}

	/**
	 * BLOB bytes are decoded as UTF-16, and Java reads bytes without a byte-order mark as
	 * big-endian. TEXT is returned as stored. A missing column, NULL, or an integer or float
	 * column all yield an empty string. A read error is logged and also leaves the result empty.
	 */
	public String getString(Cursor cursor, String field){
		String res = "";
		int idx = cursor.getColumnIndex(field);
		if(idx < 0) return res;
		switch (cursor.getType(idx)) {
		case Cursor.FIELD_TYPE_BLOB:
			try {
				byte[] a = cursor.getBlob(idx);
				String s = new String(a, "UTF-16");
				res = s;
			}catch (Exception ex){
				AppLog.d("", ex.getMessage());
			}
			break;
		case Cursor.FIELD_TYPE_STRING:
			try {
				res = cursor.getString(idx);
			}catch (Exception ex){
				AppLog.d("", ex.getMessage());
			}
			break;
		default:
			res = "";
			break;
		}
		return res;
	}
	/**
	 * A missing column or a failed read returns 0, and SQLite cursors also report NULL as 0.
	 */
	public int getInt(Cursor cursor, String field){
		int res = 0;
		int idx = cursor.getColumnIndex(field);
		if(idx < 0) return res;
		try {
			res = cursor.getInt(idx);
		}catch (Exception ex){
		}
		return res;
	}

	/**
	 * Any positive integer counts as true. Zero, negatives, a missing column or a failed read give
	 * false. For example, 2 gives true and -1 gives false.
	 */
	public Boolean getBool(Cursor cursor, String field){
		Boolean res = false;
		int idx = cursor.getColumnIndex(field);
		if(idx < 0) return res;
		try {
			int val = cursor.getInt(idx);
			res =  val > 0;
			if (val > 0) {
				res = true;
			}else{
				res = false;
			}
		}catch (Exception ex){
		}
		return res;
	}

	/**
	 * Same fallbacks as getInt, with 0.0 as the default.
	 */
	public double getDouble(Cursor cursor, String field){
		double res = 0D;
		int idx = cursor.getColumnIndex(field);
		if(idx < 0) return res;
		try {
			res = cursor.getDouble(idx);
		}catch (Exception ex){
		}
		return res;
	}

	/**
	 * The transaction is marked successful and ended before the cursor is returned. The finally
	 * block ends it even if rawQuery throws, so no transaction is left open on the database. The
	 * caller must close the returned cursor.
	 */
	public Cursor transSelect(SQLiteDatabase db, String query){
		Cursor cursor = null;
		new Date();
		db.beginTransaction();
		try {
			cursor = db.rawQuery(query, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return cursor;
	}

	/**
	 * Same as transSelect but with no transaction; the caller must close the returned cursor.
	 */
	public Cursor simpleSelect(SQLiteDatabase db, String query){
		Cursor cursor = null;
		cursor = db.rawQuery(query, null);
		return cursor;
	}

	/**
	 * Every reader below follows the same pattern. It runs the query, builds one model per row
	 * while moveToNext advances, and then closes the cursor. An empty table gives an empty list.
	 */
	public ArrayList<CheckList> CHECKLIST_getAll(){
		ArrayList<CheckList> list = new ArrayList<>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = transSelect(db, "SELECT * FROM dt_s_checklists");
		if (cursor.moveToFirst()) {
			do {
				CheckList obj = new CheckList(cursor, this);
				list.add(obj);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	public ArrayList<Sheet> SHEETS_getAll(){
		ArrayList<Sheet> list = new ArrayList<>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = transSelect(db, "SELECT * FROM dt_s_sheets");
		if (cursor.moveToFirst()) {
			do {
				Sheet obj = new Sheet(cursor, this);
				list.add(obj);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	/**
	 * Reads dt_sheets, not dt_s_sheets. It places the int directly into the SQL text and returns
	 * rows in ascending SORTNUMBER order.
	 */
	public List<Sheet> SHEETS_getAllForCheckListId(int checkListId) {
		List<Sheet> list = new ArrayList<Sheet>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = transSelect(db, "SELECT * FROM dt_sheets WHERE CHECKLIST_ID = " + checkListId + " ORDER BY SORTNUMBER ASC;");
		if (cursor.moveToFirst()) {
			do {
				Sheet sheet = new Sheet(cursor, this);
				list.add(sheet);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	public List<Sheet> SHEETS_getAllForCheckListGuid(String guid) {
		List<Sheet> list = new ArrayList<Sheet>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// sqlEscapeString wraps the guid in single quotes and doubles any quote inside it.
		// String.valueOf turns a null guid into the text "null", so such a call matches only rows
		// holding that literal text.
		Cursor cursor = transSelect(db, "SELECT * FROM dt_s_sheets WHERE S_CHECKLIST_GUID = " + DatabaseUtils.sqlEscapeString(String.valueOf(guid)) + " ORDER BY SORTNUMBER ASC;");
		if (cursor.moveToFirst()) {
			do {
				Sheet sheet = new Sheet(cursor, this);
				list.add(sheet);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	/**
	 * The topic, item and answer readers use simpleSelect, while the checklist, sheet, recipient,
	 * product, defect and attachment readers use transSelect.
	 */
	public ArrayList<Topic> TOPICS_getAll(){
		ArrayList<Topic> list = new ArrayList<>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = simpleSelect(db, "SELECT * FROM dt_s_topics");
		if (cursor.moveToFirst()) {
			do {
				Topic obj = new Topic(cursor, this);
				list.add(obj);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	/**
	 * Each id-based reader queries a dt_* table, and each guid-based reader queries the matching
	 * dt_s_* table. Both kinds sort by SORTNUMBER.
	 */
	public List<Topic> TOPICS_getAllForSheetId(int sheetId) {
		List<Topic> list = new ArrayList<Topic>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = simpleSelect(db, "SELECT * FROM dt_topics WHERE SHEET_ID = " + sheetId + " ORDER BY SORTNUMBER ASC;");
		if (cursor.moveToFirst()) {
			do {
				Topic topic = new Topic(cursor, this);
				list.add(topic);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	public List<Topic> TOPICS_getAllForSheetGuid(String sheetGuid) {
		List<Topic> list = new ArrayList<Topic>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// The guid is quoted with sqlEscapeString in the same way as in
		// SHEETS_getAllForCheckListGuid.
		Cursor cursor = simpleSelect(db, "SELECT * FROM dt_s_topics WHERE S_SHEET_GUID = " + DatabaseUtils.sqlEscapeString(String.valueOf(sheetGuid)) + " ORDER BY SORTNUMBER ASC");
		if (cursor.moveToFirst()) {
			do {
				Topic topic = new Topic(cursor, this);
				list.add(topic);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	public ArrayList<Item> ITEM_getAll(){
		ArrayList<Item> list = new ArrayList<>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = simpleSelect(db, "SELECT * FROM dt_s_items");
		if (cursor.moveToFirst()) {
			do {
				Item obj = new Item(cursor, this);
				list.add(obj);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	/**
	 * topicSId is compared against TOPIC_ID in dt_items, not against a guid column.
	 */
	public List<Item> ITEMS_getAllForTopicId(int topicSId) {
		List<Item> list = new ArrayList<Item>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = simpleSelect(db, "SELECT * FROM dt_items WHERE TOPIC_ID = " + topicSId + " ORDER BY SORTNUMBER ASC;");
		if (cursor.moveToFirst()) {
			do {
				Item item = new Item(cursor, this);
				list.add(item);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	public List<Item> ITEMS_getAllForTopicGuid(String topicGuid) {
		List<Item> list = new ArrayList<Item>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = simpleSelect(db, "SELECT * FROM dt_s_items WHERE S_TOPIC_GUID = " + DatabaseUtils.sqlEscapeString(String.valueOf(topicGuid)) + " ORDER BY SORTNUMBER ASC;");
		if (cursor.moveToFirst()) {
			do {
				Item item = new Item(cursor, this);
				list.add(item);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	public ArrayList<Itemanswers> ITEMANSWERS_getAll(){
		ArrayList<Itemanswers> list = new ArrayList<>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = simpleSelect(db, "SELECT * FROM dt_s_itemanswers");
		if (cursor.moveToFirst()) {
			do {
				Itemanswers obj = new Itemanswers(cursor, this);
				list.add(obj);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	/**
	 * itemSId is compared against ITEM_ID in dt_itemanswers, and rows come back in SORTNUMBER
	 * order.
	 */
	public List<Itemanswers> ITEMANSWERS_getAllForItemId(int itemSId) {
		List<Itemanswers> list = new ArrayList<Itemanswers>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = simpleSelect(db, "SELECT * FROM dt_itemanswers WHERE ITEM_ID = " + itemSId + " ORDER BY SORTNUMBER ASC;");
		if (cursor.moveToFirst()) {
			do {
				Itemanswers itemAnswer = new Itemanswers(cursor, this);
				list.add(itemAnswer);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	public List<Itemanswers> ITEMANSWERS_getAllForItemGuid(String itemGuid) {
		List<Itemanswers> list = new ArrayList<Itemanswers>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = simpleSelect(db, "SELECT * FROM dt_s_itemanswers WHERE S_ITEM_GUID = " + DatabaseUtils.sqlEscapeString(String.valueOf(itemGuid)) + " ORDER BY SORTNUMBER ASC;");
		if (cursor.moveToFirst()) {
			do {
				Itemanswers itemAnswer = new Itemanswers(cursor, this);
				list.add(itemAnswer);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	public List<Destinatario> DESTS_getAllForCheckListGuid(String guid) {
		List<Destinatario> list = new ArrayList<Destinatario>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// Only Destinatario rows tied to the checklist itself are returned. S_ITEM_GUID must be
		// NULL or empty, so rows that name an item in the same checklist are left out.
		Cursor cur = transSelect(db,"SELECT * FROM dt_s_destinatari WHERE (S_ITEM_GUID IS NULL OR S_ITEM_GUID  = '') AND S_CHECKLIST_GUID = " + DatabaseUtils.sqlEscapeString(String.valueOf(guid)) + ";");
		if (cur.moveToFirst()) {
			do {
				Destinatario dst = new Destinatario(cur, this);
				list.add(dst);
			} while (cur.moveToNext());
			cur.close();
		}
		cur.close();
		return list;
	}

	public ArrayList<Signatures> SIGNATURES_getAllForCheckListGuid(String guid) {
		ArrayList<Signatures> list = new ArrayList<>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// Sorted by SIGNATURE_ID rather than by SORTNUMBER.
		Cursor cursor = simpleSelect(db, "SELECT * FROM dt_s_signatures WHERE S_CHECKLIST_GUID = " + DatabaseUtils.sqlEscapeString(String.valueOf(guid))
				+ " ORDER BY SIGNATURE_ID ASC");
		if (cursor.moveToFirst()) {
			do {
				Signatures obj = new Signatures(cursor, this);
				list.add(obj);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	public ArrayList<Product> get_all_s_products() {
		ArrayList<Product> list = new ArrayList<>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = transSelect(db, "SELECT * FROM dt_s_products");
		if (cursor.moveToFirst()) {
			do {
				Product prod = new Product(cursor, this);
				list.add(prod);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	/**
	 * Reads dt_s_itemdefects, and each row becomes one Difetti object.
	 */
	public ArrayList<Difetti> get_all_s_defects() {
		ArrayList<Difetti> list = new ArrayList<>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = transSelect(db, "SELECT * FROM dt_s_itemdefects");
		if (cursor.moveToFirst()) {
			do {
				Difetti defect = new Difetti(cursor, this);
				list.add(defect);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	/**
	 * Reads dt_s_attachments, the table that CopyFollowUpToMainDB copies.
	 */
	public ArrayList<S_Attachments> Item_s_attachments_getAll() {
		ArrayList<S_Attachments> list = new ArrayList<>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = transSelect(db, "SELECT * FROM dt_s_attachments");
		if (cursor.moveToFirst()) {
			do {
				S_Attachments att = new S_Attachments(cursor, this);
				list.add(att);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	/**
	 * Reads dt_item_attachments, a dt_* table, unlike Item_s_attachments_getAll.
	 */
	public ArrayList<Item_Attachments> Item_attachments_getAll() {
		ArrayList<Item_Attachments> list = new ArrayList<>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = transSelect(db, "SELECT * FROM dt_item_attachments");
		if (cursor.moveToFirst()) {
			do {
				Item_Attachments att = new Item_Attachments(cursor, this);
				list.add(att);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	public ArrayList<Checklist_Attachments> Checklist_Attachments_getAll() {
		ArrayList<Checklist_Attachments> list = new ArrayList<>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = transSelect(db, "SELECT * FROM dt_checklist_attachments");
		if (cursor.moveToFirst()) {
			do {
				Checklist_Attachments att = new Checklist_Attachments(cursor, this);
				list.add(att);
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
		return list;
	}

	/**
	 * Copies tables in a fixed order: checklists, sheets, topics, items, answers, products,
	 * defects, then dt_s_attachments. Each step reads the whole dt_s_* table into memory first. An
	 * empty list skips its save call, so DBManager receives only non-empty lists.
	 */
	public void CopyFollowUpToMainDB(DBManager db, String UID){
		//CHECKLIST
		ArrayList<CheckList> list = CHECKLIST_getAll();
		if (list.size() > 0) {
			db.Checklist_save(list);
		}
		ArrayList<Sheet> sheets = SHEETS_getAll();
		if (sheets.size() > 0) {
			db.Sheet_save(sheets);
		}
		ArrayList<Topic> topics = TOPICS_getAll();
		if (topics.size() > 0) {
			db.Topic_save(topics);
		}
		ArrayList<Item> items = ITEM_getAll();
		if (items.size() > 0){
			db.Item_save(items);
		}
		ArrayList<Itemanswers> itemanswers = ITEMANSWERS_getAll();
		if (itemanswers.size() > 0) {
			db.Itemanswers_save(itemanswers);
		}
		ArrayList<Product> prods = get_all_s_products();
		if (prods.size() > 0) {
			db.S_PROD_save(prods);
		}
		ArrayList<Difetti> defects = get_all_s_defects();
		if (defects.size() > 0){
			db.S_DEFECTS_save(defects);
		}
		ArrayList<S_Attachments> att = Item_s_attachments_getAll();
		if (att.size() > 0){
			db.S_Attachments_save(att);
		}
	}


}
