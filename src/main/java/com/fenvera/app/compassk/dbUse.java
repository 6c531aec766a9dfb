/*
 * Uses a dbLocation helper to read and change the location table. getCursor lists rows newest
 * first, and addLocation replaces any row with the same name. findLocation looks up an id by name
 * and coordinates, and the delete methods remove one row or all rows. The write methods close the
 * database they opened, getCursor leaves it open for its cursor, and close releases the helper.
 */
package com.fenvera.app.compassk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.HashMap;
import java.util.Locale;

public class dbUse {
	private dbLocation mOpenHelper;
	/**
	 * Each column maps to its own name. With a map set and a null projection, the query builder
	 * selects every mapped column.
	 */
	private static HashMap<String,String> sLocationProjectionMap;

	static{
		sLocationProjectionMap = new HashMap<String, String>();
		sLocationProjectionMap.put( dbLocation.COL_ID,"_id");
		sLocationProjectionMap.put( dbLocation.COL_NAME,"name");
		sLocationProjectionMap.put( dbLocation.COL_LATITUDE,"latitude");
		sLocationProjectionMap.put( dbLocation.COL_LONGITUDE,"longtitude");
		sLocationProjectionMap.put( dbLocation.COL_CONTRY, "contry");
		sLocationProjectionMap.put( dbLocation.COL_TIMEZONE, "timezone");
	}
    public	dbUse(Context context,boolean bMarker){
		mOpenHelper = new dbLocation(context,bMarker);
	}
	public Cursor getCursor(String sSelection){
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables( dbLocation.TABLE_LOCATION);
		qb.setProjectionMap( dbUse.sLocationProjectionMap);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// sSelection goes in as raw SQL with no bound arguments. A null selection returns every
		// row.
		Cursor c = qb.query(db
			, null
			, sSelection,null,null,null
			, dbLocation.DEF_ORDER
		);	
		return c;

	}
	/**
	 * Insert a new location.
	 * @param strLocationName The name of location.
	 * @param dLatitude The latitude of location.
	 * @param dLongtitude The longtitude of location.
	 * @return Row ID of new location.
	 */
	public long addLocation(String strLocationName,double dLatitude,double dLongtitude,String strCntry,String strTimezone){
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// The delete and the insert run in one transaction, so a name is kept at most once. Adding
		// "Home" twice leaves a single row with the newer coordinates and a new id.
		db.beginTransaction();
		try{
			//delete old record,if exist.
			String []args = {strLocationName};
			String strSel = String.format( "%s = ?", dbLocation.COL_NAME);
			db.delete( dbLocation.TABLE_LOCATION, strSel, args);
			
			ContentValues v = new ContentValues();
			v.put( dbLocation.COL_NAME, strLocationName);
			// Coordinates are stored as float, so digits beyond about seven significant figures
			// are lost. findLocation repeats this cast so that its comparison matches.
			v.put( dbLocation.COL_LATITUDE, (float)dLatitude);
			v.put( dbLocation.COL_LONGITUDE, (float)dLongtitude);
			if(strCntry != null){
				v.put( dbLocation.COL_CONTRY, strCntry);
			}
			if(strTimezone != null){
				v.put( dbLocation.COL_TIMEZONE, strTimezone);
			}
			long rowId;
			rowId = db.insert( dbLocation.TABLE_LOCATION ,"latitude",v);
			// insert returns -1 on failure. Returning 0 without marking success makes
			// endTransaction roll back the delete, so the old row survives.
			if(rowId <= 0){
				return 0;
			}else{
				db.setTransactionSuccessful();
				return rowId;
			}
		}finally{
			db.endTransaction();
			db.close();
		}
	}
	public void deleteLocation(long rowId){
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		try{
			String []args = {rowId + ""};
			String strSel = String.format( "%s = ?", dbLocation.COL_ID );
			db.delete( dbLocation.TABLE_LOCATION, strSel, args);
		}finally{
			db.close();
		}
	}
	public void deleteLocationAll(){
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		try{
			db.delete( dbLocation.TABLE_LOCATION, null,null);
		}finally{
			db.close();
		}
	}
	public void close(){
		mOpenHelper.close();
	}
	public long findLocation(String sLocationName,double dLatitude,double dLongtitude){
		long id = 0;
		try{
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables( dbLocation.TABLE_LOCATION);
			qb.setProjectionMap( sLocationProjectionMap);
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();

			// the coordinates as addLocation stores them: floats widened to double.
			String []args = {sLocationName, Double.toString((float)dLatitude), Double.toString((float)dLongtitude) };
			String strSel = String.format( Locale.US, "%s = ? AND %s = ? AND %s = ? "
				, dbLocation.COL_NAME,dbLocation.COL_LATITUDE
				,dbLocation.COL_LONGITUDE
			);
			Cursor c = qb.query( db, null, strSel, args, null,null,null);
			if(c.moveToFirst()){
				// 0 stays the result when nothing matches. AUTOINCREMENT ids start at 1, so 0
				// never names a real row.
				id = c.getLong( c.getColumnIndex( dbLocation.COL_ID));
			}
			c.close();
			return id;
		}catch(Exception e){
			// Any failure, such as an unopenable database, also returns 0, the same as no match.
			return id;
		}
	}
}
