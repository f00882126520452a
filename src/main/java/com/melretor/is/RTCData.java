/*
 * Copies settings stored in sixteen cached record sets, all loaded through the owning RTCEngine
 * with the same selection value, onto a WebForm and the objects placed on it: books and their
 * report parts, button bars, graphs, trees, tabbed views, panels with their fields, pages and
 * groups, and sub forms. Load must run before any Configure method, since every Configure method
 * reads these fields. Each Configure method asks Parent.SearchObject to find the row for an
 * object's guid and, when it reports a match, reads columns of that row. ConfigureFrame is shared
 * by several of them to set caption, borders and fixed sizes on the enclosing frame. Every public
 * method catches all exceptions and discards them, so a failure stops at that step and leaves
 * earlier assignments in place.
 */
package com.melretor.is;

import com.melretor.IDCachedRowSet;

import java.io.Serializable;

public class RTCData implements Serializable
{
	/**
	 * One cached record set per kind of object; all sixteen are filled together by Load, and only
	 * RSPanelFields can be replaced on its own, by ReloadFields.
	 */
	private IDCachedRowSet RSPanels;
	private IDCachedRowSet RSPanelFields;
	private IDCachedRowSet RSPanelGroups;
	private IDCachedRowSet RSForm;
	private IDCachedRowSet RSTabbeds;
	private IDCachedRowSet RSGraphs;
	private IDCachedRowSet RSTrees;
	private IDCachedRowSet RSTreeItems;
	private IDCachedRowSet RSButtonBars;
	private IDCachedRowSet RSBooks;
	private IDCachedRowSet RSMastros;
	private IDCachedRowSet RSBoxes;
	private IDCachedRowSet RSSpans;
	private IDCachedRowSet RSReports;
	private IDCachedRowSet RSSections;
	private IDCachedRowSet RSSubForms;
	
	/**
	 * Engine that loads the record sets, looks up rows by guid and, for sub forms of another form,
	 * takes over configuration.
	 */
	RTCEngine Parent;
	/**
	 * Guid of the form whose rows this instance holds; ConfigureSubForm compares it with a sub
	 * form's owning form to decide whether to delegate.
	 */
	String iGuid;
	
	RTCData(RTCEngine e, String g)											{ Parent = e; iGuid = g; }
	private void ConfigureFrame(AFrame f, IDCachedRowSet RS)				{ ConfigureFrame (f, RS, false); }
	/**
	 * Reads the current row of RS, so the caller must have positioned it with SearchObject first.
	 * flBook picks the hidden-border column name, since book rows keep it under
	 * RTC_FrameHiddenBorder. Columns checked with findColumn are optional and their settings are
	 * skipped when absent; the others must exist or the resulting exception ends the method
	 * silently.
	 */
	private void ConfigureFrame(AFrame f, IDCachedRowSet RS, boolean flBook)
	{
		try {
			f.set_Caption(RS.Get ("RTC_Name").stringValue());
			f.Description = RS.Get ("RTC_Description").stringValue();
			String sHid = flBook ? "RTC_FrameHiddenBorder" : "RTC_HiddenBorder";
			if (RS.findColumn(sHid) != -1)
				f.FrHidden = RS.Get (sHid).stringValue().equals("Y");
			f.FrBorder = RS.Get ("RTC_FrameBorder").stringValue().equals("Y");
			if (RS.findColumn("RTC_UseSmallIcon") != -1)
				f.set_PUseSmallIcon(RS.Get ("RTC_UseSmallIcon").stringValue().equals("Y"));
			// A zero or negative height leaves FixedHeight untouched; width needs both the
			// RTC_FixedWidth flag and a positive value, so Y with width 0 changes nothing.
			if(RS.Get ("RTC_Height").intValue() > 0)
				f.FixedHeight = RS.Get("RTC_Height").intValue();
			if(RS.Get ("RTC_FixedWidth").stringValue().equals("Y") &&
			   RS.Get ("RTC_Width").intValue() > 0)
			   	f.FixedWidth  = RS.Get("RTC_Width").intValue();
			// When the frame sits in a tab, the tab header and tooltip are refreshed from the new
			// caption and description. The bounds check keeps TabIdx inside the parent's frame
			// array before it is cast to OTabView.
			if (f.TabIdx != 0 && f.Parent != null && f.Parent.Frames != null && f.TabIdx < f.Parent.Frames.length) {   // Update tab
				OTabView tabview = (OTabView)f.Parent.Frames[f.TabIdx].Content;
				int tabidx = tabview.FindFrame(f);
				// Only a positive tab index is updated; a result of 0 or below leaves every tab as
				// it was.
				if (tabidx > 0){
					ATab tab = tabview.ItemList[tabidx];
					tab.Header = f.Caption;
					tab.RD3Change(2);
					tab.Tooltip = f.Description;
					tab.RD3Change(3);
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Passes w unchanged to every LoadRS call, so all sixteen sets are filtered by the same value.
	 * Any exception from LoadRS propagates, since nothing here catches it, and sets after the
	 * failing one keep their former contents.
	 */
	public void Load(String w)
	{
		RSPanels		= Parent.LoadRS ("Panels", w);
		RSPanelFields	= Parent.LoadRS ("PanelFields", w);
		RSPanelGroups	= Parent.LoadRS ("PanelGroups", w);
		RSForm = Parent.LoadRS ("Forms", w);
		RSTabbeds = Parent.LoadRS ("Tabbeds", w);
		RSGraphs = Parent.LoadRS ("Graphs", w);
		RSTrees = Parent.LoadRS ("Trees", w);
		RSTreeItems = Parent.LoadRS ("TreeItems", w);
		RSBooks = Parent.LoadRS ("Books", w);
		RSMastros = Parent.LoadRS ("TemplatePages", w);
		RSBoxes = Parent.LoadRS ("RptBoxes", w);
		RSSpans = Parent.LoadRS ("RptSpans", w);
		RSReports = Parent.LoadRS ("Reports", w);
		RSSections = Parent.LoadRS ("Sections", w);
		RSButtonBars = Parent.LoadRS ("ButtonBars", w);
		RSSubForms = Parent.LoadRS ("SubForm", w);
	}
	
	/**
	 * Rewinds every record set to its first row. If Load has not run, the first null field throws
	 * a NullPointerException, which is swallowed, and the remaining sets are left where they were.
	 */
	public void Reset()
	{
		try {
			RSPanels.MoveFirst();
			RSPanelFields.MoveFirst();
			RSPanelGroups.MoveFirst();
			RSForm.MoveFirst();
			RSTabbeds.MoveFirst();
			RSGraphs.MoveFirst();
			RSTrees.MoveFirst();
			RSTreeItems.MoveFirst();
			RSBooks.MoveFirst();
			RSMastros.MoveFirst();
			RSBoxes.MoveFirst();
			RSSpans.MoveFirst();
			RSReports.MoveFirst();
			RSSections.MoveFirst();
			RSButtonBars.MoveFirst();
			RSSubForms.MoveFirst();
		}
		catch (Exception e) {
		}
	}
	

	/**
	 * Book-level settings come from the row for object 0; the loop then walks objects from index 1
	 * and, by object type, updates template pages (1), report boxes (2), spans (3), reports (4)
	 * and sections (5). Other type values are ignored. A missing row for any object only skips
	 * that object, but an exception ends the whole walk.
	 */
	public void ConfigureBook(WebForm f, OBook b, WebEntryPoint MainFrm)
	{
		try {
			int i,j,flag, mask;
			if (Parent.SearchObject(RSBooks, b.BookObj.GetRTCGuid(0)))
			{
				// A FrIndex of -1 means no frame, so frame configuration is skipped; the book
				// passes true so ConfigureFrame reads RTC_FrameHiddenBorder.
				if (b.BookObj.FrIndex() != -1)
					ConfigureFrame (f.Frames[b.BookObj.FrIndex()], RSBooks, true);
				b.Collapsed = RSBooks.Get ("RTC_Collapsed").stringValue().equals("Y");
				b.Visible = RSBooks.Get ("RTC_Visible").stringValue().equals("Y");
				// Status bar and toolbar are only overwritten when the column is non-empty, so an
				// empty value keeps the book's current setting.
				if (RSBooks.Get("RTC_ShowStatusBar").stringValue().length() > 0)
					b.ShowStatusBar = RSBooks.Get ("RTC_ShowStatusBar").stringValue().equals("Y");
				if (RSBooks.Get("RTC_ShowToolBar").stringValue().length() > 0)
					b.ShowToolbar = RSBooks.Get ("RTC_ShowToolBar").stringValue().equals("Y");
				if(RSBooks.Get ("RTC_Width").intValue() > 0)
		            b.Width = RSBooks.Get ("RTC_Width").intValue();
		        if(RSBooks.Get ("RTC_Height").intValue() > 0)
		            b.Height = RSBooks.Get ("RTC_Height").intValue();
				// SetFlags gets the value and mask together, so only the bit in the mask is
				// changed: Y sets it, any other value clears it.
				b.BookObj.SetFlags (0, (RSBooks.Get ("RTC_PrecountPages").stringValue().equals("Y")) ? 1048576 : 0, 1048576);
				b.BookObj.set_HideBorder(RSBooks.Get ("RTC_HiddenBorder").stringValue().equals("Y"));
                b.set_CanDrag(RSBooks.Get ("RTC_CanDrag").stringValue().equals("Y"));
                b.set_CanDrop(RSBooks.Get ("RTC_CanDrop").stringValue().equals("Y"));
				// iterate through visual objects
				for(i=1; i<b.BookObj.GetNumObjects(); i++)
				{
					j = b.BookObj.GetObjType(i);
					switch (j)
					{
						case 1:
							if (Parent.SearchObject(RSMastros, b.BookObj.GetRTCGuid(i)))
							{
								b.BookObj.UpdateMastro (i, RSMastros.Get("RTC_Dim1").intValue(), RSMastros.Get("RTC_Dim2").intValue(), RSMastros.Get("RTC_UM").intValue(), RSMastros.Get("RTC_Orientation").intValue(), RSMastros.Get("RTC_FitMode").intValue());
							}
							break;
						case 2:
							if (Parent.SearchObject(RSBoxes, b.BookObj.GetRTCGuid(i)))
							{
								// Each Y column contributes one bit from 65536 up to 67108864; the
								// mask 134152192 is exactly the sum of those eleven bits, so all
								// of them are rewritten and no other bit is. For example, only
								// Visible and KeepTogether set gives flag 65536 | 524288 = 589824.
								flag = 0;
								flag |= RSBoxes.Get ("RTC_Visible").stringValue().equals("Y") ? 65536 : 0;
								flag |= RSBoxes.Get ("RTC_ShowPreview").stringValue().equals("Y") ? 131072 : 0;
								flag |= RSBoxes.Get ("RTC_ShowPrint").stringValue().equals("Y") ? 262144 : 0;
								flag |= RSBoxes.Get ("RTC_KeepTogether").stringValue().equals("Y") ? 524288 : 0;
								flag |= RSBoxes.Get ("RTC_CloseBorder").stringValue().equals("Y") ? 1048576 : 0;
								flag |= RSBoxes.Get ("RTC_OmitZero").stringValue().equals("Y") ? 2097152 : 0;
								flag |= RSBoxes.Get ("RTC_OmitDupl").stringValue().equals("Y") ? 4194304 : 0;
								flag |= RSBoxes.Get ("RTC_CanDrag").stringValue().equals("Y") ? 8388608 : 0;
								flag |= RSBoxes.Get ("RTC_CanDrop").stringValue().equals("Y") ? 16777216 : 0;
								flag |= RSBoxes.Get ("RTC_CanTrans").stringValue().equals("Y") ? 33554432 : 0;
								flag |= RSBoxes.Get ("RTC_CanScroll").stringValue().equals("Y") ? 67108864 : 0;
								mask = 134152192;
								// Starts from the box's current bits and rewrites the five low
								// ones; unlike the Y flags above, only an explicit N clears a bit,
								// so an empty column sets it.
								int vsFlags = b.BookObj.BoxVisProp(i);
								if(RSBoxes.Get ("RTC_ResW").stringValue().equals("N")) vsFlags &= ~(1);
								else vsFlags |= 1;
								if(RSBoxes.Get ("RTC_ResH").stringValue().equals("N")) vsFlags &= ~(2);
								else vsFlags |= 2;
								if(RSBoxes.Get ("RTC_MoveX").stringValue().equals("N")) vsFlags &= ~(4);
								else vsFlags |= 4;
								if(RSBoxes.Get ("RTC_MoveY").stringValue().equals("N")) vsFlags &= ~(8);
								else vsFlags |= 8;
								if(RSBoxes.Get ("RTC_CancelMove").stringValue().equals("N")) vsFlags &= ~(0x10);
								else vsFlags |= 0x10;
				                // Get VisualStyle 
				                int vs = MainFrm.VisualStyleList.GetVS(RSBoxes.Get ("RTC_VisualStyle").stringValue());
				                // When the main form has a CompOwner, the style index from GetVS
				                // is converted by GetTrueIdxInverse before use; the same
				                // conversion recurs for every visual style in this class.
				                if (b.Parent.MainFrm.CompOwner != null)
				                    vs = b.Parent.MainFrm.VisualStyleList.GetTrueIdxInverse(b.Parent.MainFrm, vs);
								b.BookObj.UpdateRptBox (i, RSBoxes.Get("RTC_Box1").intValue(), RSBoxes.Get("RTC_Box2").intValue(), RSBoxes.Get("RTC_Box3").intValue(), RSBoxes.Get("RTC_Box4").intValue(), RSBoxes.Get("RTC_Interline").intValue(), RSBoxes.Get("RTC_HResMode").intValue(), RSBoxes.Get("RTC_VResMode").intValue(), vs, flag, mask,
														RSBoxes.Get("RTC_Description").stringValue(), RSBoxes.Get("RTC_StretchMode").intValue(), vsFlags);
								if (RSBoxes.Get("RTC_Icon").stringValue().length() > 0)
									b.BookObj.SetBoxImage (i, null, RSBoxes.Get("RTC_Icon").stringValue());
								b.BookObj.set_BoxBackgroundColor(i, RSBoxes.Get("RTC_BackColor").intValue());
								b.BookObj.set_BoxForegroundColor(i, RSBoxes.Get("RTC_ForeColor").intValue());
								b.BookObj.set_BoxAlignment (i, RSBoxes.Get("RTC_Align").intValue());
								b.BookObj.set_BoxVAlignment (i, RSBoxes.Get("RTC_VAlign").intValue());
								b.BookObj.set_BoxFontModifiers(i, RSBoxes.Get("RTC_FontMod").stringValue());
							}
							break;
						case 3:
							if (Parent.SearchObject(RSSpans, b.BookObj.GetRTCGuid(i)))  
							{
								// Span flags use the three bits 268435456, 536870912 and
								// 1073741824, and the mask 1879048192 is their sum, so Visible,
								// Enabled and Active are all rewritten together.
								flag = 0;
								flag |= RSSpans.Get ("RTC_Visible").stringValue().equals("Y") ? 268435456 : 0;
								flag |= RSSpans.Get ("RTC_Enabled").stringValue().equals("Y") ? 536870912 : 0;
								flag |= RSSpans.Get ("RTC_Active").stringValue().equals("Y") ? 1073741824 : 0;
								mask = 1879048192;
								// Get VisualStyle 
				                int vs = MainFrm.VisualStyleList.GetVS(RSSpans.Get ("RTC_VisualStyle").stringValue());
						        if (b.Parent.MainFrm.CompOwner != null)
						            vs = b.Parent.MainFrm.VisualStyleList.GetTrueIdxInverse(b.Parent.MainFrm, vs);
								b.BookObj.UpdateRptSpan (i, vs, RSSpans.Get("RTC_DataType").intValue(), RSSpans.Get("RTC_Length").intValue(), RSSpans.Get("RTC_Scale").intValue(),
														flag, mask, RSSpans.Get("RTC_SpanTooltip").stringValue(), 
														RSSpans.Get("RTC_SpanValue").stringValue(), RSSpans.Get("RTC_StretchMode").intValue());
								b.BookObj.set_SpanBackgroundColor(i, RSSpans.Get("RTC_BackColor").intValue());
								b.BookObj.set_SpanForegroundColor(i, RSSpans.Get("RTC_ForeColor").intValue());
                                b.BookObj.set_SpanMask(i, RSSpans.Get("RTC_Mask").stringValue());
								b.BookObj.set_SpanWatermark(i, RSSpans.Get("RTC_Watermark").stringValue());
								b.BookObj.set_SpanFontModifiers(i, RSSpans.Get("RTC_FontMod").stringValue());
							}
							break;
						case 4:
							if (Parent.SearchObject(RSReports, b.BookObj.GetRTCGuid(i)))
							{
								// Three report flags with mask 458752, the sum of 65536, 131072
								// and 262144.
								flag = 0;
								flag |= RSReports.Get ("RTC_HideIfEmpty").stringValue().equals("Y") ? 65536 : 0;
								flag |= RSReports.Get ("RTC_Visible").stringValue().equals("Y") ? 131072 : 0;
								flag |= RSReports.Get ("RTC_AnyPage").stringValue().equals("Y") ? 262144 : 0;
								mask = 458752;
								b.BookObj.UpdateReport (i, flag, mask);
							}
							break;
						case 5:
							if (Parent.SearchObject(RSSections, b.BookObj.GetRTCGuid(i)))
							{
								// Section flags reuse the eleven bits 65536 to 67108864 and the
								// same mask as boxes, 134152192.
								flag = 0;
								flag |= RSSections.Get ("RTC_Visible").stringValue().equals("Y") ? 65536 : 0;
								flag |= RSSections.Get ("RTC_NewPageAfter").stringValue().equals("Y") ? 131072 : 0;
								flag |= RSSections.Get ("RTC_NewPageBefore").stringValue().equals("Y") ? 262144 : 0;
								flag |= RSSections.Get ("RTC_KeepTogether").stringValue().equals("Y") ? 524288 : 0;
								flag |= RSSections.Get ("RTC_KeepWithNext").stringValue().equals("Y") ? 1048576 : 0;
								flag |= RSSections.Get ("RTC_HideIfEmpty").stringValue().equals("Y") ? 2097152 : 0;
								flag |= RSSections.Get ("RTC_VerticalColumns").stringValue().equals("Y") ? 4194304 : 0;
								flag |= RSSections.Get ("RTC_ShowChildren").stringValue().equals("Y") ? 8388608 : 0;
								flag |= RSSections.Get ("RTC_Overlay").stringValue().equals("Y") ? 16777216 : 0;
								flag |= RSSections.Get ("RTC_Showonnewpage").stringValue().equals("Y") ? 33554432 : 0;
								flag |= RSSections.Get ("RTC_Showatboxbottom").stringValue().equals("Y") ? 67108864 : 0;
								mask = 134152192;
								// Get VisualStyle 
				                int vs = MainFrm.VisualStyleList.GetVS(RSSections.Get ("RTC_VisualStyle").stringValue());
						        if (b.Parent.MainFrm.CompOwner != null)
						            vs = b.Parent.MainFrm.VisualStyleList.GetTrueIdxInverse(b.Parent.MainFrm, vs);
								b.BookObj.UpdateSection (i, RSSections.Get("RTC_Height").intValue(), RSSections.Get("RTC_NumCol").intValue(), RSSections.Get("RTC_ColSpace").intValue(), vs,
														flag, mask);
							}
							break;
					}
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Configures the enclosing frame and then derives orientation from the stored size: a bar is
	 * vertical only when its width is strictly less than its height, so 40 by 200 is vertical and
	 * 100 by 100 is not.
	 */
	public void ConfigureButtonBar(WebForm f, OButBar p, WebEntryPoint MainFrm)
	{
		try {
			if (Parent.SearchObject(RSButtonBars, p.iGuid))
			{
				ConfigureFrame (f.Frames[p.FrIndex], RSButtonBars);
				p.Collapsed     = RSButtonBars.Get ("RTC_Collapsed").stringValue().equals("Y");
				p.Visible       = RSButtonBars.Get ("RTC_Visible").stringValue().equals("Y");
				p.Vertical      = RSButtonBars.Get("RTC_Width").intValue() < RSButtonBars.Get("RTC_Height").intValue();
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Frame configuration is skipped when FrIndex is -1. The chart visual style is applied only
	 * when the column is non-empty and the resolved index is positive.
	 */
	public void ConfigureGraph(WebForm f, AGraph p, WebEntryPoint MainFrm){
		try{
			if (Parent.SearchObject(RSGraphs, p.iGuid))
			{
				if (p.FrIndex != -1)
					ConfigureFrame (f.Frames[p.FrIndex], RSGraphs);
                p.Collapsed               = RSGraphs.Get ("RTC_Collapsed").stringValue().equals("Y");
				p.set_NumSeries           (RSGraphs.Get("RTC_NumColumns").intValue()); 
				p.set_Title               (RSGraphs.Get("RTC_Description").stringValue());
				p.set_ChartType             (RSGraphs.Get("RTC_GraphType").intValue());
				p.set_LabelAxisX            (RSGraphs.Get("RTC_NameX").stringValue());
				p.set_LabelAxisY            (RSGraphs.Get("RTC_NameY").stringValue());
				p.set_Legenda               (RSGraphs.Get("RTC_LegType").intValue());
				if(RSGraphs.Get("RTC_VStyle").stringValue().length()>0){
					int vs = MainFrm.VisualStyleList.GetVS(RSGraphs.Get("RTC_VStyle").stringValue());
					if (p.Parent.MainFrm.CompOwner != null){
						vs = p.Parent.MainFrm.VisualStyleList.GetTrueIdxInverse(p.Parent.MainFrm, vs);
					}
					if (vs > 0) p.set_VisualStyleChart (vs);
				}
				p.set_AxisXVisible          (RSGraphs.Get("RTC_XAxis").stringValue().equals("Y"));
				p.set_AxisYVisible          (RSGraphs.Get("RTC_YAxis").stringValue().equals("Y"));
				p.set_GridXVisible          (RSGraphs.Get("RTC_XGrid").stringValue().equals("Y"));
				p.set_GridYVisible          (RSGraphs.Get("RTC_YGrid").stringValue().equals("Y"));
				p.set_Hyperlink             (RSGraphs.Get("RTC_Active").stringValue().equals("Y"), true);
				p.Visible = RSGraphs.Get("RTC_Visible").stringValue().equals("Y");
			}
		}
		catch (Exception e){}
	}
	
	/**
	 * Tree settings apply only when its row is found, but the item loop runs in any case, starting
	 * at index 1 and matching each item's guid in RSTreeItems.
	 */
	public void ConfigureTree(WebForm f, ATree p, WebEntryPoint MainFrm)
	{
		int i;
		try {
			if (Parent.SearchObject(RSTrees, p.iGuid))
			{
				ConfigureFrame (f.Frames[p.FrIndex], RSTrees);
				p.Visible = RSTrees.Get("RTC_Visible").stringValue().equals("Y");
                p.Collapsed = RSTrees.Get("RTC_Collapsed").stringValue().equals("Y");
				// Stored sizes are reduced before use: a width of 200 gives 192 and a height of
				// 200 gives 176; zero or negative values leave the current size.
				if(RSTrees.Get("RTC_Width").intValue() > 0)
	                p.Width = RSTrees.Get("RTC_Width").intValue()-8;
	            if(RSTrees.Get("RTC_Height").intValue() > 0)
	                p.Height = RSTrees.Get("RTC_Height").intValue()-24;
                p.set_IsActive(RSTrees.Get("RTC_Active").stringValue().equals("Y"));
                p.set_CanDrag(RSTrees.Get("RTC_CanDrag").stringValue().equals("Y"));
                p.set_CanDrop(RSTrees.Get("RTC_CanDrop").stringValue().equals("Y"));
			}
			for(i=1; i<p.ItemList.length; i++)
			{
				if (Parent.SearchObject(RSTreeItems, p.GetItem(i).iGuid))
				{			
					p.GetItem(i).Image = RSTreeItems.Get("RTC_Icon").stringValue();
					p.GetItem(i).Name    = RSTreeItems.Get("RTC_Name").stringValue();
					p.GetItem(i).Tooltip = RSTreeItems.Get("RTC_Description").stringValue();
					p.GetItem(i).HasTooltip = RSTreeItems.Get("RTC_Tooltip").stringValue().equals("Y");
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	public void ConfigureTabbed(WebForm f, OTabView p, WebEntryPoint MainFrm)
	{
		try {
			if (Parent.SearchObject(RSTabbeds, p.iGuid))
			{
				ConfigureFrame (f.Frames[p.FrIndex], RSTabbeds);
				p.Placement = RSTabbeds.Get("RTC_Orientation").intValue();
				p.Visible   = RSTabbeds.Get("RTC_Visible").stringValue().equals("Y");
				p.Collapsed = RSTabbeds.Get("RTC_Collapsed").stringValue().equals("Y");
				p.AutoSize  = RSTabbeds.Get("RTC_AutoSize").stringValue().equals("Y");
				p.HiddenTabs = RSTabbeds.Get("RTC_HiddenTabs").stringValue().equals("Y");
                p.set_CanDrag(RSTabbeds.Get("RTC_CanDrag").stringValue().equals("Y"));
                p.set_CanDrop(RSTabbeds.Get("RTC_CanDrop").stringValue().equals("Y"));
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Configures a panel in four passes over the same object: panel-level settings, each field,
	 * then pages and groups from RSPanelGroups, and finally the panel's list width computed from
	 * the flags and visibility just written. The passes must keep this order because the width
	 * pass reads field, page and group flags set by the earlier ones.
	 */
	public void ConfigurePanel(WebForm f, IDPanel p, WebEntryPoint MainFrm)
	{
		try {
			int i;
			int x, y, w, h, hs;
			// Panel
			if (Parent.SearchObject (RSPanels, p.GetRTCGuid(-1,0)))
			{
				if (p.FrIndex != -1)
					ConfigureFrame (f.Frames[p.FrIndex], RSPanels);
				// The -2 rectangle is set only for a positive width, but the height is used as
				// stored minus 24, so a width of 300 with height 0 gives 292 by -24.
				if(RSPanels.Get ("RTC_Width").intValue() > 0)
					p.SetRect(-2,0,0,0,0, RSPanels.Get("RTC_Width").intValue()-8, RSPanels.Get("RTC_Height").intValue()-24,0,0);
				p.SetRect(-1,0,0,RSPanels.Get("RTC_ListDim1").intValue(),RSPanels.Get("RTC_ListDim2").intValue(),RSPanels.Get("RTC_ListDim3").intValue(),RSPanels.Get("RTC_ListDim4").intValue(), 
						  RSPanels.Get("RTC_ListHResMode").intValue(), RSPanels.Get("RTC_ListVResMode").intValue());
				p.SetHeaderSize(-1,0,0, RSPanels.Get("RTC_ListDim5").intValue());
				p.InitStatus = RSPanels.Get("RTC_InitStatus").intValue();
				if (RSPanels.Get("RTC_Icon").stringValue().length() > 0)
				{
					p.SetImage(-1,0,0, RSPanels.Get("RTC_Icon").stringValue().trim());
					// When the panel's frame is inside a tabbed view, the new panel image is also
					// copied to its tab; as in ConfigureFrame, only a positive tab index is
					// touched.
					if (p.Parent != null && p.FrIndex != -1 && p.Parent.Frames[p.FrIndex].InTabbed && p.Parent.Frames[p.Parent.Frames[p.FrIndex].TabIdx] != null) {
						OTabView tabview = (OTabView)p.Parent.Frames[p.Parent.Frames[p.FrIndex].TabIdx].Content;
						int tabidx = tabview.FindFrame(p.Parent.Frames[p.FrIndex]);
						if (tabidx > 0) {
							ATab tab = tabview.ItemList[tabidx];
							tab.Image = p.iImage;
							tab.RD3Change(1);
						}
					}
				}
				// Each SetFlags call passes the same value as bit and mask, so Y sets that bit and
				// anything else clears it, one bit per call.
				p.SetFlags (-1,0, RSPanels.Get ("RTC_QBEForm").stringValue().equals("Y") ? 65536 : 0, 65536);
				p.SetFlags (-1,0, RSPanels.Get ("RTC_ScrollRecords").stringValue().equals("Y") ? 131072 : 0, 131072);
				p.SetFlags (-1,0, RSPanels.Get ("RTC_HasForm").stringValue().equals("Y") ? 262144 : 0, 262144);
				p.SetFlags (-1,0, RSPanels.Get ("RTC_HasList").stringValue().equals("Y") ? 524288 : 0, 524288);
				p.SetFlags (-1,0, RSPanels.Get ("RTC_StartForm").stringValue().equals("Y") ? 1048576 : 0, 1048576);
				p.SetFlags (-1,0, RSPanels.Get ("RTC_CanUpdate").stringValue().equals("Y") ? 2097152 : 0, 2097152);
				p.SetFlags (-1,0, RSPanels.Get ("RTC_CanDelete").stringValue().equals("Y") ? 4194304 : 0, 4194304);
				p.SetFlags (-1,0, RSPanels.Get ("RTC_CanInsert").stringValue().equals("Y") ? 8388608 : 0, 8388608);
				p.SetFlags (-1,0, RSPanels.Get ("RTC_CanSelect").stringValue().equals("Y") ? 16777216 : 0, 16777216);
				p.SetFlags (-1,0, RSPanels.Get ("RTC_CanSort").stringValue().equals("Y") ? 8192 : 0, 8192);
				p.SetFlags (-1,0, RSPanels.Get ("RTC_AutoSave").stringValue().equals("Y") ? 33554432 : 0, 33554432);
				// Lockable, locked state, info messages, dynamic rows, multi-selection and delete
				// confirmation change only when their column is non-empty; an empty column keeps
				// the panel's current value.
				if (RSPanels.Get("RTC_Lockable").stringValue().length() > 0)
					p.Lockable = RSPanels.Get ("RTC_Lockable").stringValue().equals("Y");
				if (RSPanels.Get("RTC_Locked").stringValue().length() > 0)
					p.iLocked = RSPanels.Get ("RTC_Locked").stringValue().equals("Y");
				if (RSPanels.Get("RTC_ShowInfoMessages").stringValue().length() > 0)
					p.ShowInfoMessages = RSPanels.Get ("RTC_ShowInfoMessages").stringValue().equals("Y");
				p.ShowToolbar   = RSPanels.Get ("RTC_ShowToolBar").stringValue().equals("Y");
				p.ShowStatusbar = RSPanels.Get ("RTC_ShowStatusBar").stringValue().equals("Y");
				p.ShowRowSelector = RSPanels.Get ("RTC_ShowRowSelector").stringValue().equals("Y");
				if(RSPanels.Get ("RTC_DynamicRows").stringValue().length() > 0)
					p.SetDynRows(RSPanels.Get ("RTC_DynamicRows").intValue(), RSPanels.Get ("RTC_VariableHeight").stringValue().equals("Y"));
				p.Enabled = RSPanels.Get ("RTC_Enabled").stringValue().equals("Y") ? 1 : 0;
				p.Visible = RSPanels.Get ("RTC_Visible").stringValue().equals("Y");
				p.Collapsed = RSPanels.Get ("RTC_Collapsed").stringValue().equals("Y");
				// Mirrors the Visible value just read into bit 2 of the panel flags.
				p.SetFlags(-1, 0, p.Visible ? 2  : 0, 2);
				if(RSPanels.Get ("RTC_EnableMultiSel").stringValue().length() > 0)
	                p.iEnableMultipleSel = RSPanels.Get ("RTC_EnableMultiSel").stringValue().equals("Y");
	            if(RSPanels.Get ("RTC_ShowMultiSel").stringValue().length() > 0)
	                p.iShowMultipleSel = RSPanels.Get ("RTC_ShowMultiSel").stringValue().equals("Y");
	            if(RSPanels.Get ("RTC_ConfDelete").stringValue().length() > 0)
	                p.ConfirmDelete = RSPanels.Get ("RTC_ConfDelete").stringValue().equals("Y");
	            if(RSPanels.Get ("RTC_VStyle").stringValue().length()>0){
					int vs = MainFrm.VisualStyleList.GetVS(RSPanels.Get ("RTC_VStyle").stringValue());
					if (p.Parent.MainFrm.CompOwner != null){
				        vs = p.Parent.MainFrm.VisualStyleList.GetTrueIdxInverse(p.Parent.MainFrm, vs);
					}
					if (vs > 0) p.set_VisualStyle(-1 , 0, vs);	
				}
                p.set_CanReorderColumn(RSPanels.Get ("RTC_ReorderCols").stringValue().equals("Y"));
                p.set_CanResizeColumn (RSPanels.Get ("RTC_ResizeCols").stringValue().equals("Y"));
                p.set_CanDrag (RSPanels.Get ("RTC_CanDrag").stringValue().equals("Y"));
                p.set_CanDrop (RSPanels.Get ("RTC_CanDrop").stringValue().equals("Y"));
                // Grouping and group display setters run only when the stored value differs from
                // the panel's current one, so an unchanged setting makes no setter call.
                if (p.iEnabledGrouping != RSPanels.Get("RTC_CanGroup").stringValue().equals("Y"))
                	p.set_GroupingEnabled (RSPanels.Get ("RTC_CanGroup").stringValue().equals("Y"));
                if (p.iShowGroups != RSPanels.Get("RTC_ShowGroups").stringValue().equals("Y"))
                	p.set_ShowGroups (RSPanels.Get ("RTC_ShowGroups").stringValue().equals("Y"));
                p.ResOnlyVisFlds = RSPanels.Get ("RTC_ResOnlyVis").stringValue().equals("Y");
			}

			// Iterate through every panel's field
			for (i=0; i<p.UFields(); i++)
			{
				// Fields are matched by GetRTCGuid(2, i); a field without a row keeps all its
				// current settings.
				if (Parent.SearchObject (RSPanelFields, p.GetRTCGuid(2,i)))
				{
					// A field with IdxPanel -1 and MaxAutoShow other than -1 takes the description
					// as its header and gets no tooltip; all other fields take the name as header
					// and the description as tooltip.
					if ((p.bFields(i).IdxPanel == -1) && (RSPanelFields.Get("RTC_MaxAutoShow").intValue() != -1))
						p.set_Header(2, i, RSPanelFields.Get("RTC_Description").stringValue());
					else {
						p.set_Header(2, i, RSPanelFields.Get("RTC_Name").stringValue());
						p.set_ToolTip(2, i, RSPanelFields.Get("RTC_Description").stringValue());
					}
					p.SetAbbrHeader(2, i, 0, RSPanelFields.Get("RTC_ListHeader").stringValue());
					p.SetAbbrHeader(2, i, 1, RSPanelFields.Get("RTC_FormHeader").stringValue());
					p.bFields(i).DataType = RSPanelFields.Get("RTC_DataType").intValue();		 // set datatype
					p.bFields(i).MaxLength = RSPanelFields.Get("RTC_Length").intValue();		 // set maxlength
					p.bFields(i).vScale = RSPanelFields.Get("RTC_Scale").intValue();
					p.SetImage(2, i, 0, RSPanelFields.Get("RTC_Icon").stringValue(), p.bFields(i).UseHilight);
					// PLACE
					x  = RSPanelFields.Get("RTC_Pos1").intValue();
					y  = RSPanelFields.Get("RTC_Pos2").intValue();
					w  = RSPanelFields.Get("RTC_Dim1").intValue();
					h  = RSPanelFields.Get("RTC_Dim2").intValue();
					// The list rectangle is shrunk to make room for a header beside it. When both
					// 0x20000 and 0x10000 are already set the header size is forced to 0;
					// otherwise, with HdrHL Y, the header takes hs + 4 from the top if HdrVL is Y
					// or from the left if not. For example, hs 20, y 10, h 50 with HdrVL Y gives y
					// 34 and h 26.
					if ((p.bFields(i).Flags & 0x20000)!=0 && (p.bFields(i).Flags & 0x10000)!=0)
						hs = 0;
					else {
						hs = RSPanelFields.Get("RTC_Dim3").intValue();
						if (RSPanelFields.Get("RTC_HdrHL").stringValue().equals("Y"))
						{
							if (RSPanelFields.Get("RTC_HdrVL").stringValue().equals("Y"))
							{
								y += hs+4;
								h -= hs+4;
							}
							else
							{
								x += hs+4;
								w -= hs+4;
							}
						}
					}
					p.SetRect(2, i, 0, x, y, w, h,
							 RSPanelFields.Get("RTC_HResMode1").intValue(),    
							 RSPanelFields.Get("RTC_VResMode1").intValue());
					p.SetHeaderSize(2, i, 0, hs);
					// The form rectangle uses its own columns and the same shrinking rule driven
					// by HdrHF and HdrVF, without the forced zero header size.
					x  = RSPanelFields.Get("RTC_Pos3").intValue();
					y  = RSPanelFields.Get("RTC_Pos4").intValue();
					w  = RSPanelFields.Get("RTC_Dim4").intValue();
					h  = RSPanelFields.Get("RTC_Dim5").intValue();
					hs  = RSPanelFields.Get("RTC_Dim6").intValue();
					if (RSPanelFields.Get("RTC_HdrHF").stringValue().equals("Y"))
					{
						if (RSPanelFields.Get("RTC_HdrVF").stringValue().equals("Y"))
						{
							y += hs+4;
							h -= hs+4;
						}
						else
						{
							x += hs+4;
							w -= hs+4;
						}
					}
					p.SetRect(2, i, 1, x, y, w, h,
							 RSPanelFields.Get("RTC_HResMode2").intValue(),    
							 RSPanelFields.Get("RTC_VResMode2").intValue());
					p.SetHeaderSize(2, i, 1, hs);
					// VISUAL
					boolean vis = RSPanelFields.Get("RTC_Visible").stringValue().equals("Y");
					// A field marked visible stays visible only if it is shown in the form while
					// the panel has bit 0x40000, or in the list (Y or L) while the panel has
					// 0x80000. These are the same values the HasForm and HasList flags were
					// written with above.
					if(vis) {
						boolean flInForm = RSPanelFields.Get("RTC_InForm").stringValue().equals("Y") && (p.Flags & 0x40000) != 0;
						boolean flInList = (RSPanelFields.Get("RTC_InList").stringValue().equals("Y") || RSPanelFields.Get("RTC_InList").stringValue().equals("L")) && (p.Flags & 0x80000) != 0;
						if (!flInForm && !flInList)
							vis = false;
					}
					p.SetFlags(2, i, vis ? 2  : 0, 2);
					p.SetFlags(2, i, RSPanelFields.Get("RTC_Enabled").stringValue().equals("Y") ? 1  : 0, 1); // enabled/read only
					p.SetFlags(2, i, RSPanelFields.Get("RTC_Vertical").stringValue().equals("Y") ? 4  : 0, 4);
					// LIST IN FORM
					p.SetFlags(2, i, RSPanelFields.Get("RTC_InForm").stringValue().equals("Y") ? 262144  : 0, 262144); 
					// IN LIST
					p.SetFlags(2, i, (RSPanelFields.Get("RTC_InList").stringValue().equals("Y") || RSPanelFields.Get("RTC_InList").stringValue().equals("L"))  ? 131072  : 0, 131072); 
					// L sets 65536 as well as the in-list bit 131072.
					if(RSPanelFields.Get("RTC_InList").stringValue().equals("L"))
						p.SetFlags(2, i, 65536, 65536);
					p.SetFlags(2, i, RSPanelFields.Get("RTC_HdrVF").stringValue().equals("Y") ? 4194304 : 0, 4194304);		// Header  Vertical in Form
					p.SetFlags(2, i, RSPanelFields.Get("RTC_HdrVL").stringValue().equals("Y") ? 2097152  : 0, 2097152);  // Header  Vertical in List
					p.SetFlags(2, i, RSPanelFields.Get("RTC_HdrHF").stringValue().equals("Y") ? 1048576  : 0, 1048576);  // Header  Horizontal in Form
					p.SetFlags(2, i, RSPanelFields.Get("RTC_HdrHL").stringValue().equals("Y") ? 524288  : 0, 524288);  // Header  Horizontal in List
					p.SetFlags(2, i, RSPanelFields.Get("RTC_IsOptional").stringValue().equals("Y") ? 16384  : 0, 16384);  // Optional field
					p.SetFlags(2, i, RSPanelFields.Get("RTC_NoActDis").stringValue().equals("Y") ? 16777216  : 0, 16777216);
					// Clears 65536 when the in-list bit 0x20000 is off but 0x10000 is on, so 65536
					// is left only together with the in-list bit.
					if((p.Fields[i].Flags & 0x20000)==0 && (p.Fields[i].Flags & 0x10000)!=0)
						p.SetFlags(2, i, 0, 65536);
					// Set field visual style
					if(RSPanelFields.Get("RTC_VStyle").stringValue().length()>0){
						int vs = MainFrm.VisualStyleList.GetVS(RSPanelFields.Get ("RTC_VStyle").stringValue());
						if (p.Parent.MainFrm.CompOwner != null){
					        vs = p.Parent.MainFrm.VisualStyleList.GetTrueIdxInverse(p.Parent.MainFrm, vs);
						}
						if (vs > 0) p.set_VisualStyle(2, i, vs);	
					}
					
					p.SetFieldActive(i, RSPanelFields.Get("RTC_IsActive").stringValue().equals("Y"));
					// Blob limits are applied only to fields whose DataType is 10.
					if( p.Fields[i].DataType == 10  )
						p.SetFieldBlobSize(i, RSPanelFields.Get("RTC_MaxAutoShow").intValue(), RSPanelFields.Get("RTC_MaxUpload").intValue(), true);
					// Tab orders are ignored when both are -1
					if(RSPanelFields.Get("RTC_TabOrder1").intValue()!=-1 || RSPanelFields.Get("RTC_TabOrder2").intValue()!=-1){
						if(!p.IsAdvTabOrderEnabled())
							p.InitTabOrder();
						// Set tab order
						if(i==0 || (p.Fields[i].Flags & 0x40000 )!=0 || (p.Fields[i].Flags & 0x20000 )!=0){
							int ft = RSPanelFields.Get("RTC_TabOrder1").intValue();
							if( ft> p.UFields())
								ft = p.UFields();
							int lt = RSPanelFields.Get("RTC_TabOrder2").intValue();
							if( lt> p.UFields())
								lt = p.UFields();
							p.SetTabOrder(i, ft,  1);
							p.SetTabOrder(i, lt, 0);
						}
					}
					p.Fields[i].set_VisualFlag(1, RSPanelFields.Get("RTC_CanSort").stringValue().equals("Y"));
					p.Fields[i].set_VisualFlag(2, RSPanelFields.Get("RTC_AutoGroup").stringValue().equals("Y"));
					p.Fields[i].set_VisualFlag(4, RSPanelFields.Get("RTC_OnEachKey").stringValue().equals("Y"));
					p.Fields[i].set_VisualFlag(8, RSPanelFields.Get("RTC_OnlyIcon").stringValue().equals("Y"));
					p.Fields[i].set_VisualFlag(16, RSPanelFields.Get("RTC_ShowAct").stringValue().equals("Y"));
					
					// A stored colour of -1 is passed on as -2, and an alignment of 1 as -1; any
					// other value is copied as stored.
					p.Fields[i].BackColor = RSPanelFields.Get("RTC_BackColor").intValue() == -1 ? -2 :  RSPanelFields.Get("RTC_BackColor").intValue();
					p.Fields[i].ForeColor = RSPanelFields.Get("RTC_ForeColor").intValue() == -1 ? -2 :  RSPanelFields.Get("RTC_ForeColor").intValue();
                    p.Fields[i].Alignment = RSPanelFields.Get("RTC_Align").intValue() == 1 ? -1 : RSPanelFields.Get("RTC_Align").intValue();
                    p.Fields[i].Mask  = RSPanelFields.Get("RTC_Mask").stringValue();
                    p.Fields[i].FontMod  = RSPanelFields.Get("RTC_FontMod").stringValue();
                    p.Fields[i].iWaterMark = RSPanelFields.Get("RTC_Watermark").stringValue();
                    p.Fields[i].ImageResMode = RSPanelFields.Get("RTC_ResImg").intValue();
                    p.Fields[i].set_VisualFlag(8192, RSPanelFields.Get("RTC_Hidden").stringValue().equals("Y"));
                    p.Fields[i].set_VisualFlag(4096, RSPanelFields.Get("RTC_CanHide").stringValue().equals("Y"));
				}
			}
			// Pages and groups are both looked up in RSPanelGroups, pages with GetRTCGuid kind 0
			// and groups with kind 1.
			for (i=0; i<p.UPages(); i++)	// iterate through pages
				if (Parent.SearchObject (RSPanelGroups, p.GetRTCGuid(0,i)))
				{
					p.set_Header(0, i,RSPanelGroups.Get("RTC_Name").stringValue());
					p.set_ToolTip(0, i,RSPanelGroups.Get("RTC_Description").stringValue());
					p.SetImage(0, i, 0, RSPanelGroups.Get("RTC_Icon").stringValue());
					p.SetFlags(0, i, RSPanelGroups.Get("RTC_Visible").stringValue().equals("Y") ? 2  : 0, 2);
					p.SetFlags(0, i, RSPanelGroups.Get("RTC_Enabled").stringValue().equals("Y") ? 1  : 0, 1);
					p.SetFlags(0, i, RSPanelGroups.Get("RTC_Vertical").stringValue().equals("Y") ? 4  : 0, 4);
					// Set page visual style
					if(RSPanelGroups.Get("RTC_VStyle").stringValue().length()>0){
						int vs = MainFrm.VisualStyleList.GetVS(RSPanelGroups.Get ("RTC_VStyle").stringValue());
						if (p.Parent.MainFrm.CompOwner != null){
					        // Page and group styles are converted through MainFrm's
					        // VisualStyleList, while fields and the panel use p.Parent.MainFrm's
					        // list.
					        vs = MainFrm.VisualStyleList.GetTrueIdxInverse(p.Parent.MainFrm, vs);
						}
						if (vs > 0) p.set_VisualStyle(0, i, vs);	
					}
				}
			for (i=0; i<p.UGroups(); i++)	// iterate through groups
				if (Parent.SearchObject (RSPanelGroups, p.GetRTCGuid(1,i)))
				{
					p.set_Header(1, i, RSPanelGroups.Get("RTC_Name").stringValue());
					p.set_ToolTip(1, i, RSPanelGroups.Get("RTC_Description").stringValue());
					p.SetImage(1, i, 0, RSPanelGroups.Get("RTC_Icon").stringValue());
					p.SetHeaderPos(1, i, 0, RSPanelGroups.Get("RTC_HdrPos1").intValue());
					p.SetHeaderPos(1,i,1,RSPanelGroups.Get("RTC_HdrPos2").intValue());
					p.SetFlags(1, i, RSPanelGroups.Get("RTC_Visible").stringValue().equals("Y") ? 2  : 0, 2);
					p.SetFlags(1, i, RSPanelGroups.Get("RTC_Enabled").stringValue().equals("Y") ? 1  : 0, 1);
					p.SetFlags(1, i, RSPanelGroups.Get("RTC_Vertical").stringValue().equals("Y") ? 4  : 0, 4);
					// Set group visual style
					if(RSPanelGroups.Get("RTC_VStyle").stringValue().length()>0){
						int vs = MainFrm.VisualStyleList.GetVS(RSPanelGroups.Get ("RTC_VStyle").stringValue());
						if (p.Parent.MainFrm.CompOwner != null){
					        vs = MainFrm.VisualStyleList.GetTrueIdxInverse(p.Parent.MainFrm, vs);
						}
						if (vs > 0) p.set_VisualStyle(1, i, vs);	
					}
					//GROUP EXPANDED
					p.Groups[i].Collapsible = RSPanelGroups.Get("RTC_CanCollapse").stringValue().equals("Y");
					p.Groups[i].Collapsed = RSPanelGroups.Get("RTC_Collapsed").stringValue().equals("Y");
				}
			// The list width is the sum of ListWidth over visible fields that have both 0x20000
			// and 0x10000 and no page, plus the largest such sum among visible pages. A field
			// counts only if its own bit 2 is set and its group, if any, has bit 2. For example,
			// unpaged widths 100 and 80 with page sums 50 and 120 give 300.
			int maxPageW, pageW, idp, listW;
			PField fld;
			listW = 0;
			for(i=0; i<p.UFields(); i++){
				fld = p.Fields[i];
				if( (fld.Flags & 0x20000 )!=0 && (fld.Flags & 0x10000 )!=0  && fld.Page == -1) {
					boolean vis = true;
					if(fld.Group != -1 && (p.bGroups(fld.Group).Flags & 2) == 0)
						 vis = false;
					if(vis && ((fld.Flags & 2)==0) )
						vis=false;
					if(vis)
						listW += fld.ListWidth;
				}
			}
			// Tab order is verified only after all fields have been processed, so that it sees
			// every SetTabOrder call made in the field loop.
			if(p.IsAdvTabOrderEnabled())
				p.VerifyTabOrder();
			// The widest visible page adds to the list width
			maxPageW = 0;
			for(idp=0; idp<p.UPages(); idp++){
				pageW = 0;
				if((p.bPages(idp).Flags & 2) != 0){
					for(i=0; i<p.UFields(); i++){
						fld = p.Fields[i];
						if( (fld.Flags & 0x20000 )!=0 && (fld.Flags & 0x10000 )!=0  && fld.Page == idp) {
							boolean vis = true;
							if(fld.Group != -1 && (p.bGroups(fld.Group).Flags & 2) == 0)
								 vis = false;
							if(vis && ((fld.Flags & 2)==0) )
								vis=false;
							if(vis)
								pageW += fld.ListWidth;
						}
					}
					if(pageW > maxPageW)
						maxPageW = pageW;
					}
				}
			// Stores the width and signals the change with RD3Change(21) only at the end, after
			// all flags are final.
			listW += maxPageW;
			p.ListWidth = listW;
			p.RD3Change(21);
		} 
		catch (Exception e) {}
	}
	
	/**
	 * A sub form owned by a different form is handled by having the engine select that form's data
	 * and configure it there; the early return keeps this instance from searching rows that belong
	 * to another form.
	 */
	public void ConfigureSubForm(WebForm f, ASubForm s, WebEntryPoint MainFrm){		
		try {
			// Sub form belonging to another form: select that form's data and delegate
			if (!iGuid.equals(s.Parent.RTCGuid)) {
				Parent.SelectForm(s.Parent.RTCGuid);
				Parent.ConfigureSubForm(f, s);
				return;
			}	
			if (Parent.SearchObject(RSSubForms, s.iGuid)){
				ConfigureFrame (f.Frames[s.FrIndex], RSSubForms);
				s.set_Visible(RSSubForms.Get ("RTC_Visible").stringValue().equals("Y"));
				s.set_Collapsed(RSSubForms.Get ("RTC_Collapsed").stringValue().equals("Y"));
				// The caption is set only when the inner sub form object exists; it receives the
				// column value as returned by Get, not its string.
				if (s.pSubForm != null)
					s.pSubForm.set_Caption(RSSubForms.Get("RTC_Name")); 
			}
		}catch(Exception e){}
		
		
	}
	
	/**
	 * Reads the form's own row, matched by f.RTCGuid, and sets caption, icon, help file, docking,
	 * design size, resize modes, border, toolbar position and visual flags.
	 */
	public void ConfigureForm(WebForm f, WebEntryPoint MainFrm)
	{
		try {
			if (Parent.SearchObject (RSForm, f.RTCGuid))
			{
				f.set_Caption(RSForm.Get ("RTC_Name"));
				if(RSForm.Get("RTC_Icon").stringValue().length() > 0)
					f.set_Image(RSForm.Get("RTC_Icon").stringValue().trim());
				f.HelpFile = (RSForm.Get("RTC_HelpFile").stringValue());  
				// A docking value of 1 becomes 0; others are copied unchanged.
				f.DockType = (RSForm.Get("RTC_Docking").intValue() != 1 ? RSForm.Get("RTC_Docking").intValue() : 0);  
                f.DesignWidth = RSForm.Get("RTC_Dim1").intValue();
                f.DesignHeight = RSForm.Get("RTC_Dim2").intValue();
                f.ResModeW = RSForm.Get("RTC_ResMode1").intValue();
                f.ResModeH = RSForm.Get("RTC_ResMode2").intValue();
                // Border and toolbar position are changed only when the stored value is not 1, and
                // are then shifted: border 3 becomes 2, toolbar position 3 becomes 1.
                if(RSForm.Get("RTC_Border").intValue() != 1)
                	f.iBorderType = RSForm.Get("RTC_Border").intValue() - 1;
                if(RSForm.Get("RTC_ToolPos").intValue() != 1)
                	 f.ToolbarPosition = (RSForm.Get("RTC_ToolPos").intValue() - 2);
                // Each visual flag is cleared only by an explicit N; any other value, including an
                // empty one, sets the bit, so a form without these columns filled gets all of them
                // on.
                if(RSForm.Get ("RTC_HasCaption").stringValue().equals("N")) f.iVisualFlags &= ~(1); 
                else f.iVisualFlags |= 1;
                if(RSForm.Get ("RTC_Resizable").stringValue().equals("N")) f.iVisualFlags &= ~(2); 
                else f.iVisualFlags |= 2;
                if(RSForm.Get ("RTC_Moveable").stringValue().equals("N")) f.iVisualFlags &= ~(4); 
                else f.iVisualFlags |= 4;
                if(RSForm.Get ("RTC_MinBtn").stringValue().equals("N")) f.iVisualFlags &= ~(8); 
                else f.iVisualFlags |= 8;
                if(RSForm.Get ("RTC_MaxBtn").stringValue().equals("N")) f.iVisualFlags &= ~(0x10); 
                else f.iVisualFlags |= 0x10;
                if(RSForm.Get ("RTC_CloseBtn").stringValue().equals("N")) f.iVisualFlags &= ~(0x20); 
                else f.iVisualFlags |= 0x20;
                if(RSForm.Get ("RTC_ConfBtn").stringValue().equals("N")) f.iVisualFlags &= ~(0x40); 
                else f.iVisualFlags |= 0x40; 
                if(RSForm.Get ("RTC_HelpBtn").stringValue().equals("N")) f.iVisualFlags &= ~(0x80); 
                else f.iVisualFlags |= 0x80; 
                if(RSForm.Get ("RTC_DebugBtn").stringValue().equals("N")) f.iVisualFlags &= ~(0x100); 
                else f.iVisualFlags |= 0x100; 
                if(RSForm.Get ("RTC_HasIcon").stringValue().equals("N")) f.iVisualFlags &= ~(0x200); 
                else f.iVisualFlags |= 0x200; 
                if(RSForm.Get ("RTC_ShowMessages").stringValue().equals("N")) f.iVisualFlags &= ~(0x400); 
                else f.iVisualFlags |= 0x400;
			}
		}
		catch (Exception e) {
		}
	}

	
	/**
	 * Replaces only RSPanelFields; the other fifteen sets keep their current contents and row
	 * positions.
	 */
	protected void ReloadFields(String whereclause)
	{
		RSPanelFields	= Parent.LoadRS ("PanelFields", whereclause);
	}
}
