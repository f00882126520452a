package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.IDDocument;
import com.melretor.idre.CIDREObj;
import java.io.Serializable;

public final class IDPanel extends WebFrame implements Serializable {
	CIDREObj MyBook = null;
	public int Flags = 0;
	int iStatus = 0;
	public int PanelMode = -1;
	public int NumRows = 0;

	public boolean ShowToolbar = true;
	public boolean ShowStatusbar = true;
	PQuery[] Queries;
	public boolean ConfirmDelete=true;
	public String QBETip = "";
	public boolean AllowMasterPanelNav = true;
	
	/**
	 * Renders the caption bar of the panel: collapse and lock buttons, caption text,
	 * QBE tip and the toolbar commands, each in its zone.
	 */
	public void RenderCaption2(WebEntryPoint w, WebForm Parent, boolean IsTabbed, int CaptionToolbarPos, String SrcCaption) {
		// Eleven buffers, but only indexes 1 to 10 are written out; index 0 only supplies the
		// outer wrapper from TBZones[0].
		StringBuffer[] Zones = new StringBuffer[11];
		// The small-icon choice sets both the image suffix here and the "-small" CSS class in
		// imal.
		String s = Parent.Frames[FrIndex].UseSmallIcon(w) ? "_sm.gif" : ".gif";
		// When HtmlConstraints is 1, the "abm" class is used instead of the align attribute.
		String imal = w.ParamsObj().HtmlConstraints == 1 ? "class=\"abm toolbar-button"
				+ ((s.equals("_sm.gif")) ? "-small" : "") + "\"" : "align=absmiddle class=\"toolbar-button"
				+ ((s.equals("_sm.gif")) ? "-small" : "") + "\"";

		int ZonesCount = 11;
		int i;
		for (i = 0; i < ZonesCount; i++) {
			Zones[i] = new StringBuffer();
		}

        // Tabbed panels never get a collapse or expand button.
        if (!IsTabbed && Collapsable) {
            if (Collapsed) {
                // CommandZones slots 32 to 36 hold the fixed caption items: collapse, lock,
                // caption text, caption toolbar (35) and QBE tip.
                AppendToZone(Zones, CommandZones[32], 
                        "<input " + w.DTTObj.GetDTTID(iGuid, "exp") + "type=image " + imal + " name=exp" + FrIndex + " title=\""
                                + w.RTCObj.GetConst("07F7A1CE-D5F3-415C-B18B-221D2A53B11B", "Mostra il riquadro", true)
                                + "\" src=\"images/expand" + s + "\"> ");
            } else {
                AppendToZone(Zones, CommandZones[32],
                        "<input " + w.DTTObj.GetDTTID(iGuid, "col") + "type=image " + imal + " name=col" + FrIndex + " title=\""
                          + w.RTCObj.GetConst("F947D8CD-BBBB-408A-8BCD-F8FE88172649", "Nascondi il riquadro", true)
                          + "\" src=\"images/collapse" + s + "\"> ");
            }
        }
        if (Lockable) {
            // A locked panel shows the lock image named "unl", so a click unlocks it; an unlocked
            // panel shows "unlk" named "lck".
            if (Locked()) {
                AppendToZone(Zones, CommandZones[33], 
                        "<input "+w.DTTObj.GetDTTID(iGuid, "lock") + "type=image " + imal + " name=unl" + FrIndex + " title=\""
                                +MainFrm.RTCObj.GetConst("CC63539D-2E1F-46CB-AEF9-F1DD14EEFDBA", "Permetti di modificare i dati", true)
                                + "\" src=\"images/lock" + s + "\">");
            } else {
                AppendToZone(Zones, CommandZones[33],
                        "<input " + w.DTTObj.GetDTTID(iGuid, "lock") + "type=image " + imal
                                + " name=lck" + FrIndex + " title=\""
                                + MainFrm.RTCObj.GetConst("47E3DDC3-8074-42FD-9388-5227AF374A5D", "Blocca i dati", true)
                                + "\" src=\"images/unlk" + s + "\">");
            }
        }

        AppendToZone(Zones, CommandZones[34], GetCaption(SrcCaption, w));
        
        // The QBE tip icon appears only in status 2, with a non-empty tip and a visible status
        // bar.
        if (Status() == 2 && QBETip.length() > 0 && ShowStatusbar) {
        	AppendToZone(Zones, CommandZones[36], 
        			"&nbsp;<img id=QBET"+FrIndex+" src=\"images/qbef.gif\""+" "+imal+" onmouseover=\"ShowTip("+FrIndex+","+Glb.JSEncode2(QBETip)+");\" onmouseout=\"HideTip("+FrIndex+")\" alt=\"\" style=\"background-image:none;\">");        	
        }

        // When collapsed, with the toolbar hidden, or with no caption commands, none of the
        // command buttons are rendered.
        if (HasCaptionCommands() && !Collapsed && ShowToolbar) {
			IDDocument Doc = null;
			DOMDObj MD=null;
			boolean isdomod = false;
			boolean cansave = true;
			if (Queries[0] != null && Queries[0].IsDO) {
				Doc = GetDocument();
				if (Doc != null)
					MD=Doc.GetMD();
				// With an IDColl, its modified state is used and cansave stays true;
				// CanSaveMasterDoc is consulted only for a modified document without one.
				if (Queries[0].IDColl != null) {
					isdomod = Queries[0].IDColl.IsModified();
				} else {
					if (Doc != null)
						isdomod = Doc.IsModified();
					if (isdomod)
						cansave = CanSaveMasterDoc();
				}
			}
			// Navigation needs status 2, and a modified master document blocks it unless
			// AllowMasterPanelNav is set.
			boolean CanNavigate = iStatus == 2 && 
					(AllowMasterPanelNav || !(Queries[0].IsMasterDO && isdomod)); 

			// All four paging buttons share command 1073741824 and appear only when there are more
			// records than NumRows or the position is past the first.
			IDVariant v = new IDVariant(IsCommandEnabled(1073741824) && CanNavigate && (Queries[0].RecordCount() > NumRows || Queries[0].GetAttRecNumber()>1));
			// The default goes to OnRenderToolbar first, and whatever v holds after the call
			// decides whether the button is drawn.
			Parent.OnRenderToolbar(this,new IDVariant(1073741824L), v);
			if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(1073741824),
						"<input " + w.DTTObj.GetDTTID(iGuid, "top") + "type=image " + imal + " name=top" + FrIndex + " title=\""
							+w.RTCObj.GetConst("E94579CB-4078-4A7d-803F-55E270FCACCD", "Vai all\'inizio", true)
							+"\" src=\"images/top" + s + "\"> ");
				AppendToZone(Zones, GetCommandZones(1073741824),
						"<input " + w.DTTObj.GetDTTID(iGuid, "prev") + "type=image " + imal + " name=prev" + FrIndex + " title=\""
							+w.RTCObj.GetConst("6980AD68-ED7B-4072-AA7B-0D6E0601E0D3", "Pagina precedente",true)
							+"\" src=\"images/prev" + s + "\"> ");
				AppendToZone(Zones, GetCommandZones(1073741824),
						"<input " + w.DTTObj.GetDTTID(iGuid, "next") + "type=image " + imal + " name=next" + FrIndex + " title=\""
							+w.RTCObj.GetConst("1E96B37D-935E-490B-9D33-BB8644B53528", "Pagina successiva",true)
							+"\" src=\"images/next" + s + "\"> ");
				AppendToZone(Zones, GetCommandZones(1073741824),
						"<input " + w.DTTObj.GetDTTID(iGuid, "bottom") + "type=image " + imal + " name=bottom" + FrIndex + " title=\""
							+w.RTCObj.GetConst("45ED1144-48EE-4B32-852C-91FCCDF88930", "Vai alla fine",true)
							+"\" src=\"images/bottom" + s + "\">&nbsp;&nbsp;&nbsp;");
			}
			
			v = new IDVariant(IsCommandEnabled(2) && CanNavigate && ((Flags & 0x1000000) > 0));
			Parent.OnRenderToolbar(this,new IDVariant(2L), v);
			if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(2),
						"<input " + w.DTTObj.GetDTTID(iGuid, "search") + "type=image " + imal + " name=search"+FrIndex+" title=\""
								+w.RTCObj.GetConst("27745E44-6434-4FD9-97FD-8A38D1B51D57", "Cerca i dati tramite i criteri di ricerca",true)
								+"\" src=\"images/search" + s + "\"> ");
			}
			
			// Find is offered only in status 1; search (above) needs CanNavigate. Both require
			// flag 0x1000000.
			v = new IDVariant(IsCommandEnabled(4) && iStatus == 1 && ((Flags & 0x1000000) > 0));
			Parent.OnRenderToolbar(this,new IDVariant(4L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(4),
						"<input " + w.DTTObj.GetDTTID(iGuid, "find") + "type=image " + imal + " name=find" + FrIndex
								+ " title=\""
								+ w.RTCObj.GetConst("B5D47A63-66DA-49F6-BF37-0D5762173EDE",
										"Trova i dati nel database", true)
								+ "\" src=\"images/find" + s + "\"> ");
			}

	    	// PanelMode 0 needs flag 0x40000 and mode 1 needs 0x80000, so any other mode, such as
	    	// the default -1, never shows the toggle.
	    	v = new IDVariant(IsCommandEnabled(1) &&
	    			(iStatus != 1 || (Flags & 0x10000) == 0) &&
	    			(iStatus == 1 || CanNavigate) && 
	    			((PanelMode == 0 && ((Flags & 0x40000) > 0)) || (PanelMode == 1 && ((Flags & 0x80000) > 0))));
	    	Parent.OnRenderToolbar(this,new IDVariant(1L), v);
	    	if (v.isTrue()) {
	    		// Only the seattle theme varies the icon by layout: "list" when Layout() is 1,
	    		// otherwise "listf".
	    		if (MainFrm.ParamsObj().Theme.equals("seattle"))
	    			AppendToZone(Zones, GetCommandZones(1), 
	    					"<input "+w.DTTObj.GetDTTID(iGuid, "list")+"type=image " + imal + " name=list" + FrIndex + " title=\"" +
	    							w.RTCObj.GetConst("2652029A-73A8-4CB0-BF89-3D0820FEF165", "Visualizza la lista o il dettaglio", true)
									+ "\" src=\"images/" + (Layout()==1?"list":"listf") + s + "\"> ");
	    		else	    		
	    			AppendToZone(Zones, GetCommandZones(1), 
	    					"<input "+w.DTTObj.GetDTTID(iGuid, "list")+"type=image " + imal + " name=list" + FrIndex + " title=\"" +
	    							w.RTCObj.GetConst("2652029A-73A8-4CB0-BF89-3D0820FEF165", "Visualizza la lista o il dettaglio", true)
									+ "\" src=\"images/list" + s + "\"> ");
	    	}

			// Cancel is always offered in status 1 or when the document is modified; in status 3
			// it needs flag 0x200000 or 0x800000.
			v = new IDVariant(IsCommandEnabled(32) && ((iStatus==3 && ((Flags&0x200000)>0 || 
					(Flags & 0x800000) > 0)) || iStatus == 1 || isdomod));
			Parent.OnRenderToolbar(this,new IDVariant(32L), v);
	    	if (v.isTrue()) {				
				AppendToZone(Zones, GetCommandZones(32),
						"<input " + w.DTTObj.GetDTTID(iGuid, "cancel") + "type=image " + imal + " name=cancel" + FrIndex
								+ " title=\""
								+ w.RTCObj.GetConst("198FC43B-3EFC-4326-9E28-3077DD5C4107", "Annulla le modifiche", true)
								+ "\" src=\"images/cancel" + s + "\"> ");
	    	}

			// For document queries, refresh requires a DocTempl.
			v = new IDVariant(IsCommandEnabled(64) && (iStatus == 3 || iStatus == 2) 
	    			&& (!Queries[0].IsDO || Queries[0].DocTempl != null));
			Parent.OnRenderToolbar(this,new IDVariant(64L), v);
			if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(64),
						"<input " + w.DTTObj.GetDTTID(iGuid, "refresh") + "type=image " + imal + " name=refresh" + FrIndex
								+ " title=\""
								+ w.RTCObj.GetConst("BF8E9457-11AB-4EAA-889E-9477F2380097", "Ricarica i dati dal database", true)
								+ "\" src=\"images/refresh" + s + "\"> ");
			}

			v = new IDVariant(IsCommandEnabled(16) && !Locked() && iStatus == 2 && ((Flags & 0x400000) > 0));
			Parent.OnRenderToolbar(this,new IDVariant(16L), v);
			if (v.isTrue()) {
				String x="<input "+w.DTTObj.GetDTTID(iGuid, "delete")+"type=image " + imal + " name=delete" + FrIndex + " title=\""
					+w.RTCObj.GetConst("3C3FA079-82BB-4F79-8352-A38E00BE0E4C", "Cancella la riga selezionata", true)
					+ "\" src=\"images/delete" + s + "\"";
				// With RDStatus 0 the confirmation is an inline window.confirm; otherwise the text
				// goes into the isactive attribute.
				if (ConfirmDelete) {
					if (MainFrm.RDStatus == 0) {
						x+= " onclick=\"return window.confirm('"
							+w.RTCObj.GetConst("8B4A3A38-94D6-4FB0-AC8C-E954025FFE75", "Confermi la cancellazione?", true)
							+"');\"";
					} else {
						x+=" isactive=\""
								+w.RTCObj.GetConst("8B4A3A38-94D6-4FB0-AC8C-E954025FFE75", "Confermi la cancellazione?", true)+"\"";
					}
				}
				x+=">";
				AppendToZone(Zones, GetCommandZones(16), x);
			}

			// Insert is still allowed when locked if EnableInsertWhenLocked is set, or for a
			// document query that has neither a Document nor an IDColl.
			v = new IDVariant(IsCommandEnabled(8) && (!Locked() || EnableInsertWhenLocked() || (Queries[0].IsDO && Queries[0].Document == null && Queries[0].IDColl == null)) && 
					(iStatus == 1 || CanNavigate) && ((Flags & 0x800000) > 0));
			Parent.OnRenderToolbar(this,new IDVariant(8L), v);
	    	if (v.isTrue()) {
	    		AppendToZone(Zones, GetCommandZones(8),
						"<input "+w.DTTObj.GetDTTID(iGuid, "insert")+"type=image " +imal+" name=insert"+FrIndex+" title=\""
							+w.RTCObj.GetConst("894F3A97-E470-4524-AC63-6761FF30FEC8", "Vai ad una riga vuota per inserire un nuovo dato",true)
							+"\" src=\"images/new" +s+"\"> ");
			}

			v = new IDVariant(IsCommandEnabled(256) && !Locked() &&  CanNavigate && ((Flags & 0x800000) > 0));
			Parent.OnRenderToolbar(this,new IDVariant(256L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(256),
						"<input " + w.DTTObj.GetDTTID(iGuid, "dupl") + "type=image " + imal + " name=dupl" + FrIndex + " title=\""
								+ w.RTCObj.GetConst("CABC5476-EF69-4F9D-AC4A-11B26625A963", "Duplica la riga", true)
								+ "\" src=\"images/dupl" + s + "\"> ");
			}

			// A modified document enables save outside status 2 or 3, but only if cansave held.
			v = new IDVariant(IsCommandEnabled(128) && !Locked() && (((iStatus == 3 || iStatus == 2)
					&&  ((Flags & 0x200000)!=0 || (Flags & 0x800000) > 0)) || (isdomod&&cansave)));
			Parent.OnRenderToolbar(this,new IDVariant(128L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(128),
						"<input " + w.DTTObj.GetDTTID(iGuid, "save") + "type=image " + imal + " name=save" + FrIndex + " title=\""
								+ w.RTCObj.GetConst("2769ADE5-2860-4F74-907C-57F84D893EAE", "Registra le modifiche",true)
								+ "\" src=\"images/update" + s + "\"> ");
			}

			v = new IDVariant(IsCommandEnabled(16384) && MyBook!=null && CanNavigate);
			Parent.OnRenderToolbar(this,new IDVariant(16384L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(16384),
						"<input " + w.DTTObj.GetDTTID(iGuid, "print") + "type=image " + imal + " name=print" + FrIndex + " title=\""
								+ w.RTCObj.GetConst("AAE29D7E-7545-4115-9945-5CD74D125325", "Stampa il report", true)
								+ "\" src=\"images/print" + s + "\"> ");
			}
	    	
			v = new IDVariant(IsCommandEnabled(131072) && CanNavigate && PanelMode == 0);
			Parent.OnRenderToolbar(this,new IDVariant(131072L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(131072),
						"<input " + w.DTTObj.GetDTTID(iGuid, "csv") + "type=image " + imal + " name=csv" + FrIndex + " title=\""
								+ w.RTCObj.GetConst("58C9F7B6-E6E6-4BAB-B184-2D0C18569BF8", "Esporta i dati in Excel", true)
								+ "\" src=\"images/csv" + s + "\"> ");
			}

			// The Doc check short-circuits before MD is read; attachments need a service bit in
			// 0xfc and a document that is not newly inserted.
			v = new IDVariant(IsCommandEnabled(65536) && Doc != null
					&& ((MD.Services & 0xfc)!=0) && !Doc.Inserted());
			Parent.OnRenderToolbar(this,new IDVariant(65536L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(65536),
						"<input " + w.DTTObj.GetDTTID(iGuid, "att") + "type=image " + imal + " name=att" + FrIndex + " title=\""
								+ w.RTCObj.GetConst("677C7F88-80DD-4483-9003-1268B5852F5C", "Gestisci Allegati", true)
								+ "\" src=\"images/clip" + s + "\"> ");
			}

			// Custom commands 1-8 use shifted positive flags, 9-16 use negative codes
			for (int icc=0; icc<16; icc++) {
				int ik = 0;
				if (icc>=8) {
					switch (icc) {
					case 8: ik = -1; break;
					case 9: ik = -2; break;
					case 10: ik = -4; break;
					case 11: ik = -8; break;
					case 12: ik = -16; break;
					case 13: ik = -32; break;
					case 14: ik = -64; break;
					case 15: ik = -128; break;
					}
				} else {
					// Commands 1 to 8 use 262144 shifted left by the index: icc 0 gives 262144,
					// icc 7 gives 33554432. Commands 9 to 16 use -1 through -128.
					ik= 262144<<icc;
				}
				if (IsCommandEnabled(ik) && CustomCommands[icc] != null) {
					// The name appends the frame index straight after the command number: cc3 in
					// frame 12 gives "cc312".
					AppendToZone(Zones, GetCommandZones(ik), 
							"<input "+w.DTTObj.GetDTTID(iGuid, "cc"+(icc+1))+"type=image " +imal + " name=cc" +(icc+1)+FrIndex + " title=\""
								+ CustomCommands[icc].ToolTip + "\" src=\"images/" + CustomCommands[icc].Image + s + "\"> ");
				}
			}
		}

		w.WriteStr(TBZones[0].Prefix);
		for (i = 1; i <= 10; i++) {
        	// Empty zones are skipped, except the caption-toolbar zone when CaptionToolbarPos is
        	// 1, which is always emitted.
        	if (Zones[i].length() > 0 || (CaptionToolbarPos == 1 && i == CommandZones[35])) {
	            w.WriteStr(TBZones[i].Prefix);
	            w.WriteStr(Zones[i].toString());
	            if (CaptionToolbarPos==1 && i == CommandZones[35])
	            	w.CmdObj.RenderCaptionToolbar(Parent.FormIdx, FrIndex, false);
	            w.WriteStr(TBZones[i].Suffix);
			}
		}
		w.WriteStr(TBZones[0].Suffix);
	}
    
}
