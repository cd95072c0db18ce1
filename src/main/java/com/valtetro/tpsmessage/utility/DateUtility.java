package com.valtetro.tpsmessage.utility;

import android.content.Context;
import android.provider.Settings;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Date helpers. Except where noted, months are 1-based (January = 1), while java.util.Calendar
 * counts January as 0.
 */
public class DateUtility {

	public static final String DATE_SEPARATOR = "-";
	private static final String TIME_SEPARATOR = ":";
	public static final String DISPLAY_SEPERATOR = "/";
	
	/**
	 * Accepted age range for validateAge, in whole years and inclusive at both ends.
	 */
	public static final int MAX_AGE = 15;
	public static final int MIN_AGE = 6;
	
	/**
	 * The date format is yyyy-MM-dd
	 */
	public static final int DATE_STRING_SHORT = 0;
	/**
	 * The date format is yyyy-MM-dd-HH:mm:ss
	 */
	public static final int DATE_STRING_LONG = 1;

	/**
	 * The day number of the parameter in month
	 *
	 * @param yyyy
	 *            : year
	 * @param mm
	 *            : month,1 - JAN
	 * @return : count of the day
	 */
	public static int DaysOfMonth(int yyyy, int mm) {

		// A month one step out of range is rolled into the neighbouring year, so 0 means December
		// of the year before and 13 means January of the year after. Only a single step is
		// corrected.
		int result = 0;
		/**
		 * format
		 */
		if (mm < 1) {
			mm = 12;
			yyyy--;
		}
		if (mm > 12) {
			mm = 1;
			yyyy++;

		}

		switch (mm) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			result = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			result = 30;
			break;
		case 2:
			// Gregorian leap rule: 2000 and 2024 are leap years, 1900 is not.
			if ((yyyy % 4 == 0 && yyyy % 100 != 0) || (yyyy % 400 == 0)) {
				result = 29;
			} else {
				result = 28;
			}
			break;

		}
		return result;
	}

	/**
	 * @param yyyy
	 *            : year
	 * @param mm
	 *            : month
	 * @param dd
	 *            : day
	 * @return Key String
	 */
	public static String getKey(int yyyy, int mm, int dd) {
		// Builds a key such as 2024-03-05. The month and day are zero-padded to two digits; the
		// year is not padded.
		String tempMonth = null;
		String dayS = null;

		/**
		 * format
		 */
		if (mm < 1) {
			mm = 12;
			yyyy--;
		}
		if (mm > 12) {
			mm = 1;
			yyyy++;
		}

		/**
		 * format
		 */

		if (mm < 10) {
			tempMonth = "0" + String.valueOf(mm);
		} else {
			tempMonth = String.valueOf(mm);
		}

		if (dd < 10) {
			dayS = "0" + String.valueOf(dd);
		} else {
			dayS = String.valueOf(dd);
		}

		/**
		 * format
		 */
		return yyyy + DateUtility.DATE_SEPARATOR + tempMonth
				+ DateUtility.DATE_SEPARATOR + dayS;
	}

	/**
	 * @param yyyy
	 * @param mm
	 * @return : Next Month int[0] --> YYYY int[1] --> mm
	 */
	public static int[] nextMonth(int yyyy, int mm) {
		// Only December rolls over, so (2024, 12) gives {2025, 1}.
		if (mm == 12) {
			yyyy = yyyy + 1;
			mm = 1;
		} else {
			mm = mm + 1;
		}
		return new int[] { yyyy, mm };
	}

	/**
	 * @param yyyy
	 * @param mm
	 * @return Last Month int[0] --> YYYY int[1] --> mm
	 */
	public static int[] lastMonth(int yyyy, int mm) {
		if (mm == 1) {
			yyyy = yyyy - 1;
			mm = 12;
		} else {
			mm = mm - 1;
		}
		return new int[] { yyyy, mm };
	}

	public static int[] lastMonth(int yyyy, int mm, int dd) {
		// The same day in the month before, kept within that month: (2024, 1, 15) gives
		// {2023, 12, 15} and (2024, 3, 31) gives {2024, 2, 29}.
		int[] last = lastMonth(yyyy, mm);
		int[] lastM = new int[] { last[0], last[1], Math.min(dd, DaysOfMonth(last[0], last[1])) };

		return lastM;
	}

	/**
	 * @param yyyy
	 * @param mm
	 * @param dd
	 * @return next day int[0] --> yyyy int[1] --> mm int[2] --> dd
	 * 
	 */
	public static int[] nextDay(int yyyy, int mm, int dd) {
		// Steps forward one day, crossing into the next month and year when needed. For example,
		// (2024, 2, 29) gives {2024, 3, 1} and (2023, 2, 28) gives {2023, 3, 1}.
		dd += 1;
		if (dd > DaysOfMonth(yyyy, mm)) {
			int[] temp = nextMonth(yyyy, mm);
			mm = temp[1];
			yyyy = temp[0];
			dd = 1;
		}

		return new int[] { yyyy, mm, dd };
	}

	/**
	 * @param yyyy
	 * @param mm
	 * @param dd
	 * @return last day int[0] --> yyyy int[1] --> mm int[2] --> dd
	 * 
	 */
	public static int[] lastDay(int yyyy, int mm, int dd) {
		// Steps back one day. Day 1 goes to the last day of the previous month, so (2024, 3, 1)
		// gives {2024, 2, 29}.
		dd -= 1;
		if (dd < 1) {
			int[] temp = lastMonth(yyyy, mm);
			mm = temp[1];
			yyyy = temp[0];
			dd = DaysOfMonth(yyyy, mm);
		}

		return new int[] { yyyy, mm, dd };
	}

	/**
	 * Verify whether the weekend
	 *
	 * @param year
	 *            (YYYY) month (MM) day (DD)
	 * @return
	 */
	public static boolean isWeekend(int year, int month, int day) {
		boolean isWeekend = false;

		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, hence the -1. DAY_OF_WEEK is 1 for Sunday and 7 for
		// Saturday.
		calendar.set(year, month - 1, day);

		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		if (dayOfWeek == 1 || dayOfWeek == 7) {
			isWeekend = true;
		}

		return isWeekend;
	}

	/**
	 * Get the time
	 */
	public static int[] getCurrentTime() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		int[] time = new int[] { hour, minute };

		return time;
	}

	/**
	 * Get week
	 */
	public static int getCurrentWeek() {
		// Returns the Calendar constant, where 1 is Sunday and 7 is Saturday.
		Calendar calendar = Calendar.getInstance();
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		return dayOfWeek;
	}

	/**
	 * Get week
	 *
	 * @param yyyy
	 * @param mm
	 * @param dd
	 * @return
	 */
	public static int getDayOfWeek(int yyyy, int mm, int dd) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(yyyy, mm - 1, dd);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		return dayOfWeek;
	}

	/**
	 * Trim the date string content to year,month,day,
	 *
	 * @String format yyyy-MM-dd
	 * @return int[3] int[0] -> year int[1] -> month int[2] -> day
	 * */
	public static int[] trimDate(String date) {

		int[] dateI = new int[3];

		// Parts that are empty or not numeric become 0. Only the first three parts are kept, and
		// missing parts stay 0.
		String[] splitArray = date.split(DATE_SEPARATOR);

		String temp = null;
		for (int i = 0, length = splitArray.length; i < length; i++) {
			temp = splitArray[i];
			int trimD = 0;
			if (temp != null && temp.length() != 0) {
				try {
					trimD = Integer.parseInt(temp);
				} catch (Exception e) {
					trimD = 0;
				}
			}
			switch (i) {
			case 0:
				dateI[0] = trimD;
				break;
			case 1:
				dateI[1] = trimD;
				break;
			case 2:
				dateI[2] = trimD;
				break;
			}
		}

		return dateI;
	}

	/**
	 * Trim the time string content to hour,minute,second,
	 *
	 * @String format HH:mm:ss
	 * @return int[3] int[0] -> Hour int[1] -> minute int[2] -> second
	 * */
	public static int[] trimTime(String time) {

		int[] timeI = new int[3];

		// Parses the same way as trimDate: bad or missing parts become 0.
		String[] splitArray = time.split(TIME_SEPARATOR);

		String temp = null;
		for (int i = 0, length = splitArray.length; i < length; i++) {
			temp = splitArray[i];
			int trimD = 0;
			if (temp != null && temp.length() != 0) {
				try {
					trimD = Integer.parseInt(temp);
				} catch (Exception e) {
					trimD = 0;
				}
			}
			switch (i) {
			case 0:
				timeI[0] = trimD;
				break;
			case 1:
				timeI[1] = trimD;
				break;
			case 2:
				timeI[2] = trimD;
				break;
			}
		}

		return timeI;
	}

	/**
	 * Trim the date string content to
	 * year,month,day,hour(24-hour),minute,second
	 *
	 * @String format yyyy-MM-dd-HH:mm:ss
	 * @return int[6] int[0] -> year int[1] -> month int[2] -> day int[3] -> Hour
	 *         int[4] -> minute int[5] -> second
	 * */
	public static int[] trimDateTime(String date) {
		int[] dateTime = new int[6];
		// The time is the text after the last '-'. trimDate reads only the first three '-' parts,
		// so 2024-03-05-08:30:00 gives {2024, 3, 5, 8, 30, 0}.
		String time = date.substring(date.lastIndexOf(DATE_SEPARATOR) + 1,
				date.length());

		int[] dateI = trimDate(date);
		int[] timeI = trimTime(time);

		for (int i = 0; i < dateI.length; i++) {
			dateTime[i] = dateI[i];
		}
		for (int i = 0; i < timeI.length; i++) {
			dateTime[i + 3] = timeI[i];
		}
		return dateTime;
	}

	/**
	 * Compared with the current date is earlier than the specified date
	 */
	public static boolean isBeforeToday(int year, int month, int day,
			int hour, int minute) {

		Calendar now = Calendar.getInstance();
		Calendar cbTime = Calendar.getInstance();
		// The month is handed to Calendar unchanged, so callers must pass it 0-based. Seconds keep
		// the current value.
		cbTime.set(year, month, day, hour, minute);
		return cbTime.before(now);
	}

	/**
	 * Get current date
	 *
	 * @return int[0] -> year int[1] -> month(January is 1)
	 *         int[2] -> day int[3] -> hour int[4] -> minute int[5] -> second
	 */
	public static int[] getCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		int[] date = new int[6];
		date[0] = calendar.get(Calendar.YEAR);
		// Calendar months are 0-based; +1 makes January 1 here.
		date[1] = calendar.get(Calendar.MONTH) + 1;
		date[2] = calendar.get(Calendar.DAY_OF_MONTH);
		date[3] = calendar.get(Calendar.HOUR_OF_DAY);
		date[4] = calendar.get(Calendar.MINUTE);
		date[5] = calendar.get(Calendar.SECOND);

		return date;
	}

	/**
	 * Get current date string With customizing formatting
	 *
	 * @param format
	 *            DateUtility.DATE_STRING_SHORT yyyy-MM-dd DateUtility.DATE_STRING_LONG
	 *            yyyy-MM-dd-HH:mm:ss
	 * @return the String of current date
	 */
	public static String getCurrentDate(int format) {
		int[] date = getCurrentDate();

		String dateS = null;

		// Any format other than SHORT or LONG returns null.
		switch (format) {
		case DATE_STRING_SHORT:
			dateS = getDateString(date[0], date[1], date[2]);
			break;
		case DATE_STRING_LONG:
			dateS = getDateString(date[0], date[1], date[2], date[3], date[4],
					date[5]);
			break;

		}

		return dateS;
	}

	/**
	 * Get String of date
	 *
	 * @param date
	 *            -> date[0] -> year date[1] -> month date[2] -> day date[3] ->
	 *            hour (optional) date[4] -> minute (optional) date[5] -> second
	 *            (optional)
	 * @return String YYYY-MM-dd-HH:mm:ss or YYYY-MM-dd
	 */
	public static String getDateString(int[] date) {
		if (date.length == 3) {
			return getDateString(date[0], date[1], date[2]);
		} else if (date.length == 6) {
			return getDateString(date[0], date[1], date[2], date[3], date[4],
					date[5]);
		}
		// Arrays whose length is neither 3 nor 6 give null.
		return null;
	}

	/**
	 * Get String of date
	 *
	 * @param year
	 * @param month
	 * @param day
	 * @return YYYY-MM-dd
	 */
	public static String getDateString(int year, int month, int day) {
		// -1 is the sentinel that selects the short yyyy-MM-dd form.
		return getDateString(year, month, day, -1, -1, -1);
	}

	/**
	 * Get String of date
	 *
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 * @param second
	 * @return if hour is -1 , minute is -1 or second is -1 , this method will
	 *         return YYYY-MM-dd, otherwise YYYY-MM-dd-HH:mm:ss
	 */
	public static String getDateString(int year, int month, int day, int hour,
			int minute, int second) {
		String monthS = null;
		String dayS = null;
		String hourS = null;
		String minuteS = null;
		String secondS = null;

		if (month < 10) {
			monthS = "0" + String.valueOf(month);
		} else {
			monthS = String.valueOf(month);
		}

		if (day < 10) {
			dayS = "0" + String.valueOf(day);
		} else {
			dayS = String.valueOf(day);
		}
		if (hour < 10) {
			hourS = "0" + String.valueOf(hour);
		} else {
			hourS = String.valueOf(hour);
		}

		String result = null;
		// If any time part is -1, only the date is printed. Otherwise the result looks like
		// 2024-03-05-08:30:00.
		if (hour == -1 || minute == -1 || second == -1) {
			result = year + DATE_SEPARATOR + monthS + DATE_SEPARATOR + dayS;
		} else {
			if (minute < 10) {
				minuteS = "0" + String.valueOf(minute);
			} else {
				minuteS = String.valueOf(minute);
			}
			if (second < 10) {
				secondS = "0" + String.valueOf(second);
			} else {
				secondS = String.valueOf(second);
			}
			result = year + DATE_SEPARATOR + monthS + DATE_SEPARATOR + dayS
					+ "-" + hourS + TIME_SEPARATOR + minuteS + TIME_SEPARATOR
					+ secondS;
		}

		return result;
	}

	/**
	 * Validate date
	 *
	 * @param year
	 * @param month
	 * @param day
	 * @return validate pass will return true
	 */
	public static boolean validateDate(int year, int month, int day) {
		boolean isWithinMonth = false;
		// Year must be positive. Any month outside 1..12 falls to default and fails.
		if (year > 0) {
			switch (month) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				if (day <= 31 && day > 0) {
					isWithinMonth = true;
				}
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				if (day <= 30 && day > 0) {
					isWithinMonth = true;
				}
				break;
			case 2:
				if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
					if (day <= 29 && day > 0) {
						isWithinMonth = true;
					}
				} else {
					if (day <= 28 && day > 0) {
						isWithinMonth = true;
					}
				}
				break;
			default:
				break;
			}
		}

		return isWithinMonth;
	}

	/**
	 * Validate date
	 *
	 * @param year
	 * @param month
	 * @param day
	 * @return validate pass will return true
	 */
	public static boolean validateDate(String year, String month, String day) {
		boolean isValidate = false;

		// "\d*" also matches the empty string, so emptiness is checked separately before parsing.
		if (Pattern.matches("^\\d*$", year) && Pattern.matches("^\\d*$", month)
				&& Pattern.matches("^\\d*$", day)) {
			if (!year.equals("") && !month.equals("") && !day.equals("")) {
				int y = Integer.parseInt(year);// years
				int m = Integer.parseInt(month);// month
				int d = Integer.parseInt(day);// day
				if (y > 0) {
					switch (m) {
					case 1:
					case 3:
					case 5:
					case 7:
					case 8:
					case 10:
					case 12:
						if (d <= 31 && d > 0) {
							isValidate = true;
						}
						break;
					case 4:
					case 6:
					case 9:
					case 11:
						if (d <= 30 && d > 0) {
							isValidate = true;
						}
						break;
					case 2:
						if ((y % 4 == 0 && y % 100 != 0) || (y % 400 == 0)) {
							if (d <= 29 && d > 0) {
								isValidate = true;
							}
						} else {
							if (d <= 28 && d > 0) {
								isValidate = true;
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}

		return isValidate;
	}

	/**
	 * Treats the string as a birth year. The age is the current year minus that year, with no
	 * month or day considered. In 2024, 2010 gives age 14 and passes, while 2020 gives age 4 and
	 * fails.
	 */
	public static boolean validateAge(String year) {
		boolean isValidate = false;
		if (Pattern.matches("^\\d*$", year)) {
			if (!year.equals("")) {
				int y = Integer.parseInt(year);// years
				isValidate = true;
				Calendar calendar = Calendar.getInstance();
				int age =  calendar.get(Calendar.YEAR) - y;
				if (age < MIN_AGE || age > MAX_AGE) {
					isValidate = false;
				}
			}
		}

		return isValidate;
	}

	/**
	 * Determines whether the network automatically obtains time
	 *
	 * @param context
	 * @return true : The network automatically get, otherwise false
	 */
	public static boolean getAutoState(Context context) {
		// Defaults to true when the auto_time setting is absent. Any value <= 0 means the time is
		// set manually.
		boolean autoState = true;
		try {

			if (Settings.System.getInt(context.getContentResolver(),
					"auto_time") <= 0)
				autoState = false;
		} catch (Settings.SettingNotFoundException e) {
		}
		return autoState;
	}

	/**
	 * Get the start day of semester.
	 *
	 * @return Integer array <tt>{year,month,day of month}</tt>
	 */
	public static int[] getSemesterStartDay() {
		int[] date = getCurrentDate();
		return getSemesterStartDay(date);
	}

	/**
	 * Get the start day of semester.
	 *
	 * @return {@link String}
	 */
	public static String getSemesterStartDayString() {
		int[] date = getSemesterStartDay();
		return getDateString(date);
	}

	/**
	 * Takes {year, month, ...} with a 1-based month and returns {year, start month, 1}. For
	 * example, Oct 2024 gives {2024, 8, 1}, Jan 2025 gives {2024, 8, 1} (the previous year), and
	 * Apr 2025 gives {2025, 2, 1}.
	 */
	public static int[] getSemesterStartDay(int[] current) {

		int month = current[1];
		int[] response = { current[0], current[1], 1 };
		if (month >= ConstantTable.LAST_SEMESTER_START_MONTH) {
			response[1] = ConstantTable.LAST_SEMESTER_START_MONTH;
		} else if (month < ConstantTable.NEXT_SEMESTER_START_MONTH) {
			response[1] = ConstantTable.LAST_SEMESTER_START_MONTH;
			response[0] -= 1;
		} else {
			response[1] = ConstantTable.NEXT_SEMESTER_START_MONTH;
		}

		return response;
	}

	/**
	 * Converts <tt>YYYY-MM-DD-HH:MM:SS</tt> format to {@link Calendar}
	 *
	 * @param times
	 *            The time string.
	 * @return The calendar.
	 */
	public static Calendar converTimeFormat(String times) {
		// The input must use '-' before the time. Milliseconds keep the current value, so two
		// calls may differ below one second.
		int[] timeI = trimDateTime(times);
		Calendar calendar = Calendar.getInstance();
		calendar.set(timeI[0], timeI[1] - 1, timeI[2], timeI[3], timeI[4],
				timeI[5]);

		return calendar;
	}

	/**
	 * Judge contact book is created after the specified date
	 *
	 * @param cbCreateDateString
	 *            contact book create date String style : YYYY-MM-dd HH:mm:ss
	 * @param daYOfSpecificTime
	 *            specific date The time to a (YYYY-MM-DD)
	 * @return Specific date than updating time , return true otherwise return
	 *         false if cbCreateDate(cbCreateDateString) is null, return true
	 */
	public static boolean checkCBCreateDateAfterSpecificTime(
			String cbCreateDateString, int[] daYOfSpecificTime) {

		boolean result = false;

		if (cbCreateDateString == null) {
			result = true;
		} else {
			// Turns "yyyy-MM-dd HH:mm:ss" into the "yyyy-MM-dd-HH:mm:ss" form that trimDateTime
			// expects.
			cbCreateDateString = cbCreateDateString.replaceAll(" ", "-");

			Calendar createDateCalendar = converTimeFormat(cbCreateDateString);
			Calendar updateLimitCalendar =  Calendar.getInstance();
			// The limit is 23:59:58 on the given day, so creation times from that second onward
			// count as after it.
			updateLimitCalendar.set(daYOfSpecificTime[0],
					daYOfSpecificTime[1] - 1, daYOfSpecificTime[2], 23, 59, 58);

			result = createDateCalendar.after(updateLimitCalendar);
		}

		return result;
	}

	public static Calendar converTimeFormatWithContactBookCreateDate(
			String cbCreateDateString) {
		if (cbCreateDateString == null) {
			return null;
		} else {
			// Same space-to-dash conversion as above. A null input returns null.
			cbCreateDateString = cbCreateDateString.replaceAll(" ", "-");
			return converTimeFormat(cbCreateDateString);
		}
	}

}
