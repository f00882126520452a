/*
 * Represents one table row: a cell array sized to the table's field count at creation, a bookmark,
 * list neighbours and two link lists that tie it to rows of other tables. A row it depends on goes
 * in LinkToRows, and that row records it back in LinkFromRows. Deleting a row removes its back
 * references and deletes every row depending on it. compareTo orders rows by the table's sort
 * keys.
 */
package com.melretor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

//Stores cells in rows linked through all used tables and internally to
//all used rows.
final class IMDBTblRows implements Comparable, Serializable {
    

    IMDBTable pTable;
    IMDBFldValue[] Values;
    int RowBookMark;

    IMDBTblRows Prev;
    IMDBTblRows Next;

    LinkedList LinkToRows = new LinkedList();
    LinkedList LinkFromRows = new LinkedList();

    IMDBTblRows(IMDBTable parent){

        this.pTable = parent;
        Values = new IMDBFldValue[parent.NumFields];
        for(int i=0; i < Values.length; i++)
            Values[i] = new IMDBFldValue();
        
        RowBookMark = parent.NextBookMark++;
    }

    @Override
    public int compareTo(Object o){
        IMDBTblRows r = (IMDBTblRows)o;

        // With no sort keys, rows compare by bookmark, which is insertion order.
        if(pTable.SortFields.size()==0){
            if(RowBookMark == r.RowBookMark)
                return 0;
            else if(RowBookMark>r.RowBookMark)
                return 1;
            else 
                return -1;
        }
        
        ListIterator i = pTable.SortFields.listIterator(0);
        
        while(i.hasNext()){
            IMDBFieldDef fd = (IMDBFieldDef)i.next();
            // The first key whose values differ decides, and a descending key flips the sign; rows
            // equal on all keys compare as 0.
            if(!Values[fd.Index].equals(r.Values[fd.Index])){
                int m = Values[fd.Index].compareTo(r.Values[fd.Index]);
                return fd.SortAsc? m : -m;
            }
        }
        return 0;
    }

    boolean equals(IMDBTblRows r){
        return compareTo(r)==0;
    }

    boolean LinkRow(IMDBTable TblFrom, int CurIdxFrom) {
        if(TblFrom.AttPos[CurIdxFrom]==null)
            return false;
        IMDBTblRows RowFrom = TblFrom.AttPos[CurIdxFrom];
        LinkToRows.add(RowFrom);
        RowFrom.LinkFromRows.add(this);

        return true;
    }

    void DeleteLink(){

        ListIterator it = LinkToRows.listIterator(0);
        IMDBTblRows r;
        while(it.hasNext()){
            r = (IMDBTblRows)it.next();
            r.LinkFromRows.remove(this);
        }
               
        // Iterates over a copy because each AutoDelete runs the dependent row's DeleteLink, which
        // removes that row from this row's LinkFromRows.
        LinkedList l=new LinkedList(LinkFromRows);
        it = l.listIterator(0);
        while(it.hasNext()){
            r = (IMDBTblRows)it.next();            
            r.AutoDelete();
        }
    }

    void SynchronizeRows(int SrcCurIdx){
        ListIterator it = LinkToRows.listIterator(0);
        IMDBTblRows r;
        while(it.hasNext()) {
          r = (IMDBTblRows)it.next();
          r.pTable.AttPos[SrcCurIdx] = r;
        }
    }

    /**
     * Moves cursor 0 of the owning table onto this row and deletes it, so that cursor then sits on
     * the following row.
     */
    void AutoDelete() {
        pTable.AttPos[0] = this;
        pTable.Delete(0);
    }

   

    boolean LinkField(int FldIdxTo,IMDBTable TblFrom,int FldIdxFrom,int CurIdxFrom){

        if(TblFrom.AttPos[CurIdxFrom]==null)
            return false;
        IMDBTblRows RowFrom = TblFrom.AttPos[CurIdxFrom];
        Values[FldIdxTo].LinkTo(RowFrom.Values[FldIdxFrom]);
        return true;

    }

    void SetModified(){
        pTable.SetModified();
    }
    
    void SetPRows(){
        for(int i=0;i<Values.length;i++){
            Values[i].pRow = this;
        }
    }
}
