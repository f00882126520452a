/*
 * Stores role items and applies the ones that match a given form index. Each item's Type decides
 * where it goes: to the main frame's command object, to a panel or tree found by code in the
 * form's frames, into the main frame's QwlRoles map, or to a book found through the form.
 * SetItemCount must run before SetItem or Apply can do anything, because Items starts empty and is
 * used from index 1.
 */
package com.melretor.ia;

import com.melretor.IDVariant;
import com.melretor.idre.CIDREObj;

public final class ARole
	{ 
	public ARole Parent;
	public IDVariant Code;

	RoleItems[] Items=new RoleItems[0];

	public void SetItemCount(int n) // add n objects to array
		{
		if(n>0)
			{
			// Slot 0 stays null, so items live at 1..n, matching the loop in Apply; with n zero or
			// negative the previous array is kept.
			Items=new RoleItems[n+1];
			for(int i=1;i<Items.length;++i)
				{
				Items[i]=new RoleItems();
				}
			}
		}

	public void SetItem(int n,int f,String p,int r,int t,int fl)
		{
		Items[n].PObj=p;
		Items[n].iForm=f;
		Items[n].RObj=r;
		Items[n].Type=t;
		Items[n].Flags=fl;
		}

	// apply the roles to the form
	public void Apply(int iForm,WebForm TheForm,WebEntryPoint MainFrm)
		{
		int i;
		IDPanel p;

		for(i=1;i<Items.length;++i)
			{
			if(Items[i].iForm==iForm)
				{
				switch(Items[i].Type)
					{
					case 1: 
						// Flags bit values 1 and 2 are passed as two booleans; for example Flags 3
						// gives true, true and Flags 2 gives false, true.
						MainFrm.CmdObj.CommandApplyRole(Items[i].RObj,(Items[i].Flags&1)!=0,(Items[i].Flags&2)!=0);
						break;
					case 2: 
						MainFrm.CmdObj.CmdSetApplyRole(Items[i].RObj,(Items[i].Flags&1)!=0,(Items[i].Flags&2)!=0);
						break;
					case 3: 
						p=(IDPanel)SearchObject(Items[i].PObj,TheForm);
						if(p!=null)p.SetRoleFlags(2,Items[i].RObj,Items[i].Flags,3);
						break;
					case 4: 
						p=(IDPanel)SearchObject(Items[i].PObj,TheForm);
						if(p!=null)p.SetRoleFlags(0,Items[i].RObj,Items[i].Flags,3);
						break;
					case 5: 
						p=(IDPanel)SearchObject(Items[i].PObj,TheForm);
						if(p!=null)p.SetRoleFlags(1,Items[i].RObj,Items[i].Flags,3);
						break;
					case 6:
						p=(IDPanel)SearchObject(Items[i].PObj,TheForm);
						// Unlike types 3 to 5, this call passes no role object and a different
						// mask, and it uses -1 as the first argument.
						if(p!=null)p.SetRoleFlags(-1,0,Items[i].Flags,
							31457280);
						break;
					case 7:
						ATree t=(ATree)SearchObject(Items[i].PObj,TheForm);
						if(t!=null)t.SetRoleFlags(Items[i].RObj,Items[i].Flags,3);	
						break;
					case 8:
						{
						MainFrm.QwlRoles.put(Items[i].PObj,
							new Integer(Items[i].iForm));
						break;
						}
					case 9:
					case 10:
					case 11:
					case 12:
						// Types 9 to 12 share one path: the book is found by code through the form
						// and gets the flags under mask 3.
						CIDREObj b=TheForm.SearchBook(Items[i].PObj);
						if(b!=null)b.SetRoleFlags(Items[i].RObj,Items[i].Flags,3);
						break;
					}
				}
			}
		}

	public WebFrame SearchObject(String ObjCode,WebForm TheForm)
		{
		int i;AFrame f;WebFrame p;
		// Frames are scanned from index 1, frames with no content are skipped, and the first
		// content that finds the code decides the result.
		for(i=1;i<TheForm.Frames.length;++i)
			{
			f=TheForm.Frames[i];
			if(f.Content!=null)
				{
				p=f.Content.SearchObject(ObjCode);
				if(p!=null)return p;
				}
			}
		return null;
		}
	}
