/*
 * Builds form 1 of the applet. Frame 1 splits into a tree frame (2) and a products frame (3). The
 * tree's product nodes come from a query through the remote connection, kept in the PRODTREE
 * in-memory table. The panel edits PRODUCTS through four fields. Init needs an AppletApp, because
 * InitTree and InitProducts cast the entry point to it. Content and configuration must be complete
 * before Realize, CalcLayout and pack run, and UpdateControls refreshes both controls last.
 */
package com.melretor.example;

import com.melretor.IDVariant;
import com.melretor.ia.AFrame;
import com.melretor.ia.ATree;
import com.melretor.ia.ATreeItem;
import com.melretor.ia.Glb;
import com.melretor.ia.IDPanel;
import com.melretor.ia.WebEntryPoint;
import com.melretor.ia.WebForm;

/**
 * Form 1 of the applet: a product tree (left) and a panel that lists and edits PRODUCTS (right).
 */
public class AppletForm extends WebForm
{
  public static final int FORM_IDX = 1;
  public static final int FRM_MAIN = 1;
  public static final int FRM_TREE = 2;
  public static final int FRM_PRODUCTS = 3;

  /**
   * Panel field indices, in the same order as the columns of the panel's select.
   */
  public static final int FLD_ID = 0;
  public static final int FLD_NAME = 1;
  public static final int FLD_PRICE = 2;
  public static final int FLD_STOCK = 3;

  public ATree Tree;
  public IDPanel Products;
  public int Ticks = 0;

  public void Init(WebEntryPoint w)
  {
    super.Init(w);
    FormIdx = FORM_IDX;
    set_Caption(new IDVariant("Products"));
    // Four slots with slot 0 unused, so the FRM_ constants index the array directly.
    Frames = new AFrame[4];
    for (int i = 1; i < Frames.length; i++)
    {
      Frames[i] = new AFrame(i);
      Frames[i].Parent = this;
    }
    // Only FRM_MAIN is realized below; its two children are reached through ChildFrame1 and
    // ChildFrame2.
    Frames[FRM_MAIN].ChildFrame1 = Frames[FRM_TREE];
    Frames[FRM_MAIN].ChildFrame2 = Frames[FRM_PRODUCTS];
    Frames[FRM_TREE].Caption = "Catalogue";
    Frames[FRM_TREE].Width = 200;
    Frames[FRM_PRODUCTS].Caption = "Products";
    Frames[FRM_PRODUCTS].Width = 620;
    Tree = new ATree(this);
    Tree.FrIndex = FRM_TREE;
    Tree.Width = 200;
    Tree.Height = 320;
    Frames[FRM_TREE].Content = Tree;
    Products = new IDPanel(w, this, FRM_PRODUCTS, "PRODUCTS");
    Frames[FRM_PRODUCTS].Content = Products;
    // The casts throw ClassCastException when the entry point is not an AppletApp.
    InitTree((AppletApp)w);
    InitProducts((AppletApp)w);
    // Realize runs after every frame has its content and the panel its fields. pack follows so the
    // window takes its size from the realized layout.
    Frames[FRM_MAIN].Realize(getContentPane(), "");
    Products.CalcLayout();
    pack();
    UpdateControls();
  }

  // item 1 "Products" (fixed), item 2 its children: one node per product, from the database
  void InitTree(AppletApp w)
  {
    // Item 1 is the fixed root. Item 2 is the query-driven product node, which is also the root's
    // only child.
    Tree.SetItemCount(2);
    ATreeItem root = new ATreeItem();
    root.ItemIndex = "t00001";
    root.Name = "Products";
    root.SetItemCount(1);
    Tree.SetItem(1, root);
    ATreeItem prod = new ATreeItem();
    prod.ItemIndex = "t00002";
    prod.Image = "product.gif";
    prod.Parent = root;
    // Columns NAME, ID in that order, matching PRODTREE fields 0 and 1 as defined in
    // AppletApp.InitIMDB.
    prod.SetQuery(new StringBuffer("select NAME, ID from PRODUCTS order by ID"), w.ExampleDB, w);
    prod.SetIMDBTable(w.IMDB.TblByCode("PRODTREE", null));
    root.SetItem(1, prod);
    Tree.SetItem(2, prod);
  }

  void InitProducts(AppletApp w)
  {
    IDPanel p = Products;
    p.VS = w.VisualStyleList;
    // Style 1 is the single style made in AppletApp.InitStyles.
    p.set_VisualStyle(-1, 0, 1);
    p.SetSize(Glb.OBJ_PAGE, 0);
    p.SetSize(Glb.OBJ_GROUP, 0);
    // Four fields, one per InitField call below, and one query (query 0).
    p.SetSize(Glb.OBJ_FIELD, 4);
    p.SetSize(Glb.OBJ_QUERY, 1);
    p.SetFlags(-1, 0, Glb.OBJ_ENABLED | Glb.OBJ_VISIBLE | Glb.PAN_HASLIST | Glb.PAN_HASFORM | Glb.PAN_CANUPDATE
        | Glb.PAN_CANINSERT | Glb.PAN_CANDELETE | Glb.PAN_CANSELECT | Glb.PAN_CANSORT, -1);
    p.SetRect(-2, 0, 0, 0, 0, 600, 300, Glb.RESMODE_NONE, Glb.RESMODE_NONE);
    p.SetRect(-1, 0, 0, 0, 0, 600, 300, Glb.RESMODE_NONE, Glb.RESMODE_NONE);

    InitField(p, FLD_ID, "ID", "A.ID", "ID", Glb.DT_NUM_INTEGER, 9, 0, Glb.FLD_ISOPT, 0, 60);
    InitField(p, FLD_NAME, "Name", "A.NAME", "NAME", Glb.DT_CHAR, 50, 0, Glb.OBJ_ENABLED, 60, 260);
    InitField(p, FLD_PRICE, "Price", "A.PRICE", "PRICE", Glb.DT_NUM_FIXED, 10, 2, Glb.OBJ_ENABLED | Glb.FLD_ISOPT, 320, 120);
    InitField(p, FLD_STOCK, "Stock", "A.STOCK", "STOCK", Glb.DT_NUM_INTEGER, 9, 0, Glb.OBJ_ENABLED | Glb.FLD_ISOPT, 440, 120);
    p.SetFieldPrimaryIndex(FLD_ID, 1);

    // The six parts are passed one by one as index i of query 0, the empty ones included.
    String[] text = {"select A.ID, A.NAME, A.PRICE, A.STOCK", "from PRODUCTS A", "", "", "", "order by A.ID"};
    for (int i = 0; i < text.length; i++)
      p.SetQuery(0, i, new StringBuffer(text[i]), -1);
    // The database type comes from com.melretor.is.Glb, not the imported ia Glb, and matches
    // ExampleDB's own type.
    p.SetQueryDB(0, w.ExampleDB, com.melretor.is.Glb.DBT_SQLITE);
    p.SetMasterTable(0, "PRODUCTS");
    p.SetIMDB(w.IMDB, "PRODUCTS", false);
    p.InitStatus = Glb.INITST_DATA;
  }

  /**
   * Layout 0 is the list row. Each field sits at x = left with the given width, so ID spans 0–60,
   * Name 60–320, Price 320–440 and Stock 440–560. Layout 1 is the form, one 300-wide row per field
   * at y = 10 + 26·i; for example Price (2) lands at 62 and Stock (3) at 88. The visible, in-list
   * and in-form flags are always added to the caller's flags.
   */
  void InitField(IDPanel p, int i, String header, String expr, String code, int dataType, int maxLength, int scale,
      int flags, int left, int width)
  {
    p.SetFieldPanel(i, 0, expr, code, dataType, maxLength, scale);
    p.set_Header(Glb.OBJ_FIELD, i, header);
    p.SetFieldPage(i, -1, -1);
    p.SetFlags(Glb.OBJ_FIELD, i, flags | Glb.OBJ_VISIBLE | Glb.FLD_INLIST | Glb.FLD_LISTLIST | Glb.FLD_INFORM, -1);
    p.SetRect(Glb.OBJ_FIELD, i, 0, left, 0, width, 20, Glb.RESMODE_NONE, Glb.RESMODE_NONE);
    p.SetRect(Glb.OBJ_FIELD, i, 1, 10, 10 + 26 * i, 300, 20, Glb.RESMODE_NONE, Glb.RESMODE_NONE);
    p.SetNumRow(Glb.OBJ_FIELD, i, 0, 1);
    p.SetNumRow(Glb.OBJ_FIELD, i, 1, 1);
    p.set_VisualStyle(Glb.OBJ_FIELD, i, 1);
  }

  /**
   * The panel is refreshed before the tree; the tree is given the form's MainFrm.
   */
  public void UpdateControls()
  {
    Products.UpdatePanel();
    Tree.UpdateTree(MainFrm);
  }

  public void TimerTickCB(int TimIdx)
  {
    // Counts the ticks of the form's 100 ms timer.
    Ticks++;
  }
}
