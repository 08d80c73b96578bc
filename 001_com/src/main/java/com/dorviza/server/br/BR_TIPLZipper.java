/*
 * Backup plugin zipping the bg_data_ipldata resource under the IPLZIP_ prefix.
 */
package com.dorviza.server.br;

class BR_TIPLZipper extends BR_IResourceZipper
{
	/**
	 * Constructor for BR_TIPLZipper.
	 */
	public BR_TIPLZipper() {
		super("bg_data_ipldata", "010");
		this.setZipPrefix ("IPLZIP_");
	}

}
