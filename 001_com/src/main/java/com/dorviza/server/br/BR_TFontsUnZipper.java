/*
 * Restore plugin for the bg_data_fonts resource, reading FontsZIP_ archives.
 */
package com.dorviza.server.br;

class BR_TFontsUnZipper extends BR_IResourceUnZipper
{
	/**
	 * Constructor for BR_TFontsUnZipper.
	 */
	public BR_TFontsUnZipper() {
		super("bg_data_fonts", "040");
		this.setZipPrefix ("FontsZIP_");
	}

}
