package com.dorviza.server.br;

import java.util.Hashtable;

/**
 * Takes settings as a whole table and reports the current settings and debug information back.
 */
interface BR_ISettingsListener
{
	void settingsChanged(Hashtable aNewSettings) ;
	Hashtable getCurrentSettings() ;
	Hashtable getDebugInfo() ;
}
