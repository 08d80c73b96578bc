/*
 * Configures the base unzipper for bg_data_custom with prefix CUSTOMZIP_.
 */
package com.dorviza.server.br;

class BR_TCustomUnZipper extends BR_IResourceUnZipper {

  public BR_TCustomUnZipper() {
    super("bg_data_custom", "010");
    setZipPrefix("CUSTOMZIP_");
  }
  
}
