/*
 * Supplies an empty default for every document callback: attachments, comments, locks, life-cycle
 * events, loading, validation, saving, SQL queries, XML mapping, tree display, lookups, drag and
 * drop, named properties, resync and Web API hooks. Each body is empty, so a subclass overrides
 * only the hooks it needs. Results and flags travel in IDVariant, IDArray, IDCachedRowSet or
 * DOMDProp arguments that an override may fill; the defaults never touch them, so each keeps the
 * value it had when passed in.
 */
package com.melretor.doc;

import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;

import java.io.Serializable;

public class IDDocHelper implements Serializable
{
    /**
     * Receives the main frame and the imdb object; the default keeps neither, so a helper that
     * needs them must override this and store them itself.
     */
    public void SetMainFrm(Object mainfrm, Object imdb) {}
    public void OpenAttachmentForm(IDDocument d) {}
    /**
     * ris is the result holder for the attachment and comment calls; by default it comes back as
     * it went in.
     */
    public void ShowAttachment(IDDocument d, IDVariant Code, IDVariant ris){}
    public void GetAttachment(IDDocument d, IDVariant Code, IDVariant ris) {}
    public void SetAttachment(IDDocument d, IDVariant AttType, IDVariant AttFile, IDVariant AttCode, IDVariant AttDescription, IDVariant ris) {}
    public void DeleteAttachments(IDDocument d) {}
    public void GetComment(IDDocument d, IDVariant Code, IDVariant Lang, IDVariant ComType, IDVariant ris) {}
    public void SetComment(IDDocument d, IDVariant ComType, IDVariant ComLang, IDVariant ComText, IDVariant ComCode, IDVariant ris) {}
    public void DeleteComments(IDDocument d) {}
    /**
     * UserInfo, LockInfo and Result are holders an override can fill with lock details and the
     * outcome; none of them changes here.
     */
    public void GetLock(IDDocument d, IDVariant UserInfo, IDVariant LockInfo, IDVariant Result) {}
    public void ReleaseLock(IDDocument d) {}
    /**
     * Cancel is left as given, so the default raises no objection to any property change.
     */
    public void OnChangingProperty(IDDocument d, IDVariant PropIdx, IDVariant Cancel) {}
    public void OnInserting(IDDocument d) {}
    public void OnDeleting(IDDocument d) {}
    public void OnUpdating(IDDocument d) {}
    public void OnSelecting(IDDocument d) {}
    public void OnAddChild(IDDocument d, IDCollection pColl, IDDocument NewChild) {}
    public void OnRemoveChild(IDDocument d, IDCollection pColl, IDDocument RemovedChild) {}
    public void OnBeginTrans(IDDocument d) {}
    public void OnEndTrans(IDDocument d) {}
    /**
     * Skip is not set, so the default never asks to skip the load.
     */
    public void BeforeLoad(IDDocument d, IDVariant Skip) {}
    public void AfterLoad(IDDocument d, IDVariant AlreadyLoaded, IDArray CollLoaded) {}
    public void BeforeLoadCollection(IDDocument d, IDDocument Parent, IDCollection Coll, IDVariant Skip) {}
    /**
     * bError and bSkip stay as passed, so the default reports no validation error and skips
     * nothing.
     */
    public void OnValidate(IDDocument d, IDVariant Reason, IDVariant bError, IDVariant bSkip) {}
    /**
     * bSkip, bCancel and Phase are passed by holder; the default changes none of them.
     */
    public void BeforeSave(IDDocument d, IDVariant bSkip, IDVariant bCancel, IDVariant Phase) {}
    public void AfterSave(IDDocument d, IDVariant Cancel) {}
    /**
     * SQLQuery, QryType and AddWC arrive in holders that an override may rewrite; the default
     * leaves the query text as given.
     */
    public void OnSQLQuery(IDDocument d, IDVariant SQLQuery, IDVariant QryType, IDVariant AddWC) {}
	public void AfterSQLQuery(IDDocument d, IDVariant SQLQuery, IDVariant QryType, IDCachedRowSet RS, IDVariant Error) {}
    public void OnSaveXMLProp(IDDocument d, IDVariant IntPropName, IDVariant ExtPropName, IDVariant Value, IDVariant UseElem) {}
    public void OnSaveXMLObj(IDDocument d, IDVariant IntObjName, IDVariant ExtObjName) {}
    public void OnLoadXMLProp(IDDocument d, IDVariant IntPropName, IDVariant ExtPropName, IDVariant Value, IDVariant UseElem, IDVariant Cancel) {}
    public void OnLoadXMLObj(IDDocument d, IDVariant IntObjName, IDVariant ExtObjName, IDVariant Cancel) {}
    /**
     * The name, icon and tooltip hooks get the calling collection, form and frame so an override
     * can vary its answer by context.
     */
    public void OnGetName(IDDocument d, IDVariant Name, IDVariant NameType, IDCollection CallerCollection, IDVariant CallerForm, IDVariant CallerFrame) {}
    public void OnGetIcon(IDDocument d, IDVariant Icon, IDVariant IconType, IDCollection CallerCollection, IDVariant CallerForm, IDVariant CallerFrame) {}
    public void OnGetTooltip(IDDocument d, IDVariant Tooltip, IDVariant TipType, IDCollection CallerCollection, IDVariant CallerForm, IDVariant CallerFrame) {}
    public void OnClick(IDDocument d) {}
    public void OnExpand(IDDocument d) {}
    public void OnMayHaveChildren(IDDocument d, IDVariant HasChildren) {}
    public void BeforeLookup(IDDocument d, IDVariant bSkip, IDVariant bCancel) {}
    public void AfterLookup(IDDocument d) {}
    public void OnGetValueSource(IDDocument d, IDCachedRowSet RS, IDVariant bSkip) {}
    public void OnGetLKE(IDDocument d, IDCachedRowSet RS, IDVariant ntry, IDVariant nullv, IDVariant bSkip, IDVariant bCancel, IDDocument CallerDoc) {}
    public void OnDrop(IDDocument d, IDDocument SrcDoc, IDVariant shiftKey, IDVariant altKey, IDVariant controlKey, IDVariant bCancel) {}
    public void OnInit(IDDocument d) {}
    public void OnClear(IDDocument d) {}
    /**
     * mdp is a property descriptor an override can fill to define a named property; the default
     * leaves it unchanged.
     */
    public void OnGetNamedPropertyDefinition(IDDocument d, IDVariant NamedProp, DOMDProp mdp) {}
    public void OnGetNamedPropertyValue(IDDocument d, IDVariant NamedProp, IDVariant ris) {}
    public void OnSetNamedPropertyValue(IDDocument d, IDVariant NamedProp, IDVariant NewValue) {}
    public void OnDuplicate(IDDocument d, IDDocument SrcDoc) {}
    public void OnMissingDocument(IDDocument d, IDVariant position, IDCollection c) {}
    public void OnGetDNA(IDVariant DNA) {}
	public void OnShow(IDDocument d, IDVariant ClassName) {}
	public void OnResyncClient(IDDocument d, IDCollection dColl, IDVariant ClientDomain, IDVariant LastSync, IDVariant bSkip, IDVariant dDocNumber) {}
	public void OnChange(IDDocument d) {}
	/**
	 * Cancel is not set here, so the default lets every Web API call through.
	 */
	public void OnWebAPI (IDDocument d, IDVariant Cancel) {}
	public void OnWebAPIResponse (IDDocument d, IDVariant StatusCode, IDVariant Content, IDVariant MimeType) {}
    public void GetSchemaName(IDDocument d, IDVariant SchemaName) {}
}
