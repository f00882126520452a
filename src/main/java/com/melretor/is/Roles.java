package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

public class Roles implements Serializable {
    public ARole[] Roles;                                // List of Roles Defined
    public IDVariant glbRole = new IDVariant(),          // Role: AValue=Visible selected role
            glbUser = new IDVariant();                  // User: Auser=Current Login name, AValue=DataBase user
    public String glbCompanyID = "", glbDomainID = "";   // IDs of current company and domain
    public int glbAutLevel = 0;   // Grant default value if not using Roles
    public String glbLanguage = ".";  // Default language (. is english)
    public int glbGroup = 0;            // User Group
    public int glbUserID = 0;            // User numerical id 
    public boolean AlreadyInit;                    // Query already performed

    /**
     * Holds role codes as IDVariant; EnableRole adds each code at most once.
     */
    LinkedList	// Active roles: this is where data is stored internally
        ActiveRoleCollection = new LinkedList();        // Collection of role that are currently selected (list of IDVariant)
    public WebEntryPoint MainFrm = null;


    public Roles(WebEntryPoint p) {
        MainFrm = p;
    }

    public void InitRoles() {
    }

    // this is the main entry point; when a new role is chosen, activate/deactivate and apply
    public void EnableRole(IDVariant r, boolean flAdd, boolean flApply) {
        // Check if is already added
        boolean found = false;
        // Stops at the first equal entry, so a removal drops one entry only.
        for (ListIterator j = ActiveRoleCollection.listIterator(); !found && j.hasNext(); ) {
            IDVariant v = (IDVariant) j.next();
            if (v.equals(r)) {
                found = true;
                if (!flAdd) {
                    if (MainFrm != null)
                        MainFrm.DTTObj.AddMsg(3, "", 115,
                                "Roles.EnableRole", "Removed role " + r.toString());
                    j.remove();
                }
            }
        }
        if (flAdd && !found) {
            if (MainFrm != null)
                MainFrm.DTTObj.AddMsg(3, "", 115, "Roles.EnableRole",
                        "Added role " + r.toString());
            ActiveRoleCollection.add(r);
            // The first role added becomes glbRole only while glbRole has Type 0; removing a role
            // leaves glbRole as it is.
            if (glbRole.Type == 0)
                glbRole.set(r);
        }
        if (flApply) {
            // First unload all forms that currently are (and may hide forms that have to be enabled)
            LinkedList c = new LinkedList(MainFrm.StackForm);
            for (ListIterator i = c.listIterator(); i.hasNext(); ) {
                WebForm f = (WebForm) i.next();
                MainFrm.UnloadForm(f.FormIdx, false);
            }
            MainFrm.CmdObj.ResetRoles(MainFrm);
            ApplyRoles(0, null);
        }
    }

    // Apply the role: if iForm=0, apply to all login frame, otherwise only to form Obj
    public void ApplyRoles(int iForm, WebForm Obj) {
        LinkedList rolelist = new LinkedList(); // this is the list of defined roles which are activated
        LinkedList rolepar = new LinkedList(); // (temporary) list of parent roles that have to be activated

        // Scan the active role collection
        for (ListIterator ii = ActiveRoleCollection.listIterator(); ii.hasNext(); ) {
            IDVariant v = (IDVariant) ii.next();
            // Scan the list of defined roles and put in rolelist those that are active
            for (int i = 0; i < Roles.length; i++) {
                if (Roles[i] != null && v.stringValue().equals(Roles[i].Code.stringValue())) {
                    rolelist.add(Roles[i]);
                    boolean acceptMultiCode = MainFrm.RTCObj.Enabled && iForm == 0 && MainFrm.CompList.size() > 0;
                    if (acceptMultiCode == false)
                        break;
                }
            }
        }
        if (rolelist.size() == 0) {
            if (MainFrm != null)
                MainFrm.DTTObj.AddMsg(1, "", 116, "Roles.ApplyRoles",
                        "None of the roles set by the user have been found in the defined roles list");
            // reset glbRole to empty
            glbRole = new IDVariant();
            return;
        }
        // Now find all possible parents of the specified active roles
        for (ListIterator ii = rolelist.listIterator(); ii.hasNext(); ) {
            ARole v = (ARole) ii.next();
            // Walks every ancestor; each is queued once, even when several active roles share it.
            for (ARole r = v.Parent; r != null; r = r.Parent) {
                if (rolelist.indexOf(r) == -1 && rolepar.indexOf(r) == -1) {
                    if (MainFrm != null)
                        MainFrm.DTTObj.AddMsg(3, "", 109, "Roles.ApplyRoles",
                                "Adding parent role " + r.Code + " while applying role " + v.Code);
                    rolepar.add(r);
                }
            }
        }
        // Now add these roles to the list of roles to be activated
        rolelist.addAll(rolepar);

        // Now apply all of them backwards (so the last entry, which is the most important, has the right section)
        // REMEMBER: items of a role are overwritten by items of an inferior role
        for (ListIterator ii = rolelist.listIterator(rolelist.size()); ii.hasPrevious(); ) {
            ARole v = (ARole) ii.previous();
            v.Apply(iForm, Obj, MainFrm);
        }
        // Now that all roles are applied, re-apply the roles of the components
        // that have their own role object
        // Avoid force application of roles for non-login components
        if (iForm == 0) {
            for (ListIterator pos = MainFrm.CompList.listIterator(); pos.hasNext(); ) {
                WebEntryPoint cmp = (WebEntryPoint) pos.next();
                // Components sharing the owner's Roles object need no second pass; only those with
                // their own object are reapplied.
                if (cmp.RolObj != cmp.CompOwner.RolObj) {
                    // It's not the owner role, reapply it
                    cmp.RolObj.ApplyRoles(0, Obj);
                }
            }
        }
    }

    // Check if there is actually one role enabled
    public boolean CheckRole() {
        // Type 0 is the state EnableRole treats as no role selected.
        return (glbRole.Type != 0);
    }

    public void ConfigureRoles(IDCachedRowSet RS, IDCachedRowSet RSItems) {
        // Create a role per record in RS
        Roles = new ARole[RS.RecordCount()];
        int i = 0;
        try {
            while (!RS.EOF()) {
                Roles[i] = new ARole();
                Roles[i].Code = RS.Get("RTC_Value");
                Roles[i].iGuid = RS.Get("RTC_Guid").stringValue();
                i++;
                RS.MoveNext();
            }
            // Now assign parents (the master list Roles must be set first)
            i = 0;
            // The second pass runs after all roles exist, so a parent may appear later in the
            // record set.
            RS.MoveFirst();
            while (!RS.EOF()) {
                // Get the RTC_Parent, then search it in the created array
                String v = RS.Get("RTC_Parent").stringValue();
                // A role whose RTC_Parent matches no guid keeps a null Parent.
                for (int j = 0; j < Roles.length; j++) {
                    if (Roles[j].iGuid.equals(v)) {
                        Roles[i].Parent = Roles[j];
                        break;
                    }
                }
                i++;
                RS.MoveNext();
            }
            // Now for each Role Item, get the associated role and add the link
            for (int j = 0; !RSItems.EOF(); RSItems.MoveNext()) {
                String v = RSItems.Get("RTC_Parent").stringValue();
                // j keeps the last matched role, so consecutive items of the same role skip the
                // linear search; items with no matching role are skipped.
                if (j >= Roles.length || !Roles[j].iGuid.equals(v)) {
                    for (j = 0; j < Roles.length && !Roles[j].iGuid.equals(v); j++)
                        ;
                }
                if (j < Roles.length) {
                    // Ok, we've found the parent role, now set all the items
                    int Flags = 0;
                    // Bits: 1 enabled, 2 visible, 1<<21 update, 1<<22 delete, 1<<23 insert, 1<<24
                    // select; enabled, visible and update give 2097155.
                    Flags |= (RSItems.Get("RTC_Enabled").stringValue().equals("Y") ? 1 : 0);
                    Flags |= (RSItems.Get("RTC_Visible").stringValue().equals("Y") ? 2 : 0);
                    Flags |= (RSItems.Get("RTC_CanUpdate").stringValue().equals("Y") ? 1 << 21 : 0);
                    Flags |= (RSItems.Get("RTC_CanInsert").stringValue().equals("Y") ? 1 << 23 : 0);
                    Flags |= (RSItems.Get("RTC_CanDelete").stringValue().equals("Y") ? 1 << 22 : 0);
                    Flags |= (RSItems.Get("RTC_CanSelect").stringValue().equals("Y") ? 1 << 24 : 0);
                    Roles[j].AddRTCItem(RSItems.Get("RTC_Object").stringValue(),
                            RSItems.Get("RTC_ObjForm").stringValue(), RSItems.Get("RTC_ParentFrame").stringValue(),
                            RSItems.Get("RTC_ItemType").intValue(), Flags);
                }
            }
        } catch (SQLException e) {
            // On SQLException only a log entry is made; the array may be left partly filled.
            MainFrm.DTTObj.AddException("", "Rolws.ConfigureRoles", "Exception while configuring roles", e);
        }
    }

    public void Clear() {
        // Remove all active roles
        LinkedList ToBeDeleted = new LinkedList(ActiveRoleCollection);
        for (ListIterator pos = ToBeDeleted.listIterator(); pos.hasNext(); ) {
            IDVariant rol = (IDVariant) pos.next();
            EnableRole(rol, false, false);
        }
    }

}
