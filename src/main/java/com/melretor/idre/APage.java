package com.melretor.idre;

import com.melretor.XMLNode;
import com.melretor.is.BitArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

//APage is the page itself. A Page is created for each page of a document
public final class APage implements Serializable {
	//Record values
	public int PageNum;
	int PageType, Width, Height, UM, Orientation, FitMode;

	//Pointers
	CMastro ParentMastro;
	LinkedList ReportStates = new LinkedList(); //For each report, a ReportState exists 
	LinkedList Sections = new LinkedList(); //List of the sections of the page that belong to a report
	ArrayList MastroBoxes = new ArrayList(); //Pointers to the ARptBoxes that refer to the Mastroboxes

	public Hashtable RD3ObjMap = null;          
	Hashtable RD3ChangedObjects = null;

	//Methods
	//Initializes PageObj with the values of TemplPage. It creates the MastroBoxes associated using the callings to .GetARptBox
	public APage(CMastro TemplPage) {
		ParentMastro = TemplPage;
		PageType = TemplPage.PageType;
		Width = TemplPage.Width;
		Height = TemplPage.Height;
		UM = TemplPage.UM;
		Orientation = TemplPage.Orientation;
		FitMode = TemplPage.FitMode;

		CBook book = ParentMastro.Parent;

		//Creates the RptBoxes related to the Template Boxes, skipping the ones that must not be shown
		int NumBox = 0;
		CRptBox cbox;
		ARptBox box;
		// The list is sized for every template box first, so set() can fill slots by index; boxes
		// that are skipped leave unused slots.
		IDREGlb.SetArraySize(MastroBoxes,TemplPage.BoxList.size()); //Initializes the MastroBoxes array size
		for (int b = 0; b < TemplPage.BoxList.size(); b++) {
			cbox = (CRptBox)TemplPage.BoxList.get(b);
			boolean UseBox=true; //Should I use it (created if UseBox==true)
			// A box is dropped if it is hidden by design, or if the flag for the current mode
			// (printing or preview) is off; all three checks run, so each reason is logged.
			if (!cbox.GetFlag(0x00010000)) { //Ignores if the object isn't shown
				if (book.DTTObj.MsgLevel >= 4) {
					book.AddVerboseMsg(book.Parent.GetRTCGuid(cbox.BoxID),481,"APage.<constructor>","Box " + book.Parent.GetObjName(cbox.BoxID) + ": Not used because it's invisible by design");
				}
				UseBox=false;
			}
			if (book.IsPrinting && !cbox.GetFlag(0x00040000)) {
				if (book.DTTObj.MsgLevel >= 4) {
					book.AddVerboseMsg(book.Parent.GetRTCGuid(cbox.BoxID),482,"APage.<constructor>","Box " + book.Parent.GetObjName(cbox.BoxID) + ": Not used because the flag ShowWhenPrinted is disabled and the book is printing");
				}
				UseBox=false;
			}
			if (!book.IsPrinting && !cbox.GetFlag(0x00020000)) {
				if (book.DTTObj.MsgLevel >= 4) {
					book.AddVerboseMsg(book.Parent.GetRTCGuid(cbox.BoxID),483,"APage.<constructor>","Box " + book.Parent.GetObjName(cbox.BoxID) + ": Not used because the flag ShowWhenPreviewed is disabled and the book is shown in preview");
				}
				UseBox=false;
			}
			if (UseBox) {
				box = cbox.GetARptBox(null);
				box.ParentPage = this;
				// NumBox counts only the boxes kept, so they stay packed at the front of the list
				// in template order.
				MastroBoxes.set(NumBox++,box);
			}			
		}
		// Trims the unused slots left by the skipped boxes, so every entry of MastroBoxes is a
		// real box.
		IDREGlb.SetArraySize(MastroBoxes,NumBox); //Change array size
	}

	//Returns the value of a rectangle as a double (3 = width, 4 = height)
	public double GetRect(int RectIdx) {
		CBook book=ParentMastro.Parent;
		switch (RectIdx){
		case 3 :
			return book.ConvertFromInternalValue(Width);
		case 4 :
			return book.ConvertFromInternalValue(Height);
		}				
		return 0.0;
	}

	//Sets the value of a rectangle (3 = width, 4 = height)
	public void SetRect(int RectIdx, double newVal) {
		CBook book=ParentMastro.Parent;
		switch (RectIdx){
		case 3 :
			Width = book.ConvertToInternalValue(newVal);
			break;
		case 4 :
			Height = book.ConvertToInternalValue(newVal);
			break;
		}				
	}

	////Operations to the members////
	//Returns the Report State Obj related to the passed report. Else, it returns NULL
	public AReportState GetState(CReport Rep) {
		ListIterator pos = ReportStates.listIterator();
		AReportState rs;
		while (pos.hasNext()) {
			rs = (AReportState)pos.next();
			if (rs.ParentReport == Rep) return rs;
		}

		return null;			
	}

	//Function that search within the MastroBoxes the ARptBox for the CRptBox specified as MastroBox
	public ARptBox GetMastroBox(CRptBox MastroBox) {	
		ARptBox box;
		for (int b = 0; b < MastroBoxes.size(); b++) {
			box = (ARptBox)MastroBoxes.get(b);
			if (box.ParentRptBox == MastroBox) return box;
		}
		return null;
	}

	//It looks within the MastroBoxes of the page for the object specified as an argument (the CMastro, a CRptBox or a span) and it returns the pointer to the object within the actual Page, if it exists.
	public Object FindObject(Object Cobj) {
		if (ParentMastro == Cobj) return this;
		ARptBox box;
		ARptSpan span;
		for (int b = 0; b < MastroBoxes.size(); b++) {
			box = (ARptBox)MastroBoxes.get(b);
			if (box != null && box.ParentRptBox == Cobj) return box;

			for (int sp = 0; sp < box.Spans.size(); sp++) {
				span = (ARptSpan)box.Spans.get(sp);
				if (span.ParentRptSpan == Cobj) return span;
			}
		}

		return null;
	}

	//This function arranges MastroBoxes to fit the page when its dimensions differ from the ones of the mastro.
	public void Arrange() {
		
		if (MastroBoxes.size()==0) return; 
		 
		// When Orientation is not 1, width and height are swapped, so comparisons are made in the
		// displayed orientation.
		int PageWidth = (Orientation == 1) ? Width : Height;
		int PageHeight = (Orientation == 1) ? Height : Width;
		int OldMastroWidth = ParentMastro.Orientation == 1 ? ParentMastro.Width : ParentMastro.Height;
		int OldMastroHeight = ParentMastro.Orientation == 1 ? ParentMastro.Height : ParentMastro.Width;
		
		int MissingWidth = OldMastroWidth - PageWidth;
		int MissingHeight = OldMastroHeight - PageHeight;
		// FitMode 1 never adapts the content; FitMode 2 adapts only the width. For example, a
		// mastro 2100 wide and a page 2000 wide give MissingWidth = 100.
		if (FitMode == 1) MissingHeight = MissingWidth = 0;
		if (FitMode == 2) MissingHeight = 0;
		
		if (MissingWidth != 0 || MissingHeight != 0) { //Only adapting the form when the measures of the old and new pages are different
			
			if (ParentMastro.Parent.DTTObj.MsgLevel >= 4) {
				ParentMastro.Parent.AddVerboseMsg(ParentMastro.Parent.Parent.GetRTCGuid(ParentMastro.MastroID),484,"APage.<constructor>","Page " + ParentMastro.Parent.Parent.GetObjName(ParentMastro.MastroID) + ": Adapting page content to new page dimensions -> DeltaWidth = " + ParentMastro.Parent.InternalUnitToString(MissingWidth) + ", DeltaHeight = " + ParentMastro.Parent.InternalUnitToString(MissingHeight));
			}

			// The arranger gets its own list, so changes it makes to the list do not affect
			// MastroBoxes.
			ArrayList BoxList = new ArrayList();
			for (int b = 0; b < MastroBoxes.size(); b++) {
				BoxList.add(MastroBoxes.get(b));
			}
			
			CBoxArranger BoxArranger = new CBoxArranger();
			BoxArranger.BookObj = ParentMastro.Parent;
			BoxArranger.Init(BoxList,MissingWidth,MissingHeight,new CRect(0,0,PageWidth,PageHeight));	
			int GridSize = 100;
			// The grid is in internal units and depends on the book's unit setting.
			if (ParentMastro.Parent.UM == 2) GridSize = 254; //Grid of 100, or 254 in the inch version
			BoxArranger.Arrange(GridSize);	
			BoxArranger.Apply(true);
		}
	}

	//Arranges recursively the sections created due to the use of subsections. It swaps the sections first by subsections and after by sections of the same row.
	//Normally this function is called with null, but it can be also called with an ARptBox as container (object that has as .SubSections the list of sections to be processed)
	public void RotateSections(ARptBox Container) {
		ASection sec, oldsec, attsec;
		ListIterator pos, pos1, pos2;
		LinkedList SectionsList = null;
		if (Container == null) {
			SectionsList = Sections;
		} else
			SectionsList = Container.SubSections;

		sec = null;
		oldsec = null;
		int YSec;
		int oldpos = -1;

		pos = SectionsList.listIterator();

		while (pos.hasNext()) {
			int att = pos.nextIndex();
			sec = (ASection)pos.next(); //Gets the next section
			for (int b=0;b<sec.BoxList.size();b++)
				if (((ARptBox)sec.BoxList.get(b)).SubSections !=null) RotateSections(((ARptBox)sec.BoxList.get(b)));

			// Sections before the first one with flag 0x00400000 are left untouched.
			if (oldsec == null && !sec.GetFlag(0x00400000)) continue; //Skips sections until the first one with the flag set
			if (oldsec == null) {oldpos=att; oldsec = sec;}
			// Keeps collecting a run of sections with the same box and column count; the run is
			// closed by a change, by a section without the flag, or by the next-to-last index.
			if (sec.MastroBox == oldsec.MastroBox && sec.NumCol == oldsec.NumCol && att != SectionsList.size() - 1 && sec.GetFlag(0x00400000)) continue;

			//Performs rotation on the list from 'oldpos' to 'att'
			if (sec.MastroBox != oldsec.MastroBox) {
				// When the box changes, the run extends down to the height of the previous box.
				YSec = oldsec.MastroBox.Height;
			} else {
				YSec = sec.YPos;
				// For the last section of the list, its own height is added, since no later
				// section marks where the run ends.
				if (sec.NumCol == oldsec.NumCol && !pos.hasNext()) YSec += sec.Height; //If it's the last section there isn't more sections specified by sec
			}

			if (oldsec.NumCol > 1 && oldsec.GetFlag(0x00400000)) {
				LinkedList ToBeRotated = new LinkedList(); //Copies the section to an auxiliar LinkedList
				ASection s;
				pos1 = SectionsList.listIterator(oldpos);

				// Only sections with the same parent and box are collected; a different column
				// count stops the run.
				while (pos1.nextIndex() <= att) {
					s = (ASection)pos1.next(); //Gets the next section
					if (s.ParentSection == oldsec.ParentSection && s.MastroBox == oldsec.MastroBox) {
						if (s.NumCol == oldsec.NumCol) {
							ToBeRotated.add(s);
						} else
							break;
					}
				}

				// With no more sections than columns, the layout is left as it is.
				if (ToBeRotated.size() > oldsec.NumCol) { //If the number of columns is more than the number of sections, it isn't rotated
					//Performs rotation computing the measures
					int NumRow = ToBeRotated.size() / oldsec.NumCol; //Number of rows
					if (ToBeRotated.size() % oldsec.NumCol != 0) NumRow++; //If there isn't an integer number of rows, it needs one more row
					int RH = (YSec - oldsec.YPos) / NumRow; //Row height available: the space from the first section to YSec divided by the number of rows
					// Width 1000, ColSpace 50 and 2 columns give CW = (1000 - 50) / 2 = 475.
					int CW = (int)((double)(oldsec.MastroBox.Width - (oldsec.NumCol - 1) * oldsec.ColSpace) / oldsec.NumCol);
					int nc = 0, nr = 0, TopY = oldsec.YPos;

					pos2 = ToBeRotated.listIterator();
					while (pos2.hasNext()) {
						attsec = (ASection)pos2.next();
						attsec.XPos = nc * (CW + oldsec.ColSpace);
						attsec.YPos = nr * RH + TopY;
						attsec.Height = RH;
						// Columns are filled first from top to bottom, then the next column starts
						// at row 0.
						if (++nr == NumRow) {nr = 0; nc++;}
					}
				}
			}

			oldsec = sec;
			oldpos = att;
		}
	}

	public String GetRD3Ident() {
		return "pag:"+PageNum+":"+ParentMastro.Parent.FrIndex+":"+ParentMastro.Parent.Parent.ParentS.Parent.FormIdx;
	}


	/**
	 * Registers this page in RD3ObjMap, writes the changed properties (or all of them for a full
	 * tree), then recurses into the boxes and sections. Returns true if anything differs from
	 * lastRD3Page.
	 */
	public boolean RD3RenderDifference(XMLNode pnode,boolean fulltree,APage lastRD3Page) {

		if (RD3ObjMap==null) RD3ObjMap=new Hashtable();

		RD3ObjMap.put(GetRD3Ident(),this);
		
		// In a full tree no change bits are needed, because every property is written.
		BitArray RD3PropChg=(fulltree) ? null : new BitArray(5);

		boolean RD3Changed= fulltree ? true : CalcRD3Difference(lastRD3Page,RD3PropChg) ; 
	
		XMLNode mynode=null;
		if (fulltree) mynode=pnode.AddNewElement("pag");
		// A full tree writes a "pag" element; otherwise a "chg" element is written only if a
		// property changed.
		if (mynode==null && RD3Changed) mynode=pnode.AddNewElement("chg");
		if (mynode!=null) mynode.SetAttribute("id",GetRD3Ident());
		
		if (fulltree || RD3Changed) {
			for (int i=0;i<5;i++)
				if (fulltree || RD3PropChg.get(i))
					SetRD3Property(i,mynode,fulltree);
		}

		// In a full tree the children are nested under this page's node; otherwise they go next to
		// it under pnode.
		XMLNode pn = fulltree ? mynode : pnode;

		boolean diff=RD3Changed;

		ARptBox box;
		for (int b=0;b<MastroBoxes.size();b++) {
			box =  (ARptBox)MastroBoxes.get(b);
			diff|=box.RD3RenderDifference(pn ,fulltree,lastRD3Page);
		}

		ASection sec;
		for (int b=0;b<Sections.size();b++) {
			sec = (ASection)Sections.get(b);
			diff|=sec.RD3RenderDifference(pn,fulltree,lastRD3Page);
		}

		// Objects in the previous map but not in this one are written as "del". This relies on the
		// children having already filled RD3ObjMap through the loops above.
		if (!fulltree && lastRD3Page!=null && lastRD3Page.RD3ObjMap!=null) {
			Enumeration pos=lastRD3Page.RD3ObjMap.keys();
			while (pos.hasMoreElements()) {
				String Key=(String)pos.nextElement();
				Object oldo=lastRD3Page.RD3ObjMap.get(Key);
				Object o1=RD3ObjMap.get(Key); 
				if (o1==null) {
					//Objeto deletado
					XMLNode n;
					String id=null;
					// Only keys with the prefixes "sec", "box" and "spn" produce a "del"; other
					// keys are ignored.
					if (Key.substring(0,3).equals("sec")) {
						id=((ASection)oldo).GetRD3Ident();
					}
					if (Key.substring(0,3).equals("box")) {
						id=((ARptBox)oldo).GetRD3Ident();
					}
					if (Key.substring(0,3).equals("spn")) {
						id=((ARptSpan)oldo).GetRD3Ident();
					}

					if (id!=null) {
						n=pn.AddNewElement("del");
						n.SetAttribute("id",id);						
					}
				}
			}
		}

		RD3ChangedObjects=null;

		return diff;
	}
	
	/**
	 * With lastRD3Page null, every bit is false and no change is reported.
	 */
	boolean CalcRD3Difference(APage lastRD3Page,BitArray RD3PropChg) {

		//Comprueba atributos si son diferentes		
				
		RD3PropChg.set(0,(lastRD3Page!=null && lastRD3Page.PageNum!=PageNum));

		RD3PropChg.set(1,(lastRD3Page!=null && lastRD3Page.UM!=UM));
	
		// A change of orientation marks both width and height, since the displayed sides are
		// swapped.
		RD3PropChg.set(2,(lastRD3Page!=null && 
			(lastRD3Page.Width!=Width ||
			 lastRD3Page.Orientation!=Orientation)));

		RD3PropChg.set(3,(lastRD3Page!=null && 
			(lastRD3Page.Height!=Height ||
			 lastRD3Page.Orientation!=Orientation)));

		RD3PropChg.set(4,(lastRD3Page!=null && lastRD3Page.FitMode!=FitMode));

		for (int i=0;i<5;i++)
			if (RD3PropChg.get(i)) return true;
		return false;
	}

	private void SetRD3Property(int idx,XMLNode t,boolean nodef) {

		switch (idx) {
			case 0: 
				t.SetAttribute("num",Integer.toString(PageNum));
				break;
	
			// With nodef set (full tree), the default values (unit 1 and FitMode 1) are left out.
			case 1: if (UM!=1 || !nodef) t.SetAttribute("um",(UM==1 ? "mm" : "in"));
					break;
			case 2: {
				int PageWidth = (Orientation == 1) ? Width : Height;
				t.SetAttribute("wid",Integer.toString(PageWidth));
				break;
			}
			
			case 3: {
				int PageHeight = (Orientation == 1) ? Height : Width;
				t.SetAttribute("hei",Integer.toString(PageHeight));
				break;
			}
			
			case 4: { 
				if (FitMode != 1 || !nodef) t.SetAttribute("fit",Integer.toString(FitMode));
				break;
			}
		}
	}
	

	//Function to find a span in the hastable RD3ObjMap
	protected ARptSpan RD3FindSpan(String spanid) {
		
		// When the map exists, the lookup relies only on it, and the walk below runs only when the
		// map is null.
		if (RD3ObjMap!=null) return (ARptSpan)RD3ObjMap.get(spanid);

		String boxid="";
		// The box id is taken from the part of the span id that starts at the first "B".
		if (spanid.indexOf("B")!=-1) {
			boxid="box:"+spanid.substring(spanid.indexOf("B"));
		}

		ARptBox thebox=RD3FindBox(boxid);
		
		ARptSpan sp;
		if (thebox!=null)
			for (int bb=0;bb<thebox.Spans.size();bb++) {
				sp=(ARptSpan)thebox.Spans.get(bb);
				if (sp.GetRD3Ident().equals(spanid) && sp.GetFlag(0x20000000)) return sp;
			}
	
		return null;
	}
	
	protected ARptBox RD3FindBox(String boxid) {
		if (RD3ObjMap!=null) return (ARptBox)RD3ObjMap.get(boxid);

		ARptBox thebox=null;

		ARptBox box;	
		for (int b=0;b<MastroBoxes.size();b++) {
			box =  (ARptBox)MastroBoxes.get(b);
			if (box.GetRD3Ident().equals(boxid)) return box;
		}

		ASection sec;
		for (int b=0;b<Sections.size();b++) {
			sec = (ASection)Sections.get(b);
			thebox=sec.RD3FindBox(boxid);
			if (thebox!=null) return thebox;
		}
		return null;		
	}

	
	public void GetBoxesList(ArrayList<ARptBox> boxes) {
		for (Object section : Sections) {
			ASection s = (ASection) section;
			s.GetBoxesList(boxes);
		}
	}
}
