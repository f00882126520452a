/*
 * Wraps one W3C DOM node with cursor-style iteration over its non-blank children and its
 * attributes, plus helpers to add children, read and write values and attributes, run XPath
 * queries and serialize to XML or JSON. The constructor and the element-adding methods call
 * RecalcNotEmpty, so HasNextNode compares the number of children already returned with the number
 * of children that are not whitespace-only text. GetNextNode and RemoveNode move both child
 * cursors together, and Reset rewinds them. When the owning XMLDoc has FromJSON set, attribute
 * names are encoded into reserved letter sequences before DOM lookups and decoded again in Name,
 * GetNextAttribute and toString, and the JSON_ISARRAYCHILD attribute is hidden from attribute
 * iteration and display.
 */
package com.melretor;

import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XMLNode implements Serializable{

	/**
	 * Every operation reads or changes this node directly, so two wrappers of the same node see
	 * each other's edits but keep separate cursors.
	 */
	private Node XMLnode;
	/**
	 * Position in the raw child list, blank text nodes included; GetNextNode resumes scanning
	 * here.
	 */
	private int ChildIndex=0;
	/**
	 * Number of non-blank children already returned by GetNextNode.
	 */
	private int ChildNotEmptyIndex=0;
	/**
	 * Children that are not whitespace-only text, set by RecalcNotEmpty and lowered by RemoveNode.
	 */
	private int ChildNotEmptyCount=0;
	/**
	 * Attribute-map index of the next attribute GetNextAttribute will report.
	 */
	private int AttrIndex=0;
	/**
	 * Supplies the FromJSON flag and the JSON serializer, and is passed on to every wrapper this
	 * class creates.
	 */
	public XMLDoc OwnerDocument;

	public XMLNode(Node n,XMLDoc d){
		XMLnode=n;
		OwnerDocument=d;
		RecalcNotEmpty();
	}

	public Node GetNode(){
		return XMLnode;
	}

	/**
	 * Reverses the JSON-mode encoding; the leading-digit marker is removed outright, so
	 * "nNNNNNNNN1x" comes back as "1x".
	 */
	public String Name(){
		String nodeName = XMLnode.getNodeName();		
		if(OwnerDocument.FromJSON){
			nodeName = nodeName.replaceAll("cCCCCCCCC", "#");	
			nodeName = nodeName.replaceAll("pPPPPPPPP",	"+");
			nodeName = nodeName.replaceAll("nNNNNNNNN",	"");
			nodeName = nodeName.replaceAll("aAAAAAAAA",	"@");
			nodeName = nodeName.replaceAll("dDDDDDDDD",	".");
			nodeName = nodeName.replaceAll("lLLLLLLLL",	"\\$");			
		}
		return nodeName;
	}

	/**
	 * Only an element with exactly one non-blank child, which is text or CDATA, reports its text
	 * content, e.g. <a>5</a> gives "5"; <a><b/></a> falls through to getNodeValue, which DOM
	 * defines as null for elements.
	 */
	public String Value(){
		if ((XMLnode.getNodeType()==Node.ELEMENT_NODE)&&(ChildNotEmptyCount==1))
			for(int i=0;i<XMLnode.getChildNodes().getLength();i++){
				Node n=XMLnode.getChildNodes().item(i);
				if ((IsEmptyTextNode(n)==false)&&((n.getNodeType()==Node.TEXT_NODE)||(n.getNodeType()==Node.CDATA_SECTION_NODE)))return XMLnode.getTextContent();
			}
		return XMLnode.getNodeValue();
	}

	public void set_Value(String NewValue){
		// An empty node may get a text child, so the non-empty count is recalculated to keep
		// HasNextNode in step.
		if (XMLnode.getChildNodes().getLength()==0){
			XMLnode.setTextContent(NewValue);
			RecalcNotEmpty();
		}
		else{
			// A sole text or CDATA child has its value replaced in place, keeping its node type.
			if ((XMLnode.getChildNodes().getLength()==1)&&((XMLnode.getFirstChild().getNodeType()==Node.TEXT_NODE)||(XMLnode.getFirstChild().getNodeType()==Node.CDATA_SECTION_NODE)))XMLnode.getFirstChild().setNodeValue(NewValue);
			else XMLnode.setNodeValue(NewValue);
		}
	}

	public String Namespace(){
		return XMLnode.getNamespaceURI();
	}

	public int Type(){
		return XMLnode.getNodeType();
	}

	public boolean IsElement(){
		return Type()==Node.ELEMENT_NODE;
	}

	public boolean IsText(){
		return (Type()==Node.TEXT_NODE)||(Type()==Node.CDATA_SECTION_NODE);
	}

	public XMLNode AddNewElement(String Name) throws DOMException{
		return AddNewElement(Name,null);
	}

	/**
	 * Returns null when the wrapped node has no owner Document, as DOM reports for a Document node
	 * itself; a null Namespace selects createElement.
	 */
	public XMLNode AddNewElement(String Name,String Namespace) throws DOMException{
		Document d=XMLnode.getOwnerDocument();
		if (d==null)return null;
		Element XMLEl=(Namespace==null?d.createElement(Name):d.createElementNS(Namespace,Name));
		XMLnode.appendChild(XMLEl);
		RecalcNotEmpty();
		return new XMLNode(XMLEl,OwnerDocument);
	}

	public XMLNode AddTextNode(String Name,String Value){
		return AddTextNode(Name,Value,null);
	}

	/**
	 * Builds <Name>Value</Name> and recounts children so the new element is reachable through
	 * GetNextNode.
	 */
	public XMLNode AddTextNode(String Name,String Value,String Namespace)  throws DOMException{
		Document d=XMLnode.getOwnerDocument();
		Text XMLtext=d.createTextNode(Value);
		Element XMLEl=(Namespace==null?d.createElement(Name):d.createElementNS(Namespace,Name));
		XMLEl.appendChild(XMLtext);
		XMLnode.appendChild(XMLEl);
		RecalcNotEmpty();
		return new XMLNode(XMLEl,OwnerDocument);
	}

	/**
	 * Returns a wrapper for the CDATA section itself, not for an element around it.
	 */
	public XMLNode AddCDataNode(String Value)  throws DOMException{
		Document d=XMLnode.getOwnerDocument();
		CDATASection  XMLCdata=d.createCDATASection(Value);
		XMLnode.appendChild(XMLCdata);
		return new XMLNode(XMLCdata,OwnerDocument);
	}

	/**
	 * Only children before ChildIndex have been passed by the cursor, so only they shift it back;
	 * e.g. after GetNextNode returned the child at raw index 1, ChildIndex is 2, and removing that
	 * child drops it to 1, so the next sibling, now at index 1, is still visited.
	 */
	public void RemoveNode(XMLNode n){
		for(int i=0;i<ChildIndex;i++)
			if(XMLnode.getChildNodes().item(i)==n.GetNode()){
				ChildIndex--;
				if(IsEmptyTextNode(n.GetNode())==false) ChildNotEmptyIndex--;
				break;
			}
		if (IsEmptyTextNode(n.GetNode())==false) ChildNotEmptyCount--;

		XMLnode.removeChild(n.GetNode());
	}

	/**
	 * Rewinds both cursors and recounts children, so iteration restarts correctly after outside
	 * DOM edits.
	 */
	public void Reset(){
		ChildIndex=0;
		ChildNotEmptyIndex=0;
		AttrIndex=0;
		RecalcNotEmpty();
	}

	public boolean HasNextNode(){
		return ChildNotEmptyIndex<ChildNotEmptyCount;
	}

	public boolean HasNextAttribute(){
		if (!(XMLnode instanceof Element)) return false;
		return AttrIndex<XMLnode .getAttributes().getLength();
	}

	/**
	 * Skips whitespace-only text; e.g. children [blank, <a>, blank, <b>] give a count of 2, the
	 * first call returns <a> leaving ChildIndex 2, the second returns <b> leaving 4, then null.
	 */
	public XMLNode GetNextNode(){
		if (HasNextNode()){
			for(;ChildIndex<XMLnode.getChildNodes().getLength();){
				Node n=XMLnode .getChildNodes().item(ChildIndex++);
				if(IsEmptyTextNode(n)==false){
					ChildNotEmptyIndex++;
					return new XMLNode(n,OwnerDocument );
				}
			}
		}
		return null;
	}

	public void GetNextAttribute(IDVariant Name,IDVariant Value){
		GetNextAttribute(Name,Value,new IDVariant());
	}

	/**
	 * When attributes run out, all three outputs are reset with changeType(0).
	 */
	public void GetNextAttribute(IDVariant Name,IDVariant Value,IDVariant Namespace){
		if(HasNextAttribute()){
			Node n=XMLnode.getAttributes().item(AttrIndex++);
			String nodeName = n.getNodeName();
			// In JSON mode, decode the attribute name and skip the internal array marker
			if(OwnerDocument.FromJSON){
				nodeName = nodeName.replaceAll("cCCCCCCCC", "#");	
				nodeName = nodeName.replaceAll("pPPPPPPPP",	"+");
				nodeName = nodeName.replaceAll("nNNNNNNNN",	"");
				nodeName = nodeName.replaceAll("aAAAAAAAA",	"@");
				nodeName = nodeName.replaceAll("dDDDDDDDD",	".");
				nodeName = nodeName.replaceAll("lLLLLLLLL",	"\\$");	
				// The recursive call consumes the next attribute instead, so the marker never
				// reaches the caller; if it was last, the outputs get the exhausted reset.
				if(nodeName.equals("JSON_ISARRAYCHILD")){
					GetNextAttribute(Name,Value,Namespace);
					return;
				}
			}
			Name.set(new IDVariant(nodeName));
			Value.set(new IDVariant(n.getNodeValue()));
			Namespace.set(new IDVariant(n.getNamespaceURI()));
		}else{
			Name.changeType(0);
			Value.changeType(0);
			Namespace.changeType(0);
		}
	}

	public boolean HasAttribute(String Name){
		return HasAttribute(Name,null);
	}

	/**
	 * Uses the same encoding as SetAttribute so lookups match stored names; the isEmpty check
	 * guards the leading-digit test.
	 */
	public boolean HasAttribute(String Name,String Namespace){
		if(OwnerDocument.FromJSON){ 		
			Name = Name.replaceAll("#",	"cCCCCCCCC"); 		
			Name = Name.replaceAll("\\+", "pPPPPPPPP");		
			Name = Name.replaceAll("@", "aAAAAAAAA");
			Name = Name.replaceAll("\\.", "dDDDDDDDD");	
			Name = Name.replaceAll("\\$", "lLLLLLLLL");	
			if(!Name.isEmpty() && Character.isDigit(Name.charAt(0))){
				String c = Character.toString(Name.charAt(0));
				Name = Name.replaceAll(c, "nNNNNNNNN" + c);
			}
		}
		// getNamedItemNS matches on local name plus namespace URI.
		if(Namespace!=null) return (XMLnode.getAttributes().getNamedItemNS(Namespace,Name)!=null);
		return(XMLnode.getAttributes().getNamedItem(Name)!=null);
	}

	public String GetAttribute(String Name){
		return GetAttribute(Name,null);
	}

	public String GetAttribute(String Name,String Namespace){
		/* In JSON mode, symbols that are not valid in XML names are encoded
		 * as reserved letter sequences:
		 * # -- cCCCCCCCC
		 * + -- pPPPPPPPP
		 * @ -- aAAAAAAAA
		 * . -- dDDDDDDDD
		 * $ -- lLLLLLLLL
		 * The encoding must be consistent when setting/getting.
		 */ 
		if(OwnerDocument.FromJSON){ 		
			Name = Name.replaceAll("#",	"cCCCCCCCC"); 		
			Name = Name.replaceAll("\\+", "pPPPPPPPP");		
			Name = Name.replaceAll("@", "aAAAAAAAA");
			Name = Name.replaceAll("\\.", "dDDDDDDDD");	
			Name = Name.replaceAll("\\$", "lLLLLLLLL");	
			// a leading digit is prefixed with nNNNNNNNN
			if(Character.isDigit(Name.charAt(0))){
				String c = Character.toString(Name.charAt(0));
				Name = Name.replaceAll(c, "nNNNNNNNN" + c);
			}
		}
		// For a missing attribute DOM getAttribute returns an empty string, while non-elements
		// give null.
		if(XMLnode instanceof Element){
			if(Namespace==null)
				return((Element)XMLnode).getAttribute(Name);
			else
				return((Element)XMLnode).getAttributeNS(Namespace,Name);
		}else return null;
	}

	public void SetAttribute(String Name,String Value){
		SetAttribute(Name,Value,null);
	}

	/**
	 * Encodes the name as GetAttribute does, so later gets, checks and removals find it;
	 * non-element nodes are left unchanged.
	 */
	public void SetAttribute(String Name,String Value,String Namespace){
		if(OwnerDocument.FromJSON){ 		
			Name = Name.replaceAll("#",	"cCCCCCCCC"); 		
			Name = Name.replaceAll("\\+", "pPPPPPPPP");		
			Name = Name.replaceAll("@", "aAAAAAAAA");
			Name = Name.replaceAll("\\.", "dDDDDDDDD");	
			Name = Name.replaceAll("\\$", "lLLLLLLLL");	
			if(Character.isDigit(Name.charAt(0))){
				String c = Character.toString(Name.charAt(0));
				Name = Name.replaceAll(c, "nNNNNNNNN" + c);
			}
		}
		if(XMLnode instanceof Element){
			if(Namespace==null)
				((Element)XMLnode).setAttribute(Name,Value);
			else
				((Element)XMLnode).setAttributeNS(Namespace,Name,Value);
		}
	}

	public void RemoveAttribute(String Name){
		RemoveAttribute(Name,null);
	}

	/**
	 * The same encoding makes removal target the stored name.
	 */
	public void RemoveAttribute(String Name,String Namespace){
		if(OwnerDocument.FromJSON){ 		
			Name = Name.replaceAll("#",	"cCCCCCCCC"); 		
			Name = Name.replaceAll("\\+", "pPPPPPPPP");		
			Name = Name.replaceAll("@", "aAAAAAAAA");
			Name = Name.replaceAll("\\.", "dDDDDDDDD");	
			Name = Name.replaceAll("\\$", "lLLLLLLLL");	
			if(Character.isDigit(Name.charAt(0))){
				String c = Character.toString(Name.charAt(0));
				Name = Name.replaceAll(c, "nNNNNNNNN" + c);
			}
		}
		if(XMLnode instanceof Element){
			if(Namespace==null)
				((Element)XMLnode).removeAttribute(Name);
			else
				((Element)XMLnode).removeAttributeNS(Namespace,Name);
		}
	}

	@Override
	public String toString(){
		String Name=XMLnode.getNodeName();
		String Value=XMLnode.getNodeValue();
		if(OwnerDocument.FromJSON){
			Name = Name.replaceAll("cCCCCCCCC", "#");	
			Name = Name.replaceAll("pPPPPPPPP",	"+");
			Name = Name.replaceAll("nNNNNNNNN",	"");
			Name = Name.replaceAll("aAAAAAAAA",	"@");
			Name = Name.replaceAll("dDDDDDDDD",	".");
			Name = Name.replaceAll("lLLLLLLLL",	"\\$");
		}
		if (IsElement()){
			StringBuffer s=new StringBuffer(Name);
			NamedNodeMap n=XMLnode.getAttributes();
			String k=": ";
			for(int i=0;i<n.getLength();i++){
				String iname = n.item(i).getNodeName();
				// In JSON mode, skip the internal array marker and decode the attribute name
				if(OwnerDocument.FromJSON){
					if(iname.equals("JSON_ISARRAYCHILD")) continue;
					iname = iname.replaceAll("cCCCCCCCC", "#");	
					iname = iname.replaceAll("pPPPPPPPP",	"+");
					iname = iname.replaceAll("nNNNNNNNN",	"");
					iname = iname.replaceAll("aAAAAAAAA",	"@");
					iname = iname.replaceAll("dDDDDDDDD",	".");
					iname = iname.replaceAll("lLLLLLLLL",	"\\$");	
				}				
				s.append(k+iname+"="+n.item(i).getNodeValue());
				k=", ";
			}
			return s.toString();
		}else{
			return "* "+Name+(Value!=null?" = "+Value:"");
		}
	}

	/**
	 * Only TEXT_NODE nodes can be blank, so CDATA sections and comments always count; a null value
	 * or one holding only spaces, tabs, CR and LF is blank.
	 */
	public static boolean IsEmptyTextNode(Node n){
		if((n.getNodeType()!=Node.TEXT_NODE)) return false;
		if(n.getNodeValue()==null) return true;

		String val = n.getNodeValue();
		val=val.replace('\n',' ');
		val=val.replace('\r',' ');
		val=val.replace('\t',' ');

		val=val.trim();
		return (val.length()==0);
	}

	/**
	 * The count bounds HasNextNode, so it must be refreshed whenever children are added outside
	 * GetNextNode's view.
	 */
	private void RecalcNotEmpty(){
		ChildNotEmptyCount=0;
		if (XMLnode.hasChildNodes()){
			NodeList nl=XMLnode.getChildNodes();
			for(int i=0;i<nl.getLength();i++){
				Node child=nl.item(i);
				if (IsEmptyTextNode(child)==false)ChildNotEmptyCount++;
			}

		}
	}	

	public String SaveToString(){
		return SaveToString(0);
	}

	/**
	 * Format 0 gives XML, 1 gives JSON, and any other value gives an empty string.
	 */
	public String SaveToString(int Format){
		switch(Format){
		case 0:
			try{
				StringWriter b=new StringWriter();
				StreamResult XMLres=new StreamResult(b);

				Transformer XMLtrans=TransformerFactory.newInstance().newTransformer();
				XMLtrans.transform(new DOMSource(XMLnode),XMLres);
				String res=b.toString();
				// Starts at the second "<", dropping the XML declaration the Transformer writes
				// first, e.g. "<?xml ...?><a/>" becomes "<a/>".
				return res.substring(res.indexOf("<",1));
			}catch(Exception e){
				e.printStackTrace(System.err);
				return "";
			}


		case 1: //JSON
			return SaveToJSON();

		default:
			return "";
		}
	}


	private String SaveToJSON(){
		StringBuilder sbJSON = new StringBuilder();
		// The cast requires this node to be an element; XmlToJSONnode appends into the builder.
		OwnerDocument.XmlToJSONnode(sbJSON, (Element)GetNode(), false);
		return sbJSON.toString();
	}


	/**
	 * Relies on DOM returning "" for an absent attribute, so absence reads as false.
	 */
	public boolean IsArrayChild(){
		return GetAttribute("JSON_ISARRAYCHILD").equals("1");
	}

	public void set_IsArrayChild(boolean newValue){
		if(newValue)
			SetAttribute("JSON_ISARRAYCHILD", "1");
		else
			RemoveAttribute("JSON_ISARRAYCHILD");
	}

	/**
	 * Evaluates with this node as context, so relative paths start here.
	 */
	public XMLNode SelectSingleNode(String xpath) throws XPathExpressionException{
		XPath xPath = XPathFactory.newInstance().newXPath();
		Node n = (Node)xPath.compile(xpath).evaluate(GetNode(), XPathConstants.NODE);
		if(n != null)
			return new XMLNode(n, OwnerDocument);
		else 
			return null;
	}

	/**
	 * Each match gets a fresh wrapper with its own cursors, sharing this node's owner document.
	 */
	public Collection SelectNodes(String xpath) throws  XPathExpressionException{
		XPath xPath = XPathFactory.newInstance().newXPath(); 
		NodeList l = (NodeList)xPath.compile(xpath).evaluate(GetNode(), XPathConstants.NODESET);
		Collection c = new Collection();
		for(int i = 0; i<l.getLength();i++){
			c.Add(new XMLNode(l.item(i), this.OwnerDocument));				
		}
		return c;
	}


}
