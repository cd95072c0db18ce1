/*
 * Lets XMLHandler read the parsed list from any body handler without knowing its concrete type.
 */
package com.valtetro.tpsmessage.parser;

import java.util.ArrayList;

public interface IHandler {
	
	ArrayList<?> getList();

}
