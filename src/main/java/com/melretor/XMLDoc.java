/*
 * Wraps a W3C DOM document so callers can build it, load it, save it and walk it as XML, or
 * convert it to and from JSON. XML goes through JAXP parsing and an identity Transformer. JSON
 * text is parsed by IDL.ParseJSON into maps and arrays, which LoadFromJSON and JSONtoXMLnode turn
 * into elements and attributes; SaveToJSON writes it back through XmlToJSONnode, StoreChildNode
 * and OutputNode. JSON key characters that are not allowed in element names are swapped for marker
 * strings on the way in, and swapped back on the way out while FromJSON is set. ChildIndex is a
 * cursor over the document's top-level children, read by HasNextNode and GetNextNode and cleared
 * by Reset after each successful load.
 */
package com.melretor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLDoc implements Serializable
{
    /**
     * Format codes accepted by Save, Load, SaveToString and LoadFromString; with any other code,
     * Save and Load do nothing.
     */
    public final static int FT_XML = 0;
    public final static int FT_JSON = 1;
    
    /**
     * Name of the wrapper element built by LoadFromJSON; SaveToJSON matches it case-insensitively
     * and leaves its name out of the output.
     */
    public final static String ROOT_JSON = "Root_JSON";
    public final static String JSON_IGNORENAME = "JSON_IGNORENAME";
    /**
     * An element whose attribute of this name equals "1" is treated as one item of a JSON array;
     * the attribute is removed from XML output and skipped as a JSON field.
     */
    public final static String JSON_ISARRAYCHILD = "JSON_ISARRAYCHILD";
    
    final static Date UNIX_EPOCH = new Date(0);
    
    /**
     * Marker texts that OutputNode turns back into the JSON literals null, true, false and [] when
     * writing JSON.
     */
    public static final String NULL_VALUE = "~~IOTNULL~~";
    public static final String TRUE_VALUE = "~~TRUE~~";
    public static final String FALSE_VALUE = "~~FALSE~~";
    public static final String EMPTY_ARRAY = "~~EMPTY~~";
	private Document XMLdoc;
	/**
	 * Index of the next top-level document child that GetNextNode will return.
	 */
	private int ChildIndex = 0;
	/**
	 * Set by LoadFromJSON; it turns on marker decoding of names and the stripping of the
	 * array-child attribute when saving.
	 */
	public boolean FromJSON = false;    
	/**
	 * When true, both XML loaders set the Apache disallow-doctype-decl feature, so any input with
	 * a DOCTYPE fails to parse.
	 */
	public boolean PreventXEE = true;
	public boolean NamespaceAware = false;

	public XMLDoc()
	{
		try
		{
			// If the parser cannot be configured, the trace is printed and XMLdoc stays null.
			XMLdoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException p)
		{
			p.printStackTrace(System.err);
		}
	}
	
	public XMLDoc(Document doc)
	{
		XMLdoc = doc;
	}

	public Document GetDocument()
	{
		return XMLdoc;
	}
	
	public XMLNode GetRootNode()
	{
		return new XMLNode(XMLdoc.getDocumentElement(), this);
	}
	
	public XMLNode AddNewElement(String tag)
	{
		return AddNewElement(tag, null);
	}

	public XMLNode AddNewElement(String tag, String namespaceURI)
	{
		Element XMLEl = namespaceURI == null ? XMLdoc.createElement(tag) : XMLdoc.createElementNS(namespaceURI, tag);
		// The element is appended straight to the document, so this becomes the document element;
		// DOM allows only one, and a second call throws DOMException.
		XMLdoc.appendChild(XMLEl);
		return new XMLNode(XMLEl, this);
	}

	public void RemoveNode(XMLNode n)
	{
		// Only positions already passed by the cursor are checked; if the removed node was one of
		// them, decrementing keeps the cursor on the same next node after the child list shifts
		// left.
		for (int i = 0; i < ChildIndex; i++)
		{
			if (XMLdoc.getChildNodes().item(i) == n.GetNode())
			{
				ChildIndex--;
				break;
			}
		}
		XMLdoc.removeChild(n.GetNode());
	}
	
	public void Save(String FileName) throws TransformerConfigurationException, TransformerException, IOException
	{
		Save(FileName, FT_XML);
	}

	public void Save(String FileName, int Format) throws TransformerConfigurationException, TransformerException, IOException
	{
		switch (Format)
		{
		case FT_XML:
			{
				FileOutputStream f = new FileOutputStream(FileName);
				StreamResult XMLres = new StreamResult(f);
				// A Transformer built without a stylesheet copies the DOM unchanged to the file.
				Transformer XMLtrans = TransformerFactory.newInstance().newTransformer();
				XMLtrans.transform(new DOMSource(XMLdoc), XMLres);
				f.close();
				break;
			}
		case FT_JSON:
			{
				FileOutputStream outs = new FileOutputStream(FileName);
				// The JSON text is encoded as UTF-8 and copied to the file in 4096-byte chunks.
				ByteArrayInputStream s = new ByteArrayInputStream(SaveToJSON().getBytes("UTF-8"));
				BufferedInputStream bs = new BufferedInputStream(s);
				byte []buf = new byte[4096]; int len;
				while ((len = bs.read(buf, 0, buf.length)) > 0)
					outs.write(buf, 0, len);
				outs.close();
				break;
			}
		}
	}

	public void Load(String FileName) throws ParserConfigurationException, SAXException, Exception
	{
		Load(FileName, FT_XML);
	}

	public void Load(String FileName, int Format) throws ParserConfigurationException, SAXException, Exception
	{
		switch (Format)
		{
		case FT_XML:
			{
				FileInputStream fis = new FileInputStream(FileName);
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					if (PreventXEE)
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					if (NamespaceAware)
						dbf.setNamespaceAware(true);
					XMLdoc = dbf.newDocumentBuilder().parse(fis);
				}
				catch (Exception e)
				{
					throw e;
				}
				finally
				{
					// This runs whether or not parsing succeeded; if the parse fails, XMLdoc keeps
					// the previous document.
					Reset();
					fis.close();
				}
				break;
			}
		case FT_JSON:
			{
				StringBuffer sb = new StringBuffer();
				Scanner scanner = new Scanner(new FileInputStream(FileName), "utf-8");
				try
				{
					// Every line is re-joined with the platform separator, including a trailing
					// one after the last line.
					String newLine = System.getProperty("line.separator");
					while (scanner.hasNextLine())
						sb.append(scanner.nextLine() + newLine);
					LoadFromJSON(sb.toString());
					// Reset runs only after the JSON converted without an exception.
					Reset();
				}
				catch (Exception e)
				{
					throw e;
				}
				finally
				{
					scanner.close();
				}
				break;
			}
		}
	}
	
	public void Reset()
	{
		ChildIndex = 0;
	}
	
	public boolean HasNextNode()
	{
		// Counts every child of the document node, so comments and processing instructions at top
		// level are visited as well as the root element.
		return ChildIndex < XMLdoc.getChildNodes().getLength();
	}
	
	public XMLNode GetNextNode()
	{
		if (HasNextNode())
			return new XMLNode(XMLdoc.getChildNodes().item(ChildIndex++), this);
		else
			return null;
	}

	public String SaveToString()
	{
		return SaveToString(FT_XML);
	}

	public String SaveToString(int Format)
	{
		try
		{
			switch (Format)
			{
			case FT_XML:
				{
					StringWriter b = new StringWriter();
					StreamResult XMLres = new StreamResult(b);
					Transformer XMLtrans = TransformerFactory.newInstance().newTransformer();
					XMLtrans.transform(new DOMSource(XMLdoc), XMLres);
					if (FromJSON)
						return b.toString().replaceAll(" " + JSON_ISARRAYCHILD + "=\"1\"", "");
					else
						return b.toString();
				}
			case FT_JSON:
				return SaveToJSON();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
		// An empty string is returned on any failure and for an unknown format code.
		return "";
	}
	
	public boolean LoadFromString(String XML)
	{
		return LoadFromString(XML, -1);
	}
	public boolean LoadFromString(String XML, int Format)
	{
		// A Format of -1 means sniff the text: the first '<' or '{' decides. For example,
		// "[{\"a\":1}]" reaches '{' first and loads as JSON, while "[1,2]" has neither character,
		// so it is treated as XML and fails to parse.
		if (Format == -1)
		{
			Format = FT_XML;
			for (int i = 0; i < XML.length(); i++)
			{
				char ch = XML.charAt(i);
				if (ch == '<')
					break;
				else if (ch == '{')
				{
					Format = FT_JSON;
					break;
				}
			}
		}
		try
		{
			switch (Format)
			{
			case FT_XML:
				InputSource is = new InputSource(new StringReader(XML));
				{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				if (NamespaceAware)
					dbf.setNamespaceAware(true);
				if (PreventXEE)
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				XMLdoc = dbf.newDocumentBuilder().parse(is);
				Reset();
				}
				return true;
			case FT_JSON:
				LoadFromJSON(XML);
				Reset();
				return true;
			default:
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
		// Any parse or conversion error is printed and reported as false; after an XML parse
		// error, XMLdoc keeps its previous document.
		return false;
	}
	
	public void Validate(String XSD) throws Exception
	{
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(true);
        factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
        // A schema path starting with "http:" is passed through as a URL; any other value gets a
        // "file:" prefix.
        if (XSD.length() > 0 && XSD.startsWith("http:"))
        	factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XSD);
        else
        	factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", "file:" + XSD);
        DocumentBuilder builder = factory.newDocumentBuilder();
		// The handler collects validation errors instead of letting them stop the parse.
		Validator handler = new Validator();
        builder.setErrorHandler(handler);
		// Validation runs on the serialized text of the current DOM, so the DOM is re-parsed
		// rather than checked in place.
		String xml = SaveToString();
		try
		{
			builder.parse(new StringBufferInputStream(xml));
		}
		catch (Exception e)
		{
			// If the first parse fails, retry with the Cp1252 encoding
			try
			{
				// Clears what the first attempt recorded, so only errors from the retry are
				// reported.
				handler.validationError = false;
				handler.saxParseException = null;
				InputSource is = new InputSource(new StringBufferInputStream(xml));
				is.setEncoding("Cp1252");
				builder.parse(is);
			}
			catch (Exception e1)
			{
				// If the retry also throws, the exception from the first attempt is the one
				// raised.
				throw e;
			}
		}
		// Errors sent to the handler do not abort parsing, so the last one recorded is raised here
		// once parsing ends.
		if (handler.saxParseException != null)
		{
			throw handler.saxParseException;
		}
  	}

	/**
	 * Records the latest error or fatal error and ignores warnings; each new error overwrites the
	 * previous one.
	 */
	private class Validator extends DefaultHandler
	{
	    public boolean validationError = false;
	    public SAXParseException saxParseException = null;

	    public void error(SAXParseException exception) throws SAXException
	    {
	        validationError = true;
	        saxParseException = exception;
	    }

	    public void fatalError(SAXParseException exception) throws SAXException
	    {
	        validationError = true;
	        saxParseException = exception;
	    }

	    public void warning(SAXParseException exception) throws SAXException
	    {
	    }
	}	
	
	private String SaveToJSON()
	{
		StringBuilder sbJSON = new StringBuilder();
		// If 'Root_JSON' is the Document Element then don't output that part
		if (XMLdoc.getDocumentElement() != null)
		{
			// A Root_JSON document element already holds the converted object, so only its body is
			// written; any other root is wrapped in braces with its name as the single key. A
			// document with no root element gives "".
			if (XMLdoc.getDocumentElement().getNodeName().compareToIgnoreCase(ROOT_JSON) == 0)
				XmlToJSONnode(sbJSON, XMLdoc.getDocumentElement(), false);
			else
			{
				sbJSON.append("{ ");
				XmlToJSONnode(sbJSON, XMLdoc.getDocumentElement(), true);
				sbJSON.append("}");
			}
		}
		return sbJSON.toString();
	}

    // Writes an element, its attributes and its child elements and text as JSON
    @SuppressWarnings({ "unchecked" })
	public void XmlToJSONnode(StringBuilder sbJSON, Element node, boolean showNodeName)
	{
		if (showNodeName)
		{
			String name = node.getNodeName();
			if (FromJSON)
			{
				// Reverses the key encoding done in JSONtoXMLnode; the digit marker is simply
				// removed, which leaves the digit that followed it.
				name = name.replaceAll("cCCCCCCCC", "#");
				name = name.replaceAll("pPPPPPPPP", "+");
				name = name.replaceAll("nNNNNNNNN", "");
				// encoding '@' and '.'
				name = name.replaceAll("aAAAAAAAA", "@");
				name = name.replaceAll("dDDDDDDDD", ".");
				// encoding '$'
				name = name.replaceAll("lLLLLLLLL", "\\$");
			}
			sbJSON.append("\"" + SafeJSON(name) + "\": ");
		}
		NodeList childs = node.getChildNodes();
		// More than one child, all of them text nodes: output as an array of values
		boolean onlyTextAsArray = childs.getLength() > 1;
		for (int i = 0; i < childs.getLength(); i++)
		{
			if (childs.item(i).getNodeType() != Node.TEXT_NODE)
			{
				onlyTextAsArray = false;
				break;
			}
		}
		if (onlyTextAsArray)
		{
			// Output each value as an array item.
			sbJSON.append("[ ");
			for (int i = 0; i < childs.getLength(); i++)
				OutputNode("", childs.item(i).getNodeValue(), sbJSON, false);
			// Removes the trailing ", " that OutputNode appends after every value.
			sbJSON.delete(sbJSON.length()-2, sbJSON.length());
			sbJSON.append(" ]");
			return;
		}
		sbJSON.append("{");
		// Parallel lists that group attributes and children by name in first-seen order, each name
		// paired with the list of its values, so repeated names can be written as one array.
		ArrayList childNodeNames = new ArrayList();
		ArrayList childNodes = new ArrayList();
		if (node.getAttributes() != null)
		{
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Node attr = attrs.item(i);
				// skip if it's the array child attr
				if (!attr.getNodeName().equals(JSON_ISARRAYCHILD))
					StoreChildNode(childNodeNames, childNodes, attr.getNodeName(), attr.getNodeValue());
			}
		}
		for (int i = 0; i < childs.getLength(); i++)
		{
			Node cnode = childs.item(i);
			if (cnode.getNodeType() == Node.TEXT_NODE)
				StoreChildNode(childNodeNames, childNodes, "value", cnode.getNodeValue());
			else if (cnode.getNodeType() == Node.ELEMENT_NODE)
				StoreChildNode(childNodeNames, childNodes, cnode.getNodeName(), cnode);
		}
		for (int i = 0; i < childNodeNames.size(); i++)
		{
			String childname = (String)childNodeNames.get(i);
			ArrayList alChild = (ArrayList)childNodes.get(i);
			// if single item then check if it was marked as an array child
			if (alChild.size() == 1 && (!(alChild.get(0) instanceof Element) || !((Element)alChild.get(0)).getAttribute(JSON_ISARRAYCHILD).equals("1")))
				OutputNode(childname, alChild.get(0), sbJSON, true);
			else
			{
				sbJSON.append("\"" + SafeJSON(childname) + "\": [ ");
				Iterator ali = alChild.iterator();
				while (ali.hasNext())
					OutputNode(childname, ali.next(), sbJSON, false);
				sbJSON.delete(sbJSON.length()-2, sbJSON.length());
				sbJSON.append(" ], ");
			}
		}
		// The trailing ", " is trimmed only when at least one field was written; an element with
		// no fields gives "{ }".
		if (childNodeNames.size() > 0)
			sbJSON.delete(sbJSON.length()-2, sbJSON.length());
		sbJSON.append(" }");
	}
	
    @SuppressWarnings({ "unchecked" })
	private void StoreChildNode(ArrayList childNodeNames, ArrayList childNodes, String nodeName, Object nodeValue)
    {
		if (FromJSON)
		{
			nodeName = nodeName.replaceAll("cCCCCCCCC", "#");
			nodeName = nodeName.replaceAll("pPPPPPPPP", "+");
			nodeName = nodeName.replaceAll("nNNNNNNNN", "");
			// encoding '@' and '.'
			nodeName = nodeName.replaceAll("aAAAAAAAA", "@");
			nodeName = nodeName.replaceAll("dDDDDDDDD", ".");
			// encoding '$'
			nodeName = nodeName.replaceAll("lLLLLLLLL", "\\$");
		}
		// An element with no attributes is collapsed: with no children it becomes null, and with a
		// single text child it becomes that text. Any other element is kept and later written as a
		// nested object.
		if (nodeValue instanceof Node)
		{
			// Check if there are any children of this Node?
			Node cnode = (Node)nodeValue;
			if (cnode.getAttributes().getLength() == 0)
			{
				NodeList children = cnode.getChildNodes();
				if (children.getLength() == 0)
				{
					nodeValue = null;
				}
				else if (children.getLength() == 1 && children.item(0).getNodeType() == Node.TEXT_NODE)
				{
					// A <element>text</element>
					nodeValue = children.item(0).getNodeValue();
				}
			}
		}
		// Looking the name up is a linear search; a repeated name adds its value to the existing
		// list instead of starting a new entry.
		int idx = childNodeNames.indexOf(nodeName);
		ArrayList ValuesAL;
		if (idx == -1)
		{
			ValuesAL = new ArrayList();
			childNodeNames.add(nodeName);
			childNodes.add(ValuesAL);
		}
		else
			ValuesAL = (ArrayList)childNodes.get(idx);
		ValuesAL.add(nodeValue);
    }

    @SuppressWarnings({ "unchecked" })
	private void OutputNode(String childname, Object alChild, StringBuilder sbJSON, boolean showNodeName)
    {
		if (FromJSON)
		{
			childname = childname.replaceAll("cCCCCCCCC", "#");
			childname = childname.replaceAll("pPPPPPPPP", "+");
			childname = childname.replaceAll("nNNNNNNNN", "");
			// encoding '@' and '.'
			childname = childname.replaceAll("aAAAAAAAA", "@");
			childname = childname.replaceAll("dDDDDDDDD", ".");
			// encoding '$'
			childname = childname.replaceAll("lLLLLLLLL", "\\$");
		}
		if (alChild == null)
		{
			// JSON Null Value
			if (showNodeName)
				sbJSON.append("\"" + SafeJSON(childname) + "\": ");
			sbJSON.append("null");
		}
		else if (alChild instanceof String)
		{
			if (showNodeName)
				sbJSON.append("\"" + SafeJSON(childname) + "\": ");
			String sChild = (String)alChild;
			// The "$asString$" prefix forces a quoted string with the prefix removed; for example,
			// "$asString$42" is written as "42" rather than 42.
			if (sChild.startsWith("$asString$"))
				// We want the content of the JSON element to always be output as a String
				sbJSON.append("\"" + SafeJSON(sChild.substring("$asString$".length())) + "\"");
			else if (isJSONnumber(sChild))
				// Do NOT quote numbers
				sbJSON.append(sChild);
			else if (sChild.equals(NULL_VALUE))
			{
				// Restore the 'null' we saved during the JSON -> XML process.
				sbJSON.append("null");
			}
			else if (sChild.equals(TRUE_VALUE))
			{
				// Restore the 'true'
				sbJSON.append("true");
			}			
			else if (sChild.equals(FALSE_VALUE))
			{
				// Restore the 'false'
				sbJSON.append("false");
			}
			else if (sChild.equals(EMPTY_ARRAY))
			{
				// Restore the '[]'
				sbJSON.append("[]");
			}
			else
				sbJSON.append("\"" + SafeJSON(sChild) + "\"");
		}
		else
		{
			// Any value that is neither null nor a String is taken to be an Element and written
			// recursively.
			XmlToJSONnode(sbJSON, (Element)alChild, showNodeName);
		}
		// Every call leaves a trailing ", ", which callers trim after the last value.
		sbJSON.append(", ");
    }
    
    public static String SafeJSON(String sIn)
	{
		StringBuilder sbOut = new StringBuilder(sIn.length());
		for (int i = 0; i < sIn.length(); i++)
		{
			char ch = sIn.charAt(i);
			if (Character.isISOControl(ch) || ch == '\'')
			{
				int ich = ch;
				sbOut.append("\\u" + String.format("%04x", ich));
			}
			else
			{
				if (ch == '"' || ch == '\\')
					sbOut.append('\\');
				sbOut.append(ch);
			}
		}
		return sbOut.toString();
	}
    
	private void LoadFromJSON(String json) throws Exception
	{
		try
		{
			// The parsed result is handled as Object[] for a top-level array; anything else is
			// cast to HashMap below.
			Object obj = IDL.ParseJSON(json);
			// Array at root level? Add in wrapper
			if (obj instanceof Object [])
			{
				// A top-level array becomes an object with keys item1, item2 and so on; because
				// HashMap keeps no order, the resulting elements may come out in a different
				// order.
				HashMap newObj = new HashMap();
				for (int i = 0; i < ((Object [])obj).length; i++)
				{
					Object o = ((Object [])obj)[i];
					String key = "item" + (i+1);
					newObj.put(key, o);
				}
				obj = newObj;
			}
			XMLdoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			FromJSON = true;
			// The wrapper is built detached and only attached once the contents are known.
			Element root = XMLdoc.createElement(ROOT_JSON);
			JSONtoXMLnode((HashMap)obj, new XMLNode(root, this));
			// A wrapper with no attributes and exactly one element child that is not marked as an
			// array item is dropped, so {"a":{...}} yields document element <a>. appendChild moves
			// that child out of the wrapper and into the document.
			if (root.getNodeName().equals(ROOT_JSON) && root.getChildNodes().getLength() == 1 && root.getAttributes().getLength() == 0 && root.getChildNodes().item(0) instanceof Element && !((Element)root.getChildNodes().item(0)).getAttribute(JSON_ISARRAYCHILD).equals("1"))
				XMLdoc.appendChild(root.getChildNodes().item(0));
			else
				XMLdoc.appendChild(root);			
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			throw e;
		}
	}

    @SuppressWarnings("rawtypes")
	private void JSONtoXMLnode(HashMap jsonNode, XMLNode node)
	{
		Iterator it = jsonNode.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry pairs = (Map.Entry)it.next();
			String key = (String)pairs.getKey();
			Object value = pairs.getValue();
			// Characters that cannot appear in element names are swapped for marker strings; the
			// patterns are regular expressions, hence the escaped '+', '.' and '$'.
			key = key.replaceAll("#", "cCCCCCCCC");
			key = key.replaceAll("\\+", "pPPPPPPPP");
			// encoding '@' and '.'
			key = key.replaceAll("@", "aAAAAAAAA");
			key = key.replaceAll("\\.", "dDDDDDDDD");
			// encoding '$'
			key = key.replaceAll("\\$", "lLLLLLLLL");
			// When a key starts with a digit, every occurrence of that digit gets the marker
			// prefix; for example, "1a1" becomes "nNNNNNNNN1anNNNNNNNN1", and removing the marker
			// on output restores "1a1". The key must not be empty.
			if (Character.isDigit(key.charAt(0)))
			{
				String c = Character.toString(key.charAt(0));
				key = key.replaceAll(c, "nNNNNNNNN" + c);
			}
			// Nested objects become child elements, filled recursively.
			if (value instanceof HashMap)
			{
				XMLNode child = node.AddNewElement(key);
				JSONtoXMLnode((HashMap)value, child);
			}
			else if (value instanceof Object [])
			{
				Object [] arr = (Object [])value;
				for (int i = 0; i < arr.length; i++)
				{
					Object item = arr[i];
					// Object items of an array become repeated elements with the same name, each
					// marked as an array child; every other item is converted to text through
					// IDVariant and passed to AddTextNode.
					if (item instanceof HashMap)
					{
						XMLNode child = node.AddNewElement(key);
						JSONtoXMLnode((HashMap)item, child);
						child.set_IsArrayChild(true);
					}
					else
						node.AddTextNode(key, IDVariant.convertObject(item).stringValue());
				}
			}
			else if (value instanceof Date)
				node.SetAttribute(key, SerializeJsonDate((Date)value));
			else
				node.SetAttribute(key, IDVariant.convertObject(value).stringValue());
		}
	}
	
    public static String SerializeJsonDate(Date dt) 
	{
		// For example, a Date of 1500 ms gives "/Date(1500)/".
		return "/Date(" + (dt.getTime() - UNIX_EPOCH.getTime()) + ")/";
    }
	
    public static Date DeserializeJsonDate(String dt) 
	{
		// Skips the six characters of "/Date(" and reads up to the first ')'; for example,
		// "/Date(1500)/" yields 1500 ms.
		Long ms = Long.valueOf(dt.substring(6,dt.indexOf(")")));
		return new Date(ms + UNIX_EPOCH.getTime());
    }
    
	public static boolean isJSONnumber(String str)
	{
		if (str == null || str.length() == 0)
			return false;
		// Strings longer than 15 characters are never treated as numbers.
		if (str.length() > 15)
			return false;
		char c = str.charAt(0);
		if (!Character.isDigit(c) && c != '-')
			return false;
		if (str.equals("0"))
			return true;
		if (str.equals("-"))
			return false;
		// Rejects a leading zero after a minus sign unless a decimal point follows: "-05" is
		// false, while "-0.5" and "-0" pass.
		if (str.length() > 2 && c == '-' && str.charAt(1) == '0' && str.charAt(2) != '.')
			return false;
		if (str.length() > 1 && c == '-' && str.charAt(1) == '.')
			return false;
		// Rejects a leading zero that is not followed by '.', so "012" is false and "0.5" passes.
		if (str.length() > 1 && c == '0' && str.charAt(1) != '.')
			return false;
		if (str.charAt(str.length()-1) == '.')
			return false;
		boolean isDecimalSeparatorFound = false;
		// Only digits and at most one '.' may follow the first character; a second '.' or an
		// exponent such as "1e5" fails.
		for (int i = 1; i < str.length(); i++)
		{
			c = str.charAt(i);
			if (!Character.isDigit(c))
			{
				if (c == '.')
				{
					if (isDecimalSeparatorFound)
						return false;
          
					isDecimalSeparatorFound = true;
				}
				else
					return false;
			}
		}  
		// A decimal with a trailing zero is rejected, so "1.50" is quoted by OutputNode and "1.5"
		// is not.
		if (isDecimalSeparatorFound && str.length() > 0 && str.charAt(str.length()-1) == '0')
			return false;
		return true;
	}
}
