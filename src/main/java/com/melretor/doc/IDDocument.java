package com.melretor.doc;

import com.melretor.DTTEngine;
import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.StringTokenizer;
import com.melretor.XMLNode;
import com.melretor.is.WebApiSerializable;
import com.melretor.is.WebEntryPoint;
import com.melretor.is.WebForm;
import com.melretor.ws.IDWebService;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Base document object.
 */
public class IDDocument implements Serializable, WebApiSerializable
{
	/**
	 * True if the document/property has been deleted by user.
	 */
	boolean IsDeleted = false;
	
	/**
	 * True if the document/property has been modified by user.
	 */
	boolean IsUpdated = false;
	
	/**
	 * True if the document has been inserted by user.
	 */
	boolean IsInserted = false;
	
	/**
	 * True if the document is selected by the user.
	 */
	boolean IsSelected = false;
	
	/**
	 * True if the document is locked by the user/another user.
	 */
	boolean IsLocked = false;
	
	/**
	 * True if the document is valid.
	 */
	boolean IsValid = true;
	
	/**
	 * This flag is used to cache the document information, to identify if something needs to be refreshed in the UI.
	 */
	public int iUpdCount = 0;
	
	/**
	 * Query of the last failed check.
	 */
	public DOMDQuery LastFailedCheck = null;
	
// Document framework parts
	/**
	 * Generic proxy object for remote registered methods.
	 */
	protected IDWebService iRemote = null;
	
	/**
	 * True when the document is bound to the User Interface.
	 */
	protected boolean iUIBound = false;
	
	/**
	 * Parent document.
	 */
	protected IDDocument iParent = null;
	
	/**
	 * Parent document before last operation.
	 */
	protected IDDocument oParent = null;
	
	/**
	 * Collection where the document is located.
	 */
	protected IDCollection iParentCollection = null;
	
	/**
	 * Collection where the document was located before last operation.
	 */
	protected IDCollection oParentCollection = null;
	
	/**
	 * True to delay change events.
	 */
	protected boolean iFreezeEvents = true;
	
	/**
	 * Stop events counter.
	 */
	protected int iStopEvents = 0;
	
	/**
	 * True if the document is loaded from the database.
	 */
	protected boolean iLoaded = false;
	
	/**
	 * True if the document in hidden by a restriction.
	 */
	protected boolean iHidden = false;
	
	/**
	 * True if the document is into a transaction.
	 */
	protected boolean iInTrans = false;
	
	/**
	 * True if the document is marked as changed.
	 */
	protected boolean iChanged = false;
	
	/**
	 * Properties modified in the current transaction.
	 */
	protected LinkedList ChgProp = null;
	
	/**
	 * Property level validation errors.
	 */
	protected HashMap PropErrors = null;
	
	/**
	 * Document level errors.
	 */
	protected LinkedList DocErrors = null;
	
	/**
	 * Property values (property index minus one).
	 */
	protected IDVariant[] aVars = null;
	
	/**
	 * Original property values (property index minus one).
	 */
	protected IDVariant[] oVars = null;
	
	/**
	 * Flag to do an intelligent UI synchronization of the document.
	 */
	protected boolean iSuspendSync = false;
	
	/**
	 * The UI panel where the document is shown.
	 */
	public Object UIPanel = null;
	/**
	 * Created on first SetTag or SetObjTag; null until then.
	 */
	private HashMap TagMap = null;
	
	@Override
	protected void finalize() throws Throwable
	{
		// Finalization cannot release a lock directly, so the DNA is queued on the application's
		// public PendingLocks list, read by reflection. Finalizers run on their own thread, so
		// every access to that list must synchronize on it. Any exception thrown here is ignored
		// by the JVM.
		if (Locked() && GetMainFrm()!=null)
		{
			// Add document DNA to list of pending unlocks
			IWebEntryPoint MainFrm = ((IWebEntryPoint)GetMainFrm()).GetApplication();
			LinkedList locks = (LinkedList)MainFrm.getClass().getField("PendingLocks").get(MainFrm);
			synchronized(locks) {
				locks.add(GetDNA());
			}
		}
	}

	/**
	 * Connects the document to its database.
	 */
	public IDConnection GetDBObj()
	{return GetDBObj(true);}

	/**
	 * Connects the document to its database.
	 * @param Open Connects the database if they aren't already connected.
	 */
	public IDConnection GetDBObj(boolean Open)
	{return null;}
	
	/**
	 * Returns the proxy for registered methods on a Web Service namespace.
	 */
	public IDWebService GetRemote()
	{
		if (iRemote==null) 
		{
			DOMDObj md = GetMD();
			if (md.RemoteType!=null)
			{
				String URL = null;
				String WSName = md.RemoteType.substring(0, md.RemoteType.indexOf("."));
				iRemote = new IDWebService();
				Object MainFrm = GetMainFrm();
				if (MainFrm instanceof WebEntryPoint)
					URL = (String)((WebEntryPoint)MainFrm).WebServicesUrl.get(WSName);
				else
					if (MainFrm instanceof com.melretor.svc.WebEntryPoint)
						URL = (String)((com.melretor.svc.WebEntryPoint)MainFrm).WebServicesUrl.get(WSName);
					else
						if (MainFrm instanceof com.melretor.ws.WebEntryPoint)
							URL = (String)((com.melretor.ws.WebEntryPoint)MainFrm).WebServicesUrl.get(WSName);
				
				// Set default namespace and url, if none already given.
				iRemote.Url = (URL!=null && URL.length()>0) ? URL : "http://www.default.example";
				iRemote.NameSpace = "http://"+WSName+"/";
			}
		}
		
		return iRemote;
	}

	
	/**
	 * Returns the debug engine.
	 */
	public DTTEngine GetDTTObj()
	{
		IWebEntryPoint main = (IWebEntryPoint)GetMainFrm();
		return (main!=null) ? main.getDTTObj() : null;
	}
	
	/**
	 * Returns the "Service Engine" to invoke methods on a Service Endpoint. 
	 */
	public IOTConnector GetServiceConnector()
	{
		return IOTConnector.ServiceConnector((IWebEntryPoint)GetMainFrm(), GetMD().ServiceEndpoint);
	}
	
	public void OnMissingDocument(IDVariant index, IDCollection coll)
	{}
	
	/************************************************************
	   STRUCTURE
	 ************************************************************/
	 /**
	  * Returns the document parent.
	  */
	 public IDDocument Parent()
	 {return iParent;}
	 
	 /**
	  * Returns the document parent, before the last operation that changed it (for example, insert and remove).
	  */
	 public IDDocument OldParent()
	 {return oParent;}
	 
	 /**
	  * Sets the document parent.
	  */
	 public void set_Parent(IDDocument np)
	 {iParent = np;}
	 
	 /**
	  * Sets the document parent, before the last operation that changed it.
	  */
	 public void set_OldParent(IDDocument np)
	 {oParent = np;}
	 
	 /**
	  * Returns a pointer to the parent collection.
	  */
	 public IDCollection ParentCollection()
	 {return iParentCollection;}
	 
	 /**
	  * Returns a pointer to the parent collection before the moving.
	  */
	 public IDCollection OldParentCollection()
	 {return oParentCollection;}
	 
	 /**
	  * Sets the document parent collection.
	  */
	 public void set_ParentCollection(IDCollection nc)
	 {iParentCollection = nc;}
	 
	 /**
	  * Sets the parent collection before the moving.
	  */
	 public void set_OldParentCollection(IDCollection nc)
	 {oParentCollection = nc;}
	 
	 /**
	  * Changes the parent.
	  */
	 public void ChangingParent()
	 {set_Updated(true);}

	 /*************************************************************
	    RUNGLOBALS
	  *************************************************************/
	 /**
	  * Sets the entry point and the database object of the document.
	  */
	 public void SetMainFrm(Object mainfrm, Object imdb)
	 {}
	 /**
	  * The Web Entry Point from which the document was created.
	  */
	 public Object GetMainFrm()
	 {return null;}
	 public IDDocHelper GetDocHelper()
	 {return null;}
	 public Object GetIMDB()
	 {return null;}
	 
	 /*************************************************************
	    STRUCTURE
	  *************************************************************/
	 /**
	  * Checks if the document is a descendant of the supposed parent.
	  */
	 public boolean IsChildOf(IDDocument Par)
	 {
		 // The walk starts at the parent, so a document is never its own child. A null argument
		 // matches the null past the root, so IsChildOf(null) is true for every document.
		 IDDocument d = this;
		 while (d!=null)
		 {
			 d = d.Parent();
			 if (d==Par)
				 return true;
		 };
		 return false;
	 }
	 
	 /************************************************************
	    META-DATA
	  ************************************************************/
	 /**
	  * Returns the Metadata Object for this document.
	  */
	 public DOMDObj GetMD()
	 {return null;}
	 
	 /**
	  * Returns the index of the property with the supplied name.
	  */
	 public int GetPropertyIndex(String Name)
	 {return GetPropertyIndex(Name, true, true, false, false);}
	 
	 /**
	  * Returns the index of the property with the supplied name.
	  */
	 public int GetPropertyIndex(String Name, boolean ByName)
	 {return GetPropertyIndex(Name, ByName, true, false, false);}
	 
	 /**
	  * Returns the index of the property with the supplied name.
	  */
	 public int GetPropertyIndex(String Name, boolean ByName, boolean ByConcept)
	 {return GetPropertyIndex(Name, ByName, ByConcept, false, false);}
	 
	 /**
	  * Returns the index of the property with the supplied name.
	  */
	 public int GetPropertyIndex(String Name, boolean ByName, boolean ByConcept, boolean ByDBCode)
	 {return GetPropertyIndex(Name, ByName, ByConcept, ByDBCode, false);}
	 
	 /**
	  * Returns the index of the property with the supplied name.
	  */
	 public int GetPropertyIndex(String Name, boolean ByName, boolean ByConcept, boolean ByDBCode, boolean ByCode)
	 {return GetPropertyIndex(Name, ByName, ByConcept, ByDBCode, ByCode, false);}
	 
	 /**
	  * Returns the index of the property with the supplied name.
	  */
	 public int GetPropertyIndex(String Name, boolean ByName, boolean ByConcept, boolean ByDBCode, boolean ByCode, boolean ByIOTCode)
	 {return MDOInit.GetPropertyIndex(this, Name, ByName, ByConcept, ByDBCode, ByCode, ByIOTCode);}
	 
	 /**
	  * Gets an additional property defined on the DOMDProp object.
	  * @param ExtPropIdx index of the property to retrieve
	  */
	public DOMDProp GetExtProp(int ExtPropIdx)throws Exception
	{return MDOInit.GetExtProp(this, ExtPropIdx);}
	
	/**
	 * Gets the schema to use to interpret the ExtPropIdx.
	 * @return a DOMDObj where the DOMDProp() define the additional properties
	 */
	public DOMDObj GetExtSchema()throws Exception
	{return MDOInit.GetExtSchema(this);}

	public void GetSchemaName(IDVariant sn)
	{}
	 
	 /************************************************************
	   NEW
	 ************************************************************/
	 /**
	  * Returns the metadata object of the given class.
	  */
	 public DOMDObj GetMD(String ClassName)
	 {return null;}
	 
	 /**
	  * Creates a new instance of the class with the given name.
	 * @return the newly created object
	  */
	 public IDDocument CreateDocument(String ClassName)
	 {return null;}
	 
	 /*************************************************************
	    USER INTERFACE
	  *************************************************************/
	 public boolean UIBound()
	 {return iUIBound;}
	 /**
	  * Binding unfreezes events; unbinding leaves the freeze state as it is.
	  */
	 public void set_UIBound(boolean b)
	 {
		 if (b)
		     set_FreezeEvents(false);
		 iUIBound = b;
	 }
	 public String GetName()
	 {return GetName(0, null, 0, 0);}
	 public String GetName(int NameType)
	 {return GetName(NameType, null, 0, 0);}
	 public String GetName(int NameType, IDCollection CallerCollection, int CallerForm, int CallerFrame)
	 {return MDOInit.GetName(this, NameType, CallerCollection, CallerForm, CallerFrame);}
	 public String GetIcon()
	 {return GetIcon(0, null, 0, 0);}
	 public String GetIcon(int IconType)
	 {return GetIcon(IconType, null, 0, 0);}
	 public String GetIcon(int IconType, IDCollection CallerCollection, int CallerForm, int CallerFrame)
	 {return MDOInit.GetIcon(this, IconType, CallerCollection, CallerForm, CallerFrame);}
	 public String GetTooltip()
	 {return GetTooltip(0, null, 0, 0);}
	 public String GetTooltip(int TipType)
	 {return GetTooltip(TipType, null, 0, 0);}
	 public String GetTooltip(int TipType, IDCollection CallerCollection, int CallerForm, int CallerFrame)
	 {return MDOInit.GetTooltip(this, TipType, CallerCollection, CallerForm, CallerFrame);}
	 public boolean MayHaveChildren()
	 {return MDOInit.MayHaveChildren(this);}
	 public IDVariant DocID()
	 {return MDOInit.GetDocID(this);}
	 
	 /**************************************************************
	   DOCUMENT PROPERTIES
	  *************************************************************/
	  /**
	   * Returns the 1-based index of the property with the defined name.
	   */
	  public int GetPropIndex(String PropName)
	  {return GetMD().GetPropIndex(PropName);}
	  public boolean Deleted()
	  {return IsDeleted;}
	  public boolean DocIsDeleted()
	  {return MDOInit.DocIsDeleted(this);}
	  public boolean Updated()
	  {return IsUpdated;}
	  public boolean Inserted()
	  {return IsInserted;}
	  public boolean Selected()
	  {return IsSelected;}
	  public boolean Loaded()
	  {return iLoaded;}
	  public boolean Hidden()
	  {return iHidden;}
	  public boolean Valid()
	  {return IsValid;}
	  
	  /**
	   * Returns true if events are frozen or stopped.
	   */
	  public boolean FreezeEvents()
	  {return iFreezeEvents || iStopEvents>0;}
	  public void set_FreezeEvents(boolean b)
	  {iFreezeEvents = b;}
	  
	  /**
	   * Increases the stop events counter.
	   */
	  public void StopEvents()
	  {iStopEvents++;}
	  
	  /**
	   * Decreases the stop events counter.
	   */
	  public void StartEvents()
	  {iStopEvents--;}
	  
	  /************************************************************
	    UI BOUND PART
	   ***********************************************************/
	  public void SetUIModified()
	  {
		  // iUpdCount grows on every UI-relevant change, so a cached copy can tell whether a
		  // refresh is due by comparing counts.
		  iUpdCount++;
		  if (UIBound())
			  RefreshUI();
	  };
	  
	  /************************************************************
	    EVENTS
	   ************************************************************/
	  /**
	   * Fired by the document when the user changes the value of a property, before the change is applied.
	   * Return TRUE into Cancel if the change has to be prevented.
	   */
	  public void OnChangingProperty(IDVariant PropIdx, IDVariant Cancel)
	  {}

	  /**
	   * Fired by the document after the inserted flag of the document has been changed.
	   */
	  public void OnInserting()
	  {}
	  
	  /**
	   * Fired by the document after the delete flag of the document has been set by the user.
	   */
	  public void OnDeleting()
	  {}
	  
	  /**
	   * Fired by the document after the modified flag of a record has been set by the user.
	   */
	  public void OnUpdating()
	  {}
	  
	  /**
	   * Fired by the document after the selection flag of a record has been set by the user.
	   */
	  public void OnSelecting()
	  {}
	  
	  /**
	   * Fired when the link with the a child document has been created.
	   */
	  public void OnAddChild(IDCollection pColl, IDDocument NewChild)
	  {}
	  
	  /**
	   * Fired when the link with the a child document has been removed (not deleted).
	   */
	  public void OnRemoveChild(IDCollection pColl, IDDocument RemovedChild)
	  {}
	  
	  /**************************************************************
	    INIT/CLEAR
	   **************************************************************/
	  public void SetOriginal()
	  {SetOriginal(9999);}
	  public void SetOriginal(int ChildLevel)
	  {MDOInit.SetOriginal(this, ChildLevel);}
	  
	  /************************************************************
	    INTERNAL METHODS
	   ************************************************************/
	  /**
	   * After user actions the method is fired to refresh the visual representation of an object.
	   */
	  public void RefreshUI()
	  {}
	  public HashMap GetLookupCache()
	  {
		  if (GetMainFrm() == null)
			  return null;

		  // One map per class name and DBCode, for example "app.Customer|CUST", created on first
		  // use in the entry point's LookupCache. The entry point must be a WebEntryPoint.
		  String cacheKey = getClass().getName()+"|"+(GetMD().DBCode==null?"":GetMD().DBCode);
		  HashMap lookupCache = ((WebEntryPoint)GetMainFrm()).LookupCache;
		  if (!lookupCache.containsKey(cacheKey))
			  lookupCache.put(cacheKey, new HashMap());
		  
		  return (HashMap)lookupCache.get(cacheKey);
	  }
	  public LinkedList GetModifiedList()
	  {return null;}
	  public HashMap GetSchemaCache()
	  {return null;}
	  
	  /**
	   * Restores values loaded from database into the original ones of each modified property and original record state.
	   */
	  public void RestoreOriginal()
	  {RestoreOriginal(9999);}
	  public void RestoreOriginal(int ChildLevel)
	  {MDOInit.RestoreOriginal(this, ChildLevel);}

	  /**
	   * Deletes all original values for the document and all its collections, then initializes all the property values.
	   */
	  public void Clear()
	  {MDOInit.Clear(this);}
	  
	  public void InitDefaults()
	  {}
	  
	  /**
	   * Initializes the defaults, then the document.
	   */
	  public void Init() throws Exception
	  {
		  // Defaults are set before MDOInit.Init runs.
		  InitDefaults();
		  MDOInit.Init(this);
	  }
	  
	  /**
	   * Sets the deleted flag of the document.
	   */
	  public void set_Deleted(boolean b)
	  {
		  // With events active, a failed lock silently drops the change and fires nothing.
		  // Visibility in the parent collection is sampled before and after the flag flips, so the
		  // visible count moves by exactly one only when visibility really changed.
		  if (IsDeleted!=b)
		  {
			  if (! FreezeEvents() && ! GetLock())
				  return;
			  SetUIModified();
			  boolean WasVisibile = (ParentCollection()!=null) ? ParentCollection().DocVisible(this) : false;
			  IsDeleted = b;
			  boolean IsVisibile = (ParentCollection()!=null) ? ParentCollection().DocVisible(this) : false;
			  if (ParentCollection() != null)
			  {
				  if (WasVisibile && ! IsVisibile)
					  ParentCollection().ChangeCount(-1);
				  if (! WasVisibile && IsVisibile)
					  ParentCollection().ChangeCount(1);
			  }
			  if (! FreezeEvents())
				  OnDeleting();
			  this.MarkAsChanged();
		  }
	  }
	  /**
	   * Sets the inserted flag of the document.
	   */
	  public void set_Inserted(boolean b)
	  {
		  // Unlike set_Deleted, no lock is requested here.
		  if (IsInserted!=b)
		  {
			  IsInserted = b;
			  SetUIModified();
			  if (! FreezeEvents())
				  OnInserting();
			  this.MarkAsChanged();
		  }
	  }
	  /**
	   * Sets the Updated flag of the document.
	   */
	  public void set_Updated(boolean b)
	  {
		  if (IsUpdated!=b)
		  {
			  IsUpdated = b;
			  SetUIModified();
			  if (! FreezeEvents())
				  OnUpdating();
			  this.MarkAsChanged();
		  }
	  }
	  /**
	   * Sets the Selected flag of the document.
	   */
	  public void set_Selected(boolean b)
	  {
		  // The UI counter is bumped before the flag changes; OnSelecting fires after, and
		  // selection never marks the document as changed.
		  if (IsSelected!=b)
		  {
			  SetUIModified();
			  IsSelected = b;
			  if (! FreezeEvents())
				  OnSelecting();
		  }
	  }
	  /**
	   * Cancel starts false. OnChangingProperty may set it, and if the handler lets the change
	   * pass, the lock must still be obtained. With events frozen, neither the handler nor the
	   * lock is consulted, so the change is always accepted.
	   */
	  protected boolean ChangingProperty(int PropIdx)
	  {
		  IDVariant Cancel = new IDVariant();
		  if (! FreezeEvents())
		  {
			  OnChangingProperty(new IDVariant(PropIdx), Cancel);
			  if (Cancel.isFalse() && ! GetLock())
				  Cancel.set(IDVariant.TRUE);
		  }
		  if (Cancel.isFalse())
		  {
			  // The first change goes through set_Updated, which already calls SetUIModified.
			  // Later changes call it directly, so iUpdCount grows exactly once per accepted
			  // change.
			  if (!Updated())
				  set_Updated(true);
			  else
				  SetUIModified();
			  if (iInTrans)
			  {
				  if (ChgProp==null)
					  ChgProp = new LinkedList();
				  // Each property index is recorded once per transaction, however often it
				  // changes.
				  if (!ChgProp.contains(new Integer(PropIdx)))
					  ChgProp.add(new Integer(PropIdx));
			  }
			  // Returning false tells the caller to restore the previous value, as
			  // ChangePropDirect does.
			  if (iParentCollection!=null)
				  iParentCollection.ChangeDoc(this, PropIdx);
			  return true;
		  }
		  else
			  return false;
	  }
	  public void set_Valid(boolean b)
	  {IsValid = b;}
	  /**
	   * Sets the Loaded flag of the document.
	   */
	  public void set_Loaded(boolean b)
	  {iLoaded = b;}
	  
	  /**
	   * Sets the Hidden flag of the document.
	   */
	  public void set_Hidden(boolean b)
	  {
		  if (iHidden!=b)
		  {
			  // Two visibilities are tracked: DocVisible(this, false) drives the collection count,
			  // DocVisible(this, true) the UI. A count change already refreshes the collection, so
			  // UISetModified is needed only when just the UI visibility flipped.
			  boolean Refreshed = false;
			  boolean UIWasVisibile = (ParentCollection()!=null) ? ParentCollection().DocVisible(this, true) : false;
			  boolean WasVisibile = (ParentCollection()!=null) ? ParentCollection().DocVisible(this, false) : false;
			  iHidden = b;
			  boolean IsVisibile = (ParentCollection()!=null) ? ParentCollection().DocVisible(this, false) : false;
			  boolean UIIsVisibile = (ParentCollection()!=null) ? ParentCollection().DocVisible(this, true) : false;
			  if (ParentCollection() != null)
			  {
				  if (WasVisibile && ! IsVisibile)
				  {
					  ParentCollection().ChangeCount(-1);
					  Refreshed = true;
				  }
				  if (!WasVisibile && IsVisibile)
				  {
					  ParentCollection().ChangeCount(1);
					  Refreshed = true;
				  }
				  if (! Refreshed && UIWasVisibile!=UIIsVisibile)
					  ParentCollection().UISetModified();
			  }
		  }
	  }
	  
	  public void LoadChildren(IDCollection coll)
	  {LoadChildren(coll, "", 9999);}
	  public void LoadChildren(IDCollection coll, String ChildrenType)
	  {LoadChildren(coll, ChildrenType, 9999);}
	  public void LoadChildren(IDCollection coll, String ChildrenType, int ChildLevel)
	  {MDOInit.LoadChildren(this, coll, ChildrenType, ChildLevel);}
	  
	  /***************************************************************
	    LOAD AND SAVE
	   **************************************************************/
	  public void SetLoaded(int ChildLevel, boolean flStatus)
	  {MDOInit.SetLoaded(this, ChildLevel, flStatus);}
	  public void SetInserted(int ChildLevel, boolean flStatus)
	  {MDOInit.SetInserted(this, ChildLevel, flStatus);}
	  
	  /***************************************************************
	    TRANSACTION
	   ***************************************************************/
	  /**
	   * Starts a transaction, recording the properties changed
	   * until EndTrans() is called.
	   */
	  public void BeginTrans()
	  {
		  iInTrans = true;
		  OnBeginTrans();
	  };
	  
	  /**
	   * Ends the transaction started by BeginTrans(). Acknowledged
	   * errors of the properties changed in the transaction are removed.
	   */
	  public void EndTrans()
	  {
		  // The flag is cleared before OnEndTrans, but ChgProp is cleared last. WasModified still
		  // answers for this transaction inside OnEndTrans.
		  iInTrans = false;
		  if (ChgProp!=null)
		  {
			  ListIterator i = ChgProp.listIterator();
			  while (i.hasNext())
			  {
				  Integer ii = (Integer)i.next();
				  // Only acknowledged errors on properties changed during the transaction are
				  // dropped. Unacknowledged ones and errors on untouched properties stay.
				  DOError e = GetPropDOError(ii.intValue());
				  if (e!=null && e.Ack)
					  PropErrors.remove(new Integer(e.PropIdx));
			  }
		  }
		  OnEndTrans();
		  // MarkAsChanged runs only if at least one property changed while the transaction was
		  // open.
		  if (ChgProp!=null)
			  MarkAsChanged();
		  ChgProp = null;
	  }
	  
	  /**
	   * Queries the delayed change flag for a specific property.
	   */
	  public boolean WasModified(int PropIdx)
	  {return (ChgProp==null) ? false : ChgProp.contains(new Integer(PropIdx));}
	  
	  /**
	   * Method called automatically by the object when it enters in no-change mode. Always call super().OnBeginTrans().
	   */
	  public void OnBeginTrans()
	  {}
	  /**
	   * Method called automatically by the object when it returns into normal mode. Always call super().OnEndTrans().
	   */
	  public void OnEndTrans()
	  {}

	  /**
	   * Returns true if the document is in a transaction.
	   */
	  public boolean InTrans()
	  {return iInTrans;}
	  
	  /***************************************************************
	    GET/SET VALUES
	   **************************************************************/
	  /**
	   * Returns the value of the property with the given index.
	   */
	  public IDVariant GetPropByIndex(int Idx)
	  {
		  // Indexes are 1-based; 0 or anything past the property count throws. A copy is returned,
		  // so changing it leaves the document untouched, and an unset slot yields a new empty
		  // variant.
		  if (aVars[Idx-1]==null)
			  return new IDVariant();
		  else
			  return new IDVariant(aVars[Idx-1]);
	  }
	  
	  /**
	   * Gets the original value of the property.
	   */
	  public IDVariant GetPropOrigValue(int Idx)
	  {
		  // Without a recorded original, the current value is returned.
		  if (oVars!=null && oVars[Idx-1]!=null)
			  return new IDVariant(oVars[Idx-1]);
		  else
			  return GetPropByIndex(Idx);
	  }
	  
	  /**
	   * Sets the property value with the given index.
	   */
	  public void SetPropByIndex(int Idx, IDVariant NewValue)
	  {
		  // The base class stores nothing here; it only logs that the index is unknown.
		  if (GetDTTObj()!=null)
			  GetDTTObj().AddMsg(2, "", 200, "IDDocument.SetPropByIndex", this.GetName(1)+": Property "+Idx+" not found");
	  }
	  
	  /**
	   * Sets the property value bypassing all the overriden items.
	   */
	  public void SetPropDirect(int Idx, IDVariant NewValue)
	  {aVars[Idx-1] = new IDVariant(NewValue);}

	  /**
	   * Gets the property value bypassing all the overriden items.
	   */
	  public IDVariant GetPropDirect(int Idx)
	  {return new IDVariant(aVars[Idx-1]);}
	  
	  /**
	   * Sets the original value of the property.
	   */
	  public void SetPropOrigValue(int Idx, IDVariant NewValue)
	  {
		  // The originals array takes the size of aVars, which must already be allocated.
		  if (oVars==null)
		      oVars = new IDVariant[aVars.length];
		  oVars[Idx-1] = new IDVariant(NewValue);
	  }
	  
	  /**
	   * Returns the collection with the given index.
	   */
	  public IDCollection GetCollByIndex(int Idx)
	  {
		  if (GetDTTObj()!=null)
			  GetDTTObj().AddMsg(2, "", 200, "IDDocument.GetCollByIndex", this.GetName(1)+": Collection "+Idx+" not found");
		  return null;
	  }
	  
	  /**
	   * Loads the current document and its children from the database.
	   */
	  public void LoadFromDB() throws Exception
	  {LoadFromDB(9999, false);}
	  
	  /**
	   * Loads the current document and its children from the database.
	   */
	  public void LoadFromDB(int ChildLevel) throws Exception
	  {LoadFromDB(ChildLevel, false);}
	  
	  /**
	   * Loads the current document and its children from the database.
	   */
	  public void LoadFromDB(int ChildLevel, boolean IsLookup) throws Exception
	  {MDOInit.LoadFromDB(this, ChildLevel, IsLookup);}
	  
	  /**
	   * Returns the SQL query to get master records.
	   */
	  public void GetMasterQuery(String[] SqlText, IDVariant MasterTableAlias, LinkedList ColAssignment)
	  {}
	  
	  /**
	   * Contains the physical representation of all columns which will be displayed in the lookup, with their aliases.
	   */
	  public void GetValueSource(IDVariant SQLStmt, LinkedList ColAssignment, IDCollection coll, IDDocument DummyDoc)
	  {}
	  
	  /**
	   * Returns the Database expression for the property.
	   */
	  public String GetDBExpr(int PropIdx)
	  {return "";}
	  
	  /**
	   * Loads the document's collections from database.
	   */
	  public boolean LoadChildrenFromDB(int ChildLevel) throws Exception
	  {return MDOInit.LoadChildrenFromDB(this, ChildLevel);}
	  
	  /**
	   * Direct load 1 collection from the database.
	   */
	  public void LoadCollectionFromDB(int ChildLevel, int idx) throws Exception
	  {MDOInit.LoadCollectionFromDB(this, ChildLevel, idx);}
	  
	  /**
	   * Direct load 1 collection from the database.
	   */
	  public void LoadCollectionDirect(IDCollection c) throws Exception
	  {LoadCollectionDirect(c, 9999);}
	  
	  /**
	   * Direct load 1 collection from the database.
	   */
	  public void LoadCollectionDirect(IDCollection c, int ChildLevel) throws Exception
	  {LoadCollectionDirect(c, ChildLevel, false);}
	  
	  /**
	   * Direct load 1 collection from the database.
	   */
	  public void LoadCollectionDirect(IDCollection c, int ChildLevel, boolean CheckTransient) throws Exception
	  {MDOInit.LoadCollectionDirect(this, c, ChildLevel, CheckTransient);}

	  /**
	   * Loads the specified collection from the current database.
	   * @param Coll    The collection to load.
	   * @return        The number of records or -1 if no count done.
	   */
	  public int LoadCollectionBE(IDCollection Coll) throws Exception
	  {return LoadCollectionBE(Coll, false, 0, null, false);}
	  
	  public int LoadCollectionBE(IDCollection Coll, boolean UseQBE) throws Exception
	  {return LoadCollectionBE(Coll, UseQBE, 0, null, false);}
	  
	  public int LoadCollectionBE(IDCollection Coll, boolean UseQBE, int ChildLevel) throws Exception
	  {return LoadCollectionBE(Coll, UseQBE, ChildLevel, null, false);}
	  
	  public int LoadCollectionBE(IDCollection Coll, boolean UseQBE, int ChildLevel, String WC) throws Exception
	  {return LoadCollectionBE(Coll, UseQBE, ChildLevel, WC, false);}
	  
	  /**
	   * Loads the specified collection from the current database.
	   * @param Coll    The collection to load.
	   * @return        The number of records or -1 if no count done.
	   */
	  public int LoadCollectionBE(IDCollection Coll, boolean UseQBE, int ChildLevel, String WC, boolean PreCount) throws Exception
	  {return MDOInit.LoadCollectionBE(this, Coll, UseQBE, ChildLevel, WC, PreCount);}
	  
	  /**
	   * Use to get the Query By Example clauses of the collection.
	   */
	  public void GetQBEClauses(IDCollection Coll, boolean UseQBE, IDVariant WC, IDVariant OC, IDVariant AL)
	  {MDOInit.GetQBEClauses(this, Coll, UseQBE, WC, OC, AL);}
	  
	  /**
	   * Same as LoadCollectionBE, but the collection is given as XML
	   * and the loaded collection is returned as XML.
	   * @param string XMLColl
	   * @param boolean UseQBE
	   * @param int ChildLevel
	   * @param string WC
	   * @return String
	   */
	  public String LoadCollectionBE(String XMLColl, boolean UseQBE, int ChildLevel, String WC) throws Exception
	  {
		  // The collection is rebuilt from XML, loaded with the given QBE, level and WHERE clause,
		  // and serialized again.
		  IDCollection Coll = new IDCollection();
		  this.LoadCollectionFromXML(Coll, XMLColl, false);
		  this.LoadCollectionBE(Coll, UseQBE, ChildLevel, WC);
		  return this.SaveCollectionToXML(Coll, false, "", ChildLevel);
	  }
	  
	  public void LoadCollectionRS(IDCollection Coll, IDCachedRowSet RS)  throws Exception
	  {LoadCollectionRS(Coll, RS, 0);}
	  public void LoadCollectionRS(IDCollection Coll, IDCachedRowSet RS, int ChildLevel)  throws Exception
	  {MDOInit.LoadCollectionRS(this, Coll, RS, ChildLevel);}
	  
	  /**
	   * Searches for an already loaded document, or load a new one, referenced by this document property look-up, object field look-up, master table or collection master table.
	   */
	  public IDDocument GetLinkedDocument(boolean flCache, String Doc1)
	  {return GetLinkedDocument(flCache, Doc1, null, null, null, null);}
	  public IDDocument GetLinkedDocument(boolean flCache, String Doc1, String Doc2)
	  {return GetLinkedDocument(flCache, Doc1, Doc2, null, null, null);}
	  public IDDocument GetLinkedDocument(boolean flCache, String Doc1, String Doc2, String Doc3)
	  {return GetLinkedDocument(flCache, Doc1, Doc2, Doc3, null, null);}
	  public IDDocument GetLinkedDocument(boolean flCache, String Doc1, String Doc2, String Doc3, String Doc4)
	  {return GetLinkedDocument(flCache, Doc1, Doc2, Doc3, Doc4, null);}
	  public IDDocument GetLinkedDocument(boolean flCache, String Doc1, String Doc2, String Doc3, String Doc4, String Doc5)
	  {return MDOInit.GetLinkedDocument(this, flCache, Doc1, Doc2, Doc3, Doc4, Doc5);}
	  
	  /**************************************************************
	    VALIDATION FRAMEWORK
	   **************************************************************/
	  /**
	   * Returns true if the document or its sub-documents have been modified.
	   */
	  public boolean IsModified()
	  {return IsModified(9999);}
	  public boolean IsModified(int ChildLevel)
	  {return MDOInit.IsModified(this, ChildLevel);}
	  
	  /**
	   * Full validates document, child documents and returns TRUE if there're no unacknowledged warning/errors. Reason specifies the reason for validating.
	   */
	  public boolean Validate()
	  {return Validate(0, 9999, false);}
	  public boolean Validate(int Reason)
	  {return Validate(Reason, 9999, false);}
	  public boolean Validate(int Reason, int ChildLevel)
	  {return Validate(Reason, ChildLevel, false);}
	  public boolean Validate(int Reason, int ChildLevel, boolean Master)
	  {return MDOInit.Validate(this, Reason, ChildLevel, Master);}
	  public void InternalValidate(int Reason, IDVariant bError)
	  {MDOInit.InternalValidate(this, Reason, bError);}
	  
	  /**************************************************************
	    DUPLICATE, SAVE AND LOAD
	   **************************************************************/
	  /**
	   * Creates a copy of the document and returns it.
	   */
	  public IDDocument Duplicate()
	  {return Duplicate(9999);}

	  /**
	   * Creates a copy of the document and returns it.
	   */
	  public IDDocument Duplicate(int ChildLevel)
	  {return Duplicate(ChildLevel, null);}
	  
	  /**
	   * Creates a copy of the document and returns it.
	   */
	  public IDDocument Duplicate(int ChildLevel, IDCollection ParentColl)
	  {return Duplicate(ChildLevel, ParentColl, false);}
	  
	  /**
	   * Creates a copy of the document and returns it.
	   */
	  public IDDocument Duplicate(int ChildLevel, IDCollection ParentColl, boolean flAddCopy)
	  {return MDOInit.Duplicate(this, ChildLevel, ParentColl, true, flAddCopy);}
	  
	  public void OnDuplicate(IDDocument SrcDoc)
	  {}
	  
	  /**
	   * Saves the current document to the database.
	   */
	  public boolean SaveToDB() throws Exception
	  {return SaveToDB(9999, true);}
	  
	  /**
	   * Saves the current document to the database.
	   */
	  public boolean SaveToDB(int ChildLevel) throws Exception
	  {return SaveToDB(ChildLevel, true);}
	  
	  /**
	   * Saves the current document to the database.
	   */
	  public boolean SaveToDB(int ChildLevel, boolean Revalidate) throws Exception
	  {return MDOInit.SaveToDB(this, ChildLevel, Revalidate);}
	  
	  /**
	   * Saves the document to XML.
	   */
	  public String SaveToXML() throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
	  {return SaveToXML(true, "", 9999);}

	  /**
	   * Saves the document to XML.
	   */
	  public String SaveToXML(boolean SaveToFile) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
	  {return SaveToXML(SaveToFile, "", 9999);}

	  /**
	   * Saves the document to XML.
	   */
	  public String SaveToXML(boolean SaveToFile, String FileName) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
	  {return SaveToXML(SaveToFile, FileName, 9999);}

	  /**
	   * Saves the document to XML.
	   */
	  public String SaveToXML(boolean SaveToFile, String FileName, int ChildLevel) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
	  {return SaveToXML(SaveToFile, FileName, ChildLevel, 0);}

	  /**
	   * Saves the document to XML.
	   */
	  public String SaveToXML(boolean SaveToFile, String FileName, int ChildLevel, int Format) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
	  {return SaveToXML(SaveToFile, FileName, ChildLevel, Format, false);}

	  /**
	   * Saves the document to XML.
	   */
	  public String SaveToXML(boolean SaveToFile, String FileName, int ChildLevel, int Format, boolean CrossLanguage) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
	  {return SaveToXML(SaveToFile, FileName, ChildLevel, Format, CrossLanguage, false);}

	  /**
	   * Saves the document to XML.
	   */
	  public String SaveToXML(boolean SaveToFile, String FileName, int ChildLevel, int Format, boolean CrossLanguage, boolean SaveNulls) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
	  {return MDOInit.SaveToXML(this, SaveToFile, FileName, ChildLevel, null, null, false, Format, CrossLanguage, SaveNulls);}

	  public String SaveCollectionToXML(IDCollection Coll, boolean SaveToFile, String FileName, int ChildLevel) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
	  {return MDOInit.SaveCollectionToXML(this, Coll, SaveToFile, FileName, ChildLevel);}

	  public boolean LoadFromXML(String FileOrXml)
	  {return LoadFromXML(FileOrXml, true);}
	  public boolean LoadFromXML(String FileOrXml, boolean LoadFromFile)
	  {return LoadFromXML(FileOrXml, LoadFromFile, 0);}
	  public boolean LoadFromXML(String FileOrXml, boolean LoadFromFile, int Format)
	  {return LoadFromXML(FileOrXml, LoadFromFile, Format, false);}
	  public boolean LoadFromXML(String FileOrXml, boolean LoadFromFile, int Format, boolean CrossLanguage)
	  {return MDOInit.LoadFromXML(this, FileOrXml, LoadFromFile, Format, CrossLanguage);}

	  public boolean LoadCollectionFromXML(IDCollection Coll, String FileOrXml, boolean LoadFromFile)
	  {return MDOInit.LoadCollectionFromXML(GetMainFrm(), Coll, FileOrXml, LoadFromFile);}

	  
	  /************************************************************
	    FK/COLLECTION ACCESS
	   ***********************************************************/
	  /**
	   * Reconnects every child to its parent document.
	   */
	  public void ReconnectChildren(int ChildLevel)
	  {MDOInit.ReconnectFK(this, ChildLevel);}
	  
	  /*************************************************************
	    CATALOG FUNCTION
	   *************************************************************/
	  @Override
	  public String toString()
	  {return MDOInit.ToString(this);}
	  public String TypeName()
	  {return GetMD().ObjTag;}
	  public static String GetClassName(boolean FullName)
	  {
		  // The short form drops the package and its dot: "com.melretor.doc.IDDocument" gives
		  // "IDDocument". Being static, it always names IDDocument, never a subclass.
		  return FullName ? IDDocument.class.getName() : IDDocument.class.getPackage()!=null ? IDDocument.class.getName().substring(IDDocument.class.getPackage().getName().length()+1) : IDDocument.class.getName();
	  }
	  
	  public int UpdateCount()
	  {return iUpdCount;}
	  
	  /***********************************************************
	    LOOKUP FRAMEWORK
	   ***********************************************************/
	  /**
	   * Load all available values for the look-up properties.
	   */
	  public void LoadLookupValues()
	  {LoadLookupValues(false);}
	  
	  /**
	   * Load all available values for the look-up properties.
	   */
	  public void LoadLookupValues(boolean cacheWhenNotLoaded)
	  {MDOInit.LoadLookupValues(this, cacheWhenNotLoaded);}
	  
	  /**
	   * Loads the value source of the document into RS.
	   */
	  public void LoadValueSource(IDCachedRowSet RS, LinkedList VisibleColumns)  throws Exception
	  {MDOInit.LoadValueSource(this, RS, VisibleColumns);}
	  
	  /**
	   * Loads the value source of the document and returns it as XML.
	   * VisibleColumns is a list of column names separated by "|".
	   */
	  public String LoadValueSource(String VisibleColumns)  throws Exception
	  {
		  IDCachedRowSet RS = new IDCachedRowSet();
		  LinkedList vc = null;
		  // An empty string passes null, not an empty list. "Code|Name" gives ["Code", "Name"].
		  if (VisibleColumns.length() > 0)
		  {
			  String[] list = VisibleColumns.split("\\|");
			  vc = new LinkedList();
			  for (int i = 0; i < list.length; i++) {
				  vc.add(list[i]);
			  }
		  }
		  MDOInit.LoadValueSource(this, RS, vc);
		  return RS.SaveToXML();
	  }
	  
	  public IDVariant GetAutoLookupCode()
	  {return MDOInit.GetAutoLookupCode(this);}
	  public IDVariant GetAutoLookupDescription()
	  {return MDOInit.GetAutoLookupDescription(this);}
	  public int GetLKE(IDCachedRowSet RS, IDVariant nullv, LinkedList FixedProp, IDDocument CallerDoc) throws Exception
	  {return MDOInit.GetLKE(this, RS, nullv, FixedProp, CallerDoc);}
	  public Object[] GetLKE(String FixedPropXML) throws Exception
	  {
		  // 1b. Ricostruisce la LinkedList
		  LinkedList FixedProp = new LinkedList();
		  // Every index must be followed by a comma, the last one included. "3,5," gives [3, 5]. A
		  // missing trailing comma or a non-numeric item throws.
		  while (FixedPropXML.length()>0)
		  {
			  Integer i = new Integer(FixedPropXML.substring(0, FixedPropXML.indexOf(",")));
			  FixedProp.add(i);
			  FixedPropXML = FixedPropXML.substring(FixedPropXML.indexOf(",") + 1);
		  }

		  IDCachedRowSet RS = new IDCachedRowSet();
		  IDVariant nullv = new IDVariant();
		  int Res = MDOInit.GetLKE(this, RS, nullv, FixedProp, null);
		  String RSXML = RS.SaveToXML();

		  // The result is returned as [count, null-value SOAP object, row set XML].
		  return new Object[] {new Integer(Res), nullv.GetSOAPobj(), RSXML};
	  }
	  
//******************************************************************
//	REPLICATION FRAMEWORK
//******************************************************************
	  
	  /**
	   * Copies the values of another document into this one.
	   */
	  public void CopyFrom(IDDocument Src)
	  {CopyFrom(Src, 9999);}
	  
	  /**
	   * Copies the values of another document into this one.
	   */
	  public void CopyFrom(IDDocument Src, int ChildLevel)
	  {MDOInit.CopyFrom(this, Src, ChildLevel);}
	  
	  public IDDocument GetCopy()
	  {return MDOInit.GetCopy(this);}
	  
	  public IDVariant Serialize(boolean ToRemote)
	  {return Serialize(ToRemote, 9999);}
	  public IDVariant Serialize(boolean ToRemote, int ChildLevel)
	  {return MDOInit.SerializeDocument(this, ToRemote, ChildLevel);}
	  
	  public void Deserialize(IDVariant Src, boolean FromRemote)
	  {MDOInit.DeserializeDocument(this, Src, FromRemote);}
	  
	  /************************************************************
	    RUNTIME ERRORS FRAMEWORK
	   ************************************************************/
	  /**
	   * Default constant for validation functions ERR_NONE.
	   */
	  public static final int ERR_NONE = 0;
	  /**
	   * Default constant for validation functions ERR_ERROR.
	   */
	  public static final int ERR_ERROR = 1;
	  /**
	   * Default constant for validation functions ERR_WARNACK.
	   */
	  public static final int ERR_WARNACK = 2;
	  /**
	   * Default constant for validation functions ERR_WARNING.
	   */
	  public static final int ERR_WARNING = 3;

	  /**
	   * Clears all errors/warnings set for this document.
	   */
	  public void ClearErrors()
	  {ClearErrors(false);}
	  
	  /**
	   * Clears all errors/warnings set for this document.
	   * With SaveAck the acknowledged property errors are kept, emptied.
	   */
	  public void ClearErrors(boolean SaveAck)
	  {
		  // Document errors are always dropped. With SaveAck, acknowledged property errors keep
		  // their DOError object and Ack flag but lose type, text and shown state. This way, an
		  // acknowledgement survives revalidation.
		  DocErrors = null;
		  if (SaveAck && PropErrors!=null)
		  {
			  HashMap c = new HashMap();
			  Iterator i = PropErrors.values().iterator();
			  while (i.hasNext())
			  {
				  DOError edo = (DOError)i.next();
				  if (edo.Ack)
				  {
					  c.put(new Integer(edo.PropIdx), edo);
					  edo.ErrType = ERR_NONE;
					  edo.Text = "";
					  edo.Shown = false;
				  }
			  }
			  PropErrors = c;
		  }
		  else
			  PropErrors = null;
	  }
	  
	  /**
	   * Returns true if this document has an error.
	   */
	  public boolean HasErrors()
	  {return HasErrors(false);}
	  
	  /**
	   * Returns true if this document has an error.
	   */
	  public boolean HasErrors(boolean flWarnings)
	  {
		  if (DocErrors!=null && DocErrors.size()>0)
			  return true;
		  if (PropErrors==null)
			  return false;
		  Iterator i = PropErrors.values().iterator();
		  while (i.hasNext())
		  {
			  DOError edo = (DOError)i.next();
			  // ERR_ERROR always counts. ERR_WARNACK counts until acknowledged, and ERR_WARNING
			  // counts only with flWarnings. ERR_NONE, as left by ClearErrors(true), never counts.
			  if (edo.ErrType==ERR_ERROR || (edo.ErrType==ERR_WARNACK && ! edo.Ack) || (flWarnings && edo.ErrType==ERR_WARNING))
				  return true;
		  };
		  return false;
	  }
	  
	  /**
	   * Returns the error/warning string relative to the property.
	   */
	  public String GetPropError(int PropIdx)
	  {
		  DOError edo = GetPropDOError(PropIdx);
		  if (edo==null)
			  return null;
		  else
			  return edo.Text;
	  }
	  
	  /**
	   * Returns the error/warning string relative to the property with level and acknowledged info.
	   */
	  public DOError GetPropDOError(int PropIdx)
	  {
		  if (PropErrors==null)
			  return null;
		  else
			  return (DOError)PropErrors.get(new Integer(PropIdx));
	  }
	  
	  /**
	   * Returns all document errors in c LinkedList.
	   */
	  public void GetDocErrors(LinkedList c)
	  {
		  // When there are no document errors, c is left as it was, not emptied.
		  if (c==null || DocErrors==null)
			  return;
		  else
		  {
			  c.clear();
			  c.addAll(DocErrors);
		  }
	  }
	  
	  /**
	   * Returns the document which last failed the check publishing an error.
	   */
	  public IDDocument GetFailedDoc()
	  {
		  if (LastFailedCheck!=null)
			  return this;
		  else
		  {
			  DOMDObj MD = GetMD();
			  // Depth-first over the collections in index order; the first failing document found
			  // wins. This relies on GetCollByIndex returning a collection for every index up to
			  // GetNumColl.
			  for (int i=1; i<=MD.GetNumColl(); i++)
			  {
				  IDCollection c = GetCollByIndex(i);
				  IDDocument lfc = c.GetFailedDoc();
				  if (lfc!=null)
					  return lfc;
			  }
			  return null;
		  }
	  }
	  
	  /**
	   * Sets the error/warning string relative to the property.
	   */
	  public void SetPropError(int PropIdx, String ErrStr)
	  {SetPropError(PropIdx, ErrStr, IDDocument.ERR_ERROR);}
	  
	  /**
	   * Sets the error/warning string relative to the property.
	   */
	  public void SetPropError(int PropIdx, String ErrStr, int ErrType)
	  {
		  // A null or empty text removes the error. An existing entry is reused, so its Ack flag
		  // survives a new message.
		  if (ErrStr!=null && ErrStr.length()>0)
		  {
			  if (PropErrors==null)
				  PropErrors = new HashMap();
			  DOError edo = GetPropDOError(PropIdx);
			  if (edo==null)
			  {
				  edo = new DOError();
				  PropErrors.put(new Integer(PropIdx), edo);
			  }
			  edo.Text = ErrStr;
			  edo.ErrType = ErrType;
			  edo.PropIdx = PropIdx;
		  }
		  else
			  if (PropErrors!=null)
				  PropErrors.remove(new Integer(PropIdx));
	  }
	  
	  public void AddDocError(String ErrStr)
	  {
		  // Empty texts are ignored; duplicates are kept.
		  if (ErrStr!=null && ErrStr.length()>0)
		  {
			  if (DocErrors==null)
				  DocErrors = new LinkedList();
			  DocErrors.add(ErrStr);
		  }
	  }
	  
	  /**
	   * Acknowledges a property level warning to be certain that it won't be shown when the document or collection will be validated.
	   */
	  public void SetPropErrorAck(int PropIdx, boolean ErrAck)
	  {
		  // Without a recorded error for the property, nothing is acknowledged.
		  DOError edo = GetPropDOError(PropIdx);
		  if (edo!=null)
			  edo.Ack = ErrAck;
	  }
	  
	  /****************************************************************
	      EVENT HANDLER PROTECTED METHODS
	   ****************************************************************/
	  /**
	   * Method called from load method to skip or allow the load to continue. Always call super().BeforeLoad().
	   */
	  public void BeforeLoad(IDVariant Skip)
	  {}
	  
	  /**
	   * Method called after the document has been loaded.
	   */
	  public void AfterLoad(IDVariant AlreadyLoaded)
	  {AfterLoad(AlreadyLoaded, null);}
	  
	  /**
	   * Method called after the document has been loaded. Always call super().AfterLoad().
	   */
	  public void AfterLoad(IDVariant AlreadyLoaded, IDArray CollLoaded)
	  {}
	  
	  /**
	   * Method fired by the framework before starting the collection load operations. Always call super().BeforeLoadCollection().
	   * @param Parent     Tells the parent on which the load is called.
	   * @param Coll       Collection to be loaded.
	   * @param Skip       Set to true to skip the load.
	   */
	  public void BeforeLoadCollection(IDDocument Parent, IDCollection Coll, IDVariant Skip)
	  {}
	  
	  /**
	   * Method fired by the framework to validate the document. Always call super().OnValidate().
	   * @param Reason  tells the reason for which the Validation has been requested.
	   * @param bError  By default the value is VT_FALSE, when setted to true the operation will be stopped and the error property will be used.
	   * @param bSkip   By default the value is VT_FALSE, when setted the rest of the Validation will be skipped.
	   */
	  public void OnValidate(IDVariant Reason, IDVariant bError, IDVariant bSkip)
	  {}
	  
	  /**
	   * Method fired by the framework to signal that a save operation is going to be performed on the argument document. Always call super().BeforeSave().
	   * @param bSkip write-property by-default setted to VT_FALSE. If this property is changed to true the current save operation will be skipped.
	   * @param bCancel write-property by-default setted to VT_FALSE. If this property is changed to true the entire save operation chain will be canceled.
	   * @param Phase identifier for the current save stage.
	   */
	  public void BeforeSave(IDVariant bSkip, IDVariant bCancel, IDVariant Phase)
	  {}
	  
	  /**
	   * Method fired by the framework after a save operation. Always call super().AfterSave().
	   */
	  public void AfterSave(IDVariant bCancel)
	  {}
	  
	  /**
	   * Method fired when an SQL Query is executed. Always call super().OnSQLQuery() for the VBO of this subtype.
	   */
	  public void OnSQLQuery(IDVariant SQLQuery, IDVariant QryType, IDVariant AddWC)
	  {}
	  
	  /**
	   * Method fired when a SQL query has been executed. Always call super().AfterSQLQuery() for the VBO of this subtype.
	   */
	  public void AfterSQLQuery(IDVariant SQLQuery, IDVariant QryType, IDCachedRowSet RS, IDVariant Error)
	  {}
	  
	  /**
	   * Method to rename properties during XML serialization.
	   */
	  public void OnSaveXMLProp(IDVariant IntPropName, IDVariant ExtPropName, IDVariant Value, IDVariant UseElem)
	  {}
	  
	  /**
	   * Method to rename objects during XML serialization.
	   */
	  public void OnSaveXMLObj(IDVariant IntObjName, IDVariant ExtObjName)
	  {}
	  
	  /**
	   * Method to rename properties during XML deserialization.
	   */
	  public void OnLoadXMLProp(IDVariant IntPropName, IDVariant ExtPropName, IDVariant Value, IDVariant UseElem, IDVariant Cancel)
	  {}
	  
	  /**
	   * Method to rename objects during XML deserialization.
	   */
	  public void OnLoadXMLObj(IDVariant IntObjName, IDVariant ExtObjName, IDVariant Cancel)
	  {}
	  
	  /**
	   * Method fired by the framework when a name is needed.
	   * @param Name             read-write variant parameter containing the name.
	   * @param NameType         type of name required.
	   * @param CallerCollection the collection which has called for the name, if any.
	   * @param CallerForm       the form caller, if any.
	   * @param CallerFrame      the frame which has called for the name.
	   */
	  public void OnGetName(IDVariant Name, IDVariant NameType, IDCollection CallerCollection, IDVariant CallerForm, IDVariant CallerFrame)
	  {}
	  
	  /**
	   * Returns an handler to an image to show as an icon for the object
	   */
	  public void OnGetIcon(IDVariant Icon, IDVariant IconType, IDCollection CallerCollection, IDVariant CallerForm, IDVariant CallerFrame)
	  {}
	  
	  /**
	   * Method fired by the framework when a tooltip is needed.
	   */
	  public void OnGetTooltip(IDVariant Tooltip, IDVariant TipType, IDCollection CallerCollection, IDVariant CallerForm, IDVariant CallerFrame)
	  {}
	  
	  /**
	   * Method fired when the document is clicked on the tree.
	   */
	  public void OnClick()
	  {}
	  
	  /**
	   * Method fired when the document is expanded.
	   */
	  public void OnExpand()
	  {}
	  
	  /**
	   * Event fired to tell if the document may have children.
	   */
	  public void OnMayHaveChildren(IDVariant HasChildren)
	  {}
	  
	  /**
	   * Event fired before opening a look-up screen.
	   */
	  public void BeforeLookup(IDVariant bSkip, IDVariant bCancel)
	  {}
	  
	  /**
	   * Event fired after closing a look-up screen.
	   */
	  public void AfterLookup()
	  {}
	  
	  /**
	   * Event managed to provide a custom value source.
	   */
	  public void OnGetValueSource(IDCachedRowSet RS, IDVariant bSkip)
	  {}
	  
	  /**
	   * The event is called after the reading row and before the row display in the lookup to check about viability.
	   */
	  public void OnGetLKE(IDCachedRowSet RS, IDVariant ntry, IDVariant nullv, IDVariant bSkip, IDVariant bCancel, IDDocument CallerDoc)
	  {}
	  
	  /**
	   * Fired when an object was dropped on screen.
	   */
	  public void OnDrop(IDDocument SrcDoc, IDVariant shiftKey, IDVariant altKey, IDVariant controlKey, IDVariant bCancel)
	  {}
	  
	  public void OnInit()
	  {}
	  
	  public void OnClear()
	  {}
	  
	  public void OnResyncClient(IDCollection Coll, IDVariant ClientDomain, IDVariant TS, IDVariant Skip, IDVariant NumDoc)
	  {}
	  
	  public void OnWebAPI(IDVariant Cancel)
	  {}
	  public void OnWebAPIResponse(IDVariant StatusCode, IDVariant Content, IDVariant MimeType)
	  {}

	  public void EditAttachments() throws Exception
	  {MDOInit.EditAttachments(this);}
	  public boolean ShowAttachment(String Code) throws Exception
	  {return MDOInit.ShowAttachment(this, Code);}
	  public String GetAttachment(String Code) throws Exception
	  {return MDOInit.GetAttachment(this, Code);}
	  public String SetAttachment(String AttType, String AttFile, String AttCode, String AttDescription) throws Exception
	  {return MDOInit.SetAttachment(this, AttType, AttFile, AttCode, AttDescription);}
	  public String GetComment(String Code, String Lang, String ComType) throws Exception
	  {return MDOInit.GetComment(this, Code, Lang, ComType);}
	  public String SetComment(String ComType, String ComLang, String ComText, String ComCode) throws Exception
	  {return MDOInit.SetComment(this, ComType, ComLang, ComText, ComCode);}
	  
	  /**
	   * Returns the definition of a named property, filled by OnGetNamedPropertyDefinition.
	   */
	  public DOMDProp GetNamedPropertyDefinition(String NamedProp)
	  {
		  DOMDProp mdp = new DOMDProp();
		  this.OnGetNamedPropertyDefinition(new IDVariant(NamedProp), mdp);
		  return mdp;
	  }
	  /**
	   * Returns the value of a named property, filled by OnGetNamedPropertyValue.
	   */
	  public IDVariant GetNamedPropertyValue(String NamedProp)
	  {
		  IDVariant ris = new IDVariant();
		  this.OnGetNamedPropertyValue(new IDVariant(NamedProp), ris);
		  return ris;
	  }
	  /**
	   * Sets the value of a named property through OnSetNamedPropertyValue.
	   */
	  public void SetNamedPropertyValue(String NamedProp, IDVariant NewValue)
	  {
		  this.OnSetNamedPropertyValue(new IDVariant(NamedProp), NewValue);
	  }
	  public void OnGetNamedPropertyDefinition(IDVariant NamedProp, DOMDProp mdp)
	  { }
	  public void OnGetNamedPropertyValue(IDVariant NamedProp, IDVariant ris)
	  { }
	  public void OnSetNamedPropertyValue(IDVariant NamedProp, IDVariant NewValue)
	  { }

	  public boolean GetLock()
	  {return GetLock(9999, "", new IDVariant());}
	  public boolean GetLock(int ParentLevel)
	  {return GetLock(ParentLevel, "", new IDVariant());}
	  public boolean GetLock(int ParentLevel, String UserInfo)
	  {return GetLock(ParentLevel, UserInfo, new IDVariant());}
	  public boolean GetLock(int ParentLevel, String UserInfo, String LockInfo)
	  {return GetLock(ParentLevel, UserInfo, new IDVariant(LockInfo));}
	  /**
	   * Any exception while locking is logged and reported as a failed lock.
	   */
	  public boolean GetLock(int ParentLevel, String UserInfo, IDVariant LockInfo)
	  {
		  try
		  {
			  return MDOInit.GetLock(this, ParentLevel, UserInfo, LockInfo);
		  }
		  catch (Exception e)
		  {
			  if (GetDTTObj()!=null)
				  GetDTTObj().AddException("", "IDDocument.GetLock", this.GetName(1) + ": Exception while getting lock", e);
		  }
		  
		  return false;
	  }
	  public boolean ReleaseLock()
	  {return ReleaseLock(9999);}
	  
	  public boolean ReleaseLock(int ParentLevel)
	  {
		  try
		  {
			  // Any exception while releasing is logged and reported as failure.
			  return MDOInit.ReleaseLock(this, ParentLevel);
		  }
		  catch (Exception e)
		  {
			  if (GetDTTObj()!=null)
				  GetDTTObj().AddException("", "IDDocument.ReleaseLock", this.GetName(1) + ": Exception while releasing lock", e);
		  };
		  
		  return false;
	  }

	  public boolean Locked()
	  {return IsLocked;}
	  public void set_Locked(boolean nv)
	  {IsLocked = nv;}
	  
	  public void SetTag(IDVariant tag, IDVariant valore)
	  {
		  if (TagMap==null)
			  TagMap = new HashMap();
		  // SetTag and SetObjTag share one map keyed by the tag's string value, so the same key
		  // overwrites across both. GetTag casts the stored value to IDVariant and must be used
		  // only with keys set by SetTag.
		  TagMap.put(tag.stringValue(), valore);
	  }
		public IDVariant GetTag(IDVariant tag)
		{
			if (TagMap!=null)
			{
				IDVariant v = (IDVariant)TagMap.get(tag.stringValue());
				if (v!=null)
					return v;
			}

			// A tag missing on the instance is looked up through the metadata chain via BaseMD.
			// GetObjTag has no such fallback.
			for (DOMDObj md = GetMD(); md!=null; md=md.BaseMD)
			{
				IDVariant v = md.GetTag(tag);
				if (v!=null)
					return v;
			}

			return null;
		}
		
	  public void SetObjTag(IDVariant tag, Object valore)
	  {
		  if (TagMap==null)
			  TagMap = new HashMap();
		  TagMap.put(tag.stringValue(), valore);
	  }
		public Object GetObjTag(IDVariant tag)
		{
			if (TagMap!=null)
				return TagMap.get(tag.stringValue());

			return null;
		}
		
//Debug: Print out all current document state
	/**
	 * 0 -> only PK and row description properties
	 * 1 -> all properties, fields, collections and errors
	 * @return XML of the document and its collections
	 */
	public String getDebugInfo(int detailLevel, String extra)
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append("<iddocument type=\""+TypeName()+"\" deleted=\""+IsDeleted+"\" updated=\""+IsUpdated+"\"");
			sb.append(" inserted=\""+IsInserted+"\" selected=\""+IsSelected+"\" locked=\""+IsLocked+"\"");
			sb.append(" loaded=\""+iLoaded+"\" hidden=\""+iHidden+"\" name=\""+extra+"\" >");
			
			DOMDObj MD = GetMD();
			if (MD!=null)
			{
				// Properties
				for (int i=1; i<=MD.GetNumProp(); i++)
				{
					DOMDProp mdp = MD.GetProp(i);
					if (mdp!=null)
					{
						// Detail level 0 keeps only PK and row-description properties.
						if (detailLevel==0 && (!mdp.PK && !mdp.DescribeRow)) continue;
						sb.append(getPropDebugInfo(i, 0));
					}
				}
				
				// Other class vars
				if (detailLevel==1)
				{
					// Subclass fields down to, but not including, IDDocument are dumped. Nested
					// documents are written at level 0, so recursion stops after one step.
					for (Class cl=getClass(); (cl!=null && cl.getName()!=null && !cl.getName().equals("com.melretor.doc.IDDocument")); cl = cl.getSuperclass())
					{
						Field[] f = cl.getDeclaredFields();
						for (int idx = 0; idx<f.length; idx++)
						{
							// IDVariant
							Class cf = f[idx].getType();
							String cfn = cf.getName();
							if (!cf.isArray() && cfn != null && cfn.equals("com.melretor.IDVariant"))
							{
								f[idx].setAccessible(true);
								sb.append("<property name=\""+f[idx].getName()+"\">");
								IDVariant v = (IDVariant)f[idx].get(this);
								if (v!=null)
									sb.append(v.getDebugInfo(0, ""));
								sb.append("</property>");
							}
							
							// IDDocument
							boolean IsDocument = false;
							// The field type's superclass chain is walked to recognize any
							// IDDocument subclass, not just the base type.
							while (cf != null && !IsDocument){
								if ((cf.getName() != null) && (cf.getName().equals("com.melretor.doc.IDDocument"))) IsDocument = true;
								cf = cf.getSuperclass();
							}
							if (IsDocument)
							{
								f[idx].setAccessible(true);
								IDDocument d = (IDDocument)f[idx].get(this);
								if (d!=null)
									sb.append(d.getDebugInfo(0, f[idx].getName()));
								else
									sb.append("<iddocument type=\"null\" name=\""+f[idx].getName()+"\" />");
							}
						}
					}
					
					// Collections
					for (int i=1; i<=MD.GetNumColl(); i++)
					{
						IDCollection c = GetCollByIndex(i);
						if (c!=null)
							sb.append(c.getDebugInfo(0, ""));
					}
					
					// Errors
					if (DocErrors!=null)
					{
						for (ListIterator li = DocErrors.listIterator(); li.hasNext(); )
						{
							String err = (String)li.next();
							sb.append("<error text=\""+IDVariant.encodeTextForXml(err)+"\" />");
						}
					}
				}
			}
			
			sb.append("</iddocument>");
			
			return sb.toString();
		}
		catch (Exception e){}
		return "";
	}

	/**
	 * Document debug info for a single property
	 * @param propertyIndex The property index
	 * @param detailLevel Property attributes and error info
	 * @return The property XML
	 */
	public String getPropDebugInfo(int propertyIndex, int detailLevel)
	{return getPropDebugInfo(propertyIndex, detailLevel, false);}

	/**
	 * Document debug info for a single property
	 * @param propertyName The property name
	 * @param detailLevel Property attributes and error info
	 * @return The property XML
	 */
	public String getPropDebugInfo(String propertyName, int detailLevel)
	{
		int index = this.GetPropertyIndex(propertyName);
		return getPropDebugInfo(index, detailLevel, true);
	}

	/**
	 * Document debug info for a single property
	 * @param propertyIndex The property index
	 * @param detailLevel Property attributes and error info
	 * @param sendEvent Not used
	 * @return The property XML
	 */
	public String getPropDebugInfo(int propertyIndex, int detailLevel, boolean sendEvent)
	{
	    StringBuffer sb = new StringBuffer();
	    DOMDObj MD = GetMD();
	    if (MD==null) return "";
		
	    DOMDProp mdp = MD.GetProp(propertyIndex);
	    if (mdp != null)
	    {
	    		sb.append("<property uiname=\""+mdp.UIName+"\"");
			sb.append(" name=\""+mdp.Name+"\"");
			sb.append(" >");
			
			// Errori
			DOError edo = GetPropDOError(propertyIndex); 
			if (edo!=null)
				sb.append("<error text=\""+IDVariant.encodeTextForXml(edo.Text)+"\" type=\""+edo.ErrType+"\" />");
			
			if (aVars!=null)
			{
				// Actual value
				IDVariant v = GetPropByIndex(propertyIndex);
				if (v!=null)
					sb.append(v.getDebugInfo(detailLevel, "act"));
				
				// The original is written only when one is recorded and differs from the current
				// value.
				if (v!=null && oVars!=null && oVars[propertyIndex-1]!=null)
				{
					// Original
					IDVariant o = GetPropOrigValue(propertyIndex);
					if (!o.equals(v))
						sb.append(o.getDebugInfo(detailLevel, "org"));
				}
			}
			
			sb.append("</property>");
	    }
	    else
	    		sb.append("<property name=\"field non trovato\" />");
	    return sb.toString();
	}

	/**
	 * Set a property value only if the type is correct
	 * This method is used mostly in debug situations
	 * @param propertyName Name of property
	 * @param Value Value of property
	 * @param iType Type to use when the property has no type
	 * @return True if the property was found and correct conversion is done
	 */
	public boolean setPropDebug(String propertyName, String Value, int iType)
	{
		int index = this.GetPropertyIndex(propertyName);
		// An index of 0 means the name was not found. A variant type of 0 means untyped, so iType
		// is used. The value is set only if conversion yields that exact type.
		if (index==0) return false;

		if (aVars!=null)
		{
	    IDVariant v = GetPropByIndex(index);
	    if (v==null) return false;
	    int idVtype = v.Type;
	    if (idVtype == 0)
	    	idVtype = iType;
			IDVariant newVal = new IDVariant(Value, idVtype);
			if (newVal.Type == idVtype)
			{
				// The change is transient, so no OnChangingProperty, lock or Updated flag is
				// involved.
				ChangePropDirect(index, newVal, true);
				return true;
			}
		}
	    return false;
	}
	
	/**
	 * Used to discover if a document correspond to some given Query By Example parameters.
	 * @param d   Query by Example document.
	 * @return TRUE if the document has attributes correspondent to the supplied Query By Example object.
	 */
	public boolean Matchs(IDDocument d)
	{return Matchs(d, false);}

	/**
	 * Used to discover if a document correspond to some given Query By Example parameters.
	 * @param d   Query by Example document.
	 * @param flUseQBE Enable Query By Example
	 * @return TRUE if the document has attributes correspondent to the supplied Query By Example object.
	 */
	public boolean Matchs(IDDocument d, boolean flUseQBE)
	{
		DOMDObj MD = GetMD();
		DOMDObj MDd = d.GetMD();
		// ok starts from flUseQBE. In exact mode, a QBE document with no non-null values gives
		// false. In QBE mode, a QBE document whose values are all empty gives true. Properties are
		// compared by index up to the smaller of the two property counts.
		boolean ok = flUseQBE;
		for (int i=1; i<=MD.GetNumProp() && i<=MDd.GetNumProp(); i++)
		{
			IDVariant v = GetPropByIndex(i);
			IDVariant vd = d.GetPropByIndex(i);
			if (vd.Value==null) continue;
			if (flUseQBE && vd.stringValue().length()==0) continue;
			boolean useQBE = flUseQBE;
			IDVariant sep = new IDVariant(";");
			boolean docId = false;
			// For a DO_ID property the separator is a space, and a value without one is compared
			// exactly. The first character cannot be read on an empty value, because empty values
			// were skipped above in QBE mode.
			if (useQBE && "DO_ID".equals(MD.GetProp(i).Concept))
			{
				sep = new IDVariant(" ");
				docId = true;
				if (vd.stringValue().indexOf(sep.stringValue())==-1)
				{
					useQBE = false;
					if (vd.stringValue().charAt(0)=='\u00a7')
						vd = new IDVariant(vd.stringValue().substring(1));
				}
			}
			// w is null when the QBE document's entry point is not a WebEntryPoint.
			WebEntryPoint w = (d.GetMainFrm() instanceof WebEntryPoint ? (WebEntryPoint)d.GetMainFrm() : null);
			if (useQBE ? ! IDL.QbeMatch(v, vd, w, sep, docId) : ! vd.equals(v))
				return false;
			ok = true;
		};
		return ok;
	}

	/**
	 * Opens the document in its registered form.
	 * @return the opened form, or null
	 */
	public WebForm Show(int OpenAs)
	{return null;}
	
	/**
	 * Method fired after showing the document and its related form
	 * @param ClassName name of the visual class with which it was opened
	 */
	public void OnShow(IDVariant ClassName)
	{}

	/**
	 * Returns the DNA representation of the document, which is
	 * the document class followed by the values of the PK properties.
	 * @return the tokenized document class and PK values
	 */
	public IDVariant GetDNA()
	{
		DOMDObj MD = GetMD();
		StringTokenizer st = new StringTokenizer();
		// The first DNA token tells GetFromDNA how to rebuild the class. Classes under
		// WEB-INF/classes use only TypeName. A jar directly in WEB-INF/lib uses
		// "namespace$TypeName", and any other location uses "path|TypeName". Example:
		// "/C:/app/WEB-INF/lib/x.jar" with app path "C:/app" becomes "x.jar", so "NS$Customer".
		String LoaderPath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		String OS = System.getProperty("os.name").toLowerCase();
		// Outside Linux the location path starts with a slash before the drive letter ("/C:/..."),
		// which is removed here.
		if (OS.indexOf("linux")==-1)
			LoaderPath = LoaderPath.substring(1);
		try{
			// The code-source location is URL-encoded (a space appears as %20), so it is decoded
			// before comparing with the file-system path.
			LoaderPath = URLDecoder.decode(LoaderPath, "UTF-8");
		}catch (Exception e){}
		if (LoaderPath.indexOf("/WEB-INF/classes/")==-1)
		{
			// Backslashes are turned into slashes and the prefix test ignores case, so Windows
			// paths match the loader path.
			String AppPath = ((IWebEntryPoint)GetMainFrm()).getRealPath().replaceAll("\\\\", "/");
			if (LoaderPath.toUpperCase().startsWith(AppPath.toUpperCase()))
				LoaderPath = LoaderPath.substring(AppPath.length()+1);
			// 12 is the length of "WEB-INF/LIB/".
			if (LoaderPath.toUpperCase().startsWith("WEB-INF/LIB/"))
				LoaderPath = LoaderPath.substring(12);
			
			// A library in WEB-INF/lib is identified by the component namespace
			if (LoaderPath.indexOf('/')==-1 && GetMainFrm() instanceof WebEntryPoint)
				st.addToken(new IDVariant(((WebEntryPoint)GetMainFrm()).CompNameSpace+"$"+TypeName()));
			else
				st.addToken(new IDVariant(LoaderPath+"|"+TypeName()));
		} else
			st.addToken(new IDVariant(TypeName()));

		// PK values follow in property order. GetFromDNA reads them back in the same order, so the
		// two loops must stay aligned.
		for (int i=1; i<=MD.GetNumProp(); i++)
		{
			DOMDProp MDP = MD.GetProp(i);
			if (MDP.PK)
				st.addToken(GetPropByIndex(i));
		}
		return st.getString();
	}

	/**
	 * Returns a new document from its DNA: the document type
	 * followed by all its PK values.
	 * @param DNA       The document type and all its PK values
	 * @param FromCache If TRUE, load the look-up values, and load from the database only when NumLevel > 0
	 * @param NumLevel  Number of child levels to load
	 * @param mainfrm entry point to load the document referred to
	 * @param imdb DataBase object
	 * @param SkipLoad Don't load the document
	 */
	static public IDDocument GetFromDNA(IDVariant DNA, boolean FromCache, int NumLevel, Object mainfrm, Object imdb)
	{return GetFromDNA(DNA,FromCache,NumLevel,mainfrm, imdb,false);}
	static public IDDocument GetFromDNA(IDVariant DNA, boolean FromCache, int NumLevel, Object mainfrm, Object imdb,boolean SkipLoad)
	{
		// ErrorDescription is reset first, so after the call it holds only this call's failure
		// text. OnGetDNA runs only on the application entry point, before the DNA is parsed.
		if (mainfrm!=null && mainfrm instanceof WebEntryPoint)
		{
			((WebEntryPoint)mainfrm).ErrObj.ErrorDescription = "";
			WebEntryPoint w = (WebEntryPoint)mainfrm;
			if (w == w.GetApplication())
				if (w.DocHelper!=null)
					w.DocHelper.OnGetDNA(DNA);
		}
		
		DTTEngine dtt = (mainfrm!=null ? ((IWebEntryPoint)mainfrm).getDTTObj() : null);
		StringTokenizer st = new StringTokenizer();
		st.setString(DNA);
		// An empty DNA returns null and sets ErrorDescription. Every other failure to build the
		// class also returns null, with a message.
		if (!st.hasNext())
		{
			if (dtt!=null) dtt.AddMsg(2, "", 201, "IDDocument.GetFromDNA", "DNA is empty");
			if (mainfrm instanceof WebEntryPoint)
				((WebEntryPoint)mainfrm).ErrObj.ErrorDescription = "DNA is empty";
			return null;
		}
		boolean flWep = true;
		String ClassName = st.next().toString();
		IDDocument doc = null;
		try
		{
			if (ClassName.indexOf('|')!=-1 && mainfrm!=null && mainfrm instanceof IWebEntryPoint)
			{
				String AssemblyName = ClassName.substring(0, ClassName.indexOf('|'));
				String ClsName = ClassName.substring(ClassName.indexOf('|')+1);
				// "C:/lib.jar" or "/opt/lib.jar" are used as given. A name with a separator is
				// appended to the real path. A bare file name is looked up in WEB-INF/lib.
				if (AssemblyName.length()>2 && (AssemblyName.charAt(1)==':' || AssemblyName.charAt(0)=='/'))
					// Absolute path
					;
				else
					if (AssemblyName.indexOf('\\')!=-1 || AssemblyName.indexOf('/')!=-1)
						// Relative path
						AssemblyName = ((IWebEntryPoint)mainfrm).getRealPath() + AssemblyName;
					else
						// Only file name
						AssemblyName = ((IWebEntryPoint)mainfrm).getRealPath() + "/WEB-INF/lib/" + AssemblyName;
				doc = (IDDocument)((IWebEntryPoint)mainfrm).GetApplication().CreateObjFromLibrary(AssemblyName, ClsName);
				if (doc==null)
				{
					if (dtt!=null) dtt.AddMsg(2, "", 201, "IDDocument.GetFromDNA", "Can't find class " + ClassName + " inside the assembly " + AssemblyName);
					if (mainfrm instanceof WebEntryPoint)
						((WebEntryPoint)mainfrm).ErrObj.ErrorDescription = "Can't find class " + ClassName + " inside the assembly " + AssemblyName;
				}
			}
			else{
				if (ClassName.indexOf('$')!=-1 && mainfrm!=null && mainfrm instanceof IWebEntryPoint)
				{
					String NameSpace = ClassName.substring(0, ClassName.indexOf('$'));
					String ClsName = ClassName.substring(ClassName.indexOf('$')+1);
					IWebEntryPoint cmp = ((IWebEntryPoint)mainfrm).GetApplication().GetCompFromNameSpace(NameSpace);
					if (cmp!=null)
					{
						doc = cmp.CreateDocument(ClsName);
						flWep = false;
						if (doc==null)
						{
							if (dtt!=null) dtt.AddMsg(2, "", 201, "IDDocument.GetFromDNA", "Can't find class " + ClassName + " inside the component " + NameSpace);
							if (mainfrm instanceof WebEntryPoint)
								((WebEntryPoint)mainfrm).ErrObj.ErrorDescription = "Can't find class " + ClassName + " inside the component " + NameSpace;
						}
					}
					else
					{
						if (dtt!=null) dtt.AddMsg(2, "", 201, "IDDocument.GetFromDNA", "Can't find component " + NameSpace);
						if (mainfrm instanceof WebEntryPoint)
							((WebEntryPoint)mainfrm).ErrObj.ErrorDescription = "Can't find component " + NameSpace;
					}
				}
				else
				{
					try {
						// Class.forName is tried first. Only a missing class falls through to the
						// entry point's CreateDocument; other instantiation errors go to the outer
						// catch.
						doc = (IDDocument)Class.forName(ClassName).newInstance();
					}
					catch (ClassNotFoundException e){}

					if (doc==null && mainfrm instanceof WebEntryPoint)
					{
						doc = ((WebEntryPoint)mainfrm).CreateDocument(ClassName);
						flWep = false;
					}

					if (doc==null)
					{
						if (dtt!=null) dtt.AddMsg(2, "", 201, "IDDocument.GetFromDNA", "Can't find class " + ClassName);
						if (mainfrm instanceof WebEntryPoint)
							((WebEntryPoint)mainfrm).ErrObj.ErrorDescription = "Can't find class " + ClassName;
					}
				}
			}
		}
		catch (Exception e)
		{
			if (dtt!=null)
				dtt.AddException(DNA.stringValue(), "IDDocument.GetFromDNA", "Can't find class " + ClassName, e);
			if (mainfrm instanceof WebEntryPoint)
				((WebEntryPoint)mainfrm).ErrObj.ErrorDescription = "Can't find class " + ClassName + ": " + e.getMessage();
		}
		
		if (doc!=null)
		{
			// SetMainFrm is called only for documents built here by Class.forName. Documents from
			// a component, entry point or library are not rebound.
			if (flWep && mainfrm!=null && ClassName.indexOf('|')==-1)
				doc.SetMainFrm(mainfrm, imdb);

			boolean CanBeLoaded = true;
			DOMDObj MD = doc.GetMD();
			for (int i=1; i<=MD.GetNumProp(); i++)
			{
				DOMDProp MDP = MD.GetProp(i);
				if (MDP.PK)
				{
					// Missing PK tokens leave the document unloaded, with the PK values read so
					// far. Extra tokens are ignored.
					if (st.hasNext())
					{
						IDVariant v = st.next();
						MDOInit.ConvertVariant(v, MDP);
						doc.SetPropByIndex(i, v);
					}
					else
						// Document can't be loaded!
						CanBeLoaded = false;
				}
			}

			if (CanBeLoaded && ! SkipLoad)
			{
				// FromCache with NumLevel 0 fills only look-up values. Any LoadFromDB exception is
				// swallowed, and the document is still returned.
				if (FromCache)
					doc.LoadLookupValues();
				if (!FromCache || NumLevel > 0)
					try{ doc.LoadFromDB(NumLevel); } catch (Exception e){}
			}
		}

		return doc;
	}

	public void OnChange()
	{}
	
	public boolean IsChanged()
	{return iChanged;}
	public void MarkAsChanged()
	{
		// With a modified list, the document is queued once, and iChanged keeps it from being
		// added twice until ProcessChange. Without a list, OnChange fires at once. Propagation to
		// the parent happens even when this class does not notify.
		if (GetMD().NotifyOnChange)
		{
			if (GetModifiedList()!=null)
			{
				// Usa la lista per far segnalare l'evento
				if (! IsChanged())
				{
					GetModifiedList().add(this);
					iChanged = true;
				}
			}
			else
				// Segnala subito
				OnChange();
		}
		
		if (Parent()!=null)
			Parent().MarkAsChanged();
	}
	public void ProcessChange(boolean flRemove)
	{
		// OnChange runs before the flag is cleared, so a MarkAsChanged raised inside OnChange does
		// not queue the document again. Pass flRemove false when the caller is already iterating
		// or clearing the modified list.
		OnChange();
		iChanged = false;
		if (flRemove && GetModifiedList()!=null)
			GetModifiedList().remove(this);
	}
	
	public boolean IsEmpty()
	{
		// Any allocated slot counts as content, even one holding an empty variant.
		for (int i=0; i<aVars.length; i++)
			if (aVars[i]!=null)
				return false;
		
		return true;
	}
	
	public void ResetOrigValues()
	{oVars = null;}
	
	/**
	 * Changes the property value and marks the document as "updated"
	 * @param PropIdx The property to set with the specified value
	 * @param NewValue The new value of the property
	 * @param flTransient TRUE to set the value without calling OnChangingProperty on the document
	 */
	public void ChangePropDirect(int PropIdx, IDVariant NewValue, boolean flTransient)
	{
		// Equal values are a no-op, so nothing is marked updated or changed. Otherwise the new
		// value is stored before ChangingProperty runs, so OnChangingProperty handlers already see
		// it in place.
		if (! NewValue.equals(aVars[PropIdx-1]))
		{
			IDVariant tmp = aVars[PropIdx-1];
			aVars[PropIdx-1] = new IDVariant(NewValue);
			boolean creOrig = false;
			if (oVars==null)
			{
				oVars = new IDVariant[aVars.length];
				creOrig = true;
			}
			boolean setOrig = false;
			// The old value becomes the original only when no original is recorded yet. After
			// several edits, GetPropOrigValue still returns the value held before the first edit.
			if (oVars[PropIdx-1]==null)
			{
				oVars[PropIdx-1] = tmp;
				setOrig = true;
			}
			// A rejected change puts back the previous value and undoes only the original-value
			// bookkeeping this call created. Originals recorded by earlier changes are kept.
			if (! flTransient && ! ChangingProperty(PropIdx))
			{
				// Recupera il valore originale
				aVars[PropIdx-1] = tmp;
				if (creOrig)
					oVars = null;
				else
					if (setOrig)
						oVars[PropIdx-1] = null;
			}
			
			// This is just to force UI synchro
			if (flTransient)
				this.SetUIModified();
		}
	}

	/**
	 * For all warnings generated by this document, set them all as acknowledged.
	 */
	public void AcknowledgeWarnings()
	{
		DOMDObj MD = this.GetMD();
		for (int i=1; i<=MD.GetNumProp(); i++)
			this.SetPropErrorAck(i, true);
	}

	/**
	 * Shortcut static to check object type
	 */
	public static boolean IsMyInstance(Object obj) 
	{return obj instanceof IDDocument;}
	
	/**
	 * Do an intelligent UI synchronization of the document
	 * @return The flag value
	 */
	public boolean SuspendSync()
	{return iSuspendSync;}
	/**
	 * Set/Reset do an intelligent UI synchronization of the document
	 * @param suspend True to start the intelligent synchronization process
	 */
	public void set_SuspendSync(boolean suspend)
	{
		// Ending the suspension clears the flag only if ResumeDocSync reports success; otherwise
		// the document stays suspended.
		if (suspend)
			// Start of the process
			iSuspendSync = true;
		else
			// End of the process
			if (MDOInit.ResumeDocSync(this))
				iSuspendSync = false;
	}

	/**
	 * Loads the document from an XML fragment received from the WebAPI.
	 */
	@Override
	public boolean WebApi_LoadFromXML(IWebEntryPoint MainFrm, XMLNode xn) throws Exception 
	{
		// An unbound document is attached to the component named by its package, or to the given
		// entry point when the class has no package. The package name must resolve to a component.
		if (GetMainFrm()==null)
		{
			IWebEntryPoint w = MainFrm;
			if (getClass().getPackage()!=null)
			{
				w = MainFrm.GetCompFromNameSpace(getClass().getPackage().getName());
			}
			SetMainFrm(w, w.getIMDB());
		}
		return MDOInit.LoadXMLNode(this, xn.GetNode(), true, true);
	}

	/**
	 * Serializes the document as an XML fragment for the WebAPI.
	 */
	@Override
	public String WebApi_SaveToXML(IWebEntryPoint MainFrm, int Format, int ChildLevel) throws Exception 
	{
		// Same binding rule as WebApi_LoadFromXML before serializing.
		if (GetMainFrm()==null)
		{
			IWebEntryPoint w = MainFrm;
			if (getClass().getPackage()!=null)
			{
				w = MainFrm.GetCompFromNameSpace(getClass().getPackage().getName());
			}
			SetMainFrm(w, w.getIMDB());
		}
		return MDOInit.SaveToXML(this, false, "", ChildLevel, null, null, false, Format, true);
	}
}
