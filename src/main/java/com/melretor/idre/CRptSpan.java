/*
 * Describes one text or data item inside a report box and turns it into a render-time ARptSpan.
 * GetARptSpan copies the span's layout settings and fills in its text from a data source when a
 * field is bound. The parent CRptBox pushes its role flag down through SetRoleFlag, and that role
 * decides which of two flag bits GetFlag, GetFlags and SetFlag let through. GetValueSourceVal maps
 * a value to the matching entry of a value list.
 */
package com.melretor.idre;

import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.ArrayList;

public final class CRptSpan implements Serializable {
	int             SpanID;
	CRptBox         Parent;
	String          Text;
	int             FldIdx;
	int             VisAttrIdx;
	int             DataType;
	int             Scale;                // Dec Prec
	int             MaxLen;
	private int     Flags;
	int             RoleFlag;
	int             Stretch;
	int             BackColor, ForeColor;
	String          FontMod;
	String          Mask;
	String          Watermark;
	String          ToolTip;
	
	String          ClassName; // Possibly comma separated list of classes
	
	ArrayList       ValueList = new ArrayList();

	public int GetID() {
		return SpanID;
	}
	
	public CBook GetBook() {
		return (Parent.PSection != null) ? Parent.PSection.Parent.Parent : Parent.PMastro.Parent;
	}

	public ARptSpan GetARptSpan(CDSEBase DSE) {
		ARptSpan NewSpan=new ARptSpan();
		
		NewSpan.ParentRptSpan=this;
		NewSpan.VisAttrIdx=(short)VisAttrIdx;
		NewSpan.Scale=(short)Scale;
		NewSpan.MaxLen=MaxLen;
		NewSpan.InitFlags(GetFlags());
		NewSpan.ToolTip=ToolTip;
		NewSpan.Stretch=Stretch;
		NewSpan.BackColor=BackColor;
		NewSpan.ForeColor=ForeColor;
		NewSpan.FontMod=FontMod;
		NewSpan.Mask=Mask;
		NewSpan.Watermark=Watermark;
		NewSpan.ClassName=ClassName;
		
		// With no bound field (FldIdx -1, the constructor default) or no data source, the span
		// shows its static Text.
		if(FldIdx!=-1 && DSE!=null) {
			if(DataType==10) {
				CBook book=null;
				if(Parent.PMastro!=null && Parent.PMastro.Parent!=null) book=Parent.PMastro.Parent;
				// When both a master and a section are set, the section's book wins because it is
				// assigned last.
				if(Parent.PSection!=null && Parent.PSection.Parent.Parent!=null) book=Parent.PSection.Parent.Parent;
				
				boolean IsNative=false;
				if(book.Parent.ParentS!=null) {
					IsNative=book.Parent.ParentS.Parent.MainFrm.ParamsObj().NativeBlob;
				}
				else {
					IsNative=false;
				}
				
				boolean BlbInFil=false;
				// Blob text is filled only when the book has a PE object; whether blobs live in
				// files selects which DSE call loads the content.
				if(book.PE!=null) {
					BlbInFil=book.PE.BlobInFile;
				
					//Carica il blobasstring solo per essere disegnato
					if(!BlbInFil) {
						IDVariant NewText= new IDVariant("");
						DSE.GetBlobContent(FldIdx, NewSpan.Image, NewText, IsNative);
						NewSpan.Text=NewText.toString();
					} else {
						// BlbInFil
						//Carica blobastring e mimetype
						boolean DLalways=false;
						// Flag 0x200000 on this span's visual style turns on DLalways for the web
						// blob load.
						if((book.VisualStyleList.Flags(VisAttrIdx) & 0x200000)!=0) DLalways=true;
						
						IDVariant NewText= new IDVariant("");
						IDVariant NewMime= new IDVariant("");
						DSE.GetWEBBlobContent(FldIdx, NewText, NewMime, DLalways, IsNative);
						NewSpan.Text=NewText.toString();
						NewSpan.MimeType=NewMime.toString();
					}
					// Backslashes become forward slashes, so a path such as a\b\c.png reads
					// a/b/c.png.
					NewSpan.Text=NewSpan.Text.replaceAll("\\\\", "/");
				}
			} else {
				IDVariant v= new IDVariant();
				// A non-blob field is read only for indexes of 1 or more; 0 or a negative index
				// other than -1 falls back to the static Text.
				if(FldIdx>=1) {
					DSE.GetFieldValue(v, FldIdx);
					NewSpan.SetNewValue(v);
				} else {
					NewSpan.Text=Text;
				}
			}
		}else {
			NewSpan.Text=Text;
		}
		
		return NewSpan;
	}

	/**
	 * Scans ValList for the first item whose Value equals Value, writes its Name into Text and
	 * returns its index. With no match it returns -1 and leaves Text and ToolTip untouched. Style
	 * flags are read from VisList at this span's own VisAttrIdx.
	 */
	public int GetValueSourceVal(ArrayList ValList, VisAttrList VisList, IDVariant Value, IDVariant Text, IDVariant ToolTip) {
		int ValueSourceIdx = -1;
		CRptSpanValItem ValObj = null;
		
		int im;
		for (im = 0; im < ValList.size(); im++) {
			if (((CRptSpanValItem)ValList.get(im)).Value.equals(Value)) {
				ValObj = (CRptSpanValItem)ValList.get(im);
				break;
			}
		}
		
		if (ValObj == null) return -1;
		
		String NewText = ValObj.Name;
		// Flag 0x20000 prefixes the value, so Value 3 with Name "Open" gives "3 - Open".
		if ((VisList.Flags(VisAttrIdx) & 0x20000) != 0) {
			IDVariant v= new IDVariant(ValObj.Value);
			NewText = v.stringValue() + " - " + NewText;
		}
		Text.set(new IDVariant(NewText));
		// ToolTip gets the item's Description only when flag 0x40000 is set.
		if ((VisList.Flags(VisAttrIdx) & 0x40000) != 0)
			ToolTip.set(new IDVariant(ValObj.Description));
		ValueSourceIdx = im;
		
		return ValueSourceIdx;
	}
	
	public void InitFlags(int vFlags) {
		Flags = vFlags;
	}
	
	/**
	 * 0xefffffff clears bit 268435456 when role bit 2 is off, and 0xdfffffff clears bit 536870912
	 * when role bit 1 is off. The default RoleFlag of -1 has every bit on, so nothing is masked.
	 */
	public int GetFlags() {
		int r = Flags;
		if( (RoleFlag & 2) == 0) {
			r &= 0xefffffff;
		}
		if( (RoleFlag & 1) == 0) {
			r &= 0xdfffffff;
		}
		return r;
	}
	
	public boolean GetFlag(int FlagIdx) {
		// The role check applies only when FlagIdx equals one of these two values exactly; a mask
		// holding both bits is tested against the stored Flags alone.
		if( FlagIdx == 268435456 && (RoleFlag & 2) == 0)
			return false;
		if( FlagIdx == 536870912 && (RoleFlag & 1) == 0)
			return false;
		return (Flags & FlagIdx) != 0;
	}
	
	public void SetFlag(int FlagIdx, boolean newVal) {
		if (newVal)
			Flags |= FlagIdx;
		else
			Flags &= ~FlagIdx;
		// Masking again after each change keeps role-blocked bits out of the stored Flags.
		if( (RoleFlag & 2) == 0)
			Flags &= 0xefffffff;
		if( (RoleFlag & 1) == 0)
			Flags &= 0xdfffffff;
	}
	
	/**
	 * CRptBox.SetRoleFlag calls this for each of its spans, so a box and its spans share one role.
	 */
	public void SetRoleFlag(int newVal) {
		RoleFlag = newVal;
	}
	
	public CRptSpan() {
		SpanID = 0;
		Parent = null;
		Text = "";
		FldIdx = -1;
		MaxLen = 0;
		Scale = 0;
		DataType = 0;
		Flags = 0;
		ToolTip = "";
		RoleFlag = -1;
		Stretch = 1;
		BackColor = -1;
		ForeColor = -1;
		FontMod = "";
		Mask = "";
		Watermark = "";
		ClassName = "";
	}
}
