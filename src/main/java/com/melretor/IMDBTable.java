/*
 * Keeps an in-memory table as a doubly linked list of row objects, with field definitions in an
 * array and up to 32 independent cursors in AttPos, each a reference to a row or null for
 * end-of-file. Callers position a cursor with MoveFirst, MoveNext or Absolute and then read or
 * write cells at that cursor through GetValue and PutValue. AddNew, Delete, Truncate, FilterRows
 * and StartSort rewire the list and keep FirstRow, LastRow, NumRows and every cursor consistent.
 * Each change sets all bits of IsModified and notifies the parent, and consumers later clear and
 * test their own bit by index. Static members hold a process-wide license state derived from a
 * hash of table and field codes or from a day stamp.
 */
package com.melretor;

import com.melretor.is.WebEntryPoint;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.sql.rowset.RowSetMetaDataImpl;

// Partially the interface for the IS-table

public final class IMDBTable implements Serializable{

    /**
     * Size of AttPos; every cursor index passed to this class must be in 0..31, since nothing
     * range-checks it before the array access.
     */
    final static int MAX_CURSORS = 32;

    // Licensing
    private static boolean VersionOK = false;
    /**
     * Starts true so licenseState reports expired until verifyLicense has run.
     */
    private static boolean Expired = true;

    /**
     * Shared state of nextSeed; verifyLicense loads it with the stored day before drawing one
     * value.
     */
    private static int seed;
    /**
     * Last wall-clock reading seen by checkTime, used to notice the clock moving backwards.
     */
    private static long LastTime = 0;
    private static long StartTime = 0;

    /**
     * Masks and shifts used by hashString to mix one byte into the low byte and then rotate the
     * 32-bit value left by 5.
     */
    private static int BYTE_MASK = 0xFF;
    private static int LOW_BYTE_MASK = 0xFF;
    private static int HIGH_24_MASK = 0xFFFFFF00;
    private static int TOP_5_MASK = 0xF8000000;
    private static int FIVE_BIT_MASK = 0x1F;
    private static int LOW_27_MASK = 0x07FFFFFF;
    private static int SHIFT_27 = 27;
    private static int SHIFT_5 = 5;

    /**
     * RNG_Q and RNG_R are the quotient and remainder of the modulus by the multiplier: 16807 *
     * 127773 + 2836 = 2147483647, which lets nextSeed avoid overflow.
     */
    private static int RNG_MULTIPLIER = 16807;
    private static int RNG_MODULUS = 2147483647;
    private static int RNG_Q = 127773;
    private static int RNG_R = 2836;

    private static int SHIFT_16 = 16;
    /**
     * WINDOW_A - WINDOW_B is 15, the number of days after the stored day for which an unverified
     * license still counts as valid.
     */
    private static int WINDOW_A = 225;
    private static int WINDOW_B = 210;
    private static int MILLIS_PER_DAY = 86400000;
    /**
     * Subtracted from whole days since 1970 so the current day is on the same scale as the 16-bit
     * day stored in the license value.
     */
    private static int EPOCH_DAY_OFFSET = 10957;

    
    int NumFields=0;
    int NumRows=0;
    int IdentityValue=0;
    /**
     * -1 means the table has no auto-numbered field; the short cast does not change the value.
     */
    int IdentityField = (short)-1;
    /**
     * May be null for SetModified, but GetModified reads Parent.Master, so it must be set before
     * GetModified is called.
     */
    IMDBObj Parent;
    String Code="";
    /**
     * Null until SetNumFields runs; Initialized reports exactly this.
     */
    IMDBFieldDef FieldDefs[];
    // package local access:
    IMDBTblRows AttPos[]=new IMDBTblRows[MAX_CURSORS];
    private IMDBTblRows FirstRow;
    private IMDBTblRows LastRow;
    /**
     * Ordered list of field definitions used as sort keys; the first entry is the primary key in
     * IMDBTblRows.compareTo.
     */
    LinkedList SortFields = new LinkedList();
    private boolean WasSorted=false;
    /**
     * Taken and incremented by each new row, so bookmarks are unique within the table, rise in
     * insertion order and are not reused after deletes.
     */
    int NextBookMark=0;
    /**
     * Bit mask with one bit per consumer index; -1 means every bit is set.
     */
    int IsModified=0;
    public boolean IsFiltered = false;

    public IMDBTable(IMDBObj pParent){
        this.Parent = pParent;
    }
    
    /**
     * Replaces all definitions with fresh ones indexed 0..NewSize-1; rows already created keep
     * cell arrays of their old length, so this belongs before any rows are added.
     */
    void SetNumFields(int NewSize)
    {
        NumFields = NewSize;
        FieldDefs = new IMDBFieldDef[NewSize];
        for(int i=0;i<NewSize;i++){
            FieldDefs[i] = new IMDBFieldDef(i);
        }

    }

    /**
     * Grows the definition array by one and returns the new index, e.g. 3 with three existing
     * fields; FieldDefs must already be set, and rows created earlier have no cell at the new
     * index.
     */
    int AddField(){
        NumFields++;
        IMDBFieldDef[] newDefs = new IMDBFieldDef[NumFields];
        System.arraycopy(FieldDefs, 0, newDefs, 0, FieldDefs.length);
        newDefs[NumFields-1] = new IMDBFieldDef(NumFields-1);
        FieldDefs = newDefs;
        return NumFields-1;
    }

    IMDBFieldDef FieldDef(int FldIdx){
        return FieldDefs[FldIdx];
    }


    /**
     * At end-of-file this yields an empty IDVariant rather than null.
     */
    IDVariant GetValue(int FieldIdx,int CursorIdx){
        if(AttPos[CursorIdx]!=null)
            return AttPos[CursorIdx].Values[FieldIdx].GetValue();
        else
            return new IDVariant();
    }

    /**
     * Returns false and writes nothing when the cursor is at end-of-file.
     */
    boolean PutValue(IDVariant pValue,int FieldIdx,int CursorIdx){

        if(AttPos[CursorIdx]!=null)
        {
            AttPos[CursorIdx].Values[FieldIdx].PutValue(pValue);
            // Keeps IdentityValue at the largest identity written, so writing 50 while it is 10
            // makes the next AddNew assign 51.
            if(FieldIdx == IdentityField)
            {
                IDVariant AttID = new IDVariant(pValue);
                if(AttID.intValue()>=IdentityValue)
                    IdentityValue = AttID.intValue();
                
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Appends a row at the tail and moves the given cursor onto it; an identity field gets the
     * pre-incremented counter, so the first row of a fresh table gets 1.
     */
    void AddNew(int CursorIdx){

        IMDBTblRows NewRow = new IMDBTblRows(this);

        if(IdentityField>-1)
        {
            IDVariant NewID = new IDVariant(++IdentityValue);
            NewRow.Values[IdentityField].PutValue(NewID);
        }

        // On an empty table the new row is both ends of the list.
        if(NumRows == 0){
            FirstRow = NewRow;
            LastRow = NewRow;
        }
        else {
            LastRow.Next = NewRow;
            NewRow.Prev = LastRow;
            LastRow = NewRow;
        }
        AttPos[CursorIdx] = NewRow;
        NumRows++;
        SetModified();
        // Runs after the row is linked in so every cell gets a back-reference to its row.
        AttPos[CursorIdx].SetPRows();
    }


    /**
     * Returns false on an empty table, leaving the cursor at end-of-file.
     */
    boolean MoveFirst(int CursorIdx){
        AttPos[CursorIdx] = FirstRow;
        return (FirstRow!=null);
    }

    boolean MoveLast(int CursorIdx){
        AttPos[CursorIdx] = LastRow;
        return (LastRow!=null);
    }

    /**
     * Returns true even when it steps from the last row onto end-of-file, so callers test IsEof
     * afterwards.
     */
    boolean MoveNext(int CursorIdx){
        if(AttPos[CursorIdx]!=null){
            AttPos[CursorIdx] = AttPos[CursorIdx].Next;
            return true;
        }else
            return false;
    }

    boolean MovePrev(int CursorIdx){
        if(AttPos[CursorIdx]!=null){
            AttPos[CursorIdx] = AttPos[CursorIdx].Prev;
            return true;
        }else
            return false;
    }

    /**
     * Scans forward from the current row, or from the first row when at end-of-file, then
     * backwards from the row before the starting one. With bookmarks 0..4, the cursor on 3 and a
     * target of 1, it checks 3 and 4, then 2 and 1. When nothing matches, the cursor ends at
     * end-of-file and the result is false.
     */
    boolean Absolute(int CursorIdx,int BookMark){
        IMDBTblRows savedRow = AttPos[CursorIdx];

        if(IsEof(CursorIdx))
            MoveFirst(CursorIdx);
        while(!IsEof(CursorIdx)){
            if(AttPos[CursorIdx].RowBookMark == BookMark){
                return true;
            }
            MoveNext(CursorIdx);
        }

        // search backwards from the starting row (whole table already scanned if started at EOF)
        AttPos[CursorIdx] = savedRow != null ? savedRow.Prev : null;
        while(!IsEof(CursorIdx)){
            if(AttPos[CursorIdx].RowBookMark == BookMark){
                return true;
            }
            MovePrev(CursorIdx);
        }

        return false;
    }


    boolean IsEof(int CursorIdx){
        return AttPos[CursorIdx]==null;
    }


    /**
     * Returns false at end-of-file; otherwise unlinks the row, repairs its neighbours and the list
     * ends, and moves every cursor that was on it to the following row or end-of-file.
     */
    boolean Delete(int CursorIdx){

        IMDBTblRows RowToDelete=AttPos[CursorIdx];
        if(RowToDelete != null)
        {
            // Runs before unlinking, so rows in other tables that link to this one are deleted
            // first and its back references are removed.
            RowToDelete.DeleteLink();
            if(RowToDelete.Next!=null)
                RowToDelete.Next.Prev=RowToDelete.Prev;
            if(RowToDelete.Prev!=null)
                RowToDelete.Prev.Next = RowToDelete.Next;
            if(FirstRow == RowToDelete)
                FirstRow=RowToDelete.Next;
            if(LastRow == RowToDelete)
                LastRow=RowToDelete.Prev;
            // The removed row keeps its own Next and Prev, which the cursor loop below relies on.
            NumRows--;
            SetModified();
            
            // move cursors that point at this row to the next row
            for(int i=0;i<AttPos.length;i++){
                if(AttPos[i] == RowToDelete)
                    AttPos[i] = RowToDelete.Next;
            }
            return true;
        }
        else
            return false;
    }

    
    /**
     * Removes every row and clears every cursor; each row's DeleteLink cascades to linked rows in
     * other tables. NextBookMark and IdentityValue are not reset, so numbering continues after a
     * truncate.
     */
    void Truncate(){

        if(WasSorted){
        }
        for(IMDBTblRows r=FirstRow;r!=null;r=r.Next){
            r.DeleteLink();
        }
        
        LastRow = null;
        FirstRow = null;
        for(int i=0;i<AttPos.length;i++)
            AttPos[i] = null;
        NumRows=0;
        
        SetModified();
        IsFiltered = false;
    }
     
    /**
     * Clears the sort keys; with none, StartSort orders rows by bookmark, which is insertion
     * order.
     */
    void InitSort(){
       SortFields.clear();
   }

    /**
     * Appends a key. The direction is stored on the shared field definition, so adding the same
     * field twice uses the last direction for both.
     */
    void SortBy(int FieldIdx,boolean Ascending){
        SortFields.add(FieldDef(FieldIdx));
        FieldDef(FieldIdx).SortAsc=Ascending;
    }

    /**
     * Copies the rows into a list, sorts them with IMDBTblRows.compareTo and relinks them in that
     * order. Cursors keep pointing at the same row objects. Collections.sort is stable, so rows
     * equal on all keys keep their order.
     */
    void StartSort(){

        if(NumRows==0)
            return;
        WasSorted = SortFields.size()>0;
        ArrayList rows = new ArrayList(NumRows);
        
        IMDBTblRows r; 
        for(r=FirstRow;r!=null;r=r.Next)
            rows.add(r);
        
        Collections.sort(rows);
        
        ListIterator i = rows.listIterator();
        
        IMDBTblRows prevRow=null;
        // A single row hits both the first and the last case, leaving Prev and Next null.
        for(int c=0;c<NumRows;c++){
            r = (IMDBTblRows)i.next();
            if(c==0){
                FirstRow = r;
                r.Prev = null;
            }
            if(c>0){
                prevRow.Next = r;
                r.Prev = prevRow;
            }
            if(c==NumRows-1){
                LastRow = r;
                r.Next = null;
            }
            prevRow = r;
        }
    }


    /**
     * Records that the row at this cursor depends on the row at the source cursor; deleting that
     * source row later deletes this row as well.
     */
    boolean LinkRow(int CurIdxTo,IMDBTable TblFrom,int CurIdxFrom) {

        if(AttPos[CurIdxTo]==null)
            return false;
        else
            return AttPos[CurIdxTo].LinkRow(TblFrom,CurIdxFrom);
    }


    /**
     * Makes the cell at this cursor follow a cell of the source table's current row through
     * IMDBFldValue.LinkTo.
     */
    boolean LinkField(int FldIdxTo, int CurIdxTo, IMDBTable TblFrom, int FldIdxFrom, int CurIdxFrom){

        if(AttPos[CurIdxTo]==null)
            return false;
        else
            return AttPos[CurIdxTo].LinkField(FldIdxTo,TblFrom,FldIdxFrom,CurIdxFrom);
    }


    /**
     * Tests one consumer bit, e.g. ModIdx 2 tests the bit value 4; when the parent has no Master
     * it first runs checkTime on the given tables.
     */
    boolean GetModified(int ModIdx, IMDBTable Tables[]){
        if(Parent.Master == null)
        {
            checkTime(Tables);
        }
            
        int modBit = 1 << ModIdx;
        return (IsModified & modBit)>0;
    }

    /**
     * Marks the table as changed for every consumer and passes the change on to the parent.
     */
    void SetModified(){
        IsModified=-1;
        if(Parent != null)
            Parent.SetModified();
    }

    /**
     * -1 clears every bit; otherwise one bit is cleared, e.g. -1 with ModIdx 0 becomes -2.
     */
    void ResetModified(int ModIdx){
        if(ModIdx == -1)
            IsModified = 0;
        else{
            int modBit = 1 << ModIdx;
            IsModified = IsModified & ~modBit;
        }
    }

    void SetModified(int ModIdx){
        if(ModIdx == -1)
            IsModified = -1;
        else{
            int modBit = 1 << ModIdx;
            IsModified = IsModified | modBit;
        }
    }


    /**
     * Overwrites the whole mask with the given value.
     */
    void ResetAllModified(int Status)
    {
      IsModified = Status;
    }

    /**
     * Returns false at end-of-file; otherwise moves cursor SrcCurIdx of each linked table onto the
     * row this row links to.
     */
    boolean SynchronizeRows(int CursorIdx,int SrcCurIdx)
    {
        if(AttPos[CursorIdx]!=null){
          AttPos[CursorIdx].SynchronizeRows(SrcCurIdx);
          return true;
        }else
          return false;
    }

    // Move through table and delete rows that don't fit into QBE
    void FilterRows(ArrayList FldIdx, ArrayList FldQBE, int CursorIdx, boolean flUseQBE, WebEntryPoint w)
    {
        this.MoveFirst(CursorIdx);
        // Each pass either deletes the current row, which already advances the cursor, or steps
        // past it, so each row is visited once.
        while(!IsEof(CursorIdx)){
            boolean DeleteRow=false;
            // A row survives only if every listed field matches; the first mismatch marks it for
            // deletion.
            for(int i=0;i<FldIdx.size();i++)
            {
                IDVariant val = AttPos[CursorIdx].Values[(Integer)FldIdx.get(i)].GetValue();
                IDVariant fqbe = (IDVariant)FldQBE.get(i);
                boolean useQBE = flUseQBE;
                IMDBFieldDef def = FieldDefs[(Integer)FldIdx.get(i)];

                // Special handling for multi selection that requires QBE
                boolean isDo = false;
                IDVariant sep = new IDVariant(";");

                // For DataType 12 with MaxLength 20, a space is the separator. A non-empty QBE
                // value without a space is compared by plain equality, after dropping a leading
                // section sign, so a value of "§ABC" must equal "ABC".
                if(def.DataType == 12 && (def.MaxLength == 20))
                {
                    isDo = true;
                    sep = new IDVariant(" ");

                    if(fqbe.stringValue().length() > 0 && fqbe.stringValue().indexOf(sep.stringValue()) == -1)
                    {
                        useQBE = false;
                        if(fqbe.stringValue().charAt(0) == '\u00a7')
                        {
                            fqbe = new IDVariant(fqbe.stringValue().substring(1));
                        }
                    }
                }

                // Without QBE matching, the cell value must equal the QBE value exactly.
                boolean mat = useQBE ? IDL.QbeMatch(val, fqbe , w, sep, isDo) : val.equals(fqbe);
                if(!mat)
                {
                    DeleteRow=true;
                    break;
                }
            }
            if(DeleteRow)
                this.Delete(CursorIdx);
            else
                this.MoveNext(CursorIdx);
        }
        // Set even when no row was removed; Truncate clears it.
        IsFiltered = true;
    }

    // Returns a bit pattern representing the current licensing state.
    static int licenseState(){

        // The expired check comes first, so 0x10000 wins over every other state; 0x20000 means an
        // unverified but unexpired grace period, and 0x30000 means verified.
        if(Expired)
            return 0x10000;
        if(!VersionOK)
            return 0x20000;
        
        return 0x30000;
    }

    /**
     * Chains hashString through the Code of each table that has definitions, and then through each
     * of its field codes, in array order; null entries are skipped. A matching newVal verifies the
     * license. Otherwise the upper 16 bits must equal the low 16 bits of one nextSeed step from
     * the lower 16 bits, a day number, and today must lie 0 to 15 days after that day.
     */
    static void verifyLicense(IMDBTable[] Tables, int newVal){
        int hash = 0;
        for(int i = 0; i < Tables.length; i++)
        {
          if(Tables[i] != null && Tables[i].FieldDefs != null)
          {
              hash = hashString(Tables[i].Code, hash);
              for(int j = 0; j < Tables[i].FieldDefs.length; j++)
              {
                  hash = hashString(Tables[i].FieldDefs[j].Code, hash);
              }
          }
        }

        VersionOK = (newVal == hash);

        if(VersionOK)
            Expired = false;
        else{
            // The right shift is arithmetic, so the final mask drops any sign bits carried down
            // from a negative value.
            int storedTag = (((newVal & ~0xFFFF) >> SHIFT_16) & 0xFFFF);
            int storedDay = newVal & 0xFFFF;

            seed = storedDay;
            int seedTag = nextSeed() & 0xFFFF;

            if(seedTag != storedTag)
                Expired = true;
            else{
                long today = (System.currentTimeMillis() / MILLIS_PER_DAY) -
                        EPOCH_DAY_OFFSET;
                if(today - (long)storedDay >= 0 &&
                        today - (long)storedDay <= WINDOW_A - WINDOW_B)
                    Expired = false;
                else
                    Expired = true;
            }
        }
    }

    /**
     * Does nothing once verified. A clock reading earlier than the previous one sets Expired, and
     * only verifyLicense clears it again; StartTime is recorded on the first call only.
     */
    static void checkTime(IMDBTable[] Tables){
        if(VersionOK)
            return;

        long now = System.currentTimeMillis();
        if(now < LastTime){
            Expired = true;
        }

        LastTime = now;

        if(StartTime == 0)
            StartTime = LastTime;
    }

    /**
     * Computes seed * 16807 mod 2147483647 without 32-bit overflow by splitting seed into hi *
     * 127773 + lo. Seed 1 gives hi 0, lo 1 and test 16807. Seed 0 gives test 0, which is not
     * positive, so the result is 2147483647.
     */
    static int nextSeed() {

        int hi = seed / RNG_Q;
        int lo = seed % RNG_Q;		// % is remainder, not modulo

        int test = RNG_MULTIPLIER * lo - RNG_R * hi;

        if (test > 0)
            seed = test;
        else
            seed = test + RNG_MODULUS;

        return seed;
    }



    /**
     * For each character, XORs its low 8 bits into the low byte of iv and then rotates iv left by
     * 5 bits. Characters that differ only above their low byte hash alike, and an empty string
     * returns iv unchanged.
     */
    static int hashString(String s, int iv)
    {
        for (int i = 0; i < s.length(); i++)
        {
            byte charByte = (byte)s.charAt(i);
            byte keyByte = (byte)(iv & BYTE_MASK);
            int mixed = charByte ^ keyByte;
            mixed = mixed & LOW_BYTE_MASK;

            iv = (iv & HIGH_24_MASK) | mixed;
            // Takes the top 5 bits down to the bottom so the following shift completes the
            // rotation.
            int rotated = ((iv & TOP_5_MASK) >> SHIFT_27) & FIVE_BIT_MASK;

            iv = ((iv & LOW_27_MASK) << SHIFT_5) | rotated;

        }
        return iv;
    }


    /**
     * Copies values only, without sharing links or linked cells.
     */
    public void CopyFrom(IMDBTable Src)
    {
        CopyFrom(Src, false);
    }

    /**
     * Rebuilds this table's definitions and rows from Src using cursor 0 of both tables, then
     * leaves both cursors on their first rows and clears this table's modified bits. With
     * flRelink, new rows share the Src rows' link list objects, and each cell takes either the
     * LinkedValue or the raw Value instead of going through PutValue.
     */
    public void CopyFrom(IMDBTable Src, boolean flRelink)
    {
        int i;
        int fld;

        this.SetNumFields(Src.NumFields);
        // Resets the row list after the definitions are replaced, so any old rows are dropped and
        // their links cascade.
        this.Truncate();
        for(i=0;i<Src.NumFields;i++)
        {
          this.FieldDefs[i].CopyFrom(Src.FieldDefs[i]);

        }
        Src.MoveFirst(0);
        while(!Src.IsEof(0))
        {
          this.AddNew(0);
          // Relink to original table if requested
          if(flRelink){
              this.AttPos[0].LinkFromRows = Src.AttPos[0].LinkFromRows;
              this.AttPos[0].LinkToRows = Src.AttPos[0].LinkToRows;

              for(fld=0;fld<Src.NumFields;fld++){
                  if(Src.AttPos[0].Values[fld].LinkedValue != null){
                        this.AttPos[0].Values[fld].LinkedValue = Src.AttPos[0].Values[fld].LinkedValue;
                    }else{
                        this.AttPos[0].Values[fld].Value = Src.AttPos[0].Values[fld].Value;
                    }
              }
          }else{

            // Going through PutValue keeps IdentityValue at the highest copied identity.
            for(fld=0;fld<Src.NumFields;fld++)
              this.PutValue(Src.GetValue(fld,0),fld,0);
          }


          Src.MoveNext(0);
        }
        Src.MoveFirst(0);
        this.MoveFirst(0);
        // The copy clears this table's bits, although AddNew has already notified the parent.
        this.ResetModified(-1);

    }

    /**
     * Builds row set metadata from the field definitions, mapping type codes 1..12 to
     * java.sql.Types and passing any other code through unchanged. Rows are read with cursor 1,
     * which ends at end-of-file. The result is positioned on the 1-based place of cursor 0's row,
     * so a cursor on the third row gives absolute(3).
     */
    public IDCachedRowSet GetRecordset() throws SQLException
    {
        IDCachedRowSet RS = new IDCachedRowSet();

        RowSetMetaDataImpl RSMD = new RowSetMetaDataImpl();
        RSMD.setColumnCount(this.NumFields);
        int i;
        for(i=0;i<NumFields;i++)
        {
            int dt = this.FieldDef(i).DataType;
            switch(dt)
            {
                case 1:
                    dt = java.sql.Types.INTEGER;
                    break;
                case 2:
                    dt = java.sql.Types.DOUBLE;
                    break;
                case 3:
                    dt = java.sql.Types.DECIMAL;
                    break;
                case 4:
                    dt = java.sql.Types.DECIMAL;
                    break;
                case 5:
                    dt = java.sql.Types.VARCHAR;
                    break;
                case 6:
                    dt = java.sql.Types.DATE;
                    break;
                case 7:
                    dt = java.sql.Types.DATE;
                    break;
                case 8:
                    dt=java.sql.Types.DATE;
                    break;
                case 9:
                    dt = java.sql.Types.VARCHAR;
                    break;
                case 10:
                    dt = java.sql.Types.BLOB;
                    break;
                case 11:
                    dt = java.sql.Types.BOOLEAN;
                    break;
                case 12:
                    dt = java.sql.Types.VARCHAR;
                    break;
            }
            RSMD.setColumnName(i+1,FieldDef(i).Code);
            RSMD.setColumnLabel(i+1,FieldDef(i).Code);
            RSMD.setColumnType(i+1,dt);
            RSMD.setPrecision(i+1,FieldDef(i).MaxLength);
            RSMD.setColumnDisplaySize(i+1,FieldDef(i).MaxLength);
            RSMD.setScale(i+1, FieldDef(i).Scale);
        }
        RS.setMetaData(RSMD); // now IDCachedRowSet knows the column count

        // Go through table and insert data
        this.MoveFirst(1);
        while(!this.IsEof(1))
        {
            LinkedList row = new LinkedList();
            for(int fld=0;fld<this.NumFields;fld++)
                row.add(this.GetValue(fld,1));
            RS.AddRow(row);
            this.MoveNext(1);
        }

        // Position the recordset on the row of cursor 0
        if(AttPos[0]!=null){
            int ridx=0;
            // Counts the rows before cursor 0's row to get its zero-based position.
            for(IMDBTblRows r=FirstRow;r!=null && r!=AttPos[0];r=r.Next){
                ridx++;
            }
            RS.absolute(ridx+1);
        }
        
        return RS;
    }
    boolean Initialized(){return FieldDefs!=null;}

}
