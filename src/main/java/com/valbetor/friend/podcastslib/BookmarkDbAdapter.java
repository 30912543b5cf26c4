/*
 * Stores bookmarks as title and URL rows with auto-increment ids in a single SQLite table. open
 * hands out one shared instance built from the application context, and the constructor opens the
 * writable database at once. close releases it, so the next open builds a new instance. The fetch
 * methods return cursors already moved to their first row, and isBookmarked relies on that to test
 * for a match. URLs are never checked for duplicates, so one link can be stored more than once.
 */
package com.valbetor.friend.podcastslib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BookmarkDbAdapter
{
	private static final String TABLE_NAME = "bookmark";

	private static final int DATABASE_VERSION = 2;

	public static final String COL_ROWID = "_id";

	public static final String COL_TITLE = "title";

	public static final String COL_URL = "url";

	/**
	 * This is the version 2 layout; the row id column is what onUpgrade adds to version 1 tables.
	 */
	private static final String SQL_TABLE_CREATE =
			"CREATE TABLE " + TABLE_NAME + " ( " +
					COL_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					COL_TITLE + " TEXT, " +
					COL_URL + " TEXT);";

	private static BookmarkDbAdapter mDbAdapter;

	private SQLiteOpenHelper mDbHelper;

	private static SQLiteDatabase mDb;

	private final Context context;

	private BookmarkDbAdapter(Context context)
	{
		this.context = context;
		// The second argument is the database file name, so the file is named like the table.
		this.mDbHelper = new SQLiteOpenHelper(
				context,
				TABLE_NAME,
				null,
				DATABASE_VERSION)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL(SQL_TABLE_CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
				Log.w("BookmarkDBHelper", "Upgrading database from version "
						+ oldVersion + " to " + newVersion);
				// Version 1 rows are copied aside and the table is recreated with _id. Inserting
				// null for _id then makes SQLite give each copied row a new increasing id.
				// Upgrades from any other version change nothing.
				if (oldVersion == 1) {
					// rebuild the table with the row id column, keeping the existing rows
					db.execSQL("CREATE TEMPORARY TABLE tablebkp(" + COL_TITLE + " TEXT, " + COL_URL + " TEXT);");
					db.execSQL("INSERT INTO tablebkp SELECT " + COL_TITLE + "," + COL_URL + " FROM " + TABLE_NAME + ";");
					db.execSQL("DROP TABLE " + TABLE_NAME + ";");
					db.execSQL(SQL_TABLE_CREATE);
					db.execSQL("INSERT INTO " + TABLE_NAME + " SELECT null," + COL_TITLE + "," + COL_URL + " FROM tablebkp;");
					db.execSQL("DROP TABLE tablebkp;");
				}
			}
		};
		mDb = mDbHelper.getWritableDatabase();
	}

	public static BookmarkDbAdapter open(Context context) throws SQLException
	{
		if (mDbAdapter == null) {
			// The application context is kept so the cached instance does not hold on to the
			// calling activity.
			mDbAdapter = new BookmarkDbAdapter(context.getApplicationContext());
		}
		return mDbAdapter;
	}

	public void close()
	{
		// A later open creates a new instance.
		mDbHelper.close();
		mDbAdapter = null;
	}

	public long create(String rssTitle, String rssUrl)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_TITLE, rssTitle);
		initialValues.put(COL_URL, rssUrl);

		// Returns the new row id, or -1 if the insert fails.
		return mDb.insert(TABLE_NAME, null, initialValues);
	}

	public boolean delete(String rssUrl)
	{
		// Removes every row with exactly this URL and reports true if at least one was removed.
		return mDb.delete(TABLE_NAME, COL_URL + "=?", new String[] { rssUrl }) > 0;
	}

	public boolean delete(long rowId)
	{
		return mDb.delete(TABLE_NAME, COL_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAll()
	{
		return mDb.query(TABLE_NAME, new String[] {
				COL_ROWID,
				COL_TITLE,
				COL_URL
		}, null, null, null, null, null);
	}

	public Cursor fetch(String rssUrl) throws SQLException
	{
		// distinct is true, so identical rows come back once. The cursor is left on the first row,
		// or after the last one when nothing matches.
		Cursor mCursor =
				mDb.query(
						true,
						TABLE_NAME,
						new String[] {
								COL_ROWID,
								COL_TITLE,
								COL_URL
						},
						COL_URL + "=?",
						new String[] { rssUrl },
						null,
						null,
						null,
						null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetch(long rowId) throws SQLException
	{
		Cursor mCursor =
				mDb.query(
						true,
						TABLE_NAME,
						new String[] { COL_ROWID, COL_TITLE, COL_URL },
						COL_ROWID + "=" + rowId,
						null,
						null,
						null,
						null,
						null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public void dumpToLog()
	{
		final Cursor db_c = fetchAll();
		try {
			while (db_c.moveToNext()) {
				final int col_id_index = db_c.getColumnIndex(COL_ROWID);
				final int col_title_index = db_c.getColumnIndex(COL_TITLE);
				final int col_url_index = db_c.getColumnIndex(COL_URL);
				Log.d("@@@", "" +
						db_c.getInt(col_id_index) + " " +
						db_c.getString(col_title_index) + " " +
						db_c.getString(col_url_index));
			}
		} finally {
			db_c.close();
		}
	}

	static boolean isBookmarked(final Context context, final String url)
	{
		final BookmarkDbAdapter db = BookmarkDbAdapter.open(context);
		boolean res;
		final Cursor cursor = db.fetch(url);
		try {
			// fetch already moved to the first row, so isAfterLast is true only for an empty
			// result; a URL stored twice still gives true.
			res = !cursor.isAfterLast();
		} finally {
			cursor.close();
		}
		return res;
	}
}
