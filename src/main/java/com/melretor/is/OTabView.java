/*
 * Manages a tab view inside a parent WebForm, where each page is an ATab wrapping an AFrame whose
 * content is the page's panel or sub-form. Pages sit in ItemList from slot 1, and 0 in SelectedTab
 * means no page. SelectTab is the single path for changing selection: it may switch the parent's
 * document, fires the parent's TabClick (which can cancel), resizes when auto-sizing, and exposes
 * only the chosen page. Two output paths share this state: Render/RenderCaption write an HTML
 * table with the tab strip and the selected page, and RD3RenderDifferences emits XML change nodes
 * from dirty-property bits and per-tab new/deleted flags. Pages added at runtime through
 * AddSubForm are appended at once, while DelSubForm only flags them, and the array is compacted
 * during the next difference rendering.
 */
package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.Rect;
import com.melretor.XMLNode;
import com.melretor.doc.IDDocument;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public final class OTabView extends WebFrame implements Serializable {
    /**
     * Slot 0 is left null by SetItemCount and AddSubForm, so every loop over pages starts at 1 and
     * the page count is length - 1.
     */
    ATab[] ItemList;
    /**
     * A 1-based position in ItemList, not a frame Index; SelectedPageIndex and GetPageIndex
     * convert between the two.
     */
    public int SelectedTab;
    public int Placement;
    public boolean HiddenTabs;

    public boolean AutoSize;
    /**
     * Set whenever any bit in RD3PropChg is set, and cleared with the bits once
     * RD3RenderDifferences has written them.
     */
    private boolean RD3Changed;
    /**
     * One dirty bit per view property: 0 selected tab, 1 placement, 2 hidden tabs, 3 auto size.
     */
    private BitArray RD3PropChg;
    
    /**
     * Bit flags with a default of 7 (1|2|4); the full tree only writes "clk" when it differs, and
     * RD3SelectTab checks for 7.
     */
    public int ClickEventDef;
    public String ChangePageAnimationDef;
    
    public OTabView(WebForm p) {
        super(p);
        RD3Changed = false;
        RD3PropChg = new BitArray(6);
        AutoSize = false;
        ClickEventDef = (1 | 2 | 4);
        ChangePageAnimationDef = null;
        Parent = p;
    }

    /**
     * Allocates n + 1 slots so pages are 1-based, and discards any earlier list; for example, n =
     * 3 gives length 4 and ItemCount() 3.
     */
    public void SetItemCount(int n) {
        ItemList = new ATab[n + 1];
        for (int i = 1; i < ItemList.length; i++)
            ItemList[i] = new ATab();
    }
    
    public int ItemCount() {
        return ItemList.length - 1;
    }

    /**
     * The frame's caption always becomes the header, and a non-null frame description or content
     * image overrides the passed tooltip and image. The page starts unexposed until SelectTab
     * exposes it, and TabIdx records this view's frame index so a page frame can find its tab
     * view, as GenericDrag does.
     */
    public void SetItem(int n, AFrame f, int fl, String im, String hr, String tt) {
        ItemList[n].Content = f;
        ItemList[n].Flags = fl;
        ItemList[n].Image = im;
        ItemList[n].Tooltip = tt;
        ItemList[n].Header = f.Caption;
        if (f.Description != null) {
            ItemList[n].Tooltip = f.Description;
        }
        if (f.Content.iImage != null) {
            ItemList[n].Image = f.Content.iImage;
        }
        f.Exposed = false;
        f.Content.set_Exposed(false);
        f.TabIdx = FrIndex;
    }

    public AFrame GetItem(int n) {
        return ItemList[n].Content;
    }

    /**
     * Returns the selected page's frame Index, or -1 when nothing is selected; SelectedTab 0 hits
     * the null slot 0.
     */
    public int SelectedPageIndex() {
        if (SelectedTab < 0 || SelectedTab >= ItemList.length || ItemList[SelectedTab] == null ||
                ItemList[SelectedTab].Content == null)
            return -1;
        return ItemList[SelectedTab].Content.Index;
    }

    /**
     * Counts pages whose content is Visible; every slot from 1 must have a Content.
     */
    int GetNumTab() {
        int n = 0;
        for (int i = 1; i < ItemList.length; i++)
            if (ItemList[i].Content.Content.Visible) n++;
        return n;
    }

    /**
     * Changes selection, undoing it if the parent's TabClick handler sets Cancel. It then
     * refreshes exposure and focus, and marks property 0 dirty whether or not n differed, except
     * on cancel.
     */
    public void SelectTab(int n, boolean flSet) {
        // A length of 1 means only the null slot 0 exists, so there are no pages to select.
        if (ItemList.length == 1) return;
        // Focus is sampled from the outgoing page before the switch, so it can be handed to the
        // new page further down.
        boolean HadFocus = (SelectedTab > 0 && ItemList[SelectedTab].Content != null &&
                ItemList[SelectedTab].Content.Content instanceof IDPanel
                            && ((IDPanel) ItemList[SelectedTab].Content.Content).HasFocus());
        if (n != SelectedTab) {
            int OldValue = SelectedTab;
            SelectedTab = n;
            IDVariant Cancel = new IDVariant();
            int PreviuosPage = 0;
            // The previous page is reported to TabClick as its frame Index, or 0 when nothing was
            // selected.
            if (OldValue > 0) PreviuosPage = ItemList[OldValue].Content.Index;
            // The document is saved before the master/detail switch below so a cancelled click can
            // restore it.
            IDDocument oldDoc = Parent.Document();
            // For a panel page, the master panel is looked up by code, or else by frame index. If
            // the master's first query is a master DO, the parent adopts the master's document;
            // with no master, a panel whose own first query is a master DO clears the parent
            // document.
            if (SelectedTab > 0 && ItemList[SelectedTab].Content != null &&
                    ItemList[SelectedTab].Content.Content instanceof IDPanel) {
                IDPanel SelectedPanel = (IDPanel) ItemList[SelectedTab].Content.Content;
                IDPanel MasterPanel = null;
                if (SelectedPanel.MasterPanelCode != null)
                    MasterPanel = Parent.SearchPanel(SelectedPanel.MasterPanelCode);
                else if (SelectedPanel.MasterPanelIdx > 0)
                    MasterPanel = (IDPanel) Parent.Frames[SelectedPanel.MasterPanelIdx].Content;
                if (MasterPanel != null) {
                    if (MasterPanel.Queries[0].IsMasterDO)
                        Parent.set_Document(MasterPanel.GetDocument());
                } else {
                    if (SelectedPanel.Queries[0].IsMasterDO)
                        Parent.set_Document(null);
                }
            }
            IDDocument newDoc = Parent.Document();
            // With hidden tabs the user cannot click, so TabClick is not fired and Cancel stays
            // false.
            if (!HiddenTabs)
                Parent.TabClick(this, new IDVariant(PreviuosPage), Cancel);
            if (Cancel.isTrue()) {
                SelectedTab = OldValue;
                // The old document is restored only if the handler left the document this method
                // set, so a document chosen by the handler is kept.
                if (newDoc == Parent.Document())
                    Parent.set_Document(oldDoc);
                return;
            } else
                Parent.Frames[FrIndex].set_RD(true);
        }
        // Auto-size adds 44 to the content height for the view frame and 24 for the page frame;
        // for example, content 300 high gives 344 and 324.
        if (SelectedTab > 0 && AutoSize) {
            Rect r = ItemList[SelectedTab].Content.Content.GetContentSize();
            if (r != null) {
                Parent.Frames[FrIndex].FixedHeight = r.Height + 20 + 24;
                ItemList[SelectedTab].Content.FixedHeight = r.Height + 24;
            }
        }
        // Every page is hidden first so that at most one, the selected one, ends up exposed, and
        // only if the view's own frame is exposed.
        for (int i = 1; i < ItemList.length; i++) {
            ItemList[i].Content.Exposed = false;
            ItemList[i].Content.Content.set_Exposed(false);
        }
        if (SelectedTab > 0 && Parent.Frames[FrIndex].Exposed) {
            ItemList[SelectedTab].Content.Exposed = true;
            ItemList[SelectedTab].Content.Content.set_Exposed(true);
            // Focus follows the change: a panel page gets SetInput, otherwise the active element
            // becomes "CMD" when the parent's FocusPriority is below 2.
            if (HadFocus) {
                if (SelectedTab > 0 && ItemList[SelectedTab].Content != null &&
                        ItemList[SelectedTab].Content.Content instanceof IDPanel)
                    ((IDPanel)ItemList[SelectedTab].Content.Content).SetInput();
                else if (Parent.FocusPriority < 2)
                    Parent.ActiveElement = "CMD";
            }
        }
        // Property 0: selected tab
        RD3Change(0);
    }
    
    /**
     * The parameter shadows the FrIndex field and is matched against each page's frame Index;
     * nothing happens when no page matches.
     */
    public void SelectFrameByIndex(int FrIndex) {
        for (int i = 1; i < ItemList.length; i++)
            if (ItemList[i].Content.Index == FrIndex) {
                SelectTab(i, true);
                return;
            }
    }
    
    /**
     * Clamps into 1..ItemCount; with 5 pages, MoveTo(9) selects 5 and MoveTo(0) selects 1.
     */
    public void MoveTo(int PageIndex) {
        SelectTab(Math.min(Math.max(1, PageIndex), ItemList.length - 1), true);
    }
    
    /**
     * Steps back to the nearest page that is neither flagged for deletion nor invisible, and stays
     * put if there is none.
     */
    public void MovePrev() {
        for (int i = SelectedTab - 1; i > 0; i--)
            if (!ItemList[i].RD3DelObj && ItemList[i].Content.Content.Visible) {
                SelectTab(i, true);
                break;
            }
    }
    
    public void MoveNext() {
        for (int i = SelectedTab + 1; i < ItemList.length; i++)
            if (!ItemList[i].RD3DelObj && ItemList[i].Content.Content.Visible) {
                SelectTab(i, true);
                break;
            }
    }
    
    /**
     * Maps a frame Index to a tab position, returning 0 when there is no such page.
     */
    public int GetPageIndex(int FrIndex) {
        for (int i = 1; i < ItemList.length; i++)
            if (ItemList[i].Content.Index == FrIndex)
                return i;
        return 0;
    }
    
    /**
     * Compares frame references, not indexes; returns 0 when absent.
     */
    public int FindFrame(AFrame f) {
        for (int i = 1; i < ItemList.length; i++)
            if (ItemList[i].Content == f)
                return i;
        return 0;
    }

    @Override
    public void RenderCaption(WebEntryPoint w, WebForm pForm) {
        String ss = "";
        // The image alignment attribute depends on the HtmlConstraints setting.
        String imal = (w.ParamsObj().HtmlConstraints == 1) ? "class=abm" : "align=absmiddle";
        String h = "";
        int wd = 0, w2 = 0;
        // Adds a fixed-height style for non-classic themes when IEVer is below 550 and
        // BrowserClass is not 2.
        if (!w.ParamsObj().Theme.equals("classic") && w.IEVer < 550 && w.BrowserClass != 2)
            h = " style=\"height:10px\"";
        // Normally walks all pages; with hidden tabs it walks only the selected one, for example
        // SelectedTab 3 gives i = 3 alone, and SelectedTab 0 gives the empty range 1..0.
        for (int i = HiddenTabs ? Math.max(SelectedTab, 1) : 1 ; i <= (HiddenTabs ? SelectedTab : ItemList.length - 1); i++) {
            if (!ItemList[i].Content.Content.Visible) continue;
            String s = (i == SelectedTab) ? "class=Sel" : "class=";
            // ss is declared outside the loop, so a page with Style 0 keeps the suffix set by the
            // last styled page before it.
            if (ItemList[i].Style != 0) ss = ItemList[i].Style + "";
            // The minimum width is 40 with more than 5 pages and 100 otherwise, widened to 6
            // pixels per header character; a 20-character header gives 120.
            wd = (ItemList.length > 6) ? 40 : 100;
            w2 = ItemList[i].Header.length() * 6;
            if (w2 > wd)
                wd = w2;
            w.WriteStr("<span class=TabViewGap" + h + ">&nbsp;</span>");
            w.WriteStr("<span " + s + "TabLeft" + ss + h + ((w.BrowserClass == 2) ? " style=\"padding-bottom:7px\"" : "") + ">");
            w.WriteStr("<img style=\"vertical-align:top\" src=\"images/pgleft.gif\" alt=\"\"></span>");
            w.WriteStr("<span " + s + "TabView" + ss + h + ((w.BrowserClass == 2) ? " style=\"padding-bottom:7px\"" : "") + ">&nbsp;&nbsp;");
            // The transparent image input is what makes the tab clickable. Its name
            // page<FrIndex>_<i> is what ProcessRequest looks for with the ".x" suffix that
            // browsers send for image inputs, and the accesskey is the tab number.
            if (i != SelectedTab || w.BrowserClass == 2) {
                w.WriteStr("<span style=\"position:relative\">");
                w.WriteStr("<span style=\"position:absolute;left:0px;top:0px\">");
                w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, i) + "type=image accesskey=\"" + i + "\" style=\"width:" + wd +"px;height:18px\" name=page" + FrIndex + "_" + i + " src=\"images/tsubmit.gif\"> ");
                w.WriteStr("</span></span>");
            }
            w.WriteStr("<span style=\"width:" + wd + "px;height:20px;vertical-align:top;display:inline-block\">");
            if (ItemList[i].Image.length() > 0) {
                w.WriteStr("<img " + imal + " src=\"images/" + ItemList[i].Image + "\" alt=\"\">&nbsp;");
            }
            w.WriteStr(Glb.HTMLEncode(ItemList[i].Header, false, true));
            w.WriteStr("</span>");
            w.WriteStr("&nbsp;&nbsp;</span>");
            w.WriteStr("<span " + s + "TabRight" + ss + h + ((w.BrowserClass == 2) ? " style=\"padding-bottom:7px\"" : "") + ">");
            w.WriteStr("<img style=\"vertical-align:top\" src=\"images/pgright.gif\" alt=\"\">");
            w.WriteStr("</span>");
        }
    }

    /**
     * Writes a two-row table: the tab strip row, then the selected page's content row.
     */
    public void Render(WebEntryPoint w, WebForm pForm) {
        String h1, h2 = "";
        h1 = "<table cellspacing=0";
        if (!w.ParamsObj().Theme.equals("classic") && w.IEVer < 550) h2 = " style=\"padding:0px\"";
        // Runs before any output so an invisible selected page is swapped for a visible one before
        // it is drawn.
        CheckForHiddenPage(w);
        DTTTrace(w);
        // The strip cell id is F<form>I<frame>C, and it is right-aligned when Placement is 3 or 4.
        w.WriteStr(h1 + "><tr class=TabStrip style=\"cellPadding:0px;cellSpacing:0px" + ((w.BrowserClass == 2) ? ";height:22px" : "") + "\"><td id=F" + pForm.FormIdx + "I" + FrIndex + "C" + h2 + ((Placement == 4 || Placement == 3) ? (" align=right") : ("")) + ">");
        RenderCaption(w, pForm);
        String s;
        if (SelectedTab > 0)
            s = ItemList[SelectedTab].Content.Index + "";
        else
            s = "0";
        // The content cell id carries the selected page's frame Index, or 0 when nothing is
        // selected.
        w.WriteStr("</td></tr><tr><td id=F" + pForm.FormIdx + "I" + s + ">");
        if (SelectedTab > 0)
            ItemList[SelectedTab].Content.Render(w, pForm);
        w.WriteStr("</td></tr></table>");
    }

    /**
     * Outside the data phase, the first page whose image submit sent an x coordinate is selected.
     * The request is then passed to the selected page frame in both phases.
     */
    public void ProcessRequest(WebEntryPoint w, WebForm pForm, HttpServletRequest r, boolean flData) {
        if (!flData) {
            for (int i = 1; i < ItemList.length; i++) {
                String s;
                s = w.GetParameter("page" + FrIndex + "_" + i + ".x");
                if (s != null && s.length() > 0) {
                    SelectTab(i, true);
                    // If TabClick cancelled, SelectedTab is still the old page, so these messages
                    // name that page.
                    w.DTTObj.AddMsg(3, iGuid, 31, "ATabView.ProcessRequest", "Tabbed " + 
                        Parent.Frames[FrIndex].Caption + ": selected page " + ItemList[SelectedTab].Content.Caption);
                    w.DTTObj.SetRequestName("Tab Page Select", "Selected page " + ItemList[SelectedTab].Content.Caption, 50);
                    w.DTTObj.AddTestItem(iGuid, 60, "Tabbed change page", "", i);
                    w.DTTObj.AddHelpItem(0, 0, 0, 0, "Seleziona la pagina " + ItemList[SelectedTab].Content.Caption + " nella tab view");
                    break;
                }
            }
            // Rechecks visibility after the possible change of page.
            CheckForHiddenPage(w);
        }
        if (SelectedTab > 0)
            ItemList[SelectedTab].Content.ProcessRequest(w, r, flData);
    }
    
    /**
     * Searches pages in order and returns the first match.
     */
    public WebFrame SearchObject(String Code) {
        for (int i = 1; i < ItemList.length; i++) {
            WebFrame o = ItemList[i].Content.Content.SearchObject(Code);
            if (o != null) return o;
        }
        return null;
    }
    
    /**
     * Replaces an invisible selected page with the first visible page from position 1, not the
     * nearest one, or selects nothing if no page is visible. SelectTab can still be cancelled by
     * TabClick.
     */
    void CheckForHiddenPage(WebEntryPoint w) {
        if (SelectedTab > 0 && !ItemList[SelectedTab].Content.Content.Visible) {
            boolean found = false;
            for (int i = 1; i < ItemList.length; i++)
                if (ItemList[i].Content.Content.Visible) {
                    found = true;
                    w.DTTObj.AddMsg(2, iGuid, 32, "ATabView.CheckHiddenPage", "The page " +
                            ItemList[SelectedTab].Content.Caption + " has an invisible content. Selecting page " +
                            ItemList[i].Content.Caption + " instead");
                    SelectTab(i, true);
                    break;
                }
            if (!found) {
                w.DTTObj.AddMsg(2, iGuid, 33, "ATabView.CheckHiddenPage", "The page " +
                            ItemList[SelectedTab].Content.Caption + " has an invisible content and no visible " + 
                                    "pages have been found");
                SelectTab(0, true);
            }
        }
    }

    /**
     * The null check on ItemList[SelectedTab] covers SelectedTab 0, since slot 0 is null; the
     * token is added only when AddTraceItem returns true.
     */
    void DTTTrace(WebEntryPoint w) {
        String ext = "";
        if (w.DTTObj.AddTraceItem(iGuid, 6, "Tabbed.Render", "") && 
                ItemList[SelectedTab] != null && ItemList[SelectedTab].Content != null) {
            ext = "PG=" + ItemList[SelectedTab].Content.Caption;
            w.DTTObj.AddTraceToken(iGuid, 11, 
                "Tabbed.Caption", Parent.Frames[FrIndex].Caption, ext);
        }
    }
    
    /**
     * Clears redraw flags on this view and on every page frame.
     */
    public void ResetRD() {
        super.ResetRD();
        for (int i = 1; i < ItemList.length; i++)
            ItemList[i].Content.ResetRD();
    }
    
    /**
     * Like the other item setters, it matches by frame Index and does nothing if the value is
     * unchanged. On a change it redraws the caption and flags tab property 1; caption, style and
     * badge use bits 2, 4 and 5.
     */
    public void SetItemImage(int FrIndex, String NewImage) {
        for (int i = 1; i < ItemList.length; i++) {
            if (ItemList[i].Content.Index == FrIndex) {
                if (!ItemList[i].Image.equals(NewImage)) {
                    ItemList[i].Image = NewImage;
                    set_RDCaption(true);
                    ItemList[i].RD3Change(1);
                }
                return;
            }
        }
    }
    public void SetItemCaption(int FrIndex, String NewCaption) {
        for (int i = 1; i < ItemList.length; i++) {
            if (ItemList[i].Content.Index == FrIndex) {
                if (!ItemList[i].Header.equals(NewCaption)) {
                    ItemList[i].Header = NewCaption;
                    set_RDCaption(true);
                    ItemList[i].RD3Change(2);
                }
                return;
            }
        }
    }
    /**
     * Returns "" when no page has this frame Index.
     */
    public String GetItemCaption(int FrIndex) {
        for (int i = 1; i < ItemList.length; i++) {
            if (ItemList[i].Content.Index == FrIndex) {
                return ItemList[i].Header;
            }
        }
        return "";
    }
    
    public void SetItemStyle(int FrIndex, int NewStyle) {
        for (int i = 1; i < ItemList.length; i++) {
            if (ItemList[i].Content.Index == FrIndex) {
                if (ItemList[i].Style != NewStyle) {
                    ItemList[i].Style = NewStyle;
                    set_RDCaption(true);
                    ItemList[i].RD3Change(4);
                }
                return;
            }
        }
    }
    /**
     * Returns 0 when no page has this frame Index.
     */
    public int GetItemStyle(int FrIndex) {
        for (int i = 1; i < ItemList.length; i++) {
            if (ItemList[i].Content.Index == FrIndex) {
                return ItemList[i].Style;
            }
        }
        return 0;
    }

    /**
     * Redraws the strip, then moves selection away if the selected page is now invisible.
     */
    public void ChangeItemVisibility(int fi, WebEntryPoint w) {
        set_RDCaption(true);
        CheckForHiddenPage(w);
    }

    /**
     * Gives every page the same size and fixes it there; this view's own size is not changed here.
     */
    public void Resize(int NewWidth, int NewHeight) {
        int nw = NewWidth;
        int nh = NewHeight;
        for (int i = 1; i < ItemList.length; i++) {
            ItemList[i].Content.Resize(nw, nh);
            ItemList[i].Content.Width = nw;
            ItemList[i].Content.Height = nh;
            ItemList[i].Content.FixedWidth = nw;
            ItemList[i].Content.FixedHeight = nh;
        }
        set_RDCaption(true);
    }
    
    /**
     * Propagates exposure only to the selected page, so unselected pages stay hidden.
     */
    public void set_Exposed(boolean l) {
        super.set_Exposed(l);
        if (SelectedTab > 0) {
            ItemList[SelectedTab].Content.Exposed = l;
            ItemList[SelectedTab].Content.Content.set_Exposed(l);
        }
    }


    public String GetRD3Name() { return "tbv"; }
    
    /**
     * Marks one view property dirty along with the overall change flag.
     */
    protected void RD3Change(int idx) {
        RD3Change(idx, true);
    }
    
    protected void RD3Change(int idx, boolean value) {
        RD3PropChg.set(idx, value);
        RD3Changed = true;
    }

    /**
     * Produces the XML change node for this view and its tabs, or null when nothing changed, with
     * tab insertions and deletions applied here.
     */
    protected XMLNode RD3RenderDifferences(XMLNode mynode, XMLNode pnode, boolean fulltree) {
        DTTTrace(Parent.MainFrm);
        // In incremental mode, pending tab insertions or deletions count as a change even with no
        // dirty property.
        if (!fulltree && !RD3Changed) {
            for (int i = 1; i < ItemList.length; i++) {
                if (ItemList[i].RD3NewObj || ItemList[i].RD3DelObj) {
                    RD3Changed = true;
                    break;
                }
            }
        }
        boolean diff = RD3Changed;
        XMLNode retval = super.RD3RenderDifferences(mynode, pnode, fulltree);
        if (mynode == null) mynode = retval;
        diff |= (retval != null);
        // When the base class produced no node but this view has changes, a "chg" element with
        // this view's id is created under the parent node.
        if (mynode == null && RD3Changed) {
            mynode = pnode.AddNewElement("chg");
            mynode.SetAttribute("id", GetRD3Ident());
            retval = mynode;
        }
        // In the full tree every handled property is passed to SetRD3Property, which omits
        // defaults. Clearing the bits afterwards makes each change go out once.
        if (fulltree || RD3Changed) {
            for (int i = 0; i < RD3PropChg.length(); i++)
                if (RD3PropChg.get(i) || fulltree)
                    SetRD3Property(i, mynode, fulltree); 
            RD3Changed = false;
            RD3PropChg.set(0, RD3PropChg.length(), false);
        }
        if (fulltree) {
            if (ClickEventDef != 7)
                mynode.SetAttribute("clk", Integer.toString(ClickEventDef)); 
            if (ChangePageAnimationDef != null)
                mynode.SetAttribute("cpa", ChangePageAnimationDef); 
        }
        if (ItemList != null) {
            // In the full tree tabs nest under this view's node; incremental tab changes go under
            // the parent node.
            XMLNode pn = fulltree ? mynode : pnode;
            for (int i = 1; i < ItemList.length; i++) {
                if (ItemList[i].RD3NewObj) {
                    ItemList[i].RD3RenderDifference(mynode, true, MainFrm);
                    ItemList[i].RD3NewObj = false;
                } else if (ItemList[i].RD3DelObj) {
                    if (!fulltree) {
                    	XMLNode ndel = pnode.AddNewElement("chg");
                    	ndel.SetAttribute("id", ItemList[i].GetRD3Ident());
                    	ndel.SetAttribute("dcl", "1");
                    }
                    ATab[] oldItemList = ItemList;
                    ItemList = new ATab[oldItemList.length - 1];
                    System.arraycopy(oldItemList, 0, ItemList, 0, i);
                    if (oldItemList.length > i + 1) {
                        System.arraycopy(oldItemList, i + 1, ItemList, i, oldItemList.length - i - 1);
                    }
                    if (SelectedTab > i) {
                        SelectedTab--;
                        RD3Change(0);
                    }
                    i--;
                } else {
                    diff |= ItemList[i].RD3RenderDifference(pn, fulltree, Parent.MainFrm);
                }
            }
        }
        return diff ? retval : null;
    }

    /**
     * With nodef true (full tree), default values such as 0 or false are not written; incremental
     * output writes the value whatever it is. Case 0 runs the hidden-page check first, which can
     * change SelectedTab before "sel" is written.
     */
    private void SetRD3Property(int idx, XMLNode t, boolean nodef) {
    	switch (idx) {
            case 0: // selected tab
                if (SelectedTab != 0 || !nodef) {
                	if (Parent != null) {
                    	CheckForHiddenPage(Parent.MainFrm);
                	}
                	t.SetAttribute("sel", Integer.toString(SelectedTab));
                }
                break;
            case 1: // tabs placement
                if (Placement != 0 || !nodef) t.SetAttribute("pla", Integer.toString(Placement));
                break;
            case 2: // hidden tabs
                if (HiddenTabs || !nodef) t.SetAttribute("hid", HiddenTabs ? "1" : "0");
                break;
            case 3: // auto size
                if (AutoSize || !nodef) t.SetAttribute("asz", AutoSize ? "1" : "0");
                break;
        }
    }

    /**
     * Matches tabs by their RD3 identifier; returns null when none matches.
     */
    public ATab RD3FindTab(String tid) {
        for (int t = 1; t < ItemList.length; t++) {
            ATab page = ItemList[t];
            if (page.GetRD3Ident().equals(tid)) return page;
        }
        return null;
    }

    /**
     * Handles a client-side tab selection by id. When the selection ends up unchanged, for example
     * after a cancelled TabClick or an unknown id, and ClickEventDef is 7, property 0 is marked
     * dirty so the client is sent the current selection again.
     */
    public void RD3SelectTab(String tid) {
        int old = SelectedTab;
        ATab t = RD3FindTab(tid);
        WebEntryPoint w = Parent.MainFrm;
        if (t != null) {
            SelectFrameByIndex(t.Content.Index);
            if (SelectedTab > 0) {
                w.DTTObj.AddMsg(3, iGuid, 31, "ATabView.ProcessRequest", "Tabbed " + 
                    Parent.Frames[FrIndex].Caption + ": selected page " + ItemList[SelectedTab].Content.Caption);
                w.DTTObj.SetRequestName("Tab Page Select", "Selected page " + ItemList[SelectedTab].Content.Caption, 50);
                w.DTTObj.AddTestItem(iGuid, 60, "Tabbed change page", "", SelectedTab);
                w.DTTObj.AddHelpItem(0, 0, 0, 0, "Seleziona la pagina " + ItemList[SelectedTab].Content.Caption + " nella tab view");
            }
            CheckForHiddenPage(w);
        }
        if (SelectedTab == old && ClickEventDef == 7)
            RD3Change(0);
    }
    
    /**
     * A par4 value like "tab:3:x" yields tab number 3 from between the first two colons; without
     * two colons and the "tab:" prefix it stays -1. A non-numeric key throws
     * NumberFormatException. Returns whether the parent's handler cancelled.
     */
    boolean RD3RawClick(int btn, int x, int y, int xb, int yb, boolean dbl, XMLNode node) {
        String tabid = node.GetAttribute("par4");
        int p1 = tabid.indexOf(":"), p2 = tabid.indexOf(":", p1 + 1);
        int tabnum = -1;
        if (p1 > -1 && p2 > -1 && tabid.startsWith("tab:")) {
            String key = tabid.substring(p1 + 1, p2);
            tabnum = Integer.parseInt(key);
        }
        IDVariant cancel = new IDVariant();
        if (MainFrm != null) {
            String n = dbl ? "OnMouseDoubleClick" : "OnMouseClick";
            MainFrm.DTTObj.SetRequestName(n, "TabbedView " + Code + " " + n, 10);
            MainFrm.DTTObj.AddMsg(3, iGuid, 205, "TabbedView." + n, 
                "TabbedView " + Code + ": firing event " + n);
        }
        if (dbl)
            Parent.OnMouseDoubleClick(this, new IDVariant(btn),
                    new IDVariant(x), new IDVariant(y), new IDVariant(xb),
                    new IDVariant(yb), new IDVariant(tabnum), cancel);
        else
            Parent.OnMouseClick(this, new IDVariant(btn),
                    new IDVariant(x), new IDVariant(y), new IDVariant(xb),
                    new IDVariant(yb), new IDVariant(tabnum), cancel);
        return cancel.isTrue();
    }
    
    /**
     * Creates the form through MainFrm by its index and appends it as a new page.
     */
    public WebForm AddSubFormByIndex(IDVariant FormIdx) {
        WebForm newForm = this.MainFrm.CreateFormByIndex(FormIdx.intValue());
        AddSubForm(newForm);
        return newForm;
    }
    
    /**
     * Grows the parent's Frames by one, creating a hidden, tabbed, new frame whose Index is its
     * position. It wraps the form in an ASubForm sized like this view, then appends a tab flagged
     * as new. The new page is not selected.
     */
    public void AddSubForm(WebForm newForm) {
        AFrame[] oldFrames = Parent.Frames;
        Parent.Frames = new AFrame[oldFrames.length + 1];
        System.arraycopy(oldFrames, 0, Parent.Frames, 0, oldFrames.length);
        AFrame newFr = new AFrame(Parent.Frames.length - 1);
        Parent.Frames[Parent.Frames.length - 1] = newFr;
        newFr.Parent = Parent;
        newFr.InTabbed = true;
        newFr.FrHidden = true;
        newFr.RD3NewObj = true;
        ASubForm sf = new ASubForm(Parent);
        newFr.Content = sf;
        sf.FrIndex = newFr.Index;
        sf.Height = Height;
        sf.Width = Width;
        sf.Init(newForm, newForm.MainFrm);

        newFr.Caption = newForm.Caption().stringValue();
        ATab[] oldItemList = ItemList;
        ItemList = new ATab[oldItemList.length + 1];
        System.arraycopy(oldItemList, 0, ItemList, 0, oldItemList.length);
        ItemList[ItemList.length - 1] = new ATab();
        ItemList[ItemList.length - 1].RD3NewObj = true;
        SetItem(ItemList.length - 1, newFr, 0, newForm.Image(), "", "");
    }
    
    /**
     * Finds the parent frame whose ASubForm holds pForm and the tab showing it, and only flags
     * both for deletion; RD3RenderDifferences removes the tab later. Returns false when either is
     * not found.
     */
    public boolean DelSubForm(WebForm pForm) {
        AFrame FrameToDelete = null;
        ATab TabToDelete = null;
        for (int i = 1; i < Parent.Frames.length; i++) {
            if (Parent.Frames[i].Content instanceof ASubForm && 
                ((ASubForm)Parent.Frames[i].Content).pSubForm == pForm) {
                FrameToDelete = Parent.Frames[i];
                for (int j = 1; j < ItemList.length; j++) {
                    if (ItemList[j].Content != null && ItemList[j].Content.Content == Parent.Frames[i].Content) {
                        TabToDelete = ItemList[j];
                        break;
                    }
                }
                break;
            }
        }
        if (FrameToDelete != null && TabToDelete != null) {
            FrameToDelete.RD3DelObj = true;
            TabToDelete.RD3DelObj = true;
            // If the selected tab is deleted, the nearest visible earlier page is selected, else
            // the nearest visible later page, else no page at all.
            if (ItemList[SelectedTab] == TabToDelete) {
                for (int i = SelectedTab - 1; i >= 1; i--)
                    if (!ItemList[i].RD3DelObj && ItemList[i].Content != null && 
                        ItemList[i].Content.Content != null && ItemList[i].Content.Content.Visible) {
                        SelectTab(i, true);
                        return true;
                    }
                for (int i = SelectedTab + 1; i < ItemList.length; i++)
                    if (!ItemList[i].RD3DelObj && ItemList[i].Content != null && 
                        ItemList[i].Content.Content != null && ItemList[i].Content.Content.Visible) {
                        SelectTab(i, true);
                        return true;
                    }
                // No other usable page remains, so the view is left with no selection.
                SelectTab(0, true);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns the frame Index of the page hosting pForm, or -1 when no page hosts it.
     */
    public IDVariant GetSubFormIndex(WebForm pForm) {
        for (int i = 1; i < ItemList.length; i++) {
            if (ItemList[i].Content != null && ItemList[i].Content.Content != null && ItemList[i].Content.Content instanceof ASubForm) {
                ASubForm suf = (ASubForm)ItemList[i].Content.Content;
                if (suf.pSubForm == pForm)
                    return new IDVariant(ItemList[i].Content.Index);
            }
        }
        return new IDVariant((long)-1);
    }
    
    /**
     * Fires OnGenericDrag with the dragged tab's frame Index, found by matching its id prefix, or
     * -1. The draginfo filled by the handler is then passed to the drop target. A "tab" drop id on
     * a frame inside a tab view is routed through that frame's TabIdx to the owning OTabView.
     */
    void GenericDrag(XMLNode node, Object dropobj) {
        int button = Integer.parseInt(node.GetAttribute("par1"));
        String dragid = node.GetAttribute("obn");
        String dropid = node.GetAttribute("oid");
        MainFrm.ActivedDocument = null;
        MainFrm.ActivedProperty = null;
        int tabIdx = -1;
        for (int i = 1; i < ItemList.length; i++) {
            ATab t = ItemList[i];
            if (dragid.startsWith(t.GetRD3Ident())) {
                tabIdx = t.Content.Index;
                break;
            }
        }
        MainFrm.DTTObj.AddMsg(3, iGuid, 210, "OBook.OnGenericDrag", 
            "TabbedView " + Parent.Frames[FrIndex].Caption + ": firing event OnGenericDrag");
        IDVariant draginfo = new IDVariant();
        Parent.OnGenericDrag(this, draginfo, new IDVariant(button), new IDVariant(tabIdx));
        if (dropobj instanceof WebFrame) {
            WebFrame wf = (WebFrame)dropobj;
            if (dropid.startsWith("tab") && wf.Parent != null && wf.FrIndex > -1 && 
                wf.Parent.Frames[wf.FrIndex].InTabbed && 
                wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx] != null) {
                OTabView tw = (OTabView)wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx].Content;
                tw.GenericDrop(node, draginfo);
            } else wf.GenericDrop(node, draginfo);
	}
	// Command drop targets are handed to the command object rather than to a frame.
	if (dropobj instanceof ACommand)
            MainFrm.CmdObj.GenericDrop((ACommand)dropobj, draginfo);
    }
    
    /**
     * Reads the button, the par4/par5 coordinates and the par2/par3 values, and finds the target
     * tab by id prefix, or -1. It then fires the parent's OnGenericDrop with them.
     */
    void GenericDrop(XMLNode node, IDVariant draginfo) {
	double x = Double.parseDouble(node.GetAttribute("par4"));
	double y = Double.parseDouble(node.GetAttribute("par5"));
	int button = Integer.parseInt(node.GetAttribute("par1"));
	int xb = Integer.parseInt(node.GetAttribute("par2"));
	int yb = Integer.parseInt(node.GetAttribute("par3"));
	String dropid = node.GetAttribute("oid");
        int tabIdx = -1;
        for (int i = 1; i < ItemList.length; i++) {
            ATab t = ItemList[i];
            if (dropid.startsWith(t.GetRD3Ident())) {
                tabIdx = t.Content.Index;
                break;
            }
        }    
        MainFrm.DTTObj.SetRequestName("Generic Drop", "Tabbed " + Code + " Generic Drop", 50);
        MainFrm.DTTObj.AddMsg(3, iGuid, 210, "TabbedView.OnGenericDrop", 
            "TabbedView " + Parent.Frames[FrIndex].Caption + ": firing event OnGenericDrop");
        IDVariant cancel = new IDVariant();
        Parent.OnGenericDrop(this, draginfo, cancel, new IDVariant(button), 
            new IDVariant(x), new IDVariant(y), new IDVariant(xb), new IDVariant(yb), new IDVariant(tabIdx));
    }
    
    /**
     * Same pattern as the other item setters, flagging tab property 5 on change.
     */
    public void SetItemBadge(int FrIndex, String NewBadge) {
        for (int i = 1; i < ItemList.length; i++)
            if (ItemList[i].Content.Index == FrIndex) {
                if (!ItemList[i].Badge.equals(NewBadge)) {
                    ItemList[i].Badge = NewBadge;
                    set_RDCaption(true);
                    ItemList[i].RD3Change(5);
                }
                return;
            }
    }
    
    public String GetItemBadge(int FrIndex) {
        for (int i = 1; i < ItemList.length; i++)
            if (ItemList[i].Content.Index == FrIndex) {
                return ItemList[i].Badge;
            }
        return "";
    }
    
    /**
     * Marks property 2 dirty only on an actual change.
     */
    public void set_HideTabs(boolean hidden) {
        if (HiddenTabs != hidden) {
            HiddenTabs = hidden;
            RD3Change(2);
        }
    }
    
    public boolean HideTabs() { return HiddenTabs; }    
}
