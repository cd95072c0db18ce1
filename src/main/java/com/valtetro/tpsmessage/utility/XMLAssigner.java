/*
 * Runs raw XML through one shared XMLHandler and returns the parsed body items, chosen by message
 * type id: one path picks out error lists, the other message or string lists. Both public methods
 * are synchronized on the instance, so calls that share the single handler never overlap.
 */
package com.valtetro.tpsmessage.utility;

import android.content.Context;

import com.valtetro.tpsmessage.info.ErrorInfo;
import com.valtetro.tpsmessage.info.MessageInfo;
import com.valtetro.tpsmessage.info.TpsMessageInfo;
import com.valtetro.tpsmessage.info.XMLInfo;
import com.valtetro.tpsmessage.parser.XMLHandler;

import java.util.ArrayList;

public class XMLAssigner {
	private XMLHandler mXmlHandler = new XMLHandler();
	
	
	/**
	 * Returns the body items only when the parsed type id is 12, and null when parsing yields null
	 * or for any other id.
	 */
	public synchronized ArrayList<ErrorInfo> checkIsError(Context context, String xmlString){
		ArrayList<ErrorInfo> result = null;
		XMLInfo tempXmlInfo = mXmlHandler.parsingXML(context, xmlString);		
		if ( tempXmlInfo != null){
			switch (tempXmlInfo.msgTypeId) {
			case 12:
				result = (ArrayList<ErrorInfo>) tempXmlInfo.bodyItems;
				break;
			default:
				break;
			}
		}
		return result;
	}
	
	/***
	 * Parsing XML
	 * 
	 * @param context: receiver
	 * @param xmlString: xml message
	 * @param tpsMessageInfo: TPS Service Info.
	 * @return arraylist of body item
	 */
	public synchronized ArrayList<?> parsingXML(Context context, String xmlString, TpsMessageInfo tpsMessageInfo){
		ArrayList<?> result = null;
		XMLInfo tempXmlInfo = mXmlHandler.parsingXML(context, xmlString);
	
		if ( tempXmlInfo != null){
			try{
				// Ids 5, 6 and 17 return MessageInfo lists and 15 returns a String list; any other
				// id leaves result null.
				switch (tempXmlInfo.msgTypeId) {
				case 5:
				case 6:
				case 17:
					LogMsg.logDebug("parsing message");
					result = tempXmlInfo.bodyItems;
					LogMsg.logDebug("info.bodyItem=" + tempXmlInfo.bodyItems );
					 // Each element is cast to MessageInfo as the loop reads it, so a wrong
					 // element type or a null list throws here.
					 for (MessageInfo msg : (ArrayList<MessageInfo>) result) {
						 LogMsg.logDebug("msg title = " + msg.title);
					 }
					break;
				case 15:
					result = (ArrayList<String>) tempXmlInfo.bodyItems;
					break;
				}
				
	        } catch (Exception e) {
	            LogMsg.logError("Parsing XML error!", e);
	            result = null;
	        }
		}
		
		return result;
	}
	
}
