/*
 * Builds a tree of record groups over a data source whose rows arrive sorted by the group fields,
 * and keeps per-column aggregates for each group. AddGroup reads rows recursively: each level
 * keeps reading until one of its key values changes, the deepest level feeds each row into its
 * aggregates and moves the cursor, and each outer level creates child groups and merges their
 * aggregates into its own. The other methods take a record index and walk down the tree, at each
 * level choosing the child whose start and end range holds that index, until they reach the
 * requested level.
 */
package com.melretor.idre;

import com.melretor.IDVariant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public final class CDSEGroup implements java.io.Serializable {

    /**
     * Start and end positions, in the data source's record numbering, of the rows this group
     * covers.
     */
    int StartGroupIdx;
    int EndGroupIdx;
    int Level;
    int FieldIdx;
    /**
     * Key values of the group's first row, one for each level from 0 through this group's level.
     */
    ArrayList ValuesArray = new ArrayList();
    java.util.LinkedList GroupList = new java.util.LinkedList();
    /**
     * Aggregates keyed by upper-cased column name.
     */
    Map AggrMap = new HashMap();

    public CDSEGroup() {
        StartGroupIdx = 0;
        EndGroupIdx = 0;
        Level = 0;
        FieldIdx = -1;
    }

    /**
     * Level -1 builds a root with no key check, so it takes every remaining row; GroupArray holds
     * the key field index for each level.
     */
    public void AddGroup(int Level, CDSEBase DSE) {
        StartGroupIdx = DSE.GetCurrentPosition();
        this.Level = Level;
        if (Level >= 0) {
            FieldIdx = ((Integer) DSE.GroupArray.get(Level)).intValue();
            // Sized to Level + 1 so that a change in any outer level's key also ends this group,
            // not only a change in its own key.
            IDREGlb.SetArraySize(ValuesArray, (Level + 1));
            for (int i = 0; i < ValuesArray.size(); i++) {
                if (ValuesArray.get(i) == null) {
                    ValuesArray.set(i, new IDVariant());
                }
                DSE.GetFieldValue((IDVariant) ValuesArray.get(i), ((Integer) DSE.GroupArray.get(i)).intValue());
            }
        }

        // Runs until the data ends or the key check below finds a break, which leaves the cursor
        // on the first row of the next group.
        while (!DSE.IsEof()) {            
            if (Level != -1) {
                boolean BrokenGroup = false;
                for (int i = 0; (i < ValuesArray.size()) && (BrokenGroup == false); i++) {
                    IDVariant vv = new IDVariant();
                    DSE.GetFieldValue(vv, ((Integer) DSE.GroupArray.get(i)).intValue());
                    if (vv.compareTo((IDVariant) ValuesArray.get(i)) != 0) {
                        BrokenGroup = true;
                    }
                }
                if (BrokenGroup) {
                    break;
                }
            }
            // When deeper levels exist, each pass creates one child that reads rows until its own
            // key breaks, and the next pass starts the next sibling.
            if (Level < (DSE.GroupArray.size() - 1)) {
                CDSEGroup group = new CDSEGroup();
                GroupList.add(group);
                group.AddGroup(Level + 1, DSE);
                for (int i = 0; i < DSE.GetNumColumns(); i++) {
                    // GetFieldName takes the column index i while GetFieldValue below takes i + 1,
                    // so both calls refer to the same column.
                    CDSEAggr aggr = (CDSEAggr) AggrMap.get(DSE.GetFieldName(i).toUpperCase());
                    if (aggr == null) {
                        aggr = new CDSEAggr();
                        AggrMap.put(DSE.GetFieldName(i).toUpperCase(), aggr);
                    }
                    aggr.Update((CDSEAggr) group.AggrMap.get(DSE.GetFieldName(i).toUpperCase()));
                }
            } else {
                for (int i = 0; i < DSE.GetNumColumns(); i++) {
                    CDSEAggr aggr = (CDSEAggr) AggrMap.get(DSE.GetFieldName(i).toUpperCase());
                    if (aggr == null) {
                        aggr = new CDSEAggr();
                        AggrMap.put(DSE.GetFieldName(i).toUpperCase(), aggr);
                    }
                    IDVariant vv = new IDVariant();
                    DSE.GetFieldValue(vv, i + 1);
                    aggr.Update(vv);
                }
                // Only the deepest level moves the cursor; outer levels advance only through their
                // children.
                DSE.Next();
            }
        }
        // The cursor already sits on the next group's first row, so the end is one before it; for
        // example, a stop at position 5 gives an end of 4.
        if (DSE.IsEof() == false) {
            EndGroupIdx = DSE.GetCurrentPosition() - 1;
        } else {
            EndGroupIdx = DSE.GetNumRecords();
        }
    }

    /**
     * Returns true when RecIdx is the first row (header) or the last row (footer) of the group at
     * GroupLevel that holds it, and false when no child range holds RecIdx.
     */
    public boolean IsMyGroupTime(int RecIdx, boolean flGroupHeader, int GroupLevel) {
        if (Level == GroupLevel) {
            if (flGroupHeader) {
                return (RecIdx == StartGroupIdx);
            } else {
                return (RecIdx == EndGroupIdx);
            }
        } else {
            ListIterator pos = GroupList.listIterator();
            while (pos.hasNext()) {
                CDSEGroup group = (CDSEGroup) pos.next();
                if ((RecIdx >= group.StartGroupIdx) && (RecIdx <= group.EndGroupIdx)) {
                    return group.IsMyGroupTime(RecIdx, flGroupHeader, GroupLevel);
                }
            }
        }
        return false;
    }

    /**
     * Returns null when no child along the path holds RecIdx.
     */
    public CDSEGroup GetGroup(int RecIdx, int GroupLevel) {
        if (Level == GroupLevel) {
            return this;
        } else {
            ListIterator pos = GroupList.listIterator();
            while (pos.hasNext()) {
                CDSEGroup group = (CDSEGroup) pos.next();
                if ((RecIdx >= group.StartGroupIdx) && (RecIdx <= group.EndGroupIdx)) {
                    return group.GetGroup(RecIdx, GroupLevel);
                }
            }
        }
        return null;
    }

    /**
     * FunctType 0 returns the group's start position instead of an aggregate; an unknown field
     * name leaves RetVal unchanged.
     */
    public void GetAggrFunct(int RecIdx, int FunctType, int GroupLevel, String FieldName, IDVariant RetVal) {
        if (Level == GroupLevel) {
            CDSEAggr aggr = (CDSEAggr) AggrMap.get(FieldName.toUpperCase());
            if (FunctType == 0) {
                RetVal.set(new IDVariant(StartGroupIdx));
                return;
            } else if (aggr != null) {
                aggr.GetAggrFunct(FunctType, RetVal);
            }
            return;
        } else {
            ListIterator pos = GroupList.listIterator();
            while (pos.hasNext()) {
                CDSEGroup group = (CDSEGroup) pos.next();
                if ((RecIdx >= group.StartGroupIdx) && (RecIdx <= group.EndGroupIdx)) {
                    group.GetAggrFunct(RecIdx, FunctType, GroupLevel, FieldName, RetVal);
                    return;
                }
            }
        }
    }
}
