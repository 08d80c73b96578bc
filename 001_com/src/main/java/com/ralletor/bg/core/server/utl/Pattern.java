package com.ralletor.bg.core.server.utl;

/** This class provides a way to compare some text with a pattern.
 *  The pattern consists of a regular expression with the following
 *  characters: <br>
 *  <ul>
 *  <li>Characters match themselves. A backslash (before a character) will give
 *      the exact match of a character, without the implied meaning described
 *      below.</li>
 *  <li>* matches zero or more characters</li>
 *  <li>? matches exactly one character</li>
 *  <li>[abc] does a set match: any of the characters in here match the current one.</li>
 *  <li>[^abc] matches any character not in the set</li>
 *  <li>(pat1|pat2) matches pat1 or pat2. The pattern mechanism is very greedy, so if pat1 fits
 *      pat2 will not get tried.</li>
 *  </ul><br>
 *  All other characters are equal to themselves. Multiline patterns can be made by
 *  just using a \n in the pattern text. Patterns are case sensitive, unless ignoring
 *  case is requested.
 */
 
public abstract class Pattern 
{
	/** Do the matching part. The pattern matching is done in the following way:<br>
	 *  <ul>
	 *   <li>Text and pattern characters have to match and advance one more character
	 *       until pattern and text have been completely traversed.</li>
	 *   <li>If the pattern has a * (asterisk) it is allowed to replace an <i>unlimited</i>
	 *       number of characters of the text.</li>
	 *   <li>If no wildcards occur, the text and pattern must have equal length.</li>
	 *   <li>Only *s and (s will introduce branching while evaluating the patterns.
	 *       (s get <i>frames</i> stored to implement backtracking behaviour.
	 *  </ul>
	 */
  private static boolean match(String aText,int aTIndex,String aPattern,int aPIndex,PatternFrame aPFrame)
  {
  	// '*' and '(' return from inside the switch; every other case advances the indexes and loops.
  	while (aPIndex < aPattern.length())
	    switch (aPattern.charAt(aPIndex))
	    {
    		case ')' :
    		case '|' :
    		  // ')' or '|' without a frame means the group is unbalanced.
    		  if (aPFrame == null)
    		  {
    		  	return false; /* Something fishy with syntax */
    		  }
    
    			/* 
    			 *  End of an alternative: continue with the pattern after
    			 *  the enclosing group.
    			 */
    	    aPIndex= aPFrame.iPPos;
  	      // When the chosen alternative reaches its '|' or ')', matching continues just after the
  	      // group's closing ')'.
  	      aPFrame= aPFrame.iPrev;
    	    break;
    	    
    		case '(' :
    		{ /* Pre-examine the alternatives */
    		  // Finds the index just past the matching ')'. Escapes and sets are skipped so that a
    		  // ')' inside them does not count.
    		  int lPIndex = aPIndex + 1,lLevel;
    		  for (lLevel = 1; (lPIndex < aPattern.length()) && (lLevel > 0);)
	    		{
	    			switch (aPattern.charAt(lPIndex))
	    			{
	    				case ')' :
	    				  lLevel--;
	    				break;
	
	    				case '(' :
	    				  lLevel++;
	    				break;
	    				
	    				case '\\':
	    				  if (lPIndex+1 < aPattern.length())
	    				  {
	    				    lPIndex++;
	    				  }		
	    			  break;

	    			  case '[':
	    			  	{
		    			    lPIndex++;
		    			    if ((lPIndex < aPattern.length()) && (aPattern.charAt(lPIndex) == '^')) lPIndex++;
	    			    	if ((lPIndex < aPattern.length()) && (aPattern.charAt(lPIndex) == ']')) lPIndex++;
	    			    	while ((lPIndex < aPattern.length()) && (aPattern.charAt(lPIndex) != ']'))
	    			    	{
	    			    		lPIndex++;
	    			    	}
	    			    	if (lPIndex >= aPattern.length())
	    			    	{
	    			    		return false; /* Something wrong */
	    			    	}
	    			  }
	    			  break;
	    			}
	    			
	    			lPIndex= lPIndex + 1;
	    	} /* for */
    	
	    	/* Now try all alternatives */
	    	PatternFrame lFrame = new PatternFrame(lPIndex,aPFrame);
	    	lPIndex= aPIndex + 1;
        
	    	boolean lFound;
        do
        { /* Try the next */
		    	// Each alternative is tried together with the rest of the pattern; the first full
		    	// match wins.
		    	if (match(aText,aTIndex,aPattern,lPIndex,lFrame))
		    	{
		    		return true; /* Fall through will do the return false */
		    	}
		    	
		    	/* Otherwise: */ lFound = false;
		    	
	    		// Scans ahead to the next '|' at this nesting level. Reaching the group's own ')'
	    		// first ends the loop with false.
	    		lLevel= 1; while ((lPIndex < aPattern.length()) && (lLevel > 0) && (lFound == false))
						switch (aPattern.charAt(lPIndex))
						{
							case '(' :
							lLevel++;  /* n(est) */ lPIndex=lPIndex+1;
							break;
							
							case ')' :
							lLevel--;  /* m(uch)  */ lPIndex=lPIndex+1;
							break;
							
							case '|' : /* Yes, another alternative */
							lFound= lLevel == 1; /* exactly this one */
							lPIndex=lPIndex+1;
							break;
							
	    				case '[':
	    				  lPIndex++;
	    				  if (aPattern.charAt(lPIndex) == '^')
	    				    lPIndex++;
	    			    if (aPattern.charAt(lPIndex) == ']')
	    			    	lPIndex++; /* Maybe the closing bracket */
	    			    while ((lPIndex < aPattern.length()) && (aPattern.charAt(lPIndex) != ']'))
	    			    {
	    				    lPIndex++;
	    			    }
	    			    if (lPIndex >= aPattern.length())
	    			    {
	    			    	return false; /* Something wrong */
	    			    }
	    			    else
	    			    {
	    				    lPIndex++;
	    			    }
	    			  break;

							case '\\':
							  if (lPIndex+1 < aPattern.length())
							  {
							    lPIndex++; /* jump over the escape */
							  }
							// fall through to generic case
	
							default:
							lPIndex=lPIndex+1;
						} /* switch */
        }
        while (lFound);
        return false;
    		}
      
	    case '*':
      // Tries the rest of the pattern at each text position, starting with zero characters. For
      // "a*c" against "abc", '*' first tries "" and then "b".
      while (match(aText,aTIndex,aPattern,aPIndex+1,aPFrame) == false)
      {
	    	if (aTIndex >= aText.length())
        {
        	return false;
        }
      	aTIndex++;
      }

  	  // The recursive call has already checked the rest of the pattern and the end of the text.
  	  return true;

    	case '?':
	    	if (aTIndex < aText.length())
	    	{
	    		aPIndex++; aTIndex++;
	    	}
	    	else
	    	{
	    		return false;
	    	}
			break;

	    case '[':
	      // Set match: [abc] matches one of the listed characters,
	      // [^abc] any character that is not listed. A ']' directly after
	      // the opening bracket (or '^') is taken as a member of the set.

	      if (aTIndex >= aText.length())
	      {
	        return false;
	      }

	      boolean isValid = false;
	      // isRange is false for a [^...] set, and a match requires isValid == isRange. There is
	      // no a-z syntax: '-' is an ordinary member.
	      boolean isRange = true;

	      aPIndex = aPIndex + 1;

	      // Complement set <- [^ ..
	      if ((aPIndex < aPattern.length()) && (aPattern.charAt(aPIndex) == '^'))
	      {
	        isRange = false;
	        aPIndex = aPIndex + 1;
	      }

	      // A ']' directly after '[' or '[^' is a literal member, as in "[]x]".
	      if ((aPIndex < aPattern.length()) && (aPattern.charAt(aPIndex) == ']'))
        {
  	      // first character in set
  	      if (aText.charAt(aTIndex) == ']')
  	      {
            isValid = true;
  	      }
  	
  	      aPIndex = aPIndex + 1;
        }

        // Look for the text character among the set members.
	      while ((isValid == false) &&
	             (aPIndex < aPattern.length()) &&
	             (aPattern.charAt(aPIndex) != ']'))
        {
    	    // Does the next set character fit?
    	    if (aText.charAt(aTIndex) == aPattern.charAt(aPIndex))
    	    {
    	      isValid = true;
    	    }
    	    aPIndex = aPIndex + 1;
        } /* while */
 
 	      // Skips the remaining members up to the closing ']'.
 	      while ((aPIndex < aPattern.length()) && 
 	             (aPattern.charAt(aPIndex) != ']'))
 	      {
 	        aPIndex++;
 	      }
 	
 	      // No ] found at end, or no match --> abort.
 	      if ((aPIndex >= aPattern.length()) || (isValid != isRange))
 	      {
 	      	// An unterminated set never matches.
 	      	return false;
 	      }
    	  aPIndex = aPIndex + 1;
    	  aTIndex = aTIndex + 1;
	      break;

	    case '\\':
	      // A trailing backslash matches a literal backslash.
	      if (aPIndex + 1 < aPattern.length())
	      {
	        aPIndex++;
	      }
	      // NO BREAK
   		default : 
	      if ((aTIndex >= aText.length()) || 
	      	   (aText.charAt(aTIndex) != aPattern.charAt(aPIndex)))
        {
		      return false;
		    }
	    	aPIndex++; aTIndex++;
	    break;
	    } /* switch */

  	// Success requires the whole text to be consumed and no group left open.
  	return (aTIndex >= aText.length()) && (aPFrame == null);
  } /* match */
  

  /** Does a wildcard pattern match a given string?
   */
	public static boolean matches(String aText,String aRexPat)
  {
    // The whole text must match; this is not a substring search.
    return match(aText,0,aRexPat,0,null);
  } /* matches */

  /** Does a wildcard pattern match a given string? (supporting ignore case)
   */
  public static boolean matches(String aText, String aRexPat, boolean aIgnoreCase)
  {
    if (aIgnoreCase == true)
    {
      // Text and pattern are both upper-cased with the default locale, so escaped characters and
      // set members also compare without case.
      return match(aText.toUpperCase(),0,aRexPat.toUpperCase(),0,null);
    }
    return match(aText,0,aRexPat,0,null);
  } /* matches */
  

} /* class Pattern */
