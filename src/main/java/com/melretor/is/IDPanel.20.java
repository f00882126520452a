package com.melretor.is;
import java.io.Serializable;

/**
 * This panel runs its toolbar commands by name and records each one with a request name, a test
 * item and a help item.
 */
public final class IDPanel extends WebFrame implements Serializable {

    /**
     * Lock and unlock take effect only when this is 1 or 2.
     */
    int iStatus = 0;

    // Modo del pannello (0 = LIST)
    public int PanelMode = -1;

    // Numero di righe 
    public int NumRows = 0;
    // Numero di righe dinamiche
    public int DynamicRows = 0;

    // Campi
    PField Fields[];

    public boolean SendPositions = false;

    /**
     * Only bit 0x0001 is tested here. Page and mode changes do their partial redraws only when the
     * value equals 7 exactly.
     */
    public int ToolbarEventDef = 7;

    // Esegue il comando della toolbar del pannello indicato per nome
    protected void RD3PanelCommand(String cmd) {
    	// The current request is ended before any command is handled, so an unknown command does
    	// nothing else.
    	this.RD3EndRequest();
	   	    
    	if (cmd.equals("lock")) {
       	    // The lock state is changed only when iStatus is 1 or 2. The redraw check below runs
       	    // in any status.
       	    if (this.iStatus == 2 || this.iStatus == 1)
       	    {
				MainFrm.DTTObj.SetRequestName("Lock Panel", "Panel " + this.GetDTTCaption() + ": locked", 50);
				MainFrm.DTTObj.AddTestItem(this.iGuid, 31, "Panel " + this.GetDTTCaption() + " locked", "", "lock");
				MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Blocca il pannello "+this.GetDTTCaption());
				
				this.set_Locked(true);
				this.set_RD(true);
				this.RD3FrameChange(4, false);
       	    }
     
       	    // With bit 0x0001 of ToolbarEventDef set, frame part 4 is changed again only if the
       	    // panel is still unlocked after the command. With the bit clear, it is changed only if
       	    // the panel is locked.
       	    if ((this.ToolbarEventDef & 0x0001) > 0) {
       	    	if (this.Locked() == false)
	     	        this.RD3FrameChange(4);
     	    }
     	    else {
      			if (this.Locked() == true) 
	      			this.RD3FrameChange(4);
     	    }     	    
     	} 

    	else if (cmd.equals("unlock")) {
       	    if (this.iStatus == 2 || this.iStatus == 1)
       	    {
				MainFrm.DTTObj.SetRequestName("Unlock Panel", "Panel " + this.GetDTTCaption() + ": unlocked", 50);
				MainFrm.DTTObj.AddTestItem(this.iGuid, 31, "Panel " + this.GetDTTCaption() + " unlocked", "", "lock");
				MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Sblocca il pannello "+this.GetDTTCaption());
				
				this.set_Locked(false);
				this.set_RD(true);
				this.RD3FrameChange(4, false);
       	    }
     
       	    // This mirrors the lock case. With bit 0x0001 set, frame part 4 is changed only if the
       	    // panel is still locked. With the bit clear, it is changed only if the panel is
       	    // unlocked.
       	    if ((this.ToolbarEventDef & 0x0001) > 0) {
       	    	if (this.Locked() == true)
	     	        this.RD3FrameChange(4);
     	    }
     	    else {
      			if (this.Locked() == false) 
	      			this.RD3FrameChange(4);
     	    }
     	} 

         else if (cmd.equals("top")) {
			MainFrm.DTTObj.SetRequestName("Go Top", "Panel " + this.GetDTTCaption() + ": go to top", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "top");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone TOP nella toolbar del pannello "+this.GetDTTCaption());
			
          	// The first argument 0x40000000 selects navigation. The second picks the target: 0 for
          	// top, 3 for previous, 2 for next, 1 for bottom.
          	this.PanelCommand(0x40000000, 0, true);
     	} 

         else if (cmd.equals("prev")) {
        	// This is the position expected after moving back one page. For example, position 21
        	// with NumRows 10 gives 12. When the move lands exactly there with the default toolbar
        	// setting and Status() 2, only parts 31 and 23 are redrawn.
        	int newr = this.ActualPosition()-this.NumRows+1;
  			MainFrm.DTTObj.SetRequestName("Previous Page", "Panel " + this.GetDTTCaption() + ": previous page", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "prev");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone PREVIOUS nella toolbar del pannello "+this.GetDTTCaption());
			
          	this.PanelCommand(0x40000000, 3, true);
    		if ((this.ToolbarEventDef == 7) && (this.ActualPosition() == newr) &&
    				(this.Status() == 2)) {
	        	this.RD3Change(31, false);
	        	this.RD3Change(23, false);
	        }
     	}

    	else if (cmd.equals("next")) {
        	// This is the position expected after moving forward one page. For example, position
        	// 21 with NumRows 10 gives 30.
        	int newr = this.ActualPosition()+this.NumRows-1;
    		MainFrm.DTTObj.SetRequestName("Next Page", "Panel " + this.GetDTTCaption() + ": next page", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "next");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone NEXT nella toolbar del pannello "+this.GetDTTCaption());
			        	
      		this.PanelCommand(0x40000000, 2, true);
			if ((this.ToolbarEventDef == 7) && (this.ActualPosition() == newr) &&
					(this.Status() == 2)) {
	        	this.RD3Change(31, false);
	        	this.RD3Change(23, false);
	        }
    	}

    	else if (cmd.equals("bottom")) {
    		MainFrm.DTTObj.SetRequestName("Go Bottom", "Panel " + this.GetDTTCaption() + ": go to bottom", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "bottom");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone BOTTOM nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x40000000, 1, true);
      	}

    	else if (cmd.equals("search")) {
    		MainFrm.DTTObj.SetRequestName("Search Data", "Panel " + this.GetDTTCaption() + ": search data", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "search");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone SEARCH nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000002, 0, true);
    	}

        else if (cmd.equals("find")) {
    		MainFrm.DTTObj.SetRequestName("Find Data", "Panel " + this.GetDTTCaption() + ": find data", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "find");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone FIND nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000004, 0, true);
       	}

    	else if (cmd.equals("list")) {
    		// The mode must be read before PanelCommand toggles it. It is compared afterwards to
    		// tell whether the switch really happened. The texts below also use the mode before
    		// the switch: 0 shows as LIST and any other value, including -1, as FORM.
    		int oldmode = this.PanelMode;
    		MainFrm.DTTObj.SetRequestName("Change panel mode",
    				"Panel " + this.GetDTTCaption() + ": mode change from " + (this.PanelMode == 0 ? "LIST" : "FORM") + " to " +
    				(this.PanelMode == 0 ? "FORM" : "LIST"), 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "list");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone FORM-LIST nella toolbar del pannello "+this.GetDTTCaption()+
					" (il pannello cambia stato in "+(this.PanelMode == 0 ? "FORM" : "LIST")+")");
			
      		this.PanelCommand(0x00000001, 0, true);
      		
      		if (this.ToolbarEventDef == 7) {
	        	// If the mode did not change, RD3Change(0) is called. If it did change,
	        	// RD3Change(2, false) is called only when the panel has no dynamic rows.
	        	if (this.PanelMode == oldmode)
	        		this.RD3Change(0);
	        	else if (this.DynamicRows == 0)
	        		this.RD3Change(2, false);
	        }
      	}

    	else if (cmd.equals("cancel")) {
			MainFrm.DTTObj.SetRequestName("Cancel Update", "Panel " + this.GetDTTCaption() + ": undo changes", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "cancel");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone UNDO nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000020, 0, true);
      	}

    	else if (cmd.equals("refresh")) {
    		MainFrm.DTTObj.SetRequestName("Refresh Query", "Panel " + this.GetDTTCaption() + ": refresh query", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "refresh");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone REFRESH nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000040, 0, true);
      	}

    	else if (cmd.equals("csv")) {
    		MainFrm.DTTObj.SetRequestName("Export Data", "Panel " + this.GetDTTCaption() + ": export", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "csv");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone EXCEL nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00020000, 0, true);
      	}

        else if (cmd.equals("save")) {
  			MainFrm.DTTObj.SetRequestName("Update Data", "Panel " + this.GetDTTCaption() + ": update data", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "save");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone UPDATE nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000080, 0, true);
      	}

        else if (cmd.equals("delete")) {
    		MainFrm.DTTObj.SetRequestName("Delete Record", "Panel " + this.GetDTTCaption() + ": delete record", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "delete");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone DELETE nella toolbar del pannello "+this.GetDTTCaption());
			
	   		this.PanelCommand(0x00000010, 0, true);
      	}

        else if (cmd.equals("insert")) {
        	MainFrm.DTTObj.SetRequestName("Insert Row", "Panel " + this.GetDTTCaption() + ": go to new row", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "insert");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone NEW nella toolbar del pannello "+this.GetDTTCaption());
			
    		Boolean ok = this.PanelCommand(0x00000008, 0, true);
   			// This runs only when the insert returned false while the panel is locked but allows
   			// inserts when locked. In that case frame part 4 is changed.
   			if (this.Locked() && this.EnableInsertWhenLocked() && ok == false) {
	        	this.RD3FrameChange(4);
    		}
      	}

        else if (cmd.equals("dupl")) {
        	MainFrm.DTTObj.SetRequestName("Duplicate Row", "Panel " + this.GetDTTCaption() + ": duplicate record", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "dupl");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone DUPLICATE nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000100, 0, true);
      	}

        else if (cmd.equals("print")) {
        	MainFrm.DTTObj.SetRequestName("Print Data", "Panel " + this.GetDTTCaption() + ": print", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "print");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone PRINT nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00004000, 0, true);
      	}

        else if (cmd.equals("group")) {
        	MainFrm.DTTObj.SetRequestName("Grouping", "Panel " + this.GetDTTCaption() + ": Handle Grouping", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "grouping");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone RAGGRUPPA nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00008000, 0, true);
      	}

        else if (cmd.equals("attach")) {
    		MainFrm.DTTObj.SetRequestName("Open Attachment Form", "Panel " + this.GetDTTCaption() + ": Open Attachment", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "att");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone GRAFFETTA nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00010000, 0, true);
      	}

    	else if (cmd.startsWith("delblob")) {
    		String imal;
    		int i = 0;
    		imal=MainFrm.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle";
    		// "delblob3" targets field 3. A non-numeric suffix makes parseInt throw, and an index
    		// outside Fields returns with nothing changed.
    		i = Integer.parseInt(cmd.substring(7));
    		if (i < 0 || i >= this.Fields.length)
    			return;
    		
			// The panel is flagged before the blob is deleted.
			this.set_RD(true);
			MainFrm.DTTObj.SetRequestName("Delete Blob", "Panel " + this.GetDTTCaption() + ": delete Blob", 50);
			this.Fields[i].DeleteBlob(MainFrm);
     		this.SetInfoMessage(MainFrm.RTCObj.GetConst("C2AC5078-2E12-4B35-AFCA-611D9EA24BB7",
     				"Il documento è stato cancellato."));
      	}

    	else if (cmd.startsWith("upload")) {
    		String imal;
    		int i = 0;
    		// The icon attribute depends on HtmlConstraints: 1 gives "class=abm", any other value
    		// gives "align=absmiddle".
    		imal=MainFrm.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle";
    		// "upload2" targets field 2, with the same parsing and range rules as delblob.
    		i = Integer.parseInt(cmd.substring(6));
    		if (i < 0 || i >= this.Fields.length)
    			return;
    		
    		MainFrm.DTTObj.SetRequestName("Upload Blob", "Panel " + this.GetDTTCaption() + ": upload Blob", 50);
     		this.Fields[i].EnterUploadMode(true);
     		this.SetInfoMessage(MainFrm.RTCObj.GetConst("D47E7A4C-A11A-4170-B5FC-F9A8AACD4B9A",
     			      "Indica nel campo il file da caricare sul server, poi premi ancora <img "+ imal+" src=\"images/upload.gif\" alt=\"\"> per confermare. Se lasci il campo vuoto, nessun file verrà caricato."));
       	}

    	else if (cmd.equals("seltog")) {
        	// This toggles the row selectors. When they are shown, it hides them and calls
        	// SetRDRowSel(-1, true). Otherwise it shows them.
        	if (this.ShowMultipleSel()) {
        		this.set_ShowMultipleSel(false, true);
          		this.SetRDRowSel(-1,true);
    	    	MainFrm.DTTObj.SetRequestName("Show row selectors", "Panel " + this.GetDTTCaption() + " show row selector", 50);
    	    	MainFrm.DTTObj.AddTestItem(this.iGuid, 36, "Panel " + this.GetDTTCaption() + " show row selectors", "", "chks");
    	    	MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Mostra i row selector del pannello "+this.GetDTTCaption()+" usando l'apposito comando");
        	}
        	else {
        		this.set_ShowMultipleSel(true, true);
   	    		MainFrm.DTTObj.SetRequestName("Hide row selectors", "Panel " + this.GetDTTCaption() + " hide row selector", 50);
    	    	MainFrm.DTTObj.AddTestItem(this.iGuid, 36, "Panel " + this.GetDTTCaption() + " hide row selectors", "", "chks");
    	    	MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Mostra i checkbox delle righe del pannello "+this.GetDTTCaption()+" usando l'apposito comando");
     		}
        }
		
        else if (cmd.equals("selnone")) {
        	this.ChangeSelection(0);
	    	MainFrm.DTTObj.SetRequestName("No rows selected", "Panel " + this.GetDTTCaption() + " MultiSelRow", 50);
	    	MainFrm.DTTObj.AddTestItem(this.iGuid, 36, "Panel " + this.GetDTTCaption() + " deselect all rows", "", "chkn");
	    	MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "De-seleziona tutte le righe del pannello "+this.GetDTTCaption()+" usando l'apposito comando");
        }
		
        else if (cmd.equals("selall")) {
        	this.ChangeSelection(2);
	    	MainFrm.DTTObj.SetRequestName("All rows selected", "Panel " + this.GetDTTCaption() + " MultiSelRow", 50);
	    	MainFrm.DTTObj.AddTestItem(this.iGuid, 36, "Panel " + this.GetDTTCaption() + " select all rows", "", "chka");
	    	MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Seleziona tutte le righe del pannello "+this.GetDTTCaption()+" usando l'apposito comando");
        }
		
    	else if (cmd.startsWith("cb")) {
            int icc = 0;
            int ik = 0;
      		// The suffix after "cb" is a zero-based command index, so "cb0" is the first custom
      		// command. A non-numeric suffix makes parseInt throw, and an index outside
      		// CustomCommands returns with nothing done.
      		icc = Integer.parseInt(cmd.substring(2));   // il comando è zero based
      		if (icc < 0 || icc >= CustomCommands.length)
      			return;
            // Indexes 8 to 15 map to negative powers of two, from -1 for "cb8" to -128 for "cb15".
            // Indexes 0 to 7 shift 0x40000 left, so "cb0" gives 0x40000 and "cb7" gives 0x2000000.
            // An index of 16 or more leaves ik at 0.
            if (icc>=8)
            	switch(icc) {
            		case (8): ik=-1;  	break;
            		case (9): ik=-2;   	break;
            		case (10): ik=-4;   break;
            		case (11): ik=-8;   break;
            		case (12): ik=-16;  break;
            		case (13): ik=-32; 	break;
            		case (14): ik=-64; 	break;
            		case (15): ik=-128; break;
            }
            else {
            	ik = 0x40000 << (icc);	
		    }              
        	if (this.IsCommandEnabled(ik)) {
                if (CustomCommands[icc] != null) {
             	    MainFrm.DTTObj.SetRequestName("Command " +CustomCommands[icc].Caption, "Panel " + this.GetDTTCaption() + ": custom command "+CustomCommands[icc].Caption, 50);
             	    // The test item is numbered from one, so "cb0" is recorded as "cc1".
             	    MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "cc"+(icc+1));
             	    MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone "+CustomCommands[icc].Caption+" nella toolbar del pannello "+GetDTTCaption()+" ("+CustomCommands[icc].ToolTip+")");

                	this.PanelCommand(ik, 0, true);
                	// Positions are not sent after a custom command has run. A null entry in
                	// CustomCommands skips the command and this reset as well.
                	this.SendPositions = false;
            	}
        	}
    	}
    }

}
