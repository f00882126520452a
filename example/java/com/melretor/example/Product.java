/*
 * Describes the PRODUCTS table once, in a static metadata object shared by every Product: four
 * properties and one child collection, Notes, which pairs the parent's ID with the child's
 * ProductID. Each instance keeps one IDVariant per property. SetMainFrm must run before
 * CreateDocument, GetMD(String) or GetDBObj, because all of them go through the entry point;
 * Create does this for new documents. ProductNote reuses Prop and ExampleConnection, so both
 * documents read the same database.
 */
package com.melretor.example;

import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.doc.DOMDColl;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import com.melretor.doc.MDOInit;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

/**
 * Document over the table PRODUCTS, served by WebApi (Services & 0x400) and synchronised (0x200);
 * its collection Notes holds the ProductNote children.
 */
public class Product extends IDDocument
{
  /**
   * Property indices are 1-based, and SetPropByIndex treats 1 up to GetNumProp() as this class's
   * own properties.
   */
  public static final int ID = 1;
  public static final int NAME = 2;
  public static final int PRICE = 3;
  public static final int STOCK = 4;

  /**
   * Built once when the class loads, and every instance returns it from GetMD().
   */
  static DOMDObj MD = InitMD();

  transient IWebEntryPoint MainFrm;
  transient IMDBObj IMDB;
  public IDCollection Notes = new IDCollection();

  static DOMDObj InitMD()
  {
    DOMDObj md = new DOMDObj();
    md.ObjTag = "Product";
    md.DBCode = "PRODUCTS";
    md.UIName = "Product";
    md.Services = MDOInit.SERV_WEBAPI | MDOInit.SERV_SYNC;
    md.DBType = Glb.DBT_SQLITE;
    // Collection slot 1 is the index that GetCollByIndex maps to the Notes field.
    md.SetNumColl(1);
    DOMDColl notes = new DOMDColl();
    notes.Index = 1;
    notes.Name = "Notes";
    notes.ChildrenName = "ProductNote";
    notes.Visible = true;
    notes.PKColl.add("ID");
    // "ProductID" is the tag of ProductNote's PRODUCT_ID property, and it is joined with this
    // document's "ID".
    notes.FKColl.add("ProductID");
    md.SetColl(1, notes);
    // The count must cover the constants ID to STOCK (4) before SetProp fills them.
    md.SetNumProp(4);
    md.SetProp(ID, Prop(ID, "ID", "ID", Glb.DT_NUM_INTEGER, 9, 0, true, true));
    md.SetProp(NAME, Prop(NAME, "Name", "NAME", Glb.DT_CHAR, 50, 0, false, false));
    md.SetProp(PRICE, Prop(PRICE, "Price", "PRICE", Glb.DT_NUM_FIXED, 10, 2, false, true));
    md.SetProp(STOCK, Prop(STOCK, "Stock", "STOCK", Glb.DT_NUM_INTEGER, 9, 0, false, true));
    // Prop leaves Counter unset, so it is set here, for the key only.
    md.GetProp(ID).Counter = true;
    return md;
  }

  /**
   * Name, ObjTag and UIName all take the tag, and every property is visible; Counter and FK are
   * left to the caller.
   */
  static DOMDProp Prop(int idx, String tag, String dbCode, int dataType, int maxLength, int scale, boolean pk, boolean nullable)
  {
    DOMDProp p = new DOMDProp();
    p.Index = idx;
    p.ObjTag = tag;
    p.Name = tag;
    p.UIName = tag;
    p.DBCode = dbCode;
    p.DataType = dataType;
    p.MaxLength = maxLength;
    p.vScale = scale;
    p.PK = pk;
    p.Nullable = nullable;
    p.Visible = true;
    return p;
  }

  /**
   * A new document of the example (Product or ProductNote) for the entry point mainfrm (the web
   * application or its SOAP service); null for another class.
   */
  static IDDocument Create(String ClassName, Object mainfrm, Object imdb)
  {
    // The match ignores case, so "product" also gives a Product; any other name gives null and
    // SetMainFrm is skipped.
    IDDocument d = "Product".equalsIgnoreCase(ClassName) ? new Product() : "ProductNote".equalsIgnoreCase(ClassName) ? new ProductNote() : null;
    if (d != null)
      d.SetMainFrm(mainfrm, imdb);
    return d;
  }

  /**
   * The connection of the example database of the entry point (the web application or its SOAP
   * service), opened when Open.
   */
  static IDConnection ExampleConnection(IWebEntryPoint MainFrm, boolean Open)
  {
    // MainFrm must be one of the two WebEntryPoint types; any other type fails on the second cast.
    ExampleDB db = (ExampleDB)(MainFrm instanceof WebEntryPoint ? ((WebEntryPoint)MainFrm).GetDBObjByName("ExampleDB") : ((com.melretor.ws.WebEntryPoint)MainFrm).GetDBObjByName("ExampleDB"));
    return Open ? db.GetDB() : db.DBO();
  }

  public Product()
  {
    // One slot per metadata property (4), allocated before MDOInit.Initialize receives the
    // document.
    aVars = new IDVariant[MD.GetNumProp()];
    MDOInit.Initialize(this);
  }

  public void SetMainFrm(Object mainfrm, Object imdb)
  {
    // Both arguments must implement the cast types or a ClassCastException follows; null is
    // accepted.
    MainFrm = (IWebEntryPoint)mainfrm;
    IMDB = (IMDBObj)imdb;
  }

  public Object GetMainFrm() { return MainFrm; }

  public Object GetIMDB() { return IMDB; }

  public DOMDObj GetMD() { return MD; }

  /**
   * Only index 1 is handled here; any other index goes to the base class.
   */
  public IDCollection GetCollByIndex(int Idx) { return Idx == 1 ? Notes : super.GetCollByIndex(Idx); }

  public DOMDObj GetMD(String ClassName)
  {
    // Builds a throwaway document just to read its metadata, so the result is null without an
    // entry point or for an unknown class.
    IDDocument d = CreateDocument(ClassName);
    return d != null ? d.GetMD() : null;
  }

  public IDDocument CreateDocument(String ClassName)
  {
    return MainFrm != null ? MainFrm.CreateDocument(ClassName) : null;
  }

  public IDConnection GetDBObj(boolean Open)
  {
    return ExampleConnection(MainFrm, Open);
  }

  public void SetPropByIndex(int Idx, IDVariant NewValue)
  {
    // Indices 1 to 4 are written straight into this document's values, and others go to the base
    // class.
    if (Idx >= 1 && Idx <= MD.GetNumProp())
      ChangePropDirect(Idx, NewValue, false);
    else
      super.SetPropByIndex(Idx, NewValue);
  }

  public IDVariant Name() { return GetPropByIndex(NAME); }

  public void set_Name(IDVariant v) { SetPropByIndex(NAME, v); }
}
