/*
 * Contract for taking driver properties and ensuring a driver and URL are loaded.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;

interface BR_IJDBCDriverHandler
{
    void setInfo(BG_TTree aProperties);
    boolean ensureLoaded(String aDriver, String aURL);
}
