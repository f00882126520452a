/*
 * An integer Rectangle with left, top, right and bottom accessors and helpers to grow, shrink and
 * intersect it. The setters for the right and bottom edges change the size and keep x and y fixed.
 */
package com.melretor.idre;

import java.awt.Rectangle;
import java.io.Serializable;

/** lightweight class that defines a rect; retrocompatibility macros provided*/
public final class CRect extends Rectangle implements Serializable
{
	/** Empty ctor: both points = (0,0). */
    public CRect()
    {
        super(0,0,0,0);
    }
    /** Ctor with bounds. */
    public CRect(int x1,int y1,int x2,int y2)
    {
        // Corners may come in any order. For example, (10,20,4,5) becomes x 4, y 5, width 6,
        // height 15.
        super(Math.min(x1,x2),Math.min(y1,y2),Math.abs(x2-x1),Math.abs(y2-y1));
    }

    public CRect(CRect Src)
    {
        setRect(Src.x, Src.y, Src.width, Src.height );
    }

    //LITTLE HELPERS 
    public int left(){return x;}
    public int top(){return y;}
    public int right(){return x+width;}
    public int bottom(){return y+height;}
    
	public void setLeft(int newVal){x = newVal;	}
	public void setTop(int newVal) { y = newVal; }
	public void setRight(int newVal) { width = newVal - x; }
	public void setBottom(int newVal) { height = newVal - y; }
	public void setWidth(int newVal) { width = newVal; }
	public void setHeight(int newVal) { height = newVal; }

    /**
     * Only a rectangle with every field zero counts as null; an empty rectangle placed elsewhere
     * does not.
     */
    public boolean IsRectNull(){return (x==0 && y==0 && width==0 && height==0);}
    public void Deflate(float d)
	{
	    Deflate(d,d,d,d);
	}
    public void Deflate(float w,float h)
	{
	    Deflate(w,h,w,h);
	}
    public void Deflate(float l,float t, float r,float b)
	{
		x = (int)(x + l);
		y = (int)(y + t);
		width = (int)(width - (l + r));
		// Float amounts are cut to int after adding. For example, (10,10,100,50) deflated by 2.5
		// becomes (12,12,95,45).
		height = (int)(height - (b + t));
	}
	
    public void Inflate(float d)
	{
	    Inflate(d,d,d,d);
	}
    public void Inflate(float w,float h)
	{
	    Inflate(w,h,w,h);
	}
    public void Inflate(float l,float t, float r,float b)
	{
		x = (int)(x - l);
		y = (int)(y - t);
		width = (int)(width + (l + r));
		height = (int)(height + (b + t));
	}

    public void Intersect(CRect R1, CRect R2)
    {
		x = Math.max(R1.left(), R2.left());
		y = Math.max(R1.top(), R2.top());
		// Rectangles that do not overlap give a negative width or height. For example, x ranges
		// 0–10 and 20–30 give x 20 and width -10.
		setRight(Math.min(R1.left() + R1.width, R2.left() + R2.width));
		setBottom(Math.min(R1.top() + R1.height, R2.top() + R2.height));
    }

    public String toString()
    {
    	return "X="+x+", Y="+y+", W="+width+", H="+height;
    }

}
