package com.melretor.is;

import com.melretor.DTTEngine;
import com.melretor.DTTRequest;
import com.melretor.GUID;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//Status = 0 when the session is idle
//Status = 1 while a request or a render is in progress
//Status = 127 for a new uninitialised session
//
//Status 1 keeps other ui threads out. Render threads only proceed on 0.
//A ui thread waiting more than 5 seconds overrules the status and goes on.

class TraceSession {

    //The status
    static int STATUS_IDLE = 0;
	static int STATUS_RUNNING = 1;
	static int STATUS_DEAD = 2;

    //The unique ID of this trace session
	String ID = new GUID().toAscii85();

    //The session ID
	String SessionID = "";

    //The user name, if there is one
	String UserName;

    //When the session was started
	Date StartTime;

    //When the last UI operation was performed
	Date LastUITime = new Date(0L);

    //The number of ui operations over measured period
	int NumReq = 0;

    //The time when the statistics were last reset
	Date StartTimeReqPerMin = new Date(0L);

    //Number of valid Requests per minute
	double NumReqPerMin = 0.0;

    //Average Request time
	double AveReqTime = 0.0;

    //Standard deviation away from Mean
	double SigmaReqTime = 0.0;

    //Required for std deviation
	double SumReqTimeSquared = 0.0;

    //A saved DTT object
	DTTEngine DTTObj = null;

    //Set if EndSession has been called.
	boolean Terminated = false;

    //Collected Errors
	ArrayList Errors = new ArrayList<>();

    //0 idle, 1 active, 127 new
    public byte Status = 127;

    public TraceSession() {}

	public void BeginRequest(WebEntryPoint w) {
		
		// is any other thread active?
		
		Date timeout=new Date();
		// Spins in 50 ms steps while another thread holds status 1; once more than 5 whole seconds
		// have passed the wait is overruled and the status is forced back to 0.
		while(Status==1){
			try { Thread.sleep(50); } catch (InterruptedException e) { }
			if (((new Date()).getTime() - timeout.getTime())/(1000)>5){
				Status=0;
				break;
			}
		}
		
		// Taken without a lock, so two threads leaving the wait loop together can both set status
		// 1.
		Status=1;
		
		// Start of the request; EndRequest measures the request time from this value.
		LastUITime = new Date();
        if (w!=null) {
           // Server sessions are named from the session name; other sessions use the role user
           // name only when a role object exists, falling back to the host name.
           if (w.IsServerSession()) UserName="SS-"+w.SessionName;
            else if (w.RolObj!=null) {
              UserName=w.UserName().stringValue();
             if (UserName==null || UserName.length()==0) UserName=w.HostName;
            }
          DTTObj=w.DTTObj;
          // Marks tracing as started on the engine taken from the entry point, if that engine
          // traces.
          if (DTTObj!=null && DTTObj.TraceEnabled) DTTObj.DTTStarted = true;
        }

    }

    public void EndRequest() {

		// Elapsed milliseconds since BeginRequest; if BeginRequest never ran, LastUITime is the
		// epoch and the value is huge.
		double DT=(new Date()).getTime()-LastUITime.getTime();
		NumReq++;
		// Divides by elapsed minutes but never by less than one: 3 requests in 20 seconds give
		// 3.0, 3 requests in 2 minutes give 1.5.
		NumReqPerMin = (double)(NumReq) / Math.max(((new Date()).getTime() - StartTimeReqPerMin.getTime())/60000.0f,1.0f) ;
		// Running mean: with a mean of 100 over 2 requests and a new time of 400, the mean becomes
		// (200+400)/3 = 200.
		AveReqTime=(AveReqTime*(NumReq-1)+DT)/(NumReq);
		SumReqTimeSquared+=DT*DT;
		// Population deviation as sqrt(E[x^2] - mean^2); rounding can make the difference slightly
		// negative, giving NaN.
		SigmaReqTime=Math.sqrt(SumReqTimeSquared/NumReq - AveReqTime*AveReqTime);
		
		// Releases the status so waiting ui threads and the serializer can proceed.
		Status=0;
    }
	
	public void ResetStat() {
		NumReq=0;
		// Request rate is measured from this moment onward.
		StartTimeReqPerMin = new Date();
		NumReqPerMin=0.0;
		AveReqTime=0.0;
		SigmaReqTime=0.0;
		SumReqTimeSquared=0.0;
	}
	
	public void EndSession() {
		
		// mark for deletion from trace list in next serialize
		Terminated=true;
		// Releases the status so the next serialize can write the session out as dead.
		Status = 0;
    }
	
	public void TraceError(Exception e) {
		
        // Errors is locked only here; SaveToXML reads and clears it without this lock.
        synchronized(Errors) {
           TraceError te=new TraceError();
           te.Date=new Date();
           if (e!=null) te.Message=e.getMessage();
           Errors.add(te);
        }
    }
	
	public boolean SaveToXML(Document xdoc, Element root, boolean fullDebug) {
     
        // Only serializes an idle session; a busy one returns false so the caller can write it
        // with SaveToXMLRunning instead.
        if(Status==0){

            // Holds the status during serialization so ui threads wait behind it.
            Status=1;
            // serialize object
            try{
               SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

               Element xdata = xdoc.createElement("SESSION");
               root.appendChild(xdata);

               xdata.setAttribute("ID", ID+"");
               xdata.setAttribute("SessionID", SessionID);
               xdata.setAttribute("StartTime", df.format(StartTime));
               xdata.setAttribute("LastUITime", df.format(LastUITime));
               xdata.setAttribute("UserName", UserName);
               // The written status is only dead or idle, since a running session never gets here.
               xdata.setAttribute("Status", (Terminated?(STATUS_DEAD):(STATUS_IDLE))+"");
               xdata.setAttribute("NumReq", NumReq+"");
               xdata.setAttribute("NumReqPerMin", NumReqPerMin+"");
               xdata.setAttribute("AverageReqTime", AveReqTime+"");
               xdata.setAttribute("SigmaReqTime", SigmaReqTime+"");

               // attach dtt objects aswell
               if (fullDebug && DTTObj != null && DTTObj.TraceEnabled) {
                   if (DTTObj.Requests.size()>0) {
                     Element xdtt = xdoc.createElement("DTT");
                     xdata.appendChild(xdtt);

                     if (!DTTObj.Name.equals("")) xdtt.setAttribute("Name", DTTObj.Name);
                     if (!DTTObj.Description.equals("")) xdtt.setAttribute("Description", DTTObj.Description);
                     ListIterator pos = DTTObj.Requests.listIterator();
                     while (pos.hasNext()) {
                       DTTRequest req=(DTTRequest)pos.next();
                       req.TakeSnapshot(xdoc, xdtt);
                     }
                     // Requests are written once and then dropped, so each serialize sends only
                     // requests added since the last one.
                     DTTObj.Requests.clear();
                   } 

               } else if (!fullDebug && DTTObj != null) {
                   // Without full debug, tracing is stopped and pending requests are discarded.
                   DTTObj.DTTStarted=false;
                   DTTObj.Requests.clear();
               }

               // errors
               for (int i=0; i<Errors.size(); i++)
                   ((TraceError)(Errors.get(i))).SaveToXML(xdoc, xdata);
               // Errors are written once and then dropped.
               Errors.clear();
               
               // Releases the engine of a terminated session after its final write.
               if (Terminated) DTTObj=null;

            }catch(Exception e) {
            }

            // Any exception above is swallowed, and the status is still reset and true returned,
            // so a partial SESSION element may remain.
            Status=0;
            return true;
        }

        return false;
    }

    //Saves only the session header, marked as running
    boolean SaveToXMLRunning(Document xdoc, Element root) {

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        Element xdata = xdoc.createElement("SESSION");
        root.appendChild(xdata);

        xdata.setAttribute("SessionID", SessionID);
        xdata.setAttribute("StartTime", df.format(StartTime));
        xdata.setAttribute("LastUITime", df.format(LastUITime));
        xdata.setAttribute("UserName", UserName);
        xdata.setAttribute("Status", STATUS_RUNNING+"");

        return true;

    }

}
