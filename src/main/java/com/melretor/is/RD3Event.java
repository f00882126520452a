/*
 * A named event that renders as one XML element carrying its Ident as "id" plus any attributes
 * collected through SetAttribute.
 */
package com.melretor.is;

import com.melretor.XMLNode;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class RD3Event implements Serializable {

    public String Name, Ident;
    public boolean DontSend = false, CanSendInFulltree = false;

    /**
     * Created on the first SetAttribute call; as a Hashtable it does not keep attribute order.
     */
    private Hashtable Attributes = null;

    public void SetAttribute(String Name, String Value) {
        if (Attributes == null)
            Attributes = new Hashtable();
        Attributes.put(Name, Value);
    }

    public XMLNode Send(XMLNode pnode) {
        return Send(pnode, false);
    }

    public XMLNode Send(XMLNode pnode, boolean fulltree) {
        // Because && binds tighter than ||, nothing is emitted when DontSend is set, or in a full
        // tree unless CanSendInFulltree is set.
        if (fulltree && !CanSendInFulltree || DontSend)
            return null;
        XMLNode n = pnode.AddNewElement(Name);
        n.SetAttribute("id", Ident);
        if (Attributes != null) {
            Enumeration enk = Attributes.keys();
            while (enk.hasMoreElements()) {
                String k = (String) enk.nextElement();
                String v = (String) Attributes.get(k);
                n.SetAttribute(k, v);
            }
        }
        return n;
    }

}
