/*
 * Student profile record that is read from and written to local storage through InfoReader and
 * InfoWritter. updateToDB merges this object's personal fields onto the stored profile and writes
 * it back. onAddToDB maps every field to its own column. getLMSIP reads only the stored LMS value,
 * and compareWithAnotherStudentInfo checks whether two profiles share grade and class.
 */
package com.valtetro.tpsmessage.info;

import android.content.ContentValues;
import android.content.Context;

import com.valtetro.tpsmessage.db.InfoReader;
import com.valtetro.tpsmessage.db.InfoWritter;

public class StudentInfo extends BaseInfo{
	
	
	public String name;
	public String identitycard;
	public String identitypassword;
	public String gender;
	public String grade;
	public String classNo;
	public String seatNo;
	public String email;
	public String address;
	public String birthday;
	public String phone;
	public String LMS;
	public String icon;
	
	
	/**
	 * Loads the stored profile, or starts an empty one when none exists, and copies only the
	 * personal fields onto it. Grade, classNo and LMS keep their stored values, so they cannot be
	 * changed through this method.
	 */
	public void updateToDB(Context context){
		StudentInfo json = InfoReader.getInstance().quearyLocalStudentInfo(context.getContentResolver());
		if(json == null){
			json = new StudentInfo();
		}
		json.name = this.name;
		json.identitycard = this.identitycard;
		json.identitypassword = this.identitypassword;
		json.gender = this.gender;
		json.seatNo = this.seatNo;
		json.email = this.email;
		json.address = this.address;
		json.phone = this.phone;
		json.birthday = this.birthday;
		json.icon = this.icon;
		
		InfoWritter.getInstance().updateStudentInfo(context, json);
	}
	
	@Override
	public void onAddToDB(ContentValues cv) {
		cv.put("student_name", this.name);
		cv.put("student_identitycard", this.identitycard);
		cv.put("student_identitypassword", this.identitypassword);
		cv.put("studnet_gender", this.gender);
		cv.put("student_seat_number", this.seatNo);
		cv.put("student_email", this.email);
		cv.put("student_address", this.address);
		cv.put("student_phone", this.phone);
		cv.put("student_birthday", this.birthday);
		cv.put("LMS_IP", this.LMS);
		cv.put("student_grade", this.grade);
		cv.put("student_class", this.classNo);
		cv.put("student_icon", this.icon);
		
	}
	
	/**
	 * Returns the LMS value from the stored profile, or null when no profile is stored.
	 */
	public static String getLMSIP(Context context){
		String LMS = null;
		StudentInfo json = InfoReader.getInstance().quearyLocalStudentInfo(context.getContentResolver());
		if(json != null){
			LMS = json.LMS;
		}
		return LMS;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("StudentInfo").
				append(" [name=").append(name).
				append(", identitycard=").append(identitycard).
				append(", identitypassword=").append(identitypassword).
				append(", gender=").append(gender).
				append(", grade=").append(grade).
				append(", classNo=").append(classNo).
				append(", seatNo=").append(seatNo).
				append(", email=").append(email).
				append(", address=").append(address).
				append(", birthday=").append(birthday).
				append(", phone=").append(phone).
				append(", LMS=").append(LMS).
				append(", icon=").append(icon).
				append("]").
				toString();
	}

	/**
	 * Returns true only when both grade and classNo match. A null argument, or a null grade or
	 * classNo on the argument, throws inside the try and yields false. Null fields on this object
	 * make equals return false.
	 */
	public boolean compareWithAnotherStudentInfo(StudentInfo json1){
		boolean result = false;
		
		try{
			result = json1.grade.equals(grade) && json1.classNo.equals(classNo);
		}catch(Exception e){
		}
		return result;
		
	}
}
