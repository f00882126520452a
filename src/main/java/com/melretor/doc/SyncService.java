package com.melretor.doc;

import com.melretor.IDArray;
import com.melretor.IDBObject;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDMap;
import com.melretor.IDPreparedStatement;
import com.melretor.IDVariant;
import com.melretor.StringTokenizer;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.is.AFrame;
import com.melretor.is.ATree;
import com.melretor.is.ATreeNode;
import com.melretor.is.BitArray;
import com.melretor.is.Glb;
import com.melretor.is.IDPanel;
import com.melretor.is.WebEntryPoint;
import com.melretor.is.WebForm;
import com.melretor.is.WebFrame;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Synchronization service. It stores local data changes in the ZZ_SYNC table of its
 * {@link #SetSyncDB(IDBObject) sync database} and exchanges them with a remote server.
 * @see #SyncToServer(boolean)
 */
public class SyncService implements Serializable {
	
	/** Synchronize local changes to the server. */
	public final static int FL_SYNCME = 1;
	/** Synchronize server changes to the client. */
	public final static int FL_SYNCPARTNER = 2;
	/** Enforce full data downlad. */
	public final static int FL_RESYNCPARTNER = 4;
	/** Use optimistic lock. */
	public final static int FL_USEOPTLOCK = 8;

	/** Value stored in the DB to mark NULL properties. */
	public final static String NULL_Marker = "~~NULL~~";
	
	/**
	 * WebEntryPoint calling the sync service.
	 */
	protected WebEntryPoint MainFrm = null;
	/**
	 * Database storing data to synchronize. The database must contain a ZZ_SYNC table.
	 */
	public IDBObject		DB = null;
	/**
	 * The first sync call checks for the existence of the ZZ_SYNC table and tries to create it
	 * if it is missing. Set this property to true to skip the check and the creation.
	 */
	public boolean  TablesAlreadyChecked = false;
	/**
	 * Forces the server to reset the schema cache information.
	 */
	protected boolean ResetSchemaCache = false;
	/**
	 * The synchronization URL.
	 */
	public	String	ServerURL = "";
	/**
	 * The synchronization user name.
	 */
	public	String	ClientUsername = "";
	/**
	 * The synchronization password.
	 */
	public	String	ClientPassword = "";
	
	/**
	 * true while synchronizing.
	 */
	public	boolean	IsSynchronizing = false;
	
	/**
	 * Enables compressed synchronization of data. By default this property is set to 0, uncompressed format.
	 */
	public  int ResponseFormat = 0;
	
	/**
	 * How long to keep data to sync in the ZZ_SYNC (days). 30 days by default. Use 0 to disable older data deletion.
	 */
	public  int	MaxAge = 30;
	
	/**
	 * Check for web server availability before synchronization (if there is an established connection with the remote host).
	 * Set to 0 to disable.
	 * Default to 5 seconds.
	 */
	public int CheckServer = 5;
		
	/**
	 * Timeout in seconds on single sync or query calls. 
	 * If the value set is 0, then there is no timeout limit. 
	 */
	public int ConnectionTimeout = 0; 

	
	/** List of class names that have to be synced */
	protected LinkedList DocToSync = new LinkedList();
	/** List of class names that synced using optimistic lock */
	protected LinkedList OptLockList = new LinkedList();
	/** List of class names that need to be resync */
	protected LinkedList ClassToResync = new LinkedList();
	/** List of IDDocument in error after some sync operation */
	protected LinkedList ErrList = new LinkedList();
	/** List of IDDocument in error after some SyncToServer operation and returned from the server */
	protected LinkedList ServerErrList = null;
	/** List of IDDocument with sync problems */
	protected LinkedList ConflictList = new LinkedList();
	/** List of "DNA Property Index" that are ConflictList */
	protected LinkedList ConflictPropList = new LinkedList();
	/** Per-class bit arrays of the properties to synchronize */
	protected IDMap DontSyncMap = new IDMap();
	/** When true, AddVariation does not record changes */
	public boolean  DontAddVariations = false;
	/** Session flag, can be passed from client */
	protected int SessionFlags = 0;
	/** Maximum number of documents to return in one shot */
	public int MaxDocuments = 0;
	/** Total number of document to sync (if server returns it) */
	public int TotalDocuments = -1;
	/** Number of documents saved so far */
	public int ActualDocument = 0;
	/** True if the client or server has ask to stop syncronization */
	public boolean Aborted = false;
	/** True when the synchronization is completed */
	public boolean Completed = false;
	/** Set if we need to get only the total number of document to sync */
	public boolean PreCount = false;
	/** Total number of documents processed so far */
	public int ProcessedDocs = -1;
	/** Can the user abort synchronization? */
	protected boolean iCanAbort = true;
	/** Last document synced */
	public String LastDocument = "";
	/** Map of application GUID to the database used for RTC */
	public HashMap RTCDB = new HashMap();
	
	/** Native synchronization */
	protected boolean iNativeSync = true;
	/** Map used to keep track of DOMD of the synced classes */
	protected HashMap<String, DOMDObj> MDMap = new HashMap<String, DOMDObj>();
	/** Timestamp before calling synctoserver/synctolocal. Used to determine the client elapsed time */
	protected Date StartSyncTS;
	/** Time spent on the server | client elapsed time + server elapsed time + network elapsed time = total elapsed time */
	protected int ServerElapsedTime = -1;
	/** Time spent on the network | client elapsed time + server elapsed time + network elapsed time = total elapsed time */
	protected int NetworkElapsedTime = -1;
	/** Time spent on the client | client elapsed time + server elapsed time + network elapsed time = total elapsed time */
	protected int ClientElapsedTime = -1;
	/** Total number of variations synced */
	public int TotalChanges = -1;
	
	/**
	 * SyncService constructor.
	 * @param w The IS WebEntryPoint object to associate this SyncService.
	 */
	public SyncService(WebEntryPoint w) {
		MainFrm = w;
		// Every session flag starts set.
		ResetSessionFlags();
	}

	/**
	 * Returns true if native synchronization is enabled; false otherwise.<br/> 
	 * Native synchronization occurs if all of the following are true:
	 * <ul>
	 * <li>{@link #set_NativeSync(boolean) NativeSync} property is set to 
	 * true (the default)</li>
	 * <li>the application is running inside the Runtime Shell</li>
	 * <li>rd4 is being used (WebEntryPoint.ParamsObj().UseRD4)</li>
	 * </ul>
	 * 		
	 * @return true if native synchronization available
	 * @see #set_NativeSync(boolean)
	 */
	public boolean NativeSync() {
		// All three conditions must hold; a null IsInsideCaravel result disables native mode.
		return iNativeSync && MainFrm.ParamsObj().UseRD4 && !IDL.IsNull(MainFrm.ShellObject.IsInsideCaravel());
	}

	/**
	 *  Sets the value of this {@link #NativeSync() NativeSync} property.<br/> 
	 *  
	 *  Set to {@code false} to disable native synchronization and use the compatibility mode. 
	 *  Set to {@code true} to enable native synchronization, which is the default.
	 *   
	 * @param newVal		boolean to set the value of the NativeSync property.
	 * @see #NativeSync()
	 */
	public void set_NativeSync(boolean newVal) {
		iNativeSync = newVal  ;
	}

	/**
	 * Returns the current sync progress. Not supported outside the Native Shell.
	 * @return the sync progress.
	 * @throws Exception always, since it is not supported outside the Native Shell.
	 */
	public IDVariant GetProgress() throws Exception {
		return GetProgress(false);
	}
	
	/**
	 * Returns the current sync progress. Not supported outside the Native Shell.
	 * @param Aborted set to true if the user has aborted the synchronization.
	 * @return the sync progress.
	 * @throws Exception always, since it is not supported outside the Native Shell.
	 */
	public IDVariant GetProgress(boolean Aborted)  throws Exception {
		// Always throws; the Aborted argument is not read.
		throw new Exception("Not supported outside the Native Shell");
	}

	/**
	 * Check if the user can abort synchronization. In order to enable the Abort button, this method must return true.
	 * @return true if aborting is allowed and MaxDocuments > 0.
	 */
	public boolean CanAbort() {
		// With MaxDocuments 0, abort is never offered, whatever set_CanAbort says.
		return iCanAbort && MaxDocuments > 0;
	}
	
	/**
	 * Set the value of the CanAbort property. 
	 * Pass true to allow Abort, or false to disable the user from aborting the synchronization. 
	 * @param newVal The synchronization abort policy. 
	 */
	public void set_CanAbort(boolean newVal) {
		iCanAbort = newVal;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//	Client functions
	///////////////////////////////////////////////////////////////////////////
	
	/** 
	 * Assigns the database to be synchronized.
	 * @param db database connection.
	 */
	public void SetSyncDB(IDBObject db) {
			DB = db;
		}
	
	/**
	 * Adds a document class to the list of the classes to sync.
	 * @param DocClass document class name.
	 */
	public void AddDocToSync(String DocClass) {
			if (DocToSync.indexOf(DocClass) == -1) {
				DocToSync.add(DocClass);
			}
		}
	
	/**
	 * Enables the use of optimistic lock on a document. With optimistic lock, during the sync 
	 * both the current and original value of each prop is stored in the ZZ_SYNC table. At sync time the original value is used to detect 
	 * concurrent changes and help resolve synchronization conflicts. 
	 * @param DocClass document class name.
	 */
	public void EnableOptimisticLock(String DocClass) {
			if (OptLockList.indexOf(DocClass) == -1) {
				OptLockList.add(DocClass);
			}
		}
	
	/**
	 * Resets the session flags to default (all flags set by default).
	 */
	public void ResetSessionFlags() {
			// 0xFF sets the eight low bits, which covers FL_SYNCME (1), FL_SYNCPARTNER (2),
			// FL_RESYNCPARTNER (4) and FL_USEOPTLOCK (8).
			SessionFlags = 0xFF;
		}

	/**
	 * Verifies whether a given session flag is set.
	 * @param flag flag to verify
	 */
	public boolean TestSessionFlag(int flag) {
			// True if any bit of flag is set, so a combined mask tests "either".
			return (SessionFlags & flag) != 0;
		}


	/**
	 * Clears a bit in the session flag.
	 * @param flag flag to reset.
	 */
	public void ResetSessionFlag(int flag) {
			SessionFlags &= ~flag;
		}
	
	/**
	 * Sets a bit in the session flag.
	 * @param flag flag to set.
	 */
	public void SetSessionFlag(int flag) {
			SessionFlags |= flag;
		}
	
	/**
	 * When you create and initialize a new SyncService object, all document properties are 
	 * sync by default. This method lets you tell the service NOT to synchronize a particular property. 
	 * <br/><br/>
	 * You may combine multiple calls to this method to determine which properties the sync service will
	 * include/exclude during sync operations.<br/>
	 * Example:<br/>
	 * {@code  dbsync.DontSync(doc, doc.GetPropertyIndex("DoNotSyncProp",false,true,false,true));}
	 * @param Doc document class.
	 * @param PropIdx a field number that specifies the property not to sync (1 = first property, 2 = second property, etc.).
	 */
	public void DontSync(IDDocument Doc, int PropIdx) {
		// One bit array per class name, where true means "sync". The first call creates it with
		// all bits true. PropIdx is 1-based; e.g. DontSync(doc, 3) clears bit 2.
		BitArray ba = (BitArray)DontSyncMap.get_Object(new IDVariant(Doc.TypeName()));
		if (ba==null){
			ba = new BitArray(Doc.GetMD().GetNumProp());
			ba.setAll(true);
			DontSyncMap.set_Object(new IDVariant(Doc.TypeName()), ba);
		}
		// PropIdx 0 only creates the array; GetContent, ProcessVariation and GetAllDocument use it
		// that way.
		if (PropIdx>0)
			ba.set(PropIdx-1, false);
	}
	
	/** 
	 * Marks a class to resync (all documents of that class). Next time the service perform a sync operation it begin a full resync only for that class.
	 * This method is automatically called server-side when an application receives the instruction to resync a class from the client application.
	 * @param DocClass The class to resync.
	 */
	public void ResyncClass(String DocClass) {
			if (ClassToResync.indexOf(DocClass) == -1) {
				ClassToResync.add(DocClass);
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Common Functions
	////////////////////////////////////////////////////////////////////////////////////
	
	/** 
	 * Returns last sync time. If sync never occurred, nothing is returned.
	 * @return time of the last synchronization.
	 */
	public IDVariant LastSync() {
			IDVariant ris = new IDVariant();
			
			try {
				if (!CheckTables())
					return ris;
				// The control row keeps TS NULL until a sync completes cleanly, so the result is
				// empty before that. Any error also returns empty.
				String sql = "select TS from ZZ_SYNC where ID=1 and STATUS='.'";
				IDCachedRowSet RS = (IDCachedRowSet)DB.DBO().OpenRS(sql);
				if (RS.RecordCount() > 0) {
					RS.MoveFirst();
					ris = RS.Get(1);
				}
			} catch (Exception e) {
			}
			return ris;
	} // LastSync

	/**
	 * Returns the number of variations to sync.
	 * @return number of variations to sync.
	 */
	public IDVariant VariationNumber() {
		IDVariant ris = new IDVariant();
		
		try {
			if (!CheckTables())
				return ris;
			// ID>1 excludes the control row. Suspended rows are counted.
			String sql = "select count(*) from ZZ_SYNC where ID>1";
			IDCachedRowSet RS = (IDCachedRowSet)DB.DBO().OpenRS(sql);
			if (RS.RecordCount() > 0) {
				RS.MoveFirst();
				ris = RS.Get(1);
			}
		} catch (Exception e) {
		}
		return ris;
	} // VariationNumber

	/**
	 * reset counters to check progress when updating the progress bar.
	 */
	protected void ClearPartialCounters() {
			// TotalDocuments -1 means unknown; GetTotalDocuments then falls back to ProcessedDocs.
			TotalDocuments = -1;
			ActualDocument = 0;
			Aborted = false;
			Completed = false;
			ProcessedDocs = 0;
			// Elapsed times
			ServerElapsedTime = 0;
			NetworkElapsedTime = 0;
			ClientElapsedTime = 0;
			// Changes
			TotalChanges = 0;
		} // ClearPartialCounters
	
	/**
	 * Verifies and, if necessary, creates the ZZ_SYNC table.
	 * If reading the table fails, the method tries to create it. 
	 * @return true if everything is ok, false otherwise.
	 */
	public boolean CheckTables() {
		
		if (TablesAlreadyChecked)
			return true;
		
		if (DB==null) {
			MainFrm.DTTObj.AddMsg(1, "", 602, "SyncService.CheckTables", "No database can contain sync data; verify your license");
			return false;
		}
				
		// Set before probing, so a failed probe or creation is not retried by later calls on this
		// instance.
		TablesAlreadyChecked = true;
				
		try {
			// Class 16384 looks the table up by lowercase name in information_schema. Other
			// classes run a select that returns no rows and throws if the table is missing.
			if(Glb.ClassDB(DB.DBaseType())!= 16384){ 
				DB.DBO().OpenRS("select * from ZZ_SYNC where 0=1");
				return true;
				
			}else{
				IDCachedRowSet rs = (IDCachedRowSet)DB.DBO().OpenRS("select * from information_schema.tables where table_name = 'zz_sync'");
				if (rs.RecordCount() > 0){
					return true;
				}
			}
		} catch (Exception e) {
			MainFrm.DTTObj.AddMsg(3, "", 600, "SyncService.CheckTables", "ZZ_SYNC is not readable " + e.getMessage());
		}
	
		// The order matters: table, then key, then sequence, then seed row. For class 3590 the
		// seed row's ID comes from the sequence created just before it. Steps whose SQL is empty
		// for the class are skipped. A failure stops the remaining steps and returns false.
		try {
			//-------------------------------------------------------------- ZZ_SYNC ----
			String sql = GetZZSQL1().stringValue();
			MainFrm.DTTObj.AddQuery("SyncService.CheckTables", "Creating table ZZ_SYNC", "SyncService.CheckTables", 768, sql);
			DB.DBO().Execute(sql);
			MainFrm.DTTObj.EndQuery("SyncService.CheckTables");
			sql = GetZZSQL2().stringValue();
			if (sql.length() > 0)
				DB.DBO().Execute(sql);
			sql = GetZZSQL3().stringValue();
			if (sql.length() > 0)
				DB.DBO().Execute(sql);
			sql = GetZZSQL4().stringValue();
			if (sql.length() > 0)
				DB.DBO().Execute(sql);
			
			return true;
		} catch (Exception e) {
			MainFrm.DTTObj.AddMsg(2, "", 601, "SyncService.CheckTables", "ZZ_SYNC is not creatable " + e.getMessage());
			return false;
		}

	} // CheckTables

	/**
	 * One CREATE statement per database class. An unlisted class gets an empty string. TS defaults
	 * to the insert time, which DeleteOldVariations relies on.
	 */
	protected IDVariant GetZZSQL1() {
		String s = "";
		switch (Glb.ClassDB(DB.DBaseType())) {
			case 	408:			
				s = "create table ZZ_SYNC( ID int identity not null, "
						+ "DNA varchar(1000) not null, "
						+ "STATUS varchar(1) not null, "
						+ "DOCDOM varchar(200), "
						+ "CONTENT text, "
						+ "TS datetime default GETDATE())";
				break;
			case 	32768:
				s = "create table ZZ_SYNC( ID int auto_increment not null primary key, "
					+ "DNA varchar(1000) not null, "
					+ "STATUS varchar(1) not null, "
					+ "DOCDOM varchar(200), "
					+ "CONTENT longtext, "
					+ "TS timestamp default NOW())";
				break;
			case	3590:
				s = "create table ZZ_SYNC( ID number(10), "
					+ "DNA varchar2(1000) not null, "
					+ "STATUS varchar2(1) not null, "
					+ "DOCDOM varchar2(200), "
					+ "CONTENT clob, "
					+ "TS date default SYSDATE)";
				break;
			case	16384:
				s = "create table ZZ_SYNC( ID serial not null, "
					+ "DNA varchar(1000) not null, "
					+ "STATUS varchar(1) not null, "
					+ "DOCDOM varchar(200), "
					+ "CONTENT text, "
					+ "TS timestamp default NOW())";
				break;
			case	65:
				s = "create table ZZ_SYNC( ID counter not null, "
						+ "DNA longtext not null, "
						+ "STATUS text(1) not null, "
						+ "DOCDOM text(200), "
						+ "CONTENT longtext, "
						+ "TS datetime default NOW())";
				break;
			case	65536:
				s = "create table ZZ_SYNC( ID integer primary key autoincrement not null, "
						+ "DNA varchar(1000) not null, "
						+ "STATUS varchar(1) not null, "
						+ "DOCDOM varchar(200), "
						+ "CONTENT varchar(10000), "
						+ "TS datetime default (datetime(CURRENT_TIMESTAMP,'localtime')))";
				break;
			case	12288:
				s = "create table ZZ_SYNC( ID integer generated by default as identity, "
						+ "DNA varchar(1000) not null, "
						+ "STATUS varchar(1) not null, "
						+ "DOCDOM varchar(200), "
						+ "CONTENT clob, "
						+ "TS timestamp default CURRENT_TIMESTAMP)";
				break;
		}
		return new IDVariant(s);
	}
	
	/**
	 * The primary key is added separately only where the CREATE statement does not declare one.
	 * Classes 32768 and 65536 declare it inline.
	 */
	protected IDVariant GetZZSQL2() {
		String s = "";
		switch (Glb.ClassDB(DB.DBaseType())) {
			case 	408:
			case 	3590:
			case 	12288:
			case 	16384:
				s = "alter table ZZ_SYNC add constraint ZZ_SYNC_PK primary key (ID)";
				break;
			case	65:
				s = "create index ZZ_SYNC_PK on ZZ_SYNC (ID) with primary";
				break;
		}
		return new IDVariant(s);
	}
	
	protected IDVariant GetZZSQL3() {
		String s = "";
		switch (Glb.ClassDB(DB.DBaseType())) {
			case 	3590:
				// The class 3590 ID column has no generator, so IDs come from this sequence, which
				// starts at 1.
				s = "create sequence ZZ_SYNC_ID start with 1 nocache";
				break;
		}
		return new IDVariant(s);
	}
	
	/**
	 * The seed row is the control row read elsewhere as ID=1. DNA '0' makes the first sync resume
	 * from ID 0, and TS NULL makes LastSync empty until a clean completion.
	 */
	protected IDVariant GetZZSQL4() {
		String s = "";
		switch (Glb.ClassDB(DB.DBaseType())) {
			case 	3590:
				s = "insert into ZZ_SYNC(ID, DNA, STATUS, TS) values (ZZ_SYNC_ID.nextval, '0', '.', NULL)";
				break;
			default:
				s = "insert into ZZ_SYNC(DNA, STATUS, TS) values ('0', '.', NULL)";
				break;
		}
		return new IDVariant(s);
	}
	
	
	
	
	/**
	 * Adds a variation to the list of data changes to sync.
	 * @param doc structure representing the changed document (non-RTCDocument).
	 * @param force Boolean: true the force the variation (in the change state there may not be changes).
	 * @throws SQLException exception thrown in case of SQL error.
	 * @throws Exception
	 */	
	public void AddVariation(IDDocument doc, boolean force) throws SQLException, Exception {
	
			// On the server, and on the client while applying server data, this is true so applied
			// changes are not logged.
			if (DontAddVariations) // Server side, do not track (merge conflict)
				return;
			
			if (!force && !doc.Inserted() && !doc.Updated() && !doc.Deleted()) // The document isn't really changed
				return;
	
			// A document inserted and deleted before syncing never reached the peer, so nothing is
			// logged.
			if (doc.Inserted() && doc.Deleted()) // The document is changed, but deleted immediately
				return;
	
	
			if (!CheckTables())
				return;
	
			String dna = GetCompleteDNA(doc);
			IDVariant dom = GetDomain(doc);
			String cnt = "";
	
			// force or Inserted gives I. Otherwise Deleted is tested after Updated, so an updated
			// and deleted document is logged as D.
			String stt = "I";
			if (!force && !doc.Inserted()) {
				if (doc.Updated())
					stt = "U";
				if (doc.Deleted()) {
					stt = "D";
				}
			}
			
			// Deletes carry no content. Other changes with no synced property changed are not
			// logged.
			if (!stt.equals("D")){
				cnt = GetContent(doc);
				if (cnt.length() == 0)
					return;
			}
	
			// Doc as suspendsync = true set status different from "."
			if (doc.SuspendSync()){
				// Suspended variations use 0, 1 and 2 instead of I, U and D. They are never sent
				// until ResumeDocSync turns them back.
				if (stt.equals("I"))
						stt="0";
				else if (stt.equals("U"))
						stt="1";
				else if (stt.equals("D"))
						stt="2";
			}
	
			String sql = "insert into ZZ_SYNC(DNA, STATUS, DOCDOM, CONTENT) values (?, ?, ?, ?)";
			//Oracle
			if (Glb.ClassDB(DB.DBaseType()) == 3590) {
				// That branch's ID column has no generator, so the sequence supplies it.
				sql = "insert into ZZ_SYNC(ID, DNA, STATUS, DOCDOM, CONTENT) values (ZZ_SYNC_ID.nextval, ?, ?, ?, ?)";
			}
			IDPreparedStatement idps = new IDPreparedStatement(true);
			idps.SetCommand(sql);
			idps.AddParameter(new IDVariant(dna));
			idps.AddParameter(new IDVariant(stt));
			idps.AddParameter(dom);
			idps.AddParameter(new IDVariant(cnt));
			
			DB.DBO().ExecuteIDPS(idps, false);
			 
		} // AddVariation
	
	/**
	 * Resumes the suspended variations of a document: the ZZ_SYNC rows with status 0, 1, 2
	 * are copied as I, U, D variations and then deleted.
	 * @param Doc document to resume.
	 * @return true if the resume is performed without errors; false otherwise.
	 */
	public boolean ResumeDocSync(IDDocument Doc){
		
		try {
			// With no usable log table there is nothing to resume, which counts as success.
			if (!CheckTables())
				return true;
	
			String dna = Doc.GetDNA().stringValue();
	
			// The copy comes first and the delete second. The copies get new, higher IDs with
			// status I/U/D, so they sort after existing rows and the delete, limited to
			// '0','1','2', leaves them alone.
			String sql = "insert into ZZ_SYNC(STATUS, DNA, DOCDOM, CONTENT) select ";
			//Access
			if(Glb.ClassDB(DB.DBaseType())== 65){
				// Both branches map 0 to I, 1 to U, and anything else (2) to D.
				sql += "IIF(STATUS='0', 'I', IIF(STATUS='1', 'U', 'D'))";
			}else{
				sql += "CASE WHEN STATUS='0' THEN 'I' WHEN STATUS='1' THEN 'U' ELSE 'D' END";
			}
			sql += ", DNA, DOCDOM, CONTENT from ZZ_SYNC where DNA LIKE ? and STATUS IN ('0','1','2')";
			MainFrm.DTTObj.AddQuery("SyncService.ResumeDocSync", Doc.GetName(1)+": Resuming variations", "SyncService.ResumeDocSync", 1024, sql);
			MainFrm.DTTObj.AddParameter("", "", "DNA", dna);
			IDPreparedStatement idps = new IDPreparedStatement(true);
			idps.SetCommand(sql);
			// No trailing wildcard, so this matches rows whose complete DNA ends with this
			// document's segment at any depth. Example: "%{X,1}" matches "{P,5}{X,1}" but not
			// "{X,1}{C,2}".
			idps.AddParameter(new IDVariant("%{"+dna+"}"));
			
			DB.DBO().ExecuteIDPS(idps, false);
			MainFrm.DTTObj.EndQuery("SyncService.ResumeDocSync");
			sql = "delete from ZZ_SYNC where DNA LIKE ? and STATUS IN ('0','1','2')";
			MainFrm.DTTObj.AddQuery("SyncService.ResumeDocSync", Doc.GetName(1)+": Deleting temporary variations", "SyncService.ResumeDocSync", 256, sql);
			MainFrm.DTTObj.AddParameter("", "", "DNA", dna);
			idps = new IDPreparedStatement(true);
			idps.SetCommand(sql);
			idps.AddParameter(new IDVariant("%{"+dna+"}"));
			
			DB.DBO().ExecuteIDPS(idps, false);
			MainFrm.DTTObj.EndQuery("SyncService.ResumeDocSync");
			return true;
			} catch (Exception e) {
			MainFrm.DTTObj.AddMsg(1, "", 601, "SyncService.ResumeDocSync", "Unable to resume variation of "+Doc.GetName(1)+": " + e.getMessage());
			return false;
		}
	} // ResumeDocSync
	
	/** returns complete DNA string */
	protected String GetCompleteDNA(IDDocument Doc) {
			String ris = "";
	
			while (Doc!=null) {
				ris = "{" + Doc.GetDNA().stringValue() + "}" + ris;
				Doc = Doc.Parent();
			}
	
			return ris;
		} // GetCompleteDNA
	
	/** returns the domain from the set prop */
	protected IDVariant GetDomain(IDDocument Doc) {
			IDVariant v = new IDVariant();
			
			int idx = Doc.GetPropertyIndex("DO_DOMAIN",true, true, true, true);
			if (idx>0){
				v = Doc.GetPropByIndex(idx);
			}else{
				v = Doc.GetNamedPropertyValue("DO_DOMAIN");
			}
			
			return v;
		} // GetDomain
	
	/**
	 * returns content as a xml string
	 * Format:
	 * <do PropTag=value>
	 */
	protected String GetContent(IDDocument Doc) throws Exception {
			XMLDoc xd = new XMLDoc();
			XMLNode xn = xd.AddNewElement("do");
			
			boolean AlmostOne = false;
	
			boolean optlock = OptLockList.indexOf(Doc.TypeName()) > -1;
			
			DOMDObj MD = Doc.GetMD();			
			BitArray ba=(BitArray)DontSyncMap.get_Object(new IDVariant(Doc.TypeName()));
			if (ba==null){
				// create the bitarray with all properties enabled
				DontSync(Doc, 0);
				// call getprop to fill the bitarray from the collection
				Doc.GetNamedPropertyValue("DO_DONTSYNC");
				// read it again
				ba=(BitArray)DontSyncMap.get_Object(new IDVariant(Doc.TypeName()));
			}
			
			
			// Properties are numbered from 1, and the DontSync bit for property i is i-1.
			for (int i=1; i<=MD.GetNumProp(); i++) {
				if(ba==null || ba.get(i-1)){
					IDVariant vatt = Doc.GetPropByIndex(i);
					IDVariant vold = Doc.GetPropOrigValue(i);
					DOMDProp pd = MD.GetProp(i);
					// Inserted documents send every synced property; existing ones send only
					// changed properties.
					if (Doc.Inserted() || !vatt.equals(vold)) {
						xn.SetAttribute(pd.ObjTag, ValueToString(vatt));
						
						if (optlock && pd.DataType != 10)
							xn.SetAttribute(pd.ObjTag + "_old", ValueToString(vold));
						
						AlmostOne = true;
						
						// The DNA a variation is filed under carries key values, so a key change
						// on an existing document throws out of AddVariation.
						if (pd.PK && !Doc.Inserted()){
							throw new Exception("Cannot sync a primary key change");
						}
					}
				}
			}
			
			// An empty string tells AddVariation to log nothing.
			if (AlmostOne) { // Return a content only if we have saved at least one prop
				return xn.SaveToString();
			} else {
				return "";
			}
			
		} // GetContent

	
	/**
	 * Sends the local variations to the server and applies the ones received from it.
	 * @return true if everything was synchronized without errors.
	 */
	public boolean SyncToServer(boolean Async)throws Exception {
		
		// Taken first so ClientElapsedTime covers the whole call.
		StartSyncTS = new Date();
		
		if (!CheckSyncServer()) {
			
			// In native mode the entry point must be told the sync ended, even when it never
			// started.
			if(NativeSync())
				EndSynchronization(false, false, new IDArray());
			return false;
		}
		
		// Only a warning; the sync still runs.
		if(DocToSync.size() == 0)
			MainFrm.DTTObj.AddMsg(2, "", 630, "SyncToServer", "There is no class to synchronize");

		if (!CheckTables()) {
			if(NativeSync()) EndSynchronization(false, false, new IDArray());
			return false;
		}
		
		ResetSchemaCache = false;
		ClearPartialCounters();
		
		if(!NativeSync()){
		//------------------------------------------------------------------------------------------------------------
		// Compatibility mode
		//------------------------------------------------------------------------------------------------------------
		
			IsSynchronizing = true;
			boolean rok = true;
			boolean allok = true;
			
			ServerErrList = new LinkedList();
			boolean TransOpened = false;
	
			
			try{
				MainFrm.StartPhase(0,MainFrm.RTCObj.GetConst("F163BC6B-AB8F-46bc-BCCD-74BBF92B0154", "Sincronizzazione in corso...", false), CanAbort());

				// Each round is one HTTP exchange. The loop ends when the server reports
				// completion or when a cancel, an error or the user aborts.
				while (!Completed && !Aborted) {
					
					TransOpened = false;
					
					// A transaction is opened only if none is active. A caller's own transaction
					// is left for the caller to commit or roll back. When this method opens it,
					// each round commits separately.
					if (DB.DBO().TransCount == 0) {
						DB.BeginTrans();
						TransOpened = true;
					}
					
					int from = 0;
					String Dom = "";
					// The control row provides the resume ID, domain, last clean TS and pending
					// lastdoc.
					String sql = "select DNA,DOCDOM,TS,CONTENT from ZZ_SYNC where ID=1 and STATUS='.'";
					IDVariant tsDT = null;
					String ts = "";
					String lastdoc = "";
	
					IDCachedRowSet RS = (IDCachedRowSet)DB.DBO().OpenRS(sql);
					if (RS.RecordCount() > 0) {
						RS.MoveFirst();
						from = RS.Get(1).intValue();
						Dom = RS.Get(2).stringValue();
						tsDT = RS.Get(3);
						ts = IDL.CSql(tsDT, 2, DB.DBO());
						ts = ts.replaceAll("#", ""); //For MS Access
						lastdoc = RS.Get(4).stringValue();
					}
					
					MainFrm.DTTObj.AddMsg(3, "", 603, "SyncToServer", "Start synchronization from ID=" + from);
					MainFrm.DTTObj.AddMsgToken("", "Server", ServerURL);
					MainFrm.DTTObj.AddMsgToken("", "UserName", ClientUsername);
					// The password is masked only in the trace.
					MainFrm.DTTObj.AddMsgToken("", "Password", "***");
					MainFrm.DTTObj.AddMsgToken("", "Last Dom", Dom);
					MainFrm.DTTObj.AddMsgToken("", "Last Doc", lastdoc);
					MainFrm.DTTObj.AddMsgToken("", "Time Stamp", ts);
					MainFrm.DTTObj.AddMsgToken("", "Pre Count", PreCount);
	
					StringBuffer sb = new StringBuffer();
					
					sb.append("<ss username=\"" + Glb.HTMLEncode(ClientUsername) + "\" ");
					sb.append("password=\"" + Glb.HTMLEncode(ClientPassword) + "\" ");
					sb.append("dom=\"" + Glb.HTMLEncode(Dom) + "\" ");
					sb.append("lastdoc=\"" + Glb.HTMLEncode(lastdoc) + "\" ");
					sb.append("ts=\"" + ts + "\" ");
					sb.append("from=\"" + from + "\" ");
					if (PreCount)
						sb.append("precount=\"1\" ");
					sb.append("max=\"" + MaxDocuments + "\">");
					
					
					// On both sides FL_SYNCPARTNER means "send my data to the peer" and FL_SYNCME
					// means "apply the peer's data here".
					if (TestSessionFlag(FL_SYNCPARTNER))
						GetClientVariations(sb);
	
					// Queued class resyncs travel as <rs> nodes; the server queues them in
					// ProcessVariation.
					ListIterator li = ClassToResync.listIterator();
					while (li.hasNext()) {
						String s = (String) li.next();
						sb.append("<rs cls=\"" + Glb.HTMLEncode(s) + "\" />");
					}
					
					sb.append("</ss>");
					
					IDMap postdata = new IDMap();
					postdata.set_Value(new IDVariant("SYNCDATA"), new IDVariant(sb.toString()));
					postdata.set_Value(new IDVariant("WCI"), new IDVariant("SYNC"));
					
					postdata.set_Value(new IDVariant("FTR"), new IDVariant(ResponseFormat));
					postdata.set_Value(new IDVariant("ID_RESPONSETYPE"), new IDVariant("TEXT"));
					if(ConnectionTimeout > 0)
						postdata.set_Value(new IDVariant("ID_TIMEOUT"), new IDVariant(ConnectionTimeout));

					Date startHttpRequest = new Date();
					IDVariant ris = IDL.HttpRequest(MainFrm, new IDVariant(ServerURL), postdata);
					Date endHttpRequest = new Date();
					MainFrm.DTTObj.AddMsg(3, "", 604, "SyncToServer", "Received " + ris.stringValue().length() + " bytes from server");
	
					
					// The raw reply is traced only below 20000 characters and at message level 4
					// or higher.
					if (ris.stringValue().length() < 20000 && MainFrm.DTTObj.MsgLevel >= 4) {
						MainFrm.DTTObj.AddMsgToken("", "Content", ris.stringValue());
					}
										
					// Once the server answers in plain XML, ResponseFormat stays 0 for this
					// instance, and later requests ask for uncompressed data.
					if (ResponseFormat != 0){
						// since the request is a text one, the ris produced by HTTPRequest is a text string.
						if( ris.stringValue().startsWith("<")){
							// plain XML answer: the response is not compressed
							ResponseFormat = 0;
						}
					}
					
					XMLDoc xd = new XMLDoc();
					if(!xd.LoadFromString(ris.stringValue(), ResponseFormat) ){
						MainFrm.DTTObj.AddMsg(1, "", 628, "SyncToServer", "Parse XML failed");
					}		
					XMLNode rn = xd.GetRootNode();
					// ErrList is per round, while allok accumulates over all rounds.
					ErrList.clear();
					
					if (rn != null && rn.Name().equals("ss")) {
						UpdateElapdedTimes(rn, (int)(endHttpRequest.getTime() - startHttpRequest.getTime()));
						// On a server cancel or error, the round is rolled back and Aborted ends
						// the loop at the next test. The commit below is skipped by the continue.
						if( !CheckResponse(rn, "SyncToServer")){
							Aborted = true;
							allok = false;
							if(TransOpened) DB.RollbackTrans();
							continue;
						}
						
						// Class resyncs are considered delivered when the server reports no
						// pending lastdoc or a full resync. They are kept while a partial download
						// continues.
						if (!PreCount && (rn.GetAttribute("lastdoc").length() == 0 || rn.GetAttribute("resync").equals("yes"))) {
							ClassToResync.clear();
						}
						// A precount round only returns the total. The server answers it with
						// completed="no", so the loop runs again and fetches documents.
						if(PreCount){
							TotalDocuments = new IDVariant(rn.GetAttribute("total")).intValue();
							PreCount = false;
						}else if(TotalDocuments == -1 && MaxDocuments == 0){
							// calc totaldocuments from xmlnode
							TotalDocuments = 0;
							NodeList nodeList = rn.GetNode().getChildNodes();
							int nc = nodeList.getLength();
							for (int i = 0; i < nc; i++) {
								Node xn = nodeList.item(i);
								if (xn.getNodeName().equals("do") && xn instanceof Element){
									if ( ! ((Element)xn).getAttribute("ss_err").equals("2"))// skip ss_err=2 nodes
										TotalDocuments += 1;
								}
							}	
						}
						if(TotalDocuments != -1){
							MainFrm.DTTObj.AddMsg(3, "", 605, "SyncToServer", "Total documents to sync = "+TotalDocuments);
						}
	
						// While server data is being saved, change tracking is off. Otherwise
						// every applied change would be logged again in ZZ_SYNC and sent back on
						// the next sync.
						DontAddVariations = true;
						if (TestSessionFlag(FL_SYNCME))
							rok = ProcessAndSave(rn, "", 11);
						DontAddVariations = false;
						
						// Anything other than "no", including a missing attribute, means
						// completed.
						Completed = !rn.GetAttribute("completed").equals("no");
						allok = allok && ErrList.size() == 0 && rok && !Aborted;
						
						IDPreparedStatement idps = new IDPreparedStatement(true);
						// Control row update. DNA holds the server's max ID, DOCDOM the domain, TS
						// the last clean completion and CONTENT the lastdoc of an unfinished
						// download. TS advances only when the whole exchange completed without
						// errors; otherwise the previous TS is sent again next time.
						idps.SetCommand("update ZZ_SYNC set DNA=?, DOCDOM=?, TS=?, CONTENT=? where ID=1");
						idps.AddParameter(new IDVariant(rn.GetAttribute("maxid")));
						idps.AddParameter(new IDVariant(rn.GetAttribute("dom")));
						idps.AddParameter(Completed && allok ? IDL.Now() : tsDT);
						idps.AddParameter(new IDVariant(rn.GetAttribute("lastdoc")));
	
						DB.DBO().ExecuteIDPS(idps, false);
						//clear sync data
						DB.DBO().Execute("delete from ZZ_SYNC where STATUS NOT IN ('.','0','1','2')");
						
						MainFrm.DTTObj.AddMsg(3, "", 605, "SyncToServer",
								"End synchronization. Server MaxID=" + rn.GetAttribute("maxid"));
						
						if(!Completed){
							MainFrm.DTTObj.AddMsg(3, "", 605, "SyncToServer", "Synchronization is not yet completed. Running again.");
							MainFrm.DTTObj.AddMsgToken("", "Aborted", Aborted);
						}
					}
					if(TransOpened) DB.CommitTrans();
				}
			} catch (Exception e) {
				// Only a transaction this call opened is rolled back, and the exception is
				// rethrown.
				if (TransOpened) DB.RollbackTrans();
				throw e;
			} finally {
				// The flags are reset even when an exception escapes. A DontAddVariations left
				// true would silently stop all later change tracking.
				IsSynchronizing = false;
				DontAddVariations = false;
				if (ResetSchemaCache)
					MainFrm.SchemaCache.clear();
				ResetSchemaCache = false;
				ClassToResync.clear();
			}
			
			// Client time is total time minus server and network time. Example: 10000 ms total,
			// 3000 server and 2000 network give 5000 ms.
			ClientElapsedTime = (int)(new Date().getTime() - StartSyncTS.getTime()) - ServerElapsedTime - NetworkElapsedTime;
			
			return allok;
			
		} else {
		//------------------------------------------------------------------------------------------------------------
		// Native mode
		//------------------------------------------------------------------------------------------------------------
			
			throw new Exception("Native synchronization can not be performed outside shell");
			
		}
		
	} // SyncToServer
	

	protected void GetClientVariations(StringBuffer sb) throws SQLException {
		
		// Ordered by ID so the peer applies changes in the order they were logged. The control row
		// '.' and suspended rows '0','1','2' are never sent.
		String sql = "select ID, DNA, STATUS, CONTENT from ZZ_SYNC where STATUS NOT IN ('.','0','1','2') order by ID";
		IDCachedRowSet RS = (IDCachedRowSet) DB.DBO().OpenRS(sql);
		if (RS.RecordCount() > 0) {
			RS.MoveFirst();
		}
		while (!RS.EOF()) {
			String id = RS.Get(1).stringValue();
			String dna = RS.Get(2).stringValue();
			String stt = RS.Get(3).stringValue();
			String cnt = RS.Get(4).stringValue();
			RS.MoveNext();
			
			// Rows of a class queued for full resync are not sent, because the server will resend
			// those documents whole. A match needs the quoted class name with no "}{" after it, so
			// it must sit in the last DNA segment, i.e. be the document's own class.
			boolean tors = false;
			ListIterator li = ClassToResync.listIterator();
			while (li.hasNext()) {
				String s = (String) li.next();
				String n = "\"" + s + "\"";
				int p = dna.indexOf(n);
				if (p > -1 && dna.indexOf("}{", p) == -1) {
					tors = true;
					break;
				}
			}
	
			if (!tors) {
				sb.append("<do ss_id=\"" + id + "\"");
				sb.append(" ss_dna=\"" + Glb.HTMLEncode(dna) + "\"");
				sb.append(" ss_stt=\"" + stt + "\"");
				if(MainFrm.DTTObj.MsgLevel >= 4){
					MainFrm.DTTObj.AddMsg(4, "", 606, "GetClientVariations",  "Send ID=" + id + ", ST=" + stt + ", dna=" + dna);
					MainFrm.DTTObj.AddMsgToken("", "Content", cnt);
				}
				// Stored content starts with "<do". Dropping those 3 characters splices its
				// attributes into the new tag. Example: <do A="1"/> becomes <do ss_id="7"
				// ss_dna="..." ss_stt="U" A="1"/>. Deletes have no content and are closed with
				// "/>".
				if (cnt.length() > 3) { //because cnt is an xml string starting with "<do" 
					sb.append(cnt.substring(3));
				} else {
					sb.append("/>");
				}
			}
		}
	} // GetClientVariations
	
	
	//-------------------------------------------------------------------------------
	// Server Code
	//-------------------------------------------------------------------------------

	/**
	 * Performs the synchronisation
	 */
	public XMLDoc SyncToLocal(XMLDoc ClientData, int Format) throws Exception {
		
		XMLDoc ris = new XMLDoc();
		// The root element selects the operation: ss, qry, sc, gl or rtc. qry does not set
		// IsSynchronizing.
		XMLNode rn = ClientData.GetNextNode();
		if(rn != null && !rn.Name().equals("qry"))
			IsSynchronizing = true;
		
		try {
			if (rn != null) {
				String Username = rn.GetAttribute("username");
				String Password = rn.GetAttribute("password");
				int from = 0;
				
				try {
					// A missing or bad "from" stays 0; a bad "max" keeps the current MaxDocuments.
					from = Integer.parseInt(rn.GetAttribute("from"));
				} catch (NumberFormatException nfe) {
				}
				
				try {
					MaxDocuments = Integer.parseInt(rn.GetAttribute("max"));
				} catch (NumberFormatException nfe) {
				}
				
				set_NativeSync(rn.GetAttribute("native").equals("1"));
				if (rn.GetAttribute("precount").length() > 0)
					PreCount = true;
				// Starts at 0 here because precount adds class totals to it.
				TotalDocuments = 0;
				MainFrm.ShellObject.iDNID = new IDVariant(rn.GetAttribute("dnid"));
				String LastDoc;
				boolean WasPartialResync;
				LastDocument = rn.GetAttribute("lastdoc");
				LastDoc = LastDocument;
				// A non-empty lastdoc means the client is continuing an unfinished full download.
				WasPartialResync = LastDocument.length() > 0;
				// Stays true unless a batch limit is hit.
				Completed = true;
				
				MainFrm.set_UserName(new IDVariant(Username));
				
				IDVariant ClientDomain = new IDVariant(rn.GetAttribute("dom"));
				IDVariant TS = new IDVariant(rn.GetAttribute("ts"));
				// Type 3 is the type ValueToString formats as a date.
				TS.changeType(3);
	
				IDVariant Cancel = new IDVariant();
				MainFrm.OnSynchronize(new IDVariant(Username), new IDVariant(Password), ClientDomain, TS, Cancel);
				// A handler that sets Cancel gets canceled="yes" back, which the client's
				// CheckResponse treats as a cancel.
				if (Cancel.isTrue()) {
					XMLNode nn = ris.AddNewElement(rn.Name());
					nn.SetAttribute("canceled", "yes" );
	}else if (rn.Name().equals("qry")) {
					XMLNode nn = ris.AddNewElement("qry");
					ExecQuery(nn, rn, ClientDomain, Format);
				} else if (rn.Name().equals("sc")) {
					XMLNode nn = ris.AddNewElement("sc");
					ExecSyncCollection(nn, rn, ClientDomain);
				} else if (rn.Name().equals("gl")) {
					XMLNode nn = ris.AddNewElement("gl");
					ExecGetLock(nn, rn, ClientDomain);
				} else if (rn.Name().equals("ss")) {
					if (!CheckTables())
						throw new Exception("CheckTables failed");

					DeleteOldVariations();
					ErrList.clear();
					ConflictList.clear();
					ConflictPropList.clear();
					MDMap.clear();

					if(DocToSync.size() == 0)
						MainFrm.DTTObj.AddMsg(2, "", 630, "SyncToLocal", "There is no class to synchronize");
	
					// Take the last key from the log table
					
					int attid = 0;
					// attid is the highest log ID before the client's variations are saved.
					// GetServerVariations uses it to tell rows that already existed from rows
					// produced by applying this client's data.
					String sql = "select max(ID) from ZZ_SYNC";
					IDCachedRowSet RS = (IDCachedRowSet) DB.DBO().OpenRS(sql);
					if (RS.RecordCount() > 0) {
						RS.MoveFirst();
						attid = RS.Get(1).intValue();
					}
	
					// Reads the data from the client
					if (TestSessionFlag(FL_SYNCME))
						ProcessAndSave(rn, ClientDomain.stringValue(), 10);
	
					// Create server data
					XMLNode nn = ris.AddNewElement("ss");
					
					int maxid = GetServerVariations(nn, ClientDomain.stringValue(), rn, from, attid, TS);
	
					// During a partial download or precount, "from" is echoed back so the client
					// keeps its resume point.
					if (!WasPartialResync && !PreCount)
						nn.SetAttribute("maxid", Integer.toString(maxid));
					else
						nn.SetAttribute("maxid", Integer.toString(from));
					
					nn.SetAttribute("dom", ClientDomain.stringValue());
					
					if (PreCount)
						nn.SetAttribute("total", Integer.toString(TotalDocuments));
						
					ListIterator li = ClassToResync.listIterator();
					while (li.hasNext()) {
						String s = (String) li.next();
						GetAllDocumentClass(nn, ClientDomain.stringValue(), s, TS);
					}
					
					ClassToResync.clear();
					// A precount must not move the resume document.
					if (PreCount)
						LastDocument = LastDoc;

					nn.SetAttribute("lastdoc", LastDocument);
					// completed="no" makes the client call again: after a batch limit, during a
					// partial download, or after a precount.
					if (!Completed || WasPartialResync || PreCount)
						nn.SetAttribute("completed", "no");
					ResyncErrors(nn);
					
					if (iNativeSync)
						GetAllMD(nn);
				} else if (rn.Name().equals("rtc")) {
					XMLNode nn = ris.AddNewElement("rtc");
					ExecSyncRTC(nn, rn,Format);
				}
			}
		} catch (Exception e) {
			// The reply is replaced by an error element named after the request root.
			ris = new XMLDoc();
			XMLNode nn = ris.AddNewElement(rn.Name());
			nn.SetAttribute("error", Glb.HTMLEncode(e.getMessage()));
			MainFrm.DTTObj.AddMsg(1, "", 608, "SyncToLocal",  "Synchronization aborted due to an exception: " + e.getMessage());
		} finally {
			IsSynchronizing = false;			
			// The client subtracts elapsedMS from the round-trip time to get network time.
			ris.GetRootNode().SetAttribute("elapsedMS", new Integer((int)(new Date().getTime() - MainFrm.StartRequestTS.getTime())).toString());
		}	
		// Every sync request ends its HTTP session.
		MainFrm.Request.getSession().invalidate();
		
		return ris;
	} // SyncToLocal
	
	protected boolean ProcessAndSave(XMLNode rn, String LocalDomain, int Reason) throws Exception {
		IDMap DocMap = new IDMap();
		LinkedList DocList = new LinkedList();
		boolean ris = true;
	
		// Process
		while (rn.HasNextNode()) {
			XMLNode xn = rn.GetNextNode();
			boolean ok =  ProcessVariation(xn, LocalDomain, DocMap, DocList);
			ris = ris && ok;
			UpdateProgressBar(Reason);
		}
	
		// Save
		boolean Ancora = true;
		// Save is retried as long as the previous pass saved at least one document. This lets
		// documents that fail only because of another unsaved document succeed on a later pass.
		// Example: 5 documents, pass 1 saves 3 and 2 fail, pass 2 retries only those 2. If neither
		// saves, the loop stops and ErrList keeps them.
		while (Ancora) {
			Ancora = false;
			ErrList.clear();
	
			ListIterator li = DocList.listIterator();
			while (li.hasNext()) {
				IDDocument Doc = (IDDocument) li.next();
				DOMDObj md = Doc.GetMD();
				// Reason 11 is the client side (SyncToServer) and 10 is the server side
				// (SyncToLocal). On the client, inserted documents of FastResync classes skip
				// Validate.
				boolean noVal = Reason == 11 && md.FastResync && Doc.Inserted();
				if (noVal || Doc.Validate(Reason)) {
					if (Doc.SaveToDB(9999, false)) {
						//Update schema cache
						if (!ResetSchemaCache && (md.DBCode.equals("DO_SCHEME") || md.DBCode.equals("DO_PROPSCHEME")))
							ResetSchemaCache = true;
						Ancora = true;
						ActualDocument += 1;
						UpdateProgressBar(Reason);
					} else {
						ErrList.add(Doc);
					}
				} else {
					ErrList.add(Doc);
				}
			}
			
			if (ErrList.size() == 0) {
				Ancora = false;
			} else {
				if (Ancora) {
					MainFrm.DTTObj.AddMsg(3, "", 607, "ProcessAndSave",  ErrList.size() + " documents cannot be saved. Trying again...");
				} else {
					MainFrm.DTTObj.AddMsg(1, "", 608, "ProcessAndSave",  ErrList.size() + " documents cannot be saved.");
				}
				DocList.clear();
				DocList.addAll(ErrList);
			}
		}
	
		// The result reflects only errors reported by the peer inside the variations. Local save
		// failures do not change it; they are left in ErrList.
		if (!ris)
			UpdatePanels();
		
		return ris;
	} // ProcessAndSave
	
	/** Update the user interface showing a progress bar */
	protected void UpdateProgressBar(int Reason) {
			
			// Progress is shown only on the client.
			if(Reason != 11)
				return;
			
			// The bar is updated once every 100 documents; e.g. 300 updates it and 250 does not.
			if (((ProcessedDocs + ActualDocument) % 100) > 0)
				return;

			ClientElapsedTime = (int)(new Date().getTime() - StartSyncTS.getTime()) - ServerElapsedTime - NetworkElapsedTime;
			
			// Each document counts twice, once processed and once saved. With no known total the
			// estimate is current count plus 2×MaxDocuments; e.g. 100 processed, 0 saved and max
			// 500 give 1100.
			int totalSteps = 0;
			if(TotalDocuments == -1)
				totalSteps = ProcessedDocs+ActualDocument+MaxDocuments*2;
			else
				totalSteps = TotalDocuments*2;
			// TrackPhase returning false means the user aborted.
			Aborted = !MainFrm.TrackPhase(ProcessedDocs+ActualDocument, totalSteps);
			
		} // UpdateProgressBar
	
	
	/**
	 * Process a variation
	 */
	protected boolean ProcessVariation(XMLNode xn, String LocalDomain, IDMap DocMap, LinkedList DocList) throws Exception {
		boolean ris = true;
		
		if (xn.Name().equals("rs")) {
			String cls = xn.GetAttribute("cls");
			if (!cls.equals(""))
				ResyncClass(cls);
			return ris;
		}
		
		if (!xn.Name().equals("do")) {
			return ris;
		}
		
		String dna = xn.GetAttribute("ss_dna");
		// Dna is the complete DNA that describe the document in the form
		// {directcontainer, key1val, key2val, ...}{nextchild, key1, key2, ...}...
	
		String stt = xn.GetAttribute("ss_stt");
		String sid = xn.GetAttribute("ss_id");
		String serr = xn.GetAttribute("ss_err");
		
		// ss_id "0" is set by GetAllDocument for full-resync entries.
		boolean isResync = sid.equals("0");
	
		IDDocument doc = null;
		
		// ss_err="2" entries only report errors. They use a private map and list, so the document
		// is neither saved nor counted.
		if(!serr.equals("2")){
			doc = GetFromCompleteDNA(dna, DocMap, DocList, true );
			ProcessedDocs += 1; //update progress bar
		}else{
			doc = GetFromCompleteDNA(dna, new IDMap(), new LinkedList(), true );
		}
		
		if (doc == null) {
			MainFrm.DTTObj.AddMsg(1, "", 609, "ProcessVariation", "Cannot get document from DNA " + dna);
			return ris;
		}
		
		IDDocument docErr = null;
		if( serr.length() > 0){ 
			if( serr.equals("1") ){
				// With ss_err="1", errors go on a fresh document of the same type, flagged like
				// the server status, and collected in ServerErrList. The real document still takes
				// the values.
				docErr = doc.CreateDocument(doc.TypeName());
				if (stt.equals("I"))
					docErr.set_Inserted(true);
				else if (stt.equals("D"))
					docErr.set_Deleted(true);
				else
					//stt == "U"
					docErr.set_Updated(true);
			}else if( serr.equals("2") ){
				docErr = doc;
			}
			ServerErrList.add(docErr);
		}
		
		// A document outside the client domain is skipped without failing the batch.
		if (!VerifyDocDomain(doc,LocalDomain))
		{
			return ris;
		}
		
		// Get all active UI document, since any of them can be linked to doc that is pointing in a local domain
		 IDCollection DocsUI = GetUIDocs(doc);
		
		BitArray ba=(BitArray)DontSyncMap.get_Object(new IDVariant(doc.TypeName()));
		if (ba==null){
			// create the bitarray with all properties enabled
			DontSync(doc, 0);
			// call getprop to fill the bitarray from the collection
			doc.GetNamedPropertyValue("DO_DONTSYNC");
			// read it again
			ba=(BitArray)DontSyncMap.get_Object(new IDVariant(doc.TypeName()));
		}
		
		boolean lockopt = OptLockList.indexOf(doc.TypeName()) > -1;
	
		if (stt.equals("D")) {
			if(MainFrm.DTTObj.MsgLevel >= 4)
				MainFrm.DTTObj.AddMsg(4, "", 611, "ProcessVariation", doc.GetName(1) + ": deleted");
			doc.set_Deleted(true);
			ListIterator ii = DocsUI.GetLoopCollection().listIterator();
			while (ii.hasNext()) {
				IDDocument docui = (IDDocument) ii.next();
				docui.set_Deleted(true);
				if (docui.ParentCollection() != null)
					docui.ParentCollection().PurgeDeleted();
			}
	
		} else {
			if(MainFrm.DTTObj.MsgLevel >= 4)
				MainFrm.DTTObj.AddMsg(4, "", 612, "ProcessVariation", doc.GetName(1) + ": updated");
			DOMDObj MD = doc.GetMD();
						
			// A full resync of a not-yet-loaded FastResync document writes properties directly,
			// without BeginTrans and EndTrans.
			boolean noTrans = isResync && !doc.Loaded() && MD.FastResync;
			
			if (!noTrans)
				doc.BeginTrans();
			
			// A full resync of a loaded document clears every property first, so properties absent
			// from the message end up null.
			if (isResync && doc.Loaded())
				// In case of resync...set all prop to null
				for (int i = 1; i <= MD.GetNumProp(); i++)
					doc.SetPropByIndex(i, new IDVariant());
			
			while (xn.HasNextAttribute()) {
				
				IDVariant n = new IDVariant();
				IDVariant v = new IDVariant();
				
				xn.GetNextAttribute(n, v);
				
				String ns = n.stringValue();
								
				// Internal ss_ named prop are just internal info
				if (ns.startsWith("ss_"))					
					continue;
				
				// NULL_Marker is checked before decoding. Full resync values are HTML-decoded
				// because GetAllDocument encodes them.
				if (v.stringValue().equals(NULL_Marker)){
					v = new IDVariant();
				}else if (isResync){
					v = new IDVariant(Glb.HTMLDecode(v.stringValue(), true));
				}
				
				// Ignore _old fields
				if (ns.endsWith("_old"))
				{
					continue;
				}
				
				// Server error on a property
				if (ns.endsWith("_err") ){
					// The property name is the attribute name without "_err", e.g. "Qty_err" gives
					// "Qty".
					String np = ns.substring(0, ns.length()-4);
					int idp = doc.GetPropertyIndex(np, false, false, false, true );
					if (idp > 0){
						String errtxt = Glb.HTMLDecode(v.stringValue(), true);
						
						ListIterator ii = DocsUI.GetLoopCollection().listIterator();
						while (ii.hasNext()) {
							IDDocument docui = (IDDocument) ii.next();
							docui.SetPropError(idp, errtxt);
						}
						
						docErr.SetPropError(idp, errtxt);
						MainFrm.DTTObj.AddMsg(1, "", 614, "ProcessVariation", docErr.GetName(1) + ": server error while saving document: "
								+ "property " + MD.GetProp(idp).UIName + ": "  + errtxt  );
						ris = false;
					}
					continue;
				}
	
				int idx = 0;
				// FastResync names are positional, e.g. "P12" gives index 12. An unparsable name
				// leaves 0 and falls back to a named property.
				if (isResync && MD.FastResync) {
					try {
						idx = Integer.parseInt(ns.substring(1));
					} catch (NumberFormatException nfe) {
					}
				} else
					idx = doc.GetPropertyIndex(ns, false, false, false, true);
				
				if (idx == 0) {
					if (MainFrm.DTTObj.MsgLevel >= 4 && !ns.startsWith("ss_"))
						MainFrm.DTTObj.AddMsg(4, "", 613, "ProcessVariation", doc.GetName(1) + " property " + n.stringValue()
								+ " not found. Try using a named property");					
					doc.SetNamedPropertyValue(ns, v);
					continue;
				}
	
				boolean oktoupdate;
							
				if(ba==null || ba.get(idx-1)){
					DOMDProp pd = MD.GetProp(idx);
					
					if (v.Type!=0)
						v.changeType(IDL.DataType2IDVariantType((int)pd.DataType)); // must be of correct type
					
					oktoupdate = true;
	
					// Optimistic Lock
					if (lockopt && pd.DataType != 10 && TestSessionFlag(FL_USEOPTLOCK) && !DontAddVariations) {
						IDVariant oldv = new IDVariant(xn.GetAttribute(pd.ObjTag + "_old"));
						//info is stored as a string. for a blob prop we have to assume
						//that blob_old contains the old value as a string.
						//Anyway, for blob, we are not interested in decoding oldv.
						if(oldv.stringValue().equals(NULL_Marker))
							oldv = new IDVariant();
						else
							oldv.changeType(IDL.DataType2IDVariantType((int)pd.DataType));
						
						// The old value arrives as a string, so it is converted to the property
						// type before the comparison. NULL_Marker means null.
						if (!oldv.equals(doc.GetPropOrigValue(idx)))
							oktoupdate = false;
					}
					
					// set Doc with prop error value
					if (docErr != null && (docErr != doc)){
						docErr.SetPropDirect(idx, v);
					}
				}else{
					continue;
				}
				
				if (oktoupdate) {
					TotalChanges+=1;
					if (noTrans) {
						doc.SetPropDirect(idx, v);
					}else {
						// Change on current doc and on all associated UI docs ...but doc is at least not in error
						doc.SetPropByIndex(idx, v);
						
						// Open UI copies get the value as both current and original value, and
						// their Updated flag is restored, so they do not look edited by the user.
						ListIterator ii = DocsUI.GetLoopCollection().listIterator();
						while (ii.hasNext()) {
							IDDocument docui = (IDDocument) ii.next();
							boolean oldupd = docui.Updated();
							docui.SetPropByIndex(idx, v);
							docui.SetPropOrigValue(idx, v);
							docui.set_Updated(oldupd);
						}
					}
				} else {
					if (ConflictList.indexOf(doc) == -1)
						ConflictList.add(doc);
					// Conflicts are stored as "DNA§§§index", e.g. "X,5§§§3", and parsed back in
					// ResyncErrors.
					ConflictPropList.add(doc.GetDNA() + "§§§" + idx);
				}			
			}//while SS prop
			
			if (!noTrans)
				doc.EndTrans();
			
			// Document errors arrive as do_err1, do_err2, and so on, and are read until the first
			// missing number.
			int ce = 1;
			while (true) {
				String et = xn.GetAttribute("do_err" + ce);
				if (et.equals(""))
					break;
	
				ListIterator ii = DocsUI.GetLoopCollection().listIterator();
				while (ii.hasNext()) {
					IDDocument docui = (IDDocument) ii.next();
					docui.AddDocError(et);
				}
				docErr.AddDocError(et);				
				MainFrm.DTTObj.AddMsg(1, "", 614, "ProcessVariation", docErr.GetName(1) + ": server error while saving document: " + et );
				ris = false;
				ce += 1;
			}
		} //aggiornato
			
		return ris;
	} // ProcessVariation
	
	/**
	 * Get the document from the DNA; intermediate object are created only if create is true.
	 */
	public IDDocument GetFromCompleteDNA(String dna, IDMap DocMap, LinkedList DocList, boolean create) throws Exception{
		return GetFromCompleteDNA(dna, DocMap, DocList, create, false);
	}	
	
	/**
	 * Get the document from the DNA; intermediate object are created only if create is true.
	 * If SkipLoad is true, the intermediate levels are skipped and the document is not loaded.
	 */
	public IDDocument GetFromCompleteDNA(String dna, IDMap DocMap, LinkedList DocList, boolean create, boolean SkipLoad) throws Exception {
		IDDocument ris = null;
		// The complete DNA has the form {root}{child}..., root first. The outer braces are
		// stripped and the rest is split on "}{". Example: "{P,5}{C,2}" gives "P,5" and then
		// "C,2".
		if (dna.length() < 2) {
			return null;
		}
	
		if (!(dna.charAt(0) == '{' || dna.charAt(dna.length() - 1) == '}'))
			return null;
	
		dna = dna.substring(1, dna.length() - 1);
		int p = dna.indexOf("}{");
		int p1 = 0;
		boolean Ancora = true;
		while (Ancora) {
			Ancora = false;
			String d = dna.substring(p1);
			if (p > 0) {
				Ancora = true;
				d = dna.substring(p1, p);
				p1 = p + 2;
				p = dna.indexOf("}{", p + 1);
			}
			
			// With SkipLoad, only the last segment is resolved, as a top-level lookup.
			if (SkipLoad && Ancora) continue;
			
			if(MainFrm.DTTObj.MsgLevel >= 4)
			MainFrm.DTTObj.AddMsg(4, "", 614, "GetFromCompleteDNA", "searching for " + d);
			
			if (ris != null) {
				// search data from DNA in sub collections				
				
				if (ris.Loaded()) {					
					ris.LoadFromDB(1);					
				}

				boolean trovato = false;
				DOMDObj MD = ris.GetMD();
	
				for (int i = 1; i <= MD.GetNumColl(); i++) {
					IDCollection c = ris.GetCollByIndex(i);
					c.MoveFirst();
					while (!c.IsEof()) {
						IDDocument chdoc = c.GetAt();
						if (!chdoc.GetDNA().stringValue().equals(d)) {
							c.MoveNext();
							continue;
						}
						
						if(MainFrm.DTTObj.MsgLevel >= 4)
						MainFrm.DTTObj.AddMsg(4, "", 617, "GetFromCompleteDNA", "document found in collection " + d);
						// If the same DNA was already built in this batch, that instance replaces
						// the one in the collection, so all variations for a document apply to one
						// object.
						IDDocument chdoc1=(IDDocument)DocMap.get_Object(new IDVariant(d));
						// doc already present inside the docmap and not cancelled in the collection MUST be updated c.
						if (chdoc1!=null && chdoc!=chdoc1 && !chdoc1.IsDeleted){
							c.RemoveAt();
							c.Add(chdoc1);
							c.Parent().ReconnectChildren(1);						
							chdoc = chdoc1;
						}
						DocMap.set_Object(new IDVariant(d), chdoc);
						ris = chdoc;
						trovato = true;
						break;
					}
					if (trovato)
						break;
				}
	
				// if doc not found, we will create a new doc to add to the collection on the first free place
				// className$DNA1val,DNA2val,..
				if (!trovato && create) {
					StringTokenizer tt = new StringTokenizer();
					tt.setString(new IDVariant(d), new IDVariant(","));
	
					// The child type is the first token of the segment and must equal a
					// collection's ChildrenName; otherwise the result is null.
					String childtype = tt.next().stringValue();
					if (childtype.length() == 0)
						return null;
					int pp = childtype.indexOf("|"); // strip the prefix before '|'
					if (pp > -1)
						childtype = childtype.substring(pp + 1);
					pp = childtype.indexOf("$"); // strip the namespace before '$'
					if (pp > -1)
						childtype = childtype.substring(pp + 1);
	
					for (int i = 1; i <= MD.GetNumColl(); i++) {
						DOMDColl mdc = MD.GetColl(i);
						if (mdc.ChildrenName.equals(childtype)) {
							if(MainFrm.DTTObj.MsgLevel >= 4)
							MainFrm.DTTObj.AddMsg(4, "", 618, "GetFromCompleteDNA", "creating child document in collection " + d);
							IDCollection c = ris.GetCollByIndex(i);
							IDDocument childdoc=(IDDocument)DocMap.get_Object(new IDVariant(d));
							// A mapped instance that was deleted is not reused.
							if (childdoc == null || childdoc.IsDeleted) {
								childdoc=ris.CreateDocument(childtype);
								childdoc.Init();
								DocMap.set_Object(new IDVariant(d), childdoc);
							}
							c.Add(childdoc);
							c.Parent().ReconnectChildren(1);							
							ris = childdoc;
							trovato = true;
							break;
						}
					}
				}
	
				if (!trovato) {	
					if(MainFrm.DTTObj.MsgLevel >= 4)
					MainFrm.DTTObj.AddMsg(4, "", 619, "GetFromCompleteDNA", "no collection can contain " + d);
					return null;
				}
			} else {
				
				ris = (IDDocument)DocMap.get_Object(new IDVariant(d));
				
				if (ris != null) {					
					if (ris.IsDeleted ) {
						if(!Ancora){
							// This is here, but it's just deleted; this means that it must have just a DNA not be empty, but up to this moment the server
							// has never seen it. Reset the deleted status, reset the modify status and try again...
							ris = MainFrm.GetFromDNA(new IDVariant(d), false, 0, true);
							ris.Init();
							DocMap.set_Object(new IDVariant(d), ris);
							DocList.add(ris);
						}
					}
				}
				
				// Only root documents enter DocList. Children are reached through their parents'
				// collections when ProcessAndSave saves the roots.
				if ((ris == null) && create) {
					if(MainFrm.DTTObj.MsgLevel >= 4)
					MainFrm.DTTObj.AddMsg(4, "", 615, "GetFromCompleteDNA", "creating base object " + d);
					ris = MainFrm.GetFromDNA(new IDVariant(d), false, 0, SkipLoad);
					if (ris == null) {
						if (MainFrm.DTTObj.MsgLevel >= 4)
							MainFrm.DTTObj.AddMsg(4, "", 616, "GetFromCompleteDNA", "cannot create base object " + d);
						return null;
					}
					if(!ris.Loaded() && !SkipLoad) ris.Init();
					DocMap.set_Object(new IDVariant(d), ris);
					DocList.add(ris);
				}
			}
	
			if (ris == null)
				Ancora = false;
		}
		return ris;
	}


	/**
	 * Builds a XMLNode containing all variations from a given maxid (only variation for domain LocalDomain)
	 * Returns the server id
	 */
	protected int GetServerVariations(XMLNode rn, String LocalDomain, XMLNode on, int from, int srvattid, IDVariant TS) throws SQLException, Exception {
		int maxid = from;
		// Take the actual maxid
		String sql = "select max(ID) from ZZ_SYNC where STATUS NOT IN ('0','1','2')";
		IDCachedRowSet RS = (IDCachedRowSet) DB.DBO().OpenRS(sql);
		if (RS.RecordCount() > 0) {
			RS.MoveFirst();
			maxid = RS.Get(1).intValue();
		}
	
		// Without FL_SYNCPARTNER nothing is sent, but maxid still advances.
		if (!TestSessionFlag(FL_SYNCPARTNER))
			return maxid;
	
		// Client data not found on our log table (resync)
		sql = "select ID from ZZ_SYNC where ID = " + from;
		RS = (IDCachedRowSet) DB.DBO().OpenRS(sql);
		if (RS.RecordCount() == 0) {
			ClassToResync.clear();
		}
	
		// A full download also continues when the client is part-way through a previous one
		// (lastdoc set) and has asked for no class resync.
		if (RS.RecordCount() == 0 || LastDocument.length() > 0 && ClassToResync.size() == 0) {
			rn.SetAttribute("resync", "yes");
			if (MainFrm.DTTObj.MsgLevel >= 4) {
				if (LastDocument.length() > 0)
					MainFrm.DTTObj.AddMsg(4, "", 620, "GetServerVariations", 
							"Continue complete resync from document "+LastDocument);
				else
					MainFrm.DTTObj.AddMsg(4, "", 620, "GetServerVariations",
							"Client maxID=" + from + " not found, perform full data download");
			}
			GetAllDocuments(rn, LocalDomain, TS);
			return maxid;
		}
	
		// Prepare the filter with the domain 
		IDVariant pattern = new IDVariant(LocalDomain);
		//Add specific escape character when looking for _ 
		IDVariant escape = new IDVariant();
		// The filter is a prefix match on the client domain, plus rows with no domain.
		// OnSyncFilter may rewrite it.
		IDL.LikeEscape(DB.DBaseType(), pattern, escape);
		pattern = new IDVariant(pattern.stringValue()+"%");		
		IDVariant filt = new IDVariant("DOCDOM like " + IDL.Quote(pattern) + escape.stringValue() + " or DOCDOM is null");
		MainFrm.OnSyncFilter(new IDVariant(LocalDomain), filt);
	
		// Give me everything from the client maxid
		
		String filt1 = " and STATUS NOT IN ('0','1','2')";
		if (PreCount) {
			sql = "select COUNT(*) from ZZ_SYNC where ID>" + from;
			sql += filt1;
			sql += " and (" + filt.stringValue() + ")";
		} else {
			sql = "select ID, DNA, STATUS, CONTENT from ZZ_SYNC where ID>" + from;
			sql += filt1;
			sql += " and (" + filt.stringValue() + ") order by ID";
			// One row beyond the limit is fetched. If that extra row exists, RS.EOF is still false
			// after the last allowed row, so Completed becomes false. Example: MaxDocuments 100
			// fetches up to 101 rows.
			if (MaxDocuments > 0)
				//+1 because I need to know if I have to update lastdoc or not
				DB.DBO().MaxRows = MaxDocuments + 1;
		}
		RS = (IDCachedRowSet) DB.DBO().OpenRS(sql);
		if (RS.RecordCount() > 0)
			RS.MoveFirst();
	
		if (PreCount) {
			TotalDocuments = RS.Get(1).intValue();
			// A precount leaves the resume point unchanged.
			return from;
		}
	
		if(MainFrm.DTTObj.MsgLevel >= 4)
			MainFrm.DTTObj.AddMsg(4, "", 621, "GetServerVariations", "Sending " + RS.RecordCount() + " variations to client");
		while (!RS.EOF()) {
	
			String id = RS.Get(1).stringValue();
			String dna = RS.Get(2).stringValue();
			String stt = RS.Get(3).stringValue();
			String cnt = RS.Get(4).stringValue();
	
			int attid = 0;
			try {
				attid = Integer.parseInt(id);
			} catch (NumberFormatException nfe) {
			}
	
			if(MainFrm.DTTObj.MsgLevel >= 4){
				MainFrm.DTTObj.AddMsg(4, "", 622, "GetServerVariations", "Send ID=" + id + ", ST=" + stt + ", dna=" + dna);
				MainFrm.DTTObj.AddMsgToken("", "Content", cnt);
			}
	
			// If the client sent the DNA, the map also holds its ss_ attributes, so Size() > 0
			// means "the client touched this document".
			IDMap changedattr = GetChangedAttr(dna, on);
	
			boolean ok = true;
	
			// The client deleted this document, so the server's change is not sent.
			if (ok && changedattr.ContainsKey(new IDVariant("do_deleted"))) {
					if(MainFrm.DTTObj.MsgLevel >= 4)
					MainFrm.DTTObj.AddMsg(4, "", 623, "GetServerVariations", "The client has deleted this document, cannot send data");
					ok = false;
			}
	
			// The server deleted a document the client changed, so the delete is not sent.
			if (ok && stt.equals("D") && changedattr.Size() > 0) {
					if(MainFrm.DTTObj.MsgLevel >= 4)
					MainFrm.DTTObj.AddMsg(4, "", 624, "GetServerVariations",
							"The client has updated this document, while here is deleted. Cannot send data");
					ok = false;
			}
	
			if (ok) {
				IDDocument doc = null;
				DOMDObj MD = null;
				IDDocument nativeDoc = null;
				// Native mode emits one <do> per class level that has a table, walking up BaseMD
				// from the most derived class. ss_dna then carries the table code instead of the
				// DNA.
				if (iNativeSync){
					doc = GetFromCompleteDNA(dna, new IDMap(), new LinkedList(), true, true);
					nativeDoc = doc;
					MD = doc.GetMD();
				}
				while (MD != null || !iNativeSync) {
					
					if (!iNativeSync || (iNativeSync && MD.DBCode != null)){
	
						boolean almostone = false;
						
						XMLNode xn = rn.AddNewElement("do");
						xn.SetAttribute("ss_id", id);
						if (iNativeSync)
							xn.SetAttribute("ss_dna", MD.DBCode);
						else
							xn.SetAttribute("ss_dna", dna);
		
						if (!cnt.equals("")) {
							XMLDoc dd = new XMLDoc();
							if(MainFrm.DTTObj.MsgLevel >= 4){
								if(!dd.LoadFromString(cnt) ){
									MainFrm.DTTObj.AddMsg(1, "", 628, "GetServerVariations", "Parse XML failed");
								}
							}else{
								dd.LoadFromString(cnt);
							}
							
							XMLNode cntnode = dd.GetNextNode();
							while (cntnode.HasNextAttribute()) {
								IDVariant n = new IDVariant();
								IDVariant v = new IDVariant();
								cntnode.GetNextAttribute(n, v);
		
								boolean oktosend = true;
								// Rows up to srvattid were logged before this request saved the
								// client's data. For those rows, any attribute the client also
								// sent is dropped, so the client's value wins. Rows above srvattid
								// were created while saving the client's own changes. For them an
								// attribute is sent only if its value differs from what the client
								// sent, so the client does not get its own changes echoed back.
								if (attid <= srvattid) {
									oktosend = !changedattr.ContainsKey(n);
								} else {
									oktosend = !v.equals(changedattr.get_Value(n));
									// An insert row becomes an update once the client has sent
									// data for the same DNA, because the client already holds that
									// document.
									if(stt.equals("I") && changedattr.Size() > 0){
										stt = "U";
									}
								}
		
								if (oktosend) {
									if(iNativeSync){
										//look for prop index
										String dbcode = n.stringValue();
										int propIdx=0;
										// Positional index used by native sync. Only properties
										// with a DBCode are numbered, and of those only the ones
										// past BaseProps or part of the PK. This numbering must
										// match the dbcodes list built in GetAllMD and the
										// numbering in GetAllDocument. Example: PK first, two
										// inherited non-PK properties, then an own property gives
										// the own property P2.
										for ( int i = 1 ; i <= MD.GetNumProp() ; i++) {
											DOMDProp pd = MD.GetProp( i );
											if((pd.DBCode != null && pd.DBCode.length() != 0)  && ( i > MD.BaseProps || pd.PK )){
												propIdx += 1;
												if (dbcode.equals(pd.ObjTag)){
													xn.SetAttribute("P"+Integer.toString(propIdx), v.stringValue());
													almostone = true;
													break;
												}
											}
										}
									}else{
										xn.SetAttribute(n.stringValue(), v.stringValue());
										almostone = true;
									}
								} else {
									if(MainFrm.DTTObj.MsgLevel >= 4)
										MainFrm.DTTObj.AddMsg(4, "", 625, "GetServerVariations", "Purging " + n.stringValue());
								}
							}
						}
						xn.SetAttribute("ss_stt", stt);
						// An insert or update left with no attributes is dropped entirely; a
						// delete is always kept.
						if (!almostone && (stt.equals("I") || stt.equals("U"))) {
							rn.RemoveNode(xn);
						}else if (iNativeSync){
							//finalize XMLNODE
							// put PK for a deleted/updated object
							if (stt.equals("D") || stt.equals("U")) {
								int propIdx=0;
								for ( int i = 1 ; i <= MD.GetNumProp() ; i++) {
									DOMDProp pd = MD.GetProp( i );
									if((pd.DBCode != null && pd.DBCode.length() != 0)  && ( i > MD.BaseProps || pd.PK )){
										propIdx += 1;
										if (pd.PK){
											xn.SetAttribute("P"+Integer.toString(propIdx), ValueToString(doc.GetPropByIndex(i)));
										}
									}
								}
							}
							// MDMap is keyed by the first comma part of the DNA.
							MDMap.put(nativeDoc.GetDNA().stringValue().split(",")[0], MD);
						}
					}
					if(iNativeSync){
						// go up one level on the class hierarchy
						MD = MD.BaseMD;
						if (MD != null){
							// The next level is a new instance of the Java superclass, bound to
							// the entry point of its package's component when the class has a
							// package.
							nativeDoc = (IDDocument)nativeDoc.getClass().getSuperclass().newInstance();
							WebEntryPoint w = null;
							
							if(Glb.ClassWithPackage(nativeDoc.getClass())){
								w = ((WebEntryPoint)doc.GetMainFrm()).GetCompFromNameSpace(nativeDoc.getClass().getPackage().getName());
							}else{
								w = MainFrm;
							}
							
							nativeDoc.SetMainFrm (w, w.getIMDB());
						}
					}else{
						break;
					}
				}
	
			}
			RS.MoveNext();			
			// The budget counts every log row read, including rows not sent because of conflicts.
			// When it runs out, maxid becomes the last row read, so the next request resumes after
			// it.
			if(MaxDocuments > 0){
				MaxDocuments -= 1;
				if (MaxDocuments == 0) {
					Completed = RS.EOF();
					maxid = attid;
					break;
				}
			}
		}
		return maxid;
	} // GetServerVariations
	
	
	/**
	 * Returns the attributes sent by the client for the document with the given DNA, 
	 * or only "do_deleted" if the client has deleted it
	 */
	protected IDMap GetChangedAttr(String dna, XMLNode org) {
		IDMap ris = new IDMap();
		
		// Reset is needed because the client's node list is scanned again for every server row.
		org.Reset();
		while (org.HasNextNode()) {
			XMLNode xn = org.GetNextNode();
			if (xn.GetAttribute("ss_dna").equals(dna)) {
				// A client delete replaces anything gathered for the same DNA and ends the search.
				if (xn.GetAttribute("ss_stt").equals("D")) {
					ris.Clear();
					ris.set_Value(new IDVariant("do_deleted"), IDVariant.TRUE);
					return ris;
				}
				while (xn.HasNextAttribute()) {
					IDVariant n = new IDVariant();
					IDVariant v = new IDVariant();
					xn.GetNextAttribute(n, v);
					
					ris.set_Value(n, v);
				}
			}
		}
	
		return ris;
	} // GetChangedAttr
	
	
	/**
	 * Fires a resync for all documents that have save problems
	 */
	protected void ResyncErrors(XMLNode rn) throws Exception {
		LinkedList DocList = new LinkedList();
	
		ListIterator ii = ErrList.listIterator();
		while (ii.hasNext()) {
			IDDocument Doc = (IDDocument) ii.next();
			// collect the documents in error
			MDOInit.GetDocErrorList(Doc, DocList);
		}
	
		// With FL_RESYNCPARTNER, failed documents are reloaded so the peer receives the stored
		// state.
		if (TestSessionFlag(FL_RESYNCPARTNER)) {
			// Complete resync of the ErrList: doc has to be reloaded from DB
			ii = DocList.listIterator();
			while (ii.hasNext()) {
				IDDocument Doc = (IDDocument) ii.next();
				
				Doc.set_Loaded(false); //!! reset loading flag
				Doc.LoadFromDB(0);
			}
		}
	
		ii = ConflictList.listIterator();
		while (ii.hasNext()) {
			IDDocument Doc = (IDDocument) ii.next();
			
			String dna = Doc.GetDNA().stringValue();
			
			ListIterator ls = ConflictPropList.listIterator();
			while (ls.hasNext()) {
				String s = (String) ls.next();
				if (s.startsWith(dna + "§§§")) {
					int idx = 0;
					try {
						idx = Integer.parseInt(s.substring(s.indexOf("§§§") + 3));
					} catch (NumberFormatException nfe) {
					}
					if (idx > 0)
						Doc.SetPropError(idx, "Already changed by another user");
				}
			}
	
			// A conflicted document is resent once, carrying the conflict errors.
			if (DocList.indexOf(Doc) == -1)
				DocList.add(Doc);
		}
	
		ResyncDocuments(rn, DocList, true);
	} // ResyncErrors
	
	
	/**
	 * Resyncs a list of documents 
	 */
	protected void ResyncDocuments(XMLNode rn, LinkedList DocList, boolean ShowErrors) throws Exception {
		ListIterator ii = DocList.listIterator();
		while (ii.hasNext()) {
			IDDocument Doc = (IDDocument) ii.next();
			GetAllDocument(rn, Doc, ShowErrors);
		}
	} // ResyncDocuments
	
	
	/**
	 * Gets all documents of classes to sync
	 */
	protected void GetAllDocuments(XMLNode rn, String LocalDomain, IDVariant TS) throws Exception {
		ListIterator ls = DocToSync.listIterator();
		while (ls.hasNext()) {
			String s = (String) ls.next();
			GetAllDocumentClass(rn, LocalDomain, s, TS);
			// The walk stops at the first class that hits the batch limit; lastdoc resumes it on
			// the next request.
			if (!Completed) // Resync incomplete, aborting!
				break;
		}
	} // GetAllDocuments
	
	
	/**
	 * Gets all documents of a given class to resync
	 */
	protected void GetAllDocumentClass(XMLNode rn, String LocalDomain, String sClass, IDVariant TS) throws Exception {
		StringTokenizer st = new StringTokenizer();
		
		// While resuming, classes other than the one named in LastDocument are skipped.
		if (LastDocument.length() > 0) {
			st.setString(new IDVariant(LastDocument));
			if(!st.hasNext()) return;
			String ClassName = st.next().toString();
			if(!ClassName.equals(sClass) && !ClassName.endsWith("$" + sClass)) return;
		}
		
		IDDocument ds = MainFrm.GetFromDNA(new IDVariant(sClass), true, 0);
		if (ds == null)
			return;
	
		String dna = ds.GetDNA().stringValue().replaceAll("\"","").replaceAll(",","");
		if (!(dna.equals(sClass) || dna.endsWith("$"+sClass)) && DocToSync.indexOf(dna) != -1 && rn.GetAttribute("resync").equals("yes")) {
			// Ok we're just here because a complete resync was needed, so we have all their stuff
			return;
		}
		
		IDCollection c = new IDCollection();
		if (MaxDocuments > 0 && !PreCount)
			//+1 because I need to know if I have to update lastdoc or not
			c.MaxRows = MaxDocuments + 1;
	
		DOMDObj md = ds.GetMD();
		
		IDConnection DBObj = md.DBObj;
		if(DBObj == null) DBObj = ds.GetDBObj(false);
		
		// Keyset continuation after LastDocument. Its first token is the class; the remaining
		// tokens are the key values of the last document sent, in the order the PK properties
		// appear in the metadata. Example: keys ID and DATA with last document (5, 3) give
		// wcpart[0] = "ID=5 and DATA>3" and wcpart[1] = "ID>5", hence the filter ((ID=5 and
		// DATA>3) or (ID>5)). The collection is sorted by the same keys, so the next batch starts
		// right after that document.
		int numkeys = st.Count().intValue() - 1;
		String[] wcpart = new String[(numkeys>0? numkeys : 0)];
		int	attpart = 0;
		for (int i=1; i<=md.GetNumProp(); i++) {
			DOMDProp mdp = md.GetProp(i);
			if (mdp.PK) {
				IDVariant dnapart = st.next();
				// convert the DNA part to the type of the property
				MDOInit.ConvertVariant(dnapart,mdp);		
				for (int j = 0; j < numkeys - attpart; j++) {
					if (wcpart[j] == null)
						wcpart[j] = "";
					else
						wcpart[j] += " and ";
					String mdpcode = ds.GetDBExpr(mdp.Index);
					if (mdpcode.length() == 0)
						mdpcode = (md.BaseMD!=null && md.DBCode != null ? md.DBCode+"." : "") + mdp.DBCode;
					// The last key of each group uses ">" and the keys before it use "=". The
					// groups shrink by one key for each later PK.
					wcpart[j] += mdpcode + (j < numkeys - attpart - 1 ? "=" : ">") + Glb.ToSql(dnapart, md.GetDBType(), DBObj);					
				}
				attpart += 1;
				c.SortBy(i);
			}
		}
	
		String wc = null;
		if (numkeys > 0) {
			// Creates a query like  (ID>5) or (ID=5 and DATA>3) or (ID=5 and DATA=3 and ATT>5)
			wc = "((" + wcpart[0] + ")";
			for (int i = 1; i < numkeys; i++) {
				wc += " or ";
				wc += "(" + wcpart[i] + ")";
			}
			wc += ")";
		}
		
		MainFrm.DTTObj.AddMsg(3, "", 626, "GetAllDocumentClass", "Firing event OnResyncClient for document " + sClass);
		IDVariant skip = new IDVariant(false);
		IDVariant numdoc1 = new IDVariant();
		
		ds.OnResyncClient(c, new IDVariant(LocalDomain), TS, skip, numdoc1);
		
		// Set again only if this class hits the batch limit.
		LastDocument = "";
	
		int numdoc = 0;
		// If OnResyncClient sets skip, it filled the collection itself and reports the count in
		// numdoc1.
		if (skip.isFalse()) {
			// wc continues from the last document sent
			numdoc = ds.LoadCollectionBE(c, true, 0, wc, PreCount);		
		} else {
			numdoc = numdoc1.intValue();
		}
		// A precount adds to the total and sends no documents.
		if(PreCount) {
			TotalDocuments += numdoc;
			return;
		}
		
		int tot = c.Count();
		MainFrm.DTTObj.AddMsg(3, "", 627, "GetAllDocumentClass", c.Count() + " documents found");
		
		ListIterator ii = c.GetLoopCollection().listIterator();
		while (ii.hasNext()) {
			IDDocument Doc = (IDDocument) ii.next();

			GetAllDocument(rn, Doc, false);
			tot -= 1;
			if (MaxDocuments > 0) {
				MaxDocuments -= 1;
				if (MaxDocuments == 0 && tot >= 0) {
					LastDocument = Doc.GetDNA().stringValue();
					Completed = false;
					return;
				}
			}
		}
	} // GetAllDocumentClass
	
	
	/**
	 * Gets all document info to send to the remote peer 
	 */
	protected void GetAllDocument(XMLNode rn, IDDocument Doc, boolean ShowErrors) throws Exception {
		DOMDObj MD = Doc.GetMD();
		IDDocument nativeDoc = Doc;
		
		while (MD != null) {
		
			if (!iNativeSync || (iNativeSync && MD.DBCode != null)){
				XMLNode xn = rn.AddNewElement("do");
				// ss_id "0" marks a full-resync entry for ProcessVariation.
				xn.SetAttribute("ss_id", "0"); // flag full sync
				if (iNativeSync)
					xn.SetAttribute("ss_dna", MD.DBCode);
				else
					xn.SetAttribute("ss_dna", GetCompleteDNA(Doc));
					
				if (Doc.Deleted())
					xn.SetAttribute("ss_stt", "D"); 
				else
					xn.SetAttribute("ss_stt", "I"); 
				
				if (iNativeSync)
					MDMap.put(nativeDoc.GetDNA().stringValue().split(",")[0], MD);
				
				BitArray ba=(BitArray)DontSyncMap.get_Object(new IDVariant(Doc.TypeName()));
				if (ba==null){
					// create the bitarray with all properties enabled
					DontSync(Doc, 0);
					// call getprop to fill the bitarray from the collection
					Doc.GetNamedPropertyValue("DO_DONTSYNC");
					// read it again
					ba=(BitArray)DontSyncMap.get_Object(new IDVariant(Doc.TypeName()));
				}
						
				int dummyPropCount = 0;
				for (int i = 1; i<=MD.GetNumProp(); i++) {
					IDVariant vatt = Doc.GetPropByIndex(i);
					DOMDProp pd = MD.GetProp(i);
					// In native mode, skipped properties are counted so "P" numbering stays dense.
					// Example: property 4 with 2 skipped before it is sent as P2.
					if( iNativeSync && ((pd.DBCode == null || pd.DBCode.length() == 0) || (i <= MD.BaseProps && !pd.PK)  )){
						dummyPropCount += 1;
					}else{
						if(ba==null || ba.get(i-1)){
							// When errors are shown without FL_RESYNCPARTNER, values are omitted
							// and only errors are sent.
							if (vatt.Type!=0 && (!ShowErrors || TestSessionFlag(FL_RESYNCPARTNER)) )
								xn.SetAttribute(  MD.FastResync? "P"+Integer.toString(i-dummyPropCount) : pd.ObjTag, Glb.HTMLEncode(ValueToString(vatt), false, false, true) );
							
							if (ShowErrors) {
								String s = Doc.GetPropError(i);
								if( s != null){
									// "1" means values plus errors and "2" means errors only.
									xn.SetAttribute("ss_err", TestSessionFlag(FL_RESYNCPARTNER) ? "1" : "2");
									xn.SetAttribute(pd.ObjTag + "_err", Glb.HTMLEncode(s));
								}
							}
						}
					}
				}
				
				if (ShowErrors) {
					LinkedList erl=new LinkedList();
					Doc.GetDocErrors(erl);
					if (erl.size()!=0){
						int c = 1;
						xn.SetAttribute("ss_err", TestSessionFlag(FL_RESYNCPARTNER) ? "1" : "2");
						ListIterator ii=erl.listIterator();
						while (ii.hasNext()) {
							String s=(String)ii.next();
							xn.SetAttribute("do_err" + c, s);
							c += 1;
						}
					}
				}
	
			}
			if(iNativeSync){
				MD = MD.BaseMD;
				if (MD != null){
					nativeDoc = (IDDocument)nativeDoc.getClass().getSuperclass().newInstance();
					WebEntryPoint w = null;
							
					if(Glb.ClassWithPackage(nativeDoc.getClass())){
						w = ((WebEntryPoint)Doc.GetMainFrm()).GetCompFromNameSpace(nativeDoc.getClass().getPackage().getName());
					}else{
						w = MainFrm;
					}
					
					nativeDoc.SetMainFrm (w, w.getIMDB());
				}
			}else{
				break;
			}
		}
	} // GetAllDocument
	
	
	/**
	 * Collects the documents shown in the open forms that match Doc
	 */
	protected IDCollection GetUIDocs(IDDocument Doc) throws Exception {
		IDCollection ris = new IDCollection();
	
		// Scans every open form's panels and root tree nodes for copies of the document.
		ListIterator lf=MainFrm.StackForm.listIterator();
		while (lf.hasNext()) {
			WebForm f=(WebForm)lf.next();
			for (int i=0; i<f.Frames.length; i++) {
				AFrame fr=(f.Frames[i]);
				if(fr!=null){
					WebFrame frc=fr.Content;
					if (frc != null) {
						if (frc instanceof IDPanel) {
							if (((IDPanel) frc).pCollection() != null) {
								ListIterator ii=((IDPanel) frc).pCollection().GetLoopCollection().listIterator();
								while (ii.hasNext()) {
									IDDocument Doc2 = (IDDocument) ii.next();
									SearchForDocs(ris, Doc2, Doc);
								}
							} else if (((IDPanel) frc).pDocument() != null) {
								SearchForDocs(ris, ((IDPanel) frc).pDocument(), Doc);
							}
						}
						
						if (frc instanceof ATree) {	
							ListIterator ii=((ATree) frc).Nodes.listIterator();
							while (ii.hasNext()) {
								ATreeNode tn=(ATreeNode)ii.next();
								if (tn.Doc != null && tn.Parent == null)
									SearchForDocs(ris, tn.Doc, Doc);
							}
						}
					}
				}
			}
		}
	
		return ris;
	} // GetUIDocs
	
	
	/** Search for documents in memory */
	protected boolean SearchForDocs(IDCollection c, IDDocument DocToSearch, IDDocument DocToFind) throws Exception {
		// A match needs the same type and DNA. Recursion goes only into collections whose child
		// type is the target type, and stops at the first match under each root.
		if (DocToSearch.TypeName().equals(DocToFind.TypeName()) && DocToSearch.GetDNA().stringValue().equals(DocToFind.GetDNA().stringValue())) {
			c.Add(DocToSearch, null, true, false);
			return true;
		}
	
		DOMDObj MD = DocToSearch.GetMD();
		for (int i = 1; i <= MD.GetNumColl(); i++) {
			DOMDColl mdc = MD.GetColl(i);
			if (mdc.ChildrenName.equals(DocToFind.TypeName())) {
				IDCollection c2 = DocToSearch.GetCollByIndex(i);
				ListIterator ii=c2.GetLoopCollection().listIterator();
				while (ii.hasNext()) {
					IDDocument chdoc=(IDDocument)ii.next();
					if (SearchForDocs(c, chdoc, DocToFind))
						return true;
				}
			}
		}
	
		return false;
	} // SearchForDocs
	
	
	/**
	 * Shows the document errors on all active panels
	 */
	protected void UpdatePanels() {
		ListIterator lf=MainFrm.StackForm.listIterator();
		while (lf.hasNext()) {
			WebForm f=(WebForm)lf.next();
			for (int i=0; i<f.Frames.length; i++) {
				AFrame fr=(f.Frames[i]);
				if(fr!=null){
					WebFrame frc = fr.Content;
					if(frc!=null){
						if (frc instanceof IDPanel && (((IDPanel) frc).pCollection() != null || ((IDPanel) frc).pDocument() != null)) {
							((IDPanel) frc).DumpDOErrors();
						}
					}
				}
			}
		}
	} // UpdatePanels	
	

	///////////////////////////////////////////////////////////////////////////
	//	Query Functions
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Executes a custom filter query (no parameters) and returns a cached recordset.
	 * @param Command a SQL string containing the SQL command to execute. Usually this is a select command, but it could also be an insert or another DML operation.
	 * @return a {@link IDCachedRowSet} object.
	 * @throws Exception if the request fails.
	 */
	public IDCachedRowSet Query(IDVariant Command) throws Exception {
			return Query(Command, null);
	}
	
	/**
	 * Executes a custom filter query (with parameters) and returns a cached recordset. 
	 * 	 Use the {@linkplain #Query(IDVariant) Query(IDVariant Command)} method to execute a query without parameters.
	 * @param Command a SQL string containing the SQL command to execute. Usually this is a select command, but it could also be an insert or another DML operation.
	 * @param Params an IDArray object containing the parameters, in the order in which they appear in the Command parameter; can be null. 
	 * @return a {@link IDCachedRowSet} object filled with query results.
	 * @throws Exception if the request fails. 
	 */
	public IDCachedRowSet Query(IDVariant Command, IDArray Params) throws Exception {
			
			// Returns null when the server is unreachable, cancels or reports an error.
			if (!CheckSyncServer())
				return null;
			
			IDCachedRowSet rs = new IDCachedRowSet();
			
			StringBuffer sb = new StringBuffer();
			sb.append("<qry username=\"" + Glb.HTMLEncode(ClientUsername) + "\" ");
			sb.append("password=\"" + Glb.HTMLEncode(ClientPassword) + "\" ");
			sb.append("cmd=\"" + Glb.HTMLEncode(Command.stringValue()) + "\">");
			if (Params != null) {
				ListIterator li = Params.GetNative().listIterator();
				while (li.hasNext()) {
					IDVariant v=(IDVariant)li.next();
					sb.append("<par val=\"" + Glb.HTMLEncode(v.stringValue()) + "\"/>");
				}
			}
			sb.append("</qry>");
			
			IDMap postdata = new IDMap();
			postdata.set_Value(new IDVariant("SYNCDATA"), new IDVariant(sb.toString()));
			postdata.set_Value(new IDVariant("WCI"), new IDVariant("SYNC"));
			
			postdata.set_Value(new IDVariant("FTR"), new IDVariant(ResponseFormat));
			postdata.set_Value(new IDVariant("ID_RESPONSETYPE"), new IDVariant("TEXT"));
			
			if(ConnectionTimeout > 0)
				postdata.set_Value(new IDVariant("ID_TIMEOUT"), new IDVariant(ConnectionTimeout));

			Date startHttpRequest = new Date();
			IDVariant ris = IDL.HttpRequest(MainFrm, new IDVariant(ServerURL), postdata);			
			Date endHttpRequest = new Date();

			MainFrm.DTTObj.AddMsg(3, "", 604, "SyncService.Query", "Received " + ris.stringValue().length() + " bytes from server");
			
			
			if (ris.stringValue().length() < 20000 && MainFrm.DTTObj.MsgLevel >= 4) {
				MainFrm.DTTObj.AddMsgToken("", "Content", ris.stringValue());
			}

			// since the request is a text one, the ris produced by HTTPRequest is a text string.
			if (ResponseFormat != 0 && ris.stringValue().startsWith("<")){
				// plain XML answer: the response is not compressed
				ResponseFormat = 0;
			}

			XMLDoc xd = new XMLDoc();
			if(!xd.LoadFromString(ris.stringValue(), ResponseFormat) ){
				MainFrm.DTTObj.AddMsg(1, "", 628, "SyncService.Query", "Parse XML failed");
			}		
			XMLNode xn = xd.GetRootNode();
			
			if (xn != null && xn.Name().equals("qry")) {
				UpdateElapdedTimes(xn, (int)(endHttpRequest.getTime() - startHttpRequest.getTime()));
				if( !CheckResponse(xn, "SyncService.Query")){
					return null;
				}
				// The decoding must match the server's Format: 0 sends an HTML-encoded XML
				// attribute "rs", and any other value sends child nodes.
				if (ResponseFormat==0){
					rs.LoadFromXML(Glb.HTMLDecode(xn.GetAttribute("rs"), true), true);
				}else {
					rs.LoadFromXMLNode(xn);
				}
			}
			
			//Tracing
			
			MainFrm.DTTObj.AddQuery("SyncService.Query", "Query: " + Command.stringValue(), "SyncService.Query", 1536, Command.toString());
			MainFrm.DTTObj.AddDBDataSource(rs, new StringBuffer(Command.toString()));
			MainFrm.DTTObj.EndQuery("SyncService.Query");

			return rs;
			
	} // Query
	
	
	/**
	 * Server-Side
	 * Executes a query coming from the client: fires the SyncQuery event
	 */
	protected void ExecQuery(XMLNode ris, XMLNode rn, IDVariant ClientDomain, int Format){
		
		IDCachedRowSet rs = new IDCachedRowSet();
		IDVariant cmd = new IDVariant(rn.GetAttribute("cmd"));
		IDArray par = new IDArray();
		
		while (rn.HasNextNode()) {
			XMLNode xn = rn.GetNextNode();
			if (xn.Name().equals("par")) {
				par.add_Value(new IDVariant(xn.GetAttribute("val")));
			}
		}
		
		// The command is not run here; OnSyncQuery decides what fills rs.
		MainFrm.OnSyncQuery(cmd, par, ClientDomain, rs);
		
		// conversion of resultset into xmlnode
		if (Format==0){
			ris.SetAttribute("rs", Glb.HTMLEncode(rs.SaveToXML(true)));
		}else{
			try{
			rs.SaveToXMLNode(ris);
			}catch(SQLException se){
				
			}
		}
		
	} // ExecQuery
	
	///////////////////////////////////////////////////////////////////////////
	//	Synchronize Functions
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Synchronizes a document instance and its children documents.
	 * @param Doc document instance to synchronize.
	 * @return true if the synchronization succeeds; false otherwise.
	 * @throws Exception if the request fails.
	 */
	public boolean SyncDocument(IDDocument Doc) throws Exception {
			return SyncDocument(Doc, 9999);
		}
	
	/**
	 * Synchronizes a collection of document instances.
	 * @param Coll collection to synchronize (also synchronizes any children documents).
	 * @return true if the synchronization succeeds; false otherwise.
	 * @throws Exception if the request fails.
	 */
	public boolean SyncCollection(IDCollection Coll) throws Exception {
			return SyncCollection(Coll, 9999);
		}
	
	/**
	 * Synchronizes a document instance up to the given number of levels of children.
	 * @param Doc document instance to synchronize.
	 * @param NumLevel number of levels to sync, from 0 to 9999. 
	 * @return true if the synchronization succeeds; false otherwise.
	 * @throws Exception if the request fails.
	 */
	public boolean SyncDocument(IDDocument Doc, int NumLevel) throws Exception {
		IDCollection coll = new IDCollection();
		coll.Add(Doc, null, true, false);
		return SyncCollection(coll, NumLevel);
	}
	
	/**
	 * Synchronizes a collection of document instances.
	 * @param Coll collection to synchronize.
	 * @param NumLevel specifies the number of levels to sync, from 0 to 9999. 
	 * @return true if the synchronization succeeds; false otherwise.
	 * @throws Exception if the request fails.
	 */
	public boolean SyncCollection(IDCollection Coll, int NumLevel) throws Exception {
		
		if (!CheckSyncServer())
			return false;
		
		StringBuffer sb = new StringBuffer();
		sb.append("<sc username=\"" + Glb.HTMLEncode(ClientUsername) + "\" ");
		sb.append("password=\"" + Glb.HTMLEncode(ClientPassword) + "\" ");
		sb.append("numlev=\"" + NumLevel + "\">");
		
		ListIterator li = Coll.GetLoopCollection().listIterator();
		while (li.hasNext()) {
			IDDocument Doc = (IDDocument)li.next();
			sb.append("<do dna=\"" + Glb.HTMLEncode(Doc.GetDNA()) + "\"/>");
		}
			
		sb.append("</sc>");
		
		IDMap postdata = new IDMap();
		postdata.set_Value(new IDVariant("SYNCDATA"), new IDVariant(sb.toString()));
		postdata.set_Value(new IDVariant("WCI"), new IDVariant("SYNC"));
		
		postdata.set_Value(new IDVariant("FTR"), new IDVariant(ResponseFormat));
		postdata.set_Value(new IDVariant("ID_RESPONSETYPE"), new IDVariant("TEXT"));
		
		if(ConnectionTimeout > 0)
			postdata.set_Value(new IDVariant("ID_TIMEOUT"), new IDVariant(ConnectionTimeout));
		
		Date startHttpRequest = new Date();
		IDVariant ris = IDL.HttpRequest(MainFrm, new IDVariant(ServerURL), postdata);
		Date endHttpRequest = new Date();
		
		MainFrm.DTTObj.AddMsg(3, "", 604, "SyncCollection", "Received " + ris.stringValue().length() + " bytes from server");
	
		if (ris.stringValue().length() < 20000 && MainFrm.DTTObj.MsgLevel >= 4) {
			MainFrm.DTTObj.AddMsgToken("", "Content", ris.stringValue());
		}
		
		// since the request is a text one, the ris produced by HTTPRequest is a text string.
		if (ResponseFormat != 0 && ris.stringValue().startsWith("<")){
			// plain XML answer: the response is not compressed
			ResponseFormat = 0;
		}
		
		XMLDoc xd = new XMLDoc();
		if(!xd.LoadFromString(ris.stringValue(), ResponseFormat) ){
			MainFrm.DTTObj.AddMsg(1, "", 628, "SyncCollection", "Parse XML failed");
		}
		XMLNode xn = xd.GetRootNode();
		
		if (xn != null && xn.Name().equals("sc")) {
			UpdateElapdedTimes(xn, (int)(endHttpRequest.getTime() - startHttpRequest.getTime()));
			
			if( !CheckResponse(xn, "SyncCollection")){
				return false;
			}
			
			while (xn.HasNextNode()) {
				XMLNode xdo = xn.GetNextNode();
				if (xdo.Name().equals("do")) {
					String dna = xdo.GetAttribute("dna");
					// Documents are matched to replies by DNA; documents without a reply are left
					// unchanged.
					li = Coll.GetLoopCollection().listIterator();
					while (li.hasNext()) {
						IDDocument Doc = (IDDocument)li.next();
						if (Doc.GetDNA().stringValue().equals(dna)) {
							Doc.LoadFromXML(Glb.HTMLDecode(xdo.GetAttribute("cnt"), true), false);
							break;
						}
					}
				}
			}
		}
		
		return true;
	} // SyncCollection
	
	
	/** Server-Side
	 * Manages synchronization of document coming from the client (SyncCollection request code) */
	protected void ExecSyncCollection(XMLNode ris, XMLNode rn, IDVariant ClientDomain) {
		int numlev = 0;
		try {
			numlev = Integer.parseInt(rn.GetAttribute("numlev"));
		} catch (NumberFormatException nfe) {
		}
	
		while (rn.HasNextNode()) {
			XMLNode xn = rn.GetNextNode();
			if (xn.Name().equals("do")) {
				String dna = xn.GetAttribute("dna");
				IDDocument Doc = MainFrm.GetFromDNA(new IDVariant(dna), false, numlev);
				if (Doc != null && VerifyDocDomain(Doc, ClientDomain.stringValue())) {
					// A document that could not be loaded is returned as deleted.
					if (!Doc.Loaded()) {
						Doc.set_Deleted(true);
					}
					XMLNode rdo = ris.AddNewElement("do");
					rdo.SetAttribute("dna", dna);
					try {
						rdo.SetAttribute("cnt", Glb.HTMLEncode(Doc.SaveToXML(false)));
					} catch (Exception e) {
					}
				}
			}
		}
	} // ExecSyncCollection
	
	///////////////////////////////////////////////////////////////////////////
	//	Lock Functions
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Release lock of specified document.
	 * @param Doc document on which to release the lock.
	 * @return true if the lock is released successfully; false otherwise.
	 * @throws Exception if the request fails.
	 */
	public boolean ReleaseLock(IDDocument Doc) throws Exception {
		// The release passes a throwaway ErrMsg.
		return GetLock(Doc, new IDVariant(), false);
	}
	
	/**
	 * Acquires a lock on a document and returns True if the lock can be taken; returns False if the record is already locked.
	 * @param Doc document on which to acquire the lock.
	 * @param ErrMsg a string containing the error message produced server-side
	 * @return true if the lock can be taken; false otherwise.
	 * @throws Exception if the request fails.
	 */
	public boolean GetLock(IDDocument Doc, IDVariant ErrMsg) throws Exception {
		return GetLock(Doc, ErrMsg, true);
	}
	
	/**
	 * Acquires a lock on a document and returns True if the lock can be taken; returns False if the record is already locked.
	 * @param Doc document on which to acquire the lock.
	 * @return true if the lock can be taken; false otherwise.
	 * @throws Exception if the request fails.
	 */
	public boolean GetLock(IDDocument Doc) throws Exception {
		return GetLock(Doc, new IDVariant(), true);
	}
	
	/**
	 * Get or release a lock on a document
	 * @param Doc document on which to act.
	 * @param flGet true to get lock, false to release.
	 * @param ErrMsg a string containing the error message produced server-side (only with flGet true).
	 * @return true if the lock can be get or released; false otherwise.
	 * @throws Exception if the request fails.
	 */
	public boolean GetLock(IDDocument Doc, IDVariant ErrMsg, boolean flGet) throws Exception {
		
		if (!CheckSyncServer())
			return false;
		
		boolean ok = false;
		
		StringBuffer sb = new StringBuffer();
		sb.append("<gl username=\"" + Glb.HTMLEncode(ClientUsername) + "\" ");
		sb.append("password=\"" + Glb.HTMLEncode(ClientPassword) + "\" ");
		sb.append("get=\"" + (flGet ? "1" : "0") + "\" ");
		sb.append("dna=\"" + Glb.HTMLEncode(Doc.GetDNA()) + "\">");
		sb.append("</gl>");
		
		IDMap postdata = new IDMap();
		postdata.set_Value(new IDVariant("SYNCDATA"), new IDVariant(sb.toString()));
		postdata.set_Value(new IDVariant("WCI"), new IDVariant("SYNC"));
		
		postdata.set_Value(new IDVariant("FTR"), new IDVariant(ResponseFormat));
		postdata.set_Value(new IDVariant("ID_RESPONSETYPE"), new IDVariant("TEXT"));

		if(ConnectionTimeout > 0)
			postdata.set_Value(new IDVariant("ID_TIMEOUT"), new IDVariant(ConnectionTimeout));
		
		Date startHttpRequest = new Date();
		IDVariant ris = IDL.HttpRequest(MainFrm, new IDVariant(ServerURL), postdata);
		Date endHttpRequest = new Date();
		
		MainFrm.DTTObj.AddMsg(3, "", 604, "GetLock", "Received " + ris.stringValue().length() + " bytes from server");
	
		if (ris.stringValue().length() < 20000 && MainFrm.DTTObj.MsgLevel >= 4) {
			MainFrm.DTTObj.AddMsgToken("","Content", ris.stringValue());
		}
		
		// since the request is a text one, the ris produced by HTTPRequest is a text string.
		if (ResponseFormat != 0){
			if( ris.stringValue().startsWith("<")){
				// plain XML answer: the response is not compressed
				ResponseFormat = 0;
			}
		}
					
		XMLDoc xd = new XMLDoc();
		if(!xd.LoadFromString(ris.stringValue(), ResponseFormat) ){
			MainFrm.DTTObj.AddMsg(1, "", 628, "GetLock", "Parse XML failed");
		}		
		XMLNode xn = xd.GetRootNode();
		
		if (xn != null && xn.Name().equals("gl")) {
			UpdateElapdedTimes(xn, (int)(endHttpRequest.getTime() - startHttpRequest.getTime()));
			if( !CheckResponse(xn, "GetLock")){
				return false;
			}
			ok = xn.GetAttribute("ris").equals("1");
			ErrMsg.set(new IDVariant(Glb.HTMLDecode(xn.GetAttribute("err"), true)));
		}
	
		return ok;
	} // GetLock
	
	
	/** Server-Side
	 * Manages the locks on the document inside the request loop */
	protected void ExecGetLock(XMLNode ris, XMLNode rn, IDVariant ClientDomain) {
		
		String dna = rn.GetAttribute("dna");
		IDDocument Doc = MainFrm.GetFromDNA(new IDVariant(dna), false, 0);
		
		// "0" is the answer for a document that is not found or lies outside the domain.
		ris.SetAttribute("ris", "0");
		
		if (Doc != null && VerifyDocDomain(Doc, ClientDomain.stringValue())) {
			
			if (rn.GetAttribute("get").equals("1")) {
				
				IDVariant LockInfo = new IDVariant();
				
				boolean ok = Doc.GetLock(9999, "", LockInfo);
				
				ris.SetAttribute("ris", ok ? "1" : "0");
				ris.SetAttribute("err", Glb.HTMLEncode(LockInfo.stringValue()));
				
				Doc.set_Locked(false);
			
			} else {
				
				boolean ok = Doc.ReleaseLock(9999);
				
				ris.SetAttribute("ris", ok ? "1" : "0");
				
			}
		
		}
		
	} // ExecGetLock
	
	
	//-------------------------------------------------------------------------------
	// Common Code
	//-------------------------------------------------------------------------------
	
	
	/** returns true if the doc has the same domain as in the client
	 * @param doc
	 * @param ClientDomain
	 * @return */
	protected boolean VerifyDocDomain(IDDocument doc, String ClientDomain) {
		IDDocument d = doc;
		// An empty client domain accepts everything. Otherwise the nearest document with a domain
		// decides, by prefix; e.g. "EU" accepts "EU-IT". No domain anywhere also accepts.
		while (d != null && !ClientDomain.equals("")) {
			String dd = GetDomain(d).stringValue();
			if (dd.equals("")) {
				d = d.Parent();
				continue;
			}
			if (!dd.startsWith(ClientDomain)) {
				MainFrm.DTTObj.AddMsg(1, "", 610, "VerifyDocDomain", doc.GetName(1)+": client domain " + ClientDomain + " cannot be match with document domain " + dd
						+ ". The document won't be processed");
				return false;
			}
			break;
		}
		return true;
	} // VerifyDocDomain
	
	/**
	 * Append the extra class to sync of the current service object to the destination service object.
	 */
	public void AppendTo(SyncService Dest) {
		ListIterator ls = DocToSync.listIterator();
		while (ls.hasNext()) {
			String s = (String) ls.next();
			// Names are qualified as namespace$class for the destination service.
			Dest.AddDocToSync(MainFrm.CompNameSpace + "$" + s);
		}
	} // AppendTo
	
	/** Deletes the variations older than MaxAge days */
	public void DeleteOldVariations() throws Exception {
			// MaxAge 0 or less keeps everything. ID>1 always spares the control row.
			if (MaxAge <= 0)
				return;
			IDVariant d = IDL.Sub(IDL.Now(), new IDVariant(MaxAge));
			String sql = "delete from ZZ_SYNC where ID>1 and TS<" + Glb.ToSql(d, DB.DBaseType(), DB.DBO());
			DB.DBO().Execute(sql);
		} // DeleteOldVariations
	
	
	/** Usefull to convert a variant into a string for a XML structure */
	private String ValueToString(IDVariant v) {
			// Type 0 (null) becomes NULL_Marker, and type 3 becomes a date formatted to whole
			// seconds with no zone.
			switch (v.Type) {
				case 0:
					return NULL_Marker;
				case 3:
					SimpleDateFormat f = new SimpleDateFormat();
					f.applyPattern("yyyy-MM-dd HH:mm:ss");
					return f.format(v.dateValue());
				default:
					return v.stringValue();
				}
		} // ValueToString
	
	
	/**
	 * Checks if there is an established connection to the remote server. 
	 * @return true if the remote server is reachable; false otherwise.
	 */
	public boolean CheckSyncServer() {
			if (ServerURL.length() == 0) {
				MainFrm.DTTObj.AddMsg(1, "", 629, "CheckSyncServer", "No sync server specified");
				return false;
			}
			// The reachability probe runs only inside the shell and only when CheckServer, in
			// seconds, is positive.
			if (MainFrm.ShellObject!=null && MainFrm.ShellObject.IsInsideShell() && CheckServer > 0) {
				
				if( ! MainFrm.ShellObject.IsServerReachable(new IDVariant(ServerURL),new IDVariant(CheckServer)) ){
					MainFrm.DTTObj.AddMsg(1, "", 629, "CheckSyncServer", "Sync server " + ServerURL + " was not reached in "+CheckServer+" seconds");
					return false;
				}
			}
			return true;
		} // CheckSyncServer

	/**
	 * Sets the database for RTC.
	 * @param AppGUID string of the 16-byte (128-bit) globally unique identifier(GUID) format appId
	 * @param RtcDB IDBObject that contains RTC data related to the appId
	 */
	public void SetRTCDB(String AppGUID, IDBObject RtcDB) {
		// Keys are uppercased here and in ExecSyncRTC, so the GUID's case does not matter.
		RTCDB.put(AppGUID.toUpperCase(), RtcDB);
	}

	/** 
	 * Returns the hash-value that represents the content of a RTC.
	 * @return an empty value.
	 * @see #GetHash(boolean)
	 */
	public IDVariant GetHash() {
			return GetHash(false);
	}

	/**
	 * Returns the hash-value that represents the content of a RTC.
	 * @param recalc
	 * 	selector if the hash should be re-calculated or the cached value is returned.
	 * @return
	 * 	an empty value.
	 */
	public IDVariant GetHash(boolean recalc) {
		return new IDVariant();
	}
	
	/**
	 * Returns the timestamp-value that represents the content of a RTC.
	 * @return
	 * 	an empty value.
	 */
	public IDVariant GetTimestamp() {
			return GetTimestamp(false);
	}

	/**
	 * Returns the timestamp-value that represents the content of a RTC.
	 * @param recalc
	 * 	selector if the timestamp should be re-calculated or the cached value is returned.
	 * @return
	 * 	an empty value.
	 */
	public IDVariant GetTimestamp(boolean recalc) {
		return new IDVariant();
	}
	
	/* RTC Sync */
	void ExecSyncRTC(XMLNode ris, XMLNode rn, int Format) {
		
		IDVariant appGUID = new IDVariant (rn.GetAttribute("app"));
		IDVariant language = new IDVariant (rn.GetAttribute("lang"));
		IDVariant groupID = new IDVariant (rn.GetAttribute("gid"));
		IDVariant userID = new IDVariant (rn.GetAttribute("uid"));
		IDVariant rtcHash = new IDVariant (rn.GetAttribute("hash"));
		
		IDBObject rtcDB = (IDBObject) RTCDB.get(appGUID.stringValue().toUpperCase());
		if(rtcDB == null) {
			MainFrm.DTTObj.AddMsg(1, "", 600, "ExecSyncRTC","Can't locate DB for application " + appGUID.stringValue());
			return;
		}

		ArrayList RTCtables = new ArrayList();
		RTCtables.add("Applications");
		RTCtables.add("Books");
		RTCtables.add("ButtonBars");
		RTCtables.add("CmdSets");
		RTCtables.add("Commands");
		RTCtables.add("Constants");
		RTCtables.add("Enums");
		RTCtables.add("ErrorMessages");
		RTCtables.add("Forms");
		RTCtables.add("Graphs");
		RTCtables.add("Indicators");
		RTCtables.add("PanelFields");
		RTCtables.add("PanelGroups");
		RTCtables.add("Panels");
		RTCtables.add("Reports");
		RTCtables.add("RoleItems");
		RTCtables.add("Roles");
		RTCtables.add("RptBoxes");
		RTCtables.add("RptSpans");
		RTCtables.add("Sections");
		RTCtables.add("SubForm");
		RTCtables.add("Tabbeds");
		RTCtables.add("TemplatePages");
		RTCtables.add("Timers");
		RTCtables.add("TreeItems");
		RTCtables.add("Trees");
		RTCtables.add("VStyles");
	
		try {
			for(int i=0; i<RTCtables.size(); i++)	{
				String table = (String) RTCtables.get(i);
				IDCachedRowSet rs = new IDCachedRowSet();
				String cmd ="";
				// ErrorMessages reads only the user table. Every other table is read from the base
				// table left-joined to the user table.
				if (!table.equals("ErrorMessages")){	
					
					switch( Glb.ClassDB(MainFrm.RTCObj.DB.DBType)){
					case 3590:
						cmd = "select U.*, O.RTC_Form from RTC_"+table+" O, RTCU_"+table+" U where O.RTC_Guid = U.RTC_Guid(+) and ";
						break;
					case 65:
						cmd = "select U.*, O.RTC_Form from RTC_"+table+" O left join RTCU_"+table+" U on O.RTC_Guid = U.RTC_Guid where ";
						break;
					default:
						cmd = "select U.*, O.RTC_Form from RTC_"+table+" O left outer join RTCU_"+table+" U on O.RTC_Guid = U.RTC_Guid where ";
					}
					
					if(table.equals("PanelFields")) {
						String expr = "";
						switch( Glb.ClassDB(MainFrm.RTCObj.DB.DBType)){
							case 3590:
								expr = "CASE WHEN O.RTC_MaxAutoShow = -1 THEN -1 ELSE to_number(NULL) END";
								break;
							case 65:
								expr = "IIF (O.RTC_MaxAutoShow = -1, -1, NULL)";
								break;
							default:
								expr = "CASE WHEN O.RTC_MaxAutoShow = -1 THEN -1 ELSE NULL END";
						}
						// The first 12 characters are "select U.*, ", so the expression lands
						// right after them, giving "select U.*, <expr> as RTC_StaticWithTitle,
						// O.RTC_Form from ...".
						cmd = cmd.substring(0, 12) + expr + " as RTC_StaticWithTitle, " + cmd.substring(12);
					}
					else if(table.equals("Constants")) {
						// Each Constants field takes the user value and falls back to the base
						// one, e.g. "COALESCE(U.RTC_Name, O.RTC_Name) as RTC_Name, ".
						cmd = "select U.RTC_Guid, U.RTC_Language, U.RTC_Group, U.RTC_User, ";
						String nullv;
						switch( Glb.ClassDB(MainFrm.RTCObj.DB.DBType)){
						case 3590:
							nullv = "NVL($1, $2)";
							break;
						case 65:
							nullv = "IIF(ISNULL($1), $2 ,$1)";
							break;
						case 408:
							nullv = "ISNULL($1, $2)";
							break;
						case 32:
							nullv = "{fn IFNULL($1,$2) }";
							break;
						default:
							nullv = "COALESCE($1, $2)";
						}
						String[] fields = {"RTC_Name","RTC_Description","RTC_Length","RTC_Value","RTC_Scale","RTC_Icon","RTC_Parent","RTC_Sequence","RTC_IsNull","RTC_DataType","RTC_VStyle"};
						for(int j=0; j<fields.length; j++) {
							String fld = fields[j];
							cmd += nullv.replaceAll("\\$1", "U."+fld).replaceAll("\\$2", "O."+fld) + " as " + fld + ", ";
						}
						cmd += "O.RTC_Name as RTC_Name2, ";
						switch( Glb.ClassDB(MainFrm.RTCObj.DB.DBType)){
						case 3590:
							cmd += "O.RTC_Form from RTC_"+table+" O, RTCU_"+table+" U where O.RTC_Guid = U.RTC_Guid(+) and ";
							break;
						case 65:
							cmd += "O.RTC_Form from RTC_"+table+" O left join RTCU_"+table+" U on O.RTC_Guid = U.RTC_Guid where ";
							break;
						default:
							cmd += "O.RTC_Form from RTC_"+table+" O left outer join RTCU_"+table+" U on O.RTC_Guid = U.RTC_Guid where ";
						}
					}
										
					// Because the filter is on user columns, base rows with no matching user row
					// are not returned.
					cmd += "U.RTC_Language = "+IDL.Quote(language)+" and U.RTC_Group = "+groupID.intValue()+" and U.RTC_User = "+userID.intValue();
					if(table.equals("Applications"))
						cmd += " and O.RTC_Form = "+IDL.Quote(appGUID);					
					else if (table.equals("Constants"))
						cmd += " and (O.RTC_Form = "+IDL.Quote(appGUID)+" or O.RTC_Form is NULL)";
					cmd += " order by U.RTC_Parent, U.RTC_Sequence";
				} else {
					cmd = "select U.* from RTCU_"+table+" U where U.RTC_Language = "+IDL.Quote(language)+" and U.RTC_Group = "+groupID.intValue()+" and U.RTC_User = "+userID.intValue();
				}
				rs.setCommand(cmd);
				rs.execute(null, rtcDB.DBO());
				XMLNode el=ris.AddNewElement("RTCU_"+table);
				if (Format==0){
					el.SetAttribute("rs", Glb.HTMLEncode(rs.SaveToXML(true)));
				}else{
					rs.SaveToXMLNode(el);
				}
			}
		}catch (Exception e) {
			MainFrm.DTTObj.AddException("", "SyncService::ExecSyncRTC", "Error while loading RTC data", e);
		}
		// The connection is closed even after a load error.
		rtcDB.CloseConnection(false);
		
		//produce hash to compare with hash coming from client
		String currHash = "";
		try {
			currHash = MainFrm.CalculateETag(ris.SaveToString().getBytes());
		}
		catch (Exception e) {}
		currHash = currHash.substring(1, currHash.length()-1);

		//produce a node with hash for compare message
		if (currHash.compareToIgnoreCase(rtcHash.stringValue()) == 0){
			//remove all nodes then send only variation about hash value
			while (ris.HasNextNode()){
				// When the hash matches the client's, every table node is removed and only the
				// empty reply is sent.
				ris.RemoveNode(ris.GetNextNode());
			}
		}
		else{
			// A different hash is sent back uppercased; the comparison above ignores case.
			ris.SetAttribute("hash",currHash.toUpperCase());
		}
	} // ExecSyncRTC


	private boolean CheckResponse(XMLNode rootNode, String functName) {
		String cancel = rootNode.GetAttribute("canceled");
		if(cancel != null && cancel.equals("yes")) {
			MainFrm.DTTObj.AddMsg(2, "", 605, functName, "Synchronization canceled by the server");
			return false;
		}
		
		String error = rootNode.GetAttribute("error");
		if(error != null && error.length() > 0) {			
			MainFrm.DTTObj.AddMsg(1, "", 605, functName, "Synchronization failed with error: " + Glb.HTMLDecode(error,true));
			return false;
		}
		return true;
	} // CheckResponse

	
	/**
	 * Server-Side
	 * Return to client metadata information about the synced classes
	 * @param rn root node
	 */
	protected void GetAllMD(XMLNode rn) {
		// Each md node is inserted before the previous one, so all md nodes sit at the top ahead
		// of the <do> nodes, in reverse iteration order.
		Node placeNode = rn.GetNode().getFirstChild();
		for (String dna : MDMap.keySet() ) {
			DOMDObj MD = MDMap.get(dna);
			//we want to stored in reverse order
			XMLNode xn = rn.AddNewElement("md");
			rn.GetNode().insertBefore(xn.GetNode(), placeNode);
			placeNode = xn.GetNode();

			xn.SetAttribute("table", MD.DBCode);
			String pk = "";
			String dbcodes = "";
			String types = "";
			int propIdx=0;
			for ( int i = 1 ; i <= MD.GetNumProp() ; i++) {
				DOMDProp pd = MD.GetProp( i );
				if( ( pd.DBCode != null && pd.DBCode.length() != 0 ) && ( i > MD.BaseProps || pd.PK )){
					propIdx += 1;
					
					if (pd.PK){
						// PK positions use the same numbering as the "P" attributes, e.g. pk "1"
						// with dbcodes "ID,NAME".
						pk += (pk.length() > 0 ? "," : "") + propIdx;
					}
					dbcodes += (dbcodes.length() > 0 ? "," : "") + pd.DBCode;
					types += (types.length() > 0 ? "," : "") +  Glb.ClassDT(pd.DataType);
				}
			}
			
			xn.SetAttribute("pk", pk);
			xn.SetAttribute("dbcodes", dbcodes);
			xn.SetAttribute("types", types);
			xn.SetAttribute("dna", dna);
		}
	} // GetAllMD
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	//							Client functions							 	
	///////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Tell the WebEntryPoint that the synchronization has ended.
	 * @param Success true if the synchronization succeeded.
	 * @param ResetSchemaCache Set to true to have the WebEntryPoint clear its schema cache.
	 * @param TablesChanged Native synchronization only. Pass an IDArray containing all the tables actually changed by the sync session.
	 */
	public void EndSynchronization(boolean Success, boolean ResetSchemaCache, IDArray TablesChanged) {
		EndSynchronization(Success, ResetSchemaCache, TablesChanged, -1, -1);
	}

	/**
	 * Tell the WebEntryPoint that the synchronization has ended.
	 * @param Success true if the synchronization succeeded.
	 * @param ResetSchemaCache Set to true to have the WebEntryPoint clear its schema cache.
	 * @param TablesChanged Native synchronization only. Pass an IDArray containing all the tables actually changed by the sync session.
	 * @param TotalDocs For internal use only. 
	 * @param TotalChg For internal use only.
	 */
	public void EndSynchronization(boolean Success, boolean ResetSchemaCache, IDArray TablesChanged, int TotalDocs, int TotalChg) {
		// update current schema
		if(ResetSchemaCache)
			MainFrm.SchemaCache.clear();
		
		// The short overload passes -1, so GetTotalDocuments then falls back to ProcessedDocs.
		TotalDocuments = TotalDocs;
		TotalChanges = TotalChg;

		//dump doc errors to debug
		if (MainFrm.DTTObj.Level > 0){
			IDCollection serverErrors = new IDCollection();
			IDCollection clientErrors = new IDCollection();
			GetAllDocsInError(serverErrors, clientErrors);
			IDDocument d;
			
			serverErrors.MoveFirst();
			while (!serverErrors.IsEof()){
				d = serverErrors.GetAt();
				DumpDocErrors(d, true);
				serverErrors.MoveNext();
			}
			
			clientErrors.MoveFirst();
			while (!clientErrors.IsEof()){
				d = clientErrors.GetAt();
				DumpDocErrors(d, false);
				clientErrors.MoveNext();
			}
		}
			
		// Starts false; the OnEndSynchronization handler may set it to skip the refresh.
		IDVariant SkipRefreshUI = new IDVariant(0L);
		MainFrm.DTTObj.AddMsg(3, null, 640, "SyncService.EndSynchronization", "Native synchronization terminated: fire OnEndSynchronization event");
		
		MainFrm.OnEndSynchronization(new IDVariant(Success), SkipRefreshUI, TablesChanged);
		
		// Only panels showing a changed table are refreshed.
		if (SkipRefreshUI.isFalse() && TablesChanged.Size()>0){
			RefreshPanels(TablesChanged);
		}
	} // EndSynchronization
	
	
	private void RefreshPanels(IDArray TablesChanged) {
		ListIterator lf=MainFrm.StackForm.listIterator();
		while (lf.hasNext()) {
			WebForm f=(WebForm)lf.next();
			for (int i=0; i<f.Frames.length; i++) {
				AFrame fr=(f.Frames[i]);
				if (fr != null) {
					WebFrame frc=fr.Content;
					if (frc != null) {
						if (frc instanceof IDPanel) {
							//If the current panel doesn't use queries or is for internal use/contains a collection of data or it's busy then skip
							if(((IDPanel)frc).bQueries(0)==null || ((IDPanel)frc).IsIMDB() || 
									((IDPanel)frc).Status() == 1 || ((IDPanel)frc).IsContentModified())
								continue;

							//If is not DO we search in the filter's table or we did not find all the table's filter we do not do anything
								if ((!((IDPanel)frc).IsDO()) && (TablesChanged.FindValue(new IDVariant(((IDPanel)frc).GetMasterTable(0)), true).intValue() != -1)){
									((IDPanel)frc).RefreshQuery(MainFrm);
									continue;
							}else if (((IDPanel)frc).IsDO()) {
								IDDocument doc = ((IDPanel)frc).bQueries(0).DocTempl;
								if(doc==null) 
									doc = ((IDPanel)frc).bQueries(0).DocFilter;
								
								if(doc==null){
									doc = MainFrm.CreateDocument(((IDPanel)frc).GetMasterTable(0));
									if(doc == null)
										continue;
								}
								DOMDObj md = doc.GetMD();
								boolean ok = false;
								for ( ; md != null; md = md.BaseMD){
									if(TablesChanged.FindValue(new IDVariant(md.DBCode), true).intValue() != -1){
										ok = true;
										break;
									}
								}
								
								if(ok){
									if(((IDPanel)frc).bQueries(0).IsMasterDO){ // panel def by DOTemplate
										((IDPanel)frc).RefreshQuery(MainFrm);
									}else if ((((IDPanel)frc).MasterPanelIdx != 0) && (((IDPanel)frc).bQueries(0).IDColl != null)){ //for panel as slave of master collection
										((IDPanel)frc).bQueries(0).IDColl.set_Loaded(false);
										((IDPanel)frc).CheckMasterDocument(true);
									}
								}	
								continue;
							}
						}
						if (frc instanceof ATree && (!((ATree)frc).IsDO)) {
							continue;
						}
					} //if content != null
				}
			}
		}
	}

	/**
	 * Returns the total number of documents to sync, or the processed ones if the total is unknown.
	 * @return number of documents.
	 */
	public int GetTotalDocuments() {
			if(TotalDocuments != -1)
				return TotalDocuments;
			else
				return ProcessedDocs;
		}

	/**
	 * Native synchronization only.
	 * Provides access to the client and server lists of documents in error.<br>
	 * For each document in error, there is a list of errors corresponding to the document and to each field/property.<br/> 
	 *
	 * @param ServerErrors An empty IDCollection instance
	 * @param ClientErrors An empty IDCollection instance
	 */
	public void GetAllDocsInError(IDCollection ServerErrors, IDCollection ClientErrors) {
			try {
				// Client errors are listed only when ServerErrList exists, which in the shown code
				// means after a compatibility SyncToServer.
				if (ServerErrList != null) {
					IDDocument d;
					ListIterator i = ServerErrList.listIterator();
					while (i.hasNext()) {
						d=(IDDocument)i.next();
						ServerErrors.Add(d);
					}
					ListIterator ii = ErrList.listIterator();
					while (ii.hasNext()) {
						d=(IDDocument)ii.next();
						ClientErrors.Add(d);
					}
				}
			}catch (Exception e) {
			}
		} // GetAllDocsInError

	protected void UpdateElapdedTimes(XMLNode RootNode, int HttpRequestMS){
		if (RootNode.GetAttribute("elapsedMS").length() > 0){
			// Network time is the round trip minus server time, accumulated over rounds; e.g. 1200
			// ms with elapsedMS 800 adds 400.
			int elapsedMS = Integer.valueOf(RootNode.GetAttribute("elapsedMS"));
			ServerElapsedTime += elapsedMS;
			NetworkElapsedTime += HttpRequestMS - elapsedMS;
		}		
	} // UpdateElapdedTimes
	
	 
	/**
	 * Returns the time spent on the server, on the network and on the client during the last synchronization.
	 * @param ServerTime  
	 * @param NetworkTime
	 * @param ClientTime
	 */
	public void 	GetElapsedTimes(IDVariant ServerTime, IDVariant NetworkTime, IDVariant ClientTime) throws Exception{
			// In native mode a client time of 0 means no figures are available here, so the call
			// throws.
			if(NativeSync() && ClientElapsedTime == 0) throw new Exception("Not supported outside the Native Shell");
			
			ServerTime.set(new IDVariant(ServerElapsedTime));
			NetworkTime.set(new IDVariant(NetworkElapsedTime));
			ClientTime.set(new IDVariant(ClientElapsedTime));
		} // GetElapsedTimes

	/**
	 * Dump in debug the error messages from Doc
	 * @param Doc document containing errors
	 */
	protected void DumpDocErrors(IDDocument Doc, boolean ServerSide){
			LinkedList docErrors = new LinkedList();
			Doc.GetDocErrors(docErrors);
			for (int i = 0; i<docErrors.size(); i++)
				MainFrm.DTTObj.AddMsg(1, "", 614, "DumpDocErrors",  Doc.GetName(1)+": "+ (ServerSide?"server" : "client") +" error while saving document: " 
						+ docErrors.get(i));
			
			DOMDObj MD = Doc.GetMD();
			for (int i = 1 ; i <= MD.GetNumProp() ; i++){
				String propErr = Doc.GetPropError(i);
				if(propErr != null)
					MainFrm.DTTObj.AddMsg(1, "", 614, "DumpDocErrors",  Doc.GetName(1)+": "+ (ServerSide?"server" : "client") +" error while saving document: "
							+ "property "+ MD.GetProp(i).UIName + ": " + propErr);
			}
	} // DumpDocErrors

	
	
}
