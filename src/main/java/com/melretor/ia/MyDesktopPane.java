/*
 * Reports a preferred size reaching the right and bottom edges of every non-maximized internal
 * frame, skipping frames placed at 10000 or beyond; a frame at (20,30) sized 100x50 gives 120x80.
 */
package com.melretor.ia;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

final class MyDesktopPane extends JDesktopPane
{
	public Dimension getPreferredSize()
	{
		JInternalFrame l[]=getAllFrames();
		Dimension d=new Dimension(0,0);
		for(int i=0;i<l.length;i++)
		{
			if(!l[i].isMaximum())
			{
				Rectangle r=l[i].getBounds();
				if(r.x<10000&&r.y<10000)
				{
					int mx=r.x+r.width;
					int my=r.y+r.height;
					if(mx>d.width) d.width=mx;
					if(my>d.height) d.height=my;
				}
			}
		}
		return d;
	}
}
