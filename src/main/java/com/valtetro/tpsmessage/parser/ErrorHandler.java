/*
 * SAX handler for the body of an error message. Each error element becomes an ErrorInfo, filled
 * from its code, description and source children and added to the list when the element closes.
 * getList returns that list. The list is created once per handler, so reusing a handler for a
 * second document adds to the same list.
 */
package com.valtetro.tpsmessage.parser;

import com.valtetro.tpsmessage.info.ErrorInfo;
import com.valtetro.tpsmessage.utility.Utility;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ErrorHandler extends DefaultHandler implements IHandler{
	private final String TAG_ERROR = "error";
	private final String TAG_CODE = "code";
	private final String TAG_DESCRIPTION = "description";
	private final String TAG_SOURCE = "source";
	
    private boolean in_error = false;
    private boolean in_code = false;
    private boolean in_description = false;
    private boolean in_source = false;
    
    private int status = 0;

    private String url;

    private StringBuffer buf = new StringBuffer();
    
    private ErrorInfo errorInfo = null;
    private ArrayList<ErrorInfo> errors = new ArrayList<ErrorInfo>();
	
    @Override
    public ArrayList<ErrorInfo> getList(){
    	return errors;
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
        if ( localName.equals( TAG_ERROR ) ) {
        	// A fresh ErrorInfo is started for each error element, and the child branches of
        	// endElement write into it. A code, description or source element that appears before
        	// any error element throws NullPointerException.
        	errorInfo = new ErrorInfo();
            in_error = true;
        } else if ( localName.equals( TAG_CODE ) ) {
        	in_code = true;
        } else if ( localName.equals( TAG_DESCRIPTION ) ) {
        	in_description = true;
        } else if ( localName.equals( TAG_SOURCE ) ) {
			in_source = true;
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
    	String item;
        if ( localName.equals( TAG_ERROR ) ) {
            in_error = false;
            // The entry is added even if some children were missing; those fields keep their
            // defaults of 0 or null.
            errors.add(errorInfo);
        } else if ( localName.equals( TAG_CODE) ) {
        	item = Utility.decodeXMLSpecialCharacters( buf.toString().trim() );
		 	// A code that is not an integer throws NumberFormatException out of the parser;
		 	// XMLHandler catches it and returns its generic error result.
		 	errorInfo.code = Integer.parseInt(item);
		 	buf.setLength( 0 );
            in_code = false;
        } else if ( localName.equals( TAG_DESCRIPTION ) ) {
        	item = Utility.decodeXMLSpecialCharacters( buf.toString().trim() );
		 	errorInfo.description = item;
		 	buf.setLength( 0 );
			in_description = false;
        } else if ( localName.equals( TAG_SOURCE ) ) {
        	item = Utility.decodeXMLSpecialCharacters( buf.toString().trim() );
		 	errorInfo.source = Integer.parseInt(item);
		 	buf.setLength( 0 );
			in_source = false;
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
    	// && binds tighter than ||, so code text is buffered only inside an error element, while
    	// description and source text is buffered wherever those flags are set.
    	if(in_error && in_code || in_description || in_source){
    		buf.append(ch, start, length );
    	}
    }
}
