/*
 * Gives the app one gateway to a single SQLite file, reading template tables (dt_checklists,
 * dt_sheets, dt_topics, dt_items and their relations) and the dt_s_ tables, which hold filled-in
 * surveys keyed by GUID, and writing model objects back. Each model type is built by handing a
 * cursor and this manager to its constructor, and the getString, getInt, getBool, getDouble and
 * getDateTime helpers read columns by name so that an absent column yields a default instead of an
 * error. Most writes run in one transaction per call and take their columns from the model's
 * valueForQueries. A stored survey is a tree of checklist, sheets, topics, items and answers, with
 * destinatari, signatures, products and item defects attached by GUID. Several deletions are soft:
 * they stamp DATE_DELETED, and readers that filter on DATE_DELETED IS NULL then stop returning the
 * row.
 */
package com.jalvimex.sqlite;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalvimex.act.base.ActBase;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CausaRadice;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Checklist_Attachments;
import com.jalvimex.model.Contact;
import com.jalvimex.model.Delegations;
import com.jalvimex.model.Destinatario;
import com.jalvimex.model.Difetti;
import com.jalvimex.model.DifettiNome;
import com.jalvimex.model.Item;
import com.jalvimex.model.Item_Attachments;
import com.jalvimex.model.Itemanswers;
import com.jalvimex.model.Modules;
import com.jalvimex.model.Product;
import com.jalvimex.model.S_Attachments;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Signatures;
import com.jalvimex.model.Topic;
import com.jalvimex.model.User;
import com.jalvimex.util.AppLog;
import com.jalvimex.util.AppUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The only state held is the helper and the file name read at construction; every method asks
 * dbhelper for a database on each call instead of keeping one, and every returned cursor is closed
 * by the method that opened it.
 */
public class DBManager
{
    private DBHelper dbhelper;

    /**
     * Path read once in the constructor; assigning a new value later does not change the file
     * dbhelper was created with, because the helper received the string at construction.
     */
    public String filename;

    /**
     * The ActBase is used as the Android Context both for the default shared preferences and for
     * the helper.
     */
    public DBManager(ActBase actbase)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(actbase);

        // Key _db_path in the default preferences; when it was never written the empty default is
        // passed on to DBHelper as it is.
        filename = settings.getString("_db_path", "");

        dbhelper = new DBHelper(actbase, filename);
    }

    public void closeDB()
    {
        // Closing is attempted only when the helper reports that the file exists, so calling this
        // before the database was ever created does nothing.
        if (dbhelper.fileExists())
        {
            SQLiteDatabase sql = dbhelper.getReadableDatabase();

            if (sql != null)
            {
                // The isOpen check avoids calling close on a connection that was already closed.
                if (sql.isOpen())
                {
                    sql.close();
                }
            }
        }
    }

    /**
     * Converts a text date column to epoch milliseconds as a string and passes it through
     * AppUtil.formatStringDateForService; when the column is absent, null or unparseable, the same
     * formatting is applied to AppUtil.nullDateVal() instead, so callers always receive the
     * formatted form.
     */
    public String getDateTime(Cursor cursor, String fieldName)
    {
		int col = cursor.getColumnIndex(fieldName);
		
		String ret = AppUtil.nullDateVal();
		
		if (col < 0)
		{
			return AppUtil.formatStringDateForService(ret);
		}
		
		try
		{
			// A null column value makes parse throw, which the empty catch absorbs, leaving ret at
			// the null-date value.
			String dateString = cursor.getString(col);
			
	         ParsePosition pos = new ParsePosition(0);
	         // The first pattern expects day/month/year, a 24-hour time and a trailing zone offset
	         // after a space.
	         SimpleDateFormat simpledateformat1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss ZZZZZ");
	         
	         Date stringDate = simpledateformat1.parse(dateString, pos);
	         
	         // On failure parse returns null and leaves pos at index 0, so the second attempt
	         // scans the same text from its start, this time without the zone part.
	         if (stringDate == null)
	         {
	            simpledateformat1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	            
	            // Without a zone in the text, this pattern reads the time in the device's default
	            // time zone.
	            stringDate = simpledateformat1.parse(dateString, pos);
	         }

		     // Only a successful parse replaces the default; getTime gives milliseconds since the
		     // epoch, so the stored text becomes a plain number string before formatting.
		     if (stringDate != null)
		     {
    			ret = Long.toString(stringDate.getTime());
		     }
		}
		catch (Exception e)
		{
		}
		
		ret = AppUtil.formatStringDateForService(ret);
		
		return ret;
    }

    /**
     * Returns text only for BLOB and TEXT columns; integer, float and NULL columns come back as an
     * empty string, as does a missing column.
     */
    public String getString(Cursor cursor, String fieldName)
    {
        int col = cursor.getColumnIndex(fieldName);

        if (col < 0)
        {
            return "";
        }

        String ret = "";

        int type = cursor.getType(col); 

        // Cursor.FIELD_TYPE_BLOB is 4; the bytes are decoded as UTF-16 text, and a decoding error
        // is logged while ret stays empty.
        if (type == 4) // BLOB
        {
        	try
        	{
        		ret = new String(cursor.getBlob(col), "UTF-16");	
        	}
        	catch (Exception e)
        	{
                AppLog.d("", e.getMessage());
        	}
        }
        else if (type == 3) // STRING
        {        	
        	try
        	{
        		// Cursor.FIELD_TYPE_STRING is 3; a read error is logged and the empty string kept.
        		ret = cursor.getString(col);
        	}
        	catch (Exception e)
        	{
                AppLog.d("", e.getMessage());
        	}
        }

        return ret;
    }

    /**
     * A missing column and a failed read both give 0, so a caller cannot tell a stored 0 from an
     * absent value.
     */
    public int getInt(Cursor cursor, String fieldName)
    {
        int col = cursor.getColumnIndex(fieldName);

        if (col < 0)
        {
            return 0;
        }

        int ret = 0;

        try
        {
            ret = cursor.getInt(col);
        }
        catch (Exception e)
        {
        }

        return ret;
    }

    /**
     * True only for a stored integer above 0: 2 gives true, while 0, -1, a missing column or a
     * failed read give false.
     */
    public Boolean getBool(Cursor cursor, String fieldName)
    {
        int col = cursor.getColumnIndex(fieldName);

        if (col < 0)
        {
            return false;
        }

        Boolean ret = false;

        try
        {
            ret = (cursor.getInt(col) > 0) ? true : false;
        }
        catch (Exception e)
        {
        }

        return ret;
    }

    /**
     * Same defaulting as getInt: a missing column or a failed read returns 0.0.
     */
    public double getDouble(Cursor cursor, String fieldName)
    {
        int pos = cursor.getColumnIndex(fieldName);

        if (pos < 0)
        {
            return 0.00d;
        }

        double ret = 0.00d;

        try
        {
            ret = cursor.getDouble(pos);
        }
        catch (Exception e)
        {
        }

        return ret;
    }


    /**
     * Runs rawQuery between beginTransaction and endTransaction and hands back the open cursor,
     * which the caller must close. If rawQuery throws, the finally still ends the transaction
     * without marking it successful, and the exception propagates.
     */
    public Cursor transSelect(SQLiteDatabase db, String query)
    {
    	new Date();
    	
    	db.beginTransaction();

        Cursor cursor = null;
        
        try
        {
            cursor = db.rawQuery(query, null);
            
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        return cursor;
    }
    
    /**
     * Same as transSelect without a transaction; the topic, item, answer and signature readers
     * below use this form.
     */
    public Cursor simpleSelect(SQLiteDatabase db, String query)
    {
        Cursor cursor = null;
        
        cursor = db.rawQuery(query, null);            
            
        return cursor;
    }

    
    /**
     * Placeholder form: each ? in query is bound, in order, to the matching entry of args, so
     * values are not spliced into the SQL text.
     */
    private Cursor transSelect(SQLiteDatabase db, String query, String[] args)
    {
        db.beginTransaction();

        Cursor cursor = null;

        try
        {
            cursor = db.rawQuery(query, args);

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        return cursor;
    }

    private Cursor simpleSelect(SQLiteDatabase db, String query, String[] args)
    {
        return db.rawQuery(query, args);
    }

    public void TABLES_getAll()
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
 
        Cursor cursor = simpleSelect(db, "SELECT name FROM sqlite_master WHERE type='table'");
        
        if (cursor.moveToFirst() != true)
        {
        	return;
        }

        while (cursor.isAfterLast() != true) 
        {
            String tblname = cursor.getString(cursor.getColumnIndex("name"));
            
            Cursor c = transSelect(db, "SELECT * FROM " + tblname + " LIMIT 1");
            
            String[] fieldName = c.getColumnNames();
            
            String fields = new String();
            
            for(String s : fieldName)
            {
                if (fields == null)
                {
                	fields = "";
                }
                
                fields += s + ", ";
            }
 
            cursor.moveToNext();   
        }

        cursor.close();
    }


    /**
     * Builds one User per row of dt_users in USER_NAME order; an empty table gives an empty list.
     */
    public ArrayList<User> USERS_getAll()
    {
    	ArrayList<User> values = new ArrayList<User>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_users ORDER BY USER_NAME ASC";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new User(cursor, this));
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }


    /**
     * The GUID is bound as a parameter and a Delegations object is built from the row the cursor
     * sits on after moveToFirst.
     */
    public Delegations DELEGATIONS_getByGuid(String checklistGuid)
    {
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_delegations WHERE S_CHECKLIST_GUID = ?";
 
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(checklistGuid) });
        
        Delegations delegation = null;
                
        if (cursor != null)
        {
            cursor.moveToFirst();
            
            delegation = new Delegations(cursor, this);

            cursor.close();
            
            return delegation;
        }
        
        cursor.close();
        
        return null;
    }


    /**
     * One Modules object per row of dt_modules, in CONFIGURATION_ID order.
     */
    public ArrayList<Modules> MODULES_getAll()
    {
    	ArrayList<Modules> values = new ArrayList<Modules>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_modules ORDER BY CONFIGURATION_ID ASC";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Modules(cursor, this));
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }


    /**
     * Loads every calendar entry and then re-sorts the list in memory, so the final order is set
     * by the comparator below rather than by the ORDER BY.
     */
    public ArrayList<Calendario> CALENDARIO_getAll()
    {
    	ArrayList<Calendario> values = new ArrayList<Calendario>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();

        String query = "SELECT * FROM dt_calendario ORDER BY DATA_ISPEZIONE ASC";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Calendario(cursor, this));
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        // sort by inspection date, oldest first
        Collections.sort(values, new Comparator<Calendario>()
        {
            @Override
            public int compare(Calendario cal1, Calendario cal2)
            {
            	try
            	{
	        		// DATA_ISPEZIONE is read as a whole number of epoch milliseconds, so "900"
	        		// sorts before "1000" even though text ordering would put "1000" first.
	        		long date1dt = Long.parseLong(cal1.getDATA_ISPEZIONE());
	            	long date2dt = Long.parseLong(cal2.getDATA_ISPEZIONE());
	
	            	java.sql.Date date1 = new java.sql.Date(date1dt);
	            	java.sql.Date date2 = new java.sql.Date(date2dt);

	            	if (date1.before(date2))
	            	{
	            		return -1;
	            	}
	            	
	            	if (date1.after(date2))
	            	{
	            		return 1;
	            	}
	            	
	            	return 0;
            	}
            	catch (Exception e)
            	{
            		// When either date is null or not a whole number, parseLong throws and the
            		// pair counts as equal, so such entries are not moved relative to their
            		// partner.
            		return 0;
            	}
            }
        });
        
        return values;
    }

    /**
     * Stamps the entry with the current time before valueForQueries is called, so the new
     * DATE_MODIFIED is part of the update; the row is matched by ISPEZIONE_ID.
     */
    public void CALENDARIO_update(Calendario cal)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {
        	cal.setDATE_MODIFIED("" + Calendar.getInstance().getTimeInMillis());
        	
        	db.update("dt_calendario", cal.valueForQueries(), "ISPEZIONE_ID=?", new String[] { String.valueOf(cal.getISPEZIONE_ID()) });
        
            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

    /**
     * Writes only DATE_MODIFIED and S_CHECKLIST_STATUS, on every calendar row that carries the
     * given survey GUID; all other columns stay as they are.
     */
    public void CALENDARIO_updateStatus(String guid, int status)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {
        	ContentValues values = new ContentValues();
        	
        	// The current time goes through formatStringDateForService and then dbDateTime, the
        	// same chain the soft-delete methods use for their timestamps.
        	values.put("DATE_MODIFIED", AppUtil.dbDateTime(AppUtil.formatStringDateForService("" + Calendar.getInstance().getTimeInMillis())));

        	values.put("S_CHECKLIST_STATUS", status);
        	
            db.update("dt_calendario", values, "S_CHECKLIST_GUID=?", new String[] { guid });
        
            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

     
    /**
     * Any exception, including one raised while opening the database, returns whatever contacts
     * were collected so far, which may be none.
     */
    public ArrayList<Contact> CONTACTS_getAll()
    {
    	ArrayList<Contact> values = new ArrayList<Contact>();
    	
    	try
    	{
	    	SQLiteDatabase db = dbhelper.getReadableDatabase();
	        
	        String query = "SELECT * FROM dt_contacts";
	 
	        Cursor cursor = transSelect(db, query);
	        
	        if (cursor.moveToFirst())
	        {
	            do 
	            {
	                values.add(new Contact(cursor, this));   
	            } while (cursor.moveToNext()); 
	        
	            cursor.close();   
	        }
	
	        cursor.close();
    	}
        catch (Exception e)
        {
        	return values;
        }

        return values;
    }


    /**
     * Looks up one contact by CONTACT_ID, with the id spliced into the SQL as a number; any
     * exception leads to null.
     */
    public Contact CONTACTS_get(long id)
    {
    	try
    	{
	    	SQLiteDatabase db = dbhelper.getReadableDatabase();
	        
	        String query = "SELECT * FROM dt_contacts WHERE CONTACT_ID = " + id;
	 
	        Cursor cursor = transSelect(db, query);
	        
	        Contact contact = null;
	                
	        if (cursor != null)
	        {
	            cursor.moveToFirst();
	            
	            contact = new Contact(cursor, this);
	
	            cursor.close();
	            
	            return contact;
	        }
	        
	        cursor.close();
    	}
        catch (Exception e)
        {
        }
        
        return null;
    }


    /**
     * Only template checklists without DATE_DELETED are considered; the CheckList is built from
     * the row the cursor sits on after moveToFirst.
     */
    public CheckList CHECKLISTS_getById(long id)
    {
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_checklists WHERE DATE_DELETED IS NULL AND CHECKLIST_ID = " + id;
 
        Cursor cursor = transSelect(db, query);
        
        CheckList list = null;
                
        if (cursor != null)
        {
            cursor.moveToFirst();
            
            list = new CheckList(cursor, this);

            cursor.close();
            
            return list;
        }
        
        cursor.close();
        
        return null;
    }

    
    /**
     * Same as CHECKLISTS_getById but matched by S_CHECKLIST_GUID, bound as a parameter.
     */
    public CheckList CHECKLISTS_getByGUID(String guid)
    {
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_checklists WHERE DATE_DELETED IS NULL AND S_CHECKLIST_GUID = ?";
 
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });
        
        CheckList list = null;
                
        if (cursor != null)
        {
            cursor.moveToFirst();
            
            list = new CheckList(cursor, this);

            cursor.close();
            
            return list;
        }
        
        cursor.close();
        
        return null;
    }


    /**
     * Substring match on TITLE: the text is wrapped in % and quoted by sqlEscapeString, so pump
     * becomes the literal '%pump%', and a % or _ inside the title also acts as a LIKE wildcard.
     * Only the first row is turned into a CheckList, and an exception from its constructor makes
     * the method return null.
     */
    public CheckList CHECKLISTS_getByTITLE(String title)
    {
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_checklists WHERE DATE_DELETED IS NULL AND TITLE LIKE " + DatabaseUtils.sqlEscapeString("%" + title + "%");
 
        Cursor cursor = transSelect(db, query);
        
        CheckList list = null;
                
        if (cursor != null)
        {
            cursor.moveToFirst();
            
            try
            {
        		list = new CheckList(cursor, this);
	
	            cursor.close();
	            
	            return list;
            }
            catch (Exception e)
            {
            	return null;
            }
        }
        
        cursor.close();
        
        return null;
    }

    
    /**
     * Non-deleted template checklists in SORTNUMBER order, one CheckList per row.
     */
    public ArrayList<CheckList> CHECKLISTS_getAll()
    {
    	ArrayList<CheckList> values = new ArrayList<CheckList>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_checklists WHERE DATE_DELETED IS NULL ORDER BY SORTNUMBER ASC";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new CheckList(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }

    
    /**
     * Returns the USER_ID of each dt_pda_responsibles row matching both the checklist and the
     * contact, in table order and with duplicates kept.
     */
    public ArrayList<Integer> AUTOPA_USER_ID(int CHECKLIST_ID, int CONTACT_ID)
    {
    	ArrayList<Integer> values = new ArrayList<Integer>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT USER_ID FROM dt_pda_responsibles WHERE CHECKLIST_ID = " + CHECKLIST_ID + " AND CONTACT_ID = " +  CONTACT_ID;
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	int userId = cursor.getInt(cursor.getColumnIndex("USER_ID"));
            	
            	values.add(Integer.valueOf(userId));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }


    /**
     * Every row of dt_item_attachments, with no filter.
     */
    public ArrayList<Item_Attachments> Item_attachments_getAll()
    {
        ArrayList<Item_Attachments> values = new ArrayList<Item_Attachments>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_item_attachments";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new Item_Attachments(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

    /**
     * Attachments of one template item, matched by ITEM_ID.
     */
    public ArrayList<Item_Attachments> Item_attachments_getById(long id)
    {
        ArrayList<Item_Attachments> values = new ArrayList<Item_Attachments>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_item_attachments WHERE ITEM_ID = " + id;
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
                values.add(new Item_Attachments(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

	
    /**
     * Inserts every attachment inside one transaction. insertOrThrow makes a failing row throw,
     * which skips setTransactionSuccessful, so endTransaction rolls back the rows already inserted
     * in this batch. Null or empty input does nothing.
     */
    public void Item_Attachments_save(List<Item_Attachments> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (values != null && values.size() > 0)
        {
            db.beginTransaction();
            try
            {
                for (Item_Attachments value : values)
                {
                	db.insertOrThrow("dt_item_attachments", null, value.valueForQueries());
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }

    
    /**
     * Every row of dt_s_attachments, soft-deleted ones included.
     */
    public ArrayList<S_Attachments> Item_s_attachments_getAll()
    {
        ArrayList<S_Attachments> values = new ArrayList<S_Attachments>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_attachments";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new S_Attachments(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }


    /**
     * Only attachments still without DATE_DELETED are returned, so rows marked by
     * S_ATTACHMENT_delete disappear from this list while staying in the table.
     */
    public ArrayList<S_Attachments> Item_s_attachments_getByGuid(String guid)
    {
        ArrayList<S_Attachments> values = new ArrayList<S_Attachments>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_attachments WHERE S_ITEM_GUID = ? AND DATE_DELETED IS NULL";
 
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new S_Attachments(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

	
    /**
     * Inserts one survey attachment in its own transaction; a null value does nothing, and a
     * failed insert throws after the rollback.
     */
    public void S_ATTACHMENT_save(S_Attachments value)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (value != null)
        {
            db.beginTransaction();
            try
            {
            	db.insertOrThrow("dt_s_attachments", null, value.valueForQueries());

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }


    /**
     * Soft delete: the row matched by S_ATTACHMENT_GUID stays in the table with DATE_MODIFIED and
     * DATE_DELETED set.
     */
    public void S_ATTACHMENT_delete(String attachmentID)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {
        	ContentValues values = new ContentValues();
        	
        	values.put("DATE_MODIFIED", AppUtil.dbDateTime(AppUtil.formatStringDateForService("" + Calendar.getInstance().getTimeInMillis())));
			
			// The clock is read separately for each column, so DATE_MODIFIED and DATE_DELETED can
			// differ by a millisecond.
			values.put("DATE_DELETED", AppUtil.dbDateTime(AppUtil.formatStringDateForService("" + Calendar.getInstance().getTimeInMillis())));

        	db.update("dt_s_attachments", values, "S_ATTACHMENT_GUID=?", new String[] { attachmentID });
        
            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

    
    /**
     * Bulk insert in one transaction, all-or-nothing on failure; null or empty input does nothing.
     */
    public void S_Attachments_save(List<S_Attachments> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (values != null && values.size() > 0)
        {
            db.beginTransaction();
            try
            {
                for (S_Attachments value : values)
                {
                	// allow only if parent exists
                	if (!AppUtil.isEmpty(value.getS_CHECKLIST_GUID()))
                	{
                		// Rows for which AppUtil.isEmpty is true on S_CHECKLIST_GUID are skipped
                		// without error instead of being inserted.
                		db.insertOrThrow("dt_s_attachments", null, value.valueForQueries());
                	}
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }

    
    /**
     * Every row of dt_checklist_attachments, with no filter.
     */
    public ArrayList<Checklist_Attachments> Checklist_Attachments_getAll()
    {
        ArrayList<Checklist_Attachments> values = new ArrayList<Checklist_Attachments>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_checklist_attachments";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new Checklist_Attachments(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

    /**
     * Attachments of one template checklist, matched by CHECKLIST_ID.
     */
    public ArrayList<Checklist_Attachments> Checklist_Attachments_getByChecklistId(long id)
    {
        ArrayList<Checklist_Attachments> values = new ArrayList<Checklist_Attachments>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_checklist_attachments WHERE CHECKLIST_ID = " + id;
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
                values.add(new Checklist_Attachments(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

	
    /**
     * Inserts all checklist attachments in one transaction; a failing row rolls the whole batch
     * back, and null or empty input does nothing.
     */
    public void Checklist_Attachments_save(List<Checklist_Attachments> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (values != null && values.size() > 0)
        {
            db.beginTransaction();
            try
            {
                for (Checklist_Attachments value : values)
                {
                    db.insertOrThrow("dt_checklist_attachments", null, value.valueForQueries());
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }


    /**
     * Reads dt_s_checklists without a DATE_DELETED filter and returns a CheckList from the last
     * matching row, or null when none match; SURVEYLISTS_updateOrInsertSurvey uses that null to
     * choose insert over update.
     */
    public CheckList SURVEYLISTS_getByGuid(String guid)
    {
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_checklists WHERE S_CHECKLIST_GUID = ?";
 
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });
        
        CheckList list = null;
                
        if (cursor.moveToFirst())
        {
            do 
            {
        		// Each pass replaces list, so with two rows for the same GUID the second one is
        		// returned.
        		list = new CheckList(cursor, this);
            } while (cursor.moveToNext()); 
        
            cursor.close();   

            return list;
        }

        cursor.close();

        return null;
    }
    
    
    /**
     * Non-deleted surveys, most recently modified first; the query is identical to
     * SURVEYLISTS_getAllActiveSurveys.
     */
    public ArrayList<CheckList> SURVEYLISTS_getAll()
    {
    	ArrayList<CheckList> values = new ArrayList<CheckList>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_checklists WHERE DATE_DELETED IS NULL ORDER BY DATE_MODIFIED DESC";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new CheckList(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }


    /**
     * Inserts surveys into dt_s_checklists in one transaction; any failing insert rolls back the
     * whole list, and null or empty input does nothing.
     */
    public void Checklist_save(List<CheckList> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (values != null && values.size() > 0)
        {
            db.beginTransaction();
            
            try
            {
                for (CheckList value : values)
                {
                	db.insertOrThrow("dt_s_checklists", null, value.valueForQueries());
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }

    
    /**
     * Counts non-deleted survey rows; COUNT of a column skips rows where S_CHECKLIST_GUID is NULL,
     * and the aggregate always yields one row.
     */
    public int SURVEYLISTS_getActiveCount()
    {
    	int ret = 0;
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT COUNT(S_CHECKLIST_GUID) AS rowcnt FROM dt_s_checklists WHERE DATE_DELETED IS NULL";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
        	ret = cursor.getInt(cursor.getColumnIndex("rowcnt"));
        
            cursor.close();   
    	}

        cursor.close();

        return ret;
    }
    
    
    /**
     * Non-deleted surveys, most recently modified first, one CheckList per row.
     */
    public ArrayList<CheckList> SURVEYLISTS_getAllActiveSurveys()
    {
    	ArrayList<CheckList> values = new ArrayList<CheckList>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_checklists WHERE DATE_DELETED IS NULL ORDER BY DATE_MODIFIED DESC";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new CheckList(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }


    /**
     * Non-deleted surveys whose status is not 1, oldest modification first; a row with a NULL
     * status is left out because NULL != 1 is not true in SQL.
     */
    public ArrayList<CheckList> SURVEYLISTS_getAllIncompleteSurveys()
    {
    	ArrayList<CheckList> values = new ArrayList<CheckList>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_checklists WHERE DATE_DELETED IS NULL AND S_CHECKLIST_STATUS != " + 1 + " ORDER BY DATE_MODIFIED ASC";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new CheckList(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }


    /**
     * Non-deleted surveys for one contact, matched on S_CONTACT_ID, newest modification first.
     */
    public ArrayList<CheckList> SURVEYLISTS_getAllActiveSurveysForContact(int cnt_id)
    {
    	ArrayList<CheckList> values = new ArrayList<CheckList>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_checklists WHERE DATE_DELETED IS NULL AND S_CONTACT_ID = " + cnt_id + " ORDER BY DATE_MODIFIED DESC";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new CheckList(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }


    /**
     * Finds a stored survey for the same template checklist and contact. With CHECKLIST_ID 5,
     * contact 12 and isComplete true, the WHERE ends with CHECKLIST_ID = 5 AND S_CONTACT_ID = 12
     * AND S_CHECKLIST_STATUS == 1.
     */
    public CheckList SURVEYLISTS_findSurveyStored(CheckList checklist, boolean isComplete)
    {
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        CheckList retCheckList = null;
        
        String query = "SELECT * FROM dt_s_checklists WHERE DATE_DELETED IS NULL AND CHECKLIST_ID = " + checklist.getCHECKLIST_ID();
        query += " AND S_CONTACT_ID = " + checklist.getS_CONTACT_ID();
        // isComplete picks == or != against 1; SQLite treats == as =, and a NULL status matches
        // neither branch.
        query += " AND S_CHECKLIST_STATUS" + (isComplete ? " == " : " != " ) + 1;        
               
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
			do 
			{
	        	// Later rows overwrite earlier ones, so the last row wins, and without ORDER BY
	        	// SQLite decides which row that is.
	        	retCheckList = new CheckList(cursor, this);
			} while (cursor.moveToNext()); 

        	cursor.close();
        }
        
        cursor.close();

        return retCheckList;
    }

    
    /**
     * Hard delete of one survey from six tables inside one transaction: checklist, sheets, topics,
     * items, destinatari and signatures, all matched by S_CHECKLIST_GUID. Rows in other survey
     * tables, such as dt_s_itemanswers, are left as they are.
     */
    public void SURVEYLISTS_deleteSurvey(CheckList checklist)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {
        	db.delete("dt_s_checklists", "S_CHECKLIST_GUID = ?", new String[] { String.valueOf(checklist.getS_CHECKLIST_GUID()) });
        	db.delete("dt_s_sheets", "S_CHECKLIST_GUID = ?", new String[] { String.valueOf(checklist.getS_CHECKLIST_GUID()) });
        	db.delete("dt_s_topics", "S_CHECKLIST_GUID = ?", new String[] { String.valueOf(checklist.getS_CHECKLIST_GUID()) });
        	db.delete("dt_s_items", "S_CHECKLIST_GUID = ?", new String[] { String.valueOf(checklist.getS_CHECKLIST_GUID()) });
       	 	db.delete("dt_s_destinatari", "S_CHECKLIST_GUID = ?", new String[] { String.valueOf(checklist.getS_CHECKLIST_GUID()) });
       	 	db.delete("dt_s_signatures", "S_CHECKLIST_GUID = ?", new String[] { String.valueOf(checklist.getS_CHECKLIST_GUID()) });
           
            db.setTransactionSuccessful();
        }
		finally
		{
		    db.endTransaction();
		}           
    }

    
    /**
     * Saves the whole in-memory survey tree, inserting it when its GUID is not yet in
     * dt_s_checklists and updating it otherwise, then saves signatures and destinatari in separate
     * transactions.
     */
    public void SURVEYLISTS_updateOrInsertSurvey(CheckList checklist, boolean saveDests)
    {
    	if (checklist.SHEETS == null)
    	{
    		// Loads the sheet tree first when SHEETS is null, because both branches below walk
    		// SHEETS, TOPICS, ITEMS and ITEMANSWERS.
    		checklist.loadSubItemsOnDemand(this);
    	}

    	List<Item> itemsWithDests = new ArrayList<Item>();

    	SQLiteDatabase db = dbhelper.getWritableDatabase();

    	db.beginTransaction();

    	try
    	{
    		// Stamped before valueForQueries runs so the stored row carries the new time.
    		checklist.setS_DATE_MODIFIED("" + Calendar.getInstance().getTimeInMillis());
    		
    		// Existence is checked through SURVEYLISTS_getByGuid, which ignores DATE_DELETED, so a
    		// soft-deleted survey is updated rather than inserted again.
    		if (SURVEYLISTS_getByGuid(checklist.getS_CHECKLIST_GUID()) == null)
    		{
    			// insert checklist
    			db.insertOrThrow("dt_s_checklists", null, checklist.valueForQueries());

    			// insert sheets
    			for (Sheet s : checklist.SHEETS)
    			{
    				// Parents are written before children; insertOrThrow turns any failed row into
    				// an exception, and the finally then rolls back the entire tree.
    				db.insertOrThrow("dt_s_sheets", null, s.valueForQueries());

                    // insert topics
                    for (Topic t : s.TOPICS)
                    {
                        db.insertOrThrow("dt_s_topics", null, t.valueForQueries());

                        // insert items
                        for (Item i : t.ITEMS)
                        {
                            db.insertOrThrow("dt_s_items", null, i.valueForQueries());

                            // insert answers
                            for (Itemanswers answer : i.ITEMANSWERS)
                            { 
                            	db.insertOrThrow("dt_s_itemanswers", null, answer.valueForQueries());
                            }
                        }
                    }
                }
    		}
    		else
    		{
    			// update checklist
    			db.update("dt_s_checklists", checklist.valueForQueries(), "S_CHECKLIST_GUID=?", new String[] { String.valueOf(checklist.getS_CHECKLIST_GUID()) });

    			// update sheets
    			for (Sheet s : checklist.SHEETS)
    			{
    				// On the update path each level is matched only by its own GUID; an object
    				// that exists in memory but has no row is not created, because an update
    				// touching zero rows raises no error.
    				db.update("dt_s_sheets", s.valueForQueries(), "S_SHEET_GUID=?", new String[] { String.valueOf(s.getS_SHEET_GUID()) });

                    // update topics
                    for (Topic t : s.TOPICS)
                    {
                    	db.update("dt_s_topics", t.valueForQueries(), "S_TOPIC_GUID=?", new String[] { String.valueOf(t.getS_TOPIC_GUID()) });

                        // update items
                        for (Item i : t.ITEMS)
                        {
                        	db.update("dt_s_items", i.valueForQueries(), "S_ITEM_GUID=?", new String[] { String.valueOf(i.getS_ITEM_GUID()) });

                            // update answers
                            for (Itemanswers answer : i.ITEMANSWERS)
                            {
                            	db.update("dt_s_itemanswers", answer.valueForQueries(), "S_ITEMANSWER_GUID=?", new String[] { String.valueOf(answer.getS_ITEMANSWER_GUID()) });

                            	// The item is added once for each of its answers, so an item with
                            	// three answers has its destinatari saved three times below, an
                            	// item with no answers is not saved, and the insert path adds no
                            	// items at all.
                            	itemsWithDests.add(i);
                            }
                        }
                    }
                }
    		}
    		
            db.setTransactionSuccessful();
        }
		finally
		{
		    db.endTransaction();
		}            	

	    if (checklist.SIGNATURES != null)
	    {
	    	// Runs after the tree has committed, in its own transaction, so a failure here leaves
	    	// the tree saved. Passing true means the stored signatures are always replaced, even
	    	// by an empty list.
	    	SIGNATURES_saveSignatures_ForCheckList(checklist.SIGNATURES, checklist.getS_CHECKLIST_GUID(), true);
	    }

        // saveDests is passed as isNew: when true the checklist-level destinatari are replaced
        // even by an empty list; when false a null or empty list leaves the stored ones untouched.
        DESTS_saveDests_ForCheckList(checklist.SR_DESTINATARI, checklist.getS_CHECKLIST_GUID(), saveDests);
        
        for (Item i: itemsWithDests)
        {
        	DESTS_saveDests_ForItem(i.SR_DESTINATARI, i.getS_ITEM_GUID());
        }        
    }


    /**
     * Writes only the checklist row and one sheet, both stamped with the same value nd so their
     * DATE_MODIFIED agree. Returns false when the sheet GUID is not in the in-memory checklist or
     * a write throws; the catch skips setTransactionSuccessful, so endTransaction in the finally
     * rolls both updates back.
     */
    public boolean SURVEYLISTS_updateSheet(CheckList checklist, String sheetGuid)
    {
    	Sheet sheet = checklist.getSheet(sheetGuid);
    	
    	if (sheet == null)
    	{
    		return false;
    	}
    	
		String nd = "" + Calendar.getInstance().getTimeInMillis();
		
		checklist.setS_DATE_MODIFIED(nd);
		sheet.setS_DATE_MODIFIED(nd);

    	SQLiteDatabase db = dbhelper.getWritableDatabase();

		db.beginTransaction();

		try
		{
            db.update("dt_s_checklists", checklist.valueForQueries(), "S_CHECKLIST_GUID = ?", new String[] { checklist.getS_CHECKLIST_GUID() } );
            // The sheet row is matched by both checklist GUID and sheet GUID.
            db.update("dt_s_sheets", sheet.valueForQueries(), "S_CHECKLIST_GUID = ? AND S_SHEET_GUID = ?", new String[] { checklist.getS_CHECKLIST_GUID(), sheet.getS_SHEET_GUID() } );

            db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.d("Errore salvataggio item", "errore salvataggio checklist " + checklist.getS_CHECKLIST_GUID() + " sheet guid: " + sheetGuid);

			return false;
		}
		finally
		{
		    db.endTransaction();
		}        	

		return true;
    }


    /**
     * Same scheme as SURVEYLISTS_updateSheet one level deeper: checklist, sheet and topic share
     * one timestamp and commit or roll back together, and a sheet or topic missing from memory
     * returns false before any database work.
     */
    public boolean SURVEYLISTS_updateTopic(CheckList checklist, String sheetGuid, String topicGuid)
    {
    	Sheet sheet = checklist.getSheet(sheetGuid);

    	if (sheet == null)
    	{
    		return false;
    	}

    	Topic topic = checklist.getTopic(sheetGuid, topicGuid);
    	
    	if (topic == null)
    	{
    		return false;
    	}

		String nd = "" + Calendar.getInstance().getTimeInMillis();
		
		checklist.setS_DATE_MODIFIED(nd);
		sheet.setS_DATE_MODIFIED(nd);
		topic.setS_DATE_MODIFIED(nd);

    	SQLiteDatabase db = dbhelper.getWritableDatabase();

		db.beginTransaction();

		try
		{
            db.update("dt_s_checklists", checklist.valueForQueries(), "S_CHECKLIST_GUID = ?", new String[] { checklist.getS_CHECKLIST_GUID() } );
            db.update("dt_s_sheets", sheet.valueForQueries(), "S_CHECKLIST_GUID = ? AND S_SHEET_GUID = ?", new String[] { checklist.getS_CHECKLIST_GUID(), sheet.getS_SHEET_GUID() } );
            // Each level's WHERE repeats every ancestor GUID, so a topic GUID is only written
            // under the given checklist and sheet.
            db.update("dt_s_topics", topic.valueForQueries(), "S_CHECKLIST_GUID = ? AND S_SHEET_GUID = ? AND S_TOPIC_GUID = ?", new String[] { checklist.getS_CHECKLIST_GUID(), sheet.getS_SHEET_GUID(), topic.getS_TOPIC_GUID() } );
	
            db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.d("Errore salvataggio item", "errore salvataggio checklist " + checklist.getS_CHECKLIST_GUID() + " topic guid: " + topicGuid);

			return false;
		}
		finally
		{
		    db.endTransaction();
		}        	

		return true;
    }


    /**
     * Checklist, sheet, topic and item get one shared timestamp and commit or roll back together;
     * false means one of them is not in the in-memory tree or a write threw.
     */
    public boolean SURVEYLISTS_updateItem(CheckList checklist, String sheetGuid, String topicGuid, String itemGuid)
    {
    	Sheet sheet = checklist.getSheet(sheetGuid);

    	Topic topic = checklist.getTopic(sheetGuid, topicGuid);

    	if (sheet == null)
    	{
    		return false;
    	}
    	
    	if (topic == null)
    	{
    		return false;
    	}
    	
    	// The item is looked up with the GUIDs of the sheet and topic objects already found, after
    	// both were checked for null.
    	Item item = checklist.getItem(sheet.getS_SHEET_GUID(), topic.getS_TOPIC_GUID(), itemGuid);

    	if (item == null)
    	{
    		return false;
    	}
    	
		String nd = "" + Calendar.getInstance().getTimeInMillis();
		
		checklist.setS_DATE_MODIFIED(nd);
		sheet.setS_DATE_MODIFIED(nd);
		topic.setS_DATE_MODIFIED(nd);
		item.setS_DATE_MODIFIED(nd);

    	SQLiteDatabase db = dbhelper.getWritableDatabase();

		db.beginTransaction();

		try
		{
            db.update("dt_s_checklists", checklist.valueForQueries(), "S_CHECKLIST_GUID = ?", new String[] { checklist.getS_CHECKLIST_GUID() } );
			
            db.update("dt_s_sheets", sheet.valueForQueries(), "S_CHECKLIST_GUID = ? AND S_SHEET_GUID = ?", new String[] { checklist.getS_CHECKLIST_GUID(), sheet.getS_SHEET_GUID() } );
			
            db.update("dt_s_topics", topic.valueForQueries(), "S_CHECKLIST_GUID = ? AND S_SHEET_GUID = ? AND S_TOPIC_GUID = ?", new String[] { checklist.getS_CHECKLIST_GUID(), sheet.getS_SHEET_GUID(), topic.getS_TOPIC_GUID() } );
			
            db.update("dt_s_items", item.valueForQueries(), "S_CHECKLIST_GUID = ? AND S_SHEET_GUID = ? AND S_TOPIC_GUID = ? AND S_ITEM_GUID = ?", new String[] { checklist.getS_CHECKLIST_GUID(), sheet.getS_SHEET_GUID(), topic.getS_TOPIC_GUID(), item.getS_ITEM_GUID() } );
			
            db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.d("Errore salvataggio item", "errore salvataggio checklist " + checklist.getS_CHECKLIST_GUID() + " item guid: " + itemGuid);

			return false;
		}
		finally
		{
		    db.endTransaction();
		}        	

		return true;
    }


    /**
     * newdate goes straight to dbDateTime, without the formatStringDateForService step that
     * CALENDARIO_updateStatus applies to its timestamp.
     */
    public void SURVEYLISTS_updateDateModified(String guid, String newdate)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {
        	ContentValues values = new ContentValues();
        	
        	values.put("DATE_MODIFIED", AppUtil.dbDateTime(newdate));
        	
            db.update("dt_s_checklists", values, "S_CHECKLIST_GUID=?", new String[] { guid });

            db.setTransactionSuccessful();
        }
		finally
		{
		    db.endTransaction();
		}        	
    }
    
    
    /**
     * Checklist-level destinatari are those whose S_ITEM_GUID is NULL or empty; item-level rows
     * for the same survey are excluded.
     */
    public List<Destinatario> DESTS_getAllForCheckListGuid(String checklistGuid)
    {
    	List<Destinatario> values = new ArrayList<Destinatario>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        String query = "SELECT * FROM dt_s_destinatari WHERE (S_ITEM_GUID IS NULL OR S_ITEM_GUID  = '')" + " AND S_CHECKLIST_GUID = ?;";
 
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(checklistGuid) });
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new Destinatario(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

    
    /**
     * Replaces the checklist-level destinatari: it runs when the list has entries or isNew is
     * true, deletes all rows with an empty or NULL S_ITEM_GUID for the survey, then inserts the
     * given ones. The delete and inserts share one transaction, so a failed insert restores the
     * old rows.
     */
    public void DESTS_saveDests_ForCheckList(List<Destinatario> values, String checklistGuid, boolean isNew)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if ((values != null && values.size() > 0) || isNew)
        {
            db.beginTransaction();
            
            try
            {
            	// delete all previous
                db.delete("dt_s_destinatari", "(S_ITEM_GUID IS NULL OR S_ITEM_GUID = '')" + " AND S_CHECKLIST_GUID = ?", new String[] { checklistGuid });
 
            	// insert all new
                for (Destinatario value : values)
                {
                	// allow only if parent exists
                	if (!AppUtil.isEmpty(value.getS_CHECKLIST_GUID()))
                	{
                		// Entries for which AppUtil.isEmpty is true on S_CHECKLIST_GUID are
                		// dropped, so after the delete they are not stored again.
                		db.insertOrThrow("dt_s_destinatari", null, value.valueForQueries());
                	}
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }


    /**
     * Returns the item-level destinatari matched by S_ITEM_GUID, with the GUID bound as a
     * parameter.
     */
    public List<Destinatario> DESTS_getAllForItemGuid(String itemGuid, String q)
    {
    	List<Destinatario> values = new ArrayList<Destinatario>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        String query = "SELECT * FROM dt_s_destinatari WHERE S_ITEM_GUID = ?;";
 
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(itemGuid) });
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new Destinatario(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        if (itemGuid.equals("431d9fec-d2c6-47e3-a5fb-3e8f65b0ff5b"))
        {
        }
        
        cursor.close();

        return values;
    }

    
    /**
     * A null or empty list returns before touching the database, so this method never clears an
     * item's stored destinatari.
     */
    public void DESTS_saveDests_ForItem(List<Destinatario> values, String itemGuid)
    {
    	if (values == null || values.size() == 0)
    	{
    		return;
    	}
    	
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        db.beginTransaction();
        
        try
        {
            // Only this item's rows are removed; checklist-level rows have an empty or NULL
            // S_ITEM_GUID and are untouched.
            db.delete("dt_s_destinatari", "S_ITEM_GUID=?", new String[] { itemGuid });
 
            for (Destinatario value : values)
            {
            	// allow only if parent exists
            	if (!AppUtil.isEmpty(value.getS_CHECKLIST_GUID()))
            	{
            		db.insertOrThrow("dt_s_destinatari", null, value.valueForQueries());
            	}
            }

            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

    
    /**
     * Template sheets of one checklist in SORTNUMBER order, one Sheet per row.
     */
    public List<Sheet> SHEETS_getAllForCheckListId(int checklistId)
    {
    	List<Sheet> values = new ArrayList<Sheet>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_sheets WHERE CHECKLIST_ID = " + checklistId + " ORDER BY SORTNUMBER ASC;";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new Sheet(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

    /**
     * Inserts survey sheets in one transaction, all-or-nothing on failure; null or empty input
     * does nothing.
     */
    public void Sheet_save(List<Sheet> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (values != null && values.size() > 0)
        {
            db.beginTransaction();
            
            try
            {
                for (Sheet value : values)
                {
                    db.insertOrThrow("dt_s_sheets", null, value.valueForQueries());
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }

    
    /**
     * Survey sheets of one stored checklist, in SORTNUMBER order.
     */
    public List<Sheet> SHEETS_getAllForCheckListGuid(String checklistGuid)
    {
    	List<Sheet> values = new ArrayList<Sheet>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();
 
        String query = "SELECT * FROM dt_s_sheets WHERE S_CHECKLIST_GUID = ? ORDER BY SORTNUMBER ASC;";

        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(checklistGuid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Sheet(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

    
    /**
     * Updates one survey sheet matched by S_SHEET_GUID; if no row has that GUID nothing is written
     * and no error is raised.
     */
    public void SHEETS_saveSheet(Sheet value)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {             
            db.update("dt_s_sheets", value.valueForQueries(), "S_SHEET_GUID=?", new String[] { String.valueOf(value.getS_SHEET_GUID()) });

            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

    
    /**
     * Template topics of one sheet in SORTNUMBER order, read without a transaction.
     */
    public List<Topic> TOPICS_getAllForSheetId(int sheetId)
    {
        List<Topic> values = new ArrayList<Topic>();
         
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        String query = "SELECT * FROM dt_topics WHERE SHEET_ID = " + sheetId + " ORDER BY SORTNUMBER ASC;";
  
        Cursor cursor = simpleSelect(db, query);
         
        if (cursor.moveToFirst())
        {
           do 
           {
        	   values.add(new Topic(cursor, this));   
           } while (cursor.moveToNext()); 
         
           cursor.close();   
        }

        cursor.close();

        return values;
    }


    /**
     * Inserts survey topics in one transaction, all-or-nothing on failure; null or empty input
     * does nothing.
     */
    public void Topic_save(List<Topic> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (values != null && values.size() > 0)
        {
            db.beginTransaction();
            
            try
            {
                for (Topic value : values)
                {
                    db.insertOrThrow("dt_s_topics", null, value.valueForQueries());
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }

    
    /**
     * Survey topics of one sheet, matched by S_SHEET_GUID, in SORTNUMBER order.
     */
    public List<Topic> TOPICS_getAllForSheetGuid(String sheetGuid)
    {
    	List<Topic> values = new ArrayList<Topic>();
         
        SQLiteDatabase db = dbhelper.getReadableDatabase();
 
        String query = "SELECT * FROM dt_s_topics WHERE S_SHEET_GUID = ? ORDER BY SORTNUMBER ASC";

        Cursor cursor = simpleSelect(db, query, new String[] { String.valueOf(sheetGuid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Topic(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

    
    /**
     * Updates one survey topic matched by S_TOPIC_GUID; a missing row means nothing is written.
     */
    public void TOPICS_saveTopic(Topic value)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {             
            db.update("dt_s_topics", value.valueForQueries(), "S_TOPIC_GUID=?", new String[] { String.valueOf(value.getS_TOPIC_GUID()) });

            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

    
    /**
     * Template items of one topic in SORTNUMBER order, read without a transaction.
     */
    public List<Item> ITEMS_getAllForTopicId(int topicId)
    {
    	List<Item> values = new ArrayList<Item>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_items WHERE TOPIC_ID = " + topicId + " ORDER BY SORTNUMBER ASC;";
 
        Cursor cursor = simpleSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new Item(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

    
    /**
     * Inserts survey items in one transaction, all-or-nothing on failure; null or empty input does
     * nothing.
     */
    public void Item_save(List<Item> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (values != null && values.size() > 0)
        {
            db.beginTransaction();
            
            try
            {
                for (Item value : values)
                {
                    db.insertOrThrow("dt_s_items", null, value.valueForQueries());
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }

    
    /**
     * Survey items of one topic, matched by S_TOPIC_GUID, in SORTNUMBER order.
     */
    public List<Item> ITEMS_getAllForTopicGuid(String topicGuid)
    {
    	List<Item> values = new ArrayList<Item>();
         
        SQLiteDatabase db = dbhelper.getReadableDatabase();
 
        String query = "SELECT * FROM dt_s_items WHERE S_TOPIC_GUID = ? ORDER BY SORTNUMBER ASC;";

        Cursor cursor = simpleSelect(db, query, new String[] { String.valueOf(topicGuid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Item(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

    
    /**
     * Updates one survey item matched by S_ITEM_GUID and then, after that commit, saves its
     * destinatari through DESTS_saveDests_ForItem.
     */
    public void ITEMS_saveItem(Item value)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {             
            db.update("dt_s_items", value.valueForQueries(), "S_ITEM_GUID=?", new String[] { String.valueOf(value.getS_ITEM_GUID()) });

            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
        
        // A null or empty SR_DESTINATARI list leaves the item's stored destinatari in place, as
        // DESTS_saveDests_ForItem returns early.
        DESTS_saveDests_ForItem(value.SR_DESTINATARI, value.getS_ITEM_GUID());
    }

    
    /**
     * Template answers of one item in SORTNUMBER order, read without a transaction.
     */
    public List<Itemanswers> ITEMANSWERS_getAllForItemId(int itemId)
    {
    	List<Itemanswers> values = new ArrayList<Itemanswers>();
         
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        String query = "SELECT * FROM dt_itemanswers WHERE ITEM_ID = " + itemId + " ORDER BY SORTNUMBER ASC;";
  
        Cursor cursor = simpleSelect(db, query);
         
        if (cursor.moveToFirst())
        {
           do 
           {
        	   values.add(new Itemanswers(cursor, this));   
           } while (cursor.moveToNext()); 
         
           cursor.close();   
        }

        cursor.close();

        return values;
    }

    
    /**
     * Inserts survey answers in one transaction, all-or-nothing on failure; null or empty input
     * does nothing.
     */
    public void Itemanswers_save(List<Itemanswers> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (values != null && values.size() > 0)
        {
            db.beginTransaction();
            
            try
            {
                for (Itemanswers value : values)
                {
                    db.insertOrThrow("dt_s_itemanswers", null, value.valueForQueries());
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }

    
    /**
     * Survey answers of one item, matched by S_ITEM_GUID, in SORTNUMBER order.
     */
    public List<Itemanswers> ITEMANSWERS_getAllForItemGuid(String itemGuid)
    {
    	List<Itemanswers> values = new ArrayList<Itemanswers>();
         
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        String query = "SELECT * FROM dt_s_itemanswers WHERE S_ITEM_GUID = ? ORDER BY SORTNUMBER ASC;";
 
        Cursor cursor = simpleSelect(db, query, new String[] { String.valueOf(itemGuid) });
         
        if (cursor.moveToFirst())
        {
           do 
           {
        	   values.add(new Itemanswers(cursor, this));   
           } while (cursor.moveToNext());
         
           cursor.close();   
        }

        cursor.close();

        return values;
    }

    
    /**
     * Updates one survey answer matched by S_ITEMANSWER_GUID; a missing row means nothing is
     * written.
     */
    public void ITEMANSWERS_saveItem(Itemanswers value)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {             
            db.update("dt_s_itemanswers", value.valueForQueries(), "S_ITEMANSWER_GUID=?", new String[] { String.valueOf(value.getS_ITEMANSWER_GUID()) });

            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }


    /**
     * Reads dt_signatures rows whose SIGNATURE_ID equals the argument.
     */
    public List<Signatures> SIGNATURES_getAllForSheetId(int signatureId)
    {
    	List<Signatures> values = new ArrayList<Signatures>();
        
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_signatures WHERE SIGNATURE_ID = " + signatureId + " ORDER BY SIGNATURE_ID ASC;";
 
        Cursor cursor = simpleSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Signatures(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

    /**
     * Survey signatures of one stored checklist, in SIGNATURE_ID order.
     */
    public ArrayList<Signatures> SIGNATURES_getAllForCheckListGuid(String checklistGuid)
    {
    	ArrayList<Signatures> values = new ArrayList<Signatures>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_signatures WHERE S_CHECKLIST_GUID = ? ORDER BY SIGNATURE_ID ASC";
 
        Cursor cursor = simpleSelect(db, query, new String[] { String.valueOf(checklistGuid) });

        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Signatures(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
        }

        cursor.close();

        return values;
    }

    /**
     * Updates one signature matched by S_SIGNATURE_GUID; if no row has that GUID nothing is
     * stored.
     */
    public void SIGNATURES_saveSignatures(Signatures value)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {             
            db.update("dt_s_signatures", value.valueForQueries(), "S_SIGNATURE_GUID=?", new String[] { String.valueOf(value.getS_SIGNATURE_GUID()) });

            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

    
    /**
     * Same replace scheme as DESTS_saveDests_ForCheckList, but the delete removes every signature
     * row of the survey. With isNew true the old signatures are cleared even when the new list is
     * empty; entries without a checklist GUID are not inserted.
     */
    public void SIGNATURES_saveSignatures_ForCheckList(List<Signatures> values, String checklistGuid, boolean isNew)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if ((values != null && values.size() > 0) || isNew)
        {
            db.beginTransaction();
            
            try
            {
            	// delete all previous
                db.delete("dt_s_signatures", "S_CHECKLIST_GUID=?", new String[] { checklistGuid });
 
            	// insert all new
                for (Signatures value : values)
                {
                	// allow only if parent exists
                	if (!AppUtil.isEmpty(value.getS_CHECKLIST_GUID()))
                	{
                		db.insertOrThrow("dt_s_signatures", null, value.valueForQueries());
                	}
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }

    
    /**
     * Non-deleted products linked to a template checklist through
     * dt_checklists_products_relations.
     */
    public ArrayList<Product> PRODUCTS_getAll(int checklistId)
    {
    	ArrayList<Product> values = new ArrayList<Product>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_products WHERE DATE_DELETED IS NULL AND PRODUCT_ID IN (SELECT PRODUCT_ID FROM dt_checklists_products_relations WHERE CHECKLIST_ID = " + checklistId + ")";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Product(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }


    /**
     * Same product lookup as PRODUCTS_getAll without the DATE_DELETED filter, so deleted products
     * are included.
     */
    public ArrayList<Product> PRODUCTS_getAllBozza(int checklistId)
    {
    	ArrayList<Product> values = new ArrayList<Product>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_products WHERE PRODUCT_ID IN (SELECT PRODUCT_ID FROM dt_checklists_products_relations WHERE CHECKLIST_ID = " + checklistId + ")";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Product(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }

    
    /**
     * Returns NAME from the last enabled configuration row with this FIELD, or "" when there is
     * none.
     */
    public String FIELD_NAME(int FieldID)
    {
    	String ret = "";
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT NAME FROM dt_products_configuration WHERE FIELD = " + FieldID + " AND ENABLED = 1";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getString(cursor.getColumnIndex("NAME"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return ret;
    }
    
    
    public boolean FIELD_ENABLED(int checklistId, int FieldID)
    {
    	int ret = -1;
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        // The column name is built from the number: FieldID 3 selects column FIELD3 of the
        // checklist's row.
        String fieldName = "FIELD" + FieldID;
        
        String query = "SELECT " + fieldName + " FROM dt_checklists_productfields WHERE CHECKLIST_ID = " + checklistId;
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getInt(cursor.getColumnIndex(fieldName));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        // Only a stored 1 counts as enabled; 0, any other number and a missing row (ret still -1)
        // all give false.
        if (ret == 0)
        {
        	return false;
        }
        
        if (ret == 1)
        {
        	return true;
        }

        return false;
    }


    /**
     * Looks up FROMAPP in dt_products_configuration by FIELD alone; true only when the last
     * matching row holds 1.
     */
    public boolean FIELD_FROMAPP(int checklistId, int FieldID)
    {
    	int ret = -1;
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT FROMAPP FROM dt_products_configuration WHERE FIELD = " + FieldID;
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getInt(cursor.getColumnIndex("FROMAPP"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        if (ret == 0)
        {
        	return false;
        }
        
        if (ret == 1)
        {
        	return true;
        }

        return false;
    }

    
    /**
     * Returns PROD_MIN for the checklist's product-field row, or -1 when that row does not exist.
     */
    public int PROD_MIN(int checklistId)
    {
    	int ret = -1;
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT PROD_MIN FROM dt_checklists_productfields WHERE CHECKLIST_ID = " + checklistId;
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getInt(cursor.getColumnIndex("PROD_MIN"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return ret;
    }

    
    /**
     * Returns PROD_MAX for the checklist's product-field row, or -1 when that row does not exist.
     */
    public int PROD_MAX(int checklistId)
    {
    	int ret = -1;
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT PROD_MAX FROM dt_checklists_productfields WHERE CHECKLIST_ID = " + checklistId;
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getInt(cursor.getColumnIndex("PROD_MAX"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return ret;
    }


    /**
     * PRODUCT_ID of every relation row for the template checklist, duplicates kept.
     */
    public ArrayList<Integer> PROD_ENABLED(int checklistId)
    {
    	ArrayList<Integer> values = new ArrayList<Integer>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT PRODUCT_ID FROM dt_checklists_products_relations WHERE CHECKLIST_ID = " + checklistId;
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	int productId = cursor.getInt(cursor.getColumnIndex("PRODUCT_ID"));
            	
            	values.add(Integer.valueOf(productId));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }

    
    /**
     * PRODUCT_ID of each non-deleted product saved for the survey, checklist-level and item-level
     * alike.
     */
    public ArrayList<Integer> PROD_SAVED(String guid)
    {
    	ArrayList<Integer> values = new ArrayList<Integer>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT PRODUCT_ID FROM dt_s_products WHERE S_CHECKLIST_GUID = ? AND DATE_DELETED IS NULL";
 
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	int productId = cursor.getInt(cursor.getColumnIndex("PRODUCT_ID"));
            	
            	values.add(Integer.valueOf(productId));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }
    

    /**
     * Every product row saved for the survey, soft-deleted ones included.
     */
    public ArrayList<Product> PROD_SAVED_COMP(String guid)
    {
    	ArrayList<Product> values = new ArrayList<Product>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_products WHERE S_CHECKLIST_GUID = ?";
 
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Product(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }
    

    /**
     * Product rows saved for the survey that have no DATE_DELETED, at both checklist and item
     * level.
     */
    public ArrayList<Product> PROD_SAVED_NOTDELETED(String guid)
    {
    	ArrayList<Product> values = new ArrayList<Product>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_products WHERE S_CHECKLIST_GUID = ? AND DATE_DELETED IS NULL";
 
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Product(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }
    
	
    /**
     * Replaces the survey's products: deletes every dt_s_products row with this checklist GUID,
     * item-level rows included, then inserts the new list, all in one transaction. A null or empty
     * list does nothing, so the stored products are kept.
     */
    public void PROD_save(List<Product> values, String checklistGuid)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (values != null && values.size() > 0)
        {
            db.beginTransaction();
            
            try
            {
                db.delete("dt_s_products", "S_CHECKLIST_GUID = ?", new String[] { checklistGuid });
                
            	// insert all new
                for (Product value : values)
                {
                	// allow only if parent exists
                	if (!AppUtil.isEmpty(value.getS_CHECKLIST_GUID()))
                	{
                		// Entries for which AppUtil.isEmpty is true on S_CHECKLIST_GUID are not
                		// inserted, even though their old rows were deleted above.
                		db.insertOrThrow("dt_s_products", null, value.valueForQueries());
                	}
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }

	
    /**
     * Appends products without deleting existing rows; entries lacking a checklist GUID are
     * skipped and a failed insert rolls back the batch.
     */
    public void S_PROD_save(List<Product> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (values != null && values.size() > 0)
        {
            db.beginTransaction();
            
            try
            {
            	// insert all new
                for (Product value : values)
                {
                	// allow only if parent exists
                	if (!AppUtil.isEmpty(value.getS_CHECKLIST_GUID()))
                	{
                		db.insertOrThrow("dt_s_products", null, value.valueForQueries());
                	}
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }

    
    /**
     * Checklist-level products of a survey: S_ITEM_GUID is NULL or empty and the row is not
     * soft-deleted.
     */
    public ArrayList<Product> S_PRODUCTS_getAllForChecklist(String guid)
    {
    	ArrayList<Product> values = new ArrayList<Product>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_products where S_CHECKLIST_GUID = ? AND (S_ITEM_GUID IS NULL OR S_ITEM_GUID = '') AND DATE_DELETED IS NULL";
 
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Product(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }


    /**
     * Non-deleted products attached to one survey item, matched by S_ITEM_GUID.
     */
    public ArrayList<Product> S_PRODUCTS_getAllForItem(String guid)
    {
    	ArrayList<Product> values = new ArrayList<Product>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_products where S_ITEM_GUID = ? AND DATE_DELETED IS NULL";
 
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new Product(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }
    

    /**
     * Soft-deletes the survey's checklist-level products; rows already carrying DATE_DELETED keep
     * their original deletion time because the WHERE skips them.
     */
    public void S_PRODUCTS_delAllForChecklist(String guid)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {
        	ContentValues values = new ContentValues();
        	
        	values.put("DATE_MODIFIED", AppUtil.dbDateTime(AppUtil.formatStringDateForService("" + Calendar.getInstance().getTimeInMillis())));
			
        	values.put("DATE_DELETED", AppUtil.dbDateTime(AppUtil.formatStringDateForService("" + Calendar.getInstance().getTimeInMillis())));

            db.update("dt_s_products ", values, "S_CHECKLIST_GUID=? AND (S_ITEM_GUID IS NULL OR S_ITEM_GUID = '') AND DATE_DELETED IS NULL", new String[] { guid });
        
            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

    
    /**
     * Sets QTA_NC and DATE_MODIFIED on one checklist-level, non-deleted product identified by both
     * survey GUID and S_PRODUCT_GUID.
     */
    public void S_PRODUCTS_updateQTA_NC(String guid, String productGuid, int qta)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {
        	ContentValues values = new ContentValues();
        	
        	values.put("DATE_MODIFIED", AppUtil.dbDateTime(AppUtil.formatStringDateForService("" + Calendar.getInstance().getTimeInMillis())));
			
			values.put("QTA_NC", qta);

            db.update("dt_s_products ", values, "S_CHECKLIST_GUID=? AND S_PRODUCT_GUID=? AND (S_ITEM_GUID IS NULL OR S_ITEM_GUID = '') AND DATE_DELETED IS NULL", new String[] { guid, productGuid });
        
            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

    
    /**
     * Soft-deletes the non-deleted products attached to one survey item, leaving earlier deletions
     * untouched.
     */
    public void S_PRODUCTS_delAllForItem(String guid)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {
        	ContentValues values = new ContentValues();
        	
        	values.put("DATE_MODIFIED", AppUtil.dbDateTime(AppUtil.formatStringDateForService("" + Calendar.getInstance().getTimeInMillis())));
			
			values.put("DATE_DELETED", AppUtil.dbDateTime(AppUtil.formatStringDateForService("" + Calendar.getInstance().getTimeInMillis())));

            db.update("dt_s_products ", values, "S_ITEM_GUID=? AND DATE_DELETED IS NULL", new String[] { guid });
        
            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }
    
    
    /**
     * Reads VALUE for an ID from dt_s_productfields when that table exists in sqlite_master,
     * otherwise from dt_productfields. The last non-deleted matching row wins, and "" is returned
     * when none match.
     */
    public String FIELD_VALUE(int ID)
    {
    	String ret = "";
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
    	
        Cursor cursor = transSelect(db, "SELECT * FROM sqlite_master WHERE name ='dt_s_productfields' and type='table'");
        
        // getCount is 1 when the table is listed in sqlite_master and 0 when it is not.
        boolean gotDrafts = (cursor.getCount() > 0) ? true : false;
        
        cursor.close();
        
        String dbName = gotDrafts ? "dt_s_productfields" : "dt_productfields";
        
        String query = "SELECT VALUE FROM " + dbName + " WHERE ID = " + ID + " AND DATE_DELETED IS NULL";
 
        cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getString(cursor.getColumnIndex("VALUE"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return ret;
    }


    /**
     * Finds or creates the dt_s_productfields row for a (VALUE, FIELD) pair and returns its ID, or
     * -1 when the table does not exist. The value is quoted by sqlEscapeString, so it's becomes
     * 'it''s' in the SQL.
     */
    public int PRODUCTS_setFieldValue(String value, int field)
    {
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        Cursor cursor = transSelect(db, "SELECT * FROM sqlite_master WHERE name ='dt_s_productfields' and type='table'");
    
        boolean gotDrafts = (cursor.getCount() > 0) ? true : false;
    
        cursor.close();
    
        String dbName = gotDrafts ? "dt_s_productfields" : "";

        if (AppUtil.isEmptyString(dbName))
        {
        	return -1;
        }        
        
        String query = "SELECT COUNT(*) AS RES FROM dt_s_productfields WHERE VALUE = " + DatabaseUtils.sqlEscapeString(String.valueOf(value)) + " AND FIELD = " + field;
 
        int ret = 0;
    
        cursor = transSelect(db, query);
    
        if (cursor.moveToFirst()) 
        {
            ret = cursor.getInt(cursor.getColumnIndex("RES"));
        
            cursor.close();   
    	}

        cursor.close();
        
        // A new row gets MAX(ID) + 1, so existing IDs 4 and 7 give 8. The insert runs on the
        // writable connection outside any transaction and sets only ID, FIELD and VALUE.
        if (ret == 0)
        {
        	query = "SELECT MAX(ID) + 1 AS RES FROM dt_s_productfields";
        	
	        int id = 0;
	    
	        cursor = transSelect(db, query);
	    
	        if (cursor.moveToFirst()) 
	        {
	            do 
	            {
	            	id = cursor.getInt(cursor.getColumnIndex("RES"));   
	            } while (cursor.moveToNext()); 
	        
	            cursor.close();   
	    	}
	
	        cursor.close();

	        SQLiteDatabase writableDb = dbhelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			
			values.put("ID", id);
			values.put("FIELD", field);
			values.put("VALUE", value);
			
			writableDb.insertOrThrow("dt_s_productfields", null, values);
        }
        
        // Queried again after the possible insert so both paths return the ID the same way; with
        // duplicate pairs the last row's ID is returned, and -1 if no row is found.
        query = "SELECT * FROM dt_s_productfields WHERE VALUE = " + DatabaseUtils.sqlEscapeString(String.valueOf(value)) + " AND FIELD = " + field;

        ret = -1;
    
        cursor = transSelect(db, query);
    
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getInt(cursor.getColumnIndex("ID"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();
        
        return ret;
    }


    // difetti
    
    public ArrayList<Difetti> S_ITEMDEFECTS_getAllForItem(String itemGuid, int itemId)
    {
    	// Lists the defects linked to the template item, each with the quantity saved for this
    	// survey item in dt_s_itemdefects, or 0 when none is saved. The first SELECT takes
    	// non-deleted defects; the UNION adds deleted defects only when this survey item already
    	// holds a QTA above 0, so recorded answers stay visible.
    	ArrayList<Difetti> values = new ArrayList<Difetti>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM ( SELECT D.DEFECT_ID, D.NAME, D.CODE, D.DEFECTCATEGORY_ID, DC.NAME AS DEFECTCATEGORY_NAME, DC.CODE AS DEFECTCATEGORY_CODE, D.DATE_CREATED, D.DATE_MODIFIED, D.DATE_DELETED, IFNULL((SELECT QTA FROM dt_s_itemdefects WHERE S_ITEM_GUID = ? AND DEFECT_ID = D.DEFECT_ID),0) AS QTA FROM dt_defects D JOIN dt_defectcategories DC ON D.DEFECTCATEGORY_ID = DC.DEFECTCATEGORY_ID WHERE D.DEFECT_ID IN (SELECT DEFECT_ID FROM dt_itemdefects WHERE ITEM_ID = " + itemId + ") AND D.DATE_DELETED IS NULL";    
        
        // The two halves cannot return the same row, since one requires DATE_DELETED IS NULL and
        // the other IS NOT NULL.
        query = query + " UNION SELECT D.DEFECT_ID, D.NAME, D.CODE, D.DEFECTCATEGORY_ID, DC.NAME AS DEFECTCATEGORY_NAME, DC.CODE AS DEFECTCATEGORY_CODE, D.DATE_CREATED, D.DATE_MODIFIED, D.DATE_DELETED, IFNULL((SELECT QTA FROM dt_s_itemdefects WHERE S_ITEM_GUID = ? AND DEFECT_ID = D.DEFECT_ID),0) AS QTA FROM dt_defects D JOIN dt_defectcategories DC ON D.DEFECTCATEGORY_ID = DC.DEFECTCATEGORY_ID WHERE D.DEFECT_ID IN (SELECT DEFECT_ID FROM dt_itemdefects WHERE ITEM_ID = " + itemId + ") AND D.DATE_DELETED IS NOT NULL AND QTA > 0";
        
        // The outer query sorts the union by defect code, then by category code.
        query = query + ") ORDER BY CODE ASC, DEFECTCATEGORY_CODE ASC";    
        
        // Both ? placeholders, one in each half, receive the same item GUID, in order.
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(itemGuid), String.valueOf(itemGuid) });

        if (cursor.moveToFirst()) 
        {
            do 
            {
            	Difetti d = new Difetti(cursor, this);
            	
            	values.add(d);  
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }

    
    /**
     * The argument is bound to S_ITEM_GUID; every saved DEFECT_ID for that survey item is
     * returned, whatever its QTA.
     */
    public ArrayList<Integer> S_ITEMDEFECTS_getAllIDForItem(String itemId)
    {
    	ArrayList<Integer> values = new ArrayList<Integer>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT DEFECT_ID FROM dt_s_itemdefects WHERE S_ITEM_GUID = ?";    
        
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(itemId) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	int idDefect = cursor.getInt(cursor.getColumnIndex("DEFECT_ID"));
            	
            	values.add(Integer.valueOf(idDefect));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }

    
    // returns "[CODE] NAME" for the category
    public String DEFECTCATEGORIES_getById(int catID)
    {
    	// NAME and CODE are fetched by two separate queries, so code C2 with name Finish gives
    	// "[C2] Finish" and an unknown catID gives "[] ".
    	String ret = "";
    	
    	String cat = "";
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT NAME FROM dt_defectcategories WHERE DEFECTCATEGORY_ID = " + catID;
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getString(cursor.getColumnIndex("NAME"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        
        query = "SELECT CODE FROM dt_defectcategories WHERE DEFECTCATEGORY_ID = " + catID;
 
        cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	cat = cursor.getString(cursor.getColumnIndex("CODE"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return "[" + cat + "] " + ret;
    }


    /**
     * True when either the survey item already has saved defect rows or its template item, found
     * through dt_s_items, has linked defects.
     */
    public boolean DEFECTS_itemHasDefectsDefined(String guid)
    {
    	int ret = -1;
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT SUM(CNT) AS SOMMA FROM (SELECT COUNT(DEFECT_ID) AS CNT FROM dt_s_itemdefects WHERE S_ITEM_GUID = ?";
        // UNION drops an equal second count, so counts 2 and 2 sum to 2 rather than 4; only the
        // test for more than 0 depends on the sum, so the outcome is the same.
        query += " UNION SELECT COUNT(DEFECT_ID) AS CNT FROM dt_itemdefects WHERE ITEM_ID = (SELECT ITEM_ID FROM dt_s_items WHERE S_ITEM_GUID = ?))";                
        
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid), String.valueOf(guid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getInt(cursor.getColumnIndex("SOMMA"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        if (ret > 0)
        {
        	return true;
        }

        return false;
    }


    /**
     * True when at least one saved defect row of the survey item has QTA above 0; an item whose
     * quantities are all 0 gives false.
     */
    public boolean DEFECTS_itemCompiledCorrectly(String guid)
    {
    	int ret = -1;
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT COUNT(DEFECT_ID) AS CNT FROM dt_s_itemdefects WHERE S_ITEM_GUID = ? AND QTA > 0";
        
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getInt(cursor.getColumnIndex("CNT"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        if (ret > 0)
        {
        	return true;
        }

        return false;
    }

    
    /**
     * Updates one saved defect matched by DEFECT_ID and S_ITEM_GUID; a null value commits an empty
     * transaction.
     */
    public void S_ITEMDEFECTS_updateItem(Difetti value)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {         
        	if (value != null)
        	{
                db.update("dt_s_itemdefects", value.valueForQueries(), "DEFECT_ID=? AND S_ITEM_GUID=?", new String[] { String.valueOf(value.getDEFECT_ID()), String.valueOf(value.getS_ITEM_GUID()) });
        	}

            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

    
    /**
     * Updates every given defect in one transaction, each matched by DEFECT_ID and S_ITEM_GUID;
     * null or empty input returns before the database is touched.
     */
    public void S_ITEMDEFECTS_updateAllDefects(ArrayList<Difetti> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        if (values == null || values.size() == 0)
        {
        	return;
        }
 
        db.beginTransaction();
        
        try
        {         
        	for (Difetti dif: values)
        	{
                db.update("dt_s_itemdefects", dif.valueForQueries(), "DEFECT_ID=? AND S_ITEM_GUID=?", new String[] { String.valueOf(dif.getDEFECT_ID()), String.valueOf(dif.getS_ITEM_GUID()) });
	        }

            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

    
    /**
     * Sets QTA to 0 on every saved defect row of the survey item; the rows stay, so
     * DEFECTS_itemCompiledCorrectly returns false for the item until a quantity is saved again. A
     * null or empty GUID commits without changes.
     */
    public void resetQTA(String guid)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {         
        	if (guid != null && guid.length() > 0)
        	{
        		db.execSQL("UPDATE dt_s_itemdefects SET QTA = 0 WHERE S_ITEM_GUID=?", new String[] { guid });
        	}

            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }

    
    /**
     * Inserts saved defects in one transaction, skipping entries for which AppUtil.isEmpty is true
     * on S_CHECKLIST_GUID; any failed insert rolls back the batch.
     */
    public void S_DEFECTS_save(List<Difetti> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        if (values != null && values.size() > 0)
        {
            db.beginTransaction();
            
            try
            {
                for (Difetti value : values)
                {
                	// allow only if parent exists
                	if (!AppUtil.isEmpty(value.getS_CHECKLIST_GUID()))
                	{
                		db.insertOrThrow("dt_s_itemdefects", null, value.valueForQueries());
                	}
                }

                db.setTransactionSuccessful();
            }
            finally 
            {
                db.endTransaction();
            }
        }
    }
    
    
    /**
     * Every row of dt_s_itemdefects, with no filter.
     */
    public ArrayList<Difetti> s_getall()
    {
    	ArrayList<Difetti> list = new ArrayList<Difetti>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_s_itemdefects";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
                list.add(new Difetti(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return list;
    }    

    
    /**
     * Builds a DifettiNome from the dt_defects row with this DEFECT_ID, taking the last row when
     * several match, or null when none do.
     */
    public DifettiNome ITEMDEFECTS_getAllForDefetcId(int DEFECT_ID)
    {
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
    	
        String query = "SELECT * FROM dt_defects WHERE DEFECT_ID = " + DEFECT_ID;

        Cursor cursor = transSelect(db, query);

        if (cursor.moveToFirst())
        {
            DifettiNome dn;

            do 
            {
            	dn = new DifettiNome(cursor, this);
            } while (cursor.moveToNext()); 
        
            cursor.close();   

            return dn;
    	}

        cursor.close();     
        return null;
    }

    
    /**
     * Returns the saved defect for one survey item and DEFECT_ID, with the GUID bound as a
     * parameter and the id spliced in as a number; null when no row matches.
     */
    public Difetti S_ITEMDEFECT_getById(int DEFECT_ID, String guid)
    {
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
    	
        String query = "SELECT * FROM dt_s_itemdefects WHERE S_ITEM_GUID = ? and DEFECT_ID = " + DEFECT_ID;

        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });

        if (cursor.moveToFirst())
        {
            Difetti dn;

            do 
            {
            	dn = new Difetti(cursor, this);
            } while (cursor.moveToNext()); 
        
            cursor.close();   

            return dn;
    	}

        cursor.close();     
        return null;
    }
    

    /**
     * Inserts one saved defect; a null value commits an empty transaction, and a failed insert
     * throws after the rollback.
     */
    public void S_ITEMDEFECTS_saveItem(Difetti value)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        db.beginTransaction();
        
        try
        {  
        	if (value != null)
        	{
        		db.insertOrThrow("dt_s_itemdefects", null, value.valueForQueries());
        	}
        	
			db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }
    
    
    /**
     * True when any saved defect row of the whole survey has QTA above 0.
     */
    public boolean DEFECTS_checklistHasAlmostOneDefect(String guid)
    {
    	int ret = -1;
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT COUNT(DEFECT_ID) AS CNT FROM dt_s_itemdefects WHERE S_CHECKLIST_GUID = ? AND QTA > 0";
        
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getInt(cursor.getColumnIndex("CNT"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        if (ret > 0)
        {
        	return true;
        }

        return false;
    }

    
    /**
     * True when QTA_NC summed over all the survey's product rows is 0; soft-deleted rows are
     * included because there is no DATE_DELETED filter. Quantities 0 and 0 give true, while 0 and
     * 2 give false.
     */
    public boolean DEFECTS_PRODUCT_requireQT_NC(String guid)
    {
    	int ret = 0;
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT SUM(QTA_NC) AS QTA_NC_TOT FROM dt_s_products WHERE S_CHECKLIST_GUID = ?";
        
        Cursor cursor = transSelect(db, query, new String[] { String.valueOf(guid) });
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	ret = cursor.getInt(cursor.getColumnIndex("QTA_NC_TOT"));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        if (ret == 0)
        {
        	return true;
        }

        return false;
    }

    
    /**
     * Inserts every defect in one transaction without the checklist-GUID filter used by
     * S_DEFECTS_save; null or empty input returns at once.
     */
    public void S_ITEMDEFECTS_insertAllDefects(ArrayList<Difetti> values)
    {
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        if (values == null || values.size() == 0)
        {
        	return;
        }
 
        db.beginTransaction();
        
        try
        {         
        	for (Difetti dif: values)
        	{
                db.insertOrThrow("dt_s_itemdefects", null, dif.valueForQueries());
	        }

            db.setTransactionSuccessful();
        }
        finally 
        {
            db.endTransaction();
        }
    }
    
    
    /**
     * Template defects linked to the item through dt_itemdefects, deleted ones included.
     */
    public ArrayList<DifettiNome> ITEMDEFECTS_getAllForItem(int itemID)
    {
    	ArrayList<DifettiNome> values = new ArrayList<DifettiNome>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT * FROM dt_defects WHERE DEFECT_ID IN (SELECT DEFECT_ID FROM dt_itemdefects WHERE ITEM_ID = " + itemID + ")";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst())
        {
            do 
            {
            	values.add(new DifettiNome(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }
  
    
    /**
     * Root causes linked to a template checklist through dt_checklists_root_causes, deleted ones
     * included.
     */
    public ArrayList<CausaRadice> getCausaRadiceList(int checklist_id)
    {
    	ArrayList<CausaRadice> values = new ArrayList<CausaRadice>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT RC.TITLE, RC.ROOT_CAUSE_ID, RC.ROOT_CAUSE_CODE, RC.DATE_DELETED FROM dt_root_causes AS RC JOIN dt_checklists_root_causes AS CRC ON RC.ROOT_CAUSE_ID = CRC.ROOT_CAUSE_ID WHERE CRC.CHECKLIST_ID = " + checklist_id;
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new CausaRadice(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }

    
    /**
     * Same join as getCausaRadiceList, limited to root causes without DATE_DELETED.
     */
    public ArrayList<CausaRadice> getCausaRadiceActiveList(int checklist_id)
    {
    	ArrayList<CausaRadice> values = new ArrayList<CausaRadice>();
    	
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
        
        String query = "SELECT RC.TITLE, RC.ROOT_CAUSE_ID, RC.ROOT_CAUSE_CODE, RC.DATE_DELETED FROM dt_root_causes AS RC JOIN dt_checklists_root_causes AS CRC ON RC.ROOT_CAUSE_ID = CRC.ROOT_CAUSE_ID WHERE CRC.CHECKLIST_ID = " + checklist_id + " AND RC.DATE_DELETED IS NULL";
 
        Cursor cursor = transSelect(db, query);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	values.add(new CausaRadice(cursor, this));   
            } while (cursor.moveToNext()); 
        
            cursor.close();   
    	}

        cursor.close();

        return values;
    }
}
