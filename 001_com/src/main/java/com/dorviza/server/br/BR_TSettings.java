/*
 * Reads and writes the backup settings file br/br.xml under a data root, using a Hashtable keyed
 * by the element names below. Parsing collects the backup destination and cleanup texts and a
 * Vector of schedule Hashtables. Each schedule carries its "action" attribute under sAEAction, and
 * unsupported actions are dropped. Saving applies a table of changes to the parsed document,
 * rebuilds the Schedules element and writes the file only when something changed. setDATAROOT must
 * be called first; without it parsing returns an empty table.
 */
package com.dorviza.server.br;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
* Settings are read from an XML file located under
* {DATAROOT}/br/br.xml.
*
* overview:
* * read:  setDATAROOT (default:null) 
*          ParseSettingsFile       
* * write: setDATAROOT (default:null)
*          SaveSettings
*/

public class BR_TSettings
{
  private static Logger sLogger = Logger.getLogger (BR_TSettings.class);
                    
//
// Elements and attributes read from file. These 'keys' can be found
// as elements in the Hashtable that is returned by this class.
// 

  public static final String sBackupDestination = "BackupDestination";
  public static final String sBackupCleanup     = "BackupCleanup";  
  public static final String sSchedules         = "Schedules";
  public static final String sSchedule          = "Schedule";
  /**
   * Key added to each schedule Hashtable, holding the value of that Schedule element's "action"
   * attribute.
   */
  public static final String sAEAction          = "AEAction";
  /**
   * The three action values that isSupportedScheduledAction accepts on both read and write.
   */
  public static final String sAEActionBackup                = "Backup";
  public static final String sAEActionBackupWithResources   = "BackupWithResources";
  public static final String sAEActionRestorePoint          = "FullBackup";
  public static final String sSchType           = "SchedulingType";
  public static final String sSchStartTime      = "StartTime";
  public static final String sSchFrequency      = "Frequency";
  public static final String sSchDays          = "SchedulingDays";

  /**
   * Null until setDATAROOT is called; while null no settings file is located or created.
   */
  private File iDataRoot;

  public BR_TSettings()
  { }

  /////////////////////////////////////////////////////////////////////////////////////////
  private File GetCreateSettingsFile (boolean bcreate) throws Exception
  {
    File rv = null;
    // Without a data root there is no file, and the caller falls back to defaults.
    if (iDataRoot == null)
      return rv;
    
    File br = new File (iDataRoot, "br");
    File sf = new File (br, "br.xml");

    // An existing file is returned as is, even when bcreate is true.
    if (sf.exists())
    {
      rv = sf;
    }
    else if (bcreate)
    {
      // Creates the br directory and a document holding only an empty backuprestore root, so
      // SaveSettings can parse it right away.
      br.mkdirs();
      Document doc = BR_TUtl.GetXMLParser().newDocument();
      Element root = doc.createElement ("backuprestore");
      doc.appendChild (root);
      BR_TUtl.Doc2XMLFile (doc, sf);
      rv = sf;
    }

    return rv;
  }

  private boolean isSupportedScheduledAction (String pAction)
  {   
    // Any other value, including null, is rejected, because equals on a constant returns false for
    // null.
    return (sAEActionBackup.equals   (pAction)) || 
           (sAEActionBackupWithResources.equals   (pAction)) || 
           (sAEActionRestorePoint.equals (pAction))
         ;  
  }

  private void ParseSettingsDoc (Hashtable aH, Document doc) throws Exception
  { 
    Element root = doc.getDocumentElement();

    // A missing element leaves its key out of the table rather than storing null.
    String dest = BR_TUtl.GetTextOfChild (root, sBackupDestination);
    if (dest != null)
    {
      aH.put (sBackupDestination, dest);
    }
    String clean = BR_TUtl.GetTextOfChild (root, sBackupCleanup);
    if (clean != null)
    {
      aH.put (sBackupCleanup, clean);
    }

    Element scheds = BR_TUtl.GetChildEl (root, sSchedules);
    if (scheds != null)
    {
      // The Vector is stored before it is filled, so an empty Schedules element still yields an
      // empty Vector under sSchedules.
      Vector v = new Vector (5);
      aH.put (sSchedules, v);
      ParseSchedules (scheds, v);
    }
  }    

  /////////////////////////////////////////////////////////////////////////////////////////
  ///init.

  public void setDATAROOT (File fil)
    { iDataRoot = fil; }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///read settings.

  public Hashtable<String, Object> ParseSettingsFile() throws Exception
  {
    // Stays empty when no settings file exists, which callers read as defaults.
    Hashtable rv = new Hashtable (4);
    
    File f = GetCreateSettingsFile (false);
    if (f != null)
    {
      sLogger.info ("Using settings file:" + f);
      ParseSettingsDoc (rv, BR_TUtl.GetXMLParser().parse (f));
    }
    else
    {
      sLogger.info ("Using Defaults (no settings file found)");
    }

    return rv;
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///write settings on change.

  boolean SaveSettings (Hashtable aChanges) throws Exception
  {
    boolean rv = false;

    // Null or empty changes return false without creating or touching the file.
    if (aChanges != null && aChanges.size() > 0)
    {
      // Creates a minimal file first when none exists, so parse has something to read.
      File f = GetCreateSettingsFile (true);
      Document doc = BR_TUtl.GetXMLParser().parse (f);

      Enumeration ek = aChanges.keys();
      boolean bWrite = false; //spare doc write if no real changes.
      String k;
      while (ek.hasMoreElements())
      {
        k = (String)ek.nextElement();
        Object o = aChanges.get (k);
        // Keys other than these three are ignored.
        if (sBackupDestination.equals (k))
        {
          if (BR_TUtl.AdaptTextEl (doc, k, (String)o))
            bWrite = true;
        }
        else if (sBackupCleanup.equals (k))
        {
          if (BR_TUtl.AdaptTextEl (doc, k, (String)o))
            bWrite = true;
        }      
        else if (sSchedules.equals (k))
        {
          // AdaptSchedules always reports true, so any Schedules key in the changes forces a
          // write.
          if (AdaptSchedules (doc, (Vector)o))
            bWrite = true;
        }
      }

      // The file is rewritten only when at least one key was applied, and the return value tells
      // whether it was.
      if (bWrite)
        BR_TUtl.Doc2XMLFile (doc, f);

      rv = bWrite;
    }

    return rv;    
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  ///Schedules manipulation tools.

  private void ParseSchedules (Element aParent, Vector<Hashtable> aV) throws Exception
  {
    // Looks only at direct children of Schedules; text nodes and elements with other names are
    // skipped.
    for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      Element el = (Element)n;
      if (!sSchedule.equals (el.getNodeName()))
        continue;
      String action = BR_TUtl.GetElAttr (el, "action");
      if (!isSupportedScheduledAction(action))
      {
        sLogger.warn ("ignoring schedule of type " + action);
        continue;
      }
      // The action is put after the element's contents are copied, so it sets sAEAction in each
      // table.
      Hashtable h = BR_TUtl.El2Hashtable (el);
      h.put (sAEAction, action);
      aV.add (h);
    }
  }

  /**
   * Adapt document to conform to the new schedules vector state.
   */ 
  boolean AdaptSchedules (Document aDoc, Vector<Hashtable> av)
  {
    boolean rv = true;  //replacing existing schedules node, will always be correct!

    Element root = aDoc.getDocumentElement();
    ////remove possible existing older schedules element.
    Element curr = BR_TUtl.GetChildEl (root, sSchedules, true);
    if (curr != null)
      root.removeChild (curr);   

    Element scheds = aDoc.createElement (sSchedules);
    root.appendChild (scheds);

    Hashtable schedule;
    Element scheduleEl;
    for (Iterator i=av.iterator(); i.hasNext();)
    {
      schedule = (Hashtable)i.next();   
      String action = (String)schedule.get(sAEAction);
      // Schedules with unsupported or missing actions are left out of the rewritten file too.
      if (!isSupportedScheduledAction(action))
      {
        sLogger.warn ("ignoring schedule of type " + action);
        continue;
      }
      scheduleEl = aDoc.createElement (sSchedule);
      scheduleEl.setAttribute ("action", action);

      BR_TUtl.Hashtable2El (schedule, aDoc, scheduleEl);
      scheds.appendChild (scheduleEl);
    }

    return rv;
  }
}
