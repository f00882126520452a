package com.melretor.idre;

import com.melretor.IDVariant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Base class for report data source engines.
 */
public class CDSEBase implements Serializable 
{
    CReport Parent;
    boolean flOrderData;
    int  MaxRows;
    ArrayList GroupStringArray = new ArrayList();
    ArrayList GroupArray = new ArrayList();
    CDSEGroup Root;
    /**
     * Tags exceptions reported to the servlet's error log.
     */
    public String iGuid = "";    
    protected int iAbsolutePosition; // con 1 parte
    protected int iRecordCount; 
    protected int iColumnCount;
    protected ArrayList FieldNames = new ArrayList(); //Vector<String>
    boolean OpenState;

    public CDSEBase()  
    { //Costruttore
        Parent=null;
        Root=null;
        iAbsolutePosition=0;
        iRecordCount=0;
        iColumnCount = 0;
        MaxRows = 0;
        flOrderData=false;
        OpenState = false;
    }
    
    /**
    Returns the index for the selected field.
    @param DBFieldName A String that specifies the field name
    */    
    public int GetFldIdx(String DBFieldName)  { return -1; }
    
    /**
    Returns the name of the specified field.
    @param FieldIdx the index of the specified field
    @return A String that specifies the name of the specified field
    */    
    public String FieldName(int FieldIdx)  { return null; }        
    
    /**
    Returns miscellaneous parameters of the specified field: the
    relative datatype (String, Number, Date, and so on), the length and the scale.
    @param FldIdx the index of the specified field
    @param DataType an IDVariant that represents the datatype of the specified field. This datatype can be 0-Undefined, 1-String, 2-Number, 3-Date/Time, 4-Logical, 5-Index, 6-Blob, 7-Detail, 8-Macro
    @param MaxLength an IDVariant that specifies the maximum value of the FieldIdx field
    @param Scale an IDVariant that specifies the scale for type Number
    */
    public void GetFldParam(int FldIdx, IDVariant DataType, IDVariant MaxLength, IDVariant Scale) { }
    
            /**
             * The state's position is used when given, otherwise the engine's own position.
             */
            public boolean IsMyGroupTime(int GroupLevel, boolean flGroupHeader, ADSEState DSEState)
            {
                int RecIdx;
                if (DSEState!=null) RecIdx=DSEState.ActualPosition;
                else RecIdx=iAbsolutePosition;
                if (Root==null) return false;
                // There is no group break before the first record or at end of data.
                if (RecIdx==0 || IsEof() ) return false;
                
                return Root.IsMyGroupTime(RecIdx, flGroupHeader, GroupLevel);
            }

	public ADSEState Next()
	{
		return (Next(null,false));
	}

        public ADSEState Next(ADSEState State)
        {
            return (Next(State,false));
        }

        public ADSEState Next(ADSEState State, boolean flRetValue)
        {
            // With a state, the cursor is first moved to that state's position so several readers
            // can share one engine.
            if (State!=null) SetCurrentPosition(State.ActualPosition);
            if (State!=null && IsEof()) return null;
            if (!IsOpen()) return null;
            // The first call, or a stateless call past the end, restarts at record 1; otherwise
            // the cursor moves one step. Positions count from 1, with 0 meaning before the first
            // record.
            if (iAbsolutePosition==0 || IsEof() && State==null)	
            { //Previene prima chiamata
                MoveFirst();
                iAbsolutePosition=1; // sempre 1
            }
            else                                               										
            { //Passa al record successivo
                MoveNext();
                iAbsolutePosition++;
            }

            ADSEState NextState=null;
            // Se dico flRetValue , crea lo stato da ritornare
            if (flRetValue)
            {
                    NextState = new ADSEState();
                    NextState.ActualPosition = GetCurrentPosition();
            }
                    
            return (NextState);
        }

	public int GetCurrentPosition()
	{
		return (iAbsolutePosition);
	}
    
    public void SetCurrentPosition(int NewPosition)
    {
        // Position 0 is before the first record: the cursor moves to the first record and then one
        // step back.
        if (NewPosition==0)
        {
            MoveFirst();
            MovePrevious();
            iAbsolutePosition=NewPosition;
        }
        else
        {
            // Any position past the end is clamped to record count + 1, the end-of-data position,
            // with the cursor moved past the last record.
            if (NewPosition>GetNumRecords())
            {
                MoveLast();
                MoveNext();
                iAbsolutePosition=GetNumRecords()+1;
            }
            else if (NewPosition>iAbsolutePosition)
            {
                if (iAbsolutePosition==0)
                {
                        MoveFirst();
                        iAbsolutePosition=1;
                }
                // The cursor walks one record at a time in either direction, so the cost grows
                // with the distance moved.
                while (iAbsolutePosition<NewPosition)
                {
                        iAbsolutePosition++;
                        MoveNext();
                }
            }
            else if (NewPosition<iAbsolutePosition)
            {
                // From the end-of-data position the cursor first returns to the last record, so
                // the backward walk counts from a real record.
                if (iAbsolutePosition>GetNumRecords())
                {
                        MoveLast();
                        iAbsolutePosition=GetNumRecords();
                }
                while (iAbsolutePosition>NewPosition)
                {
                        iAbsolutePosition--;
                        MovePrevious();
                }
            }
        }
    }

    public int GetNumRecords()
    {
        return (iRecordCount);
    }

    /**
    Tells whether the current position is past the last record.
    The base implementation always returns true.
    @return true at end of data
    */                
    public boolean IsEof()
    {
        return true;
    }

    /**
    Extracts the datasource status. A datasource is open when it's ready to extract
    the records.
    @return true if the datasource is open
    */
    
    public boolean IsOpen() 
    {
        return (OpenState);
    }
    public void GetFieldValue(IDVariant ris, int FieldIdx)
    {
        ris.set(new IDVariant(0L));
    }
    
    /************************ SET DATA **************************************/

    public void SetFieldValue(int FieldIdx,IDVariant  Value)
    {
        // Default implemetation of a read-only datasource engine
    }

    // ************************** DATASET PROPERTIES **********************/
    
    public int GetNumColumns()
    {
        return (iColumnCount);
    }
    public String GetFieldName(int FldIdx)
    {
        return (String)FieldNames.get(FldIdx);
    }    
   
    // ************************** DATASET PROPERTIES **********************/

    public int AddGroup(String DBFieldName)
    {
        String Fld = null;
        for (int i = 0; i < GroupStringArray.size(); i++) 
        {
           Fld = (String) GroupStringArray.get(i);
           if (Fld != null && Fld.equals(DBFieldName)) return i;
        }
        GroupStringArray.add(DBFieldName);
        return GroupStringArray.size()-1;
    }
    /**
     * Field names and groups are built only when records exist; an empty source opens with no
     * group tree, so group and aggregate calls return nothing.
     */
    public boolean Open()
    {
        int i;
        OpenState = true;
        iAbsolutePosition=1;
        iRecordCount = RecordCount();
        iColumnCount = ColumnCount();
        if (iRecordCount>0)
        {
            IDREGlb.SetArraySize(FieldNames,iColumnCount);
            // Field names are stored from index 0 but FieldName is called from 1, so subclasses
            // number fields from 1.
            for (i=0;i<iColumnCount;i++)
                FieldNames.set(i,FieldName(i+1));
            CreateGroups();
        }
        // Open always leaves the cursor before the first record, so the first Next moves to record
        // 1.
        SetCurrentPosition(0);
        return true;
    }
    public void Close(boolean flRefresh)
    {
        OpenState=false;
        Root=null;
    }
    
    public void Close()
    {
        Close(false);
    }
    
    /**
     * Group field names are resolved to field indexes before sorting and before the tree is built,
     * since the tree is built from them.
     */
    public void CreateGroups()
    {
        IDREGlb.SetArraySize(GroupArray,GroupStringArray.size());
        for (int i = 0; i < GroupStringArray.size(); i++) 
        {
            GroupArray.set(i,new Integer(GetFldIdx((String)GroupStringArray.get(i))));
        }
        if (flOrderData) SortRecords();
        Root = new CDSEGroup();
        Root.AddGroup(-1, this);
    }

    /**
    Extracts to a MyImage a blob value from the datastource.
    If the blob contains a reference to an external file containing the image, then the MyImage has a
    reference to the external file. Otherwise, the MyImage contains the bitmap inside.
    @param FldIdx the specified field index
    @param Image an MyImage which will contain the blob data
    @param Text an IDVariant which contains the filename of the external fine 
    */
    public void GetBlobContent(int FldIdx, MyImage Image, IDVariant Text, boolean IsNative)
    { 
    }


    public void GetBlobContent(InputStream is, MyImage Image, IDVariant Text, boolean IsNative, boolean IsUnicode)
    {
    	
    	try
    	{
            if (!IsNative && is.available()<16) return;
            String Extension = "";
    		
            byte[] v = new byte[16];
            if (!IsNative) is.read(v);
    		
            // Unless the data is native, it must start with a 16-byte header: the bytes BLOB, then
            // up to 12 extension characters ended by a zero byte or the header's end.
            if (IsNative || (v[0]=='B') && (v[1]=='L') && (v[2]=='O') && (v[3]=='B'))
            {
                // recognised a BLOB !!!
    			
                if (IsNative) Extension = "bin";
                else
                {
                    StringBuffer ext = new StringBuffer();
                    // Bytes 4 to 15 hold the extension; a header with no zero byte gives a
                    // 12-character extension.
                    for (int i=4;i<16;i++)
                    {
                        if (v[i]==0) break;
                        ext.append((char)v[i]);
                    }
                    Extension = ext.toString();
                }
                String MimeType;
                if (Parent.Parent.Parent.IsServlet && Parent.Parent.Parent.ParentS != null)
                {
                    MimeType = Parent.Parent.Parent.ParentS.Parent.MainFrm.GetMimeType(Extension);
                }
                else
                    MimeType = URLConnection.getFileNameMap().getContentTypeFor("IR."+Extension);
                // Only the major type before the slash is kept, e.g. "image/png" becomes "image";
                // a type without a slash or a null lookup lands in the catch block.
                MimeType = MimeType.substring(0,MimeType.indexOf("/"));
                BufferedInputStream bs = new BufferedInputStream(is);
                if (MimeType.equals("text"))
                {
                    byte[] buf = new byte[bs.available()];
                    bs.read(buf,0,bs.available());
                    // Bytes FF FE at the start are the UTF-16 little-endian byte order mark; only
                    // then, and only when IsUnicode is set, is the text decoded as UTF-16,
                    // otherwise the platform charset is used.
                    if (IsUnicode && buf.length>2 && buf[0]==-1 && buf[1]==-2)
                        Text.set(new IDVariant(new String(buf,"UTF-16")));
                    else
                        Text.set(new IDVariant(new String(buf)));
                }
                else if (MimeType.equals("image"))
                {
                    // The header has already been read from the raw stream, so its available
                    // count holds only the image bytes.
                    byte[] buf = new byte[is.available()];
                    bs.read(buf,0,buf.length);
                    if (Parent.Parent.Parent.IsServlet)
                        Image.set_ServletImage(buf);
                    if (Parent.Parent.Parent.IsApplet)
                        Image.set_AppletImage(buf);
                }
            }
        
        }
        catch (Exception e)
        {
            if (Parent.Parent.Parent.IsServlet && Parent.Parent.Parent.ParentS != null)
                 Parent.Parent.Parent.ParentS.Parent.MainFrm.DTTObj.AddException(iGuid,"CDSEBase.GetBlobContent","Can't get BLOB content",e);
             else e.printStackTrace(System.err);
    		
        } 
    }
    /**
    Extracts a blob to a variable.
    If the blob represents a text object, the value of the variable is a String.
    Otherwise, the blob is saved in the temporary directory and the variable contains its file name.
    @param FldIdx the specified field index
    @param Text an IDVariant which contains the text
    @param MimeType an IDVariant which contains the MimeType of the blob
    @param flDownloadAlways forces the method save the object in the temporary directory and returns the filename in Text
    */
    public void GetWEBBlobContent(int FldIdx, IDVariant Text, IDVariant MimeType, boolean flDownloadAlways, boolean IsNative)
    {
    }

    public void GetWEBBlobContent(InputStream is, IDVariant Text, IDVariant MimeType,boolean flDownloadAlways,boolean IsNative,boolean IsUnicode)
    {
    	try
    	{
            if (!IsNative && is.available()<16) return;
            String Extension = "";
            String strMimTyp,FileName,FullFileName;
            byte[] v = new byte[16];
            if (!IsNative) is.read(v);

            if (IsNative || (v [0] == 'B') && (v [1] == 'L') && (v [2] == 'O')
                	&& (v [3] == 'B')) 
            { // recognised a BLOB !!!
                if (IsNative) Extension = "bin";
                else
                {
                    StringBuffer ext = new StringBuffer();
                    for (int i = 4; i < 16; i++) 
                    {
                         if (v [i] == 0) break;
                         ext.append((char) v [i]);
                    }
                    Extension = ext.toString(); // prende l'estensione dal BLOB
                }

                if (Parent.Parent.Parent.ParentS!=null)
                    strMimTyp=Parent.Parent.Parent.ParentS.Parent.MainFrm.GetMimeType(Extension);
                else
                    strMimTyp=URLConnection.getFileNameMap().getContentTypeFor("IR."+Extension);
                    
                MimeType.set(new IDVariant(strMimTyp));
                    
                // Unlike GetBlobContent, the full MIME type is stored in MimeType before it is cut
                // down to the major type for the text check.
                if (strMimTyp!=null && strMimTyp.indexOf('/')!=-1)
                 strMimTyp=strMimTyp.substring(0,strMimTyp.indexOf('/'));                    
                                       
                BufferedInputStream bs = new BufferedInputStream(is);
                // Text blobs come back inline unless flDownloadAlways is set; every other type is
                // written to a temp file.
                if ("text".equals(strMimTyp) && !flDownloadAlways)
                {
                    byte[] buf = new byte[bs.available()];
                    bs.read(buf,0,bs.available());
                    if (IsUnicode && buf.length>2 && buf[0]==-1 && buf[1]==-2)
                        Text.set(new IDVariant(new String(buf,"UTF-16")));
                    else
                        Text.set(new IDVariant(new String(buf)));
                } 
                else
                {		
                    FullFileName="";
                    // se l'oggetto non e' testuale, crea un file in temporanea
                    FileName="";
                    do
                    {
                        // The file name is BLOB, a random non-negative int and the blob's own
                        // extension; the loop retries until no readable file of that name exists
                        // in the temp dir.
                        FileName="BLOB"+(int)(Math.random()*2147483647)+"."+Extension;
                        // An extension holding a path separator or similar makes getName differ
                        // from the whole name, so such a name is refused before any file is
                        // created outside the temp dir.
                        if (!new File(FileName).getName().equals(FileName))
                            throw new IOException("Invalid BLOB extension: "+Extension);
                        FullFileName=Parent.Parent.Parent.Book.GetTempDir()+File.separator+FileName;
                    }
                    while (new File(FullFileName).canRead());
                    FileOutputStream out=new FileOutputStream(FullFileName);
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len=bs.read(buf,0,buf.length))!=-1)
                    {
                        out.write(buf,0,len);
                    }
                    out.close();
                    // The caller gets a path relative to the web root's temp folder, not the full
                    // disk path; the full path is handed to the parent for later cleanup.
                    Text.set(new IDVariant("temp/"+FileName));
                    Parent.Parent.AddToTempFiles(FullFileName);
                }   
            }
		}
		catch (Exception e)
		{
			if (Parent.Parent.Parent.IsServlet && Parent.Parent.Parent.ParentS != null)
                            Parent.Parent.Parent.ParentS.Parent.MainFrm.DTTObj.AddException(iGuid,"CDSEBase.GetWebBlobContent","Can't get Web-BLOB content",e);
                        else e.printStackTrace(System.err);
    		
        }
    } 

/**
Execute an aggregate function.
@param FunctType the function type (0:Count, 1:Sum, 2:Average, 3:Maximum, 4:Minimum, 5:Running Count, 6:Running Sum)
@param GroupLevel the current grouplevel. When -1, you are outside of any group
@param RetVal the result of the function, returned as a parameter
*/	
    public void GetAggrFunct(int FunctType, int GroupLevel, String FieldName, IDVariant RetVal)
    {
        int RecIdx = GetCurrentPosition();
        // Count at level -1 is the current record number, not a count over a group.
        if (FunctType==0 && GroupLevel==-1)
        {
            // Caso speciale per il current record number (CurrentRec)
            RetVal.set(new IDVariant(RecIdx));
            return;
        }
        if (Root != null) 
        {
            Root.GetAggrFunct(RecIdx, FunctType, GroupLevel, FieldName, RetVal);
        }
    }

    public boolean UpdateIMDB(boolean ForceModified) {
        return false;
    }
    
    public void MoveFirst()
    {
    }
    public void MoveLast()
    {
    }
    public void MoveNext()
    {
    }
    public void MovePrevious()
    {        
    }
    public int RecordCount()
    { return(0);
    }
    public int ColumnCount()
    { return(0);
    }
    public void OrderGroups()
    {
        flOrderData=true;
    }
    public boolean SortRecords()
    {
        return false;
    }
    public String GetRowId()
    { 
        return ""+GetCurrentPosition();
    }
}
