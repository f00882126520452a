package com.melretor.is;

import com.melretor.IDAnnotation;
import com.melretor.IDArray;
import com.melretor.IDL;
import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.StringTokenizer;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.doc.DOMDColl;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import com.melretor.doc.MDOInit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * Helper class to handle the WebAPI HTTP requests.
 * 
 * <p>This class provides a serie of methods to handle WebAPI (RESTful) HTTP requests.
 */
public class WebApiHandler implements Serializable {

	private static final String INSTANCETAG = "_ID_INSTANCE";

	protected com.melretor.is.WebEntryPoint MainFrm = null;		

	/**
	 * True if a WebApi request was received.
	 */
	public boolean IsWebApiRequest = false;

	/**
	 * Set the level of recursion of the load/save of an instance.
	 */
	public int ChildLevel = -1;

	/**
	 * Set the JSON (1) or XML (0) format.
	 */
	public int Format = 1;

	/**
	 * The main IDDocument of the request.
	 */
	public IDDocument instance = null;

	/**
	 * The method name in the case of invoking a server-side method.
	 */
	public String MethodName = "";

	/**
	 * The HTTP request headers map.
	 */
	public IDMap Headers = new IDMap();

	/**
	 * The HTTP request parameters map.
	 */
	public IDMap Parameters = new IDMap();

	/**
	 * The collection returned by a GET request with parameters.
	 */
	public IDCollection OutputCollection = new IDCollection();	

	/**
	 * The content of the HTTP request as StringBuilder.
	 */
	public StringBuilder Content = new StringBuilder();

	/**
	 * The maximum number of rows to be retrieved in case of collection download.
	 */
	public int MaxRows = 0;

	/**
	 * Constructor of the class.
	 * 
	 * @param w	A reference to the com.melretor.is.WebEntryPoint component.
	 */
	public WebApiHandler(com.melretor.is.WebEntryPoint w) {
		MainFrm = w;
	}

	/**
	 * Handle an HTTP request if the URI is correct.
	 * 
	 * @return Returns true if run into the WebAPI services, if not return false.
	 */
	public boolean HandleRequest() {
		String path = CheckUri();
		if(path.length() == 0) {
			return false;
		}

		//Manage the request
		IsWebApiRequest = true;
		try {
			MainFrm.DTTObj.SetRequestName("WebApi call", "WebApi call", 50);
			MainFrm.DTTObj.AddMsg(3, "", 100, "WebApiHandler", "WebApi call detected (Uri = " + MainFrm.Request.getRequestURI() + ")");

			//Manage OPTIONS verb
			if(MainFrm.Request.getMethod().equals("OPTIONS")) {
				if(MainFrm.Request.getHeader("Access-Control-Request-Headers") != null) {
					MainFrm.Response.addHeader("Access-Control-Allow-Headers", MainFrm.Request.getHeader("Access-Control-Request-Headers"));
				}
				if(MainFrm.Request.getHeader("Access-Control-Request-Method") != null) {
					MainFrm.Response.addHeader("Access-Control-Allow-Methods", MainFrm.Request.getHeader("Access-Control-Request-Method").toUpperCase());
				}				
				MainFrm.Response.addIntHeader("Access-Control-Max-Age", 1728000);
				WriteResponse(204, "", "");
				return true;
			}

			//Manage metadata
			if(path.equals("$metadata")){
				WriteResponse(200, GetMetaData(MainFrm).SaveToString(0), "text/xml; charset=utf-8");
				return true;
			}

			//Load the class and server-side method from the URL 
			IDArray pks = new IDArray();
			instance = ParseUri(path, pks);
			if(instance == null) {
				GenerateError(405, "Class not found for uri '" + path + "'");
				return true;
			}

			//Verify if the class is enabled for WebApi
			DOMDObj MD = instance.GetMD();
			if((MD.Services & 0x400) == 0) {
				GenerateError(405, "Class '" + MD.ObjTag + "' not enabled for WebApi");
				return true;
			}

			//Verify if the server-side method is enabled for WebApi
			Method methodCustom = null;
			boolean methodHasParams = false;
			String methodMD = "";
			MethodName = MainFrm.Request.getHeader("X-HTTP-Method-Override") != null ? MainFrm.Request.getHeader("X-HTTP-Method-Override") : MainFrm.Request.getMethod();
			if(!"GET,POST,PUT,DELETE".contains(MethodName)) {
				//Search the method annotation in and up the hierarchy
				while(MD != null) {
					if(MD.WebApiMethods.length() > 0) {
						for (String m:MD.WebApiMethods.split(";")){
							String methName = m.substring(0, m.indexOf("("));
							if (methName.indexOf("|") > 0) {
								methName = methName.substring(m.indexOf("|") + 1);
							}
							if (methName.compareToIgnoreCase(MethodName) == 0) {
								methodMD = m;
								break;
							}
						}								
					}						
					MD = MD.BaseMD;
				}	
				MD = instance.GetMD();
				if(methodMD.length() == 0) {
					GenerateError(405, "Method '" + MethodName + "' of class '" + MD.ObjTag + "' not enabled for WebApi");
					return true;
				}

				//Search the method
				for(Method m : instance.getClass().getMethods()) {
					if(Modifier.isPublic(m.getModifiers()) && m.getName().compareToIgnoreCase(MethodName) == 0) {
						methodCustom = m;

						//Verify if the return type is supported			
						if(!methodCustom.getReturnType().isPrimitive() && !WebApiSerializable.class.isAssignableFrom(methodCustom.getReturnType()) && methodCustom.getReturnType() != IDVariant.class) {
							GenerateError(400, "Method '" + MethodName + "' of class '" + MD.ObjTag + "' has a return value not serializable");
							return true;
						}

						//Verify if the parameter types are supported
						for(Class p : methodCustom.getParameterTypes()) {
							if(!Modifier.isStatic(methodCustom.getModifiers())  || !(WebEntryPoint.class.isAssignableFrom(p) || IMDBObj.class.isAssignableFrom(p))) {		
								if (!p.isPrimitive() && p != IDVariant.class && !WebApiSerializable.class.isAssignableFrom(p)) {
									GenerateError(400, "Method '" + MethodName + "' of class '" + MD.ObjTag + "' has at least a paramater not serializable");
									return true;
								} else {
									methodHasParams = true;
								}
							}
						}

						break;
					}
				}
				if(methodCustom == null) {
					GenerateError(400, "Method '" + MethodName + "' of class '" + MD.ObjTag + "' not found");
					return true;
				}
			}

			//Extract parameters from the request
			ExtractUrlParams();
			if(MainFrm.Request.getContentLength() > 0 && (Parameters.Size()==0)) {
				BufferedReader breader = new BufferedReader(new InputStreamReader(MainFrm.Request.getInputStream(), "UTF-8"));
				String l = breader.readLine();
				while(l != null) {
					Content.append(l);
					l = breader.readLine();
					if(l != null) {
						Content.append("\n");
					}
				}
			}

			//Verify the request: PK, content
			if(methodCustom != null && Modifier.isStatic(methodCustom.getModifiers()) && pks.Size() > 0) {
				GenerateError(400, "Call to static method not require pk values");
				return true;				
			}
			if(methodCustom != null && Modifier.isStatic(methodCustom.getModifiers()) && Content.length() > 0 && !methodHasParams) {
				GenerateError(400, "Call to static method without parameters not require body");
				return true;				
			}
			if(MethodName.equals("DELETE") && pks.Size() == 0) {
				GenerateError(400, "Request with method DELETE require pk values");
				return true;				
			}
			if("GET,DELETE".indexOf(MethodName) != -1 && Content.length() > 0) {
				GenerateError(400, "Request with method GET or DELETE must not have a body");
				return true;							
			}
			if(MethodName.equals("POST") && Content.length() == 0) {
				GenerateError(400, "Request with method POST must have a body");
				return true;				
			}
			if(MethodName.equals("PUT") && Content.length() == 0 && Parameters.Size() == 0) {
				GenerateError(400, "Request with method PUT must have a body or url parameters");
				return true;				
			}
			if(MethodName.equals("DELETE") && Parameters.Size() > 0) {
				GenerateError(400, "Request with method DELETE not require url parameters");
				return true;				
			}		

			//Verify that pk is required and valid (number and type of values)
			boolean pkRequired = false;
			if(MethodName.equals("GET") && Parameters.Size() == 0){
				pkRequired = true;
			} else if(MethodName.equals("DELETE")) {
				pkRequired = true;
			} else if(MethodName.equals("PUT") && Content.length() == 0) {
				pkRequired = true;
			} else if (methodCustom != null && !Modifier.isStatic(methodCustom.getModifiers()) && Content.length() == 0) {
				pkRequired = true;
			}

			//Parse the request body
			XMLDoc body = null;
			if(Content.length() > 0) {
				//Parse content
				body = new XMLDoc();
				if(!body.LoadFromString(GetBody(), Format)) {
					GenerateError(400, "Unable to parse content of the request. Invalid " + (Format == 1 ? "JSON" : "XML") + " format:\r\n\r\n" + GetBody());
					return true;
				}
				XMLNode instanceXML = null;
				XMLNode root = body.GetNextNode();

			//Assign the parameters

				//No custom method - assign the root to the instance
				if(methodCustom == null) {
					instanceXML = root;		
				}else 

					//Custom method with parameters
					if(methodHasParams){

						//Non-static method	
						if(!Modifier.isStatic(methodCustom.getModifiers())) {

							//Search attribute instance in body
							while(root.HasNextNode()){
								XMLNode node = root.GetNextNode();
								if(node.Name().equals(INSTANCETAG)){
									instanceXML = node;
									root.RemoveNode(node);
									break;
								}
							}

							if(instanceXML == null){
								pkRequired = true;
							}
						}

						ExtractParamsFromBody(root);

					} else {

						//Custom method with the body without parameters- assign the instance root
						instanceXML = root;
					}

				if (instanceXML != null) {
					if(!instance.WebApi_LoadFromXML(MainFrm, instanceXML)) {
						return true;
					}
				}

			}

			//Get the child-level header, else set minimum in GET or max in POST, PUT and DELETE
			ChildLevel = MethodName.equals("GET") && Parameters.Size() > 0 ? 0 : 9999;
			if(MainFrm.Request.getHeader("child-level") != null) {
				try {
					ChildLevel = MainFrm.Request.getIntHeader("child-level");
				} catch (Exception e) {
					GenerateError(400, "Header 'child-level' must be an integer");			
					return true;
				}
			}

			//Set the PK values in new instance
			if(pkRequired && pks.Size() == 0) {
				GenerateError(400, "Missing primary key");
				return true;
			}
			if(!pkRequired && pks.Size() > 0) {
				GenerateError(400, "Primary key not necessary");
				return true;
			}
			if(pkRequired) {
				int numPKs = 0;
				int nullPKs = 0;
 				for (int i = 1; i <= MD.GetNumProp(); i++) {
					DOMDProp mdp = MD.GetProp(i);
					if (mdp.PK) {
						numPKs++;
						if(numPKs <= pks.Size()) {
							IDVariant v = pks.get_Value(new IDVariant(numPKs - 1));
							if(v.Type == 0) {
								nullPKs++;
							} else {
								boolean ok = true;
								try {
									v = MDOInit.StringToVariant(MainFrm, v.stringValue(), mdp);
									ok = MDOInit.ConvertVariant(v, mdp);
								} catch (Exception e) {
									ok = false;
								}
								if(!ok) {
									GenerateError(400, "Value '" + pks.get_Value(new IDVariant(numPKs - 1)).stringValue() + "' cannot be converted for property '" + mdp.ObjTag + "' of the class '" + MD.ObjTag + "'");
									return true;
								}
								instance.SetPropDirect(i, v);
							}
						}
					}	
				}				
				if(numPKs != pks.Size() || nullPKs > 0){
					GenerateError(400, "Primary key mismatch: the class '" + MD.ObjTag + "' has " + numPKs + " properties in the primary key, but the values passed are " + pks.Size());
					return true;
				}

				//Verify if the PK exists in the DB
				if(MethodName.equals("GET") == false) {
					try {
						instance.LoadFromDB(0);
					} catch (Exception e) {
						GenerateError(404, instance.GetDNA() + " not found");
						return true;
					}
				}
			}

			//Verify that the type of parameters are correct and not null
			Object[] actualParameters = null;
			if(methodCustom != null){
				actualParameters = CheckMethodParameters(methodCustom, methodMD);
				if(actualParameters == null){
					return true;
				}
				if(Modifier.isStatic(methodCustom.getModifiers())) {
					actualParameters[actualParameters.length - 2] = instance.GetMainFrm();
					actualParameters[actualParameters.length - 1] = instance.GetIMDB();
				}
			}

			//Assign the parameters to the properties of the instance, if necessary
			else if(MethodName.equals("GET")){
				if(Parameters.Size() > 0 && !LoadPropertiesFromParameters(instance, false)) {
					return true;
				}					
			} else if(MethodName.equals("PUT")) {			
				if(Parameters.Size() > 0) {	
					if(!LoadPropertiesFromParameters(instance, true)) {
						return true;
					}
				} else {
					IDDocument instanceOrg = LoadOriginalInstance(instance);
					if(instanceOrg == null) {
						return true;
					}
					UpdateInstance(instanceOrg, instance);
					instance = instanceOrg;
				}
			} else if(MethodName.equals("POST")) {
				instance = CloneInstanceInited(instance);
			}else if(MethodName.equals("DELETE")) {
				instance.set_Deleted(true);
			}

			//Trigger the OnWebAPI event
			Headers = MainFrm.GetRequestHeaders();
			boolean ro = MainFrm.RolObj.CheckRole();
			IDVariant cancel = new IDVariant(0l);
			instance.OnWebAPI(cancel);
			if(cancel.isTrue()) {				
				if(MainFrm.DisableRender) {
					return true;
				}
				IsWebApiRequest = false;
				MainFrm.Response.sendRedirect(MainFrm.GetAppUrl());
				if(!ro && MainFrm.RolObj.CheckRole()) {
					MainFrm.DTTObj.AddMsg(3, "", 114, "WebApiHandler", "Bypass login (Session Role set while handling a WebApi request)");		
					MainFrm.FireAfterLogin();
				}
				return false;
			}

			//Run the custom method and return the result
			if(methodCustom != null) {
				Object res;
				res = methodCustom.invoke(instance, actualParameters);
				if(res instanceof Integer && ((Integer)res).intValue() == 0) {
					WriteResponse(204, "", "");
					return true;
				}
				if(res instanceof IDVariant){
					WriteResponse(200, MDOInit.VariantToString(MainFrm, (IDVariant)res), "text/plain; charset=utf-8");					
				} else if(res instanceof Boolean){
					WriteResponse(200, (Boolean)res ? "-1" : "0", "text/plain; charset=utf-8"); 						
				} else if (res instanceof WebApiSerializable) {
					WriteResponse(200, ((WebApiSerializable)res).WebApi_SaveToXML(MainFrm, Format, ChildLevel), Format == 1 ? "application/json" : "text/xml; charset=utf-8");
				}
				return true;
			}			
			
			//Load the instance in GET method
			if(MethodName.equals("GET")) {
				WebApiSerializable res;
				if(Parameters.Size() > 0) {
					if(OutputCollection == null){
						OutputCollection = new IDCollection();
					}
					if(!OutputCollection.Loaded()) {
						OutputCollection.MaxRows = MaxRows;
						instance.LoadCollectionBE(OutputCollection, true, ChildLevel);
					}
					res = OutputCollection;
				} else {
					try {
						instance.LoadFromDB(ChildLevel);
					} catch (Exception e) {
					}
					if(!instance.Loaded()) {
						GenerateError(404, instance.GetDNA() + " not found");
						return true;
					}
					res = instance;
				}
				WriteResponse(200, res.WebApi_SaveToXML(MainFrm, Format, ChildLevel), Format == 1 ? "application/json" : "text/xml; charset=utf-8");
				return true;
			}

			//Save the instance for PUT, POST and DELETE
			if(instance.SaveToDB(ChildLevel, false)) {

				//Return the identification of the instance for POST method (if the PKs are generic)
				String pk = null;
				if(MethodName.equals("POST")) {			
					for(int i = 1; i <= MD.GetNumProp(); i++) {
						DOMDProp mdp = MD.GetProp(i);
						if(mdp.PK && (mdp.Counter || ("DO_ID".equals(mdp.Concept) && (MD.Services & 1) != 0))) {
							pk = MDOInit.VariantToString(MainFrm, instance.GetPropByIndex(i), mdp);
							break;
						}
					}
				}
				if(pk != null) {
					WriteResponse(200, pk, "text/plain");
				} else {
					WriteResponse(204, "", "");					
				}
			} else {
				GenerateError(500, MDOInit.GetDocErrors(instance, ChildLevel));
			}
		} catch (Exception e) {
			GenerateError(500, "Unknown error:\r\n" + e);

		} finally {
			if(IsWebApiRequest) {
				MainFrm.Request.getSession().invalidate();
			}
		}

		return true;
	}

	/**
	 * Check if the Uri of the HTTP request is correctly formatted.
	 * <p>
	 * 
	 * @return The Uri of the HTTP request without the base url string.
	 */
	public String CheckUri(){
		if(MainFrm.Request == null) {
			return "";
		}
		String path = MainFrm.Request.getRequestURI().substring(MainFrm.Request.getContextPath().equals("/") ? 1 : MainFrm.Request.getContextPath().length() + 1);

		//Remove last slash
		if(path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		//Check the application name
		if(path.compareToIgnoreCase(MainFrm.RD3EntryPoint) == 0) {
			return "";
		}

		return path;
	}

	/**
	 * Parse the Uri to create the instance and get the PK values.
	 * 
	 * @param FilePath	The HTTP request Uri without application name
	 * @param PKs		The IDArray where the PK values are returned
	 * @return The IDdocument created
	 */
	private IDDocument ParseUri(String FilePath, IDArray PKs) {
		String[] parts = FilePath.split("/");
		for(int i = 0; i < parts.length; i++) {
			String className = parts[i];
			int dotPos = className.indexOf(".");
			if(dotPos > 0) {
				if(className.substring(dotPos + 1).equals("xml")) {
					Format = 0; 
				}
				className = className.substring(0, dotPos);
			}
			IDDocument doc = null;
			if(i > 0) {
				String compNS = "";
				for(int j = 0; j < i; j++) {
					compNS += (j == 0 ? "" : ".") + parts[j];
				}
				WebEntryPoint cmp = MainFrm.GetCompFromNameSpace(compNS);
				if(cmp != null) {
					doc = cmp.CreateDocument(className);
				}
			} else {
				doc = MainFrm.CreateDocument(className);
			}
			if(doc != null) {
				for(int j = i + 1; j < parts.length; j++) {
					PKs.add_Value(new IDVariant(parts[j]));
				} 
				return doc;
			}
		}
		return null;
	}

	/**
	 * Get the content of the HTTP request Body.
	 * <p>
	 * 
	 * @return The HTTP content.
	 */
	public String GetBody() {
		return Content.toString();
	}

	/**
	 * Set the HTTP StatusCode and the error message and terminate the WebApi request.
	 * <p>
	 * 
	 * @param StatusCode  The HTTP error code.
	 * @param ErrorText   The error message.
	 */
	private void GenerateError(int StatusCode, String ErrorText) {
		WriteResponse(StatusCode, ErrorText, "text/plain; charset=utf-8");
		MainFrm.DTTObj.AddMsg(1, "", 100, "WebApiHandler", ErrorText);
	}

	/**
	 * Write the response of the request.
	 * 
	 * <p>The StatusCode is set depending of the Content value:
	 * <br>-If it is equal to "" StatusCode 204 is set,
	 * <br>-Otherwise StatucCode 200 is set.
	 * 
	 * <p>The ContentType is set "".
	 * 
	 * @param Content   The body of the response.  
	 */
	public void WriteResponse(String Content) {
		WriteResponse(-1, Content);
	}

	/**
	 * Write the response of the request.
	 * 
	 * <p>The ContentType is set "".
	 * 
	 * @param StatusCode   The status code of the response.
	 * @param Content		The body of the response.
	 */
	public void WriteResponse(int StatusCode, String Content){
		WriteResponse(StatusCode, Content, "");
	}

	/**
	 * Write the response of the request.
	 * 
	 * <p>If StatusCode is -1, the StatusCode is set depending of the Content value:
	 * <br>-If it is equal to "" StatusCode 204 is set,
	 * <br>-Otherwise StatucCode 200 is set.
	 * 
	 * @param StatusCode   The status code of the response.
	 * @param Content      The body of the response.  
	 * @param MimeType     The ContentType of the response.
	 */
	public void WriteResponse(int StatusCode, String Content, String MimeType){

		MainFrm.UseRD = false;
		MainFrm.ParamsObj().UseRD3 = false;
		MainFrm.DisableRender = true;	
		try {
			MainFrm.Out = new PrintWriter(new OutputStreamWriter(MainFrm.OutStr, "UTF-8"));
		} catch (Exception e) {
		} 

		MainFrm.BeginCompRequest();
		MainFrm.Response.addHeader("Access-Control-Allow-Origin", "*");

		IDVariant vStatusCode = new IDVariant(StatusCode);
		IDVariant vContent = new IDVariant(Content);
		IDVariant vMimeType = new IDVariant(MimeType);
		if(instance != null) {
			instance.OnWebAPIResponse(vStatusCode, vContent, vMimeType);
		}

		if(vStatusCode.intValue() == -1) {
			MainFrm.Response.setStatus(vContent.stringValue().length() > 0 ? 200 : 204);
		} else {
			MainFrm.Response.setStatus(vStatusCode.intValue());
		}
		if (vMimeType.stringValue().length() > 0 ) {
			MainFrm.Response.setContentType(vMimeType.stringValue());
		}

		if(vContent.stringValue().length() > 0) {
			MainFrm.WriteStr(vContent.stringValue());
		}

		MainFrm.DTTObj.AddMsg(3, "", 100, "WebApiHandler", "Response status code: " + vStatusCode.intValue());
		MainFrm.DTTObj.AddMsg(3, "", 100, "WebApiHandler", "Response content length: " + vContent.stringValue().length());
		if(MainFrm.DTTObj.MsgLevel >= 4 && vContent.stringValue().length() > 0) {
			MainFrm.DTTObj.AddMsg(4, "", 100, "WebApiHandler", "Response content: " + vContent.stringValue());
		}
	}

	/**
	 * Manage the HTTP request parameters if they exist.
	 * <p>The $top parameter sets the maximum number of rows to be retrieved.</p>  
	*/
	private void ExtractUrlParams() {
		Enumeration params = MainFrm.Request.getParameterNames();
		while (params.hasMoreElements()) {
			String key = (String) params.nextElement();
			Parameters.set_Value(new IDVariant(key), new IDVariant(MainFrm.Request.getParameter(key)));
		}

		//Manage the $top Parameter
		if (Parameters.ContainsKey(new IDVariant("$top"))){
			try {
				MaxRows = Integer.parseInt(Parameters.get_Value(new IDVariant("$top")).stringValue());
			} catch (Exception e) {
			}
			Parameters.Remove(new IDVariant("$top"));
		}
	}

	/**
	 * Build the HTTP request parameters with the body content.
	 * 
	 * @param Body  The root node of the request body.
	 */
	private void ExtractParamsFromBody(XMLNode Body) {
		if (Format == 1 && !Body.Name().equals("Root_JSON")){
			Parameters.set_Object(new IDVariant(Body.Name()), Body);
		} else {
			Body.Reset();
			while(Body.HasNextNode()) {
				XMLNode node = Body.GetNextNode();
				Parameters.set_Object(new IDVariant(node.Name()), node);
			}
			while(Body.HasNextAttribute()) {
				IDVariant n = new IDVariant();
				IDVariant v = new IDVariant();
				Body.GetNextAttribute(n,v);
				if(v.stringValue().equals("~~NULL~~")){
					v = new IDVariant();
				}
				Parameters.set_Value(n, v);
			}
		}
	}

	/**
	 * Verify that the custom method parameters are correct and pass the parameter values.
	 * 
	 * <p>The method parameters must be enabled for WebApi, corresponding in value and type
	 * to the HTTP request and not null.<br>All the server-side method parameter must be passed in the Body on the object of parameter name.</p>
	 * 
	 * @param Meth    The method to be invoked.
	 * @param MethMD  The method description with the data types of the parameters.
	 * @return Array of object in the right order of the method parameter list.
	 */
	private Object[] CheckMethodParameters(Method Meth, String MethMD){

		//Verify if the number of parameters are equals
		Class[] parTypes = Meth.getParameterTypes();
		Annotation[][] pAnnotations = Meth.getParameterAnnotations();
		int pnum = parTypes.length - (Modifier.isStatic(Meth.getModifiers()) ? 2 : 0);
		if(Parameters.Size() != pnum){
			GenerateError(400, "Parameters mismatch: the method '" + Meth.getName() + "' has " + pnum + " parameters, but the values passed are " + Parameters.Size());			
			return null;
		}

		//Verify if the data types are compatibles
		String dts = MethMD.substring( MethMD.indexOf("(")+1);
		dts = dts.substring(0, dts.length()-1);
		String[] dataTypes = dts.split(",");

		Object[] args = new Object[parTypes.length];

		for(int i=0; i < pnum; i++) {
			if (pAnnotations[i][0] instanceof IDAnnotation){
				IDAnnotation pAnnotation = (IDAnnotation) pAnnotations[i][0];	

				//Verify if parameters exist
				if(!Parameters.ContainsKey(new IDVariant(pAnnotation.name()))) {
					GenerateError(400, "Parameter '" + pAnnotation.name() + "' not found for the method '" + Meth.getName()+ "'");

					return null;
				}

				//Verify if parameters are correct							
				int dt = Integer.valueOf(dataTypes[i].split("<")[0]);
				if(dt == 11){
					dt = 1;
				}
				if (!parTypes[i].isPrimitive()) {
					
					//IDVariant
					if(parTypes[i] == IDVariant.class){
						if(dt == 13) {
							return null;
						} else {
							IDVariant ap = Parameters.get_Value(new IDVariant(pAnnotation.name()));
							if(ap.Type == 0){
								continue;
							} else {
								String orgValue = ap.stringValue();
								ap.changeType(IDL.DataType2IDVariantType(dt));
								if(ap.Type == 0){
									GenerateError(400, "Value '" + orgValue + "' cannot be converted for parameter '" + pAnnotation.name() + "' of the method '" + Meth.getName() +"'");
									return null;
								}
								args[i] = ap;
							}
						}

					} else
						//XMLSerializable
						if (WebApiSerializable.class.isAssignableFrom(parTypes[i])) {
							if(dt == 13) {
								WebApiSerializable value;
								try {
									value = (WebApiSerializable) parTypes[i].newInstance();
								} catch (Exception e) {
									GenerateError(400, "Cannot be created an instance of class '" + parTypes[i].getName() + "' for parameter '" + pAnnotation.name() + "' of the method '" + Meth.getName() + "':" + e);
									return null;
								}
								if(Parameters.GetDataType(new IDVariant(pAnnotation.name())).intValue() != 13){
									value = null;
								} else {
									boolean ok = false;
									XMLNode ap = (XMLNode) Parameters.get_Object(new IDVariant(pAnnotation.name()));
									try {
										if(Format == 1){
											ap.SetAttribute("JSON_IGNORENAME", "1");
										} else {
											ap = ap.GetNextNode();
										}
										ok = value.WebApi_LoadFromXML(MainFrm, ap);
										Parameters.set_Object(new IDVariant(pAnnotation.name()), value);
									} catch (Exception e) {
									}
									if(!ok){
										GenerateError(400, "Value '" + ap.SaveToString()+ "' cannot be converted for parameter '" + pAnnotation.name() + "' of the method '" + Meth.getName()+"'");
										return null;
									}
								}
								args[i] = value;
							} else {
								return null;
							}
						}
				} else {
					//Primitive: the value unboxed to the parameter type
					IDVariant ap = Parameters.get_Value(new IDVariant(pAnnotation.name()));
					if (parTypes[i] == boolean.class) {
						args[i] = ap.booleanValue();
					} else if (parTypes[i] == double.class) {
						args[i] = ap.dblValue();
					} else if (parTypes[i] == float.class) {
						args[i] = (float) ap.dblValue();
					} else if (parTypes[i] == long.class) {
						args[i] = ap.longValue();
					} else {
						args[i] = ap.intValue();
					}
				}
			}
		}
		return args;
	}

	/**
	 * Load the original instance from the DB if need for PUT method.
	 * <p>Returned null if the instance not found in the DB.</p> 
	 * 
	 * @param Instance   The extended new instance.
	 * @return The instance loaded from the DB.
	 */
	private IDDocument LoadOriginalInstance(IDDocument Instance) {
		DOMDObj MD = Instance.GetMD();
		IDDocument instanceOrg = Instance.CreateDocument(MD.ObjTag);
		for(int propIdx = 1; propIdx <= MD.GetNumProp(); propIdx++) {
			if(MD.GetProp(propIdx).PK) {
				instanceOrg.SetPropByIndex(propIdx, Instance.GetPropByIndex(propIdx));				
			}
		}
		try {
			instanceOrg.LoadFromDB(0);
		} catch (Exception e) {
		}
		if(!instanceOrg.Loaded()) {
			GenerateError(404, instanceOrg.GetDNA() + " not found");
			return null;
		}
		return instanceOrg;
	}	

	/**
	 * Clone recursively an instance which is just Init. 
	 * 
	 * @param InstanceNew  The new instance to be cloned.  
	 * @return The instance cloned.
	 * @throws Exception (for Initialize properties and collections)
	 */
	private static IDDocument CloneInstanceInited(IDDocument InstanceNew) throws Exception {
		IDDocument instanceCloned = InstanceNew.CreateDocument(InstanceNew.TypeName());
		instanceCloned.Init();
		DOMDObj MD = instanceCloned.GetMD();
		for(int propIdx = 1; propIdx <= MD.GetNumProp(); propIdx++) {
			IDVariant valueNew = InstanceNew.GetPropByIndex(propIdx);
			if(!InstanceNew.GetPropOrigValue(propIdx).equals(valueNew) || valueNew.Type != 0) {
				instanceCloned.SetPropByIndex(propIdx, valueNew);
			}
		}
		for(int collIdx = 1; collIdx <= MD.GetNumColl(); collIdx++) {
			IDCollection idcCloned = instanceCloned.GetCollByIndex(collIdx);
			IDCollection idcNew = InstanceNew.GetCollByIndex(collIdx);
			idcNew.MoveFirst();
			while(!idcNew.IsEof()) {
				idcCloned.Add(CloneInstanceInited(idcNew.GetAt()));
				idcNew.MoveNext();
			}
		}
		return instanceCloned;
	}

	/**
	 * Update recursively an original instance from a extended instance.
	 * 
	 * @param InstanceOrg	The original instance.
	 * @param InstanceNew	The new extended instance.
	 * @throws Exception if the collections cannot be loaded or updated.
	 */
	private static void UpdateInstance(IDDocument InstanceOrg, IDDocument InstanceNew) throws Exception {
		DOMDObj MD = InstanceOrg.GetMD();

		//Property update	
		for(int propIdx = 1; propIdx <= MD.GetNumProp(); propIdx++) {
			IDVariant valueNew = InstanceNew.GetPropByIndex(propIdx);
			if(!InstanceNew.GetPropOrigValue(propIdx).equals(valueNew) || valueNew.Type != 0) {
				InstanceOrg.SetPropByIndex(propIdx, valueNew);
			}
		}

		//Collection update	
		for(int collIdx = 1; collIdx <= MD.GetNumColl(); collIdx++) {
			IDCollection idcOrg = InstanceOrg.GetCollByIndex(collIdx);
			IDCollection idcNew = InstanceNew.GetCollByIndex(collIdx);
		
			//Load the original collection from the DB	
			if(idcNew.Count() == 0){
				continue;
			}
			MDOInit.LoadCollectionFromDB(InstanceOrg, 0, collIdx);

			//Update original instance without the PK modified
			idcNew.MoveFirst();
			while(!idcNew.IsEof()) {
				boolean PKmatch;
				IDDocument dNew = idcNew.GetAt();
				DOMDObj MD1 = dNew.GetMD();
				idcOrg.MoveFirst();
				while(!idcOrg.IsEof()) {
					IDDocument dOrg = idcOrg.GetAt();
					PKmatch = false;
					for(int i = 1; i <= MD1.GetNumProp(); i++){
						if(MD1.GetProp(i).PK) {
							if(dOrg.GetPropByIndex(i).equals(dNew.GetPropByIndex(i))) {
								PKmatch = true;
							}else {
								PKmatch = false;
								break;
							}
						}
					}
					if(PKmatch){
						UpdateInstance(dOrg, dNew);
						idcNew.RemoveAt();
						idcNew.MovePrev();
						break;
					}
					idcOrg.MoveNext();
				}
				idcNew.MoveNext();
			}

			//Add new children with PK modified
			idcNew.MoveFirst();
			while(!idcNew.IsEof()) {
				IDDocument dNew = idcNew.GetAt();
				dNew.SetInserted(9999, true);
				idcOrg.Add(dNew);
			}
		}
	}	   

	/**
	 * Load properties from parameters passed.
	 * 
	 * @param Instance  The instance whose properties will be loaded.
	 * @param Convert   If true the value of the property will be converted.
	 */
	private boolean LoadPropertiesFromParameters(IDDocument Instance, boolean Convert) {
		DOMDObj MD = Instance.GetMD();
		IDArray parNames = Parameters.GetKeys();
		IDVariant parName, parValue;
		for(int i = 0; i < parNames.Size(); i++) {
			parName = parNames.get_Value(new IDVariant(i));
			parValue = Parameters.get_Value(parName);
			int propIdx = Instance.GetPropertyIndex(parName.stringValue(), false, false, false, true);
			if(propIdx == 0) {
				GenerateError(400, "Property '" + parName + "' not found");				
				return false;
			}
			DOMDProp mdp = MD.GetProp(propIdx);

			//Convert the URL value in the XML format to set the property directly
			boolean ok = true;
			try {
				parValue = MDOInit.StringToVariant(MainFrm, parValue.stringValue(), mdp, !Convert);
				if(Convert) {
					ok = MDOInit.ConvertVariant(parValue, mdp);	
				}
			} catch (Exception e) {
				ok = false;
			}
			
			//Verify if the property value can be converted
			if(!ok) {
				GenerateError(400, "Value '" + parValue.stringValue() + "' cannot be converted for property '" + mdp.ObjTag + "' of the class '" + MD.ObjTag + "'");				
				return false;
			}
			Instance.SetPropByIndex(propIdx, parValue);
		}
		return true;
	}		  

	/**
	 * Load the XMLDoc object with the metadata.
	 * 
	 * @param w    The MainFrm component.
	 * @return The IntraWeb metadata in an XMLDoc object.
	 * @throws Exception if the metadata cannot be built.
	 */
	private XMLDoc GetMetaData(WebEntryPoint w) throws Exception {
		return GetMetaData(w, null, new LinkedList()); 
	}

	/**
	 * Load the XMLDoc object with the metadata of a component and its sub-components.
	 * 
	 * @param w     The MainFrm component.
	 * @param ds    The root node, or null to create a new document.
	 * @param ClassMap The classes to be described in the metadata.
	 * @return The metadata in an XMLDoc object or added to the node ds.
	 * @throws Exception if the metadata cannot be built.
	 */
	private XMLDoc GetMetaData(WebEntryPoint w, XMLNode ds, LinkedList ClassMap) throws Exception {

		XMLNode Schema;
		XMLDoc xml;
		XMLNode DataServices;
		XMLNode Edmx;

		if (ds == null){
			xml = new XMLDoc();
			Edmx = xml.AddNewElement("edmx:Edmx","http://docs.oasis-open.org/odata/ns/edmx");
			Edmx.SetAttribute("Version", "4.0");
			DataServices = Edmx.AddNewElement("edmx:DataServices","http://docs.oasis-open.org/odata/ns/edmx");
		}else{
			xml = ds.OwnerDocument;  
			DataServices = ds;
		}

		String EdmNamespaceURI = "http://docs.oasis-open.org/odata/ns/edm";
		Schema = null;
		XMLNode EntityContainer = null;

		XMLNode Action;	
		IDMap enums = new IDMap();

		//First pass: store all that are need
		IDArray docs = w.GetLibraryObjList("", true);
		for(int i = 0; i < docs.Size(); i++) {
			IDDocument doc = w.CreateDocument(docs.get_Value(new IDVariant(i)).stringValue());
			DOMDObj MD = doc.GetMD();
			if((MD.Services & 0x400) > 0) {
				GetClassHierarchy(w, MD, ClassMap);
			}
			docs.set_Object(new IDVariant(i), doc);
		}

		//Second pass
		XMLNode EntitySet;
		for(int i = 0; i < docs.Size(); i++) {
			IDDocument doc = (IDDocument) docs.get_Object(new IDVariant(i));
			DOMDObj MD = doc.GetMD();				
			if(ClassMap.indexOf(MD) != -1){				
				//Create the "Schema" node and the namespace
				if(Schema == null) {
					Schema = DataServices.AddNewElement("Schema", EdmNamespaceURI);
					if(w.CompNameSpace != null) {
						Schema.SetAttribute("Namespace", w.CompNameSpace);
					}else {
						Schema.SetAttribute("Namespace", "");
					}
				}

				//Create the "EntitySet" node
				EntitySet = null;
				if((MD.Services & 0x400) > 0) {
					if(EntityContainer == null) {
						EntityContainer = Schema.AddNewElement("EntityContainer", EdmNamespaceURI);
						EntityContainer.SetAttribute("Name", w.CompNameSpace != null ? w.CompNameSpace.substring(w.CompNameSpace.lastIndexOf(".")+1) : w.Caption().stringValue());
					}
					EntitySet = EntityContainer.AddNewElement("EntitySet", EdmNamespaceURI);
					EntitySet.SetAttribute("Name", MD.ObjTag);
					EntitySet.SetAttribute("EntityType", (w.CompNameSpace != null ? w.CompNameSpace + "." : "") + MD.ObjTag);
				}

				XMLNode EntityType = Schema.AddNewElement("EntityType", EdmNamespaceURI);
				EntityType.SetAttribute("Name", MD.ObjTag);
				if(MD.BaseMD != null) {
					EntityType.SetAttribute("BaseType", doc.CreateDocument(MD.BaseMD.ObjTag).getClass().getName());
				}
				XMLNode Key = null, PropertyRef, Property, NavigationProperty;

				//Add Properties                    
				for(int propIdx = MD.BaseProps + 1; propIdx <= MD.GetNumProp(); propIdx++) { 
					DOMDProp mdp = MD.GetProp(propIdx); 
					if(mdp.PK) {
						if(Key == null) {
							Key = EntityType.AddNewElement("Key", EdmNamespaceURI);
						}
						PropertyRef = Key.AddNewElement("PropertyRef", EdmNamespaceURI);
						PropertyRef.SetAttribute("Name", mdp.ObjTag);
					}
					Property = EntityType.AddNewElement("Property", EdmNamespaceURI); 
					Property.SetAttribute("Name", mdp.ObjTag);

					String DataType;
					if(!mdp.Nullable) {
						Property.SetAttribute("Nullable", "false");
					}
					if(mdp.Counter) {
						Property.SetAttribute("StoreGeneratedPattern", "Identity", "http://schemas.microsoft.com/ado/2009/02/edm/annotation");
					}
					DataType = DataType2ODataType(mdp.DataType, mdp.MaxLength, mdp.Concept);

					if(mdp.Domain != null) {

						//Configure the enums
						String EnumName = MD.ObjTag + "_" + mdp.ObjTag + "_Types";
						boolean enumExists = enums.ContainsKey(new IDVariant(mdp.DataType+"$"+mdp.Domain));
						if(enumExists){
							EnumName = enums.get_Value(new IDVariant(mdp.DataType+"$"+mdp.Domain)).stringValue();
						} else {
							enums.set_Value(new IDVariant(mdp.DataType+"$"+mdp.Domain), new IDVariant(EnumName));
						}
						Property.SetAttribute("Type", (w.CompNameSpace != null ? w.CompNameSpace + "." : "") + EnumName);
						if(!enumExists){
							XMLNode EnumType = Schema.AddNewElement("EnumType", EdmNamespaceURI);
							EnumType.SetAttribute("Name", EnumName);
							if(!DataType.equals("Edm.Int32")) {
								EnumType.SetAttribute("UnderlyingType", DataType);
							}
							StringTokenizer st = new StringTokenizer();
							st.setString(new IDVariant(mdp.Domain));
							XMLNode Member;
							while(st.hasNext()){
								Member = EnumType.AddNewElement("Member", EdmNamespaceURI);
								Member.SetAttribute("Name", st.next().stringValue());
								Member.SetAttribute("Value", st.next().stringValue());
							}
						}
					} else {
						Property.SetAttribute("Type", DataType);
						switch (mdp.DataType) {
						case 3:
						case 4:
							Property.SetAttribute("Precision", Integer.toString(mdp.MaxLength));
							Property.SetAttribute("Scale", Integer.toString(mdp.vScale));
							break;
						case 5:
						case 9:
						case 12:								
							if(!"DO_ID".equals(mdp.Concept)){
								Property.SetAttribute("MaxLength", Integer.toString(mdp.MaxLength));									
							}
							break;
						default:
							break;
						}
					}
				}				 

				//Add Navigation Properties                    
				for(int propIdx = MD.BaseProps + 1; propIdx <= MD.GetNumProp(); propIdx++) {
					DOMDProp mdp = MD.GetProp(propIdx);
					if(mdp.LinkedDoc != null) {
						IDDocument ldoc = doc.CreateDocument(mdp.LinkedDoc.GetDocumentClass());
						DOMDObj ldocMD = ldoc.GetMD();
						if(ClassMap.indexOf(ldocMD) >= 0){
							if(EntitySet != null && (ldocMD.Services & 0x400) > 0){
								XMLNode NavigationPropertyBinding = EntitySet.AddNewElement("NavigationPropertyBinding", EdmNamespaceURI);
								NavigationPropertyBinding.SetAttribute("Path", mdp.LinkedDoc.GetName());
								NavigationPropertyBinding.SetAttribute("Target", mdp.LinkedDoc.GetDocumentClass());
							}
							NavigationProperty = EntityType.AddNewElement("NavigationProperty", EdmNamespaceURI);
							NavigationProperty.SetAttribute("Name", mdp.LinkedDoc.GetName());
							NavigationProperty.SetAttribute("Type", ldoc.getClass().getName());
							for(int collIdx = 1; collIdx <= ldocMD.GetNumColl(); collIdx++) {
								DOMDColl mdc = ldocMD.GetColl(collIdx);
								if(mdc.ChildrenName.equals(MD.ObjTag)) {
									NavigationProperty.SetAttribute("Partner", mdc.Name);
									break;
								}
							}

							XMLNode ReferentialConstraint;
							for(int lp = 0; lp < mdp.LinkedDoc.GetNumProp(); lp++) {
								ReferentialConstraint = NavigationProperty.AddNewElement("ReferentialConstraint", EdmNamespaceURI);
								ReferentialConstraint.SetAttribute("Property", MD.GetProp(mdp.LinkedDoc.GetDstProp(lp)).ObjTag);
								ReferentialConstraint.SetAttribute("ReferencedProperty", ldocMD.GetProp(mdp.LinkedDoc.GetSrcProp(lp)).ObjTag);
							}
						}
					}
				}

				//Add Collection Properties
				for(int collIdx = MD.BaseColls + 1; collIdx <= MD.GetNumColl(); collIdx++) {
					DOMDColl mdc = MD.GetColl(collIdx);
					IDDocument cdoc = doc.CreateDocument(mdc.ChildrenName);
					DOMDObj cdocMD = cdoc.GetMD();
					NavigationProperty = EntityType.AddNewElement("NavigationProperty", EdmNamespaceURI);
					NavigationProperty.SetAttribute("Name", mdc.Name);
					NavigationProperty.SetAttribute("Type", "Collection(" + cdoc.getClass().getName() + ")");
					if(mdc.PKColl.size() > 0) {
						DOMDProp mdp = cdocMD.GetProp(cdocMD.GetPropIndex((String)mdc.FKColl.get(0)));
						if(mdp != null && mdp.LinkedDoc != null) {
							NavigationProperty.SetAttribute("Partner", mdp.LinkedDoc.GetName());
						}	
					}
				}

				//Custom Actions
				if(MD.WebApiMethods.length() > 0) {
					for (String m:MD.WebApiMethods.split(";")){
						String retType = "";
						String methodName = "";
						String[] parts = m.substring(0,m.indexOf("(")).split("\\|");
						if(parts.length == 2){
							retType = parts[0];
							methodName = parts[1];
						} else {
							methodName = parts[0];
						}
						for(Method meth : doc.getClass().getDeclaredMethods()) {
							if(Modifier.isPublic(meth.getModifiers()) && meth.getName().compareToIgnoreCase(methodName) == 0) {
								Action= Schema.AddNewElement("Action", EdmNamespaceURI);
								Action.SetAttribute("Name",methodName);

								if(!Modifier.isStatic(meth.getModifiers())){
									//Not Static
									Action.SetAttribute("IsBound", "true");
									XMLNode Parameter = Action.AddNewElement("Parameter", EdmNamespaceURI);
									Parameter.SetAttribute("Name", "instance");
									Parameter.SetAttribute("Type", doc.getClass().getName());

								} else {
									//Static
									XMLNode ActionImport = EntityContainer.AddNewElement("ActionImport", EdmNamespaceURI);
									ActionImport.SetAttribute("Name", MD.ObjTag + "__" + methodName);
									ActionImport.SetAttribute("Action", (w.CompNameSpace != null ? w.CompNameSpace + "." : "") + methodName);									
								}

								int pIndex = 0;
								String dts = m.substring(m.indexOf("(")+1);
								dts = dts.substring(0, dts.length()-1);
								String[] dataTypes = dts.split(",");

								Annotation[][] pAnnotations = meth.getParameterAnnotations();
								for(Class p : meth.getParameterTypes()) {
									if(!Modifier.isStatic(meth.getModifiers()) || !(WebEntryPoint.class.isAssignableFrom(p) || IMDBObj.class.isAssignableFrom(p))) {			
										String pType = dataTypes[pIndex];
										XMLNode Parameter = Action.AddNewElement("Parameter", EdmNamespaceURI);
										Parameter.SetAttribute("Name", ((IDAnnotation)pAnnotations[pIndex][0]).name());
										if(p == IDVariant.class){
											Parameter.SetAttribute("Type", DataType2ODataType(Integer.parseInt(pType)));
										}else if(p == IDCollection.class) {
											String ContentType = "";
											if(pType.indexOf("<") > 0){
												IDDocument pdoc = doc.CreateDocument(pType.substring(pType.indexOf("<") + 1,pType.length() - 1));
												ContentType = pdoc.getClass().getName();
											}
											Parameter.SetAttribute("Type", "Collection(" + ContentType + ")");
										}else if(IDDocument.class.isAssignableFrom(p)) {
											Parameter.SetAttribute("Type", p.getName());
										}
										pIndex++;
									}
								}
								if(meth.getReturnType().getName() != "int") {
									XMLNode ReturnType = Action.AddNewElement("ReturnType", EdmNamespaceURI);
									if(meth.getReturnType() == boolean.class) {
										ReturnType.SetAttribute("Type", DataType2ODataType(11));
									} else if(meth.getReturnType() == IDVariant.class){
										ReturnType.SetAttribute("Type", DataType2ODataType(Integer.parseInt(retType)));
									} else if(meth.getReturnType() == IDCollection.class) {
										String ContentType = "";
										if(retType.indexOf("<") > 0){
											IDDocument rdoc = doc.CreateDocument(retType.substring(retType.indexOf("<") + 1,retType.length() - 1));
											ContentType = rdoc.getClass().getName();
										}
										ReturnType.SetAttribute("Type", "Collection(" + ContentType + ")");
									} else if(IDDocument.class.isAssignableFrom(meth.getReturnType())){
										ReturnType.SetAttribute("Type", meth.getReturnType().getName());
									}
								}
							}	
						}						
					}
				}
			}
		}

		//Recursive for the sub-components
		for(int cmpIdx = 0;cmpIdx < w.CompList.size(); cmpIdx++) {
			GetMetaData((WebEntryPoint)w.CompList.get(cmpIdx),DataServices,ClassMap);
		}
		return xml;
	}	

	/**
	 * Recursively get the classes involved with the specified class to be discovered in the metadata.
	 * 
	 * @param w     The component that owns the class.
	 * @param MD    The class metadata.
	 * @param map   The list where the classes are added.
	 */
	private void GetClassHierarchy(WebEntryPoint w, DOMDObj MD, LinkedList map) {		
		if(map.indexOf(MD) >= 0) {
			return;
		}

		//Add document to the map
		map.add(MD);

		//Fill base class
		if(MD.BaseMD != null) {
			GetClassHierarchy(w, MD.BaseMD, map);
		}

		//Fill references classes
		for(int propIdx = MD.BaseProps + 1; propIdx <= MD.GetNumProp(); propIdx++) { 
			DOMDProp mdp = MD.GetProp(propIdx); 
			if(mdp.LinkedDoc != null){
				IDDocument ldoc = w.CreateDocument(mdp.LinkedDoc.GetDocumentClass());
				if((ldoc.GetMD().Services & 0x400) > 0){
					GetClassHierarchy((WebEntryPoint) ldoc.GetMainFrm(), ldoc.GetMD(), map);
				}
			}				
		}
		for(int collIdx = MD.BaseColls+1; collIdx <= MD.GetNumColl(); collIdx++) {
			DOMDColl mdc = MD.GetColl(collIdx);
			IDDocument cdoc = w.CreateDocument(mdc.ChildrenName);
			GetClassHierarchy((WebEntryPoint) cdoc.GetMainFrm(), cdoc.GetMD(), map);
		}
	}

	/**
	 * Convert a DataType of IntraWeb to a DataType in OData.
	 * 
	 * @param DataType   The DataType in IntraWeb style.   
	 * @return For example: Edm.Int16, Edm.Int32, Edm.Int64, Edm.Single, etc.
	 */
	public static String DataType2ODataType(int DataType) {
		return DataType2ODataType(DataType, 0);
	}

	/**
	 * Convert a DataType of IntraWeb to a DataType in OData.
	 * 
	 * @param DataType   The DataType in IntraWeb style.
	 * @param MaxLength  The maximum length of the value.
	 * @return The OData type name.
	 */
	public static String DataType2ODataType(int DataType, int MaxLength) {
		return DataType2ODataType(DataType, MaxLength, null);
	}

	/**
	 * Convert a DataType of IntraWeb to a DataType in OData.
	 * 
	 * @param DataType   The DataType in IntraWeb style.
	 * @param MaxLength  The maximum length of the value.
	 * @param Concept    The concept of the property.
	 * @return The OData type name, or null if the DataType is not supported.
	 */
	public static String DataType2ODataType(int DataType, int MaxLength, String Concept) {
		switch(DataType) {
		case 1:
			if(MaxLength < 5) {
				return "Edm.Int16"; //[-32768; +32767]
			} else if(MaxLength < 10) {
				return "Edm.Int32"; //[-2147483648; +2147483647]
			} else {
				return "Edm.Int64"; //[-9223372036854775808; +9223372036854775807]
			}
		case 2:
			if(MaxLength < 8) {
				return "Edm.Single"; //[-3.4028235E+38; +3.4028235E+38]
			}
			return "Edm.Double"; //[-1.79769313486231E+308; -4.94065645841247E-324]U[4.94065645841247E-324; +1.79769313486231E+308]
		case 3: case 4:
			return "Edm.Decimal";
		case 5: case 9: case 12:
			if("DO_ID".equals(Concept)){
				return "Edm.Guid";
			}
			return "Edm.String";
		case 6:
			return "Edm.Date";
		case 7:
			return "Edm.TimeOfDay";
		case 8:
			return "Edm.DateTimeOffset";
		case 10:
			return "Edm.Binary";
		case 11:
			return "Edm.Boolean";
		}
		return null;
	}
}
