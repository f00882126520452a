/*
 * Holds a role as an array of RoleItems, each aimed at one object of one form, and applies it to a
 * form and the main frame. Items come either by index through SetItemCount and SetItem, or as GUID
 * references through AddRTCItem. Apply walks the items, resolves any pending form or object GUID
 * to an index, and sets the target's role flags. It logs each change through DTTObj and reports
 * lookup failures once at the end. Resolved GUIDs are cleared on the items, so each lookup runs
 * only once.
 */
package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.idre.CIDREObj;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A role defines a set of properties for the objects of a form:
 * commands, command sets, panels, fields, pages, groups, trees, books, etc.
 */
public final class ARole implements Serializable
{
  /**
   * The code of the role
   */
  public IDVariant Code;

  /**
   * The parent of the role
   */
  public ARole Parent;

  /**
   * The role items
   */
  RoleItems[] Items = new RoleItems[0];

  /**
   * The role's GUID in RTC
   */
  public String iGuid;

  /**
   * Definiamo la dimensione del vettore di azioni da applicare
   * @param NumItems il numero di elementi al vettore
   */
  public void SetItemCount(int NumItems)
  {
    // A count of zero or less keeps the current array unchanged.
    if (NumItems > 0)
    {
      // The array gets one extra slot so items can be addressed from 1 to NumItems. Slot 0 stays
      // null and Apply skips it.
      Items = new RoleItems[NumItems + 1];
      for(int i = 1; i<Items.length; i++)
        Items[i] = new RoleItems();
    }
  }

  /**
   * Setto un'azione all'interno del vettore di azioni
   * @param Item il numero dell'azione
   * @param TheForm il numero del form
   * @param ObjName il nome dell'oggetto a cui si riferisce l'azione
   * @param RObj il numero dell'oggetto all'interno del suo contenitore
   * @param Type il tipo del'oggetto a cui si riferisce l'azione
   * @param FlagsFL le flag dell'azione
   */
  public void SetItem(int Item, int TheForm, String ObjName, int RObj, int Type, int FlagsFL)
  {
    // Item must lie in 1..NumItems from the last SetItemCount call, since other slots are null or
    // out of range.
    Items[Item].PObj = ObjName;
    Items[Item].iForm = TheForm;
    Items[Item].RObj = RObj;
    Items[Item].Type = Type;
    Items[Item].Flags = FlagsFL;
  }

  /**
   * Applico il ruolo ad un determinato form
   * @param iForm l'indice del form a cui si applica il ruolo
   * @param TheForm il form
   * @param MainFrm la main frame
   */
  public void Apply(int iForm, WebForm TheForm, WebEntryPoint MainFrm)
  {
    int i, j;
    IDPanel p;
    ATree t;
    String FormName;
    
    // Lookup failures are gathered here so the loop can go on and report them all after every item
    // has been tried.
    LinkedList ErrorMessages = new LinkedList(); 

    //Scrittura del messaggio di avvenuta applicazione del ruolo sul form specificato
    FormName = (iForm == 0) ? "MainFrm" : TheForm.Caption().toString();
    MainFrm.DTTObj.AddMsg(3, "", 117, "ARole.Apply", "Applying role " +  Code + " to form " + FormName);
    for(i = 0;i < Items.length;i++)
    {
      if (Items[i]==null)
        continue;
      //Switching sui vari tipi di oggetto in modo da applicare le modifiche ad ogni singolo oggetto sottostante al form   
      if (iForm > 0)
      {
        // Items added with a form GUID wait with iForm -1 until a form with that RTCGuid is
        // applied. They then take that form's index and drop the GUID, so later calls match on the
        // index alone.
        if (Items[i].fGuid.length() > 0 && TheForm.RTCGuid.equals(Items[i].fGuid))
        {
          Items[i].iForm = TheForm.FormIdx;
          Items[i].fGuid = "";
        }
      }
      // Form indexes above 65535 are reduced modulo 65536 before matching, so 65537 compares as 1.
      if (iForm > 65535)
        iForm = iForm % 65536;
      if (Items[i].iForm != iForm)
        continue;
      // Flag 1 = enabled, flag 2 = visible
      switch(Items[i].Type)
      {
        case 1: //Command
          // A pending object GUID is turned into an index once. On a miss RObj stays -1 and the
          // GUID is cleared anyway, so the item is skipped on every later Apply without another
          // search.
          if (Items[i].oGuid.length() > 0)
          {
            Items[i].RObj = -1;
            // Commands are searched from index 1, so slot 0 of CmdLin is never matched.
            for(j = 1;j < MainFrm.CmdObj.CmdLin.length;j++)
              if (Items[i].oGuid.equals(MainFrm.CmdObj.CmdLin[j].iGuid))
              {
                Items[i].RObj = j;
                break;
              }
            if (Items[i].RObj == -1)
              ErrorMessages.add("Command " + Items[i].oGuid + " not found");
            Items[i].oGuid = "";
          }
          if (Items[i].RObj != -1)
          {
            // The change is logged before it is applied, with flags shown as text, e.g. Flags 1
            // gives "Enabled Hidden".
            MainFrm.DTTObj.AddParameter("", Items[i].fGuid, "Command " + MainFrm.CmdObj.CmdLin[Items[i].RObj].Caption, DecodeFlags(Items[i].Flags,false));
            // Bit 1 is passed as enabled and bit 2 as visible, so Flags 3 enables and shows the
            // command.
            MainFrm.CmdObj.CommandApplyRole(Items[i].RObj,(Items[i].Flags & 1)!=0, (Items[i].Flags & 2)!=0);
          }
        break;
        case 2: //Command set
          if (Items[i].oGuid.length() > 0)
          {
            Items[i].RObj = -1;
            for(j = 1;j < MainFrm.CmdObj.CmdSets.length;j++)
              if (Items[i].oGuid.equals(MainFrm.CmdObj.CmdSets[j].iGuid))
              {
                Items[i].RObj = j;
                break;
              }
            if (Items[i].RObj == -1)
              ErrorMessages.add("Command Set " + Items[i].oGuid + " not found");
            Items[i].oGuid = "";
          }
          if (Items[i].RObj != -1)
          {
            MainFrm.DTTObj.AddParameter("", Items[i].fGuid, "Command set " + MainFrm.CmdObj.CmdSets[Items[i].RObj].Caption, DecodeFlags(Items[i].Flags,false));
            MainFrm.CmdObj.CmdSetApplyRole(Items[i].RObj, (Items[i].Flags & 1)!=0, (Items[i].Flags & 2)!=0);
          }
        break;
        case 3: //PanelField
          // The named panel is looked up among the form's frames. A missing panel adds an error
          // and leaves the item unchanged.
          p = (IDPanel)SearchObject(Items[i].PObj,TheForm);
          if (p != null)
          {
            if (Items[i].oGuid.length() > 0)
            {
              Items[i].RObj = -1;
              // Panel fields are indexed from 0, unlike commands and tree items.
              for(j = 0;j < p.UFields();j++)
                if (Items[i].oGuid.equals(p.GetRTCGuid(2, j)))
                {
                  Items[i].RObj = j;
                  break;
                }
              if (Items[i].RObj == -1)
                ErrorMessages.add("Panel Field " + Items[i].oGuid + " not found");
              Items[i].oGuid = "";
            }
            if (Items[i].RObj != -1)
            {
              MainFrm.DTTObj.AddParameter("", Items[i].fGuid, "Panel field " + p.bFields(Items[i].RObj).GetDTTCaption(), DecodeFlags(Items[i].Flags, false));
              // The first argument 2 selects fields, and the mask 1|2 limits the change to the
              // enabled and visible bits.
              p.SetRoleFlags(2, Items[i].RObj, Items[i].Flags, 1 | 2);
            }
          }
          else
            ErrorMessages.add("Panel " + Items[i].PObj + " not found in the form " + FormName);
          break;
        case 4: //PanelPage
          p = (IDPanel)SearchObject(Items[i].PObj,TheForm);
          if (p != null)
          {
            if (Items[i].oGuid.length() > 0)
            {
              Items[i].RObj = -1;
              // Pages use selector 0 both for the GUID lookup and for SetRoleFlags.
              for(j = 0;j < p.UPages();j++)
                if (Items[i].oGuid.equals(p.GetRTCGuid(0, j)))
                {
                  Items[i].RObj = j;
                  break;
                }
              if (Items[i].RObj == -1)
                ErrorMessages.add("Panel Page " + Items[i].oGuid + " not found");
              Items[i].oGuid = "";
            }
            if (Items[i].RObj != -1)
            {
              MainFrm.DTTObj.AddParameter("", Items[i].fGuid, "Panel page " + p.bPages(Items[i].RObj).Header, DecodeFlags(Items[i].Flags, false));
              p.SetRoleFlags(0, Items[i].RObj, Items[i].Flags, 1 | 2);
            }
          }
          else
            ErrorMessages.add("Panel " + Items[i].PObj + " not found in the form " + FormName);
          break;
        case 5: //PanelGroup
          p = (IDPanel)SearchObject(Items[i].PObj,TheForm);
          if (p != null)
          {
            if (Items[i].oGuid.length() > 0)
            {
              Items[i].RObj = -1;
              // Groups use selector 1 both for the GUID lookup and for SetRoleFlags.
              for(j = 0;j < p.UGroups();j++)
                if (Items[i].oGuid.equals(p.GetRTCGuid(1, j)))
                {
                  Items[i].RObj = j;
                  break;
                }
              if (Items[i].RObj == -1)
                ErrorMessages.add("Panel Group " + Items[i].oGuid + " not found");
              Items[i].oGuid = "";
            }
            if (Items[i].RObj != -1)
            {
              MainFrm.DTTObj.AddParameter("", Items[i].fGuid, "Panel group " + p.bGroups(Items[i].RObj).Header, DecodeFlags(Items[i].Flags, false));
              p.SetRoleFlags(1, Items[i].RObj, Items[i].Flags, 1 | 2);
            }
          }
          else
            ErrorMessages.add("Panel " + Items[i].PObj + " not found in the form " + FormName);
          break;
        case 6: //Panel
          p = (IDPanel)SearchObject(Items[i].PObj,TheForm);
          if (p != null)        
          {
            // Panel flags are shown with the panel wording, so no Enabled or Disabled text
            // appears.
            MainFrm.DTTObj.AddParameter("", Items[i].fGuid, "Panel " + p.GetDTTCaption(), DecodeFlags(Items[i].Flags, true));
            // Mask: visible, select, update, delete, insert
            p.SetRoleFlags(-1, 0, Items[i].Flags, 0x2 | 0x1000000 | 0x200000 | 
                0x400000 | 0x800000);
            break;
          } 
          else
            ErrorMessages.add("Panel " + Items[i].PObj + " not found in the form " + FormName);
        break;
        case 7: //Tree
          t = (ATree)SearchObject(Items[i].PObj,TheForm);
          
          if (t != null)
          {
            if (Items[i].oGuid.length() > 0)
            {
              Items[i].RObj = -1;
              // Tree items are indexed from 1 up to ItemList.length - 1.
              for(j = 1;j < t.ItemList.length;j++)
                if (Items[i].oGuid.equals(t.GetItem(j).iGuid))
                {
                  Items[i].RObj = j;
                  break;
                }
              if (Items[i].RObj == -1)
                ErrorMessages.add("Tree Item " + Items[i].oGuid + " not found");
              Items[i].oGuid = "";
            }
            if (Items[i].RObj != -1)
            {
              MainFrm.DTTObj.AddParameter("", Items[i].fGuid, "Tree item " + t.GetItem(Items[i].RObj).Name, DecodeFlags(Items[i].Flags, false));
              t.SetRoleFlags(Items[i].RObj, Items[i].Flags, 1 | 2);
            }
          }
          else
            ErrorMessages.add("Tree " + Items[i].PObj + " not found in the form " + FormName);
        break;
        case 8: //Form
          // Form items record the form index under the item's PObj, which AddRTCItem sets to the
          // form GUID. No lookup in TheForm is done.
          MainFrm.QwlRoles.put(Items[i].PObj,new Integer(Items[i].iForm));
          break;
          case 9: //Book report
          case 10: //Book section
          case 11: //Book box
          case 12: //Book span
            // Types 9 to 12 share one lookup in the form's book. Only the logged label differs by
            // type.
            CIDREObj b = TheForm.SearchBook(Items[i].PObj);
            if (b != null)
            {
              if (Items[i].oGuid.length() > 0)
              {
                Items[i].RObj = -1;
                // Book objects are numbered from 1 to GetNumObjects inclusive.
                for (j = 1;j <= b.GetNumObjects();j++)
                  if (b.GetRTCGuid(j).equals(Items[i].oGuid))
                  {
                    Items[i].RObj = j;
                    break;
                  }
                if (Items[i].RObj == -1)
                  ErrorMessages.add("Object " + Items[i].oGuid + " not found in book " + b.GetName());
                Items[i].oGuid = "";
              }
              if (Items[i].RObj != -1)
              {
                switch(Items[i].Type)
                {
                  case 9:
                    MainFrm.DTTObj.AddParameter("", Items[i].fGuid, "Book report " + b.GetName() + "." + Items[i].RObj, DecodeFlags(Items[i].Flags, false));
                    break;
                  case 10:
                    MainFrm.DTTObj.AddParameter("", Items[i].fGuid, "Book section " + b.GetName() + "." + Items[i].RObj, DecodeFlags(Items[i].Flags, false));
                    break;
                  case 11:
                    MainFrm.DTTObj.AddParameter("", Items[i].fGuid, "Book box " + b.GetName() + "." + Items[i].RObj, DecodeFlags(Items[i].Flags, false));
                    break;
                  case 12:
                    MainFrm.DTTObj.AddParameter("", Items[i].fGuid, "Book span " + b.GetName() + "." + Items[i].RObj, DecodeFlags(Items[i].Flags, false));
                    break;

                }
                // Each book object type gets the same enabled and visible mask.
                b.SetRoleFlags(Items[i].RObj, Items[i].Flags, 1 | 2);
              }
            } 
            else
              ErrorMessages.add("Book " + Items[i].PObj + " not found in the form " + FormName);
          break;
      }
    }
    
    // Each failure is logged as its own message, prefixed with the role code.
    if (ErrorMessages.size() > 0)
    {
      ListIterator pos = ErrorMessages.listIterator();
      while (pos.hasNext())
      {
        String mess = (String)pos.next();
        MainFrm.DTTObj.AddMsg(1, "", 118, "ARole.Apply", "Role " + Code + ": " + mess);
      }
    }
  }
  
  /**
   * Cerco un determinato oggetto all'interno di un determinato form
   * @param ObjCode il codice dell'oggetto ricercato
   * @param TheForm il form in cui un cercato l'oggetto
   * @return WebFrame l'oggetto ricercato
   */
  public WebFrame SearchObject(String ObjCode, WebForm TheForm)
  {
    int i;
    WebFrame p;
    //Analisi del nome dell'oggetto fino ad individuarlo
    AFrame f;
    // Frames are scanned from index 1, and frames with no content are skipped. The first content
    // that finds ObjCode wins, and null means no frame holds it.
    for(i = 1;i < TheForm.Frames.length;i++)
    {
      f = TheForm.Frames[i];
      if (f.Content != null)
      {
        p = f.Content.SearchObject(ObjCode);
        if(p != null)
          return p;
      }
    }
    return null;
  }   
  
  /**
   * Each call grows the array by one and puts the new item last, copying the existing slots
   * including any null ones. A non-empty form GUID sets iForm to -1 so the item waits for Apply to
   * resolve it.
   */
  public void AddRTCItem(String oGuid, String fGuid, String PObj, int t, int fl)
  {
    RoleItems ci[] = new RoleItems[Items.length + 1];
    
    for (int i=0;i<Items.length;i++)
      ci[i] = Items[i];
    Items = ci;
    RoleItems r = new RoleItems();
    
    Items[Items.length - 1]= r;
    r.fGuid = fGuid;
    r.oGuid = oGuid;
    r.Type = t;
    r.Flags = fl;
    r.PObj = PObj;
    if (r.fGuid.length() > 0)
      r.iForm = -1;
    // Form items refer to the main frame
    if (r.Type == 8)
    {
      r.iForm = 0;
      r.PObj = r.oGuid;
    }
  }
  
  /**
   * Non-panel flags always give two words, e.g. 3 gives "Enabled Visible" and 0 gives "Disabled
   * Hidden".
   */
  private IDVariant DecodeFlags(long fl, boolean flIsPanel)
  {
    String s = "";
    if (!flIsPanel)
    {
      if ((fl & 1L) > 0)
        s = "Enabled ";
      else
        s = "Disabled ";
      if ((fl & 2L) > 0)
        s += "Visible";
      else
        s += "Hidden";
    }
    else
    {
      // For panels only the set permission bits are listed before Visible or Hidden, e.g.
      // 0x1000002 gives "CanSelect Visible".
      if ((fl & 0x1000000L) > 0) 
        s += "CanSelect ";
      if ((fl & 0x200000L) > 0)
        s +=  "CanUpdate ";
      if ((fl & 0x400000L) > 0)
        s += "CanDelete ";
      if ((fl & 0x800000L) > 0)
        s += "CanInsert ";
      if ((fl & 2L) > 0)
        s += "Visible";
      else
        s += "Hidden";
    }
    return new IDVariant(s);
  }

}
