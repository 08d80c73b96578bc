package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

/**
 * Client of the template names server "TemplateNameServer", which keeps the smart names (the
 * template names that users define) of the configuration tree.
 */
public class T_TProxy {
  private BGM_TClient iTN;

  /**
   * Binds to the remote service named "TemplateNameServer" on host aHost with a default timeout
   * of 15000.
   */
  public T_TProxy (String aHost) throws Exception {
    iTN = new BGM_TClient (aHost, "TemplateNameServer");
    iTN.SetDefaultTimeOut (15000);
  }

  /**
   * Imports the smart name defined by aDefinition (a tree with its "Method" and settings) as the
   * key aKey ("/Resources/tname_&lt;set&gt;/&lt;name&gt;"), replacing a smart name of that key.
   */
  public void importSmartName (String aKey, BG_TTree aDefinition) throws Exception {
    iTN.RPC ("ImportSmartName", aKey, aDefinition);
  }
}
