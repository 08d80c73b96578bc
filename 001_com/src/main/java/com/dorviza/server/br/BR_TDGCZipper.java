/*
 * Backup plugin zipping the bg_data_dgc resource under the DGCZIP_ prefix.
 */
package com.dorviza.server.br;

class BR_TDGCZipper extends BR_IResourceZipper
{
	/**
	 * Constructor for BR_TDGCZipper.
	 */
	public BR_TDGCZipper() {
		super("bg_data_dgc", "010");
		this.setZipPrefix ("DGCZIP_");
	}

}
