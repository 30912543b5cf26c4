/*
 * Keeps one record per download in a single SQLite table: title, url, file name and a 0/1 video
 * flag. open hands out one shared adapter that holds the writable database it opened, and the
 * insert, delete and query methods all use it. close drops the adapter, so the next open builds a
 * new one. A version change drops the table and recreates it empty.
 */
package com.valbetor.friend.podcastslib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DownloadDbAdapter {
	private final Context context;

	/**
	 * Joins two parts of a stored title; the list and the player split on it or replace it with a
	 * line break.
	 */
	public static final String TT_SEPARATOR = "__TTSEP__";

	private static DownloadDbAdapter mDbAdapter = null;
	private SQLiteOpenHelper mDbHelper = null;
    /**
     * Static, so it is shared by every adapter; each run of the constructor replaces it.
     */
    private static SQLiteDatabase mDb = null;

	// Columns
	public static final String COL_ROWID = "_id";
	public static final String COL_TITLE = "title";
	public static final String COL_URL = "url";
	public static final String COL_FILENAME = "filename";
	public static final String COL_ISVIDEO = "isvideo";

	private static final String TABLE_NAME = "download";
	private static final int DATABASE_VERSION = 1;
	private static final String SQL_TABLE_CREATE =
			"CREATE TABLE "
			+ TABLE_NAME
			+ " ( "
			+ COL_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_TITLE + " TEXT, "
			+ COL_URL + " TEXT, "
			+ COL_FILENAME + " TEXT, "
			+ COL_ISVIDEO + " INTEGER);";


	private DownloadDbAdapter(Context context) {
		this.context = context;
		// The helper's database name is the table name.
		mDbHelper = new SQLiteOpenHelper(context, TABLE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(SQL_TABLE_CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				Log.w("DownloadDBHelper", "Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
				onCreate(db);
			}
		};

		mDb = mDbHelper.getWritableDatabase();
	}


	/**
	 * The application context of the first Context passed is the one kept until close().
	 */
	public static DownloadDbAdapter open(Context context) throws SQLException {
		if (mDbAdapter == null) {
			mDbAdapter = new DownloadDbAdapter(context.getApplicationContext());	
		}
		
		return mDbAdapter;
	}


	public void close() {
		mDbHelper.close();
		mDbAdapter = null;
	}


	public long create(String title, String url, String filename, int isVideo) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_TITLE, title);
		initialValues.put(COL_URL, url);
		initialValues.put(COL_FILENAME, filename);
		// Only 0 and 1 are accepted; for example, 2 throws IllegalStateException before anything
		// is inserted.
		if (isVideo == 0 || isVideo == 1) {
			initialValues.put(COL_ISVIDEO, isVideo);
		} else {
			throw new IllegalStateException();
		}
		
		// insert returns the new row id, or -1 if SQLite rejects the row.
		return mDb.insert(TABLE_NAME, null, initialValues);
	}


	public boolean delete(long rowId) {
		// True when at least one row matched. The id is a long, so joining it into the clause
		// yields plain SQL such as _id=42.
		return mDb.delete(TABLE_NAME, COL_ROWID + "=" + rowId, null) > 0;
	}


	public Cursor fetchAll() {
		return mDb.query(TABLE_NAME,
				new String[] {COL_ROWID, COL_TITLE, COL_URL, COL_FILENAME, COL_ISVIDEO},
				null,
				null,
				null,
				null,
				null);
	}


	/**
	 * Matches url with LIKE and a bound argument, so % and _ in url act as wildcards, and SQLite
	 * matches ASCII letters regardless of case. The cursor comes back on its first row, and
	 * callers must check that it is not empty.
	 */
	public Cursor fetch(String url) throws SQLException {
		Cursor cursor =
				mDb.query(true,
						TABLE_NAME,
						new String[] { COL_ROWID, COL_TITLE, COL_URL, COL_FILENAME, COL_ISVIDEO },
						COL_URL + " LIKE ?",
						new String[] {url},
						null,
						null,
						null,
						null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}


	/**
	 * Same as the url lookup but by row id; because the id is the primary key, at most one row is
	 * returned.
	 */
	public Cursor fetch(long rowId) throws SQLException {
		Cursor cursor =
				mDb.query(true,
						TABLE_NAME,
						new String[] { COL_ROWID, COL_TITLE, COL_URL, COL_FILENAME, COL_ISVIDEO },
						COL_ROWID + "=" + rowId,
						null,
						null,
						null,
						null,
						null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
}
