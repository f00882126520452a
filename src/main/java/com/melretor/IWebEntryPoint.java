package com.melretor;

import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import com.melretor.is.RTCEngine;
import com.melretor.is.Roles;
import com.melretor.is.WebEntryPoint;

import java.util.ArrayList;

/**
 * Declares what a web application entry point offers this package: the in-memory database, the DTT
 * and RTC engines and roles, real and temporary paths, user name and caption, named database
 * connections, document creation, library object lookup and creation, table substitution in SQL,
 * temporary file registration, and sending and delivering application messages.
 */
public interface IWebEntryPoint {
    
    public IMDBObj getIMDB();
    
    public DTTEngine getDTTObj();
    
    public RTCEngine getRTCObj();
    
    public Roles getRolObj();
    
    public String getRealPath();
    public String TempPath();
    public void set_TempPath(String s);
    
    public IDVariant UserName();
    public IDVariant Caption();
    public void OpenConnection(IDConnection con);
    public IWebEntryPoint GetApplication();
    public Object CreateObjFromLibrary(String ID, String Lib) throws Exception;
    
    IDArray GetLibraryObjList(String Lib, boolean flCurLibOnly) throws Exception;
    
    WebEntryPoint GetCompFromNameSpace(String URL);
    
    IDDocument CreateDocument(String MDM);
    boolean CreateDocument(IDCollection Coll, String Name);
    
    IDConnection GetDBByName(String Name);
    String TableSubst(String ParID, String sqlSrc, String flN, int doDJN, int rfN);
    
    void AddTempFile(String TmpF); 
    
    void SendAppMessage(IDVariant ID, Object PObj);
    
    void FireOnAppMessage(IDVariant ID, Object PObj,ArrayList toFireList);
    void OnAppMessage(IDVariant ID, Object PObj);
    
}
