/*
 * Keeps the stored student and the contact book days in one SQLite database behind a
 * ContentProvider. Each of the two URIs maps to one table through the UriMatcher. query, insert,
 * delete and update pass their arguments unchanged to that table's database call. DBHelper creates
 * both tables the first time the database is opened. Inserting a date that is already stored
 * replaces its row, because of the day table's UNIQUE constraint and insert's conflict rule, so
 * each date has at most one row.
 */
package com.valtetro.tpsmessage.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.valtetro.tpsmessage.utility.ConstantTable;

/**
 * The app's own store: the student read from WiHome and the contact book, one row a day. Columns
 * are those that StudentInfo.onAddToDB and TpsMessageInfo.onAddToDB write.
 */
public class TpsMessageProvider extends ContentProvider {

	public static final String AUTHORITY = "com.valtetro.tpsmessage.provider";
	public static final String TABLE_STUDENT = "student";
	public static final String TABLE_TPS_MESSAGE = "tps_message";
	public static final Uri STUDENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_STUDENT);
	public static final Uri TPS_MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_TPS_MESSAGE);

	/**
	 * With NO_MATCH, any other path matches as -1. That value falls to table()'s default case and
	 * throws. The codes 0 and 1 registered here must stay in step with the cases in table().
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, TABLE_STUDENT, 0);
		MATCHER.addURI(AUTHORITY, TABLE_TPS_MESSAGE, 1);
	}

	/**
	 * Set in onCreate. SQLiteOpenHelper opens, and if needed creates, the database file only on
	 * the first getReadableDatabase or getWritableDatabase call.
	 */
	private DBHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DBHelper(getContext());
		return true;
	}

	/**
	 * Every data method gets its table here, so an unknown URI fails with IllegalArgumentException
	 * before any SQL runs.
	 */
	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case 0:
			return TABLE_STUDENT;
		case 1:
			return TABLE_TPS_MESSAGE;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * A day already stored is replaced (the day table's date is unique), so a resumed update
	 * that fetches the last stored day again keeps one row for it.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// CONFLICT_REPLACE deletes the row whose year, month and day collide, then inserts a new
		// row, so the replaced day gets a new AUTOINCREMENT _id. If the insert fails, the id is -1
		// and the URI returned ends in -1.
		long id = mHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row of the table; InfoWritter.eraseAllData and
		// updateStudentInfo rely on this.
		return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			// onCreate below runs only when the file tpsmessage.db does not exist yet; the version
			// stays 1.
			super(context, "tpsmessage.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column is TEXT and named from ConstantTable, the same names
			// InfoReader.queryStudent reads. Only _id is unique here, so keeping a single student
			// row depends on InfoWritter deleting before it inserts.
			db.execSQL("CREATE TABLE " + TABLE_STUDENT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ConstantTable.STUDENT_NAME + " TEXT, " + ConstantTable.STUDENT_IDENTITYCARD + " TEXT, "
					+ ConstantTable.STUDENT_IDENTITYPASSWORD + " TEXT, " + ConstantTable.STUDENT_GENDER + " TEXT, "
					+ ConstantTable.STUDENT_SEAT + " TEXT, " + ConstantTable.STUDENT_EMAIL + " TEXT, "
					+ ConstantTable.STUDENT_ADDRESS + " TEXT, " + ConstantTable.STUDENT_PHONE + " TEXT, "
					+ ConstantTable.STUDENT_BIRTHDAY + " TEXT, " + ConstantTable.LMS_IP + " TEXT, "
					+ ConstantTable.STUDENT_GRADE + " TEXT, " + ConstantTable.STUDENT_CLASS + " TEXT, "
					+ ConstantTable.STUDENT_ICON + " TEXT)");
			// UNIQUE (year, month, day) is the constraint that insert's CONFLICT_REPLACE collides
			// on. The column names, including has_parent_signture, must match what
			// InfoReader.queryDays reads.
			db.execSQL("CREATE TABLE " + TABLE_TPS_MESSAGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "t_message TEXT, p_message TEXT, s_message TEXT, year INTEGER, month INTEGER, day INTEGER, "
					+ "has_parent_signture INTEGER, update_status INTEGER, UNIQUE (year, month, day))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
