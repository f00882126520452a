/*
 * Holds one cell value, or forwards to another cell set by LinkTo, so that reads, writes and
 * comparisons follow the link chain to its last cell. GetValue hands out a copy, while
 * GetTrueValue returns the stored object itself.
 */
package com.melretor;

import java.io.Serializable;

final class IMDBFldValue implements Comparable, Serializable {
    IDVariant Value = new IDVariant();
    IMDBFldValue LinkedValue;
    IMDBTblRows pRow;

    IDVariant GetValue() {
        if (LinkedValue != null) return LinkedValue.GetValue();
        else return new IDVariant(Value);
    }

    void PutValue(IDVariant newValue) {
        if (LinkedValue != null) {
            LinkedValue.PutValue(newValue);
        } else {
            Value = new IDVariant(newValue);
            // Only the cell that really stores the value marks its row as modified; linked cells
            // delegate that work.
            if (pRow != null) pRow.SetModified();
        }
    }

    boolean equals(IMDBFldValue r) {
        return (this.compareTo(r) == 0);
    }

    // Implements Comparable interface.

    public int compareTo(Object o) {
        IMDBFldValue r = (IMDBFldValue)o;
        return GetTrueValue().compareTo(r.GetTrueValue());
    }

    void LinkTo(IMDBFldValue Src) {
        LinkedValue = Src;
    }

    IDVariant GetTrueValue() {
        if (LinkedValue != null)
            return LinkedValue.GetTrueValue();
        return Value;
    }
    

}
