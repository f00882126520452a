/*
 * Describes the PRODUCT_NOTES table once, in a static metadata object: three properties, no
 * collections, and a foreign key to the product. It reuses Product.Prop and
 * Product.ExampleConnection, so notes live in the same database as products. GetDocHelper returns
 * the DocHelper of whichever of the two entry point types is set, or null when there is none.
 */
package com.melretor.example;

import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.IDDocHelper;
import com.melretor.doc.IDDocument;
import com.melretor.doc.MDOInit;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

/**
 * Child document of Product (collection Product.Notes) over the table PRODUCT_NOTES. It uses
 * the locking service (Services & 0x40): locks are granted by the application's DocHelper.
 */
public class ProductNote extends IDDocument
{
  /**
   * Property indices are 1-based, and SetPropByIndex treats 1 up to GetNumProp() as this class's
   * own properties.
   */
  public static final int ID = 1;
  public static final int PRODUCT_ID = 2;
  public static final int TEXT = 3;

  static DOMDObj MD = InitMD();

  transient IWebEntryPoint MainFrm;
  transient IMDBObj IMDB;

  static DOMDObj InitMD()
  {
    DOMDObj md = new DOMDObj();
    md.ObjTag = "ProductNote";
    md.DBCode = "PRODUCT_NOTES";
    md.UIName = "Note";
    md.Services = MDOInit.SERV_LOCKING;
    md.DBType = Glb.DBT_SQLITE;
    // With no collections, GetCollByIndex is not overridden here.
    md.SetNumColl(0);
    md.SetNumProp(3);
    md.SetProp(ID, Product.Prop(ID, "ID", "ID", Glb.DT_NUM_INTEGER, 9, 0, true, true));
    md.SetProp(PRODUCT_ID, Product.Prop(PRODUCT_ID, "ProductID", "PRODUCT_ID", Glb.DT_NUM_INTEGER, 9, 0, false, false));
    md.SetProp(TEXT, Product.Prop(TEXT, "Text", "TEXT", Glb.DT_CHAR, 200, 0, false, false));
    // Prop leaves Counter and FK unset, so they are set here; PRODUCT_ID carries the "ProductID"
    // tag that Product's Notes collection names as its foreign key.
    md.GetProp(ID).Counter = true;
    md.GetProp(PRODUCT_ID).FK = true;
    return md;
  }

  public ProductNote()
  {
    aVars = new IDVariant[MD.GetNumProp()];
    MDOInit.Initialize(this);
  }

  public void SetMainFrm(Object mainfrm, Object imdb)
  {
    MainFrm = (IWebEntryPoint)mainfrm;
    IMDB = (IMDBObj)imdb;
  }

  public Object GetMainFrm() { return MainFrm; }

  public Object GetIMDB() { return IMDB; }

  public IDDocHelper GetDocHelper()
  {
    // Checks each entry point type in turn; a null MainFrm or any other type gives null.
    if (MainFrm instanceof WebEntryPoint)
      return ((WebEntryPoint)MainFrm).DocHelper;
    return MainFrm instanceof com.melretor.ws.WebEntryPoint ? ((com.melretor.ws.WebEntryPoint)MainFrm).DocHelper : null;
  }

  public DOMDObj GetMD() { return MD; }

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
    return Product.ExampleConnection(MainFrm, Open);
  }

  public void SetPropByIndex(int Idx, IDVariant NewValue)
  {
    // Indices 1 to 3 are written straight into this document's values, and others go to the base
    // class.
    if (Idx >= 1 && Idx <= MD.GetNumProp())
      ChangePropDirect(Idx, NewValue, false);
    else
      super.SetPropByIndex(Idx, NewValue);
  }
}
