/*
 * Describes one column of an in-memory table: its data type, scale, maximum length, code, position
 * and sort direction. CopyFrom overwrites all six fields from another definition.
 */
package com.melretor;

import java.io.Serializable;

final class IMDBFieldDef implements Serializable {
    IMDBFieldDef(int index) {
        super();
        Index = index;
    }

    int DataType = 0;
    int Scale = 0;
    int MaxLength = 0;
    String Code = "";
    int Index = 0;
    boolean SortAsc = true;

    protected void CopyFrom(IMDBFieldDef Src) {
        DataType = Src.DataType;
        Scale = Src.Scale;
        MaxLength = Src.MaxLength;
        Code = Src.Code;
        Index = Src.Index;
        SortAsc = Src.SortAsc;
    }
}
