/*
 * Keeps the server-side state of one frame in a web form: visibility, collapse, lock, image, drag
 * and drop, scrollbar mode, size and key listening. Setters flag what changed in a bit set, and
 * RD3RenderDifferences later turns those flags into XML attributes, sending only changed values
 * or, for a full tree, every value that differs from its default. Static tables shared by every
 * frame hold custom toolbar commands and the mapping from command indexes to toolbar zones; the
 * Init methods fill them, and each serialized instance carries a copy. Rendering, request and
 * click hooks are empty or return fixed values in this class.
 */
package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.Rect;
import com.melretor.XMLNode;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class WebFrame implements Serializable
{
   /**
    * Identifier passed to the test recorder when the frame is collapsed or expanded.
    */
   public String iGuid = "";
   public boolean Visible = true,Collapsed = false,Collapsable = true;
   /**
    * While false, RD() and RDCaption() report no pending redraw, and hiding the frame clears its
    * message.
    */
   boolean iExposed = true;
   public boolean Enabled = true,iLocked = false,Lockable = false,ShowInfoMessages = false;
   String iImage = "";
   public WebForm Parent;
   public String Code = "";
   public WebEntryPoint MainFrm;
   /**
    * Redraw flags for the body and the caption; read through RD() and RDCaption(), which also
    * require the frame to be exposed.
    */
   boolean iRD = false,iRDCaption = false;
   public int Width,Height;
   /**
    * Slot of this frame in Parent.Frames; -1 until assigned, and the size setters index
    * Parent.Frames with it.
    */
   public int FrIndex = -1;
   public boolean iCanDrag = false,iCanDrop = false;
   /**
    * Scrollbar mode 0 to 3; 3 is the default and adds no style.
    */
   public int ShowScrollbar = 3;
   
   /**
    * Created on the first SetTag or SetObjTag, so a frame without tags holds no map.
    */
   private HashMap TagMap = null;
   
   static final int MAX_CUSTOMCOMMANDS = 16;
   /**
    * Positive command indexes 2^18 to 2^25 fill custom command slots 0 to 7, because the slot is
    * the exponent minus this offset.
    */
   static final int FIRST_CUSTOMCOMMANDS = 18;
   
   static ACommand [] CustomCommands = new ACommand[16];
   
   static final int MAX_TBZONES = 10;
   /**
    * Zone number per command: slots 0 to 30 hold the exponent of a positive command index, 32 to
    * 36 the special CZ_ entries, and 37 to 44 the negative indexes -1 to -128.
    */
   static int [] CommandZones = new int[3*16];
   
   static final int CZ_COLLAPSE = 32;
   static final int CZ_LOCK = 33;
   static final int CZ_STATUSBAR = 34;
   static final int CZ_CMDSET = 35;
   static final int CZ_QBETIP = 36;
   
   /**
    * Zones 0 to MAX_TBZONES inclusive, hence the extra element.
    */
   static TBZone [] TBZones = new TBZone[MAX_TBZONES+1];
   
   private boolean RD3Changed = false;
   /**
    * One bit per renderable property, using indexes 1 to 9 as numbered in SetRD3Property; bit 0 is
    * only ever cleared.
    */
   private BitArray RD3PropChg = new BitArray(10);
   /**
    * Event settings written only in a full tree and only when they differ from these initial
    * values.
    */
   public int CollapseClickEventDef = 7,MouseClickEventDef = 1,MouseDoubleClickEventDef = 1;
   public String CollapseAnimationDef = null;
   private int ListenKeys = 0;
   
   WebFrame(WebForm form)
   {
      // A frame starts locked whenever the application parameters make panels lockable.
      iLocked = form.MainFrm.ParamsObj().PanelIsLockable;
      Lockable = form.MainFrm.ParamsObj().PanelIsLockable;
      MainFrm = form.MainFrm;
      Parent = form;
      ShowInfoMessages = form.MainFrm.ParamsObj().InfoMessages;
   }

   /**
    * Refuses unlocking when any other frame content in the form, from index 1 up, is a lockable
    * IDPanel whose Status() is 3.
    */
   boolean CanBeUnlocked()
   {
      for (int i=1;i<Parent.Frames.length;i++)
         if (Parent.Frames[i] != null && Parent.Frames[i].Content != null && Parent.Frames[i].Content instanceof IDPanel &&
            Parent.Frames[i].Content != this && Parent.Frames[i].Content.Lockable &&
            ((IDPanel)Parent.Frames[i].Content).Status() == 3)
            return false;
      return true;
   }
   
   public boolean Locked()
   {
      return iLocked;
   }

   public void set_Locked(boolean l)
   {
      if (l == false)
      {
         if (CanBeUnlocked() == false) return;
         // Unlocking this frame locks every other lockable content, so among lockable frames only
         // this one is left unlocked. Locking needs no check.
         for (int i=1;i<Parent.Frames.length;i++)
            if (Parent.Frames[i] != null && Parent.Frames[i].Content != null && Parent.Frames[i].Content != this && Parent.Frames[i].Content.Lockable)
               Parent.Frames[i].Content.set_Locked(true);
      }
      iLocked = l;
      RD3FrameChange(4);
   }
   
   public boolean Exposed()
   {
      return iExposed;
   }

   public void set_Exposed(boolean l)
   {
      iExposed = l;
      // Sending empty text with the INFO type clears any message this frame shows on the parent
      // form.
      if (l == false && Parent != null)
         Parent.SetMessage(this,0,"","","INFO",0,false);
   }

   public void set_Visible(boolean v)
   {
      if (Visible != v)
      {
         Visible = v;
         set_RD(true);
         RD3FrameChange(1);
         // A frame shown as a tab inside a tabbed container also has its tab item shown or hidden
         // there.
         if (Parent != null && FrIndex > -1 && Parent.Frames[FrIndex].InTabbed && Parent.Frames[Parent.Frames[FrIndex].TabIdx] != null)
            ((OTabView)Parent.Frames[Parent.Frames[FrIndex].TabIdx].Content).ChangeItemVisibility(FrIndex,MainFrm);
      }
   }

   public void set_Collapsed(boolean c)
   {
      if (Collapsed != c)
      {
         IDVariant Cancel = new IDVariant();
         String Caption = ""; 
         if (FrIndex > 0 && Parent != null)
            Caption = Parent.Frames[FrIndex].Caption;
         MainFrm.DTTObj.AddMsg(3,"",30,"WebFrame.SetCollapsed","Frame "+Caption+": Firing OnChangeCollapse event");
            
         // Listeners may set Cancel to veto the change. With no parent, Cancel stays false and the
         // change goes ahead.
         if (Parent != null) Parent.OnChangeCollapse(this,new IDVariant(c),Cancel);
         if (Cancel.isFalse())
         {
            // When this frame is the form's preview, collapsing or expanding closes the preview
            // instead of changing Collapsed.
            if (Parent.PreviewBook == this)
            {
                Parent.PreviewBook.RD3ResetPageCache(true);
                Parent.PreviewBook = null;
                Parent.RD3Change(14);
            }
            else
            {
               set_RD(true);
               RD3FrameChange(2);
               Collapsed = c;
            }
            // The remaining calls only record the action in the DTTObj log, request name, test and
            // help items.
            MainFrm.DTTObj.AddMsg(3,"",30,"WebFrame.SetCollapsed","Frame "+Caption+(c ? " collapsed":" expanded"));
            MainFrm.DTTObj.SetRequestName((c ? "Collapse":"Expand")+" Frame","Frame "+Caption+(c ? " collapsed":" expanded"),
               50);
            MainFrm.DTTObj.AddTestItem(iGuid,10,"Frame "+Caption+(c ? " collapsed":" expanded"),"","exp");
            MainFrm.DTTObj.AddHelpItem(0,0,0,0,"Apri il riquadro "+Caption);
         }
      }
   }

   public void set_Collapsable(boolean c)
   {
      if (Collapsable != c)
      {
         Collapsable = c;
         set_RDCaption(true);
         RD3FrameChange(3);
      }
   }

   public boolean CanDrag()
   {
      return iCanDrag;
   }

   public void set_CanDrag(boolean l)
   {
      iCanDrag = l;
      RD3FrameChange(8);
   }

   public boolean CanDrop()
   {
      return iCanDrop;
   }

   public void set_CanDrop(boolean l)
   {
      iCanDrop = l;
      RD3FrameChange(9);
   }

   public String Image()
   {
      return iImage;
   }

   public void set_Image(String img)
   {
      iImage = img;
      RD3FrameChange(6);
   }

   public void ProcessRequest(WebEntryPoint w, WebForm Parent,
         HttpServletRequest r, boolean flData)
   {
   }

   public boolean DownloadBlob(int BlobNum, WebEntryPoint w)
   {
      return false;
   }

   public String GetCaption(String SrcCaption, WebEntryPoint w)
   {
      return Glb.HTMLEncode(SrcCaption,false,true);
   }

   public boolean HasCaptionCommands()
   {
      return false;
   }

   public void RenderCaption(WebEntryPoint w, WebForm Parent)
   {
   }

   public void Render(WebEntryPoint w, WebForm Parent)
   {
   }

   /**
    * Returns a CSS fragment, leading semicolon included, to append to an existing style. Mode 1
    * gives only overflow-y hidden, mode 2 only overflow-x hidden, and 3 or any other value gives
    * nothing.
    */
   public String GetShowScrollbarStyle()
   {
      switch (ShowScrollbar)
      {
          case 0 : return ";overflow-x:hidden;overflow-y:hidden";
          case 1 : return ";overflow-y:hidden";
          case 2 : return ";overflow-x:hidden";
          default: return "";
      }
   }
   
   /**
    * Code lookup hook; no match in this class.
    */
   public WebFrame SearchObject(String iCode)
   {
      return null;
   }

   public Rect GetContentSize()
   {
      return null;
   }

   /**
    * Called once a redraw is done, so both flags start clear for the next round.
    */
   public void ResetRD()
   {
      set_RD(false);
      set_RDCaption(false);
   }

   public boolean RD()
   {
      return iRD && Exposed();
   }

   public void set_RD(boolean b)
   {
      iRD = b;
   }

   public boolean RDCaption()
   {
      return iRDCaption && Exposed();
   }

   public void set_RDCaption(boolean b)
   {
      iRDCaption = b;
   }
   
   public void Resize(int NewWidth, int NewHeight)
   {
      // The stored width is 4 less than requested, e.g. a resize to 300 gives Width 296, while
      // Height is kept as given.
      Width = NewWidth-4;
      Height = NewHeight;
      set_RD(true);
   }

   public void RenderDifference(WebEntryPoint w)
   {
   }

   /**
    * Keys are the tag's string value and share one map with SetObjTag, so a later call with the
    * same key replaces the value.
    */
   public void SetTag(IDVariant tag, IDVariant valore)
   {
      if (TagMap == null) TagMap = new HashMap();
      TagMap.put(tag.stringValue(),valore);
   }

   public IDVariant GetTag(IDVariant tag)
   {
      if (TagMap != null)
      {
         // The value is cast to IDVariant, so a key stored by SetObjTag with another type fails
         // here.
         IDVariant v =(IDVariant)TagMap.get(tag.stringValue());
         if (v != null) return v;
      }
      // A missing key, or no map at all, gives a new empty IDVariant, never null.
      return new IDVariant();
   }

   public void SetObjTag(IDVariant tag, Object valore)
   {
      if (TagMap == null) TagMap = new HashMap();
      TagMap.put(tag.stringValue(),valore);
   }

   public Object GetObjTag(IDVariant tag)
   {
      if (TagMap != null)
      {
         return TagMap.get(tag.stringValue());
      }
      return null;
   }

   /**
    * Maps a command index to a custom command slot and fills it only if free, so the first
    * registration wins. A negative index uses the exponent of its absolute value plus 8: -1 gives
    * slot 8 and -128 slot 15. A positive index uses its exponent minus 18: 262144 gives slot 0 and
    * 33554432 slot 7. Anything outside 0 to 15 is ignored.
    */
   public static synchronized void InitCustomCommand(int Index, String Name, String Image, String Tooltip, int FK)
   {
      int l = 0;
      
      if (Index < 0)
         l=log2(Math.abs(Index))+8;
      else
      {
         l=log2(Index);
         l-=FIRST_CUSTOMCOMMANDS;
      }
      if (l < 0 || l >= MAX_CUSTOMCOMMANDS || CustomCommands[l] != null) return;
      
      CustomCommands[l] = new ACommand();
      CustomCommands[l].Caption = Name;
      CustomCommands[l].ToolTip = Tooltip;
      CustomCommands[l].Image = Image;
      CustomCommands[l].FKNum = FK;
   }

   public static synchronized void InitTBZones()
   {
      // A filled zone 0 means the tables are already set up, so later calls change nothing,
      // including zones changed by InitTBZone or InitCommandZone.
      if (TBZones[0] != null) return;
      for (int i=0;i <= MAX_TBZONES;i++)
         TBZones[i] = new TBZone();
      TBZones[0].Prefix = "";
      TBZones[0].Suffix = "";
      
      CommandZones[CZ_COLLAPSE] = 1;
      CommandZones[CZ_LOCK] = 1;
      CommandZones[CZ_STATUSBAR] = 2;
      CommandZones[CZ_QBETIP] = 2;
      // Index 30 is the exponent of 1073741824.
      CommandZones[log2(1073741824)] = 3;
      CommandZones[log2(1)] = 4;
      CommandZones[log2(2)] = 4;
      CommandZones[log2(4)] = 4;
      CommandZones[log2(32)] = 4;
      CommandZones[log2(64)] = 4;
      CommandZones[log2(16)] = 5;
      CommandZones[log2(8)] = 6;
      CommandZones[log2(128)] = 6;
      CommandZones[log2(256)] = 6;
      CommandZones[log2(16384)] = 7;
      CommandZones[log2(131072)] = 7;
      CommandZones[log2(65536)] = 7;
      CommandZones[log2(32768)] = 7;
      CommandZones[log2(262144)] = 8;
      CommandZones[log2(524288)] = 8;
      CommandZones[log2(1048576)] = 8;
      CommandZones[log2(2097152)] = 8;
      CommandZones[log2(4194304)] = 8;
      CommandZones[log2(8388608)] = 8;
      CommandZones[log2(16777216)] = 8;
      CommandZones[log2(33554432)] = 8;
      
      // Negative command indexes are stored after the special zones
      CommandZones[log2(Math.abs(-1))+36+1] = 8;
      CommandZones[log2(Math.abs(-2))+36+1] = 8;
      CommandZones[log2(Math.abs(-4))+36+1] = 8;
      CommandZones[log2(Math.abs(-8))+36+1] = 8;
      CommandZones[log2(Math.abs(-16))+36+1] = 8;
      CommandZones[log2(Math.abs(-32))+36+1] = 8;
      CommandZones[log2(Math.abs(-64))+36+1] = 8;
      CommandZones[log2(Math.abs(-128))+36+1] = 8;
      
      // Set last so the command set entry keeps zone 9.
      CommandZones[CZ_CMDSET] = 9;
   }

   public static synchronized void InitTBZone(int Index, String Prefix, String Suffix, String CmdSep)
   {
      if (Index < 0 || Index > MAX_TBZONES) return;
      TBZones[Index].Prefix = Prefix;
      TBZones[Index].Suffix = Suffix;
      TBZones[Index].CmdSep = CmdSep;
   }

   /**
    * A nonzero SPIndex is used directly as the slot, which is how the CZ_ entries are moved.
    * Otherwise a positive command goes to the slot of its exponent, and a negative one to exponent
    * plus 37, e.g. -8 goes to slot 40. Zones outside 0 to MAX_TBZONES are ignored.
    */
   public static void InitCommandZone(int CmdIndex, int SPIndex, int Zone)
   {
      if (Zone < 0 || Zone > MAX_TBZONES) return;
      if (SPIndex != 0)
         CommandZones[SPIndex] = Zone;
      else
      if (CmdIndex > 0)
         CommandZones[log2(CmdIndex)] = Zone;
      else
         CommandZones[log2(Math.abs(CmdIndex))+36+1] = Zone;
   }
   
   /**
    * Uses the same slots as InitCommandZone, so the zone read back for a command is the one it was
    * given there.
    */
   protected int GetCommandZones(int CmdIndex)
   {
      if (CmdIndex > 0)
         return CommandZones[log2(CmdIndex)];
      else
         return CommandZones[log2(Math.abs(CmdIndex))+36+1];
   }
   
   /**
    * Counts right shifts until the value is zero, then subtracts one, giving the index of the
    * highest set bit for a positive value: 1 gives 0, 16384 gives 14, and 0 gives -1.
    */
   static int log2(int CmdIndex)
   {
      int l = 0;
      while (CmdIndex != 0)
      {
         l++;
         CmdIndex >>= 1;
      }
      l--;
      return l;
   }

   protected static void AppendToZone(StringBuffer [] Zones, int Zone, String Cmd)
   {
      // The separator goes only between commands, never before the first one in a zone.
      if (Zones[Zone].length() > 0) Zones[Zone].append(TBZones[Zone].CmdSep);
      Zones[Zone].append(Cmd);
   }

   /**
    * Builds a script that, for each custom command with a function key above 0, maps that key to
    * the one-based id "cc" plus the slot number. InitStdFK is called once, before the first
    * mapping, and the result is empty if no command has a key.
    */
   public static String GetCCFK()
   {
      boolean init = false;
      StringBuffer b = new StringBuffer();
      for (int i=0;i < MAX_CUSTOMCOMMANDS;i++)
         if (CustomCommands[i] != null && CustomCommands[i].FKNum > 0)
         {
            if (init == false)
            {
               b.append("InitStdFK();");
               init = true;
            }
            b.append("window.parent.frames['Main'].StdFK["+CustomCommands[i].FKNum+"]='cc"+(i+1)+"';");
         }
      return b.toString();
   }

   /**
    * Combines kind, frame slot and form index, e.g. wfr:2:0; RD3RenderDifferences uses it as the
    * id of the change element.
    */
   public String GetRD3Ident()
   {
      return GetRD3Name()+":"+FrIndex+":"+Parent.FormIdx;
   }

   public String GetRD3Name()
   {
      return "wfr";
   }
   
   protected void RD3FrameChange(int idx)
   {
      RD3FrameChange(idx,true);
   }
   
   protected void RD3FrameChange(int idx, boolean value)
   {
      RD3PropChg.set(idx,value);
      RD3Changed = true;
   }
   
   /**
    * Creates a chg element only when none was passed in and something changed, and returns only an
    * element it created, otherwise null. Changed properties, or all of them in a full tree, are
    * written, and the flags are then cleared so the same change is not sent twice.
    */
   protected XMLNode RD3RenderDifferences(XMLNode mynode, XMLNode pnode, boolean fulltree)
   {
      XMLNode retval = null;
      if (mynode == null && RD3Changed)
      {
         mynode = pnode.AddNewElement("chg");
         mynode.SetAttribute("id",GetRD3Ident());
         retval = mynode;
      }
      if (fulltree || RD3Changed)
      {
         for (int i=0;i<RD3PropChg.length();i++)
            if (RD3PropChg.get(i) || fulltree)
               SetRD3Property(i,mynode,fulltree);
         RD3Changed = false;
         RD3PropChg.set(0,RD3PropChg.length(),false);
      }
      if (fulltree)
      {
         if (CollapseClickEventDef != 7)
            mynode.SetAttribute("clc",Integer.toString(CollapseClickEventDef));
         if (MouseClickEventDef != 1)
            mynode.SetAttribute("mck",Integer.toString(MouseClickEventDef));
         if (MouseDoubleClickEventDef != 1)
            mynode.SetAttribute("mdk",Integer.toString(MouseDoubleClickEventDef));
         if (CollapseAnimationDef != null)
            mynode.SetAttribute("cla",CollapseAnimationDef);
         if (ListenKeys != 0)
            mynode.SetAttribute("hks",Integer.toString(ListenKeys));
      }
      return retval;
   }

   /**
    * With nodef set, a property equal to its default is skipped: visible 1, collapsed 0,
    * collapsable 1, locked 0, lockable 0, empty image, scrollbar 3, drag 0 and drop 0. Without
    * nodef, the current value is always written.
    */
   private void SetRD3Property(int idx, XMLNode t, boolean nodef)
   {
      switch (idx)
      {
          case 1:
          {
             if (!(Visible == true && nodef))
                t.SetAttribute("vis",Visible ? "1":"0");
             break;
          }
          case 2:
          {
             if (!(Collapsed == false && nodef))
                t.SetAttribute("col",Collapsed ? "1":"0");
             break;
          }
          case 3:
          {
             if (!(Collapsable == true && nodef))
                t.SetAttribute("clp",Collapsable ? "1":"0");
             break;
          }
          case 4:
          {
             if (iLocked == false && nodef)
                break;
             t.SetAttribute("lok",iLocked ? "1":"0");
             break;
          }
          case 5:
          {
             // The lockable attribute is reported as set only when the frame is also an IDPanel,
             // whatever Lockable holds.
             boolean l = (Lockable & this instanceof IDPanel);
             if (l == false && nodef)
                break;
             t.SetAttribute("lkb",l ? "1":"0");
             break;
          }
          case 6:
          {
             if (iImage.length() == 0 && nodef)
                break;
             t.SetAttribute("img",iImage);
             break;
          }
          case 7:
          {
             if (ShowScrollbar == 3 && nodef)
                break;
             t.SetAttribute("scr",Integer.toString(ShowScrollbar));
             break;
          }
          case 8:
          {
             if (!(iCanDrag == false && nodef))
                t.SetAttribute("dra",iCanDrag ? "1":"0");
             break;
          }
          case 9:
          {
             if (!(iCanDrop == false && nodef))
                t.SetAttribute("dro",iCanDrop ? "1":"0");
             break;
          }
      }
   }

   protected void RD3StartRequest()
   {
      
   }

   protected void RD3EndRequest()
   {
   }
   
   /**
    * Writes a cz attribute for every slot with a nonzero zone, then one ccm child per filled
    * custom command slot, using the zero-based slot as idx.
    */
   protected static void RenderCustomCommands(XMLNode pnode)
   {
      for (int i=0;i<3*MAX_CUSTOMCOMMANDS;i++)
         if (CommandZones[i] != 0)
            pnode.SetAttribute("cz"+i,Integer.toString(CommandZones[i]));

      for (int i = 0;i<MAX_CUSTOMCOMMANDS;i++)
         if (CustomCommands[i] != null)
         {
            XMLNode mynode = pnode.AddNewElement("ccm");
            mynode.SetAttribute("idx",Integer.toString(i));
            mynode.SetAttribute("cap",CustomCommands[i].Caption); 
            mynode.SetAttribute("tip",CustomCommands[i].ToolTip);
            mynode.SetAttribute("img",CustomCommands[i].Image);
            mynode.SetAttribute("fkn",Integer.toString(CustomCommands[i].FKNum));
         }
   }
   
   public boolean iLockable()
   {
      return Lockable;
   }

   public void set_iLockable(boolean lockab)
   {
      Lockable = lockab;
      RD3FrameChange(5);
   }

   public int Scrollbar()
   {
      return ShowScrollbar;
   }

   public void set_Scrollbar(int scr)
   {
      ShowScrollbar = scr;
      RD3FrameChange(7);
   }

   /**
    * Updates both this frame and its entry in Parent.Frames, flagging that entry's property 2 for
    * the client. Needs a valid FrIndex.
    */
   public void set_Width(int w)
   {
      if (Width != w)
      {
         set_RD(true);
         Parent.Frames[FrIndex].Width = w;
         Parent.Frames[FrIndex].RD3Change(2);
         Width = w;
      }
   }

   public void set_Height(int h)
   {
      if (Height != h)
      {
         set_RD(true);
         Parent.Frames[FrIndex].Height = h;
         Parent.Frames[FrIndex].RD3Change(3);
         Height = h;
      }
   }

   /**
    * Also records the width as the entry's original width and flags property 13 as well as 2.
    */
   public void set_FrameWidth(int w)
   {
      if (Width != w)
      {
         set_RD(true);
         Parent.Frames[FrIndex].Width = w;
         Parent.Frames[FrIndex].OriginalWidth = w;
         Parent.Frames[FrIndex].RD3Change(2);
         Parent.Frames[FrIndex].RD3Change(13);
         Width = w;
      }
   }

   /**
    * With fix, the minimum and maximum heights are pinned to h, so the frame can no longer be
    * resized in height.
    */
   public void set_FrameHeight(int h, boolean fix)
   {
      if (Height != h)
      {
         set_RD(true);
         Parent.Frames[FrIndex].Height = h;
         Parent.Frames[FrIndex].OriginalHeight = h;
         Parent.Frames[FrIndex].RD3Change(3);
         Parent.Frames[FrIndex].RD3Change(14);
         if (fix)
         {
            Parent.Frames[FrIndex].MinHeight = h;
            Parent.Frames[FrIndex].MaxHeight = h;
            Parent.Frames[FrIndex].RD3Change(5);
            Parent.Frames[FrIndex].RD3Change(7);
         }
         Height = h;
      }
   }

   /**
    * Applies a size reported by the client only when t is empty; any other t leaves the sizes as
    * they were.
    */
   protected void RD3Resize(int w, int h, String t)
   {
      if (t.equals(""))
      {
         Width = w;
         Height = h;
         Parent.Frames[FrIndex].Width = w;
         Parent.Frames[FrIndex].Height = h;
      }
   }
   
   boolean RD3RawClick(int btn, int x, int y, int xb, int yb, boolean dbl, XMLNode node)
   {
      return false;
   }

   void GenericDrag(XMLNode node, Object dropframe)
   {
   }

   void GenericDrop(XMLNode node, IDVariant draginfo)
   {
   }

   void OnSearchBox(String txt)
   {
   }

   public int KeyHandle()
   {
      return ListenKeys;
   }

   public void set_KeyHandle(int keys)
   {
      ListenKeys = keys;
   }

   /**
    * KeyHandle is a bit mask, and the parent is told only when it shares a bit with KeySet, e.g. a
    * mask of 3 passes sets 1 and 2 but not 4. Skip is passed on unchanged.
    */
   public void FireKeyPress(int KeySet, int KeyCode, IDVariant Skip)
   {
      if ((KeyHandle() & KeySet) == 0) return;
      Parent.OnFrameKeyPress(this,new IDVariant(KeySet),new IDVariant(KeyCode),Skip);
   }
   
   /**
    * Replaces the class-wide command and zone tables with the copies in the stream, so reading any
    * frame resets them for every frame. The reads must follow the order used in writeObject.
    */
   private void readObject(ObjectInputStream in) throws Exception
   {
      in.defaultReadObject();
      
      CustomCommands = new ACommand[in.readInt()];
      int i;
      
      for (i=0;i < CustomCommands.length;i++)
         CustomCommands[i] = (ACommand)in.readObject();
      CommandZones = new int[in.readInt()];
      for (i=0;i < CommandZones.length;i++)
         CommandZones[i] = in.readInt();
      TBZones = new TBZone[in.readInt()];
      for (i=0;i < TBZones.length;i++)
         TBZones[i] = (TBZone)in.readObject();
   }

   /**
    * Each instance writes the full static tables after its own fields: custom commands, command
    * zones and toolbar zones, each preceded by its length.
    */
   private void writeObject(ObjectOutputStream out) throws Exception
   {
      out.defaultWriteObject();
      int i;
      out.writeInt(CustomCommands.length);
      for (i=0;i < CustomCommands.length;i++)
         out.writeObject(CustomCommands[i]);
      out.writeInt(CommandZones.length);
      for (i=0;i < CommandZones.length;i++)
         out.writeInt(CommandZones[i]);
      out.writeInt(TBZones.length);
      for (i=0;i < TBZones.length;i++)
         out.writeObject(TBZones[i]);
   }   
}
