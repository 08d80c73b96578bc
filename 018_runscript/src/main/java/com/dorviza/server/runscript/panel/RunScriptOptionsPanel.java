/*
 * Builds the options panel for a run-script task, where the user picks a script assistant, script
 * type, application, script file and parameter list. The widgets are built lazily on the first
 * update() call and are then refreshed on each later call. Assistant names come from the config
 * server, and each assistant's script types and script files are fetched through a task proxy and
 * cached per assistant name. Because the options model fires a property change on every setOption,
 * an assistant change rebuilds the script-type choices and the script-file choices, and a type
 * change rebuilds only the script-file choices. Proxies are shared through the model's proxy
 * provider, keyed by name or by address.
 */
package com.dorviza.server.runscript.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TPackedBorderLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateList;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterPane;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.dorviza.server.runscript.server.RunScriptProxy;
import com.dorviza.server.runscript.task.RunScriptTaskProxy;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class RunScriptOptionsPanel extends TGF_TAbstractOptionsPanel
{
   /**
    * Registers the "runscript" localization database once per class load; a failure is only
    * printed, so the panel still loads and untranslated keys may show.
    */
   static
   {
      try
      {
         Loc.addDatabase("runscript");
      }
      catch(Throwable ex)
      {
         ex.printStackTrace();
      }
   }

   // CFS branch for script assistants
   private static final String CFS_ASSISTANTS = "/Resources/ScriptAssistants/";

   // Private members
   private boolean                mInitialized     = false;
   /**
    * Template model over the bag from createTemplateBag(); it supplies the template name for the
    * script-file combo and the defaults for the parameter list.
    */
   private SN_TModel              mTemplateModel;
   /**
    * Config-server node whose children name the script assistants; stays null if the lookup in
    * initialize() fails.
    */
   private BG_TTree               mCfsAssistants   = null;
   /**
    * Cache of assistant info tables keyed by assistant name; getAEServerInfo() also stores its
    * table here under "NONE".
    */
   private HashMap<String,Hashtable<?,?>> mAssistantInfo;

   // Widgets
   private TGC_TComboBox          mScriptAssistant;
   private TGC_TComboBox          mScriptType;
   private TGC_TComboBox          mScriptApplication;
   private TGC_TSmartCombo        mScriptFile;
   private TGC_TTemplateList      mScriptParameters;

   // Panel enabler.
   private TGC_TParameterManager  mParameterManager = new TGC_TParameterManager();
   
   /**
    * The options model is created here, so getModel() is an OptionsModel and its setOption calls
    * reach OptionChangeHandler.
    */
   public RunScriptOptionsPanel()
   {
      super(new OptionsModel());
   }

   public void update()
   {
      // The widgets need the model and server proxies, so they are created on the first update()
      // rather than in the constructor.
      if(!mInitialized)
      {
         initialize();
         mInitialized = true;
      }

      mScriptAssistant.update();
      // Choices are rebuilt before mScriptType.update() so the combo shows the types of the
      // currently selected assistant.
      updateScriptTypeChoices();
      mScriptType.update();
      mScriptApplication.update();
      mScriptFile.update();
      mScriptParameters.update();
      mParameterManager.update();
   }

   private void initialize()
   {
      setOpaque(false);

      // Widgets...

      mTemplateModel = new SN_TModel(createTemplateBag());

      // Grab list of available script assistants.
      String[] assistantValues = null;
      String[] assistantLabels;
      try
      {
         // On any failure assistantValues stays null and the combo offers only the leading NONE
         // entry.
         mCfsAssistants = (BG_TTree)getConfigServerProxy().Get(CFS_ASSISTANTS);
         assistantValues = mCfsAssistants.GetChildrenList();
      }
      catch (Throwable ex)
      {
         ex.printStackTrace();
      }

      // Add on room for leading NONE option
      if (assistantValues != null && assistantValues.length > 0)
      {
         // Slot 0 is reserved for NONE; for children {"A","B"} the array becomes {null,"A","B"}
         // before slot 0 is filled.
         assistantLabels = new String[1 + assistantValues.length];
         System.arraycopy(assistantValues, 0, assistantLabels, 1, assistantValues.length);
      }
      else
      {
         assistantLabels = new String[1];
      }
      assistantLabels[0] = "NONE";
      // The Vector copies the array, so the stored value stays "NONE" while slot 0 is then
      // overwritten with the translated display label.
      Vector<String> scriptAssistantValues = new Vector<String>(Arrays.asList(assistantLabels));
      assistantLabels[0] = Loc.translate("runscript.choice.AE");

      // Initialize cache for script assistant info.
      mAssistantInfo = new HashMap<String,Hashtable<?,?>>(assistantLabels.length);

      // Values and labels line up by index, e.g. values [NONE, A, B] with labels [translated
      // choice, A, B].
      mScriptAssistant = new TGC_TComboBox(getModel(), "SCRIPT_ASSISTANT", scriptAssistantValues, assistantLabels);

      // Populated (and its labels) at "update()" time.
      mScriptType = new TGC_TComboBox(getModel(), "SCRIPT_TYPE",
                                      new Vector<String>(Arrays.asList("APPLESCRIPT", "BATCH", "JAVASCRIPT", "SHELL", "WSH", "ADOBE_EXTENDSCRIPT")),
                                      new String[] { Loc.translate("runscript.APPLESCRIPT"), Loc.translate("runscript.BATCH"), Loc.translate("runscript.JAVASCRIPT"), Loc.translate("runscript.SHELL"), Loc.translate("runscript.WSH"), Loc.translate("runscript.ADOBE_EXTENDSCRIPT") });

      // Pins the preferred size to what the six initial labels need, so later, shorter choice
      // lists keep the same width.
      mScriptType.setPreferredSize(mScriptType.getPreferredSize());

      // The array variable is reused here for the application names, which serve as both values
      // and labels.
      assistantLabels = new String[] { "Adobe Illustrator", "Adobe InDesign CS5.5", "Adobe Photoshop CS5.1", "InDesignServer" };
      mScriptApplication = new TGC_TComboBox(getModel(), "SCRIPT_APPLICATION", 
                                             new Vector<String>(Arrays.asList(assistantLabels)),
                                             assistantLabels);
      // Editable, so an application name outside the four listed can be typed in.
      mScriptApplication.setEditable(true);

      // Its choices come from ScriptFileProvider, which depends on the current assistant and
      // script type.
      mScriptFile = new TGC_TSmartCombo(getModel(),
                                        "SCRIPT_FILE",
                                        new ScriptFileProvider(),
                                        mTemplateModel.GetTName());
      mScriptFile.setColumns(30); // Init. width

      JLabel scriptParamsLabel = new JLabel(Loc.translate("runscript.label.SCRIPT_PARAMETERS"));
      scriptParamsLabel.setBorder(new EmptyBorder(0, 0, 2, 0));

      mScriptParameters = new TGC_TTemplateList(getModel(), "SCRIPT_PARAMETERS", mTemplateModel);
      mScriptParameters.setVisibleRowCount(5);

      JPanel scriptParamsContainer = new JPanel(new BG_TPackedBorderLayout(false, true));
      scriptParamsContainer.setOpaque(false);
      scriptParamsContainer.add(scriptParamsLabel, BorderLayout.PAGE_START);
      scriptParamsContainer.add(mScriptParameters, BorderLayout.CENTER);

      // All the parameter containers share this group.
      TGC_TParameterGroup pg = new TGC_TParameterGroup(true);
      TGC_TParameterContainer appContainer = new TGC_TParameterContainer(
         pg, new TGC_TParameterPane(mScriptApplication), Loc.translate("runscript.label.APPLICATION"));

      setBorder(new EmptyBorder(8, 20, 20, 20));
      setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));


      add(new TGC_TParameterContainer(pg, new TGC_TParameterPane(mScriptAssistant), Loc.translate("runscript.label.RUN_ON")));
      add(new TGC_TParameterContainer(pg, new TGC_TParameterPane(mScriptType), Loc.translate("runscript.label.SCRIPT_TYPE")));
      add(appContainer);
      add(new TGC_TParameterContainer(pg, mScriptFile, Loc.translate("runscript.label.SCRIPT_FILE"), true));
      add(Box.createVerticalStrut(30));
      add(scriptParamsContainer);
      add(Box.createVerticalGlue());
      
      // Configure panel enabler.
      mParameterManager.addRevealer(
         appContainer,
         new TGC_TParameterRevealer(getModel(), "SCRIPT_TYPE", "ADOBE_EXTENDSCRIPT"));

      // Hook 'dis up.
      getModel().addPropertyChangeListener(new OptionChangeHandler());
   }

   private void updateScriptTypeChoices()
   {
      Vector values = null;
      String[] labels = null;
   
      // Script assistant was configured, populate script type list with available actions.
      try
      {
         // Any non-empty value, "NONE" included, is looked up through getScriptAssistantInfo().
         String sa = (String)getModel().getOption("SCRIPT_ASSISTANT");
         if(sa != null && sa.length() > 0)
         {
            // A null table or missing "ScriptTypes" entry throws, is caught below, and leaves
            // values null, giving empty choices.
            Hashtable<?,?> ai = getScriptAssistantInfo(sa);
            values = (Vector)ai.get("ScriptTypes");
            labels = new String[values.size()];
            for(int i=0; i<labels.length; i++)
               labels[i] = Loc.translate("runscript."+values.get(i));
         }
      }
      catch(Throwable ex){ ex.printStackTrace(); }

      // Use empty choices if no assistant.
      if(values == null)
      {
         values = new Vector<Object>(0);
         labels = new String[0];
      }

      mScriptType.SetChoices(values, labels);
   }

   // Returns a connected config-server proxy.
   private CFS_TProxy getConfigServerProxy()
      throws Exception
   {
      CFS_TProxy p = null;
      // One config-server proxy per proxy provider: the first caller creates it for the model's
      // host and registers it under "CFS_TProxy" for later reuse.
      PL_TProxyProvider ppr = getModel().GetProxyProvider();
      p = (CFS_TProxy)ppr.GetResource("CFS_TProxy");
      if(p == null)
      {
         p = new CFS_TProxy(getModel().GetHost());
         ppr.RegisterResource("CFS_TProxy", p);
      }

      return p;
   }

   // Returns proxy connected to server at provided URI. URI encodes
   // server host and port.
   private RunScriptProxy getScriptAssistantProxy(URI address)
      throws Exception
   {
      RunScriptProxy p = null;
      PL_TProxyProvider ppr = getModel().GetProxyProvider();
            // Proxies are keyed by the full URI string, so each distinct host and port gets its
            // own registered proxy.
            p = (RunScriptProxy)ppr.GetResource(address.toString());
      if(p == null)
      {
         p = new RunScriptProxy(address.getHost(), address.getPort());
         ppr.RegisterResource(address.toString(), p);
      }

      return p;
   }
   private RunScriptTaskProxy getRunScriptTaskProxy()
      throws Exception
   {
      RunScriptTaskProxy p = null;
      PL_TProxyProvider ppr = getModel().GetProxyProvider();
      // Same registry pattern as getConfigServerProxy(), keyed by "RunScriptTaskProxy" and bound
      // to the model's host.
      p = (RunScriptTaskProxy)ppr.GetResource("RunScriptTaskProxy");
      if(p == null)
      {
         p = new RunScriptTaskProxy(getModel().GetHost());
         ppr.RegisterResource("RunScriptTaskProxy", p);
      }

      return p;
   }

   // Returns script-assistant info from cache, or fetched through
   // the task proxy if not cached yet.
   private Hashtable<?,?> getScriptAssistantInfo(String key)
      throws Exception
   {
      Hashtable<?,?> info = mAssistantInfo.get(key);
      // A failed fetch throws before put, so nothing is cached; a null result is stored but reads
      // as missing, so it is fetched again next time.
      if(info == null)
      {
         // Not in the cache, retrieve info.
         RunScriptTaskProxy assistant = getRunScriptTaskProxy();
         info = assistant.getInfo(key);
         mAssistantInfo.put(key, info);
      }

      return info;
   }
   private Hashtable<?,?> getAEServerInfo()
      throws Exception
   {
      // Shares the "NONE" key with the assistant cache, so whichever method fills it first
      // supplies the table to the other.
      Hashtable<?,?> info = mAssistantInfo.get("NONE");
      if(info == null)
      {
         RunScriptProxy assistant = null;
         try
         {
            // This proxy is not registered with the provider; its connection is cancelled in
            // finally whether or not getInfo() succeeds.
            assistant = new RunScriptProxy(getModel().GetHost());
            info = assistant.getInfo();
            mAssistantInfo.put("NONE", info);
         }
         finally
         {
            if(assistant != null)
               assistant.cancelConnection();
         }
      }

      return info;
   }

   private URI assistantNameToUri(String assistantName)
      throws Throwable
   {
      // Depends on initialize() having loaded mCfsAssistants; a null tree or a missing child
      // throws from here.
      BG_TTree assistant = mCfsAssistants.GetChild(assistantName);
      BG_TTree address = assistant.GetChild("Address", 47);

      return new URI((String)address.GetData());
   }

   // Create a T_TName with definitions for use as params list defaults.
   private T_TName createTemplateBag()
   {
      // Filled in two steps: server resource templates, then the current job's parameters; if
      // either step fails, the bag keeps whatever was added before the failure.
      T_TName tmpl = new T_TName();    // per template model
      try
      {
         // Retrieve server resource templates.
         CFS_TProxy cfs = getConfigServerProxy();
         // The config server's tree name is passed in lower case.
         T_TCFS.FillTempl(tmpl,
                          cfs,
                          cfs.GetServerTreeName().toLowerCase(),
                          null,
                          null,
                          null);

         // Load job parameter templates.
         J_TProxy jp = getModel().GetProxyProvider().GetJobProxy();
         // Adds the parameters of the job identified by the model's JID to the same bag.
         J_TProxy.JP2TName(jp.GetJobParameters(getModel().GetJID()), tmpl);
      }
      catch(Throwable ex)
      {
         ex.printStackTrace();
      }

      return tmpl;
   }

   // Options model that allows public parameters and uses grouped launching.
   private static class OptionsModel extends TGF_TDefaultOptionsModel
   {
      public OptionsModel()
      {
         setAllowPublicParameters(true);
      }

      /**
       * Always true.
       */
      public boolean IsOutputDirOnly()
      {
         return true;
      }

      public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] infos, AT_TTicket jobTicket, TGFS_ITaskLaunchOptionsModel lm)
      {
         // Use default grouped launching.
         return GroupedLaunching(infos, jobTicket, lm);
      }

      /**
       * Firing here is what notifies OptionChangeHandler; the old value from the superclass is
       * passed to the event and returned to the caller.
       */
      @Override public Object setOption(String key, Object value)
      {
         Object oldValue = super.setOption(key, value);
         firePropertyChange(key, oldValue, value);
         return oldValue;
      }
   }

   // Data-provider for script-file smart-combo.
   private class ScriptFileProvider extends TGC_TSmartCombo.TAbstractDataProvider
   {
      /**
       * The init flag is not used; choices are recomputed from the current options on every call.
       */
      public Vector<?> getChoices(boolean init)
      {
         Vector<?> values = null;

         try
         {
            String sa = (String)getModel().getOption("SCRIPT_ASSISTANT");
            String st = (String)getModel().getOption("SCRIPT_TYPE");
            if(sa != null && sa.length() > 0 && st != null && st.length() > 0)
            {
               Hashtable<?,?> ai = getScriptAssistantInfo(sa);
               // "ScriptFiles" maps each script type to its Vector of files, e.g. the "SHELL"
               // entry gives the shell scripts.
               Hashtable<?,?> sf = (Hashtable<?,?>)ai.get("ScriptFiles");
               values = (Vector)sf.get(st);
            }
         }
         catch(Throwable ex)
         {
            ex.printStackTrace();
         }

         // Missing options, a missing table or any exception above all end in an empty list rather
         // than null.
         if(values == null)
            values = new Vector<Object>(0);

         return values;
      }
   }

   private class OptionChangeHandler implements PropertyChangeListener
   {
      /**
       * True only while this handler itself runs mScriptType.update(), so events raised by that
       * update are dropped.
       */
      private boolean mEarlyOut = false;

      @Override
      public void propertyChange(PropertyChangeEvent event)
      {
         // Events that arrive before the model holds any options are ignored.
         if(getModel().getOptions() == null || mEarlyOut)
         {
            // Ignore events fired while this handler updates the script-type combo.
            return;
         }

         if("SCRIPT_ASSISTANT".equals(event.getPropertyName()))
         {
            // New Assistant => New Script-types.
            updateScriptTypeChoices();

            // Suppress re-entrant events during the combo update.
            mEarlyOut = true;
            try
            {
               // A script-type change raised by this update is skipped via mEarlyOut; the file
               // list is still refreshed once below, because the assistant branch also matches the
               // next check.
               mScriptType.update();
            }
            finally
            {
               // Reset in finally so a failed update does not leave the handler ignoring all later
               // events.
               mEarlyOut = false;
            }
         }

         if("SCRIPT_ASSISTANT".equals(event.getPropertyName()) ||
            "SCRIPT_TYPE".equals(event.getPropertyName()))
         {
            // New Assistant or -Type => New Script-files.
            mScriptFile.updateChoices();
            // Refreshes the file combo's own view with the choices loaded just above.
            mScriptFile.getCombo().update();
         }

         // Runs for every handled event, so the application row's visibility follows the current
         // script type.
         mParameterManager.update();
      }
   }
}
