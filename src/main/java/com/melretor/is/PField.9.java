package com.melretor.is;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.XMLNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A field of an IDPanel. It holds layout for list view (index 0) and form view (index 1), status
 * flags and values, and emits them as RD3 XML attributes.
 */
public final class PField implements Serializable {

	String Image = "";
	int ImageResMode=1;

	IDPanel Parent; //Containing panel
	int Index; //The field's index
	int VisualStyle; //Visual style's index (MainFrm.VisualStyleList)
	int Flags; //Field status flags
	String Header = ""; //Field title
	String AbbrHeaderList = ""; //Field abbreviated title for list view
	String AbbrHeaderForm = ""; //Field abbreviated title for form view
	String Tooltip = "";
	int Page; //The page this field belongs to, if any (0 means none)
	int Group; //The group this field belongs to (-1 means none)
	public int IdxPanel=-1; //The panel this field belongs to
	int DataType;
	int MaxLength;
	int vScale;

	LinkedList ValueList=new LinkedList(); //Value list items of this field

	int iVisualFlags;  //Field's visual flags

	int ListLeft, ListTop, ListWidth, ListHeight; //Dim and pos for list view
	int FormLeft, FormTop, FormWidth, FormHeight; //Dim and pos for form view
	int FormNumRow, ListNumRow;
	int SortMode; //Forced sort order
	int SortFld=-1;
	String LastQBE="";
	boolean QBEEnabled=true;
	int SubFrame=0;
	int CmdIdx=0;
	int HResMode[]=new int[2], VResMode[]=new int[2]; //Resize mode for list and form view
	int HeaderSize[]=new int[2]; //Header size for list and form view
	PValue Values[]=new PValue[0]; //Values associated to field
	PQuery QueryValueSource; //Query used as value source for the field's combobox
	boolean Unbound=false;
	boolean CauseValidation=true;
	int EditorType=0;
	String ActImg=null;
	int ActWidth=-9999;

	int PosDimPerc[]; //Position and dimension as percentages (null if not set)

	ArrayList FontList;
	ArrayList ColorList;
	ArrayList TokenList; //Token list: permits to change string representation of field values, both in grid and form
	int iToolCommandEnabled=-1; //-1 means default
	String iDefaultFormatting = "";
	public int ForeColor = -2;
	public int BackColor = -2;
	public String FontMod = "";
	public String Mask = "";
	public int Alignment = -1; //-1:undefined
	protected boolean UseHilight=false;
	protected String iWaterMark="";
	public String iBadge="";
	public String iClassName;
	public String QBEComboFilterValue=null;
	public String QBEFilterPopup=null;
	public boolean iRowBreakBefore=false;

	/**
	 * Writes the single RD3 property selected by idx onto t. When nodef is true, a value equal to
	 * its default is skipped, so only differences are sent. When false, every property is written,
	 * defaults included.
	 */
	private void SetRD3Property(int idx, XMLNode t, boolean nodef) {
		switch (idx) {
		case 0: // idx
			// Only in full mode. This builds the value list for the QBE filter popup from
			// whichever source applies. The filter text is wrapped in a temporary PValue that
			// reuses the index of the first value.
			t.SetAttribute("idx", Integer.toString(Index));
			break;
		case 1: // vis
			{ if (((Flags&2)==0) || !nodef) {
			t.SetAttribute("vis", (((Flags&2))!=0)?"1":"0") ;} }
			break;
		case 2: // ena
			{
			boolean e =((Flags&1)!=0);
			// A lookup panel (IdxPanel > 0) whose query has no LKEParams is always sent as
			// disabled, whatever bit 1 says.
			if ( ((IdxPanel>0) && (Parent.Queries[IdxPanel].LKEParams==null))) e =false;
			if (!e || !nodef) {
			t.SetAttribute("ena", e?"1":"0"); }
			break; }
		case 3: // sty
			{t.SetAttribute("sty", Integer.toString( Parent.MainFrm.VisualStyleList.GetTrueIdx(VisualStyle)));}
			break;
		case 4: // lli
			{ if (((Flags&0x00010000)==0) || !nodef) {
			t.SetAttribute("lli", (((Flags&0x00010000))!=0)?"1":"0") ;}}
			break;
		case 5: // act
			{ if (((Flags&0x00001000)!=0) || !nodef) {
			t.SetAttribute("act", (((Flags&0x00001000))!=0)?"1":"0");} }
			break;
		case 6: // opt
			{if (((Flags&0x00004000)==0) || !nodef) {
			t.SetAttribute("opt",(((Flags&(1<<14))!=0)?"1":"0"));} }
			break;
		case 7: // img
			{if ( (Image.length()!=0) || !nodef) {
			t.SetAttribute("img", Image); }}
			break;
		case 8: // hdr
		{
			// A non-empty field Mask overrides the visual style's mask. The mask is applied to the
			// header only when IdxPanel is negative.
			String msk=Mask.equals("")?Parent.VS.Mask(VisualStyle):Mask;
			String hdr;
			if((msk.length()>0)&&(IdxPanel<0))
				hdr=IDL.Format(new IDVariant(Header),new IDVariant(msk),Parent.MainFrm).stringValue();
			else
				hdr=Header;
			
			if((hdr.length()!=0) || !nodef) {
				t.SetAttribute("hdr", hdr);
			}
		}
			break;
		case 9: // tip
			{if ((Tooltip.length()>0) || !nodef) {
			 t.SetAttribute("tip", Tooltip); }}
			break;
		case 10: // pag
			{if ((Page!=0) || !nodef) {

			t.SetAttribute("pag", Integer.toString(Page)) ;} }
			break;
		case 11: // gru
			{ if (!((Group==-1) && nodef)) {
			  // A Group of -1 writes nothing even in full mode, so "gru" only ever carries a real
			  // group ident.
			  if (Group!=-1)
				t.SetAttribute("gru", ""+Parent.Groups[Group].GetRD3Ident() );}}
			break;
		case 12: // dat
			{t.SetAttribute("dat", Integer.toString(DataType ));}
			break;
		case 13: // max
			{if ((MaxLength!=255) || !nodef) {
			t.SetAttribute("max", Integer.toString(MaxLength) );} }
			break;

		case 14: // smo
			{	if( (SortMode!=0) || !nodef) {
				t.SetAttribute("smo", Integer.toString(SortMode) );

				// "gro" is written only together with "smo" and only under list QBE. It repeats
				// the sort mode for a field in the grouping list while grouping is enabled and
				// shown, and is otherwise "0".
				if(Parent.UseListQBEEnabled())	{
					if((Parent.GroupingList.indexOf(this)>=0) && Parent.GroupingEnabled() && Parent.ShowGroups())
						t.SetAttribute("gro", Integer.toString(SortMode) );
					else
					    t.SetAttribute("gro", "0");
				}
				}}
			break;

		case 15: // inl
			{if( ((Flags&0x00020000)==0) || !nodef) {
			t.SetAttribute("inl", ((Flags&0x00020000)!=0)?"1":"0" );} }
			break;
		case 16: //lih
			{if(  (AbbrHeaderList.length()!=0) || !nodef) {
			t.SetAttribute("lih",AbbrHeaderList ); }}
			break;
		case 17: // hdl
			{if(  ((Flags&0x00080000)!=0) || !nodef){
			// The value is inverted: "1" when bit 0x00080000 is clear. The same holds for "hdf"
			// with 0x00100000 and "acd" with 0x01000000.
			t.SetAttribute("hdl",((Flags&0x00080000)==0)?"1":"0");}}
			break;
		case 18: // hla
			{if( ((Flags&0x00200000)!=0) || !nodef){
			t.SetAttribute("hla", ((Flags&0x00200000)!=0)?"1":"0" );} }
			break;
		case 19: // lle
			{if((ListLeft!=0) || !nodef) {
			t.SetAttribute("lle", Integer.toString(ListLeft) );} }
			break;
		case 20: // lto
			{if( (ListTop!=0) || !nodef) {
			t.SetAttribute("lto", Integer.toString(ListTop) );} }
			break;
		case 21: // lwi
			{if((ListWidth!=0) || !nodef) {
			t.SetAttribute("lwi", Integer.toString(ListWidth) );} }
			break;
		case 22: // lhe
			{if((ListHeight!=0) || !nodef) {
			t.SetAttribute("lhe", Integer.toString(ListHeight) );} }
			break;
		case 23: // lnr
			{if((ListNumRow!=0) || !nodef) {
			t.SetAttribute("lnr", Integer.toString(ListNumRow) );}}
			break;
		case 24: // lhr
			{if((HResMode[0]!=1) || !nodef) {
			t.SetAttribute("lhr",Integer.toString(HResMode[0]) );} }
			break;
		case 25: // lvr
			{if( (VResMode[0]!=1) || !nodef) {
			t.SetAttribute("lvr", Integer.toString(VResMode[0]) );} }
			break;
		case 26: // lhs
			{if((((HeaderSize[0]!=0)&&(((Flags&0x00020000)==0)||((Flags&0x00010000)==0))) || !nodef)) {
			t.SetAttribute("lhs",Integer.toString(HeaderSize[0]) ); }}
			break;
		case 27: // inf
			{if (((Flags&0x00040000)==0) || !nodef) {
			t.SetAttribute("inf",((Flags&0x00040000)!=0)?"1":"0" );} }
			break;
		case 28: // foh
			{ if((AbbrHeaderForm.length()!=0) || !nodef) {
				t.SetAttribute("foh",AbbrHeaderForm );}
				break; }
		case 29: // hdf
			{if(((Flags&0x00100000)!=0) || !nodef) {
			t.SetAttribute("hdf", ((Flags&0x00100000)==0)?"1":"0" );}
				break;}
		case 30: // hfa
			{if(((Flags&0x00400000)!=0) || !nodef) {
			t.SetAttribute("hfa", ((Flags&0x00400000)!=0)?"1":"0" );}
				break;}
		case 31: // fle
			{if((FormLeft!=0) || !nodef) {
			t.SetAttribute("fle",Integer.toString(FormLeft) );}
				break;}
		case 32: // fto
			{if((FormTop!=0) || !nodef) {
			t.SetAttribute("fto", Integer.toString(FormTop) );}
				break;}
		case 33: // fwi
			{if((FormWidth!=0) || !nodef) {
				t.SetAttribute("fwi", Integer.toString(FormWidth) );} }
				break;
		case 34: // fhe
			{if((FormHeight!=0) || !nodef) {
			t.SetAttribute("fhe", Integer.toString(FormHeight) );} }
			break;
		case 35: // fnr
			{if ((FormNumRow!=0) || !nodef) {
			t.SetAttribute("fnr",Integer.toString(FormNumRow) );} }
			break;
		case 36: // fhr
			{ if((HResMode[1]!=1) || !nodef) {
			t.SetAttribute("fhr",Integer.toString(HResMode[1]) );} }
			break;
		case 37: // fvr
			{ if ((VResMode[1]!=1) || !nodef) {
			t.SetAttribute("fvr",Integer.toString(VResMode[1]) );}}
			break;
		case 38: // fhs
			{if ((HeaderSize[1]!=0) || !nodef) {
			 t.SetAttribute("fhs",Integer.toString(HeaderSize[1]) );} }
			break;
		case 39: // idp
			{if ((IdxPanel!=0) || !nodef) {
			t.SetAttribute("idp", Integer.toString(IdxPanel) );}  }
			break;
		case 40: // sub
			{ if ((SubFrame!=0) || !nodef) {
			// SubFrame indexes the frames of the panel's own parent, and the ident of that frame's
			// content is sent.
			t.SetAttribute("sub", ((IDPanel)Parent).Parent.Frames[SubFrame].Content.GetRD3Ident() );}}
			break;
		case 41: // vls
			{
				// When nodef is false and the list is empty, the element is still added with
				// del="1", so the receiver clears its list. Each item renders its own difference.
				// Colors, fonts and tokens below follow the same rule, except that a null list
				// writes nothing.
				if ((ValueList.size()==0) && nodef) break;
				XMLNode vn = t.AddNewElement("vls");
		        if(ValueList.size()>0)
		        {
		            for( int pvlidx=0; pvlidx<ValueList.size(); pvlidx++ )
		    		{
		            	PVLItem vi = (PVLItem) ValueList.get(pvlidx);
		            	vi.RD3RenderDifference(vn, nodef, Parent.MainFrm);
		    		}
		        }
		        else vn.SetAttribute("del", "1");
			}
			break;
		case 42: // acw
			{ if((ActWidth!=-9999) || !nodef) {
				t.SetAttribute("acw", Integer.toString(ActWidth) );} }
			break;
		case 43: //aci
			{ if(((ActImg!=null) && !ActImg.equals("")) || !nodef) {
					 // In full mode a null ActImg is sent as an empty string.
					 t.SetAttribute("aci", (ActImg!=null)?ActImg:"" );} }
			break;
		case 44: //lta, fta
			{ if(Parent.IsAdvTabOrderEnabled()) {
				   t.SetAttribute("lta", Integer.toString(Parent.GetFieldIdxTabOrder(Index, 0)));
				   t.SetAttribute("fta", Integer.toString(Parent.GetFieldIdxTabOrder(Index, 1)));
			} }
			break;
		case 45: //qvs
			{
				boolean qvs=false;

				// When bit 0x00800000 is set, "alo" is always written and qvs stays false.
				// Otherwise qvs is true if any panel query has this field as its FieldIndex.
				if((Flags&0x00800000)==0) {
					for(int i=0; i<Parent.UQueries();i++) {
					   if(Parent.bQueries(i).FieldIndex==Index){
					  	 qvs=true;
					  	 break;
					   }
					}
				}
				else t.SetAttribute("alo", "1");
				if(qvs || !nodef) {
					t.SetAttribute("qvs", (qvs?"1":"0"));
				}
			}
			break;
		case 46: //edi
			{
				if((EditorType!=0) || !nodef) {
					   t.SetAttribute("edi", Integer.toString(EditorType));
			     }
			}
			break;
		case 47: //fsc
			{
				if( vScale!=0  || !nodef ) {
				    t.SetAttribute("fsc", Integer.toString(vScale));
			    }
			}
			break;
		case 48: //cmd
			{
				if( CmdIdx!=0  || !nodef ) {
				    // The command index is sent with a "cmd:" prefix.
				    t.SetAttribute("cmd", "cmd:"+CmdIdx);
			    }
			}
			break;
		case 49: //cva
			{
				if( !CauseValidation  || !nodef ) {
				    t.SetAttribute("cva", (CauseValidation?"1":"0"));
			    }
			}
			break;
		case 50: //acd
			{
				if(((Flags&0x01000000)==0) || !nodef ) {
				  t.SetAttribute("acd", (((Flags&0x01000000)==0)?"1":"0"));
			    }
			}
			break;

		case 51: //srt
			{
				// A field is sortable when IdxPanel is 0 or SortFld is set, and DataType is not
				// 10. Only the non-sortable case differs from the default.
				boolean b=(IdxPanel==0 || this.SortFld!=-1) && DataType !=10;
				if(!b || !nodef) {
					  t.SetAttribute("srt", (b?"1":"0"));
			    }
			}
			break;
         case 52: //lke
		 {
				boolean e = (	(IdxPanel>0)&&Parent.Queries[IdxPanel].LKEParams!=null);
				if(e || !nodef) {
					  t.SetAttribute("lke", (e?"1":"0"));
			    }
		 }
		 	break;
		case 53:
			if (!QBEEnabled || !nodef)
				t.SetAttribute("qen", (QBEEnabled?"1":"0"));
			break;
		case 54: //sac
		 {
				boolean e =((Flags&0x04000000)!=0);
				if(e || !nodef) {
					  t.SetAttribute("sac", (e?"1":"0"));
			    }
		 }
		 	break;
		 case 55: //uhl
		 {
				if(UseHilight || !nodef) {
					  t.SetAttribute("uhl", (UseHilight?"1":"0"));
			    }
		 }
		 	break;
		 case 56: //vfl
		 {
				if(iVisualFlags!=-1  || !nodef) {
					  t.SetAttribute("vfl", Integer.toString(iVisualFlags));
			    }
		 }
		 	break;
		 case 57: //unb
		 {
				if( Unbound  || !nodef) {
					  t.SetAttribute("unb", (Unbound?"1":"0"));
			    }
		 }
		 	break;
		 case 58: //cms
		 {
				if( (!MultiSelectionComboBox())  || !nodef) {
					  t.SetAttribute("cms", (MultiSelectionComboBox()?"1":"0"));
			    }
		 }
		 	break;
		case 59: // bkc
			if (BackColor != -2 || !nodef)
				t.SetAttribute("bkc", BackColor == -2 ? "" : Glb.GetWebColor(BackColor));
			break;
		case 60: // frc
			if (ForeColor != -2 || !nodef)
				t.SetAttribute("frc", ForeColor == -2 ? "" : Glb.GetWebColor(ForeColor));
			break;
		case 61: // ftm
			if (FontMod.length() != 0 || !nodef)
				t.SetAttribute("ftm", FontMod );
			break;
		case 62: // msk
			if (Mask.length() != 0 || !nodef)
				t.SetAttribute("msk", Mask );
			break;
		case 63: // aln
			if (Alignment != -1 || !nodef)
				t.SetAttribute("aln", Integer.toString(Alignment));
			break;
		case 64: //uts
			if ((UseTextSelection()) || !nodef)
				t.SetAttribute("uts", (UseTextSelection()?"1":"0"));
			break;
		case 65: //wtm
			if (!iWaterMark.equals("") || !nodef)
				t.SetAttribute("wtm", iWaterMark);
			break;
		case 66: //irm
			if (ImageResMode != 1 || !nodef)
				t.SetAttribute("irm", Integer.toString(ImageResMode));
			break;
		case 67: //ocb
			// "ocb" and "oqbf" carry no state and are written only in full mode.
			if (!nodef)
				t.SetAttribute("ocb", "1");
			break;
		case 68: //bdg
			if (iBadge.length() != 0 || !nodef)
				t.SetAttribute("bdg", iBadge );
			break;
		case 69: // List of Colors
			{
				if (ColorList==null || (ColorList.size()==0 && nodef)) break;
				XMLNode cl = t.AddNewElement("cls");
				if (ColorList.size() > 0) {
					for(int colIdx=0; colIdx<ColorList.size(); colIdx++)
						cl.SetAttribute("col"+colIdx, ColorList.get(colIdx).toString());
				}
				else cl.SetAttribute("del", "1");
			}
			break;
		case 70: // List of Fonts
			{
				if (FontList==null || (FontList.size()==0 && nodef)) break;
				XMLNode fl = t.AddNewElement("fls");
		        if (FontList.size() > 0) {
		            for( int idxIt=0; idxIt<FontList.size(); idxIt++ ) {
		            	PVLItem fi = (PVLItem)FontList.get(idxIt);
		            	fi.RD3RenderDifference(fl, nodef, Parent.MainFrm);
		            }
				}
		        else
		        	fl.SetAttribute("del", "1");
		     }
			break;
		case 71: // List of Tokens
			{
				if (TokenList==null || (TokenList.size()==0 && nodef)) break;
				XMLNode tl = t.AddNewElement("tks");
			    if( TokenList.size()>0 ) {
				   for(int idxIt=0; idxIt<TokenList.size(); idxIt++ ) {
			           PVLItem vi = (PVLItem)TokenList.get(idxIt);
			           vi.RD3RenderDifference(tl, nodef, Parent.MainFrm);
				   }
				}
			    else tl.SetAttribute("del", "1");
		    }
			break;
		case 72: //uet
			if ((!ShowEditorToolbar()) || !nodef)
				t.SetAttribute("uet", (ShowEditorToolbar()?"1":"0"));
			break;
		case 73: //itc
			if (iToolCommandEnabled!=-1 || !nodef)
				t.SetAttribute("itc", Integer.toString(iToolCommandEnabled));
			break;
		case 74: // def
			if (!iDefaultFormatting.equals("") || !nodef)
			     t.SetAttribute("def", iDefaultFormatting);
			break;
		case 75: // cln=className
			if ((iClassName != null && iClassName.length()!=0) || !nodef)
			     t.SetAttribute("cln", iClassName == null ? "" : iClassName);
			break;
		case 76: // Position & Dimension as Percentage
			{
				if (PosDimPerc==null && nodef) break;
				// Example: {1, 2, 3, 4} gives "[1, 2, 3, 4]", then "[1,2,3,4]", and "1,2,3,4" is
				// sent.
				String z = Arrays.toString(PosDimPerc).replaceAll(" ","");
				t.SetAttribute("pdp", z.substring(1, z.length()-1));
				break; 
			}			
		case 77: // Last Applied qbe query
			{
				if ((LastQBE==null || LastQBE.length()==0) && nodef) break;
				// Even when not skipped, "qbf" is written only under list QBE.
				if(Parent.UseListQBEEnabled()) 
					t.SetAttribute("qbf", LastQBE == null ? "" : LastQBE);
				break; 
			}			
		case 78: // QBEFilter Popup
			{
				if (nodef) break;
				PValue v = Values.length>0?Values[0]:null;
				PValue nval = new PValue(this, v.Index);						    
			    nval.Text = QBEComboFilterValue != null ? QBEComboFilterValue : "";
			    nval.Value = new IDVariant(nval.Text);			    			    
				int vltype=0;
				if( (IdxPanel>0) && (Parent.Queries[IdxPanel].LKEParams!=null) )
				{
					// Values[0], the panel status and the frame's active field are swapped for the
					// lookup query and then restored in reverse. This makes AddLKERow and
					// UpdateLKE treat this field, holding the filter text, as the active one.
					Values[0] = nval;
					int oldPanStatus = Parent.iStatus;
					int oldIDXFldActived = ((IDPanel)Parent).Parent.IdxFieldActived;
		   			Parent.iStatus = 1; //fake the status in order to consider the field as the active one
		   			((IDPanel)Parent).Parent.IdxFieldActived = Index;
		           	Parent.bQueries(IdxPanel).QBEComboQuery = true;		           			           	
		            Parent.bQueries(IdxPanel).AddLKERow( 0 );
		        	Parent.bQueries(IdxPanel).UpdateLKE( Parent.MainFrm );
		        	Parent.bQueries(IdxPanel).QBEComboQuery = false;
		        	Values[0] = v;
		        	Parent.iStatus = oldPanStatus;
		        	((IDPanel)Parent).Parent.IdxFieldActived = oldIDXFldActived;
		            vltype = 1;
				}
				// Bit 0x00800000 is tested after the lookup branch, so it overrides type 1 even
				// though the lookup row was already added.
				if((Flags&0x00800000)!=0)
				    vltype = 2;
                if (vltype == 0) {
					for (int j=0; j<Parent.UQueries(); j++)
						if( Parent.bQueries(j).FieldIndex == Index )
						{
							QueryValueSource = Parent.bQueries(j);
							vltype = 3;
							break;
						}
				}
                if (vltype == 0) break;
                XMLNode vnl = t.AddNewElement("vnl");
                vnl.SetAttribute("typ", Integer.toString(vltype));
                vnl.SetAttribute("popup", QBEFilterPopup != null ? QBEFilterPopup : "");
                switch(vltype) {
                	case 1:
                		Parent.bQueries(IdxPanel).GetLKEValues(Parent.MainFrm, CanActivate(nval.Index), nval, vnl, true);
                		break;
                	case 2:                		
                		QueryValueSource.GetValueSource(Parent.MainFrm, nval.Index, new IDVariant(), Glb.ClassDT(DataType)==3, true, false, vnl);
                		break;
                	case 3:
                		QueryValueSource.GetValueSource(Parent.MainFrm, nval.Index, new IDVariant(), Glb.ClassDT(DataType)==3, false, false, vnl);
                		// QueryValueSource is cleared here only because type 3 assigned it above.
                		// Type 2 uses whatever value the field already holds.
                		QueryValueSource = null;
                		break;
                }
                
                // Both popup inputs are cleared after rendering, so they apply to one render only.
                QBEFilterPopup = null;
                QBEComboFilterValue = null;
			}
			break;
		case 79: // old QBEFilterPopup
			{
				if (!nodef)
					t.SetAttribute("oqbf", "1");
				break; 
			}
		case 80: // fbr		
			if (iRowBreakBefore || !nodef)
				t.SetAttribute("fbr", iRowBreakBefore ? "1" : "0");
			break;
		}
	}

}
