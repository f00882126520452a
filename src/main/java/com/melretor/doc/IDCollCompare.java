/*
 * Orders documents by a list of one-based property indexes, where a negative index sorts that
 * property descending and a zero ends the list; null documents sort after all others.
 */
package com.melretor.doc;

import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.Comparator;

class IDCollCompare implements Comparator, Serializable
{
int						SortCriteria[]=null;

	IDCollCompare(int cols[])
	{
		SortCriteria=cols;
	}

	public int compare(Object o1, Object o2)
	{
		IDDocument 			d1=(IDDocument)o1;
		IDDocument 			d2=(IDDocument)o2;
		IDVariant			v1;
		IDVariant			v2;
		int					ris=0;

		if(d1==null && d2==null) return 0;
		if(d1==null) return 1;
		if(d2==null) return -1;

		for(int i=0;i<SortCriteria.length;i++)
		{
			if(SortCriteria[i]==0) break;
			// Values compare case-insensitively and the first differing criterion decides, e.g.
			// {2,-5,0} sorts by property 2 ascending, then by 5 descending.
			v1=d1.GetPropByIndex(Math.abs(SortCriteria[i]));
			v2=d2.GetPropByIndex(Math.abs(SortCriteria[i]));
			ris=v1.CompareToIgnoreCase(v2);
			if(SortCriteria[i]<0) ris=-ris;
			if(ris!=0) return ris;
		}
		return ris;
	}
}
