/*
 * Holds a list of visual styles in an array whose lookups and loops start at index 1, so that
 * index 0 can mean "no style". Most members only forward a get or set to the VisAttrObj at a given
 * index, and GetVS finds a style by its GUID. SynchTo merges this list into a parent list: it
 * appends the styles the parent lacks and records a map from local to parent index, which
 * GetTrueIdx and GetTrueIdxInverse then translate through. AdaptWebRect and GetWebRect turn a
 * rectangle into CSS position text. RD3RenderDifferences writes the styles into an XML tree, and
 * the styles that SynchTo newly added go under a "chg" node.
 */
package com.melretor.is;

import com.melretor.Rect;
import com.melretor.XMLNode;

import java.io.Serializable;

//------------------------------------------------------------------------------------------------

/**
 * List of visual style objects.
 * 
 * A list can be synchronized to a parent list by GUID: styles missing in the
 * parent are appended to it, and an index map (plus its inverse) keeps track
 * of where each local style ended up in the parent.
 */
 
//------------------------------------------------------------------------------------------------

public final class VisAttrList implements Serializable {

	/**
	 * The styles, indexed from 1; after SynchTo each slot refers to the same object as the
	 * matching slot of the parent.
	 */
	VisAttrObj[] iVisAttrObj;
	/**
	 * Local index to parent index, filled by SynchTo; entry 0 stays 0, and null means no synch has
	 * happened yet.
	 */
	int[] iVisIdxMap=null;
    /**
     * Lazily built and cached inverse of the session-level map; see GetTrueIdxInverse.
     */
    int[] iVisIdxMapInv=null;

    //--------------------------------------------------------------------------------------------

    public int Size() {
        // Counts slot 0 too, so after set_Size(n) this returns n+1.
        return ( iVisAttrObj.length );
    }

    public void set_Size(int Value) {
        // Replaces the whole array with Value+1 empty slots, so valid style indices are 1..Value
        // and all previous entries are dropped.
        iVisAttrObj = new VisAttrObj[ Value + 1 ];
    }

    public VisAttrObj VisualAttribute(int IndVA) {
        return ( iVisAttrObj[IndVA] );
    }
	
    public void set_VisualAttribute(int IndVA, VisAttrObj Value) {
        iVisAttrObj[IndVA] = Value;
        // Keeps the style's own Index in step with its slot.
        Value.Index=IndVA;
    }

    /**
     * This accessor and the ones below index the array directly, so an index outside the array
     * throws ArrayIndexOutOfBoundsException and an empty slot throws NullPointerException.
     */
    public VisAttrObj Derived(int IndVA) {
      return ( iVisAttrObj[IndVA].Derived() );
    }
	
    public void set_Derived(int IndVA, VisAttrObj Value) {
        iVisAttrObj[IndVA].set_Derived(Value);
    }

    public int Alignment(int IndVA, int Index) {
        return ( iVisAttrObj[IndVA].Alignment(Index) );
    }
	
    public void set_Alignment(int IndVA, int Index, int Value) {
        iVisAttrObj[IndVA].set_Alignment(Index,Value);
    }

    public int ControlType(int IndVA) {
        return ( iVisAttrObj[IndVA].ControlType() );
    }
	
    public void set_ControlType(int IndVA, int Value) {
        iVisAttrObj[IndVA].set_ControlType(Value);
    }

    public String Mask(int IndVA) {
        return ( iVisAttrObj[IndVA].Mask() );
    }
	
    public void set_Mask(int IndVA, String Value) {
        iVisAttrObj[IndVA].set_Mask(Value);
    }

    public String Cursor(int IndVA) {
        return ( iVisAttrObj[IndVA].Cursor() );
    }
	
    public void set_Cursor(int IndVA, String Value) {
        iVisAttrObj[IndVA].set_Cursor(Value);
    }

    public int RowOffset(int IndVA) {
        return ( iVisAttrObj[IndVA].RowOffset() );
    }
	
    public void set_RowOffset(int IndVA, int Value) {
        iVisAttrObj[IndVA].set_RowOffset(Value);
    }

    public int HeaderOffset(int IndVA) {
        return ( iVisAttrObj[IndVA].HeaderOffset() );
    }
	
    public void set_HeaderOffset(int IndVA, int Value) {
        iVisAttrObj[IndVA].set_HeaderOffset(Value);
    }

    public int BorderType(int IndVA, int Index) {
        return ( iVisAttrObj[IndVA].BorderType(Index) );
    }
	
    public void set_BorderType(int IndVA, int Index, int Value) {
        iVisAttrObj[IndVA].set_BorderType(Index,Value);
    }

    public int Color(int IndVA, int Index) {
        return ( iVisAttrObj[IndVA].Color(Index) );
    }
	
    public void set_Color(int IndVA, int Index, int Value) {
        iVisAttrObj[IndVA].set_Color(Index,Value);
    }

    public String Font(int IndVA, int Index) {
        return ( iVisAttrObj[IndVA].Font(Index) );
    }
	
    public void set_Font(int IndVA, int Index, String Value) {
        iVisAttrObj[IndVA].set_Font(Index,Value);
    }

    public int Flags(int IndVA) {
        return ( iVisAttrObj[IndVA].Flags() );
    }
	
    public void set_Flags(int IndVA, int Value) {
        iVisAttrObj[IndVA].set_Flags(Value);
    }

    public int CBorColor(int IndVA, int Index) {
        return ( iVisAttrObj[IndVA].CBorColor(Index) );
    }
	
    public void set_CBorColor(int IndVA, int Index, int Value) {
        iVisAttrObj[IndVA].set_CBorColor(Index,Value);
    }

    public int CBorWidth(int IndVA, int Index) {
        return ( iVisAttrObj[IndVA].CBorWidth(Index) );
    }
	
    public void set_CBorWidth(int IndVA, int Index, int Value) {
        iVisAttrObj[IndVA].set_CBorWidth(Index,Value);
    }

    public int CBorPadding(int IndVA, int Index) {
        return ( iVisAttrObj[IndVA].CBorPadding(Index) );
    }
	
    public void set_CBorPadding(int IndVA, int Index, int Value) {
        iVisAttrObj[IndVA].set_CBorPadding(Index,Value);
    }

    public int CBorType(int IndVA, int Index) {
        return ( iVisAttrObj[IndVA].CBorType(Index) );
    }
	
    public void set_CBorType(int IndVA, int Index, int Value) {
        iVisAttrObj[IndVA].set_CBorType(Index,Value);
    }

    public int GetVS(String g) {

        // An empty GUID never matches; 0 also serves as the "not found" result.
        if(g.length()==0) return 0;

        // Linear search from slot 1; the first match wins if a GUID appears twice.
        for(int i=1; i<iVisAttrObj.length;i++) {
            if(g.equals(iVisAttrObj[i].iGuid)) return i;
        }
        return 0;
    }
	
	public void AdaptWebRect(int IndVA, int Index, Rect r, int calcType, int browserClass) {
		// With no class name, the style's own padding and border are both applied.
		AdaptWebRect(IndVA,Index,r,calcType,browserClass,null);
	}
	public void AdaptWebRect(int IndVA, int Index, Rect r, int calcType, int browserClass, String optClassName) {
        // Browser class 0 leaves the rectangle untouched, and so does any class other than 1 or 2.
        if(browserClass==0) return;
       	if(browserClass==1 || browserClass==2) {
       		int padl=0,padt=0,padr=0,padb=0;
       		int bordl=0,bordt=0,bordr=0,bordb=0;
            boolean getPadding=true,getBorder=true;
            // Some control classes replace the style's padding and border with fixed insets; Radio
            // still lets the style supply its border. The names are exclusive, so at most one
            // block applies.
            if(optClassName!=null) {
            	if(optClassName.equals("PanRS") || optClassName.equals("PanSelTlb")) {
    				padt=2; padl=2; padb=-2; padr=-2;
                    getBorder=false; getPadding=false;
            	}
            	if(optClassName.equals("ActImg") || optClassName.equals("ChkBox")) {
    				padt=3; padl=3; padb=-3; padr=-3;
                    getBorder=false; getPadding=false;
            	}
            	if(optClassName.equals("Combo")) {
    				padl=3; padt=2; padr=-3; padb=-1;
                    getBorder=false; getPadding=false;
            	}
            	if(optClassName.equals("Radio")) {
    				padt=2; padl=2; padb=-2; padr=-2;
                    getPadding=false;
            	}
            	if(optClassName.equals("SpanGrp")) {
    				padr=2; padl=2;
    				padt=3; padb=-3;
                    getBorder=false; getPadding=false;
            	}
            }
            if(getPadding||getBorder) {	
	            // The style is consulted only for an index inside the array with a filled slot;
	            // otherwise only the fixed shift below is applied.
	            if(IndVA>=1 && IndVA<iVisAttrObj.length) {
	            	VisAttrObj vo=iVisAttrObj[IndVA];
	                if(vo!=null) {
	                	vo.AdaptWebRect(Index,r,calcType,browserClass,optClassName,getPadding,getBorder);
	    			}
	            }
            }
            // A side of -999 counts as unset and is neither changed nor emitted. The bord values
            // stay 0 here. Example for Combo with 10,20,100,30: Left 10+3-3=10, Top 20+2-3=19,
            // Width 100-(3-3)=100, Height 30-(2-1)=29; with no class name the style's adaptation
            // runs first and then Left and Top each move by -3.
            if(r.Left!=-999)	r.Left+=bordl+padl-3;		
            if(r.Top!=-999)		r.Top+=bordt+padt-3;		
            if(r.Width!=-999)	r.Width-=bordl+bordr+padl+padr;
            if(r.Height!=-999)	r.Height-=bordt+bordb+padt+padb;
		}
	}
	
	public String GetWebRect(int IndVA, int Index, int left, int top, int width, int height, int calcType, int browserClass) {
		return GetWebRect(IndVA,Index,left,top,width,height,calcType,browserClass,null);
	}
	public String GetWebRect(int IndVA, int Index, int left, int top, int width, int height, int calcType, int browserClass, String optClassName) {
	    Rect r=new Rect();
	    r.Left=left; r.Top=top; r.Width=width; r.Height=height;
		AdaptWebRect(IndVA,Index,r,calcType,browserClass,optClassName);
	    // Only "left" has no leading ';', so an unset Left makes the text begin with ";top:".
	    // Example, browser class 0: "left:10px;top:20px;width:100px;height:30px".
	    return (r.Left!=-999?("left:"+r.Left+"px"):"")+
	    	   (r.Top!=-999?(";top:"+r.Top+"px"):"")+
	    	   (r.Width!=-999?(";width:"+r.Width+"px"):"")+
	    	   (r.Height!=-999?(";height:"+r.Height+"px"):"");                           
	}
	public String GetWebRect(int IndVA, int Index, Rect rr, int calcType, int browserClass) {
		return GetWebRect(IndVA,Index,rr,calcType,browserClass,null);
	}
	public String GetWebRect(int IndVA, int Index, Rect rr, int calcType, int browserClass, String optClassName) {
	    // Adapts the object returned by rr.clone(), not rr itself.
	    Rect r=(Rect)(rr.clone());
		AdaptWebRect(IndVA,Index,r,calcType,browserClass,optClassName);
	    return (r.Left!=-999?("left:"+r.Left+"px"):"")+
	    	   (r.Top!=-999?(";top:"+r.Top+"px"):"")+
	    	   (r.Width!=-999?(";width:"+r.Width+"px"):"")+
	    	   (r.Height!=-999?(";height:"+r.Height+"px"):"");                           
	}
	public int GradCol(int IndVA, int Index) {
        return ( iVisAttrObj[IndVA].GradCol(Index) ); }
    public void set_GradCol(int IndVA, int Index, int Value) {
        iVisAttrObj[IndVA].set_GradCol(Index,Value); }
    public int GradDir(int IndVA, int Index) {
        return ( iVisAttrObj[IndVA].GradDir(Index) ); }
    public void set_GradDir(int IndVA, int Index, int Value) {
        iVisAttrObj[IndVA].set_GradDir(Index,Value); }
    public int Opacity(int IndVA, int Index) {
        return ( iVisAttrObj[IndVA].Opacity(Index) ); }
    public void set_Opacity(int IndVA, int Index, int Value) {
        iVisAttrObj[IndVA].set_Opacity(Index,Value); }
    public int LetterSpacing(int IndVA) {
        return ( iVisAttrObj[IndVA].LetterSpacing() ); }
    public void set_LetterSpacing(int IndVA, int Value) {
        iVisAttrObj[IndVA].set_LetterSpacing(Value); }
    public int WordSpacing(int IndVA) {
        return ( iVisAttrObj[IndVA].WordSpacing() ); }
    public void set_WordSpacing(int IndVA, int Value) {
        iVisAttrObj[IndVA].set_WordSpacing(Value); }
    public int HorizontalScale(int IndVA) {
        return ( iVisAttrObj[IndVA].HorizontalScale() ); }
    public void set_HorizontalScale(int IndVA, int Value) {
        iVisAttrObj[IndVA].set_HorizontalScale(Value); }

	private String GetRD3Name() {
		// Serves both as the element name in a full render and as the id attribute.
		return "vsl";
	}
	
    protected boolean RD3RenderDifferences(XMLNode pnode, boolean fulltree) {
        // With only slot 0 present the loops do nothing, but a full render still adds an empty
        // "vsl" node.
        if(iVisAttrObj.length==0) return false;
	    XMLNode mynode=null;
	    // In a partial render a "chg" node is made only if some style is new, and it is moved to
	    // be pnode's first child; otherwise mynode stays null.
	    if(!fulltree) {
	    	for(int i=1;i<iVisAttrObj.length;i++) {
	    		if(iVisAttrObj[i].RD3NewObj) {
		        	mynode=pnode.AddNewElement("chg");
		    	    pnode.GetNode().insertBefore(mynode.GetNode(), pnode.GetNode().getFirstChild());
	    			break;
	    		}
	    	}
	    } else {
	        mynode=pnode.AddNewElement(GetRD3Name());
	    }
        if(mynode!=null) mynode.SetAttribute("id",GetRD3Name());
        boolean diff=false;
        for(int i=1;i<iVisAttrObj.length;i++) {
	    	VisAttrObj vo=iVisAttrObj[i];
	        // mynode is non-null whenever it is chosen here, since a new style or a full render is
	        // exactly what created it above.
	        XMLNode pn=fulltree||vo.RD3NewObj?mynode:pnode;
	        // new styles are rendered in full under this list's own node
	        diff|=vo.RD3RenderDifferences(pn,fulltree||vo.RD3NewObj);
	        // Clearing the flag means a style is sent as new only once; later partial renders
	        // treat it as an ordinary style.
	        vo.RD3NewObj=false;
    	}
		return diff;
    }

    public int GetTrueIdx(int idx) {
        // Before SynchTo the index passes through unchanged; after it, idx must lie within the
        // local list's length.
        return (iVisIdxMap==null)?idx:iVisIdxMap[idx];
    }
    public int GetTrueIdxInverse(WebEntryPoint w, int idx) {
        if(idx==0) return idx;
        // Reads the map of w.VisualStyleList, not this list's own map, and caches the inverse
        // here, so later changes to that map are not seen.
        if(iVisIdxMapInv==null&&w.VisualStyleList.iVisIdxMap==null) return idx;
        if(iVisIdxMapInv==null) {
        	int invLen=0;
        	// Sized by the largest parent index. Example: map [0,5,3] gives length 6 with inv[5]=1
        	// and inv[3]=2; idx 4 gives 0 and idx 7 gives 7. If two local slots map to one parent
        	// index, the later one wins.
        	for(int v : w.VisualStyleList.iVisIdxMap) invLen=Math.max(invLen,v+1);
        	iVisIdxMapInv=new int[invLen];
        	for(int i=0;i<w.VisualStyleList.iVisIdxMap.length;i++) iVisIdxMapInv[w.VisualStyleList.iVisIdxMap[i]]=i;
        } 
        if(idx>=iVisIdxMapInv.length) return idx;
        return iVisIdxMapInv[idx];
    }
    
	// synchronizes this list to the parent list by guid, adding missing styles to the parent
	void SynchTo(VisAttrList pParent) {
        //Set up a new mapping array
        iVisIdxMap = new int[ iVisAttrObj.length ];

        // Every slot, even one kept unchanged, is rebuilt to refer to the parent's object for that
        // GUID.
        VisAttrObj oldList[] = iVisAttrObj;
        iVisAttrObj = new VisAttrObj[ oldList.length ];

        for(int i=1; i<oldList.length ; i++) {

            int newidx = pParent.GetVS(oldList[i].iGuid);
            //not in the parent yet: append it there
            if(newidx ==0) {
                // Each missing style grows the parent array by one slot through a full copy.
                // Example: parent [_,A,B] and local [_,B,C] give a map of [0,2,3], and the parent
                // becomes [_,A,B,C].
                newidx = pParent.iVisAttrObj.length;
                VisAttrObj oldParList[] =pParent.iVisAttrObj;
                pParent.iVisAttrObj = new VisAttrObj[ newidx+1 ];
   	            System.arraycopy(oldParList,0, pParent.iVisAttrObj, 0, oldParList.length);
                pParent.iVisAttrObj[newidx]=oldList[i];
                pParent.iVisAttrObj[newidx].Index = newidx;
                // Marks the style so the next RD3RenderDifferences writes it in full under the
                // "chg" node.
                pParent.iVisAttrObj[newidx].RD3NewObj=true;

                if(pParent.iVisAttrObj[newidx].Derived()!=null) {
                  // The derived style is looked up by guid in the parent; if it is not there yet,
                  // der is 0 and the existing link is kept.
                  int der=pParent.GetVS(pParent.iVisAttrObj[newidx].Derived().iGuid);
                  if(der!=0) pParent.iVisAttrObj[newidx].iDerived = pParent.iVisAttrObj[der];
                }
            }
            iVisIdxMap[i] = newidx;
            iVisAttrObj[i] = pParent.iVisAttrObj[newidx];
            
        }

	}
}
