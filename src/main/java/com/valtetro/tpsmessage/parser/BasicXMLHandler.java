/*
 * SAX handler that reads only the header of a message document into a fresh XMLInfo. It takes the
 * version attribute of the info element and the text of the type, msgType, date and msgVersion
 * elements. Flags set in startElement decide which character data is buffered; endElement trims
 * and decodes the buffer into the matching field, then clears it. When msgType closes, its text is
 * also mapped to a numeric message type id. Body content is left for XMLHandler to pass to a
 * body-specific handler.
 */
package com.valtetro.tpsmessage.parser;

import com.valtetro.tpsmessage.info.XMLInfo;
import com.valtetro.tpsmessage.utility.LogMsg;
import com.valtetro.tpsmessage.utility.Utility;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BasicXMLHandler extends DefaultHandler{

	// XML tags.
	private final String TAG_INFO = "info";
	private final String TAG_HEADER = "header";
	private final String TAG_H_TYPE = "type";
	private final String TAG_H_MSG_TYPE = "msgType";
	private final String TAG_H_DATE = "date";
	private final String TAG_H_MSG_VERSION = "msgVersion";
	private final String TAG_BODY = "body";
	
	// Attributes
	private final String ATTR_VERSION = "version";
	
	// Header tags
	private boolean in_info = false;
	private boolean in_header = false;
	private boolean in_h_type = false;
	private boolean in_h_msgType = false;
	private boolean in_h_date = false;
	private boolean in_h_msgVersion = false;
	
	// Body tag
	private boolean in_body = false;
	
	/**
	 * Last msgType text, which findMsgTypeId reads.
	 */
	private String hMsgType;
	
	private XMLInfo xmlInfo;
	
	/**
	 * Shared text buffer. Each leaf element's endElement empties it, so the text of one element
	 * does not carry into the next.
	 */
	private StringBuffer buf = new StringBuffer();
	
	/**
	 * Get Basic information from XML
	 * 
	 * @return XMLInfo - the Object type is XMLInfo
	 */
	public XMLInfo getBasicXMLInfo(){
		return xmlInfo;
	}
	
	/*
	 * Called at XML string parsing starting
	 * 
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
    public void startDocument() {
        // A new XMLInfo is made for each parse, so getBasicXMLInfo returns null until a document
        // has started.
        xmlInfo = new XMLInfo();
    }

	/*
	 * Called at starting element for XML
	 * 
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes atts) throws SAXException {
        // Elements are matched by local name; any tag not listed here leaves every flag unchanged.
        if ( localName.equals( TAG_INFO ) ) {
        	try {
				// A missing or malformed version is logged and docVersion is left at 0. A null
				// attribute makes parseFloat throw NullPointerException, caught here too.
				xmlInfo.docVersion = Float.parseFloat(atts.getValue(ATTR_VERSION));
			} catch (NumberFormatException | NullPointerException nfe) {
				LogMsg.logError("Version format error.", nfe);
			}
            in_info = true;
        } else if ( localName.equals( TAG_HEADER ) ) {
            in_header = true;
        } else if ( localName.equals( TAG_H_TYPE ) ) {
        	in_h_type = true;
        } else if ( localName.equals( TAG_H_MSG_TYPE ) ) {
        	in_h_msgType = true;
        } else if ( localName.equals( TAG_H_DATE ) ) {
        	in_h_date = true;
        } else if ( localName.equals( TAG_H_MSG_VERSION ) ) {
			in_h_msgVersion = true;
		}
    }
    
    /*
     * Called at ending element for XML
     * 
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String nqmespaceURI,
			               String localName,
						   String qName) throws SAXException {
        if ( localName.equals( TAG_INFO ) ) {
            in_info = false;
        } else if ( localName.equals( TAG_HEADER ) ) {
            in_header = false;
        } else if ( localName.equals( TAG_H_TYPE ) ) {
            // Text is trimmed before decoding, so whitespace around the content inside the element
            // is dropped.
            xmlInfo.protocolType = Utility.decodeXMLSpecialCharacters( buf.toString().trim() );        	
            buf.setLength( 0 );
            in_h_type = false;
        } else if ( localName.equals( TAG_H_MSG_TYPE ) ) {
            hMsgType = Utility.decodeXMLSpecialCharacters( buf.toString().trim() );
            xmlInfo.msgType = hMsgType;
            buf.setLength( 0 );
            in_h_msgType = false;
            // Must run after hMsgType is set above, since findMsgTypeId reads it.
            findMsgTypeId();
        } else if ( localName.equals( TAG_H_DATE ) ) {
            xmlInfo.docDate = Utility.decodeXMLSpecialCharacters( buf.toString().trim() );
            buf.setLength( 0 );
            in_h_date = false;
        } else if ( localName.equals( TAG_H_MSG_VERSION ) ) {
        	xmlInfo.msgVersion = Utility.decodeXMLSpecialCharacters( buf.toString().trim() );
        	buf.setLength( 0 );
			in_h_msgVersion = false;
        }
    }
    
    /**
     * Maps the msgType text to an id: TeacherMsg 5, ParentMsg 6, Error 12, ParentSig 15,
     * StudentMsg 17. Matching is case-sensitive, and any other text leaves msgTypeId at 0.
     */
    private void findMsgTypeId(){
    	System.out.println("hMsgType="+hMsgType);
    	if (hMsgType.equals("TeacherMsg")) {
			xmlInfo.msgTypeId = 5;

		} else if (hMsgType.equals("ParentMsg")) {
			xmlInfo.msgTypeId = 6;

		}  else if (hMsgType.equals("Error")) {
			xmlInfo.msgTypeId = 12;

		} else if (hMsgType.equals("ParentSig")) {
			xmlInfo.msgTypeId = 15;

		} else if (hMsgType.equals("StudentMsg")) {
			xmlInfo.msgTypeId = 17;

		} 
    }

	/*
	 * Called to store String when new character got.
	 * 
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
    public void characters(char[] ch,
                           int start,
                           int length) {
        // Character data is kept only while inside one of the four header leaf elements. It may
        // arrive in several chunks, which are appended to the buffer.
        if (in_h_type || in_h_msgType || in_h_date || in_h_msgVersion) {
        	buf.append(ch, start, length);
        } else if (in_body) {
        	buf.append(ch, start, length);
        }
    }
	
}
