/*
 * Holds the install script's variables and expands %NAME% tokens in strings, with an optional
 * parent chain so a nested handler sees its parent's values. Process reads variable children, and
 * ProcessVariable resolves each value, applies the fallback, repl, tolower and canon options and
 * stores it locally. A token is looked up in this handler, then its parents, then the process
 * environment; an unknown token stays in the text as %NAME%, which isFullyResolved then reports.
 * CheckCondition evaluates onmaster, variableDefined(...), variableUnDefined(...) or a single
 * comparison of a resolved left side against a literal.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AE_TEnvHandler {
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TEnvHandler.class);
	
	/**
	 * Begin and end markers are the same character, so a token is the text between one % and the
	 * next.
	 */
	static final String sBToken="%";
	static final String sEToken="%";
	static final int sBTokenLen = sBToken.length();
	static final int sETokenLen = sEToken.length();
	private static final String sCondOnMaster = "onmaster";
	private static final String sCondVarDefined = "variableDefined(";
	private static final String sCondVarUnDefined = "variableUnDefined(";
	
	/**
	 * OS tag compared with Win and OSX, and bit width compared with 64.
	 */
	private String iOS;
	private int iBits;
	/**
	 * Lookups fall back to this parent, and replEnvVar writes through to it.
	 */
	private AE_TEnvHandler iParent;
	
	private Hashtable<String, String> iVariables;
	
	AE_TEnvHandler(String os, int bits) {
		iOS = os;
		iBits = bits;
			
		iVariables = new Hashtable<String, String>(10);
	}
	/**
	 * A child copies the parent's OS and bit width but starts with an empty variable table.
	 */
	AE_TEnvHandler(AE_TEnvHandler parent) {
		this(parent.iOS, parent.iBits);
		iParent = parent;
	}
	
	/**
	 * Sets only this handler's value, leaving parents untouched, unlike replEnvVar.
	 */
	public void setEnvVar(String key, String val) {
		iVariables.put(key, val);
	}
	/**
	 * Writes the value here and in every ancestor, so parents see it too.
	 */
	void replEnvVar(String key, String val) {
		iVariables.put(key, val);

		if(iParent != null) {
			iParent.replEnvVar(key, val);
		}
	}
	boolean isRunningOnWin() {
		return "Win".equals(iOS);
	}
	boolean isRunningOnMac() {
		return "OSX".equals(iOS);
	}
	boolean isBit64(){
		return iBits == 64;
	}

	/**
	 * Variables are handled in document order, so a later variable can refer to an earlier one;
	 * other elements are ignored.
	 */
	int Process(Element el) throws Exception {
		int retval = 0;
		
		for(Node nod = el.getFirstChild(); nod != null; nod =  nod.getNextSibling()) {
			if (nod.getNodeType()==Node.ELEMENT_NODE) {
				Element elm = (Element)nod;
				final String nam = elm.getNodeName();
				if("variable".equals(nam)) {
					ProcessVariable(elm);
				} 
				
			}
		}
		
		return retval;
	}
	
	boolean CheckCondition(String condition) throws Exception {
		// A null or empty condition counts as true.
		if (condition == null || condition.length() <= 0) {
				return true;
		}
		
		String op = null;
		// onmaster compares the resolved HOSTNAME and MASTER case-insensitively; an unknown one
		// stays as literal %HOSTNAME% or %MASTER% text in the comparison.
		if(sCondOnMaster.equals(condition) ){
			final String thisHost = DoResolve(AE_TEnvHandler.sBToken + "HOSTNAME" + AE_TEnvHandler.sEToken, false);
			final String master = DoResolve(AE_TEnvHandler.sBToken + "MASTER" + AE_TEnvHandler.sEToken, false);
			
			return thisHost.equalsIgnoreCase(master);
		} else if (condition.startsWith(sCondVarDefined) || condition.startsWith(sCondVarUnDefined)) {
			final boolean defd = condition.startsWith(sCondVarDefined);
			
			final int offs = defd ? sCondVarDefined.length() : sCondVarUnDefined.length();
			// Example: variableDefined(DB) builds %DB% and is true when that resolves to text with
			// no remaining token.
			final int idx = condition.indexOf(")", offs);
			final String var = sBToken + condition.substring(offs, idx) + sEToken;
			
			final String rv = Resolve(var);
			final boolean resolved = isFullyResolved(rv);
			
			return defd ? resolved : !resolved;
			
		} else {
			//we might have a nr's question
			int idx = condition.indexOf("!=");
			if(idx < 0) {
				if((idx = condition.indexOf("<=")) < 0) {
					if((idx = condition.indexOf(">=")) < 0) {
						if((idx = condition.indexOf(">")) < 0) {
							if((idx = condition.indexOf("<")) < 0) {
								if((idx = condition.indexOf("=")) < 0) {
									throw new IllegalArgumentException("Problem with condition: comparison operator not supported in "+condition);
					
								}
								op = "=";
							} else {
								op = "<";
							}
						} else {
							op = ">";
						}
					} else {
						op = ">=";
					}
				} else {
					op = "<=";
				}
			} else {
				op = "!=";
			}
			//Activator is not complete: 
			//-no support of parantheses
			//-no support for logical operators
			
			String right_side = condition.substring(idx+op.length());
			String left_side = Resolve(condition.substring(0, idx));
			if(!isFullyResolved(left_side)) {
				throw new Exception("Problem with resolving condition: unknown variable in " + condition);
			}
			
			boolean retval = false;
			// = and != compare strings exactly, so 064=64 is false.
			if(op.equals("=") || op.equals("!=")) {
				final boolean rt = left_side.equals(right_side);
				retval = op.equals("=") ? rt : !rt;
			} else {
				//one arithmentic op
				try {
					// A non-numeric side makes the comparison false instead of throwing.
					int right = Integer.parseInt(right_side);
					int left  = Integer.parseInt(left_side);
					
					if("<=".equals(op)) {
						retval = left <= right;
					} else if(">=".equals(op)) {
						retval =left >= right;
					} else if("<".equals(op)) {
						retval = left < right;
					} else if(">".equals(op)) {
						retval = left > right;
					}
				} catch (Throwable ex) {
					;//return false
				}
			}
			return retval;
		}
	}

	/**
	 * 
	 * retval 0
	 * @param elm
	 * @throws Exception
	 */
	private int ProcessVariable(Element elm) throws Exception {
		int retval = 0;
		
		String envVar = elm.getAttribute("nam");
		if(envVar != null && envVar.length() > 0) {
			boolean resolveAsPath = false;
			String text = AE_TUtl.GetElText(elm);
			if(text != null) {
				// Values with a PROGROOT, DATAROOT, CLASSESDIR or BINDIR token get the path
				// handling of DoResolve.
				if(text.indexOf(AE_TEnvHandler.sBToken + "PROGROOT" + AE_TEnvHandler.sEToken) >= 0) {
					resolveAsPath = true;
				} else if(text.indexOf(AE_TEnvHandler.sBToken + "DATAROOT" +AE_TEnvHandler.sEToken) >= 0) {
					resolveAsPath = true;
				} else if(text.indexOf(AE_TEnvHandler.sBToken + "CLASSESDIR" +AE_TEnvHandler.sEToken) >= 0) {
					resolveAsPath = true;
				} else if(text.indexOf(AE_TEnvHandler.sBToken + "BINDIR" +AE_TEnvHandler.sEToken) >= 0) {
					resolveAsPath = true;
				}
			}
			String val = resolveAsPath ? ResolveAsPath(text) : Resolve(text);

				
			if(val == null) {
				val = "";
			}
				
				
			// An unresolved token brings in the fallback child, resolved without path handling; if
			// that also fails, or there is none, an exception names the variable.
			if(!isFullyResolved(val)) {
				String fallbackVal = AE_TUtl.GetTextOfChild(elm, "fallback");
				if(fallbackVal != null && fallbackVal.length() > 0) {
					val = Resolve(fallbackVal);
					if(!isFullyResolved(val)) {
						throw new Exception("Problem in variable "+envVar+" : unresolved(2)");
					}
				} else {
					throw new Exception("Problem in variable "+envVar+" : unresolved(1)");
				}
			}
				
			String repl = elm.getAttribute("repl");
			if(repl != null && repl.length() > 0) {
				// repl has the form from=to, split at the first =; an empty from half is rejected.
				// Each backslash is doubled before the regex replace, so a backslash written in
				// the attribute matches and produces a literal backslash rather than acting as an
				// escape.
				int idx = repl.indexOf('=');
				if(idx > 0) {
					String replFrom = repl.substring(0,idx);
					String replTo   = repl.substring(idx+1);
					
					//since happens at a decoded String, have to do multiple unDecodes
					final String slash = "\\";
					final String sl2 = slash + slash;
					final String sl4 = sl2 + sl2;
					replFrom = replFrom.replaceAll(sl2, sl4);
					replTo = replTo.replaceAll(sl2, sl4);

					val = val.replaceAll(replFrom, replTo);
				} else {
					sLogger.warn("Unexpected repl argument in "+envVar);
				}
			}
				
			if("1".equals(elm.getAttribute("tolower"))) {
				val = val.toLowerCase();
			}
				
			// canon removes each name/.. pair through ReplDoubleDot.
			if("1".equals(elm.getAttribute("canon"))) {
				if(val != null && val.indexOf("..") >= 0) {
					val = ReplDoubleDot(val);
				}
			}

			iVariables.put(envVar, val);
		} else {
			throw new Exception("Problem in variable element: no name specified.");
		}
		
		return retval;
	}

	/**
	 * A value is unresolved while it holds a begin marker followed later by an end marker; null
	 * counts as resolved.
	 */
	boolean isFullyResolved(String v){
		if(v == null) {
			return true;
		} else {
			int[] token = FindNextTokenToResolve(v);
			
			return token == null;
		}
	}

	String ResolveAsPath(String st) {
		return DoResolve(st, true);
	}

	String Resolve(String st) {
		return DoResolve(st, false);
	}
	
	/**
	 * Only the first token is expanded here and the rest of the string is handled recursively, so
	 * tokens are tried left to right, e.g. a%X%b%Y% with X=1 and Y unknown gives a1b%Y%.
	 */
	private String DoResolve(String st, boolean asPath) {
		String retval = st;
		
		if (st == null) {
				return retval;
		}
		int[] tk = FindNextTokenToResolve(st);
		if (tk == null) {
			return st;
		}
		
		final StringBuffer buf = new StringBuffer(st.length()+80);
		buf.append(st.substring(0, tk[0]));
		// Path handling is applied once to the whole result below, not to each token.
		buf.append(ResolveToken(st.substring(tk[0]+1, tk[1]), false));
		buf.append(DoResolve(st.substring(tk[1]+1), false));
		
		retval = buf.toString();
		
		if(asPath) {
			// A file: URL with no token left becomes a local file name; anything else gets
			// FlipFlop and .. removal.
			if(retval.startsWith("file:") && isFullyResolved(retval)) {
				try {
					retval = BG_TURL.FromString2(retval).LocalName();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				retval = AE_TUtl.FlipFlop(retval);
				
				if(retval.indexOf("..") >= 0) {
					retval = ReplDoubleDot(retval);
				}
			}
		}
		
		return retval;
	}

	private String ResolveToken(String st, boolean asPath) {
		boolean resolved = false;
		
		// Lookup order is this table, then the parent chain, then the process environment at the
		// root.
		String retval = iVariables.get(st);
		if(retval == null) {
			if(iParent != null) {
				retval = iParent.ResolveToken(st, asPath);
			} else {
				String v = System.getenv(st);
				if(v == null) {
					// At the root an unknown name comes back with its markers so callers can
					// detect it with isFullyResolved.
					retval = AE_TEnvHandler.sBToken+st+AE_TEnvHandler.sEToken;
				} else {
					retval = v;
				}
			}
		} else {
			resolved = true;
			if(asPath) {
				iVariables.put(st, AE_TUtl.FlipFlop(retval));
			}
		}
		// A value found in a handler that has a parent is resolved again, so tokens inside it are
		// expanded through this handler and its parents.
		if(resolved && iParent != null) {
			retval = Resolve(retval);
		}
		
		return retval;
	}

	/**
	 * Returns the indices of the first % and the next % after it, or null; a lone % is not a
	 * token.
	 */
	private static int[] FindNextTokenToResolve(String st) {
		int[] retval = null;
		
		int begin = st.indexOf(AE_TEnvHandler.sBToken);
		if(begin >= 0) {
			int end = st.indexOf(AE_TEnvHandler.sEToken, begin+1);
			if(end >= 0) {
				retval = new int[2];
				retval[0] = begin;
				retval[1] = end;
			}
		}
		return retval;
	}

	/**
	 * remove '..' and previous dir -> canonical path
	 */
	private static String ReplDoubleDot(String st) {
		// The separator is used as a regex by split, so on Windows the backslash is escaped.
		String sep = File.separator;
		if("\\".equals(sep)) {
			//slash needs escape in regex
			sep = sep + "\\";
		}
		String[] parts = st.split(sep);
		StringBuffer result = new StringBuffer(st.length());
		boolean incl;
		int j = 0;
		// A part followed by .. is dropped together with that .., e.g. a/b/../c gives a/c.
		for(int i = 0; i < parts.length; i++) {
			if(i < parts.length-1) {
				incl = !"..".equals(parts[i+1]);
					
			} else {
				incl = true;
			}
			if(incl) {
				if(j > 0) {
					result.append(File.separator);
				}
				j++;
				result.append(parts[i]);
			} else {
				//skip it
				i++;
			}
		}
		
		return result.toString();
		
	}
}
