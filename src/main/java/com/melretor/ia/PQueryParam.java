/*
 * Holds one query parameter's table and field index, value and type.
 */
package com.melretor.ia;

import com.melretor.IDVariant;

final class PQueryParam {
  int TblIdx = -1;
  int FldIdx = -1;             // Indice nella table
  IDVariant AttValue;
  int DataType;
  int MaxLength;
  int vScale;
}
