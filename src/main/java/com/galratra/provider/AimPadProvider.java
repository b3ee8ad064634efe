/*
 * Serves the chat history from a SQLite file through a content provider. onCreate only builds the
 * helper, and the database is opened or created on the first query, insert or delete. Every call
 * acts on the single notes table whatever the uri path. The uri only names what is notified: query
 * cursors watch it, and insert and delete announce changes so that watching cursors reload.
 */
package com.galratra.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class AimPadProvider extends ContentProvider {
	private static final String DATABASE_NAME = "aim_pad.db";
	private static final int DATABASE_VERSION = 1;
	private static final String NOTES_TABLE_NAME = "notes";
	
	private DatabaseHelper mOpenHelper;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is the SQLite rowid alias, so the id that insert gets back is this column's
			// value.
			db.execSQL("CREATE TABLE " + NOTES_TABLE_NAME + " (_id INTEGER PRIMARY KEY, title INTEGER, note TEXT, myself INTEGER, created INTEGER);");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change throws away all stored history instead of migrating it.
			db.execSQL("DROP TABLE IF EXISTS " + NOTES_TABLE_NAME);
			onCreate(db);
		}
	}
	
	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final Cursor c = mOpenHelper.getReadableDatabase().query(NOTES_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Passing "note" as the null-column hack lets an empty ContentValues still insert a row,
		// with note set to NULL.
		final long rowId = mOpenHelper.getWritableDatabase().insert(NOTES_TABLE_NAME, "note", values);
		// The returned and notified uri is built from CONTENT_URI and the new row id, not from the
		// caller's uri.
		final Uri noteUri = ContentUris.withAppendedId(AimPad.Notes.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(noteUri, null);
		return noteUri;
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		final int count = mOpenHelper.getWritableDatabase().delete(NOTES_TABLE_NAME, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		throw new UnsupportedOperationException("history rows are not updated");
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
