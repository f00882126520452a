/*
 * Base class for the application's forms, with two ways to draw them. Request handling and HTML
 * rendering walk only the root frames (IsRootFrame), and each root frame passes the work on to the
 * frames it owns. ProcessRequest runs a data pass over the whole tree, then a command pass.
 * Changes are tracked two ways: iRD asks for a full HTML render, while the RD3 bit set, the
 * RD3NewObj flags and the queue of deleted messages feed the XML diff written by
 * RD3RenderDifferences. Messages are keyed by Source, Code and NumRow; setting, clearing and
 * removing them updates both kinds of tracking.
 */
package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.XMLNode;
import com.melretor.doc.DOError;
import com.melretor.doc.IDDocument;
import com.melretor.idre.ARptBox;
import com.melretor.idre.CIDREObj;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;

/**
 * Form of the web runtime. Application forms subclass it: they override Init to build the
 * Frames (slot 0 unused) and the event hooks they handle. The form drives its frames through
 * ProcessRequest, Render and RD3RenderDifferences, and keeps the messages shown on it.
 */
public class WebForm implements Serializable
{
  /**
   * Used in every id the form writes: FormIdx 2 gives the div "F2", the caption "F2CAP", frame 3
   * "F2I3" and the RD3 ident "frm:2".
   */
  public int FormIdx = 0;
  public AFrame[] Frames;                 // slot 0 unused
  public WebEntryPoint MainFrm;
  public IMDBObj IMDB;

  public String ActiveElement = "";       // focused cell "F<frame>C<col>R<row>"
  public int FocusPriority = 0;           // priority of the pending focus request, 0 none
  public int IdxFieldActived;

  public boolean Docked = false;
  public int DockType = 0;
  public int OpenAs = 0;                  // 0 normal, otherwise popup, lookup or modal
  public boolean CloseOnSelection = false;
  public boolean Visible = true;

  public OBook PreviewBook = null;
  public WebFrame ParentSuf = null;       // the ASubForm hosting this form
  public ARptBox ParentBox = null;        // the report box hosting this form
  public IDPanel UploadingPanel = null;
  /**
   * Messages are found by the Source object (compared by identity), the Code and the NumRow;
   * SetMessage keeps at most one message per such key.
   */
  public ArrayList Messages = new ArrayList();   // of AMessage

  public String RTCGuid = "";
  public int iVisualFlags = 0;
  public int iBorderType = 0;
  public int ToolbarPosition = 0;
  public int ResModeW = 0;
  public int ResModeH = 0;
  public int DesignWidth = 0;
  public int DesignHeight = 0;
  public int FormWidth = 0;
  public int FormHeight = 0;
  public String HelpFile = "";

  IDVariant iCaption = new IDVariant("");
  String iImage = "";
  IDDocument iDocument = null;
  /**
   * Set by caption and message changes and by SetRD. Render clears it, and RD() also checks the
   * frames' own flags.
   */
  boolean iRD = false;                    // whole form to be rendered again (non RD3 path)

  // RD3
  private boolean RD3Changed = false;
  /**
   * One bit per RD3Glb.FRM_* slot. A set bit means that property is written on the next diff;
   * RD3RenderDifferences clears all bits after writing.
   */
  private BitArray RD3PropChg = new BitArray(RD3Glb.FRM_MAXPROP);
  /**
   * Only messages already sent to the client (RD3Rendered) are queued, because a message never
   * sent has nothing to delete.
   */
  private LinkedList RD3DelMsg = new LinkedList();   // rendered messages removed since the last diff
  boolean RD3NewObj = false;              // opened since the last diff: sent in full once

  public WebForm()
  {
  }

  /**
   * Binds the form to its application. Subclasses call super.Init(w) first, then build their
   * Frames; an IMDB set beforehand (sub-forms) is kept.
   */
  public void Init(WebEntryPoint w)
  {
    MainFrm = w;
    if (IMDB == null)
      IMDB = w.IMDB;
  }

  /**
   * Initialises a form embedded in a sub-form or a report box: the frames are built now.
   */
  public void SetSubMainFrm(WebEntryPoint w, IMDBObj imdb)
  {
    // This must run before Init, because Init copies w.IMDB only while IMDB is still null; so the
    // embedded form keeps imdb.
    IMDB = imdb;
    Init(w);
  }

  public IDVariant Caption()
  {
    return iCaption;
  }

  public void set_Caption(IDVariant NewCaption)
  {
    iCaption = NewCaption;
    // Sets both the RD3 bit and iRD, so the change reaches the client whichever render path runs.
    RD3Change(RD3Glb.FRM_CAPTION);
    // An embedded form also gives its caption to the frame that hosts it
    if (ParentSuf != null && ParentSuf.Parent != null && ParentSuf.FrIndex > 0)
      ParentSuf.Parent.Frames[ParentSuf.FrIndex].set_Caption(NewCaption.stringValue());
    iRD = true;
  }

  public String Image()
  {
    return iImage;
  }

  public void set_Image(String img)
  {
    iImage = img;
    RD3Change(RD3Glb.FRM_IMAGE);
  }

  public IDDocument Document()
  {
    return iDocument;
  }

  public void set_Document(IDDocument doc)
  {
    iDocument = doc;
  }

  public int VisualFlag(int mask)
  {
    // Returns the masked bits, not a boolean. For example, iVisualFlags 0x601 with mask 0x200
    // gives 0x200, which callers test against 0.
    return iVisualFlags & mask;
  }

  // ---------------------------------------------------------------------------------------
  // Frames
  // ---------------------------------------------------------------------------------------

  /**
   * True if frame i is drawn and posted by its own form: frames inside a tab view, frames that
   * are children of a split frame and sub-frames of a panel field are handled by their owner.
   */
  boolean IsRootFrame(int i)
  {
    AFrame f = Frames[i];
    // Frames in a tab view, and frames marked for RD3 deletion, are never root frames.
    if (f == null || f.InTabbed || f.RD3DelObj)
      return false;
    // Scans every other frame on each call; the first owner found decides the result.
    for (int j = 1; j < Frames.length; j++)
    {
      AFrame o = Frames[j];
      if (o == null)
        continue;
      // f is a child of a split frame, so the split frame's ProcessFrameTree or Render reaches it
      // instead.
      if (o.ChildFrame1 == f || o.ChildFrame2 == f)
        return false;
      if (o.Content instanceof IDPanel)
      {
        IDPanel p = (IDPanel)o.Content;
        // A panel field names its sub-frame by index, so this is compared with i, not with the
        // frame object.
        for (int k = 0; p.Fields != null && k < p.Fields.length; k++)
          if (p.Fields[k] != null && p.Fields[k].SubFrame == i)
            return false;
      }
    }
    return true;
  }

  public IDPanel SearchPanel(String Code)
  {
    // Checks the content type before the code, so a panel and a book may share a code without
    // clashing.
    for (int i = 1; Frames != null && i < Frames.length; i++)
      if (Frames[i] != null && Frames[i].Content instanceof IDPanel && Frames[i].Content.Code.equals(Code))
        return (IDPanel)Frames[i].Content;
    return null;
  }

  public CIDREObj SearchBook(String Code)
  {
    for (int i = 1; Frames != null && i < Frames.length; i++)
      if (Frames[i] != null && Frames[i].Content instanceof OBook && Frames[i].Content.Code.equals(Code))
        return ((OBook)Frames[i].Content).BookObj;
    return null;
  }

  /**
   * Adds to al the forms embedded in this one (sub-form frames and report boxes), recursively.
   */
  public void GetSubForm(LinkedList al)
  {
    for (int i = 1; Frames != null && i < Frames.length; i++)
    {
      if (Frames[i] == null)
        continue;
      WebFrame c = Frames[i].Content;
      if (c instanceof ASubForm)
      {
        WebForm f = ((ASubForm)c).pSubForm;
        // The contains check keeps a form from being added twice when two hosts reach it, and it
        // also stops endless recursion.
        if (f != null && !al.contains(f))
        {
          al.add(f);
          f.GetSubForm(al);
        }
      }
      else if (c instanceof OBook && ((OBook)c).BookObj != null)
        ((OBook)c).BookObj.Book.GetSubForm(al);
    }
  }

  /**
   * Resizes an embedded form to its container: the root frames share the new size.
   */
  public void Resize(int w, int h)
  {
    FormWidth = w;
    FormHeight = h;
    RD3Change(RD3Glb.FRM_FORMWIDTH);
    RD3Change(RD3Glb.FRM_FORMHEIGHT);
    // Every root frame gets the full w and h; frames that IsRootFrame rejects are left alone here.
    for (int i = 1; Frames != null && i < Frames.length; i++)
      if (IsRootFrame(i))
        Frames[i].Resize(w, h);
  }

  // ---------------------------------------------------------------------------------------
  // Request
  // ---------------------------------------------------------------------------------------

  /**
   * Posts the request to the frames: first the data pass, then the command pass.
   */
  public void ProcessRequest(WebEntryPoint w, HttpServletRequest r)
  {
    // The first call finishes the data pass on every root tree before the second call starts the
    // command pass on any of them.
    ProcessRequest(w, r, true);
    ProcessRequest(w, r, false);
  }

  /**
   * One pass over the root frames; each frame forwards it to its children and sub-frames.
   */
  public void ProcessRequest(WebEntryPoint w, HttpServletRequest r, boolean flData)
  {
    if (Frames == null)
      return;
    for (int i = 1; i < Frames.length; i++)
      if (IsRootFrame(i))
        ProcessFrameTree(Frames[i], w, r, flData);
  }

  private void ProcessFrameTree(AFrame f, WebEntryPoint w, HttpServletRequest r, boolean flData)
  {
    // The frame recurses only when both children exist; a frame with one or no child handles the
    // request itself.
    if (f.ChildFrame1 != null && f.ChildFrame2 != null)
    {
      ProcessFrameTree(f.ChildFrame1, w, r, flData);
      ProcessFrameTree(f.ChildFrame2, w, r, flData);
    }
    else
      f.ProcessRequest(w, r, flData);
  }

  /**
   * Upload request: the panel in upload mode receives the file.
   */
  public void UploadBlob(WebEntryPoint w, HttpServletRequest r)
  {
    if (UploadingPanel != null)
      UploadingPanel.UploadBlob(w, this, r);
  }

  /**
   * Blob download request for frame FrIdx.
   */
  public boolean DownloadBlob(WebEntryPoint w, int FrIdx, int BlobNum)
  {
    // Slot 0, out-of-range indexes and frames without content all return false without calling
    // anything.
    if (Frames == null || FrIdx < 1 || FrIdx >= Frames.length || Frames[FrIdx] == null || Frames[FrIdx].Content == null)
      return false;
    return Frames[FrIdx].Content.DownloadBlob(BlobNum, w);
  }

  // ---------------------------------------------------------------------------------------
  // HTML render
  // ---------------------------------------------------------------------------------------

  public void SetRD()
  {
    iRD = true;
  }

  /**
   * True if the form or one of its frames must be rendered again.
   */
  public boolean RD()
  {
    if (iRD)
      return true;
    // Stops at the first frame that reports RD().
    for (int i = 1; Frames != null && i < Frames.length; i++)
      if (Frames[i] != null && Frames[i].RD())
        return true;
    return false;
  }

  /**
   * Writes the HTML of the form: caption (visual flag 1, icon 0x200), messages (0x400) and the
   * frame tree.
   */
  public void Render(WebEntryPoint w)
  {
    w.WriteStr("<div class=FormDiv id=F" + FormIdx + ">");
    if (VisualFlag(1) != 0)
    {
      w.WriteStr("<div class=FormCaption id=F" + FormIdx + "CAP>");
      // The icon is drawn only when flag 0x200 is set and an image is named. HtmlConstraints 1
      // uses the class "abm" instead of the align attribute.
      if (VisualFlag(0x200) != 0 && iImage.length() > 0)
        w.WriteStr("<img src=\"images/" + iImage + "\" " + (w.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle") + " alt=\"\">&nbsp;");
      w.WriteStr(Glb.HTMLEncode(iCaption.stringValue(), false, true));
      w.WriteStr("</div>");
    }
    if (VisualFlag(0x400) != 0)
      RenderMessages(w);
    // Each root frame gets its own wrapper div; its child frames are drawn inside by
    // Frames[i].Render.
    if (Frames != null)
      for (int i = 1; i < Frames.length; i++)
        if (IsRootFrame(i))
        {
          w.WriteStr("<div class=FormFrame id=F" + FormIdx + "I" + i + ">");
          Frames[i].Render(w, this);
          w.WriteStr("</div>");
        }
    w.WriteStr("</div>");
    // Only the form's own flag is cleared here; the frames keep or clear their flags in their own
    // Render.
    iRD = false;
  }

  void RenderMessages(WebEntryPoint w)
  {
    // With no messages, not even the empty container div is written.
    if (Messages.size() == 0)
      return;
    w.WriteStr("<div class=FormMessages id=F" + FormIdx + "MSG>");
    for (int i = 0; i < Messages.size(); i++)
      ((AMessage)Messages.get(i)).Render(w);
    w.WriteStr("</div>");
  }

  // ---------------------------------------------------------------------------------------
  // Messages
  // ---------------------------------------------------------------------------------------

  public void SetMessage(Object Source, int Type, String Text, String Icon, String Code, int NumRow, boolean Activable)
  {
    SetMessage(Source, Type, Text, Icon, Code, NumRow, Activable, null);
  }

  /**
   * Creates or updates the message of Source with this Code and row. Type 0 or an empty text
   * removes it.
   */
  public void SetMessage(Object Source, int Type, String Text, String Icon, String Code, int NumRow, boolean Activable, DOError SrcErr)
  {
    AMessage m = null;
    for (int i = 0; i < Messages.size(); i++)
    {
      AMessage o = (AMessage)Messages.get(i);
      // Source is compared by reference, so two equal but distinct source objects get separate
      // messages.
      if (o.Source == Source && o.Code.equals(Code) && o.NumRow == NumRow)
      {
        m = o;
        break;
      }
    }
    // When the message is removed, the lookup above is what finds it; if none exists, nothing
    // happens.
    if (Type == 0 || Text == null || Text.length() == 0)
    {
      if (m != null)
        RemoveMessage(m);
      return;
    }
    // A new message starts with its RD3Rendered flag unset, so the next RD3RenderDifferences sends
    // it in full.
    if (m == null)
    {
      m = new AMessage();
      m.Parent = this;
      m.Source = Source;
      m.Code = Code;
      m.NumRow = NumRow;
      Messages.add(m);
    }
    // Only the values that really change set RD3 bits, so resending the same text, icon and type
    // writes no diff.
    if (!Text.equals(m.Text))
    {
      m.Text = Text;
      m.RD3Change(RD3Glb.MSG_TEXT);
    }
    // A null icon is stored as "", so later comparisons never see null.
    if (Icon == null)
      Icon = "";
    if (!Icon.equals(m.Icon))
    {
      m.Icon = Icon;
      m.RD3Change(RD3Glb.MSG_ICON);
    }
    if (m.Type != Type)
    {
      m.Type = Type;
      m.RD3Change(RD3Glb.MSG_TYPE);
    }
    // Activable and SrcErr are updated without any RD3 bit, so a change to them alone is not sent
    // through RD3.
    m.Activable = Activable;
    m.SrcErr = SrcErr;
    // iRD is set even when nothing changed, so the HTML path always renders again after a
    // SetMessage.
    iRD = true;
  }

  void RemoveMessage(AMessage m)
  {
    Messages.remove(m);
    // Only messages the client already has are queued for a deletion node.
    if (m.RD3Rendered)
      RD3DelMsg.add(m);
    iRD = true;
  }

  /**
   * Removes the messages of source; code null means any code, numRow -1 any row.
   */
  public void ClearMessages(Object Source, String Code, int NumRow)
  {
    // Walks backwards because RemoveMessage shrinks the list. Going forwards, removing index 0
    // would shift the next match to index 0 and skip it.
    for (int i = Messages.size() - 1; i >= 0; i--)
    {
      AMessage m = (AMessage)Messages.get(i);
      if (m.Source == Source && (Code == null || m.Code.equals(Code)) && (NumRow == -1 || m.NumRow == NumRow))
        RemoveMessage(m);
    }
  }

  /**
   * Removes the temporary messages of the panel and of its fields.
   */
  public void RemovePanelTempMsg(IDPanel p)
  {
    for (int i = Messages.size() - 1; i >= 0; i--)
    {
      AMessage m = (AMessage)Messages.get(i);
      // AutoDelete is required for both cases: messages on the panel itself, and messages on a
      // PField whose Parent is p.
      if (m.AutoDelete && (m.Source == p || m.Source instanceof PField && ((PField)m.Source).Parent == p))
        RemoveMessage(m);
    }
  }

  /**
   * True if the form shows messages of sources other than the panel.
   */
  public boolean HasOtherMessages(IDPanel p)
  {
    for (int i = 0; i < Messages.size(); i++)
      if (((AMessage)Messages.get(i)).Source != p)
        return true;
    return false;
  }

  /**
   * Ends the upload mode of the uploading panel, if any.
   */
  public void ResetUpload()
  {
    if (UploadingPanel == null)
      return;
    IDPanel p = UploadingPanel;
    // Cleared before the loop, so the form is out of upload mode even if the field loop fails.
    UploadingPanel = null;
    for (int i = 0; p.Fields != null && i < p.Fields.length; i++)
    {
      PField f = p.Fields[i];
      // Only document fields of row p.AttR that are still marked Uploading are reset, and each one
      // is flagged for RD3.
      if (f != null && f.DataType == Glb.DT_DOC_OLE && f.bValues(p.AttR).Uploading)
      {
        f.bValues(p.AttR).Uploading = false;
        f.bValues(p.AttR).RD3Change(0);
      }
    }
    SetRD();
  }

  // ---------------------------------------------------------------------------------------
  // RD3
  // ---------------------------------------------------------------------------------------

  public String GetRD3Name()
  {
    return "frm";
  }

  public String GetRD3Ident()
  {
    // For example, FormIdx 3 gives "frm:3", the id that "chg" nodes use to point back at this
    // form.
    return GetRD3Name() + ":" + FormIdx;
  }

  public void RD3Change(int idx)
  {
    RD3Change(idx, true);
  }

  /**
   * Passing false clears a single bit, but it still marks the form changed, so the next diff
   * writes a "chg" node.
   */
  public void RD3Change(int idx, boolean value)
  {
    RD3PropChg.set(idx, value);
    RD3Changed = true;
  }

  /**
   * Start of an RD3 request for the frames of the form.
   */
  public void RD3StartRequest()
  {
    // Only the frame contents are notified; frames without content are skipped.
    for (int i = 1; Frames != null && i < Frames.length; i++)
      if (Frames[i] != null && Frames[i].Content != null)
        Frames[i].Content.RD3StartRequest();
  }

  /**
   * End of an RD3 request for the frames of the form.
   */
  public void RD3EndRequest()
  {
    for (int i = 1; Frames != null && i < Frames.length; i++)
      if (Frames[i] != null && Frames[i].Content != null)
        Frames[i].Content.RD3EndRequest();
  }

  /**
   * Writes the form node ("frm" on a full tree and for a newly opened form, "chg" when something
   * changed) with its FRM_* properties, then its frames and messages.
   * @return true if anything changed
   */
  public boolean RD3RenderDifferences(XMLNode pnode, boolean fulltree)
  {
    // A form opened since the last diff is sent whole once; the flag is cleared at once so later
    // calls send only changes.
    fulltree |= RD3NewObj;
    RD3NewObj = false;
    // New items are deletions waiting to be sent, frames not yet sent, or messages not yet
    // rendered. Each of these needs a form node to hang under.
    boolean newItems = RD3DelMsg.size() > 0;
    for (int i = 1; !newItems && Frames != null && i < Frames.length; i++)
      if (Frames[i] != null && Frames[i].RD3NewObj)
        newItems = true;
    for (int i = 0; !newItems && i < Messages.size(); i++)
      if (!((AMessage)Messages.get(i)).RD3Rendered)
        newItems = true;
    XMLNode mynode = null;
    if (fulltree)
      mynode = pnode.AddNewElement(GetRD3Name());
    // When no full tree is written and nothing changed, mynode stays null; newItems being true is
    // what makes it non-null for the new frames and messages below.
    if (mynode == null && (RD3Changed || newItems))
      mynode = pnode.AddNewElement("chg");
    if (mynode != null)
      mynode.SetAttribute("id", GetRD3Ident());
    boolean diff = RD3Changed || newItems;
    // On a full tree every slot is visited with nodef true, so defaults are left out. On a change
    // only flagged slots are written, and always in full, so the client can also go back to a
    // default.
    if (fulltree || RD3Changed)
    {
      for (int i = 0; i < RD3PropChg.length(); i++)
        if (RD3PropChg.get(i) || fulltree)
          SetRD3Property(i, mynode, fulltree);
      RD3Changed = false;
      // Clears every bit from 0 to the end.
      RD3PropChg.set(0, RD3PropChg.length(), false);
    }
    // On a full tree the children go under the form node, otherwise their changes go to pnode;
    // new frames and messages are always sent in full under the form node.
    XMLNode pn = fulltree ? mynode : pnode;
    for (int i = 1; Frames != null && i < Frames.length; i++)
    {
      AFrame f = Frames[i];
      if (f == null)
        continue;
      // A new frame is always written whole under mynode, whatever fulltree says. Its result is
      // not added to diff because newItems already made diff true.
      if (f.RD3NewObj)
      {
        f.RD3RenderDifferences(mynode, true);
        f.RD3NewObj = false;
      }
      else
        diff |= f.RD3RenderDifferences(pn, fulltree);
    }
    // A full tree lists only the current messages, so pending deletions are dropped instead of
    // being written.
    if (!fulltree)
      while (RD3DelMsg.size() > 0)
      {
        AMessage m = (AMessage)RD3DelMsg.removeFirst();
        XMLNode ndel = pnode.AddNewElement("chg");
        ndel.SetAttribute("id", m.GetRD3Ident());
        // Each deletion is its own "chg" node with the message's ident and dcl="1", written
        // directly under pnode.
        ndel.SetAttribute("dcl", "1");
      }
    else
      RD3DelMsg.clear();
    for (int i = 0; i < Messages.size(); i++)
    {
      AMessage m = (AMessage)Messages.get(i);
      // Unrendered messages are sent in full under mynode; rendered ones write only their own
      // changes under pnode.
      if (fulltree || !m.RD3Rendered)
        m.RD3RenderDifferences(mynode, true);
      else
        diff |= m.RD3RenderDifferences(pnode, false);
    }
    // True when a form property changed, a new item was found, or a frame or message reported a
    // change.
    return diff;
  }

  /**
   * Writes property idx (RD3Glb.FRM_*) as an attribute of t; with nodef, defaults are skipped.
   * The slots not listed have no member in this form and are never flagged.
   */
  public void SetRD3Property(int idx, XMLNode t, boolean nodef)
  {
    // Indexes outside these cases write nothing, so the full-tree loop can pass every slot.
    switch (idx)
    {
      case RD3Glb.FRM_IDXFORM:
        t.SetAttribute("idx", Integer.toString(FormIdx));
        break;
      case RD3Glb.FRM_CAPTION:
        if (iCaption.stringValue().length() != 0 || !nodef)
          t.SetAttribute("cap", iCaption.stringValue());
        break;
      case RD3Glb.FRM_MODAL:
        if (OpenAs != 0 || !nodef)
          t.SetAttribute("mod", Integer.toString(OpenAs));
        break;
      case RD3Glb.FRM_DOCKED:
        if (Docked || !nodef)
          t.SetAttribute("dck", Docked ? "1" : "0");
        break;
      case RD3Glb.FRM_DOCKTYPE:
        if (DockType != 0 || !nodef)
          t.SetAttribute("dkt", Integer.toString(DockType));
        break;
      case RD3Glb.FRM_VISIBLE:
        // Visible's default is true, so on a full tree "vis" is written only for a hidden form.
        if (!Visible || !nodef)
          t.SetAttribute("vis", Visible ? "1" : "0");
        break;
      case RD3Glb.FRM_TOOLBARPOS:
        if (ToolbarPosition != 0 || !nodef)
          t.SetAttribute("tbp", Integer.toString(ToolbarPosition));
        break;
      case RD3Glb.FRM_FORMWIDTH:
        if (FormWidth != 0 || !nodef)
          t.SetAttribute("wid", Integer.toString(FormWidth));
        break;
      case RD3Glb.FRM_FORMHEIGHT:
        if (FormHeight != 0 || !nodef)
          t.SetAttribute("hei", Integer.toString(FormHeight));
        break;
      case RD3Glb.FRM_RESMODEW:
        if (ResModeW != 0 || !nodef)
          t.SetAttribute("rmw", Integer.toString(ResModeW));
        break;
      case RD3Glb.FRM_RESMODEH:
        if (ResModeH != 0 || !nodef)
          t.SetAttribute("rmh", Integer.toString(ResModeH));
        break;
      case RD3Glb.FRM_PREVIEW:
        // On a change, a null PreviewBook writes an empty "prw", which clears the preview on the
        // client.
        if (PreviewBook != null || !nodef)
          t.SetAttribute("prw", PreviewBook != null ? PreviewBook.GetRD3Ident() : "");
        break;
      case RD3Glb.FRM_BORDERTYPE:
        if (iBorderType != 0 || !nodef)
          t.SetAttribute("bdt", Integer.toString(iBorderType));
        break;
      case RD3Glb.FRM_VISPROP:
        if (iVisualFlags != 0 || !nodef)
          t.SetAttribute("vfl", Integer.toString(iVisualFlags));
        break;
      case RD3Glb.FRM_IMAGE:
        if (iImage.length() != 0 || !nodef)
          t.SetAttribute("img", iImage);
        break;
      case RD3Glb.FRM_CLOSEONSEL:
        if (CloseOnSelection || !nodef)
          t.SetAttribute("cos", CloseOnSelection ? "1" : "0");
        break;
    }
  }

  // ---------------------------------------------------------------------------------------
  // Form level hooks and calls
  // ---------------------------------------------------------------------------------------

  public void Form_Activate()
  {
  }

  /**
   * Fires Form_Activate on the forms embedded in this one.
   */
  public void SubForm_Activate()
  {
    // All nested forms are gathered first and then activated in order, with outer hosts before the
    // forms they contain. This form itself is not in the list.
    LinkedList al = new LinkedList();
    GetSubForm(al);
    for (int i = 0; i < al.size(); i++)
      ((WebForm)al.get(i)).Form_Activate();
  }

  public void UnloadForm(IDVariant Cancel)
  {
  }

  public void CmdClickCB(int CmdIdx)
  {
  }

  public void TimerTickCB(int TimIdx)
  {
  }

  public void OnSendMessage(IDVariant Message, WebForm Sender, IDDocument Document, IDVariant Par1, IDVariant Par2, IDVariant Par3, IDVariant Par4)
  {
  }

  /**
   * Default handling of a database error of a panel, when OnDBError did not skip it.
   */
  public void DBError(IDPanel SrcObj, IDConnection DBConn, IDVariant DBType, IDVariant DBOper, SQLException s)
  {
    // SrcObj.FrIndex must be a valid slot in Frames; the source text is the form caption and the
    // frame caption, joined by " - ".
    String Source = iCaption + " - " + Frames[SrcObj.FrIndex].Caption;
    MainFrm.ErrObj.PanelError(SrcObj, DBConn, DBType.intValue(), DBOper.intValue(), Source, s);
  }

  // ---------------------------------------------------------------------------------------
  // Event hooks fired by panels, books, trees, tab views, graphs and commands. The application
  // form overrides those it handles; the callers need no result beyond the IDVariant
  // out-parameters (Cancel, Skip...), which keep their incoming value here.
  // ---------------------------------------------------------------------------------------

  public void Activated(OBook SrcObj, int ObjID, String BoxName) {}
  /**
   * Like every hook below, the body is empty, so the form does nothing and any IDVariant passed in
   * comes back unchanged.
   */
  public void AfterBlobUpdate(IDPanel SrcObj, IDVariant Column, IDVariant Size, IDVariant Extension) {}
  public void AfterCommit(IDPanel SrcObj, IDVariant RowUpdated, IDVariant RowError) {}
  public void AfterDelete(IDPanel SrcObj) {}
  public void AfterFind(IDPanel SrcObj, IDVariant CmdFind) {}
  public void AfterInsert(IDPanel SrcObj) {}
  public void AfterUpdate(IDPanel SrcObj) {}
  public void BeforeBlobUpdate(IDPanel SrcObj, IDVariant Cancel, IDVariant Column, IDVariant Size, IDVariant Extension, IDVariant FilePath) {}
  public void BeforeCommit(IDPanel SrcObj, IDVariant Cancel) {}
  public void BeforeDelete(IDPanel SrcObj, IDVariant Cancel) {}
  public void BeforeFind(IDPanel SrcObj, IDVariant Cancel) {}
  public void BeforeInsert(IDPanel SrcObj, IDVariant Cancel) {}
  public void BeforeUpdate(IDPanel SrcObj, IDVariant Cancel) {}
  public void CellActivated(IDPanel SrcObj, IDVariant ColIndex, IDVariant Cancel) {}
  public void DynamicProperties(IDPanel SrcObj) {}
  public void NodeClick(ATree SrcObj, ATreeNode Node) {}
  public void OnAfterFormattingSection(OBook SrcObj, int SectionID) {}
  public void OnBookCommand(OBook SrcObj, IDVariant Command, IDVariant Cancel, IDVariant UserOperation) {}
  public void OnBoxDrop(OBook SrcObj, IDVariant SrcBoxIdx, IDVariant DstBoxIdx) {}
  public void OnBoxTransform(OBook SrcObj, IDVariant BoxIdx, IDVariant NewX, IDVariant NewY, IDVariant NewW, IDVariant NewH, IDVariant Cancel) {}
  public void OnChangeCollapse(WebFrame SrcObj, IDVariant Collapsed, IDVariant Cancel) {}
  public void OnChangeGroupCollapse(IDPanel SrcObj, IDVariant GroupIndex) {}
  public void OnChangeLayout(IDPanel SrcObj, IDVariant NewLayout, IDVariant Cancel) {}
  public void OnChangeLocking(IDPanel SrcObj, IDVariant NewValue, IDVariant Cancel) {}
  public void OnChangePage(IDPanel SrcObj, IDVariant NewPage, IDVariant Cancel) {}
  public void OnChangeRow(IDPanel SrcObj) {}
  public void OnChangeSelection(IDPanel SrcObj, IDVariant NewValue, IDVariant Final, IDVariant Cancel) {}
  public void OnChangeStatus(IDPanel SrcObj, IDVariant OldStatus) {}
  public void OnChangeTextSelection(IDPanel SrcObj, IDVariant FieldIndex, IDVariant OldStart, IDVariant OldEnd) {}
  public void OnChangingSpan(OBook SrcObj, int SpanIdx, IDVariant OldVal, IDVariant NewVal, IDVariant Cancel) {}
  public void OnCmdSetChangeExpand(ACommand SrcObj, IDVariant Expanded, IDVariant Cancel) {}
  public void OnCmdSetCommand(ACommand SrcObj, IDVariant CmdIdx, IDVariant ChildIdx, IDVariant Cancel) {}
  public void OnCmdSetGeneralDrag(ACommand SrcObj, IDVariant DragInfo, IDVariant CmdIdx, IDVariant ChildIdx) {}
  public void OnCmdSetGeneralDrop(ACommand SrcObj, IDVariant DragInfo, IDVariant CmdIdx, IDVariant ChildIdx) {}
  public void OnConnecting(OBook SrcObj, IDConnection DBConn) {}
  /**
   * Cancel, Skip and the error values stay as the caller set them, since nothing here writes to
   * them.
   */
  public void OnDBError(IDPanel SrcObj, IDVariant Cancel, IDVariant Skip, IDVariant ErrCode, IDVariant ErrMsg, IDVariant NativeErrNum, IDVariant DBOper, IDDocument FailedDoc) {}
  public void OnDownloadBlob(IDPanel SrcObj, IDVariant Cancel, IDVariant Column, IDVariant Size, IDVariant Extension, IDVariant Inline, IDVariant FileName, IDVariant MimeType) {}
  public void OnExpandingGroup(IDPanel SrcObj, IDVariant Expanded, IDVariant UserOperation) {}
  public void OnFieldListVisibilityChanged(IDPanel SrcObj, IDVariant FieldIndex, IDVariant NewValue, IDVariant Final) {}
  public void OnFocus(IDPanel SrcObj, IDVariant FieldIndex, IDVariant GotFocus) {}
  public void OnFormattingPage(OBook SrcObj, int PageID) {}
  public void OnFormattingSection(OBook SrcObj, int SectionID) {}
  public void OnFrameKeyPress(WebFrame SrcObj, IDVariant KeySet, IDVariant KeyCode, IDVariant Skip) {}
  public void OnGenericDrag(ATree SrcObj, IDVariant DragInfo, IDVariant Button, IDVariant Object) {}
  public void OnGenericDrag(IDPanel SrcObj, IDVariant DragInfo, IDVariant Button, IDVariant Object) {}
  public void OnGenericDrag(OBook SrcObj, IDVariant DragInfo, IDVariant Button, IDVariant Object) {}
  public void OnGenericDrag(OTabView SrcObj, IDVariant DragInfo, IDVariant Button, IDVariant Object) {}
  public void OnGenericDrop(ATree SrcObj, IDVariant DragInfo, IDVariant Cancel, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Object, IDDocument Doc) {}
  public void OnGenericDrop(IDPanel SrcObj, IDVariant DragInfo, IDVariant Cancel, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Col, IDVariant Row, IDDocument Doc) {}
  public void OnGenericDrop(OBook SrcObj, IDVariant DragInfo, IDVariant Cancel, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Object) {}
  public void OnGenericDrop(OTabView SrcObj, IDVariant DragInfo, IDVariant Cancel, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Object) {}
  /**
   * Skip, Cancel and NullValue are not touched here, so the caller's own defaults decide the
   * lookup.
   */
  public void OnGetLKE(IDPanel SrcObj, IDCachedRowSet RS, IDVariant NumTry, IDVariant NullValue, IDVariant Skip, IDVariant Cancel, IDVariant FieldIndex) {}
  public void OnGraphClick(AGraph SrcObj, IDVariant NumSerie, IDVariant Record) {}
  public void OnIMDBUpdate(OBook SrcObj, int ReportIdx) {}
  public void OnMouseClick(AGraph SrcObj, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant NumSerie, IDVariant Record, IDVariant Cancel) {}
  public void OnMouseClick(ATree SrcObj, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Node, IDDocument Doc, IDVariant Cancel) {}
  public void OnMouseClick(IDPanel SrcObj, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Col, IDVariant Row, IDVariant Cancel) {}
  public void OnMouseClick(OBook SrcObj, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Object, IDVariant Cancel) {}
  public void OnMouseClick(OTabView SrcObj, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Tab, IDVariant Cancel) {}
  public void OnMouseDoubleClick(AGraph SrcObj, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant NumSerie, IDVariant Record, IDVariant Cancel) {}
  public void OnMouseDoubleClick(ATree SrcObj, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Node, IDDocument Doc, IDVariant Cancel) {}
  public void OnMouseDoubleClick(IDPanel SrcObj, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Col, IDVariant Row, IDVariant Cancel) {}
  public void OnMouseDoubleClick(OBook SrcObj, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Object, IDVariant Cancel) {}
  public void OnMouseDoubleClick(OTabView SrcObj, IDVariant Button, IDVariant X, IDVariant Y, IDVariant XB, IDVariant YB, IDVariant Tab, IDVariant Cancel) {}
  public void OnMouseOver(IDPanel SrcObj, IDVariant FieldIndex, IDVariant Row) {}
  public void OnOpenPopup(ACommand SrcObj, IDVariant Direction, IDVariant Cancel) {}
  public void OnPanelCommand(IDPanel SrcObj, IDVariant Command, IDVariant Cancel, IDVariant UserOperation) {}
  public void OnPreview(OBook SrcObj) {}
  public void OnPrint(IDPanel SrcObj, IDVariant Cancel, IDVariant Dest, IDVariant SetWC) {}
  public void OnRenderToolbar(IDPanel SrcObj, IDVariant Button, IDVariant Visible) {}
  public void OnReorderColum(IDPanel SrcObj, IDVariant Source, IDVariant Target) {}
  public void OnResizeColum(IDPanel SrcObj, IDVariant FieldIndex, IDVariant OldWidth) {}
  public void OnSelectingRow(IDPanel SrcObj) {}
  public void OnShowMultipleSelection(IDPanel SrcObj, IDVariant NewValue, IDVariant Cancel, IDVariant UserOperation) {}
  public void OnSorting(IDPanel SrcObj, IDVariant FieldIndex, IDVariant Cancel) {}
  public void OnTreeActivateDoc(ATree SrcObj, IDDocument Doc, IDVariant Cancel) {}
  public void OnTreeActivateNode(ATree SrcObj, IDVariant Node, IDVariant Cancel) {}
  public void OnTreeChangeExpandDoc(ATree SrcObj, IDDocument Doc, IDVariant Expanded, IDVariant Cancel) {}
  public void OnTreeChangeExpandNode(ATree SrcObj, IDVariant Node, IDVariant Expanded, IDVariant Cancel) {}
  public void OnTreeChangeSelDoc(ATree SrcObj, IDDocument Doc, IDVariant Selected, IDVariant Cancel, IDVariant Final) {}
  public void OnTreeChangeSelNode(ATree SrcObj, IDVariant Node, IDVariant Selected, IDVariant Cancel, IDVariant Final) {}
  public void OnTreeDropDoc(ATree SrcObj, IDDocument SrcDoc, IDDocument DstDoc, IDVariant ShiftKey, IDVariant AltKey, IDVariant ControlKey, IDVariant Cancel) {}
  public void OnTreeDropNode(ATree SrcObj, IDVariant SourceNode, IDVariant SourceTree, IDVariant DestinationNode, IDVariant ShiftKey, IDVariant AltKey, IDVariant ControlKey) {}
  public void OnTreeExpandDoc(ATree SrcObj, IDDocument Doc, IDVariant Cancel) {}
  public void OnTreeExpandNode(ATree SrcObj, IDVariant Node, IDVariant Cancel) {}
  public void TabClick(OTabView SrcObj, IDVariant PreviousPage, IDVariant Cancel) {}
  /**
   * ValidateCell and ValidateRow reject nothing here: Cancel stays as it was passed in.
   */
  public void ValidateCell(IDPanel SrcObj, IDVariant ColIndex, IDVariant CellModified, IDVariant Cancel, IDVariant FldWasModified, IDVariant RowWasModified, IDVariant IsInsert) {}
  public void ValidateRow(IDPanel SrcObj, IDVariant Cancel) {}
}
