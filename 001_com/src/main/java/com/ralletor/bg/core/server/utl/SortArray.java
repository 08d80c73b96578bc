/*
 * Sorts an object array ascending in place with a quicksort, picking the comparator from the
 * runtime type of the first element. The chosen Compare is kept in a static field that the
 * recursive QuickSort reads, so SortArrayAscending is synchronized to keep concurrent calls from
 * replacing it mid-sort.
 */
package com.ralletor.bg.core.server.utl;

/****************************************************************************
 *  A quick sort algorithm for arrays.
 *
 *
 ****************************************************************************
 */

public class SortArray
  {
    public static synchronized void SortArrayAscending ( Object[] pArray )
      {
      if ( pArray.length == 0 )
        {
        return;
        }
      // Only the first element is inspected, so all elements must share its type; arrays of any
      // other type return unsorted.
      if ( pArray[ 0 ] instanceof String )
        {
        iCompare = new StringCompareCaseInsensitive();
        }
      else if ( pArray[ 0 ] instanceof Double )
        {
        iCompare = new DoubleCompare();
        }
      else if ( pArray[ 0 ] instanceof Integer )
        {
        iCompare = new IntegerCompare();
        }
      else if ( pArray[ 0 ] instanceof DisabledComboItem )
        {
        iCompare = new DisabledComboItem(  "" );
        }
      else
        {
        return;
        }
      QuickSort( pArray, 0, pArray.length - 1 );
      }


    private final static void QuickSort ( Object pArray[], int pLeft, int pRight )
      {
      if ( pRight > pLeft )
        {
        int  ll = pLeft - 1;
        int  rr = pRight;

        // The last element is the pivot; since it is never less than itself, the left scan stops
        // at pRight at the latest.
        Object pivot = pArray[ pRight ];

        while ( true )
          {
          while ( iCompare.lessThan( pArray[ ++ll ], pivot ) )
            {
            }
          while ( ( rr > 0) && !iCompare.lessThanOrEqual( pArray[ --rr ], pivot ) )
            {
            }
          if ( ll >= rr )
            {
            break;
            }
          Swap( pArray, ll, rr );
          }

        // Placing the pivot at ll puts smaller elements on its left, so each side is sorted
        // recursively without it.
        Swap( pArray, ll, pRight );

        QuickSort( pArray, pLeft, ll - 1 );
        QuickSort( pArray, ll + 1, pRight );
        }
      }


    private final static void Swap ( Object pArray[], int pIndex1, int pIndex2 )
      {
      Object tmp   = pArray[ pIndex1 ];
      pArray[ pIndex1 ] = pArray[ pIndex2 ];
      pArray[ pIndex2 ] = tmp;
      }

    // ------------------------------------------------------------------

    private static Compare  iCompare;
  }
