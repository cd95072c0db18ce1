package com.valtetro.tpsmessage.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the XML parsers.
 */
public class Utility {

	/**
	 * Only these five names are decoded. Others, such as &nbsp;, are left as written.
	 */
	private static final Pattern XML_REFERENCE = Pattern.compile("&(lt|gt|amp|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);");

	/**
	 * Turns XML character references (&amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; and
	 * numeric ones) back into characters, in one pass, so "&amp;amp;lt;" gives "&amp;lt;". Null
	 * passes through.
	 */
	public static String decodeXMLSpecialCharacters(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = XML_REFERENCE.matcher(text);
		// Matcher.appendReplacement takes a StringBuffer.
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String character;
			if (name.equals("lt")) {
				character = "<";
			} else if (name.equals("gt")) {
				character = ">";
			} else if (name.equals("amp")) {
				character = "&";
			} else if (name.equals("quot")) {
				character = "\"";
			} else if (name.equals("apos")) {
				character = "'";
			} else if (name.charAt(1) == 'x' || name.charAt(1) == 'X') {
				// Digits past int range throw NumberFormatException, and code points above
				// 0x10FFFF throw IllegalArgumentException.
				character = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			} else {
				character = new String(Character.toChars(Integer.parseInt(name.substring(1))));
			}
			// Quoted because "&#36;" gives '$' and "&#92;" gives '\', which appendReplacement
			// would otherwise read as group or escape syntax.
			matcher.appendReplacement(result, Matcher.quoteReplacement(character));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
