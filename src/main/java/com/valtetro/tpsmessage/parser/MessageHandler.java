/*
 * SAX handler for message bodies, where each teacherMsg, parentMsg or studentMsg element yields
 * one MessageInfo. The opening tag records its bookDay and date attributes and a commenter type,
 * and the character data inside is buffered. The closing tag turns the decoded text into the title
 * and appends the item to the list returned by getList.
 */
package com.valtetro.tpsmessage.parser;

import com.valtetro.tpsmessage.info.MessageInfo;
import com.valtetro.tpsmessage.utility.Utility;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MessageHandler extends DefaultHandler implements IHandler{
	// XML tags.
	private final String TAG_TEACHER_MSG = "teacherMsg";
	private final String TAG_PARENT_MSG = "parentMsg";
	private final String TAG_STUDENT_MSG = "studentMsg";
	
	// Attributes
	private final String ATTR_BOOK_DAY = "bookDay";
	private final String ATTR_DATE = "date";
	
	// Building tags
	private boolean in_teacherMsg = false;
	private boolean in_parentMsg = false;
	private boolean in_studentMsg = false;
	
	
	private int commenterType;
	private String bookDay;
	private String commentDate;
	
	private StringBuffer buf = new StringBuffer();
	
	
	
	ArrayList<MessageInfo> msgList;
	
	@Override
	public ArrayList<MessageInfo> getList(){
		return msgList;
	}
	
	/*
	 * Called at XML string parsing starting
	 * 
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
    public void startDocument() {
    	// The list is replaced at each document start, so getList returns null before parsing and
    	// only the latest document's items afterwards.
    	msgList = new ArrayList<MessageInfo>();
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
    	if ( localName.equals( TAG_TEACHER_MSG ) ) {
        	in_teacherMsg = true;
        	// Both attributes are required: a missing one makes trim throw NullPointerException,
        	// which ends the parse.
        	bookDay = atts.getValue(ATTR_BOOK_DAY).trim();
        	commentDate = atts.getValue(ATTR_DATE).trim();
        	// Commenter types reuse the message type ids from BasicXMLHandler: 5 for teacher, 6
        	// for parent, 17 for student.
        	commenterType = 5;
        }else if ( localName.equals( TAG_PARENT_MSG ) ) {
        	in_parentMsg = true;
        	bookDay = atts.getValue(ATTR_BOOK_DAY).trim();
        	commentDate = atts.getValue(ATTR_DATE).trim();
        	commenterType = 6;
        }else if ( localName.equals( TAG_STUDENT_MSG ) ) {
			in_studentMsg = true;
			bookDay = atts.getValue(ATTR_BOOK_DAY).trim();
			commentDate = atts.getValue(ATTR_DATE).trim();
			commenterType = 17;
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
    	
        // One closing branch serves all three tags, so the attributes from the most recent opening
        // tag are used; a nested message element would overwrite them before the outer one closes.
        if ( localName.equals( TAG_TEACHER_MSG ) || localName.equals( TAG_PARENT_MSG ) ||
        		localName.equals( TAG_STUDENT_MSG )) {
        	String msgS = Utility.decodeXMLSpecialCharacters( buf.toString().trim() );
            MessageInfo msg = new MessageInfo(); 
            msg.title = msgS;
            msg.commentDate = commentDate;
            msg.commenterType = commenterType;
            msg.bookDate = bookDay;
            msgList.add(msg);
            // Cleared after each item so the next message's text starts empty.
            buf.setLength( 0 );
            in_teacherMsg = false;
            in_parentMsg = false;
            in_studentMsg = false;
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
    	// Text outside the three message elements is ignored.
    	if(in_teacherMsg || in_parentMsg || in_studentMsg){
        	buf.append(ch, start, length);
        } 
    }

}
