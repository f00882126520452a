/*
 * Serializable list item that writes itself as one "vli" child element, adding only the non-empty
 * text, value, tip and image attributes and, when set, a style index.
 */
package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.XMLNode;

import java.io.Serializable;

final class PVLItem implements Serializable {
    IDVariant Value;
    String Name, Description, Image, Parent, iGuid;
    int VisIdx = -1;

    public boolean RD3RenderDifference(XMLNode pnode, boolean fulltree, WebEntryPoint w) {
        XMLNode mynode = pnode.AddNewElement("vli");
        if (Name != null && Name.length() > 0)
            mynode.SetAttribute("txt", Name);
        if (Value != null && Value.stringValue().length() > 0) {
            String v = Value.stringValue();
            // When the entry point does not use a decimal dot, values whose IDVariant Type is 4 or
            // 2 have dots swapped for commas, so "3.5" is sent as "3,5".
            if (!w.UseDecimalDot() &&
                    (Value.Type == 4 || Value.Type == 2))
                v = v.replace('.', ',');
            mynode.SetAttribute("val", v);
        }
        if (Description != null && Description.length() > 0)
            mynode.SetAttribute("tip", Description);
        if (Image != null && Image.length() > 0)
            mynode.SetAttribute("img", Image);
        // A VisIdx of -1 means no style; any other index is mapped through the entry point's
        // VisualStyleList before output.
        if (VisIdx != -1)
            mynode.SetAttribute("sty", Integer.toString(w.VisualStyleList.GetTrueIdx(VisIdx)));
        return true;
    }
}
