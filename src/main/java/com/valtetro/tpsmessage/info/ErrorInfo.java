/*
 * Plain holder for one parsed error entry: an integer code, a description and an integer source,
 * all printed by toString.
 */
package com.valtetro.tpsmessage.info;

public class ErrorInfo{
	
	public int code;
	public String description;
	public int source;
	
	@Override
	public String toString() {
		return new StringBuilder("ErrorInfo").
				append(" [code=").append(code).
				append(", description=").append(description).
				append(", source=").append(source).
				append("]").
				toString();
	}

}
