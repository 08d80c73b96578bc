/*
 * Mutable holder for the outcome of running a script: the exit value, the standard output and
 * error lines, and a return value, each null until set. The text getters join the lines into one
 * string for display. toHashtable flattens only the fields that are set into a Hashtable for
 * sending.
 */
package com.dorviza.server.runscript.utl;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the result of the invocation of a Script node.
 */
public class ScriptResult {

	private Integer mExitValue = null;
	private Collection<String> mStandardOutput = null;
	private Collection<String> mStandardError = null;
	private Object mReturnValue = null;

	public ScriptResult() 
	{
	
	}

	public void setExitValue(final Integer pExitValue) 
	{
		mExitValue = pExitValue;
	}
	
	public Integer getExitValue() 
	{
		return mExitValue;
	}

	public Collection<String> getStandardOutput() 
	{
		return mStandardOutput;
	}

	/**
	 * Each line is followed by "\n", so ["a", "b"] gives "a\nb\n"; a null or empty collection
	 * gives "".
	 */
	public String getStandardOutputString() 
	{
		StringBuffer lSb = new StringBuffer();
		if (mStandardOutput != null)
		{
			for(String lLine : mStandardOutput)
			{
				lSb.append(lLine);
				lSb.append("\n");
			}
		}
		return lSb.toString();
	}
	
	public void setStandardOutput(final Collection<String> pStandardOutput) 
	{
		// The collection is kept by reference, not copied, so later changes by the caller show
		// through the getters.
		mStandardOutput = pStandardOutput;
	}

	public Collection<String> getStandardError() 
	{
		return mStandardError;
	}

	public String getStandardErrorString() 
	{
		StringBuffer lSb = new StringBuffer();
		if (mStandardError != null)
		{
			for(String lLine : mStandardError)
			{
				lSb.append(lLine);
				lSb.append("\n");
			}
		}
		return lSb.toString();
	}
	
	public void setStandardError(final Collection<String> pStandardError) 
	{
		mStandardError = pStandardError;
	}

	/**
	 * Return the script's return value.
	 */
	public Object getReturnValue() 
	{
		return mReturnValue;
	}

	public void setReturnValue(final Object pReturnValue) 
	{
		mReturnValue = pReturnValue;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Hashtable<String, Object> toHashtable() 
	{
		// Null fields are left out instead of stored, as Hashtable rejects null values; an
		// all-null result gives an empty table.
		Hashtable lResult = new Hashtable(4);
		if (mExitValue != null)
			lResult.put("exitValue", mExitValue);
		if (mStandardOutput != null)
			lResult.put("standardOutput", new Vector<String>(mStandardOutput));
		if (mStandardError != null)
			lResult.put("standardError", new Vector<String>(mStandardError));
		if (mReturnValue != null)
			lResult.put("returnValue", mReturnValue);
		return lResult;
	}
}
