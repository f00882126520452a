package com.melretor.svc;

import com.melretor.DTTEngine;
import com.melretor.IDArray;
import com.melretor.IDBObject;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.VBFiles;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocHelper;
import com.melretor.doc.IDDocument;
import com.melretor.idre.CIDREObj;
import com.melretor.is.OBook;
import com.melretor.is.RTCEngine;
import com.melretor.is.Roles;
import com.melretor.is.VisAttrList;
import com.melretor.is.WebForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContext;

@SuppressWarnings("unchecked")
public class WebEntryPoint implements IWebEntryPoint {
    // Main containers of the application
    public WebEntryPoint MainFrm = this;
	public DTTEngine DTTObj = new DTTEngine();
	public TimerHandler TimerObj;
	public ErrorHandler ErrObj;
	public ImdbInit IwImdb;
	public IMDBObj IMDB;
	
	// last activated file and other info
	public VBFiles VBFile = new VBFiles();
	public String HelpFile = "";
	public VisAttrList VisualStyleList = new VisAttrList();
	
	// these values becomes TRUE when the user press the hyperlink to quit the
	// application - it's used to prevent a RunTime error at the end of the
	// session Timers and other objects attempt to access a page that has
	// already been destroyed
    public boolean Unloading = false;

    // Settings module
	Properties Settings = new Properties();
	String SettingSection = "\u00a7\u00a7\u00a7";
	
	// variable for location independent file opening
	public String RealPath = ".";
	public String iTempPath = "";

	public int RevNum = 0;
	public String IDVer = "";
	public String AppVersion = "";
	public int LastCheckIn = 0;
	
	// Lookup cache
	public LinkedList LookupCache = new LinkedList<>();
	public boolean RefreshUI = false;
		
	// Schemas cache for DOM
	public HashMap SchemaCache = new HashMap<String,Object>();

	// current document in document activation
	public IDDocument ActivedDocument = null;
	public DOMDProp ActivedProperty = null;
	public DOMDProp ActivedExtProperty = null;
	public IDDocHelper DocHelper = null;

	// Last document collection for the cursor
	public LinkedList DOModifiedList = new LinkedList<IDCollection>();

	// Search URL for Web Services
	public Hashtable WebServicesUrl = new Hashtable<String,String>();
	public Hashtable ServiceConnectors = new Hashtable<>();
	
	// Pending locks list
	public LinkedList PendingLocks = new LinkedList();
	// Application parameters
	public Params iParamsObj;
	// Application roles manager
	public Roles RolObj = new Roles(null);
	// current logged in user
    IDVariant iUserName = new IDVariant();
	
	// this list contains the filenames temporarily opened by svc
	public LinkedList TempFiles = new LinkedList<String>();
	// this variable contain the last requested message box
	public IDVariant AlertMessage = new IDVariant("");

	// this indexes represents the first slot available to the 
	// fields base in IDCommand
	public int BaseTimerIdx = 0;
	public int BaseCmdSetIdx = 0;
	public int BaseCmdLinIdx = 0;
	// custom components array
	public ArrayList CompList = new ArrayList<com.melretor.is.WebEntryPoint>();
	// custom components notified in dispatch array
	public ArrayList CompAlreadyNotified = null;
	
	// Initialized components
	public ArrayList InitComps = new ArrayList<com.melretor.is.WebEntryPoint>();
	
	public int IMDBOffset() { return 0;}

	/////////////////////////////////////////////////////////////
	// C o m p o n e n t    S u p p o r t   R o u t i n e s    //
	/////////////////////////////////////////////////////////////
	public void InitComponents() {
		if (CompList.size() == 0) return;	
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext()) {
			com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)pos.next();
			cmp.SetOwner(this);
		}
        BeginCompRequest();
	}
	
	public void BeginCompRequest() {
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext()) {
			com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)pos.next(); 
			
			//Pass the values down to the components
			if (RealPath.length() > 0 && cmp.RealPath.length() == 0)
				cmp.RealPath = RealPath;								// for find your files in the "application path" of the components

			cmp.RevNum = RevNum;
			cmp.IDVer = IDVer;
			cmp.AppVersion = AppVersion;
			if (cmp.RolObj == null)
				cmp.CreateCompRoles();
				

			cmp.BeginCompRequest();
		}
	}
	// Dispatch an even to all the components of a form
	public void DispatchToComp(String meth, Object[] par) {
		if (CompList.size() == 0) return;	
        // Parameter types are derived from the actual arguments to find the method. Integer is
        // mapped to the primitive int, so a target must declare int, not Integer. A null argument
        // throws NullPointerException before any component is reached.
        Class[] types = new Class[par.length];
        for (int i = 0; i < par.length; i++)
            types[i] = par[i] instanceof Integer ? Integer.TYPE : par[i].getClass();
        if (CompAlreadyNotified == null)
            CompAlreadyNotified = new ArrayList();

		ListIterator pos = CompList.listIterator();
		while (pos.hasNext()) {
			com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)pos.next();
			
	        ///////////////////////////////////////////////////////////////////////
	        //In multiuser, where I am using the same instance for multiple user
	        //the dispatch needs to be called from the parent form for each user that connect and this can call the same component more than once
	        //so I need to check the NameSpace
	        /////////////////////////////////////
	        if (cmp.SharedInstance && CompAlreadyNotified.indexOf(cmp.CompNameSpace) != -1)
	            continue;
	            
	    	try {
	    		Method m = cmp.getClass().getMethod(meth, types);
	    		// getMethod throws NoSuchMethodException rather than returning null. A missing
	    		// method is therefore printed by the catch, and the "not found" message is never
	    		// added.
	    		if (m != null) {
	    	        CompAlreadyNotified.add(cmp.CompNameSpace);
	    			m.invoke(cmp, par);						
	    		} else {
					DTTObj.AddMsg(1, "", 200, "MainFrm.DispatchToComp", "Method " + meth + " not found");
	    		}
	    	} catch(Exception e) {
	    		e.printStackTrace(System.err);
	    	}
		}
        // The list is reset after every dispatch, so deduplication only applies within a single
        // call.
        CompAlreadyNotified = null;
	}
	
	// Send a message to the application
	public void SendAppMessage(IDVariant message, Object param) {
        // A fresh list is passed so components further down the tree can share one record of who
        // was notified.
        FireOnAppMessage(message, param, new ArrayList());
	}

	public void FireOnAppMessage(IDVariant message, Object param, ArrayList compAlreadyNotified) {
		// First the main form
		OnAppMessage(message, param);
		// Second components of the main form
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext()) {
			com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)pos.next();
	        cmp.FireOnAppMessage(message, param, compAlreadyNotified);
		}
	}

	// Dummy method called by a message to the application
	public void OnAppMessage(IDVariant message, Object param) {
		
	}
	//////////
	/// C U S T O M   C o M P O n E N T   E n t r y   p o i n t s 
	//////
	
	// called when the webform is created 
	public void init() {}

	// called when the webform is destroyed
	public void destroy() {
		// Timers are stopped before TerminateApp, so no tick can reach a page that is being torn
		// down.
		TimerObj.ActivateTimers(0,false);
		TerminateApp();
	}

    // wrapper Entry point for timer IDX
	public void TimerTickCB(int TimerIdx) { }
    public void TerminateApp() {			} // Void finishing application

	// Exit from application and notify the components
	public void ExitApp(String d) {
		DispatchToComp("ExitApp", new Object[]{d});
		// Components are told to exit before Unloading is set, so they still run while the
		// application is not yet marked as unloading.
		Unloading = true;
	}

	///////////////////
	// Settings
	///////////////////
	private boolean LoadSetting(String Section) {
		// The settings file is reloaded only when the section changes. Repeated calls on the same
		// section reuse the Properties already in memory. The starting value matches no real
		// section, so the first call always loads. The Properties are cleared before loading, so
		// keys from earlier files do not stay visible.
		if (!Section.equals(SettingSection)) {
			SettingSection = Section;
			// An empty section falls back to "settings.ini" in the process working directory, not
			// in RealPath.
			if (SettingSection.length() == 0) SettingSection = "settings.ini";
			Settings.clear();
			try (FileInputStream in = new FileInputStream (SettingSection)) {
				Settings.load(in);
			} catch (Exception e) {
				// On a failed load SettingSection already holds the new name, so a later call with
				// the same section returns true without retrying the load.
				return false;
			}
		}
		return true;
	}

	public IDVariant GetSetting(IDVariant VSection, IDVariant VKey) {
		if (!LoadSetting(VSection.stringValue())) return new IDVariant();
		return new IDVariant(Settings.getProperty(VKey.stringValue()));
	}

	public void SaveSetting(IDVariant VSection, IDVariant VKey, IDVariant VValue) {
		// A file that does not exist yet fails to load and is created by the save below.
		LoadSetting(VSection.stringValue());
		Settings.setProperty(VKey.stringValue(), VValue.stringValue());
		// The whole Properties set of the current section is written back to the
		// current section's file. Write errors are ignored.
		try (FileOutputStream out = new FileOutputStream (SettingSection)) {
			Settings.store(out,null);
		} catch(Exception e) {}
	}
	////////////////////
	// Params access
	////////////////////
	public boolean UseDecimalDot() {
		return ParamsObj().UseDecimalDot;
	}

	public void set_UseDecimalDot(boolean b) {
		ParamsObj().UseDecimalDot = b;
	}

	public Params ParamsObj () {
		return iParamsObj;
	}
	//////////////////////////
	// Print Services
	//////////////////////////
	public IDVariant PrintReport(String RepFile) throws IOException {
		return PrintReport(RepFile,"");
	}

	public IDVariant PrintReport(String RepFile, String WhereClause) throws IOException {
		return PrintReport(RepFile, WhereClause, "");
	}
	
	public IDVariant PrintReport(String RepFile, String WhereClause, String UserID) throws IOException {
		return PrintReport(RepFile, WhereClause, UserID, "");
	}

	public IDVariant PrintReport(String RepFile, String WhereClause, String UserID, String Password) throws IOException {
		return PrintReport(RepFile, WhereClause, UserID, Password, "");
	}

	public IDVariant PrintReport(String RepFile, String WhereClause, String UserID, String Password, String Formulas) throws IOException {
		return PrintReport(RepFile, WhereClause, UserID, Password, Formulas, true);
	}

	public IDVariant PrintReport(String RepFile, String WhereClause, String UserID, String Password, String Formulas, boolean NewWindow) throws IOException {
		// Only XML report files are printed. Any other extension returns an empty IDVariant.
		if (RepFile.toUpperCase().endsWith(".XML")) {
			CIDREObj book = new CIDREObj((OBook)null);
			book.Book.MainFrm = this;
			
			book.InitHTML();
			int res = XMLui.LoadFromXML(book, this, RepFile, true);
			if (res == 0) {
				if (!WhereClause.equals(""))
					book.SetReportWhereClause(-1, WhereClause);
				// Destination 3 produces an output file, and its name is returned to the caller. A
				// nonzero load result is returned as a variant of type 5 holding the error code.
				book.set_PrintDestination(3);
				book.PrintBook(1, -1);
				return new IDVariant(book.OutputFileName());
			} else {
				return new IDVariant(res, 5);
			}
		}
		return new IDVariant();
	}

	///////////////////
	// Database Access
	///////////////////

	public void OpenConnection(IDConnection DB) {
	}

	public IDConnection GetDBByName(String Name) {
		IDBObject dbo = GetDBObjByName(Name);
		return dbo != null ? dbo.GetDB() : null;
	}

	public IDBObject GetDBObjByName(String Name) {
		return null;
	}

	// current user name
	public IDVariant UserName() {
		return iUserName;
	}

	public void set_UserName(IDVariant v) {
		iUserName = v;
	}
	///////////////////////
	// Web Service address
	///////////////////////
	// Add a Web Service URL
	public void SetWebServiceURL(String Name, String Url) {
		WebServicesUrl.put(Name, Url);
	}

	// create object from library support routine
	private ClassLoader GetLoader (String LibName) throws Exception {
		// The context class loader need not be a URLClassLoader (Java 9+ application loader). An
		// empty LibName means the class is expected on the existing classpath.
		ClassLoader currCL = Thread.currentThread().getContextClassLoader();
		//Ok libname set to nothing so the obj must be already in the WEB-INF/classes folder
		if (LibName.equals("")) {
			return currCL;
		}
		
		// A bare file name with no slash or backslash is taken as relative to the application's
		// WEB-INF/lib folder. A name that contains a path is used as given.
		if(LibName.indexOf('\\')==-1 && LibName.indexOf('/')==-1)
			LibName = RealPath + "/WEB-INF/lib/" + LibName;
		
		//Need to normalize all to "/"
		LibName = LibName.replaceAll("\\\\", "/");

		//Let's see if the .jar is already loaded 
		ClassLoader cl = currCL;
		while (cl != null) {
			URL[] urls = cl instanceof URLClassLoader ? ((URLClassLoader)cl).getURLs() : new URL[0];
			for (int i = 0; i < urls.length; i++) 
				if (urls[i].toString().compareToIgnoreCase(new File(LibName).toURL().toString()) == 0)
					return currCL;
		    // Walks every ancestor loader, not just the current one, so a jar already on any
		    // parent's classpath is reused instead of being loaded a second time. Loaders that are
		    // not URLClassLoaders have no URLs to compare and are passed over.
		    cl = cl.getParent();
		}

		//Load the new jar and we also need to retain the same cl already loaded (otherwise we might get a cast error when we assign a new loaded class to a var
		URLClassLoader newCL = new URLClassLoader(new URL[] { new File(LibName).toURL() }, currCL);
		//and the current thread of "cloader"
		Thread.currentThread().setContextClassLoader( newCL);
		return newCL;
	}

	// Standard Object creation
	public Object CreateObjFromLibrary(String LibName, String ClsName) throws Exception {
		ClassLoader cloader = GetLoader(LibName);

		com.melretor.is.WebEntryPoint pMain = null;
		Object obj = null;
		if (!LibName.equals("")) {
			String tMyWebEntryPoint = null;
			Class webClass = com.melretor.is.WebEntryPoint.class;
			Class[] tParam = {ServletContext.class};

			if(LibName.indexOf('\\')==-1 && LibName.indexOf('/')==-1)
				LibName = RealPath + "/WEB-INF/lib/" + LibName;
			
			//Need to normalize all to "/"
			LibName = LibName.replaceAll("\\\\", "/");


			JarFile jarfile = new JarFile(LibName);
			jarfile.entries();
			Enumeration entries = jarfile.entries();
			while (entries.hasMoreElements()) {
				String entryName = ((ZipEntry)entries.nextElement()).getName();
				if (entryName.endsWith(".class")) {
					String clsname = entryName.substring(0, entryName.length()-6);
					//Need to normalize all to "."
					clsname = clsname.replaceAll("/", ".");
					// Only the first class whose name contains ".MyWebEntryPoint" is kept. If the
					// jar has none, tMyWebEntryPoint stays null and the substring call below
					// throws NullPointerException.
					if (clsname.indexOf(".MyWebEntryPoint") != -1) {
						tMyWebEntryPoint = clsname;
						break;
					}
				}
			}

			//check if already created as component
			ListIterator pos = CompList.listIterator();
			while (pos.hasNext()) {
				com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)pos.next();
				
				if (cmp.getClass().getName().equals(tMyWebEntryPoint)) {
					pMain = cmp;
					break;
				}
			}
				
			// The namespace is the package of the entry class, e.g. "a.b.MyWebEntryPoint" gives
			// "a.b". The requested ClsName is later loaded inside this package.
			String ns = tMyWebEntryPoint.substring(0,tMyWebEntryPoint.lastIndexOf('.'));

			if (pMain == null) {
				//if I can find the current form already loaded I needn't instance it again but just reuse it again
				pMain = GetApplication().GetCompFromNameSpace(ns);
				// A component found elsewhere in the application is reused only when it is a
				// shared instance. A private one is discarded and a new one is created.
				if (pMain != null && !pMain.SharedInstance) pMain = null;
			}
				
			if (pMain == null) {
		        //Create component
		        webClass = cloader.loadClass(tMyWebEntryPoint);
		        Constructor constructor = webClass.getConstructor(tParam);
		        // The ServletContext constructor is called with null, so the component is built
		        // with no servlet context.
		        pMain = (com.melretor.is.WebEntryPoint) constructor.newInstance(new Object[]{null});

		        // Can't create a document at runtime if application is demo
		        if (pMain.ParamsObj().DemoMode == 1) {
		            DTTObj.AddMsg(1, "", 200, "MainFrm.CreateObjFromLibrary", "You can't create objects from a DEMO library");
		            return null;
		        }
				
		        pMain.CompNameSpace = ns;
		        pMain.AttachCompTo (this);
		        pMain.SetOwner (this);
	            pMain.TimerObj.ActivateTimers(0, true);
	            // BeginCompRequest runs after AttachCompTo, so the new component receives
	            // RealPath, version data and roles before InitApp runs.
	            BeginCompRequest();
	            //need to call the init because the class is load at Runtime
	            Method m = webClass.getMethod("InitApp", null);
	        	m.invoke(pMain,null);
		    }
			
			if(pMain != null) {
				obj = cloader.loadClass((pMain.CompNameSpace != null ? pMain.CompNameSpace+"." : "") + ClsName).newInstance();
				if(obj instanceof IDDocument) {
					((IDDocument)obj).SetMainFrm(pMain, pMain.IMDB);
					return obj;
				}
			}
		}
		else {
			obj = cloader.loadClass(ClsName).newInstance();
			if(obj instanceof IDDocument)
				((IDDocument)obj).SetMainFrm(this, IMDB);
		}
		return obj;
	}
	
	// List of objects in a library
	public IDArray GetLibraryObjList(String LibName, boolean flDocs) throws Exception{
		ClassLoader cloader = GetLoader(LibName);
		IDArray arr = new IDArray();
		
		Class searchType = flDocs ? IDDocument.class : WebForm.class;

		if (!LibName.equals("")) {
			if(LibName.indexOf('\\')==-1 && LibName.indexOf('/')==-1)
				LibName = RealPath + "/WEB-INF/lib/" + LibName;
			
			//Need to normalize all to "/"
			LibName = LibName.replaceAll("\\\\", "/");

			JarFile jarfile = new JarFile(LibName);
			jarfile.entries();
			Enumeration entries = jarfile.entries();
			while (entries.hasMoreElements()) {
				String entryName = ((ZipEntry)entries.nextElement()).getName();
				if (entryName.endsWith(".class")) {
					String clsname = entryName.substring(0, entryName.length() - 6);
					//Need to normalize all to "."
					clsname = clsname.replaceAll("/", ".");

					// Classes whose dependencies are missing throw NoClassDefFoundError, an Error
					// rather than an Exception, so it needs its own catch to keep the scan going.
					try {
						// classes that depend on missing libraries fail to load and are skipped
						Class cls = cloader.loadClass(clsname);
						if ((cls.getModifiers() & java.lang.reflect.Modifier.PUBLIC) != 0) {
							// Only public subclasses of the searched type are listed, by simple
							// name. Any class whose name contains "MyWebForm" is left out.
							if (searchType.isAssignableFrom(cls) && clsname.indexOf("MyWebForm") == -1) {
								arr.add_Value(new IDVariant(clsname.substring(clsname.lastIndexOf('.')+1)));
							}
						}
					} catch (Exception e) {
					} catch(NoClassDefFoundError nde) {
					}
				}	
			}
		} else {
			//We want to lookup only the component that are already loaded by this application 
			// to check that we can track those components we can access to the clLoader
			Class cloaderClass = cloader.getClass();
			// The "classes" field is declared on ClassLoader itself, so the search climbs to that
			// class before looking up the field.
			while (cloaderClass != ClassLoader.class)
				cloaderClass = cloaderClass.getSuperclass();
			
			try {
				Package currentPackage = this.GetApplication().getClass().getPackage();
				
				//Access the class loader's private field holding the list of loaded classes; reflection
				// hides it since Java 12, a private lookup reads it where java.base/java.lang is opened
			    java.util.List classes = (java.util.List) java.lang.invoke.MethodHandles.privateLookupIn(cloaderClass, java.lang.invoke.MethodHandles.lookup())
			    	.findVarHandle(cloaderClass, "classes", ArrayList.class).get(cloader);

			    Iterator pos = classes.iterator();
				while (pos.hasNext()) {
					Class cls = (Class)pos.next();
					
					//Only from the same package and only if public
					if (cls.getPackage() == currentPackage && (cls.getModifiers() & java.lang.reflect.Modifier.PUBLIC) != 0) {
						String clsname = cls.getName();
						if (searchType.isAssignableFrom(cls) && clsname.indexOf("MyWebForm") == -1) {
							arr.add_Value(new IDVariant(clsname.substring(clsname.lastIndexOf('.')+1)));
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return arr;
	}

	// find the component that is attached to the current form
	public com.melretor.is.WebEntryPoint GetCompFromNameSpace(String ns) {
		ListIterator pos = CompList.listIterator();
		while (pos.hasNext()) {
			com.melretor.is.WebEntryPoint cmp = ((com.melretor.is.WebEntryPoint)pos.next()).GetCompFromNameSpace(ns);
			if (cmp != null) return cmp;	
		}
		return null;
	}

	public IDDocument CreateDocument(String ClassName) {
		return CreateDocument(ClassName, new ArrayList());
	}
	
	public IDDocument CreateDocument(String ClassName, ArrayList compAlreadyNotified) {
		return null;
	}

	public boolean CreateDocument(IDCollection IDColl, String ClassName) {
		return CreateDocument(IDColl, ClassName, new ArrayList());
	}
		
	public boolean CreateDocument(IDCollection IDColl, String ClassName, ArrayList compAlreadyNotified) {
		return false;
	}
	
	public IMDBObj getIMDB() {
		return IMDB;
	}

	public DTTEngine getDTTObj() {
		return DTTObj;
	}

	public RTCEngine getRTCObj() {
		return new RTCEngine();
	}

	public Roles getRolObj() {
		return RolObj;
	}

	public String getRealPath() {
		return RealPath;
	}
	
	public String TempPath() {
		return iTempPath;
	}

	public void set_TempPath(String newVal) {
		iTempPath = newVal;
	}
	
	public IDVariant Caption() {
		return new IDVariant(java.lang.Runtime.getRuntime().toString());
	}
	
    public IWebEntryPoint GetApplication() {
        return this;
    }

    public void AddTempFile(String FilePath) {
		TempFiles.add(FilePath);
    }
    
    public String TableSubst(String PreviousTable, String JoinType, String SrcTable, int Reason, int QryType) {
    	IDVariant previousTable = new IDVariant(PreviousTable);
    	IDVariant joinType = new IDVariant(JoinType);
    	IDVariant srcTable = new IDVariant(SrcTable);
        IDVariant reason = new IDVariant(Reason);
        IDVariant qryType = new IDVariant(QryType);
    	
    	OnTableSubstitution(previousTable, joinType, srcTable, reason, qryType);
    	
    	// When Reason is 0 the handler may replace the source table. Any other reason returns the
    	// possibly changed join type instead.
    	if (Reason == 0)
    		return srcTable.stringValue();
    	return joinType.stringValue();
    }

    public void OnTableSubstitution(IDVariant PreviousTable, IDVariant JoinType, IDVariant SrcTable, IDVariant Reason, IDVariant QryType) {
		DispatchToComp("OnTableSubstitution", new Object[] {PreviousTable, JoinType, SrcTable, Reason, QryType});
    }
}
