/*
 * Opens an SQLite file at a path the caller supplies, at schema version 1. onCreate and onUpgrade
 * do nothing, so no tables are created or migrated here. Each open turns write-ahead logging off.
 */
package com.jalvimex.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper{
	
	private String path;
		
	public DBHelper(Context context, String path) {
		super(context, path, null, 1);
		this.path = path;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		return;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		return;
	}
	
	/**
	 * Lets callers check the path before getReadableDatabase, which would otherwise create a new
	 * empty file there.
	 */
	public boolean fileExists() {
		File file = new File(this.path);
		return file.exists();
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		db.disableWriteAheadLogging();
	}
	
	

}
