/*
 * Restore plugin that merges ticket files and their index from a backup zip into the data root's
 * TICKETS directory. Restore checks the zip through VerifyZIPAvailable and then calls
 * MergeTickets. MergeTickets reads the current tickets index tree and the zipped tickets.idx as
 * (volume, task, info) triples. It extracts each ticket file and adds or replaces its node, then
 * writes the tree back only when something changed. Counts and errors are reported to the caller
 * in the returned Hashtable under "Added", "Adapted", "Report", "Exception" and "Error".
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ticket.AT_TInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

class BR_TTicketsImporter extends BR_IRestorePlugin
{             
  private static Logger sLogger = Logger.getLogger (BR_TTicketsImporter.class);
                               
  /**
   * Subdirectory name used both inside the zip and under the data root.
   */
  private static final String sTicDir     = "TICKETS";
  private static final String sTicFil     = "tickets.idx";

  public BR_TTicketsImporter()
  {
  }

  public Hashtable Restore (File aZip) throws Exception
  {
    Hashtable rv = new Hashtable (5);
    
    sLogger.info (getName() + " started on " + aZip);

    // On null the reason is read from "Error" in rv, logged, and the partly filled report is
    // returned.
    File zip = VerifyZIPAvailable (aZip, "DFSZIP_", rv);
    if (zip == null)
    {
      sLogger.error ("Skipped restoring tickets: " + rv.get("Error"));    
      return rv;    
    }

    MergeTickets (rv, zip);
  
    sLogger.info (getName() + " done.");
    return rv;
  }

  private void MergeTickets (Hashtable aRep, File aZip)
  {
    BR_TUtl.TZipFileReader zr = null;

    try
    {
      // The current index is read before the zip is opened; a missing tickets.idx throws and lands
      // in the catch below.
      BG_TTree tRoot = ReadTicketsTree();
      if (tRoot == null)
      {
        sLogger.error ("Problem locating the tickets tree.");
        return;
      }
      
      zr = new BR_TUtl.TZipFileReader (aZip);

      ArrayList<Object[]> alZ = ExtractZippedTicMetaData (zr);

      // vals[0] counts added tickets, vals[1] adapted ones and vals[2] failures.
      int[] vals = ProcessTicMetaData (tRoot, alZ, zr);
      aRep.put       ("Added", new Integer (vals[0]));
      aRep.put       ("Adapted", new Integer (vals[1]));
      String strAdd = "Tickets      added:" + vals[0];
      String strAda = "Tickets adapted(?):" + vals[1];
      sLogger.info (strAdd);
      sLogger.info (strAda);

      boolean bchanged = ((vals[0] + vals[1]) > 0);      
      if ( bchanged )
      {
        // The replace turns the aligned log text into a short form, for example "Tickets added:3 /
        // Tickets adapted(?):1".
        aRep.put ("Report", 
          strAdd.replace ("     ", "") + " / " + strAda);

        // The index is rewritten only when at least one ticket was added or adapted.
        WriteTicketsTree (tRoot);
      }
      else
      {
        String str = "No tickets were added or adapted.";
        aRep.put ("Report", str);
        sLogger.warn (str);
      } 
      if (vals[2] > 0)
      {
        // Failures are appended to whichever Report text was set above.
        aRep.put ("Report", aRep.get ("Report") + " / Tickets failed:" + vals[2]);
        sLogger.warn ("Tickets     failed:" + vals[2]);
      }
    }
    catch (Throwable t)
    {
      // On an exception the report gets Exception and Error, and any counts already stored stay in
      // it.
      aRep.put ("Exception", BG_EException.ThrowExc (t));
      aRep.put ("Error", "" + t.getMessage());   
      sLogger.error ("Problem while restoring tickets:", t);   
      return;
    }
    finally 
    {
      // Runs on every path, including the early return, so the zip reader is always disposed once
      // opened.
      if (zr != null)
        zr.dispose();    
    }
  }

  private ArrayList<Object[]> ExtractZippedTicMetaData (BR_TUtl.TZipFileReader aZR) throws Exception
  {
    ArrayList rv = new ArrayList (100);
    String vol, task;

    //read backup meta data objects into a list.
    InputStream is = aZR.getInputStream (sTicDir+"/"+sTicFil);
    // The zipped index is one serialized tree: volumes are its children, and each volume's
    // children are tasks.
    BG_TInputStream its = new BG_TInputStream (is);
    BG_TTree r = (BG_TTree)its.ReadObject();           
    if (r != null)
    {
      String[] vols = r.GetChildrenList();
      if (vols != null)
        for (int i=0; i < vols.length; i++)
        { 
          vol = vols[i];
          BG_TTree vt = r.GetChild (vol);
          String[] tasks = vt.GetChildrenList();
          if (tasks != null)
            for (int k=0; k < tasks.length; k++)
            { 
              task = tasks[k];
              // Matched without regard to case, so "default" is skipped as well.
              if ("Default".equalsIgnoreCase (task))
              {
                //Note that any 'Default' ticket is ignored (no adapting), 
                //but its original AT_TInfo type data will be left
                //intact.
                continue;
              }

              AT_TInfo ti = (AT_TInfo)vt.GetDataOfChild (task, 47);

              // Each entry is {volume, task, info}, the order ProcessTicMetaData reads back.
              Object[] oo = new Object[3];
              oo[0] = vol;
              oo[1] = task;
              oo[2] = ti;

              rv.add (oo);
            }  
        }           
    }

    return rv;  
  }

  private int[] ProcessTicMetaData (BG_TTree aTreeSet, 
                                    ArrayList<Object[]> aListInfo, 
                                    BR_TUtl.TZipFileReader aZR)
  {
    int[] rv = new int[3];
    
    Object[] oo;
    String vol, task, zipEntryLocation, cand, ticCurrentID;
    AT_TInfo ti = null; 
    AT_TInfo tiCurrent = null;
    BG_TTree tOfSet;
    BG_TTree tTicket;

    File outFile = null;
    File outFileOrigin = null;

    boolean bCreate_TIC_ID;
 
    File dataRoot = new File (getDATAROOT(), sTicDir);
        
    for (Iterator iO=aListInfo.iterator() ; iO.hasNext(); )
    {
      bCreate_TIC_ID = false;

      oo = (Object[])iO.next();
      vol = (String)oo[0];
      task = (String)oo[1];
      ti = (AT_TInfo)oo[2];
      
      try
      {
        tOfSet = aTreeSet.GetChild (vol);
        // Tickets for volumes missing from the current tree are skipped and counted in none of the
        // three totals.
        if (tOfSet == null)
        {
          sLogger.warn (" skipped restoring ticket for " + vol + 
                        " : task still unknown");
          continue;
        }

        tTicket = tOfSet.GetChild (task);
        tiCurrent = tTicket != null ? (AT_TInfo)tTicket.GetData() : null;
        ticCurrentID = tiCurrent != null ? tiCurrent.ID() : null;

        //NB:place them initially under their original ID, 
        //yet create a file name with a possible Z for TIC_ID!!
        cand = ti.ID();
        // The zip entry keeps the original ID, because the Z suffixes below change only the output
        // name and ti.
        zipEntryLocation = sTicDir+"/"+ti.ID();
        outFile = new File (dataRoot, cand);
        // Appends Z until the name is free: ID "T1" with files T1 and T1Z present becomes T1ZZ,
        // and ti takes that ID.
        while (outFile.exists())
        {
          cand = cand + "Z";
          bCreate_TIC_ID = true;
          outFile = new File (dataRoot, cand);

          ti.setID (cand);        
        }

        ////extract tickets file to dataroot (out of zip)
        aZR.extractFile (zipEntryLocation, outFile);

        // set a ticket info or identifier object to the tree
        if (tTicket == null)
        {      
          // A task not yet in the tree gets the restored info as a new node and counts as added.
          tOfSet.Add (task, new BG_TTree (ti));
          ++rv[0]; 
          continue;
        }

        //delete the current ticket file and move the restored one in its place.
        if ( new File (dataRoot, tiCurrent.ID()).delete() 
             && bCreate_TIC_ID )
        {
          outFileOrigin = new File (dataRoot, ticCurrentID);
          if ( !outFileOrigin.exists() && outFile.renameTo (outFileOrigin) )
            ti.setID (ticCurrentID);
        }
        // The existing node now holds the restored info, whatever its final ID, and counts as
        // adapted.
        tTicket.SetData (ti);
        ++rv[1];
      }
      catch (Throwable t)
      {
        // A failure is counted and the loop goes on; the stack trace is logged only at debug
        // level.
        String str = "Problem restoring ticket for " + vol + " / " + task;
        ++rv[2];
        if (sLogger.isDebugEnabled())
          sLogger.debug (str, t);
        else
          sLogger.warn (str + ": " + t);
      }
    }

    return rv;
  }

  private File CalcConfigTicketsIdxFile() throws Exception
  {
    // check out the right location
    File dataRoot = new File (getDATAROOT(), sTicDir);
    File ficFile = new File (dataRoot, sTicFil);

    // A missing index file stops the merge with an exception instead of creating a new index.
    if (!ficFile.exists())
    {
      throw new Exception ("Problem locating file " + ficFile);
    }

    return ficFile;
  }

  private BG_TTree ReadTicketsTree() throws Exception
  {
    return ReadTreeFromFile (CalcConfigTicketsIdxFile());
  }
  
  private void WriteTicketsTree (BG_TTree aT) throws Exception
  {
    WriteTreeToFile (CalcConfigTicketsIdxFile(), aT, false);
  }  
  
}
