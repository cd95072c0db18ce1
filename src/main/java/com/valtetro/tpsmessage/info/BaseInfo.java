/*
 * Shared header fields for message records, plus a hook where each subclass writes its own columns
 * into ContentValues.
 */
package com.valtetro.tpsmessage.info;

import android.content.ContentValues;

public abstract class BaseInfo {
	
	public long id;
	public int msgTypeId;
	public String protocolType;
	public float docVersion;
	public String docDate;
	public String msgVersion;
	
	public String msgType;
	public CharSequence title;
	
	
	public abstract void onAddToDB(ContentValues cv);

}
