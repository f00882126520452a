package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

public final class PQuery implements Serializable
{
    // (PROPERTIES)
    public IDPanel Parent;

    // (RUNTIME)
    IDConnection    DB;
    int             DBType;
    int             IMDBDataSource  = -1;
                    
    String[]        Text            = new String[6];

    IDCachedRowSet RS              = new IDCachedRowSet();
    boolean         QueryOK;

    String          MstTableName;
    LinkedList      QueryParameters= new LinkedList();

    /*Cache dei dati BLOB*/
    LinkedList BlobCache           = new LinkedList();

    public IDDocument    Document;
    public IDCollection  IDColl;

    public  boolean         IsDO            = false;
    
    // Replaces the ~~TABLE.FIELD~~ placeholders with "?" parameters, or with literal values in QBE mode
    private void PrepareParam(boolean flQBE, IDVariant SQL)
    {
        PQueryParam pq;
        int         open,close,pp;
        String      SQLText,s;
        boolean     ancora;

        for (int i=0; i<=2; i++)
        {
            if (Text[i] != null)
            {
                open  = -1;
                close = -1;
                if (!flQBE)
                    SQLText = Text[i];
                else
                    SQLText = SQL.stringValue();

                ancora = true;
                while (ancora || (open>-1 && close>-1))
                {
                    ancora = false;
                    open = SQLText.indexOf("~~",open+1);
                    close = SQLText.indexOf("~~", open + 1);
                    if (open<0 || close<0)
                        break;
                    s = SQLText.substring(open +2 ,close);
                    if (!flQBE)
                        SQLText = SQLText.substring(0, open) + "?" + SQLText.substring(close + 2);
                    pq = new PQueryParam();
                    if (!flQBE)
                        this.QueryParameters.add(pq);
                    pp = s.lastIndexOf(".");
                    if (pp>=0)
                    {
                        pq.TblIdx = this.Parent.IMDB.TblByCode(s.substring(0, pp), this.Parent.MainFrm);
                        if (pq.TblIdx>-1)
                            pq.FldIdx = this.Parent.IMDB.FldByCode(pq.TblIdx, s.substring(pp + 1));    
                    }
                    if (pq.FldIdx>-1)
                    {
                        pq.AttValue  = this.Parent.IMDB.Value(pq.TblIdx, pq.FldIdx, 0);
                        pq.DataType  = this.Parent.IMDB.GetFldDataType(pq.TblIdx, pq.FldIdx);
                        pq.MaxLength = this.Parent.IMDB.GetFldMaxLength(pq.TblIdx, pq.FldIdx);
                        pq.vScale    = this.Parent.IMDB.GetFldScale(pq.TblIdx, pq.FldIdx);
                        if (flQBE)
                            SQLText = SQLText.substring(0, open) + Glb.ToSql(pq.AttValue, DBType, DB) + SQLText.substring(close + 2);
                    }
                }
                if (!flQBE)
                    this.Text[i] = SQLText;
                else
                {
                    SQL.set(new IDVariant(SQLText));
                    this.QueryOK=true;
                    return;
                }
            }
        }
        this.QueryOK=true;
    }

    int GetBlobFromCache(int FldIndex, int RSIndex, int MaxSize)
    {  
        PBlobCache  b;
        Object      BookMark=null;
        ListIterator ii;
        IDVariant  blob;

        b = null;
        BookMark=null;
        if (this.IsDO)
        {
            if (this.IDColl!=null)
                BookMark = this.IDColl.GetAt();
            else
            if (this.Document!=null)
                BookMark = this.Document;
        }
        else
        if (this.IMDBDataSource > -1)
            BookMark = new Integer(this.Parent.IMDB.GetRowBookMark(this.IMDBDataSource,10));
        else
            try{BookMark = new Integer(this.RS.BookMark());}catch(SQLException s){}

        blob = null;
        if (this.IsDO)
        {
            if (RSIndex<1)
            {
                if (this.Parent.Fields[FldIndex].IsNamed)
                    blob = ((IDDocument)BookMark).GetNamedPropertyValue(this.Parent.Fields[FldIndex].Code);
                else
                    blob = new IDVariant();
            }
            else
                blob = ((IDDocument)BookMark).GetPropByIndex(RSIndex);
        }
        else
        if (this.IMDBDataSource > -1)
            blob = this.Parent.IMDB.Value(this.IMDBDataSource,RSIndex,10);
        else
            try{blob = this.RS.Get(RSIndex);}catch(SQLException s){}     
        
        ii = this.BlobCache.listIterator(0);
        while (ii.hasNext())
        {
            b = (PBlobCache) ii.next();
            if (b.FldIndex == FldIndex)
            {
                if (b.BookMark.equals(BookMark))
                {   
                    if (blob.Type==0)
                    {
                        b.IsValid=0;
                        b.MimeType ="";
                        b.Size = 0;
                        b.ToDownload = false;
                    }
                    return b.BlobNum;
                }
            }
        }
        b = new PBlobCache();
        this.BlobCache.add(b);
        b.BlobNum = (int) (Math.random() * 1000000000) + 1;
        b.BookMark = BookMark;
        b.FldIndex = FldIndex;
        b.RSIndex  = RSIndex;
        b.Size     = -1;
        ByteArrayInputStream s=null;
        if (blob.Type!=0)
        {
            s=new ByteArrayInputStream((byte[])blob.Value);
            b.Size = s.available();
        }
        if (b.Size==-1)
            b.Size=0;

        b.ToDownload = (b.Size<MaxSize && !((IDPanel) this.Parent).Parent.MainFrm.ParamsObj().NativeBlob);
        if (!((IDPanel) this.Parent).Parent.MainFrm.ParamsObj().NativeBlob)
            this.GetMimeData(b,s);
        return b.BlobNum;
    }
    
    PBlobCache GetBlobData(int FldIndex, int BlobNum)
    {
        ListIterator ii;
        PBlobCache   b;
        
        ii = this.BlobCache.listIterator(0);
        while (ii.hasNext())
        {
            b = (PBlobCache) ii.next();
            if (b.FldIndex == FldIndex || FldIndex==-1)
            {
                if (b.BlobNum==BlobNum)
                    return b;
            }
        }
        return null;
    }

    boolean DownloadBlob(int BlobNum, WebEntryPoint w, boolean AsText)
    {
        PBlobCache              b;
        IDVariant               blob,Cancel,Inline,FileName,Extension,MimeType;
        ByteArrayInputStream    s;
        BufferedInputStream     bs;

        b = this.GetBlobData(-1,BlobNum);
        if (b==null)
            return false;
        if (b.IsValid==0)
            return false;
        try
        {
            blob = null;
            if (this.IsDO)
            {
                if (b.RSIndex<1)
                {
                    if (this.Parent.Fields[b.FldIndex].IsNamed)
                        blob = ((IDDocument)b.BookMark).GetNamedPropertyValue(this.Parent.Fields[b.FldIndex].Code);
                    else
                        blob = new IDVariant();
                }
                else
                    blob = ((IDDocument)b.BookMark).GetPropByIndex(b.RSIndex);
            }
            else
            if (this.IMDBDataSource > -1)
            {   
                this.Parent.IMDB.TblGoToAbsoluteRow(this.IMDBDataSource,10,((Integer)b.BookMark).intValue());
                blob = this.Parent.IMDB.Value(this.IMDBDataSource,b.RSIndex,10);
            }
            else
            {
                this.RS.absolute(((Integer)b.BookMark).intValue());
                blob = this.RS.Get(b.RSIndex);
            }
            s=new ByteArrayInputStream((byte[])blob.Value);
            if (b.IsValid==-1)
                this.GetMimeData(b,s);

            if (b.IsValid!=1)
                return false; 

            if (!this.Parent.MainFrm.ParamsObj().NativeBlob) 
                s.skip(16); // Skip dell'header di 16 bytes per i dati BLOB

            Cancel   = new IDVariant();
            Inline   = new IDVariant((long) 1);
            FileName = new IDVariant(b.FileName);
            Extension= new IDVariant(b.Extension);
            MimeType = new IDVariant(b.MimeType);

            ((IDPanel) this.Parent).Parent.OnDownloadBlob(this.Parent, Cancel, new IDVariant(b.FldIndex),new IDVariant(b.Size), Extension,Inline,FileName,MimeType);
            if (!Extension.stringValue().equals(b.Extension))
                if (MimeType.stringValue().equals(b.MimeType))
                    MimeType = new IDVariant(this.Parent.MainFrm.GetMimeType(Extension.stringValue()));

            b.FileName  = FileName.stringValue();
            b.Extension = Extension.stringValue();
            b.MimeType  = MimeType.stringValue();

            if (!Cancel.isFalse())
            {
                if (w!=null)
                    w.DTTObj.AddMsg(3, "", 99, "PQuery.DownloadBlob", "Panel " + this.Parent.GetDTTCaption() + ": blob download canceled");
                return false;
            }

            if (w!= null)
            {
                w.Response.setHeader("Cache-Control", "private");
                if (!AsText)
                    if (MimeType.stringValue().length() > 0)
                        w.Response.setContentType(MimeType.stringValue());
                if (b.Extension.length()>0)
                {
                    if (b.FileName.length()==0)
                        b.FileName="documento."+b.Extension;
                    else
                    if (!b.FileName.toUpperCase().endsWith(("." + b.Extension).toUpperCase()))
                        b.FileName = b.FileName +"."+b.Extension;
                }
                if ("ZIP;RAR;BIN;".indexOf(b.Extension.toUpperCase())>-1 || Inline.isFalse())
                    w.Response.setHeader("Content-Disposition","attachment;filename=\""+b.FileName + "\"");
                else
                    w.Response.setHeader("Content-Disposition", "inline;filename=\""    + b.FileName + "\"");
                w.DTTObj.AddMsg(3,"",157,"PQuery.DownloadBlob", "Panel "+this.Parent.GetDTTCaption() + ": about to download blob");
                w.DTTObj.AddParameter("","", "File Name", new IDVariant(b.FileName));
                w.DTTObj.AddParameter("","", "Mime Type", new IDVariant(MimeType));
                w.DTTObj.AddParameter("","", "Size"     , new IDVariant(b.Size));
                w.DTTObj.AddParameter("","", "Inline"   , Inline);
            }
            bs = new BufferedInputStream(s);
            if (!AsText)
            {
                w.Response.setContentLength(bs.available());
                try {w.Response.setBufferSize(bs.available());} catch(Exception e) {}
            }

            if (AsText)
            {
                byte[] buf = new byte[bs.available()];
                bs.read(buf, 0, bs.available());
                if (w != null)
                    if (this.DB!=null)
                       if (this.DB.Unicode && buf.length>2 && buf[0]==(byte)0xFF && buf[1]==(byte)0xFE)
                       {
                           w.WriteStr(Glb.HTMLEncode(new String(buf,"UTF-16")));
                       }
                       else
                           w.WriteStr(Glb.HTMLEncode(new String(buf)));
                    else
                       w.WriteStr(Glb.HTMLEncode(new String(buf)));
                else
                    if (this.DB!=null)
                        if (this.DB.Unicode && buf.length>2 && buf[0]==(byte)0xFF && buf[1]==(byte)0xFE)
                            b.FileName = new String(buf,"UTF-16");
                        else
                            b.FileName = new String(buf);
                    else
                        b.FileName = new String(buf);
            }
            else
            {
                byte[] buf = new byte[4096];
                int len;
                while ((len = bs.read(buf, 0, buf.length)) != -1)
                    w.OutStr.write(buf, 0, len);
            }
            bs.close();
            return true;
        }
        catch (Exception e)
        {
            w.DTTObj.AddException("", "PQuery.DownloadBlob", "Execption while handling blob download", e);
            return false;
        }
    }

    void GetMimeData(PBlobCache b, InputStream s)
    {
        byte[]          v;
        StringBuffer    ext;
        int             i;

        if (this.Parent.MainFrm.ParamsObj().NativeBlob)
        {
            b.Extension="bin";
            b.IsValid = 1;
            return;
        }

        b.IsValid = 0;
        if (s==null)
            return;

        v = new byte[16];
        try
        {
            if (s.available()<16)
                return;
            s.read(v);
            s.reset();
        }
        catch (Exception e)
        {
            return;
        }

        if (v[0]==(byte) 'B' && v[1]==(byte)'L' && v[2]==(byte)'O'&& v[3]==(byte)'B')
        {
            ext=new StringBuffer();
            for (i = 4; i<16; i++)
                if (v[i]==0)
                    break;
                else
                    ext.append((char)v[i]);
            b.IsValid  = 1;
            b.Extension= ext.toString();
            b.MimeType = this.Parent.MainFrm.GetMimeType(b.Extension);
        }
        else
            this.Parent.MainFrm.DTTObj.AddMsg(1, "", 100, "PQuery.GetMimeData", "Panel " + this.Parent.GetDTTCaption() + ": unknown Blob type (header not found)");
    }

    void WriteTextBlob(int BlobNum, WebEntryPoint w)
    {
        this.DownloadBlob(BlobNum,w,true);
    }

    void SaveBlobFile(int BlobNum, WebEntryPoint w)
    {
        PBlobCache              b;
        IDVariant               blob;
        ByteArrayInputStream    s;

        b= this.GetBlobData(-1,BlobNum);
        if (b==null)
            return;
        if (b.IsValid==0)
            return;
        try
        {
            blob = null;
            if (this.IsDO)
            {
                if (b.RSIndex<1)
                {
                    if (this.Parent.Fields[b.FldIndex].IsNamed)
                        blob = ((IDDocument)b.BookMark).GetNamedPropertyValue(this.Parent.Fields[b.FldIndex].Code);
                    else
                        blob = new IDVariant();
                }
                else
                    blob = ((IDDocument)b.BookMark).GetPropByIndex(b.RSIndex);
            }
            else
            if (this.IMDBDataSource > -1)
            {
                this.Parent.IMDB.TblGoToAbsoluteRow(this.IMDBDataSource,10,((Integer)b.BookMark).intValue());
                blob = this.Parent.IMDB.Value(this.IMDBDataSource,b.RSIndex,10);
            }
            else
            {
                this.RS.absolute(((Integer)b.BookMark).intValue());
                blob = this.RS.Get(b.RSIndex);
            }
            s=new ByteArrayInputStream((byte[])blob.Value);
            b.FileName = Glb.SaveBlob(w, s, w.TempPath(),  "");
            w.TempFiles.add(b.FileName);
            if         (b.FileName.length()>0)
                b.FileName = Glb.ToRelativeUrl(this.Parent.MainFrm, b.FileName);
        }
        catch (Exception e)
        {
            w.DTTObj.AddException("", "PQuery.SaveBlobFile", "Execption while saving blob to file", e);
        }
    }

    void DeleteBlob(WebEntryPoint w, PBlobCache b)
    {
        IDVariant Ext,Size,Cancel;

        Ext = new IDVariant(b.Extension);
        Size = new IDVariant((long) -1);
        Cancel = new IDVariant();
        w.DTTObj.AddMsg(3, ((IDPanel) this.Parent).iGuid, 48, "PQuery.DeleteBlob", "Panel " + this.Parent.GetDTTCaption() + ": Fire BeforeBlobUpdate Event");
        ((IDPanel) this.Parent).Parent.BeforeBlobUpdate(this.Parent, Cancel, new IDVariant(b.FldIndex), Size, Ext, new IDVariant(""));
        if (Cancel.isTrue())
        {
            w.DTTObj.AddMsg(3, "", 101, "PQuery.DeleteBlob", "Panel " + this.Parent.GetDTTCaption() + ": blob deletion canceled");
            return;
        }

        try
        {
            if (this.IsDO)
            {
                if (b.RSIndex<1)
                {
                    if (this.Parent.Fields[b.FldIndex].IsNamed)
                        ((IDDocument)b.BookMark).SetNamedPropertyValue(this.Parent.Fields[b.FldIndex].Code,new IDVariant());
                }
                else
                    ((IDDocument)b.BookMark).SetPropByIndex(b.RSIndex,new IDVariant());        
            }
            else
            if (this.IMDBDataSource > -1)
            {
                this.Parent.IMDB.TblGoToAbsoluteRow(this.IMDBDataSource,10,((Integer)b.BookMark).intValue());
                this.Parent.IMDB.set_Value(this.IMDBDataSource,b.RSIndex,10,new IDVariant());
            }
            else
            {
                this.InitConnection();
                this.RS.absolute(((Integer)b.BookMark).intValue());
                this.RS.setTableName(this.DB.ApplySubstitutions(this.MstTableName));
                this.RS.updateNull(b.RSIndex);
                this.RS.updateRow();
                this.RS.acceptChanges(this.DB.getConnection());
            }
            w.DTTObj.AddMsg(3, ((IDPanel) this.Parent).iGuid, 53, "PQuery.DeleteBlob", "Panel " + this.Parent.GetDTTCaption() + ": Fire AfterBlobUpdate Event");
            ((IDPanel) this.Parent).Parent.AfterBlobUpdate(this.Parent, new IDVariant(b.FldIndex), Size, Ext);
            b.IsValid    = 0;
            b.MimeType   = "";
            b.Size       = 0;
            b.ToDownload = false;
        }
        catch (SQLException s)
        {
            w.DTTObj.AddMsg(1, "", 90, "PQuery.DeleteBlob", "Panel " + this.Parent.GetDTTCaption() + ": Delete Blob error (Err=" + s.getMessage() + ")");
            s.printStackTrace(w.Out);
        }
    }
}
