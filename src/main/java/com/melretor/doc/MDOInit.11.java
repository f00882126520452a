package com.melretor.doc;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Helper function for common methods that are called with the
 * master document
 */
@SuppressWarnings("unchecked")
public class MDOInit implements Serializable
{
    /**
     * Called just after an object is created
     * 
     * @param Doc
     *            - The current document
     * @throws Exception
     */
    public static void Init (IDDocument Doc) throws Exception
    {
        // w stays null when the main form is not an IWebEntryPoint, so the company and domain step
        // below is skipped for every level instead of failing.
        IWebEntryPoint w = null;
        if (Doc.GetMainFrm() instanceof IWebEntryPoint)
            w = (IWebEntryPoint) Doc.GetMainFrm();

        // loop through all base docs
        for (DOMDObj MD = Doc.GetMD(); MD != null; MD = MD.BaseMD)
        {
            // Each level of the BaseMD chain can own its own DocID property; an index of 0 or less
            // means that level has none.
            if (MD.DocIDIdx > 0)
                Doc.SetPropDirect(MD.DocIDIdx, GetNewDocID());

            // Setto la company e il domino se previsti
            if ((MD.Services & 0x10) != 0 && w != null)
            {
                // Properties are numbered from 1, so an index below 1 means the property was not
                // found, and that aborts Init.
                int CompanyIdx = Doc.GetPropertyIndex("DO_COMPANY", false, true);
                int DomainIdx = Doc.GetPropertyIndex("DO_DOMAIN", false, true);
                if (CompanyIdx < 1 || DomainIdx < 1)
                    throw new Exception("ERR -100103: Cannot find domain properties");
                else
                {
                    Doc.SetPropDirect(CompanyIdx, new IDVariant(w.getRolObj().glbCompanyID));
                    Doc.SetPropDirect(DomainIdx, new IDVariant(w.getRolObj().glbDomainID));
                }
            }
        }

        // Runs only after the DocIDs and company/domain values are written. OnInit comes last, so
        // the hook sees those values and a document already marked as inserted.
        Doc.SetOriginal();
        Doc.set_Inserted(true);

        Doc.OnInit();
    }

    /**
     * Called during object creation, before Init
     * 
     * @param Doc
     *            - The current document
     */
    public static void Initialize (IDDocument Doc)
    {
        DOMDObj MD = Doc.GetMD();
        int i;

        // initizalize collections
        for (i = 1; i <= MD.GetNumColl(); i++)
        {
            IDCollection MDC = Doc.GetCollByIndex(i);
            MDC.set_Parent(Doc);
            MDC.Index = i;
            MDC.set_Visible(MD.GetColl(i).Visible);
            // Collections and properties are both numbered from 1 up to their counts in the master
            // document.
            MDC.MaxRows = 0;
        }

        // initialize properties
        for (i = 1; i <= MD.GetNumProp(); i++)
            Doc.SetPropDirect(i, new IDVariant());
    }

    /**
     * Called before the destruction of the object
     * 
     * @param Doc
     *            - The current document
     */
    public static void Terminate (IDDocument Doc)
    {
        try
        {
            // Any exception from ReleaseLock is swallowed, so Terminate never throws.
            ReleaseLock(Doc, 9999);
        }
        catch (Exception e)
        {}
    }

    /**
     * Returns the name of the document
     * 
     * @param Doc
     *            - The current document
     * @param NameType
     *            - Type of the name requested
     * @param CallerCollection
     * @param FormIndex
     * @param FrameIndex
     * @return
     */
    public static String GetName (IDDocument Doc, int NameType, IDCollection CallerCollection, int FormIndex,
            int FrameIndex)
    {
        IDVariant Name = new IDVariant();
        Name = GetAutoLookupDescription(Doc);

        // Returns the description of the document prefixed by the type
        if (NameType == 1)
        {
            DOMDObj MD = Doc.GetMD();
            Name.set(new IDVariant(MD.UIName + " " + Name));
        }

        // Type 1 gives "UIName description" and type 2 wraps the description in a span with class
        // DO, e.g. "Order" and "42" give "Order <span class="DO">42</span>". Other types keep the
        // bare description.
        if (NameType == 2)
        {
            DOMDObj MD = Doc.GetMD();
            Name.set(new IDVariant(MD.UIName + " <span class=\"DO\">" + Name + "</span>"));
        }

        // The hook gets the name already built and may replace it; whatever it leaves is returned.
        Doc.OnGetName(Name, new IDVariant(NameType), CallerCollection, new IDVariant(FormIndex), new IDVariant(
                FrameIndex));

        return Name.stringValue();
    }

    /**
     * Returns the tooltip of the document
     * 
     * @param Doc
     * @param TipType
     * @param CallerCollection
     * @param FormIndex
     * @param FrameIndex
     * @return
     */
    public static String GetTooltip (IDDocument Doc, int TipType, IDCollection CallerCollection, int FormIndex,
            int FrameIndex)
    {
        IDVariant Tooltip = new IDVariant();
        // This method supplies no default, so the tooltip comes only from OnGetTooltip.
        Doc.OnGetTooltip(Tooltip, new IDVariant(TipType), CallerCollection, new IDVariant(FormIndex), new IDVariant(
                FrameIndex));

        return Tooltip.stringValue();
    }

    /**
     * Returns the icon for the document
     * 
     * @param Doc
     *            - The current Document
     * @param IconType
     *            - Identify the cases in which the method is called
     * 
     * @return
     */
    public static String GetIcon (IDDocument Doc, int IconType, IDCollection CallerCollection, int FormIndex,
            int FrameIndex)
    {
        DOMDObj MD = Doc.GetMD();
        // MD.ObjIcon is only the default; OnGetIcon may replace it.
        IDVariant Icon = new IDVariant(MD.ObjIcon);

        Doc.OnGetIcon(Icon, new IDVariant(IconType), CallerCollection, new IDVariant(FormIndex), new IDVariant(
                FrameIndex));
        return Icon.stringValue();
    }

    /**
     * Returns true if the current document may have children
     * 
     * @param Doc
     *            - The current document
     * @return
     */
    public static boolean MayHaveChildren (IDDocument Doc)
    {
        IDVariant ris = new IDVariant();

        DOMDObj MD = Doc.GetMD();
        // run through all collections of the document
        for (int i = 1; i <= MD.GetNumColl(); i++)
        {// get i-collection
            IDCollection c = Doc.GetCollByIndex(i);
            // if the collection is not empty, if this document has already been
            // saved (or is not being loaded), and
            // if the collection is visible
            if ((c.Count() > 0 || !Doc.Inserted() && !c.Loaded()) && c.Visible())
            {// this document may have children
                ris.set(true);
                break;
            }
        }// end for
        // The hook can override the result either way, including when no collection qualified.
        Doc.OnMayHaveChildren(ris);
        return ris.isTrue();
    }

    /**
     * Performs the full duplication of a document
     * 
     * @param Doc
     *            - The current document
     * @param ChildLevel
     *            - Duplication depth level
     * @param ParentColl
     *            - Destination parent-collection
     * @param MasterDoc
     *            - Flag to indicate the master copy
     * @param flAddCopy
     *            - Add " (copia)" to avoid duplication of key values
     * @return the duplicated document
     */
    public static IDDocument Duplicate (IDDocument Doc, int ChildLevel, IDCollection ParentColl, boolean MasterDoc,
            boolean flAddCopy)
    {
        DOMDObj MD = Doc.GetMD();
        IDDocument dsrc = null;

        // Only the master call creates a copy and switches Doc to it. Recursive calls pass
        // MasterDoc false and change the child they receive in place.
        if (MasterDoc)
        {
            IDDocument dcopy = Doc.CreateDocument(MD.ObjTag);
            dcopy.SetMainFrm(Doc.GetMainFrm(), Doc.GetIMDB());
            CopyFrom(dcopy, Doc, ChildLevel);
            if (ParentColl != null)
            {
                try
                {
                    // A failing Add is ignored; the copy is still returned.
                    ParentColl.Add(dcopy, Doc);
                }
                catch (Exception e)
                {}

                if (Doc.Parent() != null)
                    Doc.Parent().ReconnectChildren(9999);
            }

            // dsrc stays null on non-master calls, so OnDuplicate receives null as the source
            // there.
            dsrc = Doc;
            Doc = dcopy;

            // " (copia)" is 8 characters. The chosen property is the DescribeRow one with the
            // largest MaxLength that still has room for it: MaxLength 50 accepts a 42-character
            // value but not a 43-character one. Ties keep the first property, and if none fits, no
            // text is added.
            if (flAddCopy)
            {
                // Add '(copy)'
                int ip = -1, lu = -1;

                // Look for a property describing the row with 8 characters less
                for (int i = 1; i <= MD.GetNumProp(); i++)
                    if (MD.GetProp(i).DescribeRow)
                        if (MD.GetProp(i).MaxLength > lu)
                            if (MD.GetProp(i).MaxLength >= Doc.GetPropByIndex(i).stringValue().length() + 8)
                            {
                                ip = i;
                                lu = MD.GetProp(i).MaxLength;
                            }

                if (ip > 0)
                    Doc.SetPropByIndex(ip, IDL.Add(Doc.GetPropByIndex(ip), new IDVariant(" (" + "copia" + ")")));
            }
        }

        // Also applied to every child reached by the recursion below.
        Doc.set_Inserted(true);

        // Converte il DOCID
        for (; MD != null; MD = MD.BaseMD)
            if (MD.DocIDIdx > 0)
                Doc.SetPropByIndex(MD.DocIDIdx, GetNewDocID());

        // The DocID loop above runs MD to null after giving each base level a value from
        // GetNewDocID, so it must be read again.
        MD = Doc.GetMD();

        // Runs before the children are processed.
        Doc.OnDuplicate(dsrc);

        for (int i = 1; i <= MD.GetNumColl(); i++)
        {
            MD.GetColl(i);
            IDCollection c = Doc.GetCollByIndex(i);
            ListIterator it = c.GetCollection().listIterator();
            while (it.hasNext())
            {
                IDDocument d = (IDDocument) it.next();
                // ChildLevel 0 stops the recursion; each level down passes one less.
                if (ChildLevel > 0)
                    Duplicate(d, ChildLevel - 1, null, false, false);
            }
        }

        return Doc;
    }

    /**
     * @param Doc
     *            - The current document
     * @param coll
     *            - the collection where the loaded documents are added
     **/
    public static void LoadChildren (IDDocument Doc, IDCollection coll)
    {
        LoadChildren(Doc, coll, "", 9999);
    }

    /**
     * @param Doc
     *            - The current document
     * @param ChildrenType
     *            - Is used when we only want to load some type of document
     * @param coll
     *            - the collection where the loaded documents are added
     **/
    public static void LoadChildren (IDDocument Doc, IDCollection coll, String ChildrenType)
    {
        LoadChildren(Doc, coll, ChildrenType, 9999);
    }

    /**
     * @param Doc
     *            - The current document
     * @param ChildrenType
     *            - Is used when we only want to load some type of document
     * @param coll
     *            - the collection where the loaded documents are added
     * @param ChildLevel
     *            - the depth at which we want the hierarchy loaded
     **/
    public static void LoadChildren (IDDocument Doc, IDCollection coll, String ChildrenType, int ChildLevel)
    {
        DOMDObj MD = null;
        IDCollection IDColl = null;
        // Add the Document to the list of documents that have been loaded
        if (ChildrenType.length() == 0 || ChildrenType.equals(Doc.TypeName()))
            try
            {
                // Doc is added only when ChildrenType is empty or equals its type name, but its
                // collections are still walked. Add failures are ignored.
                coll.Add(Doc, null, true, false);
            }
            catch (Exception e)
            {}

        // With ChildLevel 1, Doc's collections are asked to load with depth 0.
        if (ChildLevel > 0)
        {
            MD = Doc.GetMD();
            // Get the collection
            for (int i = 1; i <= MD.GetNumColl(); i++)
                Doc.GetCollByIndex(i).LoadChildren(coll, ChildrenType, ChildLevel - 1);
        }
    }

    /**
     * @param DestDoc
     *            is the destination document (it may be just given form the users)
     * @param SrcDoc
     *            is the source document
     * @param ShiftKey
     *            true if the shift key button has been pressed
     * @param AltKey
     *            true if the ALT key ha been pressed
     * @param ControlKey
     *            true if the Control key has been pressed
     **/
    public static IDDocument StandardDrop (IDDocument SrcDoc, IDDocument DestDoc, boolean ShiftKey, boolean AltKey,
            boolean ControlKey)
    {
        // protection from autoring
        if (DestDoc.IsChildOf(SrcDoc))
            return null;

        // Check whethere the destination documet can have SrcDoc in one of its collections
        boolean ThisAdopt = CanAdopt(DestDoc, SrcDoc) != null;

        // Check whethere the destination document's parent can have SrcDoc in one of its collections
        boolean ParentAdopt = false;

        IDDocument RefDoc = null;
        // ParentAdopt can only be true when DestDoc has a parent.
        if (DestDoc.Parent() != null)
            ParentAdopt = CanAdopt(DestDoc.Parent(), SrcDoc) != null;

        if (!ThisAdopt && !ParentAdopt)
            return null;

        // set the new destination document
        IDDocument newpar = null;

        // The parent receives the drop when it can adopt and either Shift is held or DestDoc
        // itself cannot. DestDoc is then passed to Add as RefDoc; otherwise RefDoc stays null.
        if (ParentAdopt && (ShiftKey || !ThisAdopt))
        {
            newpar = DestDoc.Parent();
            RefDoc = DestDoc;
        }
        else
            newpar = DestDoc;

        IDDocument NewChild = null;
        // Control drops a duplicate; without it the source document itself is moved.
        if (ControlKey)
            NewChild = SrcDoc.Duplicate();
        else
            NewChild = SrcDoc;

        // The target collection is looked up again for the document actually being added.
        IDCollection newcoll = CanAdopt(newpar, NewChild);
        if (newcoll != null)
        {
            try
            {
                newcoll.Add(NewChild, RefDoc, RefDoc == null);
            }
            catch (Exception e)
            {}
        }

        // NewChild is returned even if Add threw.
        return NewChild;
    }

    /**
     * This function test if a document can become the parents of another docuement, i.e. it has a collection of that type
     * 
     * @param Doc
     *            for wich the test is made
     * @param NewChild
     *            the document wich we want to put inside a collection of Doc
     * @return the collection in which we can put the NewChild, null otherwise
     */
    public static IDCollection CanAdopt (IDDocument Doc, IDDocument NewChild)
    {
        DOMDObj MD = Doc.GetMD();
        for (int i = 1; i <= MD.GetNumColl(); i++)
        {
            DOMDColl MDC = MD.GetColl(i);
            // The first collection whose ChildrenName equals the type name wins.
            if (MDC.ChildrenName.equals(NewChild.TypeName()))
                return Doc.GetCollByIndex(i);
        }
        return null;
    }

    /**
     * The index of a property, by various parameters
     * 
     * @param Doc
     *            - the current document
     * @param Name
     *            - the property code
     * @param ByName
     *            - user defined name from ontology
     * @param ByConcept
     *            - the Concept of the property
     * @param ByDBCode
     *            - property code in the database
     * @param ByCode
     *            - property code in the document
     * @param ByIOTCode
     *            - property code in the database when through IOT
     * @return the index of the property
     */
    public static int GetPropertyIndex (IDDocument Doc, String Name, boolean ByName, boolean ByConcept,
            boolean ByDBCode, boolean ByCode, boolean ByIOTCode)
    {
        DOMDObj MD = Doc.GetMD();
        for (int i = 1; i <= MD.GetNumProp(); i++)
        {
            DOMDProp MDP = MD.GetProp(i);
            // GUID is always checked, whatever the flags. The checks run per property, so the
            // first property matching any enabled criterion wins.
            if (Name.equals(MDP.GUID))
                return i;
            if (ByName && Name.equals(MDP.Name))
                return i;
            if (ByConcept && Name.equals(MDP.Concept))
                return i;
            if (ByCode && Name.equals(MDP.ObjTag))
                return i;
            if (ByDBCode && Name.equals(MDP.DBCode))
                return i;
            if (ByIOTCode && Name.equals(MDP.IOTCode))
                return i;

            // Extended schema entries are consulted only when bit 2 of Services is set and the
            // property has an ExtPropIdx.
            if (MDP.ExtPropIdx > 0 && (MD.Services & 2) != 0)
            {
                try
                {
                    MDP = Doc.GetExtProp(MDP.ExtPropIdx);
                }
                catch (Exception e)
                {
                    if (GetDTT(Doc) != null)
                        GetDTT(Doc)
                                .AddException(
                                        "",
                                        "DO.GetPropertyIndex",
                                        Doc.TypeName() + ": Exception while getting the extended property schema for property "
                                                + MDP.ExtPropIdx, e);
                }

                // GetExtProp returns null when there is no schema or the index is out of range.
                if (MDP != null)
                {
                    if (Name.equals(MDP.GUID))
                        return i;
                    if (ByName && Name.equals(MDP.Name))
                        return i;
                    if (ByConcept && Name.equals(MDP.Concept))
                        return i;
                    if (ByCode && Name.equals(MDP.ObjTag))
                        return i;
                    if (ByDBCode && Name.equals(MDP.DBCode))
                        return i;
                }
            } // if (MDP.ExtPropIdx > 0)
        } // for properties
        // 0 means not found, since valid indexes start at 1.
        return 0;
    }

    /**
     * Returns the properties of the document obtained by schema extended
     * 
     * @param Doc
     *            - the current document
     * @param ExtPropIdx
     *            - de extended properties index
     * @throws Exception
     */
    public static DOMDProp GetExtProp (IDDocument Doc, int ExtPropIdx) throws Exception
    {
        DOMDObj Schema = Doc.GetExtSchema();

        // Valid indexes run from 1 to the schema's property count.
        if (Schema != null && ExtPropIdx > 0 && ExtPropIdx <= Schema.GetNumProp())
            return Schema.GetProp(ExtPropIdx);

        return null;
    }

    /**
     * Returns the Schema
     * 
     * @param Doc
     *            - the current document
     * @throws Exception
     */
    public static DOMDObj GetExtSchema (IDDocument Doc) throws Exception
    {
        DOMDObj MD = Doc.GetMD();
        IDVariant SchemaName = new IDVariant(MD.ObjTag);

        // Define the name of the schema
        Doc.GetSchemaName(SchemaName);
        DOMDObj Schema = null;

        String sSchema = SchemaName.stringValue();
        HashMap iSchemaCache = Doc.GetSchemaCache();
        // The key is the name after GetSchemaName has had its say. A null result from LoadSchema
        // is cached too (HashMap allows null values), so a failed load is not retried for that
        // name.
        if (iSchemaCache.containsKey(sSchema))
            Schema = (DOMDObj) iSchemaCache.get(SchemaName.stringValue());
        else
        {
            // Load Schema
            Schema = LoadSchema(Doc, SchemaName);
            iSchemaCache.put(sSchema, Schema);
        }

        return Schema;
    }

    /**
     * Load the Schema of the current document
     * 
     * @param Doc
     *            - the current document
     * @param SchemaName
     *            - the name of the schema
     * @return
     * @throws Exception
     */
    public static DOMDObj LoadSchema (IDDocument Doc, IDVariant SchemaName) throws Exception
    {
        DOMDObj MD = Doc.GetMD();

        IDConnection DBObj = MD.DBObj;
        // MD.DBObj takes precedence; the document's connection is the fallback.
        if (DBObj == null)
            DBObj = Doc.GetDBObj();
        if (DBObj == null)
            throw new Exception("ERR -100002: " + MD.ObjTag + " Non connesso al DB");

        try
        {
            // OPEN the schema RS
            String SQL = "select * from DO_SCHEME where DO_CODE = " + IDL.Quote(SchemaName);
            IDCachedRowSet RS = DBObj.OpenRS(SQL);
            // Exactly one matching schema row is required; zero or several give null.
            if (RS.RecordCount() != 1)
                return null;

            RS.MoveFirst();
            DOMDObj Schema = new DOMDObj();
            Schema.ObjTag = SchemaName.stringValue();
            Schema.UIName = RS.Get("DO_DESCRIPTION").stringValue();

            // Defines the schema
            SQL = "select * from DO_PROPSCHEME where DO_SCHEMAID = " + IDL.Quote(RS.Get("DO_SCHEMAID"))
                    + " order by DO_SEQ";
            IDCachedRowSet RSP = DBObj.OpenRS(SQL);

            DOMDProp MDP;

            // The count is set before filling, and i is pre-incremented, so properties occupy
            // 1..RecordCount in DO_SEQ order.
            Schema.SetNumProp(RSP.RecordCount());
            if (!RSP.EOF())
                RSP.MoveFirst();
            int i = 0;
            while (!RSP.EOF())
            {
                MDP = new DOMDProp();
                i++;
                Schema.SetProp(i, MDP);
                MDP.ObjTag = RSP.Get("DO_CODE").stringValue();
                MDP.Name = RSP.Get("DO_CODE").stringValue();
                MDP.UIName = RSP.Get("DO_DESCRIPTION").stringValue();
                MDP.Concept = RSP.Get("DO_CONCEPT").stringValue();
                MDP.MaxLength = RSP.Get("DO_MAXLEN").intValue();
                MDP.Mask = RSP.Get("DO_MASK").stringValue();
                MDP.IDList = RSP.Get("DO_LISTID").stringValue();
                MDP.DTString = RSP.Get("DO_DATATYPE").stringValue();
                // "NM" maps to 4, "DT" to 8, and any other code to 5.
                MDP.DataType = 5;
                if (MDP.DTString.equals("NM"))
                    MDP.DataType = 4;
                if (MDP.DTString.equals("DT"))
                    MDP.DataType = 8;

                // An exception here is ignored, leaving the remaining fields of this property
                // unset by this loop while the row is still kept.
                try
                {
                    MDP.Nullable = RSP.Get("DO_NULLABLE").stringValue().equals("Y");
                    MDP.ReadOnly = RSP.Get("DO_READONLY").stringValue().equals("Y");
                    MDP.Lookup = RSP.Get("DO_LOOKUP").stringValue();
                    String dl = RSP.Get("DO_LNKDOC").stringValue();
                    if (dl.length() > 0)
                    {
                        IDDocument d = Doc.CreateDocument(dl);
                        if (d != null)
                        {
                            // Link only documents with a single primary key property
                            int PKI = -1;
                            DOMDObj MDL = d.GetMD();
                            for (int j = 1; j <= MDL.GetNumProp(); j++)
                            {
                                DOMDProp MDPL = MDL.GetProp(j);
                                if (MDPL.PK)
                                {
                                    // A second PK property resets PKI to -1 and stops. Documents
                                    // with a composite key, or with no key, are therefore not
                                    // linked.
                                    if (PKI != -1)
                                    {
                                        PKI = -1;
                                        break;
                                    }
                                    PKI = j;
                                }
                            }

                            if (PKI > -1)
                            {
                                DOMDLinkedDoc ldoc = new DOMDLinkedDoc(dl, 1);
                                // Links schema property i to property PKI of the linked document.
                                ldoc.SetLinkedProp(0, i, PKI);
                                MDP.LinkedDoc = ldoc;
                            }
                        }
                    }
                }
                catch (Exception e)
                {}

                RSP.MoveNext();
            }

            return Schema;
        }
        catch (SQLException s)
        {
            if (GetDTT(Doc) != null)
                GetDTT(Doc).AddException("", "DO.LoadSchema", Doc.TypeName() + ": Can't load schema", s);
            // Only SQLException is caught here; other exceptions reach the caller.
            return null;
        }
    }

    /**
     * Set the "loaded" status
     * 
     * @param Doc
     *            - the current document
     * @param ChildLevel
     * @param flStatus
     */
    public static void SetLoaded (IDDocument Doc, int ChildLevel, boolean flStatus)
    {
        Doc.set_Loaded(flStatus);
        if (ChildLevel > 0)
        {
            DOMDObj MD = Doc.GetMD();
            for (int i = 1; i <= MD.GetNumColl(); i++)
            {
                IDCollection CD = Doc.GetCollByIndex(i);
                CD.set_Loaded(flStatus);
                ListIterator ii = CD.GetCollection().listIterator();
                while (ii.hasNext())
                {
                    IDDocument d = (IDDocument) ii.next();
                    // The depth shrinks by one per level; ChildLevel 0 changes only Doc itself.
                    d.SetLoaded(ChildLevel - 1, flStatus);
                }
            }
        }
    }

    /**
     * Set the "inserted" status
     * 
     * @param Doc
     *            - the current document
     * @param ChildLevel
     * @param flStatus
     */
    public static void SetInserted (IDDocument Doc, int ChildLevel, boolean flStatus)
    {
        Doc.set_Inserted(flStatus);
        if (ChildLevel > 0)
        {
            DOMDObj MD = Doc.GetMD();
            for (int i = 1; i <= MD.GetNumColl(); i++)
            {
                IDCollection CD = Doc.GetCollByIndex(i);
                CD.set_Loaded(flStatus);
                ListIterator ii = CD.GetCollection().listIterator();
                while (ii.hasNext())
                {
                    IDDocument d = (IDDocument) ii.next();
                    d.SetInserted(ChildLevel - 1, flStatus);
                }
            }
        }
    }

    /**
     * Get the natural ordering column, order by the DO_SEQUENCE property if it exists, or use the DO_CODE, the DO_DATE
     * or the DO_NAME
     * 
     * @param Doc
     *            - the current document
     * @param Alias
     *            - The alias which prefix the DBCode of the MasterMaterial Table
     * @return
     */
    public static String GetNaturalSort (final IDDocument Doc, final String Alias)
    {
        DOMDObj MD = Doc.GetMD();
        int i = 0;
        String p = "";
        // Preference order is DO_SEQUENCE, DO_CODE, DO_DATE, DO_NAME; the first one present with a
        // non-empty DBCode wins.
        for (int j = 0; j < 4; j++)
        {
            switch (j)
            {
            case 0: // DO_SEQUENCE
                p = "DO_SEQUENCE";
                break;
            case 1: // DO_CODE
                p = "DO_CODE";
                break;
            case 2: // DO_DATE
                p = "DO_DATE";
                break;
            case 3: // DO_ NAME
                p = "DO_NAME";
                break;
            }

            i = Doc.GetPropertyIndex(p);
            if (i > 0)
            {
                if (MD.GetProp(i).DBCode != null && MD.GetProp(i).DBCode.length() != 0)
                    break;
                else
                    i = 0;
            }
        }

        // Alias is concatenated directly, so it must carry its own separator: "T." with DBCode
        // "SEQ" gives " order by T.SEQ". An empty string means no candidate qualified.
        if (i > 0)
            return " order by " + Alias + MD.GetProp(i).DBCode;
        else
            return "";
    }

    /**
     * Returns a string concatenating all the errors present in the current document
     * 
     * @param Doc
     *            - the current document
     * @return
     */
    public static String GetDocErrors (IDDocument Doc)
    {
        return GetDocErrors(Doc, 9999);
    }

    /**
     * @param Doc
     *            - the current document
     * @param ChildrenLevel
     * @return
     */
    public static String GetDocErrors (IDDocument Doc, int ChildrenLevel)
    {
        String s = "";
        String e = "";
        LinkedList c = new LinkedList();

        DOMDObj MD = Doc.GetMD();

        // Each document contributes a "*** name" header, then one "UIName (value): error" line per
        // property with a non-empty error.
        s += "*** " + Doc.GetName(1) + "\n";

        for (int i = 1; i <= MD.GetNumProp(); i++)
        {
            e = Doc.GetPropError(i);
            if (e != null && e.length() > 0)
                s += MD.GetProp(i).UIName + " (" + Doc.GetPropByIndex(i) + "): " + e + "\n";
        }

        ListIterator ii;

        // Messages added by the GetDocErrors hook follow the property errors.
        Doc.GetDocErrors(c);
        for (ii = c.listIterator(); ii.hasNext();)
            s += ((String) ii.next()) + "\n";

        if (ChildrenLevel > 0)
        {
            for (int i = 1; i <= MD.GetNumColl(); i++)
                for (ii = Doc.GetCollByIndex(i).GetCollection().listIterator(); ii.hasNext();)
                    s += GetDocErrors(((IDDocument) ii.next()), ChildrenLevel - 1);
        }

        return s;
    }

    /**
     * Return the the errors in the document from the error tree
     * 
     * @param Doc
     *            - the current document
     * @param DocList
     *            - a list that will return the errors
     */
    public static void GetDocErrorList (IDDocument Doc, LinkedList DocList)
    {
        GetDocErrorList(Doc, DocList, 9999);
    }

    /**
     * @param Doc
     *            - the current document
     * @param DocList
     *            - a list that will return the errors
     * @param ChildrenLevel
     */
    public static void GetDocErrorList (IDDocument Doc, LinkedList DocList, int ChildrenLevel)
    {

        // Only documents with errors are listed, but the walk still descends through error-free
        // ones.
        if (Doc.HasErrors())
            DocList.add(Doc);

        if (ChildrenLevel > 0)
        {
            DOMDObj MD = Doc.GetMD();

            for (int i = 1; i <= MD.GetNumColl(); i++)
                for (ListIterator ii = Doc.GetCollByIndex(i).GetCollection().listIterator(); ii.hasNext();)
                    GetDocErrorList(((IDDocument) ii.next()), DocList, ChildrenLevel - 1);
        }
    }

    /**
     * Check whether a service has been activated
     * 
     * @param d
     *            - the current document
     * @param s
     *            - the service flags to check
     * @throws Exception
     */
    public static void VerifyService (IDDocument d, int s) throws Exception
    {
        DOMDObj MD = d.GetMD();
        // The check passes if any bit of s is set, e.g. 12 accepts 4 or 8. A document helper is
        // required as well.
        if ((MD.Services & s) == 0)
            throw new Exception("ERR -100100: [" + d.TypeName() + "] Servizio non attivo");
        if (d.GetDocHelper() == null)
            throw new Exception("ERR -100102: [" + d.TypeName() + "] Document helper non attivo");
    }

    public static void EditAttachments (IDDocument d) throws Exception
    {
        // Editing accepts either service bit in 12; the single-attachment calls below require bit
        // 4.
        VerifyService(d, 12);
        d.GetDocHelper().OpenAttachmentForm(d);
    }

    public static boolean ShowAttachment (IDDocument d, String Code) throws Exception
    {
        IDVariant ris = new IDVariant();
        VerifyService(d, 4);
        d.GetDocHelper().ShowAttachment(d, new IDVariant(Code), ris);
        return ris.booleanValue();
    }

    public static String GetAttachment (IDDocument d, String Code) throws Exception
    {
        IDVariant ris = new IDVariant();
        VerifyService(d, 4);
        d.GetDocHelper().GetAttachment(d, new IDVariant(Code), ris);
        return ris.stringValue();
    }

    public static String SetAttachment (IDDocument d, String AttType, String AttFile, String AttCode,
            String AttDescription) throws Exception
    {
        IDVariant ris = new IDVariant();
        VerifyService(d, 4);
        d.GetDocHelper().SetAttachment(d, new IDVariant(AttType), new IDVariant(AttFile), new IDVariant(AttCode),
                new IDVariant(AttDescription), ris);
        return ris.stringValue();
    }
}
