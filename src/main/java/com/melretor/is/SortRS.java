/*
 * Compares row indexes, boxed as Integer, by the first NumSort columns of a cached row set, each
 * column with its own direction. For each key it reads both cells and may pass them through the
 * panel field's transformation. It then compares them and stops at the first non-zero result.
 */
package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;

import java.util.Comparator;

class SortRS  implements Comparator {
	int[] SortColumns	= null;		
	boolean[] SortAscending	= null;	
	int NumSort	= 0; 
	IDCachedRowSet RS = null;
	IDPanel Pan = null;

	SortRS(int[] cols, boolean[] asc, int n, IDPanel pan, IDCachedRowSet rs)
	{
		SortColumns	= cols;
		SortAscending = asc;
		NumSort	= n; 
		RS	= rs;
		Pan = pan;
	}

	public int 
	compare(Object o1, Object o2) {
		int r1 = ((Integer)o1).intValue();
		int r2 = ((Integer)o2).intValue();

		int ris = 0;
		// Nulls sort first, strings compare ignoring case, and descending flips the sign. For
		// example, ascending null against "a" gives -1.
		for (int i = 0; i < NumSort && ris == 0; i++)
		{
			Comparable  z1 = null, z2=null;
			try {
				z1 = (Comparable)RS.GetObjectDirect(r1, SortColumns[i]);
				z2 = (Comparable)RS.GetObjectDirect(r2, SortColumns[i]);

				if(Pan!=null)
				{
					try {
						// SortingList entry i must match SortColumns[i]. Transformations 0 and 1
						// keep the raw values, and so does any transformation that fails.
						PField f=(PField)Pan.SortingList.get(i);
						if( f.Transformation!=1 && f.Transformation!=0 )
						{
							IDVariant zz1= Glb.GetTD(IDVariant.convertObject(z1),f.Transformation,f.TrFormat,f.TrOffset,f.MaxLength);
							IDVariant zz2= Glb.GetTD(IDVariant.convertObject(z2),f.Transformation,f.TrFormat,f.TrOffset,f.MaxLength);
							z1 = (Comparable)zz1.Value;
							z2 = (Comparable)zz2.Value;
						}
					} catch (Exception e) {
					}
				}

				if ( z1 == null) 
					ris = (z2 == null ? 0 : -1);
				else if (z2 == null)
					ris = (z1 == null ? 0 : 1);
				else if(z1 instanceof String && z2 instanceof String)
					ris = ((String)z1).compareToIgnoreCase((String)z2);
				else
					ris = z1.compareTo(z2);

				if (!SortAscending[i])
					ris = -ris;
			} catch (Exception e) {
				System.err.println("Errore in Order By"); 
				e.printStackTrace(System.err);
			}
		}	
				return ris;

	}
}
