/*
 * Runs the example on the applet client. init first fixes the runtime's global limits, then builds
 * the remote connection, the in-memory database, one visual style, the "File" menu, the timer and
 * the runtime handlers, and finally shows the single form. Show builds an AppletForm only for form
 * index 1. CmdClickCB routes the two menu commands. GetDBByName lets code that looks databases up
 * by name reach the remote connection as "ExampleDB".
 */
package com.melretor.example;

import com.melretor.IDRemoteConnection;
import com.melretor.IDVariant;
import com.melretor.ia.ACommand;
import com.melretor.ia.ATimer;
import com.melretor.ia.CmdHandler;
import com.melretor.ia.ErrorHandler;
import com.melretor.ia.Glb;
import com.melretor.ia.ImdbInit;
import com.melretor.ia.IndHandler;
import com.melretor.ia.Roles;
import com.melretor.ia.TimerHandler;
import com.melretor.ia.VisAttrObj;
import com.melretor.ia.WebEntryPoint;

/**
 * The example application on the applet client: one form (AppletForm: the product tree and
 * panel) over the example database, reached through the IWDS servlet. Applet parameters:
 * IwdsUrl (the servlet), Report (the XML report the "Print" command previews).
 */
public class AppletApp extends WebEntryPoint
{
  public static final int CMD_PRODUCTS = 1;
  public static final int CMD_PRINT = 2;

  public IDRemoteConnection ExampleDB;

  public void init()
  {
    // The limits are set before super.init() so they are already in place when it runs. They match
    // what this class builds: one form, one command set, two commands and one timer.
    Glb.MAX_FORMS = 1;
    Glb.MAX_COMMAND_SETS = 1;
    Glb.MAX_COMMANDS = 2;
    Glb.MAX_TIMERS = 1;
    super.init();
    // The servlet URL comes from the IwdsUrl parameter. Under AppletHost it defaults to the code
    // base resolved with "iwds".
    ExampleDB = new IDRemoteConnection("", getParameter("IwdsUrl"), "", "");
    IwImdb = new ImdbInit(this);
    IMDB = IwImdb.IMDB;
    // InitIMDB must fill the in-memory database before AppletForm binds its panel to table
    // PRODUCTS and its tree to PRODTREE.
    InitIMDB();
    InitStyles();
    // CmdObj and TimerObj have to exist before InitCommands and InitTimers, which write into their
    // CmdSets, CmdLin and Timers arrays.
    CmdObj = new CmdHandler(this);
    InitCommands();
    IndObj = new IndHandler(this);
    TimerObj = new TimerHandler(this);
    InitTimers();
    ErrObj = new ErrorHandler(this);
    RolObj = new Roles(this);
    RolObj.glbRole = new IDVariant("USER");
    UpdateMainWindow();
    Show(AppletForm.FORM_IDX, 0);
  }

  // PRODUCTS: the panel's current row; PRODTREE: the product node clicked in the tree
  void InitIMDB()
  {
    // Two tables. Table 0 is PRODUCTS, from ExampleDB.InitIMDBProducts; table 1 is PRODTREE. Its
    // field order NAME, ID matches the column order of the tree query in AppletForm.InitTree.
    IMDB.set_DBSize(2);
    com.melretor.example.ExampleDB.InitIMDBProducts(IMDB);
    IMDB.set_TblCode(1, "PRODTREE");
    IMDB.set_TblNumField(1, 2);
    IMDB.set_FldCode(1, 0, "NAME");
    IMDB.SetFldParams(1, 0, Glb.DT_CHAR, 50, 0);
    IMDB.set_FldCode(1, 1, "ID");
    IMDB.SetFldParams(1, 1, Glb.DT_NUM_INTEGER, 10, 0);
    IMDB.TblAddNew(1, 0);
  }

  // one visual style (1), used by the panel, its fields and the report
  void InitStyles()
  {
    VisualStyleList.set_Size(1);
    VisAttrObj v = new VisAttrObj();
    v.iGuid = "2CBA05B9-623A-11D4-BDF0-301B4CC10101";
    v.set_ControlType(1);
    v.set_Mask("");
    v.set_RowOffset(2);
    v.set_Flags(0);
    for (int i = 1; i <= 3; i++)
    {
      v.set_Alignment(i, 1);
      v.set_Font(i, StdFont);
      v.set_FontFlags(i, 0);
    }
    for (int i = 1; i <= 6; i++)
      v.set_BorderType(i, 1);
    for (int i = 1; i <= 17; i++)
      v.set_Color(i, i == 1 || i == 2 || i == 11 ? 0x000000 : 0xFFFFFF);
    for (int i = 1; i <= 4; i++)
    {
      v.set_CBorColor(i, 0);
      v.set_CBorWidth(i, 0);
      v.set_CBorPadding(i, 0);
      v.set_CBorType(i, 0);
    }
    // Stored at index 1, the style index that AppletForm passes to set_VisualStyle for the panel
    // and for each field.
    VisualStyleList.set_VisualAttribute(1, v);
  }

  // menu "File": Products, Print
  void InitCommands()
  {
    ACommand set = new ACommand();
    set.Caption = "File";
    set.IsMenu = true;
    // Sized for the two commands added in the loop below.
    set.SetNumCommands(2);
    CmdObj.CmdSets[1] = set;
    String[] captions = {"Products", "Print"};
    for (int i = 1; i <= 2; i++)
    {
      ACommand c = new ACommand();
      c.Caption = captions[i - 1];
      c.IsMenu = true;
      // With Index = i and CmdLin[i], "Products" becomes command 1 (CMD_PRODUCTS) and "Print"
      // becomes command 2 (CMD_PRINT). These are the values CmdClickCB compares against.
      c.Index = i;
      c.Parent = set;
      c.InitStatus(true, true, false);
      set.AddCommand(c);
      CmdObj.CmdLin[i] = c;
    }
    set.InitStatus(true, true, false);
  }

  // timer 1 of the form: every 100 ms
  void InitTimers()
  {
    ATimer t = new ATimer();
    // Bound to form 1. Show activates it only once that form is visible.
    t.IdxForm = AppletForm.FORM_IDX;
    t.Index = 1;
    t.MilliSec = 100;
    t.InitialEnabled = true;
    TimerObj.Timers[1] = t;
  }

  /**
   * Any index other than AppletForm.FORM_IDX returns false. Each accepted call builds, adds and
   * shows a new AppletForm, then activates that form's timers and brings it to the front.
   */
  public boolean Show(int FormIdx, int flModal)
  {
    if (FormIdx != AppletForm.FORM_IDX)
      return false;
    AppletForm f = new AppletForm();
    f.Init(this);
    desktop.add(f);
    f.setVisible(true);
    TimerObj.ActivateTimers(FormIdx, true);
    BringToFront(FormIdx);
    return true;
  }

  /**
   * An exception from opening the form or printing is written to standard error and not rethrown.
   * The report to preview comes from the Report applet parameter.
   */
  public void CmdClickCB(int CmdIdx)
  {
    try {
      if (CmdIdx == CMD_PRODUCTS)
        GetForm(AppletForm.FORM_IDX);
      if (CmdIdx == CMD_PRINT)
        PrintReport(getParameter("Report"), "", "", "", "");
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

  public IDRemoteConnection GetDBByName(String Name)
  {
    if ("ExampleDB".equals(Name))
      return ExampleDB;
    // Names other than "ExampleDB" go to the base class.
    return super.GetDBByName(Name);
  }
}
