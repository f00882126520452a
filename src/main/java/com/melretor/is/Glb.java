/*
 * Supplies the web runtime's shared constants (request item names, single-bit database types with
 * family masks, panel, field and command flags, visual and data type codes) with static helpers.
 * The helpers turn BGR color ints, font definitions, borders and alignment into CSS fragments, map
 * database types to families for SQL literals and last-insert-id queries, and escape or unescape
 * text for HTML, JavaScript and URLs. Blobs move between byte arrays, files and data URLs behind a
 * 16-byte "BLOB" header that the LoadBlob overloads write and SaveBlob reads back. GetTD and GetTI
 * are paired conversions between table and data field values.
 */
package com.melretor.is;

import com.melretor.Base64;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDMap;
import com.melretor.IDRecordset;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * Every member is static, so the class holds no instance state and callers reach everything as
 * Glb.Name; the non-final ITEM_ names and PAN_LIKE values are the only reassignable shared state.
 */
public class Glb
{

/**
Library constants and support functions 
*/
// -----------------------------------------------------------------------------------------------------------
// Constants
// -----------------------------------------------------------------------------------------------------------
public static final int
   FKMaxNum	= 12;
public static final int
   GlbRefModIdx	= 1;		// value for Glb_refModuleIdx: reference is to GLB
/**
 * These request item names lack final, so any code can reassign them at run time and every reader
 * of Glb then sees the new value.
 */
public static String
   ITEM_MENU	= "IWMenu",
   ITEM_SBIND	= "IWSbInd",
   ITEM_FORM	= "IWForm",
   ITEM_BLOB	= "IWBlob",
 ITEM_FORMLIST	= "IWFormList",
   ITEM_UPLOAD	= "IWUpload",
   ITEM_FILES	= "IWFiles",
   ITEM_TREE_EXP= "IWTreeExp",
ITEM_TREE_CLICK	= "IWTreeClick",
ITEM_TREE_DROP	= "IWTreeDrop",
ITEM_GRAPH_CLICK= "IWGraphClick",
   ITEM_APP	= "IWApp",
   ITEM_LOGIN	= "IWLogin",
   ITEM_LOGOFF	= "IWLogoff",
   ITEM_DTT	= "IWDTT",
   ITEM_TEST	= "IWTest",
   ITEM_HELP	= "IWHelp",
   ITEM_FRAMES	= "IWFrames",
   ITEM_RD	= "IWRD",
   ITEM_RD3	= "RD3",
   ITEM_W3C	= "IW3C",
   ITEM_STREAM	= "IWStream",
   ITEM_SYNC	= "SYNC",
   ITEM_OWA	= "OWA",
   ITEM_OAUTH	= "OAUTH",
   ITEM_QUERY	= "QUERY",
   ITEM_SSCMD	= "SSCMD";
public static final int
   ROI_COMMAND	= 1,		// default
   ROI_CMDSET	= 2,
   ROI_PFIELD	= 3,
   ROI_PPAGE	= 4,
   ROI_PGROUP	= 5,
   ROI_PANEL	= 6,
   ROI_TREEITEM = 7,
   ROI_QRYWL	= 8,
   ROI_REPORT	= 9,
   ROI_SECTION	= 10,
   ROI_RPTBOX	= 11,
   ROI_RPTSPAN	= 12,
   ROI_OBJECT	= 13;
/**
 * Each DBT_ value is a distinct single bit, so a set of database types fits in one int and can be
 * tested against the DBC_ family masks with a bitwise AND.
 */
public static final int
   DBT_ACCESS97	= 0x0000001,	// database types
   DBT_ORACLE7	= 0x0000002,
   DBT_ORACLE8	= 0x0000004,
   DBT_SQLSRV6	= 0x0000008,
   DBT_SQLSRV7	= 0x0000010,
   DBT_ODBC	= 0x0000020,
   DBT_ACCESS2K	= 0x0000040,
   DBT_SQLSRV2K	= 0x0000080,
   DBT_SQLSRV05	= 0x0000100,
   DBT_ORACLE9	= 0x0000200,
   DBT_ORACLE10	= 0x0000400,
   DBT_ORACLE11	= 0x0000800,
   DBT_DB2400	= 0x0001000,
   DBT_DB2UDB	= 0x0002000,
   DBT_POSTG8	= 0x0004000,
   DBT_MYSQL5	= 0x0008000,
   DBT_SQLITE	= 0x0010000;
/**
 * Sequential ids from 1 to 17; DBT_MAXDBTYPES is one past the highest, so an array of that length
 * can be indexed directly by a DBI_ value, leaving slot 0 unused.
 */
public static final int
   DBI_ACCESS97	= 1,		// database ID
   DBI_ORACLE7	= 2,
   DBI_ORACLE8	= 3,
   DBI_SQLSRV6	= 4,
   DBI_SQLSRV7	= 5,
   DBI_ODBC	= 6,
   DBI_ACCESS2K	= 7,
   DBI_SQLSRV2K	= 8,
   DBI_SQLSRV05	= 9,
   DBI_ORACLE9	= 10,
   DBI_ORACLE10	= 11,
   DBI_ORACLE11	= 12,
   DBI_DB2400	= 13,
   DBI_DB2UDB	= 14,
   DBI_POSTG8	= 15,
   DBI_MYSQL5	= 16,
   DBI_SQLITE	= 17,
   DBT_MAXDBTYPES=18;		// number of database types
/**
 * Each family mask is the OR of its members' DBT_ bits: DBC_ORACLE 0xE06 is
 * 0x800|0x400|0x200|0x004|0x002, the five DBT_ORACLE types, and DBC_SQLSRV 0x198 is
 * 0x100|0x080|0x010|0x008. ClassDB returns these masks and ToSql switches on them.
 */
public static final int
   DBC_ACCESS	= 0x0000041,	// database family (mask)
   DBC_ORACLE	= 0x0000E06,
   DBC_ODBC	= 0x0000020,
   DBC_SQLSRV	= 0x0000198,
   DBC_DB2	= 0x0003000,
   DBC_POSTGRES	= 0x0004000,
   DBC_MYSQL	= 0x0008000,
   DBC_SQLITE	= 0x0010000;   
public static final int
   OBJ_RECT	= -2,		// object types
   OBJ_PANEL	= -1,
   OBJ_PAGE	= 0,
   OBJ_GROUP	= 1,
   OBJ_FIELD	= 2,
   OBJ_QUERY	= 3;
public static final int
   RESMODE_NONE	= 1,		// resize image values
   RESMODE_MOVE	= 2,
   RESMODE_STRETCH=3;      
public static final int
   FRESMODE_NONE	= 1,	// form resize mode values
   FRESMODE_EXTEND	= 2,
   FRESMODE_STRETCH	= 3;
/**
 * All seventeen flags are distinct single bits between 0x100 and 0x02000000, so they combine with
 * OR into one style word without clashing.
 */
public static final int
   PAN_QBEFORM	= 0x00010000,	// panel style and execution flags
   PAN_SCROLLREC= 0x00020000,
   PAN_HASFORM	= 0x00040000,
   PAN_HASLIST	= 0x00080000,
   PAN_STARTFORM= 0x00100000,
   PAN_CANUPDATE= 0x00200000,
   PAN_CANDELETE= 0x00400000,
   PAN_CANINSERT= 0x00800000,
   PAN_CANSELECT= 0x01000000,
   PAN_AUTOSAVE = 0x02000000,
   PAN_USERETURN= 0x00008000,
   PAN_USETAB	= 0x00004000,
   PAN_CANSORT	= 0x00002000,   
   PAN_SORTALWAYS=0x00001000,
   PAN_LIKESEARCH=0x00000400,
   PAN_NEWINSMODE=0x00000200,
   PAN_FREEWHENHID=0x00000100;
/**
 * Not final, unlike most groups here, so these values can be reassigned at run time.
 */
public static int
   PAN_LIKESTARTS  = 1,         // constants for search-type in likesearch-style
   PAN_LIKECONTAINS= 2;  
public static final int                           // constants for panel state (member PanelState)
   PS_NONE	= 0,
   PS_QBE	= 1,
   PS_DATA	= 2,
   PS_UPDATE	= 3;
public static final int                         // constants for Init-Status used in panel events
   INITST_SEARCH	= 1,
   INITST_DATA	        = 2,
   INITST_INSERT	= 3,
   INITST_NEWROW	= 4,
   INITST_SETFIND	= 5,
   INITST_SETFINDAL	= 6;
public static final int
   OBJ_ENABLED	= 0x0001,	// object style values
   OBJ_VISIBLE	= 0x0002,
   OBJ_VERTICAL	= 0x0004;
/**
 * Every FLD_ value is a distinct single bit from 0x800 to 0x04000000, so several field styles
 * share one int.
 */
public static final int
   FLD_ISKEY	= 0x00000800,	// field style values
   FLD_LISTLIST	= 0x00010000,     
   // following group is valid both for grouped list headers and non-grouped list headers
   // (but should not be used for valued fields in pLISTLIST3...)
   FLD_INLIST	= 0x00020000,   // ...HIDEINLIST3 is the new name already used in the dictionary
   FLD_INFORM	= 0x00040000,
   FLD_NOHDRLIST= 0x00080000,   // ...NOHDRINLIST3 is the new name already used in the dictionary  
   FLD_NOHDRFORM= 0x00100000,   // overridden if in pos 13
   FLD_VERTHDRLIST=0x00200000,  // ...VERTHDRINLIST3 is the new name already used in the dictionary  
   FLD_VERTHDRFORM=0x00400000,  // overridden if in pos 14
   // ---
   FLD_AUTOLOOKUP=0x00800000,
   FLD_NOACTD	= 0x01000000,
   FLD_ACTIVE	= 0x02000000,
   FLD_SUPERACTIVE=0x04000000,
   FLD_ISAGGR	= 0x00008000,
   FLD_ISOPT	= 0x00004000,
   FLD_ISDESCR	= 0x00002000,
   FLD_CANACTIVATE=0x00001000;

public static final int
   PANEL_LIST	= 0,		// constants for RDTreeItem()
   PANEL_FORM	= 1;

/**
 * PCM_FORMLIST through PCM_CUSTOM8 and PCM_NAVIGATION are single bits; UpdateForm passes
 * PCM_UPDATE to IDPanel.PanelCommand.
 */
public static final int
   PCM_FORMLIST	= 0x00000001,
   PCM_SEARCH	= 0x00000002,
   PCM_FIND	= 0x00000004,
   PCM_INSERT	= 0x00000008,
   PCM_DELETE	= 0x00000010,
   PCM_CANCEL	= 0x00000020,
   PCM_REQUERY	= 0x00000040,
   PCM_UPDATE	= 0x00000080,
   PCM_DUPLICATE= 0x00000100,
   PCM_LOOKUP	= 0x00000200,
   PCM_BLOBEDIT	= 0x00000400,
   PCM_BLOBDELETE=0x00000800,
   PCM_BLOBNEW  = 0x00001000,
   PCM_BLOBSAVEAS=0x00002000,
   PCM_PRINT	= 0x00004000,
   PCM_GROUP    = 0x00008000,
   PCM_ATTACH   = 0x00010000,
   PCM_CSV      = 0x00020000,
   PCM_CUSTOM1  = 0x00040000,
   PCM_CUSTOM2  = 0x00080000,
   PCM_CUSTOM3  = 0x00100000,
   PCM_CUSTOM4  = 0x00200000,
   PCM_CUSTOM5  = 0x00400000,
   PCM_CUSTOM6  = 0x00800000,
   PCM_CUSTOM7  = 0x01000000,
   PCM_CUSTOM8  = 0x02000000,
   PCM_CUSTOM9  = 0xffffffff,
   PCM_CUSTOM10 = 0xfffffffe,
   PCM_CUSTOM11 = 0xfffffffc,
   PCM_CUSTOM12 = 0xfffffff8,
   PCM_CUSTOM13 = 0xfffffff0,
   PCM_CUSTOM14 = 0xffffffe0,
   PCM_CUSTOM15 = 0xffffffc0,
   PCM_CUSTOM16 = 0xffffff80,
   PCM_NAVIGATION=0x40000000;

public static final int
   QRY_VISDEF	= 0,		// query-visible values
   QRY_VISNAT	= 1;
      
public static final int
   TABOR_TOP	= 1,		// tab placement values
   TABOR_LEFT	= 2,
   TABOR_BOTTOM	= 3,
   TABOR_RIGHT	= 4;
   
public static final int
   SCRZONE_VISTAB = 0,         // scrollable zones values
   SCRZONE_HIDTAB = 1,
   SCRZONE_AUTTAB = 2,
   SCRZONE_PINNEDZONE = 0,
   SCRZONE_UNPINNEDZONE = 1,
   SCRZONE_HIDDENZONE = 2,
   SCRZONE_SELECTEDMENU = -1,
   SCRZONE_SELECTEDNONE = -2,
   SCRZONE_SWIPENONE = 1,
   SCRZONE_SWIPECOLLAPSABLE = 2,
   SCRZONE_SWIPEHIDE = 3,
   SCRZONE_VERTICALPOPOVER = 0,
   SCRZONE_VERTICALCOLLAPSE = 1,
   SCRZONE_VERTICALHIDE = 2,
   SCRZONE_VERTICALNOCHANGE = 3;

/**
 * Sequential from 1 rather than bit values, so unlike the PCM_ masks these cannot be combined with
 * OR.
 */
public static final int        // panel command indexes
   PCI_FORMLIST	= 1,
   PCI_SEARCH	= 2,
   PCI_FIND	= 3,
   PCI_INSERT	= 4,
   PCI_DELETE	= 5,
   PCI_CANCEL	= 6,
   PCI_REQUERY	= 7,
   PCI_UPDATE	= 8,
   PCI_DUPLICATE= 9,
   PCI_LOOKUP	= 10,
   PCI_BLOBEDIT	= 11,
   PCI_BLOBDELETE=12,
   PCI_BLOBNEW  = 13,
   PCI_BLOBSAVEAS=14,
   PCI_DUMMY    = 15,
   PCI_ATTACH   = 16,
   PCI_CSV      = 17;

public static final int        // panel operations
   PANOP_FIND	= 1,
   PANOP_UPDATE	= 2,
   PANOP_DELETE	= 3;

public static final int        // open modes values
   OPEN_MODALALT= -1,
   OPEN_MDI	= 0,
   OPEN_MODAL	= 1,
   OPEN_POPUP	= 2;

public static final int        // border types
   BORDER_NONE	= 1,
   BORDER_THIN	= 2,
   BORDER_THICK	= 3;

public static final int        // error tooltip flags
   ERRTOOLTIP_OVER	= 1,
   ERRTOOLTIP_FOCUS	= 2,
   ERRTOOLTIP_IMMEDIATE	= 3;
   
/**
 * Single bits from 0x0001 to 0x0800, combinable with OR.
 */
public static final int        // client visual properties
   CLIVISPROP_HASCAPTION	= 0x0001,	
   CLIVISPROP_MENUBTN		= 0x0002, 	
   CLIVISPROP_HASICON		= 0x0004,
   CLIVISPROP_HASTITLE	        = 0x0008,   
   CLIVISPROP_COMMAND	        = 0x0010,
   CLIVISPROP_CLOSEBTN	        = 0x0020,
   CLIVISPROP_HELPBTN	        = 0x0040,
   CLIVISPROP_DEBUGBTN	        = 0x0080,
   CLIVISPROP_ICONCLK	        = 0x0100,
   CLIVISPROP_AJAXIND	        = 0x0200,
   CLIVISPROP_TOOLBAR	        = 0x0400,
   CLIVISPROP_STATUSBAR	        = 0x0800;

public static final int        // form visual properties
   FORMVISPROP_HASCAPTION	= 0x0001,
   FORMVISPROP_RESIZABLE	= 0x0002,
   FORMVISPROP_MOVEABLE         = 0x0004,
   FORMVISPROP_MINBTN		= 0x0008,
   FORMVISPROP_MAXBTN		= 0x0010,
   FORMVISPROP_CLOSEBTN	        = 0x0020,
   FORMVISPROP_CONFIRMBTN	= 0x0040,
   FORMVISPROP_HELPBTN	        = 0x0080,
   FORMVISPROP_DEBUGBTN	        = 0x0100,
   FORMVISPROP_HASICON	        = 0x0200,
   FORMVISPROP_SHOWMESS	        = 0x0400,   
   FORMVISPROP_HASBACKBUT       = 0x0800;
  
public static final int        // Field visual properties
   FLDVISPROP_CANSORT	        = 0x0001,
   FLDVISPROP_AUTOCLUSTER	= 0x0002,   
   FLDVISPROP_ONEACHKEY	        = 0x0004,
   FLDVISPROP_ONLYICON          = 0x0008,
   FLDVISPROP_SHOWACT           = 0x0010,
   FLDVISPROP_MANDATORY         = 0x0020,
   FLDVISPROP_POPUPCONTROL      = 0x0040,
   FLDVISPROP_HYPERLINK         = 0x0080,
   PFLVISPROP_EXPORTNAMES	= 0x0100,   
   PFLVISPROP_AUTOTAB	        = 0x0200,   
   PFLVISPROP_CANHDEINLST	        = 0x1000,
   PFLVISPROP_HIDEINLIST	        = 0x2000;

public static final int        // Panel visual properties
   PANVISPROP_HILITEROW = 0x2000,
   PANVISPROP_HIDEPAGES = 0x4000;

public static final int        // Field AggrFun values
   FLDAGGRFUN_SUM       = 1,	
   FLDAGGRFUN_AVG       = 2,   
   FLDAGGRFUN_VAR       = 3,
   FLDAGGRFUN_STDDEV    = 4,
   FLDAGGRFUN_MIN       = 5,
   FLDAGGRFUN_MAX       = 6,
   FLDAGGRFUN_RANGE     = 7;

public static final int        // SQL query types
   SQL_SELECT = 0,
   SQL_FROM   = 1,
   SQL_WHERE  = 2,
   SQL_GROUPBY= 3,
   SQL_HAVING = 4,
   SQL_ORDERBY= 5,
   SQL_MAXQUERIES=6;

public static final int        // colors values
   VISCLR_FOREVALUE = 1,
   VISCLR_FOREHEAD  = 2,
   VISCLR_FOREGROUP = 3,
   VISCLR_BACKVALUE = 4,
   VISCLR_ALTVALUE  = 5,
   VISCLR_BACKPANEL = 6,
   VISCLR_BACKHEAD  = 7,
   VISCLR_BACKGROUP = 8,
   VISCLR_HILIGHT   = 9,
   VISCLR_EDITING   = 10,
   VISCLR_BORDERS   = 11,
   VISCLR_BACKGRPFORM=12,
   VISCLR_FOREGRPFORM=13,
   VISCLR_BACKQBE   = 14,
   VISCLR_BACKREADONLY = 15,
   VISCLR_HILIGHTREADONLY = 16,
   VISCLR_BACKHEADFORM = 17,
   VISCLR_ALTREADONLY = 18,
   VISCLR_FOREHEADNN = 19,
   VISCLR_ERRVALUE= 20,
   VISCLR_WARNVALUE= 21,
   VISCLR_ERRBACK= 22,
   VISCLR_WARNBACK= 23;

public static final int        // font values
   VISFNT_VALUE = 1,
   VISFNT_HEAD  = 2,
   VISFNT_GROUP = 3,
   VISFNT_ERR   = 4,
   VISFNT_WARN  = 5,
   VISFNT_NOTNULL=6;

public static final int        // control types values
   VISCTRL_AUTO   = 1,
   VISCTRL_EDIT   = 2,
   VISCTRL_COMBO  = 3,
   VISCTRL_CHECK  = 4,
   VISCTRL_OPTION = 5,
   VISCTRL_BUTTON = 6,   
   VISCTRL_HTMLEDIT = 7;

public static final int        // alignment values
   VISALN_AUTO= 1,
   VISALN_SX  = 2,
   VISALN_CX  = 3,
   VISALN_DX  = 4,
   VISALN_JX  = 5;

public static final int        // border types
   VISBRD_NONE        = 1,
   VISBRD_HORIZ       = 2,
   VISBRD_VERT        = 3,
   VISBRD_FRAME	      = 4,
   VISBRD_SUNKEN      = 5,
   VISBRD_RAISED      = 6,
   VISBRD_ETCHED      = 7,
   VISBRD_BUMP	      = 8,
   VISBRD_CUSTOM      = 9;

public static final int        // border applications
   VISBDI_VALUE	   = 1,
   VISBDI_HEAD	   = 2,
   VISBDI_GROUP	   = 3,
   VISBDI_HDRFORM  = 4,
   VISBDI_GRPFORM  = 5,
   VISBDI_VALFORM  = 6;

public static final int        // aliasing applications
   VISALI_VALUE	   = 1,
   VISALI_HDRLIST  = 2,
   VISALI_HDRFORM  = 3;

public static final int        // header-group mode
   HDRGRP_NOHDR	   = 1,
   HDRGRP_ONBORDER = 2,
   HDRGRP_OUTER	   = 3,
   HDRGRP_INNER	   = 4;
   
/**
 * Decimal forms of the single bits 0x10000, 0x20000, 0x40000, 0x80000, 0x200000 and 0x400000, so
 * these attributes combine with OR.
 */
public static final int        // visual attributes for listview data fields
   FL_VIS_PASSWORD        = 65536,// this flag applies to listview fields only
   FL_VIS_SHOWVALUE       = 131072,  
   FL_VIS_SHOWDESCR       = 262144,
   FL_VIS_SHOWIMAGE       = 524288,
   FL_VIS_HYPERLINK       = 2097152,
   FL_VIS_EMBEDFONT       = 4194304;

public static final int       // frame border position
   VISCBOR_TOP    = 1,
   VISCBOR_RIGHT  = 2,
   VISCBOR_BOTTOM = 3,
   VISCBOR_LEFT   = 4;

public static final int       // frame border style
   VISCTYP_SOLID  = 1,
   VISCTYP_DOTTED = 2,
   VISCTYP_DASHED = 3,
   VISCTYP_DOUBLE = 4;

public static final int       // Gradient Direction
   VISGRADDIR_NONE   = 1,
   VISGRADDIR_HORIZ  = 2,
   VISGRADDIR_VERT   = 3;
   
/**
 * Codes are not in numeric order: DT_CHAR_FIXED is 12 and DT_OBJECT 13. ClassDT groups them into
 * the DTC_ classes, with DT_UNSPEC and DT_OBJECT landing in DTC_NONE.
 */
public static final int
   DT_UNSPEC	= 0,		// Data type values
   DT_NUM_INTEGER= 1,
   DT_NUM_FLOAT	= 2,
   DT_NUM_FIXED	= 3,
   DT_NUM_CURRENCY=4,
   DT_CHAR	= 5,
   DT_CHAR_FIXED=12,
   DT_DATE	= 6,
   DT_TIME	= 7,
   DT_DATETIME	= 8,
   DT_DOC_TEXT  = 9,
   DT_DOC_OLE	= 10,
   DT_BOOLEAN	= 11,
   DT_OBJECT    = 13;

public static final int
   DTC_NUMBER	= 1,		// Data type classes
   DTC_DATE	= 2,
   DTC_CHAR	= 3,
   DTC_DOC	= 4,
   DTC_BOOL	= 5,
   DTC_NONE	= 6;
   
/**
 * Transformation codes read by GetTD and GetTI; TRANSF_NULL and TRANSF_NONE behave the same in
 * both.
 */
public static final int
   TRANSF_NULL	= 0,
   TRANSF_NONE	= 1,
   TRANSF_TRIM	= 2,
   TRANSF_SUBSTR= 3,
   TRANSF_ITOD	= 4,
   TRANSF_CTOD	= 5,
   TRANSF_C2TOI = 6;

public static final int
   MAX_PANEL_STRING=8;          // used by Panel.TypeString(), panel modes

public static final int
   MASTER_ROWNAME= -1;
   
public static final int 
   FRAMETYPE_BUTTON = 39,
   FRAMETYPE_PANEL  = 40,
   FRAMETYPE_GRAPH  = 43,
   FRAMETYPE_TREE   = 44,
   FRAMETYPE_TABBED  = 46;

public static final int	// form docking values
   FORMDOCK_NONE = 1,
   FORMDOCK_LEFT = 2,
   FORMDOCK_RIGHT = 3,
   FORMDOCK_TOP = 4,
   FORMDOCK_BOTTOM = 5;

public static final int
   HEADER_GAP	= 4;		// extra width for header strings to avoid cropping in some cases

public static final int
   SELECT_OFFSET = 20,          // index shifting when a search is performed
   SCROLL_OFFSET = 18,          // index shifting when a #scroll has been launched on detail records
   PAN_OFFS_X	= 8,		// values to enlarge panel object area for Applet multi-valued fields
   PAN_OFFS_Y	= 24,		// ^^^ unique values valid to manage these CopyObj issues only,
   PAN_OFFS_PAGEY=20,		// ^^^ never pass them to GUI components as real values !
   IMDB_CURSOR	= 10;           // sleep time in milliseconds for call during stream output
   
public static final int
   RD_DISABLED	= 0,
   RD_FRAMES	= 1,
   RD_ACTIVE	= 2;

public static final int
   WEBVALID_NONE	= 0,
   WEBVALID_STRICT	= 1;

public static final int
   WEBSTY_DIV		= 0,
   WEBSTY_INP		= 1,
   WEBSTY_SPAN		= 2,
   WEBSTY_SEL		= 3,
   WEBSTY_TEXT		= 4;
   
//--- Browser Support Constants:
// Browser support classes
public static final int
   BRWCLS_IENORMAL = 0,
   BRWCLS_IESTRICT = 1,
   BRWCLS_FIREFOX  = 2;
// Browser support classes version 3
public static final int  
   BRWSCL_NONE    = 0,
   BRWSCL_SYMBIAN = 1,
   BRWSCL_SAFARI  = 2,
   BRWSCL_OPERA   = 3;
// Base Engine for newer web browsers
public static final int
   ENG_IE   = 1,
   ENG_MOZ  = 2;

public static final int  // Form toolbox values
   FORMTOOL_NONE   = 0,
   FORMTOOL_LEFT   = 1,
   FORMTOOL_RIGHT  = 2,
   FORMTOOL_DISTRUB= 3;

      // CreateWnd WindowState property values
public static final int
   WS_NORMAL    = 0,
   WS_MAXIMIZE  = 1,
   WS_MINIMIZE  = 2;

      // CreateWnd ScrollMode property values
public static final int
   FORMSCROLL_NONE   = 0,
   FORMSCROLL_HORIZ  = 1,
   FORMSCROLL_VERT   = 2,
   FORMSCROLL_BOTH   = 3;
   
      // CreateWnd MenuType property values
public static final int
   MENUTYPE_LEFTSB  = 1,
   MENUTYPE_RIGHTSB = 2,
   MENUTYPE_MENUBAR = 3,
   MENUTYPE_TASKBAR = 4,
   MENUTYPE_GROUPED = 5,
   MENUTYPE_GROUPEDR= 6;  

public static final int
   LISTQBE_NO        = 0,
   LISTQBE_HEADER    = -1,
   LISTQBE_ROW	     = -2;   
   
  public static final String  // GLB field dark mode
   DARKMODE_YES="YES", DARKMODE_NO="NO", DARKMODE_AUTO="AUTO";

// -----------------------------------------------------------------------------------------------------------
// functions
// -----------------------------------------------------------------------------------------------------------
public static int GetBrEngine(int bc) {
// Browser class 2, the value of BRWCLS_FIREFOX, yields 2 (ENG_MOZ); every other class, both IE
// classes included, yields 1 (ENG_IE).
int eng;
   switch (bc) {
   case 2:
      eng= 2;
      break;
   default:
      eng= 1;
   }
return eng; }

// from Java (BGR) color to web color
public static String GetWebColor(int Color) {
// -1 is the transparent sentinel; WebColorToInt maps "transparent" back to -1.
if (Color == -1) return "transparent";
// Swaps the low and third bytes to turn a BGR int into RGB; the masks drop everything above the
// low 24 bits, so an opacity byte set by RGB() never reaches the output. Example: 255, red in the
// low byte, becomes 0xFF0000.
int hc= ((Color & 255) << 16) |
         (Color & 65280) | 
        ((Color & 16711680) >> 16);
// Integer.toHexString omits leading zeros, so the loop pads to six digits: 16711680 (blue in the
// BGR third byte) gives hc 0xFF, hex "ff", then "#0000ff".
String n= Integer.toHexString(hc), f="";
while (f.length() < 6-n.length()) f= f+"0";
return "#"+f+n; }

   // from font definition to Client parameter
public static String GetWebFont(String FontDef) {
// Expects "family,styles,size" with a non-empty family and two commas; anything else returns "".
// Example: "serif,BI,10" gives
// ";font-family:serif;font-size:10pt;font-weight:bold;font-style:italic", whose leading semicolon
// lets it be appended to an existing style string.
String ff, fst, size, ris= "";
int p1= FontDef.indexOf(','), p2= FontDef.indexOf(',', p1+1);
if (p1 > 0 && p2 > 0) {
   ff= FontDef.substring(0, p1);
   fst= FontDef.substring(p1+1, p2);
   size= FontDef.substring(p2+1);
   ris= ";font-family:"+ff+";font-size:"+size+"pt";
   if (fst.indexOf('B') > -1) ris= ris+";font-weight:bold";
   if (fst.indexOf('I') > -1) ris= ris+";font-style:italic";
   if (fst.indexOf('S') > -1) ris= ris+";text-decoration:line-through";
   if (fst.indexOf('U') > -1) ris= ris+";text-decoration:underline";
   }
return ris; }

public static String GetWebGradient(int StartCol, 
				    int EndCol, 
				    int Direction) {
// A transparent (-1) start or end color suppresses the gradient entirely.
String ris= "";
if (StartCol == -1 || EndCol == -1 ) return ris; 
// Builds a legacy filter declaration: GradientType is 1 only for VISGRADDIR_HORIZ and 0 for every
// other direction; both colors pass through GetWebColor, so they are given in BGR.
ris= "filter: progid:DXImageTransform.Microsoft.Gradient(GradientType="+
     ( 
      Direction == VISGRADDIR_HORIZ  ?  1 :
      0                                                        
     ) + 
     ", StartColorStr="+GetWebColor(StartCol)+
     ", EndColorStr="+GetWebColor(EndCol)+
     ")";
return ris; }

public static String GetWebOpacity(int op) {
// Only opacities below 100 emit an alpha filter; 100 or more returns "", leaving the element fully
// opaque.
String ris= "";
if (op < 100) 
   ris= "filter: Alpha(opacity="+op+")";                       
return ris; }

   // classify data type
public static int ClassDT(int DataType) {
// DT_DOC_TEXT counts as character data, so DT_DOC_OLE is the only document type; DT_UNSPEC,
// DT_OBJECT and unknown codes fall through to DTC_NONE.
switch (DataType) {
   case DT_DATE:
   case DT_DATETIME:
   case DT_TIME:
      return DTC_DATE;
   case DT_CHAR:
   case DT_CHAR_FIXED:
   case DT_DOC_TEXT:
      return DTC_CHAR;
   case DT_DOC_OLE:
      return DTC_DOC;
   case DT_BOOLEAN:
      return DTC_BOOL;
   case DT_NUM_INTEGER:
   case DT_NUM_FIXED:
   case DT_NUM_FLOAT:
   case DT_NUM_CURRENCY:
      return DTC_NUMBER;
   } 
return DTC_NONE; }

/**
 * Non-Unicode shortcut: passes IsUnicode 0.
 */
public static String ToSql(IDVariant Value, int DBType, IDConnection DBO) {
return ToSql(Value, DBType, DBO, 0); }

public static String ToSql(IDVariant Value, int DBType, IDConnection DBO, int IsUnicode) {
// Picks the IDL.CSql formatting mode from the variant type. Only date values (Type 3) depend on
// the database, through ClassDB's family mask; Type 5 uses mode 0 and every other type mode 1,
// whatever the database.
switch (Value.Type) {
   case 3: // date value: format depends on the database family
      switch (ClassDB(DBType)) {
         case DBC_DB2:
            // Mode 7 is used only when the exact type is DBT_DB2400 and the connection's
            // UseAS400Date flag is set; DBT_DB2UDB gets mode 3, as do DBC_SQLSRV, DBC_MYSQL,
            // DBC_ODBC and unknown types whose ClassDB result is 0.
            return IDL.CSql(Value, DBType == Glb.DBT_DB2400 && DBO.UseAS400Date ? 7 : 3, DBO, IsUnicode);
         case DBC_ORACLE:
         case DBC_POSTGRES:
            return IDL.CSql(Value, 4, DBO, IsUnicode);
         case DBC_ACCESS:
            return IDL.CSql(Value, 2, DBO, IsUnicode);
         case DBC_SQLITE:
            return IDL.CSql(Value, 6, DBO, IsUnicode);
         default:
            return IDL.CSql(Value, 3, DBO, IsUnicode);
         }
   case 5:
      return IDL.CSql(Value, 0, DBO, IsUnicode);
   default:
      return IDL.CSql(Value, 1, DBO, IsUnicode);
   }
  }

/**
 * Border accepts both BORDER_ and VISBRD_ codes, which share numbers: 1 is none in both, 2
 * (BORDER_THIN, VISBRD_HORIZ) draws a thin line and 3 (BORDER_THICK, VISBRD_VERT) side lines.
 * Values without a case, such as VISBRD_CUSTOM, return only the "border-style:" prefix.
 */
public static String WebBorderStyle(int Border, boolean flGroup) {
String s= "border-style:";
switch (Border) {
   case BORDER_NONE:
      s= s+"none;";
      break;
   case BORDER_THIN:
   case BORDER_THICK:
   case VISBRD_FRAME:
      s= s+"solid;";
      // The inner switch adds the width after the shared "solid;": flGroup moves the thin line
      // from the bottom edge to the top, and reduces the thick variant from left and right edges
      // to the left edge only.
      switch (Border) {
         case BORDER_THIN:
            if (flGroup)
               s= s+"border-width:1px 0px 0px 0px;";
            else
               s= s+"border-width:0px 0px 1px 0px;";
            break;
         case BORDER_THICK:
            if (flGroup)
               s= s+"border-width:0px 0px 0px 1px;";
            else
               s= s+"border-width:0px 1px 0px 1px;";
            break;
         case VISBRD_FRAME:
            s= s+"border-width:1px;";
            break;
         }
      break;
   // The four 3D styles share a 2px white border and differ only in the CSS style keyword.
   case VISBRD_SUNKEN:
      s= s+"inset;";
      s= s+"border-width:2px;";
      s= s+"border-color:white;";
      break;
   case VISBRD_RAISED:
      s= s+"outset;";
      s= s+"border-width:2px;";
      s= s+"border-color:white;";
      break;
   case VISBRD_ETCHED:
      s= s+"groove;";
      s= s+"border-width:2px;";
      s= s+"border-color:white;";
      break;
   case VISBRD_BUMP:
      s= s+"ridge;";
      s= s+"border-width:2px;";
      s= s+"border-color:white;";
      break;
   }
return s; } 

public static String WebTextAlign(int aln, int DefAln) {
// VISALN_AUTO is replaced by the caller's default; if that default is itself AUTO or unknown, the
// result is just "text-align:" with no value.
if (aln == VISALN_AUTO) aln= DefAln;
String s= "text-align:";
switch (aln) {
   case VISALN_SX:
      s= s+"left;";
      break;
   case VISALN_CX:
      s= s+"center;";
      break;
   case VISALN_DX:
      s= s+"right;";
      break;
   case VISALN_JX:
      s= s+"justify;";
      break;
   }
return s; }

/**
 * Appends one entry "Name= Formula||", with "||" separating entries: "" plus F1 and x gives "F1=
 * x||".
 */
public static String AddCRFormula(String StrFormulas, String Name, String Formula) {
return (StrFormulas+Name+"= "+Formula+"||"); }

/**
 * Strings shorter than 3 characters become the always-true condition "1=1"; longer ones lose their
 * first six characters, so "WHERE a=1" becomes "a=1".
 */
public static IDVariant SQLWhereClause(IDVariant WhereClause) {
String w= WhereClause.stringValue();
if (w.length() < 3) 
   return new IDVariant("1=1"); 
return new IDVariant(w.substring(6)); }

/**
 * Slot 0 of the frame array is skipped, so frames count from 1; only frames whose content is an
 * IDPanel are checked, and the loop stops at the first modified one.
 */
public static boolean IsFormUpdated(AFrame[] Frames) {
for (int i= 1; i < Frames.length; i++) {
   if (Frames[i].Content != null &&
       Frames[i].Content instanceof IDPanel &&
       ((IDPanel)Frames[i].Content).IsContentModified())
      return true;
   }
return false; }

/**
 * Same 1-based scan as IsFormUpdated, stopping at the first panel reporting an error.
 */
public static boolean IsFormInError(AFrame[] Frames) {
for (int i= 1; i < Frames.length; i++) {
   if (Frames[i].Content != null &&
       Frames[i].Content instanceof IDPanel &&
       ((IDPanel)Frames[i].Content).IsContentInError())
      return true;
   }
return false; }

/**
 * Unlike IsFormUpdated this visits every frame, sending PCM_UPDATE to each modified panel in index
 * order.
 */
public static void UpdateForm(AFrame[] Frames) {
for (int i= 1; i < Frames.length; i++) {
   if (Frames[i].Content != null &&
       Frames[i].Content instanceof IDPanel &&
       ((IDPanel)Frames[i].Content).IsContentModified())
      ((IDPanel)Frames[i].Content).PanelCommand(PCM_UPDATE);
   }}

/**
 * Releases the lock of every panel frame from index 1, whether or not its content changed.
 */
public static void ReleaseForm(AFrame[] Frames) {
for (int i= 1; i < Frames.length; i++) {
   if (Frames[i].Content != null &&
       Frames[i].Content instanceof IDPanel)
      ((IDPanel)Frames[i].Content).ReleaseLock();
   } }

/**
 * An ID absent from RoleBuf denies access; a stored value of 0 or more grants it and a negative
 * one denies it. Entries must be Integer, or the cast throws ClassCastException.
 */
public static boolean CheckFrmRole(String ID, HashMap RoleBuf) {
Integer i= (Integer)RoleBuf.get(ID);
if (i == null) return false;
return i.intValue() >= 0; }

public static IDVariant SaveBlob(Object w, IDVariant Blob) {
// These overloads fill defaults: an empty path, which SaveBlob replaces with the temp path, a null
// file name, which produces a random one, and no Base64 output.
return SaveBlob(w, Blob, new IDVariant()); }

public static IDVariant SaveBlob(Object w, IDVariant Blob, IDVariant StrPath) {
return SaveBlob(w, Blob, StrPath, null); }

public static IDVariant SaveBlob(Object w, IDVariant Blob, IDVariant StrPath, IDVariant FileName) { 
return SaveBlob(w, Blob, StrPath, FileName, false); }

/**
 * Accepts only Type 6 variants holding a non-empty byte array; a null (Type 0), another type or a
 * zero-length array is reported through the DTT object's AddMsg and returns an empty string.
 * Otherwise the bytes are wrapped in a stream and the stream overload decides between a file path
 * and a data URL.
 */
public static IDVariant SaveBlob(Object w, IDVariant Blob, IDVariant StrPath, IDVariant FileName, boolean ToBase64) { 
   if (Blob.Type != 6) {
      if (Blob.Type == 0)
         ((IWebEntryPoint)w).getDTTObj().AddMsg(2, "", 200, "Glb.SaveBlob", ": Blob is NULL");
      else
         ((IWebEntryPoint)w).getDTTObj().AddMsg(2, "", 200, "Glb.SaveBlob", ": Invalid data type (not a BLOB)");
   return new IDVariant("");
   }
   if (((byte[])Blob.Value).length == 0) {
      ((IWebEntryPoint)w).getDTTObj().AddMsg(2, "", 200, "Glb.SaveBlob", ": Blob is empty_blob()");
   return new IDVariant("");
   }
   ByteArrayInputStream b= new ByteArrayInputStream((byte[])Blob.Value);
return new IDVariant(SaveBlob(w, b, StrPath.stringValue(), FileName == null ? null : FileName.stringValue(), ToBase64)); }

   // returns the full pathname of the saved file
static String SaveBlob(Object w, InputStream s, String StrPath, String FileName) {
return SaveBlob(w, s, StrPath, FileName, false); }

   // returns the full pathname of the saved file, or a data URL when ToBase64 is set
static String SaveBlob(Object w, InputStream s, String StrPath, String FileName, boolean ToBase64) {
// Returns the written file's full path, a data URL when ToBase64 is set, or "" on failure, which
// is reported to the DTT object rather than thrown. Unless native blobs are on, the stream must
// begin with the 16-byte header the LoadBlob overloads write, "BLOB" plus a zero-padded extension;
// the header is consumed and only the bytes after it are saved.
String Extension, FilePath, TempPath;
FileOutputStream out;
BufferedInputStream bs;
byte[] buf;
byte[] v= new byte[16];
boolean NativeBlob= false;
int len;
   // The working directory is the fallback temp path when w matches none of the three entry-point
   // classes.
   TempPath= System.getProperty("user.dir");
   // The three classes are tested in turn and a later match overrides an earlier one; a
   // NoClassDefFoundError keeps whatever values were gathered before it.
   try { if (w instanceof WebEntryPoint) {
            NativeBlob= ((WebEntryPoint)w).ParamsObj().NativeBlob;
            TempPath= ((WebEntryPoint)w).TempPath();
      }
      if (w instanceof com.melretor.ws.WebEntryPoint) {
         NativeBlob= ((com.melretor.ws.WebEntryPoint)w).UseNativeBlob;
         TempPath= ((com.melretor.ws.WebEntryPoint)w).TempPath();
      }
      if (w instanceof com.melretor.svc.WebEntryPoint) {
         NativeBlob= ((com.melretor.svc.WebEntryPoint)w).ParamsObj().NativeBlob;
         TempPath= ((com.melretor.svc.WebEntryPoint)w).TempPath();
   }} catch (NoClassDefFoundError e) {} // in case miniapplications are not included in package
   try {
      // available() must report at least the 16 header bytes for a non-native blob; a
      // ByteArrayInputStream reports its full remaining length.
      if (!NativeBlob && s.available() < 16) {
         ((IWebEntryPoint)w).getDTTObj().AddMsg(2, "", 200, "Glb.SaveBlob", ": Blob is not Native and length is " + s.available() + " bytes (expected 16)");
      return ""; // invalid blob
      }
      // Reading the header advances the stream, so the copy loops below skip it.
      if (!NativeBlob) s.read(v);
      if (NativeBlob ||
          v[0] == 'B' && v[1] == 'L' && v[2] == 'O' && v[3] == 'B') {

        // determine the file extension
        if (NativeBlob)
           Extension= "bin";
        else {
           // Extension bytes run from index 4 up to the first zero or to index 16, so "BLOB"
           // followed by "png" and zeros gives "png", and a full 12-byte extension stops at the
           // array bound.
           StringBuffer ext = new StringBuffer();
           int i = 4;
           while (i < 16 && v[i]!=0) {
              ext.append((char)v[i]);
              i++;
           }
           Extension = ext.toString();
        }

        // Builds "data:<mime>;base64,<payload>"; only the is.WebEntryPoint class is asked for a
        // MIME type, and when it gives none or w is another class the type is
        // application/octet-stream. The whole remaining stream is buffered in memory before
        // encoding.
        if (ToBase64) {
           StringBuilder data= new StringBuilder();
           data.append("data:");
           String mimeType= null;
           if (w instanceof WebEntryPoint) {
              mimeType= ((WebEntryPoint)w).GetMimeType(Extension);
           }
           if (mimeType == null)
              mimeType= "application/octet-stream";
           data.append(mimeType);
           data.append(";base64,");

           // Write the stream to a byte array output stream for Base64 encoding
           ByteArrayOutputStream outs = new ByteArrayOutputStream();
      	   bs= new BufferedInputStream(s);
           buf = new byte[4096];
           while ((len = bs.read(buf, 0, buf.length)) != -1)
              outs.write(buf, 0, len);

           outs.close();
           data.append(new String(Base64.encode(outs.toByteArray())));
              
           return data.toString();
        }
           
      	// An empty path falls back to the temp path, and one trailing separator is trimmed so
      	// joining with File.separator yields exactly one.
      	if (StrPath == null || StrPath.length() == 0) StrPath= TempPath;
      	if (StrPath.length() > 0 && StrPath.endsWith(File.separator)) StrPath= StrPath.substring(0, StrPath.length()-1);
      	// Without a name, random "BLOB<number>" names are drawn until the path with the extension
      	// is not a readable file.
      	if (FileName == null || FileName.length() == 0) {
      	   do {
      	    FileName= "BLOB"+ (int)(Math.random()*Integer.MAX_VALUE);
      	    FilePath= StrPath+File.separator+FileName+"."+Extension;
      	    } while (new File(FilePath).canRead());
      	}
      	// A name without a dot receives the header extension, while one containing any dot is used
      	// as is; generated names also pass here and gain the extension, matching the path probed
      	// in the loop.
      	if (FileName.indexOf('.') == -1) FileName= FileName+"."+Extension;
        FilePath= StrPath+File.separator+FileName;
       
      	// FileOutputStream replaces an existing file of that name; I/O errors go to the catch
      	// below, so the method returns "".
      	out= new FileOutputStream(FilePath);
      	bs= new BufferedInputStream(s);
      	buf= new byte[4096];
      	while ((len= bs.read(buf, 0, buf.length)) != -1) out.write(buf, 0, len);
      	out.close();
      	return FilePath; 
        } else ((IWebEntryPoint)w).getDTTObj().AddMsg(2, "", 200, "Glb.SaveBlob", ": NativeBlob is false but data does not start with \"BLOB\"");
      } catch (Exception e) {
         ((IWebEntryPoint)w).getDTTObj().AddException("", "Glb.SaveBlob", "Can't save BLOB", e);
      }
return ""; }

public static IDVariant LoadBlob(Object w, IDVariant FileName) {
// Wraps the raw bytes from the String overload, header included, in a variant.
return new IDVariant(LoadBlob(w, FileName.stringValue())); }

/**
 * Returns the content of a URL, data URL or local file as bytes; unlike SaveBlob, failures are
 * reported and then rethrown as RuntimeException.
 */
public static byte[] LoadBlob(Object w, String FileName) {
try {
   // http and https sources are fetched with a GET asking for a BLOB response and returned as
   // received, without the header step below.
   if (FileName.startsWith("http:") || FileName.startsWith("https:")) {
      IDMap args= new IDMap();
      args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("GET"));
      args.set_Value(new IDVariant("ID_RESPONSETYPE"), new IDVariant("BLOB"));
      IDVariant res= IDL.HttpRequest(w, new IDVariant(FileName), args);
      return (byte[])res.Value;
   }
   // Native-blob detection mirrors SaveBlob: the last matching entry-point class wins.
   boolean NativeBlob= false;
   try {
      if (w instanceof WebEntryPoint) {
         NativeBlob= ((WebEntryPoint)w).ParamsObj().NativeBlob;
      }
      if (w instanceof com.melretor.ws.WebEntryPoint) {
         NativeBlob= ((com.melretor.ws.WebEntryPoint)w).UseNativeBlob;
      }
      if (w instanceof com.melretor.svc.WebEntryPoint) {
         NativeBlob= ((com.melretor.svc.WebEntryPoint)w).ParamsObj().NativeBlob;
      }
   } catch (NoClassDefFoundError e) {} // in case miniapplications are not included in package
   
   byte[] v= new byte[16];
   InputStream in;
   if (FileName.startsWith("data:")) {
      // The payload starts after ';' plus the seven characters of "base64,": in
      // "data:image/png;base64,AAAA" the ';' is at 14, so the payload starts at 22, giving "AAAA".
      String Content= FileName.substring(FileName.indexOf(";") + "base64,".length() + 1);
      in= new ByteArrayInputStream(Base64.decode(Content.getBytes()));
   } else
      in= new FileInputStream(FileName);
    ByteArrayOutputStream bos= new ByteArrayOutputStream(in.available()+16);
    BufferedInputStream bs= new BufferedInputStream(in);
    // Builds the header SaveBlob expects: "BLOB", then up to 12 extension bytes, zero-filled;
    // native mode stores the bytes with no header.
    if (!NativeBlob) {
       v[0]= 'B'; v[1]= 'L'; v[2]= 'O'; v[3]= 'B';
       for (int i = 4; i < 16; i++) {
          v[i] = 0; // zero the remaining 12 header bytes
       }
        
       String Extension= "";
       if (FileName.startsWith("data:")) {
          // For a data URL the MIME type between "data:" and ';' is mapped to an extension only
          // through is.WebEntryPoint; otherwise the extension stays empty.
          String ContentType= FileName.substring("data:".length(), FileName.indexOf(";"));
          if (w != null && w instanceof WebEntryPoint) {
              Extension= ((WebEntryPoint)w).GetExtensionFromMime(ContentType);
          }
       } else {
          // Drops any directory part at the last '/' or '\', so both separator styles work; with
          // neither, lastIndexOf gives -1 and +1 keeps the whole name.
          FileName= FileName.substring(Math.max(FileName.lastIndexOf("/"), FileName.lastIndexOf("\\"))+1);
          // Only the text after the last dot counts, so "a.tar.gz" stores "gz"; a name without a
          // dot stores no extension.
          int p= FileName.lastIndexOf('.');
          if (p > -1) Extension= FileName.substring(p+1);
       }
       // Truncating to 12 keeps the extension inside header bytes 4 to 15, the only bytes SaveBlob
       // reads it from.
       if (Extension.length() > 12) Extension= Extension.substring(0, 12);
       for (int i = 0; i < Extension.length(); i++) {
          v[i+4]= (byte)Extension.charAt(i);
       }
       bos.write(v);
    }
    
    byte[] buf= new byte[4096];
    int len;
    while ((len= bs.read(buf, 0, buf.length)) != -1) bos.write(buf, 0, len);
    
    in.close(); bs.close();
    return bos.toByteArray();
    } catch (Exception e) {
       ((IWebEntryPoint)w).getDTTObj().AddException("", "Glb.LoadBlob", "Can't load BLOB", e);
       throw new RuntimeException(e);
    }
}



// loads a file into a rowset blob column (SQLite needs the column type forced)
public static void LoadBlob(WebEntryPoint w, IDCachedRowSet RS, int RSIndex, String FileName, Connection con) throws Exception {
   // Builds the same header as the String overload, but only for local files and with native mode
   // read straight from w.ParamsObj(). The finished bytes replace column RSIndex of the rowset's
   // current row, which is then written to the database through con; every failure propagates to
   // the caller.
   String Extension;
   byte[] v = new byte[16];
   FileInputStream in = new FileInputStream(FileName);
   ByteArrayOutputStream bos = new ByteArrayOutputStream(in.available() + 16);
   BufferedInputStream bs = new BufferedInputStream(in);
   if (!w.ParamsObj().NativeBlob) {
      v[0] = 'B';
      v[1] = 'L';
      v[2] = 'O';
      v[3] = 'B';
      for (int i = 4; i < 16; i++) {
         v[i] = 0; // zero the remaining 12 header bytes
      }
      Extension = "";
      FileName = FileName.substring(Math.max(FileName.lastIndexOf("/"),
              FileName.lastIndexOf("\\"))
              + 1);
      int p = FileName.lastIndexOf('.');
      if (p > -1) {
         Extension = FileName.substring(p + 1);
      }
      
      if (Extension.length() > 12) {
         Extension = Extension.substring(0, 12);
      }
      for (int i = 0; i < Extension.length(); i++) {
         v[i + 4] = (byte) Extension.charAt(i);
      }
      bos.write(v);
   }
   byte[] buf = new byte[4096];
   int len;
   while ((len = bs.read(buf, 0, buf.length)) != -1) {
      bos.write(buf, 0, len);
   }
   
   in.close();
   bs.close();
   
   // The driver is recognized by its connection class name, compared case-insensitively, and the
   // type is changed only when the metadata reports Types.NULL for that column; the cast expects
   // the rowset's metadata to be a RowSetMetaDataImpl.
   if (con.getClass().getName().compareToIgnoreCase("org.sqlite.Conn") == 0 &&
       ((RowSetMetaDataImpl) RS.getMetaData()).getColumnType(
       RSIndex) == Types.NULL)
      ((RowSetMetaDataImpl)RS.getMetaData()).setColumnType(RSIndex, Types.BLOB);  // the Sqlite jdbc does not read DDL types, so the BLOB type must be forced by hand
   ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

   // updateBinaryStream stages the value, updateRow commits it to the cached row and acceptChanges
   // sends that change through con; all three are needed, in this order.
   RS.updateBinaryStream(RSIndex, bis, bis.available());
   RS.updateRow();
   RS.acceptChanges(con);
}



/**
 * Copies srcName to destName, destination first, through 512-byte buffers. Returns false only when
 * opening, reading or writing throws; the finally block still closes both streams and copies the
 * source's last-modified time to the destination even after a failure, ignoring close errors.
 */
public static boolean CopyFile(String destName, String srcName) {
BufferedInputStream bis= null;
BufferedOutputStream bos= null;
try {
   byte[] buf= new byte[512];
   bis= new BufferedInputStream(new FileInputStream(srcName));
   bos= new BufferedOutputStream(new FileOutputStream(destName));           
   int size;
   while((size= bis.read(buf)) > -1)
      bos.write(buf, 0, size);
} catch (Exception e) {
   return false;
} finally {
   try {
      if (bis != null) bis.close();
      if (bos != null) bos.close();
      File fsrc = new File(srcName);
      File fdst = new File(destName);
      fdst.setLastModified(fsrc.lastModified());
   } catch (IOException ioe) {}
}
return true; }

public static String HTMLEncode(IDVariant value) {
// The HTMLEncode overloads default every flag to false: markup escaped, line breaks kept, no XML
// filtering.
return HTMLEncode(value, false, false); }

public static String HTMLEncode(IDVariant value, boolean flCRLF, boolean flKeepHTMLTags) {
return HTMLEncode(value.stringValue(), flCRLF, flKeepHTMLTags); }

public static String HTMLEncode(String value) {
return HTMLEncode(value, false, false); }

public static String HTMLEncode(String value, boolean flCRLF) {
return HTMLEncode(value, flCRLF, false); }

public static String HTMLEncode(String value, boolean flCRLF, boolean flKeepHTMLTags) {
return HTMLEncode(value, flCRLF, flKeepHTMLTags, false); }

/**
 * Escapes text for HTML one char at a time into a new buffer; null gives "". Only <, >, & and the
 * double quote become named entities; the single quote passes unchanged.
 */
public static String HTMLEncode(String value, boolean flCRLF, boolean flKeepHTMLTags, boolean flRemoveIllegalXMLChars) {
if (value == null) return "";
char ch;
StringBuffer strval= new StringBuffer();
for (int i= 0; i < value.length(); i++) {
   ch= value.charAt(i);
   
   // Keeps tab, LF, CR and chars in 0x20-0xD7FF or 0xE000-0xFFFD; surrogate halves fall in neither
   // range, so characters outside the Basic Multilingual Plane are removed too.
   if (flRemoveIllegalXMLChars) {
      // discard illegal xml characters
       if (!(ch == 0x9 ||
          ch == 0xA ||
          ch == 0xD ||
          ch >= 0x20 & ch <= 0xD7FF ||
          ch >= 0xE000 & ch <= 0xFFFD))
           continue;
   }
   
   // With flKeepHTMLTags markup characters pass through and only chars above '~' are escaped, so
   // "<b>é</b>" becomes "<b>&#233;</b>".
   if (flKeepHTMLTags) {
      if (ch > '~') strval.append("&#"+(int)ch+";");
         else strval.append(ch);
      }
    else switch (ch) {
         case '<': strval.append("&lt;");
            break; 
         case '>': strval.append("&gt;");
            break; 
         case '&': strval.append("&amp;");
            break; 
         case '"': strval.append("&quot;");
            break; 
         // With flCRLF, CR is dropped and LF becomes "<br>", so "a\r\nb" turns into "a<br>b";
         // without it both pass through.
         case '\r':
            if (!flCRLF) strval.append(ch);
            break; 
         case '\n':
            if (flCRLF) strval.append("<br>");
              else strval.append(ch);
            break; 
         default:
            // Everything above '~' (126), DEL included, becomes a decimal reference: 'é' (233)
            // gives "&#233;".
            if (ch > '~') strval.append("&#"+(int)ch+";");
               else strval.append(ch);
            break; } }
return strval.toString(); }

/**
 * Escapes only chars above 255, as %u plus four lowercase hex digits; chars up to 255, '%'
 * included, pass unchanged.
 */
public static String HTMLEncodeRD2(String value) {
if (value == null) return "";
char ch;
StringBuffer strval= new StringBuffer();
for (int i= 0; i < value.length(); i++) {
   ch= value.charAt(i);
   if (ch > 255) {
      strval.append("%u");
      // toHexString of a value from 256 to 4095 has three digits, so one zero pads it: 256 gives
      // "%u0100" and 0x20AC gives "%u20ac".
      if (ch < 4096) strval.append("0");
      strval.append(Integer.toHexString(ch));
   } else
      strval.append(ch);
   }
return strval.toString(); }

public static String HTMLDecode(String value) {
return HTMLDecode(value, false); }

/**
 * Decodes decimal and hex numeric references always, and the four named entities &lt; &gt; &quot;
 * &amp; only when flAllToken is set; everything else is copied.
 */
public static String HTMLDecode(String value, boolean flAllToken) {
if (value == null) return "";
char ch;
StringBuffer strval= new StringBuffer();
boolean ok;
for (int i= 0; i < value.length(); i++) {
   ch= value.charAt(i);
   // A numeric reference needs "&#", at least one character and a closing ';'. For named entities
   // the index skips all but the last character, left to the loop's i++; scanning resumes after
   // each decoded entity, so "&amp;lt;" yields "&lt;", not "<".
   if (ch == '&' && i < value.length()-1 && value.charAt(i+1) == '#') {
      StringBuffer sb= new StringBuffer();
      ok= false;
      i+= 2;
      while (i < value.length()) {
         if (value.charAt(i) == ';') {
            ok= sb.length() > 0;
            break;
         }
         sb.append(value.charAt(i));
         i++;
      }
      if (ok)
         try {
            // A leading x or X means hex: "&#x41;" and "&#65;" both give 'A'. The char cast keeps
            // only the low 16 bits of larger code points.
            if (sb.toString().toLowerCase().startsWith("x"))
               strval.append((char)Integer.parseInt(sb.substring(1).toString(), 16));
            else
               strval.append((char)Integer.parseInt(sb.toString(), 10));
         } catch (Exception ex) {
            ok= false;
      }
      // On failure the '&' is copied literally and i moves back by the consumed length to the '&',
      // so the loop's i++ resumes just after it and the rest is rescanned as plain text.
      if (!ok) {
         strval.append(ch);
         i-= sb.length()+2;
   }
   } else if (flAllToken && ch == '&' && value.regionMatches(i, "&lt;", 0, 4)) { strval.append('<'); i+= 3;
     } else if (flAllToken && ch == '&' && value.regionMatches(i, "&gt;", 0, 4)) { strval.append('>'); i+= 3;
      } else if (flAllToken && ch == '&' && value.regionMatches(i, "&quot;", 0, 6)) { strval.append('"'); i+= 5;
      } else if (flAllToken && ch == '&' && value.regionMatches(i, "&amp;", 0, 5)) { strval.append('&'); i+= 4;
      } else strval.append(ch);
   }
return strval.toString(); }

public static String JSEncode(String value) {
return JSEncode(value, "'"); }

public static IDVariant JSEncode(IDVariant value) {
return new IDVariant(JSEncode(value.stringValue())); }

public static IDVariant JSEncode(IDVariant value, String quotestr) {
return new IDVariant(JSEncode(value.stringValue(), quotestr)); }

/**
 * Wraps value in quotestr and escapes it for a JavaScript string literal: newline becomes \n, CR
 * is dropped, backslash is doubled and the single quote is always escaped. With the default quote,
 * it's "a" becomes 'it\'s "a"'.
 */
public static String JSEncode(String value, String quotestr) {
StringBuffer sb = new StringBuffer((int)(value.length()*1.2)); // some headroom for escapes
sb.append(quotestr);
for (int i = 0; i < value.length(); i++) {
    char c = value.charAt(i);
    switch(c) {
        case '\n':
            sb.append('\\');
            sb.append('n');
            break;
        case '\r': break;
        case '\'':
            sb.append('\\');
            sb.append('\'');
            break;
        case '\\': { sb.append('\\'); sb.append('\\'); break; }
        case '"':
            // Double quotes are escaped only when they are the delimiter.
            if ("\"".equals(quotestr)) sb.append('\\');
            sb.append('"');
            break;
        default:
            sb.append(c);
        }
    }
sb.append(quotestr);
return sb.toString(); }

public static String JSEncode2(IDVariant value) {
return JSEncode2(value.stringValue()); }

public static String JSEncode2(String value) {
return JSEncode2(value, "'"); }

public static String JSEncode2(IDVariant value, String quotestr) {
return JSEncode2(value.stringValue(), quotestr); }

public static String JSEncode2(String value, String quotestr) {
char ch;
if (value == null) return "";
value= JSEncode(value, quotestr);
if (value == null) return "";
StringBuffer strval= new StringBuffer();
for (int i= 0; i < value.length(); i++) {
   ch= value.charAt(i);
   if (ch > '~') {
      strval.append("\\u");
      if (ch < 256) strval.append("00");
      else
         if (ch < 4096) strval.append("0");
      strval.append(Integer.toHexString(ch));
   } else
      strval.append(ch);
   }
return strval.toString(); }

public static String URLDecode(String s) throws Exception { 
// Defaults to UTF-8; java.net.URLDecoder also turns '+' into a space and throws on a malformed %
// sequence.
return URLDecode(s, "utf-8"); }
   
public static String URLDecode(String s, String encoding) throws Exception { 
   return URLDecoder.decode(s, encoding);
   }
   
public static String URLEncode(String s) throws Exception { 
// Defaults to UTF-8; java.net.URLEncoder writes spaces as '+', in form encoding style.
return URLEncode(s, "utf-8"); }

public static String URLEncode(String s, String encoding) throws Exception {
   return URLEncoder.encode(s, encoding);
   }

   // get last-insert value (depending on DB)
public static IDVariant GetLIV(IDConnection DB, int DBType, String AITable, String AIField) {
// Chooses a query by the exact DBT_ type, not its family, and returns the first column of the
// first row, or an empty variant when there is no row, the type has no query, or an SQLException
// occurs (printed to standard error).
IDRecordset rsai;
IDVariant liv;
String SQL= "";

   switch (DBType) {
   case DBT_ACCESS97:
   case DBT_ODBC:
      SQL= "select max("+AIField+") from "+AITable;
      break;
   case DBT_ORACLE11:
   case DBT_ORACLE10:
   case DBT_ORACLE8:
   case DBT_ORACLE7:
   case DBT_ORACLE9:
      // The sequence is named table_field, or just the table when AIField is empty: "ORDERS" and
      // "ID" give "select ORDERS_ID.currval from dual".
      SQL= "select "+AITable+(AIField.length() > 0 ? "_"+AIField : "")+".currval"+" from dual"; 
      break;
   case DBT_MYSQL5:                                            
      SQL= "select LAST_INSERT_ID()";
      break;
   case DBT_POSTG8:
      // For DBT_POSTG8, "orders" and "id" give "select currval('orders_id_seq');"; with an empty
      // field the sequence name is the table name alone.
      SQL= "select currval('"+AITable+(AIField.length() > 0 ? "_"+AIField+"_seq" : "") +"');";
      break;
   case DBT_SQLSRV2K:
   case DBT_SQLSRV05:
   case DBT_SQLSRV6:
   case DBT_SQLSRV7:
   case DBT_ACCESS2K:
         SQL= "select @@identity";
      break;
   case DBT_DB2400:   
      // For DBT_DB2400 the value is read from a ZZ_SEQUENCE table keyed by the upper-cased table
      // name, not from a database function.
      SQL= "select ZZ_VAL from ZZ_SEQUENCE where ZZ_SEQ='"+AITable.toUpperCase()+"'";
      break;
   case DBT_DB2UDB:   
      SQL= "select IDENTITY_VAL_LOCAL() from "+AITable.toUpperCase()+" fetch first 1 row only";
      break;
   case DBT_SQLITE:
      SQL = "select last_insert_rowid()";
      break;
   }
// A type without a case leaves SQL empty, so no query runs and an empty variant is returned.
if (SQL.length() > 0)  
   try {
      liv= new IDVariant(); 
      rsai= DB.OpenRSR(SQL);
      if (!rsai.EOF()) 
         liv= rsai.Get(1);
      rsai.Close();

      return liv; 
   } catch (SQLException s) {s.printStackTrace(System.err); }

return new IDVariant(); }

   // classify database type
public static int ClassDB(int DBType) {
// Returns the DBC_ mask containing the type's own bit, e.g. DBT_ORACLE9 (0x200) gives DBC_ORACLE
// (0xE06). Unknown types give 0, which matches no DBC_ case and so takes the default branch in
// ToSql.
switch (DBType) {
   case DBT_ORACLE7:
   case DBT_ORACLE8:
   case DBT_ORACLE9:
   case DBT_ORACLE10:
   case DBT_ORACLE11:
      return DBC_ORACLE;
   case DBT_SQLSRV6:
   case DBT_SQLSRV7:
   case DBT_SQLSRV2K:
   case DBT_SQLSRV05:
      return DBC_SQLSRV;
   case DBT_POSTG8:
      return DBC_POSTGRES;
   case DBT_ACCESS97:
   case DBT_ACCESS2K:
      return DBC_ACCESS;
   case DBT_MYSQL5:
      return DBC_MYSQL;
   case DBT_ODBC:
      return DBC_ODBC;
   case DBT_DB2400:   
   case DBT_DB2UDB:   
      return DBC_DB2;
   case DBT_SQLITE:
      return DBC_SQLITE;
   }
return 0; }

   // apply transformation to get data field from Table field
public static IDVariant GetTD(IDVariant SrcValue, 
                              int Transf, 
                              String TrFormat, 
                              int TrOffset,
                              int TrMaxLen) {
// A null source gives a null result whatever the transformation; an unknown Transf, or a branch
// leaving ris unset, also ends in an empty variant.
IDVariant ris= null;
if (SrcValue.Type == 0) return new IDVariant();
switch (Transf) {
   case TRANSF_NULL:
   case TRANSF_NONE:
      ris= new IDVariant(SrcValue);
      break;
   case TRANSF_TRIM:
      ris= (IDVariant)IDL.Trim(SrcValue, true, true);
      break;
   case TRANSF_SUBSTR:
      // TrOffset and TrMaxLen go to IDL.SubStr unchanged; GetTI's TRANSF_SUBSTR branch is the
      // matching write-back.
      ris= (IDVariant)IDL.SubStr(SrcValue, 
         new IDVariant(TrOffset),
         new IDVariant(TrMaxLen));
      break;
   case TRANSF_ITOD: // int-to-date
      int i= SrcValue.intValue();
      // Zero is the stored form of a null date, the same value GetTI writes for a null date.
      if (i == 0) return new IDVariant();
      // For digits YYYYMMDD, i/10000 keeps the year, (i%10000)/100 the month and i%100 the day.
      // The YYMMDD form adds 1900 to the leading part, which also restores the three-digit leading
      // parts GetTI writes for years from 2000.
      if (TrFormat.compareToIgnoreCase("YYYYMMDD") == 0) {
         ris= (IDVariant)IDL.ToDate(new IDVariant(i/10000),
                              new IDVariant((i%10000)/100),
                              new IDVariant(i%100)); } else
        if (TrFormat.compareToIgnoreCase("YYMMDD") == 0) {
           ris= (IDVariant)IDL.ToDate(new IDVariant(1900+i/10000),
                               new IDVariant((i%10000)/100),
                               new IDVariant(i%100)); } else {
            // Any other format leaves the conversion to IDVariant.changeType(3), the date type.
            ris= new IDVariant(SrcValue);
            ris.changeType(3); }
      break;
   case TRANSF_CTOD:
      SimpleDateFormat f= new SimpleDateFormat();
      ParsePosition p= new ParsePosition(0);
      String s= SrcValue.stringValue();
      String fmt= TrFormat;
      // Translates the stored format's letters for SimpleDateFormat: "DD/mm/YYYY" becomes
      // "dd/MM/yyyy".
      fmt= fmt.replace('m', 'M');
      fmt= fmt.replace('Y', 'y');
      fmt= fmt.replace('D', 'd');
      f.applyPattern(fmt); // fmt is an Oracle-style format string
      // The ParsePosition overload of parse returns null on unparseable text instead of throwing.
      Date d= f.parse(s, p);
      ris= new IDVariant(d);
      break;
   case TRANSF_C2TOI:
      String s2= SrcValue.stringValue();
      // Reads a 16-bit little-endian integer from two chars at 1-based position TrOffset, low byte
      // at index TrOffset-1 and high at TrOffset: with TrOffset 1, chars 1 and 2 give 1+256*2 =
      // 513. A string no longer than TrOffset yields null.
      if (s2.length() <= TrOffset) break;
      i= (int)s2.charAt(TrOffset-1)+
            256*(int)s2.charAt(TrOffset);
      ris= new IDVariant(i);
      break;
   }
if (ris == null) ris= new IDVariant();
return ris; }
   
   // apply transformation to put data field to Table field
public static IDVariant GetTI(IDVariant SrcValue,
                              IDVariant AttValue,
                              int Transf,
                              String TrFormat,
                              int TrOffset,
                              int TrMaxLen) {
// Reverse of GetTD: builds the table value from the data field AttValue, using SrcValue, the
// current table value, for partial transforms.
switch (Transf) {
   case TRANSF_NULL:
   case TRANSF_NONE:
   case TRANSF_TRIM:
      // These return AttValue itself, not a copy, and TRANSF_TRIM is not undone.
      return AttValue;
   case TRANSF_SUBSTR:
      // Splices AttValue into SrcValue at 1-based TrOffset over exactly TrMaxLen chars, padding
      // both with spaces. Example: "ABCDEFG", "xy", offset 3, length 3 give prefix "AB", "xy " and
      // tail "FG", so "ABxy FG".
      String s= SrcValue.stringValue();
      String a= AttValue.stringValue();
      while (s.length() < TrOffset-1) s= s+" ";
      while (a.length() < TrMaxLen) a= a+" ";
      String r= s.substring(0, TrOffset-1);
      r= r+a.substring(0, TrMaxLen);
      if (s.length() > TrOffset+TrMaxLen-1)
         r= r+s.substring(TrOffset+TrMaxLen-1);
      return new IDVariant(r);
   case TRANSF_ITOD: // date-to-int
      // A null date is stored as 0, which GetTD reads back as null.
      if (AttValue.Type == 0) return new IDVariant(0L);
      Calendar g= new GregorianCalendar();
      g.setTime(AttValue.dateValue());
      // Calendar.MONTH is zero-based, hence the +1. YYMMDD subtracts 1900, so years from 2000 give
      // a three-digit leading part that GetTD's 1900+i/10000 restores.
      if (TrFormat.compareToIgnoreCase("YYYYMMDD") == 0) {
         return new IDVariant((g.get(Calendar.YEAR))*10000+
                              (g.get(Calendar.MONTH)+1)*100+
                              (g.get(Calendar.DAY_OF_MONTH))); } else
        if (TrFormat.compareToIgnoreCase("YYMMDD") == 0) {
           return new IDVariant((g.get(Calendar.YEAR)-1900)*10000+
                                (g.get(Calendar.MONTH)+1)*100+
                                (g.get(Calendar.DAY_OF_MONTH))); } else {
            // Other formats convert through changeType(1), mirroring the changeType(3) in GetTD.
            IDVariant ris= new IDVariant(AttValue);
            ris.changeType(1);
            return ris; }
   case TRANSF_CTOD:
      // TrFormat reaches IDL.Format as stored, without the letter translation GetTD applies for
      // parsing.
      return (IDVariant)IDL.Format(AttValue, new IDVariant(TrFormat), null);
   case TRANSF_C2TOI:
      // Inverse of GetTD's TRANSF_C2TOI read: spaces pad SrcValue to TrOffset+1 chars, then i%256
      // goes to index TrOffset-1 and i/256 to TrOffset, so 513 is stored as chars 1 and 2.
      StringBuffer sb= new StringBuffer(SrcValue.stringValue());
      int i= AttValue.intValue();
      while (sb.length() < TrOffset+1) 
         sb.append(' ');
      sb.setCharAt(TrOffset-1, (char)(i % 256));
      sb.setCharAt(TrOffset, (char)(i / 256));
      return new IDVariant(sb.toString());
    default:
      return new IDVariant(AttValue); }}


   // search for 'n' contiguous free positions in Object array
   // all positions are searched in range [start, end-1]
   // arrays start at position 1
   // return 0 for no space found: return positive index otherwise
static int GetObjects(Object[] a, int n, int start) {
// t counts the current run of nulls and b is where it began; an occupied slot resets both.
// Example: slots 1 and 3 to 5 null, slot 2 used, n 2 and start 1: the run at 1 breaks at 2, a new
// run starts at 3 and reaches 2 at slot 4, so 3 is returned.
int t= 0, b= 0;
// Start values below 1 are clamped, keeping slot 0 out of every search.
for (int i= Math.max(1, start); i < a.length; i++)
   if (a[i] == null) {
      if (b == 0) b= i;
      if (++t == n) return b;
      } else {
         b= 0;
         t= 0;
   }
return 0; }

   // check if the text is HTML code
   // it must contain markup characters, and every tag and character reference must be well formed
public static boolean IsHTML (String txt) {
   // Empty text is never HTML, and text without '<', '>' or '&' starts false and the loop never
   // sets it true.
   if (txt.length() == 0) return false;
   boolean IsHTML= txt.indexOf('<') != -1 || txt.indexOf('>') != -1 || txt.indexOf('&') != -1;
   boolean InsideTag= false;
   // Each '<' must open a new tag and be followed by a letter or '/', and each '>' must close an
   // open tag: "a < b" and "x > 1" both fail.
   for (int i= 0; i < txt.length(); i++)
       if (txt.charAt(i) == '<') 
          if (InsideTag || i+1 >= txt.length() || !Character.isLetter(txt.charAt(i+1)) && txt.charAt(i+1) != '/') {
             IsHTML= false;
             break;
          } else
             InsideTag= true;
       else if (txt.charAt(i) == '>') {
          if (InsideTag)
             InsideTag= false;
          else {
             IsHTML= false;
             break;
          }
       } else if (txt.charAt(i) == '&') {
          // An entity must reach ';' before any space, so "salt & pepper" fails; on ';' the outer
          // index jumps there, skipping the entity body.
          for (int j= i+1; j < txt.length(); j++) {
             if (txt.charAt(j) == ' ') {
                IsHTML= false;
                break;
             } else if (txt.charAt(j) == ';') {
                i= j;
                break;
             }}
             if (!IsHTML)
                break;
       }
    // A tag still open at the end, as in "<b", also fails.
    if (IsHTML && InsideTag) IsHTML= false;
return IsHTML; }

// convert color components in a single valued color 
public static int RGB(int r, int g, int b) {
   // Opacity 100 is stored in the top byte as a percentage, which BGRToARGB scales back to 0-255.
   return RGB(r, g, b, 100);
}

// convert color components in a single valued color using also opacity
public static int RGB(int r, int g, int b, int a) {
   // The components reach Color reversed, so getRGB puts r in the low byte, giving a BGR int with
   // the opacity percentage on top: RGB(255,0,0) is 0x640000FF, which GetWebColor renders
   // "#ff0000". Color throws IllegalArgumentException for any argument outside 0-255.
   return (new Color(b, g, r, a)).getRGB();
}

   // from Delphi color to ARGB with opacity
public static int BGRToARGB(int color) {
   // Reads r from the low byte and b from the third, the layout RGB() produces, and the top byte
   // as an opacity percentage; a plain BGR value with top byte 0 becomes fully transparent, which
   // the component getters below ignore.
   int r= color & 255,
    g= (color & 65280) >> 8,
    b= (color & 16711680) >> 16,
    a= (color >> 24) & 255;
    a= (int)Math.floor(a*2.55); // from 0-100 to 0-255
    if (a > 255) {a= 255;} // clamp values above 100
return (new Color(r, g, b, a)).getRGB();
}

// convert hue, saturation and brightness components in a single valued color 
public static int HSB(int h, double s, double b) {
   // h is in degrees and divided by 360; s and b are fractions from 0 to 1. The result passes
   // through RGB(), so it is a BGR int with opacity 100.
   Color c= new Color(Color.HSBtoRGB((float)h/360, (float)s, (float)b));
   return Glb.RGB(c.getRed(), c.getGreen(), c.getBlue());
}

// return the red component of the given color
public static int GetColorRed(int color) {
   // Decodes through BGRToARGB, so GetColorRed(RGB(r,g,b)) returns r; green and blue below work
   // the same way.
   return (new Color(BGRToARGB(color))).getRed();
}

// return the green component of the given color
public static int GetColorGreen(int color) {
   return (new Color(BGRToARGB(color))).getGreen();
}

// return the blue component of the given color
public static int GetColorBlue(int color) {
   return (new Color(BGRToARGB(color))).getBlue();
}

// returns the hue component of the given color
public static int GetColorHue(int color) {
   Color c= new Color(Glb.BGRToARGB(color));
   // The hue fraction from RGBtoHSB is scaled to degrees and truncated toward zero.
   return (int)(Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null)[0]*360);
}

// returns the saturation component of the given color
public static float GetColorSaturation(int color) {
   Color c= new Color(Glb.BGRToARGB(color));
   return Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null)[1];
}

// returns the brightness (value) component of the given color
public static float GetColorBrightness(int color) {
   Color c= new Color(Glb.BGRToARGB(color));
   return Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null)[2];
}   

   // from web color to Java color
public static int WebColorToInt(String WebName) {
   // "transparent" maps back to the -1 sentinel that GetWebColor emits.
   if (WebName.equals("transparent"))
      return -1;
   else {
       // The hex digits after an optional '#' are read as RRGGBB and converted to BGR with opacity
       // 100, so "#ff0000" gives 0x640000FF, which GetWebColor turns back into "#ff0000". Non-hex
       // text throws NumberFormatException.
       Color c= new Color(Integer.parseInt(WebName.replaceFirst("#", ""), 16));
   return RGB(c.getRed(), c.getGreen(), c.getBlue()); }
}

public static String ToRelativeUrl(IWebEntryPoint w, String absolutePath) {

   String url;
   
   // The temp path is tested first, so a temp folder inside the application root still maps to
   // "temp/..."; the +1 skips the separator after the root. A path under neither root is returned
   // unchanged, and backslashes become '/'.
   if (absolutePath.startsWith(w.TempPath()))
      url = "temp/" + absolutePath.substring(w.TempPath().length() + 1);
   else if (absolutePath.startsWith(w.getRealPath()))
      url = absolutePath.substring(w.getRealPath().length() + 1);
   else   
      return absolutePath;
   
   return url.replaceAll("\\\\", "/");
}

public static String ToAbsolutePath(IWebEntryPoint w, String relativeUrl) {
   
   String path = "";
   
   // "temp/" and "temp\" are both five characters, so one substring length serves either prefix;
   // anything else is resolved against the application's real path.
   if (relativeUrl.startsWith("temp/") || relativeUrl.startsWith("temp\\"))
      path = w.TempPath() + File.separator + relativeUrl.substring("temp/".length());
   else
      path = w.getRealPath() + File.separator + relativeUrl;
   
   if (File.separator == "\\")
      return path.replaceAll("/", "\\");
   else
      return path;
}

   // true if the class belongs to a named package
public static boolean ClassWithPackage(Class c) {
   // A null Package, which Class.getPackage can return, and an empty package name both count as
   // the default package.
   return c.getPackage() != null && !c.getPackage().getName().equals("");   
}

}
