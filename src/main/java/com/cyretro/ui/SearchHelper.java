package com.cyretro.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The address names that ElementsActivity searches, kept in a full-text (FTS3) table so that a
 * query such as "hig*" finds "12 High Street" by the first letters of any of its words.
 */
public class SearchHelper {

	private static final String DATABASE_NAME = "AddressSearch";
	private static final int DATABASE_VERSION = 1;
	private static final String FTS_TABLE = "AddressNames";
	private static final String KEY_NAME = "name";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE VIRTUAL TABLE " + FTS_TABLE + " USING fts3(" + KEY_NAME + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + FTS_TABLE);
			onCreate(db);
		}
	}

	public SearchHelper(Context ctx) {
		mCtx = ctx;
	}

	public void open() {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	// Called from ElementsActivity's loading thread while the UI thread may search; SQLiteDatabase
	// serialises the two.
	public void createList(String name) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		mDb.insert(FTS_TABLE, null, values);
	}

	public void deleteAllNames() {
		mDb.delete(FTS_TABLE, null, null);
	}

	/**
	 * inputText is a full-text query such as "hig*". The rows carry the docid as "_id" for
	 * SimpleCursorAdapter. Text the full-text syntax rejects (an open quote or bracket) gives null,
	 * which the caller skips.
	 */
	public Cursor searchByInputText(String inputText) {
		Cursor cursor = mDb.rawQuery("SELECT docid AS _id, " + KEY_NAME + " FROM " + FTS_TABLE
				+ " WHERE " + KEY_NAME + " MATCH ?", new String[] { inputText });
		try {
			cursor.moveToFirst();
		} catch (SQLException e) {
			Log.v("MAPPERS", "Search failed: " + e.toString());
			cursor.close();
			return null;
		}
		return cursor;
	}
}
