package com.melretor;

import com.melretor.doc.IDDocument;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One engine holds a whole debug session: the stored requests, the request being recorded
 * (AttRequest), the last item added (AttItem), per-procedure settings, and the configuration read
 * once in Init.
 */
public class DTTEngine implements Serializable {
  /**
   * All stored requests in arrival order; AddRequest appends, while CancelRequest and EndRequest
   * (for an empty request) remove the newest one with removeLast.
   */
  public LinkedList Requests = new LinkedList();
  /**
   * Request currently being recorded, or null between requests; while it is null the Add* methods
   * record nothing and mostly just clear AttItem.
   */
  DTTRequest AttRequest = null;
  /**
   * Counts AddRequest(w, true) calls made while a request was already open; EndRequest only
   * decrements it until it is back at 0, so only the outermost EndRequest really closes the
   * request.
   */
  int AttRequestCount = 0;
  /**
   * Item most recently created by AddItem; AddToken and AddParameter attach to it when no parent
   * GUID is given, which is why skipped recordings set it to null rather than leave a stale
   * target.
   */
  DTTItem AttItem = null;
  /**
   * Source of request IDs: raised before each new request, lowered by CancelRequest, and left one
   * past the last request after a load.
   */
  int AttID;
  boolean AlreadyInit;
  /**
   * Nesting depth given to new items; AddRequest sets it to 1, openers raise it, and the end
   * methods set it back to the level of the matching opener item.
   */
  int CurrentIndLevel;
  boolean ShowTime;
  public boolean SnapshotLoaded = false;
  /**
   * Milliseconds spent in ExitProc's own search, subtracted by GetTicks so the exit item's time
   * leaves it out; ExitProc sets it back to 0 before returning.
   */
  int ProfileTicks = 0;
  /**
   * Per-procedure settings keyed by GUID; each DTTItem here uses only ObjGuid, Collect and
   * Visible, and the map is read from and written to dtt.ini under RealPath.
   */
  HashMap Procs = new HashMap();
  boolean ProcLoaded = false;
  boolean ProcShowed = true;
  /**
   * Message numbers hidden with the HM command or HideMessage, held as Integer objects; SM empties
   * the list.
   */
  LinkedList HiddenMessages = new LinkedList();
  /**
   * Breakpoint names added with the AB command, always uppercased and capped at 8 entries.
   */
  public LinkedList BreakPoints = new LinkedList();
  /**
   * Toggled by ROTATE; true splits the reference and check panes into rows, false into columns.
   */
  boolean flTestHorizontal;
  public int Level;
  public int MsgLevel;
  public boolean TraceEnabled;
  public boolean TestEnabled;
  public boolean HelpGeneration;
  public boolean HelpGenerationActive;
  public boolean TestRunning;
  public boolean RecordRunning;
  public int NextSessionID = -1;
  public String RunMode = "";
  public String FixedDebugFile = "";
  public int ShowLevel;
  public int ShowMsgLevel;
  public String ShowRequest = "";
  public String LastCmdRes = "";
  public int MaxLoopCycles;
  public int LoggedLoops;
  public int MaxStackLoops;
  public int MaxRecToDump;
  public int TraceRecToDump;
  /**
   * Thresholds used by CompactRequests: above RequestsToPassive stored requests one request is
   * reduced to passive detail, above RequestsToPerm one passive request leaves memory.
   */
  public int RequestsToPassive;
  public int RequestsToPerm;
  /**
   * Detail a request keeps once passive, applied by MoveReqToPassive: item level, message severity
   * and whether trace items survive.
   */
  public int PassiveLevel;
  public int PassiveMsgLevel;
  public boolean PassiveTraceEnabled;
  public boolean PermSaveToDB;
  public boolean Enabled;
  public IDConnection DB;
  public int DBClass;
  IDPreparedStatement SQLSessInsert;
  IDPreparedStatement SQLSessUpdate;
  /**
   * Database key of the session row; 0 means no row exists yet, in which case CreateSession
   * inserts one and reads the key back.
   */
  public int SessionID;
  public IDPreparedStatement SQLReqInsert;
  public IDPreparedStatement SQLItemInsert;
  IDPreparedStatement SQLGetSessID;
  public IDPreparedStatement SQLGetReqID;
  public IDPreparedStatement SQLGetItemID;
  public IDPreparedStatement SQLSessLoad;
  public IDPreparedStatement SQLReqLoad;
  public IDPreparedStatement SQLItemLoad;
  public IDPreparedStatement SQLSubItemLoad;
  public String Name = "";
  public String Description = "";
  public int UserID;
  int SessionTestSrcID;
  /**
   * Second engine holding the session to compare against; when it is set, Render lays out
   * reference and check panes side by side and leaves out the command frame.
   */
  public DTTEngine RefDTTObj = null;
  public boolean HelpEnabled;
  public String HelpSMTPServer;
  public String HelpSMTPUsername;
  public String HelpSMTPPassword;
  public String HelpAddress;
  public String HelpSubject;
  public String HelpName;
  public String HelpRecallTo;
  public String HelpReplyTo;
  public String HelpDescription;
  public boolean HelpAutoSendMail;
  /**
   * Time and AttID of the last help mail; epoch 0 and -1 mean none was sent, and CanSendHelpMail
   * reads both to throttle further mails.
   */
  Date LastSentTime;
  int LastSentReqID;
  /**
   * 1-based page index of the help player: the page's own popups live on Requests[HelpReqIdx-1]
   * and its steps are the test items of Requests[HelpReqIdx].
   */
  int HelpReqIdx;
  int HelpTotItems;
  int HelpErrors;
  /**
   * Loop-mask state set by CheckLoop: while MaskIndLevel is not -1, items at that level or deeper
   * are suppressed until the loop whose GUID is MaskGuid closes.
   */
  String MaskGuid = "";
  int MaskIndLevel;
  /**
   * When ItemCollect is false nothing is recorded; LevelCollect is the level at which it was
   * switched off, and ExitProc switches it back on once CurrentIndLevel falls to that level or
   * below.
   */
  boolean ItemCollect = true;
  int LevelCollect = 0;
  /**
   * Same pair for visibility: items are still recorded but created with Visible false until
   * ExitProc returns to LevelVisible or above.
   */
  boolean ItemVisible = true;
  int LevelVisible = 0;
  public boolean DTTStarted = false;
  public boolean DTT2File = false;
  public String DTTFileName = "";
  public boolean ShowRecurr = true;
  /**
   * Entry point of the request being recorded; file naming, database access, mail sending and
   * caption lookups all go through it, and it is cleared when the request ends.
   */
  IWebEntryPoint MainFrm;
  /**
   * Detail levels from none to every statement; Level equal to LEV_NONE disables recording in
   * AddRequest and Render, and PassiveLevel is compared with an item's Level() when a request
   * becomes passive.
   */
  static public final int LEV_NONE = 0;
  static public final int LEV_EXCEPT = 1;
  static public final int LEV_PROCS = 2;
  static public final int LEV_CTRLBLCKS = 3;
  static public final int LEV_QUERY = 4;
  static public final int LEV_STATEM = 5;
  /**
   * Item type codes held in DTTItem.ItemType; openers and closers (ENTERPROC/EXITPROC,
   * FOREACH/ENDFOREACH, WHILE/ENDWHILE, FORI/ENDFORI, IF/ENDIF, SWITCH/ENDSWITCH) are paired by
   * GUID and level.
   */
  static public final int IT_NULL = -1;
  static public final int IT_LOOPDET = 0;
  static public final int IT_ENTERPROC = 1;
  static public final int IT_EXITPROC = 2;
  static public final int IT_IF = 3;
  static public final int IT_ENTERIF = 4;
  static public final int IT_ENTERELSE = 5;
  static public final int IT_ENDIF = 6;
  static public final int IT_ASSIGN = 7;
  static public final int IT_ERROR = 8;
  static public final int IT_BREAK = 9;
  static public final int IT_EXCEPTION = 10;
  static public final int IT_RETURN = 11;
  static public final int IT_SUBPROC = 12;
  static public final int IT_FOREACH = 13;
  static public final int IT_ENDFOREACH = 14;
  static public final int IT_DBDATASRC = 15;
  static public final int IT_IMDBDATASRC = 16;
  static public final int IT_WHILE = 17;
  static public final int IT_ENDWHILE = 18;
  static public final int IT_QUERY = 19;
  static public final int IT_ENDQUERY = 20;
  static public final int IT_PARAMETER = 21;
  static public final int IT_TOKEN = 22;
  static public final int IT_CONTINUE = 23;
  static public final int IT_SWITCH = 24;
  static public final int IT_ENTERSWITCH = 25;
  static public final int IT_ENDSWITCH = 26;
  static public final int IT_FORI = 27;
  static public final int IT_ENDFORI = 28;
  static public final int IT_MESSAGE = 48;
  static public final int IT_MESSAGE_TK = 49;
  static public final int IT_USER = 50;
  static public final int IT_TRACE = 100;
  static public final int IT_TEST = 200;
  /**
   * Query kinds held in a query item's ObjType; EndQuery picks its time limit from them, and a
   * SELVAR query returning more than one row is flagged as a warning.
   */
  static public final int STMT_QRY_DELETE = 0x100;
  static public final int STMT_QRY_UPDATE = 0x200;
  static public final int STMT_QRY_INSVAL = 0x300;
  static public final int STMT_QRY_INSSEL = 0x400;
  static public final int STMT_QRY_SELVAR = 0x500;
  static public final int STMT_QRY_SELECT = 0x600;
  static public final int STMT_QRY_SELCOL = 0x700;
  static public final int PT_EVENT = 0;
  static public final int PT_EVENT_RECUR = 1;
  static public final int PT_FUNCTION = 2;
  static public final int PT_PROCEDURE = 3;
  static public final int PT_PROC_ITEM = 4;
  /**
   * Message severities where a lower number is more severe, so a message is kept when MsgType <=
   * MsgLevel; with MsgLevel DTTMSG_WARN (2) errors and warnings pass and info (3) does not.
   */
  static public final int DTTMSG_NONE = 0;
  static public final int DTTMSG_VERB = 4;
  static public final int DTTMSG_INFO = 3;
  static public final int DTTMSG_WARN = 2;
  static public final int DTTMSG_ERROR = 1;
  static public final int TRC_ITMAIN = 1;
  static public final int TRC_ITFORM = 2;
  static public final int TRC_ITFRAME = 3;
  static public final int TRC_ITPANEL = 4;
  static public final int TRC_ITTREE = 5;
  static public final int TRC_ITTABBED = 6;
  static public final int TRC_ITCOMMAND = 7;
  static public final int TRC_ITMENU = 8;
  static public final int TRC_ITTOOLBAR = 9;
  static public final int TRC_ITBUTBAR = 10;
  static public final int TRC_ITCAPTBAR = 11;
  static public final int TRC_ITERROR = 12;
  static public final int TRC_MAINCAPTION = 1;
  static public final int TRC_MAININDIC = 2;
  static public final int TRC_FORMINDIC = 3;
  static public final int TRC_FORMCAPTION = 4;
  static public final int TRC_FORMMESSAGE = 5;
  static public final int TRC_FRAMECAPTION = 6;
  static public final int TRC_PANCAPTION = 7;
  static public final int TRC_PANFLDVALUE = 8;
  static public final int TRC_TREECAPTION = 9;
  static public final int TRC_TREENODE = 10;
  static public final int TRC_TABCAPTION = 11;
  static public final int TRC_CMDCAPTION = 12;
  static public final int TRC_CMDCOMMAND = 13;
  static public final int TRC_ERRNUMBER = 14;
  static public final int TRC_ERRDESCR = 15;
  /**
   * Test step codes held in ObjType of IT_TEST items; TST_TERM steps are skipped when help texts
   * and help steps are built, and TST_FLDCHG steps do not count as clicks in RenderHelp.
   */
  static public final int TST_APPLOGUP = 0x0001;
  static public final int TST_APPLOGIN = 0x0002;
  static public final int TST_FRMMENU = 0x000A;
  static public final int TST_FRMCLOSE = 0x000B;
  static public final int TST_FRMSELECT = 0x000C;
  static public final int TST_TREEEXP = 0x0014;
  static public final int TST_TREECLK = 0x0015;
  static public final int TST_TREENCHK = 0x0016;
  static public final int TST_PANROWSEL = 0x001E;
  static public final int TST_PANLOCK = 0x001F;
  static public final int TST_PANTOOLBAR = 0x0020;
  static public final int TST_PANCHGPG = 0x0021;
  static public final int TST_PANSORT = 0x0022;
  static public final int TST_PANLOOKUP = 0x0023;
  static public final int TST_PANMSELTLB = 0x0024;
  static public final int TST_FLDCHG = 0x0028;
  static public final int TST_FLDACT = 0x0029;
  static public final int TST_CMDSET = 0x0032;
  static public final int TST_CMD = 0x0033;
  static public final int TST_TABSELPG = 0x003C;
  static public final int TST_BOOKTOOLBAR = 0x0046;
  static public final int TST_MENU = 0x0050;
  static public final int TST_BLOB = 0x0051;
  static public final int TST_TOOLBAR = 0x0052;
  static public final int TST_INDIC = 0x0053;
  static public final int TST_CLOSEALL = 0x0054;
  static public final int TST_ERROR = 0x0055;
  static public final int TST_LOGOFF = 0x0056;
  static public final int TST_TERM = 0x0057;
  /**
   * Starts with recording off (LEV_NONE) and AlreadyInit false, so Init still has to run once to
   * apply real settings.
   */
  public DTTEngine() {
    Level = LEV_NONE;
    MsgLevel = DTTMSG_NONE;
    TraceEnabled = false;
    TestEnabled = false;
    HelpGeneration = false;
    HelpGenerationActive = false;
    MaskGuid = "";
    MaskIndLevel = -1;
    AlreadyInit = false;
    Enabled = true;
    NextSessionID = -1;
    RecordRunning = false;
    ShowRecurr = true;
    ProcShowed = true;
    DTTStarted = false;
  }

  public long GetTickCount() {
    return System.currentTimeMillis();
  }

  /**
   * Applies runtime configuration once per engine; any later call returns at once. Each GetConst
   * call reads a setting by key and falls back to the value passed with it, so several defaults
   * depend on the arguments, e.g. MaxLoopCycles defaults to 1000 without tracing and 1000000 with
   * it.
   */
  public void Init(int vLevel, int vMsgLevel, boolean vTrace, boolean vTest, boolean vHelp, IWebEntryPoint w) {
    if (AlreadyInit) return;
    // Only a positive level prints the requested levels and starts collection; with level 0
    // DTTStarted stays false until toggled from the request list.
    if (vLevel > 0) {
      System.out.println("DTT_LEVEL=" + vLevel);
      System.out.println("DTT_MSGLEVEL=" + vMsgLevel);
      DTTStarted = true;
    }
    AlreadyInit = true;
    // Level and MsgLevel can be overridden by configuration, while ShowLevel and ShowMsgLevel keep
    // the values passed in as the viewer's filters.
    Level = w.getRTCObj().GetConst("2644B5C1-6387-4E9A-9481-F2A973A4CCD0", vLevel);
    MsgLevel = w.getRTCObj().GetConst("97A1A665-A117-42A0-8C40-48079EE5F2CD", vMsgLevel);
    ShowLevel = vLevel;
    ShowMsgLevel = vMsgLevel;
    TraceEnabled = vTrace;
    TestEnabled = vTest;
    HelpGeneration = vHelp;
    TraceRecToDump = w.getRTCObj().GetConst("B85E1BB7-E7C0-4D6B-BAB6-EFC98B1FF5B7", 1);
    if (TraceEnabled == false) {
      MaxLoopCycles = 1000;
      MaxStackLoops = 32;
    } else
    {
      MaxLoopCycles = 1000000;
      MaxStackLoops = 100;
    }
    // The trace-dependent value chosen above is the fallback here, which is why it has to be set
    // first.
    MaxLoopCycles = w.getRTCObj().GetConst("78A3F157-59CD-43CF-9002-2DCDD4D639D7", MaxLoopCycles);
    LoggedLoops = w.getRTCObj().GetConst("F899CBB9-4C90-40A3-B90C-95852DA339A1", 10);
    MaxStackLoops = w.getRTCObj().GetConst("8138A398-AFF0-46E5-8614-4ADA34FD090F", MaxStackLoops);
    MaxRecToDump = w.getRTCObj().GetConst("1EDC9C1F-11C6-4FDF-A4B2-0905D2CC6E2C", 10);
    RequestsToPassive = w.getRTCObj().GetConst("062349E2-029E-4171-BADF-401D041F1E3B", 50);
    RequestsToPerm = w.getRTCObj().GetConst("22E56642-C0DA-45A5-A1AD-F4FF05E8D38F", 100);
    // In test mode passive requests keep the same detail as live ones; otherwise they keep only
    // exception-level items, messages up to warnings, and no trace items.
    PassiveLevel = TestEnabled ? Level : LEV_EXCEPT;
    PassiveMsgLevel = TestEnabled ? MsgLevel : DTTMSG_WARN;
    PassiveTraceEnabled = TestEnabled;
    PermSaveToDB = w.getRTCObj().GetConst("3CD4F00A-A42D-4CD0-B05F-5A5A8C45F295", false);
    // Help mails default to enabled only when tracing is on.
    HelpEnabled = w.getRTCObj().GetConst("81048684-4515-4A09-872C-0D3FC2817664", TraceEnabled);
    HelpAutoSendMail = w.getRTCObj().GetConst("A4FDFFD5-6590-40E0-B469-4B54ED031ADA", false);
    HelpSMTPServer = w.getRTCObj().GetConst("45949632-FE35-43E5-9E86-1200433A037A", "");
    HelpSMTPUsername = w.getRTCObj().GetConst("8FADF024-10DB-40fa-90A4-3851B2960E86", "");
    HelpSMTPPassword = w.getRTCObj().GetConst("FDFF0513-6FD7-49d1-8F45-9F1AB86D5291", "");
    HelpAddress = w.getRTCObj().GetConst("769E5A70-9153-4075-8A74-91BF4E76E277", "");
    HelpSubject = w.getRTCObj().GetConst("BBF7F8EF-C0E3-4C4C-9F40-F888A2018706", "");
    HelpName = w.getRTCObj().GetConst("D2C579BC-9E31-4A77-B2AC-9D46310D9B58", "");
    HelpDescription = w.getRTCObj().GetConst("1F9CB062-5F43-47E8-BA4A-BE84DB22BD99", "");
    HelpRecallTo = w.getRTCObj().GetConst("7A90FA60-E29F-42B3-A206-C66BA869F095", "");
    HelpReplyTo = w.getRTCObj().GetConst("92E2D505-5147-473E-B454-3E6B6337FBFC", "");
    // Epoch 0 and -1 tell CanSendHelpMail that no mail has been sent, so the first one is not
    // throttled.
    LastSentTime = new Date(0);
    LastSentReqID = -1;
  }

  /**
   * Has to run before any database save or load, because the prepared statements used there are
   * built only by PrepareSQLcommands.
   */
  public void InitDB(IDConnection vDB, int vDBClass) {
    DB = vDB;
    DBClass = vDBClass;
    PrepareSQLcommands();
  }

  /**
   * Dispatches a debug-window event from the URL: an empty event builds the outer frameset, fixed
   * keywords toggle flags or redraw the list and command frames, and prefixed events address one
   * request whose ID follows the prefix. Several branches change state and then call Render again
   * with a REQ event so the pane is redrawn. Nothing is written while recording is off or
   * disabled, unless a snapshot is loaded.
   */
  public void Render(WebEntryPoint w, String Evn) {
    if (Level == LEV_NONE && !SnapshotLoaded) return;
    if (!Enabled && !SnapshotLoaded) return;
    DTTRequest OtherReq = null;
    int i = 0;
    if (Evn.equals(""))
    {
      w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
      w.WriteStr("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=EmulateIE7\" />");
      w.WriteStr("<title>Debug Window</title>");
      w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
      w.WriteStr("<frameset cols=\"20%, *\">");
      // The command frame is added only outside compare mode, so with RefDTTObj set the left
      // column holds the request list alone.
      if (RefDTTObj == null) w.WriteStr("<frameset rows=\"*, 80\">");
      w.WriteStr("<frame name=\"ItemList\" src=\"" + w.UrlFor(Glb.ITEM_DTT, "Req") + "\" noresize>");
      if (RefDTTObj == null)
        w.WriteStr("<frame name=\"CmdForm\" noresize scrolling=no src=\"" + w.UrlFor(Glb.ITEM_DTT, "Cmd") + "\"></frameset>");
      w.WriteStr("<frame name=\"Detail\" src=\"\">");
      w.WriteStr("</frameset></html>");
    }
    else if (Evn.equals("FORM"))
    {
      // Missing or non-numeric filter values leave the previous filters, since the exception is
      // ignored.
      try {
        ShowMsgLevel = new IDVariant(w.Request.getParameter("FLTMSG")).intValue();
        ShowLevel = new IDVariant(w.Request.getParameter("FLTIT")).intValue();
      } catch (Exception e) {
      }
      w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
      w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
      DTTRequest r = GetRequest(ShowRequest);
      if (r != null) r.RenderCaption(w, true, RefDTTObj != null);
    }
    else if (Evn.equals("RECUR"))
    {
      // Toggles the display of recursive calls and redraws the caption of the request being
      // viewed.
      ShowRecurr = !ShowRecurr;
      w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
      w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
      DTTRequest r = GetRequest(ShowRequest);
      if (r != null) r.RenderCaption(w, true, RefDTTObj != null);
    }
    else if (Evn.equals("Req"))
    {
      RenderRequest(w);
    }
    else if (Evn.equals("Cmd"))
    {
      RenderCmdForm(w);
    }
    else if (Evn.equals("CMDFRM"))
    {
      // The result is kept in LastCmdRes so the redrawn form shows it below the input.
      LastCmdRes = ParseCommand(w.Request.getParameter("CMD"), w);
      RenderCmdForm(w);
    }
    else if (Evn.equals("TIMER"))
    {
      ShowTime = !ShowTime;
      RenderRequest(w);
    }
    else if (Evn.equals("START") || Evn.equals("STOP"))
    {
      // START and STOP both just toggle; RenderRequest shows the link that matches the current
      // state.
      DTTStarted = !DTTStarted;
      RenderRequest(w);
    }
    else if (Evn.equals("PSHOW"))
    {
      ProcShowed = !ProcShowed;
      RenderRequest(w);
    }
    else
    {
      w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
      w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\">");
      w.WriteStr("<script src=\"dtt.js\" type=\"text/javascript\"></script>");
      // VIS and COL events are three letters plus a 36-character procedure GUID, so the request ID
      // starts at index 39; e.g. COL, the GUID and 12 toggle collection and redraw request 12's
      // method pane.
      if ((Evn.length() > 3) && (Evn.substring(0, 3).equals("COL") || Evn.substring(0, 3).equals("VIS")))
      {
        ProcCommand(Evn, w);
        Render(w, "REQPRC" + Evn.substring(39));
        return;
      }
      else if ((Evn.length() > 3) && (Evn.substring(0, 3).equals("RES")))
      {
        // After the RES prefix the request ID starts at index 6.
        ResetProcs(w);
        Render(w, "REQPRC" + Evn.substring(6));
        return;
      }
      else if ((Evn.length() > 5) && (Evn.substring(0, 5).equals("EXPIT") || Evn.substring(0, 5).equals("CMPIT")))
      {
        // Expand and collapse events carry REF followed by the request ID; everything after the
        // five-letter prefix is passed on as the item key.
        i = Evn.indexOf("REF");
        if (i >= 0) {
          ShowRequest = Evn.substring(i + 3);
          DTTRequest r = RefDTTObj.GetRequest(ShowRequest);
          if (r != null) r.ExpandItem(Evn.substring(5), Evn.substring(0, 5).equals("EXPIT"), false);
        }
        Render(w, "REF" + ShowRequest);
        return;
      }
      else if ((Evn.length() > 3) && Evn.substring(0, 3).equals("REQ"))
      {
        // REQ events are REQ, a three-letter pane code and the request ID, so substring(6) is the
        // ID; e.g. REQTOP7 draws the caption of request 7.
        ShowRequest = Evn.substring(6);
        if ((Evn.length() > 6) && (Evn.substring(3, 6).equals("TOP"))) {
          DTTRequest r = GetRequest(Evn.substring(6));
          if (r != null) r.RenderCaption(w, false, RefDTTObj != null);
        }
        else if ((Evn.length() > 6) && (Evn.substring(3, 6).equals("REF"))) {
          // The request with the same ID in the compared session is passed along so differences
          // can be drawn.
          if (RefDTTObj != null)
            OtherReq = RefDTTObj.GetRequest(Evn.substring(6));
          else
            OtherReq = null;
          // The scroll handler keeps the check pane aligned with this pane.
          if (RefDTTObj != null) {
            w.WriteStr("<script language=\"javascript\" type=\"text/javascript\">");
            w.WriteStr("function onBodyScroll() {");
            w.WriteStr(" try {");
            w.WriteStr("  parent.ReqChk.document.body.scrollTop = parent.ReqRef.document.body.scrollTop;");
            w.WriteStr("  parent.ReqChk.document.body.scrollLeft = parent.ReqRef.document.body.scrollLeft;");
            w.WriteStr(" } catch (e) {}");
            w.WriteStr("}");
            w.WriteStr("</script>");
          }
          w.WriteStr("</head>");
          DTTRequest r = GetRequest(Evn.substring(6));
          if (r != null) r.Render(w, ShowTime, "", OtherReq);
        }
        else if ((Evn.length() > 6) && (Evn.substring(3, 6).equals("CHK"))) {
          // In the CHK pane the roles swap: the request drawn comes from RefDTTObj and this
          // engine's request is the one compared against.
          OtherReq = GetRequest(Evn.substring(6));
          w.WriteStr("<script language=\"javascript\" type=\"text/javascript\">");
          w.WriteStr("function onBodyScroll() {");
          w.WriteStr(" try {");
          w.WriteStr("  parent.ReqRef.document.body.scrollTop = parent.ReqChk.document.body.scrollTop;");
          w.WriteStr("  parent.ReqRef.document.body.scrollLeft = parent.ReqChk.document.body.scrollLeft;");
          w.WriteStr(" } catch (e) {}");
          w.WriteStr("}");
          w.WriteStr("</script>");
          w.WriteStr("</head>");
          DTTRequest r = RefDTTObj.GetRequest(Evn.substring(6));
          if (r != null) r.Render(w, ShowTime, "chk", OtherReq);
        }
        else if ((Evn.length() > 6) && (Evn.substring(3, 6).equals("PRC"))) {
          DTTRequest r = GetRequest(Evn.substring(6));
          if (r != null) r.RenderProcs(w, Procs);
        }
      }
      else if ((Evn.length() > 6) && Evn.substring(0, 6).equals("ROTATE")) {
        flTestHorizontal = !flTestHorizontal;
        Render(w, Evn.substring(6));
      }
      else {
        // Any other event is taken as a request ID and yields its frameset: caption row, reference
        // pane, optional check pane and, when the method pane is shown, a third row sized by
        // ProcSize.
        w.WriteStr("<frameset rows=\"25, *" + (ProcShowed ? ", " + GetRequest(Evn).ProcSize(Procs) : "") + "\">");
        w.WriteStr("<frame name=\"ReqTop\" frameborder=0 noresize scrolling=no src=\"" + w.UrlFor(Glb.ITEM_DTT, "REQTOP" + Evn) + "\">");
        if (RefDTTObj != null) w.WriteStr("<frameset " + (flTestHorizontal ? "rows" : "cols") + "=\"50%, 50%\">");
        w.WriteStr("<frame name=\"ReqRef\" src=\"" + w.UrlFor(Glb.ITEM_DTT, "REQREF" + Evn) + "\">");
        if (RefDTTObj != null) {
          w.WriteStr("<frame name=\"ReqChk\" src=\"" + w.UrlFor(Glb.ITEM_DTT, "REQCHK" + Evn) + "\">");
          w.WriteStr("</frameset>");
        }
        if (ProcShowed)
          w.WriteStr("<frame name=\"ReqPrc\" frameborder=1 src=\"" + w.UrlFor(Glb.ITEM_DTT, "REQPRC" + Evn) + "\">");
        w.WriteStr("</frameset></html>");
      }
    }
    return;
  }

  /**
   * Writes the request list page: header icons whose links raise the TIMER, START/STOP and PSHOW
   * events, then one row per request highlighted by comparison result (Matches 1 yellow, 2 red)
   * or, failing that, by a breakpoint hit, with elapsed time when ShowTime is on.
   */
  void RenderRequest(WebEntryPoint w) {
    w.WriteStr("<html><head>");
    w.WriteStr("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
    w.WriteStr("<script language=\"javascript\" src=\"dtt.js\"></script>");
    w.WriteStr("<script language=\"javascript\" type=\"text/javascript\">");
    // ReqsNum hands the page script the current AttID.
    w.WriteStr("var ReqsNum=" + AttID + ";\n");
    w.WriteStr("</script>");
    w.WriteStr("<body style=\"overflow:hidden;height:100%\">");
    w.WriteStr("<table class=\"SesHdr\"><tr><td>Session</td><td>");
    w.WriteStr("<a href=\"javascript:refreshreqlist()\"><img title=\"Refresh request list\" src=\"dttimg/rotate.gif\"></a>&nbsp;&nbsp;&nbsp;&nbsp;");
    w.WriteStr("<a href=\"javascript:showprof()\"><img title=\"Show profile data\" src=\"dttimg/timer.gif\"></a>&nbsp;");
    if (DTTStarted)
      w.WriteStr("<a href=\"" + w.UrlFor(Glb.ITEM_DTT, "STOP") + "\"><img title=\"DTT is enabled. Click to stop collecting debug data\" src=\"dttimg/tstart.gif\"></a>");
    else
      w.WriteStr("<a href=\"" + w.UrlFor(Glb.ITEM_DTT, "START") + "\"><img title=\"DTT is disabled. Click to start collecting debug data\" src=\"dttimg/tstop.gif\"></a>");
    w.WriteStr("&nbsp;<a onclick=\"gf(window.parent.frames,'Detail').setTimeout('location.reload(false)',200)\" href=\"" + w.UrlFor(Glb.ITEM_DTT, "PSHOW") + "\"><img title=\"Open/close method window\" src=\"dttimg/tstmt.gif\"></a>");
    w.WriteStr("</td></tr></table>");
    if (Requests.size() == 0)
    {
      w.WriteStr("<br><center>(No requests available)</center>");
    }
    else {
      w.WriteStr("<div id=\"reqlist\" style=\"overflow-y:auto; height:calc(100% - 25px);\">");
      w.WriteStr("<table class=\"ReqList\">");
      ListIterator pos = Requests.listIterator();
      while (pos.hasNext()) {
        DTTRequest r = (DTTRequest) pos.next();
        w.WriteStr("<tr><td>");
        w.WriteStr("<img src=\"dttimg/" + r.GetIcon() + "\"></td><td>");
        w.WriteStr("<a title=\"" + Glb.HTMLEncode(r.Description) + "\" href=\"javascript:showreq('" + r.ID + "')\">");
        w.WriteStr("<span id=\"R" + r.ID + "\"");
        if (r.Matches == 1) w.WriteStr(" style=\"background-color:yellow\"");
        else if (r.Matches == 2) w.WriteStr(" style=\"background-color:#FF8080\"");
        else if (r.HasBP(w)) w.WriteStr(" style=\"background-color:lightgreen\"");
        w.WriteStr(">" + Glb.HTMLEncode(r.Name, false, true) + "</span>");
        if (ShowTime) w.WriteStr(" (" + r.ElapsedTime + " ms)");
        w.WriteStr("</a></td></tr>");
      }
      w.WriteStr("</table>");
      w.WriteStr("</div>");
    }
    w.WriteStr("</body></html>");
  }

  /**
   * Writes the command form, which posts to CMDFRM; LastCmdRes is written unencoded because the SS
   * command returns a script element that has to run in this page.
   */
  void RenderCmdForm(WebEntryPoint w) {
    w.WriteStr("<html><head>");
    w.WriteStr("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
    w.WriteStr("<script src=\"dtt.js\" type=\"text/javascript\"></script>");
    w.WriteStr("<body class=\"CmdFrm\" onload=\"document.getElementById('CMD').focus()\">");
    w.WriteStr("<form class=\"CmdFrm\" onsubmit=\"gf(window.parent.frames,'Detail').location.reload();gf(window.parent.frames,'ItemList').location.reload()\" method=post action=\"" + w.UrlFor(Glb.ITEM_DTT, "CMDFRM") + "\">");
    w.WriteStr("Command: (HM #, SM, AB g, RB, SS n)<br>");
    w.WriteStr("<input type=\"text\" class=\"CmdEdit\" id=\"CMD\" name=\"CMD\" style=\"width:100%\"");
    w.WriteStr(" ondrop=\"setTimeout('document.forms(0).submit();',100);gf(window.parent.frames,'Detail').setTimeout('location.reload()',200);gf(window.parent.frames,'ItemList').setTimeout('location.reload()',200);\"");
    w.WriteStr("><br>");
    w.WriteStr(LastCmdRes);
    w.WriteStr("</form></body></html>");
  }

  /**
   * Linear search of the stored requests by numeric ID; an unknown ID returns null, and a
   * non-numeric one prints the stack trace and also returns null.
   */
  DTTRequest GetRequest(String ReqID) {
    int iReqID;
    DTTRequest r;
    try {
      iReqID = new Integer(ReqID).intValue();
      ListIterator pos = Requests.listIterator();
      while (pos.hasNext()) {
        r = (DTTRequest) pos.next();
        if (r.ID == iReqID) return r;
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
    return null;
  }

  /**
   * Milliseconds since the current request started minus ProfileTicks, or -1 with no open request;
   * e.g. start 1000, now 1350 and ProfileTicks 20 give 330.
   */
  public int GetTicks() {
    if (AttRequest == null) return -1;
    return (int) (GetTickCount() - AttRequest.StartTicks - ProfileTicks);
  }

  // True when items for this Guid must not be recorded (collection disabled or inside a masked loop)
  boolean MaskDebugItems(String Guid) {
    if (!ItemCollect) return true;
    if (MaskGuid == null) MaskGuid = "";
    // Meeting the masked loop's own GUID one level above the mask means the loop is closing, so
    // the mask is cleared and this item is recorded. E.g. a loop opened at level 3 is masked from
    // level 4; EndForEach resets the level to 3 and calls this with the loop GUID, and 4 - 1 == 3
    // clears the mask.
    if (MaskGuid.equals(Guid) && (MaskIndLevel - 1) == CurrentIndLevel) {
      MaskGuid = "";
      MaskIndLevel = -1;
      return false;
    }
    // While a mask is active every item at the mask level or deeper is suppressed, whatever its
    // GUID.
    if ((MaskIndLevel != -1) && (CurrentIndLevel >= MaskIndLevel)) return true;
    return false;
  }

  /**
   * User messages are stored as IT_USER with MsgNum in ObjType and Text as description; MsgLevel
   * is not consulted here.
   */
  public void Add(String Text, int MsgNum, int MsgType) {
    AddItem(MsgType, IT_USER, "", MsgNum, "", Text);
    return;
  }

  public void AddMsg(int MsgType, String ObjGuid, int ObjType, String ObjName, String ObjDescription) {
    AddMsg(MsgType, ObjGuid, ObjType, ObjName, ObjDescription, new IDVariant(""));
    return;
  }

  /**
   * Records a message only when its severity passes MsgLevel; e.g. with MsgLevel 2 a warning (2)
   * is kept, while an info message (3) is dropped and AttItem cleared.
   */
  public void AddMsg(int MsgType, String ObjGuid, int ObjType, String ObjName, String ObjDescription, Object ObjValue) {
    if (!ItemCollect) return;
    if (MsgType <= MsgLevel) AddItem(MsgType, IT_MESSAGE, ObjGuid, ObjType, ObjName, ObjDescription, AdaptVariant(ObjValue));
    else AttItem = null;
    return;
  }

  public void AddMsgToken(String Guid, String TokenStr) {
    AddMsgToken(Guid, TokenStr, new IDVariant(""));
    return;
  }

  /**
   * The search stops at the first IT_MESSAGE item in Items order and the token goes to whichever
   * item the loop stopped on; with an empty item list nothing is added.
   */
  public void AddMsgToken(String Guid, String TokenStr, Object TokenValue) {
    if (MaskDebugItems(Guid) || AttRequest == null) {
      AttItem = null;
      return;
    }
    DTTItem Msg = null;
    ListIterator pos = AttRequest.Items.listIterator();
    while (pos.hasNext()) {
      Msg = (DTTItem) pos.next();
      if (Msg.ItemType == IT_MESSAGE) break;
    }
    if (Msg != null) {
      DTTItem NewToken = new DTTItem();
      NewToken.IndLevel = CurrentIndLevel;
      NewToken.ItemType = IT_MESSAGE_TK;
      NewToken.MsgType = DTTMSG_NONE;
      NewToken.ObjGuid = (Guid == null ? "" : Guid);
      NewToken.ObjName = (TokenStr == null ? "" : TokenStr);
      NewToken.ObjType = 0;
      NewToken.ObjValue = AdaptVariant(TokenValue);
      if (Msg.SubItem == null) Msg.SubItem = new LinkedList();
      Msg.SubItem.add(NewToken);
    }
    return;
  }

  /**
   * Returns whether tracing is on, i.e. whether the item was offered for recording, so callers can
   * skip building tokens otherwise.
   */
  public boolean AddTraceItem(String ObjGuid, int TraceType, String ObjName, String ObjDescription) {
    return AddTraceItem(ObjGuid, TraceType, ObjName, ObjDescription, new IDVariant(""));
  }

  public boolean AddTraceItem(String ObjGuid, int TraceType, String ObjName, String ObjDescription, IDVariant ObjValue) {
    if (TraceEnabled) {
      AddItem(DTTMSG_INFO, IT_TRACE, ObjGuid, TraceType, ObjName, ObjDescription, AdaptVariant(ObjValue));
      return true;
    } else {
      AttItem = null;
      return false;
    }
  }

  public void AddTraceToken(String Guid, int ObjType, String TokenStr, String TokenValue, String TokenExtVals) {
    AddTraceToken(Guid, ObjType, TokenStr, new IDVariant(TokenValue), TokenExtVals);
  }

  public void AddTraceToken(String Guid, int ObjType, String TokenStr, int TokenValue, String TokenExtVals) {
    AddTraceToken(Guid, ObjType, TokenStr, new IDVariant(TokenValue), TokenExtVals);
  }

  /**
   * Same attachment scheme as AddMsgToken, stopping at the first IT_TRACE item; TokenExtVals is
   * kept as the token's description.
   */
  public void AddTraceToken(String Guid, int ObjType, String TokenStr, IDVariant TokenValue, String TokenExtVals) {
    if (!TraceEnabled || MaskDebugItems(Guid) || AttRequest == null) {
      AttItem = null;
      return;
    }
    DTTItem tr = null;
    ListIterator pos = AttRequest.Items.listIterator();
    while (pos.hasNext()) {
      tr = (DTTItem) pos.next();
      if (tr.ItemType == IT_TRACE) break;
    }
    if (tr != null) {
      DTTItem NewToken = new DTTItem();
      NewToken.ItemType = IT_TOKEN;
      NewToken.IndLevel = CurrentIndLevel;
      NewToken.MsgType = DTTMSG_NONE;
      NewToken.ObjGuid = Guid;
      NewToken.ObjType = ObjType;
      NewToken.ObjName = TokenStr;
      NewToken.ObjValue = AdaptVariant(TokenValue);
      NewToken.ObjDescription = TokenExtVals;
      if (tr.SubItem == null) tr.SubItem = new LinkedList();
      tr.SubItem.add(NewToken);
    }
  }

  public boolean AddTestItem(String ObjGuid, int TestType, String ObjName, String ObjDescription) {
    return AddTestItem(ObjGuid, TestType, ObjName, ObjDescription, new IDVariant(""));
  }

  public boolean AddTestItem(String ObjGuid, int TestType, String ObjName, String ObjDescription, int ObjValue) {
    return AddTestItem(ObjGuid, TestType, ObjName, ObjDescription, new IDVariant(ObjValue));
  }

  /**
   * Test items are recorded at INFO severity whenever test mode is on, regardless of MsgLevel, and
   * the return value reports that.
   */
  public boolean AddTestItem(String ObjGuid, int TestType, String ObjName, String ObjDescription, Object ObjValue) {
    if (TestEnabled) {
      AddItem(DTTMSG_INFO, IT_TEST, ObjGuid, TestType, ObjName, ObjDescription, ObjValue);
      return true;
    } else {
      AttItem = null;
      return false;
    }
  }

  /**
   * Sets the help popup of the item at the head of Items; a zero coordinate or size keeps the
   * DTTHelpItem default. Acts only in test mode while help generation is active.
   */
  public void AddHelpItem(int x, int y, int w, int h, String Text) {
    if (!TestEnabled || !HelpGenerationActive || AttRequest == null) return;
    DTTItem it = (DTTItem) AttRequest.Items.getFirst();
    DTTHelpItem ith = new DTTHelpItem();
    if (x != 0) ith.x = x;
    if (y != 0) ith.y = y;
    if (w != 0) ith.w = w;
    if (h != 0) ith.h = h;
    ith.Text = Text;
    it.HelpItem = ith;
  }

  public void AddItem(int MsgType, int ItemType, String ObjGuid, int ObjType, String ObjName, String ObjDescription) {
    AddItem(MsgType, ItemType, ObjGuid, ObjType, ObjName, ObjDescription, new IDVariant(""));
    return;
  }

  public void AddItem(int MsgType, int ItemType, String ObjGuid, int ObjType, String ObjName, String ObjDescription, int ObjValue) {
    AddItem(MsgType, ItemType, ObjGuid, ObjType, ObjName, ObjDescription, new IDVariant(ObjValue));
    return;
  }

  /**
   * Central item writer: each recorded item takes the current level, visibility and tick count and
   * becomes AttItem. Names and descriptions over 255 characters are cut, e.g. a 300-character name
   * becomes its first 252 characters plus "...", exactly 255.
   */
  public void AddItem(int MsgType, int ItemType, String ObjGuid, int ObjType, String ObjName, String ObjDescription, Object ObjValue) {
    if (AttRequest == null) return;
    if (!ItemCollect) return;
    if (ObjName.length() > 255) ObjName = ObjName.substring(0, 252) + "...";
    if (ObjDescription.length() > 255) ObjDescription = ObjDescription.substring(0, 252) + "...";
    AttItem = new DTTItem();
    AttItem.Visible = ItemVisible;
    AttItem.IndLevel = CurrentIndLevel;
    AttItem.MsgType = MsgType;
    AttItem.ItemType = ItemType;
    AttItem.ObjGuid = (ObjGuid == null ? "" : ObjGuid);
    AttItem.ObjType = ObjType;
    AttItem.ObjName = (ObjName == null ? "" : ObjName);
    AttItem.ObjDescription = (ObjDescription == null ? "" : ObjDescription);
    // AdaptVariant turns any value into display text, so stored values never hold live objects.
    AttItem.ObjValue = AdaptVariant(ObjValue);
    AttItem.TickCount = GetTicks();
    AttRequest.Add(AttItem);
  }

  public void AddRequest(IWebEntryPoint w) {
    AddRequest(w, false);
    return;
  }

  /**
   * With checkIfExists and a request already open, the call only counts nesting, so nested entry
   * points share one request.
   */
  public void AddRequest(IWebEntryPoint w, boolean checkIfExists) {
    if (checkIfExists && AttRequest != null) {
      AttRequestCount++;
      return;
    }
    MainFrm = w;
    // LoadProcs runs at most once per engine and only for entry points whose superclass is in
    // com.melretor.is.
    if (w.getClass().getSuperclass().getPackage().getName().equals("com.melretor.is"))
      LoadProcs((WebEntryPoint) w);
    // MainFrm and procedure settings are set even when recording is off or disabled, before these
    // early returns.
    if (Level == LEV_NONE) return;
    if (!Enabled) return;
    AttID++;
    AttRequest = new DTTRequest();
    AttRequest.InitRequest(AttID);
    if (HelpGenerationActive) CreateNewHelpItem();
    // Every request starts at level 1 with masks and hidden sections reset; collection is on only
    // while DTTStarted, and LevelCollect -1 keeps ExitProc from turning it on when it was off from
    // the start, since levels never drop below 1.
    CurrentIndLevel = 1;
    MaskGuid = "";
    MaskIndLevel = -1;
    ItemVisible = true;
    LevelVisible = 0;
    ItemCollect = DTTStarted;
    LevelCollect = (DTTStarted ? 0 : -1);
    Requests.add(AttRequest);
    AttItem = null;
  }

  /**
   * Creates the help popups of the current request only once: page popup and verification popup
   * both at (800, 20), the latter with delay 60.
   */
  public void CreateNewHelpItem() {
    if (AttRequest == null) return;
    if (AttRequest.HelpItem != null) return;
    AttRequest.HelpItem = new DTTHelpItem();
    AttRequest.HelpItem.x = 800;
    AttRequest.HelpItem.y = 20;
    AttRequest.HelpItem.Delay = 0;
    AttRequest.HelpVerItem = new DTTHelpItem();
    AttRequest.HelpVerItem.x = 800;
    AttRequest.HelpVerItem.y = 20;
    AttRequest.HelpVerItem.Delay = 60;
  }

  /**
   * Discards the request being recorded by removing the newest stored request and giving its ID
   * back.
   */
  public void CancelRequest() {
    if (AttRequest == null || !Enabled) {
      MainFrm = null;
      return;
    }
    if (Requests.size() > 0) Requests.removeLast();
    AttID--;
    AttRequest = null;
    AttRequestCount = 0;
    MainFrm = null;
    return;
  }

  public void EndRequest() {
    EndRequest(true);
    return;
  }

  /**
   * Closes the current request. Nested opens only decrement AttRequestCount. The request's test
   * steps fill the verification text of the previous request, empty requests are dropped, and the
   * rest is either appended to a log file and removed from memory (DTT2File) or kept, compacted,
   * and possibly mailed when it holds a loop, exception or error. ClearMainFrm false keeps MainFrm
   * for callers such as SaveSession that still need it.
   */
  public void EndRequest(boolean ClearMainFrm) {
    if (AttRequestCount > 0) {
      AttRequestCount--;
      return;
    }
    int numit, itidx;
    DTTRequest req = null;
    DTTItem it = null;
    ListIterator pos;
    if (AttRequest == null || !Enabled) {
      if (ClearMainFrm) MainFrm = null;
      return;
    }
    AttRequest.EndRequest();
    // The previous request's verification popup gets the texts of this request's test steps if it
    // is still empty; with more than one step they are numbered, e.g. "1) A<br>\r\n2) B", with one
    // step the text stands alone.
    if (HelpGenerationActive && Requests.size() > 1) {
      req = (DTTRequest) Requests.get(Requests.size() - 2);
      if (req.HelpVerItem != null && req.HelpVerItem.Text.equals("")) {
        String s = "";
        numit = 0;
        pos = AttRequest.Items.listIterator();
        while (pos.hasNext()) {
          it = (DTTItem) pos.next();
          if (it.ItemType == IT_TEST && it.ObjType != TST_TERM) numit++;
        }
        itidx = 1;
        pos = AttRequest.Items.listIterator();
        while (pos.hasNext()) {
          it = (DTTItem) pos.next();
          if (it.ItemType == IT_TEST && it.ObjType != TST_TERM) {
            if (numit > 1) {
              if (itidx > 1) s = s + "<br>\r\n";
              s = s + itidx + ") ";
              ++itidx;
            }
            s = s + it.HelpItem.Text;
          }
        }
        req.HelpVerItem.Text = s;
      }
    }
    // A request with no items is dropped while collection is started, unless its name priority is
    // 50 or more.
    if (AttRequest.Items.size() == 0 && DTTStarted && AttRequest.NamePriority < 50) {
      if (Requests.size() > 0) Requests.removeLast();
      if (ClearMainFrm) MainFrm = null;
      return;
    }
    if (DTT2File) {
      // The log name is chosen once per engine: logs/dtt plus the current time in the mask shown
      // plus .log, with an underscore and a random number below 1000 added if that file already
      // exists; its first line is the current date.
      if (DTTFileName.length() == 0) {
        DTTFileName = MainFrm.getRealPath() + "/logs/dtt";
        DTTFileName += IDL.Format(new IDVariant(IDL.Now()), new IDVariant("yyyymmdd_hhnnss"), null).stringValue();
        DTTFileName += ".log";
        if (new File(DTTFileName).canRead())
          DTTFileName = DTTFileName.substring(0, DTTFileName.length() - 4) + "_" + (int) (Math.random() * 1000) + ".log";
        try {
          FileOutputStream fos = new FileOutputStream(DTTFileName, true);
          PrintStream ps = new PrintStream(fos);
          ps.println((new Date()).toString());
          fos.close();
        } catch (IOException e) {
        }
      }
      // In file mode the written request does not stay in memory.
      AttRequest.SaveToFile(Level, DTTFileName);
      if (Requests.size() > 0) Requests.removeLast();
      if (ClearMainFrm) MainFrm = null;
      AttRequest = null;
      AttRequestCount = 0;
    }
    else {
      // Compaction runs only with tracing or test mode on.
      if (TraceEnabled || TestEnabled) CompactRequests();
      if (HelpAutoSendMail) {
        boolean SendEmail = false;
        pos = AttRequest.Items.listIterator();
        while (pos.hasNext()) {
          it = (DTTItem) pos.next();
          if (it.ItemType == IT_LOOPDET || it.ItemType == IT_EXCEPTION || it.ItemType == IT_ERROR) {
            SendEmail = true;
            break;
          }
        }
        if (SendEmail) {
          // Automatic mails overwrite HelpSubject with a text built from the application caption.
          HelpSubject = "Error occurred in application " + MainFrm.Caption();
          SendHelpMail(true);
        }
      }
      if (ClearMainFrm)
        MainFrm = null;
      AttRequest = null;
      AttRequestCount = 0;
    }
  }

  /**
   * The priority passed here decides in EndRequest whether an empty request is kept.
   */
  public void SetRequestName(String Name, String Description, int Priority)
  {
    if (AttRequest != null)
      AttRequest.SetName(Name, Description, Priority);
  }

  /**
   * When the current request's State is 1, tells the user to open the debug window, either as a
   * rich tooltip with an error sound or through the alert message. Without the rich tooltip the
   * message is shown only when no alert is pending, and in RD mode without RD3 only when RDStatus
   * is 2.
   */
  public void ShowReqErrors() {
    if (AttRequest == null) return;
    if (AttRequest.State == 1) {
      WebEntryPoint w = (WebEntryPoint) MainFrm;
      boolean canShow = false;
      if (w.UseRD && w.ParamsObj().UseRD3 && w.ParamsObj().EnableRichTooltip)
        canShow = true;
      else if (w.AlertMessage().stringValue().length() == 0) {
        if (w.UseRD && w.ParamsObj().UseRD3)
          canShow = true;
        else if (w.UseRD && !w.ParamsObj().UseRD3 && w.RDStatus == 2)
          canShow = true;
        else if (!w.UseRD)
          canShow = true;
      }
      if (canShow) {
        String msg = "Unexpected error occurred in the last request.\nOpen the debug window for details";
        if (w.UseRD && w.ParamsObj().UseRD3 && w.ParamsObj().EnableRichTooltip) {
          // The two tooltip calls differ only in the third, fifth and last arguments; in both, the
          // seventh argument is 0 once three or more requests are stored and 500 before that.
          if (w.IsMobile()) {
            w.ShowTooltip(
              msg,
              w.Caption().stringValue(),
              "",
              -1,
              48,
              2,
              Requests.size() >= 3 ? 0 : 500,
              10000,
              false,
              -1,
              -1,
              "error",
              false);
          } else {
            w.ShowTooltip(
              msg,
              w.Caption().stringValue(),
              "header-debug-image",
              -1,
              -1,
              2,
              Requests.size() >= 3 ? 0 : 500,
              10000,
              false,
              -1,
              -1,
              "error",
              true);
          }
          w.SoundAction("play", "error");
        } else w.set_AlertMessage(new IDVariant(msg));
      }
    }
  }

  /**
   * Opens a procedure frame. If the request reports a stack loop, an IT_LOOPDET error carrying
   * MaxStackLoops is added and false is returned without raising the level, so the caller can
   * stop. A procedure entered while masked stays as an invisible "*" placeholder that ExitProc
   * removes, and a procedure configured hidden or not collected switches visibility or collection
   * off from this level down.
   */
  public boolean EnterProc(String Guid, String ProcName, String Description, int ProcType, String FormName) {
    if (AttRequest != null) {
      if (!AttRequest.EnterProc(Guid, this)) {
        AddItem(DTTMSG_ERROR, IT_LOOPDET, Guid, ProcType, ProcName, "Stack loop", MaxStackLoops);
        return false;
      }
      // AttItem is cleared first so the check below sees only an item created by this call.
      AttItem = null;
      AddItem(DTTMSG_INFO, IT_ENTERPROC, Guid, ProcType, ProcName, Description, FormName);
      if (AttItem != null && MaskDebugItems(Guid)) {
        AttItem.Visible = false;
        AttItem.ObjName = "*";
        AttItem = null;
      } else {
        DTTItem pr = (DTTItem) Procs.get(Guid);
        if (pr != null) {
          if (ItemVisible && !pr.Visible) {
            ItemVisible = false;
            LevelVisible = CurrentIndLevel;
          }
          if (ItemCollect && !pr.Collect) {
            ItemCollect = false;
            LevelCollect = CurrentIndLevel;
          }
        }
      }
    }
    CurrentIndLevel++;
    return true;
  }

  /**
   * Closes a procedure frame: pops the request's stack, resets the level to that of the matching
   * enter item, restores visibility and collection switched off inside the frame, and adds an exit
   * item unless masked.
   */
  public void ExitProc(String Guid, String ProcName, String Description, int ProcType, String FormName) {
    if (AttRequest != null) {
      long t1 = System.currentTimeMillis();
      AttRequest.ExitProc(Guid);
      ListIterator pos;
      DTTItem removedEnterProc = null;
      pos = AttRequest.Items.listIterator();
      while (pos.hasNext()) {
        DTTItem it = (DTTItem) pos.next();
        // Matches the first IT_ENTERPROC with this GUID below the current level in Items order; a
        // "*" placeholder is removed and remembered so its tick count can be copied to the exit
        // item.
        if (it.ObjGuid.equals(Guid) && (it.ItemType == IT_ENTERPROC) && (CurrentIndLevel - 1) >= it.IndLevel) {
          if (!it.Visible && it.ObjName.equals("*")) {
            AttRequest.Items.remove(it);
            removedEnterProc = it;
          }
          CurrentIndLevel = it.IndLevel;
          break;
        }
      }
      if (!ItemVisible && CurrentIndLevel <= LevelVisible) ItemVisible = true;
      if (!ItemCollect && CurrentIndLevel <= LevelCollect) ItemCollect = true;
      if (!MaskDebugItems(Guid)) {
        // The time spent searching is charged to ProfileTicks so GetTicks leaves it out of the
        // exit item's tick count.
        ProfileTicks = (int) (System.currentTimeMillis() - t1);
        AddItem(DTTMSG_INFO, IT_EXITPROC, Guid, ProcType, ProcName, Description, FormName);
        if (removedEnterProc != null)
          AttItem.TotalTickCount = removedEnterProc.TickCount;
      } else AttItem = null;
    } else AttItem = null;
    ProfileTicks = 0;
    return;
  }

  public void AddException(String Guid, String ProcName, String Description, Exception e) {
    AddException(Guid, ProcName, Description, e, false);
  }

  /**
   * Records an exception as a warning when handled and as an error otherwise. Any active loop mask
   * is cleared first, so the stack frames added below through AddParameter are not suppressed by
   * it.
   */
  public void AddException(String Guid, String ProcName, String Description, Exception e, boolean Handled) {
    if (MaskDebugItems(Guid)) {
      MaskGuid = "";
      MaskIndLevel = -1;
    }
    Throwable e1 = e;
    // Exceptions from reflective calls are replaced by their cause so the error that was actually
    // raised is shown.
    if (e1 instanceof InvocationTargetException && ((InvocationTargetException) e1).getCause() != null)
      e1 = ((InvocationTargetException) e).getCause();
    AddItem(Handled ? DTTMSG_WARN : DTTMSG_ERROR, IT_EXCEPTION, Guid, 0, ProcName, e1.toString());
    StackTraceElement[] stackel = e1.getStackTrace();
    // Each frame with a known line number becomes a parameter of the exception item, named by its
    // frame index, stopping at the first frame in IDServlet; e.g. with no line number on frame 2
    // and IDServlet at frame 4, frames 0, 1 and 3 are listed.
    for (int i = 0; i < stackel.length; i++) {
      if (stackel[i].toString().indexOf("IDServlet.") != -1) break;
      if (stackel[i].getLineNumber() > 0)
        AddParameter(Guid, "", i + "", stackel[i].toString());
    }
  }

  public void AddBreak(String Guid, String Name, String Description) {
    if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_BREAK, Guid, 0, Name, Description);
    else AttItem = null;
    return;
  }

  /**
   * After recording, puts the level back just inside the enclosing loop: the first WHILE, FOREACH
   * or FORI item with this GUID below the current level sets CurrentIndLevel to its level + 1.
   */
  public void AddContinue(String Guid, String Name, String Description) {
    if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_CONTINUE, Guid, 0, Name, Description);
    else AttItem = null;
    if (AttRequest == null) return;
    DTTItem it = null;
    ListIterator pos = AttRequest.Items.listIterator();
    while (pos.hasNext()) {
      it = (DTTItem) pos.next();
      if (it.ObjGuid.equals(Guid) && (it.ItemType == IT_WHILE || it.ItemType == IT_FOREACH || it.ItemType == IT_FORI))
        if ((CurrentIndLevel - 1) >= it.IndLevel) {
          CurrentIndLevel = it.IndLevel + 1;
          return;
        }
    }
    return;
  }

  public void AddError(String Guid, String Name, String Description) {
    if (!MaskDebugItems(Guid)) AddItem(DTTMSG_ERROR, IT_ERROR, Guid, 0, Name, Description);
    else AttItem = null;
    return;
  }

  /**
   * Opens a for-each block and raises the level; an opener created while masked stays as an
   * invisible "*" placeholder that EndForEach removes.
   */
  public void AddForEach(String Guid, String Name, String Description) {
    AttItem = null;
    AddItem(DTTMSG_INFO, IT_FOREACH, Guid, 0, Name, Description);
    if (AttItem != null && MaskDebugItems(Guid)) {
      AttItem.Visible = false;
      AttItem.ObjName = "*";
      AttItem = null;
    }
    CurrentIndLevel++;
    return;
  }

  public void AddIMDBDataSource(int TableIdx) {
    AddIMDBDataSource(TableIdx, null);
  }

  /**
   * Attaches a dump of an in-memory table to the first query or for-each item: a header row of
   * field codes, then up to MaxRecToDump rows, each value followed by a § separator. E.g. 25 rows
   * with MaxRecToDump 10 store RecordCount 25 and 10 data rows. The table cursor is put back on
   * the first row afterwards.
   */
  public void AddIMDBDataSource(int TableIdx, IMDBObj pIMDB) {
    if (AttRequest != null) {
      DTTItem it = null;
      ListIterator pos = AttRequest.Items.listIterator();
      while (pos.hasNext()) {
        it = (DTTItem) pos.next();
        // If no item matches, it keeps the last item visited.
        if (it.ItemType == IT_QUERY || it.ItemType == IT_FOREACH) break;
      }
      if (it != null && !MaskDebugItems(it.ObjGuid)) {
        DTTItem NewToken = new DTTItem();
        IMDBObj imdb = pIMDB;
        // Without an explicit table store the entry point's own is used.
        if (imdb == null) imdb = MainFrm.getIMDB();
        NewToken.IndLevel = CurrentIndLevel;
        NewToken.ItemType = IT_IMDBDATASRC;
        NewToken.MsgType = DTTMSG_INFO;
        NewToken.RecordCount = imdb.TblNumRows(TableIdx);
        NewToken.ObjType = imdb.TblNumField(TableIdx);
        NewToken.SubItem = new LinkedList();
        DTTItem NewSubToken = new DTTItem();
        String s = "";
        for (int i = 0; i < imdb.TblNumField(TableIdx); i++)
          s += imdb.FldCode(TableIdx, i) + "\u00A7";
        NewSubToken.ObjValue = new IDVariant(s);
        NewToken.SubItem.add(NewSubToken);
        imdb.TblMoveFirst(TableIdx, 0);
        for (int r = 1; r <= (imdb.TblNumRows(TableIdx) < MaxRecToDump ? imdb.TblNumRows(TableIdx) : MaxRecToDump); r++) {
          NewSubToken = new DTTItem();
          s = "";
          for (int i = 0; i < imdb.TblNumField(TableIdx); i++)
            s += imdb.Value(TableIdx, i, 0) + "\u00A7";
          NewSubToken.ObjValue = new IDVariant(s);
          NewToken.SubItem.add(NewSubToken);
          imdb.TblMoveNext(TableIdx, 0);
        }
        imdb.TblMoveFirst(TableIdx, 0);
        if (it.SubItem == null) it.SubItem = new LinkedList();
        it.SubItem.add(NewToken);
        // A single-variable select that found more than one row is flagged as a warning on the
        // query item.
        if (NewToken.RecordCount > 1 && it.ObjType == STMT_QRY_SELVAR) it.MsgType = DTTMSG_WARN;
      }
    } else AttItem = null;
    return;
  }

  /**
   * Same dump as AddIMDBDataSource for a database rowset, with 1-based field indexes; it also
   * stores SQLstr as the query text when the item has none yet. Values of variant type 6 are
   * written as "BLOB DATA", and any exception while reading drops the dump without a trace.
   */
  public void AddDBDataSource(IDCachedRowSet RS, StringBuffer SQLstr) {
    if (AttRequest != null) {
      DTTItem it = null;
      ListIterator pos = AttRequest.Items.listIterator();
      while (pos.hasNext()) {
        it = (DTTItem) pos.next();
        if (it.ItemType == IT_QUERY || it.ItemType == IT_FOREACH) break;
      }
      if (it != null) {
        if (it.ObjValue.stringValue().equals("")) it.ObjValue = new IDVariant(SQLstr.toString());
        if (!MaskDebugItems(it.ObjGuid)) {
          try {
            DTTItem NewToken = new DTTItem();
            NewToken.IndLevel = CurrentIndLevel;
            NewToken.ItemType = IT_DBDATASRC;
            NewToken.MsgType = DTTMSG_INFO;
            NewToken.RecordCount = RS.RecordCount();
            NewToken.ObjType = RS.GetNumFields();
            NewToken.SubItem = new LinkedList();
            DTTItem NewSubToken = new DTTItem();
            String s = "";
            for (int i = 1; i <= RS.GetNumFields(); i++)
              s += RS.GetName(i) + "\u00A7";
            NewSubToken.ObjValue = new IDVariant(s);
            NewToken.SubItem.add(NewSubToken);
            if (RS.RecordCount() > 0) {
              RS.MoveFirst();
              for (int r = 1; r <= (RS.RecordCount() < MaxRecToDump ? RS.RecordCount() : MaxRecToDump); r++) {
                NewSubToken = new DTTItem();
                s = "";
                for (int i = 1; i <= RS.GetNumFields(); i++) {
                  IDVariant val = RS.Get(i);
                  if (val.Type == 6) s += "BLOB DATA" + "\u00A7";
                  else s += val.toString() + "\u00A7";
                }
                NewSubToken.ObjValue = new IDVariant(s);
                NewToken.SubItem.add(NewSubToken);
                RS.MoveNext();
              }
              // The rowset is rewound so the caller reads it from the start.
              RS.MoveFirst();
            }
            if (it.SubItem == null) it.SubItem = new LinkedList();
            it.SubItem.add(NewToken);
            if (NewToken.RecordCount > 1 && it.ObjType == STMT_QRY_SELVAR) it.MsgType = DTTMSG_WARN;
          } catch (Exception e) {
          }
        }
      }
    } else AttItem = null;
    return;
  }

  /**
   * Closes a for-each: the level returns to the opener's, a "*" placeholder opener is removed, and
   * the end item stores the cycle count as value. The mask check runs at the opener's level, which
   * is what clears a mask set for this loop by CheckLoop.
   */
  public void EndForEach(String Guid, String Name, String Description, int NumCycles) {
    if (AttRequest != null) {
      DTTItem it = null;
      ListIterator pos = AttRequest.Items.listIterator();
      while (pos.hasNext()) {
        it = (DTTItem) pos.next();
        if (it.ObjGuid.equals(Guid) && (it.ItemType == IT_FOREACH) && (CurrentIndLevel - 1) >= it.IndLevel) {
          if (!it.Visible && it.ObjName.equals("*")) AttRequest.Items.remove(it);
          CurrentIndLevel = it.IndLevel;
          break;
        }
      }
      if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_ENDFOREACH, Guid, 0, Name, Description, NumCycles);
      else AttItem = null;
    } else AttItem = null;
    return;
  }

  /**
   * Same scheme as AddForEach for counted loops; EndForI is its pair.
   */
  public void AddForI(String Guid, String Name, String Description) {
    AttItem = null;
    AddItem(DTTMSG_INFO, IT_FORI, Guid, 0, Name, Description);
    if (AttItem != null && MaskDebugItems(Guid)) {
      AttItem.Visible = false;
      AttItem.ObjName = "*";
      AttItem = null;
    }
    CurrentIndLevel++;
    return;
  }

  public void EndForI(String Guid, String Name, String Description, int NumCycles) {
    if (AttRequest != null) {
      DTTItem it = null;
      ListIterator pos = AttRequest.Items.listIterator();
      while (pos.hasNext()) {
        it = (DTTItem) pos.next();
        if (it.ObjGuid.equals(Guid) && (it.ItemType == IT_FORI) && (CurrentIndLevel - 1) >= it.IndLevel) {
          if (!it.Visible && it.ObjName.equals("*")) AttRequest.Items.remove(it);
          CurrentIndLevel = it.IndLevel;
          break;
        }
      }
      if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_ENDFORI, Guid, 0, Name, Description, NumCycles);
      else AttItem = null;
    } else AttItem = null;
    return;
  }

  // Masks loop items after LoggedLoops cycles and reports a loop once MaxLoopCycles is exceeded
  public boolean CheckLoop(String Guid, int NumCycles) {
    // Returns false to ask the caller to stop the loop. Once NumCycles passes LoggedLoops the body
    // is masked from the current level, unless a shallower mask is already active; e.g. with
    // LoggedLoops 10 the 11th cycle sets the mask, so only ten iterations are logged.
    if (AttRequest == null) return true;
    if (LoggedLoops > 0 && NumCycles > LoggedLoops && (MaskIndLevel == -1 || CurrentIndLevel < MaskIndLevel)) {
      MaskGuid = Guid;
      MaskIndLevel = CurrentIndLevel;
    }
    // Past MaxLoopCycles an IT_LOOPDET error with NumCycles - 1 is added and false returned, but
    // only when the loop's opener with this GUID sits one level up; StrangeErr is filled when an
    // end item of the same loop is met before that opener in Items order.
    if (MaxLoopCycles > 0 && NumCycles > MaxLoopCycles) {
      DTTItem it = null;
      String StrangeErr = "";
      ListIterator pos = AttRequest.Items.listIterator();
      while (pos.hasNext()) {
        it = (DTTItem) pos.next();
        if (it.IndLevel == (CurrentIndLevel - 1) && it.ObjGuid.equals(Guid) &&
          (it.ItemType == IT_ENDFOREACH || it.ItemType == IT_ENDWHILE || it.ItemType == IT_ENDFORI) &&
          (MaskIndLevel == -1 || CurrentIndLevel < MaskIndLevel)) StrangeErr = "STRANO ERRORE";
        if (it.IndLevel == (CurrentIndLevel - 1) && it.ObjGuid.equals(Guid) &&
          (it.ItemType == IT_FOREACH || it.ItemType == IT_WHILE || it.ItemType == IT_FORI)) {
          AddItem(DTTMSG_ERROR, IT_LOOPDET, Guid, 0, "", StrangeErr, NumCycles - 1);
          return false;
        }
      }
    }
    // Each cycle after the first adds a separator for the cycle just finished, e.g. NumCycles 3
    // writes "End Iteration 2".
    if (MaskGuid != Guid && NumCycles > 1)
      AddItem(DTTMSG_INFO, IT_MESSAGE, Guid, 199, "Iteration step", "-------- End Iteration " + (NumCycles - 1) + " --------");
    return true;
  }

  /**
   * Records the condition without raising the level; EnterIf or EnterElse raise it for the branch
   * taken, and EndIfBlk returns to this item's level.
   */
  public void AddIf(String Guid, String Name, String Description) {
    AttItem = null;
    AddItem(DTTMSG_INFO, IT_IF, Guid, 0, Name, Description);
    if (AttItem != null && MaskDebugItems(Guid)) {
      AttItem.Visible = false;
      AttItem.ObjName = "*";
      AttItem = null;
    }
  }

  /**
   * The level rises before the mask check so the branch item is judged at its own depth.
   */
  public void EnterIf(String Guid, String Name, String Description) {
    CurrentIndLevel++;
    if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_ENTERIF, Guid, 0, Name, Description);
    else AttItem = null;
    return;
  }

  public void EnterElse(String Guid, String Name, String Description, String IfGuid) {
    CurrentIndLevel++;
    if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_ENTERELSE, Guid, 0, Name, Description);
    else AttItem = null;
    return;
  }

  /**
   * Unlike the loop closers this match also accepts an IF at the current level, which is where the
   * level stays when neither EnterIf nor EnterElse ran.
   */
  public void EndIfBlk(String Guid) {
    if (AttRequest != null) {
      DTTItem it = null;
      ListIterator pos = AttRequest.Items.listIterator();
      while (pos.hasNext()) {
        it = (DTTItem) pos.next();
        if (it.ObjGuid.equals(Guid) && (it.ItemType == IT_IF) && CurrentIndLevel >= it.IndLevel) {
          if (!it.Visible && it.ObjName.equals("*")) AttRequest.Items.remove(it);
          CurrentIndLevel = it.IndLevel;
          break;
        }
      }
      if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_ENDIF, Guid, 0, "", "");
      else AttItem = null;
    } else AttItem = null;
    return;
  }

  /**
   * Opens a switch and raises the level; EnterSwitch records a case and raises it again, and
   * EndSwitchBlk resets to the switch item's level.
   */
  public void AddSwitch(String Guid, String Name, String Description) {
    AttItem = null;
    AddItem(DTTMSG_INFO, IT_SWITCH, Guid, 0, Name, Description);
    if (AttItem != null && MaskDebugItems(Guid)) {
      AttItem.Visible = false;
      AttItem.ObjName = "*";
      AttItem = null;
    }
    CurrentIndLevel++;
    return;
  }

  public void EnterSwitch(String Guid, String Name, String Description) {
    if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_ENTERSWITCH, Guid, 0, Name, Description);
    else AttItem = null;
    CurrentIndLevel++;
    return;
  }

  public void EndSwitchBlk(String Guid) {
    if (AttRequest != null) {
      DTTItem it = null;
      ListIterator pos = AttRequest.Items.listIterator();
      while (pos.hasNext()) {
        it = (DTTItem) pos.next();
        if (it.ObjGuid.equals(Guid) && (it.ItemType == IT_SWITCH) && CurrentIndLevel >= it.IndLevel) {
          if (!it.Visible && it.ObjName.equals("*")) AttRequest.Items.remove(it);
          CurrentIndLevel = it.IndLevel;
          break;
        }
      }
      if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_ENDSWITCH, Guid, 0, "", "");
      else AttItem = null;
    } else AttItem = null;
    return;
  }

  public void AddReturn(String Guid, String Name, String Description, boolean RetVal) {
    AddReturn(Guid, Name, Description, new IDVariant(RetVal));
  }

  public void AddReturn(String Guid, String Name, String Description, Object RetVal) {
    if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_RETURN, Guid, 0, Name, Description, AdaptVariant(RetVal));
    else AttItem = null;
    return;
  }

  public void AddWhile(String Guid, String Name, String Description) {
    AttItem = null;
    AddItem(DTTMSG_INFO, IT_WHILE, Guid, 0, Name, Description);
    if (AttItem != null && MaskDebugItems(Guid)) {
      AttItem.Visible = false;
      AttItem.ObjName = "*";
      AttItem = null;
    }
    CurrentIndLevel++;
    return;
  }

  /**
   * Same closing scheme as EndForEach for while loops, storing the cycle count on the end item.
   */
  public void EndWhile(String Guid, String Name, String Description, int NumCycles) {
    if (AttRequest != null) {
      DTTItem it = null;
      ListIterator pos = AttRequest.Items.listIterator();
      while (pos.hasNext()) {
        it = (DTTItem) pos.next();
        if (it.ObjGuid.equals(Guid) && (it.ItemType == IT_WHILE) && (CurrentIndLevel - 1) >= it.IndLevel) {
          if (!it.Visible && it.ObjName.equals("*")) AttRequest.Items.remove(it);
          CurrentIndLevel = it.IndLevel;
          break;
        }
      }
      if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_ENDWHILE, Guid, 0, Name, Description, NumCycles);
      else AttItem = null;
    } else AttItem = null;
    return;
  }

  public void AddToken(String ParentGuid, String Guid, int ObjType, String TokenStr, long TokenValue) {
    AddToken(ParentGuid, Guid, ObjType, TokenStr, new IDVariant(TokenValue));
    return;
  }

  public void AddToken(String ParentGuid, String Guid, int ObjType, String TokenStr, double TokenValue) {
    AddToken(ParentGuid, Guid, ObjType, TokenStr, new IDVariant(TokenValue));
    return;
  }

  public void AddToken(String ParentGuid, String Guid, int ObjType, String TokenStr, boolean TokenValue) {
    AddToken(ParentGuid, Guid, ObjType, TokenStr, new IDVariant(TokenValue));
    return;
  }

  /**
   * Adds a token under the first item whose GUID equals ParentGuid, or under AttItem when
   * ParentGuid is null or empty; with AttItem null nothing is added.
   */
  public void AddToken(String ParentGuid, String Guid, int ObjType, String TokenStr, Object TokenValue) {
    if (MaskDebugItems(ParentGuid) || AttRequest == null) {
      AttItem = null;
      return;
    }
    DTTItem it = AttItem;
    if (ParentGuid != null && !ParentGuid.equals("")) {
      ListIterator pos = AttRequest.Items.listIterator();
      while (pos.hasNext()) {
        it = (DTTItem) pos.next();
        if (it.ObjGuid.equals(ParentGuid)) break;
      }
    }
    if (it != null) {
      DTTItem NewToken = new DTTItem();
      NewToken.ItemType = IT_TOKEN;
      NewToken.IndLevel = CurrentIndLevel;
      NewToken.MsgType = DTTMSG_INFO;
      NewToken.ObjGuid = (Guid == null ? "" : Guid);
      NewToken.ObjName = TokenStr;
      NewToken.ObjType = ObjType;
      NewToken.ObjValue = AdaptVariant(TokenValue);
      if (it.SubItem == null) it.SubItem = new LinkedList();
      it.SubItem.add(NewToken);
    }
    return;
  }

  /**
   * CRLF pairs are removed from the SQL text before it is stored as the query's value.
   */
  public void AddQuery(String Guid, String Name, String Description, int ObjType, String SQLstr) {
    if (!MaskDebugItems(Guid)) {
      SQLstr = SQLstr.replaceAll("\r\n", "");
      AddItem(DTTMSG_INFO, IT_QUERY, Guid, ObjType, Name, Description, SQLstr);
    } else AttItem = null;
    return;
  }

  /**
   * Flags a slow query: the limit is 2000 ms for delete and update, 400 for insert-values and
   * single-variable selects, 4000 for the other kinds and for for-each queries, and a quarter of
   * that inside a loop. E.g. a single-variable select in a loop taking 150 ms exceeds 400 / 4 =
   * 100 and gets an IT_ENDQUERY warning sub-item.
   */
  public void EndQuery(String Guid) {
    if (MaskDebugItems(Guid) || AttRequest == null) {
      AttItem = null;
      return;
    }
    DTTItem qry = null;
    ListIterator pos = AttRequest.Items.listIterator();
    while (pos.hasNext()) {
      qry = (DTTItem) pos.next();
      if (qry.ObjGuid.equals(Guid) && (qry.ItemType == IT_QUERY || qry.ItemType == IT_FOREACH)) break;
    }
    int MaxTimeout = 0;
    if (qry.ItemType == IT_QUERY) {
      switch (qry.ObjType) {
        case STMT_QRY_DELETE:
          MaxTimeout = 2000;
          break;
        case STMT_QRY_UPDATE:
          MaxTimeout = 2000;
          break;
        case STMT_QRY_INSVAL:
          MaxTimeout = 400;
          break;
        case STMT_QRY_INSSEL:
          MaxTimeout = 4000;
          break;
        case STMT_QRY_SELVAR:
          MaxTimeout = 400;
          break;
        case STMT_QRY_SELECT:
          MaxTimeout = 4000;
          break;
        case STMT_QRY_SELCOL:
          MaxTimeout = 4000;
          break;
      }
    } else MaxTimeout = 4000;
    // Queries executed inside a loop get a stricter time limit
    DTTItem it = null;
    // An end-of-loop item met before any loop opener in Items order leaves the limit unchanged.
    pos = AttRequest.Items.listIterator();
    while (pos.hasNext()) {
      it = (DTTItem) pos.next();
      if (it.ItemType == IT_ENDFOREACH || it.ItemType == IT_ENDWHILE) break;
      if (it.ItemType == IT_FOREACH || it.ItemType == IT_WHILE) {
        MaxTimeout = MaxTimeout / 4;
        break;
      }
    }
    // Elapsed time is measured from the tick count stored on the query item when it was added.
    int t = this.GetTicks() - qry.TickCount;
    if (t > MaxTimeout) {
      DTTItem NewItem = new DTTItem();
      NewItem.IndLevel = CurrentIndLevel;
      NewItem.ItemType = IT_ENDQUERY;
      NewItem.MsgType = DTTMSG_WARN;
      NewItem.ObjDescription = "The query took too much: " + t + " ms";
      NewItem.ObjValue = new IDVariant(t);
      qry.MsgType = DTTMSG_WARN;
      if (qry.SubItem == null) qry.SubItem = new LinkedList();
      qry.SubItem.add(NewItem);
    }
    return;
  }

  public void AddSubProc(String Guid, String ProcName, String Description) {
    if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_SUBPROC, Guid, 0, ProcName, Description);
    else AttItem = null;
    return;
  }

  public void AddParameter(String ParentGuid, String Guid, String ParName, long ParValue) {
    AddParameter(ParentGuid, Guid, ParName, new IDVariant(ParValue));
    return;
  }

  public void AddParameter(String ParentGuid, String Guid, String ParName, double ParValue) {
    AddParameter(ParentGuid, Guid, ParName, new IDVariant(ParValue));
    return;
  }

  public void AddParameter(String ParentGuid, String Guid, String ParName, boolean ParValue) {
    AddParameter(ParentGuid, Guid, ParName, new IDVariant(ParValue));
    return;
  }

  /**
   * Same parent lookup as AddToken; parameters always carry ObjType 0.
   */
  public void AddParameter(String ParentGuid, String Guid, String ParName, Object ParValue) {
    if (MaskDebugItems(ParentGuid) || AttRequest == null) {
      AttItem = null;
      return;
    }
    DTTItem it = AttItem;
    if (ParentGuid != null && !ParentGuid.equals("")) {
      ListIterator pos = AttRequest.Items.listIterator();
      while (pos.hasNext()) {
        it = (DTTItem) pos.next();
        if (it.ObjGuid.equals(ParentGuid)) break;
      }
    }
    if (it != null) {
      DTTItem NewParam = new DTTItem();
      NewParam.IndLevel = CurrentIndLevel;
      NewParam.ItemType = IT_PARAMETER;
      NewParam.MsgType = DTTMSG_INFO;
      NewParam.ObjGuid = (Guid == null ? "" : Guid);
      NewParam.ObjName = ParName;
      NewParam.ObjType = 0;
      NewParam.ObjValue = AdaptVariant(ParValue);
      if (it.SubItem == null) it.SubItem = new LinkedList();
      it.SubItem.add(NewParam);
    }
    return;
  }

  public void AddAssign(String Guid, String Name, String Description, long OldValue) {
    AddAssign(Guid, Name, Description, new IDVariant(OldValue));
    return;
  }

  public void AddAssign(String Guid, String Name, String Description, double OldValue) {
    AddAssign(Guid, Name, Description, new IDVariant(OldValue));
    return;
  }

  public void AddAssign(String Guid, String Name, String Description, boolean OldValue) {
    AddAssign(Guid, Name, Description, new IDVariant(OldValue));
    return;
  }

  /**
   * The old value becomes the assignment item's value; AddAssignNewValue later adds the new one as
   * its sub-item.
   */
  public void AddAssign(String Guid, String Name, String Description, Object OldValue) {
    if (!MaskDebugItems(Guid)) AddItem(DTTMSG_INFO, IT_ASSIGN, Guid, 0, Name, Description, OldValue);
    else AttItem = null;
    return;
  }

  public void AddAssignNewValue(String Guid, String VarGuid, long NewValue) {
    AddAssignNewValue(Guid, VarGuid, new IDVariant(NewValue));
    return;
  }

  public void AddAssignNewValue(String Guid, String VarGuid, double NewValue) {
    AddAssignNewValue(Guid, VarGuid, new IDVariant(NewValue));
    return;
  }

  public void AddAssignNewValue(String Guid, String VarGuid, boolean NewValue) {
    AddAssignNewValue(Guid, VarGuid, new IDVariant(NewValue));
    return;
  }

  /**
   * Adds the new value under the first IT_ASSIGN item with this GUID in Items order, keyed by the
   * variable's GUID.
   */
  public void AddAssignNewValue(String Guid, String VarGuid, Object NewValue) {
    if (MaskDebugItems(Guid) || AttRequest == null) {
      AttItem = null;
      return;
    }
    DTTItem it = null;
    ListIterator pos = AttRequest.Items.listIterator();
    while (pos.hasNext()) {
      it = (DTTItem) pos.next();
      if (it.ObjGuid.equals(Guid) && it.ItemType == IT_ASSIGN) break;
    }
    if (it != null) {
      DTTItem NewToken = new DTTItem();
      NewToken.IndLevel = CurrentIndLevel;
      NewToken.ItemType = IT_PARAMETER;
      NewToken.MsgType = DTTMSG_NONE;
      NewToken.ObjGuid = (VarGuid == null ? "" : VarGuid);
      NewToken.ObjValue = AdaptVariant(NewValue);
      if (it.SubItem == null) it.SubItem = new LinkedList();
      it.SubItem.add(NewToken);
    }
    return;
  }

  /**
   * Converts a value to display text: null and variant type 0 become "Null", type 3 values are
   * formatted dates, document objects show their class name, other objects their toString, and
   * other variants are copied.
   */
  IDVariant AdaptVariant(Object Value) {
    if (Value == null) return new IDVariant("Null");
    if (Value instanceof IDVariant) {
      if (((IDVariant) Value).Type == 0) return new IDVariant("Null");
      else if (((IDVariant) Value).Type == 3)
      {
        String format;
        Date ValueDT = (Date) ((IDVariant) Value).Value;
        // Time-only values are stored on the 1899-12-30 base date
        if (ValueDT.getYear() == -1 && ValueDT.getMonth() == 11 && ValueDT.getDate() == 30) {
          format = "HH:mm:ss";
        } else if (ValueDT.getHours() == 0 && ValueDT.getMinutes() == 0 && ValueDT.getSeconds() == 0)
          format = IDVariant.DefaultDateMask;
        else
          format = IDVariant.DefaultDateMask + " HH:mm:ss";
        // A value at exactly 00:00:00 prints with DefaultDateMask alone, any other time of day
        // adds HH:mm:ss.
        SimpleDateFormat df = new SimpleDateFormat(format);
        return new IDVariant(df.format(ValueDT));
      }
      else return new IDVariant((IDVariant) Value);
    } else if (Value instanceof IDDocument) {
      return new IDVariant(Value.getClass().getName());
    } else return new IDVariant(Value.toString());
  }

  /**
   * Runs a command typed in the command form and returns HTML-ready result text. The first word is
   * the command and the rest its parameter, both uppercased except the copy kept for SS; e.g. "ab
   * foo" adds breakpoint FOO.
   */
  String ParseCommand(String c, WebEntryPoint w) {
    String cmd = "";
    String par = "";
    String g = "";
    int p = c.indexOf(" ");
    if (p == -1) cmd = c;
    else {
      cmd = c.substring(0, p).trim();
      par = c.substring(p + 1).trim();
    }
    cmd = cmd.toUpperCase();
    String par2 = par;
    par = par.toUpperCase();
    if (cmd.equals("SM")) {
      HiddenMessages.clear();
      return "All messages shown";
    }
    // RB with a name removes that breakpoint and without one removes all; either way every stored
    // request recomputes its breakpoint flag.
    if (cmd.equals("RB")) {
      String s;
      if (!par.equals("")) {
        s = "Breakpoint " + Glb.HTMLEncode(par) + " not found";
        ListIterator pos = BreakPoints.listIterator();
        while (pos.hasNext()) if (((String) pos.next()).equals(par)) {
          pos.remove();
          s = "Breakpoint " + Glb.HTMLEncode(par) + " removed";
          break;
        }
      } else {
        BreakPoints.clear();
        s = "All breakpoints removed";
      }
      ListIterator i = Requests.listIterator();
      while (i.hasNext()) {
        DTTRequest req = (DTTRequest) i.next();
        req.HasBP(w, true);
      }
      return s;
    }
    if (cmd.equals("AB")) {
      // At most 8 breakpoints are kept; adding one that already exists returns an empty result.
      if (par.equals("")) return "Invalid breakpoint";
      if (BreakPoints.size() > 7) return "Too many breakpoints (max 8)";
      ListIterator pos = BreakPoints.listIterator();
      while (pos.hasNext()) if (((String) pos.next()).equals(par)) return "";
      BreakPoints.add(par);
      ListIterator i = Requests.listIterator();
      while (i.hasNext()) {
        DTTRequest req = (DTTRequest) i.next();
        req.HasBP(w, true);
      }
      return "Breakpoint " + Glb.HTMLEncode(par) + " added";
    }
    if (cmd.equals("HM")) {
      // Only numbers 1 to 999 are accepted; anything non-numeric lands in the catch.
      try {
        Integer MsgNum = new Integer(par);
        if (MsgNum <= 0 || MsgNum >= 1000) return "Invalid message number";
        HiddenMessages.add(MsgNum);
        return "message #" + par + " hidden";
      } catch (Exception e) {
        return "Invalid message number";
      }
    }
    if (cmd.equals("SS")) {
      // Opens another debug window for the named session unless that name is already the current
      // SESSNAME; the script is returned as result text and runs because RenderCmdForm writes it
      // unencoded.
      if (!par2.equals(w.Request.getParameter("SESSNAME"))) {
        return "<script>window.open(window.parent.location+'&SESSNAME=" + URLEncoder.encode(par2, StandardCharsets.UTF_8) + "');</script>";
      } else return "Session debug already open";
    }
    return Glb.HTMLEncode(c) + " not recognized";
  }

  boolean IsMsgHidden(int n) {
    ListIterator pos = HiddenMessages.listIterator();
    while (pos.hasNext()) if (((Integer) pos.next()).intValue() == n) return true;
    return false;
  }

  /**
   * Adds n only if it is not already hidden.
   */
  public void HideMessage(int n) {
    ListIterator pos = HiddenMessages.listIterator();
    while (pos.hasNext()) if (((Integer) pos.next()).intValue() == n) return;
    HiddenMessages.add(new Integer(n));
  }

  /**
   * Moves at most one request per call into each lower state: above RequestsToPassive stored
   * requests the first one with Condition 1 becomes passive, and above RequestsToPerm the first
   * one with Condition 2 also leaves memory. E.g. with 50 and 100, the 51st request triggers only
   * the first step and the 101st both.
   */
  void CompactRequests() {
    if (Requests.size() > RequestsToPassive) {
      DTTRequest ToPassive = null;
      DTTRequest ToPermanent = null;
      ListIterator pos = Requests.listIterator();
      while (pos.hasNext()) {
        DTTRequest r = (DTTRequest) pos.next();
        if (ToPassive == null && r.Condition == 1) {
          ToPassive = r;
          // With no permanent step to look for, the scan can stop at the first candidate.
          if (Requests.size() <= RequestsToPerm) break;
        }
        if (ToPermanent == null && Requests.size() > RequestsToPerm && r.Condition == 2)
          ToPermanent = r;
      }
      if (ToPassive != null) MoveReqToPassive(ToPassive);
      if (ToPermanent != null) MoveReqToPermanent(ToPermanent);
      return;
    }
  }

  /**
   * Rebuilds the item list keeping messages up to PassiveMsgLevel, trace items only when
   * PassiveTraceEnabled, and other items whose Level() is within PassiveLevel; Condition 2 marks
   * the request as passive, and sub-items stay with their kept parents.
   */
  void MoveReqToPassive(DTTRequest req) {
    req.Condition = 2;
    LinkedList NewItemsList = new LinkedList();
    ListIterator pos = req.Items.listIterator();
    while (pos.hasNext()) {
      DTTItem it = (DTTItem) pos.next();
      boolean ItemToBeDeleted = false;
      if (it.ItemType == IT_MESSAGE)
        ItemToBeDeleted = it.MsgType > PassiveMsgLevel;
      else if (it.ItemType == IT_TRACE)
        ItemToBeDeleted = !PassiveTraceEnabled;
      else
        ItemToBeDeleted = it.Level() > PassiveLevel;
      if (!ItemToBeDeleted) NewItemsList.add(it);
    }
    req.Items = NewItemsList;
  }

  /**
   * Removes the request from memory and, when a database is set, recording is enabled and
   * PermSaveToDB is on, writes it in one transaction after making sure the session row exists; on
   * failure the transaction is rolled back and the request is still gone from memory.
   */
  void MoveReqToPermanent(DTTRequest req) {
    Requests.remove(req);
    if (DB != null && Enabled && PermSaveToDB) {
      try {
        MainFrm.OpenConnection(DB);
        DB.BeginTrans();
        CreateSession();
        req.SaveToDB(this);
        DB.CommitTrans();
      } catch (Exception e) {
        e.printStackTrace(System.err);
        try {
          DB.RollbackTrans();
        } catch (SQLException ee) {
        }
      }
    }
  }

  void PrepareSQLcommands() {
    String SQL = "";
    SQL = SQL + "insert into DTTSessions ";
    SQL = SQL + "( ";
    if (DBClass == 3590) SQL = SQL + "  SessID,";
    SQL = SQL + "  SessStart, ";
    SQL = SQL + "  SessName, ";
    SQL = SQL + "  SessUserID, ";
    SQL = SQL + "  SessDescr, ";
    SQL = SQL + "  SessHost ";
    SQL = SQL + ") ";
    SQL = SQL + "values ";
    SQL = SQL + "( ";
    if (DBClass == 3590) SQL = SQL + "  DTTSessions.NextVal,";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ? ";
    SQL = SQL + ") ";
    SQLSessInsert = new IDPreparedStatement(true);
    SQLSessInsert.SetCommand(SQL);
    SQL = "update DTTSessions set ";
    SQL = SQL + " SessEnd = ?,";
    SQL = SQL + " SessName = ?,";
    SQL = SQL + " SessUserID = ?,";
    SQL = SQL + " SessDescr = ?,";
    SQL = SQL + " SessHost = ?,";
    SQL = SQL + " SessTestSrc = ?";
    SQL = SQL + " where SessID = ?";
    SQLSessUpdate = new IDPreparedStatement(true);
    SQLSessUpdate.SetCommand(SQL);
    SQL = "";
    SQL = SQL + "insert into DTTRequests ";
    SQL = SQL + "( ";
    if (DBClass == 3590) SQL = SQL + "  ReqID,";
    SQL = SQL + "  ReqName, ";
    SQL = SQL + "  ReqDescr, ";
    SQL = SQL + "  ReqState, ";
    SQL = SQL + "  ReqStart, ";
    SQL = SQL + "  ReqElapsed, ";
    SQL = SQL + "  ReqSessionID ";
    SQL = SQL + ") ";
    SQL = SQL + "values ";
    SQL = SQL + "( ";
    if (DBClass == 3590) SQL = SQL + "  DTTRequests.NextVal,";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ? ";
    SQL = SQL + ") ";
    SQLReqInsert = new IDPreparedStatement(true);
    SQLReqInsert.SetCommand(SQL);
    SQL = "";
    SQL = SQL + "insert into DTTItems ";
    SQL = SQL + "( ";
    if (DBClass == 3590) SQL = SQL + "  ItemID,";
    SQL = SQL + "  ItemLevel, ";
    SQL = SQL + "  ItemType, ";
    SQL = SQL + "  ItemMsgType, ";
    SQL = SQL + "  ItemGuid, ";
    SQL = SQL + "  ItemObjType, ";
    SQL = SQL + "  ItemName, ";
    SQL = SQL + "  ItemDescr, ";
    SQL = SQL + "  ItemValue, ";
    SQL = SQL + "  ItemRecCount, ";
    SQL = SQL + "  ItemElapsed, ";
    SQL = SQL + "  ItemParent, ";
    SQL = SQL + "  RequestID ";
    SQL = SQL + ") ";
    SQL = SQL + "values ";
    SQL = SQL + "( ";
    if (DBClass == 3590) SQL = SQL + "  DTTItems.NextVal,";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ?, ";
    SQL = SQL + "  ? ";
    SQL = SQL + ") ";
    SQLItemInsert = new IDPreparedStatement(true);
    SQLItemInsert.SetCommand(SQL);
    SQLGetSessID = new IDPreparedStatement(true);
    if (DBClass == 3590)
      SQLGetSessID.SetCommand("select DTTSessions.CurrVal from dual");
    else SQLGetSessID.SetCommand("select @@IDENTITY");
    SQLGetReqID = new IDPreparedStatement(true);
    if (DBClass == 3590)
      SQLGetReqID.SetCommand("select DTTRequests.CurrVal from dual");
    else SQLGetReqID.SetCommand("select @@IDENTITY");
    SQLGetItemID = new IDPreparedStatement(true);
    if (DBClass == 3590)
      SQLGetItemID.SetCommand("select DTTItems.CurrVal from dual");
    else SQLGetItemID.SetCommand("select @@IDENTITY");
    SQL = "";
    SQL = SQL + "select ";
    SQL = SQL + "  SessName, ";
    SQL = SQL + "  SessUserID, ";
    SQL = SQL + "  SessDescr, ";
    SQL = SQL + "  SessHost, ";
    SQL = SQL + "  SessNext ";
    SQL = SQL + "from DTTSessions where ";
    SQL = SQL + "  SessID = ? ";
    SQLSessLoad = new IDPreparedStatement(true);
    SQLSessLoad.SetCommand(SQL);
    SQL = "";
    SQL = SQL + "select ";
    SQL = SQL + "  ReqID, ";
    SQL = SQL + "  ReqName, ";
    SQL = SQL + "  ReqDescr, ";
    SQL = SQL + "  ReqState, ";
    SQL = SQL + "  ReqStart, ";
    SQL = SQL + "  ReqElapsed ";
    SQL = SQL + "from DTTRequests where ";
    SQL = SQL + "  ReqSessionID = ? ";
    SQL = SQL + "order by ReqID ";
    SQLReqLoad = new IDPreparedStatement(true);
    SQLReqLoad.SetCommand(SQL);
    SQL = "";
    SQL = SQL + "select ";
    SQL = SQL + "  ItemID, ";
    SQL = SQL + "  ItemLevel, ";
    SQL = SQL + "  ItemType, ";
    SQL = SQL + "  ItemMsgType, ";
    SQL = SQL + "  ItemGuid, ";
    SQL = SQL + "  ItemObjType, ";
    SQL = SQL + "  ItemName, ";
    SQL = SQL + "  ItemDescr, ";
    SQL = SQL + "  ItemValue, ";
    SQL = SQL + "  ItemRecCount, ";
    SQL = SQL + "  ItemElapsed, ";
    SQL = SQL + "  ItemParent ";
    SQL = SQL + "from DTTItems where ";
    SQL = SQL + "  RequestID = ? ";
    // Top-level items are those with no parent; SQLSubItemLoad reads the children of one parent.
    SQL = SQL + "  And (ItemParent IS NULL) ";
    SQL = SQL + "order by ItemID ";
    SQLItemLoad = new IDPreparedStatement(true);
    SQLItemLoad.SetCommand(SQL);
    SQL = "";
    SQL = SQL + "select ";
    SQL = SQL + "  ItemID, ";
    SQL = SQL + "  ItemLevel, ";
    SQL = SQL + "  ItemType, ";
    SQL = SQL + "  ItemMsgType, ";
    SQL = SQL + "  ItemGuid, ";
    SQL = SQL + "  ItemObjType, ";
    SQL = SQL + "  ItemName, ";
    SQL = SQL + "  ItemDescr, ";
    SQL = SQL + "  ItemValue, ";
    SQL = SQL + "  ItemRecCount, ";
    SQL = SQL + "  ItemElapsed, ";
    SQL = SQL + "  ItemParent ";
    SQL = SQL + "from DTTItems where ";
    SQL = SQL + "  RequestID = ? ";
    SQL = SQL + "  And ItemParent = ? ";
    SQL = SQL + "order by ItemID ";
    SQLSubItemLoad = new IDPreparedStatement(true);
    SQLSubItemLoad.SetCommand(SQL);
  }

  /**
   * Inserts the session row on first use only: start time is the first request's start or now,
   * name and description become NULL when empty and are cut to 50 and 250 characters, the host to
   * 100; the new key is then read into SessionID.
   */
  void CreateSession() throws SQLException {
    if (SessionID == 0) {
      SQLSessInsert.ClearParameters();
      if (Requests.size() == 0) SQLSessInsert.AddParameter(IDL.Now());
      else SQLSessInsert.AddParameter(new IDVariant(((DTTRequest) Requests.getFirst()).StartTime));
      if (Name.equals("")) SQLSessInsert.AddParameter(new IDVariant());
      else SQLSessInsert.AddParameter(new IDVariant(Name.length() > 50 ? Name.substring(0, 50) : Name));
      SQLSessInsert.AddParameter(new IDVariant(UserID));
      if (Description.equals("")) SQLSessInsert.AddParameter(new IDVariant());
      else SQLSessInsert.AddParameter(new IDVariant(Description.length() > 250 ? Description.substring(0, 250) : Description));
      WebEntryPoint w = (WebEntryPoint) MainFrm;
      SQLSessInsert.AddParameter(new IDVariant(w.HostName.length() > 100 ? w.HostName.substring(0, 100) : w.HostName));
      MainFrm.OpenConnection(DB);
      DB.ExecuteIDPS(SQLSessInsert, false);
      IDCachedRowSet RS = DB.ExecuteIDPS(SQLGetSessID, true);
      if (!RS.EOF()) RS.MoveFirst();
      SessionID = RS.Get(1).intValue();
    }
  }

  /**
   * Ends the open request while keeping MainFrm, then saves as asked: a snapshot for the blob or
   * file, and for the database all Condition 1 requests are made passive and then written as rows
   * or, when the blob was saved, just cleared. The session row is updated last. Returns the
   * snapshot path when saving to file, else an empty string; an error is printed and skips the
   * remaining steps.
   */
  public String SaveSession(boolean flSaveBlob, boolean flSaveToDB, boolean flSaveToFile)
  {
    String FileName = "";
    String Result = "";
    this.EndRequest(false);
    try {
      if (flSaveBlob || flSaveToFile)
      {
        FileName = TakeSnapshot(flSaveBlob, flSaveToFile);
        if (flSaveToFile) Result = FileName;
      }
      if (flSaveToDB)
      {
        ListIterator pos = Requests.listIterator();
        while (pos.hasNext()) {
          DTTRequest req = (DTTRequest) pos.next();
          if (req.Condition == 1) MoveReqToPassive(req);
        }
        if (!flSaveBlob) {
          while (Requests.size() > 0) MoveReqToPermanent((DTTRequest) Requests.getFirst());
        } else Requests.clear();
        if (DB != null && SessionID != 0) {
          WebEntryPoint w = (WebEntryPoint) MainFrm;
          SQLSessUpdate.ClearParameters();
          SQLSessUpdate.AddParameter(IDL.Now());
          // Empty names are stored as "[Empty]" on update, whereas CreateSession stores NULL.
          if (Name.length() == 0) SQLSessUpdate.AddParameter(new IDVariant("[Empty]"));
          else SQLSessUpdate.AddParameter(new IDVariant(Name.length() > 50 ? Name.substring(0, 50) : Name));
          SQLSessUpdate.AddParameter(new IDVariant(UserID));
          if (Description.length() == 0) SQLSessUpdate.AddParameter(new IDVariant());
          else SQLSessUpdate.AddParameter(new IDVariant(Description.length() > 250 ? Description.substring(0, 250) : Description));
          SQLSessUpdate.AddParameter(new IDVariant(w.HostName.length() > 100 ? w.HostName.substring(0, 100) : w.HostName));
          // SessTestSrc is set only during a test replay.
          if (TestRunning) SQLSessUpdate.AddParameter(new IDVariant(SessionTestSrcID));
          else SQLSessUpdate.AddParameter(new IDVariant());
          SQLSessUpdate.AddParameter(new IDVariant(SessionID));
          MainFrm.OpenConnection(DB);
          DB.ExecuteIDPS(SQLSessUpdate, false);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
    }
    return Result;
  }

  public void EndSession(WebEntryPoint w) {
    EndSession(w, true);
  }

  /**
   * Closes the session: recorded or replayed sessions are saved to the database and replays are
   * compared with their source by UpdateFlags; with tracing and PermSaveToDB every remaining
   * request is drained to the database. MainFrm is set for the duration and cleared at the end,
   * along with TestRunning.
   */
  public void EndSession(WebEntryPoint w, boolean flSaveBlob)
  {
    MainFrm = w;
    if (RecordRunning || TestRunning) {
      SaveSession(flSaveBlob, true, false);
      if (DB != null)
      {
        if (TestRunning)
          UpdateFlags();
      }
    }
    if (TraceEnabled && PermSaveToDB)
    {
      while (Requests.size() > 0) {
        DTTRequest r = (DTTRequest) Requests.getFirst();
        if (r.Condition == 1) MoveReqToPassive(r);
        MoveReqToPermanent(r);
      }
      if (DB != null && SessionID != 0) {
        try {
          SQLSessUpdate.ClearParameters();
          SQLSessUpdate.AddParameter(IDL.Now());
          SQLSessUpdate.AddParameter(new IDVariant(Name.length() == 0 ? "[Empty]" : (Name.length() > 50 ? Name.substring(0, 50) : Name)));
          SQLSessUpdate.AddParameter(new IDVariant(UserID));
          SQLSessUpdate.AddParameter(new IDVariant(Description.length() == 0 ? null : (Description.length() > 250 ? Description.substring(0, 250) : Description)));
          SQLSessUpdate.AddParameter(new IDVariant(w.HostName.length() > 100 ? w.HostName.substring(0, 100) : w.HostName));
          SQLSessUpdate.AddParameter(new IDVariant());
          SQLSessUpdate.AddParameter(new IDVariant(SessionID));
          MainFrm.OpenConnection(DB);
          DB.ExecuteIDPS(SQLSessUpdate, false);
        } catch (SQLException e) {
          System.err.println("[DTTEngine::EndSession] Can't update the DTT Trace session (ID=" + SessionID + "): " + e.getMessage());
        }
      }
    }
    MainFrm = null;
    TestRunning = false;
    return;
  }

  // Compares the replayed session with its source and propagates the worst result up the test execution tree
  void UpdateFlags()
  {
    String SQL = "";
    IDPreparedStatement com1 = new IDPreparedStatement(true);
    try {
      // The source session goes into a temporary engine; AddRequest gives it MainFrm, which
      // LoadFromDB needs for its connection.
      DTTEngine RefDTT = new DTTEngine();
      RefDTT.Init(LEV_NONE, DTTMSG_NONE, false, false, false, MainFrm);
      RefDTT.InitDB(DB, DBClass);
      RefDTT.AddRequest(MainFrm);
      if (RefDTT.LoadFromDB(SessionTestSrcID) && this.LoadFromDB(SessionID)) {
        RefDTT.EndRequest();
        ComputeDiff(RefDTT, this);
        int Result = 0;
        // Result is 2 when the request counts differ, otherwise the highest Matches of any request
        // in either session.
        if (Requests.size() != RefDTT.Requests.size()) Result = 2;
        else
        {
          ListIterator pos = Requests.listIterator();
          while (pos.hasNext()) {
            DTTRequest r = (DTTRequest) pos.next();
            if (r.Matches > Result) Result = r.Matches;
          }
          pos = RefDTT.Requests.listIterator();
          while (pos.hasNext()) {
            DTTRequest r = (DTTRequest) pos.next();
            if (r.Matches > Result) Result = r.Matches;
          }
        }
        MainFrm.OpenConnection(DB);
        SQL = "update DTTSessions set ";
        SQL = SQL + " SessResult = " + Result;
        SQL = SQL + " where SessID = " + this.SessionID;
        com1.SetCommand(SQL);
        DB.ExecuteIDPS(com1, false);
        SQL = "select ";
        SQL = SQL + "  A.TEID as TEID ";
        SQL = SQL + "from ";
        SQL = SQL + "  DTTTestExec A, ";
        SQL = SQL + "  DTTSessions B ";
        SQL = SQL + "where B.SessTE = A.TEID ";
        SQL = SQL + "and B.SessID = " + this.SessionID;
        com1.SetCommand(SQL);
        IDCachedRowSet RS = DB.ExecuteIDPS(com1, true);
        if (!RS.EOF()) RS.MoveFirst();
        int TEID = RS.Get(1).intValue();
        int OldResult;
        // Walks up the test-execution tree from the session's node, raising each TEResult lower
        // than Result, until a node whose parent is NULL; e.g. Result 1 leaves a parent already at
        // 2 unchanged but still continues upward.
        for (; ; ) {
          SQL = "select ";
          SQL = SQL + "  TEResult, ";
          SQL = SQL + "  TEParent ";
          SQL = SQL + "from ";
          SQL = SQL + "  DTTTestExec ";
          SQL = SQL + "where TEID = " + TEID;
          com1.SetCommand(SQL);
          RS = DB.ExecuteIDPS(com1, true);
          if (!RS.EOF()) RS.MoveFirst();
          OldResult = RS.Get(1).intValue();
          if (Result > OldResult) {
            SQL = "update DTTTestExec set ";
            SQL = SQL + " TEResult = " + Result;
            SQL = SQL + " where TEID = " + TEID;
            com1.SetCommand(SQL);
            DB.ExecuteIDPS(com1, false);
          }
          if (RS.Get(2).Type == 0) return;
          TEID = RS.Get(2).intValue();
        }
      }
      RefDTT.EndRequest();
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

  public boolean LoadFromDB(int SessID) {
    return LoadFromDB(SessID, true, true);
  }

  public boolean LoadFromDB(int SessID, boolean flLoadSubItems) {
    return LoadFromDB(SessID, flLoadSubItems, true);
  }

  /**
   * Loads a stored session into this engine. With flLoadBlob a non-empty snapshot blob is written
   * to a temporary file, loaded with LoadSnapshot and deleted; otherwise, or when the blob yields
   * no file, requests are rebuilt from table rows. Either way the engine ends disabled for
   * recording with the viewer showing every level. Any exception is printed and returns false.
   */
  public boolean LoadFromDB(int SessID, boolean flLoadSubItems, boolean flLoadBlob) {
    try {
      if (flLoadBlob) {
        String SQL = "select SessID, SessSnapshot from DTTSessions where SessID = " + SessID;
        IDPreparedStatement com1 = new IDPreparedStatement(true);
        com1.SetCommand(SQL);
        MainFrm.OpenConnection(DB);
        IDCachedRowSet RS = DB.ExecuteIDPS(com1, true);
        if (!RS.EOF()) RS.MoveFirst();
        WebEntryPoint w = (WebEntryPoint) MainFrm;
        String FileName = Glb.SaveBlob(w, RS.Get(2)).stringValue();
        if (FileName.length() > 0) {
          LoadSnapshot(FileName);
          SessionID = SessID;
          com1.SetCommand("select SessName, SessDescr from DTTSessions where SessID = " + SessID);
          RS = DB.ExecuteIDPS(com1, true);
          if (!RS.EOF()) RS.MoveFirst();
          // A NULL name reads as "[Empty]".
          Name = RS.Get(1).Type == 0 ? "[Empty]" : RS.Get(1).stringValue();
          Description = RS.Get(2).stringValue();
          new File(FileName).delete();
          return true;
        }
      }
      Requests.clear();
      AttID = 0;
      Name = "";
      UserID = 0;
      Description = "";
      SQLSessLoad.ClearParameters();
      SQLSessLoad.AddParameter(new IDVariant(SessID));
      MainFrm.OpenConnection(DB);
      IDCachedRowSet RS = DB.ExecuteIDPS(SQLSessLoad, true);
      if (!RS.EOF()) RS.MoveFirst();
      Name = RS.Get(1).stringValue();
      UserID = RS.Get(2).intValue();
      Description = RS.Get(3).stringValue();
      SQLReqLoad.ClearParameters();
      SQLReqLoad.AddParameter(new IDVariant(SessID));
      IDCachedRowSet ReqRS = DB.ExecuteIDPS(SQLReqLoad, true);
      if (!ReqRS.EOF()) ReqRS.MoveFirst();
      while (!ReqRS.EOF()) {
        DTTRequest req = new DTTRequest();
        req.LoadFromDB(this, ReqRS);
        AttID++;
        Requests.add(req);
        ReqRS.MoveNext();
      }
      // AttID ends one past the number of loaded requests, so a request added later gets a fresh
      // ID.
      AttID++;
      Enabled = false;
      ShowLevel = LEV_STATEM;
      ShowMsgLevel = DTTMSG_INFO;
      return true;
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return false;
    }
  }

  public String TakeSnapshot(boolean flSaveToDB, boolean flSaveToFile) {
    return TakeSnapshot(flSaveToDB, flSaveToFile, false);
  }

  /**
   * Serialises the session to XML with a Session root holding start time, name, user, description
   * and host, and one child element per request. The file is FixedDebugFile when set, otherwise a
   * new random name in the temp folder, optionally zipped with one .xml entry. With flSaveToDB the
   * file is loaded into the session row's SessSnapshot blob, creating the row first if needed.
   * Returns "temp" plus separator plus the file name when kept, else an empty string.
   */
  public String TakeSnapshot(boolean flSaveToDB, boolean flSaveToFile, boolean flSaveZip) {
    Document XMLdoc;
    Element XMLtopel;
    String FileName = "";
    try {
      XMLdoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      XMLtopel = XMLdoc.createElement("Session");
      XMLdoc.appendChild(XMLtopel);
      if (Requests.size() == 0) XMLtopel.setAttribute("StartTime", IDL.Now().stringValue());
      else XMLtopel.setAttribute("StartTime", ((DTTRequest) Requests.getFirst()).StartTime.toString());
      if (!Name.equals("")) XMLtopel.setAttribute("Name", Name);
      XMLtopel.setAttribute("UserID", UserID + "");
      if (!Description.equals("")) XMLtopel.setAttribute("Description", Description);
      if (MainFrm instanceof com.melretor.is.WebEntryPoint)
        XMLtopel.setAttribute("HostName", ((com.melretor.is.WebEntryPoint) MainFrm).HostName);
      ListIterator pos = Requests.listIterator();
      while (pos.hasNext()) {
        DTTRequest req = (DTTRequest) pos.next();
        req.TakeSnapshot(XMLdoc, XMLtopel);
      }

      String FullFileName = FixedDebugFile;
      if ((flSaveToFile || flSaveToDB) && FullFileName.length() == 0) {
        do {
          // Random names are retried until no readable file with that name exists.
          FileName = "XML" + (int) (Math.random() * Integer.MAX_VALUE) + (flSaveZip ? ".zip" : ".xml");
          FullFileName = MainFrm.TempPath() + java.io.File.separator + FileName;
        } while (new File(FullFileName).canRead());
      }
      StreamResult XMLres;
      ZipOutputStream zos = null;
      if (flSaveZip) {
        zos = new ZipOutputStream(new java.io.FileOutputStream(FullFileName));
        // The zip entry takes the file name with the zip extension replaced by xml, e.g.
        // XML123.zip holds XML123.xml.
        zos.putNextEntry(new ZipEntry(FileName.substring(0, FileName.length() - 3) + "xml"));
        XMLres = new StreamResult(zos);
      } else XMLres = new StreamResult(FullFileName);
      Transformer XMLtrans = TransformerFactory.newInstance().newTransformer();
      XMLtrans.transform(new DOMSource(XMLdoc), XMLres);
      if (flSaveZip) {
        zos.closeEntry();
        zos.close();
      }
      boolean flNewSession = false;
      if (flSaveToDB && SessionID == 0) flNewSession = true;
      if (flNewSession) CreateSession();
      if (flSaveToDB && SessionID != -1)
      {
        IDCachedRowSet RS = new IDCachedRowSet();
        MainFrm.OpenConnection(DB);
        RS.setCommand("select SessID, SessSnapshot from DTTSessions where SessID = " + SessionID);
        RS.setConcurrency(1008);
        RS.execute(new LinkedList(), DB);
        if (!RS.EOF()) RS.MoveFirst();
        RS.setTableName("DTTSessions");
        if (MainFrm instanceof com.melretor.is.WebEntryPoint)
          Glb.LoadBlob((com.melretor.is.WebEntryPoint) MainFrm, RS, 2, FullFileName, DB.getConnection());
        else System.err.println("[DTTEngine::TakeSnapshot] Snapshots not supported in Services");
      }
      if (!flSaveToFile) {
        new File(FullFileName).delete();
        FileName = "";
      } else FileName = "temp" + File.separator + FileName;
      return FileName;
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return "";
    }
  }

  /**
   * Replaces the request list with the one in an XML snapshot: the first element node is the
   * session and each child element a request, renumbered from 1. The parser rejects documents with
   * a DOCTYPE declaration. Afterwards recording is disabled and the viewer shows every level; an
   * error is printed and leaves whatever was loaded up to that point.
   */
  public void LoadSnapshot(String FileName) {
    Node XMLtopel = null;
    Node XMLel = null;
    DTTRequest req = null;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document XMLdoc = dbf.newDocumentBuilder().parse(new java.io.File(FileName));
      Requests.clear();
      AttID = 0;
      Name = "";
      UserID = 0;
      Description = "";
      for (int i = 0; i < XMLdoc.getChildNodes().getLength(); i++) {
        XMLtopel = XMLdoc.getChildNodes().item(i);
        if (XMLtopel.getNodeType() == Node.ELEMENT_NODE) break;
      }
      if (XMLtopel == null) return;
      Name = ((Element) XMLtopel).getAttribute("Name");
      UserID = new IDVariant(((Element) XMLtopel).getAttribute("UserID")).intValue();
      Description = ((Element) XMLtopel).getAttribute("Description");
      for (int i = 0; i < XMLtopel.getChildNodes().getLength(); i++) {
        XMLel = XMLtopel.getChildNodes().item(i);
        if (XMLel.getNodeType() == Node.ELEMENT_NODE) {
          req = new DTTRequest();
          req.LoadSnapshot((Element) XMLel);
          AttID++;
          req.ID = AttID;
          Requests.add(req);
        }
      }
      AttID++;
      Enabled = false;
      ShowLevel = LEV_STATEM;
      ShowMsgLevel = DTTMSG_INFO;
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

  // Automatic mails need enough new requests since the last one, manual ones at least 5 minutes
  public boolean CanSendHelpMail(boolean AutoEmail) {
    boolean Result = true;
    if (AutoEmail) {
      if (LastSentReqID != -1) {
        // E.g. with 80 stored requests and RequestsToPassive 50, nActiveReq is 50, so an automatic
        // mail needs more than 25 new request IDs since the last mail; a manual mail needs more
        // than 300 seconds since the previous one.
        int nActiveReq = (Requests.size() > RequestsToPassive ? RequestsToPassive : Requests.size());
        Result = (AttID - LastSentReqID) > (nActiveReq / 2);
      }
    } else if (LastSentTime.getTime() != 0) {
      Result = ((new Date(System.currentTimeMillis())).getTime() - LastSentTime.getTime()) / 1000 > 300;
    }
    return Result;
  }

  public boolean SendHelpMail() {
    return SendHelpMail(false);
  }

  /**
   * Sends the session snapshot as a mail attachment once the throttle allows it. Subject,
   * recipient, relay and sender come from the Help* settings, and the entry point can cancel in
   * OnSendHelpMail. Once made, the snapshot file is deleted on success, cancel and failure alike;
   * manual sends report the outcome through the alert message.
   */
  public boolean SendHelpMail(boolean AutoEmail) {
    boolean Result;
    IDVariant Cancel = new IDVariant(false);
    String XMLFileName = "";
    WebEntryPoint w = (WebEntryPoint) MainFrm;
    try {
      if (!CanSendHelpMail(AutoEmail)) return false;
      XMLFileName = w.RealPath + File.separator + TakeSnapshot(false, true);
      if (HelpSubject.equals(""))
        HelpSubject = (IDL.FormatMessage(new IDVariant(w.RTCObj.GetConst("6EADA0F9-2C85-40F5-9E49-EA399BA28F97", "Help request from |1")), new IDVariant(HelpName))).stringValue();
      if (HelpDescription.equals(""))
        HelpDescription = Description;
      IDMailer Mailer = new IDMailer();
      if (!HelpSMTPServer.equals(""))
        Mailer.SetRelayServer(HelpSMTPServer, HelpSMTPUsername, HelpSMTPPassword);
      if (!HelpAddress.equals(""))
        Mailer.AddToAddress(HelpAddress);
      if (!HelpReplyTo.equals("")) {
        Mailer.FromAddress = HelpReplyTo;
        Mailer.AddReplyToAddress(HelpReplyTo);
      } else {
        // Sender built from the application caption, keeping only letters and digits
        char[] zchars = w.Caption().stringValue().toLowerCase().toCharArray();
        for (int i = 0; i < zchars.length; i++) if (!(((zchars[i] >= 'a') && (zchars[i] <= 'z'))) && !(((zchars[i] >= '0') && (zchars[i] <= '9')))) zchars[i] = ' ';
        String z = new String(zchars);
        z = z.replaceAll(" ", "");
        z = "dtt@" + z + ".com";
        Mailer.FromAddress = z;
      }
      if (!HelpSubject.equals(""))
        Mailer.Subject = HelpSubject;
      String vbCrLf = "\r\n";
      String s = "";
      s = "Session data: " + vbCrLf;
      s = s + "   Session ID : " + SessionID + vbCrLf;
      s = s + "   Session Name : " + Name + vbCrLf;
      s = s + "   Session Description : " + Description + vbCrLf;
      s = s + "   Session User ID : " + UserID + vbCrLf;
      s = s + "   Session Host Address : " + w.HostName + vbCrLf;
      s = s + "------------------------------------------------------------------------" + vbCrLf + vbCrLf;
      if (AutoEmail)
        s = s + w.RTCObj.GetConst("A29A4CF5-CA86-4F41-9DA8-D3E6A65A7637", "This e-mail has been automatically sent because an error occurred") + vbCrLf + vbCrLf;
      else
        s = s + IDL.FormatMessage(
          new IDVariant(w.RTCObj.GetConst("74E56F3B-E786-40DE-9D78-34B192302EF3", "The user |1 is requesting help. Please call |2")),
          new IDVariant(HelpName),
          new IDVariant(HelpRecallTo)) + vbCrLf + vbCrLf;
      s = s + "------------------------------------------------------------------------" + vbCrLf;
      s = s + HelpDescription;
      Mailer.Body = s;
      Mailer.AddAttachment(XMLFileName);
      w.OnSendHelpMail(Mailer, new IDVariant(AutoEmail), Cancel);
      if (Cancel.isTrue()) {
        new File(XMLFileName).delete();
        return false;
      }
      Mailer.SendMail();
      // These two values are what CanSendHelpMail reads for the next throttle check.
      LastSentReqID = AttID;
      LastSentTime = new Date(System.currentTimeMillis());
      new File(XMLFileName).delete();
      if (!AutoEmail) w.set_AlertMessage(new IDVariant(w.RTCObj.GetConst("46197C41-9EBF-460D-BECE-509C9401476F", "La richiesta di aiuto \u00e8 stata inoltrata con successo.")));
      Result = true;
    }
    catch (Exception e) {
      if (!AutoEmail) {
        w.set_AlertMessage(IDL.FormatMessage(
          new IDVariant(w.RTCObj.GetConst("474DFD5B-6AAA-4D65-A017-DED22B940B83", "La richiesta di aiuto non \u00e8 stata inoltrata. Contattare il servizio di assistenza (|1 - |2)")),
          new IDVariant(-1L),
          new IDVariant(e.getMessage())));
      }
      new File(XMLFileName).delete();
      return false;
    }
    return Result;
  }

  public String GetDTTID(String Guid) {
    return GetDTTID(Guid, new IDVariant(""));
  }

  public String GetDTTID(String Guid, int Param) {
    return GetDTTID(Guid, new IDVariant(Param));
  }

  public String GetDTTID(String Guid, String Param) {
    return GetDTTID(Guid, new IDVariant(Param));
  }

  /**
   * Emits an id attribute only in test mode, appending "-" and the parameter when it is not empty;
   * e.g. GUID ABC with parameter 3 gives id="ABC-3".
   */
  public String GetDTTID(String Guid, IDVariant Param) {
    if (TestEnabled) return "id=\"" + Guid + (!Param.stringValue().equals("") ? "-" + Param.stringValue() : "") + "\" ";
    else return "";
  }

  /**
   * Serves the replay window: CP events build the control panel script for a source session, TS
   * events compare two sessions, and anything else builds the two-frame replay page.
   */
  public void RenderTest(WebEntryPoint w, String Evn) throws SQLException {
    IDPreparedStatement com1 = new IDPreparedStatement(true);
    String SQL = "";
    if (!TestEnabled) return;
    else if ((Evn.length() > 2) && (Evn.substring(0, 2).equals("CP")))
    {
      DTTEngine tDttObj = new DTTEngine();
      tDttObj.Init(LEV_NONE, DTTMSG_NONE, false, false, HelpGeneration, w);
      tDttObj.HelpGenerationActive = HelpGenerationActive;
      w.OpenConnection(DB);
      tDttObj.InitDB(DB, DBClass);
      tDttObj.AddRequest(w);
      int SessID;
      // CP is followed by a run-mode letter, the session ID, and optionally "-" and the source
      // session ID; without the latter the source is read from SessTestSrc. E.g. CPP12-5 replays
      // session 5 in mode P into session 12.
      if (Evn.indexOf("-") != -1)
      {
        SessionID = new IDVariant(Evn.substring(3, Evn.indexOf("-"))).intValue();
        SessID = new IDVariant(Evn.substring(Evn.indexOf("-") + 1)).intValue();
      } else
      {
        SessionID = new IDVariant(Evn.substring(3)).intValue();
        com1.SetCommand("select SessTestSrc from DTTSessions where SessID = " + this.SessionID);
        IDCachedRowSet RS = DB.ExecuteIDPS(com1, true);
        if (!RS.EOF()) RS.MoveFirst();
        SessID = RS.Get(1).intValue();
      }
      com1.SetCommand("select SessNext from DTTSessions where SessID = " + SessionID);
      IDCachedRowSet RS = DB.ExecuteIDPS(com1, true);
      if (!RS.EOF()) RS.MoveFirst();
      if (RS.Get(1).Type != 0) tDttObj.NextSessionID = RS.Get(1).intValue();
      tDttObj.RunMode = Evn.substring(2, 3).toUpperCase();
      // The replayed source is loaded without sub-items.
      if (tDttObj.LoadFromDB(SessID, false))
      {
        TestRunning = true;
        if (Name.equals("")) {
          if (tDttObj.Name.equals("")) Name = "[Empty]";
          else Name = tDttObj.Name;
        }
        SessionTestSrcID = SessID;
        w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
        w.WriteStr("<script language=\"javascript\" src=\"dttest.js\"></script>");
        w.WriteStr("<script language=\"javascript\" type=\"text/javascript\">\r\n");
        w.WriteStr("var AttReq = 0;\r\n");
        w.WriteStr("var RunMode = \"" + tDttObj.RunMode + "\";\r\n");
        w.WriteStr("var delay = 0;\r\n");
        w.WriteStr("function InitCP()\r\n");
        w.WriteStr("{\r\n");
        SQL = "select ";
        SQL = SQL + "  B.SuiteProcName as ProcName, ";
        SQL = SQL + "  B.SuiteProcGUID as ProcGUID ";
        SQL = SQL + "from ";
        SQL = SQL + "  DTTSessions A, ";
        SQL = SQL + "  DTTTestSuite B ";
        SQL = SQL + "where A.SessSuite = B.SuiteID ";
        SQL = SQL + "and A.SessID = " + this.SessionID;
        com1.SetCommand(SQL);
        RS = DB.ExecuteIDPS(com1, true);
        if (!RS.EOF()) RS.MoveFirst();
        // Without a prerequisite procedure the application frame loads at once; otherwise the page
        // warns and starts stopped with AttReq -1.
        if (RS.Get(1).Type == 0 && RS.Get(2).Type == 0)
          w.WriteStr(" window.parent.frames('Application').location.assign('" + w.UrlFor(Glb.ITEM_APP, "") + "');\r\n");
        else {
          w.WriteStr(" window.parent.frames('Application').document.write('');\r\n");
          w.WriteStr(" alert('Prima di eseguire questa suite &egrave; necessario\neseguire la procedura " +
            (RS.Get(1).Type == 0 ? "" : RS.Get(1).stringValue()) +
            (RS.Get(2).Type == 0 ? "" : "\n(GUID:" + RS.Get(2).stringValue() + ")") + "');\r\n");
          w.WriteStr(" RunMode = 'S';\r\n");
          w.WriteStr(" AttReq = -1;\r\n");
        }
        w.WriteStr("}\r\n\r\n");
        int NumReq = 0;
        w.WriteStr("function NextRequest()\r\n");
        w.WriteStr("{\r\n");
        w.WriteStr(" if (RunMode == 'P') ShowStatus('Tempo Reale');\r\n");
        w.WriteStr(" else if (RunMode == 'S') ShowStatus('Passo Passo');\r\n");
        w.WriteStr(" else if (RunMode == 'F') ShowStatus('Accellerato');\r\n");
        w.WriteStr(" else ShowStatus('');\r\n");
        NumReq = tDttObj.RenderTestCode(w);
        w.WriteStr("}\r\n\r\n");
        w.WriteStr("var TotReq = " + NumReq + ";\r\n");
        w.WriteStr("</script>");
        w.WriteStr("<body class=cpbody onload=\"InitCP();\">");
        w.WriteStr("<table class=cpmain><tr><td class=cptd width=300px>");
        w.WriteStr("<span id=\"stepname\" class=cpspan>Init Test Engine (Sessione " + tDttObj.Name + ")...&nbsp;&nbsp;</span></td>");
        w.WriteStr("<td class=cptd width=150px><span id=\"status\" class=cpspan></span></td>");
        w.WriteStr("<td class=cptd width=220px><span class=cpspan><a id=\"stop\" href=\"javascript:HandleCommand('STOP')\"><img title=\"Ferma\" src=\"dttimg/cpstop.gif\"></a></span>");
        w.WriteStr("<span class=cpspan><a id=\"pause\" href=\"javascript:HandleCommand('PAUSE');\"><img title=\"Pausa\" src=\"dttimg/cppause.gif\"></a></span>");
        w.WriteStr("<span class=cpspan><a id=\"step\" href=\"javascript:HandleCommand('STEP')\"><img title=\"Esegue un passo e pausa\" src=\"dttimg/cpstep.gif\"></a></span>");
        w.WriteStr("<span class=cpspan><a id=\"play\" href=\"javascript:HandleCommand('PLAY')\"><img title=\"Avanti (tempo reale)\" src=\"dttimg/cpplay.gif\"></a></span>");
        w.WriteStr("<span class=cpspan><a id=\"ffwd\" href=\"javascript:HandleCommand('FFWD')\"><img title=\"Accellerato\" src=\"dttimg/cpffwd.gif\"></a></span>");
        w.WriteStr("</td><td>&nbsp;</td></tr><table>");
        w.WriteStr("</body></html>");
      } else
      {
        w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
        w.WriteStr("<body>");
        w.WriteStr("<b>Session " + SessID + " not found.</b><br>");
        w.WriteStr("</body></html>");
      }
      tDttObj.EndRequest();
      tDttObj = null;
    }
    else if ((Evn.length() > 2) && Evn.substring(0, 2).equals("TS"))
    {
      // TS events read TS, the reference ID, "-" and the ID to check, e.g. TS4-9 compares session
      // 9 against 4.
      int RefID = new IDVariant(Evn.substring(2, Evn.indexOf("-"))).intValue();
      int NewID = new IDVariant(Evn.substring(Evn.indexOf("-") + 1)).intValue();
      CheckDiff(w, RefID, NewID);
      return;
    }
    else {
      // A "-R" suffix with a session in progress ends the HTTP session and reloads the same URL
      // after one second; on that second pass SessionID is 0, so the suffix is stripped and the
      // page is built.
      if (Evn.indexOf("-R") != -1) {
        if (SessionID != 0) {
          SessionID = 0;
          w.Request.getSession().invalidate();
          w.WriteStr("<html>");
          w.WriteStr("<head>");
          w.WriteStr("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
          w.WriteStr("<meta http-equiv=\"refresh\" content=\"1;url=" + w.UrlFor(Glb.ITEM_TEST, Evn) + "\">");
          w.WriteStr("</head>");
          w.WriteStr("</html>");
          return;
        } else Evn = Evn.substring(0, Evn.length() - 2);
      }
      // The event is cut at the first quote so it cannot end the src attribute it is written into.
      if (Evn.indexOf("\"") != -1) Evn = Evn.substring(0, Evn.indexOf("\""));
      if (Evn.indexOf("'") != -1) Evn = Evn.substring(0, Evn.indexOf("'"));
      w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
      w.WriteStr("<title>Replay Window</title>");
      w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
      w.WriteStr("<frameset rows=\"32, *\">");
      w.WriteStr("<frame noresize scrolling=no frameborder=0 name=\"Control\" src=\"" + w.UrlFor(Glb.ITEM_TEST, "CP" + Evn) + "\">");
      w.WriteStr("<frame noresize frameborder=0 name=\"Application\" src=\"\">");
      w.WriteStr("</frameset></html>");
    }
  }

  /**
   * Writes the body of NextRequest(): case 0 loads the application, then each request with test
   * code gets the next case number and a delay equal to the gap between its end and the start of
   * the next request that has code. E.g. a next start 5000 ms after this start with 1200 ms
   * elapsed writes delay = 3800. Returns the number of cases after 0.
   */
  public int RenderTestCode(WebEntryPoint w) {
    int i = 0;
    String s = "";
    DTTRequest nextreq;
    w.WriteStr(" if (AttReq == -999) return;\r\n");
    w.WriteStr(" document.getElementById('stepname').innerHTML = 'Session " + Name + " - Step ' + (AttReq+1) + ' of ' + TotReq;\r\n");
    w.WriteStr(" if (RunMode=='S')\r\n");
    w.WriteStr(" {\r\n");
    w.WriteStr("  defaultStatus = \"Stopped\";\r\n");
    w.WriteStr("  return;\r\n");
    w.WriteStr(" }\r\n\r\n");
    w.WriteStr(" delay=0;\r\n");
    w.WriteStr(" AttReq++;\r\n");
    w.WriteStr(" switch (AttReq) {\r\n");
    w.WriteStr("   case 0:\r\n");
    w.WriteStr("    window.parent.frames('Application').location.assign('" + w.UrlFor(Glb.ITEM_APP, "") + "');\r\n");
    w.WriteStr("   break;\r\n\r\n");
    ListIterator pos = Requests.listIterator();
    while (pos.hasNext()) {
      DTTRequest req = (DTTRequest) pos.next();
      s = req.RenderTestCode(this, w);
      if (s.length() > 0) {
        i++;
        w.WriteStr("   case " + i + ":\r\n");
        w.WriteStr(s);
        nextreq = null;
        // The scan starts at list index req.ID, which is the element after req when request IDs
        // run 1, 2, 3 in list order.
        for (int j = req.ID; j < Requests.size(); j++) {
          s = ((DTTRequest) Requests.get(j)).RenderTestCode(this, w);
          if (s.length() > 0) {
            nextreq = (DTTRequest) Requests.get(j);
            break;
          }
        }
        if (nextreq != null) {
          int Delay = (int) (nextreq.StartTime.getTime() - req.StartTime.getTime() - req.ElapsedTime);
          if (Delay > 0) {
            w.WriteStr("    delay = " + Delay + ";\r\n");
          }
        }
        w.WriteStr("   break;\r\n\r\n");
      }
    }
    w.WriteStr(" }\r\n");
    return i;
  }

  /**
   * Serves the e-learning help player: CP events load the session once, apply popups edited in the
   * form, move between pages and write the control panel with the page's steps; Req writes the
   * current page's HTML or, past the last page, ends the session; any other event builds the
   * two-frame help window.
   */
  public void RenderHelp(WebEntryPoint w, String Evn) throws SQLException {
    int MaxHelpItems = 0;
    String s = "";
    String CurrentReq = "";
    int curX = 0;
    int curY = 0;
    if (!HelpEnabled) return;
    if (Evn.length() >= 2 && Evn.substring(0, 2).equals("CP"))
    {
      int NewSessID = 0;
      // CP is followed by a mode letter, the session ID and optionally U with a user ID; e.g.
      // CPV12U7 opens session 12 in mode V for user 7.
      if (Evn.length() > 2) {
        if (Evn.indexOf("U") != -1)
          NewSessID = new IDVariant(Evn.substring(3, Evn.indexOf("U"))).intValue();
        else NewSessID = new IDVariant(Evn.substring(3)).intValue();
      }
      // The session is reloaded only when none is loaded or a different non-zero ID is asked for;
      // a reload resets the page, the step total and the error count.
      if (SessionID == 0 || (NewSessID != SessionID && NewSessID != 0))
      {
        SessionID = NewSessID;
        int GivenUserID = -1;
        if (Evn.indexOf("U") != -1)
          GivenUserID = new IDVariant(Evn.substring(Evn.indexOf("U") + 1)).intValue();
        MainFrm = w;
        if (!LoadFromDB(SessionID, false)) {
          w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
          w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
          w.WriteStr("<body>");
          w.WriteStr("<b>Sessione " + SessionID + " non trovata.</b><br>");
          w.WriteStr("</body></html>");
          return;
        }
        // The second stored request has to carry help popups, otherwise the session is reported as
        // holding no e-Learning data.
        DTTRequest r = (DTTRequest) Requests.get(1);
        if (r.HelpItem == null || r.HelpVerItem == null)
        {
          w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
          w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
          w.WriteStr("<body>");
          w.WriteStr("<b>La sessione " + SessionID + " non contiene i dati di e-Learning.</b><br>");
          w.WriteStr("</body></html>");
          return;
        }
        if (GivenUserID != -1) UserID = GivenUserID;
        HelpReqIdx = 1;
        Enabled = false;
        Level = LEV_STATEM;
        MsgLevel = DTTMSG_INFO;
        HelpTotItems = 0;
        HelpErrors = 0;
      }
      if (Evn.length() >= 4) {
        // Switching to another mode restarts at page 1.
        if (!RunMode.equals(Evn.substring(2, 3))) HelpReqIdx = 1;
        RunMode = Evn.substring(2, 3);
      }
      if (w.GetParameter("RunMode") != null)
        RunMode = w.GetParameter("RunMode");
      CurrentReq = "req";
      if (w.GetParameter("CurrentReq") != null)
        CurrentReq = w.GetParameter("CurrentReq");
      if (w.GetParameter("curX") != null)
        curX = new IDVariant(w.GetParameter("curX")).intValue();
      if (w.GetParameter("curY") != null)
        curY = new IDVariant(w.GetParameter("curY")).intValue();
      if (w.GetParameter("HelpErrors") != null)
        HelpErrors = new IDVariant(w.GetParameter("HelpErrors")).intValue();
      boolean ReqChanged = false;
      // reqCHGD 1 means the form posted edited popups: page popups go to Requests[HelpReqIdx-1]
      // and step popups to the test items of Requests[HelpReqIdx], matched to the itX1, itX2...
      // fields by this running counter.
      if (new IDVariant(w.GetParameter("reqCHGD")).intValue() == 1) {
        ReqChanged = true;
        DTTRequest req = (DTTRequest) Requests.get(HelpReqIdx - 1);
        req.HelpHide = (w.GetParameter("HideReq") != null);
        req.HelpItem.x = new IDVariant(w.GetParameter("reqX")).intValue();
        req.HelpItem.y = new IDVariant(w.GetParameter("reqY")).intValue();
        req.HelpItem.w = new IDVariant(w.GetParameter("reqW")).intValue();
        req.HelpItem.h = new IDVariant(w.GetParameter("reqH")).intValue();
        req.HelpItem.Text = new IDVariant(w.GetParameter("reqTXT")).stringValue();
        req.HelpItem.Delay = new IDVariant(w.GetParameter("reqDELAY")).dblValue();
        req.HelpVerItem.x = new IDVariant(w.GetParameter("reqVX")).intValue();
        req.HelpVerItem.y = new IDVariant(w.GetParameter("reqVY")).intValue();
        req.HelpVerItem.w = new IDVariant(w.GetParameter("reqVW")).intValue();
        req.HelpVerItem.h = new IDVariant(w.GetParameter("reqVH")).intValue();
        req.HelpVerItem.Text = new IDVariant(w.GetParameter("reqVTXT")).stringValue();
        req.HelpVerItem.Delay = new IDVariant(w.GetParameter("reqVDELAY")).dblValue();
        int itidx = 1;
        ListIterator pos = ((DTTRequest) Requests.get(HelpReqIdx)).Items.listIterator();
        while (pos.hasNext()) {
          DTTItem it = (DTTItem) pos.next();
          if (it.ItemType == IT_TEST && it.ObjType != TST_TERM) {
            if (w.GetParameter("itX" + itidx) != null) {
              it.HelpItem.x = new IDVariant(w.GetParameter("itX" + itidx)).intValue();
              it.HelpItem.y = new IDVariant(w.GetParameter("itY" + itidx)).intValue();
              it.HelpItem.w = new IDVariant(w.GetParameter("itW" + itidx)).intValue();
              it.HelpItem.h = new IDVariant(w.GetParameter("itH" + itidx)).intValue();
              it.HelpItem.Text = new IDVariant(w.GetParameter("itTXT" + itidx)).stringValue();
              it.HelpItem.Delay = new IDVariant(w.GetParameter("itDELAY" + itidx)).dblValue();
              it.HelpItem.Hide = new IDVariant(w.GetParameter("itHIDE" + itidx)).booleanValue();
            }
            itidx++;
          }
        }
      }
      // A requested page above the request count is ignored and one below 1 becomes 1; edits are
      // saved to the session blob before moving, and in modes P and V pages marked HelpHide are
      // skipped forward.
      if (w.GetParameter("ReqID") != null) {
        int newReqID = new IDVariant(w.GetParameter("ReqID")).intValue();
        if (newReqID <= Requests.size()) {
          if (newReqID < 1) newReqID = 1;
          if (ReqChanged) {
            MainFrm = w;
            TakeSnapshot(true, false);
            MainFrm = null;
          }
          HelpReqIdx = newReqID;
          if (RunMode.equals("P") || RunMode.equals("V"))
          {
            HelpReqIdx = newReqID;
            while (HelpReqIdx < Requests.size() &&
              ((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpHide) HelpReqIdx++;
          }
        }
      }
      w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
      w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
      w.WriteStr("<script language=\"javascript\" src=\"dtthelp.js\"></script>\r\n");
      w.WriteStr("<script language=\"javascript\" type=\"text/javascript\">\r\n");
      w.WriteStr("function PlayItem()\r\n");
      w.WriteStr("{\r\n");
      w.WriteStr(" switch(ItemIdx)\r\n");
      w.WriteStr(" {\r\n");
      int itidx = 1;
      boolean AlmenoUnClick = false;
      // Each test step of the next request becomes a case of PlayItem, hidden steps only in mode
      // E; MissingClick is true when every step is a field change.
      if (HelpReqIdx < Requests.size()) {
        ListIterator pos = ((DTTRequest) Requests.get(HelpReqIdx)).Items.listIterator();
        while (pos.hasNext()) {
          DTTItem it = (DTTItem) pos.next();
          if (it.ItemType == IT_TEST &&
            it.ObjType != TST_TERM && (RunMode.equals("E") || !it.HelpItem.Hide)) {
            if (it.ObjType != TST_FLDCHG) AlmenoUnClick = true;
            MaxHelpItems++;
            w.WriteStr("  case " + itidx + ":\r\n");
            s = it.RenderTestCode(this, w);
            w.WriteStr(s);
            w.WriteStr("  break;\r\n\r\n");
            itidx++;
          }
        }
      }
      w.WriteStr(" }\r\n");
      w.WriteStr("}\r\n\r\n");
      w.WriteStr("var MaxHelpItems = " + MaxHelpItems + ";");
      w.WriteStr("var MissingClick = " + (AlmenoUnClick ? "false" : "true") + ";");
      // HelpTotItems sums the steps of every page served and is the divisor of the error
      // percentage at the end.
      HelpTotItems += MaxHelpItems;
      w.WriteStr("</script>");
      w.WriteStr("<body class=cpbody onload=\"InitCP('" + w.UrlFor(Glb.ITEM_HELP, "Req") + "');\">");
      w.WriteStr("<form name=\"cpform\" action=\"" + w.UrlFor(Glb.ITEM_HELP, "CP") + "\" method=\"POST\">");
      w.WriteStr(" <input type=hidden name=\"RunMode\" value=\"" + Glb.HTMLEncode(RunMode) + "\">");
      w.WriteStr(" <input type=hidden name=\"CurrentReq\" value=\"" + Glb.HTMLEncode(CurrentReq) + "\">");
      w.WriteStr(" <input type=hidden name=\"HelpErrors\" value=\"" + HelpErrors + "\">");
      w.WriteStr(" <input type=hidden name=\"curX\" value=\"" + curX + "\">");
      w.WriteStr(" <input type=hidden name=\"curY\" value=\"" + curY + "\">");
      w.WriteStr(" <input type=hidden name=\"reqCHGD\" value=\"0\">");
      w.WriteStr(" <input type=hidden name=\"reqTXT\" value=\"" + Glb.HTMLEncode(((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpItem.Text) + "\">");
      w.WriteStr(" <input type=hidden name=\"reqDELAY\" value=\"" + ((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpItem.Delay + "\">");
      w.WriteStr(" <input type=hidden name=\"reqX\" value=\"" + ((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpItem.x + "\">");
      w.WriteStr(" <input type=hidden name=\"reqY\" value=\"" + ((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpItem.y + "\">");
      w.WriteStr(" <input type=hidden name=\"reqW\" value=\"" + ((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpItem.w + "\">");
      w.WriteStr(" <input type=hidden name=\"reqH\" value=\"" + ((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpItem.h + "\">");
      w.WriteStr(" <input type=hidden name=\"reqVTXT\" value=\"" + Glb.HTMLEncode(((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpVerItem.Text) + "\">");
      w.WriteStr(" <input type=hidden name=\"reqVDELAY\" value=\"" + ((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpVerItem.Delay + "\">");
      w.WriteStr(" <input type=hidden name=\"reqVX\" value=\"" + ((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpVerItem.x + "\">");
      w.WriteStr(" <input type=hidden name=\"reqVY\" value=\"" + ((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpVerItem.y + "\">");
      w.WriteStr(" <input type=hidden name=\"reqVW\" value=\"" + ((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpVerItem.w + "\">");
      w.WriteStr(" <input type=hidden name=\"reqVH\" value=\"" + ((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpVerItem.h + "\">");

      if (HelpReqIdx < Requests.size()) {
        itidx = 1;
        ListIterator pos = ((DTTRequest) Requests.get(HelpReqIdx)).Items.listIterator();
        while (pos.hasNext()) {
          DTTItem it = (DTTItem) pos.next();
          if (it.ItemType == IT_TEST &&
            it.ObjType != TST_TERM && (RunMode.equals("E") || !it.HelpItem.Hide)) {
            w.WriteStr(" <input type=hidden name=\"itGUID" + itidx + "\" value=\"" + it.ObjGuid + (!it.ObjValue.stringValue().equals("") ? "-" + it.ObjValue.stringValue() : "") + "\">");
            w.WriteStr(" <input type=hidden name=\"itTXT" + itidx + "\" value=\"" + Glb.HTMLEncode(it.HelpItem.Text) + "\">");
            w.WriteStr(" <input type=hidden name=\"itDELAY" + itidx + "\" value=\"" + it.HelpItem.Delay + "\">");
            w.WriteStr(" <input type=hidden name=\"itX" + itidx + "\" value=\"" + it.HelpItem.x + "\">");
            w.WriteStr(" <input type=hidden name=\"itY" + itidx + "\" value=\"" + it.HelpItem.y + "\">");
            w.WriteStr(" <input type=hidden name=\"itW" + itidx + "\" value=\"" + it.HelpItem.w + "\">");
            w.WriteStr(" <input type=hidden name=\"itH" + itidx + "\" value=\"" + it.HelpItem.h + "\">");
            w.WriteStr(" <input type=hidden name=\"itHIDE" + itidx + "\" value=\"" + (it.HelpItem.Hide ? "-1" : "0") + "\">");
            itidx++;
          }
        }
      }
      w.WriteStr("<table class=cpmain><tr><td class=cptd width=300px>");
      if (RunMode.equals("V")) {
        w.WriteStr("<input id=\"reqID\" type=hidden name=\"ReqID\" value='" + HelpReqIdx + "' style=\"width:50\">");
        // Page count is Requests.size() - 1 because the last request only supplies the steps of
        // the last page.
        w.WriteStr("<span class=cpspan>Pagina " + HelpReqIdx + " di " + (Requests.size() - 1) + ": &nbsp;" + Name + "</span></td>");
      }
      else {
        w.WriteStr("<span class=cpspan>Pagina &nbsp;</span>");
        w.WriteStr("<input id=\"reqID\" class=HelpInputDiv type=input name=\"ReqID\" value='" + HelpReqIdx + "' style=\"width:50\">");
        w.WriteStr("<span class=cpspan>di " + (Requests.size() - 1) + ": &nbsp;" + Name + "</span></td>");
      }
      w.WriteStr("<td class=cptd width=150px><span id=\"status\" class=cpspan></span></td>");
      if (!RunMode.equals("V")) {
        if (RunMode.equals("E")) {
          w.WriteStr("<td class=cptd width=100px>");
          w.WriteStr("<input id=\"hidereq\" type=checkbox name=\"HideReq\"" + (((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpHide ? " checked" : "") + ">");
          w.WriteStr("<span id=\"hidereqlab\" class=cpspan> Hide</span></td>");
        }
        w.WriteStr("<td class=cptd width=400px><span class=cpspan><a id=\"prevreq\" href=\"javascript:HandleCommand('PREVREQ',true)\"><img title=\"Pagina precedente\" src=\"dttimg/cphprev.gif\"></a></span>");
        w.WriteStr("<span class=cpspan><a id=\"nextreq\" href=\"javascript:HandleCommand('NEXTREQ',true)\"><img title=\"Pagina successiva\" src=\"dttimg/cphnext.gif\"></a></span>");
        w.WriteStr("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        w.WriteStr("<span class=cpspan><a id=\"previt\" href=\"javascript:HandleCommand('PREVIT',true)\"><img title=\"Step precedente\" src=\"dttimg/cphprevit.gif\"></a></span>");
        if (RunMode.equals("P"))
          w.WriteStr("<span class=cpspan><a id=\"stopit\" href=\"javascript:HandleCommand('STOPIT',true);\"><img title=\"Pausa\" src=\"dttimg/cphstopit.gif\"></a></span>");
        w.WriteStr("<span class=cpspan><a id=\"nextit\" href=\"javascript:HandleCommand('NEXTIT',true);\"><img title=\"Step successivo\" src=\"dttimg/cphnextit.gif\"></a></span>");
        if (RunMode.equals("E")) {
          w.WriteStr("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
          w.WriteStr("<span class=cpspan><a id=\"reqVreq\" href=\"javascript:HandleCommand('REQVREQ',true)\"><img title=\"Scambia tra richiesta e richiesta di verifica\" src=\"dttimg/cphreqvreq.gif\"></a></span>");
          w.WriteStr("<span class=cpspan><a id=\"posit\" style=\"display:none\" href=\"javascript:HandleCommand('POSIT',true)\"><img title=\"Posiziona il popup dell'item vicino all'oggetto da cui dipende lo step\" src=\"dttimg/cphposit.gif\"></a></span>");
        }
        w.WriteStr("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        w.WriteStr("<span class=cpspan><a id=\"undoreq\" style=\"display:none\" href=\"javascript:HandleCommand('UNDO',true)\"><img title=\"Annulla le modifiche\" src=\"dttimg/cphundo.gif\"></a></span>");
        w.WriteStr("</td>");
      }
      w.WriteStr("<td>&nbsp;</td></tr></table>");
      w.WriteStr("</form></body></html>");
    }
    else if (Evn.equals("Req"))
    {
      // Past the last page the session ends: AfterHelpSession gets the error rate, e.g. 3 errors
      // over 12 steps give 25, and its output chooses between offering verification (V), closing
      // the window (empty), or opening the returned address.
      if (HelpReqIdx < Requests.size()) w.WriteStr(((DTTRequest) Requests.get(HelpReqIdx - 1)).HelpHTML);
      else {
        IDVariant OutputStr = new IDVariant("");
        w.AfterHelpSession(new IDVariant(SessionID), new IDVariant(RunMode), new IDVariant(HelpErrors * 100 / HelpTotItems), new IDVariant(UserID), OutputStr);
        w.WriteStr("<html>");
        w.WriteStr("<head>");
        w.WriteStr("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        w.WriteStr("<script language=\"javascript\" type=\"text/javascript\">");
        if (OutputStr.stringValue().equals("V")) {
          w.WriteStr("if confirm('La sessione &egrave; terminata.\nDesideri verificare la sessione appena provata?')\r\n");
          w.WriteStr("  top.location.search = '" + w.UrlFor(Glb.ITEM_HELP, "V" + SessionID + "U" + UserID) + "';\r\n");
          w.WriteStr("else\r\n");
          w.WriteStr("  top.close();");
        } else if (OutputStr.stringValue().equals("")) {
          w.WriteStr("alert('La sessione \\350 terminata. Ora il browser verr\\340 chiuso');");
          w.WriteStr("top.close();");
        }
        else
          w.WriteStr("top.location.assign('" + OutputStr.stringValue() + "');");
        w.WriteStr("</script>");
        w.WriteStr("</head>");
        w.WriteStr("</html>");
        HelpReqIdx = 1;
      }
    }
    else {
      // A "-R" suffix forces the session to be reloaded on the next CP event.
      if (Evn.indexOf("-R") != -1) {
        SessionID = 0;
        Evn = Evn.substring(0, Evn.length() - 2);
      }
      if (Evn.indexOf("\"") != -1) Evn = Evn.substring(0, Evn.indexOf("\""));
      if (Evn.indexOf("'") != -1) Evn = Evn.substring(0, Evn.indexOf("'"));
      w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
      w.WriteStr("<title>Help Window</title>");
      w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
      w.WriteStr("<frameset rows=\"32, *\">");
      w.WriteStr("<frame noresize scrolling=no frameborder=0 name=\"Control\" src=\"" + w.UrlFor(Glb.ITEM_HELP, "CP" + Evn) + "\">");
      w.WriteStr("<frame noresize frameborder=0 name=\"Application\" src=\"\">");
      w.WriteStr("</frameset></html>");
    }
  }

  /**
   * Loads session CheckSessID into RefDTTObj and RefSessID into this engine, marks differences and
   * renders the compare window; if either load fails RefDTTObj is cleared and each missing ID is
   * reported.
   */
  public void CheckDiff(WebEntryPoint w, int RefSessID, int CheckSessID) {
    MainFrm = w;
    RefDTTObj = new DTTEngine();
    RefDTTObj.Init(LEV_NONE, DTTMSG_NONE, false, false, false, w);
    RefDTTObj.InitDB(DB, DBClass);
    RefDTTObj.AddRequest(w);
    boolean flchk = RefDTTObj.LoadFromDB(CheckSessID);
    RefDTTObj.EndRequest();
    boolean flref = this.LoadFromDB(RefSessID);
    if (flref && flchk) {
      ComputeDiff(RefDTTObj, this);
      Render(w, "");
    } else {
      RefDTTObj = null;
      w.WriteStr("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
      w.WriteStr("<link rel=stylesheet type=\"text/css\" href=\"dtt.css\"></head>");
      w.WriteStr("<body>");
      if (!flchk) w.WriteStr("<b>Session " + CheckSessID + " not found.</b><br>");
      if (!flref) w.WriteStr("<b>Session " + RefSessID + " not found.</b><br>");
      w.WriteStr("</body></html>");
    }
    MainFrm = null;
  }

  /**
   * Pairs requests by ID; a request without a partner in RefSess stays unmarked.
   */
  public void ComputeDiff(DTTEngine RefSess, DTTEngine CheckSess) {
    ListIterator pos = CheckSess.Requests.listIterator();
    while (pos.hasNext()) {
      DTTRequest req = (DTTRequest) pos.next();
      DTTRequest chkreq = RefSess.GetRequest(req.ID + "");
      if (chkreq != null) req.CheckDiff(chkreq);
    }
  }

  /**
   * Loads the session into a temporary engine, then appends a CRLF and each request's GUID dump to
   * the file.
   */
  public void DumpGUIDsToFile(int SessID, String FileName)
  {
    DTTEngine TempDTTObj = new DTTEngine();
    TempDTTObj.Init(LEV_NONE, DTTMSG_NONE, false, false, false, MainFrm);
    TempDTTObj.InitDB(DB, DBClass);
    TempDTTObj.AddRequest(MainFrm);
    boolean flload = TempDTTObj.LoadFromDB(SessID);
    TempDTTObj.EndRequest();
    if (flload) {
      try {
        FileOutputStream outf = new FileOutputStream(FileName, true);
        outf.write("\r\n".getBytes());
        ListIterator pos = TempDTTObj.Requests.listIterator();
        while (pos.hasNext()) {
          DTTRequest req = (DTTRequest) pos.next();
          req.DumpGUIDsToFile(outf);
        }
        outf.close();
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * Stores the help page HTML on the open request; ignored between requests.
   */
  public void SetHelpSrc(String HTML) {
    if (AttRequest != null) AttRequest.HelpHTML = HTML;
  }

  // cmd is "VIS" or "COL" followed by the 36 character procedure GUID
  void ProcCommand(String cmd, WebEntryPoint w)
  {
    // E.g. VIS, a GUID and 12 toggle visibility of that procedure; a GUID not yet known gets an
    // entry that starts visible and collected, so the first toggle turns the flag off.
    String c = cmd.substring(0, 3);
    String g = cmd.substring(3, 39);
    DTTItem pr = (DTTItem) Procs.get(g);
    if (pr == null) {
      pr = new DTTItem();
      pr.Collect = true;
      pr.Visible = true;
      pr.ObjGuid = g;
      Procs.put(g, pr);
    }
    if (c.equals("VIS")) pr.Visible = !pr.Visible;
    if (c.equals("COL")) pr.Collect = !pr.Collect;
    // Settings are saved before being pushed to every stored request.
    SaveProcs(w);
    ListIterator pos = Requests.listIterator();
    while (pos.hasNext()) {
      DTTRequest r = (DTTRequest) pos.next();
      r.ProcCommand(cmd, Procs);
    }
  }

  /**
   * Rewrites dtt.ini with one line per procedure: GUID, a colon, then Y or N for Collect and for
   * Visible, e.g. a procedure not collected but visible ends in :NY.
   */
  void SaveProcs(WebEntryPoint w) {
    try {
      PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(w.RealPath + "/dtt.ini")));
      Iterator i = Procs.values().iterator();
      while (i.hasNext()) {
        DTTItem pr = (DTTItem) i.next();
        pw.println(pr.ObjGuid + ":" + (pr.Collect ? "Y" : "N") + (pr.Visible ? "Y" : "N"));
      }
      pw.close();
    } catch (IOException e) {
      System.err.println("[DTTEngine.SaveProcs] Cannot Save DTT setting in " + w.RealPath + "/dtt.ini" + ", error = " + e.getMessage());
    }
  }

  /**
   * Reads dtt.ini once per engine and only when RealPath is known; characters 37 and 38 (0-based)
   * are the Collect and Visible flags written by SaveProcs.
   */
  void LoadProcs(WebEntryPoint w) {
    if (!ProcLoaded && w.RealPath.length() > 0) {
      ProcLoaded = true;
      if (new File(w.RealPath + "/dtt.ini").exists()) {
        try {
          BufferedReader br = new BufferedReader(new FileReader(w.RealPath + "/dtt.ini"));
          while (br.ready()) {
            String s = br.readLine();
            if (s.length() > 36) {
              DTTItem pr = new DTTItem();
              pr.ObjGuid = s.substring(0, 36);
              pr.Collect = s.charAt(37) == 'Y';
              pr.Visible = s.charAt(38) == 'Y';
              Procs.put(pr.ObjGuid, pr);
            }
          }
          br.close();
        } catch (IOException e) {
          System.err.println("[DTTEngine.LoadProcs] Cannot Load DTT setting from " + w.RealPath + "/dtt.ini" + ", error = " + e.getMessage());
        }
      }
    }
  }

  /**
   * Turns every hidden or uncollected procedure back on, sending each stored request the same
   * toggle command ProcCommand would, then forgets all settings and rewrites dtt.ini with no
   * entries.
   */
  void ResetProcs(WebEntryPoint w) {
    Iterator i = Procs.values().iterator();
    while (i.hasNext()) {
      DTTItem pr = (DTTItem) i.next();
      if (!pr.Visible) {
        pr.Visible = true;
        ListIterator pos = Requests.listIterator();
        while (pos.hasNext()) {
          DTTRequest r = (DTTRequest) pos.next();
          r.ProcCommand("VIS" + pr.ObjGuid, Procs);
        }
      }
      if (!pr.Collect) {
        pr.Collect = true;
        ListIterator pos = Requests.listIterator();
        while (pos.hasNext()) {
          DTTRequest r = (DTTRequest) pos.next();
          r.ProcCommand("COL" + pr.ObjGuid, Procs);
        }
      }
    }
    Procs.clear();
    SaveProcs(w);
  }

  /**
   * True when no request is open or the open one has no items yet.
   */
  public boolean IsEmptyRequest() {
    if (AttRequest != null) return AttRequest.Items.size() == 0;
    else return true;
  }
}
