/*
 * Parsed XML message: header fields plus body items whose element type depends on the message
 * type.
 */
package com.valtetro.tpsmessage.info;

import java.util.ArrayList;

public class XMLInfo{
	
	public int msgTypeId;
	public String protocolType;
	public float docVersion;
	public String docDate;
	public String msgVersion;
	
	public String msgType;
	public ArrayList<?> bodyItems;

}
