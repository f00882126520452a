/*
 * Serves every HTTP request of one application session, plus the first call of a server session,
 * which arrives with no request. HandleRequest resets the per-request fields and routes on WCI to
 * one of several paths: the RD3 event dispatcher, the DTT pages, sync, the trace export, the OAuth
 * callback or the classic HTML handler. Afterwards it renders the full page unless a branch set
 * DisableRender, and it closes the request's connections in its finally block. Open forms live in
 * StackForm, with iActiveForm as the explicit choice of active form. RD3 property flags and queued
 * RD3Events build up during a request, and RD3RenderDifferences writes them out and clears them
 * once per RD3 answer. Component entry points loaded from libraries sit in CompList and receive
 * the owner's request, paths and dispatched calls.
 */
package com.melretor.is;

import com.melretor.DTTEngine;
import com.melretor.IDArray;
import com.melretor.IDBObject;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDMailer;
import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.Shell;
import com.melretor.VBFiles;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocHelper;
import com.melretor.doc.IDDocument;
import com.melretor.doc.IOTConnector;
import com.melretor.doc.MDOInit;
import com.melretor.doc.SyncService;
import com.melretor.idre.ARptBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Entry point of a web application: one instance per browser session (it lives in the
 * HttpSession) or per server session. The HTTP front end calls HandleRequest for each request;
 * applications subclass it (MyWebEntryPoint) and override the factory methods and the hooks.
 *
 * Requests are "?WCI=item&WCE=event" (items in Glb.ITEM_*). An RD3 request (WCI=RD3) carries in
 * WCE an XML list of client events:
 * <pre>
 *   &lt;rd3&gt;&lt;ev type="clk" obn="pan:1:3" par1="0" par2="120" par3="240" par4="3" par5="2" par6="10" par7="8"/&gt;...&lt;/rd3&gt;
 * </pre>
 * type is the event name, obn the RD3 id of the object the event belongs to, oid the RD3 id of a
 * second object (drop target), par1..par7 the event arguments, and shift/ctrl/alt ("1") the
 * modifier keys. The answer is the RD3 XML of the differences (root "rd3") with the queued RD3
 * events.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class WebEntryPoint implements IWebEntryPoint, HttpSessionBindingListener, Serializable {

	// Fields marked transient are not written with the session, so the methods that use
	// TraceManager (HandleRequest, TraceError) test it for null first.
	private static final long serialVersionUID = 1L;

	// Servlet context of the application (null for components created from a library)
	transient ServletContext iContext;

	// ---------------------------------------------------------------------------------------
	// Request state
	// ---------------------------------------------------------------------------------------
	public transient HttpServletRequest Request;
	// Request and Response are replaced at the start of every HandleRequest and are null for the
	// first call of a server session; BeginCompRequest copies both into each component.
	public transient HttpServletResponse Response;
	// Out is a new UTF-8 writer over OutStr on every request, and OutStr is the servlet output
	// stream or, with no response, an in-memory buffer that nothing sends anywhere.
	public transient PrintWriter Out;
	public transient OutputStream OutStr;
	// Value of the WCE parameter, or "" when it is absent; in an RD3 request it holds the XML list
	// of client events.
	public String iwrd_wce = "";
	// Null when the request has no WCI parameter; for such a request HandleRequest first offers
	// the call to WebApiHandler.
	public String WCI = null;
	// Filled by ExtractUrlParams only for requests that carry CMD, so between such requests it
	// keeps the last call's keys and values.
	public Hashtable UrlParams = new Hashtable();
	public String HostName = "";
	public Date StartRequestTS = new Date();
	// Set by the branches that write their own answer (RD3, sync, DTT, trace export, WebApi, blob
	// download) so that HandleRequest skips RenderPage.
	public boolean DisableRender = false;
	public String RD3EntryPoint = "";
	// extra data appended to the generated URLs
	String UrlData = "";

	// Response buffer for the HTML written through WriteStr in partial (RD) mode
	StringBuilder ResBuf = new StringBuilder();
	// Offset in ResBuf where the next SendRenderCmd fragment begins; everything before it has
	// already been wrapped in RDSet calls.
	public int ResIdx = 0;
	public boolean UseRD = true;
	// 0 sends WriteStr text straight to Out, any other value collects it in ResBuf;
	// HandleRD3Request sets 1 and RenderPage sets 0 again.
	public int RDStatus = 0;
	public boolean RDForm = false;
	public boolean RDHeader = false;
	public boolean RDSB = false;
	public boolean RD3CanOWA = false;
	public boolean RD3EnableOWA = false;
	public boolean ShowCalendar = false;
	public String ComboNameSep = ", ";
	// Keys in the form "Class|Table" that RefreshSavedLookups turns into RefreshAllLookups calls
	// after the handler has run, and then clears.
	public HashSet RefreshLookups = new HashSet();

	// RD3 events queued for the client and full-tree flag
	LinkedList RD3Events = new LinkedList();
	// True until the first RD3 answer has been written, and set true again by an RD3 request
	// without WCE, so that RD3RenderDifferences writes the whole wep element instead of a chg
	// element.
	boolean RD3FullTree = true;
	// RD3Changed with one RD3PropChg bit per WEP_ property index: RD3Change sets both, and
	// RD3RenderDifferences writes the flagged properties and then clears every flag.
	boolean RD3Changed = false;
	BitArray RD3PropChg = new BitArray(RD3Glb.WEP_MAXPROP);

	// Client commands
	IDVariant iRedirectTo = new IDVariant("");
	// iRedirectTo, iRedirectNewWindow and iAlertMessage are read by whichever renderer runs next:
	// RenderPage turns them into script and RD3RenderDifferences turns them into events. Both
	// reset them, so each message is sent once.
	boolean iRedirectNewWindow = false;
	IDVariant iAlertMessage = new IDVariant("");
	String iLogoffURL = "";
	String iWelcomeUrl = "";
	// JavaScript snippets that RenderPage writes inside its script block and then clears;
	// RD3RenderDifferences does not read them.
	LinkedList ClientCommands = new LinkedList();

	// ---------------------------------------------------------------------------------------
	// Client, browser and layout
	// ---------------------------------------------------------------------------------------
	public int BrowserClass = 0;
	// ReadBrowserInfo sets BrowserClass to 0 for the Internet Explorer user agents, 2 for Firefox
	// and 1 otherwise, and BrowserSubClass to 1 on mobile user agents.
	public int BrowserSubClass = 0;
	// Internet Explorer version times 100 ("MSIE 8.0;" gives 800), or 0 for other browsers.
	public int IEVer = 0;
	// Codes set by ReadBrowserInfo and returned by BrowserInfo(): 1 IE, 2 Firefox, 3 Safari, 7
	// Chrome, 8 Edge, 0 unknown.
	int iBrowserType = 0;
	int iBrowserVersion = 0;
	boolean iIsMobile = false;
	// Defaults until a wepres event passes the client size to ResizeClient.
	int iScreenW = 1024;
	int iScreenH = 768;
	// Modifier keys of the RD3 event being handled: they are cleared at the start of every request
	// and set again from each event's shift, ctrl and alt attributes.
	boolean iShiftKey = false;
	boolean iCtrlKey = false;
	boolean iAltKey = false;
	public int MenuType = 0;
	public int MenuW = 200;
	public int MenuAutoCollapse = 0;
	public String MenuIdx = "";
	// The constructor adds four zones when UseZones() is true; otherwise the list stays empty and
	// ScreenZone returns null.
	public LinkedList<ScreenZone> screenZones = new LinkedList<ScreenZone>();
	public int GlbPanelFlags = 0;
	// -1 leaves a color unset, and SetRD3Property then omits it from the full tree.
	public int iAccentColor = -1;
	public int iSecondaryColor = -1;
	public int iDangerColor = -1;
	public int iLightColor = -1;
	public int iDarkColor = -1;
	public int iBrightColor = -1;
	public int iVibrantColor = -1;

	// ---------------------------------------------------------------------------------------
	// Forms
	// ---------------------------------------------------------------------------------------
	public LinkedList StackForm = new LinkedList();
	// Form chosen by ActivateForm. ActiveForm ignores it and clears it once the form has left
	// StackForm.
	WebForm iActiveForm = null;

	// ---------------------------------------------------------------------------------------
	// Sub-objects
	// ---------------------------------------------------------------------------------------
	public WebEntryPoint MainFrm = this;
	// Built before the constructor body runs, so InitParams can fill it before any helper object
	// reads it.
	public Params iParamsObj = new Params();
	public VisAttrList VisualStyleList = new VisAttrList();
	// Initialised in InitApp from the five DTT fields below, so changes to those fields only count
	// before the first request.
	public DTTEngine DTTObj = new DTTEngine();
	public RTCEngine RTCObj;
	public CmdHandler CmdObj;
	public IndHandler IndObj;
	public TimerHandler TimerObj;
	public ErrorHandler ErrObj;
	public Roles RolObj;
	public ImdbInit IwImdb;
	public IMDBObj IMDB;
	public VoiceHandler VoiceObj;
	public Shell ShellObject;
	public SyncService SyncObject;
	public IDDocHelper DocHelper = null;
	public VBFiles VBFile = new VBFiles();
	// TraceManager and ServerSessionManager are shared by every entry point of one servlet context
	// through context attributes, and CreateWEP hands them on to server sessions.
	public transient TraceManager TraceManager;
	public transient ServerSessionManager ServerSessionManager;
	public ProgressBar ProgrBar = new ProgressBar();

	// DTT start values, set by the application before the first request
	public int DTTLevel = 0;
	// The DTT fields are read only once, in InitApp.
	public int DTTMsgLevel = 0;
	public boolean DTTTrace = false;
	public boolean DTTTest = false;
	public boolean DTTHelp = false;

	// ---------------------------------------------------------------------------------------
	// Documents, caches, components
	// ---------------------------------------------------------------------------------------
	public IDDocument ActivedDocument = null;
	public DOMDProp ActivedProperty = null;
	public DOMDProp ActivedExtProperty = null;
	public HashMap LookupCache = new HashMap();
	public HashMap SchemaCache = new HashMap();
	public Hashtable WebServicesUrl = new Hashtable();
	public Hashtable ServiceConnectors = new Hashtable();
	public LinkedList PendingLocks = new LinkedList();
	public LinkedList TempFiles = new LinkedList();
	public HashMap QwlRoles = new HashMap();
	// connections opened through OpenConnection, closed by CloseAllDBConnections
	LinkedList OpenedConnections = new LinkedList();

	// Entry points of components attached through AttachCompTo; the loops here cast each entry to
	// WebEntryPoint.
	public ArrayList CompList = new ArrayList();
	// Namespaces already called during the DispatchToComp in progress; it is null between
	// dispatches.
	public ArrayList CompAlreadyNotified = null;
	public String CompNameSpace = null;
	public WebEntryPoint CompOwner = null;
	// A shared component is called once per namespace in DispatchToComp, and CreateObjFromLibrary
	// may reuse it when it is found elsewhere in the application by namespace.
	public boolean SharedInstance = false;
	public String AppVersion = "";
	public String IDVer = "";
	// RevNum, IDVer and AppVersion are copied to every component by BeginCompRequest at the start
	// of each request.
	public int RevNum = 0;
	// Web root without a trailing separator; the temp path, the library paths and the components'
	// paths are built from it.
	public String RealPath = "";
	public String iTempPath = "";

	public boolean GlbRoleCmdLinEnabled = true;
	public boolean GlbRoleCmdSetEnabled = true;
	public boolean GlbRoleCommandEnabled = true;
	public String HelpFile = "";
	IDVariant iCaption = new IDVariant("");
	IDVariant iUserName = new IDVariant("");
	// Returned by GetAppLanguage only when the roles give no language or give ".".
	public String AppLanguage = "ITA";

	// A non-empty SessionName marks a server session (IsServerSession) and names its host as "SS-"
	// plus the name.
	public String SessionName = "";
	public String SessionQueryString = "";

	// Set by InitApp, so HandleRequest initialises the application only on the first call.
	boolean AppInited = false;
	// Set by ExitApp and by valueUnbound.
	public boolean Unloading = false;

	/**
	 * Servlet containers and the component loaders need a public no-argument form too.
	 */
	public WebEntryPoint() {
		// With no context, paths come from the working directory and the instance gets its own
		// trace and session managers.
		this(null);
	}

	// Sets up paths and the shared managers, lets InitParams adjust the parameters, and then
	// builds the helper objects, each of which is given this entry point.
	public WebEntryPoint(ServletContext ctx) {
		iContext = ctx;
		if (ctx != null) {
			String p = ctx.getRealPath("/");
			if (p != null) {
				// Trims one trailing separator: "/srv/app/" becomes "/srv/app", while a bare "/"
				// (length 1) is kept as it is.
				RealPath = p.endsWith(File.separator) && p.length() > 1 ? p.substring(0, p.length() - 1) : p;
				iTempPath = RealPath + File.separator + "temp";
			}
			// Locking the context makes two sessions created at the same moment find or create a
			// single TraceManager and ServerSessionManager, instead of each storing its own.
			synchronized (ctx) {
				TraceManager = (TraceManager) ctx.getAttribute("$TraceManager$");
				if (TraceManager == null) {
					TraceManager = new TraceManager();
					ctx.setAttribute("$TraceManager$", TraceManager);
				}
				ServerSessionManager = (ServerSessionManager) ctx.getAttribute("$ServerSessionManager$");
				if (ServerSessionManager == null) {
					ServerSessionManager = new ServerSessionManager();
					ctx.setAttribute("$ServerSessionManager$", ServerSessionManager);
				}
			}
		} else {
			// Without a context the files live under the working directory; SetOwner and CreateWEP
			// later replace these paths.
			RealPath = System.getProperty("user.dir");
			iTempPath = RealPath + File.separator + "temp";
			TraceManager = new TraceManager();
			ServerSessionManager = new ServerSessionManager();
		}
		WebFrame.InitTBZones();
		// InitParams must run before the helpers below are built so they see the adjusted sizes;
		// UseRD is copied so the first request starts from the parameter.
		InitParams(iParamsObj);
		UseRD = iParamsObj.UseRD;
		// ImdbInit is created before IMDB is read from it; every helper receives this entry point.
		RTCObj = new RTCEngine(this);
		CmdObj = new CmdHandler(this);
		IndObj = new IndHandler(this);
		TimerObj = new TimerHandler(this);
		ErrObj = new ErrorHandler(this);
		RolObj = new Roles(this);
		IwImdb = new ImdbInit(this);
		IMDB = IwImdb.IMDB;
		VoiceObj = new VoiceHandler(this);
		ShellObject = new Shell(this);
		SyncObject = new SyncService(this);
		// The loop builds zone i with the arguments (i, i + 2, i < 2 ? 4 : 2): zone 0 gets (0, 2,
		// 4), zone 1 (1, 3, 4), zone 2 (2, 4, 2) and zone 3 (3, 5, 2).
		if (UseZones()) {
			// left, right, top and bottom zones
			for (int i = 0; i < 4; i++)
				screenZones.add(new ScreenZone(this, i, i + 2, i < 2 ? 4 : 2));
		}
	}

	/**
	 * Called by the constructor before the helper objects are created, so that the application
	 * can size them (MAX_FORMS, MAX_COMMANDS, ...). Nothing to set in the base class.
	 */
	protected void InitParams(Params p) {
	}

	/**
	 * Called on the first request (and by the component loaders): starts the helper objects that
	 * need the configuration. Applications override it and call super.InitApp() first.
	 */
	public void InitApp() {
		// The flag is set before the work, so HandleRequest will not call InitApp again even if a
		// later step throws.
		AppInited = true;
		// A temp folder that cannot be created is ignored here.
		try {
			new File(TempPath()).mkdirs();
		} catch (Exception e) {
		}
		// DTTObj is started before ErrObj and VoiceObj, which may report through it.
		DTTObj.Init(DTTLevel, DTTMsgLevel, DTTTrace, DTTTest, DTTHelp, this);
		ErrObj.Init();
		VoiceObj.Init();
		// Components come last, so each one gets its owner and the current request after the
		// owner's own objects exist.
		InitComponents();
	}

	// A component created without a context uses its owner's context, following CompOwner up the
	// chain.
	public ServletContext Parent() {
		// a server session created without a context still needs a shared lock object
		if (iContext == null && CompOwner != null)
			return CompOwner.Parent();
		return iContext;
	}

	// #######################################################################################
	// Request handling
	// #######################################################################################

	/**
	 * Serves one request. request and response are null for the first call of a server session,
	 * which only initialises the application.
	 */
	public void HandleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The instance persists across the session's requests, so every per-request field is reset
		// before any handler reads it.
		Request = request;
		Response = response;
		StartRequestTS = new Date();
		ResBuf.setLength(0);
		ResIdx = 0;
		RDStatus = 0;
		// HandleRD3Request forces UseRD to true, so each request starts again from the parameter.
		UseRD = ParamsObj().UseRD;
		DisableRender = false;
		RDForm = false;
		RDHeader = false;
		RDSB = false;
		// Modifier keys are cleared so a classic request does not inherit those of the last RD3
		// event.
		iShiftKey = iCtrlKey = iAltKey = false;
		WCI = null;
		iwrd_wce = "";
		// A null sessId skips both BeginRequest and EndRequest in the trace manager.
		String sessId = null;

		if (request != null) {
			// Uses the remote host name, or the address when the host is not available.
			HostName = request.getRemoteHost() != null ? request.getRemoteHost() : request.getRemoteAddr();
			if (HostName == null)
				HostName = "";
			WCI = request.getParameter("WCI");
			iwrd_wce = request.getParameter("WCE") != null ? request.getParameter("WCE") : "";
			ReadBrowserInfo(request.getHeader("User-Agent"));
			ExtractUrlParams();
			try {
				// the trace export (SSCMD) waits for the traced sessions to be idle: it is no request of its own
				sessId = Glb.ITEM_SSCMD.equals(WCI) ? null : request.getSession().getId();
			} catch (Exception e) {
				sessId = null;
			}
		} else if (HostName.length() == 0) {
			// A request-less call of a server session named "batch" gets HostName "SS-batch";
			// without a session name the host is "localhost".
			HostName = SessionName.length() > 0 ? "SS-" + SessionName : "localhost";
		}

		// With no response, the output goes to an in-memory buffer so that writers still work.
		if (response != null) {
			OutStr = response.getOutputStream();
		} else {
			OutStr = new ByteArrayOutputStream();
		}
		Out = new PrintWriter(new OutputStreamWriter(OutStr, "UTF-8"));

		// BeginRequest here is paired with EndRequest in the finally block, under the same sessId
		// test.
		if (TraceManager != null && sessId != null)
			TraceManager.BeginRequest(sessId, this);

		try {
			if (!AppInited)
				InitApp();

			// The DTT, test and help pages are not recorded as requests; the finally block repeats
			// the same test to skip EndRequest, so the two tests must change together.
			boolean isDTT = Glb.ITEM_DTT.equals(WCI) || Glb.ITEM_TEST.equals(WCI) || Glb.ITEM_HELP.equals(WCI);
			if (!isDTT)
				DTTObj.AddRequest(this);
			// Components receive Request and Response before any handler can call into them.
			BeginCompRequest();

			// A request with no WCI is offered to WebApiHandler first; if it returns false, the
			// other tests fail on the null WCI and the request reaches HandleUIRequest.
			if (request == null) {
				// first call of a server session: nothing to serve
			} else if (WCI == null && new WebApiHandler(this).HandleRequest()) {
				// WebApi call: the handler wrote the answer
				DisableRender = true;
			} else if (isDTT) {
				if (response != null)
					response.setContentType("text/html; charset=utf-8");
				// With SESSNAME naming a running server session, the DTT page of that session is
				// rendered instead of this one's.
				String ss = request.getParameter("SESSNAME");
				if (Glb.ITEM_DTT.equals(WCI) && ss != null && ServerSessionManager.ExistsSession(ss))
					RenderSessionDTT(ss);
				else if (Glb.ITEM_DTT.equals(WCI))
					DTTObj.Render(this, iwrd_wce);
				else if (Glb.ITEM_TEST.equals(WCI))
					DTTObj.RenderTest(this, iwrd_wce);
				else
					DTTObj.RenderHelp(this, iwrd_wce);
				// Writes anything still buffered in ResBuf with the HTML content type.
				FlushResponse("text/html; charset=utf-8");
				DisableRender = true;
			} else if (Glb.ITEM_RD3.equals(WCI)) {
				HandleRD3Request();
				DisableRender = true;
			} else if (Glb.ITEM_SYNC.equals(WCI)) {
				HandleSyncRequest();
				DisableRender = true;
			} else if (Glb.ITEM_SSCMD.equals(WCI)) {
				// trace export for a monitor: POLLTIME (its minutes between polls) and DTTSESS (the users
				// whose DTT it collects) go to the trace manager; FULLDEBUG=1 adds every session's DTT
				TraceManager.Update(new IDVariant(request.getParameter("POLLTIME")).intValue(), new IDVariant(request.getParameter("DTTSESS")).stringValue());
				FlushResponse("text/xml; charset=utf-8");
				Out.print(TraceManager.SaveToXML(request, "1".equals(request.getParameter("FULLDEBUG"))));
				DisableRender = true;
			} else if (Glb.ITEM_OAUTH.equals(WCI)) {
				// The OAuth branch does not disable rendering, so the page is rendered after the
				// token request.
				HandleOAuthRequest();
			} else {
				HandleUIRequest();
			}

			// Lookups are refreshed after the handler and before rendering, so the page shows the
			// values committed during this request.
			RefreshSavedLookups();
			if (!DisableRender && request != null)
				RenderPage();
		} catch (Exception e) {
			// On failure the exception is logged and handed to ErrObj; if rendering was not
			// disabled and nothing has been committed, the page is rebuilt from an empty buffer so
			// it can show the error.
			DTTObj.AddException("", "WebEntryPoint.HandleRequest", "Exception while handling the request: ", e);
			ErrObj.ProcError("", "HandleRequest", e);
			if (response != null && !DisableRender && !response.isCommitted()) {
				ResBuf.setLength(0);
				RenderPage();
			}
		} finally {
			// The finally block runs after a failure too, so output is flushed, DTT requests are
			// ended and connections closed whatever happened.
			if (Out != null)
				Out.flush();
			if (!Glb.ITEM_DTT.equals(WCI) && !Glb.ITEM_TEST.equals(WCI) && !Glb.ITEM_HELP.equals(WCI))
				DTTObj.EndRequest();
			// The first call of a server session has no request and keeps its connections open.
			if (request != null)
				CloseAllDBConnections();
			if (TraceManager != null && sessId != null)
				TraceManager.EndRequest(sessId);
		}
	}

	// refreshes the lookups that depend on the documents saved in this request ("Class|Table")
	void RefreshSavedLookups() {
		// A key "Orders|ORDERS" calls RefreshAllLookups("ORDERS", "Orders"); a key without '|'
		// passes the whole key first and "" second.
		if (RefreshLookups.size() == 0)
			return;
		Iterator it = RefreshLookups.iterator();
		while (it.hasNext()) {
			String k = (String) it.next();
			int p = k.indexOf('|');
			RefreshAllLookups(p == -1 ? k : k.substring(p + 1), p == -1 ? "" : k.substring(0, p));
		}
		RefreshLookups.clear();
	}

	// DTT of server session ss ("SS name" in the DTT): the session renders it here on its thread
	void RenderSessionDTT(String ss) throws Exception {
		// The array carries this entry point and the WCE text so the server session can render its
		// DTT into this response.
		IDArray a = new IDArray();
		a.add_Object(this);
		a.add_Value(new IDVariant(iwrd_wce));
		// SendMessage returns the variant through which the server session reports its progress.
		IDVariant r = ServerSessionManager.SendMessage(SessionName, ss, Glb.ITEM_DTT, a);
		// 0 queued, -1 being handled, then the result; a stopped session never takes it
		for (int i = 0; i < 600; i++) {
			// Waits at most 600 × 50 ms, that is 30 seconds, and stops early when the result is
			// null or greater than 0, reading it under its own lock.
			synchronized (r) {
				if (r.Type == IDVariant.NULL || r.intValue() > 0)
					break;
			}
			Thread.sleep(50);
		}
		// Whether the wait ended with a result or timed out, the variant is reset to an empty
		// value under the same lock.
		synchronized (r) {
			r.set(new IDVariant());
		}
	}

	// Requests of the classic (HTML) interface
	void HandleUIRequest() throws Exception {
		// a form page posts its fields: the active and docked forms read them first
		if ("POST".equals(Request.getMethod()) && !Glb.ITEM_UPLOAD.equals(WCI)) {
			// The active form and the docked forms read the posted fields; uploads are left out
			// here because the ITEM_UPLOAD branch below handles them.
			LinkedList l = GetLiveForms();
			for (int i = 0; i < l.size(); i++) {
				WebForm f = (WebForm) l.get(i);
				if (f == ActiveForm() || f.Docked)
					f.ProcessRequest(this, Request);
			}
		}
		// a URL with CMD (?CMD=...&KEY=value) is told to the application
		if (Request.getParameter("CMD") != null)
			OnCommand(GetUrlParam());
		// A request without WCI stops after the posted fields and the CMD call; only the page
		// rendering follows.
		if (WCI == null)
			return;
		String wce = iwrd_wce;
		// WCE holds the menu command, and an empty WCE does nothing.
		if (WCI.equals(Glb.ITEM_MENU)) {
			if (wce.length() > 0)
				CmdObj.UserEvent(wce);
		} else if (WCI.equals(Glb.ITEM_BLOB)) {
			// WCE is an optional "form_<idx>:" prefix, then two digits of frame and the blob
			// number: "form_12:0305" gives form 12, frame 3, blob 5. Without the prefix the active
			// form is used.
			WebForm f = ActiveForm();
			if (wce.startsWith("form_")) {
				int p = wce.indexOf(':');
				f = GetFormByIndex(Integer.parseInt(wce.substring(5, p)), GetLiveForms());
				wce = wce.substring(p + 1);
			}
			// At least three characters are needed so that a blob number follows the two frame
			// digits.
			if (f != null && wce.length() > 2) {
				int fr = Integer.parseInt(wce.substring(0, 2));
				int blob = Integer.parseInt(wce.substring(2));
				// DownloadBlob returns true when it has written the file as the answer, so the
				// page is not rendered after it.
				if (f.DownloadBlob(this, fr, blob))
					DisableRender = true;
			}
		} else if (WCI.equals(Glb.ITEM_UPLOAD)) {
			// The first live form with an UploadingPanel receives the upload, and the search stops
			// there.
			LinkedList l = GetLiveForms();
			for (int i = 0; i < l.size(); i++) {
				WebForm f = (WebForm) l.get(i);
				if (f.UploadingPanel != null) {
					f.UploadBlob(this, Request);
					break;
				}
			}
		} else if (WCI.equals(Glb.ITEM_TREE_EXP) || WCI.equals(Glb.ITEM_TREE_CLICK)) {
			// WCE "03KEY" addresses node "KEY" of frame 3 of the active form; a click fires
			// FireNodeClick only when NodeClick returns true.
			WebForm f = ActiveForm();
			if (f != null && wce.length() > 2) {
				int fr = Integer.parseInt(wce.substring(0, 2));
				if (fr < f.Frames.length && f.Frames[fr] != null && f.Frames[fr].Content instanceof ATree) {
					ATree t = (ATree) f.Frames[fr].Content;
					ATreeNode n = t.GetNode(wce.substring(2));
					if (n != null) {
						if (WCI.equals(Glb.ITEM_TREE_EXP))
							n.ToggleExpansion(this, true);
						else if (t.NodeClick(this, n))
							t.FireNodeClick(n, this);
					}
				}
			}
		} else if (WCI.equals(Glb.ITEM_GRAPH_CLICK)) {
			// WCE is two frame digits followed by the argument passed to FireGraphClick.
			WebForm f = ActiveForm();
			if (f != null && wce.length() > 2) {
				int fr = Integer.parseInt(wce.substring(0, 2));
				if (fr < f.Frames.length && f.Frames[fr] != null && f.Frames[fr].Content instanceof AGraph)
					((AGraph) f.Frames[fr].Content).FireGraphClick(wce.substring(2), this);
			}
		}
		// IWSbInd, IWApp and the other items only render the page again
	}

	// Offline synchronisation: the client posts its variations in SYNCDATA
	void HandleSyncRequest() throws Exception {
		// A missing SYNCDATA loads an empty document, and a null sync result produces an empty
		// body.
		String data = Request.getParameter("SYNCDATA");
		XMLDoc doc = new XMLDoc();
		doc.LoadFromString(data == null ? "" : data);
		XMLDoc res = SyncObject.SyncToLocal(doc, XMLDoc.FT_XML);
		// The body is encoded once, so that the ETag and the content length are computed on the
		// same bytes that are written.
		byte[] b = (res == null ? "" : res.SaveToString(0)).getBytes("UTF-8");
		if (Response != null) {
			Response.setContentType("text/xml; charset=utf-8");
			Response.setHeader("ETag", CalculateETag(b));
			Response.setContentLength(b.length);
		}
		OutStr.write(b);
		OutStr.flush();
	}

	// OAuth callback: state holds the service endpoint
	void HandleOAuthRequest() throws Exception {
		// Without a state parameter nothing is done, and the page renders as usual.
		String state = Request.getParameter("state");
		if (state == null)
			return;
		// state is Base64 text that decodes to the endpoint of the service connector.
		String endpoint = IDL.Base64Decode(state);
		IOTConnector c = IOTConnector.ServiceConnector(this, endpoint);
		if (c != null)
			c.RequestAccessToken();
	}

	// #######################################################################################
	// RD3 requests
	// #######################################################################################

	void HandleRD3Request() throws Exception {
		// RDStatus 1 makes WriteStr collect into ResBuf during the events, so no page HTML reaches
		// the XML answer.
		ShellObject.RD3Init(Request);
		UseRD = true;
		RDStatus = 1;
		// the first request of a client page carries no events and gets the whole tree
		if (Request.getParameter("WCE") == null)
			RD3FullTree = true;

		// Every live form gets RD3StartRequest before the events and RD3EndRequest after them; the
		// list is rebuilt at the end because events may open or close forms.
		LinkedList l = GetLiveForms();
		for (int i = 0; i < l.size(); i++)
			((WebForm) l.get(i)).RD3StartRequest();

		// WCE counts as an event list only if its first non-blank character is '<'; otherwise no
		// event is handled and only the differences are sent.
		if (iwrd_wce.length() > 0 && iwrd_wce.trim().startsWith("<")) {
			XMLDoc req = new XMLDoc();
			req.LoadFromString(iwrd_wce);
			XMLNode root = req.GetRootNode();
			root.Reset();
			while (root.HasNextNode()) {
				XMLNode ev = root.GetNextNode();
				// Text and other non-element children of the root are skipped.
				if (!ev.IsElement())
					continue;
				// Each event has its own try, so one failing event is logged and the next ones are
				// still handled.
				try {
					HandleRD3Event(ev);
				} catch (Exception e) {
					DTTObj.AddException("", "WebEntryPoint.HandleRD3Event", "Exception while handling the event " + ev.GetAttribute("type") + ": ", e);
					ErrObj.ProcError("", "RD3 " + ev.GetAttribute("type"), e);
				}
			}
		}

		l = GetLiveForms();
		for (int i = 0; i < l.size(); i++)
			((WebForm) l.get(i)).RD3EndRequest();
		// Lookups and the in-memory database state are applied before rendering, so their effects
		// reach this answer.
		RefreshSavedLookups();
		UpdateIMDBState();

		// The full tree is written once, and later answers carry differences only.
		String xml = RD3RenderDifferences(RD3FullTree);
		RD3FullTree = false;
		byte[] b = xml.getBytes("UTF-8");
		if (Response != null) {
			Response.setContentType("text/xml; charset=utf-8");
			// no-cache keeps the XML answer from being reused from a cache.
			Response.setHeader("Cache-Control", "no-cache");
		}
		OutStr.write(b);
		OutStr.flush();
	}

	// Parses as a double and truncates, so "120.7" gives 120 and "-3.9" gives -3; a missing, empty
	// or non-numeric attribute gives def.
	private static int IntAttr(XMLNode n, String name, int def) {
		String s = n.GetAttribute(name);
		if (s == null || s.length() == 0)
			return def;
		try {
			return (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// A missing attribute becomes "", so the comparisons below need no null test.
	private static String StrAttr(XMLNode n, String name) {
		String s = n.GetAttribute(name);
		return s == null ? "" : s;
	}

	/**
	 * Hands one client event to the object that handles it.
	 */
	void HandleRD3Event(XMLNode ev) throws Exception {
		// Checks run in a fixed order: first the event types that name their own target, then the
		// obn prefixes box:, trn: and fld:, and last the frame that obn addresses. A "resize" on a
		// fld: id therefore reaches the field, not the frame.
		String type = StrAttr(ev, "type");
		String obn = StrAttr(ev, "obn");
		String oid = StrAttr(ev, "oid");
		// The modifier keys are stored before dispatch so that handlers can read them through
		// ShiftKey, CtrlKey and AltKey.
		iShiftKey = "1".equals(ev.GetAttribute("shift"));
		iCtrlKey = "1".equals(ev.GetAttribute("ctrl"));
		iAltKey = "1".equals(ev.GetAttribute("alt"));
		String p1 = StrAttr(ev, "par1");
		String p2 = StrAttr(ev, "par2");

		if (type.equals("voice")) {
			VoiceObj.HandleVoice(ev);
			return;
		}
		if (type.equals("shell")) {
			ShellObject.RD3Reply(ev);
			return;
		}
		if (type.equals("cse")) {
			CustomElement ce = RD3FindCustomElement(obn);
			if (ce != null)
				ce.HandleRD3Event(ev);
			return;
		}
		if (type.equals("cmd")) {
			CmdObj.UserEvent(p1);
			return;
		}
		if (type.equals("popup")) {
			// par1 must be an integer, an empty par2 is passed as null, and a missing par3 becomes
			// -1.
			CmdObj.ShowPopup(Integer.parseInt(p1), p2.length() > 0 ? p2 : null, IntAttr(ev, "par3", -1));
			return;
		}
		if (type.equals("wepres")) {
			// A missing size attribute keeps the current width or height; wepres never asks the
			// forms to redraw.
			ResizeClient(IntAttr(ev, "par1", iScreenW), IntAttr(ev, "par2", iScreenH), false);
			return;
		}
		if (type.equals("tmr")) {
			// Index 0 and out-of-range or empty timer slots are ignored.
			int t = IntAttr(ev, "par1", 0);
			if (t > 0 && t < TimerObj.Timers.length && TimerObj.Timers[t] != null)
				TimerObj.Timers[t].Tick(this);
			return;
		}
		if (type.equals("frmact") || type.equals("frmcls") || type.equals("frmrsz")) {
			// The form comes from the last segment of obn ("frm:4" gives 4) among the live forms;
			// an unknown form ignores the event.
			WebForm f = GetFormByIndex(RD3FormIndex(obn), GetLiveForms());
			if (f == null)
				return;
			// frmcls unloads with flRis true, so the form may cancel and, if it closes, the new
			// top form is activated.
			if (type.equals("frmact"))
				ActivateForm(f);
			else if (type.equals("frmcls"))
				UnloadForm(f.FormIdx, true);
			else
				f.Resize(IntAttr(ev, "par1", 0), IntAttr(ev, "par2", 0));
			return;
		}
		if (type.equals("drop")) {
			// obn is the dragged object and oid the drop target; "cms:" and "cmd:" ids resolve to
			// commands, other ids to frames.
			Object src = RD3FindObject(obn);
			Object dst = RD3FindObject(oid);
			if (src instanceof WebFrame)
				((WebFrame) src).GenericDrag(ev, dst);
			else if (src instanceof ACommand)
				CmdObj.GenericDrag(ev, (ACommand) src, dst);
			return;
		}
		// A box id outside the frame of a book finds no box and the event is ignored.
		if (obn.startsWith("box:")) {
			ARptBox box = RD3FindBox(obn);
			if (box == null)
				return;
			// boxtrn parses par1 to par4 as doubles; a missing one makes parse fail, and the
			// exception reaches the per-event try in HandleRD3Request.
			if (type.equals("boxgclk"))
				box.RD3GraphClick(p1);
			else if (type.equals("boxact"))
				box.RD3Activate();
			else if (type.equals("boxdrop"))
				box.RD3Drop(RD3FindBox(oid));
			else if (type.equals("boxtrn"))
				box.RD3Transform(Double.parseDouble(p1), Double.parseDouble(p2), Double.parseDouble(StrAttr(ev, "par3")), Double.parseDouble(StrAttr(ev, "par4")));
			return;
		}
		// The node key is taken from obn between "trn:" and the frame index.
		if (obn.startsWith("trn:")) {
			ATreeNode n = RD3FindNode(obn);
			if (n == null)
				return;
			ATree t = n.TreeObj;
			// For trsel, par1 "0" deselects the node and any other value, an empty one included,
			// selects it.
			if (type.equals("trexp"))
				n.ToggleExpansion(this, true);
			else if (type.equals("trclk")) {
				if (t.NodeClick(this, n))
					t.FireNodeClick(n, this);
			} else if (type.equals("trsel"))
				t.RD3SelectNode(n.Key, !"0".equals(p1));
			return;
		}
		if (obn.startsWith("fld:")) {
			PField f = RD3FindField(obn);
			if (f == null)
				return;
			if (type.equals("resize"))
				f.RD3Resize(ev);
			else if (type.equals("fldshowlist"))
				f.Parent.RD3FldChangedShowList(f, "1".equals(p1));
			return;
		}

		// Every other event addresses the frame ":FrIndex:FormIdx" at the end of obn; without such
		// a frame it is ignored.
		WebFrame wf = RD3FindFrame(obn);
		if (wf == null)
			return;
		if (type.equals("clk") || type.equals("dblclk")) {
			// The attributes are passed in the order par1, par6, par7, par2, par3, then the
			// double-click flag and the whole event node.
			wf.RD3RawClick(IntAttr(ev, "par1", 0), IntAttr(ev, "par6", 0), IntAttr(ev, "par7", 0),
					IntAttr(ev, "par2", 0), IntAttr(ev, "par3", 0), type.equals("dblclk"), ev);
		} else if (type.equals("resize")) {
			wf.RD3Resize(IntAttr(ev, "par1", 0), IntAttr(ev, "par2", 0), StrAttr(ev, "par3"));
		} else if (wf instanceof IDPanel) {
			IDPanel p = (IDPanel) wf;
			if (type.equals("scroll"))
				p.RD3Scroll(IntAttr(ev, "par1", 0));
			else if (type.equals("rowsel"))
				p.RD3RowSel(IntAttr(ev, "par1", 0), IntAttr(ev, "par2", 0));
			else if (type.equals("chgrow"))
				p.RD3ChangeRow(IntAttr(ev, "par1", 0), IntAttr(ev, "par2", 0));
			else if (type.equals("multisel"))
				p.RD3MultiSel(IntAttr(ev, "par1", 0), "1".equals(p2));
			else if (type.equals("pancmd"))
				p.RD3PanelCommand(p1);
			else if (type.equals("sort"))
				p.RD3Sort(IntAttr(ev, "par1", 0), IntAttr(ev, "par2", 0));
			else if (type.equals("selpage"))
				p.RD3SelectPage(p1);
			else if (type.equals("valchg"))
				p.RD3ValChange(p1, p2);
			else if (type.equals("valclk"))
				p.RD3ValClick(p1);
			else if (type.equals("reordcol"))
				p.RD3ReorderColumn(p1, p2);
			else if (type.equals("rszcol"))
				p.RD3ResizeColumn(IntAttr(ev, "par1", 0), IntAttr(ev, "par2", 0));
			else if (type.equals("expgrp"))
				p.RD3ExpandGroup(IntAttr(ev, "par1", 0), "1".equals(p2));
			else if (type.equals("morerows"))
				p.RD3MoreRows();
			else if (type.equals("listqbe"))
				p.RD3ListQBE(IntAttr(ev, "par1", 0), p2);
			else if (type.equals("clrqbe"))
				p.RD3ClearAllListQBE();
			else if (type.equals("focus"))
				p.OnRD3ClientFocus(IntAttr(ev, "par1", 0), "1".equals(p2));
			else if (type.equals("mover"))
				p.OnRD3ClientMouseOver(IntAttr(ev, "par1", 0), IntAttr(ev, "par2", 0));
		} else if (wf instanceof OBook) {
			// Book, tab view and tree frames each accept one event type; other types do nothing.
			if (type.equals("booktb"))
				((OBook) wf).RD3ToolbarHandler(p1, IntAttr(ev, "par2", 0));
		} else if (wf instanceof OTabView) {
			if (type.equals("tabsel"))
				((OTabView) wf).RD3SelectTab(p1);
		} else if (wf instanceof ATree) {
			if (type.equals("trsel"))
				((ATree) wf).RD3SelectNode(p1, !"0".equals(p2));
		}
	}

	/**
	 * Writes the RD3 differences of the application, its forms and its objects, followed by the
	 * queued client events.
	 */
	String RD3RenderDifferences(boolean fulltree) {
		XMLDoc doc = new XMLDoc();
		XMLNode root = doc.AddNewElement("rd3");
		XMLNode wep = null;
		// A full tree writes a "wep" element, an answer with flagged properties a "chg" element,
		// and otherwise no application element at all.
		if (fulltree)
			wep = root.AddNewElement("wep");
		else if (RD3Changed)
			wep = root.AddNewElement("chg");
		if (wep != null) {
			wep.SetAttribute("id", "wep");
			// In the full tree every index is passed with nodef true, which leaves out default
			// values; in a difference only flagged indices are written, with nodef false, so even
			// empty values are sent.
			for (int i = 0; i < RD3Glb.WEP_MAXPROP; i++)
				if (fulltree || RD3PropChg.get(i))
					SetRD3Property(i, wep, fulltree);
		}
		// Flags are cleared once the element is written, so the same change is not sent twice.
		RD3Changed = false;
		RD3PropChg.set(0, RD3Glb.WEP_MAXPROP, false);

		// Styles, commands, indicators, timers, voice, zones and then the forms in stack order add
		// their own differences under the same root.
		VisualStyleList.RD3RenderDifferences(root, fulltree);
		CmdObj.RD3RenderDifferences(root, fulltree, 0);
		IndObj.RD3RenderDifferences(root, fulltree);
		TimerObj.RD3RenderDifferences(root, fulltree, 0);
		VoiceObj.RD3RenderDifferences(root, fulltree);
		for (int i = 0; i < screenZones.size(); i++)
			screenZones.get(i).RD3RenderDifferences(root, fulltree);
		for (int i = 0; i < StackForm.size(); i++)
			((WebForm) StackForm.get(i)).RD3RenderDifferences(root, fulltree);

		// client commands
		if (iRedirectTo.stringValue().length() > 0) {
			// Redirect and alert become events after the differences and are reset, so each is
			// sent once.
			RD3Event ev = RD3AddEvent("redirect", "wep");
			ev.SetAttribute("url", iRedirectTo.stringValue());
			ev.SetAttribute("nw", iRedirectNewWindow ? "1" : "0");
			iRedirectTo = new IDVariant("");
			iRedirectNewWindow = false;
		}
		if (iAlertMessage.stringValue().length() > 0) {
			RD3Event ev = RD3AddEvent("alert", "wep");
			ev.SetAttribute("msg", iAlertMessage.stringValue());
			iAlertMessage = new IDVariant("");
		}
		// Queued events are sent in the order they were added; Send may return null, and only a
		// returned error node receives the error handler's texts.
		for (int i = 0; i < RD3Events.size(); i++) {
			RD3Event ev = (RD3Event) RD3Events.get(i);
			XMLNode n = ev.Send(root, fulltree);
			// the error event carries the texts of the error handler
			if (n != null && ev.Name.equals("error"))
				ErrObj.Render3(n);
		}
		// The queue and the error are cleared after sending, so the next answer does not repeat
		// them.
		RD3Events.clear();
		ErrObj.ClearError();
		return root.SaveToString(0);
	}

	// Flags one application property for the next difference; idx must lie below WEP_MAXPROP, the
	// size of the bit array.
	public void RD3Change(int idx) {
		RD3PropChg.set(idx, true);
		RD3Changed = true;
	}

	// With nodef true (full tree) default values are left out: an empty caption writes no cap
	// attribute, while after set_Caption the difference writes cap="" as well.
	void SetRD3Property(int idx, XMLNode t, boolean nodef) {
		switch (idx) {
		case RD3Glb.WEP_CAPTION:
			if (iCaption.stringValue().length() > 0 || !nodef)
				t.SetAttribute("cap", iCaption.stringValue());
			break;
		case RD3Glb.WEP_ACTIVEFORM:
			// The active form is always written; with no form it is "frm:0", because ActiveFormIdx
			// returns 0.
			t.SetAttribute("act", "frm:" + ActiveFormIdx());
			break;
		case RD3Glb.WEP_USEDECIMALDOT:
			if (UseDecimalDot() || !nodef)
				t.SetAttribute("dot", UseDecimalDot() ? "1" : "0");
			break;
		case RD3Glb.WEP_WELCOME:
			if (iWelcomeUrl.length() > 0 || !nodef)
				t.SetAttribute("wel", iWelcomeUrl);
			break;
		case RD3Glb.WEP_HELPFILE:
			if (HelpFile.length() > 0 || !nodef)
				t.SetAttribute("hlp", HelpFile);
			break;
		case RD3Glb.WEP_ENTRYPOINT:
			t.SetAttribute("ept", RD3EntryPoint);
			break;
		case RD3Glb.WEP_ENABLEGFX:
			t.SetAttribute("gfx", ParamsObj().EnableGFX ? "1" : "0");
			break;
		case RD3Glb.WEP_MENUTYPE:
			if (MenuType != 0 || !nodef)
				t.SetAttribute("mty", Integer.toString(MenuType));
			break;
		case RD3Glb.WEP_ENABLESND:
			t.SetAttribute("snd", ParamsObj().EnableSound ? "1" : "0");
			break;
		case RD3Glb.WEP_REFRESHLOC:
			if (iLogoffURL.length() > 0 || !nodef)
				t.SetAttribute("rlo", iLogoffURL);
			break;
		case RD3Glb.WEP_MENUWIDTH:
			t.SetAttribute("mwi", Integer.toString(MenuW));
			break;
		case RD3Glb.WEP_ACCENTCOLOR:
			if (iAccentColor != -1 || !nodef)
				t.SetAttribute("acc", Glb.GetWebColor(iAccentColor));
			break;
		case RD3Glb.WEP_SECCOLOR:
			if (iSecondaryColor != -1 || !nodef)
				t.SetAttribute("sec", Glb.GetWebColor(iSecondaryColor));
			break;
		case RD3Glb.WEP_DANGERCOLOR:
			if (iDangerColor != -1 || !nodef)
				t.SetAttribute("dan", Glb.GetWebColor(iDangerColor));
			break;
		case RD3Glb.WEP_LIGHTCOLOR:
			if (iLightColor != -1 || !nodef)
				t.SetAttribute("lig", Glb.GetWebColor(iLightColor));
			break;
		case RD3Glb.WEP_DARKCOLOR:
			if (iDarkColor != -1 || !nodef)
				t.SetAttribute("dar", Glb.GetWebColor(iDarkColor));
			break;
		case RD3Glb.WEP_BRIGHTCOLOR:
			if (iBrightColor != -1 || !nodef)
				t.SetAttribute("bri", Glb.GetWebColor(iBrightColor));
			break;
		case RD3Glb.WEP_VIBRANTCOLOR:
			if (iVibrantColor != -1 || !nodef)
				t.SetAttribute("vib", Glb.GetWebColor(iVibrantColor));
			break;
		// Indices without a case add no attribute.
		default:
			break;
		}
	}

	// The event is returned so the caller can add its attributes before the next
	// RD3RenderDifferences sends it.
	public RD3Event RD3AddEvent(String name, String ident) {
		RD3Event ev = new RD3Event();
		ev.Name = name;
		ev.Ident = ident;
		RD3Events.add(ev);
		return ev;
	}

	// form index: last part of an RD3 id ("xxx:...:FormIdx") or "frm:FormIdx"
	static int RD3FormIndex(String id) {
		// "pan:1:3" gives 3 and "frm:4" gives 4; with no colon the whole id is parsed ("7" gives
		// 7), and text that is not a number gives -1.
		int p = id.lastIndexOf(':');
		try {
			return Integer.parseInt(id.substring(p + 1));
		} catch (Exception e) {
			return -1;
		}
	}

	// frame index: part before the form index
	static int RD3FrameIndex(String id) {
		// "pan:1:3" takes the text between the last two colons and gives 1; in "frm:4" that text
		// is "frm", so the result is -1; an id whose only colon comes first also gives -1.
		int p = id.lastIndexOf(':');
		if (p < 1)
			return -1;
		// When there is a single colon, q is -1 and the substring starts at the beginning of the
		// id.
		int q = id.lastIndexOf(':', p - 1);
		try {
			return Integer.parseInt(id.substring(q + 1, p));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Frame content of an RD3 id ending with ":FrIndex:FormIdx".
	 */
	WebFrame RD3FindFrame(String id) {
		WebForm f = GetFormByIndex(RD3FormIndex(id), GetLiveForms());
		int fr = RD3FrameIndex(id);
		// Frame 0 cannot be addressed: the index must lie between 1 and the end of the form's
		// Frames.
		if (f == null || f.Frames == null || fr < 1 || fr >= f.Frames.length || f.Frames[fr] == null)
			return null;
		return f.Frames[fr].Content;
	}

	// frame content or command of an RD3 id
	Object RD3FindObject(String id) {
		// "cms:2" gives CmdSets[2] and "cmd:7" gives CmdLin[7]; an index beyond the array gives
		// null.
		if (id.startsWith("cms:") || id.startsWith("cmd:")) {
			int idx = Integer.parseInt(id.substring(4));
			if (id.startsWith("cms:"))
				return idx < CmdObj.CmdSets.length ? CmdObj.CmdSets[idx] : null;
			return idx < CmdObj.CmdLin.length ? CmdObj.CmdLin[idx] : null;
		}
		return RD3FindFrame(id);
	}

	// The field index is the third part from the end: "fld:5:2:3" and "val:row:5:2:3" both give
	// field 5 of frame 2 of form 3. Ids with fewer than four parts give null.
	public PField RD3FindField(String id) {
		// "fld:Index:FrIndex:FormIdx" (or "val:row:Index:FrIndex:FormIdx")
		String[] s = id.split(":");
		if (s.length < 4)
			return null;
		WebFrame wf = RD3FindFrame(id);
		if (!(wf instanceof IDPanel))
			return null;
		IDPanel p = (IDPanel) wf;
		try {
			int idx = Integer.parseInt(s[s.length - 3]);
			if (idx >= 0 && idx < p.Fields.length)
				return p.Fields[idx];
		} catch (NumberFormatException e) {
		}
		return null;
	}

	// Only a book frame with a BookObj can resolve a box id; anything else gives null.
	public ARptBox RD3FindBox(String id) {
		WebFrame wf = RD3FindFrame(id);
		if (wf instanceof OBook && ((OBook) wf).BookObj != null)
			return ((OBook) wf).BookObj.RD3FindBox(id);
		return null;
	}

	// The key runs from the first colon to the colon before FrIndex, so it may contain colons
	// itself: "trn:A:B:2:3" gives key "A:B".
	public ATreeNode RD3FindNode(String id) {
		// "trn:Key:FrIndex:FormIdx"
		WebFrame wf = RD3FindFrame(id);
		if (!(wf instanceof ATree))
			return null;
		int p1 = id.indexOf(':');
		int p2 = id.lastIndexOf(':', id.lastIndexOf(':') - 1);
		if (p1 < 0 || p2 <= p1)
			return null;
		return ((ATree) wf).GetNode(id.substring(p1 + 1, p2));
	}

	// custom element of a frame ("cse:FrIndex:FormIdx") or of a panel value
	CustomElement RD3FindCustomElement(String id) {
		// A subform frame returns its own custom element; a panel is searched field by field and
		// value by value for the element whose RD3 ident equals id.
		WebFrame wf = RD3FindFrame(id);
		if (wf instanceof ASubForm)
			return ((ASubForm) wf).pCustomElem;
		if (wf instanceof IDPanel) {
			IDPanel p = (IDPanel) wf;
			for (int i = 0; i < p.Fields.length; i++) {
				PField f = p.Fields[i];
				if (f == null || f.Values == null)
					continue;
				for (int j = 0; j < f.Values.length; j++)
					if (f.Values[j] != null && f.Values[j].iCustomElement != null && f.Values[j].iCustomElement.GetRD3Ident().equals(id))
						return f.Values[j].iCustomElement;
			}
		}
		return null;
	}

	// #######################################################################################
	// HTML output
	// #######################################################################################

	public void WriteStr(String s) {
		// A null string writes nothing.
		if (s == null)
			return;
		// a full page goes straight to the response, in order with Out.print; partial updates are
		// collected for SendRenderCmd
		if (RDStatus == 0 && Out != null)
			Out.print(s);
		else
			ResBuf.append(s);
	}

	public void SendRenderCmd(String elementId) {
		SendRenderCmd(elementId, "");
	}

	/**
	 * Sends to the client the HTML written since ResIdx, to be put into the element (mode "" replaces
	 * the content, "b" the element itself, "a" sets the text).
	 */
	public void SendRenderCmd(String elementId, String mode) {
		// ResIdx is clamped in case the buffer was shortened after it was set.
		if (ResIdx > ResBuf.length())
			ResIdx = ResBuf.length();
		// The fragment is the HTML written since the last call; it is cut off and replaced by one
		// RDSet line that carries it encoded.
		String frag = ResBuf.substring(ResIdx);
		ResBuf.setLength(ResIdx);
		ResBuf.append("parent.RDSet(" + Glb.JSEncode(elementId) + "," + Glb.JSEncode(Glb.HTMLEncodeRD2(frag)) + ",'" + mode + "');\n");
		// ResIdx moves past the new RDSet line, so the next fragment begins after it.
		ResIdx = ResBuf.length();
	}

	// writes the buffered output to the response
	void FlushResponse(String contentType) {
		// The content type is set only while the response is still uncommitted.
		if (Response != null && contentType != null && !Response.isCommitted())
			Response.setContentType(contentType);
		// Buffered text is printed after whatever has already been written straight to Out.
		if (ResBuf.length() > 0) {
			Out.print(ResBuf);
			ResBuf.setLength(0);
			ResIdx = 0;
		}
		Out.flush();
	}

	/**
	 * Writes the whole application page: header with caption and toolbar, menu, forms with their
	 * messages, status bar, and the pending client commands.
	 */
	void RenderPage() {
		// RDStatus 0 sends the page straight to Out; anything still in ResBuf is printed by the
		// final FlushResponse, after the page.
		RDStatus = 0;
		ResIdx = 0;
		if (Response != null && !Response.isCommitted())
			Response.setContentType("text/html; charset=utf-8");
		WriteStr("<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		WriteStr("<title>" + Glb.HTMLEncode(Caption().stringValue()) + "</title>");
		WriteStr("<link rel=stylesheet type=\"text/css\" href=\"" + ParamsObj().Theme + ".css\">");
		WriteStr("</head><body>");
		// The whole page is one multipart form that posts back to the application item, which is
		// how HandleUIRequest receives the fields.
		WriteStr("<form name=MainForm method=post action=\"" + UrlFor(Glb.ITEM_APP, "") + "\" enctype=\"multipart/form-data\">");
		// header
		WriteStr("<table class=MainTable cellspacing=0 cellpadding=0 style=\"width:100%\"><tr><td colspan=2 class=Header id=HEADER>");
		WriteStr("<span class=Caption>" + Glb.HTMLEncode(Caption().stringValue()) + "</span>");
		CmdObj.RenderToolbar();
		WriteStr("</td></tr><tr>");
		// menu
		if (!CmdObj.SuppressMenu()) {
			// The menu cell is left out when SuppressMenu is true; its width comes from MenuW in
			// pixels.
			WriteStr("<td valign=top class=Menu id=MENU style=\"width:" + MenuW + "px\"><table cellspacing=0 cellpadding=0 style=\"width:100%\">");
			CmdObj.RenderMenu();
			WriteStr("</table></td>");
		}
		// forms
		WriteStr("<td valign=top class=FormArea id=FORMAREA>");
		// An error is rendered at the top of the form area once and then cleared.
		if (ErrObj.IsError()) {
			ErrObj.Render();
			ErrObj.ClearError();
		}
		// Only the active form and the docked forms are rendered, in stack order.
		WebForm af = ActiveForm();
		for (int i = 0; i < StackForm.size(); i++) {
			WebForm f = (WebForm) StackForm.get(i);
			if (f == af || f.Docked)
				f.Render(this);
		}
		WriteStr("</td></tr>");
		// status bar
		WriteStr("<tr><td colspan=2 class=StatusBar id=SB>");
		IndObj.Render();
		WriteStr("</td></tr></table></form>");
		// client commands
		WriteStr("<script type=\"text/javascript\">");
		// The alert is written before the redirect, and both are reset so the next page does not
		// repeat them.
		if (iAlertMessage.stringValue().length() > 0) {
			WriteStr("alert(" + Glb.JSEncode(iAlertMessage.stringValue()) + ");");
			iAlertMessage = new IDVariant("");
		}
		if (iRedirectTo.stringValue().length() > 0) {
			if (iRedirectNewWindow)
				WriteStr("window.open(" + Glb.JSEncode(iRedirectTo.stringValue()) + ");");
			else
				WriteStr("window.location.href=" + Glb.JSEncode(iRedirectTo.stringValue()) + ";");
			iRedirectTo = new IDVariant("");
			iRedirectNewWindow = false;
		}
		for (int i = 0; i < ClientCommands.size(); i++)
			WriteStr((String) ClientCommands.get(i));
		ClientCommands.clear();
		WriteStr("</script>");
		WriteStr("</body></html>");
		// The partial-update flags are reset because the client now has the whole page.
		CmdObj.ResetRD();
		RDForm = RDHeader = RDSB = false;
		FlushResponse("text/html; charset=utf-8");
	}

	// Firefox (BrowserClass 2) does not get the ID tag even when the parameter enables it.
	public boolean CanUseIDTag() {
		return ParamsObj().UseIDTag && BrowserClass != 2;
	}

	// false does nothing; true marks every live form for redraw.
	public void set_RefreshUI(boolean v) {
		if (v) {
			RDForm = true;
			LinkedList l = GetLiveForms();
			for (int i = 0; i < l.size(); i++)
				((WebForm) l.get(i)).SetRD();
		}
	}

	/**
	 * After a commit to the given tables, refreshes every lookup of the open panels.
	 */
	public void RefreshAllLookups(String MstTable, String DOTable) {
		// Every IDPanel in frames 1 and up of every live form is refreshed; the two table names do
		// not narrow that set.
		LinkedList l = GetLiveForms();
		for (int i = 0; i < l.size(); i++) {
			WebForm f = (WebForm) l.get(i);
			for (int j = 1; f.Frames != null && j < f.Frames.length; j++) {
				if (f.Frames[j] != null && f.Frames[j].Content instanceof IDPanel)
					((IDPanel) f.Frames[j].Content).RefreshLookup();
			}
		}
	}

	// #######################################################################################
	// Parameters, headers, URLs
	// #######################################################################################

	public String GetParameter(String name) {
		// Without a request (server session start) every parameter is null.
		if (Request == null)
			return null;
		return Request.getParameter(name);
	}

	// Keys and values are wrapped as IDVariants; a header sent more than once is stored with its
	// first value, as returned by getHeader.
	public IDMap GetRequestHeaders() {
		IDMap m = new IDMap();
		if (Request == null)
			return m;
		Enumeration e = Request.getHeaderNames();
		while (e != null && e.hasMoreElements()) {
			String k = (String) e.nextElement();
			m.set_Value(new IDVariant(k), new IDVariant(Request.getHeader(k)));
		}
		return m;
	}

	// Each parameter name is stored with its first value, as returned by getParameter.
	public IDMap GetRequestParams() {
		IDMap m = new IDMap();
		if (Request == null)
			return m;
		Enumeration e = Request.getParameterNames();
		while (e != null && e.hasMoreElements()) {
			String k = (String) e.nextElement();
			m.set_Value(new IDVariant(k), new IDVariant(Request.getParameter(k)));
		}
		return m;
	}

	// URL parameters of the application call (all but WCI/WCE)
	void ExtractUrlParams() {
		// "?CMD=open&KEY=5&WCI=X" leaves UrlParams with CMD and KEY; every name starting with "WC"
		// is skipped.
		if (Request == null || Request.getParameter("CMD") == null)
			return;
		UrlParams.clear();
		Enumeration e = Request.getParameterNames();
		while (e.hasMoreElements()) {
			String k = (String) e.nextElement();
			if (!k.startsWith("WC"))
				UrlParams.put(k, Request.getParameter(k));
		}
	}

	// The value of CMD from the last request that carried it, or "".
	public IDVariant GetUrlParam() {
		return GetUrlParam(new IDVariant("CMD"));
	}

	// A key not present gives "" rather than null.
	public IDVariant GetUrlParam(IDVariant UrlKey) {
		String Res = (String) UrlParams.get(UrlKey.stringValue());
		return new IDVariant(Res == null ? "" : Res);
	}

	public String CalculateETag(byte[] data) {
		try {
			// The tag is the 32 hex digits of the MD5 digest in quotes; if the digest is
			// unavailable, it is the hex of the array's hash code, also in quotes.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] d = md.digest(data);
			StringBuilder sb = new StringBuilder("\"");
			for (int i = 0; i < d.length; i++)
				sb.append(String.format("%02x", d[i] & 0xff));
			return sb.append("\"").toString();
		} catch (Exception e) {
			return "\"" + Integer.toHexString(java.util.Arrays.hashCode(data)) + "\"";
		}
	}

	// null is stored as "", so UrlFor can test the length.
	public void SetUrlData(String s) {
		UrlData = s == null ? "" : s;
	}

	// With open set and an empty WCE, the URL ends with "&WCE=" so that the caller can append its
	// event text.
	public String UrlFor(String item) {
		return UrlFor(item, "", true);
	}

	// A closed URL also gets the DATA part when UrlData is set.
	public String UrlFor(String item, String wce) {
		return UrlFor(item, wce, false);
	}

	/**
	 * "?WCI=item&WCE=wce"; with open set the URL ends with the WCE text, so that the caller can
	 * append more of it.
	 */
	public String UrlFor(String item, String wce, boolean open) {
		// the DTT of a server session keeps its SESSNAME in its links
		String ss = GetParameter("SESSNAME");
		// With SESSNAME "s1" and UrlData "d", UrlFor("X", "5") gives
		// "?WCI=X&SESSNAME=s1&WCE=5&DATA=d"; only the session name is URL-encoded.
		String s = "?WCI=" + item + (ss != null ? "&SESSNAME=" + URLEncoder.encode(ss, StandardCharsets.UTF_8) : "") + "&WCE=" + wce;
		if (open)
			return s;
		if (UrlData.length() > 0)
			s += "&DATA=" + UrlData;
		return s;
	}

	// The HTML-encoded form can be placed inside an attribute value.
	public String UrlForEnc(String item, String wce) {
		return Glb.HTMLEncode(UrlFor(item, wce));
	}

	// The URL is sent by the next render, either the page or the RD3 differences.
	public void set_RedirectTo(IDVariant url) {
		iRedirectTo = url;
	}

	public IDVariant RedirectTo() {
		return iRedirectTo;
	}

	public void set_RedirectNewWindow(boolean b) {
		iRedirectNewWindow = b;
	}

	// The setters of LogoffURL and WelcomeUrl also flag their property, so the next RD3 difference
	// carries the new value.
	public void set_LogoffURL(String s) {
		iLogoffURL = s;
		RD3Change(RD3Glb.WEP_REFRESHLOC);
	}

	public void set_WelcomeUrl(String s) {
		iWelcomeUrl = s;
		RD3Change(RD3Glb.WEP_WELCOME);
	}

	public IDVariant AlertMessage() {
		return iAlertMessage;
	}

	public void set_AlertMessage(IDVariant v) {
		iAlertMessage = v;
	}

	/**
	 * Rich tooltip or notification on the client, anchored to an element id (or to the screen
	 * position when the anchor is empty).
	 */
	public void ShowTooltip(String text, String title, String anchorId, int left, int top, int position, int delay, int duration, boolean closeOnClick, int width, int height, String style, boolean unique) {
		// The tooltip is queued as an RD3 event named after the anchor; without RD3 it is also
		// added as a plain alert to ClientCommands.
		RD3Event ev = RD3AddEvent("tooltip", anchorId);
		ev.SetAttribute("text", text);
		ev.SetAttribute("title", title);
		ev.SetAttribute("left", Integer.toString(left));
		ev.SetAttribute("top", Integer.toString(top));
		ev.SetAttribute("pos", Integer.toString(position));
		ev.SetAttribute("delay", Integer.toString(delay));
		ev.SetAttribute("duration", Integer.toString(duration));
		ev.SetAttribute("cls", closeOnClick ? "1" : "0");
		ev.SetAttribute("width", Integer.toString(width));
		ev.SetAttribute("height", Integer.toString(height));
		ev.SetAttribute("style", style);
		ev.SetAttribute("unique", unique ? "1" : "0");
		if (!ParamsObj().UseRD3)
			ClientCommands.add("alert(" + Glb.JSEncode(text) + ");");
	}

	// With sound disabled in the parameters nothing is queued.
	public void SoundAction(String action, String sound) {
		if (!ParamsObj().EnableSound)
			return;
		RD3Event ev = RD3AddEvent("sound", "wep");
		ev.SetAttribute("action", action);
		ev.SetAttribute("sound", sound);
	}

	public String GetAppUrl() {
		return GetAppUrl(true, true);
	}

	public String GetAppUrl(boolean defDoc, boolean defPort) {
		if (Request == null)
			return "";
		// The address is the server's local address, not the name the client used, so behind a
		// proxy or NAT it may differ from the client URL.
		String url = Request.getScheme() + "://";
		url = url + Request.getLocalAddr();
		// The port is added only when defPort is true and it is not the scheme's default: on
		// "http" with local port 8080 the URL gets ":8080", while port 80 is left out.
		if (Request.getLocalPort() > 0 && defPort && ("http".equals(Request.getScheme()) && Request.getLocalPort() != 80 || "https".equals(Request.getScheme()) && Request.getLocalPort() != 443))
			url = url + ":" + Request.getLocalPort();
		url = url + Request.getContextPath();
		if (!url.endsWith("/"))
			url = url + "/";
		if (defDoc)
			url = url + Request.getRequestURL().substring(Request.getRequestURL().lastIndexOf("/") + 1);
		return url;
	}

	// #######################################################################################
	// Client, browser, layout
	// #######################################################################################

	// browser family and version from the User-Agent header
	void ReadBrowserInfo(String ua) {
		// A missing User-Agent counts as an empty one: unknown browser and not mobile.
		if (ua == null)
			ua = "";
		// Any one of the four markers in the user agent makes it mobile.
		iIsMobile = ua.indexOf("Mobile") != -1 || ua.indexOf("Android") != -1 || ua.indexOf("iPhone") != -1 || ua.indexOf("iPad") != -1;
		IEVer = 0;
		// The tests run in order: the IE markers first, Edge before Chrome because an Edge user
		// agent also contains "Chrome/", and Chrome before Safari because a Chrome user agent also
		// contains "Safari/".
		int p = ua.indexOf("MSIE ");
		if (p != -1) {
			BrowserClass = 0;
			iBrowserType = 1;
			try {
				// "MSIE 9.0;" gives 9.0 × 100 = 900; text that cannot be parsed gives 600, and the
				// major version is IEVer / 100.
				IEVer = (int) (Double.parseDouble(ua.substring(p + 5, ua.indexOf(';', p))) * 100);
			} catch (Exception e) {
				IEVer = 600;
			}
			iBrowserVersion = IEVer / 100;
		} else if (ua.indexOf("Trident/") != -1) {
			// Trident without "MSIE " is taken as version 11.
			BrowserClass = 0;
			iBrowserType = 1;
			IEVer = 1100;
			iBrowserVersion = 11;
		} else if (ua.indexOf("Firefox/") != -1) {
			BrowserClass = 2;
			iBrowserType = 2;
			iBrowserVersion = MajorVersion(ua, "Firefox/");
		} else if (ua.indexOf("Edg/") != -1) {
			BrowserClass = 1;
			iBrowserType = 8;
			iBrowserVersion = MajorVersion(ua, "Edg/");
		} else if (ua.indexOf("Chrome/") != -1) {
			BrowserClass = 1;
			iBrowserType = 7;
			iBrowserVersion = MajorVersion(ua, "Chrome/");
		} else if (ua.indexOf("Safari/") != -1) {
			BrowserClass = 1;
			iBrowserType = 3;
			iBrowserVersion = MajorVersion(ua, "Version/");
		} else {
			BrowserClass = 1;
			iBrowserType = 0;
			iBrowserVersion = 0;
		}
		// BrowserSubClass only records the mobile test.
		BrowserSubClass = iIsMobile ? 1 : 0;
	}

	// Reads the digits right after key: "Chrome/120.0.6099" gives 120; a missing key or no digits
	// gives 0.
	private static int MajorVersion(String ua, String key) {
		int p = ua.indexOf(key);
		if (p == -1)
			return 0;
		p += key.length();
		int e = p;
		while (e < ua.length() && Character.isDigit(ua.charAt(e)))
			e++;
		try {
			return Integer.parseInt(ua.substring(p, e));
		} catch (Exception ex) {
			return 0;
		}
	}

	public int BrowserInfo() {
		return BrowserInfo(false);
	}

	public int BrowserInfo(boolean version) {
		return version ? iBrowserVersion : iBrowserType;
	}

	// A theme whose name starts with "mobile" or "ionic" counts as mobile whatever the browser is.
	public boolean IsMobile() {
		return iIsMobile || ParamsObj().Theme.startsWith("mobile") || IsIonic();
	}

	public boolean IsBootstrap() {
		return ParamsObj().Theme.startsWith("bootstrap");
	}

	public boolean IsIonic() {
		return ParamsObj().Theme.startsWith("ionic");
	}

	public int ScreenW() {
		return iScreenW;
	}

	public int ScreenH() {
		return iScreenH;
	}

	// wepres passes redraw false, so a client resize only stores the size.
	public void ResizeClient(int w, int h, boolean redraw) {
		iScreenW = w;
		iScreenH = h;
		if (redraw) {
			RDForm = true;
			LinkedList l = GetLiveForms();
			for (int i = 0; i < l.size(); i++)
				((WebForm) l.get(i)).SetRD();
		}
	}

	public boolean ShiftKey() {
		return iShiftKey;
	}

	public boolean CtrlKey() {
		return iCtrlKey;
	}

	public boolean AltKey() {
		return iAltKey;
	}

	/**
	 * The screen zone at that position (ScreenZone.Position), or null.
	 */
	public ScreenZone ScreenZone(int Position) {
		// Returns the first zone whose Position() matches.
		for (int i = 0; i < screenZones.size(); i++)
			if (screenZones.get(i).Position() == Position)
				return screenZones.get(i);
		return null;
	}

	// Zones need both the zone parameter and RD3.
	public boolean UseZones() {
		return ParamsObj().UseZones && ParamsObj().UseRD3;
	}

	// #######################################################################################
	// Forms
	// #######################################################################################

	/**
	 * Factory of form #FormIdx; the application subclass creates its forms here.
	 */
	public WebForm CreateFormByIndex(int FormIdx) {
		// The base class creates no form, so GetForm with flOpen returns null until a subclass
		// overrides this.
		return null;
	}

	public WebForm ActiveForm() {
		// The explicit choice wins while it is still in the stack; contains checks membership
		// only, so a docked form chosen by ActivateForm can be returned here too.
		if (iActiveForm != null && StackForm.contains(iActiveForm))
			return iActiveForm;
		iActiveForm = null;
		// As a fallback, the topmost non-docked form is taken, or null when only docked forms are
		// open.
		for (int i = StackForm.size() - 1; i >= 0; i--) {
			WebForm f = (WebForm) StackForm.get(i);
			if (!f.Docked)
				return f;
		}
		return null;
	}

	// 0 stands for no active form.
	public int ActiveFormIdx() {
		WebForm f = ActiveForm();
		return f != null ? f.FormIdx : 0;
	}

	// Returns the first docked form in stack order.
	public WebForm DockedForm() {
		for (int i = 0; i < StackForm.size(); i++) {
			WebForm f = (WebForm) StackForm.get(i);
			if (f.Docked)
				return f;
		}
		return null;
	}

	// brings a form on top of the stack and makes it the active one
	void ActivateForm(WebForm f) {
		if (f == null)
			return;
		// A non-docked form moves to the top of the stack; docked forms keep their place.
		if (!f.Docked) {
			StackForm.remove(f);
			StackForm.add(f);
		}
		iActiveForm = f;
		RD3Change(RD3Glb.WEP_ACTIVEFORM);
		RDForm = true;
		f.SetRD();
		// The form's timers are switched on before Form_Activate, so the hook runs with the form
		// already active and its timers running.
		TimerObj.ActivateTimers(f.FormIdx, true);
		f.Form_Activate();
	}

	public WebForm GetForm(int FormIdx) {
		return GetForm(FormIdx, 0, true);
	}

	/**
	 * The open form with that index; with flOpen a closed one is created and shown.
	 */
	public WebForm GetForm(int FormIdx, int flModal, boolean flOpen) {
		// Searches the live forms, subforms included; a form not found is created by the factory
		// only when flOpen is true.
		WebForm f = GetFormByIndex(FormIdx, GetLiveForms());
		if (f == null && flOpen) {
			f = CreateFormByIndex(FormIdx);
			if (f != null)
				OpenForm(f, flModal);
		}
		return f;
	}

	// puts a new form into the stack
	void OpenForm(WebForm f, int flModal) {
		// A form not yet initialised is bound to this entry point first.
		if (f.MainFrm == null || f.Frames == null)
			f.Init(this);
		// A flModal of 0 leaves the form's own OpenAs.
		if (flModal != 0)
			f.OpenAs = flModal;
		StackForm.add(f);
		// RD3NewObj marks the form as new for the next RD3 answer; roles are applied before
		// activation, so Form_Activate sees them.
		f.RD3NewObj = true;
		RolObj.ApplyRoles(f.FormIdx, f);
		ActivateForm(f);
	}

	// The first form with a matching index wins.
	public WebForm GetFormByIndex(int FormIdx, LinkedList forms) {
		for (int i = 0; i < forms.size(); i++) {
			WebForm f = (WebForm) forms.get(i);
			if (f.FormIdx == FormIdx)
				return f;
		}
		return null;
	}

	/**
	 * Open forms with the forms embedded in them (sub-forms).
	 */
	public LinkedList GetLiveForms() {
		LinkedList l = new LinkedList();
		for (int i = 0; i < StackForm.size(); i++) {
			WebForm f = (WebForm) StackForm.get(i);
			l.add(f);
			// Each top form is followed by the subforms that GetSubForm appends, so the list goes
			// form, its subforms, next form.
			f.GetSubForm(l);
		}
		return l;
	}

	/**
	 * Opens a form by its class name (a class of the application package).
	 */
	public boolean Show(String FormName, int flModal, WebForm Owner) {
		// Open forms are matched by simple class name ignoring case, and the first match is
		// activated.
		for (int i = 0; i < StackForm.size(); i++) {
			WebForm f = (WebForm) StackForm.get(i);
			if (f.getClass().getSimpleName().equalsIgnoreCase(FormName)) {
				ActivateForm(f);
				return true;
			}
		}
		try {
			// Otherwise the class is loaded from the entry point's package: a subclass in
			// "app.web" with FormName "Orders" loads "app.web.Orders". Any failure is logged and
			// gives false.
			String ns = getClass().getPackage() != null ? getClass().getPackage().getName() + "." : "";
			Class c = getClass().getClassLoader().loadClass(ns + FormName);
			WebForm f = (WebForm) c.getDeclaredConstructor().newInstance();
			OpenForm(f, flModal);
			return true;
		} catch (Exception e) {
			DTTObj.AddException("", "WebEntryPoint.Show", "Can't open form " + FormName + ": ", e);
			return false;
		}
	}

	public void UnloadForm(int FormIdx) {
		UnloadForm(FormIdx, true);
	}

	/**
	 * Closes a form: the form may cancel through UnloadForm(Cancel); its timers stop.
	 */
	public void UnloadForm(int FormIdx, boolean flRis) {
		// Only top-level forms in StackForm can be unloaded here; an unknown index does nothing.
		WebForm f = GetFormByIndex(FormIdx, StackForm);
		if (f == null)
			return;
		IDVariant Cancel = new IDVariant();
		// The form's own UnloadForm may set Cancel; any non-zero value leaves the form open with
		// nothing changed.
		f.UnloadForm(Cancel);
		if (Cancel.intValue() != 0)
			return;
		TimerObj.ActivateTimers(FormIdx, false);
		StackForm.remove(f);
		if (iActiveForm == f)
			iActiveForm = null;
		// The client is told to close the form's element, and the active-form property is flagged.
		RD3AddEvent("close", f.GetRD3Ident());
		RD3Change(RD3Glb.WEP_ACTIVEFORM);
		RDForm = true;
		// With flRis true the new active form is activated, which restarts its timers and runs its
		// Form_Activate.
		if (flRis) {
			WebForm a = ActiveForm();
			if (a != null)
				ActivateForm(a);
		}
	}

	// Activates the current top form again, or with no forms left only flags the active-form
	// property.
	public void ActivateNextForm() {
		WebForm a = ActiveForm();
		if (a != null)
			ActivateForm(a);
		else
			RD3Change(RD3Glb.WEP_ACTIVEFORM);
	}

	public void HandleCloseAllEvent(Object Src) {
		// A copy is walked because UnloadForm removes from StackForm; forms close top first, with
		// flRis false so none is activated in between, and a form that cancels stays open.
		Object[] l = StackForm.toArray();
		for (int i = l.length - 1; i >= 0; i--)
			UnloadForm(((WebForm) l[i]).FormIdx, false);
	}

	/**
	 * Applies the changes of the in-memory database to the open forms.
	 */
	public void UpdateIMDBState() {
		// When the in-memory database reports changes under flag 1, every live form and the status
		// bar are marked for redraw and the flag is reset.
		if (IMDB != null && IMDB.IsModified(1)) {
			LinkedList l = GetLiveForms();
			for (int i = 0; i < l.size(); i++)
				((WebForm) l.get(i)).SetRD();
			RDSB = true;
			IMDB.ResetModified(1);
		}
	}

	// #######################################################################################
	// Sub-objects and settings
	// #######################################################################################

	public Params ParamsObj() {
		return iParamsObj;
	}

	public VisAttrList GetVisualStyleList() {
		return VisualStyleList;
	}

	public boolean UseDecimalDot() {
		return ParamsObj().UseDecimalDot;
	}

	// Also flags the property, so RD3 clients switch their decimal separator.
	public void set_UseDecimalDot(boolean b) {
		ParamsObj().UseDecimalDot = b;
		RD3Change(RD3Glb.WEP_USEDECIMALDOT);
	}

	public IDVariant Caption() {
		return iCaption;
	}

	public void set_Caption(IDVariant v) {
		iCaption = v;
		RD3Change(RD3Glb.WEP_CAPTION);
	}

	public IDVariant UserName() {
		return iUserName;
	}

	public void set_UserName(IDVariant v) {
		iUserName = v;
	}

	// The language from the roles wins unless it is null, empty or ".".
	public String GetAppLanguage() {
		if (RolObj != null && RolObj.glbLanguage != null && RolObj.glbLanguage.length() > 0 && !RolObj.glbLanguage.equals("."))
			return RolObj.glbLanguage;
		return AppLanguage;
	}

	/**
	 * Reads again the RTC data after a reload of the RTC engine.
	 */
	public void RTCReset() {
		// Each live form selects its RTC data by RTCGuid before it is configured, then is marked
		// for redraw.
		QwlRoles.clear();
		RTCObj.ConfigureApplication();
		LinkedList l = GetLiveForms();
		for (int i = 0; i < l.size(); i++) {
			WebForm f = (WebForm) l.get(i);
			RTCObj.SelectForm(f.RTCGuid);
			RTCObj.ConfigureForm(f);
			f.SetRD();
		}
		RD3Change(RD3Glb.WEP_RTCRESET);
	}

	// #######################################################################################
	// Application event hooks. The runtime calls them and the application subclass overrides
	// them; the base class has nothing to do, so they stay empty.
	// #######################################################################################

	public void CmdClickCB(int CmdIdx) {
	}

	public void TimerTickCB(int TimerIdx) {
	}

	// HandleUIRequest calls it with the CMD value of URLs such as "?CMD=...".
	public void OnCommand(IDVariant Command) {
	}

	public void GlobalCmdSetCommand(ACommand CmdSet, ACommand Cmd, IDVariant Cancel) {
	}

	public void OnCmdSetChangeExpand(ACommand CmdSet, IDVariant Expanded, IDVariant Cancel) {
	}

	public void OnCmdSetCommand(ACommand CmdSet, IDVariant CmdIdx, IDVariant ChildIdx, IDVariant Cancel) {
	}

	public void OnCmdSetGeneralDrag(ACommand CmdSet, IDVariant DragInfo, IDVariant CmdIdx, IDVariant ChildIdx) {
	}

	public void OnCmdSetGeneralDrop(ACommand CmdSet, IDVariant DragInfo, IDVariant CmdIdx, IDVariant ChildIdx) {
	}

	public void OnOpenPopup(ACommand CmdSet, IDVariant Direction, IDVariant Cancel) {
	}

	public void OnException(IDVariant Header, IDVariant Number, IDVariant Description, IDVariant Effects, IDVariant Actions, IDVariant Source, IDVariant Skip) {
	}

	public void OnFileUploaded(IDVariant Operation, IDVariant FileName, IDVariant NumBytes, IDVariant Result, IDVariant LocalPath, Object Src, Object Dst, IDVariant Cancel) {
	}

	public void OnSessionMessage(IDVariant FromSession, IDVariant Message, IDArray Args, IDVariant Result) {
	}

	public void OnSendHelpMail(IDMailer Mailer, IDVariant AutoEmail, IDVariant Cancel) {
	}

	public void AfterHelpSession(IDVariant SessionID, IDVariant RunMode, IDVariant ErrorPercent, IDVariant UserID, IDVariant Output) {
	}

	public void AfterLogin() {
	}

	public void OnSynchronize(IDVariant User, IDVariant Password, IDVariant ClientDomain, IDVariant TimeStamp, IDVariant Cancel) {
	}

	public void OnSyncFilter(IDVariant LocalDomain, IDVariant Filter) {
	}

	public void OnSyncQuery(IDVariant Command, IDArray Params, IDVariant ClientDomain, IDCachedRowSet RS) {
	}

	public void OnEndSynchronization(IDVariant Success, IDVariant SkipRefreshUI, IDArray TablesChanged) {
	}

	public void OnAppMessage(IDVariant message, Object param) {
	}

	/**
	 * Fires AfterLogin: roles are applied again to the open forms.
	 */
	public void FireAfterLogin() {
		// The hook runs first, so the roles applied after it already reflect the login.
		AfterLogin();
		LinkedList l = GetLiveForms();
		for (int i = 0; i < l.size(); i++) {
			WebForm f = (WebForm) l.get(i);
			RolObj.ApplyRoles(f.FormIdx, f);
		}
	}

	/**
	 * Records an exception in the session trace.
	 */
	public void TraceError(Exception e) {
		// Without a request or trace manager nothing is traced, and a failure while tracing is
		// ignored.
		if (TraceManager == null || Request == null)
			return;
		try {
			TraceManager.TraceError(Request.getSession().getId(), e);
		} catch (Exception ex) {
		}
	}

	// #######################################################################################
	// Database
	// #######################################################################################

	/**
	 * Opens the connection if it is closed, with its saved connection data or with the defaults
	 * of its database object.
	 */
	public void OpenConnection(IDConnection DB) {
		// An open connection is left as it is.
		if (DB == null || DB.IsOpen())
			return;
		try {
			String cs = DB.pConnString;
			String user = DB.pUserName;
			String pwd = DB.pPassword;
			// With no connection string of its own, the connection takes the default string, user
			// and password of its database object, all three together.
			if ((cs == null || cs.length() == 0) && DB.Parent != null) {
				cs = DB.Parent.DefaultConnStr();
				user = DB.Parent.DefaultUserId();
				pwd = DB.Parent.DefaultPassword();
			}
			// A null connection string leaves the connection closed without an error.
			if (cs == null)
				return;
			DB.Open(cs, user, pwd, null);
			// Each opened connection is listed once so that CloseAllDBConnections closes it at the
			// end of the request; opening failures are logged, not thrown.
			if (!OpenedConnections.contains(DB))
				OpenedConnections.add(DB);
		} catch (Exception e) {
			DTTObj.AddException("", "WebEntryPoint.OpenConnection", "Exception while opening the connection: ", e);
		}
	}

	// null when no database object has that name.
	public IDConnection GetDBByName(String Name) {
		IDBObject dbo = GetDBObjByName(Name);
		return dbo != null ? dbo.GetDB() : null;
	}

	/**
	 * Database objects of the application by name; the application subclass provides them.
	 */
	public IDBObject GetDBObjByName(String Name) {
		// The base class knows no database objects and returns null.
		return null;
	}

	/**
	 * Closes (or returns to the pool) the connections opened during the request, unless a
	 * transaction is still open.
	 */
	public void CloseAllDBConnections() {
		Iterator i = OpenedConnections.iterator();
		while (i.hasNext()) {
			IDConnection c = (IDConnection) i.next();
			try {
				// A connection inside a transaction stays open and listed, and is examined again
				// at the end of the next request.
				if (c.TransCount == 0) {
					if (c.IsOpen())
						c.Close();
					i.remove();
				}
			} catch (Exception e) {
				// A connection whose close throws is dropped from the list all the same.
				i.remove();
			}
		}
	}

	// With reason 0 the result is the possibly substituted table text.
	public String HandleTableSubst(String sql, int QryType) {
		return TableSubst("", "", sql, 0, QryType);
	}

	// The arguments are wrapped in IDVariants so the hook can change them; reason 0 returns
	// SrcTable after the hook, any other reason returns JoinType. With reason 1 and a hook that
	// changes nothing, the JoinType as passed comes back.
	public String TableSubst(String PreviousTable, String JoinType, String SrcTable, int Reason, int QryType) {
		IDVariant previousTable = new IDVariant(PreviousTable);
		IDVariant joinType = new IDVariant(JoinType);
		IDVariant srcTable = new IDVariant(SrcTable);
		IDVariant reason = new IDVariant(Reason);
		IDVariant qryType = new IDVariant(QryType);

		OnTableSubstitution(previousTable, joinType, srcTable, reason, qryType);

		if (Reason == 0)
			return srcTable.stringValue();
		return joinType.stringValue();
	}

	// The base implementation hands the call to the components through DispatchToComp.
	public void OnTableSubstitution(IDVariant PreviousTable, IDVariant JoinType, IDVariant SrcTable, IDVariant Reason, IDVariant QryType) {
		DispatchToComp("OnTableSubstitution", new Object[] {PreviousTable, JoinType, SrcTable, Reason, QryType});
	}

	// #######################################################################################
	// Documents
	// #######################################################################################

	public IDDocument CreateDocument(String ClassName) {
		// The overloads start with an empty list of already-notified components.
		return CreateDocument(ClassName, new ArrayList());
	}

	/**
	 * Document factory: the application subclass creates its documents here.
	 */
	public IDDocument CreateDocument(String ClassName, ArrayList compAlreadyNotified) {
		return null;
	}

	public boolean CreateDocument(IDCollection IDColl, String ClassName) {
		return CreateDocument(IDColl, ClassName, new ArrayList());
	}

	/**
	 * Adds a new document of the class to the collection; the application subclass implements it.
	 */
	public boolean CreateDocument(IDCollection IDColl, String ClassName, ArrayList compAlreadyNotified) {
		return false;
	}

	public IDDocument GetFromDNA(IDVariant DNA, boolean FromCache, int Levels) {
		return GetFromDNA(DNA, FromCache, Levels, false);
	}

	/**
	 * Creates and loads a document from its DNA string (second argument: from cache).
	 */
	public IDDocument GetFromDNA(IDVariant DNA, boolean FromCache, int Levels, boolean SkipLoad) {
		// Documents loaded this way are bound to this entry point and its in-memory database.
		return IDDocument.GetFromDNA(DNA, FromCache, Levels, this, IMDB, SkipLoad);
	}

	public DTTEngine getDTTObj() {
		return DTTObj;
	}

	public RTCEngine getRTCObj() {
		return RTCObj;
	}

	public Roles getRolObj() {
		return RolObj;
	}

	public IMDBObj getIMDB() {
		return IMDB;
	}

	public int IMDBOffset() {
		return 0;
	}

	// #######################################################################################
	// Components
	// #######################################################################################

	public void InitComponents() {
		// With no components nothing is done; otherwise each component gets this owner and then
		// the current request.
		if (CompList.size() == 0)
			return;
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext()) {
			WebEntryPoint cmp = (WebEntryPoint) pos.next();
			cmp.SetOwner(this);
		}
		// BeginCompRequest follows SetOwner so that the components get the owner's path and
		// request.
		BeginCompRequest();
	}

	public void BeginCompRequest() {
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext()) {
			WebEntryPoint cmp = (WebEntryPoint) pos.next();
			// A component keeps a path of its own and takes the owner's only when it has none.
			if (RealPath.length() > 0 && cmp.RealPath.length() == 0)
				cmp.RealPath = RealPath;
			cmp.RevNum = RevNum;
			cmp.IDVer = IDVer;
			cmp.AppVersion = AppVersion;
			// A component without roles shares the owner's through CreateCompRoles.
			if (cmp.RolObj == null)
				cmp.CreateCompRoles();
			cmp.Request = Request;
			cmp.Response = Response;
			// The call recurses, so nested components receive the request too.
			cmp.BeginCompRequest();
		}
	}

	// Each of the three entry point kinds has its own CompList; a duplicate is not added and any
	// other owner type is ignored.
	public void AttachCompTo(IWebEntryPoint owner) {
		if (owner instanceof WebEntryPoint) {
			if (!((WebEntryPoint) owner).CompList.contains(this))
				((WebEntryPoint) owner).CompList.add(this);
		} else if (owner instanceof com.melretor.svc.WebEntryPoint) {
			if (!((com.melretor.svc.WebEntryPoint) owner).CompList.contains(this))
				((com.melretor.svc.WebEntryPoint) owner).CompList.add(this);
		} else if (owner instanceof com.melretor.ws.WebEntryPoint) {
			if (!((com.melretor.ws.WebEntryPoint) owner).CompList.contains(this))
				((com.melretor.ws.WebEntryPoint) owner).CompList.add(this);
		}
	}

	public void SetOwner(IWebEntryPoint owner) {
		if (owner instanceof WebEntryPoint) {
			// Only an owner of this class becomes CompOwner and lends its context to a component
			// that has none.
			CompOwner = (WebEntryPoint) owner;
			if (iContext == null)
				iContext = CompOwner.iContext;
		}
		// a component's files are its owner's: without a context its constructor took the working directory
		RealPath = owner.getRealPath();
		// The component's temp folder moves under the owner's path.
		iTempPath = RealPath + File.separator + "temp";
	}

	// Roles are shared with the owner when there is one; otherwise the component gets its own.
	public void CreateCompRoles() {
		if (CompOwner != null)
			RolObj = CompOwner.RolObj;
		else
			RolObj = new Roles(this);
	}

	public void DispatchToComp(String meth, Object[] par) {
		if (CompList.size() == 0)
			return;
		// The parameter types come from the runtime classes, with Integer mapped to int:
		// OnTableSubstitution's five IDVariants look for a method with five IDVariant parameters.
		// getMethod finds only a public method with exactly those types.
		Class[] types = new Class[par.length];
		for (int i = 0; i < par.length; i++)
			types[i] = par[i] instanceof Integer ? Integer.TYPE : par[i].getClass();
		if (CompAlreadyNotified == null)
			CompAlreadyNotified = new ArrayList();

		ListIterator pos = CompList.listIterator();
		while (pos.hasNext()) {
			WebEntryPoint cmp = (WebEntryPoint) pos.next();
			// A shared component whose namespace was already called in this dispatch is skipped.
			if (cmp.SharedInstance && CompAlreadyNotified.indexOf(cmp.CompNameSpace) != -1)
				continue;
			try {
				Method m = cmp.getClass().getMethod(meth, types);
				// The namespace is recorded before the call, so even a call that throws counts as
				// made.
				CompAlreadyNotified.add(cmp.CompNameSpace);
				m.invoke(cmp, par);
			} catch (Exception e) {
				// A component without the method, or one that throws, is reported on stderr and
				// the loop goes on.
				e.printStackTrace(System.err);
			}
		}
		// The list is reset after each dispatch.
		CompAlreadyNotified = null;
	}

	public void SendAppMessage(IDVariant message, Object param) {
		FireOnAppMessage(message, param, new ArrayList());
	}

	// Walks the owner and then its components depth first; the list of visited entry points makes
	// a component reachable twice receive the message once.
	public void FireOnAppMessage(IDVariant message, Object param, ArrayList compAlreadyNotified) {
		if (compAlreadyNotified.contains(this))
			return;
		compAlreadyNotified.add(this);
		OnAppMessage(message, param);
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext()) {
			WebEntryPoint cmp = (WebEntryPoint) pos.next();
			cmp.FireOnAppMessage(message, param, compAlreadyNotified);
		}
	}

	/**
	 * This application if its namespace is ns, else the component with that namespace.
	 */
	public WebEntryPoint GetCompFromNameSpace(String ns) {
		// Searches this entry point and then its components recursively, depth first; a null
		// namespace gives null.
		if (ns == null)
			return null;
		if (ns.equals(CompNameSpace))
			return this;
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext()) {
			WebEntryPoint cmp = ((WebEntryPoint) pos.next()).GetCompFromNameSpace(ns);
			if (cmp != null)
				return cmp;
		}
		return null;
	}

	// Follows CompOwner up to the top-level application.
	public IWebEntryPoint GetApplication() {
		if (CompOwner != null)
			return CompOwner.GetApplication();
		return this;
	}

	// The components are told before this entry point marks itself as unloading.
	public void ExitApp(String d) {
		DispatchToComp("ExitApp", new Object[] {d});
		Unloading = true;
	}

	// path of a library jar: a bare file name is in the application's WEB-INF/lib
	private String LibraryPath(String LibName) {
		// "lib.jar" becomes RealPath + "/WEB-INF/lib/lib.jar"; a name with a slash or backslash is
		// kept as a path.
		if (LibName.indexOf('\\') == -1 && LibName.indexOf('/') == -1)
			LibName = RealPath + "/WEB-INF/lib/" + LibName;
		// Backslashes become slashes: "C:\libs\x.jar" gives "C:/libs/x.jar".
		return LibName.replaceAll("\\\\", "/");
	}

	// library class loader
	private ClassLoader GetLoader(String LibName) throws Exception {
		// The base loader is the thread's context loader, or this class's loader when the thread
		// has none; an empty library name returns it.
		ClassLoader currCL = Thread.currentThread().getContextClassLoader();
		if (currCL == null)
			currCL = getClass().getClassLoader();
		if (LibName.equals(""))
			return currCL;
		LibName = LibraryPath(LibName);

		ClassLoader cl = currCL;
		// If any URLClassLoader in the parent chain already has the jar (the URL compared ignoring
		// case as "file:/path" or "file:path"), the current loader is reused.
		while (cl != null) {
			if (cl instanceof URLClassLoader) {
				URL[] urls = ((URLClassLoader) cl).getURLs();
				for (int i = 0; i < urls.length; i++)
					if (urls[i].toString().compareToIgnoreCase("file:/" + LibName) == 0 || urls[i].toString().compareToIgnoreCase("file:" + LibName) == 0)
						return currCL;
			}
			cl = cl.getParent();
		}
		URLClassLoader newCL = new URLClassLoader(new URL[] {new File(LibName).toURI().toURL()}, currCL);
		// The new loader becomes the thread's context loader, so a later call on this thread finds
		// the jar in the chain and does not create another loader.
		Thread.currentThread().setContextClassLoader(newCL);
		return newCL;
	}

	public Object CreateObjFromLibrary(String LibName, String ClsName) throws Exception {
		ClassLoader cloader = GetLoader(LibName);

		WebEntryPoint pMain = null;
		Object obj = null;
		// For a library, its entry point is found or created first, and the class is then loaded
		// from that entry point's namespace.
		if (!LibName.equals("")) {
			String tMyWebEntryPoint = null;
			JarFile jarfile = new JarFile(LibraryPath(LibName));
			Enumeration entries = jarfile.entries();
			while (entries.hasMoreElements()) {
				String entryName = ((ZipEntry) entries.nextElement()).getName();
				if (entryName.endsWith(".class")) {
					// "app/lib/MyWebEntryPoint.class" becomes "app.lib.MyWebEntryPoint", and the
					// first such class ends the scan.
					String clsname = entryName.substring(0, entryName.length() - 6).replaceAll("/", ".");
					if (clsname.indexOf(".MyWebEntryPoint") != -1) {
						tMyWebEntryPoint = clsname;
						break;
					}
				}
			}
			jarfile.close();

			// A component of the same class already attached here is reused.
			ListIterator pos = CompList.listIterator();
			while (pos.hasNext()) {
				WebEntryPoint cmp = (WebEntryPoint) pos.next();
				if (cmp.getClass().getName().equals(tMyWebEntryPoint)) {
					pMain = cmp;
					break;
				}
			}

			// The namespace is the package of the library's entry point: "app.lib".
			String ns = tMyWebEntryPoint.substring(0, tMyWebEntryPoint.lastIndexOf('.'));
			// Otherwise an instance with that namespace elsewhere in the application is reused,
			// but only when it is shared.
			if (pMain == null) {
				pMain = GetApplication().GetCompFromNameSpace(ns);
				if (pMain != null && !pMain.SharedInstance)
					pMain = null;
			}

			if (pMain == null) {
				Class webClass = cloader.loadClass(tMyWebEntryPoint);
				Constructor constructor = webClass.getConstructor(new Class[] {ServletContext.class});
				// Built with no context; SetOwner below gives it the owner's context and path.
				pMain = (WebEntryPoint) constructor.newInstance(new Object[] {null});

				// Can't create a document at runtime if application is demo
				if (pMain.ParamsObj().DemoMode == 1) {
					DTTObj.AddMsg(1, "", 200, "MainFrm.CreateObjFromLibrary", "You can't create objects from a DEMO library");
					return null;
				}

				// The new component is named, attached, given an owner and its form-0 timers, then
				// receives the current request before InitApp runs.
				pMain.CompNameSpace = ns;
				pMain.AttachCompTo(this);
				pMain.SetOwner(this);
				pMain.TimerObj.ActivateTimers(0, true);
				BeginCompRequest();
				pMain.InitApp();
			}

			// The class name is looked up inside the component's namespace: "Orders" becomes
			// "app.lib.Orders". A document is bound to the component and its in-memory database.
			obj = cloader.loadClass((pMain.CompNameSpace != null ? pMain.CompNameSpace + "." : "") + ClsName).getDeclaredConstructor().newInstance();
			if (obj instanceof IDDocument) {
				((IDDocument) obj).SetMainFrm(pMain, pMain.IMDB);
				return obj;
			}
		} else {
			// Without a library the name must be fully qualified, and documents are bound to this
			// entry point.
			obj = cloader.loadClass(ClsName).getDeclaredConstructor().newInstance();
			if (obj instanceof IDDocument)
				((IDDocument) obj).SetMainFrm(this, IMDB);
		}
		return obj;
	}

	public IDArray GetLibraryObjList(String LibName, boolean flDocs) throws Exception {
		ClassLoader cloader = GetLoader(LibName);
		IDArray arr = new IDArray();
		// flDocs selects document classes; otherwise form classes are listed.
		Class searchType = flDocs ? IDDocument.class : WebForm.class;
		// An empty name lists the classes of the application's own package, read from the folder
		// or jar that it comes from (the class loader's list of loaded classes is closed on Java 17).
		String pkg = "";
		File src;
		// For a library, every class in the jar at any depth is a candidate.
		if (!LibName.equals("")) {
			src = new File(LibraryPath(LibName));
		} else {
			// With an empty name, only the direct members of the application's package are read,
			// from its folder or its jar.
			Class app = GetApplication().getClass();
			cloader = app.getClassLoader();
			pkg = app.getPackage().getName().replace('.', '/') + "/";
			src = new File(app.getProtectionDomain().getCodeSource().getLocation().toURI());
		}
		ArrayList names = new ArrayList();
		if (src.isDirectory()) {
			String[] files = new File(src, pkg).list();
			for (int i = 0; files != null && i < files.length; i++)
				names.add(pkg + files[i]);
		} else {
			JarFile jarfile = new JarFile(src);
			Enumeration entries = jarfile.entries();
			while (entries.hasMoreElements())
				names.add(((ZipEntry) entries.nextElement()).getName());
			jarfile.close();
		}
		for (int i = 0; i < names.size(); i++) {
			String entryName = (String) names.get(i);
			// With pkg "app/web/", "app/web/Orders.class" is kept and "app/web/sub/X.class" is
			// skipped, because a '/' follows the prefix.
			if (!entryName.endsWith(".class") || !entryName.startsWith(pkg) || pkg.length() > 0 && entryName.indexOf('/', pkg.length()) != -1)
				continue;
			String clsname = entryName.substring(0, entryName.length() - 6).replace('/', '.');
			try {
				Class cls = cloader.loadClass(clsname);
				// Only public classes of the wanted type are listed, by simple name, leaving out
				// any whose name contains "MyWebForm"; classes that fail to load are skipped.
				if ((cls.getModifiers() & java.lang.reflect.Modifier.PUBLIC) != 0
						&& searchType.isAssignableFrom(cls) && clsname.indexOf("MyWebForm") == -1)
					arr.add_Value(new IDVariant(clsname.substring(clsname.lastIndexOf('.') + 1)));
			} catch (Exception e) {
			} catch (NoClassDefFoundError nde) {
			}
		}
		return arr;
	}

	// #######################################################################################
	// Files
	// #######################################################################################

	public String getRealPath() {
		return RealPath;
	}

	public String TempPath() {
		return iTempPath;
	}

	public void set_TempPath(String newVal) {
		iTempPath = newVal;
	}

	public void AddTempFile(String FilePath) {
		TempFiles.add(FilePath);
	}

	// Looked up in order; an extension appears once, while a MIME type may have more than one
	// extension.
	static final String[][] MimeTypes = {
		{"htm", "text/html"}, {"html", "text/html"}, {"txt", "text/plain"}, {"csv", "text/csv"},
		{"xml", "text/xml"}, {"json", "application/json"}, {"css", "text/css"}, {"js", "application/javascript"},
		{"pdf", "application/pdf"}, {"zip", "application/zip"}, {"rtf", "application/rtf"},
		{"doc", "application/msword"}, {"xls", "application/vnd.ms-excel"}, {"ppt", "application/vnd.ms-powerpoint"},
		{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
		{"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
		{"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
		{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"}, {"png", "image/png"},
		{"bmp", "image/bmp"}, {"tif", "image/tiff"}, {"tiff", "image/tiff"}, {"svg", "image/svg+xml"},
		{"ico", "image/x-icon"}, {"mp3", "audio/mpeg"}, {"wav", "audio/wav"}, {"mp4", "video/mp4"},
		{"avi", "video/x-msvideo"}, {"swf", "application/x-shockwave-flash"}
	};

	public String GetMimeType(String Extension) {
		String ext = Extension == null ? "" : Extension.toLowerCase();
		// The extension is lowercased and a leading dot dropped: ".PDF" gives "pdf" and
		// "application/pdf".
		if (ext.startsWith("."))
			ext = ext.substring(1);
		for (int i = 0; i < MimeTypes.length; i++)
			if (MimeTypes[i][0].equals(ext))
				return MimeTypes[i][1];
		// Extensions not in the table are asked of the servlet context with a dummy file name
		// "x.<ext>"; when there is still no answer the type is "application/octet-stream".
		if (Parent() != null) {
			String m = Parent().getMimeType("x." + ext);
			if (m != null)
				return m;
		}
		return "application/octet-stream";
	}

	public String GetExtensionFromMime(String ContentType) {
		String ct = ContentType == null ? "" : ContentType.toLowerCase();
		// Parameters after ';' are dropped: "text/html; charset=utf-8" gives "text/html" and then
		// "htm", the first matching row; an unknown type gives "".
		int p = ct.indexOf(';');
		if (p != -1)
			ct = ct.substring(0, p).trim();
		for (int i = 0; i < MimeTypes.length; i++)
			if (MimeTypes[i][1].equals(ct))
				return MimeTypes[i][0];
		return "";
	}

	// #######################################################################################
	// Server sessions and progress
	// #######################################################################################

	public boolean IsServerSession() {
		// True when this instance runs as a named server session.
		return SessionName.length() > 0;
	}

	/**
	 * New instance of the application entry point (the subclass) for a server session.
	 */
	public Object CreateWEP() {
		try {
			WebEntryPoint w;
			try {
				// The constructor taking a ServletContext is preferred; a subclass with only a
				// no-argument constructor gets the context assigned afterwards.
				w = (WebEntryPoint) getClass().getConstructor(new Class[] {ServletContext.class}).newInstance(new Object[] {iContext});
			} catch (NoSuchMethodException e) {
				w = (WebEntryPoint) getClass().getDeclaredConstructor().newInstance();
				w.iContext = iContext;
			}
			// The new instance takes this instance's paths and the shared trace and session
			// managers; on failure the error is logged and null returned.
			w.RealPath = RealPath;
			w.iTempPath = iTempPath;
			w.TraceManager = TraceManager;
			w.ServerSessionManager = ServerSessionManager;
			return w;
		} catch (Exception e) {
			DTTObj.AddException("", "WebEntryPoint.CreateWEP", "Can't create the entry point of the server session: ", e);
			return null;
		}
	}

	// Progress is held in ProgrBar, where other sessions can read it.
	public void StartPhase(int Phase, String Text, boolean CanAbort) {
		ProgrBar.StartPhase(Phase, Text, CanAbort);
	}

	public boolean TrackPhase(int Done, int Total) {
		return ProgrBar.TrackPhase(Done, Total);
	}

	/**
	 * Progress of a long operation, read by other sessions (GetProgress) that may ask to abort.
	 */
	public static class ProgressBar implements Serializable {
		/**
		 * The methods are synchronized because other sessions' threads read the progress and
		 * request aborts.
		 */
		private static final long serialVersionUID = 1L;
		public int Phase = 0;
		public String Text = "";
		public boolean CanAbort = false;
		float Progress = 0;
		boolean AbortRequested = false;

		public synchronized void StartPhase(int phase, String text, boolean canAbort) {
			Phase = phase;
			Text = text;
			CanAbort = canAbort;
			Progress = 0;
			AbortRequested = false;
		}

		public synchronized boolean TrackPhase(int done, int total) {
			// Percent done: 30 of 120 gives 25.0; a total of 0 gives 0.
			Progress = total > 0 ? (float) done * 100 / total : 0;
			// Returns false once an abort has been requested on an abortable phase, which tells
			// the caller to stop.
			return !(CanAbort && AbortRequested);
		}

		public synchronized float GetProgress(boolean abort) {
			// Passing true requests an abort; StartPhase clears the request for the next phase.
			if (abort)
				AbortRequested = true;
			return Progress;
		}
	}

	// #######################################################################################
	// Session end
	// #######################################################################################

	public void valueBound(HttpSessionBindingEvent event) {
	}

	/**
	 * End of the session: timers off, locks released, temporary files deleted, connections
	 * closed, DTT request ended.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		// Each cleanup step runs in its own try, so one failure does not stop the others.
		Unloading = true;
		try {
			// The timers of form 0 and of every stacked form are switched off.
			TimerObj.ActivateTimers(0, false);
			for (int i = 0; i < StackForm.size(); i++)
				TimerObj.ActivateTimers(((WebForm) StackForm.get(i)).FormIdx, false);
		} catch (Exception e) {
		}
		try {
			MDOInit.ReleasePendingLocks(this);
		} catch (Exception e) {
		}
		// Temporary files are deleted one by one, failures are ignored, and the list is then
		// emptied.
		ListIterator i = TempFiles.listIterator(0);
		while (i.hasNext()) {
			try {
				new File((String) i.next()).delete();
			} catch (Exception e) {
			}
		}
		TempFiles.clear();
		// Connections still inside a transaction stay open, as at the end of a request.
		CloseAllDBConnections();
		DTTObj.EndRequest();
	}
}
