/*
 * Serves as the root application object for remote and web calls: it holds shared services (the
 * DTT engine, roles, paths, version fields) and a list of child components in CompList. Components
 * get this object as owner and copies of its paths and versions through InitComponents and
 * BeginCompRequest. Events reach them through DispatchToComp, which looks up methods by name, or
 * FireOnAppMessage, which passes the call down the tree. Classes can be loaded from JAR libraries
 * by chaining URLClassLoaders, and a library's main component is created on first use. Each remote
 * entry point (ID_DOExecute, ID_ReceiveFile, ID_SendFile) ends with EndSession in a finally block,
 * so its cleanup runs whether the call succeeds or fails.
 */
package com.melretor.ws;

import com.melretor.DTTEngine;
import com.melretor.GUID;
import com.melretor.IDArray;
import com.melretor.IDBObject;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.VBFiles;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocHelper;
import com.melretor.doc.IDDocument;
import com.melretor.doc.MDOInit;
import com.melretor.is.RTCEngine;
import com.melretor.is.Roles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class WebEntryPoint implements IWebEntryPoint
{
  /**
   * Set to this object by the constructor, so code holding a main-frame reference reaches this
   * root.
   */
  public WebEntryPoint MainFrm;
  public ImdbInit IwImdb;
  public IMDBObj IMDB;
  public VBFiles VBFile = new VBFiles();
  public String RealPath = "";
  public String iTempPath = "";
  public boolean iUseDecimalDot = false;
  public boolean UseNativeBlob = false;
  public int RevNum = 0;
  public String IDVer = "";
  public String AppVersion = "";
  public int LastCheckIn = 0;
  public DTTEngine DTTObj = new DTTEngine();
  public RTCEngine RTCObj = new RTCEngine();
  public Roles RolObj = new Roles(null);
  IDVariant iUserName = new IDVariant();
  public IDDocHelper DocHelper = null;
  public Hashtable WebServicesUrl = new Hashtable();
  public Hashtable ServiceConnectors = new Hashtable();
  public LinkedList PendingLocks = new LinkedList();
  /**
   * Paths added by AddTempFile; EndSession deletes each listed file.
   */
  public LinkedList TempFiles = new LinkedList();
  /**
   * Every element is cast to com.melretor.is.WebEntryPoint wherever the list is walked, so any
   * other type here raises ClassCastException.
   */
  public ArrayList CompList = new ArrayList();
  /**
   * Null outside DispatchToComp, which creates it at the start and resets it to null at the end.
   */
  public ArrayList CompAlreadyNotified = null;
  public ArrayList InitComps = new ArrayList();
  
  public WebEntryPoint()
  {
    MainFrm = this;
    // RealPath defaults to the working directory; if user.dir is /srv/app on Unix, the temp path
    // becomes /srv/app/temp.
    RealPath = System.getProperty("user.dir");
    iTempPath = RealPath + File.separator + "temp";
  }
  
  @Override
  protected void finalize()
  {
    // EndSession also runs when the object is collected, so cleanup happens even if no entry point
    // called it.
    EndSession();
  }
  
  public ServletContext GetServletContext()
  {
    // Null in this class, so GetSetting returns an empty variant and GetAppUrl returns "".
    return null;
  }
  
  public HttpServletRequest GetServletRequest()
  {
    return null;
  }
  
  public IDVariant GetSetting(IDVariant Section, IDVariant Key)
  {
    ServletContext SvcCtx = GetServletContext();
    if(SvcCtx != null)
    {
      // A context attribute takes priority, and the init parameter of the same key is only read
      // when no attribute exists.
      Object o = SvcCtx.getAttribute(Key.stringValue());
      if(o == null)
      {
        o = SvcCtx.getInitParameter(Key.stringValue());
      }
      return IDVariant.convertObject(o);
    }
    return new IDVariant();
  }
  
  public boolean UseDecimalDot()
  {
    return iUseDecimalDot;
  }
  
  public void set_UseDecimalDot(boolean b)
  {
    iUseDecimalDot = b;
  }
  
  public String GetAppUrl() throws MalformedURLException
  {
    return GetAppUrl(true);
  }
  
  public String GetAppUrl(boolean defDoc) throws MalformedURLException
  {
    return GetAppUrl(defDoc, true);
  }
  
  public String GetAppUrl(boolean defDoc, boolean defPort) throws MalformedURLException
  {
    HttpServletRequest Request = GetServletRequest();
    if(Request == null)
    {
      return "";
    }
    // Builds the URL from the server's local address, not the client's Host header.
    String url = Request.getScheme() + "://";
    url = url + Request.getLocalAddr();
    // The port is added only when defPort is true and the port is not the default for the scheme.
    // For example, http on 8080 adds ":8080", while http on 80 and https on 443 add nothing.
    if(Request.getLocalPort() > 0 && defPort && ("http".equals(Request.getScheme()) && Request.getLocalPort() != 80 || "https".equals(Request.getScheme()) && Request.getLocalPort() != 443))
    {
      url = url + ":" + Request.getLocalPort();
    }
    url = url + Request.getContextPath();
    if(!url.endsWith("/"))
    {
      url = url + "/";
    }
    if(defDoc)
    {
      url = url + Request.getRequestURL().substring(Request.getRequestURL().lastIndexOf("/") + 1);
    }
    return url;
  }
  
  @Override
  public IDDocument CreateDocument(String ClassName)
  {
    // Each top-level call starts with a fresh notification list.
    return CreateDocument(ClassName, new ArrayList());
  }
  
  public IDDocument CreateDocument(String ClassName, ArrayList compAlreadyNotified)
  {
    return null;
  }
  
  @Override
  public boolean CreateDocument(IDCollection IDColl, String ClassName)
  {
    return CreateDocument(IDColl, ClassName, new ArrayList());
  }
  
  public boolean CreateDocument(IDCollection IDColl, String ClassName, ArrayList compAlreadyNotified)
  {
    return false;
  }
  
  @Override
  public void OpenConnection(IDConnection DB)
  {
  }
  
  @Override
  public IDConnection GetDBByName(String Name)
  {
    IDBObject dbo = GetDBObjByName(Name);
    // Returns null rather than failing when no database object has that name.
    return dbo != null ? dbo.GetDB() : null;
  }
  
  public IDBObject GetDBObjByName(String Name)
  {
    return null;
  }
  
  public void CloseDBConnections()
  {
  }
  
  public void log(String Message)
  {
  }
  
  public int IMDBOffset()
  {
    return 0;
  }
  
  public void InitComponents()
  {
    if(CompList.size() == 0)
    {
      return;
    }
    // Every component gets its owner before any of them begins its request.
    ListIterator pos = CompList.listIterator();
    while(pos.hasNext())
    {
      com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)pos.next();
      cmp.SetOwner(this);
    }
    BeginCompRequest();
  }
  
  public void BeginCompRequest()
  {
    ListIterator pos = CompList.listIterator();
    while(pos.hasNext())
    {
      com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)pos.next();
      // RealPath is copied only when the component has none; the three version fields are always
      // overwritten.
      if(RealPath.length() > 0 && cmp.RealPath.length() == 0)
      {
        cmp.RealPath = RealPath;
      }
      cmp.RevNum = RevNum;
      cmp.IDVer = IDVer;
      cmp.AppVersion = AppVersion;
      // Roles are created before the component's own BeginCompRequest runs.
      if(cmp.RolObj == null)
      {
        cmp.CreateCompRoles();
      }
      cmp.BeginCompRequest();
    }
  }
  
  /**
   * Static, so it is shared by every instance and thread, and each new library loader chains onto
   * the last one stored here.
   */
  private static ClassLoader LastLoader = null;
  
  // Returns a class loader that can see the given library, chaining a new one if needed
  private ClassLoader GetLoader(String LibName) throws Exception
  {
    ClassLoader currCL = LastLoader;
    if(currCL == null)
    {
      // The first call captures the calling thread's context loader as the base of the chain.
      currCL = Thread.currentThread().getContextClassLoader();
      LastLoader = currCL;
    }
    if(LibName.equals(""))
    {
      return currCL;
    }
    if((LibName.indexOf('\\') == -1) && (LibName.indexOf('/') == -1))
    {
      // A bare file name is resolved under WEB-INF/lib; "mylib.jar" becomes
      // RealPath/WEB-INF/lib/mylib.jar.
      LibName = RealPath + "/WEB-INF/lib/" + LibName;
    }
    // Backslashes become forward slashes, so C:\libs\a.jar is compared as C:/libs/a.jar.
    LibName = LibName.replaceAll("\\\\", "/");
    // Walks the whole parent chain; if any loader already lists the jar's URL, the current loader
    // is reused unchanged.
    for(ClassLoader cl = currCL;cl != null;cl = cl.getParent())
    {
      // Loaders that are not URLClassLoaders (the Java 9+ application loader) have no URLs to compare
      URL[] Urls = cl instanceof URLClassLoader ? ((URLClassLoader)cl).getURLs() : new URL[0];
      for(int i = 0;i < Urls.length;i++)
      {
        if(Urls[i].toString().compareToIgnoreCase(new File(LibName).toURL().toString()) == 0)
        {
          return currCL;
        }
      }
    }
    // The new loader is a child of the current one and becomes the thread's context loader and the
    // stored last loader, so each distinct jar adds one level.
    URLClassLoader newCL = new URLClassLoader(new URL[]{new File(LibName).toURL()}, currCL);
    Thread.currentThread().setContextClassLoader(newCL);
    LastLoader = newCL;
    return newCL;
  }
  
  @Override
  public Object CreateObjFromLibrary(String LibName, String ClsName) throws Exception
  {
    // The loader is resolved from the raw name; GetLoader applies the same path rewriting itself.
    ClassLoader cloader = GetLoader(LibName);
    com.melretor.is.WebEntryPoint mainComp = null;
    Object obj = null;
    if(!LibName.equals(""))
    {
      String myWebEntryPoint = null;
      com.melretor.is.WebEntryPoint.class.getName();
      if((LibName.indexOf('\\') == -1) && (LibName.indexOf('/') == -1))
      {
        LibName = RealPath + "/WEB-INF/lib/" + LibName;
      }
      LibName = LibName.replaceAll("\\\\", "/");
      java.util.jar.JarFile jarfile = new java.util.jar.JarFile(LibName);
      jarfile.entries();
      Enumeration entries = jarfile.entries();
      // Scans the jar for the first class whose name contains ".MyWebEntryPoint"; entry
      // pkg/sub/MyWebEntryPoint.class yields pkg.sub.MyWebEntryPoint.
      while(entries.hasMoreElements())
      {
        String entryName = ((ZipEntry)entries.nextElement()).getName();
        if(!entryName.endsWith(".class"))
        {
          continue;
        }
        String clsname = entryName.substring(0, entryName.length() - ".class".length());
        clsname = clsname.replaceAll("/", ".");
        if(clsname.indexOf(".MyWebEntryPoint") != -1)
        {
          myWebEntryPoint = clsname;
          break;
        }
      }
      // A component of that exact class already in CompList is reused first.
      ListIterator pos = CompList.listIterator();
      while(pos.hasNext())
      {
        com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)pos.next();
        if(cmp.getClass().getName().equals(myWebEntryPoint))
        {
          mainComp = cmp;
          break;
        }
      }
      // The namespace is the package part of the main class, as pkg.sub from
      // pkg.sub.MyWebEntryPoint.
      String namespace = myWebEntryPoint.substring(0, myWebEntryPoint.lastIndexOf('.'));
      if(mainComp == null)
      {
        // The search then spans the whole application tree, but a component found there is reused
        // only when it is a shared instance.
        mainComp = GetApplication().GetCompFromNameSpace(namespace);
        if(mainComp != null && !mainComp.SharedInstance)
        {
          mainComp = null;
        }
      }
      if(mainComp == null)
      {
        // Builds the library's main component through its ServletContext constructor, passing
        // null.
        Class webClass = cloader.loadClass(myWebEntryPoint);
        Constructor ctor = webClass.getConstructor(new Class[]{ServletContext.class});
        mainComp = (com.melretor.is.WebEntryPoint)ctor.newInstance(new Object[]{null});
        // When the component reports demo mode 1, no object is created and null is returned.
        if(mainComp.ParamsObj().DemoMode == 1)
        {
          return null;
        }
        mainComp.CompNameSpace = namespace;
        mainComp.AttachCompTo(this);
        mainComp.SetOwner(this);
        mainComp.TimerObj.ActivateTimers(0, true);
        // The new component is attached and owned before BeginCompRequest, which passes it this
        // object's paths and versions; InitApp is then invoked reflectively.
        BeginCompRequest();
        Method m = webClass.getMethod("InitApp", (Class[])null);
        m.invoke(mainComp, (Object[])null);
      }
      if(mainComp != null)
      {
        // The class name is prefixed by the component's namespace, so ClsName "Orders" loads
        // pkg.sub.Orders. Documents are bound to that component and its IMDB rather than to this
        // object.
        obj = cloader.loadClass((mainComp.CompNameSpace != null ? mainComp.CompNameSpace + "." : "") + ClsName).newInstance();
        if(obj instanceof IDDocument)
        {
          ((IDDocument)obj).SetMainFrm(mainComp, mainComp.IMDB);
          return obj;
        }
      }
    }
    else
    {
      // With no library, the class is loaded by its full name and a document is bound to this
      // object.
      obj = cloader.loadClass(ClsName).newInstance();
      if(obj instanceof IDDocument)
      {
        ((IDDocument)obj).SetMainFrm(this, IMDB);
      }
    }
    return obj;
  }
  
  @Override
  public IDArray GetLibraryObjList(String LibName, boolean flDocs) throws Exception
  {
    ClassLoader cloader = GetLoader(LibName);
    IDArray arr = new IDArray();
    // Only classes assignable to IDDocument are listed.
    Class searchType = IDDocument.class;
    if(!LibName.equals(""))
    {
      if((LibName.indexOf('\\') == -1) && (LibName.indexOf('/') == -1))
      {
        LibName = RealPath + "/WEB-INF/lib/" + LibName;
      }
      LibName = LibName.replaceAll("\\\\", "/");
      java.util.jar.JarFile jarfile = new java.util.jar.JarFile(LibName);
      jarfile.entries();
      Enumeration entries = jarfile.entries();
      while(entries.hasMoreElements())
      {
        String entryName = ((ZipEntry)entries.nextElement()).getName();
        if(!entryName.endsWith(".class"))
        {
          continue;
        }
        String clsname = entryName.substring(0, entryName.length() - ".class".length());
        clsname = clsname.replaceAll("/", ".");
        // Classes that fail to load or link are skipped, so one broken class does not stop the
        // listing.
        try
        {
          Class cls = cloader.loadClass(clsname);
          if((cls.getModifiers() & Modifier.PUBLIC) == 0)
          {
            continue;
          }
          // Names containing "MyWebForm" are excluded; pkg.sub.Orders is added as "Orders".
          if(searchType.isAssignableFrom(cls) && clsname.indexOf("MyWebForm") == -1)
          {
            arr.add_Value(new IDVariant(clsname.substring(clsname.lastIndexOf('.') + 1)));
          }
        }
        catch(Exception e)
        {
        }
        catch(NoClassDefFoundError nde)
        {
        }
      }
    }
    else
    {
      Class loaderClass = cloader.getClass();
      // Climbs the loader's class hierarchy up to java.lang.ClassLoader, where the classes field
      // is declared.
      for(;loaderClass != ClassLoader.class;loaderClass = loaderClass.getSuperclass())
      {
        ;
      }
      try
      {
        // Reads the private list of classes already loaded by the loader
        Package appPackage = GetApplication().getClass().getPackage();
        // reflection hides it since Java 12; a private lookup reads it where java.base/java.lang is opened
        java.util.List classes = (java.util.List)java.lang.invoke.MethodHandles.privateLookupIn(loaderClass, java.lang.invoke.MethodHandles.lookup())
          .findVarHandle(loaderClass, "classes", ArrayList.class).get(cloader);
        // Only public classes in the same Package object as the application class are considered.
        Iterator pos = classes.iterator();
        while(pos.hasNext())
        {
          Class cls = (Class)pos.next();
          if(cls.getPackage() != appPackage)
          {
            continue;
          }
          if((cls.getModifiers() & Modifier.PUBLIC) == 0)
          {
            continue;
          }
          String clsname = cls.getName();
          if(searchType.isAssignableFrom(cls) && clsname.indexOf("MyWebForm") == -1)
          {
            arr.add_Value(new IDVariant(clsname.substring(clsname.lastIndexOf('.') + 1)));
          }
        }
      }
      catch(Exception e)
      {
      }
    }
    return arr;
  }
  
  @Override
  public com.melretor.is.WebEntryPoint GetCompFromNameSpace(String ns)
  {
    // Asks each component in list order to search its own subtree and returns the first match.
    ListIterator pos = CompList.listIterator();
    while(pos.hasNext())
    {
      com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)pos.next();
      cmp = cmp.GetCompFromNameSpace(ns);
      if(cmp != null)
      {
        return cmp;
      }
    }
    return null;
  }
  
  @Override
  public IDVariant UserName()
  {
    return iUserName;
  }
  
  public void set_UserName(IDVariant v)
  {
    iUserName = v;
  }
  
  public void DispatchToComp(String meth, Object[] par)
  {
    if(CompList.size() == 0)
    {
      return;
    }
    if(CompAlreadyNotified == null)
    {
      CompAlreadyNotified = new ArrayList();
    }
    ListIterator pos = CompList.listIterator();
    while(pos.hasNext())
    {
      com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)pos.next();
      // A shared instance whose namespace was already notified in this dispatch is skipped, so it
      // runs once even if it appears more than once.
      if(cmp.SharedInstance && CompAlreadyNotified.indexOf(cmp.CompNameSpace) != -1)
      {
        continue;
      }
      try
      {
        Method cmpMet = null;
        // The method is matched by name only, and the first declared method with that name is
        // taken whatever its parameters.
        Method[] methods = cmp.getClass().getDeclaredMethods();
        for(int i = 0;i < methods.length && cmpMet == null;i++)
        {
          if(methods[i].getName().equals(meth))
          {
            cmpMet = methods[i];
          }
        }
        if(cmpMet == null)
        {
          // If the component's class lacks the method, its enclosing class is searched. For a
          // top-level class getDeclaringClass is null, and the exception skips that component.
          methods = cmp.getClass().getDeclaringClass().getDeclaredMethods();
          for(int i = 0;i < methods.length && cmpMet == null;i++)
          {
            if(methods[i].getName().equals(meth))
            {
              cmpMet = methods[i];
            }
          }
        }
        if(cmpMet != null)
        {
          // The namespace is recorded before the call, so a failing invocation still counts as
          // notified.
          CompAlreadyNotified.add(cmp.CompNameSpace);
          cmpMet.invoke(cmp, par);
        }
      }
      catch(Exception e)
      {
      }
    }
    // Reset so the next dispatch starts with an empty record.
    CompAlreadyNotified = null;
  }
  
  @Override
  public void SendAppMessage(IDVariant message, Object param)
  {
    FireOnAppMessage(message, param, new ArrayList());
  }
  
  @Override
  public void FireOnAppMessage(IDVariant message, Object param, ArrayList compAlreadyNotified)
  {
    // This object's handler runs first, then each component forwards the message to its own
    // children.
    OnAppMessage(message, param);
    ListIterator pos = CompList.listIterator();
    while(pos.hasNext())
    {
      com.melretor.is.WebEntryPoint cmp = (com.melretor.is.WebEntryPoint)pos.next();
      cmp.FireOnAppMessage(message, param, compAlreadyNotified);
    }
  }
  
  @Override
  public void OnAppMessage(IDVariant message, Object param)
  {
  }
  
  @Override
  public String TableSubst(String PreviousTable, String JoinType, String SrcTable, int Reason, int QryType)
  {
    // The values are wrapped in variants so OnTableSubstitution handlers can replace them.
    IDVariant previousTable = new IDVariant(PreviousTable);
    IDVariant joinType = new IDVariant(JoinType);
    IDVariant srcTable = new IDVariant(SrcTable);
    IDVariant reason = new IDVariant(Reason);
    IDVariant qryType = new IDVariant(QryType);
    OnTableSubstitution(previousTable, joinType, srcTable, reason, qryType);
    // Reason 0 returns the possibly replaced source table; any other reason returns the possibly
    // replaced join type. For example, Reason 0 with "ORDERS" left untouched returns "ORDERS".
    if(Reason == 0)
    {
      return srcTable.stringValue();
    }
    return joinType.stringValue();
  }
  
  public void OnTableSubstitution(IDVariant PreviousTable, IDVariant JoinType, IDVariant SrcTable, IDVariant Reason, IDVariant QryType)
  {
    DispatchToComp("OnTableSubstitution", new Object[]{PreviousTable, JoinType, SrcTable, Reason, QryType});
  }
  
  @Override
  public IMDBObj getIMDB()
  {
    return IMDB;
  }
  
  @Override
  public DTTEngine getDTTObj()
  {
    return DTTObj;
  }
  
  @Override
  public RTCEngine getRTCObj()
  {
    return RTCObj;
  }
  
  @Override
  public Roles getRolObj()
  {
    return RolObj;
  }
  
  @Override
  public String getRealPath()
  {
    return RealPath;
  }
  
  @Override
  public String TempPath()
  {
    return iTempPath;
  }
  
  @Override
  public void set_TempPath(String newVal)
  {
    iTempPath = newVal;
  }
  
  @Override
  public IDVariant Caption()
  {
    // Runtime does not override toString, so this is the default Object text: class name and hash
    // code.
    return new IDVariant(Runtime.getRuntime().toString());
  }
  
  @Override
  public IWebEntryPoint GetApplication()
  {
    // This object is the top of the tree, so it returns itself.
    return this;
  }
  
  @Override
  public void AddTempFile(String FilePath)
  {
    TempFiles.add(FilePath);
  }
  
  public Object[] ID_DOExecute(String DOXML, String MethodName, String ClassName, Object[] Params, Integer RetDoc) throws RemoteException
  {
    try
    {
      IDDocument Doc = CreateDocument(ClassName);
      Doc.SetMainFrm(this, null);
      // Rebuilds the document's state from the client's XML before the method runs.
      MDOInit.LoadFromXML(Doc, DOXML, false);
      // The client holds the lock it releases; the document rebuilt here is marked locked, as
      // ReleasePendingLocks does.
      if (MethodName.equals("ReleaseLock"))
        Doc.set_Locked(true);
      // Boxed Integer, Boolean and Float are mapped to primitives so getMethod finds signatures
      // with primitive parameters. For example, {5, "x"} looks up (int, String).
      Class[] Types = new Class[Params.length];
      for(int i = 0;i < Params.length;i++)
      {
        if(Params[i] instanceof Integer)
        {
          Types[i] = int.class;
        }
        else
        {
          if(Params[i] instanceof Boolean)
          {
            Types[i] = boolean.class;
          }
          else
          {
            if(Params[i] instanceof Float)
            {
              Types[i] = float.class;
            }
            else
            {
              // Other arguments use their exact runtime class, so a method declared with a
              // supertype parameter does not match.
              Types[i] = Params[i].getClass();
            }
          }
        }
      }
      Method m = Doc.getClass().getMethod(MethodName, Types);
      Object Result = m.invoke(Doc, Params);
      String RetDocXML = "";
      // XML is returned only when RetDoc is nonzero; LoadCollectionBE already returns XML, so its
      // result is passed through instead of saving the document.
      if(RetDoc.intValue() != 0)
      {
        if(MethodName.equals("LoadCollectionBE"))
        {
          RetDocXML = (String)Result;
        }
        else
        {
          RetDocXML = Doc.SaveToXML(false, "", 9999);
        }
      }
      // The first element is the method's result and the second is the document XML, or "" when
      // none was requested.
      return new Object[]{Result, RetDocXML};
    }
    catch(Exception e)
    {
      // Any failure, including a missing method or reflective errors, is wrapped with the method
      // and class names.
      throw new RemoteException("ID_DOExecute - " + e.getMessage() + "MET = " + MethodName + "  CLS = " + ClassName, e);
    }
    finally
    {
      EndSession();
    }
  }
  
  public void OnFileOperation(IDVariant Operation, IDVariant FileName, IDVariant Allow)
  {
  }
  
  public String ID_ReceiveFile(byte[] FileData, String Extension) throws RemoteException
  {
    try
    {
      // Registers the request with the DTT engine; EndSession in the finally block ends it.
      DTTObj.AddRequest(this, true);
      // Slashes and backslashes in the extension become underscores, so "a/b" yields
      // RealPath/<guid>.a_b and the extension cannot add path segments.
      String FileName = RealPath + "/" + new GUID().toString() + "." + Extension.replaceAll("[\\\\/]", "_");
      IDVariant vFileName = new IDVariant(FileName);
      IDVariant Allow = new IDVariant();
      // The hook can veto the operation through Allow; the bytes are written only when Allow is
      // not false.
      OnFileOperation(new IDVariant("RECEIVE"), vFileName, Allow);
      if(!Allow.isFalse())
      {
        FileOutputStream fs = new FileOutputStream(FileName);
        fs.write(FileData, 0, FileData.length);
        fs.close();
      }
      else
      {
        vFileName = new IDVariant();
        DTTObj.AddMsg(2, "", 100, "ID_ReceiveFileINT", "Operation not allowed");
      }
      return (vFileName.Type == 0) ? "" : vFileName.stringValue();
    }
    catch(Exception e)
    {
      throw new RemoteException("ID_ReceiveFile - " + e.getMessage(), e);
    }
    finally
    {
      EndSession();
    }
  }
  
  public byte[] ID_SendFile(String FileName) throws RemoteException
  {
    try
    {
      DTTObj.AddRequest(this, true);
      IDVariant vFileName = new IDVariant(FileName);
      IDVariant Allow = new IDVariant();
      // The same hook decides reads; a denial returns an empty array and logs a message instead of
      // opening the file.
      OnFileOperation(new IDVariant("SEND"), vFileName, Allow);
      byte[] FileData;
      if(!Allow.isFalse())
      {
        FileInputStream fs = new FileInputStream(FileName);
        FileData = new byte[fs.available()];
        fs.read(FileData, 0, fs.available());
        fs.close();
      }
      else
      {
        FileData = new byte[0];
        DTTObj.AddMsg(2, "", 101, "ID_SendFileINT", "Operation not allowed");
      }
      return FileData;
    }
    catch(Exception e)
    {
      throw new RemoteException("ID_SendFile - " + e.getMessage(), e);
    }
    finally
    {
      EndSession();
    }
  }
  
  public void EndSession()
  {
    // Pending locks are released first, before temp files are removed and the database connections
    // are closed.
    MDOInit.ReleasePendingLocks(this);
    ListIterator i = TempFiles.listIterator(0);
    while(i.hasNext())
    {
      // Each deletion is attempted on its own, and failures are ignored so later files are still
      // tried.
      try
      {
        String s = (String)i.next();
        File f = new File(s);
        f.delete();
      }
      catch(Exception e)
      {
      }
    }
    CloseDBConnections();
    // Ending the DTT request comes last and pairs with AddRequest in the file entry points.
    DTTObj.EndRequest();
  }
}
