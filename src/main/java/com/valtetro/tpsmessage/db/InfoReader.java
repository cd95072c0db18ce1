package com.valtetro.tpsmessage.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.valtetro.tpsmessage.info.StudentInfo;
import com.valtetro.tpsmessage.info.TpsMessageInfo;
import com.valtetro.tpsmessage.utility.ConstantTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the student profile from the WiHome app's provider, and the stored student and contact
 * book days from TpsMessageProvider.
 */
public class InfoReader {

	/**
	 * The WiHome app's student profile, with the columns that StudentInfo.onAddToDB names.
	 */
	public static final String WIHOME_AUTHORITY = "com.valtetro.wihome.provider";
	/**
	 * Read only; this app's own copy lives at TpsMessageProvider.STUDENT_URI.
	 */
	public static final Uri WIHOME_STUDENT_URI = Uri.parse("content://" + WIHOME_AUTHORITY + "/student");

	/**
	 * Oldest first: by year, then month, then day.
	 */
	private static final String DATE_ORDER = "year, month, day";

	private static InfoReader sInstance;

	public static synchronized InfoReader getInstance() {
		if (sInstance == null) {
			sInstance = new InfoReader();
		}
		return sInstance;
	}

	/**
	 * Null when WiHome has no student, or is not there.
	 */
	public StudentInfo quearyWiHomeStudentInfo(ContentResolver resolver) {
		return queryStudent(resolver, WIHOME_STUDENT_URI);
	}

	/**
	 * Null when no student is stored.
	 */
	public StudentInfo quearyLocalStudentInfo(ContentResolver resolver) {
		return queryStudent(resolver, TpsMessageProvider.STUDENT_URI);
	}

	/**
	 * The stored day with the latest date, null when none is stored.
	 */
	public TpsMessageInfo getLastestTpsMessageInfo(ContentResolver resolver) {
		// Only the first row is used; with this order it is the latest date.
		List<TpsMessageInfo> days = queryDays(resolver, null, null, "year DESC, month DESC, day DESC");
		return days.isEmpty() ? null : days.get(0);
	}

	/**
	 * The stored days of one month (1 to 12), in date order.
	 */
	public List<TpsMessageInfo> getMessageInfoToShowWithMonth(ContentResolver resolver, int month) {
		// Only the month is matched, so the same month of different years comes back together, the
		// earlier year first.
		return queryDays(resolver, "month = ?", new String[] { String.valueOf(month) }, DATE_ORDER);
	}

	/**
	 * The months (1 to 12, as text) that hold stored days, the latest first, so the spinner's first
	 * item is the month last updated.
	 */
	public List<String> getTpsMessageMonth(ContentResolver resolver) {
		List<String> months = new ArrayList<String>();
		// Duplicates are dropped here rather than in SQL. With this order the first row of each
		// month is its latest year, so the list stays latest first. For example, rows for 2026-12,
		// 2026-11 and 2025-12 give "12", "11".
		Cursor cursor = resolver.query(TpsMessageProvider.TPS_MESSAGE_URI, new String[] { "month" }, null, null, "year DESC, month DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Read as an int and turned into text, so the items compare equal to
				// String.valueOf(month).
				String month = String.valueOf(cursor.getInt(0));
				if (!months.contains(month)) {
					months.add(month);
				}
			}
			cursor.close();
		}
		return months;
	}

	/**
	 * The first row only is read, since one student is stored.
	 */
	private StudentInfo queryStudent(ContentResolver resolver, Uri uri) {
		StudentInfo student = null;
		// A null cursor, as when the provider is not installed, gives null like an empty table.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				student = new StudentInfo();
				student.name = text(cursor, ConstantTable.STUDENT_NAME);
				student.identitycard = text(cursor, ConstantTable.STUDENT_IDENTITYCARD);
				student.identitypassword = text(cursor, ConstantTable.STUDENT_IDENTITYPASSWORD);
				student.gender = text(cursor, ConstantTable.STUDENT_GENDER);
				student.seatNo = text(cursor, ConstantTable.STUDENT_SEAT);
				student.email = text(cursor, ConstantTable.STUDENT_EMAIL);
				student.address = text(cursor, ConstantTable.STUDENT_ADDRESS);
				student.phone = text(cursor, ConstantTable.STUDENT_PHONE);
				student.birthday = text(cursor, ConstantTable.STUDENT_BIRTHDAY);
				student.LMS = text(cursor, ConstantTable.LMS_IP);
				student.grade = text(cursor, ConstantTable.STUDENT_GRADE);
				student.classNo = text(cursor, ConstantTable.STUDENT_CLASS);
				student.icon = text(cursor, ConstantTable.STUDENT_ICON);
			}
			cursor.close();
		}
		return student;
	}

	/**
	 * A column the provider does not have gives null rather than an exception, so both providers
	 * can be read with one column list.
	 */
	private static String text(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}

	private List<TpsMessageInfo> queryDays(ContentResolver resolver, String selection, String[] args, String order) {
		List<TpsMessageInfo> days = new ArrayList<TpsMessageInfo>();
		Cursor cursor = resolver.query(TpsMessageProvider.TPS_MESSAGE_URI, null, selection, args, order);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				TpsMessageInfo day = new TpsMessageInfo();
				// These columns must exist and throw if absent. The three message texts may be
				// missing and then stay null.
				day._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				day.settMessage(text(cursor, "t_message"));
				day.setpMessage(text(cursor, "p_message"));
				day.setsMessage(text(cursor, "s_message"));
				day.year = cursor.getInt(cursor.getColumnIndexOrThrow("year"));
				day.month = cursor.getInt(cursor.getColumnIndexOrThrow("month"));
				day.day = cursor.getInt(cursor.getColumnIndexOrThrow("day"));
				// The column name must match the spelling in TpsMessageProvider's CREATE TABLE.
				day.setParentSignuate(cursor.getInt(cursor.getColumnIndexOrThrow("has_parent_signture")));
				day.updateStatus = cursor.getInt(cursor.getColumnIndexOrThrow("update_status"));
				days.add(day);
			}
			cursor.close();
		}
		return days;
	}
}
