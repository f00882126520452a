/*
 * Orders row numbers, boxed as Integer, by the values that IDCachedRowSet holds in the chosen
 * columns, compared key by key until one differs. Only the first NumSort entries of both arrays
 * are read.
 */
package com.melretor.idre;

import com.melretor.IDCachedRowSet;

import java.util.Comparator;

class SortRS implements Comparator {
	int [] SortColumns = null;
	boolean [] SortAscending = null;
	int NumSort = 0;
	IDCachedRowSet RS = null;
	SortRS(int [] cols, boolean [] asc, int n, IDCachedRowSet rs) {
		SortColumns = cols;
		SortAscending = asc;
		NumSort = n;
		RS = rs;
	}
	public int  compare(Object o1, Object o2) {
		int r1 = ((Integer)o1).intValue();
		int r2 = ((Integer)o2).intValue();
		int ris = 0;
		for (int i=0; i<NumSort && ris==0; i++) {
			Comparable z1 = null;
			Comparable z2 = null;
			try {
				z1 = (Comparable)RS.GetObjectDirect(r1, SortColumns[i]);
				z2 = (Comparable)RS.GetObjectDirect(r2, SortColumns[i]);
				// A null sorts before any non-null value and two nulls are equal. A descending key
				// negates the result, so there nulls come last.
				if (z1 == null)
					ris = (z2==null?0:-1);
				else if (z2 == null)
					ris = (z1==null?0:1);
				else ris = z1.compareTo(z2);
				if (!SortAscending[i])
					ris = -ris;
			}
			catch (Exception e) {e.printStackTrace(System.err);}
		}
		return ris;
	}
}
