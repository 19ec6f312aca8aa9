package com.daldavel.oil.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * The app's one database. Version 1 of it belongs to the old app, which kept everything in
 * tbl_oil(key, val); opening it at this version adds the new tables beside it, so that
 * OilDataStore can still read tbl_oil once to move the old data over.
 */
public class DBHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "oil.db";
	private static final int DB_VERSION = 2;

	/**
	 * Holds the application context, so no activity is kept alive.
	 */
	private static DBHelper mInstance = null;

	public static synchronized DBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * True when the database found is the old app's, which is still to be moved over.
	 */
	public static boolean restoreDB(Context context) {
		File file = context.getDatabasePath(DB_NAME);
		if (!file.exists()) {
			return false;
		}
		// Read-only, and only the version is read. Once the helper has opened the file its version
		// is 2, so this must run before that to see the old app's 1.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		int version = db.getVersion();
		db.close();
		// 1 (old app) gives true, 2 false.
		return version < DB_VERSION;
	}

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "if not exists" lets onUpgrade reuse onCreate on the old database. tbl_oil stays
		// untouched for the move.
		db.execSQL("create table if not exists tbl_settings (key text unique, val)");
		db.execSQL("create table if not exists tbl_oildata (carNumber text, dataVersion integer, "
				+ "isModified integer, isOilR integer, carName text, carId integer, oilData text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
