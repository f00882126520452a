/*
 * Wraps a set of frames in a Swing JTabbedPane, one tab per item, and keeps each item's tab
 * position in step with the pane. SetItemCount and SetItem fill a 1-based ItemList before Realize
 * builds the pane, realizes each item's content into its own tab and stores the tab position in
 * TabIndex, using -1 for items whose content starts hidden. Component listeners on the contents
 * later remove or reinsert tabs as contents are hidden or shown, shifting the other items'
 * TabIndex. Selection goes through SelectTab, which notifies the parent form and, when auto-size
 * is on, sizes the pane to the selected content and asks the parent to repack.
 */
package com.melretor.ia;

import java.awt.Dimension;

public final class OTabView extends WebFrame implements javax.swing.event.ChangeListener,
                                                        java.awt.event.ComponentListener {


  /**
   * Slot 0 is left null by SetItemCount, so every loop here starts at 1.
   */
  ATab[] ItemList;
  /**
   * Holds an item number, not a pane position; it is 0 when no item has the selected tab position.
   */
  public int SelectedTab;
  public int FrIndex;
  /**
   * Realize maps 1 to 4 onto top, left, bottom and right; any other value keeps the JTabbedPane
   * default placement.
   */
  public int Placement;
  /**
   * When true, SelectTab only records SelectedTab and leaves the pane and the parent untouched.
   */
  public boolean HiddenTabs;
  private boolean iAutoSize = false;

  WebForm Parent;
  /**
   * Stays null until Realize runs, so the methods that touch it check for null first.
   */
  javax.swing.JTabbedPane TheTab;

  public OTabView(WebForm parent) {
    Parent = parent;
  }

  /**
   * Must run before SetItem: for n = 3 it allocates four slots and fills items 1 to 3.
   */
  public void SetItemCount(int n) {
    ItemList = new ATab[n + 1];
    // Items are 1-based, slot 0 stays empty
    for (int i = 1; i < ItemList.length; i++)
      ItemList[i] = new ATab();
  }

  public void SetItem(int n, AFrame f, int fl, String im, String hr, String tt) {
    ItemList[n].Content = f;
    ItemList[n].Flags = fl;
    ItemList[n].Image = im;
    ItemList[n].Tooltip = tt;
    ItemList[n].Header = hr;
  }

  public AFrame GetItem(int n) {
    return ItemList[n].Content;
  }

  /**
   * n is a 1-based pane position: n = 1 selects pane index 0 and maps it to the item whose
   * TabIndex is 0.
   */
  public void SelectTab(int n, boolean flSet) {
    SelectedTab = ItemFromIndex(n - 1);
    if (!HiddenTabs) {
      if (flSet) {
        if (TheTab != null) {
          TheTab.setSelectedIndex(n - 1);
        }
        Parent.TabClick(this);
      }
      if ((TheTab != null) && iAutoSize) {
        // Pane size is the content size plus 20 per tab run plus 6, e.g. a 400x300 content with
        // two runs gives a height of 346; setting the preferred, minimum and maximum sizes to the
        // same value pins the pane before the window is repacked.
        Dimension d = ItemList[SelectedTab].Content.Content.GetContentSize();
        d.height += 20 * TheTab.getTabRunCount() + 6;
        TheTab.setPreferredSize(d);
        TheTab.setMinimumSize(d);
        TheTab.setMaximumSize(d);
        Parent.RepackWindow();
      }
    }
  }


  // Restituisce l'item che occupa il tab di indice dato (0 se nessuno)
  //
  public int ItemFromIndex(int Index) {
    // Hidden items hold -1 and so never match a pane index of 0 or more.
    for (int i = 1; i < ItemList.length; i++)
      if (ItemList[i].TabIndex == Index)
        return i;
    return 0;
  }


  // Seleziona il tab che contiene il frame di indice dato
  //
  public void  SelectFrameByIndex(int FrIndex) {
    // Only the first item with a matching frame index is used, and its tab is selected only if it
    // is currently in the pane; TabIndex + 1 converts to SelectTab's 1-based position.
    for (int i = 1; i < ItemList.length; i++) {
      if (ItemList[i].Content.Index == FrIndex) {
        if (ItemList[i].TabIndex >= 0) {
          SelectTab(ItemList[i].TabIndex + 1, true);
        }
        return;
      }
    }
    return;
  }

  // Funzione di servizio che ogni oggetto deve fornire
  // per cercare un frame dentro di se.
  // Questa funzione cerca un frame dato un suo indirizzo.
  //
  public int FindFrame(AFrame f) {
    // Compares frames by reference and returns the item number, or 0 when the frame is absent.
    for (int i = 1; i < ItemList.length; i++)
      if (ItemList[i].Content == f)
        return i;
    return 0;
  }


  public WebFrame SearchObject(String Code) {
    // Visita le tabview per ricercare l'oggetto usando la ricorsione:
    // il compito dell'oggetto e' solo quello di contattare
    // i propri ITEM perche facciano la ricerca.
    for (int i = 1; i < ItemList.length; i++) {
      // Cerca la presenza dell'oggetto dentro il generico ITEM
      WebFrame o = ItemList[i].Content.Content.SearchObject(Code);
      if (o != null)
        return o;
    }
    return null;
  }

  javax.swing.JComponent Realize(Object container, int Index, String Caption) {
    // Index 1 means a plain container, otherwise a split pane
    int c = 0;
    TheTab = new javax.swing.JTabbedPane();
    TheTab.addChangeListener(this);
    switch (Placement) {
      case 1 : TheTab.setTabPlacement(javax.swing.SwingConstants.TOP); break;
      case 2 : TheTab.setTabPlacement(javax.swing.SwingConstants.LEFT); break;
      case 3 : TheTab.setTabPlacement(javax.swing.SwingConstants.BOTTOM); break;
      case 4 : TheTab.setTabPlacement(javax.swing.SwingConstants.RIGHT); break;
    } // switch
    if (Index==1)
      ((java.awt.Container)container).add(TheTab);
    else
      ((javax.swing.JSplitPane)container).add(TheTab);
    for (int i = 1; i < ItemList.length; i++) {
      // Load the image
      if ((ItemList[i].Image != null) && (ItemList[i].Image.length()>0)) {
        // A failed load clears Image, so addTab gets a null icon for that item.
        ItemList[i].ObjImage = Parent.MainFrm.LoadImage("images/" + ItemList[i].Image);
        if (ItemList[i].ObjImage == null)
          ItemList[i].Image = "";
      }
      // c counts visible tabs; every item is realized into its own tab, which hidden items then
      // remove, receiving -1.
      boolean vis = ItemList[i].Content.Content.isVisible();
      TheTab.addTab(ItemList[i].Header,
                    ItemList[i].ObjImage, null,
                    ItemList[i].Tooltip);
      // The content's Realize fills tab c, and SavedComp keeps the component it placed there so
      // componentShown can reinsert the same component later.
      ItemList[i].TabIndex = c;
      // The listener lets later hide and show events on the content remove and reinsert its tab.
      ItemList[i].Content.Content.addComponentListener(this);
      ItemList[i].Content.Content.Realize(TheTab, c, null);
      ItemList[i].SavedComp = TheTab.getComponentAt(c);
      // With A visible, B hidden and C visible, A gets 0, B briefly takes 1 and is then removed
      // with -1, and C reuses 1.
      if (vis)
        c++;
      else {
        ItemList[i].TabIndex = -1;
        TheTab.remove(c);
      }
    }
    SelectTab(1, true);
    return TheTab;
  }

  public void stateChanged(javax.swing.event.ChangeEvent e) {
    // The pane index is 0-based, so 1 is added for SelectTab.
    SelectTab(TheTab.getSelectedIndex() + 1, true);
  }


  public void componentHidden(java.awt.event.ComponentEvent e) {
    boolean needRepack = false;
    // The hidden component sits inside the component held by the tab, so its parent is looked up;
    // z is -1 when no tab holds it.
    int z = TheTab.indexOfComponent(e.getComponent().getParent());
    // Removing a tab at or before the selected one shifts the selection, so the selection and
    // sizing are reapplied at the end.
    needRepack = (z <= TheTab.getSelectedIndex());

    if (z > -1) {
      int i = ItemFromIndex(z);
      if (i > 0) {
        ItemList[i].TabIndex = -1;
        // Only later items are shifted, because visible items hold tab positions that rise with
        // the item number: with positions 0, 1 and 2, hiding the item at 1 moves the third item to
        // 1.
        for (int j = i + 1; j < ItemList.length; j++)
          if (ItemList[j].TabIndex >= 0)
            ItemList[j].TabIndex--;
        TheTab.remove(z);
      }
    }
    // Resize the window
    if (needRepack)
      SelectTab(TheTab.getSelectedIndex() + 1, true);
  }

  public void componentMoved(java.awt.event.ComponentEvent e) {
  }

  public void componentResized(java.awt.event.ComponentEvent e) {
  }

  public void componentShown(java.awt.event.ComponentEvent e) {
    boolean needRepack = false;
    int z = -1;
    // z ends as the highest tab position among the items before the shown one, or -1 if none are
    // visible. For example, with A at 0, B hidden and C at 1, showing B inserts it at 1 and moves
    // C to 2.
    for (int j = 1; j < ItemList.length; j++) {
      if (ItemList[j].TabIndex > z)
        z = ItemList[j].TabIndex;
      if (ItemList[j].Content.Content == e.getComponent()) {
        if (z < TheTab.getSelectedIndex())
          needRepack = true;
        TheTab.insertTab(ItemList[j].Header, ItemList[j].ObjImage,
                         ItemList[j].SavedComp, ItemList[j].Tooltip, z + 1);
        ItemList[j].TabIndex = z + 1;
        for (int i = j + 1; i < ItemList.length; i++)
          if (ItemList[i].TabIndex > z)
            ItemList[i].TabIndex++;
        break;
      }
    }
    // Resize the window
    if (needRepack)
      SelectTab(TheTab.getSelectedIndex() + 1, true);
  }

  /**
   * Prints each item's header and tab position to standard error.
   */
  void DumpItemList() {
    for (int i = 1; i < ItemList.length; i++) {
      System.err.println(ItemList[i].Header + " " + ItemList[i].TabIndex);
    }
  }

  public void set_AutoSize(boolean b) {
    iAutoSize = b;
    // Reapplies the current selection so the new sizing takes effect at once.
    if (TheTab != null)
      SelectTab(TheTab.getSelectedIndex() + 1, true);
  }

  public boolean AutoSize() {return iAutoSize;}

  public void SetItemCaption(int FrIndex, String NewCaption) {
    for (int i = 1; i < ItemList.length; i++) {
      if (ItemList[i].Content.Index == FrIndex) {
    	if (!ItemList[i].Header.equals(NewCaption)) {
          ItemList[i].Header = NewCaption;
          // A hidden item only gets the new Header, which componentShown uses when it reinserts
          // the tab.
          if ((TheTab != null) && (ItemList[i].TabIndex >= 0))
            TheTab.setTitleAt(ItemList[i].TabIndex, NewCaption);
    	}
        return;
      }
    }
  }

  public String GetItemCaption(int FrIndex) {
    for (int i = 1; i < ItemList.length; i++) {
      if (ItemList[i].Content.Index == FrIndex) {
        return ItemList[i].Header;
      }
    }
    // Returns an empty string when no item holds the frame index.
    return "";
  }

}
