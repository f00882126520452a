package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.doc.IDDocument;

import java.io.Serializable;

/**
 * La ASubForm gestisce il nodo di tipo suf, che contiene un {@link CustomElement}
 * oppure un {@link WebForm} incorporato. Le operazioni sul nodo vengono
 * inoltrate all'oggetto contenuto.
 */
public final class ASubForm extends WebFrame implements Serializable
{
  /**
   * Holds either an embedded form or a custom element; Init sets only the one matching the content
   * type.
   */
  protected WebForm pSubForm;
  protected CustomElement pCustomElem;

  private boolean SubFormChanged;
  private boolean RD3Changed;
  private BitArray RD3PropChg;

  public ASubForm(WebForm p)
  {
    super(p);
    pSubForm = null;
    pCustomElem = null;
    SubFormChanged = false;
    RD3Changed = false;
    // Bit 0 tracks height and bit 1 width, as SetRD3Property renders them.
    RD3PropChg = new BitArray(2);
  }

  public void Init(Object Content, WebEntryPoint pMainFrm)
  {
    if (Content instanceof WebForm)
    {
      pSubForm = (WebForm)Content;
      // The back link lets the form find its container, as RD3EndRequest does when walking up.
      pSubForm.ParentSuf = this;
      if (pSubForm.Frames==null)
        pSubForm.SetSubMainFrm(pMainFrm, pMainFrm.IMDB);
    }
    else if (Content instanceof CustomElement)
    {
      pCustomElem = (CustomElement)Content;
    }
  }

  /**
   * Flags are not kept for this node.
   */
  public void set_Flags(int flags)
  {
    // Ignored
  }

  @Override
  public void set_Height(int h)
  {
    // Setting the same height again sends no change and does not resize the inner form.
    if (Height != h)
    {
      set_RD(true);
      RD3Change(0);
      super.set_Height(h);
      if (pSubForm != null)
        pSubForm.Resize(Width, Height);
    }
  }

  @Override
  public void set_Width(int w)
  {
    if (Width != w)
    {
      set_RD(true);
      RD3Change(1);
      super.set_Width(w);
      if (pSubForm != null)
        pSubForm.Resize(Width, Height);
    }
  }

  public void SendMessage(IDVariant Message, Object Sender)
  {
    // Missing parameters are passed as new empty variants rather than null.
    SendMessage(Message, Sender, null, new IDVariant(), new IDVariant(), new IDVariant(), new IDVariant());
  }

  public void SendMessage(IDVariant Message, Object Sender, IDDocument Document)
  {
    SendMessage(Message, Sender, Document, new IDVariant(), new IDVariant(), new IDVariant(), new IDVariant());
  }

  public void SendMessage(IDVariant Message, Object Sender, IDDocument Document, IDVariant Par1)
  {
    SendMessage(Message, Sender, Document, Par1, new IDVariant(), new IDVariant(), new IDVariant());
  }

  public void SendMessage(IDVariant Message, Object Sender, IDDocument Document, IDVariant Par1, IDVariant Par2)
  {
    SendMessage(Message, Sender, Document, Par1, Par2, new IDVariant(), new IDVariant());
  }

  public void SendMessage(IDVariant Message, Object Sender, IDDocument Document, IDVariant Par1, IDVariant Par2,
      IDVariant Par3)
  {
    SendMessage(Message, Sender, Document, Par1, Par2, Par3, new IDVariant());
  }

  /**
   * Metodo per l'invio di un messaggio generico al form contenuto
   *
   * @param Message il messaggio da inviare
   * @param Sender l'oggetto che invia il messaggio
   * @param Document il documento IDCL
   * @param Par1 il primo parametro
   * @param Par2 il secondo parametro
   * @param Par3 il terzo parametro
   * @param Par4 il quarto parametro
   */
  public void SendMessage(IDVariant Message, Object Sender, IDDocument Document, IDVariant Par1, IDVariant Par2,
      IDVariant Par3, IDVariant Par4)
  {
    WebForm pSender = null;

    //Controllo se si tratta di un form
    if (Sender != null)
    {
      // A sender that is not a form is passed on as null.
      if (Sender instanceof WebForm)
        //Effettuo il casting del form che ha inviato il messaggio
        pSender = (WebForm)Sender;
    }
    //Se il form contenuto è diverso da null gli inoltriamo il messaggio
    if (pSubForm != null)
      pSubForm.OnSendMessage(Message, pSender, Document, Par1, Par2, Par3, Par4);
  }

  /**
   * Ritorna il form interno contenuto nella propria {@link ASubForm}.
   * @return Il {@link WebForm} contenuto nella propria {@link ASubForm}
   */
  public WebForm GetIntForm()
  {
    return pSubForm;
  }

  /**
   * Assegna un nuovo form interno; con null il form interno viene rimosso.
   * @param newf Nuovo form interno che sostituisce il corrente.
   */
  public void SetIntForm(WebForm newf)
  {
    if (newf != pSubForm)
    {
      // Replacing goes through Init so the new form gets its back link and main frame; the old
      // custom element is left in place.
      if (newf != null)
        Init(newf, newf.MainFrm);
      else
        pSubForm = null;
      SubFormChanged = true;
    }
  }

  /**
   * Returns the embedded custom element, or null if there is none.
   * 
   * @return the embedded custom element, or null
   */
  public CustomElement GetCustomElem()
  {
    return pCustomElem;
  }

  // RD3

  @Override
  public String GetRD3Name()
  {
    return "suf";
  }

  protected void RD3Change(int idx) { RD3Change(idx, true); }

  protected void RD3Change(int idx, boolean value)
  {
    RD3PropChg.set(idx, value);
    RD3Changed = true;
  }

  @Override
  protected XMLNode RD3RenderDifferences(XMLNode mynode, XMLNode pnode, boolean fulltree)
  {
    boolean diff = false;
    XMLNode retval = super.RD3RenderDifferences(mynode, pnode, fulltree);
    if (mynode==null)
    {
      mynode = retval;
    }
    // Any output from the base class forces a non-null result.
    diff |= retval != null;
    // Creates a change node only when this level has something to send and the base class produced
    // none.
    if (mynode == null && (RD3Changed || SubFormChanged))
    {
      mynode = pnode.AddNewElement("chg");
      mynode.SetAttribute("id", GetRD3Ident());
      retval = mynode;
    }
    if (fulltree || RD3Changed)
    {
      for (int i = 0; i < RD3PropChg.Length; i++)
      {
        if (RD3PropChg.get(i) || fulltree)
        {
          SetRD3Property(i, mynode, fulltree);
        }
      }
      RD3Changed = false;
      // Clears every pending bit once rendered so the next pass sends only new changes.
      RD3PropChg.set(0, RD3PropChg.length(), false);
    }
    if (SubFormChanged)
    {
      // A new inner form must be sent in full, so its whole tree is rendered under this node.
      fulltree = true;
      SubFormChanged = false;
      mynode.SetAttribute("csf", pSubForm != null ? "1" : "0");
      diff = true;
    }
    // In a full render the children nest under this node; otherwise their change nodes go to the
    // parent.
    XMLNode pn = fulltree ? mynode : pnode;
    if (pSubForm != null)
      diff |= pSubForm.RD3RenderDifferences(pn, fulltree);
    else if (pCustomElem != null)
      pCustomElem.RD3RenderDifferences(pn, fulltree);
    // The custom element's output does not count toward the difference flag.
    return diff ? retval : null;
  }

  private void SetRD3Property(int idx, XMLNode t, boolean nodef)
  {
    switch (idx)
    {
      case 0:
        t.SetAttribute("suh", Integer.toString(Height));
        break;
      case 1:
        t.SetAttribute("suw", Integer.toString(Width));
        break;
    }
  }

  @Override
  protected void RD3Resize(int w, int h, String t)
  {
    Height = h;
    Width = w;
    RD3Change(0);
    RD3Change(1);
    super.RD3Resize(w, h, t);
    if (pSubForm != null)
      pSubForm.Resize(Width, Height);
  }

  @Override
  public void RD3EndRequest()
  {
    if (pSubForm != null)
    {
      WebForm f;
      // Walk up to the outermost form containing this subform
      for (f = Parent; f != null && f.ParentSuf != null && ((ASubForm)f.ParentSuf).Parent != null; f = ((ASubForm)f.ParentSuf).Parent);
      for (int i = 0; i < pSubForm.Frames.length; i++)
        if (pSubForm.Frames[i] != null  && pSubForm.Frames[i].Content != null)
        {
          // Inner panels are flagged for validation only when the outermost form is the active
          // one.
          if (f == MainFrm.ActiveForm() &&
              pSubForm.Frames[i].Content instanceof IDPanel)
            ((IDPanel)pSubForm.Frames[i].Content).RD3Validate = true;
          pSubForm.Frames[i].Content.RD3EndRequest();
        }
    }
  }
}
