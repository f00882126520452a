/*
 * Holds one entry of a span's value list (display name, description, value, image and visual
 * style) and writes it out as a "vli" XML element. CopyFrom assigns references, so a copy shares
 * its Value and Image objects with the source.
 */
package com.melretor.idre;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.is.WebEntryPoint;

import java.io.Serializable;

public final class CRptSpanValItem implements Serializable {
	String          Name;
	String          Description;
	IDVariant       Value;
	MyImage         Image;
	String          ImagePath;
	int             VisualStyle;
	
	CRptSpanValItem() {
		Value = new IDVariant();
		Name = "";
		Description = "";
		ImagePath = "";
		Image = new MyImage();
		VisualStyle = -1;
	}
	
	void CopyFrom(CRptSpanValItem Src) {
		Name = Src.Name;
		Description = Src.Description;
		ImagePath = Src.ImagePath;
		Value = Src.Value;
		Image = Src.Image;
		VisualStyle = Src.VisualStyle;
	}
	
	/**
	 * Each attribute is added only when its field is non-null and non-empty. sty is written only
	 * for a style other than -1, mapped through GetTrueIdx of w, which must then be a
	 * WebEntryPoint. Returns true in every case.
	 */
	protected boolean RD3RenderDifference(XMLNode pnode,boolean fulltree,Object w) {

		XMLNode mynode = pnode.AddNewElement("vli");
		if( Name!=null && Name.length()>0)
			mynode.SetAttribute("txt",Name);
		if( Value!=null && Value.stringValue().length()>0)
			mynode.SetAttribute("val",Value.stringValue());
		if( Description!=null && Description.length()>0)
			mynode.SetAttribute("tip",Description);
		if( ImagePath!=null && ImagePath.length()>0)
			mynode.SetAttribute("img",ImagePath);
		if( VisualStyle!=-1 )
			mynode.SetAttribute("sty",Integer.toString(((WebEntryPoint)w).VisualStyleList.GetTrueIdx(VisualStyle)));

		 return true;
	}
}
