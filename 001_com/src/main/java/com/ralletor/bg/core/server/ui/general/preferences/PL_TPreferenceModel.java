package com.ralletor.bg.core.server.ui.general.preferences;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * The preferences of the users of the clients, kept in the configuration tree under
 * Preferences/<user id>/<name>. A preference the user has not set has its default.
 */
public class PL_TPreferenceModel
	{
	private static final Logger sLogger=Logger.getLogger(PL_TPreferenceModel.class);
	private static PL_TPreferenceModel sInstance;
	private Hashtable<String,Object> iDefaults=new Hashtable<String,Object>();
	private PL_TPreferenceModel()
		{
		// the units distances and resolutions are shown in
		iDefaults.put("DIST_UNIT","mm");
		iDefaults.put("RESOLUTION_UNIT","ppi");
		}
	public static synchronized PL_TPreferenceModel getInstance()
		{
		if(sInstance==null)
			sInstance=new PL_TPreferenceModel();
		return sInstance;
		}
	/**
	 * The preference aName of aUser; its default when it is not set or the configuration server
	 * can't be reached.
	 */
	public Object GetPreference(BG_TUserInfo aUser,String aName)
		{
		try
			{
			return Finder.getConfigServer().Get("Preferences/"+aUser.GetUserId()+"/"+aName);
			}
		catch(Exception e)
			{
			sLogger.debug("preference "+aName+" of "+aUser+" not set: "+e.getMessage());
			return iDefaults.get(aName);
			}
		}
	}
