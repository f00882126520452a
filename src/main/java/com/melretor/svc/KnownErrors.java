/*
 * One error table row: display texts plus 18 codes, one per database-type column.
 */
package com.melretor.svc;

//====================================================================
final class KnownErrors {
	String Header;
	int[] ErrCode = new int[18];
	String Description;
	String Effect;
	String Actions;
}
