/*
 * Backup plugin zipping the bg_data_marks resource under the MarksZIP_ prefix.
 */
package com.dorviza.server.br;

class BR_TMarksZipper extends BR_IResourceZipper
{
	/**
	 * Constructor for BR_TMarksZipper.
	 */
	public BR_TMarksZipper() {
		super("bg_data_marks", "010");
		this.setZipPrefix ("MarksZIP_");
	}

}
