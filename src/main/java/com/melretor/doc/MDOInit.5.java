package com.melretor.doc;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.XMLDoc;
import com.melretor.is.WebEntryPoint;
import com.melretor.ws.IDWebService;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

public class MDOInit implements Serializable {

    /**
     * Saves the document and up to ChildLevel levels of child documents, returning false on any
     * failure. Remote documents are saved by their web service instead.
     */
    public static boolean SaveToDB(IDDocument Doc, int ChildLevel, boolean ReValidate) throws Exception {
        DOMDObj MD = Doc.GetMD();

        // remote document: the save is executed by the web service
        IDWebService remote = Doc.GetRemote();
        if (remote != null) {
            String XMLDoc = SaveToXML(Doc, false, "", ChildLevel, null, null, true);
            IDVariant XMLDocRes = new IDVariant("");
            MD.RemoteType.substring(0, MD.RemoteType.indexOf("."));
            // The part after the first dot of RemoteType, e.g. "Srv.Order" gives "Order".
            String ClassName = MD.RemoteType.substring(MD.RemoteType.indexOf(".") + 1);
            Boolean Res = (Boolean) remote.ID_DOExecute(XMLDoc, "SaveToDB", ClassName, new Object[]{new Integer(ChildLevel), new Boolean(ReValidate)}, true, XMLDocRes);

            // The document is reloaded from the XML the service returned, so local state matches
            // the remote save.
            LoadFromXML(Doc, XMLDocRes.stringValue(), false);
            return Res;
        }

        boolean ok = true;
        boolean TransOpened = false;
        ReconnectFK(Doc, ChildLevel);

        // Validation failure returns before any transaction is opened, so nothing needs rolling
        // back.
        if (ReValidate && !Doc.Validate(0, ChildLevel)) {
            if (GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsg(2, "", 202, "DO.SaveToDB", Doc.GetName(1) + ": error while validating document");
            }
            if (GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsgToken("", "ERR", GetDocErrors(Doc));
            }
            return false;
        }

        IDConnection DBObj = MD.DBObj;
        if (DBObj == null) {
            DBObj = Doc.GetDBObj();
        }
        // open a transaction only if none is already active
        if (DBObj != null && DBObj.TransCount == 0) {
            DBObj.BeginTrans();
            // Only the call that opened the transaction commits or rolls it back, so a nested save
            // inside an outer transaction leaves that decision to the outer caller.
            TransOpened = true;
        }

        LinkedList DocToSave = new LinkedList();
        LinkedList DocReferenced = new LinkedList();
        LoadDocToSave(Doc, DocToSave, DocReferenced, ChildLevel);
        for (ListIterator li = DocReferenced.listIterator(); li.hasNext();) {
            IDDocument d = (IDDocument) li.next();
            // Modified referenced documents only raise a warning and keep their changes unsaved.
            if (d.IsModified() && GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsg(2, "", 207, "DO.SaveToDB", d.GetName(1) + "</b> is a referenced document and won't be saved");
            }
        }
        for (ListIterator li = DocToSave.listIterator(); li.hasNext();) {
            IDDocument d = (IDDocument) li.next();
            // A failure here stops this phase, and every later phase and the after-save step are
            // skipped because ok stays false.
            if (SaveDocToDB(d, 0, DBObj) == false) {
                ok = false;
                break;
            }
        }
        // reload the document list before the following phases
        DocToSave = new LinkedList();
        DocReferenced = new LinkedList();
        LoadDocToSave(Doc, DocToSave, DocReferenced, ChildLevel);
        // Phase 0 ran on the first list; phases 1 to 3 all use this rebuilt list.
        for (ListIterator li = DocToSave.listIterator(); li.hasNext();) {
            IDDocument d = (IDDocument) li.next();
            if (ok) {
                if (SaveDocToDB(d, 1, DBObj) == false) {
                    ok = false;
                    break;
                }
            }
        }
        for (ListIterator li = DocToSave.listIterator(); li.hasNext();) {
            IDDocument d = (IDDocument) li.next();
            if (ok) {
                if (SaveDocToDB(d, 2, DBObj) == false) {
                    ok = false;
                    break;
                }
            }
        }
        // last phase runs in reverse order
        for (ListIterator li = DocToSave.listIterator(DocToSave.size()); li.hasPrevious();) {
            IDDocument d = (IDDocument) li.previous();
            if (ok) {
                if (SaveDocToDB(d, 3, DBObj) == false) {
                    ok = false;
                    break;
                }
            }
        }
        if (ok) {
            ok = AfterSaveDoc(Doc, ChildLevel);
        }
        if (ok) {
            AfterSaveReset(Doc, ChildLevel);
        }

        if (TransOpened) {
            if (ok) {
                DBObj.CommitTrans();
            } else {
                DBObj.RollbackTrans();
            }
        }

        return ok;
    }

    private static boolean AfterSaveDoc(IDDocument Doc, int ChildLevel) {
        IOTConnector connector = Doc.GetServiceConnector();
        // With a service connector, the sync variation, the AfterSave event and the child
        // recursion are all skipped, and success is reported.
        if (connector != null) {
            return true;
        }

        try {
            DOMDObj MD = Doc.GetMD();
            if ((MD.Services & 0x200) != 0) {
                SyncService ss = GetSyncObj(Doc);
                if (ss != null) {
                    ss.AddVariation(Doc, false);
                }
            }

            IDVariant Cancel = new IDVariant();
            Doc.AfterSave(Cancel);
            // A cancel raised by AfterSave fails the whole save, which rolls back the transaction
            // if SaveToDB opened it.
            if (Cancel.isTrue()) {
                return false;
            }

            if (ChildLevel > 0) {
                for (int i = 1; i <= MD.GetNumColl(); i++) {
                    IDCollection dc = Doc.GetCollByIndex(i);
                    LinkedList c = dc.GetCollection();
                    for (ListIterator it = c.listIterator(); it.hasNext();) {
                        IDDocument d = (IDDocument) it.next();
                        // Only documents owned by this collection are visited, and ChildLevel
                        // drops by one per level.
                        if (d.ParentCollection() == dc) {
                            if (AfterSaveDoc(d, ChildLevel - 1) == false) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            if (GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsg(1, "", 201, "DO.SaveToDB", Doc.GetName(1) + ": DB error after saving document: " + e);
            }
            Doc.AddDocError(e.toString());
            return false;
        }
    }

    private static void AfterSaveReset(IDDocument Doc, int ChildLevel) {
        DOMDObj MD = Doc.GetMD();
        if (ChildLevel > 0) {
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                IDCollection dc = Doc.GetCollByIndex(i);
                LinkedList c = dc.GetCollection();
                for (ListIterator it = c.listIterator(); it.hasNext();) {
                    IDDocument d = (IDDocument) it.next();
                    if (d.ParentCollection() == dc) {
                        // Children are reset before their parent.
                        AfterSaveReset(d, ChildLevel - 1);
                    }
                }
            }
        }
        Doc.ClearErrors();
        // Inserted must be read before set_Inserted(false) below, or new documents would never be
        // marked as loaded.
        if (Doc.Inserted()) {
            Doc.set_Loaded(true);
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                Doc.GetCollByIndex(i).set_Loaded(true);
            }
        }
        if (ChildLevel > 0) {
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                Doc.GetCollByIndex(i).PurgeDeleted();
            }
        }
        Doc.SetOriginal(0);
        Doc.set_Inserted(false);

        // check web: update lookups from entry point
        if (Doc.GetMainFrm() instanceof WebEntryPoint) {
            // drop the cached lookup of this document
            Doc.GetLookupCache().remove(Doc.GetDNA().stringValue());

            String ClassName = Doc.getClass().getName();
            String TableName = Doc.GetMD().DBCode;
            String entry = ClassName + "|" + (TableName != null ? TableName : "");
            WebEntryPoint w = (WebEntryPoint) Doc.GetMainFrm();
            // The entry is added only once, e.g. "pkg.Order|" when DBCode is null.
            if (!w.RefreshLookups.contains(entry)) {
                w.RefreshLookups.add(entry);
            }
        }
    }

}
