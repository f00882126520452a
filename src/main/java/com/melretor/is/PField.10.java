package com.melretor.is;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.doc.IDDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;

/// 
/// Field object for the element of a panel
/// 
public final class PField implements Serializable {
	/// 
	/// Parent panel
	/// 
	IDPanel Parent;
	
	/// 
	/// The index of the PField in the PField array
	/// 
	int Index;
	
	/// 
	/// The field guid
	/// 
	public String iGuid;
	
	/// 
	/// The panel number this field belongs to (-1 for static fields)
	/// 
	public int IdxPanel = -1; 
	
	/// 
	/// Field data type
	/// 
	int DataType;
	
	/// 
	/// Maximum allowed length
	/// 
	int MaxLength;
	
	/// 
	/// Combination of the visual flags
	/// 
	int iVisualFlags;
	
	/// 
	/// Position in the list view and size of the control
	/// 
	int ListLeft, ListTop, ListWidth, ListHeight;
	
	/// 
	/// Position in the form view and size of the control
	/// 
	int FormLeft, FormTop, FormWidth, FormHeight;
	
	/// 
	/// Frame number of the subframe (0 is none)
	/// 
	int SubFrame = 0;
	
	/// 
	/// Cell values of this field
	/// 
	PValue[] Values = new PValue[0];
	
	/// 
	/// Subforms assigned to the cells (null if not created yet)
	/// 
	Hashtable CellSubForms;
	
	/// 
	/// Group intervals
	/// 
	public ArrayList GroupIntervals = new ArrayList();
	
	/// 
	/// Color of text. -2 indicate's default one
	/// 
	public int ForeColor = -2;
	
	/// 
	/// Color of background. -2 indicate's default one
	/// 
	public int BackColor = -2;
        
	/// 
	/// Clientside font modifiers 
	/// 
	public String FontMod = "";
        
        /// 
	/// Clientside mask
	/// 
	public String Mask = "";
        
        /// 
	/// Cell alignment 
	/// 
	public int Alignment = -1;
        
        /// 
        /// Reset when the list layout of the field is resized
        /// 
        protected boolean UserChangedField = false;
        
        /// 
        /// If false there's no need to do the calculation of Mask and FontMod properties on RD3 side
        /// 
        protected boolean CalculateMask = true;
        
        /// 
        /// Whether the combo box allows multiple selection
        /// 
        protected boolean iMultiSelectionComboBox = true;
        
        /// 
        /// QBESep GetQBESep() support value
        /// 
        protected String iQBESep = null;
        
        /// 
        /// Flag to check if use textSelection Client method
        /// 
        protected boolean useTextSelection = false;
        
        /// 
        /// start position of the text selection to set clientside
        /// 
        protected int selStart = -1;
        
        /// 
        /// end position of the text selection to set clientside
        /// 
        protected int selEnd = -1;	
	
	
	/// 
	/// Set field size and position from a resize element
	/// 
	///<param name = "node">resize element</param>
	protected void RD3Resize(XMLNode node) {
		String t;
		t = node.GetAttribute("obn");
                // Only the "list" and "form" targets are handled; any other obn value leaves the
                // field unchanged. par1..par4 carry width, height, left and top in that order, and
                // Integer.parseInt throws NumberFormatException if one of them is not a whole
                // number.
                if (t.equals("list")) {
                    ListWidth = Integer.parseInt(node.GetAttribute("par1"));
                    ListHeight = Integer.parseInt(node.GetAttribute("par2"));
                    ListLeft = Integer.parseInt(node.GetAttribute("par3"));
                    ListTop = Integer.parseInt(node.GetAttribute("par4"));
                    // Only a list-layout resize clears UserChangedField; a form resize leaves it
                    // as it was.
                    UserChangedField = false;
                }
                if (t.equals("form")) {
                    FormWidth = Integer.parseInt(node.GetAttribute("par1"));
                    FormHeight = Integer.parseInt(node.GetAttribute("par2"));
                    FormLeft = Integer.parseInt(node.GetAttribute("par3"));
                    FormTop = Integer.parseInt(node.GetAttribute("par4"));
                }
	}
	
	
	/// 
	/// Clear LastModified flag for all cell values
	/// 
        public void ClearLastValue(){
            // Static fields (IdxPanel -1) have no per-row values, so there is nothing to clear.
            if (IdxPanel != -1)
                for (int i=0; i<Values.length; i++)
                    Values[i].LastModified=false;
        }
	
	/// 
	/// Get a bit flag indicating if the specified property is active
	/// 
	///<param name = "Flag">The flag to test.</param>
	public boolean VisualFlag(int Flag) {
                return (iVisualFlags & Flag) != 0;
	}
        public void set_VisualFlag(int Flag, boolean Value) { 
	    // Acts only when the bits actually change, so setting a flag to its current state sends no
	    // RD3Change(56) and does not notify the panel again.
	    if ((iVisualFlags & Flag) != (Value ? Flag : 0)) {
                iVisualFlags = (iVisualFlags & ~Flag) | (Value ? Flag : 0);
                RD3Change(56);
                // Flag 4 mirrors its state into the panel's super-active bookkeeping. Clearing
                // flag 16 also drops this field's activator entry by passing -1.
                if (Flag == 4)
                    Parent.SetFieldSuperActive(Index, Value);
                if (Flag == 16 && !Value)
                    Parent.SetFieldActivator(Index, -1);
            }
	}
        
        public boolean MultiSelectionComboBox(){
            return iMultiSelectionComboBox;
        }
        public void set_MultiSelectionComboBox(boolean value){
            if (iMultiSelectionComboBox != value) {
                iMultiSelectionComboBox = value;
                RD3Change(58);
	    }
        }
	
	/// 
	/// Checks if the field is bound to a given dataobject concept
	/// 
	///<param name = "Concept">The name of the concept.</param>
        public boolean HasConcept(String Concept) {
                // On a non-DO panel, only "DO_ID" can match, and only for a field with DataType 12
                // and MaxLength 20.
                if (!Parent.IsDO())
                    return (Concept.equals("DO_ID") && DataType == 12 && MaxLength == 20);
	
                // On a DO panel, only fields of panel 0 are checked against the document's
                // properties.
                if (IdxPanel != 0)
                    return false;
                IDDocument d = Parent.bQueries(0).DocTempl;
                // With no template document, the master table class is created by name in the main
                // component's namespace. Any failure is swallowed and leaves d null, so the
                // component search below runs.
                if (d == null) try {
                    Object obj = Class.forName((Parent.MainFrm.CompNameSpace!=null?Parent.MainFrm.CompNameSpace+".":"")+Parent.bQueries(0).MstTableName).newInstance();
                    if (obj instanceof IDDocument) d = (IDDocument) obj;
                    if (d!=null) d.SetMainFrm(Parent.MainFrm, Parent.IMDB);
                } catch (Exception e) {
                }	
                if (d == null) {
                    //  Look for the document class in the other components
                    WebEntryPoint cmp;
                    ListIterator pos = Parent.MainFrm.CompList.listIterator();
                    // The first component whose namespace yields an IDDocument wins, and that
                    // document is bound to that component rather than to the main form.
                    while (pos.hasNext()) {
                        cmp = (WebEntryPoint)pos.next();
                        try {
                            Object obj = Class.forName(cmp.CompNameSpace+"."+Parent.bQueries(0).MstTableName).newInstance();
                            if (obj instanceof IDDocument) d = (IDDocument) obj;
                            if (d!=null) {d.SetMainFrm(cmp, cmp.IMDB); break;}
                        } catch (Exception e) {}
                    }				
                }
                // A property index of 0 or less counts as not bound, so the result is false.
                if ((d != null) && GetDOIdx(d) > 0)
                        return Concept.equals(d.GetMD().GetProp(GetDOIdx(d)).Concept);
                else
                        return false;
	}
        
        public String GetQBESep() {
            // Cached on first use, because HasConcept may create a document through reflection. A
            // concept change after the first call is not reflected. DO_ID fields use a space as
            // separator and all others use ";".
            if (iQBESep == null) {
                if (this.HasConcept("DO_ID"))
                    iQBESep = " ";
                else
                    iQBESep = ";";
            }
            return iQBESep;
        }
	
	/// 
	/// Sets a subform for static fields or one of the subforms of the grid for a dynamic field
	/// 
	///<param name = "NewForm">The subform to assign to this cell or field</param>
	///<param name = "IsStatic">True to use the title cell form or false to use a row.</param>
	///<param name = "Layout">For static field; list(0) or form(1) layout of the field to involve in the sub-form change; default = current visualization mode</param>
	///<param name = "RowNumber">For dynamic fields ; if != -1then will use the row form; if = -1 default is current row, for IsStatic = true default is the title subform</param>
	public void SetSubForm(WebForm newForm, boolean IsStatic, int Layout, int RowNumber) {	
	    //  Controllo che tipo di field è
	    if (IsStatic != (IdxPanel == -1)) {
                // A static field needs IsStatic true and a dynamic field needs it false. On a
                // mismatch the message is logged and nothing changes.
                if (IdxPanel != -1)
                    Parent.MainFrm.DTTObj.AddMsg(2, iGuid, 78, "PField.SetSubForm", "Field "+Parent.GetDTTCaption()+"."+GetDTTCaption()+": can't add a sub-form inside a non-static field. Use the SetValueSubForm method instead");
                else
                    Parent.MainFrm.DTTObj.AddMsg(2, iGuid, 78, "PField.SetSubForm", "Field "+Parent.GetDTTCaption()+"."+GetDTTCaption()+": can't add a sub-form inside a static field. Use the SetLabelSubForm method instead");
                return;
	    }
            // The defaulted RowNumber is 1-based. ValidatingRow and AttR are 0-based, so AttR 4
            // gives row 5, which is Values[4].
            if (IsStatic && Layout == -1)
                Layout    = Parent.PanelMode;
	    else if (!IsStatic && RowNumber == -1)
                RowNumber = (Parent.ValidatingRow>-1 ? Parent.ValidatingRow : Parent.AttR)+1;
            // A null form detaches whatever subform is on the title, or on the target row.
            if (null == newForm) {
                //  Rimuovo il subform
                if (IsStatic) Parent.SetSubFrame(Index, 0);
                else SetSubFrame(RowNumber, null);
                return;
            }
            //  Cerco se il form è già inserito in un frame...
            AFrame fr; int i, oldRow;
            // Frame 0 is skipped because SubFrame 0 means no subframe.
            for (i = 1; i<((IDPanel)Parent).Parent.Frames.length; i++) {
                fr = ((IDPanel)Parent).Parent.Frames[i];
                if ((fr.Content instanceof ASubForm) && (((ASubForm)fr.Content).pSubForm == newForm)) {
                    // For a dynamic field, the row that already shows this form is found by
                    // matching the SubForm property of each cell against the subform's RD3 ident.
                    // If it is on another row it is moved, so one form is never on two rows.
                    if (!IsStatic) {
                        ASubForm suf = (ASubForm)fr.Content;
                        ////  Recupero la riga
                        oldRow = -1;
                        PValue pv; IDVariant pr;
                        for (int j = 0; j<Values.length; j++) {
                            pv = Values[j];
                            ////  Recupero l'elemento custom
                            pr = (IDVariant)pv.iCustomElement.Property("SubForm");
                            if (pr != null && pr.stringValue().equals(suf.GetRD3Ident())) {
                                oldRow = j+1;
                                break;
                            }
                        }
                        if (oldRow!=RowNumber) {
                            ////  Se era inserito su una riga precedente lo rimuovo
                            if (oldRow != -1) SetSubFrame(oldRow, null);
                            SetSubFrame(RowNumber, suf);
                        }
                    } else
                        Parent.SetSubFrame(Index, i);
                    return;
                }
            }
            //  Se il form non è ancora inserito
            AFrame[] oldFrames = ((IDPanel)Parent).Parent.Frames;
            ((IDPanel)Parent).Parent.Frames = new AFrame[oldFrames.length+1];
            System.arraycopy(oldFrames, 0, ((IDPanel)Parent).Parent.Frames, 0, oldFrames.length);
            // The frames array grows by one, and the new frame takes the last index, which is also
            // the one stored in SubFrame for static fields.
            AFrame newFr = new AFrame(((IDPanel)Parent).Parent.Frames.length-1);
            ((IDPanel)Parent).Parent.Frames[((IDPanel)Parent).Parent.Frames.length-1] = newFr;
            newFr.Parent = ((IDPanel)Parent).Parent;
            // The frame starts hidden and marked as new, so the client only creates it.
            newFr.FrHidden = true;
            newFr.RD3NewObj = true;
            ASubForm sf = new ASubForm(((IDPanel)Parent).Parent);
            newFr.Content = sf;
            sf.FrIndex = newFr.Index;
            // Layout 0 takes the list size and any other value takes the form size. A dynamic
            // field keeps the Layout passed in, so -1 gives the form size.
            sf.Height = ((Layout==0)?ListHeight:FormHeight);
            sf.Width = ((Layout==0)?ListWidth:FormWidth);
            sf.Init(newForm, newForm.MainFrm);
            if (IsStatic)
                Parent.SetSubFrame(Index, ((IDPanel)Parent).Parent.Frames.length-1);
            else 
                SetSubFrame(RowNumber, sf);					
	}
	
	/// 
	/// Gets the subforms assigned to a field or one of it's cells.
	/// 
	///<param name = "IsStatic">True to get the title subform or false to get the dynamic row subform.</param>
	///<param name = "RowNumber">The dynamic row subform postion; -1 means current row. It will be ignored if IsStatic is true or for static fields.</param>
	public WebForm GetSubForm(boolean IsStatic, int RowNumber) {
	    //  Controllo che tipo di field è
	    if (IsStatic != (IdxPanel == -1)) {
                if (IdxPanel != -1)
                    Parent.MainFrm.DTTObj.AddMsg(2, iGuid, 78, "PField.SetSubForm", "Field "+Parent.GetDTTCaption()+"."+GetDTTCaption()+": can't add a sub-form inside a non-static field. Use the GetValueSubForm method instead");
                else
                    Parent.MainFrm.DTTObj.AddMsg(2, iGuid, 78, "PField.SetSubForm", "Field "+Parent.GetDTTCaption()+"."+GetDTTCaption()+": can't add a sub-form inside a static field. Use the GetLabelSubForm method instead");
                return null;
	    }
	    if (!IsStatic && RowNumber == -1)
                RowNumber = (Parent.ValidatingRow>-1 ? Parent.ValidatingRow : Parent.AttR)+1;
	    AFrame fr = null;
            if (IsStatic) {
                // Every null return means no subform: wrong field kind, no subframe, row outside
                // 1..NumRows, no map yet, or no entry for the cell.
                if (SubFrame == 0) return null;
                fr = ((IDPanel)Parent).Parent.Frames[SubFrame];
            } else {
                if (RowNumber<1 || RowNumber>Parent.NumRows) return null;
                if (CellSubForms == null) return null;
                //  Recupero l'elemento custom
                PValue pv = Values[RowNumber-1];
                ASubForm sf = (ASubForm)CellSubForms.get(pv.GetRD3Ident());
                if (sf == null) return null;
                // This is not a pure getter. It also makes sure the cell uses the subform content
                // class and that its SubForm property matches the stored subform's ident.
                SetCustomContentCls("", "CustomElementSubForm");
                //  Recupero l'elemento custom
                IDVariant pr = (IDVariant)pv.iCustomElement.Property("SubForm");
                if (pr == null || !pr.stringValue().equals(sf.GetRD3Ident()))
                    pv.iCustomElement.set_Property("SubForm", new IDVariant(sf.GetRD3Ident()));
                fr = ((IDPanel)Parent).Parent.Frames[sf.FrIndex];
            }
            if ((fr!=null) && (fr.Content instanceof ASubForm))
                return ((ASubForm)fr.Content).GetIntForm();
            else
                return null;
	}		
	
	/**
	 * RowNumber is 1-based. The cell subform map is keyed by the cell's RD3 ident, and passing
	 * null clears the property to an empty variant and removes the map entry.
	 */
	public void SetSubFrame(int RowNumber, ASubForm SubForm) {
            SetCustomContentCls("", "CustomElementSubForm");
            PValue pv = Values[RowNumber-1];
            if (SubForm != null)
                pv.iCustomElement.set_Property("SubForm", new IDVariant(SubForm.GetRD3Ident()));
            else {
                pv.iCustomElement.set_Property("SubForm", new IDVariant());
            }
            if (SubForm != null) {
                if (CellSubForms == null) CellSubForms = new Hashtable();
                CellSubForms.put(pv.GetRD3Ident(), SubForm);
            } else
                if (CellSubForms != null) CellSubForms.remove(pv.GetRD3Ident());
	}
        
        /// 
	/// Group interval
	/// 
	class GroupInterval implements Serializable {
		/// 
		/// Min value
		/// 
		public IDVariant Min;
		
		/// 
		/// Max value
		/// 
		public IDVariant Max;
		
		/// 
		/// Associated label
		/// 
		public IDVariant Label;
		
		/// 
		/// Constructor
		/// 
		public GroupInterval(IDVariant min, IDVariant max, IDVariant label){
			// Both bounds are inclusive and are compared with IDVariant.compareTo.
			Min = min;
			Max = max;
			Label = label;
		}
	}
	
	/// 
	/// Add a group interval
	/// 
	///<param name = "Min">The min value + timestamp, double or string value (included in interval)</param>
	///<param name = "Max">The max value + timestamp, double or string value (included in interval)</param>
	///<param name = "Label">The corresponding group label</param>
	public void AddGroupInterval(IDVariant min, IDVariant max, IDVariant label) {
		GroupInterval gi = new GroupInterval(min, max, label);
		GroupIntervals.add(gi);
	}
	
	/// 
	/// Resets all group intervals
	/// 
	public void ResetGroupIntervals() {	
		GroupIntervals.clear();
	}
	
	/// 
	/// Returns a group's interval label, if one is found in the GroupIntervals table
	/// *  if UseAutomaticLabels returns an automatic label for date fields and the initial letter for text fields
        ///  *  if UseAutomaticLabels returns numeric fields labels built as GRPLB:k (k= k-th group)
	/// 
	public IDVariant GetGroupLabel(IDVariant value, boolean lookup, PListGroup actGroup, Boolean LastField) {
		GroupInterval gi;
		int i;
		
		// Explicit intervals are checked in insertion order, and the first one containing the
		// value gives the label. When intervals overlap, the earlier one wins.
		for (i=0; i<GroupIntervals.size(); i++) {
			gi  = (GroupInterval)GroupIntervals.get(i);
			if ((value.compareTo(gi.Min) >= 0) && (value.compareTo(gi.Max) <= 0))
				return gi.Label;
		}
		// Automatic labels need visual flag 2 and apply only to the last grouping field. Otherwise
		// the value itself is returned.
		if (UseAutomaticLabels() && LastField) {
                    if ((DataType == 6) || (DataType == 8)) {
                        // A date-type field whose value is not of variant type 3 is returned
                        // unchanged.
                        if (value.Type != 3)
                            return value;
                        //  Automatic date interval label
                        if (IDL.GetDate(value).equals(IDL.Today()))
                            return new IDVariant(Parent.MainFrm.RTCObj.GetConst("982BE4E3-A288-4AD4-A4D6-426F4E62BEDB", "Oggi", false));
                        else if (IDL.GetDate(value).equals(IDL.DateAdd(new IDVariant("d"), new IDVariant((long)-1), IDL.Today())))
                            return new IDVariant(Parent.MainFrm.RTCObj.GetConst("8052BA86-1C6A-4268-BABA-28CA9E6F94E7", "Ieri", false));
                        else if (IDL.GetDate(value).equals(IDL.DateAdd(new IDVariant("d"), new IDVariant((long)1), IDL.Today())))
                            return new IDVariant(Parent.MainFrm.RTCObj.GetConst("A4E7F53D-043D-435F-8089-E1C6495A13B0", "Domani", false));
                        else if (!IDL.Year(value).equals(IDL.Year(IDL.Today()))) {
                            // For a year difference, a value two years back gives "2" plus the
                            // plural "years ago" text. A value one year ahead gives "in 1" plus
                            // the singular text.
                            int diff = IDL.Year(IDL.Today()).intValue() - IDL.Year(value).intValue();
                            if (diff > 0)
                                return new IDVariant(Integer.toString(diff) +  (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("3E2037C7-3712-42C7-975A-12EC4F99C15F", " anno fa", false) : Parent.MainFrm.RTCObj.GetConst("1DFEBB1D-F287-4720-9919-EA6F53B67F4D", " anni fa", false)));
                            else {
                                diff = Math.abs(diff);
                                return new IDVariant(Parent.MainFrm.RTCObj.GetConst("794F8147-A11A-45BA-BA8E-BD91023786B1", "Fra ", false) + Integer.toString(diff) + (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("1EB8E8FD-6881-4748-86A7-B9445B654575", " anno", false) : Parent.MainFrm.RTCObj.GetConst("585A5B58-FF3B-460D-ADDF-5509B131314E", " anni", false)));
                            }
                        } else if (!IDL.Month(value).equals(IDL.Month(IDL.Today()))) {
                            // Months are compared only within the same year, so month 3 against
                            // current month 5 gives diff 2.
                            int diff = IDL.Month(IDL.Today()).intValue() - IDL.Month(value).intValue();
                            if (diff > 0)
                                return new IDVariant(Integer.toString(diff) +  (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("7E17BDA7-3102-4781-9B37-60B94EFE8DE5", " mese fa", false) : Parent.MainFrm.RTCObj.GetConst("D354B2CC-3B66-4AA6-AEBA-3BB5A90C16C6", " mesi fa", false)));
                            else {
                                diff = Math.abs(diff);
                                return new IDVariant(Parent.MainFrm.RTCObj.GetConst("794F8147-A11A-45BA-BA8E-BD91023786B1", "Fra ", false) + Integer.toString(diff) + (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("4EA2817C-F2F0-45AC-992F-466A670C5920", " mese", false) : Parent.MainFrm.RTCObj.GetConst("A1B47221-170D-4F68-85BF-E62D129F9D41", " mesi", false)));
                            }	
                        } else if (!IDL.Week(value).equals(IDL.Week(IDL.Today()))) {
                            int diff = IDL.Week(IDL.Today()).intValue() - IDL.Week(value).intValue();
                            if (diff > 0)
                                return new IDVariant(Integer.toString(diff) +  (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("D6B70782-C74E-4F3A-B0DB-FCFFF3B198F7", " settimana fa", false) : Parent.MainFrm.RTCObj.GetConst("2D3E27ED-49E1-49FD-B088-2240F7D06260", " settimane fa", false)));
                            else {
                                diff = Math.abs(diff);
                                return new IDVariant(Parent.MainFrm.RTCObj.GetConst("794F8147-A11A-45BA-BA8E-BD91023786B1", "Fra ", false) + Integer.toString(diff) + (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("58F52C18-8170-4126-9607-F7CE9B8BF763", " settimana", false) : Parent.MainFrm.RTCObj.GetConst("B6AC70E1-6090-44C6-9C14-CD4284590EB7", " settimane", false)));
                            }	
                        }
                    }
                    // A date in the current week matches none of the cases above. It then falls
                    // through these non-date checks and is returned as is.
                    if (((DataType == 5) || (DataType == 12)) && !lookup) {
                        //  Automatic text initial label
                        return new IDVariant((value.stringValue().length()>0)?value.stringValue().substring(0,1).toUpperCase():"("+Parent.MainFrm.RTCObj.GetConst("5C9238CA-6E6E-4844-843D-7C49454664A1", "vuoto", true)+")");
                    }
                    if (((DataType == 3) || (DataType == 2) || (DataType == 1) || (DataType == 4)) && !lookup) {
                        if (actGroup==null) {
                            return new IDVariant("GRPLB:1");
			} else {
                            int prgrp;
                            // A numeric group may hold about a tenth of the panel's rows. With 95
                            // rows, card is 9. With fewer than 10 rows, card is 0, so every new
                            // distinct value starts a new group.
                            double card = Math.floor(Parent.GetNumRows()/10.0);
                            // A value equal to the group's last value stays in that group, so
                            // equal values are never split across groups.
                            if (value.equals(actGroup.Last))
                                return actGroup.iLabel;
                            if (actGroup.Count() >= card) {
                                try {					
                                    // substring(6) skips the 6-character "GRPLB:" prefix, so
                                    // "GRPLB:3" becomes "GRPLB:4". If parsing fails, the current
                                    // label is kept.
                                    prgrp = Integer.parseInt(actGroup.iLabel.stringValue().substring(6));
                                    return new IDVariant("GRPLB:"+(prgrp+1));							
				} catch (Exception e) {									
                                    return actGroup.iLabel;
				}
                            } else
                                return actGroup.iLabel;
			}
                    }
		}
		
		return value;
	}
	
	/// 
	/// Gets a bit flag indicating if the field uses automatic labels.
	/// 
	///<param>a value indicating the use of automatic labels</param>
	public boolean UseAutomaticLabels() {
		return ((iVisualFlags & 2) > 0);
	}
	
	/// 
	/// Sets the BackgroundColor of the current cell while a row is being validated,
	/// otherwise of the whole field.
	/// 
	/// void =(INTEGER NewValue)
	void SetBackgroundColor(int NewColor) {
            // During row validation a dynamic field changes only the validating cell, indexed
            // 0-based into Values, and sends no RD3Change. Static fields always change at field
            // level, and only when the value differs.
            if (Parent.ValidatingRow!=-1 && IdxPanel!=-1)
                Values[Parent.ValidatingRow].BackColor = NewColor;
            else if (BackColor != NewColor) {
                BackColor = NewColor;
                RD3Change(59);
            }
	}
	
	/// 
	/// Sets the ForegroundColor (Forecolor) of the current cell while a row is being validated,
	/// otherwise of the whole field.
	/// 
	/// void =(INTEGER NewValue)
	void SetForegroundColor(int NewColor) {
            if (Parent.ValidatingRow!=-1 && IdxPanel!=-1)
                Values[Parent.ValidatingRow].ForeColor = NewColor;
            else if (ForeColor != NewColor) {
                ForeColor = NewColor;
                RD3Change(60);
            }
	}
        
        /// 
	/// Sets the FontModifiers of the current cell while a row is being validated,
	/// otherwise of the whole field.
	/// 
	/// void =(STRING NewValue)
	void SetFontModifiers(String NewValue) {
            if (Parent.ValidatingRow!=-1 && IdxPanel!=-1)
                Values[Parent.ValidatingRow].FontMod = NewValue;
            else if (!FontMod.equals(NewValue)) {
                FontMod = NewValue;
                RD3Change(61);
            }
	}
        
        /// 
	/// The value of this property alters the clientside mask of the current field.
        /// The usage of this property inside the validate method sets the mask only for the
        /// current cell.
	/// 
	/// void =(STRING NewValue)
	void SetMask(String NewValue) {
            if (Parent.ValidatingRow!=-1 && IdxPanel!=-1) {
                // A per-cell mask turns mask calculation on again so the cell's mask is evaluated.
                Values[Parent.ValidatingRow].DynMask = NewValue;
                this.CalculateMask = true;
            } else if (!Mask.equals(NewValue)) {
                Mask = NewValue;
                // Once the panel has a status, its cached RD3 output is reset so the new field
                // mask is applied.
                if (Parent.Status()>0)
                    Parent.ResetRD3Cache();
                RD3Change(62);
                this.CalculateMask=true;
            }
	}
        
        /// 
	/// The value of this property alters the Alignment of the current field.
        /// The usage of this property inside the validate method sets the alignment only for the
        /// current cell.
	/// 
	/// void =(INTEGER NewValue)
	void SetAlignment(int NewValue) {
            if (Parent.ValidatingRow!=-1 && IdxPanel!=-1)
                Values[Parent.ValidatingRow].Alignment = NewValue;
            else if (Alignment != NewValue) {
                Alignment = NewValue;
                RD3Change(63);
            }
	}
        
        public boolean UseTextSelection() {
            return useTextSelection;
        }
        public void set_UseTextSelection(boolean use) {
            useTextSelection = use;
        }
    
        public int SelStart(){
            return selStart;
        }
    
        public int SelEnd(){
            return selEnd;
        }
}
