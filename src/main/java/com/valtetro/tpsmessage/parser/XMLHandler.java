/*
 * Parses a whole message in two passes. BasicXMLHandler first reads the header from the full
 * string. The text from <body> to </body> is then parsed again by a handler chosen from the
 * message type id. Any exception in either pass is logged and replaced with an Error result
 * carrying one generic ErrorInfo, so callers still get an XMLInfo on failure.
 */
package com.valtetro.tpsmessage.parser;

import android.content.Context;
import android.util.Xml;

import com.valtetro.tpsmessage.info.ErrorInfo;
import com.valtetro.tpsmessage.info.XMLInfo;
import com.valtetro.tpsmessage.utility.DateUtility;
import com.valtetro.tpsmessage.utility.LogMsg;

import java.util.ArrayList;

import mo.free.momonote.R;

import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler {
	// Body element delimiters
	private final String BODY_START_TAG = "<body>";
	private final String BODY_END_TAG = "</body>";
	
	private int msgTypeId;
	
	private String hMsgType;
	private String hType;
	private float docVersion = 0.0f;
	private String hDate;
	private String hMsgVersion;

	public XMLHandler(){
		
	}
	
	public XMLInfo parsingXML(Context context, String inString) {
		return parsingXML(context, inString, -1);
	}

	public XMLInfo parsingXML(Context context, String inString, int msgTypeId) {
		XMLInfo xmlInfo = null;

		try {
			int start, end;
			BasicXMLHandler basicXMLHandler = new BasicXMLHandler();

			Xml.parse(inString, basicXMLHandler);
			xmlInfo = basicXMLHandler.getBasicXMLInfo();

			// -1 means use the id found in the header. A caller-given id overrides it when
			// choosing the body handler but is not written back to xmlInfo.msgTypeId.
			if (msgTypeId == -1) {
				msgTypeId = xmlInfo.msgTypeId;
			}

			// If <body> is missing, start is -1 and substring throws, which leads to the error
			// result.
			start = inString.indexOf(BODY_START_TAG);
			end = inString.indexOf(BODY_END_TAG) + BODY_END_TAG.length();
			String bodyXML = inString.substring(start, end);

			ArrayList<?> bodyItems = parsingBody(msgTypeId, bodyXML);

			xmlInfo.bodyItems = bodyItems;

		} catch (Exception e) {
			LogMsg.logError("Error for parsing XML - ");
			LogMsg.logError(inString);
			LogMsg.logError("Execption information - ", e);

			xmlInfo = parsingError(context, e);
		} 
		return xmlInfo;
	}
	
	private XMLInfo parsingError(Context context, Exception e) {
		XMLInfo xmlInfo = null;
		ArrayList<ErrorInfo> errors;

		xmlInfo = new XMLInfo();
		xmlInfo.docDate = DateUtility.getCurrentDate(1);
		xmlInfo.msgType = "Error";
		xmlInfo.msgTypeId = 12;

		errors = new ArrayList<ErrorInfo>();
		ErrorInfo error = new ErrorInfo();
		error.code = -1;
		error.description = context.getString(R.string.xml_parse_error);
		error.source = -1;
		errors.add(error);

		xmlInfo.bodyItems = errors;
		return xmlInfo;
	}
	
	private ArrayList<?> parsingBody(int msgTypeId, String bodyMsg) throws Exception {
		DefaultHandler parser = null;

		// Ids without a body handler, such as 15 or 0, give a null bodyItems list rather than an
		// error.
		switch (msgTypeId) {
		case 5:
		case 6:
		case 17:
			parser = new MessageHandler();
			break;
		case 12:
			parser = new ErrorHandler();
			break;
		}

		ArrayList<?> list = null;
		if (parser != null) {
			Xml.parse(bodyMsg, parser);
			list = ((IHandler) parser).getList();
		}
		return list;
	}
}
