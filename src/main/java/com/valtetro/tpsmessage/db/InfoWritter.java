package com.valtetro.tpsmessage.db;

import android.content.ContentValues;
import android.content.Context;

import com.valtetro.tpsmessage.info.StudentInfo;
import com.valtetro.tpsmessage.info.TpsMessageInfo;

/**
 * Writes the stored student and the contact book days through TpsMessageProvider.
 */
public class InfoWritter {

	private static InfoWritter sInstance;

	public static synchronized InfoWritter getInstance() {
		if (sInstance == null) {
			sInstance = new InfoWritter();
		}
		return sInstance;
	}

	public void eraseAllData(Context context) {
		// Days first, then the student. Each delete stands alone, so a failure between them leaves
		// the student stored.
		context.getContentResolver().delete(TpsMessageProvider.TPS_MESSAGE_URI, null, null);
		context.getContentResolver().delete(TpsMessageProvider.STUDENT_URI, null, null);
	}

	/**
	 * One student is stored: the row written replaces whatever was there.
	 */
	public void updateStudentInfo(Context context, StudentInfo studentInfo) {
		ContentValues cv = new ContentValues();
		studentInfo.onAddToDB(cv);
		// Delete comes first because the student table has no unique column but _id. An insert
		// alone would add a second row.
		context.getContentResolver().delete(TpsMessageProvider.STUDENT_URI, null, null);
		context.getContentResolver().insert(TpsMessageProvider.STUDENT_URI, cv);
	}

	/**
	 * Stores one day; a day stored before is replaced. With notify, observers of the contact book
	 * are told.
	 */
	public void insertInfo(Context context, TpsMessageInfo tpsMessageInfo, boolean notify) {
		ContentValues cv = new ContentValues();
		tpsMessageInfo.onAddToDB(cv);
		// The provider replaces on a clash of (year, month, day), so writing the same date twice
		// leaves one row holding the later values.
		context.getContentResolver().insert(TpsMessageProvider.TPS_MESSAGE_URI, cv);
		if (notify) {
			// Batch writers pass false and notify once at the end, so observers do not reload for
			// every day.
			context.getContentResolver().notifyChange(TpsMessageProvider.TPS_MESSAGE_URI, null);
		}
	}
}
