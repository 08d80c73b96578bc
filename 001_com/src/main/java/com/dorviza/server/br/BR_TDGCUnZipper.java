/*
 * Restore plugin for the bg_data_dgc resource, reading DGCZIP_ archives.
 */
package com.dorviza.server.br;

class BR_TDGCUnZipper extends BR_IResourceUnZipper
{
	/**
	 * Constructor for BR_TDGCUnZipper.
	 */
	public BR_TDGCUnZipper() {
		super("bg_data_dgc", "010");
		this.setZipPrefix ("DGCZIP_");
	}

}
