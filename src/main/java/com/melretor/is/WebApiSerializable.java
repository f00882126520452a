package com.melretor.is;

import com.melretor.IWebEntryPoint;
import com.melretor.XMLNode;

/**
 * Objects that can be serialized to and from XML
 */
public interface WebApiSerializable
{
	/**
	 * Returns the XML representation of this object
	 */
	public String WebApi_SaveToXML(IWebEntryPoint wep, int indent, int indentStep) throws Exception;

	/**
	 *  Load the parameters from a xml node tree
	 */
	public boolean WebApi_LoadFromXML(IWebEntryPoint wep, XMLNode node) throws Exception;
}
