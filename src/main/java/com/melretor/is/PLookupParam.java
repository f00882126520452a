package com.melretor.is;

import com.melretor.IDVariant;

import java.io.Serializable;

// ********* PLookupParam class
final class PLookupParam implements Serializable {
	
	/** Index of table containing source field */
	public int TblIdx = -1;
	
	/** Index of field to write to field parameter  */
	public int FldIdx = -1;
	
	/**  Reference to master field (a.k.a. source field) */
	public PField MstField;
	
	/**  Field type (a.k.a. source field) */
	public int DataType;

	/** Field length (a.k.a. source field) */
	public int MaxLength;

	/** Value of scale (a.k.a. source field) */
	public int vScale;

	/** In case of property-type parameters, its code */
	public String PropName = "";

	/** In case of property-type parameters, its index*/
	public int PropIdx = -1;

	/** Parameter filled in AutoLookup mode, so no warning is issued if source field
	 * contains NULL or accepted values are incorrect
	 */
	public boolean AutoLookup = false;

	/** Value for last successfully performed lookup*/
	public IDVariant Value = null;
}
