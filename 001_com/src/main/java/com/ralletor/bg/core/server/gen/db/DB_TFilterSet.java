/*
 * Combines DB_TFilter conditions and nested filter sets with AND and OR into a WHERE clause.
 * Operands and operators are pushed onto a stack in postfix order. AsWhereClauseString copies the
 * stack and pops it recursively, building both the clause text and a TLnk tree whose leaves are
 * the filters. AsFilters rebuilds that tree and lists the leaf filters, which Split, SplitUpIn and
 * IncludesColumnsFromTable rely on. The packed and text forms store the stack from bottom to top
 * and rebuild it through Add, which also recounts the operators.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Stack;
import java.util.Vector;

public class DB_TFilterSet implements BG_IPackable, BG_IHumanReadable, Serializable {
    /**
     * Written first by both output forms; readers also accept streams without it, and such streams
     * carry no negation flag.
     */
    private static final Byte sVersion    = new Byte ((byte) 2);

    static final String sAnd                 = " AND ";

    static final String sOr                     = " OR ";

    // filters, filter sets and operators are kept in postfix order;
    // Evaluate pops an operator, then its left and right operands,
    // and puts parentheses around each pair when both AND and OR occur
    private Stack iStack;

    /**
     * Root of the tree built by the last non-empty AsWhereClauseString call; it is freed and
     * replaced on each such call.
     */
    private TLnk iStart;

    /**
     * Number of AND operators pushed; together with iNbrOr it decides bracketing, since every
     * binary expression of this set is bracketed when both counts are non-zero.
     */
    private int iNbrAnd = 0;

    private int iNbrOr = 0;

    private boolean iNegation = false;

    public DB_TFilterSet () {
        iStack = new Stack ();
    }

    /**
     * Filters are pushed in reverse so that uFilters[0] ends on top, followed by length-1 ANDs.
     * With f0, f1, f2 the clause reads f0 AND f1 AND f2, and AsFilters returns f0, f1, f2.
     */
    public DB_TFilterSet (DB_TFilter[] uFilters) {
        this ();
        for (int i = uFilters.length - 1; i >= 0; i--) {
            iStack.push (uFilters[i]);
        }
    	for (int i = 1; i < uFilters.length; i++) {
			AddAnd ();
    	}        
    }
	
	public void AddAnd () {
		iStack.push (sAnd);
		iNbrAnd++;
	}

	public void AddOr () {
		iStack.push (sOr);
		iNbrOr++;	
	}

	public void Add (DB_TFilter uFilter) {
		iStack.push (uFilter);
	}

	public void Add (DB_TFilterSet uFilter) {
		iStack.push (uFilter);
	}

	public void SetNegation (boolean uNeg) {
		iNegation = uNeg;
	}

	/**
	 * Routes an element read from a stream to the matching public method so that the operator
	 * counts are rebuilt; any other element type raises IllegalArgumentException.
	 */
	private void Add (Object uObj) {
		if (sAnd.equals (uObj)) {
			AddAnd ();
		} else if (sOr.equals (uObj)) {
			AddOr ();
		} else if (uObj instanceof DB_TFilter) {
			Add ((DB_TFilter) uObj);
		} else if (uObj instanceof DB_TFilterSet) {
			Add ((DB_TFilterSet) uObj);
		} else {
			throw new IllegalArgumentException ("me wa komme gie of ?");
		}
	}

	public int Size () {
		return iStack.size ();
	}

	/**
	 * Returns two new AND-only sets. Index 1 gets the filters whose table name equals uTabName and
	 * the nested sets that contain such a filter; index 0 gets the rest. Existing ANDs are
	 * dropped, and any OR raises an exception.
	 */
	public DB_TFilterSet[] Split (String uTabName) throws Exception {
		DB_TFilterSet[] vSets = new DB_TFilterSet[2];
		for (int i = 0; i < vSets.length; i++) {
			vSets[i] = new DB_TFilterSet ();
		}
		
		Object[] vObjs = iStack.toArray ();
		for (int i = 0; i < vObjs.length; i++) {
			if (sOr.equals (vObjs[i])) {
				throw new Exception ("Split: or not supported");
			} else if (sAnd.equals (vObjs[i])) {
				;
			} else if (vObjs[i] instanceof DB_TFilterSet) {
				DB_TFilterSet vTfs = (DB_TFilterSet) vObjs[i];
				if (vTfs.IncludesColumnsFromTable (uTabName)) {
					vSets[1].Add (vTfs);
				} else {
					vSets[0].Add (vTfs);
				}
			} else if (vObjs[i] instanceof DB_TFilter) {
				DB_TFilter vTf = (DB_TFilter) vObjs[i];
				
				if (uTabName.equals (vTf.GetTableName ())) {
					vSets[1].Add (vTf);
				} else {
					vSets[0].Add (vTf);
				}
			} 
		}
		
		// n operands need n-1 ANDs; with 0 or 1 operands none are added.
		int vSiz = vSets[0].Size () - 1;
		if (vSiz > 0) {
			for (int i = 0; i < vSiz; i++) {
				vSets[0].AddAnd ();
			}
		}
		
		vSiz = vSets[1].Size () - 1;
		if (vSiz > 0) {
			for (int i = 0; i < vSiz; i++) {
				vSets[1].AddAnd ();
			}
		}
		
		return vSets;	
	}
	
	
	/**
	 * Works on a copy so that the set's own stack stays intact and can be evaluated again.
	 */
	private String Evaluate (TLnk uStart) {
		Object[] vObjs = iStack.toArray ();
		Stack vTempStack = new Stack ();

		for (int i = 0; i < vObjs.length; i++) {
			vTempStack.push (vObjs[i]);
		}
	
		return Evaluate (vTempStack, uStart);
	}

	/**
	 * Pops one element. A filter becomes a leaf; a nested set is evaluated into the same node and
	 * wrapped in parentheses, prefixed with NOT if negated; an operator recurses for its two
	 * operands.
	 */
	private String Evaluate (Stack uStack, TLnk uCurrem) {
		String vRet = null;
		Object vObj = uStack.pop ();
		if (vObj instanceof DB_TFilter) {
			vRet = ((DB_TFilter) vObj).AsFilterString ();
			uCurrem.iContents = vObj;
		} else if (vObj instanceof DB_TFilterSet) {
			vRet = "(" + ((DB_TFilterSet) vObj).Evaluate (uCurrem) + ")";
			if (((DB_TFilterSet) vObj).iNegation) {
				vRet = " NOT " + vRet;
			}
		} else {
			uCurrem.iContents = vObj;
			vRet = Evaluate (uStack, (String) vObj, uCurrem);
		}

		return vRet;
	}

	/**
	 * The left operand is popped before the right one, so a stack f1, f2, AND renders as "f2 AND
	 * f1".
	 */
	private String Evaluate (Stack uStack, String uOp, TLnk uCurrem) {
		uCurrem.iL = new TLnk ();
		String vL = Evaluate (uStack, uCurrem.iL);

		uCurrem.iR = new TLnk ();
		String vR = Evaluate (uStack, uCurrem.iR);

		StringBuffer vBuf = new StringBuffer (vL.length () + vR.length () + 10);

		// Uses this set's own counts, so each nested set decides its own bracketing.
		boolean vBrackets = (iNbrAnd * iNbrOr > 0);

		if (vBrackets) vBuf.append ("(");
		vBuf.append (vL);
		vBuf.append (uOp);
		vBuf.append (vR);
		if (vBrackets) vBuf.append (")");

		return vBuf.toString ();
	}

	public String AsWhereClauseString () {
		return AsWhereClauseString (true);
	}

	/**
	 * With uWithWhere false, the clause starts with just a space so it can be embedded in another
	 * condition, as the EXISTS filter does. An empty stack gives an empty string and leaves iStart
	 * as it was.
	 */
	public String AsWhereClauseString (boolean uWithWhere) {
		String vRet = null;

		if (!iStack.empty ()) {
			if (iStart != null) {
				iStart.Free ();
			}
			iStart = new TLnk ();
			if (uWithWhere) {
				vRet = " WHERE ";
			} else {
				vRet = " ";
			}

			if (iNegation) {
				vRet = vRet + " NOT (";
			}

			vRet = vRet + Evaluate (iStart);

			if (iNegation) {
				vRet = vRet + ")";
			}
		} else {
			vRet = "";
		}
		return vRet;
	}

	public DB_TFilter[] AsFilters () {
	    // Called only to rebuild the tree; the leaf filters, including those of nested sets, are
	    // then collected left before right.
	    AsWhereClauseString ();

		Vector vFs = new Vector (20);

		Traverse (iStart, vFs);
		DB_TFilter[] vRet = new DB_TFilter[vFs.size ()];
		vFs.copyInto (vRet);
		return vRet;
	}

	/**
	 * SplitUpIn Splits up into more than 1 TFILTERSET if it has found an IN with more than
	 * uSiz elements
	 */
	public DB_TFilterSet[] SplitUpIn (int uSiz) {
		// Example: a single IN filter with 25 values and uSiz 10 gives (25+9)/10 = 3 sets holding
		// 10, 10 and 5 values, each new filter reusing the column name and relations vector. In
		// every other case the result is a one-element array holding this set.
		DB_TFilterSet[] vRet = null;

		DB_TFilter[] vTf = AsFilters ();

		if (vTf.length == 1) {
			Vector vValues = vTf[0].GetValues ();
			Vector vRels = vTf[0].GetRelations ();
			if (vValues.size () > uSiz && vRels.size () <= 1) {
				synchronized (vValues) {
					if (DB_TFilter.sIn.equals ((String) vRels.elementAt (0))) {
						String vColumnName = vTf[0].GetColumnName ();
						int vNrOfSets = (vValues.size () + uSiz - 1) / uSiz;
						vRet = new DB_TFilterSet[vNrOfSets];
						for (int i = 0; i < vNrOfSets; i++) {
							Vector vNVec = new Vector (uSiz + 1);
							int vPad = (i * uSiz);
							for (int k = vPad; k < (vPad + uSiz) && k < vValues.size (); k++) {
								vNVec.addElement (vValues.elementAt (k));
							}
							if (vNVec.size () > 0) {
								vRet[i] = new DB_TFilterSet ();
								vRet[i].Add (new DB_TFilter (vColumnName, vRels, vNVec));
							}
						}
					}
				}
			}
		}
		
		if (vRet == null) {
			vRet = new DB_TFilterSet[1];
			vRet[0] = this;
		}
			

		return vRet;
	}


	private void Traverse (TLnk uLnk, Vector uV) {
		// Post-order walk; only nodes holding a DB_TFilter are collected, and operator nodes are
		// skipped.
		if (uLnk == null) return;
		Traverse (uLnk.iL, uV);
		Traverse (uLnk.iR, uV);
		if (uLnk.iContents instanceof DB_TFilter) {
			uV.addElement (uLnk.iContents);
		}
	}


	public void BG_Pack (BG_IOutputStream uOu) throws IOException {
		// Writes the version, the element count, the elements from bottom to top, and then the
		// negation flag.
		uOu.WriteObject (sVersion);
	    Object[] vObjs = iStack.toArray ();
	    uOu.WriteObject (new Integer (vObjs.length));
	    for (int i = 0; i < vObjs.length; i++) {
	    	uOu.WriteObject (vObjs[i]);
	    }
	    uOu.WriteObject (iNegation ? Boolean.TRUE : Boolean.FALSE);
	}

	public void BG_UnPack (BG_IInputStream uIn) throws IOException {
		boolean vVersioned = false;
		// read first object; if it is a version byte, the element count follows it,
		// otherwise it is the element count itself
		Object vObj = uIn.ReadObject ();
		if (vObj instanceof Byte) {
			vVersioned = true;
		}

		Integer vInt;
		if (vVersioned) {
			vInt = (Integer) uIn.ReadObject ();
		} else {
			vInt = (Integer) vObj;
		}
	    
	    // Replaces the stack and re-adds each element through Add, which increments the AND and OR
	    // counts again.
	    iStack = new Stack ();
		for (int i = 0; i < vInt.intValue (); i++) {
	    	Add (uIn.ReadObject ());
	    }
	    
	    if (vVersioned) {
	    	iNegation = ((Boolean) uIn.ReadObject ()).booleanValue ();
	    }
	}

	public void BG_WriteTo (PrintWriter uOu) throws IOException {
		BG_THumanReadableOutputStream uWr = new BG_THumanReadableOutputStream (uOu);
		uWr.WriteObject (sVersion);
	    Object[] vObjs = iStack.toArray ();
	    uWr.WriteObject (new Integer (vObjs.length));
	    for (int i = 0; i < vObjs.length; i++) {
	    	uWr.WriteObject (vObjs[i]);
	    }
	    uWr.WriteObject (iNegation ? Boolean.TRUE : Boolean.FALSE);
	}

	public void BG_ReadFrom (StreamTokenizer uIn) throws IOException, BG_EHRSyntaxError {
		BG_THumanReadableInputStream uIWr = new BG_THumanReadableInputStream (uIn);

		boolean vVersioned = false;
		Object vObj = uIWr.ReadObject ();
		if (vObj instanceof Byte) {
			vVersioned = true;
		}

		Integer vInt;
		if (vVersioned) {
			vInt = (Integer) uIWr.ReadObject ();
		} else {
			vInt = (Integer) vObj;
		}
	    
	    iStack = new Stack ();
		for (int i = 0; i < vInt.intValue (); i++) {
	    	Add (uIWr.ReadObject ());
	    }
		if (vVersioned) {
			iNegation = ((Boolean) uIWr.ReadObject ()).booleanValue ();
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////
	// Hilfsklasse
	////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * TLnk Node of the expression tree built by Evaluate
	 */
	private static class TLnk implements Serializable {
		/**
		 * Holds a DB_TFilter for a leaf or the operator string for an inner node, whose operands
		 * sit in iL and iR.
		 */
		private Object iContents = null;

		private TLnk iL = null;

		private TLnk iR = null;

		void Free () {
			// Unlinks the whole subtree so the old tree keeps no references to filters.
			iContents = null;
			if (iL != null) {
				iL.Free ();
				iL = null;
			}
			if (iR != null) {
				iR.Free ();
				iR = null;
			}
		}
	}

    public boolean IncludesColumnsFromTable (String uTable) {
    	// Searches through AsFilters, so filters inside nested sets count too; the loop stops at
    	// the first filter with that table name.
    	boolean vFoundit = false;

    	DB_TFilter[] vFilters = AsFilters ();
    	if (vFilters != null) {
			for (int i = 0; !vFoundit && i < vFilters.length; i++) {
				if (uTable.equals (vFilters[i].GetTableName ()))
					vFoundit = true;
			}
    	}

    	return vFoundit;
    }
}
