/*
 * Collects the integer codes shared across the package: enumerations for devices, data types,
 * colors, fonts, borders, alignment, controls, aggregates, paper and sections, and flag bits for
 * visual, book, box, report, section and span options. Alongside them are stateless static
 * helpers. ClassDT folds a detailed DT_* type into a broader DTC_* class, and GetADOSize and
 * GetOLEType map the same DT_* code to a size and to a type number. SetArraySize grows or trims a
 * list to an exact length. The helpers share no state and can be called in any order. Different
 * groups reuse the same numbers, so a value only has meaning together with the group it was taken
 * from.
 */
package com.melretor.idre;

import java.util.ArrayList;

/**
 * Every member is static and no field belongs to an instance, so all access goes through the class
 * name.
 */
public final class IDREGlb
{

  /**
   * Same value as Integer.MAX_VALUE; GetADOSize returns it for DT_DOC_TEXT and DT_DOC_OLE instead
   * of the length the caller passes.
   */
  public static final int INT_MAX                    = 0x7fffffff;

  public static final int CLR_NONE                   = -1;
  /**
   * IMDB_CURSOR shares the value 0x000a with DT_DOC_OLE, so comparing a code against both groups
   * gives a false match.
   */
  public static final int IMDB_CURSOR                = 0x000a;

  /**
   * These start at 0, while the VISALN_* alignment codes start at 1, so the two sets cannot be
   * swapped for each other.
   */
  public static final int DT_LEFT                    = 0;
  public static final int DT_CENTER                  = 1;
  public static final int DT_RIGHT                   = 2;

  /**
   * PRN_NONE through PRN_PDF carry the same values 0 to 3 as DEV_NONE through DEV_PDF, name for
   * name; PRN_ABCPDF (4) has no DEV_* counterpart.
   */
  public static final int PRN_NONE                   = 0x0000;
  public static final int PRN_SCREEN                 = 0x0001;
  public static final int PRN_PRINTER                = 0x0002;
  public static final int PRN_PDF                    = 0x0003;
  public static final int PRN_ABCPDF                 = 0x0004;

  public static final int DEV_NONE                   = 0;
  public static final int DEV_SCREEN                 = 1;
  public static final int DEV_PRINTER                = 2;
  public static final int DEV_PDF                    = 3;

  /**
   * One-based selectors in left, top, width, height order, whereas RPTBOX_RECTI_* are zero-based;
   * mixing them shifts every field by one.
   */
  public static final int RECT_LEFT                  = 1;
  public static final int RECT_TOP                   = 2;
  public static final int RECT_WIDTH                 = 3;
  public static final int RECT_HEIGHT                = 4;

  /**
   * Results of ClassDT; their numbering is independent of the DT_* codes, for example DT_CHAR (5)
   * maps to DTC_CHAR (2).
   */
  public static final int DTC_NONE                   = 0x0000;
  public static final int DTC_NUMBER                 = 0x0001;
  public static final int DTC_CHAR                   = 0x0002;
  public static final int DTC_DATE                   = 0x0003;
  public static final int DTC_DOC                    = 0x0004;
  public static final int DTC_BOOL                   = 0x0005;
  public static final int DTC_OBJECT                 = 0x0006;

  /**
   * Declaration order is not numeric order: DT_CHAR_FIXED is 0x000c and DT_OBJECT 0x000d, both
   * after DT_BOOLEAN 0x000b, so the codes fill 0 to 13 with no gap and any range test must reach
   * 13.
   */
  public static final int DT_UNSPEC                  = 0x0000;
  public static final int DT_NUM_INTEGER             = 0x0001;
  public static final int DT_NUM_FLOAT               = 0x0002;
  public static final int DT_NUM_FIXED               = 0x0003;
  public static final int DT_NUM_CURRENCY            = 0x0004;
  public static final int DT_CHAR                    = 0x0005;
  public static final int DT_CHAR_FIXED              = 0x000c;
  public static final int DT_DATE                    = 0x0006;
  public static final int DT_TIME                    = 0x0007;
  public static final int DT_DATETIME                = 0x0008;
  public static final int DT_DOC_TEXT                = 0x0009;
  public static final int DT_DOC_OLE                 = 0x000a;
  public static final int DT_BOOLEAN                 = 0x000b;
  public static final int DT_OBJECT                  = 0x000d;

  /**
   * Base for the PR_VIS_* numbers below, which add offsets 0 to 6 and so run 32 to 38;
   * PR_SPAN_DOMAIN is also 32, the same number as PR_VIS_COLORS.
   */
  public static final int PR_USER                    = 32;

  /**
   * RSZ_* and STRTC_* begin at 1, so 0 is not a member of either set.
   */
  public static final int RSZ_NONE                   = 0x0001;
  public static final int RSZ_MOVE                   = 0x0002;
  public static final int RSZ_STRETCH                = 0x0003;

  public static final int STRTC_AUTO                 = 0x0001;
  public static final int STRTC_NONE                 = 0x0002;
  public static final int STRTC_FILL                 = 0x0003;
  public static final int STRTC_ENLARGE              = 0x0004;
  public static final int STRTC_CROP                 = 0x0005;

  /**
   * Powers of two, so they combine with OR and are tested with AND: BCM_PRINT | BCM_CSV is 5, and
   * 5 & BCM_NAVIGATION is 0.
   */
  public static final int BCM_PRINT                  = 1;
  public static final int BCM_NAVIGATION             = 2;
  public static final int BCM_CSV                    = 4;

  public static final int PR_VIS_COLORS              = PR_USER;
  public static final int PR_VIS_FONTS               = PR_USER + 1;
  public static final int PR_VIS_BORDER              = PR_USER + 2;
  public static final int PR_VIS_OFFSET              = PR_USER + 3;
  public static final int PR_VIS_MASK                = PR_USER + 4;
  public static final int PR_VIS_CONTROL             = PR_USER + 5;
  public static final int PR_VIS_ALIGN               = PR_USER + 6;

  /**
   * One bit each, bits 16 to 23 (0x00010000 to 0x00800000), combined with OR into a flag word;
   * none of them touches the low 16 bits.
   */
  public static final int FL_VIS_PASSWORD            = 0x00010000;
  public static final int FL_VIS_SHOWVALUE           = 0x00020000;
  public static final int FL_VIS_SHOWDESCR           = 0x00040000;
  public static final int FL_VIS_SHOWIMAGE           = 0x00080000;
  public static final int FL_VIS_PREVFORM            = 0x00100000;
  public static final int FL_VIS_HYPERLINK           = 0x00200000;
  public static final int FL_VIS_EMBEDFONT           = 0x00400000;
  public static final int FL_VIS_UNICODE             = 0x00800000;

  /**
   * Consecutive selectors 1 to 17 naming which color slot is meant, not color values.
   */
  public static final int VISCLR_FOREVALUE           = 1;
  public static final int VISCLR_FOREHEAD            = 2;
  public static final int VISCLR_FOREGROUP           = 3;
  public static final int VISCLR_BACKVALUE           = 4;
  public static final int VISCLR_ALTVALUE            = 5;
  public static final int VISCLR_BACKPANEL           = 6;
  public static final int VISCLR_BACKHEAD            = 7;
  public static final int VISCLR_BACKGROUP           = 8;
  public static final int VISCLR_HILIGHT             = 9;
  public static final int VISCLR_EDITING             = 10;
  public static final int VISCLR_BORDERS             = 11;
  public static final int VISCLR_BACKGRPFORM         = 12;
  public static final int VISCLR_FOREGRPFORM         = 13;
  public static final int VISCLR_BACKQBE             = 14;
  public static final int VISCLR_BACKREADONLY        = 15;
  public static final int VISCLR_HILIGHTREADONLY     = 16;
  public static final int VISCLR_BACKHEADFRM         = 17;

  /**
   * Font slot selectors; like most VIS* groups they start at 1.
   */
  public static final int VISFNT_VALUE               = 1;
  public static final int VISFNT_HEAD                = 2;
  public static final int VISFNT_GROUP               = 3;

  /**
   * Border styles 1 to 9; VISBRD_NONE is 1, not 0.
   */
  public static final int VISBRD_NONE                = 1;
  public static final int VISBRD_HORIZ               = 2;
  public static final int VISBRD_VERT                = 3;
  public static final int VISBRD_FRAME               = 4;
  public static final int VISBRD_SUNKEN              = 5;
  public static final int VISBRD_RAISED              = 6;
  public static final int VISBRD_ETCHED              = 7;
  public static final int VISBRD_BUMP                = 8;
  public static final int VISBRD_CUSTOM              = 9;

  /**
   * Selects which element a border setting applies to, numbered 1 to 6.
   */
  public static final int VISBDI_VALUE               = 0x0001;
  public static final int VISBDI_HEAD                = 0x0002;
  public static final int VISBDI_GROUP               = 0x0003;
  public static final int VISBDI_HDRFORM             = 0x0004;
  public static final int VISBDI_GRPFORM             = 0x0005;
  public static final int VISBDI_VALFORM             = 0x0006;

  /**
   * Sides numbered clockwise from the top: top 1, right 2, bottom 3, left 4.
   */
  public static final int VISCBOR_TOP                = 0x0001;
  public static final int VISCBOR_RIGHT              = 0x0002;
  public static final int VISCBOR_BOTTOM             = 0x0003;
  public static final int VISCBOR_LEFT               = 0x0004;

  public static final int VISCTYP_SOLID              = 1;
  public static final int VISCTYP_DOTTED             = 2;
  public static final int VISCTYP_DASHED             = 3;
  public static final int VISCTYP_DOUBLE             = 4;

  public static final int VISGRADDIR_NONE            = 0x0001;
  public static final int VISGRADDIR_HORIZ           = 0x0002;
  public static final int VISGRADDIR_VERT            = 0x0003;

  /**
   * Horizontal alignment codes 1 to 5, with VISALN_AUTO first.
   */
  public static final int VISALN_AUTO                = 0x0001;
  public static final int VISALN_SX                  = 0x0002;
  public static final int VISALN_CX                  = 0x0003;
  public static final int VISALN_DX                  = 0x0004;
  public static final int VISALN_JX                  = 0x0005;

  public static final int VISVALN_TOP                = 1;
  public static final int VISVALN_CENTER             = 2;
  public static final int VISVALN_BOTTOM             = 3;

  public static final int VISALI_VALUE               = 1;
  public static final int VISALI_HDRLIST             = 2;
  public static final int VISALI_HDRFORM             = 3;

  public static final int VISCTRL_AUTO               = 1;
  public static final int VISCTRL_EDIT               = 2;
  public static final int VISCTRL_COMBO              = 3;
  public static final int VISCTRL_CHECK              = 4;
  public static final int VISCTRL_OPTION             = 5;
  public static final int VISCTRL_BUTTON             = 6;
  public static final int VISCTRL_HTMLEDIT           = 7;

  /**
   * AGGR_REC is 0 and the rest run consecutively to AGGR_DSUM (8).
   */
  public static final int AGGR_REC                   = 0;
  public static final int AGGR_SUM                   = 1;
  public static final int AGGR_AVE                   = 2;
  public static final int AGGR_VAR                   = 3;
  public static final int AGGR_DEV                   = 4;
  public static final int AGGR_CNT                   = 5;
  public static final int AGGR_MIN                   = 6;
  public static final int AGGR_MAX                   = 7;
  public static final int AGGR_DSUM                  = 8;

  /**
   * FRM_NONE is 0; the other four run 1 to 4.
   */
  public static final int FRM_NONE                   = 0;
  public static final int FRM_SECTION                = 1;
  public static final int FRM_PAGE                   = 2;
  public static final int FRM_SECTION_PERM           = 3;
  public static final int FRM_SECTION_AFT            = 4;

  /**
   * OBJ_UNKNOWN is -1 so that an unset kind stays distinct from OBJ_BOOK, which is 0.
   */
  public static final int OBJ_UNKNOWN                = -1;
  public static final int OBJ_BOOK                   = 0;
  public static final int OBJ_MASTRO                 = 1;
  public static final int OBJ_RPTBOX                 = 2;
  public static final int OBJ_RPTSPAN                = 3;
  public static final int OBJ_REPORT                 = 4;
  public static final int OBJ_SECTION                = 5;

  /**
   * Distinct bits, so an object both enabled and visible carries 3.
   */
  public static final int OBJ_ENABLED                = 1;
  public static final int OBJ_VISIBLE                = 2;

  public static final int WEBVALID_NONE              = 0;
  public static final int WEBVALID_STRICT            = 1;

  public static final int BRWCLS_IENORMAL            = 0;
  public static final int BRWCLS_IESTRICT            = 1;
  public static final int BRWCLS_FIREFOX             = 2;

  public static final int BOOKUM_MM                  = 1;
  public static final int BOOKUM_INCH                = 2;

  /**
   * Bits 20 and 21, the same values as FL_VIS_PREVFORM and FL_VIS_HYPERLINK, so they are read only
   * against the book's own flag word.
   */
  public static final int FL_BOOK_PRECOUNT           = 0x00100000;
  public static final int FL_BOOK_HIDEBORD           = 0x00200000;

  /**
   * Paper codes 1 to 16, with MASTRO_PT_CUSTOM as 1.
   */
  public static final int MASTRO_PT_CUSTOM           = 1;
  public static final int MASTRO_PT_A3               = 2;
  public static final int MASTRO_PT_A4               = 3;
  public static final int MASTRO_PT_A5               = 4;
  public static final int MASTRO_PT_LETTER           = 5;
  public static final int MASTRO_PT_LEGAL            = 6;
  public static final int MASTRO_PT_EXECUTIVE        = 7;
  public static final int MASTRO_PT_FANFOLD_US       = 8;
  public static final int MASTRO_PT_FANFOLD_GER      = 9;
  public static final int MASTRO_PT_B5               = 10;
  public static final int MASTRO_PT_ENVELOPE10       = 11;
  public static final int MASTRO_PT_ENVELOPEDL       = 12;
  public static final int MASTRO_PT_ENVELOPEC5       = 13;
  public static final int MASTRO_PT_ENVELOPEB5       = 14;
  public static final int MASTRO_PT_ENVELOPEMONARCH  = 15;
  public static final int MASTRO_PT_ENVELOPEITALY    = 16;

  public static final int MASTRO_OR_PORTRAIT         = 1;
  public static final int MASTRO_OR_LANDSCAPE        = 2;

  public static final int MASTRO_FM_NONE             = 1;
  public static final int MASTRO_FM_WIDTH            = 2;
  public static final int MASTRO_FM_PAGE             = 3;

  /**
   * Eleven consecutive single bits, 16 to 26, combined with OR into a box flag word.
   */
  public static final int FL_RPTBOX_VISIBLE          = 0x00010000;
  public static final int FL_RPTBOX_TOPREVIEW        = 0x00020000;
  public static final int FL_RPTBOX_TOPRINT          = 0x00040000;
  public static final int FL_RPTBOX_KEEPTOGETHER     = 0x00080000;
  public static final int FL_RPTBOX_CLOSEBORDER      = 0x00100000;
  public static final int FL_RPTBOX_OMITZERO         = 0x00200000;
  public static final int FL_RPTBOX_OMITDUPL         = 0x00400000;
  public static final int FL_RPTBOX_CANDRAG          = 0x00800000;
  public static final int FL_RPTBOX_CANDROP          = 0x01000000;
  public static final int FL_RPTBOX_CANTRANS         = 0x02000000;
  public static final int FL_RPTBOX_CANSCROLL        = 0x04000000;

  /**
   * Powers of two from 1 to 32; allowing resize in both directions is BOXVISPROP_RESW |
   * BOXVISPROP_RESH = 3.
   */
  public static final int BOXVISPROP_RESW            = 1;
  public static final int BOXVISPROP_RESH            = 2;
  public static final int BOXVISPROP_MOVEX           = 4;
  public static final int BOXVISPROP_MOVEY           = 8;
  public static final int BOXVISPROP_CANCELMOVE      = 16;
  public static final int BOXVISPROP_HYPERLINK       = 32;

  /**
   * Zero-based positions in x, y, width, height order.
   */
  public static final int RPTBOX_RECTI_X             = 0;
  public static final int RPTBOX_RECTI_Y             = 1;
  public static final int RPTBOX_RECTI_WIDTH         = 2;
  public static final int RPTBOX_RECTI_HEIGHT        = 3;

  /**
   * Bits 16 to 18 of a report flag word.
   */
  public static final int FL_REPORT_HIDEIFEMPTY      = 0x00010000;
  public static final int FL_REPORT_VISIBLE          = 0x00020000;
  public static final int FL_REPORT_ANYPAGE          = 0x00040000;

  /**
   * Eleven single bits, 16 to 26, the same bit range as FL_RPTBOX_*.
   */
  public static final int FL_SECT_VISIBLE            = 0x00010000;
  public static final int FL_SECT_NEWPGAFTER         = 0x00020000;
  public static final int FL_SECT_NEWPGBEFORE        = 0x00040000;
  public static final int FL_SECT_KEEPTOGETHER       = 0x00080000;
  public static final int FL_SECT_KEEPNEXT           = 0x00100000;
  public static final int FL_SECT_HIDEEMPTY          = 0x00200000;
  public static final int FL_SECT_VERTICAL           = 0x00400000;
  public static final int FL_SECT_SHOWCHILD          = 0x00800000;
  public static final int FL_SECT_OVERLAY            = 0x01000000;
  public static final int FL_SECT_SHOWNEWPAGE        = 0x02000000;
  public static final int FL_SECT_SHOWBOTTOMBOX      = 0x04000000;

  /**
   * Each header and its footer sum to 8 around SECT_DETAIL (4): report 1 and 7, page 2 and 6,
   * group 3 and 5.
   */
  public static final int SECT_REPORTHEADER          = 0x0001;
  public static final int SECT_PAGEHEADER            = 0x0002;
  public static final int SECT_GROUPHEADER           = 0x0003;
  public static final int SECT_DETAIL                = 0x0004;
  public static final int SECT_GROUPFOOTER           = 0x0005;
  public static final int SECT_PAGEFOOTER            = 0x0006;
  public static final int SECT_REPORTFOOTER          = 0x0007;

  public static final int PR_SPAN_DOMAIN             = 32;

  /**
   * Bits 28 to 30; all three together make 0x70000000, which stays below the sign bit, so a
   * combined value is still positive.
   */
  public static final int FL_RPTSPAN_VISIBLE         = 0x10000000;
  public static final int FL_RPTSPAN_ENABLED         = 0x20000000;
  public static final int FL_RPTSPAN_ACTIVE          = 0x40000000;

  /**
   * A pure lookup from a detailed DT_* code to its DTC_* class, for example DT_NUM_CURRENCY to
   * DTC_NUMBER and DT_TIME to DTC_DATE.
   */
  public static final int ClassDT(final int DataType)
  {
    switch (DataType)
    {
    case DT_UNSPEC:
      return DTC_NONE;
    case DT_NUM_INTEGER:
    case DT_NUM_FLOAT:
    case DT_NUM_FIXED:
    case DT_NUM_CURRENCY:
      return DTC_NUMBER;
    case DT_CHAR:
    case DT_CHAR_FIXED:
    // DT_DOC_TEXT counts as character data here rather than as DTC_DOC.
    case DT_DOC_TEXT:
      return DTC_CHAR;
    case DT_DATE:
    case DT_TIME:
    case DT_DATETIME:
      return DTC_DATE;
    case DT_BOOLEAN:
      return DTC_BOOL;
    // DT_DOC_OLE is the only code that yields DTC_DOC.
    case DT_DOC_OLE:
      return DTC_DOC;
    case DT_OBJECT:
      return DTC_OBJECT;
    // Any unknown code gives DTC_NONE, the same as DT_UNSPEC, so the caller cannot tell the two
    // cases apart.
    default:
      return DTC_NONE;
    }
  }

  /**
   * Returns a size for a DT_* type from the caller's maximum length: numeric types are capped,
   * character and date types pass the length through, and the two document types return INT_MAX.
   */
  public static final int GetADOSize(final int DataType, final int MaxLength)
  {
    switch (DataType)
    {
    case DT_UNSPEC:
      return 0;
    case DT_NUM_INTEGER:
    case DT_NUM_FLOAT:
    case DT_NUM_FIXED:
    case DT_NUM_CURRENCY:
      // Equivalent to Math.min(MaxLength, 28): 12 gives 12, 28 gives 28, 29 and 40 give 28.
      return (MaxLength < 29) ? MaxLength : 28;

    // Date and time types keep MaxLength unchanged, like the character types.
    case DT_CHAR:
    case DT_DATE:
    case DT_TIME:
    case DT_DATETIME:
    case DT_CHAR_FIXED:
      return MaxLength;

    case DT_DOC_TEXT:
    case DT_DOC_OLE:
      // Ignores MaxLength entirely for both document types.
      return INT_MAX;

    // DT_BOOLEAN and DT_OBJECT have no case of their own and end up here with 0.
    default:
      return 0;
    }
  }

  /**
   * Maps a DT_* code to a small number from 0 to 5; several types share a number, and DT_DOC_OLE,
   * DT_OBJECT and unknown codes all give 0, the same as DT_UNSPEC.
   */
  public static final int GetOLEType(final int DataType)
  {
    switch (DataType)
    {
    case DT_UNSPEC:
      return 0;
    case DT_NUM_INTEGER:
    // DT_BOOLEAN shares its result with DT_NUM_INTEGER.
    case DT_BOOLEAN:
      return 1;
    case DT_NUM_FLOAT:
      return 2;
    case DT_NUM_FIXED:
    case DT_NUM_CURRENCY:
      return 4;
    case DT_DATE:
    case DT_TIME:
    case DT_DATETIME:
      return 3;
    case DT_CHAR:
    case DT_CHAR_FIXED:
    case DT_DOC_TEXT:
      return 5;
    default:
      return 0;
    }
  }

  /**
   * Forces the list to exactly NewSize elements, keeping the elements below that index in place;
   * NewSize is expected to be zero or more.
   */
  public static final void SetArraySize(final ArrayList Arr, final int NewSize)
  {
    // Leaves the list untouched when it already has the requested length.
    if (NewSize == Arr.size())
      return;
    // Only reserves space; when shrinking it has no effect.
    Arr.ensureCapacity(NewSize);
    // Shrinks by dropping elements from the end: a size 5 list cut to 3 loses indexes 4 and 3.
    // Growing appends nulls instead: size 2 raised to 4 gains nulls at indexes 2 and 3, so readers
    // must allow for null slots.
    if (NewSize < Arr.size())
      for (int i = Arr.size(); i > NewSize; i--)
        Arr.remove(Arr.size() - 1);
    else
      for (int i = Arr.size(); i < NewSize; i++)
        Arr.add(null);
  }

}
