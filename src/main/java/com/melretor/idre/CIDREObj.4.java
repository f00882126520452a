package com.melretor.idre;
import com.melretor.IDVariant;
import com.melretor.is.WebForm;
import java.io.Serializable;

/**
 * Exposes box and span properties by ID. Every accessor follows one routing rule. When a
 * formatting object is set and Book yields an image object for the target, the image is read or
 * written. When the target lies inside the formatting object but has no image, reads return a
 * default and writes are dropped. Otherwise the design-time object is used.
 */
public final class CIDREObj implements Serializable
{
   public CBook Book=new CBook();

   // Reads and writes a value to a box property. If we are inside a formatting event for this box read and write
   // to the attached ARptBox object, otherwise read and write from design time
   public int BoxAlignment( int BoxIdx )
   {
      int Ret=-1;

      // IDs pass through GetOldID2NewID first, so callers may still hold an old ID. A result of 0
      // means no object, and the method returns the same default it gives for a child without an
      // image.
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return -1;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      // GetFormattingObj is only asked when a formatting object is set. Outside any event imgbox
      // stays null and the design-time path runs.
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.Alignment;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret=-1;
      else
      {
         // The warning is only logged while a formatting event is running and DTTObj.Level is
         // above 0. The design-time value is still returned in that case.
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                586, "CIDREObj.BoxAlignment",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.Alignment;
      }

      return Ret;
   }

   public void set_BoxAlignment( int BoxIdx, int newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         if ( imgbox.Alignment != newVal )
         {
            // AObjectChanged runs before the field is assigned, so it still sees the image's
            // previous value. It and set_RD only run on a real change; an equal value leaves both
            // untouched.
            AObjectChanged( imgbox );
            imgbox.Alignment=newVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         // Logged under the same conditions as in the getter. The design-time field is still
         // overwritten afterwards.
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                474, "CIDREObj.set_BoxAlignment",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         // Design-time writes skip both AObjectChanged and set_RD.
         box.Alignment=newVal;
      }
   }
   public int BoxVAlignment( int BoxIdx )
   {
      int Ret=-1;

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return -1;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.VAlignment;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret=-1;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                586, "CIDREObj.BoxVAlignment",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.VAlignment;
      }

      return Ret;
   }
   public void set_BoxVAlignment( int BoxIdx, int newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         if ( imgbox.VAlignment != newVal )
         {
            AObjectChanged( imgbox );
            imgbox.VAlignment=newVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                474, "CIDREObj.set_BoxVAlignment",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         box.VAlignment=newVal;
      }
   }

   /**
    * Font modifiers go through GetFontMod and SetFontMod rather than a field, so reads and the
    * change check both use the accessor's form.
    */
   public String BoxFontModifiers( int BoxIdx )
   {
      String Ret="";

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return "";
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.GetFontMod();
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret="";
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                587, "CIDREObj.BoxFontModifiers",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.GetFontMod();
      }

      return Ret;
   }
   public void set_BoxFontModifiers( int BoxIdx, String newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         // String.equals never matches null, so a null newVal always counts as a change and is
         // passed on to SetFontMod.
         if ( !imgbox.GetFontMod().equals( newVal ) )
         {
            AObjectChanged( imgbox );
            imgbox.SetFontMod( newVal );
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                475, "CIDREObj.set_BoxFontModifiers",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         box.SetFontMod( newVal );
      }
   }

   public WebForm BoxSubForm( int BoxIdx )
   {
      WebForm Ret=null;

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return null;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      // This getter has no IsChildOfFormattingObj branch. Without an image the sub-form is always
      // null, never a design-time value.
      if ( imgbox != null ) Ret=imgbox.GetSubForm();
      else
      {
         if ( Book.DTTObj.Level > 0 )
         {
            // The message names the section events when the box belongs to a section (PSection
            // set), and the page event otherwise.
            if ( box.PSection != null )
               Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                   465, "CIDREObj.BoxSubForm",
                   "Box "+GetObjName( box.BoxID )+
                   ": The sub-form property can be read only inside BeforeFormatting or AfterFormatting of the section that contains this box" );
            else
               Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                   465, "CIDREObj.BoxSubForm",
                   "Box "+GetObjName( box.BoxID )+
                   ": The sub-form property can be read only inside OnFormatting event of the page that contains this box" );
         }
      }

      return Ret;
   }

   public void set_BoxSubForm( int BoxIdx, final WebForm f )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         // The graph and sub-report checks look at the design-time box, not the image. A box with
         // either keeps its current sub-form and only gets a diagnostic.
         if ( box.SubGraph != null )
         {
            if ( Book.DTTObj.Level > 0 )
               Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                   466, "CIDREObj.set_BoxSubForm", "Box "+GetObjName( box.BoxID )+": This box contains a graph thus you can't insert a form into it" );
         }
         else
         {
            if ( box.SubReport != null )
            {
               if ( Book.DTTObj.Level > 0 )
                  Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                      466, "CIDREObj.set_BoxSubForm", "Box "+GetObjName( box.BoxID )+": This box contains a sub-report thus you can't insert a form into it" );
            }
            else
            {
               // Compared by reference. Unlike the other setters, no AObjectChanged or set_RD call
               // follows the change.
               if ( imgbox.SubForm != f )
                  imgbox.SetSubForm( f );
            }
         }
      }
      else
      {
         // Outside the box's formatting event the sub-form is never stored; only a diagnostic is
         // logged.
         if ( Book.DTTObj.Level > 0 )
         {
            if ( box.PSection != null )
               Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                   467, "CIDREObj.set_BoxSubForm", "Box "+GetObjName( box.BoxID )+": SubForm can be set only inside BeforeFormatting or AfterFormatting of the section that contains this box" );
            else
               Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                   467, "CIDREObj.set_BoxSubForm", "Box "+GetObjName( box.BoxID )+": SubForm can be set only inside OnFormatting event of the page that contains this box" );
         }
      }
   }

   public int BoxVisProp( int BoxIdx )
   {
      int Ret=-1;

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return -1;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.VisProp;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret=-1;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                588, "CIDREObj.BoxVisProp",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.VisProp;
      }

      return Ret;
   }
   public boolean BoxVisProp( int BoxIdx, int PropIdx )
   {
      // Unknown IDs and children without an image report true, the opposite default from
      // SpanVisible.
      boolean Ret=true;

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return true;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      // PropIdx is a mask, and the result is true if any of its bits is set. Example: VisProp 5
      // with PropIdx 6 gives 5 & 6 = 4, so true.
      if ( imgbox != null ) Ret=( imgbox.VisProp & PropIdx ) != 0;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret=true;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                588, "CIDREObj.BoxVisProp",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=( box.VisProp & PropIdx ) != 0;
      }

      return Ret;
   }
   public void set_BoxVisProp( int BoxIdx, int PropIdx, boolean newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         // Clears the PropIdx bits and sets them again only when newVal is true, leaving all other
         // bits intact. Example: VisProp 5, PropIdx 4 and newVal false give (5 & ~4) | 0 = 1.
         int newPropVal=( imgbox.VisProp & ~PropIdx ) | ( newVal ? PropIdx : 0 );
         if ( imgbox.VisProp != newPropVal )
         {
            AObjectChanged( imgbox );
            imgbox.VisProp=newPropVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                439, "CIDREObj.set_BoxVisProp",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         // Same bit update as the image branch, applied to the design-time value.
         box.VisProp=( box.VisProp & ~PropIdx ) | ( newVal ? PropIdx : 0 );
      }
   }

   public String BoxBadge( int BoxIdx )
   {
      String Ret="";

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return "";
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.Badge;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret="";
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                589, "CIDREObj.BoxBadge",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.Badge;
      }

      return Ret;
   }
   public void set_BoxBadge( int BoxIdx, String newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         // A null newVal never matches here, so it always counts as a change and is stored.
         if ( !imgbox.Badge.equals( newVal ) )
         {
            AObjectChanged( imgbox );
            imgbox.Badge=newVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                439, "CIDREObj.set_BoxBadge",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         box.Badge=newVal;
      }
   }

   public String BoxClassName( int BoxIdx )
   {
      String Ret="";

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return "";
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.ClassName;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret="";
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                589, "CIDREObj.BoxClassName",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.ClassName;
      }

      return Ret;
   }
   public void set_BoxClassName( int BoxIdx, String newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         if ( !imgbox.ClassName.equals( newVal ) )
         {
            AObjectChanged( imgbox );
            imgbox.ClassName=newVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                439, "CIDREObj.set_BoxClassName",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         box.ClassName=newVal;
      }
   }

   public String SpanText( int SpanIdx )
   {
      String Ret="";

      SpanIdx=GetOldID2NewID( SpanIdx );
      if ( SpanIdx == 0 ) return "";
      CRptSpan span=(CRptSpan)FindObjByID( SpanIdx );

      // Try to get the Formatting object associated with this span
      ARptSpan imgspan=null;
      if ( Book.FormattingObj != null )
         imgspan=(ARptSpan)Book.GetFormattingObj( span );
      if ( imgspan != null ) Ret=imgspan.Text;
      else if ( Book.IsChildOfFormattingObj( span ) ) Ret="";
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( span.SpanID ),
                590, "CIDREObj.SpanText",
                "Box "+GetObjName( span.SpanID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=span.Text;
      }

      return Ret;
   }
   public void set_SpanText( int SpanIdx, String newVal )
   {
      SpanIdx=GetOldID2NewID( SpanIdx );
      if ( SpanIdx == 0 ) return;
      CRptSpan span=(CRptSpan)FindObjByID( SpanIdx );

      // Try to get the Formatting object associated with this span
      ARptSpan imgspan=null;
      if ( Book.FormattingObj != null )
         imgspan=(ARptSpan)Book.GetFormattingObj( span );
      if ( imgspan != null )
      {
         if ( !imgspan.Text.equals( newVal ) )
         {
            AObjectChanged( imgspan );
            imgspan.Text=newVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( span ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( span.SpanID ),
                440, "CIDREObj.set_SpanText",
                "Span "+GetObjName( span.SpanID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         span.Text=newVal;
      }
   }

   public IDVariant SpanValue( int SpanIdx )
   {
      IDVariant Ret=new IDVariant();

      // A span value exists only on the image. With no formatting object, no image or an unknown
      // ID, a new empty IDVariant is returned and no warning is logged.
      SpanIdx=GetOldID2NewID( SpanIdx );
      if ( SpanIdx == 0 ) return Ret;
      CRptSpan span=(CRptSpan)FindObjByID( SpanIdx );

      // Try to get the Formatting object associated with this span
      if ( Book.FormattingObj != null )
      {
         ARptSpan imgspan=(ARptSpan)Book.GetFormattingObj( span );
         if ( imgspan != null ) Ret=imgspan.Value;
      }

      return Ret;
   }
   public void set_SpanValue( int SpanIdx, IDVariant newVal )
   {
      SpanIdx=GetOldID2NewID( SpanIdx );
      if ( SpanIdx == 0 ) return;
      CRptSpan span=(CRptSpan)FindObjByID( SpanIdx );

      // Try to get the Formatting object associated with this span
      if ( Book.FormattingObj != null )
      {
         ARptSpan imgspan=(ARptSpan)Book.GetFormattingObj( span );
         if ( imgspan != null )
         {
            // Goes through SetNewValue instead of assigning the field, after the same
            // compare-then-notify order as the other setters.
            if ( !imgspan.Value.equals( newVal ) )
            {
               AObjectChanged( imgspan );
               imgspan.SetNewValue( newVal );
               set_RD( true );
            }
         }
      }
   }

   public boolean SpanVisible( int SpanIdx )
   {
      // Unknown IDs and children of the formatting object without an image report false.
      boolean Ret=false;

      SpanIdx=GetOldID2NewID( SpanIdx );
      if ( SpanIdx == 0 ) return false;
      CRptSpan span=(CRptSpan)FindObjByID( SpanIdx );

      // Try to get the Formatting object associated with this span
      ARptSpan imgspan=null;
      if ( Book.FormattingObj != null )
         imgspan=(ARptSpan)Book.GetFormattingObj( span );
      // 268435456 is the span's visibility flag
      if ( imgspan != null ) Ret=imgspan.GetFlag( 268435456 );
      else if ( Book.IsChildOfFormattingObj( span ) ) Ret=false;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( span.SpanID ),
                591, "CIDREObj.SpanVisible",
                "Box "+GetObjName( span.SpanID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         // Reads the same flag as the image branch, so the constant must stay in step in both
         // places.
         Ret=span.GetFlag( 268435456 );
      }

      return Ret;
   }
}
