/*
 * Runs one restore from a backup folder. call() parses the Restore configuration into plugin
 * instances, in the order the parser reports them, then runs each plugin whose trigger matches the
 * current trigger string and collects the plugin reports into one restore report. The setters must
 * be called before call(). The data root, helpers and a shared context Hashtable are handed to
 * each plugin, and a plugin may replace the trigger string seen by the plugins after it. The
 * restore helper is disposed when call() ends, whether it returns or throws.
 */
package com.dorviza.server.br;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Represents the restore object; a single restore operation. Realized as callable so
 * can (will) run in thread.
 */
class BR_TRestorer implements Callable<Hashtable>
{
	private static Logger sLogger= Logger.getLogger(BR_TRestorer.class);
	private File iConfigFolder; // root for configuration elements
	private File iFolder; // where to restore from
	private File iDataRoot;
	/**
	 * Current trigger string: null until setTriggers gets a non-null value, and replaced when a
	 * plugin adapts it.
	 */
	private String iTriggers;
	
  private BR_IRestoreHelper iRestoreHelper;

  private ArrayList<BR_IRestorePlugin> iPlugins;
  /**
   * Set from the parser's "Resources" event; stays null if no such event arrives.
   */
  private Hashtable<String, Element> iConfigResources; // available resources at restore-time

	private BR_IJDBCDriverHandler iJDBCDriverHandler;
	
	void setConfigFolder(File configFolder)
	{
		iConfigFolder= configFolder;
	}

	void setFolder(File entry)
	{
	  iFolder= entry;
	}

	void setDATAROOT(File dataRoot)
	{
	  iDataRoot= dataRoot;
	}

	void setTriggers(String triggersAsString)
	{
	  // A null argument is ignored, so the triggers can be replaced but never cleared.
	  if (triggersAsString != null)
	    iTriggers= triggersAsString;
	}

	void setRestoreHelper(BR_IRestoreHelper iRestoreHelper)
	{
		this.iRestoreHelper= iRestoreHelper;
	}
  void setJDBCDriverHandler(BR_IJDBCDriverHandler iJDBCDriverHandler)
  {
    this.iJDBCDriverHandler= iJDBCDriverHandler;
  }

	/**
	 * Field iPlugins to be set by walking thru the configuration.
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Hashtable call() throws Exception
	{
	  try
	  {
		ParseConfig();
		// An empty plugin list throws before the trigger check, so no report is produced.
		if (iPlugins.size() <= 0)
		{ // pbly config-file not found
			throw new Exception("Problem restoring backup: no plugins.");
		}

	  Hashtable pluginResults= new Hashtable(8);
	  Hashtable iReport= new Hashtable(5);
	  // Without triggers an empty report is returned, with no start time or plugin results.
	  if (iTriggers == null)
	  {
	    sLogger.warn("Restore action aborted: no triggers specified.");
	    return iReport;
	  }
	  sLogger.info("Restoring backup from folder:" + iFolder + " (" + iTriggers + ")");

	  // pluginResults is stored before it is filled, so the report sees every later plugin entry.
	  iReport.put(BR_TRestoreLog.sRStarted, BR_TRestoreLog.Now());
	  iReport.put(BR_TRestoreLog.sRPlugins, pluginResults);
	  iReport.put(BR_TRestoreLog.sRTriggerB, iTriggers);

	  // One context object is shared by all plugins of this run; "Trg" always holds the current
	  // trigger string.
	  Hashtable context= new Hashtable(10);
	  context.put("Trg", iTriggers);
	  
	  if (iFolder != null)
	  {
	    iReport.put(BR_TRestoreLog.sRFolder, iFolder.toString());
      BR_TBackupLog logman= new BR_TBackupLog();
      try
      {
         // The raw backup log is copied into the report. If it cannot be read, the failure's
         // message (or its toString when the message is null) is stored instead, and the restore
         // continues.
         logman.setFile(iFolder);
         iReport.put(BR_TRestoreLog.sRBackupLog, logman.getRawData());
      } catch(Throwable t) {
        iReport.put(BR_TRestoreLog.sRBackupLog, t.getMessage() != null ? t.getMessage() : t.toString());
      }
	  }
    
		Iterator<BR_IRestorePlugin> iRestorers= iPlugins.iterator();
		while (iRestorers.hasNext())
		{
			BR_IRestorePlugin iPlugin= iRestorers.next();
				// Matching uses the current iTriggers, so an adaptation by an earlier plugin
				// decides which later plugins run.
				if (!iPlugin.compliesWithTrigger(iTriggers)) continue;
			
				iPlugin.setDATAROOT(iDataRoot);
				iPlugin.setContext(context);
				iPlugin.setConfigResources(iConfigResources);
				iPlugin.setRestoreHelper(iRestoreHelper);
        iPlugin.setJDBCDriverHandler(iJDBCDriverHandler);
				
				String iStartTime= BR_TRestoreLog.Now();
				// A plugin that throws ends the whole restore; the helper is still disposed.
				Hashtable iPluginReport= iPlugin.Restore(iFolder);
				// A null plugin report adds no result entry and skips the adaptation check, so any
				// "TriggerAdapted" entry is left in the context.
				if (iPluginReport != null)
				{
  				  iPluginReport.put("Started", iStartTime);
  				  iPluginReport.put("Stopped", BR_TRestoreLog.Now());
  				  // Results are keyed by plugin name, so two plugins with the same name keep only
  				  // the later report.
  				  pluginResults.put(iPlugin.getName(), iPluginReport);				
				  // allow plugin to modify triggers 
				  String adaptedTrgs= (String)context.remove("TriggerAdapted");
				  // Removing the entry applies each adaptation once. The new string is recorded in
				  // the plugin's report, becomes iTriggers, and is copied into the context for
				  // later plugins.
				  if (adaptedTrgs != null)
				  { // overwrite iTriggers as if set from config...
				    iPluginReport.put("TriggerAdapted", adaptedTrgs);
				    setTriggers(adaptedTrgs);
				    context.put("Trg", iTriggers);
				  }
				}
        
		} // while (iRestorers)

		iReport.put(BR_TRestoreLog.sRStopped, BR_TRestoreLog.Now());
		// iTriggers cannot be null here, since the null case returned earlier and setTriggers
		// ignores null.
		if (iTriggers != null)
			iReport.put(BR_TRestoreLog.sRTriggerE, iTriggers);
		return iReport;
	  }
	  finally
	  {
		if (iRestoreHelper!=null) iRestoreHelper.dispose();
	  }
	}
	
	private void ParseConfig() throws Exception
	{
	  TCfgObserver cfgObserver= new TCfgObserver();
      BR_TConfigParser cfgParser= new BR_TConfigParser();
      cfgParser.setConfigFolder(iConfigFolder);
      cfgParser.setObserver(cfgObserver);
      // The parser notifies the observer while parsing the Restore element; plugins and resources
      // are read from the observer afterwards.
      cfgParser.ParseForElement("Restore");
      iPlugins= cfgObserver.getPlugins();
      iConfigResources= cfgObserver.getConfigResources();
	}
	
    /**
     * Reflect on the Configuration being parsed.
     */
    private static class TCfgObserver implements Observer
    {
      private ArrayList<BR_IRestorePlugin> iPlugins= new ArrayList<BR_IRestorePlugin>(10);
      private Hashtable<String, Element> iConfigResources;

      TCfgObserver()
      {
      }
      
      private ArrayList<BR_IRestorePlugin> getPlugins()
      {
        return iPlugins;
      }

      private Hashtable<String, Element> getConfigResources()
      {
          return iConfigResources;
      }
      
      @Override
      public void update(Observable o, Object event)
      {
        Object[] args= (Object[])event;
        // Each event is an Object array of kind and payload: "Plugin" with a DOM Element, or
        // "Resources" with the resources Hashtable. Other kinds are ignored.
        if ("Plugin".equals(args[0]))
        {
          Element e= (Element)args[1];
          ExtractPlugin(e);
        }
        else if ("Resources".equals(args[0]))
        {
            iConfigResources= (Hashtable<String, Element>)args[1];
        }
        
      }
      
      private void ExtractPlugin(Element e)
      {
        String pluginName= BR_TUtl.GetTextOfChild(e, "Name");
        String classname= BR_TUtl.GetTextOfChild(e, "Class");
        String triggers= BR_TUtl.GetTextOfChild(e, "Trigger");
        String triggergroups= BR_TUtl.GetTextOfChild(e, "TriggerGroup");
        
        Element inlineConf= BR_TUtl.GetChildEl(e, "Config-inline");
        try
        {
          // The class named in the Class element must have a no-argument constructor and be a
          // BR_IRestorePlugin. It is added only if loading, instantiation and the cast succeed.
          // Any failure, including in the setters, is logged and parsing continues.
          BR_IRestorePlugin iRestore= (BR_IRestorePlugin)Class.forName(classname).newInstance();
          iPlugins.add(iRestore);
          iRestore.setName(pluginName);
          iRestore.setConfig(inlineConf);
          iRestore.setTrigger(triggers);
          iRestore.setTriggerGroups(triggergroups);
        }
        catch(Throwable t)
        {
            sLogger.error("Problem instantiating plugin " + pluginName, t);
        }
      }
    }
}
