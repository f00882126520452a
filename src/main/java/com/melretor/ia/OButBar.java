/*
 * Builds a button bar panel laid out along the vertical or horizontal axis and passes CSetIndex
 * and this frame to CmdObj.RealizeButtonBar. It then places the panel in the parent: at Index in a
 * tabbed pane, added to a container when Index is 1, otherwise added to a split pane.
 */
package com.melretor.ia;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public final class OButBar extends WebFrame
{
	public int CSetIndex;
	public boolean Vertical;
	public int FrIndex;
  WebForm Parent;
  JPanel Bar=null;
  public OButBar(WebForm p)
  {
    Parent=p;
  }

	JComponent Realize(Object p,int Index,String Caption)
	{
		Bar=new JPanel();
		if(Vertical) Bar.setLayout(new BoxLayout(Bar,BoxLayout.Y_AXIS));
    else Bar.setLayout(new BoxLayout(Bar,BoxLayout.X_AXIS));
    if(Caption!=null) Bar.setBorder(BorderFactory.createTitledBorder(Caption));
		Parent.MainFrm.CmdObj.RealizeButtonBar(CSetIndex,this);
		
    JTabbedPane Tab=null;
	  try
	  {
	    Tab=(JTabbedPane)p;
	  }
	  catch(Exception e)
	  {}

    if(Tab!=null) Tab.setComponentAt(Index,Bar);
    else
    {
      if(Index==1)
      {
        ((Container)p).add(Bar);
      }
      else ((JSplitPane)p).add(Bar);
    }
    return Bar;
	}
}
