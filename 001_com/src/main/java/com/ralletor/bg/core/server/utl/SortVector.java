/*
 * A Vector that sorts its own elements in place with a pluggable Compare, whose lessThan and
 * lessThanOrEqual define the order, so a different comparator gives ascending or descending
 * results. Sort copies the elements into an array, sorts that array with a quicksort or a merge
 * sort depending on the element count, and writes the result back with setElementAt. A comparator
 * must be set before Sort runs on two or more elements, and it must accept every element type
 * present.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Vector;

/**
 *  This class can be used for sorting vectors. Can sort elements ascending
 *  or descending, depending on the {@link Compare} operator.
 *
 *  <br><br><i>Focus on speed, not on safety...</i></br></br>
 *
 */

public class SortVector extends Vector
  {
    public SortVector ( Compare pCompare )
      {
      super();
      iCompare = pCompare;
      }


    public SortVector ( Compare pCompare, int pSize )
      {
      super( pSize );
      iCompare = pCompare;
      }



    public Compare getCompare ()
      {
      return iCompare;
      }


    public void setCompare ( Compare pCompare )
      {
      iCompare = pCompare;
      }


    public void SetMergeSortBoundary ( int pBoundary )
      {
      iMergeSortBoundary = pBoundary;
      }


    /**
     * Vectors with fewer elements than the boundary (100 unless SetMergeSortBoundary changed it)
     * are quick sorted, larger ones merge sorted; an empty vector passes through either path
     * unchanged.
     */
    public synchronized void Sort ()
      {
      if ( size() < iMergeSortBoundary )
        {
        QuickSort();
        }
      else
        {
        MergeSort();
        }
      }


    private synchronized void QuickSort ()
      {
      Object[] wElements = new Object[ size() ];


      this.copyInto( wElements );

      QuickSort( wElements, 0, wElements.length - 1 );

      for ( int ii = 0; ii < wElements.length; ii++ )
        {
        setElementAt( wElements[ ii ], ii );
        }
      }


    private synchronized void MergeSort ()
      {
      Object[] wElements = new Object[ size() ];

      this.copyInto( wElements );

      MergeSort( wElements, 0, wElements.length - 1 );

      for ( int ii = 0; ii < wElements.length; ii++ )
        {
        setElementAt( wElements[ ii ], ii );
        }
      }


    /**
     * Splits the range at its middle, sorts each half by recursion when it spans more than 100
     * positions and by quicksort otherwise, then merges the two sorted halves in place without a
     * buffer. Example: 0..249 gives halves 0..124 and 125..249, both wider than 100, so both
     * recurse.
     */
    private void MergeSort ( Object[] pElementArray, int pLow, int pHigh )
      {
      int wLow   = pLow;
      int wHigh  = pHigh;

      if ( wLow >= wHigh )                // check the boundaries
        {
        return;
        }

      int wMiddle1  = ( wLow + wHigh ) / 2;  // the middle position
      int wMiddle2  = wMiddle1 + 1;

      // This threshold is fixed at 100 here and is independent of iMergeSortBoundary.
      if ( ( wMiddle1 - wLow ) > 100 )
        {
        MergeSort( pElementArray, wLow, wMiddle1 );
        }
      else
        {
        QuickSort( pElementArray, wLow, wMiddle1 );
        }

      if ( ( wHigh - wMiddle1 ) > 100 )
        {
        MergeSort( pElementArray, wMiddle2, wHigh );
        }
      else
        {
        QuickSort( pElementArray, wMiddle2, wHigh );
        }

      //now merge the subarrays

      while ( ( wLow <= wMiddle1 ) && ( wMiddle2 <= wHigh ) )
        {
        if ( iCompare.lessThan( pElementArray[ wLow ], pElementArray[ wMiddle2 ] ) )
          {
          ++wLow;  }
        else  // insert
          {
          // The right element belongs before the left one, so the block wLow..wMiddle2-1 shifts
          // one place right and that element drops into wLow; both half boundaries then move up by
          // one because the left half now ends one slot later.
          Object wMiddle2Object = pElementArray[ wMiddle2 ];

          for ( int kk = wMiddle2 - 1; kk >= wLow;  kk-- )
            {
            pElementArray[ kk + 1 ] = pElementArray[ kk ];
            }
          pElementArray[ wLow ] = wMiddle2Object;    // got it now

          ++wLow;
          ++wMiddle1;
          ++wMiddle2;
          }
        }
      }


    private void QuickSort ( Object[] pElementArray, int pLow, int pHigh )
      {
      int wLow   = pLow;
      int wHigh  = pHigh;

      if ( wLow >= wHigh )                // check the boundaries
        {
        return;
        }

      // Two elements need a single comparison and swap, e.g. [5, 3] becomes [3, 5].
      if ( wLow == wHigh - 1 )            // only two elements in the array
        {
        if ( iCompare.lessThan( pElementArray[ wHigh ], pElementArray[ wLow ] ) )
          {
          Object tmpP = pElementArray[ wLow ];
          pElementArray[ wLow ]   = pElementArray[ wHigh ];
          pElementArray[ wHigh  ] = tmpP;
          }
        return;
        }

      // The middle element is taken as pivot and swapped to the end of the range; its value is
      // kept in element for the comparisons.
      Object element = pElementArray[ ( wLow + wHigh )/ 2 ];  // take the middle element

      pElementArray[ ( wLow + wHigh ) / 2 ] = pElementArray[ wHigh ];
      pElementArray[ wHigh ] = element;

      // Partitions by swapping an element found from the left that is above the pivot with one
      // found from the right that is below it, until the two indices meet.
      while( wLow < wHigh )       // partition the array
        {
        while ( iCompare.lessThanOrEqual( pElementArray[ wLow ], element ) && ( wLow < wHigh ) )
          {
          ++wLow;
          }
        while ( iCompare.lessThanOrEqual( element, pElementArray[ wHigh ] ) && ( wLow < wHigh ) )
          {
          --wHigh;
          }
        if ( wLow < wHigh )     // swap two elements
          {
          Object tmp = pElementArray[ wLow ];

          pElementArray[ wLow ] = pElementArray[ wHigh ];
          pElementArray[ wHigh ] = tmp;
          }
        }
      // The pivot moves to the meeting index, whose previous content goes to the end of the range,
      // and both sides of that index are sorted recursively.
      pElementArray[ pHigh ] = pElementArray[ wHigh ]; // swap the pivot
      pElementArray[ wHigh ] = element;         // with element in the vector

      QuickSort( pElementArray, pLow, wLow - 1 );         // and sort the rest
      QuickSort( pElementArray, wHigh + 1, pHigh );
      }


    // =================================================================

    private Compare  iCompare;
    private int iMergeSortBoundary = 100;
  }
