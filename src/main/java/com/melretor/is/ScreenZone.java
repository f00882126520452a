/*
 * Tracks one dock zone of a WebEntryPoint and reports its layout to the client as XML. Membership
 * is not stored here: a form belongs to the zone whose position equals its DockType in the entry
 * point's StackForm. Each setter stores a value and flags its property index, and
 * RD3RenderDifferences writes every property in a full tree or only the flagged ones, then resets
 * the flags. AddForm and ActivateNextForm move forms between zones and keep the selected form
 * index current.
 */
package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDVariant;
import com.melretor.XMLNode;

import java.io.Serializable;
import java.util.ListIterator;

/**
 * This defines a screen zone, a place where the main form definition windows can dock
 */
public class ScreenZone implements Serializable {


    /**
     * iSelectedForm is -2 for no selection, and -1 in zones with a mobile menu; the sizes and
     * modes start at the defaults that SetRD3Property leaves out of full trees.
     */
    int Index, iPosition, iTabVisibility = 2, iZoneState = 0,
            iSelectedForm = -2, iZoneSize = 240, iVerticalBehaviour = 2,
            iTabPosition, iSwipeMode = 2;
    boolean iShowPin = true, iHasMobileMenu = false;
    public WebEntryPoint MainFrm;

    private boolean RD3Changed = false;            // Has RD3 changed
    /**
     * One flag per property index 0 to 9 handled by SetRD3Property, while RD3Changed says whether
     * any is set.
     */
    private BitArray RD3PropChg = new BitArray(10);    // List of RD3 property changed

    // Creates a screen zone of the given entry point
    public ScreenZone(WebEntryPoint p, int idx, int pos, int tabPos) {
        MainFrm = p;
        Index = idx;
        // Going through the setters flags indexes 0 and 7, so a new zone sends its position and
        // tab position in the next incremental render.
        set_Position(pos);
        set_TabPosition(tabPos);
        // The mobile adjustments below assign fields without flagging them, so they reach the
        // client in full trees or after a setter touches them; for example MenuType 5 with
        // position 2 gives a mobile menu and a selected form of -1.
        if (MainFrm.IsMobile()) {
            iZoneSize = -10;
            if ((MainFrm.MenuType == 1 || MainFrm.MenuType == 5) &&
                    iPosition == 2)
                iHasMobileMenu = true;
            if ((MainFrm.MenuType == 2 || MainFrm.MenuType == 6) &&
                    iPosition == 3)
                iHasMobileMenu = true;
            if (iHasMobileMenu) {
                iSelectedForm = -1;
                iVerticalBehaviour = 2;
            }
            if (iPosition == 4 || iPosition == 5)
                iVerticalBehaviour = 3;
        }
    }

    public int Position() {
        return iPosition;
    }

    public void set_Position(int pos) {
        iPosition = pos;
        RD3Change(0);
    }

    public int TabVisibility() {
        return iTabVisibility;
    }

    public void set_TabVisibility(int vis) {
        iTabVisibility = vis;
        RD3Change(1);
    }

    public boolean ShowPin() {
        return iShowPin;
    }

    public void set_ShowPin(boolean show) {
        iShowPin = show;
        RD3Change(2);
    }

    public int ZoneState() {
        return iZoneState;
    }

    public void set_ZoneState(int state) {
        iZoneState = state;
        RD3Change(3);
    }

    public int SelectedForm() {
        return iSelectedForm;
    }

    public void set_SelectedForm(int frm) {
        iSelectedForm = frm;
        RD3Change(4);
        // Also set the form as active & subform & selected
        ListIterator li = MainFrm.StackForm.listIterator();
        while (li.hasNext()) {
            WebForm form = (WebForm) li.next();
            if (form.FormIdx == frm) {
                form.Form_Activate();
                form.SubForm_Activate();
                break;
            }
        }
    }

    public int ZoneSize() {
        return iZoneSize;
    }

    public void set_ZoneSize(int size) {
        iZoneSize = size;
        RD3Change(5);
    }

    public int VerticalBehaviour() {
        return iVerticalBehaviour;
    }

    public void set_VerticalBehaviour(int behave) {
        iVerticalBehaviour = behave;
        RD3Change(6);
    }

    public int TabPosition() {
        return iTabPosition;
    }

    public void set_TabPosition(int pos) {
        iTabPosition = pos;
        RD3Change(7);
    }

    public int SwipeMode() {
        return iSwipeMode;
    }

    public void set_SwipeMode(int mode) {
        iSwipeMode = mode;
        RD3Change(9);
    }

    public IDArray GetForms() {
        // Return a list of forms contained in this screen zone
        IDArray frmList = new IDArray();
        ListIterator li = MainFrm.StackForm.listIterator();
        while (li.hasNext()) {
            WebForm frm = (WebForm) li.next();
            // Zones are matched by position, not by Index, and the list keeps StackForm order.
            if (frm.Docked && frm.DockType == Position())
                frmList.add_Object(frm);
        }
        return frmList;
    }

    public void ActivateNextForm() {
        // Make the first form docked in this zone the active one
        IDArray frms = GetForms();
        // With no docked forms the zone falls back to -1 if it has a mobile menu and -2 otherwise;
        // else the first docked form is selected.
        if (frms.Size() == 0) {
            if (iHasMobileMenu)
                set_SelectedForm(-1);
            else
                set_SelectedForm(-2);
        } else
            set_SelectedForm(((WebForm) frms.get_Object(new IDVariant(0L))).FormIdx);
    }

    public void AddForm(WebForm frm) {
        // Is this already in this zone ?
        ListIterator li = MainFrm.StackForm.listIterator();
        // A form already docked here leaves the zone and its selection unchanged.
        while (li.hasNext()) {
            WebForm wf = (WebForm) li.next();
            if (wf.Docked && wf.DockType == Position() && wf.FormIdx == frm.FormIdx)
                return;
        }
        if (frm.Docked && frm.DockType != Position()) {
            // Already docked in another zone =>remove from the other zone
            ScreenZone sz = MainFrm.ScreenZone(frm.DockType);
            boolean changeFrm = false;
            if (sz.SelectedForm() == frm.FormIdx)
                changeFrm = true;
            // DockType changes before the old zone calls ActivateNextForm, so that zone's GetForms
            // no longer lists the moved form and cannot reselect it.
            frm.DockType = Position();
            frm.RD3Change(4);
            if (changeFrm) {
                sz.ActivateNextForm();
            }
        } else {
            // A form that was not docked gets form properties 3 and 4 flagged, while a move
            // between zones flags only 4.
            frm.Docked = true;
            frm.DockType = Position();
            frm.RD3Change(3);
            frm.RD3Change(4);
            MainFrm.ActivateNextForm();
        }
        // Only a zone with no selection (-2) adopts the added form; a zone showing -1 or another
        // form keeps it.
        if (SelectedForm() == -2)
            set_SelectedForm(frm.FormIdx);
    }

    public String GetRD3Ident() {
        // For example a zone with Index 3 is identified as "scz:3".
        return GetRD3Name() + ":" + Index;
    }

    public String GetRD3Name() {
        return "scz";
    }

    protected void RD3Change(int idx) {
        RD3Change(idx, true);
    }

    protected void RD3Change(int idx, boolean value) {
        RD3PropChg.set(idx, value);
        RD3Changed = true;
    }

    public boolean RD3RenderDifferences(XMLNode pnode, boolean fulltree) {
        boolean diff = false;
        XMLNode pn;
        XMLNode mynode = null;
        // A full tree writes a "scz" element; an incremental render writes a "chg" element only
        // when something changed, so an unchanged zone adds nothing.
        if (fulltree)
            mynode = pnode.AddNewElement(GetRD3Name());
        if (mynode == null && RD3Changed)
            mynode = pnode.AddNewElement("chg");
        if (mynode != null)
            mynode.SetAttribute("id", GetRD3Ident());

        // The result reports changes pending before the reset, even in a full tree.
        diff = RD3Changed;
        if (fulltree || RD3Changed) {
            for (int i = 0; i < RD3PropChg.Length; i++) {
                if (RD3PropChg.get(i) || fulltree)
                    SetRD3Property(i, mynode, fulltree);
            }
            RD3Changed = false;
            // Clearing the flags after output means each change is sent once.
            RD3PropChg.set(0, RD3PropChg.length(), false);
        }
        pn = (fulltree ? mynode : pnode);
        return diff;
    }

    public void SetRD3Property(int idx, XMLNode t, boolean nodef) {
        switch (idx) {
            case 0:
                t.SetAttribute("pos", Integer.toString(iPosition));
                break;
            case 1:
                // nodef is true in full trees, where values equal to their defaults are skipped,
                // while a flagged change is written even when back at its default; iZoneSize 240
                // gives no "siz" in a full tree but siz="240" after set_ZoneSize(240).
                if (iTabVisibility != 2 || nodef == false)
                    t.SetAttribute("tvs", Integer.toString(iTabVisibility));
                break;
            case 2:
                if (iShowPin == false || nodef == false)
                    t.SetAttribute("spn", iShowPin ? "1" : "0");
                break;
            case 3:
                if (iZoneState != 0 || nodef == false)
                    t.SetAttribute("zst", Integer.toString(iZoneState));
                break;
            case 4:
                t.SetAttribute("sel", Integer.toString(iSelectedForm));
                break;
            case 5:
                if (iZoneSize != 240 || nodef == false)
                    t.SetAttribute("siz", Integer.toString(iZoneSize));
                break;
            case 6:
                if (iVerticalBehaviour != 2 || nodef == false)
                    t.SetAttribute("vbh", Integer.toString(iVerticalBehaviour));
                break;
            case 7:
                t.SetAttribute("tps", Integer.toString(iTabPosition));
                break;
            case 8:
                // No method in this class flags index 8, so "hmm" appears only in full trees when
                // iHasMobileMenu is true.
                if (iHasMobileMenu == true || nodef == false)
                    t.SetAttribute("hmm", iHasMobileMenu ? "1" : "0");
                break;
            case 9:
                if (iSwipeMode != 2 || nodef == false)
                    t.SetAttribute("swm", Integer.toString(iSwipeMode));
                break;
        }
    }

}
