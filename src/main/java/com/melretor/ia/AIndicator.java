/*
 * Drives one status-bar label with enabled, visible, text and image state per form index, stored
 * in single or per-form slots as set_AllowPWA selects. RealizeSB creates the label and UpdateSB
 * copies the state onto it. A time-style indicator rewrites its own text once per second. Setters
 * mark the label dirty, and image setters also force the icon to reload.
 */
package com.melretor.ia;

import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public final class AIndicator{
    public int IdxForm;
 	public int Index;
 	public int Width;
 	public int Alignment;
 	public String ToolTip;
 	public int Style;
 	public String Code;
 	boolean iAllowPWA = false;
 	boolean[] iEnabled = new boolean[1];
 	boolean[] iVisible = new boolean[1];	
 	String[] iText = new String[1];
 	String[] iImage = new String[1];
 	
 	ImageIcon	iImageObj = null;
 	JLabel label = null;
 	private static final int STYLE_TIME = 6;
 	private static final int STYLE_DATE = 7;
 	
 	boolean needRefresh = true;
 	/**
 	 * Separate from needRefresh so the image file is reloaded only after set_bImage, not on every
 	 * text change.
 	 */
 	boolean refreshImage = true;
 	long LastTick = 0;
 	
 	public boolean bEnabled(int i) {
 		return iEnabled[iAllowPWA ? i : 0];
 	}
 	public void set_bEnabled(int i, boolean b) {
 		iEnabled[iAllowPWA ? i : 0] = b;
 		needRefresh = true;
 	}
 	public boolean bVisible(int i) {
 		if(iAllowPWA) {
 			return iVisible[i];
 		}
 		else {
 			if(IdxForm != i && IdxForm > 0) {
 				return false;
 			}
 			else {
 				return iVisible[0];
 			}
 		}
 	}
 	public void set_bVisible(int i, boolean b) {
 		iVisible[iAllowPWA ? i : 0] = b;
 		needRefresh = true;
 	}
 	public String bText(int i) {
 		return iText[iAllowPWA ? i : 0];
 	}
 	public void set_bText(int i, String b) {
 		iText[iAllowPWA ? i : 0] = b;
 		needRefresh = true;
 	}
 	/**
 	 * paintImmediately repaints synchronously.
 	 */
 	public void Refresh() {
 		if(label != null) {
 			label.paintImmediately(0, 0, label.getWidth(), label.getHeight());
 		}
 	}
 	
 	public String bImage(int i) {
 		return iImage[iAllowPWA ? i : 0];
 	}
 	public void set_bImage(int i, String b) {
 		iImage[iAllowPWA ? i : 0] = b;
 		needRefresh = true;
 		refreshImage = true;
 	}
   	/**
   	 * Allocates fresh empty arrays of Glb.MAX_FORMS + 1 slots, discarding earlier state, so call
   	 * it before InitStatus.
   	 */
   	public void set_AllowPWA(boolean b) {
 		iAllowPWA = b;
 		if(iAllowPWA) {
 			iEnabled = new boolean[Glb.MAX_FORMS + 1];
 			iVisible = new boolean[Glb.MAX_FORMS + 1];
 			iText = new String[Glb.MAX_FORMS + 1];
 			iImage = new String[Glb.MAX_FORMS + 1];
 		}
 	}
    /**
     * Text is reset to a single space in each slot touched. IdxForm 0 fills every slot; otherwise
     * only the form's own slot, or slot 0.
     */
    public void InitStatus(boolean bEnabled, boolean bVisible, String bImage) { 
    	if(IdxForm == 0) {
    		for(int i=0;i < iEnabled.length; i++) {
    			iEnabled[i] = bEnabled;
    			iVisible[i] = bVisible;
    			iImage[i] = bImage;
    			iText[i] = " ";
    		}
    	}
    	else {
     		if(iAllowPWA) {
    			iVisible[IdxForm] = bVisible;
    			iEnabled[IdxForm] = bEnabled;
    			iImage[IdxForm] = bImage;
    			iText[IdxForm] = " ";
    		}
    		else {
    			iVisible[0] = bVisible;
    			iEnabled[0] = bEnabled;
    			iImage[0] = bImage;
    			iText[0] = " ";
    		}
    	}
    }
 
   void RealizeSB(JPanel pBar,  WebEntryPoint w) {
 		
        label  = new JLabel(" ");
        label.setBorder(new CompoundBorder(
 		          BorderFactory.createLoweredBevelBorder(),
 				  new EmptyBorder(1,3,1,3)));
 		label.addMouseListener(w);
 		label.setFont(w.StdFont);
 		// Width 0 asks for 1000 pixels, a value above 1 for exactly Width; both raise the height
 		// to at least 21, e.g. Width 120 with natural height 17 gives 120 by 21. Width 1 keeps the
 		// natural size.
 		if(Width == 0) {
 			Dimension d = label.getPreferredSize();
 			if( d.height < 21) d.height = 21;
 			label.setPreferredSize(new Dimension(1000,d.height));
 		}
		if(Width > 1) {
			Dimension d = label.getPreferredSize();
			if( d.height < 21) d.height = 21;
			label.setPreferredSize(new Dimension(Width,d.height));
		}
		if(ToolTip !=null && ToolTip.length() > 0) label.setToolTipText(ToolTip);
		pBar.add(label);

 	}
   
   void UpdateSB(int FormIndex, WebEntryPoint w) {
   		if(Style==STYLE_TIME) {
			// Aggiornamento orologio 
			long z = System.currentTimeMillis();
			// Compares whole seconds, so ticks at 10001 and 10999 milliseconds do not update,
			// while 11000 does.
			if((z/1000) != (LastTick/1000)) {
				SimpleDateFormat df = new SimpleDateFormat("HH.mm.ss");
				set_bText(0,df.format(new Date(z)));
				LastTick = z;
			}
   		}
   		if(needRefresh && label != null) {
   			label.setEnabled(bEnabled(FormIndex));
   			label.setVisible(bVisible(FormIndex));
 			label.setText(bText(FormIndex));
 			if(refreshImage) {
  	            iImageObj = w.LoadImage("images/" + bImage(FormIndex));
  	            label.setIcon(iImageObj);
 			}
   		}
		// Both flags are cleared even if the label was not yet realized, so earlier changes are
		// not applied later.
		needRefresh = false;
		refreshImage = false;
	}
}
