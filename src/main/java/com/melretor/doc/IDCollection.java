/*
 * Keeps an ordered list of IDDocument objects in iColl, with an optional filtered copy in UILookup
 * and a cursor over them. Deleted and hidden documents are filtered out according to ShowDel and
 * ShowHid. In normal mode the Move/IsEof/GetAt methods walk iColl with iCur (raw slot) and iPos
 * (visible ordinal), skipping filtered slots. In UI mode they walk UILookup with UIPos instead.
 * Add and RemoveAt keep iCount and the view in step, move ownership (parent collection and parent
 * document) and notify the parent. When a DocumentProvider is set, null slots are placeholders
 * that GetAt asks the provider to fill. Bulk operations (validate, save, restore, XML) loop over
 * every non-null document.
 */
package com.melretor.doc;

import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLNode;
import com.melretor.is.WebApiSerializable;
import com.melretor.is.WebEntryPoint;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

public class IDCollection implements Serializable, WebApiSerializable { // MetaCollection
	/**
	 * Holds every document, including deleted, hidden and null placeholders; the public API
	 * addresses it with 1-based positions.
	 */
	ArrayList iColl = new ArrayList(); // Collection di IDDocument
	/**
	 * Filtered view holding only visible documents; set_UIBound creates it empty and
	 * set_UIMode(true) rebuilds it.
	 */
	ArrayList UILookup = null;

	int UIPos = 0;
	/**
	 * Visible ordinal of the cursor; it can differ from iCur when filtered slots precede it.
	 */
	int iPos = 0; // N.Riga UI / AbsolutePosition
	/**
	 * 1-based raw index into iColl; RemoveAt() and SetAt act on this slot.
	 */
	int iCur = 0; // N.Riga Array
	boolean ShowDel = false; // Filtro Cancellati / Cancellati
	public boolean ShowHid = true; // Filtro Nascosti / Nascosti

	/**
	 * Number of iColl entries that pass DocVisible; Count returns it only outside UI mode.
	 */
	int iCount = 0;
	boolean iUIMode = false; // Usa la vista "filtrata"

	/**
	 * Value of iUpdCount when UILookup was last rebuilt; starting at -1 makes the first
	 * set_UIMode(true) rebuild.
	 */
	int UILastUpd = -1;

	/**
	 * Sort entries fill from the front and the first zero ends the list; ChangeDoc matches entries
	 * by absolute value.
	 */
	public int SortCriteria[] = new int[16];

	IDDocument iParent = null;
	Object iMainFrm = null;
	Object iIMDB = null;
	boolean iUIBound = false;
	/**
	 * Bumped on each change; when it differs from UILastUpd, the next set_UIMode(true) rebuilds
	 * UILookup.
	 */
	int iUpdCount = 0;
	boolean iLoaded = false;
	boolean iVisible = false;
	boolean bUpdateSort = false;
	boolean bSemMod = false;
	int Index = 0;

	public int MaxRows = 0;
	public boolean HasMoreElements = false;
	public boolean LiveSort = false;

	public Object UIPanel = null;

	/**
	 * When set, null slots count as visible and GetAt asks it for the missing document.
	 */
	private IDDocument DocumentProvider = null;
	public IDMap ODataLoadInfo = null;

	/**
	 * Grows iColl with null placeholders up to n and never shrinks it; -1 skips growth. Each
	 * placeholder raises iCount only when UILookup exists or a provider is known, matching
	 * DocVisible(null). For example, Size 3, n 5 and dp given add two nulls and raise iCount by 2.
	 * dp is stored only after the loop, so the loop checks it directly.
	 */
	public void SetSize(int n, IDDocument dp) {
		if (n != -1) {
			EnsureCapacity(n);
			while (Size() < n) {
				iColl.add(null);
				if (UILookup != null) {
					UILookup.add(null);
					iCount++;
				} else if (dp != null || DocumentProvider != null) {
					iCount++;
				}
			}
		}
		if (dp != null) {
			DocumentProvider = dp;
		}
	}

	/**
	 * pos is 1-based. The provider may fill the slot itself; if it is still empty, the service
	 * connector is asked with the 0-based index.
	 */
	public void GetMissingDoc(int pos) {
		if (DocumentProvider != null) {
			DocumentProvider.OnMissingDocument(new IDVariant(pos), this);
			if (iColl.get(pos - 1) == null && DocumentProvider.GetServiceConnector() != null) {
				DocumentProvider.GetServiceConnector().GetMissingDoc(DocumentProvider, this, pos - 1);
			}
		}
	}

	/**
	 * Reads by 1-based position without moving the cursor, fetching missing documents or checking
	 * visibility; out of range gives null.
	 */
	public IDDocument GetDirect(int npos) {
		if (UIMode()) {
			if (npos < 1 || npos > UILookup.size())
				return null;
			return (IDDocument)UILookup.get(npos - 1);
		} else {
			if (npos < 1 || npos > iColl.size())
				return null;
			return (IDDocument)iColl.get(npos - 1);
		}
	}

	public void SetDirect(int npos, IDDocument doc) {
		if (UIMode()) {
			if (npos < 1 || npos > UILookup.size())
				return;
			UILookup.set(npos - 1, doc);

			// Sincronizzazione operazione su UI con iColl
			int nl = npos;
			// When the view and iColl differ in size, npos is mapped to the slot of the npos-th
			// visible document. For example, iColl [A, B(deleted), C] and view [A, C] with npos 2
			// give nl 3, so iColl[2] is replaced.
			if (UILookup.size() != iColl.size()) {
				for (int i = 0; i < iColl.size(); i++) {
					if (DocVisible((IDDocument)iColl.get(i))) {
						if (--nl == 0) {
							nl = i + 1; // Posizione 1-based in iColl del documento visibile
							break;
						}
					}
				}
			}
			iColl.set(nl - 1, doc);
			iUpdCount++;
			// Moves UILastUpd by the same step as iUpdCount, so whether set_UIMode(true) rebuilds
			// the view stays as it was.
			UILastUpd++; // Forza aggiornamento per UIMode
		} else {
			if (npos >= 1 && npos <= iColl.size())
				iColl.set(npos - 1, doc);
			iUpdCount++;
		}
		// The document is claimed only when no collection owns it yet.
		if (doc.ParentCollection() == null)
			doc.set_ParentCollection(this);
	}

	public int UpdateCount() {
		return iUpdCount;
	}

	public boolean UIBound() {
		return iUIBound;
	}

	/**
	 * Propagates the flag to every non-null document and replaces UILookup with a new empty list.
	 * That list stays empty until set_UIMode(true) rebuilds it, which happens only when iUpdCount
	 * differs from UILastUpd.
	 */
	public void set_UIBound(boolean b) {
		if (b != iUIBound) {
			iUIBound = b;
			ListIterator i = iColl.listIterator();
			while (i.hasNext()) {
				IDDocument d = (IDDocument)i.next();
				if (d != null) {
					d.set_UIBound(b);
				}
			}
			UILookup = new ArrayList(iColl.size());
		}
	}

	public void set_UIMode(boolean b) {
		iUIMode = b;
		// A rebuild happens only if something changed since the last one; passing false only
		// switches the mode and keeps the view.
		if (b && UILastUpd != iUpdCount) { // building UILookup
			// backup show del/hid flags and disable them
			UILastUpd = iUpdCount;
			// Both filters are forced off, so the view keeps only non-deleted, non-hidden
			// documents whatever the user flags are; they are restored after the loop.
			boolean oShowDel = ShowDel;
			ShowDel = false;
			boolean oShowHid = ShowHid;
			ShowHid = false;
			// rebuild with only the visible documents
			UILookup.clear();
			for (int i = 0; i < iColl.size(); i++) {
				if (DocVisible((IDDocument)iColl.get(i))) {
					UILookup.add(iColl.get(i));
				}
			}
			// set orig del/hid flags
			ShowDel = oShowDel;
			ShowHid = oShowHid;
		}
	}

	public boolean UIMode() {
		return iUIMode;
	}

	public boolean Loaded() {
		return iLoaded;
	}

	public void set_Loaded(boolean b) {
		iLoaded = b;
	}

	public boolean Visible() {
		return iVisible;
	}

	public void set_Visible(boolean b) {
		if (iVisible != b) {
			iVisible = b;
			UISetModified();
		}
	}

	public IDDocument Parent() {
		return iParent;
	}

	public void set_Parent(IDDocument np) {
		iParent = np;
	}

	public Object MainFrm() {
		return iMainFrm;
	}

	public void set_MainFrm(Object np) {
		iMainFrm = np;
	}

	public Object IMDB() {
		return iIMDB;
	}

	public void set_imdb(Object np) {
		iIMDB = np;
	}

	/**
	 * Returns a new snapshot list; with a provider, null placeholders are left out, otherwise
	 * every entry is copied, deleted and hidden ones included.
	 */
	public LinkedList GetCollection() {
		if (DocumentProvider != null) {
			LinkedList nc = new LinkedList();
			for (int i = 0; i < iColl.size(); i++) {
				if (iColl.get(i) != null) {
					nc.add(iColl.get(i));
				}
			}
			return nc;
		} else {
			LinkedList nc = new LinkedList(iColl);
			return nc;
		}
	}

	public void EnsureCapacity(int nel) {
		iColl.ensureCapacity(nel);
	}

	/**
	 * Walks with the cursor methods so the filter and UI mode apply, then restores all three
	 * cursor fields so a caller's position is kept.
	 */
	public LinkedList GetLoopCollection() { // Restituisce la lista dei documenti "visibili"
		LinkedList nc = new LinkedList(); // che uso per il loop
		int oPos = iPos;
		int oCur = iCur;
		int oUIPos = UIPos;
		MoveFirst();
		while (IsEof() == false) {
			nc.add(GetAt());
			MoveNext();
		}
		iPos = oPos;
		iCur = oCur;
		UIPos = oUIPos;
		return nc;
	}

	public void Add(IDDocument v) throws Exception {
		Add(v, null);
	}

	public void Add(IDDocument v, IDDocument RefDoc) throws Exception {
		Add(v, RefDoc /* ref doc */, true/* after */);
	}

	public void Add(IDDocument v, IDDocument RefDoc /* ref doc */, boolean After) throws Exception {
		Add(v, RefDoc /* ref doc */, After, true/* Ownership */);
	}

	public void Add(IDDocument v, IDDocument RefDoc, boolean After, boolean TakeOwnerShip)
		throws Exception {
		// When v already belongs here, it is removed from its current slot with parent events
		// frozen. Ownership handling is then turned off, so no lock is taken and no transfer is
		// done below. Find leaves the cursor on v, which is why RemoveAt() drops the right slot.
		if (TakeOwnerShip && v.ParentCollection() == this) {
			// Riposiziono nella stessa collezione
			TakeOwnerShip = false;
			if (v.ParentCollection().Find(v)) {
				boolean oldFreeze = false;
				if (v.Parent() != null) {
					oldFreeze = v.Parent().FreezeEvents();
					v.Parent().set_FreezeEvents(true);
				}
				v.ParentCollection().RemoveAt();
				v.set_ParentCollection(this);
				if (v.Parent() != null) {
					v.Parent().set_FreezeEvents(oldFreeze);
				}
			}
		}
		// A lock on the parent is needed only when taking ownership while events are not frozen;
		// failure throws, with the lock message appended.
		if (TakeOwnerShip && Parent() != null && Parent().FreezeEvents() == false) {
			IDVariant s = new IDVariant();
			if (!Parent().GetLock(9999, "", s)) {
				Exception e =
					new Exception("ERR -100201 [ " + Parent() + "] " + s); //$NON-NLS-1$//$NON-NLS-2$
				throw e;
			}
		}
		if (RefDoc != null) {
			// A RefDoc that is not found makes v go to the end; the view places v relative to
			// RefDoc's own position in the view.
			int pos = iColl.indexOf(RefDoc);
			if (pos == -1)
				iColl.add(v);
			else if (After)
				iColl.add(pos + 1, v);
			else
				iColl.add(pos, v);
			if (UIMode() && DocVisible(v)) {
				pos = UILookup.indexOf(RefDoc);
				if (pos == -1)
					UILookup.add(v);
				else if (After)
					UILookup.add(pos + 1, v);
				else
					UILookup.add(pos, v);
			}
		} else {
			if (After)
				iColl.add(v);
			else
				iColl.add(0, v);
			if (UIMode() && DocVisible(v)) {
				if (After)
					UILookup.add(v);
				else
					UILookup.add(0, v);
			}
		}

		if (iMainFrm != null) {
			v.SetMainFrm(iMainFrm, iIMDB);
		}
		if (UIBound()) {
			v.set_UIBound(true);
		}
		// Only visible documents raise iCount; bUpdateSort lets UISetModified re-sort when live
		// sort is on.
		if (DocVisible(v)) {
			iCount++;
			bUpdateSort = true;
			UISetModified();
		}
		if (TakeOwnerShip) {
			// Find moves the old collection's cursor onto v, so its RemoveAt() detaches v from
			// there before this collection claims it.
			if (v.ParentCollection() != null && v.ParentCollection().Find(v))
				v.ParentCollection().RemoveAt();
			v.set_ParentCollection(this);
			if (iParent != null) {
				v.set_Parent(iParent);
				if (iParent.FreezeEvents() == false) {
					iParent.OnAddChild(this, v); // this=CollFld
				}
				v.ChangingParent(); // Serve per far vedere è una modifica alla collezione
			}
			if (v.OldParent() == null) {
				v.set_OldParentCollection(null);
			}
			v.MarkAsChanged();
		}
	}

	public void AddAll(IDCollection src) throws Exception {
		AddAll(src, false);
	}

	/**
	 * With flMove true each document is taken over and removed from src; with false only
	 * references are added and ownership stays. The snapshot from GetLoopCollection keeps
	 * iteration steady while src shrinks.
	 */
	public void AddAll(IDCollection src, boolean flMove) throws Exception {
		ListIterator i = src.GetLoopCollection().listIterator();
		while (i.hasNext()) {
			IDDocument doc = (IDDocument)i.next();
			Add(doc, null, true, flMove /* ? Move : Copy */);
		}
	}

	public void RemoveLast() {
		if (iColl.size() > 0)
			RemoveAt(iColl.size());
	}

	public void RemoveAt() {
		// Removes the raw slot under the cursor, for example the one Find just matched.
		RemoveAt(iCur);
	}

	public void RemoveAt(int pos) { // Rimuove passando posizione ABSOLUTE (1-based)
		// pos is an absolute 1-based index into iColl, not a visible ordinal.
		if (pos <= 0 || pos > iColl.size())
			return;
		IDDocument v = (IDDocument)iColl.get(pos - 1);
		if (DocVisible(v)) {
			iCount--;
			UISetModified();
		}
		iColl.remove(pos - 1);
		// After removal the next document occupies the cursor's slot; if it is filtered, the
		// cursor moves forward.
		if (iCur == pos && pos <= iColl.size() && !DocVisible((IDDocument)iColl.get(pos - 1)))
			SkipFiltered(1);
		if (v.ParentCollection() == this) {
			v.set_ParentCollection(null);
		}
		// The parent is notified only when events are not frozen and v's parent is this
		// collection's parent.
		if (v.Parent() != null && v.Parent().FreezeEvents() == false && Parent() == v.Parent()) {
			v.Parent().OnRemoveChild(this, v);
			v.Parent().MarkAsChanged();
		}
	}

	public boolean Remove(IDDocument doc) {
		int oCur = iCur;
		boolean found = false;
		// Scans raw slots by identity, hidden and deleted included, and restores iCur afterwards.
		for (iCur = 1; iCur <= iColl.size(); iCur++) { // 1-based come GetAt
			IDDocument d = (IDDocument)iColl.get(iCur - 1);
			if (d == doc) {
				RemoveAt();
				found = true;
				break;
			}
		}
		iCur = oCur;
		return found;
	}

	public void Clear() {
		// iCur and UILookup are left as they are; only the counts and the other two cursors are
		// reset.
		iColl.clear();
		iCount = 0;
		iPos = 0;
		UIPos = 0;
		iLoaded = false;
		UISetModified();
	}

	public int Count() {
		if (iUIMode)
			return UILookup.size();
		else
			return iCount;
	}

	public int Size() {
		return iColl.size();
	}

	public void MoveFirst() {
		if (iUIMode)
			UIPos = 1;
		else {
			// iPos stays 1 while SkipFiltered may move iCur past filtered slots at the front.
			iPos = 1;
			iCur = 1;
			UIPos = 1;
			SkipFiltered(1);
		}
	}

	public void MoveNext() {
		if (iUIMode)
			UIPos++;
		else {
			iPos++;
			iCur++;
			SkipFiltered(1);
		}
	}

	public void MovePrev() {
		if (iUIMode)
			UIPos--;
		else {
			iPos--;
			iCur--;
			SkipFiltered(-1);
		}
	}

	public void MoveLast() {
		if (iUIMode)
			UIPos = UILookup.size();
		else {
			// iPos becomes the visible count while iCur starts at the last slot and steps back to
			// a visible one.
			iPos = iCount;
			iCur = iColl.size();
			SkipFiltered(-1);
		}
	}

	public boolean IsEof() {
		if (iUIMode)
			return UIPos > UILookup.size();
		else
			return (iPos > iCount) || (iCur > iColl.size());
	}

	public int AbsolutePosition() {
		if (iUIMode)
			return UIPos;
		else
			return iPos;
	}

	public void set_AbsolutePosition(int p) {
		if (iUIMode) {
			UIPos = p;
		} else {
			// Outside UI mode this walks from the start, so cost grows with p; a p beyond the
			// count ends at EOF.
			MoveFirst();
			while (iPos < p && !IsEof())
				MoveNext();
		}
	}

	public IDDocument GetAt() {
		if (iUIMode) {
			if (UIPos < 1 || UIPos > UILookup.size())
				return null;
			IDDocument d = (IDDocument)UILookup.get(UIPos - 1);
			// The slot is read again because the provider may have filled it during GetMissingDoc.
			if (d == null) {
				GetMissingDoc(UIPos);
			}
			d = (IDDocument)UILookup.get(UIPos - 1);
			return d;
		} else {
			if (iCur < 1 || iCur > iColl.size())
				return null;
			IDDocument d = (IDDocument)iColl.get(iCur - 1);
			if (d == null) {
				GetMissingDoc(iCur);
			}
			d = (IDDocument)iColl.get(iCur - 1);
			// Outside UI mode a filtered document reads as null; the view needs no such check.
			if (DocVisible(d) == false)
				return null;
			return d;
		}
	}

	public void SetAt(IDDocument n) {
		if (iCur >= 1 && iCur <= iColl.size()) {
			iColl.set(iCur - 1, n);
			if (UIBound())
				n.set_UIBound(true);
			if (n.ParentCollection() == null)
				n.set_ParentCollection(this);
			if (n.Parent() == null && iParent != null) {
				n.set_Parent(iParent);
				n.ChangingParent(); // Serve per far vedere è una modifica alla collezione
			}
			if (UIMode()) {
				// Bumping iUpdCount makes it differ from UILastUpd, so set_UIMode(true) rebuilds
				// the view.
				iUpdCount++;
				set_UIMode(true); // ricostruisce uilookup
			}
			if (DocVisible(n)) {
				bUpdateSort = true;
				UISetModified();
			}
		}
	}

	public void DeleteAt() {
		// Marks the document as deleted without removing it; PurgeDeleted removes it later.
		IDDocument d = GetAt();
		if (d != null && !d.Deleted()) {
			boolean b = DocVisible(d);
			d.set_Deleted(true);
			if (b && !DocVisible(d)) { // il documento non e' piu' visibile
				UISetModified();
				// Once the document is hidden by the filter, the cursor moves to the next visible
				// one.
				SkipFiltered(1);
			}
		}
	}

	public boolean ShowHidden() {
		return ShowHid;
	}

	public boolean ShowDeleted() {
		return ShowDel;
	}

	public void set_ShowDeleted(boolean b) {
		if (ShowDel != b) {
			ShowDel = b;
			// Recount refreshes iCount and iPos; the UI is refreshed only if the visible count
			// changed.
			if (Recount())
				UISetModified();
		}
	}

	public void set_ShowHidden(boolean b) {
		if (ShowHid != b) {
			ShowHid = b;
			if (Recount())
				UISetModified();
		}
	}

	void SkipFiltered(int incr) {
		// With both flags on everything is visible, so no scan is needed.
		if (ShowDel && ShowHid) {
			return;
		}
		// Only iCur moves, so iPos keeps the visible ordinal. For example, without a provider,
		// [X(deleted), A] with ShowDel off moves iCur from 1 to 2 while iPos stays 1.
		while (incr > 0 ? iCur <= iColl.size() : iCur >= 1) {
			IDDocument d = GetAt();
			if (DocVisible(d)) {
				break;
			}
			iCur += incr;
		}
	}

	/**
	 * Rebuilds iColl without deleted documents, detaching each one it still owns and notifying the
	 * parent; null placeholders are kept.
	 */
	public void PurgeDeleted() {
		ArrayList c = new ArrayList(iColl.size());
		ListIterator i = iColl.listIterator();
		boolean toMod = false;
		int vis = 0;
		while (i.hasNext()) {
			IDDocument d = (IDDocument)i.next();
			if (d != null && d.Deleted() == true) {
				if (d.ParentCollection() == this)
					d.set_ParentCollection(null); // else lo ha già ceduto
				if (d.Parent() != null && d.Parent().FreezeEvents() == false
					&& Parent() == d.Parent()) {
					d.Parent().OnRemoveChild(this, d);
				}
				toMod = true;
			} else {
				c.add(d);
				if (DocVisible(d))
					vis++;
			}
		}
		// The cursor fields and UILookup are not adjusted to the new list.
		iColl = c;
		// iCount becomes the number of kept documents that pass the current filter.
		iCount = vis;
		if (toMod)
			UISetModified();
	}

	public void ClearSort() {
		for (int i = 0; i < SortCriteria.length; i++)
			SortCriteria[i] = 0;
	}

	/**
	 * Appends to the first free slot; once all 16 are used, further criteria are ignored.
	 */
	public void SortBy(int pn) {
		for (int i = 0; i < SortCriteria.length; i++) {
			if (SortCriteria[i] == 0) {
				SortCriteria[i] = pn;
				break;
			}
		}
	}

	public int GetSortCriteria(int idx) {
		// idx is 1-based; out of range returns 0, the same as an unused slot.
		if (idx > 0 && idx <= SortCriteria.length)
			return SortCriteria[idx - 1];
		return 0;
	}

	public void EnableSort() {
		if (SortCriteria[0] != 0) {
			// Only iColl is sorted; the view catches up when set_UIMode(true) rebuilds it.
			Collections.sort(iColl, new IDCollCompare(SortCriteria));
			bUpdateSort = false;
			UISetModified();
		}
	}

	/**
	 * Any non-null document counts, deleted or hidden ones included.
	 */
	public boolean IsModified() {
		ListIterator j;
		IDDocument d;
		j = iColl.listIterator();
		while (j.hasNext()) {
			d = (IDDocument)j.next();
			if (d != null && d.IsModified())
				return true;
		}
		return false;
	}

	public void SetOriginal() {
		ListIterator j;
		IDDocument d;
		j = iColl.listIterator();
		while (j.hasNext()) {
			d = (IDDocument)j.next();
			if (d != null)
				d.SetOriginal();
		}
	}

	public void LoadChildren(IDCollection coll, String ChildrenType, int ChildLevel) {
		ListIterator j;
		IDDocument d;
		j = iColl.listIterator();
		while (j.hasNext()) {
			d = (IDDocument)j.next();
			if (d != null) {
				d.LoadChildren(coll, ChildrenType, ChildLevel);
			}
		}
	}

	public void RestoreOriginal() {
		ListIterator j;
		IDDocument d;
		j = iColl.listIterator();
		while (j.hasNext()) {
			d = (IDDocument)j.next();
			if (d != null) {
				// Documents inserted since the original are marked deleted so the PurgeDeleted
				// call below drops them; all others are undeleted and restored.
				if (d.Inserted())
					d.set_Deleted(true);
				else
					d.set_Deleted(false);
				d.RestoreOriginal();
			}
		}
		bUpdateSort = true;
		PurgeDeleted();
	}

	public void ClearErrors() {
		ListIterator j;
		IDDocument d;
		j = iColl.listIterator();
		while (j.hasNext()) {
			d = (IDDocument)j.next();
			if (d != null)
				d.ClearErrors();
		}
	}

	public boolean Validate() {
		return Validate(0);
	}

	public boolean Validate(int Reason) {
		boolean ok = true;
		ListIterator j = iColl.listIterator();
		IDDocument d;
		boolean ok2;
		while (j.hasNext()) {
			d = (IDDocument)j.next();
			if (d != null && d.IsModified()) {
				d.ReconnectChildren(9999);
				ok2 = d.Validate(Reason, 9999, true);
				// The non-short-circuit & validates every modified document even after one fails.
				ok = ok & ok2;
			}
		}
		return ok;
	}

	public boolean SaveToDB() throws Exception {
		return SaveToDB(9999, true);
	}

	public boolean SaveToDB(int ChildLevel) throws Exception {
		return SaveToDB(ChildLevel, true);
	}

	public boolean SaveToDB(int ChildLevel, boolean Revalidate) throws Exception {
		boolean ok = true;
		ListIterator j = iColl.listIterator();
		IDDocument d;
		while (j.hasNext()) {
			d = (IDDocument)j.next();
			// Only modified documents are saved; an exception stops the loop and propagates.
			if (d != null && d.IsModified()) {
				boolean ok2 = d.SaveToDB(ChildLevel, Revalidate);
				ok = ok & ok2;
			}
		}
		return ok;
	}

	public String SaveToXML(IWebEntryPoint MainFrm) throws TransformerConfigurationException,
		ParserConfigurationException, IOException, TransformerException {
		return SaveToXML(MainFrm, true);
	}

	public String SaveToXML(IWebEntryPoint MainFrm, boolean SaveToFile)
		throws TransformerConfigurationException, ParserConfigurationException, IOException,
		TransformerException {
		return SaveToXML(MainFrm, SaveToFile, "");
	}

	public String SaveToXML(IWebEntryPoint MainFrm, boolean SaveToFile, String FileName)
		throws TransformerConfigurationException, ParserConfigurationException, IOException,
		TransformerException {
		return SaveToXML(MainFrm, SaveToFile, FileName, 9999);
	}

	public String SaveToXML(IWebEntryPoint MainFrm, boolean SaveToFile, String FileName,
		int ChildLevel) throws TransformerConfigurationException, ParserConfigurationException,
		IOException, TransformerException {
		return SaveToXML(MainFrm, SaveToFile, FileName, ChildLevel, 0);
	}

	public String SaveToXML(IWebEntryPoint MainFrm, boolean SaveToFile, String FileName,
		int ChildLevel, int Format) throws TransformerConfigurationException,
		ParserConfigurationException, IOException, TransformerException {
		return SaveToXML(MainFrm, SaveToFile, FileName, ChildLevel, Format, false);
	}

	public String SaveToXML(IWebEntryPoint MainFrm, boolean SaveToFile, String FileName,
		int ChildLevel, int Format, boolean CrossLanguage)
		throws TransformerConfigurationException, ParserConfigurationException, IOException,
		TransformerException {
		return SaveToXML(MainFrm, SaveToFile, FileName, ChildLevel, Format, CrossLanguage, false);
	}

	public String SaveToXML(IWebEntryPoint MainFrm, boolean SaveToFile, String FileName,
		int ChildLevel, int Format, boolean CrossLanguage, boolean SaveNulls)
		throws TransformerConfigurationException, ParserConfigurationException, IOException,
		TransformerException {
		// The given entry point and its IMDB are adopted only if none is set yet.
		if (MainFrm() == null) {
			set_MainFrm(MainFrm);
			set_imdb(MainFrm.getIMDB());
		}
		return MDOInit.SaveCollectionToXML(null, this, SaveToFile, FileName, ChildLevel, Format,
			CrossLanguage, SaveNulls);
	}

	public boolean LoadFromXML(IWebEntryPoint MainFrm, String FileOrXml) {
		return LoadFromXML(MainFrm, FileOrXml, true);
	}

	public boolean LoadFromXML(IWebEntryPoint MainFrm, String FileOrXml, boolean LoadFromFile) {
		return LoadFromXML(MainFrm, FileOrXml, LoadFromFile, 0);
	}

	public boolean LoadFromXML(IWebEntryPoint MainFrm, String FileOrXml, boolean LoadFromFile,
		int Format) {
		return LoadFromXML(MainFrm, FileOrXml, LoadFromFile, Format, false);
	}

	public boolean LoadFromXML(IWebEntryPoint MainFrm, String FileOrXml, boolean LoadFromFile,
		int Format, boolean CrossLanguage) {
		// The same adoption rule as SaveToXML applies before delegating to MDOInit.
		if (MainFrm() == null) {
			set_MainFrm(MainFrm);
			set_imdb(MainFrm.getIMDB());
		}
		return MDOInit.LoadCollectionFromXML(MainFrm, this, FileOrXml, LoadFromFile, Format,
			CrossLanguage);
	}

	// Metodo lento
	public boolean Find(IDDocument Doc) {
		// Compares by identity over the filtered walk and leaves the cursor on the match, which
		// Add relies on; when nothing matches, the cursor ends at EOF.
		MoveFirst();
		while (!IsEof()) {
			IDDocument d = GetAt();
			if (d == Doc) {
				return true;
			}
			MoveNext();
		}
		return false;
	}

	// Metodo lento
	public int FindIndex(IDDocument Doc) {
		// Returns the 1-based ordinal among iterated documents, 0 when absent; for example, a
		// match on the third step returns 3.
		int i = 1;
		MoveFirst();
		while (!IsEof()) {
			IDDocument d = GetAt();
			if (d == Doc) {
				return i;
			}
			i++;
			MoveNext();
		}
		return 0;
	}

	void UISetModified() {
		// Does nothing unless UI-bound. A pending live sort runs with its exceptions ignored, and
		// iUpdCount is bumped so the view is rebuilt later.
		if (iUIBound) {
			if (LiveSort && SortCriteria[0] != 0 && bUpdateSort) {
				bSemMod = true;
				try {
					EnableSort();
				} catch (Exception e) {
				}
				bSemMod = false;
			}
			iUpdCount++;
			if (iParent != null) {
				iParent.RefreshUI();
			} else {
				if (iMainFrm != null && iMainFrm instanceof WebEntryPoint) {
					((WebEntryPoint)iMainFrm).set_RefreshUI(true);
				}
			}
		}
	}

	/**
	 * Counts visible documents and sets iPos to how many of them lie in the first iCur slots. For
	 * example, [A, B(deleted), C] with iCur 3 and ShowDel off gives iPos 2 and count 2. Returns
	 * true only if iCount changed.
	 */
	public boolean Recount() {
		ListIterator j = iColl.listIterator();
		int c = 0, i = 0;
		while (j.hasNext()) {
			IDDocument d = (IDDocument)j.next();
			if (DocVisible(d))
				c++;
			if (i < iCur)
				iPos = c;
			i++;
		}
		if (c != iCount) {
			iCount = c;
			return true;
		}
		return false;
	}

	public void ChangeStatus(IDDocument Doc) {
		// With both filters off a status change cannot alter visibility, so no recount is done.
		if (!ShowDeleted() || !ShowHidden()) {
			if (Recount()) {
				UISetModified();
			}
		}
	}

	public void ChangeDoc(IDDocument doc, int PropIdx) {
		// Entries after the first zero are ignored; a match by absolute value marks the sort as
		// pending.
		for (int i = 0; i < SortCriteria.length; i++) {
			if (SortCriteria[i] == 0)
				break;
			if (Math.abs(SortCriteria[i]) == PropIdx) {
				bUpdateSort = true;
				UISetModified();
				break;
			}
		}
	}

	public boolean DocVisible(IDDocument d) {
		return DocVisible(d, false);
	}

	public boolean DocVisible(IDDocument d, boolean CheckUI) {
		// A null placeholder counts as visible only when a provider can load it.
		if (d == null) {
			return DocumentProvider != null;
		}
		if (CheckUI) {
			// ShowHid applies only when not UI-bound, so a bound UI hides hidden documents
			// whatever that flag is.
			return (ShowDel || d.Deleted() == false)
				&& (ShowHid && !UIBound() || d.Hidden() == false);
		}
		return (ShowDel || d.Deleted() == false) && (ShowHid || d.Hidden() == false);
	}

	/**
	 * Zero is ignored; otherwise the count changes and a refresh with a pending sort follows.
	 */
	public void ChangeCount(int increment) {
		if (increment != 0) {
			iCount += increment;
			bUpdateSort = true;
			UISetModified();
		}
	}

	/**
	 * Returns the first failure found in raw order, searching each document's own children through
	 * its GetFailedDoc.
	 */
	public IDDocument GetFailedDoc() {
		ListIterator j;
		IDDocument d;
		j = iColl.listIterator();
		while (j.hasNext()) {
			d = (IDDocument)j.next();
			if (d != null) {
				IDDocument lfc = d.GetFailedDoc();
				if (lfc != null)
					return lfc;

			}
		}
		return null;
	}

	/**
	 * Matches are added without taking ownership, so they keep their own collection; this
	 * collection's cursor ends at EOF.
	 */
	public IDCollection FindDocs(IDDocument Doc) throws Exception {
		IDCollection c = new IDCollection();
		MoveFirst();
		while (!IsEof()) {
			IDDocument d = GetAt();
			if (d != null && d.Matchs(Doc)) {
				c.Add(d, null, true, false);
			}
			MoveNext();
		}
		return c;
	}

	// Metodo lento
	public int FindDoc(IDDocument Doc) {
		// Returns the 1-based ordinal of the first match, or 0 when nothing matches.
		int i = 1;
		MoveFirst();
		while (!IsEof()) {
			IDDocument d = GetAt();
			if (d != null && d.Matchs(Doc)) {
				return i;
			}
			i++;
			MoveNext();
		}
		return 0;
	}

	public void FilterDocs(IDDocument Doc, boolean flUseQBE) {
		// An empty filter unhides every document; otherwise non-matching documents are hidden.
		// Null slots are skipped.
		boolean emptyFilter = Doc.IsEmpty();
		ListIterator j = iColl.listIterator();
		IDDocument d;
		while (j.hasNext()) {
			d = (IDDocument)j.next();
			if (d != null) {
				if (emptyFilter) {
					d.set_Hidden(false);
				} else {
					d.set_Hidden(!d.Matchs(Doc, flUseQBE));
				}
			}
		}
	}

	public String getDebugInfo(int detailLevel, String extra) {
		StringBuffer sb = new StringBuffer();
		sb.append("<idcollection size=\"" + Size() + "\" count=\"" + Count() + "\" >");
		// Level 1 appends every non-null document at its own level 0.
		if (detailLevel == 1) {
			ListIterator j = iColl.listIterator();
			IDDocument d;
			while (j.hasNext()) {
				d = (IDDocument)j.next();
				if (d != null) {
					sb.append(d.getDebugInfo(0, ""));
				}
			}
		}
		sb.append("</idcollection>");
		return sb.toString();
	}

	public IDDocument getDebugObject(int index) {
		// Takes a 1-based raw index; out of range returns null through the caught exception.
		try {
			return (IDDocument)iColl.get(index - 1); // 1 base
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean WebApi_LoadFromXML(IWebEntryPoint MainFrm, XMLNode xn) throws Exception {
		if (MainFrm() == null) {
			set_MainFrm(MainFrm);
			set_imdb(MainFrm.getIMDB());
		}
		// Passes MainFrm(), which may be an entry point adopted earlier rather than the argument.
		return MDOInit.LoadCollXMLNode(MainFrm(), this, xn.GetNode(), true);
	}

	@Override
	public String WebApi_SaveToXML(IWebEntryPoint MainFrm, int Format, int ChildLevel)
		throws Exception {
		if (MainFrm() == null) {
			set_MainFrm(MainFrm);
			set_imdb(MainFrm.getIMDB());
		}

		// Always returns the XML string without writing a file.
		return MDOInit.SaveCollectionToXML(null, this, false, "", ChildLevel, Format, true);
	}

}
