/*
 * Restore plugin for the bg_data_marks resource, reading MarksZIP_ archives.
 */
package com.dorviza.server.br;

class BR_TMarksUnZipper extends BR_IResourceUnZipper
{
	/**
	 * Constructor for BR_TMarksUnZipper.
	 */
	public BR_TMarksUnZipper() {
		super("bg_data_marks", "010");
		this.setZipPrefix ("MarksZIP_");
	}

}
