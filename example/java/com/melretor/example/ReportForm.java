package com.melretor.example;

import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.idre.CIDREObj;
import com.melretor.idre.IDREGlb;
import com.melretor.is.AFrame;
import com.melretor.is.Glb;
import com.melretor.is.OBook;
import com.melretor.is.WebEntryPoint;
import com.melretor.is.WebForm;

/**
 * Form 2: a book with one report over PRODUCTS (a line per product: name and price), shown as
 * HTML in the frame; the book toolbar prints it to a PDF file.
 */
public class ReportForm extends WebForm
{
  public static final int FRM_BOOK = 1;

  // object ids of the book: master page, its body box, report, detail section, boxes and spans
  static final int MST_PAGE = 1;
  /**
   * Each id must be distinct within the book; they are referred to across the Init calls below.
   */
  static final int BOX_BODY = 2;
  static final int REP_PRODUCTS = 3;
  static final int SEC_DETAIL = 4;
  static final int BOX_NAME = 5;
  static final int SPN_NAME = 6;
  static final int BOX_PRICE = 7;
  static final int SPN_PRICE = 8;

  // flags: report printed; section visible; box visible, in preview and in print; span visible
  // and enabled
  static final int REP_FLAGS = IDREGlb.FL_REPORT_VISIBLE;
  static final int SEC_FLAGS = IDREGlb.FL_SECT_VISIBLE;
  static final int BOX_FLAGS = IDREGlb.FL_RPTBOX_VISIBLE | IDREGlb.FL_RPTBOX_TOPREVIEW | IDREGlb.FL_RPTBOX_TOPRINT;
  static final int SPN_FLAGS = IDREGlb.FL_RPTSPAN_VISIBLE | IDREGlb.FL_RPTSPAN_ENABLED;

  public OBook Products;

  public ReportForm()
  {
    FormIdx = 2;
  }

  public void Init(WebEntryPoint w)
  {
    super.Init(w);
    set_Caption(new IDVariant("Product report"));
    // Length 2, so FRM_BOOK = 1 fits and slot 0 stays empty.
    Frames = new AFrame[2];
    Frames[FRM_BOOK] = new AFrame(FRM_BOOK);
    Frames[FRM_BOOK].Parent = this;
    Frames[FRM_BOOK].Caption = "Product report";
    Frames[FRM_BOOK].Width = 620;
    Frames[FRM_BOOK].Height = 400;
    Products = new OBook(this);
    Products.FrIndex = FRM_BOOK;
    Products.Code = "PRODUCTSBOOK";
    Products.MainFrm = w;
    Frames[FRM_BOOK].Content = Products;
    Products.BookObj = new CIDREObj(Products);
    InitBook(w, Products.BookObj);
    Products.Width = 620;
    Products.Height = 400;
    // Called only after the book is built and sized.
    Products.BookObj.PrintBook(1, 1);
  }

  void InitBook(WebEntryPoint w, CIDREObj b)
  {
    b.set_FrIndex(FRM_BOOK);
    // Called before InitHTML and the objects below, which attach to this book.
    b.InitBook(1, 0, "Products", w.IMDB, w.VisualStyleList);
    b.Book.SetMainFrm(w);
    b.InitHTML();
    // A4 portrait page in hundredths of a millimetre, one body box for the detail lines that
    // goes on in itself on the next page
    b.InitMastro(MST_PAGE, 0, 21000, 29700, 1, 1, 0);
    // Body at 10 mm from left and top, 190 x 270 mm: right margin 21000 - 20000 = 1000, bottom
    // margin 29700 - 28000 = 1700.
    b.InitMastroBox(MST_PAGE, BOX_BODY, 1000, 1000, 19000, 27000, 0, 1, 1, 1, BOX_FLAGS, 0, "", 1, -1);
    b.SetBoxNextBox(BOX_BODY, BOX_BODY);
    b.InitReport(REP_PRODUCTS, REP_FLAGS);
    b.SetReportQuery(REP_PRODUCTS, ((ExampleDB)w.GetDBObjByName("ExampleDB")).DBO(), -1,
        "select A.NAME, A.PRICE from PRODUCTS A order by A.ID", "");
    // Detail rows are 700 high (7 mm) for boxes 600 high, leaving 1 mm between lines.
    b.InitSection(REP_PRODUCTS, SEC_DETAIL, 700, 1, 0, 4, 1, SEC_FLAGS, "");
    b.SetSectionRendersInto(SEC_DETAIL, BOX_BODY);
    // Name spans 0 to 12000 and Price 12000 to 18000, within the body width of 19000.
    b.InitReportBox(SEC_DETAIL, BOX_NAME, 0, 0, 12000, 600, 0, 1, 1, 1, BOX_FLAGS, 0, "", 1, -1);
    // "::NAME" and "::PRICE" bind to the query's column names, so the select must keep them.
    b.InitBoxSpan(BOX_NAME, SPN_NAME, 1, Glb.DT_CHAR, 50, 0, SPN_FLAGS, "", "::NAME", 1);
    b.InitReportBox(SEC_DETAIL, BOX_PRICE, 12000, 0, 6000, 600, 0, 1, 1, 1, BOX_FLAGS, 0, "", 1, -1);
    b.InitBoxSpan(BOX_PRICE, SPN_PRICE, 1, Glb.DT_NUM_FIXED, 10, 2, SPN_FLAGS, "", "::PRICE", 1);
  }

  // the report's query needs its connection open
  public void OnConnecting(OBook SrcObj, IDConnection DBConn)
  {
    MainFrm.OpenConnection(DBConn);
  }
}
