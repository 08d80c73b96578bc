/*
 * Configures the base unzipper for bg_data_cms with prefix CMSZIP_, targeting subfolder w of the
 * inherited target.
 */
package com.dorviza.server.br;

import java.io.File;

class BR_TCMSUnZipper extends BR_IResourceUnZipper {

  public BR_TCMSUnZipper() {
    super("bg_data_cms", "010");
    setZipPrefix("CMSZIP_");
  }

  protected File CalcTargetFolder() throws Exception {
    File baseFolder = super.CalcTargetFolder();
    return new File(baseFolder, "w");
  }
  
}
