/*
 * Keeps a fixed array of indicator slots and forwards every property read and write to the
 * indicator at a given index, passing the active form index with each call. Each setter also sets
 * MainFrm.RDSB. Render writes the indicators as one HTML table row. SetSysMsg sends text and image
 * to the slot chosen by SystemIndicator. RD3RenderDifferences emits XML for new indicators in full
 * and for the others only where they differ.
 */
package com.melretor.is;

import com.melretor.XMLNode;

import java.io.Serializable;

/**Manages Indicator objects, hosted by a Frame Handler.
* <p><b>Methods:</b>
*     <br>set_XXX(int,boolXXX): Method to set an Indicator property value.
*     <br>XXX(int): Method called to read the value of an Indicator property.
*/
public class IndHandler implements Serializable {

  public AIndicator[] Indicators;
  public WebEntryPoint MainFrm;
  /**
   * Slot number used by SetSysMsg; 0 means no slot is assigned, and messages are then only logged.
   */
  public int SystemIndicator;
  public static int FilledTo=0;
  
  public IndHandler(WebEntryPoint mf) {
    Indicators = new AIndicator[0];
    MainFrm = mf;
    SystemIndicator=0;
    // Sized one larger than MAX_INDICATORS so that slots 1 to MAX_INDICATORS exist; the loops
    // start at 1, leaving slot 0 unused. With MAX_INDICATORS 4 the array has length 5. A value of
    // 0 or less keeps the empty array, so Render writes nothing and RD3RenderDifferences returns
    // false.
    if ( mf.ParamsObj().MAX_INDICATORS>0 ) Indicators = new AIndicator[mf.ParamsObj().MAX_INDICATORS+1];
  }

  public void AppendTo(IndHandler Dst) {
  }

  public void set_Enabled(int idx, boolean bEnabled){
    // idx must name a filled slot.
    Indicators[idx].set_bEnabled(MainFrm.ActiveFormIdx(), bEnabled);
    MainFrm.RDSB=true;
  }

  public void set_Text(int idx, String bText){
    Indicators[idx].set_bText(MainFrm.ActiveFormIdx(), bText);
    MainFrm.RDSB=true;
  }

  public void set_Visible(int idx, boolean bVisible){
    Indicators[idx].set_bVisible(MainFrm.ActiveFormIdx(), bVisible);
    MainFrm.RDSB=true;
  }

  public void set_Image(int idx, String bImage){
    Indicators[idx].set_bImage(MainFrm.ActiveFormIdx(), bImage);
    MainFrm.RDSB=true;
  }


  public boolean Enabled(int idx) { 
   return Indicators[idx].bEnabled(MainFrm.ActiveFormIdx());
  }

  public String Text(int idx) { 
   return Indicators[idx].bText(MainFrm.ActiveFormIdx());
  }

  public boolean Visible(int idx) { 
   return Indicators[idx].bVisible(MainFrm.ActiveFormIdx());
  }

  public String Image(int idx) { 
       return Indicators[idx].bImage(MainFrm.ActiveFormIdx());
  }
  
  public void Render(){
    if ( Indicators.length>0 ) {
        MainFrm.WriteStr("<table id=IntSBTable style=\"width:100%\"><tr>");
        for ( int i=1; i<Indicators.length; i++ ) if ( Indicators[i]!=null ) Indicators[i].Render(MainFrm.ActiveFormIdx(), MainFrm);
        MainFrm.WriteStr("</tr></table>");
    }
  }
  
  /** returns true if at least one indicator is visible.*/
  public boolean IsStatusBarPresent(){
      for ( int i=1; i<Indicators.length; i++ ) if ( Indicators[i]!=null && Indicators[i].bVisible(MainFrm.ActiveFormIdx()) ) return true;
      return false;
  }

    public void SetSysMsg(String Msg) {
        SetSysMsg(Msg, "");
    }
    
    public void SetSysMsg(String Msg, String ImgIdx) {
        if (SystemIndicator > 0) {
            if (MainFrm != null) {
                MainFrm.DTTObj.AddMsg(0x0003, "", 21, "IndicatorHandler.SystemMessage", "Set message to: " + Msg + (ImgIdx.length() > 0 ? "(Img=" + ImgIdx + ")" : ""));
            }
            set_Text(SystemIndicator, Msg);
            // The one-argument overload passes an empty string here.
            set_Image(SystemIndicator, ImgIdx);
        } else {
            if (MainFrm != null) {
                MainFrm.DTTObj.AddMsg(0x0003, "", 22, "IndicatorHandler.SystemMessage", "Message " + Msg + " not added: Indicator Panel not found");
            }
        }
    }
    
    // [RD3]
    private String GetRD3Name(){ return "inh"; }
    
    public boolean RD3RenderDifferences(XMLNode pnode, boolean fulltree){
        if ( Indicators.length==0 ) return false; // don't need to render anything
        XMLNode mynode=null;
        if ( !fulltree ){
            // This scan starts at 0 and only decides whether any indicator is new. If one is, a
            // single ins node carrying parid is added; if none is, mynode stays null.
            for (int i=0; i<Indicators.length; i++) {
                if ( Indicators[i]!=null && Indicators[i].RD3NewObj ) {
                    mynode = pnode.AddNewElement("ins");
                    mynode.SetAttribute("parid", GetRD3Name());
                    break;
                }
            }
        } else mynode = pnode.AddNewElement(GetRD3Name());
        boolean diff = false;
        // In incremental mode, indicators that are not new write under pnode, beside the ins node
        // rather than inside it.
        XMLNode pn = (fulltree) ? mynode : pnode;
        // New indicators are rendered in full, the others only for their differences
        for (int i=1; i<Indicators.length; i++) if ( Indicators[i]!=null ) {
            if ( Indicators[i].RD3NewObj ) {
                Indicators[i].RD3RenderDifferences(mynode,true);
                // Clearing the flag makes the next pass render this indicator by differences only.
                Indicators[i].RD3NewObj = false; 
            } else diff |= Indicators[i].RD3RenderDifferences(pn, fulltree);
        }
        // Only indicators that were not new contribute to this result.
        return diff;
    }

}
