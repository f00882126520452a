package com.melretor.example;

import com.melretor.IDArray;
import com.melretor.IDBObject;
import com.melretor.IDVariant;
import com.melretor.doc.IDDocHelper;
import com.melretor.doc.IDDocument;
import com.melretor.is.Glb;
import com.melretor.is.Params;
import com.melretor.is.VisAttrObj;
import com.melretor.is.WebEntryPoint;
import com.melretor.is.WebForm;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.ServletContext;

/**
 * The example application: one database, one form (the product list) and one document
 * (Product, served by WebApi).
 */
public class MyWebEntryPoint extends WebEntryPoint
{
  public ExampleDB ExampleDB;
  // menu, button bar, timer, indicator, roles and the session/shell commands
  public ExampleTools Tools;

  public MyWebEntryPoint(ServletContext ctx)
  {
    // The database file is created later in InitApp, where the script path is built from RealPath.
    super(ctx);
    set_Caption(new IDVariant("Example"));
    // debug: the DTT page (?WCI=IWDTT) shows the last requests
    DTTLevel = 5;
    DTTMsgLevel = 4;
    ExampleDB = new ExampleDB(this);
    // runtime configuration: RTCEngine reads the stored changes from the RTCP_ tables of the example database
    RTCObj.DB = ExampleDB.DBO();
    RTCObj.DBClass = Glb.DBT_SQLITE;
    RTCObj.Enabled = true;
    // offline synchronisation (WCI=SYNC) of the products
    SyncObject.SetSyncDB(ExampleDB);
    SyncObject.AddDocToSync("Product");
    // the documents' events and their locks (ProductNote): the default helper grants every lock
    DocHelper = new IDDocHelper();
    // The style and the in-memory table are set up before ExampleTools, which fills in the
    // commands, timer, indicator and roles.
    InitStyles();
    InitIMDB();
    Tools = new ExampleTools(this);
  }

  protected void InitParams(Params p)
  {
    // The limits come from ExampleTools so that its indexes, up to command 9 and form 3, fit.
    ExampleTools.InitParams(p);
    // voice commands: WEB-INF/voice_ita.xml and WEB-INF/prjVoice.xml
    p.EnableVoice = true;
  }

  // one visual style (1), used by the panel and its fields
  void InitStyles()
  {
    VisualStyleList.set_Size(1);
    VisAttrObj v = new VisAttrObj();
    v.iGuid = "2CBA05B9-623A-11D4-BDF0-301B4CC10101";
    v.set_ControlType(1);
    v.set_Mask("");
    v.set_Cursor("");
    v.set_RowOffset(2);
    v.set_HeaderOffset(0);
    v.set_Flags(0);
    v.set_LetterSpacing(0);
    v.set_WordSpacing(0);
    v.set_HorizontalScale(100);
    for (int i = 1; i <= 3; i++)
      v.set_Alignment(i, 1);
    for (int i = 1; i <= 6; i++)
    {
      v.set_BorderType(i, 1);
      v.set_Font(i, "DejaVu Sans,0,9");
    }
    // There are 23 colours here. Indexes 1, 2 and 11 are black and the rest white.
    for (int i = 1; i <= 23; i++)
      v.set_Color(i, i == 1 || i == 2 || i == 11 ? 0x000000 : 0xFFFFFF);
    for (int i = 1; i <= 4; i++)
    {
      v.set_CBorColor(i, 0);
      v.set_CBorWidth(i, 0);
      v.set_CBorPadding(i, 0);
      v.set_CBorType(i, 0);
    }
    VisualStyleList.set_VisualAttribute(1, v);
  }

  // the in-memory table of the panel's current row
  void InitIMDB()
  {
    // There is one table, PRODUCTS, at index 0.
    IMDB.set_DBSize(1);
    com.melretor.example.ExampleDB.InitIMDBProducts(IMDB);
  }

  public void InitApp()
  {
    super.InitApp();
    try {
      // The database is created after super.InitApp and before form 1 is opened. A failure is
      // logged and the form still opens.
      ExampleDB.CreateIfNew(RealPath + File.separator + "WEB-INF" + File.separator + "example.sql");
    } catch (Exception e) {
      DTTObj.AddException("", "MyWebEntryPoint.InitApp", "Can't create the database: ", e);
    }
    GetForm(1);
  }

  public WebForm CreateFormByIndex(int FormIdx)
  {
    // Form 1 is built here and forms 2 and 3 by ExampleTools. The base class handles any other
    // index.
    if (FormIdx == 1)
      return new ProductForm();
    WebForm f = Tools.CreateForm(FormIdx);
    if (f != null)
      return f;
    return super.CreateFormByIndex(FormIdx);
  }

  public void CmdClickCB(int CmdIdx)
  {
    try {
      Tools.CmdClick(CmdIdx);
    } catch (Exception e) {
      // Checked exceptions are passed on unchecked, because this method declares none.
      throw new RuntimeException(e);
    }
  }

  public void TimerTickCB(int TimerIdx)
  {
    Tools.TimerTick(TimerIdx);
  }

  public void OnSessionMessage(IDVariant FromSession, IDVariant Message, IDArray Args, IDVariant Result)
  {
    try {
      Tools.SessionMessage(FromSession, Message, Args, Result);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // ?CMD=LANG&LANG=ITA: the product panel takes the labels of that language from the runtime configuration
  public void OnCommand(IDVariant Command)
  {
    if (!"LANG".equals(Command.stringValue()))
      return;
    // The language is stored first. When no form comes back, that is the only change.
    RolObj.glbLanguage = GetUrlParam(new IDVariant("LANG")).stringValue();
    ProductForm f = (ProductForm)GetForm(1, 0, false);
    if (f == null)
      return;
    // ResetData runs for the form's RTCGuid before ConfigureRTC configures the same form again.
    RTCObj.ResetData(f.RTCGuid);
    f.ConfigureRTC(this);
  }

  public IDBObject GetDBObjByName(String Name)
  {
    if ("ExampleDB".equals(Name))
      return ExampleDB;
    return super.GetDBObjByName(Name);
  }

  public IDDocument CreateDocument(String ClassName, ArrayList compAlreadyNotified)
  {
    IDDocument d = Product.Create(ClassName, this, IMDB);
    if (d != null)
      return d;
    return super.CreateDocument(ClassName, compAlreadyNotified);
  }
}
