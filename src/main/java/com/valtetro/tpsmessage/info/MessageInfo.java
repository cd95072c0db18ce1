/*
 * Record for one message item parsed from a message body. It adds a commenter type, a book date
 * and a comment date to the shared header fields, and toString prints these along with the
 * inherited ones.
 */
package com.valtetro.tpsmessage.info;

import android.content.ContentValues;

public class MessageInfo extends BaseInfo{
	
	/**
	 * Starts at -1 until something assigns a contact book id.
	 */
	public long contactBookID = -1;
	public int commenterType;
	public String bookDate;
	public String commentDate;
	
	@Override
	public void onAddToDB(ContentValues cv) {
		
	}

	@Override
	public String toString() {
		return new StringBuilder("MessageInfo").
				append(" [contactBookID=").append(contactBookID).
				append(", commenterType=").append(commenterType).
				append(", bookDate=").append(bookDate).
				append(", commentDate=").append(commentDate).
				append(", docVersion=").append(docVersion).
				append(", protocolType=").append(protocolType).
				append(", msgType=").append(msgType).
				append(", msgTypeId=").append(msgTypeId).
				append(", docDate=").append(docDate).
				append(", msgVersion=").append(msgVersion).
				append(", id=").append(id).
				append(", title=").append(title).
				append("]").
				toString();
	}
	
}
