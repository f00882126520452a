package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

public final class PQuery implements Serializable
{

    public IDPanel Parent;              // [V] pointer to "parent" panel
    int FieldIndex = -1;                // [V] Index of field whose "values source" is this object

    IDConnection DB;
    int IMDBDataSource = -1;                // [V] nella IMDB è caricato il DataSet corrispondente a questa query
    String iGuid;
    IDCachedRowSet RS = new IDCachedRowSet();
    boolean QueryOK;

    int LastPreparedQueryIndex = 0;

    String MstTableName;

    LinkedList LookupParams = new LinkedList();   // [V] Parameters binded to parent RS columns

    public LinkedList VisibleColumns = null; 	// [V] list of columns to be shown in the combo box (list of PField.Code)
    public HashMap HeaderColumns = null;	// [V] mapping of column's Code to column's headers
    int DecodeColumn = 0; 		// [V] column containing the value corresponding to the selected key (0 for the last column)

    LinkedList RSParam = new LinkedList();
    
    public IDDocument Document;                     //document associato
    public IDCollection IDColl;                     //collection della query associata (di primo livello)
    public boolean IsDO = false;                    //indicatore di query da dataobject


    /**
     * Fills the value source for row nRow and writes it either as HTML options or as "vli"
     * children of rd3node. It returns true when the query was (re)built. Lookup variant 1 is
     * prepared for AutoLookup and 0 otherwise. Re-preparing happens only when the last prepare
     * failed or prepared the other variant.
     */
    boolean GetValueSource(WebEntryPoint w ,int nRow, IDVariant Value,
            boolean flPartial, boolean AutoLookup, boolean flCheckOnly, XMLNode rd3node) {

        /* Prepare-it! */
        boolean NewQuery = false;
        if (AutoLookup) 
        { if ((!QueryOK) || (LastPreparedQueryIndex != 1))
          { PrepareLookup(1);
            NewQuery = true;}}
        else 
        { if ((!QueryOK) || (LastPreparedQueryIndex != 0))
          { PrepareLookup(0);
            NewQuery = true;}}


        // senza un valore da cercare non si esegue una ricerca parziale
        if (flPartial && (Value.stringValue().length() == 0))
            flPartial = false;

        if(IsDO)
        {
            if(Document != null)
            {
                // In check-only mode a dataobject source only reports a new query. Nothing is
                // loaded.
                if(flCheckOnly)
                    NewQuery = true;
                else
                {
                    // Clearing first prevents property values from an earlier call carrying into
                    // this load.
                    Document.Clear();
                    ListIterator jj = LookupParams.listIterator(0); //costruzione parametri
                    while (jj.hasNext())
                    { PLookupParam p = (PLookupParam)jj.next();
                        // Parameters marked AutoLookup are left out during an auto-lookup.
                        if (AutoLookup && p.AutoLookup)
                          continue;
                        if (p.TblIdx == Parent.MstTblIndex) //cerco un field della tabella principale
                        {   String s = Parent.IMDB.FldCode(p.TblIdx, p.FldIdx);
                            // Resetting TblIdx means the master-table search runs only once per
                            // parameter, since later calls no longer match MstTblIndex.
                            p.TblIdx = -1;
                            for (int z=0; z<Parent.UMaster(); z++)
                            if (Parent.bMaster(z).Code.equals(s))
                            { p.MstField = Parent.bMaster(z);
                              break;
                            }
                        }
                        // The property index is resolved once. Clearing PropName stops a retry, so
                        // a name that resolves below 1 leaves the property unset (see 103).
                        if ((p.PropIdx == -1) && (p.PropName.length() > 0)) //devo inizializzare la proprietà
                        { p.PropIdx = Document.GetPropIndex(p.PropName);
                          if (p.PropIdx < 1) p.PropIdx = Document.GetPropertyIndex(p.PropName);
                          p.PropName = "";}
                        IDVariant v;
                        if (p.MstField != null)        //valore si prende dal field
                          v = p.MstField.bValues(nRow).Value;
                        else
                        { if (p.Value != null)         //valore si prende dal valore preesistente
                            v = p.Value;
                          else
                            v = Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0);//rowindex standard 0
                        }
                        if (p.PropIdx > 0)
                          Document.SetPropByIndex(p.PropIdx, v);
                    }
                    try{
                    // A load failure is ignored and RS keeps whatever it held.
                    Document.LoadValueSource(RS, VisibleColumns);}
                    catch(Exception c){}
                }
            }

        }
    	else
        {
            // A different parameter count always forces a new query. Otherwise the loop stops at
            // the first changed value.
            if (LookupParams.size() != RSParam.size()) {NewQuery = true;}
            if (!NewQuery)
            {
                     // Verifico se i valori assegnati ai parametri sono cambiati
                     ListIterator lpi = LookupParams.listIterator();
                     ListIterator rsi = RSParam.listIterator();
                     while(lpi.hasNext() && !NewQuery)
                     {
                       PLookupParam p = (PLookupParam)lpi.next();
                       IDVariant rsv = (IDVariant)rsi.next();
                       // Each rule here must match the one used to build RSParam at 154. Otherwise
                       // the cached and current values never compare equal and the query reruns on
                       // every call.
                       if(p.MstField==null) // valori calcolati con un SQLColumnCode
                              NewQuery |= !(rsv.equals(Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0)));
                       else if(Parent.Status()==1 && (p.MstField.Flags & 0x00800000)==0)	// mInsert e GetFieldTextOnLookup non impostato
                              NewQuery |= !(rsv.equals(new IDVariant(p.MstField.bValues(nRow).Text)));
                       else
                              NewQuery |= !(rsv.equals(p.MstField.bValues(nRow).Value));
                     }
            }

                if (NewQuery)
                {
                  // RSParam is rebuilt in LookupParams order, one entry per parameter. The change
                  // check above relies on that order and size.
                  RSParam.clear();
                  String oldSQL = RS.getCommand();
                  String newSQL = Parent.MainFrm.HandleTableSubst(oldSQL, 2);
                  if (!newSQL.equals(oldSQL))
                  {
                    try {RS.setCommand(newSQL);}
                    catch (SQLException sqlex) {}
                  }

                  try 
                  {
                     ListIterator ii = LookupParams.listIterator(0);
                     while (ii.hasNext()) 
                     { PLookupParam p = (PLookupParam)ii.next();
                       if (p.MstField == null)
                         RSParam.add(Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0));
                       else
                       {
                           if(Parent.Status()==1 && (p.MstField.Flags & 0x00800000)==0)	// mInsert in Lookup non attivo
                              RSParam.add(new IDVariant(p.MstField.bValues(nRow).Text));
                           else
                              RSParam.add(p.MstField.bValues(nRow).Value);
                       }
                     }
                     String name = Parent.GetDTTCaption()+" - Get value source";
                     // The trace query is opened before execution so failing SQL is still
                     // recorded. EndQuery is reached only on success.
                     w.DTTObj.AddQuery(iGuid, name, "Value Source Query", 1536, RS.getCommand());
                     int parIdx = 1;
                     ListIterator pos = RSParam.listIterator();
                     while (pos.hasNext()) 
                     { IDVariant ParValue = (IDVariant)pos.next();
                       w.DTTObj.AddParameter(iGuid, Parent.Code, "Param "+parIdx++,  ParValue);
                     }
                     InitConnection();
                     RS.execute(RSParam, DB);
                     // The cursor is placed on the first row when the result is not empty.
                     if (!RS.EOF()) 
                       RS.next();

                     w.DTTObj.AddDBDataSource(RS, new StringBuffer(RS.getCommand()));

                     w.DTTObj.EndQuery(iGuid);
                  }
                  catch (Exception s) 
                  { w.DTTObj.AddMsg(1, "", 159, "PQuery.GetValueSource", "Panel "+Parent.GetDTTCaption()+" - Error: "+s.getMessage());
                    w.DTTObj.AddParameter("", "", "SQL", new IDVariant(RS.getCommand()));
                  }
                  finally
                  {
                    // The command was only swapped for this execution, so it is put back even when
                    // execution fails. The stored command keeps its unsubstituted form, and the
                    // next query substitutes again from it.
                    if (!newSQL.equals(oldSQL))
                    {
                      try {RS.setCommand(oldSQL);}
                      catch (SQLException sqlex) {}
                    }
                  }
                }
        }

        if (!flCheckOnly && RS.IsOpen()) 
        {
                /* Fill combo-box's items */
                try {
                    // DecodeColumn 0 selects the last column. With 3 columns, nc=3.
                    int nc = DecodeColumn > 0 ? DecodeColumn : RS.GetNumFields();
                     boolean matched = false;
                     // Headers list only visible columns present in the result set. Absent ones
                     // are logged as warnings and skipped.
                     if(rd3node != null && HeaderColumns != null && VisibleColumns != null){
                        // se alcune colonne (le meno significative) sono state escluse dal result set
                        // considero solo le intestazioni delle colonne visibili
                        String headers = "";
                        for(int i=0; i<VisibleColumns.size(); i++){
                            String DBCode = (String)VisibleColumns.get(i);
                            if(RS.findColumn(DBCode) != -1){
                                headers += (headers.length()>0 ? "|" : "") + HeaderColumns.get(DBCode);
                            } else {
                               	 w.DTTObj.AddMsg(2, "", 159, "PQuery.GetValueSource", "Panel "+Parent.GetDTTCaption()+" - Column " + DBCode + " is not in the query's select list");
                            	 w.DTTObj.AddParameter("", "", "SQL", new IDVariant(RS.getCommand()));
                            }
                        }
                        rd3node.SetAttribute("hdr", headers);
                        // DATA SOURCE COLUMN
                        String dc = RS.GetName(nc);
                        for(int i=0; i<VisibleColumns.size(); i++){
                               if(((String)VisibleColumns.get(i)).equalsIgnoreCase(dc)){
                                       // "dcc" is the 1-based position of the decode column within
                                       // VisibleColumns. It is left unset when that column is not
                                       // visible.
                                       rd3node.SetAttribute("dcc", Integer.toString(i+1));
                                       break;
                               }
                        }

                     }

                     /* Possibly then add optional empty entry */
                     if(Parent.bFields(FieldIndex).IsComboOptional(nRow))
                        if(rd3node == null)
                            w.WriteStr("<option value=\"\">");
                        else {
                            XMLNode mynode = rd3node.AddNewElement("vli");
                            mynode.SetAttribute("txt","");
                            mynode.SetAttribute("val","");
                        }

                    while (!RS.EOF()) 
                    {
                                if(rd3node == null){
                                    w.WriteStr("<option value=\""+Glb.HTMLEncode(RS.Get(1).stringValue())+"\"");
                                    // Only the first matching row gets "selected". A partial match
                                    // compares the key's prefix over the shorter length. For key
                                    // "ABCD" and Value "ab", z=2 and "AB" matches. For key "ABC"
                                    // and Value "ABCDE", z=3 and "ABC" does not match "ABCDE".
                                    if (!matched)
                                    	  if (flPartial && !AutoLookup)
                                    {
                                        String vv = RS.Get(1).stringValue();
                                        int z = vv.length();
                                        int zz = Value.stringValue().length();
                                        if (zz < z) z=zz;
                                        if (vv.substring(0, z).equalsIgnoreCase(Value.stringValue()))
                                        { w.WriteStr(" selected");
                                          matched = true;
                                        }
                                    }
                                    else if (RS.Get(1).equals(Value))
                                    { w.WriteStr(" selected");
                                      matched = true;
                                    }
                                    w.WriteStr(">"+Glb.HTMLEncode(RS.Get(nc).stringValue()));
                                }
                                else {
                                    XMLNode mynode = rd3node.AddNewElement("vli");
                                    if(VisibleColumns != null){
                                        // DESCRIPTION
                                        String txt = "";
                                        for(int i=0; i<VisibleColumns.size(); i++){
                                            String DBCode = (String)VisibleColumns.get(i);
                                            if(RS.findColumn(DBCode) != -1){
                                                txt += (txt.length()>0 ? "|" : "") + RS.Get(DBCode).stringValue();
                                            }
                                        }
                                        mynode.SetAttribute("txt", txt);
                                    }else{
                                        mynode.SetAttribute("txt",RS.Get(nc).stringValue());
                                    }
                                    // VALUE
                                    mynode.SetAttribute("val",RS.Get(1).stringValue());
                                    // ICON, ENABLED, GROUPID
                                    IDVariant enab = new IDVariant(true);
                                    IDVariant icon = new IDVariant("");
                                    IDVariant group = new IDVariant("");
                                    if(RS.findColumn("ENABLED") != - 1) enab = RS.Get("ENABLED");
                                    if(RS.findColumn("ICON") != -1) icon = RS.Get("ICON");
                                    if(RS.findColumn("GROUPID") != -1) group = RS.Get("GROUPID");
                                    // valuta le info aggiuntive
                                    if(enab.Type != 0 && !enab.booleanValue()) 
                                        mynode.SetAttribute("ena", enab.booleanValue()?"-1":"0");
                                    if(icon.Type != 0 && !icon.stringValue().equals(""))
                                        mynode.SetAttribute("img", icon.stringValue());
                                    if(group.Type != 0 && !group.stringValue().equals(""))
                                        mynode.SetAttribute("gru", group.stringValue());
                                }
                        RS.MoveNext();
                    }
                    // The cursor is rewound after the fill. GetValueSourceValue scans from the
                    // current row and never rewinds first.
                    if (RS.RecordCount() > 0) 
                        RS.MoveFirst();
                 }
                 catch (Exception s) 
                 { w.DTTObj.AddMsg(1, "", 159, "PQuery.GetValueSource", "Panel "+Parent.GetDTTCaption()+" - Error while filling the ComboBox: "+s.getMessage());
                   w.DTTObj.AddParameter("", "", "SQL", new IDVariant(RS.getCommand()));
                 }
         }
        return(NewQuery);
        }
        

        
    
    /**
     * Recupera il valore relativo alla chiave passata usando i valori cached
     * della value source.
     * 
     * @param Value chiave da cercare nella prima colonna
     * @return il valore decodificato, o un valore vuoto se la chiave non è trovata
     */
    public IDVariant GetValueSourceValue(IDVariant Value)
    {
        boolean FoundValue = false;
        IDVariant Result = new IDVariant();

        try
        {
            if(RS.IsOpen())
            {
                while(!RS.EOF())
                {
                    if(RS.Get(1).equals(Value))
                    {
                        FoundValue = true;
                    }
                    else if(RS.Get(1).Type == 5 && Value.Type != 0 && RS.Get(1).stringValue().trim().equals(Value.stringValue().trim()))
                    {
                        FoundValue = true;
                    }

                    if(FoundValue)
                    {
                        Result = RS.Get(DecodeColumn > 0 ? DecodeColumn : RS.GetNumFields());
                        break;
                    }
                    RS.MoveNext();
                }
            
                if(RS.RecordCount() > 0) RS.MoveFirst();
            }
        }
        catch(java.sql.SQLException e)
        {}

        return Result;
    }
    

    // Ricalcola e ripopola le combo dipendenti
    void DoUpdateLookups(int riga, WebEntryPoint w) 
    {
      if (Parent.DisableLookups) 
        return;
      // Query 0 is skipped. Other queries refresh when not bound to a field, or when their field
      // has flag 0x00800000.
      for (int i = 1; i < Parent.UQueries(); i++)
      { if (Parent.bQueries(i).FieldIndex == -1)
          Parent.bQueries(i).UpdateLookup(riga, w);
        else if ((Parent.bFields(Parent.bQueries(i).FieldIndex).Flags & 0x00800000) != 0)
          Parent.bQueries(i).UpdateLookup(riga, w);
      }
    }


    boolean EnableSorting(ArrayList SortingList)
    {
        boolean ok = true;

        if(IsDO)
        {
            if(IDColl != null)
            {
                IDColl.ClearSort();
                ListIterator i = SortingList.listIterator();
                while(i.hasNext())
                { PField f = (PField)i.next();
                  // A field with no dataobject index drops every sort key already added and fails
                  // the whole request.
                  int idx = f.GetDOIdx(null);
                  if(idx < 0)
                  { IDColl.ClearSort();
                    return(false);}
                  // The index is multiplied by SortMode. With SortMode 1 and idx 3 the key is 3.
                  IDColl.SortBy(idx*f.SortMode);}
                IDColl.EnableSort();
            }
            // The dataobject path ends here and never touches IMDB or RS sorting.
            return ok;
        }

        /* Cache sorting requests */
        if (IMDBDataSource > -1) 
       	    Parent.IMDB.TblInitSort(IMDBDataSource);
        else 
            InitSort();

        ListIterator i = SortingList.listIterator();
        while (i.hasNext()) 
        { PField f = (PField)i.next();
          if (IMDBDataSource > -1) 
              Parent.IMDB.TblSortBy(IMDBDataSource, f.GetRSIMDBIdx(IMDBDataSource), f.SortMode == 1 /* asc */);
          else 
              SortBy(f.GetRSIdx(RS), f.SortMode == 1 /* asc */);
        }

        /* ...and now really request sort */
        if (IMDBDataSource > -1) 
            Parent.IMDB.TblStartSort(IMDBDataSource);
        else 
            StartSort();

        return(ok);
    }


    // BlobNum e' un indice in BlobCache
    boolean UploadBlob(int BlobNum, WebEntryPoint w, int MaxUploadSize)
    {
     boolean ok = false;
     // Without a cache entry for BlobNum nothing is read and false is returned.
     PBlobCache b = GetBlobData(-1, BlobNum);
     if (b != null)
     { try
       { MultipartRequest m = new MultipartRequest(w.Request, w.TempPath(), MaxUploadSize);
         Enumeration files = m.getFileNames();
         // Only the first file with a file-system name is stored, via the return at 484's block. A
         // cancelled file is queued in TempFiles for removal and the loop moves on to the next
         // file.
         while (files.hasMoreElements()) 
         { String name = (String)files.nextElement();
           String filename = m.getFileSystemName(name);
           if (filename != null) 
           { m.getContentType(name);
             String oldFn = b.FileName;
             b.FileName = w.TempPath()+File.separator+filename;
             IDVariant Extension = new IDVariant();
             int p = filename.lastIndexOf('.');
             if (p > -1)
               Extension = new IDVariant(filename.substring(p+1));
             File f = new File(b.FileName);
             try
             {
                   /* Call the BeforeBlobUpdate event */
                   IDVariant Cancel = new IDVariant();
                   w.DTTObj.AddMsg(3, ((IDPanel)Parent).iGuid, 48, "PQuery.UploadBlob", "Panel "+Parent.GetDTTCaption()+": Fire BeforeBlobUpdate Event");
                   ((IDPanel)Parent).Parent.BeforeBlobUpdate(Parent, Cancel, new IDVariant(b.FldIndex), new IDVariant((int)f.length()), Extension, new IDVariant(filename));
                   if (Cancel.isFalse()) 
                   {
                      if(IsDO)
                      {
                          // An RSIndex below 1 means the blob goes to a named property, and only
                          // when the field is flagged IsNamed.
                          if(b.RSIndex < 1)     //salvataggio direttamente su una named field
                          {
                              if(Parent.Fields[b.FldIndex].IsNamed)
                              ((IDDocument)b.BookMark).SetNamedPropertyValue(Parent.Fields[b.FldIndex].Code, Glb.LoadBlob(Parent.MainFrm, new IDVariant(b.FileName)));
                          }
                          else
                            ((IDDocument)b.BookMark).SetPropByIndex(b.RSIndex, Glb.LoadBlob(Parent.MainFrm, new IDVariant(b.FileName)));
                      }
                      else if (IMDBDataSource > -1) 
                      { Parent.IMDB.TblGoToAbsoluteRow(IMDBDataSource, 10, (Integer)b.BookMark);
                        Parent.IMDB.set_Value(IMDBDataSource, b.RSIndex, 10, Glb.LoadBlob(Parent.MainFrm, new IDVariant(b.FileName)));
                      }
                      else 
                      { InitConnection();
                        // For direct RS sources the bookmark is the absolute row. The table name
                        // gets connection substitutions before the blob is written.
                        RS.absolute((Integer)b.BookMark);
                        RS.setTableName(DB.ApplySubstitutions(MstTableName));
                        Glb.LoadBlob(w, RS, b.RSIndex, b.FileName, DB.getConnection());
                      }
                      b.IsValid = 1;
                      b.MimeType = w.GetMimeType(Extension.stringValue());
                      // When NativeBlob is off, 16 is added to the stored size. A 1000-byte file
                      // is recorded as 1016.
                      b.Size = (int)f.length()+ (((IDPanel)Parent).Parent.MainFrm.ParamsObj().NativeBlob ? 0 : 16);
                      b.Extension = Extension.stringValue();
                      b.ToDownload = b.Size < Parent.Fields[b.FldIndex].MaxAutoShowSize;
                      /* We can call the AfterBlobUpdate event */
                      w.DTTObj.AddMsg(3, ((IDPanel)Parent).iGuid, 53, "PQuery.UploadBlob", "Panel "+Parent.GetDTTCaption()+": Fire AfterBlobUpdate Event");
                      ((IDPanel)Parent).Parent.AfterBlobUpdate(Parent, new IDVariant(b.FldIndex), new IDVariant((int)f.length()), Extension);
                      w.DTTObj.AddMsg(3, ((IDPanel)Parent).iGuid, 84, "PQuery.UploadBlob", "Panel "+Parent.GetDTTCaption()+": blob successfully uploaded");
                      ok = true;
                      Parent.SetInfoMessage(w.RTCObj.GetConst("C3B4AFB6-764C-4D37-8783-F058E9718E88", "Il file è stato caricato."));
                      /* rename physical blob */
                           try {
                                 if (f.exists()) {
                                   File fc;
                                         do
                                     { filename = "BLOB" + (int)(Math.random() * Integer.MAX_VALUE);
                                       if (Extension.stringValue().length() > 0) filename += "." + Extension.stringValue();
                                       fc = new File(w.TempPath() + File.separator + filename);
                                     } while (fc.exists());
                                   f.renameTo(fc);
                                   b.FileName = fc.getAbsolutePath();
                                   w.TempFiles.add(b.FileName);
                                 }
                               }
                               catch (Exception e0) {}
                           b.FileName = Glb.ToRelativeUrl(Parent.MainFrm, b.FileName);
                           // dopo il primo file caricato non si processano gli altri
                           return(ok);
                   }
                   else
                   { w.DTTObj.AddMsg(3, "", 102, "PQuery.UploadBlob", "Panel "+Parent.GetDTTCaption()+": blob upload canceled");
                     w.TempFiles.add(b.FileName);
                     // On cancel the entry goes back to its previous file name. The uploaded
                     // file's path was queued above for removal.
                     b.FileName = oldFn;
                   }
             }
             finally
             { try { File fl = new File(f.getAbsolutePath() + ".$$$");
                     fl.delete();
                   } catch (Exception einner) {}
             }
           }
         }
       }
       catch(Exception e)
       {
         w.DTTObj.AddMsg(1, ((IDPanel)Parent).iGuid, 84, "PQuery.UploadBlob", "Panel "+Parent.GetDTTCaption()+": blob not uploaded (Error = "+e.getMessage()+")");
         Parent.SetInfoMessage(2, w.RTCObj.GetConst("93D4A2C8-F406-4B9C-9D48-3B54247F2412", "Il file NON è stato caricato."), 2);
       }
     }
     return(ok);
    }



}
