/*
 * Builds the application objects of MyWebEntryPoint and registers them in its CmdObj, TimerObj,
 * IndObj and RolObj. The entry point forwards its command, timer and session callbacks to
 * CmdClick, TimerTick and SessionMessage. The counts passed to InitParams must cover what the
 * constructor registers. The server-session commands work as a sequence: start the session, send
 * COUNT (keeping the returned result), read it while running, and end it.
 */
package com.melretor.example;

import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.Shell;
import com.melretor.is.ACommand;
import com.melretor.is.AIndicator;
import com.melretor.is.ARole;
import com.melretor.is.ATimer;
import com.melretor.is.Params;
import com.melretor.is.WebForm;

import java.io.Serializable;

/**
 * The application-level objects of the example that the runtime drives: the menu (command set 1)
 * and the button bar of the tools form (command set 2), a timer, a status bar indicator, the
 * CLERK role, and the commands that work a server session and the device shell.
 */
public class ExampleTools implements Serializable
{
  /**
   * Commands 1–8 sit in the menu and command 9 on the button bar. CmdLin is indexed by these
   * values.
   */
  public static final int CS_MENU = 1;
  public static final int CS_BUTTONS = 2;

  public static final int CMD_REPORT = 1;
  public static final int CMD_TOOLS = 2;
  public static final int CMD_SS_START = 3;
  public static final int CMD_SS_SEND = 4;
  public static final int CMD_SS_READ = 5;
  public static final int CMD_SS_END = 6;
  public static final int CMD_CLERK = 7;
  public static final int CMD_CONTACTS = 8;
  public static final int CMD_CHARTJS = 9;

  public static final int TIM_CLOCK = 1;
  public static final int IND_STATUS = 1;

  public static final String SESSION = "worker";

  MyWebEntryPoint MainFrm;
  int Ticks = 0;
  /**
   * Replaced by each CMD_SS_SEND. CMD_SS_READ resets it once a final value has been shown.
   */
  IDVariant SessionResult = new IDVariant();

  public ExampleTools(MyWebEntryPoint w)
  {
    MainFrm = w;
    InitCommands();
    InitTimer();
    InitIndicator();
    InitRoles();
  }

  /**
   * Three forms (1 ProductForm, 2 ReportForm, 3 ToolsForm), two command sets, nine commands, one
   * timer and one indicator.
   */
  static void InitParams(Params p)
  {
    p.MAX_FORMS = 3;
    p.MAX_COMMAND_SETS = 2;
    p.MAX_COMMANDS = 9;
    p.MAX_TIMERS = 1;
    p.MAX_INDICATORS = 1;
  }

  void InitCommands()
  {
    // Caption i gets index i + 1, so the order must follow the CMD_ constants 1–8.
    String[] menu = {"Report", "Tools", "Start session", "Send message", "Read session", "End session", "Clerk", "Contacts"};
    ACommand set = NewSet(CS_MENU, "Example", 0, menu.length);
    // Set before the commands are created, because NewCommand copies IsMenu and IsToolbar from the
    // set.
    set.IsMenu = true;
    for (int i = 0; i < menu.length; i++)
      NewCommand(set, i + 1, menu[i]);
    // The button bar belongs to form 3, and its command inherits that form.
    ACommand bar = NewSet(CS_BUTTONS, "Buttons", 3, 1);
    bar.IsToolbar = true;
    NewCommand(bar, CMD_CHARTJS, "Chart.js");
  }

  /**
   * Registers the set at CmdSets[idx]. Its code is the upper-cased caption, so "Example" becomes
   * "EXAMPLE".
   */
  ACommand NewSet(int idx, String caption, int form, int count)
  {
    ACommand set = new ACommand();
    set.IsCmdSet = true;
    set.Level = 1;
    set.Index = idx;
    set.IdxForm = form;
    set.iGuid = "CS" + idx;
    set.Code = caption.toUpperCase();
    set.Caption = caption;
    set.InitStatus(true, true, false);
    set.SetNumCommands(count);
    MainFrm.CmdObj.CmdSets[idx] = set;
    return set;
  }

  /**
   * The command takes its form and its menu or toolbar flags from the set. It is registered both
   * in the set and at CmdLin[idx].
   */
  void NewCommand(ACommand set, int idx, String caption)
  {
    ACommand cmd = new ACommand();
    cmd.Parent = set;
    cmd.Index = idx;
    cmd.Level = 2;
    cmd.IdxForm = set.IdxForm;
    cmd.IsMenu = set.IsMenu;
    cmd.IsToolbar = set.IsToolbar;
    cmd.iGuid = "CMD" + idx;
    cmd.Caption = caption;
    cmd.InitStatus(true, true, false);
    set.AddCommand(cmd);
    MainFrm.CmdObj.CmdLin[idx] = cmd;
  }

  // a global timer of 0 seconds: each "tmr" event of the client ticks it
  void InitTimer()
  {
    ATimer t = new ATimer();
    t.Index = TIM_CLOCK;
    t.IdxForm = 0;
    t.Code = "CLOCK";
    t.iGuid = "TIM1";
    t.InitialEnabled = true;
    MainFrm.TimerObj.Timers[TIM_CLOCK] = t;
    // Form 0 holds the global timers, so activating form 0 starts this one.
    MainFrm.TimerObj.ActivateTimers(0, true);
  }

  void InitIndicator()
  {
    AIndicator ind = new AIndicator();
    ind.Index = IND_STATUS;
    ind.IdxForm = 0;
    ind.Code = "STATUS";
    ind.iGuid = "IND1";
    ind.ToolTip = "";
    ind.set_bVisible(0, true);
    ind.set_bEnabled(0, true);
    ind.set_bText(0, "Ready");
    ind.set_bImage(0, "");
    MainFrm.IndObj.Indicators[IND_STATUS] = ind;
  }

  // CLERK: the Stock field of the product panel is enabled but not visible
  void InitRoles()
  {
    ARole clerk = new ARole();
    clerk.Code = new IDVariant("CLERK");
    clerk.iGuid = "ROLE1";
    clerk.SetItemCount(1);
    // The role list is replaced by this single role.
    clerk.SetItem(1, 1, "PRODUCTS", ProductForm.FLD_STOCK, 3, 1);
    MainFrm.RolObj.Roles = new ARole[] {clerk};
  }

  /**
   * Other indices give null, so MyWebEntryPoint falls back to its base class.
   */
  public WebForm CreateForm(int FormIdx)
  {
    if (FormIdx == 2)
      return new ReportForm();
    if (FormIdx == 3)
      return new ToolsForm();
    return null;
  }

  public void TimerTick(int TimerIdx)
  {
    Ticks++;
    // After the fifth tick the indicator reads "Ticks: 5".
    MainFrm.IndObj.set_Text(IND_STATUS, "Ticks: " + Ticks);
  }

  public void CmdClick(int CmdIdx) throws Exception
  {
    switch (CmdIdx)
    {
      case CMD_REPORT:
      case CMD_TOOLS:
        // opens the form, or brings it to the front when it is open
        MainFrm.Show(CmdIdx == CMD_REPORT ? "ReportForm" : "ToolsForm", 0, null);
        break;
      case CMD_SS_START:
        Alert("Started " + MainFrm.ServerSessionManager.StartSession(MainFrm, SESSION));
        break;
      case CMD_SS_SEND:
        // The returned variant is kept, so CMD_SS_READ can show it and lock on it.
        SessionResult = MainFrm.ServerSessionManager.SendMessage(MainFrm.SessionName, SESSION, "COUNT", new IDArray());
        break;
      case CMD_SS_READ:
        // Locks on the variant currently held, the one the last send returned.
        synchronized (SessionResult)
        {
          Alert("Result " + SessionResult.stringValue() + " progress " + (int)MainFrm.ServerSessionManager.GetProgress(SESSION));
          // a final value (not 0 queued, not -1 running) is read: the session takes the next message
          if (SessionResult.Type != IDVariant.NULL && SessionResult.intValue() != 0 && SessionResult.intValue() != -1)
            SessionResult.set(new IDVariant());
        }
        break;
      case CMD_SS_END:
        MainFrm.ServerSessionManager.EndSession(SESSION);
        // The session is removed after ending it. The alert shows "Ended true" once it no longer
        // exists.
        MainFrm.ServerSessionManager.RemoveSession(SESSION);
        Alert("Ended " + !MainFrm.ServerSessionManager.ExistsSession(SESSION));
        break;
      case CMD_CLERK:
        // switches the role on, or off when it is on
        MainFrm.RolObj.EnableRole(new IDVariant("CLERK"), !MainFrm.RolObj.CheckRole(), true);
        // Called after switching the role, with the product form's index (1).
        MainFrm.GetForm(1);
        break;
      case CMD_CONTACTS:
        // Null until the contacts have arrived. Otherwise the first contact's first name, at index
        // 0, is shown.
        IDArray c = MainFrm.ShellObject.GetContacts();
        if (c == null)
          Alert("Waiting for the contacts");
        else
          Alert("Contacts " + c.Size() + ": " + ((Shell.Contact)c.get_Object(new IDVariant(0L))).FirstName.stringValue());
        break;
    }
  }

  /**
   * The server session's side: COUNT counts the products, reporting its progress.
   */
  public void SessionMessage(IDVariant FromSession, IDVariant Message, IDArray Args, IDVariant Result) throws Exception
  {
    // Any other message returns with Result untouched.
    if (!"COUNT".equals(Message.stringValue()))
      return;
    MainFrm.StartPhase(1, "Counting products", false);
    // Phase 1 is started before the query and tracked after the first row. The count is read from
    // column 1.
    IDCachedRowSet rs = MainFrm.ExampleDB.GetDB().OpenRS("select count(*) from PRODUCTS");
    rs.MoveFirst();
    MainFrm.TrackPhase(1, 1);
    Result.set(rs.Get(1));
  }

  void Alert(String s)
  {
    MainFrm.set_AlertMessage(new IDVariant(s));
  }
}
