package com.ralletor.bg.core.server.templatenames;

import com.dorviza.utl.concur.U_TResourcePool;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * A pool of Nashorn JavaScript engines made with the given Nashorn options.
 */
public class T_TNashorn8ResourcePool extends U_TResourcePool<ScriptEngine> {
  /** The options of engines that run in strict mode. */
  public static final String[] sOptionsStrict = {"-strict"};

  private String[] iOptions;

  /**
   * @param aMaxSize the most engines the pool holds
   * @param aTimeOut milliseconds a borrower waits for a free engine; negative waits without limit
   * @param aOptions the Nashorn options of each engine
   */
  public T_TNashorn8ResourcePool (int aMaxSize, int aTimeOut, String[] aOptions) {
    super (aMaxSize, aTimeOut);
    iOptions = aOptions;
  }

  protected ScriptEngine createResource () throws Exception {
    return new NashornScriptEngineFactory ().getScriptEngine (iOptions);
  }
}
