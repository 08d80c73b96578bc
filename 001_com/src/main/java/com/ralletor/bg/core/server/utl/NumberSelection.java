/*
 * Parses comma-separated selections such as "1-3, 7, 10-" into sorted, merged [low, high] pairs,
 * and checks interval arrays against an optional list of valid numbers. parse splits the items and
 * resolves open range ends from the valid list. It validates every covered value through
 * findNumber. bubbleSortIntArray then orders the pairs by start, and joinedIntervals merges
 * overlaps. With no valid list, findNumber accepts every integer.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.Vector;

public class NumberSelection
{
  /**
   * When null, every integer counts as valid; otherwise open range ends take the first and last
   * elements.
   */
  private int[] iValidNumbers;
  
  public NumberSelection(int[] numbers)
  {
    // The clone keeps later edits to the caller's array from changing the valid set.
    this.iValidNumbers = numbers.clone();
  }
  
  public NumberSelection()
  {
    iValidNumbers = null;
  }
  
  /**
   * Throws NumberFormatException for non-numeric items, InvalidRangeException for a misplaced open
   * end, and InvalidNumberException for the first value not in the list. For example, "5, 1-3,
   * 2-4" yields {{1,4},{5,5}}.
   */
  public int[][] parse(String text) throws Exception
  {
    boolean bFirstInterval = true;
    // Becomes true only for the item that has no comma after it, so "3-," fails where "3-" passes.
    boolean bLastInterval = false;
    Vector v = new Vector(10);
    String s1 = new String(text);
    
    while (s1.compareTo("") != 0) 
    {
      int index = s1.indexOf(',');
      String s2;
      if (index > -1) 
      {
        s2 = s1.substring(0, index).trim();
        s1 = s1.substring(index + 1).trim();
      } 
      else 
      {
        s2 = s1;
        s1 = new String("");
        bLastInterval = true;
      }
      
      // Empty items, as in "1,,2", are skipped.
      if (s2.compareTo("") == 0) 
      {
        continue;
      }
      
      int temp, a, b;
      int dash;
      dash = s2.indexOf('-');
      
      if (dash > -1) 
      {
        String s3 = s2.substring(0, dash).trim();
        String s4 = s2.substring(dash + 1).trim();
        
        // An open start is allowed only until a range has been parsed, so "-5, 7" passes but "2-3,
        // -5" throws. A leading minus sign is read this way, so "-5" means the first valid number
        // (or 1) up to 5.
        if (s3.compareTo("") == 0) 
        {
        	if (bFirstInterval == false)
        	{
        	  throw new InvalidRangeException(s2);
        	}
        	
          if (iValidNumbers == null) 
          {
        		a = 1;
        	} else {
        		a = iValidNumbers[0];
        	}
        } else {
        	a = Integer.parseInt(s3);
        }

        // An open end takes the last valid number, or 1 when there is no list.
        if (s4 == null || s4.compareTo("") == 0) 
        {
        	if (bLastInterval == false)
        	{
        		throw new InvalidRangeException(s2);
        	}
        	if (iValidNumbers == null) 
        	{
        		b = 1;
        	} 
        	else 
        	{
        		b = iValidNumbers[iValidNumbers.length - 1];
        	}
        } 
        else 
        {
        	b = Integer.parseInt(s4);
        }
        
        // The swap makes "7-3" equal to "3-7".
        if (a > b) 
        {
        	temp = a;
        	a = b;
        	b = temp;
        }
        
        if (findNumber(a) == false)
        {
          throw new InvalidNumberException(a);
        }
        
        if (findNumber(b) == false)
        {
          throw new InvalidNumberException(b);
        }

        // The endpoints are already checked, so only the interior values remain.
        for (int val = a + 1; val < b; val++) 
        {
          if (findNumber(val) == false) 
          {
            throw new InvalidNumberException(val);
          }
        }

        // only a range clears the first interval state
        bFirstInterval = false;
      } 
      else  /* single item */ 
      {
        // A single item becomes the interval [a, a].
        a = Integer.parseInt(s2);
        if (findNumber(a) == false) 
        {
          throw new InvalidNumberException(a);
        }
        b = a;
      }
      
      int[] lInterval = new int[2]; /* new interval */
      lInterval[0] = a;
      lInterval[1] = b;
      v.addElement(lInterval);
    
    } /* while */
  
    // convert to array and sort in ascending order
    int lTotal[][] = new int[v.size()][2];
    int index = 0;
    for (Enumeration e = v.elements(); e.hasMoreElements();) 
    {
      lTotal[index] = (int[])e.nextElement();
      index++;
    }
    
    // sort
    bubbleSortIntArray(lTotal);
    
    // Overlapping pairs are merged here; touching ones such as [1,3],[4,5] stay separate.
    return joinedIntervals(lTotal);
    
  } /* parse */

  public boolean check(int[][] aValidSelection)
  {
    return check(aValidSelection, false);
  }
  
  /**
   * Returns false at the first value findNumber rejects, and true for an empty array. When the
   * flag is true, a reversed pair such as {5,2} walks no values and passes; otherwise it is walked
   * from 2 to 5.
   */
  public boolean check(int[][] aValidSelection, boolean bCheckForSingleInterval)
  {
    int i = 0;
    int val = 0;
    boolean ok = true;
    
    if (bCheckForSingleInterval)  /* intervals are taken as given (low to high) */
      {
        for (i = 0; i < aValidSelection.length; i++) 
        {
          val = aValidSelection[i][0];
          while (val <= aValidSelection[i][1]) 
          {
            ok = findNumber(val);
            if (!ok) 
            {
              return false;
            } 
            else 
            {
              val++;
            }
          }
        }
      } 
    else  /* intervals may be given in either order */
      {
        for (i = 0; i < aValidSelection.length; i++) 
        {
          if (aValidSelection[i][0] <= aValidSelection[i][1]) 
          {
            val = aValidSelection[i][0];
            while (val <= aValidSelection[i][1]) 
            {
              ok = findNumber(val);
              if (!ok) 
              {
                return false;
              } 
              else 
              {
                val++;
              }
            }
          } 
          else 
          {
            // Reversed pair: walk from the smaller second element up to the first.
            val = aValidSelection[i][1];
            while (val <= aValidSelection[i][0]) 
            {
              ok = findNumber(val);
              if (!ok) 
              {
                return false;
              } 
              else 
              {
                val++;
              }
            }
          }
        }
      }
    return true;
  
  } /* check */

  /**
   * Find given number in list.
   */
  private final boolean findNumber(int aNumber)
  {
    if (iValidNumbers == null) // always valid if all integer values are valid
    {
      return true;
    }
    else
    {
      int index = 0;
      for (index = 0; index < iValidNumbers.length; index++)
      {
        if (aNumber == iValidNumbers[index])
        {
          return true;
        }
      }

      // fall through --> not found
      return false;
    }
  }   /* findNumber */
  
  /**
   * Orders rows in place by start value; equal starts keep their order, since only strictly
   * greater starts are swapped.
   */
  private final void bubbleSortIntArray(int intervals[][])
  {
    int i = 0;
    boolean ready = false;

    for (i = 0; i <= intervals.length - 2; i++)
    {

      ready = true;
      for (int j = 0; j <= intervals.length - 2 - i; j++)
      {

        if (intervals[j][0] > intervals[j + 1][0])
        {
          int aux[] = intervals[j];
          intervals[j] = intervals[j + 1];
          intervals[j + 1] = aux;
          ready = false;
        }
      }
      // A pass without swaps means the array is already sorted.
      if (ready)
        break;
    }
  } /* bubbleSortIntArray */     
  

  /**
   * Expects rows sorted by start. A start of -1 marks a row for removal.
   */
  private static final int[][] joinedIntervals(int[][] aOrigIntervals)
  {
    int i = 0;
    int aux[][] = new int[aOrigIntervals.length][2];

    // make a copy of actual valid interval array
    for (i = 0; i < aOrigIntervals.length; i++)
    {
      // Only row references are copied, so the merges below also change the caller's rows.
      aux[i] = aOrigIntervals[i];
    }

    // join intervals, if possible
    int finished = 0;
    while (finished == 0)
    {
      finished = 1;
      // The loop stops at the first change, so each pass marks exactly one row.
      for (i = 0; (i <= aux.length - 2) && (finished == 1); i++)
      {
        // With equal starts, the longer row is kept, so [2,3],[2,6] leaves [2,6].
        if (aux[i][0] == aux[i + 1][0]) // pick the largest one
        {
          finished = 0;
          if (aux[i][1] >= aux[i + 1][1])
            aux[i + 1][0] = -1; // invalidate the second (so we end up with a valid one larger)
          else
            aux[i][0] = -1;
        }
        else   if ((aux[i][0] < aux[i + 1][0]) && (aux[i + 1][0] <= aux[i][1]))
        {
          // The second interval starts inside the first, so [1,5],[3,8] becomes
          // [1,8]. One fully inside, such as [1,9],[3,4], is dropped.
          aux[i][1] = Math.max(aux[i][1], aux[i + 1][1]); // extend range
          aux[i + 1][0] = -1; // invalidate the second
          finished = 0;
        }
      }

      // compact aux by removing invalid ranges, if possible
      if (finished == 0)
      {
        // The new array is one shorter because exactly one row was marked in this pass.
        int[][] temp = new int[aux.length - 1][2];
        int jj = 0;
        for (i = 0; i < aux.length; i++)
        {
          if (aux[i][0] != -1)
          {
            temp[jj++] = aux[i];
          }
        }
        aux = temp;
      }
    }

    return aux;
  } /* joinedIntervals */
  
} /* class NumberSelection */


/* EOF */
