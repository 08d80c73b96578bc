/*
 * Backup plugin that zips chosen subfolders of the highest-version bg_data_custom_v resource
 * folder into CUSTOMZIP_<folder name>.zip inside the backup folder. Backup resolves the source
 * folder and reads the dir entries under include elements of the plugin config. DoZip then walks
 * each listed dir with one shared zip visitor. The returned table holds Zip and Report on success,
 * and Error plus possibly Exception on failure.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 Back up for bg_data_custom folder.
 */
class BR_TCustomZipper extends BR_IBackupPlugin {
//static
  private static Logger sLogger = Logger.getLogger(BR_TCustomZipper.class);
//instance fields
          private File iCustomFolder;
          /**
           * With no config this list stays empty and DoZip visits no folder.
           */
          private ArrayList<String>iIncludedDirs1 = new ArrayList<String>(20);//included dirs, relative to the custom folder

//public
  public BR_TCustomZipper() {
  }
  
  public Hashtable Backup(boolean aIncludeResources, boolean aIncludeDatabases) throws Exception {
    Hashtable result = new Hashtable(4);
    sLogger.info(getName() + " started");
    try {
      BG_TURL url = FetchResourceURLHighestVersion("bg_data_custom_v", "010");
      iCustomFolder = new File(url.LocalName());
    } catch (Throwable problem) {
      sLogger.error("Skipped zipping of bg_data_custom: ", problem);
      result.put("Exception", BG_EException.ThrowExc(problem));
      result.put("Error", "" + problem.getMessage());
    }
    // A null or missing folder ends the backup with an Error entry, plus any Exception recorded
    // above, and nothing is zipped.
    if ((iCustomFolder == null) || (!iCustomFolder.exists())) {
      String s = "Folder not found:" + iCustomFolder;
      sLogger.error("Skipped zipping of bg_data_custom: " + s);
      result.put("Error", s);
      return result;
    }
    if (getConfig() != null) {
      ExtractConfigInfo(getConfig());
    }
    DoZip(result);
    sLogger.info(getName() + " done.");
    return result;
  }
  
//private  
  private void ExtractConfigInfo(Element aEl) {
    //collect the dirs listed in the include elements
    iIncludedDirs1 = new ArrayList<String>(20);
    // The list is rebuilt on each call, so repeated backups do not accumulate dirs; only dir
    // elements nested in include elements count.
    Node top = aEl.getFirstChild();
    while(top != null) {
      if (top.getNodeType() == Node.ELEMENT_NODE) {
        if (((Element)top).getNodeName().equals("include")) {
          ExtractIncludes((Element)top);
        }
      }
      top = top.getNextSibling();
    }
  }
  
  private void ExtractIncludes(Element aEl) {
    Node top = aEl.getFirstChild();
    while(top != null) {
      if (top.getNodeType() == Node.ELEMENT_NODE) {
        if (((Element)top).getNodeName().equals("dir")) {
          ExtractIncludedDir((Element)top);
        }
      }
      top = top.getNextSibling();
    }
  }
  
  private void ExtractIncludedDir(Element aEl) {
    String dirName = BR_TUtl.GetElText(aEl);
    iIncludedDirs1.add(dirName);
  }
  
//actual work code  
  private Hashtable DoZip(Hashtable aResult) {
    // A source folder named X gives CUSTOMZIP_X.zip; an existing file of that name is overwritten.
    File zipFile = new File(getFolder(), "CUSTOMZIP_" + iCustomFolder.getName() + ".zip" );
    FileOutputStream fout = null;
    BufferedOutputStream bout = null;
    ZipOutputStream zout = null;
    
    try {
      fout = new FileOutputStream(zipFile);
      bout = new BufferedOutputStream(fout);
      zout = new ZipOutputStream(bout);  

      // The second argument is the source path length plus one for the separator that follows it,
      // e.g. 10 for /d/custom.
      BR_TUtl.TZipper visitor = new BR_TUtl.TZipper(zout,iCustomFolder.getPath().length() + 1);
      
      File included = null;
      for(Iterator it = iIncludedDirs1.iterator();it.hasNext();) {
        included = new File(iCustomFolder, BR_TUtl.ToBackSlash((String)(it.next())));
        sLogger.info("  adding " + included);
        BR_TUtl.VisitFolder(included, null, visitor);
      }
      // The visitor records a problem instead of throwing. Rethrowing it here sends it to the
      // catch, so no Zip entry is reported.
      if (visitor.getExc() != null) {
        throw visitor.getExc();
      }
      aResult.put("Zip",zipFile.toString());
      aResult.put("Report","Zipped " + "BG_DATA_CUSTOM" + " " + iCustomFolder.getPath() + " into " + zipFile);
    } catch (Throwable problem) {
      String s = "Could not write file:" + zipFile;
      sLogger.error("Problem zipping bg_data_custom: " + s);
      aResult.put("Exception", BG_EException.ThrowExc(problem));
      aResult.put("Error", s);
    } finally {
      // Each cleanup step is tried on its own and its failure ignored. Closing zout finishes the
      // archive and closes the streams beneath it.
      if (bout != null) {
        try { bout.flush(); } catch (Throwable ignored) {}
      }
      if (zout != null) {
        try { zout.close(); } catch (Throwable ignored) {}
      }
      if (fout != null) {
        try { fout.close(); } catch (Throwable ignored) {}
      }
    }
    return aResult;
  }

  
}
