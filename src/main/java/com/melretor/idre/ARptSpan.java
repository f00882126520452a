package com.melretor.idre;

import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.is.BitArray;
import com.melretor.is.Glb;
import com.melretor.is.PField;
import com.melretor.is.WebEntryPoint;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A span is a character area inside a box, some span can be assigned to a field and have the value set automatically.
 */
public final class ARptSpan implements Serializable
{
	/**
	 * The Parent field contains the reference to the ARptBox that contain the span
	 */
	ARptBox Parent;
	/**
	 * The ParentRptSpan contains the referenceto the CRptSpan from the Report Object that is the definition of this span
	 */
	CRptSpan ParentRptSpan;
	/**
	 * The current text value contained in the span
         */
	String Text;
	/**
	 * The current value contained in the span
         */
	IDVariant Value = new IDVariant();      
	/**
	 * The current visual style applied to the span
         */
	short VisAttrIdx;
	/**
	 * The current number of digit after the comma when the span contain numeric value
         */
	short Scale;
	/**
	 * The max num of chars
         */
	int MaxLen;
	/**
	 * The current index in the value record
         */
	short ValueSourceIdx;
	/**
	 * The flags of the span (visibility, enabling etc.)
         */
	private int Flags;
	/**
	 * The current stretch method
         */
	int Stretch;
	/**
	 * The current Tool tip
         */
	String ToolTip;
	/**
         * The mime type of the span content
         */
	String MimeType;      
	/**
         * The array of possible values for the span
         */
	ArrayList ValueList = null;
	/**
         * The image of the span
         */
	MyImage Image;
	/**
         * the background color of the span
         */
	int BackColor;
	/**
         * the foreground color of the span
         */
	int ForeColor;
	/**
         * the font modifier used by the span, empty if the same from the visual style
         */
	String FontMod;
	/**
         * the mask used by the span, empty if the same from the visual style
         */
	String Mask;
	/**
         * the watermark text used by the span, empty if the same from the visual style
         */
	String Watermark;
	/**
         * the class name used by the span, empty if the same from the visual style
         */
	String ClassName;

	/**
         * the state of the procedure event handlers, can contain a combination of the changing and changed event flags
         */
	public int ChangeEventDef = 3;
	/**
         * public constructor, it intializes a empty span
         */
	public ARptSpan()
	{
		Parent = null;
		ParentRptSpan = null;
		Text = "";
		VisAttrIdx = -1;
		Image = new MyImage();
		Flags = 0;
		MimeType = "";
		ToolTip = "";
		ValueSourceIdx = -1;
		Stretch = 1;
		BackColor = -1;
		ForeColor = -1;
		FontMod = "";
		Mask="";
		Watermark="";
		ClassName="";
	}
	/**
	 * copies the content of another span, note that all fields except Parent are copied (it also duplicate the ValueList)
         */
	public void CopyFrom(ARptSpan Src)
	{
		ParentRptSpan = Src.ParentRptSpan;
		Text = Src.Text;
		Value = Src.Value;
		VisAttrIdx = Src.VisAttrIdx;
		InitFlags(Src.GetFlags());
		MimeType = Src.MimeType;
		MaxLen = Src.MaxLen;
		Scale = Src.Scale;
		ToolTip = Src.ToolTip;
		ValueSourceIdx = Src.ValueSourceIdx;
		Stretch = Src.Stretch;
		Image = Src.Image; // Shared image object
		BackColor = Src.BackColor;
		ForeColor = Src.ForeColor;
		FontMod = Src.FontMod;
		Mask = Src.Mask;
		Watermark = Src.Watermark;
		ChangeEventDef = Src.ChangeEventDef;
		ClassName = Src.ClassName;
		if (Src.ValueList != null)
		{
			ValueList = new ArrayList();
			IDREGlb.SetArraySize(ValueList, Src.ValueList.size());
			for (int s = 0; s < Src.ValueList.size(); s++)
			{
				ValueList.set(s, new CRptSpanValItem());
				((CRptSpanValItem)ValueList.get(s)).CopyFrom((CRptSpanValItem)Src.ValueList.get(s));
			}
		}
	}
	/**
         * Sets a new value to the span and updates the Text value accordingly
	 * @param NewValue is the New Value to set
         */
	public void SetNewValue(IDVariant NewValue)
	{
	    String Msk;
	    ArrayList ValList;
	    IDVariant NewText;
	    IDVariant NewToolTip;
	    
		Value = NewValue;
		// Type 0 is the null variant; it leaves Text empty and skips the value list lookup, so
		// ValueSourceIdx and ToolTip keep their previous values.
		if (NewValue.Type == 0) // Null value means: empty text
			Text = "";
		else
		{
			switch (ParentRptSpan.DataType)
			{
			case 1:
				NewValue.changeType(1);
				break;
			case 2:
				NewValue.changeType(2);
				break;
			case 3:
			case 4:
				NewValue.changeType(4);
				break;
			case 5:
			case 9:
			case 12:
				NewValue.changeType(5);
				break;
			case 6:
			case 7:
			case 8:
				// With a span mask, date and time values are parsed through it instead of a plain
				// type change.
				if (Mask.length()>0)
				  NewValue = IDL.ToDateTime(NewValue, new IDVariant(Mask));
				else
				  NewValue.changeType(3);
				break;
			case 11:
				NewValue.changeType(1);
				break;
			}
			// Formats according to the mask
			VisAttrList VisList = null;
			if (ParentRptSpan.Parent.PSection != null)
				VisList = ParentRptSpan.Parent.PSection.Parent.Parent.VisualStyleList;
			else
				VisList = ParentRptSpan.Parent.PMastro.Parent.VisualStyleList;
			Text = NewValue.toString();
			IDVariant Txt = new IDVariant(NewValue);      
			// Order of formats: the span mask wins, then the visual style mask, then the book-wide
			// default for the data type; if none applies, Text stays the plain toString result.
			if (Mask.length()>0)
			  Text = IDL.Format(NewValue, new IDVariant(Mask), GetMainFrm()).stringValue();
			else
			  if (!VisList.ApplyMask(VisAttrIdx, NewValue, Txt, GetMainFrm()))
				{
					Msk = "";
					switch (ParentRptSpan.DataType)
					{
					case 2: Msk = VisList.Parent.Parent.FloatMsk; break;
					case 3:
					case 4: Msk = VisList.Parent.Parent.CurrencyMsk; break;
					case 6: Msk = VisList.Parent.Parent.DateMsk; break;
					case 7: Msk = VisList.Parent.Parent.TimeMsk; break;
					case 8: Msk = VisList.Parent.Parent.DateMsk + " " + VisList.Parent.Parent.TimeMsk; break;
					}
					if (!Msk.equals(""))
						Text = IDL.Format(NewValue, new IDVariant(Msk), GetMainFrm()).stringValue();
				}
			 else
			 {
			   Text = Txt.stringValue();
			 }
			// Searches in the ValueList for a value and if found sets the value source and image path index
			ValList = ValueList != null ? ValueList : ParentRptSpan.ValueList;
			if ((ValList != null) && (ValList.size() > 0))
			{
				NewText = new IDVariant("");
				NewToolTip = new IDVariant("");
				ValueSourceIdx = (short)ParentRptSpan.GetValueSourceVal(ValList, VisList, Value, NewText, NewToolTip);
				// Control type 2 keeps the formatted text instead of the value list description.
				if (VisList.ControlType(VisAttrIdx) != 2)
					Text = NewText.toString();
				ToolTip = NewToolTip.toString();
				// A matched value list item with its own visual style replaces the span style; -1
				// in the item means keep the current one.
				if ((ValueSourceIdx != -1) && (((CRptSpanValItem)ValList.get(ValueSourceIdx)).VisualStyle != -1))
					VisAttrIdx = (short)((CRptSpanValItem)ValList.get(ValueSourceIdx)).VisualStyle;
			}
		}
	}
	/**
	 * returns true if the span value is zero
         */
	public boolean IsZero()
	{
		switch (Value.Type)
		{
		case 0: // Null
			return true;
		case 1: // Int
			return (Value.intValue() == 0);
		case 2: // Double
			return (Value.dblValue() == 0);
		case 3: // DateTime
			return false;
		case 4: // BigDecimal
			// compareTo is used instead of equals so that 0.00 and 0 both count as zero.
			return (Value.decValue().compareTo(new BigDecimal(0)) == 0);
		case 5: // String
			return (Value.stringValue()==null || Value.stringValue().length() == 0);
		case 6:
			return false;
		default:
			return false;
		}
	}
	/**
	 * returns true if the span is empty
         */
	public boolean IsEmpty()
	{
		return (Text.equals(""));
	}
	// Flags

	/**
         * Sets the initial flags in the span
         */
	public void InitFlags(int vFlags)
	{
		Flags = vFlags;
	}
	/**
         * Gets the current flags of the span
         */
	public int GetFlags()
	{
	    // The masks clear single bits: 0xefffffff drops 0x10000000 (tested as visible in
	    // SetRD3Property) and 0xdfffffff drops 0x20000000 (enabled); bit 2 of RoleFlag gates the
	    // first, bit 1 the second. Only the returned copy is masked, Flags keeps the stored bits.
	    int r = Flags;
		// Checks the role, if not allowed forces to false the visible and enabled flags
		if ((ParentRptSpan.RoleFlag & 2) == 0)
			r = (int)(r & 0xefffffff);
		if ((ParentRptSpan.RoleFlag & 1) == 0)
			r = (int)(r & 0xdfffffff);
		return r;
	}
	/**
         * returns the value of a specific flag
	 * @param FlagIdx is the flag index
	 * @return the current value of the selected flag
         */
	public boolean GetFlag(int FlagIdx)
	{
		// Checks the role, if not allowed returns always false
		if ((FlagIdx == 268435456) && ((ParentRptSpan.RoleFlag & 2) == 0))
			return false;
		if ((FlagIdx == 536870912) && ((ParentRptSpan.RoleFlag & 1) == 0))
			return false;
		return (Flags & FlagIdx) != 0;
	}
	/**
         * sets the value of a specific flag
	 * @param FlagIdx is the flag index
	 * @param newVal is the new value to set
         */
	public void SetFlag(int FlagIdx, boolean newVal)
	{
		// After setting or clearing, the role mask is applied again, so a span whose role forbids
		// visibility or enabling can never store those bits, even if the caller asks for true.
		if (newVal)
			Flags = Flags | FlagIdx;
		else
			Flags = (int)(Flags & ~FlagIdx);
		// Applies roles check
		if ((ParentRptSpan.RoleFlag & 2) == 0)
			Flags = (int)(Flags & 0xefffffff);
		if ((ParentRptSpan.RoleFlag & 1) == 0)
			Flags = (int)(Flags & 0xdfffffff);
	}
	/**
         * called in MVC mode when a span needs to be changed in the model
	 * @param NewValue contains the new value proposed for the span
         */
	public void ProcessRequest(IDVariant NewValue)
	{
	    CBook book;
	    int OldUpdCnt;
	    ArrayList ValList;
	    int CtrlType;
	    WebEntryPoint MainFrm;
	    String v;
	    ArrayList BoxesChain;
	    CRptBox CurrBox;
	    ArrayList OldDSEPos;
	    IDVariant Cancel;
	    int tID;
	    
		book =  ParentRptSpan.Parent.PMastro.Parent;
		// Checks the role, if not allowed change is ignored
		if ((ParentRptSpan.RoleFlag & 1)==0)
		{
			if (book.DTTObj.Level > 0)
				book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ParentRptSpan.SpanID), 416, "ARptSpan.ProcessRequest", "Span " + book.Parent.GetObjName(ParentRptSpan.SpanID) + ": Span has been activated but a Role item prevent the span to be ENABLED -> skipping activation");
			return;
		}
		// Fire_OnChangingSpan may refresh the whole book; a changed UpdateCount after the event is
		// the only sign that the spans were rebuilt and this object should not be touched further.
		OldUpdCnt = book.UpdateCount; // Saves the UpdateCount value to check for a refresh made by the users
		// Special test: for this control type the RD2 renders only 1 field that the user can change, the RD3 renders 2:
		// one for "checking" and the other for "unchecking", so now we need to set the value accordingly to the proper field
		CtrlType = ParentRptSpan.Parent.PMastro.Parent.VisualStyleList.ControlType(VisAttrIdx);
		// Control type 4 without RD3 sends one value for checked and one for unchecked: a
		// non-empty text maps to the first value list item, an empty one to the second. Fewer than
		// two items leaves the value unchanged.
		if (CtrlType == 4)
		{
			if (GetFlag(536870912)) {
				MainFrm = (WebEntryPoint)GetMainFrm();
				if (!MainFrm.ParamsObj().UseRD3) {
					v = NewValue.stringValue();
					ValList = ValueList;
					if (ValList == null)
						ValList = ParentRptSpan.ValueList;
					if (ValList != null && ValList.size()>=2 && CtrlType==4) {
						if (v.length()>0)
							NewValue = ((CRptSpanValItem)ValList.get(0)).Value;
						else
							NewValue = ((CRptSpanValItem)ValList.get(1)).Value;
					}
				}
			}
		}
		// Makes a prior changecast
		if (ParentRptSpan.DataType != 0)
			NewValue.changeType(IDREGlb.GetOLEType(ParentRptSpan.DataType));
		if (!NewValue.equals(Value)) {
			// Before calling the change event, it chains the bookmarks of all parent boxes and gets the positions (in case the user in the OnChangingSpan event changes the DB)  
			OldDSEPos = new ArrayList();
			BoxesChain = new ArrayList();
			if (Parent.ParentSect != null) {
				CurrBox = Parent.ParentRptBox;
				while (CurrBox != null)
				{
					BoxesChain.add(0,CurrBox);
					CurrBox = CurrBox.PSection.Parent.ParentBox;
				}
				for (int i=0; i<BoxesChain.size(); i++) {
					CurrBox = (CRptBox)BoxesChain.get(i);
					OldDSEPos.add(new Integer(CurrBox.PSection.Parent.DSE.GetCurrentPosition()));
					// Only nested boxes reload their data source, since their rows depend on the
					// parent position; the outermost box is just repositioned.
					if (CurrBox.PSection.Parent.ParentBox != null) {
						CurrBox.PSection.Parent.DSE.Close();
						CurrBox.PSection.Parent.DSE.UpdateIMDB(true);
						CurrBox.PSection.Parent.DSE.Open();
					}
					CurrBox.PSection.Parent.DSE.SetCurrentPosition(Parent.DSEPositions[i]);
				}
			}
			// Ask the user to accept the new value
			if (book.DTTObj.Level > 0)
				book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ParentRptSpan.SpanID), 417, "ARptSpan.ProcessRequest", "Span " + book.Parent.GetObjName(ParentRptSpan.SpanID) + ": Span value has changed from "+Value+" to "+NewValue+" -> Fire OnChangingSpan event");
			Cancel = new IDVariant(0L);
			// FormattingObj and FormattingType tell event code which section (3) or page (2) is
			// being handled; both are reset to 0 and null after handling, on every path.
			if (Parent.ParentSect != null)
				{
				book.FormattingObj = Parent.ParentSect;
				book.FormattingType = 3;
				}
			else
				if (Parent.ParentPage != null)
					{
					book.FormattingObj = Parent.ParentPage;
					book.FormattingType = 2;
					}
			tID = book.Parent.GetNewID2OldID(ParentRptSpan.SpanID);
			book.Parent.Fire_OnChangingSpan(tID, Value, NewValue, Cancel);
			// After a refresh, AbortProcessReq stops further request handling; FormattingObj is
			// set again because the event may have overwritten it.
			if (book.UpdateCount != OldUpdCnt) // Checks if a refresh has been made by the user, if yes then stops the event handling (the report has already been repopulated)
			{
				book.AbortProcessReq = true;
				if (book.DTTObj.Level > 0)
					book.DTTObj.AddMsg(2, book.Parent.GetRTCGuid(ParentRptSpan.SpanID), 418, "ARptSpan.ProcessRequest", "Book " + book.Parent.GetObjName(0) + ": Book has been refreshed -> span change handling stopped");
			    if (Parent.ParentSect != null)
					{
					book.FormattingObj = Parent.ParentSect;
					book.FormattingType = 3;
					}
				else
					if (Parent.ParentPage != null)
						{
						book.FormattingObj = Parent.ParentPage;
						book.FormattingType = 2;
						}
				book.Parent.AObjectChanged(this);
			}
			else
			{
				// A cancel of -1 briefly applies the new value so the client gets a change
				// notification, then restores the old value, so the client ends up showing the
				// original.
				if (Cancel.intValue() == -1)
				{
					if (book.DTTObj.Level > 0)
						book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ParentRptSpan.SpanID), 418, "ARptSpan.ProcessRequest", "Span " + book.Parent.GetObjName(ParentRptSpan.SpanID) + ": Value change has been canceled -> restoring original value");
					IDVariant oldValue = Value;
					SetNewValue(NewValue);
					book.Parent.AObjectChanged(this);
					SetNewValue(oldValue);
				}
				else
				  if (Parent.ParentSect != null)
				{
				  SetNewValue(NewValue);
				  if (book.DTTObj.Level > 0)
					  book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ParentRptSpan.SpanID), 418, "ARptSpan.ProcessRequest", "Span " + book.Parent.GetObjName(ParentRptSpan.SpanID) + ": Storing value in book's memory");
			      if (ParentRptSpan.FldIdx != -1)
			      {
					// If the span is directly connected with a field, stores the value in the DataSource too
					if (book.DTTObj.Level > 0)
						book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ParentRptSpan.SpanID), 419, "ARptSpan.ProcessRequest", "Span " + book.Parent.GetObjName(ParentRptSpan.SpanID) + ": The span is directly connected with a Field -> storing value in DataSource");
					Parent.ParentSect.ParentSection.Parent.DSE.SetFieldValue(ParentRptSpan.FldIdx, Value);
			      }
				}
				// Positions are restored only when bookmarks were taken, so page spans skip this
				// loop.
				if (OldDSEPos.size() !=0)
				{
					for (int i=0; i<BoxesChain.size(); i++) {
						CurrBox = (CRptBox)BoxesChain.get(i);
						CurrBox.PSection.Parent.DSE.SetCurrentPosition(((Integer)OldDSEPos.get(i)).intValue());
					}
				}
			}
			book.FormattingType = 0;
			book.FormattingObj = null;
		}
	}
	/**
	 * gets the actual stretch to apply according to the PrintEngine type
         */
	public int GetStretch(CPEBase PE)
	{
		// Stretch 1 means automatic: PDF turns it into 4, HTML into 2, any other engine keeps 1.
		if (Stretch == 1)
			if (PE instanceof CPEPDF)
				return 4;
			else
				if (PE instanceof CPEHTML)
					return 2;            
				else
					return 1;
		else
			return Stretch;
	}
	/**
	 * returns true if this span rapresent the last line of a paragraph
         */
	public boolean IsLastLineOfParagraph()
	{
	    AReportState RepState;
	    ASectionState SecState;
		if ((Parent.ParentSect != null) && (Parent.ParentSect.Parent != null))
		{
			RepState = Parent.ParentSect.Parent.GetState(Parent.ParentSect.ParentSection.Parent);
			// The span is the last line unless the section state at the same data position still
			// holds pending content for this span definition.
			if ((RepState != null) && (RepState.DSEState.ActualPosition == Parent.ParentSect.DSEPosition))
			{
				SecState = RepState.GetState(Parent.ParentSect.ParentSection);
				if ((SecState != null) && (SecState.FindObject(ParentRptSpan) != null))
					return false;
			}
		}
		return true;
	}
	/**
	 * gets the main frame object
         */
	public Object GetMainFrm()
	{
		if (ParentRptSpan.Parent.PSection != null)
			return ParentRptSpan.Parent.PSection.Parent.Parent.MainFrm;
		else
			return ParentRptSpan.Parent.PMastro.Parent.MainFrm;
	}

	/**
	 * gets the parent book
         */
	public CBook GetParentBook()
	{
		if (ParentRptSpan.Parent.PSection != null)
			return ParentRptSpan.Parent.PSection.Parent.Parent;
		else
			return ParentRptSpan.Parent.PMastro.Parent;
	}


	///////////////////////////////////// CLIENT MASK MANAGEMENT /////////////////////////////////////////


	/*
	  Creates a new mask and a text value for the given value for client-side formatting/validation/unformatting.
	*/
	void GetClientMask(IDVariant vText, IDVariant vMask, IDVariant Value, String Mask, String Text, IDVariant vMaskType)
	{
	   StringBuffer sMask;
	   StringBuffer sText;
	   char l, ss;
	   boolean skipinit;
	   int i, j, z, p;
	   int mpr, msc, mci, nci;
	   WebEntryPoint MainFrm;

	   MainFrm = (WebEntryPoint)GetMainFrm();
	   // Without a frame or with client masks off, the text is sent as is and an empty mask
	   // disables client formatting.
	   if (MainFrm == null || !MainFrm.ParamsObj().UseClientMask)
	   {
	     vText.set(new IDVariant(Text));
	     vMask.set(new IDVariant(""));
	     return;
	   }

	   switch (Glb.ClassDT(ParentRptSpan.DataType))
	   {
	     case 1: // Numeric data type

			vMaskType.set(new IDVariant("N"));

			if (Mask.length() > 0)
			  vMask.set(new IDVariant(Mask));
 		    else
			{
			  switch (ParentRptSpan.DataType)
			  {
				case 1:
				  // The default integer mask has MaxLen-1 '#' and a trailing '0', so MaxLen 5
				  // gives "####0" and zero shows as "0".
				  vMask.set(IDL.Add(IDL.Replicate(new IDVariant("#"), new IDVariant(MaxLen-1)), new IDVariant("0")));
				  break;
				case 2:
				  vMask.set(new IDVariant(MainFrm.ParamsObj().DefaultFloatMask));
				  break;
				case 3: case 4:
				  vMask.set(new IDVariant(MainFrm.ParamsObj().DefaultCurrencyMask));
				  break;
			  }
			}

			if (vMask.stringValue().length() == 0)
			  vText.set(new IDVariant(Text));
			else
			{
			  sMask = new StringBuffer(vMask.stringValue());
	 		  // Before formatting, calculates the VMask to format correctly the emitted value
			  mpr = -1;
			  msc = -1;
			  p = sMask.toString().indexOf(".");
			  switch (ParentRptSpan.DataType)
			  {
				case 1:                  // Integer number: there is no dot. All the format chars on the left of the dot are relative to the max precision
				  mpr = MaxLen;
				  msc = 0;
				  break;
				case 3:                  // The scale is the one of the span
				  mpr = MaxLen;
				  msc = Scale;
				  break;
				case 4:                  // The scale is calculated according to the mask
				  mpr = MaxLen;
				  if (p>-1)
				    msc = sMask.length()-p-1;
				  break;
			  }
			  // Left formatting (integer part)
			  mci = mpr - msc;
			  nci = 0;
			  if (mci > 0)
			  {
				if (p==-1)
				  p = sMask.length();
				z = p-1; // Starts searching on the chars on the left of the dot
				while (z >= 0)
				{
				  if ((sMask.charAt(z) == '0' || sMask.charAt(z) == '#') && (++nci == mci))
				  {
					// The number of format chars reached the max precision: deletes everything on the left
					if (z > 0)
					  sMask.delete(0, z);
					break;
				  }
				  z--;
				}
			  }
			  // Right formatting (decimal part)
			  p = sMask.toString().indexOf(".");
			  // msc stays -1 for type 2, so float masks keep their decimal part untouched. A scale
			  // of 0 removes the dot and all decimals; otherwise decimals past the scale are
			  // removed, e.g. scale 1 turns ".00" into ".0".
			  if (p > -1 && msc >= 0)
			  {
				mci = msc;
				if (mci != 0)
				{
				  // Keeps only the format chars up to the scale
				  nci = 0;
				  z = p+1;
				  while (z < sMask.length())
				  {
					if ((sMask.charAt(z) == '0' || sMask.charAt(z) == '#') && (++nci == mci))
					{
					  sMask.delete(z+1, 9999);
					  break;
					}
					z++;
				  }
				}
				else sMask.delete(p, 9999);
			  }
			  vMask.set(new IDVariant(sMask.toString()));
			  vText.set(IDL.Format(Value, vMask, MainFrm));
			  // Formatting done, adjusts the mask to the input only format
			  z = 0;
			  while (z < sMask.length() && sMask.charAt(z) != '.')
			  {
				if (sMask.charAt(z) == '0')
				  sMask.setCharAt(z, '#');
				z++;
			  }
		      // Without decimal dot the separators are swapped: the dot position is saved first,
		      // every ',' becomes '.', then that position becomes ','. "#,##0.00" becomes
		      // "#.##0,00".
		      if (!MainFrm.ParamsObj().UseDecimalDot)
		      {
			  	p = sMask.indexOf(".");
		        for (z = 0; z < sMask.length(); z++)
		        	if (sMask.charAt(z) == ',')
		        		sMask.setCharAt(z, '.');
		        if (p >= 0)
		        	sMask.setCharAt(p, ',');
		      }
	 		  vMask.set(new IDVariant(sMask.toString()));
			}
			break;

	     case 2: // Date data type

			vMaskType.set(new IDVariant("D"));
			if (Mask.length() > 0)
			  vMask.set(new IDVariant(Mask));
			else
			{
			  switch (ParentRptSpan.DataType)
			  {
				case 6:
				  vMask.set(new IDVariant(MainFrm.ParamsObj().DefaultDateMask));
				  break;
				case 7:
				  vMask.set(new IDVariant(MainFrm.ParamsObj().DefaultTimeMask));
				  break;
				case 8:
				  vMask.set(new IDVariant(MainFrm.ParamsObj().DefaultDateMask + " " + MainFrm.ParamsObj().DefaultTimeMask));
				  break;
		  	  }
			}

			if (vMask.stringValue().length() == 0)
			  vText.set(new IDVariant(Text));
			else
			  vText.set(IDL.Format(Value, vMask, MainFrm));

			break;

	     case 3: // String data type

			vMaskType.set(new IDVariant("A"));
			sMask = new StringBuffer(Mask);
	 		// The single-char masks ">" and "<" only change the case and are sent as they are,
	 		// without padding to MaxLen.
	 		if (Mask.equals(">"))
		    {
		      vText.set(new IDVariant(Text.toUpperCase()));
		      vMask.set(new IDVariant(Mask));
		      break;
		    };
	 		if (Mask.equals("<"))
		    {
		      vText.set(new IDVariant(Text.toLowerCase()));
		      vMask.set(new IDVariant(Mask));
		      break;
		    };
			if (Mask.length() > 0)
			{
			  // Adjusts the mask to the maxlen
			  l = sMask.charAt(sMask.length()-1);
			  while (sMask.length() < MaxLen)
			    sMask.append(l);
			  if (sMask.length() > MaxLen)
			    sMask.delete(MaxLen, 9999);
			  sText = new StringBuffer(sMask.toString());
			  // Merges the string in the mask
			  j=0;
			  skipinit = true;
			  for (i = 0; i < sText.length(); i++)
			  {
				ss = sText.charAt(i);
				// These chars take one text char each; when the text ends, the rest of the mask is
				// dropped.
				if (ss == 'A' || ss == 'a' || ss == '&' || ss == '#' || ss == '%')
				{
				  if (j >= Text.length())
				  {
					sText.delete(i, 9999);  // Deletes the remaining chars if there is no more data in the string
					break;
				  }
				  sText.setCharAt(i, Text.charAt(j));
				  j++;
   				  skipinit = false;
				}
				else if (skipinit && j < Text.length())
				{
				  // Skips the leading literal chars already present in the text
				  if (sText.charAt(i) == Text.charAt(j))
				    j++;
				  else
				  {
				    j = 0;
					skipinit = false;
				  }
				}
			  }
			  vText.set(new IDVariant(sText.toString()));
			  vMask.set(new IDVariant(sMask.toString()));
			}
	 		else
			  vText.set(new IDVariant(Text));
			break;
		}
	}
	/**
	 * returns a string usefull to uniquely identify this span in the current report
	 */
	public String GetRD3Ident()
	{
		// The box ident starts with a four-char prefix that is removed so the span prefix "spn:"
		// replaces it.
		return "spn:S"+ParentRptSpan.SpanID+Parent.GetRD3Ident().substring(4);
	}
	/**
	 * compute the XML difference between this span and a REFERENCE box that we will create (on the fly from the differences) on the client side 
	 * @param pnode the parent XML node
	 * @param fulltree if set compute the full description otherwise only the differences
	 * @param lastRD3Page the previous page that has been sent
	 * @return true if there is some difference
	 */
	protected boolean RD3RenderDifference(XMLNode pnode, boolean fulltree, APage lastRD3Page)
	{
		boolean RD3Changed;
		BitArray RD3PropChg;
		IDVariant vRD3Inserted;
		XMLNode mynode;
		APage ParentPage;
		
		ParentPage = Parent.GetPage();
		// The span is registered in the page map even if unchanged, so the next page can compare
		// with it.
		ParentPage.RD3ObjMap.put(GetRD3Ident(), this);
		RD3PropChg = fulltree ? null : new BitArray(20);
		vRD3Inserted = new IDVariant();
		RD3Changed = fulltree ? true : false;
		if (!RD3Changed)
		{
			if (ParentPage.RD3ChangedObjects != null)
			{
				ARptSpan oldMe = (ARptSpan)ParentPage.RD3ChangedObjects.get(GetRD3Ident());
				if (oldMe != null)
					RD3Changed = CalcRD3Difference(oldMe, RD3PropChg, vRD3Inserted);
			}
			else if (lastRD3Page != null && lastRD3Page.RD3ObjMap != null)
			{
				RD3Changed = CalcRD3Difference((ARptSpan) lastRD3Page.RD3ObjMap.get(GetRD3Ident()), RD3PropChg, vRD3Inserted);
				// A span flagged as changed on the previous page is sent again in full, even when
				// the compare finds no difference.
				if (!RD3Changed && lastRD3Page.RD3ChangedObjects != null &&
					lastRD3Page.RD3ChangedObjects.get(GetRD3Ident()) != null)
				{
					// Unchanged, but marked as changed in the previous page: sends everything again
					RD3Changed = true;
					RD3PropChg.setAll(true);
				}
			}	
		}
		mynode = null;
		if (fulltree)
			mynode = pnode.AddNewElement("spn");
		else
		{
			if (vRD3Inserted.isTrue())
			{
				mynode = pnode.AddNewElement("ins");
				mynode.SetAttribute("parid", Parent.GetRD3Ident());
				int pos = Parent.Spans.indexOf(this); 
				// previid names the next sibling, used by the client to insert before it; the last
				// span sends an empty id.
				mynode.SetAttribute("previd", pos != Parent.Spans.size()-1 && Parent.Spans.get(pos+1) != null ? ((ARptSpan)Parent.Spans.get(pos+1)).GetRD3Ident() : "");
				RD3Changed = true;
				RD3PropChg.setAll(true);
			}
			if (mynode == null && RD3Changed)
				mynode = pnode.AddNewElement("chg");
		}
		if (mynode != null)
			mynode.SetAttribute("id", GetRD3Ident());
		// Compute the difference
		if (fulltree || RD3Changed)
		{
			for (int i=0; i<20; i++)
			{
				if (fulltree || RD3PropChg.get(i))
					SetRD3Property(i, mynode, fulltree);
			}
		}
		if (fulltree || vRD3Inserted.isTrue())
		{
			// Bit 4 is added when flag 0x40000000 is set; 3 is the default and is not sent.
			int chg = ChangeEventDef;
			if ((Flags & 0x40000000)!=0)
				chg |= 4;
			if (chg != 3)
				mynode.SetAttribute("chg", Integer.toString(chg));
		}
		return RD3Changed;
	}
	/**
	 * computes the differences between this span an another with the same id in a reference report
	 * @param oldMe the reference span
	 * @param RD3PropChg flags the differences
	 * @param RD3Inserted returns true if the span is new and must be added to the parent box
	 * @return true if something has changed in this span compared with the old one
	 */
	boolean CalcRD3Difference(ARptSpan oldMe, BitArray RD3PropChg, IDVariant RD3Inserted)
	{
		if (oldMe == null)
		{
			// This span is new
			RD3Inserted.set(true);
			return true;
		}
		// Index 0 is never set, so the loops over 20 entries skip it in practice; indexes 1 to 19
		// match the cases in SetRD3Property.
		RD3PropChg.set(1, (oldMe.Text == null)!=(Text == null) || (oldMe.Text != null && !oldMe.Text.equals(Text)));
		if (!RD3PropChg.get(1))	
		{
			// The text can depend on the value list, so a changed value list marks the text as changed
			if (oldMe.ValueList != ValueList || GetParentBook().ChangedObj.contains(ParentRptSpan))
				RD3PropChg.set(1, true);
		}
		// A value list that is a different object, or whose definition is in the book changed
		// list, counts as changed even if its items match.
		RD3PropChg.set(2, !oldMe.Value.equals(Value));
		RD3PropChg.set(3, oldMe.VisAttrIdx != VisAttrIdx);
		RD3PropChg.set(4, oldMe.MaxLen != MaxLen);
		RD3PropChg.set(5, oldMe.GetFlag(268435456) != GetFlag(268435456));
		RD3PropChg.set(6, oldMe.GetFlag(536870912) != GetFlag(536870912));
		RD3PropChg.set(7, oldMe.Stretch != Stretch);
		RD3PropChg.set(8, (oldMe.ToolTip == null)!=(ToolTip == null) || (oldMe.ToolTip != null && !oldMe.ToolTip.equals(ToolTip)));
		RD3PropChg.set(9, (oldMe.MimeType == null)!=(MimeType == null) || (oldMe.MimeType != null && !oldMe.MimeType.equals(MimeType)));
		RD3PropChg.set(10, oldMe.Image.IsEmpty() != Image.IsEmpty());
		RD3PropChg.set(11, oldMe.ValueList != ValueList || GetParentBook().ChangedObj.contains(ParentRptSpan));
		RD3PropChg.set(12, oldMe.ParentRptSpan.DataType != ParentRptSpan.DataType);
		RD3PropChg.set(13, oldMe.Scale != Scale);
		RD3PropChg.set(14, oldMe.BackColor != BackColor);
		RD3PropChg.set(15, oldMe.ForeColor != ForeColor);
		RD3PropChg.set(16, (oldMe.FontMod == null)!=(FontMod == null) || (oldMe.FontMod != null && !oldMe.FontMod.equals(FontMod)));
		RD3PropChg.set(17, (oldMe.Mask == null)!=(Mask == null) || (oldMe.Mask != null && !oldMe.Mask.equals(Mask)));
		RD3PropChg.set(18, (oldMe.Watermark == null)!=(Watermark == null) || (oldMe.Watermark != null && !oldMe.Watermark.equals(Watermark)));
		RD3PropChg.set(19, (oldMe.ClassName == null)!=(ClassName == null) || (oldMe.ClassName != null && !oldMe.ClassName.equals(ClassName)));
		for (int i=0; i<20; i++)
		{
			if (RD3PropChg.get(i))
				return true;
		}
		return false;
	}
	private void SetRD3Property(int idx, XMLNode t, boolean nodef) 
	{
		String val;
		CBook b;
		String msk;
		XMLNode vn;
		ArrayList vl;
		CRptSpanValItem vi;
		CRptSpanValItem svi;
		
		switch (idx)
		{
			case 1: // Text
				// With nodef set, default values are omitted and the client keeps its defaults;
				// with nodef cleared every property is written, empty ones as "".
				if (Text != null && Text.length() != 0 || !nodef)
				{
					val = Text == null ? "" : Text;
					// Enabled spans send raw text; disabled ones are HTML encoded unless the mask
					// is "=", and multi-line spaces are encoded.
					if ((Flags & 0x20000000) == 0)
					{
						b = GetParentBook();
						msk = b.VisualStyleList.Mask(VisAttrIdx);
						if (!Mask.equals(""))
							msk = Mask;
						if (!msk.equals("=") && b.PE instanceof CPEHTML)
							val = ((CPEHTML)b.PE).HTMLEncode(val, true);
						val = PField.EncodeMultiLineSpaces(val);
					}
					// Password style
					if ((GetParentBook().VisualStyleList.Flags(VisAttrIdx) & 0x10000) != 0)
						val = "********";
					t.SetAttribute("txt", val);
				}
				break;
			case 2: // Value
				// The value is only needed when a value list exists, since the client maps it to
				// list items.
				if (ValueList != null || ParentRptSpan.ValueList.size()>0)
				{
					if ((Value == null || Value.Type == 0 || Value.stringValue().length()==0) && nodef)
						break;
					t.SetAttribute("val", Value.toString());
				}
				if (ValueSourceIdx >= 0)
				{
					vl = ValueList == null ? ParentRptSpan.ValueList : ValueList;
					vi = (CRptSpanValItem)vl.get(ValueSourceIdx);
					if (vi.ImagePath.length() > 0)
						t.SetAttribute("img", vi.ImagePath);
					t.SetAttribute("idx", Short.toString(ValueSourceIdx));
				}
				break;
			case 3: // Visual style
				if (VisAttrIdx != 0 && VisAttrIdx != Parent.VisAttrIdx || !nodef)
					t.SetAttribute("sty", Integer.toString(GetParentBook().VisualStyleList.GetTrueIdx(VisAttrIdx)));
				break;
			case 4: // Max length
				if (MaxLen != 255 && MaxLen != 0 || !nodef)
					t.SetAttribute("max", Integer.toString(MaxLen));
				break;
			case 5: // Visible
				if (((Flags & 0x10000000) == 0) || !nodef)
					t.SetAttribute("vis", (Flags & 0x10000000) != 0 ? "1" : "0");
				break;
			case 6: // Enabled
				if (((Flags & 0x20000000) != 0) || !nodef)
					t.SetAttribute("ena", (Flags & 0x20000000) != 0 ? "1" : "0");
				break;
			case 7: // Stretch
				if (Stretch != 1 || !nodef)
					t.SetAttribute("str", Integer.toString(Stretch));
				break;
			case 8: // Tooltip
				if (ToolTip != null && ToolTip.length() != 0 || !nodef)
					t.SetAttribute("tip", ToolTip == null ? "" : ToolTip);
				break;
			case 9: // Mime type
				if (MimeType != null && MimeType.length() != 0 || !nodef)
					t.SetAttribute("mim", MimeType == null ? "" : MimeType);
				break;
			case 10: // Has image
				if (Image != null && !Image.IsEmpty() || !nodef)
					t.SetAttribute("him", Image != null && !Image.IsEmpty() ? "1" : "0");
				break;
			case 11: // Value list
				// An enabled span always gets the list; an empty list with nodef cleared still
				// sends an empty "val" node so the client clears its old list.
				if (ValueList != null || ParentRptSpan.ValueList.size()>0 || !nodef || (Flags & 0x20000000) != 0)
				{
					vl = ValueList == null ? ParentRptSpan.ValueList : ValueList;
					if (vl.size() > 0)
					{
						vn = t.AddNewElement("val");
						for (int k=0; k<vl.size(); k++)
						{
							svi = (CRptSpanValItem)vl.get(k);
							svi.RD3RenderDifference(vn, nodef, GetMainFrm());
						}
					}
					else if (!nodef && (ValueList == null || ValueList.size() == 0))
						t.AddNewElement("val");
				}
				break;
			case 12: // Data type
				// String types (class 3) are the default and are omitted.
				if (Glb.ClassDT(ParentRptSpan.DataType) != 3 || !nodef)
					t.SetAttribute("dat", ""+ParentRptSpan.DataType);
				break;
			case 13: // Scale
				if (Scale != 0 || !nodef)
					t.SetAttribute("sca", Integer.toString(Scale));
				break;
			case 14: // Back color
				if (BackColor != -1 || !nodef)
					t.SetAttribute("bkc", BackColor == -1 ? "" : Glb.GetWebColor(BackColor));
				break;
			case 15: // Fore color
				if (ForeColor != -1 || !nodef)
					t.SetAttribute("frc", ForeColor == -1 ? "" : Glb.GetWebColor(ForeColor));
				break;
			case 16: // Font modifier
				if (FontMod != null && FontMod.length() != 0 || !nodef)
				{
					t.SetAttribute("ftm", FontMod == null ? "" : FontMod);
				}
				break;
			case 17: // Mask
				if (Mask != null && Mask.length() != 0 || !nodef)
					t.SetAttribute("msk", Mask == null ? "" : Mask);
				break;
			case 18: // Watermark
				if (Watermark != null && Watermark.length() != 0 || !nodef)
					t.SetAttribute("wtk", Watermark == null ? "" : Watermark);
				break;
			case 19: // Class name
				if (ClassName != null && ClassName.length() != 0 || !nodef)
					t.SetAttribute("cln", ClassName == null ? "" : ClassName);
				break;
		}
	}	
}
