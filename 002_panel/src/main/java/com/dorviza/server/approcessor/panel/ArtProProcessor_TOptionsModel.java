package com.dorviza.server.approcessor.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Options model of the ArtPro processor panel, holding the action list parameters and their values.
 */
public class ArtProProcessor_TOptionsModel extends TGF_TDefaultOptionsModel {

	public static final String FIXEDSELECTION = "FixedSelection";
	public static final String ACTIONLIST = "ActionList";
	public static final String SMARTACTIONLIST = "SmartActionList";
	
	private static final String PARAMETERS = "Parameters";
	private static final String VALUES = "Values";
	
	// persistent data
	private List <AT_TPublicParameterGroup> mParameters;
	private Hashtable <String, Hashtable <String, Object>> mValues;

	/**
	 * Constructor
	 */
	public ArtProProcessor_TOptionsModel () {
		setAllowPublicParameters (true);
	}

	/**
	 * Disable the output section of the panel.
	 */
	public boolean IsOutputSectionDisabled () {
		return true;
	}

	/**
	 * Return a structured list of public parameters.
	 */
	public List <AT_TPublicParameterGroup> getActionListParameters () {
		return mParameters;
	}

	/**
	 * Return a flat list mapping IDs in the form 'Values/(referenceID)/(optionname)' to values.
	 */
	public Map <String, Object> getActionListValues () {
		Map <String, Object> lHashtable = new HashMap <String, Object> ();
		Entry<String, Hashtable<String, Object>> lID2Activity;
		Set <Entry <String, Hashtable <String, Object>>> lMapping0 = mValues.entrySet();
		for (Iterator <Entry <String, Hashtable <String,Object>>> lI0 = lMapping0.iterator (); lI0.hasNext (); ) {
			// For activity "A1" and option "Width" this yields the key "Values/A1/Width", the same
			// ID given to the public parameter while parsing.
			String lBase = "Values/" + ( lID2Activity = lI0.next () ).getKey () + '/';
			Entry <String, Object> lOptionValue;
			Set <Entry <String, Object>> lMapping1 = lID2Activity.getValue ().entrySet ();
			for (Iterator <Entry <String, Object>> lI1 = lMapping1.iterator (); lI1.hasNext (); ) {
				lOptionValue = lI1.next ();
				lHashtable.put ( lBase + lOptionValue.getKey (), lOptionValue.getValue () );
			}
		}
		return lHashtable;
	}

	/**
	 * Fire an event if the option value has changed.
	 */
	@Override
	public Object setOption (String option, Object value) {
		Object lOldValue = super.setOption (option, value);
		// Compared by identity, so an equal but distinct value object still fires a change event.
		if ( lOldValue != value ) {
			firePropertyChange (option, lOldValue, value);
		}
		return lOldValue;
	}

	/**
	 * Load the stored options into memory.
	 */
	public void update () {
		super.update ();
		Vector <AT_TPublicParameterGroup> params = (Vector <AT_TPublicParameterGroup>) getOption (PARAMETERS);
		// Missing stored options start as empty containers, so later calls need no null checks.
		mParameters = params != null ? params : new Vector <AT_TPublicParameterGroup> ();

		Hashtable <String, Hashtable <String, Object>> vals = (Hashtable <String, Hashtable <String, Object>>) getOption (VALUES);
		if (vals == null) {
			vals = new Hashtable <String, Hashtable <String, Object>> ();
		}
		mValues = vals;
	}

	/**
	 * Store the options that were loaded into memory.
	 * Note: the value Hashtable is stored as is, not the flattened map.
	 */
	public void launch () {
		// The live objects are stored, so later changes to them also change the stored options.
		setOption (PARAMETERS, mParameters);
		setOption (VALUES, mValues);
	}

	/**
	 * Apply a single new parameter setting.
	 *
	 * @param aName The ID full path. Should have length > 7 and start with 'Values/'
	 * @param aValue New setting
	 * @return New setting
	 */
	public Object applyValue (String aName, Object aValue) {
		// Values/(referenceID)/(optionname)
		String lID = aName.substring (7);
		int lSeparatorPos = lID.indexOf ('/');
		if ( lSeparatorPos > 0 ) {
			// Only the first '/' splits, so "Values/A1/Size/X" sets option "Size/X" of activity
			// "A1"; a leading '/' gives position 0 and is rejected.
			Hashtable <String, Object> lValues = mValues.get (lID.substring (0, lSeparatorPos) );
			if (lValues != null) {
				lValues.put ( lID.substring (lSeparatorPos + 1), aValue );
			} else {
				System.err.println ("Invalid parameter ID: " + aName);
				return null;
			}
		} else {
			System.err.println ("Invalid option name: " + aName);
			return null;
		}
		return aValue;
	}

	/**
	 * Apply incoming parameters from a flat list to their corresponding internal representation.
	 *
	 * @param aParameters The parameters
	 */
	public void applyValues (Map <String, Object> aParameters) {
		Entry <String, Object> lOptionValue;
		Set <Entry <String, Object>> lMapping = aParameters.entrySet ();
		for (Iterator <Entry <String, Object>> lI = lMapping.iterator (); lI.hasNext (); ) {
			lOptionValue = lI.next ();
			if (lOptionValue.getValue () != null) {
				// Values go into a Hashtable, so a null value makes put throw.
				applyValue ( lOptionValue.getKey (), lOptionValue.getValue () );
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//                       P A R S E   S T U F F											//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Helper method to get the appropriate String subtype for output management.
	 *
	 * @param aContent The type name
	 * @return The subtype
	 */
	private static AT_TSimpleType.Type GetStringType (String aContent) {
		if ("SeparationName".equals (aContent) ) {
			return AT_TSimpleType.Type.SeparationName;
		} else if ("LayerName".equals (aContent) ) {
			return AT_TSimpleType.Type.LayerName;
		}
		return AT_TSimpleType.Type.String;
	}

	/**
	 * Helper class for parsing record types, one level under parameter.
	 */
	private class Parameter {
		public String key = null;
		public Object value = null;
		public AT_TPublicParameter attributes = null;
		public AT_ITypeInfo type = null;
	}

	/**
	 * Placeholder for AT_ITypeInfo of type record, to remember the nested parameter structure. Not for use in the UI.
	 */
	private class AT_TRecordType implements AT_ITypeInfo {

		private ArrayList <Parameter> mParameters = new ArrayList <Parameter> ();

		AT_TRecordType () {
			// empty
		}

		/**
		 * Return the list of parameters belonging to that Record.
		 *
		 * @return
		 */
		ArrayList <Parameter> GetParameters () {
			return mParameters;
		}

		/**
		 * Register one parameter to this record type.
		 *
		 * @param aParameter
		 */
		void AddParameter (Parameter aParameter) {
			mParameters.add (aParameter);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com .barco.bg.core.server.ticket.AT_ITypeInfo#getName()
		 */
		public String getName () {
			return null;
		}
	}

	/**
	 * Get an AT_ITypeInfo instance holding the attributes of the public parameter being parsed.
	 *
	 * @param aType The prefs type parameter
	 * @param aContent The prefs content parameter (used for string, URL and double types)
	 *
	 * @return The corresponding AT_ITypeInfo instance to use in this plugin
	 */
	private AT_ITypeInfo GetTypeInfo (String aType, String aContent) {
		if ("Boolean".equals (aType) ) {
			return new AT_TSimpleType (AT_TSimpleType.Type.Boolean, false);
		} else if ("Enumeration".equals (aType) ) {
			Vector <Object> lDefVals = new Vector <Object> ();
			Vector <String> lCaptions = new Vector <String> ();
			AT_TPopupType lRes = new AT_TPopupType (lDefVals, lCaptions);
			// Values and captions start empty and are filled by the ValueDescription elements of
			// this preference.
			lRes.setSmart (true);
			return lRes;
		} else if ("List".equals (aType) ) {
			return new AT_TListType ();
		} else if ("URL".equals (aType) ) {
			return new AT_TURLType (true, null, !"Location".equals (aContent) );// Location means BG_TURL
		} else if ("Unit".equals (aType) ) {
			AT_TUnitType lRes = new AT_TUnitType (null); // no default unit
			lRes.setSmart (true);
			return lRes;
		} else if ("String".equals (aType) ) {
			return new AT_TSimpleType (ArtProProcessor_TOptionsModel.GetStringType (aContent), true);
		} else if ("Double".equals (aType) ) {
			if ("Radian".equals (aContent) ) {
				return new AT_TUnitType (AT_TUnitType.Unit.RAD, true);
			}
			return new AT_TSimpleType (AT_TSimpleType.Type.Double, true);
		} else if ("Long".equals (aType) ) {
			// the pref type Long is mapped to AT_TSimpleType.Type.Int32
			return new AT_TSimpleType (AT_TSimpleType.Type.Int32, true);
		} else if ("Float".equals (aType) ) {
			return new AT_TSimpleType (AT_TSimpleType.Type.Float, true);
		} else if ("Record".equals (aType) ) {
			// A record only collects its child parameters; convert returns null for it.
			return new AT_TRecordType ();
		}
		// An unknown type yields null, and the preference is then skipped.
		return null;
	}

	/**
	 * Return the LogServer proxy for logging messages, or null if could not connect.
	 *
	 * @param aProvider
	 * @return Return the Log Server for logging, or null if could not connect.
	 */
	private static Log_TProxy GetLogServerProxy (PL_TProxyProvider aProvider) {
		// The proxy is cached in the provider, so it is created once per provider; if creation
		// fails null is returned and the caller throws.
		Log_TProxy logServerProxy = (Log_TProxy) aProvider.GetResource ("Log_TProxy");
		if (logServerProxy == null) {
			try {
				aProvider.RegisterResource ("Log_TProxy", logServerProxy = new Log_TProxy (aProvider.GetHost () ) );
			} catch (Exception e) {
				e.printStackTrace ();
			}
		}
		return logServerProxy;
	}


	private void clear () {
		getPublicParametersModel ().clearPublicParameters ();
		mParameters.clear ();
		mValues.clear ();
	}

	/**
	 * Turn off a parser feature, if the parser supports it.
	 */
	private static void disableFeature (SAXParserFactory aFactory, String aFeature) {
		try {
			// Parsers that do not know a feature throw here, and parsing goes on with their
			// defaults.
			aFactory.setFeature (aFeature, false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
	}

	/**
	 * Load the action list options from an AAL file.
	 *
	 * @param aFileUrl
	 * @param force
	 * @return True if the list was loaded, false on error.
	 * @throws Exception if the Log Server could not be reached or no temp file could be created.
	 */
	public boolean loadActionList (BG_TURL aFileUrl, boolean force) throws Exception {
		if (aFileUrl == null) {
			// A null URL means no action list: everything is cleared and the call counts as a
			// success.
			clear ();
			return true;
		}

		Log_TProxy logServerProxy = GetLogServerProxy (GetProxyProvider () );
		if (logServerProxy == null) {
			throw new Exception ("Could not connect to the Log Server");
		}

		File lTempFile = createTempFile (logServerProxy, aFileUrl);
		if (lTempFile == null) {
			throw new Exception ("Could not create a temporary file");
		}

		Handler handler = new Handler ();
		try {
			SAXParserFactory lFactory = SAXParserFactory.newInstance ();
			// do not resolve external entities
			disableFeature (lFactory, "http://xml.org/sax/features/external-general-entities");
			disableFeature (lFactory, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature (lFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			lFactory.newSAXParser ().parse (lTempFile, handler);
		} catch (SAXException lException) {
			lException.printStackTrace ();
			clear ();
			return false;
		} catch (Exception lException) {
			lException.printStackTrace ();
			return false;
		} finally {
			lTempFile.delete ();
		}

		// Remove removed public parameters from the options model
		List <String> removedOptions = getRemovedOptionNames (getPublicParameters (mParameters), getPublicParameters (handler
				.getParameters () ) );
		if ( removedOptions != null && removedOptions.size () > 0 ) {
			removePublicParameters (getPublicParametersModel (), removedOptions);
		}

		// populate new data
		mParameters = handler.getParameters ();
		// With force the stored values are dropped and every option takes the value parsed from
		// the file.
		mValues = mergeValues (force ? null : mValues, handler.getValues () ); // discard the old set of values when forced

		return true;
	}
	private static List <AT_TPublicParameter> getPublicParameters (List <AT_TPublicParameterGroup> aGroups) {
		List <AT_TPublicParameter> lParams = new ArrayList <AT_TPublicParameter> ();
		for (AT_TPublicParameterGroup lGroup : aGroups) {
			if (lGroup == null) {
				continue;
			}
			lParams.addAll (lGroup.getChildren () );
		}
		return lParams;
	}

	private List <String> getRemovedOptionNames (List <AT_TPublicParameter> aAllOldNames, List <AT_TPublicParameter> aAllNewNames) {
		List <String> oldNames = new ArrayList <String> ();
		List <String> newNames = new ArrayList <String> ();

		for (AT_TPublicParameter param : aAllOldNames) {
			oldNames.addAll (param.getOptionNames () );
		}
		for (AT_TPublicParameter param : aAllNewNames) {
			newNames.addAll (param.getOptionNames () );
		}

		// removeAll drops every occurrence, so a name left over exists only in the old set.
		oldNames.removeAll (newNames);

		return oldNames;
	}

	private static void removeOptionName (AT_TPublicParameter aParameter, String aOptionName) {

		int indexToRemove = aParameter.getOptionNames ().indexOf (aOptionName);
		if (indexToRemove < 0) {
			return;
		}

		// Option names, display names, type infos and restricted values are parallel lists, so the
		// same index must go from each.
		aParameter.getOptionNames ().remove (indexToRemove);
		aParameter.getDisplayNames ().remove (indexToRemove);
		aParameter.getTypeInfos ().remove (indexToRemove);
		aParameter.getRestrictedValues ().remove (indexToRemove);
	}

	private static void removePublicParameters (TGFS_TPublicParametersModel aPublicParametersModel, List <String> aOptionNames) {

		for (String optionName : aOptionNames) {
			AT_TPublicParameter publicParameter = aPublicParametersModel.getPublicParameter (optionName);
			if (publicParameter == null) {
				continue;
			}

			String lPublicParameterDisplayName = publicParameter.getUserDisplayName ();
			if (lPublicParameterDisplayName == null || lPublicParameterDisplayName.length () == 0) {
				lPublicParameterDisplayName = publicParameter.getDisplayName ();
			}

			// if public parameter is used by multiple actions
			if (publicParameter.getOptionNames ().size () > 1) {
				removeOptionName (publicParameter, optionName); // remove the specific option name
				if (publicParameter.getOptionNames ().isEmpty ()) {
					// if the public parameter is not used anymore (should never happen), remove the public parameter
					aPublicParametersModel.setPublicParameter (optionName, null); // remove the whole public parameter
																																				// if not used anymore
					System.out.println ("Refresh ArtPro Action List: removed public parameter preset = "
							+ lPublicParameterDisplayName);
				} else {
					System.out.println ("Refresh ArtPro Action List: removed public parameter \"" + optionName
							+ "\" from preset = " + lPublicParameterDisplayName);
				}
			} else {
				aPublicParametersModel.setPublicParameter (optionName, null);
				System.out.println ("Refresh ArtPro Action List: removed public parameter = " + lPublicParameterDisplayName);
			}
		}
	}

	/**
	 * SAX parser and extractor. Not meant to survive parsing.
	 */
	@SuppressWarnings({ "synthetic-access" })
	private class Handler extends DefaultHandler {

		Vector <AT_TPublicParameterGroup> theParameters = new Vector <AT_TPublicParameterGroup> ();
		Hashtable <String, Hashtable <String, Object>> theValues = new Hashtable <String, Hashtable <String, Object>> ();
		AT_TPublicParameterGroup theGroup = null;
		String theActivityID = null;
		StringBuilder theValue = new StringBuilder ();
		Stack <Parameter> parameters = new Stack <Parameter> ();

		/**
		 * Return the list of parameters. Note that this method should only be called after parsing.
		 *
		 * @return
		 */
		public Vector <AT_TPublicParameterGroup> getParameters () {
			return theParameters;
		}

		/**
		 * Return the values per activity. Note that this method should only be called after parsing.
		 *
		 * @return
		 */
		public Hashtable <String, Hashtable <String, Object>> getValues () {
			return theValues;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org .xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
		 * org.xml.sax.Attributes)
		 */
		@SuppressWarnings({ "synthetic-access", "unchecked" })
		@Override
		public void startElement (String aUri, String aElementName, String aQName, Attributes aAttributes) throws SAXException {
			// The text buffer is reset at each start and end tag, so at an end tag it holds only
			// the text since the last tag; characters may arrive in several chunks, hence the
			// append.
			theValue.setLength (0);

			if ("aws.activity".equals (aQName) ) {
				theActivityID = aAttributes.getValue ("UniqueID");
				if (theActivityID == null) {
					throw new SAXException ("<aws.activity> missing unique ID attribute");
				}
				String lName = aAttributes.getValue ("Name");
				String lLabel = aAttributes.getValue ("Label");
				if (lLabel != null) {
					lName += " (" + lLabel + ")";
				}
				theGroup = new AT_TPublicParameterGroup (lName);
				theParameters.add (theGroup);
				theValues.put (theActivityID, new Hashtable <String, Object> ());
			} else if ("Preference".equals (aQName) ) {
				// Non-public preferences are kept only inside a registered parent, so the fields
				// of a public record or list are collected even when not public themselves.
				if ("True".equals (aAttributes.getValue ("Public") ) || !parameters.empty () ) {
					// only register parameters if they are needed in the plugin panel as public parameter or are the child
					// of a Record parent
					AT_ITypeInfo lTypeInfo = GetTypeInfo (aAttributes.getValue ("Type"), aAttributes.getValue ("Content") );
					if (lTypeInfo != null) {
						Parameter p = new Parameter ();
						p.key = aAttributes.getValue ("Key");
						// we save the values to Values/(uniqueID of activity)/(fully qualified name)
						AT_TPublicParameter lParam = new AT_TPublicParameter ("Values/" + theActivityID + "/" + p.key,
								aAttributes.getValue ("Name") );
						lParam.setUserDisplayName (aAttributes.getValue ("LocalizedName") );
						Vector <Object> lTypes = new Vector <Object> ();
						lTypes.add (lTypeInfo);
						lParam.setTypeInfos (lTypes);
						p.attributes = lParam;
						p.type = lTypeInfo;
						parameters.push (p);
					} else {
						System.out.println ("Unsupported parameter type = " + aAttributes.getValue ("Type") );
					}
				}
			} else if ("ValueDescription".equals (aQName) ) {
				if ( !parameters.empty () ) { // in case this happens at plug in level
					Parameter current = parameters.peek ();
					if (current.type instanceof AT_TPopupType) {
						( (AT_TPopupType) current.type ).getValues ().add (aAttributes.getValue ("Key") );
					}
				}
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org .xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void endElement (String aUri, String aElementName, String aQName) throws SAXException {
			if ("aws.activity".equals (aQName) ) {
				// Activities that ended up with no stored value are dropped together with their
				// group, so the panel never shows empty groups.
				if (theActivityID != null && theValues.get (theActivityID).isEmpty () ) {
					theValues.remove (theActivityID);
					theParameters.remove (theGroup);
				}
				theGroup = null;

			} else if ("Preference".equals (aQName) ) {
				if ( !parameters.empty () ) {
					Parameter lParam = parameters.pop ();
					// A list's value is already the Vector filled by its children, and a Value
					// element may have set it, so only otherwise is the collected text converted.
					if (lParam.value == null) {
						lParam.value = ArtProProcessor_TOptionsModel.convert (lParam.type, theValue.toString () );
					}
					if (parameters.empty () ) {
						// Going to root level, put the value in the map and the attributes in the current group
						if (lParam.type instanceof AT_TRecordType) {
							// Record fields are flattened into the activity under their own keys,
							// next to plain preferences; the record itself gets no entry.
							for (Parameter nested : ( (AT_TRecordType) lParam.type ).GetParameters ()) {
								if (nested.value != null) {
									theValues.get (theActivityID).put (nested.key, nested.value);
									theGroup.getChildren ().add (nested.attributes);
								}
							}
						} else if (lParam.value != null) {
							//prevent null values
							theValues.get (theActivityID).put (lParam.key, lParam.value);
							theGroup.getChildren ().add (lParam.attributes);
						}
					} else {
						// apply the parsed sub-parameter to its container (list or record)
						Parameter lParent = parameters.peek ();
						if (lParent.type instanceof AT_TListType) {
							AT_TListType list = (AT_TListType) lParent.type;
							Vector values = (Vector ) lParent.value;
							if (values == null) {
								lParent.value = values = new Vector ();
							}
							// Each record child of a list becomes one list item, a map of field
							// key to value, and the field layout is set again from every item.
							if (lParam.type instanceof AT_TRecordType) { // structured List (multi-fields)
								List <Parameter> fields = ( (AT_TRecordType) lParam.type ).GetParameters (); // store fields
								Vector <String> names = new Vector <String> (fields.size () );// preprocessed names
								Vector <String> localizedNames = new Vector <String> (fields.size () );// preprocessed user
																																												// names
								Vector <Object> types = new Vector <Object> (fields.size () );// preprocessed field types
								Hashtable <String, Object> map = new Hashtable <String, Object> (fields.size () );// preprocessed
																																													// value
																																													// map
								for (Parameter p : fields) {
									types.add (p.type);
									names.add (p.key);
									String lName = p.attributes.getUserDisplayName ();
									if (lName == null || lName.length () == 0) {
										lName = p.attributes.getDisplayName ();
									}
									localizedNames.add (lName != null ? lName : "");
									if (p.value != null) {
										map.put (p.key, p.value);
									}
								}
								list.setItemInfo (names, localizedNames, types);
								// add the field values as one list item
								values.addElement (map);
							} else {// basic item type
								// The item type is set on every child, so the last child's type
								// wins.
								list.setItemType (lParam.type);// now apply the real type of the list item
								Object val = lParam.value; // the value already converted for that type
								if (val != null) {
									values.addElement (val);// now add the converted value as a valid list item
								}
							}
						} else if (lParent.type instanceof AT_TRecordType) {
							( (AT_TRecordType) lParent.type ).AddParameter (lParam);
						}
					}
				}

			} else if ("ValueDescription".equals (aQName) ) {
				if ( !parameters.empty () ) {
					Parameter current = parameters.peek ();
					if (current.type instanceof AT_TPopupType) {
						( (AT_TPopupType) current.type ).getCaptions ().add (theValue != null ? theValue.toString ().trim () : "");
					}
				}
			} else if ("Value".equals (aQName) ) {
				if ( !parameters.empty () ) { // in case this happens at plug in level
					Parameter current = parameters.peek ();
					current.value = ArtProProcessor_TOptionsModel.convert (current.type, theValue.toString () );
				}
			}
			// empty the value buffer
			theValue.setLength (0);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org .xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters (char[] aCharArray, int aOffset, int aLength) throws SAXException {
			theValue.append (aCharArray, aOffset, aLength);
		}
	}

	/**
	 * Create a temporary file from the remote URL of the log Server.
	 *
	 * @param aLogServerProxy
	 * @param aFileUrl
	 * @return The temporary file
	 */
	private File createTempFile (Log_TProxy aLogServerProxy, BG_TURL aFileUrl) {
		File result = null;
		FileOutputStream stream = null;
		try {
			// create a temp file and mark it for temporary
			result = File.createTempFile ("plt", ".aal");
			// The file is also removed when the JVM exits, should the caller not delete it first.
			result.deleteOnExit ();

			// stream url contents to the file
			stream = new FileOutputStream (result);
			int blocksize = 8192;
			int start = 0;
			// The copy runs in blocks of at most 8192 bytes with an inclusive end offset; for
			// 20000 bytes it reads 0-8191, 8192-16383, then 16384-19999, the last block being
			// shrunk to the 3616 bytes left.
			int size = aLogServerProxy.SizeUrl (aFileUrl);
			while (size > 0) {
				if (size < blocksize) {
					blocksize = size;
				}
				BG_TDataBlock b = aLogServerProxy.ReadBlockUrl (aFileUrl, start, start + blocksize - 1);
				size -= blocksize;
				start += blocksize;
				stream.write (b.GetData (), 0, b.GetSize () );
			}

			// be nice, release the data
			stream.close ();
		} catch (IOException e) {
			e.printStackTrace ();
		} catch (Exception e) {
			e.printStackTrace ();
		} finally {
			if (stream != null) {
				try {
					stream.close ();
				} catch (IOException e) {
					e.printStackTrace ();
				}
			}
			// our job is done, release the url
			if (result != null) {
				// The URL is closed only when a temp file was created, even when copying failed,
				// so a partly written file can be returned.
				try {
					aLogServerProxy.CloseUrl (aFileUrl);
				} catch (Exception e) {
					e.printStackTrace ();
				}
			}
		}
		return result;
	}

	/**
	 * Merge the stored values into the newly parsed values, keeping the stored value of every option that still exists.
	 *
	 * @param aStoredValues
	 * @param aNewValues
	 * @return The new values
	 */
	private static Hashtable <String, Hashtable <String, Object>> mergeValues (Hashtable <String, Hashtable <String, Object>> aStoredValues,
			Hashtable <String, Hashtable <String, Object>> aNewValues) {
		if (aStoredValues == null || aNewValues == null) {
			// With nothing stored the parsed values are used as they are; otherwise aNewValues is
			// changed in place and returned.
			return aNewValues;
		}

		// log added actions and preserve stored values
		Set <Entry <String, Hashtable <String, Object>>> lNewValuesSet = aNewValues.entrySet ();
		for (Entry <String, Hashtable <String, Object>> lEntry : lNewValuesSet) {
			Hashtable <String, Object> newActivityValues = lEntry.getValue ();
			Hashtable <String, Object> savedActivityValues = aStoredValues.get (lEntry.getKey () );
			if (savedActivityValues == null) {
				System.out.println ("Refresh ArtPro Action List: new action, unique ID = " + lEntry.getKey () );
			} else {
				// A stored value replaces the parsed one only when both the activity ID and the
				// option key match; new options keep the parsed value.
				for (Entry <String, Object> pValue : newActivityValues.entrySet ()) {
					Object rAttr = savedActivityValues.get (pValue.getKey () );
					if (rAttr != null) {
						// preserve already existing value
						newActivityValues.put (pValue.getKey (), rAttr);
					}
				}
			}
		}

		// compute removed actions
		Set <Entry <String, Hashtable <String, Object>>> lRemovedValuesSet = new HashSet <> (aStoredValues.entrySet ());
		lRemovedValuesSet.removeAll (lNewValuesSet);
		for (Entry <String, Hashtable <String, Object>> lEntry : lRemovedValuesSet) {
			System.out.println ("Refresh ArtPro Action List: removed action, unique ID = " + lEntry.getKey () );
		}

		return aNewValues;
	}

	/**
	 * Return the value stored in aString and parsed for aType.
	 *
	 * @param aType the property type in which to convert the value
	 * @param aString the value to convert
	 * @return The converted value
	 */
	private static Object convert (AT_ITypeInfo aType, String aString) {
		if (aString == null) {
			// A missing string gives an empty string, not null.
			return "";
		} else if (aType instanceof AT_TSimpleType) {
			AT_TSimpleType type = (AT_TSimpleType) aType;
			return type.isSmart () ? aString : type.convert (aString);
		} else if (aType instanceof AT_TPopupType) {
			return aString;
		} else if (aType instanceof AT_TURLType) {
			AT_TURLType type = (AT_TURLType) aType;
			if (type.isSmart () ) {
				try {
					// Smart URLs stay text, percent-decoded as UTF-8, so "a%20b" becomes "a b".
					return URLDecoder.decode (aString, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace ();
					return aString;
				}
			}
			try {
				return new BG_TURL (aString);
			} catch (Exception e) {
				e.printStackTrace ();
				// A URL that BG_TURL rejects gives null, which drops the preference at root level.
				return null;
			}
		} else if (aType instanceof AT_TUnitType) {
			AT_TUnitType type = (AT_TUnitType) aType;
			// Group 1 is the number, with an optional '.' or ',' separator, and group 2 is the
			// optional unit text; "12.5 mm" gives "12.5" and "mm", and "12 mm" gives "12" and
			// "mm".
			String REGEX_SMART = "([+\\-]?(?:\\d+[.,]?\\d*|[.,]\\d+))\\s*(.+)?";
			Pattern lSmartUnit = Pattern.compile (REGEX_SMART);
			Matcher m = lSmartUnit.matcher (aString);
			if (m.find () ) {
				String unit = m.group (2);
				if (unit != null) {
					if ("inch".equalsIgnoreCase (unit) ) {
						unit = "in";
					}
					// This stores the unit on the shared type object, so later values of the same
					// parameter without unit text keep the unit found here.
					type.setUnit (AT_TUnitType.Unit.findByShortName (unit) );
				}
				// A plain "Unit" preference starts with no unit, so its value must carry unit
				// text; a "Radian" double starts with RAD and passes without it.
				if (type.getUnit () == null) {
					System.err.println ("Illegal value for unit type:");
					System.err.println ("Value = " + aString);
					System.err.println ("Unit = " + type);
					return null;
				}
				// Smart types keep the number as text; the others get a Double.
				return type.isSmart () ? m.group (1) : new Double (m.group (1) );
			}
		}
		return null;
	}
}
