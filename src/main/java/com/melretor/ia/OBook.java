/*
 * Hosts a book rendered by a CIDREObj inside a scrollable panel, with a toolbar for page
 * navigation, printing to PDF and zoom. Realize builds the host panel and toolbar and places them
 * in the given parent, creating a hidden preview dialog when the parent is null. BookObj must be
 * set before painting or any toolbar action, since paintComponent and actionPerformed call it
 * directly. Toolbar actions ask BookObj to print a page range, then refresh the page label and
 * zoom from BookObj's state.
 */
package com.melretor.ia;

import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.idre.CIDREObj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public final class OBook extends WebFrame implements ActionListener
{
	public int Width,Height,FrIndex;
	public String Code;
	public CIDREObj BookObj;
	public JDialog Preview=null;

	static final int TOP_BUTTON=0;
	static final int PREV_BUTTON=1;
	static final int NEXT_BUTTON=2;
	static final int BOTTOM_BUTTON=3;
	static final int PRINT_BUTTON=4;

	String []ToolBarNames={"top","prev","next","bottom","print"};
	String []ToolBarTooltips={"Vai all'inizio","Pagina precedente","Pagina successiva","Vai alla fine",
														 "Crea un file PDF per la stampa"};

	JToolBar BookToolbar;
	JButton []ToolBarButtons=new JButton[ToolBarNames.length];
	JLabel StaticLabel;
	JComboBox ComboZoom;

  public String iGuid = "";
	
    public OBook(WebForm p)
    {
    	Parent=p;
    	this.setBackground(new Color(192,192,192));
    	this.setOpaque(true);
    }

    /**
     * When the component has no graphics context of its own, as when it is not displayable, this
     * falls back to the preview dialog, making it visible first; it returns null if there is no
     * dialog.
     */
    public Graphics getGraphics()
    {
        Graphics g=super.getGraphics();
        if(g!=null) return g;
        if(Preview!=null)
        {
            if(!Preview.isVisible()) Preview.setVisible(true);
            return Preview.getGraphics();
        }
        else return null;
    }

	public WebFrame SearchObject(String iCode)
	{
		if(iCode.equals(this.Code)) return this;
		return null;
	}

	public JComponent Realize(Object p,int Index,String Caption)
	{
    if(p==null)
    {
      // A null parent means a standalone window: the dialog hides on close instead of being
      // disposed, takes the screen size minus 100 pixels of height, and its content pane becomes
      // the parent below.
      Preview=new JDialog((Frame)null,Caption);
      Preview.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
      Preview.setVisible(false);
      Dimension ScreenSize=Toolkit.getDefaultToolkit().getScreenSize();
      ScreenSize.height-=100;
      Preview.setSize(ScreenSize);
      p=Preview.getContentPane();
    }
    
		JPanel bookhost=new JPanel();
		bookhost.setPreferredSize(new Dimension(Width,Height));
		bookhost.setLayout(new BorderLayout());
		BookToolbar=new JToolBar();
		InitializeToolbar();
		bookhost.add(BookToolbar,BorderLayout.NORTH);
		JScrollPane sp=new JScrollPane(this);
		bookhost.add(sp,BorderLayout.CENTER);
    if(Caption!=null) bookhost.setBorder(BorderFactory.createTitledBorder(Caption));
		// A failed cast leaves Tab null; a tabbed pane receives the scroll pane at Index,
		// otherwise Index 1 means a plain Container add and any other Index means p is a
		// JSplitPane.
		JTabbedPane Tab=null;
	  try
	  {
	    Tab=(JTabbedPane)p;
	  }
	  catch(Exception e)
	  {}
		if(Tab!=null) Tab.setComponentAt(Index,sp);
    else
    {
      if(Index==1)
      {
        ((Container)p).add(bookhost);
      }
      else ((JSplitPane)p).add(bookhost);
    }
    return bookhost;
	}
	
	private void InitializeToolbar()
	{
		BookToolbar.setFloatable(false);
		BookToolbar.setRollover(true);
		// The initial text plus 30 extra pixels sets the label width, and min, preferred and max
		// are all set to it so the width stays fixed as the page text changes.
		StaticLabel=new JLabel(" Pagina 0 di 0+");
		StaticLabel.setFont(Parent.MainFrm.StdFont);
		Dimension dim=StaticLabel.getPreferredSize();
		dim.width+=30;
		StaticLabel.setPreferredSize(dim);
		StaticLabel.setMaximumSize(dim);
		StaticLabel.setMinimumSize(dim);
		BookToolbar.add(StaticLabel);
		for(int i=0;i<ToolBarNames.length;i++)
		{
			// A separator sets the print button apart from the four navigation buttons; each icon
			// is loaded from images/ plus the button name plus .gif, and each size is padded by 6
			// pixels each way.
			if(i==PRINT_BUTTON) BookToolbar.addSeparator();
			ToolBarButtons[i]=new JButton(Parent.MainFrm.LoadImage("images/"+ToolBarNames[i]+".gif"));
			ToolBarButtons[i].setFont(Parent.MainFrm.StdFont);
			ToolBarButtons[i].setToolTipText(ToolBarTooltips[i]);
			ToolBarButtons[i].setEnabled(true);
			ToolBarButtons[i].setBorder(null);
			ToolBarButtons[i].addActionListener(this);
			dim=ToolBarButtons[i].getPreferredSize();
			dim.width+=6;dim.height+=6;
			ToolBarButtons[i].setBorder(new CompoundBorder(new EmptyBorder(1,3,1,3),ToolBarButtons[i].getBorder()));
			ToolBarButtons[i].setMinimumSize(dim);
			ToolBarButtons[i].setMaximumSize(dim);
			ToolBarButtons[i].setPreferredSize(dim);
			BookToolbar.add(ToolBarButtons[i]);
		}
		JLabel sl=new JLabel("Zoom  ");
		sl.setFont(Parent.MainFrm.StdFont);
		dim=sl.getPreferredSize();
		dim.width+=30;
		sl.setPreferredSize(dim);
		sl.setMinimumSize(dim);
		sl.setMaximumSize(dim);
		sl.setHorizontalAlignment(SwingConstants.RIGHT);
		BookToolbar.add(sl);
		ComboZoom=new JComboBox();
		ComboZoom.setFont(Parent.MainFrm.StdFont);
		ComboZoom.setEditable(true);
		ComboZoom.addItem(new Integer(50));
		ComboZoom.addItem(new Integer(75));
		ComboZoom.addItem(new Integer(100));
		ComboZoom.addItem(new Integer(200));
		ComboZoom.addItem(new Integer(400));
		ComboZoom.addItem(new Integer(800));
		// Index 2 selects 100 as the initial zoom.
		ComboZoom.setSelectedIndex(2);
		dim=ComboZoom.getPreferredSize();
		dim.width=80;
		ComboZoom.setPreferredSize(dim);
		ComboZoom.setMinimumSize(dim);
		ComboZoom.setMaximumSize(dim);
		ComboZoom.addActionListener(this);
		BookToolbar.add(ComboZoom);
	}
	
	public void UpdateToolbar()
	{
	  int CurrentPage=BookObj.GetPageNumber();
    int TotPages=BookObj.GetTotalPagesNumber();
    boolean PagesConf=BookObj.GetTotalPagesNumberConf();
    // A plus follows the total while BookObj does not confirm it: page 3 of 10 unconfirmed shows "
    // Pagina 3 di 10+".
    StaticLabel.setText(" Pagina "+CurrentPage+" di "+TotPages+(PagesConf?"":"+"));
    int ZoomLevel=BookObj.GetZoom();
    // Because the combo is editable, a zoom value that is not in the list is still shown.
    ComboZoom.setSelectedItem(new Integer(ZoomLevel));
	}
	
	public void actionPerformed(ActionEvent e)
	{
    if(e.getSource()==ComboZoom)
    {
      // the combo is editable, so a typed value arrives as text
      Object sel=ComboZoom.getSelectedItem();
      Integer idx=null;
      if(sel instanceof Integer) idx=(Integer)sel;
      else if(sel!=null)
      {
        try { idx=Integer.valueOf(sel.toString().trim()); } catch(NumberFormatException ex) {}
      }
      // A typed value that does not parse, or a value of zero or less, is ignored; returning here
      // skips the page-range logic and the toolbar refresh.
      if(idx!=null&&idx.intValue()>0)
      {
        BookObj.SetZoom(idx);
      }
      return;
    }
		int ActionIdx=-1;
		for(int i=0;i<ToolBarButtons.length;i++)
		{
			if(e.getSource()==ToolBarButtons[i])
			{
				ActionIdx=i;
				break;
			}
		}
    // -2 marks no page change; a button that leaves either bound at -2 makes no PrintBook call but
    // still refreshes the toolbar.
    int NewFromPage=-2,NewToPage=-2;
	  int CurrentPage=BookObj.GetPageNumber();
		switch(ActionIdx)
		{
			case TOP_BUTTON:		  NewFromPage=1;NewToPage=1;
															break;
			// On page 1 the previous button requests nothing; on page 4 it requests pages 3 to 3.
			case PREV_BUTTON:		  if(CurrentPage>1)
                              {
                                NewFromPage=CurrentPage-1;
                                NewToPage=NewFromPage;
                              }
															break;
			case NEXT_BUTTON:		  NewFromPage=CurrentPage+1;NewToPage=NewFromPage;
															break;
			// Jumps to the last cached page, or to 1 if that is 0, with -1 as the upper bound, the
			// same bound the whole-book print uses.
			case BOTTOM_BUTTON:	  NewFromPage=BookObj.GetLastCachedPage();
                              if(NewFromPage==0) NewFromPage=1;
                              NewToPage=-1;
															break;
			// The current page is kept so that after the PDF run the same page is requested again
			// with destination 1 restored.
			case PRINT_BUTTON:	  NewFromPage=BookObj.GetPageNumber();NewToPage=NewFromPage;
															// print the whole book to the PDF destination, then switch back
															BookObj.set_PrintDestination(2);
														  BookObj.PrintBook(1,-1);
														  BookObj.set_PrintDestination(1);
														  break;
		}
    if(NewFromPage>-2&&NewToPage>-2)
		{
			BookObj.PrintBook(NewFromPage,NewToPage);
		}
		UpdateToolbar();
	}

	protected void paintComponent(Graphics g)
	{
	  super.paintComponent(g);
    // Drawing is delegated to BookObj on the given Graphics after the background is painted.
    BookObj.OnPaint(g);
	}

    public void InitDefMasks()
    {
    	BookObj.SetDefaultMasks("","","","");
    }


    /**
     * Each Fire_ method forwards to the matching handler of the owning WebForm, adding this frame
     * as the source and passing the other arguments, Cancel included, as given.
     */
    public void Fire_OnFormattingPage(int PageID)
    {
      Parent.OnFormattingPage(this,PageID);
    }

    public void Fire_OnFormattingSection(int SectionID)
    {
      Parent.OnFormattingSection(this,SectionID);
    }

    public void Fire_OnAfterFormattingSection(int SectionID)
    {
      Parent.OnAfterFormattingSection(this,SectionID);
    }

    public void Fire_OnChangingSpan(int SpanIdx,IDVariant OldVal,IDVariant NewVal,IDVariant Cancel)
    {
      Parent.OnChangingSpan(this,SpanIdx,OldVal,NewVal,Cancel);
    }

    public void Fire_OnBoxDrop(IDVariant SrcBoxIdx,IDVariant DstBoxIdx)
    {
      Parent.OnBoxDrop(this,SrcBoxIdx,DstBoxIdx);
    }

    public void Fire_OnBoxTransform(IDVariant BoxIdx,IDVariant NewX,IDVariant NewY,IDVariant NewW,IDVariant NewH,IDVariant Cancel)
    {
      Parent.OnBoxTransform(this,BoxIdx,NewX,NewY,NewW,NewH,Cancel);
    }

    public void Fire_OnConnecting(IDConnection DBConn)
    {
      Parent.OnConnecting(this,DBConn);
    }

    public void Fire_Activated(int ObjID)
    {
      Parent.Activated(this,ObjID);
    }

    public void Fire_OnIMDBUpdate(int ReportIdx)
    {
      Parent.OnIMDBUpdate(this,ReportIdx);
    }

}
