/*
 * Restore plugin for the bg_data_ipldata resource, reading IPLZIP_ archives.
 */
package com.dorviza.server.br;

class BR_TIPLUnZipper extends BR_IResourceUnZipper
{
	/**
	 * Constructor for BR_TIPLUnZipper.
	 */
	public BR_TIPLUnZipper() {
		super("bg_data_ipldata", "010");
		this.setZipPrefix ("IPLZIP_");
	}

}
