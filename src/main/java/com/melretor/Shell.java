/*
 * Connects a web session to a native shell host. RD3Init reads the device details once from a
 * qualifying request's query string, and the getters return them. Device actions are turned into
 * "shell" events queued on the WebEntryPoint through SendCmd, which carries a command name and
 * Base64-encoded parameters, and most of them return an empty value at once. Replies come back
 * through RD3Reply. A GETCONTACTS reply is parsed by GetContactsReply into Contact objects held in
 * ContactsReply, and GetContacts polls that field. So a contact list needs two GetContacts calls
 * with the shell's reply arriving between them.
 */
package com.melretor;

import com.melretor.is.Glb;
import com.melretor.is.RD3Event;
import com.melretor.is.WebEntryPoint;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public final class Shell implements Serializable {
  /**
   * Entry point used to queue events and read the current request; when it is null, IsInsideShell
   * relies on the parsed flag alone.
   */
  WebEntryPoint MainFrm = null;
  boolean iIsInsideShell; // indica se siamo all'interno di Caravel Shell
  IDVariant iIsInsideCaravel; // indica se l'uscita verso il device avviene all'interno di Caravel (sempre vuoto)
  IDVariant iVersion;  // indica la versione di Caravel Shell o Caravel su cui gira il programma
  boolean iHasCamera; //indica se Caravel/Caravel Shell è dotato di una fotocamera
  IDVariant iDeviceID; // indica l'ID del device
  IDVariant iDeviceName;  // indica il device name del device
  IDVariant iDeviceIP; // indica l'IP del dispositivo
  IDVariant iSynchServer;  // indica l'indirizzo del Synch Server
  public IDVariant iDNID; // indica il DNID (versione per device)

  public Shell(WebEntryPoint w) {
    MainFrm = w;
    InitDone = false;
  }

  /**
   * Set only at the end of a successful RD3Init, so the fields come from the first request that
   * passes every check; requests that return early leave it false and a later request can still
   * initialise.
   */
  boolean InitDone ;
  /**
   * Accepts only query strings that contain "WCI=RD3", contain no "WCE=", and contain "&ISSHELL=".
   * Because of the leading '&', "WCI=RD3&ISSHELL=1" passes but "ISSHELL=1&WCI=RD3" is ignored.
   */
  public void RD3Init(HttpServletRequest m_Query) {
    try {
      if (m_Query == null) return;
      if(InitDone) return;

      String qry = m_Query.getQueryString();
      if(qry == null || qry.length()==0)
        return;
      if(qry.indexOf("WCI=RD3")==-1 || qry.indexOf("WCE=")!=-1)
        return;
      if(qry.indexOf("&ISSHELL=")==-1)
        return;
      // Each part is split at its first '='; parts without '=' are dropped, only values are
      // URL-decoded, and a repeated key keeps its last value.
      String[] qryParams= qry.split("&");

      HashMap rd3Par = new HashMap();

      for (int i = 0; i < qryParams.length; i++) {
        int p = qryParams[i].indexOf("=");
        if (p != -1) {
          String key = qryParams[i].substring(0, p);
          String val = Glb.URLDecode(qryParams[i].substring(p+1));
          rd3Par.put(key, val);
        }
      }

      //Variables initialization
      // Type 5 = stringa
      iIsInsideShell = (new IDVariant((String)rd3Par.get("ISSHELL"))).intValue() != 0; // qualsiasi valore diverso da 0 vale true
      // An empty string value (Type 5) is replaced by a default-constructed variant, so an empty
      // parameter does not surface as an empty string; the same pattern repeats for each field
      // below.
      iVersion = (new IDVariant((String)rd3Par.get("VERSION")));
      if(iVersion.Type == 5 && iVersion.stringValue().length()==0)
        iVersion = new IDVariant();
      iHasCamera = (new IDVariant((String)rd3Par.get("HASCAMERA"))).intValue() != 0;
      iDeviceID = (new IDVariant((String)rd3Par.get("DEVICEID")));
      if(iDeviceID.Type == 5 && iDeviceID.stringValue().length()==0)
        iDeviceID = new IDVariant();
      iDeviceName = (new IDVariant((String)rd3Par.get("DEVICENAME")));
      if(iDeviceName.Type == 5 && iDeviceName.stringValue().length()==0)
        iDeviceName = new IDVariant();
      // The IP is the request's remote address as seen by the servlet container, not a query
      // parameter.
      iDeviceIP = (new IDVariant(m_Query.getRemoteAddr()));
      if(iDeviceIP.Type == 5 && iDeviceIP.stringValue().length()==0)
        iDeviceIP = new IDVariant();
      iSynchServer = (new IDVariant((String)rd3Par.get("SYNCHSRV")));
      if(iSynchServer.Type == 5 && iSynchServer.stringValue().length()==0)
        iSynchServer = new IDVariant();
      iDNID = (new IDVariant((String)rd3Par.get("DNID")));
      if(iDNID.Type == 5 && iDNID.stringValue().length()==0)
        iDNID = new IDVariant();
      iIsInsideCaravel = new IDVariant();
      // An exception before this point is swallowed, which leaves InitDone false, possibly with
      // some fields already assigned, so the next qualifying request overwrites them.
      InitDone=true;
    } catch (Exception e) {
    }
  }
  // Utility function to implement shell methods
  public String SendCmd(String cmd) {
    return (SendCmd(cmd, null));
  }
  /**
   * Queues an event named "shell" carrying the command and, when par is given, a "params" string
   * of key=Base64(value) pairs joined by '&'. For example, {NAME, QUALITY} becomes
   * "NAME=<enc>&QUALITY=<enc>". Keys are not encoded.
   */
  public String SendCmd(String cmd, IDMap par) {
    RD3Event ev = MainFrm.RD3AddEvent("shell", "");
    ev.SetAttribute("cmd", cmd);
    if(par != null) {
      StringBuffer sb = new StringBuffer();
      IDArray keys = par.GetKeys();
      for (int i = 0; i < keys.Size(); i++) {
        IDVariant key = keys.get_Value(new IDVariant(i));
        IDVariant val = par.get_Value(key);
        try {
          // A pair whose encoding throws is skipped silently; the '&' is added only once the
          // buffer is non-empty, so a skipped first pair leaves no leading separator.
          sb.append(((sb.length() == 0) ? "" : "&") + key.stringValue() + "=" + IDL.Base64Encode(val.stringValue()));
        } catch (Exception e) { }
      }
      ev.SetAttribute("params", sb.toString());
    }
    // Always returns "", because any result from the shell arrives later through RD3Reply.
    return("");
    }
  /**
   * Reads par1 as the command and par3 as the payload; par2 is read and discarded, and any command
   * other than GETCONTACTS is ignored.
   */
  public void RD3Reply(XMLNode node) {
    String cmd = node.GetAttribute("par1");
    node.GetAttribute("par2");
    String reply = node.GetAttribute("par3");
    if(cmd.equals("GETCONTACTS")) {
      GetContactsReply(reply);
    }
  }

  public boolean IsInsideShell() {
    // The User-Agent check runs on every call against the current request, so a request from the
    // shell is recognised even if RD3Init never succeeded.
    if((iIsInsideShell == false) && (MainFrm!=null) && (MainFrm.Request!=null)) {
      String ua = MainFrm.Request.getHeader("User-Agent");
      if(ua !=null && ua.indexOf("CaravelShell")!=-1)
        return(true);
    }
    return(iIsInsideShell);
  }

  public IDVariant IsInsideCaravel() {
    return(iIsInsideCaravel);
  }

  public IDVariant Version() {
    return(iVersion);
  }

  public boolean HasCamera() {
    return(iHasCamera);
  }

  public IDVariant DeviceID() {
    return(iDeviceID);
  }

  public IDVariant DeviceName() {
    return(iDeviceName);
  }

  public IDVariant DeviceIP() {
    return(iDeviceIP);
  }

  public IDVariant SynchServer() {
    return(iSynchServer);
  }

  /*-- Methods --*/

  public IDVariant NetworkStatus() {
    // Returns the fixed value 2 without asking the device.
    return(new IDVariant(2L));
  }

  public IDVariant TakePicture(IDVariant FileName, IDVariant Quality, IDVariant Width, IDVariant Height, boolean CameraRoll) {
    if(IsInsideShell()) {
      IDMap pars = new IDMap();
      pars.set_Value(new IDVariant("NAME"), FileName);
      pars.set_Value(new IDVariant("QUALITY"), Quality);
      pars.set_Value(new IDVariant("WIDTH"), Width);
      pars.set_Value(new IDVariant("HEIGHT"), Height);
      pars.set_Value(new IDVariant("CAMERAROLL"), CameraRoll ? IDVariant.TRUE : IDVariant.FALSE);
      // Passes the session as a "JSESSIONID=<id>" pair; this needs MainFrm and its Request to be
      // non-null.
      pars.set_Value(new IDVariant("SESSIONID"), new IDVariant("JSESSIONID="+MainFrm.Request.getSession().getId()));

      SendCmd("TAKEPICT", pars);
    }
    // The picture is not returned here; the caller always gets an empty variant.
    return(new IDVariant());
  }

  public IDVariant RecStart(IDVariant FileName) {
    if(IsInsideShell()) {
      IDMap pars = new IDMap();
      pars.set_Value(new IDVariant("NAME"), FileName);

      SendCmd("RECSTART", pars);
    }
    return(new IDVariant());
  }

  public IDVariant RecStop() {
    if(IsInsideShell()) {
      SendCmd("RECSTOP");
    }
    return(new IDVariant());
  }

  /**
   * Only a blob variant (Type 6) is handled; any other type returns an empty variant without
   * contacting the shell.
   */
  public IDVariant PlayStart(IDVariant Blob) {
    // Type 6 = blob
    if(Blob.Type != 6)
      return(new IDVariant());

    if(IsInsideShell() ) {
      byte[] BlobData = (byte[])Blob.Value;
      // skip the 16-byte blob header
      byte[] data = Arrays.copyOfRange(BlobData, 16, BlobData.length);
      IDMap pars = new IDMap();
      // The data is Base64-encoded here and then encoded again by SendCmd's IDL.Base64Encode.
      pars.set_Value(new IDVariant("DATA"), new IDVariant(new String(Base64.encode(data))));

      SendCmd("PLAYSTART",pars);
    }
    return(new IDVariant());
  }

  public IDVariant PlayStop() {
    if(IsInsideShell()) {
      SendCmd("PLAYSTOP");
    }
    return(new IDVariant());
  }

  public void PhoneCall(IDVariant Number) {
    if(IsInsideShell()) {
      IDMap pars = new IDMap();
      pars.set_Value(new IDVariant("NUM"), Number);

      SendCmd("PHONECALL", pars);
    }
  }

  public void PhoneSMS(IDVariant Numbers, IDVariant Text) {
    if(IsInsideShell()) {
      IDMap pars = new IDMap();
      pars.set_Value(new IDVariant("NUM"), Numbers);
      pars.set_Value(new IDVariant("TXT"), Text);

      SendCmd("PHONESMS", pars);
    }
  }

  public void DenyOrientation(IDVariant Orient) {
    if(IsInsideShell()) {
      IDMap pars = new IDMap();
      pars.set_Value(new IDVariant("OR"), Orient);
      SendCmd("DENYOR", pars);
    }
  }

  public IDVariant BatteryLevel() {
    return(new IDVariant(0L));
  }

  public IDVariant BatteryStatus() {
    return(new IDVariant(0L));
  }

  /**
   * Always reports true without contacting Url; Timeout is ignored.
   */
  public boolean IsServerReachable(IDVariant Url, IDVariant Timeout) {
    return(true);
  }

  public void CanStandBy(boolean Enabled) {
    if(IsInsideShell()) {
      IDMap pars = new IDMap();
      // The flag is sent as the string "-1" or "0", unlike TakePicture, which sends the TRUE/FALSE
      // constants.
      pars.set_Value(new IDVariant("ENABLED"), new IDVariant(Enabled ? "-1" : "0"));

      SendCmd("CANSTANDBY", pars);
    }
  }

  /*-- Not implemented --*/
  public void GetFile(IDVariant Url, IDVariant FileName, boolean Async, IDVariant Timeout) throws Exception {
    // This method and the others in this group throw on every call, whatever IsInsideShell
    // reports.
    throw new Exception("Not supported outside the Native Shell");
  }
  public void PutFile(IDVariant FileName, IDVariant Url, boolean Async) throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }
  public void BackupFile(IDVariant FileName, boolean Backup) throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }
  public void OpenFileIn(IDVariant FileName) throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }
  
  /**
   * Unlike the other shell actions, this one throws outside the shell instead of doing nothing.
   */
  public void ScanBarcode(IDVariant Types, boolean UseShutter) throws Exception {
    if(IsInsideShell()) {
        IDMap pars = new IDMap();
        pars.set_Value(new IDVariant("TYPES"), new IDVariant(Types));
        pars.set_Value(new IDVariant("USESHUTTER"), new IDVariant(UseShutter));
        SendCmd("SCANBARCODE", pars);
    } else
      throw new Exception("Not supported outside the Native Shell");
  }

  public void ClearCache(IDArray FileList) throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }
  public IDVariant GetAlbumCount() throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }
  public IDVariant GetAlbumID(IDVariant Index) throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }
  public IDVariant GetPhotoCount(IDVariant IDAlbum) throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }
  public IDVariant GetPhotoID(IDVariant IDAlbum,IDVariant Index) throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }
  public IDVariant GetPhotoDateTime(IDVariant IDAlbum,IDVariant IDPhoto) throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }
  public IDVariant GetPhotoThumbnail(WebEntryPoint MainFrm, IDVariant IDAlbum, IDVariant IDPhoto, IDVariant Path) throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }
  public IDVariant GetPhoto(WebEntryPoint MainFrm, IDVariant IDAlbum,IDVariant IDPhoto,IDVariant Path,IDVariant Quality, IDVariant Width, IDVariant Height) throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }
  public IDVariant PutPhoto(IDVariant Filename) throws Exception {
    throw new Exception("Not supported outside the Native Shell");
  }

  public IDVariant GetDNID() {
    return(iDNID);
  }

  public IDVariant CheckPermission(IDVariant Permission, IDVariant Explanation) throws Exception {
    // browser types 7 and 8 are the Android ones
    boolean isAndroid =  
      (MainFrm.BrowserInfo() == 7 || MainFrm.BrowserInfo() == 8);
    
    // The command is sent only for a shell host whose BrowserInfo is 7 or 8; in every case the
    // method returns an empty variant.
    if(IsInsideShell() && isAndroid) {
        IDMap pars = new IDMap();
        pars.set_Value(new IDVariant("PERMISSION"), Permission);
        pars.set_Value(new IDVariant("EXPLANATION"), Explanation);
        SendCmd("CHECKPERMISSION",pars);
    }
    return(new IDVariant());
  }
  
  /**
   * Filled by GetContactsReply; Phones, EMails and Addresses stay null unless the contact's XML
   * had the matching child element.
   */
  public final class Contact implements Serializable {
    public IDVariant FirstName;
    public IDVariant LastName;
    public IDVariant Company;
    public IDVariant Birthday;
    public IDVariant Note;
    protected IDMap Phones;
    protected IDMap EMails;
    protected IDMap Addresses;
    public IDMap GetPhones() { return(Phones); }
    public IDMap GetEmail() { return(EMails); }
    public IDMap GetAddresses() { return(Addresses); }
  }

  /**
   * One postal address, stored as an object value in Contact.Addresses under its label.
   */
  public final class ContactAddress implements Serializable {
    public IDVariant Street;
    public IDVariant City;
    public IDVariant State;
    public IDVariant ZIP;
    public IDVariant Country;
  }

  /**
   * Request state: null means no request is pending; an empty array means a request was sent and
   * the reply is awaited; one string element is the shell's error text; one object element is the
   * array of Contact.
   */
  IDArray ContactsReply = null;
  /**
   * Two-call protocol. The first call sends GETCONTACTS and returns null. Later calls return null
   * until the reply is stored. Then they reset, so the next call starts a new request, and either
   * throw the shell's error text or return the contact list.
   */
  public IDArray GetContacts() throws Exception {
    // Outside the shell the field stays null, so every call returns null and nothing is sent.
    if(ContactsReply == null) {
      if(IsInsideShell()) {
        ContactsReply = new IDArray();
        SendCmd("GETCONTACTS");
      }
      return(null);
    }
    if(ContactsReply.Size() == 0)
      return(null);
    IDArray reply = ContactsReply;
    ContactsReply = null;
    // A lone string element marks an error; otherwise element 0 holds the contact array stored by
    // GetContactsReply.
    if(reply.Size() == 1 && reply.get_Value(new IDVariant(0L)).Type == 5)
      throw new Exception(reply.get_Value(new IDVariant(0L)).stringValue());
    return((IDArray) reply.get_Object(new IDVariant(0L)));
  }

  /**
   * A reply is dropped when no request is pending. Text not starting with '<' is stored as an
   * error message, and XML is parsed into a fresh contact array.
   */
  public void GetContactsReply(String sxml) {
    if(ContactsReply == null)
      return;
    if(sxml.startsWith("<") == false) { // error message
      ContactsReply.add_Value(new IDVariant(sxml));
      return;
    }
    // Clears any earlier content so that the new XML reply replaces it.
    if(ContactsReply.Size() != 0) // reset and re-read
      ContactsReply.Clear();
    
    IDArray res = new IDArray();
    XMLDoc xml = new XMLDoc();
    xml.LoadFromString(sxml);
    Contact newcont;
    XMLNode n, root=null;
    // the root is the first element node (type 1)
    while(xml.HasNextNode() && root==null) {
      n = xml.GetNextNode();
      if(n.Type()==1)
        root = n;
    }
    // Each child node of the root is read as one contact, in document order.
    while(root.HasNextNode()) {
      n = root.GetNextNode();
      XMLNode xmlcont = (XMLNode)n;
      Contact newcont2 = new Contact();
      res.add_Object(newcont2);
      newcont = newcont2;
      newcont.FirstName = new IDVariant(xmlcont.GetAttribute("FIRSTNAME"));
      if(newcont.FirstName.Type==5 && newcont.FirstName.stringValue().length()==0)
        newcont.FirstName = new IDVariant();
      newcont.LastName = new IDVariant(xmlcont.GetAttribute("LASTNAME"));
      if(newcont.LastName.Type==5 && newcont.LastName.stringValue().length()==0)
        newcont.LastName = new IDVariant();
      newcont.Company = new IDVariant(xmlcont.GetAttribute("COMPANY"));
      if(newcont.Company.Type==5 && newcont.Company.stringValue().length()==0)
        newcont.Company = new IDVariant();
      newcont.Birthday = new IDVariant(xmlcont.GetAttribute("BIRTHDAY"));
      if(newcont.Birthday.Type==5 && newcont.Birthday.stringValue().length()==0)
        newcont.Birthday = new IDVariant();
      else
        newcont.Birthday.changeType(3);
      newcont.Note = new IDVariant(xmlcont.GetAttribute("NOTE"));
      if(newcont.Note.Type==5 && newcont.Note.stringValue().length()==0)
        newcont.Note = new IDVariant();
      // Only children named Phones, Emails and Addresses are read; other names are ignored, and a
      // repeated Phones element replaces the earlier map.
      while(xmlcont.HasNextNode()) {
        n=xmlcont.GetNextNode();
        XMLNode xmlcontDetail = (XMLNode)n;
        if(xmlcontDetail.Name().equals("Phones")) {
          newcont.Phones = new IDMap();
          while(xmlcontDetail.HasNextNode()) {
            n=xmlcontDetail.GetNextNode();
            XMLNode xmlPhone = (XMLNode)n;
            IDVariant Number;
            IDVariant Label = new IDVariant(xmlPhone.GetAttribute("LABEL"));
            Number = new IDVariant(xmlPhone.GetAttribute("NUMBER"));
            // A repeated label gets the first free suffix from 1 to 9, so three "home" numbers are
            // stored as "home", "home1" and "home2"; a duplicate arriving after all nine are taken
            // keeps the plain label.
            if(newcont.Phones.ContainsKey(Label)) {
              for(int i=1; i<10 ; i++) {
                String lab = Label.stringValue() + i;
                if(newcont.Phones.ContainsKey(new IDVariant(lab)) == false) {
                  Label = new IDVariant(lab);
                  break;
                }
              }
            }
            newcont.Phones.set_Value(Label, Number);
          }
        } else if(xmlcontDetail.Name().equals("Emails")) {
          newcont.EMails = new IDMap();
          while(xmlcontDetail.HasNextNode()) {
            n=xmlcontDetail.GetNextNode();
            XMLNode xmlEmail = (XMLNode)n;
            IDVariant EMail;
            IDVariant Label = new IDVariant(xmlEmail.GetAttribute("LABEL"));
            EMail = new IDVariant(xmlEmail.GetAttribute("EMAIL"));
            // Same label de-duplication as for phones.
            if(newcont.EMails.ContainsKey(Label)) {
              for(int i=1; i<10 ; i++) {
                String lab = Label.stringValue() + i;
                if(newcont.EMails.ContainsKey(new IDVariant(lab)) == false) {
                  Label = new IDVariant(lab);
                  break;
                }
              }
            }
            newcont.EMails.set_Value(Label, EMail);
          }
        } else if(xmlcontDetail.Name().equals("Addresses")) {
          newcont.Addresses = new IDMap();
          while(xmlcontDetail.HasNextNode()) {
            n=xmlcontDetail.GetNextNode();
            XMLNode xmlAddress = (XMLNode)n;
            IDVariant Label = new IDVariant(xmlAddress.GetAttribute("LABEL"));
            ContactAddress Address = new ContactAddress();
            Address.Street = new IDVariant(xmlAddress.GetAttribute("STREET"));
            if(Address.Street.Type==5 && Address.Street.stringValue().length()==0)
              Address.Street = new IDVariant();
            Address.City = new IDVariant(xmlAddress.GetAttribute("CITY"));
            if(Address.City.Type==5 && Address.City.stringValue().length()==0)
              Address.City = new IDVariant();
            Address.State = new IDVariant(xmlAddress.GetAttribute("STATE"));
            if(Address.State.Type==5 && Address.State.stringValue().length()==0)
              Address.State = new IDVariant();
            Address.ZIP = new IDVariant(xmlAddress.GetAttribute("ZIP"));
            if(Address.ZIP.Type==5 && Address.ZIP.stringValue().length()==0)
              Address.ZIP = new IDVariant();
            Address.Country = new IDVariant(xmlAddress.GetAttribute("COUNTRY"));
            if(Address.Country.Type==5 && Address.Country.stringValue().length()==0)
              Address.Country = new IDVariant();
            // Same label de-duplication as for phones, applied to addresses.
            if(newcont.Addresses.ContainsKey(Label)) {
              for(int i=1; i<10 ; i++) {
                String lab = Label.stringValue() + i;
                if(newcont.Addresses.ContainsKey(new IDVariant(lab)) == false) {
                  Label = new IDVariant(lab);
                  break;
                }
              }
            }
            newcont.Addresses.set_Object(Label, Address);
          }
        }
      }
    }
    // The parsed list is wrapped as the single object element that GetContacts unwraps with
    // get_Object(0).
    ContactsReply.add_Object(res);
  }

}
