/*
 * Backup plugin zipping the bg_data_fonts resource under the FontsZIP_ prefix.
 */
package com.dorviza.server.br;

class BR_TFontsZipper extends BR_IResourceZipper
{
	/**
	 * Constructor for BR_TFontsZipper.
	 */
	public BR_TFontsZipper() {
		super("bg_data_fonts", "040");
		this.setZipPrefix ("FontsZIP_");
	}
}
