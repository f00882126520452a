/*
 * Compares two row numbers of a cached row set by a list of ORDER BY columns, so a sort over
 * Integer row indices can use it. Each key value is read with GetObjectDirect and compared as a
 * Comparable, and the first key that differs decides the order.
 */
package com.melretor.ia;

import com.melretor.IDCachedRowSet;

import java.util.Comparator;

//ordinamento per ORDER BY
class SortRS implements Comparator  
{
    int[] SortColumns=null;
    boolean[] SortAscending=null;
    int  NumSort=0;
    IDCachedRowSet RS=null;
    
    SortRS(int[] cols, boolean[] asc, int n, IDCachedRowSet rs)
    {
        SortColumns=cols;
        SortAscending=asc;
        NumSort = n;
        RS = rs;
    }
    
    public int compare(Object o1, Object o2)
    {
        int r1 = ((Integer)o1).intValue();
        int r2 = ((Integer)o2).intValue();
        int ris=0;
        // The loop ends at the first key with a non-zero result. A key whose read or compare
        // throws leaves ris at 0, so the next key decides.
        for (int i=0; i < NumSort && ris == 0; i++)
        {
            Comparable z1=null;
            Comparable z2=null;
            try
            {
              z1 = (Comparable) (RS.GetObjectDirect(r1,SortColumns[i]));
              z2 = (Comparable) (RS.GetObjectDirect(r2,SortColumns[i]));

              // In ascending order a null sorts below any value: null against 5 gives -1, and a
              // descending key then turns that into 1.
              if (z1 == null)
              {
                  //lo considero minore
                ris = ((z2==null) ? 0 : -1);
              }
              else if (z2 == null)
                ris = ((z1==null) ? 0 : 1);
              else
                ris = z1.compareTo(z2);
                
              if (!(SortAscending[i]))
                ris = -ris;
            }
            catch (Exception e)
            {
                System.err.println("Errore in Order By");
                e.printStackTrace(System.err);
            }
            
        }
        return ris;
    }
    
}
