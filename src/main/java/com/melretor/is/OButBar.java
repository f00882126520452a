package com.melretor.is;

import com.melretor.XMLNode;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
* Class that presents a Button Bar component
*/

public final class OButBar extends WebFrame implements Serializable {
  public int CSetIndex;
  public boolean Vertical;
  
  // [RD3]
  private boolean RD3Changed = false;
  /**
   * One change bit per property: bit 0 is CSetIndex and bit 1 is Vertical.
   */
  private BitArray RD3PropChg = new BitArray(2); //BBR PROPERTIES: 0=CSetIndex, 1=Vertical


  /* Constructor */
  public OButBar(WebForm p){    super(p);  }

  // =================================== OButBar's REQUEST BASED METHODS ===================================
    /** Compatibility with CSets and ODockBars */
  public boolean RD(){
      // Asks the command set whether it needs a redraw; without a main frame the answer is false.
      if ( MainFrm != null ) return MainFrm.CmdObj.CSetRD(CSetIndex); 
      else return false;
  }
  public void Render(WebEntryPoint w, WebForm pForm){
      w.CmdObj.RenderButtonBar(CSetIndex, Vertical, pForm.FormIdx);
  }
  /**
   * The main frame is stored before anything else, and commands are processed only when the
   * request is not a data request.
   */
  public void ProcessRequest(WebEntryPoint w, WebForm pForm, HttpServletRequest r, boolean flData) {MainFrm=w; if ( !flData ) w.CmdObj.ProcessRequest(CSetIndex, pForm, w); }
  

  // =================================== OButBar's RD3 BASED METHODS ===================================
    public String GetRD3Name(){ return "bbr"; }

    // [RD3] Call this method when a property has changed, to notify the object that it has to refresh this property
    protected void RD3Change(int idx){ RD3Change(idx, true); } // Set the change flag for the property

    /**
     * Changing a bit also sets RD3Changed, which RD3RenderDifferences checks before it looks at
     * any bits.
     */
    protected void RD3Change(int idx, boolean value){
        RD3PropChg.set(idx, value);
        RD3Changed = true;
    }
    
    /**
     * Returns the node that was written, or null when nothing changed.
     */
    protected XMLNode RD3RenderDifferences(XMLNode mynode, XMLNode pnode, boolean fulltree){
        Parent.MainFrm.CmdObj.DTTTrace(Parent.MainFrm, CSetIndex, 10);
        boolean diff = RD3Changed; // True if the bar has changed properties
        XMLNode retval = super.RD3RenderDifferences(mynode, pnode, fulltree);
        if ( mynode == null ) mynode = retval;
        diff |= (retval != null);
        // A "chg" node is created only when no node exists yet and some property changed.
        if ( mynode == null && RD3Changed ){
            // If the object has properties that have changed, create a node "chg" to put property values
            mynode = pnode.AddNewElement("chg");
            mynode.SetAttribute("id", GetRD3Ident());
            retval = mynode;
        }
        if ( fulltree || RD3Changed ){
            for (int i=0; i<RD3PropChg.length(); i++){
                if ( RD3PropChg.get(i) || fulltree ) SetRD3Property(i, mynode, fulltree);
            }
            RD3Changed = false; // Everything has been read now
            // Clears all bits after sending, so each change is sent once.
            RD3PropChg.set(0, RD3PropChg.length(), false);
        }
        return (diff) ? retval : null;
    }

    private void SetRD3Property(int idx, XMLNode t, boolean nodef){
        switch ( idx ){
            case 0: // CSetIndex
                // On a full render, default values (0 and false) are left out.
                if ( CSetIndex != 0 || !nodef ) t.SetAttribute("cms", "cms:"+CSetIndex);
                break;
            case 1: // Vertical
                if ( Vertical || !nodef ) t.SetAttribute("bvr", Vertical ? "1" : "0");
                break;
        }
    }

}
