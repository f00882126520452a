/*
 * Builds a form with four frames: a tab view in frame 1 whose two pages are frame 2 (a tree of
 * products) and frame 3 (a stock bar chart), and a button bar in frame 4. The tree and the chart
 * read PRODUCTS through a single connection object. The tabs are built last because they point at
 * the frames already filled. The event callbacks show an alert message, and one command switches
 * the chart to another library and redraws it.
 */
package com.melretor.example;

import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.is.AFrame;
import com.melretor.is.AGraph;
import com.melretor.is.ATree;
import com.melretor.is.ATreeItem;
import com.melretor.is.OButBar;
import com.melretor.is.OTabView;
import com.melretor.is.WebEntryPoint;
import com.melretor.is.WebForm;

/**
 * Form 3: a tab view with two pages, a tree of the products and a chart of their stock, and a
 * button bar (command set 2) under it.
 */
public class ToolsForm extends WebForm
{
  /**
   * Frame indices run 1 to 4, and the five-slot Frames array leaves slot 0 unused.
   */
  public static final int FRM_TABS = 1;
  public static final int FRM_TREE = 2;
  public static final int FRM_GRAPH = 3;
  public static final int FRM_BUTTONS = 4;

  public OTabView Tabs;
  public ATree Tree;
  public AGraph Graph;
  public OButBar Buttons;

  public ToolsForm()
  {
    FormIdx = 3;
  }

  public void Init(WebEntryPoint w)
  {
    super.Init(w);
    set_Caption(new IDVariant("Tools"));
    Frames = new AFrame[5];
    for (int i = 1; i < Frames.length; i++)
    {
      Frames[i] = new AFrame(i);
      Frames[i].Parent = this;
      Frames[i].Width = 600;
      // The button frame is 40 high and the other three are 300.
      Frames[i].Height = i == FRM_BUTTONS ? 40 : 300;
    }
    Frames[FRM_TABS].Caption = "Tools";
    Frames[FRM_TREE].Caption = "Tree";
    Frames[FRM_GRAPH].Caption = "Stock";
    Frames[FRM_BUTTONS].Caption = "Buttons";
    // One connection object serves both the tree and the chart queries.
    IDConnection db = ((ExampleDB)w.GetDBObjByName("ExampleDB")).DBO();

    Tree = new ATree(this);
    Tree.FrIndex = FRM_TREE;
    Tree.Code = "PRODUCTTREE";
    Tree.MainFrm = w;
    Frames[FRM_TREE].Content = Tree;
    // Tree and chart frames are marked as tabbed because they become the tab view's pages.
    Frames[FRM_TREE].InTabbed = true;
    // root item "Products" (static), its children are the rows of PRODUCTS
    Tree.SetItemCount(2);
    ATreeItem root = Tree.GetItem(1);
    ATreeItem rows = Tree.GetItem(2);
    Tree.SetItem(1, root);
    Tree.SetItem(2, rows);
    root.ItemIndex = "N00001";
    root.Name = "Products";
    root.HashKey = "ROOT";
    root.SetItemCount(1);
    root.SetItem(1, rows);
    rows.ItemIndex = "N00002";
    rows.Parent = root;
    rows.Name = "Product";
    rows.SetQuery(new StringBuffer("select A.NAME, A.ID, A.PRICE, A.STOCK from PRODUCTS A order by A.ID"), db, w, "");
    rows.SetIMDBTable(0);
    // "ID" names the ID column that the query selects.
    rows.AddPK("ID");
    Tree.UpdateTree(w);

    Graph = new AGraph(this);
    Graph.FrIndex = FRM_GRAPH;
    Graph.Code = "STOCKGRAPH";
    Graph.GraphCode = "STOCKGRAPH";
    Graph.MainFrm = w;
    Frames[FRM_GRAPH].Content = Graph;
    Frames[FRM_GRAPH].InTabbed = true;
    // the chart type first: the new library takes the settings of the default one
    Graph.set_ChartType(AGraph.BARCHART);
    Graph.setLibrary(AGraph.JFREECHART);
    // One series, fed by the STOCK column next to NAME in the chart query.
    Graph.set_NumSeries(1);
    Graph.set_SerieLabel(1, "Stock");
    Graph.set_Title("Stock");
    Graph.SetQuery(new StringBuffer("select A.NAME, A.STOCK from PRODUCTS A order by A.ID"), db, w, "");
    Graph.Width = 600;
    Graph.Height = 300;
    Graph.UpdateGraph(w, true);

    Tabs = new OTabView(this);
    Tabs.FrIndex = FRM_TABS;
    Tabs.Code = "TOOLTABS";
    Tabs.MainFrm = w;
    Frames[FRM_TABS].Content = Tabs;
    // Page 1 is the tree and page 2 the chart, and the tree is selected at start.
    Tabs.SetItemCount(2);
    Tabs.SetItem(1, Frames[FRM_TREE], 0, "", "", "");
    Tabs.SetItem(2, Frames[FRM_GRAPH], 0, "", "", "");
    Tabs.SelectTab(1, true);

    Buttons = new OButBar(this);
    Buttons.FrIndex = FRM_BUTTONS;
    Buttons.Code = "TOOLBUTTONS";
    Buttons.MainFrm = w;
    // The command set comes from ExampleTools, whose command indices CmdClickCB receives.
    Buttons.CSetIndex = ExampleTools.CS_BUTTONS;
    Frames[FRM_BUTTONS].Content = Buttons;
  }

  public void OnTreeActivateNode(ATree SrcObj, IDVariant Node, IDVariant Cancel)
  {
    MainFrm.set_AlertMessage(new IDVariant("Node " + Node.stringValue()));
  }

  public void TabClick(OTabView SrcObj, IDVariant PreviousPage, IDVariant Cancel)
  {
    // The value of SelectedPageIndex is used directly as an index into Frames, and that frame's
    // caption is shown.
    MainFrm.set_AlertMessage(new IDVariant("Tab " + Frames[SrcObj.SelectedPageIndex()].Caption));
  }

  public void CmdClickCB(int CmdIdx)
  {
    // Only the CMD_CHARTJS command changes the chart; it switches the library and redraws, and no
    // code here switches back.
    if (CmdIdx == ExampleTools.CMD_CHARTJS)
    {
      Graph.setLibrary(AGraph.CHARTJS);
      Graph.UpdateGraph(MainFrm, true);
    }
    // Every command, including CMD_CHARTJS, ends by showing its caption, read from the command
    // line at CmdIdx.
    MainFrm.set_AlertMessage(new IDVariant("Button " + MainFrm.CmdObj.CmdLin[CmdIdx].Caption));
  }
}
