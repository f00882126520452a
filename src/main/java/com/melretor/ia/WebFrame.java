/*
 * Base panel for the content of a form frame, which subclasses extend. It collapses or hides by
 * changing the preferred, minimum and maximum height of its Swing parent, then asks the owning
 * WebForm to repack. Parent must be set and getParent must be a JComponent before set_Collapsed or
 * set_Visible makes a change.
 */
package com.melretor.ia;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class WebFrame extends JPanel
{
      public WebFrame()
      {
          // Every instance starts with an opaque red background until a subclass sets another
          // colour.
          setBackground(new java.awt.Color(255,0,0));
          setOpaque(true);
      }
      
      public String GetCaption(String SrcCaption)
      {
           return SrcCaption;
      }
	  public void PutFocusInto()
          {
            requestFocusInWindow();
          }
          public void ReleaseFocus()
          {
          }

          public WebFrame SearchObject(String iCode)
          {
              return null;
          }
          
          /**
           * Collapsing and hiding each save the parent height in their own field, so each restores
           * the height it saw: a 300-high parent collapsed to 17 returns to 300.
           */
          private int NormalHeightC=0; 
          public boolean Collapsed=false; 
          public boolean Collassable=false;
          public void set_Collapsed(boolean c)
          {
              // A frame that is not Collassable ignores the call, and a call that matches the
              // current state does nothing.
              if (!Collassable) return;
              
              if (Collapsed!=c)
              {
                  if (c)
                  {
                      NormalHeightC=getParent().getHeight();
                      ((JComponent)getParent()).setPreferredSize( new Dimension(getParent().getWidth(),17));
                      ((JComponent)getParent()).setMinimumSize( new Dimension(getParent().getWidth(),17));
                      ((JComponent)getParent()).setMaximumSize( new Dimension(getParent().getWidth(),17) );
                  }
                  else
                  {
                      ((JComponent)getParent()).setPreferredSize( new Dimension(getParent().getWidth(),NormalHeightC));
                      ((JComponent)getParent()).setMinimumSize( new Dimension(getParent().getWidth(),NormalHeightC));
                      ((JComponent)getParent()).setMaximumSize( new Dimension(getParent().getWidth(),NormalHeightC) );
                  }
                  Collapsed=c;
                  // The repack lets the form's layout take up the parent's new fixed height.
                  Parent.RepackWindow();
              }
          }
          //Visible
          
          private int NormalHeightV=0; 
          /**
           * The owning form whose RepackWindow runs after a height change. It is separate from the
           * Swing container returned by getParent.
           */
          public WebForm Parent;
          
          public void set_Visible(boolean v)
          {
                if (v!=Visible())
                {
                  if (!v)
                  {
                      // A hidden frame's parent is fixed at height 0, and showing it again
                      // restores the height saved here.
                      NormalHeightV=getParent().getHeight();
                      ((JComponent)getParent()).setPreferredSize( new Dimension(getParent().getWidth(),0));
                      ((JComponent)getParent()).setMinimumSize( new Dimension(getParent().getWidth(),0));
                      ((JComponent)getParent()).setMaximumSize( new Dimension(getParent().getWidth(),0) );
                  }
                  else
                  {
                      ((JComponent)getParent()).setPreferredSize( new Dimension(getParent().getWidth(),NormalHeightV));
                      ((JComponent)getParent()).setMinimumSize( new Dimension(getParent().getWidth(),NormalHeightV));
                      ((JComponent)getParent()).setMaximumSize( new Dimension(getParent().getWidth(),NormalHeightV) );
                  }
                  
                  setVisible(v);
                  Parent.RepackWindow();
               }

          }
          
          public boolean Visible()
          {
                return(isVisible());
          }

          public Dimension GetContentSize()
          {
            return (getPreferredSize());
          }
      
          /**
           * Subclasses must override this. The base version prints a warning and returns null.
           */
          JComponent Realize(Object p,int Index,String Caption)
          {
              System.err.println("WARNING: Realize not overridden!!!");
              return null;
          }
          
}
