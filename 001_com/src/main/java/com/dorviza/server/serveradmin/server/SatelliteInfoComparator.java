/*
 * Orders SatelliteInfo objects by host with String.compareTo, which is case-sensitive (uppercase
 * before lowercase) and needs both hosts to be non-null.
 */
package com.dorviza.server.serveradmin.server;

import java.util.Comparator;

public class SatelliteInfoComparator implements Comparator<SatelliteInfo> {

	@Override
	public int compare(SatelliteInfo pLeft, SatelliteInfo pRight) {
		return pLeft.getHost().compareTo(pRight.getHost());
	}

}
