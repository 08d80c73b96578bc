/*
 * Configures the base zipper for bg_data_cms with prefix CMSZIP_, reading from subfolder w of the
 * inherited source.
 */
package com.dorviza.server.br;

import java.io.File;

class BR_TCMSZipper extends BR_IResourceZipper {

  public BR_TCMSZipper() {
    super("bg_data_cms", "010");
    setZipPrefix("CMSZIP_");
  }

  protected File CalcSourceFolder() throws Exception {
    File baseFolder = super.CalcSourceFolder();
    return new File(baseFolder, "w");
  }
  
}
