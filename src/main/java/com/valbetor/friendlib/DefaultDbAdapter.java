/*
 * Stores entries with the columns id, title, link, type, selector, parser and vcode in one SQLite
 * table per adapter, kept in a database file named after that table. The constructor builds the
 * CREATE statement and a helper that creates the table on first open and drops and recreates it on
 * a version change. It then opens a writable database at once, so every other method assumes mDb
 * is open until close() is called. The fetch methods hand cursors to the caller, who must close
 * them; hasLink and the row-scanning methods close their own.
 */
package com.valbetor.friendlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

abstract public class DefaultDbAdapter {
  /**
   * Also used as the database file name passed to the helper, so each table name gets its own
   * database file.
   */
  private String TABLE_NAME;
  public static final String COL_ROWID = "_id";
  public static final String COL_ID = "id";
  public static final String COL_TITLE = "title";
  public static final String COL_LINK = "link";
  public static final String COL_TYPE = "type";
  public static final String COL_SELECTOR = "selector";
  public static final String COL_PARSER = "parser";
  public static final String COL_VCODE = "vcode";

  /**
   * Raising this makes the helper run onUpgrade on the next open, which drops every stored row.
   */
  private static final int DATABASE_VERSION = 1;
  
  private SQLiteOpenHelper mDbHelper;
  public SQLiteDatabase mDb;
  
  public DefaultDbAdapter(Context context, String tablename) {
    
	TABLE_NAME = tablename;

	// Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid alias, so inserts that leave it
	// out get a new id assigned automatically.
	String SQL_TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
			+ COL_ROWID + " INTEGER PRIMARY KEY, "
			+ COL_ID + " TEXT, "
			+ COL_TITLE + " TEXT, "
			+ COL_LINK + " TEXT, "
			+ COL_TYPE + " TEXT, "
			+ COL_SELECTOR + " TEXT, "
			+ COL_PARSER + " TEXT, "
			+ COL_VCODE + " INTEGER);";
	    
    // The null argument selects the default cursor factory; onCreate runs only when the database
    // file does not yet exist.
    mDbHelper = new SQLiteOpenHelper(context, TABLE_NAME, null, DATABASE_VERSION){

      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_TABLE_CREATE);	
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("DBHelper", "Upgrading database from version " + oldVersion
                + " to "
                + newVersion + ", which will destroy all old data");
        // Dropping before onCreate is required because CREATE TABLE would fail on an existing
        // table; all old rows are lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
      }
    };
    
    // Opening here means construction fails with an SQLite exception if the database cannot be
    // opened, and later calls need no open step.
    mDb = mDbHelper.getWritableDatabase();
    
  }
  
  public void close(){
	  // After this, mDb must not be used again; the adapter has no way to reopen it.
	  mDbHelper.close();
  }
  
  /**
   * Create a new entry from the given column values. If the entry is
   * successfully created return the new rowId for that entry, otherwise return
   * a -1 to indicate failure.
   * 
   * @return rowId or -1 if failed
   */
   
  public long create(String id, String title, String link, String type,
		  					String selector, String parser, int vcode) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(COL_ID, id);
    initialValues.put(COL_TITLE, title);
    initialValues.put(COL_LINK, link);
    initialValues.put(COL_TYPE, type);
    initialValues.put(COL_SELECTOR, selector);
    initialValues.put(COL_PARSER, parser);
    initialValues.put(COL_VCODE, vcode);
    // vcode goes into the INTEGER column; the other values are stored as text, and nulls are
    // stored as NULL.
    return mDb.insert(TABLE_NAME, null, initialValues);
  }
  
  /**
   * Delete the entry with the given rowId
   * 
   * @param rowId id of entry to delete
   * @return true if deleted, false otherwise
   */
  public boolean delete(long rowId) {
    // Because _id is the primary key, at most one row can match, so true means exactly that row
    // was removed.
    return mDb.delete(TABLE_NAME, COL_ROWID + "=" + rowId, null) > 0;
  }
  
  public boolean deleteTitle(String title) {
	  // LIKE treats % and _ in the argument as wildcards and ignores ASCII case, so "a%" removes
	  // every title starting with a or A.
	  return mDb.delete(TABLE_NAME, COL_TITLE + " LIKE ?", new String[]{title}) > 0;
  }
  
  public boolean deleteLink(String link) {
	  return mDb.delete(TABLE_NAME, COL_LINK + " LIKE ?", new String[]{link}) > 0;
  }
  
  /**
   * Unlike deleteTitle, this compares each title in Java with an exact, case-sensitive match and
   * deletes matching rows one by one by row id.
   */
  public void deleteTitleDeprecated(String title){

    Cursor c = fetchAll();
    
    try {
      
      while(c.moveToNext()){
        int curRowidInd = c.getColumnIndex(COL_ROWID);
        int titleInd = c.getColumnIndex(COL_TITLE);
        
        long rowId = c.getLong(curRowidInd);
        // A row with a null title matches only a null title.
        if (TextUtils.equals(c.getString(titleInd), title)) {
          Log.d("@@@", "deleteByTitle(): deleting...");
          Log.d("@@@", "rowid: " + rowId);
          Log.d("@@@", "title: " + title);
          delete(rowId);
        }
        
      }
      
    } finally {
      // The finally block closes the cursor even if a delete throws.
      c.close();
    }
    
  }
  
  /**
   * Passing a null where-clause deletes every row; the return value is the number of rows removed.
   */
  public int deleteAll() {
    return mDb.delete(TABLE_NAME, null, null);
  }
  
  /**
   * Return a Cursor over the list of all entries in the database
   * 
   * @return Cursor over all entries
   */
  public Cursor fetchAll() {
    // There is no selection and no ORDER BY, so every row comes back in whatever order SQLite
    // chooses.
    return mDb.query(TABLE_NAME, new String[] {COL_ROWID, COL_ID, COL_TITLE, COL_LINK, COL_TYPE, COL_SELECTOR, COL_PARSER, COL_VCODE},
                     null, null, null, null, null);
  }
  
  /**
   * Return a Cursor positioned at the entry that matches the given rowId
   * 
   * @param rowId id of entry to retrieve
   * @return Cursor positioned to matching entry, if found
   */
  public Cursor fetch(long rowId) throws SQLException {
    // moveToFirst puts the cursor on the match; when no row matches, the cursor is empty and
    // isAfterLast() is true.
    Cursor c = mDb.query(true, TABLE_NAME, new String[] {COL_ROWID, COL_ID, COL_TITLE, COL_LINK, COL_TYPE, COL_SELECTOR, COL_PARSER, COL_VCODE},
      		COL_ROWID + "=" + rowId, null, null, null, null, null);
    if (c != null) {
    	c.moveToFirst();
    }
    return c;
  }
  
  public Cursor fetchLink(String link) throws SQLException {
	  // The link is bound as a LIKE pattern, with the same wildcard and case rules as deleteLink.
	  Cursor c = mDb.query(true, TABLE_NAME, new String[]{COL_ROWID, COL_ID, COL_TITLE, COL_LINK, COL_TYPE, COL_SELECTOR, COL_PARSER, COL_VCODE},
			  (COL_LINK + " LIKE ?"), new String[]{link}, null, null, null, null);
	  if (c != null) {
		  c.moveToFirst();
	  }
	  return c;
  }
  
  public boolean hasLink(String link){

    Cursor c = fetchLink(link);
    try {
      // fetchLink already called moveToFirst, so isAfterLast() is true only when the result is
      // empty; one or more matches give true here.
      return !c.isAfterLast();
    } finally {
      c.close();
    }

  }
  
  // --------------------------

  public void dumpToLog(){
    // DEBUGGING CODE
    Cursor c = fetchAll();
    
    try {
      Log.d("@@@", "---- ----");
      while(c.moveToNext()){
        int dbRowidInd = c.getColumnIndex(COL_ROWID);
        int dbIdInd = c.getColumnIndex(COL_ID);
        int dbTitleInd = c.getColumnIndex(COL_TITLE);
        int dbLinkInd = c.getColumnIndex(COL_LINK);
        int dbTypeInd = c.getColumnIndex(COL_TYPE);
        int dbSelectorInd = c.getColumnIndex(COL_SELECTOR);
        int dbParserInd = c.getColumnIndex(COL_PARSER);
        int dbVcodeInd = c.getColumnIndex(COL_VCODE);
        
        // getString on the integer vcode column returns its text form, so every column can be
        // joined into one line.
        Log.d("@@@",
        		c.getInt(dbRowidInd) + " " +
        		c.getString(dbIdInd) + " " +
        		c.getString(dbTitleInd) + " " +
        		c.getString(dbLinkInd) + " " +
        		c.getString(dbTypeInd) + " " +
        		c.getString(dbSelectorInd) + " " +
        		c.getString(dbParserInd) + " " +
        		c.getString(dbVcodeInd));
      }
    } finally {
      c.close();
    }
  }


}
