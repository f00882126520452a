package com.melretor.ia;

/**
 * Links a lookup query parameter to a table field and the control that supplies it.
 */
final class PLookupParam {
  int TblIdx = -1;
  int FldIdx = -1;             // Indice nella table
  PField MstField;             // Campo di destinazione (controllo)
  int DataType;
  int MaxLength;
  int vScale;
}
