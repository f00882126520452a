package com.melretor.is;

import com.melretor.Rect;
import com.melretor.XMLNode;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
Class AFrame

This is the base class used for storing the internal structure of a windows environment. 

Each "Frame" is delimited by a rectangle, and it can contain one or two children that are contained in this
rectangle, and are sized accordingly.
If the frame has two children, it can have a Vertical or horizontal orientation. If the Vertical property
is true, frames are stacked above and below one another, otherwise they are stacked left and right.
The FormFactor property contains the relative size between the two frames, between 0 to 1
*/

public final class AFrame implements Serializable
{
/**
The string caption of the frame
*/
public String Caption="";
/**
False if the child frames are side by side, true if the children frames are displayed one above the other
*/
public boolean Vertical=false;
/**
A reference to the first child of this frame
*/
public AFrame ChildFrame1=null;
/**
A reference to the second child of this frame
*/
public AFrame ChildFrame2=null;
/**
A description of the data that this frame contains. This can be a constant, describing the function of the
frame in the form (like "Search form") or, for data containing frames, a description, parametric to the
filters operated on records.
*/
public String Description=null;
/**
The width of this frame
*/
public int Width=0;
/**
The height of this frame
*/
public int Height=0;
/**
The width of this frame, as set by the last Resize
*/
public int FixedWidth=0;
/**
The height of this frame, as set by the last Resize
*/
public int FixedHeight=0;
/**
The original height of this frame, taken from Height on the first Resize or full render
*/
public int OriginalHeight=0;
/**
The original width of this frame, taken from Width on the first Resize or full render
*/
public int OriginalWidth=0;
/**
The minimal width of the panel
*/
public int MinWidth = 0;
/**
The maximal width of the panel
*/
public int MaxWidth = 0;
/**
The minimal height of the panel
*/
public int MinHeight = 0;
/**
The maximal height of the panel
*/
public int MaxHeight = 0;
/**
The proportion between the two children of this frame, between 0 and 1
*/
public double FormFactor=0;
/**
A reference to the parent webform that contains this frame
*/
public WebForm Parent=null;
/**
The child content of this frame
*/
public WebFrame Content=null;
/**
An incremental index in the parent form
*/
public int Index=0;
/**
true if this frame is in tabbed view
*/
public boolean InTabbed=false;
/**
tab index in tabbed view
*/
public int TabIdx = 0;
/**
false if the frame is not exposed: in that case it never needs rendering
*/
public boolean Exposed=true;
/**
If true, the caption of this frame is not displayed
*/
public boolean FrHidden=false;
/**
True if a border must be displayed around this frame
*/
public boolean FrBorder=false;
/**
true if this frame is stylized as a sub-frame
*/
public boolean IsSubFrame=false;
/**
True if this frame was rendered with a right border
*/
public boolean HasBorder=false;
/**
Render needed flag of this frame
*/
boolean iRD=false;
/**
if true, the caption is to be re-rendered
*/
boolean iRDCaption=false;
/**
Small icons on captions: -1 if not calculated yet, 0 for normal icons, 1 for small icons
*/
int iUseSmallIcon=-1;
/**
used in captions: -1 if it has to be calculated yet (set in the RenderFrameCaption function), 1 if the
frame's caption has a caption toolbar, 0 otherwise
*/
public int HasCaptionToolbar=-1;
/**
RD3 interface class name
*/
public String iClassName;

private boolean RD3Changed=false; // The Render Differences flag
private BitArray	RD3PropChg = new BitArray(16);
public boolean RD3NewObj=false;
public boolean RD3DelObj=false;

public Rect GetTotalSize(){
	Rect res=new Rect();
	// Only a frame with both children is treated as a split; with a single child, the frame's own
	// content and fixed size are measured.
	if(ChildFrame1!=null && ChildFrame2!=null){
		Rect r1=ChildFrame1.GetTotalSize();
		Rect r2=ChildFrame2.GetTotalSize();
		if(Vertical){
			res.Width=r1.Width>r2.Width? r1.Width: r2.Width;
			res.Height=r1.Height+r2.Height;
		} else {
			res.Height=r1.Height>r2.Height? r1.Height: r2.Height;
			res.Width=r1.Width+r2.Width;
		}
	} else {
		res.Width=FixedWidth;
		res.Height=FixedHeight;
		if(Content!=null){
			if(Content instanceof IDPanel){
				Rect r=((IDPanel)Content).GetBoundRect();
				// A panel adds 8 for the frame border and 20+24 for the caption and toolbar rows
				// around its bound rectangle.
				res.Width=r.Width+8;
				res.Height=r.Height+20+24;
			}
			if(Content instanceof ATree){
				res.Width=((ATree)Content).Width;
				res.Height=((ATree)Content).Height;
			}
			// A tab view with a selected tab index above 0 takes the size of that tab's frame plus
			// 20 for the tab strip, replacing the sizes computed above.
			if(Content instanceof OTabView && ((OTabView)Content).SelectedTab>0){
				AFrame f=((OTabView)Content).GetItem(((OTabView)Content).SelectedTab);
				res=f.GetTotalSize();
				res.Height+=20;
			}
		}
	}
	return res;
}

/**
The set function for the Caption property
*/
public void set_Caption(String v) {
	if (!Caption.equals(v)){
		Caption = v;
		set_RDCaption(true);
		RD3Change(0);
	}
}
/**
The get function for the RD property: true if this frame or its content needs rendering
*/
public boolean RD(){
	// A frame that is not exposed reports no render need, even if its flags or its content are
	// set.
	if (!Exposed) // if not exposed, never rendered
		return false;
	if (iRD)
		return true;
	if(Content!=null && Content.RD())
		return true;
	return false;
}
/**
The set function for the RD property
*/
public void set_RD(boolean b)
{
	iRD=b;
}
/**
The set function for the iRDCaption property
*/
public void set_RDCaption(boolean b)
{
	iRDCaption=b;
}
/**
The get function for the iRDCaption property
*/
public boolean RDCaption()
{return iRDCaption || Content!=null && Content.RDCaption();
}
/**
Resets the RD (Render needed) flag of this frame, and all the children
*/
public void ResetRD(){
	set_RD(false);
	set_RDCaption(false);
	if(Content!=null)
		Content.ResetRD();
}
/**
Set the appearance of this frame, between a normal one and a "Sub Frame" one
*/
public void set_SubFrame(boolean b){
	IsSubFrame=b;
}

/**
Class constructor
*/
public AFrame(int idx){
	Index=idx;
}
/**
Renders the HTML TABLE cell, to contain children cells if any, or a WebFrame if there are no children.
*/
public void Render(WebEntryPoint w,WebForm pForm){
	Render(w,pForm,false);
}
/**
Renders the HTML TABLE cell, to contain children cells if any, or a WebFrame if there are no children.
*/
public void Render(WebEntryPoint w,WebForm pForm,boolean flBorder){
	HasBorder=flBorder;
	if(ChildFrame1!=null && ChildFrame2!=null){
		// Render recurses over the split tree. Only the first child of a side-by-side split is
		// asked to draw a right border, which separates it from the second child.
		w.WriteStr("<table class=FrmCont"+(Vertical?"H":"V")+" cellspacing=0 cellpadding=0"+(flBorder?" style=\"border-right-width:1px\"":"")+"><tr>");
		w.WriteStr("<td valign=top id=F"+pForm.FormIdx+"I"+ChildFrame1.Index);
		if(ChildFrame1.FixedWidth>0)
			w.WriteStr(" style=\"width:"+ChildFrame1.FixedWidth+"px\"");
		w.WriteStr(">");
		ChildFrame1.Render(w,pForm,!Vertical);
		w.WriteStr("</td>");
		if(Vertical)
			w.WriteStr("</tr><tr>");
		w.WriteStr("<td valign=top id=F"+pForm.FormIdx+"I"+ChildFrame2.Index);
		if(ChildFrame2.FixedWidth>0)
			w.WriteStr(" style=\"width:"+ChildFrame2.FixedWidth+"px\"");
		w.WriteStr(">");
		ChildFrame2.Render(w,pForm,false);
		w.WriteStr("</td>");
		w.WriteStr("</tr>");
		w.WriteStr("</table>");
	} else{
		DTTTrace(w);
		if(Content==null || Content.Visible){
			w.WriteStr("<table cellspacing=0 class=FrmTable");
			boolean HasCC=false;
			String s="";
			if(FixedWidth>0)
				s+="width:"+FixedWidth+"px;";
			// When the form is docked top or bottom with exactly two frames, the table fills the
			// height. The fixed height is used only for undocked, non-collapsed frames, minus 24
			// when the caption is hidden. In the other branches pForm is dereferenced, so it must
			// not be null.
			if(pForm!=null && (pForm.DockType==2 || pForm.DockType==3) && pForm.Frames.length==2)
				//se la pagina è si usa il layout top bottom, imposto l'altezza, che verrà applicata alla tua
				//table che poi verrà centrata
				s+="height:100%;";
			else
				if(!pForm.Docked && FixedHeight>0 && (Content==null || !Content.Collapsed))
					s+="height:"+(FixedHeight-(FrHidden?24:0))+"px;";
				else
					//se le dimensioni del form sono fissate, ma il frame è un tab board spesso non si può
					//scrollare perché viene mostrato con dimensioni ridotte, allora forzo la sua altezza
					//al 100%
					if((pForm.DockType==2 || pForm.DockType==3) && Content instanceof OTabView)
						s+="height:100%;";
			if(flBorder)
				s+="border-right-width:1px";
			if(s.length()>0)
				w.WriteStr(" style=\""+s+"\"");
			w.WriteStr(">");
			// frame caption and caption command
			if(Content!=null && !(Content instanceof OTabView) && !FrHidden){
				w.WriteStr("<tr class=FrmCaption><td><div class=FrmCaptionTitle id=F"+pForm.FormIdx+"I"+Index+"C");
				if(FixedWidth>10)
					w.WriteStr(" style=\"overflow:hidden;width:"+(FixedWidth-10)+"px\"");
				w.WriteStr(">");
				RenderFrameCaption(w,pForm,flBorder);
				w.WriteStr("</div></td></tr>");
			}
			// frame
			if(Content==null || !Content.Collapsed){
				w.WriteStr("<tr><td colspan="+(HasCC?2:1)+" class=FrmContent");
				// white background for tabbed frames in the simplicity theme
				if (InTabbed && w.ParamsObj().Theme.equals("simplicity"))
					w.WriteStr(" style=\"background-color:white\"");
				w.WriteStr(">");
				if(Content!=null)
					Content.Render(w,pForm);
				else
					w.WriteStr("<BR><BR>");
				w.WriteStr("</td></tr>");
			}
			w.WriteStr("</table>"); //border
		}
	}
	// Rendering clears the render flags of this frame and its content, so the next pass redraws
	// only later changes.
	ResetRD();
}
/**
Handles the expand/collapse and caption commands of the request, then passes it to the content
*/
public void ProcessRequest(WebEntryPoint w,HttpServletRequest r,boolean flData){
	boolean tores=false;
	// Collapse commands and caption toolbar requests are handled only when flData is false. Data
	// requests reach the content only while it is visible and expanded.
	if(!flData){
		if(HasCaptionToolbar==1)
			w.CmdObj.ProcessCaptionRequest(Index,Parent,w);
		if(w.GetParameter("exp"+Index+".x")!=null)
			Content.set_Collapsed(false);
		if(w.GetParameter("col"+Index+".x")!=null)
			Content.set_Collapsed(true);
	}
	if(Content!=null && (Content.Visible && !Content.Collapsed || !flData))
		Content.ProcessRequest(w,Parent,r,flData);
}

void DTTTrace(WebEntryPoint w){
}
/**
Updates the frame; does nothing at this level
*/
public void UpdateFrame(){
}
/**
Returns true if small icons are used in the frame's caption; calculated on first call
*/
public boolean UseSmallIcon(WebEntryPoint w){
	// Computed once and cached; the result is small icons unless the global setting is off and the
	// frame is not a sub-frame.
	if(iUseSmallIcon==-1)
		iUseSmallIcon=!w.ParamsObj().UseSmallIcon && !IsSubFrame? 0 : 1;
	return iUseSmallIcon!=0;
}
public boolean PUseSmallIcon(){
	return iUseSmallIcon!=0;
}
public void set_PUseSmallIcon(boolean b){
	iUseSmallIcon=b? 1 : 0;
	RD3Change(9);
}
public String ClassName(){
	return iClassName;
}
public void set_ClassName(String c){
	iClassName=c;
	RD3Change(15);
}
public void RenderFrameCaption(WebEntryPoint w,WebForm pForm,boolean flBorder){
	boolean HasCC=false;
	String sm=UseSmallIcon(w)? "_sm.gif" : ".gif";
	if(Content instanceof OTabView){
		Content.RenderCaption(w,pForm);
		return;
	}
	// The caption toolbar presence is looked up once per frame and cached in HasCaptionToolbar,
	// which ProcessRequest then reads.
	if(HasCaptionToolbar==-1)
		HasCaptionToolbar=w.CmdObj.HasCaptionToolbar(pForm.FormIdx,Index,Content.Code);
	if(Content instanceof IDPanel){
		((IDPanel)Content).RenderCaption2(w,pForm,InTabbed,HasCaptionToolbar,Caption);
		return;
	}
	if(!InTabbed){
		String imal=w.ParamsObj().HtmlConstraints==1?
			"class=\"abm toolbar-button"+(sm.equals("_sm.gif")? "-small\"" : "\""):
			"align=absmiddle class=\"toolbar-button"+(sm.equals("_sm.gif")? "-small\"" : "\"");
		if(Content.Collapsable){
			if(Content.Collapsed){
				w.WriteStr("<input "+w.DTTObj.GetDTTID(((WebFrame)Content).iGuid,"exp")+"type=image "+imal+" name=exp"+Index+" title=\""+w.RTCObj.GetConst("07F7A1CE-D5F3-415C-B18B-221D2A53B11B","Mostra il riquadro",true)+"\" src=\"images/expand"+sm+"\"> ");
			} else {
				w.WriteStr("<input "+w.DTTObj.GetDTTID(((WebFrame)Content).iGuid,"col")+"type=image "+imal+" name=col"+Index+" title=\""+w.RTCObj.GetConst("F947D8CD-BBBB-408A-8BCD-F8FE88172649","Nascondi il riquadro",true)+"\" src=\"images/collapse"+sm+"\"> ");
			}
		}
	}
	String s=Content.GetCaption(Caption,w);
	HasCC=Content.HasCaptionCommands();
		w.WriteStr(s);
	if(HasCC && !Content.Collapsed){
		Content.RenderCaption(w,pForm);
		if(HasCaptionToolbar==1)
			w.CmdObj.RenderCaptionToolbar(pForm.FormIdx,Index);
	}
}
/**
Procedure that redistributes the space of the frame depending on the created parameters
*/
public void Resize(int NewWidth,int NewHeight){
  // The first Resize captures the design-time size as the original, so later resizes cannot shrink
  // the frame below a floor derived from it; a zero original means "not captured yet".
  if(OriginalHeight==0)OriginalHeight=Height;
  if(OriginalWidth==0)OriginalWidth=Width;
  // Minimum size floor: originals above 120 give 128, smaller ones give the original plus 8, e.g.
  // an original height of 60 gives a floor of 68. This floor is applied after the Min/Max clamps,
  // so it wins over MaxHeight and MaxWidth.
  int mh = OriginalHeight > 120 ? 128 : OriginalHeight+8;
  int mw = OriginalWidth > 120 ? 128: OriginalWidth+8;
  // A MaxWidth or MaxHeight of 0 means no upper limit; the Min values are always applied, and 0
  // leaves the size unchanged.
  if(NewWidth>MaxWidth && MaxWidth>0)NewWidth=MaxWidth;
  if(NewWidth<MinWidth)NewWidth=MinWidth;
  if(NewHeight>MaxHeight && MaxHeight>0)NewHeight=MaxHeight;
  if(NewHeight<MinHeight)NewHeight=MinHeight;
  if(NewHeight<mh)NewHeight=mh;
  if(NewWidth<mw)NewWidth=mw;
 	// The xr and yr ratios stay at 1 when the size is unchanged or the current size is 0, which
 	// avoids a division by zero.
 	double xr=1,yr=1;
 	if(NewWidth!=Width && Width!=0){
 		xr=(NewWidth+0.0)/Width;
 	}
 	if(NewHeight!=Height && Height!=0){
 		yr=(NewHeight+0.0)/Height;
 	}
	if(ChildFrame1!=null && ChildFrame2!=null){
		if(Vertical){
			// The first child gets FormFactor of the height, rounded down to a multiple of 4, e.g.
			// 301*0.5=150, which becomes 148. The second child gets the remainder.
			int d=(int)(NewHeight*FormFactor);
			d-=d%4;
			ChildFrame1.Resize(NewWidth,d);
			// The children may reject the requested size because of their own clamps, so each
			// later step uses their actual Width and Height. If the second child cannot take the
			// remainder, the first child is resized to absorb the difference.
			NewWidth=ChildFrame1.Width;
			ChildFrame2.Resize(NewWidth,NewHeight-ChildFrame1.Height);
			if(ChildFrame2.Height!=NewHeight-ChildFrame1.Height){
				ChildFrame1.Resize(NewWidth,NewHeight-ChildFrame2.Height);
				ChildFrame2.Resize(ChildFrame2.Width,ChildFrame2.Height);
			}
			if(ChildFrame2.Width!=NewWidth){
				NewWidth=ChildFrame2.Width;
				ChildFrame1.Resize(NewWidth,ChildFrame1.Height);
			}
			// The final size is the sum of the children along the split and the larger of the two
			// across it, so it can differ from the size requested.
			NewHeight=ChildFrame1.Height+ChildFrame2.Height;
			NewWidth=ChildFrame1.Width > ChildFrame2.Width ?
				ChildFrame1.Width:ChildFrame2.Width;
		}
		else{
			// Same distribution as the vertical case, applied to widths: e.g. 400*0.3=120, which
			// is already a multiple of 4.
			int d=(int)(NewWidth*FormFactor);
			d-=d%4;
			ChildFrame1.Resize(d,NewHeight);
			NewHeight=ChildFrame1.Height;
			ChildFrame2.Resize(NewWidth-ChildFrame1.Width,NewHeight);
			if(ChildFrame2.Width!=NewWidth-ChildFrame1.Width){
				ChildFrame1.Resize(NewWidth-ChildFrame2.Width,NewHeight);
				ChildFrame2.Resize(ChildFrame2.Width,ChildFrame2.Height);
			}
			if(ChildFrame2.Height!=NewHeight){
				NewHeight=ChildFrame2.Height;
				ChildFrame1.Resize(ChildFrame1.Width,NewHeight);
			}
			NewWidth=ChildFrame1.Width+ChildFrame2.Width;
			NewHeight=ChildFrame1.Height > ChildFrame2.Height ?
				ChildFrame1.Height:ChildFrame2.Height;
		}
	}
	Width=NewWidth;
	Height=NewHeight;
	// These margins are reserved around the content, and the height margin includes the caption
	// bar for panels and books whose caption is shown. Parent.MainFrm decides the small-icon
	// choice; without a parent form, the cached flag is used.
	int ow=8,oh=8;// space taken by the frame around its content
	if((Content instanceof IDPanel || Content instanceof OBook) && !FrHidden){
		if(Parent!=null)
			oh=UseSmallIcon(Parent.MainFrm)? 28 : 38; // caption height included
		else
			oh=PUseSmallIcon()? 28 : 38;// no parent form
		if(Content instanceof OTabView)
  			oh=28;
	}
	int w=Width-ow;
	int h=Height-oh;
	if(Content!=null){
		Content.Resize(w,h);
	}
	// The content may change w and h in its Resize, so the frame size is rebuilt from the values
	// it returns and stored as the fixed size used by Render and GetTotalSize.
	Width=w+ow;
	Height=h+oh;
	FixedHeight=Height;
	FixedWidth=Width;
}
/**
Gets the RD3 identifier of this frame, or of its content if any
*/
public String GetRD3Ident(){
	// A frame without content identifies itself as type, index and form index, so Parent must be
	// set.
	if(Content==null)
		return GetRD3Name()+":"+Index+":"+Parent.FormIdx;
	return Content.GetRD3Ident();
}
/**
Gets the RD3 type name of this frame, or of its content if any
*/
public String GetRD3Name(){
	if(Content==null)
		return "wfr";
	return Content.GetRD3Name();
}
/**
Sets this object as changed, and that property to be rendered on next RD3RenderDifferences call
*/
public void RD3Change(int idx){
	RD3Change(idx,true);
}
public void RD3Change(int idx,boolean value){
	RD3PropChg.set(idx,value);
	RD3Changed=true;
}
/**
Renders as XML nodes the properties of this object changed since the last call, and those of its content.
	@param pnode The node in which to write the child property nodes 
	@param fulltree Forces this object to render differences as going from default settings 
	@return true if anything changed
*/
public boolean RD3RenderDifferences(XMLNode pnode,boolean fulltree){
	// Deleted objects are not rendered. With fulltree set, the frame writes a full element named
	// after its type; otherwise it writes a "chg" element only when something changed, and mynode
	// stays null when nothing did.
	if(RD3DelObj)
		return false;
	DTTTrace(Parent.MainFrm);
	XMLNode mynode=null;
	if(fulltree)
		mynode=pnode.AddNewElement(GetRD3Name());
	if(mynode==null && RD3Changed){
		mynode=pnode.AddNewElement("chg");
	}
	if(mynode!=null){
		mynode.SetAttribute("id",GetRD3Ident());
	}
	boolean diff=RD3Changed;
	if(fulltree || RD3Changed){
		// All 16 property slots are written on a full render, otherwise only the flagged ones. The
		// flags are then cleared so each change is sent once.
		for(int i=0;i<RD3PropChg.length();i++){
			if(RD3PropChg.get(i) || fulltree)
				SetRD3Property(i,mynode,fulltree);
		}
		RD3Changed=false;
		RD3PropChg.set(0,RD3PropChg.length(),false);
	}
	// A full render always sends the original sizes, capturing them from the current size if no
	// Resize has run yet.
	if(fulltree){
	  if(OriginalHeight==0)
       OriginalHeight=Height;
    if(OriginalWidth==0)
       OriginalWidth=Width;
	  mynode.SetAttribute("orh",Integer.toString(OriginalHeight));
	  mynode.SetAttribute("orw",Integer.toString(OriginalWidth));		
	}
	if(Content!=null){
		// The content renders into this frame's node, or into the parent node when mynode is null.
		diff|=Content.RD3RenderDifferences(mynode,pnode,fulltree) !=null;
	}

	return diff;
}
/**
Writes a property as an attribute of the given node, as requested by the RD3 standard.
	@param idx the index of the property to set
	@param t the node to write the attribute into
	@param nodef if true, properties with default values are skipped
*/
public void SetRD3Property(int idx,XMLNode t,boolean nodef){
	// The property index values match the ones passed to RD3Change: 0 for the caption, 9 for small
	// icons, 15 for the class name. With nodef set, values equal to their defaults are omitted.
	int h;
	switch(idx){
		case 0:if(Caption.length()==0 && nodef)break;t.SetAttribute("cap",Caption);break;
		case 1:if(!Vertical && nodef)break;t.SetAttribute("ver",Vertical?"1":"0");break;
		case 2:if(Width==0 && nodef)break;t.SetAttribute("wid",Integer.toString(Width));break;
		case 3:{
  	  if(Height==0 && nodef) break;
  	  h=Height;
  	  if (Content instanceof IDPanel) {
  	    IDPanel thisPanel = ((IDPanel) Content);
  	    // On mobile, a grouped panel showing every record reports extra height for each group
  	    // label row.
  	    if (thisPanel.MainFrm.IsMobile()
  	      && thisPanel.IsShowingGrouping()
  	      && thisPanel.Queries[0].RecordCount() == thisPanel.NumRows) {
  	      int numLabels = thisPanel.GroupRoot.getLabelNumber();
  	      h += numLabels * thisPanel.MaxHRow;
  	    }
  	  }
      t.SetAttribute("hei",Integer.toString(h));
			break;
		}
		case 4:if(MinWidth==0 && nodef)break;t.SetAttribute("miw",Integer.toString(MinWidth));break;
		case 5:if(MinHeight==0 && nodef)break;t.SetAttribute("mih",Integer.toString(MinHeight));break;
		// For maximum sizes, the default that is skipped is 9999, not 0.
		case 6:if(MaxWidth==9999 && nodef)break;t.SetAttribute("maw",Integer.toString(MaxWidth));break;
		case 7:if(MaxHeight==9999 && nodef)break;t.SetAttribute("mah",Integer.toString(MaxHeight));break;
		case 8:if(FrHidden==false && nodef)break;t.SetAttribute("ocn",(FrHidden?"1":"0"));break;
		case 9:if(UseSmallIcon(Parent.MainFrm)==false && nodef)break;t.SetAttribute("smi",(UseSmallIcon(Parent.MainFrm)?"1":"0"));break;
		// Child identifiers and the border flag are written only when they are present or set,
		// whatever the value of nodef.
		case 10:if(ChildFrame1==null)break;t.SetAttribute("fr1",ChildFrame1.GetRD3Ident());break;
		case 11:if(ChildFrame2==null)break;t.SetAttribute("fr2",ChildFrame2.GetRD3Ident());break;
		case 12:if(FrBorder==false)break;t.SetAttribute("frb",(FrBorder?"1":"0"));break;
		case 13:if(OriginalWidth==0 && nodef)break;t.SetAttribute("orw",Integer.toString(OriginalWidth));break;
		case 14:if(OriginalHeight==0 && nodef)break;t.SetAttribute("orh",Integer.toString(OriginalHeight));break;
		case 15:if((iClassName==null || iClassName.length()==0) && nodef)break;t.SetAttribute("cln",iClassName==null?"":iClassName);break;		
	}
}

}
