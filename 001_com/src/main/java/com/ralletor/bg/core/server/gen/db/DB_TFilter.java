/*
 * Describes one SQL condition on a column: a list of relation strings, the values they compare
 * against, and flags for negation, literal values and a like-escape character. AsFilterString
 * renders the condition as text, emitting '?' placeholders for most relations unless the literal
 * flag is set, and returns the values vector that goes with that text. For EXISTS, both the text
 * and the values come from a nested DB_TFilterSet. BG_Pack/BG_UnPack and BG_WriteTo/BG_ReadFrom
 * write the fields in one fixed order and read them back, and the readers also accept older
 * streams that lack the version byte or the later fields.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class DB_TFilter implements BG_IPackable, BG_IHumanReadable, Serializable {
    /**
     * Relation strings that carry their own spaces are appended to the SQL text as they stand. The
     * short codes (BGEQ, BI, BE, SMO, SMI, EXI) are markers that AsFilterString maps to operators.
     */
    public static final String sEquals            = " = ";
    public static final String sBGEquals          = "BGEQ";

    public static final String sNotEquals         = " != ";
    public static final String sSmaller           = " < ";
    public static final String sGreater           = " > ";
    public static final String sSmallerOrEqual    = " <= ";
    public static final String sGreaterOrEqual    = " >= ";

    public static final String sIsNull            = " IS NULL ";

    public static final String sIn                = " in ";
    public static final String sLike              = " like ";
    public static final String sBetweenIncl       = "BI";
    public static final String sBetweenExcl       = "BE";
    public static final String sSinceMonths       = "SMO";
    public static final String sSinceMillis       = "SMI";
    public static final String sExists            = "EXI";

    /**
     * Version markers for the packed form: writing always uses version 3, while reading also
     * handles version 2 and the unversioned form.
     */
    private static final Byte sVers2              = new Byte ((byte) 2);
    private static final Byte sVers3              = new Byte ((byte) 3);

    private static final String sAnd  = " AND ";

    /**
     * Version seen by the last BG_UnPack or BG_ReadFrom; it has no effect on what is written.
     */
    private Byte iVersion = sVers3;
    private String iTableName = "";
    private String iColumnName;
    /**
     * One relation string per condition part; AsFilterString joins the parts with AND, and several
     * methods look only at element 0.
     */
    private Vector iRelations;
    /**
     * Values consumed by the relations in order; for EXISTS, element 0 is the nested
     * DB_TFilterSet. It can be null, for example for IS NULL built with the single-value
     * constructor.
     */
    private Vector iValues;
    private Object iUsrObj;
    private boolean iNegation = false;
    /**
     * When true, values are written into the SQL text instead of '?' placeholders, and
     * GetValuesToBeExpanded returns null.
     */
    private boolean iLiteral = false;
    /**
     * Like-escape character held as a 16-bit number; null means no escape clause is emitted.
     */
    private BG_TUInt16 iEscape;

    /**
     * escape      This method escapes a string in order to use it in the escape-clause of
     * like-expressions of DB_TFilter.
     * @param pText
     * the text to be escaped.
     * @param pEscapeChar
     * the escape-character.
     * @return  the text escaped.
     */
    public static String escape(String pText, char pEscapeChar) {
    	if (pText == null) {
    		return null;
    	}
        // The escape character is doubled first so that the escape characters inserted by the
        // later replacements are not doubled again. Example with '!': 50%_a! becomes 50!%!_a!! and
        // O'Neil becomes O''Neil.
        final String EscapeChar = String.valueOf(pEscapeChar);
        return pText
        	.replace(EscapeChar, EscapeChar + EscapeChar)
			.replace("%", EscapeChar + "%")
			.replace("_", EscapeChar + "_")
			.replace("[", EscapeChar + "[")
			.replace("]", EscapeChar + "]")
			.replace("&", EscapeChar + "&")
			.replace("'", "''");
    }
    
    /**
     * A null values array leaves iValues null.
     */
    public DB_TFilter (String uCol, String[] uRel, Object[] uValues) {
		this (uCol, Arr2Vec (uRel), Arr2Vec (uValues));
    }

    /**
     * The relation is always wrapped in a vector, but a null value yields a null values vector, so
     * new DB_TFilter(col, sIsNull, null) carries no values at all.
     */
    public DB_TFilter (String uCol, String uRel, Object uVal) {
		this (uCol, Obj2Vec (uRel, false), Obj2Vec (uVal, true));
    }

    public DB_TFilter (String uCol, String uRel, Object[] uVal) {
		this (uCol, Obj2Vec (uRel, false), Arr2Vec (uVal));
    }

    /**
     * The vectors are stored without copying, so later changes by the caller show up in the
     * filter. Only the first relation is checked: like accepts at most one value and in needs at
     * least one, and an empty relations vector makes elementAt(0) throw.
     */
    public DB_TFilter (String uCol, Vector uRel, Vector uVals) {
		iColumnName = uCol;
		iRelations = uRel;
		iValues    = uVals;

		if (sLike.equals (iRelations.elementAt (0)) && uVals.size () > 1) {
			throw new IllegalArgumentException ("Like:only with 1 value!");
		}

		if (sIn.equals (iRelations.elementAt (0)) && uVals.size () <= 0) {
			throw new IllegalArgumentException ("in:must specify at least 1 value!");
		}
    }

	/**
	 * Leaves the column, relations and values null until BG_UnPack or BG_ReadFrom fills them.
	 */
	public DB_TFilter () {
	}

	/**
     * SetTableName   If we need tableNames filtered on, then we need table names
     */
	public void SetTableName (String uTab) {
		iTableName = uTab;
	}

	public String GetTableName () {
		return iTableName;
	}	

	public void SetNegation (boolean uNegation) {
		iNegation = uNegation;
	}
	public void SetLiteral(boolean pLiteral) {
		iLiteral = pLiteral;
	}

	/**
     * setEscape    Sets the escape character for SQL like-expressions. When set, the
     * expression generated in AsFilterString() uses the 'escape'-clause.
	 * @param pEscapeChar 
	 * a character to use for escaping of special-characters in like-expressions. 
	 */
	public void setEscape (char pEscapeChar) {
	    iEscape = new BG_TUInt16 (pEscapeChar);
	}
	
	public void SetUserObject (Object uOb) {
		iUsrObj = uOb;	
	}

	public Object GetUserObject () {
		return iUsrObj;	
	}

	public String GetColumnName() {
		return iColumnName;
	}		

	public Vector GetRelations() {
		return iRelations;
	}		

	public Vector GetValues() {
		return iValues;
	}	

	/**
	 * Returns a Vector with the values of this filter itself or, in case of EXISTS filter,
	 * adds the filter values of the contained filter-set.
	 * @return a Vector with all filter.values; can be null.
	 */
	Vector GetValuesToBeExpanded () {
	    Vector vRet = null;
	    
	    // Only the first relation decides the case. A null result means the filter adds no values
	    // beyond what it writes into the text itself.
	    if (sLike.equals (iRelations.elementAt (0))) {
            vRet = null; // the one value (if not literal) stays as it is.
	    } else if (sIsNull.equals (iRelations.elementAt (0))) {
	        vRet = null; // we have no values anyway; no problem.
	    } else if (iLiteral) {
            vRet = null; // the values themselves (if not literal) stay as they are.
	    } else if (sExists.equals (iRelations.elementAt (0))) {
	        // EXISTS recurses into every filter of the nested set, so nested EXISTS filters also
	        // contribute their inner values, in the order AsFilters returns them.
	        DB_TFilterSet vFS = null;
	        if (iValues != null && iValues.size () >= 1) {
	            vFS = (DB_TFilterSet) iValues.elementAt (0);
	        }
	        
	        if (vFS != null) {
	            vRet = new Vector (10);
	            DB_TFilter[] vFlt = vFS.AsFilters ();
	            
	            for (int i = 0; i < vFlt.length; i++) {
	                DB_TFilter lFlt = vFlt[i];
	                Vector lVals = lFlt.GetValuesToBeExpanded ();
	                if (lVals != null) {
	                    vRet.addAll (lVals);
	                }
	            }
	        }
	    } else {
	        vRet = iValues;
	    }
	    return vRet;
	}	
	
	/**
	 * Writes nine objects in a fixed order; BG_UnPack and BG_ReadFrom must read them back in the
	 * same order.
	 */
	public void BG_Pack (BG_IOutputStream uOu) throws IOException {
		uOu.WriteObject (sVers3);
		uOu.WriteObject (iTableName);
		uOu.WriteObject (iColumnName);
		uOu.WriteObject (iRelations);
		uOu.WriteObject (iValues);
		uOu.WriteObject (iUsrObj);
		uOu.WriteObject (iNegation ? Boolean.TRUE : Boolean.FALSE);
		uOu.WriteObject (iLiteral ? Boolean.TRUE : Boolean.FALSE);
		uOu.WriteObject (iEscape);
	}

	public void BG_UnPack (BG_IInputStream uIn) throws IOException {
		byte vVersion = 1;
		// A leading Byte is the version. Otherwise the first object is already the table name and
		// the stream is version 1, which ends after the negation flag. Version 2 adds the literal
		// flag and version 3 adds the escape character.
		Object vObj = uIn.ReadObject ();

		if (vObj instanceof Byte) {
			iVersion = (Byte) vObj;
			vVersion = iVersion;
			iTableName = (String) uIn.ReadObject ();
		} else {
			// got the table name
			iTableName = (String) vObj;
		}

		iColumnName = (String) uIn.ReadObject ();
		iRelations = (Vector) uIn.ReadObject ();
		iValues = (Vector) uIn.ReadObject ();
		iUsrObj = uIn.ReadObject ();
		iNegation = ((Boolean) uIn.ReadObject ()).booleanValue ();
		
		// versions following 1 can be read here...
		if (vVersion > 1) {
            iLiteral = ((Boolean) uIn.ReadObject ()).booleanValue ();		    
		}
		// A null or non-BG_TUInt16 escape entry leaves iEscape unchanged.
		if (vVersion > 2) {
		    vObj = uIn.ReadObject ();
		    if (vObj != null && vObj instanceof BG_TUInt16) {
		        iEscape = (BG_TUInt16) vObj;
		    }
		}
	}

	/**
	 * Uses the human-readable form; if writing fails for any reason, the default Object text is
	 * returned instead.
	 */
	public String toString () {
		try {
			StringWriter vWr = new StringWriter ();
			PrintWriter vPrWr = new PrintWriter (vWr, true);
			BG_WriteTo (vPrWr);
			vPrWr.flush ();
			return vWr.toString ();
		} catch (Throwable vEx) {
		}
		return super.toString ();
	}

	/**
	 * Same field order as BG_Pack, written as text.
	 */
	public void BG_WriteTo (PrintWriter uOu) throws IOException {
		BG_THumanReadableOutputStream uWr = new BG_THumanReadableOutputStream (uOu);

		uWr.WriteObject (sVers3);
		uWr.WriteObject (iTableName);
		uWr.WriteObject (iColumnName);
		uWr.WriteObject (iRelations);
		uWr.WriteObject (iValues);
		uWr.WriteObject (iUsrObj);
		uWr.WriteObject (iNegation ? Boolean.TRUE : Boolean.FALSE);
		uWr.WriteObject (iLiteral ? Boolean.TRUE : Boolean.FALSE);
		uWr.WriteObject (iEscape);
	}

	/**
	 * Text counterpart of BG_UnPack, with the same version handling.
	 */
	public void BG_ReadFrom (StreamTokenizer uIn) throws IOException, BG_EHRSyntaxError {
		BG_THumanReadableInputStream uRd = new BG_THumanReadableInputStream (uIn);
		byte vVersion = 1;
		Object vObj = uRd.ReadObject ();
		if (vObj instanceof Byte) {
			iVersion = (Byte) vObj;
			vVersion = iVersion;
			iTableName = (String) uRd.ReadObject ();
		} else {
			// got the table name
			iTableName = (String) vObj;
		}
		iColumnName = (String) uRd.ReadObject ();
		iRelations = (Vector) uRd.ReadObject ();
		iValues = (Vector) uRd.ReadObject ();
		iUsrObj = uRd.ReadObject ();
		iNegation = ((Boolean) uRd.ReadObject ()).booleanValue ();

        // versions following 1 can be read here...
        if (vVersion > 1) {
            iLiteral = ((Boolean) uRd.ReadObject ()).booleanValue ();		    
        }
        if (vVersion > 2) {
            vObj = uRd.ReadObject ();
            if (vObj != null && vObj instanceof BG_TUInt16) {
                iEscape = (BG_TUInt16) vObj;
            }
        }
	}

	/**
	 * True only when there is exactly one relation and it is BGEQ.
	 */
	boolean IsRelBGEquals () {
		boolean vRet = false;

		if (iRelations.size () == 1) {
			vRet = sBGEquals.equals (iRelations.elementAt (0));
		}

		return vRet;
	}

	boolean IsRelExists () {
		boolean vRet = false;

		if (iRelations.size () == 1) {
			vRet = sExists.equals (iRelations.elementAt (0));
		}

		return vRet;
	}	
	
	/**
	 * For SMO or SMI, returns now minus the first value, taken as months or milliseconds; for
	 * example, Integer 3 with SMO gives the current time three months back. Only Integer and Long
	 * values are negated; any other value keeps the delta at 0 and yields the current time. Other
	 * relations return null.
	 */
	Date CalcSinceDate () {
		Date vDate = null;
		String vRel = (String) iRelations.elementAt (0);
		if (sSinceMonths.equals (vRel) || sSinceMillis.equals (vRel)) {
			Object vObj = iValues.elementAt (0);
			long vDelta = 0L;
			if (vObj instanceof java.lang.Integer) {
				vDelta = ((Integer) vObj).longValue ();
				vDelta = -1 * vDelta;
			} else if (vObj instanceof java.lang.Long) {
				vDelta = ((Long) vObj).longValue ();				
				vDelta = -1L * vDelta;
			}
			
			Calendar vGreg = Calendar.getInstance ();
			if (sSinceMonths.equals (vRel)) {
				vGreg.add (Calendar.MONTH, (int) vDelta);
			} else {
				vGreg.setTimeInMillis (vGreg.getTimeInMillis () + vDelta);			
			}
			vDate = vGreg.getTime ();
		}

		return vDate;		
	}	
	
	/**
	 * Appends the condition to uBuf and returns iValues, or for EXISTS a new vector of the nested
	 * filters' values. vRunningNbr counts the values already used, so each relation takes the next
	 * ones. Example: table P, column age, relation BI, values [1, 5] gives "P.age >= ? AND P.age
	 * <= ?", and with literal set it gives "P.age >= 1 AND P.age <= 5".
	 */
	Vector AsFilterString (StringBuffer uBuf) {
		Vector vVec = iValues;
		int vRunningNbr = 0;
		int vCount = 0;

		if (iNegation) {
			uBuf.append (" NOT ");
		}
		
		Enumeration vEnum = iRelations.elements ();

		while (vEnum.hasMoreElements ()) {
			String vRel = (String) vEnum.nextElement ();
			
			if (vCount > 0) {
				uBuf.append (sAnd);
			}
			
			// EXISTS writes the column name text as it stands, then AND and the nested set's
			// clause without WHERE, all inside parentheses; no table prefix is added.
			if (sExists.equals (vRel)) {
			    uBuf.append ("exists (");
				uBuf.append (iColumnName);
				
			    DB_TFilterSet vFS = null;
			    if (iValues != null && iValues.size () >= 1) {
			        vFS = (DB_TFilterSet) iValues.elementAt (0);
			    }
			    
			    if (vFS != null) {
					vVec = new Vector (10);
					String vSt = vFS.AsWhereClauseString (false);
					uBuf.append (sAnd);
					uBuf.append (vSt);
					DB_TFilter[] vFlt = vFS.AsFilters ();
					
					for (int i = 0; i < vFlt.length; i++) {
						DB_TFilter lFlt = vFlt[i];
						Vector lVals = lFlt.GetValuesToBeExpanded ();
						if (lVals != null) {
							vVec.addAll (lVals);
						}
					}
			    }
				uBuf.append (")");
			} else {
				AppendColName (uBuf);
				// IN takes every value not yet used; three values give "P.col in (?,?,?)".
				if (sIn.equals (vRel)) {
					uBuf.append (sIn);
					uBuf.append ("(");
					if (iLiteral) {
	                    for (int i = vRunningNbr; i < iValues.size (); i++) {
	                        if (i > vRunningNbr) {
	                            uBuf.append (",");
	                        }
	                        uBuf.append (iValues.elementAt (i));
	                    }
	                    vRunningNbr = iValues.size ();
	                } else {
	                    vRunningNbr += AddQM (uBuf, (iValues.size () - vRunningNbr));
                    }
					uBuf.append (")");				
				} else if (sBetweenExcl.equals (vRel)) {
					uBuf.append (sGreater);
					if (iLiteral) {
	                    uBuf.append (iValues.elementAt (vRunningNbr++));
	                } else {
	                    vRunningNbr += AddQM (uBuf, 1);
                    }
					uBuf.append (sAnd);
					AppendColName (uBuf);
					uBuf.append (sSmaller);
					if (iLiteral) {
	                    uBuf.append (iValues.elementAt (vRunningNbr++));
	                } else {
	                    vRunningNbr += AddQM (uBuf, 1);
                    }
				} else if (sBetweenIncl.equals (vRel)) {
					uBuf.append (sGreaterOrEqual);
					if (iLiteral) {
	                    uBuf.append (iValues.elementAt (vRunningNbr++));
	                } else {
	                    vRunningNbr += AddQM (uBuf, 1);
                    }
					uBuf.append (sAnd);
					AppendColName (uBuf);
					uBuf.append (sSmallerOrEqual);
					if (iLiteral) {
	                    uBuf.append (iValues.elementAt (vRunningNbr++));
	                } else {
	                    vRunningNbr += AddQM (uBuf, 1);
                    }
				} else if (sLike.equals (vRel)) {
					// The first value is quoted straight into the text whether or not literal is
					// set, so no placeholder is used here; escape() can prepare such a value. The
					// escape clause follows only after setEscape was called.
					uBuf.append (vRel);
					uBuf.append ("'");
					uBuf.append (iValues.elementAt (0));					
					uBuf.append ("'");
					if (iEscape != null) {
					    uBuf.append (" escape '");
					    uBuf.append (Character.valueOf  ((char) iEscape.shortValue ()).toString ());
					    uBuf.append ("'");
					}					
				} else if (sSinceMonths.equals (vRel) || sSinceMillis.equals (vRel)) {
					// Since-relations compare the column with >= against a single value.
					uBuf.append (sGreaterOrEqual);
					if (iLiteral) {
	                    uBuf.append (iValues.elementAt (vRunningNbr));
	                } else {
	                    vRunningNbr += AddQM (uBuf, 1);
                    }
				} else if (sBGEquals.equals (vRel)) {
					// BGEQ is rendered as a plain " = " comparison.
					uBuf.append (sEquals);
					if (iLiteral) {
	                    uBuf.append (iValues.elementAt (vRunningNbr));
	                } else {
	                    vRunningNbr += AddQM (uBuf, 1);
                    }
				} else if (sIsNull.equals (vRel)) {
					uBuf.append (sIsNull);
				} else {
					// Any other relation string is copied into the text as the operator, so it
					// must already be a valid SQL operator with its spacing.
					uBuf.append (vRel);
					if (iLiteral) {
	                    uBuf.append (iValues.elementAt (vRunningNbr));
	                } else {
	                    vRunningNbr += AddQM (uBuf, 1);
                    }
				}
			}
			vCount++;
		}
		return vVec;
	}

	/**
	 * Prefixes the column with the table name and a dot only when the table name is non-empty.
	 */
	private void AppendColName (StringBuffer uBuf) {
		if (iTableName != null && iTableName.length () > 0) {
			uBuf.append (iTableName);
			uBuf.append (".");
		}
		uBuf.append (iColumnName);
	}

	/**
	 * Returns just the text; the values vector from the buffer form is dropped.
	 */
	String AsFilterString () {
		StringBuffer vSb = new StringBuffer (40);
		
		AsFilterString (vSb);

		return vSb.toString ();
	}

	// appends uNbr comma-separated '?' placeholders
	private static int AddQM (StringBuffer uBuf, int uNbr) {
	    // Returns uNbr so callers can advance their count of used values; uNbr 0 appends nothing.
	    for (int i = 0; i < uNbr; i++) {
			if (i > 0) {
				uBuf.append (",");
			}
			uBuf.append ("?");
		}
		return uNbr;
	}

	/**
	 * Returns null for a null array, otherwise a vector holding the elements in array order.
	 */
	private static Vector Arr2Vec (Object[] uArr) {
		if (uArr == null) {
			return null;
		}

		Vector vVec = new Vector (uArr.length + 1);

		synchronized (vVec) {
			for (int i = 0; i < uArr.length; i++) {
				vVec.addElement (uArr[i]);
			}
		}

		return vVec;
	}

	/**
	 * With uNull true, a null object gives a null vector; with uNull false, it gives a one-element
	 * vector holding null.
	 */
	private static Vector Obj2Vec (Object uObj, boolean uNull) {
		if (uNull && uObj == null) {
			return null;
		}

		Vector vVec = new Vector (1);

		vVec.addElement (uObj);

		return vVec;
	}
}
