/*
 * Paints a title strip with a small square toggle near its right edge, and flips the owning
 * WebFrame between collapsed and expanded when that square is pressed. HotRect is set only by
 * paintComponent, from the current width, and the mouse handlers test the pointer against it, so
 * they rely on a paint having run first. The background color and title font are static, created
 * once and then shared by every instance.
 */
package com.melretor.ia;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

final class IDBorder extends JPanel implements MouseListener, MouseMotionListener
{
	private WebFrame Parent;
	String Title;
	private Rectangle HotRect=null;

	private static Color BackColor;
	private static Font TitleFont;
	
	public IDBorder(WebFrame p,String t)
	{
	  Parent=p;
 	  this.Title=t;
	 	if(BackColor==null)
		{
		  BackColor=new Color(90,125,165);
		}
		if(TitleFont==null) TitleFont=new Font("Tahoma",Font.BOLD,11);
		this.setBackground(BackColor);
		this.setOpaque(true);
		this.setPreferredSize(new Dimension(17,17));
		this.setMinimumSize(new Dimension(17,17));
		this.setMaximumSize(new Dimension(17,17));
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		g.setFont(TitleFont);
		g.setColor(Color.white);
		g.drawString(Title,8,13);
		// The square sits 20 pixels from the right edge: with width 200 it spans x 180 to 190 and
		// y 3 to 13, and fill and outline use width-1 so the outline stays inside it.
		HotRect=new Rectangle(this.getWidth()-20,3,11,11);
		g.setColor(Color.blue);
		g.fillRect(HotRect.x,HotRect.y,HotRect.width-1,HotRect.height-1);
		g.setColor(Color.white);
		g.drawRect(HotRect.x,HotRect.y,HotRect.width-1,HotRect.height-1);
		g.drawLine(HotRect.x+2,HotRect.y+HotRect.height/2,
				HotRect.x+HotRect.width-3,HotRect.y+HotRect.height/2);
		// The horizontal stroke is always drawn, making a minus; when the parent is collapsed, the
		// vertical stroke turns it into a plus.
		if(Parent.Collapsed) g.drawLine(HotRect.x+HotRect.width/2,HotRect.y+2,
						HotRect.x+HotRect.width/2,HotRect.y+HotRect.height-3);
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseMoved(MouseEvent e)
	{
		if(HotRect.contains(e.getPoint()))
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		else
		  		setCursor(Cursor.getDefaultCursor());
	}

	public void mouseDragged(MouseEvent e)
	{
	}
	
	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		if(HotRect.contains(e.getPoint()))
		{
			Parent.set_Collapsed(!Parent.Collapsed);
			this.repaint(HotRect.x,HotRect.y,HotRect.width,HotRect.height);
		}
	}

	public void mouseReleased(MouseEvent e)
	{
	}
}
