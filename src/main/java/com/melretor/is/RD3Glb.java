/*
 * Holds integer constants for the rest of the program: bit flags for event kinds and key sets, a
 * small set of border values, and many groups of property numbers, each group marked by a shared
 * name prefix. The class has no methods and no state, so callers just read the values. Within each
 * property group the numbers run consecutively, and most groups end in a MAXPROP or MAXPROPS entry
 * one past the highest number, which can size an array with one slot per entry. Numbers in
 * different groups overlap, so a bare int does not say which group it comes from.
 */
package com.melretor.is;

/**
 * Every field is a public static final int with a constant initializer, so Java copies the value
 * into each class that uses it at compile time; after changing a value, every class that reads it
 * must be recompiled or it keeps the old number.
 */
public class RD3Glb
{
	/**
	 * The four EVENT_ bases are distinct powers of two (1, 2, 4, 8), so they occupy separate bits
	 * and can be combined with | and tested with & without interfering.
	 */
	public static final	int	EVENT_CLIENTSIDE		= 0x01;
	public static final	int	EVENT_SERVERSIDE		= 0x02;
	public static final	int	EVENT_IMMEDIATE		= 0x04;
	public static final	int	EVENT_BLOCKING		= 0x08;
	/**
	 * ORs all four base bits: 0x01 | 0x02 | 0x04 | 0x08 = 0x0F = 15, so a test such as (flags &
	 * EVENT_BLOCKING) != 0 is true for this value.
	 */
	public static final	int	EVENT_URGENT		= EVENT_CLIENTSIDE | EVENT_SERVERSIDE | EVENT_IMMEDIATE | EVENT_BLOCKING;
	/**
	 * Equals 0x07, which is EVENT_URGENT without the EVENT_BLOCKING bit, so a blocking test on
	 * this value gives false while an immediate test gives true.
	 */
	public static final	int	EVENT_ACTIVE		= EVENT_CLIENTSIDE | EVENT_SERVERSIDE | EVENT_IMMEDIATE;
	/**
	 * Equals 0x03, the client and server bits only; each composite contains the one below it (0x03
	 * inside 0x07 inside 0x0F), and the EVENT_IMMEDIATE bit alone tells this value apart from
	 * EVENT_ACTIVE.
	 */
	public static final	int	EVENT_DEFERRED		= EVENT_CLIENTSIDE | EVENT_SERVERSIDE;

	/**
	 * The BORDER_ values are not separate bits: BORDER_THICK (3) equals BORDER_NONE | BORDER_THIN,
	 * so a border value has to be compared with == and not tested with &.
	 */
	public static final	int	BORDER_NONE		= 0x01;
	public static final	int	BORDER_THIN		= 0x02;
	/**
	 * BORDER_THICK is the highest border value, and the group has no count entry.
	 */
	public static final	int	BORDER_THICK		= 0x03;

	/**
	 * The KEYS_ values are powers of two like the EVENT_ bases, so several key sets can be
	 * combined in one int; all three together give 0x01 | 0x02 | 0x04 = 7.
	 */
	public static final	int	KEYS_ENTERESC		= 0x01;
	public static final	int	KEYS_MOVEMENT		= 0x02;
	public static final	int	KEYS_ALPHANUMERICAL	= 0x04;

	/**
	 * The WEP_ group starts at zero and runs without gaps up to WEP_RTCRESET (0x1B = 27).
	 */
	public static final	int	WEP_CAPTION		= 0x00;
	public static final	int	WEP_REFRESHINT		= 0x01;
	public static final	int	WEP_WIDGETMODE		= 0x02;
	public static final	int	WEP_ACTIVEFORM		= 0x03;
	public static final	int	WEP_USEDECIMALDOT	= 0x04;
	public static final	int	WEP_WELCOME		= 0x05;
	public static final	int	WEP_DEBUGTYPE		= 0x06;
	public static final	int	WEP_HELPFILE		= 0x07;
	public static final	int	WEP_IMAGE		= 0x08;
	public static final	int	WEP_CMDPROMPT		= 0x09;
	public static final	int	WEP_PROGRESSFILE	= 0x0A;
	public static final	int	WEP_ENTRYPOINT		= 0x0B;
	public static final	int	WEP_ENABLEGFX		= 0x0C;
	public static final	int	WEP_MENUTYPE		= 0x0D;
	public static final	int	WEP_ENABLESND		= 0x0E;
	public static final	int	WEP_SHOWLOGOFF		= 0x0F;
	public static final	int	WEP_REFRESHLOC		= 0x10;
	public static final	int	WEP_MENUWIDTH		= 0x11;
	public static final	int	WEP_ACCENTCOLOR		= 0x12;
	public static final	int	WEP_DEVICEMOTION	= 0x13;
	public static final	int	WEP_VISPROP		= 0x14;
	public static final	int	WEP_SECCOLOR		= 0x15;
	public static final	int	WEP_DANGERCOLOR		= 0x16;
	public static final	int	WEP_LIGHTCOLOR		= 0x17;
	public static final	int	WEP_DARKCOLOR		= 0x18;
	public static final	int	WEP_BRIGHTCOLOR		= 0x19;
	public static final	int	WEP_VIBRANTCOLOR	= 0x1A;
	public static final	int	WEP_RTCRESET		= 0x1B;
	/**
	 * 0x1C = 28 is one past WEP_RTCRESET, so it equals the number of WEP_ entries from 0 to 27; a
	 * new entry should take 0x1C, and this count should then rise to 0x1D so that the two do not
	 * share a value.
	 */
	public static final	int	WEP_MAXPROP		= 0x1C;

	/**
	 * The VIS_ numbers run from zero, and the same values reappear in other groups, so VIS_FLAGS
	 * (3) is numerically equal to WEP_ACTIVEFORM and FRM_DOCKED.
	 */
	public static final	int	VIS_CONTROLTYPE		= 0x00;
	public static final	int	VIS_MASK		= 0x01;
	public static final	int	VIS_ROWOFFSET		= 0x02;
	public static final	int	VIS_FLAGS		= 0x03;
	public static final	int	VIS_LETTERSPACING	= 0x04;
	public static final	int	VIS_WORDSPACING		= 0x05;
	public static final	int	VIS_HORIZONTALSCALE	= 0x06;
	public static final	int	VIS_DERIVED		= 0x07;
	public static final	int	VIS_CURSOR		= 0x08;
	public static final	int	VIS_HEADOFFSET		= 0x09;
	public static final	int	VIS_CLASSNAME		= 0x0A;
	public static final	int	VIS_CLASSHEADER		= 0x0B;
	/**
	 * 0x0C = 12 follows VIS_CLASSHEADER (11), giving twelve slots for the entries 0 to 11.
	 */
	public static final	int	VIS_MAXPROP		= 0x0C;

	/**
	 * The CMH_ group has a single entry at zero.
	 */
	public static final int	CMH_SUPPRMENU		= 0x00;
	/**
	 * With one entry at 0, the count is 1.
	 */
	public static final int CMH_MAXPROP			= 0x01;


	/**
	 * The CMD_ group runs from 0 to CMD_CLASS (0x19); some entries have spacing that is not
	 * aligned like the lines around them, but the numbers stay consecutive.
	 */
	public static final int CMD_IDXFORM			= 0x00;
	public static final int CMD_CAPTION			= 0x01;
	public static final int CMD_TOOLTIP			= 0x02;
	public static final int CMD_IDX				= 0x03;
	public static final int CMD_EXPANDED		= 0x04;
	public static final int CMD_LEVEL			= 0x05;
	public static final int CMD_ISMENU			= 0x06;
	public static final int CMD_ISTOOLBAR		= 0x07;
	public static final int CMD_SHOWNAMES		= 0x08;
	public static final int CMD_REQUIRECONFIRMATION = 0x09;
	public static final int CMD_TOOLNAME		= 0x0A;
	public static final int CMD_IMAGE			= 0x0B;
	public static final int CMD_CONFIRMTEXT		= 0x0C;
	public static final int CMD_ENABLED			= 0x0D;
	public static final int CMD_VISIBLE			= 0x0E;
	public static final int CMD_TOOLCONT		= 0x0F;
	public static final int CMD_FKNUM			= 0x10;
	public static final int CMD_CMDCODE			= 0x11;
	public static final int CMD_WIDTH			= 0x12;
	public static final int CMD_TOOLHL			= 0x13;
	public static final int CMD_ACCELL			= 0x14;
	public static final int CMD_FORMLIST		= 0x15;
	public static final int CMD_CANDRAG			= 0x16;
	public static final int CMD_CANDROP 		= 0x17;
	public static final int CMD_BADGE			= 0x18;
	public static final int CMD_CLASS 			= 0x19;
	/**
	 * 0x1A = 26 is one past CMD_CLASS (25), so an array of this length has a slot for each CMD_
	 * entry.
	 */
	public static final int CMD_MAXPROP			= 0x1A;

	/**
	 * The IND_ group runs from zero with no gaps up to IND_ALIGN (8).
	 */
	public static final	int	IND_IDXFORM		= 0x00;
	public static final	int	IND_WIDTH		= 0x01;
	public static final	int	IND_TOOLTIP		= 0x02;
	public static final	int	IND_STYLE		= 0x03;
	public static final	int	IND_ENABLED		= 0x04;
	public static final	int	IND_VISIBLE		= 0x05;
	public static final	int	IND_TEXT		= 0x06;
	public static final	int	IND_IMAGE		= 0x07;
	public static final	int	IND_ALIGN		= 0x08;
	/**
	 * 9 is one past IND_ALIGN, matching the nine IND_ entries.
	 */
	public static final	int	IND_MAXPROP		= 0x09;

	/**
	 * The TIM_ group holds four consecutive numbers starting at zero.
	 */
	public static final	int	TIM_IDXFORM		= 0x00;
	public static final	int	TIM_NUMTICKS	= 0x01;
	public static final	int	TIM_INTERVAL	= 0x02;
	public static final	int	TIM_ENABLED		= 0x03;
	/**
	 * 4 equals the number of TIM_ entries, 0 through 3.
	 */
	public static final	int	TIM_MAXPROP		= 0x04;

	/**
	 * The FRM_ group runs from zero to FRM_RELATEPOS (0x17 = 23), and the lines from 0x0F onward
	 * use different spacing but continue the same sequence.
	 */
	public static final	int	FRM_IDXFORM		= 0x00;
	public static final	int	FRM_CAPTION		= 0x01;
	public static final	int	FRM_MODAL		= 0x02;
	public static final	int	FRM_DOCKED		= 0x03;
	public static final	int	FRM_DOCKTYPE	= 0x04;
	public static final	int	FRM_VISIBLE		= 0x05;
	public static final	int	FRM_TOOLBARPOS	= 0x06;
	public static final	int	FRM_WINSTATE	= 0x07;
	public static final	int	FRM_FORMLEFT	= 0x08;
	public static final	int	FRM_FORMTOP		= 0x09;
	public static final	int	FRM_FORMWIDTH	= 0x0A;
	public static final	int	FRM_FORMHEIGHT	= 0x0B;
	public static final	int	FRM_RESMODEW	= 0x0C;
	public static final	int	FRM_RESMODEH	= 0x0D;
	public static final	int	FRM_PREVIEW		= 0x0E;
	public static final int	FRM_BORDERTYPE	= 0x0F;
	public static final int FRM_VISPROP		= 0x10;
	public static final int FRM_IMAGE		= 0x11;
	public static final int FRM_WEBCAPTION	= 0x12;
	public static final int FRM_BACKBUTTXT	= 0x13;
	public static final int FRM_CLOSEONSEL	= 0x14;
	public static final int FRM_CLASSNAME	= 0x15;
	public static final int FRM_RELATEDTO	= 0x16;
	public static final int FRM_RELATEPOS	= 0x17;
	/**
	 * 0x18 = 24 is one past FRM_RELATEPOS, the count of the entries 0 to 23.
	 */
	public static final int FRM_MAXPROP		= 0x18;

	/**
	 * The AFR_ group starts at zero with AFR_CAPTION and runs to AFR_CLASSNAME (0x0F).
	 */
	public static final int AFR_CAPTION		= 0x00;
	public static final int AFR_VERTICAL	= 0x01;
	public static final int AFR_WIDTH		= 0x02;
	public static final int AFR_HEIGHT		= 0x03;
	public static final int AFR_MINWIDTH	= 0x04;
	public static final int AFR_MINHEIGHT	= 0x05;
	public static final int AFR_MAXWIDTH	= 0x06;
	public static final int AFR_MAXHEIGHT	= 0x07;
	public static final int AFR_FRHIDDEN	= 0x08;
	public static final int AFR_USESMALLICON= 0x09;
	public static final int AFR_CHILD1		= 0x0A;
	public static final int AFR_CHILD2		= 0x0B;
	public static final int AFR_FRBORDER	= 0x0C;
	public static final int AFR_ORGWIDTH	= 0x0D;
	public static final int AFR_ORGHEIGHT	= 0x0E;
	public static final int AFR_CLASSNAME   = 0x0F;
	/**
	 * 0x10 = 16 follows AFR_CLASSNAME (15), covering the 16 entries from 0 to 15.
	 */
	public static final int AFR_MAXPROP		= 0x10;

	/**
	 * Unlike most groups, WFR_ starts at 1, so no WFR_ name has the value 0.
	 */
	public static final int WFR_VISIBLE		= 0x01;
	public static final int WFR_COLLAPSED	= 0x02;
	public static final int WFR_COLLAPSABLE = 0x03;
	public static final int WFR_LOCKED      = 0x04;
	public static final int WFR_LOCKABLE    = 0x05;
	public static final int WFR_IMAGE       = 0x06;
    public static final int WFR_SHOWSCROLLBAR   = 0x07;
    public static final int WFR_DRAG            = 0x08;
    public static final int WFR_DROP            = 0x09;
    /**
     * 0x0A = 10 is one past WFR_DROP (9), but because numbering starts at 1 there are nine named
     * entries, and an array of this length has an unnamed slot at 0.
     */
    public static final int WFR_MAXPROPS			= 0x0A;



	/**
	 * The PAN_ group is one of the two largest, running from PAN_PANELMODE at 0 to PAN_FLUIDPANEL
	 * at 0x39 without gaps.
	 */
	public static final	int	PAN_PANELMODE			= 0x00;
	public static final	int	PAN_STATUS				= 0x01;
	public static final	int	PAN_NUMROWS				= 0x02;
	public static final	int	PAN_MAXHROW				= 0x03;
	public static final	int	PAN_PANELPAGE			= 0x04;
	public static final	int	PAN_HEADERSIZE			= 0x05;
	public static final	int	PAN_SHOWROWSELECTOR		= 0x06;
	public static final	int	PAN_SHOWMULTIPLESEL		= 0x07;
	public static final	int	PAN_ENABLEMULTIPLESEL	= 0x08;
	public static final	int	PAN_DYNAMICROWS			= 0x09;
	public static final	int	PAN_DYNAMICHEIGHT		= 0x0A;
	public static final	int	PAN_HASSCROLLBAR		= 0x0B;
	public static final	int	PAN_HASLIST				= 0x0C;
	public static final	int	PAN_HASFORM				= 0x0D;
	public static final	int	PAN_CANUPDATE			= 0x0E;
	public static final	int	PAN_CANDELETE			= 0x0F;
	public static final	int	PAN_CANINSERT			= 0x10;
	public static final	int	PAN_CANSEARCH			= 0x11;
	public static final	int	PAN_CANSORT				= 0x12;
	public static final	int	PAN_LISTLEFT			= 0x13;
	public static final	int	PAN_LISTTOP				= 0x14;
	public static final	int	PAN_LISTWIDTH			= 0x15;
	public static final	int	PAN_LISTHEIGHT			= 0x16;
	public static final	int	PAN_ACTUALROW			= 0x17;
	public static final	int	PAN_VRESMODE			= 0x18;
	public static final	int	PAN_HRESMODE			= 0x19;
	public static final	int	PAN_VISUALSTYLE			= 0x1A;
	public static final	int	PAN_FIXEDCOLS			= 0x1B;
	public static final	int	PAN_QBETIP				= 0x1C;
	public static final	int	PAN_SHOWTOOLBAR			= 0x1D;
	public static final	int	PAN_SHOWSTATUSBAR		= 0x1E;
	public static final	int	PAN_ACTUALPOSITION		= 0x1F;
	public static final	int	PAN_TOTALROWS			= 0x20;
	public static final	int	PAN_ENABLEDCOMMANDS		= 0x21;
	public static final	int	PAN_HASBOOK				= 0x22;
	public static final	int	PAN_MASTER				= 0x23;
	public static final	int	PAN_ADVTAB				= 0x24;
	public static final	int	PAN_ACTIVATERIGHTCLICK	= 0x25;
	public static final	int	PAN_INFOMSG				= 0x26;
	public static final	int	PAN_SINGLEDOC			= 0x27;
	public static final	int	PAN_CONFIRMDEL			= 0x28;
	public static final	int	PAN_CMDBLOCK			= 0x29;
	public static final	int	PAN_REORDERCOLUMN		= 0x2A;
	public static final	int	PAN_RESIZECOLUMN		= 0x2B;
	public static final	int	PAN_SENDGROUPS			= 0x2C;
	public static final	int	PAN_GROUPING			= 0x2D;
	public static final	int	PAN_SHOWGROUPUI			= 0x2E;
	public static final	int	PAN_HLDELETE			= 0x2F;
	public static final	int	PAN_SELALLONLYVIS		= 0x30;
	public static final	int	PAN_TIPONEACHROW		= 0x31;
	public static final	int	PAN_ENABLEINSERTLOCKED	= 0x32;
	public static final	int	PAN_HASDOCTEMPLATE		= 0x33;
	public static final	int	PAN_VISPROP				= 0x34;
	public static final	int	PAN_LOADPOL				= 0x35;
	public static final	int	PAN_PULLREF				= 0x36;
	public static final	int PAN_EXTENABLEDCOMMANDS	= 0x37;
	public static final int PAN_ENLISTQBE			= 0x38;
	public static final int PAN_FLUIDPANEL			= 0x39;
	/**
	 * 0x3A = 58 is one past PAN_FLUIDPANEL (57), so slots 0 to 57 cover every PAN_ entry; a new
	 * entry needs the value 0x3A, and this count then becomes 0x3B.
	 */
	public static final	int	PAN_MAXPROPS			= 0x3A;

	/**
	 * The FLD_ group is the largest, running from FLD_INDEX at 0 to FLD_ROWBREAKBEFORE at 0x50; a
	 * few lines are spaced or tabbed differently but the sequence has no gaps.
	 */
	public static final	int	FLD_INDEX			= 0x00;
	public static final	int	FLD_VISIBLE			= 0x01;
	public static final	int	FLD_ENABLED			= 0x02;
	public static final	int	FLD_VISATTR			= 0x03;
	public static final	int	FLD_LISTLIST		= 0x04;
	public static final	int	FLD_CANACTIVATE		= 0x05;
	public static final	int	FLD_OPTIONAL		= 0x06;
	public static final	int	FLD_IMAGE			= 0x07;
	public static final	int	FLD_HEADER			= 0x08;
	public static final	int	FLD_TOOLTIP			= 0x09;
	public static final	int	FLD_PAGE			= 0x0A;
	public static final	int	FLD_GROUP			= 0x0B;
	public static final	int	FLD_DATATYPE		= 0x0C;
	public static final	int	FLD_MAXLENGTH		= 0x0D;
	public static final	int	FLD_SORTMODE		= 0x0E;
	public static final	int	FLD_INLIST			= 0x0F;
	public static final	int	FLD_LISTHEADER		= 0x10;
	public static final	int	FLD_HDRLIST			= 0x11;
	public static final	int	FLD_HDRLISTABOVE	= 0x12;
	public static final	int	FLD_LISTLEFT		= 0x13;
	public static final	int	FLD_LISTTOP			= 0x14;
	public static final	int	FLD_LISTWIDTH		= 0x15;
	public static final	int	FLD_LISTHEIGHT		= 0x16;
	public static final	int	FLD_LISTNUMROWS		= 0x17;
	public static final	int	FLD_LISTHRESMODE	= 0x18;
	public static final	int	FLD_LISTVRESMODE	= 0x19;
	public static final	int	FLD_LISTHDRSIZE		= 0x1A;
	public static final	int	FLD_INFORM			= 0x1B;
	public static final	int	FLD_FORMHEADER		= 0x1C;
	public static final	int	FLD_HDRFORM			= 0x1D;
	public static final	int	FLD_HDRFORMABOVE	= 0x1E;
	public static final	int	FLD_FORMLEFT		= 0x1F;
	public static final	int	FLD_FORMTOP			= 0x20;
	public static final	int	FLD_FORMWIDTH		= 0x21;
	public static final	int	FLD_FORMHEIGHT		= 0x22;
	public static final	int	FLD_FORMNUMROWS		= 0x23;
	public static final	int	FLD_FORMHRESMODE	= 0x24;
	public static final	int	FLD_FORMVRESMODE	= 0x25;
	public static final	int	FLD_FORMHDRSIZE		= 0x26;
	public static final	int	FLD_IDXPANEL		= 0x27;
	public static final	int	FLD_SUBFRAME		= 0x28;
	public static final	int	FLD_VALUELIST		= 0x29;
	public static final	int FLD_ACTWIDTH		= 0x2A;
	public static final	int	FLD_ACTIMAGE		= 0x2B;
	public static final	int	FLD_TABORDER		= 0x2C;
	public static final	int FLD_QVS				= 0x2D;
	public static final	int FLD_EDITORTYPE		= 0x2E;
	public static final int FLD_SCALE			= 0x2F;
	public static final int FLD_CMDIDX			= 0x30;
	public static final int FLD_CAUSEVALIDATION	= 0x31;
	public static final	int	FLD_ACTIVABLEDISABLED=0x32;
	public static final	int	FLD_CANSORT			= 0x33;
	public static final	int	FLD_LKE				= 0x34;
	public static final	int	FLD_QBEENAB			= 0x35;
	public static final	int	FLD_SUPERACTIVE		= 0x36;
	public static final	int	FLD_USEHL			= 0x37;
	public static final	int FLD_VISPROP			= 0x38;
	public static final	int FLD_UNBOUND			= 0x39;
	public static final	int FLD_COMBOMULTISEL	= 0x3A;
	public static final	int FLD_BACKCOLOR		= 0x3B;
	public static final	int FLD_FORECOLOR		= 0x3C;
	public static final	int FLD_FONTMOD			= 0x3D;
	public static final	int FLD_MASK			= 0x3E;
	public static final	int	FLD_ALIGN			= 0x3F;
	public static final	int FLD_USETEXTSELECTION=0x40;
	public static final	int FLD_WATERMARK		= 0x41;
	public static final int	FLD_IMGRESMODE		= 0x42;
	public static final	int FLD_OPENCOMBO		= 0x43;
	public static final int FLD_BADGE			= 0x44;
	public static final int FLD_EDCOLORS		= 0x45;
	public static final int FLD_EDFONTS			= 0x46;
	public static final int FLD_EDTOKENS		= 0x47;
	public static final int FLD_EDTOOLBAR		= 0x48;
	public static final int FLD_EDCOMMANDS		= 0x49;
	public static final int FLD_DEFFORMAT		= 0x4A;
	public static final int FLD_CLASSNAME		= 0x4B;
	public static final int FLD_POSDIMPERC		= 0x4C;
	public static final int FLD_QBEFILTER		= 0x4D;
	public static final int FLD_QBESENDCOMBO	= 0x4E;
	public static final int FLD_OPENQBEFILTERPOPUP	= 0x4F;
	public static final int FLD_ROWBREAKBEFORE	= 0x50;
	/**
	 * 0x51 = 81 is one past FLD_ROWBREAKBEFORE (80), matching the 81 FLD_ entries from 0 to 80.
	 */
	public static final int FLD_MAXPROPS		= 0x51;

	/**
	 * The VAL_ group runs from zero to VAL_BADGE (0x0F) with no gaps.
	 */
	public static final	int VAL_TEXT		 = 0x00;
	public static final	int VAL_ERRORTEXT	 = 0x01;
	public static final	int VAL_ERRORTYPE	 = 0x02;
	public static final	int VAL_ENABLED		 = 0x03;
	public static final	int VAL_VISIBLE		 = 0x04;
	public static final	int VAL_VISUALSTYLE	 = 0x05;
	public static final	int VAL_TOOLTIP		 = 0x06;
	public static final	int VAL_INDEX		 = 0x07;
	public static final	int VAL_ROWSEL		 = 0x08;
	public static final	int VAL_VALUELIST	 = 0x09;
	public static final	int VAL_BACKCOLOR	 = 0x0A;
	public static final	int VAL_FORECOLOR	 = 0x0B;
	public static final int VAL_FONTMOD		 = 0x0C;
	public static final int VAL_MASK		 = 0x0D;
	public static final int VAL_ALIGN		 = 0x0E;
	public static final	int VAL_BADGE		 = 0x0F;
	/**
	 * 0x10 = 16 counts the VAL_ entries 0 to 15.
	 */
	public static final	int VAL_MAXPROPS		 = 0x10;

	/**
	 * The PPG_ group holds eight consecutive numbers starting at zero.
	 */
	public static final	int	PPG_STYLE			= 0x00;
	public static final	int	PPG_VISUALSTYLE		= 0x01;
	public static final	int	PPG_FLAGS			= 0x02;
	public static final	int	PPG_IMAGE			= 0x03;
	public static final	int	PPG_HEADER			= 0x04;
	public static final	int	PPG_TOOLTIP			= 0x05;
	public static final	int	PPG_INDEX			= 0x06;
	public static final	int PPG_BADGE			= 0x07;
	/**
	 * 8 is one past PPG_BADGE (7).
	 */
	public static final	int	PPG_MAXPROPS		= 0x08;

	/**
	 * The PGR_ group starts at zero with PGR_PAGE and runs without gaps to PGR_CLASSNAME (0x15);
	 * the name spellings are used exactly as written.
	 */
	public static final	int	PGR_PAGE			= 0x00;
	public static final	int	PGR_VISUALSTYLE		= 0x01;
	public static final	int	PGR_FLAGS			= 0x02;
	public static final	int	PGR_IMAGE			= 0x03;
	public static final	int	PGR_HEADER			= 0x04;
	public static final	int	PGR_TOOLTIP			= 0x05;
	public static final	int	PGR_LISTLEFT		= 0x06;
	public static final	int	PGR_LISTTOP			= 0x07;
	public static final	int	PGR_LISTWIDTH		= 0x08;
	public static final	int	PGR_LISTHEIGTH		= 0x09;
	public static final	int	PGR_FORMLEFT		= 0x0A;
	public static final	int	PGR_FORMTOP			= 0x0B;
	public static final	int	PGR_FORMWIDTH		= 0x0C;
	public static final	int	PGR_FORMHEIGHT		= 0x0D;
	public static final	int	PGR_FORMHDRPOS		= 0x0E;
	public static final	int	PGR_LISTHDERPOS		= 0x0F;
	public static final	int	PGR_HEADERHEIGHT	= 0x10;
	public static final	int	PGR_HEADERWIDTH		= 0x11;
	public static final	int	PGR_INLIST			= 0x12;
	public static final	int	PGR_COLLAPSIBLE		= 0x13;
	public static final	int	PGR_COLLAPSED		= 0x14;
	public static final	int PGR_CLASSNAME		= 0x15;
	/**
	 * 0x16 = 22 is one past PGR_CLASSNAME (21), giving one slot for each of the entries 0 to 21.
	 */
	public static final	int	PGR_MAXPROPS		= 0x16;

	/**
	 * The MSG_ group holds five consecutive numbers from zero.
	 */
	public static final int	MSG_CODE		= 0x00;
	public static final int	MSG_TEXT		= 0x01;
	public static final int	MSG_ICON		= 0x02;
	public static final int	MSG_TYPE		= 0x03;
	public static final int	MSG_TEMPORARY	= 0x04;
	/**
	 * 5 counts MSG_CODE through MSG_TEMPORARY (0 to 4).
	 */
	public static final int	MSG_MAXPROPS	= 0x05;

	/**
	 * The TBV_ group runs from 0 to 3.
	 */
	public static final int TBV_SELECTEDTAB	= 0x00;
	public static final int TBV_PLACEMENT	= 0x01;
	public static final int TBV_HIDDENTABS	= 0x02;
	public static final int TBV_AUTOSIZE	= 0x03;
	/**
	 * 4 is one past TBV_AUTOSIZE.
	 */
	public static final int TBV_MAXPROPS	= 0x04;

	/**
	 * The TAB_ group runs from zero to TAB_BADGE (5), and its numbers overlap the TBV_ numbers
	 * just above it.
	 */
	public static final int TAB_CONTENT		= 0x00;
	public static final int TAB_IMAGE		= 0x01;
	public static final int TAB_HEADER		= 0x02;
	public static final int TAB_TOOLTIP		= 0x03;
	public static final int TAB_STYLE		= 0x04;
	public static final int TAB_BADGE		= 0x05;
	/**
	 * 6 counts the TAB_ entries 0 to 5.
	 */
	public static final int TAB_MAXPROPS	= 0x06;

	/**
	 * The BBR_ group has two entries, 0 and 1.
	 */
	public static final int BBR_CMDSETIDX	= 0x00;
	public static final int BBR_VERTICAL	= 0x01;
	/**
	 * 2 counts BBR_CMDSETIDX and BBR_VERTICAL.
	 */
	public static final int BBR_MAXPROPS	= 0x02;

	/**
	 * The TRE_ group runs from zero to TRE_CHECKACTIVE (6).
	 */
	public static final int TRE_SELECTEDNODE	= 0x00;
	public static final int TRE_SELECTMULTI		= 0x01;
	public static final int TRE_DRAGANDDROP		= 0x02;
	public static final int TRE_ACTIVATEONEXPAND= 0x03;
	public static final int TRE_CTXMENUIDX		= 0x04;
	public static final int TRE_ENABLED			= 0x05;
	public static final int TRE_CHECKACTIVE		= 0x06;
	/**
	 * 7 is one past TRE_CHECKACTIVE.
	 */
	public static final int TRE_MAXPROPS		= 0x07;

	/**
	 * The TRN_ group runs from zero to TRN_CLASSNAME (8) and shares values with the TRE_ group
	 * above it, for example TRN_EXPANDED and TRE_SELECTMULTI are both 1.
	 */
	public static final int	TRN_ALREADYEXPANDED = 0x00;
	public static final int TRN_EXPANDED		= 0x01;
	public static final int TRN_CAPTION			= 0x02;
	public static final int TRN_TOOLTIP			= 0x03;
	public static final int TRN_IMAGE			= 0x04;
	public static final int TRN_CANCHECK		= 0x05;
	public static final int TRN_SELECTED		= 0x06;
	public static final int TRN_BADGE			= 0x07;
	public static final int TRN_CLASSNAME       = 0x08;
	/**
	 * 9 counts the TRN_ entries 0 to 8.
	 */
	public static final int TRN_MAXPROPS		= 0x09;

	/**
	 * The BOK_ group runs from zero to BOK_OPTIMIZEDOM (0x0C).
	 */
	public static final int BOK_SHOWTOOLBAR			= 0x00;
	public static final int BOK_SHOWSTATUSBAR		= 0x01;
	public static final int	BOK_PAGENUM				= 0x02;
	public static final int	BOK_PAGETOTAL			= 0x03;
	public static final int BOK_PAGECONFIRMED		= 0x04;
	public static final int BOK_HIDEBORDER			= 0x05;
	public static final int BOK_ENABLEDCOMMANDS		= 0x06;
	public static final int BOK_CACHESIZE			= 0x07;
	public static final int BOK_FIXEDWIDTH			= 0x08;
	public static final int BOK_FIXEDHEIGHT			= 0x09;
	public static final int BOK_SCROLLDIR			= 0x0A;
	public static final int BOK_FORCESNAP			= 0x0B;
	public static final int BOK_OPTIMIZEDOM			= 0x0C;
	/**
	 * 0x0D = 13 is one past BOK_OPTIMIZEDOM (12).
	 */
	public static final int BOK_MAXPROPS			= 0x0D;

	/**
	 * The PAG_ group holds five consecutive numbers from zero.
	 */
	public static final int PAG_PAGENUM				= 0x00;
	public static final int PAG_UM					= 0x01;
	public static final int PAG_WIDTH				= 0x02;
	public static final int PAG_HEIGHT				= 0x03;
	public static final int PAG_FITMODE				= 0x04;
	/**
	 * 5 counts PAG_PAGENUM through PAG_FITMODE.
	 */
	public static final int PAG_MAXPROPS			= 0x05;

	/**
	 * The BOX_ group runs from zero to BOX_VALIGN (0x19) with no gaps.
	 */
	public static final int BOX_XPOS			= 0x00;
	public static final int BOX_YPOS			= 0x01;
	public static final int BOX_WIDTH			= 0x02;
	public static final int BOX_HEIGHT			= 0x03;
	public static final int BOX_VISATTR			= 0x04;
	public static final int BOX_IMAGE			= 0x05;
	public static final int BOX_INTERLINE		= 0x06;
	public static final int BOX_STRETCH			= 0x07;
	public static final int BOX_VISIBLE			= 0x08;
	public static final int BOX_CANDRAG			= 0x09;
	public static final int BOX_CANDROP			= 0x0A;
	public static final int BOX_CANTRANSFORM	= 0x0B;
	public static final int BOX_CANSCROLL		= 0x0C;
	public static final int BOX_TOOLTIP			= 0x0D;
	public static final int BOX_GRAPHFILE		= 0x0E;
	public static final int BOX_GRAPHMAP		= 0x0F;
	public static final int BOX_CANCLICK		= 0x10;
	public static final int BOX_VISPROP			= 0x11;
	public static final int BOX_SUBFORM			= 0x12;
	public static final int BOX_BACKCOLOR		= 0x13;
	public static final int BOX_FORECOLOR		= 0x14;
	public static final int BOX_ALIGN   		= 0x15;
	public static final int BOX_FONTMOD    		= 0x16;
	public static final int BOX_BADGE			= 0x17;
	public static final int BOX_CLASSNAME		= 0x18;
	public static final int BOX_VALIGN	   		= 0x19;
	/**
	 * 0x1A = 26 is one past BOX_VALIGN (25), matching the 26 BOX_ entries.
	 */
	public static final int BOX_MAXPROPS		= 0x1A;

	/**
	 * Like WFR_, the SPN_ group starts at 1, so no SPN_ name has the value 0.
	 */
	public static final int SPN_TEXT			= 0x01;
	public static final int SPN_VALUE			= 0x02;
	public static final int SPN_VISATTR			= 0x03;
	public static final int SPN_MAXLEN			= 0x04;
	public static final int SPN_VISIBLE			= 0x05;
	public static final int SPN_ENABLED			= 0x06;
	public static final int SPN_STRETCH			= 0x07;
	public static final int SPN_TOOLTIP			= 0x08;
	public static final int SPN_MIME			= 0x09;
	public static final int SPN_HASIMAGE		= 0x0A;
	public static final int SPN_VALUELIST		= 0x0B;
	public static final int SPN_DATATYPE		= 0x0C;
	public static final int SPN_SCALE			= 0x0D;
	public static final int SPN_BACKCOLOR		= 0x0E;
	public static final int SPN_FORECOLOR		= 0x0F;
	public static final int SPN_FONTMOD			= 0x10;
	public static final int SPN_MASK			= 0x11;
	public static final int SPN_WATERMARK		= 0x12;
	public static final int SPN_CLASSNAME		= 0x13;
	/**
	 * 0x14 = 20 is one past SPN_CLASSNAME (0x13 = 19); because numbering starts at 1 there are 19
	 * named entries, and slot 0 of an array this long has no name.
	 */
	public static final int SPN_MAXPROPS		= 0x14;

	/**
	 * The SEC_ group runs from zero to SEC_CLASSNAME (0x0B).
	 */
	public static final int SEC_XPOS			= 0x00;
	public static final int SEC_YPOS			= 0x01;
	public static final int SEC_WIDTH			= 0x02;
	public static final int SEC_HEIGHT			= 0x03;
	public static final int SEC_VISATTR			= 0x04;
	public static final int SEC_VISIBLE			= 0x05;
	public static final int SEC_NUMCOL			= 0x06;
	public static final int SEC_COLSPACE		= 0x07;
	public static final int SEC_MASTRO			= 0x08;
	public static final int SEC_RECNUM			= 0x09;
	public static final int SEC_OVERLAY			= 0x0A;
	public static final int SEC_CLASSNAME		= 0x0B;
	/**
	 * 0x0C = 12 counts the SEC_ entries 0 to 11.
	 */
	public static final int SEC_MAXPROPS		= 0x0C;

	/**
	 * The GRA_ group runs from zero to GRA_EDITOR (9).
	 */
	public static final int GRA_LIBRARY			= 0x00;
	public static final int GRA_FILE			= 0x01;
	public static final int GRA_CODICE			= 0x02;
	public static final int GRA_MAP				= 0x03;
	public static final int GRA_SWF				= 0x04;
	public static final int GRA_HEIGHT			= 0x05;
	public static final int GRA_WIDTH			= 0x06;
	public static final int GRA_ACTIVE			= 0x07;
	public static final int GRA_ERRTXT			= 0x08;
	public static final int GRA_EDITOR			= 0x09;
	/**
	 * 0x0A = 10 is one past GRA_EDITOR.
	 */
	public static final int GRA_MAXPROPS		= 0x0A;

	/**
	 * The SUF_ group has two entries, 0 and 1.
	 */
	public static final int SUF_HEIGHT			= 0x00;
	public static final int SUF_WIDTH			= 0x01;
	/**
	 * 2 counts SUF_HEIGHT and SUF_WIDTH.
	 */
	public static final int SUF_MAXPROPS		= 0x02;

	/**
	 * The VOICE_ group runs from zero to VOICE_SAY (2).
	 */
	public static final int	VOICE_LISTENING		= 0x00;
	public static final int VOICE_RESPONSE		= 0x01;
	public static final int	VOICE_SAY			= 0x02;
	/**
	 * 3 is one past VOICE_SAY.
	 */
	public static final int VOICE_MAXPROPS		= 0x03;

	/**
	 * Although the WEP_OBJ_ names share the WEP_ prefix, they are a separate sequence starting at
	 * 1, so WEP_OBJ_SUPPRESSMENU (1) equals WEP_REFRESHINT and the two sequences cannot be mixed
	 * in one int.
	 */
	public static final int WEP_OBJ_SUPPRESSMENU= 0x01;
	public static final int WEP_OBJ_MAINCAPTION	= 0x02;
	public static final int WEP_OBJ_HELPBUTTON	= 0x03;
	public static final int WEP_OBJ_DEBUGBUTTON	= 0x04;
	public static final int WEP_OBJ_CLOSEAPP	= 0x05;
	public static final int WEP_OBJ_STARTBUTTON	= 0x06;
	public static final int WEP_OBJ_CMDINPUT	= 0x07;
	public static final int WEP_OBJ_FORMLIST	= 0x08;
	/**
	 * WEP_OBJ_CLOSEALL (9) is the last WEP_OBJ_ entry, and this group has no count entry; code
	 * needing its size has to use 9 entries from 1 to 9.
	 */
	public static final int WEP_OBJ_CLOSEALL	= 0x09;

	/**
	 * The SCZ_ group runs from zero to SCZ_SWIPEMODE (9) with no gaps.
	 */
	public static final int SCZ_POSITION		= 0x00;
	public static final int SCZ_TABVISIBILITY	= 0x01;
	public static final int SCZ_SHOWPIN			= 0x02;
	public static final int SCZ_ZONESTATE		= 0x03;
	public static final int SCZ_SELECTEDFORM	= 0x04;
	public static final int SCZ_ZONESIZE		= 0x05;
	public static final int SCZ_VERTICALBEHAVIOUR= 0x06;
	public static final int SCZ_TABPOSITION		= 0x07;
	public static final int SCZ_HASMENU			= 0x08;
	public static final int SCZ_SWIPEMODE		= 0x09;
	/**
	 * SCZ_MAXPROPS is 0x0A = 10, one past SCZ_SWIPEMODE, so it counts the ten SCZ_ entries.
	 */
	public static final int SCZ_MAXPROPS		= 0x0A;
}
