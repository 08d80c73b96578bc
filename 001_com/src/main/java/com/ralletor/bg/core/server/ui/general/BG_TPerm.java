package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

/**
 * What this client is permitted: the features its licence grants.
 */
public class BG_TPerm
	{
	/** Whether the licence grants the feature aFeature (see BG_TUtils.FlexInfo). */
	public static boolean FlexInfo(String aFeature)
		{
		return BG_TUtils.FlexInfo(aFeature);
		}
	}
