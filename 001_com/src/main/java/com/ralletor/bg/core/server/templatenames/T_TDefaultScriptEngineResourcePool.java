package com.ralletor.bg.core.server.templatenames;

import com.dorviza.utl.concur.U_TResourcePool;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * A pool of script engines of one name ("javascript", ...), as the script engine manager finds
 * them on the class path.
 */
public class T_TDefaultScriptEngineResourcePool extends U_TResourcePool<ScriptEngine> {
  private String iEngineName;

  /**
   * @param aEngineName the name the engine is looked up by
   * @param aMaxSize the most engines the pool holds
   * @param aTimeOut milliseconds a borrower waits for a free engine; negative waits without limit
   */
  public T_TDefaultScriptEngineResourcePool (String aEngineName, int aMaxSize, int aTimeOut) {
    super (aMaxSize, aTimeOut);
    iEngineName = aEngineName;
  }

  protected ScriptEngine createResource () throws Exception {
    ScriptEngine engine = new ScriptEngineManager ().getEngineByName (iEngineName);
    if (engine == null) {
      throw new Exception ("No script engine named " + iEngineName);
    }
    return engine;
  }
}
