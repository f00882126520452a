/*
 * Builds a form with one frame that holds an editable list-and-form panel over PRODUCTS. Init
 * creates the frame array, places the panel in frame 1, and calls InitProducts. InitProducts sets
 * the panel's sizes and flags, defines five fields through InitField, and sets the query,
 * database, master table and IMDB table. Only after all of that does it apply the stored runtime
 * configuration and load the data. The field definitions must exist before ConfigureRTC and
 * UpdatePanel run.
 */
package com.melretor.example;

import com.melretor.IDVariant;
import com.melretor.is.AFrame;
import com.melretor.is.Glb;
import com.melretor.is.IDPanel;
import com.melretor.is.WebEntryPoint;
import com.melretor.is.WebForm;

/**
 * Form 1: one panel that lists and edits the rows of PRODUCTS.
 */
public class ProductForm extends WebForm
{
  /**
   * Frame indices start at 1, so the two-slot Frames array leaves slot 0 unused.
   */
  public static final int FRM_PRODUCTS = 1;

  /**
   * Field indices are 0-based; they must stay below the field count passed to SetSize, and FLD_ID
   * is also the key given to SetQuery.
   */
  public static final int FLD_ID = 0;
  public static final int FLD_NAME = 1;
  public static final int FLD_PRICE = 2;
  public static final int FLD_STOCK = 3;
  public static final int FLD_PICTURE = 4;

  public IDPanel Products;

  public ProductForm()
  {
    FormIdx = 1;
    // ConfigureRTC selects the form by this GUID, and the field GUIDs in InitField are built on
    // the same prefix.
    RTCGuid = "7D0E5A30-2B4C-4E1F-8A6D-000000000001";
  }

  public void Init(WebEntryPoint w)
  {
    super.Init(w);
    set_Caption(new IDVariant("Products"));
    Frames = new AFrame[2];
    Frames[FRM_PRODUCTS] = new AFrame(FRM_PRODUCTS);
    Frames[FRM_PRODUCTS].Parent = this;
    Frames[FRM_PRODUCTS].Caption = "Products";
    Frames[FRM_PRODUCTS].Width = 620;
    Frames[FRM_PRODUCTS].Height = 340;
    Products = new IDPanel(w, this, FRM_PRODUCTS, "PRODUCTS");
    Frames[FRM_PRODUCTS].Content = Products;
    InitProducts(w);
  }

  void InitProducts(WebEntryPoint w)
  {
    IDPanel p = Products;
    p.VS = w.VisualStyleList;
    p.set_VisualStyle(-1, 0, 1);
    p.SetSize(Glb.OBJ_PAGE, 0);
    p.SetSize(Glb.OBJ_GROUP, 0);
    // Five fields, FLD_ID to FLD_PICTURE; adding a field means raising this count.
    p.SetSize(Glb.OBJ_FIELD, 5);
    p.SetSize(Glb.OBJ_QUERY, 1);
    p.SetFlags(-1, 0, Glb.OBJ_ENABLED | Glb.OBJ_VISIBLE | Glb.PAN_HASLIST | Glb.PAN_HASFORM | Glb.PAN_CANUPDATE
        | Glb.PAN_CANINSERT | Glb.PAN_CANDELETE | Glb.PAN_CANSORT, -1);
    p.SetRect(-2, 0, 0, 0, 0, 600, 300, Glb.RESMODE_NONE, Glb.RESMODE_NONE);
    p.SetRect(-1, 0, 0, 0, 0, 600, 300, Glb.RESMODE_NONE, Glb.RESMODE_NONE);

    // The list columns sit edge to edge, each starting where the last one ends: 0+60=60,
    // 60+260=320, 320+120=440, 440+120=560.
    InitField(p, FLD_ID, "ID", "A.ID", "ID", Glb.DT_NUM_INTEGER, 9, 0, Glb.FLD_ISOPT | Glb.FLD_ISKEY, 0, 60);
    InitField(p, FLD_NAME, "Name", "A.NAME", "NAME", Glb.DT_CHAR, 50, 0, Glb.OBJ_ENABLED, 60, 260);
    InitField(p, FLD_PRICE, "Price", "A.PRICE", "PRICE", Glb.DT_NUM_FIXED, 10, 2, Glb.OBJ_ENABLED | Glb.FLD_ISOPT, 320, 120);
    InitField(p, FLD_STOCK, "Stock", "A.STOCK", "STOCK", Glb.DT_NUM_INTEGER, 9, 0, Glb.OBJ_ENABLED | Glb.FLD_ISOPT, 440, 120);
    // blob field: a file uploaded into the row (WCI=IWUpload) and downloaded back (WCI=IWBlob)
    InitField(p, FLD_PICTURE, "Picture", "A.PICTURE", "PICTURE", Glb.DT_DOC_OLE, 0, 0, Glb.OBJ_ENABLED | Glb.FLD_ISOPT, 560, 40);

    // The query text is kept in parts: 0 is the select, 1 the from, 5 the order by, and 2 to 4 are
    // empty; the field expressions use the same alias A.
    p.SetQueryText(0, 0, "select A.ID, A.NAME, A.PRICE, A.STOCK, A.PICTURE");
    p.SetQueryText(0, 1, "from PRODUCTS A");
    p.SetQueryText(0, 2, "");
    p.SetQueryText(0, 3, "");
    p.SetQueryText(0, 4, "");
    p.SetQueryText(0, 5, "order by A.ID");
    // ID is the auto-increment field: after an insert the panel reads the new key back
    p.SetQuery(0, -1, new StringBuffer(""), FLD_ID, "");
    // The same ExampleDB object that the documents use, with the matching SQLite type.
    p.SetQueryDB(0, ((ExampleDB)w.GetDBObjByName("ExampleDB")).DBO(), Glb.DBT_SQLITE);
    p.SetMasterTable(0, "PRODUCTS");
    p.SetIMDB(w.IMDB, "PRODUCTS");
    p.InitStatus = Glb.INITST_DATA;
    // Runs once all fields are defined, so the stored field changes have fields to apply to.
    ConfigureRTC(w);
    // initial status: find the data now
    p.UpdatePanel(w);
  }

  // runtime configuration: the stored changes of the panel's fields (RTCP_PanelFields), then the layout
  void ConfigureRTC(WebEntryPoint w)
  {
    // The form must be selected by its GUID before its panel is configured.
    w.RTCObj.SelectForm(RTCGuid);
    w.RTCObj.ConfigurePanel(this, Products);
    Products.CalcLayout();
  }

  void InitField(IDPanel p, int i, String header, String expr, String code, int dataType, int maxLength, int scale,
      int flags, int left, int width)
  {
    p.SetFieldPanel(i, 0, expr, code, dataType, maxLength, scale, 0);
    // The field index is appended to the prefix, so field 0 gets a GUID ending in 100 and field 4
    // one ending in 104; this holds for indices 0 to 9.
    p.SetRTCGuid(Glb.OBJ_FIELD, i, "7D0E5A30-2B4C-4E1F-8A6D-00000000010" + i);
    p.set_Header(Glb.OBJ_FIELD, i, header);
    p.SetFieldPage(i, -1, -1);
    // Every field is visible and shown in both the list and the form, on top of its own flags.
    p.SetFlags(Glb.OBJ_FIELD, i, flags | Glb.OBJ_VISIBLE | Glb.FLD_INLIST | Glb.FLD_LISTLIST | Glb.FLD_INFORM, -1);
    // Layout 0 is the list: one 20-high column at the field's left offset and width.
    p.SetRect(Glb.OBJ_FIELD, i, 0, left, 0, width, 20, Glb.RESMODE_NONE, Glb.RESMODE_NONE);
    // Layout 1 is the form: fields stacked 26 apart, so field 3 has its top at 10+26*3=88.
    p.SetRect(Glb.OBJ_FIELD, i, 1, 10, 10 + 26 * i, 300, 20, Glb.RESMODE_NONE, Glb.RESMODE_NONE);
    p.SetNumRow(Glb.OBJ_FIELD, i, 0, 1);
    p.SetNumRow(Glb.OBJ_FIELD, i, 1, 1);
    p.set_VisualStyle(Glb.OBJ_FIELD, i, 1);
  }
}
