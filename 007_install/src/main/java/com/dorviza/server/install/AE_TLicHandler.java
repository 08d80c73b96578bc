/*
 * Decides whether a comma-separated license list is satisfied by asking BG_TUtils.FlexInfo about
 * each name. Each answer, positive or negative, is cached for the handler's lifetime.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class AE_TLicHandler {
	
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TLicHandler.class);

	private Hashtable<String, Boolean> iLicenses=new Hashtable<String, Boolean>(30);
	
	AE_TLicHandler () {
	}
	
	// a comma separated list of licenses passes if it is empty
	// or if one of its licenses is found.
	public boolean CheckLicense (String lic) {
		return CheckLicense (lic, true);
	}
	/**
	 * Only a wholly empty list takes the default of true. Later parts use false, so "A," fails
	 * when A is missing, because the trailing "" is judged false. For "A,B", A is checked first,
	 * and B is checked only if A fails.
	 */
	private boolean CheckLicense (String lic, boolean defaultVal) {
		if (lic==null || lic.length()<=0)
			return(defaultVal);
		int idx=lic.indexOf (",");
		if (idx<0) {
			return doCheckLicense(lic,defaultVal);
		} else {
			if (doCheckLicense(lic.substring(0,idx),false))
				return true;
			return CheckLicense(lic.substring(idx+1),false);
		}
	}
			
	private boolean doCheckLicense (String lic, boolean defaultVal) {
		if (lic==null || lic.length()<=0)
			return(defaultVal);
		Boolean o = iLicenses.get(lic);
		if (o==null) {
			// A negative answer is cached too, so each name is queried once.
			o = (BG_TUtils.FlexInfo(lic))? Boolean.TRUE : Boolean.FALSE;
			iLicenses.put(lic,o);
		}
		return( o.booleanValue() );	
	}	
}
