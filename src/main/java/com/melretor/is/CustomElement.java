/*
 * Connects a custom client-side element to server code. Property changes and queued method calls
 * are kept until RD3RenderDifferences writes them as XML, either all properties on a full render
 * or only the changed ones. HandleRD3Event takes browser messages: a property change updates the
 * stored value, while any other event is dispatched by reflection to the parent form's method
 * named after the owner's code and the event. The owner is either a WebFrame or a PValue, and that
 * choice decides the identifier, code, caption and form used.
 */
package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDL;
import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.XMLNode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

/**
 * CustomElement is a common class for all "envelope-based" custom elements.
 * This will mediate the properties, methods and events between user-written code and HTML page.
 */

public class CustomElement {

    private Object Parent; // Can be an instance of WebFrame or PValue
    private WebEntryPoint MainFrm;
    private String Classname;
    private ArrayList<Hashtable> Invocations = new ArrayList<Hashtable>();
    /**
     * Property names map to values wrapped by IDMap.Wrap. RD3PropChg records which names changed
     * since the last render.
     */
    private Hashtable Properties = new Hashtable();
    private Hashtable RD3PropChg = new Hashtable();

    public boolean RD3NewObj = false;

    public CustomElement(Object p, String className) {
        Parent = p;
        // For a PValue owner, the main frame is reached through its field and the field's panel.
        if (Parent instanceof WebFrame) MainFrm = ((WebFrame)Parent).MainFrm;
        else if (Parent instanceof PValue) MainFrm = ((PValue)Parent).Parent.Parent.MainFrm;
        Classname = className;
    }

    public String GetRD3Ident() {
        if (Parent instanceof WebFrame) {
            WebFrame pwf = (WebFrame)Parent;
            return GetRD3Name() + ":" + pwf.FrIndex + ":" + pwf.Parent.FormIdx;
        } else if (Parent instanceof PValue) {
            PValue pv = (PValue)Parent;
            // Reuses the PValue's identifier with its element name swapped for "cse", so the
            // element is addressed like the value it replaces.
            return pv.GetRD3Ident().replace(pv.GetRD3Name(), GetRD3Name());
        }
        return "";
    }

    protected String GetRD3Name() {
        return "cse";
    }

    protected XMLNode RD3RenderDifferences(XMLNode pnode, boolean fulltree) {
        // Returns null when nothing changed, unless a full tree is being built.
        boolean RD3Changed = RD3PropChg.size() > 0 || Invocations.size() > 0;
        XMLNode mynode;
        if (fulltree) {
            mynode = pnode.AddNewElement(GetRD3Name());
            mynode.SetAttribute("cls", Classname);
            String el = GetEventsList();
            if (el.length() > 0) mynode.SetAttribute("evl", el);
        } else if (!RD3Changed) return null;
        else mynode = pnode.AddNewElement("chg");

        mynode.SetAttribute("id", GetRD3Ident());

        if (fulltree || RD3PropChg.size() > 0) {
            Set<String> keys = Properties.keySet();
            for (String prop : keys) {
                // Each property value is serialized as JSON into an attribute named after the
                // property.
                if (RD3PropChg.containsKey(prop) || fulltree)
                    mynode.SetAttribute(prop, IDL.JSON_Stringify(Properties.get(prop)));
            }
            RD3PropChg.clear();
        }

        // Queued method calls are written in call order as invoke children, then the queue is
        // emptied, so each call is sent once.
        for (Hashtable invData : Invocations) {
            XMLNode invNode = mynode.AddNewElement("invoke");
            invNode.SetAttribute("met", (String)invData.get("method"));
            invNode.SetAttribute("args", IDL.JSON_Stringify(invData.get("arguments")));
        }
        Invocations.clear();
        return mynode;
    }

    protected String GetEventsList() {
        String code = "";
        if (Parent instanceof WebFrame) code = ((WebFrame)Parent).Code;
        else if (Parent instanceof PValue) code = ((PValue)Parent).Parent.FieldCode;

        String events = "";
        // Scans the form's own declared methods for names of the form code_Event and lists the
        // event names, separated by "|". For example, code "Map1" with methods Map1_Click and
        // Map1_Zoom gives "Click|Zoom". CellActivated and ValidateCell are left out of the list.
        Method[] methods = ParentForm().getClass().getDeclaredMethods();
        for (Method m : methods)
            if (m.getName().startsWith(code + "_")) {
                String eventName = m.getName().substring(code.length() + 1);
                if (!eventName.equals("CellActivated") && !eventName.equals("ValidateCell"))
                    events += (events.length() > 0 ? "|" : "") + eventName;
            }

        return events;
    }

    protected WebForm ParentForm() {
        if (Parent instanceof WebFrame) return ((WebFrame)Parent).Parent;
        else if (Parent instanceof PValue) return ((IDPanel)((PValue)Parent).Parent.Parent).Parent;
        return null;
    }

    public String GetClassname() {
        return Classname;
    }

    //
    // Properties
    //

    public void Clear() {
        Properties.clear();
    }

    public void set_Property(String name, Object value) {
        Properties.put(name, IDMap.Wrap(value));
        RD3PropChg.put(name, true);
    }

    public Object Property(String name) {
        Object propValue = Properties.get(name);
        // Identity comparison with the shared TRUE and FALSE constants turns stored booleans back
        // into plain Boolean values. Any other value is returned as stored.
        if (propValue == IDVariant.TRUE || propValue == IDVariant.FALSE)
            return ((IDVariant)propValue).booleanValue();
        return propValue;
    }

    //
    // Methods
    //

    public void InvokeMethod(String method, IDArray arguments) {
        Hashtable data = new Hashtable();
        data.put("method", method);
        data.put("arguments", arguments);
        Invocations.add(data);
    }

    //
    // Events
    //

    @SuppressWarnings("deprecation")
    public void HandleRD3Event(XMLNode node) throws Exception {
        String eventName = node.GetAttribute("par1");
        // par1 carries the event name and par2 a JSON array of arguments.
        IDArray args = (IDArray)IDL.JSON_Parse(node.GetAttribute("par2"));

        String caption = "";
        String code = "";

        if (Parent instanceof WebFrame) {
            WebFrame pwf = (WebFrame)Parent;
            code = pwf.Code;
            if (pwf.FrIndex > 0) caption = pwf.Parent.Frames[pwf.FrIndex].Caption;
        } else if (Parent instanceof PValue) {
            PField pf = ((PValue)Parent).Parent;
            code = pf.FieldCode;
            caption = pf.Header;
            // In a layout 0 panel the caption also names the row, counted from one, so Index 0
            // shows "(row 1)".
            if (pf.Parent.Layout() == 0) caption += " (row " + (((PValue)Parent).Index + 1) + ")";
        }

        Object[] arguments = new Object[args.Size()];
        for (int i = 0; i < args.Size(); i++)
            if (args.GetDataType(new IDVariant(i)).intValue() == 13) arguments[i] = args.get_Object(new IDVariant(i));
            else arguments[i] = args.get_Value(new IDVariant(i));

        if (eventName.equals("$ChangeProp$")) {
            String propName = ((IDVariant)arguments[0]).stringValue();
            Object propValue = arguments[1];
            MainFrm.DTTObj.SetRequestName(Classname + " property changed", Classname + " " + caption + ": property " + propName + " is changed", 30);
            MainFrm.DTTObj.AddAssign("", caption + "." + propName + " := " + IDL.JSON_Stringify(propValue), "", IDL.JSON_Stringify(Properties.get(propName)));
            // The new value is stored without marking RD3PropChg, so the next differential render
            // does not send it back to the browser.
            Properties.put(propName, propValue);
        } else {
            MainFrm.DTTObj.SetRequestName(Classname + " " + eventName, Classname + " " + caption + ": notify " + eventName + " event", 50);
            WebForm frm = ParentForm();
            Method[] methods = frm.getClass().getDeclaredMethods();
            for (Method m : methods) {
                // The first declared method with exactly that name is invoked with the parsed
                // arguments. If none matches, a "not found" message is logged.
                if (m.getName().equals(code + "_" + eventName)) {
                    m.setAccessible(true);
                    m.invoke(frm, arguments);
                    return;
                }
            }
            MainFrm.DTTObj.AddMsg(1, "", 600, "CustomElement.HandleRD3Event", "Event " + eventName + " not found");
        }
    }
}
