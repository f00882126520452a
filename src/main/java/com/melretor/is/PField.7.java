package com.melretor.is;

import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.Rect;

import java.io.Serializable;
import java.util.LinkedList;

public final class PField implements Serializable
{
	IDPanel Parent;						//Points at the parent panel
	int VisualStyle;					//Visual style


	String Header = "";					//Long Column Header
	String AbbrHeaderList = "";			//Abbreviated Header for the list
	String AbbrHeaderForm = "";			//Abbreviated Header for the form
	public int IdxPanel = -1;			//index of the query
	int Flags;							//Field Flags
	int DataType;						//Datatype
	int MaxLength;						//Max Length
	int vScale;							//Integer value indicating the number of Decimals

	LinkedList ValueList = new LinkedList();	//List of Valid Values

	int FormWidth;						//Width of the Field in the form //display purpose
	int FormHeight;						//Height of the Field in the form

	boolean QBEEnabled = true;			//Is Field QBE Enabled
	int SubFrame = 0;					//SubFrame Number if Available

	//One for each row (Values[row number])
	PValue[] Values = new PValue[0];


	//Private Read Visual Style Attribute
	private boolean AutoAlign(int nRow)
	{
		return Parent.VS.Alignment(GetVisualStyle(nRow), 1) == 1;
	}

	private int CtrlType(int nRow)
	{
		return Parent.VS.ControlType(GetVisualStyle(nRow));
	}

	private int VisFlags(int nRow)
	{
		return Parent.VS.Flags(GetVisualStyle(nRow));
	}

	private String HdrFormStyle(int nRow)
	{
		return Glb.WebBorderStyle(Parent.VS.BorderType(GetVisualStyle(nRow), 4), false);
	}


	/**
	 * List-mode background, returned as CSS text rather than a tag.
	 */
	private String SelectBackColor(int nRow, boolean flForm)
	{
		//Choose colors
		return SelectBackColor(nRow, flForm, false);
	}

	private String SelectBackColor(int nRow, boolean flForm, boolean flIDTag)
	{
		//Choose colors
		int col = -1, colGrad = -1, colGradDir = -1, colOpacity = -1;
		int defcol = Colors(4, nRow), defcolGrad = GradColor(4, nRow), defcolGradDir = GradDir(4, nRow), defcolOpacity = Opacity(4, nRow);
		int HiLigh, HiLighGrad, HiLighGradDir, HiLighOpacity, HiLighRO, HiLighROGrad, HiLighROGradDir, HiLighROOpacity;
		if (flForm || (Flags & 0x10000) != 0)
		{
			HiLigh = Colors(9, nRow);
			HiLighGrad = GradColor(9, nRow);
			HiLighGradDir = GradDir(9, nRow);
			HiLighOpacity = Opacity(9, nRow);
			HiLighRO = Colors(16, nRow);
			HiLighROGrad = GradColor(16, nRow);
			HiLighROGradDir = GradDir(16, nRow);
			HiLighROOpacity = Opacity(16, nRow);
		}
		else
		{
			HiLigh = Colors(4, nRow);
			HiLighGrad = GradColor(4, nRow);
			HiLighGradDir = GradDir(4, nRow);
			HiLighOpacity = Opacity(4, nRow);
			HiLighRO = Colors(15, nRow);
			HiLighROGrad = GradColor(15, nRow);
			HiLighROGradDir = GradDir(15, nRow);
			HiLighROOpacity = Opacity(15, nRow);
		}
		// Row 0 of a panel in status 1 is the QBE row and uses color 14 when it can be edited.
		if (nRow == 0 && Parent.Status() == 1 && QBEEnabled && (IdxPanel == 0 || (IdxPanel > 0 && IsEnabled(nRow, true))) )
		{
			col = Colors(14, nRow);
			colGrad = GradColor(14, nRow);
			colGradDir = GradDir(14, nRow);
			colOpacity = Opacity(14, nRow);
		}
		else if (!(IdxPanel == 0 || (IdxPanel > 0 && Parent.Queries[IdxPanel].LKEParams != null)) || IsEnabled(nRow, true)
				|| (Parent.Status() == 1 && nRow != 0) )
		{
			if (nRow == Parent.AttR && !flForm && Parent.NumRows > 1)	//Current Row forces highligh color when navigating
			{
				col = HiLigh;
				colGrad = HiLighGrad;
				colGradDir = HiLighGradDir;
				colOpacity = HiLighOpacity;
			}
			else
			{
				if ((nRow % 2) == 1 && !flForm)
				{
					col = Colors(5, nRow);	//Alternate Row -> Alternate colors
					colGrad = GradColor(5, nRow);
					colGradDir = GradDir(5, nRow);
					colOpacity = Opacity(5, nRow);
				}
			}
		}
		else if (!flForm && nRow == Parent.AttR)	//Current Row forces highligh color when navigating
		{
			col = HiLighRO;
			colGrad = HiLighROGrad;
			colGradDir = HiLighROGradDir;
			colOpacity = HiLighROOpacity;
		}
		else
		{
			if ((nRow % 2) == 1 && Colors(18, nRow) != -1)		//Alternate Row -> Alternate colors
			{
				col = Colors(18, nRow);
				colGrad = GradColor(18, nRow);
				colGradDir = GradDir(18, nRow);
				colOpacity = Opacity(18, nRow);
			}
			else
			{
				col = Colors(15, nRow);
				colGrad = GradColor(15, nRow);
				colGradDir = GradDir(15, nRow);
				colOpacity = Opacity(15, nRow);
			}
		}
		//Special Error Background colors
		int z = Values[nRow].GetErrorType();
		int csi = -1;
		// Error type 1 uses color slot 22, and types 2 and 3 use slot 23. The style must define
		// that color, otherwise the normal choice stays.
		switch(z)
		{
		case 1:
			csi = 22;
			break;
		case 2:
		case 3:
			csi = 23;
			break;
		}
		if (csi > 0)
		{
			int c = Colors(csi, nRow);
			if (c != -1)
			{
				col = Colors(csi, nRow);
				colGrad = GradColor(csi, nRow);
				colGradDir = GradDir(csi, nRow);
				colOpacity = Opacity(csi, nRow);
			}
		}
		// Values equal to the default style are cleared, so only differences are emitted. With
		// nothing different the result is "".
		if (colOpacity == defcolOpacity) colOpacity = -1;
		if (col == defcol && colGrad == defcolGrad && colGradDir == defcolGradDir)
		{
			col = -1;
			colGrad = -1;
			colGradDir = -1;
		}
		// When style 1 defines color 10, a default gradient or partial opacity is written out
		// again instead of being left implicit.
		if (Parent.MainFrm.VisualStyleList.Color(1, 10) != -1)
		{
			if (colGrad == -1 && defcolGrad != -1)
			{
				col = defcol;	//Gradient takes precedence over transparency
				colGrad = defcolGrad;
				colGradDir = defcolGradDir;
			}
			if (colOpacity == -1 && defcolOpacity != -1 && defcolOpacity < 100)
			{
				col = defcol;
				colOpacity = defcolOpacity;
			}
		}
		// BrowserClass 2 gets a flat color only. If the default had a gradient, its base color
		// replaces an unset color.
		if (Parent.MainFrm.BrowserClass == 2 && (colGrad != -1 || (colOpacity != -1 && colOpacity < 100)) )
		{
			if (col == -1 && defcolGrad != -1) col = defcol;
			colGrad = -1;	//No gradients for this browser class
			colOpacity = -1;	//No transparency for this browser class
		}
		if (!flIDTag)
		{
			if (col != -1)
			{
				if (colGrad != -1)
					return Glb.GetWebGradient(col, colGrad, colGradDir);
				else if (colOpacity != -1 && colOpacity < 100)
					return "background-color:" + Glb.GetWebColor(col) + ";" + Glb.GetWebOpacity(colOpacity);
				else
					return "background-color:" + Glb.GetWebColor(col) + ((defcolGrad != -1 || defcolOpacity < 100) ? ";filter:none" : "");
			}
			else
			{
				if (colGrad != -1)
					return Glb.GetWebGradient(col, colGrad, colGradDir);
				else if (colOpacity != -1 && colOpacity < 100)
					return Glb.GetWebOpacity(colOpacity);
			}
		}
		else
		{
			if (col != -1)
			{
				// Compact tag form: "f" plus both colors and 1 for direction 2, or "b" plus the
				// first seven color characters and "f" plus a two-digit opacity ("f05") or "fn".
				if (colGrad != -1)
					return "f" + Glb.GetWebColor(col) + Glb.GetWebColor(colGrad) + ((colGradDir == 2) ? 1 : 0);
				else if (colOpacity != -1 && colOpacity < 100)
					return "b" + Glb.GetWebColor(col).substring(0, 7) + "f" + ((colOpacity < 10) ? "0" : "") + colOpacity;
				else
					return "b" + Glb.GetWebColor(col).substring(0, 7) + "fn";
			}
			else
			{
				if (colGrad != -1)
					return "f" + Glb.GetWebColor(col) + Glb.GetWebColor(colGrad) + ((colGradDir == 2) ? 1 : 0);
				else if (colOpacity != -1 && colOpacity < 100)
					return "f" + ((colOpacity < 10) ? "0" : "") + colOpacity;
			}
		}
		return "";
	}

	private String GetHeaderAlignStyle(int vis)
	{

		boolean flForm = (Parent.PanelMode == 1 || ((Flags & 0x10000) == 0) );
		boolean VertHdr = (Parent.PanelMode == 1 && (Flags & 0x400000) != 0) || (Parent.PanelMode == 0 && (Flags & 0x200000) != 0);
		int aln = Parent.VS.Alignment(vis, flForm ? 3 : 2);
		// Alignment 1 on numeric fields without a value list and without flag 0x800000
		// right-aligns vertical or list headers.
		if (aln == 1 && (VertHdr || !flForm) && Glb.ClassDT(DataType) == 1 && (Flags & 0x800000) == 0 && ValueList.size() == 0)
			return Glb.WebTextAlign(4, 2);	//Right align number headers
		else
			return Glb.WebTextAlign(aln, 2);
	}

	private boolean IsRightAligned(int nRow, boolean flForm)
	{
		int aln = 0;
		// nRow -1 asks about the header, using the field style. Any other row uses that row's
		// style.
		if (nRow == -1)
			aln = Parent.VS.Alignment(VisualStyle, flForm ? 3 : 2);
		else
			aln = Parent.VS.Alignment(GetVisualStyle(nRow), 1);
		// Alignment 1 resolves to 4 for numeric fields without flag 0x800000, otherwise to 2.
		if (aln == 1)
		{
			if (Glb.ClassDT(DataType) == 1 && (Flags & 0x800000) == 0)
				aln = 4;
			else
				aln = 2;
		}
		return (aln == 4);
	}

	public String toString()
	{
		return Header;
	}

	void GetClientMask(IDVariant vText, IDVariant vMask, IDVariant Value, String Mask, String Text, IDVariant vMaskType, boolean DynText, boolean VSMask)
	{
		//vMaskType Indicates the type of Mask ('D' - Date, 'N' - Numeric, 'A' - Alphanumeric)
		//Alpha masks, when VSMask = True, are padded with their last placeholder up to MaxLength
		//if DynText = true, the newly created Mask is NOT used to format the Text string.
		//'Text' always contains the Original text

		if (Parent.MainFrm.ParamsObj().UseClientMask)
		{
			// A non-empty mask that is part of "=<>" (such as ">" or "<") is handled even in
			// status 1 or when flag 0x800000 is set.
			if ((Parent.Status() != 1 && (Flags & 0x800000) == 0) || ("=<>".indexOf(Mask) != -1 && Mask.length() != 0))
			{
				switch (Glb.ClassDT(DataType))
				{
				case 1:
					StringBuffer sMask;
					vMaskType.set(new IDVariant("N"));
					if (Mask.length() > 0) vMask.set(new IDVariant(Mask));
					else switch(DataType)
					{
					case 1:
						vMask.set(IDL.Add(IDL.Replicate(new IDVariant("#"), new IDVariant(MaxLength-1)), new IDVariant("0")));
						break;
					case 2:
						vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultFloatMask));
						break;
					case 3:
						vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultCurrencyMask));
						break;
					case 4:
						vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultCurrencyMask));
						break;
					}
					// Fits the mask to the field's precision. For example, DataType 3, MaxLength
					// 5, vScale 2 and "#,###,##0.00" keep 5-2=3 integer placeholders ("##0.00").
					// DataType 2 leaves both limits at -1, so the mask is kept as it is.
					if (vMask.stringValue().length() != 0)
					{
						//Adapt Mask
						sMask = new StringBuffer(vMask.stringValue());
						int MaskPrecBefore = -1, MaskPrecAfter = -1, nci, mci, p;
						p = sMask.toString().indexOf(".");
						switch (DataType)
						{
						case 1:
							MaskPrecBefore = MaxLength;
							MaskPrecAfter = 0;
							break;
						case 3:
							MaskPrecBefore = MaxLength;
							MaskPrecAfter = vScale;
							break;
						case 4:
							MaskPrecBefore = MaxLength;
							if (p > -1) MaskPrecAfter = sMask.length() - p - 1;
							break;
						}

						//shorten precision before the comma
						mci = MaskPrecBefore - MaskPrecAfter;
						nci = 0;
						if (mci > 0)
						{
							if (p == -1) p = sMask.length();
							for (int z = p - 1; z >= 0; z--)
							{
								if ((sMask.charAt(z) == '0') || (sMask.charAt(z) == '#'))
								{
									nci++;
									if (nci == mci)
									{
										// Drops everything to the left of the mci-th placeholder,
										// counted from the decimal point, separators included.
										if (z > 0) sMask.delete(0, z);
										break;
									}
								}
							}
						}

						//shorten precision after the comma
						p = sMask.toString().indexOf(".");
						if (p > -1 && MaskPrecAfter >= 0)
						{
							mci = MaskPrecAfter;
							if (mci != 0)
							{
								nci = 0;
								for (int z = p + 1; z < sMask.length(); z++)
								{
									if ((sMask.charAt(z) == '0') || (sMask.charAt(z) == '#'))
									{
										nci++;
										if (nci == mci)
										{
											sMask.delete(z + 1, 9999);
											break;
										}
									}
								}
							}
							else sMask.delete(p, 9999);
						}
						vMask.set(new IDVariant(sMask.toString()));

						// The text is formatted with the adapted mask before its integer zeros
						// become '#', so the shown value keeps its zero padding.
						vText.set(IDL.Format(Value, vMask, Parent.MainFrm));
						for (int z = 0; z < sMask.length(); z++)
						{
							if (sMask.charAt(z) == '.') break;
							if (sMask.charAt(z) == '0') sMask.setCharAt(z, '#');
						}
						// The point position is saved before commas turn into points, so the two
						// swap: "#,##0.00" becomes "#.##0,00".
						if (!Parent.MainFrm.ParamsObj().UseDecimalDot)
						{
							p = sMask.indexOf(".");
							for (int z = 0; z < sMask.length(); z++)
								if (sMask.charAt(z) == ',') sMask.setCharAt(z, '.');
							if (p >= 0) sMask.setCharAt(p, ',');
						}
						vMask.set(new IDVariant(sMask.toString()));
					}
					else vText.set(new IDVariant(Text));
					break;
				case 2:
					vMaskType.set(new IDVariant("D"));
					if (Mask.length() > 0) vMask.set(new IDVariant(Mask));
					else
						switch(DataType)
						{
						case 6:
							vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultDateMask));
							break;
						case 7:
							vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultTimeMask));
							break;
						case 8:
							vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultDateMask + " " + Parent.MainFrm.ParamsObj().DefaultTimeMask));
							break;
						}
					if (vMask.stringValue().length() != 0)
						vText.set(IDL.Format(Value, vMask, Parent.MainFrm));
					else vText.set(new IDVariant(Text));
					break;
				case 3:
					vMaskType.set(new IDVariant("A"));
					sMask = new StringBuffer(Mask);
					if (Mask.equals(">"))
					{
						vText.set(new IDVariant(Text.toUpperCase()));
						vMask.set(new IDVariant(Mask));
					}
					else if (Mask.equals("<"))
					{
						vText.set(new IDVariant(Text.toLowerCase()));
						vMask.set(new IDVariant(Mask));
					}
					else if (Mask.length() > 0 && (IdxPanel <= 0 || (Flags & 1) == 0) )
					{
						//Get the mask
						int i, j;
						char l = sMask.charAt(sMask.length() - 1);
						// Padding uses the mask's last character, and only when it is a
						// placeholder. The mask is then cut to MaxLength.
						if (VSMask)
							if (l == 'A' || l == 'a' || l == '&' || l == '#' || l == '%')
								while (sMask.length() < MaxLength)
									sMask.append(l);
						if (sMask.length() > MaxLength)
							sMask.delete(MaxLength, 9999);

						//Get the text for the mask
						StringBuffer sText = new StringBuffer(sMask.toString());
						j = 0;
						boolean skipinit = true;
						for (i = 0; i < sText.length(); i++)
						{
							char ss = sText.charAt(i);
							if ( ss == 'A' || ss == 'a' || ss == '&' || ss == '#' || ss == '%')
							{
								if (j < Text.length())
								{
									sText.setCharAt(i, Text.charAt(j));
									j++;
									skipinit = false;
								}
								else
								{
									sText.delete(i, 9999);	//There are no more characters in the Original field
									break;
								}
							}
							else
							{
								if (skipinit && j < Text.length())
								{
									if (sText.charAt(i) == Text.charAt(j)) j++;
									else
									{
										j = 0;
										skipinit = false;
									}
								}
								else if (!skipinit && j < Text.length())
								{
									if (sText.charAt(i) == Text.charAt(j)) j++;
								}
								else
								{
									sText.delete(i, 9999);	//There are no more characters in the Original field
									break;
								}
							}
						}
						vText.set(new IDVariant(sText.toString()));
						vMask.set(new IDVariant(sMask.toString()));
					}
					else vText.set(new IDVariant(Text));
					break;
				}
				// With DynText the computed mask is still returned, but the text stays
				// unformatted.
				if (DynText) vText.set(new IDVariant(Text));
			}
			else
			{
				vText.set(new IDVariant(Text));
				vMask.set(new IDVariant(""));
			}
		}
		else
		{
			// Without client masks, status 1 or an empty mask leaves the original text, and no
			// mask is sent.
			if (Parent.Status() != 1 && Mask.length() > 0)
				vText.set(IDL.Format(Value, new IDVariant(Mask), Parent.MainFrm));
			else vText.set(new IDVariant(Text));
			vMask.set(new IDVariant(""));
		}

	}

	public String GetDTTCaption()
	{
		if (!Header.equals("")) return Header;
		else
		{
			// With no long header, the longer abbreviation wins, and ties go to the form one.
			if (AbbrHeaderList.length() > AbbrHeaderForm.length()) return AbbrHeaderList;
			else return AbbrHeaderForm;
		}
	}

	String GetIDToken(int n, int vi, int vidx, int l, int t, int w, int h)
	{
		return GetIDToken(n, vi, vidx, l, t, w, h, null);
	}
	String GetIDToken(int n, int vi, int vidx, int l, int t, int w, int h, String clsName)
	{
		Rect r = new Rect();
		r.Left = l;
		r.Top = t;
		r.Width = w;
		r.Height = h;
		Parent.VS.AdaptWebRect(vi, vidx, r, 0, Parent.MainFrm.BrowserClass, clsName);
		// n+48 turns 0 to 9 into the digit characters '0' to '9'. The rectangle is adapted by the
		// visual style before its four values are packed.
		return " \u00A7~"+(char)(n+48) + Int85(vi) + Int85(r.Left) + Int85(r.Top) + Int85(r.Width) + Int85(r.Height);
	}
	/**
	 * Packs n into two characters offset from '(' (code 40), base 85, so only 0 to 7224 (85*85-1)
	 * fit. For example, 100 gives 100/85=1 and 100%85=15, so ")7". Negative or larger values
	 * return "((", the same text as 0.
	 */
	private String Int85(int n)
	{
		if (n >= 7225 || n < 0) return "((";
		return "" + (char)((n / 85) + 40) + (char)((n % 85) + 40);
	}


	public void UpdateSubFrame()
	{
		// SubFrame below 1 means the field hosts no sub-frame.
		if (SubFrame < 1 || (((IDPanel)Parent).Parent == null)) return;
		AFrame sf = ((IDPanel)Parent).Parent.Frames[SubFrame];
		sf.Exposed = (IsVisible(0) && IsPresent());
		// A zero width marks an unsized frame. It gets the field's form size minus 20 once,
		// followed by the change notices.
		if (sf.Width == 0)
		{
			sf.Width = FormWidth - 20;
			sf.Height = FormHeight - 20;
			sf.RD3Change(2);
			sf.RD3Change(3);
		}
		if (sf.Content != null) sf.Content.set_Exposed(IsVisible(0) && IsPresent());
	}


	boolean IsReadOnly(int vsi, int nRow)
	{
		// Read-only is only ever reported when UseFK or UseRD3 is on. The checks run in order, and
		// the style flag 0x200000 lets an otherwise locked field be edited.
		if (Parent.MainFrm.ParamsObj().UseFK || Parent.MainFrm.ParamsObj().UseRD3)
		{
			if ((Flags & 1) == 0 || IdxPanel < 0) return false;
			// In status 1, rows after 0 are always editable.
			if (Parent.Status() == 1 && nRow > 0) return false;
			if (IdxPanel > 0 && Parent.Queries[IdxPanel].LKEParams == null) return false;
			if ((Parent.VS.Flags(vsi) & 0x200000) == 0) return true;
		}
		return false;
	}
}
