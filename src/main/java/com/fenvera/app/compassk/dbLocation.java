/*
 * Opens one of two SQLite databases, chosen by a constructor flag, each with one location table
 * holding a name, coordinates, country and timezone per row. The column constants here are what
 * the query and insert code uses to build its SQL.
 */
package com.fenvera.app.compassk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class dbLocation extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "location.db";
	private static final String DATABASE_NAME_MARKER = "marker.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_LOCATION = "location";
	//Columns
	public static final String COL_ID = BaseColumns._ID;
	public static final String COL_NAME = "name";
	public static final String COL_LATITUDE = "latitude";
	/**
	 * The stored column name is the literal "longtitude", and dbUse's projection map repeats it,
	 * so the two strings must stay equal.
	 */
	public static final String COL_LONGITUDE = "longtitude";
	/**
	 * Sorting by descending id lists the newest rows first.
	 */
	public static final String DEF_ORDER = BaseColumns._ID + " DESC";
    public static final String COL_CONTRY = "contry";
	public static final String COL_TIMEZONE = "timezone";

	/**
	 * True opens marker.db and false opens location.db. Both get the same table from onCreate.
	 */
	public dbLocation(Context context,boolean bMarker) {
		super(context, bMarker ? DATABASE_NAME_MARKER : DATABASE_NAME
			, null
			, DATABASE_VERSION
		);
	}

	/**
	 * Create table to store location data.
	 * @param db database to create table.
	 * @see #onCreate
	 */
	private void _createTableLocation(SQLiteDatabase db){
		String sql = "CREATE TABLE " + TABLE_LOCATION + " (" + 
			COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ", " + COL_NAME + " TEXT"
			+ "," + COL_LATITUDE + " REAL"
			+ "," + COL_LONGITUDE + " REAL"
			+ "," + COL_CONTRY + " TEXT"
			+ "," + COL_TIMEZONE + " TEXT"
			+ ");";
		db.execSQL(sql);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		_createTableLocation(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

}
