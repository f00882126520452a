/*
 * Loads runtime-configuration rows from the database, filtered by language, user, group and form,
 * and applies them to the application's command sets, commands, indicators, timers, visual styles,
 * constants, parameters, error messages, roles and forms. LoadRS fetches each RTCP_ source as a
 * cached rowset from the four filter values that GetWhereClause produces, and SearchObject puts
 * the rowset on an object's guid before its columns are copied. ConfigureMain has to run before
 * ConfigureRoles. SelectForm has to pick a form's cached RTCData before any of that form's
 * elements are configured. The class also builds SQL that lists, saves and counts translated
 * labels in the RTCU_ tables.
 */
package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDPreparedStatement;
import com.melretor.IDVariant;
import com.melretor.StringTokenizer;
import com.melretor.idre.CIDREObj;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

//
//-------------------------------------------------------------------------------
//     [Application Constructor:RTCEngine]
//-------------------------------------------------------------------------------
//
/**
*  Class RTCEngine
*
* This class builds an internal structure for each form.
* It reads the rtc data (once) for the form and builds an internal
* structure first with rtc data reasorted to simplify searches.
* This internal structure is cached.
* We will then configure each object in the form with this data.
*/
@SuppressWarnings({"unchecked","rawtypes"})
public class RTCEngine implements Serializable
{
 // Master switch. While it is false, SelectForm, the per-form Configure methods, the value-list
 // helpers, ConfigureRoles and the loading steps of ConfigureMain return without touching the
 // database. Constant lookups then work only if LoadRTCConst read a file.
 public boolean        Enabled = false;
 public IDConnection   DB;
 // Picks the SQL dialect branch in LoadRS, GetNvl, SqlRTCLabels and the label-saving builders. A
 // value of zero makes ConfigureMain return before it marks itself done, so a later call can still
 // run it.
 public int            DBClass;
 // Serves as the form filter for the Applications, Constants, ErrorMessages and Roles queries, and
 // as the parent that ConfigureParameters matches. ConfigureMain replaces it only when it is given
 // a non-empty guid.
 public String         AppGuid;
 public String         PrjGuid;
 // Owner of every configured object and of the DTTObj log. The no-argument constructor leaves it
 // null, so it has to be assigned before any method that logs or configures runs.
 WebEntryPoint         MainFrm;
 // Per-form RTCData kept in least-recently-used order. SelectForm moves a hit to the tail and
 // drops index 0 once the list grows past MAX_QUEUE.
 LinkedList            DataCache = new LinkedList();
 // Form data chosen by the last SelectForm. The Configure delegators and ReloadFields use it
 // without a null check, and ResetData clears it.
 private RTCData       AttData;
 // Constants keyed by upper-cased guid. ConfigureConstants or LoadRTCConst fill it, and
 // GetConstItem and ConfigureParameters read it.
 private HashMap       ConstCache = new HashMap();
 // Lists of constants keyed by their RTC_Parent text exactly as stored, each in rowset order.
 // PanelValueList and BookValueList copy these lists into controls.
 private HashMap       ValueListCache = new HashMap();
 // Set by ConfigureMain so that the configuration loads only once. ConfigureRoles refuses to run
 // until it is set, and ResetData clears it to force a full reload.
 private boolean       AlreadyInit = false;
 // True once LoadRTCConst has read at least one constant from the file. It lets GetConstItem and
 // ConfigureParameters work while Enabled is false.
 private boolean       ConstLoaded = false;
 // Cache bound checked after each insertion. Adding the 101st form drops the oldest one, so at
 // most 100 forms stay cached.
 static final int      MAX_QUEUE = 100;

 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:Constructor
 //-------------------------------------------------------------------------------
 //
 public RTCEngine(WebEntryPoint w)
 {MainFrm = w;}

 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:Constructor
 //-------------------------------------------------------------------------------
 //
 public RTCEngine()
 {}

 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:SelectForm
 //-------------------------------------------------------------------------------
 //
 public void SelectForm(String guid)
 {
   if (!Enabled)
      return;
   AttData = null;
   // Linear search of the cached forms by guid. j follows the position of the match so that the
   // entry can later be moved to the tail.
   ListIterator i = DataCache.listIterator();
   int j = -1;
   while (i.hasNext())
   {RTCData  data = (RTCData )i.next();
    j++;
    if (guid.equals(data.iGuid))
    {AttData = data;
     break;
    }
   }
   // Cache miss: a new RTCData is created, the connection is opened, and the data is loaded with
   // this form's four-value filter and appended as the newest entry. Example: with 100 forms
   // cached, the new entry makes 101 and the entry at index 0, used least recently, is removed.
   if (AttData == null)
   {
     MainFrm.DTTObj.AddMsg(3, guid, 125, "RTCEngine.SelectForm", "RTC: Loading form RTC data");
     AttData = new RTCData(this, guid);
     MainFrm.OpenConnection(DB);
     AttData.Load(GetWhereClause(guid));
     DataCache.add(AttData);
     if (DataCache.size() > MAX_QUEUE)
        DataCache.remove(0);
   }
   else
   {
     MainFrm.DTTObj.AddMsg(3, guid, 125, "RTCEngine.SelectForm", "RTC: Loading form RTC data from cache");
     // Cache hit: removing the entry and appending it again marks it as most recently used, so
     // eviction picks the form left unused the longest. Reset is then called on the reused data.
     DataCache.remove(j);
     DataCache.add(AttData);
     AttData.Reset();
   }
 }

 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:PanelValueList
 //-------------------------------------------------------------------------------
 //
 public boolean PanelValueList(IDPanel panel, int FldIdx, String ListGuid)
 {
  if (!Enabled)
     return false;
  try
  {
   // The value list comes from ValueListCache, which ConfigureConstants fills. An unknown list
   // guid gives null, and the method reports false without touching the panel.
   LinkedList list = GetValueList(ListGuid);
   if (list == null)
      return false;
   ListIterator i = list.listIterator();
   while (i.hasNext())
   {PVLItem pvl = (PVLItem )i.next();
    // Items are added in list order, which is the row order of the Constants rowset. Any exception
    // ends the loop and makes the method return false, possibly after some items were already
    // added.
    panel.SetValueListItem(FldIdx, pvl.Value, pvl.Name, pvl.Description, pvl.Image, pvl.VisIdx);
   }
   return true;
  }
  catch(Exception e)
  {}
  return false;
 }

 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:BookValueList
 //-------------------------------------------------------------------------------
 //
 public boolean BookValueList(CIDREObj book, int SpanIdx, String ListGuid)
 {
  if (!Enabled)
     return false;
  try
  {
   LinkedList list = GetValueList(ListGuid);
   if (list == null)
      return false;
   ListIterator i = list.listIterator();
   while (i.hasNext())
   {PVLItem pvl = (PVLItem )i.next();
    // Same copy as PanelValueList but into a book span, with the arguments in a different order.
    // The null fills the argument that constants have no value for.
    book.SetSpanValueListItem(SpanIdx, pvl.Name, pvl.Description, pvl.Value, null, pvl.Image, pvl.VisIdx);
   }
   return true;
  }
  catch(Exception e)
  {}
  return false;
 }

 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:ConfigureBook
 //-------------------------------------------------------------------------------
 //
 public void ConfigureBook(WebForm form, OBook book)
 {
   if (!Enabled)
      return;
   // SelectForm has to have been called for this form first, because AttData is used directly. The
   // book's first RTC guid is only used for the log entry.
   MainFrm.DTTObj.AddMsg(3, book.BookObj.GetRTCGuid(0), 126, "RTCEngine.ConfigureBook", "RTC: Configuring book " + form.Caption() + "." + book.BookObj.GetName());
   AttData.ConfigureBook(form, book, MainFrm);
 }

 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:ConfigureButtonBar
 //-------------------------------------------------------------------------------
 //
 public void ConfigureButtonBar(WebForm form, OButBar bar)
 {
   if (!Enabled)
      return;
   // The log caption is read from the frame at the bar's FrIndex, so the bar has to sit in a valid
   // frame. The configuration itself is done by AttData.
   MainFrm.DTTObj.AddMsg(3, bar.iGuid, 127, "RTCEngine.ConfigureButtonBar", "RTC: Configuring button bar " + form.Caption() + "." + form.Frames[bar.FrIndex].Caption);
   AttData.ConfigureButtonBar(form, bar, MainFrm);
 }

 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:ConfigureTree
 //-------------------------------------------------------------------------------
 //
 public void ConfigureTree(WebForm form, ATree tree)
 {
   if (!Enabled)
      return;
   // Same pattern as the button bar: the caption of the tree's frame goes into the log, then
   // AttData configures the tree.
   MainFrm.DTTObj.AddMsg(3, tree.iGuid, 128, "RTCEngine.ConfigureTree", "RTC: Configuring tree " + form.Caption() + "." + form.Frames[tree.FrIndex].Caption);
   AttData.ConfigureTree(form, tree, MainFrm);
 }

/**
 *	ConfigureGraph
 *	
 *	@param	form	form object
 *	@param	graph	graph element object
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureGraph
//-------------------------------------------------------------------------------
//
 public void ConfigureGraph(WebForm form, AGraph graph)
 {
   if (!Enabled)
      return;
   // A graph that is not in a frame has FrIndex -1, so its GraphCode is logged instead of a frame
   // caption and no frame lookup with -1 takes place.
   MainFrm.DTTObj.AddMsg(3, graph.iGuid, 129, "RTCEngine.ConfigureGraph", "RTC: Configuring graph " + form.Caption() + "." +
                        (graph.FrIndex != -1? form.Frames[graph.FrIndex].Caption : graph.GraphCode));
   AttData.ConfigureGraph(form, graph, MainFrm);
 }

/**
 *	ConfigureTabbed
 *	
 *	@param	form	form object
 *	@param	tabbed	tabbed element object
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureTabbed
//-------------------------------------------------------------------------------
//
 public void ConfigureTabbed(WebForm form, OTabView tabbed)
 {
   if (!Enabled)
      return;
   // The log uses the caption of the tabbed view's frame, then AttData applies the form's RTC rows
   // to it.
   MainFrm.DTTObj.AddMsg(3, tabbed.iGuid, 130, "RTCEngine.ConfigureTabbed", "RTC: Configuring tabbed " + form.Caption() + "." + form.Frames[tabbed.FrIndex].Caption);
   AttData.ConfigureTabbed(form, tabbed, MainFrm);
 }

/**
 *	ConfigurePanel
 *	
 *	@param	form	form object
 *	@param	panel	panel element object
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigurePanel
//-------------------------------------------------------------------------------
//
 public void ConfigurePanel(WebForm form, IDPanel panel)
 {
   if (!Enabled)
      return;
   // The panel supplies its own RTC guid and caption for the log entry, and AttData does the
   // configuring.
   MainFrm.DTTObj.AddMsg(3, panel.GetRTCGuid(-1, 0), 131, "RTCEngine.ConfigurePanel", "RTC: Configuring panel " + form.Caption() + "." + panel.GetDTTCaption());
   AttData.ConfigurePanel(form, panel, MainFrm);
 }

public void ConfigureSubForm(WebForm form, ASubForm subForm)
{
  if (!Enabled)
     return;
  // Logs with the same message code as ConfigurePanel and identifies the subform by its Code, not
  // by a frame caption.
  MainFrm.DTTObj.AddMsg(3, subForm.iGuid, 131, "RTCEngine.ConfigureSubForm", "RTC: Configuring SubForm " + subForm.Code);
  AttData.ConfigureSubForm(form, subForm, MainFrm);
}

/**
 *	ConfigureForm
 *	
 *	@param	form	form object
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureForm
//-------------------------------------------------------------------------------
//
 public void ConfigureForm(WebForm form)
 {
   if (!Enabled)
      return;
   // Form-level settings come from the same AttData that SelectForm chose for this form's guid.
   MainFrm.DTTObj.AddMsg(3, form.RTCGuid, 132, "RTCEngine.ConfigureForm", "RTC: Configuring form " + form.Caption());
   AttData.ConfigureForm(form, MainFrm);
 }

/**
 *	GetConst
 *	
 *	@param	guid			constant guid
 *	@param	defaultValue	default value
 *	@return	String
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:GetConst
//-------------------------------------------------------------------------------
//
 public String GetConst(String guid, String defaultValue)
 {
   // Delegates without HTML encoding.
   return GetConst(guid, defaultValue, false);
 }

 /**
 *	GetConst
 *	
 *	@param	guid			constant guid
 *	@param	defaultValue	default value
 *  @param  flEncode        indicates whether to treat the value as HTML
 *	@return	String
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:GetConst
//-------------------------------------------------------------------------------
//
public String GetConst(String guid, String defaultValue, boolean flEncode)
{
  // Wraps the default in an IDVariant so that a single lookup serves every type, then reads the
  // chosen value back as a string.
  return GetConst(guid, new IDVariant(defaultValue), flEncode).stringValue();
}

/**
 *	GetConst
 *	
 *	@param	guid			constant guid
 *	@param	defaultValue	default value
 *	@return	int
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:GetConst
//-------------------------------------------------------------------------------
//
 public int GetConst(String guid, int defaultValue)
 {
   return GetConst(guid, defaultValue, false);
 }

 /**
  *	GetConst
  *	
  *	@param	guid			constant guid
  *	@param	defaultValue	default value
  *  @param  flEncode        indicates whether to treat the value as HTML
  *	@return	int
  */
 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:GetConst
 //-------------------------------------------------------------------------------
 //
 public int GetConst(String guid, int defaultValue, boolean flEncode)
 {
   // Same lookup as the string overload. The value found, or the default, is converted with
   // intValue.
   return GetConst(guid, new IDVariant(defaultValue), flEncode).intValue();
 }

/**
 *	GetConst
 *	
 *	@param	guid			constant guid
 *	@param	defaultValue	default value
 *	@return	boolean
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:GetConst
//-------------------------------------------------------------------------------
//
 public boolean GetConst(String guid, boolean defaultValue)
 {
   return GetConst(guid, defaultValue, false);
 }

 /**
  *	GetConst
  *	
  *	@param	guid			constant guid
  *	@param	defaultValue	default value
  *  @param  flEncode        indicates whether to treat the value as HTML
  *	@return	boolean
  */
//
//-------------------------------------------------------------------------------
//     RTCEngine:GetConst
//-------------------------------------------------------------------------------
//
 public boolean GetConst(String guid, boolean defaultValue, boolean flEncode)
 {
   // Same lookup, read back with booleanValue.
   return GetConst(guid, new IDVariant(defaultValue), flEncode).booleanValue();
 }

/**
 *	GetConst
 *	
 *	@param	guid			constant guid
 *	@param	defaultValue	default value
 *	@return	IDVariant
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:GetConst
//-------------------------------------------------------------------------------
//
 public IDVariant GetConst(String guid, IDVariant defaultValue)
 {
   // Returns the cached IDVariant unencoded when the guid is found, or the given default
   // otherwise.
   return GetConst(guid, defaultValue, false);
 }

 /**
  *	GetConst
  *	
  *	@param	guid			constant guid
  *	@param	defaultValue	default value
  *  @param  flEncode        indicates whether to treat the value as HTML
  *	@return	IDVariant
  */
//
//-------------------------------------------------------------------------------
//     RTCEngine:GetConst
//-------------------------------------------------------------------------------
//
 public IDVariant GetConst(String guid, IDVariant defaultValue, boolean flEncode)
 {
  // A constant that is found replaces the default. The default is kept when the guid is missing,
  // or when the engine is disabled and no file constants were loaded.
  PVLItem pvl = GetConstItem(guid);
  if (pvl != null)
     defaultValue = pvl.Value;
  // Encoding applies to whichever value was chosen, so a default gets encoded too. Without
  // encoding, the very IDVariant stored in ConstCache is returned.
  return flEncode ? new IDVariant(Glb.HTMLEncode(defaultValue.stringValue(), true)) : defaultValue;					// return encoded value if requested
 }

/**
 *	GetConstName
 *	
 *	@param	guid			constant guid
 *	@param	defaultValue	default value
 *	@return	IDVariant
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:GetConstName
//-------------------------------------------------------------------------------
//
 public IDVariant GetConstName(String guid, IDVariant defaultValue)
 {
  // Returns the constant's display name rather than its value, wrapped in a new IDVariant. This
  // variant offers no HTML encoding.
  PVLItem pvl = GetConstItem(guid);
  if (pvl != null)
     return new IDVariant(pvl.Name);
  return defaultValue;
 }

 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:GetConstItem
 //-------------------------------------------------------------------------------
 //
 private PVLItem GetConstItem(String guid)
 {
   // Both loaders store keys upper-cased, so upper-casing the lookup makes guids match whatever
   // their case. A null guid would throw here.
   if (!Enabled && !ConstLoaded)
      return null;
   return (PVLItem )ConstCache.get(guid.toUpperCase());
 }

/**
 *	ConfigureMain
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureMain
//-------------------------------------------------------------------------------
//
 public void ConfigureMain()
 {
  // An empty guid keeps the current AppGuid.
  ConfigureMain("");
 }

/**
 *	ConfigureMain
 *	
 *	@param	guid	application guid
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureMain
//-------------------------------------------------------------------------------
//
 public void ConfigureMain(String guid)
 {
  // Runs once per engine until ResetData clears AlreadyInit. A DBClass of 0 returns without
  // setting the flag.
  if (AlreadyInit || DBClass == 0)
     return;
  if (guid.length() > 0)
     AppGuid = guid;
  if (Enabled)
  {
   // Order matters here. ConfigureApplication sets MenuType, which command sets and commands read
   // for accelerators, and ConfigureConstants fills ConstCache before ConfigureParameters reads
   // it. Command sets, commands, indicators and timers load with an empty guid, which becomes a
   // NULL form filter, while constants, error messages and parameters use AppGuid.
   MainFrm.OpenConnection(DB);
   ConfigureApplication();
   ConfigureVStyles();
   ConfigureCmdSets("");
   ConfigureCommands("");
   ConfigureIndicators("");
   ConfigureTimers("");
   ConfigureConstants(AppGuid);
   ConfigureErrorMessages(AppGuid);
   ConfigureParameters(AppGuid);
  }
  // Set even when Enabled is false. Enabling the engine later does not load anything until
  // ResetData clears the flag and calls ConfigureMain again.
  AlreadyInit = true;
 }

/**
 *	ConfigureApplication
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureApplication
//-------------------------------------------------------------------------------
//
 public void ConfigureApplication()
 {
   MainFrm.DTTObj.AddMsg(3, AppGuid, 133, "RTCEngine.ConfigureApplication", "RTC: Configuring application");
   try
   {
    // Only HelpFile and MenuType come from the Applications row. A missing row leaves both
    // unchanged, and a null rowset from a failed LoadRS throws and is logged as an error.
    IDCachedRowSet RS = LoadRS("Applications", GetWhereClause(AppGuid));
    if (SearchObject(RS, AppGuid))
    {
     MainFrm.HelpFile = RS.Get("RTC_HelpFile").stringValue();
     MainFrm.MenuType = RS.Get("RTC_MenuType").intValue();
    }
   }
   catch(Exception e)
   	{MainFrm.DTTObj.AddMsg(1, AppGuid, 134, "RTCEngine.ConfigureApplication", "RTC: Error while configuring application (Error = "+e.getMessage()+")");}
 }

/**
 *	ConfigureVStyles
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureVStyles
//-------------------------------------------------------------------------------
//
 public void ConfigureVStyles()
 {
   MainFrm.DTTObj.AddMsg(3, AppGuid, 135, "RTCEngine.ConfigureVStyles", "RTC: Configuring application visual styles");
   try
   {
    // All visual styles come from a single rowset, loaded with a NULL form filter.
    IDCachedRowSet RS = LoadRS("VStyles", GetWhereClause(""));
    // Index 0 of the style array is skipped. Every other style is found by guid, and its index
    // text is passed as the name that appears in the not-found message only when the guid is null.
    for (int i = 1; i < MainFrm.VisualStyleList.iVisAttrObj.length; i++)
    {VisAttrObj vs = MainFrm.VisualStyleList.iVisAttrObj[i];
     if (SearchObject(RS, vs.iGuid, Integer.toString(vs.Index)))
     {
      // Each column is applied only when it is non-empty, so a blank RTC cell keeps the style's
      // designed value instead of resetting it.
      if (RS.Get("RTC_Control").stringValue().length() > 0)
         vs.set_ControlType(RS.Get("RTC_Control").intValue());
      if (RS.Get("RTC_Offset1").stringValue().length() > 0)
         vs.set_RowOffset(RS.Get("RTC_Offset1").intValue());
      if (RS.Get("RTC_Offset2").stringValue().length() > 0)
         vs.set_HeaderOffset(RS.Get("RTC_Offset2").intValue());
      if (RS.Get("RTC_Cursor").stringValue().length() > 0)
      {
        String cursor = null;
       // Codes 2 to 13 map to CSS cursor names. Any other code, including 1, leaves cursor null,
       // and that null is still passed to set_Cursor.
       switch (RS.Get("RTC_Cursor").intValue())
       {
        case 	2  : cursor = "default"; break;
        case 	3  : cursor = "pointer"; break;
        case 	4  : cursor = "progress"; break;
        case 	5  : cursor = "wait"; break;
        case 	6  : cursor = "help"; break;
        case 	7  : cursor = "crosshair"; break;
        case 	8  : cursor = "move"; break;
        case 	9  : cursor = "e-resize"; break;
        case 	10 : cursor = "n-resize"; break;
        case 	11 : cursor = "ne-resize"; break;
        case 	12 : cursor = "sw-resize"; break;
        case 	13 : cursor = "text"; break;
       }
       vs.set_Cursor(cursor);
      }
      if (RS.Get("RTC_Mask").stringValue().length() > 0)
         vs.set_Mask(RS.Get("RTC_Mask").stringValue());
      if (RS.Get("RTC_FontCar1").stringValue().length() > 0)
         vs.set_LetterSpacing(RS.Get("RTC_FontCar1").intValue());
      if (RS.Get("RTC_FontCar2").stringValue().length() > 0)
         vs.set_WordSpacing(RS.Get("RTC_FontCar2").intValue());
      if (RS.Get("RTC_FontCar3").stringValue().length() > 0)
         vs.set_HorizontalScale(RS.Get("RTC_FontCar3").intValue());
      // Y/N columns edit single bits of a copy of iFlags: a present column first clears its bit,
      // then sets it again only for "Y". Example: flags 0x10000 with RTC_Password "N" become 0,
      // while a blank RTC_Password leaves the bit as it was.
      int fl = vs.iFlags;
      if (RS.Get("RTC_Password").stringValue().length() > 0)
         fl = (fl & ~0x10000)|(RS.Get("RTC_Password").stringValue().equals("Y") ? 0x10000 : 0);
      if (RS.Get("RTC_ShowDescr").stringValue().length() > 0)
         fl = (fl & ~0x40000)|(RS.Get("RTC_ShowDescr").stringValue().equals("Y") ? 0x40000 : 0);
      if (RS.Get("RTC_ShowImage").stringValue().length() > 0)
         fl = (fl & ~0x80000)|(RS.Get("RTC_ShowImage").stringValue().equals("Y") ? 0x80000 : 0);
      if (RS.Get("RTC_ShowValue").stringValue().length() > 0)
         fl = (fl & ~0x20000)|(RS.Get("RTC_ShowValue").stringValue().equals("Y") ? 0x20000 : 0);
      if (RS.Get("RTC_HyperLink").stringValue().length() > 0)
          fl = (fl & ~0x200000)|(RS.Get("RTC_HyperLink").stringValue().equals("Y") ? 0x200000 : 0);
      // The copy is written back once, after all five bits have been decided.
      vs.iFlags = fl;
      // Numbered columns map to numbered slots: suffix j is passed as the slot index, so
      // RTC_Align2 sets alignment slot 2 and RTC_Border6 sets border slot 6. Alignment uses three
      // slots; borders and fonts use six each.
      for (int j = 1; j <= 3; j++)
          if (RS.Get("RTC_Align"+j).stringValue().length() > 0)
             vs.set_Alignment(j, RS.Get("RTC_Align"+j).intValue());
      for (int j = 1; j <= 6; j++)
          if (RS.Get("RTC_Border"+j).stringValue().length() > 0)
             vs.set_BorderType(j, RS.Get("RTC_Border"+j).intValue());
      for (int j = 1; j <= 6; j++)
          if (RS.Get("RTC_Font"+j).stringValue().length() > 0)
             vs.set_Font(j, RS.Get("RTC_Font"+j).stringValue());
      // Each of the 23 colour slots has four columns of its own (colour, gradient colour, gradient
      // direction and opacity), and each is tested separately for blankness.
      for (int j = 1; j <= 23; j++)
      {
          if (RS.Get("RTC_Color"+j).stringValue().length() > 0)
             vs.set_Color(j, RS.Get("RTC_Color"+j).intValue());
          if (RS.Get("RTC_GradCol"+j).stringValue().length() > 0)
             vs.set_GradCol(j, RS.Get("RTC_GradCol"+j).intValue());
          if (RS.Get("RTC_GradDir"+j).stringValue().length() > 0)
             vs.set_GradDir(j, RS.Get("RTC_GradDir"+j).intValue());
          if (RS.Get("RTC_Opacity"+j).stringValue().length() > 0)
             vs.set_Opacity(j, RS.Get("RTC_Opacity"+j).intValue());
      }
      // Four custom-border slots, each with colour, width, type and padding columns, all skipped
      // when blank.
      for (int j = 1; j <= 4; j++)
      {
          if (RS.Get("RTC_CBorCol"+j).stringValue().length() > 0)
             vs.set_CBorColor(j, RS.Get("RTC_CBorCol"+j).intValue());
          if (RS.Get("RTC_CBorWidth"+j).stringValue().length() > 0)
             vs.set_CBorWidth(j, RS.Get("RTC_CBorWidth"+j).intValue());
          if (RS.Get("RTC_CBorTyp"+j).stringValue().length() > 0)
             vs.set_CBorType(j, RS.Get("RTC_CBorTyp"+j).intValue());
          if (RS.Get("RTC_CBorPad"+j).stringValue().length() > 0)
             vs.set_CBorPadding(j, RS.Get("RTC_CBorPad"+j).intValue());
      }
     }
    }
   }
   catch(Exception e)
  	{MainFrm.DTTObj.AddMsg(3, AppGuid, 136, "RTCEngine.ConfigureVStyles", "RTC: Error while configuring visual styles (Error = "+e.getMessage()+")");}
 }

/**
 *	ConfigureCmdSets
 *	
 *	@param	guid	form guid
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureCmdSets
//-------------------------------------------------------------------------------
//
 public void ConfigureCmdSets(String guid)
 {int i = 0;
   MainFrm.DTTObj.AddMsg(3, guid, 133, "RTCEngine.ConfigureCmdSets", "RTC: Configuring application command sets");
   try
   {
    // Command sets are filtered by the given guid, which ConfigureMain passes empty and so
    // produces a NULL form filter. Button bars are loaded only to silence not-found messages for
    // their sets.
    IDCachedRowSet RS = LoadRS("CmdSets", GetWhereClause(guid));
    IDCachedRowSet RSButBar = LoadRS("ButtonBars", GetWhereClause(""));
    // Slots are scanned from index 1, and empty slots are skipped.
    for (i = 1; i < MainFrm.CmdObj.CmdSets.length; i++)
    {
     if  (MainFrm.CmdObj.CmdSets[i] == null)
          continue;
     // The search runs without its own message so that sets which are really button bars can be
     // excused below.
     if (!SearchObject(RS, MainFrm.CmdObj.CmdSets[i].iGuid, null, false))
     {boolean IsButtonBar = false;
      // The button-bar rowset is rewound and scanned from the top for every unmatched set, so the
      // cost grows with sets times bars.
      RSButBar.MoveFirst();
      while (!RSButBar.EOF())                                    // No not-found message for command sets belonging to a button bar
      {if (RSButBar.Get("RTC_Guid").stringValue().equals(MainFrm.CmdObj.CmdSets[i].iGuid))
	     {
		    IsButtonBar = true;
          break;
		  }
        RSButBar.MoveNext();
      }
      if (!IsButtonBar)
   	  	{
	       // The message mirrors SearchObject's: an error naming the guid, or a level-2 message
	       // naming the caption when the set has no guid.
	       if(MainFrm.CmdObj.CmdSets[i].iGuid != null)
	  		  MainFrm.DTTObj.AddMsg(1, MainFrm.CmdObj.CmdSets[i].iGuid, 123, "RTCEngine.SearchObject", "RTC: Object " + MainFrm.CmdObj.CmdSets[i].iGuid + " not found");
	  	   else
	  		   MainFrm.DTTObj.AddMsg(2, MainFrm.CmdObj.CmdSets[i].iGuid, 123, "RTCEngine.SearchObject", "RTC: Object " + MainFrm.CmdObj.CmdSets[i].Caption + " not found");
   	  	}
      continue;
     }
     // A found row overwrites every listed property, with no blank-column checks as in
     // ConfigureVStyles. Y/N columns are true only for the exact text "Y".
     MainFrm.CmdObj.CmdSets[i].set_bCaption(RS.Get("RTC_Name").stringValue());
     MainFrm.CmdObj.CmdSets[i].set_bToolTip(RS.Get("RTC_Description").stringValue());
     MainFrm.CmdObj.CmdSets[i].set_bVisible(0, RS.Get("RTC_Visible").stringValue().equals("Y"));
     MainFrm.CmdObj.CmdSets[i].set_bEnabled(0, RS.Get("RTC_Enabled").stringValue().equals("Y"));
     MainFrm.CmdObj.CmdSets[i].IsToolbar   = RS.Get("RTC_Toolbar").stringValue().equals("Y");
     MainFrm.CmdObj.CmdSets[i].IsMenu      = RS.Get("RTC_Menubar").stringValue().equals("Y");
     MainFrm.CmdObj.CmdSets[i].ShowNames   = RS.Get("RTC_Toolnames").stringValue().equals("Y");
     MainFrm.CmdObj.CmdSets[i].Expanded    = RS.Get("RTC_Expanded").stringValue().equals("Y");
     MainFrm.CmdObj.CmdSets[i].set_bImage(RS.Get("RTC_Icon").stringValue());
     // The accelerator is kept only when MenuType is 3, as ConfigureApplication sets it; for any
     // other menu type it is cleared to null.
     MainFrm.CmdObj.CmdSets[i].Accell      = MainFrm.MenuType == 3? RS.Get("RTC_Accel").stringValue() : null;
     MainFrm.CmdObj.CmdSets[i].CanDrag	   = RS.Get("RTC_CanDrag").stringValue().equals("Y");
     MainFrm.CmdObj.CmdSets[i].CanDrop 	   = RS.Get("RTC_CanDrop").stringValue().equals("Y");
    }
    // Command lines that stand for command sets take the same columns from the CmdSets rowset.
    // They are found by guid, with the caption used in messages.
    for (i = 1; i < MainFrm.CmdObj.CmdLin.length; i++)
    {
     if  (MainFrm.CmdObj.CmdLin[i] == null)
          continue;
     if (MainFrm.CmdObj.CmdLin[i].IsCmdSet && SearchObject(RS, MainFrm.CmdObj.CmdLin[i].iGuid, MainFrm.CmdObj.CmdLin[i].Caption))
     {
      MainFrm.CmdObj.CmdLin[i].set_bCaption(RS.Get("RTC_Name").stringValue());
      MainFrm.CmdObj.CmdLin[i].set_bToolTip(RS.Get("RTC_Description").stringValue());
      MainFrm.CmdObj.CmdLin[i].set_bVisible(0, RS.Get("RTC_Visible").stringValue().equals("Y"));
      MainFrm.CmdObj.CmdLin[i].set_bEnabled(0, RS.Get("RTC_Enabled").stringValue().equals("Y"));
      MainFrm.CmdObj.CmdLin[i].IsToolbar   = RS.Get("RTC_Toolbar").stringValue().equals("Y");
      MainFrm.CmdObj.CmdLin[i].IsMenu      = RS.Get("RTC_Menubar").stringValue().equals("Y");
      MainFrm.CmdObj.CmdLin[i].ShowNames   = RS.Get("RTC_Toolnames").stringValue().equals("Y");
      MainFrm.CmdObj.CmdLin[i].Expanded    = RS.Get("RTC_Expanded").stringValue().equals("Y");
      MainFrm.CmdObj.CmdLin[i].set_bImage(RS.Get("RTC_Icon").stringValue());
	  MainFrm.CmdObj.CmdLin[i].Accell      = MainFrm.MenuType == 3? RS.Get("RTC_Accel").stringValue() : null;
      MainFrm.CmdObj.CmdLin[i].CanDrag	   = RS.Get("RTC_CanDrag").stringValue().equals("Y");
      MainFrm.CmdObj.CmdLin[i].CanDrop 	   = RS.Get("RTC_CanDrop").stringValue().equals("Y");
     }
    }
   }
   catch(Exception e)
   	{MainFrm.DTTObj.AddMsg(1, guid, 134, "RTCEngine.ConfigureCmdSets", "RTC: Error while configuring command sets (Error = "+e.getMessage()+")");}
 }

/**
 *	ConfigureCommands
 *	
 *	@param	guid	form guid
 */
 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:ConfigureCommands
 //-------------------------------------------------------------------------------
 //
 public void ConfigureCommands(String guid)
 {int i = 0;
   MainFrm.DTTObj.AddMsg(3, guid, 135, "RTCEngine.ConfigureCommands", "RTC: Configuring application commands");
   try
   {
    // Commands use the same filter as command sets, with the guid passed in by the caller.
    IDCachedRowSet RS = LoadRS("Commands", GetWhereClause(guid));
    for (i = 1; i < MainFrm.CmdObj.CmdLin.length; i++)
    {
     if  (MainFrm.CmdObj.CmdLin[i] == null)
          continue;
     // Only entries that are not command sets are matched here; ConfigureCmdSets handles the
     // command-set lines.
     if (!MainFrm.CmdObj.CmdLin[i].IsCmdSet && SearchObject(RS, MainFrm.CmdObj.CmdLin[i].iGuid, MainFrm.CmdObj.CmdLin[i].Caption))
     {
      // An entry with an empty caption takes only RTC_Visible. Entries with a caption take every
      // column below.
      if(MainFrm.CmdObj.CmdLin[i].Caption.length() == 0)
      {
         MainFrm.CmdObj.CmdLin[i].set_bVisible(0, RS.Get("RTC_Visible").stringValue().equals("Y"));
      }
      else
      {
         MainFrm.CmdObj.CmdLin[i].set_bCaption(RS.Get("RTC_Name").stringValue());
         MainFrm.CmdObj.CmdLin[i].set_bToolTip(RS.Get("RTC_Description").stringValue());
         // The icon is replaced, trimmed, only when the column is non-empty, so a blank cell keeps
         // the designed image.
         if(RS.Get("RTC_Icon").stringValue().length() > 0)
         	MainFrm.CmdObj.CmdLin[i].set_bImage(RS.Get("RTC_Icon").stringValue().trim());
         MainFrm.CmdObj.CmdLin[i].set_bToolName(RS.Get("RTC_ToolName").stringValue());
         MainFrm.CmdObj.CmdLin[i].set_bVisible(0, RS.Get("RTC_Visible").stringValue().equals("Y"));
         MainFrm.CmdObj.CmdLin[i].set_bEnabled(0, RS.Get("RTC_Enabled").stringValue().equals("Y"));
         MainFrm.CmdObj.CmdLin[i].RequireConfirmation = RS.Get("RTC_ReqConf").stringValue().equals("Y");
         MainFrm.CmdObj.CmdLin[i].IsToolbar   = RS.Get("RTC_Toolbar").stringValue().equals("Y");
         MainFrm.CmdObj.CmdLin[i].IsMenu      = RS.Get("RTC_Menubar").stringValue().equals("Y");
         MainFrm.CmdObj.CmdLin[i].set_bChecked(0, RS.Get("RTC_Checked").stringValue().equals("Y"));
         MainFrm.CmdObj.CmdLin[i].UseHilight  = RS.Get("RTC_Hilight").stringValue().equals("Y");
         MainFrm.CmdObj.CmdLin[i].Accell      = MainFrm.MenuType == 3? RS.Get("RTC_Accel").stringValue() : null;
         // Shift adds 1 and Ctrl adds 2 to a modifier code, and each unit of that code moves the
         // key number by 12. Example: RTC_FKey 5 with Ctrl only gives 5 + 2*12 = 29, and with
         // Shift and Ctrl it gives 5 + 3*12 = 41.
         int io  = (RS.Get("RTC_Fkshift").stringValue().equals("Y")? 1 : 0) +
              (RS.Get("RTC_Fkctrl").stringValue().equals("Y")? 2 : 0);
         MainFrm.CmdObj.CmdLin[i].FKNum        = RS.Get("RTC_FKey").intValue()+(io*12);
         // An empty command code becomes null rather than an empty string.
         MainFrm.CmdObj.CmdLin[i].CmdCode      = RS.Get("RTC_CmdCode").stringValue().length() > 0? RS.Get("RTC_CmdCode").stringValue() : null;
      }
     }
    }
   }
   catch(Exception e)
  	{MainFrm.DTTObj.AddMsg(3, guid, 136, "RTCEngine.ConfigureCommands", "RTC: Error while configuring commands (Error = "+e.getMessage()+")");}
 }

/**
 *	ConfigureIndicators
 *	
 *	@param	guid	form guid
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureIndicators
//-------------------------------------------------------------------------------
//
 public void ConfigureIndicators(String guid)
 {int i = 0;
   MainFrm.DTTObj.AddMsg(3, guid, 137, "RTCEngine.ConfigureIndicators", "RTC: Configuring application indicators");
   try
   {
    IDCachedRowSet RS = LoadRS("Indicators", GetWhereClause(guid));
    for (i = 1; i < MainFrm.IndObj.Indicators.length; i++)
    {
     if  (MainFrm.IndObj.Indicators[i] == null)
          continue;
     // Indicators are matched by guid, and the indicator Code appears in not-found messages.
     if (SearchObject(RS, MainFrm.IndObj.Indicators[i].iGuid, MainFrm.IndObj.Indicators[i].Code))
     {
      MainFrm.IndObj.Indicators[i].ToolTip = RS.Get("RTC_Description").stringValue();
      MainFrm.IndObj.Indicators[i].set_bImage(0, RS.Get("RTC_Icon").stringValue());
      MainFrm.IndObj.Indicators[i].set_bVisible(0, RS.Get("RTC_Visible").stringValue().equals("Y"));
      MainFrm.IndObj.Indicators[i].set_bEnabled(0, RS.Get("RTC_Enabled").stringValue().equals("Y"));
      MainFrm.IndObj.Indicators[i].Style       = RS.Get("RTC_Style").intValue();
      MainFrm.IndObj.Indicators[i].Width       = RS.Get("RTC_Width").intValue();
      MainFrm.IndObj.Indicators[i].Alignment   = RS.Get("RTC_Alignment").intValue();
      // RTC_WType 1 overrides the width just read from RTC_Width with 1.
      if (RS.Get("RTC_WType").intValue() == 1)
          MainFrm.IndObj.Indicators[i].Width = 1;
     }
    }
   }
   catch(Exception e)
  	{MainFrm.DTTObj.AddMsg(3, guid, 138, "RTCEngine.ConfigureIndicators", "RTC: Error while configuring indicators (Error = "+e.getMessage()+")");}
 }

 /**
 *	ConfigureTimers
 *	
 *	@param	guid	form guid
 */
 //
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureTimers
//-------------------------------------------------------------------------------
//
 public void ConfigureTimers(String guid)
 {int i = 0;
   MainFrm.DTTObj.AddMsg(3, guid, 139, "RTCEngine.ConfigureTimers", "RTC: Configuring application timers");
   try
   {
    IDCachedRowSet RS = LoadRS("Timers", GetWhereClause(guid));
    for (i = 1; i < MainFrm.TimerObj.Timers.length; i++)
    {
     if  (MainFrm.TimerObj.Timers[i] == null)
          continue;
     if (SearchObject(RS, MainFrm.TimerObj.Timers[i].iGuid, MainFrm.TimerObj.Timers[i].Code))
     {
      // RTC_UM picks the unit. Code 1 stores milliseconds and zeroes Interval; codes 2 to 5 store
      // seconds in Interval and zero MilliSec. Example: RTC_UM 3 with RTC_Interval 5 gives
      // Interval 300. Any other code leaves both fields as they were.
      switch (RS.Get("RTC_UM").intValue())
      {
       case 1: MainFrm.TimerObj.Timers[i].MilliSec = RS.Get("RTC_Interval").intValue();   // milliseconds
               MainFrm.TimerObj.Timers[i].Interval = 0;
             break;
       case 2: MainFrm.TimerObj.Timers[i].Interval = RS.Get("RTC_Interval").intValue();   // seconds
               MainFrm.TimerObj.Timers[i].MilliSec = 0;
             break;
       case 3: MainFrm.TimerObj.Timers[i].Interval = RS.Get("RTC_Interval").intValue()*60;   // minutes
               MainFrm.TimerObj.Timers[i].MilliSec = 0;
             break;
       case 4: MainFrm.TimerObj.Timers[i].Interval = RS.Get("RTC_Interval").intValue()*3600;   // hours
               MainFrm.TimerObj.Timers[i].MilliSec = 0;
             break;
       case 5: MainFrm.TimerObj.Timers[i].Interval = RS.Get("RTC_Interval").intValue()*86400;   // days
               MainFrm.TimerObj.Timers[i].MilliSec = 0;
             break;
      }
      // The tick count and the enabled and permanent flags are applied whatever the unit code.
      MainFrm.TimerObj.Timers[i].NumTicks   = RS.Get("RTC_Ticks").intValue();
      MainFrm.TimerObj.Timers[i].set_bEnabled(RS.Get("RTC_Enabled").stringValue().equals("Y"));
      MainFrm.TimerObj.Timers[i].set_bPermanent(RS.Get("RTC_Permanent").stringValue().equals("Y"));
     }
    }
   }
   catch(Exception e)
  	{MainFrm.DTTObj.AddMsg(3, guid, 140, "RTCEngine.ConfigureTimers", "RTC: Error while configuring timers (Error = "+e.getMessage()+")");}
 }

/**
 *	ConfigureConstants
 *	
 *	@param	guid	form guid
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureConstants
//-------------------------------------------------------------------------------
//
 public void ConfigureConstants(String guid)
 {String   vls = "";
  // vls holds the parent of the list being built and vlc that list. Because vls starts empty, the
  // first non-empty parent opens a new list.
  LinkedList vlc = new LinkedList();
  MainFrm.DTTObj.AddMsg(3, guid, 141, "RTCEngine.ConfigureConstants", "RTC: Configuring application constants");
  // The cache is emptied before loading, so constants read from rtcconst.ini give way to database
  // ones. ValueListCache is not cleared; each list is replaced as its parent's rows are read
  // again.
  ConstCache.clear();
  // Loaded outside the try block. A failed LoadRS returns null, the first EOF call inside the try
  // then throws, and the failure is logged.
  IDCachedRowSet RS = LoadRS("Constants", GetWhereClause(guid));
  try
  {
   while (!RS.EOF())
   {IDVariant value;
    PVLItem pvl = new PVLItem();
    // RTC_IsNull "Y" gives an empty IDVariant whatever value is stored.
    if (RS.Get("RTC_IsNull").stringValue().equals("Y"))
       value = new IDVariant();
    else
     {
      value = RS.Get("RTC_Value");
      // RTC_DataType chooses the IDVariant type that the loaded value is converted to, in place.
      // Types 3 and 4 share a target, 6 to 8 share another, 1 and 11 share a third, and unlisted
      // types keep the type they were loaded with.
      switch(RS.Get("RTC_DataType").intValue())
      {
       case 1:
            value.changeType(1);
            break;
       case 2:
            value.changeType(2);
            break;
       case 3:
            value.changeType(4);
            break;
       case 4:
            value.changeType(4);
            break;
       case 6:
       case 7:
       case 8:
            value.changeType(3);
            break;
       case 11:
            value.changeType(1);
            break;
      }
     }
    pvl.Value = value;
    pvl.Description = RS.Get("RTC_Description").stringValue();
    pvl.Image = RS.Get("RTC_Icon").stringValue();
    pvl.Name = RS.Get("RTC_Name").stringValue();
    pvl.iGuid = RS.Get("RTC_Guid").stringValue();
    pvl.Parent = RS.Get("RTC_Parent").stringValue();
    // A visual style name is resolved to its index. A result of 0 or less keeps the item's default
    // VisIdx.
    if (RS.Get("RTC_VStyle").stringValue().length() > 0)
    {
     int vs = MainFrm.VisualStyleList.GetVS(RS.Get("RTC_VStyle").stringValue());
     if  (vs > 0)
          pvl.VisIdx = vs;
    }
    // Every constant goes into ConstCache under its upper-cased guid, whether or not it belongs to
    // a value list. A later row with the same guid replaces the earlier one.
    ConstCache.put(pvl.iGuid.toUpperCase(), pvl);
    // Value lists are built from runs of consecutive rows sharing a parent, so rows have to arrive
    // grouped by parent. Example: parents A, A, B, A give list A with two items, then list B, then
    // a new list A holding only the last item, which replaces the first list in ValueListCache.
    if (RS.Get("RTC_Parent").stringValue().length() > 0)
    {
     if (!RS.Get("RTC_Parent").stringValue().equals(vls))
     {
      vls = RS.Get("RTC_Parent").stringValue();
      vlc = new LinkedList();
      ValueListCache.put(vls, vlc);
     }
     vlc.add(pvl);
    }
    RS.MoveNext();
   }
  }
  catch(Exception e)
	{MainFrm.DTTObj.AddMsg(3, guid, 142, "RTCEngine.ConfigureConstants", "RTC: Error while configuring constants (Error = "+e.getMessage()+")");}
 }

 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:LoadRTCConst
 //-------------------------------------------------------------------------------
 //
 /** This method loads RTCCONST database objects from 'rtcconst.ini' file.
  */
 public void LoadRTCConst()
 {
   // Skipped when constants are already cached from the database or from an earlier load.
   if(ConstCache.size() > 0 || ConstLoaded)
     return;
   try
   {
     // rtcconst.ini is read from the application's RealPath. A missing or unreadable file raises
     // an IOException that is ignored, leaving the engine without file constants.
     BufferedReader br = new BufferedReader(new FileReader(MainFrm.RealPath + "/rtcconst.ini"));
     while(br.ready())
     {
       String    line = br.readLine();
       // Each useful line holds a 36-character guid, one character that is skipped whatever it is,
       // then the text. Example: a guid followed by "=Hello" stores "Hello", while a line of
       // exactly 36 or 37 characters stores a null value.
       if(line.length() >= 36 && line.charAt(0) != '/')	// Ignore lines without guids and lines starting with '/'
       {
         PVLItem   pvl = new PVLItem();
         pvl.iGuid = line.substring(0, 36);
         if(line.length() > 36 + 1)
             pvl.Value = new IDVariant(line.substring(36 + 1));	// Extract the text value
         else
             pvl.Value = new IDVariant();	// Null value if no text following the guid
         ConstCache.put(pvl.iGuid.toUpperCase(), pvl);	// Using uppercase keys, as in ConfigureConstants
         ConstLoaded = true;								// if at least one constant was loaded
       }
     }
     br.close();
     if(ConstLoaded)
       MainFrm.DTTObj.AddMsg(3, "", 100, "RTCEngine.LoadRTCConst", "RTC Constants loaded from " + MainFrm.RealPath + "/rtcconst.ini");
   }
   catch(IOException e)
   { ; }
 }

 //
 //-------------------------------------------------------------------------------
 //     RTCEngine:ConfigureParameters
 //-------------------------------------------------------------------------------
 //
 public void ConfigureParameters(String guid)
 {
  // Runs when the engine is enabled, or when constants came from the file.
  if (!Enabled && !ConstLoaded)
     return;
  // Every cached constant is visited in hash order. Only those whose Parent equals guid exactly
  // are treated as parameters, and each is dispatched by its Name.
  Iterator i = ConstCache.values().iterator();
  while (i.hasNext())
  {
   PVLItem pvl = (PVLItem )i.next();
   if (!pvl.Parent.equals(guid))
      continue;

   // Yes/no parameters are true only for the exact text "YES"; any other text, "yes" included,
   // gives false.
   if (pvl.Name.equals("InfoMessages"))
   {
       MainFrm.ParamsObj().InfoMessages = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("_ICD_ActImgWidth"))
   {
      MainFrm.ParamsObj().ActImgWidth = pvl.Value.intValue();
   }
   else if (pvl.Name.equals("_ICD_AutoDynRows"))
   {
      MainFrm.ParamsObj().AutoDynRows = pvl.Value.intValue();
   }
   else if (pvl.Name.equals("UseIDTag"))
   {
      MainFrm.ParamsObj().UseIDTag = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("_ICD_DefaultCurrencyMask"))
   {
      MainFrm.ParamsObj().DefaultCurrencyMask = pvl.Value.stringValue();
   }
   else if (pvl.Name.equals("_ICD_DefaultFloatMask"))
   {
      MainFrm.ParamsObj().DefaultFloatMask = pvl.Value.stringValue();
   }
   else if (pvl.Name.equals("_ICD_DefaultDateMask"))
   {
      MainFrm.ParamsObj().DefaultDateMask = pvl.Value.stringValue();
   }
   else if (pvl.Name.equals("_ICD_DefaultTimeMask"))
   {
      MainFrm.ParamsObj().DefaultTimeMask = pvl.Value.stringValue();
   }
   else if (pvl.Name.equals("UseRD"))
   {
      MainFrm.ParamsObj().UseRD = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("PanelNewInsertMode"))
   {
      // Panel flags are only ever ORed in. "YES" sets 0x200, while any other value leaves
      // GlbPanelFlags as it was rather than clearing the bit; PanelsUseTab, PanelsSortAlways and
      // PanelFreezeWhenHidden follow the same rule.
      if(pvl.Value.stringValue().equals("YES"))
         MainFrm.GlbPanelFlags |= 0x200;
   }
   else if (pvl.Name.equals("_ICD_HELPFEATURES"))
   {
      MainFrm.ParamsObj().HelpFeatures = pvl.Value.stringValue();
   }
   else if (pvl.Name.equals("UseDoubleClick"))
   {
         MainFrm.ParamsObj().UseDoubleClick = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("UseFK"))
   {
         MainFrm.ParamsObj().UseFK = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("PanelsUseTab"))
   {
        if(pvl.Value.stringValue().equals("YES"))
           MainFrm.GlbPanelFlags |= 0x4000;
   }
   else if (pvl.Name.equals("PanelsSortAlways"))
   {
        if(pvl.Value.stringValue().equals("YES"))
           MainFrm.GlbPanelFlags |= 0x1000;
   }
   else if (pvl.Name.equals("PanelsLikeSearch"))
   {
         MainFrm.ParamsObj().PanelsLikeSearch = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("EnablePanelMultiSelection"))
   {
       MainFrm.ParamsObj().EnablePanelMultiSelection = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("ActivePanelMultiSelection"))
   {
       MainFrm.ParamsObj().ActivePanelMultiSelection = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("ShowPanelMultiSelection"))
   {
       MainFrm.ParamsObj().ShowPanelMultiSelection = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("_ICD_MAINCAPTION"))
   {
       ; // not handled here
   }
   else if (pvl.Name.equals("ShowDisabledFieldActivator"))
   {
       MainFrm.ParamsObj().ShowDisabledFieldActivator = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("ConvertNullToValue"))
   {
     // Sets a static field of IDVariant, so the change reaches every IDVariant user, not only this
     // application's parameter object.
     IDVariant.ConvertNullToValue = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("HtmlConstraints"))
   {
     // Any value other than "NONE" gives 1.
     MainFrm.ParamsObj().HtmlConstraints = pvl.Value.stringValue().equals("NONE") ? 0 : 1;
   }
   else if (pvl.Name.equals("UseCollapsableFrames"))
   {
     MainFrm.ParamsObj().UseCollapsableFrames = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("_ICD_PanelCommandMask"))
   {
      MainFrm.ParamsObj().PanelCommandMask = pvl.Value.intValue();
   }
   else if (pvl.Name.equals("_ICD_PanelExtendedCommandMask"))
   {
      MainFrm.ParamsObj().PanelExtendedCommandMask = pvl.Value.intValue();
   }
   else if (pvl.Name.equals("ShowRD"))
   {
      MainFrm.ParamsObj().ShowRD = pvl.Value.stringValue().equals("YES");
   }
   else if (pvl.Name.equals("AutoSaveType"))
   {
     MainFrm.ParamsObj().AutoSaveType = pvl.Value.stringValue();
   }
   else if (pvl.Name.equals("_ICD_LOGOFF_URL"))
   {
     // The logoff and welcome URLs go through setters on MainFrm instead of fields of ParamsObj.
     MainFrm.set_LogoffURL(pvl.Value.stringValue());
   }
   else if (pvl.Name.equals("_ICD_WELCOME_URL"))
   {
     MainFrm.set_WelcomeUrl(pvl.Value.stringValue());
   }
   else if (pvl.Name.equals("ShowFieldImageInValue"))
   {
     MainFrm.ParamsObj().ShowFieldImageInValue = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("_ICD_PanelEditInsertErrorMode"))
   {
      MainFrm.ParamsObj().EditInsErrorMode = pvl.Value.intValue();
   }
   else if(pvl.Name.equals("_ICD_PanelEditUpdateErrorMode"))
   {
      MainFrm.ParamsObj().EditUpdErrorMode = pvl.Value.intValue();
   }
   else if(pvl.Name.equals("_ICD_PanelFinalInsertErrorMode"))
   {
      MainFrm.ParamsObj().FinalInsErrorMode = pvl.Value.intValue();
   }
   else if(pvl.Name.equals("_ICD_PanelFinalUpdateErrorMode"))
   {
      MainFrm.ParamsObj().FinalUpdErrorMode = pvl.Value.intValue();
   }
   else if(pvl.Name.equals("UseDecimalDot"))
   {
        MainFrm.ParamsObj().UseDecimalDot = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("UseFastRowSelector"))
   {
        MainFrm.ParamsObj().UseFastRowSelector = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("TruePopup"))
   {
        MainFrm.ParamsObj().TruePopup = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("_ICD_UseSmallIcon"))
   {
        MainFrm.ParamsObj().UseSmallIcon = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("UseClientMask"))
   {
        MainFrm.ParamsObj().UseClientMask = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("PanelQBEEmpty"))
   {
     MainFrm.ParamsObj().PanelQBEEmpty = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("PanelConfirmDelete"))
   {
      MainFrm.ParamsObj().PanelConfirmDelete = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("PanelFreezeWhenHidden"))
   {
        if(pvl.Value.stringValue().equals("YES"))
           MainFrm.GlbPanelFlags |= 0x100;
   }
   else if(pvl.Name.equals("PanelIsLockable"))
   {
      MainFrm.ParamsObj().PanelIsLockable = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("ChangeRowDelay"))
   {
      MainFrm.ParamsObj().ChangeRowDelay = pvl.Value.intValue();
   }
   else if(pvl.Name.equals("SmartLookupIcon"))
   {
     MainFrm.ParamsObj().SmartLookupIcon = pvl.Value.stringValue();
   }
   else if(pvl.Name.equals("ShowDisabledIcons"))
   {
     MainFrm.ParamsObj().ShowDisabledIcons = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("RightAlignedIcons"))
   {
     MainFrm.ParamsObj().RightAlignedIcons = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("AllowMasterPanelNav"))
   {
      MainFrm.ParamsObj().AllowMasterPanelNav = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("NativeBlob"))
   {
      MainFrm.ParamsObj().NativeBlob = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("ToolbarPosition"))
   {
     // Text other than the four names leaves the previous ToolbarPosition in place.
     if(pvl.Value.stringValue().equals("NONE"))
       MainFrm.ParamsObj().ToolbarPosition = 0;
     if(pvl.Value.stringValue().equals("LEFT"))
       MainFrm.ParamsObj().ToolbarPosition = 1;
     if(pvl.Value.stringValue().equals("RIGHT"))
       MainFrm.ParamsObj().ToolbarPosition = 2;
     if(pvl.Value.stringValue().equals("DISTRIBUTED"))
       MainFrm.ParamsObj().ToolbarPosition = 3;
   }
   else if(pvl.Name.equals("UseRD3"))
   {
     // Applied only when SessionName is empty; otherwise the existing UseRD3 setting stands.
     if(MainFrm.SessionName.length() == 0)
       MainFrm.ParamsObj().UseRD3 = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("BorderType"))
   { // Default border type depends on the theme
     // The theme default is written first and only NONE, THICK or THIN override it. Example: theme
     // "seattle" with value "AUTO" gives 3, and any other theme with "AUTO" gives 2.
     MainFrm.ParamsObj().BorderType = MainFrm.ParamsObj().Theme.equals("seattle") ? 3 : 2;
     if(pvl.Value.stringValue().equals("NONE"))
       MainFrm.ParamsObj().BorderType = 1;
     if(pvl.Value.stringValue().equals("THICK"))
       MainFrm.ParamsObj().BorderType = 3;
     if(pvl.Value.stringValue().equals("THIN"))
       MainFrm.ParamsObj().BorderType = 2;
   }
   else if(pvl.Name.equals("TooltipErrorMode"))
   {
     MainFrm.ParamsObj().TooltipErrorMode = pvl.Value.intValue();
   }
   else if(pvl.Name.equals("EnableGFX"))
     MainFrm.ParamsObj().EnableGFX = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("EnableSound"))
     MainFrm.ParamsObj().EnableSound = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("EnableRichTooltip"))
     MainFrm.ParamsObj().EnableRichTooltip = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("MultiSelectionComboBox"))
     MainFrm.ParamsObj().MultiSelectionComboBox = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("UseCollapsableGroups"))
     MainFrm.ParamsObj().UseCollapsableGroups = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("PanelHighlightDelete"))
     MainFrm.ParamsObj().PanelHighlightDelete = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("SelectAllOnlyVisible"))
     MainFrm.ParamsObj().SelectAllOnlyVisible = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("TooltipOnEachRow"))
     MainFrm.ParamsObj().TooltipOnEachRow = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("EnableFrameResize"))
     MainFrm.ParamsObj().EnableFrameResize = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("QBETrueLessThan"))
     MainFrm.ParamsObj().QBETrueLessThan = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("PanelEnableInsertWhenLocked"))
     MainFrm.ParamsObj().PanelEnableInsertWhenLocked = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("LKEDOAllProperties"))
     MainFrm.ParamsObj().LKEDOAllProperties = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("LoadingPolicy"))
   {
     // Unknown text keeps the previous loading policy.
     if(pvl.Value.stringValue().equals("MANUAL"))
       MainFrm.ParamsObj().LoadingPolicy = 0;
     if(pvl.Value.stringValue().equals("AUTO"))
       MainFrm.ParamsObj().LoadingPolicy = 1;
     if(pvl.Value.stringValue().equals("CONTINUOUS"))
       MainFrm.ParamsObj().LoadingPolicy = 2;
   }
   else if(pvl.Name.equals("PullToRefresh"))
   {
     MainFrm.ParamsObj().PullToRefresh = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("UseHTML5Upload"))
   {
     MainFrm.ParamsObj().UseHTML5Upload = pvl.Value.stringValue().equals("YES");
   }
   else if(pvl.Name.equals("CompletePanelBorders"))
     MainFrm.ParamsObj().CompletePanelBorders = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("UseZones"))
     MainFrm.ParamsObj().UseZones = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("EnableVoice"))
     MainFrm.ParamsObj().EnableVoice = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("UseIDEditor"))
     MainFrm.ParamsObj().UseIDEditor = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("EnterChangeFocus"))
     MainFrm.ParamsObj().EnterChangeFocus = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("PanelsLikeMode"))
   {
     // Other text leaves PanelsLikeMode unchanged.
     if(pvl.Value.stringValue().equals("STARTSWITH"))
       MainFrm.ParamsObj().PanelsLikeMode = Glb.PAN_LIKESTARTS;
     if(pvl.Value.stringValue().equals("CONTAINS"))
       MainFrm.ParamsObj().PanelsLikeMode = Glb.PAN_LIKECONTAINS;
   }
   else if(pvl.Name.equals("PanelRefreshOnSort"))
     MainFrm.ParamsObj().PanelRefreshOnSort = pvl.Value.stringValue().equals("YES");
   else if(pvl.Name.equals("_ICD_ACCENT_COLOR"))
   {
     try
     {
       // The text is parsed as hexadecimal RGB, then its red and blue bytes are swapped. Example:
       // "FF8000" is 0xFF8000 and becomes 0x0080FF. Text with a leading '#' or any non-hex
       // character throws and is ignored, and the colour keeps its old value because the first
       // assignment never completes.
       MainFrm.iAccentColor = Integer.parseInt(pvl.Value.stringValue(), 16);
       // Converting from RGB (#RRGGBB) to BGR (#BBGGRR)
       MainFrm.iAccentColor = ((MainFrm.iAccentColor & 0x0000ff) << 16) + (MainFrm.iAccentColor & 0x00ff00) + ((MainFrm.iAccentColor & 0xff0000) >> 16);
     }
     catch(Exception e) {}
   }
   else if(pvl.Name.equals("_ICD_SECONDARY_COLOR"))
   {
     try
     {
       // Same hexadecimal parse and red/blue swap as the accent colour. The danger, light, dark,
       // bright and vibrant colours below repeat it, each keeping its old value when parsing
       // fails.
       MainFrm.iSecondaryColor = Integer.parseInt(pvl.Value.stringValue(), 16);
       // Converting from RGB (#RRGGBB) to BGR (#BBGGRR)
       MainFrm.iSecondaryColor = ((MainFrm.iSecondaryColor & 0x0000ff) << 16) + (MainFrm.iSecondaryColor & 0x00ff00) + ((MainFrm.iSecondaryColor & 0xff0000) >> 16);
     }
     catch(Exception e) {}
   }
   else if(pvl.Name.equals("_ICD_DANGER_COLOR"))
   {
     try
     {
       MainFrm.iDangerColor = Integer.parseInt(pvl.Value.stringValue(), 16);
       // Converting from RGB (#RRGGBB) to BGR (#BBGGRR)
       MainFrm.iDangerColor = ((MainFrm.iDangerColor & 0x0000ff) << 16) + (MainFrm.iDangerColor & 0x00ff00) + ((MainFrm.iDangerColor & 0xff0000) >> 16);
     }
     catch(Exception e) {}
   }
   else if(pvl.Name.equals("_ICD_LIGHT_COLOR"))
   {
     try
     {
       MainFrm.iLightColor = Integer.parseInt(pvl.Value.stringValue(), 16);
       // Converting from RGB (#RRGGBB) to BGR (#BBGGRR)
       MainFrm.iLightColor = ((MainFrm.iLightColor & 0x0000ff) << 16) + (MainFrm.iLightColor & 0x00ff00) + ((MainFrm.iLightColor & 0xff0000) >> 16);
     }
     catch(Exception e) {}
   }
   else if(pvl.Name.equals("_ICD_DARK_COLOR"))
   {
     try
     {
       MainFrm.iDarkColor = Integer.parseInt(pvl.Value.stringValue(), 16);
       // Converting from RGB (#RRGGBB) to BGR (#BBGGRR)
       MainFrm.iDarkColor = ((MainFrm.iDarkColor & 0x0000ff) << 16) + (MainFrm.iDarkColor & 0x00ff00) + ((MainFrm.iDarkColor & 0xff0000) >> 16);
     }
     catch(Exception e) {}
   }
   else if(pvl.Name.equals("_ICD_BRIGHT_COLOR"))
   {
     try
     {
       MainFrm.iBrightColor = Integer.parseInt(pvl.Value.stringValue(), 16);
       // Converting from RGB (#RRGGBB) to BGR (#BBGGRR)
       MainFrm.iBrightColor = ((MainFrm.iBrightColor & 0x0000ff) << 16) + (MainFrm.iBrightColor & 0x00ff00) + ((MainFrm.iBrightColor & 0xff0000) >> 16);
     }
     catch(Exception e) {}
   }
   else if(pvl.Name.equals("_ICD_VIBRANT_COLOR"))
   {
     try
     {
       MainFrm.iVibrantColor = Integer.parseInt(pvl.Value.stringValue(), 16);
       // Converting from RGB (#RRGGBB) to BGR (#BBGGRR)
       MainFrm.iVibrantColor = ((MainFrm.iVibrantColor & 0x0000ff) << 16) + (MainFrm.iVibrantColor & 0x00ff00) + ((MainFrm.iVibrantColor & 0xff0000) >> 16);
     }
     catch(Exception e) {}
   }
  }

  // Update IDVariant specialized masks
  IDVariant.InitDefaultMasks(MainFrm.ParamsObj().DefaultDateMask, MainFrm.ParamsObj().DefaultTimeMask);
 }

/**
 *	ResetData
 *	
 *	@param	guid	form guid
 */
 //
//-------------------------------------------------------------------------------
//     RTCEngine:ResetData
//-------------------------------------------------------------------------------
//
 public void ResetData(String guid)
 {
   // AttData is dropped in both branches, so SelectForm has to run again before the next Configure
   // call.
   AttData = null;
   // A non-empty guid only evicts that form's cached data, so its next SelectForm reloads it from
   // the database.
   if (guid.length() > 0)
   {
    ListIterator i = DataCache.listIterator();
    int j = -1;
    while (i.hasNext())
    {RTCData  data = (RTCData )i.next();
     j++;
     if (guid.equals(data.iGuid))
     {
      i.remove();
      break;
     }
    }
   }
   else
   {
    // An empty guid reloads everything. Forms, value lists and QwlRoles are cleared and
    // AlreadyInit is reset so that ConfigureMain really runs again. ConfigureRoles has to follow
    // it, because ConfigureRoles returns while AlreadyInit is false.
    MainFrm.DTTObj.AddMsg(3, guid, 143, "RTCEngine.ResetData", "RTC: re-reading all RTC data");
    DataCache.clear();
    AlreadyInit = false;
    ValueListCache.clear();
    MainFrm.QwlRoles.clear();
    ConfigureMain();
    ConfigureRoles();
    MainFrm.RTCReset();                       // re-read all rtc data
   }
 }

/**
 *	LoadRS
 *	
 *	@param	table	table name
 *	@param	where	where clause
 *	@return	IDCachedRowSet
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:LoadRs
//-------------------------------------------------------------------------------
//
 IDCachedRowSet LoadRS(String table, String where)
 {String SQL = "";
  try
  {
   // Class 3590 adds a fifth, output, parameter from which the rows are read. Classes 32768 and
   // 12288 take four parameters and get their rows from the call itself.
   if (DBClass == 3590 || DBClass == 32768 || DBClass == 12288)	// stored procedures called through a CallableStatement
   {ResultSet rs = null;
    if (DBClass == 3590)
       SQL = "{call RTCP_"+table+" (?, ?, ?, ?, ?)}";
    else
    if (DBClass == 32768 || DBClass == 12288)
       SQL = "{call RTCP_"+table+" (?, ?, ?, ?)}";
    CallableStatement call = DB.getConnection().prepareCall(SQL);
    if (DBClass == 3590)
       call.registerOutParameter(5, -10);	// cursor output parameter
    // The where string from GetWhereClause is split on commas back into its four values, so a
    // comma inside a value would shift the parameters that follow.
    StringTokenizer tokenizer = new StringTokenizer();
    tokenizer.setString(new IDVariant(where), new IDVariant(","));
    IDVariant value;
    int   index = 0;

    while(tokenizer.hasNext())     // Loop through all parameters
    {value = (IDVariant)tokenizer.next();
     String param =  value.stringValue();
     // On Unicode connections an N-prefixed literal loses its N. Any value that still starts with
     // a quote then loses its first and last characters, leaving the bare text.
     if (DB.Unicode && param.startsWith("N'"))
         param = param.substring(1);
     if(param.charAt(0)=='\'')
       param = param.substring(1, param.length() - 1);
     // Position decides the binding: 1 is the language as a string, 2 and 3 are user and group
     // read as ints from the original token, and 4 is the form as a string, or SQL NULL when the
     // literal NULL was sent. Any tokens past the fourth are ignored.
     switch(index)
     {
      case 0:
           call.setString(index+1, param);
           break;
      case 1:
           call.setInt(index+1, value.intValue());
           break;
      case 2:
           call.setInt(index+1, value.intValue());
           break;
      case 3:
           if (param.equals("NULL"))
             call.setNull(index+1, java.sql.Types.VARCHAR);
           else
             call.setString(index+1, param);
           break;
     }
     index++;
    }
    // For class 3590 the rows are taken from output parameter 5 after execute; for the other two
    // classes executeQuery is issued on the same statement.
    call.execute();
    if(DBClass == 3590)       // Switch the type of data depending on the server
      rs = (ResultSet)call.getObject(5);
    else
    if (DBClass == 32768 || DBClass == 12288)
	 rs = call.executeQuery();

    // The cursor is put on the first row, if there is one, so that SearchObject and the EOF loops
    // of the callers start at the top.
    IDCachedRowSet rowSet = new IDCachedRowSet();
    rowSet.populate(rs);
    if (!rowSet.EOF())
       rowSet.MoveFirst();
    rs.close();
    call.close();
    return rowSet;
   }
   else
   if (DBClass == 16384)
   {SQL = "select * from RTCP_"+table+"("+where+")";
    IDCachedRowSet rowSet = DB.OpenRS(SQL);
    if (!rowSet.EOF())
       rowSet.MoveFirst();
    return rowSet;
   }
   else
   if (DBClass == 65536)
   {
     // Class 65536 builds the filter itself: the four values are split out again, and empty ones
     // become the literal NULL.
     StringTokenizer st = new StringTokenizer();	// Split the where clause into its parameters
     st.setString(new IDVariant(where), new IDVariant(","));
     IDVariant v_LANG  = st.next();
     IDVariant v_USER  = st.next();
     IDVariant v_GROUP = st.next();
     IDVariant v_FORM  = st.next();
     String p_LANG  = v_LANG.stringValue().length() != 0  ? v_LANG.stringValue()  : "NULL";
     String p_USER  = v_USER.stringValue().length() != 0  ? v_USER.stringValue()  : "NULL";
     String p_GROUP = v_GROUP.stringValue().length() != 0 ? v_GROUP.stringValue() : "NULL";
     String p_FORM  = v_FORM.stringValue().length() != 0  ? v_FORM.stringValue()  : "NULL";

     StringBuffer  wc = new StringBuffer();
     // User, group and language each match either the caller's value or a generic row (0, '.' or
     // NULL), so generic settings come back together with specific ones. A NULL form lets every
     // row pass the form test, and for Constants rows without a form also pass.
     wc.append("where (RTC_User     = "+p_USER+" or RTC_User     = 0   or RTC_User     is NULL) ");
     wc.append("and   (RTC_Group    = "+p_GROUP+" or RTC_Group    = 0   or RTC_Group    is NULL) ");
     wc.append("and   (RTC_Language = "+p_LANG+" or RTC_Language = '.' or RTC_Language is NULL) ");
     if(table.equals("Constants"))	// Special case for Constants
      wc.append("and (RTC_Form = " + p_FORM + " or " + p_FORM + " is NULL or RTC_Form is NULL) ");
     else
      wc.append("and (RTC_Form = " + p_FORM + " or " + p_FORM + " is NULL) ");

     SQL = "select * from RTCP_"+table+" " + wc;
     // Ordering by parent and then sequence keeps value-list members together, as
     // ConfigureConstants needs. ErrorMessages is left unordered.
     if(!table.equals("ErrorMessages"))
       SQL += " order by RTC_Parent, RTC_Sequence";

     IDCachedRowSet rowSet = DB.OpenRS(SQL);
     if(!rowSet.EOF())
       rowSet.MoveFirst();
     return rowSet;
   }
   else
   {SQL = "execute RTCP_"+table+" "+where;
    IDCachedRowSet rowSet = DB.OpenRS(SQL);
    if (!rowSet.EOF())
       rowSet.MoveFirst();
    return rowSet;
   }
  }
  catch(SQLException e)
  {
   // Only SQLException is caught here: the error and the SQL text are logged and null is returned.
   // Callers use the rowset inside their own try blocks, so the failure surfaces again in their
   // catch.
   MainFrm.DTTObj.AddMsg(1, "", 122, "RTCEngine.LoadRS", "RTC: Error while loading data for " + table + " (Error = " + e.getMessage() + ")");
   MainFrm.DTTObj.AddMsgToken("", "SQL", new IDVariant(SQL));
  }
  return null;
 }

/**
 *	SearchObject
 *	
 *	@param	RS		recordset
 *	@param	guid	object guid
 *	@return	boolean
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:SearchObject
//-------------------------------------------------------------------------------
//
 boolean SearchObject(IDCachedRowSet RS, String guid)
 {return SearchObject(RS, guid, null, true);
 }

/**
 *	SearchObject
 *	
 *	@param	RS		recordset
 *	@param	guid	object guid
 *	@param	Name	object name	
 *	@return	boolean
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:SearchObject
//-------------------------------------------------------------------------------
//
 boolean SearchObject(IDCachedRowSet RS, String guid, String Name)
 {return SearchObject(RS, guid, Name, true);
 }

/**
 *	SearchObject
 *	
 *	@param	RS				recordset
 *	@param	guid			object guid
 *	@param	Name			object name
 *	@param	flShowError		show error
 *	@return	boolean
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:SearchObject
//-------------------------------------------------------------------------------
//
 boolean SearchObject(IDCachedRowSet RS, String guid, String Name, boolean flShowError)
 {
  try
  {
   // Wrap-around search: it runs from the current row to the end, then from the first row up to
   // the starting row. When objects are looked up in rowset order, each search finds its row at or
   // just after the cursor.
   int   i = RS.getRow();
   while (!RS.EOF())
   {
    // On a match the cursor stays on that row, and callers read its columns with RS.Get right
    // afterwards.
    if (RS.Get("RTC_Guid").stringValue().equals(guid))
       return true;
    RS.MoveNext();
   }
   RS.MoveFirst();
   // After a full miss the cursor is back on the row where the search began.
   while(RS.getRow() < i)
   {
    if (RS.Get("RTC_Guid").stringValue().equals(guid))
       return true;
    RS.MoveNext();
   }
   if(flShowError)
   {
     // A missing object is logged at level 1 with its guid. Without a guid it is logged at level 2
     // with Name.
     if(guid != null)
        MainFrm.DTTObj.AddMsg(1, guid, 123, "RTCEngine.SearchObject", "RTC: Object "+guid+" not found");
     else
	    MainFrm.DTTObj.AddMsg(2, guid, 123, "RTCEngine.SearchObject", "RTC: Object " + Name+" not found");
   }
  }
  catch (Exception e)
   {MainFrm.DTTObj.AddMsg(1, guid, 124, "RTCEngine.SearchObject", "RTC: Error while searching object " + (guid != null? guid : Name) + " (Error = "+e.getMessage()+")");}
  return false;
 }

/**
 *	GetWhereClause
 *	
 *	@param	guid		guid
 *	@return	String
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:GetWhereClause
//-------------------------------------------------------------------------------
//
 private String GetWhereClause(String guid)
 {StringBuffer wc = new StringBuffer(" ");
  // Builds " language,user,group,form" from four IDL.CSql literals joined by commas, using the
  // literal NULL for an empty form guid. Every LoadRS branch relies on this order and on the
  // commas.
  wc.append(IDL.CSql(new IDVariant(MainFrm.RolObj.glbLanguage), 0, DB)+",");
  wc.append(IDL.CSql(new IDVariant(MainFrm.RolObj.glbUserID  ), 1, DB)+",");
  wc.append(IDL.CSql(new IDVariant(MainFrm.RolObj.glbGroup   ), 1, DB)+",");
  if  (guid.length() == 0)
  	   wc.append("NULL");
  else
       wc.append(IDL.CSql(new IDVariant(guid), 0, DB));
  return wc.toString();
 }

/**
 *	GetValueList
 *	
 *	@param	guid	value list guid
 *	@return	LinkedList
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:GetValueList
//-------------------------------------------------------------------------------
//
 private LinkedList GetValueList(String guid)
 {
  // Keys are the parent texts as stored, with no upper-casing, unlike ConstCache. An unknown guid
  // yields null.
  return (LinkedList )ValueListCache.get(guid);
 }

/**
 *	ConfigureErrorMessages
 *	
 *	@param	guid	form guid
 */
//
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureErrorMessages
//-------------------------------------------------------------------------------
//
 public void ConfigureErrorMessages(String guid)
 {
   MainFrm.DTTObj.AddMsg(3, guid, 144, "RTCEngine.ConfigureErrorMessages", "RTC: Configuring application error messages");
   try
   {
    // The rowset is handed to ErrObj only when at least one row came back. A null rowset throws on
    // EOF and is logged.
    IDCachedRowSet RS = LoadRS("ErrorMessages", GetWhereClause(guid));
    if(!RS.EOF())
      MainFrm.ErrObj.ConfigureErrorMessages(RS);
   }
   catch(Exception e)
  	{MainFrm.DTTObj.AddMsg(3, guid, 145, "RTCEngine.ConfigureErrorMessages", "RTC: Error while configuring error messages (Error = "+e.getMessage()+")");}
 }

 //
//-------------------------------------------------------------------------------
//     RTCEngine:ConfigureRoles
//-------------------------------------------------------------------------------
//
 public void ConfigureRoles()
 {
   // Requires ConfigureMain to have run. Role items load only when at least one role row exists,
   // and both rowsets use AppGuid as the form filter.
   if(!AlreadyInit)
      return;
  if (Enabled)
  {
   MainFrm.DTTObj.AddMsg(3, "", 146, "RTCEngine.ConfigureRoles", "RTC: Configuring application roles");
   try
   {
    IDCachedRowSet RS = LoadRS("Roles", GetWhereClause(AppGuid));
    if(!RS.EOF())
    {IDCachedRowSet RS2 = LoadRS("RoleItems", GetWhereClause(AppGuid));
     MainFrm.RolObj.ConfigureRoles(RS, RS2);
    }
   }
   catch(Exception e)
  	{MainFrm.DTTObj.AddMsg(3, "", 147, "RTCEngine.ConfigureRoles", "RTC: Error while configuring roles (Error = "+e.getMessage()+")");}
  }
 }

 // Column holding the translatable name: ErrorMessages and RptSpans use their own column, every
 // other table uses RTC_Name.
 private String RTCLabelFields1(String RTCTbl)
 {
  if (RTCTbl.equals("ErrorMessages"))
     return "RTC_Header";
  else
  if (RTCTbl.equals("RptSpans"))
     return "RTC_SpanValue";
  else
     return "RTC_Name";
 }

 // Second translatable column, RptSpans' tooltip or the usual description.
 private String RTCLabelFields2(String RTCTbl)
 {
  if (RTCTbl.equals("RptSpans"))
     return "RTC_SpanTooltip";
  else
     return "RTC_Description";
 }

 // Optional third translatable column. An empty result tells every label SQL builder to leave out
 // the third column and its _old copy.
 private String RTCLabelFields3(String RTCTbl)
 {
  if (RTCTbl.equals("PanelFields"))
     return "RTC_ListHeader";
  else
  if (RTCTbl.equals("Commands"))
     return "RTC_ToolName";
  else
  if (RTCTbl.equals("Constants"))
     return "RTC_Value";
  else
  if (RTCTbl.equals("ErrorMessages"))
     return "RTC_Effect";
  else
     return "";
 }

 // Optional fourth translatable column, present only for PanelFields and ErrorMessages.
 private String RTCLabelFields4(String RTCTbl)
 {
  if (RTCTbl.equals("PanelFields"))
     return "RTC_FormHeader";
  else
  if (RTCTbl.equals("ErrorMessages"))
     return "RTC_Actions";
  else
     return "";
 }

 // Wraps a column in the null-replacing function this DBClass understands, so that null texts on
 // both sides of a comparison still compare equal. Class 3590 replaces null with '.' instead of an
 // empty string.
 private String GetNvl(String column)
 {String nvl = "";
  if (DBClass == 65)
     nvl = "iif("+column+" is null, '', "+column+")";
  if (DBClass == 408)
     nvl = "isnull("+column+",'')";
  if (DBClass == 3590)
     nvl = "nvl("+column+",'.')";
  return nvl;
 }

 // Builds the query that lists the labels of one RTC table for translating from FromLang to
 // ToLang, restricted to names starting with LMask.
 private String SqlRTCLabels(String FromLang, String ToLang, String LMask, String RTCTbl, boolean flAll)
 {StringBuffer SQL = new StringBuffer();
  String l1   = RTCLabelFields1(RTCTbl);
  String l2   = RTCLabelFields2(RTCTbl);
  String l3   = RTCLabelFields3(RTCTbl);
  String l4   = RTCLabelFields4(RTCTbl);
  // FromLang "." takes source texts from the base rows of RTC_<table> (alias A). Any other
  // language reads them from its generic RTCU_ translation rows (alias B).
  String al   = FromLang.equals(".")? "A" : "B";
  String Key;

  Key = "where";
  SQL.append("select distinct ");
  // LABEL, NAME and DESCRIPTION come from the source alias. The ORG columns come from the base
  // row, so the caller gets both the source text and the original text.
  SQL.append("  "+al+"."+l1+" as LABEL, ");
  SQL.append("  "+al+"."+l1+" as NAME, ");
  SQL.append("  "+al+"."+l2+" as DESCRIPTION, ");
  // Other fields
  SQL.append("  A."+l1+" as NAMEORG, ");
  SQL.append("  A."+l2+" as DESCRIPTIONORG ");

  if (l3.length() > 0)
  {
   SQL.append(",  "+al+"."+l3+" as L3, ");
   SQL.append("  A."+l3+" as L3ORG ");
  }
  if (l4.length() > 0)
  {
   SQL.append(",  "+al+"."+l4+" as L4, ");
   SQL.append("  A."+l4+" as L4ORG ");
  }

  // Existing ToLang translations (alias D) are added as TO columns for every class except 65,
  // whose query has no D join.
  if (DBClass != 65)
  {
   SQL.append(",  D."+l1+" as TONAME ");
   SQL.append(",  D."+l2+" as TODESCR ");
   if (l3.length() > 0)
	 SQL.append(",  D."+l3+" as TOL3 ");
   if (l4.length() > 0)
     SQL.append(",  D."+l4+" as TOL4 ");
  }


  // The 'from' construction is different if we are extracting data for all languages or just for a specific language
  SQL.append("from ");
  // Class 3590 uses comma joins with (+) outer-join markers, so the prefix filter below starts
  // with "and". The other classes use join syntax, and their filter starts with "where".
  if (DBClass == 3590)
  {Key = "and  ";
   SQL.append(" RTC_"+RTCTbl+" A");
   if (!FromLang.equals("."))
      SQL.append(", RTCU_"+RTCTbl+" B ");
   SQL.append(", RTCU_"+RTCTbl+" D ");
   SQL.append("where (A.RTC_Guid = D.RTC_Guid(+)) ");
   SQL.append("and   (D.RTC_Group(+) = 0) ");
   SQL.append("and   (D.RTC_User(+) = 0) ");
   SQL.append("and   (D.RTC_Language(+) = "+IDL.CSql(new IDVariant(ToLang), 0, DB)+") ");
   if (!FromLang.equals("."))
      SQL.append("and (A.RTC_Guid = B.RTC_Guid) ");
  }else{
    // Parentheses balance in both source modes: the inner join closes one, the class-65 branch or
    // the left join closes another, and a "." source adds the one left open without B. Example:
    // FromLang "." on class 408 gives "((RTC_T A left join … ) ) ".
    SQL.append(" ((");
    SQL.append("RTC_" + RTCTbl);
    SQL.append(" A ");
    if (!FromLang.equals(".")){
        SQL.append("inner join RTCU_" + RTCTbl + " B on A.RTC_Guid = B.RTC_Guid) ");
    }
    if (DBClass == 65){
        SQL.append(") ");
    }else{
        // The left join keeps base rows that have no ToLang translation, and gives them null TO
        // columns. Only generic rows (group 0, user 0) count as translations.
        SQL.append("left join RTCU_" + RTCTbl + " D on A.RTC_Guid = D.RTC_Guid and D.RTC_Group = 0 and D.RTC_User = 0 and D.RTC_Language = " + IDL.CSql(new IDVariant(ToLang), 0, DB) + ") ");
    }
    if (FromLang.equals("."))
       SQL.append(") ");
  }

  String Concat = "";
  if (DBClass == 65)
     Concat = "+";
  if (DBClass == 408)
  	 Concat = "+";
  if (DBClass == 3590)
     Concat = "||";

  // Prefix filter: the mask is followed by '%', and class 3590 compares in lower case. An empty
  // mask becomes '%', which matches every non-null name.
  if (DBClass == 3590)
     SQL.append(Key+" (lower("+al+"."+l1+") LIKE lower("+IDL.CSql(new IDVariant(LMask), 0, DB)+") "+Concat+" '%') ");
  else
     SQL.append(Key+" ("+al+"."+l1+" LIKE "+IDL.CSql(new IDVariant(LMask), 0, DB)+" "+Concat+" '%') ");

  if (!FromLang.equals("."))
  {
   SQL.append("and   (B.RTC_Language = "+IDL.CSql(new IDVariant(FromLang), 0, DB)+") ");
   SQL.append("and   (B.RTC_Group = 0) ");
   SQL.append("and   (B.RTC_User = 0) ");
   // Source translations count only when their _old copies equal the current base texts, so a
   // translation made from outdated text is ignored.
   SQL.append("and   ("+GetNvl("A."+l1)+" = "+GetNvl("B."+l1+"_old")+") ");
   SQL.append("and   ("+GetNvl("A."+l2)+" = "+GetNvl("B."+l2+"_old")+") ");
   if (l3.length() > 0)
       SQL.append("and   ("+GetNvl("A."+l3)+" = "+GetNvl("B."+l3+"_old")+") ");
   if (l4.length() > 0)
       SQL.append("and   ("+GetNvl("A."+l4)+" = "+GetNvl("B."+l4+"_old")+") ");
  }

  // Unless flAll is set, base rows that already have a ToLang translation made from the current
  // texts are left out, so only untranslated or outdated labels remain.
  if (!flAll)
  {
   SQL.append("and   (NOT (EXISTS ");
   SQL.append("( ");
   SQL.append("select ");
   SQL.append("  C.RTC_Guid ");
   SQL.append("from ");
   SQL.append("  RTCU_"+RTCTbl+" C ");
   SQL.append("where (C.RTC_Guid = A.RTC_Guid) ");
   SQL.append("and   (C.RTC_Language = "+IDL.CSql(new IDVariant(ToLang), 0, DB)+") ");
   SQL.append("and   (C.RTC_Group = 0) ");
   SQL.append("and   (C.RTC_User = 0) ");
   SQL.append("and   ("+GetNvl("A."+l1)+" = "+GetNvl("C."+l1+"_old")+") ");
   SQL.append("and   ("+GetNvl("A."+l2)+" = "+GetNvl("C."+l2+"_old")+") ");
   if (l3.length() > 0)
       SQL.append("and   ("+GetNvl("A."+l3)+" = "+GetNvl("C."+l3+"_old")+") ");
   if (l4.length() > 0)
       SQL.append("and   ("+GetNvl("A."+l4)+" = "+GetNvl("C."+l4+"_old")+") ");
   SQL.append("))) ");
  }

  return SQL.toString();
 }

 // Fixed list of the 16 RTC tables that carry translatable texts. The list, save, count and total
 // methods all walk it in this order.
 private void AddRTCTables(LinkedList list)
 {
  // Add all tables with Languages
  list.add("CmdSets");
  list.add("Commands");
  list.add("Indicators");
  list.add("Constants");
  list.add("ErrorMessages");
  list.add("Forms");
  list.add("Panels");
  list.add("PanelFields");
  list.add("PanelGroups");
  list.add("Books");
  list.add("RptSpans");
  list.add("Tabbeds");
  list.add("Graphs");
  list.add("ButtonBars");
  list.add("Trees");
  list.add("TreeItems");
 }

 public void LoadRTCLabels(String FromLang, String ToLang, String LMask, int IMDBTbl, boolean flAll)
 {
  String         SQL,tbl;
  LinkedList     list = new LinkedList();
  try
  {
    // A mask of "." means no mask, so every label of each table is listed.
    if (LMask.equals("."))
        LMask = "";
    AddRTCTables(list);

    MainFrm.OpenConnection(DB);

    ListIterator       t = list.listIterator();
    while (t.hasNext())
    {
        tbl = (String)t.next();
        SQL = SqlRTCLabels(FromLang, ToLang, LMask, tbl, flAll);

        // The query goes straight through DB.OpenRS rather than LoadRS, so no user, group or form
        // filter applies.
        IDCachedRowSet RS = DB.OpenRS(SQL);
        if (!RS.EOF())
            RS.MoveFirst();
        while (!RS.EOF())
        {
            // Each result row becomes a new IMDB row. Column 0 holds FromLang and result field i
            // goes to column i, except the TO fields, which go to fixed columns 10 to 13 wherever
            // they appear.
            MainFrm.IwImdb.IMDB.TblAddNew(IMDBTbl, 0);
            MainFrm.IwImdb.IMDB.set_Value(IMDBTbl,0,0,new IDVariant(FromLang));
            for (int i=1;i<=RS.GetNumFields();i++){
                tbl = RS.GetName(i);
                if (tbl.equals("TONAME")){
                    // 10 TONAME
                    MainFrm.IwImdb.IMDB.set_Value(IMDBTbl,10,0,RS.Get(i));
                }else{
                    if (tbl.equals("TODESCR")){
                        // 11 TODESCR
                        MainFrm.IwImdb.IMDB.set_Value(IMDBTbl,11,0,RS.Get(i));
                    }else{
                        if (tbl.equals("TOL3")){
                            // 12 TOL3
                            MainFrm.IwImdb.IMDB.set_Value(IMDBTbl,12,0,RS.Get(i));
                        }else{
                            if (tbl.equals("TOL4")){
                                // 13 TOL4
                                MainFrm.IwImdb.IMDB.set_Value(IMDBTbl,13,0,RS.Get(i));
                            }else{
                                MainFrm.IwImdb.IMDB.set_Value(IMDBTbl,i,0,RS.Get(i));
                            }
                        }
                    }
                }
            }
            RS.MoveNext();
        }
    }
  }
  catch(SQLException e)
	{MainFrm.DTTObj.AddException("", "RTCEngine.LoadRTCLabels", "Exception while loading RTC Labels", e);}
}

 // Finds the base rows of one table whose texts equal the originals being translated. For each one
 // it counts the generic RTCU_ rows already in ToLang as UCOUNT.
 private String SqlSaveRTCLabels(String ToLang, String NameOrg, String DescrOrg, String v3org, String v4org, String RTCTbl, boolean flOnlyName, boolean flOnlyDescr)
 {
  StringBuffer SQL = new StringBuffer();
  String l1   = RTCLabelFields1(RTCTbl);
  String l2   = RTCLabelFields2(RTCTbl);
  String l3   = RTCLabelFields3(RTCTbl);
  String l4   = RTCLabelFields4(RTCTbl);
  String Key;

  Key = "where";
  SQL.append("select ");
  SQL.append("  A.RTC_Guid as IGUID, ");
  SQL.append("  B.RTC_Guid as UGUID, ");

  if(DBClass == 65)
    SQL.append("  sum(iif(B.RTC_Language = "+IDL.CSql(new IDVariant(ToLang), 0, DB)+", 1, 0)) as UCOUNT ");
  else
    SQL.append("  sum(case when B.RTC_Language = "+IDL.CSql(new IDVariant(ToLang), 0, DB)+" then 1 else 0 end) as UCOUNT ");
  SQL.append("from ");
  if (DBClass == 3590)
  {Key = "and  ";
   SQL.append(" RTC_"+RTCTbl+" A, RTCU_"+RTCTbl+" B where (A.RTC_Guid = B.RTC_Guid(+)) ");
  }
  else
  {
    SQL.append("(RTC_" + RTCTbl + " A left join RTCU_" + RTCTbl + " B on (A.RTC_Guid = B.RTC_Guid)) ");
  }

 // With flOnlyDescr only the description is matched, and with flOnlyName only the name. Key
 // switches to "and" after the first condition so that the clauses join correctly.
 if (!flOnlyDescr)
 {
   SQL.append(Key+" (A."+l1+" = "+IDL.CSql(new IDVariant(NameOrg), 0, DB));
   // An empty original also matches a null column, so a null text counts as empty.
   if (NameOrg.length() == 0)
       SQL.append(" or A."+l1+" is null");
   SQL.append(") ");
   Key = "and  ";
 }

 if (!flOnlyName)
 {
   SQL.append(Key+"   (A."+l2+" = "+IDL.CSql(new IDVariant(DescrOrg), 0, DB));
   if (DescrOrg.length() == 0)
       SQL.append(" or A."+l2+" is null");
   SQL.append(") ");
   Key = "and  ";
 }

  // The third and fourth texts take part only when name and description are matched together.
  if (l3.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   SQL.append("and   (A."+l3+" = "+IDL.CSql(new IDVariant(v3org), 0, DB));
   if (v3org.length() == 0)
       SQL.append(" or A."+l3+" is null");
   SQL.append(") ");
  }
  if (l4.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   SQL.append("and   (A."+l4+" = "+IDL.CSql(new IDVariant(v4org), 0, DB));
   if (v4org.length() == 0)
       SQL.append(" or A."+l4+" is null");
   SQL.append(") ");
  }

  // The group and user tests accept null, so base rows with no RTCU_ row still appear, with UCOUNT
  // 0.
  SQL.append("and   (B.RTC_Group = 0 OR B.RTC_Group is null) ");
  SQL.append("and   (B.RTC_User = 0 OR B.RTC_User is null) ");
  SQL.append("group by A.RTC_Guid, B.RTC_Guid ");

  return SQL.toString();
 }

 // Prepares an insert of a generic translation (group 0, user 0) into cmd. The column list and the
 // placeholder list follow the same flags, so their counts match.
 private int SqlSaveRTCLabelsIns(String ToLang, String NameOrg, String DescrOrg, String v3org, String v4org, String Name, String Descr, String v3, String v4, String RTCTbl, IDPreparedStatement cmd, boolean flOnlyName, boolean flOnlyDescr)
 {
  StringBuffer SQL = new StringBuffer();
  String l1   = RTCLabelFields1(RTCTbl);
  String l2   = RTCLabelFields2(RTCTbl);
  String l3   = RTCLabelFields3(RTCTbl);
  String l4   = RTCLabelFields4(RTCTbl);
  int nparam = 0;

  SQL.append("insert into RTCU_"+RTCTbl+" ");
  SQL.append("( ");
  SQL.append("  RTC_Guid, ");
  SQL.append("  RTC_Language, ");
  SQL.append("  RTC_Group, ");
  SQL.append("  RTC_User, ");
  if(!flOnlyDescr)
  {
   SQL.append("  "+l1+", ");
   SQL.append("  "+l1+"_old, ");
  }
  if(!flOnlyName)
  {
   SQL.append("  "+l2+", ");
   SQL.append("  "+l2+"_old ");
  }
  if (l3.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   SQL.append(",  "+l3+", ");
   SQL.append("  "+l3+"_old ");
  }
  if (l4.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   SQL.append(",  "+l4+", ");
   SQL.append("  "+l4+"_old ");
  }

  // A trailing comma is trimmed when the list ends with the name pair. Example: flOnlyName leaves
  // "… RTC_Name_old, " and the trim removes the ", " before the closing parenthesis.
  if  (SQL.substring(SQL.length() - 2, SQL.length()).equals(", "))
       SQL.delete(SQL.length() - 2, SQL.length());
  SQL.append(") ");

  SQL.append("values ");
  SQL.append("( ");
  SQL.append("  ?, ");
  SQL.append("  ?, ");
  SQL.append("  0, ");
  SQL.append("  0, ");
  if (!flOnlyDescr)
  {
   SQL.append("  ?, ");
   SQL.append("  ?, ");
  }
  if (!flOnlyName)
  {
   SQL.append("  ?, ");
   SQL.append("  ? ");
  }
  if (l3.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   SQL.append(",  ?, ");
   SQL.append("  ? ");
  }
  if (l4.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   SQL.append(",  ?, ");
   SQL.append("  ? ");
  }

  if  (SQL.substring(SQL.length() - 2, SQL.length()).equals(", "))
       SQL.delete(SQL.length() - 2, SQL.length());
  SQL.append(") ");

  cmd.SetCommand(SQL.toString());

  cmd.ClearParameters();
  // The first parameter is a placeholder for the guid, filled for each row by SaveRTCLabels.
  // nparam stays 0, which is that placeholder's index.
  cmd.AddParameter(new IDVariant());		        // ?
  cmd.AddParameter(new IDVariant(ToLang));		    // ?
  if (!flOnlyDescr)
  {
   cmd.AddParameter(new IDVariant(Name));		                    // ?
   cmd.AddParameter(new IDVariant(NameOrg));		                // ?
  }
  if (!flOnlyName)
  {
   cmd.AddParameter(new IDVariant(Descr));		                    // ?
   cmd.AddParameter(new IDVariant(DescrOrg));		                // ?
  }
  if (l3.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   cmd.AddParameter(new IDVariant(v3));		                    // ?
   cmd.AddParameter(new IDVariant(v3org));		                // ?
  }
  if (l4.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   cmd.AddParameter(new IDVariant(v4));		                    // ?
   cmd.AddParameter(new IDVariant(v4org));		                // ?
  }

  return nparam;
 }

 // Prepares the update of the generic ToLang translation for one guid. The set list is trimmed the
 // same way as the insert's column list.
 private int SqlSaveRTCLabelsUpd(String ToLang, String NameOrg, String DescrOrg, String v3org, String v4org, String Name, String Descr, String v3, String v4, String RTCTbl, IDPreparedStatement cmd, boolean flOnlyName, boolean flOnlyDescr)
 {
  StringBuffer SQL = new StringBuffer();
  String l1   = RTCLabelFields1(RTCTbl);
  String l2   = RTCLabelFields2(RTCTbl);
  String l3   = RTCLabelFields3(RTCTbl);
  String l4   = RTCLabelFields4(RTCTbl);
  int nparam = 0;

  SQL.append("update RTCU_"+RTCTbl+" set ");
  if (!flOnlyDescr)
  {
   SQL.append("  "+l1+" = ?, ");
   SQL.append("  "+l1+"_old = ?, ");
  }
  if (!flOnlyName)
  {
   SQL.append("  "+l2+" = ?, ");
   SQL.append("  "+l2+"_old = ? ");
  }
  if (l3.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   SQL.append(",  "+l3+" = ?, ");
   SQL.append("  "+l3+"_old = ? ");
  }
  if (l4.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   SQL.append(",  "+l4+" = ?, ");
   SQL.append("  "+l4+"_old = ? ");
  }

  if  (SQL.substring(SQL.length() - 2, SQL.length()).equals(", "))
       SQL.delete(SQL.length() - 2, SQL.length());

  SQL.append(" where (RTC_Guid = ?) ");
  SQL.append("and   (RTC_Language = ?) ");
  SQL.append("and   (RTC_Group = 0) ");
  SQL.append("and   (RTC_User = 0) ");

  cmd.SetCommand(SQL.toString());

  cmd.ClearParameters();
  if (!flOnlyDescr)
  {
   cmd.AddParameter(new IDVariant(Name));		                    // ?
   cmd.AddParameter(new IDVariant(NameOrg));		                // ?
  }
  if (!flOnlyName)
  {
   cmd.AddParameter(new IDVariant(Descr));		                    // ?
   cmd.AddParameter(new IDVariant(DescrOrg));		                // ?
  }
  if (l3.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   cmd.AddParameter(new IDVariant(v3));		                    // ?
   cmd.AddParameter(new IDVariant(v3org));		                // ?
  }
  if (l4.length() > 0 && !flOnlyDescr && !flOnlyName)
  {
   cmd.AddParameter(new IDVariant(v4));		                    // ?
   cmd.AddParameter(new IDVariant(v4org));		                // ?
  }
  // The guid placeholder comes after all the value parameters. nparam records its index,
  // ParameterCount minus one, and ToLang follows as the last parameter. Example: name and
  // description saved together with no third column give four values, so nparam is 4.
  cmd.AddParameter(new IDVariant());		                    // ?
  nparam = cmd.ParameterCount()-1;
  cmd.AddParameter(new IDVariant(ToLang));		                // ?

  return nparam;
 }

 public void SaveRTCLabels(String ToLang, String NameOrg, String DescrOrg, String l3org, String l4org, String Name, String Descr, String l3, String l4)
 {
  String         SQL;
  String         tbl;
  LinkedList     list = new LinkedList();
  IDPreparedStatement  SQLIns = new IDPreparedStatement(true);
  IDPreparedStatement  SQLUpd = new IDPreparedStatement(true);
  int            n,m;
  try
  {
   AddRTCTables(list);

   MainFrm.OpenConnection(DB);

   // Three passes. Pass 1 matches name and description together, pass 2 the name alone and pass 3
   // the description alone, and each pass runs over all 16 tables.
   for (int j=1; j<4; j++) {
     if (j==2 && NameOrg.length()==0)
       continue;    // Name only
     if (j==3 && DescrOrg.length()==0)
       continue;    // Description only
     ListIterator t = list.listIterator();
     while (t.hasNext()) {
       tbl = (String) t.next();
       // The query and both statements are rebuilt for every table and pass, because the column
       // names depend on the table.
       SQL = SqlSaveRTCLabels(ToLang, NameOrg, DescrOrg, l3org, l4org,
                              tbl, j == 2, j == 3);
       n = SqlSaveRTCLabelsIns(ToLang, NameOrg, DescrOrg, l3org, l4org, Name,
                               Descr, l3, l4, tbl, SQLIns, j == 2, j == 3);
       m = SqlSaveRTCLabelsUpd(ToLang, NameOrg, DescrOrg, l3org, l4org, Name,
                               Descr, l3, l4, tbl, SQLUpd, j == 2, j == 3);
       IDCachedRowSet RS = DB.OpenRS(SQL);
       if (!RS.EOF())
         RS.MoveFirst();
       while (!RS.EOF()) {
         // Column 1 is the base guid and column 3 is UCOUNT. The guid is bound at the index the
         // chosen builder returned, then the statement is executed.
         if (RS.Get(3).intValue() == 0) { // No translation in ToLang yet: insert it,
           // otherwise update it
           SQLIns.SetParameter(n, RS.Get(1));
           DB.ExecuteIDPS(SQLIns, false);
         }
         else {
           SQLUpd.SetParameter(m, RS.Get(1));
           DB.ExecuteIDPS(SQLUpd, false);
         }
         RS.MoveNext();
       }
     }
   }
  }
  catch(SQLException e)
	{MainFrm.DTTObj.AddException("", "RTCEngine.SaveRTCLabels", "Exception while saving RTC Labels", e);}
}

 // Counts, per RTCU_ language, the base rows whose translations still match the current texts.
 // Base rows with no translation at all are counted under a null language.
 private String SqlCountRTCLabels(String RTCTbl)
 {
  StringBuffer SQL = new StringBuffer();
  String l1   = RTCLabelFields1(RTCTbl);
  String l2   = RTCLabelFields2(RTCTbl);
  String l3   = RTCLabelFields3(RTCTbl);
  String l4   = RTCLabelFields4(RTCTbl);

  SQL.append("select B.RTC_Language, count(*) ");
  SQL.append("from ");
  if (DBClass == 3590)
  {
   SQL.append("RTC_"+RTCTbl+" A, RTCU_"+RTCTbl+" B where (A.RTC_Guid = B.RTC_Guid(+)) ");
   SQL.append("and   ("+GetNvl("A."+l1)+" = "+GetNvl("B."+l1+"_old")+" or B."+l1+"_old is null) ");
  }
  else
  {
    SQL.append("(RTC_" + RTCTbl + " A left join RTCU_" + RTCTbl + " B on (A.RTC_Guid = B.RTC_Guid)) ");
    SQL.append("where (" + GetNvl("A." + l1) + " = " + GetNvl("B." + l1 + "_old") + " or B." + l1 + "_old is null) ");
  }
  SQL.append("and   ("+GetNvl("A."+l2)+" = "+GetNvl("B."+l2+"_old")+" or B."+l2+"_old is null) ");
  if (l3.length() > 0)
  {
   SQL.append("and   ("+GetNvl("A."+l3)+" = "+GetNvl("B."+l3+"_old")+" or B."+l3+"_old is null) ");
  }
  if (l4.length() > 0)
  {
   SQL.append("and   ("+GetNvl("A."+l4)+" = "+GetNvl("B."+l4+"_old")+" or B."+l4+"_old is null) ");
  }
  SQL.append(" group by B.RTC_Language");
  return SQL.toString();
 }

 public void CountRTCLabels(int IMDBTbl)
 {
  String         SQL;
  String         tbl;
  LinkedList     list = new LinkedList();

  try
  {
   AddRTCTables(list);

   MainFrm.OpenConnection(DB);

   ListIterator       t = list.listIterator();
   while (t.hasNext())
   {
    tbl = (String)t.next();

    SQL = SqlCountRTCLabels(tbl);

    IDCachedRowSet RS = DB.OpenRS(SQL);
    if (!RS.EOF())
        RS.MoveFirst();
    // One IMDB row is written per language and table. Result field i goes to column i-1, so the
    // language lands in column 0 and the count in column 1.
    while (!RS.EOF())
    {
     MainFrm.IwImdb.IMDB.TblAddNew(IMDBTbl, 0);
     for (int i=1; i<=RS.GetNumFields(); i++)
         MainFrm.IwImdb.IMDB.set_Value(IMDBTbl,i-1,0,RS.Get(i));
     RS.MoveNext();
    }
   }
  }
  catch(SQLException e)
	{MainFrm.DTTObj.AddException("", "RTCEngine.CountRTCLabels", "Exception while counting RTC Labels", e);}
 }

 public int TotalRTCLabels()
 {
  String         SQL;
  int            tot = 0;
  LinkedList     list = new LinkedList();

  try
  {
   AddRTCTables(list);

   MainFrm.OpenConnection(DB);

   ListIterator t = list.listIterator();
   while (t.hasNext())
   {String  tbl = (String)t.next();
    // Counts the base rows of each table, with no language or user filter. A failing query ends
    // the loop, and the partial total is returned.
    SQL = "select count(*) from RTC_"+tbl;
    IDCachedRowSet RS = DB.OpenRS(SQL);
    if (!RS.EOF())
        RS.MoveFirst();
    if (!RS.EOF())
        tot += RS.Get(1).intValue();
   }
  }
  catch(SQLException e)
	{MainFrm.DTTObj.AddException("", "RTCEngine.TotalRTCLabels", "Exception while computing RTC Label's total count", e);}
  return tot;
 }

protected void ReloadFields(WebForm form)
{
  // Selects the form first so that AttData holds its cached data, then reloads the fields with the
  // same four-value filter that was used for loading.
  SelectForm(form.RTCGuid);
  AttData.ReloadFields(GetWhereClause(form.RTCGuid));
}

public IDVariant GetTimestamp()
{
  // Returns an empty IDVariant; no timestamp is read.
  return new IDVariant();
}

public void Sync()
{
}

}
