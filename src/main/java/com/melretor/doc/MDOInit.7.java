package com.melretor.doc;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.is.Glb;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class MDOInit implements Serializable
{

public static String SaveToXML(IDDocument Doc, boolean SaveToFile, String FileName, int ChildLevel, Document XmlObj,Element XmlParent) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveToXML(Doc, SaveToFile, FileName, ChildLevel, XmlObj, XmlParent, false);
}
public static String SaveToXML(IDDocument Doc, boolean SaveToFile, String FileName, int ChildLevel, Document XmlObj,Element XmlParent, boolean flRemote) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveToXML(Doc, SaveToFile, FileName, ChildLevel, XmlObj, XmlParent, flRemote, 0);
}
public static String SaveToXML(IDDocument Doc, boolean SaveToFile, String FileName, int ChildLevel, Document XmlObj,Element XmlParent, boolean flRemote, int Format) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveToXML(Doc, SaveToFile, FileName, ChildLevel, XmlObj, XmlParent, flRemote, Format, false);
}
public static String SaveToXML(IDDocument Doc, boolean SaveToFile, String FileName, int ChildLevel, Document XmlObj,Element XmlParent, boolean flRemote, int Format, boolean CrossLanguage) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveToXML(Doc, SaveToFile, FileName, ChildLevel, XmlObj, XmlParent, flRemote, Format, CrossLanguage, false);
}
public static String SaveToXML(IDDocument Doc, boolean SaveToFile, String FileName, int ChildLevel, Document XmlObj,Element XmlParent, boolean flRemote, int Format, boolean CrossLanguage, boolean SaveNulls) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	boolean CreaXml=false;
	if (XmlObj==null)
	{
		CreaXml=true;
		XmlObj=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// Runs only for the top-level document, before anything is read from it.
		ReconnectFK(Doc,9999);
	}
	DOMDObj MD=Doc.GetMD();

	IOTConnector connector = Doc.GetServiceConnector();

	IDVariant IntName=new IDVariant(connector==null?MD.ObjTag:MD.IOTCode);

	// Keeps the text after the first dot, so "a.Order" becomes "Order" and "x.y.z" becomes "y.z".
	if(flRemote && (MD.RemoteType!=null && MD.RemoteType.indexOf(".")!=-1)) {
		IntName = new IDVariant(MD.RemoteType.substring(MD.RemoteType.indexOf(".")+1));
	}

	IDVariant ExtName=new IDVariant(IntName);

	Doc.OnSaveXMLObj(IntName,ExtName);
	// An empty external name from OnSaveXMLObj skips this document entirely, including its
	// properties, errors and children.
	if (ExtName.stringValue().length()>0)
	{
		Element XMLEl;
		if (Format==1&&CreaXml) XMLEl=XmlObj.createElement("Root_JSON");
		else XMLEl=XmlObj.createElement(ExtName.stringValue());
		if (CreaXml) XmlObj.appendChild(XMLEl);
		else XmlParent.appendChild(XMLEl);
		if(connector==null) {
			HashMap<String, Boolean> status = new HashMap<>();
			status.put("do_updated", Doc.Updated());
			status.put("do_inserted", Doc.Inserted());
			status.put("do_deleted", Doc.Deleted());
			status.put("do_loaded", Doc.Loaded());
			for (String k : status.keySet()) {
				IntName=new IDVariant(k);
				ExtName=new IDVariant(IntName);
				IDVariant UseElem=new IDVariant();
				// With CrossLanguage, booleans are written as "-1"/"0", otherwise as
				// "true"/"false".
				IDVariant v=new IDVariant(CrossLanguage?(status.get(k)?"-1":"0"):status.get(k)+"");
				Doc.OnSaveXMLProp(IntName,ExtName,v,UseElem);
				if (ExtName.stringValue().length()>0)
					XMLEl.setAttribute(ExtName.stringValue(), v.stringValue());
			}
		}
		else {
			// For ServiceType 2 the type is written as Namespace.IOTCode: as a __metadata child up
			// to OData version 2, or as an odata.type attribute for version 3.
			if(connector.ServiceType==2) {
				if(connector.ODataVersion <= 2) {
					Element XMLElMD = XmlObj.createElement("__metadata");
					XMLElMD.setAttribute("type", MD.ODataNamespace + "." + MD.IOTCode);
					XMLEl.appendChild(XMLElMD);
				} else if(connector.ODataVersion == 3) {
					XMLEl.setAttribute("odata.type", MD.ODataNamespace + "." + MD.IOTCode);
				} else if(connector.ODataVersion == 4) {
					XMLEl.setAttribute("AAAAAAAAAodata.type", MD.ODataNamespace + "." + MD.IOTCode);
				}
			}
		}
		boolean convertValue = true;
		HashMap complexTypeNodes = new HashMap();
		for (int i = 1; i <= MD.GetNumProp(); i++)
		{
			DOMDProp mdp=MD.GetProp(i);
			IDVariant v=new IDVariant(Doc.GetPropByIndex(i));
			// Valueless (Type 0) properties are skipped unless SaveNulls is set or a connector is
			// present.
			if (v.Type != 0 || SaveNulls || connector!=null)
			{
        // unchanged properties of an updated document are not sent to the service
        if(connector !=null && (connector.ServiceType == 1 || connector.ServiceType == 2) && 
         Doc.Updated() && Doc.GetPropOrigValue(i).equals(Doc.GetPropDirect(i)))
          continue;
				IntName=new IDVariant(connector==null?mdp.ObjTag:mdp.IOTCode);
				ExtName=new IDVariant(IntName);
				IDVariant UseElem=new IDVariant();
				Doc.OnSaveXMLProp(IntName,ExtName,v,UseElem);
				if (ExtName.stringValue().length()>0)
				{
					if(CrossLanguage) {
						v=new IDVariant(VariantToString(Doc.GetMainFrm(), v, mdp));
					} else if(connector!=null) {
            v=new IDVariant(connector.VariantToString(v, mdp));
					}
					if (UseElem.isTrue())
					{
						Element XmlChild=XmlObj.createElement(ExtName.stringValue());
						XmlChild.appendChild(XmlObj.createTextNode(v.stringValue()));
						XMLEl.appendChild(XmlChild);
					}
					else {
						if(connector!=null && connector.ServiceType==2 && mdp.IOTCode.indexOf("/")!=-1) {
							if(mdp.ODataType.equals("GeographyPoint")) {
								if(mdp.IOTCode.endsWith("/Longitude")) {
									// The Longitude entry writes the whole Location, with
									// longitude first and then latitude. The matching Latitude
									// entry writes nothing itself.
									IDVariant latValue = Doc.GetPropByIndex(MD.GetIOTCodeIndex(mdp.IOTCode.replaceAll("/Longitude", "/Latitude")));
									Element loc = XmlObj.createElement("Location");
									XMLEl.appendChild(loc);
									if(v.Type!=0 && latValue.Type!=0) {
										loc.setAttribute("type", "Point");
										Element coordinates = XmlObj.createElement("coordinates");
										loc.appendChild(coordinates);
										Text c = XmlObj.createTextNode(v.stringValue());
										coordinates.appendChild(c);
										c = XmlObj.createTextNode(Doc.GetPropByIndex(MD.GetIOTCodeIndex(mdp.IOTCode.replaceAll("/Longitude", "/Latitude"))).stringValue());
										coordinates.appendChild(c);
										Element crs = XmlObj.createElement("crs");
										loc.appendChild(crs);
										crs.setAttribute("type", "name");
										Element properties = XmlObj.createElement("properties");
										crs.appendChild(properties);
										properties.setAttribute("name","EPSG:4326");
									}
								}
							} else if(mdp.ODataType.equals("link")) {
								// link properties are not written
							} else {
								// complex type: nest the value under one element per path segment
								String[] complexParents = mdp.IOTCode.split("/");
								Element lastXmlPar = XMLEl;
								for(int j=0; j<complexParents.length-1; j++) {
									String complexParent = "";
									// Rebuilds the prefix up to segment j. For "A/B/C" with j=1
									// this gives "A/B".
									for(int k=0; k<=j; k++) complexParent += ((k==0)?"":"/") + complexParents[k];
									// complexTypeNodes is keyed by the path prefix, so properties
									// sharing a prefix share one element. For example,
									// "Address/City" and "Address/Zip" give one Address child with
									// City and Zip attributes.
									Element xmlPar = (Element)complexTypeNodes.get(complexParent);
									if(xmlPar==null) {
										xmlPar = XmlObj.createElement(complexParents[j]);
										complexTypeNodes.put(complexParent, xmlPar);
										lastXmlPar.appendChild(xmlPar);
									}
									lastXmlPar=xmlPar;
								}
								lastXmlPar.setAttribute(complexParents[complexParents.length-1], v.stringValue());
							}
						} else {
							// A value matching isJSONnumber for this data type class is prefixed
							// with the $asString$ marker that XMLDoc handles when writing JSON.
							if(Format==1&&Glb.ClassDT(mdp.DataType)==3&&XMLDoc.isJSONnumber(v.stringValue())) {
								v=new IDVariant("$asString$"+v.stringValue());
							}
							XMLEl.setAttribute(ExtName.stringValue(), v.stringValue());
						}
					}
					if(flRemote && convertValue) {
						IDVariant vConv = new IDVariant(v);
						ConvertVariant(vConv, mdp);

						// convertValue drops to false at the first value that ConvertVariant
						// changes and stays false. This leads to do_conv="0" on the element.
						if(!vConv.equals(v)) convertValue=false;
					}
				}
			}
			// The original value is written as ObjTag+"_O" (for example "Name_O") only when it
			// differs from the current one.
			if(connector==null) {
				v=new IDVariant(Doc.GetPropOrigValue(i));
				if (!v.equals(Doc.GetPropDirect(i)))
				{
					IntName=new IDVariant(mdp.ObjTag+"_O");
					ExtName=new IDVariant(IntName);
					IDVariant UseElem=new IDVariant();
					Doc.OnSaveXMLProp(IntName,ExtName,v,UseElem);
					if (ExtName.stringValue().length()>0)
					{
						if(CrossLanguage) {
							v=new IDVariant(VariantToString(Doc.GetMainFrm(), v, mdp));
						}
						if (UseElem.isTrue())
						{
							Element XmlChild=XmlObj.createElement(ExtName.stringValue());
							XmlChild.appendChild(XmlObj.createTextNode(v.stringValue()));
							XMLEl.appendChild(XmlChild);
						}
						else {
							if(Format==1&&Glb.ClassDT(mdp.DataType)==3&&XMLDoc.isJSONnumber(v.stringValue())) {
								v=new IDVariant("$asString$"+v.stringValue());
							}
							XMLEl.setAttribute(ExtName.stringValue(), v.stringValue());

						}
					}
				}
			}
		}
		if(!convertValue)
			XMLEl.setAttribute("do_conv","0");

		// extra values supplied by the document, until it repeats a name or returns none
		boolean Ancora=false;
		LinkedList ce=new LinkedList();
		// Calls the event with empty names so it can add extra values. The loop ends when it
		// returns an empty name or one already written, so a handler that repeats a name cannot
		// loop forever.
		do
		{
			Ancora=false;
			IntName=new IDVariant();
			ExtName=new IDVariant();
			IDVariant UseElem=new IDVariant();
			IDVariant v=new IDVariant();
			Doc.OnSaveXMLProp(IntName,ExtName,v,UseElem);
			if (ExtName.stringValue().length()>0)
			{
				Ancora=true;
				ListIterator it=ce.listIterator();
				while (it.hasNext())
				{
					String s=(String) it.next();
					if (s.equals(ExtName.stringValue()))
					{
						Ancora=false;
						break;
					}
				}
				if (Ancora)
				{
					ce.add(ExtName.stringValue());
					if (UseElem.isTrue())
					{
						Element XmlChild=XmlObj.createElement(ExtName.stringValue());
						XmlChild.appendChild(XmlObj.createTextNode(v.stringValue()));
						XMLEl.appendChild(XmlChild);
					}
					else XMLEl.setAttribute(ExtName.stringValue(), v.stringValue());
				}
			}
		} while (Ancora);
		if (Doc.HasErrors())
		{
			LinkedList e=new LinkedList();
			Doc.GetDocErrors(e);
			if (e.size()>0)
			{
				Element XmlChild=XmlObj.createElement("Doc_Errors");
				XMLEl.appendChild(XmlChild);
				for (int i=0;i<e.size();i++)
					XmlChild.setAttribute("Err"+String.valueOf(i+1),(String) e.get(i));
			}
			Element XmlChild=null;
			for(int i=1;i<=MD.GetNumProp();i++)
			{
				DOMDProp mdp=MD.GetProp(i);
				String Err=Doc.GetPropError(mdp.Index);
				if (Err!=null)
				{
					if (XmlChild==null)
					{
						XmlChild=XmlObj.createElement("Prop_Errors");
						XMLEl.appendChild(XmlChild);
					}
					// Property errors are numbered by property position, so gaps are possible.
					// Document errors above are numbered 1..n without gaps.
					XmlChild.setAttribute("Err"+String.valueOf(i),Err);
				}
			}
		}
		// ChildLevel limits recursion depth. Each nested collection is saved with one level less,
		// and 0 saves no children.
		if (ChildLevel>0)
			for (int i = 1; i <= MD.GetNumColl(); i++)
			{
				LinkedList c=Doc.GetCollByIndex(i).GetCollection();
				ListIterator it=c.listIterator();
				while (it.hasNext())
				{
					IDDocument d=(IDDocument) it.next();
					SaveToXML(d, SaveToFile, FileName, ChildLevel-1, XmlObj, XMLEl, flRemote, Format, CrossLanguage, SaveNulls);
					// In JSON the child just saved is XMLEl's last child, so marking it here makes
					// it an array element. This relies on SaveToXML appending exactly one element,
					// or none when its name event returns an empty name.
					if (Format==1) ((Element)XMLEl.getLastChild()).setAttribute("JSON_ISARRAYCHILD", "1");
				}
				// An empty collection is still recorded in JSON when SaveNulls is set.
				if (c.size()==0&&SaveNulls&&Format==1) XMLEl.setAttribute(MD.GetColl(i).ChildrenName, "~~EMPTY~~");
			}
	}
	// Only the outermost call, which created XmlObj, serialises. Nested calls build into the
	// shared tree and return null.
	if (CreaXml)
	{
		XMLDoc XmlDoc=new XMLDoc(XmlObj);
		if (connector!=null&&connector.ServiceType==2) XmlDoc.FromJSON=true;
		if (SaveToFile)
		{
			if (FileName.length()==0) {
				File tempPath=null;
				if(Doc.GetMainFrm()!=null) {
					tempPath = new File(((IWebEntryPoint)Doc.GetMainFrm()).TempPath()+File.separator);
				}
				// If the document has no main form, tempPath stays null and File.createTempFile
				// uses the default temporary directory. Format 0 gives .xml and any other format
				// gives .json.
				FileName=File.createTempFile(MD.ObjTag+"_",Format==0?".xml":".json",tempPath).getAbsolutePath();
			}
			XmlDoc.Save(FileName,Format);
			return FileName;
		}
		else return XmlDoc.SaveToString(Format);
	}
	return null;
}
public static String SaveCollectionToXML(IDDocument Doc, IDCollection Coll, boolean SaveToFile, String FileName, int ChildLevel) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveCollectionToXML(Doc, Coll, SaveToFile, FileName, ChildLevel, 0);
}
public static String SaveCollectionToXML(IDDocument Doc, IDCollection Coll, boolean SaveToFile, String FileName, int ChildLevel, int Format) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveCollectionToXML(Doc, Coll, SaveToFile, FileName, ChildLevel, Format, false);
}
public static String SaveCollectionToXML(IDDocument Doc, IDCollection Coll, boolean SaveToFile, String FileName, int ChildLevel, int Format, boolean CrossLanguage) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveCollectionToXML(Doc, Coll, SaveToFile, FileName, ChildLevel, Format, CrossLanguage, false);
}
public static String SaveCollectionToXML(IDDocument Doc, IDCollection Coll, boolean SaveToFile, String FileName, int ChildLevel, int Format, boolean CrossLanguage, boolean SaveNulls) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	Document XmlObj=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	Element XMLEl;
	if (Format==1) XMLEl=XmlObj.createElement("Root_JSON");
	else XMLEl=XmlObj.createElement("IDCollection");
	// With CrossLanguage the flag is "-1"/"0", otherwise "true"/"false", as in SaveToXML.
	XMLEl.setAttribute("do_loaded", CrossLanguage?(Coll.Loaded()?"-1":"0"):Coll.Loaded()+"");
	XmlObj.appendChild(XMLEl);

	Coll.MoveFirst();

	while (!Coll.IsEof())
	{
		IDDocument d=Coll.GetAt();
		// Children are saved into the shared tree, never to a file and never in remote mode.
		SaveToXML(d, false, "", ChildLevel, XmlObj, XMLEl, false, Format, CrossLanguage, SaveNulls);
		if (Format==1) ((Element)XMLEl.getLastChild()).setAttribute("JSON_ISARRAYCHILD", "1");
		Coll.MoveNext();
	}

	XMLDoc XmlDoc=new XMLDoc(XmlObj);
	if (SaveToFile)
	{
		if (FileName.length()==0) {
			File tempPath=null;
			if(Coll.MainFrm()!=null) {
				tempPath = new File(((IWebEntryPoint)Coll.MainFrm()).TempPath()+File.separator);
			}
			FileName=File.createTempFile("IDCollection_",Format==0?".xml":".json",tempPath).getAbsolutePath();
		}
		XmlDoc.Save(FileName,Format);
		return FileName;
	}
	else return XmlDoc.SaveToString(Format);
}
public static boolean LoadFromXML(IDDocument Doc, String FileOrXml, boolean LoadFromFile)
{
	return LoadFromXML(Doc, FileOrXml, LoadFromFile, 0);
}
public static boolean LoadFromXML(IDDocument Doc, String FileOrXml, boolean LoadFromFile, int Format)
{
	return LoadFromXML(Doc, FileOrXml, LoadFromFile, Format, false);
}
public static boolean LoadFromXML(IDDocument Doc, String FileOrXml, boolean LoadFromFile, int Format, boolean CrossLanguage)
{
	try
	{
		// Events stay stopped while loading. The finally block restarts them even when loading
		// throws, and any exception is reported as false.
		Doc.StopEvents();
		Doc.Clear();
		XMLDoc XmlDoc=new XMLDoc();
		boolean ok=true;
		if (LoadFromFile) XmlDoc.Load(FileOrXml,Format);
		else ok=XmlDoc.LoadFromString(FileOrXml,Format);
		if (ok)
		{
			ok=true;
			if (XmlDoc.HasNextNode())
			{
				XMLNode XmlNode=XmlDoc.GetNextNode();
				// Skips non-element nodes, such as comments, to reach the first element.
				while (XmlNode!=null && XmlNode.GetNode().getNodeType()!=Node.ELEMENT_NODE)
					XmlNode=XmlDoc.GetNextNode();
				ok=LoadXMLNode(Doc,XmlNode.GetNode(),true, CrossLanguage);
			}
		}
		return ok;
	}
	catch (Exception e)
	{
		return false;
	}
	finally
	{
		Doc.StartEvents();
	}
}
public static boolean LoadXMLNode(IDDocument Doc, Node XmlNode, boolean IncludeMe)
{
	return LoadXMLNode(Doc,XmlNode, IncludeMe, false);
}
public static boolean LoadXMLNode(IDDocument Doc, Node XmlNode, boolean IncludeMe, boolean CrossLanguage)
{
	return LoadXMLNode(Doc, XmlNode, IncludeMe, CrossLanguage, "");
}

public static void HandleSaveException(IDDocument Doc, int Phase, Exception ex, IDConnection DBObj)
{
	// Walks this metadata and then each BaseMD in turn. The first query that applies ends the
	// handling.
	for (DOMDObj MD=Doc.GetMD();MD!=null;MD=MD.BaseMD)
	{
		ListIterator qq=MD.QueryList.listIterator();
		while (qq.hasNext())
		{
			DOMDQuery q=(DOMDQuery) qq.next();
			if (!q.CanByApplied(Doc, Phase))continue;
			String SQL=q.GetSQL(Doc, DBObj);
			if (SQL.length()==0) continue;
			if(GetDTT(Doc)!=null) GetDTT(Doc).AddQuery("DO.HandleSaveException", Doc.GetName(1)+": handling save exception", "DO.LoadFromDB", 1536, SQL);
	    try
	    {
	    	IDCachedRowSet RS=DBObj.OpenRS(SQL);
	    	if(GetDTT(Doc)!=null) GetDTT(Doc).AddDBDataSource(RS, new StringBuffer(SQL));
	    	if(GetDTT(Doc)!=null) GetDTT(Doc).EndQuery("DO.HandleSaveException");
	      // A query applies when the result contradicts NeedRecord: no row while one is needed, or
	      // a row while none should exist.
	      if (RS.EOF()&&q.NeedRecord||!RS.EOF()&&!q.NeedRecord)
	      {
	      	q.ApplyTo(Doc,ex,SQL);
	      	return;
	      }
	    }
	    catch (Exception e)
	    {
	    	// A database error is only logged, and the next query is tried.
	    	if(GetDTT(Doc)!=null) GetDTT(Doc).AddMsg(1, "", 201, "DO.HandleSaveException", Doc.GetName(1)+": DB error while checking document: "+e);
	    }
		}
	}
	// If no query applied, the exception itself is recorded as the last failed check and as a
	// document error.
	DOMDQuery fq=new DOMDQuery();
	fq.OrgEx=ex;
	Doc.LastFailedCheck=fq;
	Doc.AddDocError(ex.toString());
}

}
