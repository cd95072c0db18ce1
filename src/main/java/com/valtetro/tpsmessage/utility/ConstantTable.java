/*
 * Shared integer and string constants for the message screens: dialog kinds, message type codes,
 * student data keys, server error codes, the what-codes exchanged with the request service, and
 * semester month bounds. UpdateMessageUtility puts the HANDLER_GET_ codes into the Message objects
 * it sends. DateUtility.getSemesterStartDay reads the two semester start months.
 */
package com.valtetro.tpsmessage.utility;

public class ConstantTable {

	/**
	 * The max count number for retries
	 */
	public static final int RETRY_COUNT_LIMIT = 3;

	/**
	 * The time interval between retries
	 */
	public static final int RETRY_INTERVAL_TIME = 2000;

	public static final int UNKNOWN = -1;

	public static final int DIALOG_ERROR = 0;
	public static final int DIALOG_WARNING = 1;
	public static final int DIALOG_INFORMATION = 2;

	/**
	 * Message type codes are a separate set from the HANDLER_ what-codes below even where numbers
	 * coincide: STUDENT_MSG and HANDLER_GET_SPECIFIC_DAY_TEACHER_MESSAGE_LIST are both 17.
	 */
	public static final int TEACHER_MSG = 5;
	public static final int PARENT_MSG = 6;
	public static final int PARENT_SIGNATURE = 15;
	public static final int STUDENT_MSG = 17;

	/*
	 * Students Information keys
	 */

	public static final String STUDENT_ICON = "student_icon";
	public static final String STUDENT_GRADE = "student_grade";
	public static final String STUDENT_CLASS = "student_class";
	public static final String STUDENT_SEAT = "student_seat_number";
	public static final String STUDENT_NAME = "student_name";
	public static final String STUDENT_GENDER = "studnet_gender";
	public static final String STUDENT_BIRTHDAY = "student_birthday";
	public static final String STUDENT_IDENTITYCARD = "student_identitycard";
	public static final String STUDENT_ADDRESS = "student_address";
	public static final String STUDENT_PHONE = "student_phone";
	public static final String STUDENT_EMAIL = "student_email";
	public static final String STUDENT_IDENTITYPASSWORD = "student_identitypassword";

	public static final String DEVICE_ID = "e-Schoolbag_ID";

	/**
	 * The error code when the server can not be connected.
	 */
	public static final int ERROR_CODE_CAN_NOT_CONNECT_SERVER = 101;

	/**
	 * The error code for xml parsing;
	 */
	public static final int ERROR_CODE_XML_PARSING_ERROR = 201;

	/**
	 * The error code for error message code from wiwork
	 */
	public static final int ERROR_CODE_STUDENT_MSG_NOT_FOUND = 188;
	public static final int ERROR_CODE_TEACHER_MSG_NOT_FOUND = 112;
	public static final int ERROR_CODE_PARENT_MSG_NOT_FOUND = 111;
	public static final int ERROR_CODE_PARENT_SIGNATURE_NOT_FOUND = 128;

	public static final String LMS_IP = "LMS_IP";

	/**
	 * Intent communication define
	 */
	public static final String HANDLER_RETURN_KEY = "wiworkRequestInfoService";

	/**
	 * Handler message type define -> sent to the service
	 */
	public static final int HANDLER_GET_PARENT_SIGNATURE = 31;
	/**
	 * Request what-codes, sent by UpdateMessageUtility with a Bundle that holds the yyyy-MM-dd day
	 * string under both "date" and "bookDay".
	 */
	public static final int HANDLER_GET_SPECIFIC_DAY_TEACHER_MESSAGE_LIST = 17;
	public static final int HANDLER_GET_PARENT_MESSAGE = 33;
	public static final int HANDLER_GET_STUDENT_MESSAGE = 35;

	/**
	 * Handler message type define -> returned from the service
	 */
	public static final int HANDLER_RETURN_SPECIFIC_DAY_TEACHER_MESSAGE_LIST = 117;
	/**
	 * Each reply code equals its request code plus 100: 17 pairs with 117, 31 with 131, 33 with
	 * 133 and 35 with 135.
	 */
	public static final int HANDLER_RETURN_PARENT_SIGNATURE = 131;
	public static final int HANDLER_RETURN_PARENT_MESSAGE = 133;
	public static final int HANDLER_RETURN_STUDENT_MESSAGE = 135;

	/**
	 * Message type names
	 */
	public static final String MSG_TEACHER_MSG = "TeacherMsg";
	public static final String MSG_PARENT_MSG = "ParentMsg";
	public static final String MSG_STUDENT_MSG = "StudentMsg";
	public static final String MSG_PARENT_SIGNATURE = "ParentSig";
	public static final String MSG_ERROR = "Error";

	public static final int GENDER_MALE = 0;
	public static final int GENDER_FEMALE = 1;


	/**
	 * Months are counted from 1 for January. getSemesterStartDay reads only the two start months.
	 * A current month of 8 or later gives {year, 8, 1}. A month below 2 gives {year - 1, 8, 1}.
	 * Months 2 to 7 give {year, 2, 1}. The day is always 1.
	 */
	public static final int LAST_SEMESTER_END_MONTH= 1;
	public static final int LAST_SEMESTER_START_MONTH = 8;

	public static final int NEXT_SEMESTER_END_MONTH = 7;
	public static final int NEXT_SEMESTER_START_MONTH = 2;

	public static final String WRAPWORD="\r\n";
	public static final int WRAP_WORD_LENGTH=12;

	public static final int ERROR = 12;
}
