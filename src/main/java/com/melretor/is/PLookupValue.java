package com.melretor.is;

import java.io.Serializable;
import java.util.LinkedList;

// ********* PLookupValue class
final class PLookupValue implements Serializable {
	/** List of parameters to be filled in detail query */
	LinkedList ParamList = new LinkedList(); 
	
	/** List of values for parameters defined in ParamList */
	LinkedList ValueList = new LinkedList();
}
