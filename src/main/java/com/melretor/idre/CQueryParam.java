/*
 * Holds one query parameter: the repository, table and field indexes start at -1, the value starts
 * empty, and the type fields start at zero.
 */
package com.melretor.idre;

import com.melretor.IDVariant;

import java.io.Serializable;

/** Rappresenta la struttura Query Params. */
public final class CQueryParam implements Serializable
{
	
	
public CQueryParam()
{
	DataType = 0;
	MaxLength = 0;
	Scale = 0;
}
int RepIdx = -1;	
int TblIdx = -1;
int FldIdx = -1;
IDVariant 	AttValue = new IDVariant();

long 		DataType;
long 		MaxLength;
long 		Scale;

}
