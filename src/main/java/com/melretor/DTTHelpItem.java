/*
 * Holds a help item's position, size, text, delay and hide flag, and copies them to and from
 * attributes of an XML element. TakeSnapshot creates a child element under the given parent, and
 * LoadSnapshot reads the same attribute names back into the fields.
 */
package com.melretor;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DTTHelpItem implements Serializable
{
    
    public int x=160;
    public int y=20;
    public int w=200;
    public int h=100;
    public double Delay=3;
    public String Text="";
    public boolean Hide=false;
    
    public void TakeSnapshot(Document XMLdoc,Element XMLtopel,String ItemName)
    {
        Element XMLEl=XMLdoc.createElement(ItemName);
        XMLtopel.appendChild(XMLEl);
        XMLEl.setAttribute("Left",x+"");
        XMLEl.setAttribute("Top",y+"");
        XMLEl.setAttribute("Width",w+"");
        XMLEl.setAttribute("Height",h+"");
        XMLEl.setAttribute("Text",Text);
        XMLEl.setAttribute("Delay",Delay+"");
        // The flag is written as "-1" for true and "0" for false.
        XMLEl.setAttribute("Hide",Hide?"-1":"0");
    }
    
    /**
     * Takes the item's own element, not the parent element passed to TakeSnapshot.
     */
    public void LoadSnapshot(Element XMLtopel)
    {
        x=new IDVariant(XMLtopel.getAttribute("Left")).intValue();
        y=new IDVariant(XMLtopel.getAttribute("Top")).intValue();
        w=new IDVariant(XMLtopel.getAttribute("Width")).intValue();
        h=new IDVariant(XMLtopel.getAttribute("Height")).intValue();
        Text=XMLtopel.getAttribute("Text");
        Delay=new IDVariant(XMLtopel.getAttribute("Delay")).dblValue();
        Hide=new IDVariant(XMLtopel.getAttribute("Hide")).booleanValue();
    }
}
