/*
 * Serializable holder pairing an IDVariant value with indexes that default to -1.
 */
package com.melretor.is;

import com.melretor.IDVariant;

import java.io.Serializable;

final class PQueryParam implements Serializable {
    IDVariant AttValue;
    int TblIdx = -1, FldIdx = -1, RepIdx = -1, DataType, MaxLength, vScale;
}
