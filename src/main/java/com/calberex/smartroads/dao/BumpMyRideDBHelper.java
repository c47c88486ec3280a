/*
 * Stores detected bumps in one SQLite table, one row per bump holding a bump coordinate pair, a
 * second coordinate pair and an intensity. Rows are added as bumps are found, counted, read back
 * as BumpInfo objects and removed one at a time by ID. The cursor reads depend on the index fields
 * matching the column order of the CREATE statement.
 */
package com.calberex.smartroads.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calberex.smartroads.model.BumpInfo;

import java.util.ArrayList;
import java.util.List;

public class BumpMyRideDBHelper extends SQLiteOpenHelper {

	private static String DATABASE_NAME = "bumpmyride.db";
	private static int DATABASE_VERSION = 1;
	
	//Bump Table
	private String BUMP_TABLE_NAME		= "BUMP";
	private String B_TABLE_ID			= "ID";
	private String B_TABLE_BUMP_LAT		= "BUMPLAT";
	private String B_TABLE_BUMP_LNG		= "BUMPLNG";
	private String B_TABLE_DIST_LAT		= "DIST_LAT";
	private String B_TABLE_DIST_LNG		= "DISTLNG";
	private String B_TABLE_BUMP_INTENSITY		= "BUMPINTENSITY";
	
	/**
	 * These are positions in a full-row cursor; queries pass null for the column list, so they
	 * follow the CREATE order, and adding or reordering columns means updating them.
	 */
	private int B_TABLE_ID_INDX			= 0;
	private int B_TABLE_BUMP_LAT_INDX		= 1;
	private int B_TABLE_BUMP_LNG_INDX		= 2;
	private int B_TABLE_DIST_LAT_INDX		= 3;
	private int B_TABLE_DIST_LNG_INDX		= 4;
	private int B_TABLE_BUMP_INTENSITY_INDX= 5;
	
	private String BUMP_TABLE_CREATE					=
            "CREATE TABLE " + BUMP_TABLE_NAME + "("
            + B_TABLE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
            + B_TABLE_BUMP_LAT + " REAL, "
            + B_TABLE_BUMP_LNG + " REAL, "
            + B_TABLE_DIST_LAT + " REAL, "
            + B_TABLE_DIST_LNG + " REAL, "
            + B_TABLE_BUMP_INTENSITY + " LONG"
            + ");";
	
	public BumpMyRideDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	@Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BUMP_TABLE_CREATE);
    }

    /**
     * Dropping and recreating the table discards every stored bump when the version changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + BUMP_TABLE_NAME);
        onCreate(db);
    }
	
	/**
	 * Returns null rather than an empty list when the table has no rows, so callers must check for
	 * null.
	 */
	public List<BumpInfo> getBumps(){
		SQLiteDatabase db 	= this.getReadableDatabase();
		
		Cursor c			= db.query(BUMP_TABLE_NAME, null, null, null, null, null,null);
		List<BumpInfo> rc 	= null;
		if(c.getCount() > 0){
			rc	= new ArrayList<BumpInfo>();
			  if (c.moveToFirst()) {
				   while (c.isAfterLast() == false) {
					   BumpInfo b = new BumpInfo(
								c.getInt(B_TABLE_ID_INDX),
								c.getInt(B_TABLE_ID_INDX),
								c.getDouble(B_TABLE_BUMP_LAT_INDX),
								c.getDouble(B_TABLE_BUMP_LNG_INDX),
								c.getDouble(B_TABLE_DIST_LAT_INDX),
								c.getDouble(B_TABLE_DIST_LNG_INDX),
								c.getLong(B_TABLE_BUMP_INTENSITY_INDX)
								);
				   rc.add(b);
					c.moveToNext();
				   }
			  	}
		}
		c.close();
		return rc;
	}

	/**
	 * Returns the new row ID from insert, or -1 if the insert failed.
	 */
	public long addBump(double bumpLat, double bumpLng,
			double distLat, double distLng, double inten){
		SQLiteDatabase db= this.getWritableDatabase();
	       ContentValues values = new ContentValues();
	        values.put(B_TABLE_BUMP_LAT, bumpLat);
	        values.put(B_TABLE_BUMP_LNG, bumpLng);
	        values.put(B_TABLE_DIST_LAT, distLat);
	        values.put(B_TABLE_DIST_LNG, distLng);
	        values.put(B_TABLE_BUMP_INTENSITY, inten);
	        return db.insert(BUMP_TABLE_NAME, null, values);
	}
	
	public int deleteBump(long uid){
		SQLiteDatabase db= this.getWritableDatabase();
		String whereClause = B_TABLE_ID + " = " + uid;
		// Returns the number of rows removed: 1 for an existing ID, otherwise 0, because ID is the
		// primary key.
		int returnValue = db.delete(BUMP_TABLE_NAME,whereClause,null);
		return returnValue;
	}
	/**
	 * Counts by running the full-table query and reading the cursor size, so 0 means no bumps are
	 * waiting.
	 */
	public int getBumpsCount(){
		SQLiteDatabase db 	= this.getReadableDatabase();
		
		Cursor c			= db.query(BUMP_TABLE_NAME, null, null, null, null, null,null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
