/*
 * Binds metadata-described documents to a remote REST service, the Salesforce REST API or an OData
 * service of version 2 to 4, turning metadata and property values into SOQL queries or OData URLs,
 * sending them through IDL.HttpRequest and loading the JSON replies into documents, collections
 * and row sets. One connector per service endpoint is kept in the application's ServiceConnectors
 * table, and InitMetadata fills class metadata and that connector from a JSON tag once. Each
 * request builds a URL and an argument map, adds an Authorization header, fires an overridable
 * hook that may rewrite or skip it, then calls DoHttpRequest. OData collections keep paging data
 * so GetMissingDoc can fetch later pages.
 */
package com.melretor.doc;

import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.StringTokenizer;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.is.Glb;
import com.melretor.is.PQuery;
import com.melretor.is.WebEntryPoint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TimeZone;

import javax.sql.rowset.RowSetMetaDataImpl;

import org.w3c.dom.Element;

/**
 * Connector for one service endpoint; its public fields hold the endpoint, protocol, payload
 * format, OAuth and Basic credentials and the current token state. Every request method reads
 * these fields, so a change made here affects every document class bound to the same endpoint.
 */
public class IOTConnector implements Serializable
{
	/**
	 * Values stored in ServiceType. Most query builders emit text only for SALESFORCE and ODATA;
	 * GetResourcePath falls back to "IOTCode/keys" for any other value.
	 */
	public static final int SERTYPE_OTHER = 0;
	public static final int SERTYPE_SALESFORCE = 1;
	public static final int SERTYPE_ODATA = 2;
	
	/**
	 * Metadata tag key whose value is the JSON text read by InitMetadata; the tag is cleared once
	 * read.
	 */
	public static final String IOT_TAG = "ID_IOTDATA";

	/**
	 * Entry point used for logging through getDTTObj, for HTTP calls and for redirects; set by
	 * SetMainFrm, or by set_ServiceConnector when still null.
	 */
	protected IWebEntryPoint MainFrm = null;

	public String ServiceEndpoint = "";
	/**
	 * Starts as SERTYPE_OTHER until InitMetadata reads a Type attribute for this endpoint.
	 */
	public int ServiceType = 0;
	/**
	 * 1 selects JSON: Accept and body type application/json and JSON parsing of the token reply;
	 * any other value selects text/xml.
	 */
	public int ServiceFormat = 1;

	/**
	 * When both AuthorizationEndpoint and TokenEndpoint are non-empty, AuthenticationRequired is
	 * true and every request needs a bearer token.
	 */
	public String AuthorizationEndpoint = "";
	public String TokenEndpoint = "";
	public String RedirectUri = "";
	public String ClientID = "";
	public String ClientSecret = "";
	public String Scope = "";

	/**
	 * An empty AccessToken means not authenticated; IsAuthenticated tests only its length.
	 */
	public String AccessToken = "";
	public String RefreshToken = "";
	/**
	 * Expiry time of AccessToken; null means no expiry is tracked, so IsAuthenticated never
	 * triggers a refresh.
	 */
	public Date AccessTokenLifetime = null;
	
	/**
	 * Username and Password are sent as Basic authentication only when OAuth endpoints are not
	 * both set and Username is non-empty.
	 */
	public String Username = "";
	public String Password = "";

	/**
	 * Fallback token lifetime for Salesforce when the token reply has no expire_in; added to the
	 * current time with the n interval of IDL.DateAdd.
	 */
	public int SalesforceSessionTimeout = 120;
	/**
	 * -1 means unset; it falls into every "ODataVersion <= 2" branch and into the non-4 branches,
	 * so an unset version uses the version 2 names such as $inlinecount, __count and results.
	 */
	public int ODataVersion = -1;

	/**
	 * Static cache shared by all connectors, keyed "endpoint|IOTCode" with the document class
	 * ObjTag as value; read and written only while holding its own lock.
	 */
	private static IDMap DocMDMap = new IDMap();

	/**
	 * The second argument is ignored; the first must be an IWebEntryPoint or the cast throws
	 * ClassCastException.
	 */
	public void SetMainFrm(Object mainfrm, Object imdb)
	{
		MainFrm = (IWebEntryPoint)mainfrm;
	}
	
	/**
	 * Registers Connector under ServiceEndpoint in the application's table, replacing any earlier
	 * entry, and completes its defaults. The application must be one of the three WebEntryPoint
	 * kinds, otherwise ServiceConnectors stays null and the put throws NullPointerException.
	 */
	public static void set_ServiceConnector(IWebEntryPoint w, String ServiceEndpoint, IOTConnector Connector)
	{
		IWebEntryPoint app = w.GetApplication();
		Hashtable ServiceConnectors = null;

		// The three checks are independent, so if the application matched more than one kind the
		// last match would supply the table.
		if (app instanceof WebEntryPoint)
			ServiceConnectors = ((WebEntryPoint)app).ServiceConnectors;
		if (app instanceof com.melretor.svc.WebEntryPoint)
			ServiceConnectors = ((com.melretor.svc.WebEntryPoint)app).ServiceConnectors;
		if (app instanceof com.melretor.ws.WebEntryPoint)
			ServiceConnectors = ((com.melretor.ws.WebEntryPoint)app).ServiceConnectors;

		ServiceConnectors.put(ServiceEndpoint, Connector);
		Connector.ServiceEndpoint = ServiceEndpoint;

		// A MainFrm set earlier is kept; only a connector with none gets the application.
		if (Connector.MainFrm == null)
			Connector.SetMainFrm(app, app.getIMDB());

		// Only an interactive WebEntryPoint gets a default redirect address, the application URL;
		// batch and web service applications keep an empty RedirectUri, and Authenticate refuses
		// to run there anyway.
		if (Connector.RedirectUri.length() == 0)
			if (app instanceof WebEntryPoint)
				Connector.RedirectUri = ((WebEntryPoint)app).GetAppUrl(true, false);

		// Salesforce connectors always get both OAuth endpoints, overwriting earlier values on
		// every registration; the two system properties override the defaults. With both set,
		// AuthenticationRequired becomes true.
		switch (Connector.ServiceType)
		{
			case IOTConnector.SERTYPE_SALESFORCE :
				Connector.AuthorizationEndpoint = System.getProperty("com.melretor.doc.IOTConnector.SalesforceAuthorizationEndpoint", "https://login.salesforce.com/services/oauth2/authorize");
				Connector.TokenEndpoint = System.getProperty("com.melretor.doc.IOTConnector.SalesforceTokenEndpoint", "https://login.salesforce.com/services/oauth2/token");
				break;
		}
	}

	/**
	 * Looks up the connector for ServiceEndpoint, creating and registering a new one with default
	 * fields when absent. Returns null for a null or empty endpoint, so callers must check the
	 * result.
	 */
	public static IOTConnector ServiceConnector(IWebEntryPoint w, String ServiceEndpoint)
	{
		if (ServiceEndpoint == null || ServiceEndpoint.length() == 0)
			return null;

		IWebEntryPoint app = w.GetApplication();
		Hashtable ServiceConnectors = null;

		if (app instanceof WebEntryPoint)
			ServiceConnectors = ((WebEntryPoint)app).ServiceConnectors;
		if (app instanceof com.melretor.svc.WebEntryPoint)
			ServiceConnectors = ((com.melretor.svc.WebEntryPoint)app).ServiceConnectors;
		if (app instanceof com.melretor.ws.WebEntryPoint)
			ServiceConnectors = ((com.melretor.ws.WebEntryPoint)app).ServiceConnectors;

		IOTConnector c = (IOTConnector)ServiceConnectors.get(ServiceEndpoint);

		if (c == null)
		{
			c = new IOTConnector();
			set_ServiceConnector(w, ServiceEndpoint, c);
		}

		return c;
	}

	/**
	 * Initialises one metadata object from its JSON tag at most once. A null ServiceEndpoint means
	 * not yet done, an empty one means the class has no tag; locking on MD keeps concurrent first
	 * users from parsing twice.
	 */
	public static void InitMetadata(Object w, DOMDObj MD)
	{
		synchronized (MD)
		{
			if (MD.ServiceEndpoint != null)
				return;

			// The tag is read and then cleared before parsing. If the JSON fails to load,
			// ServiceEndpoint stays null, so the next call sees an empty tag and marks the class
			// as having none.
			String tag = MD.GetTag(new IDVariant(IOT_TAG)).stringValue();

			if (tag.length() == 0)
			{
				MD.ServiceEndpoint = "";
				return;
			}

			MD.SetTag(new IDVariant(IOT_TAG), new IDVariant());

			try
			{
				XMLDoc json = new XMLDoc();
				json.LoadFromString(tag);
	
				XMLNode root = json.GetRootNode();
				// Endpoint and Code come from root attributes; ServiceConnector then returns the
				// shared connector for that endpoint, creating it if needed.
				MD.ServiceEndpoint = root.GetAttribute("Endpoint");
				MD.IOTCode = root.GetAttribute("Code");
	
				IOTConnector conn = ServiceConnector((IWebEntryPoint)w, MD.ServiceEndpoint); 
	
				// Type, Format and ODataVersion are written into the connector shared by all
				// classes on this endpoint, so the last class initialised decides them. A
				// non-numeric value makes Integer.valueOf throw, which the catch below logs.
				if (root.GetAttribute("Type").length() > 0)
					conn.ServiceType = Integer.valueOf(root.GetAttribute("Type"));
	
				if (root.GetAttribute("Format").length() > 0)
					conn.ServiceFormat = Integer.valueOf(root.GetAttribute("Format"));
	
				if (root.GetAttribute("ODataVersion").length() > 0)
					conn.ODataVersion = Integer.valueOf(root.GetAttribute("ODataVersion"));

				if (root.GetAttribute("ODataEntitySet").length() > 0)
					MD.ODataEntitySet = root.GetAttribute("ODataEntitySet");

				if (root.GetAttribute("ODataNamespace").length() > 0)
					MD.ODataNamespace = root.GetAttribute("ODataNamespace");

				// Any non-empty value turns on ETag handling, which adds "If-Match: *" to OData
				// updates and deletes in SaveDocToDB.
				if (root.GetAttribute("ODataWithEtag").length() > 0)
					MD.ODataWithEtag = true;

				// The class is registered in DocMDMap before linked properties are resolved, so a
				// link pointing back to this same class is found in the cache by CreateIOTDocument
				// without scanning the library.
				SetDocMDMap(MD);
				
				if (root.GetAttribute("Methods").length() > 0)
					MD.IOTMethods = root.GetAttribute("Methods");
	
				// Property and collection indexes in the metadata run from 1 to the count
				// inclusive.
				for (int i = 1; i <= MD.GetNumProp(); i++)
				{
					DOMDProp mdp = MD.GetProp(i);
	
					if (mdp.IOTData == null || mdp.IOTData.length() == 0)
						continue;
	
					json.LoadFromString(mdp.IOTData);
					root = json.GetRootNode();
	
					mdp.IOTCode = root.GetAttribute("Code");
					mdp.ODataType = root.GetAttribute("ODataType");
					// Counter is true only when the attribute is exactly "-1", the same true form
					// tested for Salesforce "done".
					mdp.Counter = root.GetAttribute("Counter").equals("-1");
	
					if (root.GetAttribute("FK").length() > 0)
					{
						// FK holds "Class.Prop" entries separated by commas; each resolvable entry
						// builds a one-property link and replaces mdp.LinkedDoc, so the last
						// resolvable entry wins. Example: "Account.Id" gives className "Account"
						// and propName "Id". An entry without a dot makes substring throw, and the
						// catch logs it.
						String fks[] = root.GetAttribute("FK").split(",");

						for (String fk : fks)
						{
							int dot = fk.indexOf(".");
							String className = fk.substring(0, dot);
							String propName = fk.substring(dot + 1);
		
							IDDocument linkDoc = CreateIOTDocument(conn, (IWebEntryPoint)w, className);
		
							if (linkDoc != null)
							{
								DOMDLinkedDoc ldoc = new DOMDLinkedDoc(linkDoc.TypeName(), 1);
	
								// Slot 0 pairs the property index in the linked class (second
								// argument) with this property's index (third); SaveDocToDB later
								// reads them back through GetSrcProp and GetDstProp in those
								// roles.
								ldoc.SetLinkedProp(0, linkDoc.GetPropertyIndex(propName, false, false, false, false, true), mdp.Index);
	
								mdp.LinkedDoc = ldoc;
							}
						}
					}
	
					// Child nodes named LinkedDocs describe multi-property links; any other child
					// node is ignored.
					while (root.HasNextNode())
					{
						XMLNode n = root.GetNextNode();
	
						if (!n.Name().equals("LinkedDocs"))
							continue;
	
						String className = n.GetAttribute("Type");
						IDDocument linkDoc = CreateIOTDocument(conn, (IWebEntryPoint)w, className);
						if (linkDoc == null)
							continue;
	
						// SrcProp and DstProp are paired by position: DstProp names are looked up
						// in the linked class, SrcProp IOT codes in this class through
						// GetIOTCodeIndex. DstProp needs at least as many entries as SrcProp, or
						// the array access throws and the catch logs it.
						String srcProp[] = n.GetAttribute("SrcProp").split(",");
						String dstProp[] = n.GetAttribute("DstProp").split(",");
	
						DOMDLinkedDoc ldoc = new DOMDLinkedDoc(linkDoc.TypeName(), srcProp.length);
						ldoc.SetName(n.GetAttribute("Name"));
						mdp.LinkedDoc = ldoc;
	
						for (int j=0; j<srcProp.length; j++)
							ldoc.SetLinkedProp(j, linkDoc.GetPropertyIndex(dstProp[j], false, false, false, false, true), MD.GetIOTCodeIndex(srcProp[j]));
					}
				}
	
				for (int i = 1; i <= MD.GetNumColl(); i++)
				{
					DOMDColl mdc = MD.GetColl(i);
	
					// Unlike properties, collections are not checked for a null IOTData, so this
					// field must hold at least an empty string.
					if (mdc.IOTData.length()==0)
						continue;
	
					json.LoadFromString(mdc.IOTData);
					root = json.GetRootNode();
	
					mdc.IOTCode = root.GetAttribute("Code");
	
					// Any non-empty NM marks a many-to-many collection; SaveDocToDB then skips its
					// children's own insert and delete requests and changes the link with phase 4
					// instead.
					if (root.GetAttribute("NM").length() > 0)
						mdc.IOTMultiplicityNM = true;
	
					// PKs codes are matched against this class's properties and FKs codes against
					// the child class's, by position, and the matching ObjTags go into PKColl and
					// FKColl for the Salesforce WHERE clause in LoadCollectionFromDB. A code with
					// no match adds nothing to its list, so the two lists stay aligned only when
					// every code matches.
					if (root.GetAttribute("PKs").length() > 0)
					{
						// A child document is created only to reach its metadata for the FK
						// lookups.
						DOMDObj MD1 = ((IWebEntryPoint)w).CreateDocument(mdc.ChildrenName).GetMD();
	
						String pks[] = root.GetAttribute("PKs").split(",");
						String fks[] = root.GetAttribute("FKs").split(",");
	
						for (int j=0; j<pks.length; j++)
						{
							for (int k=1; k<=MD.GetNumProp(); k++)
							{
								DOMDProp mdp = MD.GetProp(k);
								if (mdp.IOTCode.equals(pks[j]))
								{
									mdc.PKColl.add(mdp.ObjTag);
									break;
								}
							}
							for (int k=1; k<=MD1.GetNumProp(); k++)
							{
								DOMDProp mdp = MD1.GetProp(k);
								if (mdp.IOTCode.equals(fks[j]))
								{
									mdc.FKColl.add(mdp.ObjTag);
									break;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				((IWebEntryPoint)w).getDTTObj().AddException("", "IOTConnector.InitMetadata", MD.UIName + ": Can't init MetaData", e);
			}
		}
	}

	/**
	 * Starts the OAuth authorization-code flow by redirecting the browser to
	 * AuthorizationEndpoint. It returns early if already authenticated (IsAuthenticated may
	 * refresh first), in a batch or web service application, or when client credentials are
	 * missing. The token itself is obtained by RequestAccessToken from the code and error
	 * parameters that the authorization endpoint sends back to redirect_uri.
	 */
	public void Authenticate() throws Exception
	{
		if (IsAuthenticated())
		{
			MainFrm.getDTTObj().AddMsg(3, "", 100, "IOTConnector.Authenticate", "Authentication already done");
			return;
		}

		if (MainFrm instanceof com.melretor.svc.WebEntryPoint)
		{
			MainFrm.getDTTObj().AddMsg(1, "", 100, "IOTConnector.Authenticate", "Unable to authenticate user in Batch Service");
			return;
		}

		if (MainFrm instanceof com.melretor.ws.WebEntryPoint)
		{
			MainFrm.getDTTObj().AddMsg(1, "", 100, "IOTConnector.Authenticate", "Unable to authenticate user in Web Service");
			return;
		}

		if (!CheckAuthenticationParameters())
			return;

		IDMap args = new IDMap();
		args.set_Value(new IDVariant("response_type"), new IDVariant("code"));
		args.set_Value(new IDVariant("client_id"), new IDVariant(ClientID));
		// The same redirect_uri is sent again by RequestAccessToken at token exchange, as OAuth
		// 2.0 requires both to match.
		args.set_Value(new IDVariant("redirect_uri"), new IDVariant(RedirectUri + "?WCI=" + Glb.ITEM_OAUTH));
		if (Scope.length() > 0)
			args.set_Value(new IDVariant("scope"), new IDVariant(Scope));
		try
		{
			// state carries the Base64 form of ServiceEndpoint; if encoding throws, the parameter
			// is simply left out.
			args.set_Value(new IDVariant("state"), new IDVariant(IDL.Base64Encode(ServiceEndpoint)));
		}
		catch (Exception ex)
		{
		}

		// The hook may edit args and set skip to true to suppress the redirect.
		IDVariant skip = new IDVariant();
		
		MainFrm.getDTTObj().AddMsg(3, "", 100, "IOTConnector.Authenticate", "Service " + ServiceEndpoint + ": Fire BeforeOAuthRequestCode Event");
		
		BeforeOAuthRequestCode(args, skip);

		if (skip.isFalse())
		{
			// Builds the authorization URL from args in IDMap key order: the first key gets "?",
			// later ones "&", and only values are URL-encoded. Example: response_type=code first
			// gives ".../authorize?response_type=code&client_id=...".
			String url = AuthorizationEndpoint;
			IDArray keys = args.GetKeys();
			for (int i=0; i < keys.Size(); i++)
			{
				IDVariant key = keys.get_Value(new IDVariant(i));
				String skey = key.stringValue();
				String sval = args.get_Value(key).stringValue();

				url += (i == 0 ? "?" : "&") + skey + "=" + Glb.URLEncode(sval);
			}
	
			WebEntryPoint w = ((WebEntryPoint)MainFrm);
	
			w.set_RedirectTo(new IDVariant(url));
			// The redirect opens a new window only when UseRD4 is on and the page runs inside the
			// shell.
			w.set_RedirectNewWindow(w.ParamsObj().UseRD4 && w.ShellObject.IsInsideShell());
		}
	}

	/**
	 * Handles the authorization callback: reads error and code from the current request, logs the
	 * outcome, fires AfterOAuthRequestCode in every case, then exchanges the code for tokens
	 * unless the hook skipped or the callback carried an error or no code. Results go into
	 * AccessToken, RefreshToken and AccessTokenLifetime; failures are logged, not thrown.
	 */
	public void RequestAccessToken()
	{
		IDMap args = ((WebEntryPoint)MainFrm).GetRequestParams();
		IDVariant error = args.get_Value(new IDVariant("error"));
		IDVariant code = args.get_Value(new IDVariant("code"));

		if (error.stringValue().length() > 0)
		{
			MainFrm.getDTTObj().AddMsg(1, "", 100, "IOTConnector.RequestAccessToken", "OAuth request code error");
			MainFrm.getDTTObj().AddMsgToken("", "error", error);
			MainFrm.getDTTObj().AddMsgToken("", "error_description", args.get_Value(new IDVariant("error_description")));
		}
		else
		if (code.stringValue().length() == 0)
			MainFrm.getDTTObj().AddMsg(1, "", 100, "IOTConnector.RequestAccessToken", "Code not found");
		else
		{
			MainFrm.getDTTObj().AddMsg(3, "", 100, "IOTConnector.RequestAccessToken", "Code obtained");
			MainFrm.getDTTObj().AddMsgToken("", "code", code.stringValue());
		}

		IDVariant skip = new IDVariant();

		MainFrm.getDTTObj().AddMsg(3, "", 100, "IOTConnector.RequestAccessToken", "Service " + ServiceEndpoint + ": Fire AfterOAuthRequestCode Event");
		
		AfterOAuthRequestCode(args, skip);

		if (skip.isTrue() || error.stringValue().length() > 0 || code.stringValue().length() == 0)
			MainFrm.getDTTObj().AddMsg(3, "", 100, "IOTConnector.RequestAccessToken", "Service " + ServiceEndpoint + ": access token request interrupted");
		else
		{
			// The request-parameter map is cleared and reused for the token request; after the
			// call it also carries ID_HEADERS and ID_RESPONSECODE, which feed
			// AfterOAuthRequestToken below.
			args.Clear();
			args.set_Value(new IDVariant("ID_RESPONSETYPE"), new IDVariant("TEXT"));
			args.set_Value(new IDVariant("ID_NOERROR"), new IDVariant("-1"));
			args.set_Value(new IDVariant("code"), new IDVariant(code));
			args.set_Value(new IDVariant("grant_type"), new IDVariant("authorization_code"));
			args.set_Value(new IDVariant("client_id"), new IDVariant(ClientID));
			args.set_Value(new IDVariant("client_secret"), new IDVariant(ClientSecret));
			args.set_Value(new IDVariant("redirect_uri"), new IDVariant(RedirectUri + "?WCI=" + Glb.ITEM_OAUTH));

			skip = new IDVariant();

			MainFrm.getDTTObj().AddMsg(3, "", 100, "IOTConnector.BeforeOAuthRequestToken", "Service " + ServiceEndpoint + ": Fire BeforeOAuthRequestToken Event");
			
			BeforeOAuthRequestToken(args, skip);

			if (skip.isTrue())
				return;

			IDVariant res = new IDVariant();
			try
			{
				res = IDL.HttpRequest(MainFrm, new IDVariant(TokenEndpoint), args);

				XMLDoc xmld = new XMLDoc();
				// The token reply is parsed with ServiceFormat, not the reply's content type.
				xmld.LoadFromString(res.stringValue(), ServiceFormat);
				XMLNode n = xmld.GetRootNode();

				if (n.GetAttribute("error").length() > 0)
				{
					MainFrm.getDTTObj().AddMsg(1, "", 100, "IOTConnector.RequestAccessToken", "OAuth request access token error");
					MainFrm.getDTTObj().AddMsgToken("", "error", n.GetAttribute("error"));
					MainFrm.getDTTObj().AddMsgToken("", "error_description", n.GetAttribute("error_description"));
				}
				else
				{
					// Both tokens are overwritten; a reply without refresh_token leaves
					// RefreshToken empty, which stops automatic refresh in IsAuthenticated.
					AccessToken = n.GetAttribute("access_token");
					RefreshToken = n.GetAttribute("refresh_token");

					// Lifetime rule: expire_in seconds added to now when present, else
					// SalesforceSessionTimeout for Salesforce, else null. Example: expire_in
					// "3600" sets the expiry to now plus 3600 seconds.
					if (n.GetAttribute("expire_in").length() > 0)
						AccessTokenLifetime = IDL.DateAdd(new IDVariant("s"), new IDVariant(n.GetAttribute("expire_in")), IDL.Now()).dateValue();
					else
					if (ServiceType == SERTYPE_SALESFORCE)
						AccessTokenLifetime = IDL.DateAdd(new IDVariant("n"), new IDVariant(SalesforceSessionTimeout), IDL.Now()).dateValue();
					else
						AccessTokenLifetime = null;

					if (AccessToken.length() > 0)
						MainFrm.getDTTObj().AddMsg(3, "", 100, "IOTConnector.RequestAccessToken", "AccessToken obtained");
				}
			}
			catch (Exception ex)
			{
				MainFrm.getDTTObj().AddMsg(1, "", 100, "IOTConnector.RequestAccessToken", "OAuth request access token error: " + ex);
			}

			MainFrm.getDTTObj().AddMsg(3, "", 100, "IOTConnector.AfterOAuthRequestToken", "Service " + ServiceEndpoint + ": Fire AfterOAuthRequestToken Event");
			
			// After IDL.HttpRequest, ID_HEADERS holds the response headers as "Name: value" lines;
			// each is split on ':' into name and value. Example: "Content-Type: application/json"
			// gives key "Content-Type" and value " application/json" with its leading space; text
			// after a second colon is dropped.
			IDArray h = (IDArray)args.get_Object(new IDVariant("ID_HEADERS"));
			IDMap heads = new IDMap();

			for (int i=0; h != null && i<h.Size(); i++)
			{
				String[] s = h.get_Value(new IDVariant(i)).stringValue().split(":");
				heads.set_Value(new IDVariant(s[0]), new IDVariant(s[1]));
			}

			// Runs even after a failed request; res is then the empty variant created above.
			AfterOAuthRequestToken(res, args.get_Value(new IDVariant("ID_RESPONSECODE")), heads);
		}
	}

	/**
	 * May refresh as a side effect: only when a token, an expiry time in the past and a refresh
	 * token all exist. Without a refresh token the stored token is returned as it is.
	 */
	public boolean IsAuthenticated()
	{
		if (AccessToken.length() > 0 && AccessTokenLifetime != null && AccessTokenLifetime.before(IDL.Now().dateValue()) && RefreshToken.length() > 0)
			RefreshAccessToken();

		return AccessToken.length() > 0;
	}

	/**
	 * Exchanges RefreshToken for a new access token. The token is cleared first, so a skipped,
	 * failed or error reply leaves the connector unauthenticated; RefreshToken itself is never
	 * replaced from the reply.
	 */
	public void RefreshAccessToken()
	{
		AccessToken = "";
		AccessTokenLifetime = null;

		IDMap args = new IDMap();
		args.set_Value(new IDVariant("ID_RESPONSETYPE"), new IDVariant("TEXT"));
		args.set_Value(new IDVariant("ID_NOERROR"), new IDVariant("-1"));
		args.set_Value(new IDVariant("grant_type"), new IDVariant("refresh_token"));
		args.set_Value(new IDVariant("client_id"), new IDVariant(ClientID));
		args.set_Value(new IDVariant("client_secret"), new IDVariant(ClientSecret));
		args.set_Value(new IDVariant("refresh_token"), new IDVariant(RefreshToken));
		if (Scope.length() > 0)
			args.set_Value(new IDVariant("scope"), new IDVariant(Scope));

		IDVariant skip = new IDVariant();

		MainFrm.getDTTObj().AddMsg(3, "", 100, "IOTConnector.BeforeOAuthRequestToken", "Service " + ServiceEndpoint + ": Fire BeforeOAuthRequestToken Event");
		
		BeforeOAuthRequestToken(args, skip);

		if (skip.isTrue())
			return;

		IDVariant res = new IDVariant();
		try
		{
			res = IDL.HttpRequest(MainFrm, new IDVariant(TokenEndpoint), args);

			XMLDoc xmld = new XMLDoc();
			xmld.LoadFromString(res.stringValue(), ServiceFormat);
			XMLNode n = xmld.GetRootNode();

			if (n.GetAttribute("error").length() > 0)
			{
				MainFrm.getDTTObj().AddMsg(1, "", 100, "IOTConnector.RefreshAccessToken", "OAuth refresh access token error");
				MainFrm.getDTTObj().AddMsgToken("", "error", n.GetAttribute("error"));
				MainFrm.getDTTObj().AddMsgToken("", "error_description", n.GetAttribute("error_description"));
			}
			else
			{
				AccessToken = n.GetAttribute("access_token");

				if (n.GetAttribute("expire_in").length() > 0)
					AccessTokenLifetime = IDL.DateAdd(new IDVariant("s"), new IDVariant(n.GetAttribute("expire_in")), IDL.Now()).dateValue();
				else
				if (ServiceType == SERTYPE_SALESFORCE)
					AccessTokenLifetime = IDL.DateAdd(new IDVariant("n"), new IDVariant(SalesforceSessionTimeout), IDL.Now()).dateValue();
				else
					AccessTokenLifetime = null;

				if (AccessToken.length() > 0)
					MainFrm.getDTTObj().AddMsg(3, "", 100, "IOTConnector.RequestAccessToken", "AccessToken obtained");
			}
		}
		catch (Exception ex)
		{
			MainFrm.getDTTObj().AddMsg(1, "", 100, "IOTConnector.RefreshAccessToken", "OAuth refresh access token error: " + ex);
		}

		MainFrm.getDTTObj().AddMsg(3, "", 100, "IOTConnector.AfterOAuthRequestToken", "Service " + ServiceEndpoint + ": Fire AfterOAuthRequestToken Event");

		IDArray h = (IDArray)args.get_Object(new IDVariant("ID_HEADERS"));
		IDMap heads = new IDMap();

		for (int i=0; h != null && i<h.Size(); i++)
		{
			String[] s = h.get_Value(new IDVariant(i)).stringValue().split(":");
			heads.set_Value(new IDVariant(s[0]), new IDVariant(s[1]));
		}

		AfterOAuthRequestToken(res, args.get_Value(new IDVariant("ID_RESPONSECODE")), heads);

	}

	/**
	 * Checks ClientID before ClientSecret and logs only the first one missing.
	 */
	private boolean CheckAuthenticationParameters()
	{
		if (ClientID.length() == 0)
		{
			MainFrm.getDTTObj().AddMsg(1, "", 100, "IOTConnector.CheckAuthenticationParameters", "Missing ClientID required for authentication");
			return false;
		}

		if (ClientSecret.length() == 0)
		{
			MainFrm.getDTTObj().AddMsg(1, "", 100, "IOTConnector.CheckAuthenticationParameters", "Missing ClientSecret required for authentication");
			return false;
		}

		return true;
	}

	/**
	 * OAuth is used only when both endpoints are non-empty; Salesforce connectors get both from
	 * set_ServiceConnector.
	 */
	private boolean AuthenticationRequired()
	{
		return AuthorizationEndpoint.length() > 0 && TokenEndpoint.length() > 0;
	}

	/**
	 * Loads a collection of Doc's class filtered by Doc's current property values and returns the
	 * number of rows held. With UseQBE each value is parsed as query-by-example text through
	 * GetQBEFilter; otherwise every property with a value becomes an equality test. Request errors
	 * are logged and rethrown as Exception.
	 */
	public int LoadCollectionBE(IDDocument Doc, IDCollection Coll, boolean UseQBE, int ChildLevel) throws Exception
	{
		DOMDObj MD = Doc.GetMD();

		StringBuilder query = new StringBuilder();

		// The SOQL select list holds only properties with an IOTCode. Example: Id and Name on
		// class code Account give "SELECT Id,Name FROM Account".
		if (ServiceType == SERTYPE_SALESFORCE)
		{
			query.append("SELECT ");
			int j = 0;
			for (int i = 1; i <= MD.GetNumProp(); i++)
			{
				DOMDProp mdp = MD.GetProp(i);
	
				if (mdp.IOTCode.length() == 0)
					continue;

				if (j > 0)
					query.append(",");
				j++;
		
				query.append(mdp.IOTCode);
			}

			query.append(" FROM ").append(MD.IOTCode);
		}

		String k = "";

		// k is the connector before the next condition: " WHERE " for SOQL, empty for OData
		// because the conditions later become the $filter value; after the first condition it
		// becomes " and ".
		if (ServiceType == SERTYPE_SALESFORCE)
			k = " WHERE ";

		for (int i = 1; i <= MD.GetNumProp(); i++)
		{
			DOMDProp mdp = MD.GetProp(i);
			IDVariant v = Doc.GetPropByIndex(i);

			if (UseQBE)
			{
				String qbe = "";

				// Properties with concept DO_ID are never used as QBE filters.
				if (!"DO_ID".equals(mdp.Concept))
					qbe = GetQBEFilter(v.stringValue(), mdp);

				if (qbe.length() > 0)
				{
					query.append(k + "(" + qbe + ")");
					k = " and ";
					qbe = "";
				}
			}
			else
			{
				// Values of Type 0 carry no value and add no condition.
				if (v.Type == 0)
					continue;

				// Operator is " eq " for OData and "=" otherwise, with the value formatted by
				// ToSOQL. Example: numeric property Code with value 5 on OData gives "(Code eq
				// 5)".
				query.append(k + "(" + mdp.IOTCode + (ServiceType == SERTYPE_ODATA ? " eq " : "=") + ToSOQL(v, mdp) + ")");

				k = " and ";			
			}
		}

		if (ServiceType == SERTYPE_SALESFORCE)
		{
			// The whole SOQL statement is URL-encoded into the q parameter of the query resource.
			query = new StringBuilder("/query?q=").append(Glb.URLEncode(query.toString()));
		}
		else
		if (ServiceType == SERTYPE_ODATA)
		{
			if (MD.ODataEntitySet.length() > 0)
			{
				StringBuilder q = new StringBuilder("/").append(MD.ODataEntitySet);
	
				// Version 4 asks for the total with $count=true, older versions with
				// $inlinecount=allpages. GetCollectionCount and GetMissingDoc later find and
				// replace these exact texts, so they must stay in this form.
				if (ODataVersion == 4)
					q.append("?$count=true");
				else
					q.append("?$inlinecount=allpages");

				String expand = GetODataExpand(Doc);
				if (expand.length() > 0)
					q.append("&").append(expand);

				// A class with BaseMD shares its base's entity set, so isof restricts the result
				// to this derived type.
				if (MD.BaseMD != null)
				{
					if (query.length() > 0)
						query.append(" and ");
					query.append("isof('" + MD.ODataNamespace + "." + MD.IOTCode + "')");
					
				}

				// $top caps the request at MaxRows; 0 means no cap.
				if (Coll.MaxRows > 0)
					q.append("&$top=").append(Coll.MaxRows);
	
				String orderBy = "";
				// Up to 16 sort criteria: absolute value is the property index, a negative sign
				// means descending, 0 ends the list. Example: criteria 3 and -5 give "Code3,Code5
				// desc" with those properties' IOT codes.
				for (int i = 1; i <= 16; i++)
				{
					int sc = Coll.GetSortCriteria(i);
					if (sc == 0)
						break;
					if (orderBy.length() > 0)
						orderBy += ",";
					orderBy += MD.GetProp(Math.abs(sc)).IOTCode;
					if (sc < 0)
						orderBy += " desc";
				}
				if (orderBy.length() > 0)
					q.append("&$orderby=").append(Glb.URLEncode(orderBy));
	
				if (query.length() > 0)
					query = q.append("&$filter=").append(Glb.URLEncode(query.toString()));
				else
					query = q;
			}
		}

		IDMap args = new IDMap();
		args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("GET"));
		args.set_Value(new IDVariant("ID_NOERROR"), new IDVariant("-1"));
		IDArray headers = new IDArray();
		headers.add_Value(new IDVariant("Accept: " + (ServiceFormat == 1 ? "application/json" : "text/xml")));
		args.set_Object(new IDVariant("ID_HEADERS"), headers);
		// Returns 0 without a request when OAuth is needed but no token can be had.
		if (!AddAuthorizationHeader(headers))
			return 0;

		IDVariant skip = new IDVariant();
		IDVariant urlPath = new IDVariant(query.toString());

		// The hook may rewrite urlPath and args, or set skip to keep the collection as it is and
		// return its current count.
		BeforeLoadCollection(Doc, null, Coll, skip, urlPath, args);

		if (skip.isTrue())
			return Coll.Count();
		
		IDVariant error = new IDVariant();
		XMLDoc res = DoHttpRequest("LoadCollectionBE", urlPath.stringValue(), args, error);
		
		if (error.stringValue().length() > 0)
		{
			MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.LoadCollectionBE", Doc.TypeName() + ": error while loading collection: " + error);
			throw new Exception(error.stringValue());
		}

		if (res != null)
		{
			try
			{
				XMLNode root = res.GetRootNode();
				int count = LoadCollectionFromJSON(Doc, Coll, root, ChildLevel);
	
				// -1 means the reply gave no total, so a separate count request is made.
				if (count == -1)
				{
					count = GetCollectionCount("LoadCollectionBE", urlPath.stringValue(), headers, args, error);
					if (error.stringValue().length() > 0)
					{
						MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.LoadCollectionBE", Doc.TypeName() + ": error while get collection count: " + error);
						throw new Exception(error.stringValue());
					}
				}
	
				// When OData has more matching rows than the first page held, the paging data is
				// saved and the collection is sized to the full total so missing positions can be
				// fetched by GetMissingDoc. Example: first page 20 rows, count 95, MaxRows 0 gives
				// maxrows 95, pageSize 20 and SetSize(95).
				int maxrows = Coll.MaxRows == 0 ? count : Math.min(Coll.MaxRows, count);
				if (ServiceType == SERTYPE_ODATA && maxrows > Coll.Count())
				{
					// IDL.HttpRequest replaced ID_HEADERS in args with the response headers, as
					// DoHttpRequest reads content-type from it, so the request headers are put
					// back before args is kept for page requests.
					args.set_Object(new IDVariant("ID_HEADERS"), headers);
					Coll.ODataLoadInfo = new IDMap();
					Coll.ODataLoadInfo.set_Value(new IDVariant("url"), new IDVariant(urlPath));
					Coll.ODataLoadInfo.set_Value(new IDVariant("action"), new IDVariant("LoadCollectionBE"));
					Coll.ODataLoadInfo.set_Value(new IDVariant("pageSize"), new IDVariant(Coll.Count()));
					Coll.ODataLoadInfo.set_Value(new IDVariant("childLevel"), new IDVariant(ChildLevel));
					Coll.ODataLoadInfo.set_Object(new IDVariant("args"), args);
					Coll.SetSize(maxrows, Doc);
				}
			}
			catch (Exception ex)
			{
				MainFrm.getDTTObj().AddException("", "IOTConnector.LoadCollectionBE", MD.UIName + ": Exception while loading a collection BE", ex);
				throw ex;
			}
		}

		return Coll.Count();
	}

	/**
	 * Loads child collection idx of Doc. Salesforce selects the child class's properties where
	 * each FK property equals the parent's matching PK value from PKColl and FKColl; OData follows
	 * the navigation path "parentResource/collectionCode". DummyDoc, a child-class instance,
	 * supplies the child metadata for expansion and record creation.
	 */
	public void LoadCollectionFromDB(IDDocument Doc, int ChildLevel, int idx) throws Exception
	{
		IDCollection c = Doc.GetCollByIndex(idx);
		DOMDObj MD1 = Doc.GetMD();
		DOMDColl MDC = MD1.GetColl(idx);
		DOMDObj MD2 = Doc.GetMD(MDC.ChildrenName);

		IDDocument DummyDoc = Doc.CreateDocument(MDC.ChildrenName);

		StringBuilder query = new StringBuilder();

		if (ServiceType == SERTYPE_SALESFORCE)
		{
			query.append("SELECT ");
			int j = 0;
			for (int i = 1; i <= MD2.GetNumProp(); i++)
			{
				DOMDProp mdp = MD2.GetProp(i);
	
				if (mdp.IOTCode.length() == 0)
					continue;

				if (j > 0)
					query.append(", ");
				j++;
		
				query.append(mdp.IOTCode);
			}

			query.append(" FROM ").append(MD2.IOTCode);

			String k = " WHERE ";

			for (int i=1; i<=MDC.PKColl.size(); i++)
			{
				int p1 = MD1.GetPropIndex((String)MDC.PKColl.get(i-1));
				int p2 = MD2.GetPropIndex((String)MDC.FKColl.get(i-1));
				DOMDProp mdp = MD2.GetProp(p2);
				IDVariant v = Doc.GetPropByIndex(p1);

				// A parent PK without a value cannot build the child filter, so loading stops with
				// an exception.
				if (v.Type == 0)
					throw new Exception("ERR -100003: " + MD1.IOTCode + " PK Non Definita");

				query.append(k + "(" + mdp.IOTCode + "=" + ToSOQL(v, mdp) + ")");

				k = " and ";
			}

			query = new StringBuilder("/query?q=").append(Glb.URLEncode(query.toString()));
		}
		else
		if (ServiceType == SERTYPE_ODATA)
		{
			// Example: parent resource "Orders(5)" and collection code Items give
			// "/Orders(5)/Items?$count=true" on version 4.
			query = query.append("/" + GetResourcePath(Doc) + "/" + MDC.IOTCode);

			if (ODataVersion == 4)
				query.append("?$count=true");
			else
				query.append("?$inlinecount=allpages");

			String expand = GetODataExpand(DummyDoc);
			if (expand.length() > 0)
				query.append("&" + expand);
		}

		IDMap args = new IDMap();
		args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("GET"));
		args.set_Value(new IDVariant("ID_NOERROR"), new IDVariant("-1"));
		IDArray headers = new IDArray();
		headers.add_Value(new IDVariant("Accept: " + (ServiceFormat == 1 ? "application/json" : "text/xml")));
		args.set_Object(new IDVariant("ID_HEADERS"), headers);
		if (!AddAuthorizationHeader(headers))
			return;

		IDVariant skip = new IDVariant();
		IDVariant urlPath = new IDVariant(query.toString());

		BeforeLoadCollection(DummyDoc, Doc, c, skip, urlPath, args);

		if (skip.isTrue())
			return;
		
		IDVariant error = new IDVariant();
		XMLDoc res = DoHttpRequest("LoadCollectionFromDB", urlPath.stringValue(), args, error);
		
		if (error.stringValue().length() > 0)
		{
			MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.LoadCollectionFromDB", Doc.TypeName() + ": error while loading " + MDC.ChildrenName + ": " + error.stringValue());
			throw new Exception(error.stringValue());
		}

		// The parent's events are stopped while the children load and started again at the end.
		if (c.Parent()!=null)
			c.Parent().StopEvents();

		if (res != null)
		{
			XMLNode root = res.GetRootNode();
			int count = LoadCollectionFromJSON(DummyDoc, c, root, ChildLevel);

			if (count == -1)
			{
				count = GetCollectionCount("LoadCollectionFromDB", urlPath.stringValue(), headers, args, error);
				if (error.stringValue().length() > 0)
				{
					MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.LoadCollectionFromDB", Doc.TypeName() + ": error while get collection count: " + error);
					throw new Exception(error.stringValue());
				}
			}
	
			int maxrows = c.MaxRows == 0 ? count : Math.min(c.MaxRows, count);
			if (ServiceType == SERTYPE_ODATA && maxrows > c.Count())
			{
				args.set_Object(new IDVariant("ID_HEADERS"), headers);
				c.ODataLoadInfo = new IDMap();
				c.ODataLoadInfo.set_Value(new IDVariant("url"), new IDVariant(urlPath));
				c.ODataLoadInfo.set_Value(new IDVariant("action"), new IDVariant("LoadCollectionFromDB"));
				c.ODataLoadInfo.set_Value(new IDVariant("pageSize"), new IDVariant(c.Count()));
				c.ODataLoadInfo.set_Value(new IDVariant("childLevel"), new IDVariant(ChildLevel));
				c.ODataLoadInfo.set_Object(new IDVariant("args"), args);
				c.SetSize(maxrows, Doc);
			}
		}

		if (c.Parent()!=null)
			c.Parent().StartEvents();
	}

	/**
	 * Saves without a link property; Link -1 selects the ordinary path.
	 */
	public boolean SaveDocToDB(IDDocument Doc, int Phase) throws Exception
	{
		return SaveDocToDB(Doc, Phase, -1);
	}

	/**
	 * Sends one save step for Doc and returns false on cancel or error, true otherwise. Phases as
	 * the filter below applies them: 1 inserts new documents, 2 updates existing ones, 3 deletes
	 * existing ones, 4 adds or removes an OData link. Link greater than 0 names the link property
	 * to save in phase 4; 0 means this document's membership in its parent's collection.
	 */
	public boolean SaveDocToDB(IDDocument Doc, int Phase, int Link) throws Exception
	{
		DOMDObj MD = Doc.GetMD();
		IDMap args = new IDMap();
		args.set_Value(new IDVariant("ID_RESPONSETYPE"), new IDVariant("TEXT"));
		args.set_Value(new IDVariant("ID_NOERROR"), new IDVariant("-1"));
		IDArray headers = new IDArray();
		headers.add_Value(new IDVariant("Accept: " + (ServiceFormat == 1 ? "application/json" : "text/xml")));
		args.set_Object(new IDVariant("ID_HEADERS"), headers);
		if (!AddAuthorizationHeader(headers))
			return false;

		// A deleted document always gets DELETE here; the phase filter below decides whether it is
		// actually sent.
		if (Doc.Deleted())
		{
			args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("DELETE"));
		}
		else
		if (Phase == 1 || Phase == 2)
		{
			// Body is the document serialised in ServiceFormat; inserted documents use POST and
			// updated ones PUT, though updates are later tunnelled through POST.
			args.set_Value(new IDVariant("ID_BODYTYPE"), new IDVariant(ServiceFormat == 1 ? "application/json" : "text/xml; charset:utf-8"));
			args.set_Value(new IDVariant("ID_BODY"), new IDVariant(Doc.SaveToXML(false, "", 0, ServiceFormat)));

			if (Doc.Inserted())
				args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("POST"));
			else
			if (Doc.Updated())
				args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("PUT"));
		}
		else
		if (Phase == 4)
		{
			// Phase 4 sends a reference to the linked resource instead of the document.
			args.set_Value(new IDVariant("ID_BODYTYPE"), new IDVariant("application/json"));

			boolean toDelete = false;
			String id = "";

			// With a link property, a document of the linked class gets this document's values
			// copied into its key properties, and its resource path becomes the reference; any of
			// those values being empty means the link is removed.
			if (Link > 0)
			{
				DOMDLinkedDoc linkedDoc = MD.GetProp(Link).LinkedDoc;
				IDDocument ldoc = Doc.CreateDocument(linkedDoc.GetDocumentClass());
				for (int i = 0 ; i < linkedDoc.GetNumProp() ; i++)
				{
					ldoc.SetPropByIndex(linkedDoc.GetSrcProp(i), Doc.GetPropByIndex(linkedDoc.GetDstProp(i)));
					if (Doc.GetPropByIndex(linkedDoc.GetDstProp(i)).Type == 0)
						toDelete = true;
				}
				id = GetResourcePath(ldoc);
			}
			else
			{
				id = GetResourcePath(Doc);
				toDelete = Doc.IsDeleted;				
			}
			
			if (toDelete)
			{
				args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("DELETE"));
			}
			else
			{
				if (Link > 0)
					args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("PUT"));
				else
					args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("POST"));
				
				XMLDoc doc = new XMLDoc();
				doc.FromJSON = true;
				XMLNode root = doc.AddNewElement("Root_JSON");

				// The reference attribute name depends on version: uri for 2 or unset, url for 3,
				// @odata.id for 4.
				if (ODataVersion <= 2)
					root.SetAttribute("uri", id);
				else
				if (ODataVersion == 3)
					root.SetAttribute("url", id);
				else
				if (ODataVersion == 4)
					root.SetAttribute("@odata.id", id);

				args.set_Value(new IDVariant("ID_BODY"), new IDVariant(doc.SaveToString(1)));
			}
		}

		// "If-Match: *" is an unconditional HTTP precondition, sent on OData updates and deletes
		// when the class asked for ETags.
		if (ServiceType == SERTYPE_ODATA && (Phase == 2 || Phase == 3))
		{
			if (MD.ODataWithEtag)
				headers.add_Value(new IDVariant("If-Match: *"));
		}

		// URL forms: phase 4 with a link property gives "/Self(key)/$links/Name" before version 4
		// or "/Self(key)/Name/$ref" in version 4; phase 4 without one uses the parent resource
		// plus this document (delete) or the collection code; other phases use the resource path,
		// without key for inserts. Example Salesforce insert of Account: "/sobjects/Account".
		String query = "/";

		if (Phase == 4)
		{
			if (Link > 0)
			{
				query += GetResourcePath(Doc);
				
				DOMDLinkedDoc linkedDoc = MD.GetProp(Link).LinkedDoc;
				
				if (ODataVersion < 4)
				{
					query += "/$links/" + linkedDoc.GetName();
				}
				else
				{
					query += "/" + linkedDoc.GetName() + "/$ref";
				}
			}
			else
			{
				query += GetResourcePath(Doc.Parent());

				if (ODataVersion < 4)
				{
					if (Doc.Deleted())
						query += "/$links/" + GetResourcePath(Doc);
					else
						query += "/$links/" + Doc.Parent().GetMD().GetColl(Doc.ParentCollection().Index).IOTCode;
				} 
				else
				{
					if (Doc.Deleted())
						query += "/" + GetResourcePath(Doc) + "/$ref";
					else
						query += "/" + Doc.Parent().GetMD().GetColl(Doc.ParentCollection().Index).IOTCode + "/$ref";
				}
			}
		}
		else
			query += GetResourcePath(Doc, !Doc.Inserted());

		// Updates are tunnelled through POST: Salesforce with "?_HttpMethod=PATCH", OData with an
		// X-HTTP-Method header of MERGE up to version 2 and PATCH later.
		if (!Doc.Inserted() && Doc.Updated())
		{
			if (ServiceType == SERTYPE_SALESFORCE)
			{
				args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("POST"));
				query += "?_HttpMethod=PATCH";
			}
			else
			if (ServiceType == SERTYPE_ODATA)
			{
				args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("POST"));
				if (ODataVersion <= 2)
					headers.add_Value(new IDVariant("X-HTTP-Method: MERGE"));
				else
					headers.add_Value(new IDVariant("X-HTTP-Method: PATCH"));
			}
		}

		IDVariant skip = new IDVariant();
		IDVariant cancel = new IDVariant();
		IDVariant urlPath = new IDVariant(query);

		// Default skip: unchanged documents, and documents both inserted and deleted, which have
		// no remote copy.
		if (!Doc.Updated() && !Doc.Inserted() && !Doc.Deleted() || Doc.Deleted() && Doc.Inserted())
			skip = new IDVariant(-1L);

		// Each phase handles one kind of change: 1 new and not deleted, 2 existing and not
		// deleted, 3 existing and deleted; every other combination is skipped.
		if (Phase == 1 && Doc.Inserted() && !Doc.Deleted()
		|| Phase == 2 && !Doc.Deleted() && !Doc.Inserted()
		|| Phase == 3 && Doc.Deleted() && !Doc.Inserted()
		)
			;
		else
			skip = new IDVariant(-1L);

		boolean childNM = false;

		if (Doc.ParentCollection() != null && Doc.Parent() != null)
			childNM = Doc.Parent().GetMD().GetColl(Doc.ParentCollection().Index).IOTMultiplicityNM;

		// Children of a many-to-many collection are not inserted; they are linked in phase 4 after
		// saving.
		if (Phase == 1 && childNM)
			skip = new IDVariant(-1L);

		// Phase 4 always reaches the hook with skip false, overriding the rules above.
		if (Phase == 4)
			skip = new IDVariant(0L);
		
		try
		{
			// The hook receives skip already set by the rules above and may change skip, cancel,
			// urlPath and args; an exception fails the save with a document error.
			BeforeSave(Doc, skip, cancel, new IDVariant(Phase), urlPath, args, new IDVariant(Link));
		}
		catch (Exception e)
		{
			MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.SaveDocToDB", Doc.GetName(1) + ": exception in Before Save event: " + e);

			Doc.AddDocError(e.toString());

			return false;
		}

		// Cancel fails the save; skip counts as success without a request.
		if (cancel.isTrue())
			return false;

		if (skip.isTrue())
			return true;

		// skip is reused for a second decision: OData updates are sent only when some non-link
		// property changed (never for many-to-many children), and OData deletes of many-to-many
		// children are replaced by link removal.
		skip = new IDVariant(0L);

		if (ServiceType == SERTYPE_ODATA)
		{
			if (Phase == 2)
			{
				skip = new IDVariant(-1L);

				if (!childNM)
					for (int i = 1; i <= MD.GetNumProp(); i++)
					{
						DOMDProp mdp = MD.GetProp(i);
		
						if (mdp.ODataType.equals("link"))
							continue;
		
						// Link properties are left out of the change test because their changes
						// are saved through phase 4.
						if (!Doc.GetPropOrigValue(i).equals(Doc.GetPropByIndex(i)))
						{
							skip = new IDVariant(0L);
							break;
						}
					}
			}
			else
			if (Phase == 3)
				skip = new IDVariant(childNM);
		}

		if (skip.isFalse())
		{
			IDVariant error = new IDVariant();
			XMLDoc res = DoHttpRequest("SaveDocToDB", urlPath.stringValue(), args, error);
			
			if (error.stringValue().length() > 0)
			{
				Doc.AddDocError(error.stringValue());
				
				return false;
			}
	
			if (res != null)
			{
				XMLNode root = res.GetRootNode();
		
				// Salesforce returns the new record id, stored into the property named "Id"; OData
				// returns the entity, and each property present in it overwrites the local value,
				// so server-assigned keys come back.
				if (ServiceType == SERTYPE_SALESFORCE)
				{
					IDVariant v = new IDVariant(root.GetAttribute("id"));
					Doc.SetPropByIndex(Doc.GetPropertyIndex("Id", false, false, false, false, true), v);
				}
				else
				if (ServiceType == SERTYPE_ODATA)
				{
					for (int i = 1; i <= MD.GetNumProp(); i++)
					{
						DOMDProp mdp = MD.GetProp(i);
						IDVariant v = StringToVariant(root.GetAttribute(mdp.IOTCode), mdp);
		
						if (v.Type != 0)
							Doc.SetPropByIndex(i, v);
					}
				}
	
				Doc.ReconnectChildren(9999);
			}
		}

		// Follow-up link saves, each a nested phase 4 call that does not reach this block again:
		// many-to-many children link or unlink themselves after phase 2 or 3, other documents save
		// each changed link property after phase 1 or 2.
		if (ServiceType == SERTYPE_ODATA)
		{
			if (childNM && (Phase == 2 || Phase == 3))
			{
				if (!SaveDocToDB(Doc, 4, 0))
					return false;
			}
			else
			if (!childNM && (Phase == 1 || Phase == 2))
			{
				for (int i = 1; i <= MD.GetNumProp(); i++)
				{
					DOMDProp mdp = MD.GetProp(i);
	
					if (mdp.ODataType.equals("link") && mdp.LinkedDoc != null)
						if (!Doc.GetPropOrigValue(i).equals(Doc.GetPropByIndex(i)))
						{
							boolean justDone = false;
							for (int j=0 ; j<mdp.LinkedDoc.GetNumProp() ; j++)
							{
								// links using an earlier property are not saved again
								if (mdp.LinkedDoc.GetDstProp(j) < i)
								{
									justDone = true;
									break;
								}
							}
							if (!justDone)
								if (!SaveDocToDB(Doc, 4, i))
									return false;
						}
				}
			}
		}
				
		return true;
	}

	/**
	 * Fills RS with rows for a value list: primary keys plus visible columns (or the first
	 * DescribeRow column) of Doc's class, filtered by equality on every property of Doc that has a
	 * value. Request errors are logged, not thrown; RS is left as prepared.
	 */
	public void LoadValueSource(IDDocument Doc, IDCachedRowSet RS, LinkedList VisibleColumns) throws Exception
	{
		DOMDObj MD = Doc.GetMD();
		
		RS.PrepareForValueSource();

		StringBuilder query = new StringBuilder();
		StringBuilder filter = new StringBuilder();

		ArrayList cols = new ArrayList();

		if (ServiceType == SERTYPE_SALESFORCE)
			query.append("SELECT ");

		String k = "";
		for (int i = 1; i <= MD.GetNumProp(); i++)
		{
			DOMDProp mdp = MD.GetProp(i);

			// PK columns come first, and cols keeps the property index of each selected column in
			// the same order as the select list.
			if (mdp.PK)
			{
				query.append(k);
				query.append(mdp.IOTCode);
				k = ",";
				cols.add(i);
			}
		}

		// With VisibleColumns, properties are matched to its entries by ObjTag ignoring case;
		// without it, only the first DescribeRow property is added and the loop stops there.
		for (int i = 1; i <= MD.GetNumProp(); i++)
		{
			DOMDProp mdp = MD.GetProp(i);

			boolean ok = false;
			if (VisibleColumns != null)
				for (ListIterator pos = VisibleColumns.listIterator(); pos.hasNext(); )
				{
					String DBCode = (String)pos.next();

					if (mdp.ObjTag.compareToIgnoreCase(DBCode) == 0)
					{
						ok = true;
						break;
					}
				}
			else
				ok = mdp.DescribeRow;

			if (ok)
			{
				query.append(",");
				query.append(mdp.IOTCode);
				cols.add(i);

				if (mdp.DescribeRow && VisibleColumns == null)
					break;
			}
		}

		if (ServiceType == SERTYPE_SALESFORCE)
		{
			query.append(" FROM ").append(MD.IOTCode);
			k = " WHERE ";
		}
		else
			k = "";

		for (int i = 1; i <= MD.GetNumProp(); i++)
		{
			DOMDProp mdp = MD.GetProp(i);

			IDVariant v = Doc.GetPropByIndex(i);

			if (v.Type == 0)
				continue;

			if (ServiceType == SERTYPE_SALESFORCE)
				query.append(k + mdp.IOTCode + " = " + ToSOQL(v, mdp));
			else
			if (ServiceType == SERTYPE_ODATA)
				filter.append(k + mdp.IOTCode + " eq " + ToSOQL(v, mdp));

			k = " and ";			
		}

		if (ServiceType == SERTYPE_SALESFORCE)
		{
			query = new StringBuilder("/query?q=").append(Glb.URLEncode(query.toString()));
		}
		else
		if (ServiceType == SERTYPE_ODATA)
		{
			StringBuilder q = new StringBuilder("/").append(MD.ODataEntitySet);

			if (ODataVersion == 4)
				q.append("?$count=true");
			else
				q.append("?$inlinecount=allpages");

			String expand = GetODataExpand(Doc);
			if (expand.length() > 0)
				q.append("&").append(expand);

			// For OData the comma list built above becomes $select, while the conditions go to a
			// separate $filter.
			q.append("&$select=").append(Glb.URLEncode(query.toString()));

			if (MD.BaseMD != null)
			{
				if (filter.length() > 0)
					filter.append(" and ");
				filter.append("isof('" + MD.ODataNamespace + "." + MD.IOTCode + "')");
			}

			if (filter.length() > 0)
				query = q.append("&$filter=").append(Glb.URLEncode(filter.toString()));
			else
				query = q;
		}

		IDMap args = new IDMap();
		args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("GET"));
		args.set_Value(new IDVariant("ID_NOERROR"), new IDVariant("-1"));
		IDArray headers = new IDArray();
		headers.add_Value(new IDVariant("Accept: " + (ServiceFormat == 1 ? "application/json" : "text/xml")));
		args.set_Object(new IDVariant("ID_HEADERS"), headers);
		if (!AddAuthorizationHeader(headers))
			return;

		IDVariant skip = new IDVariant();
		IDVariant urlPath = new IDVariant(query.toString());

		OnGetValueSource(Doc, RS, skip, urlPath, args);

		// A skipping hook is taken to have filled RS itself; it is only rewound.
		if (skip.isTrue())
		{
			if (!RS.EOF())
				RS.MoveFirst();

			return;
		}

		IDVariant error = new IDVariant();
		XMLDoc res = DoHttpRequest("LoadValueSource", urlPath.stringValue(), args, error);

		if (error.stringValue().length() > 0)
			MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.LoadValueSource", Doc.TypeName() + ": error while loading value source: " + error.stringValue());
		else if (res != null)
		{
			try
			{
				XMLNode root = res.GetRootNode();

				IDCollection Coll = new IDCollection();
				int count = LoadCollectionFromJSON(Doc, Coll, root, 0);
	
				if (count == -1)
				{
					count = GetCollectionCount("LoadValueSource", urlPath.stringValue(), headers, args, error);
					if (error.stringValue().length() > 0)
					{
						MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.LoadValueSource", Doc.TypeName() + ": error while get collection count: " + error);
						return;
					}
				}
	
				int maxrows = Coll.MaxRows == 0 ? count : Math.min(Coll.MaxRows, count);
				if (ServiceType == SERTYPE_ODATA && maxrows > Coll.Count())
				{
					args.set_Object(new IDVariant("ID_HEADERS"), headers);
					Coll.ODataLoadInfo = new IDMap();
					Coll.ODataLoadInfo.set_Value(new IDVariant("url"), new IDVariant(urlPath));
					Coll.ODataLoadInfo.set_Value(new IDVariant("action"), new IDVariant("LoadValueSource"));
					Coll.ODataLoadInfo.set_Value(new IDVariant("pageSize"), new IDVariant(Coll.Count()));
					Coll.ODataLoadInfo.set_Value(new IDVariant("childLevel"), new IDVariant(0L));
					Coll.ODataLoadInfo.set_Object(new IDVariant("args"), args);
					Coll.SetSize(maxrows, Doc);
				}

				IDCachedRowSet RSL = new IDCachedRowSet();
				RowSetMetaDataImpl RSMD = new RowSetMetaDataImpl();
	
				RSMD.setColumnCount(cols.size());
	
				// Converts each DataType into a java.sql.Types constant for the row set: 4
				// INTEGER, 8 DOUBLE, 3 DECIMAL, 12 VARCHAR, 91 DATE, 2004 BLOB, 16 BOOLEAN; other
				// codes are passed through unchanged.
				for (int i = 0; i < cols.size(); i++)
				{
					DOMDProp mdp = MD.GetProp((Integer)cols.get(i));
	
					RSMD.setColumnName(i + 1, mdp.ObjTag);
	
					int dt = mdp.DataType;
	
					switch (dt)
					{
						case 1:
							dt = 4;
							break;
						case 2:
							dt = 8;
							break;
						case 3:
						case 4:
							dt = 3;
							break;
						case 5:
							dt = 12;
							break;
						case 6:
							dt = 91;
							break;
						case 7:
							dt = 91;
							break;
						case 8:
							dt = 91;
							break;
						case 9:
							dt = 12;
							break;
						case 10:
							dt = 2004;
							break;
						case 11:
							dt = 16;
							break;
						case 12:
							dt = 12;
							break;
					}
	
					RSMD.setColumnType(i + 1, dt);
				}
	
				RSL.setMetaData(RSMD);
	
				// Rows are copied from the temporary collection into a new row set, which then
				// replaces the contents of RS.
				LoadRSFromCollection(RSL, Coll);
	
				if (!RSL.EOF())
					RSL.MoveFirst();
	
				RS.CopyFrom(RSL);
			}
			catch (Exception ex)
			{
				MainFrm.getDTTObj().AddException("", "IOTConnector.LoadValueSource", MD.UIName + ": Exception while loading a value source", ex);
			}
		}
	}

	/**
	 * Smart lookup: retries with ever looser criteria until rows are found, returning the try
	 * number reached. GetLKEQbe makes try 0 exact, try 1 prefix match, tries 2 and up contain
	 * matches joined by and, tries 3 and up joined by or, tries 4 and up also search other text
	 * columns. The loop stops at rows, at the hook's cancel or skip, when no value was typed
	 * (nullv true), or after try 5.
	 */
	public int GetLKE(IDDocument Doc, IDCachedRowSet RS, IDVariant nullv, LinkedList FixedProp, IDDocument CallerDoc) throws Exception
	{
		DOMDObj MD = Doc.GetMD();
		IDVariant skip = new IDVariant();

		int ntry = -1;
		String osql = null;

		do
		{
			ntry++;

			if (RS.IsOpen())
				RS.Close();

			// Without pQuery or with LKEDOAllProperties on, all properties are candidates;
			// otherwise only the header columns of pQuery, plus PK and DO_CODE properties.
			HashMap ListedProps = RS.pQuery == null || RS.pQuery.Parent.MainFrm.ParamsObj().LKEDOAllProperties ? null : RS.pQuery.HeaderColumns;

			String query = GetLKEQbe(Doc, ntry, nullv, FixedProp, RS.pQuery);

			IDMap args = new IDMap();
			args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("GET"));
			args.set_Value(new IDVariant("ID_NOERROR"), new IDVariant("-1"));
			IDArray headers = new IDArray();
			headers.add_Value(new IDVariant("Accept: " + (ServiceFormat == 1 ? "application/json" : "text/xml")));
			args.set_Object(new IDVariant("ID_HEADERS"), headers);
			if (!AddAuthorizationHeader(headers))
				return ntry;

			IDVariant cancel = new IDVariant();
			IDVariant urlPath = new IDVariant(query.toString());

			// The hook sees the try number and may fill RS, set cancel or set skip; any of these
			// ends the lookup at the check below.
			OnGetLKE(Doc, RS, new IDVariant(ntry), nullv, skip, cancel, CallerDoc, urlPath, args);

			if (RS.pQuery != null)
			{
				if (MainFrm instanceof WebEntryPoint)
					RS.pQuery.LkeRSLimitedBySystem = ((WebEntryPoint)MainFrm).ParamsObj().PanelLimitOnGetSmartLookup;
				else 
					RS.pQuery.LkeRSLimitedBySystem = false;
			}

			if (cancel.isTrue() || RS.RecordCount() > 0 || skip.isTrue())
				return ntry;

			// A request is made only when a value was typed and the query differs from the
			// previous try's, so a loosening step that changes nothing sends nothing.
			if (nullv.isFalse() && !query.equals(osql) && query.length() > 0)
			{
				osql = query;

				IDVariant error = new IDVariant();
				XMLDoc res = DoHttpRequest("GetLKE", urlPath.stringValue(), args, error);

				if (error.stringValue().length() > 0)
				{
					MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.GetLKE", Doc.TypeName() + ": error while loading LKE data: " + error.stringValue());
					return ntry;
				}

				if (res != null)
				{
					try
					{
						XMLNode root = res.GetRootNode();

						if (RS.IsOpen())
							RS.Close();

						if (RS.pQuery != null)
							RS.pQuery.LkeRSLimitedBySystem = true;

						IDCollection Coll = new IDCollection();
						int count = LoadCollectionFromJSON(Doc, Coll, root, 0);

						if (count == -1)
						{
							count = GetCollectionCount("GetLKE", urlPath.stringValue(), headers, args, error);
							if (error.stringValue().length() > 0)
								MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.GetLKE", Doc.TypeName() + ": error while get collection count: " + error);
						}

						int maxrows = Coll.MaxRows == 0 ? count : Math.min(Coll.MaxRows, count);
						if (ServiceType == SERTYPE_ODATA && maxrows > Coll.Count())
						{
							args.set_Object(new IDVariant("ID_HEADERS"), headers);
							Coll.ODataLoadInfo = new IDMap();
							Coll.ODataLoadInfo.set_Value(new IDVariant("url"), new IDVariant(urlPath));
							Coll.ODataLoadInfo.set_Value(new IDVariant("action"), new IDVariant("GetLKE"));
							Coll.ODataLoadInfo.set_Value(new IDVariant("pageSize"), new IDVariant(Coll.Count()));
							Coll.ODataLoadInfo.set_Value(new IDVariant("childLevel"), new IDVariant(0L));
							Coll.ODataLoadInfo.set_Object(new IDVariant("args"), args);
							Coll.SetSize(maxrows, Doc);
						}

						IDCachedRowSet RSL = new IDCachedRowSet();

						ArrayList cols = new ArrayList();

						for (int i = 1; i <= MD.GetNumProp(); i++)
						{
							DOMDProp mdp = MD.GetProp(i);

							// Same column rule as the select list in GetLKEQbe: properties with an
							// IOTCode and DataType other than 10, which StringToVariant treats as
							// binary data, limited to listed properties when a list applies.
							if (mdp.IOTCode.length() > 0 && mdp.DataType != 10)
							{
								boolean skipProp = false;
								
								if (ListedProps != null && !mdp.PK && !"DO_CODE".equals(mdp.Concept))
								{
									skipProp = true;
									
									for (Iterator listedPropTags = ListedProps.keySet().iterator(); listedPropTags.hasNext(); )
									{
										String tag = (String) listedPropTags.next();
										
										if (tag.compareToIgnoreCase(mdp.ObjTag) == 0)
										{
											skipProp = false;
											break;
										}
									}
								}
								
								if (!skipProp)
									cols.add(i);
							}
						}

						RowSetMetaDataImpl RSMD = new RowSetMetaDataImpl();

						RSMD.setColumnCount(cols.size());

						for (int i = 0; i < cols.size(); i++)
						{
							DOMDProp mdp = MD.GetProp((Integer)cols.get(i));

							RSMD.setColumnName(i + 1, mdp.ObjTag);

							int dt = mdp.DataType;

							switch (dt)
							{
								case 1:
									dt = 4;
									break;
								case 2:
									dt = 8;
									break;
								case 3:
								case 4:
									dt = 3;
									break;
								case 5:
									dt = 12;
									break;
								case 6:
									dt = 91;
									break;
								case 7:
									dt = 91;
									break;
								case 8:
									dt = 91;
									break;
								case 9:
									dt = 12;
									break;
								case 10:
									dt = 2004;
									break;
								case 11:
									dt = 16;
									break;
								case 12:
									dt = 12;
									break;
							}

							RSMD.setColumnType(i + 1, dt);
						}

						RSL.setMetaData(RSMD);

						LoadRSFromCollection(RSL, Coll);

						RS.CopyFrom(RSL);
					}
					catch (Exception ex)
					{
						MainFrm.getDTTObj().AddException("", "IOTConnector.GetLKE", MD.UIName + ": Exception while loading a LKE", ex);
					}
				}
			}

			if (RS.RecordCount() > 0)
				return ntry;

			if (ntry > 100)
			{
				MainFrm.getDTTObj().AddMsg(1, "", 169, "IOTConnector.GetLKE", Doc.GetName(1) + ": Too many Smart Lookup tries. Did you forget to set Cancel to TRUE?");
				return ntry;
			}
		}
		while ((ntry < 5 || skip.isTrue()) && nullv.isFalse());

		return ntry;
	}

	/**
	 * Builds the lookup URL for try ntry from the values typed into Doc and returns "" when there
	 * is no condition. nullv is set true first and false once any typed value is used, which tells
	 * GetLKE whether to keep trying.
	 */
	private String GetLKEQbe(IDDocument Doc, int ntry, IDVariant nullv, LinkedList FixedProp, PQuery pQuery) throws Exception
	{
		HashMap ListedProps = pQuery == null || pQuery.Parent.MainFrm.ParamsObj().LKEDOAllProperties ? null : pQuery.HeaderColumns;
		LinkedList VisibleProps = pQuery == null ? null : pQuery.VisibleColumns;
		DOMDObj MD = Doc.GetMD();

		StringBuilder query = new StringBuilder();

		int j = 0;

		if (ServiceType == SERTYPE_SALESFORCE)
			query.append("SELECT ");

		for (int i = 1; i <= MD.GetNumProp(); i++)
		{
			DOMDProp mdp = MD.GetProp(i);

			if (mdp.IOTCode.length() > 0 && mdp.DataType != 10)
			{
				boolean skipProp = false;
				
				if (ListedProps != null && !mdp.PK && !"DO_CODE".equals(mdp.Concept))
				{
					skipProp = true;
					
					for (Iterator listedPropTags = ListedProps.keySet().iterator(); listedPropTags.hasNext(); )
					{
						String tag = (String) listedPropTags.next();
						
						if (tag.compareToIgnoreCase(mdp.ObjTag) == 0)
						{
							skipProp = false;
							break;
						}
					}
				}
				
				if (!skipProp)
				{
					if (j > 0)
						query.append(",");
	
					j++;
	
					query.append(mdp.IOTCode);
				}
			}
		}

		if (ServiceType == SERTYPE_SALESFORCE)
			query.append(" FROM ").append(MD.IOTCode).append(" WHERE ");

		nullv.set(IDVariant.TRUE);

		String qbe = "";

		if (FixedProp != null)
		{
			for (ListIterator ii = FixedProp.listIterator(); ii.hasNext(); )
			{
				// FixedProp holds property indexes whose values are always ANDed as equality
				// conditions and are never used as search text.
				int vv = (int)(Integer)ii.next();
				DOMDProp mdp = MD.GetProp(vv);

				String v = Doc.GetPropByIndex(vv).stringValue();

				if (v.length() > 0)
				{
					String cri = ToSOQL(new IDVariant(v), mdp);

					if (ServiceType == SERTYPE_SALESFORCE)
						cri = mdp.IOTCode + " = " + cri;
					else
					if (ServiceType == SERTYPE_ODATA)
						cri = mdp.IOTCode + " eq " + cri;

					if (qbe.length() > 0)
						qbe += " and ";
					qbe += cri;
				}
			}

			if (qbe.length() > 0)
			{
				query.append("(" + qbe + ") and ");
				qbe = "";
			}
		}
		else
			FixedProp = new LinkedList();

		for (int i = 1; i <= MD.GetNumProp(); i++)
		{
			String v = Doc.GetPropByIndex(i).stringValue();
			DOMDProp mdp = MD.GetProp(i);
			boolean skipProp = false;
			
			if (ListedProps != null)
			{
				skipProp = true;
				
				for (Iterator listedPropTags = ListedProps.keySet().iterator(); listedPropTags.hasNext(); )
				{
					String tag = (String) listedPropTags.next();
					
					if (tag.compareToIgnoreCase(mdp.ObjTag) == 0)
					{
						skipProp = false;
						break;
					}
				}
			}
			
			if (!skipProp)
			{
				for (ListIterator ii = FixedProp.listIterator(); ii.hasNext(); )
				{
					int vv = (int)(Integer)ii.next();
	
					if (vv == i)
					{
						v = "";
						break;
					}
				}
				boolean ugu = false;

				if (v.length() > 0)
				{
					nullv.set(IDVariant.FALSE);

					// A '*' at either end becomes '%'. Example: without wildcards, "ab" stays
					// exact on try 0, becomes "ab%" on try 1 and "%ab%" from try 2; "*ab" becomes
					// "%ab" on every try.
					if (v.charAt(0) == '*') 
						v = "%" + v.substring(1);

					if (v.charAt(v.length()-1) == '*') 
						v = v.substring(0, v.length()-1) + "%";

					if (v.charAt(0) != '%' && v.charAt(v.length()-1) != '%')
					{
						if (ntry == 0)
							ugu = true;
						else
						if (ntry == 1)
							v += "%";
						else
							v = "%" + v + "%";
					}

					String cri = "";

					if (ugu)
					{
						if (ServiceType == SERTYPE_SALESFORCE)
							cri = mdp.IOTCode + " = " + ToSOQL(new IDVariant(v), mdp);

						if (ServiceType == SERTYPE_ODATA)
							cri = mdp.IOTCode + " eq " + ToSOQL(new IDVariant(v), mdp);
					}
					else
					{
						if (ServiceType == SERTYPE_SALESFORCE)
							cri = mdp.IOTCode + " like " + ToSOQL(new IDVariant(v), mdp);
						else
						if (ServiceType == SERTYPE_ODATA)
						{
							// OData has no like, so the pattern becomes a function: "%" alone
							// gives "ne null", "%x" endswith, "x%" startswith, "%x%" indexof
							// greater than -1, and any other form a case-insensitive equality with
							// the literal text. Example: "%ab%" gives indexof(tolower(Name),
							// tolower(ab as ToSOQL quotes it)) gt -1.
							int first = v.indexOf("%");
							int last = v.lastIndexOf("%");
							if (first == last && v.length() == 1)
								cri = mdp.IOTCode + " ne null";
							else
							if (first == last && first == 0)
								cri = "endswith(tolower(" + mdp.IOTCode + "), tolower(" + ToSOQL(new IDVariant(v.substring(1)), mdp) + "))";
							else
							if (first == last && first == v.length() - 1)
								cri = "startswith(tolower(" + mdp.IOTCode + "), tolower(" + ToSOQL(new IDVariant(v.substring(0, v.length() - 1)), mdp) + "))";
							else
							if (first == 0 && last == v.length() - 1)
								cri = "indexof(tolower(" + mdp.IOTCode + "), tolower(" + ToSOQL(new IDVariant(v.substring(1, v.length() - 1)), mdp) + ")) gt -1";
							else
								cri = "tolower(" + mdp.IOTCode + ") eq tolower(" + ToSOQL(new IDVariant(v), mdp) + ")";
						}
					}

					// Conditions are joined with and up to try 2 and with or from try 3.
					if (qbe.length() > 0)
						if (ntry > 2)
							qbe += " or ";
						else
							qbe += " and ";

					qbe += cri;
				}
			}
		}

		// From try 4, each candidate text column without a typed value is also searched for every
		// typed value, so a word typed in one field can match another column.
		if (ntry > 3)
		{
			for (j = 1; j <= MD.GetNumProp(); j++)
			{
				DOMDProp mdp = MD.GetProp(j);

				boolean ok = false;
				if (VisibleProps != null)
				{
					for (int k=0; k<VisibleProps.size(); k++)
						if (((String)VisibleProps.get(k)).compareToIgnoreCase(mdp.ObjTag) == 0)
						{
							ok = true;
							break;
						}
				}

				// With VisibilityColumnsMode 0, extra candidates are non-fixed properties that are
				// listed, or when no list applies, string-class properties longer than 4
				// characters that are neither PK nor FK.
				if (!ok && pQuery != null && pQuery.VisibilityColumnsMode == 0)
				{
					ok = true;

					for (ListIterator ii = FixedProp.listIterator(); ii.hasNext(); )
					{
						int vv = (int)(Integer)ii.next();

						if (vv == j)
						{
							ok = false;
							break;
						}
					}

					if (ok)
					{
						if (ListedProps != null)
						{
							ok = false;
							
							for (Iterator listedPropTags = ListedProps.keySet().iterator(); listedPropTags.hasNext(); )
							{
								String tag = (String) listedPropTags.next();
								
								if (tag.compareToIgnoreCase(mdp.ObjTag) == 0)
								{
									ok = true;
									break;
								}
							}
						}
						else
							ok = Glb.ClassDT(mdp.DataType) == 3 && mdp.MaxLength > 4 && !mdp.PK && !mdp.FK;
					}
				}
				
				if (ok && Doc.GetPropByIndex(j).stringValue().length() > 0)
					ok = false;

				if (ok && mdp.IOTCode.length() == 0)
					ok = false;

				if (ok)
				{
					String v = Doc.GetPropByIndex(j).stringValue();

					if (v.length() == 0)
					{
						for (int i = 1; i <= MD.GetNumProp(); i++)
						{
							v = Doc.GetPropByIndex(i).stringValue();

							for (ListIterator ii = FixedProp.listIterator(); ii.hasNext(); )
							{
								int vv = (int)(Integer)ii.next();

								if (vv == i)
								{
									v = "";
									break;
								}
							}
							if (v.length() > 0)
							{
								nullv.set(IDVariant.FALSE);

								if (v.charAt(0) == '*') 
									v = "%" + v.substring(1);

								if (v.charAt(v.length()-1) == '*') 
									v = v.substring(0, v.length()-1) + "%";

								if (v.charAt(0) != '%' && v.charAt(v.length()-1) != '%')
								{
									if (ntry == 1)
										v += "%";
									else
										v = "%" + v + "%";
								}

								String cri = "";
								if (ServiceType == SERTYPE_SALESFORCE)
									cri = mdp.IOTCode + " like " + ToSOQL(new IDVariant(v), mdp);
								else
								if (ServiceType == SERTYPE_ODATA && !v.equals("%"))
								{
									int first = v.indexOf("%");
									int last = v.lastIndexOf("%");
									if (first == last && v.length() == 1)
										cri = mdp.IOTCode + " ne null";
									else
									if (first == last && first == 0)
										cri = "endswith(tolower(" + mdp.IOTCode + "), tolower(" + ToSOQL(new IDVariant(v.substring(1)), mdp) + "))";
									else
									if (first == last && first == v.length() - 1)
										cri = "startswith(tolower(" + mdp.IOTCode + "), tolower(" + ToSOQL(new IDVariant(v.substring(0, v.length() - 1)), mdp) + "))";
									else
									if (first == 0 && last == v.length() - 1)
										cri = "indexof(tolower(" + mdp.IOTCode + "), tolower(" + ToSOQL(new IDVariant(v.substring(1, v.length() - 1)), mdp) + ")) gt -1";
									else
										cri = "tolower(" + mdp.IOTCode + ") eq tolower(" + ToSOQL(new IDVariant(v), mdp) + ")";
								}

								if (qbe.length() > 0)
									if (ntry > 2)
										qbe += " or ";
									else
										qbe += " and ";

								qbe += cri;
							}
						}
					}
				}
			}
		}

		if (qbe.length() == 0)
			return "";

		// Requests one row more than maxLookupRows, which defaults to 30. Example: 30 gives LIMIT
		// 31 or $top=31.
		int maxLookupRows = 30;
		if (MainFrm instanceof WebEntryPoint)
			maxLookupRows = ((WebEntryPoint)MainFrm).ParamsObj().MaxLookupRows;

		if (ServiceType == SERTYPE_SALESFORCE)
		{
			query.append("(" + qbe + ") LIMIT " + (maxLookupRows + 1));

			query = new StringBuilder("/query?q=" + Glb.URLEncode(query.toString()));
		}
		else
		if (ServiceType == SERTYPE_ODATA)
		{
			if (MD.ODataEntitySet.length() > 0)
			{
				StringBuilder q = new StringBuilder("/").append(MD.ODataEntitySet);
	
				if (ODataVersion == 4)
					q.append("?$count=true");
				else
					q.append("?$inlinecount=allpages");

				String expand = GetODataExpand(Doc);
				if (expand.length() > 0)
					q.append("&").append(expand);

				query = q.append("&$select=").append(Glb.URLEncode(query.toString()));

				if (MD.BaseMD != null)
				{
					if (qbe.length() > 0)
						qbe = qbe + " and ";
					qbe = qbe + "isof('" + MD.ODataNamespace + "." + MD.IOTCode + "')";
				}
				
				if (qbe.length() > 0)
					query.append("&$filter=").append(Glb.URLEncode(qbe));
	
				query.append("&$top=").append(maxLookupRows + 1);
			}
		}

		return query.toString();
	}

	/**
	 * Loads one document unless already loaded, then its children to ChildLevel. With every PK set
	 * it GETs the resource directly; otherwise it queries by every property that has a value and
	 * requires exactly one match, throwing on none or several.
	 */
	public void LoadFromDB(IDDocument Doc, int ChildLevel) throws Exception
	{
		DOMDObj MD = Doc.GetMD();

		if (!Doc.Loaded())
		{
			// A class with no PK property keeps pkdef true and is fetched by resource path.
			boolean pkdef = true;
			boolean anydef = false;
			for (int i = 1; i <= MD.GetNumProp(); i++)
			{
				DOMDProp mdp = MD.GetProp(i);
				if (mdp.PK)
				{
					IDVariant v = Doc.GetPropByIndex(i);
					if (v.Type == 0)
					{
						pkdef = false;
						break;
					}
				}
			}
	
			StringBuilder query = new StringBuilder();

			if (pkdef)
			{
				query.append("/").append(GetResourcePath(Doc));

				if (ServiceType == SERTYPE_ODATA)
				{
					String expand = GetODataExpand(Doc);
					if (expand.length() > 0)
						query.append("?").append(expand);
				}
			}
			else
			{
				String k = "";
	
				if (ServiceType == SERTYPE_SALESFORCE)
				{
					query.append("SELECT ");
					int j = 0;
					for (int i = 1; i <= MD.GetNumProp(); i++)
					{
						DOMDProp mdp = MD.GetProp(i);
			
						if (mdp.IOTCode.length() == 0)
							continue;
			
						if (j > 0)
						query.append(", ");
						j++;
				
						query.append(mdp.IOTCode);
					}
		
					query.append(" FROM ").append(MD.IOTCode);
		
					k = " WHERE ";
				}

				for (int i = 1; i <= MD.GetNumProp(); i++)
				{
					DOMDProp mdp = MD.GetProp(i);
					if (mdp.IOTCode.length() == 0)
						continue;

					IDVariant v = Doc.GetPropByIndex(i);
					if (v.Type == 0)
						continue;
	
					if (ServiceType == SERTYPE_SALESFORCE)
						query.append(k + "(" + mdp.IOTCode + "=" + ToSOQL(v, mdp) + ")");
					else
					if (ServiceType == SERTYPE_ODATA)
						query.append(k + "(" + mdp.IOTCode + " eq " + ToSOQL(v, mdp) + ")");
		
					k = " and ";
		
					anydef = true;
				}
	
				if (ServiceType == SERTYPE_SALESFORCE)
				{
					query = new StringBuilder("/query?q=").append(Glb.URLEncode(query.toString()));
				}
				else
				if (ServiceType == SERTYPE_ODATA)
				{
					StringBuilder q = new StringBuilder("/").append(MD.ODataEntitySet);
	
					if (ODataVersion == 4)
						q.append("?$count=true");
					else
						q.append("?$inlinecount=allpages");

					String expand = GetODataExpand(Doc);
					if (expand.length() > 0)
						q.append("&").append(expand);

					if (MD.BaseMD != null)
						query.append(" and isof('" + MD.ODataNamespace + "." + MD.IOTCode + "')");

					query = q.append("&$filter=").append(Glb.URLEncode(query.toString()));
				}
			}
	
			// Neither a full key nor any value leaves nothing to search by.
			if (!pkdef && !anydef)
				throw new Exception("ERR -100003: " + MD.IOTCode + " Nessun campo valorizzato");
	
			IDMap args = new IDMap();
			args.set_Value(new IDVariant("ID_TYPE"), new IDVariant("GET"));
			args.set_Value(new IDVariant("ID_NOERROR"), new IDVariant("-1"));
			IDArray headers = new IDArray();
			headers.add_Value(new IDVariant("Accept: " + (ServiceFormat == 1 ? "application/json" : "text/xml")));
			args.set_Object(new IDVariant("ID_HEADERS"), headers);
			if (!AddAuthorizationHeader(headers))
				return;
	
			IDVariant skip = new IDVariant();
			IDVariant urlPath = new IDVariant(query.toString());
	
			BeforeLoad(Doc, skip, urlPath, args);

			if (skip.isTrue())
				return;
	
			IDVariant error = new IDVariant();
			XMLDoc res = DoHttpRequest("LoadFromDB", urlPath.stringValue(), args, error);
			
			if (error.stringValue().length() > 0)
			{
				MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.LoadFromDB", Doc.TypeName() + ": error while loading document: " + error.stringValue());
				throw new Exception(error.stringValue());
			}

			int count = 0;
			XMLNode root = null;
			if (res != null)
			{
				root = res.GetRootNode();
				// A keyed GET counts as one record; a query uses the reply's total, and -1 when
				// absent passes both checks below.
				if (pkdef)
					count = 1;
				else
					count = GetCountFromResult(root);
			}
	
			if (count == 0)
				throw new Exception("ERR -100004: " + MD.IOTCode + " Object not found");
			if (count > 1)
				throw new Exception("ERR -100005: " + MD.IOTCode + " Can not identify the object");
	
			Doc.StopEvents();
			try
			{
				XMLNode record = null;

				// A keyed reply is the record itself; a query reply has the first record as the
				// root's first child.
				if (pkdef)
					record = root;
				else
					record = root.GetNextNode();

				record.SetAttribute("JSON_IGNORENAME", "1");
				MDOInit.LoadXMLNode(Doc, record.GetNode(), true);
			}
			catch (Exception e)
			{
				MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.LoadFromDB", Doc.GetName(1) + ": error while loading document: " + e);
				throw e;
			}
			// SetOriginal makes the loaded values the baseline that SaveDocToDB compares with
			// GetPropOrigValue.
			Doc.SetOriginal();
		}

		// Children are loaded even for an already loaded document; a true result then marks it
		// changed.
		boolean ndl = Doc.LoadChildrenFromDB(ChildLevel);

		if (!Doc.Loaded())
		{
			Doc.set_Loaded(true);
			Doc.MarkAsChanged();
			Doc.StartEvents();
		}
		else
		if (ndl)
			Doc.MarkAsChanged();
	}

	/**
	 * One row per document in the collection, with each column filled from the property whose name
	 * matches the row set's field name.
	 */
	private void LoadRSFromCollection(IDCachedRowSet RS, IDCollection Coll) throws Exception
	{
		Coll.MoveFirst();
		while (!Coll.IsEof())
		{
			IDDocument d = Coll.GetAt();

			LinkedList values = new LinkedList();
			for (int i = 1; i <= RS.GetNumFields(); i++)
				values.add(d.GetPropDirect(d.GetPropIndex(RS.GetName(i))));
			RS.AddRow(values);

			Coll.MoveNext();
		}
	}

	/**
	 * Formats a value as a literal for SOQL or OData filters and keys. Null gives "null"; numeric
	 * codes 1 to 4 pass integer-like variants through and convert others through double; 5, 9 and
	 * 12 are quoted by IDL.Quote; 11 gives true or false; unknown codes give "".
	 */
	public String ToSOQL(IDVariant Value, DOMDProp mdp)
	{
		if (IDL.IsNull(Value))
			return "null";

		switch (mdp.DataType)
		{
			case 1:
			case 2:
			case 3:
			case 4:
				if (Value.Type == 4 || Value.Type == 2 || Value.Type == 1)
					return Value.stringValue();
				else
					return new IDVariant(Value.dblValue()).stringValue();
			case 5:
			case 9:
			case 12:
				return IDL.Quote(Value);
			case 6:
			case 7:
			case 8:
				String f = "";
				// Dates use the JVM default time zone here; OData up to version 3 (including
				// unset) wraps them as datetime'...' with every Z removed.
				switch (mdp.DataType)
				{
					case 6: f = "yyyy-MM-dd"; break;
					case 7: f = "HH:mm:ss'Z'"; break;
					case 8: f = "yyyy-MM-dd'T'HH:mm:ss'Z'"; break;
				}
				SimpleDateFormat df = new SimpleDateFormat();
	
				df.applyPattern(f);
	
				Date d = Value.dateValue();
				
				if (ServiceType == SERTYPE_ODATA && ODataVersion <= 3)
					return "datetime'" + df.format(d).replaceAll("Z", "") + "'";
				else
					return df.format(d);
			case 11:
				if (Value.booleanValue())
					return "true";
				else
					return "false";
			default:
				return "";
		}
	}

	/**
	 * Turns query-by-example text for one property into a filter expression, returning "" for
	 * empty text. Segments split on ';' are alternatives joined with " or ". A leading '§' turns
	 * off pattern matching; a leading '=' makes the whole text one exact value, since p1 never
	 * advances.
	 */
	private String GetQBEFilter(String Text, DOMDProp mdp)
	{
		String CplxCri = "";

		int p1 = -1;
		int p2 = -1;
		boolean UseLike = true;

		if (Text.length() > 0 && Text.charAt(0) == '\u00a7')
		{
			Text = Text.substring(1);
			UseLike = false;
		}

		if (Text.length() == 0)
			return "";

		WebEntryPoint w = null;
		if (MainFrm instanceof WebEntryPoint)
			w = (WebEntryPoint)MainFrm;

		boolean QBETrueLT = w != null ? w.ParamsObj().QBETrueLessThan : false; 
		int LikeMode = w != null ? w.ParamsObj().PanelsLikeMode : Glb.PAN_LIKESTARTS;

		do
		{
			// p2 marks the end of the previous segment, p1 the next ';'. Example: "a;b" gives Cri
			// "a" with p1 1, then p2 1, p1 -1 and Cri "b".
			if (Text.charAt(0) != '=')
				p1 = Text.indexOf(";", p1 + 1);

			String Cri;
			if (p1 >= 0)
				Cri = Text.substring(p2 + 1, p1);
			else
				Cri = Text.substring(p2 + 1);

			String sqlcri = "";
			String par[] = new String[2];
			par[0] = "";
			par[1] = "";

			if (Cri.length() == 0)
				;
			else
			{
				// ">x" and "<x" give greater and less comparisons, strict only when
				// QBETrueLessThan is on; for date codes 8 and 6 a partial date is widened to its
				// boundary and always compared with ">=" or "<".
				if (Cri.length() > 1 && Cri.charAt(0) == '>')
				{
					if (QBETrueLT)
					{
						if (ServiceType == SERTYPE_SALESFORCE)
							sqlcri = mdp.IOTCode + " > ?";
						else
						if (ServiceType == SERTYPE_ODATA)
							sqlcri = mdp.IOTCode + " gt ?";
					}
					else
					{
						if (ServiceType == SERTYPE_SALESFORCE)
							sqlcri = mdp.IOTCode + " >= ?";
						else
						if (ServiceType == SERTYPE_ODATA)
							sqlcri = mdp.IOTCode + " ge ?";
					}

					par[0] = Cri.substring(1);

					if (mdp.DataType == 8
						|| mdp.DataType == 6)
					{
						IDVariant d = IDL.ParsePartialDate(w, par[0], QBETrueLT ? 1 : 0);

						if (d.Type != 0)
						{
							if (ServiceType == SERTYPE_SALESFORCE)
								sqlcri = mdp.IOTCode + " >= ?";
							else
							if (ServiceType == SERTYPE_ODATA)
								sqlcri = mdp.IOTCode + " ge ?";

							par[0] = d.stringValue();
						}
					}
				}

				if (Cri.length() > 1 && Cri.charAt(0) == '<')
				{
					if (QBETrueLT)
					{
						if (ServiceType == SERTYPE_SALESFORCE)
							sqlcri = mdp.IOTCode + " < ?";
						else
						if (ServiceType == SERTYPE_ODATA)
							sqlcri = mdp.IOTCode + " lt ?";
					}
					else
					{
						if (ServiceType == SERTYPE_SALESFORCE)
							sqlcri = mdp.IOTCode + " <= ?";
						else
						if (ServiceType == SERTYPE_ODATA)
							sqlcri = mdp.IOTCode + " le ?";
					}

					par[0] = Cri.substring(1);

					if (mdp.DataType == 8
						|| mdp.DataType == 6)
					{
						IDVariant d = IDL.ParsePartialDate(w, par[0], QBETrueLT ? 0 : 1);

						if (d.Type != 0)
						{
							if (ServiceType == SERTYPE_SALESFORCE)
								sqlcri = mdp.IOTCode + " < ?";
							else
							if (ServiceType == SERTYPE_ODATA)
								sqlcri = mdp.IOTCode + " lt ?";

							par[0] = d.stringValue();
						}
					}
				}

				// "." alone means not null and "!" alone means null.
				if (Cri.length() == 1 && Cri.charAt(0) == '.')
				{
					if (ServiceType == SERTYPE_SALESFORCE)
						sqlcri = mdp.IOTCode + " != null";
					else
					if (ServiceType == SERTYPE_ODATA)
						sqlcri = mdp.IOTCode + " ne null";
				}

				if (Cri.length() == 1 && Cri.charAt(0) == '!')
				{
					if (ServiceType == SERTYPE_SALESFORCE)
						sqlcri = mdp.IOTCode + " = null";
					else
					if (ServiceType == SERTYPE_ODATA)
						sqlcri = mdp.IOTCode + " eq null";
				}

				// "#x" negates: strings become not like or the negated OData function, other types
				// "!=" or "ne", and partial dates a test outside their range.
				if (Cri.length() > 1 && Cri.charAt(0) == '#')
				{
					Cri = Cri.substring(1);

					if (UseLike && Glb.ClassDT(mdp.DataType) == 3)
					{
						if (Cri.indexOf("*") == -1 && Cri.indexOf("%") == -1)
							Cri = (LikeMode == Glb.PAN_LIKECONTAINS ? "*" : "") + Cri + "*";
						Cri = Cri.replace('*', '%');

						if (ServiceType == SERTYPE_SALESFORCE)
							sqlcri += " not " + mdp.IOTCode + " like ?";
						else
						if (ServiceType == SERTYPE_ODATA)
						{
							int first = Cri.indexOf("%");
							int last = Cri.lastIndexOf("%");
							if (first == last && first == 0)
							{
								sqlcri += "not endswith(tolower(" + mdp.IOTCode + "), tolower(?))";
								Cri = Cri.substring(1);
							}
							else
							if (first == last && first == Cri.length() - 1)
							{
								sqlcri += "not startswith(tolower(" + mdp.IOTCode + "), tolower(?))";
								Cri = Cri.substring(0, Cri.length() - 1);
							}
							else
							if (first == 0 && last == Cri.length() - 1)
							{
								sqlcri += "indexof(tolower(" + mdp.IOTCode + "), tolower(?)) eq -1";
								Cri = Cri.substring(1, Cri.length() - 1);
							}
							else
								sqlcri = "tolower(" + mdp.IOTCode + ") ne tolower(?)";
						}

						par[0] = Cri;
					}
					else
					{
						if (ServiceType == SERTYPE_SALESFORCE)
							sqlcri = mdp.IOTCode + " != ?";
						else
						if (ServiceType == SERTYPE_ODATA)
							sqlcri = mdp.IOTCode + " ne ?";

						par[0] = Cri;

						if (mdp.DataType == 8
							|| mdp.DataType == 6)
						{
							IDVariant date0 = IDL.ParsePartialDate(w, par[0], 0);
							IDVariant date1 = IDL.ParsePartialDate(w, par[0], 1);

							if (date0.Type != 0) // se è una data parziale
							{
								if (ServiceType == SERTYPE_SALESFORCE)
									sqlcri = mdp.IOTCode + " < ? or " + mdp.IOTCode + " >= ?";
								else
								if (ServiceType == SERTYPE_ODATA)
									sqlcri = mdp.IOTCode + " lt ? or " + mdp.IOTCode + " ge ?";
								
								par[0] = ToSOQL(date0, mdp);
								par[1] = ToSOQL(date1, mdp);
							}
						}
					}
				}

				if (Cri.length() > 1 && Cri.charAt(0) == '=')
				{
					if (ServiceType == SERTYPE_SALESFORCE)
						sqlcri = mdp.IOTCode + " = ?";
					else
					if (ServiceType == SERTYPE_ODATA)
						sqlcri = mdp.IOTCode + " eq ?";

					par[0] = Cri.substring(1);
				}
				else
				{
					if (sqlcri.length() == 0)
					{
						// "a:b" is a range, ">= a and < b", with either side optional. Example:
						// numeric "10:20" gives "Code ge 10 and Code lt 20" on OData, "10:" gives
						// "Code ge 10" and ":20" gives "Code le 20".
						int p = Cri.indexOf(":");

						if (p >= 0)
						{
							boolean Handled = false;

							if (Glb.ClassDT(mdp.DataType) == 2)
							{
								Handled = true;
								IDVariant date0 = IDL.ParsePartialDate(w, Cri.substring(0, p), 0);
								IDVariant date1 = IDL.ParsePartialDate(w, Cri.substring(p + 1), 1);
								boolean partialDate = date0.Type != 0 || date1.Type != 0;

								// For date values with '/' or '-', the split moves to the last
								// colon before the next date separator, so times inside the first
								// date are kept. Example shape: "D1 hh:mm:D2" splits after mm.
								if (Cri.indexOf('/') != -1 || Cri.indexOf('-') != -1 || partialDate)
								{
									int pp1 = p + 1;

									while (pp1 < Cri.length())
									{
										if (Cri.charAt(pp1) == ':')
											p = pp1;
										else
											if (Cri.charAt(pp1) == '/' || Cri.charAt(pp1) == '-')
												break;
										pp1++;
									}

									if (pp1 > Cri.length()) 
										;
									else
									{
										String par0 = Cri.substring(0, p);
										String par1 = Cri.substring(p + 1);

										if (par0.length() > 0 && par1.length() > 0)
										{
											if (date0.Type == 0 && date1.Type == 0)
											{
												if (ServiceType == SERTYPE_SALESFORCE)
													sqlcri = mdp.IOTCode + " >= ? and " + mdp.IOTCode + " < ?";
												else
												if (ServiceType == SERTYPE_ODATA)
													sqlcri = mdp.IOTCode + " ge ? and " + mdp.IOTCode + " lt ?";

												par[0] = par0;
												par[1] = par1;
											}
											else
											{
												if (ServiceType == SERTYPE_SALESFORCE)
													sqlcri = mdp.IOTCode + " >= ?";
												else
												if (ServiceType == SERTYPE_ODATA)
													sqlcri = mdp.IOTCode + " ge ?";

												if (date0.Type == 0)
													par[0] = par0;
												else
													par[0] = date0.stringValue();

												if (date1.Type == 0)
												{
													if (ServiceType == SERTYPE_SALESFORCE)
														sqlcri += " and " + mdp.IOTCode + " <= ?";
													else
													if (ServiceType == SERTYPE_ODATA)
														sqlcri += " and " + mdp.IOTCode + " le ?";

													par[1] = par1;
												}
												else
												{
													if (ServiceType == SERTYPE_SALESFORCE)
														sqlcri += " and " + mdp.IOTCode + " < ?";
													else
													if (ServiceType == SERTYPE_ODATA)
														sqlcri += " and " + mdp.IOTCode + " lt ?";

													par[1] = date1.stringValue();
												}
											}
										}
										else
										if (par0.length() > 0)
										{
											if (ServiceType == SERTYPE_SALESFORCE)
												sqlcri = mdp.IOTCode + " >= ?";
											else
											if (ServiceType == SERTYPE_ODATA)
												sqlcri = mdp.IOTCode + " ge ?";

											if (date0.Type == 0)
												par[0] = par0;
											else
												par[0] = date0.stringValue();
										}
										else
										if (par1.length() > 0)
										{
											if (date1.Type == 0)
											{
												if (ServiceType == SERTYPE_SALESFORCE)
													sqlcri = mdp.IOTCode + " <= ?";
												else
												if (ServiceType == SERTYPE_ODATA)
													sqlcri = mdp.IOTCode + " le ?";

												par[0] = par1;
											}
											else
											{
												if (ServiceType == SERTYPE_SALESFORCE)
													sqlcri = mdp.IOTCode + " < ?";
												else
												if (ServiceType == SERTYPE_ODATA)
													sqlcri = mdp.IOTCode + " lt ?";

												par[0] = date1.stringValue();
											}
										}
									}
								}
								else
								{
									ArrayList dp = new ArrayList();

									for(int pp1=0; pp1<Cri.length(); pp1++)
									{
										if (Cri.charAt(pp1) == ':')
											dp.add(pp1);
									}

									// Time-only ranges need an odd count of colons above 2 and
									// split at the middle one. Example: "10:00:12:00" has three
									// colons and splits into "10:00" and "12:00".
									if (dp.size() > 2 && dp.size() % 2 == 1)
									{
										p = (Integer) dp.get((dp.size() - 1) / 2);

										String par0 = Cri.substring(0, p);
										String par1 = Cri.substring(p + 1);

										if (par0.length() > 0 && par1.length() > 0)
										{
											if (ServiceType == SERTYPE_SALESFORCE)
												sqlcri = mdp.IOTCode + " >= ? and " + mdp.IOTCode + " < ?";
											else
											if (ServiceType == SERTYPE_ODATA)
												sqlcri = mdp.IOTCode + " ge ? and " + mdp.IOTCode + " lt ?";

											par[0] = par0;
											par[1] = par1;
										}
										else
										if (par0.length() > 0)
										{
											if (ServiceType == SERTYPE_SALESFORCE)
												sqlcri = mdp.IOTCode + " >= ?";
											else
											if (ServiceType == SERTYPE_ODATA)
												sqlcri = mdp.IOTCode + " ge ?";

											par[0] = par0;
										}
										else
										if (par1.length() > 0)
										{
											if (ServiceType == SERTYPE_SALESFORCE)
												sqlcri = mdp.IOTCode + " <= ?";
											else
											if (ServiceType == SERTYPE_ODATA)
												sqlcri = mdp.IOTCode + " le ?";

											par[0] = par1;
										}
									}
								}
							}

							if (!Handled)
							{
								String par0 = Cri.substring(0, p);
								String par1 = Cri.substring(p + 1);

								if (par0.length() > 0 && par1.length() > 0)
								{
									if (ServiceType == SERTYPE_SALESFORCE)
										sqlcri = mdp.IOTCode + " >= ? and " + mdp.IOTCode + " < ?";
									else
									if (ServiceType == SERTYPE_ODATA)
										sqlcri = mdp.IOTCode + " ge ? and " + mdp.IOTCode + " lt ?";

									par[0] = par0;
									par[1] = par1;
								}
								else
								if (par0.length() > 0)
								{
									if (ServiceType == SERTYPE_SALESFORCE)
										sqlcri = mdp.IOTCode + " >= ?";
									else
									if (ServiceType == SERTYPE_ODATA)
										sqlcri = mdp.IOTCode + " ge ?";

									par[0] = par0;
								}
								else
								if (par1.length() > 0)
								{
									if (ServiceType == SERTYPE_SALESFORCE)
										sqlcri = mdp.IOTCode + " <= ?";
									else
									if (ServiceType == SERTYPE_ODATA)
										sqlcri = mdp.IOTCode + " le ?";

									par[0] = par1;
								}
							}
						}
					}

					// Without an operator: date codes use the whole partial-date range; datetime
					// without a time covers the day up to 23:59:59; strings use a pattern, adding
					// '*' at the end, or both ends when PanelsLikeMode is PAN_LIKECONTAINS;
					// anything else is equality.
					if (sqlcri.length() == 0)
					{
						boolean TimePresent = Cri.indexOf(" ") >= 0 && (Cri.indexOf(":") >= 0 || Cri.indexOf(".") >= 0);
						IDVariant date0 = IDL.ParsePartialDate(w, Cri, 0);
						IDVariant date1 = IDL.ParsePartialDate(w, Cri, 1);

						if ((mdp.DataType == 8 || mdp.DataType == 6) && date0.Type != 0)
						{
							if (ServiceType == SERTYPE_SALESFORCE)
								sqlcri = mdp.IOTCode + " >= ? and " + mdp.IOTCode + " < ?";
							else
							if (ServiceType == SERTYPE_ODATA)
								sqlcri = mdp.IOTCode + " lt ? or " + mdp.IOTCode + " ge ?";

							par[0] = date0.stringValue();
							par[1] = date1.stringValue();
						}
						else
						if (mdp.DataType == 8 && !TimePresent)
						{
							date0 = new IDVariant(Cri, 3);

							if (date0.Type != 0)
							{
								if (ServiceType == SERTYPE_SALESFORCE)
									sqlcri = mdp.IOTCode + " >= ? and " + mdp.IOTCode + " <= ?";
								else
								if (ServiceType == SERTYPE_ODATA)
									sqlcri = mdp.IOTCode + " ge ? and " + mdp.IOTCode + " lt ?";

								par[0] = Cri;
								par[1] = Cri + " 23:59:59";
							}
							else
							{
								if (ServiceType == SERTYPE_SALESFORCE)
									sqlcri = mdp.IOTCode + " = ?";
								else
								if (ServiceType == SERTYPE_ODATA)
									sqlcri = mdp.IOTCode + " eq ?";

								par[0] = Cri;
							}
						}
						else
						if (UseLike && Glb.ClassDT(mdp.DataType) == 3)
						{
							if (Cri.indexOf("*") == -1 && Cri.indexOf("%") == -1)
								Cri = (LikeMode == Glb.PAN_LIKECONTAINS ? "*" : "") + Cri + "*";
							Cri = Cri.replace('*', '%');

							if (ServiceType == SERTYPE_SALESFORCE)
								sqlcri = mdp.IOTCode + " like ?";
							else
							if (ServiceType == SERTYPE_ODATA)
							{
								int first = Cri.indexOf("%");
								int last = Cri.lastIndexOf("%");
								if (first == last && first == 0)
								{
									sqlcri += "endswith(tolower(" + mdp.IOTCode + "), tolower(?))";
									Cri = Cri.substring(1);
								}
								else
								if (first == last && first == Cri.length() - 1)
								{
									sqlcri += "startswith(tolower(" + mdp.IOTCode + "), tolower(?))";
									Cri = Cri.substring(0, Cri.length() - 1);
								}
								else
								if (first == 0 && last == Cri.length() - 1)
								{
									sqlcri += "indexof(tolower(" + mdp.IOTCode + "), tolower(?)) gt -1";
									Cri = Cri.substring(1, Cri.length() - 1);
								}
								else
									sqlcri = "tolower(" + mdp.IOTCode + ") eq tolower(?)";
							}

							par[0] = Cri;
						}
						else
						{
							if (ServiceType == SERTYPE_SALESFORCE)
								sqlcri = mdp.IOTCode + " = ?";
							else
							if (ServiceType == SERTYPE_ODATA)
								sqlcri = mdp.IOTCode + " eq ?";

							par[0] = Cri;
						}
					}
				}

				// Each '?' in turn is replaced by the next parameter formatted by ToSOQL; par[1]
				// is used only when a second '?' remains.
				for (int np = 0; np < par.length; np++)
				{
					int pp = sqlcri.indexOf("?");
					if (pp >= 0)
					{
						par[np] = ToSOQL(new IDVariant(par[np]), mdp);
						sqlcri = sqlcri.substring(0, pp) + par[np] + sqlcri.substring(pp + 1);
					}
				}
				if (sqlcri.length() > 0)
				{
					if (CplxCri.length() > 0)
						CplxCri += " or ";

					CplxCri += "(" + sqlcri + ")";
				}
			}

			p2 = p1;
		}
		while (p1 >= 0);

		return CplxCri;
	}

	/**
	 * Converts reply text into a value for property mdp; empty text gives a variant with no value.
	 * OData properties with a Domain map the name text to its value, and text matching no name is
	 * returned as it is. DataType 10 is loaded as a blob from a data URL, and date-class codes are
	 * parsed with UTC patterns; parse failure throws RuntimeException.
	 */
	public IDVariant StringToVariant(String v, DOMDProp mdp)
	{
		if (v.length() == 0)
			return new IDVariant();

		if (ServiceType == SERTYPE_ODATA && mdp.Domain != null && mdp.DataType != 11)
		{
			StringTokenizer st = new StringTokenizer();
			st.setString(new IDVariant(mdp.Domain));

			// Domain is read as name and value tokens in alternating order.
			while (st.hasNext())
			{
				IDVariant name = st.next();
				IDVariant value = st.next();

				if (v.equals(name.stringValue()))
					return value;
			}
		}
		else
		if (mdp.DataType == 10)
		{
			if (!v.startsWith("data:"))
				v = "data:application/octet-stream;base64," + v;

			return new IDVariant(Glb.LoadBlob(MainFrm, v));
		}
		else
		if (Glb.ClassDT(mdp.DataType) == 2)
		{
			if (ServiceType == SERTYPE_ODATA)
			{
				// OData up to version 2 may send "/Date(...)" JSON dates, decoded by XMLDoc;
				// version 3 datetime and time text gets a trailing Z added so the patterns below
				// match.
				if (ODataVersion <= 2 && v.startsWith("/Date("))
					return new IDVariant(XMLDoc.DeserializeJsonDate(v));
				else
				if (ODataVersion == 3 && (mdp.DataType == 8 || mdp.DataType == 7) && !v.endsWith("Z"))
					v += "Z";
			}

			SimpleDateFormat f = new SimpleDateFormat();

			if (mdp.DataType == 8)
			{
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				if (ServiceType == SERTYPE_SALESFORCE)
					f.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				else
					f.applyPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
			}

			if (mdp.DataType == 6)
				f.applyPattern("yyyy-MM-dd");

			if (mdp.DataType == 7)
			{
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				if (ServiceType == SERTYPE_SALESFORCE)
					f.applyPattern("HH:mm:ss.SSSZ");
				else
					f.applyPattern("HH:mm:ss'Z'");
			}

			try
			{
				return new IDVariant(f.parse(v));
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		}

		return new IDVariant(v);
	}

	/**
	 * Converts a value into text for request bodies, the reverse of StringToVariant: Domain values
	 * map back to names, Type 3 values are formatted with the same patterns, and a Type 6 blob is
	 * saved as a data URL whose text after the first comma is returned. With JSON, boolean
	 * properties give the "~~TRUE~~" or "~~FALSE~~" markers and values of Type 0 the "~~IOTNULL~~"
	 * marker; Type 4 gets a "0" prefix for OData up to version 2.
	 */
	public String VariantToString(IDVariant v, DOMDProp mdp)
	{
		if (ServiceType == SERTYPE_ODATA && mdp.Domain != null && mdp.DataType != 11)
		{
			StringTokenizer st = new StringTokenizer();
			st.setString(new IDVariant(mdp.Domain));

			while (st.hasNext())
			{
				String name = st.next().stringValue();
				String value = st.next().stringValue();

				if (v.stringValue().equals(value))
					return name;
			}
		}

		switch (v.Type)
		{
			case 3:
				SimpleDateFormat f = new SimpleDateFormat();

				if (mdp.DataType == 8)
				{
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					if (ServiceType == SERTYPE_SALESFORCE)
						f.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
					else
						f.applyPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
				}

				if (mdp.DataType == 6)
					f.applyPattern("yyyy-MM-dd");

				if (mdp.DataType == 7)
				{
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					if (ServiceType == SERTYPE_SALESFORCE)
						f.applyPattern("HH:mm:ss.SSSZ");
					else
						f.applyPattern("HH:mm:ss'Z'");
				}

				return f.format(v.dateValue());
			case 1:
				if (mdp.DataType == 11 && ServiceFormat == 1)
					return v.intValue() == 0 ? "~~FALSE~~" : "~~TRUE~~";
				break;
			case 0:
				if (ServiceFormat == 1)
					return "~~IOTNULL~~";
				break;
			case 4:
				if (ServiceType == SERTYPE_ODATA)
				{
					if (ODataVersion <= 2)
					{
						return "0" + v.stringValue();
					}
				}
				break;
			case 6:
				String b = Glb.SaveBlob(MainFrm, v, new IDVariant(), new IDVariant(), true).stringValue();
				return b.substring(b.indexOf(",") + 1);
		}

		return v.stringValue();
	}

	/**
	 * Finds the first header starting with Name and ':' ignoring case and returns the trimmed text
	 * after it, or "". Example: "Content-Type: application/json" with Name "content-type" gives
	 * "application/json".
	 */
	private static String GetHeader(IDArray Headers, String Name)
	{
		String lc = Name.toLowerCase() + ":";
		for (int i=0; i<Headers.Size(); i++)
		{
			String header = Headers.get_Value(new IDVariant(i)).stringValue();
			if (header.toLowerCase().startsWith(lc))
				return header.substring(Name.length() + 1).trim();
		}
		return "";
	}

	/**
	 * Sends Url appended to ServiceEndpoint and reports failure through Error rather than by
	 * throwing. IDL.HttpRequest writes the response headers into ID_HEADERS and the status into
	 * ID_RESPONSECODE; a JSON reply is returned parsed, any other reply is stored as text in
	 * ID_RESPONSE and null is returned. Statuses below 200 or from 400 up set Error from the JSON
	 * message, a text/plain body, or "Unknown error".
	 */
	private XMLDoc DoHttpRequest(String Action, String Url, IDMap Args, IDVariant Error) throws Exception
	{
		IDVariant Res = IDL.HttpRequest(MainFrm, new IDVariant(ServiceEndpoint + Url), Args);
		
		String contentType = "";
		if (Args.get_Object(new IDVariant("ID_HEADERS")) instanceof IDArray)
			contentType = GetHeader((IDArray)Args.get_Object(new IDVariant("ID_HEADERS")), "content-type");
		int statusCode = Args.get_Value(new IDVariant("ID_RESPONSECODE")).intValue();

		// At message level 4 and above the request, method, content headers and up to 1000
		// characters of the body are logged.
		if (MainFrm.getDTTObj().MsgLevel >= 4)
		{
			String contentLength = "";
			if (Args.get_Object(new IDVariant("ID_HEADERS")) instanceof IDArray)
				contentLength = GetHeader((IDArray)Args.get_Object(new IDVariant("ID_HEADERS")), "content-length");
			
			MainFrm.getDTTObj().AddMsg(4, "", 100, "IOTConnector." + Action, "Service " + ServiceEndpoint + " http request: " + Url);
			MainFrm.getDTTObj().AddParameter("", "", "Method", Args.get_Value(new IDVariant("ID_TYPE")));
			MainFrm.getDTTObj().AddParameter("", "", "Response content-type", contentType);
			MainFrm.getDTTObj().AddParameter("", "", "Response content-length", contentLength);
			MainFrm.getDTTObj().AddParameter("", "", "Response content", Res.stringValue().length() > 1000 ? Res.stringValue().substring(0, 1000) + " ..." : Res.stringValue());
		}
			
		XMLDoc xmld = null;
		
		if (contentType.toLowerCase().startsWith("application/json"))
		{
			try
			{
				xmld = new XMLDoc();
				if (!xmld.LoadFromString(Res.stringValue(), 1))
					throw new Exception("Unknown error");
			}
			catch (Exception e)
			{
				xmld = null;
				MainFrm.getDTTObj().AddException("", "IOTConnector.DoHttpRequest", "Exception while parsing the JSON response", e);
				Error.set(new IDVariant("Error while parsing JSON response: " + e.toString()));
			}
		}
		else
			Args.set_Value(new IDVariant("ID_RESPONSE"), Res);

		if (statusCode < 200 || statusCode >= 400)
		{
			if (xmld != null)
			{
				XMLNode root = xmld.GetRootNode();
				switch (ServiceType)
				{
					case IOTConnector.SERTYPE_SALESFORCE :
						Error.set(new IDVariant(root.GetAttribute("message")));
						break;
					case IOTConnector.SERTYPE_ODATA :
						if (root.GetAttribute("message").length() > 0)
						{
							Error.set(new IDVariant(root.GetAttribute("message")));
						}
						else
						if (root.HasNextNode())
						{
							XMLNode n = root.GetNextNode();
							if (n.Name().equals("message"))
								Error.set(new IDVariant(n.GetAttribute("value")));
						}
						break;
				}
			}
			else
			if (contentType.toLowerCase().startsWith("text/plain"))
				Error.set(new IDVariant(Res.stringValue()));
			else
				Error.set(new IDVariant("Unknown error"));
		}
		
		return xmld;
	}

	/**
	 * Builds the $expand option from the link names of link properties that have a LinkedDoc.
	 * Example: links Customer and Owner give "$expand=Customer,Owner"; none gives "".
	 */
	private String GetODataExpand(IDDocument Doc)
	{
		String s = ""; 

		DOMDObj MD = Doc.GetMD();

		for (int i = 1; i <= MD.GetNumProp(); i++)
		{
			DOMDProp mdp = MD.GetProp(i);

			if (!mdp.ODataType.equals("link"))
				continue;

			if (mdp.LinkedDoc == null)
				continue;

			s += (s.length() > 0 ? "," : "") + mdp.LinkedDoc.GetName();
		}

		if (s.length() > 0)
			s = "$expand=" + s;

		return s;
	}

	private int LoadCollectionFromJSON(IDDocument Doc, IDCollection Coll, XMLNode Json, int ChildLevel) throws Exception
	{
		return LoadCollectionFromJSON(Doc, Coll, Json, ChildLevel, -1);
	}

	/**
	 * Loads records from a reply node into Coll. Offset -1 means a first load: records are
	 * appended and the total count, or -1, is returned. Any other Offset fills a page at positions
	 * Offset+1 onward (appending when Offset is 0) and returns -1.
	 */
	private int LoadCollectionFromJSON(IDDocument Doc, IDCollection Coll, XMLNode Json, int ChildLevel, int Offset) throws Exception
	{
		// Salesforce replies are used only when done is "-1"; otherwise nothing is loaded and -1
		// is returned.
		if (ServiceType == SERTYPE_SALESFORCE && !Json.GetAttribute("done").equals("-1"))
			return -1;

		int nr = 0;
		while (Json.HasNextNode())
		{
			nr++;
			if (Coll.MaxRows > 0 && nr > Coll.MaxRows)
			{
				Coll.HasMoreElements = true;
				break;
			}

			XMLNode record = Json.GetNextNode();

			// Records sit under child nodes named records for Salesforce, results for OData up to
			// version 2 and value for later versions.
			if (ServiceType == SERTYPE_SALESFORCE && !record.Name().equals("records"))
				continue;
			
			if (ServiceType == SERTYPE_ODATA)
				if (ODataVersion <= 2 && !record.Name().equals("results"))
					continue;
				else
				if (ODataVersion > 2 && !record.Name().equals("value"))
					continue;

			IDDocument dd = null;
			// OData may return derived types: the type name comes from __metadata.type, odata.type
			// or @odata.type, the namespace before the last dot is removed, and the registered
			// class with that IOT code is used, else Doc's own class. Example: "#NS.Customer"
			// gives "Customer".
			if (ServiceType == SERTYPE_ODATA)
			{
				String IOTCode = "";
				
				if (ODataVersion <= 2)
				{
					while (record.HasNextNode())
					{
						XMLNode n = record.GetNextNode();
						if (n.Name().equals("__metadata"))
						{
							IOTCode = n.GetAttribute("type");
							break;
						}
					}
					// Rewinds the record's child iteration that the __metadata scan advanced.
					record.Reset();
				}

				if (ODataVersion == 3 && record.GetAttribute("odata.type").length() > 0)
					IOTCode = record.GetAttribute("odata.type");
				
				if (ODataVersion == 4 && record.GetAttribute("@odata.type").length() > 0)
					IOTCode = record.GetAttribute("@odata.type");
				
				if (IOTCode.indexOf(".") > 0)
					IOTCode = IOTCode.substring(IOTCode.lastIndexOf(".") + 1);
				
				if (IOTCode.length() > 0)
					dd = CreateIOTDocument(Doc.GetServiceConnector(), (IWebEntryPoint)Doc.GetMainFrm(), IOTCode);
			}

			if (dd==null)
				dd = Doc.CreateDocument(Doc.TypeName());

			// nr counts from 1, so a page at offset 40 fills positions 41, 42 and so on.
			if (Offset > 0)
				Coll.SetDirect(Offset + nr, dd);
			else
				Coll.Add(dd);

			record.SetAttribute("JSON_IGNORENAME", "1");
			MDOInit.LoadXMLNode(dd, record.GetNode(), true);
			dd.SetOriginal();

			// Each record's children load one level less deep, then the record is marked loaded
			// and its events started.
			dd.LoadChildrenFromDB(ChildLevel - 1);
			dd.set_Loaded(true);
			dd.MarkAsChanged();
			dd.StartEvents();
		}

		Coll.set_Loaded(true);

		if (Offset == -1)
		{
			int count = GetCountFromResult(Json);

			String nextLink = "";
			if (ServiceType == SERTYPE_ODATA)
			{
				if (ODataVersion <= 2 && Json.GetAttribute("__next").length() > 0)
					nextLink = Json.GetAttribute("__next");
				else
				if (ODataVersion == 3 && Json.GetAttribute("odata.nextLink").length() > 0)
					nextLink = Json.GetAttribute("odata.nextLink");
				else
				if (ODataVersion == 4 && Json.GetAttribute("@odata.nextLink").length() > 0)
					nextLink = Json.GetAttribute("@odata.nextLink");
	
				// With no total and no next link the whole result came in this reply, so its row
				// count is the total.
				if (count == -1 && nextLink.length() == 0)
					count = Coll.Count();
			}

			return count;
		}

		return -1;
	}

	/**
	 * Fetches the OData page holding position Pos of a paged collection, using the url, args and
	 * pageSize saved when it was first loaded. The offset is Pos rounded down to a multiple of
	 * pageSize, and the count option in the saved URL is replaced by $skip. Example: pageSize 20
	 * and Pos 47 give offset 40 and "$skip=40". Errors are logged and exceptions ignored.
	 */
	public void GetMissingDoc(IDDocument Doc, IDCollection Coll, int Pos)
	{
		if (ServiceType != SERTYPE_ODATA)
			return;

		try
		{
			String url = Coll.ODataLoadInfo.get_Value(new IDVariant("url")).stringValue();
			String action = Coll.ODataLoadInfo.get_Value(new IDVariant("action")).stringValue();
			int pageSize = Coll.ODataLoadInfo.get_Value(new IDVariant("pageSize")).intValue();
			int childLevel = Coll.ODataLoadInfo.get_Value(new IDVariant("childLevel")).intValue();
			IDMap args = (IDMap)Coll.ODataLoadInfo.get_Object(new IDVariant("args"));

			IDArray headers =  (IDArray)args.get_Object(new IDVariant("ID_HEADERS"));

			int offset = Pos - (Pos % pageSize);

			if (ODataVersion == 4)
				url = url.replace("$count=true", "$skip=" + offset);
			else
				url = url.replace("$inlinecount=allpages", "$skip=" + offset);

			IDVariant error = new IDVariant();
			XMLDoc res = DoHttpRequest(action, url, args, error);

			if (error.stringValue().length() > 0)
			{
				MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector." + action, Doc.TypeName() + ": error while loading collection from " + offset + " to " + (offset + pageSize) + ": " + error);
				return;
			}

			LoadCollectionFromJSON(Doc, Coll, res.GetRootNode(), childLevel, offset);

			// Puts the request headers back, since the request replaced ID_HEADERS with the
			// response headers.
			args.set_Object(new IDVariant("ID_HEADERS"), headers);
		}
		catch (Exception e)
		{
		}
	}

	private int GetCountFromResult(XMLNode Json)
	{
		int count = -1;
		
		if (ServiceType == SERTYPE_SALESFORCE)
		{
			if (Json.GetAttribute("done").equals("-1") && Json.GetAttribute("totalSize").length() > 0)
				count = Integer.valueOf(Json.GetAttribute("totalSize"));
		}
		else
		if (ServiceType == SERTYPE_ODATA)
		{
			if (ODataVersion <= 2 && Json.GetAttribute("__count").length() > 0)
				count = Integer.valueOf(Json.GetAttribute("__count"));
			else
			if (ODataVersion == 3 && Json.GetAttribute("odata.count").length() > 0)
				count = Integer.valueOf(Json.GetAttribute("odata.count"));
			else
			if (ODataVersion == 4 && Json.GetAttribute("@odata.count").length() > 0)
				count = Integer.valueOf(Json.GetAttribute("@odata.count"));
		}

		return count;
	}

	/**
	 * Asks for the total through the OData $count path and returns it, or -1 on error. Example:
	 * "/Orders?$count=true&$top=10" becomes "/Orders/$count?&$top=10". The Accept header is
	 * replaced in place with one allowing text/plain, and the plain-text reply is read from
	 * ID_RESPONSE where DoHttpRequest stores non-JSON bodies.
	 */
	private int GetCollectionCount(String Action, String Url, IDArray Headers, IDMap Args, IDVariant Error) throws Exception
	{
		String urlCount = Url;
		if (ODataVersion == 4)
			urlCount = urlCount.replace("?$count=true", "/$count?");
		else
			urlCount = urlCount.replace("?$inlinecount=allpages", "/$count?");

		for (int i=0; i<Headers.Size(); i++)
			if (Headers.get_Value(new IDVariant(i)).stringValue().startsWith("Accept: "))
				Headers.Remove(new IDVariant(i));
		Headers.add_Value(new IDVariant("Accept: text/plain, application/json"));
		Args.set_Object(new IDVariant("ID_HEADERS"), Headers);

		DoHttpRequest("LoadCollectionBE", urlCount, Args, Error);

		if (Error.stringValue().length() == 0)
			return Args.get_Value(new IDVariant("ID_RESPONSE")).intValue();

		return -1;
	}

	/**
	 * Caches ObjTag for this class under "endpoint|IOTCode"; classes without an IOTCode are not
	 * cached.
	 */
	private static void SetDocMDMap(DOMDObj MD)
	{
		if (MD.IOTCode.length() == 0)
			return;

		synchronized (DocMDMap)
		{
			DocMDMap.set_Value(new IDVariant(MD.ServiceEndpoint + "|" + MD.IOTCode), new IDVariant(MD.ObjTag));
		}
	}

	/**
	 * Finds and creates the document class whose IOT code matches IOTCode on Conn's endpoint, or
	 * returns null. A cache miss scans every library class of w, creating each one and caching it
	 * as it goes, then recurses into the component entry points in CompList. The map's lock is
	 * held throughout, including the recursion, which Java's reentrant monitors allow.
	 */
	private static IDDocument CreateIOTDocument(IOTConnector Conn, IWebEntryPoint w, String IOTCode) throws Exception
	{
		synchronized (DocMDMap)
		{
			String ClassName = DocMDMap.get_Value(new IDVariant(Conn.ServiceEndpoint + "|" + IOTCode)).stringValue();
			if (ClassName.length() > 0)
				return w.CreateDocument(ClassName);

			IDArray docs = w.GetLibraryObjList("", true);

			for (int i=0; i<docs.Size(); i++)
			{
				IDDocument d = w.CreateDocument(docs.get_Value(new IDVariant(i)).stringValue());
				SetDocMDMap(d.GetMD());
				if (d.GetMD().IOTCode.equals(IOTCode))
					return d;
			}
			
			ArrayList compList = null;
			if (w instanceof WebEntryPoint)
				compList = ((WebEntryPoint)w).CompList;
			else
			if (w instanceof com.melretor.ws.WebEntryPoint)
				compList = ((com.melretor.ws.WebEntryPoint)w).CompList;
			else
			if (w instanceof com.melretor.svc.WebEntryPoint)
				compList = ((com.melretor.svc.WebEntryPoint)w).CompList;

			for (int i=0; i<compList.size(); i++)
			{
				IDDocument d = CreateIOTDocument(Conn, (IWebEntryPoint)compList.get(i), IOTCode);
				if (d != null)
					return d;
			}
		}

		return null;
	}

	public String GetResourcePath(IDDocument Doc)
	{
		return GetResourcePath(Doc, true);
	}

	/**
	 * Builds the resource path of Doc, with keys when WithPK is true. Example: OData with single
	 * PK Id of value 5 gives "Orders(5)", with two keys "Orders(A=1,B=2)"; Salesforce gives
	 * "sobjects/Code/keyvalue"; other types "Code/k1/k2".
	 */
	public String GetResourcePath(IDDocument Doc, boolean WithPK)
	{
		DOMDObj MD = Doc.GetMD();
		String pks = "";

		if (WithPK)
			for (int i = 1; i <= MD.GetNumProp(); i++)
			{
				DOMDProp mdp = MD.GetProp(i);
	
				if (mdp.PK)
				{
					IDVariant v = Doc.GetPropByIndex(i);
					if (ServiceType == SERTYPE_ODATA)
						pks += (pks.length()>0?",":"") + mdp.IOTCode + "=" + ToSOQL(v, mdp);
					else
						pks += (pks.length()>0?"/":"") + v;
				}
			}

		// A single OData key drops its "name=" part; only composite keys keep the names.
		if (ServiceType == SERTYPE_ODATA && pks.indexOf(",") == -1)
			pks = pks.substring(pks.indexOf("=") + 1);

		switch (ServiceType)
		{
			case IOTConnector.SERTYPE_SALESFORCE :
				return "sobjects/" + MD.IOTCode + (WithPK ? "/" + pks : "");
			case IOTConnector.SERTYPE_ODATA :
				return MD.ODataEntitySet + (WithPK ? "(" + pks + ")" : "");
			default:
				return MD.IOTCode + (WithPK ? "/" + pks : "");
		}
	}

	/**
	 * Calls a service action by class name, turning "A.B" into "A$B" before creating the document
	 * through GetFromDNA, then delegates to that document's connector.
	 */
	public static Object CallAction(String ClassName, String Action, IDArray Params, IWebEntryPoint MainFrm) throws Exception
	{
		String s = ClassName;

		if (ClassName.indexOf(".") != -1)
			s = ClassName.substring(0, ClassName.indexOf(".")) + "$" + ClassName.substring(ClassName.indexOf(".") + 1);

		IDDocument doc = IDDocument.GetFromDNA(new IDVariant(s), false, 0, MainFrm, MainFrm.getIMDB(), true);

		return doc.GetServiceConnector().CallAction(doc, Action, Params);
	}

	/**
	 * Calls a service action described in MD.IOTMethods, ';'-separated signatures of the form
	 * "HTTPMETHOD[f] [[+]RetType] Name(type name,...)". A trailing f on the method marks a
	 * function whose arguments go inside parentheses in the URL; '+' on the return type means a
	 * collection; a return type of up to 2 characters is a DataType code, a longer one an IOT
	 * class code; a '-' anywhere marks a static call. Example: "POST 5 Rename(5 newName)" posts
	 * newName in a JSON body and returns a value of DataType 5.
	 */
	public Object CallAction(IDDocument Doc, String Action, IDArray Params) throws Exception
	{
		DOMDObj MD = Doc.GetMD();
		String methods[] = MD.IOTMethods.split(";");
		String methMD = "";

		for (int i=0; i<methods.length; i++)
		{
			String name = methods[i].substring(0, methods[i].indexOf("("));
			name = name.substring(name.lastIndexOf(" ") + 1);

			if (name.startsWith("-"))
				name = name.substring(1);

			if (name.equals(Action))
			{
				methMD = methods[i];
				break;
			}
		}

		if (methMD.length() == 0)
		{
			MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.CallAction", "Missing metadata of method " + Action + " of class " + Doc.TypeName());
			throw new Exception("Missing metadata of method " + Action + " of class " + Doc.TypeName());
		}

		boolean isStatic = methMD.indexOf("-") != -1;
		boolean isFunction = false;
		boolean retColl = false;
		IDDocument retDoc = null;
		

		String pp[] = methMD.substring(0, methMD.indexOf("(")).split(" ");
		String httpMethod = pp[0];
		
		if (httpMethod.endsWith("f"))
		{
			httpMethod = httpMethod.substring(0, httpMethod.length() - 1);
			isFunction = true;
		}

		String rType = pp.length == 3 ? pp[1] : "";

		if (rType.startsWith("+"))
		{
			retColl = true;
			rType = rType.substring(1);
		}
		
		if (rType.length() > 2)
			retDoc = CreateIOTDocument(this, (IWebEntryPoint)Doc.GetMainFrm(), rType); 

		StringBuilder query = new StringBuilder("/");

		// Instance calls go under the document's resource; OData 4 also qualifies the action with
		// the namespace.
		if (!isStatic)
		{
			query.append(GetResourcePath(Doc, !isStatic) + "/");
			if (ServiceType == IOTConnector.SERTYPE_ODATA && ODataVersion == 4)
				query.append(MD.ODataNamespace).append(".");
		}
		
		query.append(Action);

		if (isFunction)
			query.append("(");

		String k = "?";

		if (ServiceType == IOTConnector.SERTYPE_ODATA && retColl)
		{
			if (retColl)
			{
				if (ODataVersion == 4)
					query.append(k + "$count=true");
				else
					query.append(k + "$inlinecount=allpages");

				k = "&";
			}

			if (rType.length() > 2)
			{
				String expand = GetODataExpand(retDoc);
				if (expand.length() > 0)
					query.append(k + expand);

				k = "&";
			}
		}

		XMLDoc json = new XMLDoc();
		json.FromJSON = true;
		XMLNode root = json.AddNewElement("Root_JSON");

		String parsMD = methMD.substring(methMD.indexOf("(") + 1);
		parsMD = parsMD.substring(0, parsMD.length() - 1);

		if (parsMD.length() > 0)
		{
			String[] pars = parsMD.split(",");
			for (int i=0; i<pars.length; i++)
			{
				pars[i].split(" ");
				String pType = pars[i].substring(0, pars[i].indexOf(" "));
				String pName = pars[i].substring(pars[i].indexOf(" ") + 1);

				// Parameters are matched to Params by position; documents are serialised into the
				// body, null becomes the "~~IOTNULL~~" marker.
				Object pValue = Params.get_Object(new IDVariant(i));

				if (pValue instanceof IDVariant)
				{
					DOMDProp mdp = new DOMDProp();
					mdp.DataType = Integer.valueOf(pType);

					if (isFunction)
						query.append((i==0 ? "" : ",") + pName + "=" + ToSOQL((IDVariant)pValue, mdp));
					else
					if (httpMethod.equals("GET") || httpMethod.equals("DELETE"))
						query.append(k + pName + "=" + ToSOQL((IDVariant)pValue, mdp));
					else
						root.SetAttribute(pName, VariantToString((IDVariant)pValue, mdp));
				}
				else
				if (pValue == null)
					root.SetAttribute(pName, "~~IOTNULL~~");
				else
				if (pValue instanceof IDDocument)
					MDOInit.SaveToXML((IDDocument)pValue, false, "", 999, json.GetDocument(), (Element)root.GetNode(), false, 1);
				else
				if (pValue instanceof IDCollection) // not implemented
					;
			}
		}

		if (isFunction)
			query.append(")");

		IDMap args = new IDMap();

		args.set_Value(new IDVariant("ID_TYPE"), new IDVariant(httpMethod));
		args.set_Value(new IDVariant("ID_NOERROR"), new IDVariant("-1"));
		if (!isFunction && !httpMethod.equals("GET") && !httpMethod.equals("DELETE"))
		{
			args.set_Value(new IDVariant("ID_BODYTYPE"), new IDVariant("application/json"));
			args.set_Value(new IDVariant("ID_BODY"), new IDVariant(json.SaveToString(1)));
		}
		IDArray headers = new IDArray();
		headers.add_Value(new IDVariant("Accept: application/json"));
		args.set_Object(new IDVariant("ID_HEADERS"), headers);
		if (!AddAuthorizationHeader(headers))
			return 0;

		IDVariant skip = new IDVariant();
		IDVariant urlPath = new IDVariant(query.toString());
		IDVariant error = new IDVariant();

		XMLDoc res = DoHttpRequest("CallAction", urlPath.stringValue(), args, error);
		
		if (error.stringValue().length() > 0)
		{
			MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.CallAction", Doc.TypeName() + ": error while calling action: " + error);
			throw new Exception(error.stringValue());
		}

		// Return shapes: 0 for void, a variant from the reply's value attribute for simple types
		// (empty, so no value, for non-OData), a collection with paging data, or the return
		// document loaded from the reply.
		if (rType.length() == 0) // void
			return 0;

		root = res.GetRootNode();

		if (rType.length() <= 2) // fundamental response values
		{
			String value = "";
			if (ServiceType == SERTYPE_ODATA)
				value = root.GetAttribute("value");

			DOMDProp mdp = new DOMDProp();
			mdp.DataType = Integer.valueOf(rType);

			return StringToVariant(value, mdp);
		}

		if (retColl) // collection response values
		{
			IDCollection coll = new IDCollection();
			int count = LoadCollectionFromJSON(retDoc, coll, root, 0);

			if (count == -1)
			{
				count = GetCollectionCount("CallAction", urlPath.stringValue(), headers, args, error);
				if (error.stringValue().length() > 0)
				{
					MainFrm.getDTTObj().AddMsg(1, "", 201, "IOTConnector.CallAction", retDoc.TypeName() + ": error while get collection count: " + error);
					throw new Exception(error.stringValue());
				}
			}

			int maxrows = coll.MaxRows == 0 ? count : Math.min(coll.MaxRows, count);
			if (ServiceType == SERTYPE_ODATA && maxrows > coll.Count())
			{
				args.set_Object(new IDVariant("ID_HEADERS"), headers);
				coll.ODataLoadInfo = new IDMap();
				coll.ODataLoadInfo.set_Value(new IDVariant("url"), new IDVariant(urlPath));
				coll.ODataLoadInfo.set_Value(new IDVariant("action"), new IDVariant("CallAction"));
				coll.ODataLoadInfo.set_Value(new IDVariant("pageSize"), new IDVariant(coll.Count()));
				coll.ODataLoadInfo.set_Value(new IDVariant("childLevel"), new IDVariant(0L));
				coll.ODataLoadInfo.set_Object(new IDVariant("args"), args);
				coll.SetSize(maxrows, retDoc);
			}

			return coll;
		}

		root.SetAttribute("JSON_IGNORENAME", "1");
		MDOInit.LoadXMLNode(retDoc, root.GetNode(), true);
		return retDoc; // single object response values
	}

	/**
	 * Adds the Authorization header for every request: a bearer token when OAuth endpoints are
	 * set, returning false when no token is available after IsAuthenticated (which may refresh);
	 * otherwise Basic authentication from the Base64 of "Username:Password" when Username is set.
	 * Callers abort without a request on false.
	 */
	private boolean AddAuthorizationHeader(IDArray headers) throws Exception
	{
		if (AuthenticationRequired())
		{
			if (!IsAuthenticated())
				return false;
			else
				headers.add_Value(new IDVariant("Authorization: Bearer " + AccessToken));
		}
		else
		if (Username.length() > 0)
			headers.add_Value(new IDVariant("Authorization: Basic " + IDL.Base64Encode(Username + ":" + Password)));

		return true;
	}

	/**
	 * Overridable hook, empty here: may change the authorization request parameters or set Skip
	 * true to suppress the redirect.
	 */
	public void BeforeOAuthRequestCode(IDMap Parameters, IDVariant Skip)
	{
	}

	/**
	 * Overridable hook, empty here: receives the callback parameters; Skip true stops the token
	 * exchange.
	 */
	public void AfterOAuthRequestCode(IDMap Parameters, IDVariant Skip)
	{
	}

	/**
	 * Overridable hook, empty here, called before both the code exchange and a refresh; it may
	 * edit the request parameters, and Skip true abandons the request, which for a refresh leaves
	 * the token cleared.
	 */
	public void BeforeOAuthRequestToken(IDMap Parameters, IDVariant Skip)
	{
	}

	/**
	 * Overridable hook, empty here: gets the raw reply (empty after an exception), the HTTP status
	 * and the response headers as a map.
	 */
	public void AfterOAuthRequestToken(IDVariant Content, IDVariant Status, IDMap Headers)
	{
	}

	/**
	 * Overridable hook, empty here: UrlPath is relative to ServiceEndpoint and may be rewritten;
	 * Skip true returns before loading, so the document stays not loaded and its children are not
	 * loaded.
	 */
	public void BeforeLoad(IDDocument Doc, IDVariant Skip, IDVariant UrlPath, IDMap Parameter)
	{
	}

	/**
	 * Overridable hook, empty here: Parent is null for LoadCollectionBE and the owning document
	 * for child collections; Skip true keeps the collection as it is.
	 */
	public void BeforeLoadCollection(IDDocument Doc, IDDocument Parent, IDCollection Coll, IDVariant Skip, IDVariant UrlPath, IDMap Parameters)
	{
	}

	/**
	 * Overridable hook, empty here: Skip arrives preset by the phase rules and may be changed,
	 * Cancel true fails the save, Link is the link property index, 0 or -1.
	 */
	public void BeforeSave(IDDocument Doc, IDVariant Skip, IDVariant Cancel, IDVariant Phase, IDVariant UrlPath, IDMap Parameters, IDVariant Link)
	{
	}

	/**
	 * Overridable hook, empty here: Skip true means it filled RS itself, which is then only
	 * rewound.
	 */
	public void OnGetValueSource(IDDocument Doc, IDCachedRowSet RS, IDVariant bSkip, IDVariant UrlPath, IDMap Parameters)
	{
	}

	/**
	 * Overridable hook, empty here, called once per lookup try with its number: filling RS, or
	 * setting Cancel or Skip true, ends the lookup without a request.
	 */
	public void OnGetLKE(IDDocument Doc, IDCachedRowSet RS, IDVariant Ntry, IDVariant Nullv, IDVariant Skip, IDVariant Cancel, IDDocument CallerDoc, IDVariant UrlPath, IDMap Parameters)
	{
	}
}
