/*
 * Base internal frame for an application form. Init must run first: it links the form to the main
 * window, the in-memory database and the indicator object, and registers the form as its own
 * frame, component and key listener. The frame, component and key events then drive the work. They
 * move focus into the 1-based Frames array, keep the frame inside its parent and ask UnloadForm
 * whether a close may proceed. They also update the main window's window list and menus. Most
 * panel, tree, tab and book callbacks are empty hooks, and a modal form closes itself through
 * CloseModal.
 */
package com.melretor.ia;

import com.melretor.IDConnection;
import com.melretor.IDRemoteConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.idre.CIDREObj;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class WebForm extends JInternalFrame implements InternalFrameListener,ComponentListener,KeyListener
{
    public int FormIdx = 0;
    public IDVariant Caption=new IDVariant();
    public boolean ModalResult=false;
    public boolean ModalFlag=false;
    public boolean Docked=false;

    /**
     * Used from index 1: slot 0 is skipped by PutFocusInto and holds no content it relies on.
     */
    public AFrame[] Frames; 
    /**
     * A value of 0 or less means no frame is focused. Focus, deactivation and popup handling then
     * take their fallback paths.
     */
    public int FocusedFrameIndex=0;//indice del frame con fuoco
    
    public WebEntryPoint MainFrm;
    public IMDBObj IMDB;
    public IndHandler IndObj;

    public boolean JustLoaded;//Indica se è appena caricata
    public int IdxPanelActived;
    public int IdxFieldActived;
    
    Border DefaultBorder=null;

    public JComponent ContentPane=null;
    
    
  /**
   * Must run before any method that uses MainFrm, IMDB or IndObj, since they are assigned only
   * here.
   */
  public void Init(WebEntryPoint p)
  {
    /* set properties on form */
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setResizable(true);
    setClosable(true);
    setMaximizable(true);
    setIconifiable(true);
    addInternalFrameListener(this);
    addComponentListener(this);
    addKeyListener(this);
    // The main window also listens to this form's keys, so its own keystrokes work while the form
    // is active.
    addKeyListener(p);//x service keystrokes!
    // The border is saved here so componentResized can restore it after removing it for a
    // maximized frame.
    DefaultBorder=getBorder();
    
    MainFrm=p;
    IMDB=MainFrm.IwImdb.IMDB;
    IndObj=MainFrm.IndObj;
  }

  /**
   * Call after Docked is set. A docked form loses resizing, maximizing and iconifying and gets a
   * lowered bevel border, which also becomes the border restored on resize.
   */
  public void Init2()
  {
      if (Docked)
          {
            setResizable(false);
            setMaximizable(false);
            setIconifiable(false);
            DefaultBorder=BorderFactory.createLoweredBevelBorder();
            setBorder(DefaultBorder);
          }
  }

  /**
   * Turning modal on requires the form to sit inside a JDialog, because the cast of the window
   * ancestor throws otherwise. The title is moved onto that dialog and the frame is cleared of
   * decorations.
   */
  public void SetModal(boolean m)
  {
    ModalFlag=m;
    if (ModalFlag)
    {
        setFrameIcon( null );
        setClosable(false);
        setIconifiable(false);
        setMaximizable(false);
        setResizable(false);
        ((JDialog)SwingUtilities.getWindowAncestor(this)).setTitle(getTitle());
        setTitle(null); //il titolo e' mostrato dal dialog

        // Maximizing makes the frame fill the dialog. A veto of the maximize is ignored.
        try { setMaximum(true); } catch (Exception e) {}
    }
  }

  public void set_Caption(IDVariant NewCaption)
  {
    Caption=NewCaption;
    setTitle(Caption.stringValue());
    MainFrm.AdjustMTI();
  }

  public CIDREObj SearchBook(String Code)
  {
      return null;
  }

  /**
   * Stores the result for the caller and hides the host dialog. Any failure, such as having no
   * JDialog ancestor, is ignored, and ModalResult is still set.
   */
  void CloseModal(boolean res)
  {
    ModalResult=res;
    try
    {
        JDialog d=((JDialog)SwingUtilities.getWindowAncestor(this));
        d.hide();
    }
    catch(Exception e)
    {
    }
  }

  public void UpdateControls()
  {
  }
  //Passaggio fuoco attivazione
  public void PutFocusInto()
  {
      try{setSelected(true);}catch(Exception e){}
      restoreSubcomponentFocus();
      
        // With no focused frame, focus goes to the first frame from index 1 that has content. Each
        // of those Frames slots is used with no null check.
        if ( FocusedFrameIndex <= 0)
        {
           for(int i=1;i<=Frames.length-1;i++)
           {
                if (Frames[i].Content != null)
                {
                    Frames[i].Content.PutFocusInto();
                    return;
                }
           }
        }
        else
            Frames[FocusedFrameIndex].Content.PutFocusInto();
  }
  
  
public void UnloadForm(IDVariant Cancel)
	{
	}
public void Form_Activate()
	{
  }
  public void Form_Deactivate()
  {
  }
  public void IntFormUnload(IDVariant Cancel)
{}
  public void CmdClickCB(int CmdIdx)
  {
  }
  public void TimerTickCB(int TimIdx)
{}
public void EndModal(int FormIdx,boolean flRis)
{} 
  public void DBError(IDPanel SrcObj,IDRemoteConnection DBConn,IDVariant DBType,IDVariant DBOper,Exception s)
  {
    // The source label joins the form caption and the caption of the panel's frame, for example
    // "Orders - Lines".
    String Source=Caption+" - "+Frames[SrcObj.FrIndex].Caption;
    MainFrm.ErrObj.PanelError(SrcObj, DBConn, DBType.intValue(), DBOper.intValue(), Source, s);
  }
  public void ValidateCell(IDPanel SrcObj,IDVariant ColIndex,IDVariant CellModified,IDVariant Cancel,IDVariant FldWasModified,IDVariant RowWasModified,IDVariant IsInsert){}
  public void ValidateRow(IDPanel SrcObj,IDVariant Cancel){}
  public void DynamicProperties(IDPanel SrcObj){}
  public void CellActivated(IDPanel SrcObj,IDVariant ColIndex,IDVariant Cancel){}
  public void OnChangePage(IDPanel SrcObj,IDVariant NewPage,IDVariant Cancel){}
  public void OnChangeLayout(IDPanel SrcObj,IDVariant NewLayout,IDVariant Cancel){}
  public void OnChangeRow(IDPanel SrcObj){}
  public void GotFocus(IDPanel SrcObj){}
  public void LostFocus(IDPanel SrcObj){}
  public void OnChangeCol(IDPanel SrcObj,int NewColumn){}
  /**
   * In a modal form a double click on a panel closes the dialog with a true result.
   */
  public void OnDoubleClick(IDPanel SrcObj){if (ModalFlag) CloseModal(true);}
  public void OnChangeStatus(IDPanel SrcObj,IDVariant OldStatus){}
  public void OnPanelCommand(IDPanel SrcObj,IDVariant Command,IDVariant Cancel){}
  public void BeforeFind(IDPanel SrcObj,IDVariant Cancel){}
  public void BeforeInsert(IDPanel SrcObj,IDVariant Cancel){}
  public void BeforeUpdate(IDPanel SrcObj,IDVariant Cancel){}
  public void BeforeBlobUpdate(IDPanel SrcObj,IDVariant Cancel,IDVariant Column,IDVariant Size,IDVariant Extension,IDVariant FilePath){}
  public void BeforeDelete(IDPanel SrcObj,IDVariant Cancel){}
  public void AfterInsert(IDPanel SrcObj){}
  public void AfterUpdate(IDPanel SrcObj){}
  public void AfterFind(IDPanel SrcObj){}
  public void AfterBlobUpdate(IDPanel SrcObj,IDVariant Column,IDVariant Size,IDVariant Extension){}
  public void AfterDelete(IDPanel SrcObj){}
  public void BeforeCommit(IDPanel SrcObj,IDVariant Cancel){}
  public void AfterCommit(IDPanel SrcObj,IDVariant RowUpdated,IDVariant RowError){}
  public void OnDBError(IDPanel SrcObj,IDVariant Cancel){}
  public void NodeClick(ATree SrcObj, ATreeNode Node){}
  public void TabClick(OTabView SrcObj){}
  public void OnFormattingPage(OBook SrcObj,int PageID){}
  public void OnFormattingSection(OBook SrcObj,int SectionID){}
  public void OnAfterFormattingSection(OBook SrcObj,int SectionID){}
  public void OnChangingSpan(OBook SrcObj,int SpanIdx,IDVariant OldVal,IDVariant NewVal,IDVariant Cancel){}
  public void OnBoxDrop(OBook SrcObj,IDVariant SrcBoxIdx,IDVariant DstBoxIdx){}
  public void OnBoxTransform(OBook SrcObj,IDVariant BoxIdx,IDVariant NewX,IDVariant NewY,IDVariant NewW,IDVariant NewH,IDVariant Cancel){}
  public void OnConnecting(OBook SrcObj,IDConnection DBConn){}
  public void Activated(OBook SrcObj,int ObjID){}
  public void OnIMDBUpdate(OBook SrcObj,int ReportIdx){}
  public void OnPrint(IDPanel SrcObj,IDVariant Cancel,IDVariant Dest,IDVariant SetWC){}


  public void CmdStateChanged(IDPanel SrcObj,int VisibleState,int EnabledState)
  {
      MainFrm.PanelStateChanged(SrcObj, VisibleState,EnabledState);
  }
  public void IndicatorChanged(IDPanel SrcObj, String Text)
  {
     MainFrm.PanelIndicatorChanged(SrcObj,Text);
  }
  
  public void ShowPopupMenu()
  {
      // Only a focused frame whose content is an IDPanel shows the menu at its HitPoint. Otherwise
      // the menu appears at the centre of the form, for example at 200,150 for a 400 by 300 form.
      if (FocusedFrameIndex > 0 && Frames[FocusedFrameIndex].Content instanceof IDPanel)
        MainFrm.CmdObj.ShowPopupMenu(Frames[FocusedFrameIndex].Content,((IDPanel)Frames[FocusedFrameIndex].Content).HitPoint.x,((IDPanel)Frames[FocusedFrameIndex].Content).HitPoint.y);
      else
        MainFrm.CmdObj.ShowPopupMenu(this,getWidth()/2,getHeight()/2);
  }
  
  //implements InternalFrameListener
    public void internalFrameActivated(InternalFrameEvent e)
  {
      Form_Activate();
    MainFrm.AdjustMTI(); 
  }
  
    public void internalFrameClosed(InternalFrameEvent e)
    {
        MainFrm.PanelCloseForm(this);
        MainFrm.UpdateWinList();
        MainFrm.AdjustMTI(); 
    }
  
   //viene fatto in chiusura
    public void internalFrameClosing(InternalFrameEvent e)
    {
        // JInternalFrame applies the default close operation after the closing event, so switching
        // it here decides the current close: a true Cancel leaves the form open.
        IDVariant Cancel=new IDVariant();
        UnloadForm(Cancel);
        if (Cancel.isTrue())
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        else
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
    
    public void internalFrameDeactivated(InternalFrameEvent e)
    {
        // Only a frame recorded as focused is told to release focus. Form_Deactivate runs in every
        // case.
        if (FocusedFrameIndex > 0)
            Frames[FocusedFrameIndex].Content.ReleaseFocus();
        Form_Deactivate();
    }
    
    public void internalFrameDeiconified(InternalFrameEvent e)
    {
    }
    
  public void internalFrameIconified(InternalFrameEvent e)
  {
  }
  
  
   public void internalFrameOpened(InternalFrameEvent e)
   {
       MainFrm.UpdateWinList();
   }
  
  public void keyPressed(KeyEvent e)
{
    if (ModalFlag)
    {
      int k = e.getKeyCode();
      // Only a modal form reacts: Enter closes it with true and Escape closes it with false.
      if (k == KeyEvent.VK_ENTER || k == KeyEvent.VK_ESCAPE)
        CloseModal(k == KeyEvent.VK_ENTER);
    }
} // end keyPressed
  public void keyReleased(KeyEvent e)
  {
  }
public void keyTyped(KeyEvent e)
{}

  //implements ComponentListener
    public void componentResized(ComponentEvent e)
    {
      // With MTIType "FIXED" no border or position adjustment is made.
      if (!Glb.MTIType.equalsIgnoreCase("FIXED"))
      {
          // A maximized, undocked frame drops its border, and any other state gets DefaultBorder
          // back. The null checks avoid setting a border that is already in place.
          if (isMaximum() && !Docked)
          { if (getBorder()!=null) setBorder(null);  }
          else { if (getBorder()==null) setBorder(DefaultBorder); }
        // A frame whose origin lies past the parent's right or bottom edge is centred: a 200-wide
        // form in an 800-wide parent goes to x 300.
        if (getX() > getParent().getWidth() || getY() > getParent().getHeight()) setLocation((getParent().getWidth()-getWidth())/2 ,(getParent().getHeight()-getHeight())/2);
      }
    }
    
  /**
   * Negative coordinates are clamped to 0, so -10,40 becomes 0,40. The resulting move event finds
   * no negative value and changes nothing.
   */
  public void componentMoved(ComponentEvent e)
  {
      //impedisce coordinate negative
      if (getX() < 0 || getY() < 0)
      {
          int x=getX();
          int y=getY();
          if (x<0) x=0;
          if (y<0) y=0;
          setLocation(x,y);
      }
    }
  
  public void componentHidden(ComponentEvent e)
  {}
  public void componentShown(ComponentEvent e)
  {
   PutFocusInto();
  }
  
  /**
   * Packing changes the size, so a maximized form is maximized again at the end.
   */
  public void RepackWindow()
  {
    boolean wasMaximized = isMaximum();
    pack();
      //x resettare i JSplitPane
    for (int i = 0; i < Frames.length; i++)
    {
      if (Frames[i] != null)
        if (Frames[i].FrameContainer instanceof JSplitPane)
        {
          ((JSplitPane) Frames[i].FrameContainer).resetToPreferredSizes();
        }
    }
    pack();
    //se era massimizzata la devo riportare a finestra massimizzata
    if (wasMaximized)
      try
      {
        setMaximum(true);
      }
      catch (Exception e1)
      {}

  }
  
}
