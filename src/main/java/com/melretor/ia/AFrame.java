/*
 * Lays out frames as a binary tree. A leaf realizes its WebFrame content, and an inner node
 * becomes a JSplitPane dividing its two children vertically or horizontally. Realize walks the
 * tree from the root, and FrameContainer keeps each node's component so that set_Caption can
 * retitle it later.
 */
package com.melretor.ia;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public final class AFrame {
    public String Caption = "";
    public boolean Vertical = false;
    public AFrame ChildFrame1 = null;
    public AFrame ChildFrame2 = null;
    public int Width = 0;
    public int Height = 0;
    public int MinWidth = 0;
    public int MinHeight = 0;
    public int MaxWidth = 9999;
    public int MaxHeight = 9999;
    public WebForm Parent = null;
    public WebFrame Content = null;
    public int Index = 0;
    public boolean InTabbed = false;
    public boolean FrHidden = false;
    public Dimension MinSize = null;
    public Dimension MaxSize = null;
		
	/**
	 * Component created by Realize; set_Caption does nothing while it is null.
	 */
	JComponent FrameContainer = null;
	
	public AFrame(int idx) {
 		Index = idx;
 	}
	public void UpdateFrame() {
	}
	/**
	 * Updates a TitledBorder if present, and the Title of an IDBorder found as child 1 of the
	 * container; if that child is missing or of another type, the exception is ignored.
	 */
	public void set_Caption(String NewCaption) {
    	Caption = NewCaption;
		if(!FrHidden && FrameContainer != null) {
			Border b = FrameContainer.getBorder();
			if( b != null && b instanceof TitledBorder) {
				((TitledBorder)(b)).setTitle(Caption);	
			}
		    try {
		    	IDBorder bb = (IDBorder)( FrameContainer.getComponent(1)); 
		    	bb.Title = Caption;
		    	bb.repaint();
		    } catch (Exception e) {};
		}	
    }
	/*
	 * Realize the visual object corresponding to the frame
	 * Visual objects to be added to component "p" using
	 * position descripted by "position"  
	 */
	public void Realize(Object p,String position) {
		if(    ChildFrame1== null 	// end of tree
			&& ChildFrame2== null ) {
			if(Content !=null) {
				// A hidden frame passes a null caption so no title is drawn.
				FrameContainer = Content.Realize(p,Index,(FrHidden) ? null : Caption);
			}
			
		}
		else {
			JSplitPane sp;
    	   	sp =  new JSplitPane( (Vertical) ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, true);
    	   	// The resize weight decides which side gets extra space. A child with equal min and
    	   	// max size keeps its size: weight 0 when the first is fixed, 1 when the second is.
    	   	// Otherwise the weight is the first size over the sum, e.g. heights 100 and 300 give
    	   	// 0.25. If the second size is 0, the default 0.5 stays.
    	   	sp.setResizeWeight(0.5);
    	   	FrameContainer = sp;
	       	if(Vertical) {
	       		if(ChildFrame1.MinHeight == ChildFrame1.MaxHeight ) sp.setResizeWeight(0.0);
	       		else {
	        		if(ChildFrame2.MinHeight == ChildFrame2.MaxHeight ) sp.setResizeWeight(1.0);
	        		else {
	        			if(ChildFrame2.Height != 0 ) sp.setResizeWeight(ChildFrame1.Height/((float)ChildFrame2.Height + ChildFrame1.Height));
	        		}
	       		}
        	}
        	else {
        		if(ChildFrame1.MinWidth == ChildFrame1.MaxWidth ) sp.setResizeWeight(0.0);
	       		else {
	        		if(ChildFrame2.MinWidth == ChildFrame2.MaxWidth ) sp.setResizeWeight(1.0);
	        		else {
	        			if(ChildFrame2.Width != 0 ) sp.setResizeWeight(ChildFrame1.Width/((float)ChildFrame2.Width + ChildFrame1.Width));
	        		}
	        	}
        	}
				// The root frame (Index 1) is added to the container; every other frame expects p
				// to be its parent's split pane.
				if( Index == 1 ) {
					((Container)p).add(sp);
				}
				else {
					((JSplitPane)p).add(sp);
				}
				ChildFrame1.Realize(sp,Vertical ? "top" : "left");
				ChildFrame2.Realize(sp,Vertical ? "bottom" : "right");
			}
		
	}
	
}
