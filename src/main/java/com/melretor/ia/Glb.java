/*
 * Holds the program-wide constant codes: database flags and indexes, panel and field option bits,
 * command masks and indexes, style codes and data types. It also has static helpers built on them.
 * ClassDT and ClassDB group a type code into its family. LoadBlob and SaveBlob are inverses:
 * LoadBlob puts a 16-byte header ("BLOB" plus the file extension) in front of a file's bytes, and
 * SaveBlob checks that header and writes the rest to a file with that extension. GetTD derives a
 * value from a source by a TRANSF_ code and GetTI rebuilds the source from such a value. The web
 * helpers turn style codes into CSS text, and the form helpers scan AFrame arrays for panels left
 * in update state.
 */
package com.melretor.ia;

import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDRemoteConnection;
import com.melretor.IDVariant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Static-only holder with no instance fields; the non-final statics below are shared by everything
 * that reads them.
 */
public class Glb
   {
   public static final int FKMaxNum        =   12;
   public static final int GlbRefModIdx    =    1;

   /**
    * These sizes are not final and hold 0 until assigned, so an array sized from one of them
    * before that would have length zero.
    */
   public static int MAX_FORMS         = 0; // dipende dall'applicazione
   public static int MAX_INDICATORS    = 0; // dipende dall'applicazione
   public static int MAX_COMMANDS      = 0; // dipende dall'applicazione
   public static int MAX_COMMAND_SETS  = 0; // dipende dall'applicazione
   public static int MAX_TIMERS        = 0; // dipende dall'applicazione
   public static String MTIType="NONE";

   public static final    String ITEM_MENU           = "mn";
   public static final    String ITEM_SBIND          = "sb";
   public static final String ITEM_FORM           = "fr";
   public static final String ITEM_BLOB           = "bl";
   public static final   String ITEM_FORMLIST      = "fl";
   public static final   String ITEM_UPLOAD        = "up";
   public static final   String ITEM_TREE_EXP      = "tr";
   public static final   String ITEM_TREE_CLICK    = "ti";
   public static final  String ITEM_APP           = "ap";
   public static final  String ITEM_LOGIN         = "li";
   public static final  String ITEM_LOGOFF        = "lo";

   /**
    * Object kind codes numbered 1 to 13 across both groups, with no gaps or repeats.
    */
   public static final int ROI_COMMAND=1;
   public static final int ROI_CMDSET=2;
   public static final int ROI_PFIELD=3;
   public static final int ROI_PPAGE=4;
   public static final int ROI_PGROUP=5;
   public static final int ROI_PANEL=6;
   public static final int ROI_TREEITEM=7;
   public static final int ROI_QRYWL=8;

   public static final int ROI_REPORT=9;
   public static final int ROI_SECTION=10;
   public static final int ROI_RPTBOX=11;
   public static final int ROI_RPTSPAN=12;
   public static final int ROI_OBJECT=13;

   /**
    * Each DBT_ flag is one bit, equal to 1 << (DBI_ index - 1): DBI_ORACLE9 is 10, 1 << 9 is
    * 0x200, which is DBT_ORACLE9. Because they are single bits, several can be OR-ed into one
    * mask.
    */
   public static final int DBT_ACCESS97  =   1;
   public static final int DBT_ORACLE7   =   2;
   public static final int DBT_ORACLE8   =   4;
   public static final int DBT_SQLSRV6   =   8;
   public static final int DBT_SQLSRV7   =  0x10;
   public static final int DBT_ODBC      =  0x20;
   public static final int DBT_ACCESS2K  =  0x40; // accesso a db access 2000
   public static final int DBT_SQLSRV2K  = 0x80; // accesso a SQL Server 2000
   public static final int DBT_SQLSRV05  =   0x100; // accesso a SQL Server 2005
   public static final int DBT_ORACLE9   =   0x200; // accesso ad Oracle 9
   public static final int DBT_ORACLE10  =   0x400; // accesso ad Oracle 10
   public static final int DBT_ORACLE11  =   0x800; // accesso ad Oracle 11
   public static final int DBT_DB2400    =     0x1000; // accesso a db2 400
   public static final int DBT_DB2UDB    =     0x2000; // accesso a db2 udb
   public static final int DBT_POSTG8    =     0x4000; // accesso a Postgres
   public static final int DBT_MYSQL5    =     0x8000; // accesso a MySql

   /**
    * Sequential positions 1 to 16 in the same order as the DBT_ flags, for use where an index
    * rather than a bit is needed.
    */
   public static final int DBI_ACCESS97  =  1;
   public static final int DBI_ORACLE7   =  2;
   public static final int DBI_ORACLE8   =  3;
   public static final int DBI_SQLSRV6   =  4;
   public static final int DBI_SQLSRV7   =  5;
   public static final int DBI_ODBC      =  6;
   public static final int DBI_ACCESS2K  =  7;
   public static final int DBI_SQLSRV2K  =  8;
   public static final int DBI_SQLSRV05  =  9;
   public static final int DBI_ORACLE9   =  0xA;
   public static final int DBI_ORACLE10  =  0xB;
   public static final int DBI_ORACLE11  =  0xC;
   public static final int DBI_DB2400    =  0xD;
   public static final int DBI_DB2UDB    =  0xE;
   public static final int DBI_POSTG8    =  0xF;
   public static final int DBI_MYSQL5    =   0x10;
   /**
    * One more than the largest DBI_ value (0x10 = 16), so an array of this length can be indexed
    * directly by any DBI_ code.
    */
   public static final int DBT_MAXDBTYPES=    17;

   /**
    * Families returned by ClassDB; none of them is 0, which ClassDB uses for an unknown type.
    */
   public static final int DBC_ACCESS     =1;
   public static final int DBC_ORACLE     =2;
   public static final int DBC_ODBC       =3;
   public static final int DBC_SQLSRV     =4;
   public static final int DBC_DB2        =5;
   public static final int DBC_POSTGRES   =6;
   public static final int DBC_MYSQL      =7;

   public static final int  OBJ_RECT             =  -2;
   public static final int  OBJ_PANEL            =  -1;
   public static final int  OBJ_PAGE             =   0;
   public static final int  OBJ_GROUP            =   1;
   public static final int  OBJ_FIELD            =   2;
   public static final int  OBJ_QUERY            =   3;

   public static final int  RESMODE_NONE         =   1;
   public static final int  RESMODE_MOVE         =   2;
   public static final int  RESMODE_STRETCH      =   3;

   /**
    * Upper PAN_ bits, one per flag from 0x10000 to 0x2000000; they do not overlap the lower PAN_
    * bits further down, so both sets fit in one int.
    */
   public static final int  PAN_QBEFORM          =   0x10000; // 65536
   public static final int  PAN_SCROLLREC        =   0x20000;
   public static final int  PAN_HASFORM          =   0x40000;
   public static final int  PAN_HASLIST          =   0x80000;
   public static final int  PAN_STARTFORM        =   0x100000;
   public static final int  PAN_CANUPDATE        =   0x200000;
   public static final int  PAN_CANDELETE        =   0x400000;
   public static final int  PAN_CANINSERT        =   0x800000;
   public static final int  PAN_CANSELECT        =  0x1000000;
   public static final int  PAN_AUTOSAVE         =  0x2000000;

   public static final int  INITST_SEARCH        =   1;
   public static final int  INITST_DATA          =   2;
   public static final int  INITST_INSERT        =   3;
   public static final int  INITST_NEWROW        =   4;

   /**
    * Lower PAN_ bits from 0x100 to 0x8000; e.g. PAN_CANSORT | PAN_SORTALWAYS gives 0x3000.
    */
   public static final int  PAN_USERETURN        =   0x8000;
   public static final int  PAN_USETAB           =   0x4000;
   public static final int  PAN_CANSORT          =   0x2000;
   public static final int  PAN_SORTALWAYS       =   0x1000;
   public static final int  PAN_SHOWCOMBO        =   0x800; // mostra la display di un campo in combo invece che come edit
   public static final int  PAN_LIKESEARCH       =   0x400;
   public static final int  PAN_NEWINSMODE       =   0x200;
   public static final int  PAN_FREEWHENHID      =   0x100;


   /**
    * Panel states; IsFormUpdated and UpdateForm act only on PS_UPDATE.
    */
   public static final int  PS_NONE              =   0;
   public static final int  PS_QBE               =   1;
   public static final int  PS_DATA              =   2;
   public static final int  PS_UPDATE            =   3;

   /**
    * Single-bit flags 1, 2 and 4, so they can be combined.
    */
   public static final int  OBJ_ENABLED       =   1;
   public static final int  OBJ_VISIBLE       =   2;
   public static final int  OBJ_VERTICAL      =   4;

   /**
    * Upper FLD_ bits start at 0x10000; the lower ones from 0x1000 to 0x8000 follow below, and the
    * two ranges are disjoint.
    */
   public static final int  FLD_LISTLIST         =   0x10000; // 65536
   public static final int  FLD_INLIST           =   0x20000; // 131072
   public static final int  FLD_INFORM           =   0x40000; // 262144

   public static final int  FLD_NOHDRLIST        =   0x80000;
   public static final int  FLD_NOHDRFORM        =  0x100000;
   public static final int  FLD_VERTHDRLIST      =  0x200000;
   public static final int  FLD_VERTHDRFORM      =  0x400000;
   public static final int  FLD_AUTOLOOKUP       =  0x800000;
   public static final int  FLD_NOACTD           =  0x1000000;
   public static final int  FLD_ISAGGR           =  0x8000;
   public static final int  FLD_ISOPT            =  0x4000;
   public static final int  FLD_ISDESCR          =  0x2000;
   public static final int  FLD_CANACTIVATE      =  0x1000;


   public static final int  PANEL_LIST           = 0;
   public static final int  PANEL_FORM           = 1;

   /**
    * Command masks where each equals 1 << (PCI_ index - 1): PCI_PRINT is 15, 1 << 14 is 0x4000,
    * which is PCM_PRINT.
    */
   public static final int  PCM_FORMLIST         = 1;
   public static final int  PCM_SEARCH           = 2;
   public static final int  PCM_FIND             = 4;
   public static final int  PCM_INSERT           = 8;
   public static final int  PCM_DELETE           = 0x10;
   public static final int  PCM_CANCEL           = 0x20;
   public static final int  PCM_REQUERY          = 0x40;
   public static final int  PCM_UPDATE           = 0x80;
   public static final int  PCM_DUPLICATE        = 0x100;
   public static final int  PCM_LOOKUP           = 0x200;
   public static final int  PCM_BLOBEDIT         = 0x400;
   public static final int  PCM_BLOBDELETE       = 0x800;
   public static final int  PCM_BLOBNEW          = 0x1000;
   public static final int  PCM_BLOBSAVEAS          = 0x2000;
   public static final int  PCM_PRINT            = 0x4000;

   public static final int TABOR_TOP          = 1;
   public static final int TABOR_LEFT         = 2;
   public static final int TABOR_BOTTOM       = 3;
   public static final int TABOR_RIGHT        = 4;

   /**
    * Sequential command indexes 1 to 15, in the same order as the PCM_ masks.
    */
   public static final int  PCI_FORMLIST         = 1;
   public static final int  PCI_SEARCH           = 2;
   public static final int  PCI_FIND             = 3;
   public static final int  PCI_INSERT           = 4;
   public static final int  PCI_DELETE           = 5;
   public static final int  PCI_CANCEL           = 6;
   public static final int  PCI_REQUERY          = 7;
   public static final int  PCI_UPDATE           = 8;
   public static final int  PCI_DUPLICATE        = 9;
   public static final int  PCI_LOOKUP           = 10;
   public static final int  PCI_BLOBEDIT         = 11;
   public static final int  PCI_BLOBDELETE       = 12;
   public static final int  PCI_BLOBNEW          = 13;
   public static final int  PCI_BLOBSAVEAS       = 14;
   public static final int  PCI_PRINT            = 15;

   public static final int  PANOP_FIND           = 1;
   public static final int  PANOP_UPDATE         = 2;
   public static final int  PANOP_DELETE         = 3;


   public static final int  FF_UNDERLINE         = 1;

   /**
    * Clause indexes 0 to 5; SQL_MAXQUERIES is their count and so works as an array length.
    */
   public static final int  SQL_SELECT           = 0;
   public static final int  SQL_FROM             = 1;
   public static final int  SQL_WHERE            = 2;
   public static final int  SQL_GROUPBY          = 3;
   public static final int  SQL_HAVING           = 4;
   public static final int  SQL_ORDERBY          = 5;
   public static final int  SQL_MAXQUERIES       = 6;

   public static final int  VISCLR_FOREVALUE     = 1;
   public static final int  VISCLR_FOREHEAD      = 2;
   public static final int  VISCLR_FOREGROUP     = 3;
   public static final int  VISCLR_BACKVALUE     = 4;
   public static final int  VISCLR_ALTVALUE      = 5;
   public static final int  VISCLR_BACKPANEL     = 6;
   public static final int  VISCLR_BACKHEAD      = 7;
   public static final int  VISCLR_BACKGROUP     = 8;
   public static final int  VISCLR_HILIGHT       = 9;
   public static final int  VISCLR_EDITING       = 10;
   public static final int  VISCLR_BORDERS       = 11;
   public static final int  VISCLR_BACKGRPFORM   = 12;
   public static final int  VISCLR_FOREGRPFORM   = 13;
   public static final int  VISCLR_BACKQBE          = 14;
   public static final int  VISCLR_BACKREADONLY     = 15;
   public static final int  VISCLR_HILIGHTREADONLY  = 16;
   public static final int  VISCLR_BACKHEADFORM     = 17;

   public static final int  VISCTRL_AUTO         = 1;
   public static final int  VISCTRL_EDIT         = 2;
   public static final int  VISCTRL_COMBO        = 3;
   public static final int  VISCTRL_CHECK        = 4;
   public static final int  VISCTRL_OPTION       = 5;
   public static final int  VISCTRL_PROGRESS     = 6;
   public static final int  VISCTRL_TRACK        = 7;

   public static final int  VISALN_AUTO          = 1;
   public static final int  VISALN_SX            = 2;
   public static final int  VISALN_CX            = 3;
   public static final int  VISALN_DX            = 4;
   public static final int  VISALN_JX            = 5;

   public static final int  VISBRD_NONE          = 1;
   public static final int  VISBRD_HORIZ         = 2;
   public static final int  VISBRD_VERT          = 3;
   public static final int  VISBRD_FRAME         = 4;
   public static final int  VISBRD_SUNKEN        = 5;
   public static final int  VISBRD_RAISED        = 6;
   public static final int  VISBRD_ETCHED        = 7;
   public static final int  VISBRD_BUMP          = 8;
   public static final int  VISBRD_CUSTOM        = 9;

   public static final int  VISBDI_VALUE         = 1;
   public static final int  VISBDI_HEAD          = 2;
   public static final int  VISBDI_GROUP         = 3;
   public static final int  VISBDI_HDRFORM       = 4;
   public static final int  VISBDI_GRPFORM       = 5;
   public static final int  VISBDI_VALFORM       = 6;

   public static final int  VISALI_VALUE         = 0x101;
   public static final int  VISALI_HDRLIST       = 0x102;
   public static final int  VISALI_HDRFORM       = 0x103;

   public static final int  VISFNT_VALUE         = 1;
   public static final int  VISFNT_HEAD          = 2;
   public static final int  VISFNT_GROUP         = 3;

   public static final int  HDRGRP_NOHDR         = 1;
   public static final int  HDRGRP_ONBORDER      = 2;
   public static final int  HDRGRP_OUTER         = 3;
   public static final int  HDRGRP_INNER         = 4;

   public static final int  FL_VIS_PASSWORD      = 0x10000; // 65536
   public static final int  FL_VIS_SHOWVALUE     = 0x20000;
   public static final int  FL_VIS_SHOWDESCR     = 0x40000;
   public static final int  FL_VIS_SHOWIMAGE     = 0x80000;
   public static final int  FL_VIS_HYPERLINK     = 0x200000;
   public static final int  FL_VIS_EMBEDFONT     = 0x400000;

   public static final int  VISCBOR_TOP          = 1;
   public static final int  VISCBOR_RIGHT        = 2;
   public static final int  VISCBOR_BOTTOM       = 3;
   public static final int  VISCBOR_LEFT         = 4;

   public static final int  VISCTYP_SOLID        = 1;
   public static final int  VISCTYP_DOTTED       = 2;
   public static final int  VISCTYP_DASHED       = 3;
   public static final int  VISCTYP_DOUBLE       = 4;

   public static final int  VISGRADDIR_NONE      = 1;
   public static final int  VISGRADDIR_HORIZ     = 2;
   public static final int  VISGRADDIR_VERT      = 3;

   /**
    * Type codes 0 to 12 with DT_CHAR_FIXED (12) declared out of numeric order; ClassDT maps them
    * to the DTC_ classes.
    */
   public static final int     DT_UNSPEC      =  0;
   public static final int     DT_NUM_INTEGER =  1;
   public static final int     DT_NUM_FLOAT   =  2;
   public static final int     DT_NUM_FIXED   =  3;
   public static final int     DT_NUM_CURRENCY=  4;
   public static final int     DT_CHAR        =  5;
   public static final int     DT_CHAR_FIXED  = 12;
   public static final int     DT_DATE        =  6;
   public static final int     DT_TIME        =  7;
   public static final int     DT_DATETIME    =  8;
   public static final int     DT_DOC_TEXT    =  9;
   public static final int     DT_DOC_OLE     =  10;
   public static final int     DT_BOOLEAN     =  11;

   public static final int     DTC_NUMBER     =  1;
   public static final int     DTC_DATE       =  2;
   public static final int     DTC_CHAR       =  3;
   public static final int     DTC_DOC        =  4;
   public static final int     DTC_BOOL       =  5;
   public static final int     DTC_NONE       =  6;

   /**
    * Conversion codes read by both GetTD and GetTI, which must be given the same code, format,
    * offset and length for one value to round-trip.
    */
   public static final int     TRANSF_NULL    =  0;
   public static final int     TRANSF_NONE    =  1;
   public static final int     TRANSF_TRIM    =  2;
   public static final int     TRANSF_SUBSTR  =  3;
   public static final int     TRANSF_ITOD    =  4;
   public static final int     TRANSF_CTOD    =  5;
   public static final int     TRANSF_C2TOI   =  6;

   public static final int  MAX_PANEL_STRING     = 8;
   public static final int  MASTER_ROWNAME       = -1;

   public static final int  FRAMETYPE_BUTTON     = 39;
   public static final int  FRAMETYPE_PANEL      = 40;
   public static final int  FRAMETYPE_GRAPH      = 43;
   public static final int  FRAMETYPE_TREE       = 44;
   public static final int  FRAMETYPE_TABBED     = 46;

   public static final int  HEADER_GAP           = 4;
   public static final int  SELECT_OFFSET        = 20;
   public static final int  PAN_OFFS_X           = 22;
   public static final int  PAN_OFFS_Y           = 22;
   public static final int  PAN_OFFS_PAGEY       = 20;
   public static final int  IMDB_CURSOR          = 10;

   /**
    * These reuse 0 to 2, the values of DT_UNSPEC, DT_NUM_INTEGER and DT_NUM_FLOAT, so one switch
    * cannot carry labels from both sets.
    */
   public static final int  DT_LEFT              = 0;
   public static final int  DT_CENTER            = 1;
   public static final int  DT_RIGHT             = 2;

   public static final int  FLD_MIN_WIDTH        = 0;
   public static final int  GRID_SIZE            = 4;


   /**
    * DT_DOC_TEXT counts as character data and only DT_DOC_OLE as a document; DT_UNSPEC and any
    * unknown code fall through to DTC_NONE.
    */
   public static int ClassDT(int DataType)
   {
  switch(DataType)
   {
        case DT_NUM_INTEGER  :
        case DT_NUM_FLOAT    :
        case DT_NUM_FIXED    :
        case DT_NUM_CURRENCY :      return DTC_NUMBER;

        case DT_CHAR         :
        case DT_CHAR_FIXED   :
        case DT_DOC_TEXT     :      return DTC_CHAR;

        case DT_DATE         :
        case DT_TIME         :
        case DT_DATETIME     :      return DTC_DATE;

        case DT_DOC_OLE      :      return DTC_DOC;

        case DT_BOOLEAN      :
            return DTC_BOOL;
     }
    return DTC_NONE;
   }


   /**
    * Passes a default IDVariant as the path and no file name; the three-argument overload decides
    * the target file.
    */
   public static IDVariant SaveBlob(IDVariant Blob)
   {
  return SaveBlob(Blob, new IDVariant(), null);
}

/**
 * No file name is passed, so when StrPath gives a non-empty string a random BLOB name is picked
 * inside that folder.
 */
public static IDVariant SaveBlob(IDVariant Blob, IDVariant StrPath)
{
  return SaveBlob(Blob, StrPath, null);
}

/**
 * Wraps Value, cast to a byte array, in a stream and returns the written path as an IDVariant, an
 * empty string on failure.
 */
public static IDVariant SaveBlob(IDVariant Blob, IDVariant StrPath, IDVariant FileName)
{
         // 6 = tipo blob
         if (Blob.Type != 6)
                return new IDVariant();
         
         ByteArrayInputStream b = new ByteArrayInputStream((byte [])Blob.Value);
         return new IDVariant(SaveBlob(b,StrPath.stringValue(),FileName==null?null:FileName.stringValue()));
}

/**
 * Expects 16 header bytes, "BLOB" then the extension ended by a zero or by the header's end, and
 * writes everything after them to the target file. Returns the file path, or an empty string when
 * the header is missing or any step throws.
 */
static String SaveBlob(InputStream s, String StrPath, String FileName)
{
         byte[] v=new byte[16];
         
         try
         {
                // Rewinds to the mark, which for a ByteArrayInputStream with no mark set is the
                // start, so the header is read from byte 0 even if the stream was read before.
                s.reset();
                // Fewer than 16 bytes cannot hold the header, so nothing is written.
                if(s.available()<16)
                        return "";
                s.read(v);
                if ((v[0] != 'B') || (v[1] != 'L') || (v[2] != 'O') || (v[3] != 'B'))
                        return "";
                
                // Extension bytes run from index 4 up to the first zero: "BLOB" then "pdf" then
                // zeros gives "pdf", and twelve non-zero bytes give a twelve-character extension.
                StringBuffer ext=new StringBuffer();
                for (int i=4;i<16;i++)
                        if (v[i] == 0)
                                break;
                        else
                                ext.append((char)v[i]);
                
                String Extension=ext.toString();
                String FilePath=null;
                
                // With no folder given, FilePath stays null and a temp file is used below.
                if (StrPath != null && StrPath.length()>0)
                {
                        if (FileName == null || FileName.length() == 0)
                        {
                                // Draws random names until no readable file with that name and
                                // extension exists in the folder; Math.random() is below 1, so the
                                // cast gives 0 up to Integer.MAX_VALUE - 1.
                                do
                                        FileName = "BLOB" + (int)(Math.random()*((double)Integer.MAX_VALUE));
                                while (new File(StrPath+File.separator+FileName+"."+Extension).canRead());
                        }
                        // A caller-given FileName is used as is, and FileOutputStream truncates
                        // any existing file of that name.
                        FilePath=StrPath+File.separator+FileName+"."+Extension;
                }
                FileOutputStream out;
                if (FilePath!=null)
                        out=new FileOutputStream(FilePath);
                else
                {
                        // createTempFile picks a unique name starting with BLOB in the system temp
                        // folder, and its full path is what gets returned.
                        File f=File.createTempFile("BLOB","."+Extension);
                        out=new FileOutputStream(f);
                        FilePath=f.toString();
                }
                
                //salva il resto dell'inputstream
                BufferedInputStream bs=new BufferedInputStream(s);
                // The stream is already past the 16 header bytes, so only the content is copied,
                // chunk by chunk until read returns -1.
                byte[] buf = new byte[4 * 1024]; // 4K buffer
                int len;
                while ((len = bs.read(buf, 0, buf.length)) != -1)
                        out.write(buf, 0, len);
                out.close();
                return FilePath;
         } catch (Exception e)
         {
                // Any exception prints its trace and yields an empty path, the same result as a
                // stream without a valid header.
                e.printStackTrace(System.err);
                return "";
         }
}

/**
 * An unreadable file gives an empty array wrapped in the IDVariant.
 */
public static IDVariant LoadBlob(IDVariant FileName)
{
         return new IDVariant(LoadBlob(FileName.stringValue()));
}

/**
 * Builds what SaveBlob reads: 16 header bytes ("BLOB", the extension after the last dot, zero
 * padding) followed by the whole file content.
 */
static byte[] LoadBlob(String FileName)
{
         byte[] v=new byte[16];
         
         try
         {
                FileInputStream in = new FileInputStream(FileName);
                // available() only sizes the buffer; the loop below reads to end of file
                // regardless.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(in.available()+16);
                BufferedInputStream bs = new BufferedInputStream(in);
                v[0]='B';
                v[1]='L';
                v[2]='O';
                v[3]='B';
                // The zeros mark where the extension ends, since SaveBlob stops reading the
                // extension at the first zero byte.
                for (int i=4;i<16;i++)
                        v[i]=0;
                String Extension="";
                // Takes what follows the last dot: "report.tar.gz" gives "gz"; a name with no dot
                // leaves the extension empty, so byte 4 stays 0.
                int p=FileName.lastIndexOf('.');
                if (p>-1)
                        Extension=FileName.substring(p+1);
                // Each char is narrowed to one byte, and indexes 4 to 15 leave room for at most 12
                // extension characters.
                for (int i=0;i<Extension.length();i++)
                        v[i+4]=(byte)Extension.charAt(i);
                bos.write(v);
                
                byte[] buf = new byte[4 * 1024]; // 4K buffer
                int len;
                while ((len = bs.read(buf, 0, buf.length)) != -1)
                        bos.write(buf, 0, len);
                
                in.close();
                bs.close();
                return bos.toByteArray();
         }catch (Exception e)
         {
                e.printStackTrace(System.err);
         }
         // Reached only after an exception; an empty array has no header, so SaveBlob would turn
         // it into an empty path.
         return new byte[0];
}

/**
 * Note the order: destination first, then source. Copies in 512-byte chunks and returns false if
 * opening, reading or writing throws, true otherwise.
 */
public static boolean CopyFile(String destName, String srcName)
{
  BufferedInputStream bis = null;
  BufferedOutputStream bos = null;
  try
     {
  byte [] buf = new byte[512];
  bis = new BufferedInputStream(new FileInputStream(srcName));
  bos = new BufferedOutputStream(new FileOutputStream(destName));
  int size;
  while((size = bis.read(buf)) > -1)
    bos.write(buf,0,size);
     }
 catch (Exception e)
    {
    return false;
    }
finally
   {
    // Both closes run whether or not the copy succeeded; closing bos also flushes its buffered
    // bytes, and errors while closing are ignored.
    try {
        if (bis!=null)
            bis.close();
        if (bos!=null)
            bos.close();
        }
  catch (IOException ioe)
      {
      }
   }
  return true;
}

/**
 * Reads the last key generated for AITable with a query chosen by DBType; an unknown DBType, an
 * empty result or an SQLException gives a default IDVariant. The session functions used for most
 * types report only the connection's own inserts, so this has to run on DB after the insert.
 */
public static IDVariant GetLIV(IDRemoteConnection DB, int DBType, String AITable,
  String AIField)
{
         String SQL = "";
         switch (DBType)
         {
                case DBT_ACCESS97:
                case DBT_ODBC:
                        // These types read the current maximum of the column instead of a session
                        // value, e.g. select max(ID) from ORDERS.
                        SQL = "select max(" + AIField + ") from " + AITable;
                        break;
                case DBT_ORACLE7:
                case DBT_ORACLE8:
                case DBT_ORACLE9:
                case DBT_ORACLE10:
                case DBT_ORACLE11:
                        // Reads currval of a sequence named table_field, or just table when
                        // AIField is empty: AITable ORD with AIField ID gives select
                        // ORD_ID.currval from dual. Oracle gives currval a value only after
                        // nextval was used in the same session.
                        SQL = "select " + AITable + (AIField.length()>0?"_" + AIField:"") + ".currval from dual";
                        break;
                case DBT_SQLSRV6:
                case DBT_SQLSRV7:
                case DBT_ACCESS2K:
                        // @@identity is the last identity made on the connection in any scope,
                        // including by triggers.
                        SQL = "select @@identity";
                        break;
                case DBT_SQLSRV2K:
                case DBT_SQLSRV05:
                        // scope_identity() keeps it to the current scope.
                        SQL = "select scope_identity()";
                        break;
                case DBT_DB2400:
                        // Reads a stored counter row keyed by the upper-cased table name.
                        SQL = "select ZZ_VAL from ZZ_SEQUENCE where ZZ_SEQ='"+AITable.toUpperCase()+"'";
                        break;
                case DBT_DB2UDB:
                        // IDENTITY_VAL_LOCAL() gives the same value on each row of the table, so
                        // one row is enough.
                        SQL = "select IDENTITY_VAL_LOCAL() from "+AITable.toUpperCase()+" fetch first 1 row only";
                        break;
                case DBT_POSTG8:
                        SQL = "select lastval()";
                        break;
                case DBT_MYSQL5:
                        SQL = "select LAST_INSERT_ID()";
                        break;
         }

         // SQL stays empty only when DBType matched none of the cases.
         if (SQL.length() > 0)
         {
                IDCachedRowSet rsai = null;
                try
                {
                        IDVariant liv = new IDVariant();
                        rsai = DB.OpenRS(new StringBuffer(SQL));
                        // Takes column 1 of the first row if there is one; otherwise liv keeps its
                        // default value.
                        if (!rsai.EOF())
                                liv = rsai.Get(1);
                        rsai.Close();                                                
                        return liv;
                }
                catch (SQLException s)
                {
                        s.printStackTrace(System.err);
                }
         }
         return new IDVariant();
}

/**
 * Returns 0, a value no DBC_ constant uses, for an unknown type. It expects a DBT_ flag: passing a
 * DBI_ index such as DBI_SQLSRV6 (4) would match DBT_ORACLE8 and give DBC_ORACLE.
 */
public static int ClassDB(int DBType)
{
 switch (DBType)
 {
        case DBT_ACCESS97   :
        case DBT_ACCESS2K        : return DBC_ACCESS;
        case DBT_ORACLE7    :
        case DBT_ORACLE8    :
        case DBT_ORACLE9        :
        case DBT_ORACLE10        :
        case DBT_ORACLE11    : return DBC_ORACLE;
        case DBT_SQLSRV6        :
        case DBT_SQLSRV7    :
        case DBT_SQLSRV2K        :
        case DBT_SQLSRV05    : return DBC_SQLSRV;
        case DBT_ODBC               : return DBC_ODBC;
        case DBT_DB2400         :
        case DBT_DB2UDB         : return DBC_DB2;
        case DBT_POSTG8         : return DBC_POSTGRES;
        case DBT_MYSQL5         : return DBC_MYSQL;
 }
 return 0;
}

/**
 * A source whose Type is 0 returns a default IDVariant at once, and a case that sets no result
 * also ends in a default IDVariant, so the result is never null.
 */
public static IDVariant GetTD(IDVariant SrcValue, int Transf, String TrFormat, int TrOffset, int TrMaxLen)
{
  IDVariant ris = null;
  if (SrcValue.Type == 0)
    return new IDVariant();
  switch (Transf)
  {
    case TRANSF_NULL:
    case TRANSF_NONE:
      ris = new IDVariant(SrcValue);
      break;
    case TRANSF_TRIM:
      ris = IDL.Trim(SrcValue, true, true);
      break;
    case TRANSF_SUBSTR:
      ris = IDL.SubStr(SrcValue, new IDVariant(TrOffset), new IDVariant(TrMaxLen));
      break;
    case TRANSF_ITOD:
    {
      // intero nel formato YYYYMMDD o YYMMDD -> data
      int i = SrcValue.intValue();
      // With digits yyyymmdd, i / 10000 gives yyyy, i % 10000 / 100 gives mm and i % 100 gives dd.
      if (TrFormat.compareToIgnoreCase("YYYYMMDD") == 0)
      {
        ris = IDL.ToDate(new IDVariant(i / 10000), new IDVariant(i % 10000 / 100), new IDVariant(i % 100));
        break;
      }
      if (TrFormat.compareToIgnoreCase("YYMMDD") == 0)
      {
        // The two-digit year nn becomes 1900 + nn; month and day are split as above.
        ris = IDL.ToDate(new IDVariant(i / 10000 + 1900), new IDVariant(i % 10000 / 100), new IDVariant(i % 100));
        break;
      }
      // Any other format keeps the source value and only changes its Type to 3.
      ris = new IDVariant(SrcValue);
      ris.changeType(3);
      break;
    }
    case TRANSF_CTOD:
    {
      // TrFormat is a SimpleDateFormat pattern. Parsing starts at position 0 and ignores text
      // after the match; on a mismatch parse returns null, which is passed on to the IDVariant
      // constructor.
      SimpleDateFormat f = new SimpleDateFormat();
      ParsePosition p = new ParsePosition(0);
      String s = SrcValue.stringValue();
      f.applyPattern(TrFormat);
      Date d = f.parse(s, p);
      ris = new IDVariant(d);
      break;
    }
    case TRANSF_C2TOI:
    {
      // due caratteri (byte basso, byte alto) -> intero
      String s = SrcValue.stringValue();
      // TrOffset is the 1-based position of the low char, so chars TrOffset - 1 and TrOffset are
      // read and the text must be longer than TrOffset. E.g. TrOffset 1 with chars 65 and 1 gives
      // 65 + 256 * 1 = 321; shorter text leaves ris null.
      if (s.length() > TrOffset)
      {
        int i = s.charAt(TrOffset - 1) + 256 * s.charAt(TrOffset);
        ris = new IDVariant(i);
      }
      break;
    }
  }
  if (ris == null)
    ris = new IDVariant();
  return ris;
}

/**
 * Reverse of GetTD: from the current source value and the derived value AttValue, builds the new
 * source value for the same TRANSF_ settings. NULL, NONE and TRIM hand AttValue back as it is.
 */
public static IDVariant GetTI(IDVariant SrcValue, IDVariant AttValue, int Transf, String TrFormat, int TrOffset,
  int TrMaxLen)
{
  switch (Transf)
  {
    case TRANSF_NULL:
    case TRANSF_NONE:
    case TRANSF_TRIM:
      return AttValue;
    case TRANSF_SUBSTR:
    {
      // sostituisce la porzione [TrOffset, TrOffset+TrMaxLen) del valore sorgente
      String s = SrcValue.stringValue();
      String a = AttValue.stringValue();
      // Pads the source to TrOffset - 1 chars and the new part to TrMaxLen, then splices them. s
      // "ABCDEFG", TrOffset 3, TrMaxLen 2 and a "xyz" give "AB" + "xy" + "EFG" = "ABxyEFG"; a
      // longer a is cut to TrMaxLen.
      while (s.length() < TrOffset - 1)
        s += " ";
      while (a.length() < TrMaxLen)
        a += " ";
      String r = s.substring(0, TrOffset - 1);
      r += a.substring(0, TrMaxLen);
      if (s.length() > TrOffset + TrMaxLen - 1)
        r += s.substring(TrOffset + TrMaxLen - 1);
      return new IDVariant(r);
    }
    case TRANSF_ITOD:
    {
      // A value whose Type is 0 gives a default IDVariant, as in GetTD.
      if (AttValue.Type == 0)
        return new IDVariant();
      Calendar g = new GregorianCalendar();
      g.setTime(AttValue.dateValue());
      // Calendar.MONTH counts from 0, hence the + 1; the parts are packed back as yyyy * 10000 +
      // mm * 100 + dd, the reverse of GetTD's split.
      if (TrFormat.compareToIgnoreCase("YYYYMMDD") == 0)
        return new IDVariant(g.get(Calendar.YEAR) * 10000 + (g.get(Calendar.MONTH) + 1) * 100 + g.get(Calendar.DAY_OF_MONTH));
      // Subtracting 1900 mirrors the + 1900 that GetTD adds for this format.
      if (TrFormat.compareToIgnoreCase("YYMMDD") == 0)
        return new IDVariant((g.get(Calendar.YEAR) - 1900) * 10000 + (g.get(Calendar.MONTH) + 1) * 100 + g.get(Calendar.DAY_OF_MONTH));
      // Other formats copy AttValue and change the copy's Type to 1, where GetTD changed it to 3.
      IDVariant ris = new IDVariant(AttValue);
      ris.changeType(1);
      return ris;
    }
    case TRANSF_CTOD:
      // Hands the same TrFormat string that GetTD parses with to IDL.Format.
      return IDL.Format(AttValue, new IDVariant(TrFormat), null);
    case TRANSF_C2TOI:
    {
      // intero -> due caratteri (byte basso, byte alto)
      StringBuffer sb = new StringBuffer(SrcValue.stringValue());
      int i = AttValue.intValue();
      // Pads with spaces so positions TrOffset - 1 and TrOffset exist, then writes i % 256 as the
      // low char and i / 256 as the high char: 321 gives chars 65 and 1, undoing GetTD.
      while (sb.length() < TrOffset + 1)
        sb.append(' ');
      sb.setCharAt(TrOffset - 1, (char)(i % 256));
      sb.setCharAt(TrOffset, (char)(i / 256));
      return new IDVariant(sb.toString());
    }
    // Any unlisted code returns a new IDVariant built from AttValue.
    default:
      return new IDVariant(AttValue);
  }
}

/**
 * Picks the IDL.CSql mode number by Value.Type, and for Type 3 also by database. Access types use
 * 2, Oracle 7 and 8 use 4, and every other database, Oracle 9 and later included, uses 3. Type 5
 * uses 0 and all other types use 1.
 */
public static String ToSql(IDVariant Value, int DBType)
{
    switch (Value.Type)
    {
        case 3:
        switch (DBType)
        {
           case DBT_ACCESS97:
        case DBT_ACCESS2K:
               return(IDL.CSql(Value, 2, null));
           case DBT_ORACLE7:
           case DBT_ORACLE8:
          return(IDL.CSql(Value, 4, null));
           default:
          return(IDL.CSql(Value, 3 , null));
        }
        case 5: return(IDL.CSql(Value, 0 , null));
        default:
             return(IDL.CSql(Value, 1 , null));
    }
}



/**
 * Appends one entry: starting from "" with A and 1 gives "A= 1||", and a second call with B and 2
 * gives "A= 1||B= 2||".
 */
public static String AddCRFormula(String StrFormulas, String Name, String Formula)
{
  return StrFormulas + Name + "= " + Formula + "||";
}

/**
 * Text shorter than 3 characters gives "1=1", which always holds, so the result can follow WHERE
 * unchanged. Longer text loses its first six characters: " where a=1" becomes " a=1".
 */
public static IDVariant SQLWhereClause(IDVariant WhereClause)
{
  String w = WhereClause.stringValue();
  if (w.length() < 3)
    return new IDVariant("1=1");
  return new IDVariant(w.substring(6)); //tronca " where"
}

// traduce il valore della visualizzazione in colore web (#rrggbb)
public static String GetWebColor(int Color)
   {
   // Checked before any bit work, since the bytes of -1 would otherwise give "#ffffff".
   if ( Color == -1 ) return "transparent";   // colore trasparente
   // The low byte moves to the top and the top byte to the bottom, turning the stored order into
   // rrggbb: 0x102030 becomes 0x302010, "#302010". Bits above the lowest 24 are dropped.
   int hc = (Color & 0xFF) << 16 | (Color & 0xFF00) | (Color & 0xFF0000) >> 16;
   String n = Integer.toHexString(hc);
   String f = "";
   // toHexString drops leading zeros, so they are added back up to six digits: 0xFF0000 gives hc
   // 0xFF, "ff", then "#0000ff".
   while ( f.length() < 6-n.length() )
      f += "0";
   return "#"+f+n;
   }

/**
 * flGroup picks a single edge for HORIZ and VERT instead of two. VISBRD_CUSTOM and any unknown
 * code return just "border-style:".
 */
public static String WebBorderStyle( int Border, boolean flGroup)
   {
   String s = "border-style:";
   switch(Border)
      {
      case VISBRD_NONE:  s += "none;";   break;

      case VISBRD_HORIZ:
      case VISBRD_VERT:
      case VISBRD_FRAME:
         s += "solid;";
         switch(Border)
            {
            case VISBRD_HORIZ:
               if (flGroup)
                  s += "border-width:1 0 0 0;";           // top border solo orizzontale
               else
                  s += "border-width:1 0 1 0;";           // top / bottom per la form
               break;
            case VISBRD_VERT:
               if (flGroup)
                  s += "border-width:0 0 0 1;";           // left border solo verticale
               else
                  s += "border-width:0 1 0 1;";           // left / right per la form
               break;
            case VISBRD_FRAME:
               s += "border-width:1;";
               break;
            }
         break;

      // The four 3-D styles share width 2 and a white colour, differing only in the CSS keyword.
      case VISBRD_SUNKEN:
         s += "inset;";
         s += "border-width:2;";
         s += "border-color:white;";
         break;

      case VISBRD_RAISED:
         s += "outset;";
         s += "border-width:2;";
         s += "border-color:white;";
         break;

      case VISBRD_ETCHED:
         s += "groove;";
         s += "border-width:2;";
         s += "border-color:white;";
         break;

      case VISBRD_BUMP:
         s += "ridge;";
         s += "border-width:2;";
         s += "border-color:white;";
         break;
      }
   return s;
   }

/**
 * VISALN_AUTO is replaced by DefAln first; if the code then matches none of the four handled
 * cases, only "text-align:" is returned.
 */
public static String WebTextAlign( int aln, int DefAln )
   {
   if ( aln == VISALN_AUTO )
      aln = DefAln;
   String s = "text-align:";
   switch ( aln )
      {
      case VISALN_SX:   s += "left;";    break;
      case VISALN_CX:   s += "center;";  break;
      case VISALN_DX:   s += "right;";    break;
      case VISALN_JX:   s += "justify;";  break;
      }
   return s;
   }

/**
 * Scans from index 1, so Frames[0] is never checked, and returns true at the first IDPanel whose
 * Status() is PS_UPDATE. Arrays of length 0 or 1 give false.
 */
public static boolean IsFormUpdated(AFrame[] Frames)
{
         for (int i=1;i<Frames.length;i++)
                if ((Frames[i].Content!=null) && (Frames[i].Content instanceof IDPanel))
                        if ( ((IDPanel)Frames[i].Content).Status()==PS_UPDATE)
                                                return true;
                
                return false;
}

/**
 * Same scan as IsFormUpdated, but sends PCM_UPDATE to every IDPanel in PS_UPDATE instead of
 * stopping at the first one.
 */
public static void UpdateForm(AFrame[] Frames)
   {
         for (int i=1;i<Frames.length;i++)
                if ((Frames[i].Content!=null) && (Frames[i].Content instanceof IDPanel))
                        if ( ((IDPanel)Frames[i].Content).Status()==PS_UPDATE)                        
                                        ((IDPanel)Frames[i].Content).PanelCommand(Glb.PCM_UPDATE);
   }

/**
 * No entry or a negative value gives false, and 0 or more gives true. Stored values must be
 * Integer, or the cast throws ClassCastException.
 */
public static boolean CheckFrmRole(String ID, HashMap RoleBuf)
{
  Integer i = (Integer)RoleBuf.get(ID);
  if (i == null) return false;
  return i.intValue() >= 0;
}


}
