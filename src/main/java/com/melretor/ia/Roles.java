package com.melretor.ia;

import com.melretor.IDVariant;

/**
 * Holds the roles and the current role and user; roles are 1-based.
 */
public class Roles {
  // ** Services **
  // ARole handler
  public ARole[] Roles;

  // Global variables
  public IDVariant glbRole = new IDVariant();
  public IDVariant glbUser = new IDVariant();

  public WebEntryPoint MainFrm = null;

  public Roles(WebEntryPoint mainFrm) {
    MainFrm = mainFrm;
  }

  public void InitRoles() {
  }

  public void ApplyRoles(int iForm, WebForm Obj) {
    int k = -1;
    for (int i = 1; i < Roles.length; i++)
      if (glbRole.equals(Roles[i].Code)) {
        k = i;
        break;
      }
    // An unknown role is reset to null so CheckRole reports no active role.
    if (k == -1) {
      glbRole = new IDVariant();
      return;
    }

    // To apply a role, we should start from the root to the current element
    int i = 0;
    for (ARole r = Roles[k]; r != null; r = r.Parent)
        i++;
    ARole[] rp = new ARole[i];
    for (ARole r = Roles[k]; r != null; r = r.Parent) {
        i--;
        rp[i] = r;
    }
    // Now, apply the changes starting from the root
    for (i = 0; i < rp.length; i++)
      rp[i].Apply(iForm, Obj, MainFrm);
  }

  public boolean CheckRole() {
    return !(glbRole.Type == 0);
  }
}
