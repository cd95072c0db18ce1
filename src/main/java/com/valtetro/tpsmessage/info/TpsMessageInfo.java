/*
 * Daily message record holding three message texts, a date split into year, month and day, and a
 * parent-signature flag. The getters return the texts with line breaks inserted every 12
 * characters. onAddToDB stores the raw texts instead and encodes the flag as 0 or -1.
 */
package com.valtetro.tpsmessage.info;

import android.content.ContentValues;

public class TpsMessageInfo extends BaseInfo{
	
	public int _id;
	private String tMessage;
	private String sMessage;
	private String pMessage;
	public String createDate;
	
	public int year;
	public int month;
	public int day;
	public int updateStatus;
	
	/**
	 * The update markers all start at 3; within this class only toString reads them.
	 */
	public int tMessageUpdated = 3;
	public int sMessageUpdated = 3;
	public int pMessageUpdated = 3;
	public int pSignuateUpdate = 3;
	
	private boolean parentSignuate;
	
	public boolean hasParentSignuate() {
		return parentSignuate;
	}
	public void setParentSignuate(boolean parentSignuate) {
		this.parentSignuate = parentSignuate;
	}
	/**
	 * Integer form of the flag: 0 means a parent signature exists and any other value means none,
	 * matching the encoding of hasParentSignuateToInt.
	 */
	public void setParentSignuate(int parentSignuate){
		if(parentSignuate == 0){
			this.parentSignuate = true;
		}else{
			this.parentSignuate = false;
		}
	}
	/**
	 * Returns 0 when signed and -1 otherwise, which is the value stored in the has_parent_signture
	 * column.
	 */
	public int hasParentSignuateToInt(){
		int result = -1;
		if(parentSignuate){
			result = 0;
		}
		return result;
	}

	@Override
	public void onAddToDB(ContentValues cv) {
		cv.put("t_message", tMessage);
		cv.put("p_message", pMessage);
		cv.put("s_message", sMessage);
		cv.put("year", year);
		cv.put("month", month);
		cv.put("day", day);
		cv.put("has_parent_signture", hasParentSignuateToInt());
		cv.put("update_status", updateStatus);
	}
	
	@Override
	public String toString() {
		return new StringBuilder("TpsMessageInfo").
				append(" [_id=").append(_id).
				append(", tMessage=").append(tMessage).
				append(", sMessage=").append(sMessage).
				append(", pMessage=").append(pMessage).
				append(", createDate=").append(createDate).
				append(", year=").append(year).
				append(", month=").append(month).
				append(", day=").append(day).
				append(", updateStatus=").append(updateStatus).
				append(", tMessageUpdated=").append(tMessageUpdated).
				append(", sMessageUpdated=").append(sMessageUpdated).
				append(", pMessageUpdated=").append(pMessageUpdated).
				append(", pSignuateUpdate=").append(pSignuateUpdate).
				append(", parentSignuate=").append(parentSignuate).
				append("]").
				toString();
	}
	
	public String gettMessage() {
		return wordWrap(tMessage);
	}
	public void settMessage(String tMessage) {
		this.tMessage = tMessage;
	}
	public String getsMessage() {
		return wordWrap(sMessage);
	}
	public void setsMessage(String sMessage) {
		this.sMessage = sMessage;
	}
	public String getpMessage() {
		return wordWrap(pMessage);
	}
	public void setpMessage(String pMessage) {
		this.pMessage = pMessage;
	}
	
	// Inserts a line break after every 12 characters.
	private String wordWrap(String src)
	{
		// Null passes through unchanged.
		if(src == null)
			return src;
		int size = 12;
		StringBuilder sb = new StringBuilder(src);
		int num = src.length() / size;
		int ln_len = "\r\n".length();
		String result = null;
		
		for(int i=0;i<num;i++){
			// Each earlier insert shifts the later text by two characters, hence the i*ln_len
			// term. For 25 characters, breaks go at 12 and 26, giving lines of 12, 12 and 1. A
			// length that is an exact multiple of 12 ends with a trailing break.
			sb.insert((i+1)*size+i*ln_len, "\r\n");
		}
		
		result = sb.toString();
		
		sb.delete(0, sb.length());
		System.gc();
		return result;
	}
	
}
