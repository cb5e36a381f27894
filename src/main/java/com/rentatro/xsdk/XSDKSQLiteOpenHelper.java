/*
 * Keeps one shared SQLite helper whose database file sits in a caller-given directory. SQL passed
 * to createDb before the framework calls onCreate is queued in sqlList, then run in order inside
 * onCreate; after that, statements run at once on the stored handle.
 */
package com.rentatro.xsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

public class XSDKSQLiteOpenHelper extends SQLiteOpenHelper {
	public static  final String DATABASE_NAME = "xsdk.db";
	public static int DATABASE_VERSION = 1;
	private static XSDKSQLiteOpenHelper instance = null;
	
	public XSDKSQLiteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
	}


	private SQLiteDatabase db = null;
	
	// Statements queued until the database is created
	public Vector<String> sqlList = new Vector<String>();
	
	public static XSDKSQLiteOpenHelper getInstance(Context context, String dstPath)
	{
		if(instance==null)
		{
			// Only the first call's context and path count; for example, dstPath "/data/x" gives
			// "/data/x/xsdk.db".
			instance = new XSDKSQLiteOpenHelper(context, dstPath + "/" + DATABASE_NAME, null, DATABASE_VERSION);
		}		
		return instance;
	}
	
	public void createDb(String sql)
	{
		if (db != null) {
			db.execSQL(sql);
		} else {
			sqlList.add(sql);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Keeping the handle lets later createDb calls execute directly instead of queueing.
		this.db = db;
		for (String sql : sqlList) {
			this.db.execSQL(sql);
		}
		// Emptying the queue means each statement runs only once.
		sqlList.clear();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
