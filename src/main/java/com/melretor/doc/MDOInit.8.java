package com.melretor.doc;
import com.melretor.GUID;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.is.Glb;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MDOInit implements Serializable{
  static public boolean LoadXMLNode(IDDocument Doc, Node XmlNode, boolean IncludeMe, boolean CrossLanguage, String ComplexParent) {
    DOMDObj MD = Doc.GetMD();
    IOTConnector connector = Doc.GetServiceConnector();
    // Names are matched on ObjTag without a service connector and on IOTCode with one. The same
    // choice is used for property names below.
    String sIntName = connector==null? MD.ObjTag: MD.IOTCode;;
    String sExtName = XmlNode.getNodeName();
    // A "Root_JSON" root, a node flagged JSON_IGNORENAME, or a nested complex-type node has no
    // meaningful element name, so it is read as this object itself. The flag is removed so the
    // attribute loop below does not treat it as a property.
    if (sExtName.equals("Root_JSON")) {
      sExtName = sIntName;
    } else if (XmlNode.getAttributes().getNamedItem("JSON_IGNORENAME") != null) {
      XmlNode.getAttributes().removeNamedItem("JSON_IGNORENAME");
      sExtName = sIntName;
    } else if (ComplexParent.length() > 0) {
      sExtName = sIntName;
    }
    IDVariant ExtName = new IDVariant(sExtName),
      IntName = sIntName.equals(sExtName) && IncludeMe ? new IDVariant(ExtName) :
      new IDVariant();
    if (IntName.stringValue().length() == 0) {
      for (int i = 1; i <= MD.GetNumColl(); i++) {
        if (MD.GetColl(i).ChildrenName.equals(sExtName)) {
          IntName = new IDVariant(ExtName);
          break;
        }
      }

    }
    IDVariant Cancel = new IDVariant();
    // Complex-type parts belong to the same document, so the object event is not raised again for
    // them.
    if (ComplexParent.length() == 0) {
      Doc.OnLoadXMLObj(IntName, ExtName, Cancel);
      if (Cancel.isTrue()) {
        return false;
      }
    }

    boolean convertValues = true;
    sIntName = IntName.stringValue();
    if (sIntName.length() > 0) {
      // Only the element for this document itself loads properties. Any other matched name is
      // treated as a child collection element.
      if (sIntName.equals(connector==null? MD.ObjTag: MD.IOTCode) && IncludeMe) {
        if (connector==null) {
          NamedNodeMap nn = XmlNode.getAttributes();; 
          if (nn != null) {
            Node n = nn.getNamedItem("do_updated");
            // In CrossLanguage mode true is encoded as "-1". Otherwise the value is parsed as a
            // Java boolean, so anything but "true" in any letter case gives false.
            if (n != null)
              Doc.set_Updated(CrossLanguage ? n.getNodeValue().equals("-1") :
                              (new Boolean(n.getNodeValue())).booleanValue());
            n = nn.getNamedItem("do_inserted");
            if (n != null)
              Doc.set_Inserted(CrossLanguage ? n.getNodeValue().equals("-1") :
                               (new Boolean(n.getNodeValue())).booleanValue());
            n = nn.getNamedItem("do_deleted");
            if (n != null)
              Doc.set_Deleted(CrossLanguage ? n.getNodeValue().equals("-1") :
                              (new Boolean(n.getNodeValue())).booleanValue());
            n = nn.getNamedItem("do_loaded");
            if (n != null)
              Doc.set_Loaded(CrossLanguage ? n.getNodeValue().equals("-1") :
                             (new Boolean(n.getNodeValue())).booleanValue());
            n = nn.getNamedItem("do_conv");
            if (n != null && n.getNodeValue().equals("0")) {
                // values are stored without type conversion
		convertValues=false;
            }
          }
        }
        // Each attribute is a property value. Under a complex parent the name becomes a path, e.g.
        // parent "Address" and attribute "City" give "Address/City".
        for (int i = 0; i < XmlNode.getAttributes().getLength(); i++) {
          Node XmlAttr = XmlNode.getAttributes().item(i);
          sExtName = XmlAttr.getNodeName();
          sIntName = "";
          if (ComplexParent.length() > 0) {
            sExtName = ComplexParent + "/" + sExtName;
          }


          // "_O" attributes hold the original value of the property
          if (XmlAttr.getNodeName().endsWith("_O")) {
            // Strips the suffix, e.g. "Price_O" becomes "Price", so the original value lands on
            // the same property.
            sExtName = sExtName.substring(0,sExtName.length()-2);
          }
          for (int j = 1; j <= MD.GetNumProp(); j++) {
            DOMDProp mdp = MD.GetProp(j);
            if ((connector==null? mdp.ObjTag: mdp.IOTCode).equals(sExtName)) {
              sIntName = sExtName;
              break;
            }
          }
          IDVariant v = new IDVariant(XmlAttr.getNodeValue());
          Cancel = new IDVariant();
          IntName = new IDVariant(sIntName);
          ExtName = new IDVariant(sExtName);
          // sIntName is empty when no property matched. The handler may set IntName to map the
          // value, and names still unmatched afterwards are ignored.
          Doc.OnLoadXMLProp(IntName, ExtName, v, new IDVariant(), Cancel);
          if (Cancel.isTrue())
            return false;

          sIntName = IntName.stringValue();
          for (int j = 1; j <= MD.GetNumProp(); j++) {
            DOMDProp mdp = MD.GetProp(j);
            if ((connector==null? mdp.ObjTag: mdp.IOTCode).equals(sIntName)) {
              if (CrossLanguage) {
                v = StringToVariant(Doc.GetMainFrm(), v.stringValue(),
                                    mdp);
              } else if (connector != null) {
                v = connector.StringToVariant(v.stringValue(), mdp);
              }
              if (convertValues) ConvertVariant(v, mdp);
              // A null current value with no "_O" attribute for the property also sets its
              // original value to an empty string.
              if (v.Type==0 && !XmlAttr.getNodeName().endsWith("_O") && XmlNode.getAttributes().getNamedItem(sIntName+"_O") == null) {
                Doc.SetPropOrigValue(j, new IDVariant(""));
              }
              if (XmlAttr.getNodeName().endsWith("_O")) {
                Doc.SetPropOrigValue(j, v);
              } else {
                Doc.SetPropDirect(j, v);
              }
              break;
            }
          }
        }

        // For OData, a nested node with type="Point" carries its value in "coordinates" children
        // in GeoJSON order, longitude then latitude. Index 0 fills "<parent>/Longitude" and index
        // 1 fills "<parent>/Latitude". The method then returns without reading other children.
        if (connector != null && connector.ServiceType == 2 &&
            ComplexParent.length() > 0 && XmlNode.getAttributes().getNamedItem("type") != null &&
            XmlNode.getAttributes().getNamedItem("type").getNodeValue().equals("Point")) {
          for (int i = 1; i <= MD.GetNumProp(); i++) {
            DOMDProp mdp = MD.GetProp(i);
            if (mdp.ODataType.equals("GeographyPoint")) {
              ArrayList coords = new ArrayList();
              for (int j = 0; j < XmlNode.getChildNodes().getLength(); j++) {
                Node c = XmlNode.getChildNodes().item(j);
                if (c.getNodeName().equals("coordinates")) {
                  coords.add(c.getChildNodes().item(0).getNodeValue());
                }
              }
              IDVariant v = null;
              if (mdp.IOTCode.equals(ComplexParent + "/Longitude")) {
                v = new IDVariant((String) coords.get(0));
              } else if (mdp.IOTCode.equals(ComplexParent + "/Latitude")) {
                v = new IDVariant((String) coords.get(1));
              }
              Doc.SetPropDirect(i, v);
            }

          }

          return true;
        }

        for (int i = 0; i < XmlNode.getChildNodes().getLength(); i++) {
          boolean IsAttr = false;
          Node XmlChild = XmlNode.getChildNodes().item(i);
          if (XMLNode.IsEmptyTextNode(XmlChild)) continue;
          if (XmlChild.hasChildNodes()) {
             Node XmlChildFirstGoodChild = null;
            for (int i1 = 0; i1 < XmlChild.getChildNodes().getLength();
                 i1++) {
              Node XmlChild1 = XmlChild.getChildNodes().item(i1);
              if (!XMLNode.IsEmptyTextNode(XmlChild1)) {
                XmlChildFirstGoodChild = XmlChild1;
                break;
              }
            }
            // A child whose first non-blank child is text or CDATA is a property written as an
            // element. Any other child is an error list, a complex-type part or a child document.
            if (XmlChildFirstGoodChild != null &&
                (XmlChildFirstGoodChild.getNodeType() == 3 /*TEXT_NODE*/ ||
                XmlChildFirstGoodChild.getNodeType() == 4 /*CDATA_SECTION_NODE*/)) {
              IsAttr = true;
              sExtName = XmlChild.getNodeName();
              sIntName = "";
              for (int j = 1; j <= MD.GetNumProp(); j++) {
                DOMDProp mdp = MD.GetProp(j);
                if ((connector==null? mdp.ObjTag: mdp.IOTCode).equals(sExtName)) {
                  sIntName = sExtName;
                  break;
                }
              }
              IDVariant v = new IDVariant(XmlChildFirstGoodChild.
                                          getNodeValue());
              Cancel = new IDVariant();
              IntName = new IDVariant(sIntName);
              ExtName = new IDVariant(sExtName);
              Doc.OnLoadXMLProp(IntName, ExtName, v, new IDVariant(), Cancel);
              if (Cancel.isTrue())
                return false;

              sIntName = IntName.stringValue();

              for (int j = 1; j <= MD.GetNumProp(); j++) {
                DOMDProp mdp = MD.GetProp(j);
                if ((connector==null? mdp.ObjTag: mdp.IOTCode).equals(sIntName)) {
                  if (CrossLanguage) {
                    v = StringToVariant(Doc.GetMainFrm(), v.stringValue(),
                                        mdp);
                    // In CrossLanguage mode a null element value also resets the original value to
                    // an empty string.
                    if (v.Type==0) {
                      Doc.SetPropOrigValue(j, new IDVariant(""));
                    }

                  } else if (connector != null) {
                    v = connector.StringToVariant(v.stringValue(), mdp);
                  }
                  if (convertValues) ConvertVariant(v, mdp);
                  Doc.SetPropDirect(j, v);
                  break;
                }
              }
            }
          }
          if (!IsAttr) {
            boolean Handled = false;
            if (XmlChild.getNodeName().equals("Doc_Errors")) {
              for (int ii = 0; ii < XmlChild.getAttributes().getLength();
                   ii++) {
                Node Attr = XmlChild.getAttributes().item(ii);
                Doc.AddDocError(Attr.getNodeValue());
              }
              Handled = true;
            }
            if (!Handled && XmlChild.getNodeName().equals("Prop_Errors")) {
              for (int ii = 0; ii < XmlChild.getAttributes().getLength();
                   ii++) {
                Node Attr = XmlChild.getAttributes().item(ii);
                // The first three characters of the attribute name are skipped and the rest must
                // parse as the property index. Otherwise the NumberFormatException leaves this
                // method.
                Doc.SetPropError( (new Integer(Attr.getNodeName().substring(3))).intValue(),
                  Attr.getNodeValue());
              }
              Handled = true;
            }
            // For OData an unhandled child is first loaded as a complex-type part of this
            // document, with its path appended. Only a false result passes it on to be loaded as a
            // separate document.
            if (!Handled && connector!=null && connector.ServiceType==2) {
              Handled = LoadXMLNode(Doc,  XmlChild,  IncludeMe,  CrossLanguage, (ComplexParent.length()>0?ComplexParent+"/":"")+XmlChild.getNodeName());
            }
            if (!Handled) {
              boolean ok = LoadXMLNode(Doc, XmlChild, false, CrossLanguage);
              if (!ok) {
                return false;
              }
            }
          }
        }

        //Enable Sort
        for (int i = 1; i <= MD.GetNumColl(); i++) {
          Doc.GetCollByIndex(i).EnableSort();
        }

      } else {
        // When the element names a child collection, a new document is created, added and the
        // collection marked loaded. It is then loaded with IncludeMe true so its own element is
        // read as itself. Failures of Add are swallowed and loading still goes on.
        for (int i = 1; i <= MD.GetNumColl(); i++) {
          if (MD.GetColl(i).ChildrenName.equals(sIntName)) {
            IDDocument DocChild = Doc.CreateDocument(sIntName);
            if (DocChild == null) {
              DocChild = ( (IWebEntryPoint) (Doc.GetMainFrm())).GetApplication().
                  CreateDocument(sIntName);
            }
            try {
              IDCollection c = Doc.GetCollByIndex(i);
              c.Add(DocChild);
              c.set_Loaded(true);
            } catch (Exception e) {
            }
            boolean ok = LoadXMLNode(DocChild, XmlNode, true, CrossLanguage);
            if (!ok)
              return false;
            break;
          }
        }
      }
    }
    return true;
  }
  static public boolean LoadCollectionFromXML(Object MainFrm, IDCollection Coll, String FileOrXml,
      boolean LoadFromFile) {
		return LoadCollectionFromXML( MainFrm,  Coll,  FileOrXml,
      LoadFromFile, 0);
  	}
  
  static public boolean LoadCollectionFromXML(Object MainFrm, IDCollection Coll, String FileOrXml,
      boolean LoadFromFile, int Format) {
		return LoadCollectionFromXML( MainFrm,  Coll,  FileOrXml,
      LoadFromFile, Format, false);
  	}
  static public boolean LoadCollectionFromXML(Object MainFrm, IDCollection Coll, String FileOrXml,
      boolean LoadFromFile, int Format, boolean CrossLanguage) {
    try {
      XMLDoc XmlDoc = new XMLDoc();
      if (LoadFromFile)
        XmlDoc.Load(FileOrXml, Format);
      else if (!XmlDoc.LoadFromString(FileOrXml, Format))
        return false;
      // A source with no nodes counts as success with nothing loaded.
      if (!XmlDoc.HasNextNode())
        return true;
      XMLNode XmlNode = XmlDoc.GetNextNode();
      return LoadCollXMLNode(MainFrm, Coll, XmlNode.GetNode(), CrossLanguage);
    }
    catch (Exception e) {
      return false;
    }
  }

  static public boolean LoadCollXMLNode(Object MainFrm, IDCollection Coll,
                                      Node XmlNode) throws Exception {
		return LoadCollXMLNode( MainFrm,  Coll,
XmlNode, false);
  	}
  static public boolean LoadCollXMLNode(Object MainFrm, IDCollection Coll,
                                      Node XmlNode, boolean CrossLanguage) throws
      Exception {
    String sExtName = XmlNode.getNodeName();
    if (sExtName.equals("Root_JSON"))
      sExtName = "IDCollection";
    else if (XmlNode.getAttributes().getNamedItem("JSON_IGNORENAME")!=null) {
      XmlNode.getAttributes().removeNamedItem("JSON_IGNORENAME");
      sExtName = "IDCollection";
    }
    // Any root other than "IDCollection", after the renames above, returns false without loading.
    // The result of each item's load is ignored, so a cancelled item is still added.
    if (sExtName.equals("IDCollection")) {
      NamedNodeMap nn = XmlNode.getAttributes();
      if (nn != null) {
        Node n = nn.getNamedItem("do_loaded");
        if (n != null)
          Coll.set_Loaded(CrossLanguage ? n.getNodeValue().equals("-1") :
                         (new Boolean(n.getNodeValue())).booleanValue());
      }
      for (int i = 0; i < XmlNode.getChildNodes().getLength(); i++) {
        Node c = XmlNode.getChildNodes().item(i);
        if (XMLNode.IsEmptyTextNode(c))
          continue;
        IDDocument d = ( (IWebEntryPoint) MainFrm).CreateDocument(c.getNodeName());
        LoadXMLNode(d, c, true, CrossLanguage);
        Coll.Add(d);
      }
      return true;
    }
    return false;
  }
  /**
   * Maps the property's DataType to a variant type. Null stays null and counts as success, and
   * unknown data types leave v unchanged. Returns false only when the conversion gives null.
   */
  static public boolean ConvertVariant(IDVariant v, DOMDProp mdp) {
    if (v.Type == 0)
      return true;
    switch (mdp.DataType) {
      case 1:
        v.changeType(1);
        break;
      case 2:
        v.changeType(2);
        break;
      case 3:
      case 4:
        v.changeType(4);
        break;
      case 5:
      case 9:
      case 12:
        v.changeType(5);
        break;
      case 6:
      case 7:
      case 8:
        v.changeType(3);
        break;
      case 10:
        v.changeType(6);
        break;
      case 11:
        v.changeType(1);
        break;
      default:
        ;
    }
    return v.Type != 0;
  }
  static public String VariantToString(Object w, IDVariant v) {
		return VariantToString( w, v, null);
  	} 
  static public String VariantToString(Object w, IDVariant v, DOMDProp mdp) {
    switch (v.Type) {
      case 0:
        return "~~IOTNULL~~";
      case 3: {
        SimpleDateFormat f = new SimpleDateFormat();
        f.applyPattern("yyyy-MM-dd HH:mm:ss");
        // Date-only (6) and time-only (7) properties write just their part of the value.
        if (mdp != null && mdp.DataType == 6)
            f.applyPattern("yyyy-MM-dd");
        if (mdp != null && mdp.DataType == 7)
            f.applyPattern("HH:mm:ss");
        return f.format(v.dateValue());
      }
      case 6:
        return Glb.SaveBlob(w, v, new IDVariant(), new IDVariant(), true).
            stringValue();
      case 5:
      {
        // DO_ID values are written as GUIDs. StringToVariant turns them back.
        if (mdp != null && "DO_ID".equals(mdp.Concept))
          return GUID.DocID2GUID(v.stringValue());
        break;
      }
      default:
        ;
    }
    return v.stringValue();
  }
  static public IDVariant StringToVariant(Object w, String v, DOMDProp mdp) {
		return StringToVariant( w, v,  mdp, false );
  	}
  static public IDVariant StringToVariant(Object w, String v, DOMDProp mdp, boolean qbe) {
    // In QBE mode "." and "!" are kept as literal strings before any conversion.
    if (qbe && (v.equals(".") || v.equals("!")))
      return new IDVariant(v);
    if (v.equals("~~NULL~~"))
      return new IDVariant();
    // For blob properties an empty string means null.
    if (mdp.DataType == 10)
      return v.length() > 0 ? new IDVariant(Glb.LoadBlob(w, v)) : new IDVariant();
    if ("DO_ID".equals(mdp.Concept) && v.length()>0) {
      if (qbe) {// in case of a Range the GUIDs have to be converted
        // Example: "g1;g2" becomes "d1 d2"; the separator changes from ";" to a space.
        String vvs[] = v.split(";");
        for (int i=0;i<vvs.length;i++) {
          vvs[i] = GUID.GUID2DocID(vvs[i]);
        }
        v = "";
        for (int i=0;i<vvs.length;i++) {
          v+= (v.length()>0?" ":"")+vvs[i];
        }
      	return new IDVariant(v);
      } else {
        return new IDVariant(GUID.GUID2DocID(v));
      }
    }
    return new IDVariant(v);
  }
  /**
   * Copies each PK value of Doc into the FK property at the same position in FKColl and PKColl, on
   * every child document. ChildLevel 1 touches only direct children; each extra level descends one
   * more.
   */
  static public void ReconnectFK(IDDocument Doc, int ChildLevel) {
    DOMDObj MD = Doc.GetMD();
    for (int i = 1; i <= MD.GetNumColl(); i++) {
      DOMDColl MDC = MD.GetColl(i);
      IDCollection c = Doc.GetCollByIndex(i);
      for (ListIterator it = c.GetCollection().
           listIterator(); it.hasNext(); ) {
        IDDocument d = (IDDocument) it.next();
        for (int j = 0; j < MDC.FKColl.size(); j++) {
          d.SetPropByIndex(d.GetPropIndex( (String) MDC.FKColl.get(j)),
                              Doc.GetPropByIndex(Doc.GetPropIndex( (
              String) MDC.PKColl.get(j)))
 );
        }
        if (ChildLevel > 1) {
          ReconnectFK(d, ChildLevel - 1);
        }
      }
    }
  }
  static public String ToString(IDDocument Doc) {
    return Doc.GetName(3);
  }
  public static void LoadLookupValues(IDDocument Doc,boolean cacheWhenNotLoaded) {
  	HashMap iLookupCache = Doc.GetLookupCache();
  	IDDocument docCache = null;
    DOMDObj mdoc = Doc.GetMD();
    boolean pkdef = false;
    // When any PK property is filled the cache is keyed by DNA. Otherwise entries are compared on
    // the filled properties.
    for (int i=1;i<=mdoc.GetNumProp();i++) {
      if (mdoc.GetProp(i).PK && Doc.GetPropByIndex(i).Type!=0)
        pkdef = true;
    }
 	if (iLookupCache!=null) {
    	if (pkdef) {
  	    	docCache = (IDDocument)iLookupCache.get(Doc.GetDNA().stringValue());
  	    } else { // search for a doc in cache which matches on all filled properties so use this cache
  	    	
  	        Iterator it = iLookupCache.entrySet().iterator();
    	    while (it.hasNext()) {
    	    	IDDocument d = (IDDocument)((Map.Entry)it.next()).getValue();
	    	    for (int i=1;i<=mdoc.GetNumProp();i++) {
    	        	IDVariant v = Doc.GetPropByIndex(i);
    		    	if (v.Type!=0) {
	                	if (!v.equals(d.GetPropByIndex(i))) {
    	            		docCache = null;
			            	break;
	        	        }
	        	    	docCache = d;
	        	    }
    	        }
    	    }
    	}
	    // A cache entry is used only if it is loaded or cacheWhenNotLoaded is set. SetOriginal
	    // makes the copied values the originals before the Loaded flag is restored.
	    if (docCache!= null && (docCache.Loaded() || cacheWhenNotLoaded)) {
    	    Doc.CopyFrom(docCache);
        	Doc.SetOriginal();
    		Doc.set_Loaded(docCache.Loaded());
        	return;
        }
    }
  	IDVariant skip = new IDVariant();
    IDVariant Cancel = new IDVariant();
    // Cancel returns with nothing loaded or cached. Skip avoids the database load, but AfterLookup
    // still runs. Load exceptions are swallowed.
    Doc.BeforeLookup(skip,Cancel);
    if (Cancel.isTrue()) return;
    if (skip.isFalse()) try{
		Doc.LoadFromDB(0, true);
	}catch (Exception s) {};
    Doc.AfterLookup();
    if (iLookupCache != null) {
    	if (Doc.Loaded() || cacheWhenNotLoaded) {
    		IDDocument d = Doc.GetCopy();
    		d.set_Loaded(Doc.Loaded());
	    	iLookupCache.put(d.GetDNA().stringValue(), d);
    	}
    }
  
  }

  public static void CopyFrom(IDDocument Doc, IDDocument Src, int ChildLevel) {
    DOMDObj MD = Doc.GetMD();
    for (int i=1;i<=MD.GetNumProp();i++) {
      // Properties are matched by index, so Src must share Doc's metadata layout.
      Doc.ChangePropDirect(i,new IDVariant(Src.GetPropByIndex(i)),true);
    }
    // Loaded is not copied here.
    Doc.set_Updated(Src.Updated());
    Doc.set_Inserted(Src.Inserted());
    Doc.set_Deleted(Src.Deleted());
    // ChildLevel 0 copies only properties and flags. Each further level clears the destination
    // collections and recreates their children, copying them with one level less. Failures of Add
    // are swallowed and the copy still proceeds.
    if (ChildLevel>0) {
    	for (int i=1;i<=MD.GetNumColl();i++) {
    		IDCollection cs = Src.GetCollByIndex(i);
    		IDCollection cd = Doc.GetCollByIndex(i);
    		cd.Clear();
    		ListIterator it = cs.GetCollection().listIterator();
    	    while (it.hasNext()) {
    	    	 IDDocument d = (IDDocument)it.next();
    	    	 IDDocument cp = Doc.CreateDocument(d.GetMD().ObjTag);
    	    	 try{
    	    	    	cd.Add(cp);
    	    	 }catch (Exception e) {};
    	    	 cp.CopyFrom(d,ChildLevel-1);
  	    	 }
    	}
    }
  }

}
